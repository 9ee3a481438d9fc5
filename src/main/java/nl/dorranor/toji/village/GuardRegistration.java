/*
 * Supplies default attributes for three entity types when the mod bus fires
 * EntityAttributeCreationEvent. Both guard types share VillageGuard.attributes, and the horse
 * takes the horse base set with health 30, speed 0.3 and jump 0.8.
 */
package nl.dorranor.toji.village;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;

@Mod.EventBusSubscriber(modid = "tojisurvival", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GuardRegistration {
    @SubscribeEvent
    public static void attributes(final EntityAttributeCreationEvent event) {
        // The raw EntityType cast lets the registry objects fit the type that put expects.
        event.put((EntityType) TojiContent.VILLAGE_GUARD.get(), VillageGuard.attributes().m_22265_());
        event.put((EntityType) TojiContent.MEIDENLIFE_GUARD.get(), VillageGuard.attributes().m_22265_());
        // These bases match the values GuardHorse.initialize applies again, so a newly spawned
        // horse and an initialized one agree.
        event.put((EntityType) TojiContent.GUARD_HORSE.get(), AbstractHorse.m_30627_()
                .m_22268_(Attributes.f_22276_, 30.0D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22288_, 0.8D)
                .m_22265_());
    }
}
