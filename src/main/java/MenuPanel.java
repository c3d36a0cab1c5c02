import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Pop-up option list resting on the soft-key bar, shown with MenuBar.setScreen(panel). A chosen
 * row closes the panel and hands its action id to the soft-key route (THJava.midlet.setAction),
 * which offers it to the active Screen first.
 */
final class MenuPanel {
    /** Overlay or sub-panel chained on top: it gets clicks first and is painted after this one. */
    MenuPanel next = null;

    private final int[] actions;
    private final LocalString[] labels;
    private final Object[] extras;
    private int count = 0;
    private int selected;
    private final int bottom;
    private final boolean alignRight;

    private int left = 0;
    private int top = 0;
    private int width = 0;
    private int rowHeight = 0;
    private int pressedRow = -1;
    /**
     * A panel taller than the room above the bar shows rows first..first + shown - 1 and a scroll
     * bar, as the lists (ScrollableMenu) do.
     */
    private int first = 0;
    private int shown = 0;
    private final Arrow scrollBar = new Arrow(0, 0, 0, 0);

    MenuPanel(int itemCount, int selected, int bottomY, boolean alignRight) {
        actions = new int[itemCount];
        labels = new LocalString[itemCount];
        extras = new Object[itemCount];
        this.selected = selected;
        this.bottom = bottomY;
        this.alignRight = alignRight;
    }

    /** Puts a row with its action id at the given index. */
    void addItem(int action, LocalString label, int index, Object extra) {
        if (index < 0 || index >= actions.length) {
            return;
        }
        actions[index] = action;
        labels[index] = label;
        extras[index] = extra;
        if (index >= count) {
            count = index + 1;
        }
    }

    private void layout() {
        rowHeight = MenuBar.barHeight;
        int w = 0;
        for (int i = 0; i < count; i++) {
            if (labels[i] != null) {
                w = Math.max(w, labels[i].measure(ScriptRunner.largeBitmapFont, MenuBar.labelFont));
            }
        }
        int screenWidth = MenuBar.screenWidth;
        width = Math.min(Math.max(w + 12, screenWidth >> 1), screenWidth);
        shown = Math.min(count, Math.max((bottom - 8) / rowHeight, 1));
        first = Math.max(Math.min(first, count - shown), 0);
        top = bottom - shown * rowHeight - 4;
        left = alignRight ? screenWidth - width : 0;
    }

    /** Moves the view so that the selected row shows. */
    private void showSelected() {
        layout();
        first = Math.min(Math.max(first, selected - shown + 1), selected);
    }

    void paint(Graphics g) {
        layout();
        int h = shown * rowHeight + 4;
        // Rows leave the scroll bar's 6 px column free.
        int bar = shown < count ? 6 : 0;
        g.setColor(0x505050);
        g.fillRect(left, top - 4, width, 4);
        g.setColor(0xffffff);
        g.fillRect(left, top, width, h);
        g.setColor(0x505050);
        g.drawRect(left, top, width - 1, h - 1);
        g.setFont(MenuBar.labelFont);
        for (int i = first; i < first + shown; i++) {
            int y = top + 2 + (i - first) * rowHeight;
            if (i == selected) {
                AppUtils.fillGradient(g, left + 2, y, width - 4 - bar, rowHeight, 625856, 3564130, 0, 0, 0);
                g.setColor(0xffffff);
            } else {
                g.setColor(0);
            }
            if (labels[i] == null) {
                continue;
            }
            if (LocalString.isActive() && ScriptRunner.largeBitmapFont != null) {
                labels[i].draw(g, left + 6, y + ScriptRunner.largeBitmapFont.leading - 1, ScriptRunner.largeBitmapFont, 0);
            } else {
                labels[i].draw(g, left + 6, y + 2, null, 0);
            }
        }
        if (bar > 0) {
            // Thumb length and position are the shown share of the rows.
            int track = h - 4;
            scrollBar.setBounds(left + width - 2 - bar, top + 2 + track * first / count, bar, track * shown / count);
            scrollBar.paint(g, 0, 0);
        }
    }

    /** UP/DOWN (or '2'/'8') move the selection, FIRE (or '5') chooses the row. */
    boolean handleKey(int k) {
        if (count == 0) {
            return false;
        }
        switch (k) {
            case Canvas.UP:
            case '2':
                selected = (selected + count - 1) % count;
                showSelected();
                return true;
            case Canvas.DOWN:
            case '8':
                selected = (selected + 1) % count;
                showSelected();
                return true;
            case Canvas.FIRE:
            case '5':
                choose(selected);
                return true;
        }
        return false;
    }

    private int rowAt(int x, int y) {
        layout();
        if (x < left || x >= left + width - (shown < count ? 8 : 0) || y < top + 2 || y >= top + 2 + shown * rowHeight) {
            return -1;
        }
        return first + (y - top - 2) / rowHeight;
    }

    /** A tap on a row chooses it. */
    boolean handleClick(int x, int y) {
        int row = rowAt(x, y);
        if (row < 0) {
            return false;
        }
        selected = row;
        choose(row);
        return true;
    }

    /** A press selects the row under it; the release on the same row chooses it. */
    boolean pointerEvent(int x, int y, boolean isRelease) {
        int row = rowAt(x, y);
        if (!isRelease) {
            pressedRow = row;
            if (row < 0 && shown < count && x >= left + width - 8 && x < left + width && y >= top) {
                // A tap on the scroll bar's track pages by the shown rows less one.
                first += y < scrollBar.top ? 1 - shown : y > scrollBar.bottom ? shown - 1 : 0;
                return true;
            }
            if (row < 0) {
                return false;
            }
            selected = row;
            return true;
        }
        boolean hit = row >= 0 && row == pressedRow;
        pressedRow = -1;
        if (hit) {
            choose(row);
        }
        return hit;
    }

    private void choose(int row) {
        int action = actions[row];
        MenuBar.setScreen(null);
        THJava.midlet.setAction(THJava.activeSlot, action);
        THJava.canvas.repaint();
    }
}
