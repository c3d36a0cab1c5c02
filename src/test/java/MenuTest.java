import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** J36 the main menu, J45 the clock setting and J47 the home page, with the stand-in server. */
public class MenuTest {
    @BeforeClass
    public static void startProgram() throws Exception {
        Pages.start(18601);
    }

    /** Opens the main menu with the soft key and chooses the row with the action id. */
    static void choose(int id) throws Exception {
        if (MenuBar.activeScreen == null) {
            Emulator.press(Emulator.SOFT_LEFT);
        }
        Field f = MenuPanel.class.getDeclaredField("actions");
        f.setAccessible(true);
        int[] actions = (int[]) f.get(MenuBar.activeScreen);
        Field sel = MenuPanel.class.getDeclaredField("selected");
        sel.setAccessible(true);
        int row = 0;
        while (actions[row] != id) {
            row++;
        }
        for (int i = sel.getInt(MenuBar.activeScreen); i != row; i = (i + 1) % actions.length) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void mainMenuOpensFromTheBarAndRunsItsRows() throws Exception {
        // A tap on the soft-key bar that hits no label opens the menu; Cancel closes it.
        THJava.canvas.pointerPressed(THJava.canvas.getWidth() / 2, MenuBar.barY + 2);
        THJava.canvas.pointerReleased(THJava.canvas.getWidth() / 2, MenuBar.barY + 2);
        assertNotNull(MenuBar.activeScreen);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertNull(MenuBar.activeScreen);
        assertEquals(1, MenuBar.instance.getMenuAction(0));
        // Tell a Friend starts its form, whose soft keys are Send and Cancel.
        choose(1110);
        assertEquals(8, Cursor.current.type);
        assertEquals(100, MenuBar.instance.getMenuAction(0));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertNull(Cursor.current);
        // Enter URL opens the address editor.
        choose(1058);
        assertNotNull(TextInputField.current);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    /** Taps the middle of the open menu's row with the action id. */
    static void tapRow(int id) throws Exception {
        MenuPanel panel = MenuBar.activeScreen;
        int[] actions = (int[]) field("actions").get(panel);
        int row = 0;
        while (actions[row] != id) {
            row++;
        }
        int h = field("rowHeight").getInt(panel);
        int y = field("top").getInt(panel) + 2 + (row - field("first").getInt(panel)) * h + h / 2;
        final int x = field("left").getInt(panel) + 10;
        final int py = y;
        Pages.ui(new Runnable() {
            public void run() {
                THJava.canvas.pointerPressed(x, py);
                THJava.canvas.pointerReleased(x, py);
            }
        });
    }

    private static Field field(String name) throws Exception {
        Field f = MenuPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void j47HomePageRowClosesTheEditorAndLoadsTheHomePage() throws Exception {
        choose(1058);
        assertNotNull(TextInputField.current);
        // A tap on the bar off its labels opens the menu over the editor.
        THJava.canvas.pointerPressed(THJava.canvas.getWidth() / 2, MenuBar.barY + 2);
        THJava.canvas.pointerReleased(THJava.canvas.getWidth() / 2, MenuBar.barY + 2);
        choose(1057);
        assertNull(TextInputField.current);
        assertTrue(Pages.waitTitle("homepage.example"));
        assertEquals(5, MenuBar.instance.getMenuAction(1));
    }

    @Test
    public void j37HelpPageLeavesTheCanvasShown() throws Exception {
        assertTrue(Pages.open("stand-in/help"));
        choose(1038);
        Thread.sleep(1500);
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        assertTrue(Pages.waitTitle("stand-in/help/1"));
        // The canvas is not left hidden: popups open and pages are drawn again.
        assertEquals(0, GameCanvas.state & 2);
        THJava.sendCommand(THJava.activeSlot, Request.buildRequest("stand-in/message"), 0);
        Emulator.waitFor(() -> TextPopup.active != null);
        Thread.sleep(800);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> TextPopup.active == null);
    }

    @Test
    public void j36MenuRowTapDoesNotClickThePageUnderIt() throws Exception {
        assertTrue(Pages.open("stand-in/dialog"));
        Emulator.press(Emulator.SOFT_LEFT);
        int requests = THJava.requestCounter;
        tapRow(1109);
        assertNotNull(TextInputField.current);
        Thread.sleep(500);
        assertEquals(requests, THJava.requestCounter);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void clockFormatHidesOrShowsTheClockAndIsKept() throws Exception {
        choose(1245);
        assertNotNull(MenuBar.activeScreen);
        choose(1247);
        assertEquals(1, RecordUtil.clockFormat);
        choose(1245);
        choose(1246);
        assertEquals(0, RecordUtil.clockFormat);
        RecordUtil.clockFormat = 2;
        RecordUtil.loadState();
        assertEquals(0, RecordUtil.clockFormat);
        // The clock's slot in the bar is painted only while the setting is not hidden.
        assertTrue(barCentreIsBlank());
        choose(1245);
        choose(1248);
        assertEquals(2, RecordUtil.clockFormat);
        assertTrue(!barCentreIsBlank());
    }

    private static boolean barCentreIsBlank() {
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(THJava.canvas.getWidth(), THJava.canvas.getHeight());
        THJava.canvas.paint(img.getGraphics());
        int[] px = new int[1];
        img.getRGB(px, 0, 1, MenuBar.timeX, MenuBar.barY + MenuBar.barHeight / 2, 1, 1);
        return (px[0] & 0xffffff) == 0xffffff;
    }
}
