package nl.dorranor.toji.infusion;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.origins.PowerOptions;

/**
 * Shared damage helpers for the infusions' later hits.
 *
 * <ul>
 *   <li><b>{@link #boss}</b> — {@code tojisurvival:bosses}, the Forge bosses tag or
 *       {@code tojisurvival:infusion_bosses}, checked on the root entity.</li>
 *   <li><b>{@link #secondary(ServerPlayer, Entity)}</b> — whether a splash or stack blast may hit this
 *       entity's root, via the power options and {@link CombatTargets#enemyOf}.</li>
 * </ul>
 */
public final class InfusionDamage {
    /**
     * Any one of these three tags, or the Forge bosses tag, makes an entity count as a boss in
     * boss().
     */
    public static final TagKey<EntityType<?>> BOSSES = TagKey.m_203882_(
            Registries.f_256939_, new ResourceLocation("tojisurvival", "bosses"));
    public static final TagKey<EntityType<?>> INFUSION_BOSSES = TagKey.m_203882_(
            Registries.f_256939_, new ResourceLocation("tojisurvival", "infusion_bosses"));
    public static final TagKey<EntityType<?>> HEAT_RESISTANT = TagKey.m_203882_(
            Registries.f_256939_, new ResourceLocation("tojisurvival", "heat_resistant"));
    public static final TagKey<DamageType> INFUSION_DAMAGE = TagKey.m_203882_(
            Registries.f_268580_, new ResourceLocation("tojisurvival", "infusion_damage"));

    private InfusionDamage() {}

    public static DamageSource source(ServerLevel level, String id, Entity attacker) {
        ResourceKey<DamageType> key = ResourceKey.m_135785_(
                Registries.f_268580_, new ResourceLocation("tojisurvival", id));
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(key), attacker);
    }

    /** Deals an infusion's later hit; an ender dragon takes it through its head part. */
    public static boolean deal(LivingEntity victim, String id, Entity attacker, float amount) {
        // No damage on the client, to a dead victim, or for zero or negative amounts. Any of these
        // returns false.
        if (!(victim.m_9236_() instanceof ServerLevel level) || !victim.m_6084_() || amount <= 0.0F) {
            return false;
        }
        DamageSource source = source(level, id, attacker);
        return victim instanceof EnderDragon dragon
                ? dragon.m_31120_(dragon.f_31080_, source, amount)
                : victim.m_6469_(source, amount);
    }

    public static boolean boss(Entity entity) {
        // Checked on the root, so a part of a multi-part entity is treated as its owner.
        Entity root = CombatTargets.root(entity);
        return root.m_6095_().m_204039_(BOSSES)
                || root.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)
                || root.m_6095_().m_204039_(INFUSION_BOSSES);
    }

    public static boolean heatResistant(LivingEntity entity) {
        // True if the entity passes its own check or is in the heat_resistant tag. Dot halves its
        // damage for these.
        return entity.m_5825_() || entity.m_6095_().m_204039_(HEAT_RESISTANT);
    }

    /** Secondary splash / stack blast: resolves the root and only accepts a living enemy. */
    public static boolean secondary(ServerPlayer owner, Entity entity) {
        Entity root = CombatTargets.root(entity);
        // The checks run in this order and stop at the first failure, so the power-option and
        // enemy checks only see living roots other than the owner.
        return root instanceof LivingEntity living
                && living.m_6084_()
                && root != owner
                && PowerOptions.canHit(owner, root, PowerOptions.enemyOption(OriginState.origin(owner)))
                && CombatTargets.enemyOf(owner, root);
    }

    /** Living entities inside a sphere that the owner may hit. {@code exclude} is kept out of the
     *  search and added first when near enough, without the enemy check. */
    public static List<LivingEntity> around(ServerPlayer owner, Vec3 center, double radius, LivingEntity exclude) {
        ArrayList<LivingEntity> targets = new ArrayList<>();
        // The excluded entity counts if within radius plus its full width. Entities found by the
        // search need radius plus half their width and must also pass secondary().
        if (exclude != null && exclude.m_6084_() && exclude.m_20182_().m_82554_(center) <= radius + exclude.m_20205_()) {
            targets.add(exclude);
        }
        // The search box is the centre inflated by radius. The distance test after it trims the
        // result to the sphere.
        for (LivingEntity entity : owner.m_284548_().m_6443_(LivingEntity.class,
                new AABB(center, center).m_82400_(radius), e -> e != exclude)) {
            if (entity.m_20182_().m_82554_(center) <= radius + entity.m_20205_() / 2.0F
                    && secondary(owner, entity)) {
                targets.add(entity);
            }
        }
        return targets;
    }

    /** Resolves a persisted owner UUID to the online player, or null. */
    public static ServerPlayer owner(ServerLevel level, LivingEntity entity, String key) {
        CompoundTag data = entity.getPersistentData();
        if (!data.m_128403_(key)) {
            return null;
        }
        return level.m_7654_().m_6846_().m_11259_(data.m_128342_(key));
    }
}
