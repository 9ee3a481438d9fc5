// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.loot.LootModifierManager;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A loot table of the data (data/ns/loot_tables): pools that each roll a number of times and pick
 * one item entry by weight. Forge's global loot modifiers change what a roll gives.
 */
public class LootTable {
    /** EMPTY: what an id without a table rolls. */
    public static final LootTable f_79105_ = new LootTable(null, List.of());
    private static final Map<ResourceLocation, LootTable> LOADED = new HashMap<>();

    private record Entry(Item item, int weight) {
    }

    private record Pool(JsonElement rolls, List<Entry> entries) {
    }

    private final ResourceLocation id;
    private final List<Pool> pools;

    private LootTable(ResourceLocation id, List<Pool> pools) {
        this.id = id;
        this.pools = pools;
    }

    /** Reads a table; item entries whose item this host does not know are left out (and named in unknown). */
    public static void load(ResourceLocation id, JsonObject json, Set<String> unknown) {
        List<Pool> pools = new ArrayList<>();
        for (JsonElement p : json.has("pools") ? json.getAsJsonArray("pools") : new com.google.gson.JsonArray()) {
            JsonObject pool = p.getAsJsonObject();
            List<Entry> entries = new ArrayList<>();
            for (JsonElement e : pool.getAsJsonArray("entries")) {
                JsonObject entry = e.getAsJsonObject();
                String type = entry.get("type").getAsString();
                int weight = entry.has("weight") ? entry.get("weight").getAsInt() : 1;
                if (type.equals("minecraft:empty")) entries.add(new Entry(null, weight));
                else if (!type.equals("minecraft:item")) throw new IllegalArgumentException("unsupported entry type " + type);
                else if (!ForgeRegistries.ITEMS.containsKey(new ResourceLocation(entry.get("name").getAsString()))) unknown.add(entry.get("name").getAsString());
                else entries.add(new Entry(ForgeRegistries.ITEMS.getValue(new ResourceLocation(entry.get("name").getAsString())), weight));
            }
            pools.add(new Pool(pool.get("rolls"), entries));
        }
        LOADED.put(id, new LootTable(id, pools));
    }

    /** The table of that id, or EMPTY. */
    public static LootTable get(ResourceLocation id) {
        return LOADED.getOrDefault(id, f_79105_);
    }

    /** The items of one roll, then changed by the global loot modifiers (as Forge does). */
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, RandomSource random) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (Pool pool : pools) {
            int total = pool.entries().stream().mapToInt(Entry::weight).sum();
            for (int n = rolls(pool.rolls(), random); n > 0 && total > 0; n--) {
                int pick = random.m_188503_(total);
                for (Entry entry : pool.entries()) {
                    if ((pick -= entry.weight()) >= 0) continue;
                    if (entry.item() != null) out.add(new ItemStack(entry.item()));
                    break;
                }
            }
        }
        if (id == null) return out;
        return LootModifierManager.modify(out, new LootContext(params, random, id));
    }

    /** A number of rolls: a constant, or a uniform {min, max}. */
    private static int rolls(JsonElement rolls, RandomSource random) {
        if (rolls.isJsonPrimitive()) return rolls.getAsInt();
        int min = rolls.getAsJsonObject().get("min").getAsInt();
        int max = rolls.getAsJsonObject().get("max").getAsInt();
        return min + random.m_188503_(max - min + 1);
    }

    /** Rolls the table into the container, each stack into a random empty slot. */
    public void fill(Container container, LootParams params, long seed) {
        RandomSource random = RandomSource.m_216335_(seed);
        for (ItemStack stack : getRandomItems(params, random)) {
            List<Integer> free = new ArrayList<>();
            for (int i = 0; i < container.m_6643_(); i++) if (container.m_8020_(i).m_41619_()) free.add(i);
            if (free.isEmpty()) return;
            container.m_6836_(free.get(random.m_188503_(free.size())), stack);
        }
    }
}
