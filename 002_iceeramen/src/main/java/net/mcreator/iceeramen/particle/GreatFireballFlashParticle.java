/*
 * Registers a particle type named great_fireball_flash and a client factory for a brief, nearly
 * still burst. Its size follows getScaleProgress: a fast rise to a per-particle peak, then a
 * slower decline. func_82338_g follows a smoothstep fade, and the last two func_70538_b arguments
 * fall with age above floors of 0.46 and 0.06. The peak is a random base times the birth scale
 * consumed from setNextScale on the spawning thread.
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ParticleFactoryRegisterEvent;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class GreatFireballFlashParticle {
	/**
	 * The same instance is registered and bound to the client factory.
	 */
	public static final BasicParticleType particle = new BasicParticleType(false);
	// Scale for the next particle spawned on this thread; reset to 1 once used
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1.0F;
		}
	};

	public static void setNextScale(float scale) {
		// The value is clamped into [0.10, 3.0], so 0.05 is stored as 0.10.
		NEXT_SCALE.set(Math.max(0.10F, Math.min(3.0F, scale)));
	}

	/**
	 * Returns the pending value and restores 1, so only one flash uses it.
	 */
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1.0F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("great_fireball_flash"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, CustomParticleFactory::new);
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		/**
		 * This is the peak size. On each tick the current size is maxScale times the fraction from
		 * getScaleProgress.
		 */
		private final float maxScale;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// The peak is 1.62 to 2.16 times the birth scale, so a default-scale flash peaks
			// between 1.62 and 2.16.
			this.maxScale = (1.62F + this.field_187136_p.nextFloat() * 0.54F) * consumeNextScale();
			// 0.14 equals getScaleProgress(0), so the constructor's value matches the start of the
			// curve.
			this.field_70544_f = maxScale * 0.14F;
			this.func_187115_a(0.62F, 0.62F);
			// The life is 6 to 8 ticks, which makes the 18% growth phase about 1.1 to 1.4 ticks
			// long.
			this.field_70547_e = 6 + this.field_187136_p.nextInt(3);
			this.field_70545_g = 0.0F;
			this.field_190017_n = false;
			// Only 1% of the spawn velocity is kept.
			this.field_187129_i = vx * 0.01;
			this.field_187130_j = vy * 0.01;
			this.field_187131_k = vz * 0.01;
			this.func_70538_b(1.0F, 0.94F, 0.62F);
			this.func_82338_g(1.0F);
			this.func_217566_b(spriteSet);
		}

		@Override
		public int func_189214_a(float partialTick) {
			return 0xF000F0;
		}

		@Override
		public IParticleRenderType func_217558_b() {
			return IParticleRenderType.field_217603_c;
		}

		@Override
		public void func_189213_a() {
			super.func_189213_a();
			if (!this.field_187133_m) {
				float life = (float)this.field_70546_d / (float)this.field_70547_e;
				this.field_70544_f = maxScale * getScaleProgress(life);
				// Smoothstep fade from 1 at birth to 0.5 at half life.
				this.func_82338_g(1.0F - life * life * (3.0F - 2.0F * life));
				// At life 0.5 the second and third arguments are 0.75 and 0.36. The floors only
				// bind once life passes about 1.26 and 1.08.
				this.func_70538_b(1.0F, Math.max(0.46F, 0.94F - life * 0.38F), Math.max(0.06F, 0.62F - life * 0.52F));
				this.func_217567_a(spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}

		// Quick growth over the first 18% of life, then a slow shrink
		private static float getScaleProgress(float life) {
			// Linear from 0.14 at life 0 to 1.0 at life 0.18. At life 0.09 it gives 0.14 + 0.5 *
			// 0.86 = 0.57.
			if (life < 0.18F) {
				return 0.14F + (life / 0.18F) * 0.86F;
			}
			// fade runs from 0 to 1 over the rest of life. At life 0.59, fade is 0.5 and the
			// result is 1 - 0.25 * 0.68 = 0.83. At life 1 it is 0.32.
			float fade = (life - 0.18F) / 0.82F;
			return 1.0F - fade * fade * 0.68F;
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
		private final IAnimatedSprite spriteSet;

		private CustomParticleFactory(IAnimatedSprite spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed,
				double zSpeed) {
			// Spawn speeds are passed through; the constructor keeps only 1% of them.
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}
}
