/**
 * Load progress of the slots. The one instance (THJava.midlet.loading) holds in
 * baseProgress[slot] the base percent a slot reached while it waited for the server:
 * BackgroundTask2 raises it once per tick up to its ceiling, and ScriptRunner.updateElapsed adds
 * the share of the response read so far. The static arrays are read by the tab bar, the menu bar
 * and command 1.
 */
final class GameState {
    /** The slot has a page request in flight: the tab bar stays visible and Stop is offered. */
    static boolean[] busyPages = new boolean[THJava.slotCount];
    /** Set once the first page of the slot's current request has arrived (see Browser.releaseSlot). */
    static boolean[] consumed = new boolean[THJava.slotCount];
    /** Per-slot value that is reset whenever the tab bar is rebuilt. */
    static int[] positions = new int[THJava.slotCount];

    /** Base progress percent of each slot while its request waits for the response. */
    int[] baseProgress = new int[THJava.slotCount];
}
