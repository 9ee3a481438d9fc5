/*
 * Registers the tojipowers command tree when Forge fires the command-registration event. Run bare,
 * it opens the powers screen for the calling player through TojiNetwork. The companion-training
 * subcommand takes an entity and a boolean, asks UniversalMobs.setTraining to switch training for
 * that companion, and reports the outcome to the caller with translatable messages.
 */
package nl.dorranor.toji.origins;

import com.mojang.brigadier.arguments.BoolArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.combat.UniversalMobs;
import nl.dorranor.toji.network.TojiNetwork;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class PowerCommands {
    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("tojipowers")
            .then(Commands.m_82127_("companion-training")
                .then(Commands.m_82129_("companion", EntityArgument.m_91449_())
                    .then(Commands.m_82129_("enabled", BoolArgumentType.bool())
                        .executes(context -> {
                            ServerPlayer player = context.getSource().m_81375_();
                            Entity pet = EntityArgument.m_91452_(context, "companion");
                            boolean on = BoolArgumentType.getBool(context, "enabled");
                            // A false result from setTraining is reported as the caller not owning
                            // the companion, and returning 0 tells Brigadier the command did not
                            // succeed.
                            if (!UniversalMobs.setTraining(player, pet, on)) {
                                context.getSource().m_81352_(Component.m_237115_("message.tojisurvival.not_companion_owner"));
                                return 0;
                            }
                            // The message key follows the requested state, e.g. enabled=true
                            // yields companion_training_on; the text is built in a supplier, so it
                            // is only created when it is used.
                            context.getSource().m_288197_(() -> Component.m_237115_(on
                                ? "message.tojisurvival.companion_training_on" : "message.tojisurvival.companion_training_off"), false);
                            return 1;
                        })))
            ).executes(context -> {
                TojiNetwork.openPowers(context.getSource().m_81375_());
                return 1;
            }));
    }
}
