/*
 * Registers a whirlpool particle and its client factory, and draws each particle as one textured
 * quad whose face points along the spawn velocity rather than at the camera. The factory passes
 * the spawn velocity to CustomParticle. Its constructor turns that velocity into a fixed unit axis
 * and a speed factor that makes faster particles larger and more opaque. Each tick moves the
 * particle, damps its velocity, advances a spin angle and saves the previous position and angle,
 * and rendering interpolates between those pairs with partialTicks. The render type binds the
 * texture and sets blend, depth and cull state around the batch, then restores them after drawing.
 */
package net.mcreator.iceeramen.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.IAnimatedSprite;
import net.minecraft.client.particle.IParticleFactory;
import net.minecraft.client.particle.IParticleRenderType;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SpriteTexturedParticle;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.particles.BasicParticleType;
import net.minecraft.particles.ParticleType;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ParticleFactoryRegisterEvent;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class RasenganWhirlpoolParticle {
	/**
	 * One shared type instance: the registry name is attached when the type registry event fires,
	 * and the same instance is the key for the factory registered on the client.
	 */
	public static final BasicParticleType particle = new BasicParticleType(false);
	private static final ResourceLocation WHIRLPOOL_TEXTURE = new ResourceLocation("iceeramen:textures/particle/boil_vacuum_smoke_3.png");
	private static final float BASE_ALPHA = 0.46F;
	private static final float BLUE_WHITE_RED = 0.76F;
	private static final float BLUE_WHITE_GREEN = 0.92F;
	private static final float BLUE_WHITE_BLUE = 0.94F;

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("rasengan_whirlpool"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		// CustomParticleFactory::new matches a constructor that takes the sprite set, so a set is
		// supplied, but CustomParticle never reads it because its render type binds
		// WHIRLPOOL_TEXTURE directly.
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, CustomParticleFactory::new);
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		// Draws the whirlpool texture directly as an oriented quad instead of a camera-facing sprite
		private static final IParticleRenderType RASENGAN_WHIRLPOOL_RENDER_TYPE = new IParticleRenderType() {
			@Override
			public void func_217600_a(BufferBuilder bufferBuilder, TextureManager textureManager) {
				// Depth writes are off so overlapping translucent quads do not hide each other;
				// the end method turns them back on.
				RenderSystem.depthMask(false);
				// The quad's UVs run from 0 to 1 across this whole texture, so the texture is
				// bound here rather than taken from an atlas sprite.
				textureManager.func_110577_a(WHIRLPOOL_TEXTURE);
				RenderSystem.enableBlend();
				RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
				RenderSystem.alphaFunc(516, 0.001F);
				// Culling is off because the quad faces along the travel axis, so the camera often
				// sees its back side.
				RenderSystem.disableCull();
				bufferBuilder.func_181668_a(7, DefaultVertexFormats.field_181704_d);
			}

			@Override
			public void func_217599_a(Tessellator tessellator) {
				// Draws the batch first, then undoes each state change made in the begin method,
				// so state set for this batch does not carry over to later drawing.
				tessellator.func_78381_a();
				RenderSystem.enableCull();
				RenderSystem.alphaFunc(516, 0.1F);
				RenderSystem.depthMask(true);
				RenderSystem.defaultBlendFunc();
			}

			@Override
			public String toString() {
				return "ICEERAMEN_RASENGAN_WHIRLPOOL_DIRECT";
			}
		};

		/**
		 * Size before the age growth factor; render and tick both multiply it by 0.5 at birth,
		 * rising to 1.3 at the end of life.
		 */
		private final float baseScale;
		private final float baseAlpha;
		/**
		 * Radians added to the roll angle per tick, 0.16 to 0.28 with a random sign, tapered to
		 * 65% by the end of life.
		 */
		private final float spinSpeed;
		/**
		 * Unit vector of the spawn velocity, fixed for the particle's life; it is the quad's
		 * normal, so the whirlpool faces the way it was launched.
		 */
		private final double axisX;
		private final double axisY;
		private final double axisZ;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz,
				IAnimatedSprite ignoredSpriteSet) {
			super(world, x, y, z);

			// speedT maps speeds from 0.10 to 0.82 onto 0..1; a speed of 0.46 gives (0.46 - 0.10)
			// / 0.72 = 0.5, which adds 0.29 to the scale and 0.07 to the alpha.
			double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
			float speedT = MathHelper.func_76131_a((float) ((speed - 0.10D) / 0.72D), 0.0F, 1.0F);
			// Near-zero velocity would divide by zero, so the divisor falls back to 1 and the axis
			// falls back to +Z.
			double length = speed > 0.00001D ? speed : 1.0D;
			this.axisX = speed > 0.00001D ? vx / length : 0.0D;
			this.axisY = speed > 0.00001D ? vy / length : 0.0D;
			this.axisZ = speed > 0.00001D ? vz / length : 1.0D;

			this.baseScale = 0.38F + this.field_187136_p.nextFloat() * 0.20F + speedT * 0.58F;
			this.field_70544_f = this.baseScale;
			// Lifetime is 11 to 19 ticks.
			this.field_70547_e = 11 + this.field_187136_p.nextInt(9);
			this.field_70545_g = 0.0F;
			this.field_190017_n = false;
			this.field_187129_i = vx;
			this.field_187130_j = vy;
			this.field_187131_k = vz;
			// Random starting roll; copying it into the previous angle keeps the first frame from
			// interpolating from zero.
			this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2.0F);
			this.field_190015_G = this.field_190014_F;
			this.spinSpeed = (this.field_187136_p.nextBoolean() ? 1.0F : -1.0F) * (0.16F + this.field_187136_p.nextFloat() * 0.12F);
			this.baseAlpha = BASE_ALPHA + speedT * 0.14F;
			this.func_70538_b(BLUE_WHITE_RED, BLUE_WHITE_GREEN, BLUE_WHITE_BLUE);
			this.func_82338_g(this.baseAlpha);
		}

		@Override
		public int func_189214_a(float partialTick) {
			// Constant packed light, so brightness does not depend on the light level where the
			// particle sits.
			return 0xF000F0;
		}

		@Override
		public IParticleRenderType func_217558_b() {
			return RASENGAN_WHIRLPOOL_RENDER_TYPE;
		}

		@Override
		public void func_225606_a_(IVertexBuilder buffer, ActiveRenderInfo renderInfo, float partialTicks) {
			// Recomputes scale and alpha from age plus partialTicks instead of reading the
			// per-tick values, so growth and fade stay smooth between ticks; halfway through life
			// the quad is 0.9 × baseScale at half of baseAlpha.
			float age = (float) this.field_70546_d + partialTicks;
			float t = MathHelper.func_76131_a(age / (float) this.field_70547_e, 0.0F, 1.0F);
			float scale = this.baseScale * (0.50F + t * 0.80F);
			float alpha = MathHelper.func_76131_a(this.baseAlpha * (1.0F - t), 0.0F, 1.0F);
			// Returning before any vertex is written leaves the quad out entirely rather than
			// half-written.
			if (alpha <= 0.003F) {
				return;
			}

			Vector3d projected = renderInfo.func_216785_c();
			// Interpolates between the previous and current positions, both kept up to date by the
			// tick method.
			double centerX = MathHelper.func_219803_d(partialTicks, this.field_187123_c, this.field_187126_f);
			double centerY = MathHelper.func_219803_d(partialTicks, this.field_187124_d, this.field_187127_g);
			double centerZ = MathHelper.func_219803_d(partialTicks, this.field_187125_e, this.field_187128_h);
			Vector3d center = new Vector3d(centerX, centerY, centerZ);

			Vector3d forward = new Vector3d(this.axisX, this.axisY, this.axisZ);
			// Guards against a zero axis, which cannot be normalized; the constructor already maps
			// zero velocity to +Z.
			if (forward.func_189985_c() < 0.00001D) {
				forward = new Vector3d(0.0D, 0.0D, 1.0D);
			}
			forward = forward.func_72432_b();

			// Crossing a nearly vertical axis with world up would give a tiny, unstable side
			// vector, so X becomes the reference when |y| exceeds 0.86.
			Vector3d worldUp = Math.abs(forward.field_72448_b) > 0.86D
					? new Vector3d(1.0D, 0.0D, 0.0D)
					: new Vector3d(0.0D, 1.0D, 0.0D);
			// side and up are unit vectors perpendicular to forward and to each other, and
			// together they span the plane of the quad.
			Vector3d side = forward.func_72431_c(worldUp);
			if (side.func_189985_c() < 0.00001D) {
				side = new Vector3d(1.0D, 0.0D, 0.0D);
			}
			side = side.func_72432_b();
			Vector3d up = side.func_72431_c(forward).func_72432_b();

			float angle = MathHelper.func_219799_g(partialTicks, this.field_190015_G, this.field_190014_F);
			double cos = Math.cos(angle);
			double sin = Math.sin(angle);
			// Rotates the quad's two edge directions by the interpolated roll angle within that
			// plane, which makes the whirlpool spin about its axis.
			Vector3d rotSide = side.func_186678_a(cos).func_178787_e(up.func_186678_a(sin));
			Vector3d rotUp = up.func_186678_a(cos).func_178788_d(side.func_186678_a(sin));

			// h is half the edge length; each corner is the center plus or minus h along both
			// rotated edges, then made relative to the renderInfo position.
			double h = scale * 0.5D;
			Vector3d p0 = center.func_178788_d(rotSide.func_186678_a(h)).func_178788_d(rotUp.func_186678_a(h)).func_178788_d(projected);
			Vector3d p1 = center.func_178787_e(rotSide.func_186678_a(h)).func_178788_d(rotUp.func_186678_a(h)).func_178788_d(projected);
			Vector3d p2 = center.func_178787_e(rotSide.func_186678_a(h)).func_178787_e(rotUp.func_186678_a(h)).func_178788_d(projected);
			Vector3d p3 = center.func_178788_d(rotSide.func_186678_a(h)).func_178787_e(rotUp.func_186678_a(h)).func_178788_d(projected);

			int packedLight = this.func_189214_a(partialTicks);
			// The corners go around the quad in order with UVs (0,1), (1,1), (1,0), (0,0), which
			// maps the whole texture once; color comes from the fields set by func_70538_b and
			// alpha from the value computed above.
			buffer.func_225582_a_(p0.field_72450_a, p0.field_72448_b, p0.field_72449_c).func_225583_a_(0.0F, 1.0F)
					.func_227885_a_(this.field_70552_h, this.field_70553_i, this.field_70551_j, alpha).func_227886_a_(packedLight).func_181675_d();
			buffer.func_225582_a_(p1.field_72450_a, p1.field_72448_b, p1.field_72449_c).func_225583_a_(1.0F, 1.0F)
					.func_227885_a_(this.field_70552_h, this.field_70553_i, this.field_70551_j, alpha).func_227886_a_(packedLight).func_181675_d();
			buffer.func_225582_a_(p2.field_72450_a, p2.field_72448_b, p2.field_72449_c).func_225583_a_(1.0F, 0.0F)
					.func_227885_a_(this.field_70552_h, this.field_70553_i, this.field_70551_j, alpha).func_227886_a_(packedLight).func_181675_d();
			buffer.func_225582_a_(p3.field_72450_a, p3.field_72448_b, p3.field_72449_c).func_225583_a_(0.0F, 0.0F)
					.func_227885_a_(this.field_70552_h, this.field_70553_i, this.field_70551_j, alpha).func_227886_a_(packedLight).func_181675_d();
		}

		@Override
		public void func_189213_a() {
			// Saving the current position and angle as previous, before anything changes, gives
			// the render interpolation its start points.
			this.field_187123_c = this.field_187126_f;
			this.field_187124_d = this.field_187127_g;
			this.field_187125_e = this.field_187128_h;
			this.field_190015_G = this.field_190014_F;
			// The post-increment compares the old age, so removal happens on the tick after age
			// reaches the lifetime.
			if (this.field_70546_d++ >= this.field_70547_e) {
				this.func_187112_i();
				return;
			}

			float t = (float) this.field_70546_d / (float) this.field_70547_e;
			// Spin slows as life advances: at t = 1 each step is 0.65 × spinSpeed.
			this.field_190014_F += this.spinSpeed * (1.0F - t * 0.35F);
			this.func_187110_a(this.field_187129_i, this.field_187130_j, this.field_187131_k);
			// Velocity keeps 96% per tick, so the whirlpool drifts and slows instead of stopping
			// at once.
			this.field_187129_i *= 0.96D;
			this.field_187130_j *= 0.96D;
			this.field_187131_k *= 0.96D;
			// Uses the same growth and fade formulas as the render method, evaluated at whole
			// ticks.
			this.field_70544_f = this.baseScale * (0.50F + t * 0.80F);
			this.func_82338_g(MathHelper.func_76131_a(this.baseAlpha * (1.0F - t), 0.0F, 1.0F));
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
		private final IAnimatedSprite spriteSet;

		private CustomParticleFactory(IAnimatedSprite spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z,
				double xSpeed, double ySpeed, double zSpeed) {
			// Passes the spawn velocity through unchanged; the particle derives its axis, size and
			// opacity from it.
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}
}
