import javax.microedition.lcdui.Graphics;

/** Arrow
 *  A scroll bar. Its bounds are set to the thumb before paint(); the position is kept in view
 *  pixels, so the content scroll is position * content size / view size.
 */
final class Arrow extends Element {

	private int position = 0;

	Arrow(int x, int y, int w, int h) {
		setBounds(x, y, w, h);
	}

	final int getPosition() {
		return position;
	}

	final void setPosition(int p) {
		position = p;
	}

	/** Draws the thumb at its bounds, shifted by (dx, dy). */
	final void paint(Graphics g, int dx, int dy) {
		int color = g.getColor();
		int w = getWidth();
		int h = getHeight2();
		if (w > 0 && h > 0) {
			g.setColor(0xb8c6d9);
			g.fillRect(left + dx, top + dy, w, h);
			g.setColor(0x7f9db9);
			g.drawRect(left + dx, top + dy, w - 1, h - 1);
		}
		g.setColor(color);
	}

	/** Draws a 9 x 9 arrow button at (x, y): dir 5 points up, 6 down. */
	static void draw(Graphics g, int x, int y, int dir) {
		int color = g.getColor();
		g.setColor(0xe0dfe3);
		g.fillRect(x, y, 9, 9);
		g.setColor(0x7f9db9);
		g.drawRect(x, y, 8, 8);
		g.setColor(0x4d6185);
		if (dir == 5) {
			g.fillTriangle(x + 4, y + 2, x + 1, y + 6, x + 7, y + 6);
		} else {
			g.fillTriangle(x + 4, y + 6, x + 1, y + 2, x + 7, y + 2);
		}
		g.setColor(color);
	}
}
