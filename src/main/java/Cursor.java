/**
 * The current operation or prompt form (bookmark copy/move, offline SMS, Tell a Friend, the
 * server's prompt dialogs), and the state shared by these operations. While an operation is
 * current, slot flag 0x80 is set and the tab shows its title.
 *
 * Types: 7 offline SMS (text = number), 8 Tell a Friend, 12/13/14 the server dialog types 2/3/4
 * (value = dialog text, index = initial choice): 12 asks for a text, 13 for a number starting at
 * index, 14 for a password.
 */
final class Cursor {
    /** The active operation. */
    static Cursor current = null;
    /** State 0..5 of the active operation. */
    static int state = 0;
    /** Entry indices, 16 bits each, the newest in the low bits; -1 = none. */
    static int position = -1;
    /** The item of a copy or move operation. */
    static Cursor selectedTarget = null;
    /** The input handler to release before the language changes. */
    static TextInputField activeInput = null;

    final int type;
    String value = null;
    int index = 0;
    String text = null;
    LocalString title = null;
    /** For a copy or move: the item, and whether it is copied rather than moved. */
    ActionItem target = null;
    boolean copy = false;
    /** The form while it is shown: the SMS number (0) and message (1), or a prompt's answer (0). */
    WidgetScreen form = null;

    Cursor(int type) {
        this.type = type;
    }

    /** Strings id of the tooltip for a field of the current form, or -1. */
    static int findIndex(Element e) {
        // The message field of the SMS form hints "Add Info" (119); the number field has none.
        if (current != null && current.form != null && e == current.form.fields[1]) {
            return 119;
        }
        return -1;
    }

    /**
     * Makes this the current operation of the active slot: a server prompt (12 to 14) shows its
     * text on the tab, an offline message its number. Each shows its form, which ends another one
     * still shown. A new page (command 1), "Send" (100) or "Cancel" (2) ends it. In states 4 and 5
     * (the text and password prompts) Enter in the editor sends the answer.
     */
    void execute() {
        if (type == 8) {
            title = Strings.getString(110);
        } else if (type >= 12 && value != null) {
            title = new LocalString(value);
        } else if (type == 7 && text != null) {
            title = new LocalString(text);
        } else {
            title = Strings.getString(57);
        }
        if (current != null && current.form != null) {
            current.finish(false);
        }
        state = type == 12 ? 4 : type == 14 ? 5 : 0;
        current = this;
        Input.flagsBySlot[THJava.activeSlot] |= 0x80;
        openForm();
        THJava.canvas.repaint();
    }

    /**
     * The form over the page, built as the bookmark form is (WidgetScreen). The SMS form: the
     * phone number, a field of type 9 with the contacts as suggestions (type 7 starts with text),
     * and the message. A prompt: the server's text and under it the answer's field (type 8 masks
     * a password). "Send" (120) gives 100, "Cancel" (20) gives 2. While a field has the focus,
     * the tooltip worker (type 7) shows its hint (findIndex).
     */
    private void openForm() {
        GameCanvas c = THJava.canvas;
        WidgetScreen f = new WidgetScreen(c.bufferWidth, c.bufferHeight);
        if (type < 12) {
            f.addFields(new String[] {type == 7 ? text : "", ""}, new int[] {9, 3});
        } else {
            f.addFields(new String[] {type == 13 ? String.valueOf(index) : ""}, new int[] {type == 14 ? 8 : 3});
            BitmapFont font = ScriptRunner.activeFont;
            TextField field = f.fields[0];
            int y = field.top;
            f.addComponent(new ColorFill(0));
            String lines = AppUtils.insertLineBreaks(value, field.getWidth(), font, (byte)1) + "\n";
            for (int end; (end = lines.indexOf('\n')) >= 0; lines = lines.substring(end + 1)) {
                f.addComponent(new Page(field.left, y + font.getAscent(0), BitmapFont.toUtf8Bytes(lines.substring(0, end)), f.getBackground(), (byte)0, (byte)0));
                y += font.getHeight(0);
            }
            field.setBounds(field.left, y + 8, field.getWidth(), field.getHeight2());
        }
        form = f;
        ScriptRunner.currentScreen = f.getScreen();
        setKeys();
        AppUtils.startWorker((byte)7);
        c.setRepaint(true);
        c.resetView();
    }

    /** The form's soft keys; the editor puts them back when it closes over the form. */
    void setKeys() {
        MenuBar.instance.setMenuText(Strings.getString(120), 100, 0);
        MenuBar.instance.setMenuText(Strings.getString(20), 2, 1);
    }

    /**
     * Ends the operation (100 with send, 2 without): the page comes back with its soft keys. With
     * send a prompt's answer goes to the server as a field value (<tf>), and the SMS form's
     * number and message go to the phone's messaging ("sms:" as the call list of type 38 does;
     * callState guards it the same way).
     */
    void finish(boolean send) {
        WidgetScreen f = form;
        form = null;
        if (current == this) {
            current = null;
            state = 0;
        }
        Input.flagsBySlot[THJava.activeSlot] &= ~0x80;
        if (f == null) {
            THJava.canvas.repaint();
            return;
        }
        AppUtils.stopWorker();
        ScriptRunner.currentScreen = f.owner;
        MenuBar.instance.setMenuText(Strings.getString(19), 1, 0);
        MenuBar.instance.setMenuText(Strings.getString(39), 0, 1);
        MenuBar.setScreen(null);
        if (send && type >= 12) {
            String answer = BitmapFont.decodeUtf8(f.fields[0].address);
            THJava.sendCommand(THJava.activeSlot, "<tf," + Integer.toHexString(answer.length()) + "," + answer + ">\r\n", 2);
        } else if (send) {
            String number = BitmapFont.decodeUtf8(f.fields[0].address).trim();
            String message = BitmapFont.decodeUtf8(f.fields[1].address);
            if (THJava.callState == 1) {
                try {
                    ++THJava.callState;
                    THJava.midlet.platformRequest("sms:" + number + (message.length() > 0 ? "?body=" + message : ""));
                } catch (Exception e) {
                }
                THJava.callState = 1;
            }
        }
        WidgetScreen.showPage();
    }
}
