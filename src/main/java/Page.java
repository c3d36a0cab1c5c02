import javax.microedition.lcdui.Graphics;

/** Page
 *  A run of text drawn with the bitmap font that is current when it is drawn (FontMarker
 *  switches it). y is the baseline. kind 1 is a link: a click sends its click tag.
 *  Command 7 joins two texts with a zero byte (kind 4); only the first one is drawn.
 */
final class Page extends Element {

	byte[] text;

	/** Per-glyph position data, handed to BitmapFont.drawBytes as its offsets. */
	byte[] tail = null;

	/** 1 when the text is registered under a name id (command 89). */
	byte hasName = 0;

	/** Find-in-page highlight: 0 normal, otherwise drawn on a highlight background. */
	byte screenState = 0;

	private byte style;

	Page(int x, int y, byte[] text, Alert page, byte style, byte align) {
		this.text = text;
		this.page = page;
		this.style = style;
		BitmapFont f = ScriptRunner.activeFont;
		int n = visibleLength(text);
		setBounds(x, y - f.getAscent(style), n == text.length ? f.measureBytes(text, style) : f.measureBytesLimited(text, 0, n, style, 0), f.getHeight(style));
	}

	/** The length of the text before the first zero byte. */
	private static int visibleLength(byte[] t) {
		int n = 0;
		while (n < t.length && t[n] != 0) n++;
		return n;
	}

	final void refresh() {
		Graphics g = ScriptRunner.graphics;
		BitmapFont f = ScriptRunner.activeFont;
		int x = left - page.getScrollX();
		int y = top - page.getScrollY();
		if (screenState != 0) {
			int color = g.getColor();
			g.setColor(0xffff00);
			g.fillRect(x, y, getWidth(), getHeight2());
			g.setColor(color);
		}
		int n = visibleLength(text);
		if (n == text.length) {
			f.drawBytes(g, text, x, y + f.getAscent(style), style, tail, (byte) 0);
		} else if (n > 0) {
			f.drawBytesRange(g, text, 0, n, x, y + f.getAscent(style), style, tail, (byte) 0);
		}
	}

	final boolean handleClick(int x, int y) {
		if (kind != 1 || !contains(x, y)) return false;
		int owner;
		// A key owned by another handler consumes the click with no action.
		if ((owner = Input.targetSession()) >= 0 && owner != THJava.activeSlot) {
			return true;
		}
		if (Request.busy) return true;
		String response;
		if (!(response = openLookup(0, this)).equals("")) {
			THJava.sendCommand(THJava.activeSlot, response, 0);
		}
		return true;
	}
}
