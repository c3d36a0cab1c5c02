/*
 * Draws an image on a page, either from a CachedImage given directly or from one looked up by
 * resourceKey in the current screen the first time it is drawn or selected. decodeImage turns the
 * cached bytes into an Image once and stores it back in the CachedImage. refresh then draws it
 * plainly, cropped to its visible part, or tiled across its bounds. Clicks either open a
 * four-option menu, or run a lookup on the click point and send its response as a command.
 * requestSize reports a size back as a command.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteImage extends Element {

	private CachedImage imageData;
	/**
	 * Key passed to findImage when the image is loaded lazily.
	 */
	private long resourceKey;
	int scriptId;
	/**
	 * Set once imageData has been resolved. Until then, refresh and setSelected retry the lookup
	 * on each call.
	 */
	private boolean loaded = false;
	/**
	 * Tiled elements keep their own size and repeat the image instead of taking its width and
	 * height.
	 */
	boolean tiled = false;
	boolean hidden = false;
	boolean transparent = false;

	SpriteImage(int iLeft, int iTop, long resourceKey, Alert page, int sID) {
		super();
		reset();
		this.resourceKey = resourceKey;
		this.left = (short) iLeft;
		this.top = iTop;
		this.scriptId = sID;
		this.page = page;
	}

	SpriteImage(int iLeft, int iTop, CachedImage ci, Alert page) {
		super();
		reset();
		this.left = (short) iLeft;
		this.top = iTop;
		this.imageData = ci;
		if (this.imageData != null) {
			loaded = true;
			transparent = imageData.pinned;
		}
		setWidth(ci.width);
		setHeight(ci.height);
		this.page = page;
	}

	/**
	 * Clearing the selection just redraws the element. Setting it draws the outline in mode 3 with
	 * the decoded image.
	 */
	final void setSelected(boolean flag) {
		if (!flag) {
			refresh();
			return;
		}

		if (!loaded) {
			imageData = ScriptRunner.currentScreen.findImage(resourceKey);
			if (imageData == null)
				return;
			transparent = imageData.pinned;
			if (!tiled) {
				setWidth(imageData.width);
				setHeight(imageData.height);
			}
			loaded = true;
			// Only on the first load, an element lying entirely outside the page bounds is left
			// undrawn.
			if (top > page.bounds.bottom || bottom < page.bounds.top
					|| left > page.bounds.right || right < page.bounds.left) {
				return;
			}
		} else if (imageData == null)
			return;
		try {
			Image i;
			if ((i = decodeImage(imageData)) != null)
				THJava.canvas.drawOutline(this, 3, i);
		} catch (OutOfMemoryError e) {
			THJava.showAlert(THJava.outOfMemoryText, null);
			return;
		}
	}

	final void refresh() {
		Graphics g = ScriptRunner.graphics;
		Image i;
		Rect r;
		Rect r2;
		if (!loaded) {
			imageData = ScriptRunner.currentScreen.findImage(resourceKey);
			if (imageData == null)
				return;
			transparent = imageData.pinned;
			if (!tiled) {
				setWidth(imageData.width);
				setHeight(imageData.height);
			}
			loaded = true;
			if (top > page.bounds.bottom || bottom < page.bounds.top
					|| left > page.bounds.right || right < page.bounds.left) {
				return;
			}
		} else if (imageData == null)
			return;

		r = null;
		r2 = null;
		// Decoding happens before drawing, so a null image skips all drawing below.
		i = decodeImage(imageData);
		boolean repaintBug = false;
		int cropX = 0;
		int cropY = 0;
		int sin = page.getScrollX(); // scroll x
		int siy = page.getScrollY(); // scroll y

		if (i != null) {
			// The crop path is taken when the decoded image and the element differ by more than
			// one pixel in either dimension, on platformKind 6 with a non-inverted canvas.
			if ((Math.abs(i.getWidth() - getWidth()) > 1 || Math.abs(i
					.getHeight()
					- getHeight2()) > 1)
					&& !THJava.canvas.inverted
					&& RecordUtil.platformKind == 6) {
				repaintBug = true;
			}
		}

		if (!tiled && repaintBug) {
			ScriptRunner.saveClip();
			try {
				r2 = new Rect(page.bounds);
				r2.top = Math.max(r2.top, top);
				r2.bottom = Math.min(r2.bottom, bottom);
				r2.left = (short) Math.max(r2.left, left);
				r2.right = (short) Math.min(r2.right, right);
				r2.translateX(sin);
				r2.translateY(siy);
				ScriptRunner.graphics.clipRect(left - sin, top - siy, getWidth(),
						getHeight2());
				r = Alert.intersect(new Rect(g.getClipX(), g.getClipY(), g
						.getClipWidth(), g.getClipHeight()), r2);

				if (r != null) {
					// cropX and cropY are the offsets of the visible region inside the element,
					// measured from its top-left corner.
					cropX = r.left + sin - left;
					int temp;
					// align the crop origin to a multiple of 4 pixels
					if ((temp = (cropY = r.top + siy - top) & 3) > 0) {
						cropY -= temp;
						r.setHeight(r.getHeight() + temp);
					}
					if ((temp = cropX & 3) > 0) {
						cropX -= temp;
						r.setWidth(r.getWidth() + temp);
					}
				}
			} finally {
				ScriptRunner.restoreClip();
				// If nothing intersected, the whole element rectangle is used.
				if (r == null) {
					r = new Rect(left, top, getWidth(), getHeight2());
				}
			}

			// An empty visible region draws nothing.
			if (r.getWidth() <= 0 || r.getHeight() <= 0)
				return;
			try {
				i = THJava.cropImage(i, cropX, cropY, r.getWidth(), r
						.getHeight());
			} catch (OutOfMemoryError e) {
				THJava.showAlert(THJava.outOfMemoryText, null);
			} catch (Exception e) {
			}
		}

		if (i != null) {
			if (!tiled) {
				if (!repaintBug) {
					// On platformKind 6 with an inverted canvas, the area is filled white under
					// the image first.
					if (THJava.canvas.inverted
							&& RecordUtil.platformKind == 6) {
						int savedColor = g.getColor();
						g.setColor(0xffffff);
						g.fillRect(left - sin, top - siy, getWidth(),
								getHeight2());
						g.drawImage(i, left - sin, top - siy, 0);
						g.setColor(savedColor);
					} else {
						g.drawImage(i, left - sin, top - siy, 0);
					}
				} else {
					// The cropped piece is drawn at its offset inside the element.
					g.drawImage(i, left - sin + cropX, top - siy + cropY, 0);
				}
				return;
			}

			int sw = i.getWidth();
			int sh = i.getHeight();
			// A zero tile size would make the tiling loops below never advance.
			if (sw == 0 || sh == 0)
				return;

			r2 = new Rect(page.bounds);
			// clip image by parent's clip rect as well
			r2.top = Math.max(r2.top, top);
			r2.bottom = Math.min(r2.bottom, bottom);
			r2.left = (short) Math.max(r2.left, left);
			r2.right = (short) Math.min(r2.right, right);

			ScriptRunner.saveClip();
			g.clipRect(left - sin, top - siy, getWidth(), getHeight2());

			r2.translateX(sin);
			r2.translateY(siy);

			r = Alert.intersect(new Rect(g.getClipX(), g.getClipY(), g
					.getClipWidth(), g.getClipHeight()), r2);

			if (r != null) {
				// Phase of the visible area within the tile grid. For example, with sw 16 and the
				// area starting 40 pixels into the element, drawX is 8, so the first tile starts 8
				// pixels left of r.left.
				int drawX = (r.left + sin - left) % sw;
				int drawY = (r.top + siy - top) % sh;

				int maxW = r.getWidth();
				int maxH = r.getHeight();
				// A partial first tile needs one more tile width to still reach the right edge.
				if (drawX != 0)
					maxW += sw;
				if (drawY != 0)
					maxH += sh;
				int n;
				drawY = r.top - drawY;
				// The <= bounds draw one extra row and column, and the clip trims the overflow.
				for (n = 0; n <= maxH; n += sh) {
					int m;
					int tileX = r.left - drawX;
					for (m = 0; m <= maxW; m += sw) {
						g.drawImage(i, tileX, drawY, Graphics.LEFT
								| Graphics.TOP);
						tileX += sw;
					}
					drawY += sh;
				}
			}
			ScriptRunner.restoreClip();
		}
	}

	/**
	 * Without image data the click is not handled. Inside the bounds, the click is always
	 * consumed.
	 */
	final boolean handleClick(int x, int y) {
		int session;

		if (imageData == null)
			return false;

		if (contains(x, y)) {
			if ((session = Input.targetSession()) >= 0 && session != THJava.activeSlot) {
				return true;
			}

			// When pending flag bit 1 is set, the click only clears it and opens the menu, with
			// this as the listener. No lookup is run.
			if ((GameCanvas.pendingFlags & 1) == 1) {
				GameCanvas.pendingFlags &= ~1;
				if (imageData != null && !Request.busy) {
					ScrollableMenu sm = new ScrollableMenu(new LocalString[] {
							Strings.getString(79), Strings.getString(80),
							Strings.getString(81), Strings.getString(82) },
							Strings.getString(41),
							0, 4, THJava.activeSlot);
					sm.listener = this;
					sm.onShow();
				}
				return true;
			}

			if (Request.busy)
				return true;
			String response;

			int abx = left - page.getScrollX();
			int aby = top - page.getScrollY();
			drawSelection(ScriptRunner.graphics, abx, aby, getWidth(), getHeight2());

			// shrink the hotspot to the clicked point
			short old_left = left;
			short old_right = right;
			int old_top = top;
			int old_bottom = bottom;
			// The bounds are collapsed to the click point while openLookup runs, and restored
			// after it returns.
			left = (short) x;
			top = y;
			right = (short) x;
			bottom = y;
			// An empty response sends nothing.
			if (!(response = openLookup(scriptId, this)).equals("")) {
				THJava.sendCommand(THJava.activeSlot, response, 0);
			}

			// restore all the fields of the hotspot to the value it was before
			// click-testing.
			left = old_left;
			top = old_top;
			right = old_right;
			bottom = old_bottom;
			return true;
		}

		return false;
	}

	/**
	 * A solid yellow frame under a dotted black one gives a yellow and black dashed outline. The
	 * stroke is reset to solid afterwards.
	 */
	static void drawSelection(Graphics g, int x, int y, int width, int height) {
		g.setColor(0xffff00);
		g.drawRect(x, y, width - 1, height - 1);

		g.setColor(0x000000);
		g.setStrokeStyle(Graphics.DOTTED);
		g.drawRect(x, y, width - 1, height - 1);
		g.setStrokeStyle(Graphics.SOLID);
	}

	/**
	 * Returns ci.image if it is already set; otherwise it decodes ci.data and stores the result. A
	 * failed decode stores null, so the next call tries again. With no data it returns null and
	 * leaves ci unchanged.
	 */
	private static Image decodeImage(CachedImage ci) {
		Image i = null;
		if (ci.image == null) {
			if (ci.data != null) {
				try {
					try {
						i = Image.createImage(ci.data, 0, ci.data.length);
					} catch (OutOfMemoryError e) {
						THJava.showAlert(THJava.outOfMemoryText, null);
						// After an out-of-memory error, it retries once through
						// loadImageFromBytes.
						i = loadImageFromBytes(ci.data);
					}
				} catch (Exception e) {
				}
				ci.image = i;
			}
		} else {
			i = ci.image;
		}
		return i;
	}

	/**
	 * Mode 1 sends the full canvas size, mode 2 only the width, mode 3 only the height; any other
	 * mode sends 0 and 0.
	 */
	public final void requestSize(int mode) {
		int width, height;

		width = 0;
		height = 0;
		if (1 == mode) {
			width = THJava.canvas.getWidth();
			height = THJava.canvas.getHeight();
		} else if (2 == mode) {
			width = THJava.canvas.getWidth();
		} else if (3 == mode) {
			height = THJava.canvas.getHeight();
		}
		// With a tag ending "<mc,5,7>\r\n", s becomes ",5,7" and the emitted line
		// "<mp,5,7,width,height>\r\n".
		String s = this.toMcTag();
		s = s.substring(s.indexOf("<mc,") + 3);
		s = s.substring(0, s.length() - 3);
		s = "<mp" + s + "," + width + "," + height + ">\r\n";
		THJava.sendCommand(THJava.activeSlot, s, 0);
	}

	/**
	 * @return Image read from the MIDlet suite, or null if it cannot be
	 *         loaded
	 * @param filename
	 *            resource name inside the MIDlet suite
	 */
	public static Image loadImage(String filename) {

		Image img = null;
		try {
			img = Image.createImage(filename);
		} catch (Exception e) {
		}
		return img;
	}

	/**
	 * Returns null if decoding fails. An out-of-memory error also shows the alert.
	 */
	public static Image loadImageFromBytes(byte[] data) {
		Image img = null;
		try {
			img = Image.createImage(data, 0, data.length);
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
			THJava.showAlert(THJava.outOfMemoryText, null);
		}
		return img;
	}
}
