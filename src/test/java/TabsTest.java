import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J18 switch tabs, J19 open / close tabs, J20 logo button, J21 the tab's favourites menu.
 * The bar on the 176-pixel screen: logo 0..40, an unselected tab is (176 - 40) / 4 = 34 wide.
 */
public class TabsTest {
    @BeforeClass
    public static void startProgram() throws Exception {
        standin.StandInServer.start(18381, true);
        Emulator.start(18381);
    }

    /** Each test starts with one tab showing its start page. */
    @Before
    public void oneTab() throws Exception {
        while (THJava.pageCount > 1) {
            THJava.midlet.dispatch(THJava.activeSlot, 189);
        }
        if (THJava.activeSlot != 0) {
            int slot = THJava.activeSlot;
            THJava.midlet.dispatch(slot, 188);
            THJava.midlet.dispatch(slot, 189);
        }
        THJava.midlet.dispatch(THJava.activeSlot, 27);
        assertEquals(0, THJava.activeSlot);
    }

    private static void load(String address) throws Exception {
        THJava.sendCommand(THJava.activeSlot, Request.buildRequest(address), 0);
        Emulator.waitFor(() -> Request.requests[THJava.activeSlot] == null && address.equals(title()));
        Thread.sleep(300);
    }

    private static String title() {
        return ScriptRunner.currentScreen == null ? null : ScriptRunner.currentScreen.title;
    }

    private static int viewY() {
        return -THJava.canvas.offsetY + THJava.canvas.scrollY;
    }

    private static boolean startPage() {
        return (Input.flagsBySlot[THJava.activeSlot] & 1) != 0;
    }

    /** The bar lays its tabs out when painted: paint the screen, as the user sees it, first. */
    private static void paint() {
        THJava.canvas.paint(javax.microedition.lcdui.Image.createImage(176, 220).getGraphics());
    }

    private static void tap(int x, int y) throws Exception {
        paint();
        THJava.canvas.pointerPressed(x, y);
        THJava.canvas.pointerReleased(x, y);
        Thread.sleep(100);
    }

    @Test
    public void j18SwitchTabsEachKeepsItsPageTitleAndScroll() throws Exception {
        load("example.com");
        THJava.canvas.scrollTo(0, 100);
        THJava.midlet.dispatch(THJava.activeSlot, 188);
        load("other.org");
        // Keys: UP onto the bar (the logo), RIGHT to tab 0 (left of the selected tab 1), FIRE.
        paint();
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, THJava.activeSlot);
        assertEquals("example.com", title());
        assertEquals(100, viewY());
        // Tab 0 selected is 82 wide (40..122); tab 1 follows at 122..156.
        tap(140, 8);
        assertEquals(1, THJava.activeSlot);
        assertEquals("other.org", title());
        assertEquals(0, viewY());
    }

    @Test
    public void j19OpenTabsUpToThreeThenCloseShowsTheNeighbour() throws Exception {
        load("example.com");
        THJava.canvas.scrollTo(0, 100);
        // The new-tab button sits at the bar's right end.
        tap(170, 8);
        assertEquals(2, THJava.pageCount);
        assertTrue(startPage());
        assertEquals(0, viewY());
        load("other.org");
        tap(170, 8);
        assertEquals(3, THJava.pageCount);
        assertEquals(2, THJava.activeSlot);
        assertTrue(startPage());
        // At three tabs the new-tab button is gone: with tab 0 selected (40..108) the bar's
        // right end is tab 2 (142..176).
        tap(50, 8);
        tap(170, 8);
        assertEquals(3, THJava.pageCount);
        assertEquals(2, THJava.activeSlot);

        // Close the middle tab: its right-hand neighbour (the start page of slot 2) is shown.
        tap(80, 8);
        assertEquals(1, THJava.activeSlot);
        THJava.midlet.dispatch(THJava.activeSlot, 189);
        assertEquals(2, THJava.pageCount);
        assertEquals(2, THJava.activeSlot);
        assertTrue(startPage());
        assertNull(Request.requests[1]);
        // A new tab in the freed slot starts afresh, not with the closed tab's page.
        THJava.midlet.dispatch(THJava.activeSlot, 188);
        assertEquals(1, THJava.activeSlot);
        assertTrue(startPage());
        assertNull(Input.documents[1]);
        // Closing the last tab of the bar shows its left-hand neighbour.
        THJava.midlet.dispatch(THJava.activeSlot, 27);
        THJava.midlet.dispatch(2, 189);
        assertEquals(0, THJava.activeSlot);
        assertEquals("example.com", title());
    }

    @Test
    public void j20LogoReturnsToTheStartPageAndOpensThePortalFromIt() throws Exception {
        load("example.com");
        THJava.canvas.scrollTo(0, 100);
        tap(5, 8);
        assertTrue(startPage());
        assertEquals(0, viewY());
        // On the start page the logo asks for the portal.
        tap(5, 8);
        Emulator.waitFor(() -> "portal.example".equals(title()));
    }

    @Test
    public void j21TabFavouritesMenuOpensAndItsRowsAct() throws Exception {
        load("stand-in/feeds");
        // Command 17 (2, 1): two favourites, menu 1. One tab 116 wide (40..156): the favourites
        // button is left of the history button, at 120..134.
        assertEquals(2, Input.favCounts[THJava.activeSlot] & 0xFFFF);
        tap(126, 8);
        ScrollableMenu menu = (ScrollableMenu) GameCanvas.activeScreen;
        assertNotNull(menu);
        assertEquals(43, menu.getResult());
        // Row 341 (two favourites): the page joins the favourites, shown on the start page.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> startPage());
        // The server answers the new feed (<AR ...>, <GI ...>) with a message; OK closes it.
        Emulator.waitFor(() -> TextPopup.active != null);
        Thread.sleep(800);
        Emulator.press(Emulator.SOFT_LEFT);
        assertNull(GameCanvas.activeScreen);
        assertEquals(2, ScriptRunner.activeSlotMask >> (THJava.activeSlot << 1) & 3);
        assertTrue(ScriptRunner.pageManager.isStored("stand-in/feeds"));
        // Mode 2: its one row (340) has the same action.
        load("stand-in/feeds/2");
        assertEquals(2, THJava.favouritesMode);
        tap(126, 8);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> ScriptRunner.pageManager.isStored("stand-in/feeds/2"));
        // The start page has no favourites menu.
        assertEquals(0, THJava.favouritesMode);
    }
}
