/*
 * Decides which mobs a player with GirlAbility active has charmed, keeping per-mob, per-player
 * state in each mob's persistent data. affected picks the eligible mobs, hit counts that player's
 * damaging hits under HITS, and charmed compares that count with a threshold that is higher for
 * evolved players. The target handler blocks a charmed mob from switching its target to the
 * player. tick, called from elsewhere, strips charmed mobs' attack memories, turns them toward the
 * player and schedules item gifts, and for evolved players stamps expiry times fifteen game ticks
 * ahead that authority and cleanup read.
 */
package nl.dorranor.toji.abilities.girl;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.abilities.cursed.CursedFear;
import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.progression.SukunaProgress;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class GirlCharm {
    /**
     * Compound tag keyed by p.m_20149_(); each value is that player's hit count on this mob, held
     * in 0..2.
     */
    private static final String HITS = "GirlCharmHits";
    /**
     * Compound tag keyed by player, holding the game time of that player's next gift.
     */
    private static final String GIFTS = "GirlFlowerTimes";
    /**
     * Game time until which authority returns true; tick refreshes it.
     */
    private static final String AUTH = "GirlAuthorityUntil";
    /**
     * Fixed id, so tick can test for the modifier before adding it and cleanup can remove it by
     * id.
     */
    private static final UUID STRENGTH = UUID.fromString("3d5f98c6-079a-4eef-b575-a065a32aa23f");
    private static final Item[] FLOWERS = {Items.f_41939_, Items.f_41940_, Items.f_41941_, Items.f_41942_,
            Items.f_41943_, Items.f_41944_, Items.f_41945_, Items.f_41946_, Items.f_41947_, Items.f_41948_,
            Items.f_41949_, Items.f_41950_};

    /**
     * Never true for boss mobs or while GirlAbility is inactive; animals and iron golems qualify
     * through the last clause only for evolved players.
     */
    public static boolean affected(Mob mob, Player p) {
        return GirlAbility.active(p) && !GirlAbility.boss(mob) && (CombatTargets.enemy(mob)
                || mob instanceof Villager
                || mob.m_6162_() && !(mob instanceof Animal)
                || (GirlAbility.evolved(p) && (mob instanceof Animal || mob instanceof IronGolem)));
    }

    public static int hits(Mob mob, Player p) {
        return mob.getPersistentData().m_128469_(HITS).m_128451_(p.m_20149_());
    }

    /**
     * The evil-branch check comes first, so it overrides even a charm from GirlShoutControl, and
     * that charm does not need affected.
     */
    public static boolean charmed(Mob mob, Player p) {
        if (SukunaProgress.branch(p, OriginState.GIRL))
            return false;
        if (GirlShoutControl.charmed(mob, p))
            return true;
        if (!affected(mob, p))
            return false;
        // Evolved players' authority over animals and golems ignores hits, so damaging them never
        // ends the charm.
        if (GirlAbility.evolved(p) && (mob instanceof Animal || mob instanceof IronGolem))
            return true;
        // A non-evolved player loses the charm at a count of 1; an evolved one keeps it at 1 and
        // loses it at 2.
        return hits(mob, p) < (GirlAbility.evolved(p) ? 2 : 1);
    }

    /**
     * Always false when the level's f_46443_ flag is set; tick renews the stamp every five ticks,
     * so it lapses about fifteen ticks after an evolved player leaves range.
     */
    public static boolean authority(Mob mob) {
        return !mob.m_9236_().f_46443_ && mob.getPersistentData().m_128454_(AUTH) > mob.m_9236_().m_46467_();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void target(LivingChangeTargetEvent event) {
        if (event.getEntity() instanceof Mob mob && event.getNewTarget() instanceof Player p && charmed(mob, p)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hit(LivingDamageEvent event) {
        // Non-positive damage and levels with f_46443_ set leave the count untouched.
        if (event.getAmount() <= 0 || event.getEntity().m_9236_().f_46443_) {
            return;
        }
        if (event.getEntity() instanceof Mob mob && event.getSource().m_7639_() instanceof ServerPlayer p && affected(mob, p)) {
            CompoundTag data = mob.getPersistentData().m_128469_(HITS);
            // The cap keeps the count at 2, so a third or later hit stores 2 again.
            data.m_128405_(p.m_20149_(), Math.min(2, hits(mob, p) + 1));
            // Writing the compound back attaches it when hits found no HITS tag yet.
            mob.getPersistentData().m_128365_(HITS, data);
            // Particles mark a mob that is no longer charmed, such as after the first hit from a
            // non-evolved player; a golem that stays charmed is handed m_6710_(null).
            if (!charmed(mob, p)) {
                p.m_284548_().m_8767_(ParticleTypes.f_123792_, mob.m_20185_(), mob.m_20186_() + mob.m_20206_() + 0.25, mob.m_20189_(), 3, 0.2, 0.1, 0.2, 0);
            } else if (mob instanceof IronGolem) {
                mob.m_6710_(null);
            }
        }
    }

    public static void tick(ServerPlayer p) {
        // On the evil branch only CursedFear runs, and no charm or authority work happens.
        if (SukunaProgress.branch(p, OriginState.GIRL)) {
            CursedFear.tick(p);
            return;
        }
        if (p.f_19797_ % 5 != 0) { return; }
        int count = 0;
        long now = p.m_9236_().m_46467_();
        // Mobs in p's box inflated by 16, stopping after 128.
        for (Mob mob : p.m_284548_().m_45976_(Mob.class, p.m_20191_().m_82400_(16))) {
            if (++count > 128) { break; }
            boolean authority = GirlAbility.evolved(p) && !GirlAbility.boss(mob)
                    && (mob instanceof Animal || mob instanceof IronGolem);
            if (authority) {
                mob.getPersistentData().m_128356_(AUTH, now + 15);
                // Animals whose m_21188_ is p have it cleared and their navigation stopped.
                if (mob instanceof Animal && mob.m_21188_() == p) {
                    mob.m_6703_(null);
                    mob.m_21573_().m_26573_();
                }
            }
            // Tamable animals for which m_21824_ holds and iron golems get a +3 ADDITION modifier,
            // added only when it is not already present, plus "GirlBuffUntil" for cleanup.
            if (GirlAbility.evolved(p) && !GirlAbility.boss(mob)
                    && ((mob instanceof TamableAnimal tame && tame.m_21824_()) || mob instanceof IronGolem)) {
                mob.getPersistentData().m_128356_("GirlBuffUntil", now + 15);
                AttributeInstance attribute = mob.m_21051_(Attributes.f_22281_);
                if (attribute != null && !attribute.m_22109_(new AttributeModifier(STRENGTH, "Girl authority", 3, AttributeModifier.Operation.ADDITION))) {
                    attribute.m_22118_(new AttributeModifier(STRENGTH, "Girl authority", 3, AttributeModifier.Operation.ADDITION));
                }
                // Heals 1 at most once per 50 game ticks, and only below maximum health.
                if (now - mob.getPersistentData().m_128454_("GirlLastHeal") >= 50 && mob.m_21223_() < mob.m_21233_()) {
                    mob.m_5634_(1);
                    mob.getPersistentData().m_128356_("GirlLastHeal", now);
                }
            }
            if (!charmed(mob, p)) {
                continue;
            }
            Brain<?> brain = mob.m_6274_();
            // Drops brain memories that point at p or hold p's UUID.
            if (brain.m_21874_(MemoryModuleType.f_26372_) && brain.m_21952_(MemoryModuleType.f_26372_).orElse(null) == p) {
                brain.m_21936_(MemoryModuleType.f_26372_);
            }
            if (brain.m_21874_(MemoryModuleType.f_26334_) && brain.m_21952_(MemoryModuleType.f_26334_).filter(p.m_20148_()::equals).isPresent()) {
                brain.m_21936_(MemoryModuleType.f_26334_);
            }
            if (mob.m_5448_() == p) {
                mob.m_6710_(null);
                mob.m_21573_().m_26573_();
            }
            // The look, particle and gift steps need m_20280_ to p at most 100 and m_142582_ to
            // hold.
            if (mob.m_20280_(p) > 100 || !mob.m_142582_(p)) {
                continue;
            }
            mob.m_21563_().m_24960_(p, 30, 30);
            // The tick counter is already a multiple of 5 here, so this fires every twelfth pass.
            if (p.f_19797_ % 60 == 0) {
                p.m_284548_().m_8767_(ParticleTypes.f_123750_, mob.m_20185_(), mob.m_20186_() + mob.m_20206_() + 0.2, mob.m_20189_(), 2, 0.2, 0.1, 0.2, 0);
            }
            // Only non-animal mobs for which m_6162_ holds and that sit within 36 by m_20280_ give
            // gifts.
            if (mob.m_6162_() && !(mob instanceof Animal) && mob.m_20280_(p) <= 36) {
                giveFlower(mob, p, now);
            }
        }
    }

    private static void giveFlower(Mob mob, ServerPlayer p, long now) {
        CompoundTag data = mob.getPersistentData().m_128469_(GIFTS);
        String key = p.m_20149_();
        // The first sighting only schedules the first gift.
        if (!data.m_128441_(key)) {
            // The first gift falls between 400 and 1199 ticks later, if m_188503_(800) returns
            // 0..799.
            data.m_128356_(key, now + 400 + mob.m_217043_().m_188503_(800));
            mob.getPersistentData().m_128365_(GIFTS, data);
            return;
        }
        // Nothing drops until the stored time is reached; tick keeps calling while the mob is
        // charmed and close.
        if (now < data.m_128454_(key)) {
            return;
        }
        ItemEntity item = new ItemEntity(p.m_9236_(), mob.m_20185_(), mob.m_20188_(), mob.m_20189_(),
                new ItemStack(FLOWERS[mob.m_217043_().m_188503_(FLOWERS.length)]));
        // Gives the item a small push along the offset between mob and player, scaled by 0.15,
        // with 0.15 added vertically.
        item.m_20256_(p.m_20182_().m_82546_(mob.m_20182_()).m_82541_().m_82490_(0.15).m_82520_(0, 0.15, 0));
        item.m_32060_();
        p.m_9236_().m_7967_(item);
        // Later gifts wait a further 900 plus m_188503_(900) ticks.
        data.m_128356_(key, now + 900 + mob.m_217043_().m_188503_(900));
        mob.getPersistentData().m_128365_(GIFTS, data);
    }

    /**
     * Every tenth mob tick with f_46443_ unset, removes STRENGTH once "GirlBuffUntil" is not in
     * the future; tick refreshes it every five ticks, so the buff ends within about 25 ticks after
     * refreshes stop.
     */
    @SubscribeEvent
    public static void cleanup(LivingEvent.LivingTickEvent event) {
        if (event.getEntity() instanceof Mob mob && !mob.m_9236_().f_46443_ && mob.f_19797_ % 10 == 0) {
            if (mob.getPersistentData().m_128454_("GirlBuffUntil") <= mob.m_9236_().m_46467_()) {
                AttributeInstance attribute = mob.m_21051_(Attributes.f_22281_);
                if (attribute != null) {
                    attribute.m_22120_(STRENGTH);
                }
            }
        }
    }
}
