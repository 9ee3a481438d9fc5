// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.f_82478_;
    private final Vector3f look = new Vector3f(0, 0, 1);
    private final Vector3f up = new Vector3f(0, 1, 0);
    private final Vector3f left = new Vector3f(1, 0, 0);
    private final Quaternionf rotation = new Quaternionf();

    /** Places the camera for an entity at a position looking along (yaw, pitch) in degrees. */
    public void set(Entity entity, Vec3 position, float yRot, float xRot) {
        this.entity = entity;
        this.position = position;
        rotation.rotationYXZ((float) Math.PI - yRot * (float) (Math.PI / 180.0), -xRot * (float) (Math.PI / 180.0), 0);
        look.set(0, 0, 1).rotate(rotation);
        up.set(0, 1, 0).rotate(rotation);
        left.set(1, 0, 0).rotate(rotation);
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Entity m_90592_() {
        return entity;
    }

    public Vec3 m_90583_() {
        return position;
    }

    public Vec3 getPosition() {
        return m_90583_();
    }

    public Vector3f m_252775_() {
        return left;
    }

    public Vector3f m_253058_() {
        return look;
    }

    public Vector3f m_253028_() {
        return up;
    }
}
