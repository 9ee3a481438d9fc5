// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item;

import com.google.common.collect.Multimap;
import java.util.Objects;
import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.tags.ITagManager;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        // The game also writes Damage 0 into the tag of a new stack of a damageable item; this
        // stub leaves the tag null, so such a stack has no tag until it is worn or named.
        this.count = count;
    }

    public static ItemStack m_41712_(CompoundTag saved) {
        ResourceLocation id = ResourceLocation.m_135820_(saved.m_128461_("id"));
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null) return f_41583_;
        ItemStack stack = new ItemStack(item, saved.m_128445_("Count"));
        if (saved.m_128425_("tag", 10)) stack.tag = saved.m_128469_("tag").m_6426_();
        return stack;
    }

    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) count);
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    public boolean m_41619_() {
        return item == null || item == Items.f_41852_ || count <= 0;
    }

    public boolean isEmpty() {
        return m_41619_();
    }

    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    public boolean is(Item other) {
        return m_150930_(other);
    }

    public boolean m_204117_(TagKey<Item> key) {
        ITagManager<Item> tags = ForgeRegistries.ITEMS.tags();
        return tags != null && tags.getTag(key).contains(m_41720_());
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    public void m_41774_(int amount) {
        m_41764_(count - amount);
    }

    public void shrink(int amount) {
        m_41774_(amount);
    }

    public int m_41741_() {
        return m_41720_().m_41459_();
    }

    public boolean m_41753_() {
        return m_41741_() > 1 && (!m_41763_() || !m_41768_());
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    public ItemStack copy() {
        return m_41777_();
    }

    public ItemStack m_255036_(int count) {
        if (m_41619_()) return f_41583_;
        ItemStack copy = m_41777_();
        copy.m_41764_(count);
        return copy;
    }

    /** Takes up to amount items off this stack into a new one. */
    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack part = m_255036_(taken);
        m_41774_(taken);
        return part;
    }

    // Tag.

    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void m_41751_(CompoundTag tag) {
        this.tag = tag;
    }

    public CompoundTag m_41698_(String key) {
        if (tag == null || !tag.m_128425_(key, 10)) {
            CompoundTag child = new CompoundTag();
            m_41700_(key, child);
            return child;
        }
        return tag.m_128469_(key);
    }

    public CompoundTag m_41737_(String key) {
        return tag != null && tag.m_128425_(key, 10) ? tag.m_128469_(key) : null;
    }

    public void m_41700_(String key, Tag value) {
        m_41784_().m_128365_(key, value);
    }

    public void m_41749_(String key) {
        if (tag == null) return;
        tag.m_128473_(key);
        if (tag.m_128456_()) tag = null;
    }

    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return a.m_150930_(b.m_41720_()) && (a.m_41619_() && b.m_41619_() || Objects.equals(a.tag, b.tag));
    }

    public static boolean m_41656_(ItemStack a, ItemStack b) {
        return a.m_150930_(b.m_41720_());
    }

    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a.m_41619_() && b.m_41619_()) return true;
        return a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }

    // Damage.

    public boolean m_41763_() {
        return !m_41619_() && m_41720_().m_41462_() > 0 && (tag == null || !tag.m_128471_("Unbreakable"));
    }

    public boolean m_41768_() {
        return m_41763_() && m_41773_() > 0;
    }

    public int m_41773_() {
        return tag == null ? 0 : tag.m_128451_("Damage");
    }

    public void m_41721_(int damage) {
        m_41784_().m_128405_("Damage", Math.max(0, damage));
    }

    public int m_41776_() {
        return m_41720_().m_41462_();
    }

    /** Wears the stack down; a stack worn through is used up and onBroken runs. */
    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBroken) {
        // The game skips this on the client and for creative players, lets Unbreaking cancel some
        // of the damage and counts a broken item in the player's stats; this stub does none of
        // these.
        if (!m_41763_()) return;
        amount = m_41720_().damageItem(this, amount, entity, onBroken);
        if (amount <= 0) return;
        int damage = m_41773_() + amount;
        m_41721_(damage);
        if (damage >= m_41776_()) {
            onBroken.accept(entity);
            m_41774_(1);
            m_41721_(0);
        }
    }

    // Repair cost and name.

    public int m_41610_() {
        return tag != null && tag.m_128425_("RepairCost", 3) ? tag.m_128451_("RepairCost") : 0;
    }

    public void m_41742_(int cost) {
        m_41784_().m_128405_("RepairCost", cost);
    }

    public boolean m_41788_() {
        CompoundTag display = m_41737_("display");
        return display != null && display.m_128425_("Name", 8);
    }

    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41698_("display");
        if (name == null) display.m_128473_("Name");
        else display.m_128359_("Name", Component.Serializer.m_130703_(name));
        return this;
    }

    public void m_41787_() {
        CompoundTag display = m_41737_("display");
        if (display == null) return;
        display.m_128473_("Name");
        if (display.m_128456_()) m_41749_("display");
    }

    public Component m_41786_() {
        CompoundTag display = m_41737_("display");
        if (display != null && display.m_128425_("Name", 8)) {
            Component name = Component.Serializer.m_130701_(display.m_128461_("Name"));
            if (name != null) return name;
        }
        return m_41720_().m_7626_(this);
    }

    // Enchantments.

    public ListTag m_41785_() {
        return tag != null ? tag.m_128437_("Enchantments", 10) : new ListTag();
    }

    public boolean m_41793_() {
        return tag != null && tag.m_128425_("Enchantments", 9) && !m_41785_().isEmpty();
    }

    // Use: the host's hand actions run through the stack to its item.

    public InteractionResultHolder<ItemStack> m_41682_(Level level, Player player, InteractionHand hand) {
        return m_41720_().m_7203_(level, player, hand);
    }

    public InteractionResult m_41661_(UseOnContext context) {
        // The game also refuses a use that adventure-mode place rules forbid, runs Forge's
        // placement hook and counts the use in stats; this only hands the context to the item.
        return m_41720_().m_6225_(context);
    }

    /** One tick of holding the use; remaining counts down from the use duration. */
    public void m_41731_(Level level, LivingEntity user, int remaining) {
        m_41720_().m_5929_(level, user, this, remaining);
    }

    public ItemStack m_41671_(Level level, LivingEntity user) {
        return m_41720_().m_5922_(this, level, user);
    }

    public void m_41674_(Level level, LivingEntity user, int remaining) {
        m_41720_().m_5551_(this, level, user, remaining);
    }

    public int m_41779_() {
        return m_41720_().m_8105_(this);
    }

    public void m_41666_(Level level, Entity entity, int slot, boolean selected) {
        if (!m_41619_()) m_41720_().m_6883_(this, level, entity, slot, selected);
    }

    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) {
        // The game first reads modifiers written under AttributeModifiers in the tag and lets
        // Forge's event change them; here only the item's own modifiers count.
        return m_41720_().getAttributeModifiers(slot, this);
    }

    // Forge.

    public boolean canEquip(EquipmentSlot slot, Entity entity) {
        return m_41720_().canEquip(this, slot, entity);
    }

    public boolean isBookEnchantable(ItemStack book) {
        return m_41720_().isBookEnchantable(this, book);
    }

    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        // Always empty here; the game returns a capability that a provider attached to the stack,
        // if any.
        return LazyOptional.empty();
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
