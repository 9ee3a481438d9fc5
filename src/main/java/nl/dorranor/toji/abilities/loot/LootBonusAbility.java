/*
 * Extra loot for heavenly-upgraded players. looting raises the looting level by DRAGON_LOOTING
 * when such a player is the source entity of the damage. treasure adds two kinds of drop to that
 * player's kills. Piglin-type victims drop gold. Humanoid-tagged hostiles have a configured chance
 * to drop one item picked at random from three.
 */
package nl.dorranor.toji.abilities.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LootingLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.origins.OriginState;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class LootBonusAbility {

    public static ItemStack fortuneTool(Player p, ItemStack tool) {
        return tool;
    }

    /**
     * LOWEST priority runs after other listeners, so any level they set is kept and this bonus is
     * added on top of it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void looting(LootingLevelEvent e) {
        if (e.getDamageSource() != null
                && e.getDamageSource().m_7639_() instanceof Player p
                && OriginState.heavenlyUpgraded(p)) {
            // The int cast drops any fraction of the config value; for example 2.7 adds 2.
            e.setLootingLevel(e.getLootingLevel() + (int) TojiConfig.DRAGON_LOOTING.get());
        }
    }

    /**
     * Entity-type tag tojisurvival:humanoid_loot_targets. Only types in it are eligible for the
     * random item drop further down.
     */
    public static final TagKey<EntityType<?>> HUMANOIDS =
            TagKey.m_203882_(Registries.f_256939_,
                    new ResourceLocation("tojisurvival", "humanoid_loot_targets"));

    @SubscribeEvent
    public static void treasure(LivingDropsEvent e) {
        LivingEntity victim = e.getEntity();
        if (victim.m_9236_().f_46443_
                || !(e.getSource().m_7639_() instanceof Player p)
                || !OriginState.heavenlyUpgraded(p)) {
            return;
        }
        // Brutes give 3 plus m_188503_(3), plain piglins always 1, zombified piglins 1 only when
        // the random boolean is true, and any other victim 0.
        int piglinGold = victim instanceof PiglinBrute
                ? 3 + victim.m_217043_().m_188503_(3)
                : victim instanceof Piglin
                ? 1
                : victim instanceof ZombifiedPiglin
                        && victim.m_217043_().m_188499_()
                        ? 1
                        : 0;
        if (piglinGold > 0) {
            ItemEntity gold = new ItemEntity(victim.m_9236_(),
                    victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
                    new ItemStack(Items.f_42417_, piglinGold));
            gold.m_32060_();
            e.getDrops().add(gold);
        }
        // Any one of these ends the method: the type is not in HUMANOIDS, p.m_7307_(victim) is
        // true, the victim is a player, the victim is neither an Enemy nor tagged HOSTILES, or the
        // roll is at or above HUMANOID_LOOT_CHANCE. With a chance of 0.1, a roll of 0.05 drops an
        // item and 0.1 does not. Piglin gold added above stays in the drops either way.
        if (!victim.m_6095_().m_204039_(HUMANOIDS)
                || p.m_7307_(victim)
                || victim instanceof Player
                || !(victim instanceof Enemy)
                        && !victim.m_6095_().m_204039_(CombatTargets.HOSTILES)
                || victim.m_217043_().m_188500_() >= TojiConfig.HUMANOID_LOOT_CHANCE.get()) {
            return;
        }
        // Each of the three items has equal odds, and the drop is always a single item.
        Item[] items = {Items.f_42416_, Items.f_42417_, Items.f_42616_};
        ItemEntity drop = new ItemEntity(victim.m_9236_(),
                victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
                new ItemStack(items[victim.m_217043_().m_188503_(items.length)]));
        drop.m_32060_();
        e.getDrops().add(drop);
    }
}
