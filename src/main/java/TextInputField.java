/*
 * Keeps an editable text buffer with a cursor, a selection and a multi-tap composing state, and
 * paints it as a single-line or wrapped multi-line box. It also offers a suggestion list drawn
 * from URL scheme prefixes, page-manager history or TextField.contactEntries. The constructor
 * picks the starting text from the mode and the static URLs, then either hands entry to a
 * BackgroundTask or starts run() on its own thread. Keys flow from handleKey through processKey
 * and insertChar, and every edit ends in recalcText so that textWidth, textOffset and the cursor
 * line match the buffer; in modes 0 and 9 a text change also rebuilds the list through
 * updateSuggestions. paint calls drawFrame, which calls drawComposing while a character is
 * pending, and run commits that character after keyTimeout. submit and commit push the result into
 * TextField.active and send it with THJava.sendCommand as a request, a form-value frame or a GS
 * frame.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Editing box for address entry, form fields and a suggestion list. When input is not handed to a
 * BackgroundTask, it runs its own cursor-blink and multi-tap commit loop on a separate thread.
 * paint, handleKey and setText are synchronized on the instance, and so is run() while it commits
 * a pending character from its own thread.
 */
public final class TextInputField
    implements Runnable {
    /**
     * Set to the newest field at the end of the constructor and cleared by release; the
     * constructor's BackgroundTask path and paint read it.
     */
    static TextInputField current = null;
    boolean readOnly;
    /**
     * Values 0, 1 and 2 are labelled "abc", "ABC" and "123" by drawFrame; higher values select a
     * key map entry from History.keyMap.
     */
    byte inputMode;
    /**
     * Starting text for several modes; the constructor reads it but does not write it.
     */
    static String defaultUrl;
    static String savedUrl = null;
    /**
     * Fallback starting text; moveSelectionDown sets it to the typed text when the selection runs
     * past the end of the list.
     */
    static String homeUrl = null;
    /**
     * Every edit of text is followed by copying it into textString, because countLinesBefore,
     * indexAt and recalcText read textString.
     */
    StringBuffer text;
    /**
     * May be replaced by TextField.active.fieldType inside applyFont while the constructor runs.
     */
    int mode;
    /**
     * Character placed by the latest multi-tap press; run and processKey write it back at cursor -
     * 1 to commit it.
     */
    private char lastChar;
    /**
     * Number of rows after element 0 of suggestions; 0 hides the list.
     */
    int suggestionCount;
    /**
     * firstVisible and lastVisible are 1-based indexes into suggestions of the first and last rows
     * drawn.
     */
    int firstVisible;
    int lastVisible;
    /**
     * Element 0 is the typed text, put there first by updateSuggestions; list rows follow from
     * index 1.
     */
    private Vector suggestions = null;
    private int width;
    int left;
    /**
     * In modes 0 and 9 the constructor moves it to the box bottom, so list drawing and pointer hit
     * tests measure from there.
     */
    private int top;
    private boolean scrollable;
    private int listWidth;
    private int listHeight;
    private int listRoom;
    /**
     * 0 stands for the typed text itself; 1 to suggestionCount pick list rows.
     */
    private int selectedIndex;
    /**
     * Kept equal to firstVisible - 1 by the move methods; the list's scroll thumb is placed by it.
     */
    int scrollTop;
    int lineHeight;
    private int scrollBarWidth;
    private int scrollBarHeight;
    /**
     * In the list, the pixels the thumb moves per scrolled row; in mode 7 drawFrame reuses it as
     * the thumb's pixel offset.
     */
    private int scrollBarOffset;
    private int height;
    private int listMaxWidth;
    /**
     * Raised to 10240 in mode 7; setTextRaw truncates to it and insertChar refuses keys past it.
     */
    int maxLength;
    String textString;
    private int lastKey;
    /**
     * Index into the current key's candidate characters; left and right during composing step it
     * down or up.
     */
    private int keyRepeat;
    /**
     * Index into Input.flagsBySlot and Input.screens, and the slot passed to dispatch and
     * sendCommand.
     */
    private int slot;
    /**
     * False while a multi-tap character is pending, so that the next press of the same key
     * replaces it instead of inserting.
     */
    private boolean newChar;
    /**
     * Set by release to end the run loop.
     */
    private boolean stopped;
    private boolean paused;
    /**
     * Set by processKey when it starts a BackgroundTask for the key; isConsumed reports it only
     * when RecordUtil.mode is 1.
     */
    boolean consumed;
    private BitmapFont customFont;
    private Font font;
    private int boxY;
    private int boxHeight;
    /**
     * Horizontal shift of single-line text; recalcText makes it negative once the text before the
     * cursor is wider than the box.
     */
    private int textOffset;
    private long lastKeyTime;
    /**
     * Milliseconds after the last multi-tap press before run commits the pending character.
     */
    private long keyTimeout;
    int cursor;
    /**
     * Pixel width of the text before the cursor, or in mode 7 of the cursor's line up to the
     * cursor.
     */
    int textWidth;
    /**
     * Pixel top of the cursor's line within the unscrolled multi-line text.
     */
    int cursorLineY;
    private int cursorColumn;
    /**
     * Vertical scroll of multi-line text, 1 or less; recalcText lowers it to keep the cursor line
     * inside the box.
     */
    private int cursorOffset;
    int selectionStart;
    private int selectionLength;
    boolean hasSelection;
    /**
     * Toggled by run every blinkPeriod milliseconds.
     */
    private boolean cursorVisible;
    private long blinkPeriod;
    private long lastBlinkTime;
    /**
     * Candidates shown in the composing popup, upper-cased when inputMode is 1.
     */
    private char[] modeChars;
    /**
     * Read from the key map record and passed to the font's height and descent calls in
     * drawComposing.
     */
    private int baseline;
    private byte keyMapId;
    private Hashtable keyMap;
    /**
     * While set, lookupKeyChars reloads keyMap; drawFrame sets it again when it paints the mode
     * label.
     */
    private boolean keyMapPending;
    private boolean composing;
    private boolean awaitingChar;
    /**
     * Static, so a composition started in one field is seen by any instance; it is cleared on
     * commit, on backspace or on timeout.
     */
    private static boolean composingAny = false;

    /**
     * Sets defaults, sizes the box from the font, chooses and preselects the starting text, then
     * either starts a BackgroundTask and returns or, when RecordUtil.mode is 1, starts run on a
     * new thread.
     */
    public TextInputField(int left, int top, int maxWidth, int maxHeight, int mode, int slotIndex)
    {
        customFont = null;
        font = null;
        boxY = 0;
        boxHeight = 0;
        textOffset = 1;
        lastKeyTime = 0L;
        keyTimeout = 1000L;
        cursor = 0;
        textWidth = 0;
        cursorLineY = 0;
        cursorColumn = 0;
        cursorOffset = 1;
        selectionStart = 0;
        selectionLength = 0;
        hasSelection = false;
        cursorVisible = true;
        blinkPeriod = 500L;
        lastBlinkTime = 0L;
        newChar = true;
        stopped = false;
        paused = false;
        consumed = false;
        slot = 0;
        inputMode = 0;
        baseline = 0;
        keyMapPending = true;
        composing = false;
        awaitingChar = false;
        lineHeight = 1;
        scrollBarWidth = 5;
        scrollBarHeight = 20;
        scrollBarOffset = 0;
        scrollTop = 0;
        textString = "";
        maxLength = 2048;
        text = new StringBuffer();
        lastKey = Integer.MIN_VALUE;
        keyRepeat = 0;
        readOnly = false;
        slot = slotIndex;
        THJava.prepare();
        this.left = left;
        // top briefly holds min(20, left) as a margin for the mode 7 width clamp and is replaced
        // by the real top right after. Example: with canvas width 240 and left 10, a mode 7
        // maxWidth of 250 becomes 230.
        this.top = Math.min(20, this.left);
        width = mode != 7 || maxWidth <= THJava.canvas.width - this.top ? maxWidth : THJava.canvas.width - this.top;
        this.top = top;
        this.mode = mode;
        if(this.mode == 7)
            maxLength = 10240;
        Object obj;
        // The font comes from the active field's labelFont, else its textStyle, else
        // ScriptRunner's font 2; applyFont tells a BitmapFont from a Font by type.
        if(TextField.active != null)
        {
            if(TextField.active.labelFont != null)
                obj = TextField.active.labelFont;
            else
                obj = TextField.active.textStyle;
        } else
        {
            obj = ScriptRunner.getFont(2, false);
        }
        // In mode 7 listHeight keeps the full maxHeight, which drawFrame uses as the height of the
        // box background.
        if(mode == 7)
            listHeight = maxHeight;
        // For mode 7 the height is capped at the canvas height minus three tab-bar rows; canvas
        // height 320 with itemHeight 20 allows at most 260.
        height = mode != 7 || maxHeight <= THJava.canvas.height - TabBar.itemHeight * 3 ? maxHeight : THJava.canvas.height - TabBar.itemHeight * 3;
        if(RecordUtil.mode == 1)
        {
            // fieldHeight becomes boxHeight only when the mode, possibly replaced by the active
            // field's type, is 4, 5 or 7; otherwise boxHeight is the font height plus 5.
            if(mode == 4 || mode == 5 || mode == 7)
                applyFont(top, height, obj);
            else
                applyFont(top, 10, obj);
            // Modes 2 and 3 shrink height to the single box row.
            if(mode == 2 || mode == 3)
                height = boxHeight;
        }
        // Mode 2 starts with THJava.lastInput, modes 3, 8 and 9 with a non-empty defaultUrl, mode
        // 6 with savedUrl, and modes 4, 5 and 7 with defaultUrl when RecordUtil.mode is 1; every
        // other case falls through to the address fallback below.
        String s = "";
        if(mode == 2)
            s = THJava.lastInput;
        else
        if(mode == 3 || mode == 8 || mode == 9)
        {
            if(defaultUrl != null && !defaultUrl.equals(""))
                s = defaultUrl;
        } else
        if(mode == 6)
        {
            if(savedUrl != null && !savedUrl.equals(""))
                s = savedUrl;
        } else
        if(RecordUtil.mode == 1 && (mode == 4 || mode == 5 || mode == 7))
        {
            if(defaultUrl != null)
                s = defaultUrl;
        } else
        {
            if(defaultUrl != null && defaultUrl.length() > 0)
                s = defaultUrl;
            else
                s = "www.";
            // With bit 1 of the slot flags clear, a named current screen replaces the fallback
            // only when the UI state is 0, and homeUrl is used only when there is no named screen.
            if(ScriptRunner.currentScreen != null && ScriptRunner.currentScreen.getName() != null && (Input.flagsBySlot[slot] & 1) == 0)
            {
                if(AppUtils.getUiState() == 0)
                    s = ScriptRunner.currentScreen.getName();
            } else
            if(homeUrl != null && !homeUrl.equals("") && (Input.flagsBySlot[slot] & 1) == 0)
                s = homeUrl;
            if(s.length() > maxLength)
                s = s.substring(0, maxLength);
        }
        scrollable = false;
        lastVisible = 1;
        firstVisible = 1;
        suggestionCount = 0;
        selectedIndex = 0;
        // setTextRaw places the cursor at the end and clears any selection, so it must come before
        // setSelection.
        setTextRaw(s);
        if(RecordUtil.mode == 1)
        {
            if(Input.screens[slot] != null && (mode == 0 || mode == 6))
                Input.screens[slot].pushScreen();
            stopped = false;
            // Preselecting the whole starting text lets the first typed character replace it,
            // because processKey deletes a selection before inserting.
            if(mode != 7 && s != null && s.length() > 0)
                setSelection(0, s.length());
            if(mode == 0 || mode == 9)
            {
                // In modes 0 and 9, top moves to the box bottom, where the suggestion list starts.
                // listMaxWidth and listRoom hold the list's width and its vertical room.
                this.top += boxHeight;
                listMaxWidth = maxWidth;
                listRoom = height - boxHeight;
            }
            // lineHeight sets the list row pitch of lineHeight + 1 and the mode 7 line spacing.
            if(customFont != null)
                lineHeight = customFont.getHeight(0);
            else
            if(font != null)
                lineHeight = font.getHeight();
        }
        // current is set before the handoff because the BackgroundTask branch calls setText on it.
        current = this;
        // Text entry is handed to a background task instead of this field
        if(!THJava.smallScreen && (Input.flagsBySlot[slot] & 0x400) != 0 || RecordUtil.mode != 1 && (THJava.smallScreen || (Input.flagsBySlot[slot] & 0x400) == 0))
        {
            // action is mode + 1, so only mode 6 reaches 7 and copies BackgroundTask.text into the
            // buffer before the task starts; the early return means no blink thread runs.
            if((BackgroundTask.action = (byte)(this.mode + 1)) == 7)
                current.setText(BackgroundTask.text);
            (new BackgroundTask(slot)).start();
            return;
        }
        // Outside RecordUtil.mode 1 no thread starts here, so no pending multi-tap character is
        // committed by timeout.
        if(RecordUtil.mode == 1)
            (new Thread(current)).start();
    }

    /**
     * Paints the box through drawFrame and, in modes 0 and 9, the suggestion list with its scroll
     * bar; it holds the instance lock, so it cannot run in the middle of an edit from handleKey,
     * setText or run's commit.
     */
    final synchronized void paint(Graphics g)
    {
        // Same test as the constructor's handoff: when a BackgroundTask handles entry, only the
        // overlay is painted, and only when flag 0x400 is set.
        if(!THJava.smallScreen && (Input.flagsBySlot[slot] & 0x400) != 0 || RecordUtil.mode != 1 && (THJava.smallScreen || (Input.flagsBySlot[slot] & 0x400) == 0))
        {
            if((Input.flagsBySlot[slot] & 0x400) != 0 && current != null)
                THJava.paintOverlay(g);
            return;
        }
        g.setColor(mode == 3 ? 0xffffff : 0xfff9cc);
        // With flag 0x400 the field sits on a full-width panel from 7 pixels above the box to the
        // screen bottom, topped by a 1-pixel black rule.
        if((Input.flagsBySlot[slot] & 0x400) != 0)
        {
            g.fillRect(0, boxY - 7, THJava.canvas.width, (THJava.canvas.height - boxY) + 5);
            g.setColor(0);
            g.fillRect(0, boxY - 7, THJava.canvas.width, 1);
        }
        if(THJava.tabBar != null && (Input.flagsBySlot[slot] & 0x100) != 0 && ((Input.flagsBySlot[slot] & 1) == 0 || (Input.flagsBySlot[slot] & 0x80) != 0))
        {
            // The overlay is painted with barOffset set to one tab-bar row, and the shared value
            // is restored right after.
            int offset = GameCanvas.barOffset;
            GameCanvas.barOffset = TabBar.itemHeight;
            THJava.tabBar.paint(g);
            GameCanvas.barOffset = offset;
        }
        drawFrame(g);
        // Only modes 0 and 9 have a list.
        if(mode == 0 || mode == 9)
        {
            int listW = 0;
            int listH = 0;
            int selected = 0;
            int first = 0;
            int last = 0;
            boolean showScrollBar = false;
            String lines[] = null;
            int count = 0;
            int topRow = 0;
            // State is copied into locals and the row strings are gathered before any drawing, so
            // a failed allocation returns before the clip changes.
            if(suggestionCount > 0)
            {
                count = suggestionCount;
                listW = listWidth;
                listH = listHeight;
                selected = selectedIndex;
                first = firstVisible;
                last = lastVisible;
                showScrollBar = scrollable;
                topRow = scrollTop;
                try
                {
                    // One string per visible row: firstVisible 3 and lastVisible 7 give 5 entries.
                    lines = new String[(last - first) + 1];
                }
                catch(OutOfMemoryError outofmemoryerror)
                {
                    THJava.showAlert(THJava.outOfMemoryText, null);
                    return;
                }
                for(int k = 0; k < lines.length; k++)
                    lines[k] = suggestions.elementAt(first + k).toString();
            }
            BitmapFont bitmapfont = customFont;
            Font font1 = font;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            try
            {
                if(count > 0)
                {
                    g.setColor(0xffffff);
                    g.fillRect(left, top + 2, listW, listH);
                    g.setColor(0);
                    g.drawRect(left, top + 2, listW, listH);
                    g.setClip(left, top + 2, listW, listH);
                    // Rows start 2 pixels below top and step lineHeight + 1 pixels, the same pitch
                    // that handlePointer divides by.
                    int y = top + 2;
                    for(int row = first; row <= last; row++)
                    {
                        String s1 = lines[row - first];
                        // Each row is cut to listW with AppUtils.truncateText before drawing.
                        if(customFont != null)
                            s1 = AppUtils.truncateText(s1, listW, bitmapfont, -1);
                        else
                        if(font != null)
                            s1 = AppUtils.truncateText(s1, listW, font, -1);
                        if(row == selected)
                        {
                            g.setColor(0x316ac5);
                            g.fillRect(left, y, listW, lineHeight);
                            g.setColor(0xffffff);
                            if(bitmapfont != null)
                            {
                                bitmapfont.drawString(g, s1, left + 2, y + customFont.getAscent(0));
                            } else
                            if(font1 != null)
                            {
                                g.setFont(font1);
                                g.drawString(s1, left + 2, y, 20);
                            }
                            g.setColor(0);
                        } else
                        if(bitmapfont != null)
                        {
                            bitmapfont.drawString(g, s1, left + 2, y + customFont.getAscent(0));
                        } else
                        {
                            g.setFont(font1);
                            g.drawString(s1, left + 2, y, 20);
                        }
                        y += lineHeight + 1;
                    }

                    if(showScrollBar)
                    {
                        g.setClip(left + listW, top + 2, scrollBarWidth, listH + 1);
                        g.setColor(0);
                        g.drawRect(left + listW, top + 2, scrollBarWidth - 1, listH);
                        g.setColor(0xffffff);
                        g.fillRect(left + listW + 1, top + 2, scrollBarWidth - 2, listH);
                        // The thumb moves scrollBarOffset pixels per scrolled row: scrollTop 2
                        // with an offset of 8 puts it 16 pixels below top.
                        int thumbY = top + topRow * scrollBarOffset;
                        g.setColor(0);
                        g.drawRect(left + listW, thumbY, scrollBarWidth - 1, scrollBarHeight);
                        g.setColor(0x808080);
                        g.fillRect(left + listW + 1, thumbY, scrollBarWidth - 2, scrollBarHeight);
                    }
                }
            }
            catch(Exception exception) { }
            catch(OutOfMemoryError outofmemoryerror) {
                THJava.showAlert(THJava.outOfMemoryText, null);
            }
            // The caller's clip is restored on every path past this point, including after a
            // swallowed exception.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Returns true when the key was used. Text keys go to processKey; the text is then mirrored
     * into THJava.midlet.inputText and, in modes 0 and 9, the list is rebuilt if the text changed,
     * while up, down and fire navigate the list or submit.
     */
    final synchronized boolean handleKey(int i)
    {
        try
        {
            boolean flag = false;
            GameCanvas gamecanvas = THJava.canvas;
            String s1 = text.toString();
            String s;
            if(THJava.inputLocked)
                THJava.inputLocked = false;
            int l;
            // Negative codes are device keys turned into MIDP game actions (1 up, 6 down, 2 left,
            // 5 right, 8 fire); non-negative codes are compared raw.
            if(i < 0)
                l = gamecanvas.getGameAction(i);
            else
                l = i;
            if(THJava.menuOpen)
            {
                // With the page menu open, fire closes it unless the key is KEY_NUM5 (53), while
                // KEY_NUM2 (50) and KEY_NUM8 (56) step the page index, matching the "2 " and "8 "
                // hints that drawFrame paints.
                if(8 == l && i != 53)
                {
                    THJava.menuOpen = false;
                    THJava.inputLocked = false;
                    // Closing resets the current page's screenState, redraws it, clears the page
                    // list and sets pageId to -1.
                    if(THJava.midlet.pages.size() > 0)
                    {
                        Page page = (Page)THJava.midlet.pages.elementAt(THJava.midlet.currentIndex);
                        page.screenState = 0;
                        page.refresh();
                        ScriptRunner.currentScreen.redrawAll();
                        THJava.paintNow();
                        THJava.midlet.pages.removeAllElements();
                        THJava.pageId = -1;
                    }
                    THJava.midlet.currentIndex = -1;
                    THJava.repaint();
                } else
                if(50 == i && !THJava.inputLocked)
                    THJava.midlet.adjustPageIndex(false);
                else
                if(56 == i && !THJava.inputLocked)
                    THJava.midlet.adjustPageIndex(true);
                flag = true;
            } else
            {
                // Keys reach processKey only when RecordUtil.mode is not 0 or the canvas is not
                // the current displayable.
                if(RecordUtil.mode != 0 || Display.getDisplay(THJava.midlet).getCurrent() != THJava.canvas)
                {
                    GameCanvas.keyPending = false;
                    // Digits, '#' and, in numericMode, the letters that toDigit maps to digits are
                    // also forwarded to the canvas with keyPending set.
                    if(i == '#' || i >= '0' && i <= '9' || THJava.numericMode && (i == 119 || i == 101 || i == 114 || i == 115 || i == 100 || i == 102 || i == 122 || i == 120 || i == 99 || i == '+'))
                    {
                        gamecanvas.sendKey(i);
                        GameCanvas.keyPending = true;
                    }
                    flag = processKey(i);
                }
            }
            s = text.toString();
            THJava.midlet.inputText = s;
            // Mode 2 mirrors the text into THJava.lastInput; with RecordUtil.mode 0 it also
            // dispatches 103 on every key and stops there.
            if(mode == 2)
            {
                THJava.lastInput = THJava.midlet.inputText;
                if(RecordUtil.mode == 0)
                {
                    THJava.midlet.dispatch(slot, 103);
                    return true;
                }
            }
            // These remap specific raw keys to fire so that the submit branches below see them.
            if(THJava.softKeyMode && i == -5)
                l = 8;
            if(THJava.symbolMode && i == -8)
                l = 8;
            if(mode != 0 && mode != 9)
            {
                // Outside modes 0 and 9 there is no list: up or down in modes 3, 4 and 5
                // dispatches 90, and mode 6 handles them just below.
                if((mode == 3 || mode == 4 || mode == 5) && (l == 1 || l == 6))
                {
                    THJava.midlet.dispatch(slot, 90);
                    return true;
                }
                if(mode == 6 && (l == 6 || l == 1))
                {
                    // In mode 6, down with more than one history page opens the current screen's
                    // icon; otherwise 92 is dispatched, and both paths return false.
                    if(History.pageList.size() > 1 && l == 6)
                    {
                        if(ScriptRunner.currentScreen != null && ScriptRunner.currentScreen.icon != null)
                            THJava.openReturn(ScriptRunner.currentScreen.icon);
                        return false;
                    }
                    THJava.midlet.dispatch(slot, 92);
                    return false;
                }
                // A key that processKey used ends here; an unused fire commits with finish set.
                if(flag)
                    return true;
                if(l == 8)
                    commit(true, false);
                return false;
            }
            if(flag)
            {
                // s1 is the text before processKey, so the list is rebuilt only when the key
                // changed the text.
                if(s1 != null && s != null && !s1.equals(s))
                    updateSuggestions(s);
                return true;
            }
            if(l == 1)
            {
                // In mode 9 with no rows, up or down stores the text as the field address and
                // dispatches 90 instead of moving.
                if(suggestionCount == 0 && mode == 9)
                {
                    TextField.active.address = BitmapFont.toUtf8Bytes(s);
                    THJava.midlet.dispatch(slot, 90);
                    return true;
                } else
                {
                    moveSelectionUp(1);
                    return true;
                }
            } else
            if(l == 6)
            {
                if(suggestionCount < 0)
                    updateSuggestions(s);
                if(suggestionCount == 0 && mode == 9)
                {
                    TextField.active.address = BitmapFont.toUtf8Bytes(s);
                    THJava.midlet.dispatch(slot, 90);
                    return true;
                } else
                {
                    moveSelectionDown(1);
                    return true;
                }
            } else
            if(l == 8)
            {
                // In mode 9 with contacts, fire hides the list by zeroing suggestionCount and
                // dispatches 90.
                if(mode == 9 && THJava.pimSupported)
                {
                    suggestionCount = 0;
                    THJava.midlet.dispatch(slot, 90);
                    return true;
                }
                // ignoreInput is held during the submit when a menu state is set, and is cleared
                // afterwards in either case.
                if(THJava.canvas.menuState != 0)
                    THJava.canvas.ignoreInput = true;
                submit(false);
                THJava.clearStatus();
                gamecanvas.ignoreInput = false;
            }
            return false;
        }
        catch(Exception exception) { }
        catch(OutOfMemoryError outofmemoryerror)
        {
            THJava.showAlert(THJava.outOfMemoryText, null);
            return false;
        }
        // Exceptions are swallowed and reported as an unused key.
        return false;
    }

    /**
     * Performs the fire action without a key: mode 0 submits as handleKey does, and other modes
     * commit with finish set and sync only for modes 4 and 5.
     */
    final void confirm()
    {
        if(mode == 0)
        {
            if(THJava.canvas.menuState != 0)
                THJava.canvas.ignoreInput = true;
            submit(false);
            THJava.clearStatus();
            THJava.canvas.ignoreInput = false;
        } else
        {
            commit(true, mode == 4 || mode == 5);
        }
    }

    /**
     * Stops the run loop, refreshes the active field for mode 0 and for the RecordUtil.mode 1 form
     * modes, then clears TextField.active, TextField.editor and current.
     */
    final void release()
    {
        if(RecordUtil.mode == 1)
        {
            GameCanvas.keyPending = false;
            stopped = true;
            // The 10 ms sleep gives the run thread a chance to see stopped; it waits in 50 ms
            // slices, so it may finish one more pass.
            AppUtils.sleepMillis(10);
        }
        if((mode == 0 || RecordUtil.mode == 1 && (mode == 4 || mode == 5 || mode == 7)) && TextField.active != null)
            TextField.active.refresh();
        TextField.active = null;
        TextField.editor = null;
        current = null;
    }

    /**
     * Only for modes 4 and 5: returns 1 when the text end passes the canvas right edge but is
     * still within width + 3, 2 when it lies less than 3 pixels from the left edge, else 0.
     * Example: left 200, textWidth 40, textOffset 1, canvas 240, width 100 give 41 + 203 = 244 >
     * 240 and 41 < 103, so 1.
     */
    final int checkPosition()
    {
        int i;
        if(mode == 4 || mode == 5)
            if((i = textWidth + textOffset) + left + 3 > THJava.canvas.width && i < width + 3)
                return 1;
            else
            if(left + i < 3)
                return 2;
        return 0;
    }

    /**
     * Notifies the active field's listener and stores the text as its UTF-8 address, then submits
     * for mode 6, and for modes 4, 5 and 7 when sync is set, the field has no dataId or no record
     * is named by that id; finish reports the mode through notifyMode.
     */
    final void commit(boolean finish, boolean sync)
    {
        if(TextField.active != null && TextField.active.listener != null)
            TextField.active.listener.onItemAction(TextField.active, 0);
        // Empty text is stored only in modes 3, 4, 5, 7 and 9; other modes keep the previous
        // address.
        if(TextField.active != null && text.toString() != null && (text.toString().length() > 0 || (mode == 4 || mode == 5 || mode == 3 || mode == 9 || mode == 7)))
        {
            TextField.active.address = BitmapFont.toUtf8Bytes(text.toString());
            TextField.active.richText = null;
            TextField.active.refresh();
        }
        // The record name is the dataId in decimal, so id 42 looks up "42".
        if((TextField.active != null && (mode == 4 || mode == 5 || mode == 7) && (sync || (TextField.active.dataId == 0 || !RecordUtil.hasRecord((new StringBuffer()).append("").append(TextField.active.dataId).toString())))) || (mode == 6))
            submit(sync);
        if(finish)
            THJava.notifyMode(mode);
    }

    /**
     * True for back keys and, in the listed modes, for up, down, left and right; if getGameAction
     * throws, l stays -1000 and the key is not an action key.
     */
    final boolean isActionKey(int i)
    {
        if(isBackKey(i))
            return true;
        if(mode == 0 || mode == 2 || mode == 3 || mode == 4 || mode == 5 || mode == 6 || mode == 7 || mode == 9)
        {
            int l = -1000;
            try
            {
                if(i < 0)
                    l = THJava.canvas.getGameAction(i);
                else
                    l = i;
            }
            catch(IllegalArgumentException illegalargumentexception) { }
            if(l == 6 || l == 1 || l == 2 || l == 5)
                return true;
        }
        return false;
    }

    /**
     * Places the box above the menu bar's resting position by the small font's height plus 10
     * pixels; top and boxY move together.
     */
    public final void updateLayout()
    {
        top = MenuBar.restingY - ScriptRunner.smallBitmapFont.getHeight(0) - 10;
        boxY = top;
    }

    /**
     * Sends the current text to one of three targets and reports the mode through notifyMode at
     * the end, except on the early return of the empty lookup path.
     */
    final void submit(boolean sync)
    {
        THJava.inputState = 0;
        // i is 0 when the last row, which updateSuggestions fills with the quoted typed text, is
        // selected; 2 for the RecordUtil.mode 1 form modes; 1 otherwise. 0 sends a GS frame, 2 a
        // form-value frame and 1 a request for a usable host.
        int i = selectedIndex == suggestionCount && suggestionCount > 0 && suggestions != null ? 0 : 1;
        if(mode == 5)
            Input.flagsBySlot[slot] |= 0x800;
        if(RecordUtil.mode == 1 && (mode == 4 || mode == 5 || mode == 7))
            i = 2;
        String s = i == 0 && suggestions != null ? suggestions.elementAt(0).toString() : text.toString();
        if(s != null && !readOnly)
        {
            // Only mode 5 keeps leading and trailing spaces.
            if(mode != 5)
                s = s.trim();
            // Mode 6 writes the text to the field even when it is empty; the later write skips
            // mode 6.
            if(TextField.active != null && mode == 6)
            {
                TextField.active.address = BitmapFont.toUtf8Bytes(s);
                TextField.active.refresh();
            }
            // Empty text sends nothing, except in mode 7.
            if(s.length() > 0 || mode == 7)
            {
                if(mode != 6 && TextField.active != null && i != 0)
                {
                    TextField.active.address = BitmapFont.toUtf8Bytes(s);
                    TextField.active.refresh();
                }
                // Request.busy is raised here for GS and form sends; a request send raises it just
                // before sending.
                if(i != 1)
                    Request.busy = true;
                if(i != 0 && mode != 6)
                {
                    if(RecordUtil.mode == 1 && i == 2)
                    {
                        // recalcText strips tab characters before each rewrap and counts them as
                        // line breaks, so they are removed from a mode 7 value before sending.
                        if(mode == 7)
                            s = AppUtils.removeChar(s, '\t').toString();
                        // Form-value frame: the prefix, "<tf,", the length in hex, ",", the text,
                        // ">" and CRLF, plus the suffix when sync is set. "abc" gives
                        // "<tf,3,abc>\r\n"; a 26-character value gets the length "1a".
                        String s2 = ((new StringBuffer()).append(TextField.active.toMcTag()).append("<tf,").append(Integer.toHexString(s.length())).append(",").append(s).append(">\r\n").append(sync ? TextField.active.toEnTag() : "")).toString();
                        if(sync && TextField.active.dataId != 0)
                        {
                            String s3;
                            // An empty lookup result sends nothing. The suffix is queued on
                            // pendingOutput and the method returns early, so notifyMode is called
                            // here instead of at the end.
                            if((s3 = TextField.active.openLookup(TextField.active.dataId, TextField.active)).equals(""))
                            {
                                THJava.pendingOutput = (new StringBuffer()).append(THJava.pendingOutput).append(TextField.active.toEnTag()).toString();
                                THJava.notifyMode(mode);
                                return;
                            }
                            s2 = (new StringBuffer()).append(s3).append(TextField.active.toEnTag()).toString();
                        }
                        // Bit 2 of RecordUtil.dirtyFlags is set, and the frame goes out with type
                        // 4 when sync is set, else 6.
                        RecordUtil.dirtyFlags |= 2;
                        THJava.sendCommand(slot, s2, sync ? 4 : 6);
                    } else
                    {
                        if(THJava.autoSwitch && (Input.flagsBySlot[slot] & 0x2000) != 0)
                            THJava.flushKeys();
                        // A plain address is sent only when AppUtils.isUsableHost accepts it.
                        if(i == 1 && AppUtils.isUsableHost(s))
                        {
                            Request.busy = true;
                            THJava.sendCommand(slot, Request.buildRequest(s), 0);
                        }
                    }
                } else
                {
                    // The GS frame carries the current history page id (0 without one), the
                    // decimal length and the text: id 5 with "cats" gives "<GS 5 4 cats>\r\n".
                    int j = 0;
                    if(History.currentPageIndex != -1 && History.currentPageIndex < History.pageList.size())
                        j = ((HistoryEntry)History.pageList.elementAt(History.currentPageIndex)).id;
                    if(THJava.autoSwitch && (Input.flagsBySlot[slot] & 0x2000) != 0)
                        THJava.flushKeys();
                    THJava.sendCommand(slot, (new StringBuffer()).append("<GS ").append(j).append(" ").append(s.length()).append(" ").append(s).append(">\r\n").toString(), 4);
                }
            }
        }
        THJava.notifyMode(mode);
    }

    /**
     * With bit 1 of the slot flags set, focus moves to element 6 of the focused history page's
     * order, or to element 4 when 6 is null; 92 is dispatched in every case.
     */
    private void showHistory()
    {
        if((Input.flagsBySlot[slot] & 1) != 0)
        {
            Element element;
            if((element = (Element)((HistoryPage)HistoryPage.focused).page.order.elementAt(6)) == null)
               element = (Element)((HistoryPage)HistoryPage.focused).page.order.elementAt(4);
            THJava.canvas.focusOn(element, 0, 0);
        }
        THJava.midlet.dispatch(slot, 92);
    }

    /**
     * Moves the selection i rows down and scrolls the window when it passes lastVisible; past the
     * end, modes other than 9 fall back to the typed text and mode 9 with contacts wraps to the
     * top. Each path ends in refreshSelection, which copies the row into the buffer.
     */
    private void moveSelectionDown(int i)
    {
        if(suggestionCount <= 0)
            showHistory();
        if(selectedIndex + i <= lastVisible)
            selectedIndex += i;
        else
        if(lastVisible + i > suggestionCount)
        {
            // Element 0, the typed text, becomes the field address and homeUrl before the history
            // view is shown.
            if(mode != 9)
            {
                if(TextField.active != null)
                    TextField.active.address = BitmapFont.toUtf8Bytes(suggestions.elementAt(0).toString());
                homeUrl = suggestions.elementAt(0).toString();
                showHistory();
            } else
            if(THJava.pimSupported)
            {
                int j;
                // The wrap recomputes how many rows fit between top and the menu bar: height 320,
                // top 40, bar 20 and lineHeight 14 give 260 / 15 = 17 rows.
                selectedIndex = 1;
                if((j = (THJava.canvas.getHeight() - top - MenuBar.barHeight) / (lineHeight + 1)) < suggestionCount)
                    lastVisible = j;
                else
                    lastVisible = suggestionCount;
                firstVisible = 1;
                scrollTop = 0;
            }
        } else
        {
            // Past lastVisible but not past the end, the window and the selection shift by i
            // together.
            selectedIndex += i;
            firstVisible += i;
            lastVisible += i;
            scrollTop += i;
        }
        refreshSelection();
    }

    /**
     * Moves the selection i rows up; moving above row 0, or any move in mode 0 with no list,
     * dispatches 92 and returns without refreshSelection.
     */
    private void moveSelectionUp(int i)
    {
        if(mode == 0 && suggestionCount <= 0 || selectedIndex - i < 0)
        {
            THJava.midlet.dispatch(slot, 92);
            return;
        }
        if(THJava.pimSupported && mode == 9 && selectedIndex - i <= 0)
        {
            // Mode 9 with contacts wraps to the last row: 17 fitting rows and 30 suggestions give
            // firstVisible 14, lastVisible 30 and scrollTop 13.
            selectedIndex = suggestionCount;
            int j;
            if((j = (THJava.canvas.getHeight() - top - MenuBar.barHeight) / (lineHeight + 1)) <= suggestionCount)
                firstVisible = (suggestionCount - j) + 1;
            else
                firstVisible = 1;
            lastVisible = suggestionCount;
            scrollTop = firstVisible - 1;
        } else
        if(selectedIndex - i == 0)
        {
            // Landing on row 0 selects the typed text and resets the window to start at row 1.
            selectedIndex = 0;
            scrollTop = 0;
            firstVisible = 1;
            lastVisible = firstVisible + (lastVisible - firstVisible);
        } else
        if(selectedIndex - i >= firstVisible)
        {
            selectedIndex -= i;
        } else
        {
            // Moving above firstVisible scrolls the window up by i along with the selection.
            selectedIndex -= i;
            firstVisible -= i;
            lastVisible -= i;
            scrollTop -= i;
        }
        refreshSelection();
    }

    private void refreshSelection()
    {
        if(selectedIndex <= suggestionCount)
        {
            String first = suggestions.elementAt(0).toString();
            String sel = suggestions.elementAt(selectedIndex).toString();
            if(selectedIndex == 0 || selectedIndex == suggestionCount && mode == 0)
            {
                setTextRaw(first);
                THJava.repaint();
                return;
            }
            setTextRaw(sel);
            int idx;
            if((idx = sel.indexOf(first)) >= 0)
            {
                int start = idx + first.length();
                setSelection(start, sel.length() - start);
            }
            THJava.repaint();
        }
    }

    final String getText()
    {
        return text.toString();
    }

    /**
     * Replaces the buffer under the instance lock, rebuilds the list in mode 0 and repaints.
     */
    final synchronized void setText(String s)
    {
        setTextRaw(s);
        if(mode == 0)
            updateSuggestions(s);
        THJava.repaint();
    }

    /**
     * Rebuilds suggestions with text at element 0 and the matches after it, then sizes the visible
     * window and the scroll bar. In RecordUtil.mode 0 it returns before clearing anything, so the
     * previous list stays.
     */
    final void updateSuggestions(String text)
    {
        if(RecordUtil.mode == 0)
            return;
        int size = 1;
        suggestionCount = 0;
        suggestions = new Vector(1);
        suggestions.addElement(text);
        firstVisible = 1;
        scrollTop = 0;
        selectedIndex = 0;
        listHeight = 0;
        if(mode == 9 && THJava.pimSupported)
        {
            // Contact rows are the entries that contain the typed text, compared in lower case; an
            // empty text matches every entry.
            int len = TextField.contactEntries.size();
            String s = text.toLowerCase();
            for(int i = 0; i < len; i++)
            {
                String contact = TextField.contactEntries.elementAt(i).toString();
                try
                {
                    if(contact.toLowerCase().indexOf(s) != -1)
                        suggestions.insertElementAt(contact, size++);
                }
                catch(IndexOutOfBoundsException indexoutofboundsexception) { }
            }

            int ht;
            suggestionCount = size - 1;
            // The number of rows that fit between top and the menu bar bounds lastVisible.
            if((ht = (THJava.canvas.getHeight() - top - MenuBar.barHeight) / (lineHeight + 1)) >= suggestionCount)
                lastVisible = suggestionCount;
            else
                lastVisible = ht;
            // Rows are lineHeight + 1 pixels apart, minus one at the end: 5 rows at lineHeight 14
            // give 74 pixels.
            listHeight = lastVisible * (lineHeight + 1) - 1;
            scrollable = lastVisible < suggestionCount;
            if(scrollable)
            {
                // listMaxWidth holds the constructor's maxWidth. The list is narrowed by the
                // scroll bar width only when a bar is needed.
                listWidth = (listMaxWidth - scrollBarWidth) + 2;
                // Thumb sizing: listHeight 74, lineHeight 14 and 12 rows with 5 visible give a
                // thumb of 15, diff 7, step (74 - 15) / 7 = 8 and delta 71, so the thumb grows by
                // 3 to 18 and at scrollTop 7 spans 56 to 74 pixels below top.
                scrollBarHeight = lineHeight + 1;
                int diff = suggestionCount - lastVisible;
                scrollBarOffset = (listHeight - scrollBarHeight) / diff;
                int delta = diff * scrollBarOffset + scrollBarHeight;
                if(delta < listHeight)
                    scrollBarHeight += listHeight - delta;
            } else
            {
                listWidth = listMaxWidth;
            }
        } else
        {
            String as[] = {
                "http://", "https://", "ftp://", "smtp://"
            };
            String s1 = "";
            // Empty text leaves only element 0 and suggestionCount 0, so no list is shown.
            if(text.length() <= 0)
                return;
            String s2 = text.toLowerCase();
            for(int k = 0; k < as.length; k++)
            {
                if(as[k].startsWith(s2) && !as[k].equals(s2))
                    suggestions.insertElementAt(as[k], size++);
                if(s2.startsWith(as[k]))
                    s1 = as[k];
            }

            // host is the lower-cased text after "://", or all of it when there is none.
            int pos = text.indexOf("://");
            String host = s2.substring(pos >= 0 ? pos + 3 : 0);
            if(host.length() > 0)
            {
                int l1;
                if(host.endsWith(".") && !host.equals("www.") && host.length() > 1)
                {
                    suggestions.insertElementAt((new StringBuffer()).append(text).append("com").toString(), size++);
                    suggestions.insertElementAt((new StringBuffer()).append(text).append("net").toString(), size++);
                    suggestions.insertElementAt((new StringBuffer()).append(text).append("org").toString(), size++);
                }
                // Matches from pageManager.visits come before those from entries; addMatches
                // returns the next free index, which chains the two calls.
                l1 = addMatches(s1, host, ScriptRunner.pageManager.visits, size, 0);
                if(ScriptRunner.pageManager.entries != null && ScriptRunner.pageManager.entries.size() > 0)
                    l1 = addMatches(s1, host, ScriptRunner.pageManager.entries, l1, 1);
                // The last row is string 109 followed by the typed text in quotes; submit treats
                // selecting it as a GS send.
                suggestions.insertElementAt((new StringBuffer()).append(Strings.getString(109)).append(" \"").append(text).append("\"").toString(), l1++);
                if(l1 == 1)
                    return;
                suggestionCount = l1 - 1;
                int ht;
                // listRoom holds the vertical room below the box (height - boxHeight from the
                // constructor), so it bounds the row count here.
                if((ht = (listRoom + 1) / (lineHeight + 1)) >= suggestionCount)
                    lastVisible = suggestionCount;
                else
                    lastVisible = ht;
                // Example for the row bound: listRoom 150 and lineHeight 14 allow (150 + 1) / 15 =
                // 10 rows.
                listHeight = lastVisible * (lineHeight + 1) - 1;
                scrollable = lastVisible < suggestionCount;
                if(scrollable)
                {
                    listWidth = (listMaxWidth - scrollBarWidth) + 2;
                    scrollBarHeight = lineHeight + 1;
                    int diff = suggestionCount - lastVisible;
                    scrollBarOffset = (listHeight - scrollBarHeight) / diff;
                    int delta = diff * scrollBarOffset + scrollBarHeight;
                    if(delta < listHeight)
                        scrollBarHeight += listHeight - delta;
                } else
                {
                    listWidth = listMaxWidth;
                }
            }
        }
    }

    /**
     * Inserts each matching history URL at index size, skipping those whose host is already listed
     * according to sameHost, and returns the next free index. s is the typed scheme or "", s1 the
     * typed host part in lower case.
     */
    private int addMatches(String s, String s1, Vector vector, int size, int type)
    {
        if(vector == null)
            return size;
        int i = 0;
        String as[] = {
            "http://", "https://", "ftp://", "smtp://"
        };
        // With type 0 every entry is visited twice, url at even i and altUrl at odd i: 3 visits
        // give 6 steps, and i 5 reads entry 2's altUrl.
        int j = type == 0 ? vector.size() << 1 : vector.size();
        while(i < j)
        {
            HistoryEntry historyentry = (HistoryEntry)vector.elementAt(type == 0 ? i >> 1 : i);
            String s2;
            if(type == 0 && (i & 1) != 0)
                s2 = historyentry.altUrl;
            else
                s2 = historyentry.url;
            String lower;
            // Null URLs and "." are skipped.
            if(s2 != null && !(lower = s2.toLowerCase()).equals("."))
            {
                String l = "";
                for(int i1 = 0; i1 < as.length; i1++)
                    if(lower.startsWith(as[i1]))
                        l = as[i1];

                int k = lower.indexOf("://");
                String s3 = lower.substring(k >= 0 ? k + 3 : 0);
                if((s3.startsWith(s1) || s3.startsWith((new StringBuffer()).append("www.").append(s1).toString())) && (s.length() <= 0 || l.length() <= 0 || l.equals(s)) && !s3.equals((new StringBuffer()).append(s1).append("com").toString()) && !s3.equals((new StringBuffer()).append(s1).append("com/").toString()) && !s3.equals((new StringBuffer()).append(s1).append("net").toString()) && !s3.equals((new StringBuffer()).append(s1).append("net/").toString()) && !s3.equals((new StringBuffer()).append(s1).append("org").toString()) && !s3.equals((new StringBuffer()).append(s1).append("org/").toString()))
                {
                    int j1;
                    // The scan stops at the first existing row with the same host; reaching size
                    // means there is no duplicate.
                    for(j1 = 0; j1 < size && (suggestions.elementAt(j1).toString() == null || !sameHost(suggestions.elementAt(j1).toString(), s2)); j1++);
                    if(j1 >= size)
                        suggestions.insertElementAt(s2, size++);
                }
            }
            i++;
        }
        return size;
    }

    final boolean isConsumed()
    {
        if(RecordUtil.mode == 1)
            return consumed;
        else
            return false;
    }

    final int getCursorPos()
    {
        return cursor;
    }

    /**
     * Moves the cursor to a tap inside the box and returns true, or returns false for taps
     * outside. Single-line text sums character widths until they pass the tap: widths of 6 and a
     * tap 14 pixels in reach 18 at the third character, giving cursor 3. A tap while text is
     * selected only clears the selection and puts the cursor at the end.
     */
    public final boolean handleTouch(int px, int py)
    {
        if(px > left && px < left + width && py > boxY && py < boxY + boxHeight)
        {
            String str = text.toString();
            int i1 = 0;
            int i2 = -1;
            int len = str.length();
            if(mode != 7)
            {
                for(int i = 0; i < len; i++)
                {
                    char ch = str.charAt(i);
                    if(customFont != null)
                        i1 += customFont.charWidth(ch);
                    else
                    if(font != null)
                        i1 += font.charWidth(ch);
                    if(i1 > px - left)
                    {
                        i2 = i + 1;
                        break;
                    }
                }

                i2 = i2 == -1 ? len : i2;
                if(hasSelection)
                {
                    hasSelection = false;
                    cursor = text.toString().length();
                } else
                {
                    cursor = i2;
                }
            } else
            {
                // Mode 7 converts the tap with indexAt after removing the vertical scroll
                // cursorOffset.
                cursor = indexAt(px - left, py - boxY - cursorOffset, true);
            }
            // recalcText makes textWidth and the offsets follow the new cursor.
            recalcText();
            return true;
        } else
        {
            return false;
        }
    }

    public final void handlePointer(int px, int py)
    {
        if((Input.flagsBySlot[slot] & 0x100) != 0 && px > left && px < left + listWidth && py > top && py < top + listHeight)
        {
            // Rows are 1-based and lineHeight + 1 apart below a 2-pixel gap: top 100, py 133,
            // lineHeight 14 and scrollTop 0 give 31 / 15 = 2, then row 3.
            int j = ((py - top) - 2) / (lineHeight + 1) + scrollTop;
            j++;
            if(j >= selectedIndex)
                moveSelectionDown(j - selectedIndex);
            else
                moveSelectionUp(selectedIndex - j);
            return;
        }
        // A point outside the list dispatches 92.
        THJava.midlet.dispatch(slot, 92);
    }

    final void pause()
    {
        // run skips paintNow while paused is set; pause then sleeps 20 ms.
        paused = true;
        AppUtils.sleepMillis(20);
    }

    final void resume()
    {
        paused = false;
    }

    public static boolean sameHost(String s, String s1)
    {
        if(s != null && s1 != null && s.length() > 0 && s1.length() > 0)
        {
            String s2 = s.toLowerCase();
            String s3 = s1.toLowerCase();
            int i;
            if((i = s2.indexOf("://")) >= 0)
                i += 3;
            else
                i = 0;
            s2 = s2.substring(i);
            if((i = s3.indexOf("://")) >= 0)
                i += 3;
            else
                i = 0;
            s3 = s3.substring(i);
            if(s2.startsWith("www."))
                s2 = s2.substring(4);
            if(s3.startsWith("www."))
                s3 = s3.substring(4);
            if(s2.endsWith("/"))
                s2 = s2.substring(0, s2.length() - 1);
            if(s3.endsWith("/"))
                s3 = s3.substring(0, s3.length() - 1);
            return s2.equals(s3);
        } else
        {
            return false;
        }
    }

    /**
     * Stores the font by its type and sizes the box; when the object is neither font type, nothing
     * else changes.
     */
    private void applyFont(int top, int fieldHeight, Object font)
    {
        if(font instanceof BitmapFont)
            customFont = (BitmapFont)font;
        else
        if(font instanceof Font)
            this.font = (Font)font;
        if(customFont == null && this.font == null)
            return;
        // Mode 2 raises the box by twice the height of string 214.
        if(mode == 2)
            top -= (Strings.getString(214).measureHeight(customFont, null) << 1);
        boxY = top;
        // The mode is replaced by the active field's type before the size is chosen.
        if(TextField.active != null)
            mode = TextField.active.fieldType;
        if(RecordUtil.mode == 1 && (mode == 4 || mode == 5 || mode == 7))
        {
            boxHeight = fieldHeight;
            return;
        }
        // With flag 0x400 the box takes two thirds of its width: 200 becomes 66 << 1 = 132.
        if((Input.flagsBySlot[slot] & 0x400) != 0)
            width = (width / 3) << 1;
        if(customFont != null)
        {
            boxHeight = customFont.getHeight(0) + 5;
            return;
        }
        if(this.font != null)
            boxHeight = this.font.getHeight() + 5;
    }

    /**
     * Returns the candidate characters for key i from keyMap, loading it first while keyMapPending
     * is set; the record store name is "keyMap", keyMapId, "_" and the variant, for example
     * "keyMap0_1" in numericMode.
     */
    private char[] lookupKeyChars(int i)
    {
        if(keyMapPending)
        {
            int variant = 0;
            RecordStore recordstore = null;
            if(THJava.numericMode)
                variant = 1;
            // For inputMode 0 or 1 outside numericMode, the bundled keyMap_0.dat resource is added
            // as a record before record 1 is read.
            if(inputMode < 2 && !THJava.numericMode)
                try
                {
                    InputStream inputstream = getClass().getResourceAsStream("/res/mapping/keyMap_0.dat");
                    int available = inputstream.available();
                    byte[] abyte0 = new byte[available];
                    inputstream.read(abyte0);
                    inputstream.close();
                    String s = new String((new StringBuffer()).append("keyMap").append(keyMapId).append("_").append(variant).toString());
                    (recordstore = RecordUtil.openStore(s, true, true)).addRecord(abyte0, 0, abyte0.length);
                }
                catch(Exception exception)
                {
                    System.err.println((new StringBuffer()).append("Error: ").append(exception).toString());
                }
                finally
                {
                    RecordUtil.closeStore(recordstore);
                }
            try
            {
                RecordStore recordstore1;
                byte[] abyte1 = (recordstore1 = RecordUtil.openStore((new StringBuffer()).append("keyMap").append(keyMapId).append("_").append(variant).toString(), false, false)).getRecord(1);
                RecordUtil.closeStore(recordstore1);
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte1, 0, abyte1.length);
                try
                {
                    // Record layout: baseline, a skipped value and the entry count as var-ints,
                    // then for each entry a key code, a length and that many characters.
                    baseline = ScriptRunner.readVarIntStream(bytearrayinputstream);
                    ScriptRunner.readVarIntStream(bytearrayinputstream);
                    int count = ScriptRunner.readVarIntStream(bytearrayinputstream);
                    // Hashtable capacity: a count of 12 gives 17.
                    keyMap = new Hashtable(count + count / 3 + 1);
                    for(int l = 0; l < count; l++)
                    {
                        Integer integer = new Integer(ScriptRunner.readVarIntStream(bytearrayinputstream));
                        int len;
                        char ac1[] = new char[len = ScriptRunner.readVarIntStream(bytearrayinputstream)];
                        for(int k = 0; k < len; k++)
                            ac1[k] = (char)ScriptRunner.readVarIntStream(bytearrayinputstream);

                        keyMap.put(integer, ac1);
                        // keyMapPending clears only after an entry is stored, so a failed or empty
                        // read is retried on the next call.
                        keyMapPending = false;
                    }

                }
                catch(Exception exception2) { }
            }
            catch(Exception exception1) { }
        }
        return (char[])keyMap.get(new Integer(i));
    }

    /**
     * In softKeyMode 27 also counts as back; in symbolMode -8 does not; otherwise -8 and 8 do.
     */
    private static boolean isBackKey(int i)
    {
        if(THJava.softKeyMode && i == 27)
            return true;
        if(THJava.symbolMode && i == -8)
            return false;
        return i == -8 || i == 8;
    }

    /**
     * Returns 1 plus the number of '\n' or '\t' separators before index i of textString:
     * "ab\ncd\tef" with i 7 gives 3.
     */
    private int countLinesBefore(int i)
    {
        String s = textString;
        s = s.substring(0, i).replace('\n', '\t');
        int i1 = 1;
        for(i = s.indexOf('\t'); i != -1;)
        {
            i1++;
            i = s.indexOf("\t", i + 1);
        }

        return i1;
    }

    /**
     * Pixel top of the line holding index i: the third line at lineHeight 12 is at 24.
     */
    private int lineOffset(int i)
    {
        if((i = countLinesBefore(i)) > 0)
            return (i - 1) * lineHeight;
        else
            return 0;
    }

    /**
     * Sets and returns the cursor for row py / lineHeight. With flag set, px picks a position by
     * character midpoints. Without it, the column cursorColumn is kept on the target row, clamped to
     * that row's end and to the text end.
     */
    final int indexAt(int px, int py, boolean flag)
    {
        int i = py / lineHeight;
        String s = textString;
        s = s.replace('\n', '\t');
        int k = -1;
        int j = 0;
        // The loop stops on the separator that ends row i - 1, and k++ turns it into the row's
        // first index: with py 30 and lineHeight 12, row 2 starts after the second separator.
        do
            j++;
        while((k = s.indexOf("\t", k + 1)) != -1 && i > j);
        if(k != -1 && i > 0)
            k++;
        else
            k = 0;
        int k1 = 0;
        int i1 = s.length();
        if(flag)
        {
            int j1 = -1;
            for(i = k; i < i1; i++)
            {
                char c = s.charAt(i);
                if(customFont != null)
                    k1 += (j1 = customFont.charWidth(c));
                else
                if(font != null)
                    k1 += (j1 = font.charWidth(c));
                // A character is chosen once the tap lies left of its midpoint: widths of 6 and px
                // 8 stop at index 1, since 12 >= 8 + 3. A separator also stops the walk so the
                // cursor stays on the row.
                if(k1 >= px + (j1 >> 1) || c == '\t')
                {
                    cursor = i;
                    break;
                }
                j1 = -10;
            }

            // j1 is reset to -10 after each character passed, so a walk that ends without a stop
            // puts the cursor at the text end.
            if(j1 < 0)
                cursor = i1;
        } else
        {
            int k2;
            // The row ends at the next separator; without one, the sentinel length + 10 leaves the
            // text end as the limit.
            if((k2 = s.indexOf("\t", k)) == -1)
                k2 = textString.length() + 10;
            cursor = Math.min(i1, Math.min(k + cursorColumn, k2));
        }
        return cursor;
    }

    /**
     * Recomputes textWidth and the scroll offsets from the cursor; in mode 7 it first rewraps the
     * whole buffer, so callers must set text, textString and cursor before calling it.
     */
    final void recalcText()
    {
        String s;
        if(mode != 7)
            s = textString.substring(0, cursor);
        else
        {
            String before = textString.substring(0, cursor);
            // The wrap width leaves 15 pixels when the scroll column is drawn (boxHeight over 18),
            // and 3 otherwise.
            String wrapped = AppUtils.insertLineBreaks(AppUtils.removeChar(textString, '\t').toString(), boxHeight - 18 > 0 ? width - 15 : width - 3, customFont, (byte)1);
            int j1 = wrapped.length();
            cursor = cursor > j1 ? j1 : cursor;
            String after = wrapped.substring(0, cursor);
            int l1 = 0;
            // When the old and new prefixes have equal length, each position where only the old
            // one has a tab moves the cursor back one, and each where only the new one has a tab
            // moves it forward one, keeping it on the same typed character.
            if((j1 = before.length()) == after.length())
            {
                for(int i2 = 0; i2 < j1; i2++)
                    if(before.charAt(i2) != after.charAt(i2) && before.charAt(i2) == '\t')
                        l1--;
                    else
                    if(before.charAt(i2) != after.charAt(i2) && after.charAt(i2) == '\t')
                        l1++;

            }
            text.delete(0, text.length());
            text.append(wrapped);
            textString = text.toString();
            cursor += l1;
            int k1;
            if((k1 = (s = wrapped.substring(0, cursor >= 0 ? cursor : 0).replace('\n', '\t')).lastIndexOf('\t')) != -1 && k1 < cursor)
                s = s.substring(k1 + 1);
            // cursorColumn becomes the cursor's column in its line, and cursorLineY the pixel top of
            // that line.
            cursorColumn = s.length();
            cursorLineY = lineOffset(cursor);
        }
        int len;
        // Modes 5 and 8 measure the string TextField.stars returns for this length, keeping the
        // last character as typed while it is still being composed. drawFrame builds the shown
        // text the same way.
        if(RecordUtil.mode == 1 && (mode == 5 || mode == 8) && (len = s.length()) > 0)
            if(!newChar)
            {
                char ch = s.charAt(len - 1);
                String s2 = TextField.stars(len - 1);
                s = (new StringBuffer()).append(s2).append(ch).toString();
            } else
            {
                s = TextField.stars(len);
            }
        if(customFont != null)
            textWidth = customFont.stringWidth(s);
        else
        if(font != null)
            textWidth = font.stringWidth(s);
        if(mode != 7)
        {
            // Example: width 100 and textWidth 120 give textOffset 1 + (100 - 120 - 3) = -22, so
            // the text end sits 2 pixels inside the right edge.
            textOffset = 1;
            if(textWidth >= width - 3)
                textOffset += (width - textWidth) - 3;
        } else
        {
            // Example: boxHeight 60, lineHeight 12 and cursorLineY 72 give cursorOffset 1 + (60 -
            // 72 - 12) = -23, drawing the cursor line from 49 to 61.
            cursorOffset = 1;
            if(cursorLineY >= boxHeight - lineHeight)
                cursorOffset += (boxHeight - cursorLineY) - lineHeight;
        }
    }

    /**
     * Applies one key and returns whether it was used. Branches are tested in order: back,
     * candidate cycling, commit, text keys, left, right, up and down in mode 7, fire, then the
     * BackgroundTask key. Any used key clears the selection flag at the end.
     */
    public final boolean processKey(int key)
    {
        boolean flag = false;
        int l = -1;
        try
        {
            if(key < 0)
            {
                l = THJava.canvas.getGameAction(key);
                // In mode 7 with numericMode, key -5 mapping to fire is reported as used without
                // editing.
                if(mode == 7 && l == 8 && THJava.numericMode && key == -5)
                    return true;
            } else
            {
                l = key;
            }
        }
        catch(IllegalArgumentException illegalargumentexception) { }
        // consumed is reset for every key and set only by the BackgroundTask branch.
        consumed = false;
        if(isBackKey(key))
        {
            if(!readOnly)
            {
                lastKey = key;
                // Back deletes the selection, or the character before the cursor when there is
                // one, and drops a pending composition.
                if(hasSelection)
                    deleteSelection();
                else
                if(text.length() > 0 && cursor > 0)
                {
                    cursor--;
                    text.deleteCharAt(cursor);
                    textString = text.toString();
                    recalcText();
                }
                if(composingAny)
                {
                    composingAny = false;
                    composing = false;
                }
                newChar = true;
                // At cursor 0 a repaint is requested here, since recalcText does not repaint.
                if(cursor == 0)
                    THJava.repaint();
            }
            flag = true;
        } else
        if(composingAny && awaitingChar && (l == 5 || l == 2))
        {
            // After the popup has been drawn, left or right cycle the pending character: left
            // lowers keyRepeat by 2 so that insertChar's increment steps back one, and from 0 the
            // result -1 wraps to the last candidate.
            composing = true;
            if(l == 2)
                keyRepeat -= 2;
            insertChar(lastKey);
            flag = true;
        } else
        if(awaitingChar && (l == 8 || THJava.numericMode && key == 10))
        {
            // Fire while a character is pending writes lastChar at cursor - 1 and ends composing
            // at once instead of waiting for run's timeout.
            text.setCharAt(cursor - 1, lastChar);
            textString = text.toString();
            recalcText();
            composing = false;
            composingAny = false;
            awaitingChar = false;
            newChar = true;
            flag = true;
        } else
        if((!THJava.symbolMode && !THJava.numericMode || key != 128) && (THJava.symbolMode || THJava.numericMode || key != 42))
        {
            // Text keys are digits outside numericMode, any code from 32 except '#' in numericMode
            // or symbolMode, and '#' when allowHash is set.
            if(key >= 48 && key <= 57 && !THJava.numericMode || !THJava.symbolMode && THJava.numericMode && key >= 32 && key != 35 || THJava.symbolMode && key >= 32 && key != 35 || THJava.allowHash && key == 35)
            {
                if(hasSelection)
                    deleteSelection();
                // In numericMode only letters start a composition.
                if(!THJava.numericMode || THJava.numericMode && (key >= 65 && key <= 90 || key >= 97 && key <= 122))
                    composingAny = true;
                insertChar(key);
                flag = true;
            } else
            if(l == 2)
            {
                if(cursor > 0 || hasSelection)
                {
                    // Left jumps to the selection start or goes one character back.
                    cursor = hasSelection ? selectionStart : cursor - 1;
                    recalcText();
                }
                newChar = true;
                flag = true;
            } else
            if(l == 5)
            {
                if(cursor < text.length() || hasSelection)
                {
                    // Right jumps to the selection end; with a pending character the cursor
                    // already stands after it, so it stays and the character is committed by
                    // setting newChar.
                    cursor = hasSelection ? selectionStart + selectionLength : newChar ? cursor + 1 : cursor;
                    recalcText();
                }
                newChar = true;
                flag = true;
            } else
            if(mode == 7 && l == 1)
            {
                if(cursorLineY - lineHeight >= 0)
                {
                    cursorLineY -= lineHeight;
                    // Up moves to the same column through indexAt and restores cursorColumn after
                    // recalcText.
                    cursor = indexAt(textWidth, cursorLineY, false);
                    newChar = true;
                    // cursorColumn is restored after recalcText, so the column sticks when passing
                    // through shorter lines.
                    int i = cursorColumn;
                    recalcText();
                    cursorColumn = i;
                }
                flag = true;
            } else
            if(mode == 7 && l == 6)
            {
                // Down is allowed only while a line exists below, found by comparing with the last
                // line's offset.
                if(cursorLineY + lineHeight <= lineOffset(textString.length()))
                {
                    cursorLineY += lineHeight;
                    cursor = indexAt(textWidth, cursorLineY, false);
                    newChar = true;
                    int j = cursorColumn;
                    recalcText();
                    cursorColumn = j;
                }
                flag = true;
            } else
            if(l == 8 || (THJava.symbolMode || THJava.numericMode) && key == 10 || THJava.softKeyMode && key == -5 || THJava.symbolMode && key == -8)
            {
                // With a Cursor in state 4 or 5, fire dispatches 90 then 100; mode 7 inserts a
                // newline at the cursor; with flag 0x400 and no open menu the key is only marked
                // used.
                if(Cursor.current != null && (Cursor.state == 4 || Cursor.state == 5))
                {
                    THJava.midlet.dispatch(slot, 90);
                    THJava.midlet.dispatch(slot, 100);
                    flag = true;
                } else
                if(mode == 7)
                {
                    if(!readOnly)
                    {
                        text.insert(cursor, '\n');
                        textString = text.toString();
                        cursor++;
                        newChar = true;
                        recalcText();
                    }
                    flag = true;
                } else
                if((Input.flagsBySlot[slot] & 0x400) != 0 && !THJava.menuOpen)
                    flag = true;
            }
        } else
        {
            if(!readOnly)
            {
                // Reached by key 128 in symbol or numeric mode and by KEY_STAR (42) otherwise;
                // entry is handed to a BackgroundTask with action mode + 1.
                consumed = true;
                BackgroundTask.action = (byte)(mode + 1);
                (new BackgroundTask(slot)).start();
            }
            flag = true;
        }
        if(flag)
            hasSelection = false;
        return flag;
    }

    /**
     * Puts the candidate for this press at the cursor, either as a new character or replacing the
     * pending one, and leaves newChar false while the key has more candidates. Nothing happens
     * when the buffer is full or readOnly is set.
     */
    private void insertChar(int key)
    {
        if(text.length() + 1 <= maxLength && !readOnly)
        {
            int j = key;
            char ac[];
            if(THJava.numericMode)
            {
                // In numericMode, letters use the key map only when inputMode is above 2; every
                // other key is its own candidate.
                ac = inputMode > 2 && (key >= 97 && key <= 122 || key >= 65 && key <= 90) ? lookupKeyChars(key) : new char[] {
                    (char)key
                };
            } else
            if(THJava.symbolMode)
            {
                // Upper-case letters are folded by setting bit 0x20: 'A' (65) becomes 'a' (97).
                if(key >= 65 && key <= 90)
                    j = key | 0x20;
                // In symbolMode, digits give fixed letter pairs unless inputMode is 2, which uses
                // the key map, and letters give digits or fixed pairs.
                switch(j)
                {
                case '0': 
                case '1': 
                    ac = inputMode != 2 ? (new char[] {
                        'e', 'r'
                    }) : lookupKeyChars('1');
                    break;

                case '2': 
                    ac = inputMode != 2 ? (new char[] {
                        't', 'y'
                    }) : lookupKeyChars('2');
                    break;

                case '3': 
                    ac = inputMode != 2 ? (new char[] {
                        'u', 'i'
                    }) : lookupKeyChars('3');
                    break;

                case '4': 
                    ac = inputMode != 2 ? (new char[] {
                        'd', 'f'
                    }) : lookupKeyChars('4');
                    break;

                case '5': 
                    ac = inputMode != 2 ? (new char[] {
                        'g', 'h'
                    }) : lookupKeyChars('5');
                    break;

                case '6': 
                    ac = inputMode != 2 ? (new char[] {
                        'j', 'k'
                    }) : lookupKeyChars('6');
                    break;

                case '7': 
                    ac = inputMode != 2 ? (new char[] {
                        'c', 'v'
                    }) : lookupKeyChars('7');
                    break;

                case '8': 
                    ac = inputMode != 2 ? (new char[] {
                        'b', 'n'
                    }) : lookupKeyChars('8');
                    break;

                case '9': 
                    ac = inputMode != 2 ? (new char[] {
                        'm'
                    }) : lookupKeyChars('9');
                    break;

                case 'a': 
                case 's': 
                    ac = new char[] {
                        'a', 's'
                    };
                    break;

                case 'b': 
                case 'n': 
                    ac = new char[] {
                        '8'
                    };
                    break;

                case 'c': 
                case 'v': 
                    ac = new char[] {
                        '7'
                    };
                    break;

                case 'd': 
                case 'f': 
                    ac = new char[] {
                        '4'
                    };
                    break;

                case 'e': 
                case 'r': 
                    ac = new char[] {
                        '1'
                    };
                    break;

                case 'g': 
                case 'h': 
                    ac = new char[] {
                        '5'
                    };
                    break;

                case 'i': 
                case 'u': 
                    ac = new char[] {
                        '3'
                    };
                    break;

                case 'j': 
                case 'k': 
                    ac = new char[] {
                        '6'
                    };
                    break;

                case 'm':
                    ac = new char[] {
                        '9'
                    };
                    break;

                case 'o': 
                case 'p': 
                    ac = new char[] {
                        'o', 'p'
                    };
                    break;

                case 'q': 
                case 'w': 
                    ac = new char[] {
                        'q', 'w'
                    };
                    break;

                case 't': 
                case 'y': 
                    ac = new char[] {
                        '2'
                    };
                    break;

                case 'x': 
                case 'z': 
                    ac = new char[] {
                        'z', 'x'
                    };
                    break;

                default:
                    // Other keys stand for themselves, except that space gives '0' in inputMode 2.
                    ac = (new char[] {
                        (char)(inputMode != 2 || j != 32 ? j : 48)
                    });
                    break;
                }
            } else
            {
                ac = inputMode == 2 && !THJava.numericMode ? (new char[] {
                    (char)key
                }) : lookupKeyChars(key);
            }
            char ac1[] = ac;
            // Repeating the key of a pending character advances keyRepeat; a different key, or a
            // committed character, starts a new one at candidate 0.
            if(!newChar && key == lastKey)
            {
                keyRepeat++;
                if(keyRepeat < 0)
                    keyRepeat = ac1.length - 1;
            } else
            {
                newChar = true;
                lastKey = key;
                keyRepeat = 0;
            }
            if(THJava.symbolMode && !THJava.numericMode)
                if(key == 48)
                    key = 32;
                else
                if(key == 32)
                    key = 48;
            // inputMode 1 shows upper-case candidates in the popup; the character itself is
            // upper-cased further down.
            if(inputMode == 1)
            {
                String s = (new String(ac1)).toUpperCase();
                modeChars = new char[ac1.length];
                s.getChars(0, s.length(), modeChars, 0);
            } else
            {
                modeChars = ac1;
            }
            // numericMode with inputMode 2 reduces the candidates to toDigit of the first one.
            if(THJava.numericMode && inputMode == 2)
                ac1 = (new char[] {
                    toDigit(ac1[0])
                });
            if(THJava.numericMode && !THJava.smallScreen && key == 59440)
                return;
            if(ac1 != null)
            {
                // keyRepeat wraps: 3 candidates and keyRepeat 3 give candidate 0.
                if(keyRepeat >= ac1.length)
                    keyRepeat -= ac1.length;
                char ch;
                if((ch = ac1[keyRepeat]) == '\u2386' && mode == 7)
                    ch = '\n';
                else
                if(ch == '\u2386')
                {
                    text.deleteCharAt(--cursor);
                    newChar = true;
                    recalcText();
                    return;
                }
                if(inputMode == 1 && ch >= 'a' && ch <= 'z')
                    ch -= 32;
                // While composing, the buffer is left as it is here; the pending character is
                // written from lastChar when it is committed.
                if(!composing)
                    if(newChar)
                    {
                        text.insert(cursor, ch);
                        cursor++;
                    } else
                    {
                        text.setCharAt(cursor - 1, ch);
                    }
                textString = text.toString();
                lastKeyTime = AppUtils.now();
                lastChar = ch;
                // newChar stays false when the key has more candidates, or in numericMode with a
                // key map, so run commits the character after keyTimeout and the next press of the
                // same key replaces it.
                if(ac1.length > 1 || THJava.numericMode && inputMode > 2 && ac1.length == 1)
                    newChar = false;
                else
                    newChar = true;
                recalcText();
            }
            // The repaint and the softkey update happen only when the text length is 0 or 1.
            if(textString != null && (textString.length() == 0 || textString.length() == 1))
            {
                THJava.repaint();
                if(THJava.softKeyMode || THJava.symbolMode)
                    THJava.canvas.updateSoftkeys();
            }
        }
    }

    /**
     * Maps each character of the table to the digit of its position and leaves all others
     * unchanged: 'w' gives '1' and 'c' gives '9'.
     */
    public static char toDigit(char c)
    {
        char ac[] = new char[] {
            '+', 'w', 'e', 'r', 's', 
            'd', 'f', 'z', 'x', 'c'
        };
        int i = ac.length;
        for(int j = 0; j < i; j++)
            if(c == ac[j])
            {
                c = (char)(48 + j);
                break;
            }

        return c;
    }

    /**
     * Loops in steps of about 50 ms until stopped: toggles the cursor every blinkPeriod, commits a
     * pending character once keyTimeout has passed since the last press, and repaints while the
     * slot flags ask for it.
     */
    public final void run()
    {
        try
        {
            Object obj = new Object();
            while(!stopped)
            {
                long l = AppUtils.now();
                if(lastBlinkTime + blinkPeriod < l)
                {
                    cursorVisible = !cursorVisible;
                    lastBlinkTime = l;
                }
                // The commit runs under the instance lock shared with paint, handleKey and
                // setText, so it never interleaves with an edit.
                synchronized(this)
                {
                    // A pending character older than keyTimeout is committed: a last press at
                    // 10000 ms and a time of 11001 ms commit it, after which the list or lastInput
                    // follows the new text.
                    if(!newChar && lastKeyTime + keyTimeout < l)
                    {
                        if(composing || composingAny)
                        {
                            if(composing)
                            {
                                text.setCharAt(cursor - 1, lastChar);
                                textString = text.toString();
                                recalcText();
                                if(mode == 0)
                                    updateSuggestions(textString);
                                else
                                if(mode == 2)
                                    THJava.lastInput = textString;
                            }
                            composing = false;
                            composingAny = false;
                            awaitingChar = false;
                        }
                        newChar = true;
                    }
                }
                // Repaints only with no MenuBar screen, the canvas shown, any of flags 0x400,
                // 0x100 or 0x200 set, and not paused.
                if(!MenuBar.hasScreen() && THJava.canvas.isShown() && ((Input.flagsBySlot[slot] & 0x400) != 0 || (Input.flagsBySlot[slot] & 0x100) != 0 || (Input.flagsBySlot[slot] & 0x200) != 0) && !paused)
                    THJava.paintNow();
                // Nothing notifies obj, so the wait acts as a 50 ms sleep.
                synchronized(obj)
                {
                    try
                    {
                        obj.wait(50L);
                    }
                    catch(Exception exception) { }
                }
            }
        }
        catch(OutOfMemoryError outofmemoryerror)
        {
            THJava.showAlert(THJava.outOfMemoryText, null);
        }
    }

    /**
     * Draws the box, the flag 0x400 strip above it and the text, then the caret, a selection
     * highlight or the composing popup, and last the input-mode label; the caller's clip is
     * restored in finally.
     */
    private void drawFrame(Graphics g)
    {
        if(!THJava.smallScreen && (Input.flagsBySlot[slot] & 0x400) != 0)
            return;
        // Form modes 4, 5 and 7 use a flat box, grey when readOnly; a mode 7 box taller than 18
        // pixels gets a scroll column with 9-pixel arrows at each end.
        if(RecordUtil.mode == 1 && (mode == 4 || mode == 5 || mode == 7))
        {
            if(readOnly)
                g.setColor(0xc3c3c3);
            else
                g.setColor(0xffffff);
            g.fillRect(left - 1, boxY, width, mode != 7 ? boxHeight : listHeight);
            g.setColor(0);
            g.drawRect(left - 1, boxY, width, boxHeight);
            if(mode == 7 && (boxHeight - 18) > 0)
            {
                Arrow.draw(g, left - 1 + width - 9, boxY, 5);
                g.setColor(0xeeede3);
                GameCanvas.fillBox(left - 1 + width - 9, boxY + 9, 9, boxHeight - 18, g);
                Arrow.draw(g, left - 1 + width - 9, boxY + boxHeight - 9, 6);
            }
        } else
        {
            // Other modes get two shadow lines to the right of a white box.
            g.setColor(0xc0c0c0);
            g.drawLine(left + width + 1, boxY + 2, left + width + 1, (boxY + 2) + boxHeight);
            g.setColor(0x808080);
            g.drawLine(left + width, boxY + 1, left + width, (boxY + 1) + boxHeight);
            g.setColor(0xffffff);
            g.fillRect(left - 1, boxY, width, boxHeight);
            g.setColor(0);
            g.drawRect(left - 1, boxY, width, boxHeight);
        }

        // The strip shows string 153 in red while input is locked, or the "2 " and "8 " page hints
        // when the menu lists more than one page.
        if((Input.flagsBySlot[slot] & 0x400) != 0)
        {
            int i = 0;
            if(customFont != null)
                i = customFont.getHeight(LocalString.activeCount);
            else
            if(font != null)
                i = font.getHeight();
            // ScriptRunner.graphics keeps its own colour, which is saved and restored around the
            // strip.
            int j = ScriptRunner.graphics.getColor();
            if(THJava.inputLocked)
            {
                g.setColor(0);
                g.fillRect(0, boxY - i - 1, THJava.canvas.getWidth(), 1);
                g.setColor(0x7f7f7f);
                g.fillRect(0, boxY - i, THJava.canvas.getWidth(), 2);
                g.setColor(0xfff9cc);
                g.fillRect(0, boxY - i, THJava.canvas.getWidth(), i);
                g.setColor(0xff0000);
                if(customFont != null)
                {
                    int canvasWidth = THJava.canvas.getWidth();
                    LocalString localstring = Strings.getString(153);
                    BitmapFont bitmapfont = ScriptRunner.getFont(2, false);
                    localstring = AppUtils.wrapMessage(localstring, canvasWidth - 10, bitmapfont, bitmapfont.stringWidth("..."));
                    int l1 = localstring.measure(bitmapfont, null);
                    localstring.draw(g, left + Math.abs((canvasWidth - l1) / 2), boxY - i, customFont, 0);
                } else
                if(font != null)
                {
                    g.setFont(font);
                    g.drawString(Strings.getString(153).toString(), left - 2 + 80, boxY - i, 20);
                }
            } else
            if(THJava.menuOpen && THJava.midlet.pages.size() > 1)
            {
                g.setColor(255);
                if(customFont != null)
                {
                    int k = ((MenuBar.restingY - (Strings.getString(214).measureHeight(customFont, font) << 1)) - boxY) / 3;
                    LocalString localstring = LocalString.concat(new LocalString("2 "), Strings.getString(213));
                    int canvasWidth = THJava.canvas.getWidth();
                    localstring = AppUtils.wrapMessage(localstring, canvasWidth - (width + (width / 12)), customFont, -1);
                    localstring.draw(g, width + (width / 12), (boxY + k) - 1, customFont, 0);
                    AppUtils.wrapMessage(localstring, canvasWidth - (width + (width / 12)), customFont, -1);
                    LocalString.concat(new LocalString("8 "), Strings.getString(214)).draw(g, width + (width / 12), ((boxY + k) - 1) + customFont.getAscent(LocalString.activeCount), customFont, 0);
                } else
                {
                    g.setFont(font);
                    g.drawString((new StringBuffer()).append("2 ").append(Strings.getString(213).toString()).toString(), width + (width / 5), boxY - 4, 20);
                    g.drawString((new StringBuffer()).append("8 ").append(Strings.getString(214).toString()).toString(), width + (width / 5), (boxY + i) - 4, 20);
                }
            }
            ScriptRunner.graphics.setColor(j);
        }

        String shown = getContent();
        boolean drawSelect = mode != 7 ? hasSelection : false;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        try
        {
            int j8;
            // Masked modes 5 and 8 show TextField.stars for the length, keeping the last character
            // visible while it is pending; recalcText then measures the same masked text.
            if(RecordUtil.mode == 1 && (mode == 5 || mode == 8) && (j8 = shown.length()) > 0)
            {
                if(!newChar)
                {
                    char c1 = shown.charAt(j8 - 1);
                    String s4 = TextField.stars(j8 - 1);
                    shown = (new StringBuffer()).append(s4).append(c1).toString();
                } else
                {
                    shown = TextField.stars(j8);
                    recalcText();
                }
            }
            g.setColor(0);
            // Mode 7 with a scroll column clips 10 pixels off the right.
            g.setClip(left, boxY, width - (mode != 7 || boxHeight <= 18 ? 0 : 10), boxHeight);
            int textX;
            if(mode == 7)
                textX = 1;
            else
            if(drawSelect)
                textX = 1;
            else
                textX = textOffset;
            if(customFont != null)
            {
                if(mode == 7)
                {
                    TextField.drawText(customFont, g, left, boxY, cursorOffset, shown, null);
                    if(boxHeight > 18)
                    {
                        int shownLength = shown.length();
                        int lines = countLinesBefore(shownLength);
                        char ch;
                        if(!shown.equals("") && shown != null && ((ch = shown.charAt(shownLength > 0 ? shownLength - 1 : 0)) != '\t' || ch != '\n'))
                            lines--;
                        // Example: boxHeight 60, lineHeight 12 and 10 text lines give viewHeight
                        // 60 and contentHeight 120, so the bar is shown.
                        int visibleLines = boxHeight / lineHeight;
                        int contentHeight = lineHeight * lines;
                        int viewHeight = lineHeight * visibleLines;
                        scrollable = contentHeight > viewHeight;
                        // The thumb row comes from the scroll distance rounded to the nearest
                        // line: cursorOffset -23 gives 23 pixels, row 2 and rowY 24.
                        int offset = cursorOffset < 0 ? -cursorOffset : cursorOffset;
                        int row = offset / lineHeight;
                        if(offset - row * lineHeight >= lineHeight >> 1)
                            row++;
                        int rowY = lineHeight * row;
                        if(scrollable)
                        {
                            // Continuing the example: a 42-pixel track gives thumb max(60 * 42 /
                            // 120, 2) = 21 and offset 42 * 24 / 120 = 8; the clamp pulls the thumb
                            // back when it would pass the lower arrow.
                            int thumb = Math.max(viewHeight * (boxHeight - 18) / contentHeight, 2);
                            scrollBarOffset = (boxHeight - 18) * rowY / contentHeight;
                            if(scrollBarOffset + thumb + 9 > boxHeight - 9)
                                scrollBarOffset -= scrollBarOffset + thumb + 18 - boxHeight;
                            g.setColor(0xbacbf4);
                            g.setClip(left + width - 9, boxY + 9, 9, boxHeight - 18);
                            g.fillRect(left + width - 8, boxY + scrollBarOffset + 10, 6, thumb - 1);
                            g.setColor(0);
                            g.drawRect(left + width - 9, boxY + 9 + scrollBarOffset, 7, thumb);
                            g.setClip(left, boxY, width - 10, boxHeight);
                        }
                    }
                } else
                {
                    customFont.drawString(g, shown, left + textX, boxY + (boxHeight - customFont.getHeight(0) >> 1) + customFont.getAscent(0));
                }
            } else
            if(font != null)
            {
                g.setFont(font);
                g.drawString(shown, left + textX, boxY + (boxHeight - font.getHeight() >> 1), 20);
            }
            // A pending character gets the composing popup, drawn with its own clip, which is
            // restored afterwards.
            if(!newChar)
            {
                int clipX1 = g.getClipX();
                int clipY1 = g.getClipY();
                int clipWidth1 = g.getClipWidth();
                int clipHeight1 = g.getClipHeight();
                drawComposing(g);
                g.setClip(clipX1, clipY1, clipWidth1, clipHeight1);
            }

            if(!MenuBar.hasScreen())
            {
                // The caret blinks only when no character is pending and nothing is selected, and
                // is hidden with flag 0x400 while the menu is open.
                if(newChar && !drawSelect)
                {
                    if(newChar && cursorVisible && ((Input.flagsBySlot[slot] & 0x400) == 0 || !THJava.menuOpen))
                        if(mode == 7)
                            g.drawLine(left + textWidth + (textWidth != 0 ? 3 : 1), boxY + cursorLineY + cursorOffset, left + textWidth + (textWidth != 0 ? 3 : 1), boxY + cursorLineY + lineHeight + cursorOffset);
                        else
                            g.drawLine(textWidth + left + textX, boxY, textWidth + left + textX, boxY + boxHeight);
                } else
                {
                    // The highlight ends at textWidth: for a selection textWidth becomes the whole
                    // text width, since selections made in this field run to the text end; for a
                    // pending character it is the width up to the cursor, and the highlighted
                    // character sits just before it.
                    if(drawSelect)
                    {
                        if(customFont != null)
                            textWidth = customFont.stringWidth(shown);
                        else
                        if(font != null)
                            textWidth = font.stringWidth(shown);
                    } else
                    if(!newChar)
                    {
                        selectionStart = cursor - 1;
                        selectionLength = 1;
                    }
                    // Selections past the end of the shown text are not drawn.
                    if(selectionStart + selectionLength <= shown.length())
                    {
                        String s5 = shown.substring(selectionStart, selectionStart + selectionLength);
                        int i8 = 0;
                        if(customFont != null)
                            i8 = customFont.stringWidth(s5);
                        else
                        if(font != null)
                            i8 = font.stringWidth(s5);
                        g.setColor(0x316ac5);
                        int k8 = (textWidth - i8) + left;
                        if(mode == 7)
                            g.fillRect(k8 + 3, boxY + cursorLineY + cursorOffset, i8, lineHeight);
                        else
                            g.fillRect(k8 + textX, boxY + 1, i8, boxHeight - 2);
                        g.setColor(0xffffff);
                        if(customFont != null)
                        {
                            if(mode == 7)
                                customFont.drawString(g, s5, k8 + 3, boxY + cursorLineY + cursorOffset + 1 + customFont.getAscent(0));
                            else
                                customFont.drawString(g, s5, k8 + textX, boxY + (boxHeight - customFont.getHeight(0) >> 1) + customFont.getAscent(0));
                        } else
                        if(font != null)
                            if(mode == 7)
                                g.drawString(s5, k8 + 3, boxY + cursorLineY + cursorOffset, 20);
                            else
                                g.drawString(s5, k8 + textX, boxY + (boxHeight - font.getHeight() >> 1), 20);
                        g.setColor(0);
                    }
                }
            }
            // After Painter.modeChangedAt is set, the current mode label is drawn; the labels for
            // inputMode 0 to 2 also reset keyMapId to 0 and mark the key map for reloading.
            if(Painter.modeChangedAt != 0L && !readOnly)
            {
                String s6 = new String();
                if(inputMode <= 2)
                {
                    s6 = inputMode != 0 ? inputMode != 1 ? "123" : "ABC" : "abc";
                    keyMapId = 0;
                    keyMapPending = true;
                } else
                {
                    // For inputMode above 2 the label and keyMapId come from History.keyMap
                    // entries in state 1 with a positive page id: inputMode 3 picks the first such
                    // entry, 4 the second.
                    int remaining = inputMode;
                    int index = 1;
                    for(int k1 = 0; k1 < History.keyMap.size(); k1++)
                    {
                        KeyMapEntry keymapentry;
                        if((keymapentry = (KeyMapEntry)History.keyMap.elementAt(k1)).state == 1 && BitmapFont.getPageId(index++) > 0 && --remaining == 2)
                        {
                            s6 = keymapentry.key;
                            keyMapId = keymapentry.code;
                            keyMapPending = true;
                        }
                    }

                }
                int i9 = customFont != null ? customFont.stringWidth(s6) : font.stringWidth(s6);
                // The label is right-aligned 2 pixels inside the box, or inside the scroll column
                // in mode 7, capped at the canvas width.
                int k9 = Math.min(THJava.canvas.width, left + width - (mode != 7 ? 0 : 10)) - 2 - i9;
                int color = g.getColor();
                g.setColor(0xffffaa);
                g.fillRect(k9 - 1, boxY + 2, i9, (mode != 7 ? height : lineHeight) - 2);
                g.setColor(color);
                if(customFont != null)
                    customFont.drawString(g, s6, k9, boxY + ((mode != 7 ? boxHeight : lineHeight) - customFont.getHeight(0) >> 1) + customFont.getAscent(0));
                else
                    g.drawString(s6, k9, boxY + ((mode != 7 ? boxHeight : lineHeight) - font.getHeight() >> 1), 20);
            }
        }
        finally
        {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Draws a strip just above the box listing the pending key's candidates with the current
     * character highlighted, then sets awaitingChar so that processKey's cycling and fire branches
     * apply. Without a customFont nothing is drawn and awaitingChar is left unchanged.
     */
    private void drawComposing(Graphics g)
    {
        // GameCanvas.drawMode is initialised on first use; bit 1 selects solid fills, bit 2 image
        // blending and bit 4 array blending.
        if(GameCanvas.drawMode == 0)
            GameCanvas.initDrawMode();
        byte drawMode = GameCanvas.drawMode;
        int popupWidth = 0;
        int cursorX = 0;
        String str = new String(modeChars);
        if(customFont != null)
        {
            // For built-in candidates cursorX is the offset of lastChar within the run, measured
            // with charWidth; key map candidates are spaced by maxCharWidth instead.
            if(inputMode <= 2)
            {
                for(int i = 0; i < modeChars.length; i++)
                {
                    if(lastChar == modeChars[i])
                        cursorX = popupWidth;
                    popupWidth += customFont.charWidth(modeChars[i]);
                }

            } else
            {
                int len = str.length();
                for(int i = 0; i < len; i++)
                    popupWidth += customFont.maxCharWidth(str.charAt(i));

            }
            popupWidth += 2;
            int clipLeft = 0;
            int clipRight = 0;
            int clipTop = 0;
            int clipBottom = 0;
            int k = customFont.getHeight(baseline);
            // The strip is k pixels high and right-aligned to the box edge or the canvas edge,
            // whichever is nearer.
            int x = Math.min(THJava.canvas.width, left + width) - popupWidth - 1;
            g.setClip(x, boxY - k, popupWidth + 1, k);
            if((drawMode & 1) == 1)
            {
                g.setColor(0);
                g.fillRect(x, boxY - k, popupWidth + 1, k);
                g.setColor(0xffffff);
            } else
            {
                // A one-pixel column, k pixels tall, of partly transparent black ARGB pixels is
                // blended over the strip.
                int[] shade = new int[k];
                for(int i = 0; i < k; i++)
                    shade[i] = 0xb0000000;

                if((drawMode & 2) == 2)
                    GameCanvas.drawBlend(g, Image.createRGBImage(shade, 1, k, true), null, x, boxY - k, popupWidth, k);
                else
                if((drawMode & 4) == 4)
                    GameCanvas.drawBlend(g, null, shade, x, boxY - k, popupWidth, k);
                g.setColor(-1);
            }
            if(inputMode <= 2)
            {
                customFont.drawString(g, str, x, boxY + customFont.getDescent(baseline));
            } else
            {
                // Key map candidates are drawn one by one from x, clamped at 0, until the clip's
                // right edge, with 1 extra pixel of gap after the first; the first uses style 1
                // and the rest style 0.
                if(x < 0)
                    x = 0;
                int y = boxY + customFont.getDescent(baseline);
                clipLeft = g.getClipX();
                clipTop = g.getClipY();
                clipRight = (g.getClipX() + g.getClipWidth()) - 1;
                clipBottom = (g.getClipY() + g.getClipHeight()) - 1;
                char ch = str.charAt(0);
                if(lastChar == ch)
                    cursorX = x;
                customFont.drawChar(g, (short)ch, x, y, clipLeft, clipTop, clipRight, clipBottom, (byte)1);
                x += customFont.maxCharWidth(ch);
                for(int i = 1; i < str.length() && x < clipRight; i++)
                {
                    char ch2 = str.charAt(i);
                    if(lastChar == ch2)
                        cursorX = x + 1;
                    customFont.drawChar(g, (short)ch2, x + 1, y, clipLeft, clipTop, clipRight, clipBottom, (byte)0);
                    x += customFont.maxCharWidth(ch2);
                }

            }
            int charWidth;
            // For built-in candidates cursorX becomes absolute by adding x.
            if(inputMode > 2)
                charWidth = customFont.maxCharWidth(lastChar);
            else
            {
                cursorX += x;
                charWidth = customFont.charWidth(lastChar);
            }
            if((drawMode & 1) == 1)
            {
                g.setClip(cursorX, boxY - k, charWidth, k);
                g.setColor(0x316ac5);
                g.fillRect(cursorX, boxY - k, charWidth, k);
                g.setColor(0xffffff);
            } else
            {
                int[] highlight = new int[k];
                for(int i = 0; i < k; i++)
                    highlight[i] = 0xff316ac5;

                if((drawMode & 2) == 2)
                    GameCanvas.drawBlend(g, Image.createRGBImage(highlight, 1, k, true), null, cursorX, boxY - k, charWidth, k);
                else
                if((drawMode & 4) == 4)
                    GameCanvas.drawBlend(g, null, highlight, cursorX, boxY - k, charWidth, k);
                g.setColor(-1);
            }
            if(inputMode > 2)
                customFont.drawChar(g, (short)lastChar, cursorX, boxY + customFont.getDescent(baseline), clipLeft, clipTop, clipRight, clipBottom, (byte)0);
            else
                customFont.drawString(g, (new StringBuffer()).append("").append(lastChar).toString(), cursorX, boxY + customFont.getDescent(baseline));
            awaitingChar = true;
        }
    }

    /**
     * Replaces the buffer, truncated to maxLength; outside mode 7, or when the text is empty, the
     * cursor goes to the end, while mode 7 keeps it for recalcText to clamp. The selection is
     * cleared after recalcText.
     */
    final void setTextRaw(String s)
    {
        if(s.length() > maxLength)
            s = s.substring(0, maxLength);
        text.delete(0, text.length());
        text.append(s);
        textString = text.toString();
        cursor = mode != 7 || textString.equals("") ? textString.length() : cursor;
        cursorColumn = 0;
        recalcText();
        hasSelection = false;
        selectionStart = -1;
    }

    final String getContent()
    {
        return text.toString();
    }

    /**
     * Out-of-range requests are ignored: with 10 characters, pos 4 and length 6 select, while
     * length 7 does nothing.
     */
    final void setSelection(int pos, int length)
    {
        if(pos >= 0 && pos + length <= text.length())
        {
            selectionStart = pos;
            selectionLength = length;
            hasSelection = true;
        }
    }

    final void deleteSelection()
    {
        if(selectionStart >= 0 && selectionStart + selectionLength <= text.length())
        {
            text.delete(selectionStart, selectionStart + selectionLength);
            textString = text.toString();
            // After the deletion the cursor goes to the text end, not to the selection start.
            cursor = textString.length();
            recalcText();
            hasSelection = false;
            selectionStart = -1;
        }
    }
}
