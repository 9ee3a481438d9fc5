/*
 * Holds the client-side kit visuals, driven by Forge events. shake feeds a camera shake, tick
 * counts it down and camera applies it. Hand rendering is hidden while a held spear is flying.
 * monochrome builds a blindfold post-process chain lazily, and close frees it. The nested Register
 * class adds entity renderers and a charge-bar overlay on the MOD bus.
 */
package nl.dorranor.toji.kit.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.girl.GirlAbility;
import nl.dorranor.toji.kit.GirlyStickItem;
import nl.dorranor.toji.kit.SpearItem;
import nl.dorranor.toji.origins.OriginState;

@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT)
public final class KitVisuals {
	public static boolean sixEyes() {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		// False with no player; otherwise needs the Gojo origin and its upgrade.
		return player != null && OriginState.origin(player) == OriginState.GOJO && OriginState.upgraded(player, OriginState.GOJO);
	}

	public static boolean blindfold() {
		Minecraft minecraft = Minecraft.m_91087_();
		// Needs a player and a level, the Gojo origin and TojiContent.BLINDFOLD in the head slot;
		// the upgrade is not checked here.
		return minecraft.f_91074_ != null && minecraft.f_91073_ != null
			&& OriginState.origin(minecraft.f_91074_) == OriginState.GOJO
			&& minecraft.f_91074_.m_6844_(EquipmentSlot.HEAD).m_150930_(TojiContent.BLINDFOLD.get());
	}

	/**
	 * strength is the peak angle offset, left the remaining ticks, and total the length that the
	 * fade divides by.
	 */
	private static float strength;
	private static int left;
	private static int total;
	/**
	 * Overlapping shakes keep the larger strength and the longer time, and total resets so the
	 * fade starts from full. Example: shake(2, 10) while left is 4 gives left 10 and total 10.
	 */
	public static void shake(float amount, int ticks) {
		strength = Math.max(strength, amount);
		left = Math.max(left, ticks);
		total = left;
	}

	public static int shakeTicks() { return left; }

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft minecraft = Minecraft.m_91087_();
		// Leaving the level drops any shake and frees the shader chain.
		if (minecraft.f_91073_ == null) { left = 0; close(); return; }
		// The countdown freezes while m_91104_ is true, so a shake resumes where it stopped.
		if (!minecraft.m_91104_() && left > 0) left--;
		// Zeroing strength lets the next shake start from its own amount instead of keeping the
		// old peak through Math.max.
		if (left == 0) strength = 0;
		if (!blindfold()) close();
	}

	@SubscribeEvent
	public static void camera(ViewportEvent.ComputeCameraAngles event) {
		Minecraft minecraft = Minecraft.m_91087_();
		// No shake while the game is paused.
		if (left <= 0 || minecraft.m_91104_()) return;
		double time = (minecraft.f_91074_ == null ? 0 : minecraft.f_91074_.f_19797_) + event.getPartialTick();
		// Linear fade. Example: total 10, left 5 and partialTick 0.5 give 0.45; Math.max(1, total)
		// avoids dividing by zero.
		float fade = Math.max(0, (left - (float) event.getPartialTick()) / Math.max(1, total));
		float shake = strength * fade;
		// The three axes use different frequencies (2.7, 3.9, 3.1) and scales, so they do not move
		// in step.
		event.setYaw(event.getYaw() + (float) Math.sin(time * 2.7) * shake);
		event.setPitch(event.getPitch() + (float) Math.sin(time * 3.9) * shake * .8F);
		event.setRoll(event.getRoll() + (float) Math.cos(time * 3.1) * shake * .7F);
	}

	@SubscribeEvent
	public static void hand(RenderHandEvent event) {
		Minecraft minecraft = Minecraft.m_91087_();
		ItemStack stack = minecraft.f_91074_ == null ? event.getItemStack() : minecraft.f_91074_.m_21120_(event.getHand());
		// Uses the player's stack for the event's hand when a player exists, else the event's own
		// stack.
		if (stack.m_41720_() instanceof SpearItem && SpearItem.flying(stack)) event.setCanceled(true);
	}

	/**
	 * resources is the resource manager the chain was built from; width and height are the size it
	 * was last resized to.
	 */
	private static PostChain grey;
	private static Object resources;
	private static int width;
	private static int height;

	public static boolean monochromeLoaded() { return grey != null; }

	public static void monochrome(float partialTick) {
		if (!blindfold()) return;
		Minecraft minecraft = Minecraft.m_91087_();
		RenderTarget target = minecraft.m_91385_();
		try {
			// Rebuilt when missing or when m_91098_ returns a different object, compared by
			// identity.
			if (grey == null || resources != minecraft.m_91098_()) {
				close();
				resources = minecraft.m_91098_();
				grey = new PostChain(minecraft.m_91097_(), minecraft.m_91098_(), target,
					new ResourceLocation("tojisurvival", "shaders/post/blindfold.json"));
				// Zeroing the stored size forces the resize below for a new chain.
				width = 0;
				height = 0;
			}
			if (width != target.f_83915_ || height != target.f_83916_) {
				width = target.f_83915_;
				height = target.f_83916_;
				grey.m_110025_(width, height);
			}
			RenderSystem.disableBlend();
			RenderSystem.disableDepthTest();
			grey.m_110023_(partialTick);
			target.m_83947_(false);
			RenderSystem.enableDepthTest();
		} catch (IOException exception) {
			close();
			throw new IllegalStateException("Blindfold shader", exception);
		}
	}

	private static void close() {
		if (grey != null) { grey.close(); grey = null; }
		// Clearing resources too makes the next monochrome call rebuild.
		resources = null;
	}

	@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Register {
		@SubscribeEvent
		public static void entities(EntityRenderersEvent.RegisterRenderers event) {
			event.registerEntityRenderer(TojiContent.CHARGE_ORB.get(), ChargeOrbRenderer::new);
			event.registerEntityRenderer(TojiContent.SPEAR_PROJECTILE.get(), SpearRenderer::new);
		}

		@SubscribeEvent
		public static void hud(RegisterGuiOverlaysEvent event) {
			event.registerAboveAll("girly_charge", (gui, g, partial, w, h) -> {
				Minecraft minecraft = Minecraft.m_91087_();
				// Drawn only with a player, f_92062_ false, GirlAbility.evolved true and a
				// GirlyStickItem in use.
				if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_
					|| !GirlAbility.evolved(minecraft.f_91074_) || !minecraft.f_91074_.m_6117_()
					|| !(minecraft.f_91074_.m_21211_().m_41720_() instanceof GirlyStickItem)) return;
				// Full after 60 use ticks. Example: 30 ticks gives 0.5, so fill is 44 of 88
				// pixels.
				float charge = Math.min(1, (minecraft.f_91074_.m_21252_() + partial) / 60f);
				int x = w / 2 - 44, y = h - 56;
				g.m_280509_(x - 5, y - 5, x + 93, y + 10, 0xC9402039);
				g.m_280509_(x - 4, y - 4, x + 92, y - 3, 0xFFF4B6D6);
				g.m_280509_(x - 4, y + 8, x + 92, y + 9, 0xFFB86592);
				g.m_280509_(x, y, x + 88, y + 5, 0xFF60334F);
				int fill = Math.round(88 * charge);
				g.m_280509_(x, y, x + fill, y + 5, charge >= 1 ? 0xFFFFD3EC : 0xFFEE85BC);
				g.m_280509_(x, y, x + fill, y + 1, 0xFFFFE3F1);
				// Seven dividers every 11 pixels split the bar into eight segments.
				for (int i = 1; i < 8; i++) g.m_280509_(x + i * 11 - 1, y, x + i * 11, y + 5, 0xAA60334F);
				// At full charge the label and the bar switch to lighter colours.
				g.m_280653_(minecraft.f_91062_,
					Component.m_237113_(charge >= 1 ? "♥  SLAY!  ♥" : "♥  Girl Purple  ♥"),
					w / 2, y - 16, charge >= 1 ? 0xFFFFE3F1 : 0xFFF4A4C9);
			});
		}
	}
}
