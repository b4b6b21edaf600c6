/*
 * Registers a short-lived, motionless glow particle and renders it with its own additive blend
 * state. The registry handler names the type, and the client handler installs a factory that
 * builds each CustomParticle with the engine's sprite set. Each particle lasts 6 to 9 ticks, spins
 * at a random rate, grows from 15% to its full base size and fades out over the last 15% of its
 * life. Its tick method does not call the base tick, so no velocity, gravity or collision is
 * applied and the particle stays where it spawned.
 */
package net.mcreator.iceeramen.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.IAnimatedSprite;
import net.minecraft.client.particle.IParticleFactory;
import net.minecraft.client.particle.IParticleRenderType;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SpriteTexturedParticle;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.particles.BasicParticleType;
import net.minecraft.particles.ParticleType;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ParticleFactoryRegisterEvent;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class DustBeamEndpointGlowParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("dust_beam_endpoint_glow"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, spriteSet -> new CustomParticleFactory(spriteSet));
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
		private final IAnimatedSprite spriteSet;

		private CustomParticleFactory(IAnimatedSprite spriteSet) {
			this.spriteSet = spriteSet;
		}

		public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		/**
		 * Setup turns depth writes off so overlapping glows do not hide each other. It then binds
		 * the particle atlas and blends source alpha with an unscaled destination, which adds the
		 * glow's colour onto whatever is behind it.
		 */
		private static final IParticleRenderType DUST_ENDPOINT_RENDER_TYPE = new IParticleRenderType() {
			public void func_217600_a(BufferBuilder bufferBuilder, TextureManager textureManager) {
				RenderSystem.depthMask(false);
				textureManager.func_110577_a(AtlasTexture.field_215262_g);
				RenderSystem.enableBlend();
				RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
				RenderSystem.alphaFunc(516, 0.003921569F);
				bufferBuilder.func_181668_a(7, DefaultVertexFormats.field_181704_d);
			}

			// Draws the batched quads, then restores depth writes and the default blend function
			// so later render types start from the normal state.
			public void func_217599_a(Tessellator tessellator) {
				tessellator.func_78381_a();
				RenderSystem.depthMask(true);
				RenderSystem.defaultBlendFunc();
			}

			public String toString() {
				return "ICEERAMEN_DUST_BEAM_ENDPOINT_GLOW";
			}
		};

		private final IAnimatedSprite spriteSet;
		private final float baseScale;
		private final float rotSpeed;

		private CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// Base size is 0.90..1.29, and the visible size starts at 15% of it.
			this.baseScale = 0.90F + world.field_73012_v.nextFloat() * 0.39F;
			this.field_70544_f = this.baseScale * 0.15F;
			this.func_187115_a(0.48F, 0.24F);
			// Lifetime of 6 to 9 ticks.
			this.field_70547_e = 6 + world.field_73012_v.nextInt(4);
			this.field_70545_g = 0.0F;
			this.field_190017_n = false;
			this.field_187129_i = 0.0D;
			this.field_187130_j = 0.0D;
			this.field_187131_k = 0.0D;
			// Random starting angle of up to a full turn (2π radians).
			this.field_190014_F = world.field_73012_v.nextFloat() * 6.2831855F;
			// Spin per tick lies between -0.075 and 0.075 radians.
			this.rotSpeed = (world.field_73012_v.nextFloat() - 0.5F) * 0.15F;
			this.func_70538_b(1.0F, 1.0F, 1.0F);
			this.func_82338_g(1.0F);
			this.func_217566_b(spriteSet);
		}

		/**
		 * Returns the same light value for every partialTick, so brightness does not follow the
		 * light around the particle.
		 */
		public int func_189214_a(float partialTick) {
			return 15728880;
		}

		public IParticleRenderType func_217558_b() {
			return DUST_ENDPOINT_RENDER_TYPE;
		}

		public void func_189213_a() {
			// Copying the current position and angle into the previous values keeps frame
			// interpolation steady, since the position never changes here.
			this.field_187123_c = this.field_187126_f;
			this.field_187124_d = this.field_187127_g;
			this.field_187125_e = this.field_187128_h;
			this.field_190015_G = this.field_190014_F;
			// The post-increment compares the old age. With lifetime 6, the particle is updated at
			// ages 1 to 6 and removed on the tick that starts with age 6.
			if (this.field_70546_d++ >= this.field_70547_e) {
				this.func_187112_i();
			} else {
				// Advances the angle only after saving the previous one, so rendering can
				// interpolate the spin.
				this.field_190014_F += this.rotSpeed;
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				// Linear growth: at life 0.5 the size is 0.575 × baseScale, reaching baseScale at
				// life 1.
				this.field_70544_f = this.baseScale * (0.15F + 0.85F * life);
				// Alpha holds at 1 until life 0.85, then drops linearly: life 0.925 gives 0.5 and
				// life 1 gives 0.
				this.func_82338_g(life < 0.85F ? 1.0F : MathHelper.func_76131_a(1.0F - (life - 0.85F) / 0.15F, 0.0F, 1.0F));
				this.func_70538_b(1.0F, 1.0F, 1.0F);
				// Picks the sprite again from the set each tick as the age advances.
				this.func_217566_b(this.spriteSet);
			}
		}
	}
}
