/*
 * Registers one particle type on the mod bus and, on the client, binds a factory that builds a
 * short-lived CustomParticle for each spawn. The particle shrinks and fades during a pulse that
 * runs over its life. A caller can enlarge or shrink one upcoming particle through setNextScale.
 * The value is kept in a per-thread slot that the CustomParticle constructor reads and resets, so
 * the call must run on the spawning thread just before the spawn, and it affects only the next
 * particle built there.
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
public class KirinStormCrackleParticle {

	public static final BasicParticleType particle = new BasicParticleType(false);
	// Scale applied to the next particle spawned on this thread, reset after use
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1F;
		}
	};

	/**
	 * Clamps the request to 0.08–6 before storing it, so 10 becomes 6 and 0.01 becomes 0.08.
	 */
	public static void setNextScale(float scale) {
		NEXT_SCALE.set(Math.max(0.08F, Math.min(6F, scale)));
	}

	/**
	 * Restores 1 after reading, so a later spawn without its own setNextScale call gets the
	 * default size.
	 */
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("kirin_storm_crackle"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		Minecraft.func_71410_x().field_71452_i.func_215234_a((ParticleType<BasicParticleType>) particle, spriteSet -> new CustomParticleFactory(spriteSet));
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {

		private final IAnimatedSprite spriteSet;

		private CustomParticleFactory(IAnimatedSprite spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
		}

	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {

		private final IAnimatedSprite spriteSet;
		private final float baseScale;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// A random 0.22–0.52 is multiplied by the pending scale, so a pending 2 gives
			// 0.44–1.04; this read is also what clears the pending value.
			this.baseScale = (0.22F + this.field_187136_p.nextFloat() * 0.30F) * consumeNextScale();
			this.field_70544_f = this.baseScale;
			// nextInt(8) yields 0–7, so field_70547_e is 7–14, and the tick's life fraction
			// reaches 1 after that many ticks.
			this.field_70547_e = 7 + this.field_187136_p.nextInt(8);
			this.field_70545_g = 0.0F;
			this.field_190017_n = false;
			// Incoming velocity is cut to 68 percent at spawn, and the tick damps it further.
			this.field_187129_i = vx * 0.68D;
			this.field_187130_j = vy * 0.68D;
			this.field_187131_k = vz * 0.68D;
			// Random start angle anywhere in one full turn, in radians.
			this.field_190014_F = this.field_187136_p.nextFloat() * 6.2831855F;
			this.func_70538_b(0.44F, 0.74F, 1.0F);
			this.func_82338_g(0.86F);
			this.func_217566_b(spriteSet);
		}

		@Override
		public int func_189214_a(float partialTick) {
			return 0xF000F0;
		}

		@Override
		public IParticleRenderType func_217558_b() {
			return IParticleRenderType.field_217604_d;
		}

		@Override
		public void func_189213_a() {
			super.func_189213_a();
			// The update runs only while field_187133_m is still false after the base tick.
			if (!this.field_187133_m) {
				float life = this.field_70546_d / (float) this.field_70547_e;
				// pulse holds at 1 for the first 30 percent of life, then falls linearly to 0 at
				// life 1; at life 0.65 it is 1 - 0.35/0.70 = 0.5.
				float pulse = life < 0.30F ? 1.0F : 1.0F - (life - 0.30F) / 0.70F;
				this.field_187129_i *= 0.76D;
				this.field_187130_j *= 0.76D;
				this.field_187131_k *= 0.76D;
				// Size drops from 1.10 × baseScale while pulse is 1 to 0.72 × at the end; pulse
				// 0.5 gives 0.91 ×.
				this.field_70544_f = this.baseScale * (0.72F + pulse * 0.38F);
				// At pulse 0.5 alpha is 0.43, and Math.max keeps alpha at 0 rather than negative
				// if life passes 1.
				this.func_82338_g(0.86F * Math.max(0.0F, pulse));
				// The frame is chosen from age over field_70547_e, so the sprite animation spans
				// the whole life.
				this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}

	}

}
