// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** How a template is placed: turned, clipped to a box, with which processors. */
public class StructurePlaceSettings {
    private Rotation rotation = Rotation.NONE;
    private BlockPos rotationPivot = new BlockPos(0, 0, 0);
    private boolean ignoreEntities;
    private boolean knownShape;
    private BoundingBox boundingBox;
    private final List<StructureProcessor> processors = new ArrayList<>();

    public StructurePlaceSettings m_74379_(Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    public Rotation m_74404_() {
        return rotation;
    }

    public StructurePlaceSettings m_74385_(BlockPos pivot) {
        this.rotationPivot = pivot;
        return this;
    }

    public BlockPos m_74407_() {
        return rotationPivot;
    }

    public StructurePlaceSettings m_74392_(boolean ignoreEntities) {
        this.ignoreEntities = ignoreEntities;
        return this;
    }

    public boolean m_74408_() {
        return ignoreEntities;
    }

    public StructurePlaceSettings m_74402_(boolean knownShape) {
        this.knownShape = knownShape;
        return this;
    }

    public StructurePlaceSettings m_74381_(BoundingBox box) {
        this.boundingBox = box;
        return this;
    }

    public BoundingBox m_74409_() {
        return boundingBox;
    }

    public StructurePlaceSettings m_74383_(StructureProcessor processor) {
        processors.add(processor);
        return this;
    }

    public List<StructureProcessor> m_74411_() {
        return processors;
    }
}
