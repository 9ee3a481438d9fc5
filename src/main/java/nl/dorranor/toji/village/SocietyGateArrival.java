/*
 * Finds the torii piece of a society structure near a destination and picks a standing spot in
 * front of it. find looks up the theme's structure, tries a start held by the destination chunk
 * and then starts referenced there, and gives the first torii that gate returns to forGate.
 * forGate scans floor blocks going outward from the gate front and returns feet and yaw for the
 * first spot that fits the player; null means no structure, no torii or no spot.
 */
package nl.dorranor.toji.village;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Finds a safe standing spot outside a society gate, facing the gate. */
public final class SocietyGateArrival {

    /**
     * Feet sit on the centre of the chosen block's top surface; yaw faces back toward the gate.
     */
    public record Arrival(Vec3 feet, float yaw) {}

    public static Arrival find(ServerLevel world, ServerPlayer player, BlockPos destination) {
        return find(world, player, destination, VillageTheme.JUJUTSU);
    }

    /**
     * Returns null when the theme's structure id is not registered or when no start yields a
     * torii.
     */
    public static Arrival find(ServerLevel world, ServerPlayer player, BlockPos destination, VillageTheme theme) {
        var structure = world.m_9598_().m_175515_(Registries.f_256944_).m_7745_(theme.structureId());
        if (structure == null) return null;
        // A start held by the destination chunk itself is tried before the structure references of that chunk.
        ChunkAccess destinationChunk = world.m_46819_(destination.m_123341_() >> 4, destination.m_123343_() >> 4, ChunkStatus.f_62315_);
        StructureStart here = destinationChunk.m_213652_(structure);
        if (here != null && here.m_73603_()) {
            SocietyBuildingPiece gate = gate(here);
            if (gate != null) return forGate(world, player, gate);
        }
        // Only starts of this same structure are taken, and the first one holding a torii wins.
        for (StructureStart start : world.m_215010_().m_220477_(new ChunkPos(destination), candidate -> candidate == structure)) {
            SocietyBuildingPiece gate = gate(start);
            if (gate != null) return forGate(world, player, gate);
        }
        return null;
    }

    /**
     * A piece counts as the gate when its template path ends in "/torii"; null or invalid starts
     * give null.
     */
    public static SocietyBuildingPiece gate(StructureStart start) {
        if (start == null || !start.m_73603_()) return null;
        for (var piece : start.m_73602_()) {
            if (piece instanceof SocietyBuildingPiece gate && gate.templateId().m_135815_().endsWith("/torii")) return gate;
        }
        return null;
    }

    /**
     * Candidates run nearest first: distance 1 to 5 outward, then lateral 0, -1, +1, then heights
     * 0, +1, -1, +2, -2, so at most 75 are checked.
     */
    public static Arrival forGate(ServerLevel world, ServerPlayer player, SocietyBuildingPiece gate) {
        if (!gate.templateId().m_135815_().endsWith("/torii")) return null;
        BlockPos front = gate.gateFront();
        // The piece's rotation turns SOUTH into the direction leading away from the gate, so an
        // unrotated piece faces SOUTH.
        Direction outward = gate.rotation().m_55954_(Direction.SOUTH);
        Direction side = outward.m_122427_();
        for (int d = 1; d <= 5; d++) {
            for (int lateral : new int[] {0, -1, 1}) {
                for (int dy : new int[] {0, 1, -1, 2, -2}) {
                    BlockPos at = front.m_5484_(outward, d).m_5484_(side, lateral).m_6630_(dy);
                    world.m_6325_(at.m_123341_() >> 4, at.m_123343_() >> 4);
                    BlockState state = world.m_8055_(at);
                    // A block holding any fluid is rejected, and so is any block outside the
                    // listed floor kinds.
                    if (!state.m_60819_().m_76178_()) continue;
                    if (!(state.m_204336_(BlockTags.f_13091_)
                            || state.m_60713_(Blocks.f_50470_)
                            || state.m_60713_(Blocks.f_50194_)
                            || state.m_60713_(Blocks.f_50411_)
                            || state.m_60713_(Blocks.f_50440_)
                            || state.m_60713_(Blocks.f_152481_)
                            || state.m_60713_(Blocks.f_50493_))) {
                        continue;
                    }
                    // An empty collision shape has no top to stand on.
                    VoxelShape shape = state.m_60812_(world, at);
                    if (shape.m_83281_()) continue;
                    // Feet height adds the shape's top to the block y, so a full block at y=64
                    // gives 65.0 and a half-height shape gives 64.5.
                    Vec3 feet = new Vec3(at.m_123341_() + 0.5, at.m_123342_() + shape.m_83297_(Direction.Axis.Y), at.m_123343_() + 0.5);
                    // Keeps the player's box size and moves it by the offset from their current
                    // position to the candidate feet.
                    AABB box = player.m_20191_().m_82383_(feet.m_82546_(player.m_20182_()));
                    // The moved box must stay within the world border, collide with nothing and
                    // hold no liquid.
                    if (world.m_6857_().m_61935_(box) && world.m_45756_(player, box) && !world.m_46855_(box)) {
                        return new Arrival(feet, outward.m_122424_().m_122435_());
                    }
                }
            }
        }
        return null;
    }

    private SocietyGateArrival() {}
}
