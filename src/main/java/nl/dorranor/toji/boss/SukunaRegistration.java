/*
 * Supplies Sukuna's attribute set on the mod event bus, building it from SukunaBoss.attributes()
 * when entity attributes are created.
 */
package nl.dorranor.toji.boss;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;

/** Registers Sukuna's attributes. */
@Mod.EventBusSubscriber(modid = "tojisurvival", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SukunaRegistration {
    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        event.put(TojiContent.SUKUNA.get(), SukunaBoss.attributes().m_22265_());
    }

    /**
     * Static event holder only; no instances.
     */
    private SukunaRegistration() { }
}
