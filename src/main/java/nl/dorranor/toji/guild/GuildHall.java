package nl.dorranor.toji.guild;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import nl.dorranor.toji.village.VillageTheme;

/**
 * Everything about the guild building: template ids, template-local anchors
 * mapped into the world, and the stances agents use, falling back to the inn
 * while the town has no new guild.
 */
public final class GuildHall {

    // ====== Template-local anchors ======
    /** The reception desk. */
    public static final BlockPos RECEPTIONIST = new BlockPos(12, 2, 8);
    /** Behind the inn bar — the inn stance. */
    public static final BlockPos INNKEEPER = new BlockPos(19, 2, 8);
    /** Bar server post. */
    public static final BlockPos BARMAID = new BlockPos(17, 2, 8);
    /** Best guest bed. */
    public static final BlockPos GUEST_BED = new BlockPos(10, 7, 18);
    /** The floor spot in front of the guest bed — the "rest in the guild"
     *  stance. */
    public static final BlockPos GUEST_SPOT = new BlockPos(11, 7, 17);
    /** Front entrance. */
    public static final BlockPos ENTRANCE = new BlockPos(0, 2, 12);
    /** Drinker seats in the hall. */
    public static final List<BlockPos> DRINKERS = List.of(
            new BlockPos(22, 2, 6), new BlockPos(22, 2, 8),
            new BlockPos(17, 2, 17), new BlockPos(12, 2, 17), new BlockPos(10, 2, 17),
            new BlockPos(15, 2, 18), new BlockPos(7, 2, 18), new BlockPos(5, 2, 18),
            new BlockPos(17, 2, 19), new BlockPos(12, 2, 19), new BlockPos(10, 2, 19));

    /**
     * A spot where an agent stands ({@code approach}) and may sit
     * ({@code chair}, null if none), with the yaw to face there; {@code bath}
     * marks spots in the bath.
     */
    public record SocialSpot(BlockPos approach, BlockPos chair, float yaw, boolean bath) {}

    /**
     * The bar chairs; each entry's facing is taken from the chair towards
     * its approach spot.
     */
    private static final int[][] BAR_CHAIRS = {
            // x,z,ax,az (chair x/z, approach x/z)
            {18, 17, 17, 17}, {13, 17, 12, 17}, {9, 17, 10, 17},
            {14, 18, 15, 18}, {8, 18, 7, 18}, {4, 18, 5, 18},
            {18, 19, 17, 19}, {13, 19, 12, 19}, {9, 19, 10, 19},
            {5, 20, 5, 19},
            {4, 17, 5, 17}};

    /** Bath stances. */
    public static final List<BlockPos> BATHERS = List.of(
            new BlockPos(5, 7, 18), new BlockPos(7, 7, 18), new BlockPos(6, 7, 19));

    /** Guest bed [3]. */
    public static final List<BlockPos> TRAVELER_BEDS = List.of(
            new BlockPos(26, 7, 5), new BlockPos(26, 7, 14), new BlockPos(26, 7, 16));
    /** Floor spot in front of the guest bed [3]. */
    public static final List<BlockPos> TRAVELER_SPOTS = List.of(
            new BlockPos(24, 7, 5), new BlockPos(24, 7, 14), new BlockPos(24, 7, 16));
    public static final Vec3i SIZE = new Vec3i(33, 23, 27);

    // ====== Inn-fallback furniture ======
    private static final int[][] INN_SEATS = {
            {4, 1, 11}, {8, 1, 11}, {4, 1, 17}, {8, 1, 17}, {14, 1, 14}, {18, 1, 14}};

    // ====== Identification helpers ======
    /** True if the id names a guild template (repaired or broken). */
    public static boolean template(ResourceLocation id) {
        // Only the path is tested, so a matching path in any namespace counts.
        String path = id.m_135815_();
        return path.endsWith("/guild") || path.endsWith("/guild_broken");
    }

    /** @param repaired true = finished guild; false = pre-completion ruin. */
    public static ResourceLocation template(GuildData.Town t, boolean repaired) {
        // Any theme but MEIDENLIFE uses the jujutsu_society set. Example: a broken guild of
        // another theme gives tojisurvival:jujutsu_society/guild_broken.
        return new ResourceLocation("tojisurvival", (t.theme == VillageTheme.MEIDENLIFE ? "meidenlife_village" : "jujutsu_society") + (repaired ? "/guild" : "/guild_broken"));
    }

    /** The settings the guild is placed with, using the town's guild rotation. */
    public static StructurePlaceSettings settings(GuildData.Town t) {
        return new StructurePlaceSettings()
                .m_74379_(t.guildRotation)
                .m_74392_(false).m_74402_(true);
    }

    /**
     * Translates a template-local position into the world position.
     * @param t town that the building belongs to
     * @param p template-local position
     * @return world position
     */
    public static BlockPos local(GuildData.Town t, BlockPos p) {
        // Only the rotation is applied, so anchors match the placed building only while
        // guildRotation and guildOrigin match what the template was placed with.
        return StructureTemplate.m_74563_(
                new StructurePlaceSettings().m_74379_(t.guildRotation), p
        ).m_121955_(t.guildOrigin);
    }

    /** Staff facing: the template's south, rotated with the guild. */
    public static float staffYaw(GuildData.Town t) {
        return t.guildRotation.m_55954_(Direction.SOUTH).m_122435_();
    }

    // ===== Hospitality selector =====================================
    /** Does the village offer accommodation yet (completed guild, or the
     *  repaired inn)? */
    public static boolean hospitality(GuildData.Town t) {
        // The ternary binds first, so the inn branch is (innRepaired && innOrigin != null), and a
        // new guild counts only once it is repaired.
        return t.newGuild() ? t.guildRepaired : t.innRepaired && t.innOrigin != null;
    }

    /** The hostel-life anchor: the guild once settled, else the inn. */
    public static BlockPos anchor(GuildData.Town t) {
        // Without a new guild this is innOrigin, which may be null.
        return t.newGuild() ? t.guildOrigin : t.innOrigin;
    }

    /** The "rest in the hostel" stance: the guild guest spot, or the inn's
     *  own spot otherwise. */
    public static BlockPos restSpot(GuildData.Town t) {
        return t.newGuild() ? local(t, GUEST_SPOT) : InnLife.local(t, new BlockPos(6, 6, 6));
    }

    /** Facing for {@link #restSpot}. */
    public static float restYaw(GuildData.Town t) {
        // The guild faces the template's west, the inn its own south, each turned by that
        // building's rotation.
        return t.newGuild()
                ? t.guildRotation.m_55954_(Direction.WEST).m_122435_()
                : t.innRotation.m_55954_(Direction.SOUTH).m_122435_();
    }

    /** The best guest bed: the guild room bed, or the inn's bed. */
    public static BlockPos guestBed(GuildData.Town t) {
        return t.newGuild() ? local(t, GUEST_BED) : InnLife.local(t, new BlockPos(5, 6, 4));
    }

    /** Hall drinker seats in the guild, else the inn's seats. */
    public static List<BlockPos> seats(GuildData.Town t) {
        // A fresh list each call; empty when there is neither a new guild nor an inn origin.
        ArrayList<BlockPos> result = new ArrayList<>();
        if (t.newGuild()) {
            for (BlockPos p : DRINKERS) result.add(local(t, p));
        } else if (t.innOrigin != null) {
            for (int[] p : INN_SEATS) result.add(InnLife.local(t, new BlockPos(p[0], p[1], p[2])));
        }
        return result;
    }

    /**
     * Chat spots for an evening swarm: the bar chairs (guild) or the inn's
     * seats without chairs.
     */
    public static List<SocialSpot> barSpots(GuildData.Town t) {
        ArrayList<SocialSpot> result = new ArrayList<>();
        if (t.newGuild()) {
            for (int[] p : BAR_CHAIRS) {
                BlockPos chair = new BlockPos(p[0], 2, p[1]);
                BlockPos approach = new BlockPos(p[2], 2, p[3]);
                // Chair and approach differ by one block on x or z only, so the delta names one
                // direction. Example: {18, 17, 17, 17} gives (-1, 0, 0), west, which is then
                // turned by the guild rotation.
                Direction forward = Direction.m_122378_(
                        approach.m_123341_() - chair.m_123341_(), 0,
                        approach.m_123343_() - chair.m_123343_());
                result.add(new SocialSpot(local(t, approach), local(t, chair),
                        t.guildRotation.m_55954_(forward).m_122435_(), false));
            }
        } else {
            // These seats are already world positions, so local() isn't applied again; they have
            // no chair, and there are none when the inn has no origin.
            for (BlockPos at : seats(t)) {
                result.add(new SocialSpot(at, null, t.innRotation.m_55954_(Direction.SOUTH).m_122435_(), false));
            }
        }
        return result;
    }

    /**
     * Bath spots. Guild-only (the inn has no bath).
     */
    private static final int[][] BATH_SEATS = { // x, z, approach x, approach z
            {4, 19, 5, 19}, {8, 19, 7, 19}, {6, 20, 6, 19},
            {4, 18, 5, 18}, {8, 18, 7, 18}
    };

    public static List<SocialSpot> bathSpots(GuildData.Town t) {
        // Without a new guild, an empty list that can't be modified.
        if (!t.newGuild()) return List.of();
        ArrayList<SocialSpot> result = new ArrayList<>();
        for (int[] p : BATH_SEATS) {
            BlockPos at = new BlockPos(p[2], 7, p[3]);
            // The water block goes in the chair field and the dry spot in approach, both on the y
            // = 7 floor.
            BlockPos water = new BlockPos(p[0], 7, p[1]);
            result.add(new SocialSpot(local(t, at), local(t, water),
                    t.guildRotation.m_55954_(Direction.NORTH).m_122435_(), true));
        }
        return result;
    }

    /** Guild front-door standing spot; null without the guild. */
    public static BlockPos entrance(GuildData.Town t) {
        return t.newGuild() ? local(t, ENTRANCE) : null;
    }

    /** The reception desk; null without the guild. */
    public static BlockPos desk(GuildData.Town t) {
        return t.newGuild() ? local(t, RECEPTIONIST) : null;
    }

    // ====== One-time placement fixes ======
    // Clears the blocks at the PATCHED_CARPETS positions and opens the doors
    // at PATCHED_DOORS in a repaired guild.
        private static final List<BlockPos> PATCHED_CARPETS = List.of(new BlockPos(6, 7, 14), new BlockPos(20, 7, 11), new BlockPos(20, 7, 12), new BlockPos(20, 7, 13));
        private static final List<BlockPos> PATCHED_DOORS = List.of(new BlockPos(17, 7, 15), new BlockPos(18, 7, 15));

        /**
         * Patches repaired guilds so agents don't remain locked in.
         * @param w world
         * @param t town
         * @return false if a needed position isn't loaded yet (retry), true otherwise
         */
        static boolean patchRepairedHall(ServerLevel w, GuildData.Town t) {
            // Nothing to patch counts as done (true), so callers only retry when false comes back
            // for unloaded positions.
            if (!t.newGuild() || !t.guildRepaired || t.guildOrigin == null) return true;
                // Every carpet and door position is checked for being loaded before any block
                // changes, so one call patches all of them or none.
                for (BlockPos p : PATCHED_CARPETS) if (!w.m_143340_(local(t, p))) return false;
                for (BlockPos p : PATCHED_DOORS) if (!w.m_143340_(local(t, p))) return false;
                for (BlockPos p : PATCHED_CARPETS) {
                    BlockPos at = local(t, p);
                    // Only that one block type is cleared; anything else at the spot is left
                    // alone.
                    if (w.m_8055_(at).m_60713_(Blocks.f_50350_))
                        w.m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
                }
                for (BlockPos p : PATCHED_DOORS) {
                    BlockPos at = local(t, p);
                    // A door is changed only when both the lower and the upper block are doors and
                    // the lower one is still closed; both halves are written so they stay in step.
                    BlockState lower = w.m_8055_(at), upper = w.m_8055_(at.m_7494_());
                    if (lower.m_60734_() instanceof DoorBlock && upper.m_60734_() instanceof DoorBlock
                            && !lower.m_61143_(DoorBlock.f_52727_)) {
                        // Flag 10 leaves out the neighbour-update bit that flag 3 below carries,
                        // so writing one half doesn't set off updates before the other half is
                        // written.
                        w.m_7731_(at, lower.m_61124_(DoorBlock.f_52727_, true), 10);
                        w.m_7731_(at.m_7494_(), upper.m_61124_(DoorBlock.f_52727_, true), 10);
                    }
                }
                return true;
        }

    // ====== Placement bounds ======
    /** The world box the guild template covers. */
    public static net.minecraft.world.level.levelgen.structure.BoundingBox bounds(GuildData.Town t) {
        // Corners are (0, 0, 0) and SIZE minus one, (32, 22, 26), both moved through the same
        // rotation and origin as every anchor.
        net.minecraft.core.BlockPos a = local(t, net.minecraft.core.BlockPos.f_121853_),
                b = local(t, new net.minecraft.core.BlockPos(SIZE.m_123341_() - 1, SIZE.m_123342_() - 1, SIZE.m_123343_() - 1));
        return net.minecraft.world.level.levelgen.structure.BoundingBox.m_162375_(a, b);
    }

    /**
     * Only static members, so no instances.
     */
    private GuildHall() {
    }
}
