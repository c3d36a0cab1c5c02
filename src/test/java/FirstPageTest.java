import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** A new client's first page (J17): the stand-in sets the client up with it, and Back still shows. */
public class FirstPageTest {
    @BeforeClass
    public static void start() throws Exception {
        Pages.start(18204);
    }

    @Test
    public void j17NewClientsFirstPageGoesBackToTheStartPage() throws Exception {
        assertTrue(Pages.open("first.example"));
        // The string table queues a language-list request (<LN>); its end gives the page Back.
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(MenuBar.instance.getMenuAction(1) == 5);
            }
        });
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(1, Input.flagsBySlot[THJava.activeSlot] & 1);
    }
}
