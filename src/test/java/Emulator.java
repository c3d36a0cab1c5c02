import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet in MicroEmulator's headless emulator, the way the README starts it, and
 * drives it through the canvas. The statics live once per JVM, so each test class runs in a JVM
 * of its own (surefire reuseForks=false) and starts the program once.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Emulator() {
    }

    /** Starts Browser with the project's JAD, its server address pointed at the given port. */
    static void start(int serverPort) throws Exception {
        String jad = new String(Files.readAllBytes(Paths.get("Browser.jad")), StandardCharsets.UTF_8);
        jad = jad.replace("http://127.0.0.1:8080/", "http://127.0.0.1:" + serverPort + "/");
        File file = File.createTempFile("browser", ".jad");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jad.getBytes(StandardCharsets.UTF_8));
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--device", "org/microemu/device/default/phone.xml", "Browser", "--propertiesjad", file.getPath()});
    }

    /**
     * Presses and releases a key on the emulator's event thread, as the phone delivers keys, then
     * lets the program's threads catch up.
     */
    static void press(final int keyCode) throws InterruptedException {
        final boolean[] done = new boolean[1];
        Display.getDisplay(THJava.midlet).callSerially(new Runnable() {
            public void run() {
                THJava.canvas.keyPressed(keyCode);
                THJava.canvas.keyReleased(keyCode);
                done[0] = true;
            }
        });
        for (int i = 0; i < 100 && !done[0]; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    /** Waits up to ten seconds for the program's threads to make the condition true. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call().booleanValue(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call().booleanValue());
    }
}
