/*
 * Draws a strip of page tabs across the top of the canvas and turns key presses and taps on it
 * into page actions. The strip holds a logo button at the left, one tab per open page with the
 * active tab wider, and a new-page button at the right; the active tab can also carry history,
 * favourites and close buttons. paint rebuilds the tab order (itemIds), the active position
 * (selectedIndex), the widths and the list of hit rectangles on every call. mapKey, handleClick,
 * handleTap, getTouchTarget and findTarget all read those fields, so they act on the layout of the
 * most recent paint. The buttons are built with this bar as their listener, and onItemAction picks
 * an action from the bit id each button was given (2, 4, 8, 16 or 32).
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TabBar extends Element implements ActionListener {

    /**
     * Icon of the last tab drawn
     */
    private Image icon;
    /**
     * Entries 3 and 4 are set to null by paint whenever the active tab does not show them, and are
     * rebuilt when they are needed again, so every reader checks for null first.
     */
    private Button[] buttons = new Button[5]; // 0 new tab, 1 close tab, 2 bolt logo, 3 history, 4 favourites menu
    /**
     * The font is captured at construction; a later change to tabFont takes effect only when a
     * new TabBar is built.
     */
    private BitmapFont font = ScriptRunner.tabFont;
    /**
     * Rectangles in the order paint added them: the logo, then each tab from left to right (a
     * plain rectangle for an inactive tab; favourites, history and close rectangles for the active
     * one), then the new-page button. findTarget relies on this left-to-right order.
     */
    private Vector hitAreas;
    /**
     * Static and shared by every instance: each constructor overwrites it, and resize compares it
     * with a new preferred height.
     */
    static int itemHeight = 0;
    /**
     * Index at which the next hit rectangle is inserted; paint resets it to zero, so the
     * insertions simply append.
     */
    private byte hitCount;
    /**
     * Fixed at 20 pixels by the constructor; it is the square size of the small buttons and the
     * space reserved for each of them.
     */
    private int iconSize;
    // Tabs widths when selected and not selected
    private int cellWidth;
    private int selectedWidth;
    // On screen order of the tabs
    private int[] itemIds;
    /**
     * Position in itemIds of the active slot as found by the last paint. If that paint never met
     * the active slot, the previous value stays.
     */
    private int selectedIndex;

    /**
     * extraHeight is added on top of the base height, which resize uses to make room for taller
     * styled titles.
     */
    public TabBar(int width, int extraHeight) {
        page = null;
        itemIds = new int[THJava.maxPages];
        hitAreas = new Vector();
        // The base height is the larger of the font height plus 4 and 20. For example, a 12-pixel
        // font gives max(16, 20) = 20, plus extraHeight.
        itemHeight = Math.max(font.getHeight(0) + 4, 5 + 15) + extraHeight;
        setBounds(0, 0, width, itemHeight);
        iconSize = 15 + 5;
        // A quarter of the width left over after the logo, and after one icon when pageCount
        // exceeds maxPages. For example, width 240 and a logo 40 wide give (240 - 0 - 40) >> 2 =
        // 50.
        cellWidth = (THJava.canvas.width - (THJava.maxPages < THJava.pageCount ? iconSize : 0) - THJava.canvas.boltImage.getWidth()) >> 2;
        // Two cells, plus one cell for each unused page slot, minus room for the new-page button
        // while more pages can be opened. With cellWidth 50, maxPages 4 and pageCount 3 this is
        // 100 + 50 - 20 = 130.
        selectedWidth = (cellWidth << 1) + cellWidth * (THJava.maxPages - THJava.pageCount) - (THJava.pageCount < THJava.maxPages ? iconSize : 0);
        // The first argument is half the gap between the bar height and the icon size, which is 0
        // for a 20-pixel bar. The bit ids 2 to 32 are the values that onItemAction tests.
        buttons[0] = new Button(Math.abs(itemHeight - iconSize) >> 1, iconSize, iconSize, page, (byte) 2, this);
        buttons[1] = new Button(Math.abs(itemHeight - iconSize) >> 1, iconSize, iconSize, page, (byte) 4, this);
        // The logo button takes the size of the logo image rather than the square icon size.
        buttons[2] = new Button(0, THJava.canvas.boltImage.getWidth(), THJava.canvas.boltImage.getHeight(), page, (byte) 8, this);
        buttons[3] = new Button(Math.abs(itemHeight - iconSize) >> 1, iconSize, iconSize, page, (byte) 16, this);
        buttons[4] = new Button(Math.abs(itemHeight - iconSize) >> 1, iconSize, iconSize, page, (byte) 32, this);
    }
    
    /**
     * @return whether the tabs are forced to be visible,
     * regardless of whether the user uses the keypad
     */
    private static boolean isForcedVisible() {
        // Pinned visible when the menu bar sits at its resting position and the slide offset is
        // zero or negative.
        if (MenuBar.barY == MenuBar.restingY &&
            GameCanvas.barOffset <= 0) {
            return true;
        }
        // Bit 1 of the active slot's flags also pins the bar, as does a busy page.
        if ((Input.flagsBySlot[THJava.activeSlot] & 1) != 0) {
            return true;
        }
        if (GameState.busyPages[THJava.activeSlot]) {
            return true;
        }
        return false;
    }

    /**
     * Paints the tabbar
     */
    void paint(Graphics g) {
        // Reused below as the cursor while walking the page ids.
        int drawOptions;
        // Do not render the tabbar if it's hidden
        if (!canDraw()) {
            return;
        }
        short oX = left;
        // Get the vanishing offset of the tabbar
        int oY = GameCanvas.barOffset - itemHeight;
        int hW = getWidth();
        int hH = getHeight2();
        // If the tabbar is forced to be shown,
        // then force the Y offset to be zero
        if (isForcedVisible()) {
            oY = 0;
        }
        // The font, colour and clip are saved here and restored in the finally block, so early
        // returns and swallowed exceptions leave g as it was.
        Font originalFont = g.getFont();
        int originalColor = g.getColor();
        int origClipX = g.getClipX();
        int origClipY = g.getClipY();
        int origClipWidth = g.getClipWidth();
        int origClipHeight = g.getClipHeight();
        try {
            // The clip covers the visible part of the bar plus 10 pixels below it.
            g.setClip(0, 0, hW, hH + oY + 10);
            // With no pages open, nothing past the background clip is drawn, and the old hit areas
            // and itemIds stay in place.
            if (THJava.pageCount <= 0) {
                return;
            }
            // Reset hit areas
            hitCount = 0;
            // A fresh Vector replaces the old one, so readers never see a mix of old and new
            // rectangles.
            hitAreas = new Vector();
            // Fill background
            AppUtils.fillGradient(g, oX, oY, hW, hH, 0x98CC0, 0x3C4045, 0, 0, 0);
            // Draw the Bolt button
            if (buttons[2] != null) {
                int iHeight = THJava.canvas.boltImage.getHeight();
                // The logo is centred vertically only when the bar is taller than the image. For
                // example, itemHeight 24 and image height 20 put it 2 pixels down.
                Rect result = new Rect(
                        oX,
                        oY + (itemHeight > iHeight ? ((itemHeight - iHeight) >> 1) : 0),
                        buttons[2].getWidth(),
                        buttons[2].getHeight2());
                // The logo is always the first hit area, so findTarget treats it as the leftmost
                // target.
                hitAreas.insertElementAt(result, hitCount++);
                buttons[2].setRect(result);
                buttons[2].paint(g);
            }
            // Widths are recomputed on every paint because pageCount may have changed since
            // construction; getActiveTabBounds repeats the same formulas and must stay in step with
            // this.
            cellWidth = (THJava.canvas.width - (THJava.maxPages < THJava.pageCount ? iconSize : 0) - THJava.canvas.boltImage.getWidth()) >> 2;
            selectedWidth = (cellWidth << 1) + cellWidth * (THJava.maxPages - THJava.pageCount) - (THJava.pageCount < THJava.maxPages ? iconSize : 0);
            // Fill the itemIds array
            drawOptions = Input.firstPage();
            itemIds[0] = drawOptions;
            for (int i = 1; i < THJava.pageCount; ++i) {
                drawOptions = (drawOptions > THJava.pageCount ? -1 : Input.nextPage(drawOptions));
                itemIds[i] = drawOptions;
            }
            // Tab positions start just right of the logo.
            int iX = THJava.canvas.boltImage.getWidth();
            // Render all the open pages
            for (int i = 0; i < THJava.pageCount; ++i) {
                if (itemIds[i] == -1) {
                    continue;
                }
                int itemWidth = -1;
                // selectedIndex is set here, and the history, favourites and tap code read it
                // later.
                if (itemIds[i] == THJava.activeSlot) {
                    selectedIndex = i;
                    itemWidth = selectedWidth;
                } else {
                    itemWidth = cellWidth;
                }
                Graphics g2 = g;
                short i2 = (short) itemIds[i];
                boolean isSelected = itemIds[i] == THJava.activeSlot;
                
                // --------------------------------- Render Tab -----------------------------------
                int x = iX;
                // Every tab after the first moves right by one pixel, leaving room for its black
                // left border.
                int borderExists = (i > 0 ? 1 : 0);
                if (!isSelected) {
                        // Only inactive tabs add a rectangle of their own, running from y 0 to the
                        // bottom of the bar. The active tab is reached through handleTap's x
                        // ranges instead.
                        hitAreas.insertElementAt(
                                new Rect(x + borderExists, 0, itemWidth - borderExists, oY + hH - 1),
                                hitCount++);
                        AppUtils.fillGradient(g2, x + borderExists, 0, itemWidth - borderExists, oY + hH - 1, 
                                0x98CC0, ((Input.flagsBySlot[i2] & 4) != 0 ? 0xFFFFFF : 0xB72A3), 0, 0, 0);
                    g2.setColor(0);
                    g2.drawLine(x + borderExists, 0, x + borderExists, oY + hH - 1); // Left border
                    g2.drawLine(x + borderExists, 0, x + itemWidth - 1, 0); // Top border
                }
                // --------------------------------------------------------------------------------

                // --------------------------------- Render Label ---------------------------------
                g2.setColor(0xFFFFFF);
                // When more than one page is open, the active tab keeps iconSize pixels free at
                // its right for the close button.
                int graphicWidth = (THJava.pageCount > 1 ? iconSize : 0);
                // The label variant depends on several conditions. The active tab shows the
                // cursor's title while a cursor exists. Bit 0x100 (together with 0x80 set or bit 1
                // clear) gives the fixed type-2 text. Bit 1 clear gives the normal title with an
                // icon. If none of these apply, the BOLT wordmark is drawn if it fits, and
                // otherwise the default label.
                if (Cursor.current != null && isSelected) {
                    drawLabel(g2, x, oY + 2, itemWidth - graphicWidth, 7, i2);
                } else if ((Input.flagsBySlot[i2] & 0x100) != 0 &&
                        ((Input.flagsBySlot[i2] & 0x80) != 0 ||
                        (Input.flagsBySlot[i2] & 1) == 0)) {
                    drawLabel(g2, x, oY + 2, itemWidth, 2, i2);
                } else if ((Input.flagsBySlot[i2] & 1) != 1 &&
                        (Cursor.current == null || (Input.flagsBySlot[i2] & 0x80) == 0 || Cursor.state != 0)) {
                    int secX = 0;
                    int drawLine = 0;
                    int correction = 0;
                    // Bit 1 of drawLine asks for the history button: no request is pending and the
                    // page has history. Bit 2 asks for the favourites button: the low 16 bits of
                    // the favourite count are positive and the page is not locked.
                    if (Request.requests[i2] == null && ScriptRunner.pageManager.historyCounts[i2] > 0) {
                        drawLine |= 1;
                    }
                    if ((Input.favCounts[i2] & 0xFFFF) > 0 && THJava.lockedPages[i2] == false) {
                        drawLine |= 2;
                    }
                    // The icon is drawn only if the tab is at least one icon wide. correction then
                    // moves the label right by the icon width plus 4.
                    if (itemWidth >= iconSize) {
                        drawIcon(g2, x + 4, oY, i2);
                        if (icon != null) {
                            correction += icon.getWidth() + 4;
                        }
                    }
                    if (isSelected) {
                        Rect close = null;
                        Rect preferences = null;
                        // The rectangle held in close is bound to buttons[3], whose id 16 opens
                        // the history. For example, with x 40, itemWidth 180, iconSize 20 and
                        // graphicWidth 20, it sits at x 40 + 180 - 20 - 20 + 4 = 184, is 11 pixels
                        // square, and its top is oY + ((20 - 11) >> 1) - 1 = oY + 3.
                        if ((drawLine & 1) != 0 &&
                                x + itemWidth > 20 + graphicWidth &&
                                itemWidth - iconSize - graphicWidth >= iconSize) {
                            close = new Rect(x + itemWidth - iconSize - graphicWidth + 4,
                                    oY + (Math.abs(itemHeight - 11) >> 1) - 1,
                                    11, 11);
                            secX += iconSize;
                        }
                        // The favourites rectangle goes secX pixels further left and is iconSize -
                        // 6 square. Continuing the example, secX 20 gives x 164, a 14-pixel
                        // square, and top oY + 2.
                        if ((drawLine & 2) != 0 &&
                                x + itemWidth > secX + iconSize - 4 + graphicWidth &&
                                itemWidth - secX - iconSize + 4 - graphicWidth >= iconSize) {
                            preferences = new Rect(x + itemWidth - secX - iconSize + 4 - graphicWidth,
                                    oY + (Math.abs(itemHeight - (iconSize - 6)) >> 1) - 1,
                                    iconSize - 6, iconSize - 6);
                            secX += iconSize;
                        }
                        // Favourites is added to hitAreas before history because it lies further
                        // left, which keeps the left-to-right order that findTarget needs.
                        if (preferences != null) {
                            if (buttons[4] == null) {
                                buttons[4] = new Button(Math.abs(itemHeight - iconSize) >> 1, iconSize, iconSize, page, (byte) 32, this);
                            }
                            hitAreas.insertElementAt(preferences, hitCount++);
                            buttons[4].setRect(preferences);
                            buttons[4].paint(g2);
                        } else {
                            buttons[4] = null;
                        }
                        if (close != null) {
                            if (buttons[3] == null) {
                                buttons[3] = new Button(Math.abs(itemHeight - iconSize) >> 1, iconSize, iconSize, page, (byte) 16, this);
                            }
                            hitAreas.insertElementAt(close, hitCount++);
                            buttons[3].setRect(close);
                            buttons[3].paint(g2);
                        } else {
                            buttons[3] = null;
                        }
                        // secX also counts the close button, so the label width leaves room for
                        // every button on the tab.
                        secX += (THJava.pageCount > 1 ? iconSize : 0);
                    }
                    // The title is drawn only if more than 36 pixels remain after the buttons. Its
                    // width also excludes the icon offset.
                    if (itemWidth - secX - 36 > 0) {
                        drawLabel(g2, x + correction, oY + 2, itemWidth - secX - correction, 1, i2);
                    }
                } else if (itemWidth - ((isSelected ? iconSize : 0)) - ((iconSize << 1)) >= 0) {
                    // ----------------- Draw the "BOLT" wordmark --------------------
                    int aX;
                    int aY;
                    // lColor is white on the active tab and dark grey on the others.
                    int iWidth = (itemWidth - ((isSelected ? iconSize : 0)));
                    int lColor = (isSelected ? 0xFFFFFF : 0x222222);
                    // The letters span 40 pixels from aX. Wider tabs move them right by half the
                    // excess over 42; for example, iWidth 62 gives aX = x + 4 + 10.
                    if (iWidth > 42) {
                        aX = x + 4 + ((iWidth - 42) >> 1);
                    } else {
                        aX = x + 4;
                    }
                    // The 10-pixel-high letters are centred in the bar's height.
                    aY = oY + ((getHeight2() - 10) >> 1);
                    g2.setColor(lColor);
                    // B
                    g2.drawRect(aX, aY, 7, 5);
                    g2.drawRect(aX + 1, aY + 1, 5, 3);
                    g2.drawRect(aX, aY + 4, 9, 5);
                    g2.drawRect(aX + 1, aY + 5, 7, 3);
                    aX += 12;
                    // O
                    g2.drawRect(aX, aY, 9, 9);
                    g2.drawRect(aX + 1, aY + 1, 7, 7);
                    aX += 12;
                    // L
                    g2.fillRect(aX, aY, 2, 10);
                    g2.fillRect(aX + 2, aY + 8, 5, 2);
                    aX += 6;
                    // T
                    g2.fillRect(aX, aY, 10, 2);
                    g2.fillRect(aX + 4, aY + 2, 2, 8);
                } else {
                    // Last fallback: drawLabel with type -1 matches no case in its switch, so the
                    // default string is drawn in the width left after the inset and the close
                    // button.
                    int W = (itemWidth - 4 - ((isSelected ? iconSize : 0)));
                    if (W >= 0) {
                        drawLabel(g2, x + 2, oY + 2, W, -1, i2);
                    }
                }
                // --------------------------------------------------------------------------------

                // Draw the tab's close button
                if (THJava.pageCount > 1 && isSelected) {
                    if (buttons[1] != null) {
                        Rect result = new Rect((borderExists + (x + itemWidth)) - iconSize, oY +
                                (Math.abs(itemHeight - iconSize) >> 1) - 1, iconSize, iconSize);
                        hitAreas.insertElementAt(result, hitCount++);
                        buttons[1].setRect(result);
                        buttons[1].paint(g2);
                    }
                }
                // Tab x positions build up from the bolt width. getActiveTabBounds, handleTap and
                // getTouchTarget repeat this sum and must produce the same offsets.
                iX += itemWidth;
            }
            // Draw the tab's new page button
            if (THJava.pageCount < THJava.maxPages) {
                if (buttons[0] != null) {
                    Rect res = new Rect(getWidth() - iconSize, oY +
                            (Math.abs(itemHeight - iconSize) >> 1) - 1, iconSize, iconSize);
                    hitAreas.insertElementAt(res, hitCount++);
                    buttons[0].setRect(res);
                    buttons[0].paint(g);
                }
            }
            // Any exception during drawing is swallowed by the catch below. hitAreas then keeps
            // whatever was added before the failure.
            hitAreas.trimToSize();
        } catch (Exception e) {
        } finally {
            g.setFont(originalFont);
            g.setColor(originalColor);
            g.setClip(origClipX, origClipY, origClipWidth, origClipHeight);
        }
    }

    /**
     * Picks the text for a tab from the type argument: 1 gives the page's own title, 2 a fixed
     * string that depends on the text field mode, 7 the cursor's title, and any other value the
     * default string. The text is then wrapped to itemWidth, centred horizontally and drawn either
     * as styled tile lines or as plain text.
     */
    private void drawLabel(Graphics g, int x, int y, int itemWidth, int type, short itemId) {
        byte[][][] styledText = null;
        LocalString toDraw = Strings.getString(57);
        boolean favPrefix = false;
        switch (type) {
            case 1:
                // A page with exactly one favourite shows that favourite, using a prefix string
                // plus ": ". The title is added only when the favourite has no styled tiles.
                if ((Input.favCounts[itemId] & 0xFFFF) == 1 && (Input.flagsBySlot[itemId] & 1) != 1 && Input.favourites[itemId] != null && Input.favourites[itemId].item != null) {
                    favPrefix = true;
                    toDraw = LocalString.concat(Strings.getString(210), new LocalString(": "));
                    styledText = Input.favourites[itemId].item.tiles;
                    if (styledText == null) {
                        toDraw = LocalString.concat(toDraw, new LocalString(Input.favourites[itemId].item.title));
                    }
                } else if (itemId == THJava.activeSlot && ScriptRunner.currentScreen != null) {
                    toDraw = new LocalString(ScriptRunner.currentScreen.title);
                    styledText = ScriptRunner.currentScreen.tiles;
                } else if ((Input.flagsBySlot[itemId] & 0x2000) != 0 && Input.titles[itemId] != null) {
                    toDraw = new LocalString(Input.titles[itemId]);
                    styledText = Input.styledTitles[itemId];
                } else {
                    // Otherwise the text comes from the entry at the slot's stored position, taken
                    // from the low 16 bits. If there is no entry, the stored title is used.
                    Input targetInput = Input.getEntry(itemId, (Input.positions[itemId] & 0xFFFF));
                    if (targetInput == null) {
                        if (Input.titles[itemId] != null) {
                            toDraw = new LocalString(Input.titles[itemId]);
                            styledText = Input.styledTitles[itemId];
                        }
                    } else if (Input.documents[itemId] != null && targetInput != null && targetInput.item != null) {
                        toDraw = new LocalString(targetInput.item.title);
                        styledText = targetInput.item.tiles;
                    }
                    // If the text is still empty, the entry's item name is used, or failing that
                    // the default string.
                    if (toDraw == null || toDraw.equals("")) {
                        if (targetInput.item != null && !"".equals(targetInput.item.getName())) {
                            toDraw = new LocalString(targetInput.item.getName());
                        } else {
                            toDraw = Strings.getString(57);
                        }
                    }
                }
                break;
            case 2:
                toDraw = Strings.getString(
                        (TextInputField.current != null && TextInputField.current.mode == 6 ? 109 : 201));
                break;
            case 7:
                toDraw = Cursor.current.title;
                break;
        }
        // The text is wrapped to fit the given width before it is measured.
        LocalString finalText = AppUtils.wrapMessage(toDraw, itemWidth, font, -1);
        int W = 0;
        // For styled text the width is that of the truncated lines, plus the prefix when a
        // favourite is shown.
        if (styledText != null) {
            styledText = AppUtils.truncateLines(styledText, itemWidth, font);
            W += AppUtils.measureLines(font, styledText);
            if (favPrefix) {
                W += finalText.measure(font, null);
            }
        } else {
            W = finalText.measure(font, null);
        }
        // The title text (type 1) is centred on the bar's middle rather than on its tab, but only
        // when the tab's centre is right of the bar's centre and the shift keeps the text inside
        // the tab. For example, width 240 gives hW 120, and x 40 with itemWidth 180 gives ch 130
        // and cC 10; text 100 wide then moves by (80 >> 1) - 10 = 30 to x 70, spanning 70 to 170
        // around 120. If the tab's centre is right of the bar's centre but the shift does not fit,
        // x is left unchanged.
        if (type == 1) {
            int hW = getWidth() >> 1;
            int ch = x + (itemWidth >> 1);
            if (ch > hW) {
                int cC = ch - hW;
                if ((itemWidth - W >> 1) - cC >= 0) {
                    x += (itemWidth - W >> 1) - cC;
                }
            } else {
                // The shift binds more loosely than the minus, so this is (itemWidth - W) >> 1,
                // which centres the text in the tab.
                x += itemWidth - W >> 1;
            }
        } else {
            x += itemWidth - W >> 1;
        }
        if (styledText != null) {
            // The prefix is drawn one pixel higher, and the styled lines start where it ends.
            if (favPrefix) {
                finalText.draw(g, x, y - 1, font, 0);
                x += finalText.measure(font, null);
            }
            AppUtils.drawLines(g, font, styledText, x, y, (byte)0);
        } else {
            // Plain text is centred vertically only when the bar is at least 4 pixels taller than
            // the font.
            if (font.getHeight(LocalString.activeCount) + 4 < itemHeight) {
                y += itemHeight - font.getHeight(LocalString.activeCount) >> 1;
            }
            int originalColor = g.getColor();
            // Inactive tabs draw their text in black, and the caller's colour is put back
            // afterwards.
            if (itemId != THJava.activeSlot) {
                g.setColor(0);
            }
            finalText.draw(g, x, y, font, 0);
            g.setColor(originalColor);
        }
    }

    /**
     * Chooses an icon in the same order of cases as drawLabel's title (one favourite, active
     * screen, stored icon, positioned entry). The icon is stored in the icon field because paint
     * reads its width to place the label. The default icon is used when nothing loads, and the
     * image is centred vertically when it is shorter than the bar.
     */
    private void drawIcon(Graphics g, int x, int y, short iId) {
        // Load the icon for the tab
        icon = null;
        if ((Input.favCounts[iId] & 0xFFFF) == 1 &&
                (Input.flagsBySlot[iId] & 1) != 1 &&
                Input.favourites[iId] != null && Input.favourites[iId].item != null) {
            // The image is decoded from the entry's raw bytes every time the tab is painted.
            icon = SpriteImage.loadImageFromBytes(Input.favourites[iId].item.data);
        } else if (iId == THJava.activeSlot && ScriptRunner.currentScreen != null) {
            icon = SpriteImage.loadImageFromBytes(ScriptRunner.currentScreen.data);
        } else if ((Input.flagsBySlot[iId] & 0x2000) != 0 &&
                Input.titles[iId] != null && Input.icons[iId] != null) {
            icon = SpriteImage.loadImageFromBytes(Input.icons[iId]);
        } else {
            Input targetInput = Input.getEntry(iId, (Input.positions[iId] & 0xFFFF));
            if (Input.documents[iId] != null && targetInput != null && targetInput.item != null && targetInput.item.data != null) {
                icon = SpriteImage.loadImageFromBytes(targetInput.item.data);
            } else if (targetInput == null && Input.icons[iId] != null) {
                icon = SpriteImage.loadImageFromBytes(Input.icons[iId]);
            }
        }
        // If failed to load an icon, draw default icon to be safe
        if (icon == null) {
            icon = THJava.canvas.defaultIcon;
        }
        if (icon != null) {
            if (icon.getHeight() < itemHeight) {
                y += itemHeight - icon.getHeight() >> 1;
            }
            try {
                // A failure while drawing the icon is ignored, so the rest of the tab still
                // paints.
                g.drawImage(icon, x, y, 0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Checks whether a point lies within the tab bar
     */
    final boolean isOnBar(int pX, int pY) {
        // The same slide offset as paint. For example, oY -15 with a 20-pixel bar accepts y from 0
        // to 5; both edges are inclusive.
        int oY = GameCanvas.barOffset - itemHeight;
        if (isForcedVisible()) {
            oY = 0;
        }
        if (pX < 0 || pX > getWidth() ||
            pY < 0 || pY > oY + getHeight2()) {
            return false;
        }
        return true;
    }

    /**
     * Called when a button is clicked on the tab bar.
     * @param e The element which was clicked
     * @param id The id of the element which was clicked
     */
    public final void onItemAction(Element e, int id) {
        // Button actions are ignored while any UI state is above zero or while the current screen
        // reports ready.
        if (AppUtils.getUiState() > 0) {
            return;
        }
        if (ScriptRunner.isCurrentScreenReady()) {
            return;
        }
        // Id 2 and id 4 each send a fixed command number for the active slot to the midlet.
        if ((id & 2) != 0) {
            THJava.midlet.dispatch(THJava.activeSlot, 188);
        } else if ((id & 4) != 0) {
            THJava.midlet.dispatch(THJava.activeSlot, 189);
        } else if ((id & 8) != 0) {
            // The logo button sends a fixed address command when flag bit 1 is set and 0x80 is
            // clear. Otherwise, on a page that is not busy and has 0x80 clear, it shows the start
            // page, passing the slot's 2-bit field from activeSlotMask; slot 2, for example, reads
            // bits 4 and 5.
            if ((Input.flagsBySlot[THJava.activeSlot] & 1) != 0 &&
                    (Input.flagsBySlot[THJava.activeSlot] & 0x80) == 0) {
                THJava.sendCommand(THJava.activeSlot, "<url,www.portal.example>\r\n", 0);
            } else if (!GameState.busyPages[THJava.activeSlot] && (Input.flagsBySlot[THJava.activeSlot] & 0x80) == 0) {
                Request.showStartPage(((ScriptRunner.activeSlotMask >> (THJava.activeSlot << 1)) &
                        3), true);
            }
		} else if ((id & 0x10) != 0) {
			// The history menu uses the tab that the last paint found active. A single history
			// entry is opened directly, without a menu.
			int selectedId = itemIds[selectedIndex];
			// Histories
			int itemCount = -1;
			if ((itemCount = ScriptRunner.pageManager.historyCounts[selectedId]) == 1) {
				History.open(selectedId, 0);
				return;
			}
			// The history titles are copied into a new array for the menu, one per counted entry.
			LocalString[] allHistory = new LocalString[itemCount];
			for (int i2 = 0; i2 < itemCount; ++i2) {
				allHistory[i2] = ScriptRunner.pageManager.historyTitles[selectedId][i2];
			}
			new ScrollableMenu(allHistory, 24, selectedId).onShow();
		} else if ((id & 0x20) != 0) {
            // In mode 1 the menu has two items, or three when there is more than one favourite:
            // strings 339, 341 (when there is more than one favourite) and 251. In mode 2 it has
            // the single item 340.
            if (THJava.favouritesMode > 0) {
                int itemCount = 1;
                int extra = 0;
                if (THJava.favouritesMode == 1) {
                    itemCount = 2 + (THJava.favouritesCount > 1 ? 1 : 0);
                }
                LocalString[] allBookmarks = new LocalString[itemCount];
                if (THJava.favouritesMode == 1) {
                    // This writes index 0 and leaves extra at 1, so the next item goes to index 1.
                    allBookmarks[++extra - 1] = Strings.getString(339);
                }
                if (THJava.favouritesMode == 2 || (THJava.favouritesMode == 1 && THJava.favouritesCount > 1)) {
                    allBookmarks[extra++] = (THJava.favouritesMode == 2 ? Strings.getString(340)
                            : Strings.getString(341));
                }
                if (THJava.favouritesMode == 1) {
                    allBookmarks[extra] = Strings.getString(251);
                }
                new ScrollableMenu(allBookmarks, 43, itemIds[selectedIndex]).onShow();
            }
        }
    }

    /**
     * Maps a keypress
     * @param keyCode The keypress
     * @return true if the keypress maps to an event, false otherwise
     */
    final boolean mapKey(final int keyCode) {
        // The same guards as handleClick, but a blocked state returns false here instead of
        // reporting a hit.
        if (AppUtils.getUiState() > 0) {
            return false;
        }
        if (ScriptRunner.isCurrentScreenReady()) {
            return false;
        }
        if (GameCanvas.activeScreen != null || !TabBar.canDraw()) {
            return false;
        }
        if ((Input.flagsBySlot[THJava.activeSlot] & 0x80) != 0 ||
                (Input.flagsBySlot[THJava.activeSlot] & 0x100) != 0 ||
                (Input.flagsBySlot[THJava.activeSlot] & 0x200) != 0 ||
                (Input.flagsBySlot[THJava.activeSlot] & 0x400) != 0) {
            return false;
        }
        int visibleStart = Input.positions[THJava.activeSlot] & 0xFFFF;
        Input elem = Input.getEntry(THJava.activeSlot, visibleStart);
        if (Input.documents[THJava.activeSlot] != null &&
                elem != null && elem.item != null &&
                elem.item.type == 2) {
            return false;
        }
        try {
            // The key counts only if it is a FIRE game action with a negative key code, or key 8
            // when keyEightSelects is on. Any other key returns false.
            int saidVal = THJava.canvas.getGameAction(keyCode);
            if ((saidVal != Canvas.FIRE || keyCode >= 0) && (!THJava.keyEightSelects || keyCode != 8)) {
                return false;
            }
            // The pointer position stands in as the press point. In pointer mode, while the bar is
            // sliding, it is moved down by barOffset.
            int hitX = THJava.canvas.pointerX, hitY = THJava.canvas.pointerY;

            if (THJava.canvas.pointerMode != 0 &&
                    GameCanvas.barOffset > 0) {
                hitY += GameCanvas.barOffset;
            }
            // The buttons are checked new-page, close, logo, history, favourites; history and
            // favourites are checked only when the active tab would show them. If none takes the
            // point, handleTap checks the tabs themselves.
            if (THJava.pageCount < THJava.maxPages &&
                    buttons[0] != null) {
                if (buttons[0].handleClick(hitX, hitY)) {
                    return true;
                }
            }
            if (THJava.pageCount > 1 &&
                    buttons[1] != null) {
                if (buttons[1].handleClick(hitX, hitY)) {
                    return true;
                }
            }
            if (buttons[2] != null) {
                if (buttons[2].handleClick(hitX, hitY)) {
                    return true;
                }
            }
            if (Request.requests[itemIds[selectedIndex]] == null && ScriptRunner.pageManager.historyCounts[itemIds[selectedIndex]] > 0) {
                if (buttons[3] != null) {
                    if (buttons[3].handleClick(hitX, hitY)) {
                        return true;
                    }
                }
            }
            if ((Input.favCounts[itemIds[selectedIndex]] & 0xFFFF) > 0) {
                if (buttons[4] != null) {
                    if (buttons[4].handleClick(hitX, hitY)) {
                        return true;
                    }
                }
            }
            return handleTap(hitX, hitY);
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Handles a click on the tabbar
     * @param x The x offset of the click
     * @param y The y offset of the click
     * @return true if the click maps to an event, false otherwise
     */
    final boolean handleClick(int x, int y) {
        if (AppUtils.getUiState() > 0) {
            return false;
        }
        if (ScriptRunner.isCurrentScreenReady()) {
            return false;
        }
        if (GameCanvas.activeScreen != null || !TabBar.canDraw()) {
            return false;
        }
        // While any of these flags is set on the active slot, a point inside the bar is consumed
        // without any action being taken.
        if ((Input.flagsBySlot[THJava.activeSlot] & 0x80) != 0 ||
                (Input.flagsBySlot[THJava.activeSlot] & 0x100) != 0 ||
                (Input.flagsBySlot[THJava.activeSlot] & 0x200) != 0 ||
                (Input.flagsBySlot[THJava.activeSlot] & 0x400) != 0) {
            return contains(x, y);
        }
        int visibleStart = Input.positions[THJava.activeSlot] & 0xFFFF;
        Input elem = Input.getEntry(THJava.activeSlot, visibleStart);
        // A visible entry of item type 2 disables the tab bar's input.
        if (Input.documents[THJava.activeSlot] != null &&
                elem != null && elem.item != null &&
                elem.item.type == 2) {
            return false;
        }
        try {
            boolean handled = false;
            // The order here differs from mapKey: logo first, then new-page, history, close and
            // favourites. A point on overlapping buttons therefore goes to the first one that
            // accepts it.
            if (buttons[2] != null &&
                    buttons[2].handleClick(x, y)) {
                handled = true;
            } else if (THJava.pageCount < THJava.maxPages &&
                    buttons[0] != null &&
                    buttons[0].handleClick(x, y)) {
                handled = true;
            } else if (Request.requests[itemIds[selectedIndex]] == null && ScriptRunner.pageManager.historyCounts[itemIds[selectedIndex]] > 0 &&
                    buttons[3] != null &&
                    buttons[3].handleClick(x, y)) {
                handled = true;
            } else if (THJava.pageCount > 1 &&
                    buttons[1] != null &&
                    buttons[1].handleClick(x, y)) {
                handled = true;
            } else if ((Input.favCounts[itemIds[selectedIndex]] & 0xFFFF) > 0 &&
                    buttons[4] != null &&
                    buttons[4].handleClick(x, y)) {
                handled = true;
            }
            return (handled || handleTap(x, y));
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Gets the bounding area for the active tab
     * @return result The active tab's bounding area
     */
    final Rect getActiveTabBounds() {
        // These widths use the same formulas as paint so the rectangle lines up with the drawn
        // tab. They also overwrite the fields that handleTap and getTouchTarget read.
        cellWidth = (THJava.canvas.width - (THJava.maxPages < THJava.pageCount ? iconSize : 0) - THJava.canvas.boltImage.getWidth()) >> 2;
        selectedWidth = (cellWidth << 1) + cellWidth * (THJava.maxPages - THJava.pageCount) - (THJava.pageCount < THJava.maxPages ? iconSize : 0);
        int iX = THJava.canvas.boltImage.getWidth();
        int oY = GameCanvas.barOffset - itemHeight;
        // If the tab bar is forced to be shown,
        // then force the Y offset to be zero
        if (isForcedVisible()) {
            oY = 0;
        }
        // The height is computed separately from itemHeight, using font 1 when the canvas is at
        // most 160 pixels wide and font 2 otherwise, and is never less than iconSize.
        int height = Math.max(ScriptRunner.getFont((THJava.canvas.width <= 160 ? 1 : 2), false).getHeight(0) + 4, iconSize);
        for (int i = 0; i < THJava.pageCount; ++i) {
            if (itemIds[i] == -1) {
                continue;
            }
            int itemWidth = (itemIds[i] == THJava.activeSlot ? selectedWidth : cellWidth);
            if (itemIds[i] == THJava.activeSlot) {
                // The width leaves out the close button when more than one page is open.
                return (new Rect(iX, oY, selectedWidth - (THJava.pageCount > 1 ? iconSize : 0),
                        height));
            }
            iX += itemWidth;
        }
        // If the active slot is not found in itemIds, the result spans the full width at the
        // top-left.
        return (new Rect(0, 0, THJava.canvas.width, height));
    }

    /**
     * Finds the tab which should be focused when the move cursor in a direction
     * @param x The source x position of the movement
     * @param y The source y position of the movement
     * @param type The movement type
     * @return The target element
     */
    final Element findTarget(final int x, final int y, final int type) {
        // Walks hitAreas from left to right. A point inside area i gives the next area for RIGHT,
        // the previous one for LEFT, and otherwise area i itself, including at either end. Areas
        // wholly left of x are skipped. The first area right of the point is the target for RIGHT,
        // and the area before it for LEFT. For example, with areas at 0 to 40, 41 to 90 and 91 to
        // 140, x 60 moving RIGHT gives the third area. When nothing is chosen, an Element with no
        // bounds set is returned.
        Element result = new Element();
        Rect coord = null;
        if (hitAreas == null) {
            return null;
        }
        int areaCount = hitAreas.size();
        for (int i = 0; i < areaCount; ++i) {
            Rect tmpCoord = (Rect) hitAreas.elementAt(i);
            if (x >= tmpCoord.left &&
                    x <= tmpCoord.right &&
                    y >= tmpCoord.top &&
                    y <= tmpCoord.bottom) {
                if (type == Canvas.RIGHT && i + 1 < areaCount) {
                    coord = (Rect) hitAreas.elementAt(i + 1);
                } else if (type == Canvas.LEFT && i - 1 >= 0) {
                    coord = (Rect) hitAreas.elementAt(i - 1);
                } else {
                    coord = tmpCoord;
                }
                break;
            } else if (tmpCoord.right < x) {
                continue;
            }
            // See if this item is the one which should be focused
            // for a RIGHT move
            if (type == Canvas.RIGHT) {
                coord = tmpCoord;
                // See if the previous item is the one which should be focused
                // for a LEFT move
            } else if (type == Canvas.LEFT && i - 1 >= 0) {
                coord = (Rect) hitAreas.elementAt(i - 1);
            }
            break;
        }
        if (coord != null) {
            result = new Element();
            result.setBounds(coord.left, coord.top, coord.getWidth(), coord.getHeight());
        }
        return result;
    }

    /**
     * Handles a tap on the tab bar.
     * @param x The x offset of where the action occurred
     * @param y The y offset of where the action occurred
     * @return true or false depending on whether the click was actually 
     * received by this element
     */
    private boolean handleTap(int x, int y) {
        // Taps on the logo are consumed without any action here, because the logo button acts on
        // its own.
        if (isOnBar(x, y) && TabBar.canDraw()) {
            boolean handled = false;
            int aX = THJava.canvas.boltImage.getWidth();
            if (buttons[2] != null &&
                    buttons[2].contains(x, y)) {
                return true;
            }
            for (int i = 0; i < THJava.pageCount; ++i) {
                if (itemIds[i] == -1) {
                    continue;
                }
                int itemWidth = (itemIds[i] == THJava.activeSlot ? selectedWidth : cellWidth);
                // Both ends of a tab's range are inclusive, so a point on a shared edge goes to
                // the left tab, which the loop meets first.
                if (x >= aX && x <= aX + itemWidth) {
                    if (selectedIndex > i) {
                        // Any other tab switches from the active page to the tapped one. A tap on
                        // the active tab is consumed with no change.
                        Input.switchPage((short) itemIds[selectedIndex], (short) itemIds[i]);
                        return true;
                    } else if (selectedIndex < i) {
                        Input.switchPage((short) itemIds[selectedIndex], (short) itemIds[i]);
                        return true;
                        // Already selected
                    } else if (selectedIndex == i) {
                        return true;
                    }
                }
                aX += itemWidth;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Gets the tab bar element at the (x, y) coordinates of
     * the current touch event.
     * @return The element at the coordinates
     */
    final Element getTouchTarget() {
        if (!TabBar.canDraw()) {
            return null;
        }
        int sX = THJava.canvas.pointerX, sY = THJava.canvas.pointerY;
        // selectedIndex comes from the last paint, so before any paint this reads itemIds[0].
        int selectedId = itemIds[selectedIndex];
        if (THJava.pageCount < THJava.maxPages &&
                buttons[0] != null) {
            if (buttons[0].contains(sX, sY)) {
                return buttons[0];
            }
        }
        if (THJava.pageCount > 1 &&
                buttons[1] != null) {
            if (buttons[1].contains(sX, sY)) {
                return buttons[1];
            }
        }
        if (buttons[2] != null) {
            if (buttons[2].contains(sX, sY)) {
                return buttons[2];
            }
        }
        if (Request.requests[selectedId] == null && ScriptRunner.pageManager.historyCounts[selectedId] > 0) {
            if (buttons[3] != null) {
                if (buttons[3].contains(sX, sY)) {
                    return buttons[3];
                }
            }
        }
        if ((Input.favCounts[selectedId] & 0xFFFF) > 0) {
            if (buttons[4] != null) {
                if (buttons[4].contains(sX, sY)) {
                    return buttons[4];
                }
            }
        }
        if (THJava.pageCount == 1) {
            return null;
        }
        Element result = new Element();
        int aX = THJava.canvas.boltImage.getWidth();
        int oY = GameCanvas.barOffset - itemHeight;
        if (isForcedVisible()) {
            oY = 0;
        }
        for (int i = 0; i < THJava.pageCount; ++i) {
            if (itemIds[i] == -1) {
                continue;
            }
            int itemWidth = (itemIds[i] == THJava.activeSlot ? selectedWidth : cellWidth);
            if (sX >= aX && sX <= aX + itemWidth &&
                    itemIds[i] != THJava.activeSlot) {
                // The returned element uses the sliding offset and the full bar height, not the
                // drawn tab's trimmed height.
                result.setBounds(aX, oY, itemWidth, itemHeight);
                return result;
            }
            aX += itemWidth;
        }
        return null;
    }

    /** 
     * Determines whether the tabbar is visible.
     * @return whether the tab bar is visible.
     */
    static boolean canDraw() {
        // The bar is hidden only while the menu bar is away from its resting position and the
        // slide offset is zero or negative.
        if (MenuBar.barY != MenuBar.restingY &&
                GameCanvas.barOffset <= 0) {
            return false;
        }
        return true;
    }

    /** 
     * Resizes the tab bar
     * @param styledText Styled text to be displayed on the tabbar, may be null
     */
    static void resize(byte styledText[][][]) {
        // When the styled text needs a taller bar, replaces the shared THJava.tabBar with a new
        // bar built with extra height. Nothing happens when tabFont is null.
        if (ScriptRunner.tabFont != null) {
            // This is the constructor's base height without the extra. For example, a 12-pixel
            // font gives 20.
            int preferredH = Math.max(ScriptRunner.tabFont.getHeight(0) + 4, 20);
            int diff = 0;
            if (styledText != null) {
                int currentH = preferredH;
                int styledDesiredH = AppUtils.maxLineHeight(ScriptRunner.tabFont, styledText);
                // With styled text, the preferred height becomes the tallest line plus 4. For
                // example, a 22-pixel line gives 26 and diff 6.
                diff = ((preferredH = styledDesiredH + 4) - currentH);
            }
            // A rebuild happens only when the bar must grow. In the example, itemHeight 20 and
            // diff 6 build a new bar whose constructor sets itemHeight to 26.
            if (preferredH != itemHeight && diff > 0) {
                THJava.tabBar = new TabBar(THJava.canvas.width, diff);
                // This runs after the new constructor has updated the static itemHeight, so
                // barOffset becomes the new height plus offsetY minus scrollY.
                GameCanvas.barOffset = itemHeight - (-THJava.canvas.offsetY + THJava.canvas.scrollY);
            }
        }
    }
}
