import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its one instance is THJava.midlet. It starts the program and is the one place every
 * action id goes to: soft keys, popups, menus, the tab bar, widgets, the editor and the command
 * stream all end in dispatch.
 */
public final class Browser extends MIDlet {

    /**
     * Per-slot load progress (GameState.timers holds the base reached while waiting).
     */
    GameState settings;
    /**
     * Loading progress in percent per slot, as last reported by setTimeout.
     */
    int[] progress = new int[THJava.slotCount];
    /**
     * Non-null while a request is pending: the right soft key is "Stop".
     */
    Object pendingAlert = null;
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
    TextField menuLabel = null;
    TextField menuText = null;
    Element pendingLabel = null;
    /**
     * Image-quality setting; 4 draws the background on fast or low-memory devices.
     */
    int quality = 0;

    public Browser() {
        THJava.midlet = this;
        settings = new GameState();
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
    void setTimeout(int slot, int percent) {
        progress[slot] = percent;
        if (slot == THJava.activeSlot) {
            THJava.canvas.repaint();
        }
    }

    /**
     * The first data of a new page arrived in a visible slot. (Issue: page loading.)
     */
    void releaseSlot(int slot) {
    }

    /**
     * Preference blob of command 0. (Issue: server settings.)
     */
    void storePrefs(byte[] prefs) {
    }

    /**
     * Previous or next find match. (Issue: find in page.)
     */
    void adjustPageIndex(boolean forward) {
    }

    /**
     * The main menu: a panel on the soft-key bar. "Select" (101) runs the row, "Cancel" (127)
     * closes it.
     */
    private void openMenu() {
        MenuPanel panel = new MenuPanel(1, 0, MenuBar.barY, false);
        panel.addItem(20, Strings.getString(18), 0, null);
        MenuBar.instance.setMenuText(Strings.getString(44), 101, 0);
        MenuBar.instance.setMenuText(Strings.getString(20), 127, 1);
        MenuBar.setScreen(panel);
        THJava.canvas.repaint();
    }

    private void closeMenu() {
        MenuBar.setScreen(null);
        MenuBar.instance.setMenuText(Strings.getString(19), 1, 0);
        MenuBar.instance.setMenuText(Strings.getString(39), 0, 1);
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
            case 2:
            case 17:
            case 111:
            case 114:
            case 115:
                // Close only: the popup or list is already gone.
                return;
            case 127:
                // "Cancel" of the main menu (a list's own panel gets 127 as its Screen).
                closeMenu();
                return;
            case 6: {
                // Stop loading the slot.
                Request r = Request.requests[slot];
                if (r != null) {
                    r.stop();
                }
                return;
            }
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
            case 135:
                // Terms accepted: the output held back by command 75 goes out.
                if (THJava.targetPrefix.length() > 0) {
                    THJava.sendCommand(slot, THJava.targetPrefix, 2);
                    THJava.targetPrefix = "";
                }
                return;
            case 188:
                newTab();
                return;
            case 189:
                closeTab(slot);
                return;
            case 3:
                // Continue start-up after the restore list. (Issue: restore.)
            case 5:
                // Back in the slot's history. (Issue: history navigation.)
            case 27:
            case 29:
            case 30:
                // Close / tab favourites rows. (Issue: tab favourites menu.)
            case 90:
            case 92:
            case 100:
            case 103:
                // Editor: finish, leave, confirm the Cursor form, find. (Issue: text entry, find.)
            case 97:
                // Native entry open when a page starts. (Issue: text entry.)
            case 107:
            case 108:
            case 109:
                // Server question and download offer. (Issue: server dialogs, downloads.)
            case 118:
            case 120:
                // Command 36 popup. (Issue: server redirect.)
            case 125:
            case 126:
            case 129:
            case 145:
                // List options without a Screen case. (Issue: lists.)
            case 133:
            case 149:
                // Media dialog. (Issue: media.)
            case 137:
                // Cancel offline state. (Issue: connection states.)
            case 143:
                // Replace the clashing bookmark. (Issue: moving bookmarks.)
            case 160:
            case 161:
                // Form-data lookup. (Issue: stored form data.)
            case 173:
            case 174:
            case 175:
            case 177:
            case 178:
            case 182:
                // Widgets. (Issue: widgets.)
            case 202:
            default:
                // Server-chosen ids of command 33 and the cases above: nothing yet.
                return;
        }
    }

    /**
     * Opens a tab on the first unused slot (flags 0) and shows it: a fresh slot shows its start
     * page.
     */
    private void newTab() {
        int slot = 0;
        while (Input.flagsBySlot[slot] != 0) {
            ++slot;
        }
        ++THJava.pageCount;
        Input.switchPage((short)THJava.activeSlot, (short)slot);
    }

    /**
     * Closes the slot's tab: its request stops, its flags clear (the slot is unused again), and
     * the first open tab is shown.
     */
    private void closeTab(int slot) {
        Request r = Request.requests[slot];
        if (r != null) {
            r.stop();
        }
        Request.requests[slot] = null;
        Input.flagsBySlot[slot] = 0;
        --THJava.pageCount;
        Input.switchPage((short)slot, (short)Input.firstPage());
    }
}
