package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the page-rendering server of the browser (the server itself cannot be had).
 *
 * It is a plain HTTP server on 127.0.0.1 only. Each POST body is the client's request text (its
 * tags and the binary "fvrt" call); each response body is a command stream in the encoding
 * ScriptRunner reads: varints of 7-bit groups, most
 * significant first, bit 7 set on the last byte; coordinates in server units (2 x client pixels);
 * strings in UTF-8; colours by palette index. Everything it answers is computed from the request
 * and from the layout of the page it last sent to that client (clients are told apart by remote
 * address and User-Agent).
 *
 * Start: java -cp <classes> standin.StandInServer PORT [--no-corners]
 *   (a test may call StandInServer.start(port, true) and stop the returned HttpServer).
 *   --no-corners: command 20 (filled rectangle) is sent without its two corner varints, for a
 *   client that reads them only when Downloader.formatVersion > 25 and keeps that value low for
 *   live pages.
 *
 * Addresses of its own (open them with <url,ADDRESS>; "http://" and "www." are ignored):
 *   stand-in                  index page with a link to each address below
 *   stand-in/dialog           links to stand-in/dialog/0 .. /7: command 33 of that type
 *   stand-in/message          command 34 (stand-in/message/empty: 34 with no text)
 *   stand-in/notify           command 35 (the client answers <NT>)
 *   stand-in/reconnect        command 36
 *   stand-in/terms            page + command 75
 *   stand-in/update           command 37
 *   stand-in/download         command 30 offering stand-in/files/stand-in-file-N.txt, which a GET
 *                             fetches (FILE_SIZE bytes, sent slowly so a download can be paused)
 *   stand-in/mailto           command 40
 *   stand-in/tel              command 40 with a tel: link
 *   stand-in/media            page with media 42 types 3 and 4; links to /1, /2, /5 (42 of that
 *                             type) and /value (68); the boxes play stand-in/media/clip-N, which
 *                             a GET fetches (a short generated WAV)
 *   stand-in/favourites       page + commands 69, 79 and 80
 *   stand-in/feeds            page + command 17 (2, 1): two favourites, tab favourites menu 1
 *                             (stand-in/feeds/2: command 17 (1, 2), menu 2)
 *   stand-in/backup           links to stand-in/backup/N: command 95 with sub-code N
 *                             (0 1 2 3 4 7 10 13 14); the fvrt call that follows is answered
 *   stand-in/keymaps          page + commands 76 and 99
 *   stand-in/fonts            commands 2 (one per entry of /res/fonts/FontData.dat) and 90 + page
 *   stand-in/device           page + command 81 (source 0); stand-in/device/stored: 81 source 1;
 *                             the <DD> answer carries 32 and 82
 *   stand-in/assets           command 97; stand-in/assets/stop: command 98
 *   stand-in/compressed       page whose content is a zlib block between commands 11 and 41
 *   stand-in/host             command 21 (this server's own address)
 *   stand-in/help             page + command 104
 *   stand-in/upload           page with a file input (74)
 *   stand-in/language         command 77 (language list)
 *   stand-in/slow             the form page, answered after three seconds (for Stop)
 *   stand-in/login            user name, password and button under record id 7 (form data)
 *   stand-in/fontsize         links to stand-in/fontsize/N: commands 2 with the three fonts of
 *                             font set N (1..6) and 90, then a page in the new size
 *
 * Answers to the client's own requests: <url,A> a page for A (title and text, a line, links to
 * A/1 and A/2, a form with text field, password, text area, drop-down, list, check box, two radio
 * buttons, submit button and an image link to A/image); a click (<XY><mc>) is hit-tested against
 * the layout last sent; button / <EN> a page with each value; <lm>/<dm> the page with the chosen
 * option; <mp> the image at the size asked for; <GS id n text> a results page; 43 and 38 with each
 * page. <WG> 91 (and 105 with the installed list; <WG 2 ..> a widget page with a link to
 * stand-in/widget/ID/remove, which answers 91 type 4); <LN 0 ..> 77 list, <LN 1 10 n> 77 table (the
 * stand-in has no translations: string i of language n reads "n:i"); <HDP> a help page with 104;
 * <DR>, <NT> and a <tf> with no click before it (a prompt's answer) a message (33);
 * <GI> 70; <RR>/<RD> 79; <DD> 32 and 82; <FW> is kept and shown on
 * stand-in/device; the fvrt call (<FD n ...>) a message per action, 79 for action 7 (the bookmarks
 * of the backup that action 6 sent). The search providers (80) go in front of the first page each
 * client gets, so <GS> has an id to send. The first answer to a client it does not know carries in
 * front what a server's first contact gives (firstContact): favourites (79) and a string table (77)
 * with the English defaults, so the client is set up (Stop while loading, no blank labels).
 */
public final class StandInServer {

    // ------------------------------------------------------------------ encoder

    /** Writes the command-stream encoding that ScriptRunner reads. */
    static final class Out {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        /** Colours defined so far in this response (ScriptRunner's colorCache), by index. */
        final List<Integer> palette;
        /** The colour this writer set last, so a repeat is not sent again. */
        int current = -1;

        Out(List<Integer> palette) {
            this.palette = palette;
        }

        Out() {
            this(new ArrayList<Integer>());
        }

        Out b(int value) {
            buf.write(value & 0xFF);
            return this;
        }

        /** Varint: 7-bit groups, most significant first, bit 7 set on the last byte. */
        Out v(long value) {
            int groups = 1;
            for (long rest = value >>> 7; rest != 0; rest >>>= 7) {
                groups++;
            }
            for (int i = groups - 1; i >= 0; i--) {
                int group = (int) ((value >>> (7 * i)) & 0x7F);
                buf.write(i == 0 ? group | 0x80 : group);
            }
            return this;
        }

        /** A length varint and that many raw bytes. */
        Out bytes(byte[] data) {
            if (data == null) {
                return v(0);
            }
            v(data.length);
            return raw(data);
        }

        /** A length varint and the UTF-8 bytes of the text. */
        Out s(String text) {
            return bytes(utf8(text));
        }

        Out raw(byte[] data) {
            buf.write(data, 0, data.length);
            return this;
        }

        /** Byte table (readByteTable) with one run per text: tag = style 0, no extra bytes. */
        Out table(String[] runs) {
            if (runs == null) {
                return v(0);
            }
            v(runs.length);
            for (int i = 0; i < runs.length; i++) {
                v(0);
                s(runs[i]);
                v(0);
            }
            return this;
        }

        /** Command 18: a palette index, with the colour when the index is new. */
        Out color(int rgb) {
            if (rgb == current) {
                return this;
            }
            current = rgb;
            int index = palette.indexOf(Integer.valueOf(rgb));
            b(18);
            if (index >= 0) {
                return v(index);
            }
            palette.add(Integer.valueOf(rgb));
            v(palette.size() - 1);
            return v(rgb & 0xFFFFFF);
        }

        int size() {
            return buf.size();
        }

        byte[] toByteArray() {
            return buf.toByteArray();
        }
    }

    static byte[] utf8(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static int varintLength(long value) {
        int groups = 1;
        for (long rest = value >>> 7; rest != 0; rest >>>= 7) {
            groups++;
        }
        return groups;
    }

    /** AppUtils.computeChecksum, used by commands 0, 21 and 32. */
    static int checksum(byte[] data) {
        int key = 55665;
        int sum = 0;
        for (int i = 0; i < data.length; i++) {
            int c = (data[i] & 0xFF) ^ (key >>> 8);
            key = (c + key) * 52845 + 22719;
            sum += c;
        }
        return sum & 0x7FFFFFFF;
    }

    static byte[] zlib(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (!deflater.finished()) {
            int n = deflater.deflate(chunk);
            out.write(chunk, 0, n);
        }
        deflater.end();
        return out.toByteArray();
    }

    static byte[] png(int width, int height, String seed) {
        int hash = seed.hashCode();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x404040 | (hash & 0xBFBFBF)));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.drawRect(0, 0, width - 1, height - 1);
        g.drawLine(0, 0, width - 1, height - 1);
        g.drawLine(0, height - 1, width - 1, 0);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ request parsing

    /** One tag of the request: its name, the plain argument text, and a binary payload (FD). */
    static final class Tag {
        String name;
        String args = "";
        /** Counted text (tf, GI, GS, DR, DD) or null. */
        String text;
        byte[] payload;

        public String toString() {
            return "<" + name + " " + args + (text != null ? " [" + text + "]" : "")
                    + (payload != null ? " (" + payload.length + " bytes)" : "") + ">";
        }
    }

    /** Reads the request tags; counted values are split by their own lengths. */
    static List<Tag> parse(byte[] body) {
        List<Tag> tags = new ArrayList<Tag>();
        int[] pos = new int[]{0};
        int n = body.length;
        while (pos[0] < n) {
            if (body[pos[0]] != '<') {
                pos[0]++;
                continue;
            }
            pos[0]++;
            Tag tag = new Tag();
            tag.name = until(body, pos, ",> ");
            if (pos[0] < n && (body[pos[0]] == ',' || body[pos[0]] == ' ')) {
                pos[0]++;
            }
            String name = tag.name;
            try {
                if (name.equals("FD")) {
                    int length = Integer.parseInt(until(body, pos, " ").trim());
                    pos[0]++;
                    int end = Math.min(n, pos[0] + length);
                    tag.payload = new byte[end - pos[0]];
                    System.arraycopy(body, pos[0], tag.payload, 0, tag.payload.length);
                    pos[0] = end;
                } else if (name.equals("tf") || name.equals("GI")) {
                    String hex = until(body, pos, ",");
                    pos[0]++;
                    tag.args = hex;
                    tag.text = chars(body, pos, Integer.parseInt(hex.trim(), 16));
                } else if (name.equals("GS")) {
                    String id = until(body, pos, " ");
                    pos[0]++;
                    String count = until(body, pos, " ");
                    pos[0]++;
                    tag.args = id;
                    tag.text = chars(body, pos, Integer.parseInt(count.trim()));
                } else if (name.equals("DR")) {
                    String count = until(body, pos, " ");
                    pos[0]++;
                    tag.text = chars(body, pos, Integer.parseInt(count.trim()));
                } else if (name.equals("DD")) {
                    String keys = until(body, pos, " ");
                    pos[0]++;
                    String count = until(body, pos, " ");
                    pos[0]++;
                    tag.args = keys;
                    tag.text = chars(body, pos, Integer.parseInt(count.trim()));
                }
            } catch (RuntimeException e) {
                // A malformed count: the rest up to the end of the tag is taken as plain text.
            }
            // The rest of the tag up to ">\r\n" (or the last '>').
            int end = indexOf(body, pos[0], ">\r\n");
            if (end < 0) {
                end = n;
                while (end > pos[0] && body[end - 1] != '>') {
                    end--;
                }
                end = end > pos[0] ? end - 1 : n;
            }
            String rest = decode(body, pos[0], end);
            if (tag.text == null && tag.payload == null) {
                tag.args = rest.trim();
            } else if (rest.trim().length() > 0) {
                tag.args = (tag.args + " " + rest.trim()).trim();
            }
            pos[0] = Math.min(n, end + 1);
            tags.add(tag);
        }
        return tags;
    }

    static String until(byte[] body, int[] pos, String stops) {
        int start = pos[0];
        while (pos[0] < body.length && stops.indexOf((char) (body[pos[0]] & 0xFF)) < 0) {
            pos[0]++;
        }
        return decode(body, start, pos[0]);
    }

    static int indexOf(byte[] body, int from, String text) {
        byte[] pattern = utf8(text);
        for (int i = from; i + pattern.length <= body.length; i++) {
            int k = 0;
            while (k < pattern.length && body[i + k] == pattern[k]) {
                k++;
            }
            if (k == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    /** Reads count UTF-16 chars (the client's String.length()) from UTF-8 bytes; stray bytes as Latin-1. */
    static String chars(byte[] body, int[] pos, int count) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < count && pos[0] < body.length) {
            int c = body[pos[0]] & 0xFF;
            int extra = c >= 0xF0 && c < 0xF8 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
            boolean valid = c < 0x80 || extra > 0 && pos[0] + extra < body.length;
            for (int k = 1; valid && k <= extra; k++) {
                valid = (body[pos[0] + k] & 0xC0) == 0x80;
            }
            if (!valid || extra == 0) {
                sb.append((char) c);
                pos[0]++;
            } else {
                sb.append(decode(body, pos[0], pos[0] + extra + 1));
                pos[0] += extra + 1;
            }
        }
        return sb.toString();
    }

    static String decode(byte[] body, int from, int to) {
        try {
            return new String(body, from, Math.max(0, to - from), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static int[] ints(String args) {
        String[] parts = args.split("[, ]+");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                values[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                values[i] = 0;
            }
        }
        return values;
    }

    // ------------------------------------------------------------------ layout kept per client

    static final int LINK = 1, IMAGE = 2, TEXT = 3, PASSWORD = 4, AREA = 5, DROPDOWN = 6, LIST = 7,
            CHECK = 8, RADIO = 9, BUTTON = 10, FILE = 11;

    /** One element of a page sent, in server units relative to the root frame. */
    static final class Elem {
        int kind;
        int x, y, w, h;
        String name;
        String target;
        String value = "";
        String[] options;
        int selected;
        boolean checked;
        boolean sent;
        long imageId;
        int imageWidth, imageHeight;

        boolean isField() {
            return kind == TEXT || kind == PASSWORD || kind == AREA || kind == FILE;
        }

        String shown() {
            switch (kind) {
                case DROPDOWN:
                case LIST:
                    return selected >= 0 && selected < options.length ? options[selected] : "";
                case CHECK:
                case RADIO:
                    return checked ? "on" : "off";
                default:
                    return value;
            }
        }
    }

    static final class Client {
        List<Elem> layout = new ArrayList<Elem>();
        String address = "";
        List<String[]> history = new ArrayList<String[]>();
        int historyPos = -1;
        Elem current;
        int requests;
        long nextImageId = 1;
        boolean providersSent;
        byte[] backup;
        String deviceData;
        String fontWidths;
        Map<Integer, Boolean> widgetChecked = new HashMap<Integer, Boolean>();
        Map<String, Integer> savedNames = new HashMap<String, Integer>();
        List<String[]> serverFavourites = new ArrayList<String[]>();
    }

    final Map<String, Client> clients = new HashMap<String, Client>();
    final boolean corners;
    final int port;

    StandInServer(int port, boolean corners) {
        this.port = port;
        this.corners = corners;
    }

    // ------------------------------------------------------------------ page builder

    static final int PAGE_WIDTH = 480, MIN_HEIGHT = 640, LABEL_X = 8, CONTROL_X = 176,
            CONTROL_W = 280, ROW = 56, TEXT_ROW = 40;
    /** Text runs are placed by their baseline (Page): this far below the top of their row. */
    static final int BASELINE = 28;
    static final int BLACK = 0x000000, WHITE = 0xFFFFFF, BLUE = 0x0000FF, GREY = 0x808080;

    /** Builds one page: elements are written to the stream and kept in the layout. */
    final class Page {
        final Client client;
        final String url;
        final String title;
        final Out out;
        final List<Elem> layout = new ArrayList<Elem>();
        /** Commands after the content, before the end of the page (69, 79, 75 ...). */
        final Out tail;
        int y = 8;

        Page(Client client, String url, String title) {
            this(client, url, title, null);
        }

        /** palette: the colours already defined in this response, or null for a new page. */
        Page(Client client, String url, String title, List<Integer> palette) {
            this.client = client;
            this.url = url;
            this.title = title;
            if (palette == null) {
                palette = new ArrayList<Integer>();
                palette.add(Integer.valueOf(BLACK));
                palette.add(Integer.valueOf(WHITE));
            }
            out = new Out(palette);
            tail = new Out(palette);
        }

        Elem add(int kind, int x, int y, int w, int h, String name) {
            Elem e = new Elem();
            e.kind = kind;
            e.x = x;
            e.y = y;
            e.w = w;
            e.h = h;
            e.name = name;
            layout.add(e);
            return e;
        }

        /** Command 8: a line of text. */
        void text(String text) {
            if (text.length() == 0) {
                y += TEXT_ROW;
                return;
            }
            out.color(BLACK);
            out.b(8).v(LABEL_X).v(y + BASELINE).v(0).v(0).s(text).v(0);
            y += TEXT_ROW;
        }

        /** Command 10: a link to an address. */
        void link(String label, String target) {
            out.color(BLUE);
            out.b(10).v(LABEL_X).v(y + BASELINE).v(0).v(0).s(label).v(0);
            Elem e = add(LINK, LABEL_X, y, PAGE_WIDTH - LABEL_X, TEXT_ROW, label);
            e.target = target;
            y += TEXT_ROW;
        }

        void label(String text) {
            out.color(BLACK);
            out.b(8).v(LABEL_X).v(y + BASELINE).v(0).v(0).s(text).v(0);
        }

        /** Command 4 (TEXT), 5 (PASSWORD) or 6 (AREA) with a label on the left. */
        Elem field(int kind, String name, String value, int height) {
            return field(kind, name, value, height, 0);
        }

        /** record: the field's record id (the client keeps form data under it; 0 = none). */
        Elem field(int kind, String name, String value, int height, int record) {
            label(name);
            out.color(BLACK);
            if (kind == TEXT) {
                out.b(4).v(CONTROL_X).v(y).v(CONTROL_W).v(height).v(record).v(100).s(value).v(0);
            } else if (kind == PASSWORD) {
                out.b(5).v(CONTROL_X).v(y).v(CONTROL_W).v(height).v(record).v(100).s(value);
            } else {
                byte[] text = utf8(value);
                out.b(6).v(CONTROL_X).v(y).v(CONTROL_W).v(height).v(500).v(0)
                        .v(text.length + 2).raw(text).v(0).b(0).b(0);
            }
            Elem e = add(kind, CONTROL_X, y, CONTROL_W, height, name);
            e.value = value;
            y += height + 16;
            return e;
        }

        /** Command 25 (drop-down) or 24 (expanded list). */
        Elem list(boolean expanded, String name, String[] options, int selected) {
            label(name);
            ByteArrayOutputStream items = new ByteArrayOutputStream();
            for (int i = 0; i < options.length; i++) {
                Out item = new Out();
                item.b(0).s(options[i]).v(0).b(0);
                byte[] bytes = item.toByteArray();
                items.write(bytes, 0, bytes.length);
            }
            int height = expanded ? 36 * options.length : 40;
            out.color(BLACK);
            if (!expanded) {
                out.b(25).v(CONTROL_X).v(y).v(CONTROL_W).v(height).v(selected).bytes(items.toByteArray());
            } else {
                out.b(24).v(CONTROL_X).v(y).v(CONTROL_W).v(height).v(0).v(selected + 1)
                        .bytes(items.toByteArray());
            }
            Elem e = add(expanded ? LIST : DROPDOWN, CONTROL_X, y, CONTROL_W, height, name);
            e.options = options;
            e.selected = selected;
            y += height + 16;
            return e;
        }

        /** Command 26 (check box) or 27 (radio button). */
        Elem check(boolean radio, String label, boolean checked) {
            out.color(BLACK);
            out.b(radio ? 27 : 26).s(label).v(LABEL_X).v(y + 8).v(checked ? 1 : 0);
            // The box draws no text: its label follows as a text run right of it.
            out.b(8).v(LABEL_X + 28).v(y + 24).v(0).v(0).s(label).v(0);
            Elem e = add(radio ? RADIO : CHECK, LABEL_X, y, PAGE_WIDTH - LABEL_X, TEXT_ROW, label);
            e.checked = checked;
            y += TEXT_ROW;
            return e;
        }

        /** Command 23: a button. */
        Elem button(String label) {
            return button(label, 0);
        }

        /** action: the record id whose form data goes with the click (0 = none). */
        Elem button(String label, int action) {
            out.color(BLACK);
            out.b(23).v(LABEL_X).v(y).v(160).v(48).v(action).v(0).s(label).v(0);
            Elem e = add(BUTTON, LABEL_X, y, 160, 48, label);
            y += 48 + 16;
            return e;
        }

        /** Command 12 (image data) and 15 (clickable image) or 13 (plain image); size in pixels. */
        Elem image(int width, int height, String target) {
            long id = client.nextImageId++;
            byte[] data = png(width, height, url + "#" + width + "x" + height);
            out.b(12).v(0).v(0).v(width).v(height).v(id).bytes(data);
            Elem e;
            if (target != null) {
                out.b(15).v(id).v(LABEL_X).v(y).v(0).v(0);
                e = add(IMAGE, LABEL_X, y, width * 2, height * 2, "image");
                e.target = target;
            } else {
                out.b(13).v(id).v(LABEL_X).v(y);
                e = add(IMAGE, LABEL_X, y, width * 2, height * 2, "image");
            }
            e.imageId = id;
            e.imageWidth = width;
            e.imageHeight = height;
            y += height * 2 + 16;
            return e;
        }

        /** The whole response: header, history, background, content, tail, end of page. */
        byte[] finish(byte[] before) {
            int height = Math.max(MIN_HEIGHT, y + 16);
            Out head = new Out();
            head.b(28).v(0).v(0).v(0).v(PAGE_WIDTH).v(height).v(PAGE_WIDTH).v(height).v(0);
            head.b(3).s(url).s(title).v(0).v(0);
            historyCommands(client, url, title, head);
            head.b(18).v(0).v(BLACK);
            head.b(18).v(1).v(WHITE);
            head.b(20).v(0).v(0).v(PAGE_WIDTH).v(height);
            if (corners) {
                head.v(0).v(0);
            }
            int rest = head.size() + out.size() + tail.size() + 1;
            long expected = rest + 4;
            while (3 + varintLength(expected) + rest != expected) {
                expected = 3 + varintLength(expected) + rest;
            }
            Out first = new Out();
            first.b(1).v(0).v(expected).v(0);
            Out all = new Out();
            if (before != null) {
                all.raw(before);
            }
            all.raw(first.toByteArray()).raw(head.toByteArray()).raw(out.toByteArray())
                    .raw(tail.toByteArray()).b(16);
            client.layout = layout;
            client.address = url;
            client.current = null;
            return all.toByteArray();
        }
    }

    /** Commands 43 (one per page of the client's list) and 38 (the position of this page). */
    static void historyCommands(Client client, String url, String title, Out out) {
        int found = -1;
        for (int i = 0; i < client.history.size(); i++) {
            if (client.history.get(i)[0].equals(url)) {
                found = i;
            }
        }
        if (found < 0) {
            // A new page follows the current position: the pages after it are dropped.
            client.history.subList(client.historyPos + 1, client.history.size()).clear();
            client.history.add(new String[]{url, title});
            found = client.history.size() - 1;
        }
        client.historyPos = found;
        for (int i = 0; i < client.history.size(); i++) {
            String[] entry = client.history.get(i);
            out.b(43).s(entry[0]).s(entry[1]);
        }
        out.b(38).v(found).v(client.history.size());
    }

    // ------------------------------------------------------------------ responses

    static String normalise(String address) {
        String a = address.trim();
        if (a.startsWith("http://")) {
            a = a.substring(7);
        } else if (a.startsWith("https://")) {
            a = a.substring(8);
        }
        if (a.startsWith("www.")) {
            a = a.substring(4);
        }
        while (a.endsWith("/")) {
            a = a.substring(0, a.length() - 1);
        }
        return a;
    }

    /** The page for an address: title and text, a line, two links, the form and an image. */
    byte[] formPage(Client client, String address, String note) {
        Client old = new Client();
        old.layout = client.address.equals(address) ? client.layout : new ArrayList<Elem>();
        Page page = new Page(client, address, address);
        page.text(address);
        page.text("Stand-in page, request " + client.requests + ", " + address.length() + " chars");
        page.link(address + "/1", address + "/1");
        page.link(address + "/2", address + "/2");
        page.field(TEXT, "Text", previous(old, "Text", ""), 40);
        page.field(PASSWORD, "Password", previous(old, "Password", ""), 40);
        page.field(AREA, "Area", previous(old, "Area", ""), 96);
        String[] options = new String[]{address + " A", address + " B", address + " C"};
        page.list(false, "Choice", options, previousIndex(old, "Choice", 0));
        page.list(true, "List", options, previousIndex(old, "List", 0));
        page.check(false, "Check", previousChecked(old, "Check", false));
        page.check(true, "Radio 1", previousChecked(old, "Radio 1", true));
        page.check(true, "Radio 2", previousChecked(old, "Radio 2", false));
        page.button("Submit");
        page.image(64, 48, address + "/image");
        // Below the form, so the form keeps its place when the page is sent again.
        if (note != null) {
            page.text(note);
        }
        for (int i = 0; i < page.layout.size(); i++) {
            Elem before = find(old, page.layout.get(i).name);
            if (before != null) {
                page.layout.get(i).sent = before.sent;
            }
        }
        return page.finish(providers(client));
    }

    static Elem find(Client client, String name) {
        for (int i = 0; i < client.layout.size(); i++) {
            Elem e = client.layout.get(i);
            if (name.equals(e.name)) {
                return e;
            }
        }
        return null;
    }

    static String previous(Client old, String name, String fallback) {
        Elem e = find(old, name);
        return e != null ? e.value : fallback;
    }

    static int previousIndex(Client old, String name, int fallback) {
        Elem e = find(old, name);
        return e != null ? e.selected : fallback;
    }

    static boolean previousChecked(Client old, String name, boolean fallback) {
        Elem e = find(old, name);
        return e != null ? e.checked : fallback;
    }

    /** Command 80 (search providers), sent once per client in front of its first page. */
    byte[] providers(Client client) {
        if (client.providersSent) {
            return null;
        }
        client.providersSent = true;
        return providerList(client).toByteArray();
    }

    static Out providerList(Client client) {
        Out list = new Out();
        list.raw(new byte[]{0, 0, 0, 1});
        list.v(2);
        list.s("Stand-in search").v(1).bytes(null);
        list.s("Stand-in search 2").v(2).bytes(null);
        Out out = new Out();
        out.b(80).bytes(list.toByteArray());
        return out;
    }

    /** A page that shows each value the form holds, after a submit. */
    byte[] submitPage(Client client, String how) {
        String address = client.address;
        Page page = new Page(client, address + "/submitted", "Submitted: " + address);
        page.text("Submitted " + address);
        page.text(how);
        for (int i = 0; i < client.layout.size(); i++) {
            Elem e = client.layout.get(i);
            if (e.kind != LINK && e.kind != IMAGE && e.kind != BUTTON) {
                page.text(e.name + " = " + e.shown() + (e.sent ? " (sent)" : ""));
            }
        }
        page.link("Back to " + address, address);
        return page.finish(null);
    }

    byte[] searchPage(Client client, String provider, String text) {
        Page page = new Page(client, "search/" + provider + "/" + text, "Search: " + text);
        page.text("Results for \"" + text + "\"");
        page.text("Search provider id " + provider + ", " + text.length() + " chars");
        String[] words = text.trim().split("\\s+");
        for (int i = 0; i < words.length && i < 5; i++) {
            if (words[i].length() > 0) {
                page.link(words[i] + ".example", words[i] + ".example");
            }
        }
        page.link(text.trim().replace(' ', '-') + ".example", text.trim().replace(' ', '-') + ".example");
        return page.finish(null);
    }

    /** <mp,...>: a page with the image at the size asked for (0 keeps the aspect of the other side). */
    byte[] imagePage(Client client, Elem image, int width, int height) {
        int w0 = image != null ? image.imageWidth : 64;
        int h0 = image != null ? image.imageHeight : 48;
        if (width <= 0 && height <= 0) {
            width = w0;
            height = h0;
        } else if (width <= 0) {
            width = Math.max(1, w0 * height / h0);
        } else if (height <= 0) {
            height = Math.max(1, h0 * width / w0);
        }
        width = Math.min(width, 1024);
        height = Math.min(height, 1024);
        String address = client.address;
        Page page = new Page(client, address + "/image/" + width + "x" + height, "Image " + width + "x" + height);
        page.text("Image of " + address + " at " + width + " x " + height);
        page.image(width, height, null);
        page.link("Back to " + address, address);
        return page.finish(null);
    }

    /** A page that only explains what follows and links elsewhere. */
    Page infoPage(Client client, String address, String text) {
        Page page = new Page(client, address, address);
        page.text(address);
        page.text(text);
        return page;
    }

    static Out message(String text) {
        return new Out().b(33).v(0).s(text);
    }

    // ------------------------------------------------------------------ stand-in addresses

    static final String[] OWN = {"dialog", "message", "message/empty", "notify", "reconnect", "terms",
            "update", "download", "mailto", "tel", "media", "favourites", "feeds", "backup", "keymaps", "fonts", "device",
            "device/stored", "assets", "assets/stop", "compressed", "host", "help", "upload", "language",
            "fontsize", "slow", "login"};

    byte[] own(Client client, String address, HttpExchange exchange) {
        String what = address.length() > 9 ? address.substring(9) : "";
        if (what.length() == 0) {
            Page page = infoPage(client, address, "Addresses of the stand-in server");
            for (int i = 0; i < OWN.length; i++) {
                page.link("stand-in/" + OWN[i], "stand-in/" + OWN[i]);
            }
            return page.finish(providers(client));
        }
        if (what.startsWith("widget/") && what.endsWith("/remove")) {
            // The widget page's link: the server takes the widget off the installed list.
            int id = Integer.parseInt(what.substring(7, what.length() - 7));
            return infoPage(client, address, "Widget " + id + " removed")
                    .finish(widgetChecked(client, 4, id, false).toByteArray());
        }
        if (what.equals("dialog")) {
            Page page = infoPage(client, address, "Command 33, one link per type");
            for (int type = 0; type <= 7; type++) {
                page.link("Dialog type " + type, address + "/" + type);
            }
            return page.finish(null);
        }
        if (what.startsWith("dialog/")) {
            int type = Integer.parseInt(what.substring(7));
            Out out = new Out().b(33).v(type);
            if (type == 7) {
                out.v(3).s("Item 1 of " + client.address + ",Item 2,Item 3");
                return out.toByteArray();
            }
            out.s("Dialog type " + type + " on " + client.address);
            if (type != 0) {
                // left label 47 (OK) -> 107 (the client answers <NT>), right label 20 (Cancel) -> 108
                out.v(47).v(107).v(20).v(108);
                if (type == 3) {
                    out.v(1);
                }
            }
            return out.toByteArray();
        }
        if (what.equals("login")) {
            // Form data kept by the client: both fields and the button carry record id 7.
            Page page = infoPage(client, address, "Log in (record 7)");
            page.field(TEXT, "User", "", 40, 7);
            page.field(PASSWORD, "Password", "", 40, 7);
            page.button("Log in", 7);
            return page.finish(providers(client));
        }
        if (what.equals("slow")) {
            // A page that takes three seconds, so that Stop can be pressed while it loads.
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            return formPage(client, address, null);
        }
        if (what.equals("message")) {
            return new Out().b(34).s("Message for " + client.address).toByteArray();
        }
        if (what.equals("message/empty")) {
            return new Out().b(34).v(0).toByteArray();
        }
        if (what.equals("notify")) {
            return new Out().b(35).toByteArray();
        }
        if (what.equals("reconnect")) {
            return new Out().b(36).s(client.address.length() > 0 ? client.address : "stand-in").toByteArray();
        }
        if (what.equals("terms")) {
            Page page = infoPage(client, address, "Command 75 follows");
            page.tail.b(75).s("Terms of the stand-in server, shown for " + address);
            return page.finish(null);
        }
        if (what.equals("update")) {
            return new Out().b(37).s("9.9").s(ownUrl(exchange) + "stand-in/update.jad").toByteArray();
        }
        if (what.equals("download")) {
            return new Out().b(30).s(ownUrl(exchange) + "stand-in/files/stand-in-file-" + client.requests + ".txt").s("")
                    .toByteArray();
        }
        if (what.equals("mailto")) {
            return new Out().b(40).s("mailto:stand-in@127.0.0.1?subject=" + client.address).toByteArray();
        }
        if (what.equals("tel")) {
            return new Out().b(40).s("tel:+15550100").toByteArray();
        }
        if (what.equals("media")) {
            Page page = infoPage(client, address, "Media, command 42");
            mediaBox(page, 3, ownUrl(exchange) + address + "/clip-3");
            mediaBox(page, 4, ownUrl(exchange) + address + "/clip-4");
            page.link("Media type 1 (platform request)", address + "/1");
            page.link("Media type 2 (value)", address + "/2");
            page.link("Media type 5", address + "/5");
            page.link("Media value (68)", address + "/value");
            return page.finish(null);
        }
        if (what.equals("media/1") || what.equals("media/2")) {
            int type = what.charAt(6) - '0';
            String text = type == 1 ? ownUrl(exchange) + "stand-in/media/clip-1" : "value " + client.requests;
            return new Out().b(42).v(type).v(0).v(0).v(0).v(0).s(text).toByteArray();
        }
        if (what.equals("media/5")) {
            Page page = infoPage(client, address, "Media type 5");
            mediaBox(page, 5, ownUrl(exchange) + "stand-in/media/clip-5");
            return page.finish(null);
        }
        if (what.equals("media/value")) {
            // Command 68, then a message that says it was sent.
            return new Out().b(68).s("value " + client.requests).raw(message("Value " + client.requests + " sent").toByteArray())
                    .toByteArray();
        }
        if (what.equals("feeds") || what.equals("feeds/2")) {
            boolean two = what.equals("feeds/2");
            Page page = infoPage(client, address, "Command 17 follows: the tab gets its favourites button");
            page.tail.b(17).v(two ? 1 : 2).v(two ? 2 : 1);
            return page.finish(null);
        }
        if (what.equals("favourites")) {
            Page page = infoPage(client, address, "Commands 69, 79 and 80 follow");
            String url = client.address.length() > 0 ? client.address : address;
            page.tail.b(69).s(url).s("Favourite " + url).v(0).v(0);
            client.serverFavourites.add(new String[]{"Server bookmark " + (client.serverFavourites.size() + 1), url});
            page.tail.raw(favouriteList(client).toByteArray());
            page.tail.raw(providerList(client).toByteArray());
            return page.finish(null);
        }
        if (what.equals("backup")) {
            Page page = infoPage(client, address, "Command 95, one link per sub-code");
            int[] codes = {0, 1, 2, 3, 4, 7, 10, 13, 14};
            for (int i = 0; i < codes.length; i++) {
                page.link("Sub-code " + codes[i], address + "/" + codes[i]);
            }
            return page.finish(null);
        }
        if (what.startsWith("backup/")) {
            int code = Integer.parseInt(what.substring(7));
            Out out = new Out().b(95).v(0).b(code);
            if (code == 1 || code == 3 || code == 13 || code == 14 || code == 7) {
                // 2-byte big-endian length and the bytes (readDataBlock), 200 with zeros after the text.
                byte[] block = java.util.Arrays.copyOf(utf8("stand-in device bytes " + client.requests), 200);
                out.b(block.length >> 8).b(block.length).raw(block);
            }
            return out.toByteArray();
        }
        if (what.equals("keymaps")) {
            Page page = infoPage(client, address, "Commands 76 and 99 follow");
            page.tail.raw(keyMapList().toByteArray());
            page.tail.raw(keyMaps(1).toByteArray());
            return page.finish(null);
        }
        if (what.equals("fontsize") || what.startsWith("fontsize/")) {
            int set = what.length() > 9 ? Integer.parseInt(what.substring(9)) : 0;
            Out out = set >= 1 && set <= 6 ? fontSet(set) : new Out();
            Page page = infoPage(client, address, set == 0 ? "Font sizes" : "Font set " + set + ": commands 2 and 90 came first");
            for (int i = 1; i <= 6; i++) {
                page.link("Font set " + i, "stand-in/fontsize/" + i);
            }
            return page.finish(out.toByteArray());
        }
        if (what.equals("fonts")) {
            Out out = fonts();
            Page page = infoPage(client, address, "Commands 2 and 90 came first");
            return page.finish(out.toByteArray());
        }
        if (what.equals("device")) {
            Page page = infoPage(client, address, "Command 81 follows");
            page.text("Device data: " + (client.deviceData != null ? client.deviceData : "none yet"));
            page.text("Char widths: " + (client.fontWidths != null ? client.fontWidths : "none yet"));
            page.link("Device data from the store (81, source 1)", address + "/stored");
            String keys = "~microedition.platform~microedition.locale|microedition.encoding~microedition.profiles~";
            byte[] keyBytes = utf8(keys);
            byte[] request = new byte[4 + keyBytes.length];
            request[3] = 3;
            System.arraycopy(keyBytes, 0, request, 4, keyBytes.length);
            page.tail.b(81).v(0).bytes(request);
            return page.finish(null);
        }
        if (what.equals("device/stored")) {
            return new Out().b(81).v(1).toByteArray();
        }
        if (what.equals("assets")) {
            Out out = new Out().b(97).v(2);
            for (int i = 1; i <= 2; i++) {
                out.s("stand-in/asset/" + i).s("").s("image/png");
            }
            return out.toByteArray();
        }
        if (what.equals("assets/stop")) {
            return new Out().b(98).toByteArray();
        }
        if (what.equals("compressed")) {
            return compressedPage(client, address);
        }
        if (what.equals("host")) {
            byte[] host = utf8(ownUrl(exchange));
            return new Out().b(21).bytes(host).v(checksum(host)).toByteArray();
        }
        if (what.equals("help")) {
            Page page = infoPage(client, address, "Command 104 follows");
            page.tail.raw(help("stand-in").toByteArray());
            return page.finish(null);
        }
        if (what.equals("upload")) {
            Page page = infoPage(client, address, "File input, command 74");
            page.out.color(BLACK);
            page.out.b(74).v(LABEL_X).v(page.y).v(464).v(40).s("Browse").s("");
            page.add(FILE, LABEL_X, page.y, 278, 40, "File");
            page.y += 56;
            page.button("Submit");
            return page.finish(null);
        }
        if (what.equals("language")) {
            return languageList(0).toByteArray();
        }
        return formPage(client, address, null);
    }

    static String ownUrl(HttpExchange exchange) {
        InetSocketAddress local = exchange.getLocalAddress();
        return "http://" + local.getAddress().getHostAddress() + ":" + local.getPort() + "/";
    }

    static void mediaBox(Page page, int type, String text) {
        int height = type == 3 ? 112 : 160;
        // 336 units: 160 pixels from x 8, so the box and its text area fit the phone's 176 pixel screen.
        page.out.b(42).v(type).v(LABEL_X).v(page.y).v(336).v(height).s(text);
        page.y += height + 16;
    }

    /** Command 79: the client's server bookmarks (4-byte version, page number, title, entries). */
    static Out favouriteList(Client client) {
        Out list = new Out();
        int version = client.serverFavourites.size() + 1;
        list.raw(new byte[]{0, 0, (byte) ((version >> 8) & 0x7F), (byte) (version & 0x7F)});
        // The first value (0 = no list) is the background colour of the list's rows.
        list.v(0xDDEEFF).s("Stand-in bookmarks");
        list.v(client.serverFavourites.size());
        for (int i = 0; i < client.serverFavourites.size(); i++) {
            String[] entry = client.serverFavourites.get(i);
            list.s(entry[0]).s(entry[1]).v(i + 1).bytes(null);
        }
        return new Out().b(79).bytes(list.toByteArray());
    }

    /**
     * Command 79 for the fvrt restore (action 7): the bookmarks of the backup held (the client's
     * favourites payload: int n, n UTF folder names; int n, n entries of int length and the bytes
     * of History.serializeEntry), else the stand-in's own list.
     */
    static Out restoredList(Client client) {
        if (client.backup == null) {
            return favouriteList(client);
        }
        List<String[]> entries = new ArrayList<String[]>();
        try {
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(client.backup));
            for (int n = in.readInt(); n > 0; n--) {
                in.readUTF();
            }
            for (int n = in.readInt(); n > 0; n--) {
                byte[] record = new byte[in.readInt()];
                in.readFully(record);
                java.io.DataInputStream entry = new java.io.DataInputStream(new java.io.ByteArrayInputStream(record));
                entry.readByte();
                entry.readByte();
                entry.readInt();
                entry.readLong();
                String name = entry.readBoolean() ? entry.readUTF() : "";
                String url = entry.readBoolean() ? entry.readUTF() : "";
                if (url.length() > 0) {
                    entries.add(new String[]{name, url});
                }
            }
        } catch (IOException e) {
            return favouriteList(client);
        }
        Out list = new Out();
        list.raw(new byte[]{0, 0, 0, 1});
        list.v(1).s("Restored bookmarks");
        list.v(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            list.s(entries.get(i)[0]).s(entries.get(i)[1]).v(i + 1).bytes(null);
        }
        return new Out().b(79).bytes(list.toByteArray());
    }

    /** Command 76: one key map (code 1). */
    static Out keyMapList() {
        String list = "Stand-in keypad|1|0";
        return new Out().b(76).v(0).v(1).v(1).s(list);
    }

    /** Command 99: the keypad maps of a key-map set, variant 0 letters, variant 1 digits. */
    static Out keyMaps(int set) {
        String[] keys = {" 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
        Out out = new Out();
        for (int variant = 0; variant <= 1; variant++) {
            Out record = new Out();
            record.v(0).v(0).v(keys.length);
            for (int k = 0; k < keys.length; k++) {
                String chars = variant == 0 ? keys[k] : String.valueOf((char) ('0' + k));
                record.v('0' + k).v(chars.length());
                for (int c = 0; c < chars.length(); c++) {
                    record.v(chars.charAt(c));
                }
            }
            out.b(99).v(set).v(variant).bytes(record.toByteArray());
        }
        return out;
    }

    /** Command 77 with the language list (selector 0); languageTable sends a string table. */
    static Out languageList(int seed) {
        String list = "Stand-in language 1|1|1|0|Stand-in language 2|2|1|0";
        return new Out().b(77).v(0).v(seed).v(0).s(list);
    }

    /**
     * Command 77 with the string table of a language, zlib-compressed as Strings reads it: count,
     * activeCount 0, then each string. The stand-in has no translations: string i of language n
     * reads "n:i", unless texts (when given) has a text for it.
     */
    static Out languageTable(int language, int version, Object[] texts) {
        Out table = new Out();
        int count = 344;
        table.v(count).v(0);
        for (int i = 0; i < count; i++) {
            table.s(i < texts.length && texts[i] != null ? texts[i].toString() : language + ":" + i);
        }
        return new Out().b(77).v(1).v(language).v(version).bytes(zlib(table.toByteArray()));
    }

    /**
     * What a server's first contact gives a client it does not know, in front of its first answer:
     * its favourites (79, one server bookmark), then a string table (77, selector 1, language 0)
     * with the English texts of DefaultStrings and "0:i" for each id they lack. DefaultStrings is
     * run in a class loader of its own, so that the strings of a client in this JVM stay untouched.
     */
    static byte[] firstContact(Client client) {
        client.serverFavourites.add(new String[]{"Stand-in", "stand-in"});
        Object[] defaults = new Object[0];
        try {
            final ClassLoader parent = StandInServer.class.getClassLoader();
            ClassLoader own = new ClassLoader(parent) {
                protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    if (name.indexOf('.') >= 0) {
                        return super.loadClass(name, resolve);
                    }
                    synchronized (getClassLoadingLock(name)) {
                        Class<?> c = findLoadedClass(name);
                        try {
                            byte[] code = c != null ? null : readAll(parent.getResourceAsStream(name + ".class"));
                            return c != null ? c : defineClass(name, code, 0, code.length);
                        } catch (Exception e) {
                            throw new ClassNotFoundException(name, e);
                        }
                    }
                }
            };
            Class<?> strings = own.loadClass("DefaultStrings");
            java.lang.reflect.Method load = strings.getMethod("loadDefaults");
            load.setAccessible(true);
            load.invoke(null);
            java.lang.reflect.Field field = strings.getSuperclass().getDeclaredField("strings");
            field.setAccessible(true);
            defaults = (Object[]) field.get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Out().raw(favouriteList(client).toByteArray())
                .raw(languageTable(0, 1, defaults).toByteArray()).toByteArray();
    }

    /**
     * Command 104: help entries, each a styled run and a menu code. Codes 7 (page info), 9 (update)
     * and 6 (restart) act in the client; the others come back as <HDP code 0>.
     */
    static Out help(String topic) {
        String[] labels = {"Page info", "Update", "Restart", "Help 1 for " + topic, "Help 2 for " + topic};
        int[] codes = {7, 9, 6, 1, 2};
        Out out = new Out().b(104).v(labels.length);
        for (int i = 0; i < labels.length; i++) {
            out.table(new String[]{labels[i]});
            out.v(codes[i]);
        }
        return out;
    }

    /**
     * Commands 2 (one per entry of the bundled font file, as a one-entry record in the layout
     * FontLoader reads from a store) and 90. When the file is missing or not of type 0, command 2
     * carries font id 0 (only the font set).
     */
    static Out fonts() {
        Out out = new Out();
        byte[] file = readFontFile();
        int entries = 0;
        if (file != null && file.length > 2 && file[0] == 0) {
            int count = file[1] & 0xFF;
            int pos = 2 + count * 2;
            for (int k = 0; k < count && pos + 2 <= file.length; k++) {
                int size = (file[pos] & 0xFF) << 8 | file[pos + 1] & 0xFF;
                if (pos + 2 + size > file.length || size == 0) {
                    break;
                }
                int fontId = file[pos + 2] & 0xFF;
                byte[] record = new byte[4 + 2 + size];
                record[0] = 0;
                record[1] = 1;
                record[2] = file[2 + k * 2];
                record[3] = file[3 + k * 2];
                System.arraycopy(file, pos, record, 4, 2 + size);
                out.b(2).v(1).v(0).v(fontId).bytes(record);
                entries++;
                pos += 2 + size;
            }
        }
        if (entries == 0) {
            out.b(2).v(1).v(0).v(0);
        }
        out.b(90);
        return out;
    }

    /** Font ids of the three styles of each font set 1..6 (FontLoader.fontIdFor). */
    static final int[][] FONT_SET_IDS = {{8, 9, 10}, {9, 10, 11}, {10, 11, 12}, {12, 14, 16}, {14, 16, 18}, {18, 22, 26}};

    /**
     * Command 2 for each font of the set (a store record made by ResourceGenerator, which is in the
     * default package, so it is reached by reflection), then 90: the client changes its font size.
     */
    static Out fontSet(int set) {
        Out out = new Out();
        try {
            java.lang.reflect.Method record = Class.forName("ResourceGenerator").getMethod("fontStoreRecord", int.class, boolean.class);
            for (int style = 0; style < 3; style++) {
                int fontId = FONT_SET_IDS[set - 1][style];
                out.b(2).v(set).v(0).v(fontId).bytes((byte[]) record.invoke(null, fontId, Boolean.FALSE));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        out.b(90);
        return out;
    }

    static byte[] readFontFile() {
        InputStream in = StandInServer.class.getResourceAsStream("/res/fonts/FontData.dat");
        try {
            if (in == null) {
                File file = new File("src/main/resources/res/fonts/FontData.dat");
                if (!file.exists()) {
                    return null;
                }
                in = new FileInputStream(file);
            }
            return readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** A page whose content travels in a zlib block opened by 11 and closed by 41. */
    byte[] compressedPage(Client client, String address) {
        Page page = infoPage(client, address, "The lines below came in a compressed block");
        // The block shares the response's palette, so colours defined inside stay valid after it.
        Page inner = new Page(client, address, address, page.out.palette);
        inner.y = page.y;
        for (int i = 1; i <= 3; i++) {
            inner.text("Compressed line " + i + " of " + address);
        }
        inner.link("Back to the stand-in index", "stand-in");
        Out block = new Out();
        block.raw(inner.out.toByteArray()).b(41);
        page.out.b(11).raw(zlib(block.toByteArray()));
        page.layout.addAll(inner.layout);
        page.y = inner.y;
        return page.finish(null);
    }

    /** Widget list for command 91 (InstalledWidget.readStream layout). */
    Out widgets(Client client, int mode, int width, int height) {
        Out out = new Out().b(91).v(mode).v(0).b(mode);
        out.v(40).v(1);
        int count = mode == 0 ? 3 : 2;
        for (int i = 1; i <= count; i++) {
            int id = mode * 100 + i;
            out.b(0).v(id);
            out.b(1).v(i);
            out.b(2).s("Widget " + id);
            out.b(5).s("Stand-in widget " + id + " for a " + width + "x" + height + " view");
            out.b(3).bytes(png(32, 32, "widget" + id));
            Boolean checked = client.widgetChecked.get(Integer.valueOf(id));
            out.b(4).v(checked != null && checked.booleanValue() ? 1 : 0);
        }
        out.b(0xFF);
        return out;
    }

    /** Command 91 type 3 (active list) or 4 (installed list): the checked flag of one widget. */
    static Out widgetChecked(Client client, int type, int id, boolean checked) {
        client.widgetChecked.put(Integer.valueOf(id), Boolean.valueOf(checked));
        return new Out().b(91).v(type).v(0).b(type).b(0).v(id).b(4).v(checked ? 1 : 0).b(0xFF);
    }

    // ------------------------------------------------------------------ dispatch

    /** Hit-test in server units: the smallest element box around the point (client centre x 2). */
    static Elem hit(Client client, int cx, int cy) {
        int sx = cx * 2;
        int sy = cy * 2;
        Elem best = null;
        long bestArea = Long.MAX_VALUE;
        for (int i = 0; i < client.layout.size(); i++) {
            Elem e = client.layout.get(i);
            if (sx >= e.x - 8 && sx <= e.x + e.w + 8 && sy >= e.y - 8 && sy <= e.y + e.h + 8) {
                long area = (long) e.w * e.h;
                if (area <= bestArea) {
                    best = e;
                    bestArea = area;
                }
            }
        }
        return best;
    }

    byte[] answer(Client client, List<Tag> tags, HttpExchange exchange) {
        client.requests++;
        Out pre = new Out();
        if (client.requests == 1) {
            pre.raw(firstContact(client));
        }
        byte[] last = null;
        String pendingDate = null;
        boolean clicked = false;
        for (int t = 0; t < tags.size(); t++) {
            Tag tag = tags.get(t);
            String name = tag.name;
            if (name.equals("url")) {
                String address = normalise(tag.args);
                if (address.equals("stand-in") || address.startsWith("stand-in/")) {
                    last = own(client, address, exchange);
                } else {
                    last = formPage(client, address, null);
                }
            } else if (name.equals("mc")) {
                clicked = true;
                int[] v = ints(tag.args);
                Elem e = hit(client, v[0], v.length > 1 ? v[1] : 0);
                client.current = e;
                if (e == null) {
                    continue;
                }
                if (e.kind == LINK || e.kind == IMAGE && e.target != null) {
                    String target = e.target;
                    last = target.startsWith("stand-in") ? own(client, target, exchange)
                            : formPage(client, target, null);
                } else if (e.kind == BUTTON) {
                    last = submitPage(client, "Button \"" + e.name + "\" pressed");
                } else if (e.kind == CHECK) {
                    e.checked = !e.checked;
                    e.sent = true;
                } else if (e.kind == RADIO) {
                    for (int i = 0; i < client.layout.size(); i++) {
                        if (client.layout.get(i).kind == RADIO) {
                            client.layout.get(i).checked = false;
                        }
                    }
                    e.checked = true;
                    e.sent = true;
                }
            } else if (name.equals("tf")) {
                if (!clicked) {
                    // No click before it: the answer of a prompt (command 33 types 2 to 4).
                    last = message("Answer: " + (tag.text != null ? tag.text : "")).toByteArray();
                } else if (client.current != null && client.current.isField()) {
                    client.current.value = tag.text != null ? tag.text : "";
                    client.current.sent = true;
                }
            } else if (name.equals("EN")) {
                int[] v = ints(tag.args);
                Elem e = hit(client, v[0], v.length > 1 ? v[1] : 0);
                last = submitPage(client, "Enter in field " + (e != null ? e.name : "?"));
            } else if (name.equals("lm") || name.equals("dm")) {
                Elem e = client.current;
                int index = ints(tag.args)[0];
                if (e != null && (e.kind == DROPDOWN || e.kind == LIST) && index >= 0 && index < e.options.length) {
                    e.selected = index;
                    e.sent = true;
                    last = formPage(client, client.address,
                            "Chosen in " + e.name + ": " + e.options[index] + " (" + index + ")");
                } else if (last == null) {
                    // ScrollableMenu sends the tag twice (describe() already holds it): the first
                    // one has made the page, later ones find no list.
                    last = message("Option " + index + " chosen").toByteArray();
                }
            } else if (name.equals("mp")) {
                int[] v = ints(tag.args);
                Elem e = hit(client, v[0], v.length > 1 ? v[1] : 0);
                last = imagePage(client, e != null && e.kind == IMAGE ? e : null,
                        v.length > 6 ? v[5] : 0, v.length > 6 ? v[6] : 0);
            } else if (name.equals("GS")) {
                last = searchPage(client, tag.args.trim(), tag.text != null ? tag.text : "");
            } else if (name.equals("WG")) {
                int[] v = ints(tag.args);
                int action = v[0];
                if (action == 0 || action == 1) {
                    pre.raw(widgets(client, action, v.length > 1 ? v[1] : 0, v.length > 2 ? v[2] : 0).toByteArray());
                    if (action == 1) {
                        pre.b(105).bytes(png(32, 32, "masthead"));
                    }
                } else if (action == 2) {
                    int id = v.length > 3 ? v[3] : 0;
                    Page page = infoPage(client, "stand-in/widget/" + id, "Widget " + id + ", kind "
                            + (v.length > 4 ? v[4] : 0) + ", view " + v[1] + "x" + (v.length > 2 ? v[2] : 0));
                    page.link("Remove widget " + id, "stand-in/widget/" + id + "/remove");
                    last = page.finish(null);
                } else if (action == 3 || action == 4) {
                    // 3 installs the widget, 4 removes it.
                    pre.raw(widgetChecked(client, action, v.length > 1 ? v[1] : 0, action == 3).toByteArray());
                }
            } else if (name.equals("LN")) {
                int[] v = ints(tag.args);
                if (v[0] == 1) {
                    pre.raw(languageTable(v.length > 2 ? v[2] : 1, 1, new Object[0]).toByteArray());
                } else {
                    pre.raw(languageList(v.length > 2 ? v[2] : 0).toByteArray());
                }
            } else if (name.equals("HDP")) {
                int code = ints(tag.args)[0];
                Page page = infoPage(client, "stand-in/help/" + code, "Help page for menu code " + code);
                page.tail.raw(help("code " + code).toByteArray());
                last = page.finish(null);
            } else if (name.equals("DR")) {
                last = message("Check list: " + tag.text + " (verbose " + tag.args + ")").toByteArray();
            } else if (name.equals("AR")) {
                pendingDate = tag.args;
            } else if (name.equals("GI")) {
                String saved = tag.text != null ? tag.text : "";
                Integer n = client.savedNames.get(saved);
                int count = n == null ? 1 : n.intValue() + 1;
                client.savedNames.put(saved, Integer.valueOf(count));
                pre.b(70).v(1).s(saved).v(count);
                if (pendingDate != null) {
                    last = message("Feed " + saved + " added at " + pendingDate).toByteArray();
                }
            } else if (name.equals("RR") || name.equals("RD")) {
                String url = tag.args.trim();
                for (int i = client.serverFavourites.size() - 1; i >= 0; i--) {
                    if (name.equals("RD") || client.serverFavourites.get(i)[1].equals(url)) {
                        client.serverFavourites.remove(i);
                    }
                }
                pre.raw(favouriteList(client).toByteArray());
            } else if (name.equals("NT")) {
                last = message("Notification acknowledged (request " + client.requests + ")").toByteArray();
            } else if (name.equals("DD")) {
                String data = tag.text != null ? tag.text : "";
                client.deviceData = data;
                String[] values = data.split("~");
                String device = "";
                for (int i = 0; i < values.length && device.length() == 0; i++) {
                    device = values[i].trim();
                }
                if (device.length() == 0) {
                    device = "device";
                }
                byte[] deviceName = utf8(device);
                pre.b(32).bytes(deviceName).v(checksum(deviceName));
                pre.b(82).v('0').v('9');
            } else if (name.equals("FW")) {
                client.fontWidths = tag.args;
            } else if (name.equals("FD")) {
                last = fvrt(client, tag.payload, pre);
            }
        }
        Out all = new Out();
        all.raw(pre.toByteArray());
        if (last != null) {
            all.raw(last);
        }
        // End of stream; after a command that stops the parse (16, 33, ...) it is never read.
        all.b(0xFF);
        return all.toByteArray();
    }

    /** The binary fvrt call: [action][body][4 bytes]. */
    byte[] fvrt(Client client, byte[] payload, Out pre) {
        if (payload == null || payload.length < 5) {
            return message("fvrt call without payload").toByteArray();
        }
        int action = payload[0] & 0xFF;
        int bodyLength = payload.length - 5;
        long trailer = ((payload[payload.length - 4] & 0xFFL) << 24) | ((payload[payload.length - 3] & 0xFF) << 16)
                | ((payload[payload.length - 2] & 0xFF) << 8) | (payload[payload.length - 1] & 0xFF);
        switch (action) {
            case 6: {
                client.backup = new byte[bodyLength];
                System.arraycopy(payload, 1, client.backup, 0, bodyLength);
                return message("Favourites backed up: " + bodyLength + " bytes, version " + trailer).toByteArray();
            }
            case 7: {
                pre.raw(restoredList(client).toByteArray());
                return message("Restored " + client.serverFavourites.size() + " bookmarks (backup held: "
                        + (client.backup != null ? client.backup.length : 0) + " bytes)").toByteArray();
            }
            case 5:
                return message("Device bytes received: " + bodyLength + " (" + decode(payload, 1, 1 + bodyLength)
                        + ")").toByteArray();
            case 8:
                return message("fvrt action 8 with " + (bodyLength > 0 ? "value " + (payload[1] & 0xFF) : "no value"))
                        .toByteArray();
            default:
                return message("fvrt action " + action + ", " + bodyLength + " bytes").toByteArray();
        }
    }

    // ------------------------------------------------------------------ HTTP

    /** Size of a file served under stand-in/files/ (the address command 30 offers). */
    public static final int FILE_SIZE = 32 * 1024;

    /**
     * GET stand-in/files/NAME: FILE_SIZE bytes of text lines naming the file, sent 1 KB at a time
     * with a short pause, so that a download can be paused and resumed while it runs.
     */
    static void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/stand-in/files/".length());
        byte[] line = utf8("stand-in file " + name + "\n");
        byte[] data = new byte[FILE_SIZE];
        for (int i = 0; i < data.length; i++) {
            data[i] = line[i % line.length];
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int off = 0; off < data.length; off += 1024) {
                out.write(data, off, 1024);
                out.flush();
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** GET stand-in/media/clip-N (the media address of command 42): a two-second 440 Hz WAV. */
    static void serveClip(HttpExchange exchange) throws IOException {
        byte[] pcm = new byte[16000];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (Math.sin(i * 2 * Math.PI * 440 / 8000) * 60);
        }
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length),
                AudioFileFormat.Type.WAVE, wav);
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.sendResponseHeaders(200, wav.size());
        try (OutputStream out = exchange.getResponseBody()) {
            wav.writeTo(out);
        }
    }

    final class Handler implements HttpHandler {
        public void handle(HttpExchange exchange) throws IOException {
            try {
                if ("GET".equals(exchange.getRequestMethod())
                        && exchange.getRequestURI().getPath().startsWith("/stand-in/files/")) {
                    serveFile(exchange);
                    return;
                }
                if ("GET".equals(exchange.getRequestMethod())
                        && exchange.getRequestURI().getPath().startsWith("/stand-in/media/clip-")) {
                    serveClip(exchange);
                    return;
                }
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                    return;
                }
                byte[] body = readAll(exchange.getRequestBody());
                String key = exchange.getRemoteAddress().getAddress().getHostAddress() + " "
                        + exchange.getRequestHeaders().getFirst("User-Agent");
                Client client;
                synchronized (clients) {
                    client = clients.get(key);
                    if (client == null) {
                        client = new Client();
                        clients.put(key, client);
                    }
                }
                byte[] response;
                List<Tag> tags = parse(body);
                synchronized (client) {
                    try {
                        response = answer(client, tags, exchange);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        response = new byte[]{(byte) 0xFF};
                    }
                }
                if (log) {
                    System.out.println(tags + " -> " + response.length + " bytes");
                }
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, response.length);
                OutputStream out = exchange.getResponseBody();
                out.write(response);
                out.close();
            } finally {
                exchange.close();
            }
        }
    }

    /** Prints each request and the size of its answer (set by main). */
    static volatile boolean log;

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            out.write(chunk, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Starts the server on 127.0.0.1:port and returns it (stop with server.stop(0)). */
    public static HttpServer start(int port, boolean corners) throws IOException {
        StandInServer standIn = new StandInServer(port, corners);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", standIn.new Handler());
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "stand-in");
                thread.setDaemon(true);
                return thread;
            }
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java standin.StandInServer PORT [--no-corners]");
            System.exit(2);
        }
        boolean corners = !(args.length > 1 && args[1].equals("--no-corners"));
        log = true;
        start(Integer.parseInt(args[0]), corners);
        System.out.println("stand-in server on http://127.0.0.1:" + args[0] + "/");
    }
}
