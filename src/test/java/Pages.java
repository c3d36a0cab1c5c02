import javax.microedition.lcdui.Display;

/** Helpers of the page tests: the stand-in in-process, waiting for pages, keys, taps, focus. */
final class Pages {
    private Pages() {
    }

    static void start(int port) throws Exception {
        standin.StandInServer.start(port, true);
        Emulator.start(port);
        Thread.sleep(500);
    }

    static String title() {
        Document d = ScriptRunner.currentScreen;
        return d == null ? null : d.getTitle();
    }

    /** Waits up to 6 s until the page titled t is shown and no request is left. */
    static boolean waitTitle(String t) throws Exception {
        for (int i = 0; i < 60; i++) {
            if (t.equals(title()) && Request.requests[THJava.activeSlot] == null) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    static boolean open(String address) throws Exception {
        THJava.sendCommand(THJava.activeSlot, Request.buildRequest(address), 0);
        return waitTitle(address);
    }

    /** Keypad keys; a space waits for the multi-tap timeout (the next key starts a new letter). */
    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            if (keys.charAt(i) == ' ') {
                Thread.sleep(1200);
            } else {
                Emulator.press(keys.charAt(i));
            }
        }
        Thread.sleep(1200);
    }

    /** All text runs of the page, one per line. */
    static String text() {
        StringBuffer sb = new StringBuffer();
        java.util.Vector v = ScriptRunner.currentScreen.firstPage.elements;
        for (int i = 0; i < v.size(); i++) {
            if (v.elementAt(i) instanceof Page) {
                sb.append(BitmapFont.decodeUtf8(((Page) v.elementAt(i)).text)).append('\n');
            }
        }
        return sb.toString();
    }

    /** Moves the focus down onto the n-th (from 0) element of class c below the current one. */
    static Element focus(Class c, int n) throws Exception {
        for (int i = 0; i < 40; i++) {
            Emulator.press(Emulator.DOWN);
            if (c.isInstance(GameCanvas.focusedItem) && n-- == 0) {
                return GameCanvas.focusedItem;
            }
        }
        throw new AssertionError("no " + c.getName() + " to focus");
    }

    /** The n-th element of class c on the page (document order). */
    static Element find(Class c, int n) {
        java.util.Vector v = ScriptRunner.currentScreen.firstPage.elements;
        for (int i = 0; i < v.size(); i++) {
            if (c.isInstance(v.elementAt(i)) && n-- == 0) {
                return (Element) v.elementAt(i);
            }
        }
        return null;
    }

    /** Taps the middle of a page element (document to screen coordinates). */
    static void tap(Element e) throws Exception {
        GameCanvas c = THJava.canvas;
        int x = ((e.left + e.right) >> 1) + c.offsetX - c.scrollX;
        int y = ((e.top + e.bottom) >> 1) + c.offsetY - c.scrollY;
        c.pointerPressed(x, y);
        c.pointerReleased(x, y);
        Thread.sleep(300);
    }

    /** Whether the canvas, painted now, shows colour rgb inside element e's box (its border left out). */
    static boolean shows(Element e, int rgb) {
        GameCanvas c = THJava.canvas;
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(c.getWidth(), c.getHeight());
        GameCanvas.redrawPending = true;
        c.paint(img.getGraphics());
        int x = e.left - e.page.getScrollX() - c.scrollX + 1;
        int y = e.top - e.page.getScrollY() - c.scrollY + 1;
        int w = Math.min(e.getWidth() - 2, img.getWidth() - x);
        int h = Math.min(e.getHeight2() - 2, img.getHeight() - y);
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, x, y, w, h);
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xffffff) == rgb) {
                return true;
            }
        }
        return false;
    }

    /** Runs r on the UI thread and waits for it. */
    static void ui(Runnable r) {
        Display.getDisplay(THJava.midlet).callSerially(r);
        THJava.canvas.serviceRepaints();
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
        }
    }
}
