/*
 * Registers the lightning_flash particle type and, on the client, binds a factory that makes one
 * short sprite particle per spawn. A caller may call setNextScale just before a spawn on the same
 * thread. The next CustomParticle built on that thread reads that scale and resets it to 1. Each
 * tick the particle works out life as field_70546_d over field_70547_e, then sets its size from
 * flashScale, its alpha from flashAlpha, its colour and its sprite frame.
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
public class LightningFlashParticle {
	/**
	 * The same instance is named in registerParticleType and then bound to the factory in
	 * registerParticle.
	 */
	public static final BasicParticleType particle = new BasicParticleType(false);
	// Scale for the next particle created on this thread; reset to 1 once used
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1F;
		}
	};

	/**
	 * The value is clamped to 0.08..5.5 before it is stored, so 10 becomes 5.5 and 0 becomes 0.08.
	 * It waits until the next CustomParticle is constructed on this thread.
	 */
	public static void setNextScale(float scale) {
		NEXT_SCALE.set(Math.max(0.08F, Math.min(5.5F, scale)));
	}

	/**
	 * Returns the pending scale, or 1 if none was set, and resets it, so one setNextScale call
	 * affects only one particle.
	 */
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("lightning_flash"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		Minecraft.func_71410_x().field_71452_i.func_215234_a((ParticleType<BasicParticleType>) particle, spriteSet -> new CustomParticleFactory(spriteSet));
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
		private final IAnimatedSprite spriteSet;

		private CustomParticleFactory(IAnimatedSprite spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		private final float maxScale;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// maxScale is a random base in [0.34, 0.50) times the consumed scale, so after
			// setNextScale(2) it lies in [0.68, 1.0).
			this.maxScale = (0.34F + this.field_187136_p.nextFloat() * 0.16F) * consumeNextScale();
			// Starting at 24% of maxScale matches flashScale(0), so the first tick does not make
			// the size jump.
			this.field_70544_f = this.maxScale * 0.24F;
			// nextInt(3) yields 0..2, so field_70547_e is 4, 5 or 6.
			this.field_70547_e = 4 + this.field_187136_p.nextInt(3);
			this.field_70545_g = 0F;
			this.field_190017_n = false;
			// The incoming velocity is cut to 2%, so a component of 1 becomes 0.02.
			this.field_187129_i = vx * 0.02;
			this.field_187130_j = vy * 0.02;
			this.field_187131_k = vz * 0.02;
			this.func_70538_b(0.90F, 0.98F, 1F);
			this.func_82338_g(1F);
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
				// For example, with field_70547_e 5 and field_70546_d 2, life is 0.4.
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				this.field_70544_f = this.maxScale * flashScale(life);
				this.func_82338_g(flashAlpha(life));
				// The colour moves from (0.78, 0.90, 1) at life 0 toward (0.90, 0.95, 1) at life
				// 1.
				this.func_70538_b(0.78F + life * 0.12F, 0.90F + life * 0.05F, 1F);
				this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}

		/**
		 * The size grows linearly from 0.24 to 1 over the first 18% of life, then shrinks
		 * quadratically to 0.36 at life 1. At life 0.59, shrink is 0.5 and the result is 0.84.
		 */
		private static float flashScale(float life) {
			if (life < 0.18F) {
				return 0.24F + (life / 0.18F) * 0.76F;
			}
			// The clamp caps shrink at 1, so the result never falls below 0.36, even if life
			// passes 1.
			float shrink = MathHelper.func_76131_a((life - 0.18F) / 0.82F, 0F, 1F);
			return 1F - shrink * shrink * 0.64F;
		}

		/**
		 * Alpha stays fully opaque until life 0.28, then becomes 1 minus the square of the
		 * fraction of the remaining span. At life 0.64 that fraction is 0.5 and alpha is 0.75.
		 */
		private static float flashAlpha(float life) {
			if (life < 0.28F) {
				return 1F;
			}
			float fade = MathHelper.func_76131_a((life - 0.28F) / 0.72F, 0F, 1F);
			return 1F - fade * fade;
		}
	}
}
