/*
 * Registers a particle type for ion smoke and, on the client, a factory that builds each spawn as
 * a CustomParticle. A caller can enlarge the next particle through setNextScale, which the
 * constructor reads and resets through a per-thread slot. Each particle starts at about half its
 * rolled size. Every func_189213_a call then slows its sideways drift, eases vy toward a small
 * positive value, grows it and fades it smoothly.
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

// 青白い電離蒸気。ゆっくり上昇しながら広がって消える半透明の煙。
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class KirinIonSmokeParticle {

	public static final BasicParticleType particle = new BasicParticleType(false);
	/**
	 * Per-thread, so setNextScale only reaches particles built on the thread that called it; the
	 * initial 1.0 leaves size unchanged.
	 */
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1.0F;
		}
	};

	// 次に生成される1個だけに掛かる大きさ倍率。生成時に 1.0 へ戻る。
	public static void setNextScale(float scale) {
		// A value outside 0.1 to 6 is clamped, so setNextScale(10) stores 6.
		NEXT_SCALE.set(MathHelper.func_76131_a(scale, 0.1F, 6.0F));
	}

	/**
	 * Resets to 1.0 on every read, so each construction consumes the slot whether or not
	 * setNextScale ran first; a set with no spawn after it carries to the next particle built on
	 * that thread.
	 */
	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		NEXT_SCALE.set(1.0F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("kirin_ion_smoke"));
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

		private CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz,
				IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// With multiplier 6, baseScale spans 1.44 to just under 3.12; with the default, 0.24
			// to 0.52.
			this.baseScale = (0.24F + this.field_187136_p.nextFloat() * 0.28F) * consumeNextScale();
			this.field_70544_f = this.baseScale * 0.52F;
			this.field_70547_e = 20 + this.field_187136_p.nextInt(14);
			this.field_70545_g = -0.008F;
			this.field_190017_n = false;
			this.field_187129_i = vx * 0.48D;
			// Incoming speed is cut to 48%, with 0.008 added to vy.
			this.field_187130_j = vy * 0.48D + 0.008D;
			this.field_187131_k = vz * 0.48D;
			this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2F);
			this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5F) * 0.036F;
			this.func_70538_b(0.28F, 0.42F + this.field_187136_p.nextFloat() * 0.10F, 0.70F + this.field_187136_p.nextFloat() * 0.14F);
			this.func_82338_g(0.38F);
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
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				float fade = 1.0F - life * life * (3.0F - 2.0F * life);
				this.field_190015_G = this.field_190014_F;
				this.field_190014_F += this.rotSpeed;
				this.field_187129_i *= 0.92D;
				// Taken alone, this step pulls vy toward 0.022, where 0.9 * v + 0.0022 = v; from 0
				// it reaches 0.0022 after one call.
				this.field_187130_j = this.field_187130_j * 0.90D + 0.0022D;
				this.field_187131_k *= 0.92D;
				// Matches the 0.52 start at life 0 and reaches 1.34 times baseScale at life 1.
				this.field_70544_f = this.baseScale * (0.52F + life * 0.82F);
				// Same smooth fade as the trail dust: at life 0.5 alpha is 0.38 * 0.5 = 0.19.
				this.func_82338_g(0.38F * fade);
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
