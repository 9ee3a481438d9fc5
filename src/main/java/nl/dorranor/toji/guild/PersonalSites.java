/*
 * Finds and builds per-player quest sites around guild towns: an ambushed caravan, a Meidenlife
 * temple and a witch's hut in a swamp. findTemple and findSwamp register one search per player
 * UUID in static maps. The temple search is stepped on each server tick, while the swamp search
 * runs on a single daemon worker thread; tick collects finished results into PersonalQuestData and
 * messages the player. Every 20 ticks, tick also walks each player's quest states: it builds the
 * caravan or hut once the player is near and the area is loaded, counts vanished caravan foes as
 * defeated and respawns a missing witch. stopped cancels pending searches and clears all static
 * state.
 */
package nl.dorranor.toji.guild;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.village.MeidenlifeTemple;
import nl.dorranor.toji.village.SocietyBuildingPiece;
import nl.dorranor.toji.village.VillageLocator;
import nl.dorranor.toji.village.VillageTheme;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class PersonalSites {
    /**
     * Persistent-data keys written on each spawned curse user, linking it to the owning player's
     * UUID and the town id.
     */
    static final String CARAVAN_OWNER = "TojiCaravanOwner";
    static final String CARAVAN_TOWN = "TojiCaravanTown";
    /**
     * Both templates are looked up in the level's structure manager when placed; a missing one is
     * logged and handled in placeCaravan and placeHut.
     */
    static final ResourceLocation CARAVAN = new ResourceLocation("tojisurvival", "personal/caravan");
    static final ResourceLocation HUT = new ResourceLocation("tojisurvival", "personal/witch_hut");

    // Template-local positions of the hut's stilts, ladder and porch.
    private static final List<BlockPos> STILTS = List.of(new BlockPos(1, 0, 1), new BlockPos(11, 0, 1),
            new BlockPos(1, 0, 11), new BlockPos(11, 0, 11), new BlockPos(6, 0, 1), new BlockPos(6, 0, 11));
    /**
     * Passed through the same rotation as the template, like STILTS and PORCH, so it still lands
     * on the placed ladder after rotation.
     */
    private static final BlockPos LADDER = new BlockPos(6, 0, 0);
    /**
     * Becomes the town's witchHut position and the witch's spawn and settle point.
     */
    private static final BlockPos PORCH = new BlockPos(6, 1, 2);

    /**
     * town is the town id, and expires is the game time at which tick stops waiting for the
     * search.
     */
    private record TempleSearch(long town, ResourceKey<Level> dimension, VillageLocator.Search search,
                                long expires) {
    }

    /**
     * result completes on the worker thread; tick only checks isDone and getNow, so the server
     * thread never blocks on it.
     */
    private record SwampSearch(long town, ResourceKey<Level> dimension, CompletableFuture<BlockPos> result) {
    }

    /**
     * Pending temple searches, one per player; findTemple cancels an existing entry before adding
     * a new one.
     */
    private static final Map<UUID, TempleSearch> TEMPLES = new HashMap<>();
    /**
     * Pending swamp searches per player; a later put replaces the earlier entry.
     */
    private static final Map<UUID, SwampSearch> SWAMPS = new HashMap<>();
    /**
     * Game time at which something was first seen missing, keyed "uuid:townId" for caravan foes
     * and "hut:townId" for the witch. An entry is removed once the thing is seen again or acted
     * upon.
     */
    private static final Map<String, Long> MISSING = new HashMap<>();
    /**
     * Created lazily by worker().
     */
    private static ExecutorService worker;

    private PersonalSites() {
    }

    /**
     * Synchronized so concurrent callers share one executor; it is rebuilt if it was shut down. A
     * daemon thread does not keep the JVM alive on exit.
     */
    private static synchronized ExecutorService worker() {
        if (worker == null || worker.isShutdown()) {
            worker = Executors.newSingleThreadExecutor(r -> {
                var t = new Thread(r, "toji-swamp-finder");
                t.setDaemon(true);
                return t;
            });
        }
        return worker;
    }

    /**
     * A spot 220 to 350 blocks from the town center for an ambushed caravan. Candidates in the excluded
     * biome tags or in swamps are skipped; only the biome is judged, not the terrain. Falls back to the
     * first candidate when none fits.
     */
    static BlockPos caravanSite(ServerLevel w, GuildData.Town t, RandomSource random) {
        // The first candidate is kept so the method returns a position even when all 16 tries land
        // in rejected biomes.
        BlockPos fallback = null;
        for (int i = 0; i < 16; i++) {
            var angle = random.m_188500_() * Math.PI * 2;
            // distance is 220 plus 0..129, so 220..349. Example: angle 0 and distance 300 give x =
            // center.x + 300 and z = center.z + 0; the int cast truncates toward zero.
            var distance = 220 + random.m_188503_(130);
            var x = t.center.m_123341_() + (int) (Math.cos(angle) * distance);
            var z = t.center.m_123343_() + (int) (Math.sin(angle) * distance);
            var at = new BlockPos(x, t.center.m_123342_(), z);
            if (fallback == null) {
                fallback = at;
            }
            // The biome is sampled at the higher of sea level and the town center's y.
            var biome = w.m_204166_(at.m_175288_(Math.max(w.m_5736_(), t.center.m_123342_())));
            if (!biome.m_203656_(BiomeTags.f_207603_) && !biome.m_203656_(BiomeTags.f_207602_)
                    && !biome.m_203656_(BiomeTags.f_207605_) && !biome.m_203656_(BiomeTags.f_207604_)
                    && !biome.m_203656_(BiomeTags.f_207606_) && !biome.m_203565_(Biomes.f_48207_)
                    && !biome.m_203565_(Biomes.f_220595_)) {
                return at;
            }
        }
        return fallback;
    }

    /** Start a search for a Meidenlife temple near the town; if it can't start, the temple is marked failed. */
    static void findTemple(ServerPlayer p, GuildData.Town t) {
        // Removing and cancelling first keeps at most one temple search per player.
        var old = TEMPLES.remove(p.m_20148_());
        if (old != null) {
            old.search.cancel();
        }
        try {
            // The search is built and stored here; tick steps it until done() or until 6000 ticks
            // of game time have passed.
            TEMPLES.put(p.m_20148_(), new TempleSearch(t.id(), p.m_9236_().m_46472_(),
                    new VillageLocator.Search(p.m_284548_(), t.center, VillageTheme.MEIDENLIFE),
                    p.f_8924_.m_129783_().m_46467_() + 6000));
        } catch (RuntimeException ex) {
            LogUtils.getLogger().warn("Temple search could not start", ex);
            var s = PersonalQuestData.get(p.m_284548_()).player(t.id(), p.m_20148_());
            s.templeFailed = true;
            PersonalQuestData.get(p.m_284548_()).m_77762_();
        }
    }

    /** Start an asynchronous search for a nearby swamp biome. */
    static void findSwamp(ServerPlayer p, GuildData.Town t) {
        // The chunk generator's biome source and sampler are taken on the server thread, so the
        // async lambda only uses these captured values.
        var w = p.m_284548_();
        var source = w.m_7726_().m_8481_().m_62218_();
        var sampler = w.m_7726_().m_214994_().m_224579_();
        var origin = t.center;
        CompletableFuture<BlockPos> future = CompletableFuture.supplyAsync(() -> {
            // Runs on the worker thread with the arguments 4800, 32 and 64. It accepts the two
            // swamp biome keys or anything tagged Forge IS_SWAMP.
            var found = source.m_214004_(origin, 4800, 32, 64,
                    h -> h.m_203565_(Biomes.f_48207_) || h.m_203565_(Biomes.f_220595_)
                            || h.m_203656_(Tags.Biomes.IS_SWAMP),
                    sampler, w);
            // A null result completes the future with null, which tick treats as failure;
            // otherwise the position is the pair's first element.
            return found == null ? null : found.getFirst();
        }, worker());
        // Replaces any earlier entry for this player.
        SWAMPS.put(p.m_20148_(), new SwampSearch(t.id(), w.m_46472_(), future));
    }

    /** Just above the ground of the temple piece, or above the structure's center if there is none. */
    private static BlockPos templeOf(StructureStart start) {
        // The first SocietyBuildingPiece whose template id is a Meidenlife temple decides the
        // position.
        for (var piece : start.m_73602_()) {
            if (piece instanceof SocietyBuildingPiece b
                    && MeidenlifeTemple.is(b.templateId())) {
                var box = b.m_73547_();
                // x and z come from the piece box's center; y is the box's minimum y plus
                // groundOffset plus 1. Example: minY 60 and groundOffset 2 give y 63.
                return new BlockPos(box.m_162394_().m_123341_(), box.m_162396_() + b.groundOffset() + 1,
                        box.m_162394_().m_123343_());
            }
        }
        // Without a temple piece, the whole structure's box is used, at its minimum y plus 4.
        var box = start.m_73601_();
        return new BlockPos(box.m_162394_().m_123341_(), box.m_162396_() + 4, box.m_162394_().m_123343_());
    }

    /** Terrain and growth that may be cleared low inside a site's footprint. */
    private static boolean natural(BlockState s) {
        // Shares its first checks with light but adds further tags and blocks and lacks light's
        // last four block checks, so neither test is a superset of the other; flatten's interior
        // clearing accepts either.
        return s.m_60795_() || s.m_247087_() || s.m_204336_(BlockTags.f_13035_) || s.m_204336_(BlockTags.f_13106_)
                || s.m_204336_(BlockTags.f_13041_) || s.m_204336_(BlockTags.f_13104_) || s.m_60713_(Blocks.f_50125_)
                || s.m_60713_(Blocks.f_50191_) || s.m_204336_(BlockTags.f_144274_) || s.m_204336_(BlockTags.f_13029_)
                || s.m_60713_(Blocks.f_49994_) || s.m_204336_(BlockTags.f_13061_) || s.m_60713_(Blocks.f_152543_)
                || s.m_60713_(Blocks.f_50685_);
    }

    /** Growth and loose cover that may be cleared anywhere around a site. */
    private static boolean light(BlockState s) {
        return s.m_60795_() || s.m_247087_() || s.m_204336_(BlockTags.f_13035_) || s.m_204336_(BlockTags.f_13106_)
                || s.m_204336_(BlockTags.f_13041_) || s.m_204336_(BlockTags.f_13104_) || s.m_60713_(Blocks.f_50125_)
                || s.m_60713_(Blocks.f_50191_) || s.m_60713_(Blocks.f_152543_) || s.m_60713_(Blocks.f_50685_)
                || s.m_60713_(Blocks.f_220833_) || s.m_60713_(Blocks.f_50180_) || s.m_60713_(Blocks.f_50181_)
                || s.m_60713_(Blocks.f_50182_);
    }

    /**
     * Level an area to the median surface height and return it. Blocks above are cleared, and the
     * interior below is filled with dirt capped by grass.
     */
    private static int flatten(ServerLevel w, BoundingBox box, int height) {
        // Surface heights (heightmap value minus one, the top block) are sampled on a 2-block grid
        // over the footprint.
        var heights = new ArrayList<Integer>();
        for (int x = box.m_162395_(); x <= box.m_162399_(); x += 2) {
            for (int z = box.m_162398_(); z <= box.m_162401_(); z += 2) {
                heights.add(w.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1);
            }
        }
        Collections.sort(heights);
        // size/2 picks the upper middle for even counts. Example: sorted heights [62, 63, 63, 65]
        // give index 2, so base 63.
        var base = heights.get(heights.size() / 2);
        var pos = new BlockPos.MutableBlockPos();
        // Across the footprint and a one-block rim: the rim only loses light blocks, the interior also
        // loses natural ones up to five blocks above the base. The interior is then filled up to the base.
        for (int x = box.m_162395_() - 1; x <= box.m_162399_() + 1; x++) {
            for (int z = box.m_162398_() - 1; z <= box.m_162401_() + 1; z++) {
                var edge = x < box.m_162395_() || x > box.m_162399_()
                        || z < box.m_162398_() || z > box.m_162401_();
                // top is this column's own surface block; it decides how much fill the column
                // needs.
                int top = w.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
                for (int y = base + 1; y <= base + height; y++) {
                    pos.m_122178_(x, y, z);
                    var s = w.m_8055_(pos);
                    // Precedence makes this, for the interior, (natural and at most base+5) or
                    // light, and for the rim only light, so the rim never loses terrain.
                    if (!s.m_60795_() && (edge ? light(s) : natural(s) && y <= base + 5 || light(s))) {
                        w.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
                if (!edge) {
                    // Fill runs from just above the column's surface, but no lower than base-6, up
                    // to base. Columns whose surface is at or above base get no fill. Example: top
                    // 60 and base 63 fill 61 and 62 with dirt and 63 with grass.
                    for (int y = Math.max(top + 1, base - 6); y <= base; y++) {
                        pos.m_122178_(x, y, z);
                        var s = w.m_8055_(pos);
                        // Only air, replaceable blocks or positions whose fluid state passes this
                        // check are filled; other solid blocks stay in place.
                        if (s.m_60795_() || s.m_247087_() || s.m_60819_().m_76170_()) {
                            w.m_7731_(pos, (y == base ? Blocks.f_50440_ : Blocks.f_50493_).m_49966_(), 2);
                        }
                    }
                }
            }
        }
        return base;
    }

    private static StructurePlaceSettings settings(Rotation rotation) {
        // placeCaravan and placeHut compute their bounding boxes with the same settings they place
        // with, so the boxes match the placed blocks.
        return new StructurePlaceSettings().m_74379_(rotation).m_74392_(true).m_74402_(true)
                .m_74383_(BlockIgnoreProcessor.f_74048_);
    }

    /** Place the ambushed caravan, its guarding curse users and, if the town has none yet, the merchant. */
    static void placeCaravan(ServerLevel w, GuildData.Town t, PersonalQuestData.PlayerState s,
                             ServerPlayer p) {
        var template = w.m_215082_().m_230407_(CARAVAN).orElse(null);
        var data = PersonalQuestData.get(w);
        // With no template, the caravan is marked placed with zero foes, so tick neither retries
        // placement nor waits for defeats.
        if (template == null) {
            s.caravanPlaced = true;
            s.caravanTotal = 0;
            data.m_77762_();
            LogUtils.getLogger().warn("Missing template {}", CARAVAN);
            return;
        }
        var rotation = Rotation.m_221990_(w.f_46441_);
        var settings = settings(rotation);
        // The box at the zero origin gives the rotated template's extent and is used to center it
        // on the target.
        var local = template.m_74633_(settings, BlockPos.f_121853_);
        var cx = s.caravan.m_123341_();
        var cz = s.caravan.m_123343_();
        // The origin is offset by the box's half-extent so the center lands on the caravan x and
        // z. Example: local minX -8 and maxX 0 give -4, so probe x is cx+4.
        var probe = new BlockPos(cx - (local.m_162395_() + local.m_162399_()) / 2, 0,
                cz - (local.m_162398_() + local.m_162401_()) / 2);
        var box = template.m_74633_(settings, probe);
        // Clears above the median surface up to the template's y extent plus five, and fills the
        // footprint below.
        var base = flatten(w, box, template.m_163801_().m_123342_() + 5);
        // The template's bottom layer sits at base, replacing the grass cap flatten just laid.
        var origin = probe.m_175288_(base);
        template.m_230328_(w, origin, origin, settings, w.f_46441_, 2);
        // The stored position moves to one block above the origin; the later distance checks and
        // the foes' home use it.
        s.caravan = new BlockPos(cx, base + 1, cz);
        s.caravanPlaced = true;
        s.caravanFoes.clear();
        s.caravanDefeated = 0;
        // More foes at higher guild levels; none on peaceful.
        var level = GuildData.level(t.player(p.m_20148_()).xp);
        // Example: guild level 3 gives 4 + min(3, 1) = 5 foes; level 6 and above give the maximum
        // of 7.
        var count = w.m_46791_() == Difficulty.PEACEFUL ? 0 : 4 + Math.min(3, level / 2);
        for (int i = 0; i < count; i++) {
            var foe = TojiContent.CURSE_USER.get().m_20615_(w);
            if (foe == null) {
                continue;
            }
            // Try random spots around the caravan until one is unobstructed.
            for (int attempt = 0; attempt < 12; attempt++) {
                // Offsets are -6..6 on each axis, so foes stand within a 13x13 square around the
                // caravan. If all 12 tries fail, the last tried spot is kept.
                var x = cx + w.f_46441_.m_188503_(13) - 6;
                var z = cz + w.f_46441_.m_188503_(13) - 6;
                var y = w.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                foe.m_7678_(x + 0.5, y, z + 0.5, w.f_46441_.m_188501_() * 360, 0);
                if (w.m_45786_(foe)) {
                    break;
                }
            }
            // Spawn finalization runs at the foe's chosen position with the EVENT spawn type.
            foe.m_6518_(w, w.m_6436_(foe.m_20183_()), MobSpawnType.EVENT, null, null);
            foe.m_21530_();
            foe.m_21446_(s.caravan, 14);
            // These tags let other code tie the foe back to this player and town.
            foe.getPersistentData().m_128362_(CARAVAN_OWNER, p.m_20148_());
            foe.getPersistentData().m_128356_(CARAVAN_TOWN, t.id());
            // Only foes actually added to the level are tracked, so caravanTotal counts real
            // spawns.
            if (w.m_7967_(foe)) {
                s.caravanFoes.add(foe.m_20148_());
            }
        }
        s.caravanTotal = s.caravanFoes.size();
        data.m_77762_();
        // The merchant only appears here while the town has no home for him.
        if (data.town(t.id()).merchantHome == null) {
            var bertle = TojiContent.WANDERING_MERCHANT.get().m_20615_(w);
            if (bertle != null) {
                var x = cx + 3;
                var z = cz - 2;
                var y = w.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                var at = new BlockPos(x, y, z);
                bertle.m_7678_(x + 0.5, y, z + 0.5, w.f_46441_.m_188501_() * 360, 0);
                bertle.setup(t.id(), WanderingMerchant.HIDING, at, null);
                w.m_7967_(bertle);
            }
        }
        // Zero foes (peaceful, or every spawn failed) finishes the fight at once with the "road is
        // safe" message.
        if (s.caravanTotal == 0) {
            p.m_213846_(Component.m_237113_("The wagons are abandoned; whoever robbed them has fled. "
                    + "Tell Ayame the road is safe.").m_130940_(ChatFormatting.GOLD));
        } else {
            p.m_213846_(Component.m_237113_("You found the ambushed caravan! " + s.caravanTotal
                    + " curse users guard the wagons.").m_130940_(ChatFormatting.RED));
            w.m_5594_(null, s.caravan, SoundEvents.f_11867_, SoundSource.HOSTILE, 1.5f, 0.8f);
        }
    }

    /** Raise the witch's hut on stilts at the swamp and put the witch on its porch. */
    static boolean placeHut(ServerLevel w, GuildData.Town t, BlockPos near) {
        // Returning false leaves the town state unchanged, so tick tries again on a later check
        // while the player is near.
        var template = w.m_215082_().m_230407_(HUT).orElse(null);
        if (template == null) {
            LogUtils.getLogger().warn("Missing template {}", HUT);
            return false;
        }
        var rotation = Rotation.m_221990_(w.f_46441_);
        var settings = settings(rotation);
        var local = template.m_74633_(settings, BlockPos.f_121853_);
        // Centered on near the same way placeCaravan centers the caravan.
        var probe = new BlockPos(near.m_123341_() - (local.m_162395_() + local.m_162399_()) / 2, 0,
                near.m_123343_() - (local.m_162398_() + local.m_162401_()) / 2);
        var box = template.m_74633_(settings, probe);
        // The floor sits two blocks above the median surface, never below sea level.
        var levels = new ArrayList<Integer>();
        for (int x = box.m_162395_(); x <= box.m_162399_(); x += 2) {
            for (int z = box.m_162398_(); z <= box.m_162401_(); z += 2) {
                // Unlike flatten, these are raw heightmap values, the first free y above the
                // surface.
                levels.add(w.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z));
            }
        }
        Collections.sort(levels);
        // Example: median 61 with sea level 63 gives surface 63 and floor 65.
        var surface = Math.max(levels.get(levels.size() / 2), w.m_5736_());
        var floor = surface + 2;
        var origin = probe.m_175288_(floor);
        // Recomputed at the real origin so the clearing below uses the final bounds.
        box = template.m_74633_(settings, origin);
        // Clear light blocks from the footprint and a one-block rim, from the floor up.
        var pos = new BlockPos.MutableBlockPos();
        for (int x = box.m_162395_() - 1; x <= box.m_162399_() + 1; x++) {
            for (int z = box.m_162398_() - 1; z <= box.m_162401_() + 1; z++) {
                // Clearing goes from the floor up to three blocks above the box, so terrain under
                // the floor is kept for the stilts to stand on.
                for (int y = floor; y <= box.m_162400_() + 3; y++) {
                    pos.m_122178_(x, y, z);
                    var s = w.m_8055_(pos);
                    if (!s.m_60795_() && light(s)) {
                        w.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
        template.m_230328_(w, origin, origin, settings, w.f_46441_, 2);
        // Extend each stilt downwards until it meets solid ground.
        for (var stilt : STILTS) {
            var at = StructureTemplate.m_74563_(settings, stilt).m_121955_(origin);
            var state = w.m_8055_(at);
            // If the template left air at a stilt spot, there is nothing to extend.
            if (state.m_60795_()) {
                continue;
            }
            var y = at.m_123342_() - 1;
            // The stilt block is copied downward for at most 26 blocks. It stops at the first
            // block that is not air, not replaceable, holds no fluid and is not in tag f_13035_,
            // so it passes through water and that tag.
            for (int n = 0; n < 26; n++) {
                pos.m_122178_(at.m_123341_(), y, at.m_123343_());
                var below = w.m_8055_(pos);
                if (!below.m_60795_() && !below.m_247087_() && below.m_60819_().m_76178_()
                        && !below.m_204336_(BlockTags.f_13035_)) {
                    break;
                }
                w.m_7731_(pos, state, 2);
                y--;
            }
        }
        // Extend the ladder down to the ground, waterlogged where it passes through fluid.
        var ladder = StructureTemplate.m_74563_(settings, LADDER).m_121955_(origin);
        var ladderState = w.m_8055_(ladder);
        // The ladder is extended only if the placed block is Blocks.f_50155_, whose state carries
        // the LadderBlock.f_54338_ property set below.
        if (ladderState.m_60713_(Blocks.f_50155_)) {
            var y = ladder.m_123342_() - 1;
            for (int n = 0; n < 26; n++) {
                pos.m_122178_(ladder.m_123341_(), y, ladder.m_123343_());
                var below = w.m_8055_(pos);
                if (!below.m_60795_() && !below.m_247087_() && below.m_60819_().m_76178_()) {
                    break;
                }
                // The property is set true where the replaced position held fluid.
                w.m_7731_(pos, ladderState.m_61124_(LadderBlock.f_54338_, !below.m_60819_().m_76178_()), 2);
                y--;
            }
        }
        var porch = StructureTemplate.m_74563_(settings, PORCH).m_121955_(origin);
        var data = PersonalQuestData.get(w);
        var town = data.town(t.id());
        // witchHome 1 together with a non-null witchHut stops tick from building another hut and
        // enables the witch respawn check.
        town.witchHut = porch;
        town.witchHome = 1;
        spawnHutWitch(w, t, town);
        data.m_77762_();
        return true;
    }

    private static void spawnHutWitch(ServerLevel w, GuildData.Town t, PersonalQuestData.TownState town) {
        var witch = TojiContent.WISE_WITCH.get().m_20615_(w);
        // With no entity or no hut, no witch is spawned; tick's respawn check tries again later.
        if (witch == null || town.witchHut == null) {
            return;
        }
        var at = town.witchHut;
        witch.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, w.f_46441_.m_188501_() * 360, 0);
        witch.settle(t.id(), at, WiseWitch.HUT);
        // The witch's UUID is stored so tick can find her in the level.
        town.witch = witch.m_20148_();
        PersonalQuestData.get(w).m_77762_();
        w.m_7967_(witch);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Handles only the END phase, so the work runs once per server tick.
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        var server = e.getServer();
        for (var it = TEMPLES.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            var search = entry.getValue();
            try {
                // A throwing search is cancelled. It is removed once done() reports true or its
                // time runs out.
                search.search.tick();
            } catch (RuntimeException ex) {
                LogUtils.getLogger().warn("Temple search failed", ex);
                search.search.cancel();
            }
            // Stays pending while not done and game time is still before expires.
            if (!search.search.done() && server.m_129783_().m_46467_() < search.expires) {
                continue;
            }
            it.remove();
            // The entry is already removed, so if the dimension is gone, the result is dropped.
            var level = server.m_129880_(search.dimension);
            if (level == null) {
                continue;
            }
            var data = PersonalQuestData.get(level);
            var s = data.playerIfPresent(search.town, entry.getKey());
            // Applies only if the player's state exists and its bar stage is still 1; otherwise
            // the result is discarded.
            if (s == null || s.bar != 1) {
                continue;
            }
            var start = search.search.result();
            var p = server.m_6846_().m_11259_(entry.getKey());
            // A null start, or one that fails m_73603_, counts as not found and sets templeFailed.
            if (start != null && start.m_73603_()) {
                s.temple = templeOf(start);
                // An offline player still gets the position saved, just without the message.
                if (p != null) {
                    p.m_213846_(Component.m_237113_("Mira: The travelers say the nearest horse healers live at "
                            + "the Meidenlife temple near " + s.temple.m_123341_() + ", "
                            + s.temple.m_123343_() + "! It's in your request now.")
                            .m_130940_(ChatFormatting.AQUA));
                }
            } else {
                s.templeFailed = true;
                if (p != null) {
                    p.m_213846_(Component.m_237113_("Mira: Nobody knows a Meidenlife temple nearby... "
                            + "Ask me to search again later?"));
                }
            }
            data.m_77762_();
        }
        for (var it = SWAMPS.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            var search = entry.getValue();
            // Unfinished futures stay; nothing here waits on them.
            if (!search.result.isDone()) {
                continue;
            }
            it.remove();
            var level = server.m_129880_(search.dimension);
            if (level == null) {
                continue;
            }
            var data = PersonalQuestData.get(level);
            var s = data.playerIfPresent(search.town, entry.getKey());
            // Results only apply at bar stage 5.
            if (s == null || s.bar != 5) {
                continue;
            }
            BlockPos found = null;
            try {
                // getNow does not block because isDone was checked. A failed or cancelled future
                // throws a RuntimeException, which is logged and treated as not found.
                found = search.result.getNow(null);
            } catch (RuntimeException ex) {
                LogUtils.getLogger().warn("Swamp search failed", ex);
            }
            var p = server.m_6846_().m_11259_(entry.getKey());
            if (found != null) {
                // Only x and z come from the search; y is set to sea level.
                s.swamp = new BlockPos(found.m_123341_(), level.m_5736_(), found.m_123343_());
                if (p != null) {
                    p.m_213846_(Component.m_237113_("Mira: The rumours point to the swamp near "
                            + s.swamp.m_123341_() + ", " + s.swamp.m_123343_()
                            + ". It's in your request. Please be careful!").m_130940_(ChatFormatting.AQUA));
                }
            } else {
                s.swampFailed = true;
                if (p != null) {
                    p.m_213846_(Component.m_237113_("Mira: Nobody has seen a swamp around here... "
                            + "Ask me to search again later?"));
                }
            }
            data.m_77762_();
        }
        // The proximity checks below run every 20 ticks.
        if (server.m_129921_() % 20 != 0) {
            return;
        }
        for (var p : server.m_6846_().m_11314_()) {
            // Players for which m_6084_ is false or m_5833_ is true are skipped.
            if (!p.m_6084_() || p.m_5833_()) {
                continue;
            }
            var w = p.m_284548_();
            var data = PersonalQuestData.get(w);
            var guilds = GuildData.get(w);
            // Covers every town in which this player has quest state; towns no longer in GuildData
            // are skipped.
            for (var entry : data.of(p.m_20148_())) {
                var s = entry.getValue();
                var t = guilds.town(entry.getKey());
                if (t == null) {
                    continue;
                }
                if (s.inn == 3 && s.caravan != null) {
                    var dx = p.m_20185_() - s.caravan.m_123341_();
                    var dz = p.m_20189_() - s.caravan.m_123343_();
                    // Squared horizontal distance avoids a square root; near means within 72
                    // blocks.
                    var near = dx * dx + dz * dz < 72 * 72;
                    // The caravan is built only when its center and two diagonal points 12 blocks
                    // out are loaded at the player's height, so placement does not reach into
                    // unloaded chunks.
                    if (!s.caravanPlaced && near && w.m_143340_(s.caravan.m_175288_(p.m_146904_()))
                            && w.m_143340_(s.caravan.m_7918_(12, 0, 12).m_175288_(p.m_146904_()))
                            && w.m_143340_(s.caravan.m_7918_(-12, 0, -12).m_175288_(p.m_146904_()))) {
                        placeCaravan(w, t, s, p);
                    } else if (s.caravanPlaced && s.caravanDefeated < s.caravanTotal && near
                            && w.m_143340_(s.caravan)) {
                        // Foes that stay gone for a minute while the site is loaded count as defeated.
                        var missing = s.caravanFoes.stream().anyMatch(id -> w.m_8791_(id) == null);
                        var key = p.m_20148_() + ":" + t.id();
                        if (!missing) {
                            MISSING.remove(key);
                        } else if (w.m_46467_()
                                - MISSING.computeIfAbsent(key, k -> w.m_46467_()) > 20 * 60) {
                            var before = s.caravanFoes.size();
                            s.caravanFoes.removeIf(id -> w.m_8791_(id) == null);
                            s.caravanDefeated += before - s.caravanFoes.size();
                            MISSING.remove(key);
                            data.m_77762_();
                            // The message is sent on the check that brings defeats up to the
                            // total.
                            if (s.caravanDefeated >= s.caravanTotal) {
                                p.m_213846_(Component.m_237113_("The last curse users have fled. "
                                        + "Tell Ayame the road is safe.").m_130940_(ChatFormatting.GOLD));
                            }
                        }
                    }
                }
                if (s.bar == 5) {
                    var town = data.town(t.id());
                    // Building happens only while the town has no hut yet and the swamp position
                    // is known.
                    if (town.witchHome == 0 && town.witchHut == null && s.swamp != null) {
                        var dx = p.m_20185_() - s.swamp.m_123341_();
                        var dz = p.m_20189_() - s.swamp.m_123343_();
                        // Requires being within 64 blocks with the swamp column loaded; the
                        // message and sound follow only when placeHut returns true.
                        if (dx * dx + dz * dz < 64 * 64 && w.m_143340_(s.swamp.m_175288_(p.m_146904_()))
                                && placeHut(w, t, s.swamp)) {
                            p.m_213846_(Component.m_237113_("A crooked hut on stilts rises above the swamp. "
                                    + "Smoke curls from its chimney.").m_130940_(ChatFormatting.DARK_PURPLE));
                            w.m_5594_(null, p.m_20183_(), SoundEvents.f_12548_,
                                    SoundSource.NEUTRAL, 1.0f, 0.8f);
                        }
                    }
                    if (town.witchHut != null && town.witchHome == 1) {
                        var dx = p.m_20185_() - town.witchHut.m_123341_();
                        var dz = p.m_20189_() - town.witchHut.m_123343_();
                        var near = dx * dx + dz * dz < 24 * 24;
                        // hutFound is set once per player, so the message shows only the first
                        // time within 24 blocks.
                        if (near && !s.hutFound) {
                            s.hutFound = true;
                            data.m_77762_();
                            p.m_213846_(Component.m_237113_("You found the witch's hut. Talk to the witch.")
                                    .m_130940_(ChatFormatting.DARK_PURPLE));
                        }
                        // Respawn the witch if she has been gone for a while with the hut loaded.
                        if (dx * dx + dz * dz < 48 * 48 && w.m_143340_(town.witchHut)) {
                            var witch = town.witch == null ? null : w.m_8791_(town.witch);
                            var key = "hut:" + t.id();
                            if (witch instanceof WiseWitch && witch.m_6084_()) {
                                MISSING.remove(key);
                            } else if (w.m_46467_() - MISSING.computeIfAbsent(key, k -> w.m_46467_())
                                    > 100) {
                                MISSING.remove(key);
                                spawnHutWitch(w, t, town);
                            }
                        }
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // Pending searches are cancelled and all static maps emptied, so nothing carries over to
        // the next server start in the same JVM.
        TEMPLES.values().forEach(s -> s.search.cancel());
        TEMPLES.clear();
        // cancel(true) may interrupt the worker thread if the swamp search is running.
        SWAMPS.values().forEach(s -> s.result.cancel(true));
        SWAMPS.clear();
        MISSING.clear();
    }
}
