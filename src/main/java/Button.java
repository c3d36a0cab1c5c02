import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A clickable element drawn either as an icon (flags bits 1 to 5) or as a framed, centred text
 * label. A click opens the text editor, notifies the listener, or resolves and opens a URL.
 */
final class Button extends Element {

    private byte[] text; // button text in UTF8
    byte[][][] cells = null; // formatting
    
    private boolean pressed; // to show graphically on screen
    private byte style = 0; // font style

    byte flags = 0;
    /* bit 0 text input button
	bit 1, 2 icon buttons drawn from the same image
	bit 3 logo button
	bit 4, 5 small icon buttons
	bit 6 gradient frame, text truncated to the button width
    */

    TextField owner;
    int textWidth;

    ActionListener listener = null;
    
    Font font = null;
    
    int index = 0;

    /**
     * Constructor for icon buttons
     */
    Button(int y, int w, int h, Alert page, byte flags, ActionListener listener) {
	this.listener = listener;
	this.flags = flags;
	setBounds(0, y, w, h);
	this.page = page;
	kind = 1;
    }

    /**
     * Constructor for generic buttons
     */
    Button(int x, int y, int w, int h, byte[] label, Alert page, int index, int fontStyle) {
	pressed = false;

	text = label;
	this.index = index;
	// Only the low eight bits of fontStyle are kept. This constructor never sets the flags field,
	// so these buttons always take the text-drawing path.
	style = (byte) fontStyle;
	
	// Measured once here. paint() measures again whenever a native font or styled cells are set.
	textWidth = ScriptRunner.activeFont.measureBytes(text, style);
	setBounds(x, y, w, h);
	
	this.page = page;
	kind = 1;
	font = null; // default, may be overwritten after creation
    }

    /**
     * Draws the button frame
     */
    static final void drawFrame(int x, int y, int w, int h, boolean pressed, boolean gradient) {
	Graphics g = ScriptRunner.graphics;
	
	if (!pressed) {
	    if (gradient) {
		AppUtils.fillGradient(g, x, y, w, h, 0xffc3c3c3, 0xff4b4b4e, 0, 0, 0);
		AppUtils.drawBevel(g, x, y, w - 1, h - 1);
	    } else {
		g.setColor(0xf4f4f0);
		GameCanvas.fillBox(x, y, w, h, g);
		g.setColor(0xd6d0c5);
		g.drawLine(x + 2, y + h - 2, x + w - 2, y + h - 2);
		g.drawLine(x + w - 2, y + 2, x + w - 2, y + h - 2);
	    }
	} else {
	    if (gradient) {
		AppUtils.fillGradient(g, x, y, w, h, 0xff4b4b4e, 0xffc3c3c3, 0, 0, 0);
		AppUtils.drawBevel(g, x, y, w - 1, h - 1);
	    } else {
		g.setColor(0xbebcb9);
		GameCanvas.fillBox(x, y, w, h, g);
		g.setColor(0x848381);
		g.drawLine(x + 1, y + 1, x + w - 3, y + 1);
		g.drawLine(x + 1, y + 1, x + 1, y + h - 3);
	    }
	}
    }
    
    final void refresh() {
	paint(ScriptRunner.graphics);
    }

    /**
     * Draws the button with its current attributes
     */
    final void paint(Graphics g) {
	// Scrolled screen position. Without a page, the element's own coordinates are used as they
	// are.
	int x = left - (page != null ? page.getScrollX() : 0);
	int y = top - (page != null ? page.getScrollY() : 0);
	int w = getWidth();
	int h = getHeight2();

	// The icon bits are tested in order and the first set bit wins, so a button with several icon
	// bits draws only one icon.
	if ((flags & 2) != 0) {

	    g.drawRegion(GameCanvas.buttonIcons, 0, 0, 20, 20, 0, x, y, 0);

	} else if ((flags & 4) != 0) {

	    g.drawRegion(GameCanvas.buttonIcons, 20, 0, 20, 20, 0, x, y, 0);

	} else if ((flags & 8) != 0) {

	    // The logo is drawn at unscrolled coordinates. Its base image sits 3 px to the left and
	    // starts 4 px above the logo's bottom edge.
	    int boltHeight = THJava.canvas.boltImage.getHeight();
	    g.drawImage(THJava.canvas.logoBase, left - 3, top + boltHeight - 4, 0);
	    g.drawImage(THJava.canvas.boltImage, left, top, 0);
	    
	} else if ((flags & 16) != 0) {
	    
	    g.drawRegion(GameCanvas.smallIcon, 0, 0, 11, 11, 0, x, y, 0);
	    
	} else if ((flags & 32) != 0) {
	    
	    g.drawRegion(GameCanvas.mediumIcon, 0, 0, 14, 14, 0, x, y, 0);
	    
	} else {

	    // normal font for button text
	    BitmapFont f = ScriptRunner.getFont(0, false);
	    // The bitmap font comes from a shared cache, so its flags are saved here. They are
	    // restored at the end under exactly the same condition that changed them.
	    int savedFlags = f.getFlags();
	    if ((flags & 64) != 0 && RecordUtil.level > 2) {
		f.setFlags(1);
	    }
            
	    int textHeight;
	    String s = null;
	    
	    // Initialize textHeight
	    if (cells != null) {
		textHeight = AppUtils.maxLineHeight(f, cells);
	    } else {
		textHeight = f.getHeight(style);
	    }
            
	    // Use native font if specified
	    if (font != null) {
		// A native font replaces both the width and the height measured from the bitmap font.
		s = text != null ? BitmapFont.decodeUtf8(text) : null;
		textWidth = font.stringWidth(s);
		textHeight = font.getHeight();
	    }
	    
	    int oldCol = g.getColor();

	    //draw frame
	    drawFrame(x, y, w, h, pressed, (flags & 64) != 0);
	    
	    //draw border
	    if ((flags & 64) == 0) {
		g.setColor(0x3c74);
		g.drawRect(x, y, w - 1, h - 1);
	    }

	    // Measure styled text
	    if (cells != null) {
		textWidth = AppUtils.measureLines(f, cells);
	    }
	    // Centres the text. For example, w 60 and textWidth 40 give textX = x + 11, and h 20 with
	    // textHeight 12 gives textY = y + 4.
	    int textX = x + 1 + ((w - textWidth) >> 1);
	    int textY = y + ((h - textHeight) >> 1);
	    
	    // Draw text
	    if ((flags & 64) != 0) {
		g.setColor(0xffffff);
	    } else if (kind == 1) {
		g.setColor(0x000000);
	    } else {
		g.setColor(0x808080);
	    }
	    
	    if (font != null) {
		g.setFont(font);
		g.drawString(s, textX, textY, Graphics.TOP | Graphics.LEFT);
	    } else if (cells != null) {
		// Gradient style: truncate for width
		if ((flags & 64) != 0) {
		    // Truncates to the bounds width, right - left + 1. The centring below omits the extra
		    // pixel that textX adds.
		    byte[][][] truncated = AppUtils.truncateLines(
			    cells,
			    right - left + 1,
			    f);
		    textWidth = AppUtils.measureLines(f, truncated);
		    
		    AppUtils.drawLines(
			    g, f, truncated,
			    x + ((w - textWidth) >> 1), textY,
			    (byte) 0);
		} else {
		    AppUtils.drawLines(g, f, cells,
			    textX, textY,
			    (byte) 0);
		}
	    } else {
		byte[] display_text = text;
	    
		// Gradient style: truncate for width
		if ((flags & 64) != 0) {
		    display_text = AppUtils.wrapMessage(new LocalString(text),
			    right - left + 1,
			    f,
			    -1).getBytes();
		    textWidth = f.measureBytes(display_text, style);
		    textX = x + 1 + ((w - textWidth) >> 1);
		}
		// drawBytes positions text by its baseline, so the ascent is added to the top.
		f.drawBytes(g, display_text,
			textX, y + ((h - textHeight) >> 1) + f.getAscent(style),
			style,
			null,
			(byte) 0);
	    }

	    // Draw outline when enabled
	    if (THJava.canvas.displayMode != 0 && GameCanvas.hasHover) {
		THJava.canvas.drawOutline(this, 0, null);
	    }

	    // Restore old context
	    g.setColor(oldCol);
	    if ((flags & 64) != 0 && RecordUtil.level > 2) {
		f.setFlags(savedFlags);
	    }
	}
    }
    
    final boolean handleClick(int cx, int cy) {
	// Text input button
	if ((flags & 1) != 0 && contains(cx, cy)) {
	    int session;
	    
	    // A click while a different input index holds focus is consumed without any action.
	    if ((session = Input.targetSession()) >= 0 && session != THJava.activeSlot) {
		return true;
	    }
	    
	    if (THJava.textInput) {
		Downloader.setCurrentPath("/");
		Downloader.sender = this;
		Downloader.open((byte) 1, THJava.activeSlot);
	    }

	    return true;
	    
	// Icon buttons notify the listener
	} else if (((flags & 2) != 0 || (flags & 4) != 0 ||
		(flags & 8) != 0 || (flags & 16) != 0 || (flags & 32) != 0)
		&& contains(cx, cy)) {
	    // An icon button with no listener does not consume the click, and the method returns
	    // false.
	    if (listener != null) {
		listener.onItemAction(this, flags);
		
		return true;
	    }
	
	// Otherwise will setup a pressed button
	} else if (!contains(cx, cy) || page == null) {
	    return false;
	} else {
	    int session;

	    if ((session = Input.targetSession()) >= 0 && session != THJava.activeSlot) {
		return true;
	    }
	    
	    // Acts only when no request is busy, unless bit 1 of modeFlags is set.
	    if (!Request.busy || (RecordUtil.modeFlags & 2) == 2) {
		pressed = true;

		// Briefly show the pressed state
		page.beginPaint();
		paint(ScriptRunner.graphics);
		THJava.pause();
		pressed = false;
		paint(ScriptRunner.graphics);
		page.endPaint();

		// Starts empty, so the listener path never opens a URL.
		String s = "";
		if (listener != null) {
		    listener.onItemAction(this, 0);
		} else {
		    s = openLookup(index, this);
		}
		if (!s.equals("")) {
		    // With modeFlags bit 1 set, the URL is queued rather than opened.
		    if ((RecordUtil.modeFlags & 2) == 2) {
			Request.pendingUrl = s;
		    } else {
			THJava.sendCommand(THJava.activeSlot, s, 0);
		    }
		}
	    }
	    
	    return true;
	}
	
	return false;
    }

    /**
     * The returned string shares this button's text and cells arrays.
     */
    public final LocalString getLabel() {
	LocalString ls = new LocalString(text);
	ls.setStyled(cells);
	
	return ls;
    }

}
