import java.util.Vector;

/** Document
 *  The root visual component containing a book page. It holds the pages and cached images
 *  and forwards events to the first page.
 */
public final class Document {
	
	public Alert firstPage, lastPage;
	
	private Vector images;
	public Vector sprites;
	public Vector overlays;
	
	// Visible text clip rect
	public Rect clip;
	
	public int contentHeight;
	private boolean indented = false;
	
	String name;
	
	// Author-provided display name
	String title = null;
	
	byte[] data = null;
	byte[][][] tiles = null;
	
	public byte type = 0;
	
	public byte mode = 0;
	
	Rect viewport;
	
	public int scale = 1;
	
	public long lastUsed = 0;
	
	public boolean dirty = false;
	
	public int contentWidth;
	
	public ActionItem icon = null;
	
	// Total size announced by command 1
	int expectedSize = 0;
	
	// The request item the page was loaded for (Request.pendingItem of the slot)
	Object source = null;
	
	// Radio buttons of the page (TextLabel)
	Vector radioGroup;
	
	// The screen this document was opened from
	Document owner = null;
	
	/** Create a new document of the given type */
	Document(byte _type) {
		type = _type;
		// Create dynamic tables
		images = new Vector();
		sprites = new Vector();
		overlays = new Vector();
		radioGroup = new Vector();
			
		clip = new Rect(0, 0, 200, 200);
		viewport = new Rect();
	}
	
	/** *** Page lookup */
	
	final Alert pageAt(int _page) {
		// Page 0 has no page. Levels deeper than the last page resolve to the last page.
		if (_page == 0) return null;
		if (_page > lastPage.depth) return lastPage;
		Alert cur = lastPage;
		// Walks up from the last page to the nearest ancestor whose level is below _page.
		while (true) {
			cur = cur.getParent();
			if (cur.depth < _page) return cur;
		}
	}
	
	/** Update the content height and rescale the vertical scroller */
	final void setContentHeight(int _height) {
		int old = contentHeight;
		contentHeight = _height;
		firstPage.contentHeight = contentHeight;
		Arrow b = null;
		int size = firstPage.elements.size();
		for (int i = 0; i < size; i++) {
			if (firstPage.elements.elementAt(i) instanceof Shape) {
				((Shape) firstPage.elements.elementAt(i)).setHeight(contentHeight);
				break;
			}
		}
		if (firstPage.depth > 0) b = firstPage.verticalScroll;
		else b = GameCanvas.verticalScroll;
		if (b != null) {
			// Keeps the scroll position proportional to the new height, so it must not be 0.
			// Example: 50 × 100 / 200 = 25.
			b.setPosition(b.getPosition() * old / contentHeight);
		}
	}
	
	/** Widen the document to its rightmost element and rescale the horizontal scroller */
	final void fitToContent() {
		int rightmost = THJava.canvas.contentWidth;
		Shape s = null;
		int size = firstPage.elements.size();
		for (int i = 0; i < size; i++) {
			if (s == null && firstPage.elements.elementAt(i) instanceof Shape) {
				s = (Shape) firstPage.elements.elementAt(i);
			}
			// Finds the rightmost edge among the first page's elements.
			if (((Element)firstPage.elements.elementAt(i)).right > rightmost) {
				rightmost = ((Element)firstPage.elements.elementAt(i)).right;
			}
		}
		// Only grows. Content no wider than the view leaves the size and scroller untouched.
		if (rightmost > THJava.canvas.contentWidth) {
			Arrow b = null;
			int old = contentWidth;
			contentWidth = rightmost;
			firstPage.contentWidth = contentWidth;
			if (s != null) {
				s.setWidth(contentWidth);
			}
			if (firstPage.depth > 0) b = firstPage.horizontalScroll;
			else b = GameCanvas.horizontalScroll;
			if (b != null) {
				// Example: position 40, old 240, new 480 gives position 20.
				b.setPosition(b.getPosition() * old / contentWidth);
			}
		}
	}
	
	/** Insert an element or page */
	final void insert(Element e) {
		if (e instanceof Alert) {
			Alert t = (Alert) e;
			// A level-0 page starts a new tree and must be inserted before any other element.
			if (t.depth == 0) {
				firstPage = t;
				lastPage = t;
			} else {
				// A deeper page becomes a child of the last page.
				if (t.depth > lastPage.depth) {
					lastPage.add(e);
					lastPage.addElement(e);
					t.setParent(lastPage);
					lastPage = t;
					return;
				}
				// Walk up the pages until the parent of the new one is found
				do {
					lastPage = lastPage.getParent();
				} while (lastPage.depth >= t.depth);
				// Now lastPage == parent to the new alert, so insert
				lastPage.add(e);
				lastPage.addElement(e);
				t.setParent(lastPage);
				lastPage = t;
			}
		} else {
			// Plain elements always attach to the most recently inserted page.
			lastPage.add(e);
			lastPage.addElement(e);
		}
	}
	
	/** Calls trim() on sub-structures to reclaim unused space. */
	final void trim() {
		images.trimToSize();
		sprites.trimToSize();
		try {
			if (firstPage != null)
				firstPage.trim();
		} catch (OutOfMemoryError oe) {
			THJava.recoverMemory();
		} catch (Exception e) { }
	}
	
	final void addImage(CachedImage i) {
		images.addElement(i);
	}
	
	final void clearImages() {
		int size = images.size();
		for (int i = 0; i < size; i++) {
			CachedImage cache = (CachedImage) images.elementAt(i);
			// Only entries that still keep raw data lose their decoded image. Entries without data
			// keep theirs.
			if (cache.image == null || cache.data == null) continue;
			cache.image = null;
		}
	}
	
	/** Forward a click to the first page */
	public final void handleClick(int xParam, int yParam) {
		if (firstPage != null) firstPage.handleClick(xParam, yParam);
	}
	
	/** Try to find an image in the dynamic array */
	final CachedImage findImage(long id) {
		int size = images.size();
		for (int i = 0; i < size; i++) {
			CachedImage img = (CachedImage) images.elementAt(i); 
			// The search stops at the first empty or id-0 entry, so entries after it are never
			// found.
			if (img == null || img.id == 0) return null;
			if (img.id == id) return img;
		}
		return null;
	}

	/** Drop cached images from the end until enough memory is free.
	 */
	final void trimCache(int newMin) {
		try {
			int size = images.size();
			// Images are dropped from the end until enough memory is free or the list is empty.
			while (THJava.freeMemory() < newMin && size > 0) {
				// Collect on every fifth entry
				if (size % 5 == 0) System.gc();
				CachedImage ci = (CachedImage) images.elementAt(--size);
				ci.image = null;
				ci.data = null;
				images.removeElementAt(size);
			}
		} catch (Exception e) {
		}
		System.gc();
	}
	
	public final void setName(String _name) {
		name = _name;
	}
	
	public final String getName() {
		return name;
	}
	
	public final void setTitle(String _title) {
		title = _title;
	}
	
	public final String getTitle() {
		if (title == null) return "";
		else return title;
	}
	
	/** Update the page and clip bounds, shifted below the tab bar when it is shown. */
	final void setBounds(int x, int y, int w, int h) {
		if (firstPage != null) {
			// The page is shifted below the tab bar only while tabs are shown and bit 1 of the
			// current document's flags is clear.
			if (THJava.canvas.displayMode != 0 && (Input.flagsBySlot[THJava.activeSlot] & 1) == 0) firstPage.setViewBounds(x, y + TabBar.itemHeight, w, h);
			else firstPage.setViewBounds(x, y, w, h);
		}			
		if (THJava.canvas.displayMode != 0 && (Input.flagsBySlot[THJava.activeSlot] & 1) == 0) clip.set(x, y + TabBar.itemHeight, w, h);
		else clip.set(x, y, w, h);
	}
	
	/** Redraw the first page */
	public final void redraw(boolean _setFocus, boolean focus) {
		if (firstPage != null) {
			GameCanvas.inRedraw = true;
			GameCanvas.redrawPending = false;
			if (_setFocus)
				firstPage.setSelected(focus);
			else
				firstPage.refresh();
			setViewport(0, 0, THJava.canvas.bufferWidth, THJava.canvas.bufferHeight);
			GameCanvas.inRedraw = false;
		}
	}
	
	/** Redraw the first page */
	final void redrawAll() {
			GameCanvas.inRedraw = true;
			GameCanvas.redrawPending = false;
			if (firstPage != null) {
				// Lock 0 is held while the first page repaints.
				AppUtils.acquire(0);
				try {
					if (GameCanvas.selectionMode && THJava.canvas.displayMode == 0) {
							firstPage.setSelected(false);
					} else {
						if (firstPage != null)
							firstPage.refresh();
					}
				} finally {
					AppUtils.release(0);
				}
				setViewport(0, 0, THJava.canvas.bufferWidth, THJava.canvas.bufferHeight);
			}
			GameCanvas.inRedraw = false;
	}
	
	final void setViewport(int x, int y, int w, int h) {
		viewport.set(x, y, w, h);
	}
	
	final void toggleIndent() {
		if (THJava.canvas.displayMode == 0) {
			// The indented flag keeps the adjustment from being applied twice in the same tab
			// mode.
			if (indented) {
				contentHeight += TabBar.itemHeight + 2;
				indented = false;
			}
		} else {
			if (!indented) {
				contentHeight -= TabBar.itemHeight + 2;
				indented = true;
			}
		}
	}
}
