/*
 * Backs the companion's inventory screen with three layouts, picked by mode: 0 is six equipment
 * slots plus a 3x3 storage grid, 1 is one page of up to 18 Curios entries, and 2 is four cosmetic
 * armour slots. On the server the menu binds live containers on the SorcerHead; on the client, or
 * when no companion is found, it binds plain SimpleContainers of the same size, so both sides
 * build the same slot indices. The player's 27 inventory slots and 9 hotbar slots always follow
 * the companion slots. Mode or page changes never alter this menu: the button handler reopens a
 * new menu through the companion, and closing notifies RoxxyInteraction.
 */
package nl.dorranor.toji.village;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.fml.ModList;

import nl.dorranor.toji.TojiContent;

public final class IsaInventoryMenu extends AbstractContainerMenu {
    /**
     * Order matters: indices 0-3 are the armour slots and 4-5 the hands, and both the slot layout
     * and quick-move use these positions.
     */
    private static final EquipmentSlot[] EQUIPMENT = {
        EquipmentSlot.HEAD,
        EquipmentSlot.CHEST,
        EquipmentSlot.LEGS,
        EquipmentSlot.FEET,
        EquipmentSlot.MAINHAND,
        EquipmentSlot.OFFHAND
    };

    private final SorcererHead isa;
    public final int mode;
    public final int page;
    private final java.util.List<RoxxyCurios.Entry> entries;
    /**
     * Number of slots added before the player inventory: 15 in mode 0, the visible entry count (at
     * most 18) in mode 1, 4 in mode 2, and 0 for any other mode.
     */
    private int companionSlots;

    /**
     * Pages hold 18 entries each, and both bounds are clamped to the list size; with 40 entries,
     * page 2 gives subList(36, 40), and a page past the end gives an empty list.
     */
    public java.util.List<RoxxyCurios.Entry> visibleCurios() {
        return entries.subList(Math.min(entries.size(), page * 18),
                Math.min(entries.size(), (page + 1) * 18));
    }

    public boolean hasNextPage() {
        // With 40 entries, page 1 checks 36 < 40 and returns true, while page 2 checks 54 < 40 and
        // returns false.
        return (page + 1) * 18 < entries.size();
    }

    public SorcererHead companion() {
        return isa;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // Runs only on the server and only when a companion was bound, pairing the open
        // notification from the constructor.
        if (isa != null && player instanceof ServerPlayer server) {
            RoxxyInteraction.inventoryClosed(isa, server);
        }
    }

    private record Opening(SorcererHead npc, int mode, int page, java.util.List<RoxxyCurios.Entry> entries) {
    }

    /**
     * Fields are read in a fixed order (entity id, mode, page, count, then a string of at most 64
     * characters and an int for each entry), so the sender must write them in the same order.
     */
    private static Opening read(Inventory player, FriendlyByteBuf data) {
        var entity = player.f_35978_.m_9236_().m_6815_(data.m_130242_());
        int mode = data.m_130242_(), page = data.m_130242_(), count = data.m_130242_();
        // Caps the entry count before anything is allocated; a negative count or one above 512
        // aborts the whole opening.
        if (count < 0 || count > 512) {
            throw new IllegalArgumentException("Invalid Curios layout");
        }
        var entries = new java.util.ArrayList<RoxxyCurios.Entry>();
        for (int i = 0; i < count; i++) {
            entries.add(new RoxxyCurios.Entry(data.m_130136_(64), data.m_130242_()));
        }
        // An id that does not resolve to a SorcererHead gives a null companion, and the
        // constructor then falls back to SimpleContainers.
        return new Opening(entity instanceof SorcererHead npc ? npc : null, mode, page, entries);
    }

    public IsaInventoryMenu(int id, Inventory player, FriendlyByteBuf data) {
        this(id, player, read(player, data));
    }

    private IsaInventoryMenu(int id, Inventory player, Opening o) {
        this(id, player, o.npc, o.mode, o.page, o.entries);
    }

    public IsaInventoryMenu(int id, Inventory player, SorcererHead isa) {
        this(id, player, isa, 0, 0);
    }

    public IsaInventoryMenu(int id, Inventory player, SorcererHead isa, int mode, int page) {
        // Without a companion the Curios list is empty, so mode 1 gets no slots.
        this(id, player, isa, mode, page, isa == null ? java.util.List.of() : RoxxyCurios.entries(isa));
    }

    private IsaInventoryMenu(int id, Inventory player, SorcererHead isa, int mode, int page,
                             java.util.List<RoxxyCurios.Entry> entries) {
        super(TojiContent.ISA_INVENTORY.get(), id);
        this.isa = isa;
        this.mode = mode;
        // copyOf keeps this menu independent of the caller's list and rejects null entries.
        this.entries = java.util.List.copyOf(entries);
        // Clamps page to 0..last page: 40 entries give (39)/18 = 2, and 0 entries give (-1)/18 = 0
        // because integer division truncates.
        this.page = Math.max(0, Math.min(page, Math.max(0, (entries.size() - 1) / 18)));
        if (isa != null && player.f_35978_ instanceof ServerPlayer server) {
            RoxxyInteraction.inventory(isa, server);
        }
        if (mode == 0) {
            // The Equipment wrapper reads and writes the companion's worn items directly, so
            // nothing needs copying back when the menu closes.
            var gear = isa == null ? new SimpleContainer(6) : new Equipment(isa);
            for (int i = 0; i < 6; i++) {
                var equipment = EQUIPMENT[i];
                // Armour slots stack in a column at x 14 (y 20, 38, 56, 74), and the hands sit at
                // x 49 with y 31 and 58.
                int x = i < 4 ? 14 : 49;
                int y = i < 4 ? 20 + i * 18 : 31 + (i - 4) * 27;
                m_38897_(new Slot(gear, i, x, y) {
                    @Override
                    public boolean m_5857_(ItemStack stack) {
                        // Hand slots accept any stack. Armour slots defer to canEquip on the
                        // companion, or to the Mob's preferred slot when there is no companion.
                        return equipment.m_20743_() == EquipmentSlot.Type.HAND
                                || isa != null && stack.canEquip(equipment, isa)
                                || isa == null && Mob.m_147233_(stack) == equipment;
                    }

                    @Override
                    public int m_6641_() {
                        // Armour slots hold a single item; hand slots keep the default limit.
                        return equipment.m_20743_() == EquipmentSlot.Type.ARMOR ? 1 : super.m_6641_();
                    }

                    @Override
                    public boolean m_8010_(Player player) {
                        // A weapon that is still in flight can never be taken. Otherwise, for a
                        // player who fails m_7500_, an armour item that passes the
                        // EnchantmentHelper check stays in its slot.
                        return !CompanionWeaponProjectile.flying(m_7993_()) && super.m_8010_(player)
                                && (player.m_7500_() || !EnchantmentHelper.m_44920_(m_7993_())
                                || equipment.m_20743_() != EquipmentSlot.Type.ARMOR);
                    }
                });
            }
            var storage = isa == null ? new SimpleContainer(9) : isa.storage();
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    m_38897_(new Slot(storage, row * 3 + col, 101 + col * 18, 22 + row * 18));
                }
            }
        } else if (mode == 1) {
            var visible = visibleCurios();
            var dummy = new SimpleContainer(visible.size());
            for (int i = 0; i < visible.size(); i++) {
                int x = 8 + i % 9 * 18, y = 34 + i / 9 * 30;
                // The client only needs placeholder slots; the server binds the real Curios slots
                m_38897_(player.f_35978_.m_9236_().f_46443_
                        ? new Slot(dummy, i, x, y) : RoxxyCurios.slot(isa, visible.get(i), x, y));
            }
        } else if (mode == 2) {
            var cosmetics = isa == null ? new SimpleContainer(4) : new Cosmetic(isa);
            for (int i = 0; i < 4; i++) {
                var equip = EQUIPMENT[i];
                m_38897_(new Slot(cosmetics, i, 40 + i * 24, 44) {
                    @Override
                    public boolean m_5857_(ItemStack stack) {
                        return isa != null ? stack.canEquip(equip, isa) : Mob.m_147233_(stack) == equip;
                    }

                    @Override
                    public int m_6641_() {
                        return 1;
                    }
                });
            }
        }
        // Must be taken before the player slots are added, because quick-move uses it to split the
        // companion slots from the player's.
        companionSlots = f_38839_.size();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(player, col + row * 9 + 9, 8 + col * 18, 104 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(player, col, 8 + col * 18, 162));
        }
    }

    @Override
    public boolean m_6875_(Player player) {
        // The client always answers true. The server requires a living companion in the same
        // level, hired by this player's UUID, with a distance value of at most 64.
        return player.m_9236_().f_46443_ || isa != null && isa.m_6084_() && isa.m_9236_() == player.m_9236_()
                && player.m_20148_().equals(IsaCompanion.hirer(isa)) && player.m_20280_(isa) <= 64;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Also re-checks validity, so a shift-click does nothing once the hirer or the range
        // condition no longer holds.
        if (index < 0 || index >= f_38839_.size() || !m_6875_(player)) {
            return ItemStack.f_41583_;
        }
        var slot = f_38839_.get(index);
        if (!slot.m_6657_() || !slot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        var stack = slot.m_7993_();
        var copy = stack.m_41777_();
        if (index < companionSlots) {
            // Companion items go into the player slots, filling from the end of that range.
            if (!m_38903_(stack, companionSlots, f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
        } else if (mode != 0) {
            boolean moved = false;
            for (int i = 0; i < companionSlots; i++) {
                if (f_38839_.get(i).m_5857_(stack) && m_38903_(stack, i, i + 1, false)) {
                    moved = true;
                    break;
                }
            }
            if (!moved) {
                return ItemStack.f_41583_;
            }
        } else {
            var preferred = Mob.m_147233_(stack);
            int equip = -1;
            // EQUIPMENT has no duplicates, so at most one index matches.
            for (int i = 0; i < EQUIPMENT.length; i++) {
                if (EQUIPMENT[i] == preferred) {
                    equip = i;
                }
            }

            // Armour and weapons go to their empty equipment slot, everything else to the storage grid
            if (equip >= 0 && f_38839_.get(equip).m_5857_(stack) && !f_38839_.get(equip).m_6657_()
                    && (preferred.m_20743_() == EquipmentSlot.Type.ARMOR
                    || stack.m_41720_() instanceof SwordItem
                    || stack.m_41720_() instanceof TieredItem
                    || stack.m_41720_() instanceof ProjectileWeaponItem
                    || stack.m_150930_(Items.f_42740_))) {
                if (!m_38903_(stack, equip, equip + 1, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (!m_38903_(stack, 6, 15, false)) {
                return ItemStack.f_41583_;
            }
        }
        if (stack.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        // An unchanged count means nothing moved, so empty is returned and the shift-click loop
        // stops.
        if (stack.m_41613_() == copy.m_41613_()) {
            return ItemStack.f_41583_;
        }

        slot.m_142406_(player, stack);
        return copy;
    }

    @Override
    public boolean m_6366_(Player player, int button) {
        // Clicks are handled only on the server and only while the menu is still valid, which also
        // guarantees a non-null companion for the reopen below.
        if (!(player instanceof ServerPlayer server) || !m_6875_(player)) {
            return false;
        }

        // Buttons 0-2 switch mode, 100 and 101 flip the Curios page
        int nextMode = mode, nextPage = page;
        if (button >= 0 && button <= 2) {
            nextMode = button;
            nextPage = 0;
        } else if (button == 100) {
            nextPage = Math.max(0, page - 1);
        } else if (button == 101 && hasNextPage()) {
            nextPage++;
        } else {
            return false;
        }
        // Mode 2 needs the mod with this id to be loaded; otherwise the button is refused.
        if (nextMode == 2 && !ModList.get().isLoaded("cosmeticarmorreworked")) {
            return false;
        }
        // Reopens a fresh menu with the new mode and page rather than changing this one, because
        // mode and page are final and decide the slot layout.
        return isa.openInventory(server, nextMode, nextPage);
    }

    /**
     * Holds copies of the four cosmetic stacks and writes all four back to the companion whenever
     * the container changes.
     */
    private static final class Cosmetic extends SimpleContainer {
        private final SorcererHead npc;

        Cosmetic(SorcererHead npc) {
            super(4);
            for (int i = 0; i < 4; i++) {
                // Uses the super setter while npc is still null; the null check in the change
                // handler keeps any change callback fired here from writing back.
                super.m_6836_(i, npc.cosmetic(i).m_41777_());
            }
            this.npc = npc;
        }

        @Override
        public void m_6596_() {
            super.m_6596_();
            if (npc != null) {
                for (int i = 0; i < 4; i++) {
                    npc.cosmetic(i, m_8020_(i));
                }
            }
        }
    }

    /**
     * A live view of the companion's six equipment slots in EQUIPMENT order, with no storage of
     * its own.
     */
    private static final class Equipment implements Container {
        private final SorcererHead isa;

        Equipment(SorcererHead isa) {
            this.isa = isa;
        }

        @Override
        public int m_6643_() {
            return 6;
        }

        @Override
        public boolean m_7983_() {
            for (var slot : EQUIPMENT) {
                if (!isa.m_6844_(slot).m_41619_()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public ItemStack m_8020_(int i) {
            // Out-of-range indices read as the empty stack instead of throwing.
            return i < 0 || i >= 6 ? ItemStack.f_41583_ : isa.m_6844_(EQUIPMENT[i]);
        }

        @Override
        public ItemStack m_7407_(int i, int count) {
            // Splits the requested count off the worn stack and writes the remainder back through
            // the setter, so the drop-chance write also runs.
            var stack = m_8020_(i);
            var removed = stack.m_41620_(count);
            m_6836_(i, stack);
            return removed;
        }

        @Override
        public ItemStack m_8016_(int i) {
            var stack = m_8020_(i);
            m_6836_(i, ItemStack.f_41583_);
            return stack;
        }

        @Override
        public void m_6836_(int i, ItemStack stack) {
            if (i < 0 || i >= 6) {
                return;
            }
            // Every write also passes 1.0F for that slot to m_21409_.
            isa.m_8061_(EQUIPMENT[i], stack);
            isa.m_21409_(EQUIPMENT[i], 1.0F);
        }

        @Override
        public void m_6596_() {
        }

        @Override
        public boolean m_6542_(Player player) {
            // Unlike the menu's own check, this one does not compare levels.
            return isa.m_6084_() && player.m_20148_().equals(IsaCompanion.hirer(isa))
                    && player.m_20280_(isa) <= 64;
        }

        @Override
        public void m_6211_() {
            for (int i = 0; i < 6; i++) {
                m_6836_(i, ItemStack.f_41583_);
            }
        }
    }
}
