/**
 * One entry of a server list: a font/script pack (History.keyMap, command 76) or a language
 * (History.keyMapSaved, command 77).
 */
class KeyMapEntry {
    /** Pack: name or address. Language: name. */
    String key;
    /** Pack id (store names "FontDatalpk<code>_<size>", "keyMap<code>_<n>") or language id. */
    byte code;
    /** Pack: 0 not installed, 1 all font sizes stored. Language: its version. */
    byte state;
    /** Third field of a pack, fourth of a language. */
    byte flags;
}
