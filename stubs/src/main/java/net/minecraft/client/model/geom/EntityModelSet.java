// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The model layer definitions registered by name; baking one gives its part tree. The vanilla
 * layers the mod builds on are here with the part names it reads; their boxes are plain blocks
 * of about the right size, since vanilla's art is not part of the stand-in.
 */
public class EntityModelSet {
    private final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new HashMap<>();

    /**
     * Only the layers registered here exist, and looking up any other throws; Minecraft has no
     * register method and fills the set with every vanilla layer when resources reload.
     */
    public EntityModelSet() {
        register(ModelLayers.f_171164_, () -> LayerDefinition.m_171565_(HumanoidModel.m_170681_(new CubeDeformation(0.5f), 0), 64, 32));
        register(ModelLayers.f_171165_, () -> LayerDefinition.m_171565_(HumanoidModel.m_170681_(new CubeDeformation(1.0f), 0), 64, 32));
        // The evoker layer gets the plain humanoid mesh here, so it has a top-level hat and no
        // "arms" part; Minecraft's illager layer nests the hat and nose under the head and adds a
        // folded "arms" part.
        register(ModelLayers.f_171146_, () -> LayerDefinition.m_171565_(HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0), 64, 64));
        register(ModelLayers.f_171245_, EntityModelSet::spider);
        register(ModelLayers.f_171274_, EntityModelSet::spider);
        register(ModelLayers.f_171186_, EntityModelSet::horse);
        register(ModelLayers.f_171204_, EntityModelSet::phantom);
        register(ModelLayers.f_171162_, EntityModelSet::ravager);
        register(ModelLayers.PLAYER, () -> LayerDefinition.m_171565_(net.minecraft.client.model.PlayerModel.createMesh(CubeDeformation.f_171458_, false), 64, 64));
        register(ModelLayers.PLAYER_SLIM, () -> LayerDefinition.m_171565_(net.minecraft.client.model.PlayerModel.createMesh(CubeDeformation.f_171458_, true), 64, 64));
    }

    public void register(ModelLayerLocation location, Supplier<LayerDefinition> definition) {
        layers.put(location, definition);
    }

    public ModelPart m_171103_(ModelLayerLocation location) {
        Supplier<LayerDefinition> definition = layers.get(location);
        if (definition == null) {
            throw new IllegalArgumentException("No model for layer " + location);
        }
        return definition.get().m_171564_();
    }

    private static CubeListBuilder box(float x, float y, float z, float w, float h, float d) {
        return CubeListBuilder.m_171558_().m_171481_(x, y, z, w, h, d);
    }

    private static LayerDefinition spider() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("head", box(-4, -4, -8, 8, 8, 8), PartPose.m_171419_(0, 15, -3));
        root.m_171599_("body0", box(-3, -3, -3, 6, 6, 6), PartPose.m_171419_(0, 15, 0));
        root.m_171599_("body1", box(-5, -4, -6, 10, 8, 12), PartPose.m_171419_(0, 15, 9));
        String[] sides = {"right", "left"};
        String[] rows = {"hind", "middle_hind", "middle_front", "front"};
        for (int row = 0; row < rows.length; row++) {
            for (String side : sides) {
                float dir = side.equals("right") ? -1 : 1;
                root.m_171599_(side + "_" + rows[row] + "_leg", box(dir < 0 ? -15 : -1, -1, -1, 16, 2, 2),
                        PartPose.m_171419_(dir * 4, 15, 2 - row));
            }
        }
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    private static LayerDefinition horse() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("body", box(-5, -8, -17, 10, 10, 22), PartPose.m_171419_(0, 11, 5));
        PartDefinition head = root.m_171599_("head_parts", box(-2.05f, -6, -2, 4, 12, 7), PartPose.m_171419_(0, 4, -12));
        head.m_171599_("head", box(-3, -11, -2, 6, 5, 7), PartPose.f_171404_);
        head.m_171599_("mane", box(-1, -11, 5.01f, 2, 16, 2), PartPose.f_171404_);
        head.m_171599_("upper_mouth", box(-2, -11, -7, 4, 5, 5), PartPose.f_171404_);
        root.m_171599_("tail", box(-1.5f, 0, 0, 3, 14, 4), PartPose.m_171419_(0, 4, 14));
        for (String leg : new String[] {"left_hind_leg", "right_hind_leg", "left_front_leg", "right_front_leg"}) {
            float x = leg.startsWith("left") ? 4 : -4;
            float z = leg.contains("hind") ? 7 : -9;
            root.m_171599_(leg, box(-2, -1, -2, 4, 11, 4), PartPose.m_171419_(x, 14, z));
        }
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    private static LayerDefinition phantom() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition body = mesh.m_171576_().m_171599_("body", box(-3, -2, -8, 5, 3, 9), PartPose.f_171404_);
        body.m_171599_("head", box(-4, -2, -5, 7, 3, 5), PartPose.m_171419_(0, 1, -7));
        PartDefinition tail = body.m_171599_("tail_base", box(-2, 0, 0, 3, 2, 6), PartPose.m_171419_(0, -2, 1));
        tail.m_171599_("tail_tip", box(-1, 0, 0, 1, 1, 6), PartPose.m_171419_(0, 0.5f, 6));
        for (String side : new String[] {"left", "right"}) {
            float dir = side.equals("left") ? 1 : -1;
            PartDefinition base = body.m_171599_(side + "_wing_base", box(dir > 0 ? 0 : -6, 0, 0, 6, 2, 9),
                    PartPose.m_171419_(dir * 2, -2, -8));
            base.m_171599_(side + "_wing_tip", box(dir > 0 ? 0 : -13, 0, 0, 13, 1, 9), PartPose.m_171419_(dir * 6, 0, 0));
        }
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    private static LayerDefinition ravager() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        PartDefinition neck = root.m_171599_("neck", box(-5, -1, -18, 10, 10, 18), PartPose.m_171419_(0, -7, 5.5f));
        neck.m_171599_("head", box(-8, -20, -14, 16, 20, 16), PartPose.m_171419_(0, 16, -17));
        root.m_171599_("body", box(-7, -10, -7, 14, 16, 20), PartPose.m_171419_(0, 1, 2));
        for (String leg : new String[] {"right_hind_leg", "left_hind_leg", "right_front_leg", "left_front_leg"}) {
            float x = leg.startsWith("right") ? -8 : 8;
            float z = leg.contains("hind") ? 18 : -4;
            root.m_171599_(leg, box(-4, 0, -4, 8, 37, 8), PartPose.m_171419_(x, -13, z));
        }
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }
}
