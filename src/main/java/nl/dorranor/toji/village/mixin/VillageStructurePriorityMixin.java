/*
 * Wraps StructureStart.placeInChunk. A start whose structure is a SocietyStructure calls enter
 * before its pieces are placed and leave afterwards. Any other start is cancelled for the current
 * chunk when foreignStructure reports its writable box as clashing with a Society area. Cancelled
 * starts place nothing in that chunk.
 */
package nl.dorranor.toji.village.mixin;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import nl.dorranor.toji.village.SocietyStructure;
import nl.dorranor.toji.village.VillageGenerationPriority;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks while a Society structure is placing its pieces, and skips other structures where
 * VillageGenerationPriority reports them as foreign to a Society's area.
 */
@Mixin(StructureStart.class)
public abstract class VillageStructurePriorityMixin {

    @Inject(method = "placeInChunk", at = @At("HEAD"), cancellable = true)
    private void toji$before(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random, BoundingBox writable, ChunkPos chunk, CallbackInfo callback) {
        StructureStart self = (StructureStart) (Object) this;
        if (self.m_226861_() instanceof SocietyStructure) {
            VillageGenerationPriority.enter();
        } else if (VillageGenerationPriority.foreignStructure(level, writable)) {
            callback.cancel();
        }
    }

    @Inject(method = "placeInChunk", at = @At("RETURN"))
    private void toji$after(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random, BoundingBox writable, ChunkPos chunk, CallbackInfo callback) {
        // Uses the same type test as the entry hook, so each enter from a normal return gets a
        // matching leave.
        if (((StructureStart) (Object) this).m_226861_() instanceof SocietyStructure) {
            VillageGenerationPriority.leave();
        }
    }
}
