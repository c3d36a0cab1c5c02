import java.util.Vector;

/**
 * Per-slot state of the tabs, and the pages a slot has shown. The static arrays are indexed by
 * slot (0..THJava.slotCount-1). An instance is one page of a slot: its Document, the scroll
 * position and content size it had, and its history position (historyPos, from command 38).
 * Bits of flagsBySlot: 0x1 start page shown, 0x2 live (the slot drives the canvas), 0x4 tab
 * highlighted, 0x10 page under construction, 0x20 follow-up expected, 0x40 https, 0x80 cursor
 * mode, 0x100 address list open, 0x200 field editor open, 0x400 overlay editor, 0x800 form value
 * edited, 0x2000 saved page read from a file, 0x4000 assets loading, 0x8000 widget list parsed.
 */
final class Input {
    static int[] flagsBySlot = new int[THJava.slotCount];
    /** The slots that have a tab (the flag word of a tab in the background may be 0); the first
     * tab is slot 0. */
    static boolean[] openSlots = {true, false, false};
    /** Media player of the slot (command 42). */
    static Dialog[] slotPlayers = new Dialog[THJava.slotCount];
    static Screen[] screens = new Screen[THJava.slotCount];
    /** Title, icon bytes and styled title runs of the slot's page (command 3). */
    static String[] titles = new String[THJava.slotCount];
    static byte[][] icons = new byte[THJava.slotCount][];
    static byte[][][][] styledTitles = new byte[THJava.slotCount][][][];
    /** y << 16 | x from command 38; the low 16 bits are the history position, 0xFFFF none. */
    static int[] positions = new int[THJava.slotCount];
    /** y << 16 | x from command 17; the low 16 bits count the favourites of the page. */
    static int[] favCounts = new int[THJava.slotCount];
    static Input[] favourites = new Input[THJava.slotCount];
    /** The page being loaded in the slot, before it joins documents. */
    static Input[] slotPending = new Input[THJava.slotCount];
    /** The font set a saved page replaced in its slot (Downloader.readSavedPage); switchToSlot and Request.parse restore it. */
    static int[] replacedFontSets = new int[THJava.slotCount];
    /** Vector of the Input pages each slot has shown, null while there is none. */
    static Vector[] documents = new Vector[THJava.slotCount];

    Document item = null;
    int scrollX = 0;
    int scrollY = 0;
    int width = 0;
    int height = 0;
    int historyPos = 0;
    String pendingTitle = null;
    String pendingText = null;
    /** The answer that built the page, as it came (Downloader writes it to save the page). */
    byte[] stream = null;

    /**
     * Forgets what belongs to the slot's previous page when a new one starts (command 1).
     */
    static void resetSlot(int slot) {
        titles[slot] = null;
        icons[slot] = null;
        styledTitles[slot] = null;
        favCounts[slot] = 0;
        favourites[slot] = null;
    }

    /**
     * The page the slot showed at history position pos, or null.
     */
    static Input getEntry(int slot, int pos) {
        Vector pages = documents[slot];
        if (pages != null) {
            for (int i = pages.size() - 1; i >= 0; --i) {
                Input page = (Input)pages.elementAt(i);
                if (page.historyPos == pos) {
                    return page;
                }
            }
        }
        return null;
    }

    /**
     * Keeps a loaded page; it replaces the page at the same history position.
     */
    static void addEntry(int slot, Input page) {
        if (documents[slot] == null) {
            documents[slot] = new Vector();
        }
        Input old = getEntry(slot, page.historyPos);
        if (old != null) {
            documents[slot].removeElement(old);
        }
        documents[slot].addElement(page);
    }

    /**
     * Sets the history position (low 16 bits of positions); -1 gives 0xFFFF, "none".
     */
    static void setHistoryPos(int slot, int pos) {
        positions[slot] = positions[slot] & 0xFFFF0000 | pos & 0xFFFF;
    }

    /**
     * No slot drives the canvas any more (bit 0x2 cleared on all).
     */
    static void pauseAll() {
        for (int i = 0; i < THJava.slotCount; ++i) {
            flagsBySlot[i] &= ~2;
        }
    }

    /**
     * The slot whose user request is in flight (it owns the UI until the answer arrives), or -1.
     */
    static int targetSession() {
        if (Request.busy) {
            for (int i = 0; i < THJava.slotCount; ++i) {
                if (Request.requests[i] != null && GameState.busyPages[i]) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** First open slot, or -1. */
    static int firstPage() {
        return nextPage(-1);
    }

    /** Next open slot after slot, or -1. */
    static int nextPage(int slot) {
        for (int i = slot + 1; i < THJava.slotCount; ++i) {
            if (openSlots[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows tab to instead of tab from: from keeps its scroll position, to becomes the live slot
     * and shows its page (the one loading, else the one at its history position), or its start
     * page.
     */
    static void switchPage(int from, int to) {
        if (from == to || to < 0 || to >= THJava.slotCount) {
            return;
        }
        Document shown = ScriptRunner.currentScreen;
        Input left = slotPending[from] != null ? slotPending[from] : getEntry(from, positions[from] & 0xFFFF);
        if (left != null && shown != null && shown.firstPage != null && (flagsBySlot[from] & 1) == 0) {
            left.scrollX = shown.firstPage.getScrollX() + THJava.canvas.scrollX;
            left.scrollY = shown.firstPage.getScrollY() + THJava.canvas.scrollY;
            left.width = THJava.canvas.contentWidth;
            left.height = THJava.canvas.contentHeight;
        }
        // The key focus (on the page or on the tab bar) does not follow to the other tab.
        THJava.canvas.focusOn(null, 0, 0);
        pauseAll();
        THJava.activeSlot = to;
        flagsBySlot[to] |= 2;
        Input page = slotPending[to] != null ? slotPending[to] : getEntry(to, positions[to] & 0xFFFF);
        if ((flagsBySlot[to] & 1) == 0 && page != null && page.item != null) {
            ScriptRunner.currentScreen = page.item;
            THJava.favouritesCount = favCounts[to] & 0xFFFF;
            THJava.favouritesMode = favCounts[to] >>> 16;
            THJava.tabBar = new TabBar(THJava.canvas.width, 0);
            THJava.canvas.setRepaint(true);
            THJava.canvas.resetView();
            THJava.canvas.scrollTo(page.scrollX, page.scrollY);
            THJava.finishLayout();
        } else {
            // The page on screen belongs to from and is kept there as it is.
            ScriptRunner.currentScreen = null;
            ScriptRunner.switchToSlot(ScriptRunner.activeSlotMask >> (to << 1) & 3);
            THJava.canvas.scrollTo(0, 0);
        }
        THJava.canvas.repaint();
    }
}
