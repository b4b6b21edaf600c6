/*
 * Defines a default and a purple expanding ring particle that share one class and differ only in
 * colour. registerParticleType adds both types to the registry, and registerParticle binds each
 * type to a CustomParticleFactory whose purple flag sets the tint. A scale set through
 * setNextScale on the spawning thread is consumed by the next ring constructed there and then
 * reset to 1. Each ring stays almost still, widens from a fifth of its maximum to a little past
 * it, and fades out over 10 to 13 ticks.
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
public class LightningShockRingParticle {

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("lightning_shock_ring"));
		event.getRegistry().register(purpleParticle.setRegistryName("purple_lightning_shock_ring"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		Minecraft.func_71410_x().field_71452_i.func_215234_a((ParticleType) particle, CustomParticleFactory::new);
		// Only this lambda passes true; the constructor reference above uses the one-argument
		// constructor, which forwards false.
		Minecraft.func_71410_x().field_71452_i.func_215234_a((ParticleType) purpleParticle, sprites -> new CustomParticleFactory(sprites, true));
	}

	public static final BasicParticleType particle = new BasicParticleType(false);
	public static final BasicParticleType purpleParticle = new BasicParticleType(false);
	// Scale applied to the next particle created on this thread, reset after use
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			// Threads that never set a scale build rings at their random base size.
			return 1F;
		}
	};

	public static void setNextScale(float scale) {
		// The range here is [0.1, 7.0], wider than for the smoke or spark, so setNextScale(9)
		// stores 7.0.
		NEXT_SCALE.set(Math.max(0.1F, Math.min(7.0F, scale)));
	}

	/**
	 * Hands back the pending scale and restores 1, so the scale applies to one ring only.
	 */
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1F);
		return scale;
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {

		private final IAnimatedSprite spriteSet;
		private final float maxScale;

		protected CustomParticle(ClientWorld world, double x, double y, double z,
				double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			this(world, x, y, z, vx, vy, vz, spriteSet, false);
		}

		protected CustomParticle(ClientWorld world, double x, double y, double z,
				double vx, double vy, double vz, IAnimatedSprite spriteSet, boolean purple) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// Base in [0.55, 0.75) times the consumed scale; a scale of 4 gives [2.2, 3.0).
			this.maxScale = (0.55F + this.field_187136_p.nextFloat() * 0.20F) * consumeNextScale();
			// The ring starts at 0.2 × maxScale and func_189213_a raises it to 1.15 × maxScale at
			// life 1, so maxScale is passed near the end.
			this.field_70544_f = maxScale * 0.2F;
			this.field_70547_e = 10 + this.field_187136_p.nextInt(4);
			this.field_70545_g = 0.0F;
			this.field_190017_n = false;
			// Velocity is cut to 3% and field_70545_g is 0, so the ring stays near its spawn
			// point; vx 0.5 becomes 0.015.
			this.field_187129_i = vx * 0.03;
			this.field_187130_j = vy * 0.03;
			this.field_187131_k = vz * 0.03;
			this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2F);

			// Purple gives (0.42, 0.12, 0.92) and default gives (0.52, 0.82, 1.0); unlike the
			// other two particles, the colour has no random part.
			this.func_70538_b(purple ? 0.42F : 0.52F, purple ? 0.12F : 0.82F, purple ? 0.92F : 1.0F);
			this.func_82338_g(0.78F);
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
			super.func_189213_a();
			// This runs only while field_187133_m is false after the super call.
			if (!this.field_187133_m) {
				// With field_70547_e of 10, age 5 gives life 0.5, fade 0.5, alpha 0.39 and
				// field_70544_f 0.675 × maxScale.
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				float fade = 1.0F - life * life * (3.0F - 2.0F * life);
				this.field_70544_f = maxScale * (0.2F + life * 0.95F);
				this.func_82338_g(0.78F * fade);

				// The frame follows age over lifetime, so the animation spans the whole ring life
				// whatever its length.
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
