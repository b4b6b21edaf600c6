/*
 * Registers a small, fast-fading flame particle for the Destroyer flame and animates it on the
 * client. The registry handler names the type, and the client handler installs a factory that
 * builds each CustomParticle from the sprite set. A caller may call setNextScale on the same
 * thread just before spawning to size the next particle, and the constructor consumes and resets
 * that value. Faster spawn velocities give slightly larger flames. Each tick damps their motion
 * while adding a small upward push, slows their spin, grows them and fades them out.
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
public class DestroyerFlameSmallFlameParticle {

	public static final BasicParticleType particle = new BasicParticleType(false);
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1f;
		}
	};

	public static void setNextScale(float scale) {
		// Clamps to 0.05..1.8, a lower floor and ceiling than the smoke and sheet particles use.
		NEXT_SCALE.set(Math.max(0.05f, Math.min(1.8f, scale)));
	}

	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		// Resetting to 1 keeps the scale from leaking into the next flame spawned on this thread.
		NEXT_SCALE.set(1f);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("destroyer_flame_small_flame"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, spriteSet -> new CustomParticleFactory(spriteSet));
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
			this.birthScale = consumeNextScale();
			// Speed factor is 2.1 × the velocity length, capped at 1.4. A speed of 0.3 gives 0.63,
			// and speeds from about 0.67 upward give 1.4.
			float speedScale = Math.min(1.4f, (float) Math.sqrt(vx * vx + vy * vy + vz * vz) * 2.1f);
			// Base size is 0.105..0.21 × birthScale, enlarged by up to 25.2% for fast spawns; a
			// speed factor of 0.63 multiplies it by 1.1134.
			this.baseScale = (0.105f + this.field_187136_p.nextFloat() * 0.105f) * this.birthScale * (1f + speedScale * 0.18f);
			this.field_70544_f = this.baseScale * 0.45f;
			this.func_187115_a(0.11f, 0.16f);
			// Lifetime of 9 to 14 ticks.
			this.field_70547_e = 9 + this.field_187136_p.nextInt(6);
			this.field_70545_g = -0.012f;
			this.field_190017_n = false;
			// Keeps 74% of the horizontal and 70% of the vertical spawn speed, plus 0.018 upward.
			this.field_187129_i = vx * 0.74;
			this.field_187130_j = vy * 0.70 + 0.018;
			this.field_187131_k = vz * 0.74;
			this.field_190014_F = this.field_187136_p.nextFloat() * 6.2831855F;
			// Spin per tick lies between -0.09 and 0.09 radians.
			this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5f) * 0.18f;
			// Red is 1, green is 0.34..0.66 and blue is 0.015.
			this.func_70538_b(1f, 0.34f + this.field_187136_p.nextFloat() * 0.32f, 0.015f);
			this.func_217566_b(spriteSet);
		}

		@Override
		public int func_189214_a(float partialTick) {
			// Returns the same light value for every partialTick.
			return 15728880;
		}

		@Override
		public IParticleRenderType func_217558_b() {
			return IParticleRenderType.field_217604_d;
		}

		@Override
		public void func_189213_a() {
			super.func_189213_a();
			if (!this.field_187133_m) {
				float life = (float) this.field_70546_d / this.field_70547_e;
				// Smoothstep fade used for alpha below: 1 at birth, 0.5 at half life and 0 at the
				// end.
				float fade = 1f - life * life * (3f - 2f * life);
				this.field_190015_G = this.field_190014_F;
				// Spin slows with age, falling to 65% of rotSpeed at the end of life.
				this.field_190014_F += this.rotSpeed * (1f - life * 0.35f);
				this.field_187129_i *= 0.86;
				// Vertical speed is damped by 0.84 and then nudged up by 0.004 each tick. On its
				// own, this recurrence settles toward 0.025.
				this.field_187130_j = this.field_187130_j * 0.84 + 0.004;
				this.field_187131_k *= 0.86;
				// Size grows from 0.45 × baseScale, and the growth term caps birthScale at 1.2.
				// The end size is 0.87 × baseScale for birthScale 1 and at most 0.954 × baseScale.
				this.field_70544_f = this.baseScale * (0.45f + life * 0.42f * Math.min(this.birthScale, 1.2f));
				// Peak alpha is 0.96, falling to 0.48 at half life.
				this.func_82338_g(0.96f * fade);
				this.func_217566_b(this.spriteSet);
			}
		}
	}

	/**
	 * Factory that ignores typeIn and builds each small flame from the stored sprite set at the
	 * given position and velocity.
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
