/*
 * Tests typing in a page field's editor: multi-tap letters, input modes, deleting, Clear, and
 * handing the text to the phone's TextBox with '*'. loadPage requests a page and polls field until
 * a text field of type 4 exists. edit clicks a field and returns TextInputField.current, which the
 * tests drive with emulated keys. All tests share one running program and page, so they run in
 * name order, which puts the form-submitting '*' test last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J34 editing a page field in the editor, the phone's editor ('*') and "Clear". */
// The '*' test submits the form, so it runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditorTest {
    /**
     * Runs once for the class, so every test edits fields on the same loaded page.
     */
    @BeforeClass
    public static void startProgram() throws Exception {
        standin.StandInServer.start(18110, true);
        Emulator.start(18110);
        loadPage();
    }

    /** Loads the stand-in page with its form and waits for its text field. */
    static void loadPage() throws Exception {
        THJava.sendCommand(THJava.activeSlot, Request.buildRequest("example.com"), 0);
        // Polls at most 100 times at 100 ms, about ten seconds, and returns without failing; a
        // missing field then shows up as a null in the test.
        for (int i = 0; i < 100 && field(4) == null; i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Searches only the first page, returning the first TextField with that fieldType. It returns
     * null while there is no screen or first page, which lets loadPage poll before the page
     * arrives.
     */
    static TextField field(int type) {
        if (ScriptRunner.currentScreen == null || ScriptRunner.currentScreen.firstPage == null) {
            return null;
        }
        Vector v = ScriptRunner.currentScreen.firstPage.elements;
        for (int i = 0; i < v.size(); i++) {
            if (v.elementAt(i) instanceof TextField && ((TextField) v.elementAt(i)).fieldType == type) {
                return (TextField) v.elementAt(i);
            }
        }
        return null;
    }

    /** A key on the event thread, as the device delivers it (the editor paints synchronously). */
    /** Keys, then the multi-tap timeout that commits the letter. */
    static void tap(int... codes) throws Exception {
        for (int c : codes) {
            Emulator.press(c);
        }
        // Waiting past the multi-tap timeout commits the letter, so the next press of the same key
        // starts a new one instead of cycling.
        Thread.sleep(1200);
    }

    static TextInputField edit(TextField f) throws Exception {
        // A point 2 pixels inside the top-left corner lies within the field's bounds; the result
        // is whichever editor became current.
        f.handleClick(f.left + 2, f.top + 2);
        return TextInputField.current;
    }

    @Test
    public void j34TypingWithMultiTapModesAndBackDelete() throws Exception {
        TextField f = field(4);
        TextInputField editor = edit(f);
        assertSame(TextField.editor, editor);
        // Traced: tap('2') commits "a", tap('2','2') cycles to "b" and commits, and three quick
        // presses cycle to an uncommitted "c", which getText already includes.
        tap('2');
        tap('2', '2');
        Emulator.press('2');
        Emulator.press('2');
        Emulator.press('2');
        assertEquals("abc", editor.getText());
        Thread.sleep(1200);
        assertTrue(Painter.modeChangedAt != 0L);
        // '#' steps inputMode 0, 1, 2 and back to 0; in mode 1 one '2' gives "A", in mode 2 it
        // gives the digit "2".
        Emulator.press('#');
        assertEquals(1, editor.inputMode);
        tap('2');
        Emulator.press('#');
        assertEquals(2, editor.inputMode);
        Emulator.press('2');
        assertEquals("abcA2", editor.getText());
        // Key code -8 removes the last character: "abcA2" becomes "abcA".
        Emulator.press(-8);
        assertEquals("abcA", editor.getText());
        Emulator.press('#');
        assertEquals(0, editor.inputMode);
        // "OK" keeps the text in the field and closes the editor.
        Emulator.press(Emulator.SOFT_LEFT);
        assertNull(TextInputField.current);
        // The field stores its text as UTF-8 bytes in address.
        assertEquals("abcA", BitmapFont.decodeUtf8(f.address));
        assertEquals(0L, Painter.modeChangedAt);
        assertEquals(0, Input.flagsBySlot[THJava.activeSlot] & 0x700);
    }

    @Test
    public void clearEmptiesTheFieldBeingEdited() throws Exception {
        TextField f = field(4);
        TextInputField editor = edit(f);
        // While the editor is open, the active slot's entry in THJava.fields holds the edited
        // field; OK sets it back to null at 524.
        assertSame(f, THJava.fields[THJava.activeSlot]);
        tap('3');
        // The right soft key clears the editor text and the field's bytes at once, before OK is
        // pressed.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals("", editor.getText());
        assertEquals(0, f.address.length);
        Emulator.press(Emulator.SOFT_LEFT);
        assertNull(THJava.fields[THJava.activeSlot]);
    }

    @Test
    public void starHandsTheTextToThePhonesEditorAndBack() throws Exception {
        TextField f = field(5);
        edit(f);
        Emulator.press('*');
        // Gives the program time to show the native TextBox.
        Thread.sleep(300);
        Displayable d = Display.getDisplay(THJava.midlet).getCurrent();
        assertTrue(d instanceof TextBox);
        ((TextBox) d).setString("xyz");
        press(d, Command.OK);
        // Polls up to five seconds for the editor to close after the TextBox returns its text.
        for (int i = 0; i < 50 && TextInputField.current != null; i++) {
            Thread.sleep(100);
        }
        assertSame(THJava.canvas, Display.getDisplay(THJava.midlet).getCurrent());
        assertEquals("xyz", BitmapFont.decodeUtf8(f.address));
        assertNull(TextInputField.current);
    }

    /** The command of the given type on a native screen, handed to its listener. */
    static void press(Displayable d, int type) throws Exception {
        // getCommands and getCommandListener are not public on Displayable; setAccessible lets the
        // test call them.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector v = (Vector) commands.invoke(d);
        // The first command of the requested type wins; if there is none, the AssertionError names
        // the type.
        for (int i = 0; i < v.size(); i++) {
            Command c = (Command) v.elementAt(i);
            if (c.getCommandType() == type) {
                ((CommandListener) listener.invoke(d)).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command of type " + type);
    }
}
