/*
 * Lets other code call ChunkMap's non-public getChunks method through a Mixin invoker, which
 * returns an iterable of its chunk holders.
 */
package nl.dorranor.toji.kit.mixin;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChunkMap.class)
public interface KitChunkAccessor {

    // The chunk holders of this chunk map.
    @Invoker("getChunks")
    Iterable<ChunkHolder> kit$chunks();
}
