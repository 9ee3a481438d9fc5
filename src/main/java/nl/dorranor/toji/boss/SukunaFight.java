/*
 * Keeps the server-wide saved state for Sukuna fights: the active record, a record whose arena is
 * still being built after its fight ended, dormant altar records and a list of defeat entries. The
 * hatch, begin and resummon paths all go through summon, which refuses while a fight is active,
 * builds a new arena plan or reuses an altar's, spawns the boss and stores the new record as
 * current. Every server tick steps the current record's arena job under a time and write budget,
 * then the finishing record's job. Defeat, removal or a long absence of the boss goes through
 * retire, which clears current, keeps an altar copy when the plan has an altar, and moves an
 * unfinished job to finishing. While current or finishing is set, new arenas and resummons are
 * refused; event handlers use the active record to note player deaths, block monster spawns and
 * release arena tickets on shutdown.
 */
package nl.dorranor.toji.boss;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.boss.arena.ArenaJob;
import nl.dorranor.toji.boss.arena.ArenaPlan;
import nl.dorranor.toji.boss.arena.ArenaWrites;
import nl.dorranor.toji.village.JujutsuSorcerer;

/**
 * Global Sukuna fight state. There is at most one active battle.
 * Defeating it leaves a dormant altar bound to that arena.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class SukunaFight extends SavedData {
    /**
     * Key under which get loads or creates this data.
     */
    private static final String NAME = "tojisurvival_sukuna_fight";

    /** Mutable saved fight record. */
    public static final class Record {
        /**
         * A fresh random UUID per record; altar copies made by retire get their own.
         */
        public final UUID id;
        public final UUID boss;
        public final ResourceKey<Level> dimension;
        public final ArenaPlan plan;
        public final String vessel;
        public final long created;
        /**
         * Null for dormant altars, whose saved form drops the Job tag; otherwise the arena work
         * still to do or already done.
         */
        ArenaJob job;
        /**
         * Halving MIN_VALUE leaves room, so subtracting it from a non-negative game time stays
         * within long range; this field is not saved and returns to this value after a reload.
         */
        long lastDeath = Long.MIN_VALUE / 2;
        long lastSeen;
        /**
         * Minus one means the boss is not counted as missing; tick sets the game time here when
         * the countdown starts and of() resets it.
         */
        long missingSince = -1L;
        int attempts;

        Record(UUID id, UUID boss, ResourceKey<Level> dimension, ArenaPlan plan,
               String vessel, long created) {
            this.id = id;
            this.boss = boss;
            this.dimension = dimension;
            this.plan = plan;
            this.vessel = vessel;
            this.created = created;
        }

        public ArenaJob job() { return job; }
        /**
         * True when there is no job at all or the job reports it is complete.
         */
        public boolean arenaReady() { return job == null || job.complete(); }
        public long lastDeath() { return lastDeath; }
        public int attempts() { return attempts; }

        /**
         * lastDeath, lastSeen and missingSince are not written, so they return to their defaults
         * after a reload.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Id", id);
            tag.m_128362_("Boss", boss);
            tag.m_128359_("Dimension", dimension.m_135782_().toString());
            tag.m_128365_("Plan", plan.save());
            tag.m_128359_("Vessel", vessel);
            tag.m_128356_("Created", created);
            tag.m_128405_("Attempts", attempts);
            if (job != null) tag.m_128365_("Job", job.save());
            return tag;
        }

        /**
         * The plan is read first because the job is loaded against it; a missing Job tag leaves
         * the job null.
         */
        static Record load(CompoundTag tag) {
            ArenaPlan plan = ArenaPlan.load(tag.m_128469_("Plan"));
            Record record = new Record(tag.m_128342_("Id"), tag.m_128342_("Boss"),
                    ResourceKey.m_135785_(Registries.f_256858_,
                            new ResourceLocation(tag.m_128461_("Dimension"))),
                    plan, tag.m_128461_("Vessel"), tag.m_128454_("Created"));
            record.attempts = tag.m_128451_("Attempts");
            if (tag.m_128441_("Job")) record.job = ArenaJob.load(plan, tag.m_128469_("Job"));
            return record;
        }
    }

    /**
     * Defeat entries as raw tags; this class only appends to them and saves them.
     */
    private final ListTag history = new ListTag();
    /**
     * Dormant arenas that can be resummoned; retire adds at most one per plan object and resummon
     * removes the one it uses.
     */
    private final List<Record> altars = new ArrayList<>();
    /**
     * The single active fight, or null when none; a non-null value blocks every summon path.
     */
    private Record current;
    /**
     * A fight that has ended while its arena job was still unfinished; it blocks new arenas and
     * resummons until tickFinishing clears it.
     */
    private Record finishing;

    /**
     * Every caller reads the same instance from one level's data storage, whatever dimension it is
     * in, so there is one fight state per server.
     */
    public static SukunaFight get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(SukunaFight::load,
                SukunaFight::new, NAME);
    }

    /**
     * Current and finishing share one try, so a failure on finishing keeps an already read
     * current; each altar entry fails on its own and only that altar is dropped.
     */
    private static SukunaFight load(CompoundTag tag) {
        SukunaFight data = new SukunaFight();
        try {
            if (tag.m_128441_("Current")) data.current = Record.load(tag.m_128469_("Current"));
            if (tag.m_128441_("Finishing")) {
                data.finishing = Record.load(tag.m_128469_("Finishing"));
            }
        } catch (RuntimeException bad) {
            // A corrupt record does not mean Sukuna is absent; the boss can
            // rebuild it from its own data.
            LogUtils.getLogger().error("Cannot read the Sukuna fight record; the boss "
                    + "will rebuild it from its own data", bad);
        }
        // History entries are copied as they are, without being parsed.
        data.history.addAll(tag.m_128437_("History", Tag.TAG_COMPOUND));
        for (Tag value : tag.m_128437_("Altars", Tag.TAG_COMPOUND)) {
            try {
                data.altars.add(Record.load((CompoundTag) value));
            } catch (RuntimeException bad) {
                LogUtils.getLogger().error("Cannot read a Sukuna altar city; that altar "
                        + "stays inactive", bad);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        if (current != null) tag.m_128365_("Current", current.save());
        if (finishing != null) tag.m_128365_("Finishing", finishing.save());
        // A copy is written, so later appends to history do not change the tag being saved.
        tag.m_128365_("History", history.m_6426_());
        ListTag altars = new ListTag();
        for (Record altar : this.altars) {
            CompoundTag plan = altar.save();
            plan.m_128473_("Job"); // Dormant altars keep no arena job.
            altars.add(plan);
        }
        tag.m_128365_("Altars", altars);
        return tag;
    }

    public Record active() { return current; }
    public boolean busy() { return current != null; }

    /** Null-safe lookup of the active fight. */
    public static Record active(MinecraftServer server) {
        // Returns null when there is no server instead of failing.
        return server == null ? null : get(server).current;
    }

    /** The active record if it belongs to this boss; also marks the boss as seen. */
    public static Record of(SukunaBoss boss) {
        if (!(boss.m_9236_() instanceof ServerLevel level)) return null;
        SukunaFight data = get(level.m_7654_());
        Record record = data.current;
        if (record == null || !record.boss.equals(boss.m_20148_())
                || !record.dimension.equals(level.m_46472_())) return null;
        record.lastSeen = level.m_46467_();
        // Seeing the boss stops the missing countdown that tick runs.
        record.missingSince = -1L;
        return record;
    }

    /**
     * Rebuild the fight record from a loaded boss whose saved record was lost.
     */
    static Record adopt(SukunaBoss boss, int cx, int floorY, int cz, long arenaSeed,
                        String vessel) {
        ServerLevel level = (ServerLevel) boss.m_9236_();
        SukunaFight data = get(level.m_7654_());
        // Refuses when another fight is active or a previous arena is still being finished. The
        // rebuilt record has a new id, zero attempts and the current game time as its creation time.
        if (data.current != null || data.finishing != null) return null;
        // The arena is rebuilt from the boss's own centre, floor and seed, capped by the same
        // height rule as new arenas.
        ArenaPlan plan = ArenaPlan.regenerate(cx, floorY, cz, arenaSeed,
                maxHeight(level, floorY));
        Record record = new Record(UUID.randomUUID(), boss.m_20148_(), level.m_46472_(),
                plan, vessel, level.m_46467_());
        record.job = new ArenaJob(plan); // The arena is worked on during ticks.
        data.current = record;
        data.m_77762_();
        LogUtils.getLogger().warn("Sukuna fight record was missing; rebuilt it "
                        + "from the boss at {} {} {}", cx, floorY, cz);
        return record;
    }

    /**
     * Capped at 136; otherwise the level's value minus floorY minus 16. Example: a value of 320
     * with floorY 64 gives 240, capped to 136; with floorY 280 it gives 24, which unsuitable
     * rejects as under 40.
     */
    static int maxHeight(ServerLevel level, int floorY) {
        return Math.min(136, level.m_151558_() - floorY - 16);
    }

    /** Null when the spot is suitable, otherwise the reason it is not. */
    public static Component unsuitable(ServerLevel level, BlockPos ground) {
        // The first refusal depends only on two properties of the dimension's type.
        if (!level.m_6042_().f_223549_() || level.m_6042_().f_63856_()) {
            return Component.m_237115_("sukuna.tojisurvival.blocked_dimension");
        }
        // The floor must lie above the world bottom and leave enough height.
        if (ground.m_123342_() - 1 <= level.m_141937_()
                || maxHeight(level, ground.m_123342_()) < 40) {
            return Component.m_237115_("sukuna.tojisurvival.blocked_height");
        }
        SukunaFight data = get(level.m_7654_());
        if (data.finishing != null) {
            // No new arena while the previous one is still being finished.
            return Component.m_237115_("sukuna.tojisurvival.blocked_forming");
        }
        WorldBorder border = level.m_6857_();
        int r = SukunaTuning.ARENA_RADIUS;
        // Checks the four corners of a square of half-width ARENA_RADIUS around the ground, at the
        // ground's height, against the world border.
        if (!border.m_61937_(ground.m_7918_(-r, 0, -r)) ||
                !border.m_61937_(ground.m_7918_(r, 0, r)) ||
                !border.m_61937_(ground.m_7918_(-r, 0, r)) ||
                !border.m_61937_(ground.m_7918_(r, 0, -r))) {
            return Component.m_237115_("sukuna.tojisurvival.blocked_border");
        }
        return null;
    }

    /** The block just below the entity's feet. */
    public static BlockPos ground(Entity vessel) {
        // Going 0.2 below the feet makes a position exactly on top of a block pick that block
        // rather than the air above it.
        return BlockPos.m_274561_(vessel.m_20185_(), vessel.m_20186_() - 0.2D,
                vessel.m_20189_());
    }

    /**
     * Summons Sukuna at the given spot with a random face and the sorcerer's
     * default name, or returns null on refusal.
     */
    public static SukunaBoss hatch(ServerLevel level, BlockPos ground, Vec3 at,
                                   float yaw, ServerPlayer giver) {
        return summon(level, ground, at, yaw, 3 + level.f_46441_.m_188503_(6),
                TojiContent.JUJUTSU_SORCERER.get().m_20676_().m_6881_(), giver, null);
    }

    /**
     * Turns the vessel into Sukuna; the vessel is removed only when the summon
     * succeeds. Returns null on refusal.
     */
    static SukunaBoss begin(ServerLevel level, JujutsuSorcerer vessel,
                            ServerPlayer giver) {
        // Uses the vessel's own name when the first check holds, otherwise its entity type's name.
        Component name = vessel.m_8077_() ? vessel.m_7770_().m_6881_()
                : vessel.m_6095_().m_20676_().m_6881_();
        SukunaBoss boss = summon(level, ground(vessel), vessel.m_20182_(),
                vessel.m_146908_(), 3 + Math.floorMod(vessel.m_20148_().hashCode(), 6),
                name, giver, null);
        if (boss != null) {
            // The conversion consumes the vessel.
            vessel.m_8127_();
            vessel.m_20153_();
            vessel.m_146870_();
        }
        return boss;
    }

    /**
     * Place Sukuna at the centre of the altar's arena, or return null for any
     * refusal.
     */
    public static SukunaBoss resummon(ServerLevel level, BlockPos altarPos,
                                      ServerPlayer giver) {
        // altarBlocked returning null also guarantees the binding found below is not null.
        if (altarBlocked(level, altarPos) != null) return null;
        SukunaFight data = get(level.m_7654_());
        Record binding = data.altarAt(level, altarPos);
        Component name;
        // The vessel string was written by the component serializer in summon; a parse failure or
        // a null result falls back to the sorcerer type's name.
        try {
            name = Component.Serializer.m_130701_(binding.vessel);
        } catch (RuntimeException ignored) {
            name = null;
        }
        if (name == null) {
            name = TojiContent.JUJUTSU_SORCERER.get().m_20676_().m_6881_();
        }
        Vec3 spawn = binding.plan.standingCentre();
        // Yaw 180: the boss faces north.
        SukunaBoss boss = summon(level, binding.plan.center(), spawn, 180.0F,
                3 + level.f_46441_.m_188503_(6), name, giver, binding.plan);
        // The altar is dropped only after a successful summon, so a refused summon leaves it
        // bound.
        if (boss != null) {
            // The arena now belongs to the fight instead of the dormant altar.
            data.altars.remove(binding);
            data.m_77762_();
        }
        return boss;
    }

    /** Spawn the boss and bind it to its arena as the active fight. */
    private static SukunaBoss summon(ServerLevel level, BlockPos ground, Vec3 at,
                                     float yaw, int face, Component name,
                                     ServerPlayer giver, ArenaPlan bound) {
        SukunaFight data = get(level.m_7654_());
        // Only one fight at a time; this check holds for all three summon paths.
        if (data.current != null) return null;
        ArenaPlan plan;
        if (bound != null) {
            // Reuse the altar's stored arena.
            if (data.finishing != null) return null;
            plan = bound;
        } else {
            // Validate before anything is created.
            if (unsuitable(level, ground) != null) return null;
            // Multiplication binds tighter than XOR, so the level seed, the packed ground position
            // times a constant and the game time times 31 are combined; the same spot summoned at
            // another game time gets another seed.
            long seed = level.m_7328_() ^ ground.m_121878_() * -7046029254386353131L
                    ^ level.m_46467_() * 31L;
            plan = ArenaPlan.create(seed, ground, maxHeight(level, ground.m_123342_()));
        }
        // Creating the entity can return null, which counts as a refusal before any state changes.
        SukunaBoss boss = TojiContent.SUKUNA.get().m_20615_(level);
        if (boss == null) return null;
        boss.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
        boss.m_5616_(yaw);
        boss.m_5618_(yaw);
        boss.incarnate(face, plan, name, giver);
        // The record is stored and marked changed before the boss is added to the level, and
        // undone below if adding fails.
        Record record = new Record(UUID.randomUUID(), boss.m_20148_(), level.m_46472_(),
                plan, Component.Serializer.m_130703_(name), level.m_46467_());
        record.job = new ArenaJob(plan);
        data.current = record;
        data.m_77762_();
        if (!level.m_7967_(boss)) {
            // Spawning failed; clear the record so the fight is not blocked.
            data.current = null;
            return null;
        }
        return boss;
    }

    /**
     * Linear search; the first altar in this level whose plan has its altar at exactly this
     * position wins.
     */
    private Record altarAt(ServerLevel level, BlockPos pos) {
        for (Record record : altars) {
            if (record.dimension.equals(level.m_46472_())
                    && record.plan.altarPos().equals(pos)) return record;
        }
        return null;
    }

    /**
     * Decides whether a resummon at this altar may proceed; null when it may,
     * otherwise the reason it may not.
     */
    public static Component altarBlocked(ServerLevel level, BlockPos altarPos) {
        // Checks run in order: a live fight reports its arena centre, then a finishing arena, then
        // an unbound position.
        SukunaFight data = get(level.m_7654_());
        if (data.current != null) {
            return Component.m_237110_("sukuna.tojisurvival.blocked_alive",
                    data.current.plan.cx, data.current.plan.cz);
        }
        if (data.finishing != null) {
            return Component.m_237115_("sukuna.tojisurvival.blocked_forming");
        }
        if (data.altarAt(level, altarPos) == null) {
            return Component.m_237115_("sukuna.tojisurvival.altar_unbound");
        }
        return null;
    }

    /** Record the defeat, place the altar and keep the arena as an altar city. */
    static void defeated(SukunaBoss boss, List<UUID> participants, String killer) {
        // A boss that is not the current one has no record, so stale or duplicate bosses change
        // nothing.
        Record record = of(boss);
        if (record == null) return;
        ServerLevel level = (ServerLevel) boss.m_9236_();
        SukunaFight data = get(level.m_7654_());
        // A plan without an altar gets one placed before the altar block is written at its
        // position.
        if (!record.plan.hasAltar()) record.plan.placeAltar();
        ArenaWrites.set(level, record.plan.altarPos(),
                TojiContent.SUKUNA_ALTAR.get().m_49966_());
        // A visual-only lightning bolt marks the altar.
        LightningBolt lightning = EntityType.f_20465_.m_20615_(level);
        if (lightning != null) {
            lightning.m_20219_(Vec3.m_82539_(record.plan.altarPos()));
            // The flag passed here makes the bolt visual only, as the comment above says.
            lightning.m_20874_(true);
            level.m_7967_(lightning);
        }
        // Tickets are released here whether or not the job is complete; retire then decides
        // whether the job keeps running.
        if (record.job != null) record.job.releaseTickets(level);

        // History entry for this defeat.
        CompoundTag done = new CompoundTag();
        done.m_128362_("Id", record.id);
        done.m_128359_("Dimension", record.dimension.m_135782_().toString());
        done.m_128405_("CX", record.plan.cx);
        done.m_128405_("FY", record.plan.floorY);
        done.m_128405_("CZ", record.plan.cz);
        done.m_128356_("Seed", record.plan.seed);
        done.m_128359_("Vessel", record.vessel);
        done.m_128359_("Killer", killer);
        done.m_128356_("Defeated", level.m_46467_());
        done.m_128405_("Attempts", record.attempts);
        ListTag players = new ListTag();
        for (UUID uuid : participants) players.add(NbtUtils.m_129226_(uuid));
        done.m_128365_("Participants", players);
        data.history.add(done);

        data.retire(record);
        data.m_77762_();
    }

    /**
     * Releases the fight when the boss is removed without being defeated; the
     * arena stays.
     */
    static void vanished(SukunaBoss boss) {
        // Unlike defeated, no altar is placed; retire still keeps an altar copy if the plan
        // already has one.
        Record record = of(boss);
        if (record == null) return;
        ServerLevel level = (ServerLevel) boss.m_9236_();
        SukunaFight data = get(level.m_7654_());
        data.retire(record);
        data.m_77762_();
        LogUtils.getLogger().warn("Sukuna {} was removed without being defeated; "
                + "its arena remains", boss.m_20148_());
    }

    /**
     * Called on defeat, on removal and after the missing timeout; the caller marks the data
     * changed.
     */
    private void retire(Record record) {
        current = null;
        // Compares plan objects by identity, so repeated retirement of the same plan adds one
        // altar copy.
        if (record.plan.hasAltar()
                && altars.stream().noneMatch(a -> a.plan == record.plan)) {
            // The altar copy carries no job; it stays dormant until resummoned.
            altars.add(new Record(UUID.randomUUID(), record.boss, record.dimension,
                    record.plan, record.vessel, record.created));
        }
        // An unfinished job moves to finishing and blocks new arenas until tickFinishing completes
        // it.
        if (record.job != null && !record.job.complete()) {
            // The arena is not finished yet; keep working on it.
            record.job.keepDamage();
            finishing = record;
        } else if (record.job != null) {
            // Look the level up by key rather than keeping it in the record.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            ServerLevel level = server == null ? null
                    : server.m_129880_(record.dimension);
            if (level != null) record.job.releaseTickets(level);
        }
    }

    /**
     * Restarts arena work: a new job when there is none, otherwise one more pass on the existing
     * job.
     */
    static void requestRestore(Record record) {
        if (record.job == null) record.job = new ArenaJob(record.plan);
        else record.job.requestAnotherPass();
    }

    /**
     * Lets other classes in this package mark the saved data changed.
     */
    void changed() { m_77762_(); }

    /**
     * Requires the same dimension and a position inside the plan.
     */
    static boolean inArena(Record record, Entity entity) {
        return entity.m_9236_().m_46472_().equals(record.dimension)
                && record.plan.inside(entity.m_20182_());
    }

    /**
     * Per-tick time and block-write limits for the arena job, chosen by the boss's state; no boss,
     * as for a finishing arena, gets 4 ms and 1,400 writes.
     */
    private static ArenaJob.Budget budget(MinecraftServer server, SukunaBoss boss) {
        long nanos;
        int writes;
        if (boss == null) {
            nanos = 4_000_000L;
            writes = 1_400;
        } else {
            switch (boss.state()) {
                case 0 -> {
                    nanos = 8_000_000L;
                    writes = 3_200;
                }
                case 1 -> {
                    nanos = 5_000_000L;
                    writes = 1_600;
                }
                case 5 -> {
                    nanos = 7_000_000L;
                    writes = 2_400;
                }
                default -> {
                    nanos = 4_000_000L;
                    writes = 1_200;
                }
            }
        }
        // Halve the budget when the average tick takes over 45 ms.
        if (server.m_129903_() > 45F) {
            nanos /= 2L;
            writes /= 2;
        }
        return new ArenaJob.Budget(nanos, writes);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at the end phase only.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        SukunaFight data = get(server);
        Record record = data.current;
        if (record == null) {
            tickFinishing(server, data);
            return;
        }
        ServerLevel level = server.m_129880_(record.dimension);
        // When the fight's level is not loaded the whole tick is skipped, including the finishing
        // arena.
        if (level == null) return;
        // The boss counts only when it is loaded and alive.
        SukunaBoss boss = level.m_8791_(record.boss) instanceof SukunaBoss b
                && b.m_6084_() ? b : null;

        if (record.job != null && !record.job.complete()) {
            // Only players passing the two checks and standing inside the plan are passed to the
            // step.
            ArrayList<ServerPlayer> inside = new ArrayList<>();
            for (ServerPlayer player : level.m_6907_()) {
                if (!player.m_5833_() && player.m_6084_()
                        && record.plan.inside(player.m_20182_())) inside.add(player);
            }
            // A failed pass is logged and retried next tick, so it cannot stop the server tick;
            // the data is marked changed either way.
            try {
                record.job.step(level, budget(server, boss), inside);
            } catch (RuntimeException unexpected) {
                LogUtils.getLogger().error("Sukuna arena pass failed; it will "
                        + "continue next tick", unexpected);
            }
            data.m_77762_();
        }
        // Changes the plan records on itself are saved too.
        if (record.plan.consumeDirty()) data.m_77762_();
        // A finishing arena still advances while a new fight runs.
        tickFinishing(server, data);

        if (boss == null) {
            // If the boss stays missing from its loaded arena while a player is
            // near, release the record after a grace period.
            boolean observer = false;
            for (ServerPlayer player : level.m_6907_()) {
                if (record.plan.horizontalDistanceSqr(player.m_20182_()) < 48D * 48D) {
                    observer = true;
                    break;
                }
            }
            // The countdown only starts or advances while a player is within 48 blocks
            // horizontally and the arena centre is loaded; without an observer it neither starts
            // nor resets.
            if (observer && level.m_46749_(record.plan.center())) {
                if (record.missingSince < 0L) {
                    record.missingSince = level.m_46467_();
                } else if (level.m_46467_() - record.missingSince > 12_000L) {
                    LogUtils.getLogger().warn("Sukuna {} is missing from its loaded "
                            + "arena; releasing the fight record", record.boss);
                    data.retire(record);
                    data.m_77762_();
                }
            }
            return;
        }
    }

    /**
     * Steps the finishing job with the boss-less budget; once it is complete or absent, tickets
     * are released and finishing is cleared, which unblocks new arenas and resummons.
     */
    private static void tickFinishing(MinecraftServer server, SukunaFight data) {
        Record record = data.finishing;
        if (record == null) return;
        ServerLevel level = server.m_129880_(record.dimension);
        if (level == null) return;
        if (record.job != null && !record.job.complete()) {
            ArrayList<ServerPlayer> inside = new ArrayList<>();
            for (ServerPlayer player : level.m_6907_()) {
                if (!player.m_5833_() && player.m_6084_()
                        && record.plan.inside(player.m_20182_())) inside.add(player);
            }
            try {
                record.job.step(level, budget(server, null), inside);
            } catch (RuntimeException unexpected) {
                LogUtils.getLogger().error("Finishing the Sukuna arena failed; it "
                        + "continues next tick", unexpected);
            }
            data.m_77762_();
            return;
        }
        if (record.job != null) record.job.releaseTickets(level);
        data.finishing = null;
        data.m_77762_();
    }

    /** Remembers when a player died in or near the active arena. */
    @SubscribeEvent
    public static void playerDied(LivingDeathEvent event) {
        // Only server players count, and only for the active fight in its own dimension.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Record record = active(player.f_8924_);
        if (record == null || !player.m_9236_().m_46472_().equals(record.dimension)
                || record.plan.horizontalDistanceSqr(player.m_20182_())
                    > Math.pow(record.plan.radius + 16, 2.0)) return;
        // Game time of the death; it is not saved.
        record.lastDeath = player.m_9236_().m_46467_();
    }

    /** Blocks natural monster spawns inside the active arena. */
    @SubscribeEvent
    public static void spawns(MobSpawnEvent.SpawnPlacementCheck event) {
        // Only monsters are affected, and only for natural, chunk generation, patrol and
        // reinforcement spawns; other spawn types pass.
        if (event.getEntityType().m_20674_() != MobCategory.MONSTER
                || !(event.getLevel() instanceof ServerLevel level)) return;
        MobSpawnType type = event.getSpawnType();
        if (type != MobSpawnType.NATURAL && type != MobSpawnType.CHUNK_GENERATION
                && type != MobSpawnType.PATROL && type != MobSpawnType.REINFORCEMENT) return;
        Record record = active(level.m_7654_());
        // The arena test uses only x and z, so the whole column inside the plan is blocked.
        if (record != null && level.m_46472_().equals(record.dimension)
                && record.plan.inside(event.getPos().m_123341_(),
                        event.getPos().m_123343_())) event.setResult(Event.Result.DENY);
    }

    /** Releases the arena tickets when the server stops; the saved work remains. */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        SukunaFight data = get(event.getServer());
        // Both records are handled the same way; either may be null or have no job.
        for (Record record : new Record[] { data.current, data.finishing }) {
            if (record == null || record.job == null) continue;
            ServerLevel level = event.getServer().m_129880_(record.dimension);
            if (level != null) record.job.releaseTickets(level);
        }
    }
}
