/*
 * Models an input field whose content is held as UTF-8 bytes in address. The constructor picks a
 * font and height by field type, and for type 0 seeds the text from the current document's title
 * or the home URL. paint draws either a text box (types 4, 5, 7), with optional scroll arrows, or
 * a single-line box framed by a bevel or a double border. handleClick either starts a
 * BackgroundTask or records this field in the static active and opens the shared editor, first
 * collecting phone contacts for type 9. commit wraps edited text in tags and sends it as a command
 * or as a threaded Request.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;

public final class TextField extends Element
{
    /**
     * The field's content as UTF-8 bytes. It is drawn by paint, read by describe, and replaced by
     * the constructor and by commit for type 7.
     */
    byte[] address;
    int fieldType;
    /**
     * Rebuilt on every type 9 click and shared by all fields; the editor's suggestions read it.
     */
    static Vector contactEntries = null;
    boolean ready, busy;
    int maxLength =0;
    boolean multiline = false;
    BitmapFont textStyle = null;
    Font labelFont = null;
    byte[][][] richText = null;
    ActionListener listener;
    /**
     * When non-zero, commit checks RecordUtil for a record with this id and, when syncing, uses
     * openLookup.
     */
    int dataId = 0;
    /**
     * The field that most recently opened the editor. Each new TextField clears both active and
     * editor.
     */
    static TextField active;
    static TextInputField editor;
    boolean highlighted = false;
    /** Caret position in address while the field is edited (CommandHandler.clearEntry). */
    int cursor = 0;

    byte rowIndex = ((byte)(-1));

    /**
     * A small field uses MenuBar.smallFont and replaces the given height with font height + 6; a
     * 12 px font gives 18. Types 4, 5 and 7 keep the caller's height and use bitmap font 0. Other
     * types use font fl and are resized the same way.
     */
    public TextField(int x, int y, int wi, int he, int ft, int fl, 
      byte[] addr, Alert a, boolean small, int len, int b, int beg)
    {
        super();
        this.kind = 2;
        fieldType = ft;
        maxLength = len;
        dataId = b;
        if(small)
        {
            labelFont = MenuBar.smallFont;
            he = labelFont.getHeight() + 6;
        }
        else
          if( ft != 4 && ft != 5 && ft != 7) {
            textStyle = ScriptRunner.getFont(fl,false);
            he = textStyle.getHeight(0) + 6;
          }
          else {
            textStyle = ScriptRunner.getFont(0, false);
          
        }
        // The seed document is the current session's item when bit 0x10 is set in the flags for
        // slot beg (null if there is no session). Otherwise it is the current screen.
        Document md = ((Input.flagsBySlot[beg] & 0x10) != 0) ?
            ScriptRunner.currentSession != null ?       ScriptRunner.currentSession.item
                : null
                : ScriptRunner.currentScreen;
        this.setBounds(x, y, wi, he);
        this.page = a;
        address = addr;
        if(fieldType == 0)
        {
          if(md != null && (Input.flagsBySlot[beg] & 1) == 0)
          {
              address = BitmapFont.toUtf8Bytes(md.getTitle());
          }
          else if(TextInputField.homeUrl != null && TextInputField.homeUrl.length() > 0
              && (Input.flagsBySlot[beg] & 1) == 0)
            address = BitmapFont.toUtf8Bytes(TextInputField.homeUrl);
          if(address == null || 

            address.length <= 0)
            address = BitmapFont.toUtf8Bytes("www.");
        }
        ready = false;
        active = null;
        editor = null;
        listener = null;
        // Type 7 text is rewrapped to min(wi - 15, canvas width - 15). For example, wi 200 on a
        // 176 px canvas wraps at 161.
        if(fieldType == 7)
          address = BitmapFont.toUtf8Bytes(
              AppUtils.insertLineBreaks(
                  BitmapFont.decodeUtf8(address),
                  Math.min(wi - 15,THJava.canvas.width - 15), textStyle, (byte)1));
        if(fieldType == 0)
          address = ScriptRunner.currentScreen.mode != 2 &&
              ScriptRunner.currentScreen.mode != 7 &&
              ScriptRunner.currentScreen.mode != 8 ? address : 
          "www.".getBytes();

    }    
    /**
     * Draws prepared rich-text lines when given. Otherwise it splits s at each newline or tab and
     * draws each segment one font height lower, starting 3 px right and pad + 1 px down.
     */
    public static void drawText(BitmapFont b, Graphics g, int x, int y, int pad, String s, byte[][][] richText)
    {
      if(richText != null)
      {
        AppUtils.drawLines(g, b, richText, x + 2 + 1, y + pad + 1,(byte) 0);
        return;
      }
      // line breaks are searched in a copy where newlines count as tabs
      String tabbed = s.replace('\n', '\t');
      int prev = 0, count = 0;
      prev = tabbed.indexOf(9);
      if(prev == -1)
      {
        // With no separator, the whole string is drawn once, with its baseline at the font ascent.
        b.drawString(g,s, x + 2 + 1, y + pad + 1 + b.getAscent(0));
        return;
      }
      int cur = 0;
      do
      {
        b.drawStringClipped(g,s, cur, prev - cur + 1, x + 2 + 1, y + pad + 1 + (b.getHeight(0)*count) + b.getAscent(0));
        cur = prev + 1;
        prev = tabbed.indexOf("\t", prev + 1);
        count++;
      }while(prev != -1);
      // The text after the last separator is drawn only if any remains.
      if(cur < s.length())
      {
        b.drawStringClipped(g,s, cur, s.length() - cur, x + 2 + 1, y + pad + 1 + (b.getHeight(0)*count) + b.getAscent(0));
      }
    } 
    final void refresh()
    {
        paint(ScriptRunner.graphics);
    }

    /**
     * renderMode 1 draws at absolute coordinates shifted 5 px down, under a full-canvas clip.
     * Other modes subtract the page scroll and save the clip, which is restored after the try
     * block.
     */
    final void paint(Graphics g)
    {
        int drawLeft,drawTop;
        if(THJava.renderMode == 1)
        { 
            drawLeft = left; 
            drawTop = top + 5; 

        }
        else
        {
          drawLeft = left - page.getScrollX(); 
          drawTop = top - page.getScrollY(); 
          ScriptRunner.saveClip();
        }
        int a = g.getClipX();
        int b = g.getClipY();
        int c = g.getClipWidth();
        int d = g.getClipHeight();

        int width = this.getWidth();
        int height = this.getHeight2();
        int color = g.getColor();
        try
        {
        if(THJava.renderMode == 1)
            g.setClip(0, 0, THJava.canvas.getWidth(), THJava.canvas.getHeight());
        g.setColor(highlighted ? 0xC3C3C3 : 0xFFFFFF);
        if(fieldType == 7 || fieldType == 4 || fieldType == 5)
        {   
          // textbox
          BitmapFont f = ScriptRunner.getFont(0, false);
          GameCanvas.fillBox(drawLeft, drawTop, width, height, g);
          // A type 7 box taller than 18 px gets a 9 px scroll column on the right, with arrows at
          // both ends and a filled track between them. Its text clip then leaves out a 10 px
          // strip.
          if(fieldType == 7 && height > 18)
          {
            Arrow.draw(g,drawLeft + width - 9,drawTop,5);
            g.setColor(0xEEEDE3);
            GameCanvas.fillBox(drawLeft + width - 9,drawTop + 9, 9,height - 18,g);
            Arrow.draw(g,drawLeft + width - 9,drawTop + height - 9,6);
          }
          g.setColor(0x7f9db9);
          g.drawRect(drawLeft,drawTop,width -1, height -1);
          ScriptRunner.saveClip();
          if(fieldType == 7 && height > 18)
            g.clipRect(drawLeft,drawTop,width - 10,height);
          else
            g.clipRect(drawLeft,drawTop,width,height);
          g.setColor(0x000000);
          // In single-line mode, type 4 shows its bytes or rich text. Types 5 and 7 show one
          // asterisk per decoded character.
          if(!multiline)
          {
              if(fieldType == 4)
              {
                  if(richText != null)
                      AppUtils.drawLines(g, f, richText, drawLeft+2, drawTop + 1,(byte)0);
                  else
                      f.drawBytes(g, address, drawLeft + 2, drawTop+ 1+f.getAscent(0), 0, null, (byte)0);
              }
              else
                  f.drawString(g, stars(BitmapFont.decodeUtf8(address).length()),
                          drawLeft + 2, drawTop + 1 + f.getAscent(0));
          }
          else
          {
            // Multiline fields break lines at each newline or tab through drawText.
            drawText(f,g,drawLeft, drawTop, 0,BitmapFont.decodeUtf8(address), richText);
          }
          
        }
        else
        {
        g.setColor( fieldType == 3 || fieldType == 8 || fieldType == 9 || (Input.flagsBySlot[THJava.activeSlot] & 1) != 0 || THJava.renderMode == 1
          ? 0xFFFFFF : 0xCCDDDD);
        // Types 3, 8 and 9, renderMode 1, and slots with flag bit 1 get a white beveled box. All
        // other cases get a black outer frame 2 px out, a grey band in the gap, and a light yellow
        // interior.
        if(fieldType == 3 || THJava.renderMode == 1 || fieldType == 8 || fieldType == 9 || (Input.flagsBySlot[THJava.activeSlot] & 1) != 0)
        {
          g.setColor(0xFFFFFF);
          g.fillRect(drawLeft, drawTop, width, height);
          AppUtils.drawBevel(g, drawLeft, drawTop, width, height);
          g.setColor(0x000000);
          g.drawRect(drawLeft, drawTop, width, height);
        }
        else
        {
          g.setColor(0x000000);
          g.drawRect(drawLeft - 2, drawTop - 2, width + 4, height + 4);
          g.drawRect(drawLeft - 0, drawTop - 0, width - 0, height - 0);
          g.setColor(0xFFFFE0);
          g.fillRect(drawLeft, drawTop, width, height);
        }
        if(!(fieldType == 3 || THJava.renderMode == 1 || fieldType == 8 || fieldType == 9 || (Input.flagsBySlot[THJava.activeSlot] & 1) != 0))
        {
          g.setColor(0xc0c0c0);
          g.fillRect(drawLeft - 2, drawTop - 2, width + 4, 2);
          g.fillRect(drawLeft - 2, drawTop - 0, 2, height);
          g.fillRect(drawLeft - 2, drawTop + height, width + 4, 2);
          g.fillRect(drawLeft + width, drawTop - 0, 2, height);
        }
        // Text is clipped to the box interior.
        g.clipRect(drawLeft, drawTop, width, height);
        if(labelFont != null)
        {
          g.setFont(labelFont);
          g.setColor(0x000000);
          // An empty type 6 field shows the current history page's name in a pale colour as a
          // placeholder. This needs a valid currentPageIndex and a non-empty pageList.
          if(fieldType == 6 && (address == null || address.length == 0) && History.currentPageIndex != -1 && History.pageList.size() > 0)
          {
              g.setColor(0xCCCCDD);
              String s1 = ((HistoryEntry)History.pageList.elementAt(History.currentPageIndex)).name;
              // Centres the text vertically: height 24 with a 12 px font gives an offset of (24 -
              // 12) >> 1 = 6.
              g.drawString(s1,drawLeft + 2, drawTop + ((height - labelFont.getHeight()) >> 1), Graphics.LEFT | Graphics.TOP);
          }
          else
          if(fieldType == 8)
            g.drawString(stars(address.length),
                    drawLeft + 2, drawTop + ((height - labelFont.getHeight()) >> 1), Graphics.LEFT | Graphics.TOP);
          else
          g.drawString(BitmapFont.decodeUtf8(address),
                  drawLeft + 2, drawTop + ((height - labelFont.getHeight()) >> 1), Graphics.LEFT | Graphics.TOP);
        }
        else if(textStyle != null)
        {
          g.setColor(0x000000);
          // The bitmap font is centred the same way, with its baseline placed at the centred top
          // plus the ascent.
          int k = textStyle.getHeight(0);
          if(fieldType == 6 && (address == null || address.length == 0) && History.currentPageIndex != -1 && History.pageList.size() > 0)
          {
              g.setColor(0xCCCCDD);
              String s1 = ((HistoryEntry)History.pageList.elementAt(History.currentPageIndex)).name;
              textStyle.drawString(g, s1,drawLeft + 2, drawTop + ((height - k) >> 1)  + textStyle.getAscent(0));
          }
          else
            textStyle.drawBytes(g, address,
                  drawLeft + 2, drawTop + ((height - k) >> 1)  + textStyle.getAscent(0),0,null, (byte)0);
        }
        }
      }
      catch(Exception e)
      {}
      finally{
      if(THJava.renderMode == 1)
            g.setClip(a,b,c,d);
      }
        if(THJava.renderMode != 1) ScriptRunner.restoreClip();
        // A hover outline is drawn when displayMode is non-zero and the canvas supports hover.
        if(THJava.canvas.displayMode != 0 && GameCanvas.hasHover)
          THJava.canvas.drawOutline(this, 0, null);
        g.setColor(color);
        // The current screen's icon is repainted after every field paint.
        if(ScriptRunner.currentScreen.icon != null) 
            ScriptRunner.currentScreen.icon.refresh();

    }

    /**
     * Clicks for another session are consumed without effect except on address fields. Types 4, 5
     * and 7 with RecordUtil.mode 0 start a BackgroundTask, with busy blocking a second; other
     * fields open the editor with the decoded text.
     */
    final boolean handleClick(int xx, int yy)
    {
        if(contains(xx, yy))
        {
          int session;
          if((session = Input.targetSession()) >= 0 && session != THJava.activeSlot
              && fieldType != 0)
            return true;

            if(RecordUtil.mode == 0 && (fieldType == 4 || fieldType == 5 || fieldType == 7))
            {
              if (Request.busy) return true;
              if(busy) return true;
              new BackgroundTask(this, THJava.activeSlot).start();
              return true;
            }
          // While a request is running, the editor opens only if GameCanvas allows interruption.
          if(Request.busy && !GameCanvas.canInterrupt()) return true;
          TextInputField.defaultUrl = null;
          // active is set before the editor opens, and the editor's default text is the decoded
          // current content.
          active = this;
          TextInputField.defaultUrl = BitmapFont.decodeUtf8(address);
          // Type 9 fields collect contacts only when PIM is supported. Each contact list on the
          // device is opened read-only in turn.
          if (fieldType == 9 && THJava.pimSupported)
          {
            int w = -1;
            try
            {
              javax.microedition.pim.PIM ps;
              ContactList cont = null;
              String[] slists =  (ps = javax.microedition.pim.PIM.getInstance()).
                  listPIMLists(javax.microedition.pim.PIM.CONTACT_LIST);
              contactEntries = new Vector(1);
              // collect "name   (phone)" entries from every contact list
              for(int j = 0; j < slists.length; j++)
              {
                w  = -1;
                cont = (ContactList)ps.openPIMList(
                javax.microedition.pim.PIM.CONTACT_LIST,
                javax.microedition.pim.PIM.READ_ONLY,
                slists[j]);
              try
              {
              // FORMATTED_NAME is preferred. Otherwise the NAME parts are joined, each followed by
              // a space. A list without a name field or TEL adds nothing.
              if(cont.isSupportedField(javax.microedition.pim.Contact.FORMATTED_NAME))
                w = javax.microedition.pim.Contact.FORMATTED_NAME;
              else if(cont.isSupportedField(javax.microedition.pim.Contact.NAME))
                w = javax.microedition.pim.Contact.NAME;
              if(w != -1)
              if(cont.isSupportedField(javax.microedition.pim.Contact.TEL))
              {
                Enumeration n = null;
                javax.microedition.pim.Contact ccs = null;
                String pr = null;
                String[] prr = null;
                for(n = cont.items(); n.hasMoreElements();)
                {
                  ccs = (Contact)n.nextElement();
                  int count;
                  count = ccs.countValues(javax.microedition.pim.Contact.TEL);
                  int pcount = ccs.countValues(w);
                  // Only contacts with at least one phone number and one name value count. Each
                  // number adds a "name   (number)" entry, so a contact with two numbers appears
                  // twice.
                  if(count > 0 && pcount > 0)
                  {
                    pr = "";
                    if(w == javax.microedition.pim.Contact.FORMATTED_NAME)
                    {
                      pr = ccs.getString(w, 0);
                    }
                    else
                    {
                      prr = ccs.getStringArray(w, 0);
                      for(int i = 0; i < prr.length; i++)
                        if(prr[i] != null)
                          pr += prr[i] + " ";
                    }
                    for(int i = 0; i < count; i++)
                    {
                      contactEntries.addElement(pr + "   (" + ccs.getString(javax.microedition.pim.Contact.TEL, i) + ")");
                    }
                  }
                }
              }
              }
              finally
              {
              // Each opened list is closed before the next is opened, also when reading it fails.
              if(cont != null)
              cont.close();
              }
            }
            }
            catch(SecurityException es){}
            catch(Exception e){}
          }
            // After the editor opens, type 9 fields seed its suggestions with the current text, or
            // with "" when none was set.
            THJava.openEditor(fieldType);
            if(fieldType == 9 && contactEntries != null && THJava.pimSupported)
            {
              if(TextInputField.defaultUrl != null)
                  this.editor.updateSuggestions(TextInputField.defaultUrl);
              else
                  this.editor.updateSuggestions("");
              
            }
          return true;
        }
        return false;
    }
    /**
     * Returns count asterisks; empty for zero or negative count.
     */
    static String stars(int count)
    {
      String s = "";
      for(int k = 0; k < count; k++)
        s += '*';
      return s;
    }

    /**
     * Builds the field's tagged value: the mc tag, then "<tf," + the length in hex + "," + the
     * text + ">\r\n". Example: a 26-character text gives "<tf,1a,...>". The length counts decoded
     * characters, not bytes.
     */
    final String describe()
    {
        String w = BitmapFont.decodeUtf8(address);
        return toMcTag() + "<tf," + Integer.toHexString(w.length())
                + "," + w + ">\r\n";

    }
    /**
     * Flushes pending input first, then tags w as describe does, appending the en tag when sync is
     * set.
     */
    final void commit(String w, boolean sync)
    {
        GameCanvas.flushInput(THJava.canvas);
        String a = toMcTag() + "<tf," + Integer.toHexString(w.length())
                        + "," + w + ">\r\n"+ (sync?toEnTag():"");
            // A non-sync commit of a single-line type 4 or 5 field returns without sending when a
            // record exists for its dataId.
            if(!sync && (fieldType == 5 || fieldType == 4) && !multiline 
                    && dataId != 0 && RecordUtil.hasRecord(""+ dataId)) {return;}
          // A sync commit with a dataId uses openLookup's result as the message. If that result is
          // empty, it only appends the en tag to pendingOutput and sends nothing.
          if(sync && dataId != 0)
          {
              String a6;
              if ((a6 = openLookup(dataId, this)) == "")
              {
                  THJava.pendingOutput += toEnTag();
                  return;
              }
              else
                  a = a6 + toEnTag();
          }
            // Sets bit 2 of RecordUtil.dirtyFlags before either way of sending.
            RecordUtil.dirtyFlags |= 2;
            // Single-line type 5 sends through a Request on its own thread. The id packs
            // requestCounter into the high 16 bits and the slot into the low bits: counter 3 and
            // slot 1 give 0x30001. The request replaces any earlier one for the slot.
            if(!multiline && fieldType == 5)
              try
                {
                    Request r;
                    (r = new Request(a)).id = (THJava.requestCounter << 16 & (~0xFFFF)) | THJava.activeSlot;
                    Request.requests[THJava.activeSlot] = r;
                    r.sync = sync;
                    r.fromField = true;
                    new Thread(r).start();

                }
                catch (Exception ex) {
                }
            else {
                // Type 7 stores the committed text with tabs removed and rewrapped to the same
                // width rule as the constructor.
                if(fieldType == 7)
                address = BitmapFont.toUtf8Bytes(AppUtils.insertLineBreaks(AppUtils.removeChar(w, '\t').toString(),
                Math.min(getWidth() - 15,THJava.canvas.width - 15), textStyle, (byte)1));
                // The command is sent with mode 4 for sync commits and 6 otherwise.
                if(sync)
                THJava.sendCommand(THJava.activeSlot, a, 4);
                else
                THJava.sendCommand(THJava.activeSlot, a, 6);
            }
    }
    /**
     * Draws a hint only when address is empty. The position subtracts both page and canvas scroll,
     * and in displayMode 2 it is shifted below the header and clipped to the body. The hint is a
     * pale yellow fill with string 212 drawn in blue, and the clip is reset to the full canvas
     * afterwards.
     */
    final void drawEmptyHint(Graphics g)
    {
      if(address.length == 0)
      {
        GameCanvas cc = THJava.canvas;
        BitmapFont k = ScriptRunner.getFont(0, false);
        int xa = left - page.getScrollX() - cc.scrollX;
        int ya = top - page.getScrollY() - cc.scrollY;
        if(cc.displayMode == 2)
        {
          ya += cc.headerHeight + 1;
          g.setClip(xa, cc.headerHeight + 1, getWidth(), cc.bodyHeight);
        }
        else
          g.setClip(xa, 0, getWidth(), cc.height);
        
        g.setColor(0xFFFFAA);
        g.fillRect(xa + 1, ya + 1, getWidth() -2, this.getHeight2() - 2);
        g.setColor(0x0000ff);
        Strings.getString(212).draw(g,xa + 2,ya + 1, k, 0);
        g.setClip(0, 0,cc.getWidth(),cc.getHeight());
      }
    }
}
