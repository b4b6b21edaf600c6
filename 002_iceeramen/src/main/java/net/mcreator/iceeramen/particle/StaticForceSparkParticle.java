/*
 * Registers a client-side spark particle that flies off at its full spawn speed, slows sharply,
 * spins fast and shrinks while fading out. Its size depends on two things. One is a per-spawn
 * multiplier set through setNextScale, which the constructor consumes on the same thread and
 * resets to 1. The other is how fast the spark was launched. The client factory builds one
 * CustomParticle per spawn with the shared sprite set, and after each base tick the spark updates
 * damping, spin, size, alpha and frame unless removed.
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
public class StaticForceSparkParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);

	// Scale applied to the next particle spawned on this thread, reset after use
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1.0f;
		}
	};

	public static void setNextScale(float scale) {
		// Clamped to 0.05 to 3.0.
		NEXT_SCALE.set(MathHelper.func_76131_a(scale, 0.05f, 3.0f));
	}

	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1.0f);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("static_force_spark"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, CustomParticleFactory::new);
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		private final float baseScale;
		private final float rollSpeed;

		private CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// Faster sparks are drawn slightly larger
			float speedScale = Math.min(1.8f, (float) Math.sqrt(vx * vx + vy * vy + vz * vz) * 2.6f);
			// With speedScale 1.3 the factor is 1.364, and at the cap it is 1.504, applied on top
			// of a random 0.05 to 0.105 base.
			this.baseScale = (0.05f + this.field_187136_p.nextFloat() * 0.055f) * consumeNextScale() * (1.0f + speedScale * 0.28f);
			this.field_70544_f = this.baseScale;
			// Lives 8 to 14 ticks.
			this.field_70547_e = 8 + this.field_187136_p.nextInt(7);
			// A positive gravity value, unlike the negative one the haze particle uses.
			this.field_70545_g = 0.012f;
			this.field_190017_n = false;
			// The spawn speed is used as given, with no scaling.
			this.field_187129_i = vx;
			this.field_187130_j = vy;
			this.field_187131_k = vz;
			this.field_190014_F = this.field_187136_p.nextFloat() * 6.2831855f;
			// Spin per tick lies between -0.19 and 0.19, much faster than the other particles
			// here.
			this.rollSpeed = (this.field_187136_p.nextFloat() - 0.5f) * 0.38f;
			func_70538_b(0.80f, 0.94f, 1.00f);
			func_82338_g(1.0f);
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
				this.field_190015_G = this.field_190014_F;
				this.field_190014_F += this.rollSpeed;
				// Horizontal speed keeps 88% and vertical speed keeps 84% per tick, on top of
				// whatever the base tick does.
				this.field_187129_i *= 0.88d;
				this.field_187130_j *= 0.84d;
				this.field_187131_k *= 0.88d;
				// Shrinks from the full baseScale to 42% of it by the end of life.
				this.field_70544_f = this.baseScale * (1.0f - life * 0.58f);
				// Alpha is the fade alone, so it starts from 1.
				func_82338_g(fade);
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
