/*
 * Loads per-style glyph data into static tables and lets an instance pick one style column across
 * all of them. Row 0 comes from record stores named FontData plus a font id, or for one id from
 * the bundled FONT_PATH resource. Each keyMap entry with state 1 adds a row read from stores with
 * its own prefix. The constructor fills these rows from the highest down and row 0 last, calling
 * loadFontTable once per style with ids from fontIdFor, while entryIndex counts the columns filled
 * in the current row. selectFont then matches a code against glyphCodes and copies that column of
 * every row into selectedGlyphs.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

final class FontLoader {
    /**
     * Rows in glyphTable and selectedGlyphs: one per keyMap entry with state 1, plus row 0.
     */
    public static int fontCount = 1;
    /**
     * Next free column of the row being loaded. It is reset before each row and grows only on a
     * successful load, so a failed style shifts later styles to lower columns.
     */
    public static int entryIndex = 0;
    /**
     * Set to 1 when ScriptRunner.getAlphaMode() returns 0, which sends font id 8 for row 0 to
     * FONT_PATH; this class never sets it back to 0.
     */
    public static int useFallback = 0;
    public byte[][] selectedGlyphs = null;
    /**
     * Indexed [row][column]; each column is one loaded style whose byte 0 is its code.
     */
    public static byte[][][] glyphTable = null;
    /**
     * Byte 0 of each column, rewritten for every row; row 0 is loaded last, so selectFont searches
     * row 0's codes.
     */
    public static int[] glyphCodes = new int[3];
    public static FontRecord[] fontHeaders = null;
    private static String FONT_PATH = "/res/fonts/FontData.dat";

    public FontLoader() {
        if (ScriptRunner.getAlphaMode() == 0) {
            useFallback = 1;
        }
        int localCount = 0;
        for (int idx = 0; idx < History.keyMap.size(); ++idx) {
            if (((KeyMapEntry)History.keyMap.elementAt(idx)).state == 1) {
                ++localCount;
            }
        }
        fontCount = localCount + 1;
        this.selectedGlyphs = null;
        glyphTable = null;
        this.selectedGlyphs = new byte[fontCount][];
        glyphTable = new byte[fontCount][3][];
        fontHeaders = new FontRecord[fontCount];
        // Walking backwards while counting localCount down gives the state-1 entries rows 1 to N
        // in keyMap order; three such entries get rows 1, 2 and 3.
        for (int idx = History.keyMap.size() - 1; idx >= 0; --idx) {
            KeyMapEntry entry;
            if ((entry = (KeyMapEntry)History.keyMap.elementAt(idx)).state == 1) {
                String prefix = new StringBuffer().append("FontDatalpk").append(entry.code).append("_").toString();
                entryIndex = 0;
                for (int style = 0; style < 3; ++style) {
                    // Only style 0 replaces the row's FontRecord header; styles 1 and 2 only add
                    // glyph data.
                    loadFontTable(fontIdFor(RecordUtil.fontSet, style), localCount, prefix, style == 0);
                }
                --localCount;
            }
        }
        // Row 0 goes last so that entryIndex and glyphCodes are left describing it.
        entryIndex = 0;
        String prefix = "FontData";
        for (int idx = 0; idx < 3; ++idx) {
            loadFontTable(fontIdFor(RecordUtil.fontSet, idx), 0, prefix, idx == 0);
        }
    }

    /**
     * Loads one style into glyphTable[tableIndex][entryIndex] and, when first, a new header into
     * fontHeaders[tableIndex]. Row 0 with an id below 8 + useFallback reads the resource or
     * nothing; every other case reads record 1 of the store named prefix plus fontId.
     */
    private void loadFontTable(int fontId, int tableIndex, String prefix, boolean first) {
        if (fontId < useFallback + 8 && tableIndex <= 0) {
            // Only id 8 with useFallback 1 passes; lower ids, including -1 from fontIdFor, load
            // nothing for row 0.
            if (tableIndex == 0 && fontId >= 8 && fontId < useFallback + 8) {
                int scratch = 0;
                byte[] twoBytes = new byte[2];
                byte[] fourBytes = new byte[4];
                DataInputStream resource = new DataInputStream(getClass().getResourceAsStream(FONT_PATH));
                try {
                    // Resource layout: a flag byte, a 2-byte length and mask when the flag is
                    // nonzero, a count byte, count 2-byte values that are skipped, then count
                    // entries of size and data.
                    byte compressed = (byte)resource.read();
                    if (first) {
                        fontHeaders[tableIndex] = new FontRecord((byte)0);
                        fontHeaders[tableIndex].type = compressed;
                    }
                    if (compressed != 0) {
                        resource.read(twoBytes, 0, 2);
                        byte[] data = new byte[scratch = (twoBytes[0] & 0xFF) << 8 | twoBytes[1] & 0xFF];
                        resource.read(data, 0, scratch);
                        if (first) {
                            fontHeaders[tableIndex].compositeMask = data;
                        }
                    }
                    byte count = (byte)resource.read();
                    resource.skip(count << 1);
                    for (int k = 0; k < count; ++k) {
                        int size;
                        if (compressed != 0) {
                            // With the flag set, a marker byte of 1 selects a 4-byte big-endian
                            // size and any other value a 2-byte one.
                            if ((byte)resource.read() == 1) {
                                resource.read(fourBytes, 0, 4);
                                size = (fourBytes[0] & 0xFF) << 24 | (fourBytes[1] & 0xFF) << 16 | (fourBytes[2] & 0xFF) << 8 | fourBytes[3] & 0xFF;
                            } else {
                                resource.read(twoBytes, 0, 2);
                                size = (twoBytes[0] & 0xFF) << 8 | twoBytes[1] & 0xFF;
                            }
                        } else {
                            resource.read(twoBytes, 0, 2);
                            size = (twoBytes[0] & 0xFF) << 8 | twoBytes[1] & 0xFF;
                        }
                        byte tag;
                        // The size includes this tag byte, so size - 1 bytes remain to read or
                        // skip; every entry whose tag equals fontId is kept.
                        if ((tag = (byte)resource.read()) == fontId) {
                            glyphTable[tableIndex][entryIndex] = null;
                            glyphTable[tableIndex][entryIndex] = new byte[size];
                            glyphTable[tableIndex][entryIndex][0] = tag;
                            resource.readFully(glyphTable[tableIndex][entryIndex], 1, size - 1);
                            glyphCodes[entryIndex] = glyphTable[tableIndex][entryIndex][0];
                            ++entryIndex;
                        } else {
                            resource.skip(size - 1);
                        }
                    }
                    resource.close();
                    return;
                } catch (Exception ex) {
                    // The partly filled slot is cleared and entryIndex is not advanced.
                    glyphTable[tableIndex][entryIndex] = null;
                    return;
                }
            } else {
                return;
            }
        } else {
            // Row 0 with id 9 opens FontData9; a keyMap row with code 5 opens FontDatalpk5_9.
            String storeName = new StringBuffer().append(prefix).append(fontId).toString();
            RecordStore store = null;
            try {
                // The store is closed as soon as the record is read; parsing works on the returned
                // array.
                byte[] record = (store = RecordUtil.openStore(storeName, false, false)).getRecord(1);
                RecordUtil.closeStore(store);
                // A record starting with this six-byte signature holds packed data: a var-int
                // gives the unpacked size, and record is replaced by that many bytes filled
                // through the Decompressor, which is also started on its own thread.
                if (record[0] == 70 && record[1] == 70 && record[2] == 76 && record[3] == 67 && record[4] == 48 && record[5] == 49) {
                    ByteArrayInputStream stream = new ByteArrayInputStream(record, 6, record.length - 6);
                    Decompressor decompressor;
                    (decompressor = new Decompressor(stream)).streaming = false;
                    decompressor.verified = false;
                    int outputSize = ScriptRunner.readVarIntStream(stream);
                    decompressor.outputSize = outputSize;
                    decompressor.prepare();
                    new Thread(decompressor).start();
                    record = new byte[outputSize];
                    decompressor.decompressInto(record);
                    decompressor.finish();
                }
                int pos = 1;
                // Same flag byte as in the resource; a nonzero flag means header tables follow.
                byte compressed = record[0];
                if (first) {
                    fontHeaders[tableIndex] = new FontRecord((byte)0);
                    fontHeaders[tableIndex].type = compressed;
                }
                // Bytes 1 and 2 are skipped. Tables A and B carry 1-byte lengths, C, D and E
                // 2-byte big-endian lengths, with firstCode and codeCount between B and C. The
                // cursor always advances, but the tables are kept only when first.
                if (compressed != 0) {
                    FontRecord header = fontHeaders[tableIndex];
                    short sizeA = (short)(record[3] & 255);
                    header.sizeA = sizeA;
                    byte[] tableA = new byte[sizeA];
                    System.arraycopy(record, 4, tableA, 0, sizeA);
                    int cursorA = sizeA + 4;
                    if (first) {
                        fontHeaders[tableIndex].tableA = tableA;
                    }
                    short sizeB = fontHeaders[tableIndex].sizeB = (short)(record[cursorA] & 255);
                    ++cursorA;
                    byte[] tableB = new byte[sizeB];
                    System.arraycopy(record, cursorA, tableB, 0, sizeB);
                    int cursorB = cursorA + sizeB;
                    if (first) {
                        fontHeaders[tableIndex].tableB = tableB;
                    }
                    fontHeaders[tableIndex].firstCode = (record[cursorB] & 255) << 8 | record[cursorB + 1] & 255;
                    cursorB += 2;
                    fontHeaders[tableIndex].codeCount = (short)(record[cursorB] & 255);
                    ++cursorB;
                    int lengthC = fontHeaders[tableIndex].lengthC = (record[cursorB] & 255) << 8 | record[cursorB + 1] & 255;
                    cursorB += 2;
                    byte[] tableC = new byte[lengthC];
                    System.arraycopy(record, cursorB, tableC, 0, lengthC);
                    int cursorC = cursorB + lengthC;
                    if (first) {
                        fontHeaders[tableIndex].tableC = tableC;
                    }
                    int lengthD = fontHeaders[tableIndex].lengthD = (record[cursorC] & 255) << 8 | record[cursorC + 1] & 255;
                    cursorC += 2;
                    byte[] tableD = new byte[lengthD];
                    System.arraycopy(record, cursorC, tableD, 0, lengthD);
                    int cursorD = cursorC + lengthD;
                    if (first) {
                        fontHeaders[tableIndex].tableD = tableD;
                    }
                    int lengthE = (record[cursorD] & 255) << 8 | record[cursorD + 1] & 255;
                    cursorD += 2;
                    byte[] tableE = new byte[lengthE];
                    System.arraycopy(record, cursorD, tableE, 0, lengthE);
                    pos = cursorD + lengthE;
                    if (first) {
                        fontHeaders[tableIndex].compositeMask = tableE;
                    }
                }
                // Skips the count byte and its 2-byte values. With pos 1, record[1] = 2 and the
                // flag clear, cursor is 1 + 1 + 4 = 6, the size comes from bytes 6 and 7, and the
                // glyph data starts at byte 8.
                int cursor = (record[pos] << 1) + 1 + pos;
                int size;
                if (compressed != 0) {
                    if (record[cursor] == 1) {
                        size = (record[cursor + 1] & 255) << 24 | (record[cursor + 2] & 255) << 16 | (record[cursor + 3] & 255) << 8 | record[cursor + 4] & 255;
                        cursor += 5;
                    } else {
                        size = (record[cursor + 1] & 255) << 8 | record[cursor + 2] & 255;
                        cursor += 3;
                    }
                } else {
                    size = (record[cursor] & 255) << 8 | record[cursor + 1] & 255;
                    cursor += 2;
                }
                // Unlike the resource path, only the first entry is taken and its tag is not
                // compared with fontId; the copied bytes keep the tag at index 0.
                glyphTable[tableIndex][entryIndex] = null;
                glyphTable[tableIndex][entryIndex] = new byte[size];
                System.arraycopy(record, cursor, glyphTable[tableIndex][entryIndex], 0, size);
                glyphCodes[entryIndex] = glyphTable[tableIndex][entryIndex][0];
                ++entryIndex;
                return;
            } catch (Exception ex) {
                // A failure leaves this slot unset and entryIndex unchanged; a missing record ID
                // deletes the store, so the size counts as missing and can be fetched again.
                RecordUtil.closeStore(store);
                if (ex instanceof InvalidRecordIDException) {
                    RecordUtil.deleteRecordStore(storeName);
                }
                return;
            }
        }
    }

    /**
     * Searches the first entryIndex codes for code, falls back to column 0 when none match, then
     * copies that column from every row. With codes {9, 10} and entryIndex 2, code 10 selects
     * column 1 and code 11 column 0.
     */
    public final void selectFont(int code) {
        int index;
        for (index = 0; index < entryIndex && code != glyphCodes[index]; ++index) {
        }
        if (index >= entryIndex) {
            index = 0;
        }
        for (int row = 0; row < fontCount; ++row) {
            this.selectedGlyphs[row] = glyphTable[row][index];
        }
    }

    /**
     * Maps a size index 1..6 and a style 0..2 to a font id, or -1 outside those ranges. Size 1
     * gives 8, 9, 10; size 4 gives 12, 14, 16; size 6 gives 18, 21, 24.
     */
    public static int fontIdFor(int sizeIndex, int style) {
        if (style > 2 || style < 0) {
            return -1;
        } else {
            switch (sizeIndex) {
                case 1:
                    return style + 8;
                case 2:
                    return style + 9;
                case 3:
                    return style + 10;
                case 4:
                    return 12 + (style << 1);
                case 5:
                    return 14 + (style << 1);
                case 6:
                    return 18 + (style << 1) + style;
                default:
                    return -1;
            }
        }
    }
}
