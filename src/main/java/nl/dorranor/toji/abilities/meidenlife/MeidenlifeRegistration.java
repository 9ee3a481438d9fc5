/*
 * Registers the attribute set for MEIDEN_HORSE on the mod event bus, reusing the AbstractHorse
 * builder. The initialize method later overrides some base values on each horse.
 */
package nl.dorranor.toji.abilities.meidenlife;

import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;

@Mod.EventBusSubscriber(modid = "tojisurvival", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MeidenlifeRegistration {
	@SubscribeEvent public static void attributes(EntityAttributeCreationEvent event) {
		event.put(TojiContent.MEIDEN_HORSE.get(), AbstractHorse.m_30627_().m_22265_());
	}
}
