/*
 * Registers a client-side ring particle that stays where it spawns, spins slowly and grows while
 * fading, taking its size from the x speed it is spawned with. The type is registered on the MOD
 * event bus under its name. On the client, a factory is tied to that type and builds one
 * CustomParticle per spawn, handing it the shared sprite set. After the base tick, each tick moves
 * the ring's size, angle, alpha and sprite frame forward by age.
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
	public static final BasicParticleType particle = new BasicParticleType(false);

	/**
	 * Starting alpha, which the tick scales down by the fade; the clamp there keeps the product
	 * within 0 to 1.
	 */
	private static final float MAX_ALPHA = 0.55f;

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("water_dragon_impact_ring"));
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
			// The x speed argument carries the ring's size, the ring itself stays still
			float impactScale = MathHelper.func_76131_a((float) Math.abs(vx), 0.35f, 2.2f);
			// A random 0.78 to 1.0 times the impact size, e.g. about 0.89 at impactScale 1.
			this.baseScale = (0.78f + this.field_187136_p.nextFloat() * 0.22f) * impactScale;
			this.field_70544_f = this.baseScale * 0.22f;
			func_187115_a(0.54f, 0.54f);
			// Lives 9 to 12 ticks.
			this.field_70547_e = 9 + this.field_187136_p.nextInt(4);
			this.field_70545_g = 0.0f;
			this.field_190017_n = false;
			// Speeds are zeroed, so the ring stays put whatever was passed in.
			this.field_187129_i = 0.0d;
			this.field_187130_j = 0.0d;
			this.field_187131_k = 0.0d;
			// Random start angle anywhere in a full turn, 0 to 6.2831855 radians.
			this.field_190014_F = this.field_187136_p.nextFloat() * 6.2831855f;
			// Spin per tick lies between -0.045 and 0.045, so it can turn either way.
			this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5f) * 0.09f;
			func_70538_b(0.72f, 0.95f, 1.00f);
			func_82338_g(MAX_ALPHA);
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
			// Skips all updates once the base tick has marked the particle removed.
			if (!this.field_187133_m) {
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				// Smoothstep fade-out over the particle's lifetime
				float fade = 1.0f - life * life * (3.0f - 2.0f * life);
				// Keeps last tick's angle beside the advanced one, so the pair spans this tick's
				// turn.
				this.field_190015_G = this.field_190014_F;
				this.field_190014_F += this.rotSpeed;
				// Grows from 0.22 to 1.87 times baseScale; with baseScale 0.89 that is about 0.20
				// at the start and 1.66 at the end.
				this.field_70544_f = this.baseScale * (0.22f + life * 1.65f);
				func_82338_g(MathHelper.func_76131_a(MAX_ALPHA * fade, 0.0f, 1.0f));
				// Picks the sprite frame from age and lifetime, so the frames run across the whole
				// life.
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
