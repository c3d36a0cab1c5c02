/*
 * Keeps two pools of widgets: installed ones, mirrored in the "installedwidget" record store, and
 * active ones, filled only from a stream. In that store, record 1 holds storeVersion as text and
 * each later record holds one widget written by toBytes and read back by fromBytes. The static
 * initializer loads the installed pool and finds or builds the masthead widget with id 32000.
 * readStream rebuilds or updates a pool from a tagged Decompressor stream chosen by its mode byte.
 * layoutItems must run before paint, because it sets width, height and the wrapped text lines that
 * paint draws.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

final class InstalledWidget {
    private static String mastheadPath = "/masthead.png";
    /**
     * Version written as text into record 1; loadFromStore drops a store whose version is lower
     * and adopts a higher one, and readStream modes 0 and 1 replace it with the streamed value.
     */
    private static int storeVersion = 2;
    /**
     * Bit 2 is set by readStream when mode 0 brings a newer version and the store is deleted.
     */
    private static byte flags = 0;

    /**
     * Slots from installedCount on are null or unused; addWidget grows the array three slots at a
     * time.
     */
    static InstalledWidget[] installed;
    static int installedCount;

    /**
     * Filled only by readStream mode 0 and read by setEnabled, readStream mode 4 and anyEnabled.
     */
    static InstalledWidget[] activeWidgets;
    static int activeCount;

    /**
     * Widget whose save met a full store, kept for retrySave.
     */
    static InstalledWidget failedWidget = null;

    /**
     * The masthead widget (kind 6, id 32000) that installWidget gives new icon bytes and
     * readStream mode 1 puts first in the installed pool.
     */
    private static InstalledWidget newWidget = null;
    private static Image cornerImage = SpriteImage.loadImage("/corner.png");
    private static Image checkImage = SpriteImage.loadImage("/check.png");

    int width;
    int height;
    /**
     * Layout mode from layoutItems: 0 and 2 wrap the name and description, and 3 and any other
     * value give no text lines.
     */
    byte layout = 0;

    int id;
    int kind;
    LocalString name;
    boolean checked;
    LocalString description;
    Image icon;
    byte[] iconData;

    /**
     * Wrapped lines of the name followed by those of the description, rebuilt by each layoutItems
     * call.
     */
    private Vector items;
    /**
     * Low byte holds the number of name lines, and bits 8 and up hold the number of description
     * lines; 2 name lines and 3 description lines give 2 | (3 << 8) = 770.
     */
    private int lineCounts;

    /**
     * Stays -1 until readStream mode 0 or 1 sets it; it is the icon row height and, outside layout
     * 2, the wrap width.
     */
    static int rowHeight = -1;

    /**
     * Reads fields in toBytes order: id, kind, checked, name, description, icon length and icon
     * bytes; returns null for a null buffer or on any exception.
     */
    private static InstalledWidget fromBytes(byte[] buf) {
        if (buf == null)
            return null;

        InstalledWidget w = new InstalledWidget();
        int len;

        try {
            DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(buf));
            w.id = in.readInt();
            w.kind = in.readInt();
            w.checked = in.readBoolean();
            w.name = new LocalString(in.readUTF());
            w.description = new LocalString(in.readUTF());

            len = in.readInt();

            // A length larger than the bytes left is treated as a corrupt record, so the whole
            // widget becomes null.
            if (len > in.available())
                throw new IllegalArgumentException();

            if (len > 0) {
                w.iconData = new byte[len];
                in.read(w.iconData);

                try {
                    // A decode failure leaves icon null but keeps iconData, and layoutItems tries
                    // the decode again.
                    w.icon = Image.createImage(w.iconData, 0, len);
                } catch (Exception e) {
                };
            }

            in.close();
        } catch (Exception e) {
            w = null;
        }

        return w;
    }

    /**
     * Null name and description are written as empty strings, and a missing icon as length 0;
     * returns null if writing throws.
     */
    private byte[] toBytes() {
        byte[] buf = null;

        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream(256);
            DataOutputStream out = new DataOutputStream(bo);

            out.writeInt(id);
            out.writeInt(kind);
            out.writeBoolean(checked);
            out.writeUTF(name == null ? "" : name.toString());
            out.writeUTF(description == null ? "" : description.toString());

            if (iconData == null)
                out.writeInt(0);
            else {
                out.writeInt(iconData.length);
                out.write(iconData);
            }

            out.flush();
            buf = bo.toByteArray();
            out.close();
        } catch (Exception e) {
        }

        return buf;
    }

    //load installed widgets from the database
    //create the default masthead widget when it is not installed
    static boolean loaded = false;
    static {
        // Fills the installed pool; the masthead widget built below is not added to any pool here.
        loadFromStore();
        newWidget = InstalledWidget.findById(32000, installed, installedCount);
        loaded = newWidget != null;

        // With no stored masthead, a checked default is built from the bundled masthead image.
        if (!loaded) {
            newWidget = new InstalledWidget();
            newWidget.kind = 6;
            newWidget.id = 32000;
            newWidget.name = Strings.getString(304);
            newWidget.description = newWidget.name;
            newWidget.icon = SpriteImage.loadImage(mastheadPath);
            newWidget.checked = true;

        } else if (newWidget != null) {
            newWidget.name = Strings.getString(304);
            newWidget.description = newWidget.name;
        }
    }

    public InstalledWidget() {
        items = new Vector();
        items.trimToSize();
    }

    /**
     * Reduces the width by 26 for frame and margins, then wraps the text; the final height is
     * rowHeight + 26, plus all text lines in layout 2. With rowHeight 40 and four 12-pixel lines
     * in layout 2, that is 40 + 48 + 26 = 114.
     */
    final void layoutItems(int width, int height, byte layout) {
        int lastHeight;
        int lineHeight;
        BitmapFont cache = ScriptRunner.getFont(ScriptRunner.cacheSizes[1],
                false);

        if (icon == null && iconData != null) {
            try {
                icon = Image.createImage(iconData, 0, iconData.length);
            } catch (Exception e) {
                ;
            }
        }

        this.width = width;
        this.height = height;

        // room taken by the frame and the margins
        width -= 26;
        // Outside layout 2 the text wraps to rowHeight as its width.
        lastHeight = InstalledWidget.rowHeight;
        lineHeight = InstalledWidget.rowHeight;
        this.layout = layout;

        if (items == null)
            items = new Vector();
        else
            items.removeAllElements();

        if ((this.layout == 0 || this.layout == 2 || this.layout == 3)) {
            if (this.layout == 2)
                lastHeight = width;

            if (this.layout != 3) {
                if (name != null) {
                    int flags = cache.getFlags();

                    // Name lines are measured with font flags 1, the same flags paint draws them
                    // with, and then the flags are restored.
                    cache.setFlags(1);
                    items = AppUtils.wrapLines(name, lastHeight, cache, items);
                    cache.setFlags(flags);
                    lineCounts = items.size();
                }

                if (description != null) {
                    items = AppUtils.wrapLines(description, lastHeight, cache,
                            items);
                    // Example: 2 name lines, then 5 items in all, gives 2 | (3 << 8).
                    lineCounts |= ((items.size() - lineCounts) << 8);
                }
            }

            if (this.layout == 2)
                lineHeight += (items.size() * cache.getHeight(0));
        }

        items.trimToSize();
        // The 26 pixels match paint's 13-pixel inset on each side.
        lineHeight += 26;
        this.height = lineHeight;
    }

    /**
     * Returns early while no font sizes exist; otherwise draws the optional highlight frame, the
     * centred icon and check mark, and then the centred text lines.
     */
    final void paint(Graphics g, int x, int y, boolean highlighted) {
        int flags;
        int lineHeight;
        int top;
        int color;
        if (ScriptRunner.cacheSizes == null)
            return;

        BitmapFont cache = ScriptRunner.getFont(ScriptRunner.cacheSizes[1],
                false);

        flags = cache.getFlags();
        cache.setFlags(1);
        int w = this.width;
        color = g.getColor();

        // The frame is inset 3 pixels, with 10-pixel gradient strips on each edge and the middle
        // filled flat.
        if (highlighted) {
            int boxX = x + 3;
            int boxY = y + 3;
            int boxW = this.width - 6;
            int boxH = this.height - 6;

            // gradient edges
            AppUtils.fillGradient(g, boxX + 10, boxY, boxW - 20, 10,
                    8825563, 3893453, 0, 0, 0);
            AppUtils.fillGradient(g, boxX, boxY + 10, 10, boxH - 20,
                    8825563, 3893453, 0, 0, 1);
            AppUtils.fillGradient(g, boxX + boxW - 10, boxY + 10, 10, boxH - 20,
                    3893453, 8825563, 0, 0, 1);
            AppUtils.fillGradient(g, boxX + 10, boxY + boxH - 10, boxW - 20, 10,
                    3893453, 8825563, 0, 0, 0);

            // one corner image, rotated for each corner
            int cornerW = cornerImage.getWidth();
            int cornerH = cornerImage.getHeight();
            // The transforms 0, 5, 3 and 6 are the MIDP none, 90, 180 and 270 degree rotations,
            // giving the four corners in clockwise order from top-left.
            g.drawRegion(cornerImage, 0, 0, cornerW, cornerH, 0, boxX, boxY,
                    Graphics.TOP | Graphics.LEFT);
            g.drawRegion(cornerImage, 0, 0, cornerW, cornerH, 5, boxX + boxW - 10, boxY,
                    Graphics.TOP | Graphics.LEFT);
            g.drawRegion(cornerImage, 0, 0, cornerW, cornerH, 3, boxX + boxW - 10,
                    boxY + boxH - 10, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(cornerImage, 0, 0, cornerW, cornerH, 6, boxX, boxY + boxH - 10,
                    Graphics.TOP | Graphics.LEFT);

            g.setColor(3893453);
            g.fillRect(boxX + 10, boxY + 10, boxW - 20, boxH - 20);
            AppUtils.drawBevel(g, boxX + 4, boxY + 4, boxW - 4, boxH - 4);
        }

        // Half of the 26 pixels removed in layoutItems.
        x += 13;
        y += 13;

        if (icon != null) {
            // Centres within w - 20; with w 100 and an icon 40 wide, the icon lands at x + 20.
            g.drawImage(icon, x + ((w - 20 - icon.getWidth()) >> 1), y,
                    Graphics.TOP | Graphics.LEFT);
        }

        // The check mark shows only on screen 35, never for the masthead kind 6, and only when no
        // item is pending; it is drawn at the icon position.
        if (checked && HistoryPage.focused != null
                && HistoryPage.focused.screenId == 35
                && kind != 6 && HistoryPage.focused.pendingItem == null && checkImage != null) {
            g.drawImage(checkImage, x + ((w - 20 - (icon != null ? icon.getWidth() : checkImage.getWidth())) >> 1),
                    y, Graphics.TOP | Graphics.LEFT);
        }

        // Text starts 5 pixels below the icon row.
        y += InstalledWidget.rowHeight + 5;
        g.setColor(0xFFFFFF);

        lineHeight = cache.getHeight(0);

        for (int i = 0; i < items.size(); i++) {
            if (i == (lineCounts & 0xFF)) {
                cache.setFlags(0);
                lineHeight = cache.getHeight(0);
            }

            LocalString line = new LocalString(items.elementAt(i));
            int rowX = x + ((w - 20 - line.measure(cache, null)) >> 1);
            top = y + cache.getAscent(LocalString.activeCount);
            line.draw(g, rowX, top, cache, 0);
            y += lineHeight;
        }

        // The font is shared, so its flags and the graphics colour are put back.
        cache.setFlags(flags);
        g.setColor(color);
    }

    /**
     * Sets checked on the widget with this id. Enabling appends it to the store and unchecks it if
     * that save fails. Disabling from the installed pool first reloads it from the store, unchecks
     * any active copy, removes the widget and rewrites the store.
     */
    private static void setEnabled(int id, boolean b, InstalledWidget[] pool,
            int count) {
        int i;
        boolean load = false;

        // loadFromStore adds to the current pool, and addWidget skips ids already present.
        if (!b && pool == installed) {
            loadFromStore();
            pool = installed;
            count = installedCount;
            load = true;
        }

        for (i = 0; i < count; i++) {
            if (id == pool[i].id) {
                pool[i].checked = b;
                break;
            }
        }

        if (i < count) {
            if (b) {
                if (!saveToStore(pool[i], false))
                    pool[i].checked = false;
            } else if (pool != activeWidgets) {
                // In this recursive call pool is activeWidgets, so it only clears checked there.
                if (activeWidgets != null)
                    setEnabled(id, b, activeWidgets, activeCount);

                removeWidget(pool[i], 1);
                saveToStore(null, false);
            }
        }

        // After a reload here, installed is left null.
        if (load) {
            installed = null;
            installedCount = 0;
        }
    }

    /**
     * The masthead is added, the store is rewritten with it first, and the pool is reloaded from
     * the records; any exception is swallowed.
     */
    static void installWidget(byte[] data) {
        try {
            newWidget.iconData = data;
            newWidget.icon = SpriteImage.loadImageFromBytes(data);
            addWidget(newWidget, 1);
            saveToStore(newWidget, true);
            installedCount = 0;
            installed = null;
            loadFromStore();
        } catch (Exception e) {
        }
    }

    /**
     * With a widget and no redo, appends one record; otherwise deletes the store and writes the
     * version record, then w if redo, then every installed widget.
     */
    private static boolean saveToStore(InstalledWidget w, boolean redo) {
        boolean success = true;
        RecordStore storage = null;

        // A widget that is also in the installed pool is written twice in a redo, and addWidget
        // keeps only the first copy on load.
        if (w == null || redo) {
            RecordUtil.deleteRecordStore("installedwidget");
        }

        try {
            storage = RecordUtil.openStore("installedwidget", true, false);

            if (w != null && !redo) {
                byte[] data = w.toBytes();
                storage.addRecord(data, 0, data.length);

            } else {
                int count = installedCount;
                byte data[];

                data = String.valueOf(storeVersion).getBytes();
                storage.addRecord(data, 0, data.length);

                if (redo) {
                    data = w.toBytes();
                    storage.addRecord(data, 0, data.length);
                }

                for (int i = 0; i < count; i++) {
                    data = installed[i].toBytes();
                    storage.addRecord(data, 0, data.length);
                }
            }

        } catch (RecordStoreFullException e) {
            // Popup id 182 leads to retrySave, which uses failedWidget.
            TextPopup.open(Strings.getString(57),
                    Strings.getString(56),
                    1, 182, 0, THJava.activeSlot);
            failedWidget = w;
            success = false;
        } catch (Exception e) {
            success = false;
        } finally {
            RecordUtil.closeStore(storage);
        }

        return success;
    }

    /**
     * Id 182, once space is freed: the save that met a full store runs again. A checked widget is
     * appended (and unchecked again if it still does not fit), the masthead widget goes first in a
     * rewrite, and null rewrites the whole store.
     */
    static void retrySave() {
        InstalledWidget w = failedWidget;
        failedWidget = null;

        if (w != null && w != newWidget) {
            w.checked = true;

            if (!saveToStore(w, false))
                w.checked = false;
        } else {
            saveToStore(w, w != null);
        }
    }

    /**
     * Adds records 2 onward to the installed pool, skipping unreadable ones; returns false on any
     * exception, including a missing store.
     */
    static boolean loadFromStore() {
        boolean error = false;
        boolean reset = false;
        RecordStore storage = null;

        try {
            storage = RecordUtil.openStore("installedwidget", false, false);

            int recordId = 0;
            int count = storage.getNumRecords();

            // Record 1 is the version, so with 4 records the loop reads records 2, 3 and 4.
            recordId++;
            count--;

            int version = Integer.parseInt(new String(storage.getRecord(1)));

            // An older store is deleted only after the close below, since RMS cannot delete an
            // open store.
            if (version < storeVersion) {
                reset = true;
            } else {
                storeVersion = version;
                while (count > 0) {
                    InstalledWidget w = null;
                    recordId++;
                    count--;

                    w = InstalledWidget.fromBytes(storage.getRecord(recordId));

                    if (w != null) {
                        if (w.kind == 6 && w.icon == null)
                            w.icon = SpriteImage.loadImage(mastheadPath);

                        addWidget(w, 1);
                    }
                }
            }
        } catch (Exception e) {
            error = true;
        } finally {
            RecordUtil.closeStore(storage);

            // Also runs when an exception came after reset was set.
            if (reset) {
                RecordUtil.deleteRecordStore("installedwidget");
            }
        }

        return !error;
    }

    /**
     * Type 0 is the active pool and any other value the installed pool; an id already present
     * leaves the pool unchanged.
     */
    private static void addWidget(InstalledWidget w, int type) {
        InstalledWidget[] pool;
        int count;

        if (type == 0) {
            pool = activeWidgets;
            count = activeCount;
        } else {
            pool = installed;
            count = installedCount;
        }

        for (int i = 0; i < count; i++) {
            if (w.id == pool[i].id)
                return;
        }

        // A full array of 3 is replaced by one of 6, with the old entries copied.
        if (pool == null) {
            pool = new InstalledWidget[3];
        } else if (count == pool.length) {
            InstalledWidget[] prev = pool;
            pool = new InstalledWidget[count + 3];

            for (int i = 0; i < count; i++)
                pool[i] = prev[i];
        }

        pool[count++] = w;

        if (type == 0) {
            activeWidgets = pool;
            activeCount = count;
        } else {
            installed = pool;
            installedCount = count;
        }
    }

    /**
     * Matches by reference, not id, shifts later entries left and nulls the freed last slot; with
     * [A, B, C], removing B gives [A, C, null] and count 2.
     */
    private static void removeWidget(InstalledWidget w, int type) {
        if (w == null)
            return;

        InstalledWidget[] pool;
        int count;

        if (type == 0) {
            pool = activeWidgets;
            count = activeCount;
        } else {
            pool = installed;
            count = installedCount;
        }

        // After a match i already points past it, so the loop copies each later entry one slot
        // down.
        for (int i = 0; i < count;) {
            if (w == pool[i++]) {
                while (i < count) {
                    pool[i - 1] = pool[i++];
                }

                count--;
                pool[count] = null;
                break;
            }
        }

        if (type == 0) {
            activeWidgets = pool;
            activeCount = count;
        } else {
            installed = pool;
            installedCount = count;
        }
    }

    /**
     * Big-endian groups of 7 bits; unlike common varints, a set high bit ends the number. Bytes
     * 0x01 then 0x85 give (1 << 7) | 5 = 133.
     */
    private static int readVarInt(Decompressor d) {
        int result = 0;
        byte b;

        do {
            b = d.readByte();
            result = (result << 7) | (b & 0x7F);
        } while ((b & 0x80) == 0);

        return result;
    }

    /**
     * Rejects negative values or lengths beyond the remaining bytes before any array is allocated.
     */
    private static int readLength(Decompressor d) {
        int len = readVarInt(d);

        if (len < 0 || len > d.remaining)
            throw new IllegalArgumentException();

        return len;
    }

    /**
     * Tags after the mode byte: 0 id, 1 kind, 2 name, 3 icon, 4 checked, 5 description, 6 reset;
     * the tag byte -1 ends the loop. After tag 6 a new id makes no widget, so later tags 1, 2, 4
     * and 5 still go to the last one built.
     */
    static void readStream(Decompressor d) {
        InstalledWidget current = null;
        long size;
        int id = -1;
        byte c = 0;
        byte mode = (byte) -1;
        boolean reset = false;

        try {
            // Modes 0 and 1 rebuild the active or installed pool; modes 3 and 4 only toggle
            // checked through tag 4.
            mode = d.readByte();

            if (mode == 1 || mode == 0) {
                //row height
                {
                    InstalledWidget.rowHeight = readVarInt(d);
                    int newVersion = readVarInt(d);

                    // A newer version in mode 0 drops the stored installed widgets.
                    if (mode == 0 && newVersion > storeVersion) {
                        RecordUtil.deleteRecordStore("installedwidget");
                        InstalledWidget.flags |= 2;
                    }

                    InstalledWidget.storeVersion = newVersion;
                }
            }

            // Mode 1 starts the installed pool with the masthead widget.
            if (mode == 1) {
                installedCount = 0;
                installed = null;
                addWidget(newWidget, 1);
            } else if (mode == 0) {
                activeCount = 0;
                activeWidgets = null;
            }

            // Total byte count for the progress percentage.
            size = d.remaining;

            while (c != (byte) -1) {
                switch (c = d.readByte()) {
                case 0:
                    id = readVarInt(d);

                    if (!reset) {
                        current = new InstalledWidget();
                        current.id = id;

                        if (mode == 1 || mode == 0)
                            addWidget(current, mode);
                    }

                    // With size 1000 and 750 bytes left, portion is 25 plus the slot's base
                    // progress, and it is shown only below 100.
                    try {
                        long sz = size - d.remaining;
                        int portion = (int) ((sz * 100) / size);
                        portion += (THJava.midlet.loading.baseProgress[THJava.activeSlot]);

                        if (portion < 100)
                            THJava.midlet.setProgress(THJava.activeSlot, portion);
                    } catch (Exception e) {
                    }
                    break;
                case 1:
                    current.kind = readVarInt(d);
                    break;
                case 2: {
                    int len = readLength(d);
                    byte[] text = new byte[len];
                    d.readFully(text);
                    current.name = new LocalString(text);
                    break;
                }
                case 3: {
                    int len = readLength(d);
                    byte[] raw = new byte[len];
                    d.readFully(raw);
                    current = null;

                    // The icon goes to the widget with the last id found in the mode's pool; in
                    // other modes current becomes null.
                    if (mode == 0)
                        current = findById(id, activeWidgets, activeCount);
                    else if (mode == 1)
                        current = findById(id, installed, installedCount);

                    if (current != null) {
                        current.iconData = raw;

                        try {
                            current.icon = Image.createImage(raw, 0, len);
                        } catch (Exception e) {
                            ;
                        }
                    }

                    break;
                }
                // Mode 3 applies the flag in the active pool; mode 4 applies it in the installed
                // pool and unchecks the active copy.
                case 4:
                    current.checked = (readVarInt(d) == 1);

                    if (mode == 3)
                        setEnabled(current.id, current.checked,
                                activeWidgets, activeCount);
                    else if (mode == 4) {
                        // setEnabled with false reloads and rewrites the store itself.
                        setEnabled(current.id, current.checked, installed,
                                installedCount);

                        for (int i = 0; i < activeCount; i++) {
                            if (activeWidgets[i].id == current.id) {
                                activeWidgets[i].checked = false;
                                break;
                            }
                        }
                    }

                    break;
                case 5: {
                    int len = readLength(d);
                    byte[] text = new byte[len];
                    d.readFully(text);
                    current.description = new LocalString(text);
                    break;
                }
                case 6:
                    reset = true;
                    break;
                }
            }

            // The rebuilt installed pool replaces the stored records.
            if (mode == 1)
                saveToStore(null, false);
        } catch (Exception e) {
            // A widget built before the failure is removed from its pool: in mode 0 only when no
            // reset was seen, in mode 1 always.
            if (current != null && ((!reset && mode == 0) || mode == 1))
                removeWidget(current, mode);

            throw e;
        }
    }

    /**
     * Linear search returning the first match, or null when count is 0 or no id matches.
     */
    private static InstalledWidget findById(int id, InstalledWidget[] pool,
            int count) {
        for (int i = 0; i < count; i++) {
            if (id == pool[i].id)
                return pool[i];
        }

        return null;
    }

    /**
     * Actions 0 and 1 add the canvas width and the height below the tab bar, 3 and 4 add the id,
     * and 2 adds size, id and kind; action 4 for id 7 gives "<WG 4 7>\r\n".
     */
    static String buildLogTag(InstalledWidget widget, int action) {
        String tag = "<WG " + action;

        if (action == 0 || action == 1)
            tag += (" " + THJava.canvas.getWidth() + " "
                    + (THJava.canvas.getHeight() - TabBar.itemHeight));

        if ((action == 3 || action == 4) && widget != null)
            tag += (" " + widget.id);

        if (action == 2 && widget != null)
            tag += (" " + THJava.canvas.getWidth() + " "
                    + (THJava.canvas.getHeight() - TabBar.itemHeight)
                    + " " + widget.id + " " + widget.kind);

        tag += ">\r\n";
        return tag;
    }

    /**
     * Sends the action 4 tag for the widget on the active slot.
     */
    static void logWidget(InstalledWidget widget) {
        THJava.sendCommand(THJava.activeSlot, buildLogTag(widget, 4), 0);
    }

    /**
     * True only when the focused page has type 1.
     */
    static boolean isActiveScreen() {
        if (HistoryPage.focused != null
                && HistoryPage.focused.type == 1)
            return true;

        return false;
    }

    /**
     * Returns the focused ActionItem's custom renderer only when input bit 1 is set, the focused
     * page has type 1 and no item is pending.
     */
    static InstalledWidget currentWidget() {
        if ((Input.flagsBySlot[THJava.activeSlot] & 1) != 0
                && GameCanvas.focusedItem != null) {
            if (GameCanvas.focusedItem instanceof ActionItem) {
                if (((ActionItem) GameCanvas.focusedItem).customRenderer != null
                        && HistoryPage.focused != null
                        && HistoryPage.focused.type == 1
                        && HistoryPage.focused.pendingItem == null)
                    return ((ActionItem) GameCanvas.focusedItem).customRenderer;
            }
        }

        return null;
    }

    /**
     * False for an empty active pool.
     */
    static boolean anyEnabled() {
        for (int i = 0; i < activeCount; i++) {
            if (activeWidgets[i].checked)
                return true;
        }

        return false;
    }
}
