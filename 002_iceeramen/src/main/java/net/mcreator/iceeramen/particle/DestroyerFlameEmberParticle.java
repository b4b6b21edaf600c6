/*
 * Registers a small glowing ember particle. Its size grows with its spawn speed, and it gets a
 * small upward kick before gravity pulls it down; it shrinks and fades over 17 to 30 ticks.
 * setNextScale stores a clamped per-thread scale, and the next particle built on that thread
 * consumes it and resets it to 1. On the client the factory binds the registered type to its
 * sprite set.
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
public class DestroyerFlameEmberParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);

	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1.0F;
		}
	};

	public static void setNextScale(float scale) {
		// Clamped to 0.05..3.0, so 0.01 becomes 0.05.
		NEXT_SCALE.set(Math.max(0.05F, Math.min(3.0F, scale)));
	}

	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1.0F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("destroyer_flame_ember"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, CustomParticleFactory::new);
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

		protected CustomParticle(ClientWorld world, double x, double y, double z, double mx, double my, double mz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			float birthScale = consumeNextScale();
			// The speed factor is twice the spawn speed, capped at 1.7. A speed of 0.5 gives 1.0,
			// which becomes a size multiplier of 1.28 on the next line; speeds of 0.85 and above
			// give the cap, 1.476.
			float speedScale = Math.min(1.7F, (float) Math.sqrt(mx * mx + my * my + mz * mz) * 2.0F);
			// The base size is 0.075..0.14 times the pending scale times the speed multiplier.
			this.baseScale = (0.075F + field_187136_p.nextFloat() * 0.065F) * birthScale * (1.0F + speedScale * 0.28F);
			this.field_70544_f = this.baseScale;
			this.func_187115_a(0.10F, 0.10F);
			// Lifetime is 17 to 30 ticks.
			this.field_70547_e = 17 + field_187136_p.nextInt(14);
			// Positive gravity makes the base tick pull the ember downward.
			this.field_70545_g = 0.022F;
			this.field_190017_n = false;
			this.field_187129_i = mx;
			// The added upward speed makes the ember rise briefly before it falls.
			this.field_187130_j = my + 0.024D;
			this.field_187131_k = mz;
			// Red is fixed at 1, green varies over 0.48..0.72 and blue stays low, which gives an
			// orange tint.
			this.func_70538_b(1.0F, 0.48F + field_187136_p.nextFloat() * 0.24F, 0.055F);
			// The first frame is chosen by age, so it matches the frames that the tick sets later.
			this.func_217568_a(spriteSet);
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
				// Only horizontal speed is damped here, and vertical motion is left to the base
				// tick and gravity.
				this.field_187129_i *= 0.955D;
				this.field_187131_k *= 0.955D;
				// Size shrinks from the base to 52% of it by the end of life.
				this.field_70544_f = this.baseScale * (1.0F - life * 0.48F);
				// Alpha falls from 1 to 0 along a smoothstep curve.
				this.func_82338_g(1.0F - life * life * (3.0F - 2.0F * life));
				this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}
	}
}
