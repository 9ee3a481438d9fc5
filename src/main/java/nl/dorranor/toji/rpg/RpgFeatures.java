/*
 * Wires the RPG features into Forge. It registers the server config file and the network, then
 * attaches the command, boss card and duel listeners to the Forge event bus, and starts client
 * setup only on the client. Listener priorities set the order of handlers that share an event.
 */
package nl.dorranor.toji.rpg;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

import nl.dorranor.toji.duel.Duels;
import nl.dorranor.toji.rpg.client.RpgClient;

/** Registers the RPG config, network, commands and event listeners. */
public final class RpgFeatures {
    private RpgFeatures() {
    }

    public static void register(IEventBus modBus) {
        // RpgConfig.on and num return their fallbacks if reading a value from this spec throws.
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, (IConfigSpec<?>) RpgConfig.SPEC,
                "tojisurvival-rpg-server.toml");
        RpgNetwork.register();

        IEventBus bus = MinecraftForge.EVENT_BUS;

        // Commands.
        bus.addListener(EventPriority.NORMAL, false, RegisterCommandsEvent.class, event -> {
            Duels.registerCommand(event.getDispatcher());
            CharacterSheet.registerCommand(event.getDispatcher());
        });

        // Boss title cards.
        bus.addListener(EventPriority.NORMAL, false, LivingHurtEvent.class, BossCards::hurt);
        bus.addListener(EventPriority.NORMAL, false, LivingChangeTargetEvent.class, BossCards::target);
        bus.addListener(EventPriority.LOW, false, LivingDeathEvent.class, BossCards::death);

        // Duels; deaths are handled before BossCards sees them.
        bus.addListener(EventPriority.HIGHEST, false, LivingDeathEvent.class, Duels::death);
        // Duels see attacks at HIGH priority, ahead of NORMAL listeners.
        bus.addListener(EventPriority.HIGH, false, LivingAttackEvent.class, Duels::attack);
        bus.addListener(EventPriority.NORMAL, false, TickEvent.ServerTickEvent.class, Duels::tick);
        bus.addListener(EventPriority.NORMAL, false, PlayerEvent.PlayerLoggedOutEvent.class, Duels::logout);
        bus.addListener(EventPriority.NORMAL, false, ServerStoppingEvent.class, Duels::stopping);

        // Client-only setup.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RpgClient.init(modBus));
    }
}
