// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package dev.kosmx.playerAnim.api.firstPerson;

public enum FirstPersonMode {
    NONE, VANILLA, THIRD_PERSON_MODEL, DISABLED;

    private static boolean firstPersonPass;

    /** Whether the player model is being drawn for the first-person view right now. */
    public static boolean isFirstPersonPass() {
        return firstPersonPass;
    }

    public static void setFirstPersonPass(boolean pass) {
        firstPersonPass = pass;
    }
}
