/*
 * Turns a companion into a marked fighter once she eats a finger, and runs the techniques she uses
 * afterwards. offer() is a two-use handshake, tracked in the companion's State, that opens a
 * CompanionTrial and starts a RITUAL-tick countdown. Each tick() call plays one ritual step and,
 * at zero, calls awaken() unless CompanionTrial.possess takes over. Once marked, attack() picks a
 * technique and start() stores its kind, windup, target and cooldown in the same State. Later
 * cast() calls charge it and fire dismantle, cleave or fuga. damage() scales hits dealt and taken
 * while she bears the marks and is not possessed.
 */
package nl.dorranor.toji.village;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.AbilitySounds;
import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.cursed.BossTechniqueCaster;
import nl.dorranor.toji.abilities.cursed.DismantleProjectile;
import nl.dorranor.toji.abilities.cursed.FugaProjectile;
import nl.dorranor.toji.network.CursedVisualPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.visuals.TechniqueVisuals;

import org.joml.Vector3f;

/**
 * A companion who eats a Sukuna finger: the offer, the ritual that opens her
 * trial, the marks she keeps afterwards, and the techniques she fights with
 * while bearing them (cleave up close; Fuga for Elowen, Dismantle for the
 * others; Lizzy only cleaves).
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class CursedVessel {
	/**
	 * Only static members; instances are never created.
	 */
	private CursedVessel() {}

	/** Ritual length in ticks. */
	public static final int RITUAL = 60;
	/** Ticks within which the finger must be used again to feed it. */
	public static final int CONFIRM = 200;
	/** Dealt / taken multipliers while bearing the marks. */
	public static final float DEALT = 1.20f;
	/**
	 * In damage() a hit of 10 taken by her becomes 8, and a hit of 10 she causes becomes 12.
	 */
	public static final float TAKEN = 0.80f;

	// Technique stats.
	public static final float DISMANTLE_DAMAGE = 30f;
	/**
	 * Base values: dismantle, cleave, fuga and fist multiply them by npc.attackMultiplier() before
	 * use.
	 */
	public static final float CLEAVE_DAMAGE = 36f;
	public static final float RUSH_DAMAGE = 30f;
	public static final float FUGA_DAMAGE = 80f;
	public static final float FIST_DAMAGE = 24f;
	/**
	 * Blocks; attack() compares squared distance against 4.5 * 4.5 = 20.25.
	 */
	public static final double CLEAVE_REACH = 4.5;
	/**
	 * Degrees on each side of the facing direction, so the cleave covers a 130 degree arc.
	 */
	public static final double CLEAVE_HALF_ANGLE = 65;
	/**
	 * Used both as the attack() range gate (squared, 676) and as the range handed to the Dismantle
	 * projectile.
	 */
	public static final double DISMANTLE_RANGE = 26;
	/**
	 * Passed to FugaProjectile.launchBoss.
	 */
	public static final double FUGA_RADIUS = 5.0;

	/**
	 * Ticks; start() and fist() add these to the current game time to get the next ready time.
	 */
	public static final int DISMANTLE_COOLDOWN = 100;
	public static final int CLEAVE_COOLDOWN = 130;
	public static final int FUGA_COOLDOWN = 500;
	public static final int FIST_COOLDOWN = 18;

	/**
	 * Values of State.cast, where 0 means no cast; the switches in start() and cast() treat any
	 * other value than DISMANTLE or CLEAVE as Fuga.
	 */
	static final int DISMANTLE = 1;
	static final int CLEAVE = 2;
	static final int FUGA = 3;

	/**
	 * Packed RGB colour sent with each CursedVisualPacket line drawn by cleaveAt().
	 */
	private static final int RED = 0xd61c3a;
	/**
	 * Dust colours as RGB in the 0 to 1 range, followed by particle scale.
	 */
	private static final DustParticleOptions BLOOD = new DustParticleOptions(new Vector3f(0.62f, 0.03f, 0.08f), 1.3f);
	private static final DustParticleOptions EMBER = new DustParticleOptions(new Vector3f(0.86f, 0.08f, 0.12f), 0.75f);
	private static final DustParticleOptions ASH = new DustParticleOptions(new Vector3f(0.07f, 0.04f, 0.05f), 1.1f);

	/** Per-companion technique state. */
	static final class State {
		/**
		 * Ritual ticks left; while above 0, offer() and attack() do nothing and tick() runs only
		 * the ritual.
		 */
		int ritual;
		/**
		 * The pending offer: who used the finger first and at what game time; cleared to null once
		 * the offer resolves.
		 */
		UUID offeredBy;
		long offeredAt;

		/**
		 * Cast kind, windup ticks left, and the target's UUID, which cast() resolves again on
		 * every call.
		 */
		int cast;
		int castTicks;
		UUID target;

		/**
		 * Absolute game times at which each technique may be used again.
		 */
		long dismantleReady;
		long cleaveReady;
		long fugaReady;
		long fistReady;
		/**
		 * Flipped by each punch; starts false, so the first punch uses the off hand.
		 */
		boolean leftFist;
	}

	/**
	 * Offering a finger: the first use asks, a second use by the same player
	 * within CONFIRM ticks feeds it, opens the trial and starts the ritual.
	 */
	public static InteractionResult offer(SorcererHead npc, Player player, ItemStack stack) {
		// Only a server player in a server level moves the offer on; otherwise SUCCESS is returned
		// and nothing changes.
		if (!(player instanceof ServerPlayer sp) || !(npc.m_9236_() instanceof ServerLevel level)) {
			return InteractionResult.SUCCESS;
		}
		State s = npc.vessel;
		String name = npc.m_7755_().getString();
		if (s.ritual > 0) return InteractionResult.CONSUME; // ritual already running
		if (npc.possessed()) return InteractionResult.CONSUME;
		// A marked companion whose trial is not done falls through and may still be offered a
		// finger.
		if (npc.cursedVessel() && npc.trialDone) {
			tell(sp, name + " already carries a finger. One is all she will take.");
			return InteractionResult.CONSUME;
		}
		// Only her hirer can make her swallow it.
		if (!sp.m_20148_().equals(IsaCompanion.hirer(npc))) {
			// This check comes before the confirm step, so a refused player never sets offeredBy.
			tell(sp, name + " only takes something like that from the one she works for.");
			LogUtils.getLogger().info(
					"Finger trial: {} refused {} (not her hirer)", name, sp.m_36316_().getName());
			return InteractionResult.CONSUME;
		}

		// Example: first use at tick 1000; a second use at 1150 (150 ≤ 200) feeds the finger, but
		// one at 1250 (250 > 200) only re-arms the offer. 200 ticks is the 10 seconds the message
		// states.
		long now = level.m_46467_();
		if (!sp.m_20148_().equals(s.offeredBy) || now - s.offeredAt > CONFIRM) {
			s.offeredBy = sp.m_20148_();
			s.offeredAt = now;
			// She looks at the player while the offer is made.
			npc.m_21563_().m_148051_(sp);
			sp.m_213846_(Component.m_237113_(line(npc, true)).m_130940_(ChatFormatting.LIGHT_PURPLE));
			tell(sp, "The finger wakes Sukuna in " + name + "'s body: " + CompanionTrial.theme(npc).description
					+ " rises around her and you must beat him. You cannot fail: if you fall or leave, she waits in the arena. "
					+ "Win, and she keeps his marks and techniques for good (20% more damage dealt, 20% less taken); "
					+ "then the arena sinks and everything here returns as it was.");
			if (npc.cursedVessel()) {
				tell(sp, name + " already bears his marks, but Sukuna never truly woke in her. This finger wakes him.");
			}
			tell(sp, "Use the finger on her again within 10 seconds to feed it.");
			return InteractionResult.CONSUME;
		}
		// Where the trial can't open here, the player is told why.
		String why = CompanionTrial.reject(npc, level);
		if (why != null) {
			// Clearing the offer means the next use starts again with the prompt, not with a
			// second rejection.
			s.offeredBy = null;
			tell(sp, why);
			LogUtils.getLogger().info(
					"Finger trial: {} at {} refused: {}", name, npc.m_20183_().m_123344_(), why);
			return InteractionResult.CONSUME;
		}
		s.offeredBy = null;
		// One finger is used up only when the player's f_35937_ abilities flag is false.
		if (!sp.m_150110_().f_35937_) stack.m_41774_(1);
		CompanionTrial.open(npc, level, sp);
		LogUtils.getLogger().info(
				"Finger trial: {} ate a finger from {} at {}; arena {}",
				name, sp.m_36316_().getName(), npc.m_20183_().m_123344_(), npc.trial.arena);
		// The ritual runs while the arena opens.
		s.ritual = RITUAL;
		// Drops any cast in progress, so no technique fires once the ritual ends.
		s.cast = 0;
		// Pose 10 for the ritual's full length; tick() puts it back if something else changes it.
		npc.pose(10, RITUAL);
		// Stops her navigation so she stays in place for the ritual.
		npc.m_21573_().m_26573_();
		return InteractionResult.CONSUME;
	}

	/** A gray chat message to the player. */
	private static void tell(ServerPlayer player, String text) {
		player.m_213846_(Component.m_237113_(text).m_130940_(ChatFormatting.GRAY));
	}

	/** Her line when offered the finger, or when the marks take hold. */
	private static String line(SorcererHead npc, boolean offer) {
		// Picked by class; any companion that is neither Lizzy nor Elowen gets Roxxy's lines.
		if (npc instanceof Lizzy) {
			return offer
					? "Lizzy grins at the finger: \"Cursed meat? I've eaten worse on a long march. Hand it over.\""
					: "Lizzy cracks her neck as black marks burn across her cheeks: \"HA! Now that is fire in the blood!\"";
		}
		if (npc instanceof ElowenCompanion) {
			return offer
					? "Elowen sniffs the finger: \"A thousand years of curse in one bone. As an ingredient, a terrible idea. Give it here.\""
					: "Elowen's dress smoulders away into crimson cloth: \"No more brewing at the back. Let's see how they like my fists.\"";
		}
		return offer
				? "Roxxy turns the finger over in her hand: \"That thing is poison... but if it makes me strong enough to keep you safe, I'll take it.\""
				: "Roxxy flexes her hand as black lines crawl over her skin: \"I can feel him in there. Don't worry, I'm still me. Just sharper.\"";
	}

	static void tick(SorcererHead npc, ServerLevel level) {
		State s = npc.vessel;
		// The ritual branch returns early, so no cast progresses and no aura shows during it.
		if (s.ritual > 0) {
			if (npc.castPose() != 10) npc.pose(10, s.ritual);
			// Elapsed ticks: the first call passes t = 0, the last t = 59.
			ritual(npc, level, RITUAL - s.ritual);
			// Decrements before the test, so the zero is reached on the 60th call; awaken runs
			// only when possess returns false.
			if (--s.ritual == 0 && !CompanionTrial.possess(npc, level)) awaken(npc, level);
			return;
		}
		// A started cast advances by one tick per call.
		if (s.cast != 0) cast(npc, level);
		// Marked companions keep a faint aura.
		if (npc.cursedVessel() && npc.f_19797_ % 10 == 0) aura(npc, level);
	}

	private static void ritual(SorcererHead npc, ServerLevel level, int t) {
		double x = npc.m_20185_(), y = npc.m_20186_(), z = npc.m_20189_();
		double h = npc.m_20206_();
		// The finger drawn in and swallowed.
		if (t < 12 && t % 4 == 0) {
			// A point 0.3 along m_20154_ from m_146892_ and 0.15 lower.
			Vec3 mouth = npc.m_146892_().m_82549_(npc.m_20154_().m_82490_(0.3)).m_82520_(0, -0.15, 0);
			level.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, new ItemStack(TojiContent.SUKUNA_FINGER.get())),
					mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, 6, 0.08, 0.05, 0.08, 0.05);
			level.m_6263_(null, x, y, z, SoundEvents.f_11912_, SoundSource.NEUTRAL, 0.8f, 0.75f + 0.1f * (t / 4));
		}
		// Blood spiralling up her body, climbing with the ritual.
		for (int i = 0; i < 2; i++) {
			// Two strands half a turn apart, each advancing 0.42 radians per tick.
			double a = t * 0.42 + i * Math.PI;
			// The radius shrinks from 1.15 at t = 0 to about 0.49 at t = 59, while the height
			// climbs to 59/60 of her height.
			double r = 1.15 - t / 90.0;
			level.m_8767_(BLOOD, x + Math.cos(a) * r, y + 0.1 + h * t / 60.0, z + Math.sin(a) * r, 1, 0, 0, 0, 0);
		}
		if (t % 4 == 2) level.m_8767_(ParticleTypes.f_123784_, x, y + h * 0.5, z, 4, 0.5, 0.6, 0.5, 0);
		// Four beats whose pitch rises with t: about 0.91 at t = 14 and 1.31 at t = 50.
		if (t == 14 || t == 30 || t == 42 || t == 50) {
			level.m_6263_(null, x, y, z, SoundEvents.f_215762_, SoundSource.NEUTRAL, 1.3f, 0.75f + t / 90.f);
		}
		// Ash on even ticks from 36 to 58, twelve bursts in all.
		if (t >= 36 && t % 2 == 0) {
			level.m_8767_(ASH, x, y + h * 0.6, z, 3, 0.3, 0.5, 0.3, 0.01);
		}
	}

	/**
	 * The ritual ends: she takes the marks and heals fully, and her owner
	 * hears her line.
	 */
	static void awaken(SorcererHead npc, ServerLevel level) {
		// Marks set first, then health set to the m_21233_ value.
		npc.cursedVessel(true);
		npc.m_21153_(npc.m_21233_());
		npc.pose(4, 10);
		double x = npc.m_20185_(), y = npc.m_20186_(), z = npc.m_20189_();
		// A burst, a ground shockwave and three rings of blood around her.
		level.m_8767_(TojiContent.ISA_EXPLOSION.get(), x, y + 1, z, 1, 0, 0, 0, 0);
		level.m_8767_(TojiContent.GROUND_SHOCKWAVE.get(), x, y + 0.1, z, 0, 3.2, 0, 0, 1.0);
		// Radii 1.0, 1.9 and 2.8, each with 24 points 15 degrees apart; adding r to the angle
		// rotates each ring so the points don't line up.
		for (double r : new double[]{1.0, 1.9, 2.8}) {
			for (int i = 0; i < 24; i++) {
				double a = i * Math.PI / 12 + r;
				level.m_8767_(BLOOD, x + Math.cos(a) * r, y + 0.2, z + Math.sin(a) * r, 1, 0, 0.05, 0, 0);
			}
		}
		level.m_8767_(ParticleTypes.f_123755_, x, y + 1.0, z, 16, 0.4, 0.7, 0.4, 0.02);
		level.m_6263_(null, x, y, z, SoundEvents.f_12563_, SoundSource.NEUTRAL, 0.45f, 1.4f);
		level.m_6263_(null, x, y, z, AbilitySounds.SUKUNA_DISMANTLE_HIT.get(), SoundSource.NEUTRAL, 1.0f, 0.75f);
		// With no owner found, the effects still play but no line is sent.
		ServerPlayer owner = IsaCompanion.owner(npc);
		if (owner != null) {
			owner.m_213846_(Component.m_237113_(line(npc, false)).m_130940_(ChatFormatting.DARK_RED));
		}
	}

	/** Embers around her; more, and with ash, while she has a target. */
	private static void aura(SorcererHead npc, ServerLevel level) {
		RandomSource r = npc.m_217043_();
		// One ember per call when m_5448_ is null, three when it is set, plus ash one time in
		// three while it is set.
		boolean fighting = npc.m_5448_() != null;
		for (int i = 0; i < (fighting ? 3 : 1); i++) {
			level.m_8767_(EMBER, npc.m_20185_() + (r.m_188500_() - 0.5) * 0.8,
					npc.m_20186_() + 0.4 + r.m_188500_() * 1.4, npc.m_20189_() + (r.m_188500_() - 0.5) * 0.8,
					1, 0, 0, 0, 0);
		}
		if (fighting && r.m_188503_(3) == 0) {
			level.m_8767_(ASH, npc.m_20185_(), npc.m_20186_() + 1.2, npc.m_20189_(), 1, 0.3, 0.4, 0.3, 0);
		}
	}

	/**
	 * Picks and starts a technique against the target: cleave up close, then
	 * Fuga for Elowen, Dismantle for the others; Lizzy only cleaves.
	 */
	static boolean attack(SorcererHead npc, LivingEntity target) {
		if (!npc.cursedVessel() || !(npc.m_9236_() instanceof ServerLevel level)) return false;
		// Also refused while a cast or ritual is running, and unless the m_21574_ check on the
		// target passes.
		if (npc.m_21525_() || npc.selfHealing() || npc.vessel.cast != 0 || npc.vessel.ritual > 0
				|| !npc.hostile(target) || !npc.m_21574_().m_148306_(target)) return false;
		State s = npc.vessel;
		long now = level.m_46467_();
		// d is squared, so every range test below compares squares.
		double d = npc.m_20280_(target);

		// Close range: cleave, whoever she is.
		if (d <= CLEAVE_REACH * CLEAVE_REACH && now >= s.cleaveReady) return start(npc, level, target, CLEAVE, 6);

		if (npc instanceof Lizzy) {
			// Lizzy has no ranged technique, so outside cleave reach or on cleave cooldown she
			// starts nothing.
			return false;
		}
		if (npc instanceof ElowenCompanion) {
			// Squared 36 to 484 is 6 to 22 blocks; the && chain calls start only when all gates
			// pass, with a 30-tick windup.
			return d >= 36 && d <= 484 && now >= s.fugaReady && start(npc, level, target, FUGA, 30);
		}
		// Squared, 3 to 26 blocks.
		return d >= 9 && d <= DISMANTLE_RANGE * DISMANTLE_RANGE && now >= s.dismantleReady && start(npc, level, target, DISMANTLE, 8);
	}

	private static boolean start(SorcererHead npc, ServerLevel level, LivingEntity target, int kind, int windup) {
		// Cooldowns are charged here rather than when the technique fires, so a cast that cast()
		// aborts still spends its cooldown.
		State s = npc.vessel;
		long now = level.m_46467_();
		s.cast = kind;
		s.castTicks = windup;
		s.target = target.m_20148_();
		// Stops her navigation so she stands still for the windup.
		npc.m_21573_().m_26573_();
		face(npc, target);
		double x = npc.m_20185_(), y = npc.m_20186_(), z = npc.m_20189_();
		switch (kind) {
			case DISMANTLE -> {
				s.dismantleReady = now + DISMANTLE_COOLDOWN;
				// The pose lasts 2 ticks past the windup (10 ticks); the cleave pose matches its
				// windup (6), and Fuga's runs 4 past it (34).
				npc.pose(1, windup + 2);
				level.m_6263_(null, x, y, z, AbilitySounds.SUKUNA_CHARGED_DISMANTLE.get(), SoundSource.NEUTRAL, 0.55f, 1.35f);
			}
			case CLEAVE -> {
				s.cleaveReady = now + CLEAVE_COOLDOWN;
				npc.pose(6, windup);
				level.m_6263_(null, x, y, z, AbilitySounds.SUKUNA_CHARGED_DISMANTLE.get(), SoundSource.NEUTRAL, 0.7f, 0.8f);
			}
			default -> {
				s.fugaReady = now + FUGA_COOLDOWN;
				npc.pose(6, windup + 4);
				level.m_6263_(null, x, y, z, SoundEvents.f_11874_, SoundSource.NEUTRAL, 0.8f, 0.6f);
				ServerPlayer owner = IsaCompanion.owner(npc);
				// Only an owner within 48 blocks (squared 2304) gets her "Open." line.
				if (owner != null && owner.m_20280_(npc) < 48 * 48) {
					owner.m_5661_(Component.m_237113_(npc.m_7755_().getString() + ": \"Open.\"")
							.m_130940_(ChatFormatting.DARK_RED), true);
				}
			}
		}
		return true;
	}

	private static void cast(SorcererHead npc, ServerLevel level) {
		State s = npc.vessel;
		// The target is looked up again by UUID on each call, so a target removed from the level
		// ends the cast.
		Entity found = s.target == null ? null : level.m_8791_(s.target);
		// Any failed condition drops the cast with no refund of the cooldown start() already set.
		if (!(found instanceof LivingEntity target) || !target.m_6084_() || !npc.hostile(target)
				|| npc.selfHealing() || RoxxyReturn.active(npc) || RoxxyInteraction.holding(npc)) {
			s.cast = 0;
			return;
		}
		face(npc, target);
		Vec3 hand = hand(npc);
		// Charge: particles gather where the technique will fire.
		switch (s.cast) {
			case DISMANTLE -> level.m_8767_(EMBER, hand.f_82479_, hand.f_82480_, hand.f_82481_, 2, 0.08, 0.08, 0.08, 0);
			case CLEAVE -> level.m_8767_(BLOOD, hand.f_82479_, hand.f_82480_, hand.f_82481_, 3, 0.15, 0.15, 0.15, 0);
			default -> {
				for (int i = 0; i < 3; i++) {
					// Particles drawn in toward the hand.
					RandomSource r = npc.m_217043_();
					double ox = (r.m_188500_() - 0.5) * 2.4, oy = (r.m_188500_() - 0.5) * 1.6, oz = (r.m_188500_() - 0.5) * 2.4;
					level.m_8767_(ParticleTypes.f_123744_, hand.f_82479_ + ox, hand.f_82480_ + oy, hand.f_82481_ + oz,
							0, -ox, -oy, -oz, 0.09);
				}
				// Tested before the decrement: with Fuga's 30-tick windup this is the 16th call,
				// midway through the charge.
				if (s.castTicks == 15) {
					level.m_6263_(null, npc.m_20185_(), npc.m_20186_(), npc.m_20189_(),
							SoundEvents.f_11936_, SoundSource.NEUTRAL, 1.4f, 0.7f);
				}
			}
		}
		// Fires on the call that brings castTicks to 0: a 6-tick cleave fires on the 6th call
		// after start.
		if (--s.castTicks > 0) return;

		int kind = s.cast;
		// Cleared before firing, so attack() may start a new technique right after.
		s.cast = 0;
		switch (kind) {
			case DISMANTLE -> dismantle(npc, level, target, true);
			case CLEAVE -> {
				npc.pose(4, 8);
				npc.m_21011_(InteractionHand.MAIN_HAND, true);
				// Faces along the line from her position to the target's.
				cleave(npc, level, target.m_20182_().m_82546_(npc.m_20182_()), CLEAVE_DAMAGE);
			}
			default -> fuga(npc, level, target);
		}
	}

	/**
	 * The technique hand in world space: held out in front of her body and
	 * offset to one side.
	 */
	private static Vec3 hand(SorcererHead npc) {
		// f_20883_ in degrees. At 0, forward is (0, 0, 1) and the side vector (-1, 0, 0), so the
		// hand sits 0.55 ahead, 0.35 toward -x, and at 0.62 of her height.
		double a = Math.toRadians(npc.f_20883_);
		Vec3 forward = new Vec3(-Math.sin(a), 0, Math.cos(a));
		Vec3 right = new Vec3(-Math.cos(a), 0, -Math.sin(a));
		return npc.m_20182_().m_82520_(0, npc.m_20206_() * 0.62, 0).m_82549_(forward.m_82490_(0.55)).m_82549_(right.m_82490_(0.35));
	}

	// ---- the abilities themselves -------------------------------------------

	static void rendingSpear(SorcererHead npc, LivingEntity target) {
		// Marked companions only; fires a single slash with no windup or cooldown.
		if (npc.cursedVessel() && npc.m_9236_() instanceof ServerLevel level) {
			dismantle(npc, level, target, false);
		}
	}

	/** Dismantle: a single slash, or two crossed ones. */
	static void dismantle(SorcererHead npc, ServerLevel level, LivingEntity target, boolean crossed) {
		// Aimed from 0.25 below m_146892_ toward the centre of the target's box.
		Vec3 from = npc.m_146892_().m_82520_(0, -0.25, 0);
		Vec3 aim = target.m_20191_().m_82399_().m_82546_(from);
		// A target sitting on the origin (under 0.01 blocks away) gives no direction, so nothing
		// fires.
		if (aim.m_82556_() < 1.0e-4) return;
		// The launch point is pushed 0.6 blocks toward the target.
		from = from.m_82549_(aim.m_82541_().m_82490_(0.6));

		float damage = DISMANTLE_DAMAGE * npc.attackMultiplier();
		RandomSource r = npc.m_217043_();
		if (crossed) {
			// Two slashes tilted to opposite sides.
			for (int side = -1; side <= 1; side += 2) {
				DismantleProjectile.launchBoss(npc, from, aim,
						(float) (side * 0.6 + (r.m_188500_() - 0.5) * 0.15), damage, 1.5, 0.4, DISMANTLE_RANGE, 0, 0);
			}
		} else {
			// A little random tilt on a single slash.
			DismantleProjectile.launchBoss(npc, from, aim,
					(float) ((r.m_188500_() - 0.5) * 0.3), damage, 1.4, 0.4, DISMANTLE_RANGE, 0, 0);
		}
		npc.pose(4, 8);
		npc.m_21011_(InteractionHand.MAIN_HAND, true);
		level.m_6263_(null, npc.m_20185_(), npc.m_20186_(), npc.m_20189_(),
				AbilitySounds.SUKUNA_DISMANTLE.get(), SoundSource.NEUTRAL, 1.0f, 1.08f);
	}

	/** Cleave with her damage multiplier at the standard reach. */
	static void cleave(SorcererHead npc, ServerLevel level, Vec3 facing, float base) {
		// With a multiplier of 1.5, CLEAVE_DAMAGE 36 becomes 54 at 4.5 blocks.
		cleaveAt(npc, level, facing, base * npc.attackMultiplier(), CLEAVE_REACH);
	}

	static void cleaveAt(SorcererHead npc, ServerLevel level, Vec3 facing, float damage, double reach) {
		// Only the horizontal part of facing counts. When that is near zero, the direction comes
		// from m_146908_ as yaw.
		Vec3 f = new Vec3(facing.f_82479_, 0, facing.f_82481_);
		if (f.m_82556_() < 1.0e-4) {
			double a = Math.toRadians(npc.m_146908_());
			f = new Vec3(-Math.sin(a), 0, Math.cos(a));
		}
		f = f.m_82541_();
		// Hits are measured from 1.1 above her feet.
		Vec3 origin = npc.m_20182_().m_82520_(0, 1.1, 0);
		ArrayList<Vec3> impacts = new ArrayList<>();
		// The search box reaches 1 block past reach on each side, so the reach test below decides
		// who is in range.
		for (LivingEntity e : level.m_6443_(LivingEntity.class, npc.m_20191_().m_82377_(reach + 1, 3, reach + 1),
				candidate -> candidate != npc && npc.techniqueCanHit(candidate))) {
			AABB box = e.m_20191_();
			// Clamping each axis of origin into the box gives the box's nearest point, so large
			// targets are hit at their edge.
			Vec3 near = new Vec3(Mth.m_14008_(origin.f_82479_, box.f_82288_, box.f_82291_),
					Mth.m_14008_(origin.f_82480_, box.f_82289_, box.f_82292_),
					Mth.m_14008_(origin.f_82481_, box.f_82290_, box.f_82293_));
			Vec3 off = near.m_82546_(origin);
			// Skipped when the m_165924_ length of off exceeds reach or the nearest point is more
			// than 2.5 blocks above or below.
			if (off.m_165924_() > reach || Math.abs(off.f_82480_) > 2.5) continue;
			Vec3 flat = new Vec3(off.f_82479_, 0, off.f_82481_);
			// A target 45 degrees off the facing is hit, one at 90 degrees is not. The angle test
			// is skipped when the flat offset is under 0.2 blocks, so one standing on top of her
			// is still hit.
			if (flat.m_82556_() > 0.04 && Math.toDegrees(Math.acos(Mth.m_14008_(flat.m_82541_().m_82526_(f), -1, 1))) > CLEAVE_HALF_ANGLE) continue;
			// Needs sight of the target and a hit that techniqueHit reports as landed before any
			// knockback.
			if (!npc.m_142582_(e) || !npc.techniqueHit(e, damage, npc, BossTechniqueCaster.HIT_CLEAVE)) continue;
			VillageCombat.knock(npc, e, 0.5, 0);
			// Only the first 8 impact points go to the visuals; hits themselves are not capped.
			if (impacts.size() < 8) impacts.add(box.m_82399_());
		}
		double yaw = Math.atan2(-f.f_82479_, f.f_82481_);
		// Three slash lines at -45, 0 and +45 degrees from the facing, each from 1 block out to
		// reach.
		for (int i = -1; i <= 1; i++) {
			double a = yaw + i * Math.PI / 4;
			Vec3 dir = new Vec3(-Math.sin(a), 0, Math.cos(a));
			TojiNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> npc),
					new CursedVisualPacket(origin.m_82549_(dir), origin.m_82549_(dir.m_82490_(reach)), RED, false, 0.9));
		}
		// The visuals' random seed mixes her UUID bits with the game time.
		TechniqueVisuals.cleaveImpacts(level, origin, f, impacts, true, npc.m_20148_().getLeastSignificantBits() ^ level.m_46467_());
		level.m_6263_(null, npc.m_20185_(), npc.m_20186_(), npc.m_20189_(), SoundEvents.f_12317_, SoundSource.NEUTRAL, 1.2f, 0.6f);
		level.m_6263_(null, npc.m_20185_(), npc.m_20186_(), npc.m_20189_(), AbilitySounds.SUKUNA_DISMANTLE_HIT.get(), SoundSource.NEUTRAL, 0.9f, 0.85f);
	}

	/** Fuga, aimed ahead of a moving target. */
	static void fuga(SorcererHead npc, ServerLevel level, LivingEntity target) {
		Vec3 from = npc.m_146892_().m_82520_(0, -0.3, 0);
		// Distance divided by 1.4, the speed also passed to launchBoss, estimates ticks of flight.
		double travel = from.m_82554_(target.m_20182_()) / 1.4;
		// Leads by horizontal velocity only: at 14 blocks, travel is 10, so a target moving 0.2
		// per tick along x is aimed 2 blocks ahead.
		Vec3 aim = target.m_20191_().m_82399_().m_82549_(target.m_20184_().m_82542_(1, 0, 1).m_82490_(travel)).m_82546_(from);
		if (aim.m_82556_() < 1.0e-4) return;
		// The projectile starts 0.8 blocks along the aim.
		FugaProjectile.launchBoss(npc, from.m_82549_(aim.m_82541_().m_82490_(0.8)), aim,
				FUGA_DAMAGE * npc.attackMultiplier(), 0.45f, FUGA_RADIUS, 0, 1.4,
				4, 0);
		npc.pose(4, 10);
		npc.m_21011_(InteractionHand.MAIN_HAND, true);
	}

	/** Close-range punch, alternating hands, on its own short cooldown. */
	static boolean fist(SorcererHead npc, LivingEntity target) {
		// No marks check here: any hostile target within range can be punched.
		if (!(npc.m_9236_() instanceof ServerLevel level) || npc.selfHealing() || !npc.hostile(target)) return false;
		State s = npc.vessel;
		long now = level.m_46467_();
		// Reach 3.4 blocks, compared as 11.56 squared.
		if (now < s.fistReady || npc.m_20280_(target) > 3.4 * 3.4 || !npc.m_21574_().m_148306_(target)) return false;
		// The cooldown and the hand switch take effect even if the hit below does not land.
		s.fistReady = now + FIST_COOLDOWN;
		s.leftFist = !s.leftFist;
		face(npc, target);
		npc.m_21011_(s.leftFist ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, true);
		// Knockback, blood and sound follow only when m_6469_ returns true; the method returns
		// true either way.
		if (target.m_6469_(npc.m_269291_().m_269333_(npc), FIST_DAMAGE * npc.attackMultiplier())) {
			VillageCombat.knock(npc, target, 0.45, 0);
			Vec3 at = target.m_20191_().m_82399_();
			level.m_8767_(BLOOD, at.f_82479_, at.f_82480_, at.f_82481_, 8, 0.2, 0.25, 0.2, 0.02);
			level.m_8767_(ParticleTypes.f_123797_, at.f_82479_, at.f_82480_, at.f_82481_, 6, 0.2, 0.2, 0.2, 0.3);
			level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
					SoundEvents.f_12316_, SoundSource.NEUTRAL, 0.9f, 0.8f + npc.m_217043_().m_188501_() * 0.2f);
		}
		return true;
	}

	/** Turn her head and body toward the target. */
	private static void face(SorcererHead npc, LivingEntity target) {
		npc.m_21563_().m_24960_(target, 60, 60);
		double dx = target.m_20185_() - npc.m_20185_(), dz = target.m_20189_() - npc.m_20189_();
		// A target directly above or below gives no horizontal direction, so only the head turns.
		if (dx * dx + dz * dz < 1.0e-4) return;
		// Radians to degrees, with the float factor.
		float yaw = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90;
		npc.m_146922_(yaw);
		// Yaw, head and body fields get the same value so she turns all at once.
		npc.f_20885_ = yaw;
		npc.f_20883_ = yaw;
	}

	/** Damage dealt and taken by a marked companion who isn't possessed. */
	@SubscribeEvent
	public static void damage(LivingHurtEvent e) {
		DamageSource source = e.getSource();
		// The dealt bonus applies only when the hit's causing entity is a marked, unpossessed
		// companion, and not to hits on herself.
		if (source.m_7639_() instanceof SorcererHead npc
				&& npc.cursedVessel() && !npc.possessed() && npc != e.getEntity()) {
			e.setAmount(e.getAmount() * DEALT);
		}
		// Both checks can apply to one hit: a marked companion hitting another for 10 gives 10 ×
		// 1.2 × 0.8 = 9.6.
		if (e.getEntity() instanceof SorcererHead npc
				&& npc.cursedVessel() && !npc.possessed()
				&& !source.m_269533_(DamageTypeTags.f_268738_)) {
			e.setAmount(e.getAmount() * TAKEN);
		}
	}
}
