import javax.microedition.lcdui.Graphics;

/**
 * The media player element of server command 42: a box with a control bar of four Hotspot
 * buttons and a text area (rect) at its bottom.
 */
final class Dialog extends Element {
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

    /** Shows the player and makes it the active slot's player. */
    final void activate() {
        shown = true;
        moved = false;
        running = true;
        Input.slotWidgets[THJava.activeSlot] = this;
        refresh();
        THJava.canvas.repaint();
    }

    /** The player gives up the foreground (a panel over it, or the page goes). */
    final void release() {
        running = false;
        refresh();
    }

    /** Removes the player from the screen. */
    final void dismiss() {
        running = false;
        shown = false;
        THJava.canvas.repaint();
    }

    /** Status text from the server (command 42 type 2, command 68), shown in the text area. */
    final void setValue(String text) {
        value = text;
        refresh();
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
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setColor(0x202020);
        g.fillRect(x, y, getWidth(), getHeight2());
        g.setColor(0x808080);
        g.drawRect(x, y, getWidth() - 1, getHeight2() - 1);
        g.setColor(0xffffff);
        if (caption != null) {
            g.setFont(MenuBar.smallFont);
            caption.draw(g, x + 4, y + 4, null, 0);
        }
        if (rect != null) {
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
        }
        g.setColor(color);
    }
}
