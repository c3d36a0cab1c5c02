/** Rect
 *  A rectangle with inclusive edges, in the same layout as Element's bounds.
 */
final class Rect {

	short left;
	int top;
	short right;
	int bottom;

	Rect() {
	}

	Rect(int x, int y, int w, int h) {
		set(x, y, w, h);
	}

	Rect(Rect src) {
		left = src.left;
		top = src.top;
		right = src.right;
		bottom = src.bottom;
	}

	/** Same as Element.setBounds: the last pixel inside is x + w - 1. */
	final void set(int x, int y, int w, int h) {
		left = (short) x;
		top = y;
		right = (short) (x + w - 1);
		bottom = y + h - 1;
	}

	final int getWidth() {
		return right - left + 1;
	}

	final int getHeight() {
		return bottom - top + 1;
	}

	final void setWidth(int w) {
		right = (short) (left + w - 1);
	}

	final void setHeight(int h) {
		bottom = top + h - 1;
	}

	/** Moves the rectangle d pixels to the left (content to screen: d is the scroll). */
	final void translateX(int d) {
		left = (short) (left - d);
		right = (short) (right - d);
	}

	/** Moves the rectangle d pixels up. */
	final void translateY(int d) {
		top -= d;
		bottom -= d;
	}
}
