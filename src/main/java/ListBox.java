/*
 * Shows a list of styled text items, either as an open list or as a collapsed drop-down that shows
 * only the selected item. The constructor turns a packed byte buffer into three parallel vectors:
 * item text, style byte and sprite tables. It also tracks the tallest row those items need.
 * refresh paints from those vectors and the current selectedIndex. A click inside the bounds opens
 * a ScrollableMenu on this list, and describe reports the mode and selection as a tag line.
 */
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListBox extends Element {

	// item strings
	Vector items = new Vector();
	/**
	 * Holds one style byte per parsed item, at the same index as items. The value is masked to
	 * 0..127.
	 */
	Vector itemStyles = new Vector();
	/**
	 * Holds one byte[][][] per item, or null when the item has no sprite entries. The [0] and [1]
	 * arrays have the same length.
	 */
	Vector itemSprites = new Vector();
	/**
	 * Tallest row height seen so far: the style-0 font height, raised by each item's style height
	 * and by its sprite line height.
	 */
	int maxHeight;
	// true if in non-expanded state
	boolean dropDown;
	// index of selected item
	short selectedIndex;

	ActionListener listener;
	byte defaultStyle;
	BitmapFont textFont = ScriptRunner.activeFont;
	/**
	 * A non-null font switches drawing to the platform font path and stops per-item styles from
	 * being used. The constructor leaves it null, so the bitmap font is used.
	 */
	Font font = null;

	/**
	 * Instantiates a new list box.
	 */
	public ListBox(int x, int y, int width, int height,
			byte[] itemText, int selectedItem, Alert p, boolean dropDown) {
		super();

		this.dropDown = dropDown;

		// Seeded before parsing, because parseItems only ever raises it.
		maxHeight = textFont.getHeight((byte) 0);

		if (itemText != null)
			parseItems(itemText);

		setBounds(x, y, width, height);

		this.selectedIndex = (short) selectedItem;
		this.page = p;
		this.kind = 1;
		listener = null;
		font = null;
		// Stays -1 unless set elsewhere; refresh does not read it.
		defaultStyle = -1;
	}

	/**
	 * Each record is a style byte, a length-prefixed UTF-8 string, a sprite count, that many
	 * sprite entries, and then one terminating byte. Any exception stops parsing quietly and keeps
	 * the items already read. The item being read may then have text and style but no sprite slot,
	 * which is why refresh checks i < itemSprites.size().
	 */
	private void parseItems(byte[] itemText) {
		byte[][][] sprites;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(itemText);

			// At least two bytes must remain (style plus length), so a lone trailing byte ends the
			// loop.
			while (bais.available() > 1) {
				byte style = (byte) (bais.read() & 0x7F);
				byte[] itemBytes = new byte[readLength(bais)];
				bais.read(itemBytes);
				LocalString item = null;
				try {
					// If decoding fails, null is still added so the indexes stay aligned.
					item = new LocalString(new String(itemBytes, "UTF-8"));
				} catch (Exception e) {
				}
				items.addElement(item);
				itemStyles.addElement(new Byte(style));
				maxHeight = Math.max(maxHeight, textFont.getHeight(style));

				int size = readLength(bais);
				sprites = null;

				// [0] holds the commands, [1] the images
				if (size > 0)
					sprites = new byte[2][size][];
				for (int j = 0; j < size; j++) {
					byte tagType = (byte) (bais.read() & 0x7f);
					int charStart = readLength(bais);
					// The command array is the tag byte followed by charStart bytes. For example,
					// tag 3 with charStart 4 gives a 5-byte array.
					sprites[0][j] = new byte[charStart + 1];
					sprites[0][j][0] = tagType;

					bais.read(sprites[0][j], 1, charStart);
					int imgSize = readLength(bais);
					if (imgSize > 0) {
						sprites[1][j] = new byte[imgSize];
						bais.read(sprites[1][j]);
					} else {
						sprites[1][j] = null;
					}
				}
				itemSprites.addElement(sprites);
				maxHeight = Math.max(maxHeight, AppUtils
						.maxLineHeight(textFont, sprites));
				// skip terminating zero
				bais.skip(1);
			}
			itemSprites.trimToSize();
			itemStyles.trimToSize();
		} catch (Exception e) {
		}

	}

	/**
	 * Reads a variable-length integer and rejects negative values or values larger than the bytes
	 * left. This keeps every array allocated from a length within the buffer's size.
	 */
	private static int readLength(ByteArrayInputStream bais) throws Exception {
		long len = ScriptRunner.readVarIntStream(bais);
		if (len < 0 || len > bais.available())
			throw new IllegalArgumentException();
		return (int) len;
	}

	/*
	 * Refresh the image of this listbox.
	 */
	final void refresh() {
		// save a refence to the graphics context for speed
		Graphics g = ScriptRunner.graphics;

		BitmapFont cache;
		int left;
		int top;
		int width;
		int height;

		cache = ScriptRunner.getFont(0, false);
		left = this.left - page.getScrollX();
		top = this.top - page.getScrollY();
		width = getWidth();
		height = getHeight2();

		// backup color for restoration later
		int savedColor = g.getColor();

		if (font != null) {
			g.setFont(font);
		}

		byte curStyle = 0;
		if (!dropDown) {
			g.setColor(0xffffff);

			if (font != null) {
				g.fillRect(left, top, width, height);
			} else {
				GameCanvas
						.fillBox(left, top, width, height, g);
			}

			g.setColor(0x7f9db9);
			g.drawRect(left, top, width - 1, height - 1);

			g.setColor(0xf6f6f6);
			// clip to inside boundaries of listbox
			ScriptRunner.saveClip();
			g.clipRect(left, top, width, height);

			int nbItems = items.size();
			// number of items that can be displayed
			int dispItems = height / cache.getHeight((byte) 0);
			int yPos = 0;
			// index of first item to be displayed
			int baseItem = 0;

			if (selectedIndex >= dispItems) {
				// Puts the selection near the middle row. With 5 rows and selectedIndex 7,
				// baseItem is 7-5+2+1 = 5, so the shown rows are 5..9 and the selection is the
				// third row.
				baseItem = selectedIndex - dispItems + (dispItems / 2) + 1;
			}

			// range offset to first item to be displayed
			baseItem = Math.max(Math.min(baseItem, nbItems - dispItems), 0);

			LocalString item = null;
			// Draws every item from baseItem onward; the clip set above hides the ones below the
			// box.
			for (int i = baseItem; i < nbItems; i++) {
				item = (LocalString) items.elementAt(i);
				// use per item style
				if (font == null && i < itemStyles.size())
					curStyle = ((Byte) itemStyles.elementAt(i)).byteValue();
				// fill in a box
				int savedColorX = 0x000000;
				if (selectedIndex == i) {
					g.setColor(0x316ac5);

					if (font != null) {
						g.fillRect(left + 1, top + 1 + yPos, width - 3, font.getHeight());
					} else {
						GameCanvas.fillBox(left + 1, top + 1 + yPos,
								width - 3, cache.getHeight(curStyle) + 1, g);
					}

					// draw selected text in other color...
					savedColorX = 0xffffff;
				}

				// Black text normally, white on the blue selection bar.
				g.setColor(savedColorX);
				if (font != null) {
					item.draw(g, left + 3, top + 1 + yPos, null,
							Graphics.LEFT | Graphics.TOP);
					yPos += font.getHeight();
				} else if (i < itemSprites.size()
						&& itemSprites.elementAt(i) != null) {
					AppUtils.drawLines(g, cache,
							(byte[][][]) itemSprites.elementAt(i), left + 3, top
									+ 1 + yPos, (byte) 0);
					yPos += AppUtils.maxLineHeight(cache,
							(byte[][][]) itemSprites.elementAt(i));
				} else {
					item.draw(g, left + 3, top + 1 + yPos, cache, 0);
					yPos += cache.getHeight(curStyle);
				}
			}
			ScriptRunner.restoreClip();
		} else {
			// selected element
			LocalString item;
			// An empty list shows a single-space placeholder.
			item = (items.size() > 0) ? ((LocalString) items
					.elementAt(selectedIndex)) : new LocalString(" ");

			if (font == null && selectedIndex < itemStyles.size())
				curStyle = ((Byte) itemStyles.elementAt(selectedIndex))
						.byteValue();

			g.setColor(0xffffff); // white fill
			if (font != null) {
				g.fillRect(left, top, width, height);
			} else {
				GameCanvas.fillBox(
						left, top, width, height, g);
			}
			g.setColor(0x7f9db9);
			g.drawRect(left, top, width - 1, height - 1);
			// draw the custom drop arrow
			g.drawLine(left + width - height, top, left + width - height, top
					+ height - 1);
			AppUtils.fillGradient(g, left + width - height + 1, top + 1,
					height - 2, height - 2, 0xffc3c3c3, 0xff4b4b4e, 0, 0, 0); // gray
			// boundaries
			AppUtils.drawArrow(ScriptRunner.graphics, left + width - height + 1, top
					+ 1, height - 2, height - 2);

			// clip to inside boundaries of listbox
			ScriptRunner.saveClip();
			// The text clip stops before the arrow button.
			g.clipRect(left, top, width - height, height);
			g.setColor(0x000000); // black font
			if (font != null) {
				item
						.draw(g, left + 2, top + 2, null, Graphics.LEFT
								| Graphics.TOP);
			} else if (selectedIndex < itemSprites.size()
					&& itemSprites.elementAt(selectedIndex) != null) {
				AppUtils.drawLines(g, cache,
						(byte[][][]) itemSprites.elementAt(selectedIndex),
						left + 2, top + 1, (byte) 0);
			} else {
				item.draw(g, left + 2, top + 1, cache, 0);
			}
			ScriptRunner.restoreClip();
		}

		// Outlines this element when the canvas display mode is non-zero and hover is available.
		if (THJava.canvas.displayMode != 0
				&& GameCanvas.hasHover) {
			THJava.canvas.drawOutline(this, 0, null);
		}

		// restore original color
		g.setColor(savedColor);
	}

	/**
	 * Returns true when the click is consumed: another session is targeted, a request is busy, or
	 * an unpaused click inside opens the menu. Otherwise it returns false.
	 */
	final boolean handleClick(int tmpX, int tmpY) {
		int session;
		if ((session = Input.targetSession()) >= 0 && session != THJava.activeSlot) {
			return true;
		}

		if (Request.busy)
			return true;

		if (!GameCanvas.paused && contains(tmpX, tmpY)) {

			ScrollableMenu sm = new ScrollableMenu(this, THJava.activeSlot);
			sm.onShow();
			return true;
		}

		return false;
	}

	final String describe() {
		StringBuffer sb = new StringBuffer();
		// With dropDown false and index 2, the tag is followed by "<lm,2>\r\n".
		sb.append(toMcTag()).append(dropDown ? "<dm," : "<lm,").append(
				selectedIndex).append(">\r\n");
		return sb.toString();
	}
}
