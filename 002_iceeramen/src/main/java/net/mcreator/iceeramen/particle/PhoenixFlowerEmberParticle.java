/*
 * Registers the "phoenix_flower_ember" particle type and, on the client, a factory for small
 * glowing sprites drawn with FIRE_ADDITIVE from PhoenixFlowerParticleRenderTypes. setNextScale
 * stores a clamped, thread-local size multiplier, which the next constructed particle reads and
 * resets through consumeNextScale. The constructor adds a small upward kick to the spawn velocity
 * and starts the particle fully transparent. Each tick then damps horizontal motion, fades alpha
 * in quickly and out linearly, shrinks the size and lowers the green and blue channels.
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
public class PhoenixFlowerEmberParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
	// Scale for the next particle spawned on this thread; reset to 1 once consumed.
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1.0F;
		}
	};

	public static void setNextScale(float scale) {
		// The upper bound here is 1.5, below the lightning spark's 3.2, so 2.0 is stored as 1.5.
		NEXT_SCALE.set(Math.max(0.05F, Math.min(1.5F, scale)));
	}

	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1.0F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("phoenix_flower_ember"));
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

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// Passes fixed 0.08 values to func_187115_a; these do not follow the pending scale.
			this.func_187115_a(0.08F, 0.08F);

			// Random base in [0.038, 0.083), times the pending scale. For example, base 0.06 with
			// scale 1.5 gives 0.09.
			this.baseScale = (0.038F + this.field_187136_p.nextFloat() * 0.045F) * consumeNextScale();
			// The first tick recomputes field_70544_f from baseScale, so this 55% value holds only
			// until then.
			this.field_70544_f = this.baseScale * 0.55F;
			this.field_70547_e = 14 + this.field_187136_p.nextInt(9);
			this.field_70545_g = 0.018F;
			this.field_190017_n = false;
			this.field_187129_i = vx;
			// Adds a constant 0.018 to the vertical speed given at spawn.
			this.field_187130_j = vy + 0.018D;
			this.field_187131_k = vz;
			this.func_70538_b(1.0F, 0.58F + this.field_187136_p.nextFloat() * 0.3F, 0.08F);
			// Alpha starts at 0 and is raised by fadeIn in the tick.
			this.func_82338_g(0.0F);
			this.func_217568_a(spriteSet);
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
				// Only x and z are damped here; vertical speed is left to the superclass tick.
				this.field_187129_i *= 0.95D;
				this.field_187131_k *= 0.95D;

				// fadeIn reaches 1 once life is 1/8, and alpha is 0.95 * fadeIn * (1 - life). Life
				// 0.0625 gives 0.95 * 0.5 * 0.9375 ≈ 0.445, and life 0.5 gives 0.475.
				float fadeIn = MathHelper.func_76131_a(life * 8.0F, 0.0F, 1.0F);
				float fadeOut = 1.0F - life;
				// Shrinks linearly to 55% of baseScale at life 1.
				this.field_70544_f = this.baseScale * (1.0F - life * 0.45F);
				this.func_82338_g(MathHelper.func_76131_a(0.95F * fadeIn * fadeOut, 0.0F, 1.0F));
				// Red stays 1. Green falls from 0.8 by 0.26 over the lifetime (floor 0.42), and
				// blue from 0.14 by 0.07 (floor 0.04, cap 0.2). At life 1 this gives (1, 0.54,
				// 0.07).
				this.func_70538_b(1.0F, MathHelper.func_76131_a(0.8F - life * 0.26F, 0.42F, 1.0F), MathHelper.func_76131_a(0.14F - life * 0.07F, 0.04F, 0.2F));
				this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}
	}
}
