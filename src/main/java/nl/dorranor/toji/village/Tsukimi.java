/*
 * Runs a full-moon festival around marker entities tagged "TojiOmikuji": the join and leave
 * handlers keep MARKERS and the per-marker Temple map in step, and the server tick drives the
 * rest. Once a second (tick count mod 20 equal to 7), each live marker with a player nearby is
 * scanned for open water, banks and a bell until the scan succeeds or gives up. It is then
 * celebrated with floating lanterns, a rabbit, rockets and bell strikes, and a once-per-day
 * blessing for nearby players. Lanterns advance every tick through a three-stage interpolation,
 * and all static state is cleared when the server stops.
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
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Full-moon festival at temples: rising lanterns, a moon rabbit, midnight fireworks and bell, and a blessing for nearby players. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class Tsukimi {
    /**
     * Key in the player's persisted data holding the day number of the last blessing; bless skips
     * a player whose stored value equals the current day.
     */
    public static final String BLESSED = "TojiTsukimiNight";
    /**
     * lanterns() starts the rise at age 3 and the burn at 3 + RISE = 563, and removes the display
     * at 3 + RISE + BURN + 2 = 605 ticks.
     */
    public static final int RISE = 560; // 28 seconds up.
    public static final int BURN = 40;  // two seconds to shrink away.
    /**
     * RGB colours drawn at random for firework explosions and fades.
     */
    static final int[] COLORS = {0xF38BAA, 0xFF5FA2, 0xFFC83A, 0xFFFFFF, 0xE03A3A, 0xC8A2FF, 0xFFE6F2};

    /**
     * Cached scan results and festival state for one marker; rung holds the last bell-strike key
     * (day * 4 + slot), starting at -1 so the first slot of day 0 can still ring.
     */
    static final class Temple {
        BlockPos bell; final List<BlockPos> water = new ArrayList<>(), bank = new ArrayList<>();
        boolean scanned; int tries; Rabbit rabbit; long rung = -1;
    }
    /**
     * born is the server tick of creation; stage runs 0, 1, 2; dx, up and dz are the drift chosen
     * when the rise starts.
     */
    private static final class Lantern { Display d; long born; int stage; float dx, up, dz; }
    /**
     * MARKERS holds only tagged markers, while TEMPLES entries are created lazily by tick and
     * removed when their marker leaves.
     */
    private static final Set<Marker> MARKERS = new HashSet<>(); private static final Map<Marker, Temple> TEMPLES = new HashMap<>();
    private static final List<Lantern> LANTERNS = new ArrayList<>();

    /**
     * Only server-side markers carrying the TojiOmikuji tag are tracked.
     */
    @SubscribeEvent public static void joined(EntityJoinLevelEvent e) { if (!e.getLevel().m_5776_() && e.getEntity() instanceof Marker m && m.getPersistentData().m_128441_("TojiOmikuji")) MARKERS.add(m); }
    /**
     * Dropping the Temple also despawns its rabbit, so a marker that leaves mid-festival leaves no
     * rabbit behind.
     */
    @SubscribeEvent public static void left(EntityLeaveLevelEvent e) { if (!e.getLevel().m_5776_() && e.getEntity() instanceof Marker m) { MARKERS.remove(m); Temple t = TEMPLES.remove(m); if (t != null) SkyShow.remove(t.rabbit); } }
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { MARKERS.clear(); TEMPLES.clear(); LANTERNS.clear(); }

    public static boolean fullMoon(ServerLevel w) { return w.m_6042_().f_223549_() && !w.m_6042_().f_63856_() && w.m_46941_() == 0; }
    /**
     * Time of day is the day time mod 24000; for example 48500 gives 500, which is outside the
     * 13000 to 22999 window.
     */
    public static boolean festival(ServerLevel w) { long t = w.m_46468_() % 24000L; return fullMoon(w) && t >= 13000 && t < 23000; }
    /**
     * A 600-tick window from 17800 to 18399; it ignores the moon, so callers combine it with
     * festival.
     */
    static boolean midnight(ServerLevel w) { long t = w.m_46468_() % 24000L; return t >= 17800 && t < 18400; }
    public static Temple temple(Marker m) { return TEMPLES.get(m); }
    public static List<Marker> markers() { return List.copyOf(MARKERS); }
    public static int lanterns() { return LANTERNS.size(); }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        // Lanterns animate every tick; the marker work below runs only once every 20 ticks.
        if (!LANTERNS.isEmpty()) lanterns(e.getServer().m_129921_());
        if (e.getServer().m_129921_() % 20 != 7) return;
        // Iterates a copy because the join and leave handlers change MARKERS.
        for (Marker m : List.copyOf(MARKERS)) {
            // Skips dead markers, markers outside a ServerLevel, and markers failing the level's
            // position check.
            if (!m.m_6084_() || !(m.m_9236_() instanceof ServerLevel w) || !w.m_143340_(m.m_20183_())) continue;
            Temple t = TEMPLES.computeIfAbsent(m, k -> new Temple());
            // Any player within 96 blocks horizontally and 64 vertically counts, with no filter.
            boolean near = !w.m_6443_(Player.class, m.m_20191_().m_82377_(96, 64, 96), p -> true).isEmpty();
            // Once the festival ends or no player is near, a present rabbit is sent home; the scan
            // result is kept for later nights.
            if (festival(w) && near) { if (!t.scanned) scan(w, m, t); celebrate(w, m, t); }
            else if (t.rabbit != null) goHome(w, t);
        }
    }

    /**
     * Sweeps an 89 by 89 column square around the marker, recording water cells in the five layers
     * below it and a bell position 8 to 28 blocks above. Repeated calls clear the previous results
     * first.
     */
    static void scan(ServerLevel w, Marker m, Temple t) {
        BlockPos c = m.m_20183_(); t.water.clear(); t.bank.clear(); t.bell = null; BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = -44; x <= 44; x++) for (int z = -44; z <= 44; z++) {
            // Columns whose position isn't loaded are skipped.
            p.m_122178_(c.m_123341_() + x, c.m_123342_(), c.m_123343_() + z); if (!w.m_46749_(p)) continue;
            for (int y = -5; y <= -1; y++) {
                p.m_122178_(c.m_123341_()+x, c.m_123342_()+y, c.m_123343_()+z); BlockState s = w.m_8055_(p);
                // p is reused for every cell, so m_7949_ stores a fixed copy; adding p itself
                // would leave every entry pointing at the last position.
                if (s.m_60713_(Blocks.f_49990_) && s.m_60819_().m_76170_() && w.m_8055_(p.m_7494_()).m_60795_() && w.m_45527_(p.m_7494_())) t.water.add(p.m_7949_());
                else if ((s.m_204336_(BlockTags.f_144274_) || s.m_60713_(Blocks.f_152544_)) && w.m_8055_(p.m_7494_()).m_60795_() && w.m_8055_(p.m_6630_(2)).m_60795_() && touchesWater(w, p)) t.bank.add(p.m_7949_());
            }
            for (int y = 8; y <= 28; y++) {
                p.m_122178_(c.m_123341_()+x, c.m_123342_()+y, c.m_123343_()+z);
                // The candidate with the smallest squared distance to the marker wins.
                if (w.m_8055_(p).m_60713_(Blocks.f_50680_) && w.m_8055_(p.m_6630_(7)).m_60713_(Blocks.f_152587_) && (t.bell == null || p.m_123331_(c) < t.bell.m_123331_(c))) t.bell = p.m_7949_();
            }
        }
        // Trims candidates more than 34 blocks horizontally from the bell; water 30 east and 20
        // south of it gives hypot 36.06 and is dropped.
        if (t.bell != null) { BlockPos bell = t.bell; t.water.removeIf(at -> Math.hypot(at.m_123341_()-bell.m_123341_(), at.m_123343_()-bell.m_123343_()) > 34); t.bank.removeIf(at -> Math.hypot(at.m_123341_()-bell.m_123341_(), at.m_123343_()-bell.m_123343_()) > 34); }
        // tries increments only when the first test fails; a site with 5 water cells is rescanned
        // on five passes, then kept as it is.
        t.scanned = (t.water.size() >= 8 && t.bell != null) || ++t.tries >= 5;
    }

    private static boolean touchesWater(ServerLevel w, BlockPos p) { for (Direction d : Direction.Plane.HORIZONTAL) if (w.m_8055_(p.m_121945_(d)).m_60713_(Blocks.f_49990_)) return true; return false; }

    static void celebrate(ServerLevel w, Marker m, Temple t) {
        RandomSource r = w.f_46441_;
        // One lantern per pass, or two with a one-in-three chance.
        if (!t.water.isEmpty()) for (int i = r.m_188503_(3) == 0 ? 2 : 1; i > 0; i--) lantern(w, t.water.get(r.m_188503_(t.water.size())), r);
        // A missing or removed rabbit is replaced on a random bank; if spawning fails, the next
        // pass retries.
        if ((t.rabbit == null || t.rabbit.m_213877_()) && !t.bank.isEmpty()) t.rabbit = rabbit(w, t.bank.get(r.m_188503_(t.bank.size())));
        if (t.bell != null && midnight(w)) {
            // Rockets launch from eight blocks above the bell, jittered by Gaussian offsets scaled
            // by 0.6.
            BlockPos spire = t.bell.m_6630_(8);
            for (int i = r.m_188503_(3) == 0 ? 2 : 1; i > 0; i--) firework(w, spire.m_123341_() + .5 + r.m_188583_() * .6, spire.m_123342_() + .5, spire.m_123343_() + .5 + r.m_188583_() * .6, r);
            long day = Math.floorDiv(w.m_46468_(), 24000L), tod = w.m_46468_() % 24000L;
            // slot (tod - 18000) / 20 is 0, 1 or 2 in the 60-tick window, so the bell rings at
            // most three times a night; day 5 at 18027 gives key 21, which rings once and then
            // blocks repeats.
            if (tod >= 18000 && tod < 18060 && w.m_8055_(t.bell).m_60734_() instanceof BellBlock bell && t.rung < day * 4 + (tod - 18000) / 20) { t.rung = day * 4 + (tod - 18000) / 20; bell.m_49712_(w, t.bell, Direction.NORTH); }
        }
        bless(w, m);
    }

    static void lantern(ServerLevel w, BlockPos water, RandomSource r) {
        // 7 in 10 lanterns use shroomlight, and the rest split evenly between the two froglights.
        CompoundTag nbt = new CompoundTag(); nbt.m_128365_("block_state", SkyShow.block(r.m_188503_(10) < 7 ? "minecraft:shroomlight" : r.m_188499_() ? "minecraft:pearlescent_froglight" : "minecraft:ochre_froglight"));
        nbt.m_128365_("brightness", SkyShow.light(15, 15)); nbt.m_128350_("view_range", 4); nbt.m_128365_("transformation", SkyShow.transform(-.2f,0,-.2f,.4f,.55f,.4f));
        // Spawns centred above the water block, 0.1 lower, with up to 0.3 horizontal jitter.
        Display.BlockDisplay d = SkyShow.display(w, EntityType.f_268573_, Vec3.m_82539_(water.m_7494_()).m_82520_(r.m_188500_()*.6-.3, -.1, r.m_188500_()*.6-.3), 0, nbt);
        // Only displays that actually spawned are tracked.
        if (d != null) { Lantern l = new Lantern(); l.d = d; l.born = w.m_7654_().m_129921_(); LANTERNS.add(l); }
    }

    /**
     * Drives each lantern by its age: at 3 ticks it interpolates to a random drift (Gaussian times
     * 3) and a rise of 30 to 40 over RISE, then shrinks to zero scale over BURN, then is removed.
     * Any lantern older than 800 ticks is removed whatever its stage, and externally removed
     * displays are simply dropped.
     */
    private static void lanterns(long now) {
        Iterator<Lantern> it = LANTERNS.iterator();
        while (it.hasNext()) { Lantern l = it.next(); if (l.d.m_213877_()) { it.remove(); continue; } long age = now - l.born;
            if (l.stage == 0 && age >= 3) { RandomSource r = l.d.m_9236_().f_46441_; l.dx = (float)(r.m_188583_()*3); l.dz = (float)(r.m_188583_()*3); l.up = 30 + r.m_188501_()*10; update(l.d, SkyShow.transform(-.2f+l.dx, l.up, -.2f+l.dz, .4f,.55f,.4f), RISE); l.stage = 1; }
            else if (l.stage == 1 && age >= 3 + RISE) { update(l.d, SkyShow.transform(l.dx, l.up + .3f, l.dz, 0,0,0), BURN); l.stage = 2; }
            else if (((l.stage == 2 && age >= 3 + RISE + BURN + 2) || age > 800)) { SkyShow.remove(l.d); it.remove(); }
        }
    }

    /**
     * start_interpolation 0 makes the new transformation begin animating at once over the given
     * duration.
     */
    private static void update(Display d, CompoundTag transformation, int ticks) { CompoundTag nbt = new CompoundTag(); nbt.m_128365_("transformation", transformation); nbt.m_128405_("interpolation_duration", ticks); nbt.m_128405_("start_interpolation", 0); SkyShow.set(d, nbt); }

    static void firework(ServerLevel w, double x, double y, double z, RandomSource r) {
        ItemStack rocket = new ItemStack(Items.f_42688_); CompoundTag fw = rocket.m_41698_("Fireworks"); fw.m_128344_("Flight", (byte)(1 + r.m_188503_(2)));
        // Explosion type comes from a five-entry table in which 1 appears twice, so it is twice as
        // likely.
        ListTag explosions = new ListTag(); CompoundTag ex = new CompoundTag(); ex.m_128344_("Type", (byte)new int[]{0,1,1,2,4}[r.m_188503_(5)]);
        int first = COLORS[r.m_188503_(COLORS.length)], second = COLORS[r.m_188503_(COLORS.length)];
        // Equal picks give a single colour rather than a duplicated pair.
        ex.m_128385_("Colors", first == second ? new int[]{first} : new int[]{first, second});
        ex.m_128385_("FadeColors", new int[]{COLORS[r.m_188503_(COLORS.length)]});
        ex.m_128379_("Trail", r.m_188499_());
        ex.m_128379_("Flicker", r.m_188503_(3) == 0);
        explosions.add(ex); fw.m_128365_("Explosions", explosions);
        w.m_7967_(new FireworkRocketEntity(w, x, y, z, rocket));
    }

    static Rabbit rabbit(ServerLevel w, BlockPos bank) {
        Rabbit rabbit = EntityType.f_20517_.m_20615_(w); if (rabbit == null) return null;
        // Spawns centred on top of the bank block, facing a random yaw.
        rabbit.m_7678_(bank.m_123341_() + .5, bank.m_123342_() + 1, bank.m_123343_() + .5, w.f_46441_.m_188501_() * 360, 0); rabbit.m_28464_(Rabbit.Variant.WHITE);
        rabbit.m_6593_(Component.m_237115_("entity.tojisurvival.tsuki_usagi").m_130940_(ChatFormatting.WHITE)); rabbit.m_20331_(true);
        // Returns null when SkyShow refuses the entity, and celebrate then tries again next pass.
        if (!SkyShow.add(w, rabbit)) return null;
        w.m_8767_(ParticleTypes.f_123810_, rabbit.m_20185_(), rabbit.m_20186_() + .5, rabbit.m_20189_(), 16, .3, .4, .3, .05); return rabbit;
    }

    static void goHome(ServerLevel w, Temple t) {
        // The field is cleared first, so the temple forgets a rabbit that has already been
        // removed.
        Rabbit rabbit = t.rabbit; t.rabbit = null;
        if (rabbit == null || rabbit.m_213877_()) return;
        w.m_8767_(ParticleTypes.f_123810_, rabbit.m_20185_(), rabbit.m_20186_() + .5, rabbit.m_20189_(), 20, .3, .6, .3, .08);
        w.m_8767_(ParticleTypes.f_123796_, rabbit.m_20185_(), rabbit.m_20186_() + .3, rabbit.m_20189_(), 8, .3, .2, .3, .02);
        SkyShow.remove(rabbit);
    }

    static void bless(ServerLevel w, Marker m) {
        // Effect length is the ticks left until 23000, clamped to 1200 to 10000; at time 14000 it
        // is 9000, and at 22500 it becomes 1200.
        long day = Math.floorDiv(w.m_46468_(), 24000L); int left = (int)Math.max(1200, Math.min(10000, 23000L - w.m_46468_() % 24000L));
        for (ServerPlayer p : w.m_6443_(ServerPlayer.class, m.m_20191_().m_82377_(48, 32, 48), candidate -> !candidate.m_5833_())) {
            CompoundTag root = p.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
            if (root.m_128441_(BLESSED) && root.m_128454_(BLESSED) == day) continue;
            // The compound is written back so a newly created root is actually stored.
            root.m_128356_(BLESSED, day); p.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, root);
            p.m_7292_(new MobEffectInstance(MobEffects.f_19611_, left, 0, true, true));
            p.m_7292_(new MobEffectInstance(MobEffects.f_19621_, left, 0, true, true));
            p.m_213846_(Component.m_237115_("message.tojisurvival.tsukimi.lizzy").m_130940_(ChatFormatting.GOLD));
            p.m_5661_(Component.m_237115_("message.tojisurvival.tsukimi.blessing").m_130940_(ChatFormatting.YELLOW), true);
            p.m_6330_(SoundEvents.f_276532_, SoundSource.AMBIENT, 1, .9f);
        }
    }

    /**
     * Main-hand interaction with a SkyShow rabbit shows a message and particles and is cancelled
     * with SUCCESS, so no other interaction handling follows.
     */
    @SubscribeEvent public static void pet(PlayerInteractEvent.EntityInteract e) { if (!e.getLevel().m_5776_() && e.getTarget() instanceof Rabbit rabbit && SkyShow.shown(rabbit) && e.getHand() == InteractionHand.MAIN_HAND) { e.getEntity().m_5661_(Component.m_237115_("message.tojisurvival.tsukimi.rabbit").m_130940_(ChatFormatting.WHITE), true); ((ServerLevel)e.getLevel()).m_8767_(ParticleTypes.f_123750_, rabbit.m_20185_(), rabbit.m_20186_() + .6, rabbit.m_20189_(), 2, .2, .1, .2, 0); e.setCanceled(true); e.setCancellationResult(InteractionResult.SUCCESS); } }
    private Tsukimi() {}
}
