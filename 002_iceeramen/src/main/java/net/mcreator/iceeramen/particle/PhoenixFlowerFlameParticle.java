/*
 * Registers the "phoenix_flower_flame" particle type and, on the client, a factory for larger
 * spinning flame sprites drawn with FIRE_ADDITIVE. setNextScale stores a clamped thread-local
 * size, which the constructor reads once as birthScale. That value scales the random base size
 * and, capped at 1, how much the flame grows over its life. The constructor starts the particle
 * transparent, with a negative field_70545_g, a random angle and spin rate, and damped spawn
 * velocity. Each tick advances the angle, damps motion, grows the size, fades alpha in and out and
 * lowers the green and blue channels.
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
public class PhoenixFlowerFlameParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
	// Scale for the next particle spawned on this thread; reset to 1 once consumed.
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1.0F;
		}
	};

	public static void setNextScale(float scale) {
		NEXT_SCALE.set(Math.max(0.05F, Math.min(1.5F, scale)));
	}

	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1.0F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("phoenix_flower_flame"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, CustomParticleFactory::new);
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
		private final IAnimatedSprite spriteSet;

		public CustomParticleFactory(IAnimatedSprite spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle func_199234_a(BasicParticleType type, ClientWorld world, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new CustomParticle(world, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		private final float baseScale;
		/**
		 * Kept apart from baseScale because the tick limits growth with min(birthScale, 1).
		 */
		private final float birthScale;
		/**
		 * Angle change per tick, in [-0.115, 0.115).
		 */
		private final float rotSpeed;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			this.func_187115_a(0.18F, 0.18F);

			this.birthScale = consumeNextScale();
			// Random base in [0.15, 0.265), times birthScale.
			this.baseScale = (0.15F + this.field_187136_p.nextFloat() * 0.115F) * this.birthScale;
			this.field_70544_f = this.baseScale * 0.32F;
			this.field_70547_e = 12 + this.field_187136_p.nextInt(8);
			this.field_70545_g = -0.012F;
			this.field_190017_n = false;
			// Spawn velocity is cut to 92% horizontally and 88% vertically, plus a constant 0.007
			// upward.
			this.field_187129_i = vx * 0.92D;
			this.field_187130_j = vy * 0.88D + 0.007D;
			this.field_187131_k = vz * 0.92D;
			this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2F);
			this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5F) * 0.23F;
			this.func_70538_b(1.0F, 0.5F + this.field_187136_p.nextFloat() * 0.26F, 0.07F);
			this.func_82338_g(0.0F);
			this.func_217566_b(spriteSet);
		}

		// Full block and sky light.
		@Override
		public int func_189214_a(float partialTick) {
			return 240 << 16 | 240;
		}

		@Override
		public IParticleRenderType func_217558_b() {
			return PhoenixFlowerParticleRenderTypes.FIRE_ADDITIVE;
		}

		@Override
		public void func_189213_a() {
			super.func_189213_a();
			if (!this.field_187133_m) {
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				// Copies the current angle into field_190015_G before adding rotSpeed, so the two
				// always differ by exactly one step.
				this.field_190015_G = this.field_190014_F;
				this.field_190014_F += this.rotSpeed;
				this.field_187129_i *= 0.86D;
				this.field_187130_j *= 0.82D;
				this.field_187131_k *= 0.86D;

				// fadeIn reaches 1 at life 1/7, and fadeOut is smoothstep(1 - life). Life 0.5
				// gives fadeOut 0.5, while life 0.75 gives 0.15625, so alpha there is 0.92 *
				// 0.15625 ≈ 0.144.
				float fadeIn = MathHelper.func_76131_a(life * 7.0F, 0.0F, 1.0F);
				float fadeOut = 1.0F - life;
				fadeOut = fadeOut * fadeOut * (3.0F - 2.0F * fadeOut);
				float glow = MathHelper.func_76131_a(fadeIn * fadeOut, 0.0F, 1.0F);
				// Size grows from 52% of baseScale. With birthScale 1 or more it reaches 158% at
				// life 1; with birthScale 0.5 it reaches only 105%.
				this.field_70544_f = this.baseScale * (0.52F + life * 1.06F * Math.min(this.birthScale, 1.0F));
				this.func_82338_g(0.92F * glow);
				// Green falls from 0.68 toward 0.38 and blue from 0.16 toward 0.05 at life 1, with
				// floors of 0.3 and 0.035.
				this.func_70538_b(1.0F, MathHelper.func_76131_a(0.68F - life * 0.3F, 0.3F, 1.0F), MathHelper.func_76131_a(0.16F - life * 0.11F, 0.035F, 0.28F));
				this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}
	}
}
