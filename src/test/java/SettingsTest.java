import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** J37 page info, J38 update, J39 language, J46 font size and J03's restart (help list, type 19). */
public class SettingsTest {
    @BeforeClass
    public static void startProgram() throws Exception {
        standin.StandInServer.start(18620, true);
        Emulator.start(18620);
    }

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
        help(0);
        Emulator.waitFor(() -> TextPopup.active != null);
        assertTrue(TextPopup.active.firstText.sameText(Strings.getString(26)));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> TextPopup.active == null);
    }

    @Test
    public void updateAvailable() throws Exception {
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
}
