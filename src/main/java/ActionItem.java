/*
 * Models a clickable item with a label and an optional icon, drawn at a position on a scrolled
 * page. The constructor stores the geometry and sets a bitmap font with black text on white.
 * fitBounds resizes the item to fit its icon and label. paint fills the background (a gradient and
 * bevel when kind2 is 4), draws the icon, then draws the label with whichever font is set.
 * handleClick consumes clicks inside the bounds and hands them to the actionListener. The static
 * lastClicked and selected fields are shared by every item and change the colours paint uses.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Labelled element with an optional icon. The label is drawn either with a bitmap font (textStyle)
 * or a system font (labelFont), and setBitmapFont and useSystemFont each set one and clear the
 * other. fitBounds and paint pick the path by whichever is non-null.
 */
public final class ActionItem extends Element
{
    HistoryEntry entry;
    LocalString label;
    private Font labelFont;
    BitmapFont textStyle;
    int textColor, backgroundColor, kind2;
    ActionListener actionListener;
    byte[][][] richText;
    boolean flagged;
    Image icon;
    HistoryPage parent;
    InstalledWidget customRenderer;
    LocalString defaultLabel;

    /** A saved page's row: the page's index in History.pageData (triples). */
    byte savedIndex;

    /**
     * Sets kind2 to 1 when shadow is set and 0 otherwise, so a new item matches neither the 4 nor
     * the 7 branch in paint and handleClick. labelFont stays null, so the bitmap-font path is used
     * until useSystemFont is called.
     */
    public ActionItem(int x, int y, int width, int height, HistoryPage parent, Alert page, 
        LocalString label, Image img, boolean flag, boolean shadow)
    {
        richText = null;
        this.left = (short)x;
        this.top = y;
        this.setWidth(width);
        this.setHeight(height);
        this.label = label;
        this.parent = parent;
        this.page = page;
        textStyle = ScriptRunner.getFont(2, false);
        textColor = 0x000000;
        backgroundColor = 0xFFFFFF;
        if (shadow) kind2 = 1;
        else kind2 = 0;
        defaultLabel = THJava.emptyText;
        icon = img;
        flagged = flag;
    }

    /**
     * These are static, so they are shared by all items: while selected is true, every item paints
     * with the 0x55CC background and the white-text rule below.
     */
    static ActionItem lastClicked = null;
    static boolean selected = false;

    /**
     * Clearing labelFont forces the bitmap-font path in fitBounds and paint.
     */
    final void setBitmapFont(int index, boolean fresh)
    {        
        textStyle = ScriptRunner.getFont(index, fresh);
        labelFont = null;
    }


    /**
     * While a LocalString is active, this falls back to bitmap font 2, the same switch that paint
     * makes on every repaint, so labelFont is never set in that state.
     */
    final void useSystemFont()
    { 
        if (LocalString.isActive()){
            setBitmapFont(2, false);
            return;
        }
        labelFont = MenuBar.createFont(0);
        textStyle = null;
    }

    /**
     * Keeps the position and sizes the item to the icon plus the label, with 2 px padding.
     * Example: a 16x16 icon, a label measuring 40 and a font height of 12 give w = 16+4+40+2 = 62
     * and h = max(16,12)+2 = 18. Requires a non-null label.
     */
    final void fitBounds()
    {
        int iconWidth = 0, iconHeight = 0;
        short x = left; int y = top, w, h;
        if(icon != null)
        {
            // The 4 px gap matches the offset paint adds after drawing the icon, so text and
            // bounds line up.
            iconWidth += icon.getWidth()+4;
            iconHeight = icon.getHeight();
        }
        if(textStyle != null)
        {
            w = iconWidth + label.measure(textStyle, null) + 2;
            h = Math.max(iconHeight, textStyle.getHeight(LocalString.activeCount)) + 2;
        }
        else {
            w = iconWidth + label.measure(null, labelFont) + 2;
            h = Math.max(iconHeight, labelFont.getHeight()) + 2;
        }
        setBounds(x, y, w, h);
    }

    final void greyOut()
    {
        textColor = 0x808080;
    }

    final void setBackground(int color)
    {
        backgroundColor = color;
    }

    final void paint(Graphics g)
    {
        int drawLeft, drawTop;
        // In renderMode 1, coordinates are used as they are. Otherwise the page scroll offset is
        // subtracted to get screen positions.
        if(THJava.renderMode == 1)
        { drawLeft = left; drawTop = top; }
        else
        {
            drawLeft = left - this.page.getScrollX(); 
            drawTop = top - this.page.getScrollY(); 
        }

        // The clip is saved so the finally block can restore it in renderMode 1. In other modes
        // the narrowed clip stays, and refresh restores it with ScriptRunner.restoreClip.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int width = this.getWidth();
        int height = this.getHeight2();
        // kind 7 with an empty high half: drawn by the custom renderer or as a plain gradient
        if((kind2 & 0xFFFF) == 7 && (kind2 >> 16 & 0xFFFF) == 0)
        {
            if(this.customRenderer != null)
                this.customRenderer.paint(g, drawLeft, drawTop, selected);        
            else
                AppUtils.fillGradient(g,drawLeft,drawTop,width,height,0xCFCFCF,0xA8A8A8, 0,0,0);
            return;
        }
        BitmapFont lb = this.textStyle;
        Font sb = this.labelFont;
        int color = g.getColor();
        try{
          // The globally selected item's highlight takes precedence over the static selected flag
          // and backgroundColor.
          if((THJava.selectedItem != null && this == THJava.selectedItem))
            g.setColor(0xB7DBF9);
          else
          g.setColor(selected ? 0x55CC : backgroundColor);
          // kind2 4 draws two gradient layers, with the inner one offset by 1 px, and a bevel
          // starting 5 px below the top, instead of a flat fill.
          if(kind2 == 4)
          {
            AppUtils.fillGradient(g,drawLeft,drawTop,width,height,0,0,0,1,0); 
            AppUtils.fillGradient(g,drawLeft,drawTop+1,width-1,height-1,0xFFFFFF,0xFFFFFF,0,1,0); 
            AppUtils.drawBevel(g, drawLeft, drawTop + 5, width, height - 5); 
          }
          else
            g.fillRect(drawLeft, drawTop, width, height);            
                              

        // On the bitmap path the clip is extended upward by lb.leading and made taller by
        // lb.spacing, so glyph parts outside the item's bounds still show. This path assumes
        // textStyle is set whenever labelFont is null.
        if(sb == null) 
        {
            g.clipRect(drawLeft, drawTop - lb.leading, width, height + lb.spacing);
        }
        else
            g.clipRect(drawLeft, drawTop, width, height);
        // The arrow is drawn only when History.pageList holds more than one page. It starts 3 px
        // after the icon and spans to the right edge.
        if(kind2 == 4 && History.pageList.size() > 1)
        {
            int arrowX = drawLeft;
            if (icon != null)
              arrowX += icon.getWidth() + 3;
          AppUtils.drawArrow(g, arrowX, drawTop, drawLeft + width - arrowX, height);
        }
        if(icon != null)
        {
            g.drawImage(icon,drawLeft+2,drawTop+(height >> 1),Graphics.LEFT | Graphics.VCENTER);
            drawLeft += icon.getWidth() + 4;
        }
        // Selected items get white text, except in pointer mode when lastClicked is the selected
        // item, which keeps textColor.
        if(selected)
          if(!THJava.pointerMode || lastClicked != THJava.selectedItem)
            g.setColor(0xFFFFFF);
          else
            g.setColor(textColor);
        else
          g.setColor(textColor);
        LocalString ls = this.label;
        if(ls != null 
            && !THJava.emptyText.sameText(ls))
        {
            // Checked on every paint, so an activated LocalString switches fonts; lb is reread
            // because setBitmapFont replaced textStyle.
            if(LocalString.isActive())
            {
                setBitmapFont(2, false);
                lb = this.textStyle;
            }
            if(this.textStyle != null) 
            {
                // The available text width is the item width minus the icon width plus 4, minus 2.
                // Example: width 80 with a 16 px icon leaves 58.
                if(this.richText != null)
                    AppUtils.drawLines(g,lb,AppUtils.truncateLines(
                        richText,width- (icon!=null?icon.getWidth()+4:0)-2,lb),
                        drawLeft,drawTop +1,(byte)0);
                else
                    AppUtils.wrapMessage(ls,width - (icon!=null?icon.getWidth()+4:0)-2, 
                            lb, -1).draw(g, drawLeft, drawTop + 1, lb, 0);
            }
            else
            {
                // The system-font path truncates the label to the same available width and draws
                // it as a single string from the top-left.
                String truncated = AppUtils.truncateText(ls.toString() ,width - (icon!=null?icon.getWidth()+4:0)-2, sb, -1);
                g.setFont(sb);
                g.drawString(truncated,drawLeft,drawTop, Graphics.LEFT | Graphics.TOP);
            }
        }
      }
      catch(Exception e)
      {}
      finally
      {
        // Any exception while drawing ends the label drawing without being reported. The clip is
        // still restored here in renderMode 1, and the colour is restored after.
        if(THJava.renderMode == 1)
            g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
        g.setColor(color);
    }

    /**
     * Repaints directly onto the shared graphics, between saveClip and restoreClip, so the
     * clipRect calls in paint do not narrow later drawing.
     */
    final void refresh() 
    {
        ScriptRunner.saveClip();
        paint(ScriptRunner.graphics);
        ScriptRunner.restoreClip();
    }    
    /**
     * A click inside the bounds is always consumed, even when it runs no action: another session
     * targeted, or a kind 7 item while a request is pending.
     */
    final boolean handleClick(int x, int y)
    {
        // Items with kind 0 never take clicks, so the caller can pass the click on.
        if(kind == 0)
          return false;
        if(contains(x, y))
        {
          int session;
          // A non-negative targetSession that differs from the active slot means the click belongs
          // to another session, so it is swallowed.
          if((session = Input.targetSession()) >= 0 && session != THJava.activeSlot) 
          {
              return true;
          }
          if((kind2 & 0xFFFF) == 7)
          {
            if (Request.busy) return true;
            // A tap focuses the widget first, as the keys do.
            if (lastClicked != this) THJava.canvas.focusOn(this, x - left, y - top);
          }
          // Chooses a search provider under the same condition that draws the arrow in paint. The
          // listener below still runs afterwards.
          if(kind2 == 4 && History.pageList.size() > 1)
            THJava.chooseSearchProvider(this);
          // Repeats the session test with the value read above, then reports the click to the
          // listener with op 0.
          if(actionListener != null)
            if(session >= 0 && session != THJava.activeSlot)
              return true;
            else
              actionListener.onItemAction(this, 0);
          return true;
        }
        return false;
    }


}
