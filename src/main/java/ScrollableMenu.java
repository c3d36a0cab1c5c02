/*
 * Shows a list of LocalString entries in one of three forms and turns the chosen row into an
 * action: a dropdown sized from a ListBox, a full-screen overlay with a header, or a fixed panel.
 * Most constructors fill items, fonts and type and then call layout(), which derives position,
 * size, visibleCount, a starting scrollOffset and the scroll bar. paint then draws rows from
 * scrollOffset until the box is full. Keys, drags and taps move selected and scrollOffset. Softkey
 * codes reach handleEvent, which writes the choice back to the parent ListBox, runs
 * runCommand(type) for overlay and panel menus, or acts on Downloader.queue through an option
 * MenuPanel. The static menuFont is shared by all instances and rewritten by the constructors;
 * when it is null, text is measured and drawn with the BitmapFont instead.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Selection list shown in three forms: a dropdown built from a ListBox (parentMenu set), a
 * full-screen overlay list (overlay true), and a fixed panel below the tab bar (form == 1). In
 * the checkable form, entry 0 is an extra toggle-all row.
 */
final class ScrollableMenu extends Screen
{
    /**
     * Set to 1 only by the panel constructor and otherwise left at 0. paint and the confirm branch
     * of handleEvent treat form 1 like an overlay for dispatch, but paint still draws it as a
     * framed box.
     */
    private byte form;
    /**
     * Row stride for up and down moves. Above 1, actions 1, 50, 6 and 56 jump by whole strides and
     * wrap stride by stride, while actions 2 and 5 still move one row.
     */
    private int step = 1;
    /**
     * Stays 0 until open() sets 124. onHide calls show() only when it is non-zero, and show()
     * passes it as the command code of the left softkey, so the option panel can be reopened.
     */
    private int pendingCode = 0;
    /**
     * Source ListBox of the dropdown form; null in the overlay and panel forms. The non-overlay
     * branch of layout reads its size, fonts and sprites without a null check.
     */
    private ListBox parentMenu = null;
    /**
     * Index of the first drawn row. layout, handleDrag and handleRelease clamp it into 0 to
     * items.length - visibleCount. handleKey moves it by step when the selection leaves the view.
     */
    private int scrollOffset = 0;
    /**
     * Number of whole rows the box can hold. layout divides the usable height by the row height;
     * the panel constructor sets 5 or the item count.
     */
    private int visibleCount = 1;
    /**
     * Index into items of the highlighted row. runCommand and the download handlers use it to
     * index their own lists, and in the checkable form index 0 is the toggle-all row.
     */
    public int selected = 0;
    /**
     * Created only when visibleCount is smaller than the item count. paint resizes it to the thumb
     * each frame, and handleDrag does nothing while it is null.
     */
    private Arrow scrollBar = null;
    private boolean checkable = false;
    /**
     * Set by the private list constructor. layout then uses full-screen geometry instead of
     * placing the box beside a parent ListBox.
     */
    boolean overlay = false;
    private LocalString title;
    /**
     * Menu kind code. It picks the header style in paint (19), the download-list behaviour (32),
     * the status softkey (25), saveChecks (42) and the branch of runCommand; getResult returns it.
     */
    private int type;
    private LocalString[] items;
    /**
     * Filled only by the panel constructor: true for each entry whose text pageManager reports as
     * stored.
     */
    private boolean[] itemMarked;
    /**
     * Per-row command codes, set only by the int[] constructor and read by runCommand for type 19
     * as commands[selected].
     */
    private int[] commands;
    private BitmapFont textFont;
    /**
     * Shared by every instance and overwritten by each constructor. A null value makes paint,
     * layout and handleRelease fall back to the BitmapFont row height and drawing.
     */
    static Font menuFont = MenuBar.smallFont;
    static Font titleFont = MenuBar.labelFont;
    /**
     * Untyped payload that runCommand casts by type: an ActionTarget for 148, a String appended to
     * sms: or tel: URIs for 38, and a SpriteImage for 4.
     */
    Object listener;
    /**
     * Screen rows per entry: 1, or 2 for type-32 lists whose first entry is non-empty. layout and
     * handleRelease multiply the row height by it.
     */
    private int lineCount;
    private Image checkedIcon;
    private Image uncheckedIcon;
    /**
     * One byte per entry, 1 for checked and 0 for clear. Only the checkable constructor creates
     * it, with every entry starting at 1.
     */
    private byte[] checkStates;

    //region Screen lifecycle

    ScrollableMenu(ListBox parent, int screenMode)
    {
        // Each constructor that does not delegate resets the same fields to these defaults before
        // applying its own form.
        this.textFont = null;
        this.items = null;
        this.itemMarked = null;
        this.commands = null;
        this.title = Strings.getString(57);
        this.listener = null;
        this.lineCount = 1;
        this.checkedIcon = null;
        this.uncheckedIcon = null;
        this.checkStates = null;
        this.type = 0;
        this.mode = screenMode;
        this.parentMenu = parent;
        // The dropdown opens on the parent's current choice. The confirm branch of handleEvent
        // compares against selectedIndex to detect a change.
        this.selected = this.parentMenu.selectedIndex;
        // copyInto copies the entry references into a fresh array, so later additions to the
        // parent's vector do not change this menu's length.
        this.items = new LocalString[this.parentMenu.items.size()];
        this.parentMenu.items.copyInto(this.items);
        this.textFont = this.parentMenu.textFont;
        menuFont = this.parentMenu.font;
        // Converts the parent's page coordinate to screen space by subtracting both the page
        // scroll and the canvas scroll, then narrows the result to short.
        this.left = (short)(this.parentMenu.left - this.parentMenu.page.getScrollX() - THJava.canvas.scrollX);
        // With no active LocalString, the box starts one row above the parent. That row is the
        // menu font height when bit 0x80 of the slot's flags is set, and otherwise the BitmapFont
        // height for index 0.
        if (!LocalString.isActive())
        {
            menuFont = this.parentMenu.font;
            this.top = this.parentMenu.top - this.parentMenu.page.getScrollY() - THJava.canvas.scrollY - (((Input.flagsBySlot[this.mode] & 0x80) != 0) ? menuFont.getHeight() : this.textFont.getHeight(0));
        }
        else
        {
            // Clearing the shared menuFont switches every later paint and layout to the
            // BitmapFont. The upward shift is the height for activeCount lines when bit 0x80 is
            // set, and 0 otherwise.
            menuFont = null;
            this.top = this.parentMenu.top - this.parentMenu.page.getScrollY() - THJava.canvas.scrollY - (((Input.flagsBySlot[this.mode] & 0x80) != 0) ? this.textFont.getHeight(LocalString.activeCount) : 0);
        }
        // In display mode 2 the box moves down past the canvas header plus one pixel.
        if (THJava.canvas.displayMode == 2)
        {
            this.top += THJava.canvas.headerHeight + 1;
        }
        // layout then clamps this raw position inside the screen and derives size, visibleCount
        // and the scroll bar.
        this.layout();
    }
    
    ScrollableMenu(int[] array, LocalString[] array2, LocalString localString, int screenMode)
    {
        // Builds an overlay of type 19 that starts on row 0 and is not checkable.
        this(array2, localString, 0, 19, screenMode, false);
        // runCommand reads commands[selected] for type 19, so the codes pair index by index with
        // the labels and the copy must be at least as long as the label array.
        this.commands = new int[array.length];
        System.arraycopy(array, 0, this.commands, 0, array.length);
    }
    
    ScrollableMenu(LocalString[] array2, LocalString localString, int n, int screenMode, int action)
    {
        // Arguments pass through in order: the fourth becomes the type code and the fifth the
        // screen mode, with no checkbox column.
        this(array2, localString, n, screenMode, action, false);
    }

    private ScrollableMenu(LocalString[] source, LocalString title, int selectedIndex, int typeCode, int screenMode, boolean checkable)
    {
        this.textFont = null;
        this.items = null;
        this.itemMarked = null;
        this.commands = null;
        this.title = Strings.getString(57);
        this.listener = null;
        this.lineCount = 1;
        this.checkedIcon = null;
        this.uncheckedIcon = null;
        this.checkStates = null;
        this.type = 0;
        this.mode = screenMode;
        this.checkable = checkable;
        this.selected = selectedIndex;
        // Every menu built by this constructor is an overlay, so layout ignores left and top and
        // places it full-screen under the header.
        this.overlay = true;
        this.type = typeCode;
        if (!this.checkable)
        {
            this.items = source;
        }
        else
        {
            // the extra first entry toggles all other entries
            this.items = new LocalString[source.length + 1];
            // The extra first entry uses string 249 and shifts every source entry down one index,
            // so selected and checkStates count that row.
            this.items[0] = Strings.getString(249);
            System.arraycopy(source, 0, this.items, 1, source.length);
        }
        this.title = title;
        // Default font for overlays; it is cleared below when a LocalString is active, except for
        // type 32.
        menuFont = MenuBar.smallFont;
        // Caches are prepared before getFont is asked for the BitmapFont.
        ScriptRunner.ensureCaches();
        this.textFont = ScriptRunner.getFont(1, false);
        if (LocalString.isActive())
        {
            switch (this.type)
            {
                case 32:
                {
                    break;
                }
                default:
                {
                    menuFont = null;
                    break;
                }
            }
        }
        // For the download list, a non-empty first entry switches every entry to two screen rows:
        // name on the first, detail on the second. The row height in layout and handleRelease
        // doubles through lineCount.
        if (THJava.extendedMenus && this.type == 32 && this.items.length > 0)
        {
            final String string = this.items[0].toString();
            if (string != null)
            {
                if (!"".equals(string))
                {
                    final String substring;
                    if ((substring = string.substring(string.lastIndexOf(10) + 1)) != null)
                    {
                        this.lineCount = 2;
                    }
                }
            }
        }
        this.layout();
    }
    
    /**
     * Panel form (form = 1). It spans the canvas width less two pixels, starts one pixel below
     * the tab bar, and shows at most five rows when not all items fit.
     */
    ScrollableMenu(LocalString[] array, int n, int n2)
    {
        this.textFont = null;
        this.items = null;
        this.itemMarked = null;
        this.commands = null;
        this.title = Strings.getString(57);
        this.listener = null;
        this.lineCount = 1;
        this.checkedIcon = null;
        this.uncheckedIcon = null;
        this.checkStates = null;
        this.type = 0;
        this.mode = n2;
        // The panel sits one pixel in from the left edge and one pixel below the tab bar, and
        // layout is never called for it, so these values stay.
        this.left = 1;
        this.top = TabBar.itemHeight + 1;
        this.form = 1;
        int lineHeight;
        // The row height comes from the same font that paint later uses, so the computed box
        // height matches the drawn rows.
        if (LocalString.isActive())
        {
            menuFont = null;
            this.textFont = ScriptRunner.getFont(1, false);
            lineHeight = this.textFont.getHeight(LocalString.activeCount);
        }
        else
        {
            menuFont = MenuBar.createFont(0);
            lineHeight = menuFont.getHeight();
        }
        // Five rows are used when all rows would exceed the canvas height less three tab heights.
        // Example: row 20, canvas 320, tab 30 gives a limit of 230; 10 items need 200 and all
        // show, while 15 items need 300 and only 5 show.
        this.visibleCount = ((array.length * lineHeight > THJava.canvas.getHeight() - 3 * TabBar.itemHeight) ? 5 : array.length);
        // Fewer than five items never leave empty rows.
        if (array.length < this.visibleCount)
        {
            this.visibleCount = array.length;
        }
        final int n3 = this.visibleCount * lineHeight;
        this.setWidth(THJava.canvas.getWidth() - 2);
        this.setHeight(n3);
        this.selected = 0;
        this.items = array;
        if (this.items != null)
        {
            // Each flag is decided by the entry's plain text. When pageManager is null, every flag
            // is false.
            this.itemMarked = new boolean[this.items.length];
            for (int i = 0; i < this.items.length; ++i)
            {
                final String string2 = this.items[i].toString();
                if (ScriptRunner.pageManager != null && ScriptRunner.pageManager.isStored(string2))
                {
                    this.itemMarked[i] = true;
                }
                else
                {
                    this.itemMarked[i] = false;
                }
            }
            if (this.visibleCount < this.items.length)
            {
                // The bar is seven pixels wide on the right edge, one pixel below the top and one
                // shorter than the box.
                this.scrollBar = new Arrow(this.left + this.getWidth() - 6, this.top + 1, 7, this.getHeight2() - 1);
            }
        }
        // The type is stored last; no layout pass depends on it for this form.
        this.type = n;
    }
    
    /**
     * Replaces the entries without re-running layout() or clamping selected. The handlers in
     * handleEvent adjust selected before calling this. The scroll bar, which exists only while
     * rows are hidden, goes once every row fits.
     */
    final void setItems(final String[] array)
    {
        // Each plain string is wrapped in a new LocalString, replacing the old array entirely.
        this.items = new LocalString[array.length];
        for (int i = 0; i < array.length; ++i)
        {
            this.items[i] = new LocalString(array[i]);
        }
        if (this.visibleCount >= this.items.length)
        {
            this.scrollBar = null;
        }
    }
    
    /**
     * Returns the type code chosen at construction; it is not the selected index.
     */
    final int getResult()
    {
        return this.type;
    }
    
    /**
     * Restores the list's own softkeys after the option panel. The activeScreen field is cleared
     * while the labels are set and then pointed back at this menu; refreshStatus and the
     * option-panel branch use the same bracket.
     */
    private void show()
    {
        GameCanvas.activeScreen = null;
        // An empty download list shows the empty label with code 0, so the left softkey does
        // nothing.
        if (THJava.extendedMenus && this.type == 32 && this.items.length == 0)
        {
            MenuBar.instance.setMenuText(THJava.emptyText, 0, 0);
        }
        else
        {
            // Otherwise string 19 is shown with pendingCode, which is 124 after open(), so the key
            // reopens the option panel.
            MenuBar.instance.setMenuText(Strings.getString(19), this.pendingCode, 0);
        }
        MenuBar.instance.setMenuText(Strings.getString(20), 2, 1);
        GameCanvas.activeScreen = this;
        // Closing the MenuPanel here ends the option panel started by handleEvent(124).
        MenuBar.setScreen((MenuPanel)null);
        THJava.refreshAll();
    }
    
    final void open()
    {
        // Returns early while any ScrollableMenu, this one included, is already active, so a
        // second call does not push the screen twice.
        if (GameCanvas.activeScreen instanceof ScrollableMenu)
        {
            return;
        }
        // Setting pendingCode lets onHide restore this softkey layout through show().
        this.pendingCode = 124;
        this.pushScreen();
        // The left softkey opens options when there are entries. An empty download list gets an
        // inert label, and any other empty list gets string 5 with code 126.
        if (this.items.length > 0)
        {
            MenuBar.instance.setMenuText(Strings.getString(19), 124, 0);
        }
        else if (this.type == 32)
        {
            MenuBar.instance.setMenuText(THJava.emptyText, 0, 0);
        }
        else
        {
            MenuBar.instance.setMenuText(Strings.getString(5), 126, 0);
        }
        MenuBar.instance.setMenuText(Strings.getString(20), 2, 1);
        THJava.setMenuOpen(true);
        GameCanvas.repaintPending = true;
        GameCanvas.activeScreen = this;
        THJava.canvas.repaint();
    }
    
    final void onShow()
    {
        // Same guard as open(); unlike open(), pendingCode is left unchanged here.
        if (GameCanvas.activeScreen instanceof ScrollableMenu)
        {
            return;
        }
        this.pushScreen();
        GameCanvas.repaintPending = true;
        // A type-25 list labels the select key from the state of the highlighted history entry. A
        // checkable list always refreshes the softkeys, while other lists refresh them only with
        // full or partial access.
        if (this.type == 25)
        {
            this.refreshStatus();
        }
        else if (this.checkable)
        {
            MenuBar.instance.setMenuText(Strings.getString(47), 117, 0);
            THJava.canvas.updateSoftkeys();
        }
        else
        {
            MenuBar.instance.setMenuText(Strings.getString(44), 117, 0);
            if (THJava.fullAccess || THJava.partialAccess)
            {
                THJava.canvas.updateSoftkeys();
            }
        }
        MenuBar.instance.setMenuText(Strings.getString(20), 2, 1);
        THJava.setMenuOpen(true);
        GameCanvas.activeScreen = this;
        THJava.canvas.repaint();
    }
    
    /**
     * The existing position is replaced only for the dropdown. Overlays get their fixed geometry
     * back from layout.
     */
    final void onHide()
    {
        // The parent may have moved, so the dropdown position is recomputed from it, as the
        // constructor computes it, before layout().
        if (this.parentMenu != null)
        {
            this.left = (short)(this.parentMenu.left - this.parentMenu.page.getScrollX() - THJava.canvas.scrollX);
            if (!LocalString.isActive())
            {
                this.top = this.parentMenu.top - this.parentMenu.page.getScrollY() - THJava.canvas.scrollY - (((Input.flagsBySlot[this.mode] & 0x80) != 0) ? menuFont.getHeight() : this.parentMenu.textFont.getHeight(0));
            }
            else
            {
                this.top = this.parentMenu.top - this.parentMenu.page.getScrollY() - THJava.canvas.scrollY - (((Input.flagsBySlot[this.mode] & 0x80) != 0) ? this.textFont.getHeight(LocalString.activeCount) : 0);
            }
            if (THJava.canvas.displayMode == 2)
            {
                this.top += THJava.canvas.headerHeight + 1;
            }
        }
        this.layout();
        // show() runs only for menus opened through open(), where pendingCode is 124.
        if (this.pendingCode != 0)
        {
            this.show();
        }
    }
    
    final void paint(final Graphics graphics)
    {
        // Both sizes are read once and used for the frame, the clip and the scroll thumb.
        final int width = this.getWidth();
        final int height2 = this.getHeight2();
        if (this.form != 1 && this.overlay)
        {
            // Any overlay type other than 19 gets two vertical gradients: one over the header
            // strip above top and one over the list area below it. The title starts at x 5, or
            // just past the header icon plus two pixels.
            if (this.type != 19)
            {
                AppUtils.fillGradient(graphics, 0, 0, width + 5, this.top, 1347522, 14083314, 0, 0, 0);
                AppUtils.fillGradient(graphics, 0, this.top, width + 5, THJava.canvas.getHeight() - this.top, 15775275, 16777215, 0, 0, 0);
                graphics.setColor(16777215);
                int n = 5;
                if (THJava.canvas.boltImage != null)
                {
                    graphics.drawImage(THJava.canvas.boltImage, 5, 0, 20);
                    n += THJava.canvas.boltImage.getWidth() + 2;
                }
                final int n2 = 2;
                // The title uses the AWT-style title font only when menuFont exists and no
                // LocalString is active; otherwise it is drawn with BitmapFont 2.
                if (menuFont != null && !LocalString.isActive())
                {
                    graphics.setFont(ScrollableMenu.titleFont);
                    graphics.drawString(this.title.toString(), n, n2, 20);
                }
                else
                {
                    this.title.draw(graphics, n, n2, ScriptRunner.getFont(2, false), 0);
                }
            }
            else
            {
                // The type-19 header clears the whole canvas first, then paints a gradient strip
                // ending three pixels above the icon's bottom.
                final int itemHeight = TabBar.itemHeight;
                final int height3 = THJava.canvas.boltImage.getHeight();
                final int n4 = THJava.canvas.boltImage.getWidth();
                graphics.setColor(16777215);
                // centre the header icon vertically within the tab height
                final int n3 = (height3 < itemHeight) ? (itemHeight - height3 >> 1) : 0;
                // Example: tab height 30 and icon height 20 give a top margin of 5 and a strip
                // height of 20 + 5 - 3 = 22.
                final int n5 = height3 + n3 - 3;
                graphics.fillRect(0, 0, THJava.canvas.getWidth(), THJava.canvas.getHeight());
                AppUtils.fillGradient(graphics, 0, 0, THJava.canvas.getWidth(), n5, 625856, 3948613, 0, 0, 0);
                graphics.drawImage(THJava.canvas.logoBase, -3, n3 + height3 - 4, 0);
                graphics.drawImage(THJava.canvas.boltImage, 0, n3, 0);
                graphics.setColor(16777215);
                final LocalString string = Strings.getString(38);
                final BitmapFont tabFont = ScriptRunner.tabFont;
                final int n6 = n4 + 5;
                // The shift binds after the subtraction, so the label is centred in the strip: a
                // 12-pixel font in the 22-pixel strip starts at y 5.
                final int n7 = n5 - tabFont.getHeight(LocalString.activeCount) >> 1;
                string.draw(graphics, n6, n7, tabFont, 0);
            }
            graphics.setColor(0);
        }
        else
        {
            // The dropdown and panel get a three-pixel shadow along the right and bottom edges,
            // then a filled box with a one-pixel outline on top.
            graphics.setColor(9418123);
            graphics.fillRect(this.left + width, this.top + 3, 3, height2 - 2);
            graphics.fillRect(this.left + 3, this.top + height2, width, 3);
            graphics.setColor(16777215);
            graphics.fillRect(this.left, this.top, width, height2);
            graphics.setColor(0);
            graphics.drawRect(this.left, this.top, width, height2);
        }
        final int length = this.items.length;
        int n8 = 0;
        // Six pixels on the right are kept for the scroll bar only when some rows are hidden. Rows
        // and highlights are narrowed by the same amount.
        if (this.visibleCount < length)
        {
            n8 = 6;
        }
        // The caller's clip is saved here and restored at the end, because rows are clipped to the
        // box less the scroll gutter.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(this.left, this.top, width - n8, height2);
        int height4;
        int stringWidth;
        // Row height and the width of "..." come from whichever font draws the text. A dropdown
        // without a menu font uses the parent's tallest row height instead of the font's.
        if (ScrollableMenu.menuFont != null)
        {
            height4 = ScrollableMenu.menuFont.getHeight();
            stringWidth = ScrollableMenu.menuFont.stringWidth("...");
        }
        else
        {
            if (this.parentMenu != null)
            {
                height4 = this.parentMenu.maxHeight;
            }
            else
            {
                height4 = this.textFont.getHeight(LocalString.activeCount);
            }
            stringWidth = this.textFont.stringWidth("...");
        }
        // Text starts one pixel inside the box. In the checkable form it starts further right by
        // the icon width, so the icon fits to its left.
        int n11 = this.left + 1;
        int n10 = this.top + 1;
        final Font font = graphics.getFont();
        if (ScrollableMenu.menuFont != null)
        {
            graphics.setFont(ScrollableMenu.menuFont);
        }
        int n12 = 0;
        if (this.checkable && this.checkedIcon != null)
        {
            n12 = this.checkedIcon.getWidth();
            n11 += n12;
        }
        // Rows are drawn from scrollOffset onward; the loop stops once the pen passes the box
        // bottom.
        for (int i = this.scrollOffset; i < length; ++i)
        {
            final String toString = this.items[i].toString();
            String substring = null;
            String substring2 = null;
            // Example: "Name\nsize\nDone" gives "Name" for the first row and "Done" for the detail
            // row; any middle lines are skipped.
            if (THJava.extendedMenus && this.type == 32)
            {
                // two-line entries: first line is the name, last line the detail
                final int index = toString.indexOf(10);
                substring2 = toString.substring(0, index);
                final int n13 = toString.lastIndexOf(10);
                substring = toString.substring(n13 + 1);
            }
            else
            {
                substring2 = toString;
            }
            if (substring2 != null)
            {
                // The highlight spans the text width less the scroll gutter, and the colour is
                // switched for the text and reset after the row.
                if (this.selected == i)
                {
                    graphics.setColor(1001940);
                    graphics.fillRect(n11, n10, width - n8, height4);
                    graphics.setColor(16777215);
                }
                int n14 = height4;
                if (this.checkable)
                {
                    // A checkable row is at least two pixels taller than the icon width. Anchor 10
                    // is RIGHT|VCENTER, so the icon's right edge sits at the text start less one
                    // and its centre on the row centre.
                    n14 = Math.max(n14, n12 + 2);
                    if (this.checkedIcon != null && this.uncheckedIcon != null)
                    {
                        if (this.checkStates[i] == 1)
                        {
                            graphics.drawImage(this.checkedIcon, n11 - 1, n10 + (n14 >> 1), 10);
                        }
                        else
                        {
                            graphics.drawImage(this.uncheckedIcon, n11 - 1, n10 + (n14 >> 1), 10);
                        }
                    }
                }
                if (ScrollableMenu.menuFont != null)
                {
                    // The label is cut to the width left after the gutter and the icon, with "..."
                    // counted in.
                    graphics.drawString(AppUtils.truncateText(substring2, width - n8 - n12, ScrollableMenu.menuFont, stringWidth), n11 + 3, n10, 20);
                }
                else
                {
                    AppUtils.truncateText(substring2, width - n8 - n12, this.textFont, stringWidth);
                    if (this.parentMenu != null)
                    {
                        ((Byte)this.parentMenu.itemStyles.elementAt(i)).byteValue();
                    }
                    // A dropdown row with parsed sprite lines draws them; every other row draws
                    // its LocalString with the BitmapFont.
                    if (this.parentMenu != null && i < this.parentMenu.itemSprites.size() && this.parentMenu.itemSprites.elementAt(i) != null)
                    {
                        AppUtils.drawLines(graphics, this.textFont, (byte[][][])this.parentMenu.itemSprites.elementAt(i), n11 + 3, n10, (byte)0);
                    }
                    else
                    {
                        this.items[i].draw(graphics, n11 + 3, n10, this.textFont, 0);
                    }
                }
                // The detail line goes one row lower with its own highlight, and uses the full
                // width because it has no icon column.
                if (THJava.extendedMenus && substring != null)
                {
                    n10 += n14;
                    if (this.selected == i)
                    {
                        graphics.setColor(1001940);
                        graphics.fillRect(n11, n10, width - n8, height4);
                        graphics.setColor(16777215);
                    }
                    if (ScrollableMenu.menuFont != null)
                    {
                        graphics.setFont(ScrollableMenu.titleFont);
                        graphics.drawString(AppUtils.truncateText(substring, width - n8, ScrollableMenu.menuFont, stringWidth), n11 + 1, n10, 20);
                        graphics.setFont(ScrollableMenu.menuFont);
                    }
                    else
                    {
                        final String truncateText2 = AppUtils.truncateText(substring, width - n8, this.textFont, stringWidth);
                        this.textFont.drawString(graphics, truncateText2, n11 + 1, n10 + this.textFont.getAscent(0));
                    }
                }
                // Advancing by the row height (or the taller checkbox height) before the bottom
                // test means a partly visible last row is still drawn, clipped.
                n10 += n14;
                if (this.selected == i)
                {
                    graphics.setColor(0);
                }
                if (n10 > this.top + height2)
                {
                    break;
                }
            }
        }
        // Thumb size and position scale with the share of rows shown. Example: box 100 high, 5 of
        // 20 rows and scrollOffset 10 give a thumb 25 high starting 50 pixels down.
        if (this.visibleCount < length)
        {
            graphics.setClip(this.left + width - n8 - 1, this.top, 7, height2 + 1);
            final int thumbHeight = height2 * this.visibleCount / length;
            final int thumbOffset = height2 * this.scrollOffset / length;
            this.scrollBar.setBounds(this.left + width - n8, this.top + thumbOffset + 1, n8 - 1, thumbHeight);
            this.scrollBar.paint(graphics, 0, 0);
        }
        // The font and clip are restored so later painters see the caller's settings.
        graphics.setFont(font);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    //endregion

    //region Layout and input

    private void layout()
    {
        // Computes box width in n and height in n2 for the current form, then derives
        // visibleCount, scrollOffset and the scroll bar from them.
        int n;
        int n2;
        if (this.overlay)
        {
            // The overlay starts one pixel below the title row, or below the tab bar when there is
            // no menu font.
            this.left = 5;
            if (ScrollableMenu.menuFont != null)
            {
                this.top = ScrollableMenu.menuFont.getHeight() + 1;
            }
            else
            {
                this.top = TabBar.itemHeight + 1;
            }
            // A taller header icon pushes the list below it. For type 19 the list starts at the
            // tab height if that is larger, and otherwise four pixels below the icon.
            if (THJava.canvas.boltImage != null && THJava.canvas.boltImage.getHeight() > this.top)
            {
                this.top = THJava.canvas.boltImage.getHeight();
                if (this.type == 19)
                {
                    if (TabBar.itemHeight > this.top)
                    {
                        this.top = TabBar.itemHeight;
                    }
                    else
                    {
                        this.top = this.top + 4;
                    }
                }
            }
            // The overlay spans from x 5 to the canvas width and down to the softkey bar's resting
            // position less a tab height.
            n = THJava.canvas.getWidth() - 5;
            n2 = MenuBar.restingY - TabBar.itemHeight - 1;
        }
        else
        {
            // The dropdown never starts above the tab bar or within five pixels of the left edge.
            this.top = Math.max(this.top, TabBar.itemHeight);
            this.left = (short)Math.max(this.left, 5);
            int width;
            // The base width is the parent's width less its height when the parent is wider than
            // tall, and otherwise its full width.
            if (this.parentMenu.getWidth() > this.parentMenu.getHeight2())
            {
                width = this.parentMenu.getWidth() - this.parentMenu.getHeight2();
            }
            else
            {
                width = this.parentMenu.getWidth();
            }
            // The box widens to the widest entry plus six pixels, measured with the font or
            // sprites that paint will use.
            for (int i = 0; i < this.items.length; ++i)
            {
                int n3;
                if (ScrollableMenu.menuFont != null)
                {
                    n3 = ScrollableMenu.menuFont.stringWidth(this.items[i].toString()) + 6;
                }
                else
                {
                    final LocalString localString = this.items[i];
                    if (i < this.parentMenu.itemSprites.size() && this.parentMenu.itemSprites.elementAt(i) != null)
                    {
                        n3 = AppUtils.measureLines(this.parentMenu.textFont, (byte[][][])this.parentMenu.itemSprites.elementAt(i)) + 6;
                    }
                    else
                    {
                        n3 = localString.measure(this.parentMenu.textFont, ScrollableMenu.menuFont) + 6;
                    }
                }
                width = Math.max(width, n3);
            }
            // Height is every row plus five pixels of border.
            int n4;
            if (ScrollableMenu.menuFont != null)
            {
                n4 = this.items.length * ScrollableMenu.menuFont.getHeight() + 5;
            }
            else if (this.parentMenu != null)
            {
                n4 = this.items.length * this.parentMenu.maxHeight + 5;
            }
            else
            {
                n4 = this.items.length * this.textFont.getHeight(0) + 5;
            }
            final int n5;
            // The box is capped at five pixels above the softkey bar and shifted up when its
            // bottom would pass that line. Example: restingY 300, 120 rows high and top 250 give
            // 370 > 295, so top becomes 175.
            n2 = Math.min(n4, n5 = MenuBar.restingY - 5);
            if (this.top + n2 > n5)
            {
                this.top = MenuBar.restingY - 5 - n2;
            }
            final int n6;
            // Width is capped at the canvas width less 10, and the box moves left so its right
            // edge stays five pixels inside.
            n = Math.min(width, n6 = THJava.canvas.getWidth() - 10);
            if (this.left + n > n6)
            {
                this.left = (short)(THJava.canvas.getWidth() - 5 - n);
            }
        }
        // Example: height 295, row 20 and one line per entry give 14 visible rows. With 30 items,
        // a dropdown shrinks to 14 * 20 + 5 = 285; an overlay keeps its full height.
        if (ScrollableMenu.menuFont != null)
        {
            this.visibleCount = (n2 - 2) / (this.lineCount * ScrollableMenu.menuFont.getHeight());
            if (this.visibleCount < this.items.length && !this.overlay)
            {
                n2 = this.visibleCount * ScrollableMenu.menuFont.getHeight() + 5;
            }
        }
        else if (this.parentMenu != null)
        {
            this.visibleCount = (n2 - 2) / (this.lineCount * this.parentMenu.maxHeight);
            if (this.visibleCount < this.items.length && !this.overlay)
            {
                n2 = this.visibleCount * this.parentMenu.maxHeight + 5;
            }
        }
        else
        {
            this.visibleCount = (n2 - 2) / (this.lineCount * this.textFont.getHeight(0));
            if (this.visibleCount < this.items.length && !this.overlay)
            {
                n2 = this.visibleCount * this.textFont.getHeight(0) + 5;
            }
        }
        this.setWidth(n);
        this.setHeight(n2);
        // Puts the selection on the second row, then pulls back so the last page is filled.
        // Example: with 20 items, 6 rows and selected 18, the offset is 17, then 20 - 6 = 14,
        // showing rows 14 to 19. Selected 0 gives -1, which is raised to 0.
        this.scrollOffset = this.selected - 1;
        if (this.scrollOffset + this.visibleCount > this.items.length)
        {
            this.scrollOffset = this.items.length - this.visibleCount;
        }
        this.scrollOffset = Math.max(this.scrollOffset, 0);
        // The bar starts at the right edge of the final box; paint later resizes it to the thumb.
        if (this.visibleCount < this.items.length)
        {
            this.scrollBar = new Arrow(this.left + this.getWidth() - 6, this.top + 1, 7, this.getHeight2() - 1);
        }
    }

    /**
     * Handles softkey and option-panel codes. Some cases rewrite n and continue so the loop
     * handles the new code. For example, 165, 166 and 145 all end in 127, which restores the list
     * softkeys through show().
     */
    final void handleEvent(int n)
    {
        while (true)
        {
            switch (n)
            {
                // Code 2 is back. With a pending restore the app restart is dispatched to this
                // slot; otherwise the menu is dismissed. A checkable menu then reports all entries
                // with state 0.
                case 2:
                {
                    GameCanvas.repaintPending = false;
                    if (THJava.pendingRestore)
                    {
                        THJava.restartRequested = true;
                        THJava.midlet.dispatch(this.mode, 3);
                    }
                    else
                    {
                        super.dismiss();
                    }
                    if (this.checkable)
                    {
                        this.saveChecks(0);
                    }
                    // When the current script screen has an owner, pausing is toggled around a
                    // flush while input is ignored, and the method returns without further
                    // handling.
                    if (ScriptRunner.currentScreen != null && ScriptRunner.currentScreen.owner != null)
                    {
                        final GameCanvas canvas = THJava.canvas;
                        canvas.setPaused(false);
                        GameCanvas.ignoreInput = true;
                        canvas.setPaused(true);
                        canvas.flush();
                        canvas.setPaused(false);
                        GameCanvas.ignoreInput = false;
                        return;
                    }
                    break;
                }
                // Codes 25 and 117 accept the selection. A pending restore takes priority and
                // sends the highlighted entry through runCommand(31).
                case 25:
                case 117:
                {
                    if (THJava.pendingRestore)
                    {
                        this.runCommand(31);
                        return;
                    }
                    // The checkable form reports the real states, then falls through to the shared
                    // dismiss at the end of this case.
                    if (this.checkable)
                    {
                        this.saveChecks(1);
                    }
                    else if (this.overlay || this.form == 1)
                    {
                        // Overlay and panel menus dismiss first and then run the action for their
                        // type. The download list (32) ignores accept and stays open.
                        switch (this.type)
                        {
                            case 32:
                            {
                                return;
                            }
                            default:
                            {
                                GameCanvas.repaintPending = false;
                                super.dismiss();
                                this.runCommand(this.type);
                                return;
                            }
                        }
                    }
                    else if (this.parentMenu.selectedIndex != this.selected)
                    {
                        this.parentMenu.selectedIndex = (short)this.selected;
                        final ListBox parent = this.parentMenu;
                        if (parent.listener == null)
                        {
                            // Without a listener, the parent reports the choice to the active
                            // slot. The message is its click tag, then "<dm," for a drop-down or
                            // "<lm," otherwise, then the index and ">\r\n". Request.busy is set
                            // first.
                            Request.busy = true;
                            THJava.sendCommand(THJava.activeSlot, parent.toMcTag() + (parent.dropDown ? "<dm," : "<lm,") + parent.selectedIndex + ">\r\n", 0);
                        }
                        else
                        {
                            parent.listener.onItemAction(parent, 0);
                        }
                        // The parent is redrawn inside its page's paint bracket so the new choice
                        // shows after the dropdown closes.
                        this.parentMenu.page.beginPaint();
                        this.parentMenu.refresh();
                        this.parentMenu.page.endPaint();
                    }
                    GameCanvas.repaintPending = false;
                    super.dismiss();
                    return;
                }
                // Code 124 builds the option panel. For the download list its entries depend on
                // the highlighted Downloader; any other list gets four fixed entries.
                case 124:
                {
                    MenuPanel menuPanel = null;
                    int optionCount = 0;
                    if (THJava.extendedMenus && this.type == 32)
                    {
                        Downloader downloader3;
                        if ((downloader3 = (Downloader)Downloader.queue.elementAt(this.selected)) != null)
                        {
                            // The panel holds three entries when the download has a target and two
                            // otherwise.
                            final int n3 = (downloader3.target == null) ? 2 : 3;
                            menuPanel = new MenuPanel(n3, 0, MenuBar.barY, false);
                            if (downloader3.target != null)
                            {
                                // With a target, the first entry is resume (166) in states 1 and
                                // 4, pause (165) in states 0 and 2, and code 171 with string 45 in
                                // any other state.
                                if (downloader3.state != 1 && downloader3.state != 4)
                                {
                                    if (downloader3.state != 0 && downloader3.state != 2)
                                    {
                                        final LocalString label = Strings.getString(45);
                                        ++optionCount;
                                        menuPanel.addItem(171, label, 0, null);
                                    }
                                    else
                                    {
                                        final LocalString label = Strings.getString(294);
                                        ++optionCount;
                                        menuPanel.addItem(165, label, 0, null);
                                    }
                                }
                                else
                                {
                                    final LocalString label = Strings.getString(295);
                                    ++optionCount;
                                    menuPanel.addItem(166, label, 0, null);
                                }
                            }
                            // The second entry is 169 with string 93 in states 3 and 4, and stop
                            // (145) otherwise. Code 170 always comes last.
                            if (downloader3.state != 3 && downloader3.state != 4)
                            {
                                menuPanel.addItem(145, Strings.getString(27), optionCount++, null);
                            }
                            else
                            {
                                menuPanel.addItem(169, Strings.getString(93), optionCount++, null);
                            }
                            menuPanel.addItem(170, Strings.getString(77), optionCount, null);
                        }
                    }
                    else
                    {
                        menuPanel = new MenuPanel(4, 0, MenuBar.barY, false);
                        menuPanel.addItem(117, Strings.getString(44), 0, null);
                        menuPanel.addItem(129, Strings.getString(61), 1, null);
                        menuPanel.addItem(125, Strings.getString(45), 2, null);
                        menuPanel.addItem(126, Strings.getString(5), 3, null);
                    }
                    // While the panel is up, the softkeys become 101 and 127; 127 comes back here
                    // and calls show().
                    GameCanvas.activeScreen = null;
                    MenuBar.instance.setMenuText(Strings.getString(44), 101, 0);
                    MenuBar.instance.setMenuText(Strings.getString(20), 127, 1);
                    GameCanvas.activeScreen = this;
                    MenuBar.setScreen(menuPanel);
                    return;
                }
                case 127:
                {
                    this.show();
                    return;
                }
                case 165:
                {
                    if (THJava.extendedMenus)
                    {
                        Downloader downloader;
                        // Pause sets state 1 unless the download is in state 3, then returns to
                        // the list softkeys.
                        if ((downloader = (Downloader)Downloader.queue.elementAt(this.selected)) != null && downloader.state != 3)
                        {
                            downloader.state = 1;
                        }
                        n = 127;
                        continue;
                    }
                    break;
                }
                case 166:
                {
                    if (THJava.extendedMenus)
                    {
                        Downloader downloader2;
                        if ((downloader2 = (Downloader)Downloader.queue.elementAt(this.selected)) != null)
                        {
                            // A download in state 3 is left alone. Otherwise it goes to state 2
                            // and its thread starts only once, guarded by started.
                            if (downloader2.state == 3)
                            {
                                n = 127;
                                continue;
                            }
                            downloader2.state = 2;
                        }
                        if (!downloader2.started)
                        {
                            downloader2.started = true;
                            new Thread(downloader2).start();
                        }
                        n = 127;
                        continue;
                    }
                    break;
                }
                case 145:
                {
                    if (THJava.extendedMenus)
                    {
                        // Stop: the download ends (state 4); "resume" (166) starts it again.
                        Downloader downloader6;
                        if ((downloader6 = (Downloader)Downloader.queue.elementAt(this.selected)) != null && downloader6.state != 3)
                        {
                            downloader6.state = 4;
                        }
                        n = 127;
                        continue;
                    }
                    break;
                }
                case 169:
                {
                    if (THJava.extendedMenus)
                    {
                        // Removes the highlighted download and moves selected up one so it stays
                        // inside the shorter list, except at 0. The names are then rebuilt and the
                        // list softkeys restored.
                        Downloader downloader;
                        if ((downloader = (Downloader)Downloader.queue.elementAt(this.selected)) != null)
                        {
                            Downloader.queue.removeElement(downloader);
                            if (this.selected > 0)
                            {
                                --this.selected;
                            }
                        }
                        this.setItems(Downloader.getItemNames());
                        this.handleEvent(127);
                        THJava.canvas.repaint();
                        return;
                    }
                    break;
                }
                case 170:
                {
                    if (THJava.extendedMenus)
                    {
                        // Removes every download in state 3 or 4, walking backwards so removals do
                        // not shift entries still to be visited. The selection then moves to the
                        // last remaining entry.
                        for (int n14 = Downloader.queue.size() - 1; n14 >= 0; --n14)
                        {
                            Downloader downloader5;
                            if ((downloader5 = (Downloader)Downloader.queue.elementAt(n14)) != null && (downloader5.state == 3 || downloader5.state == 4))
                            {
                                Downloader.queue.removeElement(downloader5);
                            }
                        }
                        if (Downloader.queue.size() > 0)
                        {
                            this.selected = Downloader.queue.size() - 1;
                        }
                        this.setItems(Downloader.getItemNames());
                        this.handleEvent(127);
                        THJava.canvas.repaint();
                        return;
                    }
                    break;
                }
                case 171:
                {
                    if (THJava.extendedMenus)
                    {
                        Downloader downloader4;
                        // Only a download in state 3 starts a new Downloader task; the index is
                        // handed over through Downloader.selectedIndex first.
                        if ((downloader4 = (Downloader)Downloader.queue.elementAt(this.selected)) != null && downloader4.state == 3)
                        {
                            Downloader.selectedIndex = this.selected;
                            new Thread(new Downloader(4, (byte)2, this.mode)).start();
                        }
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
            return;
        }
    }

    final boolean handleKey(final int n, final boolean b)
    {
        // Raw key codes become actions first: 1, 2 and 50 move up; 5, 6 and 56 move down; 8
        // toggles or selects. Every path returns true.
        final int action = this.mapKey(n);
        int selectionChanged = 0;
        int canvasKey = 0;
        switch (action)
        {
            case 1:
            case 2:
            case 50:
            {
                if (this.step > 1 && action != 2)
                {
                    // Stride up. Below zero it wraps by the list length rounded up to whole
                    // strides and clamps to the last row. Example: step 3, 10 items, selected 1
                    // gives 1 - 3 + 12 = 10, clamped to 9.
                    if (this.selected - this.step >= 0)
                    {
                        this.selected -= this.step;
                    }
                    else
                    {
                        this.selected = this.selected - this.step + (this.items.length + this.step - 1) / this.step * this.step;
                        this.selected = Math.min(this.selected, this.items.length - 1);
                        // After the stride wrap, the view jumps to the stride-aligned page that
                        // holds the new selection.
                        if (this.scrollOffset + this.visibleCount - 1 < this.selected)
                        {
                            this.scrollOffset = (this.selected - this.visibleCount + this.step) / this.step * this.step;
                        }
                    }
                }
                else if (this.selected > 0)
                {
                    --this.selected;
                }
                else
                {
                    // Up from row 0 wraps to the last row and shows the last page. Example: 20
                    // items and 6 rows give selected 19 and scrollOffset 14.
                    this.selected = Math.max(this.items.length - 1, 0);
                    this.scrollOffset = Math.max(this.selected - this.visibleCount + 1, 0);
                    if (this.step > 1)
                    {
                        this.scrollOffset = (this.scrollOffset + this.step - 1) / this.step * this.step;
                    }
                }
                // The view scrolls up one stride when the selection leaves its top, but not when
                // fewer than step rows lie above.
                if (this.selected < this.scrollOffset && this.scrollOffset >= this.step)
                {
                    this.scrollOffset -= this.step;
                }
                // Status-driven lists refresh their softkeys after every move.
                if (this.type == 25 || (THJava.fullAccess && THJava.extendedMenus && this.type == 32))
                {
                    this.refreshStatus();
                }
                selectionChanged = 1;
                canvasKey = 1;
                break;
            }
            case 5:
            case 6:
            case 56:
            {
                if (this.step > 1 && action != 5)
                {
                    // Stride down. If the next stride passes the end but the selection is not yet
                    // in the last stride, it stops on the last row. Example: step 3, 10 items,
                    // selected 7 moves to 9; from 9 it wraps to 9 + 3 - 12 = 0.
                    if (this.selected + this.step <= this.items.length - 1)
                    {
                        this.selected += this.step;
                    }
                    else if (this.selected / this.step < (this.items.length - 1) / this.step)
                    {
                        this.selected = this.items.length - 1;
                    }
                    else
                    {
                        this.selected = this.selected + this.step - (this.items.length + this.step - 1) / this.step * this.step;
                        this.selected = Math.max(this.selected, 0);
                        this.scrollOffset = 0;
                    }
                }
                else if (this.selected < this.items.length - 1)
                {
                    ++this.selected;
                }
                else
                {
                    this.selected = 0;
                    this.scrollOffset = 0;
                }
                // The view scrolls down one stride when the selection passes its bottom.
                if (this.selected >= this.scrollOffset + this.visibleCount)
                {
                    this.scrollOffset += this.step;
                }
                selectionChanged = 1;
                canvasKey = 1;
                if (this.type == 25 || (THJava.fullAccess && THJava.extendedMenus && this.type == 32))
                {
                    this.refreshStatus();
                    break;
                }
                break;
            }
            case 8:
            {
                if (this.checkable)
                {
                    // Example: clearing entry 0 clears every entry. Clearing entry 3 clears entry
                    // 0 too, but setting entry 3 does not set entry 0 even when all others are
                    // set.
                    this.checkStates[this.selected] ^= 0x1;
                    // entry 0 sets all entries; clearing any other entry clears entry 0
                    if (this.selected == 0)
                    {
                        for (int i = 1; i < this.checkStates.length; ++i)
                        {
                            this.checkStates[i] = this.checkStates[0];
                        }
                    }
                    else if (this.checkStates[this.selected] == 0)
                    {
                        this.checkStates[0] = 0;
                    }
                    THJava.canvas.repaint();
                }
                else if (0 == this.items.length && this.title.sameText(Strings.getString(6)))
                {
                    this.handleEvent(126);
                }
                else
                {
                    this.handleEvent(117);
                }
                return true;
            }
        }
        // Listeners hear about the move before key repeat is scheduled. Repeat starts only when
        // the second argument is false.
        if (selectionChanged != 0)
        {
            THJava.onSelectionChanged();
        }
        if (canvasKey != 0 && !b)
        {
            THJava.canvas.scheduleKeyRepeat(n);
        }
        return true;
    }
    //endregion

    private void refreshStatus()
    {
        // For type 25, string 159 labels the select key when the highlighted key-map entry has
        // state 1, and string 158 otherwise. activeScreen is cleared while the label is set and
        // then restored.
        if (this.type == 25 && this.selected < History.keyMap.size())
        {
            final Screen activeScreen = GameCanvas.activeScreen;
            GameCanvas.activeScreen = null;
            if (((KeyMapEntry)History.keyMap.elementAt(this.selected)).state != 1)
            {
                MenuBar.instance.setMenuText(Strings.getString(158), 117, 0);
                if (THJava.fullAccess || THJava.partialAccess)
                {
                    THJava.canvas.updateSoftkeys();
                }
            }
            else
            {
                MenuBar.instance.setMenuText(Strings.getString(159), 117, 0);
                if (THJava.fullAccess || THJava.partialAccess)
                {
                    THJava.canvas.updateSoftkeys();
                }
            }
            GameCanvas.activeScreen = activeScreen;
        }
        else if (THJava.extendedMenus && this.type == 32 && (THJava.fullAccess || THJava.partialAccess))
        {
            THJava.canvas.updateSoftkeys();
        }
    }
    
    /**
     * A drag starts on the first call after a release: dragStart records the y, and pressed tells
     * a content drag from a scroll-bar drag. Later calls scroll once the finger passes a
     * threshold. Returns false only when there is no scroll bar.
     */
    final boolean handleDrag(final int n, final int n2)
    {
        if (this.scrollBar != null)
        {
            if (this.dragStart == 0)
            {
                if (n > this.scrollBar.left && n < this.scrollBar.right && n2 > this.scrollBar.top && n2 < this.scrollBar.bottom)
                {
                    this.pressed = false;
                    this.dragStart = n2;
                }
                else if (n > this.left && n < this.right && n2 > this.top && n2 < this.bottom)
                {
                    this.pressed = true;
                    this.dragStart = n2;
                }
            }
            else
            {
                // The item count comes from the parent's vector for a dropdown and from the local
                // array otherwise.
                int size = 0;
                if (this.parentMenu != null)
                {
                    size = this.parentMenu.items.size();
                }
                else if (this.items != null)
                {
                    size = this.items.length;
                }
                // The threshold is the box height divided by the hidden row count. Example: height
                // 100, 20 items and 5 visible give 6 pixels.
                if (Math.abs(this.dragStart - n2) > (this.bottom - this.top) / (size - this.visibleCount))
                {
                    // scroll distance in 1/64 rows; the fraction is carried over between drags
                    int n3;
                    if (this.pressed)
                    {
                        // A content drag scales by visible rows and a scroll-bar drag by all rows.
                        // Example: a 10-pixel move in a 100-pixel box gives 32/64 of a row for 5
                        // rows and 128/64 = 2 rows for 20.
                        n3 = (Math.abs(this.dragStart - n2) * this.visibleCount << 6) / (this.bottom - this.top);
                    }
                    else
                    {
                        n3 = (Math.abs(this.dragStart - n2) * size << 6) / (this.bottom - this.top);
                    }
                    // The low six bits collect fractional rows across calls, and a whole extra row
                    // is taken once they pass 64.
                    this.dragLast += n3 & 0x3F;
                    int n4 = n3 >> 6;
                    if (this.dragLast > 64)
                    {
                        ++n4;
                        this.dragLast -= 64;
                    }
                    if (this.pressed)
                    {
                        // A content drag is reversed, so moving the finger up shows later rows
                        // while the thumb follows the finger.
                        n4 = -n4;
                    }
                    if (n2 < this.dragStart)
                    {
                        this.scrollOffset -= n4;
                    }
                    else
                    {
                        this.scrollOffset += n4;
                    }
                    // Clamped to the last full page and to 0. The start point moves to the current
                    // y so the next call measures only new movement.
                    this.scrollOffset = Math.min(this.scrollOffset, size - this.visibleCount);
                    this.scrollOffset = Math.max(this.scrollOffset, 0);
                    this.dragStart = n2;
                    THJava.canvas.repaint();
                }
            }
            return true;
        }
        return false;
    }
    
    final void handleRelease(final int n, final int n2)
    {
        // Releasing after a drag only ends the drag; it neither selects nor pages.
        if (this.dragStart != 0)
        {
            this.dragStart = 0;
            return;
        }
        if (this.scrollBar != null && n > this.scrollBar.left && n < this.scrollBar.right && n2 > this.top && n2 < this.bottom)
        {
            int size = 0;
            if (this.parentMenu != null)
            {
                size = this.parentMenu.items.size();
            }
            else if (this.items != null)
            {
                size = this.items.length;
            }
            // A tap in the scroll gutter below the thumb pages down by one row less than a page,
            // and above it pages up. Example: 6 visible rows move by 5.
            if (n2 > this.scrollBar.bottom)
            {
                this.scrollOffset += this.visibleCount - 1;
            }
            else if (n2 < this.scrollBar.top)
            {
                this.scrollOffset -= this.visibleCount - 1;
            }
            this.scrollOffset = Math.min(this.scrollOffset, size - this.visibleCount);
            this.scrollOffset = Math.max(this.scrollOffset, 0);
            return;
        }
        if (this.contains(n, n2))
        {
            int n3 = 0;
            if (this.checkable)
            {
                // In the checkable form a row is at least two pixels taller than the icon.
                n3 = this.checkedIcon.getHeight() + 2;
            }
            int n4;
            if (ScrollableMenu.menuFont != null)
            {
                // Example: top 40, tap at y 95, 20-pixel rows and scrollOffset 3 give row 3 + 55 /
                // 20 = 5.
                n4 = this.scrollOffset + (n2 - this.top) / (this.lineCount * Math.max(n3, ScrollableMenu.menuFont.getHeight()));
            }
            else if (this.parentMenu != null)
            {
                n4 = this.scrollOffset + (n2 - this.top) / (this.lineCount * this.parentMenu.maxHeight);
            }
            else
            {
                n4 = this.scrollOffset + (n2 - this.top) / (this.lineCount * Math.max(n3, this.textFont.getHeight(0)));
            }
            // A tap below the last row picks the last row.
            if (n4 >= this.items.length)
            {
                n4 = this.items.length - 1;
            }
            // Tapping the highlighted row activates it: it toggles in the checkable form and
            // accepts otherwise. Tapping any other row only moves the highlight.
            if (this.selected == n4)
            {
                if (this.checkable)
                {
                    this.handleKey(8, false);
                }
                else
                {
                    this.handleEvent(117);
                }
            }
            else
            {
                this.selected = n4;
                if (this.type == 25 || (THJava.fullAccess && THJava.extendedMenus && this.type == 32))
                {
                    this.refreshStatus();
                }
                THJava.onSelectionChanged();
            }
        }
    }

    /**
     * Runs the action for the menu's type with selected as the choice. Most cases start a
     * Downloader, a BackgroundTask, a popup or a command string sent to a slot; types 11, 16 and
     * 17 do nothing.
     */
    private void runCommand(final int menuType)
    {
        switch (menuType)
        {
            case 28:
            {
                // Row 0 acts on the current history path: at "/" it opens the browser view, and
                // elsewhere it queues a new Downloader with the next sequence id on its own
                // thread. Row 1 shows a popup about the pending message, and row 2 confirms and
                // opens the path.
                if (THJava.hasProfile && THJava.extendedMenus)
                {
                    Downloader.selectedIndex = this.selected;
                    if (this.selected == 0)
                    {
                        Downloader.setCurrentPath(History.currentPath);
                        if (History.currentPath.equals("/"))
                        {
                            Downloader.open((byte)2, this.mode);
                            return;
                        }
                        final Downloader downloader = new Downloader(6, (byte)2, this.mode);
                        Downloader.queue.addElement(downloader);
                        downloader.seq = Downloader.nextId(downloader.seq);
                        new Thread(downloader).start();
                        return;
                    }
                    if (this.selected == 1)
                    {
                        final LocalString add = LocalString.concat(Strings.getString(194), LocalString.concat(new LocalString(": " + ScriptRunner.pendingMessage + "\n"), Strings.getString(94)));
                        TextPopup.open(Strings.getString(57), add, 3, 109, 0, this.mode).firstText = Strings.getString(195);
                        return;
                    }
                    if (this.selected == 2)
                    {
                        Downloader.confirmed = true;
                        Downloader.setCurrentPath(History.currentPath);
                        Downloader.open((byte)2, this.mode);
                        return;
                    }
                }
                break;
            }
            case 29:
            {
                // At "/" this only opens the view. Row 2 starts task 8; other rows except 0 open
                // the view. Row 0 starts a confirmed Downloader, or queues a new one while no
                // request is busy.
                if (THJava.hasProfile && THJava.extendedMenus)
                {
                    Downloader.selectedIndex = this.selected;
                    if (Downloader.getCurrentPath().equals("/"))
                    {
                        Downloader.open(this.mode);
                        return;
                    }
                    if (this.selected != 0)
                    {
                        if (this.selected == 2)
                        {
                            new BackgroundTask(8, this.mode).start();
                            return;
                        }
                        Downloader.open(this.mode);
                        return;
                    }
                    if (Downloader.confirmed)
                    {
                        new Thread(new Downloader(1, (byte)2, this.mode)).start();
                        return;
                    }
                    if (!Request.busy)
                    {
                        final Downloader downloader = new Downloader(6, (byte)2, this.mode);
                        Downloader.queue.addElement(downloader);
                        downloader.seq = Downloader.nextId(downloader.seq);
                        new Thread(downloader).start();
                        return;
                    }
                }
                break;
            }
            case 40:
            {
                // At "/" this only opens the view. Row 0 starts a confirmed Downloader of kind 3,
                // or task 13 when no request is busy; row 2 starts task 12, and any other row
                // opens the view.
                if (THJava.hasProfile)
                {
                    Downloader.selectedIndex = this.selected;
                    if (Downloader.getCurrentPath().equals("/"))
                    {
                        Downloader.open(this.mode);
                        return;
                    }
                    if (this.selected == 0)
                    {
                        if (Downloader.confirmed)
                        {
                            new Thread(new Downloader(1, (byte)3, this.mode)).start();
                            return;
                        }
                        if (!Request.busy)
                        {
                            new BackgroundTask(13, this.mode).start();
                            return;
                        }
                        return;
                    }
                    else
                    {
                        if (this.selected == 2)
                        {
                            new BackgroundTask(12, this.mode).start();
                            return;
                        }
                        Downloader.open(this.mode);
                        return;
                    }
                }
                break;
            }
            case 39:
            {
                // Row 0 opens the view at "/" or starts task 13 when no request is busy; row 1
                // confirms and opens the view. Other rows do nothing.
                if (THJava.hasProfile)
                {
                    Downloader.selectedIndex = this.selected;
                    if (this.selected == 0)
                    {
                        Downloader.setCurrentPath(History.currentPath);
                        if (History.currentPath.equals("/"))
                        {
                            Downloader.open((byte)3, this.mode);
                            return;
                        }
                        if (!Request.busy)
                        {
                            new BackgroundTask(13, this.mode).start();
                            return;
                        }
                        return;
                    }
                    if (this.selected == 1)
                    {
                        Downloader.confirmed = true;
                        Downloader.setCurrentPath(History.currentPath);
                        Downloader.open((byte)3, this.mode);
                        return;
                    }
                }
                break;
            }
            case 148:
            {
                ((ActionTarget)this.listener).invoke(this.selected, null);
                return;
            }
            case 27:
            {
                try
                {
                    final KeyMapEntry keyMapEntry;
                    // Choosing the entry whose code matches the stored language does nothing.
                    if ((keyMapEntry = (KeyMapEntry)History.keyMapSaved.elementAt(this.selected)).code == Strings.storeLanguage)
                    {
                        return;
                    }
                    if (ScriptRunner.currentScreen != null && ScriptRunner.currentScreen.mode == 2 && Cursor.activeInput != null)
                    {
                        Cursor.activeInput.release();
                    }
                    // The command is "<LN 1 10 code>" followed by "<HL>", each ended by CRLF. It
                    // is given to every open key-map page in state 0 with the same code and key,
                    // or sent to the slot when none matches. Any exception ends the action
                    // silently.
                    final String s = "<LN 1 10 " + keyMapEntry.code + ">\r\n";
                    final String s2 = s + "<HL>\r\n";
                    final int size = History.keyMap.size();
                    boolean b = false;
                    for (int i = 0; i < size; ++i)
                    {
                        final KeyMapEntry keyMapEntry3;
                        if ((keyMapEntry3 = (KeyMapEntry)History.keyMap.elementAt(i)).code == keyMapEntry.code && keyMapEntry3.state == 0 && keyMapEntry3.key.equals(keyMapEntry.key))
                        {
                            THJava.openPage(keyMapEntry3.key, s2);
                            b = true;
                        }
                    }
                    if (!b)
                    {
                        THJava.sendCommand(this.mode, s2, 0);
                    }
                    return;
                }
                catch (Exception ex2)
                {
                    return;
                }
            }
            case 23:
            {
                THJava.exit();
                return;
            }
            case 19:
            {
                // Code 9 shows the update alert and code 6 restarts. Code 7 shows a
                // page-information popup only while logging is on; any other code is sent to the
                // slot as "<HDP code 0>" and the canvas is shown again.
                switch (this.commands[this.selected])
                {
                    case 9:
                    {
                        ScriptRunner.showUpdateAlert();
                        return;
                    }
                    case 6:
                    {
                        THJava.restartApp();
                        return;
                    }
                    case 7:
                    {
                        if (!THJava.logEnabled)
                        {
                            return;
                        }
                        // Fields pass through encodeField before being joined into the popup text.
                        // The host is the page's own: its address without scheme and path.
                        String sanitize = AppUtils.encodeField(ScriptRunner.currentScreen.getName(), false);
                        sanitize = sanitize.substring(sanitize.indexOf("://") < 0 ? 0 : sanitize.indexOf("://") + 3);
                        sanitize = sanitize.indexOf('/') < 0 ? sanitize : sanitize.substring(0, sanitize.indexOf('/'));
                        final String sanitize2 = AppUtils.encodeField(Request.deviceId, false);
                        final String sanitize3 = AppUtils.encodeField(Request.deviceModel, false);
                        // When bit 0x2000 of the slot flags is set, string 280 is appended after
                        // the host.
                        if ((Input.flagsBySlot[this.mode] & 0x2000) != 0)
                        {
                            sanitize += Strings.getString(280).toString();
                        }
                        final LocalString label = Strings.getString(196);
                        final LocalString separator = new LocalString(" : ");
                        final LocalString newline = new LocalString("\n");
                        // The popup text is label 196 with the screen title, or string 200 when
                        // there is none. Before the screen is ready, a line with string 201 and
                        // the screen name is added.
                        LocalString text = LocalString.concat(LocalString.concat(label, separator), (ScriptRunner.currentScreen.title != null) ? new LocalString(ScriptRunner.currentScreen.title) : Strings.getString(200));
                        if (!ScriptRunner.isCurrentScreenReady())
                        {
                            final LocalString notesPrefix = LocalString.concat(LocalString.concat(text, LocalString.concat(newline, Strings.getString(201))), separator);
                            if (ScriptRunner.currentScreen.getName() != null)
                            {
                                text = LocalString.concat(notesPrefix, new LocalString(ScriptRunner.currentScreen.getName()));
                            }
                            else
                            {
                                text = LocalString.concat(notesPrefix, Strings.getString(200));
                            }
                        }
                        final LocalString details = LocalString.concat(
                                LocalString.concat(LocalString.concat(text, LocalString.concat(LocalString.concat(newline, Strings.getString(197)), LocalString.concat(separator, new LocalString(sanitize)))), newline),
                                LocalString.concat(LocalString.concat(LocalString.concat(Strings.getString(198), new LocalString(sanitize2)), LocalString.concat(new LocalString("\n"), Strings.getString(199))), new LocalString(sanitize3)));
                        TextPopup.openWithTexts(Strings.getString(160), details, Strings.getString(26), 17, new LocalString(""), 0, this.mode);
                        return;
                    }
                    default:
                    {
                        THJava.sendCommand(this.mode, "<HDP " + this.commands[this.selected] + " 0>\r\n", 0);
                        GameCanvas.setCanvas(THJava.canvas);
                        return;
                    }
                }
            }
            case 38:
            {
                if (this.listener != null)
                {
                    try
                    {
                        // Row 1 while offline runs a type-7 Cursor on the listener's text.
                        // Otherwise callState 1 allows one platform request: it is raised during
                        // the call and set back to 1 afterwards and on any exception. Row 1 uses
                        // sms:, every other row tel:.
                        if (this.selected == 1 && THJava.offline)
                        {
                            final Cursor cursor;
                            (cursor = new Cursor(7)).text = (String)this.listener;
                            cursor.execute();
                            return;
                        }
                        if (THJava.callState == 1)
                        {
                            ++THJava.callState;
                            THJava.midlet.platformRequest((this.selected == 1) ? ("sms:" + (String)this.listener) : ("tel:" + (String)this.listener));
                            THJava.callState = 1;
                        }
                        return;
                    }
                    catch (Exception ex6)
                    {
                        THJava.callState = 1;
                        return;
                    }
                }
                break;
            }
            case 25:
            {
                THJava.openPage(((KeyMapEntry)History.keyMap.elementAt(this.selected)).key, null);
                return;
            }
            case 31:
            {
                // The highlighted entry's text becomes the pending URL. A restart is dispatched
                // only while a restore is pending.
                BackgroundTask.pendingUrl = this.items[this.selected].toString();
                if (THJava.pendingRestore)
                {
                    THJava.restartRequested = true;
                    THJava.midlet.dispatch(this.mode, 3);
                    return;
                }
                break;
            }
            case 24:
            {
                History.open(this.mode, this.selected);
                return;
            }
            case 43:
            {
                int target = -1;
                // Example: favouritesMode 1 with row 0 dispatches 30; with more than one
                // favourite, row 1 dispatches 29, and other rows 27. Mode 2 always dispatches 29,
                // and any other mode dispatches -1.
                if (THJava.favouritesMode == 1 && this.selected == 0)
                {
                    target = 30;
                }
                else if (THJava.favouritesMode == 2 || (THJava.favouritesMode == 1 && THJava.favouritesCount > 1 && this.selected == 1))
                {
                    target = 29;
                }
                else if (THJava.favouritesMode == 1)
                {
                    target = 27;
                }
                THJava.midlet.dispatch(THJava.activeSlot, target);
                return;
            }
            case 22:
            {
                Downloader.selectedIndex = this.selected;
                Downloader.open(this.mode);
                break;
            }
            case 20:
            {
                // At "/" this only opens the view. Row 0 starts a confirmed Downloader of kind 0,
                // or task 2 when no request is busy; row 2 starts task 1, and any other row opens
                // the view.
                if (THJava.hasProfile)
                {
                    Downloader.selectedIndex = this.selected;
                    if (Downloader.getCurrentPath().equals("/"))
                    {
                        Downloader.open(this.mode);
                        return;
                    }
                    if (this.selected == 0)
                    {
                        if (Downloader.confirmed)
                        {
                            final Downloader downloader2 = new Downloader(1, (byte)0, this.mode);
                            new Thread(downloader2).start();
                            return;
                        }
                        if (!Request.busy)
                        {
                            new BackgroundTask(2, this.mode).start();
                            return;
                        }
                        return;
                    }
                    else
                    {
                        if (this.selected == 2)
                        {
                            new BackgroundTask(1, this.mode).start();
                            return;
                        }
                        Downloader.open(this.mode);
                        return;
                    }
                }
                break;
            }
            case 17:
            {
                return;
            }
            case 16:
            {
                return;
            }
            case 4:
            {
                if (this.listener != null)
                {
                    ((SpriteImage)this.listener).requestSize(this.selected);
                    return;
                }
                break;
            }
            case 11:
            {
                return;
            }
            default:
            {
                break;
            }
        }
    }
    
    final void dismiss()
    {
        super.dismiss();
    }
    
    ScrollableMenu(final LocalString[] array, final LocalString localString, final int n)
    {
        // Checkable overlay of type 42, starting on the toggle-all row.
        this(array, localString, 0, 42, n, true);
        // The state array counts the added toggle-all row, and every entry starts checked, so the
        // list opens fully ticked.
        this.checkStates = new byte[this.items.length];
        for (int i = 0; i < this.checkStates.length; ++i)
        {
            this.checkStates[i] = 1;
        }
        this.checkedIcon = SpriteImage.loadImage("/check.png");
        this.uncheckedIcon = SpriteImage.loadImage("/uncheck.png");
    }
    
    /**
     * Reports type-42 choices as one "<DR length list flag>" command to the active slot. Row 0 is
     * left out. Each entry is "text|state" with the state ANDed with n, so n 0 reports every entry
     * as 0. Example: A checked and B clear with n 1 give "A|1,B|0", length 7.
     */
    private void saveChecks(final int n)
    {
        if (this.type != 42)
        {
            return;
        }
        String string = "";
        for (int i = 1; i < this.checkStates.length; ++i)
        {
            if (i != 1)
            {
                string += ",";
            }
            string = string + this.items[i] + "|" + (this.checkStates[i] & n);
        }
        final int length = string.length();
        final String header = "<DR " + length + " " + string;
        final int verboseLog;
        // The trailing flag is 1 when verbose logging is on and 0 otherwise.
        if (THJava.verboseLog)
        {
            verboseLog = 1;
        }
        else
        {
            verboseLog = 0;
        }
        THJava.sendCommand(THJava.activeSlot, header + " " + verboseLog + ">\r\n", 0);
    }
}
