/*
 * Appends one item to loot when three conditions hold. The looted entity's type must match the
 * configured boss id. The table being rolled must be that entity's own loot table. Its persistent
 * data must have PLAYER_HIT set while DROPPED is not. DROPPED is then set before the item is
 * added, so later rolls for the same entity add nothing. CODEC reads the boss id and item next to
 * the usual conditions.
 */
package nl.dorranor.toji.infusion;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Adds the infusion item to the boss's own loot table when a player hit it, at most once per entity.
 */
public final class InfusionDropModifier extends LootModifier {
    /**
     * This modifier only reads this flag, so it must be set to true elsewhere for any drop to
     * happen.
     */
    public static final String PLAYER_HIT = "TojiInfusionPlayerHit";
    /**
     * Written by doApply itself; once it is true, this entity yields no further drop.
     */
    public static final String DROPPED = "TojiInfusionDropped";

    /**
     * codecStart supplies the conditions array, which becomes the constructor's first argument
     * ahead of boss and item.
     */
    public static final Codec<InfusionDropModifier> CODEC = RecordCodecBuilder.create(instance -> codecStart(instance)
            .and(instance.group(
                    ResourceLocation.f_135803_.fieldOf("boss").forGetter(modifier -> modifier.boss),
                    ForgeRegistries.ITEMS.getCodec().fieldOf("item").forGetter(modifier -> modifier.item))
            ).apply(instance, InfusionDropModifier::new));

    private final ResourceLocation boss;
    private final Item item;

    public InfusionDropModifier(LootItemCondition[] conditions, ResourceLocation boss, Item item) {
        super(conditions);
        this.boss = boss;
        this.item = item;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        Object entityParam = context.m_78953_(LootContextParams.f_81455_);
        // The table check rejects any loot table other than the entity's own, even when this
        // entity is the context's entity.
        if (!(entityParam instanceof LivingEntity entity)
                || !boss.equals(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()))
                || !context.getQueriedLootTableId().equals(entity.m_5743_())) {
            return loot;
        }
        var data = entity.getPersistentData();
        if (!data.m_128471_(PLAYER_HIT) || data.m_128471_(DROPPED)) {
            return loot; // no player hit it, or it already dropped
        }
        data.m_128379_(DROPPED, true); // once per entity
        // Adds a new stack built from the item each time, so the configured Item itself is never
        // shared as a stack.
        loot.add(new ItemStack(item));
        return loot;
    }
}
