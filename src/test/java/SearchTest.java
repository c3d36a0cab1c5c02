import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Search from the start page, and the provider list of the go button (J05, J06). */
public class SearchTest {
    @BeforeClass
    public static void start() throws Exception {
        Pages.start(18203);
        // The first page brings the provider list (command 80); Back from it shows the start page.
        assertTrue(Pages.open("example.com"));
    }

    /** The start page of the tab. */
    private static void startPage() throws Exception {
        if ((Input.flagsBySlot[THJava.activeSlot] & 1) == 0) {
            // The tab bar's logo button.
            Pages.ui(new Runnable() {
                public void run() {
                    Request.showStartPage((ScriptRunner.activeSlotMask >> (THJava.activeSlot << 1)) & 3, true);
                }
            });
        }
        assertTrue((Input.flagsBySlot[THJava.activeSlot] & 1) != 0);
    }

    @Test
    public void j05Search() throws Exception {
        startPage();
        Pages.tap(Pages.find(TextField.class, 1));
        Pages.type("222 2 8");
        Emulator.press(Emulator.FIRE);
        assertTrue(Pages.waitTitle("Search: cat"));
    }

    @Test
    public void j06ChooseProvider() throws Exception {
        startPage();
        Pages.tap(Pages.find(ActionItem.class, 0));
        assertTrue(GameCanvas.activeScreen instanceof ScrollableMenu);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, History.currentPageIndex);
        Pages.tap(Pages.find(TextField.class, 1));
        Pages.type("8");
        Emulator.press(Emulator.FIRE);
        assertTrue(Pages.waitTitle("Search: t"));
        assertTrue(Pages.text().indexOf("Search provider id 2") >= 0);
    }
}
