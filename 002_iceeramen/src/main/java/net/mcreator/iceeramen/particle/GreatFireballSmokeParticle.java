/*
 * Defines a warm, slowly rising smoke puff particle, registers it, and lets callers set the size
 * of the next puff through a per-thread pending scale. Registration runs on the mod event bus, and
 * on the client a factory is bound to the sprite set. The constructor reads the pending scale,
 * which resets it to 1, and keeps it for later. Each tick the puff slows, grows at a rate tied to
 * that scale, fades in quickly and then fades out, with its sprite frame chosen by age.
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
public class GreatFireballSmokeParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
	// Scale applied to the next particle spawned on this thread, reset after use
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1F;
		}
	};

	public static void setNextScale(float scale) {
		// Clamps to 0.08..3.2, so setNextScale(10) stores 3.2; the value is read once by the next
		// particle built on this thread.
		NEXT_SCALE.set(Math.max(0.08F, Math.min(3.2F, scale)));
	}

	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("great_fireball_smoke"));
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
		/**
		 * Kept apart from baseScale because the growth rate in the tick uses it again, capped at
		 * 1.7.
		 */
		private final float birthScale;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz,
				IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			this.birthScale = consumeNextScale();
			// Base size is 0.34..0.62 times the pending scale, e.g. 0.5 * 2 = 1.0.
			this.baseScale = (0.34F + this.field_187136_p.nextFloat() * 0.28F) * this.birthScale;
			this.field_70544_f = this.baseScale * 0.18F;
			this.func_187115_a(0.46F, 0.46F);
			// Lifetime is 34 to 51 ticks.
			this.field_70547_e = 34 + this.field_187136_p.nextInt(18);
			// Negative gravity makes the base tick push the puff slightly upward instead of
			// pulling it down.
			this.field_70545_g = -0.004F;
			this.field_190017_n = false;
			this.field_187129_i = vx * 0.48D;
			// The added 0.016 gives an upward drift even when the spawn has no vertical speed.
			this.field_187130_j = vy * 0.44D + 0.016D;
			this.field_187131_k = vz * 0.48D;
			float shade = 0.38F + this.field_187136_p.nextFloat() * 0.16F;
			// The red channel is offset and green and blue are scaled down for a brownish tint,
			// e.g. shade 0.5 gives (0.68, 0.37, 0.23).
			this.func_70538_b(shade + 0.18F, shade * 0.74F, shade * 0.46F);
			// Starts invisible and is faded in by the tick.
			this.func_82338_g(0F);
			this.func_217568_a(spriteSet);
		}

		public IParticleRenderType func_217558_b() {
			return IParticleRenderType.field_217603_c;
		}

		@Override
		public void func_189213_a() {
			super.func_189213_a();
			// Skipped once the base tick has removed the particle at the end of its lifetime.
			if (!this.field_187133_m) {
				float life = (float) this.field_70546_d / this.field_70547_e;
				this.field_187129_i *= 0.92D;
				this.field_187130_j *= 0.92D;
				this.field_187131_k *= 0.92D;
				// easeIn reaches 1 at 22% of life; at life 0.11 it is 0.5, and with easeOut about
				// 0.97 the alpha is about 0.16.
				float easeIn = Math.min(1F, life / 0.22F);
				float easeOut = 1F - (life * life * (3F - 2F * life));
				// Growth is capped by min(birthScale, 1.7): with birthScale 1 the final factor is
				// 0.18 + 1.24 = 1.42, and with 3 it is 0.18 + 2.108 = 2.288.
				this.field_70544_f = this.baseScale * (0.18F + life * 1.24F * Math.min(this.birthScale, 1.7F));
				// Peak opacity is 0.34, and it reaches 0 at the end of life.
				this.func_82338_g(0.34F * easeIn * easeOut);
				this.func_217567_a(spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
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
		public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z,
				double xSpeed, double ySpeed, double zSpeed) {
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
		}
	}
}
