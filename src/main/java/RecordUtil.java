import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The persistent settings and the record store helpers. All members are static; the class is
 * never instantiated.
 *
 * Startup order: loadState() runs before ScriptRunner is first touched, because ScriptRunner's
 * static initialiser reads options (bit 16). History loads its own lists in its static
 * initialiser and its constructor, before the first FontLoader is built. Strings.load() reads the
 * "Languages" store. saveState() runs whenever a setting changes and when the MIDlet is paused or
 * destroyed.
 *
 * The settings are one record in the store "settings", written with a DataOutputStream:
 * int layoutVersion; int fontSet; int options; int stateFlags; boolean favoritesChanged;
 * int n, n bytes deviceBytes (n = -1 for none); UTF titleText; byte region; UTF serverHost;
 * UTF deviceName; int mode; int connectionMode; int clockFormat; int level;
 * int retryIndex; int modeFlags; int pendingMode; byte ScriptRunner.activeSlotMask (the panel each
 * slot's start page shows). A null string is written as a false boolean,
 * otherwise a true boolean followed by the UTF text.
 */
final class RecordUtil {
    private static final String SETTINGS_STORE = "settings";
    private static final int LAYOUT_VERSION = 1;

    /**
     * Option bits. 16: no bitmap-font cache (set when the font store is full). 2: a type-5 dialog
     * activates itself. 4: cleared when the server lists a newer version of the installed language.
     */
    static int options = 0;
    /** Font-set index 1..6. */
    static int fontSet = 1;
    /** 1-based index into AppUtils.retryDelays. */
    static int retryIndex = 1;
    /** Above 2, history and button texts are bold. */
    static int level = 1;
    /** Bit 4: the language strings came from the "Languages" store. */
    static int stateFlags = 0;
    /** Server blob kept locally and sent back in the "fvrt" upload. */
    static byte[] deviceBytes = null;
    /** Set after a favourite was added. */
    static boolean favoritesChanged = false;
    /** 0: command 36 closes the connection. */
    static int connectionMode = 0;
    /** Text entry: 1 = inline editor for field modes 4, 5 and 7, 0 = the native editor. */
    static int mode = 1;
    /** 1: the next type-5 dialog shows popup 259 first. */
    static int pendingMode = 0;
    /** Device platform code; 6 enables an image repaint workaround. No platform is detected. */
    static int platformKind = 0;
    /** Bit 2: buttons act while a request is busy and queue their URL. */
    static int modeFlags = 0;
    /** Clock in the soft-key bar: 0 hidden, 1 12-hour, 2 24-hour. */
    static int clockFormat = 2;
    /** Bit 2: a form value was sent. */
    static int dirtyFlags = 0;
    /** The current server host (command 21). */
    static String serverHost = null;
    /** Title from command 92. */
    static String titleText = null;
    /** Region code from command 87. */
    static byte region = 0;
    /** Device name from command 32. */
    private static String deviceName = null;

    private RecordUtil() {
    }

    /**
     * Opens a record store. With recreate the store is deleted first, so its record IDs start at 1
     * again. Throws when create is false and the store does not exist.
     */
    static RecordStore openStore(String name, boolean create, boolean recreate) throws RecordStoreException {
        if (recreate) {
            deleteRecordStore(name);
        }
        return RecordStore.openRecordStore(name, create);
    }

    /** Closes a store; null and errors are ignored. */
    static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /** Deletes a store by name; a missing store and errors are ignored. */
    static void deleteRecordStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /** True when a credential is stored for the text-field id. */
    static boolean hasRecord(String key) {
        return Registry.find(key) != null;
    }

    /** Keeps the checksum-verified device name from command 32. */
    static void applyDeviceName(String name) {
        deviceName = name;
        saveState();
    }

    /** Writes the settings record (layout in the class comment). */
    static void saveState() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(LAYOUT_VERSION);
            out.writeInt(fontSet);
            out.writeInt(options);
            out.writeInt(stateFlags);
            out.writeBoolean(favoritesChanged);
            if (deviceBytes == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(deviceBytes.length);
                out.write(deviceBytes);
            }
            writeString(out, titleText);
            out.writeByte(region);
            writeString(out, serverHost);
            writeString(out, deviceName);
            out.writeInt(mode);
            out.writeInt(connectionMode);
            out.writeInt(clockFormat);
            out.writeInt(level);
            out.writeInt(retryIndex);
            out.writeInt(modeFlags);
            out.writeInt(pendingMode);
            out.writeByte(ScriptRunner.activeSlotMask);
            out.close();
            byte[] record = bytes.toByteArray();
            store = openStore(SETTINGS_STORE, true, true);
            store.addRecord(record, 0, record.length);
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * Reads the settings record. Without one, or with another layout version, the initial values
     * stay.
     */
    static void loadState() {
        RecordStore store = null;
        try {
            store = openStore(SETTINGS_STORE, false, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            if (in.readInt() != LAYOUT_VERSION) {
                return;
            }
            fontSet = in.readInt();
            options = in.readInt();
            stateFlags = in.readInt();
            favoritesChanged = in.readBoolean();
            int n = in.readInt();
            if (n >= 0) {
                deviceBytes = new byte[n];
                in.readFully(deviceBytes);
            } else {
                deviceBytes = null;
            }
            titleText = readString(in);
            region = in.readByte();
            serverHost = readString(in);
            deviceName = readString(in);
            mode = in.readInt();
            connectionMode = in.readInt();
            clockFormat = in.readInt();
            level = in.readInt();
            retryIndex = in.readInt();
            modeFlags = in.readInt();
            pendingMode = in.readInt();
            ScriptRunner.activeSlotMask = in.readByte();
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
