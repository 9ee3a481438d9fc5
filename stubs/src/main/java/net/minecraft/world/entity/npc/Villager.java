// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.npc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class Villager extends AbstractVillager {
    /**
     * The novice trades of some professions, as the game's (those whose items the stand-in has): an item
     * and its count for an emerald, or an emerald for a count of an item; with their uses and xp.
     */
    private record Listing(String cost, int costCount, String result, int resultCount, int maxUses, int xp) {}

    private static final Map<String, List<Listing>> NOVICE = Map.of(
            "minecraft:farmer", List.of(new Listing("wheat", 20, "emerald", 1, 16, 2), new Listing("potato", 26, "emerald", 1, 16, 2),
                    new Listing("carrot", 22, "emerald", 1, 16, 2), new Listing("emerald", 1, "bread", 6, 16, 1)),
            "minecraft:librarian", List.of(new Listing("paper", 24, "emerald", 1, 16, 2)),
            "minecraft:cleric", List.of(new Listing("rotten_flesh", 32, "emerald", 1, 16, 2), new Listing("emerald", 1, "redstone", 2, 12, 1)),
            "minecraft:fisherman", List.of(new Listing("string", 20, "emerald", 1, 16, 2), new Listing("coal", 10, "emerald", 1, 16, 2)),
            "minecraft:fletcher", List.of(new Listing("stick", 32, "emerald", 1, 16, 2), new Listing("emerald", 1, "arrow", 16, 12, 1)));

    /** Its VillagerData: kind of village, profession and level. */
    private String type = "minecraft:plains";
    private String profession = "minecraft:none";
    private int level = 1;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    /** updateTrades: two of its profession's trades of its level, drawn at random. */
    @Override
    protected void m_7604_() {
        List<Listing> listings = new ArrayList<>(level == 1 ? NOVICE.getOrDefault(profession, List.of()) : List.of());
        for (int i = 0; i < 2 && !listings.isEmpty(); i++) {
            Listing l = listings.remove(m_217043_().m_188503_(listings.size()));
            m_6616_().add(new MerchantOffer(stack(l.cost(), l.costCount()), stack(l.result(), l.resultCount()), l.maxUses(), l.xp(), 0.05F));
        }
    }

    private static ItemStack stack(String id, int count) {
        return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(id)), count);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        CompoundTag data = new CompoundTag();
        data.m_128359_("type", type);
        data.m_128359_("profession", profession);
        data.m_128405_("level", level);
        tag.m_128365_("VillagerData", data);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        CompoundTag data = tag.m_128469_("VillagerData");
        if (data.m_128441_("type")) type = data.m_128461_("type");
        if (data.m_128441_("profession")) profession = data.m_128461_("profession");
        if (data.m_128441_("level")) level = Math.max(1, data.m_128451_("level"));
    }

    /** Prices drop back to base before a trade session; the mod's mixin adjusts them at TAIL. */
    private void updateSpecialPrices(Player player) {
        for (MerchantOffer offer : m_6616_()) offer.m_45359_(0);
    }

    private void startTrading(Player player) {
        updateSpecialPrices(player);
        m_7189_(player);
        m_45301_(player, m_5446_(), 1);
    }

    /** Right-click: an adult villager with offers opens its trades to the player. */
    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (!m_6084_() || m_7962_() != null || m_6162_()) return InteractionResult.PASS;
        if (!m_9236_().f_46443_ && !m_6616_().isEmpty()) startTrading(player);
        return InteractionResult.SUCCESS;
    }
}
