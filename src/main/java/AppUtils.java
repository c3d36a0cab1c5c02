/*
 * Provides static helpers for a MIDP user interface. They format dates and elapsed times, compute
 * a rolling checksum, wrap or truncate plain strings and styled byte records measured with a
 * BitmapFont, draw bevels, arrows, gradients and tooltips, pad and TEA-encrypt byte blocks, guard
 * two channels with polled busy flags, and start or stop one background worker thread. Styled text
 * goes from LocalString.getStyled through wrapLines or truncateLines into per-line records that
 * drawLines renders. The static state is shared by every caller: the Calendar used by formatTime,
 * the optional custom key, the busy flags, and the worker with its running flag and pending item.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppUtils
{
	/**
	 * One Calendar instance is reused by every formatTime call, which overwrites its time before
	 * each read.
	 */
	static Calendar calendar = Calendar.getInstance();
	
	/**
	 * UTF-8 bytes of "...", appended as the closing entry by truncateLines.
	 */
	private static byte[] ellipsis = BitmapFont.toUtf8Bytes("...");
	
	static final String platform = System.getProperty("microedition.platform");
	
	/**
	 * Corner insets for the first four lines of a gradient, used in reverse order for the last
	 * four, each multiplied by the caller's factor.
	 */
	private static final int[] gradientInset = {4, 2, 1, 1};
	
	/**
	 * Default key used by teaCrypt whenever no custom key applies.
	 */
	private static byte[] teaKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	
	/**
	 * When set and requested by the caller, replaces teaKey; teaCrypt reads its first 16 bytes as
	 * four big-endian words, so it needs at least 16 bytes.
	 */
	static byte[] customKey = null;
	
	/** lock state of each channel used by acquire/release */
	private static boolean[] busyFlags = {false, false};
	
	/** sleep time in ms between retries, indexed by RecordUtil.retryIndex - 1 */
	private static final int[] retryDelays = {40, 40, 70, 70, 100, 100};
	
	public static byte mode = 0;
	
	static BackgroundTask2 worker = null;
	
	/**
	 * Cleared by wakeWorker and stopWorker before they notify the worker.
	 */
	static boolean running = false;
	
	/**
	 * Cleared by stopWorker once the worker thread has ended.
	 */
	static InstalledWidget pendingItem = null;
	
	static String formatNow()
	{
		return AppUtils.formatTime(System.currentTimeMillis(),0);
	}
	
	/**
	 * Format 1 gives year-month-day " at " 12-hour clock with AM or PM, fields not zero-padded;
	 * format 3 gives time elapsed since date; any other value gives fourteen zero-padded digits:
	 * year, month, day, 24-hour hour, minute, second.
	 */
	static String formatTime(long date,int format)
	{
		calendar.setTime(new Date(date));
		
		if(format == 1)
		{
			return new StringBuffer().append(calendar.get(Calendar.YEAR)).append("-").
						append(calendar.get(Calendar.MONTH) + 1).append("-").
							append(calendar.get(Calendar.DAY_OF_MONTH)).
				append(" at ").append(calendar.get(Calendar.HOUR)).
						append(":").append(calendar.get(Calendar.MINUTE)).
							append(":").append(calendar.get(Calendar.SECOND)).
				append(" ").append(calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM").toString();
		}
		else if(format == 3)
		{
			// Whole minutes elapsed; for example 125 minutes becomes "2 hrs" and then "5 mins",
			// joined with no separator into "2 hrs5 mins".
			long elapsed = (System.currentTimeMillis() - date) / 60000L;
			
			String out = "";
			
			if(elapsed > 60)
			{
				long hours = (elapsed / 60L);
				
				out = out.concat(new StringBuffer().append(hours).
					append(hours > 1 ? " hrs" : " hr").toString());
			}
			
			// Only the minutes left over after whole hours are printed in the second part.
			elapsed %= 60L;
			
			out = out.concat(new StringBuffer().append(elapsed).
					append(elapsed > 1 ? " mins" : " min").toString());
			
			return out;
		}
		
		// Month is zero-based in Calendar, hence the +1, and twoDigits pads each field so the
		// result always has a fixed width of 14 characters for four-digit years.
		return new StringBuffer().append(calendar.get(Calendar.YEAR)).append(
				AppUtils.twoDigits(calendar.get(Calendar.MONTH) + 1)).append(
				AppUtils.twoDigits(calendar.get(Calendar.DATE))).append(
						AppUtils.twoDigits(calendar.get(Calendar.HOUR_OF_DAY))).append(
								AppUtils.twoDigits(calendar.get(Calendar.MINUTE))).append(
										AppUtils.twoDigits(calendar.get(Calendar.SECOND))).toString();
	}
	
	/**
	 * Returns -1 for null and 0 for an empty array; otherwise sums each byte after XOR with the
	 * high part of a rolling key, then clears the sign bit so the result is never negative.
	 */
	public static int computeChecksum(byte[] data)
	{
		if(data == null)
			return -1;
		
		int key = 55665;
		
		int checksum = 0;
		
		for(int i=0, len = data.length; i< len; i++)
		{
			//unsigned byte mixed with the rolling key
			int c = (data[i] & 0xFF) ^ (key >>> 8);
			
			// Key advances from the mixed byte, so the same bytes in a different order give a
			// different sum.
			key = (c + key) * 52845 + 22719;
			
			//Add mixed byte to running total
			checksum += c;
		}
		
		//Mask out MSB
		return checksum & 0x7FFFFFFF;
	}
	
	static String twoDigits(int i)
	{
		// Pads only single digits; 7 gives "07", 12 gives "12".
		return new StringBuffer().append(i < 10 ? "0" : "").append(i).toString();
	}
	
	/**
	 * Skips the first remaining units of a run-length style record and returns the rest; returns
	 * styles unchanged when remaining is 1 and null when the runs never pass remaining.
	 */
	private static byte[] truncateRecord(byte[] styles,int remaining)
	{
		if(remaining == 1)
			return styles;
		
		byte[] out;
		
		int i = 0, run = 0, last = 0, index = -1;
		
		while(styles.length > i)
		{
			//run length: one byte, or two bytes when the high bit is set
			if((styles[i] & 0x80) != 0)
			{
				// Two-byte form keeps 15 bits: the low 7 bits of the first byte are the high part.
				run = ((styles[i] & 0x7F) << 8 | styles[i+1] & 0xFF);
				
				i += 2;
			}
			else
			{
				run = styles[i++];
			}
			
			last += run;
			
			// Run that crosses remaining: the part beyond it becomes the first run of the output,
			// followed by every byte still unread.
			if(last > remaining)
			{
				//fits? last = style count for line
				out = new byte[styles.length - i + 2];
				
				int offset = last - remaining;

				// Leftover above 0x7F uses the two-byte form; for example 200 is written as 0x80
				// then 200, while 5 is written as the single byte 5.
				if(offset > 0x7F)
				{
					out[++index] = (byte)(0x80 | (offset >> 8) & 0xFF);
					out[++index] = (byte)offset;
				}
				else
				{	
					out[++index] = (byte)offset;
				}
				
				while(i < styles.length)
					out[++index] = styles[i++];
				
				return out;
			}

			//skip the optional bytes flagged in this byte
			byte flags = styles[i];
			
			if((flags & 0x80) != 0)
				i++;
			if((flags & 0x40) != 0)
				i++;
		}
		
		return null;
	}
	
	/**
	 * A styled record is byte[2][][]: row 0 holds text entries whose byte 0 is a style, row 1 a
	 * parallel style record per entry. Adds add as a new line when wrapped is true or the last
	 * line is a single {0, 10} break entry; otherwise joins its entries onto the end of the last
	 * line. out must not be empty, since lastElement throws on an empty Vector.
	 */
	private static void appendRecord(Vector out,byte[][][] add,boolean wrapped)
	{
		byte[][][] last = (byte[][][])out.lastElement();
  
		if(wrapped || (last[0][0].length == 2 && last[0][0][0] == 0 && last[0][0][1] == 10))
		{
			out.addElement(add);

			return;
		}

		// Both rows are rebuilt because arrays cannot grow; the merged record replaces the last
		// element in place.
		byte[][][] newRecord = new byte[2][][];

		newRecord[0] = new byte[last[0].length + add[0].length][];

		newRecord[1] = new byte[last[0].length + add[0].length][];

		System.arraycopy(last[0], 0, newRecord[0], 0, last[0].length);

		System.arraycopy(last[1], 0, newRecord[1], 0, last[0].length);

		System.arraycopy(add[0], 0, newRecord[0], last[0].length, add[0].length);

		System.arraycopy(add[1], 0, newRecord[1], last[0].length, add[0].length);

		out.setElementAt(newRecord, out.size() - 1);
	}
	
	/**
	 * Splits styled text into line records no wider than width, using the bitmap font; width
	 * tracks the space left on the current line and start marks that the next piece must begin a
	 * new line. System fonts, null styled data and empty styled data go through the plain-string
	 * path instead.
	 */
	public static Vector wrapLines(LocalString s,int width,Object font,Vector out)
	{
		if(s == null)
			return null;
		
		if(out == null)
			out = new Vector();
		
		BitmapFont bitmap = null;
		
		Font sysfont = null;
		
		byte space = 0;
		
		byte[][][] d = s.getStyled();
		
		int orig = width;
		
		boolean start = true;
		
		boolean lineBreak = false;
		
		if(font instanceof BitmapFont)
		{
			bitmap = (BitmapFont)font;
			
			// Byte value of a space in the active character set, used to find break points.
			space = (byte)bitmap.getSpaceCode(LocalString.activeCount);
		}
		else
		{
			sysfont = (Font)font;
		}
		
		if(sysfont != null || d == null || d.length == 0)
			return splitLines(s.toString(),width,font,out);
		
		// Only the first row of entries is walked; row 1 is read in step as the style data for
		// entry j.
		for(int b = 0; b <= 0 && d[b] != null; b++)
		{
			for(int j = 0; j < d[b].length && d[b][j] != null; j++)
			{
				int mark = 1, i = 0;

				while(i < d[b][j].length)
				{
					// With a pixel limit, the result is used as the byte index up to which the
					// entry fits in the remaining width.
					int k = bitmap.measureBytesLimited(d[b][j], mark, d[b][j].length - mark, (byte)d[b][j][0], width);

					// Rest of the entry does not fit: break at the last space before k.
					if(k + 1 < d[b][j].length - 1)
					{
						//the rest does not fit: break at the last space before k
						int idx = k;

						while(idx > 0 && d[b][j][idx] != space)
							idx--;

						// No space found on a fresh full-width line, so the entry is cut hard at k
						// rather than moved to the next line.
						if(idx == 0 && width == orig)
							idx = k;

						if(idx > 0)
						{
							byte[][][] seg = new byte[2][][];

							seg[0] = new byte[1][];
							seg[1] = new byte[1][];

							if(mark == 1)
								seg[0][0] = new byte[idx + 1];
							else
								seg[0][0] = new byte[idx + 1 - mark];

							seg[0][0][0] = d[b][j][0];

							System.arraycopy(d[b][j], mark, seg[0][0], 1, (idx - mark));

							if(d[1][j] != null)
							{
								if(mark != 1)
									mark = bitmap.measureBytesLimited(d[b][j], 1, mark - 1, (byte)d[b][j][0], -1);

								seg[1][0] = AppUtils.truncateRecord(d[1][j], mark);
							}

							if(out.size() > 0)
								AppUtils.appendRecord(out, seg, start);
							else
								out.addElement(seg);
						}

						// Nothing of the entry fits at its very start, so the entry is abandoned.
						if(i == 0 && k == 0)
						{
							i = d[b][j].length;

							continue;
						}

						start = true;

						// Next piece starts just after the break point on a new full-width line.
						i = idx;

						mark = idx + 1;

						width = orig;

						continue;
					}

					// Remainder fits: copy it as one segment with the entry's style byte in front.
					byte[][][] seg = new byte[2][][];

					seg[0] = new byte[1][];
					seg[1] = new byte[1][];

					seg[0][0] = new byte[1 + d[b][j].length - mark];

					seg[0][0][0] = d[b][j][0];

					System.arraycopy(d[b][j], mark, seg[0][0], 1, d[b][j].length - mark);

					int from = mark;

					if(d[1][j] != null)
					{
						if(mark != 1)
							mark = bitmap.measureBytesLimited(d[b][j], 1, mark - 1, (byte)d[b][j][0], -1);

						seg[1][0] = AppUtils.truncateRecord(d[1][j], mark);
					}

					// Limit 0 gives the pixel width of the copied text, used to update the space
					// left.
					int segWidth = bitmap.measureBytesLimited(d[b][j], from, d[b][j].length - from, (byte)d[b][j][0], 0);

					// Joins the previous line only if that line already has content and space
					// remains for this segment.
					if(width < orig && width != 0 && width > segWidth)
						AppUtils.appendRecord(out, seg, start);
					else
						out.addElement(seg);

					start = false;

					// Following entry is a {0, 10} break, so width 0 forces the next piece onto a
					// new record.
					if(j < (d[b].length - 1) && d[b][j + 1].length > 1 && d[b][j + 1][0] == 0 && d[b][j + 1][1] == 10)
					{
						//next entry is a line break
						width = 0;

						lineBreak = true;
					}
					else if((seg[0][0].length != 2 && seg[0][0].length != 3) || seg[0][0][0] != 0 || seg[0][0][1] != 10)
					{
						if(lineBreak)
						{
							width = orig;

							lineBreak = false;
						}

						//current width - width of this entry
						width -= segWidth;

						if(width <= 0)
							width = orig;
					}
					else
					{
						width = orig;

						lineBreak = false;
					}

					i = d[b][j].length;
				}
			}
		}
		
		return out;
	}
	
	/**
	 * Breaks s with newlines and splits it into one Vector element per line; "ab\ncd" gives "ab"
	 * and "cd", and an empty string adds nothing.
	 */
	private static Vector splitLines(String s,int width,Object font,Vector out)
	{
		if(out == null)
			out = new Vector();
		
		if(s == null)
			return out;
		
		s = insertLineBreaks(s,width,font,(byte)2);
		
		int l = s.length();
		
		int j;
		
		for(int i = 0; i < l; i = j + 1)
		{
			j = s.indexOf("\n", i);
			
			if(j == -1)
				j = l;
			
			out.addElement(s.substring(i, j));
		}
		
		return out;
	}
	
	/**
	 * Flags 1 inserts tabs and 3 cuts the text once with "..."; any other value inserts newlines.
	 * Width 0 or less returns input unchanged.
	 */
	public static String insertLineBreaks(String input,int originalWidth,Object font,byte flags)
	{
		if(originalWidth > 0)
		{
			int width = 0;
			
			if(font instanceof BitmapFont)
			{
				// Except when truncating, the usable width is shortened by the width of 'a' minus
				// 3 as a margin; a negative result falls back to the full width.
				width = originalWidth - (flags == 3 ? 0 : ((BitmapFont)font).charWidth('a') - 3);
			}
			else if(font instanceof Font)
			{
				width = originalWidth - (flags == 3 ? 0 : ((Font)font).charWidth('a') - 3);
			}
			
			if(width < 0)
				width = originalWidth;
			
			int start = 0;
			
			// Each pass measures one line from start; start is moved to the last space, hyphen or
			// newline seen so it marks the break point.
			while(start < input.length())
			{
				int textWidth = 0;
				
				int index = start;
				
				char text;
				
				byte pivot = 0;
				
				//measure until the line is full or a newline is found
				while(index < input.length() && textWidth <= width)
				{
					text = input.charAt(index);
					
					if(font instanceof BitmapFont)
						textWidth += (((BitmapFont)font).charWidth(text));
					else if(font instanceof Font)
						textWidth += (((Font)font).charWidth(text));
					
					if(flags != 3)
					{
						if(text == ' ' || text == '-')
						{
							// Bit value 2 marks that a space or hyphen was seen, bit value 1 that
							// a newline ended the line.
							pivot |= 1<<0x01;
							
							start = index;
						}
						else if(text == '\n')
						{
							start = index;
							
							pivot |= 1<<0x00;
							
							break;
						}
					}
					
					index++;
				}
				
				if(flags == 3)
				{
					// Cuts before the character that overflowed and adds "..." only when text was
					// left unmeasured; only one line is handled.
					input = new StringBuffer().append(input.substring(0, (textWidth > width && index - 1 >= 0) ? 
						index - 1 : index)).append(index != input.length() ? "..." : "").toString();
					
					break;
				}
				
				// Line overflowed without a newline: break after the last space or hyphen, or,
				// when none was seen, at index, just after the overflowing character.
				if((pivot & 1<<0x00) == 0 && textWidth > width)
				{					
					if((pivot & 1<<0x01) == 0)
					{
						input = new StringBuffer(input).insert(index, flags == 1 ? "\t" : "\n").toString();
					}
					else
					{
						input = (new StringBuffer(input).insert(start + 1, flags == 1 ? "\t" : "\n")).toString();
						
						index = start + 1;
					}
				}
				start = index + 1;
			}
			
			// A tab left at the very end of the text is dropped.
			if(flags == 1)
			{
				if(input.length() > 0 && input.charAt(input.length() - 1) == 0x09)
					input = input.substring(0, input.length() - 1);
			}
		}
		
		return input;
	}
	
	/**
	 * Draws a three-pixel shadow along the right and bottom edges only, light gray outermost and
	 * black innermost, and restores the caller's color.
	 */
	public static void drawBevel(Graphics g,int x,int y,int width,int height)
	{
		int color = g.getColor();
		
		g.setColor(0xAAAAAA);
		
		g.drawLine(x + width + 2, y + 2, x + width + 2, y + 2 + height);
		
		g.drawLine(x + 2, y + 2 + height, x + width + 2, y + 2 + height);
		
		g.setColor(0x555555);
		
		g.drawLine(x + width + 1, y + 1, x + width + 1, y + 1 + height);
		
		g.drawLine(x + 1, y + 1 + height, x + width + 1, y + 1 + height);
		
		g.setColor(0x000000);
		
		g.drawLine(x + width, y, x + width, y + height);
		
		g.drawLine(x + 1, y + height, x + width, y + height);
		
		g.setColor(color);
	}
	
	/**
	 * Draws a 7-pixel-wide, 4-row triangle pointing down (rows of 7, 5, 3 and 1 pixels) centered
	 * in the box, in black and then in white two pixels higher, so the black shows as an edge
	 * below; the color is left white.
	 */
	public static void drawArrow(Graphics g,int x,int y,int width,int height)
	{
		int pixelWidth = 7;
		
		x += (width - pixelWidth)>>1;
		
		y += (height- 1)>>1;
		
		g.setColor(0x000000);
		
		g.drawLine(x, y, x + pixelWidth - 1, y);
		
		g.drawLine(x + 1, y + 1, x + pixelWidth - 2, y + 1);
		
		g.drawLine(x + 2, y + 2, x + pixelWidth - 3, y + 2);
		
		g.drawLine(x + 3, y + 3, x + pixelWidth - 4, y + 3);
		
		y-=2;
		
		g.setColor(0xFFFFFF);
		
		g.drawLine(x, y, x + pixelWidth - 1, y);
		
		g.drawLine(x + 1, y + 1, x + pixelWidth - 2, y + 1);
		
		g.drawLine(x + 2, y + 2, x + pixelWidth - 3, y + 2);
		
		g.drawLine(x + 3, y + 3, x + pixelWidth - 4, y + 3);
	}
	
	/**
	 * Draws one line record; all entries share one baseline, the largest ascent among their styles
	 * and style 0, so mixed fonts align.
	 */
	static void drawLines(Graphics g,BitmapFont bitmap,byte[][][] d,int x, int y,byte style)
	{
		int lines = d[0].length;
		
		int localX = x;
		int baseline = 0;
		int newline = 0;
		
		baseline = bitmap.getAscent((byte)0);
		
		for(int k = 0; k < lines; k++)
		{
			baseline = Math.max(baseline, bitmap.getAscent(d[0][k][0]));
		}
		
		for(int i = 0; i < lines; i++)
		{
			if(d[0][i][0] == 0 && d[0][i].length == 2 && d[0][i][1] == '\n')
			{
				// Line height is computed once, only when the first break entry is reached.
				if(newline == 0)
					newline = AppUtils.maxLineHeight(bitmap, d);
				
				y += newline;
				
				x = localX;
			}
			else
			{
				// drawBytesRange returns the advance, which moves x to the next entry.
				x += bitmap.drawBytesRange(g, d[0][i], 1, d[0][i].length - 1, x, y + 
					baseline, d[0][i][0], d[1][i], style);
			}
		}
	}
	
	/**
	 * Sums the pixel widths of all entries, skipping each style byte.
	 */
	static int measureLines(BitmapFont bitmap, byte[][][] d)
	{
		int w = 0;
		
		int lines = d[0].length;
		
		for(int i = 0; i < lines; i++)
		{
			w += bitmap.measureBytesLimited(d[0][i], 1, d[0][i].length - 1, (byte)d[0][i][0], 0);
		}
		
		return w;
	}
	
	/**
	 * Result is never below the height of style 0; a null record gives exactly that.
	 */
	static int maxLineHeight(BitmapFont bitmap,byte[][][] d)
	{
		int max = bitmap.getHeight((byte)0);
		
		if(d != null)
		{
			int lines = d[0].length;
			
			for(int j = 0; j < lines; j++)
			{
				max = Math.max(max, bitmap.getHeight((byte)d[0][j][0]));
			}
		}
		
		return max;
	}
	
	/**
	 * Returns d itself when it fits; otherwise keeps whole entries up to the first one that
	 * crosses width minus the width of "...", shortens that entry and adds a style-0 "..." entry
	 * after it.
	 */
	static byte[][][] truncateLines(byte[][][] d,int width,BitmapFont bitmap)
	{
		int w = AppUtils.measureLines(bitmap, d);
		
		if(w <= width)
			return d;
		
		int cut = 0;
		
		byte[][][] out = null;
		
		width -= bitmap.stringWidth("...");
		
		for(int i = 0, lines = d[0].length; i < lines; i++)
		{
			byte style = d[0][i][0];
			
			int localW = bitmap.measureBytesLimited(d[0][i], 1, d[0][i].length - 1, style, 0);

			if((cut + localW) > width)
			{
				// New record has room for the entries kept plus the ellipsis; copied entries are
				// shared with d, and the style slot for the ellipsis stays null.
				out = new byte[2][i + 2][];
				
				System.arraycopy(d[0], 0, out[0], 0, i + 1);
				
				System.arraycopy(d[1], 0, out[1], 0, i + 1);
				
				if((width - cut) != 0)
				{
					// byteCount is the index up to which the entry fits; copying from 0 keeps the
					// style byte.
					int byteCount = bitmap.measureBytesLimited(d[0][i], 1, d[0][i].length - 1, style, width - cut);
					
					byte[] seg = new byte[byteCount];
					
					System.arraycopy(d[0][i], 0, seg, 0, byteCount);
					
					out[0][i] = seg;
				}
				
				byte[] seg = new byte[1 + ellipsis.length];
				
				seg[0] = 0;
				
				System.arraycopy(AppUtils.ellipsis, 0, seg, 1, AppUtils.ellipsis.length);
				
				out[0][i+1] = seg;
				
				break;
			}
			else
			{
				cut += localW;
			}
		}
		
		return out;
	}
	
	/**
	 * Pads with 1 to 8 bytes valued 0, 1, 2 and so on, then encrypts the whole buffer in place; 13
	 * bytes get 3 pad bytes for 16, and 16 bytes get a full 8 for 24.
	 */
	public static byte[] padAndEncrypt(byte[] input)
	{
		//pad to a multiple of 8 bytes (always at least one byte)
		int padding = 8 - (input.length & 0x07);
		
		byte[] output = new byte[input.length + padding];
		
		System.arraycopy(input, 0, output, 0, input.length);
		
		for(int i = input.length, pad = 0; pad < padding; i++, pad++)
			output[i] = (byte)pad;
		
		AppUtils.teaCrypt(output, 0, output.length, output, 0, true, true);
		
		return output;
	}
	
	/**
	 * Encrypts or decrypts whole 8-byte blocks with the TEA algorithm.
	 * A trailing partial block is not processed.
	 * 
	 * @param data    the bytes to process
	 * @param offset  the start offset in the data
	 * @param length  the number of bytes to process
	 * @param output  the buffer for the result
	 * @param outOffset the offset in the result buffer where the result is to be stored
	 * @param encrypt true to encrypt, false to decrypt
	 * @param useCustomKey true to use the custom key when one is set
	 * 
	 * @return the length passed in
	 */
	public static int teaCrypt(byte[] data, int offset, int length, byte[] output ,int outOffset, boolean encrypt, boolean useCustomKey)
	{
		// Returned as given, even when a trailing partial block was left unprocessed.
		int origLength = length;
		
		byte[] key = useCustomKey ? AppUtils.customKey : null;
		
		if(key == null)
			key = teaKey;
		
		//make 4 32-bit keys from the 16-byte key
		int k0 = readIntBe(key, 0);
		
		int k1 = readIntBe(key, 4);

		int k2 = readIntBe(key, 8);
		
		int k3 = readIntBe(key, 12);	
		
		// Each block is read in full before its result is written, so output may be the same array
		// as data.
		while(length >= 8)
		{
		
			//read the first 32-bit half of the block
			int v0 = data[offset++] & 0xFF |
				(data[offset++] & 0xFF) << 8 |
				(data[offset++] & 0xFF) << 16 |
				(data[offset++] & 0xFF) << 24;

			//read the second 32-bit half of the block
			int v1 = data[offset++] & 0xFF |
				(data[offset++] & 0xFF) << 8 |
				(data[offset++] & 0xFF) << 16 |
				(data[offset++] & 0xFF) << 24;

			if(encrypt)
			{
				
				// Start sum from 0 and add the delta
				int sum = 0;

				// perform 32 cycles
				for(int i = 0; i < 32; i++)
				{
					// Subtracting this constant each round equals adding its negation.
					sum -= 0x61c88647;

					//two alternating cycles 
					v0 += (v1 << 4) + k0 ^ v1 + sum ^ (v1 >>> 5) + k1;

					v1 += (v0 << 4) + k2 ^ v0 + sum ^ (v0 >>> 5) + k3;
				}
			}
			else
			{
				// start from the sum after 32 cycles
				int sum = 0xC6EF3720;

				// perform 32 cycles
				for(int i = 0; i < 32; i++)
				{
					// do the cycles in reverse order
					v1 -= (v0 << 4) + k2 ^ v0 + sum ^ (v0 >>> 5) + k3;

					v0 -= (v1 << 4) + k0 ^ v1 + sum ^ (v1 >>> 5) + k1;

					// Subtracting the negated constant undoes one encrypt step of sum.
					sum -= -0x61c88647;
				}
			}

			// write back in little-endian
			writeIntLe(v0, output, outOffset);
			
			writeIntLe(v1, output, outOffset + 4);

			// advance output pointer
			outOffset += 8;
			
			length -= 8;
		}
		
		return origLength;
	}	
	
	/**
	 * Writes an integer to a byte array in little-endian order (LSB first)
	 *
	 * @param value  the value to write
	 * @param data   the byte array to write to
	 * @param offset the offset in the array
	 */
	static void writeIntLe(int value, byte[] data, int offset)
	{
		data[offset++] = (byte)value;
		
		data[offset++] = (byte)(value>>>8);
		
		data[offset++] = (byte)(value>>>16);
		
		data[offset++] = (byte)(value>>24);
	}	
	
	/**
	 * Reads an integer from a byte array in big-endian order (MSB first)
	 *
	 * @param data   the byte array to read from
	 * @param offset the offset in the array
	 */
	static int readIntBe(byte[] data, int offset)
	{
		return (data[offset + 3] & 0xFF)
			 | (data[offset + 2] & 0xFF) << 8
			 | (data[offset + 1] & 0xFF) << 16
			 | (data[offset ]	 & 0xFF) << 24;
	}

	/**
	 * Fills a rectangle with a linear gradient from the starting color to the ending color,
	 * with the first and last four lines inset to round the corners.
	 * 
	 * @param g
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param start		color to start
	 * @param stop		color to finish
	 * @param sFactor	multiplier of the corner inset at the start of the gradient
	 * @param eFactor	multiplier of the corner inset at the end of the gradient
	 * @param dir		1 for a gradient from left to right, otherwise top to bottom
	 */
	public static void fillGradient(Graphics g,
			int x, int y, int width, int height, 
			int start, int stop, 
			int sFactor, int eFactor, int dir)
	{
		int count, r, g0, b, r8, g8, b8, dr, dg, db, d8r, d8g, d8b, rn, gn, bn, rm, gm, bm;

		// Steps over rows for dir 0 and columns for dir 1; a zero count draws nothing.
		if((count = dir == 0 ? height : width) == 0)
			return;

		r = (start>>16) & 0xFF;
		g0 = (start >> 8) & 0xFF;
		b = start & 0xFF;	
		
		//channels in fixed point with 6 fraction bits
		r8 = r << 6;
		g8 = g0 << 6;
		b8 = b << 6;

		rn = (stop>>16) & 0xFF;
		gn = (stop>>8) & 0xFF;
		bn = stop&0xFF;

		rm = gm = bm = 1;
		
		// Ends are swapped so the difference is positive and the sign kept in rm; the XOR sequence
		// exchanges r and rn without a temporary.
		if(r > rn)
		{
			rm = -1;

			r ^= rn;

			rn ^= r;
			
			r ^= rn;
		}
		
		if(g0 > gn)
		{
			gm = -1;

			g0 ^= gn;

			gn ^= g0;
			
			g0 ^= gn;
		}
		
		if(b > bn)
		{
			bm = -1;

			b ^= bn;

			bn ^= b;
			
			b ^= bn;
		}
		
		// Per-line step; for example red 0 to 255 over 64 lines gives (255<<6)/64 = 255, about 4
		// whole units per line.
		dr = ((rn-r)<<6)/count;
		
		dg = ((gn-g0)<<6)/count;
		
		db = ((bn-b)<<6)/count;

		d8r = rm * dr;
		
		d8g = gm * dg;
		
		d8b = bm * db;
		
		int scope = gradientInset.length;

		// Columns: the first four start lower by the inset times sFactor, the last four by the
		// reversed inset times eFactor, rounding the top corners only.
		if(dir == 1)
		{
			int k;

			for(k = 0; k < scope; k++)
			{
				g.setColor((r8>>6), (g8 >> 6), (b8 >> 6));

				g.drawLine(x + k, y + gradientInset[k] * sFactor,
					x + k, y + height - 1);

				r8 += d8r;
				
				g8 += d8g;
				
				b8 += d8b;
			}

			for(; k < count - scope; k++)		
			{
				g.setColor((r8>>6), (g8>>6), (b8>>6));

				g.drawLine(x + k, y, 
					x + k, y + height - 1);

				r8 += d8r;
				
				g8 += d8g;
				
				b8 += d8b;
			}

			for(int m = scope - 1; m >= 0 && k < count; m--, k++)
			{
				g.setColor((r8>>6), (g8 >> 6), (b8>>6));
				
				g.drawLine(x + k, y + gradientInset[m] * eFactor,
					x + k, y + height - 1);

				r8 += d8r;
				
				g8 += d8g;
				
				b8 += d8b;
			}
		}
		else
		{
			int k;

			// Rows: the first four are inset on the left by sFactor and on the right by eFactor;
			// the closing rows span the full width.
			for(k = 0; k < scope; k++)
			{
				g.setColor((r8>>6), (g8 >> 6), (b8 >> 6));

				g.drawLine(x + gradientInset[k] * sFactor, y + k,
					x + width - 1 - gradientInset[k] * eFactor, y + k);

				r8 += d8r;
				
				g8 += d8g;
				
				b8 += d8b;
			}

			for(; k < count - scope; k++)		
			{
				g.setColor((r8>>6), (g8>>6), (b8>>6));

				g.drawLine(x, y + k,
					x + width - 1, y + k);

				r8 += d8r;
				
				g8 += d8g;
				
				b8 += d8b;
			}

			for(int m = scope - 1; m >= 0 && k < count; m--, k++)
			{
				g.setColor((r8>>6), (g8 >> 6), (b8>>6));

				g.drawLine(x, y + k,
					x + width - 1, y + k);

				r8 += d8r;
				
				g8 += d8g;
				
				b8 += d8b;
			}
		}
	}
    
    /**
     * Returns a copy of message whose styled data and plain text are both cut to width with "...";
     * the original is not changed.
     */
    static LocalString wrapMessage(LocalString message,int width,Object font,int advance)
	{
		LocalString out = new LocalString(message);

		byte[][][] d = out.getStyled();

		if((font instanceof BitmapFont && (d != null && d.length > 0)))
			out.setStyled(AppUtils.truncateLines(d, width, (BitmapFont)font));

		out.setText(AppUtils.truncateText(out.toString(), width, font, advance));

		return out;
	}
	
	/**
	 * With advance 0 or less, text that already fits is returned as is, otherwise the width of
	 * "..." is reserved; a positive advance is reserved directly, and it is ignored when not below
	 * width.
	 */
	static String truncateText(String s,int width,Object font,int advance)
	{
		if(s == null)
			return null;
		
		if(advance <= 0)
		{
			if(font instanceof BitmapFont)
			{
				if(((BitmapFont)font).stringWidth(s) <= width)
					return s;

				advance = ((BitmapFont)font).stringWidth("...");
			}
			else if(font instanceof Font)
			{
				if(((Font)font).stringWidth(s) <= width)
					return s;

				advance = ((Font)font).stringWidth("...");
			}
		}
		
		return insertLineBreaks(s, advance < width ? width-advance : width, font, (byte)3);
	}
	
	/**
	 * A field for the page-info text; a missing value gives "". Every caller passes false; what
	 * true would change is not known.
	 */
	static String encodeField(String s, boolean flag)
	{
		return s != null ? s : "";
	}
	
	/**
	 * Prefixes the UTF-8 byte count and a space and adds a trailing space; "abc" gives "3 abc ",
	 * and a null or empty byte array gives only "0 ".
	 */
	static String lengthPrefixed(String s)
	{
		byte[] b = BitmapFont.toUtf8Bytes(s);
		
		int count = b != null ? b.length : 0;
		
		StringBuffer prefixed = new StringBuffer().append(count).append(" ");
		
		return (count > 0 ? prefixed.append(s).append(' ').toString() : prefixed.toString()); 
	}
	
	/**
	 * Deletes every occurrence of c; i-- re-checks the character shifted into place, so "a--b"
	 * with '-' gives "ab".
	 */
	static StringBuffer removeChar(String source,char c)
	{
		StringBuffer out = new StringBuffer(source);
		
		if(source.indexOf(c) != -1)
		{
			for(int i = 0; i < out.length();i++)
			{
				if(out.charAt(i) == c)
					out = out.deleteCharAt(i--);
			}
		}
		
		return out;
	}
	
	/**
	 * Holds obj's lock and waits at most one second on thread; any exception, including
	 * interruption, is ignored.
	 */
	static void waitOn(Object obj,Thread thread)
	{
		if(obj == null)
			return;
		
		synchronized(obj)
		{
			try
			{
				thread.wait(1000);
			}
			catch(Exception e)
			{
				
			}
		}
	}
	
	/**
	 * Wakes every thread waiting on thread's monitor while holding obj's lock; exceptions are
	 * ignored.
	 */
	private static void notifyOn(Object obj,Thread thread)
	{
		if(obj == null)
			return;
		
		synchronized(obj)
		{
			try
			{
				thread.notifyAll();
			}
			catch(Exception e)
			{
				
			}
		}
	}
	
	static void sleepMillis(int millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch(Exception e)
		{
			
		}
	}
	
	static long now()
	{
		return System.currentTimeMillis();
	}
	
	/**
	 * Returns null when neither size display option is on; rounds to the nearest unit, so 1536
	 * gives "2 KB", and with concat 1,572,864 gives "2 MB"; without concat large sizes stay in KB.
	 */
	static String formatSize(long size,boolean concat)
	{
		String out = null;
		
		if(!THJava.showSizes && !THJava.showSizeDetails)
			return out;
		
		if(concat && size >= 0x80000)
		{
			out = new StringBuffer().append((size + 0x80000) >> 20).append(" MB").toString();
		}
		else if(size >= 0x200)
		{
			out = new StringBuffer().append((size + 0x200) >> 10).append(" KB").toString();
		}
		else
		{
			out = new StringBuffer().append(size).append(" Bytes").toString();
		}
		
		return out;
	}

	/**
	 * Draws a tooltip box for the given item.
	 * 
	 * @param g             the graphics context
	 * @param selectedItem  the item the tooltip is for
	 */
	public static void drawTooltip(Graphics g,Object selectedItem)
	{
		GameCanvas screen = THJava.canvas;
		
		LocalString tooltipText = null;
		
		InstalledWidget widget = null;
		
		if(selectedItem instanceof InstalledWidget)
		{
			// Text comes from the renderer of the last clicked action item, not from selectedItem;
			// kind 6 with an empty description uses string 304.
			widget = ActionItem.lastClicked.customRenderer;
			
			tooltipText = new LocalString(widget.description);
			
			if(widget.kind == 6 && tooltipText.getLength() <= 0)
			{
				tooltipText = Strings.getString(304);
			}
		}
		else if(selectedItem instanceof Cursor)
		{
			Element focusedItem = GameCanvas.focusedItem;
			
			Cursor cursor = Cursor.current;
			
			// Cursor tooltips need a focused item, a current cursor, flag 0x80 on the active slot
			// and cursor state 0.
			if(focusedItem == null || cursor == null || 
					(Input.flagsBySlot[THJava.activeSlot] & 0x80) == 0 || Cursor.state != 0)
				return;
			
			int id;
			
			if((id = Cursor.findIndex(focusedItem)) == -1)
				return;
			
			if(id >= 0)
				tooltipText = Strings.getString(id);
		}
		
		// Text wraps 20 pixels narrower than the screen; box width is the widest line plus 5.
		int width = screen.width - 20;
		
		Font font = MenuBar.createFont(0);
		
		Vector lines;
		
		if(LocalString.isActive())
			lines = AppUtils.wrapLines(tooltipText, width, ScriptRunner.largeBitmapFont, null);
		else
			lines = AppUtils.wrapLines(tooltipText, width, font, null);
		
		int count = lines.size();
		
		int boxWidth = 0;
		
		for(int i = 0; i < count; i++)
		{
			boxWidth = Math.max(boxWidth, new LocalString(lines.elementAt(i)).measure(ScriptRunner.largeBitmapFont, font) + 5);
		}
		
		int boxHeight;
		
		if(LocalString.isActive())
			boxHeight = count * ScriptRunner.largeBitmapFont.getHeight(LocalString.activeCount) + 5;
		else
			boxHeight = count * font.getHeight() + 5;
		
		//center popup
		int xOffset = (screen.pointerX - (boxWidth>>1));

		//keep in screen
		if(xOffset < 0)
		{
			xOffset = 10;
		}

		// Box overlapping the right edge is shifted left, then clamped at 0.
		if(xOffset + boxWidth + 10 > screen.width)
		{
			xOffset += (screen.width - (xOffset + boxWidth + 10));
		}

		if(xOffset < 0)
		{
			xOffset = 0;
		}

		//popup below the anchor
		int yOffset = (screen.pointerY + 13);

		// Widget tooltips sit under the link, and a 10 by 13 sprite region is drawn at the link's
		// horizontal middle.
		if(widget != null)
		{
			ActionItem link = ActionItem.lastClicked;
			
			if(GameCanvas.focusedItem instanceof ActionItem)
			{
				link = (ActionItem)GameCanvas.focusedItem;
			}

			if(link != null)
			{
				yOffset = link.top - screen.scrollY + screen.offsetY + widget.height;
			}
			
			g.drawRegion(screen.spriteImage, 0, 0, 10, 13, 0, link.left + (widget.width>>1), (yOffset - (widget.height>>1)), 0);
		}

		//fits at bottom?
		if(yOffset + boxHeight > screen.height - MenuBar.barHeight)
		{
			if(widget != null)
			{
				yOffset = yOffset - widget.height - boxHeight;
			}
			else
			{
				yOffset = (screen.pointerY - 14) - boxHeight;
			}

			//not at top?
			if(yOffset < TabBar.itemHeight)
			{
				//center
				yOffset = (screen.height - MenuBar.barHeight - boxHeight)>>1;
			}
		}

		int clipX = g.getClipX();
		
		int clipY = g.getClipY();
		
		int clipWidth = g.getClipWidth();
		
		int clipHeight = g.getClipHeight();
		
		// Clip is limited to the box plus one pixel; clip, color and font are restored at the end.
		g.setClip(xOffset - 1, yOffset - 1, boxWidth + 2, boxHeight + 2);
				
		int color = g.getColor();
		
		Font current = g.getFont();
		
		g.setFont(font);
		
		g.setColor(0x000000);
		
		//draw box around text
		g.drawRect(xOffset, yOffset, boxWidth, boxHeight);
		
		//can draw semi-transparent fill?
		if(ScriptRunner.getAlphaMode() == 0)
		{
			g.setColor(0x000000);
			
			g.fillRect(xOffset + 1, yOffset + 1, boxWidth - 1, boxHeight - 1);
		}
		else
		{
			// A one-pixel column of half-alpha black is blended across the box for a see-through
			// fill.
			int a0 = boxHeight;
			
			int[] rgbData = new int[boxHeight];
			
			while(a0-- > 0)
				rgbData[a0] = 0x80000000;			

			GameCanvas.drawBlend(g, Image.createRGBImage(rgbData, 1, boxHeight, true), null, xOffset + 1, yOffset + 1, boxWidth - 1, boxHeight - 1);
		}

		g.setColor(0xFFFFFF);

		for(int index = 0; index < count; index++)
		{
			LocalString tooltip = new LocalString(lines.elementAt(index));

			if(LocalString.isActive())
			{
				tooltip.draw(g, xOffset + 2, yOffset + 1,
					ScriptRunner.largeBitmapFont, Graphics.TOP | Graphics.LEFT);

				yOffset += ScriptRunner.largeBitmapFont.getHeight(LocalString.activeCount);
			}
			else
			{
				tooltip.draw(g, xOffset + 2, yOffset + 1,
					null, Graphics.TOP | Graphics.LEFT);

				yOffset += font.getHeight();
			}
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
		
		g.setColor(color);
		
		g.setFont(current);
	}

	/**
	 * Indices outside the flag array read as free and are ignored when set.
	 */
	private static boolean isBusy(int index)
	{
		if(index < busyFlags.length)
			return busyFlags[index];

		return false;
	}

	private static void setBusy(int index, boolean state)
	{
		if(index < busyFlags.length)
			busyFlags[index] = state;
	}

	/**
	 * Claims the flag under the lock if free; otherwise retries up to 20 times with a sleep before
	 * each check. Channel 0 sleeps retryDelays[RecordUtil.retryIndex - 1], or 40 ms when
	 * retryIndex is above 6. After 20 failed tries the flag is cleared rather than set, and the
	 * method returns.
	 */
	public static void acquire(int index)
	{
		int count, delay;

		synchronized(busyFlags)
		{
			if(!isBusy(index))
			{
				setBusy(index, true);

				return;
			}
		}
		
		if(isBusy(index))
		{
			for(count = 0; count < 20; count++)
			{
				try
				{
					if(index == 0)
					{
						delay = ((RecordUtil.retryIndex <= retryDelays.length) ?
								retryDelays[RecordUtil.retryIndex - 1] : 40);
						
						Thread.sleep(delay);
					}
					else
					{					
						Thread.sleep(40);
					}
				}
				catch(InterruptedException e)
				{
					// do nothing
				}

				synchronized(busyFlags)
				{
					if(!isBusy(index))
					{
						setBusy(index, true);

						return;
					}
				}
			}
			
			if(count == 20)
			{
				setBusy(index, false); // give up waiting and clear the flag
			}
		}
	}
	
	/**
	 * Clears the flag without taking the lock.
	 */
	public static void release(int index)
	{
		if(isBusy(index))
		{
			setBusy(index, false);
		}	
	}
	
	/**
	 * Reports the current screen's mode only when it is 2, 7 or 8; anything else, including no
	 * screen, gives 0.
	 */
	public static int getUiState()
	{
		if(ScriptRunner.currentScreen != null && 
			(ScriptRunner.currentScreen.mode == 2 || 
				ScriptRunner.currentScreen.mode == 7 ||
				ScriptRunner.currentScreen.mode == 8))
			return ScriptRunner.currentScreen.mode;
		
		return 0;
	}
	
	public static boolean isUsableHost(String uri)
	{
		if(uri == null || (uri = uri.trim()).equals(""))
			return false;
		
		uri = uri.toLowerCase();
		
		if(uri.equals("www") || uri.equals("www."))
			return false;
		
		return true;
	}
	
	/**
	 * Any running worker is stopped and waited for before the new one starts, so only one worker
	 * exists.
	 */
	static void startWorker(byte id)
	{
		if(worker != null)
			stopWorker();
			
		(worker = new BackgroundTask2(THJava.canvas, id)).start();
	}
	
	static void wakeWorker()
	{
		if(worker == null)
			return;
		
		running = false;
		
		notifyOn(worker, worker);
	}
	
	static void stopWorker()
	{
		running = false;
		
		if(worker == null)
			return;
		
		worker.stopped = true;

		notifyOn(worker, worker);

		// Polls every 50 ms until the thread has ended, so stopWorker blocks its caller until
		// then.
		while(worker.isAlive())
		{
			try
			{
				Thread.sleep(50L);
			}
			catch(Exception ex)
			{

			}
		}
		
		pendingItem = null;
		
		worker = null;
	}
}
