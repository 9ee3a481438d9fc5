// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds the command tree; parses a typed line against it and runs the matching command. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    /** Parses the line (no leading slash) and runs its command; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = parse(input, source);
        return context.getCommand().run(context);
    }

    /** Parses the line into a context ready to run. */
    public CommandContext<S> parse(String input, S source) throws CommandSyntaxException {
        // Brigadier's parse returns ParseResults and never throws, leaving errors to execute; this
        // stub's parse throws instead, picking the first error recorded during the walk.
        StringReader reader = new StringReader(input);
        List<CommandSyntaxException> errors = new ArrayList<>();
        CommandContext<S> found = walk(root, reader, source, new LinkedHashMap<>(), errors);
        if (found != null) return found;
        if (!errors.isEmpty()) throw errors.get(0);
        throw new CommandSyntaxException("Unknown or incomplete command", reader);
    }

    private CommandContext<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args,
                                   List<CommandSyntaxException> errors) {
        if (!reader.canRead()) {
            if (node.getCommand() != null) return new CommandContext<>(source, reader.getString(), args, node.getCommand());
            errors.add(new CommandSyntaxException("Unknown or incomplete command", reader));
            return null;
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                errors.add(new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader));
                return null;
            }
            reader.skip();
        }
        int start = reader.getCursor();
        List<CommandNode<S>> candidates = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren())
            if (child instanceof LiteralCommandNode<S> lit && lit.matches(reader)) candidates.add(child);
        if (candidates.isEmpty())
            for (CommandNode<S> child : node.getChildren())
                if (!(child instanceof LiteralCommandNode)) candidates.add(child);
        for (CommandNode<S> child : candidates) {
            if (!child.canUse(source)) continue;
            Map<String, Object> childArgs = new LinkedHashMap<>(args);
            try {
                if (!child.parse(reader, childArgs)) {
                    reader.setCursor(start);
                    continue;
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                reader.setCursor(start);
                continue;
            }
            CommandContext<S> found = walk(child, reader, source, childArgs, errors);
            if (found != null) return found;
            reader.setCursor(start);
        }
        if (candidates.isEmpty() || errors.isEmpty())
            errors.add(new CommandSyntaxException("Unknown or incomplete command", reader));
        return null;
    }
}
