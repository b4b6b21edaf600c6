/*
 * Registers the lightning_ball_shock_ring particle type and, on the client, a factory for a
 * warm-coloured ring that expands, rolls and fades. setNextScale puts a clamped scale in a
 * thread-local slot. The next particle constructed on that thread consumes it, which resets the
 * slot to 1. The constructor picks maxScale, field_70547_e, rollSpeed and colour at random. Each
 * tick then advances the angle by rollSpeed, grows the size linearly with life, lowers alpha by
 * smoothstep and picks the sprite frame for field_70546_d.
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
public class LightningBallShockRingParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
	// Scale for the next particle created on this thread; reset to 1 once used
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1F;
		}
	};

	/**
	 * The value is clamped to 0.1..5, so 8 is stored as 5.
	 */
	public static void setNextScale(float scale) {
		NEXT_SCALE.set(Math.max(0.1F, Math.min(5F, scale)));
	}

	/**
	 * Returns the pending scale, or 1 if none was set, and resets it, so a scale applies to only
	 * one particle.
	 */
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("lightning_ball_shock_ring"));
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
		private final float rollSpeed;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// maxScale is in [0.90, 1.16) times the consumed scale. The starting size of 18%
			// matches the tick formula at life 0.
			this.maxScale = (0.90F + this.field_187136_p.nextFloat() * 0.26F) * consumeNextScale();
			this.field_70544_f = this.maxScale * 0.18F;
			this.func_187115_a(0.40F, 0.40F);
			// nextInt(4) yields 0..3, so field_70547_e is 9 to 12.
			this.field_70547_e = 9 + this.field_187136_p.nextInt(4);
			this.field_70545_g = 0F;
			this.field_190017_n = false;
			// The spawn velocity is cut to 3.5%.
			this.field_187129_i = vx * 0.035;
			this.field_187130_j = vy * 0.035;
			this.field_187131_k = vz * 0.035;
			this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2F);
			// The starting angle is random in [0, 2π), and rollSpeed falls in [-0.04, 0.04), so
			// the roll can go either way.
			this.rollSpeed = (this.field_187136_p.nextFloat() - 0.5F) * 0.08F;
			// Red is fixed at 1, green varies from 0.94 to 1.00 and blue from 0.56 to 0.76.
			this.func_70538_b(1F, 0.94F + this.field_187136_p.nextFloat() * 0.06F, 0.56F + this.field_187136_p.nextFloat() * 0.20F);
			this.func_82338_g(0.92F);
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
				float fade = 1F - life * life * (3F - 2F * life);
				// The angle from before this tick's step is kept in field_190015_G before
				// rollSpeed is added.
				this.field_190015_G = this.field_190014_F;
				this.field_190014_F += this.rollSpeed;
				// The size grows from 18% of maxScale at life 0 to 154% at life 1. At life 0.5 it
				// is 86%.
				this.field_70544_f = this.maxScale * (0.18F + life * 1.36F);
				// While life is in 0..1, 0.92 times fade stays within 0..0.92. The clamp keeps
				// alpha inside 0..1 for any other life value.
				this.func_82338_g(MathHelper.func_76131_a(0.92F * fade, 0F, 1F));
				this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}
	}
}
