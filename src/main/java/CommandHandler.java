/*
 * Handles the screen and item commands. The return command on a screen switches back to the main
 * canvas, and an out-of-memory error there is shown as an alert. A null item command closes an
 * open editor, sends a home-page request on the active slot and returns to the canvas. clearEntry
 * empties the active slot's field text and resets its cursor.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class CommandHandler implements CommandListener, ItemCommandListener {
    
    /**
     * Clear the currently focused text field
     */
    static void clearEntry() {
	if (THJava.fields[THJava.activeSlot] != null) {
	    THJava.fields[THJava.activeSlot].address = BitmapFont.toUtf8Bytes("");
	    THJava.fields[THJava.activeSlot].cursor = 0;
	}
    }

    public final void commandAction(Command command, Displayable screen) {
	try {
	    if (command == THJava.returnCommand) {

		GameCanvas.setCanvas(THJava.canvas);
	    }
	} catch (OutOfMemoryError e) {
	    THJava.showAlert(THJava.outOfMemoryText, null);
	}
    }

    public final void commandAction(Command c, Item item) {
	if (c == null) {
	    // The editor is closed only when text input is on and bit 0x2000 of the active slot's
	    // input flags is set.
	    if (THJava.textInput && (Input.flagsBySlot[THJava.activeSlot] & 0x2000) != 0) {
		THJava.closeEditor();
	    }
	    THJava.sendCommand(THJava.activeSlot, Request.buildRequest("www.homepage.example"), 0);
	    GameCanvas.setCanvas(THJava.canvas);
	}
    }

}
