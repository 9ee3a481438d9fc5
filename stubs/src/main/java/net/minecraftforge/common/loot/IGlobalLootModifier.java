// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.common.loot;

import com.google.gson.JsonArray;
import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** Changes the loot of every loot table it applies to, after the table rolled. */
public interface IGlobalLootModifier {
    /** The "conditions" array; the stand-in has no condition types, so only an empty one reads. */
    Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = Codec.of(json -> {
        JsonArray array = json.getAsJsonArray();
        if (!array.isEmpty()) throw new IllegalArgumentException("Unsupported loot conditions " + array);
        return new LootItemCondition[0];
    }, conditions -> {
        if (conditions.length > 0) throw new IllegalArgumentException("Cannot write loot conditions");
        return new JsonArray();
    });

    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    Codec<? extends IGlobalLootModifier> codec();
}
