// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

/** A command line that could not be parsed or run; the message says why and where. */
public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, StringReader reader) {
        this(message, reader == null ? null : reader.getString(), reader == null ? -1 : reader.getCursor());
    }

    private CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() { return super.getMessage(); }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return super.getMessage();
        int at = Math.min(cursor, input.length());
        return super.getMessage() + " at position " + at + ": " + input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
    }
}
