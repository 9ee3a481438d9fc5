/*
 * Chooses format arguments for an ability from current TojiConfig values. When a details key
 * exists for the name, it returns a component built from that key and those arguments; otherwise
 * it returns the summary the caller passed in. Config is read on every call, so changed settings
 * appear the next time an ability is described.
 */
package nl.dorranor.toji.client;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.abilities.gojo.MaxPurple;

/** Builds richer ability explanations from live config values. */
public final class PowerDetails {
	/**
	 * Tick settings are divided by 20.0 to give seconds, and fractions are multiplied by 100.0 to
	 * give percentages, e.g. RAMP_TICKS 40 becomes 2.0 and MAX_SPEED 0.3 becomes 30.0.
	 */
	public static Component describe(String name, Component summary) {
		Object[] args = switch (name) {
			case "inverted_spear" -> new Object[]{TojiConfig.BODY_DAMAGE.get()+3.0, TojiConfig.BODY_DAMAGE.get()+TojiConfig.DRAGON_DAMAGE.get()+3.0};
			case "split_soul_katana" -> new Object[]{TojiConfig.BODY_DAMAGE.get()+TojiConfig.DRAGON_DAMAGE.get()+4.0};
			case "body" -> new Object[]{TojiConfig.BODY_DAMAGE.get()};
			case "evolved_body" -> new Object[]{TojiConfig.DRAGON_DAMAGE.get()};
			case "guard" -> new Object[]{TojiConfig.DAMAGE_REDUCTION.get()*100.0};
			case "evolved_guard" -> new Object[]{TojiConfig.DRAGON_REDUCTION.get()*100.0};
			case "speed" -> new Object[]{TojiConfig.MAX_SPEED.get()*100.0, TojiConfig.RAMP_TICKS.get()/20.0};
			case "jump" -> new Object[]{TojiConfig.JUMP_VELOCITY.get()};
			// Shows at least 1.5 even when the configured step height is lower, so a setting of
			// 1.0 is shown as 1.5.
			case "step" -> new Object[]{Math.max(1.5, TojiConfig.STEP_HEIGHT.get())};
			case "propulsion" -> new Object[]{TojiConfig.MAX_CHARGES.get(), TojiConfig.RECHARGE_TICKS.get()/20.0,
				TojiConfig.DASH_TICKS.get()/20.0, TojiConfig.DASH_DAMAGE.get()*1.2,
				TojiConfig.IMPULSE_COOLDOWN.get()/20.0, TojiConfig.IMPULSE_SPEED.get()};
			case "evolved_propulsion" -> new Object[]{TojiConfig.DRAGON_CHARGES.get()};
			case "ground_pound" -> new Object[]{TojiConfig.SLAM_DAMAGE.get(), TojiConfig.SLAM_RADIUS.get(), TojiConfig.SLAM_PITCH.get()};
			case "ground_stomp" -> new Object[]{TojiConfig.STOMP_DAMAGE.get(), TojiConfig.STOMP_RADIUS.get(),
				TojiConfig.STOMP_MAX_SPEED.get(), TojiConfig.IMPULSE_COOLDOWN.get()/20.0};
			case "grapple" -> new Object[]{TojiConfig.GRAPPLE_RANGE.get(), TojiConfig.GRAPPLE_MAX_HITS.get(),
				TojiConfig.GRAPPLE_DUAL_HITS.get(), TojiConfig.GRAPPLE_RECEIVED_HITS.get(),
				TojiConfig.GRAPPLE_MAX_TICKS.get()/20.0, TojiConfig.GRAPPLE_COOLDOWN.get()/20.0,
				TojiConfig.GRAPPLE_INTERVAL.get()/20.0, TojiConfig.GRAPPLE_HEAVY_INTERVAL.get()/20.0};
			case "endurance" -> new Object[]{TojiConfig.EXHAUSTION_MULTIPLIER.get()*100.0};
			case "stealth" -> new Object[]{TojiConfig.STEALTH_DISTANCE.get()};
			case "water" -> new Object[]{TojiConfig.WATER_THRESHOLD.get()*100.0};
			case "looting" -> new Object[]{TojiConfig.DRAGON_LOOTING.get(), TojiConfig.HUMANOID_LOOT_CHANCE.get()*100.0};
			case "reach" -> new Object[]{TojiConfig.HUMAN_REACH.get()};
			case "regeneration" -> new Object[]{TojiConfig.HUMAN_HEAL_TICKS.get()/20.0};
			case "gojo_blue" -> new Object[]{TojiConfig.GOJO_BLUE_DAMAGE.get()*3.0, TojiConfig.GOJO_BLUE_DAMAGE.get()};
			// With GOJO_RED_DAMAGE at 4.0, the two values are 10.0 and 15.0.
			case "gojo_red" -> new Object[]{TojiConfig.GOJO_RED_DAMAGE.get()*2.5, TojiConfig.GOJO_RED_DAMAGE.get()*2.5*1.5};
			// Both girly stick entries reuse the purple damage figures.
			case "gojo_purple", "girly_stick", "evolved_girly_stick" -> new Object[]{TojiConfig.GOJO_PURPLE_DAMAGE.get()*2.0,
				TojiConfig.GOJO_PURPLE_DAMAGE.get()*6.0};
			case "max_purple" -> new Object[]{MaxPurple.damage()};
			case "gojo_energy" -> new Object[]{ceRate(TojiConfig.GOJO_REGEN.get())};
			case "gojo_eyes" -> new Object[]{ceRate(TojiConfig.GOJO_EVOLVED_REGEN.get())};
			// Names with no case get an empty argument array, so their details text is formatted
			// with no values.
			default -> new Object[0];
		};
		String key = "ability.tojisurvival."+name+".details";
		// The arguments are built before this check, so config is read even when the summary is
		// returned.
		if (!I18n.m_118936_(key)) return summary;
		return Component.m_237110_(key,args);
	}
	/**
	 * Multiplies by 2.0 and by the float 0.2f, whose double value is slightly above 0.2, then
	 * rounds to two places and drops trailing zeros. For example, 1.0 gives 0.4000000059..., then
	 * 0.40, then "0.4", and 2.5 gives "1".
	 */
	private static String ceRate(double config){return BigDecimal.valueOf(config*2.0*0.2f).setScale(2,RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();}
}
