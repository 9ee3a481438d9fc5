/*
 * Gives the companion server-side versions of equipment abilities from the cataclysm namespace.
 * Each tick runs every non-empty equipped stack's per-tick hook, then checks head and feet items
 * for timed abilities. Each ability stores its next-ready game time as a long in her persistent
 * data. landed runs the main-hand item's hit hook when a melee hit lands. Two event handlers let a
 * cursium chestplate cancel one death and let an unbreakable skull curio deny a stun on a
 * cooldown. Items whose hooks throw go into one of two static identity sets and are skipped from
 * then on.
 */
package nl.dorranor.toji.village;

import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;

/** Server-side companion versions of Cataclysm equipment abilities. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class RoxxyEquipment {
	/** Items whose hooks fail on a non-player entity. They are skipped after the first
	 * failure, so each one is reported once instead of every tick. */
	private static final Set<Item> PLAYER_ONLY_HITS =
			Collections.newSetFromMap(new IdentityHashMap<>());

	/**
	 * Same role as PLAYER_ONLY_HITS, but for per-tick inventory hooks. Both sets are static, so a
	 * failure with one companion also skips that item for every other companion until the JVM
	 * ends.
	 */
	private static final Set<Item> PLAYER_ONLY_TICKS =
			Collections.newSetFromMap(new IdentityHashMap<>());

	/**
	 * Compares registry keys, so an item registered under another namespace, or not registered at
	 * all, never matches.
	 */
	private static boolean is(ItemStack stack, String id) {
		return new ResourceLocation("cataclysm", id).equals(
				ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
	}

	/**
	 * Returns null when the effect is not registered. Callers either null-check the result or only
	 * compare against it.
	 */
	private static MobEffect effect(String id) {
		return ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("cataclysm", id));
	}

	public static void tick(SorcererHead npc) {
		// Only runs on the server and only while she is alive.
		if (!(npc.m_9236_() instanceof ServerLevel level) || !npc.m_6084_()) return;

		CompanionWeaponProjectile.recover(npc);
		for (EquipmentSlot slot : EquipmentSlot.values()) {
			ItemStack stack = npc.m_6844_(slot);
			if (stack.m_41619_() || PLAYER_ONLY_TICKS.contains(stack.m_41720_())) continue;
			// Numbers slots the way a player inventory does: armor gets 36 plus the slot's own
			// index, the offhand gets 40, and the main hand gets 0.
			int index = slot.m_20743_() == EquipmentSlot.Type.ARMOR ? 36 + slot.m_20749_()
					: slot == EquipmentSlot.OFFHAND ? 40 : 0;
			try {
				// The final flag is true only for the main hand, marking it as the selected slot.
				stack.m_41666_(level, npc, index, slot == EquipmentSlot.MAINHAND);
			} catch (RuntimeException exception) {
				// Items that need a player fail here; skip them from now on.
				PLAYER_ONLY_TICKS.add(stack.m_41720_());
				LogUtils.getLogger().warn("Roxxy cannot run the inventory tick of {} as a "
						+ "LivingEntity; this item needs a dedicated player-only adapter.",
						ForgeRegistries.ITEMS.getKey(stack.m_41720_()), exception);
			}
		}
		CompoundTag data = npc.getPersistentData();
		long time = level.m_46467_();
		LivingEntity target = npc.m_5448_();
		// Example: with 40 max health this fires at 20 health or less, and fires again at most
		// every 350 ticks while she stays low.
		if (is(npc.m_6844_(EquipmentSlot.HEAD), "monstrous_helm")
				&& npc.m_21223_() <= npc.m_21233_() * 0.5F
				&& time >= data.m_128454_("RoxxyMonstrousReady")) {
			// The cooldown is written before the effect lookup, so the pushback still runs and
			// still costs the cooldown when the effect is missing.
			data.m_128356_("RoxxyMonstrousReady", time + 350L);
			MobEffect monstrous = effect("monstrous");
			if (monstrous != null) {
				npc.m_7292_(new MobEffectInstance(monstrous, 200, 0, false, true));
			}
			// Each hostile inside her box grown by 4 takes damage equal to half of her attribute
			// value.
			for (LivingEntity hostile : level.m_6443_(LivingEntity.class,
					npc.m_20191_().m_82400_(4.0), npc::hostile)) {
				hostile.m_6469_(npc.m_269291_().m_269333_(npc), (float)
						npc.m_21133_(Attributes.f_22281_) * 0.5F);
				// A flattened, normalised direction, so the push is always 1.5 sideways plus 0.15
				// upward, whatever the distance.
				Vec3 away = hostile.m_20182_().m_82546_(npc.m_20182_())
						.m_82542_(1.0, 0.0, 1.0).m_82541_();
				hostile.m_5997_(away.f_82479_ * 1.5, 0.15, away.f_82481_ * 1.5);
				hostile.f_19864_ = true;
			}
			level.m_8767_(ParticleTypes.f_123759_, npc.m_20185_(), npc.m_20186_() + 0.5,
					npc.m_20189_(), 24, 2.0, 0.2, 2.0, 0.04);
		}
		// The abilities below need a live target and stay off while she is held or returning.
		if (target == null || !target.m_6084_() || RoxxyInteraction.holding(npc)
				|| RoxxyReturn.active(npc)) {
			return;
		}

		// Ghost vision: nearby hostiles are marked.
		if (is(npc.m_6844_(EquipmentSlot.HEAD), "cursium_helmet")
				&& time >= data.m_128454_("RoxxyGhostVisionReady")) {
			// The cooldown only starts if at least one hostile was marked. With nothing in range,
			// the scan repeats every tick.
			boolean found = false;
			for (Mob hostile : level.m_6443_(Mob.class,
					npc.m_20191_().m_82400_(24.0), npc::hostile)) {
				hostile.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 160));
				found = true;
			}
			if (found) data.m_128356_("RoxxyGhostVisionReady", time + 200L);
		}
		// Squared distance is compared with 576, a 24-block range.
		if (is(npc.m_6844_(EquipmentSlot.HEAD), "ignitium_helmet")
				&& npc.m_20280_(target) <= 24.0 * 24.0
				&& npc.m_142582_(target)
				&& time >= data.m_128454_("RoxxyHeatGazeReady")) {
			MobEffect brand = effect("blazing_brand");
			// Without the effect registered no cooldown is written, so this check repeats every
			// tick.
			if (brand != null) {
				target.m_7292_(new MobEffectInstance(brand, 160, 0));
				data.m_128356_("RoxxyHeatGazeReady", time + 200L);
			}
		}
		// Needs her on the ground, at or below a quarter of max health, and within 8 blocks of the
		// target (squared distance under 64).
		if (is(npc.m_6844_(EquipmentSlot.FEET), "cursium_boots")
				&& npc.m_20096_() && npc.m_21223_() <= npc.m_21233_() * 0.25F
				&& npc.m_20280_(target) < 64.0
				&& time >= data.m_128454_("RoxxyGhostDodgeReady")) {
			Vec3 away = npc.m_20182_().m_82546_(target.m_20182_())
					.m_82542_(1.0, 0.0, 1.0).m_82541_();
			// Leaps away from the target at 1.8 horizontal speed plus 0.4 upward.
			npc.m_20256_(away.m_82490_(1.8).m_82520_(0.0, 0.4, 0.0));
			npc.f_19864_ = true;
			data.m_128356_("RoxxyGhostDodgeReady", time + 200L);
		}

	}

	/** Runs the main-hand item's hit hook when a melee hit lands. */
	public static void landed(SorcererHead npc, LivingEntity target) {
		ItemStack stack = npc.m_21205_();
		// Stacks that are empty or already known to fail are skipped.
		if (stack.m_41619_() || PLAYER_ONLY_HITS.contains(stack.m_41720_())) return;
		try {
			stack.m_41720_().m_7579_(stack, target, npc);
		} catch (ClassCastException | UnsupportedOperationException error) {
			PLAYER_ONLY_HITS.add(stack.m_41720_());
			LogUtils.getLogger().warn(
					"Companion cannot run player-only hit hook of {}",
					ForgeRegistries.ITEMS.getKey(stack.m_41720_()), error);
		}
	}

	/**
	 * Lowest priority lets every other handler act first, and an earlier cancellation is
	 * respected.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void death(LivingDeathEvent event) {
		if (event.isCanceled() || !(event.getEntity() instanceof SorcererHead npc)) return;
		// Damage sources carrying this tag are never intercepted.
		if (!(npc.m_9236_() instanceof ServerLevel level) || event.getSource().m_269533_(
				DamageTypeTags.f_268738_)
				|| !is(npc.m_6844_(EquipmentSlot.CHEST), "cursium_chestplate")) return;
		MobEffect ghost = effect("ghost_form");
		MobEffect sickness = effect("ghost_sickness");
		// No rescue while either ghost effect is already on, so a second death inside that window
		// goes through.
		if (ghost == null || sickness == null || npc.m_21023_(ghost)
				|| npc.m_21023_(sickness)) return;

		npc.m_21153_(5.0F); // Survive with a little health instead of dying.
		npc.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 200));
		npc.m_7292_(new MobEffectInstance(ghost, 100, 0, false, true, true));
		level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12513_,
				npc.m_5720_(), 1.25F, 1.0F);
		level.m_8767_(ParticleTypes.f_123746_, npc.m_20185_(), npc.m_20186_() + 1.0,
				npc.m_20189_(), 28, 0.4, 0.6, 0.4, 0.04);
		// Cancelling the event is what keeps her alive with the 5 health set above.
		event.setCanceled(true);
	}

	@SubscribeEvent
	public static void unstunnable(MobEffectEvent.Applicable event) {
		// Only reacts when the effect being applied is the same instance as the registered stun.
		// If stun is not registered, the lookup yields null and nothing is denied.
		if (!(event.getEntity() instanceof SorcererHead npc) || npc.m_9236_().f_46443_
				|| event.getEffectInstance().m_19544_() != effect("stun")) return;
		CompoundTag data = npc.getPersistentData();
		long time = npc.m_9236_().m_46467_();
		// After a denial, stuns are allowed again for 900 ticks.
		if (time < data.m_128454_("RoxxySkullReady")) return;
		Item skull = ForgeRegistries.ITEMS.getValue(new ResourceLocation(
				"cataclysm", "unbreakable_skull"));
		// A companion without a Curios inventory yields an empty Optional, which counts as not
		// equipped.
		if (skull != null && CuriosApi.getCuriosInventory(npc)
				.map(inventory -> inventory.isEquipped(skull)).orElse(false)) {
			data.m_128356_("RoxxySkullReady", time + 900L);
			event.setResult(Event.Result.DENY);
		}
	}

	private RoxxyEquipment() {
	}
}
