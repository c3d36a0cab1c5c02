/*
 * Base for modal screens laid over the canvas, filling the whole canvas by default. pushScreen
 * records the covered screen, the softkey labels and their actions, and saves the menu state.
 * dismiss reverses it: it restores those labels, then reactivates the parent screen or restores
 * the menu state. Subclasses override the empty paint, key, drag and event hooks.
 */
import javax.microedition.lcdui.Graphics;

class Screen extends Element {	
	
	Screen parent = null;
	int leftLabelId = 0, rightLabelId = 0;
	
	LocalString leftLabel = null;
	LocalString rightLabel = null;
	
	int mode = 0;

	
	Screen() {
		setBounds(0, 0, THJava.canvas.getWidth(), THJava.canvas.getHeight());
	}

	void paint(Graphics g) {
		
	}
	
	/** map a key to the game action (UP, FIRE etc) value 
	 *  Digits, '*' and '#' keep their key code; some keys are mapped to 8 (select).
	 */
	static int mapKey(int k) {
		int ret = 0;
		try {
			if (THJava.symbolMode) {
				if (k == -8) {
					ret = 8;
				} else {
					ret = GameCanvas.mapAction(THJava.canvas.translateKey(k));
				}
			} else {
				if ((k < '0' || k > '9') && k != '*' && k != '#') ret = THJava.canvas.getGameAction(k);
			}
		} catch (IllegalArgumentException ia) {		
		}
		// A key with no game action, or one that makes getGameAction throw, falls back to its raw
		// code.
		if (ret == 0) ret = k;
		if (THJava.enterKeySelects && !THJava.symbolMode && (k == '\n' || k == '\r')) {
			ret = 8;
		}
		if (THJava.softKeyMode && k == -5) {
				ret = 8;
		}
		return ret;
	}
	
	int getResult() {
		return -1;
	}	
	
	boolean handleKey(int k, boolean longPress) {
	  return false;
	}
	
	void handleEvent(int action) {
		
	}
	
	int dragStart = 0;
	int dragLast = 0;
	public boolean pressed = false;
	
	boolean handleDrag(int x, int y) {
		return false;
	}
	
	void handleRelease(int x, int y) {
		dragStart = 0;
	}
		
	void dismiss() {
		try {
		GameCanvas.activeScreen = null;
		if (this instanceof TextPopup) {
			// The dismissed popup's parent popup becomes the active one; any other parent leaves
			// no popup active.
			if (((TextPopup)TextPopup.active).parent instanceof TextPopup) {
				TextPopup.active = (TextPopup) ((TextPopup)TextPopup.active).parent;
			} else {
				TextPopup.active = null;
			}
		}
		if (leftLabel != null) MenuBar.instance.setMenuText(leftLabel, leftLabelId, 0);
		if (rightLabel != null) MenuBar.instance.setMenuText(rightLabel, rightLabelId, 1);
		if (parent == null) THJava.restoreMenuState();
		else GameCanvas.activeScreen = parent;
		if (THJava.symbolMode || THJava.softKeyMode) THJava.canvas.updateSoftkeys();
		THJava.canvas.repaint();
		} catch (Exception e) { }
	}
	
	/** Stores the current screen and softkey labels so they can be restored */
	final void pushScreen() {
		THJava.saveMenuState();
		// Records the covered screen and clears it, so the caller must set activeScreen to the new
		// screen.
		parent = GameCanvas.activeScreen;
		GameCanvas.activeScreen = null;
		leftLabel = MenuBar.instance.leftMenu;
		rightLabel = MenuBar.instance.rightMenu;
		leftLabelId = MenuBar.instance.getMenuAction(0);
		rightLabelId = MenuBar.instance.getMenuAction(1);
	}
	
	void onShow() {
		
	}
	
	void onHide() {
		
	}

}
