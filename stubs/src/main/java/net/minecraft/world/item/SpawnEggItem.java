// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** An egg that spawns its entity type on the clicked block face. */
public class SpawnEggItem extends Item {
    private final EntityType<? extends Mob> defaultType;
    private final int backgroundColor;
    private final int highlightColor;

    public SpawnEggItem(EntityType<? extends Mob> type, int backgroundColor, int highlightColor, Item.Properties properties) {
        super(properties);
        this.defaultType = type;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    /** Tint layer 0 is the base colour, layer 1 the spots. */
    public int m_43211_(int layer) {
        return layer == 0 ? backgroundColor : highlightColor;
    }

    public EntityType<?> m_43228_(CompoundTag tag) {
        return defaultType;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.m_43725_();
        if (level.f_46443_) return InteractionResult.SUCCESS;
        ItemStack stack = context.m_43722_();
        EntityType<?> type = m_43228_(stack.m_41783_());
        BlockPos at = context.m_8083_().m_121945_(context.m_43719_());
        Entity entity = type == null ? null : type.m_20615_(level);
        if (entity == null) return InteractionResult.FAIL;
        entity.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
        level.m_7967_(entity);
        stack.m_41774_(1);
        return InteractionResult.CONSUME;
    }
}
