/*
 * Registers two plain particle types, a blue arc and a purple arc, that share one short-lived,
 * full-bright, spinning particle class. On the client, one factory per type passes a colour flag
 * to the particle. A per-thread scale set through setNextScale is read once by the next particle
 * built on that thread and then reset to 1. If a spawn never reaches the constructor, the pending
 * scale stays set for the next one.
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
	public static final BasicParticleType purpleParticle = new BasicParticleType(false);
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1.0F;
		}
	};

	public static void setNextScale(float scale) {
		// Clamped to [0.08, 5]: 10 becomes 5 and 0.01 becomes 0.08.
		NEXT_SCALE.set(Math.max(0.08F, Math.min(5.0F, scale)));
	}

	// The scale applies to the next particle spawned on this thread only, then resets to 1.
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get().floatValue();
		NEXT_SCALE.set(1.0F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("lightning_arc"));
		event.getRegistry().register(purpleParticle.setRegistryName("purple_lightning_arc"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, spriteSet -> new CustomParticleFactory(spriteSet));
		Minecraft.func_71410_x().field_71452_i.func_215234_a(purpleParticle, sprites -> new CustomParticleFactory(sprites, true));
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite spriteSet;
		private final float baseScale;
		private final float rollSpeed;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			this(world, x, y, z, vx, vy, vz, spriteSet, false);
		}

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet, boolean purple) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			float scale = consumeNextScale();
			// The random base is 0.18–0.36 times the consumed scale; the size then grows to 1.18×
			// by the end of life.
			this.baseScale = (0.18F + this.field_187136_p.nextFloat() * 0.18F) * scale;
			this.field_70544_f = this.baseScale;
			// The lifetime is 5–9 ticks.
			this.field_70547_e = 5 + this.field_187136_p.nextInt(5);
			this.field_70545_g = 0.0F;
			this.field_190017_n = false;
			this.field_187129_i = vx;
			this.field_187130_j = vy;
			this.field_187131_k = vz;
			this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2.0F);
			// The roll speed is random within ±0.3 radians per tick.
			this.rollSpeed = (this.field_187136_p.nextFloat() - 0.5F) * 0.6F;
			// Blue: red 0.55–0.73, green 0.82–0.94, blue 1. Purple: red 0.42–0.60, green
			// 0.10–0.24, blue 0.92–1.
			func_70538_b(purple ? 0.42F + this.field_187136_p.nextFloat() * 0.18F : 0.55F + this.field_187136_p.nextFloat() * 0.18F,
					purple ? 0.10F + this.field_187136_p.nextFloat() * 0.14F : 0.82F + this.field_187136_p.nextFloat() * 0.12F,
					purple ? 0.92F + this.field_187136_p.nextFloat() * 0.08F : 1.0F);
			func_82338_g(0.95F);
			func_217566_b(spriteSet);
		}

		@Override
		public int func_189214_a(float partialTick) {
			// A fixed packed maximum light value, so the arc renders fully lit whatever the
			// surrounding light.
			return 0xF000F0;
		}

		public IParticleRenderType func_217558_b() {
			return IParticleRenderType.field_217603_c;
		}

		@Override
		public void func_189213_a() {
			super.func_189213_a();
			// The base tick moves the particle, advances its age and may expire it; the extra
			// updates are skipped on the tick it expires.
			if (!this.field_187133_m) {
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				// The fade is a smoothstep of life, so alpha falls from 0.95 to 0 at life 1,
				// through about 0.475 at the midpoint.
				float fade = 1.0F - (life * life * (3.0F - 2.0F * life));
				this.field_190015_G = this.field_190014_F;
				this.field_190014_F += this.rollSpeed;
				// This damping is applied every tick after the base tick has moved the particle.
				this.field_187129_i *= 0.72D;
				this.field_187130_j *= 0.72D;
				this.field_187131_k *= 0.72D;
				this.field_70544_f = this.baseScale * (1.0F + life * 0.18F);
				func_82338_g(0.95F * fade);
				// Picks the sprite frame from the age-to-lifetime ratio, so the animation spans
				// the whole short life.
				func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
		private final IAnimatedSprite spriteSet;
		private final boolean purple;

		private CustomParticleFactory(IAnimatedSprite spriteSet) {
			this(spriteSet, false);
		}

		private CustomParticleFactory(IAnimatedSprite spriteSet, boolean purple) {
			this.spriteSet = spriteSet;
			this.purple = purple;
		}

		@Override
		public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			// The purple flag fixed at registration chooses the colour range for every particle
			// this factory builds.
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet, this.purple);
		}
	}
}
