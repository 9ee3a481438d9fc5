/*
 * Decides whether technique terrain may change a block by combining Society protection from
 * SocietySpawnProtection with FTB Chunks claim lookups made through reflection. Each public check
 * first calls refresh, which empties the CLAIMS and SOCIETY result caches whenever the tick
 * changes, so a cached answer lasts at most one tick. ftb probes for the mod and resolves the
 * claim API once; claimedAgainst and claimedChunk then use the stored handles. call, find and
 * search locate methods on the objects the API returns by name and argument count. A claim read
 * failure sets ftbFailed, which turns claim checks off for as long as the class stays loaded.
 */
package nl.dorranor.toji.rpg;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;

import nl.dorranor.toji.village.SocietySpawnProtection;

import org.slf4j.Logger;

/**
 * Technique terrain respects FTB Chunks claims unless the caster is a member or ally of the
 * claiming team. The FTB Chunks API is resolved once by reflection; lookups are cached per server tick.
 */
public final class ClaimGuard {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<Key, Boolean> CLAIMS = new HashMap<>();
    private static final Map<Key, Boolean> SOCIETY = new HashMap<>();
    /**
     * Holds the last notice time per actor UUID and is used to rate-limit messages; unlike the two
     * caches, it is never cleared.
     */
    private static final Map<UUID, Long> NOTICES = new ConcurrentHashMap<>();
    /**
     * Holds the tick of the cached entries. It starts at Long.MIN_VALUE so that the first refresh
     * clears the caches.
     */
    private static long cacheTime = Long.MIN_VALUE;

    /**
     * ftbChecked makes the probe run once. ftbPresent records the probe's outcome and ftbFailed a
     * later read failure, and ftb reports true only when the API is present and has not failed.
     */
    private static boolean ftbChecked;
    private static boolean ftbPresent;
    private static boolean ftbFailed;
    /**
     * apiTarget is the receiver for managerMethod and loadedMethod: the API instance for the newer
     * API, or null for the legacy static methods. dimPosByLevel records which ChunkDimPos
     * constructor dimPos holds.
     */
    private static Object apiTarget;
    private static Method managerMethod;
    private static Method loadedMethod;
    private static Constructor<?> dimPos;
    private static boolean dimPosByLevel;

    /**
     * Cache key. cell is a packed chunk id for claims or a packed 4-block cell for the Society.
     * actor is null for Society entries and for claim checks made with no actor.
     */
    private record Key(ResourceKey<Level> dimension, long cell, UUID actor) {}

    private ClaimGuard() {}

    /** True if the point is claimed against this actor or inside the protected Jujutsu Society. */
    public static boolean terrainBlocked(@Nullable ServerPlayer actor, ServerLevel level, BlockPos pos) {
        // Society protection is checked before claims, so a point inside both shows the Society
        // message.
        refresh(level);
        if (protectsSociety(actor) && society(level, pos)) {
            notice(actor, "The Jujutsu Society is protected against technique damage.");
            return true;
        }
        if (RpgConfig.on(RpgConfig.RESPECT_CLAIMS, true) && claimedAgainst(actor, level, pos)) {
            notice(actor, "This land is claimed. Your technique leaves it intact.");
            return true;
        }
        return false;
    }

    /**
     * Samples the area by chunk for claims and on a coarse grid for the Society; returns why the
     * area is protected, or null if it is not.
     */
    @Nullable
    public static String areaReason(@Nullable ServerPlayer actor, ServerLevel level, BlockPos center, int radius) {
        refresh(level);
        boolean claims = RpgConfig.on(RpgConfig.RESPECT_CLAIMS, true);
        boolean society = protectsSociety(actor);
        if (!claims && !society) {
            return null;
        }
        // Chunk bounds use an arithmetic shift, which rounds down for negative values. A center x
        // of 100 with radius 20 spans x 80 to 120, which is chunks 5 to 7.
        int minChunkX = (center.m_123341_() - radius) >> 4;
        int maxChunkX = (center.m_123341_() + radius) >> 4;
        int minChunkZ = (center.m_123343_() - radius) >> 4;
        int maxChunkZ = (center.m_123343_() + radius) >> 4;
        if (claims) {
            for (int cx = minChunkX; cx <= maxChunkX; cx++) {
                for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                    // Takes one sample per chunk, at the chunk's centre column and the center's
                    // height. Claim results are cached per chunk, so this sample gives the same
                    // answer terrainBlocked would give anywhere in that chunk during the tick.
                    if (claimedAgainst(actor, level, new BlockPos(
                            (cx << 4) + 8, center.m_123342_(), (cz << 4) + 8))) {
                        return "a claimed chunk";
                    }
                }
            }
        }
        if (society) {
            // The Society is sampled every 8 blocks starting from -radius. With radius 20 the
            // offsets are -20, -12, -4, 4, 12 and 20, but with radius 21 they stop at 19, which is
            // why the two far corners are tested afterwards.
            for (int dx = -radius; dx <= radius; dx += 8) {
                for (int dz = -radius; dz <= radius; dz += 8) {
                    if (society(level, center.m_7918_(dx, 0, dz))) {
                        return "the Jujutsu Society";
                    }
                }
            }
            if (society(level, center.m_7918_(radius, 0, radius))
                    || society(level, center.m_7918_(-radius, 0, -radius))) {
                return "the Jujutsu Society";
            }
        }
        return null;
    }

    /**
     * With no actor, the Society is protected whenever the setting is on. Actors for whom m_7500_
     * returns true are exempt.
     */
    private static boolean protectsSociety(@Nullable ServerPlayer actor) {
        return RpgConfig.on(RpgConfig.PROTECT_SOCIETY, true)
                && (actor == null || !actor.m_7500_());
    }

    private static void refresh(ServerLevel level) {
        // The tick is read from the server's m_129783_ level, not from the level passed in, so all
        // dimensions share one cache generation.
        long now = level.m_7654_().m_129783_().m_46467_();
        // Clearing also when either map passes 8192 entries caps their size within a single busy
        // tick.
        if (now != cacheTime || CLAIMS.size() > 8192 || SOCIETY.size() > 8192) {
            cacheTime = now;
            CLAIMS.clear();
            SOCIETY.clear();
        }
    }

    private static boolean society(ServerLevel level, BlockPos pos) {
        // Positions are grouped into 4x4x4 cells by shifting each axis right by 2, so (10, 64, -3)
        // becomes cell (2, 16, -1). The first position probed decides the cached answer for its
        // whole cell for the rest of the tick.
        Key key = new Key(level.m_46472_(), BlockPos.m_121882_(
                pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2), null);
        Boolean cached = SOCIETY.get(key);
        if (cached != null) {
            return cached;
        }
        boolean inside;
        try {
            // A runtime error from the Society check counts as outside, and that answer is cached
            // for the tick.
            inside = SocietySpawnProtection.insideSociety(level, pos);
        } catch (RuntimeException ignored) {
            inside = false;
        }
        SOCIETY.put(key, inside);
        return inside;
    }

    private static void notice(@Nullable ServerPlayer actor, String text) {
        if (actor == null) {
            return;
        }
        // Messages to one actor are spaced at least 60 ticks apart, timed by the actor's own
        // level.
        long now = actor.m_284548_().m_46467_();
        Long last = NOTICES.get(actor.m_20148_());
        if (last != null && now - last < 60L) {
            return;
        }
        NOTICES.put(actor.m_20148_(), now);
        actor.m_5661_(Component.m_237113_(text), true);
    }

    /** The actor may be null; then any claim blocks. */
    public static boolean claimedAgainst(@Nullable ServerPlayer actor, ServerLevel level, BlockPos pos) {
        if (!ftb()) {
            return false;
        }
        ChunkPos chunk = new ChunkPos(pos);
        // Results are cached per actor, because team membership decides the answer; a null actor
        // gets its own entry.
        Key key = new Key(level.m_46472_(), chunk.m_45588_(), actor == null ? null : actor.m_20148_());
        Boolean cached = CLAIMS.get(key);
        if (cached != null) {
            return cached;
        }
        boolean blocked = false;
        try {
            Object claimed = claimedChunk(level, pos, chunk);
            if (claimed != null) {
                // Any claim blocks by default. Only a true result from isTeamMember or isAlly on
                // the claim's team data lifts the block, and a missing method gives null, which
                // does not count as true.
                blocked = true;
                if (actor != null) {
                    Object team = call(claimed, "getTeamData");
                    if (team != null && (truthy(call(team, "isTeamMember", actor.m_20148_()))
                            || truthy(call(team, "isAlly", actor.m_20148_())))) {
                        blocked = false;
                    }
                }
            }
        } catch (Throwable error) {
            if (!ftbFailed) {
                LOGGER.warn("Toji Survival could not read FTB Chunks claims; claim protection falls "
                        + "back to FTB Chunks' own events", error);
            }
            ftbFailed = true;
            blocked = false;
        }
        CLAIMS.put(key, blocked);
        return blocked;
    }

    @Nullable
    private static Object claimedChunk(ServerLevel level, BlockPos pos, ChunkPos chunk) throws Exception {
        Object holder = apiTarget;
        // When the API offers isManagerLoaded and it does not return true, the chunk counts as
        // unclaimed.
        if (loadedMethod != null && !truthy(loadedMethod.invoke(holder))) {
            return null;
        }
        Object manager = managerMethod.invoke(holder);
        if (manager == null) {
            return null;
        }
        // The constructor found by ftb decides the arguments: either the dimension key and chunk
        // coordinates, or the level and block position.
        Object key = dimPosByLevel
                ? dimPos.newInstance(level, pos)
                : dimPos.newInstance(level.m_46472_(), chunk.f_45578_, chunk.f_45579_);
        return call(manager, "getChunk", key);
    }

    /**
     * Synchronized so the probe runs once even under concurrent calls. ftbChecked is set before
     * the probe, so a missing mod or API is never retried.
     */
    private static synchronized boolean ftb() {
        if (ftbChecked) {
            return ftbPresent && !ftbFailed;
        }
        ftbChecked = true;
        if (!ModList.get().isLoaded("ftbchunks")) {
            return false;
        }
        try {
            Class<?> dim = Class.forName("dev.ftb.mods.ftblibrary.math.ChunkDimPos");
            try {
                // The (ResourceKey, int, int) constructor is tried first; only when it is absent
                // is the (Level, BlockPos) one chosen.
                dimPos = dim.getConstructor(ResourceKey.class, int.class, int.class);
                dimPosByLevel = false;
            } catch (NoSuchMethodException modern) {
                dimPos = dim.getConstructor(Level.class, BlockPos.class);
                dimPosByLevel = true;
            }
            try {
                // In the newer layout, a static api() returns an instance and the manager methods
                // are looked up on the nested API type. If those classes are absent, the legacy
                // class with static methods is used, invoked with a null receiver.
                Class<?> api = Class.forName("dev.ftb.mods.ftbchunks.api.FTBChunksAPI");
                Class<?> inner = Class.forName("dev.ftb.mods.ftbchunks.api.FTBChunksAPI$API");
                apiTarget = api.getMethod("api").invoke(null);
                managerMethod = inner.getMethod("getManager");
                loadedMethod = optional(inner, "isManagerLoaded");
            } catch (ClassNotFoundException legacyVersion) {
                Class<?> api = Class.forName("dev.ftb.mods.ftbchunks.data.FTBChunksAPI");
                apiTarget = null;
                managerMethod = api.getMethod("getManager");
                loadedMethod = optional(api, "isManagerLoaded");
            }
            ftbPresent = true;
            LOGGER.info("Toji Survival: FTB Chunks claims are respected by technique terrain");
        } catch (Throwable error) {
            LOGGER.warn("Toji Survival found FTB Chunks but not its claim API; technique terrain relies "
                    + "on FTB Chunks' own break events", error);
            ftbPresent = false;
        }
        return ftbPresent;
    }

    @Nullable
    private static Method optional(Class<?> type, String name) {
        try {
            return type.getMethod(name);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * Only a Boolean true counts; null and non-Boolean results are false.
     */
    private static boolean truthy(@Nullable Object value) {
        return value instanceof Boolean bool && bool;
    }

    @Nullable
    private static Object call(Object target, String name, Object... args) throws Exception {
        // Methods are matched by name and argument count only, so among overloads with the same
        // count the one search reaches first is used. A missing method yields null rather than an
        // exception.
        Method method = find(target.getClass(), name, args.length);
        if (method == null) {
            return null;
        }
        return method.invoke(target, args);
    }

    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();

    @Nullable
    private static Method find(Class<?> type, String name, int count) {
        // Only hits are cached, keyed by class name, method name and count; a miss is searched
        // again on every call.
        String id = type.getName() + "#" + name + "/" + count;
        Method cached = METHODS.get(id);
        if (cached != null) {
            return cached;
        }
        Method found = search(type, name, count);
        if (found != null) {
            METHODS.put(id, found);
        }
        return found;
    }

    @Nullable
    private static Method search(@Nullable Class<?> type, String name, int count) {
        if (type == null) {
            return null;
        }
        // Interfaces are searched first, then the class's own declared methods, then the
        // superclass chain. Only public instance methods qualify.
        for (Class<?> face : type.getInterfaces()) {
            Method method = search(face, name, count);
            if (method != null) {
                return method;
            }
        }
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count
                    && Modifier.isPublic(method.getModifiers())
                    && !Modifier.isStatic(method.getModifiers())) {
                // A public method declared on a non-public class cannot be invoked reflectively
                // from here without setAccessible.
                if (!Modifier.isPublic(type.getModifiers())) {
                    method.setAccessible(true);
                }
                return method;
            }
        }
        return search(type.getSuperclass(), name, count);
    }
}
