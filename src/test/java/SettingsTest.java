import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J37 page info, J38 update, J39 language, J46 font size (and font packs drawn and measured, styled
 * text wrapped) and J03's restart (help list, type 19).
 */
public class SettingsTest {
    @BeforeClass
    public static void startProgram() throws Exception {
        standin.StandInServer.start(18620, true);
        Emulator.start(18620);
    }

    /**
     * Waits until the current screen carries the requested address as its name and the tab is no
     * longer busy. Waiting on the name alone could pass while the page is still loading. The extra
     * 300 ms lets work that follows the load settle.
     */
    static void open(String address) throws Exception {
        THJava.sendCommand(THJava.activeSlot, Request.buildRequest(address), 0);
        Emulator.waitFor(() -> ScriptRunner.currentScreen != null && address.equals(ScriptRunner.currentScreen.getName()) && !GameState.busyPages[THJava.activeSlot]);
        Thread.sleep(300);
    }

    /** Opens the help list of stand-in/help from the main menu and chooses the row. */
    static void help(int row) throws Exception {
        open("stand-in/help");
        MenuTest.choose(1038);
        assertTrue(GameCanvas.activeScreen instanceof ScrollableMenu);
        Thread.sleep(1500);
        for (int i = 0; i < row; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void pageInfo() throws Exception {
        // Row 0 raises a popup whose first text equals string 26. Waiting for the popup to close
        // keeps it from covering the next test.
        help(0);
        Emulator.waitFor(() -> TextPopup.active != null);
        assertTrue(TextPopup.active.firstText.sameText(Strings.getString(26)));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> TextPopup.active == null);
    }

    @Test
    public void updateAvailable() throws Exception {
        // Sent without open because the answer raises a popup rather than a page to wait for. The
        // pending message ends with the address of the .jad file.
        THJava.sendCommand(THJava.activeSlot, Request.buildRequest("stand-in/update"), 0);
        Emulator.waitFor(() -> TextPopup.active != null);
        assertTrue(ScriptRunner.pendingMessage.endsWith("stand-in/update.jad"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> TextPopup.active == null);
        // The help list's command 9 shows it again.
        help(1);
        Emulator.waitFor(() -> TextPopup.active != null);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> TextPopup.active == null);
    }

    @Test
    public void languageChangesTheLabelsAlsoAfterARestart() throws Exception {
        THJava.sendCommand(THJava.activeSlot, Request.buildRequest("stand-in/language"), 0);
        // Two saved key-map entries show that the language page's answer has been handled. Action
        // 1027 then lists the languages, and the second row selects store language 2.
        Emulator.waitFor(() -> History.keyMapSaved.size() == 2);
        MenuTest.choose(1027);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> Strings.storeLanguage == 2);
        assertEquals("2:19", MenuBar.instance.leftMenu.toString());
        // A restart reads the "Languages" store again.
        DefaultStrings.loadDefaults();
        help(2);
        Emulator.waitFor(() -> THJava.pendingRestore);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals("2:19", MenuBar.instance.leftMenu.toString());
        // Choosing the language in use asks for nothing.
        Request last = Request.requests[THJava.activeSlot];
        MenuTest.choose(1027);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertSame(last, Request.requests[THJava.activeSlot]);
    }

    @Test
    public void fontSize() throws Exception {
        // The default tab height is kept so the test can check that font set 5 enlarges it and
        // that set 1 restores exactly this value. Set 1 is left in place for the font-pack test.
        int tabHeight = TabBar.itemHeight;
        open("stand-in/fontsize/5");
        assertEquals(5, RecordUtil.fontSet);
        assertEquals(16, ScriptRunner.cacheSizes[1]);
        assertEquals(Font.SIZE_LARGE, MenuBar.labelFont.getSize());
        assertTrue(TabBar.itemHeight > tabHeight);
        open("stand-in/fontsize/1");
        assertEquals(TabBar.itemHeight, tabHeight);
    }

    @Test
    public void restartOffersThePageAndOpensIt() throws Exception {
        help(2);
        Emulator.waitFor(() -> THJava.pendingRestore);
        assertEquals(3, Input.flagsBySlot[THJava.activeSlot] & 3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> !THJava.pendingRestore && GameCanvas.activeScreen == null);
        Emulator.waitFor(() -> "stand-in/help".equals(ScriptRunner.currentScreen.getName()) && (Input.flagsBySlot[THJava.activeSlot] & 1) == 0);
    }

    /**
     * Narrows each int to a byte, so table values above 127, such as 255 or 0xAC, need no casts at
     * the call site.
     */
    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    /**
     * Draws s in black at (2, 12) on a 40 by 20 image, either as UTF-8 bytes or through
     * drawString. It returns all 800 pixels so two drawings can be compared pixel by pixel.
     */
    static int[] ink(BitmapFont f, String s, boolean asBytes) {
        Image image = Image.createImage(40, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        if (asBytes) {
            f.drawBytes(g, BitmapFont.toUtf8Bytes(s), 2, 12, 0, null, (byte) 0);
        } else {
            f.drawString(g, s, 2, 12);
        }
        int[] rgb = new int[800];
        image.getRGB(rgb, 0, 40, 0, 0, 40, 20);
        return rgb;
    }

    /**
     * Font packs 101 (a text page: U+0410 an 8x8 block of advance 30, and U+AC00 in its sorted
     * table), 102 (a record page of type 5 for U+0500, an empty glyph; range table A gives space
     * glyph 300) and 103 (type 6; single table B gives space glyph 428), stored for size 8 only.
     */
    @Test
    public void fontPacksAndStyledText() throws Exception {
        // Font set 1 with size 9 stored, as stand-in/fontsize/1 leaves it.
        RecordStore nine = RecordStore.openRecordStore("FontData9", true);
        // Adds the size-9 record only to an empty store, so reruns do not stack duplicate records.
        if (nine.getNumRecords() == 0) {
            byte[] record = ResourceGenerator.fontStoreRecord(9, false);
            nine.addRecord(record, 0, record.length);
        }
        nine.closeRecordStore();
        byte[] glyph = bytes(8, 0, 30, 8, 8, 255, 255, 255, 255, 255, 255, 255, 255);
        // A record page's tail: entry count 0, a two-byte size, an entry with one empty glyph.
        byte[] empty = bytes(0, 0, 15, 8, 0, 0, 1, 8, -2, 0, 0, 0, 10, 0, 0, 0, 0, 0);
        byte[][] records = {
            bytes(0, 0, 0, 35, 8, 0, 4, 0x10, 4, 0x10, 0, 0, 8, -2, 0, 0, 0, 1, 0, 22, 0, 22, 0xAC, 0, 0, 22),
            bytes(5, 0, 0, 5, 32, 0x81, 0x2C, 32, 0, 0, 5, 0, 1, 0, 0, 0, 2, 0, 0, 0, 1, 0, 0),
            bytes(6, 0, 0, 0, 3, 32, 0x81, 0xAC, 6, 0, 1, 0, 0, 0, 2, 0, 0, 0, 1, 0, 0)};
        // The key map's size is kept so the finally block can drop the three pack entries added
        // here and rebuild the caches for later tests.
        int packs = History.keyMap.size();
        for (int i = 0; i < 3; i++) {
            // Each store name joins the pack code, 101 to 103, with size 8. Only the first pack
            // gets the real glyph; the other two get the empty-glyph tail.
            RecordStore store = RecordStore.openRecordStore("FontDatalpk" + (101 + i) + "_8", true);
            byte[] record = concat(records[i], i == 0 ? glyph : empty);
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
            KeyMapEntry pack = new KeyMapEntry();
            pack.code = (byte) (101 + i);
            pack.state = 1;
            History.keyMap.addElement(pack);
        }
        try {
            // The caches are rebuilt after the packs are in the key map so the small font reads
            // them.
            ScriptRunner.initCaches();
            BitmapFont f = ScriptRunner.smallBitmapFont;
            assertEquals(30, f.charWidth('\uAC00'));
            // A styled text's space comes from the page LocalString.activeCount names.
            int active = LocalString.activeCount;
            // activeCount is static, so it is restored right after these checks. Values 5 and 6
            // select the record pages of types 5 and 6.
            LocalString.activeCount = 5;
            assertEquals(300, f.getSpaceCode(1));
            LocalString.activeCount = 6;
            assertEquals(428, f.getSpaceCode(1));
            LocalString.activeCount = active;
            // Prefixing U+0500, whose glyph is empty, is expected to leave the ink of U+0410
            // unchanged on both the string path and the byte path.
            assertArrayEquals(ink(f, "\u0410", false), ink(f, "\u0500\u0410", false));
            assertArrayEquals(ink(f, "\u0410", true), ink(f, "\u0500\u0410", true));
            // Size 9 has no data in the packs.
            assertEquals(ScriptRunner.mediumBitmapFont.charWidth('\0'), ScriptRunner.mediumBitmapFont.charWidth('\u4E00'));
            // The second line's style record starts 256 past its first glyph.
            int width = f.stringWidth("\u0410\u0410\u0410\u0410\u0410 "), run = width + 256;
            byte[] text = concat(new byte[1], BitmapFont.toUtf8Bytes("\u0410\u0410\u0410\u0410\u0410 \u0410\u0410\u0410\u0410\u0410"));
            LocalString styled = new LocalString(new byte[][][] {{text}, {bytes(0x80 | run >> 8, run, 0)}});
            Vector lines = AppUtils.wrapLines(styled, width + 20, f, null);
            assertArrayEquals(bytes(0x81, 0, 0), ((byte[][][]) lines.elementAt(1))[1][0]);
        } finally {
            // Runs even when an assertion fails, so the extra packs never reach other tests.
            History.keyMap.setSize(packs);
            ScriptRunner.initCaches();
        }
        // 125 minutes ago.
        assertEquals("2 hrs5 mins", AppUtils.formatTime(System.currentTimeMillis() - 7501000L, 3));
    }

    /**
     * Used to append a glyph or empty tail to a record page, and to put a leading zero byte before
     * the text.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
