/*
 * Registers a client-side particle type and builds a burst sprite for it that drifts, swells and
 * fades. On the mod event bus, registerParticleType adds the shared particle object under its
 * name, and registerParticle ties that object to a CustomParticleFactory for each sprite set. Each
 * particle fixes a random size, lifetime and tint when built, with extra size from its spawn
 * speed. Each update then damps its velocity, enlarges it along a straight line and fades it along
 * a smoothstep curve, while stepping its sprite frame.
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
 * Client-side pressure burst that expands fast and fades out. Unlike the arc, it has no ramp-in
 * and no spin.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class HyugaGentlePressureParticle {
	/**
	 * Sets the constructor's alpha and the ceiling of the fade in the update.
	 */
	private static final float MAX_ALPHA = 0.64F;

	public static final BasicParticleType particle = new BasicParticleType(false);

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("hyuga_gentle_pressure"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		// The factory keeps the given sprite set and passes it to every particle it creates.
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, spriteSet -> new CustomParticleFactory(spriteSet));
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		private final float baseScale;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz,
				IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// Length of the spawn velocity. At speed 0.1 the size bonus below is 0.22.
			double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
			// The speed bonus caps at 0.36, reached at speed 0.36/2.2 ≈ 0.16. baseScale ranges
			// from 0.68 to 1.52.
			this.baseScale = 0.68F + this.field_187136_p.nextFloat() * 0.48F + (float) Math.min(0.36D, speed * 2.2D);
			// The size used until the first update replaces it with the lifetime formula.
			this.field_70544_f = this.baseScale;
			// Lifetime 10..14, never zero.
			this.field_70547_e = 10 + this.field_187136_p.nextInt(5);
			this.field_70545_g = 0F;
			this.field_190017_n = false;
			// Spawn velocity is kept whole here; only the damping in the update slows it.
			this.field_187129_i = vx;
			this.field_187130_j = vy;
			this.field_187131_k = vz;
			// Random starting angle in [0, 2π). The update never changes it.
			this.field_190014_F = this.field_187136_p.nextFloat() * 6.2831855F;
			// Starts equal to the angle above, and neither is changed later, so the two never
			// differ.
			this.field_190015_G = this.field_190014_F;
			// A tint that varies per particle: the first two channels fall in 0.60..0.70 and
			// 0.88..0.96, and the third stays at 1.
			this.func_70538_b(0.60F + this.field_187136_p.nextFloat() * 0.10F, 0.88F + this.field_187136_p.nextFloat() * 0.08F, 1F);
			// Visible at full strength before the first update, which also gives 0.64 at life 0.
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
			// Skipped once field_187133_m is set, so a particle flagged by the base update gets no
			// further changes.
			if (!this.field_187133_m) {
				// At age 3 of a 12-tick lifetime, life is 0.25 and eased is 0.156, so alpha is
				// 0.54 and size is 0.88 times baseScale.
				float life = (float) this.field_70546_d / this.field_70547_e;
				float eased = life * life * (3F - 2F * life);
				float fade = 1F - eased;
				// Strong damping: after 5 updates, horizontal speed is about 29% of its starting
				// value.
				this.field_187129_i *= 0.78D;
				// Vertical damping is a little weaker, so about 33% of the vertical speed is left
				// after 5 updates.
				this.field_187130_j *= 0.80D;
				this.field_187131_k *= 0.78D;
				// Expands from 0.22 to 2.87 times baseScale, roughly thirteenfold.
				this.field_70544_f = this.baseScale * (0.22F + life * 2.65F);
				// Starts at MAX_ALPHA (0.64) and eases to 0 at life 1. At life 0.5 it is 0.32.
				this.func_82338_g(MathHelper.func_76131_a(MAX_ALPHA * fade, 0F, 1F));
				// The frame comes from age and lifetime, so the animation spans the whole random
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
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
		}
	}
}
