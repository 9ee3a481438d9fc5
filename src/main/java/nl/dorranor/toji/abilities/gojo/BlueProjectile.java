/*
 * A sphere entity steered by the server: each advance moves it to a point up to five blocks along
 * its caster's look and gathers nearby projectiles into an orbit around it. An advance runs at
 * most once per game-time value, whether from the entity's own update or an outside call, and
 * reports each step to GojoAbility.blueTick. Captured shots are kept in held and tagged
 * "TojiBlueHeld" in their persistent data, which stores their gravity flag, their velocity and an
 * expiry refreshed on every advance. releaseProjectiles fires them at the crosshair, suspended
 * restores shots whose hold lapsed, and removal restores any still held.
 */
package nl.dorranor.toji.abilities.gojo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.origins.PowerOptions;

/** The blue sphere entity. Its movement is driven by the server from the caster's aim. */
public final class BlueProjectile extends Projectile {
    /**
     * Set only by create; while null, the update calls m_146870_ instead of advancing.
     */
    private ServerPlayer caster;
    /**
     * Game time of the last advance. Long.MIN_VALUE means no advance yet, so the first call always
     * proceeds.
     */
    private long advanced = Long.MIN_VALUE;
    /**
     * Counts successful advances; it is passed to blueTick and turns the orbit by 0.03 rad per
     * step.
     */
    private int age;
    /**
     * Keyed by UUID, so a shot is held once. Insertion order fixes each shot's slot index in the
     * orbit.
     */
    private final Map<UUID, Projectile> held = new LinkedHashMap<>();
    public BlueProjectile(EntityType<? extends BlueProjectile> type, Level level) { super(type, level); this.f_19794_ = true; this.m_20242_(true); }

    public static BlueProjectile create(ServerPlayer p, Vec3 look) {
        BlueProjectile orb = new BlueProjectile(TojiContent.BLUE_PROJECTILE.get(), p.m_9236_());
        // The caster is assigned before the orb is added to the level, so its first update already
        // has someone to follow.
        orb.caster = p; orb.m_5602_(p); orb.m_146884_(aim(p, look));
        p.m_284548_().m_7967_(orb); return orb;
    }

    /** Returns the aim point five blocks ahead, pulled back 0.35 blocks from any wall in between. */
    static Vec3 aim(ServerPlayer p, Vec3 look) {
        Vec3 start = p.m_146892_();
        Vec3 end = start.m_82549_(look.m_82541_().m_82490_(5));
        BlockHitResult hit = p.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // Example: a wall 3 blocks away gives an aim point 2.65 blocks out. A wall closer than
        // 0.35 blocks clamps the point to the eye position itself.
        if (hit.m_6662_() != HitResult.Type.MISS) end = start.m_82549_(look.m_82541_().m_82490_(Math.max(0, start.m_82554_(hit.m_82450_()) - .35)));
        return end;
    }

    @Override protected void m_8097_() {}

    @Override protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
    }

    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
    }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_) {
            if (caster == null) this.m_146870_(); else this.advance(caster);
        }
    }

    public void advance(ServerPlayer p) {
        long time = p.f_8924_.m_129783_().m_46467_();
        // A second call with the same game time does nothing, so the update and an outside caller
        // cannot move the sphere twice in one tick.
        if (m_213877_() || advanced == time) return; advanced = time;
        // The sphere continues only while the caster shares its level and GojoAbility.keepBlue
        // agrees.
        if (p.m_9236_() == this.m_9236_() && GojoAbility.keepBlue(p)) {
            Vec3 next = aim(p, p.m_20154_());
            // Both block-position checks on the new point must pass before the sphere is moved
            // there.
            if (this.m_9236_().m_46805_(BlockPos.m_274446_(next))
                    && this.m_9236_().m_6857_().m_61937_(BlockPos.m_274446_(next))) {
                // Velocity is zeroed, so only this repositioning moves the sphere. Age is
                // incremented before blueTick sees it, so the first step reports 1.
                m_146884_(next); m_20256_(Vec3.f_82478_); GojoAbility.blueTick(p, next, ++age);
                holdProjectiles(p); return;
            }
        }
        // Any failed check falls through to m_146870_, the same call the update makes when there
        // is no caster.
        this.m_146870_();
    }

    /** Captures nearby projectiles and keeps them orbiting the sphere, remembering their gravity and velocity. */
    private void holdProjectiles(ServerPlayer p) {
        // Drops entries that were removed or changed level, so they no longer count toward the
        // cap.
        held.values().removeIf(shot -> shot.m_213877_() || shot.m_9236_() != this.m_9236_());
        for (Projectile shot : this.m_9236_().m_45976_(Projectile.class, m_20191_().m_82400_(8))) {
            // At most 24 shots are held. Because the cap is checked before filtering, later
            // candidates are not examined once it is reached. A shot already tagged TojiBlueHeld
            // is skipped, so a shot is held by one sphere at a time.
            if (held.size() >= 24) break;
            // The caster's own projectiles are only caught when they are arrows.
            if (shot == this || shot.m_19749_() == p && !(shot instanceof AbstractArrow)
                    || held.containsKey(shot.m_20148_())
                    || shot.getPersistentData().m_128441_("TojiBlueHeld")
                    || !ProjectileControl.supported(shot)) continue;
            // Gravity and velocity are saved before the orbit overwrites them, so release and
            // restore can put them back.
            CompoundTag original = new CompoundTag(); original.m_128379_("Gravity", shot.m_20068_());
            Vec3 v = shot.m_20184_();
            original.m_128347_("VX", v.f_82479_); original.m_128347_("VY", v.f_82480_); original.m_128347_("VZ", v.f_82481_);
            shot.getPersistentData().m_128365_("TojiBlueHeld", original); held.put(shot.m_20148_(), shot);
        }
        int index = 0; for (Projectile shot : held.values()) {
            // Slots are spaced evenly by 2π/n and all rotate together. Example: with 4 held shots
            // at age 100, index 1 sits at π/2 + 3 rad.
            double angle = index++ * Math.PI * 2 / Math.max(1, held.size()) + age * .03;
            // Shots orbit at radius 1.4 horizontally, 0.7 above the sphere, bobbing ±0.25 at twice
            // the orbit frequency.
            shot.m_146884_(m_20182_().m_82520_(Math.cos(angle) * 1.4, .7 + Math.sin(angle * 2) * .25, Math.sin(angle) * 1.4));
            shot.m_20256_(Vec3.f_82478_); shot.m_20242_(true); shot.f_19812_ = true; shot.f_19864_ = true;
            // Until is pushed three game ticks ahead on every advance. Once the sphere stops
            // refreshing it, suspended restores the shot.
            shot.getPersistentData().m_128469_("TojiBlueHeld").m_128356_("Until", p.f_8924_.m_129783_().m_46467_() + 3);
        }
    }

    /** Returns whether this sphere still holds any projectile that has not been removed. */
    public boolean hasProjectiles() { return held.values().stream().anyMatch(s -> !s.m_213877_()); }

    /** Restores each held projectile's gravity and launches it toward the caster's crosshair. */
    public void releaseProjectiles(ServerPlayer p) {
        Vec3 aim = p.m_20154_();
        BlockHitResult trace = p.m_9236_().m_45547_(new ClipContext(p.m_146892_(), p.m_146892_().m_82549_(aim.m_82490_(64)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        Vec3 target = trace.m_82450_();
        // An entity along the eye-to-target segment, inside that box grown by 1, replaces the
        // block target. Only living entities that PowerOptions.canHit allows under RED count.
        EntityHitResult entityHit = ProjectileUtil.m_37304_(p.m_9236_(), p, p.m_146892_(), target,
                new AABB(p.m_146892_(), target).m_82400_(1),
                entity -> entity instanceof LivingEntity && PowerOptions.canHit(p, entity, PowerOptions.Option.RED));
        // Shots aim at the centre of the hit entity's bounding box rather than the point where the
        // ray met it.
        if (entityHit != null) target = entityHit.m_82443_().m_20191_().m_82399_();
        for (Projectile shot : held.values()) {
            if (shot.m_213877_()) continue;
            CompoundTag d = shot.getPersistentData().m_128469_("TojiBlueHeld");
            // Launch speed is 1.5 times the saved speed, clamped to 2.8–4. A saved speed of 2.0
            // gives 3.0; a saved speed of 1.0 gives 1.5, which is raised to 2.8.
            double speed = Math.max(2.8, Math.min(4, new Vec3(d.m_128459_("VX"), d.m_128459_("VY"), d.m_128459_("VZ")).m_82553_() * 1.5));
            // The gravity flag is read before the tag is removed and set again after the launch
            // call.
            boolean noGravity = d.m_128471_("Gravity"); shot.getPersistentData().m_128473_("TojiBlueHeld");
            ProjectileControl.launch(shot, p, target.m_82546_(shot.m_20182_()), speed); shot.m_20242_(noGravity);
        }
        // Clearing held after release keeps removal from restoring shots that were just launched.
        held.clear();
    }

    /** Returns whether a projectile is still held by a sphere; restores it once the hold has expired. */
    public static boolean suspended(Projectile shot) { if (!shot.getPersistentData().m_128441_("TojiBlueHeld") || shot.m_9236_().f_46443_) return false; CompoundTag d = shot.getPersistentData().m_128469_("TojiBlueHeld"); if (shot.m_9236_().m_7654_().m_129783_().m_46467_() < d.m_128454_("Until")) return true; restore(shot); return false; }
    /** Restores an original state and lets the engine advance it normally on the next tick. */
    private static void restore(Projectile shot) { CompoundTag d = shot.getPersistentData().m_128469_("TojiBlueHeld"); shot.m_20242_(d.m_128471_("Gravity")); shot.m_20334_(d.m_128459_("VX"), d.m_128459_("VY"), d.m_128459_("VZ")); shot.getPersistentData().m_128473_("TojiBlueHeld"); shot.f_19864_ = true; shot.f_19812_ = true; }

    /**
     * Before removal completes, every held shot still present gets its saved gravity and velocity
     * back, so none is left with the orbit's zeroed motion. This is skipped when the level's
     * f_46443_ is set.
     */
    @Override public void m_142687_(Entity.RemovalReason reason) { if (!m_9236_().f_46443_) { for (Projectile shot : held.values()) if (!shot.m_213877_()) restore(shot); held.clear(); } super.m_142687_(reason); }
}
