/*
 * Builds TechniqueFxPacket messages for charges, blasts, domains, shrines and impact bursts, and
 * sends each one to clients near the packet's center through a single private send method. Charge
 * and domain effects carry an id, so a later STOP or DOMAIN_STOP packet with the same id can end
 * them. chargeId derives that id for player charges, while domains and entity charges take it from
 * the caller. Packets not tied to an entity pass -1 as the owner, and stop packets use a zero
 * facing, zero scale, duration 1 and age 0.
 */
package nl.dorranor.toji.visuals;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.network.TechniqueFxPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.visuals.geometry.SukunaGeometry;

/** Sends technique visual packets to nearby players. */
public final class TechniqueVisuals {
    /**
     * Targets players within 112 blocks of the packet center in the level's own dimension.
     */
    private static void send(ServerLevel level, TechniqueFxPacket packet) {
        TojiNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                packet.center().f_82479_, packet.center().f_82480_, packet.center().f_82481_, 112, level.m_46472_())), packet);
    }

    /**
     * Combines the UUID's low 64 bits, the start tick and the technique shifted into the top byte.
     * Calling charge and stopCharge with the same player, start and technique therefore yields the
     * same id; for example, technique 1 flips bit 56.
     */
    public static long chargeId(ServerPlayer player, long start, int technique) {
        return player.m_20148_().getLeastSignificantBits() ^ start ^ ((long) technique << 56);
    }

    /**
     * Technique 1 selects the Fuga charge with a total of 60, and any other value selects the
     * slash charge with 40. Age is capped at that total, so age 75 with technique 1 sends 60. The
     * effect sits 0.8 along the m_20154_ direction and 0.12 below the m_146892_ position.
     */
    public static void charge(ServerPlayer player, long start, int technique, int age, boolean inverted) {
        send(player.m_284548_(), new TechniqueFxPacket(technique == 1 ? TechniqueFxPacket.Kind.FUGA_CHARGE : TechniqueFxPacket.Kind.SLASH_CHARGE,
                player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.8)).m_82520_(0, -0.12, 0), player.m_20154_(), 1F,
                technique == 1 ? 60 : 40, Math.min(technique == 1 ? 60 : 40, age), chargeId(player, start, technique), player.m_19879_(), inverted, List.of()));
    }

    public static void stopCharge(ServerPlayer player, long start, int technique) {
        send(player.m_284548_(), new TechniqueFxPacket(TechniqueFxPacket.Kind.STOP, player.m_20182_(), Vec3.f_82478_, 0, 1, 0,
                chargeId(player, start, technique), player.m_19879_(), false, List.of()));
    }

    public static void blast(ServerLevel level, Vec3 pos, Vec3 facing, long seed) {
        send(level, new TechniqueFxPacket(TechniqueFxPacket.Kind.FUGA_BLAST, pos, facing, 20F, 156, 0, seed, -1, false, List.of()));
    }

    public static void domain(ServerPlayer owner, Vec3 center, Vec3 facing, double radius, int duration, int age, long id) {
        domain(owner, center, facing, radius, duration, age, id, true);
    }

    public static void domain(ServerPlayer owner, Vec3 center, Vec3 facing, double radius, int duration, int age, long id, boolean malevolent) {
        send(owner.m_284548_(), new TechniqueFxPacket(malevolent ? TechniqueFxPacket.Kind.MALEVOLENT_VOID : TechniqueFxPacket.Kind.UNLIMITED_VOID,
                center, facing, (float) radius, duration, age, id, owner.m_19879_(), malevolent, List.of()));
    }

    public static void stopDomain(ServerLevel level, Vec3 center, long id) {
        send(level, new TechniqueFxPacket(TechniqueFxPacket.Kind.DOMAIN_STOP, center, Vec3.f_82478_, 0, 1, 0,
                id, -1, false, List.of()));
    }

    public static void shrine(ServerPlayer owner, Vec3 center, Vec3 facing, double voidRadius, int duration, long id) {
        send(owner.m_284548_(), new TechniqueFxPacket(TechniqueFxPacket.Kind.MALEVOLENT_SHRINE, center,
                facing, (float) SukunaGeometry.shrineRadius(voidRadius), duration, 0, id, owner.m_19879_(), true, List.of()));
    }

    public static void sukunaShrine(ServerLevel level, int owner, Vec3 center, Vec3 facing, double radius, int duration, int age, long id) {
        send(level, new TechniqueFxPacket(TechniqueFxPacket.Kind.SUKUNA_SHRINE, center, facing, (float) radius, duration, age, id, owner, true, List.of()));
    }

    /**
     * Unlike the player charge, the caller supplies the total and the id, the effect starts at
     * m_146892_ with no offset, and the inverted flag is always true.
     */
    public static void entityCharge(ServerLevel level, LivingEntity owner, boolean blast, int total, int age, long id) {
        send(level, new TechniqueFxPacket(blast ? TechniqueFxPacket.Kind.FUGA_CHARGE : TechniqueFxPacket.Kind.SLASH_CHARGE,
                owner.m_146892_(), owner.m_20154_(), 1F, total, Math.min(total, age), id, owner.m_19879_(), true, List.of()));
    }

    public static void stopEntityCharge(ServerLevel level, Vec3 pos, long id) {
        send(level, new TechniqueFxPacket(TechniqueFxPacket.Kind.STOP, pos, Vec3.f_82478_, 0, 1, 0, id, -1, false, List.of()));
    }

    /**
     * An empty point list sends nothing; otherwise at most the first 12 points go out, with a
     * fixed duration of 7.
     */
    public static void impacts(ServerLevel level, Vec3 origin, Vec3 facing, List<Vec3> points, boolean inverted, long seed) {
        if (points.isEmpty()) return;
        send(level, new TechniqueFxPacket(TechniqueFxPacket.Kind.IMPACTS, origin, facing, 1F, 7, 0, seed, -1,
                inverted, points.stream().limit(12).toList()));
    }

    public static void cleaveImpacts(ServerLevel level, Vec3 origin, Vec3 facing, List<Vec3> points, boolean inverted, long seed) {
        if (points.isEmpty()) return;
        send(level, new TechniqueFxPacket(TechniqueFxPacket.Kind.CLEAVE_IMPACTS, origin, facing, 1F, 7, 0, seed, -1,
                inverted, points.stream().limit(12).toList()));
    }

    private TechniqueVisuals() {}
}
