import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * The stored credentials: decimal text-field id to Entry. THJava.registry is the one instance.
 *
 * They are kept in the store "registry", one record per entry written with a DataOutputStream:
 * UTF key; UTF name; UTF value; byte status.
 */
class Registry {
    private static final String STORE = "registry";

    Hashtable entries = new Hashtable();

    /** Loads the stored entries. */
    Registry() {
        RecordStore store = null;
        try {
            store = RecordUtil.openStore(STORE, true, false);
            int next = store.getNextRecordID();
            for (int id = 1; id < next; ++id) {
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                    String key = in.readUTF();
                    String name = in.readUTF();
                    String value = in.readUTF();
                    entries.put(key, new Entry(name, value, in.readByte()));
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        } finally {
            RecordUtil.closeStore(store);
        }
    }

    /** The entry stored for key, or null. */
    static Entry find(String key) {
        Registry registry = THJava.registry;
        if (registry == null || key == null) {
            return null;
        }
        return (Entry) registry.entries.get(key);
    }

    /** Writes all entries, replacing the store. */
    void save() {
        RecordStore store = null;
        try {
            store = RecordUtil.openStore(STORE, true, true);
            Enumeration keys = entries.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                Entry entry = (Entry) entries.get(key);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(key);
                out.writeUTF(entry.name != null ? entry.name : "");
                out.writeUTF(entry.value != null ? entry.value : "");
                out.writeByte(entry.status);
                out.close();
                byte[] record = bytes.toByteArray();
                store.addRecord(record, 0, record.length);
            }
        } catch (Exception e) {
        } finally {
            RecordUtil.closeStore(store);
        }
    }
}
