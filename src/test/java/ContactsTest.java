import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** J11 a phone-number field with contact suggestions from the PIM stand-in. */
public class ContactsTest {
    @BeforeClass
    public static void startProgram() throws Exception {
        System.setProperty("pim.contacts", "contacts.txt");
        standin.StandInServer.start(18130, true);
        Emulator.start(18130);
        EditorTest.loadPage();
    }

    static TextField text;

    /** The stream makes no type-9 field; a new one takes the place of the page's text field. */
    static TextField phone() {
        Alert page = ScriptRunner.currentScreen.firstPage;
        TextField old = EditorTest.field(9);
        if (text == null) {
            text = old = EditorTest.field(4);
        }
        TextField phone = new TextField(text.left, text.top, text.getWidth(), text.getHeight2(), 9, 2, new byte[0], page, false, 30, 0, THJava.activeSlot);
        page.elements.setElementAt(phone, page.elements.indexOf(old));
        return phone;
    }

    /** Taps row `row` (0 = the first shown) of the suggestion list, dy pixels below its top. */
    static void tapRow(TextInputField editor, int row, int dy) throws Exception {
        Field top = TextInputField.class.getDeclaredField("top");
        top.setAccessible(true);
        int y = top.getInt(editor) + 2 + row * (editor.lineHeight + 1) + dy;
        THJava.canvas.pointerPressed(editor.left + 10, y);
        THJava.canvas.pointerReleased(editor.left + 10, y);
    }

    @Test
    public void j11ChosenContactPutsItsNumberInTheField() throws Exception {
        TextField phone = phone();
        TextInputField editor = EditorTest.edit(phone);
        // One row per number: Alice has two.
        assertEquals(4, editor.suggestionCount);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals("Alice Example   (+44 7700 900001)", editor.getText());
        Emulator.press(Emulator.FIRE);
        assertNull(TextInputField.current);
        assertEquals("+44 7700 900001", BitmapFont.decodeUtf8(phone.address));
        // A tap low on the third row picks that row.
        editor = EditorTest.edit(phone());
        tapRow(editor, 2, editor.lineHeight - 2);
        assertEquals("Bob Sample   (+1 202 555 0142)", editor.getText());
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void tappedRowOfAScrolledListIsTheOneShown() throws Exception {
        // The field moves down until two of the four rows fit below it.
        TextField phone = phone();
        TextInputField editor = EditorTest.edit(phone);
        Field top = TextInputField.class.getDeclaredField("top");
        top.setAccessible(true);
        int room = THJava.canvas.getHeight() - MenuBar.barHeight - top.getInt(editor) - (5 * (editor.lineHeight + 1) >> 1);
        Emulator.press(Emulator.FIRE);
        phone.setBounds(phone.left, phone.top + room, phone.getWidth(), phone.getHeight2());
        editor = EditorTest.edit(phone);
        assertEquals(2, editor.lastVisible);
        // Up from the first row wraps to the last two rows; the upper one is Bob.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.UP);
        tapRow(editor, 0, 0);
        assertEquals("Bob Sample   (+1 202 555 0142)", editor.getText());
        // Down past the last row wraps to the first two; the lower one is Alice's second.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        tapRow(editor, 1, 0);
        assertEquals("Alice Example   (+44 7700 900001)", editor.getText());
        // Scrolled down one row, a typed letter lists the matches from the first again.
        Emulator.press(Emulator.DOWN);
        EditorTest.tap('2');
        tapRow(editor, 0, 0);
        assertEquals("Alice Example   (+44 20 7946 0001)", editor.getText());
        Emulator.press(Emulator.FIRE);
    }
}
