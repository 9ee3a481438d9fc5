// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

/** A client-side particle: position, motion, colour and an age that runs to its lifetime. */
public class Particle {
    protected final ClientLevel f_107208_;
    protected double f_107209_;
    protected double f_107210_;
    protected double f_107211_;
    protected double f_107212_;
    protected double f_107213_;
    protected double f_107214_;
    protected double f_107215_;
    protected double f_107216_;
    protected double f_107217_;
    protected boolean f_107219_ = true;
    protected final RandomSource f_107223_ = RandomSource.m_216327_();
    protected int f_107224_;
    protected int f_107225_;
    protected float f_107226_;
    protected float f_107227_ = 1f;
    protected float f_107228_ = 1f;
    protected float f_107229_ = 1f;
    protected float f_107230_ = 1f;
    protected float f_107231_;
    protected float f_107204_;
    protected float f_172258_ = 0.98f;
    protected float f_107221_ = 0.6f;
    protected float f_107222_ = 1.8f;
    private boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.f_107208_ = level;
        // Fixed at a 20-tick lifetime here, while the game's Particle picks a random lifetime.
        this.f_107225_ = 20;
        m_107264_(x, y, z);
        this.f_107209_ = x;
        this.f_107210_ = y;
        this.f_107211_ = z;
    }

    public Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        // The given motion is kept exactly, while the game's constructor adds a random spread to
        // it.
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
    }

    public void m_107264_(double x, double y, double z) {
        this.f_107212_ = x;
        this.f_107213_ = y;
        this.f_107214_ = z;
    }

    /** The particle's box: its width across and height up from its position. */
    public AABB m_107277_() {
        double half = f_107221_ / 2.0;
        return new AABB(f_107212_ - half, f_107213_, f_107214_ - half, f_107212_ + half, f_107213_ + f_107222_,
                f_107214_ + half);
    }

    public void m_107253_(float r, float g, float b) {
        this.f_107227_ = r;
        this.f_107228_ = g;
        this.f_107229_ = b;
    }

    public void m_107274_() {
        removed = true;
    }

    public boolean m_107276_() {
        return !removed;
    }

    public void m_5989_() {
        f_107209_ = f_107212_;
        f_107210_ = f_107213_;
        f_107211_ = f_107214_;
        if (f_107224_++ >= f_107225_) {
            m_107274_();
            return;
        }
        f_107216_ -= 0.04 * f_107226_;
        // This moves with no block collision and never reads f_107219_, unlike the game's tick.
        m_107264_(f_107212_ + f_107215_, f_107213_ + f_107216_, f_107214_ + f_107217_);
        f_107215_ *= f_172258_;
        f_107216_ *= f_172258_;
        f_107217_ *= f_172258_;
    }

    public void m_5744_(VertexConsumer out, Camera camera, float partialTick) {
    }

    public int m_6355_(float partialTick) {
        // Always 0 here, while the game reads the light at the particle's position.
        return 0;
    }

    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107430_;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + f_107212_ + ", " + f_107213_ + ", " + f_107214_ + ")";
    }
}
