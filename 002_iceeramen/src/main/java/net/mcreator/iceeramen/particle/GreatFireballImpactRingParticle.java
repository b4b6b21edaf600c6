/*
 * Defines an expanding, spinning orange ring particle, registers it, and lets callers set the size
 * of the next ring through a per-thread pending scale. The type is registered on the mod event
 * bus, and on the client a factory is bound to its sprite set. Each particle the factory builds
 * reads the pending scale in its constructor, which resets it to 1. Every tick the ring turns,
 * slows, widens and fades out along a smoothstep curve, and its sprite frame follows its age.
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
public class GreatFireballImpactRingParticle {
	/**
	 * The same instance is the registry entry and the key the client factory is bound to in
	 * registerParticle.
	 */
	public static final BasicParticleType particle = new BasicParticleType(false);
	// Scale applied to the next particle spawned on this thread, reset after use
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1F;
		}
	};

	public static void setNextScale(float scale) {
		// Clamps to 0.1..3.4 before storing, so setNextScale(5) stores 3.4 and setNextScale(0)
		// stores 0.1; only a particle constructed later on the calling thread sees it.
		NEXT_SCALE.set(Math.max(0.1F, Math.min(3.4F, scale)));
	}

	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		// Resetting to 1 makes each set value apply to a single particle; a second spawn without
		// another setNextScale uses the default.
		NEXT_SCALE.set(1F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("great_fireball_impact_ring"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, spriteSet -> new CustomParticleFactory(spriteSet));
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
			// Base size is 1.12..1.54 times the pending scale, e.g. 1.33 * 2 = 2.66, and reading
			// it here uses that scale up.
			this.baseScale = (1.12F + this.field_187136_p.nextFloat() * 0.42F) * consumeNextScale();
			this.field_70544_f = this.baseScale * 0.28F;
			this.func_187115_a(0.5F, 0.5F);
			// Lifetime is 8 to 11 ticks, the divisor that turns age into the 0..1 life fraction
			// used in the tick.
			this.field_70547_e = 8 + this.field_187136_p.nextInt(4);
			this.field_70545_g = 0F;
			this.field_190017_n = false;
			// Incoming velocity is cut to 4% and then damped by 0.86 per tick, so the ring stays
			// close to where it spawned.
			this.field_187129_i = vx * 0.04D;
			this.field_187130_j = vy * 0.04D;
			this.field_187131_k = vz * 0.04D;
			this.field_190014_F = this.field_187136_p.nextFloat() * 6.2831855F;
			this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5F) * 0.06F;
			this.func_70538_b(1F, 0.45F + this.field_187136_p.nextFloat() * 0.18F, 0.035F);
			this.func_82338_g(0.94F);
			this.func_217566_b(spriteSet);
		}

		@Override
		public int func_189214_a(float partialTick) {
			// A constant packed light value is returned, so the ring's brightness does not depend
			// on the light where it is.
			return 15728880;
		}

		public IParticleRenderType func_217558_b() {
			// The translucent sheet is needed for the alpha fade to show.
			return IParticleRenderType.field_217603_c;
		}

		@Override
		public void func_189213_a() {
			super.func_189213_a();
			// The base tick ages the particle and can remove it once age reaches lifetime;
			// skipping the rest avoids updating a removed particle.
			if (!this.field_187133_m) {
				float life = (float) this.field_70546_d / this.field_70547_e;
				// Storing the previous roll before advancing lets the renderer interpolate the
				// spin between ticks.
				this.field_190015_G = this.field_190014_F;
				this.field_190014_F += this.rotSpeed;
				this.field_187129_i *= 0.86D;
				this.field_187130_j *= 0.86D;
				this.field_187131_k *= 0.86D;
				// Size grows linearly from 0.28 to 2.18 times baseScale over the lifetime.
				this.field_70544_f = this.baseScale * (0.28F + life * 1.9F);
				// Smoothstep of life gives 0 at spawn, 0.5 at half life and 1 at the end, so alpha
				// goes 0.94, 0.47, then 0.
				float eased = life * life * (3F - 2F * life);
				this.func_82338_g(MathHelper.func_76131_a(0.94F * (1F - eased), 0F, 1F));
				this.func_217567_a(spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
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
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
		}
	}
}
