/*
 * Registers a flash particle type and, on the client, a factory that builds one CustomParticle per
 * spawn. Over five to seven ticks the flash swells quickly, shrinks, fades and shifts its tint.
 * Each tick, the life fraction from age over field_70547_e drives flashScale, flashAlpha and the
 * tint. setNextScale leaves a multiplier in a per-thread slot, and the next constructor on that
 * thread reads it and resets it to 1. The call must therefore precede the spawn on the same
 * thread.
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
public class KirinStrikeFlashParticle {

	public static final BasicParticleType particle = new BasicParticleType(false);
	// Scale applied to the next particle spawned on this thread, reset after use
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1F;
		}
	};

	public static void setNextScale(float scale) {
		// Clamps the request into 0.12–8 before storing it.
		NEXT_SCALE.set(MathHelper.func_76131_a(scale, 0.12F, 8.0F));
	}

	/**
	 * Read-and-reset: returns the pending multiplier, then puts back 1 for later spawns.
	 */
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("kirin_strike_flash"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		Minecraft.func_71410_x().field_71452_i.func_215234_a((ParticleType<BasicParticleType>) particle, spriteSet -> new CustomParticleFactory(spriteSet));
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

		private CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// maxScale is the peak size: a random 0.48–0.68 times the pending scale.
			this.maxScale = (0.48F + this.field_187136_p.nextFloat() * 0.20F) * consumeNextScale();
			// Starting at 22 percent of maxScale matches flashScale(0), so the first tick
			// continues smoothly from the spawn size.
			this.field_70544_f = this.maxScale * 0.22F;
			// nextInt(3) gives 0–2, so the flash lives 5–7 ticks.
			this.field_70547_e = 5 + this.field_187136_p.nextInt(3);
			this.field_70545_g = 0.0F;
			this.field_190017_n = false;
			// Velocity is cut to 1.8 percent, so the flash stays nearly where it spawned.
			this.field_187129_i = vx * 0.018D;
			this.field_187130_j = vy * 0.018D;
			this.field_187131_k = vz * 0.018D;
			this.func_70538_b(0.78F, 0.90F, 1.0F);
			this.func_82338_g(1.0F);
			this.func_217566_b(spriteSet);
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
				float life = this.field_70546_d / (float) this.field_70547_e;
				// Size is recomputed from life each tick rather than decayed, so it depends only
				// on age and field_70547_e.
				this.field_70544_f = this.maxScale * flashScale(life);
				this.func_82338_g(flashAlpha(life));
				// Tint moves from (0.78, 0.90, 1) at spawn, the same tint the constructor sets,
				// toward (0.92, 0.98, 1) at life 1.
				this.func_70538_b(0.78F + life * 0.14F, 0.90F + life * 0.08F, 1.0F);
				this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}

		/**
		 * Size factor: a fast linear swell to 1, then a slower quadratic shrink ending at 0.42.
		 */
		private static float flashScale(float life) {
			// During the first 18 percent of life the factor rises from 0.22 to 1; at life 0.09 it
			// is 0.22 + 0.5 × 0.78 = 0.61.
			if (life < 0.18F)
				return 0.22F + (life / 0.18F) * 0.78F;
			// shrink maps life 0.18–1 onto 0–1 and is clamped so the factor holds at 0.42 past
			// life 1. Life 0.59 gives shrink 0.5 and factor 1 - 0.25 × 0.58 = 0.855.
			float shrink = MathHelper.func_76131_a((life - 0.18F) / 0.82F, 0.0F, 1.0F);
			return 1.0F - shrink * shrink * 0.58F;
		}

		/**
		 * Alpha holds at 1 for the first 28 percent of life, then falls quadratically.
		 */
		private static float flashAlpha(float life) {
			if (life < 0.28F)
				return 1.0F;
			// The clamp keeps alpha at 0 after life 1; life 0.64 gives fade 0.5 and alpha 0.75.
			float fade = MathHelper.func_76131_a((life - 0.28F) / 0.72F, 0.0F, 1.0F);
			return 1.0F - fade * fade;
		}

	}

}
