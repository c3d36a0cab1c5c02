import java.util.Vector;

/**
 * Background loader fed by command 97 and stopped by command 98. Each queued item is
 * {name, extra (may be null), slot as text, type}; while items are loaded the slot carries
 * flags 0x20 and 0x4000 (set by command 97, cleared by command 98).
 */
final class AssetLoader implements Runnable {
    /** The running loader, null when none. */
    static AssetLoader instance = null;

    private final Vector queue = new Vector();
    private boolean stopped = false;

    AssetLoader() {
        instance = this;
    }

    /** Queues one item. */
    final void load(String[] req) {
        synchronized (this.queue) {
            this.queue.addElement(req);
            this.queue.notify();
        }
    }

    /** Ends the thread; queued items are dropped. */
    final void stop() {
        synchronized (this.queue) {
            this.stopped = true;
            this.queue.removeAllElements();
            this.queue.notify();
        }
    }

    public void run() {
        while (true) {
            String[] item;
            synchronized (this.queue) {
                while (!this.stopped && this.queue.isEmpty()) {
                    try {
                        this.queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (this.stopped) {
                    return;
                }
                item = (String[])this.queue.elementAt(0);
                this.queue.removeElementAt(0);
            }
            this.fetch(item);
        }
    }

    /**
     * Loads one item for its slot. What the name and type point at (and where the result goes)
     * is not in the known code, so nothing is fetched.
     */
    private void fetch(String[] item) {
    }
}
