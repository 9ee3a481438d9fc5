/*
 * A short-lived entity for a shot. endpoints places it at the start and stores the end as a synced
 * float offset, and end() adds that offset back. On the server, each tick copies f_19797_ into the
 * synced AGE so age(partial) can read it. The entity is removed once that count reaches
 * LIFE_TICKS.
 */
package nl.dorranor.toji.abilities.meidenlife;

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

/** A purely cosmetic line of light for the Paarde-lezer shot. */
public final class RailgunVisual extends Entity {
	/** Ticks the flare lingers before discarding itself. */
	public static final int LIFE_TICKS = 24;
	private static final EntityDataAccessor<Integer> AGE =
		SynchedEntityData.m_135353_(RailgunVisual.class, EntityDataSerializers.f_135028_);
	/**
	 * Adds the partial tick to the last synced count; for example, AGE 10 at partial 0.5 gives
	 * 10.5.
	 */
	public float age(float partial) { return f_19804_.m_135370_(AGE) + partial; }

	private static final EntityDataAccessor<Float> X = SynchedEntityData.m_135353_(RailgunVisual.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> Y = SynchedEntityData.m_135353_(RailgunVisual.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> Z = SynchedEntityData.m_135353_(RailgunVisual.class, EntityDataSerializers.f_135029_);

	public RailgunVisual(EntityType<? extends RailgunVisual> type, Level level) {
		super(type, level);
		f_19794_ = true;
		m_20242_(true);
	}

	/**
	 * Unlike MeidenBeam there is no refresh stamp, so one call after spawning is enough; the
	 * lifetime depends only on the tick count.
	 */
	public void endpoints(Vec3 from, Vec3 to) {
		m_146884_(from);
		Vec3 delta = to.m_82546_(from);
		f_19804_.m_135381_(X, (float) delta.f_82479_);
		f_19804_.m_135381_(Y, (float) delta.f_82480_);
		f_19804_.m_135381_(Z, (float) delta.f_82481_);
	}

	public Vec3 end() {
		return m_20182_().m_82520_(f_19804_.m_135370_(X), f_19804_.m_135370_(Y), f_19804_.m_135370_(Z));
	}

	@Override protected void m_8097_() {
		f_19804_.m_135372_(AGE, 0);
		f_19804_.m_135372_(X, 0f);
		f_19804_.m_135372_(Y, 0f);
		f_19804_.m_135372_(Z, 0f);
	}

	@Override public boolean m_142391_() { return false; }

	@Override protected void m_7380_(CompoundTag tag) {}
	/**
	 * The tag reader calls m_146870_ and the writer stores nothing, so nothing of this entity
	 * carries over through its tag.
	 */
	@Override protected void m_7378_(CompoundTag tag) { m_146870_(); }

	@Override public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override public void m_8119_() {
		super.m_8119_();
		if (!m_9236_().f_46443_) {
			// Server only: AGE mirrors f_19797_ so the value is synced; once it reaches 24
			// (LIFE_TICKS), m_146870_ runs.
			f_19804_.m_135381_(AGE, f_19797_);
			if (f_19797_ >= LIFE_TICKS) m_146870_();
		}
	}
}
