/*
 * Fires and steps Hollow Purple shots owned by a Meidenlife enforcer. fire aims a PurpleProjectile
 * from the owner's eyes at the centre of the target's box, places it 1.5 blocks ahead, gives it a
 * speed of 3, and stores the owner's eye-level position in the shot's persistent data. Each tick
 * call moves the shot by its velocity and sweeps the segment it crosses for enemies. It damages
 * each root entity at most once over the whole flight, keeping the UUIDs already hit and the step
 * counter in that same persistent data. The shot is discarded after 32 steps, when its owner is
 * gone or dead, or when its next position is not loaded.
 */
package nl.dorranor.toji.abilities.gojo;

import java.util.HashSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.combat.TechniqueHit;
import nl.dorranor.toji.village.JujutsuSorcerer;
import nl.dorranor.toji.village.MeidenlifeEnforcer;

/** Hollow Purple shots fired by the Meidenlife enforcer, stepped and resolved on the server. */
public final class GuardianPurple {
    public static PurpleProjectile fire(MeidenlifeEnforcer owner, LivingEntity target) {
        PurpleProjectile shot =
                new PurpleProjectile(TojiContent.PURPLE_PROJECTILE.get(), owner.m_9236_());
        shot.m_5602_(owner);
        shot.guardianPower();
        shot.getPersistentData().m_128379_("TojiGuardianPurple", true);
        // Unit direction from the owner's eyes to the centre of the target's box.
        Vec3 direction = target.m_20191_().m_82399_()
                .m_82546_(owner.m_146892_()).m_82541_();
        shot.m_146884_(owner.m_146892_().m_82549_(direction.m_82490_(1.5)));
        // Three blocks per step, so the 32 steps allowed by tick cover at most 96 blocks.
        shot.m_20256_(direction.m_82490_(3));
        CompoundTag start = shot.getPersistentData();
        // Horizontal feet position with eye height, which tick uses as the start of the first
        // sweep so the 1.5-block spawn gap is also covered.
        start.m_128347_("GuardianX", owner.m_20185_());
        start.m_128347_("GuardianY", owner.m_20188_());
        start.m_128347_("GuardianZ", owner.m_20189_());
        owner.m_9236_().m_7967_(shot);
        return shot;
    }

    /**
     * Runs one flight step on the server. It is discarded on the client, without a living enforcer
     * owner, at age 32, or when the destination is not loaded.
     */
    public static void tick(PurpleProjectile shot) {
        if (!(shot.m_9236_() instanceof ServerLevel level)
                || !(shot.m_19749_() instanceof MeidenlifeEnforcer owner)
                || !owner.m_6084_()) {
            shot.m_146870_();
            return;
        }
        CompoundTag data = shot.getPersistentData();
        // A missing age reads as 0, so a freshly fired shot starts its first step.
        int age = data.m_128451_("GuardianAge");
        Vec3 from = shot.m_20182_();
        Vec3 to = from.m_82549_(shot.m_20184_());
        if (age >= 32 || !level.m_46805_(BlockPos.m_274446_(to))) {
            shot.m_146870_();
            return;
        }
        Vec3 origin = new Vec3(data.m_128459_("GuardianX"), data.m_128459_("GuardianY"),
                data.m_128459_("GuardianZ"));
        // On the first step the sweep starts at the stored owner position instead of the spawn
        // point.
        Vec3 start = age == 0 ? origin : from;
        shot.smokeContact(from, to);
        // A missing list comes back as a new empty list that is detached from the tag, which is
        // why it is written back after the loop.
        ListTag saved = data.m_128437_("GuardianHit", Tag.TAG_INT_ARRAY);
        HashSet<UUID> hit = new HashSet<>();
        for (Tag entry : saved) hit.add(NbtUtils.m_129233_(entry));

        // Six times the configured Purple damage.
        float damage = TojiConfig.GOJO_PURPLE_DAMAGE.get().floatValue() * 6;
        CompoundTag settings = TechniqueHit.settings(
                "purple", 3, true, false, false, damage);
        for (Entity part : level.m_45933_(shot,
                new AABB(start, to).m_82400_(shot.radius()))) {
            // Parts of multipart mobs resolve to their root, so the deduplication and damage apply
            // to the whole mob.
            Entity root = CombatTargets.root(part);
            // A target is hit only if it is living, an enemy, not hit before, its part's box
            // touches the swept capsule, and a block-collider ray from the owner's eyes to the
            // part's centre reaches it with nothing in the way.
            if (!(root instanceof LivingEntity mob)
                    || !JujutsuSorcerer.enemy(mob) || hit.contains(root.m_20148_())
                    || !ProjectileHitbox.intersects(
                    part.m_20191_(), start, to, shot.radius())
                    || level.m_45547_(new ClipContext(owner.m_146892_(),
                    part.m_20191_().m_82399_(), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, owner)).m_6662_()
                    != HitResult.Type.MISS) continue;
            // Added to the set so other parts of the same mob are skipped in this step, and to the
            // list so later steps skip it too.
            hit.add(root.m_20148_());
            saved.add(NbtUtils.m_129226_(root.m_20148_()));
            DamageSource source = owner.m_269291_().m_269104_(shot, owner);
            TechniqueHit.hurt("purple", settings,
                    () -> GojoDamageContext.hurt(mob, source,
                            () -> mob.m_6469_(source, damage)));
        }
        data.m_128365_("GuardianHit", saved);
        data.m_128405_("GuardianAge", age + 1);
        // The position is set directly to the end of the swept segment, so the shot's travel
        // matches what was checked for hits.
        shot.m_146884_(to);
        shot.f_19812_ = true;
    }

    private GuardianPurple() {}
}
