/*
 * Registers a client-side spark particle type and a factory that builds small spinning sprites for
 * it. Both registration handlers run on the mod event bus and share the one static particle
 * object. A spark's size, lifetime, spin and tint are random and do not depend on its spawn speed.
 * Each update turns it by its own rotSpeed, cuts its velocity hard, grows it slightly, and sets
 * alpha from a short ramp-in times a linear fade, then picks the sprite frame.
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

/**
 * Client-side spark: small, short-lived, fast-spinning and quickly stopped.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class HyugaTenketsuSparkParticle {
	/**
	 * Alpha set by the constructor, and the upper bound of alpha in the update.
	 */
	private static final float MAX_ALPHA = 0.96F;

	public static final BasicParticleType particle = new BasicParticleType(false);

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("hyuga_tenketsu_spark"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		// Each sprite set gets its own CustomParticleFactory, which passes that set to every spark
		// it builds.
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, spriteSet -> new CustomParticleFactory(spriteSet));
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		private final float baseScale;
		private final float rotSpeed;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz,
				IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// 0.045..0.1, much smaller than the other particles in this package.
			this.baseScale = 0.045F + this.field_187136_p.nextFloat() * 0.055F;
			// The size until the first update rescales it.
			this.field_70544_f = this.baseScale;
			// Lifetime 8..13, so the life division never sees zero.
			this.field_70547_e = 8 + this.field_187136_p.nextInt(6);
			this.field_70545_g = 0F;
			this.field_190017_n = false;
			// The full spawn velocity is kept here and then cut to 72% on each update.
			this.field_187129_i = vx;
			this.field_187130_j = vy;
			this.field_187131_k = vz;
			// A random start angle in [0, 2π); each update advances it by rotSpeed.
			this.field_190014_F = this.field_187136_p.nextFloat() * 6.2831855F;
			// Up to ±0.31 of rotation per update.
			this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5F) * 0.62F;
			// Tint varies per spark: the first two channels fall in 0.68..0.80 and 0.92..0.98, and
			// the third is fixed at 1.
			this.func_70538_b(0.68F + this.field_187136_p.nextFloat() * 0.12F, 0.92F + this.field_187136_p.nextFloat() * 0.06F, 1F);
			// The update recomputes alpha using the ramp-in, so this value holds only until the
			// first update.
			this.func_82338_g(MAX_ALPHA);
			this.func_217568_a(spriteSet);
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
			// Nothing below runs once field_187133_m is set by the base update.
			if (!this.field_187133_m) {
				// At age 1 of a 10-tick lifetime, life is 0.1, which gives pop 0.833 and fade 0.9,
				// so alpha is 0.72.
				float life = (float) this.field_70546_d / this.field_70547_e;
				// Linear fade rather than smoothstep, so the spark dims at a steady rate.
				float fade = 1F - life;
				// Full after 12% of the lifetime. Combined with the fade, alpha peaks near life
				// 0.12 at about 0.84.
				float pop = MathHelper.func_76131_a(life / 0.12F, 0F, 1F);
				// Saving the old angle first leaves field_190015_G one step behind, so the two
				// differ by rotSpeed.
				this.field_190015_G = this.field_190014_F;
				this.field_190014_F += this.rotSpeed;
				// After 3 updates, only about 37% of the spawn speed remains.
				this.field_187129_i *= 0.72D;
				// Unlike the pressure particle, vertical speed is damped at the same rate as
				// horizontal speed.
				this.field_187130_j *= 0.72D;
				this.field_187131_k *= 0.72D;
				// Grows from 0.72 to 1.54 times baseScale.
				this.field_70544_f = this.baseScale * (0.72F + life * 0.82F);
				// Pop and fade each stay within 0..1 while life does, so alpha does not rise above
				// 0.96.
				this.func_82338_g(MathHelper.func_76131_a(MAX_ALPHA * pop * fade, 0F, 1F));
				// The frame is chosen from age and lifetime, so the animation fits the random
				// lifetime.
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
			// Every spark from this factory shares its spriteSet.
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
		}
	}
}
