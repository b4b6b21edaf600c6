/*
 * Registers the lightning_ion_smoke particle type and, on the client, a factory whose particles
 * rise slowly, spin, grow and fade out. setNextScale stores a clamped scale for this thread, which
 * the next constructed particle uses and then resets to 1. The constructor draws size, lifetime,
 * velocity, colour and starting angle from field_187136_p. Each tick then damps the velocity, adds
 * rotSpeed to field_190014_F, makes the sprite larger and lowers alpha along a smoothstep curve.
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
	public static final BasicParticleType particle = new BasicParticleType(false);
	// Scale for the next particle created on this thread; reset to 1 once used
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1F;
		}
	};

	/**
	 * The value is clamped to 0.08..4, so 6 is stored as 4.
	 */
	public static void setNextScale(float scale) {
		NEXT_SCALE.set(Math.max(0.08F, Math.min(4F, scale)));
	}

	/**
	 * Returns the pending scale, or 1 if none was set, and resets it so that it reaches only one
	 * particle.
	 */
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("lightning_ion_smoke"));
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
		private final float rotSpeed;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			float scale = consumeNextScale();
			// baseScale is in [0.18, 0.40) times the consumed scale, and the size starts at 55% of
			// it.
			this.baseScale = (0.18F + this.field_187136_p.nextFloat() * 0.22F) * scale;
			this.field_70544_f = this.baseScale * 0.55F;
			// nextInt(12) yields 0..11, so field_70547_e is 18 to 29.
			this.field_70547_e = 18 + this.field_187136_p.nextInt(12);
			this.field_70545_g = -0.006F;
			this.field_190017_n = false;
			// The spawn velocity is halved, and the vertical part also gets an extra 0.006.
			this.field_187129_i = vx * 0.5;
			this.field_187130_j = vy * 0.5 + 0.006;
			this.field_187131_k = vz * 0.5;
			// The starting angle is random in [0, 2π). rotSpeed falls in [-0.0225, 0.0225), so
			// some particles turn one way and some the other.
			this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2F);
			this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5F) * 0.045F;
			// Red is fixed at 0.36, while green varies from 0.50 to 0.60 and blue from 0.72 to
			// 0.84 for each particle.
			this.func_70538_b(0.36F, 0.50F + this.field_187136_p.nextFloat() * 0.10F, 0.72F + this.field_187136_p.nextFloat() * 0.12F);
			this.func_82338_g(0.42F);
			this.func_217566_b(spriteSet);
		}

		@Override
		public int func_189214_a(float partialTick) {
			return 15728880;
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
				// This is a smoothstep falloff: fade is 1 at life 0, 0.5 at life 0.5 and 0 at life
				// 1.
				float fade = 1F - life * life * (3F - 2F * life);
				// The angle is copied into field_190015_G before it advances, so both the old and
				// the new angle are kept for this tick.
				this.field_190015_G = this.field_190014_F;
				this.field_190014_F += this.rotSpeed;
				// This runs after the super tick. Horizontal velocity keeps 92% each tick, and
				// vertical keeps 91% plus 0.002.
				this.field_187129_i *= 0.92;
				this.field_187130_j = this.field_187130_j * 0.91 + 0.002;
				this.field_187131_k *= 0.92;
				// The size grows linearly from 55% of baseScale at life 0 to 145% at life 1.
				this.field_70544_f = this.baseScale * (0.55F + life * 0.90F);
				// Alpha starts at 0.42 and scales with fade, so at life 0.5 it is 0.21.
				this.func_82338_g(0.42F * fade);
				this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}
	}
}
