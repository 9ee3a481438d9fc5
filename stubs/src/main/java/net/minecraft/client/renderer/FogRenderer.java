// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;

/** The fog of a frame: its colour and, for the sky and for the terrain, where it starts and ends. */
public class FogRenderer {
    public enum FogMode {
        FOG_SKY, FOG_TERRAIN
    }

    /** The level's fog colour, as Forge's event lets mods change it. */
    public static Vec3 setupColor(Camera camera, float partialTick, ClientLevel level) {
        Vec3 fog = level.getFogColor(partialTick);
        ViewportEvent.ComputeFogColor event = new ViewportEvent.ComputeFogColor(camera, partialTick,
                (float) fog.f_82479_, (float) fog.f_82480_, (float) fog.f_82481_);
        MinecraftForge.EVENT_BUS.post(event);
        return new Vec3(event.getRed(), event.getGreen(), event.getBlue());
    }

    /**
     * Near and far distance of the fog: the sky's from the camera out, the terrain's over the last
     * tenth of the view (4 to 64 blocks); a mod that cancels Forge's event sets its own.
     */
    public static float[] setupFog(Camera camera, FogMode mode, float renderDistance, float partialTick) {
        float near = mode == FogMode.FOG_SKY ? 0F : renderDistance - Math.max(4F, Math.min(64F, renderDistance / 10F));
        ViewportEvent.RenderFog event = new ViewportEvent.RenderFog(mode, camera, partialTick, near, renderDistance);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return new float[] {event.getNearPlaneDistance(), event.getFarPlaneDistance()};
        }
        return new float[] {near, renderDistance};
    }
}
