// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A kind of structure piece: how to load one back from its saved tag. */
public interface StructurePieceType {
    StructurePiece m_207187_(StructurePieceSerializationContext context, CompoundTag tag);

    interface ContextlessType extends StructurePieceType {
        StructurePiece m_210155_(CompoundTag tag);

        @Override
        default StructurePiece m_207187_(StructurePieceSerializationContext context, CompoundTag tag) {
            return m_210155_(tag);
        }
    }

    interface StructureTemplateType extends StructurePieceType {
        StructurePiece m_210159_(StructureTemplateManager manager, CompoundTag tag);

        @Override
        default StructurePiece m_207187_(StructurePieceSerializationContext context, CompoundTag tag) {
            return m_210159_(context.structureTemplateManager(), tag);
        }
    }
}
