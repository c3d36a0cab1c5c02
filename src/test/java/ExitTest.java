import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** J03 exit: the main menu's Exit saves the state and ends the MIDlet. */
public class ExitTest {
    @BeforeClass
    public static void startProgram() throws Exception {
        Emulator.start(1);
    }

    @Test
    public void exitFromTheMenuSavesThePanelAndEndsTheMidlet() throws Exception {
        // The History panel header is the second element the focus reaches.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, ScriptRunner.activeSlotMask & 3);
        Emulator.press(Emulator.SOFT_LEFT);
        assertNotNull(MenuBar.activeScreen);
        // Exit is the last row; UP wraps to it.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertNull(MIDletBridge.getMIDletContext(THJava.midlet));
        // The next start reads the chosen panel back.
        ScriptRunner.activeSlotMask = 2;
        RecordUtil.loadState();
        assertEquals(0, ScriptRunner.activeSlotMask & 3);
    }
}
