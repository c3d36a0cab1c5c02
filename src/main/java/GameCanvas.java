import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one main canvas (THJava.canvas), in full-screen mode. The page Document is drawn into an
 * off-screen buffer (ScriptRunner.graphics); paint() puts the buffer on the screen and paints the
 * tab bar, the editor, the active Screen and the soft-key bar over it. Keys and pointer events
 * go to the soft-key bar first, then to the active Screen, the editor and last to the page.
 *
 * Coordinates: the buffer's top-left is the document point (-offsetX, -offsetY), and the screen
 * sits at (scrollX, scrollY) inside the buffer. The buffer has the size of the screen, so
 * scrollX/scrollY stay 0 and the page scrolls by moving offsetX/offsetY and drawing it again.
 */
final class GameCanvas extends Canvas implements CommandListener, Runnable {

    /** The modal Screen (TextPopup, ScrollableMenu) that gets keys and is painted over the page. */
    static Screen activeScreen = null;
    /** The focused page element. */
    static Element focusedItem = null;
    /** 1 while a focus is waiting to be scrolled into view (see flags bit 1). */
    static int scrollStep = 0;
    /** Bit 1: focusing is deferred and snapshot() is skipped. */
    static int flags = 0;
    /** How far the tab bar shows: TabBar.itemHeight minus the visible document top. */
    static int barOffset = 0;
    /** Scroll bars of level-0 pages. */
    static Arrow verticalScroll = null;
    static Arrow horizontalScroll = null;
    /** True while Document.redraw/redrawAll draws into the buffer. */
    static boolean inRedraw = false;
    /** The document has to be drawn into the buffer again. */
    static boolean redrawPending = false;
    /** Document.redrawAll deselects the page instead of drawing it; a bookmark's move (THJava.inSelection) draws it. */
    static boolean selectionMode = false;
    /** True while a ScrollableMenu is open. */
    static boolean repaintPending = false;
    /** Bits 2 (hidden) and 4 (paused) make TextPopup wait on lock; bit 8 = a popup slides in. */
    static int state = 0;
    static final Object lock = new Object();
    static boolean locked = false;
    static boolean paused = false;
    /** Key and pointer events are dropped while this is set. */
    static boolean ignoreInput = false;
    static boolean keyPending = false;
    static boolean menuOpen = false;
    static boolean active = false;
    static int barInset = 0;
    /** Frame 0..3 of the loading indicator, advanced by BackgroundTask2 while pendingItem is set. */
    static byte animFrame = 0;
    /** Bit 0: the next image click opens the image menu. */
    static int pendingFlags = 0;
    static String pendingTag = null;
    static String pendingText = null;
    static int frameWidth = 0;
    /** Enables the focus outline drawn by drawOutline. */
    static boolean hasHover = false;
    /** 1 opaque fallback, 2 translucent RGB images, 4 drawRGB with alpha; 0 = not probed yet. */
    static byte drawMode = 0;

    static Image buttonIcons = loadImage("/tabbuttons.png");
    static Image smallIcon = loadImage("/history.png");
    static Image mediumIcon = loadImage("/favbutton.png");
    static Image iconArrowDown = loadImage("/arrow.png");

    // The three sizes: the screen, the page area between the bars, the back buffer.
    int width;
    int height;
    int contentWidth;
    int contentHeight;
    int bufferWidth;
    int bufferHeight;

    int offsetX = 0;
    int offsetY = 0;
    int scrollX = 0;
    int scrollY = 0;
    /** Display mode 2: a fixed tab-bar header of headerHeight px over a body of bodyHeight px. */
    int headerHeight = 0;
    int bodyHeight = 0;
    int displayMode = 0;

    /** The pointer, or the focus point, in screen coordinates. */
    int pointerX = 0;
    int pointerY = 0;
    int pointerMode = 0;
    /** A new page came: the view goes back to the top on the next resetView(). */
    boolean dirty = false;
    int menuState = 0;
    boolean inverted = false;
    Object pendingItem = null;

    Image boltImage = loadImage("/logo.png");
    Image logoBase = loadImage("/logobase.png");
    Image defaultIcon = loadImage("/favicon.png");
    Image placeholderImage = loadImage("/placeholder.png");
    Image thumbIcon = loadImage("/thumb.png");
    Image managerIcon = loadImage("/manager.png");
    Image favoritesIcon = loadImage("/favorites.png");
    Image spriteImage = loadImage("/pointer.png");
    Image goIcon = loadImage("/go.png");

    private Image buffer = null;
    private Image snapshotImage = null;
    /** While set, every paint draws the (loading) document again. */
    private boolean fullRepaint = false;

    /** The focus point in document coordinates (the click point of FIRE). */
    private int focusPointX = 0;
    private int focusPointY = 0;
    /** The tab bar has the key focus (pointerX/pointerY on one of its hit areas). */
    private boolean barFocus = false;

    private int pressX = 0;
    private int pressY = 0;
    private boolean dragging = false;
    private boolean screenPress = false;

    private int repeatKey = 0;
    private Thread repeatThread = null;
    private boolean longFire = false;
    /** FIRE is down on a focused image: it clicks on release, unless held long (image menu). */
    private boolean fireHeld = false;

    private String hintText = null;
    private long hintTime = 0L;

    private Command leftCommand = null;
    private Command rightCommand = null;

    GameCanvas() {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        verticalScroll = new Arrow(0, 0, 5, 0);
        horizontalScroll = new Arrow(0, 0, 0, 5);
        updateSizes();
    }

    private static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ sizes and the buffer

    private void updateSizes() {
        headerHeight = displayMode != 0 ? TabBar.itemHeight : 0;
        bodyHeight = height - headerHeight;
        contentWidth = width;
        contentHeight = height - MenuBar.barHeight - headerHeight;
    }

    final Image getBuffer() {
        return buffer;
    }

    /** Re-lays out everything for a new screen size; runs on BackgroundTask2 type 0. */
    final synchronized void resize(int w, int h, boolean keepBuffer) {
        boolean changed = buffer == null || w != width || h != height;
        width = w;
        height = h;
        if (!keepBuffer || changed || buffer.getWidth() != w || buffer.getHeight() != h) {
            buffer = Image.createImage(w, h);
            bufferWidth = w;
            bufferHeight = h;
            ScriptRunner.setGraphics(buffer.getGraphics());
        }
        if (MenuBar.instance != null) {
            MenuBar.instance.updateLayout();
        }
        updateSizes();
        if (changed && THJava.tabBar != null) {
            THJava.tabBar = new TabBar(width, 0);
            barOffset = TabBar.itemHeight - (-offsetY + scrollY);
        }
        Document doc = ScriptRunner.currentScreen;
        if (doc != null) {
            doc.setBounds(0, 0, bufferWidth, bufferHeight);
        }
        if (changed && activeScreen != null) {
            activeScreen.onHide();
        }
        clampView();
        redrawPending = true;
        repaint();
    }

    final void setLayer(int mode) {
        displayMode = mode;
        updateSizes();
        redrawPending = true;
    }

    /** The usable band below the visible top: the page area minus one tab-bar row. */
    final int maxScroll() {
        return height - MenuBar.barHeight - TabBar.itemHeight;
    }

    // ------------------------------------------------------------------ drawing helpers

    static void fillBox(int x, int y, int w, int h, Graphics g) {
        g.fillRect(x, y, w, h);
    }

    /** Fills w x h from a 1 x h column: an image, or an ARGB array for drawRGB. */
    static void drawBlend(Graphics g, Image img, int[] rgb, int x, int y, int w, int h) {
        for (int i = 0; i < w; i++) {
            if (img != null) {
                g.drawImage(img, x + i, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawRGB(rgb, 0, 1, x + i, y, 1, h, true);
            }
        }
    }

    /** Finds out whether the device blends translucent pixels, and how. */
    static void initDrawMode() {
        byte mode = 1;
        try {
            int[] pixel = new int[] { 0x80000000 };
            Image probe = Image.createImage(1, 1);
            Graphics g = probe.getGraphics();
            g.setColor(0xffffff);
            g.fillRect(0, 0, 1, 1);
            g.drawImage(Image.createRGBImage(pixel, 1, 1, true), 0, 0, Graphics.TOP | Graphics.LEFT);
            int[] out = new int[1];
            probe.getRGB(out, 0, 1, 0, 0, 1, 1);
            if (isBlended(out[0])) {
                mode = 2;
            } else {
                g.setColor(0xffffff);
                g.fillRect(0, 0, 1, 1);
                g.drawRGB(pixel, 0, 1, 0, 0, 1, 1, true);
                probe.getRGB(out, 0, 1, 0, 0, 1, 1);
                if (isBlended(out[0])) {
                    mode = 4;
                }
            }
        } catch (Throwable t) {
        }
        drawMode = mode;
    }

    private static boolean isBlended(int argb) {
        int r = (argb >> 16) & 0xff;
        return r > 0x10 && r < 0xf0;
    }

    /** Draws the focus outline of e into the buffer; style 3 first draws the decoded image. */
    final void drawOutline(Element e, int style, Image img) {
        Graphics g = ScriptRunner.graphics;
        if (g == null || e == null) {
            return;
        }
        int x = e.left - (e.page != null ? e.page.getScrollX() : 0);
        int y = e.top - (e.page != null ? e.page.getScrollY() : 0);
        if (style == 3 && img != null) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
        if (e != focusedItem) {
            return;
        }
        int color = g.getColor();
        g.setColor(style == 1 ? 0xffffff : 0x0b8cf0);
        g.drawRect(x, y, e.getWidth() - 1, e.getHeight2() - 1);
        if (e.getWidth() > 4 && e.getHeight2() > 4) {
            g.drawRect(x + 1, y + 1, e.getWidth() - 3, e.getHeight2() - 3);
        }
        g.setColor(color);
    }

    // ------------------------------------------------------------------ painting

    /** Draws the current document into the buffer at the current scroll. */
    private void renderDocument(Document doc) {
        if (buffer == null || doc.firstPage == null) {
            return;
        }
        Graphics g = buffer.getGraphics();
        ScriptRunner.setGraphics(g);
        g.setColor(0xffffff);
        g.fillRect(0, 0, bufferWidth, bufferHeight);
        doc.setViewport(-offsetX, -offsetY, bufferWidth, bufferHeight);
        doc.redrawAll();
    }

    protected final void paint(Graphics g) {
        if (buffer == null) {
            resize(getWidth(), getHeight(), false);
        }
        g.setClip(0, 0, width, height);
        Document doc = ScriptRunner.currentScreen;
        try {
            if (doc != null && (redrawPending || fullRepaint) && !paused) {
                renderDocument(doc);
            }
        } catch (Exception e) {
        }
        g.setClip(0, 0, width, height);
        if (doc == null && snapshotImage != null) {
            g.drawImage(snapshotImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(buffer, -scrollX, -scrollY, Graphics.TOP | Graphics.LEFT);
        }

        try {
            if (THJava.tabBar != null) {
                THJava.tabBar.paint(g);
                g.setClip(0, 0, width, height);
            }
            if (GameState.busyPages[THJava.activeSlot]) {
                paintProgress(g, THJava.midlet.progress[THJava.activeSlot]);
            }
            if (doc != null) {
                paintFocus(g);
                paintScrollBars(g, doc);
            }
            if (pendingItem != null) {
                paintLoading(g);
            }
            if (AppUtils.running) {
                InstalledWidget widget = InstalledWidget.currentWidget();
                if (widget != null) {
                    AppUtils.drawTooltip(g, widget);
                } else if (Cursor.current != null) {
                    AppUtils.drawTooltip(g, Cursor.current);
                }
                g.setClip(0, 0, width, height);
            }
            if (TextInputField.current != null) {
                TextInputField.current.paint(g);
                g.setClip(0, 0, width, height);
            }
            if (activeScreen != null) {
                paintScreen(g, activeScreen);
                g.setClip(0, 0, width, height);
            }
            // MenuBar.paint draws the right label whenever the left one is set, so it waits for both.
            if (MenuBar.instance != null && (MenuBar.instance.leftMenu == null || MenuBar.instance.rightMenu != null)) {
                MenuBar.instance.paint(g);
                g.setClip(0, 0, width, height);
            }
            paintHint(g);
        } catch (Exception e) {
        }
    }

    /** Stacked screens are painted from the bottom of the parent chain up. */
    private void paintScreen(Graphics g, Screen s) {
        if (s.parent != null && s.parent != s) {
            paintScreen(g, s.parent);
        }
        s.paint(g);
    }

    /** While the keys move the focus, the focused element (or tab-bar area) is outlined. */
    private void paintFocus(Graphics g) {
        Element e = focusedItem;
        if (barFocus && THJava.tabBar != null) {
            e = THJava.tabBar.findTarget(pointerX, pointerY, 0);
            if (!isEmptyTarget(e)) {
                g.setColor(0x0b8cf0);
                g.drawRect(e.left, e.top, e.getWidth() - 1, e.getHeight2() - 1);
            }
            return;
        }
        if (!hasHover || barFocus || e == null) {
            return;
        }
        int x = e.left - (e.page != null ? e.page.getScrollX() : -offsetX) - scrollX;
        int y = e.top - (e.page != null ? e.page.getScrollY() : -offsetY) - scrollY;
        g.setColor(0x0b8cf0);
        g.drawRect(x - 1, y - 1, e.getWidth() + 1, e.getHeight2() + 1);
    }

    private void paintScrollBars(Graphics g, Document doc) {
        Alert page = doc.firstPage;
        if (page == null) {
            return;
        }
        int viewH = height - MenuBar.barHeight;
        int top = -offsetY + scrollY;
        if (page.contentHeight > viewH && verticalScroll != null) {
            int thumb = Math.max(viewH * viewH / page.contentHeight, 6);
            int y = (viewH - thumb) * top / Math.max(page.contentHeight - viewH, 1);
            verticalScroll.setBounds(width - 5, y, 5, thumb);
            verticalScroll.paint(g, 0, 0);
        }
        int left = -offsetX + scrollX;
        if (page.contentWidth > width && horizontalScroll != null) {
            int thumb = Math.max(width * width / page.contentWidth, 6);
            int x = (width - thumb) * left / Math.max(page.contentWidth - width, 1);
            horizontalScroll.setBounds(x, viewH - 5, thumb, 5);
            horizontalScroll.paint(g, 0, 0);
        }
    }

    /** Loading progress of the shown slot (Browser.setProgress), a bar along the tab bar's foot. */
    private void paintProgress(Graphics g, int percent) {
        g.setColor(0xf0b62b);
        g.fillRect(0, Math.max(barOffset, 2) - 2, width * Math.min(percent, 100) / 100, 2);
    }

    /** Four-frame activity indicator in the top right corner. */
    private void paintLoading(Graphics g) {
        int size = 4;
        int x = width - 4 * (size + 2) - 2;
        int y = 2;
        for (int i = 0; i < 4; i++) {
            g.setColor(i == animFrame ? 0xf0b62b : 0x505050);
            g.fillRect(x + i * (size + 2), y, size, size);
        }
    }

    private void paintHint(Graphics g) {
        if (hintText == null) {
            return;
        }
        if (System.currentTimeMillis() - hintTime > 2000L) {
            hintText = null;
            return;
        }
        Font f = MenuBar.labelFont;
        int w = f.stringWidth(hintText) + 6;
        int h = f.getHeight() + 4;
        int x = (width - w) >> 1;
        int y = height - h - 2;
        g.setColor(0x505050);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        g.setFont(f);
        g.drawString(hintText, x + 3, y + 2, Graphics.TOP | Graphics.LEFT);
    }

    /** Shows a soft-key label for a moment while the bar is hidden. */
    final void showHint(String text) {
        hintText = text;
        hintTime = System.currentTimeMillis();
        repaint();
    }

    final boolean isBusy() {
        return inRedraw;
    }

    /** Finishes pending painting. */
    final void flush() {
        repaint();
        serviceRepaints();
    }

    final void setRepaint(boolean on) {
        fullRepaint = on;
        if (on) {
            redrawPending = true;
        }
    }

    /** Keeps the picture of the old page on the screen until the new one is shown. */
    final void snapshot() {
        if (buffer != null) {
            try {
                snapshotImage = Image.createImage(buffer);
            } catch (OutOfMemoryError e) {
                snapshotImage = null;
            }
        }
    }

    /** End of a page: the temporary painting state is dropped. */
    final void clearAll() {
        snapshotImage = null;
        fullRepaint = false;
        redrawPending = true;
        repaint();
    }

    final void showBackground() {
        redrawPending = true;
        repaint();
    }

    static void repaintAll() {
        redrawPending = true;
        if (THJava.canvas != null) {
            THJava.canvas.repaint();
        }
    }

    /** A new document became current: reset the view if a new page came, apply a pending focus. */
    final void resetView() {
        if (dirty) {
            dirty = false;
            offsetX = 0;
            offsetY = 0;
            scrollX = 0;
            scrollY = 0;
            barFocus = false;
        }
        snapshotImage = null;
        refreshView(0);
    }

    /** Draws the current document again, moved down by dy pixels. */
    final void refreshView(int dy) {
        offsetY -= dy;
        clampView();
        barOffset = TabBar.itemHeight - (-offsetY + scrollY);
        if (scrollStep != 0 && focusedItem != null) {
            scrollStep = 0;
            Element e = focusedItem;
            focusOn(e, e.getWidth() >> 1, e.getHeight2() >> 1);
        }
        redrawPending = true;
        repaint();
    }

    final void setPaused(boolean on) {
        paused = on;
        if (on) {
            state |= 4;
        } else {
            state &= ~4;
            synchronized (lock) {
                lock.notifyAll();
            }
            repaint();
        }
    }

    static boolean freeMemory(int level) {
        Runtime rt = Runtime.getRuntime();
        long before = rt.freeMemory();
        GameCanvas c = THJava.canvas;
        if (c != null) {
            c.snapshotImage = null;
        }
        Document doc = ScriptRunner.currentScreen;
        if (doc != null) {
            doc.clearImages();
            if (level > 0) {
                doc.trimCache(Integer.MAX_VALUE);
            }
        }
        System.gc();
        return rt.freeMemory() > before;
    }

    static boolean canInterrupt() {
        return ScriptRunner.currentScreen != null && !inRedraw;
    }

    // ------------------------------------------------------------------ scrolling and focus

    private int pageWidth() {
        Document doc = ScriptRunner.currentScreen;
        if (doc != null && doc.firstPage != null) {
            return Math.max(doc.firstPage.contentWidth, width);
        }
        return width;
    }

    private int pageHeight() {
        Document doc = ScriptRunner.currentScreen;
        if (doc != null && doc.firstPage != null) {
            return doc.firstPage.contentHeight;
        }
        return height;
    }

    /** Keeps the view inside the page: the last content row may rest on the soft-key bar. */
    private void clampView() {
        int maxX = Math.max(pageWidth() - width, 0);
        int maxY = Math.max(pageHeight() - (height - MenuBar.barHeight - headerHeight), 0);
        int x = Math.min(Math.max(-offsetX + scrollX, 0), maxX);
        int y = Math.min(Math.max(-offsetY + scrollY, 0), maxY);
        offsetX = scrollX - x;
        offsetY = scrollY - y;
    }

    /** Moves the view so that the document point (docX, docY) is at its top-left. */
    final void scrollTo(int docX, int docY) {
        dirty = false;
        scrollX = 0;
        scrollY = 0;
        offsetX = -docX;
        offsetY = -docY;
        clampView();
        barOffset = TabBar.itemHeight - (-offsetY + scrollY);
        pointerX = focusPointX + offsetX - scrollX;
        pointerY = focusPointY + offsetY - scrollY;
        redrawPending = true;
        repaint();
    }

    final void setOffset(int docY) {
        scrollTo(0, docY);
    }

    /** Makes e the focused element; (dx, dy) inside it is the click point. Scrolls it into view. */
    final void focusOn(Element e, int dx, int dy) {
        Element old = focusedItem;
        focusedItem = e;
        barFocus = false;
        if (old != e) {
            AppUtils.wakeWorker();
        }
        if (e instanceof ActionItem && ((ActionItem) e).customRenderer != null) {
            // A focused widget is the one its tooltip shows and the next click opens.
            ActionItem.lastClicked = (ActionItem) e;
        }
        if (e == null) {
            redrawPending = true;
            repaint();
            return;
        }
        focusPointX = e.left + dx;
        focusPointY = e.top + dy;
        int viewX = -offsetX + scrollX;
        int viewY = -offsetY + scrollY;
        int topBand = viewY + TabBar.itemHeight;
        int bottomBand = viewY + height - MenuBar.barHeight - headerHeight;
        int newY = viewY;
        if (e.bottom >= bottomBand) {
            newY = e.bottom + 1 - (height - MenuBar.barHeight - headerHeight);
        }
        if (e.top < topBand || e.top < newY + TabBar.itemHeight) {
            newY = e.top - TabBar.itemHeight;
        }
        int newX = viewX;
        if (e.right >= viewX + width) {
            newX = e.right + 1 - width;
        }
        if (e.left < newX) {
            newX = e.left;
        }
        if (newX != viewX || newY != viewY) {
            scrollTo(newX, newY);
        } else {
            pointerX = focusPointX + offsetX - scrollX;
            pointerY = focusPointY + offsetY - scrollY;
            redrawPending = true;
            repaint();
        }
    }

    /** Collects the elements that take focus (kind != 0), sub-pages included. */
    private static void collectFocusable(Alert page, Vector out) {
        Vector order = page.order;
        if (order == null) {
            return;
        }
        int n = order.size();
        for (int i = 0; i < n; i++) {
            Object o = order.elementAt(i);
            if (o instanceof Alert) {
                collectFocusable((Alert) o, out);
            } else if (o instanceof Element && ((Element) o).kind != 0) {
                out.addElement(o);
            }
        }
    }

    /** Arrow keys on the page: move the focus to the next element that way, or scroll. */
    private void moveFocus(int action) {
        Document doc = ScriptRunner.currentScreen;
        if (doc == null || doc.firstPage == null) {
            return;
        }
        if (barFocus && THJava.tabBar != null) {
            if (action == Canvas.LEFT || action == Canvas.RIGHT) {
                Element t = THJava.tabBar.findTarget(pointerX, pointerY, action);
                if (!isEmptyTarget(t)) {
                    pointerX = (t.left + t.right) >> 1;
                    pointerY = (t.top + t.bottom) >> 1;
                }
                repaint();
                return;
            }
            if (action == Canvas.UP) {
                return;
            }
            barFocus = false;
        }
        int viewX = -offsetX + scrollX;
        int viewY = -offsetY + scrollY;
        int viewH = height - MenuBar.barHeight - headerHeight;
        int step = viewH >> 2;
        Vector items = new Vector();
        collectFocusable(doc.firstPage, items);
        Element cur = focusedItem;
        int cx = cur != null ? (cur.left + cur.right) >> 1 : viewX + (width >> 1);
        int cy = cur != null ? cur.top : viewY + TabBar.itemHeight;
        Element best = null;
        int bestScore = Integer.MAX_VALUE;
        int n = items.size();
        for (int i = 0; i < n; i++) {
            Element e = (Element) items.elementAt(i);
            if (e == cur) {
                continue;
            }
            int ex = (e.left + e.right) >> 1;
            int primary;
            int secondary;
            if (action == Canvas.DOWN) {
                if (cur != null ? e.top <= cur.top : e.top < cy) {
                    continue;
                }
                primary = e.top - cy;
                secondary = Math.abs(ex - cx);
            } else if (action == Canvas.UP) {
                if (cur == null || e.top >= cur.top) {
                    continue;
                }
                primary = cy - e.top;
                secondary = Math.abs(ex - cx);
            } else {
                // LEFT and RIGHT stay on the rows the current element covers.
                if (cur == null || e.bottom < cur.top || e.top > cur.bottom) {
                    continue;
                }
                if (action == Canvas.RIGHT ? e.left <= cur.left : e.left >= cur.left) {
                    continue;
                }
                primary = Math.abs(ex - cx);
                secondary = Math.abs(e.top - cur.top);
            }
            int score = primary * 4 + secondary;
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        if (best != null) {
            // A target more than a step beyond the view is reached by scrolling first.
            boolean near = best.top <= viewY + viewH + step && best.bottom >= viewY - step;
            if (near) {
                focusOn(best, best.getWidth() >> 1, best.getHeight2() >> 1);
                return;
            }
        }
        switch (action) {
            case Canvas.DOWN:
                scrollTo(viewX, viewY + step);
                break;
            case Canvas.UP:
                if (viewY <= 0 && THJava.tabBar != null && TabBar.canDraw()) {
                    enterTabBar();
                    return;
                }
                scrollTo(viewX, viewY - step);
                break;
            case Canvas.LEFT:
                scrollTo(viewX - (width >> 2), viewY);
                break;
            case Canvas.RIGHT:
                scrollTo(viewX + (width >> 2), viewY);
                break;
        }
        if (focusedItem != null && (focusedItem.bottom < -offsetY + scrollY || focusedItem.top > -offsetY + scrollY + viewH)) {
            focusOn(null, 0, 0);
        }
    }

    /** TabBar.findTarget answers a blank Element when no hit area matches. */
    private static boolean isEmptyTarget(Element t) {
        return t == null || (t.left == 0 && t.right == 0 && t.top == 0 && t.bottom == 0);
    }

    /** The key focus moves up onto the first hit area of the tab bar. */
    private void enterTabBar() {
        // From left of every area, RIGHT answers the first one (the logo button).
        Element t = THJava.tabBar.findTarget(-1, 1, Canvas.RIGHT);
        if (isEmptyTarget(t)) {
            return;
        }
        focusOn(null, 0, 0);
        barFocus = true;
        pointerX = (t.left + t.right) >> 1;
        pointerY = (t.top + t.bottom) >> 1;
        repaint();
    }

    /** Clicks the focused element at its focus point (document coordinates). */
    private void clickFocus() {
        Document doc = ScriptRunner.currentScreen;
        if (doc == null || focusedItem == null) {
            return;
        }
        doc.handleClick(focusPointX, focusPointY);
        repaint();
    }

    // ------------------------------------------------------------------ keys

    static int mapAction(int action) {
        switch (action) {
            case Canvas.UP:
            case Canvas.DOWN:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.FIRE:
                return action;
        }
        return 0;
    }

    final int translateKey(int keyCode) {
        return getGameAction(keyCode);
    }

    protected final void keyPressed(int keyCode) {
        if (ignoreInput) {
            return;
        }
        cancelRepeat();
        longFire = false;
        try {
            if (MenuBar.instance != null && MenuBar.instance.keyPressed(keyCode, this)) {
                return;
            }
            if (activeScreen != null) {
                activeScreen.handleKey(keyCode, false);
                repaint();
                return;
            }
            if (TextInputField.current != null) {
                TextInputField.current.handleKey(keyCode);
                repaint();
                return;
            }
            pageKey(keyCode);
        } catch (OutOfMemoryError e) {
            THJava.handleOutOfMemory();
        } catch (Exception e) {
        }
    }

    /** Page navigation: FIRE clicks (tab bar first), arrows move the focus or scroll. */
    private void pageKey(int keyCode) {
        int action = Screen.mapKey(keyCode);
        switch (action) {
            case Canvas.FIRE:
                if (THJava.tabBar != null && THJava.tabBar.mapKey(keyCode)) {
                    repaint();
                    return;
                }
                if (barFocus && THJava.tabBar != null) {
                    THJava.tabBar.handleClick(pointerX, pointerY);
                    repaint();
                    return;
                }
                if (focusedItem instanceof SpriteImage) {
                    fireHeld = true;
                    break;
                }
                clickFocus();
                break;
            case Canvas.UP:
            case Canvas.DOWN:
            case Canvas.LEFT:
            case Canvas.RIGHT:
                hasHover = true;
                moveFocus(action);
                break;
        }
    }

    protected final void keyRepeated(int keyCode) {
        if (ignoreInput || MenuBar.hasScreen() || activeScreen != null || TextInputField.current != null) {
            return;
        }
        int action = Screen.mapKey(keyCode);
        if (action == Canvas.FIRE) {
            // A long FIRE on an image opens the image menu on the click.
            if (!longFire && focusedItem instanceof SpriteImage) {
                longFire = true;
                fireHeld = false;
                pendingFlags |= 1;
                clickFocus();
            }
            return;
        }
        pageKey(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        cancelRepeat();
        if (fireHeld) {
            fireHeld = false;
            clickFocus();
        }
    }

    /**
     * Injects a key into the canvas handling. The editor forwards '#' and the digits here: '#'
     * switches its input mode, the digits stay with the editor.
     */
    final void sendKey(int keyCode) {
        if (TextInputField.current != null) {
            if (keyCode == '#') {
                THJava.nextInputMode();
            }
            return;
        }
        pageKey(keyCode);
    }

    /** While the key stays down, the active Screen gets it again as a long press. */
    final void scheduleKeyRepeat(int keyCode) {
        synchronized (this) {
            repeatKey = keyCode;
            if (repeatThread == null) {
                repeatThread = new Thread(this);
                repeatThread.start();
            }
        }
    }

    private synchronized void cancelRepeat() {
        repeatKey = 0;
        notifyAll();
    }

    static void flushInput(GameCanvas c) {
        keyPending = false;
        if (c != null) {
            c.cancelRepeat();
            c.dragging = false;
            c.screenPress = false;
        }
    }

    /** Key-repeat loop: first repeat after 400 ms, then every 100 ms. */
    public final void run() {
        try {
            long delay = 400L;
            while (true) {
                int key;
                synchronized (this) {
                    if (repeatKey == 0) {
                        repeatThread = null;
                        return;
                    }
                    key = repeatKey;
                    wait(delay);
                    if (repeatKey != key) {
                        continue;
                    }
                }
                Screen s = activeScreen;
                if (s == null) {
                    cancelRepeat();
                    continue;
                }
                try {
                    s.handleKey(key, true);
                } catch (Exception e) {
                    cancelRepeat();
                }
                repaint();
                delay = 100L;
            }
        } catch (InterruptedException e) {
            synchronized (this) {
                repeatThread = null;
            }
        }
    }

    // ------------------------------------------------------------------ pointer

    protected final void pointerPressed(int x, int y) {
        if (ignoreInput) {
            return;
        }
        pointerX = x;
        pointerY = y;
        pressX = x;
        pressY = y;
        dragging = false;
        screenPress = false;
        hasHover = false;
        barFocus = false;
        try {
            if (MenuBar.instance != null && MenuBar.instance.pointerEvent(x, y, false)) {
                screenPress = true;
                return;
            }
            if (activeScreen != null) {
                activeScreen.pressed = true;
                return;
            }
            if (TextInputField.current != null) {
                if (!TextInputField.current.handleTouch(x, y)) {
                    TextInputField.current.handlePointer(x, y);
                }
                screenPress = true;
                repaint();
                return;
            }
            if (THJava.tabBar != null && THJava.tabBar.isOnBar(x, y)) {
                THJava.tabBar.handleClick(x, y);
                screenPress = true;
                repaint();
            }
        } catch (OutOfMemoryError e) {
            THJava.handleOutOfMemory();
        } catch (Exception e) {
        }
    }

    protected final void pointerDragged(int x, int y) {
        if (ignoreInput) {
            return;
        }
        try {
            if (activeScreen != null) {
                if (activeScreen.handleDrag(x, y)) {
                    repaint();
                }
            } else if (!screenPress && !MenuBar.hasScreen()) {
                if (!dragging && Math.abs(x - pressX) + Math.abs(y - pressY) < 6) {
                    return;
                }
                dragging = true;
                int viewX = -offsetX + scrollX;
                int viewY = -offsetY + scrollY;
                scrollTo(viewX - (x - pointerX), viewY - (y - pointerY));
            }
        } catch (Exception e) {
        }
        pointerX = x;
        pointerY = y;
    }

    protected final void pointerReleased(int x, int y) {
        if (ignoreInput) {
            return;
        }
        pointerX = x;
        pointerY = y;
        // Kept before the release acts: a menu row it chooses may open an editor, which resets
        // screenPress, or a list, which must not take this release as a tap of its own.
        boolean pressed = screenPress;
        Screen screen = activeScreen;
        try {
            if (MenuBar.hasScreen()) {
                MenuBar.instance.pointerEvent(x, y, true);
            }
            if (activeScreen != null && activeScreen == screen) {
                activeScreen.pressed = false;
                activeScreen.handleRelease(x, y);
                repaint();
            } else if (!pressed && !dragging && !MenuBar.hasScreen()) {
                Document doc = ScriptRunner.currentScreen;
                if (doc != null) {
                    doc.handleClick(x - offsetX + scrollX, y - offsetY + scrollY);
                    repaint();
                }
            }
        } catch (OutOfMemoryError e) {
            THJava.handleOutOfMemory();
        } catch (Exception e) {
        }
        dragging = false;
        screenPress = false;
    }

    // ------------------------------------------------------------------ lifecycle and display

    protected final void sizeChanged(int w, int h) {
        new BackgroundTask2(this, (byte) 0).start();
    }

    protected final void showNotify() {
        state &= ~2;
        synchronized (lock) {
            lock.notifyAll();
        }
        if (buffer == null || width != getWidth() || height != getHeight()) {
            new BackgroundTask2(this, (byte) 0).start();
        }
        redrawPending = true;
    }

    protected final void hideNotify() {
        state |= 2;
        cancelRepeat();
    }

    /**
     * Shows d (the canvas) unless it is the current screen already: setting the shown canvas again
     * makes the emulator send showNotify and then a queued hideNotify, which leaves it hidden.
     */
    static void setCanvas(Displayable d) {
        Display display = Display.getDisplay(THJava.midlet);
        if (display.getCurrent() != d) {
            display.setCurrent(d);
        }
    }

    /** In native or soft-key mode the labels of the soft-key bar become native Commands. */
    final void updateSoftkeys() {
        MenuBar bar = MenuBar.instance;
        if (leftCommand != null) {
            removeCommand(leftCommand);
            leftCommand = null;
        }
        if (rightCommand != null) {
            removeCommand(rightCommand);
            rightCommand = null;
        }
        if (bar == null) {
            return;
        }
        if (bar.leftMenu != null && bar.leftMenu.getLength() > 0) {
            leftCommand = new Command(bar.leftMenu.toString(), Command.SCREEN, 1);
            addCommand(leftCommand);
        }
        if (bar.rightMenu != null && bar.rightMenu.getLength() > 0) {
            rightCommand = new Command(bar.rightMenu.toString(), Command.BACK, 1);
            addCommand(rightCommand);
        }
        setCommandListener(this);
        repaint();
    }

    public final void commandAction(Command c, Displayable d) {
        MenuBar bar = MenuBar.instance;
        if (bar == null) {
            return;
        }
        if (c == leftCommand) {
            THJava.midlet.setAction(THJava.activeSlot, bar.getMenuAction(0));
        } else if (c == rightCommand) {
            THJava.midlet.setAction(THJava.activeSlot, bar.getMenuAction(1));
        }
        repaint();
    }
}
