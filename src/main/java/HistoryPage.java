/*
 * Builds and redraws one tab of a paged list screen: history visits grouped by day (type 0), a
 * grid of installed applications or one application's detail view (type 1), or bookmarks, folders
 * and favorites (type 2), and it handles clicks on the rows it creates. rebuild cuts the page's
 * element lists back to the sizes packed into flags, then appends fill, shape and ActionItem
 * elements below the container while advancing the x and y layout fields. pollInput holds lock 1
 * and runs rebuild on the focused container when repaintNeeded is set, then page.refresh when
 * dirty is set. Clicks arrive in onItemAction, which toggles expansion state, opens an entry,
 * dispatches a command or calls moveSelectedItem in move mode. handleEvent edits the shared
 * pageManager vectors by mode and then sets the same flags to ask for a rebuild. Most selection
 * and expansion state is static, so every instance shares it.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Element that is also the action listener of every ActionItem and Button it creates, so all row
 * clicks come back to onItemAction.
 */
public final class HistoryPage extends Element implements ActionListener
{
	/**
	 * Overwritten by the constructor; it selects the build path in rebuild and the tab label in
	 * refresh, and handleClick stores its low two bits per slot.
	 */
	byte type = 4;
	/**
	 * Chooses the gradient drawn in refresh; at most one container is meant to be selected, the
	 * one held in focused.
	 */
	boolean selected;
	
	/**
	 * Only this container is rebuilt by pollInput; handleClick clears selected on the previous one
	 * before replacing it.
	 */
	static HistoryPage focused;
	
	/**
	 * Toggled by the kind2 3 item and reset to false by each constructor call.
	 */
	static boolean showThumbnails;
	
	/**
	 * 34 lists installed widgets and 35 lists active ones in buildWidgetGrid; onItemAction also
	 * picks the dispatch code from it.
	 */
	int screenId = 34;
	
	/**
	 * When set, buildWidgetGrid shows only this item's detail screen instead of the grid.
	 */
	ActionItem pendingItem = null;
	
	/**
	 * True while the detail view is shown, so only the first build of that view saves the grid's
	 * scroll position.
	 */
	boolean initialized = false;
	/**
	 * Packs the scroll x in the high 16 bits and y in the low 16, e.g. x 3 and y 200 give
	 * 0x000300C8; 0 means nothing is stored, so a saved position of 0,0 is not restored.
	 */
	int scrollPos = 0;
	/**
	 * Widget whose detail view was open, used to put focus back on its grid cell once when the
	 * grid is rebuilt.
	 */
	InstalledWidget lastSelection = null;
	/**
	 * Set when the chosen widget list has no items; a centred placeholder item is then built
	 * instead of the grid.
	 */
	boolean empty = false;
	
	static TextField panel;
	
	/**
	 * High 16 bits give the size page.order is reset to and low 16 bits the maximum size of
	 * page.elements, i.e. how many elements precede this container's rows.
	 */
	private int flags;
	/**
	 * For type 0 the day label whose rows are expanded; emptyText means no day is expanded.
	 */
	private LocalString title;
	/**
	 * String ids indexed by Calendar.DAY_OF_WEEK - 1, a range of 0 to 6.
	 */
	private static int[] weekDayStrings = {176, 177, 178, 179, 180, 181, 182};
	
	/**
	 * Consumed by pollInput and moveSelectedItem: when set, page.refresh is called.
	 */
	static boolean dirty;
	/**
	 * Consumed by pollInput: when set, the focused container is rebuilt.
	 */
	static boolean repaintNeeded;
	
	/**
	 * Shared with tempDate by toCalendar, so each call with this instance overwrites the fields
	 * read from the previous one.
	 */
	private static Calendar calendar = Calendar.getInstance();
	private static Date tempDate = new Date();
	/**
	 * 2 on canvases wider than 150 pixels, else 1; it is passed wherever a font size is taken, and
	 * every constructor call resets it for all instances.
	 */
	private static int columns;

	/**
	 * Layout cursor: width, x and y track where the next row goes during a rebuild, while
	 * rowHeight and itemHeight hold the current text and row heights.
	 */
	private int width;
	private int x;
	private int y;
	private int rowHeight;
	private int itemHeight;
	
	/**
	 * Folder whose bookmarks are expanded on the type 2 page; "" means none, and clicking the
	 * folder heading again clears it.
	 */
	static String filterText = "";
	/**
	 * Folder to expand on the next build only; drawEntries clears it once used.
	 */
	static String pendingFilter = "";
	/**
	 * Entry with the same name found in the destination folder by moveSelectedItem, kept while the
	 * confirmation popup is open.
	 */
	static HistoryEntry lastEntry = null;
	/**
	 * Entry of the item being moved, read from THJava.selectedItem in moveSelectedItem.
	 */
	static HistoryEntry hoverEntry = null;
	/**
	 * 2 when the favorites list below its heading is shown, 0 when hidden.
	 */
	static byte favouritesOpen = 0;
	
	static {
		focused = null;
		dirty = true;
		repaintNeeded = true;
		showThumbnails = false;
	}
	
	/**
	 * Places the container, stores its type, flags and page, and when selected makes it focused.
	 * For type 0 title starts as the same string drawEntries uses for today's label, so today's
	 * row starts expanded. Both static flags are set so the next pollInput builds the rows.
	 */
	public HistoryPage(int x, int y, int width, int height, byte type, boolean selected, int flags, Alert page) {
		// apply layout features
		columns = THJava.canvas.width > 150 ? 2 : 1;
		left = (short)x;
		top = y;
		setWidth(width);
		setHeight(height);
		
		this.type = type;
		this.selected = selected;
		this.flags = flags;
		this.page = page;
		
		if (this.selected) {
			focused = this;
			
			// Bit 1 of GameCanvas.flags clear: focus through the canvas at the container's centre;
			// bit set: only record the focused item with a scroll step of 1.
			if ((GameCanvas.flags & 2) < 2) {
				THJava.canvas.focusOn(focused, getWidth() >> 1, getHeight2() >> 1);
			} else {
				GameCanvas.focusedItem = focused;
				GameCanvas.scrollStep = 1;
			}
		}
		
		if (type == 0) {
			title = Strings.getString(183);
		} else {
			title = THJava.emptyText;
		}
		
		// reflect changes and flush view
		dirty = true;
		repaintNeeded = true;
		showThumbnails = false;
	}
	
	private void drawEntry(HistoryEntry entry, int x, boolean showContents) {
		// initialize item state
		this.x = x;
		boolean bold = false;
		String label = "";
		String data = "";
		byte[][][] richText = null;
		Image icon = null;
		itemHeight = 0;

		// retrieve layout metadata
		byte metadata = 0;
		// altType stays 0 unless the entry has a non-empty url; 10 marks a favorite, which is
		// drawn bold on any page type because && binds tighter than || in the bold test below.
		byte altType = 0;
		if ((entry != null) && entry.url != null && !"".equals(entry.url)) {
			altType = entry.type;
			
			if (entry.name != null) {
				label = entry.name;
			}
			
			if (entry.folder != null) {
				data = entry.folder;
			}
			
			// Shown as the number beside a favorite's arrow.
			metadata = entry.flag;
			
			if (entry.iconPath != null) {
				icon = SpriteImage.loadImage(entry.iconPath);
			}
			
			richText = entry.records;
		}
	
		if (icon == null) {
			icon = THJava.canvas.placeholderImage;
		}

		// if it is a favorites or previous page entry
		if (((type == 0) || (type == 2)) && entry.flag == 1 || altType == 10) {
			// draw arrow
			bold = true;
		}
		
		// Text height is the tallest rich-text line but never less than rowHeight; the row height
		// then adds 2 to the taller of icon and text, e.g. icon 16 and text 14 give 18.
		int descHeight;
		
		if (richText != null) {
			descHeight = Math.max(rowHeight, AppUtils.maxLineHeight(
					ScriptRunner.getFont(columns, false),
					richText));
		} else {
			descHeight = rowHeight;
		}
		
		// measure minimum height of the row
		itemHeight = Math.max(
				icon.getHeight(),
				(bold ? Math.max(GameCanvas.iconArrowDown.getHeight(), descHeight) : descHeight))
				+ 2;
		
		// On the type 2 page a row is skipped, and y is not advanced, when slot flag 0x200 is set,
		// unless it is listed inside an expanded folder.
		if (type != 2 || ((type == 2) && (((Input.flagsBySlot[THJava.activeSlot] & 0x200) == 0) || showContents))) {

			// Rows inside an expanded folder are indented by doubling x, e.g. 6 becomes 12.
			this.x = x + ((type == 2 && showContents) ? x : 0);
			
			// The fill is added just before the Shape covering the row, the same pairing
			// drawSeparator uses.
			ColorFill backdrop = new ColorFill(16777215);
			page.add(backdrop);
			
			Shape divider = new Shape(0, y, THJava.canvas.width, itemHeight, page);
			page.add(divider);
			
			// use all remaining width for title of the entry
			width = THJava.canvas.width - this.x;
			
			// Room kept right of the title for the favorite's number, two widths of the digit 9,
			// e.g. 2 x 6 = 12 pixels; it stays 0 for other bold rows.
			int inset = 0;
			
			if (bold) {
				// measure extra space needed on the right for the number
				if (altType == 10) {
					inset = ScriptRunner.activeFont.charWidth('9') << 1;
				}
				
				// take icon size into account for required width
				if (GameCanvas.iconArrowDown != null) {
					width -= GameCanvas.iconArrowDown.getWidth() + 6;
				}
			}
			
			// Title width leaves 2 pixels plus the number inset; the arrow width was already taken
			// off above.
			ActionItem titleItem = new ActionItem(this.x, y, width - 2 - inset, itemHeight, this, page,
					new LocalString(label),
					icon, bold, false);
			
			// retain reference to host entry
			titleItem.entry = entry;
			titleItem.kind = 1;
			titleItem.setBitmapFont(columns, false);
			titleItem.actionListener = this;
			// Writes the folder back to the entry, so a null folder becomes "".
			titleItem.entry.folder = data;
			titleItem.richText = richText;
			
			// kind2 5 rows cannot be moved or deleted singly, and kind2 10 tells swapItems to swap
			// the favorite numbers as well.
			if (altType == 2) {
				titleItem.kind2 = 5;
				titleItem.setBackground(History.serverListColor);
			} else if (altType == 10) {
				// mark as favorites
				titleItem.kind2 = 10;
			}
			
			// Added to both lists that rebuild truncates and swapItems reorders.
			page.add(titleItem);
			page.addElement(titleItem);
			
			// x now points at the right edge of the title, where the number and arrow are placed.
			this.x += width;
			
			// draw the number and the arrow if the entry represents a favorites item
			if (bold && GameCanvas.iconArrowDown != null) {
				if (altType == 10) {
					ColorFill frame = new ColorFill(0);
					page.add(frame);
	
					// Number starts inset pixels left of that edge with its top at the font ascent
					// below the row top.
					Page number = new Page(this.x - inset, y + ScriptRunner.activeFont.getAscent(0),
							BitmapFont.toUtf8Bytes(Integer.toString(metadata)), page, (byte)0, (byte)0);
					page.add(number);
				}
				
				// provide arrow image right of the number
				SpriteImage arrow = new SpriteImage(this.x, y + ((descHeight - GameCanvas.iconArrowDown.getHeight()) >> 1), new CachedImage(GameCanvas.iconArrowDown), page);
				arrow.kind = 0;
				page.add(arrow);
			}
				
			// advance y coordinate past the last row
			y += itemHeight;
		}
	}

	/**
	 * When pendingItem is set, shows that item's detail view with its buttons and returns;
	 * otherwise lays out the widget list chosen by screenId as a grid or a placeholder. The font's
	 * flags are changed at the start and put back in the finally block, so every return path
	 * restores them.
	 */
	private void buildWidgetGrid() {
		GameCanvas canvas = THJava.canvas;
		int ww = canvas.width;
		int hh = canvas.height;

		// apply background colour to the page
		ColorFill backdrop = new ColorFill(6184542);
		page.add(backdrop);

		Shape contentFill = new Shape(0, y, canvas.width, page.contentHeight, page);
		page.add(contentFill);
		
		InstalledWidget[] list = null;
		Button button = null;
		int count = 0;
		
		// Cleared so a click from an earlier build isn't reused by the new items.
		ActionItem.lastClicked = null;
		
		BitmapFont font = ScriptRunner.getFont(ScriptRunner.cacheSizes[0], false);
		int fontFlags = font.getFlags();
		
		if (RecordUtil.level > 2) {
			font.setFlags(1);
		}
		
		try {
			if (pendingItem != null) {	// render application item screen
				// Repeated rebuilds of the detail view must not overwrite the grid position saved
				// on entering it.
				if (!initialized) {
					// store scroll position if the element is not yet initialized
					scrollPos = (((-canvas.offsetX + canvas.scrollX) << 16) & ~0xFFFF) |
						((-canvas.offsetY + canvas.scrollY) & 0xFFFF);
					
					// record last selection
					lastSelection = pendingItem.customRenderer;
				}
				
				initialized = true;
				// Scrolls so the container's top sits just under the tab bar.
				canvas.scrollTo(left, top - TabBar.itemHeight);
	
				// retrieve application item
				InstalledWidget desc = pendingItem.customRenderer;
				
				// An item with id 32000 takes string 304 as both name and description.
				if ((desc != null) && (desc.id == 32000)) {
					desc.name = Strings.getString(304);
					desc.description = desc.name;
				}
				
				// Lays out the widget in mode 2 with 10 pixels less than the screen width and its
				// icon height.
				desc.layoutItems(ww - 10, desc.icon != null ? desc.icon.getHeight() : 0, (byte)2);
				
				// measure width and height of the buttons
				int width = ww >> 2;
				int height = font.getHeight(LocalString.activeCount) + 6;
				int bw = (ww >> 1) / 3;
				
				Shape shape = new Shape(0, y, ww, Math.max(hh - y, desc.height + height + 24), page);
				shape.shapeType = 4;
				page.add(shape);
				
				ActionItem item = new ActionItem(x, y, desc.width, desc.height, this, page, null, null, false, true);
				item.kind = 0;
				item.kind2 = 7;
				item.customRenderer = desc;
				item.actionListener = this;
				page.add(item);
				y += item.getHeight2() + 6;
				
				LocalString label = null;
				boolean createButton = false;
				
				// Id 35 with an unchecked widget gets button 158, any widget whose kind isn't 6
				// gets button 307, and kind 6 gets only the close button; onItemAction tells them
				// apart by these labels.
				if ((screenId == 35) && !desc.checked) {
					label = Strings.getString(158);
					button = new Button(bw, y, width, height, label.getBytes(), page, 0, LocalString.activeCount);
					createButton = true;
				} else if (desc.kind != 6) {
					label = Strings.getString(307);
					button = new Button(bw, y, width, height, label.getBytes(), page, 0, LocalString.activeCount);
					createButton = true;
				}
				
				int bx;
				
				if (createButton) {
					button.kind = 1;
					button.listener = this;
					button.cells = label.getStyled();
					button.flags = 64;
					page.add(button);
					page.addElement(button);
					// With the first button, close starts after it plus a gap: 40 + 60 + 40 = 140
					// for ww 240; alone it starts at 2 x 40 + 5 = 85.
					bx = bw + (width + bw);
				} else {
					bx = (bw << 1) + 5;
				}
				
				// close button
				label = Strings.getString(20);
				button = new Button(bx, y, width, height, label.getBytes(), page, 0, LocalString.activeCount);
				button.kind = 1;
				button.listener = this;
				button.cells = label.getStyled();
				button.flags = 64;
				page.add(button);
				page.addElement(button);
				
				y += button.getHeight2() + 6;
	
				// Ends the detail view here; the finally block still restores the font flags.
				return;
			}
			
			// Leaving the detail view, so its next opening saves the scroll position again.
			initialized = false;
			
			// restore stored scroll position
			if (scrollPos != 0) {
				// Unpacks x from the high half and y from the low half, e.g. 0x000300C8 gives 3
				// and 200.
				canvas.scrollTo((scrollPos >> 16) & 0xFFFF, scrollPos & 0xFFFF);
			}
			
			scrollPos = 0;
			
			// retrieve last selection
			InstalledWidget lastSelection = this.lastSelection;
			// Cleared so the refocus below happens on this build only.
			this.lastSelection = null;
			
			// With no items a log tag command is sent (0 for active, 1 for installed) and empty is
			// set; any other screenId leaves list null and empty unchanged.
			if (screenId == 35) {
				if (InstalledWidget.activeCount <= 0) {
					empty = true;
					THJava.sendCommand(THJava.activeSlot, InstalledWidget.buildLogTag(null, 0), 0);
				} else {
					empty = false;
					count = InstalledWidget.activeCount;
					list = InstalledWidget.activeWidgets;
				}
			} else if (screenId == 34) {	// catalogue of installed applications
				InstalledWidget.loadFromStore();
				
				if (InstalledWidget.installedCount <= 0) {
					empty = true;
					THJava.sendCommand(THJava.activeSlot, InstalledWidget.buildLogTag(null, 1), 0);
				} else {
					empty = false;
					count = InstalledWidget.installedCount;
					list = InstalledWidget.installed;
				}
			}
			
			if (list != null) {
				int h = 0;
				int w = 0;
				
				// Icons are decoded lazily into the widget so later builds reuse them; a failed
				// decode leaves the icon null and it doesn't count toward the largest size.
				for (int t = 0; t < count; t++) {
					// transform icon data into displayable image
					if ((list[t].icon == null) && (list[t].iconData != null)) {
						try {
							list[t].icon = Image.createImage(list[t].iconData, 0, list[t].iconData.length);
						} catch (Exception e) {
							// the entry stays without an icon
						}
					}
					
					if (list[t].icon != null) {
						h = Math.max(h, list[t].icon.getHeight());
						w = Math.max(w, list[t].icon.getWidth());
					}
				}
				
				// Every grid cell is laid out with the tallest icon height.
				InstalledWidget.rowHeight = h;
				
				// Column count from the widest icon plus 20 pixels, e.g. ww 240 and w 40 give 4
				// columns, each 240 / 4 - 3 = 57 wide.
				int columns = ww / (w + 20);
				int width = ww / columns - 3;
				// All rows use the tallest laid-out widget, so cells line up.
				int maxH = 0;
				
				for (int t = 0; t < count; t++) {
					list[t].layout = 3;
					list[t].layoutItems(width, InstalledWidget.rowHeight, (byte)3);
					maxH = Math.max(maxH, list[t].height);
				}
				
				// Each pass draws one row's backdrop and then up to columns items; the inner loop
				// advances t, which ends the outer loop.
				int t = 0;
				while (t < count) {
					Shape backgroundFill = new Shape(0, y, ww, maxH, page);
					backgroundFill.shapeType = 4;
					page.add(backgroundFill);
					
					for (int column = 0; (column < columns) && (t < count); t++, column++) {
						ActionItem item = new ActionItem(x + (column * width), y, width, list[t].height, this, page, null, null, false, true);
						item.kind = 1;
						item.kind2 = 7;
						item.customRenderer = list[t];
						
						// Puts focus back on the widget whose detail view was just closed.
						if ((lastSelection != null) && (lastSelection == list[t])) {
							canvas.focusOn(item, width >> 1, list[t].height >> 1);
						}
						
						item.actionListener = this;
						page.add(item);
						page.addElement(item);
					}
					
					y += maxH;
				}
				y += 5;
			} else if (empty) {
				// kind2 65543 keeps 7 in its low 16 bits, so onItemAction treats the placeholder
				// as an application item; with no customRenderer the click dispatches nothing.
				ActionItem.lastClicked = null;
				
				font = ScriptRunner.getFont(2, false);
				
				// Centres the placeholder: x = ww / 2 - w / 2.
				int w = Strings.getString(141).measure(font, null);
				ActionItem btn = new ActionItem((ww >> 1) - (w >> 1), y + 50, w + 2, font.getHeight(LocalString.activeCount), this, page, Strings.getString(141), null, false, true);
				btn.kind = 0;
				btn.kind2 = 65543;
				btn.textStyle = font;
				btn.backgroundColor = 6184542;
				btn.textColor = 16777215;
				btn.customRenderer = null;
				page.add(btn);
				
				y += 100;
			}
		} finally {
			// reactivate old setup
			font.setFlags(fontFlags);
		}
	}
	
	/**
	 * Type 0: draws six day headings, today first and then each earlier day, with the sixth also
	 * gathering all older visits, and lists the visits under the one heading whose label equals
	 * title. Type 2: draws one heading for the folder entry given and lists its bookmarks when
	 * that folder is in filterText or pendingFilter. Rows start at the current x and y and advance
	 * y.
	 */
	private void drawEntries(HistoryEntry entry) {
		String folder = entry != null ? entry.folder : null;
		
		int left = x;
		int today;
		// Day index 0 to 6 from Calendar.DAY_OF_WEEK; for other types both stay 0 and the loop
		// below runs once.
		int day = today = type == 0 ? toCalendar(calendar, AppUtils.now()).get(Calendar.DAY_OF_WEEK) - 1 : 0;

		LocalString a = THJava.emptyText;
		Vector entries = null;
		boolean collapsed = false;
		// 5 gives six passes, q 0 to 5.
		int maxCount = type == 0 ? 5 : 0;
		
		if (day < 0 && type == 0) {
			return;
		}
		
		// Time whose calendar date the current row covers; it moves back one day per pass.
		long l = AppUtils.now();

		for (int q = 0; q <= maxCount; q++) {
			x = left;

			// provide readable day strings
			if (type == 0) {
				// Today's row gets the string used as the initial title; other rows get their
				// weekday name.
				if (day == today) {
					a = Strings.getString(183);
				} else {
					a = Strings.getString(weekDayStrings[day]);
				}
				
				// The last row uses string 184 in place of its weekday name.
				if (q == maxCount) {
					a = Strings.getString(184);
				}
				
				// rowHeight is remeasured from the label only when LocalString is active;
				// otherwise it keeps the font height from rebuild.
				if (LocalString.isActive()) {
					rowHeight = a.measureHeight(ScriptRunner.getFont(columns, false), null);
				}
			}

			if (type == 0) {
				// the last row also gathers all older entries
				boolean checkFuture = (q == maxCount);
				Vector tempEntries = new Vector();
				
				// -1 when visits is null, so the scan is skipped and the row gets an empty vector.
				int historySize = (ScriptRunner.pageManager.visits != null) ? ScriptRunner.pageManager.visits.size() : -1;
				
				if (historySize > 0) {
					// The row date uses AppUtils.calendar and each visit uses this class's
					// calendar, and both dates are read into locals before the next toCalendar
					// call.
					Calendar c = toCalendar(AppUtils.calendar, l);
					
					int year = c.get(Calendar.YEAR);
					int month = c.get(Calendar.MONTH);
					int day2 = c.get(Calendar.DATE);

					for (int j = 0; j < historySize; j++) {
						HistoryEntry h = (HistoryEntry)ScriptRunner.pageManager.visits.elementAt(j);
						Calendar c2 = toCalendar(calendar, h.timestamp);
						
						int year2 = c2.get(Calendar.YEAR);
						int month2 = c2.get(Calendar.MONTH);
						int day3 = c2.get(Calendar.DATE);
						
						// Same year, month and date as the row; on the last row also any visit
						// whose date is earlier, compared as year, then month, then date.
						if (((year2 == year) && (month2 == month) && (day3 == day2)) ||
								(checkFuture && ((year > year2) ||
								((year == year2) && (month > month2)) ||
								((year == year2) && (month == month2) && (day2 > day3))))) {
							tempEntries.addElement(h);
						}
					}
				}
				
				entries = tempEntries;
			}
			
			int numEntries = entries != null ? entries.size() : 0;
			
			if ((type == 0) || (type == 2)) {
				// determine selected status of the entry
				if (type == 0) {
					// Only the row whose label equals title has its entries listed, so at most one
					// day is expanded at a time.
					if ((title != null) && !THJava.emptyText.sameText(title) && a.sameText(title)) {
						collapsed = true;
					} else {
						collapsed = false;
					}
				}
				
				if (type == 2) {
					// pendingFilter expands its folder once and is cleared; findEntries with 0
					// returns only bookmarks of type 0 in that folder.
					if (!"".equals(pendingFilter) && folder.equals(pendingFilter)) {
						// query entries matching with the folder
						entries = findEntries(folder, 0);
						numEntries = (entries != null) ? entries.size() : 0;
						collapsed = true;
						pendingFilter = "";
					} else if (filterText.equals(folder)) {
						// query entries matching with the folder
						entries = findEntries(folder, 0);
						// A folder named in filterText stays expanded on every rebuild until its
						// heading is clicked again.
						numEntries = (entries != null) ? entries.size() : 0;
						collapsed = true;
					}
				}
				
				ColorFill backdrop = new ColorFill(16777215);
				page.add(backdrop);
				
				Shape divider = new Shape(0, y, THJava.canvas.width, rowHeight, page);
				page.add(divider);
				
				if (type == 0) {
					// Visit count drawn left of the day label; x moves past it by its width plus
					// 8, or by 2 when the count is 0 and nothing is drawn.
					String inset = "" + numEntries;
					int w = ScriptRunner.getFont(1, false).stringWidth(inset);
					
					if (numEntries > 0) {
						ActionItem labelItem = new ActionItem(x + 4, y, w + 6, rowHeight, this, page, new LocalString("" + numEntries), null, false, false);
						labelItem.kind = 0;
						labelItem.setBitmapFont(columns, false);
						page.add(labelItem);
						x += w + 8;
					} else {
						x += 2;
					}
				}
				
				int descHeight;
				
				// take rich subtitle data into account
				if ((type == 2) && (entry.records != null)) {
					// A folder heading with rich text grows to its tallest line plus 2.
					descHeight = Math.max(rowHeight, AppUtils.maxLineHeight(
							ScriptRunner.getFont(columns, false),
							entry.records)) + 2;
				} else {
					descHeight = rowHeight + 2;
				}
				
				// create label item
				ActionItem titleItem = new ActionItem(x + (type == 2 ? 0 : 2), y, THJava.canvas.width - x - 8, descHeight, this, page,
						new LocalString(type == 0 ? a : new LocalString(folder)),
						(type == 2) ? THJava.canvas.thumbIcon : null, false, true);
				// defaultLabel is the day label that onItemAction compares with title to expand or
				// collapse the day; for type 2 it stays emptyText.
				titleItem.entry = entry;
				titleItem.kind = 1;
				titleItem.defaultLabel = a;
				
				// add heading subtitle if necessary
				if (type == 2) {
					titleItem.richText = entry.records;
				}
				
				titleItem.setBitmapFont(columns, false);
				titleItem.actionListener = this;
				page.add(titleItem);
				page.addElement(titleItem);
				
				// The next row starts below the heading by rowHeight plus 2 whatever the heading's
				// own height.
				y += rowHeight + 2;
				
				// keep focus on the heading that was focused before the rebuild
				if ((GameCanvas.focusedItem != null) && (GameCanvas.focusedItem instanceof ActionItem) && (((ActionItem)GameCanvas.focusedItem).kind2 == 1) && (((ActionItem)GameCanvas.focusedItem).label.sameText(titleItem.label))) {
					GameCanvas canvas = THJava.canvas;
					
					// Scrolls only when the heading lies outside the band between the tab bar and
					// maxScroll, leaving two tab-bar heights above it.
					if ((titleItem.top >= -canvas.offsetY + canvas.scrollY + canvas.maxScroll()) ||
							(titleItem.top <= -canvas.offsetY + canvas.scrollY + TabBar.itemHeight)) {
						canvas.scrollTo(titleItem.left, titleItem.top - (TabBar.itemHeight << 1));
					}
					
					canvas.focusOn(titleItem, titleItem.getWidth() >> 1, titleItem.getHeight2() >> 1);
				}
			}

			// list the entries of an expanded row
			if (collapsed && numEntries > 0) {
				// Listed entries start at the x after the count label; drawEntry doubles it for
				// type 2.
				int so = x;
				for (int t = 0; t < numEntries; t++) {
					entry = (HistoryEntry)entries.elementAt(t);
					drawEntry(entry, so, collapsed);
				}
			}
			
			if (type == 0) {
				// move to preceding day
				day = (day + 6) % 7;
				// One day in milliseconds; day steps back in step with it, e.g. index 0 wraps to
				// (0 + 6) % 7 = 6.
				l -= 86400000L;
			}
		}
	}

	/**
	 * Draws a two-line separator at y2, each line preceded by its own ColorFill; elements go into
	 * this.page while the Shapes are built with the page given.
	 */
	private void drawSeparator(int y2, Alert page) {
		this.page.add(new ColorFill(8421504));
		this.page.add(new Shape(0, y2, THJava.canvas.width, 1, page));
		this.page.add(new ColorFill(12632256));
		this.page.add(new Shape(0, y2 + 1, THJava.canvas.width, 1, page));
	}

	/**
	 * Rebuilds this container's rows from scratch and then redraws the view. The page lists are
	 * cut back to the sizes in flags so rows from the previous build are dropped before new ones
	 * are added. An OutOfMemoryError clears the screen and retries once; any other Throwable ends
	 * the build where it failed.
	 */
	private void rebuild() {
		try {
			int size = page.elements.size();
			// Order size comes from the high 16 bits; elements are cut to the low 16 bits only
			// when longer.
			page.order.setSize(flags >> 16 & 0xFFFF);
			
			if ((flags & 0xFFFF) < size) {
				page.elements.setSize(flags & 0xFFFF);
			}
			
			x = 0;
			// Rows start just below the container's bottom edge, then 6 pixels in and 2 down.
			y = bottom + 1;
			rowHeight = ScriptRunner.getFontHeight(columns);
			x += 6;
			y += 2;
			itemHeight = 0;
			
			// regionX keeps the left margin of 6 for the footer items while x moves inside rows.
			int regionX = x;
			GameCanvas canvas = THJava.canvas;
			
			// Type 1 pages break out of this block after buildWidgetGrid, which skips the shared
			// footer (separators, previous-pages button, thumbnails) and goes straight to the flush
			// below.
			build: {
				if (type == 2) {
					// Optional heading in the server list colour, added only with page.add, unlike
					// the clickable rows.
					if (History.serverListTitle.length() > 0) {
						int cs = ScriptRunner.getFontHeight(ScriptRunner.cacheSizes[1]);
						width = canvas.width - x;
						
						ActionItem filterItem = new ActionItem(x, y, width - 2, cs, this, page, new LocalString(History.serverListTitle), null, false, false);
						filterItem.setBitmapFont(ScriptRunner.cacheSizes[1], RecordUtil.level > 2);
						filterItem.setBackground(History.serverListColor);
						filterItem.kind2 = 6;
						page.add(filterItem);
						y += cs;
					}
					
					// Bookmarks without a folder are drawn as rows and folders as headings through
					// drawEntries; favorites (type 10) are drawn only in the favorites section
					// below.
					int historySize = ScriptRunner.pageManager.entries.size();
					for (int t = 0; t < historySize; t++) {
						HistoryEntry h = (HistoryEntry)ScriptRunner.pageManager.entries.elementAt(t);
			
						if ((h != null) && ((h.type == 0) || (h.type == 2)) && (h.folder == null || (h.folder != null && "".equals(h.folder)))) {
							drawEntry(h, 6, false);
						} else if (h.type == 1) {
							x = 6;
							drawEntries(h);
						}
					}
					
					// Separator sits 4 pixels below the last row and the next item starts 10
					// pixels down.
					drawSeparator(y + 4, page);
					y += 10;
					x = 6;
					
					// link to the favorites manager
					Image managerIcon = canvas.managerIcon;
					itemHeight = Math.max(managerIcon.getHeight(), rowHeight);
					// A fresh entry carries a fixed address, so the manager item opens it through
					// the same url branch of onItemAction as bookmarks, under kind2 13.
					HistoryEntry managerEntry = new HistoryEntry();
					managerEntry.url = "http://host.example/bspace/favorites/favoriteManager.php?reqid=0";
					ActionItem managerItem = new ActionItem(regionX + 2, y, canvas.width - (regionX + 6), itemHeight, this, page,
							Strings.getString(253), managerIcon, false, false);
					managerItem.entry = managerEntry;
					managerItem.kind = 1;
					managerItem.setBitmapFont(columns, false);
					managerItem.kind2 = 13;
					managerItem.actionListener = this;
					page.add(managerItem);
					page.addElement(managerItem);
					y += itemHeight;
					
					drawSeparator(y + 4, page);
					y += 10;
					
					// favorites heading
					itemHeight = Math.max(GameCanvas.iconArrowDown.getHeight(), rowHeight);
					ActionItem favoritesItem = new ActionItem(regionX + 2, y, canvas.width - (regionX + 6), itemHeight, this, page,
							Strings.getString(104), GameCanvas.iconArrowDown, false, true);
					// kind2 11 makes a click on this heading toggle favouritesOpen in the block
					// below on the following rebuild.
					favoritesItem.kind2 = 11;
					favoritesItem.kind = 1;
					favoritesItem.setBitmapFont(columns, false);
					favoritesItem.actionListener = this;
					page.addElement(favoritesItem);
					y += itemHeight;
					page.add(favoritesItem);
					
					// toggle the favorites list when its heading was clicked
					if (ActionItem.lastClicked != null && ActionItem.lastClicked.kind2 == 11) {
						// pollInput clears lastClicked after the rebuild, so each click toggles
						// the list once.
						if (favouritesOpen != 2) {
							favouritesOpen = 2;
						} else {
							favouritesOpen = 0;
						}
					}
					
					// Favorites are listed indented by 16 below their heading.
					if (favouritesOpen == 2) {
						for (int t = 0; t < historySize; t++) {
							HistoryEntry h = (HistoryEntry)ScriptRunner.pageManager.entries.elementAt(t);
							
							if ((h != null) && (h.type == 10)) {
								drawEntry(h, 16, false);
							}
						}
					}
				} else {
					if (type == 1) {
						buildWidgetGrid();
						break build;
					}
					
					// Type 0 and any type other than 1 and 2 get the day rows.
					drawEntries((HistoryEntry)null);
				}
		
				// Footer shared by types 0 and 2.
				drawSeparator(y + 4, page);
				y += 6;
				
				Image prevIcon = canvas.favoritesIcon;
				itemHeight = Math.max(prevIcon.getHeight(), rowHeight);
	
				ActionItem button2 = new ActionItem(regionX + 2, y + 4, canvas.width - (regionX + 6), itemHeight, this, page,
						Strings.getString(110),
						prevIcon, false, false);
				button2.kind = 1;
				button2.setBitmapFont(columns, false);
				// kind2 2 makes onItemAction run Cursor(8).
				button2.kind2 = 2;
				button2.actionListener = this;
				page.add(button2);
				page.addElement(button2);
				
				y += itemHeight + 8;
				
				drawSeparator(y, page);
				y += 2;
	
				// Thumbnail toggle and the thumbnails exist only when featureEnabled is set; kind2
				// 3 flips showThumbnails.
				if (THJava.featureEnabled) {
					Image icon = canvas.thumbIcon;
					itemHeight = Math.max(icon.getHeight(), rowHeight);
					
					ActionItem button222 = new ActionItem(regionX + 2, y + 4, canvas.width - (regionX + 6), itemHeight, this, page,
							Strings.getString(6),
							icon, false, false);
					button222.kind = 1;
					button222.setBitmapFont(columns, false);
					button222.kind2 = 3;
					button222.actionListener = this;
					page.add(button222);
					page.addElement(button222);
					
					y += itemHeight;
					
					// Content height is set before any thumbnails are added below.
					ScriptRunner.currentScreen.setContentHeight(ScriptRunner.computeScreenHeight());
	
					if (showThumbnails) {
						// History.pageData holds three elements per thumbnail: the label at t*3, the
						// address at t*3+1 (used when clicked), and the records at t*3+2. Seven
						// elements give two thumbnails, and the leftover one is ignored.
						// selectedIndex is a byte, so indexes above 127 do not fit.
						int numThumbs = History.pageData.size() / 3;
						
						Image thumb = canvas.placeholderImage;
						// Thumbnails are indented twice the margin, e.g. 12 pixels.
						int x = regionX + regionX;
						itemHeight = Math.max(thumb.getHeight(), rowHeight);
						
						for (int t = 0; t < numThumbs; t++) {
							ActionItem thumbnail = new ActionItem(x + 2, y + 4, canvas.width - (x + 6), itemHeight, this, page,
									new LocalString((String)History.pageData.elementAt(t * 3)),
									thumb, false, false);
							thumbnail.kind = 1;
							thumbnail.setBitmapFont(ScriptRunner.cacheSizes[1], RecordUtil.level > 2);
							thumbnail.kind2 = 9;
							thumbnail.richText = (byte[][][])History.pageData.elementAt((t * 3) + 2);
							thumbnail.savedIndex = (byte) t;
							thumbnail.actionListener = this;
							page.add(thumbnail);
							page.addElement(thumbnail);
							
							y += itemHeight;
						}
					} else if ((-canvas.offsetY + canvas.getBuffer().getHeight()) > ScriptRunner.currentScreen.contentHeight) {
						// keep the viewport inside the shortened content
						int scrollTarget = canvas.scrollY + canvas.height - canvas.offsetY;
						// When the visible bottom lies past the content, the viewport is pulled
						// back to end at the content, e.g. content 400 with scrollY 300, height
						// 200 and offsetY 0 gives a target of 500 and a required height of 400.
						int requiredHeight = Math.min(ScriptRunner.currentScreen.contentHeight, scrollTarget);
						
						// Offset and scroll are measured from the buffer bottom so the shortened
						// content ends at the bottom of the view.
						canvas.offsetY = canvas.bufferHeight - requiredHeight;
						canvas.scrollY = canvas.bufferHeight - canvas.height;
						
						ScriptRunner.currentScreen.setBounds(0, 0, canvas.bufferWidth, canvas.bufferHeight);
						ScriptRunner.currentScreen.setViewport(0, -canvas.offsetY, canvas.bufferWidth, canvas.bufferHeight);
						ScriptRunner.currentScreen.setContentHeight(requiredHeight);
					}
					
					y += 8;
					
					// draw bottom-most separator
					drawSeparator(y, page);
					y += 2;
				}
			}
			
			// Rows are finished: trim the screen, drop the old focus and redraw.
			ScriptRunner.currentScreen.trim();
			GameCanvas.focusedItem = null;
			GameCanvas.scrollStep = 0;
			THJava.canvas.refreshView(0);
			return;
		} catch (Throwable t) {
			// handle out of memory condition
			if ((t instanceof OutOfMemoryError) && ((AppUtils.mode & 2) == 0)) {
				// Clearing the screen releases its content before the retry.
				THJava.setScreen(THJava.canvas, null);
				// Bit 2 marks a retry in progress, so an OutOfMemoryError inside the nested
				// rebuild is not retried again.
				AppUtils.mode |= 2;
				
				try {
					// retry building the page
					rebuild();
				} finally {
					// Cleared even when the retry throws, so later builds may retry once more.
					AppUtils.mode &= ~2;
				}
				
				return;
			}
			
			// Any other failure leaves the rows built so far.
			return;
		}
	}

	/**
	 * Draws the container's tab in screen coordinates: a gradient chosen by selected, the label
	 * for its type wrapped and centred, and a two-pixel line across the screen width just below
	 * it. Graphics colour and clip are put back before returning.
	 */
	final void refresh() {
		// retrieve absolute horizontal and vertical coordinates
		int so = left - page.getScrollX();
		int y = top - page.getScrollY();

		BitmapFont font;
		
		// Same 150-pixel threshold as columns.
		if (THJava.canvas.width > 150) {
			font = ScriptRunner.getFont(2, false);
		} else {
			font = ScriptRunner.getFont(1, false);
		}
		
		// The first clip keeps the gradient inside the element; the second widens it by the font's
		// leading above and spacing below so glyphs aren't cut.
		ScriptRunner.saveClip();

		int colour = ScriptRunner.graphics.getColor();

		// clip element width and height
		ScriptRunner.graphics.clipRect(so, y, getWidth(), getHeight2());

		// render gradient if the item is chosen
		if (selected) {
			AppUtils.fillGradient(ScriptRunner.graphics, so, y,
					getWidth(), getHeight2(),
					1347522, 14083314, 1, 1, 0);
		} else {
			AppUtils.fillGradient(ScriptRunner.graphics, so, y,
					getWidth(), getHeight2(),
					625856, 3948613, 1, 1, 0);
		}

		// adjust clip for the label on the top and bottom sides
		ScriptRunner.restoreClip();
		ScriptRunner.graphics.clipRect(so, y - font.leading, getWidth(), getHeight2() + font.spacing);

		if (selected) {
			ScriptRunner.graphics.setColor(0);
		} else {
			ScriptRunner.graphics.setColor(16777215);
		}

		// "NONE" stays as the label for any type other than 0, 1 and 2.
		LocalString label = new LocalString("NONE");
		
		if (type == 0) {
			label = Strings.getString(78);
		} else if (type == 2) {
			label = Strings.getString(30);
		} else if (type == 1) {
			label = Strings.getString(221);
		}
		
		// Wrapped to the element width, then centred horizontally and vertically, e.g. width 100
		// and line width 60 give an offset of 20.
		LocalString lineSplit = AppUtils.wrapMessage(label, getWidth(), font, -1);

		// measure label width
		int lineW = lineSplit.measure(font, null);

		// draw the label centered over the container
		lineSplit.draw(ScriptRunner.graphics, so + ((getWidth() - lineW) >> 1), y + ((getHeight2() - lineSplit.measureHeight(font, null)) >> 1), font, 0);

		// The lower line is drawn after the clip is restored, since it lies below the element.
		ScriptRunner.restoreClip();
		
		// append lower frame
		ScriptRunner.graphics.setColor(14083314);
		ScriptRunner.graphics.fillRect(0, y + getHeight2(), THJava.canvas.width, 2);
		
		// restore graphics colour
		ScriptRunner.graphics.setColor(colour);
	}
	
	/**
	 * Runs only when bit 1 of the active slot's input flags is set. Each flag is cleared before
	 * its work, so a failing rebuild or refresh is not repeated on every poll. Lock 1 is taken and
	 * released around the whole check, and the class lock keeps two polls from interleaving.
	 */
	static synchronized void pollInput() {
		AppUtils.acquire(1);
		
		if ((Input.flagsBySlot[THJava.activeSlot] & 1) != 0) {
			if (HistoryPage.focused != null) {
				try {
					if (repaintNeeded) {
						repaintNeeded = false;
						
						HistoryPage.focused.rebuild();
						GameCanvas.focusedItem = null;
						THJava.canvas.refreshView(0);
					}
					
					// page.refresh only while the current screen is of type 1.
					if ((ScriptRunner.currentScreen != null) && (ScriptRunner.currentScreen.type == 1) && dirty) {
						dirty = false;
						
						HistoryPage.focused.page.refresh();
					}
				} catch (Exception e) {
					// a failed rebuild leaves the page as it is
				} catch (OutOfMemoryError oom) {
					// On lack of memory the screen is cleared; other exceptions leave the page
					// unchanged.
					THJava.setScreen(THJava.canvas, null);
				}
			}
			
			// Cleared after every rebuild, so rebuild sees a click only on the build that follows
			// it.
			ActionItem.lastClicked = null;
			
			// Worker 8 runs only while a type 1 container is focused and is stopped otherwise.
			if ((HistoryPage.focused != null) && (HistoryPage.focused.type == 1)) {
				AppUtils.startWorker((byte)8);
			} else {
				AppUtils.stopWorker();
			}
		}
		
		AppUtils.release(1);
	}

	/**
	 * Collects the pageManager entries of the given type whose folder equals folder, in list
	 * order. Returns null for a null or empty folder and an empty vector when nothing matches or
	 * the entries list is null.
	 */
	static Vector findEntries(String folder, int type) {
		Vector entries = new Vector();
		
		if ((folder != null) && !"".equals(folder)) {
			int size = ScriptRunner.pageManager.entries != null ?
					ScriptRunner.pageManager.entries.size() : -1;
			
			if (size > 0) {
				for (int t = 0; t < size; t++) {
					HistoryEntry h = (HistoryEntry)ScriptRunner.pageManager.entries.elementAt(t);

					// check for matching folder of the item
					if ((h.folder != null) && (type == h.type) && !"".equals(h.folder) && folder.equals(h.folder)) {
						entries.addElement(h);
					}
				}
			}
			
			return entries;
		}
		
		return null;
	}

	/**
	 * Scans entries from the end and stops at the first of the given type; a null list gives
	 * false.
	 */
	static boolean hasEntriesOfType(int type) {
		if (ScriptRunner.pageManager.entries != null) {
			for (int t = ScriptRunner.pageManager.entries.size() - 1; t >= 0; t--) {
				if (((HistoryEntry)ScriptRunner.pageManager.entries.elementAt(t)).type == type) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the first bookmark, server entry or favorite (types 0, 2, 10) in src with the given
	 * name and folder, or null. A null or empty name returns null straight away; folder must be
	 * non-null once an entry with a folder is checked.
	 */
	static HistoryEntry findEntry(Vector src, String name, String folder) {
		if ((src != null) && (name != null) && !"".equals(name)) {
			int size = src.size();
			
			for (int t = 0; t < size; t++) {
				HistoryEntry h = (HistoryEntry)src.elementAt(t);
		
				if ((h.folder != null) && ((h.type == 0) || 2 == h.type || 10 == h.type)
						&& folder.equals(h.folder) && h.name.equals(name)) {
					return h;
				}
			}
			
			return null;
		}
		
		return null;
	}

	/**
	 * Looks up an entry of the given type: types 0, 2 and 10 match on url, so name here is an
	 * address, while type 1 folders match on name. Null entries are skipped; a null or empty name,
	 * a null or empty src and no match all give null.
	 */
	static HistoryEntry findEntryByName(String name, Vector src, int type) {
		if ((name != null) && !"".equals(name)) {
			int size = src != null ? src.size() : -1;
			
			if (size > 0) {
				// search for the entry with matching site name
				for (int t = 0; t < size; t++) {
					HistoryEntry eh = (HistoryEntry)src.elementAt(t);
					
					if ((eh == null) || (type != eh.type)) {
						continue;
					}
					
					if (((eh.type == 0) || (eh.type == 2) || (eh.type == 10)) && (eh.url != null) && !"".equals(eh.url)) {
						if (eh.url.equals(name)) {
							return eh;
						}
					} else if (eh.type == 1) {
						if ((eh.name != null) && !"".equals(eh.name) && eh.name.equals(name)) {
							return eh;
						}
					}
				}
			}
			
			return null;
		}
		
		return null;
	}

	/**
	 * Reuses the shared tempDate and returns cal itself, so a caller must read the fields it needs
	 * before passing the same Calendar again.
	 */
	private static Calendar toCalendar(Calendar cal, long g) {
		tempDate.setTime(g);
		cal.setTime(tempDate);
		return cal;
	}

	/**
	 * On a hit it selects this container if it wasn't already, deselecting and redrawing the
	 * previous one, then stores its type for the active slot. Move mode is left on any hit and,
	 * outside type 2, also on a miss. Returns false in every case.
	 */
	final boolean handleClick(int x, int y) {
		if (contains(x, y)) {
			if (!selected) {
				selected = true;
				
				// reset last element
				if (focused != null) {
					// Repainted right away so only one tab shows as selected.
					focused.selected = false;
					focused.refresh();
				}
				
				// assign current element as active container
				focused = this;
				
				if (THJava.inSelection) {
					THJava.leaveMoveMode();
				}
				
				THJava.canvas.focusOn(focused, getWidth() >> 1, getHeight2() >> 1);
				
				// Selecting a history tab again starts with today's row expanded.
				if (type == 0) {
					title = Strings.getString(183);
				}
				
				GameCanvas.focusedItem = focused;
				
				// flush view
				repaintNeeded = true;
				// Both flags set, so the pollInput call below rebuilds and redraws right away.
				dirty = true;
				pollInput();
			}
			
			// update type of container
			ScriptRunner.activeSlotMask &= ~(3 << (THJava.activeSlot << 1));
			// Each slot has two bits at slot x 2; e.g. slot 1 uses mask 0b1100 and type 2 gives
			// 0b1000. The default type 4 stores 0.
			ScriptRunner.activeSlotMask |= ((type & 3) << (THJava.activeSlot << 1)) & (3 << (THJava.activeSlot << 1));
			
			// Type 1 also stores its screenId and open detail item for the slot.
			if (type == 1) {
				ScriptRunner.slotFlags[THJava.activeSlot] = (byte)focused.screenId;
				ScriptRunner.slotHandlers[THJava.activeSlot] = focused.pendingItem;
			}
		}
		
		if (THJava.inSelection && type != 2) {
			THJava.leaveMoveMode();
		}
		
		return false;
	}

	/**
	 * Edits the bookmark list (for a focused type 2 container) or the visit list by mode: 0
	 * deletes the clicked entry or folder, 1 deletes a group of entries, and 2 to 5 add a copy of
	 * the cursor's selected target, modes 4 and 5 as a favorite. Changes set the rebuild flags,
	 * may send a command for the active slot and save pageManager when History.dirty is set.
	 */
	public static void handleEvent(int mode) {
		Vector r = null;
		boolean changed = false;
		HistoryEntry o = null;
		
		// Modes 0 and 1 need a focused container; type 2 works on entries, any other type on
		// visits.
		if ((mode == 0) || (mode == 1)) {
			if (focused == null) {
				return;
			}
			
			if (focused.type == 2) {
				r = ScriptRunner.pageManager.entries;
			} else {
				r = ScriptRunner.pageManager.visits;
			}
		}
		
		if (mode == 1) {	// delete all entries
			if (focused.type == 2) {
				if (ActionItem.lastClicked != null) {
					// A clicked bookmark, folder heading or kind2 5 item deletes bookmarks and
					// folders; the favorites heading or a favorite deletes only favorites; any
					// other kind2 deletes nothing.
					if ((ActionItem.lastClicked.kind2 != 0) && (ActionItem.lastClicked.kind2 != 1) &&
							(ActionItem.lastClicked.kind2 != 5)) {
						if ((ActionItem.lastClicked.kind2 == 11) || (ActionItem.lastClicked.kind2 == 10)) {
							// delete favorites entries
							for (int t = r.size() - 1; t >= 0; t--) {
								// Indexes run from the end so removals don't skip the element that
								// slides into a freed slot.
								if (((HistoryEntry)r.elementAt(t)).type == 10) {
									r.removeElementAt(t);
								}
							}
						}
					} else {
						// delete bookmarks and folders
						for (int t = r.size() - 1; t >= 0; t--) {
							// Removes bookmarks (type 0) and folders (type 1) and then empties the
							// folder name list.
							if (((HistoryEntry)r.elementAt(t)).type == 0 || ((HistoryEntry)r.elementAt(t)).type == 1) {
								r.removeElementAt(t);
							}
						}
						
						ScriptRunner.pageManager.folders.removeAllElements();
					}
				} else {
					// With nothing clicked, every entry except type 2 is removed.
					for (int t = r.size() - 1; t >= 0; t--) {
						if (((HistoryEntry)r.elementAt(t)).type != 2) {
							r.removeElementAt(t);
						}
					}
					
					ScriptRunner.pageManager.folders.removeAllElements();
				}
			} else {
				// Visits are all removed and their count reset.
				r.removeAllElements();
				ScriptRunner.pageManager.count = 0;
			}
			changed = true;
		} else if (mode == 0) {	// delete selected item
			// kind2 5 items are never deleted singly.
			if ((ActionItem.lastClicked != null) && (ActionItem.lastClicked.kind2 != 5)) {
				// A single entry is removed when the page is type 2 or the item is kind2 0, and
				// its url is non-empty; otherwise the item's label is used as a folder name.
				if (((focused.type == 2) || (ActionItem.lastClicked.kind2 == 0)) &&
						(ActionItem.lastClicked.entry.url != null) && !"".equals(ActionItem.lastClicked.entry.url)) {
					o = ActionItem.lastClicked.entry;
					r.removeElement(o);
					changed = true;
				} else {
					// delete the whole folder
					String folder = ActionItem.lastClicked.label.toString();
					
					// Removes every entry in that folder, then the folder name itself.
					for (int t = r.size() - 1; t >= 0; t--) {
						if (((o = (HistoryEntry)r.elementAt(t)) != null) && folder.equals(o.folder)) {
							r.removeElement(o);
						}
					}
					
					ScriptRunner.pageManager.folders.removeElement(folder);
					History.dirty = true;
					changed = true;
				}
			}
		} else if ((mode == 3) || (mode == 2) || (mode == 4) || (mode == 5)) {
			// Modes 2 to 5 always edit the bookmark list and stop when it or the cursor's target
			// is missing.
			r = ScriptRunner.pageManager.entries;

			if (r == null) {
				return;
			}
			
			// index of old history entry
			int oldIndex = -1;
			
			HistoryEntry old;
			HistoryEntry entry;
			
			if (Cursor.selectedTarget != null && Cursor.selectedTarget.target != null) {
				entry = Cursor.selectedTarget.target.entry.copy();
			} else {
				return;
			}
			
			// Modes 4 and 5 turn the copy into a favorite under the folder named by string 104.
			if ((mode == 4) || (mode == 5)) {
				entry.type = 10;
				entry.folder = Strings.getString(104).toString();
			}
			
			// mark the entry if it is the page currently shown
			if (((mode == 2) || (mode == 3)) && THJava.slotPage[THJava.activeSlot] != null && ScriptRunner.currentScreen.getName().equals(entry.url)) {
				entry.flag = 1;
			}
			
			// Mode 3 replaces the clicked bookmark and remembers its index; mode 5 replaces
			// nothing.
			if ((mode != 2) && (mode != 4)) {
				if (mode == 3 && ActionItem.lastClicked != null && ActionItem.lastClicked.kind2 == 0 && ActionItem.lastClicked.entry.url != null) {
					o = ActionItem.lastClicked.entry;
					
					if ((oldIndex = r.indexOf(o)) >= 0) {
						r.removeElement(o);
					}
				}
			} else {
				// Mode 2 replaces an entry with the same name in the pending bookmark folder; mode
				// 4 replaces a favorite with the same url.
				if (mode == 2) {
					old = findEntry(r, entry.name, History.newBookmarkFolder);
				} else {
					old = findEntryByName(entry.url, r, entry.type);
				}
	
				if (old != null) {
					entry.folder = old.folder;
					// Index is taken before removal, so inserting at it later puts the new entry
					// where the old one was.
					oldIndex = r.indexOf(old);
				}
				
				r.removeElement(old);
			}
			
			// delete oldest entry if the size of history entries exceeds the quota
			if (r.size() >= 500) {
				// When the list already holds 500 or more, the first element is dropped before
				// adding.
				r.removeElementAt(0);
			}
			
			// Modes 4 and 5, or a mode 2 or 3 without an old entry, append to the end.
			if (((mode != 3) && (mode != 2)) || (oldIndex < 0)) {
				r.addElement(entry);
			} else {
				// put the entry where the older one was
				r.insertElementAt(entry, oldIndex);
			}
			
			// Stays "" unless a line is added below.
			String postDump = "";
			
			// Favorites start the command with an AR line carrying the current time.
			if ((mode == 4) || (mode == 5)) {
				postDump += "<AR " + AppUtils.formatNow() + ">\r\n";
			}
			
			if ((mode >= 2) && (mode <= 5)) {
				// GI line holds the name length in hex and the name, e.g. "News" gives
				// "<GI,4,News>"; it is left out for modes 2 and 3 while Cursor.state is 3.
				if ((Cursor.state != 3) || ((mode != 2) && (mode != 3))) {
					postDump += "<GI," + Integer.toHexString(entry.name.length()) + "," + entry.name + ">\r\n";
				}
				
				// An appended entry's index is the last one.
				if (oldIndex == -1) {
					oldIndex = r.size() - 1;
				}
				
				// Earlier position moves to the high 16 bits and the entry's index goes into the
				// low 16.
				Cursor.position = (Cursor.position << 16) | oldIndex;
			}
			
			if (postDump != "") {
				THJava.sendCommand(THJava.activeSlot, postDump, 2);
			}
			
			// Modes 2 and 3 place the entry in the pending bookmark folder, read after the command
			// is built.
			if ((mode != 5) && (mode != 4)) {
				entry.folder = History.newBookmarkFolder;
			}
			
			// Pending folder is used once.
			History.newBookmarkFolder = "";
			History.dirty = true;
			changed = true;
		}

		if (changed) {
			// Deletions on the bookmark page are saved and reported right away only when nothing
			// was clicked or a favorite item was; other pages just mark a pending save.
			if ((mode == 0) || (mode == 1)) {
				if (focused.type == 2) {
					History.dirty = true;
					
					if ((ActionItem.lastClicked == null) ||
							(ActionItem.lastClicked.kind2 == 10) || (ActionItem.lastClicked.kind2 == 11)) {
						// Mode 0 reports the removed url with RR, mode 1 the whole deletion with
						// RD.
						ScriptRunner.pageManager.save();
						
						if (mode == 0) {
							THJava.sendCommand(THJava.activeSlot, "<RR " + o.url + " >\r\n", 2);
						} else {
							THJava.sendCommand(THJava.activeSlot, "<RD>\r\n", 2);
						}
						
						// reset the slot if it shows a removed page
						if (THJava.slotPage[THJava.activeSlot] != null) {
							if (o != null) {
								if (ScriptRunner.currentScreen.getName().equals(o.url)) {
									THJava.slotPage[THJava.activeSlot].text = BitmapFont.toUtf8Bytes(Strings.getString(185).toString());
									THJava.slotPage[THJava.activeSlot].kind = 3;
								}
							} else {
								THJava.slotPage[THJava.activeSlot].text = BitmapFont.toUtf8Bytes(Strings.getString(185).toString());
								THJava.slotPage[THJava.activeSlot].kind = 3;
							}
						}
					}
				} else {
					History.pendingSave = true;
				}
			}
			
			// No rebuild is requested while the cursor's target is in copy mode.
			if ((Cursor.selectedTarget == null) || !Cursor.selectedTarget.copy) {
				HistoryPage.repaintNeeded = true;
				dirty = true;
				THJava.canvas.repaint();
			}
		}
		
		// Save also runs for folder deletions and modes 2 to 5, which set History.dirty above.
		if (History.dirty) {
			ScriptRunner.pageManager.save();
		}
	}

	// moves the selected item to the position of the given item
	private void moveSelectedItem(byte type, ActionItem item, int txt) {
		// Moves the entry of THJava.selectedItem next to the entry of item in pageManager.entries,
		// then walks the selected item step by step to item's place in page.elements so the view
		// matches without a rebuild. txt is the action mode: 11 takes the destination from
		// THJava.selectedIndex, while 10 and 12 keep move mode on afterwards. Moves that mix
		// favorites with bookmarks or folders, or involve kind2 5, are refused.
		boolean changed = false;
		Vector r = null;

		// Mode 0 refuses a kind2 5 item, a favorite against a bookmark or folder, and a
		// non-favorite against a favorite.
		if ((txt == 0) && (ActionItem.lastClicked != null) && ((ActionItem.lastClicked.kind2 == 5) || 
				((THJava.selectedItem.kind2 == 10) && ((ActionItem.lastClicked.kind2 == 0) || (ActionItem.lastClicked.kind2 == 1)))
				|| ((THJava.selectedItem.kind2 != 10) && ActionItem.lastClicked.kind2 == 10))) {
			THJava.leaveMoveMode();
			return;
		}
		
		if ((item != null) && item.kind2 == 5) {
			return;
		}
		
		// Only the bookmark page has an entry list; on other types r stays null and the entry
		// lookups find nothing.
		if (type == 2) {
			r = ScriptRunner.pageManager.entries;
		}

		if (txt == 11) {
			item = (ActionItem)page.elements.elementAt(THJava.selectedIndex);
		}

		String name = item.label.toString();
		
		HistoryEntry target;
		
		// Folder headings (kind2 1) and other kinds match by name and type; bookmarks and
		// favorites match by name within their folder.
		if ((item.kind2 != 0) && (item.kind2 != 10)) {
			target = findEntryByName(name, r, item.kind2);
		} else {
			target = findEntry(r, name, item.entry.folder);
		}
		
		// reference selected entry
		hoverEntry = THJava.selectedItem.entry;

		// Moving an entry onto itself does nothing to the list.
		if ((target != null) && hoverEntry != null && target != hoverEntry) {
			if (type == 2) {
				// check for a clashing item in the destination folder
				if ((hoverEntry.type == 0) && !target.folder.equals(hoverEntry.folder)) {
					int size = r.size();
					// Destination folder is the target's when the target is a bookmark, else the
					// top level "".
					String targetFolder = target.type == 0 ? target.folder : "";
					
					for (int s = 0; s < size; s++) {
						HistoryEntry other = (HistoryEntry)r.elementAt(s);
						
						// An entry of type 0 or 2 with the same name in the destination blocks the
						// move.
						if ((other != null) && (other != hoverEntry)
								&& ((other.type == 0) || (other.type == 2)) && (other.folder != null) && other.folder.equals(targetFolder)
								&& (other.name != null) && other.name.equals(hoverEntry.name)) {
							// A same-name server entry shows popup 202 and stops the move.
							if (other.type == 2) {
								TextPopup.open(Strings.getString(57), Strings.getString(202), 2, 0, 0, THJava.activeSlot);
								return;
							}
							
							// A same-name bookmark is remembered and a popup asks for
							// confirmation, and the move stops here.
							lastEntry = other;
							LocalString message = LocalString.concat(LocalString.concat(Strings.getString(166),
									new LocalString(lastEntry.name)), Strings.getString(167));
							TextPopup.open(Strings.getString(57), message, 3, 143, 0, THJava.activeSlot);
							return;
						}
					}
				}
				
				// Dropping a folder onto a row of the expanded folder moves it next to that
				// folder's own heading instead.
				if ((hoverEntry.type == 1) && ((target.type == 0) || (target.type == 1)) && (target.folder != null)
						&& !"".equals(target.folder) && filterText.equals(target.folder)) {
					// Runs from the end, so the lowest-indexed folder with that name is kept.
					for (int t = r.size() - 1; t >= 0; t--) {
						HistoryEntry h = (HistoryEntry)r.elementAt(t);
						
						if (h.type == 1 && h.name.equals(target.folder)) {
							target = h;
						}
					}
					
					ActionItem candidate = null;
					int hostIndex = page.elements.indexOf(THJava.selectedItem);
					
					// Moving up: searches back from the selected item for the heading of the
					// item's folder.
					if (hostIndex > page.elements.indexOf(item)) {	// reverse traversal
						for (int t = hostIndex; t >= 0; t--) {
							if (page.elements.elementAt(t) instanceof ActionItem) {
								ActionItem e = (ActionItem)page.elements.elementAt(t);
								
								if ((e.kind2 == 1) && e.label.toString().equals(item.entry.folder)) {
									item = e;
									break;
								}
							}
						}
					} else {	// forward traversal
						int size = page.elements.size();
						
						// Moving down: walks past the rows of the folder named by the item's
						// label, and item becomes the last row of that block.
						for (int t = hostIndex + 1; t < size; t++) {
							if (page.elements.elementAt(t) instanceof ActionItem) {
								ActionItem previous = candidate;
								candidate = (ActionItem)page.elements.elementAt(t);
								
								if (((candidate.kind2 == 0) && !candidate.entry.folder.equals(name)) ||
										((candidate.kind2 == 1) && !candidate.label.toString().equals(name)) ||
										(candidate.kind2 > 1)) {
									item = previous;
									break;
								}
							}
						}
					}
					
					changed = true;
				}
			}

			// Both indexes are taken before removal. Moving forward lands after the target, e.g.
			// [a, S, b, T] becomes [a, b, T, S]; moving backward lands before it.
			int targetIndex = r.indexOf(target);
			int sourceIndex = r.indexOf(hoverEntry);
			
			if (targetIndex >= 0) {
				r.removeElement(hoverEntry);
				r.insertElementAt(hoverEntry, targetIndex);
				
				if (type == 2) {
					// A moved folder carries its bookmarks, placed right after it when moving up
					// and each inserted at targetIndex when moving down.
					if (hoverEntry.type == 1) {
						// move the entries of the folder along with it
						Vector children = findEntries(hoverEntry.folder, 0);
						int numElements = children.size();
						
						for (int t = 0; t < numElements; t++) {
							int entryIndex = sourceIndex > targetIndex ? (targetIndex + t + 1) : targetIndex;
							HistoryEntry h = (HistoryEntry)children.elementAt(t);
	
							r.removeElement(h);
							r.insertElementAt(h, entryIndex);
						}
					} else if (hoverEntry.type == 0) {
						// A bookmark takes the target's folder when the target is a bookmark, or
						// when it comes from the top level onto the expanded folder's heading;
						// otherwise it moves to the top level.
						if ((target.type != 0) && ((target.type != 1) || !hoverEntry.folder.equals("") || (filterText == "") ||
								!target.name.equals(filterText))) {
							hoverEntry.folder = "";
						} else {
							hoverEntry.folder = (target.folder != null) ? target.folder : "";
						}
					}
				}
				
				// Mode 11 clears lastClicked; other modes make the moved item the last clicked.
				ActionItem.lastClicked = (txt == 11) ? null : THJava.selectedItem;
				repaintNeeded = true;
			}
		}

		dirty = true;
		
		boolean transplant = false;
		
		// Mode 11 moving up with a pending folder name moves the entry into that folder and marks
		// the last swap as a step.
		if ((txt == 11) && (THJava.pendingText != "") && (page.elements.indexOf(item) < page.elements.indexOf(THJava.selectedItem))) {
			THJava.selectedItem.entry.folder = THJava.pendingText;
			transplant = true;
		}

		// Display indexes are read after the list edits; mode 11 uses the stored index as
		// destination.
		int source = page.elements.indexOf(THJava.selectedItem);
		int destination = (txt == 11) ? THJava.selectedIndex : page.elements.indexOf(item);
		
		// swap the items along the way step by step
		int queuedIndex = -1;
		// Pairs of consecutive ActionItems are swapped, so the selected item moves one item per
		// swap, e.g. source 3, another element at 4, items at 5 and 6: swaps 3 with 5, then 5 with
		// 6.
		if (source < destination) { // forward traversal
			for (int t = source; t <= destination; t++) {
				if (page.elements.elementAt(t) instanceof ActionItem) {
					if (queuedIndex == -1) {
						queuedIndex = t;
					} else {
						swapItems((ActionItem)page.elements.elementAt(queuedIndex),
								(ActionItem)page.elements.elementAt(t), false);
						queuedIndex = t;
					}
				}
			}
		} else { // reverse traversal
			for (int t = source; t >= destination; t--) {
				if (page.elements.elementAt(t) instanceof ActionItem) {
					if (queuedIndex == -1) {
						queuedIndex = t;
					} else {
						// Only the final swap of a move into a pending folder gets the step flag.
						swapItems((ActionItem)page.elements.elementAt(queuedIndex),
								(ActionItem)page.elements.elementAt(t),
								transplant && (t == destination));
						queuedIndex = t;
					}
				}
			}
		}
		
		// Focus follows the moved item only when a folder move changed the target.
		if (changed) {
			THJava.canvas.focusOn(THJava.selectedItem, THJava.selectedItem.getWidth() >> 1, THJava.selectedItem.getHeight2() >> 1);
		} else {
			GameCanvas.focusedItem = null;
		}
		
		// Mode 11 keeps focus on the moved item and scrolls it two tab-bar heights below the top
		// when it is outside the visible band.
		if (txt != 11) {
			THJava.canvas.refreshView(0);
		} else {
			GameCanvas.focusedItem = THJava.selectedItem;
			GameCanvas canvas = THJava.canvas;
		
			// scroll to the moved item if it is out of view
			if ((GameCanvas.focusedItem.top >= -canvas.offsetY + canvas.scrollY + canvas.maxScroll()) ||
					(GameCanvas.focusedItem.top <= -canvas.offsetY + canvas.scrollY + TabBar.itemHeight)) {
				canvas.scrollTo(GameCanvas.focusedItem.left, GameCanvas.focusedItem.top - 2 * TabBar.itemHeight);
			}
			
			canvas.focusOn(GameCanvas.focusedItem, GameCanvas.focusedItem.getWidth() >> 1, GameCanvas.focusedItem.getHeight2() >> 1);
		}
		
		// Modes 10 and 12 keep the selection; the others end it here and leave move mode further
		// down.
		if ((txt != 10) && (txt != 12)) {
			THJava.selectedItem = null;
		}
		
		// Rows were already swapped in place, so no rebuild is needed, only a page refresh.
		HistoryPage.repaintNeeded = false;
		
		if ((ScriptRunner.currentScreen != null) && (ScriptRunner.currentScreen.type == 1) && HistoryPage.dirty) {
			HistoryPage.dirty = false;
			
			HistoryPage.focused.page.refresh();
		}
		
		if ((txt != 10) && (txt != 12)) {
			THJava.inSelection = false;
		}
		
		// Mode 12 continues with the focused item as the new selection.
		if (txt == 12) {
			THJava.selectedItem = (ActionItem)GameCanvas.focusedItem;
		}
		
		THJava.resetState();
		
		// flush entries
		History.dirty = true;
	}

	/**
	 * Gives the two items each other's vertical place and swaps them in both page.elements and
	 * page.order. first's left changes by case: a bookmark passing the expanded folder's heading
	 * doubles its left when moving down and halves it when moving up (e.g. 6 to 12, 12 to 6); a
	 * step doubles it; any other item except a folder heading takes second's left. second's left
	 * never changes.
	 */
	private void swapItems(ActionItem first, ActionItem second, boolean step) {
		// swap location coordinates for the two items
		short target = second.left;
		int t2 = second.top;
		
		// Heights are read before tops change and set again afterwards.
		int h = second.getHeight2();
		second.top = first.top;
		second.setHeight(h);
		
		int e = first.getWidth();
		int j = first.getHeight2();
		
		if ((first.kind2 == 0) && (second.kind2 == 1) && (filterText != "") &&
				(second.label.toString().equals(filterText))) {
			if (page.elements.indexOf(first) < page.elements.indexOf(second)) {
				first.left <<= 1;
			} else {
				first.left >>= 1;
			}
			
			first.setWidth(e);
		} else if (step) {
			first.left <<= 1;
			first.setWidth(e);
		} else if (first.kind2 != 1) {
			first.left = target;
			first.setWidth(e);
		}

		first.top = t2;
		first.setHeight(j);
		
		// reflect the swap in the element lists
		int index1 = page.elements.indexOf(first);
		// Indexes come from both lists, since their order can differ.
		int index2 = page.elements.indexOf(second);
		
		page.elements.setElementAt(second, index1);
		page.elements.setElementAt(first, index2);
		
		index1 = page.order.indexOf(first);
		index2 = page.order.indexOf(second);
		
		page.order.setElementAt(second, index1);
		page.order.setElementAt(first, index2);
		
		// favorites also carry a number label that has to be swapped
		if ((first.kind2 == 10) && (second.kind2 == 10)) {
			// Each favorite's number Page is expected two elements after it; after the item swap,
			// first's old number sits by second and the reverse.
			index1 = page.elements.indexOf(first);
			index2 = page.elements.indexOf(second);

			if ((page.elements.elementAt(index1 + 2) instanceof Page) &&
					(page.elements.elementAt(index2 + 2) instanceof Page)) {
				Page item1 = (Page)page.elements.elementAt(index1 + 2);
				Page item2 = (Page)page.elements.elementAt(index2 + 2);
				
				// Number texts and widths are exchanged so each number moves with its own
				// favorite.
				byte[] text = item1.text;
				item1.text = item2.text;
				item2.text = text;
				
				int str2 = item1.getWidth();
				item1.setWidth(item2.getWidth());
				item2.setWidth(str2);
				
				page.elements.setElementAt(item1, index1 + 2);
				page.elements.setElementAt(item2, index2 + 2);
			}
		}
	}

	/**
	 * Buttons on the detail view are matched by label, clear pendingItem and dispatch a command.
	 * ActionItems are handled by kind2: application items dispatch by widget kind and screenId,
	 * headings toggle expansion, footer items open the previous-pages cursor, toggle thumbnails or
	 * start a thumbnail download, and entry rows either move in move mode or send a request for
	 * their url.
	 */
	public final void onItemAction(Element item, int mode) {
		if (item instanceof Button) {
			Button button = (Button)item;
			
			if (button == null) {
				return;
			}
			
			LocalString label;
			int cmd;
			
			// Buttons are told apart by their label text, so these string ids must match the ones
			// buildWidgetGrid puts on the buttons.
			if ((label = button.getLabel()) != null) {
				// Button 158 gives command 1, close button 20 command 2, button 307 command 3, and
				// any other label -1, which does nothing.
				if (Strings.getString(158).sameText(label)) {
					cmd = 1;
				} else if (Strings.getString(20).sameText(label)) {
					cmd = 2;
				} else if (Strings.getString(307).sameText(label)) {
					cmd = 3;
				} else {
					cmd = -1;
				}
			} else {
				cmd = -1;
			}
			
			// Read before pendingItem is cleared so the dispatched command can still reach the
			// item.
			ActionItem.lastClicked = focused.pendingItem;
			
			if (cmd == 1) {
				if (focused != null) {
					focused.pendingItem = null;
					ScriptRunner.slotHandlers[THJava.activeSlot] = null;
					THJava.midlet.dispatch(THJava.activeSlot, 175);
					return;
				}
			} else if (cmd == 2) {
				// Close clears the item and returns to the list of its screen: 174 for 35, 173 for
				// 34.
				if (focused != null) {
					focused.pendingItem = null;
					ScriptRunner.slotHandlers[THJava.activeSlot] = null;
					
					if (focused.screenId == 35) {
						THJava.midlet.dispatch(THJava.activeSlot, 174);
						return;
					}
					
					if (focused.screenId == 34) {
						THJava.midlet.dispatch(THJava.activeSlot, 173);
						return;
					}
				}
			} else if (cmd == 3 && focused != null) {
				// Command 3 keeps the slot's handler and only clears the open item.
				focused.pendingItem = null;
				THJava.midlet.dispatch(THJava.activeSlot, 178);
			}
			
			return;
		}
		
		if (item instanceof ActionItem) {
			ActionItem ll = (ActionItem)item;
			HistoryPage parent = ll.parent;
			int kind2 = ll.kind2;
			
			// application item
			if ((kind2 & 0xFFFF) == 7) {
				// Covers the placeholder too, since 65543 keeps 7 in its low 16 bits; a null
				// customRenderer then does nothing.
				ActionItem.lastClicked = ll;
				
				InstalledWidget desc = ll.customRenderer;
				
				if (desc != null) {
					// Kind 6 always dispatches 174; other kinds dispatch by screenId, 178 for 34
					// and 177 for 35.
					if (desc.kind == 6) {
						THJava.midlet.dispatch(THJava.activeSlot, 174);
						return;
					}
					
					if (focused.screenId == 34) {
						THJava.midlet.dispatch(THJava.activeSlot, 178);
						return;
					}
					
					if (focused.screenId == 35) {
						THJava.midlet.dispatch(THJava.activeSlot, 177);
					}
				}
				
				return;
			}

			// kind2 1 and 11 are headings on a day or bookmark page.
			if (parent != null && ((kind2 == 1) || (kind2 == 11))) {
				if (parent.type == 0) {
					LocalString groupLabel;
					
					// Clicking the expanded day collapses it; clicking another day expands that
					// one instead.
					if (((groupLabel = ll.defaultLabel) != null) && !THJava.emptyText.sameText(groupLabel) && (parent.title != null)) {
						// expand or collapse the day
						if (parent.title.sameText(groupLabel)) {
							parent.title = THJava.emptyText;
						} else {
							parent.title = groupLabel;
						}
						
						repaintNeeded = true;
						dirty = true;
						pollInput();
					}
					
					return;
				}
				
				if (parent.type == 2) {
					// In move mode a heading is the move destination.
					if (THJava.inSelection) {
						moveSelectedItem(parent.type, ll, mode);
						return;
					}
					
					ActionItem.lastClicked = (ActionItem)item;
					
					// Folder headings toggle filterText; the favorites heading is toggled by
					// rebuild through lastClicked.
					if (kind2 == 1) {
						if (HistoryPage.filterText.equals(ActionItem.lastClicked.label.toString())) {
							HistoryPage.filterText = "";
						} else {
							HistoryPage.filterText = ActionItem.lastClicked.label.toString();
						}
					}
					
					repaintNeeded = true;
					dirty = true;
					pollInput();
					return;
				}
			} else {
				// kind2 2 is the previous-pages item.
				if (kind2 == 2) {
					new Cursor(8).execute();
					return;
				}
				
				if (THJava.featureEnabled && (kind2 == 3)) {
					// toggle thumbnails
					showThumbnails = !showThumbnails;
					
					// A container of type 3 or with no parent isn't rebuilt after the toggle.
					if ((parent != null) && (parent.type != 3)) {
						repaintNeeded = true;
						dirty = true;
						pollInput();
						return;
					}
				} else if ((kind2 != 0) && (kind2 != 5) && (kind2 != 10) && (kind2 != 13)) {
					// Thumbnail clicks start a download of the address at savedIndex x 3 + 1, e.g.
					// index 2 reads element 7, on a new thread.
					if (THJava.featureEnabled && (kind2 == 9)) {
						Downloader seq1 = new Downloader(2, (byte)0, THJava.activeSlot);
						Downloader.setCurrentPath(History.pageData.elementAt(ll.savedIndex * 3 + 1).toString());
						Downloader.currentIndex = ll.savedIndex;
						new Thread(seq1).start();
					}
				} else if ((ll.entry != null) && (ll.entry.url != null)) {
					// Bookmark, server, favorite and manager rows reach here when they have a url;
					// in move mode they are the move destination.
					if (THJava.inSelection && ((parent.type == 2) || (parent.type == 3))) {
						moveSelectedItem(parent.type, ll, mode);
						return;
					}
					
					// Request.busy lets only one request start at a time; it is set before
					// sending.
					if (Request.busy) {
						return;
					}
					
					Request.busy = true;
					
					// Flagged rows on type 3 send the request after an nr line.
					if (ll.flagged && (parent.type == 3)) {
						THJava.sendCommand(THJava.activeSlot, "<nr>\r\n" + Request.buildRequest(ll.entry.url), 0);
						return;
					}
					
					// Server entries send an SID line with the id of the type 2 entry with that
					// url, or 0 when none.
					if (kind2 == 5) {
						HistoryEntry bk = findEntryByName(ll.entry.url, ScriptRunner.pageManager.entries, 2);
						THJava.sendCommand(THJava.activeSlot, "<SID 0 " + (bk != null ? bk.id : 0) + ">\r\n" + Request.buildRequest(ll.entry.url), 0);
						return;
					}
					
					// The visit time is updated before the plain request is sent.
					ll.entry.timestamp = AppUtils.now();
					THJava.sendCommand(THJava.activeSlot, Request.buildRequest(ll.entry.url), 0);
					return;
				}
			}
		}
	}

	/**
	 * Returns the rich text of the first folder entry (type 1) named token, or null when src or
	 * token is missing, token is empty, or no folder matches.
	 */
	static byte[][][] findFolderRuns(Vector src, String token) {
		if ((src != null) && (token != null) && !"".equals(token)) {
			int size = src.size();
			
			for (int t = 0; t < size; t++) {
				HistoryEntry h = (HistoryEntry)src.elementAt(t);
				
				if ((h.name != null) && (1 == h.type) && h.name.equals(token)) {
					return h.records;
				}
			}
		}
		
		return null;
	}
}
