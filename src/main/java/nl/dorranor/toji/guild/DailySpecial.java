/*
 * Picks one of seven fixed brews from the level's day number and builds it as a named, tinted
 * potion stack. day() also feeds id(), and available() gates the offer on the town found at the
 * NPC's position.
 */
package nl.dorranor.toji.guild;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.level.Level;

/**
 * Mira's daily special: one brew out of a fixed list, changing with each
 * in-game day.
 */
public final class DailySpecial {
    public static final int HERBS = 3;

    /**
     * effects is a supplier, so each call builds new MobEffectInstance objects instead of sharing
     * one set between stacks.
     */
    private record Brew(String name, int color, String taste, Supplier<List<MobEffectInstance>> effects) {}

    private static final List<Brew> BREWS = List.of(
            new Brew("Moonlit Mead", 0x6C7BD8, "night vision and a gentle mend",
                    () -> List.of(new MobEffectInstance(MobEffects.f_19611_, 6000),
                            new MobEffectInstance(MobEffects.f_19605_, 400))),
            new Brew("Bog Bubble Tonic", 0x4FA88A, "breathe like a frog, swim like a dolphin",
                    () -> List.of(new MobEffectInstance(MobEffects.f_19608_, 6000),
                            new MobEffectInstance(MobEffects.f_19593_, 1200))),
            new Brew("Ember Ale", 0xD9622B, "fire can't touch you and your arms feel twice as big",
                    () -> List.of(new MobEffectInstance(MobEffects.f_19607_, 6000),
                            new MobEffectInstance(MobEffects.f_19600_, 1200))),
            new Brew("Featherfoot Cider", 0xE6E1C5, "bouncy steps and very soft landings",
                    () -> List.of(new MobEffectInstance(MobEffects.f_19591_, 3600),
                            new MobEffectInstance(MobEffects.f_19603_, 3600, 1))),
            new Brew("Witch's Wink", 0x9B6FD0, "now you see me, now you don't",
                    () -> List.of(new MobEffectInstance(MobEffects.f_19609_, 2400),
                            new MobEffectInstance(MobEffects.f_19596_, 2400, 1))),
            new Brew("Ironbark Stout", 0x6F5B3E, "skin like old oak",
                    () -> List.of(new MobEffectInstance(MobEffects.f_19606_, 2400, 1),
                            new MobEffectInstance(MobEffects.f_19617_, 2400, 1))),
            new Brew("Lucky Clover Fizz", 0x59C135, "luck in every bubble and quick hands for the mine",
                    () -> List.of(new MobEffectInstance(MobEffects.f_19621_, 6000),
                            new MobEffectInstance(MobEffects.f_19598_, 3600, 1))));

    public static long day(Level level) {
        // Adding 6000 moves the day boundary to time 18000 of each cycle: 17999 gives day 0 and
        // 18000 gives day 1; floorDiv rounds negative times down.
        return Math.floorDiv(level.m_46468_() + 6000, 24_000L);
    }

    public static String id(Level level) {
        // Changes exactly when day() does, so one id covers one day's offer.
        return "mira_special_" + day(level);
    }

    private static Brew brew(Level level) {
        // Moves three places per day through the seven brews, and because 3 and 7 share no factor
        // every brew appears once per seven days; for example, days 0, 1 and 2 give indexes 1, 4
        // and 0. floorMod keeps negative days in range.
        return BREWS.get(Math.floorMod(day(level) * 3 + 1, BREWS.size()));
    }

    public static String name(Level level) {
        return brew(level).name;
    }

    public static String taste(Level level) {
        return brew(level).taste;
    }

    public static ItemStack today(Level level) {
        Brew b = brew(level);
        ItemStack stack = PotionUtils.m_43552_(new ItemStack(Items.f_42589_), b.effects.get());
        // The brew's colour is stored on the stack under CustomPotionColor.
        stack.m_41784_().m_128405_("CustomPotionColor", b.color);
        stack.m_41714_(Component.m_237113_(b.name).m_130940_(ChatFormatting.LIGHT_PURPLE)
                .m_130938_(s -> s.m_131155_(false)));
        return stack;
    }

    /**
     * The special is only on offer in a town whose witch home is built.
     */
    public static boolean available(Entity npc) {
        // Entities in a level that is not a ServerLevel never qualify.
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        GuildData.Town town = GuildService.townAt(level, npc.m_20183_());
        PersonalQuestData.TownState state = town == null ? null
                : PersonalQuestData.get(level).townIfPresent(town.id());
        // A missing town or a missing town state both count as unavailable, and both fields on the
        // state must match.
        return state != null && state.witchHome == 2 && state.witchHomeBuilt;
    }

    private DailySpecial() {}
}
