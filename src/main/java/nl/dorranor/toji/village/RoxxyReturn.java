/*
 * Plays a timed departure before the companion is sent home. begin records the start game time
 * under a persistent key, stops her and sets a pose. It also drops player views that would hold
 * her in place. While the key exists, tick freezes her horizontal motion and draws effects. When
 * the effects end, tick removes the key, resets the pose and calls returnHome, telling the owner
 * when that fails. Lizzy instances use their own timeline, ending at age 28 with a rising burst
 * whose height comes from lizzyHeight; others end at age 30.
 */
package nl.dorranor.toji.village;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;

import nl.dorranor.toji.TojiContent;

import org.joml.Vector3f;

/** Departure animation before the companion returns home. The start time is kept in her
 * persistent data. */
public final class RoxxyReturn {
	private static final String KEY = "RoxxyReturnStarted";
	private static final DustParticleOptions RED =
			new DustParticleOptions(
					new Vector3f(1.0F, 0.015F, 0.035F), 1.4F);
	private static final DustParticleOptions BLACK =
			new DustParticleOptions(
					new Vector3f(0.025F, 0.005F, 0.035F), 1.5F);

	public static boolean active(SorcererHead npc) {
		return npc.getPersistentData().m_128441_(KEY);
	}

	public static boolean begin(SorcererHead npc, ServerPlayer player) {
		// Refuses if a departure is already running, if the player is not the hirer, or if she is
		// dead.
		if (active(npc) || !player.m_20148_().equals(IsaCompanion.hirer(npc))
				|| !npc.m_6084_()) return false;
		npc.getPersistentData().m_128356_(KEY, npc.m_9236_().m_46467_());
		npc.m_21573_().m_26573_();
		npc.m_6710_(null);
		npc.m_8127_();
		if (npc.m_5803_()) npc.m_5796_();
		npc.pose(npc instanceof Lizzy ? 9 : 5, 34);
		RoxxyInteraction.forget(npc);
		return true;
	}

	/** Returns true while the departure runs this tick. */
	public static boolean tick(SorcererHead npc) {
		if (!active(npc) || !(npc.m_9236_() instanceof ServerLevel level)) return false;
		if (npc instanceof Lizzy) return lizzyTick(npc, level);
		// Age counts ticks since begin, for example 12 when begin ran at time 1000 and it is now
		// 1012.
		long age = level.m_46467_() - npc.getPersistentData().m_128454_(KEY);
		npc.m_21573_().m_26573_();
		npc.m_20334_(0.0, npc.m_20184_().f_82480_, 0.0);
		npc.pose(5, 2);
		if (age % 2 == 0) {
			for (int i = 0; i < 12; i++) {
				// Twelve particles at 30-degree steps, rotating 0.28 radians per tick. The radius
				// shrinks 0.018 per tick from 0.9, to 0.72 at age 10 and 0.396 at age 28.
				double angle = i * Math.PI / 6.0 + age * 0.28;
				double r = Math.max(0.1, 0.9 - age * 0.018);
				// The particle height cycles through ten steps of 0.12 as the age advances.
				level.m_8767_(i % 2 == 0 ? RED : BLACK,
						npc.m_20185_() + Math.cos(angle) * r,
						npc.m_20186_() + 0.15 + Math.floorMod(i + (int) age, 10) * 0.12,
						npc.m_20189_() + Math.sin(angle) * r,
						1, 0, 0, 0, 0);
			}
		}
		// Ages 0 to 29 only animate. Any age of 30 or more finishes, so a jump in level time ends
		// the departure on the next tick.
		if (age < 30) return true;
		level.m_8767_(RED, npc.m_20185_(), npc.m_20186_() + 0.65, npc.m_20189_(), 40,
				0.45, 0.65, 0.45, 0.025);
		level.m_8767_(BLACK, npc.m_20185_(), npc.m_20186_() + 0.65, npc.m_20189_(), 40,
				0.45, 0.65, 0.45, 0.025);
		// Removing the key makes active false, so later ticks return false.
		npc.getPersistentData().m_128473_(KEY);
		npc.pose(0, 0);
		// Without a home to return to, the owner is told.
		if (!IsaCompanion.returnHome(npc)) {
			ServerPlayer owner = IsaCompanion.owner(npc);
			if (owner != null) {
				owner.m_5661_(Component.m_237115_(
						"isa.tojisurvival.no_home_arrival"), true);
			}
		}
		// The finishing tick also reports true.
		return true;
	}

	/** Height of the rise: flat for the first 10 ticks, then a parabola over 18 ticks. */
	public static double lizzyHeight(float age) {
		// The offset is clamped to 0..18 ticks after age 10. At age 19 (t=9) the height is 13.05 −
		// 2.268 = 10.782, and at age 28 (t=18) it is 26.1 − 9.072 = 17.028. The peak would fall
		// near t=25.9, so the height rises through the whole window.
		double t = Math.max(0.0F, Math.min(18.0F, age - 10.0F));
		return 1.45 * t - 0.028 * t * t;
	}

	private static boolean lizzyTick(SorcererHead npc, ServerLevel level) {
		long age = level.m_46467_() - npc.getPersistentData().m_128454_(KEY);
		npc.m_21573_().m_26573_();
		npc.m_20334_(0.0, npc.m_20184_().f_82480_, 0.0);
		npc.pose(9, 2);
		// Fires only on the exact tick of age 10, so a skipped tick loses the shockwave and sound.
		if (age == 10) {
			level.m_8767_(TojiContent.GROUND_SHOCKWAVE.get(), npc.m_20185_(),
					npc.m_20186_() + 0.08, npc.m_20189_(), 0, 3.5, 0, 0, 1.0);
			level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12314_,
					npc.m_5720_(), 1.0F, 0.75F);
		}
		// Particles follow the rise on even ages 12 to 26.
		if (age > 10 && age < 28 && age % 2 == 0) {
			level.m_8767_(ParticleTypes.f_123796_, npc.m_20185_(),
					npc.m_20186_() + lizzyHeight(age), npc.m_20189_(), 4,
					0.25, 0.35, 0.25, 0.01);
		}
		if (age < 28) return true;
		// The final burst sits at the full 28-tick height.
		double y = npc.m_20186_() + lizzyHeight(28.0F);
		level.m_8767_(TojiContent.GROUND_SHOCKWAVE.get(), npc.m_20185_(), y,
				npc.m_20189_(), 0, 5.0, 0, 0, 1.0);
		level.m_8767_(ParticleTypes.f_123796_, npc.m_20185_(), y, npc.m_20189_(), 25,
				0.7, 0.7, 0.7, 0.05);
		npc.getPersistentData().m_128473_(KEY);
		npc.pose(0, 0);
		if (!IsaCompanion.returnHome(npc)) {
			ServerPlayer owner = IsaCompanion.owner(npc);
			if (owner != null) {
				owner.m_5661_(Component.m_237115_(
						"isa.tojisurvival.no_home_arrival"), true);
			}
		}
		return true;
	}

	private RoxxyReturn() {
	}
}
