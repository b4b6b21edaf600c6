/*
 * Defines a default and a purple client-side smoke particle type, which share one particle class
 * and differ only in tint. registerParticleType adds both types to the registry, and
 * registerParticle binds each type to a CustomParticleFactory carrying the purple flag. A caller
 * may first call setNextScale on the spawning thread, and the next CustomParticle built on that
 * thread reads that scale and resets it. Over its lifetime each particle then drifts upward,
 * slows, spins, grows and fades out in func_189213_a.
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
public class LightningIonSmokeParticle {

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("lightning_ion_smoke"));
		event.getRegistry().register(purpleParticle.setRegistryName("purple_lightning_ion_smoke"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		// The method reference selects the one-argument factory constructor, which forwards purple
		// = false, so only the lambda below produces purple particles.
		Minecraft.func_71410_x().field_71452_i.func_215234_a((ParticleType) particle, CustomParticleFactory::new);
		Minecraft.func_71410_x().field_71452_i.func_215234_a((ParticleType) purpleParticle, sprites -> new CustomParticleFactory(sprites, true));
	}

	public static final BasicParticleType particle = new BasicParticleType(false);
	public static final BasicParticleType purpleParticle = new BasicParticleType(false);
	// Scale applied to the next particle created on this thread, reset after use
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			// A thread that never called setNextScale gets 1, leaving particle size at its random
			// base.
			return 1F;
		}
	};

	/**
	 * Clamps to [0.08, 4.0] before storing, so setNextScale(10) stores 4.0 and setNextScale(0.01)
	 * stores 0.08; the value stays pending on this thread until a particle constructor consumes
	 * it.
	 */
	public static void setNextScale(float scale) {
		NEXT_SCALE.set(Math.max(0.08F, Math.min(4.0F, scale)));
	}

	/**
	 * Returns the pending scale and puts 1 back, so one setNextScale call affects one particle
	 * only; the next particle built without a new call gets 1.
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
		private final float rotSpeed;

		protected CustomParticle(ClientWorld world, double x, double y, double z,
				double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			this(world, x, y, z, vx, vy, vz, spriteSet, false);
		}

		protected CustomParticle(ClientWorld world, double x, double y, double z,
				double vx, double vy, double vz, IAnimatedSprite spriteSet, boolean purple) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// The scale is read once here, so the particle must be constructed on the same thread
			// that called setNextScale to pick it up.
			float scale = consumeNextScale();
			// Random base in [0.18, 0.40) times the pending scale; with scale 2 the range becomes
			// [0.36, 0.80).
			this.baseScale = (0.18F + this.field_187136_p.nextFloat() * 0.22F) * scale;
			// field_70544_f starts at 55% of baseScale, and func_189213_a raises it from there.
			this.field_70544_f = baseScale * 0.55F;
			// Gives 18 to 29 ticks, since nextInt(12) yields 0 to 11.
			this.field_70547_e = 18 + this.field_187136_p.nextInt(12);
			this.field_70545_g = -0.006F;
			this.field_190017_n = false;
			// Incoming velocity is halved, and y gets an extra 0.006 of lift.
			this.field_187129_i = vx * 0.5;
			this.field_187130_j = vy * 0.5 + 0.006;
			this.field_187131_k = vz * 0.5;
			this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2F);
			// Spin per tick falls in [-0.0225, 0.0225), so the sign decides the turning direction.
			this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5F) * 0.045F;

			// Purple keeps red at 0.20 and draws green from [0.05, 0.12) and blue from [0.38,
			// 0.48); otherwise red is 0.36, green [0.50, 0.60) and blue [0.72, 0.84).
			this.func_70538_b(purple ? 0.20F : 0.36F, purple ? 0.05F + this.field_187136_p.nextFloat() * 0.07F : 0.50F + this.field_187136_p.nextFloat() * 0.10F, purple ? 0.38F + this.field_187136_p.nextFloat() * 0.10F : 0.72F + this.field_187136_p.nextFloat() * 0.12F);
			this.func_82338_g(0.42F);
			// The sprite picked here is replaced every tick by the age-based frame in
			// func_189213_a.
			this.func_217566_b(spriteSet);
		}

		@Override
		public int func_189214_a(float partialTick) {
			return 0xF000F0;
		}

		@Override
		public IParticleRenderType func_217558_b() {
			return IParticleRenderType.field_217603_c;
		}

		@Override
		public void func_189213_a() {
			// The super call runs first, so the field_70546_d read below is the value it leaves;
			// the block is skipped whenever field_187133_m is true.
			super.func_189213_a();
			if (!this.field_187133_m) {
				// Float division: with field_70547_e of 18, age 9 gives life 0.5.
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				// Smoothstep falloff, fade = 1 - (3l² - 2l³): life 0.25 gives about 0.84, life 0.5
				// gives 0.5, and life 1 gives 0.
				float fade = 1.0F - life * life * (3.0F - 2.0F * life);

				// The current angle is saved into field_190015_G before rotSpeed is added, so both
				// the previous and the new angle are kept.
				this.field_190015_G = this.field_190014_F;
				this.field_190014_F += this.rotSpeed;
				this.field_187129_i *= 0.92;
				// Horizontal speed loses 8% per tick, while vertical speed tends toward 0.002 /
				// 0.09, about 0.022, giving a slow, steady rise.
				this.field_187130_j = this.field_187130_j * 0.91 + 0.002;
				this.field_187131_k *= 0.92;
				// Grows linearly from 0.55 to 1.45 times baseScale across the lifetime.
				this.field_70544_f = this.baseScale * (0.55F + life * 0.90F);
				// Alpha goes from 0.42 at birth down to 0 at life 1.
				this.func_82338_g(0.42F * fade);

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
