/*
 * Registers the dust_beam_endpoint_glow particle type and a client factory for short, additively
 * blended sprites that spin, grow and then fade. The default registration uses white.
 * coloredFactory lets classes in the same package build factories with another tint, and each
 * particle reapplies that tint every tick. The tick is written out in full without calling super:
 * velocity is zero and never applied, only the angle changes, size rises linearly and alpha holds
 * at 1 until the last 15% of life.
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
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle,
				spriteSet -> coloredFactory(spriteSet, 1.0F, 1.0F, 1.0F));
	}

	/**
	 * The RGB values pass unchanged to every particle this factory builds and are reapplied on
	 * each tick.
	 */
	@OnlyIn(Dist.CLIENT)
	static IParticleFactory<BasicParticleType> coloredFactory(IAnimatedSprite spriteSet, float red, float green,
			float blue) {
		return new CustomParticleFactory(spriteSet, red, green, blue);
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
		private final IAnimatedSprite spriteSet;
		private final float red;
		private final float green;
		private final float blue;

		private CustomParticleFactory(IAnimatedSprite spriteSet, float red, float green, float blue) {
			this.spriteSet = spriteSet;
			this.red = red;
			this.green = green;
			this.blue = blue;
		}

		@Override
		public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z,
				double xSpeed, double ySpeed, double zSpeed) {
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet, this.red, this.green,
					this.blue);
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private static final IParticleRenderType DUST_ENDPOINT_RENDER_TYPE = new IParticleRenderType() {
			@Override
			public void func_217600_a(BufferBuilder bufferBuilder, TextureManager textures) {
				RenderSystem.depthMask(false);
				textures.func_110577_a(AtlasTexture.field_215262_g);
				RenderSystem.enableBlend();
				// SRC_ALPHA with ONE adds the sprite colour to what is already drawn, so
				// overlapping glows brighten instead of covering one another.
				RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
				RenderSystem.alphaFunc(516, 0.003921569F);
				bufferBuilder.func_181668_a(7, DefaultVertexFormats.field_181704_d);
			}

			@Override
			public void func_217599_a(Tessellator tessellator) {
				tessellator.func_78381_a();
				RenderSystem.depthMask(true);
				// Both the depth mask and the blend function changed in func_217600_a are restored
				// here, so later render types start from the defaults.
				RenderSystem.defaultBlendFunc();
			}

			@Override
			public String toString() {
				return "ICEERAMEN_DUST_BEAM_ENDPOINT_GLOW";
			}
		};

		private final IAnimatedSprite spriteSet;
		private final float baseScale;
		private final float rotSpeed;
		private final float red;
		private final float green;
		private final float blue;

		private CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz,
				IAnimatedSprite spriteSet, float red, float green, float blue) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			this.red = red;
			this.green = green;
			this.blue = blue;
			// baseScale ranges from 0.9 to 1.29, and the initial size is 15% of it.
			this.baseScale = 0.9F + world.field_73012_v.nextFloat() * 0.39F;
			this.field_70544_f = this.baseScale * 0.15F;
			this.func_187115_a(0.48F, 0.24F);
			// Gives a value from 6 to 9, the denominator of the life fraction.
			this.field_70547_e = 6 + world.field_73012_v.nextInt(4);
			this.field_70545_g = 0.0F;
			this.field_190017_n = false;
			this.field_187129_i = 0.0D;
			this.field_187130_j = 0.0D;
			this.field_187131_k = 0.0D;
			this.field_190014_F = world.field_73012_v.nextFloat() * ((float) Math.PI * 2F);
			// The start angle is random in 0..2π, and the spin per tick lies between -0.075 and
			// 0.075.
			this.rotSpeed = (world.field_73012_v.nextFloat() - 0.5F) * 0.15F;
			this.func_70538_b(this.red, this.green, this.blue);
			this.func_82338_g(1.0F);
			this.func_217566_b(spriteSet);
		}

		@Override
		public int func_189214_a(float partialTick) {
			// Returns the same constant regardless of partialTick or position.
			return 15728880;
		}

		@Override
		public IParticleRenderType func_217558_b() {
			return DUST_ENDPOINT_RENDER_TYPE;
		}

		@Override
		public void func_189213_a() {
			// These fields are copied before anything changes because this override does not call
			// super, which leaves that work to this method.
			this.field_187123_c = this.field_187126_f;
			this.field_187124_d = this.field_187127_g;
			this.field_187125_e = this.field_187128_h;
			this.field_190015_G = this.field_190014_F;

			// The post-increment compares the old counter. With field_70547_e at 6, updates run
			// for counter values 1 through 6 and the particle is removed on the seventh tick.
			if (this.field_70546_d++ >= this.field_70547_e) {
				this.func_187112_i();
			} else {
				this.field_190014_F += this.rotSpeed;
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				// Size runs from 0.15 of baseScale up to all of it; at life 0.5 it is 0.575 *
				// baseScale.
				this.field_70544_f = this.baseScale * (0.15F + 0.85F * life);
				// Alpha stays at 1 until life reaches 0.85, then falls linearly to 0 at life 1.
				// For example, life 0.925 gives 0.5, and the clamp keeps the result within 0..1.
				this.func_82338_g(life < 0.85F ? 1.0F
						: MathHelper.func_76131_a(1.0F - (life - 0.85F) / 0.15F, 0.0F, 1.0F));
				// The sprite is refreshed every tick with func_217566_b, the same call used in the
				// constructor.
				this.func_70538_b(this.red, this.green, this.blue);
				this.func_217566_b(this.spriteSet);
			}
		}
	}
}
