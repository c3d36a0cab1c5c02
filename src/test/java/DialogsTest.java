import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/** J02 terms, J40 server dialogs, J41 media, J44 error alerts, with the stand-in server. */
public class DialogsTest {
    static final int PORT = 18701;

    @BeforeClass
    public static void startProgram() throws Exception {
        standin.StandInServer.start(PORT, true);
        Emulator.start(PORT);
    }

    static void open(String address) throws Exception {
        THJava.sendCommand(THJava.activeSlot, Request.buildRequest(address), 0);
        Emulator.waitFor(() -> Request.requests[THJava.activeSlot] == null);
        Thread.sleep(300);
    }

    /** The text of the open popup, or null. */
    static String popupText() throws Exception {
        TextPopup popup = TextPopup.active;
        if (popup == null) {
            return null;
        }
        Field f = TextPopup.class.getDeclaredField("bottomText");
        f.setAccessible(true);
        return f.get(popup).toString();
    }

    /** Presses the left soft key once the popup has slid in (keys reach it only then). */
    static void pressOk() throws Exception {
        Thread.sleep(800);
        Emulator.press(Emulator.SOFT_LEFT);
    }

    static void closePopup() throws Exception {
        pressOk();
        Emulator.waitFor(() -> TextPopup.active == null);
    }

    @Test
    public void j02TermsAcceptKeepsThePage() throws Exception {
        open("stand-in/terms");
        Emulator.waitFor(() -> popupText() != null && popupText().startsWith("Terms of the stand-in"));
        assertEquals("Accept", TextPopup.active.firstText.toString());
        closePopup();
        assertEquals("stand-in/terms", ScriptRunner.currentScreen.title);
        assertTrue(Display.getDisplay(THJava.midlet).getCurrent() == THJava.canvas);
    }

    @Test
    public void j40DialogAnswersReachTheServer() throws Exception {
        // A popup with the server's ids: OK (107) sends <NT>, which the stand-in acknowledges.
        open("stand-in/dialog/1");
        Emulator.waitFor(() -> popupText() != null && popupText().startsWith("Dialog type 1"));
        pressOk();
        Emulator.waitFor(() -> popupText() != null && popupText().startsWith("Notification acknowledged"));
        closePopup();

        // The check list sends <DR> with each row's state.
        open("stand-in/dialog/7");
        Emulator.waitFor(() -> GameCanvas.activeScreen instanceof ScrollableMenu);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> popupText() != null && popupText().startsWith("Check list: Item 1 of |0,Item 2|1,Item 3|1"));
        closePopup();

        // A prompt (type 3) shows its form with the server's index; Send gives the answer to the
        // server, Cancel (type 4) sends nothing, and the page has its Back key again.
        open("stand-in/dialog");
        open("stand-in/dialog/3");
        assertEquals("Dialog type 3 on stand-in/dialog", Cursor.current.title.toString());
        assertEquals("1", BitmapFont.decodeUtf8(Cursor.current.form.fields[0].address));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> popupText() != null && popupText().equals("Answer: 1"));
        closePopup();
        open("stand-in/dialog/4");
        assertTrue((Input.flagsBySlot[THJava.activeSlot] & 0x80) != 0);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> Cursor.current == null);
        assertEquals(0, Input.flagsBySlot[THJava.activeSlot] & 0x80);
        assertEquals(5, MenuBar.instance.getMenuAction(1));
    }

    @Test
    public void j41MediaShowsItsPlayerAndTakesItsValue() throws Exception {
        RecordUtil.pendingMode = 1;
        open("stand-in/media/5");
        Vector elements = ScriptRunner.currentScreen.lastPage.elements;
        Dialog player = null;
        int buttons = 0;
        for (int i = 0; i < elements.size(); i++) {
            if (elements.elementAt(i) instanceof Dialog) {
                player = (Dialog) elements.elementAt(i);
            } else if (elements.elementAt(i) instanceof Hotspot) {
                buttons++;
            }
        }
        final Dialog shown = player;
        assertNotNull(shown);
        assertEquals(4, buttons);
        assertNotNull(shown.hotspotD);
        // OK of the priority popup (149) starts the player.
        Emulator.waitFor(() -> TextPopup.active != null);
        pressOk();
        Emulator.waitFor(() -> Input.slotPlayers[THJava.activeSlot] == shown);
        assertTrue(Dialog.shown);
        // It plays its url on the silent sound card of the test JVM to the end, and again when
        // the first button is pressed after that.
        Field value = Dialog.class.getDeclaredField("value");
        value.setAccessible(true);
        Emulator.waitFor(() -> "started".equals(value.get(shown)));
        Emulator.waitFor(() -> "endOfMedia".equals(value.get(shown)));
        Pages.tap(shown.hotspotA);
        Emulator.waitFor(() -> "started".equals(value.get(shown)));
        // Command 68 sets its value and the stream goes on (no fall-through into 69).
        int favourites = ScriptRunner.pageManager.entries.size();
        open("stand-in/media/value");
        Emulator.waitFor(() -> popupText() != null && popupText().matches("Value \\d+ sent"));
        assertEquals(favourites, ScriptRunner.pageManager.entries.size());
        closePopup();
    }

    @Test(timeout = 10000)
    public void j44ErrorAlertsComeOneAfterAnother() throws Exception {
        Display display = Display.getDisplay(THJava.midlet);
        THJava.handleOutOfMemory();
        THJava.showAlert(THJava.outOfMemoryText, null);
        javax.microedition.lcdui.Alert alert = (javax.microedition.lcdui.Alert) display.getCurrent();
        assertEquals("Out of memory", alert.getString());
        assertEquals("Error", alert.getTitle());
        display.setCurrent(THJava.canvas);
        Emulator.waitFor(() -> display.getCurrent() == THJava.canvas);
        assertNull(TextPopup.active);
    }
}
