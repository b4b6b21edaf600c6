/*
 * Registers a spark particle type and, on the client, a factory that builds one CustomParticle per
 * spawn. Each spark's size grows with its spawn speed, its motion decays every tick with vertical
 * motion slowed hardest, and it fades along a smoothstep curve. setNextScale stores a size
 * multiplier in a per-thread slot that the next CustomParticle constructor on that thread reads
 * and resets to 1. The call must therefore come right before the spawn, on the same thread.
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
public class KirinStormSparkParticle {

	public static final BasicParticleType particle = new BasicParticleType(false);
	// Scale applied to the next particle spawned on this thread, reset after use
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1F;
		}
	};

	public static void setNextScale(float scale) {
		// Clamps the request into 0.06–4.2, so 5 is stored as 4.2.
		NEXT_SCALE.set(MathHelper.func_76131_a(scale, 0.06F, 4.2F));
	}

	/**
	 * Returns the pending value and puts 1 back, so a pending scale applies to one particle only.
	 */
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("kirin_storm_spark"));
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

		private CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// The speed factor is twice the velocity length, capped at 2: speed 0.25 gives 0.5,
			// and any speed of 1 or more gives 2.
			float speedScale = Math.min(2F, (float) Math.sqrt(vx * vx + vy * vy + vz * vz) * 2F);
			// A random 0.07–0.155 is multiplied by the pending scale and by 1 + 0.26 × the speed
			// factor. Speed 0.25 therefore gives 1.13 ×, and the fastest sparks get 1.52 ×.
			this.baseScale = (0.07F + this.field_187136_p.nextFloat() * 0.085F) * consumeNextScale() * (1F + speedScale * 0.26F);
			this.field_70544_f = this.baseScale;
			// nextInt(9) gives 0–8, so the life runs 10–18 ticks.
			this.field_70547_e = 10 + this.field_187136_p.nextInt(9);
			// Unlike the other particles here, field_70545_g is nonzero for sparks.
			this.field_70545_g = 0.018F;
			this.field_190017_n = false;
			// Velocity is kept at full strength at spawn and only damped per tick.
			this.field_187129_i = vx;
			this.field_187130_j = vy;
			this.field_187131_k = vz;
			this.field_190014_F = this.field_187136_p.nextFloat() * 6.2831855F;
			this.func_70538_b(0.72F, 0.90F, 1.0F);
			this.func_82338_g(1.0F);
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
			if (!this.field_187133_m) {
				float life = this.field_70546_d / (float) this.field_70547_e;
				// fade is 1 minus the smoothstep of life: 1 at spawn, 0.5 at life 0.5 and 0 at
				// life 1, with flat ends.
				float fade = 1.0F - life * life * (3.0F - 2.0F * life);
				this.field_187129_i *= 0.84D;
				// Vertical motion keeps 80 percent per tick against 84 percent horizontally, so it
				// dies out faster.
				this.field_187130_j *= 0.80D;
				this.field_187131_k *= 0.84D;
				// Size shrinks linearly to 45 percent of baseScale at life 1; at life 0.5 it is
				// 72.5 percent.
				this.field_70544_f = this.baseScale * (1.0F - life * 0.55F);
				this.func_82338_g(fade);
				this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}

	}

}
