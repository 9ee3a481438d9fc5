/*
 * Draws a floating ring-and-wing angel entity entirely from hand-built textured quads instead of a
 * model. m_7392_ raises and bobs the pose and turns it by the interpolated body yaw. It then draws
 * wings and the wheel bands into one buffer, and draws the wheel eyes, a pulsing heart and a
 * central eye into a second buffer from another render type. Every quad passes through quad(),
 * which maps pixel rectangles on one 64-unit texture to UVs. Each m_85836_ in these methods has a
 * matching m_85849_ in the same method, so the pose stack is left as it was received.
 */
package nl.dorranor.toji.village.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.village.MeidenlifeAngel;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MeidenlifeAngelRenderer extends EntityRenderer<MeidenlifeAngel> {
    /**
     * One atlas holds every sprite; the float[4] arrays below are {u0, v0, u1, v1} rectangles in
     * its pixel units.
     */
    private static final ResourceLocation TEXTURE = new ResourceLocation("tojisurvival",
            "textures/entity/meidenlife_angel.png");
    /**
     * Passed as the light value for the heart, the central eye and the wheel eyes, so those ignore
     * the light passed in to m_7392_.
     */
    private static final int FULL = 15728880;
    private static final float[] EYE = {0.0F, 0.0F, 16.0F, 16.0F};
    private static final float[] BAND = {16.0F, 0.0F, 32.0F, 16.0F};
    /**
     * FEATHER is the only rectangle 32 units tall; quad() turns it into u 0.5–0.75, v 0–0.5.
     */
    private static final float[] FEATHER = {32.0F, 0.0F, 48.0F, 32.0F};
    private static final float[] GLOW = {48.0F, 0.0F, 64.0F, 16.0F};
    private static final float[] DARK = {0.0F, 16.0F, 16.0F, 32.0F};
    private static final float[] HEART = {48.0F, 16.0F, 64.0F, 32.0F};

    public MeidenlifeAngelRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.6F;
        this.f_114478_ = 0.4F;
    }

    /**
     * Runs on the mod event bus on the client only, and registers the constructor as the renderer
     * factory for the entity type held by TojiContent.
     */
    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(TojiContent.MEIDENLIFE_ANGEL.get(), MeidenlifeAngelRenderer::new);
    }

    @Override
    public ResourceLocation m_5478_(MeidenlifeAngel angel) {
        return TEXTURE;
    }

    @Override
    public void m_7392_(MeidenlifeAngel angel, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // Tick count plus the partial tick, so every animation below advances smoothly between
        // ticks.
        float age = angel.f_19797_ + partial;
        pose.m_85836_();
        // Base height 1.75, plus m_14031_ of the slowly growing age scaled by 0.18, so the body
        // bobs around that height.
        pose.m_85837_(0.0, 1.75 + Mth.m_14031_(age * 0.07F) * 0.18F, 0.0);
        pose.m_252781_(Axis.f_252436_.m_252977_(-Mth.m_14189_(partial, angel.f_20884_, angel.f_20883_)));
        // First pass: wing feathers and the solid wheel bands, drawn with the incoming light.
        VertexConsumer angelOverlay = buffers.m_6299_(RenderType.m_110473_(TEXTURE));
        wings(pose, angelOverlay, packedLight, age);
        wheels(pose, angelOverlay, packedLight, age, false);
        // Second pass uses a different render type on the same texture; only the eyes on the
        // wheels are emitted here, because wheel() skips bands when glowing is true.
        VertexConsumer luminous = buffers.m_6299_(RenderType.m_234338_(TEXTURE));
        wheels(pose, luminous, packedLight, age, true);

        // Nested pose: the rotation by the positive interpolated yaw reverses the negative one
        // applied above, and then the rotation from f_114476_ is applied, so the heart and eye do
        // not follow the body's yaw.
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(Mth.m_14189_(partial, angel.f_20884_, angel.f_20883_)));
        pose.m_252781_(this.f_114476_.m_253208_());
        // Scale factor 1 plus m_14031_ times 0.08; the heart's 0.95 base size is multiplied by it.
        float pulse = 1.0F + Mth.m_14031_(age * 0.2F) * 0.08F;
        billboard(pose, luminous, 0.95F * pulse, HEART, FULL, 255, 255, 255, 190);
        billboard(pose, luminous, 0.5F, EYE, FULL, 255, 255, 255, 255);
        pose.m_85849_();
        // Pops the outer pose before calling the superclass, so the superclass gets the stack in
        // its original state.
        pose.m_85849_();
        super.m_7392_(angel, yaw, partial, pose, buffers, packedLight);
    }

    /**
     * Three wheels with radii 1.2, 1.0 and 0.8, and 30, 26 and 22 segments, each turned on its own
     * axes at a different speed. The age offsets of 40 and 80 shift each wheel's blink timing. The
     * method is called once per pass with the same transforms, so the eyes stay on their bands.
     */
    private static void wheels(PoseStack pose, VertexConsumer consumer, int light, float age, boolean glowing) {
        pose.m_85836_();
        pose.m_252781_(Axis.f_252529_.m_252977_(age * 2.2F));
        wheel(pose, consumer, light, 1.2F, 0.22F, 30, age, glowing);
        pose.m_85849_();

        pose.m_85836_();
        pose.m_252781_(Axis.f_252403_.m_252977_(90.0F));
        pose.m_252781_(Axis.f_252529_.m_252977_(-age * 1.7F));
        wheel(pose, consumer, light, 1.0F, 0.2F, 26, age + 40.0F, glowing);
        pose.m_85849_();

        pose.m_85836_();
        pose.m_252781_(Axis.f_252403_.m_252977_(45.0F));
        pose.m_252781_(Axis.f_252436_.m_252977_(age * 3.0F));
        pose.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        wheel(pose, consumer, light, 0.8F, 0.17F, 22, age + 80.0F, glowing);
        pose.m_85849_();
    }

    /**
     * Splits a ring into equal segments; a0 and a1 bound segment i, e.g. 30 segments gives steps
     * of 2π/30 ≈ 0.209 rad.
     */
    private static void wheel(PoseStack pose, VertexConsumer consumer, int light, float radius, float width,
                              int segments, float age, boolean glowing) {
        PoseStack.Pose last = pose.m_85850_();
        float inner = 0.06F;
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (i * Math.PI * 2.0 / segments);
            float a1 = (float) ((i + 1) * Math.PI * 2.0 / segments);
            float c0 = Mth.m_14089_(a0);
            float s0 = Mth.m_14031_(a0);
            float c1 = Mth.m_14089_(a1);
            float s1 = Mth.m_14031_(a1);
            // Band pass: four quads per segment build a hollow band 0.06 thick. They are the outer
            // face, the inner face (vertex order reversed and normal negated so it faces inward)
            // and the two side faces at ±width/2.
            if (!glowing) {
                quad(last, consumer, -width / 2, c0 * radius, s0 * radius,
                        width / 2, c0 * radius, s0 * radius,
                        width / 2, c1 * radius, s1 * radius,
                        -width / 2, c1 * radius, s1 * radius, BAND, light, 255, 255, 255, 255, 0.0F, c0, s0);

                quad(last, consumer, -width / 2, c1 * (radius - inner), s1 * (radius - inner),
                        width / 2, c1 * (radius - inner), s1 * (radius - inner),
                        width / 2, c0 * (radius - inner), s0 * (radius - inner),
                        -width / 2, c0 * (radius - inner), s0 * (radius - inner), DARK, light, 255, 255, 255, 255, 0.0F, -c0, -s0);

                quad(last, consumer, width / 2, c0 * radius, s0 * radius,
                        width / 2, c0 * (radius - inner), s0 * (radius - inner),
                        width / 2, c1 * (radius - inner), s1 * (radius - inner),
                        width / 2, c1 * radius, s1 * radius, DARK, light, 255, 255, 255, 255, 1.0F, 0.0F, 0.0F);

                quad(last, consumer, -width / 2, c1 * radius, s1 * radius,
                        -width / 2, c1 * (radius - inner), s1 * (radius - inner),
                        -width / 2, c0 * (radius - inner), s0 * (radius - inner),
                        -width / 2, c0 * radius, s0 * radius, DARK, light, 255, 255, 255, 255, -1.0F, 0.0F, 0.0F);
            } else if (i % 2 == 0) {
                // Glow pass: only even segments get an eye, so 30 segments carry 15 eyes, each
                // centred on its segment's middle angle.
                float am = (a0 + a1) / 2.0F;
                float cm = Mth.m_14089_(am);
                float sm = Mth.m_14031_(am);
                float w = width * 0.42F;
                // Set 0.012 outside the band's outer face, so the eye does not share a surface
                // with the band quad.
                float r = radius + 0.012F;
                // The eye is open (openness 1) unless m_14031_ of this phase passes 0.97. It then
                // narrows to 15% width; i * 1.7 gives each eye its own phase.
                boolean blinking = Mth.m_14031_(age * 0.05F + i * 1.7F) > 0.97F;
                float openness = blinking ? 0.15F : 1.0F;
                // Each eye spans 0.42 of a segment step on both sides of the middle, i.e. 84% of
                // the segment.
                float arc = (float) (Math.PI * 2.0 / segments) * 0.42F;
                float cl = Mth.m_14089_(am - arc);
                float sl = Mth.m_14031_(am - arc);
                float cr = Mth.m_14089_(am + arc);
                float sr = Mth.m_14031_(am + arc);
                quad(last, consumer,
                        -w * openness, cl * r, sl * r,
                        w * openness, cl * r, sl * r,
                        w * openness, cr * r, sr * r,
                        -w * openness, cr * r, sr * r, EYE, FULL, 255, 255, 255, 255, 0.0F, cm, sm);
            }
        }
    }

    private static void wings(PoseStack pose, VertexConsumer consumer, int light, float age) {
        // One beat value swings every wing; even-indexed wings add it and odd ones subtract it, so
        // each listed pair flaps in mirror.
        float beat = Mth.m_14031_(age * 0.09F) * 14.0F;
        // Each row is {first rotation angle, second rotation angle} for one wing, listed in
        // mirrored pairs.
        float[][] wings = {
                {60.0F, -20.0F}, {120.0F, 20.0F},
                {8.0F, -10.0F}, {172.0F, 10.0F},
                {-40.0F, -15.0F}, {-140.0F, 15.0F}
        };
        for (int w = 0; w < wings.length; w++) {
            pose.m_85836_();
            pose.m_252880_(0.0F, 0.0F, 0.18F);
            pose.m_252781_(Axis.f_252403_.m_252977_(wings[w][0] + (w % 2 == 0 ? beat : -beat)));
            pose.m_252781_(Axis.f_252436_.m_252977_(wings[w][1]));
            PoseStack.Pose last = pose.m_85850_();
            // Wings 0–1 are 1.75 long, 2–3 are 1.55 and 4–5 are 1.3.
            float length = w < 2 ? 1.75F : (w < 4 ? 1.55F : 1.3F);
            for (int f = 0; f < 5; f++) {
                // Five feathers fan from −18° to +18° in 9° steps. Each is shortened by 10% per
                // step from the middle: for the 1.75 wing that gives 1.4, 1.575, 1.75, 1.575, 1.4.
                float spread = ((float) (f - 2)) * 9.0F;
                float feather = length * (1.0F - 0.1F * Math.abs(f - 2));
                pose.m_85836_();
                pose.m_252781_(Axis.f_252403_.m_252977_(spread));
                last = pose.m_85850_();
                float width = 0.16F;
                quad(last, consumer,
                        0.25F, -width, 0.0F,
                        0.25F + feather, -width * 0.6F, 0.02F,
                        0.25F + feather, width * 0.6F, 0.02F,
                        0.25F, width, 0.0F, FEATHER, light, 255, 255, 255, 235, 0.0F, 0.0F, 1.0F);
                pose.m_85849_();
            }
            pose.m_85849_();
        }
    }

    private static void billboard(PoseStack pose, VertexConsumer consumer, float size, float[] uv, int light,
                                  int r, int g, int b, int a) {
        PoseStack.Pose last = pose.m_85850_();
        float h = size / 2.0F;
        quad(last, consumer, -h, -h, 0.0F, h, -h, 0.0F, h, h, 0.0F, -h, h, 0.0F, uv, light, r, g, b, a, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Emits four vertices in the given order with the same colour, light, no-overlay value and
     * normal. The v values are flipped so that vertex 0 takes u0, v1 and vertex 2 takes u1, v0.
     * The normal is transformed by the pose's normal matrix and the positions by its position
     * matrix.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer consumer,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float[] uv, int light, int r, int g, int b, int a,
                             float nx, float ny, float nz) {
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        // Divides by 64, so the rectangles must be given in units of a 64-wide, 64-tall texture.
        float u0 = uv[0] / 64.0F;
        float v0 = uv[1] / 64.0F;
        float u1 = uv[2] / 64.0F;
        float v1 = uv[3] / 64.0F;
        consumer.m_252986_(matrix, x0, y0, z0).m_6122_(r, g, b, a).m_7421_(u0, v1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, nx, ny, nz).m_5752_();
        consumer.m_252986_(matrix, x1, y1, z1).m_6122_(r, g, b, a).m_7421_(u1, v1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, nx, ny, nz).m_5752_();
        consumer.m_252986_(matrix, x2, y2, z2).m_6122_(r, g, b, a).m_7421_(u1, v0).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, nx, ny, nz).m_5752_();
        consumer.m_252986_(matrix, x3, y3, z3).m_6122_(r, g, b, a).m_7421_(u0, v0).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, nx, ny, nz).m_5752_();
    }
}
