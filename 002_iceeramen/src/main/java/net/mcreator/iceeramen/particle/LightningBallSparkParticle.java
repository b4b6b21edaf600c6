/*
 * Registers the lightning_ball_spark particle type and, on the client, a factory for small sparks.
 * A spark's size depends both on a per-spawn scale and on how fast it was launched. setNextScale
 * leaves a clamped scale for this thread, and the next spark built there consumes it and resets it
 * to 1. The constructor keeps the full spawn velocity plus a small lift. Each tick damps that
 * velocity, shrinks the spark and fades it along a smoothstep curve.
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
public class LightningBallSparkParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
	// Scale for the next particle created on this thread; reset to 1 once used
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1F;
		}
	};

	/**
	 * The value is clamped to 0.05..3, so 5 becomes 3 and 0 becomes 0.05.
	 */
	public static void setNextScale(float scale) {
		NEXT_SCALE.set(Math.max(0.05F, Math.min(3F, scale)));
	}

	/**
	 * Returns the pending scale, or 1 if none was set, and resets it so it does not carry over to
	 * later sparks.
	 */
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("lightning_ball_spark"));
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
		private final float baseScale;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			float scale = consumeNextScale();
			// The launch speed is multiplied by 2.4 and capped at 2.1, and the cap is reached at
			// speed 0.875. A speed of 0.5 gives 1.2, so the size factor below is 1 + 1.2 × 0.42 =
			// 1.504.
			float speedScale = Math.min(2.1F, (float) Math.sqrt(vx * vx + vy * vy + vz * vz) * 2.4F);
			// baseScale is in [0.07, 0.145) times the consumed scale times the speed factor, which
			// is at most 1 + 2.1 × 0.42 = 1.882.
			this.baseScale = (0.07F + this.field_187136_p.nextFloat() * 0.075F) * scale * (1F + speedScale * 0.42F);
			this.field_70544_f = this.baseScale;
			this.func_187115_a(0.08F, 0.08F);
			// nextInt(7) yields 0..6, so field_70547_e is 9 to 15.
			this.field_70547_e = 9 + this.field_187136_p.nextInt(7);
			this.field_70545_g = 0.012F;
			this.field_190017_n = false;
			// Unlike the other lightning particles, the spark keeps the full spawn velocity. Only
			// 0.016 is added upward.
			this.field_187129_i = vx;
			this.field_187130_j = vy + 0.016;
			this.field_187131_k = vz;
			this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2F);
			this.func_70538_b(1F, 0.94F + this.field_187136_p.nextFloat() * 0.06F, 0.58F + this.field_187136_p.nextFloat() * 0.20F);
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
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				// This is a smoothstep falloff: fade is 1 at life 0, 0.5 at life 0.5 and 0 at life
				// 1.
				float fade = 1F - life * life * (3F - 2F * life);
				// After the super tick, horizontal velocity keeps 90% each tick and vertical keeps
				// 86%.
				this.field_187129_i *= 0.90;
				this.field_187130_j *= 0.86;
				this.field_187131_k *= 0.90;
				// The size shrinks linearly from baseScale at life 0 to 42% of it at life 1.
				this.field_70544_f = this.baseScale * (1F - life * 0.58F);
				// Alpha is fade itself, so it goes from full opacity to 0 by life 1.
				this.func_82338_g(fade);
				this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}
	}
}
