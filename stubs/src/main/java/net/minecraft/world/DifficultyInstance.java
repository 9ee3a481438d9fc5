// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effective;

    public DifficultyInstance(Difficulty base, float effective) {
        this.base = base;
        this.effective = effective;
    }

    public Difficulty m_19048_() {
        return base;
    }

}
