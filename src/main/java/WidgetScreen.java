/**
 * Builds a Document for widget display that carries the title, name and data of the entry or
 * screen the user came from.
 */
public final class WidgetScreen {
    Document owner = null;
    Arrow theme;
    Arrow palette;

    Document screen = null;
    HistoryEntry info;
    String title = "";
    String subtitle = "";
    String footer = "";

    WidgetScreen(int height, int width) {
        int sw;
        int sh;

        owner = ScriptRunner.currentScreen;

        theme = GameCanvas.verticalScroll;
        palette = GameCanvas.horizontalScroll;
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

                if (ActionItem.lastClicked.parent2.type == 0) {
                    ge = HistoryPage.findEntryByName(ActionItem.lastClicked.entry.url,
                            ScriptRunner.pageManager.visits, 0);
                } else if (ActionItem.lastClicked.parent2.type == 2) {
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

        ScriptRunner.activeCache = ScriptRunner.getCache(1, false);
        screen = new Document((byte) 2);

        sw = THJava.canvas.getBuffer().getWidth();
        sh = THJava.canvas.getBuffer().getHeight();

        if (info != null) {
            screen.title = info.name;
            screen.name = info.url;
            screen.data = info.data;
        }

        screen.height = height;
        screen.indent = width;

        // Insert order is background, white fill, then a hotspot shape bound to the background.
        Alert background = new Alert(0, 0, 0, sw, sh, height, width, 0);
        background.hitMode = 1;
        screen.insert(background);

        ColorFill fill = new ColorFill(0xFFFFFF);
        screen.insert(fill);

        Shape hotspot = new Shape(0, 0, height, width, background);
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
}
