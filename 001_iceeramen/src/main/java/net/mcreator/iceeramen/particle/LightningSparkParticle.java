/*
 * Registers a basic particle type under "lightning_spark" and, on the client, a factory that
 * builds sprite particles for it. A caller may call setNextScale just before spawning. The
 * particle constructor then reads that thread-local value once through consumeNextScale, so it
 * affects only the next particle built on the same thread. The constructor combines that scale
 * with a random base size and the spawn speed. Each tick, func_189213_a damps the motion, shrinks
 * the size, fades alpha along a smoothstep curve and picks the sprite frame from field_70546_d and
 * field_70547_e.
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
public class LightningSparkParticle {
	/**
	 * The same instance is registered by name in registerParticleType and bound to the factory in
	 * registerParticle, so both must use this one object.
	 */
	public static final BasicParticleType particle = new BasicParticleType(false);
	// Scale for the next particle spawned on this thread; reset to 1 once consumed.
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1.0F;
		}
	};

	/**
	 * Clamps to [0.05, 3.2] before storing: 5 becomes 3.2, and 0 or a negative becomes 0.05.
	 * Calling this twice before a spawn keeps only the second value.
	 */
	public static void setNextScale(float scale) {
		NEXT_SCALE.set(Math.max(0.05F, Math.min(3.2F, scale)));
	}

	/**
	 * Reading and resetting in one step keeps a scale set for one particle from carrying over to
	 * later spawns that set none.
	 */
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1.0F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("lightning_spark"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		// Binds the type to a lambda that wraps the supplied sprite set in a
		// CustomParticleFactory, through which every spawn of this type is built.
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, spriteSet -> new CustomParticleFactory(spriteSet));
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
		private final IAnimatedSprite spriteSet;

		private CustomParticleFactory(IAnimatedSprite spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle func_199234_a(BasicParticleType type, ClientWorld world, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new CustomParticle(world, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		private final float baseScale;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;

			// Read once per particle, so every particle of this type resets the pending scale
			// whether or not one was set.
			float scale = consumeNextScale();
			// The spawn speed is multiplied by 2.2 and capped at 1.8. For example, velocity (0.3,
			// 0.4, 0) has length 0.5, giving 1.1, so the size factor is 1 + 1.1 * 0.35 = 1.385.
			float speedScale = Math.min(1.8F, (float) Math.sqrt(vx * vx + vy * vy + vz * vz) * 2.2F);
			// Random base in [0.055, 0.13), times the pending scale and the speed factor. It is
			// kept so the tick shrink is measured from the spawn size.
			this.baseScale = (0.055F + this.field_187136_p.nextFloat() * 0.075F) * scale * (1.0F + speedScale * 0.35F);
			this.field_70544_f = this.baseScale;
			// Random value from 10 to 17 inclusive.
			this.field_70547_e = 10 + this.field_187136_p.nextInt(8);
			this.field_70545_g = 0.02F;
			this.field_190017_n = false;
			this.field_187129_i = vx;
			this.field_187130_j = vy;
			this.field_187131_k = vz;
			this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2F);

			this.func_70538_b(0.78F, 0.92F, 1.0F);
			this.func_82338_g(1.0F);
			this.func_217566_b(spriteSet);
		}

		// Full block and sky light.
		@Override
		public int func_189214_a(float partialTick) {
			return 240 << 16 | 240;
		}

		@Override
		public IParticleRenderType func_217558_b() {
			return IParticleRenderType.field_217604_d;
		}

		@Override
		public void func_189213_a() {
			super.func_189213_a();
			// The branch runs only while field_187133_m is false after the superclass tick. fade
			// is 1 minus smoothstep(life): life 0.25 gives 1 - 0.15625 = 0.84375, and life 0.5
			// gives 0.5.
			if (!this.field_187133_m) {
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				float fade = 1.0F - life * life * (3.0F - 2.0F * life);
				// Vertical speed decays faster (0.82 per tick) than horizontal speed (0.86 per
				// tick).
				this.field_187129_i *= 0.86D;
				this.field_187130_j *= 0.82D;
				this.field_187131_k *= 0.86D;
				// Shrinks linearly to 38% of baseScale as life reaches 1.
				this.field_70544_f = this.baseScale * (1.0F - life * 0.62F);
				this.func_82338_g(fade);
				this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}
	}
}
