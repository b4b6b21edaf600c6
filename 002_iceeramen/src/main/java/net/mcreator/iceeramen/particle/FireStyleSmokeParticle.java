/*
 * Registers a particle type named fire_style_smoke and a client factory whose particles are dull
 * puffs that widen and fade over 24 to 39 ticks. setNextScale stores a clamped per-thread value,
 * and the next particle built on that thread consumes it. That birth scale sets the starting size.
 * It also speeds up later growth, with its effect on growth capped at 1.35. Spawn velocity is kept
 * at about half strength with an upward nudge, and gentle drag is applied every tick.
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
public class FireStyleSmokeParticle {
	/**
	 * The same instance is registered as a type and bound to the client factory.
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
		// The value is clamped into [0.05, 2.4], so 3 is stored as 2.4.
		NEXT_SCALE.set(Math.max(0.05F, Math.min(2.4F, scale)));
	}

	/**
	 * Reads the pending value and restores 1, so each stored value is used by one construction
	 * only.
	 */
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1.0F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("fire_style_smoke"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		// Client only. This binds the shared type to CustomParticleFactory, whose constructor
		// receives the sprite set.
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, CustomParticleFactory::new);
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		private final float baseScale;
		/**
		 * birthScale is stored because the growth in func_189213_a depends on it, not only the
		 * starting size.
		 */
		private final float birthScale;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			this.birthScale = consumeNextScale();
			// The base is a random 0.22 to 0.44 times birthScale, and the particle starts at 72%
			// of it.
			this.baseScale = (0.22F + this.field_187136_p.nextFloat() * 0.22F) * this.birthScale;
			this.field_70544_f = baseScale * 0.72F;
			this.func_187115_a(0.30F, 0.30F);
			// The life is 24 to 39 ticks. It is also the divisor for life, so it must stay
			// positive.
			this.field_70547_e = 24 + this.field_187136_p.nextInt(16);
			this.field_70545_g = -0.006F;
			this.field_190017_n = false;
			this.field_187129_i = vx * 0.5;
			// Half of the horizontal spawn speed is kept and 45% of the vertical speed, plus a
			// constant 0.012.
			this.field_187130_j = vy * 0.45 + 0.012;
			this.field_187131_k = vz * 0.5;
			// One random value from 0.20 to 0.33 drives all three arguments in the ratio 1 : 0.82
			// : 0.68, so they always stay proportional.
			float shade = 0.20F + this.field_187136_p.nextFloat() * 0.13F;
			this.func_70538_b(shade, shade * 0.82F, shade * 0.68F);
			this.func_82338_g(0.52F);
			this.func_217568_a(spriteSet);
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
				// The vertical speed keeps 92% per tick, slightly more than the 91% kept
				// horizontally.
				this.field_187129_i *= 0.91;
				this.field_187130_j *= 0.92;
				this.field_187131_k *= 0.91;
				// The growth term caps birthScale at 1.35. With birthScale 2, the factor at life 1
				// is 0.72 + 1.05 * 1.35 ≈ 2.14, applied to a baseScale that is already doubled.
				this.field_70544_f = baseScale * (0.72F + life * 1.05F * Math.min(birthScale, 1.35F));
				// The value falls linearly from 0.52 at birth to 0.26 at half life.
				this.func_82338_g(0.52F * (1.0F - life));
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
			// Spawn speeds are passed through as they are; the constructor does the scaling.
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}
}
