// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level;

/** A server-side level that world generation writes into. */
public interface WorldGenLevel extends ServerLevelAccessor {
    default long m_7328_() {
        return m_6018_().m_7328_();
    }
}
