/*
 * Ties mobs to a SorcererHead owner and enforces how they behave. link marks a pet, stores the
 * owner's UUID and a hire flag in its persistent data, and records the pair with
 * SocietyCompanions; SorcererDog instances count as cursed without that marker and find their
 * owner through m_269323_ instead. The event handlers cancel attacks on protected pets, clear
 * targets the owner is not hostile to, cancel or scale damage dealt by non-dog pets, apply
 * CursedBiteEffect once damage lands, and report non-dog deaths. tickPet keeps the stored hire
 * flag current and, for dogs, keeps one damage modifier in line with CompanionRules.petDamage.
 */
package nl.dorranor.toji.village;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.combat.UniversalMobs;

/** Ownership, protection and targeting rules for cursed companions. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class CursedCompanions {
    public static final String MARKER = "tojisurvival:cursed_companion";
    public static final String OWNER = "CursedCompanionOwner";

    /** Entity types that can become cursed companions. */
    public static final TagKey<EntityType<?>> TYPES =
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("tojisurvival", "cursed_companions"));

    /**
     * Fixed id for the single modifier tickPet adds, so it can be found and replaced on later
     * ticks.
     */
    private static final UUID DAMAGE = UUID.fromString("fa8d8cf3-9d5b-4345-a02c-86cda3359152");

    public static void link(LivingEntity pet, SorcererHead owner) {
        pet.m_20049_(MARKER);
        pet.getPersistentData().m_128362_(OWNER, owner.m_20148_());
        // Persist the hire rule on the pet itself, so protection still holds while its owner
        // cannot be resolved.
        pet.getPersistentData().m_128379_("CursedHireProtected", CompanionRules.hired(owner));
        // The cast requires the owner's level to be a ServerLevel; on any other level it throws.
        SocietyCompanions.get((net.minecraft.server.level.ServerLevel) owner.m_9236_())
                .companion(owner.m_20148_(), pet.m_20148_());
    }

    public static boolean isCursed(Entity entity) {
        // && binds tighter than ||, so a SorcererDog is always cursed, while other entities need
        // both the MARKER tag and a stored OWNER UUID.
        return entity instanceof SorcererDog
                || entity.m_19880_().contains(MARKER) && entity.getPersistentData().m_128403_(OWNER);
    }

    public static SorcererHead owner(Entity pet) {
        if (pet instanceof SorcererDog dog) {
            return dog.m_269323_() instanceof SorcererHead head ? head : null;
        }
        if (!(pet.m_9236_() instanceof ServerLevel world)
                || !pet.getPersistentData().m_128403_(OWNER)) return null;
        UUID id = pet.getPersistentData().m_128342_(OWNER);
        // The owner resolves only if it is in the pet's own level, is a SorcererHead and passes
        // m_6084_; otherwise the result is null.
        return world.m_8791_(id) instanceof SorcererHead head && head.m_6084_() ? head : null;
    }

    /** Falls back to the stored hire flag when the owner is not loaded. */
    public static boolean protectedPet(Entity pet) {
        SorcererHead owner = owner(pet);
        // While the owner resolves, its live hire status decides; otherwise the flag last written
        // by link or tickPet is used.
        return owner != null ? CompanionRules.hired(owner)
                : pet.getPersistentData().m_128471_("CursedHireProtected");
    }

    public static void tickPet(LivingEntity pet, SorcererHead owner) {
        // Rewritten every call so the fallback in protectedPet tracks the latest hire status.
        pet.getPersistentData().m_128379_("CursedHireProtected", CompanionRules.hired(owner));
        if (!(pet instanceof SorcererDog)) return;
        AttributeInstance damage = pet.m_21051_(Attributes.f_22281_);
        float scale = CompanionRules.petDamage(owner);
        if (damage == null) return;
        AttributeModifier old = damage.m_22111_(DAMAGE);
        // A stale modifier is swapped out. For example, if the old amount is 0.5 (scale 1.5) and
        // the new scale is 1.2, the gap of 0.3 removes it, and the next step adds 0.2, which
        // MULTIPLY_TOTAL turns into a ×1.2 factor.
        if (old != null && Math.abs(old.m_22218_() - (scale - 1.0f)) > 0.0001) damage.m_22120_(DAMAGE);
        // A scale of exactly 1.0 adds nothing, and any older non-zero modifier has already been
        // removed above.
        if (scale != 1.0f && damage.m_22111_(DAMAGE) == null) {
            damage.m_22118_(new AttributeModifier(DAMAGE, "Cursed companion hire/bond",
                    scale - 1.0f, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protection(LivingAttackEvent event) {
        // Cancels only for a cursed, protected pet hit by a source outside the f_268738_ tag. Dogs
        // are also shielded only from friendlyFire sources, so ordinary mobs can still hurt them,
        // while other protected pets are shielded from every source outside that tag.
        if (!isCursed(event.getEntity()) || !protectedPet(event.getEntity())
                || event.getSource().m_269533_(DamageTypeTags.f_268738_)
                || (event.getEntity() instanceof SorcererDog
                        && !friendlyFire(event.getSource()))) return;
        event.setCanceled(true);
    }

    /** Damage caused by a player or by a mob that has an owner. */
    static boolean friendlyFire(DamageSource source) {
        // Because && binds first, the owned-mob case applies only when m_7639_ is non-null.
        return source.m_7639_() instanceof Player || source.m_7640_() instanceof Player
                || source.m_7639_() != null && UniversalMobs.owner(source.m_7639_()) != null;
    }

    /** Cursed companions only target what their owner is hostile to. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void target(LivingChangeTargetEvent event) {
        if (!isCursed(event.getEntity())) return;
        SorcererHead owner = owner(event.getEntity());
        // Without a resolvable owner, every target is cleared. With one, a null new target is left
        // as it is, and any other target the owner is not hostile to is cleared.
        if (owner == null || event.getNewTarget() != null && !owner.hostile(event.getNewTarget())) {
            event.setNewTarget(null);
        }
    }

    /** Non-dog companions only hurt their owner's enemies, scaled by the owner's pet damage. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void damage(LivingHurtEvent event) {
        // Only non-dog cursed pets acting as the source's m_7639_ entity are handled here; dogs
        // are scaled through the attribute modifier instead.
        if (!(event.getSource().m_7639_() instanceof LivingEntity pet) || !isCursed(pet)
                || pet instanceof SorcererDog) return;
        SorcererHead owner = owner(pet);
        if (owner == null || !owner.hostile(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        // Example: 4 damage with a petDamage of 1.5 becomes 6.
        event.setAmount(event.getAmount() * CompanionRules.petDamage(owner));
    }

    /** Successful hits by non-dog cursed companions apply the cursed bite effect. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void bite(LivingDamageEvent event) {
        // LOWEST priority together with the isCanceled check lets every earlier handler decide
        // first, and zero-damage hits apply no effect.
        if (event.getAmount() <= 0.0f || event.isCanceled()
                || !(event.getSource().m_7639_() instanceof LivingEntity pet)
                || !isCursed(pet) || pet instanceof SorcererDog) return;
        CursedBiteEffect.apply(event.getEntity(), pet);
    }

    /** Records a non-dog companion's death and its killer with the companion society. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        LivingEntity pet = event.getEntity();
        if (event.isCanceled() || pet instanceof SorcererDog || !isCursed(pet)
                || !(pet.m_9236_() instanceof ServerLevel world)) return;
        // isCursed guarantees an OWNER entry for non-dog pets, so the stored UUID is read
        // directly.
        UUID owner = pet.getPersistentData().m_128342_(OWNER);
        // The killer id is null when the source has no m_7639_ entity.
        SocietyCompanions.get(world).record(owner, pet.m_20148_(),
                event.getSource().m_7639_() == null ? null : event.getSource().m_7639_().m_20148_());
    }

    private CursedCompanions() {}
}
