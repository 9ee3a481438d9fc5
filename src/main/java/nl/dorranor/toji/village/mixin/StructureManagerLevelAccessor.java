/*
 * Exposes StructureManager's level field, which VillageDecorationMixin needs to reach the
 * ServerLevel while structures are being created.
 */
package nl.dorranor.toji.village.mixin;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.StructureManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StructureManager.class)
public interface StructureManagerLevelAccessor {
    @Accessor("level")
    LevelAccessor toji$level();
}
