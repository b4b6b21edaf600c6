/*
 * Registers a faint, warm haze particle that rises, widens and fades over 10 to 17 ticks.
 * setNextScale stores a clamped per-thread scale, and the next particle built on that thread
 * consumes it and resets it to 1. On the client the factory binds the registered type to its
 * sprite set and builds each particle from it.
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
public class DestroyerFlameHeatParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);

	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1.0F;
		}
	};

	public static void setNextScale(float scale) {
		// Clamped to 0.05..2.6, so 4 becomes 2.6.
		NEXT_SCALE.set(Math.max(0.05F, Math.min(2.6F, scale)));
	}

	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1.0F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("destroyer_flame_heat"));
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
			// The base size is 0.48..0.80 times the pending scale.
			this.baseScale = (0.48F + field_187136_p.nextFloat() * 0.32F) * consumeNextScale();
			this.field_70544_f = this.baseScale * 0.7F;
			// The collision box is taller than it is wide and is not scaled.
			this.func_187115_a(0.28F, 0.58F);
			this.field_70547_e = 10 + field_187136_p.nextInt(8);
			// Negative gravity makes the base tick push the haze upward.
			this.field_70545_g = -0.018F;
			this.field_190017_n = false;
			// The particle keeps 58% of its spawn speed, and 0.035 is added upward on the next
			// line.
			this.field_187129_i = mx * 0.58D;
			this.field_187130_j = my * 0.58D + 0.035D;
			this.field_187131_k = mz * 0.58D;
			this.func_70538_b(1.0F, 0.72F + field_187136_p.nextFloat() * 0.12F, 0.28F);
			// The starting alpha of 0.46 is also the peak that the tick fades down from.
			this.func_82338_g(0.46F);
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
				// Drag takes about 11% of horizontal speed and 10% of vertical speed each tick.
				this.field_187129_i *= 0.89D;
				this.field_187130_j *= 0.90D;
				this.field_187131_k *= 0.89D;
				// Size grows from 0.7 to 1.12 times the base over the lifetime.
				this.field_70544_f = this.baseScale * (0.7F + life * 0.42F);
				// Alpha falls from 0.46 to 0 along a smoothstep curve.
				this.func_82338_g(0.46F * (1.0F - life * life * (3.0F - 2.0F * life)));
				// The frame is picked by age relative to lifetime.
				this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}
	}
}
