/*
 * Builds a small platform around the waystone spot inside a generated structure and leaves a data
 * structure block marker there, with the village theme stored in the marker's persistent data.
 * When the marker is later handled on a live server level, finish swaps it for a two-block
 * waystones:waystone, initialises it through reflection and names it after the theme.
 * renameExisting renames plaza waystones that already exist. All of this does nothing unless the
 * waystones mod is loaded. A single static failure flag, shared by every level, stops further
 * attempts after the first reflective error until reset is called.
 */
package nl.dorranor.toji.village;

import com.mojang.logging.LogUtils;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StructureBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.StructureMode;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.guild.GuildData;

/** Turns the waystone structure marker into a real Waystones block when that mod is installed. The
 *  village theme travels in the marker's persistent data. */
public final class VillageWaystones {
    /**
     * Set by finish when the reflective setup throws. Both finish and renameExisting return early
     * while it is true, and reset clears it.
     */
    private static boolean failed;

    public static boolean installed() { return ModList.get().isLoaded("waystones"); }

    /** Builds the platform around the waystone spot and places the marker as a data structure block
     *  tagged with the village theme. */
    public static void platform(WorldGenLevel level, BlockPos start, StructurePlaceSettings settings,
                                Vec3i size, BoundingBox bounds, VillageTheme theme) {
        // Without the mod no platform or marker is placed, so finish never gets a marker to act
        // on.
        if (!installed()) return;
        // Local template position of the waystone centre, so the 5x5 square covers local x 2..6
        // and z 3..7.
        final int px = 4, pz = 5;
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            BlockPos local = new BlockPos(px + x, 0, pz + z);
            // Turns the local offset into a world position using the template's rotation and
            // mirror from settings, then adds start.
            BlockPos p = StructureTemplate.m_74563_(settings, local).m_121955_(start);
            // Cells outside the bounds being generated are skipped rather than written, so a
            // platform cut off at the edge of the bounds is only partly built.
            if (!bounds.m_71051_(p)) continue;
            // A cell is on the rim when either offset is ±2, giving 16 rim cells around a 3x3
            // inner floor of 9.
            boolean rim = Math.abs(x) == 2 || Math.abs(z) == 2;
            level.m_7731_(p, (rim ? Blocks.f_50387_ : Blocks.f_50222_).m_49966_(), 2);
            // Clears four blocks of air above each floor cell so template blocks cannot bury the
            // waystone. Flag 2 sends the change to clients without neighbour updates.
            for (int y = 1; y <= 4; y++) level.m_7731_(p.m_6630_(y), Blocks.f_50016_.m_49966_(), 2);
            if (Math.abs(x) == 2 && Math.abs(z) == 2) {
                // corner posts
                level.m_7731_(p.m_7494_(), Blocks.f_50225_.m_49966_(), 2);
                // Written after the air pass, so the corner post replaces the cleared air one and
                // two blocks above the floor.
                level.m_7731_(p.m_6630_(2), Blocks.f_50681_.m_49966_(), 2);
            }
        }
        // The marker sits one block above the centre floor cell, the same spot finish later fills
        // with the waystone's lower half.
        BlockPos m = StructureTemplate.m_74563_(settings, new BlockPos(px, 1, pz)).m_121955_(start);
        if (!bounds.m_71051_(m)) return;
        // A structure block in DATA mode, whose metadata string is how the marker is recognised
        // later.
        level.m_7731_(m, Blocks.f_50677_.m_49966_().m_61124_(StructureBlock.f_57110_, StructureMode.DATA), 2);
        BlockEntity marker = level.m_7702_(m);
        if (marker != null) {
            // Saves the block entity's tag, sets metadata to "toji_waystone" and loads the tag
            // back, because the metadata is only set through the saved tag here.
            CompoundTag tag = marker.m_187482_();
            tag.m_128359_("metadata", "toji_waystone");
            marker.m_142466_(tag);
            // Stored as the theme's serialized name so finish can read it back with
            // VillageTheme.saved.
            marker.getPersistentData().m_128359_("TojiVillageTheme", theme.m_7912_());
            marker.m_6596_();
        }
    }

    /**
     * Sets one block state property from its text value by searching the state's properties by
     * name. If the name is absent or the value does not parse, the state comes back unchanged, so
     * a waystone without an "origin" property still gets placed.
     */
    private static BlockState property(BlockState state, String name, String value) {
        for (Property<?> property : state.m_61147_()) {
            if (property.m_61708_().equals(name)) {
                return property.m_6215_(value).map(parsed -> (BlockState) state.m_61124_((Property) property,
                        (Comparable) parsed)).orElse(state);
            }
        }
        // No property with that name was found on this state.
        return state;
    }

    public static void finish(ServerLevel level, BlockPos marker) {
        // Skips the work when the mod is missing or an earlier attempt on this server session
        // failed.
        if (!installed() || failed) return;
        ResourceLocation id = new ResourceLocation("waystones", "waystone");
        Block block = ForgeRegistries.BLOCKS.getValue(id);
        // A missing registry entry is treated as the mod's block being unavailable, so the marker
        // is left in place.
        if (block == null || block == Blocks.f_50016_) return;
        // Theme choice: a saved name on the marker wins. With no saved name, a valid MEIDENLIFE
        // structure start at the marker picks MEIDENLIFE. Otherwise JUJUTSU stays. A missing
        // marker block entity also leaves JUJUTSU.
        VillageTheme theme = VillageTheme.JUJUTSU;
        BlockEntity origin = level.m_7702_(marker);
        if (origin != null) {
            String saved = origin.getPersistentData().m_128461_("TojiVillageTheme");
            // getString returns an empty string for a missing key, so an absent tag falls to the
            // structure check.
            if (!saved.isEmpty()) theme = VillageTheme.saved(saved);
            else if (VillageTheme.MEIDENLIFE.startAt(level, marker).m_73603_()) theme = VillageTheme.MEIDENLIFE;
        }
        try {
            // The upper half is built from the lower state, so it keeps origin=village and only
            // changes half.
            BlockState lower = property(property(block.m_49966_(), "half", "lower"), "origin", "village");
            level.m_7731_(marker, lower, 2);
            level.m_7731_(marker.m_7494_(), property(lower, "half", "upper"), 2);
            BlockEntity base = level.m_7702_(marker);
            BlockEntity top = level.m_7702_(marker.m_7494_());
            // Thrown inside the try so the catch restores the marker instead of leaving a block
            // without an entity.
            if (base == null) throw new IllegalStateException("Waystone has no block entity");
            Class<?> originClass = Class.forName("net.blay09.mods.waystones.api.WaystoneOrigin");
            // The VILLAGE constant is found by name among the enum's constants. orElseThrow fails
            // into the catch if no such constant exists.
            Object villageOrigin = Arrays.stream(originClass.getEnumConstants())
                    .filter(c -> ((Enum<?>) c).name().equals("VILLAGE"))
                    .findFirst().orElseThrow();
            base.getClass().getMethod("initializeWaystone", ServerLevelAccessor.class,
                    LivingEntity.class, originClass)
                    .invoke(base, level, null, villageOrigin);
            if (top != null) {
                Class<?> baseType = Class.forName("net.blay09.mods.waystones.block.entity.WaystoneBlockEntityBase");
                // The upper half copies its data from the lower half's entity, so base must
                // already be initialised.
                top.getClass().getMethod("initializeFromBase", baseType).invoke(top, base);
            }
            // The setName and updateWaystone calls must run after initialisation, since
            // getWaystone reads the waystone that initializeWaystone created.
            Object waystone = base.getClass().getMethod("getWaystone").invoke(base);
            waystone.getClass().getMethod("setName", String.class)
                    .invoke(waystone, theme == VillageTheme.MEIDENLIFE ? "MeidenLife Village" : "Sorcerer Society");
            Class<?> managerClass = Class.forName("net.blay09.mods.waystones.core.WaystoneManager");
            Object manager = managerClass.getMethod("get", MinecraftServer.class)
                    .invoke(null, level.m_7654_());
            // Pushes the renamed waystone to the server-wide manager so the new name is registered
            // beyond this block entity.
            managerClass.getMethod("updateWaystone", Class.forName("net.blay09.mods.waystones.api.IWaystone"))
                    .invoke(manager, waystone);
            // Re-stores the theme on the new block entity because the marker entity, and its
            // persistent data, were replaced.
            base.getPersistentData().m_128359_("TojiVillageTheme", theme.m_7912_());
            base.m_6596_();
            // Blocks were set with flag 2 only. This sends the block update and then notifies
            // neighbours of both halves once setup is complete.
            level.m_7260_(marker, lower, lower, 3);
            level.m_46672_(marker, block);
            level.m_46672_(marker.m_7494_(), block);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Disables the adapter for every later finish and renameExisting call until reset.
            failed = true;
            LogUtils.getLogger().warn(
                    "Village waystone adapter failed; disabling further attempts for this server session", e);
            // Restores the DATA structure block with the same metadata and theme and clears the
            // upper half, leaving the spot as a marker again.
            level.m_7731_(marker, Blocks.f_50677_.m_49966_().m_61124_(StructureBlock.f_57110_, StructureMode.DATA), 2);
            level.m_7731_(marker.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
            BlockEntity fallback = level.m_7702_(marker);
            if (fallback != null) {
                CompoundTag tag = fallback.m_187482_();
                tag.m_128359_("metadata", "toji_waystone");
                fallback.m_142466_(tag);
                fallback.getPersistentData().m_128359_("TojiVillageTheme", theme.m_7912_());
                fallback.m_6596_();
            }
        }
    }

    /** Renames existing plaza waystones to the village's theme name by reflection if Waystones is present. */
    public static void renameExisting(ServerLevel level, BlockPos marker) {
        // Returns when the mod is missing or the adapter is disabled.
        if (!installed() || failed) return;
        BlockState state = level.m_8055_(marker);
        ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        // Only blocks registered under the waystones namespace are considered.
        if (id == null || !id.m_135827_().equals("waystones")) return;
        BlockEntity base = level.m_7702_(marker);
        if (base == null) return;
        try {
            Object waystone = base.getClass().getMethod("getWaystone").invoke(base);
            String name = (String) waystone.getClass().getMethod("getName").invoke(waystone);
            // Only waystones whose names start with "Village Plaza" or "City Plaza" are renamed.
            // Others, including ones already renamed, return here.
            if (name == null || (!name.startsWith("Village Plaza") && !name.startsWith("City Plaza"))) return;
            VillageTheme theme = null;
            GuildData.Town record = GuildData.get(level).at(marker);
            // A guild town record at the marker decides the theme. Without one, the first theme
            // whose structure start is valid at the marker is used. If none matches, the name is
            // kept.
            if (record == null) {
                for (VillageTheme v : VillageTheme.values()) {
                    if (v.startAt(level, marker).m_73603_()) {
                        theme = v;
                        break;
                    }
                }
            } else {
                theme = record.theme;
            }
            if (theme == null) return;
            waystone.getClass().getMethod("setName", String.class)
                    .invoke(waystone, theme == VillageTheme.MEIDENLIFE ? "MeidenLife Village" : "Sorcerer Society");
            Class<?> managerClass = Class.forName("net.blay09.mods.waystones.core.WaystoneManager");
            Object manager = managerClass.getMethod("get", MinecraftServer.class).invoke(null, level.m_7654_());
            managerClass.getMethod("updateWaystone", Class.forName("net.blay09.mods.waystones.api.IWaystone")).invoke(manager, waystone);
            base.m_6596_();
            level.m_7260_(marker, state, state, 3);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Logged at debug level, and unlike finish a failure here does not set the failed
            // flag.
            LogUtils.getLogger().debug("Existing village waystone rename unavailable", e);
        }
    }

    /** Clears the failure flag so the adapter is tried again. */
    public static void reset() { failed = false; }

    private VillageWaystones() {}
}
