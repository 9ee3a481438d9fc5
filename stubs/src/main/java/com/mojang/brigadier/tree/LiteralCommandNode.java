// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import java.util.Map;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(literal, command, requirement);
    }

    public String getLiteral() { return getName(); }

    /** Whether the reader's next word is this literal. */
    public boolean matches(StringReader reader) {
        String rest = reader.getRemaining();
        return rest.startsWith(getName()) && (rest.length() == getName().length() || rest.charAt(getName().length()) == ' ');
    }

    @Override
    public boolean parse(StringReader reader, Map<String, Object> args) {
        if (!matches(reader)) return false;
        reader.setCursor(reader.getCursor() + getName().length());
        return true;
    }
}
