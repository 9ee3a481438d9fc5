/*
 * Searches stacks that contain other stacks for stacks that KitInventory.identified accepts.
 * Contents are reached through the Forge item-handler capability, through a reflectively reached
 * wrapper for one backpack mod, or through a shulker box's stored item list. inspect walks depth
 * first and hands each identified stack to a visitor. take finds the stack whose KitId equals a
 * UUID, removes it from its container and returns it. Both share a Walk that caps depth and total
 * slots and stops revisits. worn returns the equipped-curios handler, or null when that mod is
 * absent or a reflective step fails.
 */
package nl.dorranor.toji.kit;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.registries.ForgeRegistries;

/** Looks through carried containers for kit items; Curios is reached by reflection so it
 *  stays optional. */
final class KitContainers {
    /**
     * Stacks at depths 0 through 8 are examined, so a root and up to eight levels of containers
     * inside it.
     */
    private static final int MAX_DEPTH = 8;
    /**
     * One budget shared across a whole walk, not per container, so the walk stops after 4096 slot
     * reads in total.
     */
    private static final int MAX_SLOTS = 4096;

    static IItemHandlerModifiable worn(LivingEntity entity) {
        if (!ModList.get().isLoaded("curios")) return null;
        try {
            Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            LazyOptional<?> optional = (LazyOptional<?>) api.getMethod("getCuriosInventory", LivingEntity.class)
                    .invoke(null, entity);
            Object inventory = optional.resolve().orElse(null);
            Class<?> itf = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
            return inventory == null ? null : (IItemHandlerModifiable)
                    itf.getMethod("getEquippedCurios").invoke(inventory);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    private static final class Walk {
        int remaining = MAX_SLOTS;
        /**
         * Identity sets mean equal-looking stacks still count separately, while the same stack
         * object or a handler shared by two stacks is walked once, which also stops cycles.
         */
        final Set<ItemStack> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        final Set<IItemHandler> handlers = Collections.newSetFromMap(new IdentityHashMap<>());
    }

    static void inspect(ItemStack root, Consumer<ItemStack> visitor) {
        inspect(root, visitor, new Walk(), 0);
    }

    private static void inspect(ItemStack root, Consumer<ItemStack> visitor, Walk walk, int depth) {
        // A stack is reported before its contents, so a matching container is passed to the
        // visitor and then still searched.
        if (root.m_41619_() || depth > MAX_DEPTH || walk.remaining <= 0 || !walk.seen.add(root)) return;
        if (KitInventory.identified(root)) visitor.accept(root);

        IItemHandler handler = inventory(root);
        if (handler != null && walk.handlers.add(handler)) {
            // The post-decrement checks and spends the budget per slot; with 2 left, two slots are
            // read and the third check fails, leaving remaining at -1.
            for (int i = 0; i < handler.getSlots() && walk.remaining-- > 0; i++) {
                inspect(handler.getStackInSlot(i), visitor, walk, depth + 1);
            }
        }
        ListTag items = shulkerItems(root);
        if (items != null) {
            for (int i = 0; i < items.size() && walk.remaining-- > 0; i++) {
                inspect(ItemStack.m_41712_(items.m_128728_(i)), visitor, walk, depth + 1);
            }
        }
    }

    static ItemStack take(ItemStack root, UUID id) {
        return take(root, id, new Walk(), 0);
    }

    private static boolean match(ItemStack stack, UUID id) {
        // Only identified stacks whose KitId UUID equals id match.
        return KitInventory.identified(stack) && stack.m_41783_().m_128342_("KitId").equals(id);
    }

    private static ItemStack take(ItemStack root, UUID id, Walk walk, int depth) {
        if (root.m_41619_() || depth > MAX_DEPTH || walk.remaining <= 0 || !walk.seen.add(root)) return ItemStack.f_41583_;

        IItemHandler handler = inventory(root);
        if (handler != null && walk.handlers.add(handler)) {
            for (int i = 0; i < handler.getSlots() && walk.remaining-- > 0; i++) {
                ItemStack child = handler.getStackInSlot(i);
                // A match is extracted through the handler first. If that yields nothing and the
                // handler is modifiable, a copy is taken and the slot is cleared directly, so the
                // item can still be taken out.
                if (match(child, id)) {
                    ItemStack extracted = handler.extractItem(i, child.m_41613_(), false);
                    if (extracted.m_41619_() && handler instanceof IItemHandlerModifiable mutable) {
                        extracted = child.m_41777_();
                        mutable.setStackInSlot(i, ItemStack.f_41583_);
                    }
                    if (!extracted.m_41619_()) return extracted;
                } else if (handler instanceof IItemHandlerModifiable mutable) {
                    ItemStack nested = take(child, id, walk, depth + 1);
                    if (!nested.m_41619_()) {
                        mutable.setStackInSlot(i, child);
                        return nested;
                    }
                }
            }
        }

        ListTag items = shulkerItems(root);
        if (items == null) return ItemStack.f_41583_;
        // live is edited and written back under BlockEntityTag.Items only once something is found,
        // so a box with no match is left as it was.
        ListTag live = items.m_6426_();
        for (int i = 0; i < items.size() && walk.remaining-- > 0; i++) {
            CompoundTag tag = items.m_128728_(i);
            ItemStack child = ItemStack.m_41712_(tag);
            ItemStack nested = match(child, id) ? child : take(child, id, walk, depth + 1);
            if (nested.m_41619_()) continue;
            // A direct match is dropped from the list; otherwise the child held the match deeper,
            // and its updated data replaces the entry at the same index.
            if (match(child, id)) {
                live.remove(i);
            } else {
                live.set(i, child.m_41739_(tag.m_6426_()));
            }
            CompoundTag block = root.m_41783_().m_128469_("BlockEntityTag").m_6426_();
            block.m_128365_("Items", live);
            root.m_41784_().m_128365_("BlockEntityTag", block);
            return nested;
        }
        return ItemStack.f_41583_;
    }

    /** Contents of a shulker box item, read from its BlockEntityTag; null for boxes that
     *  still have a loot table. */
    private static ListTag shulkerItems(ItemStack stack) {
        // Only shulker box block items that carry a tag are read this way; any other stack yields
        // null here.
        if (!(stack.m_41720_() instanceof BlockItem block)
                || !(block.m_40614_() instanceof ShulkerBoxBlock)
                || !stack.m_41782_()) return null;
        CompoundTag data = stack.m_41783_().m_128469_("BlockEntityTag");
        return data.m_128441_("LootTable") ? null : data.m_128437_("Items", Tag.TAG_COMPOUND);
    }

    private static IItemHandler inventory(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Sophisticated Backpacks exposes its inventory through its own wrapper capability.
        if (id != null && id.m_135827_().equals("sophisticatedbackpacks")) {
            try {
                Class<?> cap = Class.forName("net.p3pp3rf1y.sophisticatedbackpacks.api.CapabilityBackpackWrapper");
                Capability<?> capability =
                        (Capability<?>) cap.getMethod("getCapabilityInstance").invoke(null);
                Object wrapper = stack.getCapability(capability).resolve().orElse(null);
                if (wrapper != null) {
                    Object handler = wrapper.getClass().getMethod("getInventoryHandler").invoke(wrapper);
                    if (handler instanceof IItemHandler itemHandler) return itemHandler;
                }
            } catch (ReflectiveOperationException | LinkageError ignored) {}
        }
        return stack.getCapability(ForgeCapabilities.ITEM_HANDLER).resolve().orElse(null);
    }
}
