/*
 * Defines a short visual beam entity. The server places it at the start point and stores the
 * offset to the end point in three synced floats, with two synced colour flags, so clients can
 * draw the ray from the entity's position. Callers set the endpoints and colours after
 * construction; until then the synced values are zero and false. The server removes the entity
 * after ten ticks, and it keeps nothing in saved data.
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

/** A short-lived beam entity; its offset to the end point and its colour flags are synced to clients. */
public final class SorcererBeam extends Entity {
    /**
     * The offset is kept as three separate floats, so the end point is rebuilt in float precision.
     */
    private static final EntityDataAccessor<Float> X =
            SynchedEntityData.m_135353_(SorcererBeam.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> Y =
            SynchedEntityData.m_135353_(SorcererBeam.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> Z =
            SynchedEntityData.m_135353_(SorcererBeam.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> RED =
            SynchedEntityData.m_135353_(SorcererBeam.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> WHITE =
            SynchedEntityData.m_135353_(SorcererBeam.class, EntityDataSerializers.f_135035_);

    /**
     * The colour setters write synced data, so changes made on the server reach tracking clients.
     */
    public boolean white() { return f_19804_.m_135370_(WHITE); }
    public void white(boolean value) { f_19804_.m_135381_(WHITE, value); }
    public boolean red() { return f_19804_.m_135370_(RED); }
    public void red(boolean value) { f_19804_.m_135381_(RED, value); }

    public SorcererBeam(EntityType<? extends SorcererBeam> type, Level level) {
        super(type, level);
        f_19794_ = true;
        m_20242_(true);
    }

    /**
     * Moves the entity to start and stores end minus start; for example start (10, 64, 10) and end
     * (13, 65, 6) store (3, 1, -4), which ray() returns.
     */
    public void endpoints(Vec3 start, Vec3 end) {
        m_146884_(start);
        Vec3 d = end.m_82546_(start);
        f_19804_.m_135381_(X, (float) d.f_82479_);
        f_19804_.m_135381_(Y, (float) d.f_82480_);
        f_19804_.m_135381_(Z, (float) d.f_82481_);
    }

    /** Endpoint minus the entity origin. */
    public Vec3 ray() {
        return new Vec3(f_19804_.m_135370_(X), f_19804_.m_135370_(Y), f_19804_.m_135370_(Z));
    }

    /**
     * Registers all five synced keys with their defaults; each key has to be defined here before
     * its getters or setters are used.
     */
    @Override protected void m_8097_() {
        f_19804_.m_135372_(RED, false);
        f_19804_.m_135372_(WHITE, false);
        f_19804_.m_135372_(X, 0F);
        f_19804_.m_135372_(Y, 0F); f_19804_.m_135372_(Z, 0F);
    }

    @Override public boolean m_142391_() { return false; }
    /**
     * Nothing is written to a tag, and a beam loaded from one removes itself, so beams do not
     * survive a reload.
     */
    @Override protected void m_7380_(CompoundTag tag) {}
    @Override protected void m_7378_(CompoundTag tag) { m_146870_(); }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The server removes the beam after ten ticks.
        if (!m_9236_().f_46443_) {
            if (f_19797_ >= 10) m_146870_();
        }
    }
}
