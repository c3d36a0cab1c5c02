/** Element
 *  A generic visual object with bounds and a reference to the Alert it is part of.
 */
class Element {
	/** Reference to the host page. */ 
	Alert page;
	
	byte kind = 0;
	
	// Element bounds
	short left;
	int top;
	short right;
	int bottom;
	
	void refresh() { }
	
	final void reset() {
		left = 0;
		top = 0;
		// Bounds are inclusive, so this reset gives a width and height of 0.
		right = -1;
		bottom = -1;
	}
	
	final void setRect(Rect to) {
		left = to.left;
		top = to.top;
		right = to.right;
		bottom = to.bottom;
	}
	
	final void setBounds(int _left, int _top, int _width, int _height) {
		left = (short) _left;
		top = _top;
		// right and bottom are the last pixel inside: left 10, width 20 gives right 29. Horizontal
		// values are truncated to short.
		right = (short) (left + _width - 1);
		bottom = top + _height - 1;
	}
	
	final void setWidth(int width) {
		this.right = (short) (left + width - 1);
	}
	
	final void setHeight(int height) {
		bottom = top + height - 1;
	}
	
	final int getWidth() {
		return right - left + 1;
	}
	
	final int getHeight2() {
		return bottom - top + 1;
	}
	
	void setSelected(boolean selected) { }
	
	boolean handleClick(int xParam, int yParam) { return false; }
	
	/** Generate an MC tag */
	final String toMcTag() {
		// Pages at level 0 have no tab-bar offset.
		int offset = (page.depth == 0) ? 0 : TabBar.itemHeight;
		int v = page.top - offset;
		// The element centre, relative to the page's left edge and to the page top below the tab
		// bar. The tag ends with CRLF.
		return ScriptRunner.buildPositionTag() + "<mc," + ((left + right >> 1) - page.left) + "," + 
			(((top + bottom >> 1) - (TabBar.itemHeight) - v)) + "," + page.left + "," + v + "," + page.id + ">\r\n";
	}
	
	/** generate an EN tag */
	final String toEnTag() {
		int yPos = page.top;
		yPos = yPos - ((page.depth == 0) ? 0 : TabBar.itemHeight);
		return "<EN," + ((left + right >> 1) - page.left) + "," + (((top + bottom >> 1) - (TabBar.itemHeight)) - yPos) + "," + page.left + "," + yPos + "," + page.id + ">\r\n";
	}
	
	/** for drawn elements, return the beginning of a MC tag */
	String describe() {
		if (this instanceof Alert) {
			return ((Alert)this).describe();
		} else {
			return null;
		}
	}
	
	final boolean contains(int x, int y) {
		return x >= left && x <= right && y >= top && y <= bottom;
	}
	
	/**
	 *  Perform a lookup of object with key
	 *  return the lookup code
	 */
	public final String openLookup(int key, Element self) {
		boolean ok = false;
		String lookupResult = "";
		Entry entry = new Entry("", "", (byte) 0);
		StringBuffer result = new StringBuffer();
	
		// Lookup name
		Request.busy = true;
		THJava.interactiveLookup = false;
		// Key 0, or a key that is not found, skips the check and yields only the tag.
		if (key == 0 || !ScriptRunner.currentScreen.firstPage.lookup(key, entry, result)) {
			ok = true;
		} else {
			// Entry was found, compare it with the stored one
			Entry known = Registry.find(String.valueOf(key));			
			if (known == null) {
				THJava.interactiveLookup = true;
			}

			// The tag is returned directly when the stored entry matches with status 2 or higher,
			// or when the found entry has an empty name or value.
			if ((known != null && known.name.equals(entry.name) && known.value.equals(entry.value) && known.status >= 2) ||
				entry.value.equals("") || entry.value.length() == 0 ||
				entry.name.equals("") || entry.value.length() == 0) {
				ok = true;
			} else {
				// Show popup menu
				THJava.lookupElement = self;
				// These fields are kept for the popup's actions 160 and 161. In this branch the
				// result is empty.
				THJava.lookupEntry = entry;
				THJava.lookupText = result.toString();
				if (known != null && known.status != 0) {
					TextPopup.openWithTexts(Strings.getString(57), Strings.getString(293), Strings.getString(216), 160, Strings.getString(20), 161, THJava.activeSlot);
				} else {
					TextPopup.openWithTexts(Strings.getString(57), Strings.getString(290), Strings.getString(50), 160, Strings.getString(20), 161, THJava.activeSlot);
				}
			}
		}

		if (ok) {
			// Flag the current document
			if (!entry.value.equals("")) Input.flagsBySlot[THJava.activeSlot] |= 0x800;
			
			lookupResult = result.toString() + toMcTag();
		}
		return lookupResult;
	}
	
}
