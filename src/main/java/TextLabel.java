/*
 * Draws a form's check box or radio button into the page and handles clicks on it. refresh paints
 * the control at its page position minus the page's scroll offsets, using the shared
 * ScriptRunner.graphics. handleClick flips a check box, or checks a radio button after unchecking
 * every other checked member of the current screen's radioGroup. It then repaints inside
 * page.beginPaint/endPaint and sends the tag from openLookup when that tag is non-empty.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** TextLabel
 *  A check box (command 26) or radio button (command 27) of a form. A click toggles it (a radio
 *  button unchecks the other radio buttons of the document) and sends its click tag.
 */
final class TextLabel extends Element {

	/**
	 * Read by refresh to decide whether to draw the mark; cleared from outside when another radio
	 * button of the group is clicked.
	 */
	boolean checked;

	/**
	 * Selects both the shape (square with tick or circle with dot) and the click rule (toggle or
	 * exclusive).
	 */
	private boolean checkBox;

	TextLabel(int x, int y, int w, int h, byte[] label, boolean checked, Alert page, boolean checkBox, Object unused, int unknown) {
		setBounds(x, y, w, h);
		this.checked = checked;
		this.page = page;
		this.checkBox = checkBox;
		kind = 1;
	}

	final void refresh() {
		Graphics g = ScriptRunner.graphics;
		// Bounds are in page coordinates, so a top of 120 with scroll 100 draws at y 20.
		int x = left - page.getScrollX();
		int y = top - page.getScrollY();
		int w = getWidth();
		int h = getHeight2();
		// Saved here and restored at the end so the caller's drawing color survives.
		int color = g.getColor();
		if (checkBox) {
			g.setColor(0xffffff);
			g.fillRect(x, y, w, h);
			g.setColor(0x1c5180);
			g.drawRect(x, y, w - 1, h - 1);
			if (checked) {
				g.setColor(0x21a121);
				// The tick is two pairs of lines, the second one pixel higher, giving a two-pixel
				// stroke; for w = h = 12 at (0,0) it runs (2,6) to (5,9) to (9,2).
				g.drawLine(x + 2, y + (h >> 1), x + (w >> 1) - 1, y + h - 3);
				g.drawLine(x + (w >> 1) - 1, y + h - 3, x + w - 3, y + 2);
				g.drawLine(x + 2, y + (h >> 1) - 1, x + (w >> 1) - 1, y + h - 4);
				g.drawLine(x + (w >> 1) - 1, y + h - 4, x + w - 3, y + 1);
			}
		} else {
			g.setColor(0xffffff);
			// One less than the size keeps the outline inside the bounds, as drawRect does.
			g.fillArc(x, y, w - 1, h - 1, 0, 360);
			g.setColor(0x1c5180);
			g.drawArc(x, y, w - 1, h - 1, 0, 360);
			if (checked) {
				g.setColor(0x21a121);
				g.fillArc(x + 2, y + 2, w - 5, h - 5, 0, 360);
			}
		}
		g.setColor(color);
	}

	final boolean handleClick(int x, int y) {
		// Only a miss returns false; every other path consumes the click.
		if (!contains(x, y)) return false;
		int session;
		// A key owned by another handler consumes the click with no action.
		if ((session = Input.targetSession()) >= 0 && session != THJava.activeSlot) {
			return true;
		}
		if (Request.busy) return true;

		if (checkBox) {
			checked = !checked;
		} else if (!checked) {
			Vector group = ScriptRunner.currentScreen.radioGroup;
			int size = group.size();
			for (int i = 0; i < size; i++) {
				TextLabel other = (TextLabel) group.elementAt(i);
				if (other != this && other.checked) {
					other.checked = false;
					// Each cleared button is repainted through its own page, since a group member
					// may sit on another page.
					other.page.beginPaint();
					other.refresh();
					other.page.endPaint();
				}
			}
			checked = true;
		}
		page.beginPaint();
		refresh();
		page.endPaint();

		String response;
		// An empty tag from openLookup means nothing is sent.
		if (!(response = openLookup(0, this)).equals("")) {
			THJava.sendCommand(THJava.activeSlot, response, 0);
		}
		return true;
	}
}
