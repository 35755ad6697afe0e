// Stand-in for the game's SimpleSoundInstance (not served by any registry): a one-shot sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    /**
     * Looping, delay and position keep their defaults here. The game's full constructor takes them
     * as arguments as well.
     */
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random,
                               boolean relative, SoundInstance.Attenuation attenuation) {
        super(sound, source, random);
        this.volume = volume;
        this.pitch = pitch;
        this.relative = relative;
        this.attenuation = attenuation;
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return forUI(sound, pitch, 0.25f);
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, SoundSource.MASTER, volume, pitch, SoundInstance.createUnseededRandom(),
                true, SoundInstance.Attenuation.NONE);
    }
}
