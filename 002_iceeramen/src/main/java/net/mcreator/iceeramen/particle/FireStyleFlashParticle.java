/*
 * Registers a flash particle type and creates a very short, bright burst that grows, holds, then
 * shrinks while its color cools from pale yellow to orange. A caller may call setNextScale to size
 * the next flash built on the same thread; the constructor reads the value once and resets it to
 * 1. Each tick lets the superclass move and age the particle, then applies the shape and fade
 * curves that the two static helpers compute from the life fraction. The scale query is overridden
 * to use the same curve with partial tick time, so size changes smoothly within the four to six
 * tick lifetime.
 */
package net.mcreator.iceeramen.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.IAnimatedSprite;
import net.minecraft.client.particle.IParticleFactory;
import net.minecraft.client.particle.IParticleRenderType;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SpriteTexturedParticle;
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
public class FireStyleFlashParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
	// Scale for the next particle spawned on this thread; reset after each use
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1.0F;
		}
	};

	public static void setNextScale(float scale) {
		// The scale is clamped to 0.08..2.60 and held until the next flash constructor on this
		// thread consumes it.
		NEXT_SCALE.set(Math.max(0.08F, Math.min(2.60F, scale)));
	}

	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get().floatValue();
		NEXT_SCALE.set(1.0F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("fire_style_flash"));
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
		public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new FireStyleFlashParticle.CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		private final float maxScale;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			float spawnScale = FireStyleFlashParticle.consumeNextScale();
			// The peak size is 0.72 to 1.04 times the spawn scale. The starting size of 30%
			// matches the scale curve at life 0.
			this.maxScale = (0.72F + this.field_187136_p.nextFloat() * 0.32F) * spawnScale;
			this.field_70544_f = this.maxScale * 0.30F;
			this.func_187115_a(0.42F, 0.42F);
			// The lifetime is 4 to 6 ticks.
			this.field_70547_e = 4 + this.field_187136_p.nextInt(3);
			this.field_70545_g = 0F;
			this.field_190017_n = false;
			// Only 1% of the spawn velocity is kept, so the flash stays almost in place.
			this.field_187129_i = vx * 0.01D;
			this.field_187130_j = vy * 0.01D;
			this.field_187131_k = vz * 0.01D;
			this.field_190014_F = 0F;
			this.func_70538_b(1.0F, 1.0F, 0.86F);
			this.func_82338_g(1.0F);
			this.func_217566_b(spriteSet);
		}

		// Full brightness
		@Override
		public int func_189214_a(float partialTick) {
			return 15728880;
		}

		public IParticleRenderType func_217558_b() {
			return IParticleRenderType.field_217603_c;
		}

		@Override
		public void func_189213_a() {
			super.func_189213_a();
			if (!this.field_187133_m) {
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				this.field_187129_i *= 0.86D;
				this.field_187130_j *= 0.86D;
				this.field_187131_k *= 0.86D;
				this.field_70544_f = this.maxScale * getFlashScaleProgress(life);
				this.func_82338_g(getFlashAlpha(life));
				// Green and blue fall with life but never drop below 0.48 and 0.08. At life 0.5,
				// for example, the color is (1, 0.74, 0.47).
				this.func_70538_b(1.0F, Math.max(0.48F, 1.0F - life * 0.52F), Math.max(0.08F, 0.86F - life * 0.78F));
				this.func_217566_b(this.spriteSet);
			}
		}

		// Interpolated scale so the flash grows smoothly between ticks
		@Override
		public float func_217561_b(float scaleFactor) {
			// Adds the partial tick to the age and clamps the result to 0..1. For example,
			// lifetime 5, age 1 and partial 0.5 give life 0.3, which is in the hold phase, so the
			// flash is at full size.
			float life = MathHelper.func_76131_a((this.field_70546_d + scaleFactor) / (float) this.field_70547_e, 0.0F, 1.0F);
			return this.maxScale * getFlashScaleProgress(life);
		}

		// Quick grow, short hold, then shrink
		private static float getFlashScaleProgress(float life) {
			// The size grows from 30% to full over the first 20% of life; for example, life 0.1
			// gives 0.65.
			if (life < 0.20F) {
				return 0.30F + (life / 0.20F) * 0.70F;
			}
			if (life < 0.42F) {
				return 1.0F;
			}
			// After 42% of life the size shrinks on a squared curve, reaching 28% of peak at life
			// 1.
			float shrink = (life - 0.42F) / 0.58F;
			return 1.0F - shrink * shrink * 0.72F;
		}

		private static float getFlashAlpha(float life) {
			// The flash stays fully opaque until 32% of life, then fades as 1 minus the squared
			// fraction; for example, life 0.66 gives 0.75.
			if (life < 0.32F) {
				return 1.0F;
			}
			float fade = (life - 0.32F) / 0.68F;
			return MathHelper.func_76131_a(1.0F - fade * fade, 0.0F, 1.0F);
		}
	}
}
