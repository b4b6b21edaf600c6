/*
 * Registers a blue-tinted water-current particle and its client factory. The constructor sizes
 * each particle from its horizontal spawn speed and turns its starting roll toward the direction
 * of horizontal travel. The tick method then damps movement, grows the particle slightly, fades it
 * in and out and advances its sprite frame by age. Brightness comes from a constant packed light
 * value rather than the surroundings.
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
public class SharkBulletCurrentParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("shark_bullet_current"));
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

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;

			double horizontalSpeed = Math.sqrt(vx * vx + vz * vz);
			// Horizontal speed adds speed × 0.42, up to 0.05, to the size; the cap is reached at a
			// speed of about 0.12.
			this.baseScale = 0.075f + this.field_187136_p.nextFloat() * 0.055f + (float) MathHelper.func_151237_a(horizontalSpeed * 0.42, 0.0, 0.05);
			this.field_70544_f = this.baseScale;
			this.func_187115_a(0.18f, 0.18f);
			// Lifetime is 10 to 16 ticks.
			this.field_70547_e = 10 + this.field_187136_p.nextInt(7);
			this.field_70545_g = 0.0f;
			this.field_190017_n = false;
			// Keeps 78% of horizontal and 38% of vertical spawn velocity, so the current flows
			// mostly sideways.
			this.field_187129_i = vx * 0.78;
			this.field_187130_j = vy * 0.38;
			this.field_187131_k = vz * 0.78;
			// atan2(vx, vz) points the starting roll along the horizontal travel direction, with
			// up to ±0.16 radians of jitter.
			this.field_190014_F = (float) Math.atan2(vx, vz) + (this.field_187136_p.nextFloat() - 0.5f) * 0.32f;
			this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5f) * 0.035f;

			// Red 0.34 to 0.44, green 0.94 to 0.99, blue 1.
			this.func_70538_b(0.34f + this.field_187136_p.nextFloat() * 0.10f, 0.94f + this.field_187136_p.nextFloat() * 0.05f, 1.0f);
			this.func_82338_g(0.0f);
			this.func_217568_a(spriteSet);
		}

		@Override
		public int func_189214_a(float partialTick) {
			// Constant packed light, so brightness ignores the light level at the particle.
			return 0x00F000F0;
		}

		@Override
		public IParticleRenderType func_217558_b() {
			return SharkBulletParticleRenderTypes.WATER_TRANSLUCENT;
		}

		@Override
		public void func_189213_a() {
			super.func_189213_a();

			// Nothing to update once the base tick has removed the particle.
			if (this.field_187133_m) {
				return;
			}

			float lifeT = (float) this.field_70546_d / (float) this.field_70547_e;
			// Fades in over the first two ticks, holds, then fades out linearly from lifeT 0.48 to
			// 1; at lifeT 0.74, outAlpha is 1 - 0.26 / 0.52 = 0.5, which gives alpha 0.27 after
			// the 0.54 factor.
			float inAlpha = MathHelper.func_76131_a(this.field_70546_d / 2.0f, 0.0f, 1.0f);
			float outAlpha = 1.0f - MathHelper.func_76131_a((lifeT - 0.48f) / 0.52f, 0.0f, 1.0f);
			float alpha = inAlpha * outAlpha;

			this.field_190015_G = this.field_190014_F;
			this.field_190014_F += this.rotSpeed;
			this.field_187129_i *= 0.925;
			this.field_187130_j *= 0.94;
			this.field_187131_k *= 0.925;
			// Size grows from 78% to 102% of baseScale over the particle's life.
			this.field_70544_f = this.baseScale * (0.78f + lifeT * 0.24f);
			this.func_82338_g(MathHelper.func_76131_a(0.54f * alpha, 0.0f, 0.54f));
			this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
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
