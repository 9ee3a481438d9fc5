/*
 * Runs a timed defence event at each temple. A server tick handler watches players who walk into
 * an idle temple and either shows them a throttled hint or starts a countdown. A ten-tick step
 * then moves each active temple through the countdown, batched curse spawns, pruning of vanished
 * curses, the Arch summon, and finally completion or reset. Spawned mobs carry persistent tags for
 * the curse flag, the packed altar position and the Arch flag, so the per-mob tick and death
 * handlers can find their temple on their own. The static maps for boss bars, missing-entity times
 * and hint cooldowns live only in memory and are cleared when the server stops, while lasting
 * progress is kept in TempleData.Temple fields that are marked changed after each update.
 */
package nl.dorranor.toji.temple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.progression.GuideFlags;
import nl.dorranor.toji.raids.ArchCurseUser;
import nl.dorranor.toji.raids.GreatCurse;
import nl.dorranor.toji.village.PandaQuest;
import nl.dorranor.toji.village.SchoolPanda;

/**
 * Runs the temple event: 40 curses spawned in batches around the altar, an
 * Arch Curse User once 30 are down, and rewards once all curses and the Arch
 * are dead.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class TempleTrial {
    public static final String TRIAL = "Temple Trial";
    /**
     * TOTAL is both the spawn cap and the kill goal. A batch spawns min(BATCH, spawns left,
     * MAX_ALIVE minus live enemies) mobs; with 38 spawned and 15 alive that is min(4, min(2, 1)) =
     * 1.
     */
    public static final int TOTAL = 40, BATCH = 4, MAX_ALIVE = 16;
    /**
     * Compared against level time, but step only runs every 10 server ticks, so spawn and
     * countdown checks land on 10-tick boundaries.
     */
    public static final int SPAWN_EVERY = 50;     // 2.5 s
    public static final int COUNTDOWN = 100;      // 5 s
    /**
     * Kill count from which PandaQuest.halfway is asked on each step until it returns true.
     */
    public static final int FAINT_AT = 20;
    public static final int ARCH_AT = 30;
    /**
     * Counted from temple.awaySince, the level time when the last player left the temple.
     */
    public static final int ABANDON = 3600;       // 3 min with no one inside
    /**
     * A listed curse or Arch that is absent or dead for this many ticks is written off, so an
     * unloaded or vanished mob cannot stall the trial.
     */
    public static final int MISSING_TICKS = 200;  // missing curses count as killed after this

    /**
     * Keys written into each spawned mob's persistent data; curseTick and death read them back to
     * find the mob's temple and role.
     */
    static final String CURSE = "TempleCurse", ALTAR = "TempleAltar", ARCH = "TempleArch";
    /**
     * Keyed by dimension plus altar, so two temples at the same coordinates in different
     * dimensions get separate bars.
     */
    private static final Map<GlobalPos, ServerBossEvent> BARS = new HashMap<>();
    /**
     * MISSING maps an entity id to the level time it was first seen absent or dead; HINTS maps a
     * player id to the server tick before which no further hint is shown.
     */
    private static final Map<UUID, Long> MISSING = new HashMap<>(), HINTS = new HashMap<>();

    private TempleTrial() {
    }

    /**
     * Creates the bar lazily on first use and reuses it on later steps until complete, reset, an
     * inactive pass or server stop removes it.
     */
    private static ServerBossEvent bar(ServerLevel level, TempleData.Temple temple) {
        return BARS.computeIfAbsent(GlobalPos.m_122643_(level.m_46472_(), temple.altar),
                key -> new ServerBossEvent(Component.m_237113_(TRIAL), BossEvent.BossBarColor.RED,
                        BossEvent.BossBarOverlay.NOTCHED_10));
    }

    /**
     * Sends the fade timings first, then the red title and grey subtitle, so the client shows both
     * with the same animation.
     */
    private static void title(ServerPlayer player, String title, String subtitle) {
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(8, 50, 14));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237113_(title)
                .m_130940_(ChatFormatting.DARK_RED)));
        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237113_(subtitle)
                .m_130940_(ChatFormatting.GRAY)));
    }

    /**
     * Collects living, non-spectator players of this level who stand within the temple's bounds;
     * this list drives enlisting, bars, spawning and targeting.
     */
    private static List<ServerPlayer> inside(ServerLevel level, TempleData.Temple temple) {
        List<ServerPlayer> list = new ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_6084_() && !player.m_5833_() && temple.inside(player)) list.add(player);
        }
        return list;
    }

    /** Starts the countdown and enlists everyone already inside the temple. */
    static void begin(ServerLevel level, TempleData.Temple temple, ServerPlayer player, Entity panda) {
        // Clears fields from any earlier run before the new countdown values are written.
        temple.reset();
        temple.state = TempleData.COUNTDOWN;
        // startAt is an absolute level time; step compares it to the current time to end the
        // countdown.
        temple.startAt = level.m_46467_() + COUNTDOWN;
        temple.leader = player.m_20148_();
        // The starter is enlisted explicitly; participants behaves as a set, so adding them again
        // in the loop below does no harm.
        temple.participants.add(player.m_20148_());
        temple.panda = panda == null ? null : panda.m_20148_();
        // Marks the level's temple data changed so the new state is saved.
        TempleData.get(level).m_77762_();
        for (ServerPlayer q : inside(level, temple)) {
            temple.participants.add(q.m_20148_());
            title(q, TRIAL, "The curses are drawn to the temple. Hold the courtyard!");
        }
        // Three overlapping sounds at pitches 0.60, 0.65 and 0.70.
        for (int i = 0; i < 3; i++)
            level.m_5594_(null, temple.altar, SoundEvents.f_11699_,
                    SoundSource.HOSTILE, 2.0F, 0.6F + i * 0.05F);
        level.m_5594_(null, temple.altar, SoundEvents.f_11700_, SoundSource.HOSTILE, 1.5F, 0.7F);
        level.m_8767_(ParticleTypes.f_123746_, temple.altar.m_123341_() + 0.5,
                temple.altar.m_123342_() + 2, temple.altar.m_123343_() + 0.5, 60, 4.0, 1.0, 4.0, 0.03);
        // panda may be null here when the quest is already completed and no companion is nearby.
        PandaQuest.trialStarted(level, temple, panda);
    }

    // -- orchestration -----------------------------------------------------

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Handles only the END phase so the work runs once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // Players entering an idle temple either get a hint or start the trial.
        if (server.m_129921_() % 20 == 0) {
            for (ServerLevel level : server.m_129785_()) {
                for (ServerPlayer player : level.m_6907_()) {
                    if (!player.m_6084_() || player.m_5833_()) continue;
                    // Finds a temple within 48 blocks, then requires the player to be inside its
                    // bounds.
                    TempleData.Temple temple = TempleData.get(level).near(player.m_20183_(), 48);
                    if (temple == null || !temple.inside(player)) continue;
                    // For a running trial, late arrivals are only enlisted; data is marked changed
                    // only when the id is new.
                    if (temple.active()) {
                        if (temple.participants.add(player.m_20148_())) TempleData.get(level).m_77762_();
                        continue;
                    }
                    if (temple.state == TempleData.CLEARED) {
                        hint(player, "This temple has been purified. Its curses are gone.");
                        continue;
                    }
                    if (level.m_46791_() == Difficulty.PEACEFUL) {
                        hint(player, "The Temple Trial pauses in Peaceful difficulty.");
                        continue;
                    }
                    SchoolPanda panda = PandaQuest.companion(level, player);
                    // Squared distance, so the companion must be within 48 blocks; players who
                    // finished the quest may start without one.
                    if ((panda == null || panda.m_20280_(player) >= 48 * 48)
                            && !PandaQuest.completed(player)) {
                        hint(player, PandaQuest.active(player)
                                ? "Panda is not with you. Bring him here to face the curses together."
                                : "A cursed temple... Panda at the Jujutsu Society school has been asking about places like this.");
                        continue;
                    }
                    begin(level, temple, player, panda);
                }
            }
        }
        // Temples are advanced every 10 ticks; on multiples of 20 the entry pass above runs first.
        if (server.m_129921_() % 10 != 0) return;
        for (ServerLevel level : server.m_129785_()) {
            for (TempleData.Temple temple : TempleData.get(level).temples()) {
                if (temple.active()) step(level, temple);
                else {
                    // Inactive temples drop any leftover bar and detach its players.
                    ServerBossEvent bar = BARS.remove(GlobalPos.m_122643_(level.m_46472_(), temple.altar));
                    if (bar != null) bar.m_7706_();
                }
            }
        }
    }

    private static void hint(ServerPlayer player, String text) {
        long now = player.f_8924_.m_129921_();
        // One shared cooldown of 200 server ticks per player across all hint texts: a hint at tick
        // 1000 silences the next until tick 1200.
        if (now < HINTS.getOrDefault(player.m_20148_(), 0L)) return;
        HINTS.put(player.m_20148_(), now + 200);
        player.m_5661_(Component.m_237113_(text).m_130940_(ChatFormatting.LIGHT_PURPLE), true);
    }

    /**
     * Advances one active temple by one step: enlists players, keeps a companion, tracks
     * abandonment, refreshes the bar, then handles countdown or wave progress and completion.
     */
    private static void step(ServerLevel level, TempleData.Temple temple) {
        long now = level.m_46467_();
        TempleData data = TempleData.get(level);
        List<ServerPlayer> present = inside(level, temple);
        for (ServerPlayer p : present)
            if (temple.participants.add(p.m_20148_())) data.m_77762_();
        // When the recorded panda is missing or dead, the companion of the first present player
        // who has one is adopted instead.
        if (!(temple.panda != null && level.m_8791_(temple.panda) instanceof SchoolPanda qp && qp.m_6084_())) {
            for (ServerPlayer p : present) {
                SchoolPanda companion = PandaQuest.companion(level, p);
                if (companion != null) {
                    temple.panda = companion.m_20148_();
                    data.m_77762_();
                    break;
                }
            }
        }
        // Abandonment timer: reset after three minutes with no one inside.
        if (present.isEmpty()) {
            // awaySince below zero means someone was present on the last step, so the first empty
            // step only starts the timer.
            if (temple.awaySince < 0) {
                temple.awaySince = now;
                data.m_77762_();
            } else if (now - temple.awaySince >= ABANDON && level.m_46749_(temple.altar)) {
                // reset cleans up the curses, Arch and bar, so the step must stop here.
                reset(level, temple, "The temple's curses withdraw. Walk back into it with Panda to try again.");
                return;
            }
        } else if (temple.awaySince >= 0) {
            temple.awaySince = -1;
            data.m_77762_();
        }
        ServerBossEvent bar = bar(level, temple);
        if (temple.state == TempleData.COUNTDOWN) {
            bar.m_6456_(Component.m_237113_(TRIAL + " · The curses are coming...")
                    .m_130940_(ChatFormatting.DARK_RED));
            bar.m_142711_(1.0F);
        } else {
            // killed can exceed TOTAL, so the count is clamped. With 25 killed the bar reads 15 /
            // 40 at progress 0.375.
            int left = TOTAL - temple.killed;
            bar.m_6456_(Component.m_237113_(TRIAL + " · " + Math.max(0, left) + " / " + TOTAL
                    + " curses" + (temple.archSpawned && !temple.archDead ? " · Arch Curse User" : ""))
                    .m_130940_(ChatFormatting.DARK_RED));
            bar.m_142711_(Math.max(0.0F, Math.min(1.0F, left / (float) TOTAL)));
        }
        // Iterates over a copy because players are removed from the bar's own collection inside
        // the loop.
        for (ServerPlayer p : new ArrayList<>(bar.m_8324_())) {
            if (!present.contains(p)) bar.m_6539_(p);
        }
        for (ServerPlayer p : present) bar.m_6543_(p);
        // In Peaceful or while the altar is not ticking, the bar keeps updating but spawning and
        // progress wait.
        if (level.m_46791_() == Difficulty.PEACEFUL || !level.m_143340_(temple.altar)) return;
        if (temple.state == TempleData.COUNTDOWN) {
            // The countdown ends only when its time has passed and someone is inside; otherwise it
            // keeps waiting.
            if (now >= temple.startAt && !present.isEmpty()) {
                temple.state = TempleData.WAVE;
                // Setting nextSpawn to now lets the first batch spawn on the next step.
                temple.nextSpawn = now;
                data.m_77762_();
                for (ServerPlayer p : present)
                    title(p, "The curses attack", "Forty of them. Don't let them reach the hall.");
            }
            return;
        }
        // Prune dead / missing curses (ticking chunks only).
        Iterator<UUID> it = temple.enemies.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            Entity e = level.m_8791_(id);
            // The first absence records the time; after MISSING_TICKS the curse is dropped and
            // counted as killed. A curse that turns up alive again has its record cleared.
            // Normally the death handler removes the id first.
            if (e == null || !e.m_6084_()) {
                long since = MISSING.computeIfAbsent(id, k -> now);
                if (now - since >= MISSING_TICKS) {
                    it.remove();
                    MISSING.remove(id);
                    temple.killed++;
                    data.m_77762_();
                }
            } else MISSING.remove(id);
        }
        // Same grace period for the Arch, but a written-off Arch only sets archDead and does not
        // add to killed.
        if (temple.archSpawned && !temple.archDead && temple.arch != null) {
            Entity arch = level.m_8791_(temple.arch);
            if (!(arch instanceof LivingEntity living && living.m_6084_())) {
                long since = MISSING.computeIfAbsent(temple.arch, k -> now);
                if (now - since >= MISSING_TICKS) {
                    temple.archDead = true;
                    MISSING.remove(temple.arch);
                    data.m_77762_();
                }
            } else MISSING.remove(temple.arch);
        }
        // Batches spawn only while players are inside, every SPAWN_EVERY ticks, and never past
        // TOTAL.
        if (temple.spawned < TOTAL && now >= temple.nextSpawn && !present.isEmpty()) {
            int room = Math.min(BATCH, Math.min(TOTAL - temple.spawned, MAX_ALIVE - temple.enemies.size()));
            // spawn increments temple.spawned on every path, so each call takes the next index in
            // the fixed lineup.
            for (int i = 0; i < room; i++) spawn(level, temple, kind(temple, temple.spawned), present);
            temple.nextSpawn = now + SPAWN_EVERY;
            data.m_77762_();
        }
        if (!temple.pandaFainted && temple.killed >= FAINT_AT && PandaQuest.halfway(level, temple)) {
            temple.pandaFainted = true;
            data.m_77762_();
        }
        // Fires once; spawnArch sets archSpawned even when the Arch cannot be created, so this
        // cannot repeat.
        if (!temple.archSpawned && temple.killed >= ARCH_AT) spawnArch(level, temple, present);
        // Completion needs all 40 spawned, none still listed, and the Arch summoned and dead.
        if (temple.spawned >= TOTAL && temple.enemies.isEmpty() && temple.archSpawned && temple.archDead)
            complete(level, temple);
    }

    /**
     * Fixed composition for spawn index 0..39: 13 cursed cave spiders, 11
     * cursed spiders, 6 cursed phantoms, 8 curse users and 2 cursed ravagers.
     * The first four kinds are shuffled with the altar as seed; the two
     * ravagers always come last.
     */
    static int kind(TempleData.Temple temple, int index) {
        // Counts add up to 13 + 11 + 6 + 8 + 2 = 40, with the two ravagers (kind 4) in slots 38
        // and 39.
        int[] order = new int[TOTAL];
        int i = 0;
        for (int k = 0; k < 13; k++) order[i++] = 0;
        for (int k = 0; k < 11; k++) order[i++] = 1;
        for (int k = 0; k < 6; k++) order[i++] = 2;
        for (int k = 0; k < 8; k++) order[i++] = 3;
        order[i++] = 4;
        order[i++] = 4;
        // Deterministic shuffle: the altar position is the seed, so the
        // lineup is the same every time for a given temple.
        Random random = new Random(temple.altar.m_121878_());
        // Fisher–Yates over indices 0 to 37 only: k starts at 37 and j stays in 0..k, so the
        // ravager slots are never touched.
        for (int k = TOTAL - 3; k > 0; k--) {
            int j = random.nextInt(k + 1);
            int swap = order[k];
            order[k] = order[j];
            order[j] = swap;
        }
        // Ravagers are moved to the end.
        List<Integer> list = new ArrayList<>();
        for (int v : order) if (v != 4) list.add(v);
        list.add(4);
        list.add(4);
        // The lineup is rebuilt on every call; the index is clamped, so anything past 39 yields
        // the last kind and negatives yield the first.
        return list.get(Math.max(0, Math.min(TOTAL - 1, index)));
    }

    /**
     * Kinds 0 to 3 map to their types; any other value creates a ravager.
     */
    private static Mob create(ServerLevel level, int kind) {
        return switch (kind) {
            case 0 -> TojiContent.CURSED_CAVE_SPIDER.get().m_20615_(level);
            case 1 -> TojiContent.CURSED_SPIDER.get().m_20615_(level);
            case 2 -> TojiContent.CURSED_PHANTOM.get().m_20615_(level);
            case 3 -> TojiContent.CURSE_USER.get().m_20615_(level);
            default -> TojiContent.CURSED_RAVAGER.get().m_20615_(level);
        };
    }

    /**
     * A spot with a sturdy floor and two clear blocks above it, at the given
     * angle and distance from the altar, or null if there is none.
     */
    private static BlockPos ground(ServerLevel level, TempleData.Temple temple, double angle, double radius) {
        // Starts from the altar block's centre, adds the polar offset, and floors back to block
        // coordinates.
        int x = (int) Math.floor(temple.altar.m_123341_() + 0.5 + Math.cos(angle) * radius);
        int z = (int) Math.floor(temple.altar.m_123343_() + 0.5 + Math.sin(angle) * radius);
        // Scans from 8 above the altar down to 4 below, so the highest fitting spot in that column
        // wins.
        for (int dy = 8; dy >= -4; dy--) {
            BlockPos at = new BlockPos(x, temple.altar.m_123342_() + dy, z);
            // The block below must have a sturdy upward face.
            if (!level.m_8055_(at.m_7495_()).m_60783_(level, at.m_7495_(), Direction.UP)) continue;
            // The spot and the block above it must have empty collision shapes.
            if (!level.m_8055_(at).m_60812_(level, at).m_83281_()) continue;
            if (!level.m_8055_(at.m_7494_()).m_60812_(level, at.m_7494_()).m_83281_()) continue;
            return at;
        }
        return null;
    }

    /**
     * Spawns one curse of the given kind and registers it. Every path increments spawned, and
     * failures also increment killed, so the 40 count can always finish.
     */
    private static void spawn(ServerLevel level, TempleData.Temple temple, int kind, List<ServerPlayer> present) {
        Mob mob = create(level, kind);
        if (mob == null) {
            // Entity could not be created: count it so the trial can finish.
            temple.spawned++;
            temple.killed++;
            return;
        }
        BlockPos at = null;
        RandomSource random = level.m_213780_();
        // Up to 24 random tries at radius 12 + r × max(1, radius − 18); a temple of radius 30
        // gives 12 to 24 blocks from the altar.
        for (int tries = 0; tries < 24 && at == null; tries++) {
            BlockPos candidate = ground(level, temple, random.m_188500_() * Math.PI * 2,
                    12 + random.m_188500_() * Math.max(1, temple.radius - 18));
            if (candidate == null) continue;
            // Phantoms (kind 2) are tested and placed 6 blocks above the floor.
            mob.m_6027_(candidate.m_123341_() + 0.5, candidate.m_123342_() + (kind == 2 ? 6 : 0),
                    candidate.m_123343_() + 0.5);
            // Rejects spots where the mob would collide with something or overlap liquid.
            if (!level.m_45786_(mob) || level.m_46855_(mob.m_20191_())) continue;
            at = candidate;
        }
        // Fallback two blocks above the altar, used without the collision checks.
        if (at == null) at = temple.altar.m_6630_(2);
        double lift = kind == 2 ? 6.0 : 0.0;
        mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_() + lift, at.m_123343_() + 0.5,
                random.m_188501_() * 360F, 0F);
        mob.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
        // Marked persistent so the mob is not despawned during the fight.
        mob.m_21530_();
        CompoundTag tag = mob.getPersistentData();
        tag.m_128379_(CURSE, true);
        // Altar stored as a packed long; curseTick and death unpack it to look the temple up.
        tag.m_128356_(ALTAR, temple.altar.m_121878_());
        ServerPlayer target = nearest(mob, present);
        if (target != null) mob.m_6710_(target);
        // A rejected add still counts as spawned and killed.
        if (!level.m_7967_(mob)) { temple.spawned++; temple.killed++; return; }
        temple.enemies.add(mob.m_20148_());
        temple.spawned++;
        level.m_8767_(ParticleTypes.f_123746_, mob.m_20185_(), mob.m_20186_() + 1, mob.m_20189_(),
                16, 0.4, 0.6, 0.4, 0.03);
        level.m_8767_(ParticleTypes.f_123755_, mob.m_20185_(), mob.m_20186_() + 0.5, mob.m_20189_(),
                10, 0.4, 0.3, 0.4, 0.01);
        level.m_5594_(null, at, SoundEvents.f_215750_, SoundSource.HOSTILE, 0.35F, 1.3F);
    }

    /**
     * Picks the closest present player by squared distance, skipping creative-mode players;
     * returns null if none qualify.
     */
    private static ServerPlayer nearest(Entity from, List<ServerPlayer> present) {
        ServerPlayer best = null;
        for (ServerPlayer p : present) {
            if (p.m_7500_()) continue;
            if (best == null || p.m_20280_(from) < best.m_20280_(from)) best = p;
        }
        return best;
    }

    // -- the Arch Curse User ------------------------------------------------

    private static void spawnArch(ServerLevel level, TempleData.Temple temple, List<ServerPlayer> present) {
        // Any failure sets both archSpawned and archDead so the completion check is not blocked.
        ArchCurseUser arch = TojiContent.ARCH_CURSE_USER.get().m_20615_(level);
        if (arch == null) {
            temple.archDead = true; // body could not exist: skip the phase
            temple.archSpawned = true;
            return;
        }
        // Angle −π/2 gives cos 0 and sin −1, so the spot is at the altar's x and 9 blocks toward
        // negative z (z − 8.5 floors to z − 9).
        BlockPos at = ground(level, temple, -Math.PI / 2, 9);
        if (at == null) at = temple.altar.m_6630_(2);
        arch.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0F, 0F);
        arch.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
        arch.m_21530_();
        arch.getPersistentData().m_128379_(CURSE, true);
        // The ARCH tag makes curseTick check against temple.arch and makes death skip the kill
        // count.
        arch.getPersistentData().m_128379_(ARCH, true);
        arch.getPersistentData().m_128356_(ALTAR, temple.altar.m_121878_());
        ServerPlayer target = nearest(arch, present);
        if (target != null) arch.m_6710_(target);
        if (!level.m_7967_(arch)) { temple.archDead = true; temple.archSpawned = true; return; }
        temple.archSpawned = true;
        temple.arch = arch.m_20148_();
        // The Arch's id is saved so it can be pruned, checked for death and removed on reset.
        TempleData.get(level).m_77762_();
        arch.announce();
        level.m_8767_(ParticleTypes.f_123745_, at.m_123341_() + 0.5, at.m_123342_() + 1, at.m_123343_() + 0.5,
                80, 1.5, 1.5, 1.5, 0.05);
    }

    /** Keeps tagged curses near their altar and on a target; removes curses that no longer belong to a fight. */
    @SubscribeEvent
    public static void curseTick(LivingEvent.LivingTickEvent event) {
        // curseTick only handles server-side mobs.
        if (!(event.getEntity() instanceof Mob mob)) return;
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        // Runs once every 20 ticks per mob, at offset 7, and only for tagged curses.
        if (mob.f_19797_ % 20 != 7 || !mob.getPersistentData().m_128471_(CURSE)) return;
        TempleData.Temple temple = TempleData.get(level).at(BlockPos.m_122022_(mob.getPersistentData().m_128454_(ALTAR)));
        boolean arch = mob.getPersistentData().m_128471_(ARCH);
        // Removes a curse whose temple is gone or not in WAVE, or that is no longer the temple's
        // listed Arch or enemy, for example one loaded back in after a reset.
        if (temple == null || temple.state != TempleData.WAVE
                || (arch ? !mob.m_20148_().equals(temple.arch) : !temple.enemies.contains(mob.m_20148_()))) {
            level.m_8767_(ParticleTypes.f_123746_, mob.m_20185_(), mob.m_20186_() + 0.5, mob.m_20189_(),
                    12, 0.3, 0.4, 0.3, 0.02);
            mob.m_146870_();
            return;
        }
        // Horizontal distance from the altar centre. Past radius + 6 (36 blocks for radius 30) the
        // mob is moved to 2 above and 4.5 south of the altar block corner.
        double dx = mob.m_20185_() - temple.altar.m_123341_() - 0.5, dz = mob.m_20189_() - temple.altar.m_123343_() - 0.5;
        if (dx * dx + dz * dz > (temple.radius + 6) * (temple.radius + 6))
            mob.m_6021_(temple.altar.m_123341_() + 0.5, temple.altar.m_123342_() + 2, temple.altar.m_123343_() + 4.5);
        LivingEntity target = mob.m_5448_();
        // && binds tighter than ||, so the creative, spectator and outside checks apply only when
        // the target is a player.
        if (target == null || !target.m_6084_() || target instanceof Player p
                && (p.m_7500_() || p.m_5833_() || !temple.inside(p))) {
            LivingEntity next = nearest(mob, inside(level, temple));
            // With no eligible player inside, the temple's living companion becomes the target.
            if (next == null && temple.panda != null && level.m_8791_(temple.panda) instanceof LivingEntity companion && companion.m_6084_())
                next = companion;
            if (next != null) mob.m_6710_(next);
        }
    }

    /** Deaths of tagged curses count as progress; the Arch's death also clears its great curses. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        // Runs last and skips cancelled deaths, so only deaths that actually happen are counted.
        LivingEntity mob = event.getEntity();
        if (event.isCanceled() || !(mob.m_9236_() instanceof ServerLevel level)
                || !mob.getPersistentData().m_128471_(CURSE)) return;
        TempleData.Temple temple = TempleData.get(level).at(BlockPos.m_122022_(mob.getPersistentData().m_128454_(ALTAR)));
        if (temple == null) return;
        if (mob.getPersistentData().m_128471_(ARCH)) {
            // Only the Arch recorded on the temple counts; other Arch-tagged mobs are ignored.
            if (mob.m_20148_().equals(temple.arch)) {
                temple.archDead = true;
                TempleData.get(level).m_77762_();
                // Great curses within the altar box widened by radius + 16 whose owner tag matches
                // the dying Arch are removed with a particle burst.
                for (GreatCurse great : level.m_6443_(GreatCurse.class,
                        new AABB(temple.altar).m_82400_(temple.radius + 16),
                        g -> g.getPersistentData().m_128403_("TojiArchOwner")
                                && g.getPersistentData().m_128342_("TojiArchOwner").equals(mob.m_20148_()))) {
                    level.m_8767_(ParticleTypes.f_123755_, great.m_20185_(), great.m_20186_() + 1,
                            great.m_20189_(), 20, 0.6, 0.8, 0.6, 0.02);
                    great.m_146870_();
                }
            }
            // The Arch's death never changes killed.
            return;
        }
        // remove returns true only once per id, so repeated death events or a prior write-off
        // cannot double count.
        if (temple.enemies.remove(mob.m_20148_())) {
            temple.killed++;
            MISSING.remove(mob.m_20148_());
            TempleData.get(level).m_77762_();
        }
    }

    // -- completion, defeat, abandonment -----------------------------------

    private static void complete(ServerLevel level, TempleData.Temple temple) {
        // The state is switched first, so later steps and the curse handlers treat the temple as
        // finished.
        temple.state = TempleData.CLEARED;
        TempleData.get(level).m_77762_();
        ServerBossEvent bar = BARS.remove(GlobalPos.m_122643_(level.m_46472_(), temple.altar));
        if (bar != null) bar.m_7706_();
        BlockPos altar = temple.altar;
        level.m_5594_(null, altar, SoundEvents.f_11738_, SoundSource.HOSTILE, 1.2F, 0.6F);
        for (int i = 0; i < 2; i++) level.m_5594_(null, altar, SoundEvents.f_11699_,
                SoundSource.HOSTILE, 2.0F, 1.1F);
        level.m_8767_(ParticleTypes.f_123810_, altar.m_123341_() + 0.5, altar.m_123342_() + 2,
                altar.m_123343_() + 0.5, 80, 3.0, 2.0, 3.0, 0.04);
        // 300 experience released two blocks above the altar.
        ExperienceOrb.m_147082_(level, Vec3.m_82512_(altar.m_6630_(2)), 300);
        GuideFlags.grantAll(level.m_7654_(), temple.participants, "temple_trial");
        for (UUID uuid : temple.participants) {
            // A reward is queued for every participant, and online players take theirs at once;
            // offline ones are skipped here.
            PandaQuest.queueTrialReward(level.m_7654_(), uuid);
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(uuid);
            if (player == null) continue;
            ItemStack realm = PandaQuest.takeTrialReward(player);
            if (!realm.m_41619_()) {
                // Players in this level within 48 blocks get the reward dropped above the altar;
                // others get it in their inventory, or dropped at them if it does not fit.
                if (player.m_9236_() == level && player.m_20275_(altar.m_123341_(), altar.m_123342_(), altar.m_123343_()) < 48 * 48) {
                    ItemEntity item = new ItemEntity(level, altar.m_123341_() + 0.5, altar.m_123342_() + 3,
                            altar.m_123343_() + 0.5, realm);
                    item.m_266426_(player.m_20148_());
                    item.m_149678_();
                    item.m_20331_(true);
                    item.m_146915_(true);
                    item.m_32060_();
                    level.m_7967_(item);
                } else if (!player.m_150109_().m_36054_(realm)) player.m_36176_(realm, false);
            }
            // The subtitle depends on whether a reward stack was taken.
            title(player, "Trial complete", realm.m_41619_()
                    ? "The temple falls silent."
                    : "The temple's seal breaks: a Prison Realm is yours.");
        }
        PandaQuest.trialWon(level, temple);
    }

    /** Clears curses and rearms the temple for a fresh entry. */
    static void reset(ServerLevel level, TempleData.Temple temple, String message) {
        // Discards live curses and clears their missing records before temple.reset wipes the id
        // lists.
        for (UUID id : temple.enemies) {
            Entity entity = level.m_8791_(id);
            if (entity != null) entity.m_146870_();
            MISSING.remove(id);
        }
        // The Arch is discarded whether or not it was already marked dead.
        if (temple.arch != null) {
            Entity arch = level.m_8791_(temple.arch);
            if (arch != null) arch.m_146870_();
        }
        // Only online participants get the message, and none is sent when message is null.
        for (UUID uuid : temple.participants) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(uuid);
            if (player != null && message != null)
                player.m_213846_(Component.m_237113_(message).m_130940_(ChatFormatting.GRAY));
        }
        // The quest hook runs before temple.reset, while the temple's fields still hold this run's
        // data.
        PandaQuest.trialAbandoned(level, temple);
        temple.reset();
        TempleData.get(level).m_77762_();
        ServerBossEvent bar = BARS.remove(GlobalPos.m_122643_(level.m_46472_(), temple.altar));
        if (bar != null) bar.m_7706_();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Detaches players from every bar and empties all in-memory state, since none of it is
        // saved.
        BARS.values().forEach(ServerBossEvent::m_7706_);
        BARS.clear();
        MISSING.clear();
        HINTS.clear();
    }
}
