package com.alsalor.sablecleanup.client.remote;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * The remote's sounds, each under sablecleanup:remote.*, with a looping hum.
 */
final class RemoteSounds {
    static final SoundEvent BUTTON = of("button");
    static final SoundEvent HOVER = of("hover");
    static final SoundEvent GRAB = of("grab");
    static final SoundEvent DROP = of("drop");
    static final SoundEvent FREEZE = of("freeze");
    static final SoundEvent UNFREEZE = of("unfreeze");
    static final SoundEvent COPY = of("copy");
    static final SoundEvent PASTE = of("paste");
    static final SoundEvent OPEN = of("open");
    static final SoundEvent CLOSE = of("close");
    static final SoundEvent DENY = of("deny");
    static final SoundEvent HUM = of("hum");

    private RemoteSounds() {
    }

    private static SoundEvent of(String name) {
        // Variable range: the sound's reach is not fixed by the event.
        return SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("sablecleanup", "remote." + name));
    }

    /** Plays a UI sound, not placed in the world. */
    static void play(SoundEvent sound) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, 1.0f, 1.0f));
    }

    /** The looping hum while it plays, or null. */
    private static Hum hum;

    /** Starts the hum if it isn't playing, or stops it. */
    static void humming(boolean on) {
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        // A hum that ended on its own counts as not playing, so a new one is started.
        if (on && (hum == null || hum.isStopped())) {
            hum = new Hum();
            sounds.play(hum);
        } else if (!on && hum != null) {
            // Dropped after stopping so the next call with on starts a new one.
            hum.end();
            hum = null;
        }
    }

    /** Listener-relative and without attenuation, so it is heard at full volume wherever you stand. */
    private static final class Hum extends AbstractTickableSoundInstance {
        Hum() {
            super(HUM, SoundSource.PLAYERS, RandomSource.create());
            // Loops with no delay until end() stops it.
            this.looping = true;
            this.delay = 0;
            // Relative to the listener with no attenuation, so it stays at full volume as the
            // player moves.
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
        }

        void end() {
            stop();
        }

        @Override
        public void tick() {
        }
    }
}
