/*
 * Registers an ember particle type and creates small orange embers that fall under gravity while
 * they shrink and fade. A caller may call setNextScale just before spawning to size the next ember
 * built on the same thread. The constructor consumes that value and resets it to 1, so the setting
 * applies to one particle only. Ember size also grows with spawn speed. Each tick lets the
 * superclass move and age the particle, then damps, shrinks and fades it and re-selects the sprite
 * frame.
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
public class FireStyleEmberParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
	// Scale for the next particle spawned on this thread; reset after each use
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1.0F;
		}
	};

	public static void setNextScale(float scale) {
		// The scale is clamped to 0.05..2.20, so 3.0 is stored as 2.20. The value waits until the
		// next ember constructor on this thread reads it; if no ember is built, it stays for a
		// later one.
		NEXT_SCALE.set(Math.max(0.05F, Math.min(2.20F, scale)));
	}

	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get().floatValue();
		NEXT_SCALE.set(1.0F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("fire_style_ember"));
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
			return new FireStyleEmberParticle.CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		private final float baseScale;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			float birthScale = FireStyleEmberParticle.consumeNextScale();
			// The speed term is capped at 1.30. For example, speed 0.25 gives 0.5 and raises the
			// size by 11%; the cap allows at most about 28.6%.
			float speedScale = Math.min(1.30F, (float) Math.sqrt(vx * vx + vy * vy + vz * vz) * 2.0F);
			// The base size is 0.045 to 0.09 before the birth and speed factors are applied.
			this.baseScale = (0.045F + this.field_187136_p.nextFloat() * 0.045F) * birthScale * (1.0F + speedScale * 0.22F);
			this.field_70544_f = this.baseScale;
			this.func_187115_a(0.08F, 0.08F);
			// The lifetime is 15 to 26 ticks.
			this.field_70547_e = 15 + this.field_187136_p.nextInt(12);
			// Gravity pulls the ember down each tick, while 0.018 is added upward to the spawn
			// velocity for an early lift.
			this.field_70545_g = 0.026F;
			this.field_190017_n = false;
			this.field_187129_i = vx;
			this.field_187130_j = vy + 0.018D;
			this.field_187131_k = vz;
			// The color is red-orange: full red, green from 0.56 to 0.84, and low blue.
			this.func_70538_b(1.0F, 0.56F + this.field_187136_p.nextFloat() * 0.28F, 0.08F);
			this.func_217568_a(spriteSet);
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
			// The superclass moves, ages and may expire the particle; the code below runs only
			// while the particle is still alive.
			super.func_189213_a();
			if (!this.field_187133_m) {
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				// Only horizontal motion is damped, which leaves vertical speed to gravity.
				this.field_187129_i *= 0.95D;
				this.field_187131_k *= 0.95D;
				// The ember shrinks to 58% of its base size by the end, and alpha falls linearly
				// to 0. The sprite frame is chosen from the age on every tick.
				this.field_70544_f = this.baseScale * (1.0F - life * 0.42F);
				this.func_82338_g(1.0F - life);
				this.func_217566_b(this.spriteSet);
			}
		}
	}
}
