// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The stand-in runs a client with its integrated server. */
    public static Dist dist = Dist.valueOf(System.getProperty("fml.dist", "CLIENT"));
    public static boolean production = Boolean.parseBoolean(System.getProperty("fml.production", "true"));
}
