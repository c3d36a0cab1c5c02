import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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

    @Test
    public void j11ChosenContactPutsItsNumberInTheField() throws Exception {
        // The stream makes no type-9 field; one takes the place of the page's text field.
        TextField text = EditorTest.field(4);
        Alert page = ScriptRunner.currentScreen.firstPage;
        TextField phone = new TextField(text.left, text.top, text.getWidth(), text.getHeight2(), 9, 2, new byte[0], page, false, 30, 0, THJava.activeSlot);
        page.elements.setElementAt(phone, page.elements.indexOf(text));
        TextInputField editor = EditorTest.edit(phone);
        // One row per number: Alice has two.
        assertEquals(4, editor.suggestionCount);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals("Alice Example   (+44 7700 900001)", editor.getText());
        Emulator.press(Emulator.FIRE);
        assertNull(TextInputField.current);
        assertEquals("+44 7700 900001", BitmapFont.decodeUtf8(phone.address));
    }
}
