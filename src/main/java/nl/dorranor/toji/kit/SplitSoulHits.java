/*
 * Applies a katana hit and, when the hit qualifies, stacks a TojiContent.SOUL_DAMAGE effect on the
 * victim until a threshold based on its max value is reached, then forces a kill. primaryHit takes
 * value snapshots, deals the damage, posts a ChargedWeaponHitEvent and may call applySoul.
 * applySoul counts stacks through hits and compares the count with threshold. It then either
 * reapplies the effect or calls finish, which kills with a MaxPurple split_soul source.
 */
package nl.dorranor.toji.kit;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.abilities.gojo.MaxPurple;
import nl.dorranor.toji.combat.ChargedWeaponHitEvent;
import nl.dorranor.toji.combat.WeaponEffects;
import nl.dorranor.toji.origins.PowerPvP;
import nl.dorranor.toji.village.IsaCompanion;

/** Charged Split Soul katana hits may stack soul damage; once the victim's threshold is reached
 *  the victim is killed outright. */
public final class SplitSoulHits {
	private static final String KEY = "TojiSplitSoulHits";

	public static boolean primaryHit(Entity target, DamageSource source, float amount) {
		// Damage goes to target, but the checks and snapshots use root, so a hit on a sub-entity
		// counts against whatever CombatTargets.root maps it to.
		Entity root = CombatTargets.root(target);
		// Evaluated before the damage call; damage type, direct ServerPlayer source, charged
		// state, the katana in hand and KitInventory.usable must all hold.
		boolean player = root instanceof LivingEntity && source.m_276093_(DamageTypes.f_268464_)
			&& source.m_7640_() instanceof ServerPlayer attacker
			&& WeaponEffects.charged(attacker) && attacker.m_21205_().m_150930_(TojiContent.SPLIT_SOUL_KATANA.get())
			&& KitInventory.usable(attacker, attacker.m_21205_());
		// A drop in either snapshot after the hit is what counts as the hit landing, not just
		// m_6469_ returning true.
		float health = root instanceof LivingEntity living ? living.m_21223_() : 0;
		float absorption = root instanceof LivingEntity living ? living.m_6103_() : 0;
		boolean hit = target.m_6469_(source, amount);
		// Fires for any charged ServerPlayer hit that lowered either value, whatever weapon was
		// used.
		if (hit && source.m_7640_() instanceof ServerPlayer attacker && WeaponEffects.charged(attacker)
			&& root instanceof LivingEntity living && (living.m_21223_() < health || living.m_6103_() < absorption))
			MinecraftForge.EVENT_BUS.post(new ChargedWeaponHitEvent(attacker, living));
		// Soul stacks also need the victim still passing m_6084_ and m_188503_(6) on its
		// m_217043_() returning 0.
		if (player && hit && root instanceof LivingEntity victim &&
			(victim.m_21223_() < health || victim.m_6103_() < absorption) && victim.m_6084_()
			&& victim.m_217043_().m_188503_(6) == 0)
			applySoul(victim, source);
		return hit;
	}

	public static int threshold(LivingEntity victim) {
		float max = victim.m_21233_();
		// Example: max 20 gives 3, 50 gives 4, 100 gives 5, 120 gives 6, and anything over 150
		// gives 10.
		return max <= 20 ? 3 : max <= 60 ? 4 : max <= 100 ? 5 : max <= 150 ? 6 : 10;
	}

	public static int hits(LivingEntity victim) {
		MobEffectInstance effect = victim.m_21124_(TojiContent.SOUL_DAMAGE.get());
		return effect == null ? 0 : effect.m_19564_() + 1;
	}

	public static void applySoul(LivingEntity victim, DamageSource original) {
		if (victim.m_9236_().f_46443_ || !victim.m_6084_() || IsaCompanion.protectedFollower(victim)) return;
		// Example with threshold 3: the first call has count 1 and applies amplifier 0, the second
		// applies amplifier 1, and the third calls finish.
		int count = hits(victim) + 1;
		victim.getPersistentData().m_128473_(KEY);
		if (count >= threshold(victim)) finish(victim, original);
		else {
			// Each stack restarts the duration at 1200 ticks with amplifier count - 1, so hits
			// reads count back.
			victim.m_7292_(new MobEffectInstance(TojiContent.SOUL_DAMAGE.get(), 1200, count - 1, false, false, true));
			SoulDamageSync.sync(victim);
		}
	}

	private static void finish(LivingEntity victim, DamageSource original) {
		if (!(victim.m_9236_() instanceof ServerLevel level) || !victim.m_6084_()) return;
		ServerPlayer attacker = original.m_7639_() instanceof ServerPlayer player ? player : null;
		// Player victims need a ServerPlayer attacker that PowerPvP allows; otherwise nothing
		// changes and the existing effect stays.
		if (victim instanceof Player target && (attacker == null || !PowerPvP.allowed(attacker, target))) return;
		DamageSource killer = MaxPurple.damageSource(level, "split_soul", attacker);
		float absorption = victim.m_6103_();
		// Absorption is zeroed for the kill attempts and restored in finally, even if a damage
		// call throws.
		victim.m_7911_(0);
		try {
			if (victim instanceof EnderDragon dragon) dragon.m_31120_(dragon.f_31080_, killer, Float.MAX_VALUE);
			else victim.m_6469_(killer, Float.MAX_VALUE);
			// Fallback when the damage calls leave the victim passing m_6084_.
			if (victim.m_6084_()) { victim.m_21153_(0); victim.m_6667_(killer); }
		} finally { victim.m_7911_(absorption); }
	}
}
