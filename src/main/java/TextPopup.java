import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** 
 *  Popup Text window
 * 
 *  Shows wrapped text in a panel resting on the bottom of the screen, with up to two softkey actions.
 *  When opened with a thread, the panel slides into place.
 */
final class TextPopup extends Screen implements Runnable {
	
	/** text to be shown, stored as pre-wrapped lines */
	private Vector/*<String>*/ lines = null;
	static Font lineFont = MenuBar.smallFont, textFont = MenuBar.labelFont;
		
	private ActionItem picture = null;
	
	/** softkey texts and the actions dispatched when they are chosen */
	LocalString firstText = THJava.emptyText, secondText = THJava.emptyText;
	private int firstAction = 0, secondAction = 0;
	
	/** softkey selection flags */
	private int flags = 0;
	boolean closeOnFirst = true;
	private boolean closeOnSecond = true;
	
	private int scrollPos = 0;
	
	private int fixedLines = 0;
	
	private int slideOffset = 0;
	
	static TextPopup active = null;
	
	/** display a popup text window with up to two buttons */
	static TextPopup open(LocalString top, LocalString bottom, int flags, int first, int second, int _client) {
		return openWithPicture(top, bottom, flags, first, second, null, _client);
	}
	
	/** display a popup text window with pictures */
	static TextPopup openWithPicture(LocalString top, LocalString bottom, int flags, int first, int second, ActionItem pic, int _client) {
		// The constructor blocks until any earlier popup has finished sliding in, so `active` is
		// only replaced after that.
		active = new TextPopup(top, bottom, pic);
		active.flags = flags;
		active.mode = _client;
		// Bits 1 and 4 both set the first label, and bits 2 and 8 both set the second. The later
		// test wins: flags 5 shows string 137 on the first key.
		if ((active.flags & 1) != 0) {
			active.firstText = Strings.getString(47);
			active.firstAction = first; 
		} 
		if ((active.flags & 2) != 0) {
			active.secondText = Strings.getString(20);
			active.secondAction = second;
		} 
		if ((active.flags & 4) != 0) {
			active.firstText = Strings.getString(137);
			active.firstAction = first;
		} 
		if ((active.flags & 8) != 0) {
			active.secondText = Strings.getString(138);
			active.secondAction = second;
		} 
		// run() calls onShow() and then slides the panel up, so the caller returns before the
		// popup is visible.
		new Thread(active).start();
		
		return active;
	}
	
	/** create a new popup window with two buttons and custom labels */
	static TextPopup openWithTexts(LocalString text, LocalString bottom, LocalString m1, int first, LocalString m2, int second, int _client) {
		active = new TextPopup(text, bottom, null);
		active.firstAction = first;
		active.secondAction = second;
		active.firstText = m1; active.secondText = m2;
		active.mode = _client;
		new Thread(active).start();
		return active;
	}
	
	/** open a popup window without spawning a thread */
	static TextPopup openLoaded(LocalString top, LocalString bottom, LocalString m1, LocalString m2, int second, int _client) {
		active = new TextPopup(top, bottom, null);
		active.firstAction = 0;
		active.secondAction = second;
		active.firstText = m1; active.secondText = m2;
		// onShow() runs on the caller's thread here, and slideOffset is then zeroed, so the panel
		// appears fully in place with no slide.
		active.onShow();
		active.slideOffset = 0;
		active.mode = _client;
		THJava.paintNow();
		return active;
	}
	
	final int getResult() {
		return result;
	}
	final void setResult(int result) {
		this.result = result;
	}
	
	private TextPopup(LocalString top, LocalString bottom, ActionItem _picture) {
		super();
		
		// Only one Popup can be open at a time
		while (active != null && active.running) AppUtils.sleepMillis(200);
		
		// Stays true until run() ends, however it ends. Later constructors poll this flag
		// every 200 ms.
		running = true;
		topText = top;
		bottomText = bottom;
		picture = _picture;
	}
	
	private LocalString topText = THJava.emptyText, bottomText = THJava.emptyText;
	
	final void setBottomText(LocalString txt, boolean force) {
		// Ignored while GameCanvas.locked unless forced. The new text is only wrapped on the next
		// paint.
		if (force || !GameCanvas.locked) {
			// lines is only non-null after onShow(), so calls made before that point are dropped.
			if (lines == null) return; // Popup is not visible and can't be updated
			needsRelayout = true;
			bottomText = txt;
			forceRedraw = force;
			THJava.canvas.repaint();
		}
	}
	
	final void setTexts(LocalString m1, LocalString m2) {
		firstAction = 0; secondAction = 2; firstText = m1; secondText = m2;
		Screen bak = GameCanvas.activeScreen;
		// activeScreen is cleared while the menu texts are replaced and restored to its previous
		// value afterwards.
		GameCanvas.activeScreen = null;
		MenuBar.instance.setMenuText(firstText, 9001, 0);
		MenuBar.instance.setMenuText(secondText, 9002, 1);
		refreshTexts();
		GameCanvas.activeScreen = bak;
	}
	
	/** redraw the softkeys in new (translated) form */
	private void refreshTexts() {
		// Softkey labels only need refreshing in native-key or softkey mode.
		if (THJava.symbolMode || THJava.softKeyMode) {
			if (!firstText.sameText(THJava.emptyText))
				firstText.toString();
			if (!secondText.sameText(THJava.emptyText))
				secondText.toString();
			THJava.canvas.updateSoftkeys();
		}
	}
	
	private void layout() {
		int h;
		
		// Compute text height
		if (LocalString.isActive()) {
			// Height is the top lines in the top font, plus the remaining lines and one spare line
			// in the line font, plus the menu-bar strip and 10 px. Example: 2 of 5 lines at 16 px,
			// then 12 px, view 320, restingY 290 gives 32+48+30+10 = 120.
			h = fixedLines * ScriptRunner.getFont(2, true).getHeight(LocalString.activeCount) + 
					((lines != null) ? (lines.size() + 1 - fixedLines) * ScriptRunner.mediumBitmapFont.getHeight(LocalString.activeCount) : 0) + (THJava.canvas.getHeight() - MenuBar.restingY + 10);
		} else {
			h = fixedLines * textFont.getHeight() + ((lines != null) ? (lines.size() + 1 - fixedLines) * lineFont.getHeight() : 0) + 
					(THJava.canvas.getHeight() - MenuBar.restingY) + 10;
		}		
		if (picture != null) h += textFont.getHeight();
		
		// Compute dialog height
		h = Math.max(THJava.canvas.getHeight() >> 2, h);
		int yPos = Math.max(THJava.canvas.getHeight() - h, TabBar.itemHeight + 5);
		h = Math.min(h, THJava.canvas.getHeight() - yPos);
		
		// Position dialog resting on the bottom of the screen
		setBounds(0, yPos, THJava.canvas.getWidth(), h);
	}
	
	/** determine text lines to be drawn, and initialize position */
	final void onShow() {
		lines = null;
		if (LocalString.isActive()) {
			lines = AppUtils.wrapLines(topText, THJava.canvas.contentWidth - 10, ScriptRunner.getFont(2, true), lines);
		} else {
			lines = AppUtils.wrapLines(topText, THJava.canvas.contentWidth - 10, textFont, lines);
		}
		// fixedLines marks where the top text ends. paint() and layout() switch to the line font
		// from this index on.
		fixedLines = lines.size();
		if (LocalString.isActive()) {
			lines = AppUtils.wrapLines(bottomText, THJava.canvas.contentWidth - 10, ScriptRunner.mediumBitmapFont, lines);
		} else {
			lines = AppUtils.wrapLines(bottomText, THJava.canvas.contentWidth - 10, lineFont, lines);
		}		
		
		layout();
		THJava.paintNow();
		// Must run before the menu texts are replaced, since it records the current labels so
		// dismiss() can restore them.
		pushScreen();

		// Change the menu contents and repaint
		MenuBar.instance.setMenuText(firstText, 9001, 0);
		MenuBar.instance.setMenuText(secondText, 9002, 1);
		THJava.setModal(true);
		active = this;
		GameCanvas.activeScreen = this;
		refreshTexts();
		// The panel starts pushed down so only the menu-bar strip is covered, and run() halves
		// this offset to slide it up.
		slideOffset = getHeight2() - (THJava.canvas.getHeight() - MenuBar.restingY);
		THJava.canvas.repaint();
	}

	/** set when the texts have to be wrapped again on the next paint */
	private boolean needsRelayout = false;
	private int result = -1;
	private boolean forceRedraw = false; 
	
	final void paint(Graphics g) {
		short x = left;
		int y = top + slideOffset;
		int w = getWidth();
		int h = getHeight2() - slideOffset;
		
		// A 4 px gradient above the panel acts as its top edge shadow.
		AppUtils.fillGradient(g, x, y - 4, w, 4, 0xe0e0e0, 0x505050, 0, 0, 0);
		AppUtils.fillGradient(g, x, y, w, h, 0xf0b62b, 0xffffff, 0, 0, 0);	
		g.setColor(0);
		
		try {
			if (lines != null) {
				// Re-wrapping happens here, on the painting thread, after setBottomText() marks
				// it.
				if (needsRelayout || forceRedraw) {
					lines.removeAllElements();
					if (LocalString.isActive()) {
						BitmapFont cache = ScriptRunner.getFont(2, false);
						cache.setFlags(1);
						lines = AppUtils.wrapLines(topText, THJava.canvas.getWidth() - 10, cache, lines);
						cache.setFlags(0);
						fixedLines = lines.size();
						lines = AppUtils.wrapLines(bottomText, THJava.canvas.getWidth() - 10, ScriptRunner.mediumBitmapFont, lines);
					} else {
						lines = AppUtils.wrapLines(topText, THJava.canvas.getWidth() - 10, textFont, lines);
						fixedLines = lines.size();
						lines = AppUtils.wrapLines(bottomText, THJava.canvas.getWidth() - 10, lineFont, lines);
					}
					needsRelayout = false;
				}
				if (LocalString.isActive()) {
					BitmapFont cache = ScriptRunner.getFont(2, false);
					cache.setFlags(1);

					// Lines above scrollPos are skipped. Lines at index fixedLines and beyond use
					// the bottom-text font.
					for (int i = scrollPos; i < lines.size(); ++i) {
						if (i >= fixedLines) {
							cache.setFlags(0);
							cache = ScriptRunner.mediumBitmapFont;
						}
						// y moves down before drawing, because text is drawn on its baseline.
						y += cache.getHeight(LocalString.activeCount);
						new LocalString(lines.elementAt(i)).draw(g, 5, y, cache, 0);
					}
					cache.setFlags(0);
				} else {
				Font tmp;
				tmp = textFont;
				for (int i = scrollPos; i < lines.size(); ++i) {
					if (i >= fixedLines) {
						tmp = lineFont;
					}
					y += tmp.getHeight();
					g.setFont(tmp);
					g.drawString((String)lines.elementAt(i), 5, y, Graphics.BASELINE | Graphics.LEFT);
				}
				}
			}
			
			// Draw picture help
			if (picture != null) {
				y += ScriptRunner.mediumBitmapFont.getHeight(LocalString.activeCount); 
				g.drawImage(picture.icon, 5, y, Graphics.TOP | Graphics.LEFT);
				LocalString lstr = (picture.richText != null) ? new LocalString(picture.richText) : new LocalString(picture.label);			
				AppUtils.wrapMessage(lstr, getWidth() - 8 - picture.icon.getWidth(), ScriptRunner.mediumBitmapFont, -1).draw(g, 5 + picture.icon.getWidth() + 3, y, ScriptRunner.mediumBitmapFont, Graphics.TOP | Graphics.LEFT);
			}
				
		} catch (Exception e) {
		}
	}
	
	final void handleEvent(int action) {
		switch (action) {
		case 9001:
			// A key with an empty label does nothing and leaves the popup open.
			if (THJava.emptyText.sameText(firstText))
				return;
			// The popup is dismissed before the action is dispatched. An action of 0 dispatches
			// nothing.
			if (closeOnFirst) dismiss();
			if (firstAction != 0)
				THJava.midlet.dispatch(mode, firstAction);
			break;
		case 9002:
			if (THJava.emptyText.sameText(secondText))
				return;
			if (closeOnSecond) dismiss();
			if (secondAction != 0)
				THJava.midlet.dispatch(mode, secondAction);
			break;
		}
	}
	
	final boolean handleKey(int k, boolean longPress) {
		boolean redraw = false;
		switch (mapKey(k)) {
		case Canvas.UP:
			if (scrollPos > 0) {
				scrollPos--;
				THJava.canvas.repaint();
			}
			redraw = true;
			break;
		case Canvas.DOWN:
			int items = 0;
			if (ScriptRunner.mediumBitmapFont != null)
				items = (this.getHeight2() - MenuBar.barHeight) / ScriptRunner.mediumBitmapFont.getHeight(LocalString.activeCount);
			else
				items = (this.getHeight2() - MenuBar.barHeight) / textFont.getHeight();
			if ((scrollPos + items) <= lines.size()) {
				scrollPos++;
				THJava.canvas.repaint();
			}
			redraw = true;
			break;
		case Canvas.FIRE:
			handleEvent(9001);
			break;
	}

		// Up and down repeat while held. Every key is consumed, because the method returns true.
		if (redraw && !longPress)
			THJava.canvas.scheduleKeyRepeat(k);
		return true;
	}
	
	final boolean handleDrag(int x, int y) {
		if (contains(x, y)) {
			// A dragStart of 0 means no drag is in progress. handleRelease() resets it.
			if (dragStart == 0) {
				dragStart = y;
			} else {			
				int diff = y - dragStart;
				if (Math.abs(diff) > textFont.getHeight()) {
					// Only whole rows scroll, and the unused remainder carries over. Example: 12
					// px font, 30 px upward drag gives 2 steps, and dragStart moves 24 px, leaving
					// 6.
					int steps = Math.abs(diff / textFont.getHeight());
					if (y < dragStart) {
						int visibleItems = getHeight2() / textFont.getHeight();
						int rowCount = lines.size() + 1;
						scrollPos += steps;
						// The scroll position is capped at line count + 2 − visible rows, and
						// never below 0.
						scrollPos = Math.min(scrollPos, rowCount - visibleItems + 1);
						scrollPos = Math.max(scrollPos, 0);
						dragStart -= steps * textFont.getHeight();
					} else {
						scrollPos -= steps;
						scrollPos = Math.max(scrollPos, 0);
						dragStart += steps * textFont.getHeight();
					}
					THJava.canvas.repaint();
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	static void popActive() {
		TextPopup c = TextPopup.active;
		if (c != null) {
			TextPopup parent = null;
			// The parent is read before dismiss(), which also updates `active`.
			if (active.parent instanceof TextPopup) parent = (TextPopup) c.parent;
			c.dismiss();
			active = parent;
		}
	}
	
	/** 
	 *  Wait on the application lock while state bit 2 or 4 is set
	 */
	private static void waitWhilePaused() {
		try {
			synchronized (GameCanvas.lock) {
				// Waits for a single notify on GameCanvas.lock. Interruption and other exceptions
				// end the wait silently.
				if (((GameCanvas.state & 4) == 4) || ((GameCanvas.state & 2) == 2)) {
					GameCanvas.lock.wait();
				}
			}
		} catch (Exception e) {}
	}
	
	/** Show the popup window and slide it into place */
	public final void run () {
		try {
			boolean relayout = false;
			// State bit 8 is set while the popup is being shown, and the finally block always
			// clears it and running.
			GameCanvas.state |= 8;
			AppUtils.sleepMillis(100);
			if (((GameCanvas.state & 4) == 4) || ((GameCanvas.state & 2) == 2)) {
				waitWhilePaused();
				relayout = true;
			}
			onShow();
			while (slideOffset > 0) {
				if (((GameCanvas.state & 4) == 4) || ((GameCanvas.state & 2) == 2)) {
					waitWhilePaused();
					relayout = true;
				}
				THJava.paintNow();
				// Halving every 100 ms: an offset of 96 takes 7 steps (48, 24, 12, 6, 3, 1, 0).
				slideOffset >>= 1;
				AppUtils.sleepMillis(100);
			}
			
			// Only call layout if we woke up after being paused
			if (relayout) {
				// The layout is recomputed only when a pause happened during opening.
				layout();
			}
			slideOffset = 0;
			THJava.paintNow();
		} catch (Exception e) {
		} catch (OutOfMemoryError oe) {
			THJava.showAlert(THJava.outOfMemoryText, (Alert) null);
			return;
		} finally {
			GameCanvas.state &= ~8;
			running = false;
		}
	}
	
	private boolean running = false;
}
