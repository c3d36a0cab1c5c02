import java.util.Vector;

/**
 * Builds a Document for widget display that carries the title, name and data of the entry or
 * screen the user came from.
 */
public final class WidgetScreen {
    Document owner = null;
    Arrow verticalScroll;
    Arrow horizontalScroll;

    Document screen = null;
    HistoryEntry info;
    String title = "";
    String subtitle = "";
    String footer = "";

    WidgetScreen(int width, int height) {
        int sw;
        int sh;

        owner = ScriptRunner.currentScreen;

        verticalScroll = GameCanvas.verticalScroll;
        horizontalScroll = GameCanvas.horizontalScroll;
        info = new HistoryEntry();

        if (!THJava.initialized)
            THJava.initialize();

        // Scroll, selection and display offset are reset before the new screen is built.
        GameCanvas.scrollStep = 0;
        GameCanvas.focusedItem = null;
        THJava.canvas.setOffset(0);

        // In input mode bit 1 the entry is looked up from the last clicked item. Without a clicked
        // item, a blank entry stamped with the current time is used.
        if ((Input.flagsBySlot[THJava.activeSlot] & 1) != 0) {
            if (ActionItem.lastClicked != null
                    && ActionItem.lastClicked.kind2 == 0) {
                HistoryEntry ge = null;

                if (ActionItem.lastClicked.parent.type == 0) {
                    ge = HistoryPage.findEntryByName(ActionItem.lastClicked.entry.url,
                            ScriptRunner.pageManager.visits, 0);
                } else if (ActionItem.lastClicked.parent.type == 2) {
                    // This branch runs only when kind2 is 0, so type is always 0 here.
                    int type = (ActionItem.lastClicked.kind2 == 0 ? 0 : 2);
                    ge = HistoryPage.findEntryByName(
                            ActionItem.lastClicked.entry.url,
                            ScriptRunner.pageManager.entries, type);
                }

                if (ge != null) {
                    info.url = ge.url;

                    // In cursor states 4 and 5 only the name is copied.
                    if (Cursor.state != 4 && Cursor.state != 5) {
                        info.name = ge.name;
                        info.timestamp = ge.timestamp;
                        info.data = ge.data;
                        info.records = ge.records;
                    }
                }
            } else {
                info.name = null;
                info.url = "";
                info.data = null;
                info.timestamp = AppUtils.now();
            }
        } else {
            // Outside that mode the current screen supplies the entry. If there is none, the
            // fields keep their defaults.
            if (ScriptRunner.currentScreen != null) {
                info.name = ScriptRunner.currentScreen.getTitle();
                info.url = ScriptRunner.currentScreen.name;
                info.data = ScriptRunner.currentScreen.data;
                info.records = ScriptRunner.currentScreen.tiles;
                info.timestamp = AppUtils.now();
            }
        }

        ScriptRunner.activeFont = ScriptRunner.getFont(1, false);
        screen = new Document((byte) 2);

        sw = THJava.canvas.getBuffer().getWidth();
        sh = THJava.canvas.getBuffer().getHeight();

        if (info != null) {
            screen.title = info.name;
            screen.name = info.url;
            screen.data = info.data;
        }

        screen.contentWidth = width;
        screen.contentHeight = height;

        // Insert order is background, white fill, then a hotspot shape bound to the background.
        Alert background = new Alert(0, 0, 0, sw, sh, width, height, 0);
        background.hitMode = 1;
        screen.insert(background);

        ColorFill fill = new ColorFill(0xFFFFFF);
        screen.insert(fill);

        Shape hotspot = new Shape(0, 0, width, height, background);
        screen.insert(hotspot);
    }

    final Document getScreen() {
        return screen;
    }

    /**
     * Overlays are also added to the sprite list. Insert is still called for null elements while
     * the screen exists.
     */
    final void addComponent(Element e) {
        if (screen != null) {
            if (e != null) {
                if (e instanceof Overlay) {
                    screen.sprites.addElement(e);
                }
            }

            screen.insert(e);
        }
    }

    final Alert getBackground() {
        if (screen != null) {
            return screen.lastPage;
        }

        return null;
    }

    /** The bookmark form on show, or null. */
    static WidgetScreen form = null;
    /** HistoryPage.handleEvent mode of the form: 2 add, 3 edit. */
    int mode;
    /** The item the form edits (ActionItem.lastClicked when it opened). */
    ActionItem clicked;
    /** Title, address and folder. */
    TextField[] fields;

    /**
     * Adds to the main menu (when panel is not null) the rows that start the start-page actions of
     * the panel in front, from row on, and returns their number. History: Delete (125) and Clear
     * All (130). Favorites: Save (126, a new bookmark), Edit (129), Delete (125), Delete All (130)
     * and Select (131, moves the item; a tap on the destination ends it). A web page: Save (126,
     * a bookmark of the page) and Saved Pages (1006, the folder browser that saves the page).
     */
    static int panelRows(MenuPanel panel, int row) {
        int[] ids;
        int[] labels;
        if ((Input.flagsBySlot[THJava.activeSlot] & 1) == 0) {
            ids = new int[] {126, 1006};
            labels = new int[] {50, 6};
        } else if (HistoryPage.focused != null && HistoryPage.focused.type == 0) {
            ids = new int[] {125, 130};
            labels = new int[] {45, 77};
        } else if (HistoryPage.focused != null && HistoryPage.focused.type == 2) {
            ids = new int[] {126, 129, 125, 130, 131};
            labels = new int[] {50, 61, 45, 46, 44};
        } else {
            return 0;
        }
        if (panel != null) {
            for (int i = 0; i < ids.length; i++) {
                panel.addItem(ids[i], Strings.getString(labels[i]), row + i, null);
            }
        }
        return ids.length;
    }

    /**
     * Runs a row of panelRows on the focused item, the form's soft keys Save (132) and Cancel
     * (134), and the popup answer 143 that replaces the same-named bookmark of a move.
     */
    static void panelAction(int id) {
        ActionItem item = GameCanvas.focusedItem instanceof ActionItem ? (ActionItem)GameCanvas.focusedItem : null;
        // The menu panel goes and the page's soft keys come back.
        MenuBar.instance.setMenuText(Strings.getString(19), 1, 0);
        MenuBar.instance.setMenuText(Strings.getString(39), 0, 1);
        MenuBar.setScreen(null);
        switch (id) {
            case 1006:
                Downloader.setCurrentPath(History.currentPath);
                Downloader.open((byte)0, THJava.activeSlot);
                return;
            case 125:
            case 130:
                ActionItem.lastClicked = item;
                HistoryPage.handleEvent(id == 125 ? 0 : 1);
                HistoryPage.pollInput();
                return;
            case 126:
            case 129:
                ActionItem.lastClicked = id == 129 ? item : null;
                open(id == 126 ? 2 : 3);
                return;
            case 131:
                if (item != null && item.entry != null) {
                    THJava.inSelection = true;
                    THJava.selectedItem = item;
                    THJava.canvas.repaint();
                }
                return;
            case 132:
            case 134:
                close(id == 132);
                return;
            case 143: {
                // The moved bookmark takes the place and folder of the one with its name.
                Vector r = ScriptRunner.pageManager.entries;
                HistoryEntry old = HistoryPage.lastEntry;
                if (THJava.selectedItem != null && old != null && r.contains(old)) {
                    HistoryEntry moved = THJava.selectedItem.entry;
                    r.removeElement(moved);
                    moved.folder = old.folder;
                    r.setElementAt(moved, r.indexOf(old));
                    History.dirty = true;
                    ScriptRunner.pageManager.save();
                }
                HistoryPage.lastEntry = null;
                THJava.leaveMoveMode();
                HistoryPage.repaintNeeded = true;
                HistoryPage.dirty = true;
                HistoryPage.pollInput();
                return;
            }
        }
    }

    /**
     * Shows the bookmark form over the page: title, address and folder, filled from the clicked
     * entry or the page (see the constructor); Save (132) and Cancel (134) on the soft keys.
     */
    static void open(int mode) {
        GameCanvas c = THJava.canvas;
        WidgetScreen f = new WidgetScreen(c.bufferWidth, c.bufferHeight);
        f.mode = mode;
        f.clicked = ActionItem.lastClicked;
        String folder = f.clicked != null && f.clicked.entry != null && f.clicked.entry.folder != null ? f.clicked.entry.folder : "";
        f.addFields(new String[] {f.info.name, f.info.url, folder}, new int[] {3, 3, 3});
        form = f;
        ScriptRunner.currentScreen = f.getScreen();
        setKeys();
        c.setRepaint(true);
        c.resetView();
        c.repaint();
    }

    /**
     * The form's text fields, one under the other, with their field types and first values. A
     * password field (type 8) is small: only then does TextField draw it masked.
     */
    void addFields(String[] values, int[] types) {
        GameCanvas c = THJava.canvas;
        fields = new TextField[values.length];
        int y = TabBar.itemHeight + 14;
        for (int i = 0; i < values.length; i++) {
            TextField field = new TextField(8, y, c.width - 16, 0, types[i], 2,
                    BitmapFont.toUtf8Bytes(values[i] != null ? values[i] : ""), getBackground(), types[i] == 8, 0, 0, THJava.activeSlot);
            addComponent(field);
            fields[i] = field;
            y += field.getHeight2() + 8;
        }
    }

    /** The form's soft keys, also after the editor closed over one of its fields. */
    static void setKeys() {
        MenuBar.instance.setMenuText(Strings.getString(50), 132, 0);
        MenuBar.instance.setMenuText(Strings.getString(20), 134, 1);
    }

    /**
     * Puts the page back; with save, the entry goes into the bookmarks (HistoryPage.handleEvent
     * with the form's mode), in the folder of the third field, which is made when it is new.
     */
    private static void close(boolean save) {
        WidgetScreen f = form;
        if (f == null) {
            return;
        }
        form = null;
        ScriptRunner.currentScreen = f.owner;
        if (save) {
            f.info.name = BitmapFont.decodeUtf8(f.fields[0].address);
            f.info.url = BitmapFont.decodeUtf8(f.fields[1].address);
            String folder = BitmapFont.decodeUtf8(f.fields[2].address);
            History history = ScriptRunner.pageManager;
            if (folder.length() > 0 && HistoryPage.findEntryByName(folder, history.entries, 1) == null) {
                HistoryEntry dir = new HistoryEntry();
                dir.type = 1;
                dir.name = folder;
                dir.folder = folder;
                history.entries.addElement(dir);
                history.folders.addElement(folder);
            }
            History.newBookmarkFolder = folder;
            ActionItem target = new ActionItem(0, 0, 0, 0, null, null, new LocalString(f.info.name), null, false, false);
            target.entry = f.info;
            Cursor.selectedTarget = new Cursor(f.mode);
            Cursor.selectedTarget.target = target;
            ActionItem.lastClicked = f.clicked;
            HistoryPage.handleEvent(f.mode);
            Cursor.selectedTarget = null;
        }
        showPage();
    }

    /** The page under a form is drawn again, with its panel rebuilt. */
    static void showPage() {
        GameCanvas c = THJava.canvas;
        c.setRepaint(true);
        c.resetView();
        HistoryPage.repaintNeeded = true;
        HistoryPage.dirty = true;
        HistoryPage.pollInput();
        c.repaint();
    }
}
