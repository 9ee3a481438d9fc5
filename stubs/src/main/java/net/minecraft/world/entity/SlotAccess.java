// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.world.item.ItemStack;

/** One item slot of an entity, reached by number: get and set its stack. */
public interface SlotAccess {
    SlotAccess f_147290_ = new SlotAccess() {
        @Override
        public ItemStack m_142196_() {
            return ItemStack.f_41583_;
        }

        @Override
        public boolean m_142104_(ItemStack stack) {
            return false;
        }
    };

    ItemStack m_142196_();

    boolean m_142104_(ItemStack stack);

    static SlotAccess of(Supplier<ItemStack> getter, Consumer<ItemStack> setter) {
        return new SlotAccess() {
            @Override
            public ItemStack m_142196_() {
                return getter.get();
            }

            @Override
            public boolean m_142104_(ItemStack stack) {
                setter.accept(stack);
                return true;
            }
        };
    }
}
