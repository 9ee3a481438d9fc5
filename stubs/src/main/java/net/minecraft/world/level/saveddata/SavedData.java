// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public class SavedData {
    private boolean dirty;

    /** save: writes this data into the tag and returns it. */
    public CompoundTag m_7176_(CompoundTag tag) {
        return tag;
    }

    /** setDirty() */
    public void m_77762_() {
        setDirty(true);
    }

    public void setDirty() {
        m_77762_();
    }

    /** setDirty(boolean) */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
