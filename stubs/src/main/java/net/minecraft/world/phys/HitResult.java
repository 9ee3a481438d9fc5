// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.phys;

public class HitResult {
    protected final Vec3 f_82445_;

    protected HitResult(Vec3 location) {
        this.f_82445_ = location;
    }

    public Vec3 m_82450_() {
        return f_82445_;
    }

    public HitResult.Type m_6662_() {
        return Type.MISS;
    }

    public final HitResult.Type getType() {
        return m_6662_();
    }

    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
