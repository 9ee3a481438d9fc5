// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Chooses which players receive a packet sent from the server. */
public class PacketDistributor<T> {
    /** Players this far from an entity (in blocks) track it. */
    public static final double TRACKING_RANGE = 160.0;

    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(p -> List.of(p));
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(v -> players());
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>(
            dim -> players().stream().filter(p -> p.m_9236_().m_46472_().equals(dim)).toList());
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>(PacketDistributor::near);
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(e -> tracking(e, false));
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(e -> tracking(e, true));

    private final Function<T, List<ServerPlayer>> targets;

    private PacketDistributor(Function<T, List<ServerPlayer>> targets) {
        this.targets = targets;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> targets.apply(input.get()));
    }

    public PacketTarget noArg() {
        return new PacketTarget(() -> targets.apply(null));
    }

    private static List<ServerPlayer> players() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : server.m_6846_().m_11314_();
    }

    private static List<ServerPlayer> near(TargetPoint point) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) {
            if (p == point.excluded || !p.m_9236_().m_46472_().equals(point.dim)) continue;
            double dx = p.m_20185_() - point.x;
            double dy = p.m_20186_() - point.y;
            double dz = p.m_20189_() - point.z;
            if (dx * dx + dy * dy + dz * dz < point.r2 * point.r2) out.add(p);
        }
        return out;
    }

    private static List<ServerPlayer> tracking(Entity entity, boolean self) {
        List<ServerPlayer> out = new ArrayList<>();
        if (self && entity instanceof ServerPlayer p) out.add(p);
        for (ServerPlayer p : players()) {
            // Every entity counts as tracked from a fixed TRACKING_RANGE in this stub, unlike
            // Minecraft, where the server's entity tracker decides who tracks an entity from that
            // entity type's own tracking range, limited by view distance.
            if (p != entity && p.m_9236_() == entity.m_9236_() && p.m_20280_(entity) <= TRACKING_RANGE * TRACKING_RANGE) {
                out.add(p);
            }
        }
        return out;
    }

    /** The players a packet goes to, worked out when it is sent. */
    public static class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(Supplier<List<ServerPlayer>> players) {
            this.players = players;
        }

        public List<ServerPlayer> players() {
            return players.get();
        }
    }

    /** A sphere in a dimension; r2 is its radius. */
    public static final class TargetPoint {
        public final ServerPlayer excluded;
        public final double x;
        public final double y;
        public final double z;
        public final double r2;
        public final ResourceKey<Level> dim;

        public TargetPoint(ServerPlayer excluded, double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.excluded = excluded;
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r2;
            this.dim = dim;
        }

        public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this(null, x, y, z, r2, dim);
        }
    }
}
