/*
 * Draws a slash as a tapered ribbon along a path from a start point to an end point. strike makes
 * the path a straight line; orbit instead arcs it around a centre before a curved launch into the
 * end point. Each frame, the render method derives head and tail positions on the path from the
 * age, and ribbon samples point() between them. At age 2 one GrappleFlashParticle is spawned at
 * the end point.
 */
package nl.dorranor.toji.abilities.grapple.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.TojiContent;

/**
 * A slash drawn as a camera-oriented ribbon, either straight to the hit or
 * orbiting around the wielder before launching into the hit.
 */
public final class GrappleSlashParticle extends TextureSheetParticle {
    /**
     * Ticks the head takes to reach the end of the path; after that the tail catches up and the
     * ribbon fades.
     */
    private static final double TRAVEL_TICKS = 1.4D;

    private final Vec3 start;
    private final Vec3 end;
    private final SpriteSet sprites;
    private Vec3 center;
    private AABB ribbonBounds;
    private double angle;
    private double radius = 1.7D;
    private double sweep = 2.2D;
    private double turn = 1.0D;
    private double startHeight;
    private double endHeight;
    private boolean landed;
    private boolean blurred;
    private boolean straight;

    private GrappleSlashParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        // Frame 0 of 1 picks the first, sharp sprite; strike and orbit switch to frame 1 of 1 when
        // blurred.
        m_108337_(sprites.m_5819_(0, 1));
        this.f_107219_ = false;
        this.start = new Vec3(x, y, z);
        this.end = start.m_82520_(dx, dy, dz);
        this.center = this.start;
        // The culling box covers start to end padded by 3.5 blocks, since the ribbon, not the
        // particle position, is what is drawn.
        this.ribbonBounds = new AABB(start, end).m_82400_(3.5D);
        this.f_107217_ = 0.0D;
        this.f_107216_ = 0.0D;
        this.f_107215_ = 0.0D;
        this.f_107225_ = 4;
        this.f_107230_ = 0.88F;
        this.f_107227_ = 1.0F;
        this.f_107228_ = 0.95F;
        this.f_107229_ = 0.88F;
    }

    /** Makes the slash arc around the player before it heads to its end point. */
    public void orbit(Vec3 playerCenter, int strand, int hit) {
        this.center = playerCenter;
        Vec3 radial = start.m_82546_(center);
        // Angle and radius are measured in the horizontal plane around the centre, so the arc
        // begins exactly at the start point. A start 1.7 east of the centre gives angle 0 and
        // radius 1.7.
        this.angle = Math.atan2(radial.f_82481_, radial.f_82479_);
        this.radius = radial.m_165924_();
        this.startHeight = radial.f_82480_;
        // Even strands rise 0.28 over the arc and odd ones drop 0.24. Hit parity picks the turning
        // direction, and odd strands sweep 2.35 instead of 2.05 radians.
        this.endHeight = startHeight + (strand % 2 == 0 ? 0.28D : -0.24D);
        this.turn = hit % 2 == 0 ? 1.0D : -1.0D;
        this.sweep = 2.05D + (strand % 2) * 0.30D;
        // floorMod keeps the result in 0–2 even for negative sums, so strands are blurred unless
        // hit + strand is a multiple of 3: hit 1, strand 2 stays sharp.
        this.blurred = Math.floorMod(hit + strand, 3) != 0;
        m_108337_(sprites.m_5819_(blurred ? 1 : 0, 1));
        this.ribbonBounds = new AABB(center, end).m_82400_(radius + 1.8D);
    }

    /** Makes the slash travel in a straight line from start to end. */
    public void strike(int strand) {
        this.straight = true;
        this.blurred = strand % 2 == 0;
        m_108337_(sprites.m_5819_(blurred ? 1 : 0, 1));
    }

    public Vec3 endpoint() {
        return end;
    }

    public boolean blurred() {
        return blurred;
    }

    public float travelProgress() {
        return travelProgress(0.0F);
    }

    public float travelProgress(float partialTicks) {
        // Age plus partial tick over 1.4, clamped to 0–1: age 1 with no partial tick gives about
        // 0.71, and age 2 gives 1.
        return Mth.m_14036_((float) ((f_107224_ + partialTicks) / TRAVEL_TICKS), 0.0F, 1.0F);
    }

    @Override
    public AABB m_107277_() {
        // The ribbon reaches well beyond the particle's own position.
        return ribbonBounds == null ? super.m_107277_() : ribbonBounds;
    }

    private Vec3 orbitPoint(double fraction) {
        double theta = angle + turn * sweep * fraction;
        return center.m_82520_(
                Math.cos(theta) * radius,
                Mth.m_14139_(fraction, startHeight, endHeight),
                Math.sin(theta) * radius
        );
    }

    private Vec3 point(double t) {
        if (straight) {
            return start.m_165921_(end, t);
        }
        // Curved paths spend the first 64% of t on the arc and the remaining 36% on a quadratic
        // Bézier to the end point.
        if (t <= 0.64D) {
            return orbitPoint(t / 0.64D);
        }

        double u = (t - 0.64D) / 0.36D;
        double theta = angle + turn * sweep;
        Vec3 exit = orbitPoint(1.0D);
        // The circle's tangent at the arc's exit, signed by turn and tilted slightly up. A control
        // point 1.30 along it makes the launch leave the arc smoothly, and u = 0 returns the exit
        // point, so the two parts join.
        Vec3 tangent = new Vec3(-Math.sin(theta) * turn, 0.08D, Math.cos(theta) * turn);
        Vec3 control = exit.m_82549_(tangent.m_82490_(1.30D));
        return exit.m_82490_((1.0D - u) * (1.0D - u))
                .m_82549_(control.m_82490_(2.0D * u * (1.0D - u)))
                .m_82549_(end.m_82490_(u * u));
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // By age 2 the head, which arrives at 1.4 ticks, has reached the end; landed stops a
        // second flash. The start-to-end angle in the X–Y plane goes in the first speed slot,
        // which the flash reads as its rotation.
        if (!landed && f_107224_ == 2) {
            landed = true;
            Vec3 side = end.m_82546_(start);
            f_107208_.m_7106_(
                    (ParticleOptions) TojiContent.GRAPPLE_FLASH.get(),
                    end.f_82479_,
                    end.f_82480_,
                    end.f_82481_,
                    Math.atan2(side.f_82480_, side.f_82479_),
                    0.0D,
                    0.0D
            );
        }
    }

    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTicks) {
        double elapsed = f_107224_ + partialTicks;
        // The head runs over 1.4 ticks; the tail trails 0.9 behind and, once the head arrives,
        // closes in at 0.34 per tick. At elapsed 3: head 1, tail 1 − 0.9 + 1.6 × 0.34 ≈ 0.64.
        double head = Mth.m_14008_(elapsed / TRAVEL_TICKS, 0.0D, 1.0D);
        double tail = head - 0.90D + Math.max(0.0D, elapsed - TRAVEL_TICKS) * 0.34D;
        tail = Math.max(0.0D, tail);
        if (tail >= head) {
            return;
        }

        double fadeAge = Math.max(0.0D, elapsed - TRAVEL_TICKS);
        // Opacity stays full until the head arrives, then falls linearly to zero at the 4-tick
        // lifetime; at elapsed 3 it is 1 − 1.6/2.6 ≈ 0.38.
        float alphaMultiplier = (float) Math.max(0.0D, 1.0D - fadeAge / (f_107225_ - TRAVEL_TICKS));
        // Blurred strands get two wider, fainter layers under the main ribbon.
        if (blurred) {
            ribbon(buffer, camera, Math.max(0.0D, tail - 0.16D), head, straight ? 0.32D : 0.22D, alphaMultiplier * 0.14F);
            ribbon(buffer, camera, tail, head, straight ? 0.23D : 0.12D, alphaMultiplier * 0.36F);
        }
        ribbon(buffer, camera, tail, head, straight ? 0.14D : (blurred ? 0.072D : 0.083D), alphaMultiplier);
    }

    private void ribbon(VertexConsumer buffer, Camera camera, double tail, double head, double width, float alphaMultiplier) {
        // The width follows sin(π·i/24), so the ribbon is zero at both ends and widest in the
        // middle.
        final int segments = 24;
        for (int i = 0; i < segments; i++) {
            double t0 = Mth.m_14139_(i / (double) segments, tail, head);
            double t1 = Mth.m_14139_((i + 1) / (double) segments, tail, head);
            Vec3 from = point(t0);
            Vec3 to = point(t1);
            Vec3 tangent = to.m_82546_(from).m_82541_();
            // Crossing the camera ray with the arc tangent provides a view-stable ribbon width.
            Vec3 side = camera.m_90583_().m_82546_(from).m_82537_(tangent).m_82541_();

            double w0 = width * Math.sin(Math.PI * i / segments);
            double w1 = width * Math.sin(Math.PI * (i + 1) / segments);
            // Each segment becomes one quad spanning the sprite's full U range along the path,
            // with V across the width.
            vertex(buffer, from.m_82549_(side.m_82490_(w0)), camera, m_5970_(), m_5951_(), alphaMultiplier);
            vertex(buffer, from.m_82546_(side.m_82490_(w0)), camera, m_5970_(), m_5950_(), alphaMultiplier);
            vertex(buffer, to.m_82546_(side.m_82490_(w1)), camera, m_5952_(), m_5950_(), alphaMultiplier);
            vertex(buffer, to.m_82549_(side.m_82490_(w1)), camera, m_5952_(), m_5951_(), alphaMultiplier);
        }
    }

    private void vertex(VertexConsumer buffer, Vec3 position, Camera camera, float u, float v, float alphaMultiplier) {
        // Positions are written relative to the camera. Alpha is scaled by the layer multiplier,
        // and maximum packed light keeps world lighting from darkening the slash.
        Vec3 relative = position.m_82546_(camera.m_90583_());
        buffer.m_5483_(relative.f_82479_, relative.f_82480_, relative.f_82481_)
                .m_7421_(u, v)
                .m_85950_(f_107227_, f_107228_, f_107229_, f_107230_ * alphaMultiplier)
                .m_85969_(0xF000F0)
                .m_5752_();
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(
                SimpleParticleType type,
                ClientLevel level,
                double x,
                double y,
                double z,
                double dx,
                double dy,
                double dz
        ) {
            // dx, dy and dz are an offset to the end point, not a velocity; the particle itself
            // never moves.
            return new GrappleSlashParticle(level, x, y, z, dx, dy, dz, sprites);
        }
    }
}
