/*
 * Decides, per player, whether a big fight is underway and turns that into a reach multiplier.
 * scale returns FIGHT_SCALE or 1 from bigFight, and bigFight serves a cached answer for up to
 * REFRESH_TICKS of the level's m_46467_ clock before calling compute again. compute checks, in
 * order, an active raid at the player's position, an active temple and a shrine arena with a
 * running wave within 64 blocks, and finally any living entity near the player that passes boss.
 * The cache is a static map keyed by player UUID and is emptied when the server stops.
 */
package nl.dorranor.toji.village;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.raid.Raid;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.boss.SukunaBoss;
import nl.dorranor.toji.raids.ArchCurseUser;
import nl.dorranor.toji.shrine.ShrineData;
import nl.dorranor.toji.temple.TempleData;

/**
 * Detects whether a player is in a big fight (an active raid, an active temple, a shrine wave
 * or a nearby boss) and scales companion reach accordingly. Results are cached per player.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class CompanionReach {
    public static final int FIGHT_SCALE = 3;

    private static final long REFRESH_TICKS = 20L;
    /**
     * Path parts of entity type ids that boss accepts, and only under the cataclysm namespace.
     */
    private static final Set<String> CATACLYSM = Set.of(
            "ender_guardian", "netherite_monstrosity", "ignis", "the_harbinger", "the_leviathan",
            "ancient_remnant", "maledictus", "scylla");
    /**
     * Entries are only replaced on refresh, never removed one at a time; stopped clears them all
     * at once.
     */
    private static final Map<UUID, Check> CACHE = new HashMap<>();

    private record Check(long at, boolean fight) {}

    public static int scale(ServerPlayer player) {
        return bigFight(player) ? FIGHT_SCALE : 1;
    }

    public static boolean bigFight(ServerPlayer player) {
        long now = player.m_284548_().m_46467_();
        Check cached = CACHE.get(player.m_20148_());
        // A cached result is reused only while it is younger than REFRESH_TICKS and not from the
        // future. For example, a check at 100 is reused through 119 and recomputed at 120, and a
        // clock reading below the stored value also forces a recompute.
        if (cached != null && now - cached.at < REFRESH_TICKS && now >= cached.at) return cached.fight;
        boolean fight = compute(player);
        CACHE.put(player.m_20148_(), new Check(now, fight));
        return fight;
    }

    public static boolean boss(Entity entity) {
        // The boss tag and the two boss classes are tested first, so the registry lookup only runs
        // when none of them match.
        if (entity.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)
                || entity instanceof SukunaBoss || entity instanceof ArchCurseUser) return true;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return id != null && id.m_135827_().equals("cataclysm") && CATACLYSM.contains(id.m_135815_());
    }

    private static boolean compute(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        BlockPos pos = player.m_20183_();
        Raid raid = level.m_8832_(pos);
        // A raid found at the position counts only if m_37782_ is also true.
        if (raid != null && raid.m_37782_()) return true;
        TempleData.Temple temple = TempleData.get(level).near(pos, 64);
        if (temple != null && temple.active() && temple.inside(player)) return true;
        ShrineData.Arena arena = ShrineData.get(level).near(pos, 64);
        if (arena != null && arena.wave > 0 && arena.inside(player)) return true;
        // This is the last and broadest check: the player's box is inflated by 64 in every
        // direction, and any entity passing both m_6084_ and boss makes it a fight.
        return !level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(64.0),
                entity -> entity.m_6084_() && boss(entity)).isEmpty();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { CACHE.clear(); }

    private CompanionReach() {}
}
