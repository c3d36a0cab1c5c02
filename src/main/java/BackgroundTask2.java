/**
 * Runs one background job on its own thread, picked by the type byte given to the constructor.
 * Type 0 resizes the canvas once, types 2 and 4 run a timed progress loop for the session, and
 * types 3 and 6 pass the type to session.finish. Types 7 and 8 loop, repainting the canvas after
 * each AppUtils.waitOn returns, and other types return at once. Only types 2, 3, 4 and 6 read the
 * session field, so it must be set before start or the thread ends at its first use. Setting
 * stopped ends the looping types at their next check.
 */
final class BackgroundTask2 extends Thread {
    private byte type = 0;
    private GameCanvas canvas = null;
    boolean stopped = false;
    Request session = null;
    private long elapsedMs = 0L;

    BackgroundTask2(GameCanvas canvas, byte type) {
        this.canvas = canvas;
        this.type = type;
    }

    public final void run() {
        try {
            if (this.type == 0) {
                this.canvas.resize(this.canvas.getWidth(), this.canvas.getHeight(), false);
                return;
            } else if (this.type == 2 || this.type == 4) {
                // Sampled once, so the loop keeps one mode for its whole life; an item that
                // appears later matters only for the 30-second stop below.
                boolean pending = this.canvas.pendingItem != null;
                GameState gameState = THJava.midlet.loading;
                // The ceiling is 20, or 10 plus the starting base progress when that is positive.
                int ceiling = 20;
                int slot = this.session.getSlot();
                if (gameState.baseProgress[slot] > 0) {
                    ceiling = 10 + gameState.baseProgress[slot];
                }
                // A negative base is raised to 0 while the session runs, so the first tick then
                // sleeps 500 ms.
                if (gameState != null && gameState.baseProgress[slot] <= 0 && this.session.isRunning()) {
                    gameState.baseProgress[slot] = 0;
                }
                // With a pending item, it repaints and advances animFrame through 0..3 each second
                // until the item clears. Otherwise each tick waits 500 + 32 * base ms (base 20
                // gives 1140 ms) and raises the base by one up to the ceiling.
                while (!this.stopped && this.session.isRunning()) {
                    if (!pending) {
                        THJava.midlet.setProgress(slot, gameState.baseProgress[slot]);
                    }
                    if (this.canvas.isShown() || pending) {
                        this.canvas.repaint();
                    }
                    if (pending) {
                        // When the item clears, or the session stops during the one-second sleep,
                        // control falls through to the break and the loop ends.
                        if (this.canvas.pendingItem != null) {
                            AppUtils.sleepMillis(1000);
                            if (this.session.isRunning()) {
                                GameCanvas.animFrame = (byte)(GameCanvas.animFrame + 1 & 3);
                                continue;
                            }
                        }
                    } else {
                        sleep(500 + (gameState.baseProgress[slot] << 5));
                        if (this.session.isRunning()) {
                            if (gameState.baseProgress[slot] < ceiling) {
                                ++gameState.baseProgress[slot];
                                continue;
                            }
                            if (gameState.baseProgress[slot] == ceiling) {
                                // Time is counted only while the base sits at the ceiling: at base
                                // 20 each tick adds 1140 ms, so type 4 stops on the 158th such
                                // tick (180120 ms) and type 2 with no item on the 53rd (60420 ms).
                                this.elapsedMs += 500 + (gameState.baseProgress[slot] << 5);
                                if (this.type == 4) {
                                    if (this.elapsedMs >= 180000L) {
                                        this.session.stop();
                                        return;
                                    }
                                    continue;
                                }
                                if (this.elapsedMs >= 30000L && this.canvas.pendingItem != null) {
                                    this.session.stop();
                                    return;
                                }
                                if (this.elapsedMs < 60000L) {
                                    continue;
                                }
                                this.session.stop();
                            }
                        }
                    }
                    // Reached when the session has stopped, the base is above the ceiling, or the
                    // 60-second stop has run.
                    break;
                }
                return;
            } else if (this.type == 3 || this.type == 6) {
                this.session.finish(this.type);
                return;
            } else if (this.type == 8 || this.type == 7) {
                while (!this.stopped) {
                    if (this.type == 8) {
                        InstalledWidget before = InstalledWidget.currentWidget();
                        AppUtils.waitOn(this, this);
                        InstalledWidget after = InstalledWidget.currentWidget();
                        if (this.stopped) {
                            return;
                        }
                        // After the wait, the repaint is skipped when no widget is current or a
                        // different widget has replaced a non-null earlier one; the loop then
                        // waits again.
                        if (after == null || before != null && after != before) {
                            continue;
                        }
                    }
                    AppUtils.running = true;
                    if (this.type == 7) {
                        AppUtils.waitOn(this, this);
                    }
                    this.canvas.repaint();
                }
            }
            return;
        } catch (Exception ex) {
            // Any exception, including an interrupt during sleep, ends the thread without
            // reporting it.
            return;
        } catch (OutOfMemoryError err) {
            THJava.showAlert(THJava.outOfMemoryText, null);
            return;
        }
    }
}
