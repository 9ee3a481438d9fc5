/*
 * Reserves and then builds a witch's cottage beside each town's guild hall, and keeps its herb
 * garden stocked. The server tick handler wakes every 200 ticks and only looks at towns with a
 * player within 96 blocks of the guild. For those towns it retries a one-time guild hall patch. It
 * then either reserves a site by placing a rubble template or, once the town's witchHome stage is
 * 2, builds the full cottage. The chosen origin and rotation are stored on the per-town quest
 * record (witchSite, witchSiteTurns), and at converts cottage-local cells to world positions from
 * them. Garden cells are refilled on a new day by regrow and emptied by the right-click pick
 * handler.
 */
package nl.dorranor.toji.guild;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.village.ElowenCompanion;
import nl.dorranor.toji.village.VillageTheme;

/**
 * Elowen's cottage near the guild hall and its herb garden. A ruined shell is reserved
 * on the first suitable site; the full cottage is built later. Garden herbs can be
 * picked and grow back once a new day starts.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class WitchHome {
    /**
     * SIZE is the side of the square footprint in local x and z (cells 0..10); HEIGHT is how many
     * blocks above the floor must be free of anything but plants.
     */
    private static final int SIZE = 11, HEIGHT = 10;

    /** Herb garden cells in cottage-local coordinates. */
    static final List<BlockPos> HERBS;
    static {
        // Yields 16 cells, all at local y 1, in local z rows 8 and 9.
        var l = new ArrayList<BlockPos>();
        // Two rows (z 8 and 9), x 1..9 skipping x 5: 8 cells per row
        for (int z : new int[]{8, 9})
            for (int x : new int[]{1, 2, 3, 4, 6, 7, 8, 9})
                l.add(new BlockPos(x, 1, z));
        // An unmodifiable copy, so the garden layout cannot be changed after class load.
        HERBS = List.copyOf(l);
    }

    /**
     * Cottage-local spot returned in world coordinates by home; place also centres its particle
     * burst on it.
     */
    private static final BlockPos INSIDE = new BlockPos(5, 2, 4);
    // Cottage-local bed position.
    private static final BlockPos BED = new BlockPos(3, 2, 2);

    /** Candidate site: origin relative to the guild, and a turn added to the guild rotation. */
    private record Site(BlockPos origin, Rotation turn) {}

    // Candidate sites, tried in order.
    private static final List<Site> SITES = List.of(
            new Site(new BlockPos(45, 0, 7), Rotation.CLOCKWISE_90),
            new Site(new BlockPos(26, 0, 39), Rotation.CLOCKWISE_180),
            new Site(new BlockPos(16, 0, -13), Rotation.NONE));

    /**
     * Per town id, the earliest level time at which tick may run another reserve or build attempt.
     * It lives only in memory.
     */
    private static final Map<Long, Long> NEXT = new HashMap<>();

    private WitchHome() {}

    /** Template for the full cottage or its rubble, in the town's theme. */
    private static ResourceLocation template(GuildData.Town t, boolean home) {
        // Example: a MEIDENLIFE town with home false gives personal/witch_home_rubble_meidenlife;
        // any other theme with home true gives personal/witch_home.
        return new ResourceLocation("tojisurvival", "personal/witch_home"
                + (home ? "" : "_rubble") + (t.theme == VillageTheme.MEIDENLIFE ? "_meidenlife" : ""));
    }

    /**
     * The same settings serve both template placement and the local-to-world mapping in at, so
     * cells computed by at line up with the blocks the template puts down.
     */
    private static StructurePlaceSettings settings(Rotation r) {
        return new StructurePlaceSettings().m_74379_(r).m_74392_(true).m_74402_(true)
                .m_74383_(BlockIgnoreProcessor.f_74046_);
    }

    /** Cottage-local position to world position. */
    static BlockPos at(BlockPos origin, Rotation r, BlockPos local) {
        // The local position is transformed through the placement settings for rotation r, then
        // offset by origin.
        return StructureTemplate.m_74563_(settings(r), local).m_121955_(origin);
    }

    private static Rotation rotation(PersonalQuestData.TownState town) {
        // floorMod keeps the index in 0..3 even for a negative stored value, e.g. -1 gives 3.
        // reserve and build store r.ordinal(), so the rotation round-trips.
        return Rotation.values()[Math.floorMod(town.witchSiteTurns, 4)];
    }

    /** Inside spot of the standing cottage, or null. */
    public static BlockPos home(PersonalQuestData.TownState town) {
        // Both the built flag and a stored site are required; a reserved but unbuilt site yields
        // null.
        return town.witchHomeBuilt && town.witchSite != null
                ? at(town.witchSite, rotation(town), INSIDE) : null;
    }

    /** The cottage's bed, or null. */
    public static BlockPos bed(PersonalQuestData.TownState town) {
        return town.witchHomeBuilt && town.witchSite != null
                ? at(town.witchSite, rotation(town), BED) : null;
    }

    /**
     * Vegetation or empty states. ground walks down past them, survey requires them in the space
     * above the ground, and clear and place treat them as removable.
     */
    private static boolean plant(BlockState s) {
        return s.m_60795_() || s.m_247087_() || s.m_204336_(BlockTags.f_13035_)
                || s.m_204336_(BlockTags.f_13106_) || s.m_204336_(BlockTags.f_13041_)
                || s.m_204336_(BlockTags.f_13104_)
                || s.m_60713_(Blocks.f_50125_) || s.m_60713_(Blocks.f_50191_)
                || s.m_60713_(Blocks.f_152543_) || s.m_60713_(Blocks.f_50685_)
                || s.m_60713_(Blocks.f_50072_) || s.m_60713_(Blocks.f_50073_)
                || s.m_60713_(Blocks.f_50571_) || s.m_60713_(Blocks.f_50133_)
                || s.m_60713_(Blocks.f_50186_);
    }

    /**
     * States a site may stand on, per survey. place also clears them when they sit above the
     * floor.
     */
    private static boolean soil(BlockState s) {
        return s.m_204336_(BlockTags.f_144274_) || s.m_204336_(BlockTags.f_13029_)
                || s.m_204336_(BlockTags.f_13061_)
                || s.m_60713_(Blocks.f_50127_) || s.m_60713_(Blocks.f_50129_)
                || s.m_204336_(BlockTags.f_198156_);
    }

    /**
     * Further blocks that clear accepts and place removes above the floor. This lets a reserved
     * site still holding its rubble pass clear in build.
     */
    private static boolean rubble(BlockState s) {
        return s.m_60713_(Blocks.f_50223_) || s.m_60713_(Blocks.f_50224_)
                || s.m_60713_(Blocks.f_50652_) || s.m_60713_(Blocks.f_50079_)
                || s.m_60713_(Blocks.f_49994_) || s.m_60713_(Blocks.f_50004_)
                || s.m_60713_(Blocks.f_271326_) || s.m_60713_(Blocks.f_50741_)
                || s.m_60713_(Blocks.f_271304_) || s.m_60713_(Blocks.f_50399_)
                || s.m_60713_(Blocks.f_271301_) || s.m_60713_(Blocks.f_50033_)
                || s.m_60713_(Blocks.f_50256_) || s.m_60713_(Blocks.f_50411_)
                || s.m_60713_(Blocks.f_50409_) || s.m_60713_(Blocks.f_152481_)
                || s.m_60713_(Blocks.f_152544_);
    }

    /** The topmost non-plant block of a column: walks down past plants. */
    private static int ground(ServerLevel w, int x, int z) {
        // Starts one below the no-leaves motion-blocking heightmap value of the column.
        var pos = new BlockPos.MutableBlockPos(x,
                w.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z);
        // The descent stops at the level's lower bound, at a non-plant state, or at a position
        // holding fluid. A wet plant is therefore returned as ground, and survey then rejects it
        // through its fluid check.
        while (pos.m_123342_() > w.m_141937_() && plant(w.m_8055_(pos)) && w.m_6425_(pos).m_76178_())
            pos.m_122184_(0, -1, 0);
        return pos.m_123342_();
    }

    /** Are all four footprint corners loaded? */
    private static boolean loaded(ServerLevel w, BlockPos origin, Rotation r) {
        // Only the four corners of the rotated footprint, local (0,0,0), (10,0,0), (0,0,10) and
        // (10,0,10), are tested.
        for (var c : new BlockPos[]{BlockPos.f_121853_, new BlockPos(SIZE - 1, 0, 0),
                new BlockPos(0, 0, SIZE - 1), new BlockPos(SIZE - 1, 0, SIZE - 1)})
            if (!w.m_143340_(at(origin, r, c))) return false;
        return true;
    }

    /** Floor level of the site, or MIN_VALUE. Accepted when the ground varies by at most
     *  5 blocks and the median lies within 8 blocks of the guild floor. */
    private static int survey(ServerLevel w, GuildData.Town t, BlockPos origin, Rotation r) {
        // One ground height per column, 121 entries when every column passes.
        var levels = new ArrayList<Integer>();
        var pos = new BlockPos.MutableBlockPos();
        for (int hx = 0; hx < SIZE; hx++)
            for (int hz = 0; hz < SIZE; hz++) {
                var c = at(origin, r, new BlockPos(hx, 0, hz));
                int g = ground(w, c.m_123341_(), c.m_123343_());
                pos.m_122178_(c.m_123341_(), g, c.m_123343_());
                // The ground must be soil with no fluid, and the block above it must hold no fluid
                // either; any failing column rejects the whole site at once.
                if (!soil(w.m_8055_(pos)) || !w.m_6425_(pos).m_76178_()
                        || !w.m_6425_(pos.m_7494_()).m_76178_())
                    return Integer.MIN_VALUE;
                // The space above the ground must hold only air or plants, without fluid.
                for (int y = g + 1; y <= g + HEIGHT; y++) {
                    pos.m_142448_(y);
                    if (!plant(w.m_8055_(pos)) || !w.m_6425_(pos).m_76178_())
                        return Integer.MIN_VALUE;
                }
                levels.add(g);
            }
        Collections.sort(levels);
        // With 121 sorted heights the median is index 60. Example: heights 64..68 (spread 4) and a
        // guild origin at y 63 give floor 64; a median of 66 is within 8, so 66 is returned. A
        // spread of 6 returns MIN_VALUE.
        int median = levels.get(levels.size() / 2);
        int floor = t.guildOrigin.m_123342_() + 1;
        return levels.get(levels.size() - 1) - levels.get(0) <= 5
                && Math.abs(median - floor) <= 8 ? median : Integer.MIN_VALUE;
    }

    /** Only plants, rubble or soil above the floor of the footprint. */
    private static boolean clear(ServerLevel w, BlockPos origin, Rotation r) {
        // Unlike survey, this checks the fixed band from origin y+1 to y+HEIGHT at the stored
        // floor and does not recheck the ground.
        var pos = new BlockPos.MutableBlockPos();
        for (int hx = 0; hx < SIZE; hx++)
            for (int hz = 0; hz < SIZE; hz++) {
                var c = at(origin, r, new BlockPos(hx, 0, hz));
                for (int y = origin.m_123342_() + 1; y <= origin.m_123342_() + HEIGHT; y++) {
                    pos.m_122178_(c.m_123341_(), y, c.m_123343_());
                    var s = w.m_8055_(pos);
                    // Any other block, such as something a player built there, makes the reserved
                    // site unusable.
                    if (!plant(s) && !rubble(s) && !soil(s)) return false;
                }
            }
        return true;
    }

    private static void place(ServerLevel w, GuildData.Town t, BlockPos origin, Rotation r,
            boolean home) {
        // If the template cannot be found, only a warning is logged, and the method returns before
        // any block is changed.
        var template = w.m_215082_().m_230407_(template(t, home)).orElse(null);
        if (template == null) {
            LogUtils.getLogger().warn("Missing template {}", template(t, home));
            return;
        }
        // Clear the space above, fill gaps below with dirt, then place the template.
        var pos = new BlockPos.MutableBlockPos();
        for (int hx = 0; hx < SIZE; hx++)
            for (int hz = 0; hz < SIZE; hz++) {
                var c = at(origin, r, new BlockPos(hx, 0, hz));
                // Clears two layers above HEIGHT. Air is skipped, so only non-air plant, soil or
                // rubble blocks are rewritten.
                for (int y = origin.m_123342_() + 1; y <= origin.m_123342_() + HEIGHT + 2; y++) {
                    pos.m_122178_(c.m_123341_(), y, c.m_123343_());
                    var s = w.m_8055_(pos);
                    if (!s.m_60795_() && (plant(s) || soil(s) || rubble(s)))
                        w.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                }
                // Fills up to 6 blocks below the floor with dirt. It stops at the first non-air
                // state that fails the second check and holds no fluid; fluid or gaps above that
                // point become dirt.
                for (int y = origin.m_123342_() - 1; y >= origin.m_123342_() - 6; y--) {
                    pos.m_122178_(c.m_123341_(), y, c.m_123343_());
                    var s = w.m_8055_(pos);
                    if (!s.m_60795_() && !s.m_247087_() && s.m_60819_().m_76178_()) break;
                    w.m_7731_(pos, Blocks.f_50493_.m_49966_(), 2);
                }
            }
        // The template goes at origin with the same settings that at uses.
        template.m_230328_(w, origin, origin, settings(r), w.f_46441_, 2);
        // 30 particles at height origin+2, above the INSIDE spot.
        w.m_8767_(ParticleTypes.f_123796_, at(origin, r, INSIDE).m_123341_() + 0.5,
                origin.m_123342_() + 2, at(origin, r, INSIDE).m_123343_() + 0.5, 30, 3, 1.5, 3, 0.02);
    }

    /** Reserve the first suitable site and place the rubble there. */
    static boolean reserve(ServerLevel w, GuildData.Town t, PersonalQuestData.TownState town) {
        // Sites are tried in list order. An unloaded site ends the whole attempt instead of being
        // skipped, so a later site is never chosen just because an earlier one is not loaded yet.
        for (var site : SITES) {
            var origin = GuildHall.local(t, site.origin);
            // Example: a guild at CLOCKWISE_90 plus a site turn of CLOCKWISE_180 gives
            // COUNTERCLOCKWISE_90.
            var r = t.guildRotation.m_55952_(site.turn);
            if (!loaded(w, origin, r)) return false; // retry once the site is loaded
            int g = survey(w, t, origin, r);
            if (g == Integer.MIN_VALUE) continue;
            // The origin is moved to the surveyed floor height, so the template sits on the median
            // ground level.
            origin = origin.m_175288_(g);
            place(w, t, origin, r, false);         // rubble template
            town.witchSite = origin;
            town.witchSiteTurns = r.ordinal();
            // Flags the quest data as changed after the site fields are set.
            PersonalQuestData.get(w).m_77762_();
            return true;
        }
        return false;
    }

    /** Build the full cottage and its herb garden. Returns success. */
    static boolean build(ServerLevel w, GuildData.Town t, PersonalQuestData.TownState town) {
        // A reserved, loaded and clear site is reused. An unloaded reserved site returns false so
        // a later pass retries. A blocked reserved site falls through to a fresh survey of the
        // candidates.
        BlockPos origin = null;
        Rotation r = null;
        if (town.witchSite != null) {
            var reserved = rotation(town);
            if (!loaded(w, town.witchSite, reserved)) return false;
            if (clear(w, town.witchSite, reserved)) {
                origin = town.witchSite;
                r = reserved;
            }
            // Otherwise fall back to the candidate sites.
        }
        // Same search as reserve. Again, an unloaded candidate stops the attempt rather than
        // skipping to the next one.
        if (origin == null) for (var site : SITES) {
            var o = GuildHall.local(t, site.origin);
            var cand = t.guildRotation.m_55952_(site.turn);
            if (!loaded(w, o, cand)) return false;
            int g = survey(w, t, o, cand);
            if (g == Integer.MIN_VALUE) continue;
            origin = o.m_175288_(g);
            r = cand;
            break;
        }
        // No candidate passed the survey; the town stays unbuilt, and tick tries again after its
        // throttle.
        if (origin == null) return false;
        place(w, t, origin, r, true);
        town.witchSite = origin;
        town.witchSiteTurns = r.ordinal();
        town.witchHomeBuilt = true;
        // The garden list is rebuilt from HERBS at the final origin and rotation, so cells from an
        // earlier site are dropped.
        town.herbs.clear();
        for (var herb : HERBS) town.herbs.add(at(origin, r, herb));
        // Marking today as done makes regrow wait for the next day instead of running at once.
        town.herbDay = DailySpecial.day(w);
        PersonalQuestData.get(w).m_77762_();
        // Move the witch into the finished house.
        if (town.witch != null && w.m_8791_(town.witch) instanceof ElowenCompanion elowen)
            elowen.moveHome(home(town), bed(town));
        // Compares squared distance against 64*64, so only players within 64 blocks of the origin
        // are told.
        for (var p : w.m_6907_()) if (p.m_20275_(origin.m_123341_(), origin.m_123342_(),
                origin.m_123343_()) < 64 * 64)
            p.m_213846_(Component.m_237113_("Smoke rises behind the guild: Elowen's cottage "
                    + "stands, with a herb garden by the gate.")
                    .m_130940_(ChatFormatting.DARK_PURPLE));
        return true;
    }

    /** On a new day, replant empty garden cells. Skipped unless every herb position
     *  is loaded. */
    static void regrow(ServerLevel w, PersonalQuestData.TownState town) {
        // Runs at most once per day value: herbDay records the last day handled.
        long day = DailySpecial.day(w);
        if (town.herbDay == day) return;
        // If any garden cell is unloaded, the method returns without updating herbDay, so a later
        // pass retries the same day.
        for (var herb : town.herbs) if (!w.m_46749_(herb)) return;
        for (var herb : town.herbs) {
            var s = w.m_8055_(herb);
            // A cell counts as empty when it is air, or when it passes the second check and is not
            // in the tag that pick requires.
            boolean petless = s.m_60795_() || (s.m_247087_() && !s.m_204336_(BlockTags.f_13037_));
            if (!petless) continue;
            // A cell is replanted only when the block below it is in the first soil tag.
            if (!w.m_8055_(herb.m_7495_()).m_204336_(BlockTags.f_144274_)) continue;
            // Alternate the two plants in a checkerboard.
            w.m_7731_(herb, (Math.floorMod(herb.m_123341_() + herb.m_123343_(), 2) == 0
                    ? Blocks.f_50113_ : Blocks.f_50114_).m_49966_(), 3);
        }
        town.herbDay = day;
        PersonalQuestData.get(w).m_77762_();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Acts only in the END phase, and only when the server's tick counter is a multiple of
        // 200.
        if (e.phase != TickEvent.Phase.END || e.getServer().m_129921_() % 200 != 0) return;
        for (var w : e.getServer().m_129785_()) {
            var data = PersonalQuestData.get(w);
            long now = w.m_46467_();
            for (var t : GuildData.get(w).towns()) {
                // Only new guilds that are repaired and have a known origin take part.
                if (!t.newGuild() || !t.guildRepaired || t.guildOrigin == null) continue;
                var o = t.guildOrigin;
                // Only towns with a player nearby.
                if (w.m_45924_(o.m_123341_(), o.m_123342_(), o.m_123343_(), 96, false) == null)
                    continue;
                var town = data.townIfPresent(t.id());
                // Apply the one-time guild fix.
                if (town == null || !town.guildHallPatched) {
                    // The town record is created on demand. The fix flag is set only when
                    // patchRepairedHall reports success, so a failed fix is retried on a later pass.
                    if (town == null) town = data.town(t.id());
                    if (GuildHall.patchRepairedHall(w, t)) {
                        town.guildHallPatched = true;
                        data.m_77762_();
                    }
                }
                // An attempt is wanted when a stage-2 town has no built cottage yet, or when a
                // town at any other stage has no reserved site.
                boolean wanted = town == null
                        || town.witchHome == 2
                                && !town.witchHomeBuilt
                        || town.witchHome != 2 && town.witchSite == null;
                // NEXT is set before the attempt runs, so a failed attempt also waits 1200 time
                // units before the next try.
                if (wanted && now >= NEXT.getOrDefault(t.id(), 0L)) {
                    NEXT.put(t.id(), now + 1200);
                    if (town == null) town = data.town(t.id());
                    if (town.witchHome == 2) build(w, t, town);
                    else reserve(w, t, town);
                }
                // Garden regrowth starts only after the full cottage exists.
                if (town != null && town.witchHomeBuilt) regrow(w, town);
            }
        }
    }

    /** Picking a garden herb clears it and gives a swamp herb item. */
    @SubscribeEvent
    public static void pick(PlayerInteractEvent.RightClickBlock e) {
        // Only server-side main-hand clicks by a server player are handled.
        if (!(e.getLevel() instanceof ServerLevel w)
                || !(e.getEntity() instanceof ServerPlayer p)
                || e.getHand() != InteractionHand.MAIN_HAND) return;
        var pos = e.getPos();
        // Clicks on blocks outside the herb tag return before any town is scanned.
        if (!w.m_8055_(pos).m_204336_(BlockTags.f_13037_)) return;
        // The first town whose garden contains the clicked cell handles the pick; clicks on other
        // tagged blocks fall through to normal behaviour.
        for (var town : PersonalQuestData.get(w).towns().values())
            if (town.witchHomeBuilt && town.herbs.contains(pos)) {
                // Cancelling with SUCCESS stops the block's normal interaction.
                e.setCanceled(true);
                e.setCancellationResult(InteractionResult.SUCCESS);
                w.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                var sprig = new ItemStack(TojiContent.SWAMP_HERB.get());
                // If the item does not fit in the inventory, it is dropped instead.
                if (!p.m_150109_().m_36054_(sprig)) p.m_36176_(sprig, false);
                w.m_5594_(null, pos, SoundEvents.f_12457_, SoundSource.BLOCKS, 1, 1.2f);
                w.m_8767_(ParticleTypes.f_123748_, pos.m_123341_() + 0.5,
                        pos.m_123342_() + 0.4, pos.m_123343_() + 0.5, 5, 0.25, 0.2, 0.25, 0);
                p.m_5661_(Component.m_237113_("Swamp herb picked. Elowen's garden grows "
                        + "back after midnight."), true);
                return;
            }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // Clears the stored attempt times when the server stops, so a new server run does not
        // inherit throttles keyed to old time values.
        NEXT.clear();
    }
}
