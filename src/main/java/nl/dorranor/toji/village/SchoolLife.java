/*
 * Runs a school schedule around marker entities that carry a TojiSchool kind. Event handlers
 * collect these markers into a static set and count bed markers per dimension. Every 40 server
 * ticks the scheduler groups the markers into School objects around each "school" anchor. For each
 * school a player is near, it rings period bells, shows class boards, samples attendance, sends
 * ambient lines and refills an eleven-slot roster of SchoolSorcerer entities. Each sorcerer's AI
 * goal asks task() for its slot's task in the current period, then walks, sits on a temporary
 * armor-stand seat, sleeps or animates at the matching marker. When a lesson period ends, players
 * sampled often enough get a lesson credit and a clickable quiz whose answer updates a record kept
 * in their persisted data.
 */
package nl.dorranor.toji.village;

import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class SchoolLife {

    public static final ResourceLocation ACADEMY =
            new ResourceLocation("tojisurvival", "jujutsu_society/school_academy");

    /** Marker NBT key holding the spot kind. */
    public static final String KIND = "TojiSchool";
    /** Marker NBT key holding the spot index. */
    public static final String INDEX = "TojiSchoolIndex";

    /** Tag on the invisible seat stand a sorcerer rides while sitting. */
    public static final String SEAT_TAG = "toji_school_seat";
    /** Seat NBT key holding the chair position as a long. */
    public static final String CHAIR = "TojiSchoolChair";

    /** Slots 0–7: students, four per class (slot/4 class, slot%4 seat column). */
    public static final int STUDENTS = 8;
    /** Slot 8: the theory teacher; slot 9: the coach. */
    public static final int THEORY = 8;
    public static final int COACH = 9;
    /** Slot 10: the librarian. */
    public static final int LIBRARIAN = 10;
    /**
     * Number of slots, one past LIBRARIAN; roster() sizes its have[] array with it and loops slots
     * 0 to 10.
     */
    public static final int ROSTER = 11;

    /**
     * Subject ids indexed by subject(); the same index selects the CORRECT answer and the
     * SchoolLibrary.BOOKS entry in answer(), and builds the translation keys for boards and
     * quizzes.
     */
    public static final String[] SUBJECTS = {
            "cursed_energy", "domains", "binding_vows", "curse_grades",
            "reverse_technique", "black_flash", "twenty_fingers", "society_history",
    };

    /** Index of the right quiz answer per subject. */
    static final int[] CORRECT = {0, 1, 2, 0, 1, 2, 0, 1};

    /**
     * Display names indexed by slot: eight students, then slot 8 (THEORY), slot 9 (COACH) and slot
     * 10 (LIBRARIAN); name() falls back to "Student" outside 0 to 10.
     */
    static final String[] NAMES = {"Yuki", "Haru", "Ren", "Aoi", "Sora", "Hina", "Kaito", "Mei", "Utahime-sensei",
            "Kusakabe-sensei", "Shiori"};

    /** Seat indexes used by the four students of a class. */
    private static final int[] SEATS = {0, 2, 4, 7};
    /** Attendance samples a player needs for a lesson to count. */
    public static final int PRESENT_SAMPLES = 12;
    /** Ticks before a dead slot may be refilled. */
    public static final int RESPAWN = 12000;
    /**
     * Radius in blocks around the anchor within which any player, spectators included, keeps a
     * school watched.
     */
    public static final int RANGE = 96;

    /**
     * Periods in day order; period() maps each 24000-tick day onto them, with NIGHT running from
     * 12800 until the day wraps.
     */
    public enum Period {
        BREAKFAST,
        LESSON1,
        LUNCH,
        LESSON2,
        STUDY,
        FREE,
        NIGHT;

        /**
         * Translation key for the bell message, e.g. LESSON1 gives
         * school.tojisurvival.period.lesson1; Locale.ROOT keeps the lower-casing independent of
         * the server's locale.
         */
        public String key() {
            return "school.tojisurvival.period." + name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * floorMod keeps negative times in 0 to 23999 as well; e.g. day time 30000 becomes 6000, which
     * is past 5600 and below 8800, so LESSON2.
     */
    public static Period period(long dayTime) {
        long t = Math.floorMod(dayTime, 24_000L);
        return t < 1_200 ? Period.BREAKFAST
                : t < 4_400 ? Period.LESSON1
                : t < 5_600 ? Period.LUNCH
                : t < 8_800 ? Period.LESSON2
                : t < 11_200 ? Period.STUDY
                : t < 12_800 ? Period.FREE
                : Period.NIGHT;
    }

    /**
     * floorDiv keeps day numbers continuous below zero, so time -1 is day -1 rather than day 0.
     */
    public static long day(long dayTime) {
        return Math.floorDiv(dayTime, 24_000L);
    }

    /** Two classes take different subjects on the same day. */
    public static int subject(long dayTime, int room) {
        // E.g. day 3 gives room 0 subject 6 and room 1 subject 7, and day 4 wraps to 0 and 1, so
        // the eight subjects cycle every four days.
        return Math.floorMod(day(dayTime) * 2 + room, SUBJECTS.length);
    }

    /**
     * Markers with a KIND entry, added on join and removed on leave; scan() builds every School
     * from this set alone.
     */
    static final Set<Marker> MARKERS = new HashSet<>();
    /** Dimension → bed position → number of school bed markers on it. */
    private static final Map<ResourceKey<Level>, Map<Long, Integer>> BEDS = new HashMap<>();

    static String kind(Marker m) {
        return m.getPersistentData().m_128461_(KIND);
    }

    static int index(Marker m) {
        return m.getPersistentData().m_128451_(INDEX);
    }

    /**
     * The bed kinds task() uses at NIGHT for students, teachers and the librarian.
     */
    private static boolean bedKind(String k) {
        return k.equals("bed") || k.equals("tbed") || k.equals("lbed");
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent e) {
        // The level check at the top returns early on one side of the game; left() applies the
        // same check, so join and leave bookkeeping stay paired.
        if (e.getLevel().m_5776_()) return;
        if (e.getEntity() instanceof Marker m && m.getPersistentData().m_128441_(KIND)) {
            MARKERS.add(m);
            if (bedKind(kind(m))) {
                // Counts markers per bed position instead of keeping a set, so two bed markers on
                // one block need two leaves before reservedBed stops reporting that bed.
                BEDS.computeIfAbsent(m.m_9236_().m_46472_(), k -> new HashMap<>())
                        .merge(m.m_20183_().m_121878_(), 1, Integer::sum);
            }
        }
        // A second live sorcerer for an already filled school slot is turned away.
        if (e.getEntity() instanceof SchoolSorcerer n && n.slot() >= 0 && e.getLevel() instanceof ServerLevel w
                && !w.m_6443_(SchoolSorcerer.class, n.m_20191_().m_82400_(160.0),
                        o -> o != n && o.m_6084_() && o.school() == n.school() && o.slot() == n.slot()).isEmpty()) {
            // Cancelling the join keeps the newcomer out of the level, so the sorcerer already
            // holding the slot keeps it; the search only reaches 160 blocks beyond the newcomer's
            // bounds.
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent e) {
        // MARKERS.remove returning true gates the bed count, so a marker that was never counted on
        // join cannot decrement it.
        if (!e.getLevel().m_5776_() && e.getEntity() instanceof Marker m && MARKERS.remove(m)) {
            if (bedKind(kind(m))) {
                Map<Long, Integer> beds = BEDS.get(m.m_9236_().m_46472_());
                if (beds != null) {
                    // Returning null from the remapping function deletes the entry at the last
                    // marker, so containsKey in reservedBed means at least one bed marker remains
                    // there.
                    beds.computeIfPresent(m.m_20183_().m_121878_(), (k, v) -> v > 1 ? v - 1 : null);
                }
            }
        }
    }

    /** Whether a school bed marker claims this bed. */
    public static boolean reservedBed(ServerLevel w, BlockPos bed) {
        Map<Long, Integer> beds = BEDS.get(w.m_46472_());
        return beds != null && beds.containsKey(bed.m_121878_());
    }

    /**
     * One school per anchor marker, keyed by the anchor's packed block position; scan() refills
     * its spots, while bell, presence and board state carry over as long as the same anchor entity
     * remains.
     */
    static final class School {
        final ServerLevel level;
        final Marker anchor;
        final long key;
        /** kind → index → marker. */
        final java.util.Map<String, java.util.Map<Integer, Marker>> spots = new HashMap<>();
        /**
         * Live board text displays per room, 0 or 1, removed through SkyShow when the room is
         * idle, the school is unwatched or the school disappears.
         */
        final java.util.Map<Integer, Display.TextDisplay> boards = new HashMap<>();
        /** Per room: player → attendance samples this lesson. */
        final java.util.Map<java.util.UUID, Integer>[] presence = new java.util.Map[]{new HashMap<>(),
                new HashMap<>()};
        /** Period seen on the last school tick; a change rings the bell. */
        Period last;
        /** Bell strikes still to ring, 16 ticks apart. */
        int bellLeft;
        /**
         * Game time at which the next bell strike may sound.
         */
        long bellNext;
        /**
         * Game time until which the school counts as watched; tick() pushes it 200 ticks ahead
         * whenever someone is within RANGE.
         */
        long watchedUntil;

        School(ServerLevel level, Marker anchor) {
            this.level = level;
            this.anchor = anchor;
            this.key = anchor.m_20183_().m_121878_();
        }

        /** Spot predicates filter by life, not just presence. */
        Marker spot(String kind, int index) {
            // A missing kind reads as an empty map, so unknown kinds return null rather than
            // throwing, and a stored marker that fails the liveness check also returns null.
            Marker m = spots.getOrDefault(kind, java.util.Map.of()).get(index);
            return m != null && m.m_6084_() ? m : null;
        }

        /**
         * Unlike spot(), this returns every stored marker of the kind with no liveness filter.
         */
        Collection<Marker> all(String kind) {
            return spots.getOrDefault(kind, java.util.Map.of()).values();
        }

        /** True while a player has been near the school recently. */
        boolean watched() {
            return level.m_46467_() < watchedUntil;
        }
    }

    /**
     * Schools keyed by anchor position and replaced wholesale by scan(); SchoolSorcerer.school()
     * is compared against these keys.
     */
    static final java.util.Map<Long, School> SCHOOLS = new HashMap<>();

    static School school(long key) {
        return SCHOOLS.get(key);
    }

    /**
     * Returns the first school, in HashMap iteration order, whose anchor in the same level is
     * strictly closer than range, so with overlapping schools the pick depends on that order.
     */
    static School schoolAt(Level w, net.minecraft.world.phys.Vec3 at, double range) {
        for (School s : SCHOOLS.values()) {
            if (s.level == w && s.anchor.m_20182_().m_82557_(at) < range * range) return s;
        }
        return null;
    }

    /**
     * Each live "school" marker becomes an anchor; its School is reused only when the same marker
     * entity still anchors it, and its spots are refilled from live markers in the same level.
     */
    static void scan() {
        java.util.ArrayList<Marker> anchors = new java.util.ArrayList<>();
        for (Marker m : MARKERS) {
            if (m.m_6084_() && kind(m).equals("school")) anchors.add(m);
        }
        java.util.HashMap<Long, School> keep = new HashMap<>();
        for (Marker a : anchors) {
            if (!(a.m_9236_() instanceof ServerLevel w)) continue;
            School s = SCHOOLS.get(a.m_20183_().m_121878_());
            // A different marker at the same packed position gets a fresh School, which drops the
            // old bell, presence and board state.
            if (s == null || s.anchor != a) s = new School(w, a);
            // Spots are cleared first so that markers which died or moved away since the last scan
            // do not linger.
            s.spots.clear();
            for (Marker m : MARKERS) {
                if (!m.m_6084_() || m.m_9236_() != w) continue;
                double dx = m.m_20185_() - a.m_20185_();
                double dz = m.m_20189_() - a.m_20189_();
                // Only horizontal distance counts, so a marker at any height inside the 100-block
                // circle belongs to this school, and a marker near two anchors becomes a spot of
                // both.
                if (dx * dx + dz * dz > 100.0 * 100.0) continue;
                // A later marker with the same kind and index replaces an earlier one; which one
                // wins depends on the set's iteration order.
                s.spots.computeIfAbsent(kind(m), k -> new HashMap<>()).put(index(m), m);
            }
            keep.put(s.key, s);
        }
        for (School old : SCHOOLS.values()) {
            // Displays of dropped schools are removed here, because once SCHOOLS is replaced
            // nothing else reaches them.
            if (!keep.containsKey(old.key)) old.boards.values().forEach(SkyShow::remove);
        }
        SCHOOLS.clear();
        SCHOOLS.putAll(keep);
    }

    /** Any non-spectator player within range. */
    static boolean playerNear(ServerLevel w, net.minecraft.world.phys.Vec3 at, double range) {
        for (ServerPlayer p : w.m_6907_()) {
            if (!p.m_5833_() && p.m_20182_().m_82557_(at) < range * range) return true;
        }
        return false;
    }

    /** Any player within range, spectators included. */
    static boolean anyoneNear(ServerLevel w, net.minecraft.world.phys.Vec3 at, double range) {
        for (ServerPlayer p : w.m_6907_()) {
            if (p.m_20182_().m_82557_(at) < range * range) return true;
        }
        return false;
    }

    // ---- scheduler ---------------------------------------------------------

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Work runs only in the END phase, so it happens once per server tick instead of twice.
        if (e.phase != TickEvent.Phase.END) return;
        // Seat stands queued by a dismount during the previous tick are handled before scheduling.
        emptySeats();
        // The server tick counter staggers the work: scan at t % 40 == 0, school updates at t % 20
        // == 7, and presence (40), ambient (240) and roster (100) on subsets of those same
        // offset-7 ticks, so none of them coincides with a scan.
        int t = e.getServer().m_129921_();
        if (t % 40 == 0) scan();
        for (School s : SCHOOLS.values()) {
            ServerLevel w = s.level;
            long now = w.m_46467_();
            // Bell strikes run every tick, whether or not the school is watched.
            if (s.bellLeft > 0 && now >= s.bellNext) {
                s.bellLeft--;
                // Strikes are 16 ticks apart in level game time, not in server ticks.
                s.bellNext = now + 16L;
                Marker bell = s.spot("bell", 0);
                net.minecraft.world.phys.Vec3 at = bell == null
                        ? s.anchor.m_20182_() : bell.m_20182_().m_82520_(0, 3, 0);
                // Starting from three strikes, bellLeft reads 2, 1 and 0 after each decrement, so
                // only the middle strike plays at pitch 0.9 and the other two at 1.0.
                w.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                        SoundEvents.f_11699_, net.minecraft.sounds.SoundSource.BLOCKS, 3.0F,
                        s.bellLeft == 1 ? 0.9F : 1.0F);
            }
            // The rest runs once per second per school; the bell above runs every tick so its
            // strikes keep their spacing.
            if (t % 20 != 7) continue;
            if (anyoneNear(w, s.anchor.m_20182_(), RANGE)) s.watchedUntil = now + 200;
            // An unwatched school drops its boards and skips periods, presence, ambient lines and
            // roster; s.last is left as it was, so the first watched pass after a period change
            // still rings the bell and closes the lesson.
            if (!s.watched()) {
                s.boards.values().forEach(SkyShow::remove);
                s.boards.clear();
                continue;
            }
            // Periods follow the level's day-time clock, while the bell, watch and respawn timers
            // use the game-time value held in now.
            Period p = period(w.m_46468_());
            periodTick(s, p);
            boards(s, p);
            if (t % 40 == 7) presence(s, p);
            if (t % 240 == 7) ambient(s, p);
            // The roster is refilled only when the anchor position passes this level check;
            // roster() applies the same check to each spawn position.
            if (t % 100 == 7 && w.m_143340_(s.anchor.m_20183_())) roster(s);
        }
    }

    /** School slot key → game time when a replacement may spawn. */
    private static final java.util.Map<Long, Long> BACK = new java.util.HashMap<>();
    /**
     * Running count of the teleports made by snap().
     */
    static int snaps;

    /**
     * Keys the slot as school key * 31 + slot, the same formula roster() reads; a sorcerer with a
     * slot below 0 sets no delay.
     */
    static void died(ServerLevel w, SchoolSorcerer n) {
        if (n.slot() >= 0) BACK.put(n.school() * 31 + n.slot(), w.m_46467_() + RESPAWN);
    }

    static String name(int slot) {
        return slot >= 0 && slot < NAMES.length ? NAMES[slot] : "Student";
    }

    /**
     * Live sorcerers of this school inside a box 120 blocks sideways and 64 vertically around the
     * anchor block; roster() treats any slot not found here as empty.
     */
    static java.util.List<SchoolSorcerer> people(School s) {
        return s.level.m_6443_(SchoolSorcerer.class,
                new net.minecraft.world.phys.AABB(s.anchor.m_20183_()).m_82377_(120, 64, 120),
                n -> n.m_6084_() && n.school() == s.key);
    }

    /** Refill missing slots, spawning each newcomer at the spot of its current task. */
    static int roster(School s) {
        // have marks the slots that already have a live sorcerer nearby; slot values outside 0 to
        // ROSTER-1 are ignored.
        boolean[] have = new boolean[ROSTER];
        for (SchoolSorcerer n : people(s)) {
            if (n.slot() >= 0 && n.slot() < ROSTER) have[n.slot()] = true;
        }
        long now = s.level.m_46467_();
        int came = 0;
        Period p = period(s.level.m_46468_());
        for (int slot = 0; slot < ROSTER; slot++) {
            // A slot is skipped while it is filled or while its respawn time from died() lies
            // ahead; a slot that never died reads 0 and is free at once.
            if (have[slot] || now < BACK.getOrDefault(s.key * 31 + slot, 0L)) continue;
            Task task = task(s, slot, p, now);
            // The newcomer appears at its task's spot, or at the anchor when that spot marker is
            // missing or dead.
            Marker spot = task == null ? null : s.spot(task.kind(), task.index());
            net.minecraft.core.BlockPos at = spot != null
                    ? spot.m_20183_() : s.anchor.m_20183_();
            // Positions that fail the level check are skipped and retried on a later roster pass.
            if (!s.level.m_143340_(at)) continue;
            SchoolSorcerer n = TojiContent.SCHOOL_SORCERER.get().m_20615_(s.level);
            if (n == null) continue;
            // enroll runs before the entity is added to the level, where the joined() duplicate
            // check reads school() and slot().
            n.enroll(s.key, slot);
            n.m_6593_(net.minecraft.network.chat.Component.m_237113_(name(slot)));
            // The newcomer is centred on the block, stands on top of the block's collision shape
            // (or at the block's base when the shape is empty) and takes the spot's yaw.
            var shape = s.level.m_8055_(at).m_60812_(s.level, at);
            n.m_7678_(at.m_123341_() + 0.5,
                    at.m_123342_() + (shape.m_83281_() ? 0 : shape.m_83297_(net.minecraft.core.Direction.Axis.Y)),
                    at.m_123343_() + 0.5, spot == null ? 0 : spot.m_146908_(), 0);
            // came counts only the spawns the level accepted; tick() ignores the returned count.
            if (s.level.m_7967_(n)) came++;
        }
        return came;
    }

    // ---- per-mind drive ----------------------------------------------------

    enum Mode { SIT, STAND, SLEEP }
    /**
     * Picks the held item in hold(), the animation in animate() and the student dialogue key in
     * lines().
     */
    enum Activity { MEAL, THEORY, PRACTICE, STUDY, FREE, NIGHT, TEACH, COACH, DESK, TIDY, STAFF }
    /**
     * Record equality compares kind, index, mode and activity, so drive() restarts a task only
     * when one of them changes.
     */
    record Task(String kind, int index, Mode mode, Activity act) {}

    /** Open question: a click must carry its token and arrive before expiry. */
    record Quiz(int token, int subject, long expires) {}

    /** Schedule by slot and period: students 0–7 (class A sits lesson 1 and spars in lesson 2,
     *  class B the reverse), slot 8 teaches, slot 9 coaches, slot 10 runs the library. */
    static Task task(School s, int slot, Period p, long now) {
        // For students, slot / 4 picks class 0 or 1 and slot % 4 picks a position in SEATS and a
        // spar spot.
        if (slot < STUDENTS) {
            int cls = slot / 4;
            int k = slot % 4;
            return switch (p) {
                // Meals, study, free time and beds use the slot number as the marker index, so
                // each student needs its own marker of each of those kinds.
                case BREAKFAST, LUNCH -> new Task("meal", slot, Mode.SIT, Activity.MEAL);
                // Class 0 sits theory in LESSON1 at seat SEATS[k], e.g. slot 3 takes seat 7, while
                // class 1 spars at spar spot k.
                case LESSON1 -> cls == 0 ? new Task("seat", SEATS[k], Mode.SIT, Activity.THEORY)
                        : new Task("spar", k, Mode.STAND, Activity.PRACTICE);
                // The classes swap in LESSON2; class 1 uses seats offset by 10, e.g. slot 6 (k 2)
                // takes seat 14, and animate() and raised() read an index of 10 or more as the
                // second room.
                case LESSON2 -> cls == 1 ? new Task("seat", 10 + SEATS[k], Mode.SIT, Activity.THEORY)
                        : new Task("spar", k, Mode.STAND, Activity.PRACTICE);
                case STUDY -> new Task("study", slot, Mode.SIT, Activity.STUDY);
                case FREE -> new Task("free", slot, Mode.SIT, Activity.FREE);
                case NIGHT -> new Task("bed", slot, Mode.SLEEP, Activity.NIGHT);
            };
        }
        // The theory teacher stands at board 0 or 1 for the room in session, sits at staff spot 0
        // in free time and sleeps in teacher bed 0.
        if (slot == THEORY) return switch (p) {
            case BREAKFAST, LUNCH -> new Task("meal", THEORY, Mode.SIT, Activity.MEAL);
            case LESSON1 -> new Task("board", 0, Mode.STAND, Activity.TEACH);
            case LESSON2 -> new Task("board", 1, Mode.STAND, Activity.TEACH);
            case STUDY -> new Task("study", THEORY, Mode.SIT, Activity.STUDY);
            case FREE -> new Task("staff", 0, Mode.SIT, Activity.STAFF);
            case NIGHT -> new Task("tbed", 0, Mode.SLEEP, Activity.NIGHT);
        };
        // The coach stands at coach spot 0 through both lessons and shares teacher bed kind "tbed"
        // at index 1.
        if (slot == COACH) return switch (p) {
            case BREAKFAST, LUNCH -> new Task("meal", COACH, Mode.SIT, Activity.MEAL);
            case LESSON1, LESSON2 -> new Task("coach", 0, Mode.STAND, Activity.COACH);
            case STUDY, FREE -> new Task("staff", 1, Mode.SIT, Activity.STAFF);
            case NIGHT -> new Task("tbed", 1, Mode.SLEEP, Activity.NIGHT);
        };
        // Every period other than meals and night takes the default; e.g. now 7500 is 600-tick
        // stretch 12, which is 0 mod 4, so the desk, while now 9000 is stretch 15, which is 3 mod
        // 4, so shelf 9000 / 2400 = 3.
        return switch (p) {
            case BREAKFAST, LUNCH -> new Task("meal", LIBRARIAN, Mode.SIT, Activity.MEAL);
            case NIGHT -> new Task("lbed", 0, Mode.SLEEP, Activity.NIGHT);
            // One 600-tick stretch in four she tidies a shelf; otherwise she keeps the desk.
            default -> Math.floorMod(now / 600L, 4) == 3
                    ? new Task("shelf", Math.floorMod(now / 2400L, 9), Mode.STAND, Activity.TIDY)
                    : new Task("librarian", 0, Mode.STAND, Activity.DESK);
        };
    }

    /**
     * The same lookup drive() uses, taken from the entity's own level clocks; null when the school
     * is gone or the sorcerer has no slot.
     */
    static Task taskOf(SchoolSorcerer n) {
        School s = school(n.school());
        return s != null && n.slot() >= 0 ? task(s, n.slot(),
                period(n.m_9236_().m_46468_()), n.m_9236_().m_46467_()) : null;
    }

    /**
     * Wraps the schedule as an AI goal claiming the MOVE and LOOK flags, so other goals that need
     * those flags are held off while it runs. Two overrides defer to active(), one calls drive()
     * and one calls release().
     */
    static Goal goal(SchoolSorcerer n) {
        return new Goal() {
            {
                m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
            }

            @Override
            public boolean m_8036_() {
                return active(n);
            }

            @Override
            public boolean m_8045_() {
                return active(n);
            }

            @Override
            public boolean m_183429_() {
                return true;
            }

            @Override
            public void m_8037_() {
                drive(n);
            }

            @Override
            public void m_8041_() {
                release(n);
            }
        };
    }

    /**
     * Requires a slot, a school still present in SCHOOLS, and a sorcerer that is neither fleeing
     * nor self-healing; the remaining entity checks must pass too, so any of them failing hands
     * control back to the other goals.
     */
    static boolean active(SchoolSorcerer n) {
        return !n.m_9236_().f_46443_ && n.m_6084_() && !n.m_21525_() && n.slot() >= 0
                && n.m_5448_() == null && !n.fleeing() && !n.selfHealing()
                && SCHOOLS.containsKey(n.school());
    }

    /** Whether the sorcerer is still in a conversation. */
    private static boolean talking(SchoolSorcerer n) {
        // Reads a game-time deadline from persistent data; a missing entry reads as 0, so the
        // sorcerer counts as talking only once a deadline has been set.
        return n.m_9236_().m_46467_() < n.getPersistentData().m_128454_("TojiTalkingUntil");
    }

    /**
     * Navigation always stops; during a conversation the sorcerer stays seated and keeps its task,
     * so drive() resumes without starting over.
     */
    static void release(SchoolSorcerer n) {
        n.m_21573_().m_26573_();
        if (talking(n)) return;
        if (seated(n)) standUp(n);
        n.task = null;
    }

    /**
     * Replans at most once per 20 ticks: task() picks the task, begin() runs only when it differs,
     * and the spot marker is cached in n.spot until the next plan. Without a spot the sorcerer
     * wanders near the anchor; otherwise the task's mode chooses between sitting, standing and
     * sleeping.
     */
    static void drive(SchoolSorcerer n) {
        ServerLevel w = (ServerLevel) n.m_9236_();
        School s = school(n.school());
        // A school dropped by scan() leaves the sorcerer doing nothing here until it returns.
        if (s == null) return;
        long now = w.m_46467_();
        if (n.task == null || now >= n.planned) {
            Task t = task(s, n.slot(), period(w.m_46468_()), now);
            if (!t.equals(n.task)) begin(n, t);
            n.planned = now + 20;
            // The spot is refreshed with each plan even when the task is unchanged, so a marker
            // replaced by scan() is picked up within 20 ticks.
            n.spot = s.spot(t.kind(), t.index());
        }
        Task t = n.task;
        Marker spot = n.spot;
        hold(n, t.act());
        if (spot == null) {
            // When idle navigation is done, about one tick in 80 picks a point up to 8 blocks from
            // the anchor on each axis; e.g. draws of 3 and 12 give offsets -5 and +4.
            if (n.m_21573_().m_26571_() && w.f_46441_.m_188503_(80) == 0) {
                var to = s.anchor.m_20182_().m_82520_(
                        w.f_46441_.m_188503_(17) - 8, 0, w.f_46441_.m_188503_(17) - 8);
                n.m_21573_().m_26519_(to.f_82479_, to.f_82480_, to.f_82481_, 0.8);
            }
            return;
        }
        net.minecraft.world.phys.Vec3 at = spot.m_20182_();
        net.minecraft.core.BlockPos cell = spot.m_20183_();
        switch (t.mode()) {
            case SIT -> {
                // Already on this spot's chair, so the sorcerer only keeps facing the spot and
                // plays its activity.
                if (seated(n) && chairOf(n).equals(cell)) {
                    face(n, spot.m_146908_());
                    animate(n, s, t, spot, now);
                    return;
                }
                // Before trying a new chair the sorcerer wakes if asleep and leaves any other
                // seat.
                if (n.m_5803_()) n.m_5796_();
                if (seated(n)) standUp(n);
                // Sitting happens only within 1.4 blocks horizontally and 1.6 vertically of the
                // spot and only when the block there passes chair(); if the seat is refused, the
                // sorcerer falls through to walking.
                if (near(n, at, 1.4, 1.6) && chair(w, cell)) {
                    sit(n, cell, spot.m_146908_());
                    if (seated(n)) {
                        n.best = 0;
                        return;
                    }
                }
                walk(n, s, at, now, spot);
            }
            case STAND -> {
                if (seated(n)) standUp(n);
                if (n.m_5803_()) n.m_5796_();
                // The standing radius, 0.6 blocks horizontally, is tighter than the 1.4 used for
                // chairs.
                if (near(n, at, 0.6, 1.3)) {
                    n.m_21573_().m_26573_();
                    // Stop residual horizontal drift once at the spot.
                    n.m_20334_(0, n.m_20184_().f_82480_, 0);
                    // Refreshing progressAt while in place keeps walk() from counting time spent
                    // at the spot as being stuck.
                    n.progressAt = now;
                    animate(n, s, t, spot, now);
                    return;
                }
                walk(n, s, at, now, spot);
            }
            case SLEEP -> {
                if (seated(n)) standUp(n);
                // While asleep nothing else runs here; begin() or the SIT and STAND branches wake
                // the sorcerer when the task changes.
                if (n.m_5803_()) return;
                // Sleep starts within 2.3 blocks horizontally of the bed cell and only while that
                // block is a BedBlock; otherwise the sorcerer keeps walking toward the bed.
                if (near(n, net.minecraft.world.phys.Vec3.m_82539_(cell), 2.3, 1.6)
                        && w.m_8055_(cell).m_60734_() instanceof BedBlock) {
                    n.m_21573_().m_26573_();
                    n.m_5802_(cell);
                    return;
                }
                walk(n, s, net.minecraft.world.phys.Vec3.m_82539_(cell), now, spot);
            }
        }
    }

    /** Starts a new task: resets walking progress and the pose, wakes and stands up as needed. */
    private static void begin(SchoolSorcerer n, Task t) {
        Task old = n.task;
        n.task = t;
        // best at MAX_VALUE makes the first distance walk() measures count as progress.
        n.best = Double.MAX_VALUE;
        n.progressAt = n.m_9236_().m_46467_();
        // Zeroed timers make the next walk() path request and the next animate() action fire at
        // once.
        n.nextPath = 0;
        n.nextAct = 0;
        n.act(0, 1);
        // Only a change away from a SLEEP task wakes the sorcerer here; the SIT and STAND branches
        // of drive() handle waking themselves.
        if (old != null && old.mode() == Mode.SLEEP && t.mode() != Mode.SLEEP && n.m_5803_()) n.m_5796_();
        // Stay seated only when the new task is the same sit task.
        if (seated(n) && (t.mode() != Mode.SIT || old == null || !old.equals(t))) standUp(n);
    }

    /** Within a horizontal radius and a vertical band around {@code at}. */
    private static boolean near(Entity n, net.minecraft.world.phys.Vec3 at,
                                double horizontal, double vertical) {
        double dx = n.m_20185_() - at.f_82479_;
        double dz = n.m_20189_() - at.f_82481_;
        return dx * dx + dz * dz <= horizontal * horizontal
                && Math.abs(n.m_20186_() - at.f_82480_) <= vertical;
    }

    /**
     * Progress is tracked as the best distance so far, and only a gain of more than 0.75 blocks
     * refreshes progressAt. Paths are requested every 100 ticks, or 20 ticks after the last
     * request once navigation's done check passes, at speed 1.1 beyond 24 blocks and 0.9 closer.
     */
    private static void walk(SchoolSorcerer n, School s, net.minecraft.world.phys.Vec3 at, long now, Marker spot) {
        double d = n.m_20182_().m_82554_(at);
        if (d < n.best - 0.75) {
            n.best = d;
            n.progressAt = now;
        }
        // Snap to the spot after 200 ticks without progress, or 1200 ticks while a player is close.
        boolean seen = playerNear((ServerLevel) n.m_9236_(), n.m_20182_(), 20);
        // E.g. with progressAt 1000 and now 1250, 250 exceeds 200, so an unseen sorcerer snaps;
        // with a non-spectator within 20 blocks it keeps walking until now passes 2200.
        if (now - n.progressAt > 200L && (!seen || now - n.progressAt > 1200L)) {
            snap(n, at, spot);
            return;
        }
        if (now >= n.nextPath || (n.m_21573_().m_26571_() && now >= n.nextPath - 80)) {
            n.nextPath = now + 100;
            net.minecraft.world.level.pathfinder.Path p = n.m_21573_().m_7864_(
                    net.minecraft.core.BlockPos.m_274446_(at),
                    n.task != null && n.task.mode() == Mode.STAND ? 0 : 1);
            n.m_21573_().m_26536_(p, d > 24 ? 1.1 : 0.9);
        }
    }

    /** Teleports a stuck sorcerer onto its spot; logged with {@code -Dtoji.schoolDebug=true}
     *  or outside production. */
    private static void snap(SchoolSorcerer n, net.minecraft.world.phys.Vec3 at, Marker spot) {
        ServerLevel w = (ServerLevel) n.m_9236_();
        snaps++;
        if (Boolean.getBoolean("toji.schoolDebug") || !net.minecraftforge.fml.loading.FMLEnvironment.production) {
            LogUtils.getLogger().info("SCHOOL_STEP_OVER {} {} at {} to {} {}",
                    n.m_7755_().getString(), n.task == null ? null : n.task.kind(),
                    n.m_20183_().m_123344_(), spot.m_20183_().m_123344_(),
                    n.m_21573_().m_26570_() == null ? "no path"
                            : n.m_21573_().m_26570_().m_77403_() ? "reachable path" : "partial path");
        }
        // Particles mark the starting point here and the arrival point after the move.
        w.m_8767_(ParticleTypes.f_123796_, n.m_20185_(), n.m_20186_() + 0.8, n.m_20189_(), 6, 0.25, 0.4,
                0.25, 0.01);
        net.minecraft.core.BlockPos cell = spot.m_20183_();
        var shape = w.m_8055_(cell).m_60812_(w, cell);
        n.m_21573_().m_26573_();
        // Height is the top of the spot block's collision shape capped at 1.0, so tall shapes do
        // not lift the sorcerer above a full block, and an empty shape gives the block's base.
        n.m_6021_(at.f_82479_,
                cell.m_123342_() + (shape.m_83281_() ? 0
                        : Math.min(1.0, shape.m_83297_(net.minecraft.core.Direction.Axis.Y))),
                at.f_82481_);
        n.m_146922_(spot.m_146908_());
        n.f_20883_ = spot.m_146908_();
        n.m_5616_(spot.m_146908_());
        w.m_8767_(ParticleTypes.f_123796_, n.m_20185_(), n.m_20186_() + 0.8, n.m_20189_(), 6, 0.25, 0.4,
                0.25, 0.01);
        // best 0 and a fresh progressAt give walk() a new 200-tick window before it may snap
        // again.
        n.best = 0;
        n.progressAt = w.m_46467_();
    }

    /** Puts every sorcerer of the school straight onto its current task's spot. */
    static void settle(School s) {
        Period p = period(s.level.m_46468_());
        long now = s.level.m_46467_();
        for (SchoolSorcerer n : people(s)) {
            // Unlike drive(), every sorcerer goes through begin() even when its task is unchanged,
            // and each one whose spot is live is snapped onto it.
            Task t = task(s, n.slot(), p, now);
            if (n.m_5803_()) n.m_5796_();
            if (seated(n)) standUp(n);
            begin(n, t);
            n.planned = now + 20;
            n.spot = s.spot(t.kind(), t.index());
            if (n.spot != null) snap(n, n.spot.m_20182_(), n.spot);
        }
    }

    static void face(SchoolSorcerer n, float yaw) {
        n.m_146922_(yaw);
        n.f_20883_ = yaw;
    }

    /**
     * Unit horizontal vector for a yaw in degrees: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0,
     * 0).
     */
    private static net.minecraft.world.phys.Vec3 forward(float yaw) {
        float r = yaw * 0.017453292F;
        return new net.minecraft.world.phys.Vec3(-Mth.m_14031_(r), 0, Mth.m_14089_(r));
    }

    private static void look(SchoolSorcerer n, net.minecraft.world.phys.Vec3 at) {
        n.m_21563_().m_24950_(at.f_82479_, at.f_82480_, at.f_82481_, 25, 25);
    }

    /**
     * Called on every drive() tick; the stack is replaced only when the held item differs, so
     * repeated calls keep the same stack. Meals pick one of four foods by slot mod 4, so slots 0
     * and 4 hold the same food, and the default item maps to the empty stack.
     */
    private static void hold(SchoolSorcerer n, Activity a) {
        Item held = switch (a) {
            case THEORY, STUDY, DESK, TIDY, STAFF -> Items.f_42517_;
            case TEACH -> Items.f_42398_;
            case MEAL -> new Item[]{Items.f_42406_, Items.f_42410_, Items.f_42572_, Items.f_42674_}[Math.floorMod(n.slot(), 4)];
            default -> Items.f_41852_;
        };
        if (!n.m_21205_().m_150930_(held)) {
            n.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                    held == Items.f_41852_ ? net.minecraft.world.item.ItemStack.f_41583_ : new net.minecraft.world.item.ItemStack(held));
        }
    }

    /**
     * Blue dust particle shared by sparring attacks and coaching, at size 0.9.
     */
    private static final net.minecraft.core.particles.DustParticleOptions BLUE =
            new net.minecraft.core.particles.DustParticleOptions(
                    new org.joml.Vector3f(0.25F, 0.6F, 1.0F), 0.9F);

    /** Per-activity gaze, poses, swings, sounds and particles once the sorcerer is at its spot. */
    private static void animate(SchoolSorcerer n, School s, Task t, Marker spot, long now) {
        ServerLevel w = (ServerLevel) n.m_9236_();
        net.minecraft.util.RandomSource r = w.f_46441_;
        switch (t.act()) {
            case THEORY -> {
                // Seat indexes of 10 and above belong to the second room, so those students look
                // at board text 1.
                Marker board = s.spot("boardtext", t.index() >= 10 ? 1 : 0);
                // Students in pose 4, the raised hand that raised() looks for, stop gazing at the
                // board.
                if (board != null && n.castPose() != 4) look(n, board.m_20182_().m_82520_(0, 0.4, 0));
                if (now >= n.nextAct) {
                    n.nextAct = now + 40 + r.m_188503_(50);
                    float x = r.m_188501_();
                    // Each pick, every 40 to 89 ticks, gives an 8% chance of pose 4 for 70 ticks,
                    // a 62% chance of pose 6 for 45 ticks, and otherwise no change.
                    if (x < 0.08F) n.act(4, 70);
                    else if (x < 0.70F) n.act(6, 45);
                }
            }
            case STUDY, STAFF -> {
                if (now >= n.nextAct) {
                    n.nextAct = now + 50;
                    // Every 50 ticks the pose is 5, or 6 one time in five, for 60 ticks, with a
                    // one-in-six chance of a quiet sound.
                    n.act(r.m_188503_(5) == 0 ? 6 : 5, 60);
                    if (r.m_188503_(6) == 0) w.m_5594_(null, n.m_20183_(), net.minecraft.sounds.SoundEvents.f_11713_,
                            net.minecraft.sounds.SoundSource.NEUTRAL, 0.35F, 1.0F);
                }
            }
            case DESK -> {
                // A player within six blocks gets the librarian's attention.
                net.minecraft.world.entity.player.Player visitor = null;
                for (ServerPlayer p : w.m_6907_()) {
                    // A squared distance below 36 means within six blocks; the first such player
                    // in list order wins.
                    if (!p.m_5833_() && p.m_20280_(n) < 36) {
                        visitor = p;
                        break;
                    }
                }
                if (visitor != null) {
                    look(n, visitor.m_146892_());
                    n.act(0, 1);
                } else if (now >= n.nextAct) {
                    n.nextAct = now + 60;
                    n.act(5, 70);
                }
                // Body yaw is held to the desk's direction except while in pose 5.
                if (n.castPose() != 5) face(n, spot.m_146908_());
            }
            case TIDY -> {
                // Gazes at a point one block in front of the shelf spot and 1.4 up, swinging the
                // arm every 30 to 59 ticks.
                look(n, spot.m_20182_().m_82549_(forward(spot.m_146908_()).m_82490_(1)).m_82520_(0, 1.4, 0));
                if (now >= n.nextAct) {
                    n.nextAct = now + 30 + r.m_188503_(30);
                    n.m_21011_(InteractionHand.MAIN_HAND, true);
                }
            }
            case TEACH -> {
                // Face a student with a raised hand, else the board while writing, else the class.
                SchoolSorcerer hand = raised(s, t.index());
                if (hand != null) look(n, hand.m_146892_());
                else if (n.castPose() == 7) {
                    Marker board = s.spot("boardtext", t.index());
                    if (board != null) look(n, board.m_20182_().m_82520_(0, 0.4, 0));
                } else look(n, spot.m_20182_().m_82549_(
                        forward(spot.m_146908_()).m_82490_(5)).m_82520_(0, 1.2, 0));
                // Two draws in five start pose 7 (writing) for 45 ticks, every 70 to 129 ticks;
                // the class gaze point above is five blocks out, the same distance classCenter()
                // uses.
                if (now >= n.nextAct) {
                    n.nextAct = now + 70 + r.m_188503_(60);
                    if (r.m_188503_(5) < 2) n.act(7, 45);
                }
            }
            case MEAL -> {
                // Looks at the closest other sorcerer within 3 blocks; each bite swings the arm,
                // plays a sound and shows particles of the held item just below eye height.
                SchoolSorcerer mate = nearestPeer(n, 3);
                if (mate != null) look(n, mate.m_146892_());
                if (now >= n.nextAct) {
                    n.nextAct = now + 60 + r.m_188503_(60);
                    n.m_21011_(InteractionHand.MAIN_HAND, true);
                    w.m_5594_(null, n.m_20183_(), net.minecraft.sounds.SoundEvents.f_11912_,
                            net.minecraft.sounds.SoundSource.NEUTRAL, 0.3F, 1.1F);
                    w.m_8767_(new net.minecraft.core.particles.ItemParticleOption(
                            ParticleTypes.f_123752_, n.m_21205_()),
                            n.m_20185_(), n.m_20188_() - 0.2, n.m_20189_(), 5, 0.1, 0.05, 0.1, 0.03);
                }
            }
            case FREE -> {
                SchoolSorcerer mate = nearestPeer(n, 4);
                if (mate != null) look(n, mate.m_146892_());
                if (now >= n.nextAct) {
                    n.nextAct = now + 70 + r.m_188503_(80);
                    if (r.m_188499_()) n.m_21011_(InteractionHand.MAIN_HAND, true);
                }
            }
            case PRACTICE -> {
                // index XOR 1 pairs spar spots 0 with 1 and 2 with 3.
                Marker partner = s.spot("spar", t.index() ^ 1);
                face(n, spot.m_146908_());
                if (partner != null) look(n, partner.m_20182_().m_82520_(0, 1.5, 0));
                // 30-tick beats; sparring partners attack on alternate beats.
                long beat = now / 30;
                // E.g. at now 95 the beat is 3: spot 0 gets 3 % 2 = 1 and defends with pose 8,
                // while spot 1 gets 0 and attacks; at beat 4 they swap.
                boolean attack = (beat + t.index()) % 2 == 0;
                if (now >= n.nextAct) {
                    // nextAct is set to the start of the next beat, so actions stay on beat
                    // boundaries instead of drifting.
                    n.nextAct = (beat + 1) * 30;
                    if (attack) {
                        n.act(1, 12);
                        n.m_21011_(InteractionHand.MAIN_HAND, true);
                        net.minecraft.world.phys.Vec3 f = forward(spot.m_146908_());
                        w.m_8767_(BLUE, n.m_20185_() + f.f_82479_ * 1.1, n.m_20188_() - 0.3,
                                n.m_20189_() + f.f_82481_ * 1.1, 8, 0.15, 0.15, 0.15, 0);
                        w.m_8767_(ParticleTypes.f_123797_, n.m_20185_() + f.f_82479_ * 1.4,
                                n.m_20188_() - 0.3, n.m_20189_() + f.f_82481_ * 1.4,
                                4, 0.1, 0.1, 0.1, 0.15);
                        w.m_5594_(null, n.m_20183_(), net.minecraft.sounds.SoundEvents.f_12318_,
                                net.minecraft.sounds.SoundSource.NEUTRAL, 0.35F, 1.2F);
                    } else {
                        n.act(8, 30);
                    }
                }
            }
            case COACH -> {
                // Watches the two sparring pairs in turn, 160 ticks each.
                Marker pair = s.spot("spar", Math.floorMod(now / 160, 2) * 2);
                if (pair != null) look(n, pair.m_20182_().m_82520_(1, 1.4, 0));
                if (now >= n.nextAct) {
                    n.nextAct = now + 120 + r.m_188503_(80);
                    n.act(1, 12);
                    n.m_21011_(InteractionHand.MAIN_HAND, true);
                    w.m_8767_(BLUE, n.m_20185_(), n.m_20188_(), n.m_20189_(), 6, 0.3, 0.2, 0.3, 0);
                }
            }
        }
    }

    /** Closest other live sorcerer within range. */
    private static SchoolSorcerer nearestPeer(SchoolSorcerer n, double range) {
        SchoolSorcerer best = null;
        // The search starts at range squared, so box corners beyond the range are excluded and
        // ties keep the first one found.
        double d = range * range;
        for (SchoolSorcerer o : n.m_9236_().m_6443_(SchoolSorcerer.class, n.m_20191_().m_82400_(range),
                o -> o != n && o.m_6084_())) {
            double q = o.m_20280_(n);
            if (q < d) {
                d = q;
                best = o;
            }
        }
        return best;
    }

    /** A student of {@code room}'s class sitting theory with a raised hand (pose 4), if any. */
    private static SchoolSorcerer raised(School s, int room) {
        Marker board = s.spot("board", room);
        if (board == null) return null;
        // Searches a box grown 8 blocks sideways and 3 vertically around the room's class centre
        // for pose 4, then keeps only theory students whose seat index maps to this room, so a
        // nearby student of the other room is not picked.
        for (SchoolSorcerer n : s.level.m_6443_(SchoolSorcerer.class,
                new net.minecraft.world.phys.AABB(net.minecraft.core.BlockPos
                        .m_274446_(classCenter(board))).m_82377_(8, 3, 8),
                n -> n.castPose() == 4)) {
            if (n.task != null && n.task.act() == Activity.THEORY
                    && (n.task.index() >= 10 ? 1 : 0) == room) return n;
        }
        return null;
    }

    // ---- seats -------------------------------------------------------------

    /** Seat stands whose rider got off; removed on the next server tick if still empty. */
    private static final Set<Entity> EMPTY = new HashSet<>();

    /** The invisible armor stand {@link #sit} places on a chair. */
    static boolean seat(Entity e) {
        return e instanceof ArmorStand && e.m_19880_().contains(SEAT_TAG);
    }

    static boolean seated(Entity n) {
        return n.m_20202_() != null && seat(n.m_20202_());
    }

    /**
     * Valid only while seated(); reads the chair position that sit() stored on the seat stand.
     */
    private static BlockPos chairOf(Entity n) {
        return BlockPos.m_122022_(n.m_20202_().getPersistentData().m_128454_(CHAIR));
    }

    /** A bottom-half stair with open space above. */
    private static boolean chair(ServerLevel w, BlockPos at) {
        net.minecraft.world.level.block.state.BlockState b = w.m_8055_(at);
        return b.m_60734_() instanceof net.minecraft.world.level.block.StairBlock
                && b.m_61143_(net.minecraft.world.level.block.StairBlock.f_56842_)
                == net.minecraft.world.level.block.state.properties.Half.BOTTOM
                && w.m_8055_(at.m_7494_()).m_60812_(w, at.m_7494_()).m_83281_();
    }

    /**
     * Seats no second sorcerer on a chair that already has a seat stand nearby; otherwise it
     * spawns a Marker, Invisible armor stand tagged with SEAT_TAG, 0.2 below and 0.2 forward of
     * the chair centre, and mounts the sorcerer only if SkyShow.add returns true.
     */
    private static void sit(SchoolSorcerer n, net.minecraft.core.BlockPos chair, float yaw) {
        ServerLevel w = (ServerLevel) n.m_9236_();
        for (ArmorStand other : w.m_6443_(ArmorStand.class,
                new net.minecraft.world.phys.AABB(chair).m_82400_(1),
                SchoolLife::seat)) {
            // Another seat stand storing this chair's packed position means the chair is taken;
            // the sorcerer stays unseated and drive() walks it again.
            if (other.getPersistentData().m_128454_(CHAIR) == chair.m_121878_()) return;
        }
        ArmorStand stand = net.minecraft.world.entity.EntityType.f_20529_.m_20615_(w);
        if (stand == null) return;
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.m_128379_("Marker", true);
        tag.m_128379_("Invisible", true);
        stand.m_7378_(tag);
        stand.m_20242_(true);
        stand.m_20331_(true);
        stand.m_20049_(SEAT_TAG);
        stand.getPersistentData().m_128356_(CHAIR, chair.m_121878_());
        net.minecraft.world.phys.Vec3 f = forward(yaw);
        stand.m_7678_(chair.m_123341_() + 0.5 + f.f_82479_ * 0.2, chair.m_123342_() - 0.2,
                chair.m_123343_() + 0.5 + f.f_82481_ * 0.2, yaw, 0);
        n.m_21573_().m_26573_();
        if (SkyShow.add(w, stand)) {
            if (n.m_7998_(stand, true)) {
                face(n, yaw);
                n.m_5616_(yaw);
            } else {
                // A stand the sorcerer could not ride is discarded so no empty seat is left on the
                // chair.
                stand.m_146870_();
            }
        }
    }

    /**
     * Dismounts and discards the seat, then steps the sorcerer off: the cell in front (taken from
     * the seat's yaw), then north, south, east and west, then the cell above the chair.
     */
    static void standUp(SchoolSorcerer n) {
        Entity seat = n.m_20202_();
        if (seat == null || !seat(seat)) return;
        net.minecraft.core.BlockPos chair = net.minecraft.core.BlockPos.m_122022_(
                seat.getPersistentData().m_128454_(CHAIR));
        net.minecraft.world.phys.Vec3 f = forward(seat.m_146908_());
        n.m_8127_();
        seat.m_146870_();
        net.minecraft.world.level.Level w = n.m_9236_();
        net.minecraft.core.BlockPos front = net.minecraft.core.BlockPos.m_274561_(
                chair.m_123341_() + 0.5 + f.f_82479_, chair.m_123342_(),
                chair.m_123343_() + 0.5 + f.f_82481_);
        // Step off in front of the chair, else beside it, else on top of it.
        for (net.minecraft.core.BlockPos at : java.util.List.of(front,
                chair.m_122012_(), chair.m_122019_(), chair.m_122029_(), chair.m_122024_(),
                chair.m_7494_())) {
            // A candidate counts only when the block below it has collision, except the cell above
            // the chair, which is always tried.
            if (!w.m_8055_(at.m_7495_()).m_60812_(w, at.m_7495_()).m_83281_()
                    || at.equals(chair.m_7494_())) {
                net.minecraft.world.phys.Vec3 target = net.minecraft.world.phys.Vec3.m_82539_(at);
                // The current bounding box is moved onto the target for the level's collision
                // check; if no candidate fits, the sorcerer stays where the dismount left it.
                if (w.m_45756_(n, n.m_20191_().m_82383_(target.m_82546_(n.m_20182_())))) {
                    n.m_6021_(target.f_82479_, target.f_82480_, target.f_82481_);
                    n.f_19789_ = 0;
                    return;
                }
            }
        }
    }

    /**
     * Queues seat stands left by any rider instead of removing them inside the mount event;
     * emptySeats() discards them on the next server tick unless someone has remounted.
     */
    @SubscribeEvent
    public static void dismounted(EntityMountEvent e) {
        if (!e.getLevel().m_5776_() && e.isDismounting() && seat(e.getEntityBeingMounted())) {
            EMPTY.add(e.getEntityBeingMounted());
        }
    }

    /**
     * Iterates a copy, and the set is cleared even for seats kept because they have riders again.
     */
    private static void emptySeats() {
        if (EMPTY.isEmpty()) return;
        for (Entity s : java.util.List.copyOf(EMPTY)) {
            if (s.m_20197_().isEmpty()) s.m_146870_();
        }
        EMPTY.clear();
    }

    // ---- bell & presence ---------------------------------------------------

    /** Rings the bell and closes lessons when the period changes; the first tick only records it. */
    private static void periodTick(School s, Period p) {
        if (s.last == null) {
            s.last = p;
            return;
        }
        if (p == s.last) return;
        Period ended = s.last;
        s.last = p;
        // bellNext is now, but tick() checks the bell before it calls periodTick, so the first of
        // the three strikes sounds on the next tick.
        s.bellLeft = 3;
        s.bellNext = s.level.m_46467_();
        Marker bell = s.spot("bell", 0);
        net.minecraft.world.phys.Vec3 at = bell == null ? s.anchor.m_20182_() : bell.m_20182_();
        for (ServerPlayer pl : s.level.m_6907_()) {
            // Players within 80 blocks of the bell, or of the anchor when there is no bell, get a
            // gold message naming the new period.
            if (pl.m_20182_().m_82557_(at) < 80 * 80) {
                pl.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                        "message.tojisurvival.school.bell",
                        net.minecraft.network.chat.Component.m_237115_(p.key()))
                        .m_130940_(net.minecraft.ChatFormatting.GOLD), true);
            }
        }
        // Lessons are closed before the clears below, so attendance for the ended lesson is
        // credited first, and the next lesson of that room always starts empty.
        if (ended == Period.LESSON1) lessonEnded(s, 0);
        if (ended == Period.LESSON2) lessonEnded(s, 1);
        if (p == Period.LESSON1) s.presence[0].clear();
        if (p == Period.LESSON2) s.presence[1].clear();
    }

    /**
     * Maps lesson periods to rooms 0 and 1 and every other period to -1.
     */
    static int room(Period p) {
        return p == Period.LESSON1 ? 0 : p == Period.LESSON2 ? 1 : -1;
    }

    /** Point five blocks in front of the board. */
    static net.minecraft.world.phys.Vec3 classCenter(Marker board) {
        return board.m_20182_().m_82549_(forward(board.m_146908_()).m_82490_(5));
    }

    /**
     * In class means within 7 blocks horizontally of the class centre and within 2.5 blocks of the
     * board marker's height.
     */
    static boolean inClass(Entity e, Marker board) {
        net.minecraft.world.phys.Vec3 c = classCenter(board);
        double dx = e.m_20185_() - c.f_82479_;
        double dz = e.m_20189_() - c.f_82481_;
        return dx * dx + dz * dz < 7 * 7 && Math.abs(e.m_20186_() - board.m_20186_()) < 2.5;
    }

    /**
     * Runs every 40 ticks while watched, so PRESENT_SAMPLES of 12 needs about 480 ticks in class
     * out of the 3200-tick lesson.
     */
    private static void presence(School s, Period p) {
        int room = room(p);
        if (room < 0) return;
        Marker board = s.spot("board", room);
        if (board == null) return;
        for (ServerPlayer pl : s.level.m_6907_()) {
            if (!pl.m_5833_() && inClass(pl, board)) {
                // Each sample adds one for the player's UUID; spectators are skipped.
                s.presence[room].merge(pl.m_20148_(), 1, Integer::sum);
            }
        }
    }

    /**
     * Every 240 ticks during a lesson, players in class get a subject line from the teacher and
     * players within 10 blocks of the coach spot get a practice line; speaker names come from live
     * sorcerers and fall back to NAMES.
     */
    private static void ambient(School s, Period p) {
        int room = room(p);
        if (room < 0) return;
        Marker board = s.spot("board", room);
        Marker coach = s.spot("coach", 0);
        String teacher = name(THEORY);
        String trainer = name(COACH);
        for (SchoolSorcerer n : people(s)) {
            if (n.slot() == THEORY) teacher = n.m_7755_().getString();
            if (n.slot() == COACH) trainer = n.m_7755_().getString();
        }
        for (ServerPlayer pl : s.level.m_6907_()) {
            if (pl.m_5833_()) continue;
            if (board != null && inClass(pl, board)) {
                // A player in class hears only the teacher, even when also near the coach.
                pl.m_5661_(net.minecraft.network.chat.Component.m_237113_(teacher + ": "
                                + NpcLines.line("lesson_" + SUBJECTS[subject(s.level.m_46468_(), room)], pl))
                        .m_130940_(net.minecraft.ChatFormatting.WHITE), true);
            } else if (coach != null && pl.m_20280_(coach) < 10 * 10) {
                pl.m_5661_(net.minecraft.network.chat.Component.m_237113_(trainer + ": "
                                + NpcLines.line("lesson_practice", pl))
                        .m_130940_(net.minecraft.ChatFormatting.WHITE), true);
            }
        }
    }

    // ---- boards ------------------------------------------------------------

    static void boards(School s, Period p) {
        // A room shows a board only during its own lesson, with a live boardtext spot and someone
        // within 48 blocks; otherwise any existing display is removed.
        for (int room = 0; room < 2; room++) {
            Marker text = s.spot("boardtext", room);
            boolean show = room(p) == room && text != null && anyoneNear(s.level, text.m_20182_(), 48);
            Display.TextDisplay d = s.boards.get(room);
            if (!show) {
                if (d != null) {
                    SkyShow.remove(d);
                    s.boards.remove(room);
                }
                continue;
            }
            int subject = subject(s.level.m_46468_(), room);
            // The display is rebuilt when it is absent, when the entity check on d passes, or when
            // its stored TojiSubject differs, which happens when the day changes the room's
            // subject.
            if (d == null || d.m_213877_() || d.getPersistentData().m_128451_("TojiSubject") != subject) {
                if (d != null) SkyShow.remove(d);
                d = SkyShow.display(s.level, net.minecraft.world.entity.EntityType.f_268607_,
                        text.m_20182_(), text.m_146908_(), board(subject, room));
                if (d != null) {
                    d.getPersistentData().m_128405_("TojiSubject", subject);
                    s.boards.put(room, d);
                }
            }
        }
    }

    /** Text display NBT for a class board: subject title over the class name. */
    static CompoundTag board(int subject, int room) {
        // Title in 0xF4F2EA over the class label in 0xB8C6B4, serialised to JSON under "text"; the
        // other keys are text display settings with a 1.55 scale lifted 0.62.
        net.minecraft.network.chat.MutableComponent c = net.minecraft.network.chat.Component
                .m_237115_("school.tojisurvival.subject." + SUBJECTS[subject])
                .m_130938_(st -> st.m_178520_(0xF4F2EA))
                .m_7220_(net.minecraft.network.chat.Component.m_237113_("\n"))
                .m_7220_(net.minecraft.network.chat.Component
                        .m_237115_(room == 0 ? "school.tojisurvival.board.class_a"
                                : "school.tojisurvival.board.class_b")
                        .m_130938_(st -> st.m_178520_(0xB8C6B4)));
        CompoundTag t = new CompoundTag();
        t.m_128359_("text", net.minecraft.network.chat.Component.Serializer.m_130703_(c));
        t.m_128359_("billboard", "fixed");
        t.m_128405_("background", 0);
        t.m_128405_("line_width", 230);
        t.m_128365_("brightness", SkyShow.light(15, 15));
        t.m_128350_("view_range", 0.5F);
        t.m_128365_("transformation", SkyShow.transform(0, 0.62F, 0, 1.55F, 1.55F, 1.55F));
        return t;
    }

    // ---- quiz bank ---------------------------------------------------------

    static final java.util.Map<java.util.UUID, Quiz> QUIZ = new HashMap<>();

    /** Credits every player present for enough samples, then quizzes them. */
    static void lessonEnded(School s, int room) {
        // The subject is read from the day clock at the bell, which still falls on the lesson's
        // day because both lessons end before 24000.
        int subject = subject(s.level.m_46468_(), room);
        String teacher = name(THEORY);
        for (SchoolSorcerer n : people(s)) {
            if (n.slot() == THEORY) teacher = n.m_7755_().getString();
        }
        for (java.util.Map.Entry<java.util.UUID, Integer> e : s.presence[room].entrySet()) {
            // Fewer than PRESENT_SAMPLES earns nothing; e.g. 11 samples miss and 12 count.
            if (e.getValue() < PRESENT_SAMPLES) continue;
            ServerPlayer pl = s.level.m_7654_().m_6846_().m_11259_(e.getKey());
            // Only players online and in the school's level are credited; anyone else loses the
            // lesson, because the map is cleared below.
            if (pl != null && pl.m_9236_() == s.level) {
                attend(pl, subject, teacher);
            }
        }
        s.presence[room].clear();
    }

    /**
     * Adds one to Lessons in the persisted record, reports the new total with the subject name,
     * then opens a quiz.
     */
    public static void attend(ServerPlayer p, int subject, String teacher) {
        CompoundTag r = record(p);
        r.m_128405_("Lessons", r.m_128451_("Lessons") + 1);
        p.m_213846_(Component.m_237110_("message.tojisurvival.school.attended",
                        Component.m_237115_("school.tojisurvival.subject." + SUBJECTS[subject]),
                        r.m_128451_("Lessons"))
                .m_130940_(ChatFormatting.GRAY));
        ask(p, subject, teacher);
    }

    /** Sends a three-choice question with clickable answers; returns its token. */
    public static int ask(ServerPlayer p, int subject, String teacher) {
        // The token is 1 to 999999; a new question replaces any open one, so buttons from the
        // older question no longer match.
        int token = 1 + p.m_217043_().m_188503_(999999);
        // The question stays open for 6000 ticks of the player's level game time.
        QUIZ.put(p.m_20148_(), new Quiz(token, subject, p.m_284548_().m_46467_() + 6000L));
        String base = "school.tojisurvival.quiz." + SUBJECTS[subject];
        p.m_213846_(Component.m_237110_("message.tojisurvival.school.quiz",
                        teacher, Component.m_237115_(base + ".q"))
                .m_130940_(ChatFormatting.GOLD));
        // Each answer line runs /toji_school answer with the token and choice 0, 1 or 2, labelled
        // A, B and C from 'A' plus i.
        for (int i = 0; i < 3; i++) {
            int choice = i;
            p.m_213846_(Component.m_237113_("  ")
                    .m_7220_(Component.m_237113_("[" + (char) ('A' + i) + "] ")
                            .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD))
                    .m_7220_(Component.m_237115_(base + ".a" + (i + 1)).m_130940_(ChatFormatting.WHITE))
                    .m_130938_(st -> st.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                    "/toji_school answer " + token + " " + choice))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                    Component.m_237115_("message.tojisurvival.school.quiz.hover")))));
        }
        return token;
    }

    /** 1 for a right answer, 0 for a wrong one, -1 when no matching open question exists. */
    public static int answer(ServerPlayer p, int token, int choice) {
        // An answer counts only when the player's open question has the same token and the level
        // time has not passed expires; the question is then removed, so a second click gets the
        // expired message and -1.
        Quiz q = QUIZ.get(p.m_20148_());
        if (q != null && q.token() == token && p.m_284548_().m_46467_() <= q.expires()) {
            QUIZ.remove(p.m_20148_());
            CompoundTag r = record(p);
            String base = "school.tojisurvival.quiz." + SUBJECTS[q.subject()];
            // E.g. subject 4 expects choice 1, shown as B.
            if (choice == CORRECT[q.subject()]) {
                r.m_128405_("Stars", r.m_128451_("Stars") + 1);
                p.m_6756_(30);
                p.m_284548_().m_5594_(null, p.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6F, 1.4F);
                p.m_213846_(Component.m_237110_("message.tojisurvival.school.quiz.correct", r.m_128451_("Stars"))
                        .m_130940_(ChatFormatting.GREEN));
                // The vault message appears just as Stars reaches 3 and only when fewer than 3
                // stamps were held, since access() would already have granted the vault otherwise.
                if (r.m_128451_("Stars") == 3 && r.m_128451_("Stamps") < 3) {
                    p.m_213846_(Component.m_237115_("message.tojisurvival.library.vault.earned")
                            .m_130940_(ChatFormatting.LIGHT_PURPLE));
                }
                return 1;
            }
            p.m_6756_(5);
            // A wrong answer shows the subject's explanation and points to the library book at the
            // same index in SchoolLibrary.BOOKS.
            p.m_213846_(Component.m_237110_("message.tojisurvival.school.quiz.wrong",
                            Component.m_237115_(base + ".why"),
                            Component.m_237115_("book.tojisurvival." + SchoolLibrary.BOOKS[q.subject()]))
                    .m_130940_(ChatFormatting.YELLOW));
            return 0;
        }
        p.m_213846_(Component.m_237115_("message.tojisurvival.school.quiz.expired").m_130940_(ChatFormatting.GRAY));
        return -1;
    }

    // ---- records -----------------------------------------------------------

    /** School record kept under the player's persisted data, so it survives death. */
    public static CompoundTag record(net.minecraft.world.entity.player.Player p) {
        // Both compounds are written back with put, so a record created on first use is stored,
        // and later edits to the returned tag land in the player's data.
        CompoundTag root = p.getPersistentData();
        CompoundTag keep = root.m_128469_("PlayerPersisted");
        CompoundTag r = keep.m_128469_("TojiSchool");
        keep.m_128365_("TojiSchool", r);
        root.m_128365_("PlayerPersisted", keep);
        return r;
    }

    /** Vault access: creative mode, three library stamps or three gold stars. */
    public static boolean access(net.minecraft.world.entity.player.Player p) {
        CompoundTag r = record(p);
        return p.m_7500_() || r.m_128451_("Stamps") >= 3 || r.m_128451_("Stars") >= 3;
    }

    // ---- report and dialogue -----------------------------------------------

    public static void report(ServerPlayer p) {
        CompoundTag r = record(p);
        // Read is a bit mask with one bit per book, so bitCount gives the number of distinct books
        // read; e.g. mask 0b1011 counts 3.
        int read = Integer.bitCount(r.m_128451_("Read"));
        p.m_213846_(net.minecraft.network.chat.Component.m_237115_("message.tojisurvival.school.report.title")
                .m_130944_(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD));
        p.m_213846_(net.minecraft.network.chat.Component.m_237110_(
                "message.tojisurvival.school.report.lessons", r.m_128451_("Lessons")));
        p.m_213846_(net.minecraft.network.chat.Component.m_237110_(
                "message.tojisurvival.school.report.stars", r.m_128451_("Stars")));
        p.m_213846_(net.minecraft.network.chat.Component.m_237110_(
                "message.tojisurvival.school.report.stamps", r.m_128451_("Stamps")));
        p.m_213846_(net.minecraft.network.chat.Component.m_237110_(
                "message.tojisurvival.school.report.read", read, SchoolLibrary.BOOKS.length));
        p.m_213846_(net.minecraft.network.chat.Component.m_237115_(access(p)
                ? "message.tojisurvival.school.report.access_yes"
                : "message.tojisurvival.school.report.access_no"));
        // One line per loan, with the book's name and its Due value.
        for (CompoundTag loan : SchoolLibrary.loans(p)) {
            p.m_213846_(net.minecraft.network.chat.Component.m_237110_(
                            "message.tojisurvival.school.report.loan",
                            net.minecraft.network.chat.Component.m_237115_(
                                    "book.tojisurvival." + SchoolLibrary.BOOKS[loan.m_128451_("Book")]),
                            loan.m_128454_("Due"))
                    .m_130940_(net.minecraft.ChatFormatting.GRAY));
        }
    }

    /**
     * Librarians report only the first loan. Sorcerers passing n.teacher() give a report card,
     * with the teacher line for the theory slot and the coach line for any other. Students pick a
     * line key from their current activity, using free-time text when no task applies.
     */
    static java.util.List<String> lines(SchoolSorcerer n, ServerPlayer p) {
        Task t = taskOf(n);
        CompoundTag r = record(p);
        if (n.librarian()) {
            java.util.List<CompoundTag> loans = SchoolLibrary.loans(p);
            // E.g. two loans give "You have 2 books out." followed by the first loan's English
            // title and its due day.
            String state = loans.isEmpty()
                    ? "You have no books out. The catalogue is on the lectern by the desk."
                    : "You have " + loans.size() + (loans.size() == 1 ? " book" : " books")
                            + " out. '" + SchoolLibrary.TITLE_EN[loans.get(0).m_128451_("Book")]
                            + "' is due back on day " + loans.get(0).m_128454_("Due") + ".";
            return java.util.List.of(NpcLines.line("librarian", p), state);
        }
        if (n.teacher()) {
            String card = "Your report so far: " + r.m_128451_("Lessons") + " lessons, "
                    + r.m_128451_("Stars") + " gold stars, " + r.m_128451_("Stamps") + " library stamps.";
            return java.util.List.of(NpcLines.line(n.slot() == THEORY ? "teacher" : "coach", p), card);
        }
        String s = t == null ? "student_free" : switch (t.act()) {
            case THEORY -> "student_class";
            case STUDY -> "student_study";
            case MEAL -> "student_meal";
            case PRACTICE -> "student_practice";
            case NIGHT -> "student_sleepy";
            default -> "student_free";
        };
        return java.util.List.of(NpcLines.line(s, p));
    }

    // ---- lifecycle ---------------------------------------------------------

    @SubscribeEvent
    public static void stopped(net.minecraftforge.event.server.ServerStoppedEvent e) {
        // Static state outlives a server that stops inside the same process, so all of it is
        // cleared here; otherwise these maps would keep entities from the closed world.
        MARKERS.clear();
        BEDS.clear();
        SCHOOLS.clear();
        BACK.clear();
        QUIZ.clear();
        EMPTY.clear();
    }

    private SchoolLife() {}
}
