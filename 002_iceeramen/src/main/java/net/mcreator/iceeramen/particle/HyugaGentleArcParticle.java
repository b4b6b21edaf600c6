/*
 * Defines a cool blue, spinning, fully lit arc particle whose size grows with its spawn speed, and
 * registers it. The type is registered on the mod event bus, and a client factory bound to the
 * sprite set builds each particle from the spawn position and velocity. Each tick the arc turns,
 * slows, grows from about half to one and a half times its base size, pops in over the first part
 * of its life and fades out by the end.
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
public class HyugaGentleArcParticle {
	/**
	 * Peak alpha, reached only briefly when the pop-in is done and the fade has barely started.
	 */
	private static final float MAX_ALPHA = 0.82F;

	public static final BasicParticleType particle = new BasicParticleType(false);

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("hyuga_gentle_arc"));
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
		private final float rotSpeed;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz,
				IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
			// Faster spawns give a bigger arc: speed 0.1 adds 0.325, and from speed 0.253 upward
			// the bonus stays capped at 0.82.
			this.baseScale = 0.58F + this.field_187136_p.nextFloat() * 0.38F + (float) Math.min(0.82D, speed * 3.25D);
			// This full base size lasts only until the first tick, which sets the size to 0.54
			// times base.
			this.field_70544_f = this.baseScale;
			// Lifetime is 12 to 18 ticks.
			this.field_70547_e = 12 + this.field_187136_p.nextInt(7);
			this.field_70545_g = 0F;
			this.field_190017_n = false;
			// Velocity is kept as given and damped only in the tick.
			this.field_187129_i = vx;
			this.field_187130_j = vy;
			this.field_187131_k = vz;
			this.field_190014_F = this.field_187136_p.nextFloat() * 6.2831855F;
			// Spin speed falls in -0.29..0.29 per tick, much faster than the other particles here.
			this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5F) * 0.58F;
			// Red stays low and blue at 1, e.g. (0.38, 0.82, 1.0).
			this.func_70538_b(0.34F + this.field_187136_p.nextFloat() * 0.08F, 0.76F + this.field_187136_p.nextFloat() * 0.12F, 1F);
			this.func_82338_g(0F);
			this.func_217568_a(spriteSet);
		}

		@Override
		public int func_189214_a(float partialTick) {
			// A constant packed light value, so the arc's brightness ignores the light where it
			// is.
			return 15728880;
		}

		public IParticleRenderType func_217558_b() {
			return IParticleRenderType.field_217603_c;
		}

		@Override
		public void func_189213_a() {
			super.func_189213_a();
			if (!this.field_187133_m) {
				float life = (float) this.field_70546_d / this.field_70547_e;
				float fade = 1F - (life * life * (3F - 2F * life));
				// Pop reaches 1 at 16% of life; with lifetime 12, at age 1 life is 0.083, pop
				// 0.52, fade about 0.98, so alpha is about 0.42.
				float pop = MathHelper.func_76131_a(life / 0.16F, 0F, 1F);
				// The previous roll is saved first so the renderer can interpolate the turn.
				this.field_190015_G = this.field_190014_F;
				this.field_190014_F += this.rotSpeed;
				this.field_187129_i *= 0.86D;
				// Vertical speed decays a little slower than horizontal speed.
				this.field_187130_j *= 0.88D;
				this.field_187131_k *= 0.86D;
				// Size runs linearly from 0.54 to 1.5 times baseScale over the lifetime.
				this.field_70544_f = this.baseScale * (0.54F + life * 0.96F);
				this.func_82338_g(MathHelper.func_76131_a(MAX_ALPHA * pop * fade, 0F, 1F));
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
