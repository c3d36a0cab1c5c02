/*
 * Tests page loading against the in-process server on port 18201: typing an address, following
 * text and image links, scrolling with focus, going back, stopping a slow load and going to the
 * home page. Pages.open sends a request to the active slot and waits until the title matches and
 * no request remains. The tests also read static state such as Input.titles, the canvas offset,
 * GameState.busyPages and the menu bar's soft-key actions. The program state lasts across tests,
 * so a test that needs the start page shows it first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

import org.junit.BeforeClass;
import org.junit.Test;

/** Loading pages: address, links, scrolling, back, stop, home (J04, J07, J08, J16, J17, J47). */
public class PageLoadTest {
    @BeforeClass
    public static void start() throws Exception {
        Pages.start(18201);
    }

    @Test
    public void j04TypeAddress() throws Exception {
        // Bit 0 of the slot flags is clear when the start page is not on show; the start page is
        // then shown so its address field exists.
        if ((Input.flagsBySlot[THJava.activeSlot] & 1) == 0) {
            Request.showStartPage(0, true);
        }
        Pages.tap(Pages.find(TextField.class, 0));
        // Key 2, a pause, key 1, a pause, then 2 twice types "a.b", and FIRE loads it.
        Pages.type("2 1 22");
        Emulator.press(Emulator.FIRE);
        assertTrue(Pages.waitTitle("a.b"));
        assertEquals("a.b", Input.titles[THJava.activeSlot]);
    }

    @Test
    public void j08FollowLinksAndImageLink() throws Exception {
        assertTrue(Pages.open("links.example"));
        Pages.focus(Page.class, 0);
        Emulator.press(Emulator.FIRE);
        assertTrue(Pages.waitTitle("links.example/1"));
        // Taps the fourth text run of the new page, which loads its link "/2".
        Pages.tap(Pages.find(Page.class, 3));
        assertTrue(Pages.waitTitle("links.example/1/2"));
        Pages.focus(SpriteImage.class, 0);
        Emulator.press(Emulator.FIRE);
        assertTrue(Pages.waitTitle("links.example/1/2/image"));
    }

    @Test
    public void j16ScrollAndFocus() throws Exception {
        assertTrue(Pages.open("long.example"));
        Element first = Pages.focus(Page.class, 0);
        assertEquals(0, THJava.canvas.offsetY);
        Pages.focus(Button.class, 0);
        // Focusing the button further down scrolls the page, making offsetY negative; stepping UP
        // back to the first link brings it back to 0.
        assertTrue(THJava.canvas.offsetY < 0);
        for (int i = 0; i < 30 && GameCanvas.focusedItem != first; i++) {
            Emulator.press(Emulator.UP);
        }
        assertEquals(first, GameCanvas.focusedItem);
        Emulator.press(Emulator.UP);
        assertEquals(0, THJava.canvas.offsetY);
    }

    @Test
    public void j17BackTwice() throws Exception {
        assertTrue(Pages.open("back.example"));
        assertTrue(Pages.open("back.example/1"));
        assertTrue(Pages.open("back.example/2"));
        // With history behind it, the right soft key carries action 5, and each press loads the
        // page before.
        assertEquals(5, MenuBar.instance.getMenuAction(1));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Pages.waitTitle("back.example/1"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Pages.waitTitle("back.example"));
    }

    @Test
    public void j17BackAfterANewPageFromAnEarlierOne() throws Exception {
        assertTrue(Pages.open("a.example"));
        assertTrue(Pages.open("b.example"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Pages.waitTitle("a.example"));
        // Opening c.example from a.example replaces b.example, so Back from c returns to a.
        assertTrue(Pages.open("c.example"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Pages.waitTitle("a.example"));
    }

    @Test
    public void j07StopWhileLoading() throws Exception {
        assertTrue(Pages.open("before.example"));
        THJava.sendCommand(THJava.activeSlot, Request.buildRequest("stand-in/slow"), 0);
        // Waits long enough for the slow request to still be running.
        Thread.sleep(1600);
        assertTrue(GameState.busyPages[THJava.activeSlot]);
        // The watchdog raises the progress while the server has not answered yet.
        assertTrue(THJava.midlet.progress[THJava.activeSlot] > 0);
        // The stand-in's first answer set the client up, so the right soft key offers Stop.
        assertEquals(6, MenuBar.instance.getMenuAction(1));
        Emulator.press(Emulator.SOFT_RIGHT);
        // After Stop, the test waits 3.5 s to confirm the request is gone, the old title stays and
        // no error screen opens. A new page then still loads.
        Thread.sleep(3500);
        assertNull(Request.requests[THJava.activeSlot]);
        assertEquals("before.example", Pages.title());
        assertNull("no connection error", GameCanvas.activeScreen);
        assertTrue(Pages.open("after.example"));
    }

    @Test
    public void j47HomePage() throws Exception {
        Pages.ui(new Runnable() {
            public void run() {
                // A command with null Command and null Item, run on the UI thread, loads the home
                // page.
                new CommandHandler().commandAction((Command) null, (Item) null);
            }
        });
        assertTrue(Pages.waitTitle("homepage.example"));
    }
}
