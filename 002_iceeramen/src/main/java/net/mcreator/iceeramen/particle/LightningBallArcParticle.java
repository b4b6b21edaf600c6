/*
 * Defines the particle type "lightning_ball_arc" and its client-side particle, registered and
 * built the same way as the other lightning particles: a registry event adds the type, and a
 * factory bound on the client creates one particle per spawn with its sprite set. A size
 * multiplier queued through setNextScale is consumed by the next constructor on that thread. The
 * particle's size also grows with its spawn speed, and it gets a warm yellow tint. Each update
 * damps its motion, spins it, grows it and fades it along a smoothstep curve.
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
public class LightningBallArcParticle {

	public static final BasicParticleType particle = new BasicParticleType(false);

	// Scale for the next particle spawned on this thread; reset to 1 once consumed.
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1.0F;
		}
	};

	/**
	 * Clamps the value into [0.08, 4], so 6 becomes 4. The value applies only to the next particle
	 * constructed on this thread.
	 */
	public static void setNextScale(float scale) {
		NEXT_SCALE.set(Math.max(0.08F, Math.min(4.0F, scale)));
	}

	/**
	 * Resetting to 1 on read stops one queued scale from leaking into later spawns.
	 */
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1.0F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("lightning_ball_arc"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		// Each factory holds the sprite set it was given and passes it to every particle it
		// creates.
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, spriteSet -> new CustomParticleFactory(spriteSet));
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		private final float baseScale;
		private final float rollSpeed;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			float scale = consumeNextScale();
			// The spawn speed is doubled and capped at 1.8, so a speed of 0.5 gives 1.0 and any
			// speed of 0.9 or more gives 1.8.
			float speedScale = Math.min(1.8f, (float) Math.sqrt(vx * vx + vy * vy + vz * vz) * 2.0f);
			// A random 0.24 to 0.44, times the queued scale, times up to 1.468 for fast spawns;
			// for example, 0.3 × 1 × (1 + 1.0 × 0.26) = 0.378.
			this.baseScale = (0.24f + this.field_187136_p.nextFloat() * 0.20f) * scale * (1.0f + speedScale * 0.26f);
			// Starting at 85% of baseScale matches the 0.85 factor the update applies at life 0.
			this.field_70544_f = this.baseScale * 0.85f;
			// Picks a value between 6 and 10, because nextInt(5) adds 0 to 4.
			this.field_70547_e = 6 + this.field_187136_p.nextInt(5);
			this.field_70545_g = 0.0f;
			this.field_190017_n = false;
			// Only 78% of the spawn velocity is kept. speedScale above has already read the full
			// value.
			this.field_187129_i = vx * 0.78;
			this.field_187130_j = vy * 0.78;
			this.field_187131_k = vz * 0.78;
			this.field_190014_F = this.field_187136_p.nextFloat() * 6.2831855f;
			// Draws a random spin step between -0.45 and +0.45, added to the angle on every
			// update.
			this.rollSpeed = (this.field_187136_p.nextFloat() - 0.5f) * 0.90f;
			this.func_70538_b(1.0f, 0.92f + this.field_187136_p.nextFloat() * 0.08f, 0.48f + this.field_187136_p.nextFloat() * 0.24f);
			this.func_82338_g(1.0f);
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
				// fade is 1 minus the smoothstep of life: life 0.25 gives about 0.84, and life 1
				// gives 0.
				float life = (float) this.field_70546_d / this.field_70547_e;
				float fade = 1.0f - life * life * (3.0f - 2.0f * life);
				this.field_190015_G = this.field_190014_F;
				this.field_190014_F += this.rollSpeed;
				// Stronger damping than the arc particle: 0.1 falls to about 0.031 after three
				// updates.
				this.field_187129_i *= 0.68;
				this.field_187130_j *= 0.68;
				this.field_187131_k *= 0.68;
				// The size grows from 0.85 to 1.13 times baseScale, while alpha follows fade
				// starting from full.
				this.field_70544_f = this.baseScale * (0.85f + life * 0.28f);
				this.func_82338_g(fade);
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
