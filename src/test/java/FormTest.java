/*
 * Tests form handling against the in-process server on port 18202: text and password fields,
 * drop-down lists, check boxes and radios, image size and saved login data. Each test opens an
 * example page and moves the focus down with Pages.focus, which counts from the element now
 * focused. FIRE opens an editor or list, keys are typed by multi-tap, and FIRE closes it again.
 * Submitted values come back from the server as text lines, and the tests search those lines.
 * Saved form data lives in THJava.registry under key "7", and the tests check it after a popup
 * asks to save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Forms: fields, lists, check boxes, image size, stored form data (J09, J10, J12, J13, J14). */
public class FormTest {
    @BeforeClass
    public static void start() throws Exception {
        Pages.start(18202);
    }

    @Test
    public void j10FillFieldsAndSubmit() throws Exception {
        // The first search finds the first text field; the second search, made from that field,
        // finds the next one below.
        assertTrue(Pages.open("form.example"));
        Pages.focus(TextField.class, 0);
        Emulator.press(Emulator.FIRE);
        // Key 2, the multi-tap pause, then key 3 give "ad"; the password field's "4" gives "g".
        Pages.type("2 3");
        Emulator.press(Emulator.FIRE);
        Pages.focus(TextField.class, 0);
        Emulator.press(Emulator.FIRE);
        Pages.type("4");
        Emulator.press(Emulator.FIRE);
        // A wait before moving on to the submit button.
        Thread.sleep(500);
        Pages.focus(Button.class, 0);
        Emulator.press(Emulator.FIRE);
        assertTrue(Pages.waitTitle("Submitted: form.example"));
        String text = Pages.text();
        assertTrue(text, text.indexOf("Text = ad (sent)") >= 0);
        assertTrue(text, text.indexOf("Password = g (sent)") >= 0);
    }

    @Test
    public void j10EmptyFieldSendsNothing() throws Exception {
        assertTrue(Pages.open("empty.example"));
        Pages.focus(TextField.class, 0);
        Emulator.press(Emulator.FIRE);
        // FIRE on the field opens the editor; FIRE again closes it with nothing typed.
        assertTrue(TextInputField.current != null);
        Emulator.press(Emulator.FIRE);
        // An empty field sends nothing: the slot has no request and Request.busy stays false.
        assertNull(Request.requests[THJava.activeSlot]);
        assertFalse(Request.busy);
    }

    @Test
    public void j12ChooseDropDownOption() throws Exception {
        assertTrue(Pages.open("list.example"));
        Pages.focus(ListBox.class, 0);
        Emulator.press(Emulator.FIRE);
        assertTrue(GameCanvas.activeScreen instanceof ScrollableMenu);
        // DOWN moves to the second option. Choosing it reloads the page, and the page reports
        // option B with index 1.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue(Pages.waitTitle("list.example"));
        Thread.sleep(500);
        String text = Pages.text();
        assertTrue(text, text.indexOf("Chosen in Choice: list.example B (1)") >= 0);
    }

    @Test
    public void j12ChosenRowOfATwoRowListIsInView() throws Exception {
        assertTrue(Pages.open("rows.example"));
        // The second list box below the current focus.
        Pages.focus(ListBox.class, 1);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Thread.sleep(500);
        assertTrue(Pages.waitTitle("rows.example"));
        // The page comes back with C, the last row, chosen; the box is made two rows tall.
        ListBox list = (ListBox) Pages.find(ListBox.class, 1);
        assertEquals(2, list.selectedIndex);
        // The box is shrunk to two text rows, twice the font height, plus 2 pixels for the border.
        // The check then asks whether the chosen row is drawn inside that height.
        list.setBounds(list.left, list.top, list.getWidth(), 2 * ScriptRunner.getFont(0, false).getHeight((byte) 0) + 2);
        Pages.focus(ListBox.class, 1);
        // Pages.shows paints the canvas and looks inside the box, border left out, for colour
        // 0x316ac5.
        assertTrue(Pages.shows(list, 0x316ac5));
    }

    @Test
    public void j12LongDropDownOpensWithItsLastOptionShown() throws Exception {
        assertTrue(Pages.open("list.example"));
        ListBox list = (ListBox) Pages.find(ListBox.class, 0);
        for (int i = 0; i < 30; i++) {
            // Thirty more options make the drop-down longer than one screen; the last one is then
            // selected.
            list.items.addElement(new LocalString("Option " + i));
        }
        list.selectedIndex = (short) (list.items.size() - 1);
        Pages.focus(ListBox.class, 0);
        Emulator.press(Emulator.FIRE);
        ScrollableMenu menu = (ScrollableMenu) GameCanvas.activeScreen;
        java.lang.reflect.Field offset = ScrollableMenu.class.getDeclaredField("scrollOffset");
        java.lang.reflect.Field rows = ScrollableMenu.class.getDeclaredField("visibleCount");
        offset.setAccessible(true);
        rows.setAccessible(true);
        // The last page is shown whole, the chosen last option on its bottom row.
        assertEquals(list.items.size(), offset.getInt(menu) + rows.getInt(menu));
        // Closes the drop-down so the next test starts without it.
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void j13CheckBoxAndRadio() throws Exception {
        assertTrue(Pages.open("check.example"));
        TextLabel check = (TextLabel) Pages.focus(TextLabel.class, 0);
        Emulator.press(Emulator.FIRE);
        assertTrue(check.checked);
        TextLabel radio2 = (TextLabel) Pages.focus(TextLabel.class, 1);
        Emulator.press(Emulator.FIRE);
        assertTrue(radio2.checked);
        // TextLabel 1 in document order is the first radio, which turns off when the second is
        // checked.
        assertFalse(((TextLabel) Pages.find(TextLabel.class, 1)).checked);
        Thread.sleep(500);
        Pages.focus(Button.class, 0);
        Emulator.press(Emulator.FIRE);
        assertTrue(Pages.waitTitle("Submitted: check.example"));
        String text = Pages.text();
        assertTrue(text, text.indexOf("Check = on (sent)") >= 0);
        assertTrue(text, text.indexOf("Radio 2 = on (sent)") >= 0);
        assertTrue(text, text.indexOf("Radio 1 = off") >= 0);
    }

    @Test
    public void j14ImageSize() throws Exception {
        assertTrue(Pages.open("image.example"));
        Pages.focus(SpriteImage.class, 0);
        // A press, a repeat and a release, sent straight to the canvas, bring up a menu on the
        // image after 300 ms.
        THJava.canvas.keyPressed(Emulator.FIRE);
        THJava.canvas.keyRepeated(Emulator.FIRE);
        THJava.canvas.keyReleased(Emulator.FIRE);
        Thread.sleep(300);
        assertTrue(GameCanvas.activeScreen instanceof ScrollableMenu);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, ((ScrollableMenu) GameCanvas.activeScreen).selected);
        Emulator.press(Emulator.FIRE);
        String size = THJava.canvas.getWidth() + "x" + THJava.canvas.getHeight();
        // Choosing row 1 loads a page titled with the canvas size, such as "Image 240x320".
        assertTrue(Pages.title(), Pages.waitTitle("Image " + size));
    }

    @Test
    public void j09SaveFormData() throws Exception {
        assertTrue(Pages.open("stand-in/login"));
        Pages.focus(TextField.class, 0);
        Emulator.press(Emulator.FIRE);
        Pages.type("2");
        Emulator.press(Emulator.FIRE);
        Pages.focus(TextField.class, 0);
        Emulator.press(Emulator.FIRE);
        Pages.type("3");
        Emulator.press(Emulator.FIRE);
        Thread.sleep(500);
        Pages.focus(Button.class, 0);
        Emulator.press(Emulator.FIRE);
        Thread.sleep(500);
        // After submitting, a TextPopup asks about the typed data; the message lists the title and
        // focus to help if it fails.
        assertTrue(Pages.title() + " " + GameCanvas.focusedItem + " " + GameCanvas.activeScreen, GameCanvas.activeScreen instanceof TextPopup);
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Pages.waitTitle("Submitted: stand-in/login"));
        // The left soft key stored the data under key "7" as name "a", value "d", status 2.
        Entry saved = Registry.find("7");
        assertEquals("a", saved.name);
        assertEquals("d", saved.value);
        assertEquals(2, saved.status);
    }

    @Test
    public void j09ChangeStoredFormData() throws Exception {
        // Stores an entry under key "7" before the page opens, so submitting differs from what is
        // stored and the popup appears.
        THJava.registry.entries.put("7", new Entry("b", "c", (byte) 2));
        assertTrue(Pages.open("stand-in/login"));
        Pages.focus(TextField.class, 0);
        Emulator.press(Emulator.FIRE);
        Pages.type("3");
        Emulator.press(Emulator.FIRE);
        Thread.sleep(500);
        Pages.focus(Button.class, 0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> GameCanvas.activeScreen instanceof TextPopup);
        // The popup of strings 293/216: its left key saves the change.
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Pages.waitTitle("Submitted: stand-in/login"));
        // Saving replaces the stored name "b" with the newly typed "d".
        assertEquals("d", Registry.find("7").name);
    }
}
