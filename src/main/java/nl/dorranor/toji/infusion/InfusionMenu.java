/*
 * Runs the two-slot infusion table: a weapon slot and a reagent slot above the player's 27 storage
 * and 9 hotbar slots. Each change to the input container runs the menu's change handler. On the
 * server, that handler clears any pending confirmation, and it then sets the table block's SOCKET
 * property from the reagent. state() classifies the current pair, and preview() and the infuse
 * button both act on that result. Infusing over a different infusion needs two presses: the first
 * press only sets the armed data slot to 1.
 */
package nl.dorranor.toji.infusion;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import nl.dorranor.toji.kit.KitInventory;

/**
 * The infusion table. Two slots: the weapon and the reagent. The infusion is shown on a live
 * preview before it is committed; replacing an existing infusion arms a pending confirmation
 * on the first press and commits on the second.
 */
public final class InfusionMenu extends AbstractContainerMenu {

    /**
     * These container indices are also the menu slot indices, because the two input slots are
     * added first; the quick-move ranges below rely on that.
     */
    public static final int TOOL = 0;
    public static final int MATERIAL = 1;

    /**
     * Any other button id is refused by the button handler.
     */
    public static final int BUTTON_INFUSE = 0;
    public static final int BUTTON_CLEANSE = 1;

    /**
     * state() returns these in a fixed check order. Ownership is tested before the reagent, so a
     * foreign weapon reports NOT_OWNER even with no reagent in.
     */
    public enum State {
        /** No infusable weapon slotted. */
        EMPTY,
        /** Weapon slotted, no reagent yet. */
        NEED_MATERIAL,
        /** Clean weapon plus a reagent; infuse is available. */
        READY,
        /** Already carries this exact infusion. */
        SAME,
        /** Carries another infusion; infusing replaces it. */
        REPLACE,
        /** Someone else's weapon. */
        NOT_OWNER
    }

    /**
     * The container's change notice is forwarded to the menu's handler. Every insert, removal or
     * count change therefore re-lights the socket and, on the server, drops a pending replace.
     */
    private final Container input = new SimpleContainer(2) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            InfusionMenu.this.m_6199_(this);
        }
    };

    private final ContainerLevelAccess access;
    private final Player player;
    /** 0 idle, 1 a single click waiting for confirmation. */
    private final DataSlot armed = DataSlot.m_39401_();

    public InfusionMenu(int id, Inventory inventory) {
        this(id, inventory, ContainerLevelAccess.f_39287_);
    }

    public InfusionMenu(int id, Inventory inventory, ContainerLevelAccess level) {
        super(Infusions.MENU.get(), id);
        this.access = level;
        this.player = inventory.f_35978_;

        // Weapon slot: only infusable weapons.
        m_38897_(new Slot(this.input, TOOL, 16, 22) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return InfusionData.infusable(stack);
            }

            // Holding one weapon means each infusion changes exactly one item.
            @Override
            public int m_6641_() {
                return 1;
            }
        });
        // Reagent slot: materials only.
        m_38897_(new Slot(this.input, MATERIAL, 16, 48) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return InfusionType.byItem(stack) != null;
            }
        });

        // Storage uses inventory indices 9 to 35, which become menu slots 2 to 28. For example,
        // row 1, column 4 is inventory index 22, drawn at (80, 158).
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 140 + row * 18));
            }
        }
        // Hotbar inventory indices 0 to 8 become menu slots 29 to 37.
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, 8 + col * 18, 198));
        }

        // Registered with the menu so that armed() on the screen side reads the value the server
        // sets.
        m_38895_(this.armed);
    }

    public ItemStack tool() {
        return this.input.m_8020_(TOOL);
    }

    public ItemStack material() {
        return this.input.m_8020_(MATERIAL);
    }

    public InfusionType materialType() {
        return InfusionType.byItem(material());
    }

    public boolean armed() {
        return this.armed.m_6501_() == 1;
    }

    /** What the table should do with the current pair; the screen and the server agree on this. */
    public State state() {
        // Example: an owned weapon already carrying type A gives SAME with an A reagent and
        // REPLACE with a B reagent. A clean owned weapon with any reagent gives READY.
        ItemStack tool = tool();
        if (!InfusionData.infusable(tool)) {
            return State.EMPTY;
        }
        if (!InfusionData.ownedBy(tool, this.player)) {
            return State.NOT_OWNER;
        }
        InfusionType material = materialType();
        if (material == null) {
            return State.NEED_MATERIAL;
        }
        InfusionType current = InfusionData.get(tool);
        if (current == material) {
            return State.SAME;
        }
        return current == null ? State.READY : State.REPLACE;
    }

    /** The infused copy shown live before commitment. */
    public ItemStack preview() {
        State state = state();
        if (state != State.READY && state != State.REPLACE) {
            // Outside READY and REPLACE, this returns the slot's own stack rather than a copy.
            return tool();
        }
        // The copy keeps the slotted weapon unchanged until infuse commits.
        ItemStack preview = tool().m_41777_();
        InfusionData.set(preview, materialType());
        return preview;
    }

    @Override
    public void m_6199_(Container inventory) {
        super.m_6199_(inventory);
        // Only the server resets the flag, and the client sees it through the data slot. Any input
        // change therefore cancels a half-confirmed replace.
        if (!this.player.m_9236_().f_46443_) {
            this.armed.m_6422_(0);
        }
        // Socket 0 means no reagent. Otherwise it is the reagent type's index, so a reagent whose
        // type index is 2 sets SOCKET to 2.
        int socket = 0;
        InfusionType material = materialType();
        if (material != null) {
            socket = material.index();
        }
        // Light the matching socket while a reagent is in.
        final int sockets = socket;
        // The block state is written only when the socket value differs, so unchanged reagents
        // cause no block update.
        this.access.m_39292_((level, pos) -> {
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_() instanceof InfusionTableBlock
                    && state.m_61143_(InfusionTableBlock.SOCKET) != sockets) {
                level.m_7731_(pos, state.m_61124_(InfusionTableBlock.SOCKET, sockets), 3);
            }
        });
    }

    @Override
    public boolean m_6366_(Player clicker, int id) {
        if (id == BUTTON_INFUSE) {
            return infuse(clicker);
        }
        if (id == BUTTON_CLEANSE) {
            return cleanse(clicker);
        }
        return false;
    }

    private boolean infuse(Player clicker) {
        State state = state();
        // An unarmed REPLACE press stops here and reports the click as handled without changing
        // the weapon. The next press finds armed at 1 and falls through to the commit.
        if (state == State.REPLACE && this.armed.m_6501_() == 0) {
            // First click only arms the overwrite: replacing is allowed, silently is not.
            this.armed.m_6422_(1);
            return true;
        }
        // SAME, NEED_MATERIAL, EMPTY and NOT_OWNER all refuse. NOT_OWNER was judged against the
        // menu's player, not the clicker.
        if (state != State.READY && state != State.REPLACE) {
            return false;
        }
        // The type is read before the reagent shrinks, because shrinking the last reagent would
        // leave materialType() null.
        InfusionType type = materialType();
        ItemStack tool = tool();
        // The infusion is written onto the slotted stack itself, so it lands on the weapon in the
        // table.
        InfusionData.set(tool, type);
        // Consumes one reagent per infusion.
        material().m_41774_(1);
        // The flag is disarmed and the container notified, so the socket follows the remaining
        // reagent, or drops to 0 if none is left.
        this.armed.m_6422_(0);
        this.input.m_6596_();

        // World effects, the message and the kit snapshot run only for a server player. The ritual
        // receives a copy of the weapon.
        if (clicker instanceof ServerPlayer server) {
            this.access.m_39292_((level, pos) -> {
                InfusionWorld.ritual((ServerLevel) level, pos, type, tool.m_41777_());
                level.m_5594_(null, pos, SoundEvents.f_11739_, SoundSource.BLOCKS, 1.0F, 0.8F);
                level.m_5594_(null, pos, SoundEvents.f_12376_, SoundSource.BLOCKS, 0.8F, 1.3F);
            });
            server.m_5661_(Component.m_237110_("infusion.tojisurvival.done",
                    tool.m_41786_(), type.bossName()).m_130938_(s -> s.m_178520_(type.textColor)),
                    true);
            KitInventory.snapshot(server);
        }
        m_38946_();
        return true;
    }

    private boolean cleanse(Player clicker) {
        ItemStack tool = tool();
        // Cleansing needs no reagent and no confirmation. Ownership is checked against the clicker
        // here.
        if (InfusionData.get(tool) == null || !InfusionData.ownedBy(tool, clicker)) {
            return false;
        }
        InfusionData.clear(tool);
        this.armed.m_6422_(0);
        this.input.m_6596_();
        if (clicker instanceof ServerPlayer server) {
            this.access.m_39292_((level, pos) ->
                    level.m_5594_(null, pos, SoundEvents.f_11998_, SoundSource.BLOCKS, 0.8F, 0.9F));
            server.m_5661_(Component.m_237115_("infusion.tojisurvival.cleansed")
                    .m_130940_(ChatFormatting.GRAY), true);
            KitInventory.snapshot(server);
        }
        m_38946_();
        return true;
    }

    @Override
    public void m_6877_(Player who) {
        super.m_6877_(who);
        // The socket returns to 0 whatever reagent is left.
        this.access.m_39292_((level, pos) -> {
            m_150411_(who, this.input);
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_() instanceof InfusionTableBlock
                    && state.m_61143_(InfusionTableBlock.SOCKET) != 0) {
                level.m_7731_(pos, state.m_61124_(InfusionTableBlock.SOCKET, 0), 3);
            }
        });
    }

    @Override
    public boolean m_6875_(Player who) {
        return m_38889_(this.access, who, Infusions.TABLE.get());
    }

    @Override
    public ItemStack m_7648_(Player who, int index) {
        // Input items go to player slots 2 to 37, filled from the end. A player stack goes to the
        // weapon slot if it is infusable and that slot is empty, else to the reagent slot if it is
        // a reagent, else across between storage and hotbar.
        Slot from = this.f_38839_.get(index);
        if (!from.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = from.m_7993_();
        ItemStack copy = stack.m_41777_();
        if (index < 2) {
            if (!m_38903_(stack, 2, 38, true)) {
                return ItemStack.f_41583_;
            }
        } else if (InfusionData.infusable(stack) && !this.f_38839_.get(TOOL).m_6657_()) {
            if (!m_38903_(stack, TOOL, TOOL + 1, false)) {
                return ItemStack.f_41583_;
            }
        } else if (InfusionType.byItem(stack) != null) {
            if (!m_38903_(stack, MATERIAL, MATERIAL + 1, false)) {
                return ItemStack.f_41583_;
            }
        } else if (index < 29) {
            if (!m_38903_(stack, 29, 38, false)) {
                return ItemStack.f_41583_;
            }
        } else {
            if (!m_38903_(stack, 2, 29, false)) {
                return ItemStack.f_41583_;
            }
        }
        if (stack.m_41619_()) {
            from.m_5852_(ItemStack.f_41583_);
        } else {
            from.m_6654_();
        }
        // An unchanged count against the earlier copy means nothing moved, so an empty stack is
        // returned.
        if (stack.m_41613_() == copy.m_41613_()) {
            return ItemStack.f_41583_;
        }
        from.m_142406_(who, stack);
        return copy;
    }
}
