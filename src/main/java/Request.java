import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One exchange with the page server, run on its own thread: the request text (or the binary
 * "fvrt" call) goes out as the body of an HTTP POST to the server address, and the answer, a
 * command stream, is read by ScriptRunner for the request's slot. A BackgroundTask2 watchdog
 * (type 2, or 4 for the fvrt call) raises the slot's progress while the answer is awaited and
 * stops the request when it takes too long. The static part is the network state of all slots.
 */
final class Request implements Runnable {
    /** The request of each slot; null when none is in flight. */
    static Request[] requests = new Request[THJava.slotCount];
    /** Item that started the slot's request; a new page takes it as its source. */
    static Object[] pendingItem = new Object[THJava.slotCount];
    /** Request text kept to be sent later (after a reconnect, or instead of opening at once). */
    static String pendingUrl = null;
    /** A user request is in flight: further clicks are swallowed. */
    static boolean busy = false;
    /** The connection of the exchange in progress. */
    static HttpConnection connection = null;
    /** The answer being read has started a page (command 1 seen). */
    static boolean ready = false;
    /** The one-shot <NT> acknowledgement was sent. */
    static boolean notified = false;
    static String deviceId = "";
    static String deviceModel = System.getProperty("microedition.platform");
    /** The server address: app property Server-URL, or what command 21 set (kept by RecordUtil). */
    static String serverUrl = null;

    /** Parses share ScriptRunner's static state, so one slot is read at a time. */
    static final Object parseLock = new Object();

    byte action = 0;
    /** counter << 16 | slot; ScriptRunner.sessionStart holds it while the answer is read. */
    int id = 0;
    boolean started = false;
    /** The request ends a form (<EN>): a new page is expected. */
    boolean sync = false;
    boolean fromField = false;
    /** 0 page or click, 2 background, 4 submit or search, 6 field value without end tag. */
    int mode = 0;

    private String tags = null;
    private DataInputStream body = null;
    private byte[] header = null;
    private int length = 0;
    private boolean running = false;
    private boolean stopped = false;
    private boolean cancelled = false;
    private boolean expectsPage = false;
    private HttpConnection conn = null;
    private int failure = 0;

    /**
     * The fvrt call: header, then length more bytes (payload and the closing ">\r\n<BW>\r\n").
     * body, when not null, holds the bytes placed between the action byte and the last 4 bytes.
     */
    Request(DataInputStream body, byte[] header, int length) {
        this.body = body;
        this.header = header;
        this.length = length;
    }

    /** A text request: tags such as "<url,www.example.com>\r\n". */
    Request(String tags) {
        this.tags = tags;
    }

    final int getSlot() {
        return this.id & 0xFFFF;
    }

    /** Still waiting for the answer. */
    final boolean isRunning() {
        return this.running && !this.stopped;
    }

    /** Gives up waiting (watchdog timeout, or Stop): the connection is closed. */
    final void stop() {
        this.stopped = true;
        this.running = false;
        if (this.failure == 0) {
            this.failure = 55;
        }
        try {
            if (this.conn != null) {
                this.conn.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ends the request: type 3 after an answer was read, 6 after a failure (which shows its
     * connection popup unless the request was cancelled).
     */
    final void finish(byte type) {
        int slot = this.getSlot();
        // A request that a page's answer queued (e.g. <LN>) ends that page's wait.
        boolean pageEnded = this.expectsPage;
        if (requests[slot] == this) {
            requests[slot] = null;
            pageEnded |= GameState.busyPages[slot];
            GameState.busyPages[slot] = false;
            // The answer is in (a field value gets an empty one): clicks are taken again.
            busy = false;
        }
        if (THJava.midlet.loading != null) {
            THJava.midlet.loading.baseProgress[slot] = 0;
        }
        if (THJava.midlet.pendingRequest == this) {
            THJava.midlet.pendingRequest = null;
        }
        if (pageEnded && slot == THJava.activeSlot) {
            // A page shown in the slot can be left with Back (id 5); the soft keys follow.
            if (type == 3 && (Input.flagsBySlot[slot] & 1) == 0) {
                THJava.pendingSlot = slot;
            }
            if (!MenuBar.hasScreen()) {
                if (MenuBar.instance.getMenuAction(1) == 6) {
                    MenuBar.instance.setMenuText(THJava.emptyText, 0, 1);
                }
                MenuBar.setScreen(null);
            }
        }
        if (type == 6 && !this.cancelled && this.failure != 0 && this.tags != null) {
            // Offline: the request is kept; OK (118) sends it again, Cancel (137) drops it. The
            // right soft key offers Cancel until then.
            pendingUrl = this.tags;
            THJava.offlineMode = true;
            if (slot == THJava.activeSlot && !MenuBar.hasScreen()) {
                MenuBar.setScreen(null);
            }
            TextPopup.openWithTexts(Strings.getString(57), Strings.getString(this.failure), Strings.getString(47), 118,
                    Strings.getString(20), 137, slot);
        } else if (type == 6 && !this.cancelled && this.failure != 0) {
            post(slot, Strings.getString(57), Strings.getString(this.failure));
        }
        THJava.canvas.repaint();
    }

    public void run() {
        int slot = this.getSlot();
        this.expectsPage = this.header == null && (this.sync || !this.fromField && (this.mode == 0 || this.mode == 4));
        if (this.expectsPage) {
            GameState.busyPages[slot] = true;
            GameState.consumed[slot] = false;
            // While the page is awaited the right soft key offers Stop (id 6).
            THJava.midlet.pendingRequest = this;
            if (slot == THJava.activeSlot && !MenuBar.hasScreen()) {
                MenuBar.setScreen(null);
            }
            String address = addressOf(this.tags);
            if (address != null) {
                ScriptRunner.pageUrls[slot] = address;
            }
        }
        this.running = true;
        BackgroundTask2 watchdog = new BackgroundTask2(THJava.canvas, (byte)(this.header != null ? 4 : 2));
        watchdog.session = this;
        watchdog.start();
        InputStream in = null;
        OutputStream out = null;
        boolean answered = false;
        try {
            byte[] data = this.buildBody();
            try {
                this.conn = (HttpConnection)Connector.open(serverAddress(), Connector.READ_WRITE, true);
            } catch (ConnectionNotFoundException e) {
                this.failure = 52;
                throw e;
            } catch (SecurityException e) {
                this.failure = 53;
                throw e;
            }
            connection = this.conn;
            this.conn.setRequestMethod(HttpConnection.POST);
            this.conn.setRequestProperty("Content-Type", "application/octet-stream");
            this.conn.setRequestProperty("Content-Length", Integer.toString(data.length));
            out = this.conn.openOutputStream();
            out.write(data);
            out.flush();
            int status = this.conn.getResponseCode();
            if (status == HttpConnection.HTTP_UNAUTHORIZED || status == HttpConnection.HTTP_FORBIDDEN) {
                this.failure = 54;
                throw new IOException("HTTP " + status);
            }
            if (status != HttpConnection.HTTP_OK) {
                this.failure = 55;
                throw new IOException("HTTP " + status);
            }
            in = this.conn.openInputStream();
            this.running = false;
            watchdog.stopped = true;
            if (!this.stopped && !isStale(slot, this.id)) {
                this.parse(in, slot, this.conn.getLength());
            }
            answered = true;
        } catch (SecurityException e) {
            if (this.failure == 0) {
                this.failure = 53;
            }
        } catch (Exception e) {
            if (this.failure == 0) {
                this.failure = 55;
            }
        } finally {
            this.running = false;
            watchdog.stopped = true;
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (this.conn != null) {
                    this.conn.close();
                }
            } catch (Exception e) {
            }
            if (connection == this.conn) {
                connection = null;
            }
            this.finish((byte)(answered ? 3 : 6));
        }
    }

    /**
     * The POST body. Text: the queued <FW ...> answers of ScriptRunner.outputBuffer, then the
     * tags. fvrt call: header, action byte, body, the request id (4 bytes, big-endian), then
     * ">\r\n<BW>\r\n".
     */
    private byte[] buildBody() throws IOException {
        if (this.header == null) {
            String text = this.tags;
            synchronized (ScriptRunner.outputBuffer) {
                if (ScriptRunner.outputBuffer.length() > 0) {
                    text = ScriptRunner.outputBuffer.toString() + text;
                    ScriptRunner.outputBuffer.setLength(0);
                }
            }
            return BitmapFont.toUtf8Bytes(text);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(this.header.length + this.length);
        out.write(this.header);
        out.write(this.action);
        if (this.action == 5) {
            if (RecordUtil.deviceBytes != null) {
                out.write(RecordUtil.deviceBytes);
            }
        } else if (this.action == 6) {
            writeFavourites(out);
        } else if (this.body != null) {
            int b;
            while ((b = this.body.read()) != -1) {
                out.write(b);
            }
        }
        out.write(this.id >>> 24);
        out.write(this.id >>> 16);
        out.write(this.id >>> 8);
        out.write(this.id);
        out.write(">\r\n<BW>\r\n".getBytes());
        return out.toByteArray();
    }

    /**
     * Reads the answer through ScriptRunner for the slot; the page it builds is kept as the
     * slot's page at its history position, with the answer's bytes.
     */
    private void parse(final InputStream in, int slot, long size) {
        final ByteArrayOutputStream copy = new ByteArrayOutputStream();
        InputStream tee = new InputStream() {
            public int read() throws IOException {
                int b = in.read();
                if (b >= 0) {
                    copy.write(b);
                }
                return b;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                int n = in.read(b, off, len);
                if (n > 0) {
                    copy.write(b, off, n);
                }
                return n;
            }

            public int available() throws IOException {
                return in.available();
            }
        };
        synchronized (parseLock) {
            if (isStale(slot, this.id)) {
                return;
            }
            if (this.expectsPage && (Input.flagsBySlot[slot] & 0x2000) != 0) {
                // A live page replaces a saved page: the tab leaves the saved-page state as switchToSlot does.
                Input.flagsBySlot[slot] &= ~0x2000;
                RecordUtil.fontSet = Input.replacedFontSets[slot];
                ScriptRunner.initCaches();
            }
            Input page = new Input();
            page.historyPos = Input.positions[slot] & 0xFFFF;
            Input.slotPending[slot] = page;
            ScriptRunner.currentSlot = slot;
            ScriptRunner.sessionStart = this.id;
            ScriptRunner.currentSession = page;
            ScriptRunner.elapsedTicks = 0L;
            ready = false;
            Decompressor reader = ScriptRunner.createDataReader(tee);
            if (size >= 0L) {
                reader.remaining = (int)size;
            }
            try {
                THJava.runner.runScript();
            } finally {
                // The page is no longer under construction.
                Input.flagsBySlot[slot] &= ~0x10;
                Input.slotPending[slot] = null;
                if (page.item != null) {
                    page.stream = copy.toByteArray();
                    Input.addEntry(slot, page);
                }
                if (slot == THJava.activeSlot && (Input.flagsBySlot[slot] & 2) != 0 && ScriptRunner.currentScreen != null
                        && !THJava.canvas.paused) {
                    THJava.canvas.setRepaint(true);
                    THJava.canvas.resetView();
                    if (THJava.canvas.displayMode == 0) {
                        THJava.canvas.setRepaint(false);
                    }
                    ScriptRunner.reloadPending = false;
                }
                if ((Input.flagsBySlot[slot] & 0x8000) != 0) {
                    // A widget list came (command 91): the open widgets panel shows it.
                    Input.flagsBySlot[slot] &= ~0x8000;
                    if (slot == THJava.activeSlot && HistoryPage.focused != null && HistoryPage.focused.type == 1) {
                        HistoryPage.repaintNeeded = true;
                        HistoryPage.dirty = true;
                        HistoryPage.pollInput();
                        THJava.canvas.repaint();
                    }
                }
            }
        }
    }

    /** The address named by a "<url,ADDRESS>" tag of the request, or null. */
    private static String addressOf(String tags) {
        int start;
        if (tags == null || (start = tags.indexOf("<url,")) < 0) {
            return null;
        }
        int end = tags.indexOf(">\r\n", start);
        return end < 0 ? null : tags.substring(start + 5, end);
    }

    static String serverAddress() {
        String url = serverUrl;
        if (url == null || url.length() == 0) {
            url = RecordUtil.serverHost;
        }
        if (url == null || url.length() == 0) {
            url = THJava.midlet.getAppProperty("Server-URL");
        }
        if (url.indexOf("://") < 0) {
            url = "http://" + url;
        }
        return url;
    }

    /**
     * True when the answer being read (sessionStart) is no longer the slot's current request,
     * so reading stops. A saved page read from a file runs with sessionStart -1 and no request.
     */
    static boolean isStale(int slot, long sessionStart) {
        Request current = requests[slot];
        if (current == null) {
            return sessionStart != -1L;
        }
        return current.id != sessionStart;
    }

    /** The request text that opens an address. */
    static String buildRequest(String address) {
        return "<url," + address + ">\r\n";
    }

    /**
     * Writes the favourites payload of the fvrt call (action 6), which is also the favourites
     * file, to out and returns its byte count; out may be null to count only. Layout: int n, n
     * folder names (UTF); int n, n bookmarks of the user's own (not the server's list, type 2),
     * each an int length and the bytes of History.serializeEntry.
     */
    static int writeFavourites(OutputStream out) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        try {
            History history = ScriptRunner.pageManager;
            int n = history.folders.size();
            data.writeInt(n);
            for (int i = 0; i < n; ++i) {
                data.writeUTF(history.folders.elementAt(i).toString());
            }
            Vector own = new Vector();
            for (int i = 0; i < history.entries.size(); ++i) {
                if (((HistoryEntry)history.entries.elementAt(i)).type != 2) {
                    own.addElement(history.entries.elementAt(i));
                }
            }
            data.writeInt(own.size());
            for (int i = 0; i < own.size(); ++i) {
                byte[] record = History.serializeEntry((HistoryEntry)own.elementAt(i));
                data.writeInt(record.length);
                data.write(record);
            }
            data.close();
            if (out != null) {
                out.write(bytes.toByteArray());
            }
        } catch (IOException e) {
        }
        return bytes.size();
    }

    /**
     * Sub-command 7 of command 95: skips a block (2-byte big-endian length, then the bytes) in
     * the stream; the fvrt follow-up is sent when the block is not empty.
     */
    static boolean skipBlock(Decompressor reader) {
        int length = (reader.readByte() & 0xFF) << 8 | reader.readByte() & 0xFF;
        if (length > 0) {
            reader.skip(length);
            return true;
        }
        return false;
    }

    /** Shows a message for the slot. */
    static void post(int slot, LocalString title, LocalString text) {
        TextPopup.open(title, text, 1, 0, 0, slot);
    }

    /** Sets and keeps the server address (command 21). */
    static void setUrl(String host) {
        serverUrl = host;
        RecordUtil.serverHost = host;
        RecordUtil.saveState();
    }

    /** Stop: drops the slot's request; its answer is no longer read. */
    static void cancel(int slot) {
        Request current = requests[slot];
        if (current != null) {
            requests[slot] = null;
            current.cancelled = true;
            current.stop();
            GameState.busyPages[slot] = false;
            busy = false;
        }
    }

    /**
     * Shows the start page (tab type tab) in the active slot. A user action (the tab bar's logo
     * button) first cancels the slot's request and shows the start page from its top; false is a
     * refresh after a list reload, which keeps the view where it is.
     */
    static void showStartPage(int tab, boolean user) {
        if (user) {
            cancel(THJava.activeSlot);
        }
        ScriptRunner.switchToSlot(tab);
        if (user) {
            THJava.canvas.scrollTo(0, 0);
        }
        THJava.canvas.repaint();
    }
}
