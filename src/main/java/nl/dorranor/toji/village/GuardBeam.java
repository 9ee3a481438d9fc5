/*
 * A short-lived entity whose position marks one end of a beam and whose three synced floats hold
 * the offset to the other end. A caller sets both ends through endpoints, clients rebuild the
 * offset with ray, and the server discards the entity once it has ticked ten times.
 */
package nl.dorranor.toji.village;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * Short-lived beam effect running from its position along {@link #ray()}; removed after ten ticks and never saved.
 */
public final class GuardBeam extends Entity {
    /**
     * Each offset component is its own synced float, so the span reaches clients through entity
     * data rather than through save data.
     */
    private static final EntityDataAccessor<Float> X = SynchedEntityData.m_135353_(GuardBeam.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> Y = SynchedEntityData.m_135353_(GuardBeam.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> Z = SynchedEntityData.m_135353_(GuardBeam.class, EntityDataSerializers.f_135029_);

    public GuardBeam(EntityType<? extends GuardBeam> type, Level level) {
        super(type, level);
        // Both settings keep the beam where endpoints places it instead of letting movement or
        // gravity shift the start point.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Stores from as the position and to minus from as the span; from (0,64,0) to (3,65,-4) gives
     * ray (3,1,-4).
     */
    public void endpoints(Vec3 from, Vec3 to) {
        this.m_146884_(from);
        Vec3 span = to.m_82546_(from);
        this.f_19804_.m_135381_(X, (float) span.f_82479_);
        this.f_19804_.m_135381_(Y, (float) span.f_82480_);
        this.f_19804_.m_135381_(Z, (float) span.f_82481_);
    }

    public Vec3 ray() {
        return new Vec3(this.f_19804_.m_135370_(X), this.f_19804_.m_135370_(Y), this.f_19804_.m_135370_(Z));
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(X, 0.0F);
        this.f_19804_.m_135372_(Y, 0.0F);
        this.f_19804_.m_135372_(Z, 0.0F);
    }

    /**
     * Returning false, writing nothing and discarding on read together mean a beam is never kept
     * across a reload.
     */
    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    protected void m_7380_(final CompoundTag tag) {
    }

    @Override
    protected void m_7378_(final CompoundTag tag) {
        this.m_146870_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Only the server side discards, once tickCount reaches 10, so the lifetime is counted in
        // one place.
        if (!this.m_9236_().f_46443_ && this.f_19797_ >= 10) {
            this.m_146870_();
        }
    }
}
