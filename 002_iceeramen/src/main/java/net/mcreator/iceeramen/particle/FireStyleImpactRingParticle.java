/*
 * Registers a particle type named fire_style_impact_ring and, on the client, a factory that builds
 * a short, spinning, widening ring particle for each spawn. A caller may call setNextScale just
 * before spawning. The constructor reads that per-thread value and resets it, so it applies only
 * to the next particle built on that thread. Each tick the ring slows, turns by its own fixed
 * random step, grows from 78% of its base size toward 183%, and the value passed to func_82338_g
 * falls from 0.66 toward zero over a 6 to 8 tick life.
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
public class FireStyleImpactRingParticle {
	/**
	 * One shared type object: the same instance is registered and is also handed to the factory
	 * registration, so both steps must use it.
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
		// The value is clamped into [0.08, 2.6] before it is stored, so 5 is kept as 2.6 and 0 or
		// a negative number as 0.08.
		NEXT_SCALE.set(Math.max(0.08F, Math.min(2.6F, scale)));
	}

	/**
	 * Returns the pending value and puts back 1. A scale that is set but not followed by a spawn
	 * on this thread carries over to whichever particle is built there next.
	 */
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1.0F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("fire_style_impact_ring"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		// Client only. CustomParticleFactory::new matches a constructor taking an IAnimatedSprite,
		// so every spawn of this type goes through one factory holding that sprite set.
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, CustomParticleFactory::new);
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		private final float baseScale;
		private final float rotSpeed;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// The base is a random 0.34 to 0.50 times the consumed scale. After setNextScale(2), a
			// roll of 0.5 gives (0.34 + 0.08) * 2 = 0.84.
			this.baseScale = (0.34F + this.field_187136_p.nextFloat() * 0.16F) * consumeNextScale();
			this.field_70544_f = baseScale * 0.78F;
			this.func_187115_a(0.24F, 0.24F);
			// The life is 6, 7 or 8 ticks. It is also the divisor for life in func_189213_a, so it
			// must stay above zero.
			this.field_70547_e = 6 + this.field_187136_p.nextInt(3);
			this.field_70545_g = 0.0F;
			this.field_190017_n = false;
			// Only 4% of the spawn velocity is kept, so the ring stays close to where it spawned.
			this.field_187129_i = vx * 0.04;
			this.field_187130_j = vy * 0.04;
			this.field_187131_k = vz * 0.04;
			// The starting angle is random in [0, 2π). rotSpeed, in [-0.04, 0.04), is added to it
			// on every tick.
			this.field_190014_F = this.field_187136_p.nextFloat() * (float) Math.PI * 2.0F;
			this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5F) * 0.08F;
			this.func_70538_b(1.0F, 0.48F + this.field_187136_p.nextFloat() * 0.16F, 0.05F);
			this.func_82338_g(0.66F);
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
			// The reshaping is skipped once field_187133_m is set by super.
			if (!this.field_187133_m) {
				float life = (float)this.field_70546_d / (float)this.field_70547_e;
				// The angle from before this tick's step is kept in field_190015_G, so the two
				// fields always differ by exactly one rotSpeed.
				this.field_190015_G = this.field_190014_F;
				this.field_190014_F += this.rotSpeed;
				// A drag of 0.82 per tick leaves about 37% of the starting velocity after 5 ticks
				// (0.82^5 ≈ 0.37).
				this.field_187129_i *= 0.82;
				this.field_187130_j *= 0.82;
				this.field_187131_k *= 0.82;
				// At age 3 of a 6-tick life, life is 0.5 and the factor is 0.78 + 0.525 = 1.305
				// times baseScale.
				this.field_70544_f = baseScale * (0.78F + life * 1.05F);
				// The value is 0.66 at birth and 0.33 at half life, and the clamp holds it within
				// [0, 1].
				this.func_82338_g(MathHelper.func_76131_a(0.66F * (1.0F - life), 0.0F, 1.0F));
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
			// Spawn speeds are passed through unchanged; the damping is applied in the
			// constructor.
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}
}
