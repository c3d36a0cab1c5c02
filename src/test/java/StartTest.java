import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/** J01 start and see the start page. */
public class StartTest {
    @BeforeClass
    public static void startProgram() throws Exception {
        Emulator.start(1);
    }

    private static Vector pageElements() {
        return ScriptRunner.currentScreen.firstPage.elements;
    }

    /**
     * Returns the first panel header of the given type among the start page's elements, where 0 is
     * History and 2 is Favorites. It fails the test when there is none.
     */
    private static HistoryPage header(int type) {
        Vector elements = pageElements();
        for (int i = 0; i < elements.size(); i++) {
            Object e = elements.elementAt(i);
            if (e instanceof HistoryPage && ((HistoryPage) e).type == type) {
                return (HistoryPage) e;
            }
        }
        throw new AssertionError("no panel header of type " + type);
    }

    @Test
    public void startShowsTheStartPageAndArrowKeysMoveTheFocus() throws Exception {
        assertSame(THJava.canvas, Display.getDisplay(THJava.midlet).getCurrent());
        assertNotNull(THJava.tabBar);
        assertEquals("Menu", MenuBar.instance.leftMenu.toString());
        TextField address = null;
        TextField search = null;
        for (int i = 0; i < pageElements().size(); i++) {
            Object e = pageElements().elementAt(i);
            // fieldType 0 marks the address field and 6 the search field. If either is missing,
            // the decode or the assertNotNull below fails.
            if (e instanceof TextField && ((TextField) e).fieldType == 0) {
                address = (TextField) e;
            } else if (e instanceof TextField && ((TextField) e).fieldType == 6) {
                search = (TextField) e;
            }
        }
        assertEquals("www.", BitmapFont.decodeUtf8(address.address));
        assertNotNull(search);
        // The remembered panel (two bits of activeSlotMask; Favorites on a first start) is open.
        assertSame(header(2), HistoryPage.focused);

        // The first DOWN lands on the address field and the second on the History header. FIRE
        // opens that panel, which sets the low two bits of activeSlotMask to 0.
        Emulator.press(Emulator.DOWN);
        assertSame(address, GameCanvas.focusedItem);
        Emulator.press(Emulator.DOWN);
        assertSame(header(0), GameCanvas.focusedItem);
        Emulator.press(Emulator.FIRE);
        assertSame(header(0), HistoryPage.focused);
        assertEquals(0, ScriptRunner.activeSlotMask & 3);
    }
}
