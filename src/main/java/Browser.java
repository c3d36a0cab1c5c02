import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its one instance is THJava.midlet. It starts the program and is the one place every
 * action id goes to: soft keys, popups, menus, the tab bar, widgets, the editor and the command
 * stream all end in dispatch.
 */
public final class Browser extends MIDlet {

    /**
     * Per-slot load progress (GameState.baseProgress holds the base reached while waiting).
     */
    GameState loading;
    /**
     * Loading progress in percent per slot, as last reported by setProgress.
     */
    int[] progress = new int[THJava.slotCount];
    /**
     * Non-null while a request is pending: the right soft key is "Stop".
     */
    Object pendingRequest = null;
    /**
     * Soft-key labels and focus covered by a screen (THJava.saveMenuState).
     */
    Object leftItem = null;
    Object rightItem = null;
    Object focusItem = null;
    /**
     * Find-in-page matches (Page) and the index of the one shown.
     */
    Vector pages = new Vector();
    int currentIndex = -1;
    /**
     * The editor's current text.
     */
    String inputText = "";
    /**
     * Address field, search field and "go" button of a toolbar built off-screen.
     */
    TextField addressField = null;
    TextField searchField = null;
    Element goButton = null;
    /**
     * Image-quality setting; 4 draws the background on fast or low-memory devices.
     */
    int quality = 0;

    public Browser() {
        THJava.midlet = this;
        loading = new GameState();
    }

    /**
     * Start order: the saved settings and credentials before ScriptRunner's class is first touched (it reads
     * RecordUtil.options), the strings, the canvas (MenuBar and ScriptRunner use it), the engine,
     * the soft-key bar, the widget store, then the start page of the active slot with the panel
     * remembered for it (two bits per slot in ScriptRunner.activeSlotMask). switchToSlot builds
     * the tab bar. A second call (after pauseApp) only shows the canvas again.
     */
    public void startApp() {
        if (THJava.canvas != null) {
            Display.getDisplay(this).setCurrent(THJava.canvas);
            return;
        }
        RecordUtil.loadState();
        THJava.registry = new Registry();
        Strings.load();
        THJava.canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(THJava.canvas);
        THJava.pointerMode = THJava.canvas.hasPointerEvents();
        try {
            Class.forName("javax.microedition.pim.PIM");
            THJava.pimSupported = true;
        } catch (ClassNotFoundException e) {
        }
        // JSR-75 file access: the Browse button, the download offer and list, the favourites file.
        if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
            THJava.textInput = true;
            THJava.supportsMedia = true;
            THJava.hasProfile = true;
            THJava.hasDialog = true;
            THJava.extendedMenus = true;
        }
        // Saved pages of the start page: files read through JSR-75.
        try {
            Class.forName("javax.microedition.io.file.FileConnection");
            THJava.featureEnabled = true;
        } catch (ClassNotFoundException e) {
        }
        // Up to QVGA width the find box is drawn in the canvas too; wider screens take the
        // phone's editor for it.
        THJava.smallScreen = THJava.canvas.getWidth() <= 240;
        THJava.runner = new ScriptRunner();
        new MenuBar();
        InstalledWidget.loadFromStore();
        ScriptRunner.switchToSlot((ScriptRunner.activeSlotMask >> (THJava.activeSlot << 1)) & 3);
        MenuBar.instance.setMenuText(Strings.getString(19), 1, 0);
        MenuBar.instance.setMenuText(Strings.getString(39), 0, 1);
        THJava.canvas.repaint();
    }

    public void pauseApp() {
        save();
    }

    public void destroyApp(boolean unconditional) {
        save();
    }

    private void save() {
        RecordUtil.saveState();
        if (ScriptRunner.pageManager != null) {
            ScriptRunner.pageManager.save();
        }
    }

    /**
     * Soft-key entry point (MenuBar, MenuPanel). "Select" (101) on an open panel chooses its
     * highlighted row, which closes the panel and comes back here with the row's id. An active
     * Screen (popup, list) gets the id first; otherwise it is dispatched.
     */
    void setAction(int slot, int id) {
        if (id == 101 && MenuBar.activeScreen != null) {
            MenuBar.activeScreen.handleKey(Canvas.FIRE);
            return;
        }
        Screen screen = GameCanvas.activeScreen;
        if (screen != null) {
            screen.handleEvent(id);
        } else {
            dispatch(slot, id);
        }
    }

    /**
     * An action from the command-stream thread: run it on the UI thread.
     */
    void postEvent(final int slot, final int id) {
        Display.getDisplay(this).callSerially(new Runnable() {
            public void run() {
                dispatch(slot, id);
            }
        });
    }

    /**
     * Loading progress of a slot in percent.
     */
    void setProgress(int slot, int percent) {
        progress[slot] = percent;
        if (slot == THJava.activeSlot) {
            THJava.canvas.repaint();
        }
    }

    /**
     * The first data of a new page arrived in a visible slot: the slot's waiting phase is over
     * for this request (Request clears the mark when the next page request starts).
     */
    void releaseSlot(int slot) {
        GameState.consumed[slot] = true;
    }

    /**
     * Preference blob of command 0, checksum-verified. Nothing reads server preferences, and their
     * layout is not known, so the blob is not applied.
     */
    void storePrefs(byte[] prefs) {
    }

    /**
     * Find in page (103): the text runs of the shown page that hold THJava.lastInput (case
     * ignored) become the matches, and the first is highlighted; '2' and '8' step them. Without
     * a match the find box shows string 153 until the next key.
     */
    private void find() {
        TextInputField editor = TextInputField.current;
        if (editor != null && editor.mode == 2) {
            THJava.lastInput = editor.getText();
        }
        clearFind();
        Document doc = ScriptRunner.currentScreen;
        String text = THJava.lastInput.toLowerCase();
        if (doc != null && doc.firstPage != null && text.length() > 0) {
            collectMatches(doc.firstPage, text);
        }
        if (pages.size() == 0) {
            THJava.inputLocked = true;
        } else {
            THJava.menuOpen = true;
            adjustPageIndex(true);
        }
        THJava.canvas.repaint();
    }

    /** Adds the text runs of page and its frames whose shown text contains text. */
    private void collectMatches(Alert page, String text) {
        Vector elements = page.elements;
        for (int i = 0; i < elements.size(); i++) {
            Object o = elements.elementAt(i);
            if (o instanceof Alert) {
                collectMatches((Alert)o, text);
            } else if (o instanceof Page) {
                // Only the part before a zero byte is drawn.
                String s = BitmapFont.decodeUtf8(((Page)o).text);
                int end = s.indexOf('\0');
                if (end >= 0) {
                    s = s.substring(0, end);
                }
                if (s.toLowerCase().indexOf(text) >= 0) {
                    pages.addElement(o);
                }
            }
        }
    }

    /**
     * Highlights the previous or next find match (wrapping round) instead of the current one, and
     * scrolls a match of the top-level page into the part of the view above the find box, sideways too.
     */
    void adjustPageIndex(boolean forward) {
        int n = pages.size();
        if (n == 0) {
            return;
        }
        if (currentIndex >= 0 && currentIndex < n) {
            ((Page)pages.elementAt(currentIndex)).screenState = 0;
        }
        if (currentIndex < 0) {
            currentIndex = 0;
        } else {
            currentIndex = forward ? (currentIndex + 1) % n : (currentIndex + n - 1) % n;
        }
        Page match = (Page)pages.elementAt(currentIndex);
        match.screenState = 1;
        THJava.pageId = currentIndex;
        GameCanvas c = THJava.canvas;
        int viewX = -c.offsetX + c.scrollX;
        int viewY = -c.offsetY + c.scrollY;
        int bottom = viewY + c.height - MenuBar.barHeight - c.headerHeight - 3 * TabBar.itemHeight;
        boolean outY = match.top < viewY + TabBar.itemHeight || match.bottom > bottom;
        int newX = Math.min(Math.max(viewX, match.right + 1 - c.width), match.left);
        if (match.page != null && match.page.depth == 0 && (outY || newX != viewX)) {
            c.scrollTo(newX, outY ? match.top - TabBar.itemHeight : viewY);
        }
        GameCanvas.redrawPending = true;
        c.repaint();
    }

    /** Drops the find matches and their highlight. */
    void clearFind() {
        for (int i = 0; i < pages.size(); i++) {
            ((Page)pages.elementAt(i)).screenState = 0;
        }
        pages.removeAllElements();
        currentIndex = -1;
        THJava.pageId = -1;
        THJava.menuOpen = false;
        GameCanvas.redrawPending = true;
    }

    /**
     * The main menu: a panel on the soft-key bar. "Select" (101) runs the row, "Cancel" (127)
     * closes it. A row's id is 1000 + the id of its string (Exit is 20; the home page, 1057, goes
     * by the product's name); rows 1038 and 1027 are there once the server has sent its help list
     * (command 104) or its languages (command 77).
     */
    private void openMenu() {
        int[] ids = {1058, 1057, 1109, 1128, 1104, 1110, 1038, 1027, 1245, 20};
        boolean hasHelp = THJava.helpList != null && THJava.helpList.size() > 0;
        boolean hasLanguages = History.keyMapSaved.size() > 0;
        int panelRows = WidgetScreen.panelRows(null, 0);
        MenuPanel panel = new MenuPanel(panelRows + ids.length - (hasHelp ? 0 : 1) - (hasLanguages ? 0 : 1), 0, MenuBar.barY, false);
        // The rows of the start-page panel (or the page) in front come first.
        int row = WidgetScreen.panelRows(panel, 0);
        for (int i = 0; i < ids.length; i++) {
            LocalString label;
            if (ids[i] == 1038) {
                if (!hasHelp) {
                    continue;
                }
                // The help list's own title; without one the product name, the list's default.
                label = Strings.getString(38).getLength() > 0 ? Strings.getString(38) : Strings.getString(57);
            } else if (ids[i] == 1027) {
                if (!hasLanguages) {
                    continue;
                }
                label = new LocalString(((KeyMapEntry)History.keyMapSaved.elementAt(currentLanguage())).key);
            } else {
                label = Strings.getString(ids[i] == 20 ? 18 : ids[i] - 1000);
            }
            panel.addItem(ids[i], label, row++, null);
        }
        MenuBar.instance.setMenuText(Strings.getString(44), 101, 0);
        MenuBar.instance.setMenuText(Strings.getString(20), 127, 1);
        MenuBar.setScreen(panel);
        THJava.canvas.repaint();
    }

    /** The row of the language in use in History.keyMapSaved; 0 when it is not listed. */
    private int currentLanguage() {
        for (int i = 0; i < History.keyMapSaved.size(); i++) {
            if (((KeyMapEntry)History.keyMapSaved.elementAt(i)).code == Strings.storeLanguage) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Runs a main-menu row (the panel has closed itself; its soft keys go first). The home page
     * row is CommandHandler's null command. Enter URL, Search and Find in Page open the editor;
     * Feeds shows the start page with the Favorites panel, where the feeds are; Tell a Friend
     * starts its form; the help row shows the server's help list (type 19: update, restart, page
     * info, help pages); the language row the list of languages (type 27); Clock Format a panel
     * with Hide clock, 12H and 24H.
     */
    private void runMenuItem(int slot, int id) {
        closeMenu();
        switch (id) {
            case 1058:
                THJava.openAddressEditor();
                return;
            case 1057:
                // An editor open under the menu (a tap on the bar opens it) closes first; the
                // handler itself closes one only on a saved page.
                if (TextInputField.current != null) {
                    THJava.closeEditor();
                }
                new CommandHandler().commandAction(null, (Item)null);
                return;
            case 1109:
                TextField.active = null;
                THJava.openEditor(6);
                return;
            case 1128:
                THJava.openFind();
                return;
            case 1104:
                ScriptRunner.switchToSlot(2);
                THJava.finishLayout();
                return;
            case 1110:
                new Cursor(8).execute();
                return;
            case 1038: {
                int n = THJava.helpList.size();
                int[] commands = new int[n];
                LocalString[] labels = new LocalString[n];
                for (int i = 0; i < n; i++) {
                    HistoryEntry entry = (HistoryEntry)THJava.helpList.elementAt(i);
                    commands[i] = entry.id;
                    labels[i] = new LocalString(entry.records);
                }
                new ScrollableMenu(commands, labels, Strings.getString(38), slot).onShow();
                return;
            }
            case 1027: {
                int n = History.keyMapSaved.size();
                LocalString[] labels = new LocalString[n];
                for (int i = 0; i < n; i++) {
                    labels[i] = new LocalString(((KeyMapEntry)History.keyMapSaved.elementAt(i)).key);
                }
                new ScrollableMenu(labels, Strings.getString(57), currentLanguage(), 27, slot).onShow();
                return;
            }
            case 1245: {
                MenuPanel panel = new MenuPanel(3, RecordUtil.clockFormat, MenuBar.barY, false);
                for (int i = 0; i < 3; i++) {
                    panel.addItem(1246 + i, Strings.getString(246 + i), i, null);
                }
                MenuBar.instance.setMenuText(Strings.getString(44), 101, 0);
                MenuBar.instance.setMenuText(Strings.getString(20), 127, 1);
                MenuBar.setScreen(panel);
                THJava.canvas.repaint();
                return;
            }
            default:
                // 1246 Hide clock, 1247 12H, 1248 24H.
                RecordUtil.clockFormat = id - 1246;
                RecordUtil.saveState();
                return;
        }
    }

    /** The page's soft keys come back: Menu, and the right key that setScreen picks (Back). */
    private void closeMenu() {
        MenuBar.instance.setMenuText(Strings.getString(19), 1, 0);
        MenuBar.instance.setMenuText(Strings.getString(39), 0, 1);
        MenuBar.setScreen(null);
        THJava.canvas.repaint();
    }

    /**
     * The one action handler. slot is the slot (or popup client) the action belongs to.
     */
    void dispatch(int slot, int id) {
        switch (id) {
            case 0:
                // No action; the popup or list has closed itself.
                return;
            case 1:
                openMenu();
                return;
            case 1027:
            case 1038:
            case 1057:
            case 1058:
            case 1104:
            case 1109:
            case 1110:
            case 1128:
            case 1245:
            case 1246:
            case 1247:
            case 1248:
                runMenuItem(slot, id);
                return;
            case 2:
                // "Cancel" of the Cursor form (a list gets 2 as its Screen): it ends unsent.
                if (Cursor.current != null && Cursor.current.form != null) {
                    Cursor.current.finish(false);
                }
                return;
            case 17:
            case 111:
            case 114:
            case 115:
            case 108:
                // Close only: the popup or list is already gone (108 declines the server's
                // question).
                return;
            case 133:
                // The media player that has priority (command 42 type 5) stays stopped.
                if (Hotspot.dialog != null) {
                    Hotspot.dialog.setValue("stop");
                }
                return;
            case 127:
                // "Cancel" of the main menu (a list's own panel gets 127 as its Screen).
                closeMenu();
                return;
            case 6:
                // Stop loading the slot: its answer is no longer read, and no error shows.
                Request.cancel(slot);
                return;
            case 5:
                back(slot);
                return;
            case 160:
            case 161:
                lookupAnswered(id == 160);
                return;
            case 20:
                THJava.exit();
                return;
            case 110:
                // Download the new version; the MIDlet ends first when the platform asks for it.
                try {
                    if (platformRequest(ScriptRunner.pendingMessage)) {
                        THJava.exit();
                    }
                } catch (Exception e) {
                }
                return;
            case 109:
                // The download offer (command 30) is accepted: into the folder saved in last,
                // or the folder browser first.
                Downloader.setCurrentPath(History.currentPath);
                if (History.currentPath.equals("/")) {
                    Downloader.open((byte)2, slot);
                } else {
                    Downloader download = new Downloader(6, (byte)2, slot);
                    Downloader.queue.addElement(download);
                    download.seq = Downloader.nextId(download.seq);
                    new Thread(download).start();
                }
                return;
            case 107:
                // The server's question (command 34) is accepted: the one-shot <NT> answer goes
                // out, as command 35 sends it, and a follow-up is expected.
                Request.notified = true;
                Input.flagsBySlot[slot] |= 32;
                THJava.sendCommand(slot, "<NT>\r\n", 2);
                return;
            case 118:
                // Reconnect (command 36, or a failed request): the kept request is sent again.
                // The command-36 popup stays open on its first key (closeOnFirst false): it goes
                // here.
                if (TextPopup.active != null && !TextPopup.active.closeOnFirst) {
                    TextPopup.active.dismiss();
                }
                THJava.reconnect();
                return;
            case 120:
                // Reconnect cancelled: the active slot is live again and nothing is re-sent.
                Request.pendingUrl = null;
                THJava.slotState = 0;
                Input.flagsBySlot[THJava.activeSlot] |= 2;
                return;
            case 137:
                // Leave the offline state of a failed request: nothing is re-sent.
                Request.pendingUrl = null;
                THJava.offlineMode = false;
                THJava.slotState = 0;
                if (!MenuBar.hasScreen()) {
                    MenuBar.setScreen(null);
                }
                THJava.canvas.repaint();
                return;
            case 149:
                // Start the media player that has priority (command 42 type 5).
                if (Hotspot.dialog != null) {
                    Hotspot.dialog.activate();
                }
                return;
            case 135:
                // Terms accepted: the output held back by command 75 goes out.
                if (THJava.heldOutput.length() > 0) {
                    THJava.sendCommand(slot, THJava.heldOutput, 2);
                    THJava.heldOutput = "";
                }
                return;
            case 173:
            case 174:
                // Back from a widget's detail screen to the installed list (173) or the list the
                // server offers (174); the masthead widget opens that list too.
                showWidgets(id == 173 ? 34 : 35, null);
                return;
            case 177:
                // A widget of the offered list: its detail screen.
                showWidgets(35, ActionItem.lastClicked);
                return;
            case 175:
            case 178: {
                // Install (175: the server checks it with command 91 type 3, which saves it) or
                // open an installed widget (178: the server sends its page to the tab).
                ActionItem item = ActionItem.lastClicked;
                if (item != null && item.customRenderer != null) {
                    THJava.sendCommand(slot, InstalledWidget.buildLogTag(item.customRenderer, id == 175 ? 3 : 2), 0);
                }
                if (id == 175) {
                    showWidgets(35, null);
                }
                return;
            }
            case 182:
                // The widget store was full: the font sizes not in use go, and the save runs again.
                BitmapFont.deleteFontRecords(RecordUtil.fontSet);
                InstalledWidget.retrySave();
                return;
            case 188:
                newTab();
                return;
            case 90: {
                // Editor: finish keeping the text. A chosen contact row leaves only its number.
                TextInputField editor = TextInputField.current;
                if (editor == null) {
                    THJava.closeEditor();
                    return;
                }
                if (editor.mode == 9) {
                    String text = editor.getText();
                    int open = text.lastIndexOf('(');
                    if (open > 0 && text.endsWith(")") && TextField.contactEntries != null && TextField.contactEntries.contains(text)) {
                        editor.setText(text.substring(open + 1, text.length() - 1));
                    }
                }
                editor.commit(true, false);
                return;
            }
            case 92:
                // Editor: leave it (and its list) without submitting.
                THJava.closeEditor();
                return;
            case 93:
                // "Clear" in the editor: the field and the text being edited empty.
                CommandHandler.clearEntry();
                if (TextInputField.current != null) {
                    TextInputField.current.setText("");
                }
                return;
            case 100:
                // "Send" of the Cursor form, or the editor's confirm in Cursor states 4 and 5 (90
                // came first): the form is sent and the operation ends.
                if (Cursor.current != null) {
                    Cursor.current.finish(true);
                }
                THJava.canvas.repaint();
                return;
            case 103:
                find();
                return;
            case 189:
                closeTab(slot);
                return;
            case 27:
                // "Close" (also row 251 of the tab favourites menu): the tab, or with one tab
                // open its page, which leaves the tab's start page.
                if (THJava.pageCount > 1) {
                    closeTab(slot);
                } else {
                    Request.showStartPage(ScriptRunner.activeSlotMask >> (slot << 1) & 3, true);
                }
                return;
            case 29: {
                // Tab favourites menu, row 341 / 340: the tab's page joins the favourites, which
                // are then shown; HistoryPage.handleEvent(4) tells the server (<AR ...>, <GI ...>).
                Document page = ScriptRunner.currentScreen;
                boolean add = page != null && (Input.flagsBySlot[slot] & 1) == 0 && page.getName() != null;
                Request.showStartPage(2, true);
                if (add) {
                    ActionItem target = new ActionItem(0, 0, 0, 0, null, null, new LocalString(page.getTitle()), null, false, false);
                    target.entry = new HistoryEntry();
                    target.entry.name = page.getTitle();
                    target.entry.url = page.getName();
                    target.entry.data = page.data;
                    target.entry.records = page.tiles;
                    target.entry.timestamp = AppUtils.now();
                    Cursor.selectedTarget = new Cursor(4);
                    Cursor.selectedTarget.target = target;
                    HistoryPage.handleEvent(4);
                    Cursor.selectedTarget = null;
                    HistoryPage.pollInput();
                }
                return;
            }
            case 30:
                // Tab favourites menu, row 339: the favourites, on the tab's start page.
                Request.showStartPage(2, true);
                return;
            case 3: {
                // The restore list of a restart was answered (Back, or an address chosen into
                // BackgroundTask.pendingUrl): the list goes and the chosen address opens.
                THJava.pendingRestore = false;
                Screen list = GameCanvas.activeScreen;
                if (list != null) {
                    list.dismiss();
                }
                if (THJava.restartRequested) {
                    THJava.restartRequested = false;
                    if (BackgroundTask.pendingUrl != null) {
                        THJava.openPage(BackgroundTask.pendingUrl, null);
                        BackgroundTask.pendingUrl = null;
                    }
                }
                return;
            }
            case 97:
                // A page or the start page arrives in a slot whose find box (slot flag 0x400) is
                // open: the box closes.
                if (slot == THJava.activeSlot) {
                    THJava.closeEditor();
                }
                return;
            case 125:
            case 126:
            case 129:
            case 130:
            case 131:
            case 132:
            case 134:
            case 143:
            case 1006:
                // Start-page panel rows of the main menu, the bookmark form's soft keys, the
                // replace answer of a move, and the page's Saved Pages row.
                WidgetScreen.panelAction(id);
                return;
            case 145:
                // "Stop" of the download list's options panel: the list (a Screen) handles it.
            case 202:
            default:
                // Ids the server chooses for command 33 and 202 (OK on "no favourites to back
                // up") ask nothing more of the client.
                return;
        }
    }

    /**
     * Shows a list of the widgets panel (34 installed, 35 offered), or with item the detail screen
     * of its widget, and keeps the choice for the slot as HistoryPage.handleClick does.
     */
    private void showWidgets(int screenId, ActionItem item) {
        HistoryPage panel = HistoryPage.focused;
        if (panel == null || panel.type != 1) {
            return;
        }
        panel.screenId = screenId;
        panel.pendingItem = item;
        ScriptRunner.slotFlags[THJava.activeSlot] = (byte)screenId;
        ScriptRunner.slotHandlers[THJava.activeSlot] = item;
        HistoryPage.repaintNeeded = true;
        HistoryPage.dirty = true;
        HistoryPage.pollInput();
    }

    /**
     * Back (id 5): the page before the slot's history position (command 38), or from the first
     * page the start page; on the start page, the page the slot showed.
     */
    private void back(int slot) {
        int pos = Input.positions[slot] & 0xFFFF;
        if ((Input.flagsBySlot[slot] & 1) != 0) {
            if (pos != 0xFFFF) {
                History.open(slot, pos);
            }
        } else if (pos > 0 && pos != 0xFFFF) {
            History.open(slot, pos - 1);
        } else {
            Request.showStartPage((ScriptRunner.activeSlotMask >> (slot << 1)) & 3, true);
            THJava.finishLayout();
        }
    }

    /**
     * The form-data popup of Element.openLookup: Save (160) keeps the name and value found in the
     * form under the clicked element's key, confirmed; Cancel (161) keeps nothing. Either way the
     * click goes out with the form values, and the end tag a text field held back.
     */
    private void lookupAnswered(boolean save) {
        Element e = THJava.lookupElement;
        if (e == null) {
            return;
        }
        if (save && THJava.lookupEntry != null) {
            int key = e instanceof TextField ? ((TextField)e).dataId
                    : e instanceof Button ? ((Button)e).index : e instanceof SpriteImage ? ((SpriteImage)e).scriptId : 0;
            THJava.lookupEntry.status = 2;
            THJava.registry.entries.put(String.valueOf(key), THJava.lookupEntry);
            THJava.registry.save();
        }
        String text = THJava.lookupText + e.toMcTag() + THJava.pendingOutput;
        THJava.pendingOutput = "";
        THJava.lookupElement = null;
        THJava.lookupEntry = null;
        THJava.lookupText = null;
        THJava.sendCommand(THJava.activeSlot, text, 0);
    }

    /**
     * Opens a tab on the first unused slot and shows it: a fresh slot shows its start page.
     */
    private void newTab() {
        int slot = 0;
        while (slot < THJava.slotCount && Input.openSlots[slot]) {
            ++slot;
        }
        if (slot == THJava.slotCount) {
            return;
        }
        Input.openSlots[slot] = true;
        Input.flagsBySlot[slot] = 0;
        ++THJava.pageCount;
        Input.switchPage(THJava.activeSlot, slot);
    }

    /**
     * Closes the slot's tab: its request stops, its flags, pages, title and page list go (the
     * slot is unused again, and a new tab there starts afresh), and its right-hand neighbour is
     * shown, or the left-hand one when it was the last tab.
     */
    private void closeTab(int slot) {
        if (THJava.pageCount <= 1) {
            return;
        }
        Request.cancel(slot);
        Input.openSlots[slot] = false;
        Input.flagsBySlot[slot] = 0;
        Input.resetSlot(slot);
        Input.documents[slot] = null;
        Input.positions[slot] = 0;
        ScriptRunner.pageUrls[slot] = null;
        ScriptRunner.pageManager.selectSlot(slot);
        --THJava.pageCount;
        int shown = Input.nextPage(slot);
        if (shown < 0) {
            for (int i = Input.firstPage(); i >= 0 && i < slot; i = Input.nextPage(i)) {
                shown = i;
            }
        }
        Input.switchPage(slot, shown);
    }
}
