import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J22-J31: the start-page panels History and Favorites, feeds, saved pages, Tell a Friend. The
 * emulator's file roots (jsr-75 fsRoot) are the folders of a temporary directory: "phone/".
 */
public class PanelsTest {
    static final int PORT = 18401;

    @BeforeClass
    public static void startProgram() throws Exception {
        File root = Files.createTempDirectory("fsroot").toFile();
        new File(root, "phone").mkdir();
        Map<String, String> params = new HashMap<String, String>();
        params.put("fsRoot", root.getPath() + "/");
        new org.microemu.cldc.file.FileSystem().registerImplementation(params);
        standin.StandInServer.start(PORT, true);
        Emulator.start(PORT);
    }

    static void ui(final Runnable r) throws Exception {
        Display.getDisplay(THJava.midlet).callSerially(r);
        Thread.sleep(500);
    }

    static void load(String address) throws Exception {
        Request.busy = false;
        THJava.sendCommand(THJava.activeSlot, Request.buildRequest(address), 0);
        Thread.sleep(2000);
    }

    /** The start page with panel type 0 (History) or 2 (Favorites) in front. */
    static void startPage(final int type) throws Exception {
        ui(new Runnable() { public void run() { ScriptRunner.switchToSlot(type); THJava.finishLayout(); } });
    }

    /** Presses DOWN, then UP, until the item labelled label has the focus. */
    static void focus(String label) throws Exception {
        for (int i = 0; i < 45; i++) {
            Object f = GameCanvas.focusedItem;
            if (f instanceof ActionItem && label.equals(String.valueOf(((ActionItem) f).label))) {
                return;
            }
            Emulator.press(i < 15 ? Emulator.DOWN : Emulator.UP);
        }
        throw new AssertionError("no item " + label);
    }

    /** Opens the main menu and chooses the row with the action id. */
    static void choose(int id) throws Exception {
        Emulator.press(Emulator.SOFT_LEFT);
        Field f = MenuPanel.class.getDeclaredField("actions");
        f.setAccessible(true);
        int[] actions = (int[]) f.get(MenuBar.activeScreen);
        for (int row = 0; actions[row] != id; row++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Thread.sleep(300);
    }

    /** Fills the bookmark form (null keeps a field) and saves it. */
    static void form(String title, String address, String folder) throws Exception {
        String[] v = {title, address, folder};
        for (int i = 0; i < 3; i++) {
            if (v[i] != null) {
                WidgetScreen.form.fields[i].address = BitmapFont.toUtf8Bytes(v[i]);
            }
        }
        Emulator.press(Emulator.SOFT_LEFT);
        Thread.sleep(300);
    }

    static HistoryEntry entry(Vector list, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (name.equals(((HistoryEntry) list.elementAt(i)).name)) {
                return (HistoryEntry) list.elementAt(i);
            }
        }
        return null;
    }

    static Vector bookmarks() {
        return ScriptRunner.pageManager.entries;
    }

    @Test
    public void j22j23HistoryByDayOpenDeleteClear() throws Exception {
        load("one.example");
        load("two.example");
        load("three.example");
        startPage(0);
        Vector visits = ScriptRunner.pageManager.visits;
        assertTrue(visits.size() >= 3);
        focus("two.example");
        Emulator.press(Emulator.FIRE);
        Thread.sleep(2000);
        assertEquals("two.example", ScriptRunner.currentScreen.getName());
        startPage(0);
        int n = visits.size();
        focus("one.example");
        choose(125);
        assertEquals(n - 1, visits.size());
        assertNull(entry(visits, "one.example"));
        choose(130);
        assertEquals(0, visits.size());
        // Deleted visits are saved with the next visit.
        assertTrue(History.pendingSave);
    }

    @Test
    public void j24j25j27j28BookmarksFoldersEditMoveDelete() throws Exception {
        startPage(2);
        choose(126);
        form("News", "news.example", "");
        choose(126);
        form("Mail", "mail.example", "Work");
        assertEquals("Work", entry(bookmarks(), "Mail").folder);
        assertEquals(1, entry(bookmarks(), "Work").type);
        // Edit in place.
        focus("News");
        choose(129);
        // The editor closing over a field gives the form its soft keys back.
        for (int i = 0; i < 5 && GameCanvas.focusedItem != WidgetScreen.form.fields[0]; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals("Save", MenuBar.instance.leftMenu.toString());
        form("News2", null, null);
        assertNull(entry(bookmarks(), "News"));
        assertEquals("news.example", entry(bookmarks(), "News2").url);
        // The lists are there after a reload of the store.
        History reloaded = new History();
        assertEquals(bookmarks().size(), reloaded.entries.size());
        assertEquals("Work", entry(reloaded.entries, "Mail").folder);
        // Move Mail out of its folder: open Work, select Mail, tap News2.
        focus("Work");
        Emulator.press(Emulator.FIRE);
        focus("Mail");
        choose(131);
        assertTrue(THJava.inSelection);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        focus("News2");
        Emulator.press(Emulator.FIRE);
        assertEquals("", entry(bookmarks(), "Mail").folder);
        assertTrue(bookmarks().indexOf(entry(bookmarks(), "Mail")) < bookmarks().indexOf(entry(bookmarks(), "News2")));
        // Open a bookmark.
        focus("News2");
        Emulator.press(Emulator.FIRE);
        Thread.sleep(2000);
        assertEquals("news.example", ScriptRunner.currentScreen.getName());
        // Delete it, then the folder.
        startPage(2);
        focus("News2");
        choose(125);
        assertNull(entry(bookmarks(), "News2"));
        focus("Work");
        choose(125);
        assertNull(entry(bookmarks(), "Work"));
        assertEquals(0, ScriptRunner.pageManager.folders.size());
    }

    @Test
    public void deleteWithNothingSelectedChangesNothing() throws Exception {
        startPage(2);
        choose(126);
        form("Kept", "kept.example", "");
        int n = bookmarks().size();
        GameCanvas.focusedItem = null;
        choose(125);
        assertEquals(n, bookmarks().size());
    }

    @Test
    public void j26j29FeedsAndManagerPage() throws Exception {
        // The stand-in's page adds a feed (command 69) and the server bookmarks (79).
        load("stand-in/favourites");
        startPage(2);
        assertNotNull(HistoryPage.findEntryByName("stand-in/favourites", bookmarks(), 10));
        focus("Feeds");
        Emulator.press(Emulator.FIRE);
        focus("Favourite stand-in/favourites");
        focus("Feeds");
        // Above Feeds is the manager page's row (kind 13).
        while (((ActionItem) GameCanvas.focusedItem).kind2 != 13) {
            Emulator.press(Emulator.UP);
        }
        Emulator.press(Emulator.FIRE);
        Thread.sleep(2000);
        assertTrue(ScriptRunner.currentScreen.getName().indexOf("favoriteManager") >= 0);
    }

    @Test
    public void j30TellAFriend() throws Exception {
        startPage(2);
        focus("Tell a Friend");
        Emulator.press(Emulator.FIRE);
        assertEquals(8, Cursor.current.type);
        // "Cancel" of its form (TellAFriendTest follows the form).
        Emulator.press(Emulator.SOFT_RIGHT);
        assertNull(Cursor.current);
    }

    @Test
    public void j27StartPageIsDrawnWhileABookmarkIsMoved() throws Exception {
        startPage(2);
        choose(126);
        form("Moved", "moved.example", "");
        focus("Moved");
        choose(131);
        assertTrue(THJava.inSelection);
        final Element e = GameCanvas.focusedItem;
        ui(new Runnable() { public void run() { ScriptRunner.currentScreen.redrawAll(); } });
        // The label's text is in the picture of the page.
        Image buffer = THJava.canvas.getBuffer();
        int[] row = new int[e.getWidth()];
        int dark = 0;
        for (int y = e.top; y < e.bottom; y++) {
            buffer.getRGB(row, 0, row.length, e.left, y, row.length, 1);
            for (int i = 0; i < row.length; i++) {
                dark += (row[i] & 0xC0C0C0) == 0 ? 1 : 0;
            }
        }
        THJava.leaveMoveMode();
        assertTrue(dark > 0);
    }

    @Test
    public void j31SavedPageOpensOffline() throws Exception {
        load("saved.example");
        // Menu > Saved Pages..: the folder browser; Save asks for the file's name.
        choose(1006);
        FilesTest.choose("phone/");
        FilesTest.choose("Save");
        Emulator.waitFor(() -> Display.getDisplay(THJava.midlet).getCurrent() instanceof TextBox);
        Displayable box = Display.getDisplay(THJava.midlet).getCurrent();
        ((TextBox) box).setString("saved");
        EditorTest.press(box, Command.OK);
        Emulator.waitFor(() -> History.pageData.contains("/phone/saved"));
        startPage(2);
        focus("Saved Pages..");
        Emulator.press(Emulator.FIRE);
        focus("saved.example");
        Emulator.press(Emulator.FIRE);
        Thread.sleep(1500);
        assertTrue((Input.flagsBySlot[THJava.activeSlot] & 0x2000) != 0);
        assertEquals("saved.example", ScriptRunner.currentScreen.getName());
        // A live page loaded in that tab leaves the saved-page state: Save writes it.
        load("live.example");
        choose(1006);
        FilesTest.choose("Save");
        Emulator.waitFor(() -> Display.getDisplay(THJava.midlet).getCurrent() instanceof TextBox);
        box = Display.getDisplay(THJava.midlet).getCurrent();
        ((TextBox) box).setString("live");
        EditorTest.press(box, Command.OK);
        Emulator.waitFor(() -> History.pageData.contains("/phone/live"));
        // The logo leaves the saved page for the start page, and the program still answers keys.
        ui(() -> {
            THJava.canvas.paint(Image.createImage(176, 220).getGraphics());
            THJava.canvas.pointerPressed(5, 8);
            THJava.canvas.pointerReleased(5, 8);
        });
        assertEquals(1, Input.flagsBySlot[THJava.activeSlot] & 1);
        Emulator.press(Emulator.SOFT_LEFT);
        assertNotNull(MenuBar.activeScreen);
        Emulator.press(Emulator.SOFT_RIGHT);
    }
}
