/*
 * Adds a bleed to charged spear hits: a charged thrown SpearProjectile, or a charged player melee
 * hit with a SpearItem, stores a wound in the victim's persistent data. Each wound holds a next
 * pulse time, an end time and, if known, the attacker's UUID. The living tick handler walks these
 * wounds, deals a 1.0 damage pulse of the spear_bleed type when one is due, and prunes ended
 * wounds. While any wound has not ended, heal events on the victim are cancelled.
 */
package nl.dorranor.toji.kit;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.combat.WeaponEffects;
import nl.dorranor.toji.kit.mixin.BleedCooldownAccessor;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class SpearBleed {
    /**
     * hit ignores damage of this type, so a bleed pulse never creates a new wound.
     */
    public static final ResourceKey<DamageType> TYPE = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("tojisurvival", "spear_bleed"));
    private static final String KEY = "TojiSpearBleeds";

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hit(LivingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();
        if (victim.m_9236_().f_46443_ || event.getAmount() <= 0 || source.m_276093_(TYPE)) {
            return;
        }
        boolean thrown = source.m_7640_() instanceof SpearProjectile shot && WeaponEffects.charged(shot);
        // Melee needs the specific vanilla damage type, a charged ServerPlayer as direct source,
        // and a SpearItem as the item from m_21205_.
        boolean melee = source.m_276093_(DamageTypes.f_268464_) && source.m_7640_() instanceof ServerPlayer player
                && WeaponEffects.charged(player) && player.m_21205_().m_41720_() instanceof SpearItem;
        if (thrown || melee) {
            long now = victim.m_9236_().m_46467_();
            CompoundTag data = victim.getPersistentData();
            // Wounds stack: each qualifying hit appends a new entry rather than refreshing an old
            // one, so two hits give two independent pulse schedules.
            ListTag wounds = data.m_128437_(KEY, Tag.TAG_COMPOUND);
            CompoundTag wound = new CompoundTag();
            // For a hit at game time 1000, the wound pulses when ticked at 1020 and again at 1040,
            // because the until check is inclusive, and is removed on the 1040 tick.
            wound.m_128356_("Next", now + 20L);
            wound.m_128356_("Until", now + 40L);
            if (source.m_7639_() != null) {
                wound.m_128362_("Attacker", source.m_7639_().m_20148_());
            }
            wounds.add(wound);
            // The list is written back so that the key exists even when this is the first wound.
            data.m_128365_(KEY, wounds);
        }
    }

    /**
     * True while any wound has not reached its end time, which is up to 40 ticks after the latest
     * qualifying hit; pulse times play no part here.
     */
    public static boolean active(LivingEntity victim) {
        long now = victim.m_9236_().m_46467_();
        ListTag wounds = victim.getPersistentData().m_128437_(KEY, Tag.TAG_COMPOUND);
        for (int i = 0; i < wounds.size(); i++) {
            if (now < wounds.m_128728_(i).m_128454_("Until")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Highest priority cancels the heal before other handlers act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void heal(LivingHealEvent event) {
        if (!event.getEntity().m_9236_().f_46443_ && active(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        tick(event.getEntity());
    }

    public static void tick(LivingEntity victim) {
        if (!(victim.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag data = victim.getPersistentData();
        // Entities with no wound key leave straight away.
        if (!data.m_128441_(KEY)) {
            return;
        }
        // A dead victim loses all wounds at once.
        if (!victim.m_6084_()) {
            data.m_128473_(KEY);
            return;
        }
        ListTag wounds = data.m_128437_(KEY, Tag.TAG_COMPOUND);
        long now = level.m_46467_();
        // Iterates backwards so that removing index i does not shift entries that are still to be
        // visited.
        for (int i = wounds.size() - 1; i >= 0; i--) {
            CompoundTag wound = wounds.m_128728_(i);
            long next = wound.m_128454_("Next");
            long until = wound.m_128454_("Until");
            if (now <= until && now >= next) {
                // The attacker is looked up by UUID in the server's player list on every pulse; if
                // no such player is found, the damage source gets a null attacker.
                ServerPlayer attacker = wound.m_128403_("Attacker")
                        ? level.m_7654_().m_6846_().m_11259_(wound.m_128342_("Attacker"))
                        : null;
                DamageSource source = new DamageSource(level.m_9598_()
                        .m_175515_(Registries.f_268580_)
                        .m_246971_(TYPE), attacker);
                pulse(victim, source);
                // Advances from the scheduled time rather than from now, which keeps pulses on a
                // 20-tick grid.
                wound.m_128356_("Next", next + 20L);
            }
            // Checks m_6084_ again because the pulse just dealt may have killed the victim.
            if (now >= until || !victim.m_6084_()) {
                wounds.remove(i);
            }
        }
        // Drops the key once the list is empty, so later ticks take the early return.
        if (wounds.isEmpty()) {
            data.m_128473_(KEY);
        }
    }

    /**
     * The hurt timers, the last-hurt amount (through the mixin accessor), the velocity and two
     * flags are captured before damage so the finally block can put them back even if the damage
     * call throws. An EnderDragon takes the pulse through its own method with one of its fields as
     * argument.
     */
    public static void pulse(LivingEntity victim, DamageSource source) {
        int immunity = victim.f_19802_;
        int hurt = victim.f_20916_;
        int duration = victim.f_20917_;
        BleedCooldownAccessor accessor = (BleedCooldownAccessor) victim;
        float last = accessor.toji$getLastHurt();
        Vec3 velocity = victim.m_20184_();
        boolean impulse = victim.f_19812_;
        boolean marked = victim.f_19864_;
        try {
            if (victim instanceof EnderDragon dragon) {
                dragon.m_31120_(dragon.f_31080_, source, 1.0F);
            } else {
                victim.m_6469_(source, 1.0F);
            }
        } finally {
            // Restore the hurt state so a bleed pulse leaves no knockback or extra invulnerability behind.
            victim.f_19802_ = immunity;
            victim.f_20916_ = hurt;
            victim.f_20917_ = duration;
            accessor.toji$setLastHurt(last);
            victim.m_20256_(velocity);
            victim.f_19812_ = impulse;
            victim.f_19864_ = marked;
        }
    }
}
