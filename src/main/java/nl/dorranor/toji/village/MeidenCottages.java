/*
 * Runs a set of cottage machines, each tied to a marker entity whose KIND tag names the machine.
 * Join and leave events keep the MARKERS set current, and every lookup helper reads from it.
 * Right-clicks on blocks go to the machine whose marker faces the clicked block, and right-clicks
 * on carousel ponies mount them. A server tick handler checks markers every 10 ticks, advances
 * carousels, vanes and cloud puffs every tick, and drops any that are dead or no longer watched.
 * Uses limited to once a day are stored per player as day numbers, and display entities are
 * animated through SkyShow by writing transformation and interpolation tags.
 */
package nl.dorranor.toji.village;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Cottage machines driven by marker entities: the luck knocker, the cloud
 * machine, the carousel and its bell, the weather vane and forecast lamp,
 * the pony paddock, the mailbox and the bath.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class MeidenCottages {

    /**
     * Everything here is static, and the event bus calls the handlers directly, so this class
     * never needs an instance.
     */
    private MeidenCottages() {}

    // ===== markers + persistence ==========================================

    // marker kind: knocker, cloud, carousel, carousel_bell, vane, forecast, mailbox, pony, bath
    public static final String KIND = "TojiCottage";
    /**
     * Read by index(): the value 1 selects the doctor knocker, and any other value gives the plain
     * one.
     */
    public static final String INDEX = "TojiCottageIndex"; // style variant for machines that have more than one
    /**
     * Each key in the record, such as LUCK or MAIL, maps to the day number from today(), so an
     * equality check is enough to tell whether it was used today.
     */
    public static final String RECORD = "TojiCottages"; // per-player once-a-day record
    /**
     * A paddock pony carries its owning marker's UUID string under this key, and pony() matches on
     * it.
     */
    public static final String PONY = "TojiCottagePony";
    /**
     * Carousel ponies carry the centre marker's UUID string under this key, and mount() only
     * reacts to horses that have it.
     */
    public static final String RIDE = "TojiCarouselPony";
    /**
     * Set on the paddock marker after the first successful spawn, so that later absences wait out
     * the respawn delay instead of spawning at once.
     */
    public static final String SPAWNED = "TojiPonySpawned";
    /**
     * Cleared whenever the pony is found again or a replacement spawns.
     */
    public static final String GONE = "TojiPonyGone";   // game time the pony was first seen missing
    public static final String LUCK = "Luck";
    public static final String MAIL = "Mail";
    /**
     * 100 ticks between uses of one cloud machine, shared by all players.
     */
    public static final int CLOUD_COOLDOWN = 5 * 20;
    /**
     * 432 ticks is 72 beats of 6 ticks, which is exactly three passes of the 24-step melody.
     */
    public static final int RIDE_TICKS = 432;
    /**
     * At speed 1, turn() subtracts 2π/160 radians a tick, so one full turn takes 160 ticks.
     */
    public static final int TURN_TICKS = 160;
    /**
     * Sets the size of the pony and pole arrays, and the spacing of 2π/4 between slots.
     */
    public static final int PONIES = 4;
    /**
     * Serves both as the respawn wait and as the negative age given to paddock ponies.
     */
    public static final int PONY_RESPAWN = 24_000;
    /**
     * Rain within 2400 ticks counts as near: it lights the forecast lamp, widens the vane's sway
     * and switches the forecast message to rain_soon.
     */
    public static final int RAIN_SOON = 2_400;
    /**
     * Ticks per melody step. turn() plays a step whenever the ride time is a multiple of it.
     */
    public static final int BEAT = 6;
    /**
     * Horizontal distance in blocks from the carousel centre to each pony's spot.
     */
    static final double RADIUS = 2.5;

    // ===== tuning + identity =============================================

    static final String[] PONY_NAMES = {"Poffertje", "Stroopwafel", "Kaneeltje",
            "Hooibaal", "Spikkeltje", "Wolkje", "Snoepje", "Hoefje"};

    /**
     * Indexed by pony slot 0..3 and written into the horse's Variant tag. It must hold PONIES
     * entries.
     */
    static final int[] RIDE_VARIANT = {0, 1, 773, 1024};
    /**
     * Dye colour of each slot's armour, using the same index as RIDE_VARIANT.
     */
    static final int[] RIDE_COLOR = {0xFF8FC8, 0x8FD3FF, 0xC9A6FF, 0x98F5C9};
    // note block pitches; -1 = rest
    static final int[] MELODY = {13, 17, 20, 20, 17, 20, 18, 15, 18, 18, 15,
            18, 17, 13, 17, 17, 20, 17, 15, 12, 15, 13, -1, -1};
    /**
     * Eight roots cover the 24 melody steps, because beat / 3 runs from 0 to 7.
     */
    static final int[] BASS = {1, 1, 6, 6, 1, 1, 8, 1};  // one root per three beats

    /**
     * Opening of the letter's first page. A blank line and a random HeavenStable horoscope follow
     * it.
     */
    static final String LETTER_OPEN =
            "Liefe stervelingg,\n\nhier is je horoskoop van vandaag:";
    /**
     * One of these is picked at random to open the second page.
     */
    static final String[] LETTER_PS = {
            "ps. heb jij melvin gezien? hij is nie kwijt hoor. ik wil gwn dat je aan em denkt.",
            "ps. deze brief is geschreve met een hoefijzur. daarom is hij zo netjes.",
            "ps. aai vandaag een poenie. dat is een bevel van een engul, egt waar.",
            "ps. de postpoenie heeft onderweg een wortul opgegeten. die was voor jou. sorry."};
    /**
     * Signature placed after the postscript, below a blank line.
     */
    static final String LETTER_END = "- meidenlife \u2665";

    /**
     * Dust for the knocker's burst around the door frame.
     */
    private static final DustParticleOptions GOLD =
            new DustParticleOptions(new Vector3f(1.0f, 0.84f, 0.3f), 1.2f);
    /**
     * Dust for pony spawns and teleports, and for the sparkle above an open mailbox flag.
     */
    private static final DustParticleOptions PINK =
            new DustParticleOptions(new Vector3f(1.0f, 0.55f, 0.8f), 1.0f);
    // loaded cottage markers, tracked through join/leave events
    static final Set<Marker> MARKERS = new HashSet<>();

    /**
     * Only markers that already carry a KIND tag when they join are tracked. A marker tagged later
     * is not picked up.
     */
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent e) {
        if (e.getLevel().m_5776_()) return;
        if (e.getEntity() instanceof Marker m && m.getPersistentData().m_128441_(KIND))
            MARKERS.add(m);
    }

    /**
     * Any leaving marker is removed, tagged or not. Removing one that was never added leaves the
     * set unchanged.
     */
    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent e) {
        if (e.getLevel().m_5776_()) return;
        if (e.getEntity() instanceof Marker m) MARKERS.remove(m);
    }

    static String kind(Marker m) {
        return m.getPersistentData().m_128461_(KIND);
    }

    static int index(Marker m) {
        return m.getPersistentData().m_128451_(INDEX);
    }

    /**
     * The marker's rotation decides which way the machine faces, and so which block ahead()
     * returns.
     */
    static Direction facing(Marker m) {
        return Direction.m_122364_(m.m_146908_());
    }

    /** The block in front of the marker. */
    static BlockPos ahead(Marker m) {
        // Every click match, lamp, flag and knocker frame is measured from this block, so a marker
        // must stand directly behind its machine block.
        return m.m_20183_().m_121945_(facing(m));
    }

    static List<Marker> markers(ServerLevel w, String kind) {
        // Filters the shared set by liveness, level and kind into a new list that the caller may
        // change.
        List<Marker> out = new ArrayList<>();
        for (Marker m : MARKERS)
            if (m.m_6084_() && m.m_9236_() == w && kind(m).equals(kind)) out.add(m);
        return out;
    }

    /** The marker of the given kind whose front block is 0..above blocks below pos. */
    static Marker facingMarker(ServerLevel w, BlockPos pos, String kind, int above) {
        // Matches x and z exactly and lets the clicked block sit 0 to above blocks higher. For
        // example, with above = 1 and a front block at y 64, clicks at y 64 or 65 match. If
        // several markers qualify, the first in set iteration order wins.
        for (Marker m : MARKERS) {
            if (!m.m_6084_() || m.m_9236_() != w || !kind(m).equals(kind)) continue;
            BlockPos a = ahead(m);
            int dy = pos.m_123342_() - a.m_123342_();
            if (a.m_123341_() == pos.m_123341_() && a.m_123343_() == pos.m_123343_() && dy >= 0 && dy <= above)
                return m;
        }
        return null;
    }

    static Marker nearest(ServerLevel w, Vec3 at, String kind, double range) {
        Marker best = null;
        // Compares squared distances. Starting at range² means only markers strictly inside the
        // range can be chosen: for range 14, only squared distances below 196 count.
        double d = range * range;
        for (Marker m : MARKERS) {
            if (!m.m_6084_() || m.m_9236_() != w || !kind(m).equals(kind)) continue;
            double q = m.m_20182_().m_82557_(at);
            if (q < d) { d = q; best = m; }
        }
        return best;
    }

    static boolean watched(ServerLevel w, Vec3 at, double range) {
        // The level check on the block position runs first, so players are only scanned when it
        // passes.
        if (!w.m_143340_(BlockPos.m_274446_(at))) return false;
        // One qualifying player is enough. The test is a strict less-than on squared distance, so
        // at range 24 a player exactly 24 blocks away does not count.
        for (ServerPlayer p : w.m_6907_())
            if (!p.m_5833_() && p.m_20182_().m_82557_(at) < range * range)
                return true;
        return false;
    }

    // ===== per-player daily record ========================================

    static CompoundTag record(Player p) {
        // Each nested compound is put back after it is fetched, so the whole chain is present in
        // the player data even if it was missing before. Callers then write straight into the
        // returned tag.
        CompoundTag root = p.getPersistentData();
        CompoundTag keep = root.m_128469_("PlayerPersisted");
        CompoundTag r = keep.m_128469_(RECORD);
        keep.m_128365_(RECORD, r);
        root.m_128365_("PlayerPersisted", keep);
        return r;
    }

    static long today(ServerLevel w) {
        // usedToday and firstToday compare stored values with this number exactly, so when the day
        // number changes every daily use becomes available again at once.
        return SchoolLife.day(w.m_46468_()) + 1;
    }

    static boolean usedToday(ServerPlayer p, String key) {
        return record(p).m_128454_(key) == today(p.m_284548_());
    }

    static boolean firstToday(ServerPlayer p, String key) {
        // Checks and claims in one step. The first call on a day stores today's number and returns
        // true, and any later call that day returns false. Callers must therefore only call it
        // when they will grant the reward.
        if (usedToday(p, key)) return false;
        record(p).m_128356_(key, today(p.m_284548_()));
        return true;
    }

    private static void consume(PlayerInteractEvent e) {
        // Cancelling with SUCCESS stops the clicked block's own right-click behaviour from running
        // for this hand.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
    }

    // ===== the knocker ====================================================

    @SubscribeEvent
    public static void click(PlayerInteractEvent.RightClickBlock e) {
        if (e.getLevel().m_5776_()) return;
        if (!(e.getEntity() instanceof ServerPlayer p) || p.m_5833_()) return;
        // With no cottage markers loaded no lookup can match, so the block state is never read.
        if (MARKERS.isEmpty()) return;

        ServerLevel w = p.m_284548_();
        BlockPos pos = e.getPos();
        BlockState state = w.m_8055_(pos);
        // The event fires for each hand. Only the main hand acts, but matched branches below
        // consume the off-hand click as well, so it cannot use the block either.
        boolean main = e.getHand() == InteractionHand.MAIN_HAND;

        // The door branch returns without consuming the event, so the door still opens or closes
        // after the knock.
        if (state.m_60734_() instanceof DoorBlock) {
            // the knocker marker faces the lower door half
            BlockPos lower = state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER
                    ? pos.m_7495_() : pos;
            Marker m;
            // Uses above = 0, so the lower half must be exactly the marker's front block. asked is
            // false here, so no message appears when luck was already taken today.
            if (main && (m = facingMarker(w, lower, "knocker", 0)) != null)
                knock(p, m, false);
            return;
        }
        Marker m;
        // Clicking a frame block counts as asking, so the knocker reports when today's luck is
        // already used.
        if ((state.m_60713_(TojiContent.GILDED_TRIM.get()) || state.m_60713_(Blocks.f_50074_))
                && (m = arch(w, pos)) != null) {
            if (main) knock(p, m, true);
            consume(e);
            return;
        }
        // The lamp must be exactly the forecast marker's front block. This is the same block that
        // lamp() lights.
        if (state.m_60713_(Blocks.f_50261_) && (m = facingMarker(w, pos, "forecast", 0)) != null) {
            if (main) forecast(p, m);
            consume(e);
            return;
        }
        // Uses above = 1, so a click on either the barrel in front of the marker or the barrel
        // above it (the flag that flag() opens) reaches the mailbox.
        if (state.m_60713_(Blocks.f_50618_) && (m = facingMarker(w, pos, "mailbox", 1)) != null) {
            if (main) mail(p, m, pos);
            consume(e);
            return;
        }
        if (state.m_60734_() instanceof BellBlock bell
                && (m = facingMarker(w, pos, "carousel_bell", 1)) != null) {
            if (main) {
                // The event is cancelled below, so the bell's own call is made here directly
                // before the ride is started.
                bell.m_152188_(p, w, pos, null);
                ring(p, m);
            }
            consume(e);
            return;
        }
        // When no branch matches, the event is left untouched and ordinary blocks behave normally.
        if (state.m_60713_(Blocks.f_50061_) && (m = facingMarker(w, pos, "cloud", 0)) != null) {
            if (main) cloud(p, m, pos);
            consume(e);
            return;
        }
    }

    /** Right-clicking a carousel pony mounts it. */
    @SubscribeEvent
    public static void mount(PlayerInteractEvent.EntityInteract e) {
        if (e.getLevel().m_5776_()) return;
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (!(e.getTarget() instanceof AbstractHorse h)
                || !h.getPersistentData().m_128441_(RIDE)) return;
        // Mounting only happens for the main hand and when neither check is true. Every case still
        // consumes the event, so a carousel pony never reaches the horse's own interaction.
        if (e.getHand() == InteractionHand.MAIN_HAND && !h.m_20160_()
                && !p.m_6144_())
            p.m_7998_(h, true);
        consume(e);
    }

    /** The knocker whose door frame (both sides and the block above the opening) contains pos. */
    static Marker arch(ServerLevel w, BlockPos pos) {
        for (Marker m : MARKERS) {
            if (!m.m_6084_() || m.m_9236_() != w || !kind(m).equals("knocker")) continue;
            // The accepted frame is the lintel two blocks above the door block, plus blocks 0..2
            // high on both sides. That is seven positions for each knocker.
            BlockPos door = ahead(m);
            Direction side = facing(m).m_122427_();
            if (pos.equals(door.m_6630_(2))) return m;
            for (int dy = 0; dy <= 2; dy++)
                if (pos.equals(door.m_121945_(side).m_6630_(dy))
                        || pos.equals(door.m_121945_(side.m_122424_()).m_6630_(dy)))
                    return m;
        }
        return null;
    }

    /**
     * Once a day per player: an effect, a gold burst around the door frame and
     * a chime. The doctor variant also heals the player's horse, or the player.
     */
    public static boolean knock(ServerPlayer p, Marker m, boolean asked) {
        ServerLevel w = p.m_284548_();
        BlockPos door = ahead(m);
        // The day is claimed before any effect is given. asked only decides whether a refusal is
        // reported.
        if (!firstToday(p, LUCK)) {
            if (asked) p.m_5661_(
                    Component.m_237115_("message.tojisurvival.cottage.luck_done")
                            .m_130940_(ChatFormatting.YELLOW), true);
            return false;
        }

        // The sounds play at the door block, not at the player, so others near the door hear them
        // too.
        w.m_5594_(null, door, SoundEvents.f_11668_, SoundSource.BLOCKS, 0.18f, 2.0f);
        w.m_5594_(null, door, SoundEvents.f_144243_, SoundSource.BLOCKS, 1.4f, 1.3f);
        w.m_5594_(null, door, SoundEvents.f_12275_, SoundSource.PLAYERS, 0.35f, 1.7f);
        // 12,000 ticks, which is ten minutes at 20 ticks a second.
        p.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 12_000, 0));
        boolean doctor = index(m) == 1;
        if (doctor) {
            // When HeavenStable.horse returns null, the player gets the effect instead of a horse.
            AbstractHorse horse = HeavenStable.horse(p);
            LivingEntity patient = horse != null ? horse : p;
            patient.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 1));
            w.m_8767_(ParticleTypes.f_123750_,
                    patient.m_20185_(), patient.m_20186_() + patient.m_20206_() + 0.2, patient.m_20189_(),
                    5, 0.4, 0.2, 0.4, 0);
        }
        Direction side = facing(m).m_122427_();
        // dy 0..2 with s = -1 and +1 gives six bursts, one on each side block that arch() accepts.
        for (int dy = 0; dy <= 2; dy++)
            for (int s = -1; s <= 1; s += 2) {
                BlockPos g = door.m_5484_(side, s).m_6630_(dy);
                w.m_8767_(GOLD, g.m_123341_() + 0.5, g.m_123342_() + 0.5, g.m_123343_() + 0.5,
                        6, 0.35, 0.35, 0.35, 0);
            }
        // This burst is centred 1.2 blocks above the door's lower block, in the middle of the
        // opening.
        w.m_8767_(ParticleTypes.f_123810_,
                door.m_123341_() + 0.5, door.m_123342_() + 1.2, door.m_123343_() + 0.5,
                10, 0.6, 0.8, 0.6, 0.02);
        p.m_213846_(Component.m_237115_(
                        doctor ? "message.tojisurvival.cottage.luck_doctor"
                               : "message.tojisurvival.cottage.luck")
                .m_130940_(ChatFormatting.GOLD));
        return true;
    }

    // ===== the cloud machine ==============================================

    /** Game time at which each machine can be used again. */
    private static final Map<Marker, Long> CLOUD_READY = new HashMap<>();

    public static boolean cloud(ServerPlayer p, Marker m, BlockPos machine) {
        ServerLevel w = p.m_284548_();
        long now = w.m_46467_();
        Long ready = CLOUD_READY.get(m);
        // The wait only applies while now lies in [ready - 100, ready). For example, a use at 1000
        // sets ready to 1100: clicks from 1000 to 1099 are refused and 1100 works. A click at 500,
        // after the game time went back, is also allowed.
        if (ready != null && now < ready && now >= ready - CLOUD_COOLDOWN) {
            p.m_5661_(Component.m_237115_(
                            "message.tojisurvival.cottage.cloud_wait")
                    .m_130940_(ChatFormatting.GRAY), true);
            return false;
        }
        // The cooldown is kept per marker, not per player.
        CLOUD_READY.put(m, now + CLOUD_COOLDOWN);
        // Both effects last 600 ticks, which is 30 seconds.
        p.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 600, 0));
        p.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 600, 1));

        // Particles and puffs appear at the centre of the block three above the clicked machine
        // block.
        Vec3 top = Vec3.m_82539_(machine.m_6630_(3));
        w.m_8767_(ParticleTypes.f_123796_,
                top.f_82479_, top.f_82480_ + 0.3, top.f_82481_, 40, 0.4, 0.3, 0.4, 0.05);
        w.m_8767_(ParticleTypes.f_123796_,
                p.m_20185_(), p.m_20186_() + 0.2, p.m_20189_(), 20, 0.5, 0.1, 0.5, 0.02);
        w.m_5594_(null, machine, SoundEvents.f_12291_, SoundSource.BLOCKS, 1.0f, 0.8f);
        w.m_5594_(null, machine, SoundEvents.f_11798_, SoundSource.BLOCKS, 0.6f, 1.4f);
        puff(w, top);
        p.m_5661_(Component.m_237115_(
                        "message.tojisurvival.cottage.cloud")
                .m_130940_(ChatFormatting.AQUA), true);
        return true;
    }

    // ===== cloud puffs ====================================================

    /** A wool block display that rises, shrinks and is removed. */
    private static final class Puff {
        final Display.BlockDisplay d;
        /**
         * dx and dz are random horizontal offsets in [-1, 1) that the rise drifts towards.
         */
        final long born; final float dx, dz;
        /**
         * Set when the rise is sent, so drift() sends it only once.
         */
        boolean rising;
        Puff(Display.BlockDisplay d, long born, float dx, float dz) {
            this.d = d; this.born = born; this.dx = dx; this.dz = dz;
        }
    }
    /**
     * Puffs from every level. tick() drops entries whose display has been removed.
     */
    private static final List<Puff> PUFFS = new ArrayList<>();

    static int puffs() { return PUFFS.size(); }

    static void puff(ServerLevel w, Vec3 at) {
        for (int k = 0; k < 3; k++) {
            // Three puffs of width 0.45, 0.57 and 0.69, each 70% as tall as it is wide and stacked
            // 0.15 blocks higher per step.
            float s = 0.45f + k * 0.12f;
            CompoundTag nbt = new CompoundTag();
            nbt.m_128365_("block_state", SkyShow.block("minecraft:white_wool"));
            // The -s/2 offsets centre the block on its spawn point in x and z.
            nbt.m_128365_("transformation", SkyShow.transform(-s / 2, 0, -s / 2, s, s * 0.7f, s));
            // A random horizontal offset of up to ±0.3 blocks on each axis.
            Vec3 off = new Vec3((w.f_46441_.m_188500_() - 0.5) * 0.6, k * 0.15,
                    (w.f_46441_.m_188500_() - 0.5) * 0.6);
            Display.BlockDisplay d = SkyShow.display(w, EntityType.f_268573_,
                    at.m_82549_(off), 0f, nbt);
            // Only displays that SkyShow.display actually returned are tracked.
            if (d != null) PUFFS.add(new Puff(d, w.m_46467_(),
                    (w.f_46441_.m_188501_() - 0.5f) * 2f, (w.f_46441_.m_188501_() - 0.5f) * 2f));
        }
    }

    /** Starts the 70-tick rise after two ticks and removes the puff once it is done. */
    private static void drift(Puff p, long now) {
        long age = now - p.born;
        // Once age reaches 2, the new target is sent: 5 blocks up, shifted by dx and dz, shrunk to
        // 0.05 wide, reached over 70 ticks.
        if (!p.rising && age >= 2) {
            p.rising = true;
            CompoundTag nbt = new CompoundTag();
            nbt.m_128365_("transformation",
                    SkyShow.transform(p.dx, 5f, p.dz, 0.05f, 0.04f, 0.05f));
            nbt.m_128405_("start_interpolation", 0);
            nbt.m_128405_("interpolation_duration", 70);
            SkyShow.set(p.d, nbt);
        }
        // At age 74 the 70-tick rise that began at age 2 has finished, and the display is removed.
        // The list entry goes on a later tick, once tick() sees the removal.
        if (age >= 74) SkyShow.remove(p.d);
    }

    // ===== the carousel ===================================================

    /** Per-carousel state: four ponies, four gold poles and the current angle. */
    static final class Carousel {
        final Marker centre;
        /**
         * Each slot is refilled on its own by ensure() whenever it is null or its entity is
         * removed.
         */
        final AbstractHorse[] ponies = new AbstractHorse[PONIES];
        final Display.BlockDisplay[] poles = new Display.BlockDisplay[PONIES];
        /**
         * seen is the last game time the carousel was watched or rung. rideStart is -1 when idle,
         * and rideEnd only matters while rideStart is 0 or more.
         */
        long seen, rideStart = -1, rideEnd;
        /**
         * In radians. It only ever decreases during rides and is never wrapped.
         */
        double angle;
        Carousel(Marker m) { centre = m; }
        /**
         * True only between ring() and rideEnd. After a ride, turn() resets rideStart to -1.
         */
        boolean turning(long now) { return rideStart >= 0 && now < rideEnd; }
    }

    /**
     * Filled by ring() and by the watched tick check, and emptied in tick() once a carousel goes
     * unseen for over 200 ticks.
     */
    static final Map<Marker, Carousel> CAROUSELS = new HashMap<>();

    /** Ramps up over 40 ticks and down over the last 40 of a ride. */
    static double speed(Carousel c, long now) {
        if (!c.turning(now)) return 0;
        // Example: 20 ticks into a 432-tick ride gives min(0.5, 10.3) = 0.5. Mid-ride it is capped
        // at 1, and 10 ticks before the end it is 0.25.
        return Math.min(1.0, Math.min((now - c.rideStart) / 40.0, (c.rideEnd - now) / 40.0));
    }

    static double angleOf(Carousel c, int i) {
        // Slot i sits i quarter turns ahead of the shared angle.
        return c.angle + i * Math.PI * 2 / PONIES;
    }

    static float yawOf(Carousel c, int i) {
        // For example, a slot angle of 0 gives a yaw of 180 degrees.
        return (float) Math.toDegrees(angleOf(c, i)) + 180f;
    }

    static Vec3 spot(Carousel c, int i, double lift) {
        double a = angleOf(c, i);
        Marker m = c.centre;
        // At angle 0 the spot is 2.5 blocks along +x from the centre; at π/2 it is 2.5 blocks
        // along +z.
        return new Vec3(m.m_20185_() + Math.cos(a) * RADIUS,
                m.m_20186_() + lift,
                m.m_20189_() + Math.sin(a) * RADIUS);
    }

    /** The pole stands half a block beside the pony's spot, at the centre's height. */
    static Vec3 poleSpot(Carousel c, int i) {
        double a = angleOf(c, i);
        Vec3 s = spot(c, i, 0);
        // The offset (sin a, -cos a) is at right angles to the radius. At angle 0 the pole stands
        // at centre x + 2.5 and centre z - 0.5.
        return new Vec3(s.f_82479_ + Math.sin(a) * 0.5, c.centre.m_20186_(),
                s.f_82481_ - Math.cos(a) * 0.5);
    }

    /** Respawns any missing pony or pole, then places them all. */
    static void ensure(ServerLevel w, Carousel c, long now) {
        for (int i = 0; i < PONIES; i++) {
            // A failed spawn leaves the slot null, so the next ensure() call tries again.
            if (c.ponies[i] == null || c.ponies[i].m_213877_())
                c.ponies[i] = carouselPony(w, c, i);
            if (c.poles[i] == null || c.poles[i].m_213877_()) {
                CompoundTag nbt = new CompoundTag();
                nbt.m_128365_("block_state", SkyShow.block("minecraft:gold_block"));
                // A pole 0.1 wide and 5 tall, centred on its spot.
                nbt.m_128365_("transformation", SkyShow.transform(-0.05f, 0, -0.05f, 0.1f, 5f, 0.1f));
                nbt.m_128365_("brightness", SkyShow.light(13, 15));
                c.poles[i] = SkyShow.display(w, EntityType.f_268573_,
                        poleSpot(c, i), 0f, nbt);
            }
        }
        // Snaps everything to the current angle at once, so new entities do not wait for the next
        // turn() call.
        place(c, now);
    }

    static AbstractHorse carouselPony(ServerLevel w, Carousel c, int i) {
        Horse h = EntityType.f_20457_.m_20615_(w);
        if (h == null) return null;
        // The horse's own tag is taken, edited and loaded back, so tag-only fields such as Variant
        // and ArmorItem can be set.
        CompoundTag tag = h.m_20240_(new CompoundTag());
        tag.m_128405_("Variant", RIDE_VARIANT[i]);
        tag.m_128379_("NoAI", true);
        tag.m_128379_("Silent", true);
        tag.m_128379_("Invulnerable", true);
        tag.m_128379_("NoGravity", true);        // place() owns her height
        ItemStack armor = new ItemStack(Items.f_42654_);
        // The armour carries the slot's dye colour under display.color.
        armor.m_41698_("display").m_128405_("color", RIDE_COLOR[i]);
        tag.m_128365_("ArmorItem", armor.m_41739_(new CompoundTag()));
        h.m_20258_(tag);
        Vec3 at = spot(c, i, 0);
        float yaw = yawOf(c, i);
        h.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0);
        h.m_5616_(yaw);
        h.m_5618_(yaw);
        // The RIDE tag is what lets mount() accept this horse.
        h.getPersistentData().m_128359_(RIDE, c.centre.m_20149_());
        // Returns null when SkyShow.add fails, which leaves the slot for ensure() to retry.
        return SkyShow.add(w, h) ? h : null;
    }

    /** Moves ponies (with a bob while turning) and poles to their current spots. */
    static void place(Carousel c, long now) {
        double s = speed(c, now);
        for (int i = 0; i < PONIES; i++) {
            // At speed 1 the lift swings between 0 and 0.5 blocks. Its period is about 35 ticks
            // (2π/0.18), and each slot is a quarter cycle apart, so the ponies bob in turn. When
            // idle the speed is 0, so the lift is 0.
            double lift = s * (0.25 + 0.25 * Math.sin(
                    (now - c.rideStart) * 0.18 + i * Math.PI / 2));
            AbstractHorse h = c.ponies[i];
            if (h != null && !h.m_213877_()) {
                Vec3 at = spot(c, i, lift);
                float yaw = yawOf(c, i);
                h.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0);
                h.m_5616_(yaw);
                h.m_5618_(yaw);
                h.m_20256_(Vec3.f_82478_);
            }
            Display.BlockDisplay pole = c.poles[i];
            if (pole != null && !pole.m_213877_()) {
                Vec3 at = poleSpot(c, i);
                // Poles keep yaw 0 and only move, since they are thin square columns.
                pole.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0f, 0f);
            }
        }
    }

    /** The bell starts a ride on the nearest carousel within 14 blocks. */
    public static boolean ring(ServerPlayer p, Marker bell) {
        ServerLevel w = p.m_284548_();
        // Searches 14 blocks around the bell marker. A bell with no carousel in range does
        // nothing, but its click is still consumed.
        Marker m = nearest(w, bell.m_20182_(), "carousel", 14.0);
        if (m == null) return false;
        long now = w.m_46467_();
        // Ringing counts as watching, and ensure() makes sure ponies and poles exist before the
        // ride begins.
        Carousel c = CAROUSELS.computeIfAbsent(m, Carousel::new);
        c.seen = now;
        ensure(w, c, now);
        if (c.turning(now)) return false;   // already riding
        c.rideStart = now;
        // Starting a ride only sets the two bounds; turn() does the rest on each tick.
        c.rideEnd = now + RIDE_TICKS;
        w.m_8767_(ParticleTypes.f_123758_,
                m.m_20185_(), m.m_20186_() + 5.5, m.m_20189_(), 12, 2.5, 0.3, 2.5, 1.0);
        p.m_5661_(Component.m_237115_(
                        "message.tojisurvival.cottage.carousel")
                .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        return true;
    }

    private static void turn(ServerLevel w, Carousel c, long now) {
        if (!c.turning(now)) {
            // place() runs once at speed 0, so every pony drops back to lift 0.
            if (c.rideStart >= 0) {   // just stopped: ponies settle
                c.rideStart = -1;
                place(c, now);
            }
            return;
        }
        // Because of the 40-tick ramps at each end, a full 432-tick ride covers about 392/160 ≈
        // 2.45 turns.
        c.angle -= speed(c, now) * Math.PI * 2 / TURN_TICKS;
        // t counts ticks since the ride began. For example, t = 150 gives beat 25 % 24 = 1.
        int t = (int) (now - c.rideStart);
        if (t % BEAT == 0) {
            int beat = (t / BEAT) % MELODY.length;
            BlockPos at = c.centre.m_20183_().m_6630_(3);
            // A step of -1 plays no melody note, but the bass or the soft note below still sounds.
            if (MELODY[beat] >= 0)
                w.m_5594_(null, at, SoundEvents.f_12210_.m_203334_(),
                        SoundSource.RECORDS, 1.1f,
                        NoteBlock.m_276981_(MELODY[beat]));
            // bass on every third beat, a soft off-beat note in between
            if (beat % 3 == 0)
                w.m_5594_(null, at, SoundEvents.f_12209_.m_203334_(),
                        SoundSource.RECORDS, 1.0f,
                        NoteBlock.m_276981_(BASS[beat / 3] + 12));
            else
                w.m_5594_(null, at, SoundEvents.f_12211_.m_203334_(),
                        SoundSource.RECORDS, 0.35f,
                        NoteBlock.m_276981_(BASS[beat / 3] + 12));
            // The sparkles share the bass's beats, one every three steps.
            if (beat % 3 == 0)
                w.m_8767_(ParticleTypes.f_123758_,
                        at.m_123341_() + 0.5, at.m_123342_() + 2.2, at.m_123343_() + 0.5,
                        2, 1.5, 0.2, 1.5, 1.0);
        }
        // Runs on every tick of a ride, not just on beats, so movement stays smooth.
        place(c, now);
    }

    private static void stop(Carousel c) {
        // Called only from tick(), just before the carousel leaves CAROUSELS, which is the last
        // place that holds its ponies and poles.
        for (AbstractHorse h : c.ponies) SkyShow.remove(h);
        for (Display.BlockDisplay d : c.poles) SkyShow.remove(d);
    }

    // ===== the weather vane + forecast ====================================

    /** A golden horse and an arrow display, turned together. */
    static final class Vane {
        final Marker m;
        Display.ItemDisplay horse, arrow;
        long seen;
        /**
         * Starts at the marker's yaw. In storms and rain it only grows and is never wrapped.
         */
        float yaw;
        /**
         * Counts 10-tick updates and sets the phase of the calm-weather sway.
         */
        int step;
        Vane(Marker m) { this.m = m; yaw = m.m_146908_(); }
    }

    /**
     * An entry lives while its vane was watched within the last 100 ticks.
     */
    static final Map<Marker, Vane> VANES = new HashMap<>();

    /** Ticks until the next rain; 0 = raining now. */
    static int untilRain(ServerLevel w) {
        ServerLevelData d = (ServerLevelData) w.m_6106_();
        // While it is raining the result is 0, so rainy() is true.
        if (d.m_6533_()) return 0;
        // When d.m_6537_() is positive, that count plus one is returned; otherwise d.m_6531_().
        // For example, 500 gives 501.
        return d.m_6537_() > 0 ? d.m_6537_() + 1 : d.m_6531_();
    }

    static boolean rainy(ServerLevel w) {
        return untilRain(w) <= RAIN_SOON;
    }

    private static Display.ItemDisplay vanePart(ServerLevel w, Vane v, String item) {
        CompoundTag nbt = new CompoundTag();
        CompoundTag it = new CompoundTag();
        it.m_128359_("id", item);
        it.m_128344_("Count", (byte) 1);
        nbt.m_128365_("item", it);
        nbt.m_128359_("item_display", "fixed");
        nbt.m_128365_("transformation", vaneTransform(item, v.yaw));
        // Both parts spawn at the marker with yaw 0. Their direction lives only in the
        // transformation, so turning them later needs nothing but a new transformation tag.
        return SkyShow.display(w, EntityType.f_268643_, v.m.m_20182_(), 0f, nbt);
    }

    private static CompoundTag vaneTransform(String item, float yaw) {
        Quaternionf turn = new Quaternionf().rotateY((float) Math.toRadians(-yaw));
        // Any name ending in "arrow" takes the arrow branch, which is why spin() can pass just
        // "arrow". The arrow is tilted 45° about Z, set slightly low and scaled 1.3; the horse is
        // raised 0.8 and scaled 1.7.
        return item.endsWith("arrow")
                ? SkyShow.transform(new Vector3f(0, -0.05f, 0), turn.rotateZ(-(float) Math.PI / 4), new Vector3f(1.3f))
                : SkyShow.transform(new Vector3f(0, 0.8f, 0), turn, new Vector3f(1.7f));
    }

    /**
     * Recreates missing parts, then every 10 ticks turns the vane: spinning
     * in storms and rain, otherwise swaying around the marker's yaw, wider
     * when rain is near.
     */
    private static void spin(ServerLevel w, Vane v, long now) {
        // Parts are checked every tick, so a removed part comes back on the next tick even between
        // turns.
        if (v.horse == null || v.horse.m_213877_())
            v.horse = vanePart(w, v, "minecraft:golden_horse_armor");
        if (v.arrow == null || v.arrow.m_213877_())
            v.arrow = vanePart(w, v, "minecraft:arrow");
        // Turns are sent every 10 game ticks, which matches the 10-tick interpolation below.
        if (now % 10 != 0) return;
        v.step++;
        // In storms the yaw steps 150° per update, and in rain 75°. Otherwise it is reset each
        // update to the marker's yaw plus a sway of ±22°, or ±70° when rain is within RAIN_SOON.
        // The sway repeats about every 18 updates, which is 180 ticks.
        if (w.m_46470_()) v.yaw += 150;
        else if (w.m_46471_()) v.yaw += 75;
        else v.yaw = v.m.m_146908_() + (float) Math.sin(v.step * 0.35) * (untilRain(w) <= RAIN_SOON ? 70 : 22);
        for (Display.ItemDisplay d : new Display.ItemDisplay[]{v.horse, v.arrow})
            if (d != null) {
                CompoundTag nbt = new CompoundTag();
                // Comparing with v.arrow picks the arrow transform; any other part gets the horse
                // transform.
                nbt.m_128365_("transformation", vaneTransform(d == v.arrow ? "arrow" : "horse", v.yaw));
                nbt.m_128405_("start_interpolation", 0);
                nbt.m_128405_("interpolation_duration", 10);
                SkyShow.set(d, nbt);
            }
    }

    /** The lamp in front of a forecast marker is lit while rain is near. */
    static void lamp(ServerLevel w, Marker m) {
        BlockPos pos = ahead(m);
        BlockState s = w.m_8055_(pos);
        // Does nothing unless the front block is still the lamp.
        if (!s.m_60713_(Blocks.f_50261_)) return;
        boolean lit = rainy(w);
        // The state is only written when it differs, so repeated checks cause no block changes.
        if (s.m_61143_(RedstoneLampBlock.f_55654_) != lit)
            w.m_7731_(pos, s.m_61124_(RedstoneLampBlock.f_55654_, lit), 2);
    }

    /** Ticks as in-game hours, at least 1. */
    static int hours(int ticks) {
        // Rounds to the nearest 1000 ticks. For example, 2400 gives 2, 1499 gives 1, and 400
        // rounds to 0 and is raised to 1.
        return Math.max(1, Math.round(ticks / 1000f));
    }

    public static Component forecast(ServerLevel w) {
        ServerLevelData d = (ServerLevelData) w.m_6106_();
        // While it is raining, storm or rain is chosen and the hour count comes from d.m_6531_().
        if (d.m_6533_())
            return Component.m_237110_("message.tojisurvival.cottage." +
                    (d.m_6534_() ? "storm" : "rain"), hours(d.m_6531_()));
        int t = untilRain(w);
        // rain_soon rounds with hours(), but dry truncates. For example, 5600 ticks reads 5 in the
        // dry message.
        return Component.m_237110_("message.tojisurvival.cottage." +
                        (t <= RAIN_SOON ? "rain_soon" : "dry"),
                t <= RAIN_SOON ? hours(t) : Math.max(1, t / 1000));
    }

    static void forecast(ServerPlayer p, Marker m) {
        ServerLevel w = p.m_284548_();
        // The lamp is refreshed before the message, so the lamp and the text agree.
        lamp(w, m);
        p.m_213846_(forecast(w).m_6881_().m_130940_(ChatFormatting.AQUA));
        w.m_5594_(null, ahead(m), SoundEvents.f_11971_, SoundSource.NEUTRAL, 0.5f, 1.5f);
    }

    // ===== the pony paddock ===============================================

    /** The pony linked to this marker within 24 blocks, if any. */
    static AbstractHorse pony(ServerLevel w, Marker m) {
        String id = m.m_20149_();
        // Looks for live horses within 24 blocks of the marker's box that carry this marker's
        // UUID. If several match, the first one found is used.
        List<AbstractHorse> found = w.m_6443_(AbstractHorse.class,
                m.m_20191_().m_82400_(24), h -> h.m_6084_()
                        && id.equals(h.getPersistentData().m_128461_(PONY)));
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Keeps the pony a foal and brings it back when it strays more than six
     * blocks; once it is gone, a new one is spawned a day later.
     */
    static void stable(ServerLevel w, Marker m) {
        CompoundTag data = m.getPersistentData();
        long now = w.m_46467_();
        AbstractHorse pony = pony(w, m);
        if (pony != null) {
            // Whenever the age has risen above -12000, it is set back to -24000.
            if (pony.m_146764_() > -12000) pony.m_146762_(-PONY_RESPAWN);
            data.m_128473_(GONE);
            // A squared distance over 36 means more than six blocks. While any of the three status
            // checks holds, the pony is not moved.
            if (pony.m_20280_(m) > 36 && !pony.m_20159_()
                    && !pony.m_20160_() && !pony.m_21523_()) {
                w.m_8767_(PINK, pony.m_20185_(), pony.m_20186_() + 0.6, pony.m_20189_(),
                        10, 0.3, 0.3, 0.3, 0);
                pony.m_21573_().m_26573_();
                pony.m_6021_(m.m_20185_(), m.m_20186_(), m.m_20189_());
                w.m_8767_(PINK, m.m_20185_(), m.m_20186_() + 0.6, m.m_20189_(),
                        10, 0.3, 0.3, 0.3, 0);
            }
            return;
        }

        // first sight missing: remember when, then wait out the respawn time
        if (data.m_128471_(SPAWNED)) {
            // The first check that finds the pony missing only records the time.
            if (!data.m_128441_(GONE)) {
                data.m_128356_(GONE, now);
                return;
            }
            else if (now - data.m_128454_(GONE) < PONY_RESPAWN) return;   // still away
        }
        // Reached when no pony was ever spawned or the respawn wait is over. For example, if the
        // pony was found missing at 10,000, the next spawn can happen at 34,000 or later. A failed
        // spawn records nothing, so the next check tries again.
        if (spawnPony(w, m) != null) {
            data.m_128379_(SPAWNED, true);
            data.m_128473_(GONE);
        }
    }

    static AbstractHorse spawnPony(ServerLevel w, Marker m) {
        Horse h = EntityType.f_20457_.m_20615_(w);
        if (h == null) return null;
        h.m_7678_(m.m_20185_(), m.m_20186_(), m.m_20189_(), m.m_146908_(), 0);
        h.m_6518_(w, w.m_6436_(m.m_20183_()), MobSpawnType.STRUCTURE, null, null);
        h.m_146762_(-PONY_RESPAWN);
        // The name is chosen from the hash of the marker's block position, so a paddock at the
        // same spot always gets the same name.
        h.m_6593_(Component.m_237113_(
                PONY_NAMES[Math.floorMod(m.m_20183_().hashCode(), PONY_NAMES.length)])
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        h.m_21530_();
        h.getPersistentData().m_128359_(PONY, m.m_20149_());
        // If adding to the level fails, null is returned and SPAWNED stays unset.
        if (!w.m_7967_(h)) return null;
        w.m_8767_(PINK, h.m_20185_(), h.m_20186_() + 0.8, h.m_20189_(), 20, 0.5, 0.4, 0.5, 0);
        return h;
    }

    // ===== the mailbox ====================================================

    static String json(Component c) {
        // Written book pages are stored as JSON text, so each page component is serialized here.
        return Component.Serializer.m_130703_(c);
    }

    /** A written book with a random horoscope and a random postscript. */
    static ItemStack letter(RandomSource r) {
        ItemStack stack = new ItemStack(Items.f_42615_);
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_("title", "Post van Meidenlife");
        tag.m_128359_("author", "Meidenlife");
        tag.m_128379_("resolved", true);
        ListTag pages = new ListTag();
        // Page one holds the purple opening, then a black horoscope picked at random from
        // HeavenStable.HOROSCOPE.
        pages.add(StringTag.m_129297_(json(Component.m_237113_(LETTER_OPEN + "\n\n")
                .m_130940_(ChatFormatting.DARK_PURPLE)
                .m_7220_(Component.m_237113_(
                        HeavenStable.HOROSCOPE[r.m_188503_(HeavenStable.HOROSCOPE.length)])
                        .m_130940_(ChatFormatting.BLACK)))));
        // Page two holds a random postscript, then the purple signature.
        pages.add(StringTag.m_129297_(json(Component.m_237113_(LETTER_PS[r.m_188503_(LETTER_PS.length)])
                .m_130940_(ChatFormatting.BLACK)
                .m_7220_(Component.m_237113_("\n\n" + LETTER_END)
                        .m_130940_(ChatFormatting.DARK_PURPLE)))));
        tag.m_128365_("pages", pages);
        // The display name is set to non-italic and light purple.
        stack.m_41714_(Component.m_237115_("message.tojisurvival.cottage.letter_title")
                .m_130938_(s -> s.m_131155_(false).m_131140_(ChatFormatting.LIGHT_PURPLE)));
        return stack;
    }

    /** A random small gift sent with the letter. */
    static ItemStack gift(RandomSource r) {
        int roll = r.m_188503_(100);
        // roll runs from 0 to 99, giving weights of 30, 20, 15, 13, 10, 8 and 4 percent in order.
        return roll < 30 ? new ItemStack(Items.f_42572_, 3)
                : roll < 50 ? new ItemStack(Items.f_271209_, 4)
                : roll < 65 ? new ItemStack(Items.f_42410_, 2)
                : roll < 78 ? new ItemStack(Items.f_42677_)
                : roll < 88 ? new ItemStack(Items.f_42501_, 4)
                : roll < 96 ? new ItemStack(Items.f_42502_)
                            : new ItemStack(Items.f_42656_);
    }

    private static void give(ServerPlayer p, ItemStack s) {
        // When the inventory call returns false, the same stack is passed to the player's second
        // call.
        if (!p.m_150109_().m_36054_(s)) p.m_36176_(s, false);
    }

    /** Once a day per player: a letter and a gift. */
    public static boolean mail(ServerPlayer p, Marker m, BlockPos box) {
        ServerLevel w = p.m_284548_();
        // Refusals also play a sound at the box, so an empty mailbox still answers the click.
        if (!firstToday(p, MAIL)) {
            p.m_5661_(Component.m_237115_(
                            "message.tojisurvival.cottage.mail_empty")
                    .m_130940_(ChatFormatting.GRAY), true);
            w.m_5594_(null, box, SoundEvents.f_11724_, SoundSource.BLOCKS, 0.5f, 1.3f);
            return false;
        }
        // The letter and the gift are given separately, so each can fall back on its own.
        give(p, letter(p.m_217043_()));
        give(p, gift(p.m_217043_()));
        w.m_5594_(null, box, SoundEvents.f_11725_, SoundSource.BLOCKS, 0.8f, 1.2f);
        w.m_5594_(null, box, SoundEvents.f_144243_, SoundSource.BLOCKS, 1.2f, 1.5f);
        w.m_8767_(ParticleTypes.f_123750_,
                box.m_123341_() + 0.5, box.m_123342_() + 1.2, box.m_123343_() + 0.5, 6, 0.3, 0.2, 0.3, 0);
        p.m_213846_(Component.m_237115_(
                        "message.tojisurvival.cottage.mail")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        flag(w, m);  // update the flag right away
        return true;
    }

    /**
     * The barrel above the mailbox is open while a player within 16 blocks
     * still has mail waiting today.
     */
    static void flag(ServerLevel w, Marker m) {
        // The flag barrel is one block above the mailbox marker's front block.
        BlockPos pos = ahead(m).m_7494_();
        BlockState s = w.m_8055_(pos);
        if (!s.m_60713_(Blocks.f_50618_)) return;
        boolean waiting = false;
        for (ServerPlayer p : w.m_6907_())
            if (!p.m_5833_() && p.m_20280_(m) < 256 && !usedToday(p, MAIL))
                waiting = true;
        // The state is only written on change.
        if (s.m_61143_(BarrelBlock.f_49043_) != waiting)
            w.m_7731_(pos, s.m_61124_(BarrelBlock.f_49043_, waiting), 2);
        if (waiting)
            w.m_8767_(PINK, pos.m_123341_() + 0.5, pos.m_123342_() + 1.1,
                    pos.m_123343_() + 0.5, 3, 0.2, 0.1, 0.2, 0);
    }

    // ===== the bath =======================================================

    /** Game time each player was last seen in a bath, to limit the message. */
    private static final Map<UUID, Long> BATHED =
            new HashMap<>();

    /** Regeneration for everyone in the bath; the message only on arrival. */
    static void bath(ServerLevel w, Marker m, long now) {
        // A box 2 wide, 2 deep and 2.6 high, from 0.6 below the marker to 2 above it.
        AABB box = new AABB(m.m_20185_() - 1, m.m_20186_() - 0.6, m.m_20189_() - 1,
                m.m_20185_() + 1, m.m_20186_() + 2, m.m_20189_() + 1);
        boolean anyone = false;
        for (LivingEntity e : w.m_6443_(LivingEntity.class, box,
                LivingEntity::m_6084_)) {
            anyone = true;
            // The effect lasts 60 ticks and is renewed on each 10-tick check, so it never runs out
            // while the bath stays watched and occupied.
            e.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, true, true));
            if (e instanceof ServerPlayer p) {
                // put returns the previous time. Since a bather's time is refreshed every 10
                // ticks, the message shows only on a first bath or after more than 100 ticks away;
                // for example, last seen at 1000 and back at 1110.
                Long last = BATHED.put(p.m_20148_(), now);
                if (last == null || now - last > 100)
                    p.m_5661_(Component.m_237115_(
                                    "message.tojisurvival.cottage.bath")
                            .m_130940_(ChatFormatting.AQUA), true);
            }
        }
        w.m_8767_(ParticleTypes.f_123772_,
                m.m_20185_(), m.m_20186_() + 1.05, m.m_20189_(),
                anyone ? 10 : 3,
                0.55, 0.05, 0.55, 0.02);
        if (anyone)
            w.m_8767_(ParticleTypes.f_123769_,
                    m.m_20185_(), m.m_20186_() + 1.1, m.m_20189_(),
                    8, 0.5, 0.1, 0.5, 0);
    }

    // ===== ticks + teardown ===============================================

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Runs once per server tick, at the END phase only.
        if (e.phase != TickEvent.Phase.END) return;
        // Returns early when nothing is tracked, so idle servers skip all the work below.
        if (MARKERS.isEmpty() && CAROUSELS.isEmpty() && VANES.isEmpty() && PUFFS.isEmpty()) return;
        int t = e.getServer().m_129921_();
        // markers are checked every 10 ticks, staggered by kind
        if (t % 10 == 4) {
            // Iterates over a copy, so any change to MARKERS during the pass cannot disturb the
            // loop.
            for (Marker m : List.copyOf(MARKERS)) {
                if (!m.m_6084_() || !(m.m_9236_() instanceof ServerLevel w)) continue;
                long now = w.m_46467_();
                switch (kind(m)) {
                    case "bath" -> {
                        if (watched(w, m.m_20182_(), 24)) bath(w, m, now);
                    }
                    case "carousel" -> {
                        // t % 20 == 4 is true on every other marker pass. pony and mailbox use the
                        // same trick for every 100 and every 40 ticks.
                        if (t % 20 == 4 && watched(w, m.m_20182_(), 40)) {
                            Carousel c = CAROUSELS.computeIfAbsent(m, Carousel::new);
                            c.seen = now;
                            ensure(w, c, now);
                        }
                    }
                    case "vane" -> {
                        // Only stamps seen here; the vane loop below does the turning and the
                        // cleanup.
                        if (watched(w, m.m_20182_(), 64))
                            VANES.computeIfAbsent(m, Vane::new).seen = now;
                    }
                    case "forecast" -> {
                        // The forecast lamp does not depend on nearby players, only on the level
                        // check at the marker.
                        if (t % 20 == 4 && w.m_143340_(m.m_20183_())) lamp(w, m);
                    }
                    case "pony" -> {
                        if (t % 100 == 4 && watched(w, m.m_20182_(), 48)) stable(w, m);
                    }
                    case "mailbox" -> {
                        if (t % 40 == 4 && watched(w, m.m_20182_(), 24)) flag(w, m);
                    }
                    default -> { }
                }
            }
        }
        // carousels, vanes and puffs move every tick
        Iterator<Map.Entry<Marker, Carousel>> it = CAROUSELS.entrySet().iterator();
        while (it.hasNext()) {
            Carousel c = it.next().getValue();
            // Drops a carousel whose centre is dead, is not in a server level, or has been unseen
            // for over 200 ticks. A watched carousel is refreshed every 20 ticks, so it does not
            // expire.
            if (!c.centre.m_6084_() || !(c.centre.m_9236_() instanceof ServerLevel w)
                    || w.m_46467_() - c.seen > 200) {
                stop(c);   // unwatched too long: remove ponies and poles
                it.remove();
                continue;
            }
            // Each carousel uses its own level's game time.
            turn(w, c, w.m_46467_());
        }
        Iterator<Map.Entry<Marker, Vane>> it2 = VANES.entrySet().iterator();
        while (it2.hasNext()) {
            Vane v = it2.next().getValue();
            // The 100-tick limit is well above the 10-tick refresh, so a watched vane is kept.
            if (!v.m.m_6084_() || !(v.m.m_9236_() instanceof ServerLevel w)
                    || w.m_46467_() - v.seen > 100) {
                SkyShow.remove(v.horse);
                SkyShow.remove(v.arrow);
                it2.remove();
                continue;
            }
            spin(w, v, w.m_46467_());
        }
        // Iterates over a copy because entries are removed from PUFFS inside the loop.
        for (Puff p : List.copyOf(PUFFS)) {
            if (p.d.m_213877_()) { PUFFS.remove(p); continue; }
            // Each puff is timed against its own level's game time, which matches its born value.
            drift(p, p.d.m_9236_().m_46467_());
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // Only static state is cleared, so nothing carries over to the next server start in the
        // same process. Spawned entities are left alone.
        MARKERS.clear();
        CAROUSELS.clear();
        VANES.clear();
        PUFFS.clear();
        CLOUD_READY.clear();
        BATHED.clear();
    }
}
