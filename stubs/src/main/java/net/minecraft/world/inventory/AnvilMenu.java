// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AnvilUpdateEvent;

/**
 * The anvil: two inputs and a result, which Forge's AnvilUpdateEvent works out; taking the result
 * costs its levels (not in creative) and uses up the inputs. The stand-in has no vanilla repair or
 * combine rules of its own: what no listener fills stays empty.
 */
public class AnvilMenu extends AbstractContainerMenu {
    private final Player player;
    private final SimpleContainer inputs = new SimpleContainer(2) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            m_6199_(this);
        }
    };
    private final SimpleContainer result = new SimpleContainer(1);
    private final DataSlot cost = m_38895_(DataSlot.m_39401_());
    private int materialCost;
    private String itemName;

    public AnvilMenu(MenuType<?> type, int id) {
        super(type, id);
        this.player = null;
    }

    public AnvilMenu(int id, Inventory inventory) {
        this(id, inventory, ContainerLevelAccess.f_39287_);
    }

    public AnvilMenu(int id, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.ANVIL, id);
        this.player = inventory.f_35978_;
        m_38897_(new Slot(inputs, 0, 27, 47));
        m_38897_(new Slot(inputs, 1, 76, 47));
        m_38897_(new Slot(result, 0, 134, 47) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return false;
            }

            @Override
            public boolean m_8010_(Player p) {
                return m_6657_() && (p.m_150110_().f_35937_ || p.f_36078_ >= cost.m_6501_()) && cost.m_6501_() > 0;
            }

            @Override
            public void m_142406_(Player p, ItemStack stack) {
                take(p);
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) m_38897_(new Slot(inventory, 9 + row * 9 + col, 8 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) m_38897_(new Slot(inventory, col, 8 + col * 18, 142));
    }

    /** The level cost of the result now offered (0: none). */
    public int getCost() {
        return cost.m_6501_();
    }

    @Override
    public void m_6199_(net.minecraft.world.Container container) {
        super.m_6199_(container);
        if (container == inputs) createResult();
    }

    /** The result of the two inputs as the AnvilUpdateEvent's listeners make it. */
    private void createResult() {
        ItemStack left = inputs.m_8020_(0);
        ItemStack right = inputs.m_8020_(1);
        result.m_6836_(0, ItemStack.f_41583_);
        cost.m_6422_(0);
        materialCost = 0;
        if (left.m_41619_() || right.m_41619_()) return;
        AnvilUpdateEvent event = new AnvilUpdateEvent(left, right, itemName, 0, player);
        if (MinecraftForge.EVENT_BUS.post(event) || event.getOutput().m_41619_()) return;
        result.m_6836_(0, event.getOutput());
        cost.m_6422_(event.getCost());
        materialCost = event.getMaterialCost();
    }

    private void take(Player p) {
        if (!p.m_150110_().f_35937_) p.giveExperienceLevels(-cost.m_6501_());
        inputs.m_6836_(0, ItemStack.f_41583_);
        ItemStack right = inputs.m_8020_(1);
        if (materialCost > 0 && right.m_41613_() > materialCost) {
            right.m_41774_(materialCost);
            inputs.m_6836_(1, right);
        } else {
            inputs.m_6836_(1, ItemStack.f_41583_);
        }
        cost.m_6422_(0);
    }

    @Override
    public ItemStack m_7648_(Player p, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack before = stack.m_41777_();
        if (index < 3 ? !m_38903_(stack, 3, f_38839_.size(), true) : !m_38903_(stack, 0, 2, false)) return ItemStack.f_41583_;
        if (index == 2) slot.m_142406_(p, before);
        slot.m_6654_();
        return before;
    }

    @Override
    public void m_6877_(Player p) {
        super.m_6877_(p);
        if (player != null) m_150411_(p, inputs);
    }
}
