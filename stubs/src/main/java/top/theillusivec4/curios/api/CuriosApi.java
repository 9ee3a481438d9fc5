// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package top.theillusivec4.curios.api;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.registries.ForgeRegistries;
import top.theillusivec4.curios.api.type.ISlotType;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * The Curios entry points. The slot types come from the data (data/ns/curios/slots/<id>.json,
 * with its "size" and "icon"), and so do the entity types that have them
 * (data/ns/curios/entities/*.json: "entities" and their "slots"); an entity of such a type has a
 * curio inventory (kept while the entity lives). No item is an ICurio.
 */
public class CuriosApi {
    private record SlotType(String getIdentifier, ResourceLocation getIcon, int size) implements ISlotType {
    }

    private static final Map<String, SlotType> SLOTS = new TreeMap<>();
    private static final Map<ResourceLocation, Set<String>> ENTITIES = new HashMap<>();
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();

    /** What a data load gives Curios: the slot type files by id, and the entity files. */
    public static void load(Map<ResourceLocation, JsonObject> slots, Collection<JsonObject> entities) {
        SLOTS.clear();
        ENTITIES.clear();
        slots.forEach((id, json) -> SLOTS.put(id.m_135815_(), new SlotType(id.m_135815_(),
                new ResourceLocation(json.has("icon") ? json.get("icon").getAsString() : "curios:slot/empty_curio_slot"),
                json.has("size") ? json.get("size").getAsInt() : 1)));
        for (JsonObject json : entities) {
            for (JsonElement entity : json.getAsJsonArray("entities")) {
                Set<String> given = ENTITIES.computeIfAbsent(new ResourceLocation(entity.getAsString()), k -> new TreeSet<>());
                for (JsonElement slot : json.getAsJsonArray("slots")) {
                    if (!SLOTS.containsKey(slot.getAsString())) throw new IllegalArgumentException("Unknown curio slot type " + slot);
                    given.add(slot.getAsString());
                }
            }
        }
    }

    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        Set<String> given = ENTITIES.get(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()));
        if (given == null) return LazyOptional.empty();
        return LazyOptional.of(() -> INVENTORIES.computeIfAbsent(entity, e -> {
            Map<String, Integer> sizes = new TreeMap<>();
            given.forEach(id -> sizes.put(id, SLOTS.get(id).size()));
            return new CuriosInventory(sizes);
        }));
    }

    public static Optional<ISlotType> getSlot(String identifier, Level level) {
        return Optional.ofNullable(SLOTS.get(identifier));
    }

    public static LazyOptional<ICurio> getCurio(ItemStack stack) {
        return LazyOptional.empty();
    }

    /** A stack fits a slot type when the item carries the curios tag of that type (or "curio"). */
    public static boolean isStackValid(SlotContext slotContext, ItemStack stack) {
        return stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("curios", slotContext.identifier())))
                || stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("curios", "curio")));
    }
}
