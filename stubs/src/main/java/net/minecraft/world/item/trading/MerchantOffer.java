// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item.trading;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** One trade: what it costs, what it gives, and how often it may be used. */
public class MerchantOffer {
    private final ItemStack baseCostA;
    private final ItemStack costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;
    private int specialPriceDiff;
    private int demand;

    public MerchantOffer(CompoundTag tag) {
        this(ItemStack.m_41712_(tag.m_128469_("buy")), ItemStack.m_41712_(tag.m_128469_("buyB")),
                ItemStack.m_41712_(tag.m_128469_("sell")), tag.m_128451_("uses"), tag.m_128451_("maxUses"),
                tag.m_128451_("xp"), tag.m_128457_("priceMultiplier"));
        this.specialPriceDiff = tag.m_128451_("specialPrice");
        this.demand = tag.m_128451_("demand");
    }

    public MerchantOffer(ItemStack costA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, ItemStack.f_41583_, result, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(ItemStack costA, ItemStack costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, costB, result, 0, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(ItemStack costA, ItemStack costB, ItemStack result, int uses, int maxUses, int xp,
                         float priceMultiplier) {
        this.baseCostA = costA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    public ItemStack m_45352_() {
        return baseCostA;
    }

    /** The first cost after demand and the special price, between 1 and the stack size. */
    public ItemStack m_45358_() {
        int count = baseCostA.m_41613_();
        int extra = Math.max(0, (int) Math.floor(count * demand * priceMultiplier));
        ItemStack cost = baseCostA.m_41777_();
        cost.m_41764_(Math.max(1, Math.min(count + extra + specialPriceDiff, baseCostA.m_41741_())));
        return cost;
    }

    public int m_45371_() {
        return uses;
    }

    public ItemStack costB() {
        return costB;
    }

    public ItemStack result() {
        return result;
    }

    public boolean outOfStock() {
        return uses >= maxUses;
    }

    /** Whether the two payment stacks hold this offer's price (a cost of nothing wants its slot empty). */
    public boolean satisfiedBy(ItemStack a, ItemStack b) {
        return pays(a, m_45358_()) && pays(b, costB);
    }

    private static boolean pays(ItemStack paid, ItemStack cost) {
        return cost.m_41619_() ? paid.m_41619_() : paid.m_150930_(cost.m_41720_()) && paid.m_41613_() >= cost.m_41613_();
    }

    /** Takes the price off the payment stacks, when they hold it. */
    public boolean take(ItemStack a, ItemStack b) {
        if (!satisfiedBy(a, b)) return false;
        a.m_41774_(m_45358_().m_41613_());
        if (!costB.m_41619_()) b.m_41774_(costB.m_41613_());
        return true;
    }

    public void m_45372_() {
        this.uses = 0;
    }

    public void m_45374_() {
        this.uses++;
    }

    public int m_45375_() {
        return demand;
    }

    public float m_45378_() {
        return priceMultiplier;
    }

    public void m_45381_() {
        this.uses = this.maxUses;
    }

    public void m_45359_(int diff) {
        this.specialPriceDiff = diff;
    }

    public CompoundTag m_45384_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("buy", baseCostA.m_41739_(new CompoundTag()));
        tag.m_128365_("buyB", costB.m_41739_(new CompoundTag()));
        tag.m_128365_("sell", result.m_41739_(new CompoundTag()));
        tag.m_128405_("uses", uses);
        tag.m_128405_("maxUses", maxUses);
        tag.m_128405_("xp", xp);
        tag.m_128350_("priceMultiplier", priceMultiplier);
        tag.m_128405_("specialPrice", specialPriceDiff);
        tag.m_128405_("demand", demand);
        return tag;
    }
}
