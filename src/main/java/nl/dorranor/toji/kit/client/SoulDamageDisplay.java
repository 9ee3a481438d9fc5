/*
 * Applies Soul Damage packets on the client by adding or removing the TojiContent.SOUL_DAMAGE
 * effect on the entity with the packet's id.
 */
package nl.dorranor.toji.kit.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.network.SoulDamagePacket;

public final class SoulDamageDisplay {
	/**
	 * Mirrors the server's Soul Damage onto the client copy of the entity; 0 stacks clear it.
	 */
	public static void update(SoulDamagePacket packet) {
		// Ignored when no client level exists or the id is not a LivingEntity there.
		if (Minecraft.m_91087_().f_91073_ == null || !(Minecraft.m_91087_().f_91073_.m_6815_(packet.entity()) instanceof LivingEntity living)) return;
		// Amplifier stacks - 1 means SplitSoulHits.hits reads back the same stack count.
		if (packet.stacks() > 0) living.m_7292_(new MobEffectInstance(TojiContent.SOUL_DAMAGE.get(), packet.ticks(), packet.stacks() - 1, false, false, true));
		else living.m_21195_(TojiContent.SOUL_DAMAGE.get());
	}

	private SoulDamageDisplay() {}
}
