/*
 * Keeps one Sky of display entities above each fountain marker while the sky-show conditions hold
 * and a player is in range, and removes it otherwise. The server tick handler drives all of it:
 * every tick it advances in-flight meteors, and once every 20 ticks (tick count mod 20 equals 11)
 * it visits each marker, draws a Sky that is missing or broken, greets nearby players, twinkles
 * stars and schedules meteors. SKIES and METEORS are static collections shared across ticks and
 * emptied when the server stops, and every star, bar and meteor entity is spawned, changed and
 * removed through SkyShow.
 */
package nl.dorranor.toji.village;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Night-sky constellation drawn from display entities above each heaven-stable fountain marker,
 * with twinkling stars and occasional meteors.
 *
 * Layout (local coords at u right/v up, 0.75 units per star): Pegasus square Alpheratz →
 * Scheat → Markab → Algenib → Alpheratz, head Homam–Biham toward Enif, Matar and Pi off Scheat;
 * the stripe Mu–Lambda–Iota–Kappa; wing strokes from Markab through Vleugul (pink).
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class StarSky {

    /**
     * Persisted player-data key holding the day number on which that player was last greeted.
     */
    public static final String NIGHT = "TojiStarsNight";
    /**
     * Player-data key holding the level time at which that player last got the spoken wish line.
     */
    public static final String WISH = "TojiStarWish";

    /**
     * u and v are layout coordinates multiplied by SCALE in at(); mag sets the glyph size through
     * size(), and color is handed to the glyph.
     */
    record Star(String name, float u, float v, float mag, int color) {}

    /**
     * Order matters: LINES, twinkle and the wing test in draw all use indices into this array, and
     * indices 13 to 15 are the pink wing stars.
     */
    static final Star[] STARS = {
            new Star("Alpheratz", -16.1f, 4.1f, 2.1f, 0xD6E4FF),
            new Star("Scheat", -0.9f, 5.1f, 2.4f, 0xFFB38A),
            new Star("Markab", -1.1f, 18.0f, 2.5f, 0xCFE0FF),
            new Star("Algenib", -17.2f, 18.0f, 2.8f, 0xC6D8FF),
            new Star("Homam", 4.4f, 22.4f, 3.4f, 0xF4F6FF),
            new Star("Biham", 11.7f, 27.0f, 3.5f, 0xF4F6FF),
            new Star("Enif", 17.8f, 23.3f, 2.4f, 0xFFC58A),
            new Star("Matar", 3.9f, 3.0f, 2.9f, 0xFFF4D6),
            new Star("Pi Pegasi", 11.7f, 0.0f, 4.3f, 0xF4F6FF),
            new Star("Mu Pegasi", 2.4f, 8.6f, 3.5f, 0xFFF0DD),
            new Star("Lambda Pegasi", 3.1f, 9.6f, 3.9f, 0xFFF4D6),
            new Star("Iota Pegasi", 12.4f, 7.9f, 3.8f, 0xF4F6FF),
            new Star("Kappa Pegasi", 17.8f, 7.6f, 4.1f, 0xF4F6FF),
            new Star("Vleugul", -6.0f, 25.5f, 2.6f, 0xFF7FCF),
            new Star("Vleugul punt", -12.5f, 31.0f, 3.0f, 0xFF9AD8),
            new Star("Vleugul veer", -2.0f, 31.5f, 3.2f, 0xFFB0E0),
    };

    /** Index pairs into STARS joined by bars; pairs ending at index 13 or higher are wing strokes. */
    static final int[][] LINES = {
            {0, 1}, {1, 2}, {2, 3}, {3, 0},
            {2, 4}, {4, 5}, {5, 6}, {1, 7},
            {7, 8}, {1, 9}, {9, 10}, {10, 11}, {11, 12},
            {2, 13}, {13, 14}, {13, 15},
    };

    /**
     * Multiplies every u and v; Alpheratz at u -16.1 sits 12.075 blocks to the negative right of
     * the marker.
     */
    static final float SCALE = 0.75f;
    /** How high the sky plane sits above the marker. */
    static final float BASE = 24f;

    /**
     * stars holds one display per STARS entry, in order, when every spawn succeeded, and lines one
     * per LINES pair; dim holds the star indices shrunk on the last beat, and nextMeteor is the
     * level time at which the next meteor may fall.
     */
    private static final class Sky {
        final List<Display> stars = new ArrayList<>();
        final List<Display> lines = new ArrayList<>();
        final Set<Integer> dim = new HashSet<>();
        long nextMeteor;
    }

    /**
     * born is the level time of the spawn; move is the offset the streak slides by, 24 blocks
     * along its direction.
     */
    private static final class Meteor {
        Display d;
        long born;
        Vec3 move;
    }

    /**
     * SKIES is keyed by marker entity; METEORS holds streaks from every marker and level together.
     */
    private static final Map<Marker, Sky> SKIES = new HashMap<>();
    private static final List<Meteor> METEORS = new ArrayList<>();

    private StarSky() {}

    /** Night is day time 13000 up to 23000. */
    public static boolean night(ServerLevel level) {
        // Taking the value mod 24000 makes the window repeat each day, so 37000 counts as 13000
        // and is night.
        long t = level.m_46468_() % 24000L;
        return t >= 13000 && t < 23000;
    }

    /** The sky-show condition: sky light, no ceiling, night and not raining. */
    public static boolean clear(ServerLevel level) {
        return level.m_6042_().f_223549_()
                && !level.m_6042_().f_63856_()
                && night(level)
                && !level.m_46471_();
    }

    /** Unit horizontal direction from the marker's yaw. */
    static Vec3 gate(Marker marker) {
        // Adding 90 degrees and multiplying by 0.017453292 (pi/180) turns the yaw into radians;
        // the resulting vector has zero y.
        float yaw = (90f + marker.m_146908_()) * 0.017453292F;
        return new Vec3(-Mth.m_14031_(yaw), 0.0, Mth.m_14089_(yaw));
    }

    /** Horizontal direction perpendicular to the gate direction. */
    static Vec3 right(Marker marker) {
        Vec3 g = gate(marker);
        // Taking (z, 0, -x) turns the gate vector a quarter turn in the horizontal plane, so it
        // keeps unit length and lies at right angles to it.
        return new Vec3(g.f_82481_, 0.0, -g.f_82479_);
    }

    /**
     * Offsets the marker position by u*SCALE along right() and lifts it by BASE + v*SCALE; Scheat
     * at (-0.9, 5.1) lands 0.675 blocks along negative right and 27.825 blocks up, so the gate
     * direction faces the plane.
     */
    static Vec3 at(Marker marker, float u, float v) {
        return marker.m_20182_().m_82549_(right(marker).m_82490_(u * SCALE))
                .m_82520_(0.0, BASE + v * SCALE, 0.0);
    }

    /**
     * With every spawn successful a full sky counts 16 stars plus 16 bars, 32; a marker without a
     * Sky counts 0.
     */
    public static int shown(Marker marker) {
        Sky sky = SKIES.get(marker);
        return sky == null ? 0 : sky.stars.size() + sky.lines.size();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Handles only the END phase, so each server tick does this work once.
        if (event.phase != TickEvent.Phase.END) return;
        long t = event.getServer().m_129921_();
        // Meteors advance every tick, not just on the 20-tick beat, because meteors() must act at
        // exactly age 1 and then at age 17.
        if (!METEORS.isEmpty()) meteors();
        if (t % 20 != 11L) return;

        for (Marker marker : HeavenStable.fountainMarkers()) {
            Sky sky = SKIES.get(marker);
            // Wanted only while the marker is alive in a server level that passes its check on the
            // marker's block position, clear() holds, and at least one player stands in the marker
            // box grown by 160, 128, 160.
            boolean want = marker.m_6084_()
                    && marker.m_9236_() instanceof ServerLevel level
                    && level.m_143340_(marker.m_20183_())
                    && clear(level)
                    && !level.m_6443_(Player.class,
                            marker.m_20191_().m_82377_(160.0, 128.0, 160.0), p -> true).isEmpty();
            // Removing the entities and the entry means the next wanted beat draws a fresh sky.
            if (!want) {
                if (sky != null) {
                    take(sky);
                    SKIES.remove(marker);
                }
                continue;
            }
            var level = (ServerLevel) marker.m_9236_();
            // A Sky with any removed display is replaced whole; the old one is taken down first so
            // no duplicate entities stay behind.
            if (sky == null || broken(sky)) {
                if (sky != null) take(sky);
                sky = draw(level, marker);
                SKIES.put(marker, sky);
            }
            // Runs on each beat; greet itself keeps to one greeting per player per day.
            greet(level, marker);
            twinkle(sky, level);
            // After the first meteor scheduled by draw, later ones come 1200 plus a random amount
            // under 2400 ticks apart, so 1200 to 3599 ticks.
            if (level.m_46467_() >= sky.nextMeteor) {
                meteor(level, marker);
                sky.nextMeteor = level.m_46467_() + 1200 + level.f_46441_.m_188503_(2400);
            }
        }

        // sweep skies whose marker is gone
        for (Marker marker : List.copyOf(SKIES.keySet())) {
            // Copying the key set lets entries go while looping; this catches dead markers that
            // the loop above did not visit.
            if (!marker.m_6084_()) take(SKIES.remove(marker));
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Only the static collections are emptied, so a later server start in the same process
        // begins with no skies or meteors.
        SKIES.clear();
        METEORS.clear();
    }

    static boolean broken(Sky sky) {
        for (Display d : sky.stars) if (d.m_213877_()) return true;
        for (Display d : sky.lines) if (d.m_213877_()) return true;
        return false;
    }

    /**
     * Accepts null so a map removal result can be passed in directly.
     */
    static void take(Sky sky) {
        if (sky == null) return;
        sky.stars.forEach(SkyShow::remove);
        sky.lines.forEach(SkyShow::remove);
    }

    /** size from magnitude — brighter reads bigger (mag 2 gives 8.0). */
    static float size(Star star) {
        // Linear in magnitude: mag 2.0 gives 8.0, Pi Pegasi at 4.3 gives 8.0 - 3.45 = 4.55.
        return 8.0f - 1.5f * (star.mag() - 2.0f);
    }

    /**
     * Spawns one text display per star, then one block-display bar per LINES pair; a spawn that
     * returns null is skipped, leaving the lists short, which twinkle checks for.
     */
    static Sky draw(ServerLevel level, Marker marker) {
        Sky sky = new Sky();
        for (Star s : STARS) {
            CompoundTag nbt = SkyShow.glyph("\u2726", s.color(), size(s));
            // twinkle rescales slide smoothly
            nbt.m_128405_("interpolation_duration", 10);
            Display.TextDisplay d = SkyShow.display(level, EntityType.f_268607_,
                    at(marker, s.u(), s.v()), 0f, nbt);
            if (d != null) sky.stars.add(d);
        }
        for (int[] l : LINES) {
            Star starA = STARS[l[0]];
            Star starB = STARS[l[1]];
            // The wing test looks only at the end index, so Markab to Vleugul, Vleugul to its tip
            // and Vleugul to its feather are pink.
            boolean wing = l[1] >= 13;
            // inset 0.9 units from each endpoint so the bars show gaps
            Vec3 from = at(marker, starA.u(), starA.v());
            Vec3 to = at(marker, starB.u(), starB.v());
            // Bar ends are relative to from, where the entity stands; Algenib to Alpheratz spans
            // about 10.46 blocks, so the bar is about 8.66 long.
            Vec3 dir = to.m_82546_(from).m_82541_();
            Vec3 start = dir.m_82490_(0.9);
            Vec3 end = to.m_82546_(from).m_82546_(dir.m_82490_(0.9));
            CompoundTag nbt = new CompoundTag();
            nbt.m_128365_("block_state", SkyShow.block(wing ? "minecraft:pink_concrete" : "minecraft:white_concrete"));
            // Wing bars get brightness 13 where the other bars get 10.
            nbt.m_128365_("brightness", SkyShow.light(wing ? 13 : 10, wing ? 13 : 10));
            nbt.m_128350_("view_range", 4.0f);
            nbt.m_128365_("transformation", SkyShow.bar(start, end, 0.13));
            Display.BlockDisplay d = SkyShow.display(level, EntityType.f_268573_, from, 0f, nbt);
            if (d != null) sky.lines.add(d);
        }
        // The first meteor of a new sky falls 400 to 1599 ticks after it is drawn.
        sky.nextMeteor = level.m_46467_() + 400 + level.f_46441_.m_188503_(1200);
        return sky;
    }

    /** Restores last beat's dimmed stars and dims up to two others by shrinking them. */
    static void twinkle(Sky sky, ServerLevel level) {
        // If any star failed to spawn, indices into stars no longer line up with STARS, so no
        // twinkling is done.
        if (sky.stars.size() != STARS.length) return;
        // Stars restored this beat can't be dimmed again in it, so each dim lasts one 20-tick
        // beat; two equal random picks leave only one star dimmed.
        List<Integer> restore = new ArrayList<>(sky.dim);
        sky.dim.clear();
        for (int i : restore) scale(sky.stars.get(i), size(STARS[i]));
        for (int k = 0; k < 2; k++) {
            int i = level.f_46441_.m_188503_(STARS.length);
            if (!restore.contains(i) && sky.dim.add(i)) {
                // Shrinks to 60 percent, so a size-8.0 star drops to 4.8.
                scale(sky.stars.get(i), size(STARS[i]) * 0.6f);
            }
        }
    }

    private static void scale(Display d, float s) {
        CompoundTag nbt = new CompoundTag();
        // the translation follows the scale to keep the glyph centred
        nbt.m_128365_("transformation", SkyShow.transform(0f, -0.11f * s, 0f, s, s, s));
        // Restarting interpolation at 0 makes the size change glide over the 10-tick duration set
        // in draw; at scale 8 the glyph is moved down 0.88.
        nbt.m_128405_("start_interpolation", 0);
        SkyShow.set(d, nbt);
    }

    /** Once per Minecraft day, greets each player near the marker. */
    static void greet(ServerLevel level, Marker marker) {
        // floorDiv keeps a negative time in the day before, not day 0; this greeting box of 48,
        // 40, 48 is smaller than the 160-block presence box.
        long day = Math.floorDiv(level.m_46468_(), 24000L);
        for (var player : level.m_45976_(ServerPlayer.class,
                marker.m_20191_().m_82377_(48.0, 40.0, 48.0))) {
            CompoundTag root = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
            // A player already greeted with this day's number is skipped, so the line comes once
            // per day.
            if (root.m_128441_(NIGHT) && root.m_128454_(NIGHT) == day) continue;
            root.m_128356_(NIGHT, day);
            // Putting root back under the persisted key stores the day even when root was not
            // already kept there.
            player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, root);
            MeidenlifeQuest.say(player,
                    "Kijk omhoog, stervelingg! dat is mijn sterrenbeeld de Grote Poenie. de vleuguls heb ik er zelf bij getekent, die waren vergete.");
        }
    }

    /** A meteor streaks across the sky; players close by get luck and a wish message. */
    static void meteor(ServerLevel level, Marker marker) {
        Vec3 rightDir = right(marker);
        Vec3 gateDir = gate(marker);
        RandomSource rnd = level.f_46441_;
        // Starts 14 blocks either way along right, 6 either way along gate and 36 to 48 blocks
        // above the marker.
        Vec3 from = marker.m_20182_()
                .m_82549_(rightDir.m_82490_(-14.0 + rnd.m_188500_() * 28.0))
                .m_82549_(gateDir.m_82490_(-6.0 + rnd.m_188500_() * 12.0))
                .m_82520_(0.0, 36.0 + rnd.m_188500_() * 12.0, 0.0);
        // Heads left or right at random, drops 0.42 per unit sideways, drifts up to 0.3 along
        // gate, then is normalised to unit length.
        Vec3 dir = rightDir.m_82490_(rnd.m_188499_() ? 1.0 : -1.0)
                .m_82520_(0.0, -0.42, 0.0)
                .m_82549_(gateDir.m_82490_(rnd.m_188500_() * 0.6 - 0.3))
                .m_82541_();
        CompoundTag nbt = new CompoundTag();
        nbt.m_128365_("block_state", SkyShow.block("minecraft:white_concrete"));
        nbt.m_128365_("brightness", SkyShow.light(15, 15));
        nbt.m_128350_("view_range", 4.0f);
        // The bar runs from the entity origin 4.5 blocks backward along dir, a tail trailing the
        // head.
        nbt.m_128365_("transformation", SkyShow.bar(Vec3.f_82478_, dir.m_82490_(-4.5), 0.16));
        // The slide set in meteors() at age 1 plays out over these 14 ticks, before removal at age
        // 17.
        nbt.m_128405_("interpolation_duration", 14);
        Display.BlockDisplay d = SkyShow.display(level, EntityType.f_268573_, from, 0f, nbt);
        if (d != null) {
            Meteor meteor = new Meteor();
            meteor.d = d;
            meteor.born = level.m_46467_();
            meteor.move = dir.m_82490_(24.0);
            METEORS.add(meteor);
        }
        // particle trail along the streak
        for (var p : level.m_6443_(ServerPlayer.class,
                marker.m_20191_().m_82377_(160.0, 128.0, 160.0), q -> true)) {
            // Twelve particles 2 blocks apart cover 22 blocks of the path, sent to each player in
            // the 160-block box.
            for (int i = 0; i < 12; i++) {
                Vec3 at = from.m_82549_(dir.m_82490_(i * 2.0));
                level.m_8624_(p, ParticleTypes.f_123815_, true, at.f_82479_, at.f_82480_, at.f_82481_, 0,
                        dir.f_82479_, dir.f_82480_, dir.f_82481_, 0.08);
            }
        }
        // Only players in the smaller 40, 32, 40 box get the effect for 2400 ticks, the message
        // and the sound.
        for (var player : level.m_45976_(ServerPlayer.class,
                marker.m_20191_().m_82377_(40.0, 32.0, 40.0))) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 2400, 0));
            player.m_5661_(Component.m_237115_("message.tojisurvival.star_sky.wish")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
            player.m_6330_(SoundEvents.f_144243_, SoundSource.AMBIENT, 1.0f, 1.8f);
            // at most one spoken line per 12000 ticks
            CompoundTag data = player.getPersistentData();
            // Effect, message and sound above are given for every meteor; only the spoken line
            // waits out the window, and the stored time moves only when it is spoken.
            if (data.m_128441_(WISH) && level.m_46467_() - data.m_128454_(WISH) <= 12000L) continue;
            data.m_128356_(WISH, level.m_46467_());
            MeidenlifeQuest.say(player,
                    "Een vallende ster!! snel een wens doen, stervelingg. ik wens altijd meer poenies.");
        }
    }

    /** Moves in-flight meteors one tick after spawning and removes them once their flight is over. */
    private static void meteors() {
        // Called every tick while METEORS is non-empty; the iterator allows removal mid-loop.
        Iterator<Meteor> it = METEORS.iterator();
        while (it.hasNext()) {
            Meteor meteor = it.next();
            // A display no longer in a server level, or already removed elsewhere, is just dropped
            // from the list.
            if (!(meteor.d.m_9236_() instanceof ServerLevel level) || meteor.d.m_213877_()) {
                it.remove();
                continue;
            }
            long age = level.m_46467_() - meteor.born;
            // The transformation set at spawn can't animate, so one tick later the bar is moved by
            // move with interpolation restarted, giving the 14-tick slide.
            if (age == 1) {
                CompoundTag nbt = new CompoundTag();
                Vec3 dir = meteor.move.m_82541_();
                nbt.m_128365_("transformation", SkyShow.bar(meteor.move, meteor.move.m_82549_(dir.m_82490_(-4.5)), 0.16));
                nbt.m_128405_("start_interpolation", 0);
                SkyShow.set(meteor.d, nbt);
            } else if (age >= 17 || age < 0) {
                SkyShow.remove(meteor.d);
                it.remove();
            }
        }
    }
}
