/*
 * Draws Lizzy's outfit on top of the sorcerer head model, from a JSON model file read once when
 * the layer is built plus two AuthoredMesh sets and ExpressionMeshes for the head. The constructor
 * turns the file's "parts" into baked box meshes and its "lofts" into lists of cross sections.
 * Each frame, m_6494_ chooses between the authored kimono and the JSON clothing from outfit() and
 * whether chest armor or cosmetic slot 1 is filled. Parts and lofts attach to body parts through
 * bone(), and authored meshes through meshBone(). Loft tubes and their end caps are built vertex
 * by vertex in loft().
 */
package nl.dorranor.toji.village.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

import nl.dorranor.toji.village.Lizzy;
import nl.dorranor.toji.village.SorcererHead;

/** Renders Lizzy's parts, lofts and authored meshes on the sorcerer head model. */
final class LizzyOutfitLayer extends RenderLayer<SorcererHead, SorcererHeadRenderer.Model> {
    /**
     * Filled only in the constructor; they are read during rendering and never changed afterwards.
     */
    private final List<Part> parts = new ArrayList<>();
    private final List<Loft> lofts = new ArrayList<>();

    /**
     * armor is true when the JSON part has a "hide_with_chest_armor" key, whatever its value.
     */
    private record Part(String bone, String material, ModelPart mesh, boolean armor) {
    }

    /**
     * Each section is read as {depth z, radius x, radius y} around the centre (x, y); at least one
     * section is needed for the end cap.
     */
    private record Loft(String bone, String material, float x, float y, List<float[]> sections) {
    }

    LizzyOutfitLayer(RenderLayerParent<SorcererHead, SorcererHeadRenderer.Model> parent) {
        super(parent);
        // Any failure while reading or parsing, including a missing key or a short array, is
        // wrapped in IllegalStateException, so the layer cannot be built from a broken file.
        try (var reader = Minecraft.m_91087_().m_91098_().m_215597_(
                new ResourceLocation("tojisurvival", "models/entity/lizzy.json"))) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement it : root.getAsJsonArray("parts")) {
                JsonObject part = it.getAsJsonObject();
                MeshDefinition mesh = new MeshDefinition();
                CubeListBuilder cubes = CubeListBuilder.m_171558_();
                for (JsonElement box : part.getAsJsonArray("boxes")) {
                    float[] values = values(box.getAsJsonArray());
                    // With a rotation, box corners are made relative to the pivot, because the
                    // pose below places the piece at that pivot; without this shift, rotated boxes
                    // would be offset twice.
                    if (part.has("rotation")) {
                        float[] pivot = values(part.getAsJsonArray("pivot"));
                        for (int i = 0; i < 3; i++) {
                            values[i] -= pivot[i];
                        }
                    }
                    cubes.m_171481_(values[0], values[1], values[2], values[3], values[4], values[5]);
                }
                // Parts without "rotation" use the default pose and keep their corners unshifted.
                PartPose pose = PartPose.f_171404_;
                if (part.has("rotation")) {
                    float[] rotation = values(part.getAsJsonArray("rotation"));
                    float[] pivot = values(part.getAsJsonArray("pivot"));
                    pose = PartPose.m_171423_(pivot[0], pivot[1], pivot[2],
                            rotation[0], rotation[1], rotation[2]);
                }
                mesh.m_171576_().m_171599_("piece", cubes, pose);
                // Each part is baked into its own 32 by 32 layer, and only its "piece" child is
                // kept.
                parts.add(new Part(part.get("bone").getAsString(),
                        part.get("material").getAsString(),
                        LayerDefinition.m_171565_(mesh, 32, 32).m_171564_().m_171324_("piece"),
                        part.has("hide_with_chest_armor")));
            }
            for (JsonElement it : root.getAsJsonArray("lofts")) {
                JsonObject loft = it.getAsJsonObject();
                // Only the first two centre values are kept; the loft's depth comes from each
                // section.
                float[] center = values(loft.getAsJsonArray("center"));
                var sections = new ArrayList<float[]>();
                for (JsonElement section : loft.getAsJsonArray("sections")) {
                    sections.add(values(section.getAsJsonArray()));
                }
                lofts.add(new Loft(loft.get("bone").getAsString(), loft.get("material").getAsString(),
                        center[0], center[1], sections));
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot load Lizzy model", exception);
        }
    }

    /**
     * Converts a JSON number array to floats of the same length; callers index up to 6 entries for
     * boxes and 3 for pivots and rotations.
     */
    private static float[] values(JsonArray array) {
        float[] values = new float[array.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.get(i).getAsFloat();
        }
        return values;
    }

    /**
     * Resolves the camelCase bone names used in the JSON file; any unknown name, including "body",
     * falls back to f_102810_.
     */
    private ModelPart bone(String name) {
        var model = m_117386_();
        return switch (name) {
            case "head" -> model.f_102808_;
            case "rightArm" -> model.f_102811_;
            case "leftArm" -> model.f_102812_;
            case "rightLeg" -> model.f_102813_;
            case "leftLeg" -> model.f_102814_;
            default -> model.f_102810_;
        };
    }

    /**
     * "skin" maps to the vanilla white terracotta texture; any other material name becomes
     * lizzy_<material>.png.
     */
    private static ResourceLocation texture(String material) {
        return material.equals("skin")
                ? new ResourceLocation("minecraft", "textures/block/white_terracotta.png")
                : new ResourceLocation("tojisurvival", "textures/entity/lizzy_" + material + ".png");
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, int light, float nx, float ny, float nz) {
        // Positions are divided by 16 so loft coordinates match the model-unit scale of the baked
        // parts; colour is opaque white so the texture shows unchanged.
        buffer.m_252986_(pose.m_252922_(), x / 16F, y / 16F, z / 16F)
                .m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
    }

    private void loft(Loft loft, PoseStack pose, MultiBufferSource buffers, int light) {
        VertexConsumer buffer = buffers.m_6299_(RenderType.m_110458_(texture(loft.material)));
        PoseStack.Pose last = pose.m_85850_();
        // Twelve sides give a 30 degree step, since each angle is PI * side / 6.
        int sides = 12;
        for (int row = 0; row < loft.sections.size() - 1; row++) {
            float[] lower = loft.sections.get(row);
            float[] upper = loft.sections.get(row + 1);
            for (int side = 0; side < sides; side++) {
                // For side 3, a0 is PI/2 (cos 0, sin 1) and a1 is 2PI/3, so this quad spans the
                // top of the ring.
                double a0 = Math.PI * side / (sides / 2D);
                double a1 = Math.PI * (side + 1) / (sides / 2D);
                float c0 = (float) Math.cos(a0);
                float s0 = (float) Math.sin(a0);
                float c1 = (float) Math.cos(a1);
                float s1 = (float) Math.sin(a1);
                float u0 = side / (float) sides;
                float u1 = (side + 1) / (float) sides;
                // v runs from 0 at the first section to 1 at the last; with 3 sections the rows
                // cover 0 to 0.5 and 0.5 to 1.
                float v0 = row / (float) (loft.sections.size() - 1);
                float v1 = (row + 1) / (float) (loft.sections.size() - 1);
                // The normal uses the ring direction with a fixed -0.45 z part for every quad
                // rather than a value from the surface slope.
                vertex(buffer, last, loft.x + lower[1] * c0, loft.y + lower[2] * s0, lower[0], u0, v0, light, c0, s0, -0.45F);
                vertex(buffer, last, loft.x + upper[1] * c0, loft.y + upper[2] * s0, upper[0], u0, v1, light, c0, s0, -0.45F);
                vertex(buffer, last, loft.x + upper[1] * c1, loft.y + upper[2] * s1, upper[0], u1, v1, light, c1, s1, -0.45F);
                vertex(buffer, last, loft.x + lower[1] * c1, loft.y + lower[2] * s1, lower[0], u1, v0, light, c1, s1, -0.45F);
            }
        }
        // Only the last section is capped; an empty section list makes this get fail with an index
        // error, and a single section draws just the cap.
        float[] end = loft.sections.get(loft.sections.size() - 1);
        for (int side = 0; side < sides; side++) {
            double a0 = Math.PI * side / (sides / 2D);
            double a1 = Math.PI * (side + 1) / (sides / 2D);
            // The first and last vertices repeat the centre, so each quad collapses to a triangle
            // fanning out from it, and the cap's UVs map a disc centred on (0.5, 0.5).
            vertex(buffer, last, loft.x, loft.y, end[0], 0.5F, 0.5F, light, 0F, 0F, -1F);
            vertex(buffer, last, loft.x + (float) Math.cos(a0) * end[1], loft.y + (float) Math.sin(a0) * end[2],
                    end[0], (float) (0.5D + 0.5D * Math.cos(a0)), (float) (0.5D + 0.5D * Math.sin(a0)), light, 0F, 0F, -1F);
            vertex(buffer, last, loft.x + (float) Math.cos(a1) * end[1], loft.y + (float) Math.sin(a1) * end[2],
                    end[0], (float) (0.5D + 0.5D * Math.cos(a1)), (float) (0.5D + 0.5D * Math.sin(a1)), light, 0F, 0F, -1F);
            vertex(buffer, last, loft.x, loft.y, end[0], 0.5F, 0.5F, light, 0F, 0F, -1F);
        }
    }

    /**
     * Instance initializers run before the constructor body, so these meshes exist before the JSON
     * is read.
     */
    private final AuthoredMesh kimono = new AuthoredMesh("lizzy_kimono");
    private final AuthoredMesh marks = new AuthoredMesh("lizzy_vessel");
    private final ExpressionMeshes head = new ExpressionMeshes("lizzy_head", ExpressionMeshes.COMPANION);

    /**
     * Authored meshes use snake_case bone names, unlike the camelCase names bone() resolves;
     * unknown names also fall back to f_102810_.
     */
    private ModelPart meshBone(String name) {
        var model = m_117386_();
        return switch (name) {
            case "head" -> model.f_102808_;
            case "right_arm" -> model.f_102811_;
            case "left_arm" -> model.f_102812_;
            case "right_leg" -> model.f_102813_;
            case "left_leg" -> model.f_102814_;
            default -> model.f_102810_;
        };
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, SorcererHead entity,
                        float limb, float speed, float partial, float age, float yaw, float pitch) {
        // Only Lizzy gets this outfit; when m_20145_() is true nothing is drawn, not even the
        // head.
        if (!(entity instanceof Lizzy) || entity.m_20145_()) {
            return;
        }
        // The outfit counts as covered if either the CHEST slot stack or cosmetic(1) does not
        // report m_41619_().
        boolean chestArmor = !entity.m_6844_(EquipmentSlot.CHEST).m_41619_()
                || !entity.cosmetic(1).m_41619_();
        boolean authoredOutfit = entity.outfit() == 1;
        // With outfit() equal to 1 the kimono replaces the JSON clothing: only skin parts are
        // drawn below, and no lofts.
        if (authoredOutfit) {
            kimono.render(pose, buffers, light, OverlayTexture.f_118083_,
                    this::meshBone, false);
        }
        if (entity.cursedVessel() || entity.possessed()) {
            marks.render(pose, buffers, light, OverlayTexture.f_118083_,
                    this::meshBone, false);
        }
        // Head parts are always skipped because the expression head is drawn at the end;
        // armor-tagged parts are skipped under chest armor.
        for (Part part : parts) {
            if (part.bone.equals("head") || part.armor && chestArmor
                    || authoredOutfit && !part.material.equals("skin")) {
                continue;
            }
            pose.m_85836_();
            bone(part.bone).m_104299_(pose);
            part.mesh.m_104301_(pose,
                    buffers.m_6299_(RenderType.m_110458_(texture(part.material))),
                    light, OverlayTexture.f_118083_);
            pose.m_85849_();
        }
        // Lofts have no per-part armor flag, so they are dropped as a whole when the chest is
        // covered or the kimono is worn.
        if (!chestArmor && !authoredOutfit) {
            for (Loft it : lofts) {
                pose.m_85836_();
                bone(it.bone).m_104299_(pose);
                loft(it, pose, buffers, light);
                pose.m_85849_();
            }
        }
        // Drawn last and in every drawn case; head.get(entity) picks the mesh set for this entity.
        head.get(entity).render(pose, buffers, light, OverlayTexture.f_118083_,
                this::meshBone, false);
    }
}
