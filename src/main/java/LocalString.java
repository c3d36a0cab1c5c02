/*
 * Holds a UTF-8 text together with an optional styled table, and measures, draws, compares and
 * concatenates it. In that table the first plane holds lines of bytes, and a line whose first byte
 * is 0 carries plain UTF-8 text after that marker. The second plane runs in parallel and is only
 * copied here. The static activeCount, read from the loaded string file, chooses between
 * bitmap-font and native-font measuring and tells whether loaded strings carry styling. Drawing
 * uses the bitmap font when one is given, and otherwise the native Font with the decoded text.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LocalString {

    private byte[][][] styled = null; // formatting
    private byte[] rawText = null; // text in UTF8
    public static int activeCount = 0;

    public LocalString(byte[] bytes) {
	rawText = bytes;
	styled = null;
    }

    public LocalString(String s) {
	rawText = BitmapFont.toUtf8Bytes(s);
	styled = null;
    }

    public LocalString(byte[][][] arg) {
	this(arg, null);
    }

    public LocalString(byte[][][] arg, String s) {
	styled = arg;
	
	// The text comes from s unless the first line of the first plane starts with the 0 marker
	// byte.
	if (styled == null || styled.length == 0 || styled[0][0][0] != 0) {
	    rawText = BitmapFont.toUtf8Bytes(s);
	    
	    return;
	}
	
	// Copies the line without its marker, so a line {0, 'O', 'K'} gives rawText "OK".
	rawText = new byte[styled[0][0].length - 1];
	System.arraycopy(
		styled[0][0], 1,
		rawText, 0,
		styled[0][0].length - 1);
    }
    
    public LocalString(LocalString arg) {
	rawText = arg.rawText;
	styled = arg.styled;
    }

    public LocalString(Object arg) {
	// A styled table gets empty text, and anything else must be a String, or the cast throws
	// ClassCastException.
	if (arg instanceof byte[][][]) {
	    styled = (byte[][][]) arg;
	    rawText = new byte[0];
	} else {
	    rawText = BitmapFont.toUtf8Bytes((String) arg);
	}
    }

    public final void setStyled(byte[][][] arg) {
	styled = arg;
    }

    public final void setText(String s) {
	rawText = BitmapFont.toUtf8Bytes(s);
    }
    
    public static boolean isActive() {
	return activeCount > 0;
    }

    public final int measure(BitmapFont f, Font nativeFont) {
	int len = 0;

	// The native font is used first only while activeCount is zero. With a bitmap font, a styled
	// table is measured line by line, and otherwise the decoded text is measured. Without a bitmap
	// font, the native font is used.
	if (activeCount == 0 && nativeFont != null) {
	    if (rawText != null) {
		len = nativeFont.stringWidth(BitmapFont.decodeUtf8(rawText));
	    }
	} else if (f != null) {
	    if (styled == null || styled.length == 0) {
		if (rawText != null) {
		    len = f.stringWidth(BitmapFont.decodeUtf8(rawText));
		}
	    } else {
		len = AppUtils.measureLines(f, styled);
	    }
	} else if (rawText != null) {
	    len = nativeFont.stringWidth(BitmapFont.decodeUtf8(rawText));
	}

	return len;
    }
    
    public final int measureHeight(BitmapFont f, Font nativeFont) {
	int lineHeight;
	
	if (f != null) {
	    if (styled == null || styled.length == 0) {
		// activeCount is passed to getHeight as the style argument.
		lineHeight = f.getHeight(activeCount);
	    } else {
		lineHeight = AppUtils.maxLineHeight(f, styled);
	    }
	} else {
	    lineHeight = nativeFont.getHeight();
	}
	
	return lineHeight;
    }
    
    public final void draw(Graphics g, int x, int y, BitmapFont f, int anchor) {
	if (f != null) {
	    
	    if (styled == null || styled.length == 0) {
		f.drawBytes(g, rawText,
			x,
			y + f.getAscent(0),
			0, null,
			(byte) 2);
	    } else {
		// A first line of one byte or less holds only the marker, so nothing is drawn.
		if (styled[0][0].length <= 1) {
		    return;
		}
		
		AppUtils.drawLines(
			g, f,
			styled, x, y,
			(byte) 2);
	    }
	    
	} else {
	    if (rawText != null) {
		g.drawString(BitmapFont.decodeUtf8(rawText),
			x, y, anchor);
	    }
	}
    }
    
    public final String toString() {
	// Uses the same marker test as the constructor, so the text after a leading 0 byte wins over
	// rawText.
	if (styled == null || styled.length == 0 || styled[0][0][0] != 0) {
	    return BitmapFont.decodeUtf8(rawText);
	}
	
	return BitmapFont.decodeUtf8From(styled[0][0], 1);
    }
    
    public final byte[][][] getStyled() {
	return styled;
    }
    
    public static LocalString concat(LocalString s1, LocalString s2) {
	// Plain text is always joined, and styled tables are merged only when at least one side has
	// styled lines.
	LocalString merged = new LocalString("");
	merged.setText(BitmapFont.decodeUtf8(s1.rawText) +
		BitmapFont.decodeUtf8(s2.rawText));
	
	int count = 0;
	byte[][][] f1 = s1.getStyled();
	int c1 = 0;
	byte[][][] f2 = s2.getStyled();
	int c2 = 0;
	if (f1 != null) {
	    // Line counts come from the first plane, so each side's second plane must be at least as
	    // long.
	    c1 = f1[0].length;
	    count += c1;
	}
	if (f2 != null) {
	    c2 = f2[0].length;
	    count += c2;
	}
	
	if (c1 == 0 && c2 == 0) {
	    return merged;
	}
	
	// Add one line for the regular text
	if (c1 == 0 || c2 == 0) {
	    count += 1;
	}
	
	merged.setStyled(new byte[2][][]);
	
	merged.getStyled()[0] = new byte[count][];
	merged.getStyled()[1] = new byte[count][];
	
	if (c1 > 0 && c2 > 0) {
	    System.arraycopy(f1[0], 0,
		merged.getStyled()[0], 0,
		c1);
	    System.arraycopy(f1[1], 0,
		merged.getStyled()[1], 0,
		c1);
	    
	    System.arraycopy(f2[0], 0,
		merged.getStyled()[0], c1,
		c2);
	    System.arraycopy(f2[1], 0,
		merged.getStyled()[1], c1,
		c2);
	} else if (c1 == 0) {
	    if (s1.rawText != null) {
		merged.getStyled()[0][0] = new byte[s1.rawText.length + 1];
		merged.getStyled()[0][0][0] = 0;
		System.arraycopy(s1.rawText, 0,
		    merged.getStyled()[0][0], 1,
		    s1.rawText.length);
	    }
	    System.arraycopy(f2[0], 0,
		    merged.getStyled()[0], 1,
		    c2);
	    System.arraycopy(f2[1], 0,
		    merged.getStyled()[1], 1,
		    c2);
	} else if (c2 == 0) {
	    System.arraycopy(f1[0], 0,
		merged.getStyled()[0], 0,
		c1);
	    System.arraycopy(f1[1], 0,
		merged.getStyled()[1], 0,
		c1);
	    
	    if (s2.rawText != null) {
		merged.getStyled()[0][c1] = new byte[s2.rawText.length + 1];
		merged.getStyled()[0][c1][0] = 0;
		System.arraycopy(s2.rawText, 0,
		    merged.getStyled()[0][c1], 1,
		    s2.rawText.length);
	    }
	}
	
	return merged;
    }
    
    public final boolean sameText(LocalString s2) {
	
	// Different styles
	if (s2.styled != null && s2.styled.length > 0 &&
		(styled == null || styled.length == 0)) {
	    return false;
	}
	
	// Different line counts
	if (s2.styled != null && s2.styled.length > 0 &&
		styled != null && styled.length > 0) {
	    // When both are styled, only the first-plane bytes are compared, and the second plane and
	    // rawText are ignored.
	    if (s2.styled[0].length != styled[0].length) {
		return false;
	    }
	    
	    for (int i = 0; i < styled[0].length; i++) {
		
		// Different column count
		if (s2.styled[0][i].length != styled[0][i].length) {
		    return false;
		}
		
		for (int j = 0; j < styled[0][i].length; j++) {
		    if (s2.styled[0][i][j] != styled[0][i][j]) {
			return false;
		    }
		}
	    }
	    
	    return true;
	}
	
	// Different text lengths
	if (rawText.length != s2.rawText.length) {
	    return false;
	}

	// Compare text
	if (!BitmapFont.decodeUtf8(rawText).equals(
		BitmapFont.decodeUtf8(s2.rawText))) {
	    return false;
	}
	
	return true;
    }
    
    public final byte[] getBytes() {
	return rawText;
    }
    
    /**
     * Gives the character count of the text. A styled string gets the larger of that count and the
     * outer table length, so a two-plane table with empty text gives 2.
     */
    public final int getLength() {
	int len;
	
	if (styled == null && rawText == null) {
	    len = 0;
	} else if (styled == null || styled.length == 0) {
	    String s = BitmapFont.decodeUtf8(rawText);
	    len = s.length();
	} else {
	    if (rawText == null) {
		len = styled.length;
	    } else {
		String s = BitmapFont.decodeUtf8(rawText);
		len = Math.max(styled.length, s.length());
	    }
	}
    
	return len;
    }
    
}
