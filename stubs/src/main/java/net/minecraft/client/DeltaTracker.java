// Stand-in for the game's DeltaTracker (not served by any registry): frame timing.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {
        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return 1f;
        }
    };

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
