/*
 * Stores which player a prison realm piece belongs to, that player's name and the piece's
 * generation number, and saves them with the chunk. PrisonRealmBlock reads these values to decide
 * whether the piece is current.
 */
package nl.dorranor.toji.realm;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import nl.dorranor.toji.TojiContent;

public final class PrisonRealmBlockEntity extends BlockEntity {
    private UUID owner;
    private String ownerName = "";
    private int generation;

    public PrisonRealmBlockEntity(BlockPos pos, BlockState state) {
        super(TojiContent.PRISON_REALM_ENTITY.get(), pos, state);
    }

    public UUID owner() {
        return owner;
    }

    public String ownerName() {
        return ownerName;
    }

    public int generation() {
        return generation;
    }

    /**
     * A null name becomes "" so that saving never writes a null string, and marking the entity
     * changed gets the new values saved.
     */
    public void set(UUID owner, String ownerName, int generation) {
        this.owner = owner;
        this.ownerName = ownerName == null ? "" : ownerName;
        this.generation = generation;
        m_6596_();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Schedule a block tick so a stale piece crumbles shortly after loading.
        if (this.f_58857_ instanceof ServerLevel level) {
            // After the 2-tick delay PrisonRealmBlock's tick runs, which crumbles the piece if its
            // generation is no longer current.
            level.m_186460_(this.f_58858_, m_58900_().m_60734_(), 2); // 2 ticks
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing Owner tag leaves owner null, and PrisonRealmBlock then drops nothing for this
        // piece.
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.ownerName = tag.m_128461_("OwnerName");
        this.generation = tag.m_128451_("Generation");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Owner is only written when it is set, which matches the presence check on load.
        if (this.owner != null) {
            tag.m_128362_("Owner", this.owner);
        }
        tag.m_128359_("OwnerName", this.ownerName);
        tag.m_128405_("Generation", this.generation);
    }
}
