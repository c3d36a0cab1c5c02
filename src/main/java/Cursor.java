/**
 * The current operation or prompt form (bookmark copy/move, offline SMS, Tell a Friend, the
 * server's prompt dialogs), and the state shared by these operations. While an operation is
 * current, slot flag 0x80 is set and the tab shows its title.
 *
 * Types: 7 offline SMS (text = number), 8 Tell a Friend, 12/13/14 the server dialog types 2/3/4
 * (value = dialog text, index = initial choice).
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

    Cursor(int type) {
        this.type = type;
    }

    /** Strings id of the tooltip for a field of the current form, or -1. */
    static int findIndex(Element e) {
        // The prompt forms hold no fields with tooltips yet.
        return -1;
    }

    /**
     * Makes this the current operation of the active slot. The page under it is its form: a
     * server prompt (12 to 14) shows its text on the tab, an offline message its number. A new
     * page (command 1) or the end of the form (id 100) ends it.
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
        state = 0;
        current = this;
        Input.flagsBySlot[THJava.activeSlot] |= 0x80;
        THJava.canvas.repaint();
    }
}
