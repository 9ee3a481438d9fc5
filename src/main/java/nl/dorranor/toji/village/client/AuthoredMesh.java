/*
 * Loads a cube-based model from a JSON resource once, then draws its boxes attached to
 * caller-supplied bones. The constructor fills parts with boxes, and each render method walks that
 * list, applies bone transforms and rotates each box about its pivot. It then calls cube, which
 * sends one quad per named side through face. render and renderChained take vertices from the
 * buffer source for the model texture, while renderTinted writes to the caller's consumer with a
 * colour.
 */
package nl.dorranor.toji.village.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Client-side renderer for cube meshes loaded from JSON model files and attached to model bones. */
public final class AuthoredMesh {
    /**
     * from and size are a corner and extent in pixels (1/16 block), and rotation holds degrees
     * about x, y and z. faces maps a side name to u, v, width and height in texture pixels.
     */
    private record Part(String bone, boolean chest, float[] from, float[] size,
                        float[] pivot, float[] rotation, Map<String, float[]> faces) {}
    private final List<Part> parts = new ArrayList<>();
    private final ResourceLocation texture;
    /**
     * Texture size in pixels, used to scale face UVs into the 0–1 range.
     */
    private final float width, height;

    /**
     * Any read failure, missing key or wrong type is rethrown as IllegalStateException naming the
     * model, so a bad file fails at construction. hide_with_chest is optional and defaults to
     * false.
     */
    public AuthoredMesh(String name) {
        try (var reader = Minecraft.m_91087_().m_91098_()
                .m_215597_(new ResourceLocation("tojisurvival", "models/authored/" + name + ".json"))) {
            var root = JsonParser.parseReader(reader).getAsJsonObject();
            texture = new ResourceLocation(root.get("texture").getAsString());
            width = root.get("width").getAsFloat();
            height = root.get("height").getAsFloat();
            for (var raw : root.getAsJsonArray("parts")) {
                var p = raw.getAsJsonObject();
                var faces = new HashMap<String, float[]>();
                p.getAsJsonObject("faces").entrySet().forEach(entry ->
                        faces.put(entry.getKey(), values(entry.getValue().getAsJsonArray())));
                parts.add(new Part(p.get("bone").getAsString(),
                        p.has("hide_with_chest") && p.get("hide_with_chest").getAsBoolean(),
                        values(p.getAsJsonArray("from")), values(p.getAsJsonArray("size")),
                        values(p.getAsJsonArray("pivot")), values(p.getAsJsonArray("rotation")), faces));
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot load authored model " + name, exception);
        }
    }

    /**
     * Lengths are not checked here, while the render code reads indices 0–2 of from, size, pivot
     * and rotation.
     */
    private static float[] values(JsonArray array) {
        float[] result = new float[array.size()];
        for (int i = 0; i < result.length; i++) result[i] = array.get(i).getAsFloat();
        return result;
    }

    public void render(PoseStack poses, MultiBufferSource buffers, int light, int overlay,
                       Function<String, ModelPart> bones, boolean chestArmor) {
        var vertices = buffers.m_6299_(RenderType.m_110458_(texture));
        for (var p : parts) {
            // Parts flagged hide_with_chest are skipped only here, and renderChained and
            // renderTinted draw every part.
            if (p.chest && chestArmor) continue;
            // Each part gets its own push and pop, so its bone and pivot transforms never carry
            // over to the next part.
            poses.m_85836_();
            bones.apply(p.bone).m_104299_(poses);
            // Rotates about the pivot by moving to it, turning x, then y, then z, and moving back.
            // A pivot of 8 pixels is 0.5 blocks.
            poses.m_252880_(p.pivot[0] / 16f, p.pivot[1] / 16f, p.pivot[2] / 16f);
            poses.m_252781_(Axis.f_252529_.m_252977_(p.rotation[0]));
            poses.m_252781_(Axis.f_252436_.m_252977_(p.rotation[1]));
            poses.m_252781_(Axis.f_252403_.m_252977_(p.rotation[2]));
            poses.m_252880_(-p.pivot[0] / 16f, -p.pivot[1] / 16f, -p.pivot[2] / 16f);
            cube(p, poses.m_85850_(), vertices, light, overlay);
            poses.m_85849_();
        }
    }
    /**
     * Each bone in the returned array is applied in order, for parts nested under several bones.
     * An empty array leaves the part in the caller's pose.
     */
    public void renderChained(PoseStack poses, MultiBufferSource buffers, int light, int overlay,
                              Function<String, ModelPart[]> bones) {
        var vertices = buffers.m_6299_(RenderType.m_110458_(texture));
        for (var p : parts) { poses.m_85836_(); for (var bone : bones.apply(p.bone)) bone.m_104299_(poses);
            poses.m_252880_(p.pivot[0] / 16f, p.pivot[1] / 16f, p.pivot[2] / 16f);
            poses.m_252781_(Axis.f_252529_.m_252977_(p.rotation[0])); poses.m_252781_(Axis.f_252436_.m_252977_(p.rotation[1])); poses.m_252781_(Axis.f_252403_.m_252977_(p.rotation[2]));
            poses.m_252880_(-p.pivot[0] / 16f, -p.pivot[1] / 16f, -p.pivot[2] / 16f);
            cube(p, poses.m_85850_(), vertices, light, overlay); poses.m_85849_(); }
    }
    public ResourceLocation texture() { return texture; }
    public boolean isEmpty() { return parts.isEmpty(); }
    public void renderTinted(PoseStack poses, VertexConsumer vertices, int light, int overlay,
                             Function<String, ModelPart[]> bones, int red, int green, int blue, int alpha) {
        for (var p : parts) {
            poses.m_85836_(); for (var bone : bones.apply(p.bone)) bone.m_104299_(poses);
            poses.m_252880_(p.pivot[0] / 16f, p.pivot[1] / 16f, p.pivot[2] / 16f);
            poses.m_252781_(Axis.f_252529_.m_252977_(p.rotation[0])); poses.m_252781_(Axis.f_252436_.m_252977_(p.rotation[1])); poses.m_252781_(Axis.f_252403_.m_252977_(p.rotation[2]));
            poses.m_252880_(-p.pivot[0] / 16f, -p.pivot[1] / 16f, -p.pivot[2] / 16f);
            cube(p, poses.m_85850_(), vertices, light, overlay, red, green, blue, alpha); poses.m_85849_();
        }
    }
    private void face(Part p, String side, PoseStack.Pose matrix, VertexConsumer vertices, int light, int overlay,
                      float nx, float ny, float nz, float[][] points) { face(p, side, matrix, vertices, light, overlay, nx, ny, nz, points, 255, 255, 255, 255); }
    /**
     * Sides without a UV entry are skipped. For uv {8, 0, 4, 6} on a 64-wide texture, the third
     * corner gets u = 12 / 64 = 0.1875. The normal goes through the pose's normal matrix.
     */
    private void face(Part p, String side, PoseStack.Pose matrix, VertexConsumer vertices, int light, int overlay,
                      float nx, float ny, float nz, float[][] points, int red, int green, int blue, int alpha) {
        var uv = p.faces.get(side);
        if (uv == null) return;
        float[][] t = {{0,0},{0,1},{1,1},{1,0}};
        for (int i = 0; i < 4; i++)
            vertices.m_252986_(matrix.m_252922_(), points[i][0] / 16f, points[i][1] / 16f, points[i][2] / 16f)
                    .m_6122_(red, green, blue, alpha).m_7421_((uv[0] + t[i][0] * uv[2]) / width, (uv[1] + t[i][1] * uv[3]) / height)
                    .m_86008_(overlay).m_85969_(light).m_252939_(matrix.m_252943_(), nx, ny, nz).m_5752_();
    }
    private void cube(Part p, PoseStack.Pose matrix, VertexConsumer vertices, int light, int overlay) { cube(p, matrix, vertices, light, overlay, 255, 255, 255, 255); }
    /**
     * from 2 with size 4 spans pixels 2–6 on that axis, and each side has its own fixed normal and
     * corner order.
     */
    private void cube(Part p, PoseStack.Pose matrix, VertexConsumer vertices, int light, int overlay, int red, int green, int blue, int alpha) {
        float minX = p.from[0], minY = p.from[1], minZ = p.from[2];
        float maxX = minX + p.size[0], maxY = minY + p.size[1], maxZ = minZ + p.size[2];
        face(p, "north", matrix, vertices, light, overlay, 0, 0, -1, new float[][]{{minX,minY,minZ},{minX,maxY,minZ},{maxX,maxY,minZ},{maxX,minY,minZ}}, red, green, blue, alpha);
        face(p, "south", matrix, vertices, light, overlay, 0, 0, 1, new float[][]{{maxX,minY,maxZ},{maxX,maxY,maxZ},{minX,maxY,maxZ},{minX,minY,maxZ}}, red, green, blue, alpha);
        face(p, "east", matrix, vertices, light, overlay, 1, 0, 0, new float[][]{{maxX,minY,minZ},{maxX,maxY,minZ},{maxX,maxY,maxZ},{maxX,minY,maxZ}}, red, green, blue, alpha);
        face(p, "west", matrix, vertices, light, overlay, -1, 0, 0, new float[][]{{minX,minY,maxZ},{minX,maxY,maxZ},{minX,maxY,minZ},{minX,minY,minZ}}, red, green, blue, alpha);
        face(p, "up", matrix, vertices, light, overlay, 0, -1, 0, new float[][]{{minX,minY,maxZ},{minX,minY,minZ},{maxX,minY,minZ},{maxX,minY,maxZ}}, red, green, blue, alpha);
        face(p, "down", matrix, vertices, light, overlay, 0, 1, 0, new float[][]{{minX,maxY,minZ},{minX,maxY,maxZ},{maxX,maxY,maxZ},{maxX,maxY,minZ}}, red, green, blue, alpha);
    }
}
