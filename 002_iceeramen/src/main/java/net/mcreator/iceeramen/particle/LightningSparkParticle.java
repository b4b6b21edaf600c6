/*
 * Defines a default and a purple spark particle that share one class and differ in tint. The types
 * are registered by registerParticleType, and their factories are bound in registerParticle, where
 * the purple flag is passed only through the lambda. setNextScale leaves a one-shot, per-thread
 * scale that the next spark constructed on that thread consumes and resets to 1. Unlike the smoke
 * and ring, a spark keeps its full spawn velocity and takes a size that also rises with speed. It
 * then shrinks rather than grows while fading over 10 to 17 ticks.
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
public class LightningSparkParticle {

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("lightning_spark"));
		event.getRegistry().register(purpleParticle.setRegistryName("purple_lightning_spark"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		Minecraft.func_71410_x().field_71452_i.func_215234_a((ParticleType) particle, CustomParticleFactory::new);
		// The purple type is the only one built with true; the reference above forwards false.
		Minecraft.func_71410_x().field_71452_i.func_215234_a((ParticleType) purpleParticle, sprites -> new CustomParticleFactory(sprites, true));
	}

	public static final BasicParticleType particle = new BasicParticleType(false);
	public static final BasicParticleType purpleParticle = new BasicParticleType(false);
	// Scale applied to the next particle created on this thread, reset after use
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1F;
		}
	};

	public static void setNextScale(float scale) {
		// Clamps to [0.05, 3.2], so setNextScale(0) stores 0.05 and this value can never zero out
		// the spark size.
		NEXT_SCALE.set(Math.max(0.05F, Math.min(3.2F, scale)));
	}

	/**
	 * Returns the pending scale and restores 1, so each setNextScale call sizes a single spark.
	 */
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1F);
		return scale;
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {

		private final IAnimatedSprite spriteSet;
		private final float baseScale;

		protected CustomParticle(ClientWorld world, double x, double y, double z,
				double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			this(world, x, y, z, vx, vy, vz, spriteSet, false);
		}

		protected CustomParticle(ClientWorld world, double x, double y, double z,
				double vx, double vy, double vz, IAnimatedSprite spriteSet, boolean purple) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			float scale = consumeNextScale();
			// Faster sparks are drawn larger
			float speedScale = Math.min(1.8F, (float) Math.sqrt(vx * vx + vy * vy + vz * vz) * 2.2F);
			// Random base in [0.055, 0.13), times the scale, times (1 + 0.35 × speedScale);
			// speedScale 1.1 makes that last factor 1.385, and it never exceeds 1.63.
			this.baseScale = (0.055F + this.field_187136_p.nextFloat() * 0.075F) * scale * (1.0F + speedScale * 0.35F);
			this.field_70544_f = baseScale;
			// Gives 10 to 17 ticks, since nextInt(8) yields 0 to 7.
			this.field_70547_e = 10 + this.field_187136_p.nextInt(8);
			this.field_70545_g = 0.02F;
			this.field_190017_n = false;
			// Velocity is used unscaled here, unlike the halving in the smoke and the 3% in the
			// ring.
			this.field_187129_i = vx;
			this.field_187130_j = vy;
			this.field_187131_k = vz;
			this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2F);

			// Blue is fixed at 1.0; purple lowers red from 0.78 to 0.62 and green from 0.92 to
			// 0.20.
			this.func_70538_b(purple ? 0.62F : 0.78F, purple ? 0.20F : 0.92F, 1.0F);
			// Starts fully opaque, and func_189213_a replaces this with the fade factor alone.
			this.func_82338_g(1.0F);
			this.func_217566_b(spriteSet);
		}

		@Override
		public int func_189214_a(float partialTick) {
			return 0xF000F0;
		}

		@Override
		public IParticleRenderType func_217558_b() {
			// Uses the same render type as the smoke and the ring, which both use
			// field_217603_c.
			return IParticleRenderType.field_217603_c;
		}

		@Override
		public void func_189213_a() {
			super.func_189213_a();
			// Updates run only while field_187133_m is false after the super call.
			if (!this.field_187133_m) {
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				float fade = 1.0F - life * life * (3.0F - 2.0F * life);
				// x and z lose 14% per tick and y loses 18%, so after 5 ticks the y speed is about
				// 0.37 of its start.
				this.field_187129_i *= 0.86;
				this.field_187130_j *= 0.82;
				this.field_187131_k *= 0.86;
				// Shrinks linearly from baseScale to 0.38 × baseScale at life 1.
				this.field_70544_f = baseScale * (1.0F - life * 0.62F);
				// With no base factor, alpha equals fade, so life 0.5 gives alpha 0.5.
				this.func_82338_g(fade);

				this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}

	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {

		private final IAnimatedSprite spriteSet;
		private final boolean purple;

		private CustomParticleFactory(IAnimatedSprite spriteSet) {
			this(spriteSet, false);
		}

		private CustomParticleFactory(IAnimatedSprite spriteSet, boolean purple) {
			this.spriteSet = spriteSet;
			this.purple = purple;
		}

		@Override
		public net.minecraft.client.particle.Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet, this.purple);
		}

	}

}
