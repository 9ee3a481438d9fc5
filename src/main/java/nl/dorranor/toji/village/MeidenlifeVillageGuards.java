/*
 * Every 100 server ticks, this finds the Meidenlife village start at each non-spectator player's
 * position and maintains each village once. Maintaining counts the living society residents that
 * are Horserer or MeidenlifeSorcerer, sends unrestricted guards to a point above the plaza, and
 * adds one guard on a random road cell when guards are under the limit. Per world, a saved map
 * from a long key taken from the start to the next allowed game time limits spawning to one guard
 * every RESPAWN_TICKS ticks per village.
 */
package nl.dorranor.toji.village;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;

/**
 * Keeps Meidenlife villages guarded: guards are scaled to the number of residents, sent back to the plaza
 * and respawned on the roads after a cooldown.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class MeidenlifeVillageGuards {
    public static final int CHECK_TICKS = 100;
    public static final int RESPAWN_TICKS = 500;

    /**
     * Fewer than 3 residents get no guards. From 3 up, there is one guard per started ten
     * residents, capped at 4: 3 gives (3+9)/10 = 1, 10 gives 1, 11 gives 2, and 35 or more gives
     * 4.
     */
    public static int guardLimit(int residents) {
        if (residents < 3) return 0;
        return Math.min(4, (residents + 9) / 10);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, and only when the tick count is a multiple of CHECK_TICKS, so
        // the work runs once every 100 ticks.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % CHECK_TICKS != 0) return;
        // Each village is handled once per check, even with several players inside it.
        Map<ServerLevel, Set<Long>> checked = new HashMap<>();
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            if (player.m_5833_()) continue;
            ServerLevel world = player.m_284548_();
            // A world with this boolean game rule turned off is skipped entirely.
            if (!world.m_46469_().m_46207_(GameRules.f_46134_)) continue;
            StructureStart origin = VillageTheme.MEIDENLIFE.startAt(world, player.m_20183_());
            if (origin.m_73603_() && checked.computeIfAbsent(world, ignored -> new HashSet<>())
                    .add(origin.m_163625_().m_45588_())) maintain(world, origin);
        }
    }

    /**
     * Returns true only when a new guard was added to the world. It returns false for an invalid
     * start, a village with no plaza piece, enough guards, a running cooldown, no road cells or 24
     * failed spawn spots.
     */
    public static boolean maintain(ServerLevel world, StructureStart origin) {
        if (!origin.m_73603_()) return false;
        BoundingBox box = origin.m_73601_();
        // The search box spans the full world height and reaches 16 blocks past the structure
        // bounds on each side. Using +17 on the max side makes the inclusive block bound cover the
        // far block's edge.
        AABB area = new AABB(box.m_162395_() - 16, world.m_141937_(), box.m_162398_() - 16,
                box.m_162399_() + 17, world.m_151558_(), box.m_162401_() + 17);
        List<JujutsuSorcerer> residents = world.m_6443_(JujutsuSorcerer.class, area,
                resident -> resident.m_6084_() && resident.societyResident()
                        && (resident instanceof Horserer || resident instanceof MeidenlifeSorcerer));
        int limit = guardLimit(residents.size());
        // Guards are any living enforcers inside the area, whether or not they were spawned for
        // this village.
        List<MeidenlifeEnforcer> guards = world.m_6443_(MeidenlifeEnforcer.class, area, LivingEntity::m_6084_);
        Optional<SocietyBuildingPiece> plaza = origin.m_73602_().stream().filter(SocietyBuildingPiece.class::isInstance)
                .map(SocietyBuildingPiece.class::cast)
                .filter(piece -> piece.templateId().m_135815_().endsWith("/plaza"))
                .findFirst();
        if (plaza.isEmpty()) return false;
        // Home is the centre column of the plaza piece's bounding box, one block above its top.
        BlockPos home = plaza.get().m_73547_().m_162394_().m_175288_(plaza.get().m_73547_().m_162396_() + 1);
        for (MeidenlifeEnforcer guard : guards) {
            // Guards that already have a home restriction keep it, and only unrestricted ones are
            // pointed at this plaza.
            if (!guard.m_21536_()) guard.villageHome(home);
        }
        // Re-homing happens before this return, so existing guards are sent home even when no
        // spawn is needed.
        if (guards.size() >= limit) return false;
        Respawns respawns = world.m_8895_().m_164861_(Respawns::load, Respawns::new,
                "tojisurvival_meidenlife_guards");
        long key = origin.m_163625_().m_45588_();
        long now = world.m_46467_();
        // A village with no entry defaults to 0 and may spawn at once. The next time is stored and
        // marked dirty before any spawn attempt, so a failed attempt still waits the full
        // RESPAWN_TICKS.
        if (now < respawns.next.getOrDefault(key, 0L)) return false;
        respawns.next.put(key, now + RESPAWN_TICKS);
        respawns.m_77762_();
        Optional<SocietyRoadPiece> road = origin.m_73602_().stream().filter(SocietyRoadPiece.class::isInstance)
                .map(SocietyRoadPiece.class::cast).findFirst();
        if (road.isEmpty() || road.get().cells().isEmpty()) return false;
        List<BlockPos> cells = road.get().cells();
        // Up to 24 random road cells are tried. Each candidate is the block above a cell and must
        // pass the loaded, position, floor-block and empty-fluid checks.
        for (int attempts = 0; attempts < 24; attempts++) {
            BlockPos at = cells.get(world.f_46441_.m_188503_(cells.size())).m_7494_();
            if (!world.m_46805_(at) || !world.m_143340_(at) || !world.m_8055_(at.m_7495_()).m_280296_()
                    || !world.m_6425_(at).m_76178_()) continue;
            MeidenlifeEnforcer guard = TojiContent.MEIDENLIFE_ENFORCER.get().m_20615_(world);
            if (guard == null) return false;
            // The guard is centred on the block with a random yaw.
            guard.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, world.f_46441_.m_188501_() * 360, 0);
            // Skip spots outside the world border, blocked by collisions or in liquid.
            if (!world.m_6857_().m_61935_(guard.m_20191_()) || !world.m_45786_(guard) || world.m_46855_(guard.m_20191_())) continue;
            guard.m_6518_(world, world.m_6436_(at), MobSpawnType.MOB_SUMMONED, null, null);
            guard.villageHome(home);
            return world.m_7967_(guard);
        }
        return false;
    }

    /**
     * Per-world saved data that maps each village key to the game time from which the next guard
     * may spawn.
     */
    public static final class Respawns extends SavedData {
        private final Map<Long, Long> next = new HashMap<>();
        public static Respawns load(CompoundTag tag) {
            Respawns result = new Respawns();
            long[] values = tag.m_128467_("Respawns");
            // The tag holds a flat array of key/time pairs. An odd trailing element is skipped,
            // and a missing array loads an empty map.
            for (int index = 0; index + 1 < values.length; index += 2) result.next.put(values[index], values[index + 1]);
            return result;
        }
        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // Pairs are written in map iteration order as key, time, key, time. Entries are never
            // removed here, so the array keeps one pair per village that ever tried to spawn.
            long[] values = new long[next.size() * 2];
            int index = 0;
            for (Map.Entry<Long, Long> entry : next.entrySet()) {
                values[index++] = entry.getKey();
                values[index++] = entry.getValue();
            }
            tag.m_128388_("Respawns", values);
            return tag;
        }
    }

    private MeidenlifeVillageGuards() {}
}
