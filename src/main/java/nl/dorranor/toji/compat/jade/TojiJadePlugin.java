/*
 * Jade plugin that hooks SoulProvider up for all living entities. The common side registers it as
 * the server data provider, and the client side registers it as the tooltip component that reads
 * that data.
 */
package nl.dorranor.toji.compat.jade;

import net.minecraft.world.entity.LivingEntity;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/**
 * Jade plugin entry point, discovered through the {@code @WailaPlugin} annotation.
 */
@WailaPlugin
public final class TojiJadePlugin implements IWailaPlugin {
    /**
     * Runs the server half, appendServerData, for every LivingEntity being looked at.
     */
    @Override public void register(IWailaCommonRegistration registration) { registration.registerEntityDataProvider(SoulProvider.INSTANCE, LivingEntity.class); }
    /**
     * Runs the client half, appendTooltip, for the same entity class, so it reads the data the
     * server half sent.
     */
    @Override public void registerClient(IWailaClientRegistration registration) { registration.registerEntityComponent(SoulProvider.INSTANCE, LivingEntity.class); }
}
