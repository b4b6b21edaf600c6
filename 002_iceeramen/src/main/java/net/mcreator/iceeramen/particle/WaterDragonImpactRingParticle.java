/*
 * Registers a particle type and its client factory for a pale blue ring that marks an impact. The
 * spawn call's x speed sets the ring size, and the particle itself stays in place. Each tick after
 * the base update widens the ring, turns it slightly, fades it with a smooth curve and picks the
 * sprite for its current age.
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
public class WaterDragonImpactRingParticle {
	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("water_dragon_impact_ring"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, spriteSet -> new CustomParticleFactory(spriteSet));
	}

	public static final BasicParticleType particle = new BasicParticleType(false);
	private static final float MAX_ALPHA = 0.55F;

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
		private final IAnimatedSprite spriteSet;

		private CustomParticleFactory(IAnimatedSprite spriteSet) {
			this.spriteSet = spriteSet;
		}

		public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		private final float baseScale;
		private final float rotSpeed;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// The x speed argument carries the impact size
			float impactScale = MathHelper.func_76131_a((float) Math.abs(vx), 0.35F, 2.6F);
			// Base scale is 78% to 100% of the impact size.
			this.baseScale = (0.78F + this.field_187136_p.nextFloat() * 0.22F) * impactScale;
			this.field_70544_f = this.baseScale * 0.22F;
			this.func_187115_a(0.54F, 0.54F);
			// Lifetime of 9 to 12 ticks.
			this.field_70547_e = 9 + this.field_187136_p.nextInt(4);
			this.field_70545_g = 0.0F;
			this.field_190017_n = false;
			// Velocity is zeroed so the size value passed as x speed does not also move the ring.
			this.field_187129_i = 0.0D;
			this.field_187130_j = 0.0D;
			this.field_187131_k = 0.0D;
			this.field_190014_F = this.field_187136_p.nextFloat() * (float) Math.PI * 2.0F;
			// At most ±0.045 radians per tick, in either direction.
			this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5F) * 0.09F;
			this.func_70538_b(0.72F, 0.95F, 1.0F);
			this.func_82338_g(MAX_ALPHA);
			this.func_217566_b(spriteSet);
		}

		// Always rendered at full brightness
		public int func_189214_a(float partialTick) {
			return 15728880;
		}

		public IParticleRenderType func_217558_b() {
			return IParticleRenderType.field_217603_c;
		}

		public void func_189213_a() {
			super.func_189213_a();
			if (!this.field_187133_m) {
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				// Smoothstep fade: life 0.5 gives 1 - 0.25 × 2 = 0.5, so alpha 0.275; it reaches 0
				// at life 1.
				float fade = 1.0F - life * life * (3.0F - 2.0F * life);
				// The previous rotation is saved before adding this tick's turn.
				this.field_190015_G = this.field_190014_F;
				this.field_190014_F += this.rotSpeed;
				// Grows from 0.22 × baseScale toward 1.87 × baseScale at the end of life.
				this.field_70544_f = this.baseScale * (0.22F + life * 1.65F);
				this.func_82338_g(MathHelper.func_76131_a(MAX_ALPHA * fade, 0.0F, 1.0F));
				// Selects the sprite by age over lifetime, so the frames play once across the
				// ring's life.
				this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}
	}
}
