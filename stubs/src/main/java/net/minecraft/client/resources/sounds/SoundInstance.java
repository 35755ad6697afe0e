// Stand-in for the game's SoundInstance (not served by any registry): what a sound is and how it plays.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    ResourceLocation getLocation();

    SoundSource getSource();

    boolean isLooping();

    boolean isRelative();

    Attenuation getAttenuation();

    float getVolume();

    float getPitch();

    enum Attenuation {
        NONE, LINEAR
    }
}
