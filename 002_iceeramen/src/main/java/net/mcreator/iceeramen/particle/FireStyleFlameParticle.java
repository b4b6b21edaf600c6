/*
 * Registers a flame particle type and creates rising flame puffs that spin, grow and fade. A
 * caller may call setNextScale to set a per-thread size for the next flame built on that thread;
 * the constructor consumes the value and resets it to 1. The constructor combines that birth scale
 * with a random size and the spawn speed. Each tick lets the superclass move and age the particle,
 * then spins it, damps its motion, grows it with a cap tied to birth scale, fades it and selects
 * the sprite frame by age.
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
public class FireStyleFlameParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
	// Scale for the next particle spawned on this thread; reset after each use
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1.0F;
		}
	};

	public static void setNextScale(float scale) {
		// The scale is clamped to 0.05..2.40, and the stored value is read and reset by the next
		// flame constructor on this thread.
		NEXT_SCALE.set(Math.max(0.05F, Math.min(2.40F, scale)));
	}

	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get().floatValue();
		NEXT_SCALE.set(1.0F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("fire_style_flame"));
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
			return new FireStyleFlameParticle.CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		private final float baseScale;
		private final float birthScale;
		private final float rotSpeed;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			this.birthScale = FireStyleFlameParticle.consumeNextScale();
			// The speed term is capped at 1.45, so the speed factor is at most about 1.41. For
			// example, speed 0.2 gives 0.45 and a factor of about 1.13.
			float speedScale = Math.min(1.45F, (float) Math.sqrt(vx * vx + vy * vy + vz * vz) * 2.25F);
			this.baseScale = (0.18F + this.field_187136_p.nextFloat() * 0.12F) * this.birthScale * (1.0F + speedScale * 0.28F);
			// The flame starts at 72% of its base size. The first tick sets the size to base times
			// the growth factor, so the puff widens at once.
			this.field_70544_f = this.baseScale * 0.72F;
			this.func_187115_a(0.22F, 0.22F);
			// The lifetime is 11 to 18 ticks.
			this.field_70547_e = 11 + this.field_187136_p.nextInt(8);
			// Negative gravity makes the flame drift upward, helped by the 0.008 lift added to its
			// vertical speed.
			this.field_70545_g = -0.012F;
			this.field_190017_n = false;
			this.field_187129_i = vx * 0.82D;
			this.field_187130_j = vy * 0.82D + 0.008D;
			this.field_187131_k = vz * 0.82D;
			this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2F);
			// The flame spins up to 0.09 radians per tick in either direction.
			this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5F) * 0.18F;
			this.func_70538_b(1.0F, 0.42F + this.field_187136_p.nextFloat() * 0.24F, 0.06F);
			this.func_217566_b(spriteSet);
		}

		// Full brightness
		@Override
		public int func_189214_a(float partialTick) {
			return 15728880;
		}

		public IParticleRenderType func_217558_b() {
			return IParticleRenderType.field_217604_d;
		}

		@Override
		public void func_189213_a() {
			super.func_189213_a();
			if (!this.field_187133_m) {
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				// The previous angle is copied before turning so that rendering can interpolate
				// the rotation between ticks.
				this.field_190015_G = this.field_190014_F;
				this.field_190014_F += this.rotSpeed;
				// Motion falls about 16% per tick, slightly faster vertically, so the puff slows
				// quickly after the burst.
				this.field_187129_i *= 0.84D;
				this.field_187130_j *= 0.83D;
				this.field_187131_k *= 0.84D;
				// Growth is capped by birth scale. A birth scale of 2.0 uses 1.45, ending near
				// 2.13 times the base size; a birth scale of 0.5 ends at 1.39 times.
				float constrainedGrowth = 1.0F + life * 0.78F * Math.min(this.birthScale, 1.45F);
				this.field_70544_f = this.baseScale * constrainedGrowth;
				// Alpha starts at 0.96 and falls as 1 minus life squared, for example 0.72 at half
				// life.
				this.func_82338_g(0.96F * (1.0F - life * life));
				this.func_217566_b(this.spriteSet);
			}
		}
	}
}
