import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Bookmarks, visits and the lists the server sends. The static lists (packs, languages, search
 * providers, saved pages) are loaded by the static initialiser, before the first FontLoader
 * reads keyMap. ScriptRunner.pageManager is the one instance; it holds the bookmarks, the visits
 * and the per-tab page lists, and its constructor loads the bookmarks and visits.
 *
 * Stores (all written with a DataOutputStream; a string is a boolean "present" and then its UTF
 * text, see RecordUtil.writeString):
 * - "histlists", one record: int layoutVersion; byte keyMapCode; int n, n packs; byte keyMapSeed;
 *   int n, n languages (a pack or language is string key, byte code, byte state, byte flags);
 *   int searchListVersion; int currentPageIndex; int n, n search providers (int length, serializeEntry
 *   bytes); int n, n saved pages (string title, string address, byte table of the title runs).
 * - "bookmarks": record 1 = int layoutVersion; int serverListVersion; int serverListColor;
 *   string serverListTitle; int n, n folder names (UTF). Records 2.. = the entries in order
 *   (serializeEntry).
 * - "visits": one record per visit (serializeEntry), in order. addHistory appends one record;
 *   save() rewrites the store.
 * A byte table is int count (-1 = none), then per row int length and bytes of table[0][i], and
 * int length (-1 = none) and bytes of table[1][i].
 */
class History {
    private static final String LISTS_STORE = "histlists";
    private static final String BOOKMARK_STORE = "bookmarks";
    private static final String VISIT_STORE = "visits";
    private static final int LAYOUT_VERSION = 1;

    /** Font/script packs (KeyMapEntry), from command 76. */
    static Vector keyMap = new Vector();
    /** Second value of command 76. */
    static byte keyMapCode = 0;
    /** Languages (KeyMapEntry), from command 77. */
    static Vector keyMapSaved = new Vector();
    /** Sent back as "<LN 0 10 seed>" to ask for the language list. */
    static byte keyMapSeed = 0;
    /** Search providers (HistoryEntry: name, id, data), from command 80. */
    static Vector pageList = new Vector();
    /** Selected search provider, -1 = none. */
    static int currentPageIndex = -1;
    /** Version of the search-provider list. */
    static int searchListVersion = 0;
    /** Version of the server bookmark list. */
    static int serverListVersion = 0;
    /** Header title of the server bookmark list. */
    static String serverListTitle = "";
    /** First value of the server bookmark list, the background colour of its rows; 0 = no list. */
    static int serverListColor = 0;
    /** Saved pages, three elements each: String title, String address, byte[][][] title runs. */
    static Vector pageData = new Vector();
    /** Work list handed to the saved-pages download. */
    static Vector downloadQueue = new Vector();
    /** Current folder of the saved-pages browser, "/" = root. */
    static String currentPath = "/";
    /** Folder of the next new bookmark. */
    static String newBookmarkFolder = "";
    /** Bookmarks changed and need saving. */
    static boolean dirty = false;
    /** Visits changed and need saving. */
    static boolean pendingSave = false;

    /** Bookmarks (HistoryEntry): type 0 bookmark, 1 folder, 2 server bookmark, 10 favourite. */
    Vector entries = new Vector();
    /** Visited pages (HistoryEntry, type 0), oldest first. */
    Vector visits = new Vector();
    /** Folder names. */
    Vector folders = new Vector();
    /** Number of visits recorded. */
    int count = 0;
    /** Set by lookupPage: true when the address is not bookmarked yet. */
    boolean pendingAdd = false;
    /** Byte length of the favourites upload. */
    int pendingLength = 0;
    /** Item count of each tab's page list. */
    int[] historyCounts = new int[THJava.slotCount];
    /** Labels of each tab's page list. */
    LocalString[][] historyTitles = new LocalString[THJava.slotCount][];
    /** Addresses of each tab's page list, parallel to historyTitles. */
    private String[][] historyUrls = new String[THJava.slotCount][];

    static {
        loadLists();
    }

    /** Loads the bookmarks and the visits. */
    History() {
        RecordStore store = null;
        try {
            store = RecordUtil.openStore(BOOKMARK_STORE, true, false);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                if (in.readInt() == LAYOUT_VERSION) {
                    serverListVersion = in.readInt();
                    serverListColor = in.readInt();
                    serverListTitle = RecordUtil.readString(in);
                    if (serverListTitle == null) {
                        serverListTitle = "";
                    }
                    for (int n = in.readInt(); n > 0; --n) {
                        folders.addElement(in.readUTF());
                    }
                    readEntries(store, 2, entries);
                }
            }
        } catch (Exception e) {
        } finally {
            RecordUtil.closeStore(store);
        }

        store = null;
        try {
            store = RecordUtil.openStore(VISIT_STORE, true, false);
            readEntries(store, 1, visits);
            count = visits.size();
        } catch (Exception e) {
        } finally {
            RecordUtil.closeStore(store);
        }
    }

    /** Adds the entries in records first.. of the store, in record order. */
    private static void readEntries(RecordStore store, int first, Vector list) throws Exception {
        int next = store.getNextRecordID();
        for (int id = first; id < next; ++id) {
            try {
                list.addElement(deserializeEntry(store.getRecord(id)));
            } catch (Exception e) {
            }
        }
    }

    /** Writes the bookmarks and the visits. */
    void save() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(LAYOUT_VERSION);
            out.writeInt(serverListVersion);
            out.writeInt(serverListColor);
            RecordUtil.writeString(out, serverListTitle);
            int n = folders.size();
            out.writeInt(n);
            for (int i = 0; i < n; ++i) {
                out.writeUTF(folders.elementAt(i).toString());
            }
            out.close();
            byte[] record = bytes.toByteArray();
            store = RecordUtil.openStore(BOOKMARK_STORE, true, true);
            store.addRecord(record, 0, record.length);
            writeEntries(store, entries);
            dirty = false;
        } catch (Exception e) {
        } finally {
            RecordUtil.closeStore(store);
        }

        store = null;
        try {
            store = RecordUtil.openStore(VISIT_STORE, true, true);
            writeEntries(store, visits);
            pendingSave = false;
        } catch (Exception e) {
        } finally {
            RecordUtil.closeStore(store);
        }
    }

    private static void writeEntries(RecordStore store, Vector list) throws Exception {
        int n = list.size();
        for (int i = 0; i < n; ++i) {
            byte[] record = serializeEntry((HistoryEntry) list.elementAt(i));
            store.addRecord(record, 0, record.length);
        }
    }

    /** Appends a visit stamped with the current time and stores it. */
    void addHistory(String title, String url, String altUrl, byte[] data, byte[][][] runs) {
        HistoryEntry entry = new HistoryEntry();
        entry.type = 0;
        entry.name = title;
        entry.url = url;
        entry.altUrl = altUrl;
        entry.folder = "";
        entry.data = data;
        entry.records = runs;
        entry.timestamp = AppUtils.now();
        visits.addElement(entry);
        ++count;

        if (pendingSave) {
            // Earlier changes are pending: rewrite everything.
            save();
            return;
        }
        RecordStore store = null;
        try {
            byte[] record = serializeEntry(entry);
            store = RecordUtil.openStore(VISIT_STORE, true, false);
            store.addRecord(record, 0, record.length);
        } catch (Exception e) {
        } finally {
            RecordUtil.closeStore(store);
        }
    }

    /**
     * Adds a favourite (type 10, in the folder named by string 104). A favourite with the same
     * address is replaced in place.
     */
    void addFavorite(String title, String url, byte[] data, byte[][][] runs) {
        HistoryEntry entry = new HistoryEntry();
        entry.type = 10;
        entry.name = title;
        entry.url = url;
        entry.folder = Strings.getString(104).toString();
        entry.data = data;
        entry.records = runs;
        entry.timestamp = AppUtils.now();

        HistoryEntry old = HistoryPage.findEntryByName(url, entries, 10);
        int index;
        if (old != null && (index = entries.indexOf(old)) >= 0) {
            entries.setElementAt(entry, index);
        } else {
            entries.addElement(entry);
        }
        dirty = true;
    }

    /** Stores value as the number shown beside the favourite whose address is name. */
    void setEntryValue(String name, int value) {
        int n = entries.size();
        for (int i = 0; i < n; ++i) {
            HistoryEntry entry = (HistoryEntry) entries.elementAt(i);
            if (entry.type == 10 && name.equals(entry.url)) {
                entry.flag = (byte) value;
            }
        }
    }

    /** Whether a bookmark has this title (a tab's page list marks its row). */
    boolean isStored(String title) {
        for (int i = entries.size() - 1; i >= 0; --i) {
            if (title.equals(((HistoryEntry)entries.elementAt(i)).name)) {
                return true;
            }
        }
        return false;
    }

    /** Sets pendingAdd: true when no bookmark has this address. */
    void lookupPage(String url) {
        pendingAdd = true;
        if (url == null) {
            return;
        }
        int n = entries.size();
        for (int i = 0; i < n; ++i) {
            HistoryEntry entry = (HistoryEntry) entries.elementAt(i);
            if (entry.type != 1 && url.equals(entry.url)) {
                pendingAdd = false;
                return;
            }
        }
    }

    /** Empties the page list of a tab before command 43 refills it. */
    void selectSlot(int slot) {
        historyCounts[slot] = 0;
        historyTitles[slot] = null;
        historyUrls[slot] = null;
    }

    /** Appends a page to the list of a tab. */
    void addEntry(int slot, String title, String url) {
        int n = historyCounts[slot];
        if (historyTitles[slot] == null || historyTitles[slot].length <= n) {
            LocalString[] titles = new LocalString[n + 4];
            String[] urls = new String[n + 4];
            if (n > 0) {
                System.arraycopy(historyTitles[slot], 0, titles, 0, n);
                System.arraycopy(historyUrls[slot], 0, urls, 0, n);
            }
            historyTitles[slot] = titles;
            historyUrls[slot] = urls;
        }
        historyTitles[slot][n] = new LocalString(title);
        historyUrls[slot][n] = url;
        historyCounts[slot] = n + 1;
    }

    /** Requests entry index of a tab's page list in that tab. */
    static void open(int slot, int index) {
        History history = ScriptRunner.pageManager;
        if (history == null || index < 0 || index >= history.historyCounts[slot]) {
            return;
        }
        THJava.sendCommand(slot, Request.buildRequest(history.historyUrls[slot][index]), 0);
    }

    /** Stores the static lists after one of them changed. */
    static void refresh() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(LAYOUT_VERSION);
            out.writeByte(keyMapCode);
            writeKeyMap(out, keyMap);
            out.writeByte(keyMapSeed);
            writeKeyMap(out, keyMapSaved);
            out.writeInt(searchListVersion);
            out.writeInt(currentPageIndex);
            int n = pageList.size();
            out.writeInt(n);
            for (int i = 0; i < n; ++i) {
                byte[] entry = serializeEntry((HistoryEntry) pageList.elementAt(i));
                out.writeInt(entry.length);
                out.write(entry);
            }
            n = pageData.size() / 3;
            out.writeInt(n);
            for (int i = 0; i < n; ++i) {
                Object title = pageData.elementAt(i * 3);
                Object address = pageData.elementAt(i * 3 + 1);
                RecordUtil.writeString(out, title != null ? title.toString() : null);
                RecordUtil.writeString(out, address != null ? address.toString() : null);
                writeTable(out, (byte[][][]) pageData.elementAt(i * 3 + 2));
            }
            out.close();
            byte[] record = bytes.toByteArray();
            store = RecordUtil.openStore(LISTS_STORE, true, true);
            store.addRecord(record, 0, record.length);
        } catch (Exception e) {
        } finally {
            RecordUtil.closeStore(store);
        }
    }

    private static void loadLists() {
        RecordStore store = null;
        try {
            store = RecordUtil.openStore(LISTS_STORE, true, false);
            if (store.getNumRecords() == 0) {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            if (in.readInt() != LAYOUT_VERSION) {
                return;
            }
            keyMapCode = in.readByte();
            readKeyMap(in, keyMap);
            keyMapSeed = in.readByte();
            readKeyMap(in, keyMapSaved);
            searchListVersion = in.readInt();
            currentPageIndex = in.readInt();
            for (int n = in.readInt(); n > 0; --n) {
                byte[] entry = new byte[in.readInt()];
                in.readFully(entry);
                pageList.addElement(deserializeEntry(entry));
            }
            for (int n = in.readInt(); n > 0; --n) {
                pageData.addElement(RecordUtil.readString(in));
                pageData.addElement(RecordUtil.readString(in));
                pageData.addElement(readTable(in));
            }
        } catch (Exception e) {
        } finally {
            RecordUtil.closeStore(store);
        }
    }

    private static void writeKeyMap(DataOutputStream out, Vector list) throws IOException {
        int n = list.size();
        out.writeInt(n);
        for (int i = 0; i < n; ++i) {
            KeyMapEntry entry = (KeyMapEntry) list.elementAt(i);
            RecordUtil.writeString(out, entry.key);
            out.writeByte(entry.code);
            out.writeByte(entry.state);
            out.writeByte(entry.flags);
        }
    }

    private static void readKeyMap(DataInputStream in, Vector list) throws IOException {
        list.removeAllElements();
        for (int n = in.readInt(); n > 0; --n) {
            KeyMapEntry entry = new KeyMapEntry();
            entry.key = RecordUtil.readString(in);
            entry.code = in.readByte();
            entry.state = in.readByte();
            entry.flags = in.readByte();
            list.addElement(entry);
        }
    }

    /**
     * The bytes of one entry: byte type; byte flag; int id; long timestamp; strings name, url,
     * altUrl, folder, iconPath; int length (-1 = none) and bytes of data; byte table of records.
     */
    static byte[] serializeEntry(HistoryEntry entry) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(entry.type);
            out.writeByte(entry.flag);
            out.writeInt(entry.id);
            out.writeLong(entry.timestamp);
            RecordUtil.writeString(out, entry.name);
            RecordUtil.writeString(out, entry.url);
            RecordUtil.writeString(out, entry.altUrl);
            RecordUtil.writeString(out, entry.folder);
            RecordUtil.writeString(out, entry.iconPath);
            if (entry.data == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(entry.data.length);
                out.write(entry.data);
            }
            writeTable(out, entry.records);
            out.close();
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    /** The entry written by serializeEntry. */
    static HistoryEntry deserializeEntry(byte[] record) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        HistoryEntry entry = new HistoryEntry();
        entry.type = in.readByte();
        entry.flag = in.readByte();
        entry.id = in.readInt();
        entry.timestamp = in.readLong();
        entry.name = RecordUtil.readString(in);
        entry.url = RecordUtil.readString(in);
        entry.altUrl = RecordUtil.readString(in);
        entry.folder = RecordUtil.readString(in);
        entry.iconPath = RecordUtil.readString(in);
        int n = in.readInt();
        if (n >= 0) {
            entry.data = new byte[n];
            in.readFully(entry.data);
        }
        entry.records = readTable(in);
        return entry;
    }

    private static void writeTable(DataOutputStream out, byte[][][] table) throws IOException {
        if (table == null) {
            out.writeInt(-1);
            return;
        }
        int n = table[0].length;
        out.writeInt(n);
        for (int i = 0; i < n; ++i) {
            out.writeInt(table[0][i].length);
            out.write(table[0][i]);
            if (table[1][i] == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(table[1][i].length);
                out.write(table[1][i]);
            }
        }
    }

    private static byte[][][] readTable(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        byte[][][] table = new byte[2][n][];
        for (int i = 0; i < n; ++i) {
            table[0][i] = new byte[in.readInt()];
            in.readFully(table[0][i]);
            int extra = in.readInt();
            if (extra >= 0) {
                table[1][i] = new byte[extra];
                in.readFully(table[1][i]);
            }
        }
        return table;
    }
}
