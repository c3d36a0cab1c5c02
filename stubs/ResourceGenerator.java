import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stand-in generator of the bundled resources under src/main/resources (Java SE, headless):
 * <ul>
 * <li>the bitmap font data /res/fonts/FontData.dat, rendered from the Java SE font "SansSerif"
 * in the layout that FontLoader and BitmapFont read;</li>
 * <li>the plain phone keypad map /res/mapping/keyMap_0.dat, in the layout that
 * TextInputField.lookupKeyChars reads;</li>
 * <li>blank (transparent) placeholder images for the images the client loads by path.</li>
 * </ul>
 * The generated files are committed. Run it again with:
 * <pre>java -Djava.awt.headless=true -cp target/classes ResourceGenerator src/main/resources</pre>
 */
public final class ResourceGenerator {

    /** Font ids (pixel sizes) of font set 1, FontLoader.fontIdFor(1, 0..2). */
    static final int[] BUNDLED_FONT_IDS = {8, 9, 10};

    /** Characters above 255 that get a glyph: the Windows-1252 extras and Latin Extended-A. */
    static final char[] EXTRA_CHARS;

    static {
        String cp1252 = "\u20AC\u201A\u0192\u201E\u2026\u2020\u2021\u02C6\u2030\u2039\u2018\u2019"
                + "\u201C\u201D\u2022\u2013\u2014\u02DC\u2122\u203A";
        StringBuilder sb = new StringBuilder(cp1252);
        for (char c = '\u0100'; c <= '\u017F'; c++) {
            sb.append(c);
        }
        char[] chars = sb.toString().toCharArray();
        java.util.Arrays.sort(chars);
        EXTRA_CHARS = chars;
    }

    private ResourceGenerator() {
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        File root = new File(args.length > 0 ? args[0] : "src/main/resources");
        write(new File(root, "res/fonts/FontData.dat"), fontData(BUNDLED_FONT_IDS));
        write(new File(root, "res/mapping/keyMap_0.dat"), keyMap());
        for (int i = 0; i < IMAGES.length; i++) {
            writeBlankPng(new File(root, (String) IMAGES[i][0]), (Integer) IMAGES[i][1], (Integer) IMAGES[i][2]);
        }
    }

    // ---------------------------------------------------------------- font data

    /**
     * The bundled file (FontLoader.loadFontTable, bundled branch), big-endian:
     * byte type = 0 (a text page, so no header tables follow); byte count; count x 2 bytes that
     * the reader skips (here each entry's font id as u16); then count entries, each a u16 size
     * and size bytes whose first byte is the font id.
     */
    public static byte[] fontData(int[] fontIds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(fontIds.length);
        for (int i = 0; i < fontIds.length; i++) {
            writeU16(out, fontIds[i]);
        }
        for (int i = 0; i < fontIds.length; i++) {
            byte[] entry = fontEntry(fontIds[i], false);
            writeU16(out, entry.length);
            out.write(entry, 0, entry.length);
        }
        return out.toByteArray();
    }

    /**
     * Record 1 of a store "FontData&lt;fontId&gt;" (FontLoader.loadFontTable, store branch, type 0):
     * byte type = 0; byte n = 1; 2 skipped bytes; u16 size; the entry. With grayscale the
     * bitmaps hold 4-bit alpha values, as BitmapFont draws them when ScriptRunner.alphaMode is 1.
     */
    public static byte[] fontStoreRecord(int fontId, boolean grayscale) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] entry = fontEntry(fontId, grayscale);
        out.write(0);
        out.write(1);
        writeU16(out, fontId);
        writeU16(out, entry.length);
        out.write(entry, 0, entry.length);
        return out.toByteArray();
    }

    /**
     * One font entry, the array BitmapFont keeps as page 0 (BitmapFont.mapChar, readGlyphRecord,
     * selectPage, lookupSortedCode), big-endian:
     * <pre>
     *  0     byte  font id (FontLoader matches it against fontIdFor)
     *  1     byte  flags = 0: five-byte glyph headers, two-byte offsets
     *  2..5  u16   first and last code of the direct table (0, 255)
     *  6..7        0
     *  8..11 byte  ascent, descent (negative, so height = ascent - descent), leading (rows a glyph
     *              reaches above the ascent), spacing (rows a glyph reaches below the descent)
     *  12    u16   number of sorted entries
     *  14    u16[256]  offset of the glyph record of characters 0..255
     *  526   (u16 code, u16 offset)[n]  characters above 255, sorted by code
     *  ...   glyph records: byte top (rows above the baseline), byte left bearing, byte advance,
     *        byte width, byte height, then the bitmap: 1 bit a pixel, most significant bit first,
     *        each row padded to a whole byte; or with grayscale 4 bits a pixel, high nibble
     *        first, rows not padded
     * </pre>
     * Character 0 holds the font's missing-glyph box, which BitmapFont also draws for characters
     * above 255 that have no entry. Control characters get an empty record of zero advance.
     */
    public static byte[] fontEntry(int fontId, boolean grayscale) {
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, fontId);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D pg = probe.createGraphics();
        setHints(pg, grayscale);
        FontMetrics fm = pg.getFontMetrics(font);
        int ascent = fm.getAscent();
        int descent = fm.getDescent();

        List<char[]> codes = new ArrayList<char[]>();
        List<Glyph> glyphs = new ArrayList<Glyph>();
        Glyph empty = new Glyph(0, 0, 0, 0, 0, new byte[0]);
        Glyph[] direct = new Glyph[256];
        direct[0] = render(font, -1, grayscale);
        for (int c = 1; c < 256; c++) {
            direct[c] = (c < 32 || c >= 127 && c < 160) ? empty : render(font, c, grayscale);
        }
        Glyph[] sorted = new Glyph[EXTRA_CHARS.length];
        for (int i = 0; i < EXTRA_CHARS.length; i++) {
            sorted[i] = render(font, EXTRA_CHARS[i], grayscale);
        }

        int leading = 0;
        int spacing = 0;
        for (int c = 0; c < 256 + sorted.length; c++) {
            Glyph g = c < 256 ? direct[c] : sorted[c - 256];
            if (g.height > 0) {
                leading = Math.max(leading, g.top - ascent);
                spacing = Math.max(spacing, g.height - g.top - descent);
            }
        }

        ByteArrayOutputStream records = new ByteArrayOutputStream();
        int headerSize = 14 + 256 * 2 + sorted.length * 4;
        int[] directOffsets = new int[256];
        int emptyOffset = -1;
        for (int c = 0; c < 256; c++) {
            if (direct[c] == empty && emptyOffset >= 0) {
                directOffsets[c] = emptyOffset;
                continue;
            }
            directOffsets[c] = headerSize + records.size();
            if (direct[c] == empty) {
                emptyOffset = directOffsets[c];
            }
            direct[c].writeTo(records);
        }
        int[] sortedOffsets = new int[sorted.length];
        for (int i = 0; i < sorted.length; i++) {
            sortedOffsets[i] = headerSize + records.size();
            sorted[i].writeTo(records);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(fontId);
        out.write(0);
        writeU16(out, 0);
        writeU16(out, 255);
        writeU16(out, 0);
        out.write(ascent);
        out.write(-descent);
        out.write(leading);
        out.write(spacing);
        writeU16(out, sorted.length);
        for (int c = 0; c < 256; c++) {
            writeU16(out, directOffsets[c]);
        }
        for (int i = 0; i < sorted.length; i++) {
            writeU16(out, EXTRA_CHARS[i]);
            writeU16(out, sortedOffsets[i]);
        }
        byte[] body = records.toByteArray();
        out.write(body, 0, body.length);
        byte[] entry = out.toByteArray();
        if (entry.length > 0xFFFF) {
            throw new IllegalStateException("font " + fontId + " does not fit 16-bit offsets");
        }
        return entry;
    }

    private static void setHints(Graphics2D g, boolean grayscale) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, grayscale
                ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, grayscale
                ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
    }

    /** Renders one character (code -1: the missing glyph) and crops it to its ink. */
    private static Glyph render(Font font, int code, boolean grayscale) {
        int size = font.getSize();
        int w = size * 4;
        int h = size * 4;
        int originX = size;
        int baseline = size * 3;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = img.createGraphics();
        setHints(g, grayscale);
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setFont(font);
        GlyphVector gv = code < 0
                ? font.createGlyphVector(g.getFontRenderContext(), new int[] {font.getMissingGlyphCode()})
                : font.createGlyphVector(g.getFontRenderContext(), new char[] {(char) code});
        int advance = Math.round((float) gv.getGlyphMetrics(0).getAdvanceX());
        if (code >= 0) {
            advance = g.getFontMetrics().charWidth((char) code);
        }
        g.drawGlyphVector(gv, originX, baseline);
        g.dispose();

        int threshold = grayscale ? 8 : 128;
        int minX = w;
        int minY = h;
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if ((img.getRaster().getSample(x, y, 0)) >= threshold) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        if (maxX < 0) {
            return new Glyph(0, 0, advance, 0, 0, new byte[0]);
        }
        int gw = maxX - minX + 1;
        int gh = maxY - minY + 1;
        ByteArrayOutputStream bits = new ByteArrayOutputStream();
        if (grayscale) {
            int nibble = -1;
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    int a = img.getRaster().getSample(x, y, 0) >> 4;
                    if (nibble < 0) {
                        nibble = a;
                    } else {
                        bits.write(nibble << 4 | a);
                        nibble = -1;
                    }
                }
            }
            if (nibble >= 0) {
                bits.write(nibble << 4);
            }
        } else {
            for (int y = minY; y <= maxY; y++) {
                int acc = 0;
                int n = 0;
                for (int x = minX; x <= maxX; x++) {
                    acc <<= 1;
                    if (img.getRaster().getSample(x, y, 0) >= threshold) {
                        acc |= 1;
                    }
                    if (++n == 8) {
                        bits.write(acc);
                        acc = 0;
                        n = 0;
                    }
                }
                if (n > 0) {
                    bits.write(acc << (8 - n));
                }
            }
        }
        return new Glyph(baseline - minY, minX - originX, advance, gw, gh, bits.toByteArray());
    }

    private static final class Glyph {
        final int top;
        final int bearing;
        final int advance;
        final int width;
        final int height;
        final byte[] bitmap;

        Glyph(int top, int bearing, int advance, int width, int height, byte[] bitmap) {
            this.top = top;
            this.bearing = bearing;
            this.advance = advance;
            this.width = width;
            this.height = height;
            this.bitmap = bitmap;
        }

        void writeTo(ByteArrayOutputStream out) {
            out.write(top);
            out.write(bearing);
            out.write(advance);
            out.write(width);
            out.write(height);
            out.write(bitmap, 0, bitmap.length);
        }
    }

    // ---------------------------------------------------------------- key map

    /** The plain phone keypad: key code, then the characters one key cycles through. */
    static final String[][] KEYPAD = {
        {"1", ".,?!'\"-@/:;()1"},
        {"2", "abc2"},
        {"3", "def3"},
        {"4", "ghi4"},
        {"5", "jkl5"},
        {"6", "mno6"},
        {"7", "pqrs7"},
        {"8", "tuv8"},
        {"9", "wxyz9"},
        {"0", " 0"},
        {"#", "#"},
    };

    /**
     * Record 1 of a store "keyMap&lt;set&gt;_&lt;n&gt;" (TextInputField.lookupKeyChars), all varints
     * (big-endian 7-bit groups, the last byte with bit 7 set): the font page of the input-mode
     * label (0, the base font), a value the reader skips (0), the entry count, then per entry the
     * key code, the number of characters and the character codes.
     */
    public static byte[] keyMap() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeVarInt(out, 0);
        writeVarInt(out, 0);
        writeVarInt(out, KEYPAD.length);
        for (int i = 0; i < KEYPAD.length; i++) {
            writeVarInt(out, KEYPAD[i][0].charAt(0));
            String chars = KEYPAD[i][1];
            writeVarInt(out, chars.length());
            for (int k = 0; k < chars.length(); k++) {
                writeVarInt(out, chars.charAt(k));
            }
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- placeholder images

    /**
     * Path, width, height. The first four are loaded by the client's own code; the others are
     * the images GameCanvas loads (canvas.md, C and A tables), sized as their callers draw them.
     */
    static final Object[][] IMAGES = {
        {"masthead.png", 32, 32},     // InstalledWidget.mastheadPath, icon of widget 32000
        {"corner.png", 10, 10},       // InstalledWidget.cornerImage, rotated to all four corners
        {"check.png", 12, 12},        // InstalledWidget.checkImage, ScrollableMenu.checkedIcon
        {"uncheck.png", 12, 12},      // ScrollableMenu.uncheckedIcon
        {"tabbuttons.png", 40, 20},   // GameCanvas.buttonIcons: new tab (0,0), close tab (20,0)
        {"history.png", 11, 11},      // GameCanvas.smallIcon
        {"favbutton.png", 14, 14},    // GameCanvas.mediumIcon
        {"arrow.png", 9, 9},          // GameCanvas.iconArrowDown
        {"logo.png", 40, 20},         // GameCanvas.boltImage
        {"logobase.png", 46, 6},      // GameCanvas.logoBase
        {"favicon.png", 16, 16},      // GameCanvas.defaultIcon
        {"placeholder.png", 16, 16},  // GameCanvas.placeholderImage
        {"thumb.png", 16, 16},        // GameCanvas.thumbIcon
        {"manager.png", 16, 16},      // GameCanvas.managerIcon
        {"favorites.png", 16, 16},    // GameCanvas.favoritesIcon
        {"pointer.png", 10, 13},      // GameCanvas.spriteImage
        {"go.png", 13, 13},           // GameCanvas.goIcon, the toolbar's go button
    };

    private static void writeBlankPng(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        ImageIO.write(img, "png", file);
    }

    // ---------------------------------------------------------------- helpers

    private static void writeU16(ByteArrayOutputStream out, int v) {
        out.write(v >> 8 & 0xFF);
        out.write(v & 0xFF);
    }

    private static void writeVarInt(ByteArrayOutputStream out, int v) {
        int groups = 1;
        while (groups < 5 && (v >>> (7 * groups)) != 0) {
            groups++;
        }
        for (int g = groups - 1; g > 0; g--) {
            out.write(v >>> (7 * g) & 0x7F);
        }
        out.write(v & 0x7F | 0x80);
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
