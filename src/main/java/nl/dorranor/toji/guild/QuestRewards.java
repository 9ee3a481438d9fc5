/*
 * Builds quest reward lists as NBT rows, hands them to players or to a quest board preview, and
 * lets the anvil take enchantments past their usual maximum level. normal and legendary roll
 * stacks and pass each one to add, which merges it into a matching row or splits it into new rows
 * of at most m_41741_ items. read turns a row back into a stack for give and preview. Books from
 * legendary carry an integer under LEGENDARY_BONUS, and applyLegendaryQuestBook reads that integer
 * to raise the level cap for OVERLEVEL entries.
 */
package nl.dorranor.toji.guild;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class QuestRewards {
    private static final List<Enchantment> USEFUL = List.of(Enchantments.f_44977_,
        Enchantments.f_44965_,
        Enchantments.f_44984_,
        Enchantments.f_44986_,
        Enchantments.f_44962_,
        Enchantments.f_44987_,
        Enchantments.f_44982_,
        Enchantments.f_44988_,
        Enchantments.f_44967_,
        Enchantments.f_44970_,
        Enchantments.f_44973_,
        Enchantments.f_44985_,
        Enchantments.f_44952_,
        Enchantments.f_44983_,
        Enchantments.f_44960_,
        Enchantments.f_44961_,
        Enchantments.f_44959_);
    /**
     * Each entry here also appears in USEFUL, and only these enchantments can be raised above
     * m_6586_() by a legendary book.
     */
    private static final List<Enchantment> OVERLEVEL = List.of(Enchantments.f_44977_,
        Enchantments.f_44965_,
        Enchantments.f_44984_,
        Enchantments.f_44986_,
        Enchantments.f_44987_,
        Enchantments.f_44982_,
        Enchantments.f_44988_,
        Enchantments.f_44967_,
        Enchantments.f_44970_,
        Enchantments.f_44960_,
        Enchantments.f_44961_);

    public static ListTag normal(RandomSource random, int score, int xpLevel) {
        ListTag rewards = new ListTag();
        // The score is clamped to 0..5 and the XP level is mapped to a bracket of 0..3. For
        // example, xpLevel 70 gives (70-25)/45 = 1, and 160 gives 3; below 25 the bracket stays 0.
        int quality = Math.max(0, Math.min(5, score));
        int level = Math.max(0, Math.min(3, (xpLevel - 25) / 45));
        // For example, quality 3 and level 1 give 2+3+2 = 7 plus a roll from m_188503_(4).
        add(rewards, new ItemStack(Items.f_42416_, 2 + quality + level * 2 + random.m_188503_(3 + level)));
        if (quality >= 2 || level >= 1) add(rewards, new ItemStack(Items.f_42417_, 1 + quality / 2 + level + random.m_188503_(3)));
        if ((level >= 1 && random.m_188503_(3) == 0) || (quality >= 3 && random.m_188503_(4) == 0)) add(rewards, new ItemStack(Items.f_42436_, 1 + (level >= 3 ? 1 : 0)));
        if (level >= 2 || (quality >= 2 && random.m_188503_(4) == 0)) {
            Enchantment enchantment = USEFUL.get(random.m_188503_(USEFUL.size()));
            int cap = enchantment.m_6586_();
            // The book sits one level below m_6586_() unless quality is at least 4 or the bracket
            // is 3, and it never drops below 1. A cap of 4 gives 3, and a cap of 1 stays 1.
            int effective = Math.max(1, cap - (quality >= 4 || level >= 3 ? 0 : 1));
            add(rewards, book(enchantment, effective, 0));
        }
        if (level >= 3 && quality >= 3) add(rewards, new ItemStack(Items.f_42415_, 1 + random.m_188503_(2)));
        return rewards;
    }

    public static ListTag legendary(RandomSource random, int streak) {
        return legendary(random, streak, false);
    }

    public static ListTag legendary(RandomSource random, int streak, boolean repeat) {
        ListTag rewards = new ListTag();
        // A streak is clamped to tier 3..5, so step is 0..2 and scales every base count.
        int tier = Math.max(3, Math.min(5, streak));
        int step = tier - 3;
        add(rewards, new ItemStack(Items.f_42416_, replayCount(32 + step * 12 + random.m_188503_(17), repeat)));
        add(rewards, new ItemStack(Items.f_42415_, replayCount(6 + step * 4 + random.m_188503_(5 + step), repeat)));
        add(rewards, new ItemStack(Items.f_42417_, replayCount(8 + step * 6 + random.m_188503_(9), repeat)));
        add(rewards, new ItemStack(Items.f_42436_, replayCount(2 + step + random.m_188503_(3), repeat)));
        if (tier == 5) add(rewards, new ItemStack(Items.f_42418_, replayCount(2 + random.m_188503_(2), repeat)));
        Enchantment spike = OVERLEVEL.get(random.m_188503_(OVERLEVEL.size()));
        int overflow = tier == 5 ? 2 : 1;
        // The book's level goes past m_6586_() by the overflow amount, and that same amount is
        // stored as the bonus tag the anvil handler reads.
        add(rewards, book(spike, spike.m_6586_() + overflow, overflow));
        // The bonus loop runs the initial rolls count exactly. That is 2, 3 or 4 rolls for step 0,
        // 1 or 2, and 1, 1 or 2 on a repeat. Only tier 5 rolls a bound of 12, so cases 10 and 11
        // can only come up there.
        for (int rolls = repeat ? 1 + step / 2 : 2 + step; rolls-- > 0;) switch (random.m_188503_(tier == 5 ? 12 : 10)) {
            case 0 -> add(rewards, new ItemStack(Items.f_42416_, replayCount(12 + random.m_188503_(17), repeat)));
            case 1 -> add(rewards, new ItemStack(Items.f_42417_, replayCount(6 + random.m_188503_(11), repeat)));
            case 2 -> add(rewards, new ItemStack(Items.f_42415_, replayCount(2 + random.m_188503_(4), repeat)));
            case 3 -> add(rewards, new ItemStack(Items.f_42436_, replayCount(2 + random.m_188503_(3), repeat)));
            case 4, 5 -> {
                Enchantment enchantment = USEFUL.get(random.m_188503_(USEFUL.size()));
                // Book rewards and the single items in cases 10 and 11 skip replayCount, so a
                // repeat does not shrink them.
                add(rewards, book(enchantment, enchantment.m_6586_(), 0));
            }
            case 6 -> add(rewards, new ItemStack(Items.f_42612_, replayCount(16 + random.m_188503_(17), repeat)));
            case 7 -> add(rewards, new ItemStack(Items.f_42584_, replayCount(4 + random.m_188503_(5), repeat)));
            case 8 -> add(rewards, new ItemStack(Items.f_42585_, replayCount(4 + random.m_188503_(5), repeat)));
            case 9 -> add(rewards, new ItemStack(Items.f_42616_, replayCount(12 + random.m_188503_(13), repeat)));
            case 10 -> add(rewards, new ItemStack(Items.f_42418_, 1));
            case 11 -> add(rewards, new ItemStack(Items.f_42437_, 1));
        }
        return rewards;
    }

    // Repeated completions pay out half, but never less than one item.
    private static int replayCount(int rolled, boolean repeat) {
        // For example, 45 on a repeat gives 22, and 1 stays 1.
        return repeat ? Math.max(1, rolled / 2) : rolled;
    }

    private static ItemStack book(Enchantment enchantment, int level, int overflow) {
        ItemStack book = EnchantedBookItem.m_41161_(new EnchantmentInstance(enchantment, level));
        // A bonus is written only when overflow is positive, so ordinary books carry no
        // LEGENDARY_BONUS entry.
        if (overflow > 0) book.m_41784_().m_128405_(LEGENDARY_BONUS, overflow);
        return book;
    }

    private static void add(ListTag rewards, ItemStack stack) {
        if (stack.m_41619_()) return;
        // Items with no registry key are dropped, because every row needs an "Item" id.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_()); if (id == null) return;
        // A new stack merges into the first row that m_150942_ accepts, but only if all of it
        // fits. When it fits, both Count and the stored full stack are rewritten so the two stay
        // in sync. There is no partial top-up: 60 plus 10 with a limit of 64 starts a new row.
        for (Tag value : rewards) {
            CompoundTag row = (CompoundTag) value; ItemStack current = read(row);
            if (ItemStack.m_150942_(current, stack) && current.m_41613_() + stack.m_41613_() <= current.m_41741_()) {
                current.m_41769_(stack.m_41613_()); row.m_128405_("Count", current.m_41613_()); row.m_128365_(COMPLETE_STACK, current.m_41739_(new CompoundTag())); return;
            }
        }
        // Each m_41620_ call takes the part out of stack, so the loop ends once the stack reports
        // empty. For example, 70 items with a limit of 64 become rows of 64 and 6.
        while (!stack.m_41619_()) {
            ItemStack part = stack.m_41620_(Math.min(stack.m_41613_(), stack.m_41741_()));
            CompoundTag row = new CompoundTag();
            row.m_128359_("Item", id.toString()); row.m_128405_("Count", part.m_41613_());
            row.m_128365_(COMPLETE_STACK, part.m_41739_(new CompoundTag()));
            rewards.add(row);
        }
    }

    /**
     * The full serialized stack is kept so that tags such as the legendary bonus and the book's
     * enchantments survive the round trip.
     */
    private static final String COMPLETE_STACK = "Stack";
    private static final String LEGENDARY_BONUS = "TojiLegendaryEnchantmentBonus";

    private static ItemStack read(CompoundTag row) {
        // The full stack is preferred. If it is absent, the stack is rebuilt from "Item" and
        // "Count". An unknown id gives f_41583_, and a negative count becomes 0.
        if (row.m_128425_(COMPLETE_STACK, Tag.TAG_COMPOUND)) return ItemStack.m_41712_(row.m_128469_(COMPLETE_STACK));
        ResourceLocation id = ResourceLocation.m_135820_(row.m_128461_("Item"));
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        return item == null ? ItemStack.f_41583_ : new ItemStack(item, Math.max(0, row.m_128451_("Count")));
    }

    public static void give(ServerPlayer player, ListTag rewards) {
        for (Tag value : rewards) {
            ItemStack stack = read((CompoundTag) value);
            // Whatever the inventory's m_36054_ call refuses is passed to m_36176_ instead.
            if (!stack.m_41619_() && !player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
        }
    }

    public static void preview(QuestBoard.Row row, ListTag rewards) {
        for (Tag value : rewards) {
            ItemStack stack = read((CompoundTag) value);
            if (!stack.m_41619_()) row.reward(stack);
        }
    }

    @SubscribeEvent
    public static void applyLegendaryQuestBook(AnvilUpdateEvent event) {
        ItemStack left = event.getLeft(); ItemStack right = event.getRight();
        // The handler acts only on a single left item, a tagged f_42690_ on the right, and an
        // output that is still empty.
        if (left.m_41619_() || left.m_41613_() != 1 || !right.m_150930_(Items.f_42690_) || !right.m_41782_() || !event.getOutput().m_41619_()) return;
        // The bonuses are clamped to 0..2. If neither item carries one, the anvil is left to its
        // default handling.
        int riftBonus = Math.max(0, Math.min(2, right.m_41783_().m_128451_(LEGENDARY_BONUS)));
        int oldBonus = left.m_150930_(Items.f_42690_) && left.m_41782_() ? Math.max(0, Math.min(2, left.m_41783_().m_128451_(LEGENDARY_BONUS))) : 0;
        if (riftBonus == 0 && oldBonus == 0) return;
        if (!left.m_150930_(Items.f_42690_) && !left.isBookEnchantable(right)) return;

        Map<Enchantment, Integer> offered = EnchantmentHelper.m_44831_(right);
        LinkedHashMap<Enchantment, Integer> result = new LinkedHashMap<>(EnchantmentHelper.m_44831_(left));
        int baseCost = 0;
        boolean changed = false;
        for (Map.Entry<Enchantment, Integer> offer : offered.entrySet()) {
            Enchantment enchantment = offer.getKey();
            // An offer counts as compatible if the left item is also the book item, if m_6081_
            // accepts it, or if the player's m_150110_().f_35937_ flag is set.
            boolean compatible = left.m_150930_(Items.f_42690_)
                || enchantment.m_6081_(left)
                || (event.getPlayer() != null && event.getPlayer().m_150110_().f_35937_);
            for (Enchantment existing : result.keySet()) {
                if (existing != enchantment && !enchantment.m_44695_(existing)) {
                    compatible = false;
                    // Each conflicting enchantment already present adds 1 to the cost, even when
                    // the offer is then skipped.
                    baseCost++;
                }
            }
            if (!compatible) continue;
            int before = result.getOrDefault(enchantment, 0);
            // For example, an OVERLEVEL entry with m_6586_() of 5 and a bonus of 2 has capacity 7.
            // Existing 6 plus an offered 6 becomes 7, existing 3 plus an offered 7 becomes 7, and
            // existing 7 plus an offered 7 is skipped.
            int capacity = enchantment.m_6586_() + (OVERLEVEL.contains(enchantment) ? riftBonus : 0);
            int requested = Math.min(offer.getValue(), capacity);
            int after = Math.max(before, requested);
            if (before == requested && before < capacity) after = before + 1;
            if (after <= before) continue;
            result.put(enchantment, after);
            changed = true;
            // Cost scales with the rarity weight times the new level, so VERY_RARE at level 7 adds
            // 28.
            baseCost += switch (enchantment.m_44699_()) {
                case COMMON, UNCOMMON -> 1;
                case RARE -> 2;
                case VERY_RARE -> 4;
            } * after;
        }
        // Cancelling here means a tagged book that adds nothing yields no anvil result.
        if (!changed) { event.setCanceled(true); return; }
        ItemStack output = left.m_41777_(); EnchantmentHelper.m_44865_(result, output);
        if (output.m_150930_(Items.f_42690_))
            output.m_41784_().m_128405_(LEGENDARY_BONUS, Math.max(riftBonus, oldBonus));
        String name = event.getName();
        if (name != null) {
            if (name.isBlank()) {
                // A blank name removes an existing custom name. Either a removal or a rename adds
                // 1 to the cost.
                if (output.m_41788_()) { output.m_41787_(); baseCost++; }
            } else if (!name.equals(output.m_41786_().getString())) {
                output.m_41714_(Component.m_237113_(name));
                baseCost++;
            }
        }
        // The new m_41742_ value is twice the larger input value plus 1, capped at 39. So 3 gives
        // 7, and 20 gives 39.
        output.m_41742_(Math.min(39, Math.max(left.m_41610_(), right.m_41610_()) * 2 + 1));
        event.setOutput(output);
        event.setMaterialCost(1);
        // The final cost adds baseCost to the event's current cost and is clamped to 1..39.
        event.setCost(Math.max(1, Math.min(39, event.getCost() + baseCost)));
    }

    private QuestRewards() {}
}
