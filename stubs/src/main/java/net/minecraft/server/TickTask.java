// Stand-in for the game's TickTask (not served by any registry): work queued on the server for a given tick.
package net.minecraft.server;

public class TickTask implements Runnable {
    /**
     * Never read here; the game checks it before running the task.
     */
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
