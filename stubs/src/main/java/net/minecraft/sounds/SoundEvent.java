// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    private final float range;

    private SoundEvent(ResourceLocation location, float range) {
        this.location = location;
        this.range = range;
    }

    /** createVariableRangeEvent */
    public static SoundEvent m_262824_(ResourceLocation location) {
        return new SoundEvent(location, 16f);
    }

    /** createFixedRangeEvent */
    public static SoundEvent m_262856_(ResourceLocation location, float range) {
        return new SoundEvent(location, range);
    }

    /** getLocation */
    public ResourceLocation m_11660_() { return location; }

    @Override
    public String toString() { return "SoundEvent[" + location + "]"; }
}
