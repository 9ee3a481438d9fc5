/*
 * Defines a school-bound sorcerer entity that keeps the school key and slot it was enrolled under,
 * turns the slot into a synced appearance index, adds a goal built by SchoolLife and reports its
 * death back to SchoolLife. Enrollment goes through enroll, which sets both fields and the synced
 * look together. Loading a saved entity calls enroll again with the stored key and slot, so the
 * look comes back from the slot instead of being saved separately.
 */
package nl.dorranor.toji.village;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * School sorcerers: the students, teachers and librarian of a jujutsu school. Each is enrolled
 * in a school under a slot, and runs the school's task loop from {@link SchoolLife}.
 */
public class SchoolSorcerer extends JujutsuSorcerer {
    /** Appearance, synced to clients: 0/1 students, 2 and 3 the teachers, 4 the librarian. */
    private static final EntityDataAccessor<Integer> LOOK = SynchedEntityData.m_135353_(SchoolSorcerer.class, EntityDataSerializers.f_135028_);

    private long school;
    private int slot = -1; // 0-7 students, 8 and 9 teachers, 10 librarian; -1 not enrolled
    SchoolLife.Task task;
    Marker spot;
    long planned, nextPath, progressAt, nextAct;
    double best = Double.MAX_VALUE;

    public SchoolSorcerer(EntityType<? extends SchoolSorcerer> type, Level level) {
        super(type, level);
        m_21409_(EquipmentSlot.MAINHAND, 0);
        m_21409_(EquipmentSlot.OFFHAND, 0);
        m_21573_().m_26529_(16f);
    }

    public static AttributeSupplier.Builder attributes() {
        return JujutsuSorcerer.attributes().m_22268_(Attributes.f_22277_, 64.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(LOOK, 0);
    }

    public int look() {
        return f_19804_.m_135370_(LOOK);
    }

    public boolean student() {
        // Goes by the synced look rather than the slot, so an entity that was never enrolled keeps
        // the default look 0 and counts as a student, while teacher() and librarian() check the
        // slot and return false for -1.
        return look() <= 1;
    }

    public long school() {
        return school;
    }

    public int slot() {
        return slot;
    }

    public boolean teacher() {
        return slot == 8 || slot == 9;
    }

    public boolean librarian() {
        return slot == 10;
    }

    void enroll(long key, int slot) {
        this.school = key;
        this.slot = slot;
        // Student slots alternate between the two student looks by parity: slot 5 gives 5 % 2 = 1
        // and slot 6 gives 0. Slot 8 maps to 2, slot 9 to 3, and any other slot of 8 or above
        // falls through to 4.
        f_19804_.m_135381_(LOOK, slot < 8 ? slot % 2 : slot == 8 ? 2 : slot == 9 ? 3 : 4);
    }

    void act(int pose, int ticks) {
        pose(pose, ticks);
    }

    @Override
    public boolean schoolMember() {
        return true;
    }

    @Override
    protected boolean homeActivitiesAllowed() {
        return false;
    }

    @Override
    protected boolean externalSleepAllowed() {
        return true;
    }

    @Override
    public boolean m_6785_(double distance) {
        return false; // never despawn
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        // Added at priority 3 after the superclass has registered its own goals.
        this.f_21345_.m_25352_(3, SchoolLife.goal(this));
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        // The instanceof check limits the death report to the server copy of the entity.
        if (m_9236_() instanceof ServerLevel level) SchoolLife.died(level, this);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128356_("TojiSchoolKey", school);
        tag.m_128405_("TojiSchoolSlot", slot);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Re-enrolls only when the slot key is present. The save method always writes it, so
        // entities saved by this class always pass through enroll again and recompute their look.
        if (tag.m_128441_("TojiSchoolSlot")) enroll(tag.m_128454_("TojiSchoolKey"), tag.m_128451_("TojiSchoolSlot"));
    }
}
