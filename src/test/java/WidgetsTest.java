import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import com.sun.net.httpserver.HttpServer;

/** J33 the widgets panel, and a full widget store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WidgetsTest {
    private static HttpServer server;

    /** The emulator's memory record stores, with a switch that makes them full. */
    static final class Stores extends MemoryRecordStoreManager {
        static volatile boolean full;

        public int getSizeAvailable(RecordStoreImpl store) {
            return full ? 0 : super.getSizeAvailable(store);
        }
    }

    @BeforeClass
    public static void startProgram() throws Exception {
        server = standin.StandInServer.start(18501, true);
        Emulator.start(18501);
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        Field table = MemoryRecordStoreManager.class.getDeclaredField("recordStores");
        Field owner = RecordStoreImpl.class.getDeclaredField("recordStoreManager");
        table.setAccessible(true);
        owner.setAccessible(true);
        Stores stores = new Stores();
        Hashtable all = (Hashtable) table.get(emulator.getRecordStoreManager());
        table.set(stores, all);
        for (Enumeration e = all.elements(); e.hasMoreElements();) {
            owner.set(e.nextElement(), stores);
        }
        emulator.setRecordStoreManager(stores);
        // The language table of the stand-in gives the detail buttons (158, 307) their own labels.
        THJava.sendCommand(THJava.activeSlot, "<LN 1 10 1>\r\n", 0);
        Thread.sleep(1500);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** The n-th element of the class on the page (widgets: those with a renderer). */
    private static Element find(Class kind, int n) {
        Vector elements = ScriptRunner.currentScreen.firstPage.elements;
        for (int i = 0; i < elements.size(); i++) {
            Element e = (Element) elements.elementAt(i);
            if (kind.isInstance(e) && (kind != ActionItem.class || ((ActionItem) e).customRenderer != null) && n-- == 0) {
                return e;
            }
        }
        throw new AssertionError("no " + kind.getName());
    }

    /** Moves the focus to the n-th element of the class and presses FIRE. */
    private static void fire(Class kind, int n) throws Exception {
        Element e = find(kind, n);
        THJava.canvas.focusOn(e, e.getWidth() >> 1, e.getHeight2() >> 1);
        Emulator.press(Emulator.FIRE);
    }

    private static InstalledWidget stored(int id) {
        InstalledWidget.installed = null;
        InstalledWidget.installedCount = 0;
        InstalledWidget.loadFromStore();
        for (int i = 0; i < InstalledWidget.installedCount; i++) {
            if (InstalledWidget.installed[i].id == id) {
                return InstalledWidget.installed[i];
            }
        }
        return null;
    }

    /** True when the panel shows w (the page is built again after each answer). */
    private static boolean shown(InstalledWidget w) {
        Vector elements = ScriptRunner.currentScreen.firstPage.elements;
        for (int i = 0; i < elements.size(); i++) {
            if (elements.elementAt(i) instanceof ActionItem && ((ActionItem) elements.elementAt(i)).customRenderer == w) {
                return !Request.busy;
            }
        }
        return false;
    }

    private static InstalledWidget active(int index) {
        return InstalledWidget.activeWidgets[index];
    }

    @Test
    public void J33_listDetailsInstallStartRemove() throws Exception {
        // The third panel header opens the installed list; the server fills it with the masthead.
        fire(HistoryPage.class, 2);
        Emulator.waitFor(() -> InstalledWidget.installedCount == 3 && shown(InstalledWidget.installed[2]));
        assertEquals(34, HistoryPage.focused.screenId);
        assertEquals(32000, InstalledWidget.installed[0].id);
        // A tap on the masthead widget opens the list the server offers.
        Pages.tap(find(ActionItem.class, 0));
        Emulator.waitFor(() -> InstalledWidget.activeCount == 3 && shown(active(2)));
        assertEquals(35, HistoryPage.focused.screenId);
        assertTrue(!active(0).checked);
        // A checked widget without an icon draws its check mark and opens its details.
        InstalledWidget bare = active(2);
        bare.icon = null;
        bare.iconData = null;
        bare.checked = true;
        ((ActionItem) find(ActionItem.class, 2)).paint(Image.createImage(176, 220).getGraphics());
        fire(ActionItem.class, 2);
        assertEquals(bare, HistoryPage.focused.pendingItem.customRenderer);
        fire(Button.class, 1);
        Emulator.waitFor(() -> HistoryPage.focused.pendingItem == null && shown(active(2)));
        // Details, then install (158): checked by the server, saved in the store.
        fire(ActionItem.class, 0);
        assertEquals(active(0), HistoryPage.focused.pendingItem.customRenderer);
        fire(Button.class, 0);
        Emulator.waitFor(() -> active(0).checked && shown(active(0)));
        assertNull(HistoryPage.focused.pendingItem);
        assertTrue(stored(1).checked);
        // Start it from its details (307): the server's widget page.
        fire(ActionItem.class, 0);
        fire(Button.class, 0);
        Emulator.waitFor(() -> "stand-in/widget/1".equals(ScriptRunner.currentScreen.title));
        // The page's link removes it: command 91 type 4.
        fire(Page.class, 2);
        Emulator.waitFor(() -> !active(0).checked);
        assertNull(stored(1));
        assertNotNull(stored(32000));
    }

    @Test
    public void fullStoreShowsPopupAndRetryKeepsTheWidget() throws Exception {
        if (InstalledWidget.activeCount == 0) {
            THJava.sendCommand(THJava.activeSlot, InstalledWidget.buildLogTag(null, 0), 0);
            Emulator.waitFor(() -> InstalledWidget.activeCount == 3);
        }
        Stores.full = true;
        THJava.sendCommand(THJava.activeSlot, InstalledWidget.buildLogTag(active(1), 3), 0);
        Emulator.waitFor(() -> TextPopup.active != null);
        assertEquals(active(1), InstalledWidget.failedWidget);
        assertTrue(!active(1).checked);
        assertNull(stored(2));
        Stores.full = false;
        Thread.sleep(1000);
        // The popup's key (182) frees space and saves the widget again.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> stored(2) != null);
        assertTrue(active(1).checked);
        assertNull(InstalledWidget.failedWidget);
    }

    @Test
    public void streamedWidgetsKeepOneEntryAnIdAndAreSavedWithoutDescription() throws Exception {
        // Command 91 mode 1 (rows 40, version 1): widget 7 with a name only, then id 7 again.
        InstalledWidget.readStream(new Decompressor(new java.io.ByteArrayInputStream(new byte[] {
            1, (byte) 0xA8, (byte) 0x81, 0, (byte) 0x87, 2, (byte) 0x81, 'W', 0, (byte) 0x87, (byte) 0xFF})));
        assertEquals(2, InstalledWidget.installedCount);
        assertEquals("W", stored(7).name.toString());
        assertNotNull(stored(32000));
    }
}
