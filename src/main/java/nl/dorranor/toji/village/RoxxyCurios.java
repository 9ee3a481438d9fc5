/*
 * Exposes a companion's Curios slots as menu slots. entries first makes sure at least one talisman
 * slot exists. It then lists every slot of every curio type in name order, which gives callers a
 * stable layout. slot turns one listed entry into a Slot backed by that type's stack handler.
 */
package nl.dorranor.toji.village;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class RoxxyCurios {
    public record Entry(String type, int index) {}

    public static List<Entry> entries(SorcererHead npc) {
        var result = new ArrayList<Entry>();
        CuriosApi.getCuriosInventory(npc).ifPresent(inv -> {
            var id = UUID.fromString("086f3b63-1591-49b7-b048-5dd4c111f151");
            // Make sure a talisman slot exists for the companion
            inv.getStacksHandler("talisman").ifPresent(h -> {
                // The modifier adds one permanent slot, but only when the talisman handler has
                // none and this modifier id is not already present. This stops repeated calls from
                // stacking slots.
                if (h.getSlots() == 0 && !h.getModifiers().containsKey(id)) {
                    inv.addPermanentSlotModifier("talisman", id, "Roxxy talisman", 1,
                        AttributeModifier.Operation.ADDITION);
                    h.update();
                }
            });
            inv.getCurios().entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(e -> { for (int i = 0; i < e.getValue().getSlots() && result.size() < 512; i++) result.add(new Entry(e.getKey(), i)); });
        });
        return result;
    }

    /**
     * Throws if the companion has no Curios inventory or the entry's type no longer exists.
     */
    public static Slot slot(SorcererHead npc, Entry e, int x, int y) {
        var handler = CuriosApi.getCuriosInventory(npc).resolve().orElseThrow()
            .getStacksHandler(e.type()).orElseThrow().getStacks();
        return new NpcSlot(npc, e, handler, x, y);
    }

    /**
     * Slot counts can shrink after the menu was built. Every access checks the index against the
     * handler's current size. An out-of-range slot shows empty, refuses placement and pickup, and
     * ignores writes.
     */
    private static final class NpcSlot extends SlotItemHandler {
        private final SlotContext context;
        private final IDynamicStackHandler stacks;
        private final int index;
        NpcSlot(SorcererHead npc, Entry e, IDynamicStackHandler handler, int x, int y) {
            super(handler, e.index(), x, y);
            stacks = handler;
            index = e.index();
            context = new SlotContext(e.type(), npc, e.index(), false, true);
        }
        @Override public ItemStack m_7993_() { return index < stacks.getSlots() ? super.m_7993_() : ItemStack.f_41583_; }
        @Override public int m_6641_() { return 1; }
        /**
         * Items without a curio capability are allowed as long as Curios reports them valid for
         * this slot context.
         */
        @Override public boolean m_5857_(ItemStack stack) {
            return index < stacks.getSlots() && CuriosApi.isStackValid(context, stack)
                && CuriosApi.getCurio(stack).map(curio -> curio.canEquip(context)).orElse(true);
        }
        @Override public void m_5852_(ItemStack stack) { if (index < stacks.getSlots()) super.m_5852_(stack); }
        @Override public boolean m_8010_(Player player) {
            return index < stacks.getSlots()
                && CuriosApi.getCurio(m_7993_()).map(curio -> curio.canUnequip(context)).orElse(true);
        }
    }
    private RoxxyCurios() {}
}
