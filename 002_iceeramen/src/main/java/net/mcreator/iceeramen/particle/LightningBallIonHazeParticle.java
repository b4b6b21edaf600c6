/*
 * Defines the particle type "lightning_ball_ion_haze" and its client-side particle, a long-lived
 * glow that drifts upward. It is registered and built like the other lightning particles: the type
 * is added on the registry event, and a client factory hands each new particle its sprite set and
 * any scale queued by setNextScale. The particle starts invisible and small. Each update fades it
 * in, expands it, turns it slowly, damps its motion with a small upward push, and fades it out
 * along a smoothstep.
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
public class LightningBallIonHazeParticle {

	public static final BasicParticleType particle = new BasicParticleType(false);

	// Scale for the next particle spawned on this thread; reset to 1 once consumed.
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1.0F;
		}
	};

	/**
	 * Clamps the value into [0.08, 3.2], the tightest upper bound among these particles. It
	 * affects only the next particle constructed on this thread.
	 */
	public static void setNextScale(float scale) {
		NEXT_SCALE.set(Math.max(0.08F, Math.min(3.2F, scale)));
	}

	/**
	 * Reset to 1 after reading, so each queued scale is used once.
	 */
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1.0F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("lightning_ball_ion_haze"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		// Each factory keeps its sprite set and gives it to every haze particle it makes.
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, spriteSet -> new CustomParticleFactory(spriteSet));
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		private final float baseScale;
		private final float rotSpeed;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			float scale = consumeNextScale();
			// The base size is a random 0.34 to 0.64 times the queued scale; the update later
			// grows the size up to 1.27 times this value.
			this.baseScale = (0.34f + this.field_187136_p.nextFloat() * 0.30f) * scale;
			this.field_70544_f = this.baseScale * 0.22f;
			this.func_187115_a(0.28f, 0.28f);
			// field_70547_e is 20 to 31, which makes this the longest-lived of these particles.
			this.field_70547_e = 20 + this.field_187136_p.nextInt(12);
			this.field_70545_g = -0.004f;
			this.field_190017_n = false;
			this.field_187129_i = vx * 0.52;
			// Keeps 52% of the spawn velocity, plus an extra 0.006 upward.
			this.field_187130_j = vy * 0.52 + 0.006;
			this.field_187131_k = vz * 0.52;
			this.field_190014_F = this.field_187136_p.nextFloat() * 6.2831855f;
			// Draws a slow spin step between -0.03 and +0.03 per update.
			this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5f) * 0.06f;
			this.func_70538_b(1.0f, 0.92f + this.field_187136_p.nextFloat() * 0.08f, 0.58f + this.field_187136_p.nextFloat() * 0.22f);
			// Starting alpha at 0 lets fadeIn below ramp the haze in rather than pop it in.
			this.func_82338_g(0.0f);
			this.func_217566_b(spriteSet);
		}

		@Override
		public int func_189214_a(float partialTick) {
			return 15728880;
		}

		@Override
		public IParticleRenderType func_217558_b() {
			return IParticleRenderType.field_217603_c;
		}

		@Override
		public void func_189213_a() {
			super.func_189213_a();
			if (!this.field_187133_m) {
				float life = (float) this.field_70546_d / this.field_70547_e;
				// fadeIn reaches 1 at life 0.2. At life 0.1, alpha = 0.36 × 0.5 × 0.972 ≈ 0.175,
				// and at life 0.2 it is about 0.323.
				float fadeIn = Math.min(1.0f, life / 0.2f);
				float fadeOut = 1.0f - life * life * (3.0f - 2.0f * life);
				this.field_190015_G = this.field_190014_F;
				this.field_190014_F += this.rotSpeed;
				this.field_187129_i *= 0.91;
				// Damping by 0.90 plus 0.001 per update pulls the vertical component toward a
				// steady 0.01, whatever its starting value.
				this.field_187130_j = this.field_187130_j * 0.90 + 0.001;
				this.field_187131_k *= 0.91;
				// The size grows linearly from 0.22 to 1.27 times baseScale, continuing from the
				// 0.22 set in the constructor.
				this.field_70544_f = this.baseScale * (0.22f + life * 1.05f);
				this.func_82338_g(0.36f * fadeIn * fadeOut);
				this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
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
		public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}
}
