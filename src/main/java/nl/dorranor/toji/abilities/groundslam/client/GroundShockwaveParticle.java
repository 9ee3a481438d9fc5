/*
 * Draws a flat ring particle on the ground that widens over its first ticks and fades out. The
 * Provider passes its radius argument to the constructor, which clamps it and sets fixed colour
 * fields. m_5902_ turns the clamped radius and f_107224_ into the current outer radius. m_5989_
 * lowers f_107230_ on each call, and m_5744_ builds the ring from quads through vertex, which
 * reads those colour fields.
 */
package nl.dorranor.toji.abilities.groundslam.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class GroundShockwaveParticle extends TextureSheetParticle {
	private final float radius;

	private GroundShockwaveParticle(ClientLevel level, double x, double y, double z, double radius, SpriteSet sprites) {
		super(level, x, y, z);
		m_108335_(sprites);
		f_107219_ = false;
		f_107215_ = f_107216_ = f_107217_ = 0.0;
		// Clamped to 0.5..16, so a radius of 20 draws as 16 and 0.1 draws as 0.5.
		this.radius = (float) Mth.m_14008_(radius, 0.5, 16.0);
		f_107225_ = 18;
		f_107230_ = 0.85f;
		f_107227_ = 0.86f;
		f_107228_ = 0.94f;
		f_107229_ = 1.0f;
	}

	@Override
	public float m_5902_(float partialTicks) {
		// Grows linearly until it reaches the full radius. With f_107224_ 0 and partialTicks 0 it
		// is radius/6, it reaches radius once f_107224_ + partialTicks hits 5, and the min holds
		// it there afterwards.
		return radius * Math.min(1.0f, (f_107224_ + partialTicks + 1.0f) / 6.0f);
	}

	@Override
	public void m_5989_() {
		super.m_5989_();
		// Alpha falls linearly from 0.85 as f_107224_ nears f_107225_ (18), so f_107224_ 9 gives
		// 0.425. The max keeps it from going below zero past that point.
		f_107230_ = 0.85f * Math.max(0.0f, 1.0f - f_107224_ / (float) f_107225_);
	}

	@Override
	public ParticleRenderType m_7556_() {
		return ParticleRenderType.f_107431_;
	}

	@Override
	public void m_5744_(VertexConsumer out, Camera camera, float partialTicks) {
		final Vec3 c = camera.m_90583_();
		// Vertex positions are camera-relative, so the camera position is subtracted from the
		// particle position.
		final float x = (float) (f_107212_ - c.f_82479_), y = (float) (f_107213_ - c.f_82480_), z = (float) (f_107214_ - c.f_82481_);
		final float outer = m_5902_(partialTicks);
		// The ring band is 0.07 wide, and the max keeps inner from going negative.
		final float inner = Math.max(0.0f, outer - 0.07f);
		// Every vertex uses the midpoint of the sprite's u and v ranges, so the whole ring shows
		// one texture sample instead of a stretched image.
		final float u = (m_5970_() + m_5952_()) * 0.5f;
		final float v = (m_5951_() + m_5950_()) * 0.5f;
		// Flat ring on the ground: 64 quads between the inner and outer radius
		for (int i = 0; i < 64; i++) {
			// Each step spans PI/32, so 64 steps close the full circle; for example, i=16 runs
			// from PI/2 to 17PI/32.
			final double a0 = i * Math.PI / 32.0;
			final double a1 = (i + 1) * Math.PI / 32.0;
			final float x0 = (float) Math.cos(a0), z0 = (float) Math.sin(a0);
			final float x1 = (float) Math.cos(a1), z1 = (float) Math.sin(a1);
			// The outer, inner, inner, outer order makes one quad per segment, and all four
			// vertices share y, so the ring lies flat.
			vertex(out, x + outer * x0, y, z + outer * z0, u, v);
			vertex(out, x + inner * x0, y, z + inner * z0, u, v);
			vertex(out, x + inner * x1, y, z + inner * z1, u, v);
			vertex(out, x + outer * x1, y, z + outer * z1, u, v);
		}
	}

	private void vertex(VertexConsumer out, float x, float y, float z, float u, float v) {
		// Colour comes from f_107227_..f_107230_, so the fade from m_5989_ reaches every vertex,
		// and all of them get the same fixed light value.
		out.m_5483_(x, y, z).m_7421_(u, v).m_85950_(f_107227_, f_107228_, f_107229_, f_107230_)
				.m_85969_(15728880).m_5752_();
	}

	public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
		@Override
		public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
				double radius, double unused1, double unused2) {
			// The first of the three trailing doubles becomes the radius; the other two are
			// ignored.
			return new GroundShockwaveParticle(level, x, y, z, radius, sprites);
		}
	}
}
