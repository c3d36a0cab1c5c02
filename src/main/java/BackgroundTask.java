import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Text entry in the phone's own editor (an lcdui TextBox), used where the canvas editor is not.
 * Three uses: a page field (types 4/5/7), the TextInputField of the slot (action = its mode + 1),
 * and a name asked by the file browser (codes 1, 8, 12: a new folder; 2, 13: the file name to
 * save under). The thread shows the box, waits for OK or Cancel, then hands the text on and gives
 * the display back to the canvas.
 */
final class BackgroundTask extends Thread implements CommandListener {
    /** Purpose of the editor: the TextInputField mode + 1, or a file-browser code. */
    static byte action = 0;
    /** Text that action 7 (mode 6) starts from. */
    static String text = null;
    /** Address picked from the restore list, opened when the app starts again. */
    static String pendingUrl = null;

    private TextField field = null;
    private boolean browser = false;
    private int slot;
    private final Command ok = new Command(Strings.getString(47).toString(), Command.OK, 1);
    private String result = null;
    private boolean done = false;

    {
        // Cancel is the one "back to the canvas" command, which CommandHandler answers.
        if (THJava.returnCommand == null) {
            THJava.returnCommand = new Command(Strings.getString(20).toString(), Command.CANCEL, 1);
        }
    }

    BackgroundTask(TextField field, int slot) {
        this.field = field;
        this.slot = slot;
    }

    BackgroundTask(int slot) {
        this.slot = slot;
    }

    BackgroundTask(int action, int slot) {
        BackgroundTask.action = (byte)action;
        this.browser = true;
        this.slot = slot;
    }

    public void run() {
        String initial = "";
        int maxSize = 0;
        int constraints = javax.microedition.lcdui.TextField.ANY;
        if (this.field != null) {
            this.field.busy = true;
            initial = BitmapFont.decodeUtf8(this.field.address);
            maxSize = this.field.maxLength;
            if (this.field.fieldType == 5) {
                constraints |= javax.microedition.lcdui.TextField.PASSWORD;
            }
        } else if (!this.browser && TextInputField.current != null) {
            initial = TextInputField.current.getText();
        }
        if (initial == null) {
            initial = "";
        }
        // A field without a limit still needs one for the TextBox.
        if (maxSize <= 0) {
            maxSize = 1024;
        }
        if (initial.length() > maxSize) {
            maxSize = initial.length();
        }
        TextBox box = new TextBox(Strings.getString(57).toString(), initial, maxSize, constraints);
        box.addCommand(this.ok);
        box.addCommand(THJava.returnCommand);
        box.setCommandListener(this);
        Display display = Display.getDisplay(THJava.midlet);
        display.setCurrent(box);
        synchronized (this) {
            while (!this.done) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        // Cancel has shown the canvas already (CommandHandler).
        GameCanvas.setCanvas(THJava.canvas);
        if (this.field != null) {
            this.field.busy = false;
            if (this.result != null) {
                this.field.address = BitmapFont.toUtf8Bytes(this.result);
                this.field.refresh();
                this.field.commit(this.result, false);
            }
        } else if (this.browser) {
            if (this.result != null && this.result.length() > 0) {
                if (action == 2 || action == 13) {
                    Downloader.fileName = this.result;
                    new Thread(new Downloader(1, (byte)(action == 2 ? 0 : 3), this.slot)).start();
                } else {
                    Downloader.createFolder(this.result, this.slot);
                }
            } else if (action == 13) {
                // No name for the favourites file: the export's folder list (kind 3) shows again,
                // also when it was asked from the export menu (type 39) after another list.
                Downloader.open((byte)3, this.slot);
            } else {
                Downloader.open(this.slot);
            }
        } else if (TextInputField.current != null) {
            if (this.result != null) {
                TextInputField.current.setText(this.result);
                TextInputField.current.confirm();
            } else {
                THJava.midlet.dispatch(this.slot, 92);
            }
        }
        THJava.canvas.repaint();
    }

    public void commandAction(Command c, Displayable d) {
        synchronized (this) {
            if (c == this.ok) {
                this.result = ((TextBox)d).getString();
            } else if (c == THJava.returnCommand) {
                new CommandHandler().commandAction(c, d);
            }
            this.done = true;
            this.notify();
        }
    }
}
