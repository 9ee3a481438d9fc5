// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.renderer.entity;

import org.joml.Quaternionf;

import net.minecraft.client.Camera;

/** Holds the camera the entity renderers draw for. */
public class EntityRenderDispatcher {
    public Camera f_114358_;
    private final Quaternionf cameraOrientation = new Quaternionf();

    public EntityRenderDispatcher(Camera camera) {
        this.f_114358_ = camera;
    }

    public Quaternionf m_253208_() {
        return cameraOrientation;
    }
}
