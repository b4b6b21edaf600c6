/*
 * Registers a dark smoke particle type named destroyer_flame_smoke and, on the client, a factory
 * that builds its particles from the sprite set. Before spawning, a caller can stage a scale with
 * setNextScale and a render mode with setDepthless. Both live in ThreadLocals and are read by the
 * particle constructor on the same thread. The constructor consumes the scale, so it affects only
 * one particle, but the depthless flag stays set. Each tick the particle slows down, grows, fades
 * along a smoothstep curve and picks the sprite frame that matches its life fraction.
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
// Dark flame-smoke with an optional depthless render type. The scale and
// depthless flags are read when each particle is constructed.
public class DestroyerFlameSmokeParticle {
	/**
	 * Single type instance: registerParticleType registers it and registerParticle ties it to the
	 * factory.
	 */
	public static final BasicParticleType particle = new BasicParticleType(false);

	// Scale for the next spawned particle; reset to 1 after it is used.
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1.0F;
		}
	};

	public static void setNextScale(float scale) {
		// Clamped to 0.08..3.4, so setNextScale(5) stores 3.4 and setNextScale(0) stores 0.08. The
		// value is per thread, so only particles constructed on the calling thread see it.
		NEXT_SCALE.set(Math.max(0.08F, Math.min(3.4F, scale)));
	}

	/**
	 * Reading and resetting happen together, so each staged scale reaches exactly one particle.
	 * With nothing staged, the initial value 1 comes back.
	 */
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1.0F);
		return scale;
	}

	// Whether newly spawned particles use the depthless render type.
	private static final ThreadLocal<Boolean> DEPTHLESS = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return false;
		}
	};

	/**
	 * The constructor never resets this flag, so it stays in effect for every later particle built
	 * on this thread until it is set again.
	 */
	public static void setDepthless(boolean depthless) {
		DEPTHLESS.set(depthless);
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("destroyer_flame_smoke"));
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

		@Override
		public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z,
				double xSpeed, double ySpeed, double zSpeed) {
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		// Translucent rendering without depth writes.
		private static final IParticleRenderType DEPTHLESS_TRANSLUCENT = new IParticleRenderType() {
			@Override
			public void func_217600_a(BufferBuilder buffer, TextureManager textures) {
				// Depth writes are switched off here and switched back on in func_217599_a after
				// the draw, so the two methods must stay paired.
				RenderSystem.depthMask(false);
				textures.func_110577_a(AtlasTexture.field_215262_g);
				RenderSystem.enableBlend();
				// Colour uses SRC_ALPHA / ONE_MINUS_SRC_ALPHA blending, and the alpha channel
				// combines with ONE / ONE_MINUS_SRC_ALPHA.
				RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
						GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE,
						GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
				RenderSystem.alphaFunc(516, 0.003921569F);
				buffer.func_181668_a(7, DefaultVertexFormats.field_181704_d);
			}

			@Override
			public void func_217599_a(Tessellator tessellator) {
				tessellator.func_78381_a();
				RenderSystem.depthMask(true);
			}

			@Override
			public String toString() {
				return "ICEERAMEN_DESTROYER_FLAME_SMOKE_DEPTHLESS";
			}
		};

		private final IAnimatedSprite spriteSet;
		private final float baseScale;
		private final float birthScale;
		private final boolean depthless;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz,
				IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// birthScale keeps the clamped staged value because the tick reuses it in the growth
			// formula.
			this.birthScale = consumeNextScale();
			this.depthless = DEPTHLESS.get();
			// Per-particle size spread.
			this.baseScale = (0.48F + this.field_187136_p.nextFloat() * 0.42F) * this.birthScale;
			// With birthScale 1, baseScale ranges from 0.48 to 0.90, and at birthScale 2 it ranges
			// from 0.96 to 1.80. The starting size is 46% of baseScale.
			this.field_70544_f = this.baseScale * 0.46F;
			this.func_187115_a(0.5F, 0.74F);
			// 38 + nextInt(20) gives 38 to 57, which is the denominator of the life fraction in
			// the tick.
			this.field_70547_e = 38 + this.field_187136_p.nextInt(20);
			this.field_70545_g = -0.006F;
			this.field_190017_n = false;
			this.field_187129_i = vx * 0.46;
			// The 0.02 is added after damping, so a particle spawned with zero velocity still
			// starts with a vertical component of 0.02.
			this.field_187130_j = vy * 0.42 + 0.02;
			this.field_187131_k = vz * 0.46;
			// Dark brownish-grey tint.
			float bodyValue = 0.18F + this.field_187136_p.nextFloat() * 0.13F;
			// For bodyValue 0.2 the tint is (0.29, 0.144, 0.104): red is raised, while green and
			// blue are scaled down.
			this.func_70538_b(bodyValue + 0.09F, bodyValue * 0.72F, bodyValue * 0.52F);
			this.func_82338_g(0.44F);
			this.func_217568_a(spriteSet);
		}

		@Override
		public IParticleRenderType func_217558_b() {
			// The choice rests on the flag captured at construction, so a later setDepthless call
			// does not change particles that already exist.
			return this.depthless ? DEPTHLESS_TRANSLUCENT : IParticleRenderType.field_217603_c;
		}

		@Override
		public void func_189213_a() {
			// The superclass tick runs first, and the adjustments below apply only while
			// field_187133_m is still false after it.
			super.func_189213_a();
			if (!this.field_187133_m) {
				// For example, at life 0.5 the smoothstep term is 0.5, giving alpha 0.44 * 0.5 =
				// 0.22.
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				// This 0.93 damping comes on top of whatever the superclass tick applied.
				this.field_187129_i *= 0.93;
				this.field_187130_j *= 0.93;
				this.field_187131_k *= 0.93;
				// Size grows linearly from 0.46 of baseScale, and the growth term uses birthScale
				// capped at 1.85. With birthScale 1, life 0.5 gives 1.17 * baseScale and life 1
				// gives 1.88 * baseScale.
				this.field_70544_f = this.baseScale * (0.46F + life * 1.42F * Math.min(this.birthScale, 1.85F));
				// Smoothstep fade-out over the lifetime.
				this.func_82338_g(0.44F * (1.0F - life * life * (3.0F - 2.0F * life)));
				// The frame comes from the same two counters that drive life, so the animation
				// spans the whole lifetime.
				this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}
	}
}
