/*
 * Binds client-side factories for three particle types held in KuramaBombParticles: two chakra
 * spark types and a pressure wisp. The spark types share one factory class that differs only by a
 * red flag. Each particle draws its size, lifetime, spin and tint from deterministic01, a hash of
 * its spawn position and velocity, instead of a random source. Spawns with identical arguments
 * therefore look identical, while different salts keep each property from moving in step with the
 * others. Sparks start full size and shrink and fade along the smooth easing curve. Wisps start
 * invisible, fade in, swell and drift upward, then fade out.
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
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class KuramaBombParticleFactories {

	private static final float TWO_PI = (float) (Math.PI * 2.0D);
	private static final int SPARK_MIN_LIFETIME = 8;
	private static final int SPARK_MAX_LIFETIME = 14;
	private static final double SPARK_MOTION_DAMPING = 0.88D;
	private static final int WISP_MIN_LIFETIME = 16;
	private static final int WISP_MAX_LIFETIME = 24;
	private static final float WISP_MAX_ALPHA = 0.32F;

	private KuramaBombParticleFactories() {
	}

	@SubscribeEvent
	public static void registerFactories(ParticleFactoryRegisterEvent event) {
		// Both chakra types use ChakraSparkFactory; only the boolean chooses the red or blue tint.
		Minecraft.func_71410_x().field_71452_i.func_215234_a((ParticleType<BasicParticleType>) KuramaBombParticles.BLUE_CHAKRA, sprites -> new ChakraSparkFactory(sprites, false));
		Minecraft.func_71410_x().field_71452_i.func_215234_a((ParticleType<BasicParticleType>) KuramaBombParticles.RED_CHAKRA, sprites -> new ChakraSparkFactory(sprites, true));
		Minecraft.func_71410_x().field_71452_i.func_215234_a((ParticleType<BasicParticleType>) KuramaBombParticles.PRESSURE_WISP, sprites -> new PressureWispFactory(sprites));
	}

	private static final class ChakraSparkFactory implements IParticleFactory<BasicParticleType> {

		private final IAnimatedSprite sprites;
		private final boolean red;

		private ChakraSparkFactory(IAnimatedSprite sprites, boolean red) {
			this.sprites = sprites;
			this.red = red;
		}

		@Override
		public Particle func_199234_a(BasicParticleType type, ClientWorld world, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
			return new ChakraSparkParticle(world, x, y, z, velocityX, velocityY, velocityZ, this.sprites, this.red);
		}

	}

	private static final class PressureWispFactory implements IParticleFactory<BasicParticleType> {

		private final IAnimatedSprite sprites;

		private PressureWispFactory(IAnimatedSprite sprites) {
			this.sprites = sprites;
		}

		@Override
		public Particle func_199234_a(BasicParticleType type, ClientWorld world, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
			return new PressureWispParticle(world, x, y, z, velocityX, velocityY, velocityZ, this.sprites);
		}

	}

	private static final class ChakraSparkParticle extends SpriteTexturedParticle {

		private final IAnimatedSprite sprites;
		private final float baseScale;
		private final float rollSpeed;

		private ChakraSparkParticle(ClientWorld world, double x, double y, double z, double velocityX, double velocityY, double velocityZ, IAnimatedSprite sprites, boolean red) {
			super(world, x, y, z);
			this.sprites = sprites;

			// Three salts give three separate [0, 1] draws from the same spawn arguments.
			float variation = deterministic01(x, y, z, velocityX, velocityY, velocityZ, 17);
			float rotation = deterministic01(x, y, z, velocityX, velocityY, velocityZ, 31);
			float rotationDirection = deterministic01(x, y, z, velocityX, velocityY, velocityZ, 47);

			// baseScale ranges from 0.13 to 0.22.
			this.baseScale = 0.13F + variation * 0.09F;
			this.field_70544_f = this.baseScale;
			// variation × 7, truncated, gives 0–7, and the min caps it at 6 so a variation of
			// exactly 1 still lands on 14. Variation 0.5 gives 8 + 3 = 11 ticks.
			this.field_70547_e = SPARK_MIN_LIFETIME + Math.min(SPARK_MAX_LIFETIME - SPARK_MIN_LIFETIME, (int) (variation * (SPARK_MAX_LIFETIME - SPARK_MIN_LIFETIME + 1)));
			this.field_70545_g = 0.0F;
			this.field_190017_n = false;
			this.field_187129_i = velocityX;
			this.field_187130_j = velocityY;
			this.field_187131_k = velocityZ;
			this.field_190014_F = rotation * TWO_PI;
			// Spin per tick lies between -0.17 and 0.17 radians, and its sign comes from the third
			// draw.
			this.rollSpeed = (rotationDirection - 0.5F) * 0.34F;

			// Red sparks keep full red with a little green and blue (up to 0.14 and 0.23). Blue
			// sparks keep full blue with red up to 0.24 and green 0.48–0.64.
			if (red) {
				this.func_70538_b(1.0F, 0.08F + variation * 0.06F, 0.16F + variation * 0.07F);
			} else {
				this.func_70538_b(0.16F + variation * 0.08F, 0.48F + variation * 0.16F, 1.0F);
			}
			this.func_82338_g(1.0F);
			this.func_217566_b(sprites);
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
			// Once field_187133_m is set, alpha is forced to 0 and the rest of the update is
			// skipped.
			if (this.field_187133_m) {
				this.func_82338_g(0.0F);
				return;
			}
			// The clamp keeps life within 0–1, so the easing, size and alpha below stay in range.
			float life = MathHelper.func_76131_a(this.field_70546_d / (float) this.field_70547_e, 0.0F, 1.0F);
			float eased = smooth(life);
			// The current angle is copied to field_190015_G before it advances by rollSpeed.
			this.field_190015_G = this.field_190014_F;
			this.field_190014_F += this.rollSpeed;
			// 88 percent of the motion is kept each tick, so about 28 percent remains after 10
			// ticks.
			this.field_187129_i *= SPARK_MOTION_DAMPING;
			this.field_187130_j *= SPARK_MOTION_DAMPING;
			this.field_187131_k *= SPARK_MOTION_DAMPING;
			// Size and alpha both follow eased life: at life 0.5 eased is 0.5, giving 0.64 ×
			// baseScale and alpha 0.5. At life 1, size is 0.28 × baseScale and alpha is 0.
			this.field_70544_f = this.baseScale * (1.0F - eased * 0.72F);
			this.func_82338_g(1.0F - eased);
			this.func_217567_a(this.sprites.func_217591_a(this.field_70546_d, this.field_70547_e));
		}

	}

	private static final class PressureWispParticle extends SpriteTexturedParticle {

		private final IAnimatedSprite sprites;
		private final float baseScale;
		private final float rollSpeed;

		private PressureWispParticle(ClientWorld world, double x, double y, double z, double velocityX, double velocityY, double velocityZ, IAnimatedSprite sprites) {
			super(world, x, y, z);
			this.sprites = sprites;

			float variation = deterministic01(x, y, z, velocityX, velocityY, velocityZ, 59);
			float rotation = deterministic01(x, y, z, velocityX, velocityY, velocityZ, 71);
			float hue = deterministic01(x, y, z, velocityX, velocityY, velocityZ, 83);

			// baseScale ranges from 0.34 to 0.58. The wisp starts at 52 percent of it, which
			// matches the tick's size formula at eased 0.
			this.baseScale = 0.34F + variation * 0.24F;
			this.field_70544_f = this.baseScale * 0.52F;
			// Same capping as the sparks: variation maps to 16–24 ticks, and variation 1 still
			// gives 24.
			this.field_70547_e = WISP_MIN_LIFETIME + Math.min(WISP_MAX_LIFETIME - WISP_MIN_LIFETIME, (int) (variation * (WISP_MAX_LIFETIME - WISP_MIN_LIFETIME + 1)));
			this.field_70545_g = 0.0F;
			this.field_190017_n = false;
			this.field_187129_i = velocityX;
			// A small upward push is added to the spawn velocity.
			this.field_187130_j = velocityY + 0.003D;
			this.field_187131_k = velocityZ;
			this.field_190014_F = rotation * TWO_PI;
			// rollSpeed reuses the rotation draw, so start angle and spin are linked. Rotation 0.2
			// starts at 0.4π and turns -0.0195 radians per tick.
			this.rollSpeed = (rotation - 0.5F) * 0.065F;
			// One hue draw raises red and green together, from (0.78, 0.82) up to (0.90, 0.92),
			// with blue fixed at 1.
			this.func_70538_b(0.78F + hue * 0.12F, 0.82F + hue * 0.10F, 1.0F);
			// Alpha starts at 0, so the wisp is invisible until the tick fades it in.
			this.func_82338_g(0.0F);
			this.func_217566_b(sprites);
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
			if (this.field_187133_m) {
				this.func_82338_g(0.0F);
				return;
			}
			float life = MathHelper.func_76131_a(this.field_70546_d / (float) this.field_70547_e, 0.0F, 1.0F);
			float eased = smooth(life);
			// fadeIn is the eased ramp over the first 12 percent of life, and it stays 1
			// afterwards.
			float fadeIn = smooth(Math.min(1.0F, life / 0.12F));
			this.field_190015_G = this.field_190014_F;
			this.field_190014_F += this.rollSpeed;
			this.field_187129_i *= 0.92D;
			// Vertical motion is damped and nudged upward each tick, so it settles near 0.0015 /
			// 0.07 ≈ 0.021 upward whatever its start.
			this.field_187130_j = this.field_187130_j * 0.93D + 0.0015D;
			this.field_187131_k *= 0.92D;
			// Size grows from 0.52 to 1.58 × baseScale over the life.
			this.field_70544_f = this.baseScale * (0.52F + eased * 1.06F);
			// Alpha rises with fadeIn and falls with eased, clamped to WISP_MAX_ALPHA. At life
			// 0.06, fadeIn is smooth(0.5) = 0.5 and eased is about 0.01, giving about 0.158.
			this.func_82338_g(MathHelper.func_76131_a(WISP_MAX_ALPHA * fadeIn * (1.0F - eased), 0.0F, WISP_MAX_ALPHA));
			this.func_217567_a(this.sprites.func_217591_a(this.field_70546_d, this.field_70547_e));
		}

	}

	/**
	 * Clamps to 0–1, then applies 3t² - 2t³, which has zero slope at both ends; smooth(0.25) =
	 * 0.15625 and smooth(0.5) = 0.5.
	 */
	private static float smooth(float value) {
		float clamped = MathHelper.func_76131_a(value, 0.0F, 1.0F);
		return clamped * clamped * (3.0F - 2.0F * clamped);
	}

	// Hashes position and velocity into a repeatable value in [0, 1]
	private static float deterministic01(double x, double y, double z, double velocityX, double velocityY, double velocityZ, int salt) {
		// Each coordinate is offset by a scaled velocity component, and the three bit patterns are
		// rotated apart before being XORed together with the salted constant. Swapping axes or
		// changing one velocity component therefore changes the hash.
		long bits = Double.doubleToLongBits(x + velocityZ * 31.0D)
				^ Long.rotateLeft(Double.doubleToLongBits(y + velocityX * 17.0D), 21)
				^ Long.rotateLeft(Double.doubleToLongBits(z + velocityY * 13.0D), 43)
				^ (salt * 0x9E3779B97F4A7C15L);
		// These shift-and-multiply rounds spread every input bit across the whole 64-bit word.
		bits ^= bits >>> 30;
		bits *= 0xBF58476D1CE4E5B9L;
		bits ^= bits >>> 27;
		bits *= 0x94D049BB133111EBL;
		bits ^= bits >>> 31;
		// The top 24 bits are divided by the largest 24-bit value, so results run from 0 up to
		// exactly 1 inclusive.
		return (float) ((bits >>> 40) & 0xFFFFFFL) / 16777215.0F;
	}

}
