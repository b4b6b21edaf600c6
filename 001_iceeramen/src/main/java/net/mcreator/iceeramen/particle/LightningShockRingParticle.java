/*
 * Registers the lightning_shock_ring particle type and, on the client, a factory for a ring sprite
 * that expands and fades without turning. setNextScale leaves a clamped scale for this thread. The
 * next constructed particle multiplies it into maxScale and resets it to 1. Each tick the particle
 * sets its size and alpha from life, which is field_70546_d over field_70547_e, and picks the
 * matching sprite frame.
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
	public static final BasicParticleType particle = new BasicParticleType(false);
	// Scale for the next particle created on this thread; reset to 1 once used
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1F;
		}
	};

	/**
	 * The value is clamped to 0.1..7, so 0 becomes 0.1 and 9 becomes 7.
	 */
	public static void setNextScale(float scale) {
		NEXT_SCALE.set(Math.max(0.1F, Math.min(7F, scale)));
	}

	/**
	 * Returns the pending scale, or 1 if none was set, and resets it, so later spawns fall back to
	 * 1.
	 */
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("lightning_shock_ring"));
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
		private final float maxScale;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// maxScale is in [0.55, 0.75) times the consumed scale. The starting size of 20%
			// equals the tick formula at life 0.
			this.maxScale = (0.55F + this.field_187136_p.nextFloat() * 0.20F) * consumeNextScale();
			this.field_70544_f = this.maxScale * 0.20F;
			// nextInt(4) yields 0..3, so field_70547_e is 10 to 13.
			this.field_70547_e = 10 + this.field_187136_p.nextInt(4);
			this.field_70545_g = 0F;
			this.field_190017_n = false;
			// The spawn velocity is cut to 3%, so the ring barely drifts from where it spawned.
			this.field_187129_i = vx * 0.03;
			this.field_187130_j = vy * 0.03;
			this.field_187131_k = vz * 0.03;
			// The starting angle is random in [0, 2π). This class sets field_190014_F only here,
			// so each ring keeps its own fixed angle.
			this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2F);
			this.func_70538_b(0.52F, 0.82F, 1F);
			this.func_82338_g(0.78F);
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
				// The size grows linearly from 20% of maxScale to 115% at life 1. At life 0.5 it
				// is 67.5%.
				this.field_70544_f = this.maxScale * (0.20F + life * 0.95F);
				// Alpha falls from 0.78 to 0 as fade falls.
				this.func_82338_g(0.78F * fade);
				this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}
	}
}
