/*
 * Registers a bright flame-sheet particle for the Destroyer flame and animates its drift, spin,
 * growth and fade on the client. The registry handler names the type, and the client handler gives
 * the particle engine a factory that builds each CustomParticle from the sprite set. A caller may
 * set the next particle's size with setNextScale on the same thread before spawning it, and the
 * constructor reads and resets that value. Faster spawn velocities make a sheet slightly larger.
 * Each tick damps the sheet's motion, rotates it, widens it and fades it along a smoothstep curve.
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
public class DestroyerFlameSheetParticle {

	public static final BasicParticleType particle = new BasicParticleType(false);
	/**
	 * Pending scale for the next particle built on this thread, or 1 when none was set.
	 */
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1f;
		}
	};

	public static void setNextScale(float scale) {
		// Clamps to 0.08..2.2, a lower ceiling than the smoke particle allows.
		NEXT_SCALE.set(Math.max(0.08f, Math.min(2.2f, scale)));
	}

	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		// Resetting here makes one setNextScale call apply to a single particle only.
		NEXT_SCALE.set(1f);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("destroyer_flame_sheet"));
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
			// Speed factor is 1.7 × the velocity length, capped at 1.5. A speed of 0.5 gives 0.85,
			// and any speed from about 0.88 upward gives 1.5.
			float speedScale = Math.min(1.5f, (float) Math.sqrt(vx * vx + vy * vy + vz * vz) * 1.7f);
			// The speed factor enlarges the sheet by up to 24%. With speed 0.5 and birthScale 1,
			// the base is (0.28..0.50) × 1.136.
			this.baseScale = (0.28f + this.field_187136_p.nextFloat() * 0.22f) * this.birthScale * (1f + speedScale * 0.16f);
			this.field_70544_f = this.baseScale * 0.58f;
			this.func_187115_a(0.28f, 0.46f);
			// Lifetime of 13 to 20 ticks.
			this.field_70547_e = 13 + this.field_187136_p.nextInt(8);
			this.field_70545_g = -0.02f;
			this.field_190017_n = false;
			// Keeps 72% of the spawn velocity, plus 0.035 on y.
			this.field_187129_i = vx * 0.72;
			this.field_187130_j = vy * 0.72 + 0.035;
			this.field_187131_k = vz * 0.72;
			// Random starting angle of up to a full turn, with spin between -0.045 and 0.045
			// radians per tick.
			this.field_190014_F = this.field_187136_p.nextFloat() * 6.2831855F;
			this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5f) * 0.09f;
			// Red is 1, green is 0.32..0.56 and blue is 0.02.
			this.func_70538_b(1f, 0.32f + this.field_187136_p.nextFloat() * 0.24f, 0.02f);
			this.func_217566_b(spriteSet);
		}

		@Override
		public int func_189214_a(float partialTick) {
			// Returns the same light value for every partialTick, unlike the smoke particle, which
			// keeps the base lighting.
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
				// Saves the previous angle before advancing it so rendering can interpolate the
				// spin.
				this.field_190015_G = this.field_190014_F;
				this.field_190014_F += this.rotSpeed;
				// Horizontal speed is damped by 0.84 per tick and vertical speed by 0.86.
				this.field_187129_i *= 0.84;
				this.field_187130_j *= 0.86;
				this.field_187131_k *= 0.84;
				// Size grows from 0.58 × baseScale, and the growth term caps birthScale at 1.45.
				// At the end of life, birthScale 1 gives 1.08 × baseScale, and the maximum is
				// 1.305 × baseScale.
				this.field_70544_f = this.baseScale * (0.58f + life * 0.50f * Math.min(this.birthScale, 1.45f));
				// Alpha is 0.94 × (1 − smoothstep(life)): 0.94 at birth, 0.47 at half life and 0
				// at the end.
				this.func_82338_g(0.94f * (1f - life * life * (3f - 2f * life)));
				this.func_217566_b(this.spriteSet);
			}
		}
	}

	/**
	 * Factory that ignores typeIn and builds each sheet from the stored sprite set at the given
	 * position and velocity.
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
