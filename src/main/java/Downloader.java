import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The phone's file system as the browser uses it: the folder browser of the save, export and
 * upload lists (menu types 20, 22, 29, 40), the download queue shown in the download list (menu
 * type 32), and the reader that shows a saved page from a file.
 * Ops of an instance: 1 save at the browser's path (confirmed), 2 open a saved page, 4 the
 * "Delete" of a completed download, 6 a queued download of the address the server offered.
 * Kinds: 0 saved pages, 1 pick a file for an upload field, 2 downloads, 3 favourites file, 4 the
 * saved-pages list of command 95/4.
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
    private static final int[] menuTypes = {20, 22, 29, 40, 20};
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

    Downloader(int op, byte kind, int slot) {
        this.op = op;
        this.type = kind;
        this.slot = slot;
        if (op == 6) {
            this.address = ScriptRunner.pendingMessage;
            this.target = currentPath + nameOf(this.address);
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
            } else if (selectedIndex >= fixedRows && kind == 1) {
                pick(currentPath + row);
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
                if (kind == 1) {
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

    /** The upload field of the Browse button gets the chosen file. */
    private static void pick(String path) {
        listing = null;
        if (sender != null && sender.owner != null) {
            sender.owner.address = BitmapFont.toUtf8Bytes("file://" + path);
            sender.owner.refresh();
        }
        THJava.canvas.repaint();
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
                case 6:
                    this.download();
                    break;
                default:
                    // 4: what "Delete" removes for a completed download is not in the known code.
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Op 1: save at the browser's path under fileName. Downloads (kind 2) join the queue; the
     * favourites file (kind 3) gets the fvrt favourites payload. How a page (kinds 0, 4) is
     * written is not in the known code.
     */
    private void save() throws Exception {
        confirmed = false;
        String name = fileName != null ? fileName : nameOf(ScriptRunner.pendingMessage);
        fileName = null;
        if (this.type == 2) {
            Downloader d = new Downloader(6, this.type, this.slot);
            d.target = currentPath + name;
            queue.addElement(d);
            d.seq = nextId(d.seq);
            d.started = true;
            d.download();
        } else if (this.type == 3) {
            FileConnection file = (FileConnection)Connector.open("file://" + currentPath + name, Connector.READ_WRITE);
            try {
                if (!file.exists()) {
                    file.create();
                }
                OutputStream out = file.openOutputStream();
                try {
                    Request.computeLength(out);
                } finally {
                    out.close();
                }
            } finally {
                file.close();
            }
        }
    }

    /**
     * Op 6: fetches the address into the target file. Paused entries (state 1) wait, stopped
     * ones (state 4) end.
     */
    private void download() throws Exception {
        this.state = 2;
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
            }
            out = file.openOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                while (this.state == 1) {
                    Thread.sleep(500L);
                }
                if (this.state == 4) {
                    return;
                }
                out.write(buffer, 0, n);
                this.received += n;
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
        }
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
