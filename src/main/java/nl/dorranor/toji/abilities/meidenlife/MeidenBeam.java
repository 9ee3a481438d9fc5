/*
 * A beam entity whose far end is kept as an offset from its own position in three synced floats,
 * plus a synced horse id that picks the start point. Callers must keep calling endpoints; each
 * call moves the entity, rewrites the offset and stamps the current m_46467_ value. The server
 * tick removes the beam once that stamp falls more than 4 behind. Its tag-writing override stores
 * nothing and its tag-reading override calls m_146870_, so nothing is kept through its tag.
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

/** Cosmetic beam of the Paarde-lezer; it discards itself once its endpoints stop
 *  being refreshed. */
public final class MeidenBeam extends Entity {
	private static final EntityDataAccessor<Float> X = SynchedEntityData.m_135353_(MeidenBeam.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> Y = SynchedEntityData.m_135353_(MeidenBeam.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> Z = SynchedEntityData.m_135353_(MeidenBeam.class, EntityDataSerializers.f_135029_);
	/** Entity id of the horse the beam starts from, -1 if none. */
	private static final EntityDataAccessor<Integer> HORSE = SynchedEntityData.m_135353_(MeidenBeam.class, EntityDataSerializers.f_135028_);

	/**
	 * Holds the m_46467_ value from the last endpoints call. It is 0 until the first call, so a
	 * beam that is never given endpoints is removed on its first server tick once that counter
	 * exceeds 4.
	 */
	private long updated;

	public MeidenBeam(EntityType<? extends MeidenBeam> type, Level level) {
		super(type, level);
		f_19794_ = true;
		m_20242_(true);
	}

	public Vec3 end() {
		// Adds the stored offset back to the current position; for example, position (0, 64, 0)
		// with offset (3, 0, 4) gives an end of (3, 64, 4).
		return m_20182_().m_82520_(f_19804_.m_135370_(X), f_19804_.m_135370_(Y), f_19804_.m_135370_(Z));
	}

	/** Start of the beam: the horse's mouth if the horse is known, otherwise the beam's own position. */
	public Vec3 start(float partial) {
		// If HORSE is -1, or the id does not resolve to a PegasusMount, this falls back to the
		// beam's own interpolated position.
		Entity horse = m_9236_().m_6815_(f_19804_.m_135370_(HORSE));
		return horse instanceof PegasusMount mount ? mount.mouthPosition(partial) : m_20318_(partial);
	}

	public void endpoints(Vec3 from, Vec3 to) {
		m_146884_(from);
		Vec3 delta = to.m_82546_(from);
		// Offsets are narrowed to float before syncing, so very long beams lose some precision at
		// the far end.
		f_19804_.m_135381_(X, (float) delta.f_82479_);
		f_19804_.m_135381_(Y, (float) delta.f_82480_);
		f_19804_.m_135381_(Z, (float) delta.f_82481_);
		updated = m_9236_().m_46467_();
	}

	public void endpoints(Vec3 from, Vec3 to, int horseId) {
		endpoints(from, to);
		// The two-argument overload never touches HORSE, so calling it leaves whatever horse id
		// was set before.
		f_19804_.m_135381_(HORSE, horseId);
	}

	@Override protected void m_8097_() {
		f_19804_.m_135372_(X, 0f);
		f_19804_.m_135372_(Y, 0f);
		f_19804_.m_135372_(Z, 0f);
		f_19804_.m_135372_(HORSE, -1);
	}

	@Override protected void m_7378_(CompoundTag tag) { m_146870_(); }
	@Override protected void m_7380_(CompoundTag tag) {}
	@Override public boolean m_142391_() { return false; }

	@Override public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override public void m_8119_() {
		super.m_8119_();
		// Only the server runs this staleness check; clients do not discard on their own.
		if (!m_9236_().f_46443_ && m_9236_().m_46467_() - updated > 4L) m_146870_();
	}
}
