/*
 * Gives some MeidenlifeEnforcer entities a Boundless state backed by a "BoundlessCE" pool in
 * persistent data, capped at 100. roll decides the state once per entity, and incoming spends CE
 * to cut damage. tick gains 0.2 CE per call and, per call, spends CE on one of two things: a
 * charged GuardianPurple shot, or healing. tick calls roll first, so the state is always settled
 * before either use.
 */
package nl.dorranor.toji.village;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import nl.dorranor.toji.AbilitySounds;
import nl.dorranor.toji.abilities.gojo.GuardianPurple;

import org.joml.Vector3f;

/** Rare spawned Boundless state and its independent combat, defense, regeneration, and Purple rules. */
public final class BoundlessEnforcer {

	public static void roll(MeidenlifeEnforcer n) {
		CompoundTag d = n.getPersistentData();
		// The BoundlessRolled flag lives in persistent data, so the roll happens only once per
		// entity.
		if (d.m_128471_("BoundlessRolled")) return;
		d.m_128379_("BoundlessRolled", true);
		// A preset flag forces Boundless; otherwise it is a one in a hundred roll.
		if (d.m_128471_("BoundlessEnforcer") || n.m_217043_().m_188503_(100) == 0) {
			n.boundless(true);
			d.m_128347_("BoundlessCE", 100.0);
		}
	}

	/** Blocks part of each hit by spending Boundless CE. */
	public static float incoming(MeidenlifeEnforcer n, DamageSource source, float amount) {
		// Sources carrying the f_268738_ tag, and non-Boundless entities, take full damage.
		if (!n.boundless() || source.m_269533_(DamageTypeTags.f_268738_)) return amount;
		CompoundTag d = n.getPersistentData();
		double ce = d.m_128459_("BoundlessCE");
		if (ce <= 0) return amount;
		// Example: with 60 CE the fraction is 0.8, so a 10 damage hit blocks min(8, 30) = 8. CE
		// drops to 60 - 16 = 44 and 2 damage gets through. Each blocked point costs 2 CE, and the
		// ce/2 cap keeps the cost within the pool.
		double fraction = ce >= 80 ? 1.0 : ce >= 50 ? 0.8 : ce >= 20 ? 0.5 : 0.3;
		double blocked = Math.min(amount * fraction, ce / 2.0);
		d.m_128347_("BoundlessCE", Math.max(0.0, ce - blocked * 2.0));
		if (blocked > 0 && n.m_9236_() instanceof ServerLevel w) {
			w.m_8767_(ParticleTypes.f_123810_, n.m_20185_(), n.m_20186_() + 1.8, n.m_20189_(), 5, 0.7, 0.8, 0.7, 0.01);
		}
		return (float) (amount - blocked);
	}

	public static void tick(MeidenlifeEnforcer n) {
		roll(n);
		if (!n.boundless() || !(n.m_9236_() instanceof ServerLevel w) || n.m_21525_() || !n.m_6084_()) return;
		CompoundTag d = n.getPersistentData();
		double ce = Math.min(100.0, d.m_128459_("BoundlessCE") + 0.2);
		long now = w.m_46467_();
		LivingEntity target = n.m_5448_();
		// BoundlessCharging stores the tick at which a charge completes; a missing key reads as 0,
		// meaning no charge.
		long charging = d.m_128454_("BoundlessCharging");
		if (charging > 0) {
			if (target == null || !target.m_6084_() || !JujutsuSorcerer.enemy(target)) {
				d.m_128473_("BoundlessCharging");
			} else if (now >= charging) {
				// Whether or not the shot fires, the charge ends and BoundlessPurpleReady sets a
				// 140 tick cooldown.
				if (ce >= 35 && n.m_142582_(target)) {
					ce -= 35;
					GuardianPurple.fire(n, target);
					n.m_5496_(AbilitySounds.MAX_PURPLE_BLAST.get(), 0.6F, 1.3F);
				}
				d.m_128473_("BoundlessCharging");
				d.m_128356_("BoundlessPurpleReady", now + 140L);
			} else {
				n.m_21573_().m_26573_();
				n.m_21563_().m_24960_(target, 30.0F, 30.0F);
				w.m_8767_(new DustParticleOptions(new Vector3f(0.55F, 0.15F, 0.9F), 1.2F), n.m_20185_(), n.m_20188_(), n.m_20189_(), 5, 0.45, 0.3, 0.45, 0.01);
			}
		} else if (target != null && JujutsuSorcerer.enemy(target) && n.m_20280_(target) > 36 && n.m_20280_(target) < 4096
				&& ce >= 35 && now >= d.m_128454_("BoundlessPurpleReady") && n.m_142582_(target)) {
			d.m_128356_("BoundlessCharging", now + 20L);
		} else if (n.m_21223_() < n.m_21233_() && n.f_19797_ % 2 == 0 && ce >= 1) {
			n.m_5634_(2.0F);
			ce -= 1;
			if (n.f_19797_ % 6 == 0) {
				w.m_8767_(ParticleTypes.f_123810_, n.m_20185_(), n.m_20186_() + 1.5, n.m_20189_(), 4, 0.5, 0.8, 0.5, 0.01);
			}
		}
		// The local ce carries regeneration, Purple cost and healing cost, and is written back
		// once at the end.
		d.m_128347_("BoundlessCE", ce);
	}

	private BoundlessEnforcer() {
	}
}
