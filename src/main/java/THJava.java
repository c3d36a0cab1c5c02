import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The static hub. It holds the state shared by the whole program (the current slot, the device
 * flags, the per-slot arrays), the one canvas and the one MIDlet, and the functions that send
 * requests, show alerts and repaint. It is never instantiated.
 */
final class THJava {

    private THJava() {
    }

    /**
     * The one MIDlet. Its constructor sets it, before ScriptRunner's class initialiser reads it.
     */
    static Browser midlet;
    /**
     * The one canvas; Browser.startApp creates it.
     */
    static GameCanvas canvas;
    /**
     * The one ScriptRunner; the request threads run each response through it.
     */
    static ScriptRunner runner;

    // ---------------------------------------------------------------------------------------
    // Slots and tabs

    /**
     * Number of slots. It must be a compile-time constant: ScriptRunner sizes its static arrays
     * with it while its class is initialised.
     */
    static final int slotCount = 3;
    /**
     * The most tabs the tab bar shows; one tab per slot.
     */
    static final int maxPages = slotCount;
    /**
     * The slot shown on screen (0..slotCount-1).
     */
    static int activeSlot = 0;
    /**
     * Number of open tabs (1..maxPages). The start page opens one.
     */
    static int pageCount = 1;
    /**
     * Per slot, the page's "add bookmark" link element (command 9 kind 3), or null.
     */
    static Page[] slotPage = new Page[slotCount];
    /**
     * Per slot, the page field being edited (its text is the field's address); null while none is.
     * CommandHandler.clearEntry empties it.
     */
    static TextField[] fields = new TextField[slotCount];
    /**
     * Per slot, false until the media dialog of command 42 has been answered once.
     */
    static boolean[] slotDirty = new boolean[slotCount];
    /**
     * Per page, true while the page is locked (its favourites button is hidden).
     */
    static boolean[] lockedPages = new boolean[maxPages];

    // ---------------------------------------------------------------------------------------
    // Editor and find-in-page state

    /**
     * Last text searched for in the page; the preset of the next find box.
     */
    static String lastInput = "";
    /**
     * Find results are being stepped through with '2' and '8'.
     */
    static boolean menuOpen = false;
    /**
     * The find box shows "not found" until the next key.
     */
    static boolean inputLocked = false;
    /**
     * Id of the highlighted find match; -1 = none.
     */
    static int pageId = -1;
    /**
     * Editor state, reset when the editor submits.
     */
    static int inputState = 0;
    /**
     * End-of-input tag held back until a pending lookup is answered.
     */
    static String pendingOutput = "";
    /**
     * Destination folder for "move into folder". It starts as the literal "" because
     * HistoryPage compares it with != "".
     */
    static String pendingText = "";
    /**
     * Output held back while the server's command-75 popup is up; sent when it is accepted.
     */
    static String heldOutput = "";
    /**
     * Tags sent after the device-data header of command 81, then cleared.
     */
    static String pendingPrefix = null;
    /**
     * With slot flag 0x2000, the editor flushes keys before sending.
     */
    static boolean autoSwitch = false;
    /**
     * A native file or text input is available.
     */
    static boolean textInput = false;

    // ---------------------------------------------------------------------------------------
    // Lookup popup (Element.openLookup, actions 160/161)

    static boolean interactiveLookup = false;
    static Element lookupElement = null;
    static Entry lookupEntry = null;
    static String lookupText = null;

    // ---------------------------------------------------------------------------------------
    // Bookmark move mode

    static boolean inSelection = false;
    static ActionItem selectedItem = null;
    static int selectedIndex = 0;

    // ---------------------------------------------------------------------------------------
    // Values pushed by the server

    /**
     * History position inside the active slot; -1 = none.
     */
    static int cursorX = -1;
    static int cursorY = 0;

    // ---------------------------------------------------------------------------------------
    // Application, connection and UI state

    static int slotState = 0;
    static int networkState = 0;
    /**
     * A Back target exists when this is 0 or more.
     */
    static int pendingSlot = -1;
    static int pendingAction = 0;
    static Object pendingDialog = null;
    static boolean pendingRestore = false;
    static boolean restartRequested = false;
    /**
     * Guard around platformRequest for calls and messages: requests start only from 1.
     */
    static int callState = 1;
    /**
     * The visible slot's command-17 pair (x, y): x favourites of its page, y the tab favourites
     * menu: 0 none, 1 rows 339/[341]/251, 2 row 340. Zero on the start page.
     */
    static int favouritesMode = 0;
    static int favouritesCount = 0;
    /**
     * High 16 bits of the next request id.
     */
    static int requestCounter = 0;
    static boolean canvasDirty = false;
    static boolean keepState = false;
    static boolean useRequestItems = false;
    static boolean initialized = false;
    /**
     * Help entries of command 104 (HistoryEntry).
     */
    static Vector helpList = null;
    static TabBar tabBar = null;
    static Registry registry = null;
    /**
     * The "back" command of a native LCDUI screen.
     */
    static Command returnCommand = null;

    // ---------------------------------------------------------------------------------------
    // Device and feature flags (Browser.startApp detects the ones it can)

    /**
     * Reduced-QWERTY keypad; key -8 selects.
     */
    static boolean symbolMode = false;
    /**
     * Key -5 selects and key 27 goes back.
     */
    static boolean softKeyMode = false;
    /**
     * Full-QWERTY keypad.
     */
    static boolean numericMode = false;
    static boolean allowHash = false;
    static boolean enterKeySelects = false;
    static boolean keyEightSelects = false;
    static boolean smallScreen = false;
    static boolean pointerMode = false;
    static boolean fullScreen = false;
    static boolean inGame = false;
    /**
     * 1 = elements drawn at absolute coordinates.
     */
    static int renderMode = 0;
    static boolean extendedMenus = false;
    static boolean extendedMenu = false;
    static boolean fastMode = false;
    static boolean lowMemory = false;
    static boolean supportsMedia = false;
    static boolean hasProfile = false;
    static boolean hasDialog = false;
    static boolean featureEnabled = false;
    static boolean fullAccess = false;
    static boolean partialAccess = false;
    /**
     * JSR-75 PIM contacts can be read.
     */
    static boolean pimSupported = false;
    /**
     * The page-info popup (help command 7) may show; no device here restricts it.
     */
    static boolean logEnabled = true;
    static boolean verboseLog = false;
    static boolean offline = false;
    static boolean offlineMode = false;
    static boolean showSizes = false;
    static boolean showSizeDetails = false;

    // ---------------------------------------------------------------------------------------
    // Labels

    /**
     * The empty label (the same text as string 39). A popup key with this text does nothing.
     * Final, because Strings and TextPopup read it in their initialisers.
     */
    static final LocalString emptyText = new LocalString("");
    /**
     * The out-of-memory message.
     */
    static LocalString outOfMemoryText = new LocalString("Out of memory");

    // ---------------------------------------------------------------------------------------
    // Requests

    /**
     * Sends request text for a slot on a thread of its own. Mode: 0 = page or click request,
     * 2 = background reply or sync, 4 = form submit (ends with the enter tag), 6 = a field value
     * without the enter tag. The id packs the request counter in the high 16 bits and the slot in
     * the low, as TextField.commit does.
     */
    static void sendCommand(int slot, String tags, int mode) {
        Request r = new Request(tags);
        r.id = (requestCounter++ << 16 & (~0xFFFF)) | slot;
        r.mode = mode;
        Request.requests[slot] = r;
        new Thread(r).start();
    }

    /**
     * Requests an address in the active slot, with extraTags (may be null) in front.
     */
    static void openPage(String url, String extraTags) {
        sendCommand(activeSlot, (extraTags == null ? "" : extraTags) + Request.buildRequest(url), 0);
    }

    /**
     * Goes back to the page's return target (an address).
     */
    static void openReturn(Object target) {
        openPage(target.toString(), null);
    }

    /**
     * Reloads the slot after a font reset: the request from buildState, or the start page when
     * the slot shows none.
     */
    static void enterSlot(int slot, String state) {
        if (state.length() == 0) {
            ScriptRunner.switchToSlot((ScriptRunner.activeSlotMask >> (slot << 1)) & 3);
        } else {
            sendCommand(slot, state, 0);
        }
    }

    /**
     * The reload request of the active slot: its scroll position and its address; "" for the
     * start page.
     */
    static String buildState() {
        String url = ScriptRunner.pageUrls[activeSlot];
        if (url == null || (Input.flagsBySlot[activeSlot] & 1) != 0) {
            return "";
        }
        return ScriptRunner.buildPositionTag() + Request.buildRequest(url);
    }

    // ---------------------------------------------------------------------------------------
    // Alerts and memory

    /**
     * Shows an error alert (title 51) over the canvas, which comes back when it is dismissed. It
     * is the platform's Alert, not a TextPopup: it is called from out-of-memory handlers, one of
     * them in TextPopup.run, where a new TextPopup would wait for the running one for ever.
     */
    static void showAlert(LocalString msg, Alert unused) {
        javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert(
                Strings.getString(51).toString(), msg.toString(), null, AlertType.ERROR);
        alert.setTimeout(javax.microedition.lcdui.Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert, canvas);
    }

    static void handleOutOfMemory() {
        recoverMemory();
        showAlert(outOfMemoryText, null);
    }

    /**
     * Frees what the canvas can drop after an out-of-memory error.
     */
    static void recoverMemory() {
        if (!GameCanvas.freeMemory(0)) {
            GameCanvas.freeMemory(1);
        }
        System.gc();
    }

    static long freeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    /**
     * Frees at least bytes of record-store space by releasing installed font packs, the stores
     * that can be downloaded again.
     */
    static void freeSpace(int bytes) {
        int freed = 0;
        for (int i = History.keyMap.size() - 1; i >= 0 && freed < bytes; --i) {
            KeyMapEntry entry = (KeyMapEntry)History.keyMap.elementAt(i);
            if (entry.state != 1) {
                continue;
            }
            String[] names = RecordStore.listRecordStores();
            String prefix = "FontDatalpk" + entry.code + "_";
            for (int j = 0; names != null && j < names.length; ++j) {
                if (names[j].startsWith(prefix)) {
                    RecordStore rs = null;
                    try {
                        rs = RecordStore.openRecordStore(names[j], false);
                        freed += rs.getSize();
                    } catch (Exception e) {
                    }
                    RecordUtil.closeStore(rs);
                }
            }
            BitmapFont.releaseFont(entry.code);
        }
    }

    static Image cropImage(Image img, int x, int y, int w, int h) {
        return Image.createImage(img, x, y, w, h, 0);
    }

    /**
     * Splits s at every sep; empty fields are kept ("a||b" with "|" gives a, "", b).
     */
    static Vector splitFields(String s, String sep) {
        Vector v = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(sep, start)) >= 0) {
            v.addElement(s.substring(start, end));
            start = end + sep.length();
        }
        v.addElement(s.substring(start));
        return v;
    }

    /**
     * True when the bitmap fonts of the set can be loaded: the three style stores of the set are
     * in RMS. Set 1 is the fallback that BitmapFont.getSizes always accepts (it resets to it when
     * a set is missing), served from the bundled font data.
     */
    static boolean hasFontSet(int fontSet) {
        if (fontSet == 1) {
            return true;
        }
        String[] names = RecordStore.listRecordStores();
        if (names == null) {
            return false;
        }
        for (int style = 0; style < 3; ++style) {
            String name = "FontData" + FontLoader.fontIdFor(fontSet, style);
            boolean found = false;
            for (int i = 0; i < names.length && !found; ++i) {
                found = names[i].equals(name);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    static boolean isValidSlot(int slot) {
        return slot >= 0 && slot < slotCount;
    }

    // ---------------------------------------------------------------------------------------
    // Painting and layout

    static void repaint() {
        canvas.repaint();
    }

    /**
     * Paints at once (the popup slide and the caret blink).
     */
    static void paintNow() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    static void refreshAll() {
        canvas.updateSoftkeys();
        canvas.repaint();
    }

    /**
     * After the string table is (re)loaded: takes the labels from the new table. Strings.load runs
     * before the MenuBar exists.
     */
    static void refreshStrings() {
        if (MenuBar.instance == null) {
            return;
        }
        if (MenuBar.instance.getMenuAction(0) == 1) {
            MenuBar.instance.setMenuText(Strings.getString(19), 1, 0);
        }
        if (MenuBar.activeScreen == null) {
            MenuBar.setScreen(null);
        }
        canvas.repaint();
    }

    /**
     * While text entry is native, the tab bar is painted over the editor area.
     */
    static void paintOverlay(Graphics g) {
        if (tabBar != null) {
            tabBar.paint(g);
        }
    }

    /**
     * The canvas has no buffer yet: lay it out for its size.
     */
    static void createBuffer() {
        canvas.resize(canvas.getWidth(), canvas.getHeight(), false);
    }

    /**
     * Lays the canvas out again (after a new page, or when canvasDirty), keeping its buffer.
     */
    static void resetLayout() {
        canvasDirty = false;
        canvas.resize(canvas.getWidth(), canvas.getHeight(), true);
    }

    /**
     * End of a page or slot setup: soft keys from the slot state, then paint.
     */
    static void finishLayout() {
        MenuBar.setScreen(null);
        canvas.repaint();
    }

    /**
     * A new page in the visible slot: the previous page's images go.
     */
    static void flushCache() {
        if (ScriptRunner.currentScreen != null) {
            ScriptRunner.currentScreen.clearImages();
        }
    }

    /**
     * Slot switch without keepState. A slot keeps nothing beside its pages in Input, which
     * switchToSlot saves or drops itself, so there is nothing more to drop.
     */
    static void flushState() {
    }

    /**
     * A new top-level frame ends a full-screen game view.
     */
    static void pauseGame() {
        inGame = false;
    }

    /**
     * Short pause between the pressed and released paints of a button.
     */
    static void pause() {
        AppUtils.sleepMillis(100);
    }

    /**
     * Reconnect (command 36 with one tab, or id 118 of its popup and of the connection popup):
     * the active slot is live again and the request kept in Request.pendingUrl goes out.
     */
    static void reconnect() {
        String url = Request.pendingUrl;
        Request.pendingUrl = null;
        slotState = 0;
        offlineMode = false;
        Input.flagsBySlot[activeSlot] |= 2;
        if (url != null) {
            sendCommand(activeSlot, url, 0);
        }
    }

    /**
     * After an out-of-memory error: back to the main screen.
     */
    static void setScreen(Displayable d, Alert page) {
        GameCanvas.setCanvas(d);
        canvas.repaint();
    }

    // ---------------------------------------------------------------------------------------
    // Menus and soft keys

    static void openMenu() {
        midlet.dispatch(activeSlot, 1);
    }

    static void setMenuOpen(boolean open) {
        GameCanvas.menuOpen = open;
    }

    /**
     * A popup is up. The canvas already hands keys and pointer events to the active Screen
     * (GameCanvas.activeScreen) before the page, so the page needs no separate block.
     */
    static void setModal(boolean modal) {
    }

    /**
     * Screen.pushScreen: keeps the soft-key labels and the focus the screen will cover.
     */
    static void saveMenuState() {
        midlet.leftItem = MenuBar.instance.leftMenu;
        midlet.rightItem = MenuBar.instance.rightMenu;
        midlet.focusItem = GameCanvas.focusedItem;
    }

    /**
     * The last screen closed (its labels are already back on the bar): the focus returns.
     */
    static void restoreMenuState() {
        if (midlet.focusItem != null) {
            GameCanvas.focusedItem = (Element)midlet.focusItem;
        }
        midlet.leftItem = null;
        midlet.rightItem = null;
        midlet.focusItem = null;
        GameCanvas.menuOpen = false;
    }

    static void setUiLocked(boolean locked) {
        GameCanvas.locked = locked;
    }

    static void onSelectionChanged() {
        AppUtils.wakeWorker();
        canvas.repaint();
    }

    /**
     * Leaves bookmark move mode.
     */
    static void leaveMoveMode() {
        if (inSelection) {
            inSelection = false;
            selectedItem = null;
            resetState();
        }
    }

    /**
     * After a move: the soft keys of the slot, then paint.
     */
    static void resetState() {
        MenuBar.setScreen(null);
        canvas.repaint();
    }

    /**
     * The toolbar "go" button: the search providers of command 80 in a panel under the tab bar.
     * The chosen one becomes the search field's placeholder and the id of the next <GS ...>.
     */
    static void chooseSearchProvider(ActionItem item) {
        int n = History.pageList.size();
        LocalString[] names = new LocalString[n];
        for (int i = 0; i < n; ++i) {
            names[i] = new LocalString(((HistoryEntry)History.pageList.elementAt(i)).name);
        }
        ScrollableMenu menu = new ScrollableMenu(names, 148, activeSlot);
        menu.listener = new ActionTarget() {
            public void invoke(int index, Object arg) {
                History.currentPageIndex = index;
                History.refresh();
                GameCanvas.repaintAll();
            }
        };
        menu.onShow();
    }

    // ---------------------------------------------------------------------------------------
    // Editor

    /**
     * Before a new editor: the previous one stops (the field being opened stays
     * TextField.active), and the keys the canvas holds are dropped.
     */
    static void prepare() {
        TextInputField old = TextInputField.current;
        if (old != null) {
            TextField field = TextField.active;
            old.release();
            TextField.active = field;
        }
        GameCanvas.flushInput(canvas);
    }

    /**
     * Opens the editor in the mode fieldType over TextField.active, or without a field the find
     * box (2) at the bottom or another box under the tab bar. The slot's editing flag goes on
     * first, because the editor's layout reads it: 0x400 the find box, 0x200 a page text box
     * (types 4, 5, 7), 0x100 the fields with a list. Soft keys: "OK" (90) and "Clear" (93) on a
     * page field, "Find in Page" (103) and "Cancel" (92) in the find box, else "OK" and "Cancel".
     */
    static void openEditor(int fieldType) {
        int slot = activeSlot;
        TextField field = TextField.active;
        GameCanvas c = canvas;
        int x;
        int y;
        int w;
        int h;
        if (field != null) {
            x = field.left - (field.page != null ? field.page.getScrollX() : -c.offsetX) - c.scrollX;
            y = field.top - (field.page != null ? field.page.getScrollY() : -c.offsetY) - c.scrollY;
            w = field.getWidth();
            // The address field's suggestions take the room down to the soft-key bar.
            h = fieldType == 0 ? c.height - MenuBar.barHeight - y : field.getHeight2();
        } else if (fieldType == 2) {
            x = 2;
            y = MenuBar.restingY - ScriptRunner.smallBitmapFont.getHeight(0) - 10;
            w = c.width - 4;
            h = 0;
        } else {
            x = 4;
            y = TabBar.itemHeight + 2;
            w = c.width - 8;
            h = c.height - MenuBar.barHeight - y;
        }
        Input.flagsBySlot[slot] &= ~0x700;
        Input.flagsBySlot[slot] |= fieldType == 2 ? 0x400 : fieldType == 4 || fieldType == 5 || fieldType == 7 ? 0x200 : 0x100;
        fields[slot] = field;
        Painter.modeChangedAt = AppUtils.now();
        TextField.editor = new TextInputField(x, y, w, h, fieldType, slot);
        if (fieldType == 2) {
            MenuBar.instance.setMenuText(Strings.getString(128), 103, 0);
            MenuBar.instance.setMenuText(Strings.getString(20), 92, 1);
        } else {
            MenuBar.instance.setMenuText(Strings.getString(47), 90, 0);
            MenuBar.instance.setMenuText(field != null ? Strings.getString(93) : Strings.getString(20), field != null ? 93 : 92, 1);
        }
        c.repaint();
    }

    /**
     * Main-menu "Find in Page" (128): the find box at the bottom of the page, preset with the
     * last text searched for.
     */
    static void openFind() {
        if (ScriptRunner.currentScreen == null) {
            return;
        }
        TextField.active = null;
        openEditor(2);
    }

    /**
     * Main-menu "Enter URL" (58): the address box under the tab bar with its suggestions; FIRE
     * opens the address.
     */
    static void openAddressEditor() {
        TextField.active = null;
        TextInputField.defaultUrl = null;
        openEditor(0);
    }

    /**
     * '#' in the editor: the next input mode (abc, ABC, 123, then each installed key map that
     * the fonts support, as the mode indicator counts them), shown from now on.
     */
    static void nextInputMode() {
        TextInputField editor = TextInputField.current;
        if (editor == null || editor.readOnly) {
            return;
        }
        int count = 3;
        int index = 1;
        for (int i = 0; i < History.keyMap.size(); i++) {
            if (((KeyMapEntry)History.keyMap.elementAt(i)).state == 1 && BitmapFont.getPageId(index++) > 0) {
                count++;
            }
        }
        editor.inputMode = (byte)((editor.inputMode + 1) % count);
        Painter.modeChangedAt = AppUtils.now();
        canvas.repaint();
    }

    /**
     * Closes the editor of the active slot: it stops, the find results and the editing flags go,
     * the page is drawn again with the field's text, and the page's soft keys come back.
     */
    static void closeEditor() {
        int slot = activeSlot;
        if (TextInputField.current != null) {
            TextInputField.current.release();
        }
        if ((Input.flagsBySlot[slot] & 0x400) != 0) {
            midlet.clearFind();
        }
        Input.flagsBySlot[slot] &= ~0x700;
        fields[slot] = null;
        Painter.modeChangedAt = 0L;
        inputLocked = false;
        if (MenuBar.instance != null) {
            MenuBar.instance.setMenuText(Strings.getString(19), 1, 0);
            MenuBar.instance.setMenuText(Strings.getString(39), 0, 1);
            MenuBar.setScreen(null);
            // Over the Cursor form its own soft keys come back.
            if (Cursor.current != null && Cursor.current.form != null) {
                Cursor.current.setKeys();
            } else if (WidgetScreen.form != null) {
                WidgetScreen.setKeys();
            }
        }
        GameCanvas.redrawPending = true;
        canvas.repaint();
    }

    /**
     * Editing in mode has ended (committed or submitted). The find box stays open: its text is
     * searched for (action 103) and the matches are stepped in it. Any other editor closes.
     */
    static void notifyMode(int mode) {
        TextInputField editor = TextInputField.current;
        if (mode == 2 && editor != null && editor.mode == 2) {
            lastInput = editor.getText();
            midlet.dispatch(activeSlot, 103);
            return;
        }
        closeEditor();
    }

    /**
     * Before the editor sends from a saved page: the keys the canvas holds are dropped.
     */
    static void flushKeys() {
        GameCanvas.flushInput(canvas);
    }

    /**
     * After a submit: the hint line goes.
     */
    static void clearStatus() {
        canvas.showHint(null);
    }

    /**
     * A status text on the hint line (runScript shows "" after recovering from out of memory,
     * which clears it).
     */
    static void showStatus(String text, int type) {
        canvas.showHint(text.length() > 0 ? text : null);
    }

    // ---------------------------------------------------------------------------------------
    // Life

    static void initialize() {
        initialized = true;
    }

    /**
     * Ends the program: Browser.destroyApp saves the stores.
     */
    static void exit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Help command 6: the program starts again from its stores. The requests stop, the tabs
     * close, the settings, lists and strings are read again (a language chosen since shows), and
     * the first slot shows its start page. The address the tab showed is offered in the restore
     * list (type 31, pendingRestore); choosing it, or Back, goes on with id 3.
     */
    static void restartApp() {
        Vector open = new Vector();
        Document shown = ScriptRunner.currentScreen;
        if (shown != null && shown.getName() != null && (Input.flagsBySlot[activeSlot] & 1) == 0) {
            open.addElement(new LocalString(shown.getName()));
        }
        for (int slot = 0; slot < slotCount; ++slot) {
            if (Request.requests[slot] != null) {
                Request.requests[slot].stop();
                Request.requests[slot] = null;
            }
            Input.flagsBySlot[slot] = 0;
            ScriptRunner.pageUrls[slot] = null;
        }
        RecordUtil.saveState();
        ScriptRunner.pageManager.save();
        RecordUtil.loadState();
        Strings.load();
        activeSlot = 0;
        pageCount = 1;
        ScriptRunner.switchToSlot(ScriptRunner.activeSlotMask & 3);
        MenuBar.instance.setMenuText(Strings.getString(19), 1, 0);
        MenuBar.instance.setMenuText(Strings.getString(39), 0, 1);
        finishLayout();
        if (open.size() > 0) {
            LocalString[] rows = new LocalString[open.size()];
            open.copyInto(rows);
            pendingRestore = true;
            new ScrollableMenu(rows, Strings.getString(57), 0, 31, activeSlot).onShow();
        }
    }
}
