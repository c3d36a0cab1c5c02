/*
 * Renders and measures text with bitmap fonts whose pages are byte arrays supplied by a shared
 * FontLoader, and maintains the table of font record stores per pack. Each instance copies the
 * page arrays for one size, then mapChar and selectPage repoint fontData and currentPage as a side
 * effect, so every byte reader (readU8/readU16/readU32, readGlyphRecord, readGlyphMetrics) reads
 * whichever page the last of those calls chose; call order matters throughout. Drawing maps each
 * character to a glyph record, decodes its metrics into a FrameInfo, expands the bitmap into ARGB
 * pixels with bold and italic applied, clips it and paints it. The static methods scan record
 * store names to list which sizes exist for the base font and each pack, and delete stores that
 * are no longer kept.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class BitmapFont {

	/**
	 * Chosen once from AppUtils.platform: 1 or 2 when one of two marker substrings is found, else
	 * 0. Only platform 0 paints through drawRGB; the others paint line runs.
	 */
	private static final int platform;

	/**
	 * Ascent and descent are reloaded from the header of whichever page selectPage last chose, so
	 * they follow the page rather than the instance.
	 */
	private short ascent;

	private short descent;

	public short leading;

	public short spacing;

	private byte[] fontData;

	/**
	 * One byte array per FontLoader page, index 0 being the base page, copied from the cache's
	 * selection in applySize.
	 */
	private byte[][] pageData;

	/**
	 * Point sizes in ascending order; index 4 (12) is the reference size that offset adjustments
	 * are scaled against in readGlyphOffsets.
	 */
	private static final int[] fontSizes;

	private static int sizeCount;

	private static int cacheCapacity;

	/**
	 * Row 0 lists the sizes present for the base font; each later row holds a pack code in column
	 * 0 and that pack's present sizes in columns 1..sizeCount, packed to the front and ended by
	 * zeros.
	 */
	private static int[][] recordIds;

	public static int pageCount;

	private int currentSize;

	/**
	 * One FontLoader shared by all instances; created lazily and dropped by clearCache.
	 */
	private static FontLoader cache;

	private boolean grayscale;

	/**
	 * Bit 0x1 bold, 0x2 italic, 0x4 underline, 0x8 overline, 0x10 strikethrough.
	 */
	private int flags;

	private int mode;

	/**
	 * Extra pixels added to each non-space advance and smeared into the bitmap when bold; 0
	 * otherwise.
	 */
	private int boldAdvance;

	/**
	 * The page header matching fontData's last selection; page 0 headers belong to
	 * character-mapped pages, non-zero types to glyph-indexed record pages.
	 */
	private FontRecord currentPage;

	static {
		if (AppUtils.platform == null) {
			platform = 0;
		}
		else {
			if (AppUtils.platform.indexOf("j2me") != -1) {
				platform = 1;
			}
			else if (AppUtils.platform.indexOf("P910") != -1) {
				platform = 2;
			}
			else {
				platform = 0;
			}
		}
		fontSizes = new int[] { 8, 9, 10, 11, 12, 14, 16, 18, 21, 24 };
		sizeCount = 10;
		cacheCapacity = 10;
		recordIds = new int[10][sizeCount + 1];
		pageCount = 0;
		cache = null;
	}

	public BitmapFont(final int size, final int flags, final int mode) {
		super();
		this.ascent = 0;
		this.descent = 0;
		this.leading = 0;
		this.spacing = 0;
		this.fontData = null;
		this.pageData = null;
		this.currentSize = -1;
		this.grayscale = false;
		this.flags = 0;
		this.mode = 0;
		this.boldAdvance = 0;
		// The cache must exist before FontLoader.fontCount and the page headers are read below.
		if (BitmapFont.cache == null) {
			BitmapFont.cache = new FontLoader();
		}
		this.pageData = new byte[FontLoader.fontCount][];
		this.currentPage = FontLoader.fontHeaders[0];
		// Metrics are loaded from page 0 here, before flags are set, so boldAdvance is computed
		// afterwards from the resulting currentSize.
		this.applySize(size);
		this.mode = mode;
		this.flags = flags;
		// Mode 1 makes paintGlyphBitmap read two 4-bit alpha values per byte instead of one bit
		// per pixel.
		if (this.mode == 1) {
			this.grayscale = true;
		}

		if (this.isBold()) {
			// One pixel per 20 points, at least 1: size 12 gives 12/20 = 0, raised to 1; size 40
			// would give 2.
			boldAdvance = currentSize / 20 == 0 ? 1 : currentSize / 20;
		}
	}

	public static final boolean hasAlphaSupport(final MIDlet midlet) {
		// Both at least 16 alpha levels and platform 0 are required, matching the only platform
		// that blends through drawRGB.
		return Display.getDisplay(midlet).numAlphaLevels() >= 16
				&& BitmapFont.platform == 0;
	}

	public final int getFlags() {
		return this.flags;
	}

	public final void setFlags(final int flags) {
		this.flags = flags;
		// Recomputed here because boldAdvance is added into every width and bitmap; clearing bold
		// must reset it to 0.
		if (this.isBold()) {
			this.boldAdvance = this.currentSize / 20 == 0 ? 1
					: (this.currentSize / 20);
		}
		else {
			this.boldAdvance = 0;
		}
	}

	private boolean isBold() {
		return (this.flags & 0x1) == 0x1;
	}

	private boolean isItalic() {
		return (this.flags & 0x2) == 0x2;
	}

	public final int getAscent(final int page) {
		this.selectPage(page);
		return this.ascent;
	}

	public final int getDescent(final int page) {
		this.selectPage(page);
		return this.descent;
	}

	/**
	 * Descent is subtracted, so ascent 10 with a descent stored as -3 gives 13.
	 */
	public final int getHeight(final int page) {
		this.selectPage(page);
		return this.ascent - this.descent;
	}

	/**
	 * Returns the advance only, plus boldAdvance for non-space characters on mapped pages;
	 * record-page glyphs get no bold extra.
	 */
	public final int charWidth(final char c) {
		if (this.selectPage(0) == null) {
			return 0;
		}
		int index;
		// A negative result is the negated type of a record page; mapChar has already pointed
		// fontData at that page, so the glyph advance is read from it.
		if ((index = this.mapChar(c)) < 0) {
			final FontRecord locPage = this.selectPage(-index);
			return (short) this.getGlyphAdvance(this.lookupGlyphIndex(c),
					locPage);
		}
		int bold = this.boldAdvance;
		if (c == ' ') {
			bold = 0;
		}
		// Bit 0 of header byte 1 selects the compact record layout, where the advance is the high
		// nibble of record byte 1; otherwise it is the whole of record byte 2.
		return bold
				+ ((this.fontData[1] & 1) == 0 ? (short) (this.fontData[index + 2] & 0xFF)
						: (short) ((this.fontData[index + 1] & 0xF0) >> 4));
	}

	/**
	 * Checks bounds itself and sums charWidth over the first count characters; count 0 gives 0.
	 */
	private int measureWidth(final String s, final int count) {
		int sum = 0;
		if (s == null) {
			throw new NullPointerException();
		}
		if (count > s.length() || count < 0) {
			throw new StringIndexOutOfBoundsException();
		}
		for (int i = 0; i < count; ++i) {
			sum += this.charWidth(s.charAt(i));
		}
		return sum;
	}

	public final int stringWidth(final String s) {
		if (s == null) {
			throw new NullPointerException();
		}
		return this.measureWidth(s, s.length());
	}

	public final void drawBytes(final Graphics graphics, final byte[] data,
			final int x, final int y, final int page, final byte[] offsets, final byte style) {
		final int drawnWidth = this.drawBytesRange(graphics, data,
				0, data.length, x, y, page, offsets, style);
		// 0x1C covers the three line decorations; nothing is drawn when no glyph width was
		// produced.
		if ((this.flags & 0x1C) > 0 && drawnWidth > 0) {
			this.drawDecoration(graphics, drawnWidth, x, y);
		}
	}

	/**
	 * Draws at most one line: underline wins over strikethrough, which wins over overline. -100
	 * marks that none was chosen.
	 */
	private void drawDecoration(final Graphics graphics, final int width, final int x,
			final int y) {
		int lineOffset = -100;
		final boolean underline = (this.flags & 0x4) == 0x4;
		final boolean strikethrough = (this.flags & 0x10) == 0x10;
		final boolean overline = (this.flags & 0x8) == 0x8;
		if (underline) {
			lineOffset = 1;
		}
		else if (strikethrough) {
			// Half the ascent above the baseline plus one: an ascent of 11 gives -(11 >> 1) + 1 =
			// -4.
			lineOffset = -(this.getAscent(0) >> 1) + 1;
		}
		else if (overline) {
			lineOffset = -this.getAscent(0);
		}
		if (lineOffset != -100) {
			graphics.drawLine(x, y + lineOffset, x + width, y + lineOffset);
		}
	}

	public final void drawString(final Graphics graphics, final String s, final int x,
			final int y) {
		final int drawnWidth = this.drawStringClipped(graphics, s, 0,
				s.length(), x, y);
		if ((this.flags & 0x1C) > 0 && drawnWidth > 0) {
			this.drawDecoration(graphics, drawnWidth, x, y);
		}
	}

	/**
	 * Draws one character at the pen position, reading the colour from graphics; ch may be a
	 * mapped character or a record-page code.
	 */
	public final void drawChar(final Graphics graphics, final short ch, final int x,
			final int y, final int clipX, final int clipY, final int clipRight, final int clipBottom,
			final byte style) {
		final FrameInfo frameInfo = new FrameInfo();
		// color carries the drawing colour into paintGlyphBitmap.
		frameInfo.color = graphics.getColor();
		int pageType;
		if ((pageType = this.readGlyphRecord(ch, frameInfo)) > 0) {
			final FontRecord selectedPage = this.selectPage(pageType);
			final short glyph = (short) this.lookupGlyphIndex((char) ch);
			// Bit 0 of style lets drawGlyph clamp a negative left bearing to 0; composite glyphs
			// keep the caller's bit 0, plain ones always get it.
			if ((selectedPage.compositeMask[glyph >> 3] & 1 << (glyph & 0x7)) != 0x0) {
				this.drawGlyph(glyph, frameInfo, selectedPage, graphics,
						x, y, clipX, clipY, clipRight, clipBottom, null, (byte) (style & 0x1));
			}
			else {
				this.drawGlyph(glyph, frameInfo, selectedPage, graphics,
						x, y, clipX, clipY, clipRight, clipBottom, null, (byte) (style | 0x1));
			}
		}
		else {
			// In this branch pageType is 0, so the check means the current page is a record page;
			// selectPage(0) resets the page and metrics but also overwrites fontData, so the
			// bitmap source is restored afterwards.
			if (pageType != this.currentPage.type) {
				final byte[] glyphData = this.fontData;
				this.selectPage(0);
				this.fontData = glyphData;
			}
			// Only the right and bottom edges are tested against the clip origin here;
			// paintGlyphBitmap handles the remaining clipping.
			if (x + frameInfo.bearing + frameInfo.width > clipX
					&& y - frameInfo.top + frameInfo.height > clipY) {
				this.paintGlyphBitmap(x + frameInfo.bearing, y - frameInfo.top,
						frameInfo, graphics, clipX, clipY, clipRight, clipBottom);
			}
		}
	}

	/**
	 * Returns 1 plus the pen travel, or 0 when the range is empty: drawing from x 10 with the pen
	 * ending at 40 returns 31. Drawing stops at the first glyph past the right clip edge.
	 */
	public final int drawStringClipped(final Graphics graphics, final String s, int start,
			final int length, final int x, final int y) {

		if (start + length > s.length() || start < 0 || length < 0) {
			throw new StringIndexOutOfBoundsException();
		}
		// Resets to page 0 so mapChar and metrics start from the base page regardless of earlier
		// calls.
		this.selectPage(0);
		int end;
		if ((end = start + length) <= 0) {
			return 0;
		}
		final int clipX = graphics.getClipX();

		final int clipY = graphics.getClipY();

		// Right and bottom clip bounds are inclusive, hence the -1.
		final int clipRight = graphics.getClipX() + graphics.getClipWidth() - 1;
		final int clipBottom = graphics.getClipY() + graphics.getClipHeight() - 1;
		int penX = x;
		final FrameInfo frameInfo = new FrameInfo();
		frameInfo.color = graphics.getColor();

		int pageType = 0;
		for (int i = start; i < end; ++i) {
			final short ch;
			if ((pageType = this.readGlyphRecord(ch = (short) s.charAt(i),
					frameInfo)) > 0) {
				final FontRecord locPage = this.selectPage(pageType);
				final short glyph = (short) this.lookupGlyphIndex((char) ch);
				int first;
				// Only the first character gets style bit 0, so its negative bearing is clamped
				// and it cannot start left of x.
				if (i == start) {
					first = 1;
				}
				else {
					first = 0;
				}
				final int advance;
				if ((advance = this.drawGlyph(glyph, frameInfo, locPage, graphics, penX, y, clipX,
						clipY, clipRight, clipBottom, null, (byte) first)) == Integer.MAX_VALUE) {
					break;
				}
				penX += advance;
			}
			else {
				if (pageType != this.currentPage.type) {
					// The glyph record was read from the page mapChar chose, so its bitmap is too.
					final byte[] glyphData = this.fontData;
					this.selectPage(0);
					this.fontData = glyphData;
				}
				if (penX + frameInfo.bearing + frameInfo.width > clipX
						&& y - frameInfo.top + frameInfo.height > clipY) {
					this.paintGlyphBitmap(penX + frameInfo.bearing, y - frameInfo.top,
							frameInfo, graphics, clipX, clipY, clipRight, clipBottom);
				}
				// Mapped-page advances get boldAdvance except for spaces, matching charWidth so
				// measured and drawn widths agree.
				penX += frameInfo.advance;
				if (ch != ' ') {
					penX += this.boldAdvance;
				}
			}
			// Once the pen passes the inclusive right edge later characters cannot show.
			if (penX > clipRight) {
				break;
			}
		}
		return 1 + (penX - x);
	}

	private void applySize(final int size) {
		if (size < 8) {
			// Sizes below 8 are taken as an index into the current font set and translated by
			// FontLoader.fontIdFor; the cache is still asked for the raw value.
			this.currentSize = FontLoader.fontIdFor(RecordUtil.fontSet, size);
		}
		else {
			this.currentSize = size;
		}
		BitmapFont.cache.selectFont(size);
		for (int i = 0; i < FontLoader.fontCount; ++i) {
			// The arrays are referenced from the cache's selection, so a later selectFont on the
			// shared cache does not change what this instance already holds.
			this.pageData[i] = BitmapFont.cache.selectedGlyphs[i];
		}
		if (this.pageData[0] != null) {
			// Bytes 8 to 11 of a page 0 header hold ascent, descent, leading and spacing as signed
			// bytes.
			this.ascent = (short) this.pageData[0][8];
			this.descent = (short) this.pageData[0][9];
			this.leading = (short) this.pageData[0][10];
			this.spacing = (short) this.pageData[0][11];
		}
	}

	// Decodes the UTF-8 sequence at frameInfo.length and leaves the position on its last byte.
	private static short readCodePoint(final byte[] data, final int end,
			final FrameInfo frameInfo) {
		// A zero byte ends the text and returns -1, which stops every caller's loop; so does a
		// sequence cut off by end.
		short lead;
		if ((lead = (short) (data[frameInfo.length] & 0xFF)) == 0) {
			return -1;
		}
		short code;
		// A stray continuation byte decodes as code 0 and consumes only itself.
		if ((lead & 0xC0) == 0x80) {
			code = 0;
		}
		else if (lead < 192) {
			code = lead;
		}
		else if (lead < 224) {
			if (frameInfo.length >= end - 1) {
				return -1;
			}
			// Two-byte example: C3 A9 gives ((0xC3 - 192) << 6) + (0xA9 - 128) = 192 + 41 = 233.
			// The result is cast to short, as are the longer forms.
			code = (short) ((lead - 192 << 6) + ((short) (data[frameInfo.length + 1] & 0xFF) - 128));
			++frameInfo.length;
		}
		else if (lead < 240) {
			if (frameInfo.length >= end - 2) {
				return -1;
			}
			code = (short) ((lead - 224 << 12)
					+ ((short) (data[frameInfo.length + 1] & 0xFF) - 128 << 6) + ((short) (data[frameInfo.length + 2] & 0xFF) - 128));
			frameInfo.length += 2;
		}
		else if (lead < 248) {
			if (frameInfo.length >= end - 3) {
				return -1;
			}
			code = (short) ((lead - 240 << 18)
					+ ((short) (data[frameInfo.length + 1] & 0xFF) - 128 << 12)
					+ ((short) (data[frameInfo.length + 2] & 0xFF) - 128 << 6) + ((short) (data[frameInfo.length + 3] & 0xFF) - 128));
			frameInfo.length += 3;
		}
		else {
			// Lead bytes from 248 up skip four following bytes and yield code 0.
			if (frameInfo.length >= end - 4) {
				return -1;
			}
			code = 0;
			frameInfo.length += 4;
		}
		return code;
	}

	/**
	 * Adds one page and refreshes History; the page's header and data are expected to be loaded
	 * through FontLoader.
	 */
	public static void retain() {
		++FontLoader.fontCount;
		History.refresh();
	}

	/**
	 * Removes a pack: drops the page count, marks its key map entries inactive, rebuilds caches,
	 * then deletes its stores. For id 3 the prefixes are FontDatalpk3_ and keyMap3_.
	 */
	public static void releaseFont(final byte id) {
		--FontLoader.fontCount;
		KeyMapEntry keyMapEntry = null;
		for (int i = 0; i < History.keyMap.size(); ++i) {
			if ((keyMapEntry = (KeyMapEntry) History.keyMap.elementAt(i)).code == id) {
				keyMapEntry.state = 0;
			}
		}
		ScriptRunner.initCaches();
		History.refresh();
		final String[] storeNames;
		if ((storeNames = RecordStore.listRecordStores()) != null) {
			final String fontPrefix = "FontData" + "lpk" + id + "_";
			final String keyMapPrefix = "keyMap" + id + "_";
			for (int i = 0; i < storeNames.length; ++i) {
				if (storeNames[i].startsWith(fontPrefix)
						|| storeNames[i].startsWith(keyMapPrefix)) {
					RecordUtil.deleteRecordStore(storeNames[i]);
				}
			}
		}
	}

	/**
	 * Advance of a record-page glyph, read from fontData as selected by the caller; -1 (no glyph)
	 * gives 0 and an index outside the glyph count at bytes 2-3 falls back to glyph 0.
	 */
	private int getGlyphAdvance(int glyph, final FontRecord fontRecord) {
		if (glyph == -1) {
			return 0;
		}
		if (glyph < 0 || glyph >= this.readU16(2)) {
			glyph = 0;
		}
		int offset;
		// Header flag 0x8 in byte 1 switches the offset table at byte 8 from 2-byte to 4-byte
		// entries; glyph 5 is read at 8 + 10 or 8 + 20.
		if ((this.fontData[1] & 0x8) != 0x0) {
			offset = this.readU32(8 + (glyph << 2));
		}
		else {
			offset = this.readU16(8 + (glyph << 1));
		}
		int advance;
		if ((fontRecord.compositeMask[glyph >> 3] & 1 << (glyph & 0x7)) != 0x0) {
			// Composite glyph headers keep the advance in bits 3 to 8.
			advance = this.readU16(offset) >> 3 & 0x3F;
		}
		else {
			advance = (short) ((this.fontData[1] & 0x1) == 0x0 ? (this.fontData[offset + 2] & 0xFF)
					: ((this.fontData[offset + 1] & 0xF0) >> 4));
		}
		return advance;
	}

	// Reads the per-glyph position adjustment stored in the offsets data.
	private void readGlyphOffsets(final FrameInfo frameInfo, final byte[] data,
			final byte style) {
		int index = 0;
		if (frameInfo.index < data.length) {
			index = frameInfo.index;
			frameInfo.extent = 0;
			frameInfo.baseline = 0;
			int entryId = 0;
			boolean skip = false;
			boolean wide = false;
			// An entry id with bit 7 set spans two bytes and gives a 15-bit id.
			if ((data[index] & 0x80) != 0x0) {
				wide = true;
				entryId = ((data[index] & 0x7F) << 8 | data[index + 1] & 0xFF);
			}
			else {
				entryId = data[index];
			}
			// An entry whose id does not match the glyph count stays in place for a later glyph. A
			// glyphCount of -1 accepts any id.
			if (-1 != frameInfo.glyphCount && entryId != frameInfo.glyphCount) {
				skip = true;
			}
			if (!skip) {
				if (wide) {
					index += 2;
				}
				else {
					++index;
				}
				byte hasSecond = 0;
				final byte first = data[index++];
				// In the first value byte, bit 6 marks a horizontal extent, bit 5 is the sign and
				// the low 5 bits the magnitude; bit 7 announces a second byte carrying the
				// baseline shift. Example: 0x63 gives extent -3 with no second byte.
				if ((first & Byte.MIN_VALUE) != 0x0) {
					hasSecond = 1;
				}
				if ((first & 0x40) != 0x0) {
					if ((first & 0x20) != 0x0) {
						frameInfo.extent = -(first & 0x1F);
					}
					else {
						if ((first & Byte.MIN_VALUE) != 0x0) {
							hasSecond = 1;
						}
						frameInfo.extent = (first & 0x1F);
					}
				}
				else if ((first & Byte.MIN_VALUE) != 0x0) {
					if ((first & 0x20) != 0x0) {
						frameInfo.baseline = -(first & 0x1F);
					}
					else {
						frameInfo.baseline = (first & 0x1F);
					}
					hasSecond = 0;
				}
				if (hasSecond == 1) {
					final byte second = data[index++];
					if ((second & 0x20) != 0x0) {
						frameInfo.baseline = -(second & 0x1F);
					}
					else {
						frameInfo.baseline = (second & 0x1F);
					}
				}
				frameInfo.glyphCount = 0;
			}
			// A skipped entry leaves the index unchanged so the same entry is checked again for
			// the next glyph.
			frameInfo.index = index;
			// With style bit 0x2 the adjustments were authored for size 12 and are scaled: an
			// extent of 6 at size 18 becomes 6 * 18 / 12 = 9.
			if (this.currentSize != BitmapFont.fontSizes[4] && (style & 0x2) == 0x2) {
				frameInfo.extent = frameInfo.extent * this.currentSize
						/ BitmapFont.fontSizes[4];
				frameInfo.baseline = frameInfo.baseline * this.currentSize
						/ BitmapFont.fontSizes[4];
			}
		}
	}

	/**
	 * Draws one record-page glyph and returns its advance, or Integer.MAX_VALUE when the glyph
	 * starts right of clipRight. Composite glyphs are drawn part by part; offsets, when given,
	 * shift the glyph by the next adjustment entry.
	 */
	private int drawGlyph(int glyph, final FrameInfo frameInfo, final FontRecord fontRecord,
			final Graphics graphics, int x, final int y, final int clipX, final int clipY,
			final int clipRight, final int clipBottom, final byte[] offsets, byte style) {
		final int startX = x;
		int index = frameInfo.index;
		if (glyph < 0 || glyph >= this.readU16(2)) {
			glyph = 0;
		}
		final int[] parts = new int[5];
		final int[] partDx = new int[5];
		final int[] partDy = new int[5];
		int offset;
		if ((this.fontData[1] & 0x8) != 0x0) {
			offset = this.readU32(8 + (glyph << 2));
		}
		else {
			offset = this.readU16(8 + (glyph << 1));
		}
		if ((fontRecord.compositeMask[glyph >> 3] & 1 << (glyph & 0x7)) != 0x0) {
			// Composite glyph: header, then part glyph indices with their displacements.
			final int header = this.readU16(offset);
			offset += 2;
			// Header bits 0-2 give the part count, 3-8 the advance and 9-15 which parts use a
			// 2-byte glyph index.
			final int partCount = header & 0x7;
			final int advance = header >> 3 & 0x3F;
			final int wideMask = header >> 9 & 0x7F;
			for (int i = 0; i < partCount; ++i) {
				if ((wideMask >> i & 0x1) == 0x1) {
					parts[i] = this.readU16(offset);
					offset += 2;
				}
				else {
					parts[i] = this.readU8(offset);
					++offset;
				}
				// With header bit 4 of byte 1 clear, one byte holds dx in the high nibble and dy
				// in the low nibble, each as magnitude << 1 plus a sign bit: 0x35 gives dx -1 and
				// dy -2.
				if ((this.fontData[1] >> 4 & 0x1) == 0x0) {
					final int packed = this.readU8(offset);
					++offset;
					final int dyBits = packed & 0xF;
					partDy[i] = dyBits >> 1;
					if ((dyBits & 0x1) == 0x1) {
						partDy[i] = -(dyBits >> 1);
					}
					final int dxBits = packed >> 4 & 0xF;
					partDx[i] = dxBits >> 1;
					if ((dxBits & 0x1) == 0x1) {
						partDx[i] = -(dxBits >> 1);
					}
				}
				else {
					final int dxByte;
					// The wide layout uses a whole byte per displacement with the same sign bit:
					// 0x07 gives -3, 0x06 gives 3.
					if (((dxByte = this.readU8(offset)) & 0x1) == 0x0) {
						partDx[i] = dxByte >> 1;
					}
					else {
						partDx[i] = -(dxByte >> 1);
					}
					++offset;
					final int dyByte;
					if (((dyByte = this.readU8(offset)) & 0x1) == 0x0) {
						partDy[i] = dyByte >> 1;
					}
					else {
						partDy[i] = -(dyByte >> 1);
					}
					++offset;
				}
			}
			final FrameInfo partInfo = new FrameInfo();
			partInfo.color = frameInfo.color;
			for (int j = 0; j < partCount; ++j) {
				if ((this.fontData[1] & 0x8) != 0x0) {
					offset = this.readU32(8 + (parts[j] << 2));
				}
				else {
					offset = this.readU16(8 + (parts[j] << 1));
				}
				this.readGlyphMetrics(partInfo, offset);
				// The adjustment entry is consumed once per composite glyph, on its first part,
				// but the resulting extent and baseline shift every part.
				if (offsets != null && j == 0) {
					frameInfo.baseline = 0;
					frameInfo.extent = 0;
					frameInfo.index = index;
					this.readGlyphOffsets(frameInfo, offsets, style);
					index = frameInfo.index;
				}
				partInfo.bearing += frameInfo.extent;
				partInfo.top += frameInfo.baseline;
				if (x + partDx[j] + partInfo.bearing > clipRight) {
					return Integer.MAX_VALUE;
				}
				if ((style & 0x1) == 0x1 && partInfo.bearing < 0 && partInfo.advance == 0) {
					partInfo.bearing = 0;
				}
				if (x + partInfo.bearing + partInfo.width + partDx[j] >= clipX
						&& y - partInfo.top + partInfo.height - partDy[j] >= clipY) {
					this.paintGlyphBitmap(x + partInfo.bearing + partDx[j],
							y - partInfo.top - partDy[j], partInfo, graphics, clipX, clipY,
							clipRight, clipBottom);
				}
				// Clears bit 0 after the first part so only the leftmost part gets its negative
				// bearing clamped.
				style &= 0x2;
			}
			// The composite's own header advance moves the pen, not the parts' advances.
			x += advance;
		}
		else {
			if ((this.fontData[1] & 0x8) != 0x0) {
				offset = this.readU32(8 + (glyph << 2));
			}
			else {
				offset = this.readU16(8 + (glyph << 1));
			}
			// readGlyphMetrics leaves the bitmap start in frameInfo.offset, which paintGlyphBitmap
			// reads.
			this.readGlyphMetrics(frameInfo, offset);
			if (offsets != null) {
				frameInfo.baseline = 0;
				frameInfo.extent = 0;
				frameInfo.index = index;
				this.readGlyphOffsets(frameInfo, offsets, style);
				frameInfo.bearing += frameInfo.extent;
				frameInfo.top += frameInfo.baseline;
			}
			if (x + frameInfo.bearing > clipRight) {
				return Integer.MAX_VALUE;
			}
			if ((style & 0x1) == 0x1 && frameInfo.bearing < 0) {
				frameInfo.bearing = 0;
			}
			if (x + frameInfo.bearing + frameInfo.width > clipX
					&& y - frameInfo.top + frameInfo.height > clipY) {
				this.paintGlyphBitmap(x + frameInfo.bearing, y - frameInfo.top, frameInfo,
						graphics, clipX, clipY, clipRight, clipBottom);
			}
			x += frameInfo.advance;
		}
		return x - startX;
	}

	/**
	 * Returns 1 plus the pen travel, or 0 for an empty range or missing page. On a page of type 0
	 * the bytes are UTF-8 text mapped like drawString; on a record page each decoded value is used
	 * directly as a glyph index.
	 */
	public final int drawBytesRange(final Graphics graphics, final byte[] data,
			final int start, final int length, int x, final int y, final int page,
			final byte[] offsets, final byte style) {
		final int end;
		if ((end = start + length) <= 0) {
			return 0;
		}
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipRight = graphics.getClipX() + graphics.getClipWidth() - 1;
		final int clipBottom = graphics.getClipY() + graphics.getClipHeight() - 1;
		int advance = 0;
		int penX = x;
		final int startX = x;
		final FrameInfo frameInfo = new FrameInfo();
		frameInfo.color = graphics.getColor();

		int pageType = 0;
		final FontRecord selectedPage;
		if ((selectedPage = this.selectPage(page)) == null) {
			return 0;
		}
		if (selectedPage.type == 0) {
			frameInfo.length = start;
			short codePoint;
			// readCodePoint leaves frameInfo.length on the last byte of the sequence, so the loop
			// steps past it at the end of each pass.
			while (frameInfo.length < end
					&& (codePoint = readCodePoint(data, end, frameInfo)) != -1) {
				if ((pageType = this.readGlyphRecord(codePoint, frameInfo)) > 0) {
					final FontRecord glyphPage = this.selectPage(pageType);
					if ((advance = this.drawGlyph((short) this.lookupGlyphIndex((char) codePoint),
							frameInfo, glyphPage, graphics, penX, y, clipX, clipY, clipRight,
							clipBottom, null, (byte) (style & 0x2))) == Integer.MAX_VALUE) {
						break;
					}
					penX += advance;
				}
				else {
					if (pageType != this.currentPage.type) {
						final byte[] glyphData = this.fontData;
						this.selectPage(0);
						this.fontData = glyphData;
					}
					if (penX + frameInfo.bearing + frameInfo.width > clipX
							&& y - frameInfo.top + frameInfo.height > clipY) {
						this.paintGlyphBitmap(penX + frameInfo.bearing, y - frameInfo.top,
								frameInfo, graphics, clipX, clipY, clipRight, clipBottom);
					}
					penX += frameInfo.advance;
					if (codePoint != ' ') {
						penX += this.boldAdvance;
					}
				}
				if (penX > clipRight) {
					break;
				}
				++frameInfo.length;
			}
		}
		else {
			// Entry ids in offsets count glyphs. glyphCount starts at 0 and grows after each glyph,
			// and readGlyphOffsets resets it to 0 when it applies an entry. So id 0 targets the
			// first glyph and id n the nth glyph after the last adjusted one.
			frameInfo.glyphCount = 0;
			frameInfo.length = start;
			short codePoint;
			while (frameInfo.length < end
					&& (codePoint = readCodePoint(data, end, frameInfo)) != -1) {
				advance = this.drawGlyph(codePoint, frameInfo, selectedPage, graphics, penX, y,
						clipX, clipY, clipRight, clipBottom, offsets, (byte) (style & 0x2));
				// Counted before the break test so the entry ids in offsets stay aligned with
				// glyph positions.
				++frameInfo.glyphCount;
				if (advance == Integer.MAX_VALUE) {
					break;
				}
				penX += advance;
				++frameInfo.length;
			}
		}
		return 1 + (penX - startX);
	}

	/**
	 * maxWidth 0 means no limit, so this returns the full width.
	 */
	public final int measureBytes(final byte[] data, final int page) {
		return this.measureBytesLimited(data, 0, data.length, page, 0);
	}

	/**
	 * Returns -1 when end is not positive and 0 when the page is missing. maxWidth 0 gives the
	 * total width, -1 on a record page gives the glyph count, and a positive value gives
	 * lastIndex: the byte position of the character that exceeded the limit, or of the last
	 * character when none did.
	 */
	public final int measureBytesLimited(final byte[] data, int start, final int length,
			final int page, int maxWidth) {
		int end = start + length;
		int width = 0;
		int count = 0;
		if (end <= 0) {
			return -1;
		}
		final FontRecord selectedPage;
		if ((selectedPage = this.selectPage(page)) == null) {
			return 0;
		}
		int lastIndex = length;
		if (selectedPage.type == 0) {
			final FrameInfo frameInfo;
			(frameInfo = new FrameInfo()).length = start;
			while (frameInfo.length < end) {
				lastIndex = frameInfo.length;
				final short codePoint;
				if ((codePoint = readCodePoint(data, end, frameInfo)) == -1) {
					break;
				}
				int index;
				if ((index = this.mapChar((char) codePoint)) < 0) {
					final FontRecord locPage = this.selectPage(-index);
					width += this.getGlyphAdvance(this.lookupGlyphIndex((char) codePoint), locPage);
				}
				else {
					// Same layout switch as charWidth, bold extra added below for non-space
					// characters.
					width += (short) ((this.fontData[1] & 0x1) == 0x0 ? (this.fontData[index + 2] & 0xFF)
							: ((this.fontData[index + 1] & 0xF0) >> 4));
				}
				if (codePoint != ' ') {
					width += this.boldAdvance;
				}
				if (maxWidth > 0 && width > maxWidth) {
					break;
				}
				++frameInfo.length;
			}
		}
		else {
			final FrameInfo frameInfo;
			(frameInfo = new FrameInfo()).length = start;
			while (frameInfo.length < end) {
				lastIndex = frameInfo.length;
				short codePoint;
				if ((codePoint = readCodePoint(data, end, frameInfo)) == -1) {
					break;
				}
				// Values past the glyph count at bytes 2-3 are measured as glyph 0.
				if (codePoint >= this.readU16(2)) {
					codePoint = 0;
				}
				++count;
				width += this.getGlyphAdvance(codePoint, selectedPage);
				if (maxWidth > 0 && width > maxWidth) {
					break;
				}
				++frameInfo.length;
			}
			if (maxWidth == -1) {
				return count;
			}
		}
		if (this.isItalic()) {
			// Italic slant adds a quarter of the height, rounded up: height 13 adds (13 + 3) >> 2
			// = 4.
			width += this.getHeight(page) + 3 >> 2;
		}
		if (maxWidth > 0) {
			width = lastIndex;
		}
		return width;
	}

	/**
	 * Expands the glyph bitmap at frameInfo.offset of fontData into ARGB pixels, applies bold and
	 * italic in place, clips to the inclusive rectangle and paints. All exceptions are swallowed,
	 * so a bad record paints nothing.
	 */
	private final void paintGlyphBitmap(final int x, final int y, final FrameInfo frameInfo,
			final Graphics graphics, final int clipX, final int clipY, final int clipRight,
			final int clipBottom) {
		if (this.fontData == null) {
			return;
		}
		int glyphWidth = frameInfo.width;
		int glyphHeight = frameInfo.height;
		int slant = 0;
		final int pixelCount = glyphWidth * glyphHeight;
		final int color = frameInfo.color & 0xFFFFFF;
		if (pixelCount == 0) {
			return;
		}
		// The buffer gets one spare row plus bold and slant columns, because the bold and italic
		// passes spread pixels to the right. The buffer in frameInfo.pixels is reused and only
		// ever grown.
		int bufferSize = (glyphWidth + this.boldAdvance) * (glyphHeight + 1);
		if ((this.flags & 0x2) == 0x2) {
			slant = glyphHeight >> 2;
			bufferSize = (glyphWidth + this.boldAdvance + slant) * (glyphHeight + 1);
		}
		int[] pixels;
		if ((pixels = frameInfo.pixels) == null || pixels.length < bufferSize) {
			pixels = new int[bufferSize];
			frameInfo.pixels = pixels;
		}
		try {
			if (this.grayscale) {
				// Two 4-bit alpha values per byte.
				int src = frameInfo.offset;
				int dst = 0;
				final int total = pixelCount;
				for (int i = pixelCount >> 1; i > 0; --i) {
					final byte packed = this.fontData[src++];
					final int low = packed & 0xF;
					final int high = (packed & 0xF0) >> 4;
					// Each 4-bit alpha n is widened to n * 17, high nibble first: byte 0xA3 gives
					// alphas 0xAA then 0x33.
					final int highScaled = high << 4;
					pixels[dst++] = ((highScaled + high << 24) | color);
					pixels[dst++] = ((low << 4) + low << 24 | color);
				}
				if ((total & 0x1) == 0x1) {
					// An odd last pixel uses only the high nibble, placed in the top four alpha
					// bits.
					pixels[dst] = (this.fontData[src] & 0xF0) << 24 | color;
				}
			}
			else {
				// One bit per pixel, rows padded to whole bytes.
				int src = frameInfo.offset;
				int dst = 0;
				// Set bits are fully opaque, clear bits keep the colour with alpha 0. Bits are
				// read most significant first; a width of 10 uses 2 bytes per row.
				final int opaque = (-16777216 | color);
				final int rowBytes = glyphWidth + 7 >> 3;
				for (int j = glyphHeight; j > 0; --j) {
					for (int k = 0; k < glyphWidth; ++k) {
						pixels[dst++] = ((this.fontData[src + (k >> 3)] & 0xFF & 128 >> (k & 7)) > 0 ? opaque
								: color);
					}
					src += rowBytes;
				}
			}
			if (this.isBold()) {
				// Clears everything past the glyph so stale pixels from an earlier, larger glyph
				// do not show in the widened rows.
				for (int k = pixelCount; k < pixels.length; ++k) {
					pixels[k] = 0;
				}
				// Rows are restrided from glyphWidth to glyphWidth + boldAdvance by moving row j
				// right by j * boldAdvance, bottom row first and right to left so no source is
				// overwritten before it moves. Row 0 does not move, so it is not cleared.
				int rowStart = pixelCount - glyphWidth;
				int shift = this.boldAdvance * (glyphHeight - 1);
				for (int j = glyphHeight - 1; j >= 0; --j) {
					for (int k = glyphWidth - 1; k >= 0; --k) {
						final int pos = rowStart + k;
						pixels[pos + shift] = pixels[pos];
						if (j != 0) {
							pixels[pos] = 0;
						}
						// Adds each pixel's alpha into the pixel boldAdvance to its right, capped
						// at 255, thickening strokes horizontally.
						final int alpha = Math.min((pixels[pos + shift] >>> 24)
								+ (pixels[pos + shift + this.boldAdvance] >>> 24), 255);
						pixels[pos + shift + this.boldAdvance] = (pixels[pos + shift] | alpha << 24);
					}
					rowStart -= glyphWidth;
					shift -= this.boldAdvance;
				}
				glyphWidth += this.boldAdvance;
			}
			if (this.isItalic()) {
				int fraction = 0;
				for (int k = glyphWidth * glyphHeight; k < pixels.length; ++k) {
					pixels[k] = 0;
				}
				// Rows are restrided to glyphWidth + slant and row j is shifted right by
				// (glyphHeight - 1 - j) >> 2. Height 12 gives slant 3 and shifts row 0 by 2 with a
				// remainder of 3.
				int dstRow = (glyphHeight - 1) * (glyphWidth + slant);
				int shift = 0;
				int srcRow = (glyphHeight - 1) * glyphWidth;
				for (int j = glyphHeight - 1; j >= 0; --j) {
					for (int k = glyphWidth - 1; k >= 0; --k) {
						final int dst = dstRow + k;
						final int src = srcRow + k;
						if (src != dst) {
							pixels[dst] = pixels[src];
							if (j != 0) {
								pixels[src] = 0;
							}
						}
						if (shift != 0) {
							pixels[dst + shift] = pixels[dst];
							pixels[dst] = 0;
						}
						// In grayscale the quarter-pixel remainder in fraction splits alpha
						// between a pixel and its right neighbour for a smoother slant.
						if (this.grayscale && fraction != 0) {
							final int alpha = pixels[dst + shift] >>> 24;
							pixels[dst + shift + 1] = ((alpha * fraction >> 2)
									+ ((pixels[dst + shift + 1] >>> 24) * (4 - fraction) >> 2) << 24 & 0xFF000000 | (pixels[dst
									+ shift] & 0xFFFFFF));
							if (k <= shift) {
								pixels[dst + shift] = ((alpha * (4 - fraction)) >> 2 << 24
										& 0xFF000000 | (pixels[dst + shift] & 0xFFFFFF));
							}
						}
					}
					srcRow -= glyphWidth;
					dstRow -= glyphWidth + slant;
					// Shift and fraction are computed for the next row up, so the bottom row
					// always has shift 0.
					shift = glyphHeight - j >> 2;
					fraction = (glyphHeight - j & 0x3);
				}
				glyphWidth += slant;
			}
			int drawX = x;
			int drawY = y;
			if (pixels == null || glyphWidth <= 0 && glyphHeight <= 0) {
				return;
			}
			if (x > clipRight || y > clipBottom) {
				return;
			}
			int skipX = 0;
			int skipY = 0;
			// The stride stays the full buffer width while the copied area shrinks, and the
			// skipped top rows and left columns become the start offset.
			final int stride = glyphWidth;
			if (x < clipX) {
				skipX = clipX - x;
				drawX = clipX;
				glyphWidth -= skipX;
			}
			if (y < clipY) {
				skipY = clipY - y;
				drawY = clipY;
				glyphHeight -= skipY;
			}
			final int offset = skipY * stride + skipX;
			if (drawX + glyphWidth > clipRight) {
				glyphWidth = clipRight - drawX + 1;
			}
			if (drawY + glyphHeight > clipBottom) {
				glyphHeight = clipBottom - drawY + 1;
			}
			try {
				if (BitmapFont.platform == 0) {
					// processAlpha true blends the pixel alphas onto the target.
					graphics.drawRGB(pixels, offset, stride, drawX, drawY, glyphWidth, glyphHeight, true);
				}
				else {
					// Without drawRGB, draw vertical runs of equal alpha as lines.
					graphics.setColor(color);
					// Alpha only groups pixels here: each vertical run of equal non-zero alpha is
					// drawn as one solid line in the glyph colour.
					for (int k = 0; k < glyphWidth; ++k) {
						int pos = offset + k;
						for (int j = 0; j < glyphHeight; ++j) {
							final int alpha;
							if ((alpha = pixels[pos] >>> 24) > 0) {
								int runEnd;
								int next;
								for (runEnd = j + 1, next = pos + stride; runEnd < glyphHeight
										&& alpha == (pixels[next] >>> 24); next += stride, ++runEnd) {}
								--runEnd;
								next -= stride;
								graphics.drawLine(drawX + k, drawY + j, drawX + k, drawY + runEnd);
								j = runEnd;
								pos = next;
							}
							pos += stride;
						}
					}
				}
			}
			catch (Exception ex) {}
		}
		catch (Exception ex2) {
		}
	}

	// Binary search in the sorted code table of the current font data.
	private int lookupSortedCode(final int code, final int tableOffset) {
		// 0 means not found. A negative code returns the record for character 0 from the direct
		// table at byte 14.
		int result = 0;
		if (code < 0) {
			result = this.readU16(14);
		}
		else if (code > 255) {
			// Codes 0-255 are answered by the direct table in mapChar and return 0 here. Above
			// that, byte 12 holds the pair count and pairs of 2-byte code and 2-byte offset,
			// sorted by code, start at 14 + tableOffset * 2.
			final int count = this.readU16(12);
			int low = 0;
			int key = 0;
			int high = count;
			while (high > low) {
				final int mid = low + high >> 1;
				if ((key = this.readU16(14 + (tableOffset << 1) + (mid << 2))) == code) {
					result = this.readU16(14 + (tableOffset << 1) + (mid << 2) + 2);
					break;
				}
				if (key < code) {
					low = mid + 1;
				}
				else {
					high = mid;
				}
			}
		}
		return result;
	}

	// Returns the glyph record offset, or the negated page type for characters of a record page.
	private final int mapChar(final char c) {
		int offset;
		// Codes below 256 use page 0's direct table: 2-byte offsets at 14 + 2c.
		if (c >= '\0' && c < '\u0100') {
			this.fontData = this.pageData[0];
			offset = this.readU16(14 + (c << 1));
		}
		else {
			// First pass: pages of type 0 cover the range in their bytes 2 and 4 with a direct
			// table whose first entry is skipped; record pages match on firstCode and codeCount.
			for (int i = 1; i < FontLoader.fontCount; ++i) {
				if (FontLoader.fontHeaders[i].type == 0) {
					this.fontData = this.pageData[i];
					if (this.fontData != null) {
						final int rangeStart = this.readU16(2);
						final int rangeEnd = this.readU16(4);
						if (c >= rangeStart && c <= rangeEnd) {
							return this.readU16(14 + (c - rangeStart + 1 << 1));
						}
					}
				}
				else if (c >= FontLoader.fontHeaders[i].firstCode
						&& c < FontLoader.fontHeaders[i].firstCode
								+ FontLoader.fontHeaders[i].codeCount) {
					this.fontData = this.pageData[i];
					return -FontLoader.fontHeaders[i].type;
				}
			}
			this.fontData = this.pageData[0];
			// Second pass: page 0's sorted table lies after its 256 direct entries, and a range
			// page's lies after its rangeEnd - rangeStart + 2 entries.
			if ((offset = this.lookupSortedCode(c, 256)) == 0) {
				for (int j = 1; j < FontLoader.fontCount; ++j) {
					if (FontLoader.fontHeaders[j].type == 0) {
						this.fontData = this.pageData[j];
						if (this.fontData != null) {
							final int rangeStart = this.readU16(2);
							final int rangeEnd = this.readU16(4);
							offset = this.lookupSortedCode(c,
									rangeEnd - rangeStart + 2);
						}
						if (offset > 0) {
							return offset;
						}
					}
				}
				this.fontData = this.pageData[0];
				// Unmatched characters fall back to the record for character 0 of page 0.
				offset = this.readU16(14);
			}
		}
		return offset;
	}

	/**
	 * For record-page glyphs returns the larger of advance and bitmap width, without bold; for
	 * mapped pages it matches charWidth.
	 */
	public final int maxCharWidth(final char c) {
		int offs = 0;
		if (this.selectPage(0) == null) {
			return 0;
		}

		int index;
		if ((index = this.mapChar(c)) < 0) {
			final FontRecord locPage = this.selectPage(-index);
			int glyphIndex;
			if ((glyphIndex = this.lookupGlyphIndex(c)) == -1) {
				return 0;
			}
			if (glyphIndex < 0 || glyphIndex >= this.readU16(2)) {
				glyphIndex = 0;
			}
			if ((this.fontData[1] & 0x8) != 0x0) {
				offs = this.readU32(8 + (glyphIndex << 2));
			}
			else {
				offs = this.readU16(8 + (glyphIndex << 1));
			}
			int width = 0;
			if ((locPage.compositeMask[glyphIndex >> 3] & 1 << (glyphIndex & 0x7)) != 0x0) {
				width = (this.readU16(offs) >> 3 & 0x3F);
			}
			else if ((this.fontData[1] & 0x1) == 0x0) {
				// Full layout: advance in byte 2, width in byte 3. Compact layout: advance in the
				// high nibble of byte 1, width in the low nibble of byte 2.
				width = (short) Math.max(
						this.fontData[offs + 2] & 0xFF, this.fontData[offs + 3] & 0xFF);
			}
			else {
				width = (short) Math.max(
						(this.fontData[offs + 1] & 0xF0) >> 4, this.fontData[offs + 2] & 0xF);
			}
			return width;
		}
		int bold = this.boldAdvance;
		if (c == ' ') {
			bold = 0;
		}
		return bold
				+ ((this.fontData[1] & 0x1) == 0x0 ? (short) (this.fontData[index + 2] & 0xFF)
						: (short) ((this.fontData[index + 1] & 0xF0) >> 4));
	}

	/**
	 * Fills top, the vertical offset above the baseline, bearing, the horizontal bearing, advance,
	 * width and height of the bitmap,
	 * and offset the first bitmap byte. For a character on a record page it returns that page's
	 * type and leaves frameInfo untouched; otherwise it returns 0.
	 */
	private final int readGlyphRecord(final short ch, final FrameInfo frameInfo) {
		final int offset;
		if ((offset = this.mapChar((char) ch)) < 0) {
			return -offset;
		}
		// Full records have a 5-byte header; compact records 3 bytes, the bitmap following
		// directly.
		if ((this.fontData[1] & 0x1) == 0x0) {
			frameInfo.top = (byte) this.fontData[offset];
			frameInfo.bearing = (byte) this.fontData[offset + 1];
			frameInfo.advance = (short) (this.fontData[offset + 2] & 0xFF);
			frameInfo.width = (short) (this.fontData[offset + 3] & 0xFF);
			frameInfo.height = (short) (this.fontData[offset + 4] & 0xFF);
			frameInfo.offset = offset + 5;
		}
		else {
			frameInfo.top = (byte) this.fontData[offset];
			// A compact bearing is 3 bits plus a sign bit worth -8: low bits 3 with bit 3 set give
			// 3 - 8 = -5.
			frameInfo.bearing = (byte) (this.fontData[offset + 1] & 0x7);
			if ((this.fontData[offset + 1] & 0x8) == 0x8) {
				frameInfo.bearing -= 8;
			}
			frameInfo.advance = (short) ((this.fontData[offset + 1] & 0xF0) >> 4);
			frameInfo.width = (short) (this.fontData[offset + 2] & 0xF);
			frameInfo.height = (short) ((this.fontData[offset + 2] & 0xF0) >> 4);
			frameInfo.offset = offset + 3;
		}
		return 0;
	}

	/**
	 * Makes the page of this type current and reloads metrics from its header, returning the
	 * header or null. A request matching the current page returns at once; an unknown non-zero
	 * type clears currentPage.
	 */
	private FontRecord selectPage(final int type) {
		FontRecord currentPage = null;
		if (type >= 0 && this.currentPage != null && type == this.currentPage.type) {
			return this.currentPage;
		}
		int i;
		if (type != 0) {
			for (i = 1; i < FontLoader.fontCount; ++i) {
				if (FontLoader.fontHeaders[i].type == type) {
					this.fontData = this.pageData[i];
					currentPage = (this.currentPage = FontLoader.fontHeaders[i]);
					break;
				}
			}
			if (i == FontLoader.fontCount) {
				this.currentPage = null;
				return null;
			}
		}
		else {
			this.currentPage = (currentPage = FontLoader.fontHeaders[0]);
			this.fontData = this.pageData[0];
		}
		if (this.fontData != null) {
			if (currentPage != null && currentPage.type != 0) {
				// Record page headers keep ascent, descent, leading and spacing in bytes 4 to 7;
				// other pages in bytes 8 to 11.
				this.ascent = (short) this.fontData[4];
				this.descent = (short) this.fontData[5];
				this.leading = (short) this.fontData[6];
				this.spacing = (short) this.fontData[7];
			}
			else {
				this.ascent = (short) this.fontData[8];
				this.descent = (short) this.fontData[9];
				this.leading = (short) this.fontData[10];
				this.spacing = (short) this.fontData[11];
			}
		}
		return currentPage;
	}

	/**
	 * Same decoding as readGlyphRecord but at a given offset of the current fontData, without
	 * mapping a character.
	 */
	private final void readGlyphMetrics(final FrameInfo frameInfo, final int offset) {
		if ((this.fontData[1] & 0x1) == 0x0) {
			frameInfo.top = (byte) this.fontData[offset];
			frameInfo.bearing = (byte) this.fontData[offset + 1];
			frameInfo.advance = (short) (this.fontData[offset + 2] & 0xFF);
			frameInfo.width = (short) (this.fontData[offset + 3] & 0xFF);
			frameInfo.height = (short) (this.fontData[offset + 4] & 0xFF);
			frameInfo.offset = offset + 5;
		}
		else {
			frameInfo.top = (byte) this.fontData[offset];
			frameInfo.bearing = (byte) (this.fontData[offset + 1] & 0x7);
			if ((this.fontData[offset + 1] & 0x8) == 0x8) {
				frameInfo.bearing -= 8;
			}
			frameInfo.advance = (short) ((this.fontData[offset + 1] & 0xF0) >> 4);
			frameInfo.width = (short) (this.fontData[offset + 2] & 0xF);
			frameInfo.height = (short) ((this.fontData[offset + 2] & 0xF0) >> 4);
			frameInfo.offset = offset + 3;
		}
	}

	// Maps a character to a glyph index through the range and single-entry tables of the current page.
	private int lookupGlyphIndex(final int code) {
		// Codes below 255 use range table A, then single table B. Others use C and D, whose codes
		// are relative to firstCode. -1 means no glyph.
		int entry = 0;
		int pos = 0;
		int rangeStart = 0;
		int base = 0;
		int rangeEnd = 0;
		final int firstCode = this.currentPage.firstCode;
		if (code < 255) {
			final byte[] tableA = this.currentPage.tableA;
			// Table A entries: start code in the low 7 bits, base glyph in 1 byte or 2 when bit 7
			// of its first byte is set, end code, then one skipped byte or two. Start 65 with base
			// 10 maps 'A' to 10 and 'C' to 12.
			for (short sizeA = this.currentPage.sizeA; pos < sizeA;) {
				entry = tableA[pos++];
				base = (tableA[pos] & 0xFF);
				if ((base & 0x80) != 0x0) {
					base = ((tableA[pos] & 0x7F) << 8 | (tableA[pos + 1] & 0xFF));
					++pos;
				}
				++pos;
				rangeStart = (entry & 0x7F);
				rangeEnd = tableA[pos++];
				if ((tableA[pos] & 0xFF & 0x80) != 0x0) {
					++pos;
				}
				++pos;
				if (code >= rangeStart && code <= (rangeEnd & 0xFF)) {
					return base + (code - rangeStart);
				}
			}
			final byte[] tableB = this.currentPage.tableB;
			pos = 0;
			// Table B entries are a code byte and its base glyph, one or two bytes as in table A.
			for (short sizeB = this.currentPage.sizeB; pos < sizeB;) {
				entry = tableB[pos++];
				if (((base = (tableB[pos] & 0xFF)) & 0x80) != 0x0) {
					base = ((tableB[pos] & 0x7F) << 8 | (tableB[pos + 1] & 0xFF));
					++pos;
				}
				++pos;
				if (code == (entry & 0xFF)) {
					return base;
				}
			}
		}
		else {
			final byte[] tableC = this.currentPage.tableC;
			for (int lengthC = this.currentPage.lengthC; pos < lengthC;) {
				entry = tableC[pos++];
				// In tables C and D bit 7 of the entry byte selects a full 16-bit base. With
				// firstCode 0x4E00, a range starting at 5 with base 300 maps 0x4E07 to 302.
				if ((entry & 0x80) != 0x0) {
					base = ((tableC[pos] & 0xFF) << 8 | (tableC[pos + 1] & 0xFF));
					pos += 2;
				}
				else {
					base = (tableC[pos] & 0xFF);
					++pos;
				}
				rangeStart = (entry & 0x7F);
				rangeEnd = tableC[pos++];
				if ((rangeEnd & 0x80) != 0x0) {
					pos += 2;
				}
				else {
					++pos;
				}
				if (code >= firstCode + rangeStart && code <= firstCode + (rangeEnd & 0x7F)) {
					return base + (code - (firstCode + rangeStart));
				}
			}
			final byte[] tableD = this.currentPage.tableD;
			pos = 0;
			for (int lengthD = this.currentPage.lengthD; pos < lengthD;) {
				entry = tableD[pos++];
				if ((entry & 0x80) != 0x0) {
					base = ((tableD[pos] & 0xFF) << 8 | (tableD[pos + 1] & 0xFF));
					pos += 2;
				}
				else {
					base = (tableD[pos] & 0xFF);
					++pos;
				}
				if (code == firstCode + (entry & 0x7F)) {
					return base;
				}
			}
		}
		return -1;
	}

	/**
	 * Mode 0 returns the space character itself; otherwise the space glyph index of page
	 * LocalString.activeCount, or -1 when it has none.
	 */
	public final int getSpaceCode(final int mode) {
		if (mode == 0) {
			return 32;
		}
		this.selectPage(LocalString.activeCount);
		return this.lookupGlyphIndex(32);
	}

	private final int readU8(final int pos) {
		return this.fontData[pos] & 0xFF;
	}

	private final int readU16(final int pos) {
		// Big-endian: bytes 0x01 0x2C give 300.
		return (this.fontData[pos] & 0xFF) << 8 | (this.fontData[pos + 1] & 0xFF);
	}

	private final int readU32(final int pos) {
		return (this.fontData[pos] & 0xFF) << 24
				| (this.fontData[pos + 1] & 0xFF) << 16
				| (this.fontData[pos + 2] & 0xFF) << 8 | (this.fontData[pos + 3] & 0xFF);
	}

	static int getPageId(final int index) {
		// Index 0 or a missing header gives 0.
		if (FontLoader.fontHeaders != null && index < FontLoader.fontHeaders.length) {
			return FontLoader.fontHeaders[index].type;
		}
		return 0;
	}

	/**
	 * Returns exactly three sizes from FontLoader.glyphCodes, padded with the last one: two
	 * entries 9 and 12 give 9, 12, 12. With no entries all three are 0.
	 */
	public static int[] getSizes() {
		if (BitmapFont.cache == null) {
			BitmapFont.cache = new FontLoader();
		}
		if (FontLoader.entryIndex < 3 && RecordUtil.fontSet != 1) {
			ScriptRunner.resetScript();
		}
		final int[] sizes = new int[3];
		System.arraycopy(FontLoader.glyphCodes, 0, sizes, 0, FontLoader.entryIndex);
		if (FontLoader.entryIndex > 0 && sizes.length > FontLoader.entryIndex) {
			for (int i = FontLoader.entryIndex; i < sizes.length; ++i) {
				sizes[i] = sizes[FontLoader.entryIndex - 1];
			}
		}
		return sizes;
	}

	public static void deleteFontRecords(int fontSet) {
		// Rebuilds recordIds first so the deletion works from current store names.
		buildPageTable();
		final int keepSize1 = FontLoader.fontIdFor(fontSet, 0);
		final int keepSize2 = FontLoader.fontIdFor(fontSet, 1);
		final int keepSize3 = FontLoader.fontIdFor(fontSet, 2);
		String prefix = "FontData";
		final int size = History.keyMap.size();
		for (int i = 0; i < FontLoader.fontCount; ++i) {
			// Row 0 uses the plain FontData prefix; later rows use the pack code stored in their
			// column 0.
			if (i > 0 && i - 1 < size) {
				prefix = "FontData" + "lpk" + BitmapFont.recordIds[i][0] + "_";
			}
			for (int j = 1; j < BitmapFont.recordIds[i].length; ++j) {
				// Keeps the three sizes of the given font set and skips the zero padding of each
				// row.
				if (BitmapFont.recordIds[i][j] != keepSize1
						&& BitmapFont.recordIds[i][j] != keepSize2
						&& BitmapFont.recordIds[i][j] != keepSize3
						&& BitmapFont.recordIds[i][j] > 0) {
					RecordUtil.deleteRecordStore(prefix + BitmapFont.recordIds[i][j]);
				}
			}
		}
	}

	public static int[][] buildPageTable() {
		// Grows the table only; rows are reused when the page count shrinks.
		if (BitmapFont.cacheCapacity < FontLoader.fontCount) {
			BitmapFont.cacheCapacity = FontLoader.fontCount;
			BitmapFont.recordIds = new int[BitmapFont.cacheCapacity][BitmapFont.sizeCount + 1];
		}
		KeyMapEntry keyMapEntry = null;
		int slot = 1;
		final String[] storeNames = RecordStore.listRecordStores();
		String prefix = "FontData";
		for (int i = 1; i <= BitmapFont.sizeCount; ++i) {
			// The clear at column i happens before a write at slot, and slot never exceeds i, so
			// present sizes pack to the front. With useFallback 3, sizes 8 and 9 are always listed
			// without a store.
			BitmapFont.recordIds[0][i] = 0;
			if (i < FontLoader.useFallback) {
				BitmapFont.recordIds[0][slot++] = BitmapFont.fontSizes[i - 1];
			}
			else {
				final String storeName = prefix + BitmapFont.fontSizes[i - 1];
				if (storeNames != null) {
					for (int j = 0; j < storeNames.length; ++j) {
						if (storeName.equals(storeNames[j])) {
							BitmapFont.recordIds[0][slot++] = BitmapFont.fontSizes[i - 1];
							break;
						}
					}
				}
			}
		}
		if (FontLoader.fontCount > 1) {
			int row = 1;
			for (int size = History.keyMap.size(), k = 0; k < size; ++k) {
				slot = 1;
				// Only active key map entries get a row, in key map order, starting at row 1.
				if ((keyMapEntry = (KeyMapEntry) History.keyMap.elementAt(k)).state == 1) {
					final String packPrefix = prefix + "lpk" + keyMapEntry.code + "_";
					BitmapFont.recordIds[row][0] = keyMapEntry.code;
					for (int l = 1; l <= BitmapFont.sizeCount; ++l) {
						BitmapFont.recordIds[row][l] = 0;
						final String storeName = packPrefix + BitmapFont.fontSizes[l - 1];
						if (storeNames != null) {
							for (int m = 0; m < storeNames.length; ++m) {
								if (storeName.equals(storeNames[m])) {
									BitmapFont.recordIds[row][slot++] = BitmapFont.fontSizes[l - 1];
									break;
								}
							}
						}
					}
					++row;
				}
			}
		}
		BitmapFont.pageCount = FontLoader.fontCount;
		return BitmapFont.recordIds;
	}

	public static int readFontHeaderField(final int fontSet, final int index) {
		return FontLoader.fontIdFor(fontSet, index);
	}

	public static void clearCache() {
		// Later constructors or getSizes build a fresh FontLoader.
		if (BitmapFont.cache != null) {
			BitmapFont.cache.selectedGlyphs = null;
			FontLoader.glyphTable = null;
			BitmapFont.cache = null;
		}
	}

	public static byte[] toUtf8Bytes(final String str) {
		try {
			return str.getBytes("UTF-8");
		}
		catch (Exception ex) {
			// An encoding failure yields the bytes of an empty string instead of throwing.
			return "".getBytes();
		}
	}

	public static String decodeUtf8From(final byte[] bytes, final int offset) {
		String str = "";
		if (bytes != null) {
			try {
				// A null array, an offset past the end or a decoding failure gives the empty
				// string.
				str = new String(bytes, offset, bytes.length - offset, "UTF-8");
			}
			catch (Exception ex) {}
		}
		return str;
	}

	public static String decodeUtf8(final byte[] bytes) {
		return decodeUtf8From(bytes, 0);
	}

	/**
	 * True only when store names equal to the pack's three sizes for this font set are found three
	 * times.
	 */
	static boolean hasAllRecords(final int packId, final int fontSet) {
		final String[] storeNames = RecordStore.listRecordStores();
		if (storeNames == null) {
			return false;
		}
		final int size1 = FontLoader.fontIdFor(fontSet, 0);
		final int size2 = FontLoader.fontIdFor(fontSet, 1);
		final int size3 = FontLoader.fontIdFor(fontSet, 2);
		int found = 0;
		final String s = "FontData" + "lpk" + packId + "_" + size1;
		final String s2 = "FontData" + "lpk" + packId + "_" + size2;
		final String s3 = "FontData" + "lpk" + packId + "_" + size3;
		for (int i = 0; i < storeNames.length; ++i) {
			if (s.equals(storeNames[i]) || s2.equals(storeNames[i])
					|| s3.equals(storeNames[i])) {
				++found;
			}
		}
		return found == 3;
	}

}
