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
	// Does nothing when the focused slot has no field.
	if (THJava.fields[THJava.focusIndex] != null) {
	    THJava.fields[THJava.focusIndex].text = BitmapFont.toUtf8Bytes("");
	    THJava.fields[THJava.focusIndex].cursor = 0;
	}
    }

    public final void commandAction(Command command, Displayable screen) {
	try {
	    if (command == THJava.returnCommand) {

		GameCanvas.show(THJava.screen);
	    }
	} catch (OutOfMemoryError e) {
	    THJava.showAlert(THJava.outOfMemoryMessage, (Alert)null);
	}
    }

    public final void commandAction(Command c, Item item) {
	// Only a null command is handled. It closes an editor in mode 0x2000 first, then opens the
	// home URL in the focused slot and shows the main screen.
	if (c == null) {
	    if (THJava.textInput && (Input.modes[THJava.focusIndex] & 0x2000) != 0) {
		THJava.closeEditor();
	    }
	    THJava.openUrl(THJava.focusIndex, Request.makeUrl("www.homepage.example"));
	    GameCanvas.show(THJava.screen);
	}
    }

}
