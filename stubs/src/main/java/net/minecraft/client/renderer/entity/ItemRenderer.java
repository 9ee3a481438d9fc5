// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Records each item it is asked to draw, with where the pose put it. */
public class ItemRenderer {
    private final List<String> drawn = new ArrayList<>();

    public void m_269128_(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
            MultiBufferSource buffers, Level level, int seed) {
        Vector3f at = pose.m_85850_().m_252922_().transformPosition(new Vector3f());
        drawn.add("item " + stack + " " + context + " at " + at.x() + "," + at.y() + "," + at.z());
    }

    /** A bare first-person arm, recorded the same way as items. */
    public void recordArm(Object arm, float swingProgress, PoseStack pose) {
        Vector3f at = pose.m_85850_().m_252922_().transformPosition(new Vector3f());
        drawn.add("arm " + arm + " swing " + swingProgress + " at " + at.x() + "," + at.y() + "," + at.z());
    }

    public List<String> drawn() {
        return drawn;
    }
}
