/*
 * Registers blue and purple flash particle types that share one particle class: a brief
 * full-bright burst that swells, shrinks and fades. On the client, one factory per type passes a
 * colour flag. A per-thread scale from setNextScale is read once by the next flash built on that
 * thread and then reset to 1. The size, alpha and colour are recomputed every tick from the life
 * fraction.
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
public class LightningFlashParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
	public static final BasicParticleType purpleParticle = new BasicParticleType(false);
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1.0F;
		}
	};

	public static void setNextScale(float scale) {
		// Clamped to [0.08, 5.5]: 8 becomes 5.5.
		NEXT_SCALE.set(Math.max(0.08F, Math.min(5.5F, scale)));
	}

	// The scale applies to the next particle spawned on this thread only, then resets to 1.
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get().floatValue();
		NEXT_SCALE.set(1.0F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("lightning_flash"));
		event.getRegistry().register(purpleParticle.setRegistryName("purple_lightning_flash"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, spriteSet -> new CustomParticleFactory(spriteSet));
		Minecraft.func_71410_x().field_71452_i.func_215234_a(purpleParticle, sprites -> new CustomParticleFactory(sprites, true));
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		private final float maxScale;
		private final boolean purple;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			this(world, x, y, z, vx, vy, vz, spriteSet, false);
		}

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet, boolean purple) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			this.purple = purple;
			// The peak size is 0.34–0.50 times the consumed scale.
			this.maxScale = (0.34F + this.field_187136_p.nextFloat() * 0.16F) * consumeNextScale();
			// The starting factor matches flashScale(0), so the size does not jump on the first
			// tick.
			this.field_70544_f = this.maxScale * 0.24F;
			// The lifetime is 4–6 ticks.
			this.field_70547_e = 4 + this.field_187136_p.nextInt(3);
			this.field_70545_g = 0.0F;
			this.field_190017_n = false;
			// Spawn velocities are cut to 2%, so a flash barely drifts from where it appears.
			this.field_187129_i = vx * 0.02D;
			this.field_187130_j = vy * 0.02D;
			this.field_187131_k = vz * 0.02D;
			// Only the first frame uses this colour; every tick then replaces it with the
			// life-based colour.
			func_70538_b(purple ? 0.62F : 0.90F, purple ? 0.22F : 0.98F, 1.0F);
			func_82338_g(1.0F);
			func_217566_b(spriteSet);
		}

		@Override
		public int func_189214_a(float partialTick) {
			// A fixed packed maximum light value, so the flash ignores the surrounding light.
			return 0xF000F0;
		}

		public IParticleRenderType func_217558_b() {
			return IParticleRenderType.field_217603_c;
		}

		@Override
		public void func_189213_a() {
			super.func_189213_a();
			// The base tick advances the age and may expire the flash; the look updates are
			// skipped on that tick.
			if (!this.field_187133_m) {
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				this.field_70544_f = this.maxScale * flashScale(life);
				func_82338_g(flashAlpha(life));
				// Colour shifts with life: blue goes from red 0.78 to 0.90 and green 0.90 to 0.95,
				// and purple goes from red 0.46 to 0.68 and green 0.12 to 0.28. Blue stays at 1
				// for both.
				func_70538_b(this.purple ? 0.46F + life * 0.22F : 0.78F + life * 0.12F, this.purple ? 0.12F + life * 0.16F : 0.90F + life * 0.05F, 1.0F);
				func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}

		private static float flashScale(float life) {
			if (life < 0.18F) {
				// Grows linearly from 0.24 to 1 over the first 18% of life, for example 0.62 at
				// life 0.09.
				return 0.24F + (life / 0.18F) * 0.76F;
			}
			float shrink = MathHelper.func_76131_a((life - 0.18F) / 0.82F, 0.0F, 1.0F);
			// Then shrinks quadratically to 0.36 at life 1. At life 0.5: (0.32 / 0.82)² × 0.64 ≈
			// 0.097, giving about 0.90.
			return 1.0F - shrink * shrink * 0.64F;
		}

		private static float flashAlpha(float life) {
			// Stays fully opaque for the first 28% of life.
			if (life < 0.28F) {
				return 1.0F;
			}
			float fade = MathHelper.func_76131_a((life - 0.28F) / 0.72F, 0.0F, 1.0F);
			// Then falls as 1 − fade²: life 0.64 gives fade 0.5 and alpha 0.75, and life 1 gives
			// 0.
			return 1.0F - fade * fade;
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
		public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet, this.purple);
		}
	}
}
