import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * UI string table. It is loaded from the "Languages" record store (record 1 is the header, record
 * 2 the compressed strings) or filled with English defaults.
 */
class Strings {

    /**
     * Language record header
     */
    public static int storeVersion = -1; // expected version number
    public static int storeLanguage = -1; // preferred language
    public static byte storeFlags = 0;

    private static Decompressor loader; // loader to decompress language file from RMS

    /**
     * Language strings from UI
     */
    static LocalString[] strings = null; // UI text strings
    
    static {
	// Sized so the fixed default indices fit. loadStrings resizes it to the count stored in the
	// data.
	strings = new LocalString[344];
    }

    /**
     * Get hard coded language translation string
     */
    public static LocalString getString(int index) {
	// An out-of-range index or a missing entry falls back to THJava.emptyText.
	LocalString s = null;
	try {
	    if (strings == null || strings[index] == null) {
		s = null;
	    } else {
		s = strings[index];
	    }
	} catch (Exception ex) {
	    s = null;
	}

	if (s == null) {
	    s = THJava.emptyText;
	}

	return s;
    }

    /**
     * Load entire string file from a byte[] (i.e. RMS cache)
     */
    private static void loadStrings(int start) {
	loader.reset();
	loader.length = start;
	
	// The loader runs on its own thread while this thread reads from it. Stream layout: varint
	// count, varint activeCount, then for each string a varint length and its bytes, plus a byte
	// table when activeCount > 0.
	Thread th = new Thread(loader);
	th.start();
	
	int totalSize = ScriptRunner.readVarInt(loader);
	LocalString.activeCount = ScriptRunner.readVarInt(loader);
	
	// Reallocate and clear strings
	if (strings == null || totalSize != strings.length) {
	    // Reallocated only when the count changes; otherwise entries are overwritten in place.
	    strings = new LocalString[totalSize];
	}
	
	// Load LocalStrings one by one
	for (int i = 0; i < totalSize; i++) {
	    byte[] temp = new byte[ScriptRunner.readVarInt(loader)];
	    
	    loader.readFully(temp);
	    strings[i] = new LocalString(temp);
	    
	    // read formatting
	    if (LocalString.activeCount > 0) {
		byte[][][] cells = ScriptRunner.readByteTable(loader);
		strings[i].setStyled(cells);
	    }
	}
	
	loader.close();
	loader = null;
    }
    
    /**
     * Load language strings
     */
    public static void load() {
	RecordStore rs = null;

	try {
	    rs = RecordStore.openRecordStore("Languages", true);

	    // Needs both records. The header is int version, int language, byte flags (9 bytes).
	    if (rs.getNumRecords() > 1) {
		DataInputStream bis = new DataInputStream(
			new ByteArrayInputStream(
			rs.getRecord(1)));

		storeVersion = bis.readInt();
		storeLanguage = bis.readInt();
		storeFlags = bis.readByte();

		bis.close();
		
		// Only version 10 is read. Anything else falls back to the defaults and clears bit 2 of
		// stateFlags.
		if (storeVersion == 10) {

		    byte[] data = rs.getRecord(2);
		    loader = new Decompressor(new ByteArrayInputStream(data));
		    loader.autoClose = false;
		    loadStrings(data.length);
		    THJava.refreshStrings();
		    
		} else {
		    DefaultStrings.loadDefaults();
		    THJava.refreshStrings();
		    RecordUtil.stateFlags &= ~(1 << 2);
		}
	    } else {
		DefaultStrings.loadDefaults();
		THJava.refreshStrings();
		RecordUtil.stateFlags &= ~(1 << 2);
	    }
	} catch (Exception ex) {
	    // A missing or corrupt record falls back to the defaults, as another version does.
	    strings = new LocalString[344];
	    DefaultStrings.loadDefaults();
	    THJava.refreshStrings();
	    RecordUtil.stateFlags &= ~(1 << 2);
	}

	try {
	    if (rs != null) {
		rs.closeRecordStore();
	    }
	} catch (Exception ex1) {
	}

    }

    /**
     * Save string table into RMS
     */
    public static void save(byte[] stringData, int tmpLanguage, byte tmpFlags) {
	try {
	    // Deleting the whole store makes the two new records take IDs 1 and 2, which load() reads.
	    RecordStore.deleteRecordStore("Languages");
	} catch (Exception ex1) {
	}
	
	RecordStore rs = null;
	try {
	    ByteArrayOutputStream bos = new ByteArrayOutputStream(32);
	    DataOutputStream dos = new DataOutputStream(bos);

	    dos.writeInt(10);
	    dos.writeInt(tmpLanguage);
	    dos.writeByte(tmpFlags);
	    dos.flush();

	    rs = RecordStore.openRecordStore("Languages", true);

	    // Required space plus a 100-byte margin. For example, 5000 bytes of data with 4000
	    // available asks to free 1100.
	    int overflow = stringData.length + 100 - rs.getSizeAvailable();
	    if (overflow > 0) {
		THJava.freeSpace(overflow);
	    }

 	    try {
		rs.addRecord(bos.toByteArray(), 0, bos.size());

		rs.addRecord(stringData, 0, stringData.length);
	    } catch (RecordStoreFullException ex) {
		// On a full store, frees twice the estimate, recreates the store and retries once. A
		// second failure ends in the outer catch, which closes the store, and nothing is loaded.
		THJava.freeSpace(overflow << 1);

		rs.closeRecordStore();
		RecordStore.deleteRecordStore("Languages");

		rs = RecordStore.openRecordStore("Languages", true);

		rs.addRecord(bos.toByteArray(), 0, bos.size());

		rs.addRecord(stringData, 0, stringData.length);
	    }

	    rs.closeRecordStore();

	    // The in-memory header changes only after both records are written.
	    Strings.storeLanguage = tmpLanguage;
	    Strings.storeFlags = tmpFlags;
	    Strings.storeVersion = 10;
	    if (loader != null) {
		loader.close();
	    }

	    loader = new Decompressor(new ByteArrayInputStream(stringData));
	    loader.autoClose = false;
	    loadStrings(stringData.length);
	    
	    RecordUtil.stateFlags |= (1 << 2);
	    THJava.refreshStrings();

	    dos.close();
	} catch (Exception ex) {
	    RecordUtil.closeStore(rs);
	}

    }
}
