/*
 * Registers a client-side pressure-ring particle that barely drifts, holds a fixed random angle
 * and expands quickly while fading over 8 to 11 ticks. Its size multiplier comes from
 * setNextScale. The constructor reads it once through consumeNextScale and resets it to 1, so it
 * only affects the next particle built on that thread. The factory registered on the client
 * creates one CustomParticle per spawn with the shared sprite set. Each tick after the base tick,
 * it updates size, alpha and sprite frame from age unless the particle was removed.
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
public class StaticForcePressureRingParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);

	// Scale applied to the next particle spawned on this thread, reset after use
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1.0f;
		}
	};

	public static void setNextScale(float scale) {
		// Clamped to 0.10 to 7.0, the widest range among these particles; e.g. 9 becomes 7.0.
		NEXT_SCALE.set(MathHelper.func_76131_a(scale, 0.10f, 7.0f));
	}

	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		// Reset before returning, so the multiplier is used up by exactly one particle.
		NEXT_SCALE.set(1.0f);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("static_force_pressure_ring"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, CustomParticleFactory::new);
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		private final float maxScale;

		private CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// A random 0.48 to 0.70 times the consumed multiplier.
			this.maxScale = (0.48f + this.field_187136_p.nextFloat() * 0.22f) * consumeNextScale();
			this.field_70544_f = this.maxScale * 0.16f;
			this.field_70547_e = 8 + this.field_187136_p.nextInt(4);
			this.field_70545_g = 0.0f;
			this.field_190017_n = false;
			// Only 2% of the spawn speed is kept, e.g. a speed of 0.5 becomes 0.01.
			this.field_187129_i = vx * 0.02d;
			this.field_187130_j = vy * 0.02d;
			this.field_187131_k = vz * 0.02d;
			// The angle is set once here, and this class's tick never changes it.
			this.field_190014_F = this.field_187136_p.nextFloat() * 6.2831855f;
			func_70538_b(0.42f, 0.82f, 1.00f);
			func_82338_g(0.74f);
			func_217566_b(spriteSet);
		}

		@Override
		public int func_189214_a(float partialTick) {
			return 15728880;
		}

		public IParticleRenderType func_217558_b() {
			return IParticleRenderType.field_217603_c;
		}

		@Override
		public void func_189213_a() {
			super.func_189213_a();
			if (!this.field_187133_m) {
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				// Smoothstep fade-out over the particle's lifetime
				float fade = 1.0f - life * life * (3.0f - 2.0f * life);
				// Expands from 0.16 to 1.18 times maxScale; with maxScale 0.59 it starts near
				// 0.094 and ends near 0.70.
				this.field_70544_f = this.maxScale * (0.16f + life * 1.02f);
				// At life 0.25 the fade is about 0.844, so the alpha is about 0.62.
				func_82338_g(0.74f * fade);
				func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
		private final IAnimatedSprite spriteSet;

		private CustomParticleFactory(IAnimatedSprite spriteSet) {
			this.spriteSet = spriteSet;
		}

		public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}
}
