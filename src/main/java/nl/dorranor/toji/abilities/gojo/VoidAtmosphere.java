/*
 * Runs a domain that puts mobs inside a dome into stasis, and optionally also slashes them.
 * canCreate and create pass a radius and duration to DomainManager along with a new VoidEffect. In
 * malevolent mode, which depends on the caster's Sukuna branch for GOJO, the radius is doubled.
 * The effect drains cursed energy every 20 ticks and ends the domain once the caster cannot pay.
 * In malevolent mode it re-applies every 4 ticks with damage and sound; otherwise it applies at
 * the start and on two one-time pulses. It remembers every mob it froze so that stopped can
 * release them.
 */
package nl.dorranor.toji.abilities.gojo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.AbilitySounds;
import nl.dorranor.toji.combat.ArmorShredEffect;
import nl.dorranor.toji.combat.DomainSlashDamage;
import nl.dorranor.toji.domain.DomainManager;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.origins.PowerOptions;
import nl.dorranor.toji.progression.SukunaProgress;
import nl.dorranor.toji.visuals.TechniqueVisuals;

public final class VoidAtmosphere {
    /**
     * Length in ticks; at 20 ticks per second, 900 is 45 seconds.
     */
    public static final int DURATION = 900;
    /**
     * Ages at which the non-malevolent mode re-applies stasis, once each.
     */
    public static final int FIRST_PULSE = 80;
    public static final int SECOND_PULSE = 140;
    public static final int MALEVOLENT_DURATION = 900;
    public static final float MALEVOLENT_DAMAGE = 6.0F;
    public static final float MALEVOLENT_ARMOR_SCALE = 1.0F;
    /**
     * Charged every 20 ticks and halved with Six Eyes, so 22.5 becomes 11.25 per second.
     */
    public static final float UNLIMITED_DRAIN = 22.5F;
    public static final float MALEVOLENT_DRAIN = 30.0F;
    private static final ResourceLocation TECHNIQUE = new ResourceLocation("tojisurvival", "gojo_void");

    private VoidAtmosphere() {}

    static boolean malevolent(ServerPlayer player) {
        return SukunaProgress.branch(player, OriginState.GOJO);
    }

    /**
     * Uses the same doubled radius that create would use, so the check matches the domain actually
     * started.
     */
    public static boolean canCreate(ServerPlayer player, double radius) {
        return DomainManager.canStart(player, TECHNIQUE, malevolent(player) ? radius * 2.0 : radius);
    }

    /** Whether the box reaches into the half-sphere of the given radius above the center. */
    public static boolean contains(Vec3 center, double radius, AABB box) {
        // Boxes lying wholly below the center are rejected, because the dome has no lower half.
        if (box.f_82292_ < center.f_82480_) return false;
        double x = Mth.m_14008_(center.f_82479_, box.f_82288_, box.f_82291_);
        // Raising y to at least the center height measures only the upper part of the box.
        // Example: center (0,64,0), radius 5, box x 3..4, y 60..70, z 0..1 gives point (3,64,0),
        // distance squared 9 ≤ 25, so true.
        double y = Math.max(center.f_82480_, box.f_82289_);
        double z = Mth.m_14008_(center.f_82481_, box.f_82290_, box.f_82293_);
        return center.m_82557_(new Vec3(x, y, z)) <= radius * radius;
    }

    public static boolean create(ServerPlayer player, double radius) {
        boolean malevolent = malevolent(player);
        return DomainManager.start(player, TECHNIQUE, malevolent ? radius * 2.0 : radius,
                malevolent ? MALEVOLENT_DURATION : DURATION, new VoidEffect(malevolent));
    }

    /**
     * There is one instance per domain, so frozen and pulses belong to that domain alone.
     */
    private static final class VoidEffect implements DomainManager.Effect {
        final boolean malevolent;
        final Set<UUID> frozen = new HashSet<>();
        /**
         * Bit 1 marks that the FIRST_PULSE application has run, and bit 2 marks SECOND_PULSE.
         */
        int pulses;

        VoidEffect(boolean malevolent) { this.malevolent = malevolent; }

        private void visual(DomainManager.Context c, int age) {
            TechniqueVisuals.domain(c.caster(), c.center(), c.facing(), c.radius(), c.duration(),
                    age, c.seed(), malevolent);
        }

        @Override public void started(DomainManager.Context c) { visual(c, 0); affect(c, false); if (malevolent) slashSound(c, 0); }
        private void slashSound(DomainManager.Context c, int age) {
            // Integer division age / 4 holds the angle steady for four ticks, then steps it, so
            // successive slashes walk around the ring.
            double angle = (c.seed() & 0xffffL) * 0.00009587379924285257D + age / 4 * 2.399963229728653D;
            // The sound comes from a ring at 45% of the radius, 1.3 blocks above the center.
            Vec3 point = c.center().m_82520_(Math.cos(angle) * c.radius() * 0.45, 1.3,
                    Math.sin(angle) * c.radius() * 0.45);
            // floorMod gives 0..8, so pitch runs 0.96..1.04. Example: seed 5, age 4 gives 33 mod 9
            // = 6, so pitch 1.02.
            float pitch = 0.96F + Math.floorMod(c.seed() + age * 7L, 9) * 0.01F;
            c.level().m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_,
                    AbilitySounds.MALEVOLENT_VOID_SLASH.get(), SoundSource.PLAYERS, 0.7F, pitch);
        }

        /**
         * With newEntitiesOnly set, mobs already in stasis are skipped, so pulses only catch
         * newcomers.
         */
        private void affect(DomainManager.Context c, boolean newEntitiesOnly) {
            // Does nothing if the caster is dead or has left the domain's level.
            if (!c.caster().m_6084_() || c.caster().m_9236_() != c.level()) return;
            int limit = 96;
            int applied = 0;
            ArrayList<Vec3> slashMarks = new ArrayList<>();
            // The cube query is broad; contains then trims it to the dome.
            for (Mob mob : c.level().m_45976_(Mob.class, new AABB(c.center(), c.center()).m_82400_(c.radius()))) {
                if (!mob.m_6084_() || !contains(c.center(), c.radius(), mob.m_20191_())
                        || !PowerOptions.canHit(c.caster(), mob, PowerOptions.Option.VOID)
                        || newEntitiesOnly && VoidStasis.frozen(mob)) continue;
                // A ray from one block above the center to the mob's box center must hit no block
                // collider; walls shield mobs.
                BlockHitResult blocked = c.level().m_45547_(new ClipContext(
                        c.center().m_82520_(0.0, 1.0, 0.0), mob.m_20191_().m_82399_(),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, c.caster()));
                if (blocked.m_6662_() != HitResult.Type.MISS) continue;
                // Stasis ends with the domain, and freezeUntil keeps any later end already stored.
                VoidStasis.freezeUntil(mob, c.started() + c.duration());
                frozen.add(mob.m_20148_());
                // Armor shred and a slash mark follow only when the hit lands; at most 12 marks
                // are drawn per pass.
                if (malevolent && DomainSlashDamage.hit(c.caster(), mob, MALEVOLENT_DAMAGE, MALEVOLENT_ARMOR_SCALE)) {
                    ArmorShredEffect.apply(mob, c.caster());
                    if (slashMarks.size() < 12) slashMarks.add(mob.m_20191_().m_82399_());
                }
                // Caps each pass at 96 affected mobs, whether or not damage landed.
                if (++applied >= limit) break;
            }
            // XOR with the game time makes each pass's impact pattern differ.
            if (malevolent) TechniqueVisuals.cleaveImpacts(c.level(), c.center(), c.facing(),
                    slashMarks, true, c.seed() ^ c.level().m_46467_());
        }

        @Override public void tick(DomainManager.Context c, int age) {
            // The first charge falls at age 20. Example: malevolent with Six Eyes costs 30 × 0.5 =
            // 15 per second. A failed payment ends the domain and skips the rest of the tick.
            if (age > 0 && age % 20 == 0 && !GojoAbility.spendCursedCe(c.caster(),
                    (malevolent ? MALEVOLENT_DRAIN : UNLIMITED_DRAIN)
                            * (GojoAbility.sixEyes(c.caster()) ? 0.5F : 1.0F))) {
                DomainManager.endOwnerDomain(c.caster()); return;
            }
            if (malevolent) {
                if (age > 0 && age % 4 == 0) { affect(c, false); slashSound(c, age); }
            } else {
                // The bit tests and >= let each pulse fire exactly once, even if the exact age is
                // skipped.
                if (age >= FIRST_PULSE && (pulses & 1) == 0) { pulses |= 1; affect(c, true); }
                if (age >= SECOND_PULSE && (pulses & 2) == 0) { pulses |= 2; affect(c, true); }
            }
            if (age > 0 && age % 20 == 0) visual(c, age);
        }

        @Override public void stopped(DomainManager.Context c) {
            TechniqueVisuals.stopDomain(c.level(), c.center(), c.seed());
            // Only mobs still loaded are released. releaseUntil ignores a mob whose stored end
            // differs, so a longer stasis from elsewhere survives.
            for (UUID id : frozen) if (c.level().m_8791_(id) instanceof Mob mob) {
                VoidStasis.releaseUntil(mob, c.started() + c.duration());
            }
            frozen.clear();
        }
    }
}
