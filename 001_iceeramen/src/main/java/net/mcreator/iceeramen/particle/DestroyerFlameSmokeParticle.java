/*
 * Registers a drifting smoke particle for the Destroyer flame and drives its motion, growth and
 * fade on the client. The registry handler names the particle type, and the client handler gives
 * the particle engine a factory that builds each CustomParticle from a sprite set. A caller can
 * size the next particle by calling setNextScale on the same thread just before spawning it. The
 * constructor reads that value and resets it, so one call affects at most the next particle built
 * on that thread. After construction, each tick slows the particle, grows it and fades it out.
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
public class DestroyerFlameSmokeParticle {

	public static final BasicParticleType particle = new BasicParticleType(false);
	/**
	 * Pending scale for each thread, defaulting to 1 so particles spawned without setNextScale
	 * keep their normal size.
	 */
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1f;
		}
	};

	public static void setNextScale(float scale) {
		// Clamps to 0.08..3.4, so 5 becomes 3.4 and 0 or any negative value becomes 0.08.
		NEXT_SCALE.set(Math.max(0.08f, Math.min(3.4f, scale)));
	}

	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		// Resetting after the read keeps the scale from carrying over to later particles.
		NEXT_SCALE.set(1f);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("destroyer_flame_smoke"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		// The particle engine calls this lambda with the sprite set for this type, and the
		// resulting factory keeps that set for every particle it builds.
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, spriteSet -> new CustomParticleFactory(spriteSet));
	}

	/**
	 * Client-side smoke particle whose size, tint and lifetime are rolled once in the constructor
	 * and then animated each tick.
	 */
	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {

		private final IAnimatedSprite spriteSet;
		private final float baseScale;
		private final float birthScale;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			this.birthScale = consumeNextScale();
			// With birthScale 1 the base ranges from 0.48 to 0.90, and a birthScale of 2 doubles
			// that range.
			this.baseScale = (0.48f + this.field_187136_p.nextFloat() * 0.42f) * this.birthScale;
			this.field_70544_f = this.baseScale * 0.46f;
			this.func_187115_a(0.50f, 0.74f);
			// Lifetime of 38 to 57 ticks.
			this.field_70547_e = 38 + this.field_187136_p.nextInt(20);
			this.field_70545_g = -0.006f;
			this.field_190017_n = false;
			// Spawn velocity is damped to 46% horizontally and 42% vertically, plus a 0.020 lift
			// on y.
			this.field_187129_i = vx * 0.46;
			this.field_187130_j = vy * 0.42 + 0.020;
			this.field_187131_k = vz * 0.46;
			float shade = 0.18f + this.field_187136_p.nextFloat() * 0.13f;
			// Warm, dark tint with shade in 0.18..0.31. Red is shade + 0.09, and green and blue
			// are smaller fractions of shade: shade 0.2 gives 0.29, 0.144, 0.104.
			this.func_70538_b(shade + 0.09f, shade * 0.72f, shade * 0.52f);
			this.func_82338_g(0.44f);
			this.func_217568_a(spriteSet);
		}

		@Override
		public IParticleRenderType func_217558_b() {
			return IParticleRenderType.field_217603_c;
		}

		@Override
		public void func_189213_a() {
			super.func_189213_a();
			// Only adjusts particles that the base tick leaves with field_187133_m unset.
			if (!this.field_187133_m) {
				float life = (float) this.field_70546_d / this.field_70547_e;
				this.field_187129_i *= 0.93;
				this.field_187130_j *= 0.93;
				this.field_187131_k *= 0.93;
				// Size grows from 0.46 × baseScale, and the growth term caps birthScale at 1.85.
				// At the end of life, birthScale 1 gives 1.88 × baseScale, and any larger
				// birthScale gives at most 3.087 × baseScale.
				this.field_70544_f = this.baseScale * (0.46f + life * 1.42f * Math.min(this.birthScale, 1.85f));
				// Smoothstep fade: alpha is 0.44 at birth, 0.22 at half life and 0 at the end.
				this.func_82338_g(0.44f * (1f - life * life * (3f - 2f * life)));
				this.func_217566_b(this.spriteSet);
			}
		}
	}

	/**
	 * Factory handed to the particle engine. It ignores typeIn and builds a particle at the given
	 * position and velocity using the stored sprite set.
	 */
	@OnlyIn(Dist.CLIENT)
	private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {

		private final IAnimatedSprite spriteSet;

		private CustomParticleFactory(IAnimatedSprite spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}
}
