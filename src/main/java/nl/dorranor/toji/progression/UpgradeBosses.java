/*
 * Holds the entity type tag key tojisurvival:upgrade_bosses, so code can test whether an entity
 * type is in the upgrade boss set.
 */
package nl.dorranor.toji.progression;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

public final class UpgradeBosses {
    public static final TagKey<EntityType<?>> TAG = TagKey.m_203882_(
            Registries.f_256939_, new ResourceLocation("tojisurvival", "upgrade_bosses"));
}
