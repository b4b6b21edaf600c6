/*
 * Registers a particle type and its client factory for a small red bubble that rises, swells and
 * pops. Each tick after the base update picks one of eight sprite frames from the particle's age,
 * and the UV getters crop that frame to a per-frame rectangle from CELLS. The tick also fades
 * opacity in and out, damps horizontal drift and pushes the bubble upward. It removes the particle
 * when it comes near the viewed entity in first-person view. The render scale follows a
 * swell-then-pop curve, computed separately from the tick.
 */
package net.mcreator.iceeramen.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.IAnimatedSprite;
import net.minecraft.client.particle.IParticleFactory;
import net.minecraft.client.particle.IParticleRenderType;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SpriteTexturedParticle;
import net.minecraft.client.settings.PointOfView;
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
public class TailedBeastChakraBubbleParticle {
	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("tailed_beast_chakra_bubble"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, CustomParticleFactory::new);
	}

	public static final BasicParticleType particle = new BasicParticleType(false);

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
		private final IAnimatedSprite spriteSet;

		public CustomParticleFactory(IAnimatedSprite spriteSet) {
			this.spriteSet = spriteSet;
		}

		public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		private final float bubbleSize;
		// Per-frame sub-rectangle of the sprite (minU, minV, maxU, maxV) in half-pixel units
		private static final int[][] CELLS = {{12, 26, 17, 32}, {15, 24, 21, 31}, {11, 22, 17, 28}, {14, 17, 19, 23}, {17, 15, 22, 21}, {13, 13, 19, 19}, {14, 5, 19, 12}, {17, 4, 22, 10}};
		private int frame;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			this.func_187115_a(0.12F, 0.12F);
			// Base size is 0.09 to 0.19 before the swell curve is applied.
			this.bubbleSize = 0.09F + this.field_187136_p.nextFloat() * 0.10F;
			this.field_70544_f = this.bubbleSize;
			// Lifetime of 16 to 24 ticks.
			this.field_70547_e = 16 + this.field_187136_p.nextInt(9);
			this.field_70545_g = -0.012F;
			this.field_190017_n = false;
			this.field_187129_i = vx;
			this.field_187130_j = vy;
			this.field_187131_k = vz;
			float warmth = this.field_187136_p.nextFloat();
			// warmth blends from a dark red (0.38, 0.015, 0.025) at 0 to a brighter red (0.80,
			// 0.05, 0.05) at 1.
			this.func_70538_b(0.38F + warmth * 0.42F, 0.015F + warmth * 0.035F, 0.025F + warmth * 0.025F);
			// Starts fully transparent; the tick fades it in.
			this.field_82339_as = 0.0F;
			this.func_217567_a(spriteSet.func_217591_a(0, 7));
		}

		public IParticleRenderType func_217558_b() {
			return IParticleRenderType.field_217603_c;
		}

		// Always rendered at full brightness
		public int func_189214_a(float partial) {
			return 15728880;
		}

		protected float func_217563_c() {
			// The CELLS value is halved, and the sprite converts the result to a coordinate; for
			// frame 0 the left edge is 12 × 0.5 = 6.0.
			return this.field_217569_E.func_94214_a(CELLS[this.frame][0] * 0.5D);
		}

		protected float func_217564_d() {
			return this.field_217569_E.func_94214_a(CELLS[this.frame][2] * 0.5D);
		}

		protected float func_217562_e() {
			return this.field_217569_E.func_94207_b(CELLS[this.frame][1] * 0.5D);
		}

		protected float func_217560_f() {
			return this.field_217569_E.func_94207_b(CELLS[this.frame][3] * 0.5D);
		}

		// Swells over most of the lifetime, then shrinks to nothing in the last 20%
		public float func_217561_b(float partial) {
			float life = Math.min(1.0F, ((float) this.field_70546_d + partial) / (float) this.field_70547_e);
			// Examples: life 0 gives 0.35, and life 0.8 gives 0.35 + 0.85 × sin(π/2) = 1.2, which
			// then holds. At life 0.9, pop is 0.5, so the size is 0.6 × bubbleSize.
			float swell = 0.35F + 0.85F * (float) Math.sin((Math.PI * Math.min(life, 0.8F)) / 1.6F);
			float pop = life < 0.8F ? 1.0F : (1.0F - life) / 0.2F;
			return this.bubbleSize * swell * pop;
		}

		public void func_189213_a() {
			super.func_189213_a();
			// The rest runs only while field_187133_m is false after the base tick.
			if (!this.field_187133_m) {
				Minecraft minecraft = Minecraft.func_71410_x();
				// Remove bubbles too close to a first-person camera
				if (minecraft != null && minecraft.field_71474_y != null && minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON && minecraft.func_175606_aa() != null && minecraft.func_175606_aa().func_70092_e(this.field_187126_f, this.field_187127_g, this.field_187128_h) < 6.25D) {
					this.func_187112_i();
					return;
				}
				// Integer division spreads eight frames across the lifetime; for example, lifetime
				// 20 and age 13 give 104 / 20 = frame 5. The cap keeps the index inside CELLS.
				this.frame = Math.min(7, this.field_70546_d * 8 / this.field_70547_e);
				this.func_217567_a(this.spriteSet.func_217591_a(this.frame, 7));
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				// Opacity peaks at 0.85, ramps in over the first 12% of life and out over the last
				// 18%; at life 0.06 it is 0.425.
				this.field_82339_as = 0.85F * Math.min(1.0F, life / 0.12F) * Math.min(1.0F, (1.0F - life) / 0.18F);
				this.field_187129_i *= 0.96D;
				this.field_187131_k *= 0.96D;
				// Horizontal drift loses 4% per tick, while vertical speed gains 0.003 per tick.
				this.field_187130_j += 0.003D;
			}
		}
	}
}
