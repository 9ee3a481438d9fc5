// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package dev.kosmx.playerAnim.api.firstPerson;

/** Which arms and items stay visible in first person while an animation plays. */
public record FirstPersonConfiguration(boolean showRightArm, boolean showLeftArm, boolean showRightItem,
        boolean showLeftItem) {
}
