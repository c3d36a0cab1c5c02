import javax.microedition.lcdui.Graphics;

/**
 * One of the four control buttons (index 1..4) in the control bar of a media player (Dialog).
 */
final class Hotspot extends Element {
    /** The player that has priority (server type 5). */
    static Dialog dialog = null;

    private final Dialog owner;
    private final byte index;

    Hotspot(int x, int y, int w, int h, Dialog owner, Alert page, byte index) {
        setBounds(x, y, w, h);
        this.owner = owner;
        this.page = page;
        this.index = index;
        kind = 1;
    }

    final void refresh() {
        Graphics g = ScriptRunner.graphics;
        if (g == null || page == null) {
            return;
        }
        int x = left - page.getScrollX();
        int y = top - page.getScrollY();
        int color = g.getColor();
        AppUtils.fillGradient(g, x, y, getWidth(), getHeight2(), 0x5e5e5e, 0x3e3e3e, 0, 0, 0);
        g.setColor(0x808080);
        g.drawRect(x, y, getWidth() - 1, getHeight2() - 1);
        g.setColor(color);
    }

    /** The first button starts the player; the others are the player's controls. */
    final boolean handleClick(int x, int y) {
        if (!contains(x, y)) {
            return false;
        }
        if (index == 1 && owner != null) {
            owner.activate();
        }
        return true;
    }
}
