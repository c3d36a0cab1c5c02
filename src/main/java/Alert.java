import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Alert
 *  A page or frame of a document. It holds its elements and sub-pages in drawing order
 *  (elements) and the ones that take clicks and focus in a second list (order).
 *  The frame rectangle is in the content coordinates of the parent page. The children are placed
 *  at the frame's left/top plus their offset, and are moved by the frame's own scroll when drawn.
 *  A top-level page (depth 0) scrolls with the canvas.
 */
final class Alert extends Element {

	int id;

	/** Nesting level: 0 for a top-level page. */
	int depth;

	/** 1 when the stream's level value was 5000 or more. */
	byte hitMode = 0;

	int contentWidth;
	int contentHeight;

	/** Drawing list: every element and sub-page in insertion order. */
	Vector elements;

	/** Click and focus list: the elements with kind != 0, sub-pages included. */
	Vector order;

	/** Visible area in the content coordinates of the children, kept up to date while drawing. */
	Rect bounds;

	/** Scroll bars of a frame (depth > 0). Top-level pages use the canvas ones. */
	Arrow verticalScroll = null;
	Arrow horizontalScroll = null;

	// View rectangle of a top-level page in buffer coordinates
	private Rect view;

	// Clip saved by beginPaint
	private int savedClipX, savedClipY, savedClipWidth, savedClipHeight;

	Alert(int id, int x, int y, int width, int height, int contentWidth, int contentHeight, int level) {
		setBounds(x, y, width, height);
		this.id = id;
		this.contentWidth = contentWidth;
		this.contentHeight = contentHeight;
		depth = level;
		elements = new Vector();
		order = new Vector();
		bounds = new Rect(x, y, width, height);
		view = new Rect(x, y, width, height);
		if (level > 0) {
			verticalScroll = new Arrow(right - 4, top, 5, height);
			horizontalScroll = new Arrow(left, bottom - 4, width, 5);
		}
	}

	final void add(Element e) {
		elements.addElement(e);
	}

	/** Elements that take clicks (kind != 0) also go into the click and focus list. */
	final void addElement(Element e) {
		if (e.kind != 0) order.addElement(e);
	}

	final Alert getParent() {
		return page;
	}

	final void setParent(Alert p) {
		page = p;
	}

	/** The descendant frame with this id, or null. */
	final Alert childAt(int frameId) {
		int size = elements.size();
		for (int i = 0; i < size; i++) {
			Object o = elements.elementAt(i);
			if (o instanceof Alert) {
				Alert a = (Alert) o;
				if (a.id == frameId) return a;
				if ((a = a.childAt(frameId)) != null) return a;
			}
		}
		return null;
	}

	/** The topmost element of this page whose bounds contain (x, y). */
	final Element hitTest(int x, int y, int frameId) {
		for (int i = elements.size() - 1; i >= 0; i--) {
			Element e = (Element) elements.elementAt(i);
			if (!(e instanceof Alert) && e.contains(x, y)) return e;
		}
		return null;
	}

	/**
	 *  The form fields stored under key (TextField.dataId), sub-pages included: the text of a
	 *  password field (type 5) gives out.value, any other field gives out.name. Each field's value
	 *  tag is appended to tag. Returns false when no field has this key.
	 */
	final boolean lookup(int key, Entry out, StringBuffer tag) {
		boolean found = false;
		int size = elements.size();
		for (int i = 0; i < size; i++) {
			Object o = elements.elementAt(i);
			if (o instanceof Alert) {
				if (((Alert) o).lookup(key, out, tag)) found = true;
			} else if (o instanceof TextField && ((TextField) o).dataId == key) {
				TextField field = (TextField) o;
				String text = BitmapFont.decodeUtf8(field.address);
				if (field.fieldType == 5) out.value = text;
				else out.name = text;
				tag.append(field.describe());
				found = true;
			}
		}
		return found;
	}

	/** Offset to subtract from the children's coordinates when drawing. */
	final int getScrollX() {
		if (page == null) return -THJava.canvas.offsetX;
		return page.getScrollX() + ownScroll(horizontalScroll, contentWidth, getWidth());
	}

	final int getScrollY() {
		if (page == null) return -THJava.canvas.offsetY;
		return page.getScrollY() + ownScroll(verticalScroll, contentHeight, getHeight2());
	}

	/** The frame's own scroll, kept between 0 and content - view. */
	private static int ownScroll(Arrow bar, int content, int viewSize) {
		if (bar == null || content <= viewSize || viewSize <= 0) return 0;
		int s = bar.getPosition() * content / viewSize;
		if (s > content - viewSize) s = content - viewSize;
		if (s < 0) s = 0;
		return s;
	}

	/** Sets the view of a top-level page, in buffer coordinates. */
	final void setViewBounds(int x, int y, int w, int h) {
		view.set(x, y, w, h);
		updateBounds();
	}

	/** The intersection of a and b as a new Rect, or null when they do not overlap. */
	static Rect intersect(Rect a, Rect b) {
		int l = Math.max(a.left, b.left);
		int t = Math.max(a.top, b.top);
		int r = Math.min(a.right, b.right);
		int btm = Math.min(a.bottom, b.bottom);
		if (l > r || t > btm) return null;
		return new Rect(l, t, r - l + 1, btm - t + 1);
	}

	/** Recomputes bounds from the view (top-level) or from the frame and the parent's bounds. */
	private boolean updateBounds() {
		if (page == null) {
			bounds.set(view.left + getScrollX(), view.top + getScrollY(), view.getWidth(), view.getHeight());
			return true;
		}
		int dx = getScrollX() - page.getScrollX();
		int dy = getScrollY() - page.getScrollY();
		Rect parentArea = new Rect(page.bounds);
		parentArea.translateX(-dx);
		parentArea.translateY(-dy);
		Rect r = intersect(new Rect(left + dx, top + dy, getWidth(), getHeight2()), parentArea);
		if (r == null) {
			bounds.set(left + dx, top + dy, 0, 0);
			return false;
		}
		bounds.set(r.left, r.top, r.getWidth(), r.getHeight());
		return true;
	}

	/** Narrows the clip to the visible part of this frame (and of its parents). */
	private void clipTo(Graphics g) {
		if (page != null) {
			page.clipTo(g);
			g.clipRect(left - page.getScrollX(), top - page.getScrollY(), getWidth(), getHeight2());
		}
	}

	final void refresh() {
		paintElements(false, false);
	}

	final void setSelected(boolean selected) {
		paintElements(true, selected);
	}

	private void paintElements(boolean select, boolean selected) {
		Graphics g = ScriptRunner.graphics;
		if (!updateBounds()) return;
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		if (page != null) {
			g.clipRect(left - page.getScrollX(), top - page.getScrollY(), getWidth(), getHeight2());
		}
		int size = elements.size();
		for (int i = 0; i < size; i++) {
			Element e = (Element) elements.elementAt(i);
			if (select) e.setSelected(selected);
			else e.refresh();
		}
		if (!select && page != null) paintScrollBars(g);
		g.setClip(cx, cy, cw, ch);
	}

	/** A frame whose content is larger than the frame shows a thumb along the right or bottom edge. */
	private void paintScrollBars(Graphics g) {
		int x = left - page.getScrollX();
		int y = top - page.getScrollY();
		int w = getWidth();
		int h = getHeight2();
		if (contentHeight > h && h > 0) {
			int thumb = Math.max(h * h / contentHeight, 6);
			int pos = ownScroll(verticalScroll, contentHeight, h) * h / contentHeight;
			verticalScroll.setBounds(x + w - 5, y + pos, 5, thumb);
			verticalScroll.paint(g, 0, 0);
		}
		if (contentWidth > w && w > 0) {
			int thumb = Math.max(w * w / contentWidth, 6);
			int pos = ownScroll(horizontalScroll, contentWidth, w) * w / contentWidth;
			horizontalScroll.setBounds(x + pos, y + h - 5, thumb, 5);
			horizontalScroll.paint(g, 0, 0);
		}
	}

	/** Offers the click to the clickable entries, the topmost first. Sub-pages take only clicks inside their frame. */
	final boolean handleClick(int x, int y) {
		if (page != null) {
			if (!contains(x, y)) return false;
			x += getScrollX() - page.getScrollX();
			y += getScrollY() - page.getScrollY();
		}
		for (int i = order.size() - 1; i >= 0; i--) {
			if (((Element) order.elementAt(i)).handleClick(x, y)) return true;
		}
		return false;
	}

	/** The click tag of a frame; a top-level page has none. */
	final String describe() {
		if (page == null) return null;
		return toMcTag();
	}

	final void trim() {
		elements.trimToSize();
		order.trimToSize();
		int size = elements.size();
		for (int i = 0; i < size; i++) {
			Object o = elements.elementAt(i);
			if (o instanceof Alert) ((Alert) o).trim();
		}
	}

	/** Before an element of this page is drawn on its own: clip to the page's visible area. */
	final void beginPaint() {
		Graphics g = ScriptRunner.graphics;
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipWidth = g.getClipWidth();
		savedClipHeight = g.getClipHeight();
		updateBounds();
		clipTo(g);
	}

	/** After the element was drawn: restore the clip and show the buffer. */
	final void endPaint() {
		ScriptRunner.graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
		THJava.canvas.repaint();
	}
}
