package nl.dorranor.toji.boss.client;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

import nl.dorranor.toji.boss.VesselTransformation;

/**
 * The second pair of arms a vessel grows: an upper arm and a forearm on each side, scaled and
 * posed according to how far they have grown.
 */
public final class VesselArms {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("tojisurvival", "vessel_arms"), "main");

    /** Pivot of the upper arms, relative to the body. */
    public static final float PIVOT_X = 3.6F;
    public static final float PIVOT_Y = 5.4F;
    public static final float PIVOT_Z = 1.5F;

    final ModelPart root;
    final ModelPart rightUpper;
    final ModelPart rightLower;
    final ModelPart leftUpper;
    final ModelPart leftLower;

    /**
     * Target pose the arms settle into once fully grown. rest() resets it; set() or a Poser
     * can override it each frame.
     */
    public final float[] pose = new float[8]; // rx, ry, rz, rBend: r and l

    public VesselArms(ModelPart root) {
        this.root = root;
        rightUpper = root.m_171324_("right_upper");
        rightLower = rightUpper.m_171324_("right_lower");
        leftUpper = root.m_171324_("left_upper");
        leftLower = leftUpper.m_171324_("left_lower");
        // Gives pose a valid target before the first apply().
        rest();
    }

    public static LayerDefinition layer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        PartDefinition rightUpper = root.m_171599_("right_upper", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-1.5F, 0.0F, -1.5F, 3, 6, 3),
                PartPose.m_171419_(-PIVOT_X, PIVOT_Y, PIVOT_Z));
        // The forearm's pivot is 6 down, at the bottom of the 6-tall upper arm. It is shrunk by
        // 0.05 so its faces stay off the upper arm's at the elbow.
        rightUpper.m_171599_("right_lower", CubeListBuilder.m_171558_()
                        .m_171514_(0, 9).m_171488_(-1.5F, 0.0F, -1.5F, 3, 6, 3, new CubeDeformation(-0.05F)),
                PartPose.m_171419_(0.0F, 6.0F, 0.0F));

        // The left side uses mirrored texture mapping.
        PartDefinition leftUpper = root.m_171599_("left_upper", CubeListBuilder.m_171558_()
                        .m_171514_(12, 0).m_171480_().m_171481_(-1.5F, 0.0F, -1.5F, 3, 6, 3),
                PartPose.m_171419_(PIVOT_X, PIVOT_Y, PIVOT_Z));
        leftUpper.m_171599_("left_lower", CubeListBuilder.m_171558_()
                        .m_171514_(12, 9).m_171480_().m_171488_(-1.5F, 0.0F, -1.5F, 3, 6, 3, new CubeDeformation(-0.05F)),
                PartPose.m_171419_(0.0F, 6.0F, 0.0F));

        // Texture is 64x32; the left side reads from u 12, the right from u 0, each with the
        // forearm 9 rows below.
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    /** Hanging at rest, angled slightly forward with the elbows a little bent. */
    public void rest() {
        // The left side mirrors the right: the same values with the z angle negated.
        pose[0] = 0.12F;
        pose[1] = 0.0F;
        pose[2] = 0.28F;
        pose[3] = -0.25F;
        pose[4] = 0.12F;
        pose[5] = 0.0F;
        pose[6] = -0.28F;
        pose[7] = -0.25F;
    }

    /** Sets the target pose of both arms. */
    public void set(float rx, float ry, float rz, float rBend, float lx, float ly, float lz, float lBend) {
        pose[0] = rx;
        pose[1] = ry;
        pose[2] = rz;
        pose[3] = rBend;
        pose[4] = lx;
        pose[5] = ly;
        pose[6] = lz;
        pose[7] = lBend;
    }

    /** Upper arm rotation while emerging, before the arms settle into their pose. */
    static final float EMERGE_X = 1.25F;
    static final float EMERGE_Z = 0.12F;
    /** Elbow bend per unit of forearm growth while emerging, in radians. */
    static final float EMERGE_BEND = 0.9F;

    public void apply(double growth, double age) {
        boolean grown = growth > 0.0;
        // Visibility is set before the early return so the arms are hidden again when growth drops
        // to zero.
        rightUpper.f_104207_ = leftUpper.f_104207_ = grown;
        if (!grown) return;

        double up = VesselTransformation.upperArm(growth);
        double fore = VesselTransformation.forearm(growth);
        double settle = VesselTransformation.settle(growth);

        // Thickness reaches full size at 30% growth.
        float flare = (float) (0.35 + 0.65 * Math.min(1.0, growth / 0.3));
        rightUpper.f_233553_ = rightUpper.f_233555_ = leftUpper.f_233553_ = leftUpper.f_233555_ = flare;
        // Floored at 0.03 so the length scale never reaches zero.
        rightUpper.f_233554_ = leftUpper.f_233554_ = (float) Math.max(0.03, up);
        rightLower.f_104207_ = leftLower.f_104207_ = fore > 0.0;
        // The forearm is a child of the upper arm and inherits its scale. Dividing by up leaves
        // its net length equal to fore: up 0.5 and fore 0.25 give 0.5, times 0.5 is 0.25.
        rightLower.f_233554_ = leftLower.f_233554_ = (float) (Math.max(0.03, fore) / (float) Math.max(0.03, up));
        // Thickness comes from the upper arm's flare through the parent, so the forearm adds none
        // of its own.
        rightLower.f_233553_ = rightLower.f_233555_ = leftLower.f_233553_ = leftLower.f_233555_ = 1.0F;

        // The arms tremble while emerging; the tremble fades as they settle into the target pose.
        float tremble = (float) ((1.0 - settle) * (Math.sin(age * 1.9) * 0.09 + Math.sin(age * 4.3) * 0.04));
        rightUpper.f_104203_ = lerp(EMERGE_X + tremble, pose[0], settle);
        rightUpper.f_104204_ = lerp(0.0F, pose[1], settle);
        rightUpper.f_104205_ = lerp(EMERGE_Z, pose[2], settle);
        // The tremble is subtracted here, so the two arms shake in opposite directions.
        leftUpper.f_104203_ = lerp(EMERGE_X - tremble, pose[4], settle);
        leftUpper.f_104204_ = lerp(0.0F, pose[5], settle);
        leftUpper.f_104205_ = lerp(-EMERGE_Z, pose[6], settle);

        // The bend grows with the forearm: fore 0.5 gives 0.45 rad before settling.
        rightLower.f_104203_ = lerp(EMERGE_BEND * (float) fore, pose[3], settle);
        leftLower.f_104203_ = lerp(EMERGE_BEND * (float) fore, pose[7], settle);
        // One instance is reused for every entity the layer draws. Every angle is written here so
        // nothing carries over from the previous one.
        rightLower.f_104205_ = leftLower.f_104205_ = 0.0F;
        rightLower.f_104204_ = leftLower.f_104204_ = 0.0F;
    }

    /**
     * t = 0 gives a and t = 1 gives b.
     */
    private static float lerp(float a, float b, double t) {
        return (float) (a + (b - a) * t);
    }
}
