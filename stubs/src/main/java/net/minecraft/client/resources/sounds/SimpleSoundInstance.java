// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.resources.sounds;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

/** A sound played once on the client, at a volume and pitch. */
public class SimpleSoundInstance implements SoundInstance {
    private final Object sound;
    private final float volume;
    private final float pitch;
    private final double[] at;

    public SimpleSoundInstance(Object sound, float volume, float pitch) {
        this.sound = sound;
        this.volume = volume;
        this.pitch = pitch;
        this.at = null;
    }

    public SimpleSoundInstance(Object sound, float volume, float pitch, double x, double y, double z) {
        this.sound = sound;
        this.volume = volume;
        this.pitch = pitch;
        this.at = new double[] {x, y, z};
    }

    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, volume, pitch);
    }

    public static SimpleSoundInstance m_263171_(Holder<SoundEvent> sound, float pitch) {
        return new SimpleSoundInstance(sound.m_203334_(), 0.25f, pitch);
    }

    @Override
    public String toString() {
        String where = at == null ? "" : String.format(Locale.ROOT, " at %.1f %.1f %.1f", at[0], at[1], at[2]);
        return "sound " + sound + " volume " + volume + " pitch " + pitch + where;
    }
}
