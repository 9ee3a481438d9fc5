/*
 * Names the two village variants and derives their resource identifiers from per-constant folder
 * and tag names, all in the tojisurvival namespace. CODEC serializes a theme by the name returned
 * from m_7912_, and saved maps a stored name back to a constant. startAt finds, in a loaded level,
 * the start of this theme's own structure whose bounds contain a position. When no such start
 * exists, it returns the sentinel StructureStart.f_73561_.
 */
package nl.dorranor.toji.village;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public enum VillageTheme implements StringRepresentable {
    JUJUTSU("jujutsu", "jujutsu_society", "society_destinations"),
    MEIDENLIFE("meidenlife", "meidenlife_village", "meidenlife_destinations");

    /**
     * The codec reads and writes themes by the name string, so renaming a constant's name breaks
     * previously saved values.
     */
    public static final Codec<VillageTheme> CODEC = StringRepresentable.m_216439_(VillageTheme::values);
    private final String name;
    private final String folder;
    private final String destinations;

    VillageTheme(String name, String folder, String destinations) {
        this.name = name;
        this.folder = folder;
        this.destinations = destinations;
    }

    @Override public String m_7912_() { return name; }

    public ResourceLocation structureId() {
        return new ResourceLocation("tojisurvival", folder);
    }

    public ResourceLocation template(String path) {
        // For example, JUJUTSU.template("houses/a") gives tojisurvival:jujutsu_society/houses/a.
        return new ResourceLocation("tojisurvival", folder + "/" + path);
    }

    public TagKey<Structure> destinations() {
        // The tag lives in the same structure registry used by startAt, under the destinations
        // name, such as tojisurvival:society_destinations.
        return TagKey.m_203882_(Registries.f_256944_,
                new ResourceLocation("tojisurvival", destinations));
    }

    /**
     * Returns the valid start of this theme's structure whose horizontal bounds
     * contain the position, or the invalid start if there is none or the
     * position is not loaded.
     */
    public StructureStart startAt(ServerLevel level, BlockPos at) {
        // An unloaded position returns the sentinel before any registry or chunk lookup is done.
        if (!level.m_46805_(at)) return StructureStart.f_73561_;
        Structure self = level.m_9598_()
                .m_175515_(Registries.f_256944_)
                .m_7745_(structureId());
        // A registry with no entry for structureId yields the sentinel, not an exception.
        if (self == null) return StructureStart.f_73561_;
        for (StructureStart candidate : level.m_215010_().m_220477_(new ChunkPos(at),
                structure -> structure == self)) {
            if (!candidate.m_73603_()) continue;
            var box = candidate.m_73601_();
            if (at.m_123341_() >= box.m_162395_() && at.m_123341_() <= box.m_162399_()
                    && at.m_123343_() >= box.m_162398_() && at.m_123343_() <= box.m_162401_()) {
                return candidate;
            }
        }
        return StructureStart.f_73561_;
    }

    public static VillageTheme saved(String name) {
        // Any other value, including null (since "meidenlife".equals(null) is false), falls back
        // to JUJUTSU.
        return "meidenlife".equals(name) ? MEIDENLIFE : JUJUTSU;
    }
}
