/*
 * Defines a family of chakra-smoke particle types (a default plus eight fixed colours) and
 * registers them, together with the client factories that build their particles. Each factory
 * passes its colour, size multiplier and ParticleTuning into CustomParticle, which picks its
 * colour, blend mode and depth behaviour once at construction and then grows, drifts, spins and
 * fades every tick. A spawn can pass an RGB tint instead of a velocity by putting
 * tintPayloadRed(r) in the x speed, which also switches the particle to a pass drawn through
 * blocks. Inferno particles can be tied to a LivingEntity with attachInfernoCarrier and shifted
 * with shiftInfernoAnchor, then move along with it.
 */
package net.mcreator.iceeramen.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.ref.WeakReference;

import net.mcreator.iceeramen.systems.progression.ChakraColor;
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
import net.minecraft.entity.LivingEntity;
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
public class ChakraChargeSmokeParticle {

	public static final BasicParticleType particle = new BasicParticleType(false);
	public static final BasicParticleType whiteParticle = new BasicParticleType(false);
	public static final BasicParticleType yellowParticle = new BasicParticleType(false);
	public static final BasicParticleType greenParticle = new BasicParticleType(false);
	public static final BasicParticleType redParticle = new BasicParticleType(false);
	public static final BasicParticleType darkBlueParticle = new BasicParticleType(false);
	public static final BasicParticleType purpleParticle = new BasicParticleType(false);
	public static final BasicParticleType pinkParticle = new BasicParticleType(false);
	public static final BasicParticleType blackParticle = new BasicParticleType(false);

	/**
	 * The offset puts encoded red far outside normal particle speeds, so hasTintPayload can tell a
	 * colour payload from a velocity by range alone.
	 */
	private static final double TINT_PAYLOAD_OFFSET = 1000.0D;
	/**
	 * Field order matches the ParticleTuning constructor: min lifetime, lifetime range, flow,
	 * roll, initial scale factor, carrier tracking. Default particles live 20 to 29 ticks, and
	 * inferno particles 12 to 16 with faster flow and spin.
	 */
	private static final ParticleTuning DEFAULT_TUNING = new ParticleTuning(20, 10, 1.0F, 1.0F, 0.18F, false);
	private static final ParticleTuning INFERNO_TUNING = new ParticleTuning(12, 5, 1.2F, 1.4F, 0.60F, true);

	/**
	 * Red is clamped before the offset is added, so the result always stays in [1000, 1001]. For
	 * example, 0.5 gives 1000.5 and 1.7 gives 1001.0, and decodeTintRed turns these back into 0.5
	 * and 1.0.
	 */
	public static double tintPayloadRed(float red) {
		return TINT_PAYLOAD_OFFSET + MathHelper.func_76131_a(red, 0.0F, 1.0F);
	}

	/**
	 * A null colour, or one not listed here, falls back to the default type, whose particles get a
	 * random blue tint.
	 */
	public static BasicParticleType particleFor(ChakraColor color) {
		if (color == ChakraColor.WHITE)
			return whiteParticle;
		if (color == ChakraColor.YELLOW)
			return yellowParticle;
		if (color == ChakraColor.GREEN)
			return greenParticle;
		if (color == ChakraColor.RED)
			return redParticle;
		if (color == ChakraColor.DARK_BLUE)
			return darkBlueParticle;
		if (color == ChakraColor.PURPLE)
			return purpleParticle;
		if (color == ChakraColor.PINK)
			return pinkParticle;
		if (color == ChakraColor.BLACK)
			return blackParticle;
		return particle;
	}

	/**
	 * The type fields must be registered here before the factories below can be bound to them by
	 * registerParticle.
	 */
	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("chakra_charge_smoke"));
		event.getRegistry().register(whiteParticle.setRegistryName("chakra_charge_smoke_white"));
		event.getRegistry().register(yellowParticle.setRegistryName("chakra_charge_smoke_yellow"));
		event.getRegistry().register(greenParticle.setRegistryName("chakra_charge_smoke_green"));
		event.getRegistry().register(redParticle.setRegistryName("chakra_charge_smoke_red"));
		event.getRegistry().register(darkBlueParticle.setRegistryName("chakra_charge_smoke_dark_blue"));
		event.getRegistry().register(purpleParticle.setRegistryName("chakra_charge_smoke_purple"));
		event.getRegistry().register(pinkParticle.setRegistryName("chakra_charge_smoke_pink"));
		event.getRegistry().register(blackParticle.setRegistryName("chakra_charge_smoke_black"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		// The default type gets a factory with no fixed colour, so each particle rolls its own
		// blue shade. Every other type gets a factory locked to its ChakraColor.
		Minecraft.func_71410_x().field_71452_i.func_215234_a((BasicParticleType) particle,
				spriteSet -> new CustomParticleFactory(spriteSet));
		Minecraft.func_71410_x().field_71452_i.func_215234_a((BasicParticleType) whiteParticle,
				spriteSet -> new CustomParticleFactory(spriteSet, ChakraColor.WHITE));
		Minecraft.func_71410_x().field_71452_i.func_215234_a((BasicParticleType) yellowParticle,
				spriteSet -> new CustomParticleFactory(spriteSet, ChakraColor.YELLOW));
		Minecraft.func_71410_x().field_71452_i.func_215234_a((BasicParticleType) greenParticle,
				spriteSet -> new CustomParticleFactory(spriteSet, ChakraColor.GREEN));
		Minecraft.func_71410_x().field_71452_i.func_215234_a((BasicParticleType) redParticle,
				spriteSet -> new CustomParticleFactory(spriteSet, ChakraColor.RED));
		Minecraft.func_71410_x().field_71452_i.func_215234_a((BasicParticleType) darkBlueParticle,
				spriteSet -> new CustomParticleFactory(spriteSet, ChakraColor.DARK_BLUE));
		Minecraft.func_71410_x().field_71452_i.func_215234_a((BasicParticleType) purpleParticle,
				spriteSet -> new CustomParticleFactory(spriteSet, ChakraColor.PURPLE));
		Minecraft.func_71410_x().field_71452_i.func_215234_a((BasicParticleType) pinkParticle,
				spriteSet -> new CustomParticleFactory(spriteSet, ChakraColor.PINK));
		Minecraft.func_71410_x().field_71452_i.func_215234_a((BasicParticleType) blackParticle,
				spriteSet -> new CustomParticleFactory(spriteSet, ChakraColor.BLACK));
	}

	/**
	 * Creates a black chakra smoke factory scaled relative to the normal
	 * particle set. Values above 1 make particles larger and values below 1
	 * make them smaller.
	 */
	@OnlyIn(Dist.CLIENT)
	public static IParticleFactory<BasicParticleType> createScaledBlackFactory(IAnimatedSprite spriteSet,
			float scaleMultiplier) {
		validateScaledFactory(spriteSet, scaleMultiplier);
		return new CustomParticleFactory(spriteSet, ChakraColor.BLACK, scaleMultiplier, DEFAULT_TUNING);
	}

	/**
	 * Creates a shorter-lived, faster-flowing black variant whose particles can
	 * follow a carrier entity once attached.
	 */
	@OnlyIn(Dist.CLIENT)
	public static IParticleFactory<BasicParticleType> createInfernoBlackFactory(IAnimatedSprite spriteSet,
			float scaleMultiplier) {
		validateScaledFactory(spriteSet, scaleMultiplier);
		return new CustomParticleFactory(spriteSet, ChakraColor.BLACK, scaleMultiplier, INFERNO_TUNING);
	}

	@OnlyIn(Dist.CLIENT)
	public static void attachInfernoCarrier(Particle particle, LivingEntity carrier) {
		if (particle instanceof CustomParticle) {
			((CustomParticle) particle).attachCarrier(carrier);
		}
	}

	@OnlyIn(Dist.CLIENT)
	public static boolean shiftInfernoAnchor(Particle particle, double deltaX, double deltaY, double deltaZ) {
		return particle instanceof CustomParticle
				&& ((CustomParticle) particle).shiftAnchor(deltaX, deltaY, deltaZ);
	}

	/**
	 * NaN, infinities, zero and negative multipliers are all rejected, because the multiplier
	 * scales size, drift and lift.
	 */
	private static void validateScaledFactory(IAnimatedSprite spriteSet, float scaleMultiplier) {
		if (spriteSet == null || Float.isNaN(scaleMultiplier) || Float.isInfinite(scaleMultiplier)
				|| scaleMultiplier <= 0.0F) {
			throw new IllegalArgumentException(
					"Scaled black chakra particles require sprites and a positive finite size multiplier.");
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		/**
		 * Uses additive blending with depth testing, for light colours and for the default colour.
		 */
		private static final IParticleRenderType CHAKRA_AURA_RENDER_TYPE = new IParticleRenderType() {
			@Override
			public void func_217600_a(BufferBuilder bufferBuilder, TextureManager textureManager) {
				beginChakraRender(bufferBuilder, textureManager, true);
			}

			@Override
			public void func_217599_a(Tessellator tessellator) {
				finishChakraRender(tessellator, true);
			}

			@Override
			public String toString() {
				return "ICEERAMEN_CHAKRA_CHARGE_AURA";
			}
		};
		/**
		 * Turns depth testing off for the whole batch, so tint-payload particles show through
		 * blocks. finishChakraRender must get the same false flag so it turns depth testing back
		 * on.
		 */
		private static final IParticleRenderType BYAKUGAN_AURA_RENDER_TYPE = new IParticleRenderType() {
			@Override
			public void func_217600_a(BufferBuilder bufferBuilder, TextureManager textureManager) {
				beginChakraRender(bufferBuilder, textureManager, false);
			}

			@Override
			public void func_217599_a(Tessellator tessellator) {
				finishChakraRender(tessellator, false);
			}

			@Override
			public String toString() {
				return "ICEERAMEN_BYAKUGAN_TARGET_AURA";
			}
		};
		// Depth-tested, alpha-blended (non-additive) pass for dark colours.
		private static final IParticleRenderType DARK_AURA_RENDER_TYPE = new IParticleRenderType() {
			@Override
			public void func_217600_a(BufferBuilder bufferBuilder, TextureManager textureManager) {
				beginChakraRender(bufferBuilder, textureManager, true, false);
			}

			@Override
			public void func_217599_a(Tessellator tessellator) {
				finishChakraRender(tessellator, true);
			}

			@Override
			public String toString() {
				return "ICEERAMEN_CHAKRA_CHARGE_DARK_AURA";
			}
		};
		/**
		 * Kept so that each tick can pick the frame from the particle's age and lifetime.
		 */
		private final IAnimatedSprite spriteSet;
		private final float baseScale;
		private final float baseAlpha;
		private final float rollSpeed;
		private final boolean throughBlocks;
		private final boolean additive;
		private final boolean carrierTrackingEnabled;
		/**
		 * A weak reference, so a particle never keeps a despawned entity alive. It is cleared and
		 * set to null once the carrier is gone.
		 */
		private WeakReference<LivingEntity> carrier;
		/**
		 * Last carrier position seen. Each tick moves the particle by the difference from this
		 * position, not to an absolute spot.
		 */
		private double lastCarrierX;
		private double lastCarrierY;
		private double lastCarrierZ;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz,
				IAnimatedSprite spriteSet) {
			this(world, x, y, z, vx, vy, vz, spriteSet, null, 1.0F);
		}

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz,
				IAnimatedSprite spriteSet, ChakraColor fixedColor) {
			this(world, x, y, z, vx, vy, vz, spriteSet, fixedColor, 1.0F);
		}

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz,
				IAnimatedSprite spriteSet, ChakraColor fixedColor, float scaleMultiplier) {
			this(world, x, y, z, vx, vy, vz, spriteSet, fixedColor, scaleMultiplier, DEFAULT_TUNING);
		}

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz,
				IAnimatedSprite spriteSet, ChakraColor fixedColor, float scaleMultiplier, ParticleTuning tuning) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			// When vx holds a tint payload, vy and vz are read as green and blue, so all three are
			// zeroed as velocities and the particle gets only its own random drift.
			boolean hasTintPayload = hasTintPayload(vx);
			this.throughBlocks = hasTintPayload;
			this.additive = fixedColor == null || fixedColor.isAdditive() || hasTintPayload;
			double sourceVx = hasTintPayload ? 0.0D : vx;
			double sourceVy = hasTintPayload ? 0.0D : vy;
			double sourceVz = hasTintPayload ? 0.0D : vz;

			this.func_187115_a(0.24F * scaleMultiplier, 0.24F * scaleMultiplier);
			// The base scale is drawn from 0.34 to 0.56 and then scaled, and the hitbox size above
			// uses the same multiplier. The initial scale factor only holds until the first tick
			// sets the scale again.
			this.baseScale = (0.34F + this.field_187136_p.nextFloat() * 0.22F) * scaleMultiplier;
			this.field_70544_f = this.baseScale * tuning.initialScaleFactor;
			// Black smoke is more opaque, at 0.56 to 0.72, while other colours are 0.34 to 0.52.
			// The actual alpha is this value times the fade curves in the tick.
			this.baseAlpha = fixedColor == ChakraColor.BLACK ? 0.56F + this.field_187136_p.nextFloat() * 0.16F
					: 0.34F + this.field_187136_p.nextFloat() * 0.18F;
			// lifetimeRange must be positive, because Random.nextInt throws for zero or negative
			// bounds.
			this.field_70547_e = tuning.minLifetime
					+ this.field_187136_p.nextInt(tuning.lifetimeRange);
			this.field_70545_g = 0.0F;
			this.field_190017_n = false;

			this.field_187129_i = sourceVx * 0.2D
					+ (this.field_187136_p.nextFloat() - 0.5F) * 0.04F * scaleMultiplier * tuning.flowMultiplier;
			// Vertical speed always has an upward part, between 0.23 and 0.33 times scale and
			// flow, so the smoke rises even when spawned with no velocity.
			this.field_187130_j = sourceVy * 0.22D + (0.23D + this.field_187136_p.nextFloat() * 0.1F) * scaleMultiplier
					* tuning.flowMultiplier;
			this.field_187131_k = sourceVz * 0.2D
					+ (this.field_187136_p.nextFloat() - 0.5F) * 0.04F * scaleMultiplier * tuning.flowMultiplier;

			if (hasTintPayload) {
				this.func_70538_b(decodeTintRed(vx), decodeTint(vy), decodeTint(vz));
			} else if (fixedColor != null) {
				this.func_70538_b(fixedColor.getRed(), fixedColor.getGreen(), fixedColor.getBlue());
			} else {
				// For the default colour, green and red rise together with one random shift, so
				// red ranges from 0.18 to 0.22 and green from 0.62 to 0.78, with blue fixed at 1.
				float blueShift = this.field_187136_p.nextFloat() * 0.16F;
				this.func_70538_b(0.18F + blueShift * 0.25F, 0.62F + blueShift, 1.0F);
			}
			// Starts fully transparent, and the tick fades it in.
			this.func_82338_g(0.0F);
			// A random starting angle between 0 and 2π, with spin speed up to ±0.0375 times the
			// roll multiplier. The tick lowers the speed to 55% by the end of life.
			this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2.0F);
			this.rollSpeed = (this.field_187136_p.nextFloat() - 0.5F) * 0.075F * tuning.rollMultiplier;
			this.carrierTrackingEnabled = tuning.carrierTracking;
			this.func_217568_a(spriteSet);
		}

		/**
		 * Does nothing for non-inferno tuning, for null, or for an entity in a different world
		 * than the particle. It records the current position as the baseline, so the first follow
		 * only applies movement made after attaching.
		 */
		private void attachCarrier(LivingEntity carrier) {
			if (!this.carrierTrackingEnabled || carrier == null || carrier.field_70170_p != this.field_187122_b) {
				return;
			}
			this.carrier = new WeakReference<>(carrier);
			this.lastCarrierX = carrier.func_226277_ct_();
			this.lastCarrierY = carrier.func_226278_cu_();
			this.lastCarrierZ = carrier.func_226281_cx_();
		}

		private void followCarrierTranslation() {
			if (!this.carrierTrackingEnabled) {
				return;
			}
			// Once the carrier is gone, fails func_70089_S(), or changes world, the reference is
			// dropped for good, and the particle keeps drifting on its own unless attachCarrier is
			// called again.
			LivingEntity carrierEntity = this.carrier == null ? null : this.carrier.get();
			if (carrierEntity == null || !carrierEntity.func_70089_S()
					|| carrierEntity.field_70170_p != this.field_187122_b) {
				if (this.carrier != null) {
					this.carrier.clear();
					this.carrier = null;
				}
				return;
			}

			double nextX = carrierEntity.func_226277_ct_();
			double nextY = carrierEntity.func_226278_cu_();
			double nextZ = carrierEntity.func_226281_cx_();
			double deltaX = nextX - this.lastCarrierX;
			double deltaY = nextY - this.lastCarrierY;
			double deltaZ = nextZ - this.lastCarrierZ;
			this.lastCarrierX = nextX;
			this.lastCarrierY = nextY;
			this.lastCarrierZ = nextZ;
			double distanceSq = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
			if (Double.isFinite(distanceSq) && distanceSq <= 4.0D) {
				// Move along with the carrier; jumps of more than two blocks
				// per tick are ignored.
				this.func_187110_a(deltaX, deltaY, deltaZ);
			}
		}

		/**
		 * Uses the same limit of two blocks, 4.0 squared, as carrier following. It returns false
		 * without moving anything when tracking is off, func_187113_k() is false, or the delta is
		 * non-finite or too large.
		 */
		private boolean shiftAnchor(double deltaX, double deltaY, double deltaZ) {
			double distanceSq = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
			if (!this.carrierTrackingEnabled || !this.func_187113_k() || !Double.isFinite(distanceSq)
					|| distanceSq > 4.0D) {
				return false;
			}
			// The previous-tick copies shift by the same delta, so interpolation between frames
			// does not draw a streak from the old spot.
			this.field_187123_c += deltaX;
			this.field_187124_d += deltaY;
			this.field_187125_e += deltaZ;
			// Set the new absolute position so the bounding box moves as well.
			this.func_187109_b(this.field_187126_f + deltaX, this.field_187127_g + deltaY,
					this.field_187128_h + deltaZ);
			return true;
		}

		private static void beginChakraRender(BufferBuilder bufferBuilder, TextureManager textureManager,
				boolean depthTest) {
			beginChakraRender(bufferBuilder, textureManager, depthTest, true);
		}

		/**
		 * The depth mask is always off while drawing, so overlapping smoke quads do not hide each
		 * other. additive chooses between glow blending (SRC_ALPHA, ONE) and normal alpha
		 * blending.
		 */
		private static void beginChakraRender(BufferBuilder bufferBuilder, TextureManager textureManager,
				boolean depthTest, boolean additive) {
			if (!depthTest)
				RenderSystem.disableDepthTest();
			RenderSystem.depthMask(false);
			textureManager.func_110577_a(AtlasTexture.field_215262_g);
			RenderSystem.enableBlend();
			if (additive) {
				RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
			} else {
				RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
						GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
			}
			RenderSystem.alphaFunc(516, 0.003921569F);
			bufferBuilder.func_181668_a(7, DefaultVertexFormats.field_181704_d);
		}

		/**
		 * Draws the batch and then restores the depth mask and the default blend. Depth testing is
		 * turned back on only when begin turned it off, so both calls need the same flag.
		 */
		private static void finishChakraRender(Tessellator tessellator, boolean depthTest) {
			tessellator.func_78381_a();
			RenderSystem.depthMask(true);
			RenderSystem.defaultBlendFunc();
			if (!depthTest)
				RenderSystem.enableDepthTest();
		}

		/**
		 * Inclusive at both ends, which matches the full range that tintPayloadRed can produce.
		 */
		private static boolean hasTintPayload(double vx) {
			return vx >= TINT_PAYLOAD_OFFSET && vx <= TINT_PAYLOAD_OFFSET + 1.0D;
		}

		private static float decodeTintRed(double vx) {
			return decodeTint(vx - TINT_PAYLOAD_OFFSET);
		}

		private static float decodeTint(double value) {
			return MathHelper.func_76131_a((float) value, 0.0F, 1.0F);
		}

		@Override
		public IParticleRenderType func_217558_b() {
			// Tint-payload particles always use the see-through pass, whatever their additive flag
			// says.
			if (this.throughBlocks) {
				return BYAKUGAN_AURA_RENDER_TYPE;
			}
			return this.additive ? CHAKRA_AURA_RENDER_TYPE : DARK_AURA_RENDER_TYPE;
		}

		@Override
		public int func_189214_a(float partialTick) {
			// Splits the packed light value into block light (low 8 bits) and sky light (bits 16
			// to 23), and raises each to at least 180 so the smoke stays visible in the dark. For
			// example, block 40 and sky 240 become 180 | (240 << 16).
			int base = super.func_189214_a(partialTick);
			int block = base & 255;
			int sky = (base >> 16) & 255;
			return Math.max(block, 180) | (Math.max(sky, 180) << 16);
		}

		@Override
		public void func_189213_a() {
			// Copies the current position into the previous-position fields before any movement,
			// which gives interpolation this tick's start point.
			this.field_187123_c = this.field_187126_f;
			this.field_187124_d = this.field_187127_g;
			this.field_187125_e = this.field_187128_h;
			// Age is compared before it is incremented, so a lifetime of 20 gives 20 ticks that
			// move before the 21st call removes the particle.
			if (this.field_70546_d++ >= this.field_70547_e) {
				this.func_187112_i();
				return;
			}

			float life = (float) this.field_70546_d / (float) this.field_70547_e;
			// The fade-in reaches full at a fifth of the lifetime: life 0.1 gives 0.5. The
			// fade-out is a smoothstep of the remaining life, so life 0.5 gives 0.5 and life 0.75
			// gives 0.25 squared times 2.5, which is 0.15625.
			float fadeIn = MathHelper.func_76131_a(life * 5.0F, 0.0F, 1.0F);
			float fadeOut = 1.0F - life;
			fadeOut = fadeOut * fadeOut * (3.0F - 2.0F * fadeOut);
			this.field_190015_G = this.field_190014_F;
			this.field_190014_F += this.rollSpeed * (1.0F - life * 0.45F);

			// Follow the carrier before applying the particle's own velocity.
			this.followCarrierTranslation();
			this.func_187110_a(this.field_187129_i, this.field_187130_j, this.field_187131_k);
			// Sideways drift decays faster (0.82 per tick) than rise (0.91), so the smoke narrows
			// into a column as it rises.
			this.field_187129_i *= 0.82D;
			this.field_187130_j *= 0.91D;
			this.field_187131_k *= 0.82D;
			// The scale grows linearly from 0.6 to 1.95 times the base scale over the lifetime.
			this.field_70544_f = this.baseScale * (0.60F + life * 1.35F);
			this.func_82338_g(MathHelper.func_76131_a(this.baseAlpha * fadeIn * fadeOut, 0.0F, 1.0F));
			// The frame follows age against lifetime, so shorter-lived inferno particles go
			// through the sprite sequence faster.
			this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
		private final IAnimatedSprite spriteSet;
		private final ChakraColor fixedColor;
		private final float scaleMultiplier;
		private final ParticleTuning tuning;

		private CustomParticleFactory(IAnimatedSprite spriteSet) {
			this(spriteSet, null, 1.0F, DEFAULT_TUNING);
		}

		private CustomParticleFactory(IAnimatedSprite spriteSet, ChakraColor fixedColor) {
			this(spriteSet, fixedColor, 1.0F, DEFAULT_TUNING);
		}

		private CustomParticleFactory(IAnimatedSprite spriteSet, ChakraColor fixedColor, float scaleMultiplier) {
			this(spriteSet, fixedColor, scaleMultiplier, DEFAULT_TUNING);
		}

		/**
		 * Every other constructor ends here with DEFAULT_TUNING. Only the inferno factory passes
		 * carrier tracking.
		 */
		private CustomParticleFactory(IAnimatedSprite spriteSet, ChakraColor fixedColor, float scaleMultiplier,
				ParticleTuning tuning) {
			this.spriteSet = spriteSet;
			this.fixedColor = fixedColor;
			this.scaleMultiplier = scaleMultiplier;
			this.tuning = tuning;
		}

		@Override
		public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z,
				double xSpeed, double ySpeed, double zSpeed) {
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet,
					this.fixedColor, this.scaleMultiplier, this.tuning);
		}
	}

	/**
	 * Immutable, shared settings for each factory. carrierTracking decides whether attachCarrier
	 * and shiftAnchor do anything at all.
	 */
	private static final class ParticleTuning {
		private final int minLifetime;
		private final int lifetimeRange;
		private final float flowMultiplier;
		private final float rollMultiplier;
		private final float initialScaleFactor;
		private final boolean carrierTracking;

		private ParticleTuning(int minLifetime, int lifetimeRange, float flowMultiplier, float rollMultiplier,
				float initialScaleFactor, boolean carrierTracking) {
			this.minLifetime = minLifetime;
			this.lifetimeRange = lifetimeRange;
			this.flowMultiplier = flowMultiplier;
			this.rollMultiplier = rollMultiplier;
			this.initialScaleFactor = initialScaleFactor;
			this.carrierTracking = carrierTracking;
		}
	}
}
