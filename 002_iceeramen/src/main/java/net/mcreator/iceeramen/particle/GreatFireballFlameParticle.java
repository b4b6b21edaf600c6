/*
 * Registers a particle type named great_fireball_flame and a client factory for large spinning
 * flame particles. Their size comes from the per-thread birth scale left by setNextScale and from
 * the spawn speed. The birth scale, capped at 1.85, also sets how fast the flame grows. Each tick
 * the flame turns by its own random step and loses 18% of its velocity. It grows from 58% of its
 * base size, and func_82338_g follows a smoothstep fade over a life of 12 to 18 ticks.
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
public class GreatFireballFlameParticle {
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
		// The value is clamped into [0.08, 3.2], so 4 is stored as 3.2.
		NEXT_SCALE.set(Math.max(0.08F, Math.min(3.2F, scale)));
	}

	/**
	 * Returns the pending value and resets it to 1, so the next construction on this thread starts
	 * from the default.
	 */
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1.0F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("great_fireball_flame"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		// Client only. Each spawn of the type is routed through a CustomParticleFactory that holds
		// the sprite set.
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, CustomParticleFactory::new);
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		private final float baseScale;
		/**
		 * birthScale is kept for the growth formula in func_189213_a, not only for the starting
		 * size.
		 */
		private final float birthScale;
		private final float rotSpeed;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			this.birthScale = consumeNextScale();
			// The speed factor is the velocity length times 2.0, capped at 1.65. The cap is
			// reached at a speed of 0.825.
			float speedScale = Math.min(1.65F, (float)Math.sqrt(vx * vx + vy * vy + vz * vz) * 2.0F);
			// The base is 0.46 to 0.80, times birthScale, times up to 1.462 (1 + 1.65 * 0.28) for
			// fast spawns.
			this.baseScale = (0.46F + this.field_187136_p.nextFloat() * 0.34F) * this.birthScale * (1.0F + speedScale * 0.28F);
			this.field_70544_f = baseScale * 0.58F;
			this.func_187115_a(0.44F, 0.44F);
			// The life is 12 to 18 ticks. It is also the divisor for life, so it must stay
			// positive.
			this.field_70547_e = 12 + this.field_187136_p.nextInt(7);
			this.field_70545_g = -0.018F;
			this.field_190017_n = false;
			// 88% of the spawn velocity is kept, plus 0.018 on the vertical part.
			this.field_187129_i = vx * 0.88;
			this.field_187130_j = vy * 0.88 + 0.018;
			this.field_187131_k = vz * 0.88;
			this.field_190014_F = this.field_187136_p.nextFloat() * (float)Math.PI * 2.0F;
			// The turn step lies in [-0.11, 0.11) per tick and stays fixed for the particle's
			// life.
			this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5F) * 0.22F;
			this.func_70538_b(1.0F, 0.34F + this.field_187136_p.nextFloat() * 0.20F, 0.025F);
			this.func_217566_b(spriteSet);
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
				// The old angle is saved before rotSpeed is added, so field_190015_G trails
				// field_190014_F by exactly one step.
				this.field_190015_G = this.field_190014_F;
				this.field_190014_F += this.rotSpeed;
				this.field_187129_i *= 0.82;
				this.field_187130_j *= 0.82;
				this.field_187131_k *= 0.82;
				// With birthScale 3 the 1.85 cap applies, and the factor at life 1 is 0.58 + 0.86
				// * 1.85 ≈ 2.17. With birthScale 1 it is 1.44.
				this.field_70544_f = baseScale * (0.58F + life * 0.86F * Math.min(birthScale, 1.85F));
				// This is the same smoothstep fade as the ember: 1 at birth and 0.5 at half life.
				// The 1.0 factor leaves it unchanged.
				this.func_82338_g(1.0F * (1.0F - life * life * (3.0F - 2.0F * life)));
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
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}
}
