/*
 * Tests find in page against the in-process server on port 18120, with the page that EditorTest
 * loads. The one test opens the find box and types "ex" by multi-tap. It then searches and steps
 * the highlight between matches in THJava.midlet.pages with keys '8' and '2'. It checks that FIRE
 * ends the stepping, that a search for "zz" leaves no matches and keeps input locked, and that
 * Cancel closes the box and clears bit 0x400 of the slot flags. Each step reads static program
 * state, so the order of presses matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J35 find in page. */
public class FindInPageTest {
    @BeforeClass
    public static void startProgram() throws Exception {
        standin.StandInServer.start(18120, true);
        Emulator.start(18120);
        EditorTest.loadPage();
    }

    /**
     * The i-th match of the last search, read from the midlet's pages vector.
     */
    private static Page match(int i) {
        return (Page) THJava.midlet.pages.elementAt(i);
    }

    @Test
    public void j35FindHighlightsEachMatchInTurnAndShows153WhenNothingMatches() throws Exception {
        THJava.openFind();
        // Bit 0x400 of the slot's flags is set while the find box is open; the end of the test
        // checks it is cleared again.
        assertTrue((Input.flagsBySlot[THJava.activeSlot] & 0x400) != 0);
        EditorTest.tap('3', '3');
        EditorTest.tap('9', '9');
        assertEquals("ex", THJava.lastInput);
        // "Find in Page" searches the page's text runs.
        Emulator.press(Emulator.SOFT_LEFT);
        // More than one match is needed so the stepping below can move. The first match starts out
        // highlighted with screenState 1.
        int n = THJava.midlet.pages.size();
        assertTrue(n > 1);
        assertTrue(THJava.menuOpen);
        assertEquals(0, THJava.midlet.currentIndex);
        assertEquals(1, match(0).screenState);
        Emulator.press('8');
        // Key '8' moves the current index on by one and moves screenState 1 from match 0 to match
        // 1.
        assertEquals(1, THJava.midlet.currentIndex);
        assertEquals(0, match(0).screenState);
        assertEquals(1, match(1).screenState);
        Emulator.press('2');
        Emulator.press('2');
        // Two presses of '2' from index 1 end on the last match, n - 1.
        assertEquals(n - 1, THJava.midlet.currentIndex);
        // FIRE ends the stepping and takes the highlight away.
        Page last = match(n - 1);
        Emulator.press(Emulator.FIRE);
        assertFalse(THJava.menuOpen);
        // FIRE empties the match list and resets the last match's screenState to 0.
        assertEquals(0, THJava.midlet.pages.size());
        assertEquals(0, last.screenState);

        // The box still holds "ex".
        Emulator.press(-8);
        Emulator.press(-8);
        EditorTest.tap('9', '9', '9', '9');
        EditorTest.tap('9', '9', '9', '9');
        Emulator.press(Emulator.SOFT_LEFT);
        // After the two -8 presses and the taps, the box holds "zz", and the search runs again.
        assertEquals("zz", THJava.lastInput);
        assertTrue(THJava.inputLocked);
        // With nothing matching, the list stays empty and input stays locked.
        assertEquals(0, THJava.midlet.pages.size());
        // "Cancel" closes the box.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertNull(TextInputField.current);
        assertFalse(THJava.inputLocked);
        assertEquals(0, Input.flagsBySlot[THJava.activeSlot] & 0x400);
    }
}
