// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

/** The sonic boom ring: a larger, longer puff. */
public class SonicBoomParticle extends HugeExplosionParticle {
    protected SonicBoomParticle(ClientLevel level, double x, double y, double z, double size, SpriteSet sprites) {
        super(level, x, y, z, size, sprites);
        this.f_107225_ = 16;
        this.f_107663_ = 1.5f;
        m_107253_(1f, 1f, 1f);
    }
}
