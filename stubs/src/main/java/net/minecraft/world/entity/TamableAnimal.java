// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class TamableAnimal extends Animal implements OwnableEntity {
    private boolean tame;
    private boolean inSittingPose;
    private boolean orderedToSit;
    private UUID owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean m_21824_() {
        return tame;
    }

    public void m_7105_(boolean tame) {
        this.tame = tame;
    }

    public boolean m_21825_() {
        return inSittingPose;
    }

    public void m_21837_(boolean sitting) {
        this.inSittingPose = sitting;
    }

    public boolean m_21827_() {
        return orderedToSit;
    }

    public void m_21839_(boolean orderedToSit) {
        this.orderedToSit = orderedToSit;
    }

    @Override
    public UUID m_21805_() {
        return owner;
    }

    public void m_21816_(UUID owner) {
        this.owner = owner;
    }

    /** tame: the player becomes the owner. */
    public void m_21828_(Player player) {
        // Unlike the game, taming a server player here fires no taming advancement trigger; only
        // the two fields are set.
        m_7105_(true);
        m_21816_(player.m_20148_());
    }

    @Override
    public CompoundTag m_20240_(CompoundTag tag) {
        super.m_20240_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128379_("Sitting", orderedToSit);
        return tag;
    }

    @Override
    public void m_20258_(CompoundTag tag) {
        super.m_20258_(tag);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        tame = owner != null;
        orderedToSit = tag.m_128471_("Sitting");
        inSittingPose = orderedToSit;
    }
}
