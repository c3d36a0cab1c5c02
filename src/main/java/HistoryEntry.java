/**
 * A bookmark, a visited page, a search provider or a help item.
 */
class HistoryEntry {
    /** Title or label; the folder name for type 1. */
    String name;
    /** Address. */
    String url;
    /** For a visit, the address that was requested. */
    String altUrl;
    /** Folder name, "" = top level. */
    String folder;
    /** 0 bookmark, 1 folder, 2 server bookmark, 10 favourite. */
    byte type;
    /** 1 marks the page shown; for a favourite, the number drawn beside it. */
    byte flag;
    /** Server id. */
    int id;
    /** Visit time. */
    long timestamp;
    /** Styled title runs (ScriptRunner.readByteTable layout). */
    byte[][][] records;
    /** Page data. */
    byte[] data;
    /** Resource path of the icon. */
    String iconPath;

    /** A field-by-field copy. */
    HistoryEntry copy() {
        HistoryEntry entry = new HistoryEntry();
        entry.name = name;
        entry.url = url;
        entry.altUrl = altUrl;
        entry.folder = folder;
        entry.type = type;
        entry.flag = flag;
        entry.id = id;
        entry.timestamp = timestamp;
        entry.records = records;
        entry.data = data;
        entry.iconPath = iconPath;
        return entry;
    }
}
