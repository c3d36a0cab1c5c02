import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** J36 the main menu and J45 the clock setting. */
public class MenuTest {
    @BeforeClass
    public static void startProgram() throws Exception {
        Emulator.start(18601);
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

    @Test
    public void clockFormatHidesOrShowsTheClockAndIsKept() throws Exception {
        choose(1245);
        assertNotNull(MenuBar.activeScreen);
        choose(1247);
        assertEquals(1, RecordUtil.separatorEnabled);
        choose(1245);
        choose(1246);
        assertEquals(0, RecordUtil.separatorEnabled);
        RecordUtil.separatorEnabled = 2;
        RecordUtil.loadState();
        assertEquals(0, RecordUtil.separatorEnabled);
        // The clock's slot in the bar is painted only while the setting is not hidden.
        assertTrue(barCentreIsBlank());
        choose(1245);
        choose(1248);
        assertEquals(2, RecordUtil.separatorEnabled);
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
