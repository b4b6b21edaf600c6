/*
 * Registers a short flash particle that jumps to full size and then shrinks, fades and cools from
 * pale yellow toward orange-red over four to six ticks. setNextScale stores a clamped per-thread
 * scale, and the next particle built on that thread consumes it and resets it to 1. On the client
 * the factory binds the registered type to its sprite set and builds each particle from it.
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
public class DestroyerFlameContactFlashParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);

	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1.0F;
		}
	};

	public static void setNextScale(float scale) {
		// Clamped to 0.08..2.6, so 3 becomes 2.6.
		NEXT_SCALE.set(Math.max(0.08F, Math.min(2.6F, scale)));
	}

	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1.0F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("destroyer_flame_contact_flash"));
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
		private final float maxScale;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double mx, double my, double mz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// The peak size is 0.76..1.04 times the pending scale, and the flash starts at 26% of
			// it.
			this.maxScale = (0.76F + field_187136_p.nextFloat() * 0.28F) * consumeNextScale();
			this.field_70544_f = this.maxScale * 0.26F;
			// The collision box is fixed and ignores the pending scale.
			this.func_187115_a(0.36F, 0.36F);
			this.field_70547_e = 4 + field_187136_p.nextInt(3);
			this.field_70545_g = 0.0F;
			this.field_190017_n = false;
			// Spawn speed is cut to 1.2%, so a speed of 1 leaves a drift of 0.012 per tick.
			this.field_187129_i = mx * 0.012D;
			this.field_187130_j = my * 0.012D;
			this.field_187131_k = mz * 0.012D;
			this.func_70538_b(1.0F, 0.86F, 0.44F);
			this.func_82338_g(1.0F);
			this.func_217566_b(spriteSet);
		}

		@Override
		public int func_189214_a(float partialTick) {
			// A fixed packed light value keeps the flash equally bright wherever it is.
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
				// Size grows from 26% to full over the first 22% of life, then falls by 0.56 per
				// unit of life to about 56% at the end. At life 0.11 the factor is 0.26 + 0.5 ×
				// 0.74 = 0.63.
				this.field_70544_f = this.maxScale * (life < 0.22F ? (0.26F + life / 0.22F * 0.74F) : (1.0F - (life - 0.22F) * 0.56F));
				// Alpha falls from 1 to 0 along a smoothstep curve.
				this.func_82338_g(1.0F - life * life * (3.0F - 2.0F * life));
				// Over the lifetime, green goes from 0.86 to 0.44 and blue from 0.44 to 0.10.
				this.func_70538_b(1.0F, Math.max(0.42F, 0.86F - life * 0.42F), Math.max(0.05F, 0.44F - life * 0.34F));
				// The frame is picked by age relative to lifetime.
				this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}
	}
}
