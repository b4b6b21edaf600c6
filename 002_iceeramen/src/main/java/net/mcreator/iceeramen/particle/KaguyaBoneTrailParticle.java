/*
 * Registers a particle type for fine trail dust and, on the client, a factory that builds each
 * spawn as a CustomParticle with the factory's sprite set. Each particle rolls its size, lifetime,
 * spin and shade once. Each func_189213_a call then damps its motion, grows it a little and fades
 * it along a smooth curve from its lower starting alpha.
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

// 飛翔軌跡の細かい骨粉。薄めの不透明度で、なめらかに消える。
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class KaguyaBoneTrailParticle {

	public static final BasicParticleType particle = new BasicParticleType(false);

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("kaguya_bone_trail"));
	}

	@SubscribeEvent
	@OnlyIn(Dist.CLIENT)
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		Minecraft.func_71410_x().field_71452_i
				.func_215234_a(particle, CustomParticleFactory::new);
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		private final float baseScale;
		private final float rotSpeed;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz,
				IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// baseScale spans 0.045 to just under 0.1; field_70547_e below spans 7 to 11.
			this.baseScale = 0.045F + this.field_187136_p.nextFloat() * 0.055F;
			this.field_70544_f = this.baseScale;
			this.field_70547_e = 7 + this.field_187136_p.nextInt(5);
			this.field_70545_g = 0.004F;
			this.field_190017_n = false;
			this.field_187129_i = vx;
			this.field_187130_j = vy;
			this.field_187131_k = vz;
			this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2F);
			this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5F) * 0.2F;
			// One shade drives all channels, with green at 95% of it and blue at 78%; at shade 0.9
			// the colour is 0.9, 0.855, 0.702.
			float shade = 0.84F + this.field_187136_p.nextFloat() * 0.12F;
			this.func_70538_b(shade, shade * 0.95F, shade * 0.78F);
			this.func_82338_g(0.78F);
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
			// After the super call, nothing below runs once field_187133_m is set.
			if (!this.field_187133_m) {
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				// Subtracts the smoothstep curve life * life * (3 - 2 * life): life 0.25 gives
				// fade 0.84, life 0.5 gives 0.5 and life 0.75 gives 0.16.
				float fade = 1.0F - life * life * (3.0F - 2.0F * life);
				// Saves the angle before the increment, so both the previous and current values
				// are held.
				this.field_190015_G = this.field_190014_F;
				this.field_190014_F += this.rotSpeed;
				// All axes keep 83% per call; after four calls about 0.47 of the starting speed is
				// left.
				this.field_187129_i *= 0.83D;
				this.field_187130_j *= 0.83D;
				this.field_187131_k *= 0.83D;
				// Starts at 0.9 times baseScale and reaches 1.28 times at life 1.
				this.field_70544_f = this.baseScale * (0.9F + life * 0.38F);
				// Alpha starts near 0.78, and the clamp keeps it at 0 if life passes 1.
				this.func_82338_g(MathHelper.func_76131_a(0.78F * fade, 0.0F, 1.0F));
				this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
		private final IAnimatedSprite spriteSet;

		private CustomParticleFactory(IAnimatedSprite spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z,
				double xSpeed, double ySpeed, double zSpeed) {
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}
}
