/*
 * Registers a client particle type and draws each instance as a large, brief, full-bright quad
 * with additive blending. Registration takes two steps on the mod event bus: the type is added to
 * the particle-type registry, then on the client a factory is bound to it, and the particle
 * manager calls that factory for every spawn. Each particle picks its size, lifetime, spin and
 * sprite once in the constructor. Its own tick then moves, spins, shrinks and fades it until its
 * age passes its lifetime. All instances share one render type, whose begin step changes GL state
 * that its end step restores.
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ParticleFactoryRegisterEvent;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class DustBeamEndpointImpactParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("dust_beam_endpoint_impact"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		// Runs only on the client. The lambda receives the sprite set loaded for this type and
		// builds one factory that holds it for every later spawn.
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, spriteSet -> new CustomParticleFactory(spriteSet));
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
		private final IAnimatedSprite spriteSet;

		private CustomParticleFactory(IAnimatedSprite spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			// Called once per spawn. The spawn velocity is passed through unchanged and is scaled
			// down inside the particle constructor.
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		// Additive blending without depth writes
		private static final IParticleRenderType DUST_ENDPOINT_RENDER_TYPE = new IParticleRenderType() {
			public void func_217600_a(BufferBuilder bufferBuilder, TextureManager textureManager) {
				// Depth writes are switched off so overlapping impact quads do not hide one
				// another.
				RenderSystem.depthMask(false);
				textureManager.func_110577_a(AtlasTexture.field_215262_g);
				RenderSystem.enableBlend();
				// Adds the source color, weighted by its alpha, to what is already drawn, so
				// overlapping particles brighten toward white instead of covering each other.
				RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
				RenderSystem.alphaFunc(516, 0.003921569F);
				bufferBuilder.func_181668_a(7, DefaultVertexFormats.field_181704_d);
			}

			public void func_217599_a(Tessellator tessellator) {
				tessellator.func_78381_a();
				// Puts back the depth mask and blend function after the batch is drawn; without
				// this, later rendering would run with depth writes off and additive blending on.
				RenderSystem.depthMask(true);
				RenderSystem.defaultBlendFunc();
			}

			public String toString() {
				return "ICEERAMEN_DUST_BEAM_ENDPOINT_IMPACT";
			}
		};
		private final IAnimatedSprite spriteSet;
		private final float baseScale;
		private final float rotSpeed;

		private CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// The size is random in 2.55 to 3.35. It is kept as a base so that the tick can shrink
			// the particle relative to it.
			this.baseScale = 2.55F + world.field_73012_v.nextFloat() * 0.80F;
			this.field_70544_f = this.baseScale;
			this.func_187115_a(0.58F, 0.28F);
			// The lifetime is 14 to 17 ticks.
			this.field_70547_e = 14 + world.field_73012_v.nextInt(4);
			this.field_70545_g = 0F;
			this.field_190017_n = false;
			// Only a tenth of the spawn velocity is kept; for example, a spawn speed of 0.5 starts
			// the particle at 0.05 per tick.
			this.field_187129_i = vx * 0.10D;
			this.field_187130_j = vy * 0.10D;
			this.field_187131_k = vz * 0.10D;
			this.field_190014_F = world.field_73012_v.nextFloat() * ((float) Math.PI * 2F);
			// The particle spins up to 0.04 radians per tick in either direction, starting from a
			// random angle.
			this.rotSpeed = (world.field_73012_v.nextFloat() - 0.5F) * 0.08F;
			this.func_70538_b(1.0F, 1.0F, 1.0F);
			this.func_82338_g(1.0F);
			// The sprite is chosen once here, and the tick never changes it.
			this.func_217568_a(spriteSet);
		}

		// Full brightness
		@Override
		public int func_189214_a(float partialTick) {
			return 15728880;
		}

		public IParticleRenderType func_217558_b() {
			return DUST_ENDPOINT_RENDER_TYPE;
		}

		@Override
		public void func_189213_a() {
			// This tick does not call the superclass, so it copies the previous position and angle
			// itself, and gravity and block collision do not apply. Rendering interpolates from
			// these copies; skipping them would make the quad jump between ticks.
			this.field_187123_c = this.field_187126_f;
			this.field_187124_d = this.field_187127_g;
			this.field_187125_e = this.field_187128_h;
			this.field_190015_G = this.field_190014_F;
			// The age is compared before it is incremented, so with a lifetime of 14 the particle
			// is removed on its fifteenth tick.
			if (this.field_70546_d++ >= this.field_70547_e) {
				this.func_187112_i();
			} else {
				this.field_187126_f += this.field_187129_i;
				this.field_187127_g += this.field_187130_j;
				this.field_187128_h += this.field_187131_k;
				// Velocity drops 7% per tick, so about 48% of it remains after 10 ticks.
				this.field_187129_i *= 0.93D;
				this.field_187130_j *= 0.93D;
				this.field_187131_k *= 0.93D;
				this.field_190014_F += this.rotSpeed;
				// Life runs from near 0 to 1. The scale ends at 20% of its base, and alpha follows
				// 1 minus life squared, for example 0.75 at half life.
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				this.field_70544_f = this.baseScale * (1.0F - 0.80F * life);
				this.func_82338_g(Math.max(0.0F, 1.0F - life * life));
				this.func_70538_b(1.0F, 1.0F, 1.0F);
			}
		}
	}
}
