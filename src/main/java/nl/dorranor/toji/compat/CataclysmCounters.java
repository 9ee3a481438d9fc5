/*
 * Takes over supported Cataclysm projectiles for a player and then runs their flight itself.
 * release() edits the shot's saved data for its kind, makes the caster its owner and writes a
 * persistent state tag that expires 120 ticks later. tick() acts only while that tag exists: it
 * moves the shot one motion step per server tick, hits each entity at most once by recording its
 * UUID string in the same tag, and removes the shot once the time limit passes, the level position
 * check fails or the owner is no longer a living ServerPlayer. kind() and supported() gate both
 * paths by registry name.
 */
package nl.dorranor.toji.compat;

import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.abilities.gojo.BlueProjectile;
import nl.dorranor.toji.combat.mixin.ProjectileImpactAccessor;
import nl.dorranor.toji.origins.PowerOptions;

/** Shared counter handling for supported Cataclysm projectiles. */
public final class CataclysmCounters {
    /**
     * Persistent-data key for the counter state, which holds an Until tick plus one boolean entry
     * per entity UUID string already hit.
     */
    private static final String KEY = "TojiCatCounter";
    /**
     * These are the kinds that release() and tick() accept. BLUE is a subset and is used only when
     * supported() is called with blue set to true.
     */
    private static final Set<String> RED = Set.of("ender_guardian_bullet", "wither_missile",
            "wither_homing_missile", "phantom_arrow", "water_spear", "lightning_spear", "scylla_ceraunus");
    private static final Set<String> BLUE = Set.of("ender_guardian_bullet", "wither_missile",
            "wither_homing_missile", "scylla_ceraunus");

    /**
     * Returns the registry path only for entity types in the cataclysm namespace. A type with the
     * same path from another namespace maps to the empty result, which is in neither set.
     */
    public static String kind(Projectile shot) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(shot.m_6095_());
        return id != null && id.m_135827_().equals("cataclysm") ? id.m_135815_() : "";
    }

    public static boolean supported(Projectile shot, boolean blue) {
        return (blue ? BLUE : RED).contains(kind(shot));
    }

    /**
     * Kinds outside RED are ignored. The edited save data is loaded back before the owner is set,
     * so the caster set afterwards is not replaced by the owner recorded in that tag.
     */
    public static void release(Projectile shot, ServerPlayer caster) {
        if (!supported(shot, false)) return;
        CompoundTag saved = shot.m_20240_(new CompoundTag());
        if (kind(shot).equals("ender_guardian_bullet")) {
            saved.m_128379_("Fired", true);
            saved.m_128405_("Timer", 80);
        }
        if (kind(shot).equals("scylla_ceraunus")) {
            // The previous controller is looked up by the stored ControllerUUID when the tag has
            // one and the level is a ServerLevel; otherwise the shot's current owner is used. If
            // that controller implements CounterAnchorOwner, it is told to release this shot's
            // UUID before ControllerUUID is pointed at the caster.
            Entity controller = saved.m_128403_("ControllerUUID") && shot.m_9236_() instanceof ServerLevel world
                    ? world.m_8791_(saved.m_128342_("ControllerUUID")) : shot.m_19749_();
            if (controller instanceof CounterAnchorOwner boss) boss.toji$releaseAnchor(shot.m_20148_());
            saved.m_128362_("ControllerUUID", caster.m_20148_());
            // Hand the hook to the caster, but disable its final grab.
            saved.m_128379_("Hook", true);
            saved.m_128379_("Grab", false);
        }
        shot.m_20258_(saved);
        shot.m_5602_(caster);
        // Arrows are made impossible to pick up, so a redirected arrow cannot be collected as an
        // item.
        if (shot instanceof AbstractArrow arrow) {
            arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
            arrow.m_36790_(false);
        }
        // A fresh state replaces any earlier one, so a re-released shot gets a new window and an
        // empty hit list. For example, a shot released at level time 1000 expires once the time
        // reaches 1120.
        CompoundTag state = new CompoundTag();
        state.m_128356_("Until", shot.m_9236_().m_46467_() + 120L);
        shot.getPersistentData().m_128365_(KEY, state);
    }

    /**
     * Returns true when this method has handled the tick and false when the caller should run its
     * usual logic. Client-side and unmarked shots fall through, and the expiry and owner checks
     * remove the shot before any movement happens.
     */
    public static boolean tick(Projectile shot) {
        if (shot.m_9236_().f_46443_) return false;
        // BlueProjectile suspension is checked before the state tag, so a suspended shot returns
        // true and does not move even without a counter tag.
        if (BlueProjectile.suspended(shot)) return true;
        if (!shot.getPersistentData().m_128441_(KEY)) return false;
        if (!(shot.m_9236_() instanceof ServerLevel world) || !supported(shot, false)) return false;
        if (world.m_46467_() >= shot.getPersistentData().m_128469_(KEY).m_128454_("Until")
                || !world.m_46805_(shot.m_20183_())) { shot.m_146870_(); return true; }
        ServerPlayer caster = shot.m_19749_() instanceof ServerPlayer p && p.m_6084_() ? p : null;
        if (caster == null) { shot.m_146870_(); return true; }
        // The age and previous position are updated here so that the step below starts from the
        // current position.
        shot.f_19797_++;
        shot.f_19854_ = shot.m_20185_(); shot.f_19855_ = shot.m_20186_(); shot.f_19856_ = shot.m_20189_();
        Vec3 from = shot.m_20182_(), motion = shot.m_20184_();
        // The hit test along the motion skips the caster, entities failing the two state checks on
        // e, any UUID already recorded in the state tag, and targets that PowerOptions forbids for
        // RED.
        HitResult hit = net.minecraft.world.entity.projectile.ProjectileUtil.m_278158_(shot,
                e -> e != caster && e.m_6084_() && e.m_6087_()
                        && !shot.getPersistentData().m_128469_(KEY).m_128471_(e.m_20149_())
                        && PowerOptions.canHit(caster, e, PowerOptions.Option.RED));
        // A hit is applied only when the Forge impact event is not cancelled. The shot then jumps
        // to the hit location and the impact runs through the accessor.
        if (hit.m_6662_() != HitResult.Type.MISS && !ForgeEventFactory.onProjectileImpact(shot, hit)) {
            shot.m_146884_(hit.m_82450_());
            ((ProjectileImpactAccessor) shot).toji$impact(hit);
            if (hit instanceof EntityHitResult entityHit) {
                // After an entity hit, the UUID is recorded so later ticks ignore that entity.
                // Unless the impact removed the shot, it continues to the end of its full step,
                // which lets it pass through targets.
                shot.getPersistentData().m_128469_(KEY).m_128379_(entityHit.m_82443_().m_20149_(), true);
                if (!shot.m_213877_()) shot.m_146884_(from.m_82549_(motion));
            }
            // A scylla_ceraunus shot is removed after any accepted hit, whether on a block or an
            // entity.
            if (kind(shot).equals("scylla_ceraunus")) shot.m_146870_();
        } else shot.m_146884_(from.m_82549_(motion));
        // The ProjectileUtil call with 0.35 and the particle, which spawns only on even game
        // ticks, run only for shots that still exist.
        if (!shot.m_213877_()) {
            ProjectileUtil.m_37284_(shot, 0.35f);
            if (world.m_46467_() % 2L == 0L) {
                world.m_8767_(ParticleTypes.f_123810_, shot.m_20185_(), shot.m_20186_(), shot.m_20189_(), 1, 0, 0, 0, 0);
            }
        }
        shot.f_19812_ = shot.f_19864_ = true;
        return true;
    }

    private CataclysmCounters() {
    }
}
