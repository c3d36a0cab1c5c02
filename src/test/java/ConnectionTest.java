/*
 * Checks what the browser does when its server cannot be reached, how it reconnects, and that tel
 * and mailto links reach the platform. The server from StandInServer and the emulated program are
 * started once for the whole class and shared by all tests. failingRequest stops the server, opens
 * an address, expects the connectivity popup and offline mode, then restarts the server so a retry
 * can succeed. A Message listener records each URL the emulator logs as handed to the platform.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

/** J43 connection problems and reconnect, J42 phone and mail links, with the stand-in server. */
public class ConnectionTest {
    /**
     * Must equal the port given to Emulator.start, since the program's JAD is rewritten to point
     * here; the restart in failingRequest reuses it.
     */
    static final int PORT = 18702;
    /**
     * Replaced on every restart, so the next stop acts on the running instance.
     */
    static HttpServer server;
    /** The addresses the program handed to the platform (the emulator logs each one). */
    static final List<String> platformRequests = new Vector<String>();

    @BeforeClass
    public static void startProgram() throws Exception {
        server = standin.StandInServer.start(PORT, true);
        Emulator.start(PORT);
        // Keeps only the text after the emulator's prefix, e.g. "tel:+15550100".
        Message.addListener((level, title, text, e) -> {
            String prefix = "MIDlet requests that the device handle the following URL: ";
            if (text != null && text.startsWith(prefix)) {
                platformRequests.add(text.substring(prefix.length()));
            }
        });
    }

    static void failingRequest(String address) throws Exception {
        // Stopping first makes the next request fail; a delay of 0 closes at once.
        server.stop(0);
        DialogsTest.open(address);
        Emulator.waitFor(() -> TextPopup.active != null);
        assertTrue(DialogsTest.popupText().startsWith("Sorry, due to connectivity problems"));
        assertTrue(THJava.offlineMode);
        server = standin.StandInServer.start(PORT, true);
        // The same 800 ms pause that DialogsTest.pressOk uses, because keys reach a popup only
        // once it has slid in.
        Thread.sleep(800);
    }

    @Test
    public void j43ConnectionPopupRetriesOnceTheServerIsBack() throws Exception {
        failingRequest("example.com");
        // The left soft key retries the pending request; success clears offline mode and
        // Request.pendingUrl.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> ScriptRunner.currentScreen != null && "example.com".equals(ScriptRunner.currentScreen.title));
        assertFalse(THJava.offlineMode);
        assertNull(Request.pendingUrl);
    }

    @Test
    public void connectionPopupCancelDropsTheRequest() throws Exception {
        failingRequest("example.org");
        // The right soft key cancels; the extra wait at 152 checks that the dropped page never
        // arrives late.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> TextPopup.active == null);
        assertFalse(THJava.offlineMode);
        assertNull(Request.pendingUrl);
        Thread.sleep(500);
        assertFalse("example.org".equals(ScriptRunner.currentScreen.title));
    }

    @Test
    public void reconnectSendsTheLastPageAgain() throws Exception {
        DialogsTest.open("example.net");
        Document before = ScriptRunner.currentScreen;
        DialogsTest.open("stand-in/reconnect");
        // Both a new screen object and the title are awaited, because the page before reconnecting
        // had the same title.
        Emulator.waitFor(() -> ScriptRunner.currentScreen != before && "example.net".equals(ScriptRunner.currentScreen.title));
        assertEquals(0, THJava.slotState);
        assertNull(Request.pendingUrl);
        assertTrue((Input.flagsBySlot[THJava.activeSlot] & 2) != 0);
    }

    @Test
    public void j42TelAndMailtoLinksReachThePlatform() throws Exception {
        DialogsTest.open("stand-in/tel");
        DialogsTest.open("stand-in/mailto");
        // Both links are awaited together; list order follows the order they were opened.
        Emulator.waitFor(() -> platformRequests.size() == 2);
        assertEquals("tel:+15550100", platformRequests.get(0));
        assertTrue(platformRequests.get(1).startsWith("mailto:stand-in@127.0.0.1"));
    }
}
