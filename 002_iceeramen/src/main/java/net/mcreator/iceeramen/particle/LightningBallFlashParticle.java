/*
 * Defines the particle type "lightning_ball_flash" and its client-side particle, with a brief
 * flash that pops up in size and then shrinks and fades. As in the other lightning particles, the
 * type is registered on the registry event, and a factory bound on the client builds each particle
 * from its sprite set. The constructor consumes any scale queued through setNextScale and fixes
 * maxScale, and it keeps the particle nearly still. Each update maps life through flashScale and
 * flashAlpha, shifts the tint toward white, and picks the matching sprite frame.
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
public class LightningBallFlashParticle {

	public static final BasicParticleType particle = new BasicParticleType(false);

	// Scale for the next particle spawned on this thread; reset to 1 once consumed.
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1.0F;
		}
	};

	public static void setNextScale(float scale) {
		// Clamps the value into [0.08, 4]. It reaches only the next particle constructed on the
		// calling thread.
		NEXT_SCALE.set(Math.max(0.08F, Math.min(4.0F, scale)));
	}

	/**
	 * Resetting after the read means the next flash without a queued scale gets multiplier 1.
	 */
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1.0F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("lightning_ball_flash"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		// The factory built here passes its sprite set to every flash particle.
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, spriteSet -> new CustomParticleFactory(spriteSet));
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		private final float maxScale;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// The spawn speed is multiplied by 1.6 and capped at 1.5, so a speed of 0.5 gives 0.8
			// and 0.94 or more gives 1.5.
			float speedScale = Math.min(1.5f, (float) Math.sqrt(vx * vx + vy * vy + vz * vz) * 1.6f);
			// A random 0.72 to 1.0, times the queued scale, times up to 1.27 for fast spawns.
			// consumeNextScale is called inline, so the queued value is used once here.
			this.maxScale = (0.72f + this.field_187136_p.nextFloat() * 0.28f) * consumeNextScale() * (1.0f + speedScale * 0.18f);
			// 0.16 of maxScale equals flashScale(0), so the first frame matches the curve's start.
			this.field_70544_f = this.maxScale * 0.16f;
			this.func_187115_a(0.36f, 0.36f);
			// field_70547_e is 5 to 7, which makes this the shortest-lived of these particles.
			this.field_70547_e = 5 + this.field_187136_p.nextInt(3);
			this.field_70545_g = 0.0f;
			this.field_190017_n = false;
			// Only 1.8% of the spawn velocity is kept, and the update never damps it further.
			this.field_187129_i = vx * 0.018;
			this.field_187130_j = vy * 0.018;
			this.field_187131_k = vz * 0.018;
			this.func_70538_b(1.0f, 0.98f, 0.72f);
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
				float life = (float) this.field_70546_d / this.field_70547_e;
				this.field_70544_f = this.maxScale * flashScale(life);
				this.func_82338_g(flashAlpha(life));
				// The green channel rises from 0.94 to 1.0 and the blue from 0.58 to 0.86, so the
				// flash turns whiter as it ages.
				this.func_70538_b(1.0f, 0.94f + life * 0.06f, 0.58f + life * 0.28f);
				this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}

		/**
		 * Grows linearly from 0.16 to 1.10 over the first 16% of life, then shrinks quadratically
		 * to 0.28 at life 1. For example, life 0.58 gives shrink 0.5 and a result of 0.895.
		 */
		private static float flashScale(float life) {
			if (life < 0.16f) {
				return 0.16f + life / 0.16f * 0.94f;
			}
			// The clamp keeps shrink in [0, 1] even if life passes 1.
			float shrink = MathHelper.func_76131_a((life - 0.16f) / 0.84f, 0.0f, 1.0f);
			return 1.10f - shrink * shrink * 0.82f;
		}

		/**
		 * Alpha stays at full for the first 28% of life and then falls quadratically; for example,
		 * life 0.64 gives fade 0.5 and alpha 0.75.
		 */
		private static float flashAlpha(float life) {
			if (life < 0.28f) {
				return 1.0f;
			}
			float fade = MathHelper.func_76131_a((life - 0.28f) / 0.72f, 0.0f, 1.0f);
			return 1.0f - fade * fade;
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
