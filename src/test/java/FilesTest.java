/*
 * Tests file features of the browser in the emulator. The features are picking a file for an
 * upload field, backing up favourites to a file and restoring them, restoring a server backup, and
 * downloads that are paused, resumed, stopped and deleted. Before any test, a temporary directory
 * holding one folder "phone" with "sample.txt" is registered as the file-connection root, then the
 * in-process server and the emulator start. Tests drive the program with key presses and taps and
 * read its static state. Leftover screens are closed before each test, and download counts are
 * taken relative to the queue's current size, because that state lasts across tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J15 a file for an upload field, J32 favourites backup and restore, J48 downloads. The emulator's
 * file roots (jsr-75 fsRoot) are the folders of a temporary directory; its one root is "phone/".
 */
public class FilesTest {
    /**
     * Folder "phone" under the temporary root; tests look here for the files the program writes.
     */
    static File phone;

    @BeforeClass
    public static void startProgram() throws Exception {
        // A fresh directory each run, so files from an earlier run cannot satisfy the length and
        // existence checks.
        File root = Files.createTempDirectory("fsroot").toFile();
        phone = new File(root, "phone");
        phone.mkdir();
        // The five-byte file that the upload test picks from the browser.
        Files.write(new File(phone, "sample.txt").toPath(), "hello".getBytes());
        Map<String, String> params = new HashMap<String, String>();
        // The root is given with a trailing separator, so the folder shows up in the browser as
        // the row "phone/".
        params.put("fsRoot", root.getPath() + "/");
        new org.microemu.cldc.file.FileSystem().registerImplementation(params);
        // Starts the server and the emulator on port 18810 and waits half a second; the file
        // implementation is already registered at this point.
        Pages.start(18810);
    }

    /** Closes what a test left on show (message popups, lists). */
    @Before
    public void closeScreens() throws Exception {
        // At most five passes, each taking away one screen: a text popup through its dismiss call,
        // anything else through the right soft key. The loop stops as soon as nothing is on show,
        // so more than five stacked screens would stay.
        for (int i = 0; i < 5 && GameCanvas.activeScreen != null; i++) {
            if (TextPopup.active != null) {
                // Pages.ui runs the dismiss through callSerially on the UI thread, then waits 300
                // ms.
                Pages.ui(new Runnable() {
                    public void run() {
                        TextPopup.active.dismiss();
                    }
                });
            } else {
                Emulator.press(Emulator.SOFT_RIGHT);
            }
        }
    }

    /** Type of the list on show, -1 when none. */
    static int listType() {
        Screen s = GameCanvas.activeScreen;
        // A null screen also gives -1, because instanceof is false for null.
        return s instanceof ScrollableMenu ? ((ScrollableMenu) s).getResult() : -1;
    }

    /** Moves to the row of the list on show with this text and chooses it. */
    static void choose(String row) throws Exception {
        ScrollableMenu list = (ScrollableMenu) GameCanvas.activeScreen;
        // The row texts sit in the private field "items", so reflection reads them.
        Field f = ScrollableMenu.class.getDeclaredField("items");
        f.setAccessible(true);
        Object[] items = (Object[]) f.get(list);
        // Presses DOWN at most once per row, so a missing row ends the loop instead of cycling for
        // ever. For example, rows ["phone/"] with selection 0 take no presses.
        for (int i = 0; i < items.length && !row.equals(items[list.selected].toString()); i++) {
            Emulator.press(Emulator.DOWN);
        }
        // Fails here when no row had the text, before FIRE can choose a wrong row.
        assertEquals(row, items[list.selected].toString());
        Emulator.press(Emulator.FIRE);
    }

    static Button browseButton() {
        // The loop has no bound: it ends only on a Button with bit 0 of flags set. When none is
        // left, find returns null and reading its flags throws.
        for (int n = 0;; n++) {
            Button b = (Button) Pages.find(Button.class, n);
            if ((b.flags & 1) != 0) {
                return b;
            }
        }
    }

    @Test
    public void j15BrowseAFileForAnUploadFieldAndSubmitIt() throws Exception {
        assertTrue(Pages.open("stand-in/upload"));
        Pages.tap(browseButton());
        // Tapping the browse button brings up a list of type 22, the same type the restore step
        // waits for.
        assertEquals(22, listType());
        choose("phone/");
        choose("sample.txt");
        // The chosen file's URL is stored as UTF-8 bytes in the address of the button's owner.
        assertEquals("file:///phone/sample.txt", BitmapFont.decodeUtf8(browseButton().owner.address));
        Thread.sleep(500);
        // Taps the second Button in document order to submit the form.
        Pages.tap(Pages.find(Button.class, 1));
        assertTrue(Pages.waitTitle("Submitted: stand-in/upload"));
        // The server echoes each submitted field as a line "name = value (sent)".
        assertTrue(Pages.text().contains("File = file:///phone/sample.txt (sent)"));
    }

    @Test
    public void cancellingTheFileBrowserLeavesTheFieldEmpty() throws Exception {
        assertTrue(Pages.open("stand-in/upload"));
        Pages.tap(browseButton());
        assertEquals(22, listType());
        // The right soft key closes the browser without a choice: no list remains and the field's
        // address decodes to an empty string.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(-1, listType());
        assertEquals("", BitmapFont.decodeUtf8(browseButton().owner.address));
    }

    @Test
    public void j32BackUpFavouritesToAFileAndRestoreThemIntoAnEmptiedList() throws Exception {
        assertTrue(Pages.open("stand-in/favourites"));
        // The history list is shared with the program; its last entry after opening the favourites
        // page is the one expected back after the restore.
        final History history = ScriptRunner.pageManager;
        HistoryEntry favourite = (HistoryEntry) history.entries.lastElement();
        // The request goes straight to the active slot, as a link would, and the list of type 39
        // appears asynchronously.
        THJava.sendCommand(THJava.activeSlot, Request.buildRequest("stand-in/backup/2"), 0);
        Emulator.waitFor(() -> listType() == 39);
        // Row 1 (string 5): the chosen folder is written without asking for a name.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // After that row, a list of type 40 comes up to pick the folder.
        assertEquals(40, listType());
        // Only when no folder was saved in earlier is the browser at the root, where "phone/" must
        // be entered first.
        if (Downloader.getCurrentPath().equals("/")) {
            choose("phone/");
        }
        choose("Save");
        final File file = new File(phone, "Favorites");
        // Writing is asynchronous, so the test polls until the file passes 8 bytes.
        Emulator.waitFor(() -> file.length() > 8);

        // Emptying the list means the restore has to add back exactly one entry.
        history.entries.removeAllElements();
        THJava.sendCommand(THJava.activeSlot, Request.buildRequest("stand-in/backup/4"), 0);
        Emulator.waitFor(() -> listType() == 22);
        choose("Favorites");
        Emulator.waitFor(() -> history.entries.size() == 1);
        HistoryEntry restored = (HistoryEntry) history.entries.elementAt(0);
        assertEquals(favourite.url, restored.url);
        assertEquals(favourite.name, restored.name);
        // Besides URL and name, the restored entry carries type 10.
        assertEquals(10, restored.type);
    }

    @Test
    public void serverBackupIsRestoredIntoAnEmptiedList() throws Exception {
        assertTrue(Pages.open("stand-in/favourites"));
        final History history = ScriptRunner.pageManager;
        String url = ((HistoryEntry) history.entries.lastElement()).url;
        THJava.sendCommand(THJava.activeSlot, Request.buildRequest("stand-in/backup/1"), 0);
        // The backup is done when its popup is up and the slot's request has been cleared.
        Emulator.waitFor(() -> TextPopup.active != null && Request.requests[THJava.activeSlot] == null);
        // The server backup leaves 200 bytes in RecordUtil.deviceBytes.
        assertEquals(200, RecordUtil.deviceBytes.length);
        history.entries.removeAllElements();
        THJava.sendCommand(THJava.activeSlot, Request.buildRequest("stand-in/backup/3"), 0);
        // The restore is asynchronous; its first entry must carry the URL noted before emptying.
        Emulator.waitFor(() -> history.entries.size() > 0);
        assertEquals(url, ((HistoryEntry) history.entries.elementAt(0)).url);
    }

    /** Accepts the download offer; the folder browser comes first unless a folder was saved in. */
    static Downloader acceptDownload() throws Exception {
        // The queue keeps downloads from earlier tests, so the wait below counts from its size
        // now.
        final int queued = Downloader.queue.size();
        THJava.sendCommand(THJava.activeSlot, Request.buildRequest("stand-in/download"), 0);
        Emulator.waitFor(() -> listType() == 28);
        Emulator.press(Emulator.FIRE);
        // A list of type 29 follows FIRE only when a folder still has to be picked.
        if (listType() == 29) {
            if (Downloader.getCurrentPath().equals("/")) {
                choose("phone/");
            }
            choose("Save");
        }
        // Done when exactly one download was added and the download list, type 32, is on show. The
        // new download is the last element.
        Emulator.waitFor(() -> Downloader.queue.size() == queued + 1 && listType() == 32);
        return (Downloader) Downloader.queue.lastElement();
    }

    /** "Menu" and then row 0 of the download options. */
    static void firstOption() throws Exception {
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.SOFT_LEFT);
    }

    @Test
    public void j48DownloadPauseAndResumeItAndFindTheFile() throws Exception {
        final Downloader d = acceptDownload();
        // State 2 right after accepting; the menu row below moves it to 1 and back.
        assertEquals(2, d.state);
        ((ScrollableMenu) GameCanvas.activeScreen).selected = Downloader.queue.size() - 1;
        firstOption();
        assertEquals(1, d.state);
        String row = Downloader.getItemNames()[Downloader.queue.size() - 1];
        Thread.sleep(400);
        // While in state 1 the row text stays the same over 400 ms, so the progress does not move.
        assertEquals(row, Downloader.getItemNames()[Downloader.queue.size() - 1]);
        firstOption();
        assertEquals(2, d.state);
        Emulator.waitFor(() -> d.state == 3);
        // The target starts with "/phone/". Stripping that leaves the name inside the phone
        // folder.
        File file = new File(phone, ((String) d.target).substring("/phone/".length()));
        // 32 * 1024 = 32768 bytes, the size the row's "32768/32768" ending also shows.
        assertEquals(32 * 1024, file.length());
        assertTrue(Downloader.getItemNames()[Downloader.queue.size() - 1].endsWith("\n32768/32768"));
    }

    @Test
    public void deletingDownloadsUntilAllRowsFitLeavesADragHarmless() throws Exception {
        for (int i = 0; i < 12; i++) {
            // Adds twelve downloads in state 2 directly to the queue, so the list starts longer
            // than it can show.
            Downloader.queue.addElement(new Downloader(0, (byte) 2, THJava.activeSlot));
        }
        Downloader.showList(THJava.activeSlot, true);
        Emulator.waitFor(() -> listType() == 32);
        ScrollableMenu list = (ScrollableMenu) GameCanvas.activeScreen;
        // The number of rows the list can show is kept in the private field "visibleCount".
        Field rows = ScrollableMenu.class.getDeclaredField("visibleCount");
        rows.setAccessible(true);
        // "Delete" (169) on the last row until every row fits, then a drag on the rows.
        while (Downloader.queue.size() > rows.getInt(list)) {
            // The last index is set again on each pass, since each delete shortens the queue.
            list.selected = Downloader.queue.size() - 1;
            list.handleEvent(169);
        }
        int x = list.left + 10;
        // A drag from 10 to 40 pixels below the list's top. The test passes if this raises nothing
        // now that every row fits.
        list.handleDrag(x, list.top + 10);
        list.handleDrag(x, list.top + 40);
    }

    @Test
    public void aStoppedDownloadStartsAgainAndDeleteRemovesTheFile() throws Exception {
        final Downloader d = acceptDownload();
        ScrollableMenu list = (ScrollableMenu) GameCanvas.activeScreen;
        list.selected = Downloader.queue.size() - 1;
        // Event 145 sets the selected download to state 4, and the wait below lets it stop
        // running.
        list.handleEvent(145);
        assertEquals(4, d.state);
        Emulator.waitFor(() -> !d.started);
        // After event 166 the stopped download runs again to state 3 with the full 32768 bytes.
        list.handleEvent(166);
        Emulator.waitFor(() -> d.state == 3);
        final File file = new File(phone, ((String) d.target).substring("/phone/".length()));
        assertEquals(32 * 1024, file.length());
        // After event 171 both the file and the queue entry go away; the removal is asynchronous,
        // so the test polls for it.
        list.handleEvent(171);
        Emulator.waitFor(() -> !file.exists() && !Downloader.queue.contains(d));
    }
}
