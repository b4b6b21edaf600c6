/*
 * Registers a particle type for an expanding shock ring and, on the client, a factory that builds
 * each spawn as a CustomParticle. setNextScale places a clamped multiplier in a per-thread slot
 * that the next constructor on that thread reads and resets. The particle barely moves and never
 * spins. Each func_189213_a call only widens it from a small start and fades it.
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

// 衝撃波の輪。ほぼその場に留まり、急速に広がりながら消える。
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class KirinShockRingParticle {

	public static final BasicParticleType particle = new BasicParticleType(false);
	/**
	 * Per-thread, so a multiplier set on one thread never reaches particles built on another.
	 */
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1.0F;
		}
	};

	// 次に生成される1個だけに掛かる大きさ倍率。生成時に 1.0 へ戻る。
	public static void setNextScale(float scale) {
		// Values below 0.12 or above 9 are clamped, a wider range than the smoke's.
		NEXT_SCALE.set(MathHelper.func_76131_a(scale, 0.12F, 9.0F));
	}

	/**
	 * Because the slot resets on read, an unused set carries over to the next particle built on
	 * the same thread.
	 */
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1.0F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("kirin_shock_ring"));
	}

	@SubscribeEvent
	@OnlyIn(Dist.CLIENT)
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		Minecraft.func_71410_x().field_71452_i
				.func_215234_a(particle, CustomParticleFactory::new);
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		private final float maxScale;

		private CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz,
				IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// With multiplier 9, maxScale spans 5.94 to just under 7.92; with the default 1.0, it
			// spans 0.66 to 0.88.
			this.maxScale = (0.66F + this.field_187136_p.nextFloat() * 0.22F) * consumeNextScale();
			this.field_70544_f = this.maxScale * 0.16F;
			this.field_70547_e = 11 + this.field_187136_p.nextInt(5);
			this.field_70545_g = 0.0F;
			this.field_190017_n = false;
			// Incoming speeds are cut to 2%, so the ring stays close to its spawn point.
			this.field_187129_i = vx * 0.02D;
			this.field_187130_j = vy * 0.02D;
			this.field_187131_k = vz * 0.02D;
			// Rolled once and never changed, since this class has no spin step.
			this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2F);
			this.func_70538_b(0.45F, 0.78F, 1.0F);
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
			if (!this.field_187133_m) {
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				float fade = 1.0F - life * life * (3.0F - 2.0F * life);
				// Grows from 0.16 to 1.24 times maxScale as life goes from 0 to 1; at life 0.5 it
				// is 0.70 times.
				this.field_70544_f = this.maxScale * (0.16F + life * 1.08F);
				// Smooth fade from 0.78: at life 0.25 alpha is about 0.66.
				this.func_82338_g(0.78F * fade);
				// The frame is chosen from the sprite set by field_70546_d against field_70547_e.
				this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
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
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}
}
