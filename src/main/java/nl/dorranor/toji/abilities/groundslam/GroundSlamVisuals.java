/*
 * Builds a packet describing ground blocks sampled on rings around a player, and sends it to
 * clients near that player. The snapshot overloads fill in defaults: the configured slam radius,
 * not stomping and no inner radius. The show overloads mirror them, and every path ends in the
 * four-argument snapshot. Sampling walks the rings outward and keeps qualifying blocks in an
 * insertion-ordered map, so each position appears once. It then emits positions, state ids and a
 * per-block float as three parallel lists.
 */
package nl.dorranor.toji.abilities.groundslam;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.network.GroundSlamVisualPacket;
import nl.dorranor.toji.network.TojiNetwork;

public final class GroundSlamVisuals {
    public static GroundSlamVisualPacket snapshot(ServerPlayer player) {
        return snapshot(player, TojiConfig.SLAM_RADIUS.get(), false);
    }

    public static GroundSlamVisualPacket snapshot(ServerPlayer player, double radius, boolean stomping) {
        return snapshot(player, radius, stomping, 0.0D);
    }

    public static GroundSlamVisualPacket snapshot(ServerPlayer player, double radius, boolean stomping, double innerRadius) {
        Map<BlockPos, Integer> blocks = new LinkedHashMap<>();
        // With no inner radius, three fixed rings are used; otherwise four rings fill the band
        // between innerRadius and radius. Example: radius 8 and inner 2 give ring radii 2.6, 4.1,
        // 6.08 and 7.76.
        double[] fractions = innerRadius <= 0.0D
                ? new double[]{0.40D, 0.72D, 0.97D}
                : new double[]{
                        (innerRadius + 0.60D) / radius,
                        (innerRadius + (radius - innerRadius) * 0.35D) / radius,
                        (innerRadius + (radius - innerRadius) * 0.68D) / radius,
                        0.97D
                };
        for (double fraction : fractions) {
            double ringRadius = radius * fraction;
            // Keeps roughly one sample per 0.90 blocks of circumference (1.30 with an inner
            // radius), never fewer than 8. Example: radius 6 with no inner radius puts the first
            // ring at 2.4 blocks, giving ceil(15.08 / 0.90) = 17 points.
            int points = Math.max(8, (int) Math.ceil(Math.PI * 2.0D * ringRadius / (innerRadius <= 0.0D ? 0.90D : 1.30D)));
            // Stops adding once 256 distinct positions are collected, so later rings may
            // contribute nothing.
            for (int index = 0; index < points && blocks.size() < 256; index++) {
                double angle = Math.PI * 2.0D * index / points;
                // Samples 0.10 below the player's feet so the block underneath is picked.
                BlockPos pos = BlockPos.m_274561_(
                        player.m_20185_() + Math.cos(angle) * ringRadius,
                        player.m_20186_() - 0.10D,
                        player.m_20189_() + Math.sin(angle) * ringRadius);
                BlockState state = player.m_9236_().m_8055_(pos);
                if (state.m_60799_() == RenderShape.MODEL && !state.m_155947_() && state.m_60804_(player.m_9236_(), pos)) {
                    // Samples that land on the same position collapse onto one key.
                    blocks.put(pos, Block.m_49956_(state));
                }
            }
        }
        // When stomping, the float grows with the squared normalised distance from the player:
        // 0.20 at the centre, 0.425 halfway out and 1.10 at or beyond the radius. Otherwise every
        // block gets 0.32. All three lists follow the map's order, so index i refers to the same
        // block in each.
        return new GroundSlamVisualPacket(
                new ArrayList<>(blocks.keySet()),
                new ArrayList<>(blocks.values()),
                blocks.keySet().stream()
                        .map(pos -> stomping
                                ? (float) (0.20D + (0.90D * Math.pow(Math.min(1.0D,
                                        Math.hypot(pos.m_123341_() + 0.5D - player.m_20185_(),
                                                pos.m_123343_() + 0.5D - player.m_20189_()) / radius), 2.0D)))
                                : 0.32F)
                        .toList());
    }

    public static void show(ServerPlayer player) {
        show(player, TojiConfig.SLAM_RADIUS.get(), false);
    }

    public static void show(ServerPlayer player, double radius, boolean stomping) {
        show(player, radius, stomping, 0.0D);
    }

    public static void show(ServerPlayer player, double radius, boolean stomping, double innerRadius) {
        // Sends to every client within 64 blocks of the player in the player's dimension.
        TojiNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                player.m_20185_(), player.m_20186_(), player.m_20189_(), 64D, player.m_9236_().m_46472_())),
                snapshot(player, radius, stomping, innerRadius));
    }
}
