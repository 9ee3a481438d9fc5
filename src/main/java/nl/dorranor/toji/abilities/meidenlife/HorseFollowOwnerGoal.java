/*
 * A goal that walks a MeidenHorse after its owner player. m_8036_ records the owner once the horse
 * is unridden, in the same level and past the start threshold. m_8037_ then looks at that owner
 * and re-paths toward it every tenth call. m_8041_ stops navigation and clears the stored owner.
 */
package nl.dorranor.toji.abilities.meidenlife;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/** Makes the horse walk after its owner while nobody rides it. */
public final class HorseFollowOwnerGoal extends Goal {
	private final MeidenHorse horse;
	private Player owner;
	private int refresh;

	public HorseFollowOwnerGoal(MeidenHorse horse) {
		this.horse = horse;
		// Claiming MOVE and LOOK keeps other goals that need those flags from running alongside
		// this one.
		m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	@Override
	public boolean m_8036_() {
		LivingEntity candidate = horse.m_269323_();
		if (!(candidate instanceof Player player)) return false;
		// Starting needs the m_20280_ value above 36, while continuing needs it only above 9, so
		// the goal does not flip on and off at a single distance.
		if (!player.m_6084_() || player.m_5833_() || horse.m_20160_()
				|| player.m_9236_() != horse.m_9236_() || horse.m_20280_(player) <= 36.0) {
			return false;
		}
		owner = player;
		return true;
	}

	@Override public boolean m_8045_() {
		return owner != null && owner.m_6084_() && owner.m_9236_() == horse.m_9236_()
				&& !horse.m_20160_() && horse.m_20280_(owner) > 9.0;
	}

	@Override public void m_8056_() { refresh = 0; }

	@Override public void m_8041_() {
		horse.m_21573_().m_26573_();
		owner = null;
	}

	@Override public void m_8037_() {
		horse.m_21563_().m_24960_(owner, 10.0F, horse.m_8132_());
		// Pre-decrement: refresh is 0 after m_8056_, so the first call reaches -1 and paths at
		// once. After that a new path is requested every 10 calls, while the look call runs on
		// every call.
		if (--refresh <= 0) {
			refresh = 10;
			horse.m_21573_().m_5624_(owner, 1.25D);
		}
	}
}
