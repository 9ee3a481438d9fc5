// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** An entity or player target argument. */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    /** entity */
    public static EntityArgument m_91449_() { return new EntityArgument(true, false); }

    public static EntityArgument player() { return new EntityArgument(true, true); }

    /** getEntity */
    public static Entity m_91452_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).m_121139_(context.getSource());
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).m_121163_(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector = EntitySelector.parse(reader);
        // This stub checks players-only before the single-target limit, unlike Minecraft, which
        // checks the limit first, so player() given a multi-target selector fails here with the
        // players-only message instead of Minecraft's "only one player" one.
        if (playersOnly && selector.includesEntities() && !reader.getString().startsWith("@s", start)) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Only players may be affected by this command, but the provided selector includes entities", reader);
        }
        if (single && selector.m_175104_() > 1) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one", reader);
        }
        return selector;
    }
}
