/*
 * Registers two spinning flame particle types, orange and red, which share one additive-blend
 * particle class that a colour flag tells apart. A caller may call setNextScale just before
 * spawning. The next particle built on the same thread reads that value and resets it, so one call
 * affects only one particle. On the mod event bus the types are registered with the particle
 * registry, and on the client each type is bound to a factory that builds the particle with its
 * sprite set. On each tick the particle fades in, swells, spins and fades out until its lifetime
 * ends.
 */
package net.mcreator.iceeramen.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.IAnimatedSprite;
import net.minecraft.client.particle.IParticleFactory;
import net.minecraft.client.particle.IParticleRenderType;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SpriteTexturedParticle;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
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
public class DestroyerFlameChakraParticle {
	public static final BasicParticleType orangeParticle = new BasicParticleType(false);
	public static final BasicParticleType redParticle = new BasicParticleType(false);

	/**
	 * Pending scale is kept per thread, so a value set on one thread is never read by a particle
	 * built on another; it defaults to 1.
	 */
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1.0F;
		}
	};

	public static void setNextScale(float scale) {
		// Clamped to 0.2..3.0, so 5 becomes 3.0 and 0.1 becomes 0.2.
		NEXT_SCALE.set(MathHelper.func_76131_a(scale, 0.2F, 3.0F));
	}

	private static float consumeNextScale() {
		float scale = NEXT_SCALE.get();
		// Resetting to 1 after the read keeps a stale value from enlarging later particles.
		NEXT_SCALE.set(1.0F);
		return scale;
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(orangeParticle.setRegistryName("destroyer_flame_chakra_orange"));
		event.getRegistry().register(redParticle.setRegistryName("destroyer_flame_chakra_red"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		// The boolean given to each factory selects the red or the orange colour range in the
		// particle constructor.
		Minecraft.func_71410_x().field_71452_i.func_215234_a(orangeParticle, spriteSet -> new CustomParticleFactory(spriteSet, false));
		Minecraft.func_71410_x().field_71452_i.func_215234_a(redParticle, spriteSet -> new CustomParticleFactory(spriteSet, true));
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
		private final IAnimatedSprite spriteSet;
		private final boolean red;

		private CustomParticleFactory(IAnimatedSprite spriteSet, boolean red) {
			this.spriteSet = spriteSet;
			this.red = red;
		}

		@Override
		public Particle func_199234_a(BasicParticleType type, ClientWorld world, double x, double y, double z, double mx, double my, double mz) {
			return new CustomParticle(world, x, y, z, mx, my, mz, spriteSet, red);
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		private static final IParticleRenderType ADDITIVE_CHARGE_RENDER = new IParticleRenderType() {
			@Override
			public void func_217600_a(BufferBuilder buffer, TextureManager textures) {
				// Depth writes are off so overlapping translucent quads do not hide each other;
				// the end step turns them back on.
				RenderSystem.depthMask(false);
				textures.func_110577_a(AtlasTexture.field_215262_g);
				RenderSystem.enableBlend();
				// Source alpha times colour is added onto what is already drawn, so overlapping
				// flames brighten rather than cover each other.
				RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
				RenderSystem.alphaFunc(516, 0.003921569F);
				buffer.func_181668_a(7, DefaultVertexFormats.field_181704_d);
			}

			@Override
			public void func_217599_a(Tessellator tessellator) {
				tessellator.func_78381_a();
				// Restores depth writes and the default blend after the batch is drawn, so later
				// render types are not drawn with additive blending.
				RenderSystem.depthMask(true);
				RenderSystem.defaultBlendFunc();
			}

			@Override
			public String toString() {
				return "ICEERAMEN_DESTROYER_FLAME_CHAKRA";
			}
		};
		private final IAnimatedSprite spriteSet;
		private final float baseScale;
		private final float baseAlpha;
		private final float rollSpeed;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double mx, double my, double mz, IAnimatedSprite spriteSet, boolean red) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;

			// Read once here, so one pending value scales both the drawn size and the collision
			// box.
			float scale = consumeNextScale();
			// The base size is 0.38..0.72 times the pending scale, for example 0.76..1.44 at scale
			// 2.
			this.baseScale = (0.38F + field_187136_p.nextFloat() * 0.34F) * scale;
			// The particle starts at 62% of the base size, and the tick grows it from there.
			this.field_70544_f = this.baseScale * 0.62F;
			this.baseAlpha = 0.62F + field_187136_p.nextFloat() * 0.18F;
			this.func_187115_a(0.34F * scale, 0.34F * scale);
			// Lifetime is 12 to 19 ticks.
			this.field_70547_e = 12 + field_187136_p.nextInt(8);
			// With negative gravity the base tick pushes the particle upward instead of down.
			this.field_70545_g = -0.012F;
			this.field_190017_n = false;
			this.field_187129_i = mx;
			this.field_187130_j = my;
			this.field_187131_k = mz;
			// The starting roll is random over a full turn in radians; the roll speed on the next
			// line lies between -0.07 and 0.07 per tick.
			this.field_190014_F = field_187136_p.nextFloat() * ((float) Math.PI * 2F);
			this.rollSpeed = (field_187136_p.nextFloat() - 0.5F) * 0.14F;

			// Red keeps the green channel at 0.055..0.13 and orange at 0.3..0.42, while red and
			// blue are fixed in both cases.
			if (red) {
				this.func_70538_b(1.0F, 0.055F + field_187136_p.nextFloat() * 0.075F, 0.018F);
			} else {
				this.func_70538_b(1.0F, 0.3F + field_187136_p.nextFloat() * 0.12F, 0.012F);
			}
			// The particle starts fully transparent and the tick fades it in, so it does not
			// appear at full strength.
			this.func_82338_g(0.0F);
			this.func_217566_b(spriteSet);
		}

		@Override
		public IParticleRenderType func_217558_b() {
			return ADDITIVE_CHARGE_RENDER;
		}

		@Override
		public int func_189214_a(float partialTick) {
			// Returns a fixed packed light value instead of sampling the world, so surroundings do
			// not affect brightness.
			return 0xF000F0;
		}

		@Override
		public void func_189213_a() {
			// The super tick ages, moves and may expire the particle, and the guard skips the
			// updates once it has expired.
			super.func_189213_a();
			if (!this.field_187133_m) {
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				// fadeIn reaches 1 at a sixth of the lifetime, and fadeOut is a smoothstep that
				// falls from 1 to 0. At life 0.1, fadeIn is 0.6 and fadeOut is 0.81 times 1.2,
				// which gives 0.972.
				float fadeIn = MathHelper.func_76131_a(life * 6.0F, 0.0F, 1.0F);
				float fadeOut = 1.0F - life;
				fadeOut = fadeOut * fadeOut * (3.0F - 2.0F * fadeOut);

				// The previous roll is saved before it changes so rendering can interpolate
				// between ticks. The spin slows to 45% of rollSpeed by the end of life.
				this.field_190015_G = this.field_190014_F;
				this.field_190014_F += this.rollSpeed * (1.0F - life * 0.55F);
				// Drag that slows horizontal speed slightly more than vertical.
				this.field_187129_i *= 0.91D;
				this.field_187130_j *= 0.925D;
				this.field_187131_k *= 0.91D;
				// Size grows from 0.62 to 1.50 times the base over the lifetime.
				this.field_70544_f = this.baseScale * (0.62F + life * 0.88F);
				this.func_82338_g(MathHelper.func_76131_a(this.baseAlpha * fadeIn * fadeOut, 0.0F, 1.0F));
				// The animation frame is picked from the sprite set by age relative to lifetime.
				this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
			}
		}
	}
}
