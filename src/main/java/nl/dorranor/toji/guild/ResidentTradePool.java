/*
 * Builds the trade offer lists for resident NPCs, regional traders, the bar and Elowen as Offer
 * records pairing a cost stack with a result stack and a stock count. Resident offers come from a
 * fixed 40-entry pool split into five tiers of eight; residents draws some from each tier up to
 * the NPC's level, while regional keeps six of one of two nine-entry lists. Both shuffle with a
 * Random seeded from the NPC's UUID and the generation, so one NPC and generation always see the
 * same offers and a new generation reshuffles them. Drinks and brews are fixed custom-potion lists
 * rebuilt on every call.
 */
package nl.dorranor.toji.guild;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;

import nl.dorranor.toji.village.JujutsuSorcerer;
import nl.dorranor.toji.village.VillageTheme;

/**
 * Trade offers for residents, regional traders, the guest bar and Elowen's brews. Resident and regional offers
 * are drawn per NPC and generation with a fixed seed.
 */
public final class ResidentTradePool {

    /** A stock line: what the trader takes, what comes back, and how many purchases the trader keeps. */
    public record Offer(String id, int tier, ItemStack cost, ItemStack result, int stock) {
    }

    /** Shorthand for an item offer paid in emeralds. */
    private static Offer item(String id, int tier, Item item, int count, int emeralds, int stock) {
        // The cost is always Items.f_42616_; tier decides which resident level unlocks the offer,
        // and regional and bar offers pass 0, which no resident tier matches.
        return new Offer(id, tier, new ItemStack(Items.f_42616_, emeralds), new ItemStack(item, count), stock);
    }

    /** Shorthand for an enchanted book paid in emeralds, two in stock. */
    private static Offer book(String id, int tier, Enchantment enchant, int rank, int price) {
        // The result is an enchanted book holding one enchantment at the given rank, with stock
        // fixed at 2.
        return new Offer(id, tier, new ItemStack(Items.f_42616_, price),
                EnchantedBookItem.m_41161_(new EnchantmentInstance(enchant, rank)), 2);
    }

    /** All resident offers, tiers 1 to 5. */
    private static final List<Offer> POOL = List.of(
            // Tier 1
            item("arrows", 1, Items.f_42412_, 32, 4, 4),
            item("leads", 1, Items.f_42655_, 2, 4, 2),
            item("leather", 1, Items.f_42454_, 6, 6, 3),
            item("bread", 1, Items.f_42406_, 12, 3, 5),
            item("iron", 1, Items.f_42416_, 4, 7, 3),
            item("torches", 1, Items.f_42000_, 32, 3, 6),
            item("honey", 1, Items.f_42787_, 3, 5, 3),
            item("names", 1, Items.f_42656_, 1, 9, 2),
            // Tier 2
            item("slime", 2, Items.f_42518_, 4, 8, 3),
            item("powder", 2, Items.f_42403_, 8, 7, 4),
            item("redstone", 2, Items.f_42451_, 16, 5, 4),
            item("quartz", 2, Items.f_42692_, 12, 6, 4),
            item("gold", 2, Items.f_42417_, 4, 8, 3),
            item("lapis", 2, Items.f_42534_, 12, 5, 4),
            item("amethyst", 2, Items.f_151049_, 12, 6, 3),
            item("membrane", 2, Items.f_42714_, 2, 10, 2),
            // Tier 3
            item("pearls", 3, Items.f_42584_, 4, 12, 3),
            item("blaze", 3, Items.f_42585_, 2, 10, 3),
            item("tear", 3, Items.f_42586_, 1, 12, 2),
            item("shell", 3, Items.f_42715_, 1, 14, 2),
            item("experience", 3, Items.f_42612_, 8, 12, 3),
            item("sea", 3, Items.f_42696_, 8, 8, 3),
            item("golden_food", 3, Items.f_42677_, 8, 7, 4),
            book("unbreaking", 3, Enchantments.f_44986_, 2, 14),
            // Tier 4
            item("diamonds", 4, Items.f_42415_, 2, 20, 2),
            item("echo", 4, Items.f_220224_, 2, 22, 2),
            item("sponge", 4, Items.f_41902_, 2, 18, 2),
            item("scute", 4, Items.f_42355_, 3, 18, 2),
            book("fortune", 4, Enchantments.f_44987_, 2, 22),
            book("looting", 4, Enchantments.f_44982_, 2, 22),
            book("protection", 4, Enchantments.f_44965_, 3, 20),
            book("efficiency", 4, Enchantments.f_44984_, 4, 22),
            // Tier 5
            item("scrap", 5, Items.f_42419_, 1, 36, 1),
            item("totem", 5, Items.f_42747_, 1, 48, 1),
            item("dragon_breath", 5, Items.f_42735_, 4, 20, 2),
            item("heart_of_sea", 5, Items.f_42716_, 1, 40, 1),
            book("mending", 5, Enchantments.f_44962_, 1, 36),
            book("fortune_three", 5, Enchantments.f_44987_, 3, 32),
            book("looting_three", 5, Enchantments.f_44982_, 3, 32),
            book("protection_four", 5, Enchantments.f_44965_, 4, 30));

    /** A resident's offers for every tier up to its level. */
    public static List<Offer> residents(Entity npc, int level, int generation) {
        ArrayList<Offer> offers = new ArrayList<>();
        // Tiers run from 1 to the level, capped at 5: a level of 0 or less returns an empty list,
        // level 3 gives 4 + 2 + 2 = 8 offers and level 7 gives 4 + 2 * 4 = 12.
        for (int tier = 1; tier <= Math.min(5, level); tier++) {
            ArrayList<Offer> choices = new ArrayList<>();
            // Each tier's choices are rebuilt from POOL in pool order before shuffling, so a given
            // seed always yields the same picks; every tier holds eight offers.
            for (Offer offer : POOL) {
                if (offer.tier == tier) {
                    choices.add(offer);
                }
            }
            // A deterministic draw: stable per trader and generation, varied across tiers.
            long seed = npc.m_20148_().getMostSignificantBits() ^ npc.m_20148_().getLeastSignificantBits()
                    ^ generation * 7146057691288625177L ^ tier * -7046029254386353131L;
            // The seed XORs both UUID halves with generation and tier, each multiplied by a fixed
            // 64-bit constant; the tier term gives each tier its own order, and a new generation
            // reshuffles all of them.
            Collections.shuffle(choices, new Random(seed));
            // Four offers from tier 1, two from each higher tier.
            offers.addAll(choices.subList(0, Math.min(tier == 1 ? 4 : 2, choices.size())));
        }
        // Offers come lowest tier first, in a fresh mutable list.
        return offers;
    }

    /** Six regional offers; sorcerers travelling to Meidenlife carry the horse-country stock. */
    public static List<Offer> regional(Entity npc, int generation) {
        // The horse-country list applies only to a JujutsuSorcerer travelling to MEIDENLIFE; any
        // other entity, other sorcerers included, gets the second list.
        boolean horse = npc instanceof JujutsuSorcerer sorcerer
                && sorcerer.travelDestination() == VillageTheme.MEIDENLIFE;
        // Both lists hold nine tier-0 offers built anew on every call; they are copied into an
        // ArrayList because shuffle works in place and List.of is unmodifiable.
        ArrayList<Offer> choices = new ArrayList<>(horse ? List.of(
                item("region_cherry", 0, Items.f_271375_, 4, 5, 4),
                item("region_petals", 0, Items.f_271209_, 24, 4, 4),
                item("region_bamboo", 0, Items.f_41911_, 32, 3, 6),
                item("region_saddle", 0, Items.f_42450_, 1, 12, 2),
                item("region_horse_armor", 0, Items.f_42651_, 1, 18, 2),
                item("region_carrots", 0, Items.f_42677_, 8, 7, 4),
                item("region_sugar", 0, Items.f_42501_, 24, 4, 5),
                item("region_lead", 0, Items.f_42655_, 2, 5, 3),
                item("region_honey", 0, Items.f_42787_, 3, 5, 3)
        ) : List.of(
                item("region_books", 0, Items.f_42517_, 6, 5, 4),
                item("region_ink", 0, Items.f_42532_, 12, 5, 4),
                item("region_arrows", 0, Items.f_42412_, 32, 4, 5),
                item("region_spruce", 0, Items.f_42800_, 4, 4, 4),
                item("region_moss", 0, Items.f_151016_, 16, 5, 4),
                item("region_lantern", 0, Items.f_42778_, 8, 7, 4),
                item("region_paper", 0, Items.f_42516_, 32, 4, 5),
                item("region_amethyst", 0, Items.f_151049_, 12, 6, 3),
                book("region_unbreaking", 0, Enchantments.f_44986_, 2, 14)));
        // Same UUID and generation seed as residents without a tier term, so a trader keeps the
        // same six regional offers until the generation changes.
        Collections.shuffle(choices, new Random(npc.m_20148_().getMostSignificantBits()
                ^ npc.m_20148_().getLeastSignificantBits() ^ generation * 7146057691288625177L));
        // Six of the nine are kept, returned as an unmodifiable copy, unlike residents.
        return List.copyOf(choices.subList(0, Math.min(6, choices.size())));
    }

    /** A named, coloured potion with one custom effect, six in stock. */
    private static Offer drink(String id, String name, MobEffect effect, int duration, int amplifier,
                               Item currency, int price, int color) {
        // The potion stack gets a base potion and then one custom effect; duration is in ticks, so
        // 20 * 90 lasts 90 seconds.
        ItemStack stack = PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43599_);
        PotionUtils.m_43552_(stack, List.of(new MobEffectInstance(effect, duration, amplifier)));
        stack.m_41714_(Component.m_237113_(name));
        // CustomPotionColor holds the RGB tint as an int, e.g. 0xBA3349.
        stack.m_41784_().m_128405_("CustomPotionColor", color);
        // Currency and price come from the caller; the offer has tier 0 and stock 6.
        return new Offer(id, 0, new ItemStack(currency, price), stack, 6);
    }

    public static List<Offer> drinks() {
        // Eight drinks, each amplifier one below the level in its name, e.g. amplifier 2 for
        // Strength III; stout and haste cost a single Items.f_42415_, the rest are priced in
        // Items.f_42616_.
        return List.of(
                drink("courage", "Queen's Courage · Strength III", MobEffects.f_19600_,
                        20 * 90, 2, Items.f_42616_, 12, 0xBA3349),
                drink("swift", "Pegasus Fizz · Speed III", MobEffects.f_19596_,
                        20 * 120, 2, Items.f_42616_, 10, 0x77C4E7),
                drink("stout", "Enforcer's Stout · Resistance II", MobEffects.f_19606_,
                        20 * 90, 1, Items.f_42415_, 1, 0x8972AF),
                drink("heart", "Heartwarmer · Regeneration II", MobEffects.f_19605_,
                        20 * 45, 1, Items.f_42616_, 12, 0xED75A3),
                drink("shift", "Night Shift · Night Vision", MobEffects.f_19611_,
                        20 * 600, 0, Items.f_42616_, 5, 0x7276B8),
                drink("embers", "Ember Tea · Fire Resistance", MobEffects.f_19607_,
                        20 * 600, 0, Items.f_42616_, 8, 0xE09B48),
                drink("leap", "High Hooves · Jump Boost III", MobEffects.f_19603_,
                        20 * 120, 2, Items.f_42616_, 8, 0x90C56D),
                drink("haste", "Miner's Tonic · Haste II", MobEffects.f_19598_,
                        20 * 180, 1, Items.f_42415_, 1, 0xE1C76A));
    }

    /** Elowen's brews, each with one or more custom effects. */
    public static List<Offer> witchBrews() {
        // Five brews built through brew, which puts every given effect on one potion, so the
        // two-effect brews carry both.
        return List.of(
                brew("witch_fury", "Elowen's Fury · Strength IV", Items.f_42415_, 2, 0x9E1B3D,
                        new MobEffectInstance(MobEffects.f_19600_, 20 * 180, 3)),
                brew("witch_ward", "Swamp Ward · Resistance III + Fire Resistance", Items.f_42415_, 2, 0x6B5A9E,
                        new MobEffectInstance(MobEffects.f_19606_, 20 * 120, 2),
                        new MobEffectInstance(MobEffects.f_19607_, 20 * 120, 0)),
                brew("witch_moon", "Moonlit Draught · Regeneration III + Absorption II", Items.f_42616_, 18, 0xC07BE0,
                        new MobEffectInstance(MobEffects.f_19605_, 20 * 45, 2),
                        new MobEffectInstance(MobEffects.f_19617_, 20 * 120, 1)),
                brew("witch_wind", "Wind Step · Speed IV + Jump Boost II", Items.f_42616_, 14, 0x8FDCBF,
                        new MobEffectInstance(MobEffects.f_19596_, 20 * 180, 3),
                        new MobEffectInstance(MobEffects.f_19603_, 20 * 180, 1)),
                brew("witch_sight", "Witch's Sight · Night Vision + Water Breathing", Items.f_42616_, 10, 0x3D6FA8,
                        new MobEffectInstance(MobEffects.f_19611_, 20 * 480, 0),
                        new MobEffectInstance(MobEffects.f_19608_, 20 * 480, 0)));
    }

    /**
     * Like drink but takes any number of effects and keeps 4 in stock.
     */
    private static Offer brew(String id, String name, Item currency, int price, int color,
                              MobEffectInstance... effects) {
        ItemStack stack = PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43599_);
        PotionUtils.m_43552_(stack, List.of(effects));
        stack.m_41714_(Component.m_237113_(name));
        stack.m_41784_().m_128405_("CustomPotionColor", color);
        return new Offer(id, 0, new ItemStack(currency, price), stack, 4);
    }

    private ResidentTradePool() {
    }
}
