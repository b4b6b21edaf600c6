/*
 * Registers a client-side foam particle that rises gently, spins slowly and swells while fading in
 * and then out. It takes no per-spawn multiplier: its size comes only from randomness, and its
 * velocity is the spawn speed scaled down. The type is registered on the MOD bus. On the client, a
 * factory builds one CustomParticle per spawn with the shared sprite set. After each base tick,
 * the particle advances spin, damping, size, alpha and sprite frame unless it has been removed.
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
public class WaterDragonFoamParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);

	/**
	 * Peak alpha, reached only where both fades are close to 1.
	 */
	private static final float MAX_ALPHA = 0.42f;

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("water_dragon_foam"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, CustomParticleFactory::new);
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		private final float baseScale;
		private final float rotSpeed;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// A random 0.19 to 0.41, with no outside multiplier.
			this.baseScale = 0.19f + this.field_187136_p.nextFloat() * 0.22f;
			this.field_70544_f = this.baseScale * 0.38f;
			func_187115_a(0.24f, 0.24f);
			// Lives 14 to 22 ticks.
			this.field_70547_e = 14 + this.field_187136_p.nextInt(9);
			this.field_70545_g = 0.004f;
			this.field_190017_n = false;
			this.field_187129_i = vx * 0.62d;
			// Vertical speed keeps 58% plus a 0.012 upward push, while horizontal speed keeps 62%.
			this.field_187130_j = vy * 0.58d + 0.012d;
			this.field_187131_k = vz * 0.62d;
			this.field_190014_F = this.field_187136_p.nextFloat() * 6.2831855f;
			this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5f) * 0.08f;
			func_70538_b(0.82f + this.field_187136_p.nextFloat() * 0.12f, 0.96f, 1.00f);
			// Starts invisible; the tick's fade-in raises alpha from the first update on.
			func_82338_g(0.0f);
			func_217566_b(spriteSet);
		}

		@Override
		public int func_189214_a(float partialTick) {
			return 15728880;
		}

		public IParticleRenderType func_217558_b() {
			return IParticleRenderType.field_217603_c;
		}

		@Override
		public void func_189213_a() {
			super.func_189213_a();
			if (!this.field_187133_m) {
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				// Quick linear fade-in, then smoothstep fade-out
				float fadeIn = Math.min(1.0f, life / 0.18f);
				float fadeOut = 1.0f - life * life * (3.0f - 2.0f * life);
				this.field_190015_G = this.field_190014_F;
				this.field_190014_F += this.rotSpeed;
				// Horizontal speed keeps 88% and vertical speed keeps 86% each tick.
				this.field_187129_i *= 0.88d;
				this.field_187130_j *= 0.86d;
				this.field_187131_k *= 0.88d;
				// Swells from 0.38 to 1.46 times baseScale.
				this.field_70544_f = this.baseScale * (0.38f + life * 1.08f);
				func_82338_g(MAX_ALPHA * fadeIn * fadeOut);
				func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}
	}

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
}
