import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Display;

/**
 * The phone's file system as the browser uses it: the folder browser of the save, export and
 * upload lists (menu types 20, 22, 29, 40), the download queue shown in the download list (menu
 * type 32), and the reader that shows a saved page from a file.
 * Ops of an instance: 1 save at the browser's path (confirmed), 2 open a saved page, 4 the
 * "Delete" of a completed download, 6 a queued download of the address the server offered.
 * Kinds: 0 saved pages, 1 pick a file for an upload field, 2 downloads, 3 favourites file, 4 pick
 * a favourites file to import (command 95/4; op 3 reads it).
 */
final class Downloader implements Runnable {
    /** Format version of the saved page being read (pages flagged 0x2000). */
    static int formatVersion = 0;
    /** Index of the saved page being read in History.pageData (triples title, path, runs). */
    static int currentIndex = 0;
    /** Download queue, in the order of the download list rows. */
    static Vector queue = new Vector();
    /** Row chosen in the browser list. */
    static int selectedIndex = -1;
    /** The user chose the folder already: Save writes there without asking. */
    static boolean confirmed = false;
    /** Browse button of the upload field whose text receives the chosen path. */
    static Button sender = null;
    /** Name to save under, typed in BackgroundTask (codes 2, 13). */
    static String fileName = null;

    /** Menu type of the browser list of each kind. */
    private static final int[] menuTypes = {20, 22, 29, 40, 22};
    private static final String up = "..";
    private static String currentPath = "/";
    private static byte kind = 0;
    /** Rows of the list on show; folders end with "/". */
    private static String[] listing = null;
    /** Rows before the folder entries (save, "..", new folder); 0 at the root. */
    private static int fixedRows = 0;
    private static Vector items = null;
    private static int lastSeq = 0;

    int seq = 0;
    /** 0 waiting, 1 paused, 2 running, 3 completed, 4 stopped. */
    int state = 0;
    /** Path of the file written. */
    Object target = null;
    boolean started = false;

    private final int op;
    private final byte type;
    private final int slot;
    private String address = null;
    private long received = 0L;
    private long total = -1L;
    /** Op 4: the completed download whose file is deleted. */
    private Downloader entry = null;

    Downloader(int op, byte kind, int slot) {
        this.op = op;
        this.type = kind;
        this.slot = slot;
        if (op == 6) {
            this.address = ScriptRunner.pendingMessage;
            this.target = currentPath + nameOf(this.address);
        }
        if (op == 1 || op == 6) {
            // The folder the user saved in is used again for the next download.
            History.currentPath = currentPath;
        } else if (op == 3) {
            this.target = currentPath;
        } else if (op == 4 && selectedIndex >= 0 && selectedIndex < queue.size()) {
            this.entry = (Downloader)queue.elementAt(selectedIndex);
        }
    }

    static void setCurrentPath(String path) {
        currentPath = path;
    }

    static String getCurrentPath() {
        return currentPath;
    }

    /** The work list of command 95/4. */
    static void enqueue(Vector list) {
        items = list;
    }

    static int nextId(int seq) {
        lastSeq = (seq > lastSeq ? seq : lastSeq) + 1;
        return lastSeq;
    }

    /** One "name\ndetail" row per queued download. */
    static String[] getItemNames() {
        String[] names = new String[queue.size()];
        for (int i = 0; i < names.length; ++i) {
            Downloader d = (Downloader)queue.elementAt(i);
            names[i] = nameOf(d.address) + "\n" + d.received + (d.total >= 0L ? "/" + d.total : "");
        }
        return names;
    }

    /** Opens the browser of the given kind at the current path. */
    static void open(byte kind, int slot) {
        Downloader.kind = kind;
        listing = null;
        open(slot);
    }

    /**
     * Follows the chosen row (a folder is entered, ".." goes up, a file picked for an upload
     * field is handed to it) and shows the list of the current path.
     */
    static void open(int slot) {
        if (listing != null && selectedIndex >= 0 && selectedIndex < listing.length) {
            String row = listing[selectedIndex];
            if (row == up) {
                int cut = currentPath.lastIndexOf('/', currentPath.length() - 2);
                currentPath = cut <= 0 ? "/" : currentPath.substring(0, cut + 1);
            } else if (selectedIndex >= fixedRows && row.endsWith("/")) {
                currentPath = currentPath + row;
            } else if (selectedIndex >= fixedRows && (kind == 1 || kind == 4)) {
                pick(currentPath + row, slot);
                return;
            }
        }
        selectedIndex = -1;
        Vector rows = new Vector();
        try {
            if (currentPath.equals("/")) {
                fixedRows = 0;
                for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) {
                    rows.addElement(e.nextElement());
                }
            } else {
                if (kind == 1 || kind == 4) {
                    rows.addElement(up);
                } else {
                    rows.addElement(Strings.getString(50).toString());
                    rows.addElement(up);
                    rows.addElement("+");
                }
                fixedRows = rows.size();
                FileConnection dir = (FileConnection)Connector.open("file://" + currentPath, Connector.READ);
                try {
                    for (Enumeration e = dir.list(); e.hasMoreElements();) {
                        rows.addElement(e.nextElement());
                    }
                } finally {
                    dir.close();
                }
            }
        } catch (Exception e) {
        }
        listing = new String[rows.size()];
        LocalString[] labels = new LocalString[listing.length];
        for (int i = 0; i < listing.length; ++i) {
            listing[i] = (String)rows.elementAt(i);
            labels[i] = new LocalString(listing[i]);
        }
        new ScrollableMenu(labels, new LocalString(currentPath), 0, menuTypes[kind], slot).onShow();
    }

    /** Makes a folder in the current path and shows the list again (BackgroundTask 1, 8, 12). */
    static void createFolder(String name, int slot) {
        try {
            FileConnection dir = (FileConnection)Connector.open("file://" + currentPath + name + "/", Connector.READ_WRITE);
            try {
                if (!dir.exists()) {
                    dir.mkdir();
                }
            } finally {
                dir.close();
            }
        } catch (Exception e) {
        }
        listing = null;
        open(slot);
    }

    /**
     * The chosen file: the upload field of the Browse button gets its address, which goes to the
     * server as the field's value; a favourites file (kind 4) is read by op 3.
     */
    private static void pick(String path, int slot) {
        listing = null;
        if (kind == 4) {
            currentPath = path;
            new Thread(new Downloader(3, kind, slot)).start();
            return;
        }
        if (sender != null && sender.owner != null) {
            String value = "file://" + path;
            sender.owner.address = BitmapFont.toUtf8Bytes(value);
            sender.owner.refresh();
            sender.owner.commit(value, false);
        }
        THJava.canvas.repaint();
    }

    /**
     * Shows the download list (type 32) on the UI thread, or, when open is false, only refreshes
     * its rows if it is on show.
     */
    static void showList(final int slot, final boolean open) {
        Display.getDisplay(THJava.midlet).callSerially(new Runnable() {
            public void run() {
                Screen screen = GameCanvas.activeScreen;
                if (screen instanceof ScrollableMenu && ((ScrollableMenu)screen).getResult() == 32) {
                    ScrollableMenu list = (ScrollableMenu)screen;
                    list.setItems(getItemNames());
                    if (list.selected >= queue.size()) {
                        list.selected = queue.size() > 0 ? queue.size() - 1 : 0;
                    }
                } else if (open) {
                    String[] names = getItemNames();
                    LocalString[] labels = new LocalString[names.length];
                    for (int i = 0; i < names.length; ++i) {
                        labels[i] = new LocalString(names[i]);
                    }
                    new ScrollableMenu(labels, Strings.getString(194), 0, 32, slot).open();
                }
                THJava.canvas.repaint();
            }
        });
    }

    private static String nameOf(String address) {
        if (address == null) {
            return "";
        }
        String s = address;
        int q = s.indexOf('?');
        if (q >= 0) {
            s = s.substring(0, q);
        }
        return s.substring(s.lastIndexOf('/') + 1);
    }

    public void run() {
        try {
            switch (this.op) {
                case 1:
                    this.save();
                    break;
                case 2:
                    synchronized (Request.parseLock) {
                        this.readSavedPage();
                    }
                    break;
                case 3:
                    this.importFavourites();
                    break;
                case 4:
                    this.delete();
                    break;
                case 6:
                    this.download();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Op 1: save at the browser's path under fileName. Downloads (kind 2) join the queue; the
     * favourites file (kind 3) gets the fvrt favourites payload; a page (kind 0) is the answer
     * that built the slot's page, after its format version (as op 2 reads it), and joins the
     * saved pages with its title. Op 2 reads version 25 as live pages are read
     * (formatVersion 0 there: every field but the corners of command 20).
     */
    private void save() throws Exception {
        confirmed = false;
        String name = fileName;
        fileName = null;
        if (name == null) {
            name = this.type == 3 ? Strings.getString(30).toString() : nameOf(ScriptRunner.pendingMessage);
        }
        if (this.type == 2) {
            Downloader d = new Downloader(6, this.type, this.slot);
            d.target = currentPath + name;
            queue.addElement(d);
            d.seq = nextId(d.seq);
            d.started = true;
            d.download();
        } else if (this.type == 3 || this.type == 0) {
            Input page = Input.getEntry(this.slot, Input.positions[this.slot] & 0xFFFF);
            if (this.type == 0 && (page == null || page.stream == null || (Input.flagsBySlot[this.slot] & 0x2000) != 0)) {
                return;
            }
            FileConnection file = (FileConnection)Connector.open("file://" + currentPath + name, Connector.READ_WRITE);
            try {
                if (!file.exists()) {
                    file.create();
                } else {
                    file.truncate(0L);
                }
                OutputStream out = file.openOutputStream();
                try {
                    if (this.type == 3) {
                        Request.writeFavourites(out);
                    } else {
                        out.write(0x80 | 25);
                        out.write(page.stream);
                    }
                } finally {
                    out.close();
                }
            } finally {
                file.close();
            }
            if (this.type == 0) {
                History.pageData.addElement(Input.titles[this.slot] != null ? Input.titles[this.slot] : name);
                History.pageData.addElement(currentPath + name);
                History.pageData.addElement(Input.styledTitles[this.slot]);
                History.refresh();
            }
        }
    }

    /**
     * Op 6: fetches the address into the target file, from its start, and shows it in the
     * download list. Paused entries (state 1) wait; stopped ones (state 4) end and may be
     * started again.
     */
    private void download() throws Exception {
        this.state = 2;
        this.started = true;
        this.received = 0L;
        showList(this.slot, true);
        HttpConnection http = null;
        FileConnection file = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            http = (HttpConnection)Connector.open(this.address);
            this.total = http.getLength();
            in = http.openInputStream();
            file = (FileConnection)Connector.open("file://" + this.target, Connector.READ_WRITE);
            if (!file.exists()) {
                file.create();
            } else {
                file.truncate(0L);
            }
            out = file.openOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                while (this.state == 1) {
                    Thread.sleep(100L);
                }
                if (this.state == 4) {
                    return;
                }
                out.write(buffer, 0, n);
                this.received += n;
                showList(this.slot, false);
            }
            this.state = 3;
        } catch (Exception e) {
            this.state = 4;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (file != null) {
                    file.close();
                }
                if (http != null) {
                    http.close();
                }
            } catch (Exception e) {
            }
            if (this.state == 4) {
                this.started = false;
            }
            showList(this.slot, false);
        }
    }

    /** Op 4: deletes the file of a completed download and takes it off the list. */
    private void delete() throws Exception {
        if (this.entry == null) {
            return;
        }
        queue.removeElement(this.entry);
        FileConnection file = (FileConnection)Connector.open("file://" + this.entry.target, Connector.READ_WRITE);
        try {
            if (file.exists()) {
                file.delete();
            }
        } finally {
            file.close();
            showList(this.slot, false);
        }
    }

    /**
     * Op 3: reads a favourites file (the layout of Request.writeFavourites) into the work list of
     * command 95/4, then adds its folders and the bookmarks not held yet to the bookmarks.
     */
    private void importFavourites() throws Exception {
        if (items == null) {
            items = new Vector();
        }
        items.removeAllElements();
        History history = ScriptRunner.pageManager;
        Vector folders = new Vector();
        FileConnection file = (FileConnection)Connector.open("file://" + this.target, Connector.READ);
        DataInputStream in = null;
        try {
            in = file.openDataInputStream();
            for (int n = in.readInt(); n > 0; --n) {
                folders.addElement(in.readUTF());
            }
            for (int n = in.readInt(); n > 0; --n) {
                byte[] record = new byte[in.readInt()];
                in.readFully(record);
                items.addElement(History.deserializeEntry(record));
            }
        } finally {
            if (in != null) {
                in.close();
            }
            file.close();
        }
        for (int i = 0; i < folders.size(); ++i) {
            if (!history.folders.contains(folders.elementAt(i))) {
                history.folders.addElement(folders.elementAt(i));
            }
        }
        for (int i = 0; i < items.size(); ++i) {
            HistoryEntry entry = (HistoryEntry)items.elementAt(i);
            history.lookupPage(entry.url);
            if (entry.type == 1 || history.pendingAdd) {
                history.entries.addElement(entry);
            }
        }
        items.removeAllElements();
        History.dirty = true;
        history.save();
        THJava.canvas.repaint();
    }

    /**
     * Op 2: shows the saved page at the current path in the slot. The file holds a varint
     * format version, then the page's command stream.
     */
    private void readSavedPage() throws Exception {
        FileConnection file = (FileConnection)Connector.open("file://" + currentPath, Connector.READ);
        InputStream in = null;
        try {
            in = file.openInputStream();
            formatVersion = ScriptRunner.readVarIntStream(in);
            Request.cancel(this.slot);
            Input.flagsBySlot[this.slot] |= 0x2000;
            // The font set the saved page replaces; it comes back when the page is left (switchToSlot, Request.parse).
            Input.replacedFontSets[this.slot] = RecordUtil.fontSet;
            Input page = new Input();
            Input.slotPending[this.slot] = page;
            ScriptRunner.currentSlot = this.slot;
            ScriptRunner.sessionStart = -1L;
            ScriptRunner.currentSession = page;
            ScriptRunner.elapsedTicks = 0L;
            ScriptRunner.createDataReader(in);
            try {
                THJava.runner.runScript();
            } finally {
                Input.slotPending[this.slot] = null;
            }
            if (this.slot == THJava.activeSlot) {
                THJava.canvas.setRepaint(true);
                THJava.canvas.resetView();
                THJava.canvas.repaint();
            }
        } finally {
            if (in != null) {
                in.close();
            }
            file.close();
        }
    }
}
