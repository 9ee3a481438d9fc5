/*
 * Supplies a humanoid armor model whose visible geometry comes from a JSON file of quads rather
 * than from cubes. forSlot hands out one shared instance for the legs slot and one for every other
 * slot, but only after data() has parsed the file. data() caches the parsed map in a static field,
 * and the registered reload listener clears that field so the next forSlot or render call parses
 * the file again. At render time each instance picks three part names for its slot, and draw()
 * transforms each quad by the matching humanoid bone before writing its four vertices.
 */
package nl.dorranor.toji.village.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Armor model that draws quads loaded from a JSON data file onto the humanoid bones.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class BarbarianArmorModel extends HumanoidModel<LivingEntity> {
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("tojisurvival", "textures/models/armor/barbarian_armor.png");

    private static final ResourceLocation DATA =
            new ResourceLocation("tojisurvival", "models/armor/barbarian_armor.json");

    /**
     * Maps part names to quad lists. Null means the file has not been read yet, and an empty map
     * means the last read failed; the chest and legs instances both read this one map.
     */
    private static Map<String, float[][]> parts;

    private static BarbarianArmorModel chest;
    private static BarbarianArmorModel legs;

    /**
     * True for the legs instance, which draws legs_body and the two legs; false draws chest_body
     * and the two arms.
     */
    private final boolean legsSlot;

    private BarbarianArmorModel(boolean legsSlot) {
        super(LayerDefinition.m_171565_(HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0f), 64, 32)
                .m_171564_());
        this.legsSlot = legsSlot;
    }

    /**
     * Returns null while the data is empty, so a failed or partless file leaves the armor
     * unreplaced. Each instance is created on first request and then reused, and every slot other
     * than LEGS gets the chest instance.
     */
    public static HumanoidModel<?> forSlot(EquipmentSlot slot) {
        if (data().isEmpty()) return null;
        if (slot == EquipmentSlot.LEGS) return legs == null ? (legs = new BarbarianArmorModel(true)) : legs;
        return chest == null ? (chest = new BarbarianArmorModel(false)) : chest;
    }

    private static Map<String, float[][]> data() {
        if (parts != null) return parts;
        HashMap<String, float[][]> loaded = new HashMap<>();
        try (InputStreamReader reader = new InputStreamReader(
                Minecraft.m_91087_().m_91098_().m_215595_(DATA), StandardCharsets.UTF_8)) {
            // The file needs a top-level parts object whose values are arrays of quads, each quad
            // an array of numbers; any other shape throws and lands in the catch.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("parts");
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                JsonArray list = entry.getValue().getAsJsonArray();
                float[][] quads = new float[list.size()][];
                for (int i = 0; i < quads.length; i++) {
                    JsonArray q = list.get(i).getAsJsonArray();
                    // Each quad keeps the length the file gives it, while draw reads indices 0 to
                    // 22, so every quad needs at least 23 numbers.
                    quads[i] = new float[q.size()];
                    for (int j = 0; j < q.size(); j++) quads[i][j] = q.get(j).getAsFloat();
                }
                loaded.put(entry.getKey(), quads);
            }
        } catch (Exception exception) {
            LogUtils.getLogger().error("Barbarian armor model {} could not be read; plain horse armor is shown",
                    DATA, exception);
            // Clearing drops any parts read before the failure, so the model loads whole or not at
            // all. The empty map is still cached below, so the file is not retried until the next
            // resource reload.
            loaded.clear();
        }
        parts = loaded;
        return loaded;
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // Only clears the cache. The shared chest and legs instances stay, and their next data()
        // call reads the file again.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> parts = null);
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b,
                        float a) {
        // A part name absent from the file comes back as null from get, and draw skips it.
        Map<String, float[][]> data = data();
        if (legsSlot) {
            draw(pose, out, f_102810_, data.get("legs_body"), light, overlay, r, g, b, a);
            draw(pose, out, f_102813_, data.get("right_leg"), light, overlay, r, g, b, a);
            draw(pose, out, f_102814_, data.get("left_leg"), light, overlay, r, g, b, a);
        } else {
            draw(pose, out, f_102810_, data.get("chest_body"), light, overlay, r, g, b, a);
            draw(pose, out, f_102811_, data.get("right_arm"), light, overlay, r, g, b, a);
            draw(pose, out, f_102812_, data.get("left_arm"), light, overlay, r, g, b, a);
        }
    }

    // Each quad holds four vertices of x, y, z, u, v followed by the face normal at indices 20 to 22.
    private static void draw(PoseStack pose, VertexConsumer out, ModelPart part, float[][] quads, int light,
                             int overlay, float r, float g, float b, float a) {
        // Nothing is drawn for a missing part, or while the bone's f_104207_ flag is false.
        if (quads == null || !part.f_104207_) return;
        pose.m_85836_();
        // The pose is handed to the bone before the matrices are read, so the vertex transform
        // below follows that bone.
        part.m_104299_(pose);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normalMatrix = pose.m_85850_().m_252943_();
        Vector4f point = new Vector4f();
        Vector3f normal = new Vector3f();
        for (float[] quad : quads) {
            // The normal is transformed once per quad and shared by its four vertices. normal and
            // point are reused objects, so each set call overwrites the previous quad's values.
            normalMatrix.transform(normal.set(quad[20], quad[21], quad[22]));
            for (int i = 0; i < 4; i++) {
                int index = i * 5;
                // Vertex i starts at index i * 5 (0, 5, 10, 15). Positions are divided by 16, so a
                // coordinate of 8 in the file becomes 0.5 before the matrix; u and v pass through
                // unchanged.
                matrix.transform(point.set(quad[index] / 16f, quad[index + 1] / 16f, quad[index + 2] / 16f, 1f));
                out.m_5954_(point.x(), point.y(), point.z(), r, g, b, a, quad[index + 3], quad[index + 4],
                        overlay, light, normal.x(), normal.y(), normal.z());
            }
        }
        pose.m_85849_();
    }
}
