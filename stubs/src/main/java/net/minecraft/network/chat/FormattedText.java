// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.network.chat;

/** Text that can be read as a plain string. */
public interface FormattedText {
    String getString();
}
