// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package top.theillusivec4.curios.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/** One entity's curio slots: a stacks handler per slot type given to its kind, sized by the type and its modifiers. */
final class CuriosInventory implements ICuriosItemHandler {
    private final Map<String, ICurioStacksHandler> curios = new TreeMap<>();

    CuriosInventory(Map<String, Integer> sizes) {
        sizes.forEach((id, size) -> curios.put(id, new StacksHandler(size)));
    }

    @Override
    public Map<String, ICurioStacksHandler> getCurios() {
        return Collections.unmodifiableMap(curios);
    }

    @Override
    public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
        return Optional.ofNullable(curios.get(identifier));
    }

    /** The modifier counts once update() runs on the slot type's handler. */
    @Override
    public void addPermanentSlotModifier(String identifier, UUID uuid, String name, double amount, AttributeModifier.Operation operation) {
        ICurioStacksHandler handler = curios.get(identifier);
        if (handler != null) handler.getModifiers().put(uuid, new AttributeModifier(uuid, name, amount, operation));
    }

    @Override
    public boolean isEquipped(Item item) {
        IItemHandlerModifiable all = getEquippedCurios();
        for (int i = 0; i < all.getSlots(); i++) if (all.getStackInSlot(i).m_41720_() == item) return true;
        return false;
    }

    /** Every slot of every type, in type order, as one handler. */
    @Override
    public IItemHandlerModifiable getEquippedCurios() {
        List<IDynamicStackHandler> parts = new ArrayList<>();
        curios.values().forEach(h -> parts.add(h.getStacks()));
        return new Stacks(null) {
            private IDynamicStackHandler part(int[] slot) {
                for (IDynamicStackHandler p : parts) {
                    if (slot[0] < p.getSlots()) return p;
                    slot[0] -= p.getSlots();
                }
                throw new IndexOutOfBoundsException("No curio slot " + slot[0]);
            }

            @Override
            public int getSlots() {
                return parts.stream().mapToInt(IDynamicStackHandler::getSlots).sum();
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                int[] at = {slot};
                return part(at).getStackInSlot(at[0]);
            }

            @Override
            public void setStackInSlot(int slot, ItemStack stack) {
                int[] at = {slot};
                part(at).setStackInSlot(at[0], stack);
            }
        };
    }

    /** The slots of one type: the type's size, then the modifiers as an attribute applies them. */
    private static final class StacksHandler implements ICurioStacksHandler {
        private final int base;
        private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
        private final Stacks stacks = new Stacks(new ArrayList<>());

        StacksHandler(int base) {
            this.base = base;
            update();
        }

        @Override
        public IDynamicStackHandler getStacks() {
            return stacks;
        }

        @Override
        public int getSlots() {
            return stacks.getSlots();
        }

        @Override
        public Map<UUID, AttributeModifier> getModifiers() {
            return modifiers;
        }

        @Override
        public void update() {
            double size = base;
            for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.ADDITION) size += m.m_22218_();
            double multiplied = size;
            for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) multiplied += size * m.m_22218_();
            for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) multiplied *= 1 + m.m_22218_();
            int count = Math.max(0, (int) multiplied);
            while (stacks.items.size() < count) stacks.items.add(ItemStack.f_41583_);
            while (stacks.items.size() > count) stacks.items.remove(stacks.items.size() - 1);
        }
    }

    /** Stacks of one slot each. */
    private static class Stacks implements IDynamicStackHandler {
        final List<ItemStack> items;

        Stacks(List<ItemStack> items) {
            this.items = items;
        }

        @Override
        public int getSlots() {
            return items.size();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return items.get(slot);
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            items.set(slot, stack);
        }

        /**
         * Unlike Forge's IItemHandler contract, which takes at most amount items, this stub takes
         * the whole stack whenever amount is positive: a slot holding 5 asked for 2 is emptied and
         * all 5 come back. A simulated call hands back the stored stack object itself.
         */
        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack in = getStackInSlot(slot);
            if (in.m_41619_() || amount <= 0) return ItemStack.f_41583_;
            if (!simulate) setStackInSlot(slot, ItemStack.f_41583_);
            return in;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }
    }
}
