/*
 * Registers a particle type and its client factory, and draws each particle as a tinted, textured
 * square lying in the plane perpendicular to its spawn velocity instead of facing the camera. The
 * constructor fixes the axis, size, lifetime, spin and opacity from the spawn speed plus
 * randomness. Each tick copies the current position and roll into their previous values, then
 * advances them, shrinks the velocity and updates size and opacity. Rendering interpolates between
 * the previous and current values with the partial tick, so that copy must happen before each
 * advance. A dedicated render type binds one texture and sets blend, depth and cull state around
 * the batch.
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
	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("rasengan_whirlpool"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		// The factory receives the registered sprite set, but CustomParticle discards it; the
		// texture comes from the render type instead.
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, spriteSet -> new CustomParticleFactory(spriteSet));
	}

	public static final BasicParticleType particle = new BasicParticleType(false);
	private static final ResourceLocation WHIRLPOOL_TEXTURE = new ResourceLocation("iceeramen:textures/particle/boil_vacuum_smoke_3.png");
	/**
	 * Opacity at spawn before the speed bonus; the tint below gives a pale blue-white color.
	 */
	private static final float BASE_ALPHA = 0.46F;
	private static final float BLUE_WHITE_RED = 0.76F;
	private static final float BLUE_WHITE_GREEN = 0.92F;
	private static final float BLUE_WHITE_BLUE = 0.94F;

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
		private final IAnimatedSprite spriteSet;

		private CustomParticleFactory(IAnimatedSprite spriteSet) {
			this.spriteSet = spriteSet;
		}

		public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		/**
		 * Begin stops depth writes so overlapping whirlpools do not hide each other. It binds the
		 * whole whirlpool image and enables standard alpha blending. It lowers the alpha cut-off
		 * to 0.001 so faint edges still draw. Culling is disabled because the square is not turned
		 * toward the camera, so its back may face the viewer.
		 */
		private static final IParticleRenderType RASENGAN_WHIRLPOOL_RENDER_TYPE = new IParticleRenderType() {
			public void func_217600_a(BufferBuilder bufferBuilder, TextureManager textureManager) {
				RenderSystem.depthMask(false);
				textureManager.func_110577_a(WHIRLPOOL_TEXTURE);
				RenderSystem.enableBlend();
				RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
				RenderSystem.alphaFunc(516, 0.001F);
				RenderSystem.disableCull();
				bufferBuilder.func_181668_a(7, DefaultVertexFormats.field_181704_d);
			}

			public void func_217599_a(Tessellator tessellator) {
				// The batch is drawn before the state is restored, so it renders with the settings
				// from begin; the restored values then return later draws to the normal cut-off,
				// depth writes and blending.
				tessellator.func_78381_a();
				RenderSystem.enableCull();
				RenderSystem.alphaFunc(516, 0.1F);
				RenderSystem.depthMask(true);
				RenderSystem.defaultBlendFunc();
			}

			public String toString() {
				return "ICEERAMEN_RASENGAN_WHIRLPOOL_DIRECT";
			}
		};
		private final float baseScale;
		private final float baseAlpha;
		private final float spinSpeed;
		/**
		 * Unit direction of the spawn velocity, or +Z when the particle spawns at rest; render
		 * builds the square's plane from it.
		 */
		private final double axisX;
		private final double axisY;
		private final double axisZ;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite ignoredSpriteSet) {
			super(world, x, y, z);
			double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
			// Maps speed 0.10 to 0 and 0.82 to 1, clamped; for example, speed 0.46 gives (0.46 -
			// 0.10) / 0.72 = 0.5.
			float speedNorm = MathHelper.func_76131_a((float) ((speed - 0.10D) / 0.72D), 0.0F, 1.0F);
			// Substituting 1 for a near-zero length avoids dividing by zero; the axis then falls
			// back to (0, 0, 1).
			double length = speed > 1.0E-5D ? speed : 1.0D;
			this.axisX = speed > 1.0E-5D ? vx / length : 0.0D;
			this.axisY = speed > 1.0E-5D ? vy / length : 0.0D;
			this.axisZ = speed > 1.0E-5D ? vz / length : 1.0D;
			// At rest the scale is 0.38 to 0.58; at speedNorm 1 it is 0.96 to 1.16.
			this.baseScale = 0.38F + this.field_187136_p.nextFloat() * 0.20F + speedNorm * 0.58F;
			this.field_70544_f = this.baseScale;
			// Lifetime of 11 to 19 ticks.
			this.field_70547_e = 11 + this.field_187136_p.nextInt(9);
			this.field_70545_g = 0.0F;
			this.field_190017_n = false;
			this.field_187129_i = vx;
			this.field_187130_j = vy;
			this.field_187131_k = vz;
			this.field_190014_F = this.field_187136_p.nextFloat() * (float) Math.PI * 2.0F;
			// Previous roll equals the random start roll, so the first frame does not interpolate
			// from zero.
			this.field_190015_G = this.field_190014_F;
			// 0.16 to 0.28 radians per tick, in a random direction.
			this.spinSpeed = (this.field_187136_p.nextBoolean() ? 1.0F : -1.0F) * (0.16F + this.field_187136_p.nextFloat() * 0.12F);
			// Faster spawns start more opaque, from 0.46 up to 0.60.
			this.baseAlpha = BASE_ALPHA + speedNorm * 0.14F;
			this.func_70538_b(BLUE_WHITE_RED, BLUE_WHITE_GREEN, BLUE_WHITE_BLUE);
			this.func_82338_g(this.baseAlpha);
		}

		// Always rendered at full brightness
		public int func_189214_a(float partialTick) {
			return 15728880;
		}

		public IParticleRenderType func_217558_b() {
			return RASENGAN_WHIRLPOOL_RENDER_TYPE;
		}

		// Draws a quad facing along the motion axis instead of a camera-facing billboard
		public void func_225606_a_(IVertexBuilder buffer, ActiveRenderInfo renderInfo, float partialTicks) {
			float age = (float) this.field_70546_d + partialTicks;
			// Example: lifetime 15, age 6, partial 0.5 gives life 0.433, scale factor 0.5 + 0.433
			// × 0.8 = 0.85 and alpha factor 0.567.
			float life = MathHelper.func_76131_a(age / (float) this.field_70547_e, 0.0F, 1.0F);
			float scale = this.baseScale * (0.5F + life * 0.80F);
			float alpha = MathHelper.func_76131_a(this.baseAlpha * (1.0F - life), 0.0F, 1.0F);
			// Emits no vertices once the particle has faded, so nothing is drawn for that frame.
			if (alpha <= 0.003F) {
				return;
			}
			Vector3d camera = renderInfo.func_216785_c();
			// Position is interpolated between last tick and this tick for smooth motion between
			// ticks.
			double x = MathHelper.func_219803_d((double) partialTicks, this.field_187123_c, this.field_187126_f);
			double y = MathHelper.func_219803_d((double) partialTicks, this.field_187124_d, this.field_187127_g);
			double z = MathHelper.func_219803_d((double) partialTicks, this.field_187125_e, this.field_187128_h);
			Vector3d center = new Vector3d(x, y, z);
			Vector3d forward = new Vector3d(this.axisX, this.axisY, this.axisZ);
			if (forward.func_189985_c() < 1.0E-5D) {
				forward = new Vector3d(0.0D, 0.0D, 1.0D);
			}
			forward = forward.func_72432_b();
			// The reference must not be nearly parallel to the axis, or the cross product would be
			// close to zero; a mostly vertical axis (|y| > 0.86) uses X instead of Y.
			Vector3d reference = Math.abs(forward.field_72448_b) > 0.86D ? new Vector3d(1.0D, 0.0D, 0.0D) : new Vector3d(0.0D, 1.0D, 0.0D);
			Vector3d right = forward.func_72431_c(reference);
			if (right.func_189985_c() < 1.0E-5D) {
				right = new Vector3d(1.0D, 0.0D, 0.0D);
			}
			right = right.func_72432_b();
			// right, up and forward form an orthonormal basis, so the square lies in the plane
			// perpendicular to the motion axis.
			Vector3d up = right.func_72431_c(forward).func_72432_b();
			float roll = MathHelper.func_219799_g(partialTicks, this.field_190015_G, this.field_190014_F);
			double cos = Math.cos(roll);
			double sin = Math.sin(roll);
			// Rotates the in-plane basis by the interpolated roll, which spins the square about
			// the motion axis.
			Vector3d rolledRight = right.func_186678_a(cos).func_178787_e(up.func_186678_a(sin));
			Vector3d rolledUp = up.func_186678_a(cos).func_178788_d(right.func_186678_a(sin));
			double half = scale * 0.5D;
			// Corners are center ± half the scale along each rolled direction, with the camera
			// position subtracted so the vertices are given relative to the camera.
			Vector3d corner0 = center.func_178788_d(rolledRight.func_186678_a(half)).func_178788_d(rolledUp.func_186678_a(half)).func_178788_d(camera);
			Vector3d corner1 = center.func_178787_e(rolledRight.func_186678_a(half)).func_178788_d(rolledUp.func_186678_a(half)).func_178788_d(camera);
			Vector3d corner2 = center.func_178787_e(rolledRight.func_186678_a(half)).func_178787_e(rolledUp.func_186678_a(half)).func_178788_d(camera);
			Vector3d corner3 = center.func_178788_d(rolledRight.func_186678_a(half)).func_178787_e(rolledUp.func_186678_a(half)).func_178788_d(camera);
			int light = func_189214_a(partialTicks);
			// UVs span 0 to 1 because the bound texture is a whole image, not a region of a shared
			// sheet.
			buffer.func_225582_a_(corner0.field_72450_a, corner0.field_72448_b, corner0.field_72449_c).func_225583_a_(0.0F, 1.0F).func_227885_a_(this.field_70552_h, this.field_70553_i, this.field_70551_j, alpha).func_227886_a_(light).func_181675_d();
			buffer.func_225582_a_(corner1.field_72450_a, corner1.field_72448_b, corner1.field_72449_c).func_225583_a_(1.0F, 1.0F).func_227885_a_(this.field_70552_h, this.field_70553_i, this.field_70551_j, alpha).func_227886_a_(light).func_181675_d();
			buffer.func_225582_a_(corner2.field_72450_a, corner2.field_72448_b, corner2.field_72449_c).func_225583_a_(1.0F, 0.0F).func_227885_a_(this.field_70552_h, this.field_70553_i, this.field_70551_j, alpha).func_227886_a_(light).func_181675_d();
			buffer.func_225582_a_(corner3.field_72450_a, corner3.field_72448_b, corner3.field_72449_c).func_225583_a_(0.0F, 0.0F).func_227885_a_(this.field_70552_h, this.field_70553_i, this.field_70551_j, alpha).func_227886_a_(light).func_181675_d();
		}

		public void func_189213_a() {
			// Saves this tick's position and roll as the previous values that render interpolates
			// from.
			this.field_187123_c = this.field_187126_f;
			this.field_187124_d = this.field_187127_g;
			this.field_187125_e = this.field_187128_h;
			this.field_190015_G = this.field_190014_F;
			// The counter is compared before it increments, so with lifetime L the particle is
			// removed on the tick when the counter already equals L.
			if (this.field_70546_d++ >= this.field_70547_e) {
				this.func_187112_i();
				return;
			}
			float life = (float) this.field_70546_d / (float) this.field_70547_e;
			// Spin slows toward 65% of its starting rate by the end of life.
			this.field_190014_F += this.spinSpeed * (1.0F - life * 0.35F);
			func_187110_a(this.field_187129_i, this.field_187130_j, this.field_187131_k);
			// Velocity loses 4% per tick after each move.
			this.field_187129_i *= 0.96D;
			this.field_187130_j *= 0.96D;
			this.field_187131_k *= 0.96D;
			// Same size and opacity curves as in render, evaluated at whole ticks.
			this.field_70544_f = this.baseScale * (0.5F + life * 0.80F);
			this.func_82338_g(MathHelper.func_76131_a(this.baseAlpha * (1.0F - life), 0.0F, 1.0F));
		}
	}
}
