// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.fluids;

/** A kind of fluid with its physical properties; only its identity is used by the stand-in. */
public class FluidType {
    private final String descriptionId;

    public FluidType(String descriptionId) {
        this.descriptionId = descriptionId;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    @Override
    public String toString() {
        return descriptionId;
    }
}
