package nl.dorranor.toji.kit.mixin;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// The loot table id of a container BlockEntity whose loot has not been rolled yet.
@Mixin(RandomizableContainerBlockEntity.class)
public interface KitLootAccessor {

    /**
     * This is read-only: no setter is generated, so the id cannot be changed through this
     * interface.
     */
    @Accessor("lootTable")
    ResourceLocation kit$lootTable();
}
