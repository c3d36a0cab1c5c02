import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** J30 Tell a Friend: the Cursor 8 form (number with contacts, message), sent as "sms:". */
public class TellAFriendTest {
    static final int PORT = 18901;
    /** The addresses the program handed to the platform (the emulator logs each one). */
    static final List<String> platformRequests = new Vector<String>();

    @BeforeClass
    public static void startProgram() throws Exception {
        System.setProperty("pim.contacts", "contacts.txt");
        standin.StandInServer.start(PORT, true);
        Emulator.start(PORT);
        Message.addListener((level, title, text, e) -> {
            String prefix = "MIDlet requests that the device handle the following URL: ";
            if (text != null && text.startsWith(prefix)) {
                platformRequests.add(text.substring(prefix.length()));
            }
        });
    }

    /** The start page's "Tell a Friend" row (Favorites panel) opens the form. */
    static Cursor open() throws Exception {
        PanelsTest.startPage(2);
        PanelsTest.focus("Tell a Friend");
        Emulator.press(Emulator.FIRE);
        Cursor c = Cursor.current;
        assertEquals(8, c.type);
        assertSame(c.form.getScreen(), ScriptRunner.currentScreen);
        assertEquals(9, c.form.fields[0].fieldType);
        return c;
    }

    @Test
    public void j30TellAFriendSendsTheMessageToAContact() throws Exception {
        Cursor c = open();
        Document startPage = c.form.owner;
        // The number from the contacts (the editor leaves only the number), then the message.
        EditorTest.edit(c.form.fields[0]);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertNull(TextInputField.current);
        TextInputField editor = EditorTest.edit(c.form.fields[1]);
        editor.setText("Hello");
        Emulator.press(Emulator.FIRE);
        // Back on the form, "Send" (120) is on the left soft key again.
        assertEquals(100, MenuBar.instance.getMenuAction(0));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> platformRequests.size() == 1);
        assertTrue(platformRequests.get(0).matches("sms:\\+[0-9 ]+\\?body=Hello"));
        assertNull(Cursor.current);
        assertSame(startPage, ScriptRunner.currentScreen);
        assertEquals(0, Input.flagsBySlot[THJava.activeSlot] & 0x80);
    }

    @Test
    public void j30PickedNumberIsReadableOverAPage() throws Exception {
        assertTrue(Pages.open("friend.example"));
        MenuTest.choose(1110);
        TextField number = Cursor.current.form.fields[0];
        EditorTest.edit(number);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // Away from the start page too the box is white; the number on it is black.
        assertTrue(Pages.shows(number, 0xFFFFFF));
        assertTrue(Pages.shows(number, 0x000000));
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void cancelEndsTheFormUnsent() throws Exception {
        int before = platformRequests.size();
        Document startPage = open().form.owner;
        Emulator.press(Emulator.SOFT_RIGHT);
        assertNull(Cursor.current);
        assertSame(startPage, ScriptRunner.currentScreen);
        Thread.sleep(300);
        assertEquals(before, platformRequests.size());
    }
}
