/*
 * Registers a particle type named great_fireball_ember and a client factory that builds small
 * ember particles. Their size depends both on a per-thread birth scale from setNextScale and on
 * the spawn speed. Faster spawns give larger embers, up to 1.544 times (1 + 1.6 * 0.34) the size
 * of a still one. Each tick only the horizontal speed is damped here. The size shrinks toward
 * half, and func_82338_g follows a smoothstep fade from 1 toward 0.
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
public class GreatFireballEmberParticle {
	/**
	 * The same instance is used for registration and for the factory binding.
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
		// The value is clamped into [0.05, 2.8], so 4 is stored as 2.8.
		NEXT_SCALE.set(Math.max(0.05F, Math.min(2.8F, scale)));
	}

	/**
	 * Returns the pending value and restores 1, so it affects one particle only.
	 */
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1.0F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("great_fireball_ember"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		// Client only. This binds the type to CustomParticleFactory with the sprite set the
		// factory constructor receives.
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, CustomParticleFactory::new);
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		private final float baseScale;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			float birthScale = consumeNextScale();
			// The speed factor is the velocity length times 2.2, capped at 1.6. A speed of 0.5
			// gives 1.1, and any speed from about 0.727 upward gives 1.6.
			float speedScale = Math.min(1.6F, (float)Math.sqrt(vx * vx + vy * vy + vz * vz) * 2.2F);
			// The base is 0.09 to 0.165, times the birth scale, times 1 + 0.34 * speedScale. With
			// speedScale 1.1, that last factor is 1.374.
			this.baseScale = (0.09F + this.field_187136_p.nextFloat() * 0.075F) * birthScale * (1.0F + speedScale * 0.34F);
			this.field_70544_f = baseScale;
			this.func_187115_a(0.09F, 0.09F);
			// The life is 16 to 27 ticks. It is also the divisor for life, so it must stay
			// positive.
			this.field_70547_e = 16 + this.field_187136_p.nextInt(12);
			// field_70545_g is positive here, while the flame and smoke set negative values. The
			// vertical speed also gets +0.028 at spawn.
			this.field_70545_g = 0.024F;
			this.field_190017_n = false;
			// The full spawn velocity is kept, with no damping at birth.
			this.field_187129_i = vx;
			this.field_187130_j = vy + 0.028;
			this.field_187131_k = vz;
			this.func_70538_b(1.0F, 0.56F + this.field_187136_p.nextFloat() * 0.28F, 0.08F);
			this.func_217568_a(spriteSet);
		}

		@Override
		public int func_189214_a(float partialTick) {
			return 0xF000F0;
		}

		@Override
		public IParticleRenderType func_217558_b() {
			return IParticleRenderType.field_217604_d;
		}

		@Override
		public void func_189213_a() {
			super.func_189213_a();
			if (!this.field_187133_m) {
				float life = (float)this.field_70546_d / (float)this.field_70547_e;
				// Only the horizontal parts get the 0.955 drag; the vertical one is not changed in
				// this method.
				this.field_187129_i *= 0.955;
				this.field_187131_k *= 0.955;
				// The size shrinks linearly: 100% of baseScale at birth, 75% at half life and 50%
				// at life 1.
				this.field_70544_f = baseScale * (1.0F - life * 0.5F);
				// This is a smoothstep fade: 1 at birth, 0.5 at half life and 0.156 at life 0.75.
				this.func_82338_g(1.0F - life * life * (3.0F - 2.0F * life));
				this.func_217567_a(spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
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
			// Spawn speeds are passed on unchanged, because the constructor derives the size from
			// them.
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}
}
