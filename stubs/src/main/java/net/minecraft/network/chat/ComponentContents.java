// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.network.chat;

/** What a component says itself, before its siblings: literal text or a translation. */
public interface ComponentContents {
    /** The plain text of the contents. */
    String text();

    ComponentContents EMPTY = () -> "";
}
