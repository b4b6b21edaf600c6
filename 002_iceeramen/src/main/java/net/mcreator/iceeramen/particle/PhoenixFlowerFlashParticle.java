/*
 * Registers the "phoenix_flower_flash" particle type and, on the client, a factory for a short,
 * nearly stationary burst drawn with FIRE_ADDITIVE. Unlike the other particle classes here, it has
 * no pending-scale hook; each particle picks a random maxScale. Its size follows the piecewise
 * curve in getFlashScaleProgress, which is used both in the tick and in func_217561_b with
 * partialTick added. Its alpha follows getFlashAlpha, while the green and blue channels fall over
 * its life.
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
public class PhoenixFlowerFlashParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("phoenix_flower_flash"));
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
		private final float maxScale;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			this.func_187115_a(0.34F, 0.34F);

			// Random in [0.52, 0.74). The size set on the next line holds only until the first
			// tick recomputes it.
			this.maxScale = 0.52F + this.field_187136_p.nextFloat() * 0.22F;
			this.field_70544_f = this.maxScale * 0.22F;
			// Random value from 4 to 6, so life advances by about 0.17 to 0.25 per tick.
			this.field_70547_e = 4 + this.field_187136_p.nextInt(3);
			this.field_70545_g = 0.0F;
			this.field_190017_n = false;
			// Spawn velocity is cut to 1%, so the flash barely drifts.
			this.field_187129_i = vx * 0.01D;
			this.field_187130_j = vy * 0.01D;
			this.field_187131_k = vz * 0.01D;
			this.field_190014_F = 0.0F;
			this.func_70538_b(1.0F, 1.0F, 0.85F);
			this.func_82338_g(1.0F);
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
				this.field_187129_i *= 0.86D;
				this.field_187130_j *= 0.86D;
				this.field_187131_k *= 0.86D;

				this.field_70544_f = this.maxScale * getFlashScaleProgress(life);
				// Alpha stays at 0.92 until life 0.3, then falls with getFlashAlpha.
				this.func_82338_g(0.92F * getFlashAlpha(life));
				// Green falls from 1 to a floor of 0.5 and blue from 0.85 to a floor of 0.10. With
				// a 4-tick life, life 0.5 gives (1, 0.75, 0.475).
				this.func_70538_b(1.0F, Math.max(0.5F, 1.0F - life * 0.5F), Math.max(0.10F, 0.85F - life * 0.75F));
				this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}

		@Override
		public float func_217561_b(float partialTick) {
			float life = MathHelper.func_76131_a(((float) this.field_70546_d + partialTick) / (float) this.field_70547_e, 0.0F, 1.0F);
			return this.maxScale * getFlashScaleProgress(life);
		}

		/**
		 * Rises linearly from 0.30 to 1.0 over life [0, 0.2), holds 1.0 until 0.4, then falls
		 * quadratically to 0.30 at life 1. Life 0.1 gives 0.65, and life 0.7 gives 1 - 0.25 * 0.7
		 * = 0.825.
		 */
		private static float getFlashScaleProgress(float life) {
			if (life < 0.20F) {
				return 0.30F + (life / 0.20F) * 0.70F;
			}
			if (life < 0.40F) {
				return 1.0F;
			}
			float shrink = (life - 0.40F) / 0.60F;
			return 1.0F - shrink * shrink * 0.70F;
		}

		/**
		 * Full alpha until life 0.3, then 1 - fade². Life 0.65 gives fade 0.5 and alpha 0.75, and
		 * life 1 gives 0.
		 */
		private static float getFlashAlpha(float life) {
			if (life < 0.30F) {
				return 1.0F;
			}
			float fade = (life - 0.30F) / 0.70F;
			return MathHelper.func_76131_a(1.0F - fade * fade, 0.0F, 1.0F);
		}
	}
}
