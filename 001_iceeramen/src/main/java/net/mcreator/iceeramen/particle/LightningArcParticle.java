/*
 * Defines one particle type, registered as "lightning_arc", along with the client-side particle it
 * spawns. When the registry event fires, the type is added to the registry. On the client, a
 * factory is bound to the type, and that factory builds one CustomParticle per spawn using the
 * sprite set it was given. A caller can queue a size multiplier with setNextScale right before
 * spawning, and the constructor consumes it on the same thread. Each particle starts with a random
 * size, angle and bluish tint. On every update it slows down, grows slightly, fades out and picks
 * its sprite frame from its progress.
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
public class LightningArcParticle {

	public static final BasicParticleType particle = new BasicParticleType(false);

	// Scale for the next particle spawned on this thread; reset to 1 once consumed.
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1.0F;
		}
	};

	/**
	 * Clamps the value into [0.08, 5] before storing it, so 7 becomes 5 and 0.01 becomes 0.08.
	 * Only a particle constructed on this same thread sees it, and a second call before that spawn
	 * overwrites the first.
	 */
	public static void setNextScale(float scale) {
		NEXT_SCALE.set(Math.max(0.08F, Math.min(5.0F, scale)));
	}

	/**
	 * Reading resets the slot to 1, so a queued scale affects only the next particle built on this
	 * thread.
	 */
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1.0F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("lightning_arc"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		// The lambda wraps the given sprite set in a factory, and that factory hands the same set
		// to every particle it builds.
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, spriteSet -> new CustomParticleFactory(spriteSet));
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		private final float baseScale;
		private final float rollSpeed;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			float scale = consumeNextScale();
			// The base size is a random 0.18 to 0.36 times the queued scale; for example, 0.27 × 2
			// = 0.54.
			this.baseScale = (0.18f + this.field_187136_p.nextFloat() * 0.18f) * scale;
			this.field_70544_f = this.baseScale;
			// nextInt(5) yields 0 to 4, so field_70547_e lands between 5 and 9, and the update
			// divides by it to get life.
			this.field_70547_e = 5 + this.field_187136_p.nextInt(5);
			this.field_70545_g = 0.0f;
			this.field_190017_n = false;
			this.field_187129_i = vx;
			this.field_187130_j = vy;
			this.field_187131_k = vz;
			// Sets a random start angle in [0, 2π); rollSpeed then adds between -0.3 and +0.3 to
			// it on each update.
			this.field_190014_F = this.field_187136_p.nextFloat() * 6.2831855f;
			this.rollSpeed = (this.field_187136_p.nextFloat() - 0.5f) * 0.6f;
			this.func_70538_b(0.55f + this.field_187136_p.nextFloat() * 0.18f, 0.82f + this.field_187136_p.nextFloat() * 0.12f, 1.0f);
			this.func_82338_g(0.95f);
			this.func_217566_b(spriteSet);
		}

		@Override
		public int func_189214_a(float partialTick) {
			return 15728880;
		}

		@Override
		public IParticleRenderType func_217558_b() {
			return IParticleRenderType.field_217604_d;
		}

		@Override
		public void func_189213_a() {
			super.func_189213_a();
			if (!this.field_187133_m) {
				// life climbs from 0 toward 1. fade is 1 minus a smoothstep of life, so life 0.5
				// gives fade 0.5 and life 1 gives 0.
				float life = (float) this.field_70546_d / this.field_70547_e;
				float fade = 1.0f - life * life * (3.0f - 2.0f * life);
				// Copying the angle before advancing it keeps the previous value and the current
				// value exactly one rollSpeed apart.
				this.field_190015_G = this.field_190014_F;
				this.field_190014_F += this.rollSpeed;
				// The components seeded from vx, vy and vz shrink by 0.72 per update, so 0.1 drops
				// to about 0.037 after three updates.
				this.field_187129_i *= 0.72;
				this.field_187130_j *= 0.72;
				this.field_187131_k *= 0.72;
				// The size grows linearly to 18% above baseScale by the end of life, while alpha
				// falls from 0.95 along fade.
				this.field_70544_f = this.baseScale * (1.0f + life * 0.18f);
				this.func_82338_g(0.95f * fade);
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
		public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
		}
	}
}
