import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The media player element of server command 42: a box with a control bar of four Hotspot
 * buttons and a text area (rect) at its bottom. It plays its url with the phone's player; the
 * player's state or error shows in the text area.
 */
final class Dialog extends Element implements Runnable, PlayerListener {
    /** A player is currently shown. */
    static boolean shown = false;

    /** 4 audio (fixed height), 2 server type 4, 1 other. */
    int flags = 0;
    LocalString caption = null;
    int mode = 0;
    /** The text or status area in the control bar. */
    Rect rect = null;
    int priority = 0;
    boolean moved = false;
    Hotspot hotspotA = null;
    Hotspot hotspotB = null;
    Hotspot hotspotC = null;
    Hotspot hotspotD = null;

    private final String url;
    private String value = "";
    private boolean running = false;
    private Player player = null;
    /** The url is being opened; a stop meanwhile clears it, and the player opened is closed. */
    private boolean opening = false;

    Dialog(int x, int y, int w, int h, String url, Alert page) {
        setBounds(x, y, w, h);
        this.url = url;
        this.page = page;
    }

    /** Whether the whole player fits into the view. */
    final boolean isFullyVisible() {
        GameCanvas c = THJava.canvas;
        return getWidth() <= c.width && getHeight2() <= c.height - MenuBar.barHeight;
    }

    /** Shows the player, makes it the active slot's player and starts playing its url. */
    final void activate() {
        shown = true;
        moved = false;
        running = true;
        if (player == null && !opening) {
            opening = true;
            new Thread(this).start();
        }
        Input.slotPlayers[THJava.activeSlot] = this;
        paintText();
        THJava.canvas.repaint();
    }

    /**
     * Opens the url and starts the player on it (the phone's createPlayer(String) gives none);
     * its state, or the error, goes into the text area.
     */
    public void run() {
        try {
            Connection c = Connector.open(url);
            InputStream in = ((InputConnection)c).openInputStream();
            String type = c instanceof ContentConnection ? ((ContentConnection)c).getType() : null;
            Player p = Manager.createPlayer(in, type);
            if (p == null) {
                throw new MediaException(type);
            }
            p.addPlayerListener(this);
            p.start();
            if (opening) {
                opening = false;
                player = p;
                setValue(PlayerListener.STARTED);
            } else {
                p.close();
            }
        } catch (Exception e) {
            opening = false;
            setValue(e.toString());
        }
    }

    public void playerUpdate(Player p, String event, Object data) {
        if (p == player) {
            if (event.equals(PlayerListener.END_OF_MEDIA)) {
                // The ended player is let go, so that the next activate plays the clip again.
                player = null;
                p.close();
            }
            setValue(event);
        }
    }

    /** The player gives up the foreground (a panel over it, or the page goes). */
    final void release() {
        running = false;
        paintText();
    }

    /** Removes the player from the screen. */
    final void dismiss() {
        running = false;
        shown = false;
        THJava.canvas.repaint();
    }

    /**
     * Status text from the server (command 42 type 2, command 68), shown in the text area; "stop"
     * (another tab, 133) and "" (a new page) stop the player.
     */
    final void setValue(String text) {
        if (text.equals("stop") || text.length() == 0) {
            opening = false;
            if (player != null) {
                player.close();
                player = null;
            }
        }
        value = text;
        paintText();
        THJava.canvas.repaint();
    }

    final void refresh() {
        Graphics g = ScriptRunner.graphics;
        if (g == null || page == null) {
            return;
        }
        int x = left - page.getScrollX();
        int y = top - page.getScrollY();
        int color = g.getColor();
        g.setColor(0x202020);
        g.fillRect(x, y, getWidth(), getHeight2());
        g.setColor(0x808080);
        g.drawRect(x, y, getWidth() - 1, getHeight2() - 1);
        g.setColor(0xffffff);
        if (caption != null) {
            g.setFont(MenuBar.smallFont);
            caption.draw(g, x + 4, y + 4, null, 0);
        }
        g.setColor(color);
        paintText();
    }

    /** The text area alone, so that a change of state leaves the buttons beside it as they are. */
    private void paintText() {
        Graphics g = ScriptRunner.graphics;
        if (g != null && page != null && rect != null) {
            int color = g.getColor();
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            int rx = rect.left - page.getScrollX();
            int ry = rect.top - page.getScrollY();
            g.setColor(running ? 0x003000 : 0x000000);
            g.fillRect(rx, ry, rect.getWidth(), rect.getHeight());
            if (value != null && value.length() > 0) {
                g.setColor(0xffffff);
                g.setFont(MenuBar.smallFont);
                g.setClip(rx, ry, rect.getWidth(), rect.getHeight());
                g.drawString(value, rx + 2, ry + 1, Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipW, clipH);
            }
            g.setColor(color);
        }
    }
}
