/*
 * Registers a client-side haze particle that drifts upward, slows, spins slowly and widens while
 * fading, with an optional per-spawn size multiplier. A caller sets that multiplier through
 * setNextScale before spawning. The constructor reads it through consumeNextScale, which resets it
 * to 1, so it applies only to the first particle built afterwards on the same thread. The type is
 * registered on the MOD bus, and on the client the factory builds one CustomParticle per spawn
 * with the shared sprite set.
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
public class StaticForceIonHazeParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);

	// Scale applied to the next particle spawned on this thread, reset after use
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1.0f;
		}
	};

	public static void setNextScale(float scale) {
		// Clamps to 0.08 to 4.0: a value of 10 is stored as 4.0, and 0 as 0.08.
		NEXT_SCALE.set(MathHelper.func_76131_a(scale, 0.08f, 4.0f));
	}

	/**
	 * Read-and-reset, so a value set once never carries over to later spawns.
	 */
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1.0f);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("static_force_ion_haze"));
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
		private final float rotSpeed;

		private CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// A random 0.15 to 0.33 times the consumed multiplier; a particle spawned without
			// setNextScale gets 1.
			this.baseScale = (0.15f + this.field_187136_p.nextFloat() * 0.18f) * consumeNextScale();
			this.field_70544_f = this.baseScale * 0.5f;
			// Lives 16 to 25 ticks.
			this.field_70547_e = 16 + this.field_187136_p.nextInt(10);
			this.field_70545_g = -0.006f;
			this.field_190017_n = false;
			// Keeps 48% of the spawn speed, plus a small upward push of 0.005 on the vertical
			// part.
			this.field_187129_i = vx * 0.48d;
			this.field_187130_j = vy * 0.48d + 0.005d;
			this.field_187131_k = vz * 0.48d;
			this.field_190014_F = this.field_187136_p.nextFloat() * 6.2831855f;
			this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5f) * 0.04f;
			func_70538_b(0.28f, 0.56f + this.field_187136_p.nextFloat() * 0.12f, 0.86f + this.field_187136_p.nextFloat() * 0.10f);
			func_82338_g(0.32f);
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
				// Keeps last tick's angle next to the advanced one.
				this.field_190015_G = this.field_190014_F;
				this.field_190014_F += this.rotSpeed;
				this.field_187129_i *= 0.92d;
				// Vertical speed loses 10% and gains 0.0018 each tick; this step alone settles at
				// 0.018 upward, since 0.018 × 0.9 + 0.0018 = 0.018.
				this.field_187130_j = this.field_187130_j * 0.90d + 0.0018d;
				this.field_187131_k *= 0.92d;
				// Widens from 0.5 to 1.22 times baseScale over the lifetime.
				this.field_70544_f = this.baseScale * (0.5f + life * 0.72f);
				// Worked fade: halfway through, life 0.5 gives a fade of 0.5 and an alpha of 0.16.
				func_82338_g(0.32f * fade);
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
