/*
 * Interprets a binary command stream from the shared Decompressor into a Document of on-screen
 * elements. It also applies the side effects carried in the stream: fonts and key maps written to
 * record stores, history and favourite lists, dialogs, device data and update notices. runScript
 * reads one command byte at a time and handles it inline, passes it to executeCommand, or passes
 * it to executeLayerCommand, which adds drawing elements to the screen's current frame (lastPage).
 * Numbers are mostly 7-bit varints read by readInt, readLong and readVarInt, and most coordinates
 * arrive doubled and are halved. State lives mostly in static fields shared with the rest of the
 * program, so a reader must be set through setDataReader or createDataReader before runScript, and
 * initCaches must run before the cached fonts are used.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Only nameTable, lastTick, frameDelay, loadState, colorCache and nestingDepth belong to an
 * instance. Everything else is static, so every instance shares the screen, reader and font state.
 */
public final class ScriptRunner {
   /**
    * Replaced by each constructor call. Its entries, folders and visits lists size the start page
    * in computeScreenHeight.
    */
   public static History pageManager;
   /**
    * Document shown for the active slot. runScript publishes the page it builds here once it is
    * far enough loaded or finished, and switchToSlot replaces it with a freshly built start page.
    */
   public static Document currentScreen;
   /**
    * originX, originY, viewWidth and viewHeight are written only by saveViewOrigin, from the
    * canvas scroll and content size.
    */
   static int originX = 0;
   static int originY = 0;
   static int viewWidth = 0;
   static int viewHeight = 0;
   /**
    * Command 82 appends font width reports here. Nothing in this class clears it.
    */
   public static StringBuffer outputBuffer = new StringBuffer();
   private static Font smallFont;
   private static Font mediumFont;
   private static Font largeFont;
   /**
    * runScript and the image command clear this each time they bring a partly loaded page on
    * screen.
    */
   static boolean reloadPending = false;
   public static Graphics graphics = null;
   /**
    * Maps the decimal text of a name id to the Page registered with it by command 89. It is
    * created lazily and reset to null when command 1 starts a new page.
    */
   private Hashtable nameTable;
   /**
    * Is 1 only when option bit 16 is clear and the device reports alpha support. Command 2 drops
    * it to 0 and sets bit 16 when font storage stays full after a retry, so the fallback persists
    * through the saved options.
    */
   private static int alphaMode = (RecordUtil.options & 16) == 0 && BitmapFont.hasAlphaSupport(THJava.midlet) ? 1 : 0;
   public static BitmapFont activeFont;
   static BitmapFont smallBitmapFont;
   public static BitmapFont mediumBitmapFont;
   public static BitmapFont largeBitmapFont;
   public static BitmapFont tabFont;
   public static FontMarker smallMarker;
   public static FontMarker mediumMarker;
   public static FontMarker largeMarker;
   /**
    * Pixel sizes of the small, medium and large bitmap fonts, taken from BitmapFont.getSizes.
    * Command 19 compares announced sizes against entries 1 and 2.
    */
   public static int[] cacheSizes;
   /**
    * The single stream that every read helper and inline command consumes. closeInput,
    * setDataReader and createDataReader manage it.
    */
   private static Decompressor dataReader;
   /**
    * Progress counter advanced by command 44 and returned from runScript. updateElapsed scales it
    * against the page's expected size.
    */
   static long elapsedTicks;
   /**
    * Tick value at the last progress update. Together with frameDelay, which is the expected size
    * divided by 50, it limits updates to roughly fifty per page.
    */
   long lastTick = 0L;
   private int frameDelay = 1;
   /**
    * latestVersion and updateUrl are filled by command 37 and compared by isUpdateAvailable.
    */
   private static String latestVersion;
   private static String updateUrl;
   /**
    * Set by command 69 after a favourite is added; fontDataChanged is set by command 2. Command 3
    * consumes both flags to save state and rebuild the tab bar.
    */
   private static boolean pendingReload = false;
   private static boolean fontDataChanged = false;
   /**
    * Per-slot address. Command 3 clears a slot's entry once the new page is on the same host, and
    * command 36 falls back to it when no page name is known.
    */
   public static String[] pageUrls = new String[THJava.slotCount];
   public static String emptyString = "";
   /**
    * Counts colour commands since the last new page. The second colour seen becomes
    * backgroundColor.
    */
   private static int colorCount = 0;
   public static int backgroundColor = 16777215;
   /**
    * Is 0 while a page loads and has not yet been shown, 1 after the partial-display threshold in
    * runScript, and 2 once the first image command has shown it.
    */
   int loadState = 0;
   /**
    * Per-slot name of the page last left. It is stored when a new page starts or the slot
    * switches, and reused as the start page's name.
    */
   private static String[] pageTitles = new String[THJava.slotCount];
   /**
    * Canvas display mode saved by switchToSlot. A root frame from command 28 restores layer 2 when
    * this is non-zero and then resets it.
    */
   static byte lastDisplayMode = 0;
   /**
    * Two bits per slot hold that slot's selected start page tab. The initial value 2 selects tab 2
    * for slot 0 and tab 0 for every other slot.
    */
   public static byte activeSlotMask = 2;
   /**
    * Holds either command 30's message or, through showUpdateAlert, the update address.
    */
   static String pendingMessage = null;
   /**
    * MIDlet-Version attribute from the application descriptor. isUpdateAvailable parses it as a
    * single major digit, a dot and a minor number.
    */
   static String appVersion = THJava.midlet.getAppProperty("MIDlet-Version");
   /**
    * Optional text read alongside commands 30 and 97. It is reset to null before each read.
    */
   static String extraData = null;
   /**
    * Leading number of the stored device data records. Command 81 echoes it in its <DD> header.
    */
   static int deviceKeyCount = 0;
   /**
    * runScript stops reading, and several popups are suppressed, when Request.isStale reports true
    * for the current slot and this time.
    */
   static long sessionStart = 0L;
   static int currentSlot = 0;
   /**
    * Input record for the page being built. It receives the new Document, the saved scroll
    * position and the history position.
    */
   static Input currentSession = null;
   /**
    * slotFlags and slotHandlers give a focused type 1 start page tab its screen id and pending
    * item in switchToSlot. A zero flag there stands for screen id 34.
    */
   static byte[] slotFlags = new byte[]{0, 0, 0};
   static ActionItem[] slotHandlers = new ActionItem[]{null, null, null};
   /**
    * Colours defined by command 18, in the order of their index. The list is emptied at the end of
    * each run, so indices only refer back within one stream.
    */
   private Vector colorCache;
   /**
    * Nested readers started by command 11 minus those ended by command 41. Any still counted are
    * closed in runScript's finally block.
    */
   private int nestingDepth;
   /**
    * Version set by command 87. Command 17 zeroes it when it clears a dirty slot.
    */
   static int[] slotVersions = new int[THJava.slotCount];
   /**
    * switchToSlot clears it. While it is true, command 38 moves the cursor only under an extra
    * check of the slot's stored position.
    */
   static boolean[] slotStarted = new boolean[THJava.slotCount];
   /**
    * Clip rectangle saved by saveClip and put back by restoreClip on the shared graphics.
    */
   private static int savedClipX;
   private static int savedClipY;
   private static int savedClipWidth;
   private static int savedClipHeight;

   /**
    * Passed as the alpha argument to every BitmapFont created in this class.
    */
   public static int getAlphaMode() {
      return alphaMode;
   }

   static {
      // Puts every slot entry into its empty state before any instance exists.
      for (int slot = 0; slot < THJava.slotCount; ++slot) {
         pageUrls[slot] = null;
         slotVersions[slot] = 0;
         slotStarted[slot] = false;
         pageTitles[slot] = null;
      }
   }

   /**
    * Each instance replaces the shared History and the three system fonts. Bitmap fonts are cached
    * only when a font set is present; otherwise getFont returns null until initCaches or
    * ensureCaches runs.
    */
   public ScriptRunner() {
      this.nestingDepth = 0;
      // Font.getFont size constants: 8 is SIZE_SMALL, 0 is SIZE_MEDIUM and 16 is SIZE_LARGE, with
      // system face and plain style. Command 82 measures characters with these three fonts.
      smallFont = Font.getFont(0, 0, 8);
      mediumFont = Font.getFont(0, 0, 0);
      largeFont = Font.getFont(0, 0, 16);
      pageManager = new History();
      if (THJava.hasFontSet(RecordUtil.fontSet)) {
         initCaches();
      }

      // The canvas off-screen buffer must exist, because the frame builders read its width and
      // height.
      if (THJava.canvas.getBuffer() == null) {
         THJava.createBuffer();
      }

      Runtime.getRuntime().totalMemory();
      this.colorCache = new Vector();
      this.colorCache.trimToSize();
   }

   /**
    * Uses the cached font, so the caches must already be built. The height depends on
    * LocalString.activeCount.
    */
   static int getFontHeight(int index) {
      BitmapFont font = getFont(index, false);
      return font.getHeight(LocalString.activeCount);
   }

   /**
    * When fresh is true, a new font is built that takes the index itself as its first argument and
    * 1 as its second. Otherwise index 0 gives the small font, 1 the medium font, and any other
    * value the large font.
    */
   static BitmapFont getFont(int index, boolean fresh) {
      if (fresh) {
         return new BitmapFont(index, 1, alphaMode);
      } else if (index == 0) {
         return smallBitmapFont;
      } else {
         return index == 1 ? mediumBitmapFont : largeBitmapFont;
      }
   }

   /**
    * saveClip and restoreClip work on this target, so it must be set before either is called.
    */
   public static void setGraphics(Graphics target) {
      graphics = target;
   }

   public static boolean isCurrentScreenReady() {
      return currentScreen != null && currentScreen.dirty;
   }

   /**
    * Does nothing without a reader. Otherwise it releases the reader and, while the slot has flag
    * 16 (set by every new page), also rewinds it.
    */
   public static void closeInput() {
      if (dataReader != null) {
         dataReader.release();
         if ((Input.flagsBySlot[currentSlot] & 16) != 0) {
            dataReader.rewind();
         }
      }

   }

   /**
    * The new reader also becomes the shared reader that all read helpers consume.
    */
   public static Decompressor createDataReader(InputStream stream) {
      return dataReader = new Decompressor(stream);
   }

   /**
    * Reports the first frame's scroll plus the canvas scroll as <XY,x,y,left,top,0>. y excludes
    * the tab bar height and is clamped at 0, so scroll 10 with a bar of 20 gives 0. Returns an
    * empty string when there is no screen or no frame.
    */
   public static final String buildPositionTag() {
      Alert frame;
      if (currentScreen != null && (frame = currentScreen.firstPage) != null) {
         int x = frame.getScrollX() + THJava.canvas.scrollX;
         int y;
         if ((y = frame.getScrollY() + THJava.canvas.scrollY - TabBar.itemHeight) < 0) {
            y = 0;
         }

         return "<XY," + x + "," + y + "," + frame.left + "," + frame.top + ",0>\r\n";
      }

      return "";
   }

   /**
    * Compares by identity rather than equals, so only the exact stored object matches. Returns an
    * empty string when nothing matches or the table is absent.
    */
   public static String findKeyByValue(Object value) {
      if (THJava.registry.entries != null) {
         Enumeration keys = THJava.registry.entries.keys();

         while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            if (THJava.registry.entries.get(key) == value) {
               return key;
            }
         }
      }

      return "";
   }

   // Reads two parallel tables: entries with a leading tag byte, and optional extra data per entry.
   static final byte[][][] readByteTable(Decompressor reader) {
      byte[][][] table = null;
      int count;
      // A zero count returns null rather than an empty table, so callers must allow for null.
      if ((count = readVarInt(reader)) > 0) {
         table = new byte[2][][];
         table[0] = new byte[count][];
         table[1] = new byte[count][];

         for (int index = 0; index < count; ++index) {
            int tag = readVarInt(reader);
            int length = readVarInt(reader);
            // Each row holds the tag byte at index 0, followed by length data bytes. For example,
            // tag 3 with length 2 gives a 3-byte row.
            table[0][index] = new byte[length + 1];
            table[0][index][0] = (byte)tag;
            reader.readRange(table[0][index], 1, length);
            int extraLength;
            // An entry without extra data leaves null in the second table, so both tables keep the
            // same indexing.
            if ((extraLength = readVarInt(reader)) > 0) {
               table[1][index] = new byte[extraLength];
               reader.readFully(table[1][index]);
            } else {
               table[1][index] = null;
            }
         }
      }

      return table;
   }

   // 7 bits per byte, the last byte of a value has its high bit set.
   static final int readVarInt(Decompressor reader) {
      int value = 0;

      byte part;
      do {
         part = reader.readByte();
         // Bytes 0x01 then 0x85 give (1 << 7) | 5 = 133, while a single byte 0x85 gives 5. More
         // than five bytes shift the earliest bits out of the int.
         value = value << 7 | part & 127;
      } while((part & 128) == 0);

      return value;
   }

   /**
    * Same encoding as readVarInt, always read from the shared dataReader.
    */
   private static int readInt() {
      int value = 0;

      byte part;
      do {
         part = dataReader.readByte();
         value = value << 7 | part & 127;
      } while((part & 128) == 0);

      return value;
   }

   /**
    * Same encoding accumulated in a long. It is used for 64-bit image ids and for values that are
    * skipped.
    */
   private static long readLong() {
      long value = 0L;

      byte part;
      do {
         part = dataReader.readByte();
         value = value << 7 | part & 127;
      } while((part & 128) == 0);

      return value;
   }

   /**
    * Falls back to font set 1, persists it, drops the cached fonts and re-enters the active slot
    * with a fresh state. Command 2 calls it when font storage fails.
    */
   public static void resetScript() {
      RecordUtil.fontSet = 1;
      RecordUtil.saveState();
      BitmapFont.clearCache();
      cacheSizes = BitmapFont.getSizes();
      closeInput();
      THJava.enterSlot(THJava.activeSlot, THJava.buildState());
   }

   /**
    * Acts only when every record of the pack is stored for this font set. Each key map entry with
    * that code that is still in state 0 moves to state 1 and retains a font reference, so an entry
    * is counted only once.
    */
   private static void markPackLoaded(int fontSet, byte pack) {
      if (BitmapFont.hasAllRecords(pack, fontSet)) {
         for (int index = 0; index < History.keyMap.size(); ++index) {
            KeyMapEntry entry;
            if ((entry = (KeyMapEntry)History.keyMap.elementAt(index)).code == pack && entry.state == 0) {
               entry.state = 1;
               BitmapFont.retain();
            }
         }
      }

   }

   /**
    * Returns elapsedTicks when the stream ends or a handler asks to stop, 36 after a reconnect
    * command, and 0 after updating an existing text field. The finally block sends pendingOutput
    * once, closes nested readers and publishes the screen that was built.
    */
   public final long runScript() {
      try {
         // Clears flag 32 for this run; asset loads and error paths set it again. The mask also
         // drops any bits above 0xffff.
         Input.flagsBySlot[currentSlot] &= 0xffdf;
         int commandCount = 0;
         // Set by command 91, with -1 meaning no such command was seen. Command 3 renames the
         // screen and records history only for certain modes.
         int mode = -1;
         byte command = 0;
         String pendingOutput = "";
         // When non-zero, the finally block reloads the start page for the active slot, provided
         // that slot is showing it.
         int needsReset = 0;
         int outOfMemory = 0;
         Document screen = null;
         // Becomes 1 once command 1 has started a new Document. Until then the text field commands
         // edit currentScreen in place.
         int newScreen = 0;
         // Frame chosen by command 100 for positioning text fields. 0 is the root, a positive
         // value is a child of the root, and -1 is the current lastPage.
         int frameId = -1;

         try {
            // Lets the IOException handler below compile (the reader throws EOFException at the end).
            if (false) {
               throw (IOException)null;
            }

            long startTime = AppUtils.now();
            // Id for frames opened by command 29. Command 28 resets it to (id + 1) << 16, so id 2
            // gives 196608, and each sub-frame takes the next value.
            int nextFrameId = 0;

            // A command byte of -1 ends the loop, as does a stale request. The EOFException thrown
            // at the real end of the data is caught below as a normal finish.
            while ((command = dataReader.readByte()) != -1 && !Request.isStale(currentSlot, sessionStart)) {
               // Progress is pushed at most once per frameDelay ticks, and only while flag 16 is
               // set and a screen exists.
               if ((Input.flagsBySlot[currentSlot] & 16) != 0 && screen != null && elapsedTicks - this.lastTick >= this.frameDelay) {
                  this.updateElapsed(screen.expectedSize);
               }

               if (this.loadState == 0) {
                  ++commandCount;
                  long elapsed = AppUtils.now() - startTime;
                  // Show the partly loaded page once loading takes long enough.
                  if (commandCount >= 400 || commandCount >= 100 && elapsed > 8000L || commandCount >= 50 && elapsed > 16000L) {
                     // Only a displayed slot (flag 2) swaps its screen in. loadState still becomes
                     // 1 otherwise, so the check is not repeated.
                     if ((Input.flagsBySlot[currentSlot] & 2) != 0 && screen != null) {
                        currentScreen = screen;
                        if (!THJava.canvas.paused) {
                           THJava.canvas.setRepaint(true);
                           THJava.canvas.resetView();
                           // In display mode 0, the repaint flag stays set only long enough for
                           // resetView.
                           if (THJava.canvas.displayMode == 0) {
                              THJava.canvas.setRepaint(false);
                           }

                           reloadPending = false;
                        }
                     }

                     this.loadState = 1;
                  }
               }

               // Plain data commands go to executeCommand and element commands go to
               // executeLayerCommand. Commands that need this method's locals are handled inline,
               // and unknown codes are ignored.
               switch(command) {
               case 0:
               case 2:
               case 11:
               case 17:
               case 21:
               case 30:
               case 32:
               case 33:
               case 34:
               case 35:
               case 37:
               case 38:
               case 39:
               case 40:
               case 41:
               case 44:
               case 50:
               case 68:
               case 69:
               case 70:
               case 72:
               case 73:
               case 76:
               case 82:
               case 85:
               case 87:
               case 88:
               case 92:
               case 95:
               case 98:
               case 103:
               case 104:
               case 105:
                  // A true result means the command, such as a dialog or a tick, ends this run
                  // now. The finally block still runs.
                  if (this.executeCommand(command)) {
                     return elapsedTicks;
                  }
                  continue;
               case 1: {
                  // Starts a new page. It first tears down the slot's previous page state, then
                  // reads three varints of which only the middle one, the expected size, is kept.
                  THJava.slotPage[currentSlot] = null;
                  this.nameTable = null;
                  newScreen = 1;
                  // The slot is released only if its state has not already been consumed and the
                  // slot is displayed.
                  if (!GameState.consumed[currentSlot] && (Input.flagsBySlot[currentSlot] & 2) != 0) {
                     THJava.midlet.releaseSlot(currentSlot);
                  }

                  int wasHistory = 0;
                  // Flag 1 marks the start page. Remembering it here lets the start page widgets
                  // be cleared further down, after the flag itself is dropped.
                  if ((Input.flagsBySlot[currentSlot] & 1) != 0) {
                     wasHistory = 1;
                     Input.flagsBySlot[currentSlot] &= ~1;
                  }

                  Input.resetSlot(currentSlot);
                  // An active media player is stopped and detached before the page changes.
                  if (Input.slotPlayers[currentSlot] != null) {
                     Input.slotPlayers[currentSlot].setValue("");
                     Dialog.shown = false;
                     Input.slotPlayers[currentSlot].dismiss();
                     Input.slotPlayers[currentSlot] = null;
                  }

                  // Flag 16 turns on progress updates and makes closeInput rewind the reader.
                  Input.flagsBySlot[currentSlot] |= 16;
                  pageManager.selectSlot(currentSlot);
                  // All canvas and focus resets below apply only when this slot is the displayed
                  // one (flag 2).
                  if ((Input.flagsBySlot[currentSlot] & 2) != 0) {
                     THJava.flushCache();
                     GameCanvas.barOffset = TabBar.itemHeight;
                     THJava.canvas.dirty = true;
                     THJava.favouritesCount = 0;
                     THJava.favouritesMode = 0;
                     GameCanvas.scrollStep = 0;
                     GameCanvas.focusedItem = null;
                     if ((Input.flagsBySlot[currentSlot] & 1024) != 0) {
                        THJava.midlet.postEvent(currentSlot, 97);
                     }

                     if ((Input.flagsBySlot[currentSlot] & 256) == 0) {
                        if (THJava.midlet.pendingRequest != null) {
                           MenuBar.instance.setMenuText(Strings.getString(27), 6, 1);
                        }

                        THJava.canvas.repaint();
                     }

                     // Waits up to 20 times 50 ms for the canvas to stop being busy before
                     // resetting it further.
                     for (int tries = 0; tries < 20 && THJava.canvas.isBusy(); ++tries) {
                        Thread.sleep(50L);
                     }

                     if (THJava.canvas.displayMode == 2) {
                        THJava.canvas.setRepaint(true);
                     }

                     if ((Input.flagsBySlot[currentSlot] & 512) != 0 && TextField.active != null) {
                        THJava.notifyMode(TextField.active.fieldType);
                     }

                     TextField.active = null;
                     if ((Input.flagsBySlot[currentSlot] & 128) != 0) {
                        if (Cursor.current != null) {
                           Cursor.current = null;
                           Cursor.state = 0;
                        }

                        Input.flagsBySlot[currentSlot] &= 0xff7f;
                     }

                     if (GameCanvas.activeScreen != null && GameCanvas.activeScreen instanceof ScrollableMenu && !((ScrollableMenu)GameCanvas.activeScreen).overlay) {
                        GameCanvas.menuOpen = false;
                        GameCanvas.activeScreen.dismiss();
                     }

                     // Leaving the start page clears its widgets. Leaving a normal page records
                     // its name as the slot's last title.
                     if (wasHistory != 0) {
                        ActionItem.lastClicked = null;
                        HistoryPage.focused = null;
                        HistoryPage.panel = null;
                     } else if (currentScreen != null) {
                        pageTitles[currentSlot] = currentScreen.getName();
                     }

                     TextPopup.popActive();
                     THJava.finishLayout();
                     colorCount = 0;
                     System.gc();
                     currentScreen = null;
                     GameCanvas.pendingText = null;
                     GameCanvas.pendingTag = null;
                     THJava.canvas.setRepaint(true);
                  }

                  // The first and third values are read only to keep the stream aligned.
                  readInt();
                  int expected = readInt();
                  readInt();
                  screen = new Document((byte) 0);
                  if (THJava.canvas.displayMode == 0 && (Input.flagsBySlot[currentSlot] & 2) != 0) {
                     RecordUtil.stateFlags |= 16;
                  }

                  if (currentSession != null) {
                     currentSession.item = screen;
                  }

                  // Only the active slot shows the new page at once; background slots keep
                  // building into screen.
                  if (THJava.activeSlot == currentSlot) {
                     currentScreen = screen;
                  }

                  if (THJava.useRequestItems && (Input.flagsBySlot[currentSlot] & 8192) == 0) {
                     screen.source = Request.pendingItem[currentSlot];
                  }

                  screen.expectedSize = expected;
                  // An expected size of 5000 gives a frameDelay of 100, so updateElapsed runs
                  // about every 100 ticks. Below 50 the delay is 0 and it runs on every command.
                  this.frameDelay = expected / 50;
                  GameCanvas.frameWidth = THJava.canvas.width;
                  this.loadState = 0;
                  GameCanvas.repaintAll();
                  Request.ready = true;
                  if ((Input.flagsBySlot[currentSlot] & 2) != 0) {
                     THJava.canvas.snapshot();
                     TextField.active = null;
                     GameCanvas.focusedItem = null;
                     THJava.resetLayout();
                  }
                  continue;
               }
               case 3: {
                  // Page header: address, optional title, style table and icon data. A preceding
                  // favourite add or font change first saves state and rebuilds the tab bar.
                  if (pendingReload || fontDataChanged) {
                     if (pendingReload) {
                        RecordUtil.favoritesChanged = true;
                        pageManager.save();
                        RecordUtil.saveState();
                     }

                     pendingReload = false;
                     fontDataChanged = false;
                     GameCanvas canvas = THJava.canvas;
                     THJava.tabBar = new TabBar(THJava.canvas.width, 0);
                     GameCanvas.barOffset = TabBar.itemHeight - (-canvas.offsetY + canvas.scrollY);
                     GameState.positions[currentSlot] = 0;
                     if ((Input.flagsBySlot[THJava.activeSlot] & 1) != 0) {
                        needsReset = 1;
                     }

                     // On the start page, the record's fields are read and dropped to stay
                     // aligned. The viewport is then reset and the rest of this command is
                     // skipped.
                     if ((Input.flagsBySlot[currentSlot] & 1) != 0) {
                        int length = readInt();
                        byte[] skippedUrl = new byte[length];
                        dataReader.readFully(skippedUrl);
                        byte[] skippedTitle = new byte[readInt()];
                        dataReader.readFully(skippedTitle);
                        readByteTable(dataReader);
                        int skippedLength = readInt();
                        if (skippedLength > 0) {
                           byte[] skippedData = new byte[skippedLength];
                           dataReader.readFully(skippedData);
                        }

                        needsReset = 1;
                        if (screen != null) {
                           screen.setViewport(-canvas.offsetX, -canvas.offsetY, canvas.bufferWidth, canvas.bufferHeight);
                        }

                        // Clears flag 64, the marker that is set further down for https addresses.
                        Input.flagsBySlot[currentSlot] &= 0xffbf;
                        continue;
                     }
                  }

                  byte[] urlBytes = new byte[readInt()];
                  dataReader.readFully(urlBytes);
                  // Only modes -1, 2, 7 and 8 rename the screen. An https address then sets flag
                  // 64, and any other address clears it.
                  if (screen != null && (mode < 0 || mode == 2 || mode == 8 || mode == 7)) {
                     screen.setName(BitmapFont.decodeUtf8(urlBytes));
                     String newUrl;
                     if ((newUrl = screen.getName()) != null && newUrl.startsWith("https://")) {
                        Input.flagsBySlot[currentSlot] |= 64;
                     } else {
                        Input.flagsBySlot[currentSlot] &= 0xffbf;
                     }
                  }

                  int titleLength;
                  byte[] titleBytes;
                  // A zero title length reuses the address bytes as the title.
                  if ((titleLength = readInt()) > 0) {
                     titleBytes = new byte[titleLength];
                     dataReader.readFully(titleBytes);
                  } else {
                     titleBytes = urlBytes;
                  }

                  if (screen != null) {
                     if (mode == 2 || mode == 7 || mode == 8) {
                        screen.mode = (byte)mode;
                     }

                     // Mode 99 may change the title but not the name. The slot's title copy is
                     // refreshed for every mode.
                     if (mode < 0 || mode == 2 || mode == 8 || mode == 7 || mode == 99) {
                        screen.setTitle(BitmapFont.decodeUtf8(titleBytes));
                     }

                     Input.titles[currentSlot] = screen.getTitle();
                  }

                  byte[][][] titleRuns = null;
                  // With flag 8192 set, a field is read only if Downloader.formatVersion is newer
                  // than the version that added it; the style table needs a version above 22. Many
                  // reads further down follow the same rule.
                  if ((Input.flagsBySlot[currentSlot] & 8192) == 0 || Downloader.formatVersion > 22) {
                     titleRuns = readByteTable(dataReader);
                  }

                  // History.pageData stores three values per page: the title at index*3, a text at
                  // index*3 + 1 and the style runs at index*3 + 2. The title and runs are replaced
                  // only when the middle text contains the old title.
                  if ((Input.flagsBySlot[currentSlot] & 8192) != 0
                        && ((String)History.pageData.elementAt(Downloader.currentIndex * 3 + 1))
                              .indexOf((String)History.pageData.elementAt(Downloader.currentIndex * 3)) != -1) {
                     History.pageData.setElementAt(BitmapFont.decodeUtf8(titleBytes), Downloader.currentIndex * 3);
                     History.pageData.setElementAt(titleRuns, Downloader.currentIndex * 3 + 2);
                     History.refresh();
                  }

                  TabBar.resize(titleRuns);
                  int dataLength = readInt();
                  byte[] data = null;
                  if (dataLength > 0) {
                     data = new byte[dataLength];
                     dataReader.readFully(data);
                  }

                  // Mode 99 keeps the icon and style runs even though it skipped the name.
                  if (screen != null && (mode == 99 || mode < 0 || mode == 2 || mode == 8 || mode == 7)) {
                     screen.data = data;
                     Input.icons[currentSlot] = screen.data;
                     screen.tiles = titleRuns;
                     Input.styledTitles[currentSlot] = titleRuns;
                  }

                  String url = "";
                  if (screen != null) {
                     url = screen.getName();
                  }

                  // The saved address for this slot is cleared once the page lands on the same
                  // host.
                  if (TextInputField.sameHost(url, pageUrls[currentSlot])) {
                     pageUrls[currentSlot] = null;
                  }

                  // Only a plain page load, with no preceding mode command, is added to history.
                  if (mode < 0) {
                     pageManager.addHistory(
                        BitmapFont.decodeUtf8(titleBytes),
                        BitmapFont.decodeUtf8(urlBytes),
                        pageUrls[currentSlot],
                        data,
                        titleRuns
                     );
                  }
                  continue;
               }
               case 4:
               case 6: {
                  // Text input. Command 4 builds a single-line field (type 4) and command 6 a
                  // multiline field (type 7), whose stream length counts two extra bytes. Before
                  // any command 1 in this run, the field already on screen is updated instead.
                  int minVersion = 21;
                  int skipBytes = 0;
                  int maxLength = 0;
                  int recordId = 0;
                  int highlighted = 0;
                  if (command == 6) {
                     minVersion = 22;
                     skipBytes = 2;
                  }

                  // Without a new page in this run, commands position against currentScreen.
                  if (newScreen == 0) {
                     screen = currentScreen;
                  }

                  // Coordinates arrive doubled and are halved with rounding up, so 7 becomes 4 and
                  // 8 also becomes 4.
                  int offsetX = readInt() + 1 >> 1;
                  int offsetY = readInt() + 1 >> 1;
                  int x;
                  int y;
                  // A frame at depth 0 is shifted down by the tab bar height. The same shift
                  // applies to every element placed in such a frame.
                  if (frameId == 0) {
                     x = screen.firstPage.left + offsetX;
                     y = screen.firstPage.top + offsetY + (screen.firstPage.depth == 0 ? TabBar.itemHeight : 0);
                  } else if (frameId > 0) {
                     Alert frame;
                     x = (frame = screen.firstPage.childAt(frameId)).left + offsetX;
                     y = frame.top + offsetY + (frame.depth == 0 ? TabBar.itemHeight : 0);
                  } else {
                     x = screen.lastPage.left + offsetX;
                     y = screen.lastPage.top + offsetY + (screen.lastPage.depth == 0 ? TabBar.itemHeight : 0);
                  }

                  int width = readInt() + 1 >> 1;
                  int height = readInt() + 1 >> 1;
                  if (command == 6) {
                     maxLength = readInt();
                  }

                  // In newer streams, field 4 reads its record id and maximum length, while field
                  // 6 reads a highlight flag instead.
                  if ((Input.flagsBySlot[currentSlot] & 8192) == 0 || Downloader.formatVersion > minVersion) {
                     if (command == 4) {
                        recordId = readInt();
                        maxLength = readInt();
                     } else {
                        highlighted = readInt();
                     }
                  }

                  int length;
                  // A length below the skip count, meaning under 2 for command 6, reads no text
                  // and adds no field.
                  if ((length = readInt()) >= skipBytes) {
                     byte[] text = new byte[length - skipBytes];
                     dataReader.readRange(text, 0, length - skipBytes);
                     byte[][][] runs = null;
                     if ((Input.flagsBySlot[currentSlot] & 8192) == 0 || Downloader.formatVersion > 22) {
                        runs = readByteTable(dataReader);
                     }

                     // Updating an existing field ends the run at once with 0, so later commands
                     // in this stream are not processed.
                     if (newScreen == 0) {
                        Element hit;
                        if (frameId == 0) {
                           hit = currentScreen.firstPage.hitTest(x, y, frameId);
                        } else {
                           hit = currentScreen.firstPage.childAt(frameId).hitTest(x, y, frameId);
                        }

                        if (hit instanceof TextField) {
                           TextField field;
                           (field = (TextField)hit).address = text;
                           field.richText = runs;
                           field.page.beginPaint();
                           field.refresh();
                           field.page.endPaint();
                           return 0L;
                        }
                     } else {
                        Entry record;
                        // For a single-line field, a stored registry record with status 2 or more
                        // replaces the text with the record's name.
                        if (command == 4 && RecordUtil.hasRecord("" + recordId)
                              && (record = Registry.find("" + recordId)).status >= 2) {
                           text = record.name.getBytes();
                        }

                        TextField field;
                        if (command == 4) {
                           field = new TextField(x, y, width, height, 4, 2, text, screen.lastPage, false, maxLength, recordId, currentSlot);
                        } else {
                           field = new TextField(x, y, width, height, 7, 2, text, screen.lastPage, false, maxLength, 0, currentSlot);
                        }

                        field.richText = runs;
                        if (command == 6) {
                           field.multiline = true;
                           field.highlighted = highlighted == 1;
                        }

                        screen.insert(field);
                     }
                  }

                  // The two trailing bytes counted in command 6's length are skipped here,
                  // whatever the length was.
                  if (command == 6) {
                     dataReader.skip(2);
                  }
                  continue;
               }
               case 5:
               case 7:
               case 8:
               case 9:
               case 10:
               case 12:
               case 13:
               case 14:
               case 15:
               case 16:
               case 18:
               case 19:
               case 20:
               case 23:
               case 24:
               case 25:
               case 26:
               case 27:
               case 86:
               case 89:
               case 93:
               case 94:
                  // Element commands add to screen. Only command 16 returns true and ends the run.
                  if (this.executeLayerCommand(command, screen)) {
                     return elapsedTicks;
                  }
                  continue;
               case 28: {
                  // Opens a frame from id, position, size, content size and parent id. A parent id
                  // of 5000 or more sets hit mode 1 and has 5000 subtracted, so 5003 gives parent
                  // 3.
                  int id = readInt();
                  int x = readInt() + 1 >> 1;
                  int y = readInt() + 1 >> 1;
                  int width = readInt() + 1 >> 1;
                  int height = readInt() + 1 >> 1;
                  int contentWidth = readInt() + 1 >> 1;
                  int contentHeight = readInt() + 1 >> 1;
                  int parentId = readInt();
                  int hitMode = 0;
                  if (parentId >= 5000) {
                     hitMode = 1;
                     parentId -= 5000;
                  }

                  nextFrameId = 0 | id + 1 << 16;
                  // Parent 0 is the page's root frame. It pauses the game, adds the tab bar height
                  // to the content height, and takes the canvas buffer's size as its own.
                  if (parentId == 0) {
                     if (THJava.fullScreen) {
                        MenuBar.setScreen(null);
                        MenuBar.instance.setMenuText(Strings.getString(19), 1, 0);
                     }

                     THJava.pauseGame();
                     contentHeight += TabBar.itemHeight;
                     screen.contentWidth = contentWidth;
                     screen.contentHeight = contentHeight;
                     if ((Input.flagsBySlot[currentSlot] & 2) != 0) {
                        THJava.canvas.flush();
                     }

                     // The root frame's visible size always comes from the buffer, whatever the
                     // stream said.
                     width = THJava.canvas.getBuffer().getWidth();
                     height = THJava.canvas.getBuffer().getHeight();
                     if ((Input.flagsBySlot[currentSlot] & 2) != 0) {
                        if (lastDisplayMode != 0) {
                           THJava.canvas.setLayer(2);
                           lastDisplayMode = 0;
                        }

                        if (screen != null) {
                           screen.toggleIndent();
                        }
                     }
                  } else {
                     Alert parent;
                     // A child frame is offset by its parent's position, plus the tab bar height
                     // when the parent is at depth 0. An unknown parent leaves the coordinates as
                     // read.
                     if ((parent = screen.pageAt(parentId)) != null) {
                        x += parent.left;
                        y += parent.top + (parent.depth == 0 ? TabBar.itemHeight : 0);
                     }
                  }

                  Alert frame;
                  (frame = new Alert(id, x, y, width, height, contentWidth, contentHeight, parentId)).kind = 1;
                  frame.hitMode = (byte)hitMode;
                  screen.insert(frame);
                  // Once the root frame exists, the session keeps any text and tag pending on the
                  // canvas.
                  if (parentId == 0 && currentSession != null) {
                     currentSession.pendingTitle = GameCanvas.pendingTag;
                     currentSession.pendingText = GameCanvas.pendingText;
                  }
                  continue;
               }
               case 29: {
                  // A zero first value closes the current sub-frame and returns to its parent.
                  // Otherwise a sub-frame is nested one level deeper inside lastPage and becomes
                  // the new lastPage, so opens and closes must pair.
                  if (readInt() == 0) {
                     screen.lastPage = screen.lastPage.getParent();
                     continue;
                  }

                  int x = screen.lastPage.left + (readInt() + 1 >> 1);
                  int y = screen.lastPage.top + (readInt() + 1 >> 1) + (screen.lastPage.depth == 0 ? TabBar.itemHeight : 0);
                  int width = readInt() + 1 >> 1;
                  int height = readInt() + 1 >> 1;
                  int contentWidth = readInt() + 1 >> 1;
                  int contentHeight = readInt() + 1 >> 1;
                  Alert frame;
                  (frame = new Alert(nextFrameId++, x, y, width, height, contentWidth, contentHeight, screen.lastPage.depth + 1)).kind = 1;
                  screen.lastPage.add(frame);
                  screen.lastPage.addElement(frame);
                  frame.setParent(screen.lastPage);
                  screen.lastPage = frame;
                  continue;
               }
               case 31: {
                  // Scroll requests outside the root frame's content are ignored. A y past the
                  // last full screen is pulled back, so content 1000, canvas height 300 and y 900
                  // give 700.
                  int scrollX = readInt() + 1 >> 1;
                  int scrollY = readInt() + 1 >> 1;
                  if (screen == null) {
                     screen = currentScreen;
                  }

                  if (screen.firstPage != null && scrollX <= screen.firstPage.contentWidth && scrollY <= screen.firstPage.contentHeight) {
                     if (scrollY > screen.firstPage.contentHeight - THJava.canvas.height) {
                        scrollY = screen.firstPage.contentHeight - THJava.canvas.height;
                     }

                     // A displayed slot scrolls now. A background slot stores the position in its
                     // session instead.
                     if ((Input.flagsBySlot[currentSlot] & 2) != 0) {
                        currentScreen = screen;
                        THJava.canvas.scrollTo(scrollX, scrollY);
                        continue;
                     }

                     currentSession.scrollX = scrollX;
                     currentSession.scrollY = scrollY;
                  }
                  continue;
               }
               case 36:
                  // Reconnect. The address comes from the stream, else the page being built, else
                  // the shown page, else the slot's saved address. A failed read leaves length at
                  // -1, so the fallbacks apply.
                  if (THJava.registry != null) {
                     int length = -1;
                     byte[] urlBytes = null;

                     try {
                        if ((length = readInt()) > 0) {
                           urlBytes = new byte[length];
                           dataReader.readFully(urlBytes);
                        }
                     } catch (Exception e) {
                     }

                     String url = "";
                     if (length > 0) {
                        url = BitmapFont.decodeUtf8(urlBytes);
                     } else if (screen != null) {
                        url = screen.getName();
                     } else if (currentScreen != null) {
                        url = currentScreen.getName();
                     }

                     if (url == null) {
                        url = pageUrls[currentSlot];
                     }

                     Request.pendingUrl = Request.buildRequest(url);
                     Request.busy = false;
                     // In connection mode 0, the open connection is closed first.
                     if (RecordUtil.connectionMode == 0) {
                        try {
                           Request.connection.close();
                           Request.connection = null;
                        } catch (Exception e) {
                        }
                     }

                     THJava.slotState = 2;
                     // With several pages open the user is asked first. Otherwise the active slot
                     // is marked displayed and reconnects at once.
                     if (THJava.pageCount > 1) {
                        Input.pauseAll();
                        TextPopup.openWithTexts(Strings.getString(118), Strings.getString(126), Strings.getString(19), 118, Strings.getString(20), 120, currentSlot)
                           .closeOnFirst = false;
                     } else {
                        Input.pauseAll();
                        Input.flagsBySlot[THJava.activeSlot] |= 2;
                        THJava.reconnect();
                     }
                  }
                  // 36 tells the caller a reconnect was started. The finally block still runs.
                  return 36L;
               case 42: {
                  // Media control. The area is inset by 4 on each side and coordinates are halved
                  // with rounding down. Type 1 opens the text as a platform request, type 2 sends
                  // it to the slot's player, and other types build a dialog with a control bar.
                  if (screen == null && (Input.flagsBySlot[currentSlot] & 2) != 0) {
                     screen = currentScreen;
                  }

                  int type = readInt();
                  int x = screen.lastPage.left + (readInt() >> 1) + 4;
                  int y = screen.lastPage.top + (readInt() >> 1) + 4 + (screen.lastPage.depth == 0 ? TabBar.itemHeight : 0);
                  int width = (readInt() >> 1) - 8;
                  int height = (readInt() >> 1) - 8;
                  int length = readInt();
                  byte[] textBytes = new byte[length];
                  dataReader.readFully(textBytes);
                  String text = BitmapFont.decodeUtf8(textBytes);
                  if (type == 1) {
                     try {
                        THJava.midlet.platformRequest(text);
                        continue;
                     } catch (Exception e) {
                        Request.post(currentSlot, Strings.getString(51), new LocalString("Failed to open media url = " + text));
                        continue;
                     }
                  }

                  if (type == 2) {
                     if (Input.slotPlayers[currentSlot] != null) {
                        Input.slotPlayers[currentSlot].setValue(text);
                     }
                     continue;
                  }

                  // Type 3 uses a fixed height of 56, which places its bar 34 pixels below the
                  // top.
                  if (type == 3) {
                     height = 56;
                  }

                  // Control bar at the bottom: four buttons and a text area.
                  Rect bar;
                  // A bar 200 wide gives a textWidth of 50 and a buttonWidth of 37. The four
                  // buttons span 148, and the text area starts 149 in and is 51 wide, including
                  // one extra pixel and the width mod 4.
                  int textWidth = (bar = new Rect(x + 4, y + height - 22, width - 8, 18)).right - bar.left >> 2;
                  int buttonWidth = bar.right - bar.left - textWidth >> 2;
                  Rect firstRect = new Rect(bar.left, bar.top, buttonWidth + 1, bar.bottom - bar.top + 1);
                  Rect secondRect = new Rect(bar.left + buttonWidth, bar.top, buttonWidth + 1, bar.bottom - bar.top + 1);
                  Rect textRect = new Rect(bar.left + (buttonWidth << 2) + 1, bar.top, textWidth + 1 + (bar.right - bar.left) % 4, bar.bottom - bar.top + 1);
                  Dialog dialog = null;
                  Hotspot first = null;
                  Hotspot second = null;
                  Hotspot third = null;
                  Hotspot fourth = null;

                  try {
                     // Type 3 adds a caption and type 4 sets mode 1. Any other type replaces all
                     // flags with 1.
                     dialog = new Dialog(x, y, width, height, text, screen.lastPage);
                     if (type == 3) {
                        dialog.flags |= 4;
                        dialog.caption = Strings.getString(311);
                     } else if (type == 4) {
                        dialog.flags |= 2;
                        dialog.mode = 1;
                     } else {
                        dialog.flags = 1;
                     }

                     dialog.rect = textRect;
                     screen.insert(dialog);
                     first = new Hotspot(firstRect.left, firstRect.top, firstRect.getWidth(), firstRect.getHeight(), dialog, screen.lastPage, (byte)1);
                     screen.insert(first);
                     second = new Hotspot(secondRect.left, secondRect.top, secondRect.getWidth(), secondRect.getHeight(), dialog, screen.lastPage, (byte)2);
                     screen.insert(second);
                     Rect thirdRect = new Rect(bar.left + (buttonWidth << 1), bar.top, buttonWidth + 1, bar.bottom - bar.top + 1);
                     Rect fourthRect = new Rect(bar.left + (buttonWidth << 1) + buttonWidth + 1, bar.top, buttonWidth + 1, bar.bottom - bar.top + 1);
                     third = new Hotspot(thirdRect.left, thirdRect.top, thirdRect.getWidth(), thirdRect.getHeight(), dialog, screen.lastPage, (byte)3);
                     screen.insert(third);
                     fourth = new Hotspot(fourthRect.left, fourthRect.top, fourthRect.getWidth(), fourthRect.getHeight(), dialog, screen.lastPage, (byte)4);
                     screen.insert(fourth);
                  } catch (Exception e) {
                  } finally {
                     // Type 5 makes this the focused dialog even if building it failed. It is
                     // centred when fully visible, then either activated directly or preceded by a
                     // popup, depending on option 2 and pendingMode.
                     if (type == 5) {
                        Hotspot.dialog = dialog;
                        dialog.priority = 1;
                        if (dialog.isFullyVisible()) {
                           // Centring example: left 300, canvas width 240 and dialog width 200
                           // give scrollX 280. A negative y instead aligns the dialog top just
                           // under the tab bar.
                           int scrollX = dialog.left - (THJava.canvas.width - dialog.getWidth() >> 1);
                           int scrollY;
                           if ((scrollY = dialog.top - (THJava.canvas.height - dialog.getHeight2() >> 1)) < 0) {
                              scrollY = dialog.top - TabBar.itemHeight;
                           }

                           THJava.canvas.scrollTo(scrollX, scrollY);
                           dialog.moved = false;
                        }

                        if ((RecordUtil.options & 2) == 2 && RecordUtil.pendingMode != 1) {
                           dialog.activate();
                        } else if (RecordUtil.pendingMode == 1 && !THJava.slotDirty[THJava.activeSlot]) {
                           RecordUtil.pendingMode = 0;
                           TextPopup.openWithTexts(Strings.getString(57), Strings.getString(259), Strings.getString(47), 149, Strings.getString(20), 133, THJava.activeSlot);
                        } else {
                           TextPopup.openWithTexts(Strings.getString(57), Strings.getString(151), Strings.getString(47), 133, THJava.emptyText, 0, THJava.activeSlot);
                        }
                     }
                  }

                  dialog.hotspotA = first;
                  dialog.hotspotB = second;
                  dialog.hotspotC = third;
                  dialog.hotspotD = fourth;
                  continue;
               }
               case 43: {
                  // Adds a history entry. A missing title falls back to the screen title, then to
                  // an empty string, and titles over 25 characters are cut to 22 plus "...".
                  byte[] urlBytes = null;
                  int length;
                  if ((length = readInt()) > 0) {
                     urlBytes = new byte[length];
                     dataReader.readFully(urlBytes);
                  }

                  int titleLength;
                  String title;
                  if ((titleLength = readInt()) > 0) {
                     byte[] titleBytes = new byte[titleLength];
                     dataReader.readFully(titleBytes);
                     title = BitmapFont.decodeUtf8(titleBytes);
                  } else if ((title = screen.getTitle()) == null) {
                     title = "";
                  }

                  if (title.length() > 25) {
                     title = title.substring(0, 22) + "...";
                  }

                  pageManager.addEntry(currentSlot, title, BitmapFont.decodeUtf8(urlBytes));
                  continue;
               }
               case 47: {
                  // Five values and a block are read and dropped to keep the stream aligned.
                  readInt();
                  readInt();
                  readInt();
                  readInt();
                  readInt();
                  int length;
                  if ((length = readInt()) >= 0) {
                     byte[] skipped = new byte[length];
                     dataReader.readFully(skipped);
                  }
                  continue;
               }
               case 71: {
                  // Triangle from three points. The tab bar offset is added to the third y only
                  // after reading, which gives the same result as for the first two points.
                  int x1 = screen.lastPage.left + (readInt() + 1 >> 1);
                  int y1 = screen.lastPage.top + (readInt() + 1 >> 1) + (screen.lastPage.depth == 0 ? TabBar.itemHeight : 0);
                  int x2 = screen.lastPage.left + (readInt() + 1 >> 1);
                  int y2 = screen.lastPage.top + (readInt() + 1 >> 1) + (screen.lastPage.depth == 0 ? TabBar.itemHeight : 0);
                  int x3 = screen.lastPage.left + (readInt() + 1 >> 1);
                  int y3 = screen.lastPage.top + (readInt() + 1 >> 1);
                  int offset = screen.lastPage.depth == 0 ? TabBar.itemHeight : 0;
                  screen.insert(new Shape(x1, y1, x2, y2, x3, y3 + offset, screen.lastPage));
                  continue;
               }
               case 74: {
                  // Input field with a button: a border shape, a field taking 60% of the width,
                  // and a button filling the rest after a 1-pixel gap. Width 100 gives a field of
                  // 60 and a button of 39 at x + 61. A zero label length adds nothing and reads no
                  // value.
                  int x = screen.lastPage.left + (readInt() >> 1);
                  int y = screen.lastPage.top + (readInt() >> 1) + (screen.lastPage.depth == 0 ? TabBar.itemHeight : 0);
                  int width = readInt() >> 1;
                  int height = readInt() >> 1;
                  int length;
                  if ((length = readInt()) > 0) {
                     byte[] label = new byte[length];
                     dataReader.readFully(label);
                     int valueLength = readInt();
                     byte[] value = null;
                     if (valueLength > 0) {
                        value = new byte[valueLength];
                        dataReader.readFully(value);
                     }

                     Shape border = new Shape(x, y, width, height, screen.lastPage);
                     int fieldWidth = width * 60 / 100;
                     if (value == null) {
                        value = "".getBytes();
                     }

                     TextField field;
                     (field = new TextField(x, y, fieldWidth, height, 4, 2, value, screen.lastPage, false, 0, 0, currentSlot)).busy = true;
                     Button button = new Button(x + fieldWidth + 1, y, width - (fieldWidth + 1), height, label, screen.lastPage, 0, 0);
                     button.flags |= 1;
                     button.owner = field;
                     screen.insert(border);
                     screen.insert(field);
                     screen.insert(button);
                  }
                  continue;
               }
               case 75: {
                  // Shows a server message with result action 41. Output gathered so far is moved
                  // ahead of THJava.heldOutput instead of being sent when this run ends.
                  byte[] message = new byte[readInt()];
                  dataReader.readFully(message);
                  if (!Request.isStale(currentSlot, sessionStart)) {
                     if (GameCanvas.activeScreen != null) {
                        GameCanvas.menuOpen = false;
                        GameCanvas.activeScreen.dismiss();
                     }

                     if (pendingOutput.length() > 0) {
                        THJava.heldOutput = pendingOutput + THJava.heldOutput;
                        pendingOutput = "";
                     }

                     TextPopup.openWithTexts(
                           new LocalString(""),
                           new LocalString(message),
                           Strings.getString(149),
                           135,
                           Strings.getString(18),
                           20,
                           currentSlot
                        )
                        .setResult(41);
                  }
                  continue;
               }
               case 77: {
                  // Sub-command 1 stores a string table for a language and version, may request a
                  // start page reload, asks for the key map list when none is saved, and resets
                  // every slot's position. Any other value carries the key map list itself.
                  if (readInt() == 1) {
                     int language = readInt();
                     byte version = (byte)readInt();
                     byte[] strings = new byte[readInt()];
                     dataReader.readFully(strings);
                     Strings.save(strings, language, version);
                     if (currentScreen == null && (RecordUtil.favoritesChanged || pageManager.entries.size() != 0)) {
                        needsReset = 1;
                     }

                     if (History.keyMapSaved.size() == 0) {
                        // Appends the request line <LN 0 10 seed>, which is sent at the end of
                        // this run.
                        pendingOutput = pendingOutput + "<LN 0 10 " + History.keyMapSeed + ">\r\n";
                     }

                     for (int slot = 0; slot < THJava.slotCount; ++slot) {
                        GameState.positions[slot] = 0;
                     }
                     continue;
                  }

                  History.keyMapSeed = (byte)readInt();
                  readInt();
                  byte[] listBytes = new byte[readInt()];
                  dataReader.readFully(listBytes);
                  Vector fields;
                  // Fields come four per entry: key, code, state and flags, so "a|3|1|0" makes one
                  // entry. A parse error stops the rebuild but keeps the entries added so far.
                  int count = (fields = THJava.splitFields(BitmapFont.decodeUtf8(listBytes), "|")).size();

                  try {
                     History.keyMapSaved.removeAllElements();

                     for (int index = 0; index < count; index += 4) {
                        KeyMapEntry entry;
                        (entry = new KeyMapEntry()).key = fields.elementAt(index).toString();
                        entry.code = Integer.valueOf(fields.elementAt(index + 1).toString()).byteValue();
                        entry.state = Integer.valueOf(fields.elementAt(index + 2).toString()).byteValue();
                        entry.flags = Integer.valueOf(fields.elementAt(index + 3).toString()).byteValue();
                        // Option 4 is cleared when the stored language matches this entry's code
                        // but the stored flags are lower than the entry's state.
                        if (Strings.storeLanguage == entry.code && Strings.storeFlags < entry.state) {
                           RecordUtil.options &= ~4;
                        }

                        History.keyMapSaved.addElement(entry);
                     }
                  } catch (Exception e) {
                  }

                  History.refresh();
                  continue;
               }
               case 79: {
                  // Server lists: command 79 fills the history entries (type 0) and command 80 the
                  // page list (type 1). A start page currently showing (screen type 1) is
                  // reloaded.
                  byte[] list = new byte[readInt()];
                  dataReader.readFully(list);
                  loadRecordList(list, 0, pageManager.entries);
                  if (screen != null && screen.type == 1) {
                     needsReset = 1;
                  }
                  continue;
               }
               case 80: {
                  byte[] list = new byte[readInt()];
                  dataReader.readFully(list);
                  loadRecordList(list, 1, History.pageList);
                  if (screen != null && screen.type == 1) {
                     needsReset = 1;
                  }
                  continue;
               }
               case 81: {
                  // Source 0 carries a key list to record and answer through writeDeviceData;
                  // source 1 answers from the stored records. The <DD count length data> line and
                  // any pending prefix go ahead of the other output.
                  String deviceData = null;
                  int source;
                  if ((source = readInt()) == 0) {
                     int length = readInt();
                     byte[] request = new byte[length];
                     dataReader.readFully(request);
                     deviceData = writeDeviceData(request);
                  } else if (source == 1) {
                     deviceData = readDeviceData();
                  }

                  if (deviceData != null) {
                     String header = "";
                     if (deviceData.length() > 0) {
                        header = header + "<DD " + deviceKeyCount + " " + deviceData.length() + " " + deviceData + ">\r\n";
                     }

                     if (THJava.pendingPrefix != null) {
                        header = header + THJava.pendingPrefix;
                        THJava.pendingPrefix = null;
                     }

                     pendingOutput = header + pendingOutput;
                  }
                  continue;
               }
               case 90:
                  // Runs after font records arrive. When any font changed, state is saved, the
                  // caches are rebuilt and BitmapFont.deleteFontRecords runs for the set. An
                  // out-of-memory error first sets the flag that the handler below checks.
                  THJava.pendingDialog = null;
                  if (fontDataChanged) {
                     try {
                        RecordUtil.saveState();
                        initCaches();
                        BitmapFont.deleteFontRecords(RecordUtil.fontSet);
                     } catch (OutOfMemoryError e) {
                        outOfMemory = 1;
                        throw e;
                     }

                     if (currentScreen == null) {
                        needsReset = 1;
                     }
                  }
                  continue;
               case 91:
                  try {
                     // Sets mode for later header commands. Types 0, 1, 3 and 4 read installed
                     // widget data from the stream, type 2 stops the worker, and type 99 marks the
                     // shown screen dirty.
                     int type = readInt();
                     readInt();
                     mode = type;
                     if (type != 0 && type != 1) {
                        if (type == 2) {
                           AppUtils.stopWorker();
                           ActionItem.lastClicked = null;
                        } else if (type == 3 || type == 4) {
                           Input.flagsBySlot[currentSlot] |= 0x8000;
                           InstalledWidget.readStream(dataReader);
                        }
                     } else {
                        Input.flagsBySlot[currentSlot] |= 0x8000;
                        InstalledWidget.readStream(dataReader);
                     }

                     if (type == 99) {
                        currentScreen.dirty = true;
                     }
                     continue;
                  } catch (Exception e) {
                     // A failure while an empty start page widget list (screen 35) is focused
                     // switches it to screen 34 and clears the installed widgets.
                     if ((Input.flagsBySlot[currentSlot] & 1) != 0 && HistoryPage.focused != null
                           && HistoryPage.focused.screenId == 35 && HistoryPage.focused.empty) {
                        InstalledWidget.activeCount = 0;
                        InstalledWidget.activeWidgets = null;
                        HistoryPage.focused.screenId = 34;
                        HistoryPage.repaintNeeded = true;
                        HistoryPage.dirty = true;
                        HistoryPage.pollInput();
                     }
                     continue;
                  }
               case 97: {
                  // Queues asset loads of (name, extra, slot, type) on a single loader thread,
                  // started on first use. This command ends the run once all requests are queued.
                  int count = readInt();
                  if (AssetLoader.instance == null) {
                     Thread thread = new Thread(new AssetLoader());
                     thread.start();
                     Thread.yield();
                  }

                  for (int index = 0; index < count; ++index) {
                     int nameLength = readInt();
                     byte[] nameBytes = new byte[nameLength];
                     dataReader.readFully(nameBytes);
                     String name = BitmapFont.decodeUtf8(nameBytes);
                     int extraLength = readInt();
                     extraData = null;
                     if (extraLength > 0) {
                        byte[] extraBytes = new byte[extraLength];
                        dataReader.readFully(extraBytes);
                        extraData = BitmapFont.decodeUtf8(extraBytes);
                     }

                     int typeLength = readInt();
                     String type = "";
                     if (typeLength > 0) {
                        byte[] typeBytes = new byte[typeLength];
                        dataReader.readFully(typeBytes);
                        type = BitmapFont.decodeUtf8(typeBytes);
                     }

                     // Flags 32 and 16384 mark the slot as having loads outstanding; command 98
                     // clears both.
                     Input.flagsBySlot[currentSlot] |= 32;
                     Input.flagsBySlot[currentSlot] |= 16384;
                     String[] request = new String[]{name, extraData, "" + currentSlot, type};
                     AssetLoader.instance.load(request);
                  }

                  return elapsedTicks;
               }
               case 99: {
                  // Stores a key map block in its own record store named keyMap<set>_<index>, so
                  // set 1 and index 3 give keyMap1_3. Failures are ignored, but the store is
                  // closed either way.
                  int set = readInt();
                  int index = readInt();
                  int length;
                  byte[] keyMap = new byte[length = readInt()];
                  dataReader.readFully(keyMap);
                  RecordStore store = null;

                  try {
                     (store = RecordUtil.openStore("keyMap" + set + "_" + index, true, true))
                        .addRecord(keyMap, 0, length);
                  } catch (Exception e) {
                  } finally {
                     RecordUtil.closeStore(store);
                  }
                  continue;
               }
               case 100:
                  // Chooses the frame used to position the next text field commands, 4 and 6.
                  frameId = readInt();
                  continue;
               case 106: {
                  // Image table for a history page. A non-negative Cursor.position replaces that
                  // page's runs in pageData. Otherwise the table goes to pageManager entries whose
                  // indices are packed 16 bits at a time into the negative value, so 0xFFFF0003
                  // updates entry 3 and then reaches -1.
                  byte[][][] images = readByteTable(dataReader);
                  int target;
                  if ((target = Cursor.position) >= 0) {
                     History.pageData.removeElementAt(target * 3 + 2);
                     History.pageData.insertElementAt(images, target * 3 + 2);
                     History.refresh();
                  } else {
                     // A negative target packs up to two entry indices, one per 16 bits.
                     for (; target != -1; target = target >> 16 | 0xffff0000) {
                        ((HistoryEntry)pageManager.entries.elementAt(target & 0xffff)).records = images;
                     }

                     History.dirty = true;
                  }

                  // A focused start page tab of type 2 is redrawn with the new images.
                  if ((Input.flagsBySlot[currentSlot] & 1) != 0 && HistoryPage.focused != null && HistoryPage.focused.type == 2) {
                     HistoryPage.dirty = true;
                     HistoryPage.repaintNeeded = true;
                     HistoryPage.pollInput();
                  }
                  continue;
               }
               default:
                  continue;
               }
            }
         } catch (IOException e) {
            // EOFException marks the normal end of the stream; other I/O errors propagate.
            if (!(e instanceof EOFException)) {
               throw e;
            }
         } catch (OutOfMemoryError e) {
            // Out of memory during an image (command 12) propagates, since that handler already
            // showed an alert. Otherwise an alert is shown and memory freed, with freeMemory(1)
            // following only when freeMemory(0) reports false after a command 90 failure. Command
            // 90 also deletes the set's font records.
            if (command == 12) {
               throw e;
            }

            THJava.showAlert(THJava.outOfMemoryText, null);
            if (!GameCanvas.freeMemory(0) && outOfMemory != 0) {
               GameCanvas.freeMemory(1);
            } else {
               outOfMemory = 0;
            }

            if (command == 90) {
               BitmapFont.deleteFontRecords(RecordUtil.fontSet);
            }
         } catch (Exception e) {
            // Any other exception ends the run quietly with the current ticks.
            return elapsedTicks;
         } finally {
            // Nested readers still open when the run ends are closed here.
            if (this.nestingDepth != 0) {
               dataReader.endNested();
               dataReader.release();
               this.nestingDepth = 0;
            }

            // Colour indices are only valid within one run.
            if (this.colorCache != null) {
               this.colorCache.removeAllElements();
            }

            // needsReset reloads the start page only when the active slot is on it, using the tab
            // stored in activeSlotMask.
            if (needsReset != 0) {
               if ((Input.flagsBySlot[THJava.activeSlot] & 1) != 0) {
                  Request.showStartPage(activeSlotMask >> (THJava.activeSlot << 1) & 3, false);
               }
            } else if (screen != null && (screen.firstPage == null || screen.firstPage.elements.size() < 7)) {
               // Give a sparse page at least a frame and a white background.
               int width = THJava.canvas.getBuffer().getWidth();
               int height = THJava.canvas.getBuffer().getHeight();
               // A page without a root frame gets one the size of the buffer.
               if (screen.firstPage == null) {
                  screen.contentWidth = width;
                  screen.contentHeight = height;
                  Alert frame;
                  (frame = new Alert(0, 0, 0, width, height, width, height, 0)).kind = 1;
                  screen.insert(frame);
               }

               int size = screen.firstPage.elements.size();
               int index;
               // Looks for any Shape among the root frame's elements. If none is found, nothing
               // paints a background, so a white fill and a full-size shape are added.
               for (index = 0; index < size && !(screen.firstPage.elements.elementAt(index) instanceof Shape); ++index) {
               }

               if (size == index) {
                  screen.insert(new ColorFill(16777215));
                  screen.insert(new Shape(0, 0, width, height, screen.lastPage));
               }
            }

            // The active slot ends up showing the page this run built, even after an error.
            if (THJava.activeSlot == currentSlot && screen != null) {
               currentScreen = screen;
            }

            // All output gathered during the run is sent at once, as a command on the current
            // slot.
            if (pendingOutput.length() > 0) {
               THJava.sendCommand(currentSlot, pendingOutput, 2);
            }

            // After a font out-of-memory failure, the status line is reset and state is saved.
            if (outOfMemory != 0) {
               THJava.showStatus("", 6);
               RecordUtil.saveState();
            }
         }

         return elapsedTicks;
      } catch (Throwable thrown) {
         // Passes checked exceptions, such as I/O errors, out of this method without a throws
         // clause.
         throw rethrow(thrown);
      }
   }

   /**
    * Reads a 2-byte big-endian length, then that many bytes into RecordUtil.deviceBytes, and saves
    * them; bytes 0x01 0x02 mean 258. A zero length keeps the old bytes, and errors are ignored.
    */
   private static void readDataBlock() {
      try {
         int length;
         if ((length = (dataReader.readByte() & 0xFF) << 8 | dataReader.readByte() & 0xFF) > 0) {
            RecordUtil.deviceBytes = new byte[length];
            dataReader.readFully(RecordUtil.deviceBytes);
            RecordUtil.saveState();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Starts, or prompts for, a background request. Commands 1 and 2 need a non-empty history whose
    * last entry is not of type 2; otherwise a popup appears instead, with action 202 for command
    * 1.
    */
   public static void handleCommand(int command) {
      int size = pageManager.entries.size();
      if (command != 1 && command != 2
         || size != 0 && ((HistoryEntry)pageManager.entries.elementAt(size - 1)).type != 2) {
         switch(command) {
            case 0:
            case 1:
            case 3:
            case 13:
               // Commands 1, 3 and 13 first read a device data block from the stream. Command 13
               // then behaves as 0, so the actions are 5 for 0 and 13, 6 for 1 and 7 for 3.
               if (command != 0) {
                  readDataBlock();
               }

               if (command == 13) {
                  command = 0;
               }

               startCommandThread(command, (byte)(command == 0 ? 5 : (command == 1 ? 6 : 7)));
               return;
            case 2:
               // Without media support, commands 2 and 4 only show a popup.
               if (THJava.supportsMedia) {
                  new ScrollableMenu(
                     new LocalString[]{Strings.getString(50), Strings.getString(5)},
                     Strings.getString(312),
                     0,
                     39,
                     THJava.activeSlot
                  ).onShow();
                  return;
               }

               TextPopup.open(Strings.getString(57), Strings.getString(319), 1, 0, 0, THJava.activeSlot);
               return;
            case 4:
               if (THJava.supportsMedia) {
                  Downloader.enqueue(History.downloadQueue);
                  Downloader.open((byte)4, THJava.activeSlot);
                  return;
               }

               TextPopup.open(Strings.getString(57), Strings.getString(319), 1, 0, 0, THJava.activeSlot);
               return;
            case 7:
               // Command 7 starts its request only when Request.skipBlock succeeds.
               if (Request.skipBlock(dataReader)) {
                  startCommandThread(command, (byte)8);
                  return;
               }
               break;
            case 10:
               RecordUtil.deviceBytes = null;
               startCommandThread(command, (byte)11);
               return;
            case 14:
               readDataBlock();
               startCommandThread(command, (byte)8);
               break;
            default:
               break;
         }

      } else {
         TextPopup.open(Strings.getString(57), Strings.getString(244), 1, command == 1 ? 202 : 0, 0, THJava.activeSlot);
      }
   }

   /**
    * Builds a Request whose header ends in <FD n, where n counts one byte, the payload and four
    * more; a 1-byte body gives <FD 6. The request is registered for the active slot and run on its
    * own thread.
    */
   private static void startCommandThread(int command, byte action) {
      try {
         Request request = null;
         DataInputStream stream = null;
         if (command != 0 && command != 1) {
            if (command == 3 || command == 7 || command == 10 || command == 14) {
               byte[] header;
               if (command != 7 && command != 14) {
                  // Commands 3 and 10 send no body, so n is 5.
                  header = "<MC>\r\n<FN 4 fvrt>\r\n<FD 5 ".getBytes();
               } else {
                  byte[] body;
                  (body = new byte[1])[0] = (byte)(command == 7 ? 2 : 5);
                  stream = new DataInputStream(new ByteArrayInputStream(body));
                  header = "<MC>\r\n<FN 4 fvrt>\r\n<FD 6 ".getBytes();
               }

               // The total counts one byte, the 9-character closing text >\r\n<BW>\r\n, four bytes
               // and any body.
               int length = 1 + ">\r\n<BW>\r\n".length() + 4;
               int available = stream != null ? stream.available() : 0;
               request = new Request(stream, header, length + available);
            }
         } else {
            // Command 1 sends the favourites and command 0 the stored device bytes. The payload
            // length is kept in pendingLength.
            pageManager.pendingLength = command == 1 ? Request.writeFavourites(null) : (RecordUtil.deviceBytes != null ? RecordUtil.deviceBytes.length : 0);
            int length = 1 + pageManager.pendingLength + 4;
            byte[] header = ("<MC>\r\n<FN 4 fvrt>\r\n<FD " + length + " ").getBytes();
            int total = length + ">\r\n<BW>\r\n".length();
            request = new Request(null, header, total);
         }

         // Commands outside 0, 1, 3, 7, 10 and 14 leave request null. The resulting exception is
         // caught below, and no thread starts.
         request.action = action;
         // The id carries the slot in both halves, so slot 2 gives 0x20002.
         request.id = THJava.activeSlot << 16 & -65536 | THJava.activeSlot;
         Request.requests[THJava.activeSlot] = request;
         request.started = true;
         new Thread(request).start();
      } catch (Exception e) {
      }

   }

   /**
    * Compares versions as a single major digit, a dot and a minor number, where the app's minor
    * ends at its second dot. Latest "1.12" against app "1.3.4" gives 12 > 3, so true; a higher
    * major always counts as newer.
    */
   public static boolean isUpdateAvailable() {
      if (latestVersion != null && updateUrl != null) {
         int latestMajor = Integer.parseInt(latestVersion.substring(0, 1));
         int latestMinor = Integer.parseInt(latestVersion.substring(2));
         int minorEnd = appVersion.indexOf(".", 2) < 0 ? appVersion.length() : appVersion.indexOf(".", 2);
         int appMajor = Integer.parseInt(appVersion.substring(0, 1));
         int appMinor = Integer.parseInt(appVersion.substring(2, minorEnd));
         if (latestMajor == appMajor && latestMinor > appMinor || latestMajor > appMajor) {
            return true;
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Builds the notice from two localized strings around the version. The update address is kept
    * in pendingMessage for the popup's action 110.
    */
   public static void showUpdateAlert() {
      LocalString message = Strings.getString(95);
      message = LocalString.concat(message, new LocalString(latestVersion));
      message = LocalString.concat(message, Strings.getString(96));
      pendingMessage = updateUrl;
      TextPopup.open(Strings.getString(57), message, 3, 110, 111, THJava.activeSlot).firstText = Strings.getString(194);
   }

   private static boolean checkUpdate() {
      if (isUpdateAvailable()) {
         showUpdateAlert();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Only one clip is kept, so a second save before restoreClip overwrites the first.
    */
   public static void saveClip() {
      savedClipX = graphics.getClipX();
      savedClipY = graphics.getClipY();
      savedClipWidth = graphics.getClipWidth();
      savedClipHeight = graphics.getClipHeight();
   }

   public static void restoreClip() {
      graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
   }

   /**
    * Rebuilds the three page fonts, the tab font and the size markers from BitmapFont.getSizes,
    * and shares the menu fonts with menus and popups. The whole rebuild is bracketed by
    * AppUtils.acquire(0) and release(0).
    */
   public static void initCaches() {
      AppUtils.acquire(0);
      smallMarker = null;
      mediumMarker = null;
      largeMarker = null;
      BitmapFont.clearCache();
      System.gc();
      int[] sizes = BitmapFont.getSizes();
      smallBitmapFont = new BitmapFont(sizes[0], 0, alphaMode);
      mediumBitmapFont = new BitmapFont(sizes[1], 0, alphaMode);
      largeBitmapFont = new BitmapFont(sizes[2], 0, alphaMode);
      byte fourthIndex = 2;
      // Screens 160 pixels wide or less use the medium size for the tab font.
      if (THJava.canvas.width <= 160) {
         fourthIndex = 1;
      }

      tabFont = new BitmapFont(sizes[fourthIndex], 0, alphaMode);
      activeFont = smallBitmapFont;
      MenuBar.smallFont = MenuBar.createFont(0);
      MenuBar.labelFont = MenuBar.createFont(1);
      if (MenuBar.instance != null) {
         MenuBar.instance.updateLayout();
      }

      ScrollableMenu.menuFont = MenuBar.smallFont;
      ScrollableMenu.titleFont = MenuBar.labelFont;
      TextPopup.lineFont = MenuBar.smallFont;
      TextPopup.textFont = MenuBar.labelFont;
      smallMarker = new FontMarker(sizes[0]);
      mediumMarker = new FontMarker(sizes[1]);
      largeMarker = new FontMarker(sizes[2]);
      cacheSizes = sizes;
      AppUtils.release(0);
   }

   /**
    * Counts history entries with no folder or the filtered folder, takes the larger of that plus
    * the folders and the visit count, and adds 10 spare rows of lineHeight + 10. With 5 visible, 2
    * folders, 3 visits and lineHeight 12 this gives 17 rows, 374 pixels, plus thumbnails, tab bar
    * and 30. The result is never below the buffer height.
    */
   public static int computeScreenHeight() {
      int bufferHeight = THJava.canvas.getBuffer().getHeight();
      int visible = 0;
      int size = pageManager.entries.size();
      int pendingSize = pageManager.visits.size();
      int lineHeight = getFont(2, false).getHeight(0);

      HistoryEntry entry;
      for (int index = 0; index < size; ++index) {
         if ((entry = (HistoryEntry)pageManager.entries.elementAt(index)) != null && (entry.folder == null || "".equals(entry.folder) || entry.folder.equals(HistoryPage.filterText))) {
            ++visible;
         }
      }

      int rows = Math.max(visible + pageManager.folders.size(), pendingSize);
      rows += 10;
      return Math.max(rows * (lineHeight + 10) + (HistoryPage.showThumbnails ? lineHeight * History.pageData.size() / 3 : 0) + TabBar.itemHeight + 30, bufferHeight);
   }

   /**
    * Builds the caches only if any of the three page fonts is missing.
    */
   static void ensureCaches() {
      if (smallBitmapFont == null || mediumBitmapFont == null || largeBitmapFont == null) {
         initCaches();
      }

   }

   /**
    * Maps ticks onto the share of the bar not already filled. Base 20, total 50 and 30 ticks give
    * 30 * 80 / 50 = 48, capped at 80.
    */
   private void updateElapsed(int total) {
      int remaining = 100 - THJava.midlet.loading.baseProgress[currentSlot];
      int progress;
      if ((progress = (int)(elapsedTicks * (long)remaining / (long)total)) > remaining) {
         progress = remaining;
      }

      THJava.midlet.setProgress(currentSlot, progress);
      this.lastTick = elapsedTicks;
   }

   /**
    * Stores the canvas scroll relative to its offset, and the content size, adding the tab bar
    * height outside display mode 0.
    */
   public static void saveViewOrigin() {
      originX = THJava.canvas.scrollX - THJava.canvas.offsetX;
      originY = THJava.canvas.scrollY - THJava.canvas.offsetY;
      viewWidth = THJava.canvas.contentWidth;
      viewHeight = THJava.canvas.contentHeight;
      if (THJava.canvas.displayMode != 0) {
         viewHeight += TabBar.itemHeight;
      }

   }

   /**
    * Builds a blank page the size of the buffer, with a root frame, a white fill and a full-size
    * shape, named and titled from localized strings.
    */
   static Document createEmptyScreen() {
      Document screen = new Document((byte) 0);
      int width = THJava.canvas.bufferWidth;
      int height = THJava.canvas.bufferHeight;
      screen.contentWidth = width;
      screen.contentHeight = height;
      screen.name = Strings.getString(141).toString();
      screen.title = Strings.getString(57).toString();
      screen.tiles = Strings.getString(57).getStyled();
      screen.data = null;
      Alert frame;
      (frame = new Alert(0, 0, 0, width, height, width, height, 0)).kind = 1;
      screen.insert(frame);
      screen.insert(new ColorFill(16777215));
      screen.insert(new Shape(0, 0, width, height, screen.lastPage));
      return screen;
   }

   /**
    * Builds the start page for the active slot. It saves the old page's scroll into its session,
    * records the tab in activeSlotMask, then lays out the toolbar, two divider lines and three tab
    * headers over a white background.
    */
   static void switchToSlot(int tab) {
      Document previous = currentScreen;
      currentScreen = null;
      slotStarted[THJava.activeSlot] = false;
      // A slot replaying stored data (flag 8192) restores its own font set and cursor. A stored x
      // of 0xffff means none and becomes -1.
      if (THJava.supportsMedia && (Input.flagsBySlot[THJava.activeSlot] & 8192) != 0) {
         RecordUtil.fontSet = Input.replacedFontSets[THJava.activeSlot];
         initCaches();
         if ((THJava.cursorX = Input.positions[THJava.activeSlot] & 0xffff) == 65535) {
            THJava.cursorX = -1;
         }
      }

      // Two bits per slot hold the selected tab.
      activeSlotMask = (byte)(activeSlotMask &= ~(3 << (THJava.activeSlot << 1)));
      // For slot 1 and tab 2, bits 2 and 3 are cleared above, then (2 & 3) << 2 = 8 is set.
      activeSlotMask = (byte)(activeSlotMask | (tab & 3) << (THJava.activeSlot << 1) & 3 << (THJava.activeSlot << 1));
      if (Input.slotPlayers[THJava.activeSlot] != null) {
         Input.slotPlayers[THJava.activeSlot].setValue("stop");
         Dialog.shown = false;
         Input.slotPlayers[THJava.activeSlot].dismiss();
         Input.slotPlayers[THJava.activeSlot] = null;
      }

      if (!THJava.keepState) {
         THJava.flushState();
      }

      ensureCaches();
      THJava.tabBar = new TabBar(THJava.canvas.width, 0);
      GameCanvas canvas = THJava.canvas;
      GameCanvas.barOffset = TabBar.itemHeight - (-canvas.offsetY + canvas.scrollY);
      GameState.positions[THJava.activeSlot] = 0;
      int top = TabBar.itemHeight;
      Input.flagsBySlot[THJava.activeSlot] |= 16;
      THJava.favouritesCount = 0;
      THJava.favouritesMode = 0;
      // Off the start page, a displayed slot saves the old page's scroll and size into its pending
      // or current session, so returning to it can restore them.
      if ((Input.flagsBySlot[THJava.activeSlot] & 1) == 0) {
         if ((Input.flagsBySlot[THJava.activeSlot] & 2) != 0 && (Input.getEntry(THJava.activeSlot, THJava.cursorX) != null || Input.slotPending[THJava.activeSlot] != null)) {
            Input session;
            if (Input.slotPending[THJava.activeSlot] != null) {
               session = Input.slotPending[THJava.activeSlot];
            } else {
               session = Input.getEntry(THJava.activeSlot, THJava.cursorX);
            }

            if (previous != null && previous.firstPage != null) {
               session.scrollX = previous.firstPage.getScrollX() + THJava.canvas.scrollX;
               session.scrollY = previous.firstPage.getScrollY() + THJava.canvas.scrollY;
               session.width = THJava.canvas.contentWidth;
               session.height = THJava.canvas.contentHeight;
               if (canvas.displayMode != 0) {
                  // Outside display mode 0, the tab bar height is taken off y, which is then
                  // clamped at 0.
                  session.scrollY -= TabBar.itemHeight;
                  session.scrollY = session.scrollY < 0 ? 0 : session.scrollY;
               }

               previous.clearImages();
            }
         }

         Input.setHistoryPos(THJava.activeSlot, -1);
      } else {
         THJava.favouritesCount = 0;
         THJava.favouritesMode = 0;
      }

      GameCanvas.scrollStep = 0;
      GameCanvas.focusedItem = null;
      String title = "";
      byte[] data = null;
      // The old page's name, title and icon carry over unless the slot was replaying stored data.
      if (previous != null && (Input.flagsBySlot[THJava.activeSlot] & 8192) == 0 && previous != null) {
         pageTitles[THJava.activeSlot] = previous.getName();
         title = previous.title;
         data = previous.data;
      }

      Input.flagsBySlot[THJava.activeSlot] &= ~8192;
      colorCount = 0;
      if ((Input.flagsBySlot[THJava.activeSlot] & 1) == 0) {
         lastDisplayMode = (byte)THJava.canvas.displayMode;
      }

      THJava.canvas.setLayer(0);
      activeFont = getFont(1, false);
      currentScreen = new Document((byte) 1);
      // Sets flags 1 and 2, marking the slot as on the start page and displayed, and clears flag
      // 128.
      Input.flagsBySlot[THJava.activeSlot] |= 3;
      Input.flagsBySlot[THJava.activeSlot] &= 0xff7f;
      if ((Input.flagsBySlot[THJava.activeSlot] & 1024) != 0) {
         THJava.midlet.postEvent(THJava.activeSlot, 97);
      }

      if (THJava.canvasDirty) {
         THJava.resetLayout();
      }

      if ((GameCanvas.flags & 2) < 2) {
         THJava.canvas.snapshot();
      }

      int pageWidth = THJava.canvas.width;
      int pageHeight = computeScreenHeight();
      int lineHeight = getFont(2, false).getHeight(0);
      currentScreen.contentWidth = pageWidth;
      currentScreen.contentHeight = pageHeight;
      if (pageTitles[THJava.activeSlot] != null) {
         currentScreen.name = pageTitles[THJava.activeSlot];
         currentScreen.title = title;
         currentScreen.data = data;
      }

      int width = THJava.canvas.getBuffer().getWidth();
      int height = THJava.canvas.getBuffer().getHeight();
      Alert frame;
      (frame = new Alert(0, 0, 0, width, height, pageWidth, pageHeight, 0)).kind = 1;
      currentScreen.insert(frame);
      ColorFill white = new ColorFill(16777215);
      currentScreen.insert(white);
      Shape background = new Shape(0, 0, pageWidth, pageHeight, currentScreen.lastPage);
      currentScreen.insert(background);
      // The toolbar row starts 14 pixels below the tab bar. The dark divider sits 8 pixels under
      // the toolbar's bottom, with the light one just below it.
      top += 14;
      int y = top + (buildToolbar(frame, top, true) + 4);
      ColorFill gray = new ColorFill(8421504);
      ColorFill lightGray = new ColorFill(12632256);
      currentScreen.insert(gray);
      Shape darkLine = new Shape(0, y + 4, THJava.canvas.width, 1, currentScreen.lastPage);
      currentScreen.insert(darkLine);
      currentScreen.insert(lightGray);
      Shape lightLine = new Shape(0, y + 5, THJava.canvas.width, 1, currentScreen.lastPage);
      currentScreen.insert(lightLine);
      y += 10;
      // The three tab headers share the buffer width: 240 gives 80 each, with the first two 2
      // pixels narrower to leave a gap.
      int tabWidth = width / 3;
      // Packs the element count and the order count, each plus 3 for the tabs about to be added,
      // into the low and high 16 bits.
      int counts = currentScreen.firstPage.elements.size() + 3 | currentScreen.firstPage.order.size() + 3 << 16 & -65536;
      HistoryPage firstTab;
      (firstTab = new HistoryPage(0, y, tabWidth - 2, lineHeight + 6, (byte)0, tab == 0, counts, frame)).kind = 1;
      currentScreen.insert(firstTab);
      int left = tabWidth;
      HistoryPage secondTab;
      (secondTab = new HistoryPage(left, y, tabWidth - 2, lineHeight + 6, (byte)2, tab == 2, counts, frame)).kind = 1;
      currentScreen.insert(secondTab);
      HistoryPage thirdTab;
      (thirdTab = new HistoryPage(left + tabWidth, y, tabWidth, lineHeight + 6, (byte)1, tab == 1, counts, frame)).kind = 1;
      currentScreen.insert(thirdTab);
      // A focused start page tab of type 1 gets the slot's saved screen id, or 34 when none is
      // saved, plus its pending handler.
      if (HistoryPage.focused != null && HistoryPage.focused.type == 1) {
         HistoryPage.focused.screenId = slotFlags[THJava.activeSlot] == 0 ? 34 : (int)slotFlags[THJava.activeSlot];
         HistoryPage.focused.pendingItem = slotHandlers[THJava.activeSlot];
      }

      HistoryPage.pollInput();
      GameCanvas.repaintAll();
      THJava.finishLayout();
      THJava.canvas.setRepaint(false);
   }

   /**
    * Lays out the address field, search field and go button in one row, and returns the address
    * field's height. With onScreen they are added to currentScreen; otherwise they are kept on the
    * midlet. Width 240 gives available 228, go 22, search 68 and address 136, with the go button
    * at 212.
    */
   static int buildToolbar(Alert frame, int top, boolean onScreen) {
      int available;
      int goWidth = Math.min(Math.max((available = THJava.canvas.width - 12) / 10, 19), 25);
      // More than one search page widens the go button by 9 pixels.
      if (History.pageList.size() > 1) {
         goWidth += 9;
      }

      int searchWidth;
      int addressWidth = (searchWidth = (available - goWidth) / 3) << 1;
      TextField address;
      (address = new TextField(4, top, addressWidth, 0, 0, 2, BitmapFont.toUtf8Bytes("www."), currentScreen.lastPage, false, 0, 0, THJava.activeSlot))
         .kind = 1;
      if (onScreen) {
         currentScreen.insert(address);
         HistoryPage.panel = address;
      } else {
         THJava.midlet.addressField = address;
      }

      TextField search;
      (search = new TextField(addressWidth + 8, top, searchWidth, 0, 6, 2, BitmapFont.toUtf8Bytes(""), currentScreen.lastPage, false, 0, 0, THJava.activeSlot))
         .kind = 1;
      if (onScreen) {
         currentScreen.insert(search);
      } else {
         THJava.midlet.searchField = search;
      }

      ActionItem go;
      (go = new ActionItem(addressWidth + 8 + searchWidth, top, goWidth, address.getHeight2(), null, frame, THJava.emptyText, THJava.canvas.goIcon, false, false)).kind2 = 4;
      go.kind = 1;
      go.setBitmapFont(2, false);
      go.setBackground(11066600);
      if (onScreen) {
         currentScreen.insert(go);
         currentScreen.icon = go;
      } else {
         // Off screen, the button is moved down 5 pixels and made 5 pixels taller.
         go.top += 5;
         go.setHeight(go.getHeight2() + 5);
         THJava.midlet.goButton = go;
      }

      return address.getHeight2();
   }

   public static void setDataReader(Decompressor reader) {
      dataReader = reader;
   }

   public static Decompressor getDataReader() {
      return dataReader;
   }

   /**
    * Same encoding as readVarInt, over a plain stream. At end of stream read returns -1, whose
    * byte has the high bit set, so the loop stops.
    */
   static final int readVarIntStream(InputStream stream) {
      try {
         int value = 0;

         byte part;
         do {
            part = (byte)stream.read();
            value = value << 7 | part & 127;
         } while((part & 128) == 0);

         return value;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Parses a 4-byte big-endian version followed by varint-framed entries. Type 0 replaces the
    * server entries (type 2) in the history list and first reads a colour and a title; type 1
    * replaces the page list. The version is recorded even on failure, as 0.
    */
   private static void loadRecordList(byte[] bytes, int type, Vector list) {
      int version = 0;

      try {
         version = bytes[0] << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
         ByteArrayInputStream stream = new ByteArrayInputStream(bytes, 4, bytes.length - 4);
         if (type == 0) {
            for (int index = list.size() - 1; index >= 0; --index) {
               if (((HistoryEntry)list.elementAt(index)).type == 2) {
                  list.removeElementAt(index);
               }
            }

            History.serverListTitle = "";
            // A zero colour means there is no server list. The finally block still records the
            // version and saves.
            if ((History.serverListColor = readVarIntStream(stream)) == 0) {
               return;
            }

            int titleLength;
            if ((titleLength = readVarIntStream(stream)) > 0) {
               byte[] title = new byte[titleLength];
               stream.read(title);
               History.serverListTitle = BitmapFont.decodeUtf8(title);
            } else {
               History.serverListTitle = "";
            }
         }

         int count = readVarIntStream(stream);
         if (type == 1) {
            History.pageList.removeAllElements();
            if (count > 0) {
               History.currentPageIndex = 0;
            } else {
               History.currentPageIndex = -1;
            }
         }

         for (int index = 0; index < count; ++index) {
            HistoryEntry entry = new HistoryEntry();
            byte[] name = new byte[readVarIntStream(stream)];
            stream.read(name);
            entry.name = BitmapFont.decodeUtf8(name);
            if (type == 0) {
               byte[] text = new byte[readVarIntStream(stream)];
               stream.read(text);
               entry.url = BitmapFont.decodeUtf8(text);
               entry.type = 2;
            }

            entry.id = readVarIntStream(stream);
            entry.data = new byte[readVarIntStream(stream)];
            stream.read(entry.data);
            // Entries are inserted from the front in stream order, so they end up ahead of entries
            // already in the list.
            list.insertElementAt(entry, index);
         }
      } catch (Exception e) {
         version = 0;
      } finally {
         if (type == 0) {
            History.serverListVersion = version;
            History.dirty = true;
            pageManager.save();
         }

         if (type == 1) {
            History.searchListVersion = version;
            History.refresh();
         }

      }

   }

   /**
    * Reads back what writeDeviceData stored: record 1 holds the key count, and each later record a
    * property name or a blank. Values are looked up again and joined as ~v1~v2~. A store with one
    * record or none yields an empty string.
    */
   static String readDeviceData() {
      String result = "";

      try {
         RecordStore store;
         int count;
         if ((count = (store = RecordUtil.openStore("devicedata", true, false)).getNumRecords()) > 1) {
            result = "~";
            deviceKeyCount = Integer.parseInt(new String(store.getRecord(1)));

            for (int index = 2; index <= count; ++index) {
               String value;
               // A blank record trims to empty and stays empty. A property that is absent, or is
               // the text "null", also becomes empty.
               if ((value = new String(store.getRecord(index)).trim()).length() > 0) {
                  value = System.getProperty(value);
                  if (value == null || value.equals("null")) {
                     value = "";
                  }
               }

               result = result + value + "~";
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

      if (result == null) {
         result = "";
      }

      return result;
   }

   /**
    * Parses a 4-byte key count and a ~-delimited key list, stores a count record and then one
    * record per answered key, and returns ~value~value~. Keys joined by '|' are alternatives: the
    * first with a non-empty value wins and the rest up to '~' are skipped. The key just before '~'
    * is always recorded, as a blank when missing.
    */
   private static String writeDeviceData(byte[] bytes) {
      String result = "";
      RecordStore store = null;

      try {
         int keyCount = bytes[0] << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
         result = "~";
         String request = new String(bytes, 4, bytes.length - 4);
         int done = 0;
         int length = request.length();
         // A list that does not both start and end with '~' returns null, which command 81 treats
         // as no answer.
         if (request.charAt(length - 1) != '~' || request.charAt(0) != '~') {
            return null;
         }

         String remaining = request.substring(request.indexOf(126) + 1);
         store = RecordUtil.openStore("devicedata", true, true);
         byte[] countBytes = Integer.toString(keyCount).getBytes();
         store.addRecord(countBytes, 0, countBytes.length);
         deviceKeyCount = keyCount;

         // Keys are separated by '|' (optional) or '~' (required).
         while(done == 0) {
            // Tracing "~a|b~c~" with only b and c set: a is dropped at its '|', b answers and the
            // scan moves past the '~', then c answers. The result is ~B~C~, and records b and c
            // are stored.
            int optionalEnd = remaining.indexOf(124);
            int requiredEnd;
            if ((requiredEnd = remaining.indexOf(126)) == -1 && optionalEnd == -1) {
               break;
            }

            String key;
            String property;
            if (optionalEnd != -1 && optionalEnd < requiredEnd) {
               if ((property = System.getProperty(key = remaining.substring(0, optionalEnd))) != null && (property.equals("null") || property.equals(""))) {
                  property = null;
               }
            } else if ((property = System.getProperty(key = remaining.substring(0, requiredEnd))) == null || property.equals("null")) {
               property = " ";
            }

            if (property != null) {
               byte[] record;
               if (property.equals(" ")) {
                  record = property.getBytes();
               } else {
                  record = key.getBytes();
               }

               store.addRecord(record, 0, record.length);
               result = result + property.trim() + "~";
               optionalEnd = requiredEnd;
            }

            // Advances past the separator just used. done is set once the tracked length is used
            // up.
            if (optionalEnd + 1 >= length) {
               done = 1;
            } else {
               length -= optionalEnd + 1;
               remaining = remaining.substring(optionalEnd + 1);
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
         RecordUtil.closeStore(store);
      }

      return result;
   }

   /**
    * getFont then returns null until initCaches or ensureCaches runs.
    */
   public static void clearCaches() {
      smallBitmapFont = null;
      mediumBitmapFont = null;
      largeBitmapFont = null;
      activeFont = null;
   }

   /**
    * Handles commands that read data without adding elements. A true result tells runScript to
    * stop after this command.
    */
   private boolean executeCommand(int command) {
      switch(command) {
         case 0: {
            int length = readInt();
            byte[] prefs = new byte[length];
            dataReader.readFully(prefs);
            // The block is applied only if the next varint equals AppUtils.computeChecksum of it.
            // Commands 21 and 32 follow the same rule.
            if (readInt() == AppUtils.computeChecksum(prefs)) {
               THJava.midlet.storePrefs(prefs);
            }
            break;
         }
         case 2: {
            // Font data: set, pack and font id. A non-zero id stores the data in its own record
            // store, FontData<id> or FontDatalpk<pack>_<id>, so pack 3 and id 7 give
            // FontDatalpk3_7. A zero id only notes whether the set changed.
            int fontSet = readInt();
            byte pack = (byte)readInt();
            int fontId;
            if ((fontId = readInt()) != 0) {
               fontDataChanged = true;
               int length;
               byte[] fontData = new byte[length = readInt()];
               dataReader.readFully(fontData);
               RecordStore store = null;
               String storeName;
               if (pack == 0) {
                  storeName = "FontData" + fontId;
               } else {
                  storeName = "FontDatalpk" + pack + "_" + fontId;
               }

               try {
                  (store = RecordUtil.openStore(storeName, true, true)).addRecord(fontData, 0, length);
                  if (pack > 0) {
                     markPackLoaded(fontSet, pack);
                  }
               } catch (RecordStoreFullException e) {
                  // A full store triggers one retry after this set's font records are deleted.
                  RecordUtil.closeStore(store);
                  BitmapFont.deleteFontRecords(fontSet);

                  try {
                     (store = RecordUtil.openStore(storeName, true, true)).addRecord(fontData, 0, length);
                     if (pack > 0) {
                        markPackLoaded(fontSet, pack);
                     }
                  } catch (Exception retryError) {
                     RecordUtil.closeStore(store);
                     // If storage is still full for set 1 with alpha fonts, fonts switch to
                     // non-alpha for good through option bit 16. Every font record is then deleted
                     // and the script restarts.
                     if (retryError instanceof RecordStoreFullException && fontSet == 1 && alphaMode != 0) {
                        alphaMode = 0;
                        RecordUtil.options |= 16;
                        BitmapFont.deleteFontRecords(-1);
                        resetScript();
                        // After the restart the slot gains flag 32 and loses flag 16, so
                        // closeInput no longer rewinds the reader.
                        Input.flagsBySlot[currentSlot] |= 32;
                        Input.flagsBySlot[currentSlot] &= 0xffef;
                     }

                     if (pack > 0) {
                        BitmapFont.releaseFont(pack);
                     }
                  }
               } catch (Exception e) {
                  RecordUtil.closeStore(store);
                  // Any other storage error restarts the script, using a fixed default page name
                  // if the slot has none.
                  if (pageTitles[currentSlot] == null) {
                     pageTitles[currentSlot] = "www.google.com";
                  }

                  resetScript();
                  Input.flagsBySlot[currentSlot] |= 32;
                  Input.flagsBySlot[currentSlot] &= 0xffef;
                  break;
               }

               RecordUtil.closeStore(store);
            } else if (RecordUtil.fontSet != fontSet) {
               fontDataChanged = true;
            }

            // The set is recorded unless the generic failure path above has already broken out.
            RecordUtil.fontSet = (byte)fontSet;
            break;
         }
         case 11:
            try {
               // Starts a nested reader on its own thread. The count is balanced by command 41 or
               // by the cleanup in runScript. An error leaves the count unchanged.
               dataReader.prepare();
               Thread thread = new Thread(dataReader);
               thread.start();
               ++this.nestingDepth;
            } catch (Exception e) {
            }
            break;
         case 17: {
            int x = readInt();
            int y = readInt();
            // x and y are packed as y << 16 | x into favCounts, so 3 and 1 give 0x10003. An x
            // other than 1 clears the slot's dirty flag and version.
            if (x != 1 && THJava.slotDirty[currentSlot]) {
               THJava.slotDirty[currentSlot] = false;
               slotVersions[currentSlot] = 0;
            }

            if ((Input.flagsBySlot[currentSlot] & 2) != 0) {
               THJava.favouritesCount = x;
               THJava.favouritesMode = y;
            }

            Input.favCounts[currentSlot] = y << 16 & -65536 | x & 0xffff;
            break;
         }
         case 21: {
            int length = readInt();
            byte[] hostBytes = new byte[length];
            dataReader.readFully(hostBytes);
            if (readInt() == AppUtils.computeChecksum(hostBytes)) {
               String host;
               // A different host closes the current connection before the new address is set.
               if ((host = BitmapFont.decodeUtf8(hostBytes)) != null && !host.equals(RecordUtil.serverHost)) {
                  try {
                     Request.connection.close();
                     Request.connection = null;
                  } catch (Exception e) {
                  }
               }

               Request.setUrl(host);
            }
            break;
         }
         case 30: {
            int length = readInt();
            byte[] messageBytes = new byte[length];
            dataReader.readFully(messageBytes);
            String message = BitmapFont.decodeUtf8(messageBytes);
            int extraLength = readInt();
            extraData = null;
            if (extraLength > 0) {
               byte[] extraBytes = new byte[extraLength];
               dataReader.readFully(extraBytes);
               extraData = BitmapFont.decodeUtf8(extraBytes);
            }

            // A non-empty message is kept in pendingMessage. It is offered as a menu when dialogs
            // are available, else as a popup joining a title, ": ", the message, a newline and a
            // hint.
            if (message.length() > 0) {
               pendingMessage = message;
               if (THJava.hasDialog) {
                  new ScrollableMenu(
                     new LocalString[]{Strings.getString(50), Strings.getString(60), Strings.getString(5)},
                     Strings.getString(194),
                     0,
                     28,
                     currentSlot
                  ).onShow();
                  break;
               }

               LocalString text = LocalString.concat(
                  Strings.getString(194),
                  LocalString.concat(
                     LocalString.concat(new LocalString(": "), new LocalString(pendingMessage)),
                     LocalString.concat(new LocalString("\n"), Strings.getString(94))
                  )
               );
               TextPopup.open(Strings.getString(57), text, 3, 109, 0, currentSlot).firstText = Strings.getString(195);
            }
            break;
         }
         case 32: {
            int length = readInt();
            byte[] nameBytes = new byte[length];
            dataReader.readFully(nameBytes);
            if (readInt() == AppUtils.computeChecksum(nameBytes)) {
               RecordUtil.applyDeviceName(BitmapFont.decodeUtf8(nameBytes));
            }
            break;
         }
         case 33: {
            int itemCount = 0;
            GameCanvas.menuOpen = false;
            int type;
            // Type 0 shows a one-button popup, type 7 a menu built from a comma list of itemCount
            // items, and types 2, 3 and 4 run a Cursor of type + 10. Other types show a popup with
            // two labels and actions chosen by the stream. Each returns true, ending the run.
            if ((type = readInt()) == 7) {
               itemCount = readInt();
            }

            byte[] text = new byte[readInt()];
            dataReader.readFully(text);
            if (type == 0) {
               LocalString message = new LocalString(text);
               TextPopup.open(Strings.getString(57), message, type == 0 ? 1 : 3, type == 6 ? 0 : 114, 115, currentSlot);
               return true;
            }

            if (type == 7) {
               String list = BitmapFont.decodeUtf8(text);
               String[] items = new String[itemCount];
               int comma = 0;
               int start = 0;
               int count = 0;

               // Splits on ',' with the last item running to the end, so "a,b,c" gives 3 items;
               // the array holds itemCount entries.
               while (comma != -1) {
                  comma = list.indexOf(44, start);
                  items[count++] = list.substring(start, comma != -1 ? comma : list.length());
                  start = comma + 1;
               }

               LocalString[] labels = new LocalString[count];

               for (int index = 0; index < count; ++index) {
                  labels[index] = new LocalString(items[index]);
               }

               new ScrollableMenu(labels, Strings.getString(157), THJava.activeSlot).onShow();
               return true;
            }

            int leftLabel = readInt();
            int leftAction = readInt();
            int rightLabel = readInt();
            int rightAction = readInt();
            int index = 0;
            if (type == 3) {
               index = readInt();
            }

            if (type != 2 && type != 3 && type != 4) {
               LocalString message = new LocalString(text);
               TextPopup.openWithTexts(
                  Strings.getString(57),
                  message,
                  Strings.getString(leftLabel),
                  leftAction,
                  Strings.getString(rightLabel),
                  rightAction,
                  currentSlot
               );
            } else {
               Cursor cursor;
               (cursor = new Cursor(type + 10)).value = BitmapFont.decodeUtf8(text);
               cursor.index = index;
               cursor.execute();
            }

            return true;
         }
         case 34: {
            int length;
            if ((length = readInt()) > 0) {
               byte[] text = new byte[length];
               dataReader.readFully(text);
               // A non-empty text shows a popup unless the user was already notified or the
               // request is stale. An empty one posts event 107 instead.
               if (!Request.notified && !Request.isStale(currentSlot, sessionStart)) {
                  LocalString message = LocalString.concat(new LocalString(text), Strings.getString(192));
                  TextPopup.open(Strings.getString(57), message, 3, 107, 108, currentSlot).firstText = Strings.getString(195);
               }
            } else if (!Request.notified) {
               Input.flagsBySlot[currentSlot] |= 32;
               THJava.midlet.postEvent(currentSlot, 107);
            }

            return true;
         }
         case 35:
            // Sends <NT> and sets Request.notified, so while it stays set later commands 34 and 35
            // show nothing.
            if (!Request.notified && !Request.isStale(currentSlot, sessionStart)) {
               Request.notified = true;
               Input.flagsBySlot[currentSlot] |= 32;
               THJava.sendCommand(currentSlot, "<NT>\r\n", 2);
            }

            return true;
         case 37: {
            int length = readInt();
            byte[] versionBytes = new byte[length];
            dataReader.readFully(versionBytes);
            byte[] urlBytes = new byte[readInt()];
            dataReader.readFully(urlBytes);
            // Stores the announced version and address, then shows the update notice if the
            // version is newer.
            latestVersion = BitmapFont.decodeUtf8(versionBytes);
            updateUrl = BitmapFont.decodeUtf8(urlBytes);
            checkUpdate();
            break;
         }
         case 38: {
            int x = readInt();
            int y = readInt();
            // The pair -1, -1 means 0, 0. The pair is packed as y << 16 | (x & 0xffff), so x 5 and
            // y 2 give 0x20005.
            if (x == -1 && y == -1) {
               x = 0;
               y = 0;
            }

            if (currentSession != null) {
               currentSession.historyPos = x;
            }

            if (slotStarted[currentSlot]) {
               if ((Input.positions[currentSlot] & 0xffff) >= 0 && (Input.flagsBySlot[currentSlot] & 2) != 0) {
                  THJava.cursorX = x;
                  THJava.cursorY = y;
               }
            } else if ((Input.flagsBySlot[currentSlot] & 2) != 0) {
               THJava.cursorX = x;
               THJava.cursorY = y;
            }

            Input.positions[currentSlot] = y << 16 & -65536 | x & 0xffff;
            break;
         }
         case 39:
            // A varint long is read and dropped.
            readLong();
            break;
         case 40: {
            int length;
            if ((length = readInt()) > 0) {
               byte[] linkBytes = new byte[length];
               dataReader.readFully(linkBytes);
               String link = BitmapFont.decodeUtf8(linkBytes);

               try {
                  // Any failure opening the link posts an error message to the slot instead.
                  THJava.midlet.platformRequest(link);
               } catch (Exception e) {
                  Request.post(currentSlot, Strings.getString(51), new LocalString("This device does not support the mailto link"));
               }
            }

            return true;
         }
         case 41:
            try {
               // Ends the innermost nested reader and rewinds. Then 3 bytes are skipped when the
               // reader depth was 8 or more, else 4.
               int depth = dataReader.depth;
               dataReader.endNested();
               dataReader.rewind();
               --this.nestingDepth;
               if (depth >= 8) {
                  dataReader.skip(3);
                  break;
               }

               dataReader.skip(4);
            } catch (Exception e) {
            }
            break;
         case 44:
            // Each command 44 adds one tick and ends this run, and the caller receives the new
            // elapsedTicks.
            elapsedTicks += 1L;
            return true;
         case 50: {
            int length = readInt();
            byte[] text = new byte[length];
            dataReader.readFully(text);
            // The decoded text is not kept; the command only consumes its bytes.
            BitmapFont.decodeUtf8(text);
            break;
         }
         case 68: {
            int length = readInt();
            byte[] value = new byte[length];
            dataReader.readFully(value);
            if (Input.slotPlayers[currentSlot] != null) {
               Input.slotPlayers[currentSlot].setValue(BitmapFont.decodeUtf8(value));
            }
            break;
         }
         case 69: {
            // Adds a favourite using the same header layout as command 3. It sets pendingReload,
            // so the next command 3 saves state and rebuilds the tab bar.
            byte[] urlBytes = new byte[readInt()];
            dataReader.readFully(urlBytes);
            int titleLength;
            byte[] titleBytes;
            if ((titleLength = readInt()) > 0) {
               titleBytes = new byte[titleLength];
               dataReader.readFully(titleBytes);
            } else {
               titleBytes = urlBytes;
            }

            byte[][][] titleRuns = null;
            if ((Input.flagsBySlot[currentSlot] & 8192) == 0 || Downloader.formatVersion > 22) {
               titleRuns = readByteTable(dataReader);
            }

            int dataLength = readInt();
            byte[] data = null;
            if (dataLength > 0) {
               data = new byte[dataLength];
               dataReader.readFully(data);
            }

            pageManager.addFavorite(
               BitmapFont.decodeUtf8(titleBytes), BitmapFont.decodeUtf8(urlBytes), data, titleRuns
            );
            pendingReload = true;
            break;
         }
         case 70: {
            // Pairs of name and value update history entries by name.
            int count = readInt();

            while(count-- > 0) {
               int length = readInt();
               byte[] nameBytes = new byte[length];
               dataReader.readFully(nameBytes);
               int value = readInt();
               String name = BitmapFont.decodeUtf8(nameBytes);
               pageManager.setEntryValue(name, value);
            }
            break;
         }
         case 76: {
            // Adds key map entries parsed from '|' text, skipping any whose code already exists.
            // New entries start in state 0, ready for markPackLoaded.
            readInt();
            History.keyMapCode = (byte)readInt();
            int count = readInt();
            int length = readInt();
            byte[] listBytes = new byte[length];
            dataReader.readFully(listBytes);
            String list = BitmapFont.decodeUtf8(listBytes);
            int found = 0;

            // Entries look like key|code[|flags], separated by '|'.
            for (int index = 0; index < count; ++index) {
               // "k|5|2|" gives key k, code 5 and flags 2, while "k|5" gives code 5 and leaves
               // flags at their default.
               int keyEnd = list.indexOf(124);
               KeyMapEntry entry;
               (entry = new KeyMapEntry()).key = list.substring(0, keyEnd);
               int codeEnd;
               if ((codeEnd = (list = list.substring(keyEnd + 1)).indexOf(124)) == -1) {
                  entry.code = Integer.valueOf(list).byteValue();
               } else {
                  entry.code = Integer.valueOf(list.substring(0, codeEnd)).byteValue();
                  int flagsEnd;
                  if ((flagsEnd = (list = list.substring(codeEnd + 1)).indexOf(124)) != -1) {
                     entry.flags = Integer.valueOf(list.substring(0, flagsEnd)).byteValue();
                     list = list.substring(flagsEnd + 1);
                  } else {
                     entry.flags = Integer.valueOf(list).byteValue();
                  }
               }

               entry.state = 0;
               int size = History.keyMap.size();

               for (int existing = 0; existing < size; ++existing) {
                  if (((KeyMapEntry)History.keyMap.elementAt(existing)).code == entry.code) {
                     found = 1;
                     break;
                  }
               }

               if (found == 0) {
                  History.keyMap.addElement(entry);
               }

               // found is reset so that each entry is checked on its own.
               found = 0;
            }

            History.refresh();
            break;
         }
         case 82:
            try {
               // Appends the system font widths of every character code from first to last as <FW
               // s:m:l;s:m:l;...>, giving the small, medium and large width for each code.
               int first = readInt();
               int last = readInt();
               outputBuffer.append("<FW ");

               for (int code = first; code <= last; ++code) {
                  char character = (char)code;
                  if (code > first) {
                     outputBuffer.append(";");
                  }

                  outputBuffer.append(smallFont.charWidth(character)).append(":").append(mediumFont.charWidth(character)).append(":").append(largeFont.charWidth(character));
               }

               outputBuffer.append(">\r\n");
            } catch (Exception e) {
            }
            break;
         case 85: {
            int length = readInt();
            byte[] image = new byte[length];
            dataReader.readFully(image);
            // Decodes the image for its side effect; the result is not kept here.
            ImageCodec.decode(image, false);
            break;
         }
         case 87: {
            // Version 1 also clears the slot's dirty flag.
            int region = readInt();
            int version = readInt();
            slotVersions[currentSlot] = version;
            if (version == 1) {
               THJava.slotDirty[currentSlot] = false;
            }

            pageManager.selectSlot(currentSlot);
            RecordUtil.region = (byte)region;
            break;
         }
         case 88:
            readInt();
            break;
         case 92: {
            int length = readInt();
            byte[] titleBytes = new byte[length];
            dataReader.readFully(titleBytes);
            String title;
            if ((title = BitmapFont.decodeUtf8(titleBytes)) != null) {
               RecordUtil.titleText = title;
               RecordUtil.saveState();
            }
            break;
         }
         case 95: {
            readInt();
            // One varint is dropped, then a raw byte chooses the handleCommand action.
            byte code = dataReader.readByte();
            handleCommand(code);
            break;
         }
         case 98:
            // Clears the outstanding load flags set by command 97 and stops the loader thread.
            Input.flagsBySlot[currentSlot] &= ~16384;
            Input.flagsBySlot[currentSlot] &= ~32;
            if (AssetLoader.instance != null) {
               AssetLoader.instance.stop();
               AssetLoader.instance = null;
               Thread.yield();
            }
            break;
         case 103: {
            int length = readInt();
            byte[] skipped = new byte[length];
            dataReader.readFully(skipped);
            break;
         }
         case 104: {
            // Rebuilds the help list from style tables and ids, and appends each serialized entry
            // as a record. Storage errors are ignored.
            int count = readInt();
            if (THJava.helpList != null) {
               THJava.helpList.removeAllElements();
               THJava.helpList = null;
            }

            THJava.helpList = new Vector();

            for (int index = 0; index < count; ++index) {
               HistoryEntry entry;
               (entry = new HistoryEntry()).records = readByteTable(dataReader);
               entry.id = readInt();
               // Id 20 is remapped: to 40 plus 11 = 51 with the extended menu, to 25 plus 11 = 36
               // without fast mode, and to 31 otherwise.
               if (entry.id == 20) {
                  if (THJava.extendedMenu) {
                     entry.id += 20;
                  } else if (!THJava.fastMode) {
                     entry.id += 5;
                  }

                  ++entry.id;
                  entry.id += 3;
                  entry.id += 7;
               }

               THJava.helpList.addElement(entry);
            }

            if (THJava.helpList != null) {
               String storeName = "BoltHelpDb";
               RecordStore store = null;

               try {
                  store = RecordUtil.openStore(storeName, true, true);
                  int size = THJava.helpList.size();

                  for (int index = 0; index < size; ++index) {
                     HistoryEntry entry = (HistoryEntry)THJava.helpList.elementAt(index);
                     ByteArrayOutputStream stream = new ByteArrayOutputStream();
                     byte[] record = History.serializeEntry(entry);
                     stream.write(record, 0, record.length);
                     store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
                  }
               } catch (RecordStoreFullException e) {
               } catch (Exception e) {
               } finally {
                  RecordUtil.closeStore(store);
               }
            }
            break;
         }
         case 105: {
            int length;
            if ((length = readInt()) > 0) {
               byte[] items = new byte[length];
               dataReader.readFully(items);
               // Installs widgets from the block when it is non-empty.
               InstalledWidget.installWidget(items);
            }
            break;
         }
         default:
            break;
      }

      return false;
   }

   private boolean executeLayerCommand(int command, Document screen) {
      try {
         switch(command) {
            case 5: {
               // Text field of type 5. A stored registry record with status 2 or more supplies its
               // value.
               int x = screen.lastPage.left + (readInt() + 1 >> 1);
               int y = screen.lastPage.top + (readInt() + 1 >> 1) + (screen.lastPage.depth == 0 ? TabBar.itemHeight : 0);
               int width = readInt() + 1 >> 1;
               int height = readInt() + 1 >> 1;
               int recordId = 0;
               if ((Input.flagsBySlot[currentSlot] & 8192) == 0 || Downloader.formatVersion > 21) {
                  recordId = readInt();
               }

               int maxLength = readInt();
               int length;
               if ((length = readInt()) >= 0) {
                  byte[] text = new byte[length];
                  dataReader.readFully(text);
                  Entry record;
                  if (RecordUtil.hasRecord("" + recordId) && (record = Registry.find("" + recordId)).status >= 2) {
                     text = record.value.getBytes();
                  }

                  screen.insert(new TextField(x, y, width, height, 5, 2, text, screen.lastPage, false, maxLength, recordId, currentSlot));
               }
               break;
            }
            case 7: {
               // Builds a kind 4 page from two texts only when both lengths are non-zero. The
               // trailing varint is read only in that case.
               int x = screen.lastPage.left + (readInt() + 1 >> 1);
               int y = screen.lastPage.top + (readInt() + 1 >> 1) + (screen.lastPage.depth == 0 ? TabBar.itemHeight : 0);
               int style = readInt();
               int firstLength;
               if ((firstLength = readInt()) != 0) {
                  byte[] first = new byte[firstLength];
                  dataReader.readFully(first);
                  int secondLength;
                  if ((secondLength = readInt()) != 0) {
                     byte[] second = new byte[secondLength];
                     dataReader.readFully(second);
                     // Both texts joined by a zero byte.
                     byte[] combined = new byte[firstLength + secondLength + 1];
                     System.arraycopy(first, 0, combined, 0, firstLength);
                     combined[firstLength] = 0;
                     System.arraycopy(second, 0, combined, firstLength + 1, secondLength);
                     readInt();
                     Page page;
                     (page = new Page(x, y, combined, screen.lastPage, (byte)style, (byte)0)).kind = 4;
                     screen.insert(page);
                  }
               }
               break;
            }
            case 8: {
               // Plain text page with an optional style, alignment and tail bytes, each read only
               // in streams new enough to carry it.
               int x = screen.lastPage.left + (readInt() + 1 >> 1);
               int y = screen.lastPage.top + (readInt() + 1 >> 1) + (screen.lastPage.depth == 0 ? TabBar.itemHeight : 0);
               int style = 0;
               if ((Input.flagsBySlot[currentSlot] & 8192) == 0 || Downloader.formatVersion > 0) {
                  style = readInt();
               }

               byte align = 0;
               if ((Input.flagsBySlot[currentSlot] & 8192) == 0 || Downloader.formatVersion > 22) {
                  align = (byte)readInt();
               }

               int length;
               if ((length = readInt()) != 0) {
                  byte[] text = new byte[length];
                  dataReader.readFully(text);
                  byte[] tail = null;
                  int tailLength;
                  if (((Input.flagsBySlot[currentSlot] & 8192) == 0 || Downloader.formatVersion > 22) && (tailLength = readInt()) > 0) {
                     tail = new byte[tailLength];
                     dataReader.readFully(tail);
                  }

                  Page page;
                  (page = new Page(x, y, text, screen.lastPage, (byte)style, align)).tail = tail;
                  screen.insert(page);
               }
               break;
            }
            case 9:
            case 10:
            case 89:
            case 93: {
               // Text pages whose kind depends on the command: 10 and 89 give kind 1, 93 gives
               // kind 5, and 9 gives kind 3 and becomes the slot's page. Command 89 also carries a
               // name id that is stored in nameTable.
               int x = screen.lastPage.left + (readInt() + 1 >> 1);
               int y = screen.lastPage.top + (readInt() + 1 >> 1) + (screen.lastPage.depth == 0 ? TabBar.itemHeight : 0);
               byte style = 0;
               int nameId = 0;
               if (command == 89) {
                  nameId = readInt();
               }

               if ((Input.flagsBySlot[currentSlot] & 8192) == 0 || Downloader.formatVersion > 0) {
                  style = (byte)readInt();
               }

               byte align = 0;
               if ((Input.flagsBySlot[currentSlot] & 8192) == 0 || Downloader.formatVersion > 22) {
                  align = (byte)readInt();
               }

               int length;
               if ((length = readInt()) != 0) {
                  byte[] text = new byte[length];
                  dataReader.readFully(text);
                  byte[] tail = null;
                  int tailLength;
                  if (((Input.flagsBySlot[currentSlot] & 8192) == 0 || Downloader.formatVersion > 22) && (tailLength = readInt()) > 0) {
                     tail = new byte[tailLength];
                     dataReader.readFully(tail);
                  }

                  Page page;
                  (page = new Page(x, y, text, screen.lastPage, style, align)).tail = tail;
                  page.hasName = (byte)(nameId == 0 ? 0 : 1);
                  if (nameId != 0) {
                     if (this.nameTable == null) {
                        this.nameTable = new Hashtable();
                     }

                     this.nameTable.put("" + nameId, page);
                  }

                  if (command != 10 && command != 89) {
                     if (command == 93) {
                        page.kind = 5;
                     } else if (command == 9) {
                        THJava.slotPage[currentSlot] = page;
                        page.kind = 3;
                     }
                  } else {
                     page.kind = 1;
                  }

                  screen.insert(page);
                  // When the slot has a command 9 page, that page keeps its text only if the
                  // history lookup for this page's name sets pendingAdd. Otherwise it is emptied
                  // and demoted to kind 0.
                  if (THJava.slotPage[currentSlot] != null) {
                     pageManager.lookupPage(screen.getName());
                     if (!pageManager.pendingAdd) {
                        THJava.slotPage[currentSlot].text = BitmapFont.toUtf8Bytes("");
                        THJava.slotPage[currentSlot].kind = 0;
                     }
                  }
               }
               break;
            }
            case 12: {
               // The first image shows the page, as the partial-load threshold does in runScript.
               if (this.loadState < 2) {
                  this.loadState = 2;
                  if ((Input.flagsBySlot[currentSlot] & 2) != 0 && screen != null) {
                     currentScreen = screen;
                     if (!THJava.canvas.paused) {
                        THJava.canvas.setRepaint(true);
                        THJava.canvas.resetView();
                        if (THJava.canvas.displayMode == 0) {
                           THJava.canvas.setRepaint(false);
                        }

                        reloadPending = false;
                     }
                  }
               }

               // Two values are dropped, then the width, height, a long image id and the byte
               // length are read.
               readInt();
               readInt();
               short width = (short)readInt();
               short height = (short)readInt();
               long imageId = readLong();
               int length;
               if ((length = readInt()) > 0) {
                  byte[] image = null;
                  int offset = 0;

                  try {
                     // Lets the IOException handler below compile.
                     if (false) {
                        throw (IOException)null;
                     }

                     image = new byte[length];
                     // Read in chunks of 1 to 10 KB so progress can be shown.
                     int chunk;
                     int clamped;
                     // The step is (length / (1 + length * 100 / expectedSize)) << 1, clamped to
                     // 1024..10240. Length 20000 with an expected size of 100000 gives 20000 / 21
                     // = 952, doubled to 1904.
                     int step = (clamped = (chunk = length / (1 + length * 100 / screen.expectedSize) << 1) < 1024 ? 1024 : chunk) > 10240
                        ? 10240 : clamped;

                     do {
                        int count = step > length - offset ? length - offset : step;
                        dataReader.readRange(image, offset, count);
                        offset += count;
                        this.updateElapsed(screen.expectedSize);
                     } while(offset < length);
                  } catch (IOException e) {
                     // On failure, the unread rest is skipped so the stream stays aligned, then
                     // the error is rethrown.
                     dataReader.skip(length - offset);
                     throw e;
                  } catch (OutOfMemoryError e) {
                     THJava.showAlert(THJava.outOfMemoryText, null);
                     dataReader.skip(length - offset);
                     throw e;
                  } catch (Exception e) {
                  }

                  CachedImage cached = new CachedImage(image, imageId, width, height);
                  // Bytes 1 to 3 spelling PNG, as in the PNG file signature, pin the image.
                  if (image != null && length > 4 && image[1] == 80 && image[2] == 78 && image[3] == 71) {
                     cached.pinned = true;
                  }

                  screen.addImage(cached);
               }
               break;
            }
            case 13:
            case 15:
            case 94: {
               // Sprites drawn by image id. Command 15 may carry a frame number and a hidden flag
               // and is kind 1; command 94 is kind 5.
               int frame = 0;
               long imageId = readLong();
               int x = screen.lastPage.left + (readInt() + 1 >> 1);
               int y = screen.lastPage.top + (readInt() + 1 >> 1) + (screen.lastPage.depth == 0 ? TabBar.itemHeight : 0);
               if (command == 15 && ((Input.flagsBySlot[currentSlot] & 8192) == 0 || Downloader.formatVersion > 21)) {
                  frame = readInt();
               }

               SpriteImage sprite = new SpriteImage(x, y, imageId, screen.lastPage, frame);
               if (command == 15) {
                  sprite.kind = 1;
                  if (readInt() != 0) {
                     sprite.hidden = true;
                  }
               }

               if (command == 94) {
                  sprite.kind = 5;
               }

               screen.insert(sprite);
               break;
            }
            case 14: {
               // Tiled sprite stretched over the given size.
               long imageId = readLong();
               int x = screen.lastPage.left + (readInt() + 1 >> 1);
               int y = screen.lastPage.top + (readInt() + 1 >> 1) + (screen.lastPage.depth == 0 ? TabBar.itemHeight : 0);
               int width = readInt() + 1 >> 1;
               int height = readInt() + 1 >> 1;
               SpriteImage sprite;
               (sprite = new SpriteImage(x, y, imageId, screen.lastPage, 0)).setWidth(width);
               sprite.setHeight(height);
               sprite.tiled = true;
               screen.insert(sprite);
               break;
            }
            case 16:
               // Ends the page: it adds room for the menu bar and clears the canvas. On a
               // displayed slot in fast or low-memory mode at quality 4 it also shows the
               // background. Returning true ends runScript.
               if (screen != null) {
                  screen.setContentHeight(screen.contentHeight + MenuBar.barHeight);
               }

               THJava.canvas.clearAll();
               System.gc();
               if ((Input.flagsBySlot[currentSlot] & 2) != 0 && (THJava.fastMode || THJava.lowMemory) && THJava.midlet.quality == 4) {
                  THJava.canvas.showBackground();
               }

               return true;
            case 18: {
               ColorFill color;
               // Old streams (flag 8192 with format 20 or below) give red, green and blue as three
               // varints. Newer ones give a cache index, followed by a 24-bit colour only when the
               // index is not yet cached; with 3 cached, index 3 reads a new colour.
               if ((Input.flagsBySlot[currentSlot] & 8192) != 0 && Downloader.formatVersion <= 20) {
                  int rgb = (readInt() & 255) << 16 | (readInt() & 255) << 8 | readInt() & 255;
                  color = new ColorFill(rgb);
               } else {
                  int index;
                  if ((index = readInt()) < this.colorCache.size()) {
                     color = (ColorFill)this.colorCache.elementAt(index);
                  } else {
                     int rgb = readInt() & 16777215;
                     color = new ColorFill(rgb);
                     this.colorCache.addElement(color);
                  }
               }

               ++colorCount;
               screen.insert(color);
               // The second colour since the page started becomes the background colour.
               if (colorCount == 2) {
                  backgroundColor = color.color;
               }
               break;
            }
            case 19: {
               // A size at or above the large size picks the large font, exactly the medium size
               // picks medium, and anything else picks small. With sizes 8, 12 and 16, a size of
               // 14 picks small.
               int size = readInt() + 1 >> 1;
               if ((Input.flagsBySlot[currentSlot] & 8192) == 0 || Downloader.formatVersion >= 20) {
                  readInt();
               }

               if (size >= cacheSizes[2]) {
                  activeFont = getFont(2, false);
                  screen.insert(largeMarker);
                  break;
               }

               if (size == cacheSizes[1]) {
                  activeFont = getFont(1, false);
                  screen.insert(mediumMarker);
                  break;
               }

               activeFont = getFont(0, false);
               screen.insert(smallMarker);
               break;
            }
            case 20:
            case 86: {
               // Command 20 draws a rectangle in the page, with rounded corners (type 3) when
               // Downloader.formatVersion is above 25 and both corner sizes are non-zero; that
               // check ignores flag 8192. Command 86 adds the rectangle to the screen overlays as
               // type 2.
               int x = screen.lastPage.left + (readInt() + 1 >> 1);
               int y = screen.lastPage.top + (readInt() + 1 >> 1) + (screen.lastPage.depth == 0 ? TabBar.itemHeight : 0);
               int width = readInt() + 1 >> 1;
               int height = readInt() + 1 >> 1;
               Shape shape = new Shape(x, y, width, height, screen.lastPage);
               if (command == 20) {
                  if (Downloader.formatVersion > 25) {
                     int cornerWidth = readInt();
                     int cornerHeight = readInt();
                     if (cornerWidth != 0 && cornerHeight != 0) {
                        shape.cornerX = (short)cornerWidth;
                        shape.cornerY = cornerHeight;
                        shape.shapeType = 3;
                     }
                  }

                  screen.insert(shape);
                  break;
               }

               shape.shapeType = 2;
               screen.overlays.addElement(shape);
               break;
            }
            case 23: {
               // Button with an optional action, style and cell table. Coordinates are halved with
               // rounding down, and the text width is measured with the active font when cells
               // exist.
               int x = screen.lastPage.left + (readInt() >> 1);
               int y = screen.lastPage.top + (readInt() >> 1) + (screen.lastPage.depth == 0 ? TabBar.itemHeight : 0);
               int width = readInt() >> 1;
               int height = readInt() >> 1;
               int action = 0;
               if ((Input.flagsBySlot[currentSlot] & 8192) == 0 || Downloader.formatVersion > 21) {
                  action = readInt();
               }

               byte style = 0;
               if ((Input.flagsBySlot[currentSlot] & 8192) == 0 || Downloader.formatVersion > 22) {
                  style = (byte)readInt();
               }

               int length;
               if ((length = readInt()) != 0) {
                  byte[] label = new byte[length];
                  dataReader.readFully(label);
                  byte[][][] cells = null;
                  if ((Input.flagsBySlot[currentSlot] & 8192) == 0 || Downloader.formatVersion > 22) {
                     cells = readByteTable(dataReader);
                  }

                  Button button = new Button(x, y, width, height, label, screen.lastPage, action, style);
                  screen.insert(button);
                  button.cells = cells;
                  if (cells != null) {
                     button.textWidth = AppUtils.measureLines(activeFont, cells);
                  }
               }
               break;
            }
            case 24: {
               // List box whose stream selection has 1 subtracted, after one value is dropped.
               // Command 25 passes the selection unchanged and sets the final flag.
               int x = screen.lastPage.left + (readInt() + 1 >> 1);
               int y = screen.lastPage.top + (readInt() + 1 >> 1) + (screen.lastPage.depth == 0 ? TabBar.itemHeight : 0);
               int width = readInt() + 1 >> 1;
               int height = readInt() + 1 >> 1;
               readInt();
               short selected = (short)readInt();
               int length;
               byte[] items = new byte[length = readInt()];
               if (length > 0) {
                  dataReader.readFully(items);
               }

               screen.insert(new ListBox(x, y, width, height, items, selected - 1, screen.lastPage, false));
               break;
            }
            case 25: {
               int x = screen.lastPage.left + (readInt() + 1 >> 1);
               int y = screen.lastPage.top + (readInt() + 1 >> 1) + (screen.lastPage.depth == 0 ? TabBar.itemHeight : 0);
               int width = readInt() + 1 >> 1;
               int height = readInt() + 1 >> 1;
               short selected = (short)readInt();
               byte[] items = new byte[readInt()];
               dataReader.readFully(items);
               screen.insert(new ListBox(x, y, width, height, items, selected, screen.lastPage, true));
               break;
            }
            case 26: {
               // Commands 26 and 27 add a 9 by 9 TextLabel 2 pixels above the given y, checked
               // when the value is 1. Command 27 passes false instead of true and also joins
               // screen.radioGroup.
               int length = readInt();
               byte[] label = new byte[length];
               dataReader.readFully(label);
               int x = screen.lastPage.left + (readInt() >> 1);
               int y = screen.lastPage.top + (readInt() >> 1) + (screen.lastPage.depth == 0 ? TabBar.itemHeight : 0);
               int checked = readInt();
               screen.insert(new TextLabel(x, y - 2, 9, 9, label, checked == 1, screen.lastPage, true, null, 1));
               break;
            }
            case 27: {
               int length = readInt();
               byte[] label = new byte[length];
               dataReader.readFully(label);
               int x = screen.lastPage.left + (readInt() >> 1);
               int y = screen.lastPage.top + (readInt() >> 1) + (screen.lastPage.depth == 0 ? TabBar.itemHeight : 0);
               int checked = readInt();
               TextLabel radio = new TextLabel(x, y - 2, 9, 9, label, checked == 1, screen.lastPage, false, null, 1);
               screen.radioGroup.addElement(radio);
               screen.insert(radio);
               break;
            }
            default:
               break;
         }

         return false;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
