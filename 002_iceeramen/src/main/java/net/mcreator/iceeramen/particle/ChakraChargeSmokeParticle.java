/*
 * Defines nine coloured variants of a chakra smoke particle type, registers them with their client
 * factories, and implements how each particle spawns, ticks and renders. Callers steer the next
 * spawn on the current thread through setNext* one-shot values: scale, motion, carrier, lifetime
 * cap, blending and vortex. The factory and the CustomParticle constructor read and clear each of
 * these, so they must be set right before the spawn they target. Each particle's colour and render
 * type come from a fixed colour, a tint encoded in the X speed argument, or a default blue.
 * ParticleTuning presets set lifetime, flow, roll, sizing and animation. Soft-alpha particles also
 * go into a shared weak list that renderAmaterasuCloudDepthMask draws into the depth buffer only.
 */
package net.mcreator.iceeramen.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.mcreator.iceeramen.systems.progression.ChakraColor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.IAnimatedSprite;
import net.minecraft.client.particle.IParticleFactory;
import net.minecraft.client.particle.IParticleRenderType;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SpriteTexturedParticle;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.particles.BasicParticleType;
import net.minecraft.particles.ParticleType;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ParticleFactoryRegisterEvent;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;

/**
 * Subscribed to the mod event bus, so both registration handlers below run during mod loading.
 * Only the factory handler is marked client-only.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class ChakraChargeSmokeParticle {

	/**
	 * Base variant with no fixed colour. Unless a tint payload is sent, its factory gives each
	 * particle a random blue tint.
	 */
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
	 * Spawn-side routing: the sender encodes these RGB channels as
	 * base + r in particle deltaX (base..base + 1), g in deltaY,
	 * and b in deltaZ.
	 */
	private static final double TINT_PAYLOAD_OFFSET = 1000d;
	/**
	 * Spawners add one of these bases to the red channel in the X speed argument. A value in
	 * 1000..1001 marks a through-blocks tint and 2000..2001 an ordinary aura tint. The ranges
	 * don't overlap, so the constructor can tell them apart; red 0.4 becomes 1000.4 or 2000.4.
	 */
	private static final double AURA_TINT_PAYLOAD_OFFSET = 2000d;

	/**
	 * Red is kept within 0..1 before the offset is added, so the result stays inside the payload
	 * range. Red 1.7 encodes as 1001.0, which the particle decodes back to 1.0.
	 */
	public static double tintPayloadRed(float red) {
		return TINT_PAYLOAD_OFFSET + MathHelper.func_76131_a(red, 0f, 1f);
	}

	/**
	 * Same encoding on the aura base: red 0.25 gives 2000.25. These particles get the tint and
	 * additive blending but keep normal depth testing.
	 */
	public static double auraTintPayloadRed(float red) {
		return AURA_TINT_PAYLOAD_OFFSET + MathHelper.func_76131_a(red, 0f, 1f);
	}

	/**
	 * Maps a colour to its registered variant by identity comparison.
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
		// Any other value, null included, falls back to the base variant.
		return particle;
	}

	/**
	 * One-shot per-spawn controls, consumed by the next particle created on
	 * this thread. The scale defaults to 1.
	 */
	private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
		@Override
		protected Float initialValue() {
			return 1f;
		}
	};
	/**
	 * Unlike NEXT_SCALE, these hold null when unset, and consuming them removes the entry. The
	 * constructor treats null as no override for each one.
	 */
	private static final ThreadLocal<Vector3d> NEXT_MOTION = new ThreadLocal<>();
	private static final ThreadLocal<Entity> NEXT_CARRIER = new ThreadLocal<>();
	private static final ThreadLocal<Integer> NEXT_LIFETIME_CAP = new ThreadLocal<>();
	private static final ThreadLocal<Boolean> NEXT_ADDITIVE = new ThreadLocal<>();
	private static final ThreadLocal<VortexMotion> NEXT_VORTEX = new ThreadLocal<>();
	/**
	 * Uses weak references, so a particle dropped elsewhere is not kept alive by this list.
	 * Tracking, pruning and the depth-mask pass all share it as static state.
	 */
	private static final List<WeakReference<CustomParticle>> AMATERASU_CLOUD_DEPTH_PARTICLES = new ArrayList<>();
	/**
	 * Alpha-test threshold for the depth-only pass: only texels whose alpha exceeds 0.12 write
	 * depth.
	 */
	private static final float AMATERASU_CLOUD_DEPTH_ALPHA_CUTOFF = 0.12f;
	/**
	 * Counts soft-alpha registrations since the last prune and resets every 64.
	 */
	private static int amaterasuRegistrationsSincePrune;

	@OnlyIn(Dist.CLIENT)
	public static void setNextScale(float scale) {
		// Scale is kept within 0.05..8. The factory later multiplies its own multiplier by this
		// one-shot value: a factory multiplier of 1.5 with setNextScale(2) gives 3.
		NEXT_SCALE.set(MathHelper.func_76131_a(scale, 0.05f, 8f));
	}

	@OnlyIn(Dist.CLIENT)
	public static void setNextAdditive(Boolean additive) {
		// Null clears the override, so blending falls back to the colour and tint rule in the
		// constructor.
		if (additive == null)
			NEXT_ADDITIVE.remove();
		else
			NEXT_ADDITIVE.set(additive);
	}

	@OnlyIn(Dist.CLIENT)
	public static void setNextMotion(Vector3d motion) {
		// Motion set here replaces the spawn speeds outright and skips the random spread. A
		// pending vortex still takes precedence and zeroes the velocity.
		if (motion == null)
			NEXT_MOTION.remove();
		else
			NEXT_MOTION.set(motion);
	}

	/** Optional per-spawn carrier that the next particle follows. */
	@OnlyIn(Dist.CLIENT)
	public static void setNextInfernoCarrier(Entity carrier) {
		// Null clears the pending carrier. The carrier is attached only when the tuning enables
		// carrier tracking and the carrier is in the particle's world; otherwise the value is
		// still consumed and dropped.
		if (carrier == null)
			NEXT_CARRIER.remove();
		else
			NEXT_CARRIER.set(carrier);
	}

	/** Optional one-shot lifetime ceiling, clamped to 1..200 ticks. */
	@OnlyIn(Dist.CLIENT)
	public static void setNextLifetimeCap(Integer lifetimeTicks) {
		// The cap can lower the random lifetime but never raise it. A rolled life of 25 with a cap
		// of 10 gives 10 ticks; a cap of 40 leaves 25.
		if (lifetimeTicks == null)
			NEXT_LIFETIME_CAP.remove();
		else
			NEXT_LIFETIME_CAP.set(MathHelper.func_76125_a(lifetimeTicks, 1, 200));
	}

	/** One-shot polar orbit around a model-space center that follows the carrier. */
	@OnlyIn(Dist.CLIENT)
	public static void setNextVortex(Entity carrier, double centerOffsetX, double centerOffsetY,
			double centerOffsetZ, double radius, double angle, double verticalOffset,
			double angularVelocity, double verticalVelocity, double radialDrift, double turbulence) {
		// VortexMotion validates its arguments before anything is stored. If it throws, any
		// previously pending vortex stays set.
		NEXT_VORTEX.set(new VortexMotion(carrier, centerOffsetX, centerOffsetY, centerOffsetZ, radius,
				angle, verticalOffset, angularVelocity, verticalVelocity, radialDrift, turbulence));
	}

	@OnlyIn(Dist.CLIENT)
	public static void clearNextVortex() {
		// Drops a pending vortex without spawning. Without this call, the next particle created on
		// this thread would orbit.
		NEXT_VORTEX.remove();
	}

	/**
	 * Converts a model-space offset into world space using the horizontal
	 * body yaw.
	 */
	@OnlyIn(Dist.CLIENT)
	public static Vector3d vortexCenter(Vector3d origin, float bodyYaw,
			double centerOffsetX, double centerOffsetY, double centerOffsetZ) {
		// A null origin, or non-finite yaw or offsets, throws instead of producing NaN positions.
		if (origin == null || !Float.isFinite(bodyYaw) || !finite(centerOffsetX)
				|| !finite(centerOffsetY) || !finite(centerOffsetZ)) {
			throw new IllegalArgumentException(
					"Chakra vortex center requires a finite model pose.");
		}
		// Rotates the offset around the vertical axis by yaw minus 180 degrees. At yaw 180 the
		// offset is used unchanged. At yaw 270, (1, 0, 0) becomes (0, 0, 1) and (0, 0, 1) becomes
		// (-1, 0, 0); Y is never rotated.
		double modelYaw = Math.toRadians(bodyYaw - 180f);
		double cos = Math.cos(modelYaw), sin = Math.sin(modelYaw);
		return new Vector3d(
				origin.field_72450_a + centerOffsetX * cos - centerOffsetZ * sin,
				origin.field_72448_b + centerOffsetY,
				origin.field_72449_c + centerOffsetX * sin + centerOffsetZ * cos);
	}

	@OnlyIn(Dist.CLIENT)
	public static Vector3d vortexCenter(Entity carrier, double centerOffsetX,
			double centerOffsetY, double centerOffsetZ) {
		if (carrier == null)
			throw new IllegalArgumentException("Chakra vortex center requires a carrier.");
		// Living entities supply yaw from field_70761_aq, other entities from field_70177_z. The
		// origin comes from carrierAnchor, so a carrier that supplies its own anchor moves the
		// centre too.
		float bodyYaw = carrier instanceof LivingEntity ? ((LivingEntity) carrier).field_70761_aq
				: carrier.field_70177_z;
		return vortexCenter(carrierAnchor(carrier), bodyYaw,
				centerOffsetX, centerOffsetY, centerOffsetZ);
	}

	private static float consumeNextScale() {
		// Resets to 1 rather than removing the entry, so a spawn without setNextScale gets
		// multiplier 1.
		float scale = NEXT_SCALE.get().floatValue();
		NEXT_SCALE.set(1f);
		return scale;
	}

	private static Vector3d consumeNextMotion() {
		// Each consumer reads and clears in one step, so a one-shot value affects at most one
		// particle.
		Vector3d motion = NEXT_MOTION.get();
		NEXT_MOTION.remove();
		return motion;
	}

	private static Entity consumeNextCarrier() {
		Entity carrier = NEXT_CARRIER.get();
		NEXT_CARRIER.remove();
		return carrier;
	}

	private static Integer consumeNextLifetimeCap() {
		Integer lifetime = NEXT_LIFETIME_CAP.get();
		NEXT_LIFETIME_CAP.remove();
		return lifetime;
	}

	private static VortexMotion consumeNextVortex() {
		VortexMotion vortex = NEXT_VORTEX.get();
		NEXT_VORTEX.remove();
		return vortex;
	}

	/**
	 * Uses the carrier's own translation anchor when it supplies a finite one,
	 * otherwise its position.
	 */
	private static Vector3d carrierAnchor(Entity carrier) {
		// Falls back to the entity position when the anchor is null or has any NaN or infinite
		// component.
		if (carrier instanceof ParticleTranslationAnchor) {
			Vector3d anchor =
					((ParticleTranslationAnchor) carrier).getParticleTranslationAnchor();
			if (anchor != null && Double.isFinite(anchor.field_72450_a)
					&& Double.isFinite(anchor.field_72448_b)
					&& Double.isFinite(anchor.field_72449_c)) {
				return anchor;
			}
		}
		return carrier.func_213303_ch();
	}

	/**
	 * Same result as Double.isFinite; used by the vortex argument checks.
	 */
	private static boolean finite(double value) {
		return !Double.isNaN(value) && !Double.isInfinite(value);
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		// Nine types are registered, one per field above; particleFor returns these same objects.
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
		// Only the base type uses the colour-less factory, whose particles get a random blue tint.
		// The other eight pass their fixed colour, with scale 1 and default tuning.
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle,
				spriteSet -> new CustomParticleFactory(spriteSet));
		Minecraft.func_71410_x().field_71452_i.func_215234_a(whiteParticle,
				spriteSet -> new CustomParticleFactory(spriteSet, ChakraColor.WHITE));
		Minecraft.func_71410_x().field_71452_i.func_215234_a(yellowParticle,
				spriteSet -> new CustomParticleFactory(spriteSet, ChakraColor.YELLOW));
		Minecraft.func_71410_x().field_71452_i.func_215234_a(greenParticle,
				spriteSet -> new CustomParticleFactory(spriteSet, ChakraColor.GREEN));
		Minecraft.func_71410_x().field_71452_i.func_215234_a(redParticle,
				spriteSet -> new CustomParticleFactory(spriteSet, ChakraColor.RED));
		Minecraft.func_71410_x().field_71452_i.func_215234_a(darkBlueParticle,
				spriteSet -> new CustomParticleFactory(spriteSet, ChakraColor.DARK_BLUE));
		Minecraft.func_71410_x().field_71452_i.func_215234_a(purpleParticle,
				spriteSet -> new CustomParticleFactory(spriteSet, ChakraColor.PURPLE));
		Minecraft.func_71410_x().field_71452_i.func_215234_a(pinkParticle,
				spriteSet -> new CustomParticleFactory(spriteSet, ChakraColor.PINK));
		Minecraft.func_71410_x().field_71452_i.func_215234_a(blackParticle,
				spriteSet -> new CustomParticleFactory(spriteSet, ChakraColor.BLACK));
	}

	/**
	 * Creates a black chakra-smoke factory with a fixed size multiplier and
	 * the default tuning.
	 */
	@OnlyIn(Dist.CLIENT)
	public static IParticleFactory<BasicParticleType> createScaledBlackFactory(
			IAnimatedSprite spriteSet, float scaleMultiplier) {
		// Throws for null sprites, or for a multiplier that is NaN, infinite, zero or negative,
		// before any factory is built. This class does not register the returned factory.
		validateScaledFactory(spriteSet, scaleMultiplier);
		return new CustomParticleFactory(spriteSet, ChakraColor.BLACK, scaleMultiplier,
				DEFAULT_TUNING);
	}

	/**
	 * Black chakra-smoke factory with Inferno tuning: shorter lives, stronger
	 * flow and carrier tracking.
	 */
	@OnlyIn(Dist.CLIENT)
	public static IParticleFactory<BasicParticleType> createInfernoBlackFactory(
			IAnimatedSprite spriteSet, float scaleMultiplier) {
		// Inferno preset: lifetimes of 12..16 ticks, flow 1.2 times and roll 1.4 times the
		// default. It starts at 0.6 of base size and follows carriers.
		validateScaledFactory(spriteSet, scaleMultiplier);
		return new CustomParticleFactory(spriteSet, ChakraColor.BLACK, scaleMultiplier,
				INFERNO_TUNING);
	}

	/** Black chakra-smoke factory with Amaterasu tuning. */
	@OnlyIn(Dist.CLIENT)
	public static IParticleFactory<BasicParticleType> createAmaterasuBlackFactory(
			IAnimatedSprite spriteSet, float scaleMultiplier) {
		// These particles use the soft alpha render type when neither a through-blocks tint nor
		// additive blending applies. They are also tracked for the depth-mask pass.
		validateScaledFactory(spriteSet, scaleMultiplier);
		return new CustomParticleFactory(spriteSet, ChakraColor.BLACK, scaleMultiplier,
				AMATERASU_TUNING);
	}

	@OnlyIn(Dist.CLIENT)
	public static void attachInfernoCarrier(Particle particle, LivingEntity carrier) {
		// Has no effect on other particle classes, or on particles whose tuning turns carrier
		// tracking off.
		if (particle instanceof CustomParticle)
			((CustomParticle) particle).attachCarrier(carrier);
	}

	/** Shifts a carrier-tracked particle by a small delta; returns whether it moved. */
	@OnlyIn(Dist.CLIENT)
	public static boolean shiftInfernoAnchor(Particle particle, double deltaX, double deltaY,
			double deltaZ) {
		// Returns false for other particle classes and for particles without carrier tracking or
		// no longer alive. It also returns false for non-finite deltas and moves longer than 2
		// blocks.
		return particle instanceof CustomParticle
				&& ((CustomParticle) particle).shiftAnchor(deltaX, deltaY, deltaZ);
	}

	/**
	 * Writes live Amaterasu particles into the depth buffer only.
	 * The alpha cutoff keeps faint fringes out of the depth mask.
	 */
	@OnlyIn(Dist.CLIENT)
	public static void renderAmaterasuCloudDepthMask(ActiveRenderInfo renderInfo,
			ClippingHelper clippingHelper, float partialTicks) {
		Minecraft minecraft = Minecraft.func_71410_x();
		// With no client world or camera info, the whole tracked list is dropped and nothing is
		// drawn.
		if (minecraft == null || minecraft.field_71441_e == null || renderInfo == null) {
			AMATERASU_CLOUD_DEPTH_PARTICLES.clear();
			return;
		}
		// Pruning against the current world removes particles that stopped ticking, so the loop
		// below sees only live ones.
		pruneAmaterasuCloudDepthParticles(minecraft.field_71441_e);
		if (AMATERASU_CLOUD_DEPTH_PARTICLES.isEmpty())
			return;

		Tessellator tessellator = Tessellator.func_178181_a();
		BufferBuilder buffer = tessellator.func_178180_c();
		// Beginning a second build on the shared Tessellator buffer would fail, so this pass skips
		// the frame instead.
		if (buffer.func_227834_j_())
			return; // Another pass is still building in the shared buffer.

		// True only between this pass beginning the buffer and drawing it. The finally block
		// therefore ends the buffer only when an exception left this pass's own build open.
		boolean ownsBuffer = false;
		try {
			RenderSystem.activeTexture(33984); // GL_TEXTURE0
			RenderSystem.enableTexture();
			RenderSystem.enableAlphaTest();
			// The comparison is strict greater-than, so alpha exactly at the cutoff writes no
			// depth.
			RenderSystem.alphaFunc(516, AMATERASU_CLOUD_DEPTH_ALPHA_CUTOFF); // GL_GREATER
			RenderSystem.enableDepthTest();
			RenderSystem.depthFunc(515); // GL_LEQUAL
			RenderSystem.depthMask(true);
			RenderSystem.disableBlend();
			RenderSystem.disableCull(); // Amaterasu is camera-facing, not a solid.
			// Depth writes stay on while every colour channel is masked, so the particles change
			// depth without touching the image.
			RenderSystem.colorMask(false, false, false, false);
			RenderSystem.color4f(1f, 1f, 1f, 1f);
			// Binds the same atlas the particle render types use, so sprite UVs sample the right
			// texture for the alpha test.
			minecraft.func_110434_K().func_110577_a(AtlasTexture.field_215262_g);

			// Uses the same vertex format the particle render types begin with, which is what the
			// particle's render method writes.
			buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181704_d);
			ownsBuffer = true;
			for (WeakReference<CustomParticle> reference : AMATERASU_CLOUD_DEPTH_PARTICLES) {
				CustomParticle particle = reference.get();
				// Cleared references are skipped. Each particle must still be alive, belong to the
				// current world and intersect the view frustum.
				if (particle != null && particle.func_187113_k()
						&& particle.ownerWorld == minecraft.field_71441_e
						&& particle.isVisibleTo(clippingHelper)) {
					particle.func_225606_a_(buffer, renderInfo, partialTicks);
				}
			}
			// Draws and finishes the buffer; ownsBuffer is then reset so the finally block leaves
			// the buffer alone.
			tessellator.func_78381_a();
			ownsBuffer = false;
		} finally {
			if (ownsBuffer && buffer.func_227834_j_()) {
				buffer.func_227833_h_();
			}
			// These default-state calls undo every state this pass changed.
			RenderSystem.colorMask(true, true, true, true);
			RenderSystem.defaultAlphaFunc();
			RenderSystem.activeTexture(33984);
			RenderSystem.enableCull();
			RenderSystem.enableTexture();
			RenderSystem.enableDepthTest();
			RenderSystem.depthFunc(515);
			RenderSystem.depthMask(true);
			RenderSystem.disableBlend();
			RenderSystem.color4f(1f, 1f, 1f, 1f);
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static void trackAmaterasuCloudDepthParticle(CustomParticle particle) {
		// Called from the constructor of each soft-alpha particle.
		AMATERASU_CLOUD_DEPTH_PARTICLES.add(new WeakReference<>(particle));
		// Every 64th registration prunes the list, which limits its growth between depth passes.
		if (++amaterasuRegistrationsSincePrune >= 64) {
			amaterasuRegistrationsSincePrune = 0;
			pruneAmaterasuCloudDepthParticles(particle.ownerWorld);
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static void pruneAmaterasuCloudDepthParticles(ClientWorld activeWorld) {
		// With no world, currentTick is Long.MIN_VALUE. Every particle has a non-null owner world,
		// so each entry fails the world check and the list empties.
		long currentTick = activeWorld == null ? Long.MIN_VALUE : activeWorld.func_82737_E();
		Iterator<WeakReference<CustomParticle>> iterator =
				AMATERASU_CLOUD_DEPTH_PARTICLES.iterator();
		while (iterator.hasNext()) {
			CustomParticle particle = iterator.next().get();
			// Removes a particle whose last tick is after the current world time, or more than 2
			// ticks behind it. With a current tick of 100, a last tick of 97 is a gap of 3 and is
			// removed; 98 stays.
			if (particle == null || !particle.func_187113_k()
					|| particle.ownerWorld != activeWorld
					|| particle.lastParticleTick > currentTick
					|| currentTick - particle.lastParticleTick > 2) {
				// Drop collected, dead, foreign-world or no longer ticking particles.
				iterator.remove();
			}
		}
	}

	/**
	 * Shared by the three create*Factory methods.
	 */
	private static void validateScaledFactory(IAnimatedSprite spriteSet,
			float scaleMultiplier) {
		if (spriteSet == null || Float.isNaN(scaleMultiplier)
				|| Float.isInfinite(scaleMultiplier) || scaleMultiplier <= 0f) {
			throw new IllegalArgumentException(
					"Scaled black chakra particles require sprites and a positive finite size multiplier.");
		}
	}

	/**
	 * Per-particle state is fixed at construction from the factory, tuning and one-shot values.
	 * Each tick then updates motion, size, alpha, roll and sprite.
	 */
	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		/** Additive blending, depth-tested, no depth writes. */
		private static final IParticleRenderType CHAKRA_AURA_RENDER_TYPE = new IParticleRenderType() {
			@Override
			public void func_217600_a(BufferBuilder bufferBuilder, TextureManager textureManager) {
				// Leaves the depth test as found and turns depth writes off. Blending adds source
				// colour, weighted by source alpha, onto the destination.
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

		/** Additive blending without depth testing, so the aura shows through blocks. */
		private static final IParticleRenderType BYAKUGAN_AURA_RENDER_TYPE = new IParticleRenderType() {
			@Override
			public void func_217600_a(BufferBuilder bufferBuilder, TextureManager textureManager) {
				// Disables the depth test for this batch; finishChakraRender re-enables it.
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

		/** Ordinary alpha blending, depth-tested, no depth writes. */
		private static final IParticleRenderType DARK_AURA_RENDER_TYPE = new IParticleRenderType() {
			@Override
			public void func_217600_a(BufferBuilder bufferBuilder, TextureManager textureManager) {
				// Same depth handling as the aura type but with standard over blending.
				// Non-additive particles outside the soft-alpha preset get this type.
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
		 * Amaterasu keeps a translucent non-additive body without writing depth;
		 * alpha is blended separately so destination alpha accumulates.
		 */
		private static final IParticleRenderType AMATERASU_SOFT_ALPHA_RENDER_TYPE =
				new IParticleRenderType() {
					@Override
					public void func_217600_a(BufferBuilder bufferBuilder,
							TextureManager textureManager) {
						// Unlike the other types, this one explicitly enables the depth test at
						// the start.
						RenderSystem.enableDepthTest();
						RenderSystem.depthMask(false);
						textureManager.func_110577_a(AtlasTexture.field_215262_g);
						RenderSystem.enableBlend();
						RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
								GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
								GlStateManager.SourceFactor.ONE,
								GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
						// Discard only fully transparent pixels.
						RenderSystem.alphaFunc(516, 1.0F / 255.0F);
						bufferBuilder.func_181668_a(GL11.GL_QUADS,
								DefaultVertexFormats.field_181704_d);
					}

					@Override
					public void func_217599_a(Tessellator tessellator) {
						// Draws the batch, then restores depth writes and the default blend
						// function.
						tessellator.func_78381_a();
						RenderSystem.depthMask(true);
						RenderSystem.defaultBlendFunc();
						RenderSystem.enableDepthTest();
					}

					@Override
					public String toString() {
						return "ICEERAMEN_AMATERASU_SOFT_ALPHA";
					}
				};
		private final IAnimatedSprite spriteSet;
		private final float baseScale;
		private final float baseAlpha;
		private final float rollSpeed;
		/**
		 * Set only by a tint payload in the 1000 range; it selects the render type that ignores
		 * depth.
		 */
		private final boolean throughBlocks;
		/**
		 * Final blend choice, taken from a one-shot override or from the colour and tint rule.
		 */
		private final boolean additive;
		private final boolean carrierTrackingEnabled;
		/**
		 * Copied from the tuning; it selects the soft-alpha render type and depth-mask tracking.
		 */
		private final boolean softAlphaComposite;
		/**
		 * World the particle was created in. The depth pass and pruning compare it with the
		 * current client world.
		 */
		private final ClientWorld ownerWorld;
		/**
		 * World time of the last tick. Pruning treats a gap of more than 2 ticks as a particle no
		 * longer being ticked.
		 */
		private long lastParticleTick;
		/**
		 * Non-null means the particle orbits its carrier and ignores velocity. The object belongs
		 * to this particle and changes each tick.
		 */
		private final VortexMotion vortexMotion;
		/**
		 * When set, the particle is lifted by its size above the spawn point, so growth extends
		 * upward.
		 */
		private final boolean baseAnchored;
		private final int animationFrameCount;
		/**
		 * Ticks each animation frame is shown; the tuning keeps this at least 1.
		 */
		private final float animationTicksPerFrame;
		private final int animationPhase;
		/**
		 * Size last applied as a vertical lift. When the size changes, tick shifts the particle by
		 * the difference.
		 */
		private float anchoredScale;
		/**
		 * Weak so that a tracked particle does not keep its carrier alive. Cleared once the
		 * carrier dies or changes world.
		 */
		private WeakReference<Entity> carrier;
		/**
		 * Carrier anchor at attach time or at the last tick; the next tick moves the particle by
		 * the change from these.
		 */
		private double lastCarrierX;
		private double lastCarrierY;
		private double lastCarrierZ;

		/**
		 * The shorter constructors fill in no colour, multiplier 1 and default tuning.
		 */
		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
			this(world, x, y, z, vx, vy, vz, spriteSet, null, 1f);
		}

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet, ChakraColor fixedColor) {
			this(world, x, y, z, vx, vy, vz, spriteSet, fixedColor, 1f);
		}

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet, ChakraColor fixedColor, float scaleMultiplier) {
			this(world, x, y, z, vx, vy, vz, spriteSet, fixedColor, scaleMultiplier, DEFAULT_TUNING);
		}

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet, ChakraColor fixedColor, float scaleMultiplier, ParticleTuning tuning) {
			// world must be non-null, because its func_82737_E value is read below.
			super(world, x, y, z);
			this.ownerWorld = world;
			this.lastParticleTick = world.func_82737_E();
			this.spriteSet = spriteSet;

			// The tint is detected from vx alone; vy and vz are then read as green and blue.
			boolean hasThroughBlocksTint = hasTintPayload(vx, TINT_PAYLOAD_OFFSET);
			boolean hasAuraTint = hasTintPayload(vx, AURA_TINT_PAYLOAD_OFFSET);
			boolean hasTintPayload = hasThroughBlocksTint || hasAuraTint;
			this.throughBlocks = hasThroughBlocksTint;

			// The additive override is read and cleared here, not in the factory.
			Boolean additiveOverride = NEXT_ADDITIVE.get();
			NEXT_ADDITIVE.remove();
			// Without an override, a particle is additive when it has no fixed colour, when its
			// colour reports additive, or when any tint payload is present. Otherwise
			// func_217558_b falls through to soft alpha or dark aura.
			this.additive = additiveOverride != null ? additiveOverride : fixedColor == null || fixedColor.isAdditive() || hasTintPayload;

			// A tint payload carries colour in the speed arguments, so they are not used as
			// velocity. Otherwise vx 1000.4 would launch the particle about 200 blocks per tick
			// after the 0.20 factor.
			double sourceVx = hasTintPayload ? 0 : vx;
			double sourceVy = hasTintPayload ? 0 : vy;
			double sourceVz = hasTintPayload ? 0 : vz;
			// Each one-shot value is consumed whether or not this particle uses it, so none
			// carries over to the next spawn.
			this.vortexMotion = consumeNextVortex();
			Vector3d nextMotion = consumeNextMotion();
			boolean explicitMotion = nextMotion != null;
			if (nextMotion != null) {
				sourceVx = nextMotion.field_72450_a;
				sourceVy = nextMotion.field_72448_b;
				sourceVz = nextMotion.field_72449_c;
			}
			// The box passed to func_187115_a scales with the multiplier: 0.24 by 0.24 at
			// multiplier 1, 0.72 at 3.
			this.func_187115_a(0.24f * scaleMultiplier, 0.24f * scaleMultiplier);
			// A class roll below 0.58 gives a factor of 0.90..1.15 and one below 0.90 gives
			// 1.35..1.70. The remaining tenth gives 1.90..2.45.
			if (tuning.variedScaleClasses) {
				// Most particles stay small while a minority form larger lobes.
				float classRoll = this.field_187136_p.nextFloat();
				final float classScale;
				if (classRoll < 0.58f)
					classScale = 0.90f + this.field_187136_p.nextFloat() * 0.25f;
				else if (classRoll < 0.90f)
					classScale = 1.35f + this.field_187136_p.nextFloat() * 0.35f;
				else
					classScale = 1.90f + this.field_187136_p.nextFloat() * 0.55f;
				// Base roll of 0.42..0.64, times the multiplier, times the class, capped at 2.40.
				// With multiplier 1, base 0.60 and class 2.20 the result is 1.32; multiplier 3
				// with the same rolls gives 3.96, capped to 2.40.
				this.baseScale = Math.min(2.40f, (0.42f + this.field_187136_p.nextFloat() * 0.22f)
						* scaleMultiplier * classScale);
			} else {
				// Default sizing is 0.34..0.56 times the multiplier, with no cap.
				this.baseScale =
						(0.34f + this.field_187136_p.nextFloat() * 0.22f) * scaleMultiplier;}
			// The spawn size is a fraction of base: 0.18 by default, 0.60 for Inferno, 0.72 for
			// Amaterasu. The first tick jumps to at least 0.60 of base.
			this.field_70544_f = baseScale * tuning.initialScaleFactor;
			// This is the peak alpha before fades. Black particles start more opaque, at
			// 0.56..0.72, than other colours at 0.34..0.52.
			this.baseAlpha = fixedColor == ChakraColor.BLACK ? 0.56f + this.field_187136_p.nextFloat() * 0.16f : 0.34f + this.field_187136_p.nextFloat() * 0.18f;
			// lifetimeRange must be positive, because Random.nextInt rejects a zero or negative
			// bound. Default tuning gives 20..29 ticks.
			this.field_70547_e = tuning.minLifetime + this.field_187136_p.nextInt(tuning.lifetimeRange);
			Integer lifetimeCap = consumeNextLifetimeCap();
			if (lifetimeCap != null)
				this.field_70547_e = Math.max(1, Math.min(this.field_70547_e, lifetimeCap.intValue()));
			this.field_70545_g = 0f;
			this.field_190017_n = false;
			// Priority order: vortex first, then explicit motion, then spawn speeds with random
			// spread.
			if (vortexMotion != null) {
				// Vortex particles are placed each tick, not moved by velocity.
				this.field_187129_i = 0;
				this.field_187130_j = 0;
				this.field_187131_k = 0;
			} else if (explicitMotion) {
				// Use the supplied motion as is, without random spread.
				this.field_187129_i = sourceVx;
				this.field_187130_j = sourceVy;
				this.field_187131_k = sourceVz;
			} else {
				// Horizontal speed keeps a fifth of the spawn speed, plus a random spread of ±0.02
				// times the multiplier and flow.
				this.field_187129_i = sourceVx * 0.20 +
						((this.field_187136_p.nextFloat() - 0.5f) * 0.04f * scaleMultiplier
						* tuning.flowMultiplier);
				// Vertical speed adds an upward push of 0.23..0.33 times the multiplier and flow,
				// so default particles rise even from a zero spawn speed.
				this.field_187130_j = sourceVy * 0.22 + ((0.23 + this.field_187136_p.nextFloat() * 0.10f) * scaleMultiplier * tuning.flowMultiplier);
				this.field_187131_k = sourceVz * 0.20 +
						((this.field_187136_p.nextFloat() - 0.5f) * 0.04f * scaleMultiplier
						* tuning.flowMultiplier);
			}

			// Subtracts the matching base from vx to recover red, so 2000.25 gives 0.25. Green and
			// blue are vy and vz, limited to 0..1.
			if (hasTintPayload) {
				double tintOffset =
						hasAuraTint ? AURA_TINT_PAYLOAD_OFFSET : TINT_PAYLOAD_OFFSET;
				this.func_70538_b(
						decodeTintRed(vx, tintOffset),
						decodeTint(vy), decodeTint(vz));
			} else if (fixedColor != null) {
				this.func_70538_b(fixedColor.getRed(), fixedColor.getGreen(), fixedColor.getBlue());
			} else {
				// Default colour: red 0.18..0.22, green 0.62..0.78, blue 1.
				float blueShift = this.field_187136_p.nextFloat() * 0.16f;
				this.func_70538_b(
						0.18f + blueShift * 0.25f,
						0.62f + blueShift,
						1.0f
				);
			}

			// Starts fully transparent; the first tick sets the faded-in alpha.
			this.func_82338_g(0.0f);
			if (tuning.upright) {
				// Upright particles keep only a small random roll.
				this.field_190014_F = (this.field_187136_p.nextFloat() - 0.5f) * 0.18f;
			} else {
				this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2f);
			}
			this.field_190015_G = this.field_190014_F;
			// Roll speed is up to ±0.0375 radians per tick times the roll multiplier, so ±0.0045
			// for Amaterasu's 0.12.
			this.rollSpeed = (this.field_187136_p.nextFloat() - 0.5f) * 0.075f * tuning.rollMultiplier;

			this.carrierTrackingEnabled = tuning.carrierTracking;
			this.softAlphaComposite = tuning.softAlphaComposite;
			// Registered before the carrier is attached; the list holds only a weak reference to
			// this particle.
			if (softAlphaComposite) {
				trackAmaterasuCloudDepthParticle(this);
			}
			this.baseAnchored = tuning.baseAnchored;
			this.animationFrameCount = tuning.animationFrameCount;
			this.animationTicksPerFrame = tuning.animationTicksPerFrame;
			// A random starting frame keeps neighbouring animated particles out of step.
			this.animationPhase = animationFrameCount > 0
					? this.field_187136_p.nextInt(animationFrameCount) : 0;
			// Must come after carrierTrackingEnabled is assigned, because attachCarrier returns
			// early when that flag is false.
			attachCarrier(consumeNextCarrier());
			// Animated presets pick a frame from the sprite set directly; the others pass the
			// whole set to func_217568_a.
			if (animationFrameCount > 0) {
				this.func_217567_a(this.spriteSet.func_217591_a(animationPhase, animationFrameCount - 1));
			} else {
				this.func_217568_a(spriteSet);
			}
			// Records the spawn size, so the initial lift and later growth deltas share one
			// reference.
			this.anchoredScale = this.field_70544_f;
			if (baseAnchored) {
				// Lift by the size so the lower edge sits at the spawn point;
				// later growth lifts from this edge.
				this.func_187109_b(this.field_187126_f, this.field_187127_g + anchoredScale,
						this.field_187128_h);
				// Sets the previous Y to the lifted Y, so the first rendered frame does not
				// interpolate upward from the spawn point.
				this.field_187124_d = this.field_187127_g;
			}
		}

		private void attachCarrier(Entity carrier) {
			// Ignored when tracking is off, the carrier is null, or the carrier is in another
			// world. Otherwise it stores a weak reference and the current anchor as the baseline.
			if (!carrierTrackingEnabled || carrier == null || carrier.field_70170_p != this.field_187122_b) {
				return;
			}
			this.carrier = new WeakReference<>(carrier);
			Vector3d anchor = carrierAnchor(carrier);
			this.lastCarrierX = anchor.field_72450_a;
			this.lastCarrierY = anchor.field_72448_b;
			this.lastCarrierZ = anchor.field_72449_c;
		}

		/**
		 * Moves the particle along with its carrier's translation. Jumps longer
		 * than 2.5 blocks in one tick, such as teleports, are ignored.
		 */
		private void followCarrierTranslation() {
			if (!carrierTrackingEnabled) {
				return;
			}
			// A missing, dead or cross-world carrier is dropped permanently; the particle then
			// keeps only its own motion.
			Entity carrierEntity = carrier == null ? null : carrier.get();
			if (carrierEntity == null || !carrierEntity.func_70089_S()
					|| carrierEntity.field_70170_p != this.field_187122_b) {
				if (carrier != null) {
					carrier.clear();
					carrier = null;
				}
				return;
			}
			Vector3d anchor = carrierAnchor(carrierEntity);
			double nextX = anchor.field_72450_a;
			double nextY = anchor.field_72448_b;
			double nextZ = anchor.field_72449_c;
			// Change in the anchor since the last tick: a carrier moving from x 10.0 to 10.3
			// shifts the particle by 0.3.
			double deltaX = nextX - lastCarrierX;
			double deltaY = nextY - lastCarrierY;
			double deltaZ = nextZ - lastCarrierZ;
			// The baseline updates even when the move below is skipped. After a teleport, tracking
			// resumes from the new spot instead of dragging the particle across.
			lastCarrierX = nextX;
			lastCarrierY = nextY;
			lastCarrierZ = nextZ;
			double distanceSq = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
			// 6.25 is 2.5 squared.
			if (Double.isFinite(distanceSq) && distanceSq <= 6.25) {
				this.func_187110_a(deltaX, deltaY, deltaZ);
			}
		}

		/**
		 * Runs only for vortex particles, in place of velocity and carrier following.
		 */
		private void advanceVortex(float life) {
			// The particle is removed when its carrier is gone, flagged by field_70128_L, not
			// alive, or in another world.
			Entity anchor = vortexMotion == null ? null : vortexMotion.carrier.get();
			if (anchor == null || anchor.field_70128_L || !anchor.func_70089_S()
					|| anchor.field_70170_p != this.field_187122_b) {
				this.func_187112_i();
				return;
			}
			// Angular speed slows slightly as the particle ages.
			vortexMotion.angle += vortexMotion.angularVelocity
					* (1.0 - life * 0.12);
			// The radius drifts each tick but never drops below 0.04.
			vortexMotion.radius = Math.max(0.04, vortexMotion.radius + vortexMotion.radialDrift);
			vortexMotion.verticalOffset += vortexMotion.verticalVelocity;
			Vector3d center = vortexCenter(anchor, vortexMotion.centerOffsetX,
					vortexMotion.centerOffsetY, vortexMotion.centerOffsetZ);
			// Two sinusoids add radial and vertical wobble.
			double wobblePhase = vortexMotion.wobblePhase + this.field_70546_d * 0.73;
			// The wobble phase advances 0.73 radians per tick of age. With turbulence 0.1, the
			// radius swings ±0.1 and the height ±0.035, and the radius still cannot fall below
			// 0.04.
			double radius = Math.max(0.04, vortexMotion.radius
					+ Math.sin(wobblePhase) * vortexMotion.turbulence);
			double verticalWobble = Math.cos(wobblePhase * 0.71)
					* vortexMotion.turbulence * 0.35;
			// Position is set absolutely each tick around the current centre, so the particle
			// moves with its carrier. The base-anchored lift uses the previous tick's size, and
			// tick then adds the growth.
			this.func_187109_b(
					center.field_72450_a + Math.cos(vortexMotion.angle) * radius,
					center.field_72448_b + vortexMotion.verticalOffset + verticalWobble
							+ (baseAnchored ? anchoredScale : 0),
					center.field_72449_c + Math.sin(vortexMotion.angle) * radius);
		}

		/**
		 * Moves the current and previous positions together, so the jump is not interpolated.
		 */
		private boolean shiftAnchor(double deltaX, double deltaY, double deltaZ) {
			double distanceSq = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
			// 4.0 is 2 squared, so shifts of up to 2 blocks are allowed.
			if (!carrierTrackingEnabled || !this.func_187113_k() || !Double.isFinite(distanceSq)
					|| distanceSq > 4.0) {
				return false;
			}
			// Shift the previous position too so the move is not interpolated.
			this.field_187123_c += deltaX;
			this.field_187124_d += deltaY;
			this.field_187125_e += deltaZ;
			this.func_187109_b(this.field_187126_f + deltaX, this.field_187127_g + deltaY,
					this.field_187128_h + deltaZ);
			return true;
		}

		private static void beginChakraRender(BufferBuilder bufferBuilder, TextureManager textureManager, boolean depthTest) {
			beginChakraRender(bufferBuilder, textureManager, depthTest, true);
		}

		/**
		 * Depth testing is disabled only when requested; finishChakraRender must get the same flag
		 * to re-enable it.
		 */
		private static void beginChakraRender(BufferBuilder bufferBuilder, TextureManager textureManager, boolean depthTest, boolean additive) {
			if (!depthTest) {
				RenderSystem.disableDepthTest();
			}
			RenderSystem.depthMask(false);
			textureManager.func_110577_a(AtlasTexture.field_215262_g);
			RenderSystem.enableBlend();
			// Additive mode adds source colour times alpha to the destination, so overlapping
			// particles brighten. The other mode uses standard over blending.
			if (additive) {
				RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
			} else {
				RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
						GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
			}
			// GL_GREATER against 1/255 discards only fully transparent texels.
			RenderSystem.alphaFunc(516, 1.0F / 255.0F);
			bufferBuilder.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181704_d);
		}

		/**
		 * Draws the batch, then restores depth writes and the default blend function.
		 */
		private static void finishChakraRender(Tessellator tessellator, boolean depthTest) {
			tessellator.func_78381_a();
			RenderSystem.depthMask(true);
			RenderSystem.defaultBlendFunc();
			if (!depthTest) {
				RenderSystem.enableDepthTest();
			}
		}

		private static boolean hasTintPayload(double vx, double offset) {
			// Inclusive at both ends: 1000.0 and 1001.0 both count, giving red 0 and 1.
			return vx >= offset && vx <= offset + 1;
		}

		private static float decodeTintRed(double vx, double offset) {
			return decodeTint(vx - offset);
		}

		private static float decodeTint(double value) {
			// Values outside 0..1 are limited to that range, so a green of 1.3 becomes 1.
			return MathHelper.func_76131_a((float) value, 0f, 1f);
		}

		@Override
		public IParticleRenderType func_217558_b() {
			// The order sets precedence: a through-blocks tint beats additive, additive beats soft
			// alpha, and soft alpha beats the dark aura type.
			if (throughBlocks) return BYAKUGAN_AURA_RENDER_TYPE;
			if (additive) return CHAKRA_AURA_RENDER_TYPE;
			if (softAlphaComposite) return AMATERASU_SOFT_ALPHA_RENDER_TYPE;
			return DARK_AURA_RENDER_TYPE;
		}

		/** Raises block and sky light to at least 180 so the smoke stays visible in the dark. */
		@Override
		public int func_189214_a(float partialTick) {
			int base = super.func_189214_a(partialTick);
			// Packed light keeps block light in the low byte and sky light in bits 16..23. Block
			// 48 and sky 240 become block 180 and sky 240.
			int blockLight = base & 0xff;
			int skyLight = (base >> 16) & 0xff;
			return Math.max(blockLight, 180) | (Math.max(skyLight, 180) << 16);
		}

		private boolean isVisibleTo(ClippingHelper clippingHelper) {
			// A null clipping helper counts as visible.
			if (clippingHelper == null) {
				return true;
			}
			// The box spans the previous and current positions, padded by size plus 0.25 with a
			// minimum of 0.25. Size 1 gives 1.25 of padding.
			double radius = Math.max(0.25D, this.field_70544_f + 0.25D);
			return clippingHelper.func_228957_a_(new AxisAlignedBB(
					Math.min(this.field_187123_c, this.field_187126_f) - radius,
					Math.min(this.field_187124_d, this.field_187127_g) - radius,
					Math.min(this.field_187125_e, this.field_187128_h) - radius,
					Math.max(this.field_187123_c, this.field_187126_f) + radius,
					Math.max(this.field_187124_d, this.field_187127_g) + radius,
					Math.max(this.field_187125_e, this.field_187128_h) + radius));
		}

		@Override
		public void func_189213_a() {
			// Stamped at the start of every tick, so pruning sees the particle as active.
			lastParticleTick = this.ownerWorld.func_82737_E();
			// The previous position is copied before any movement; rendering interpolates between
			// the two.
			this.field_187123_c = this.field_187126_f;
			this.field_187124_d = this.field_187127_g;
			this.field_187125_e = this.field_187128_h;

			// Compares the age before incrementing it. With lifetime 25, the particle runs ticks
			// with ages 1..25 and is removed on the following tick.
			if (this.field_70546_d++ >= this.field_70547_e) {
				this.func_187112_i();
			} else {
				// life runs from 1/lifetime up to 1. Fade-in is full at life 0.2, and fade-out is
				// a smoothstep of 1 - life. With lifetime 25 at age 5: life 0.2, fade-in 1,
				// fade-out 0.64 × 1.4 = 0.896. At age 25 fade-out is 0, so the last frame is
				// invisible.
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				float fadeIn = MathHelper.func_76131_a(life * 5f, 0f, 1f);
				float fadeOut = 1f - life;
				fadeOut = fadeOut * fadeOut * (3f - 2f * fadeOut);
				this.field_190015_G = this.field_190014_F;
				// Roll slows with age, down to 55% of rollSpeed at life 1.
				this.field_190014_F += this.rollSpeed * (1f - life * 0.45f);

				// Non-vortex particles first follow their carrier, then move by velocity. Velocity
				// decays by 0.82 horizontally and 0.91 vertically per tick, so rising smoke slows
				// less than it spreads.
				if (vortexMotion == null) {
					followCarrierTranslation();
					this.func_187110_a(this.field_187129_i, this.field_187130_j, this.field_187131_k);
					this.field_187129_i *= 0.82;
					this.field_187130_j *= 0.91;
					this.field_187131_k *= 0.82;
				} else {
					advanceVortex(life);
				}
				// Size grows linearly from 0.60 to 1.95 of base over the life; base 0.5 at life
				// 0.5 gives 0.6375.
				float nextScale = baseScale * (0.60f + life * 1.35f);
				if (baseAnchored) {
					// Keep the lower edge in place while the particle grows.
					this.func_187110_a(0, nextScale - anchoredScale, 0);
					anchoredScale = nextScale;
				}
				this.field_70544_f = nextScale;
				// Alpha is the base alpha times both fades.
				this.func_82338_g(MathHelper.func_76131_a(this.baseAlpha * fadeIn * fadeOut, 0f, 1f));

				// Animated frames advance once every animationTicksPerFrame ticks from the random
				// phase. For Amaterasu with phase 1 at age 25, the frame is (1 + 2) % 3 = 0.
				// Unanimated particles pick the sprite from age and lifetime.
				if (animationFrameCount > 0) {
					int frame = (animationPhase + (int) (this.field_70546_d / animationTicksPerFrame))
							% animationFrameCount;
					this.func_217567_a(spriteSet.func_217591_a(frame, animationFrameCount - 1));
				} else {
					this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
				}
			}
		}
	}

	/** Lifetime, motion and render settings for each factory preset. */
	private static final ParticleTuning DEFAULT_TUNING = new ParticleTuning(20, 10, 1f, 1f, 0.18f,
			false);
	/**
	 * Arguments are minimum lifetime, lifetime range, flow, roll, initial size factor and carrier
	 * tracking. Default tuning gives 20..29 ticks and Inferno 12..16.
	 */
	private static final ParticleTuning INFERNO_TUNING =
			new ParticleTuning(12, 5, 1.20f, 1.40f, 0.60f, true);
	/**
	 * Amaterasu tuning: 18..26 ticks, roll cut to 0.12, varied size classes, upright,
	 * base-anchored, three frames at 12.5 ticks each, and soft alpha compositing.
	 */
	private static final ParticleTuning AMATERASU_TUNING =
			new ParticleTuning(18, 9, 1f, 0.12f, 0.72f, true, true, true, true, 3, 12.5f, true);

	/**
	 * Orbit state for one particle. Radius, angle and vertical offset change each tick; the rest
	 * stays fixed.
	 */
	private static final class VortexMotion {
		private final WeakReference<Entity> carrier;
		private final double centerOffsetX;
		private final double centerOffsetY;
		private final double centerOffsetZ;
		private double radius;
		private double angle;
		private double verticalOffset;
		private final double angularVelocity;
		private final double verticalVelocity;
		private final double radialDrift;
		private final double turbulence;
		private final double wobblePhase;

		private VortexMotion(Entity carrier, double centerOffsetX, double centerOffsetY,
				double centerOffsetZ, double radius, double angle, double verticalOffset,
				double angularVelocity, double verticalVelocity, double radialDrift,
				double turbulence) {
			// Rejects a null carrier, any non-finite value, a radius of zero or less, or negative
			// turbulence.
			if (carrier == null || !finite(centerOffsetX) || !finite(centerOffsetY)
					|| !finite(centerOffsetZ) || !finite(radius) || radius <= 0
					|| !finite(angle) || !finite(verticalOffset) || !finite(angularVelocity)
					|| !finite(verticalVelocity) || !finite(radialDrift)
					|| !finite(turbulence) || turbulence < 0) {
				throw new IllegalArgumentException(
						"Chakra vortex motion requires a carrier and finite values.");
			}
			this.carrier = new WeakReference<>(carrier);
			this.centerOffsetX = centerOffsetX;
			this.centerOffsetY = centerOffsetY;
			this.centerOffsetZ = centerOffsetZ;
			this.radius = radius;
			this.angle = angle;
			this.verticalOffset = verticalOffset;
			this.angularVelocity = angularVelocity;
			this.verticalVelocity = verticalVelocity;
			this.radialDrift = radialDrift;
			this.turbulence = turbulence;
			// Seeds the wobble from the starting angle and height, so particles that start at
			// different points wobble out of step.
			this.wobblePhase = angle * 1.618033988749895 + verticalOffset * 0.37;
		}
	}

	/**
	 * Immutable preset. The shorter constructors turn the extra options off, with zero frames and
	 * one tick per frame.
	 */
	private static final class ParticleTuning {
		private final int minLifetime;
		private final int lifetimeRange;
		private final float flowMultiplier;
		private final float rollMultiplier;
		private final float initialScaleFactor;
		private final boolean carrierTracking;
		private final boolean variedScaleClasses;
		private final boolean upright;
		private final boolean baseAnchored;
		private final int animationFrameCount;
		private final float animationTicksPerFrame;
		private final boolean softAlphaComposite;

		private ParticleTuning(int minLifetime, int lifetimeRange, float flowMultiplier, float rollMultiplier, float initialScaleFactor, boolean carrierTracking) {
			this(minLifetime, lifetimeRange, flowMultiplier, rollMultiplier, initialScaleFactor,
					carrierTracking, false, false, false, 0, 1f);
		}

		private ParticleTuning(int minLifetime, int lifetimeRange, float flowMultiplier,
				float rollMultiplier, float initialScaleFactor, boolean carrierTracking,
				boolean variedScaleClasses, boolean upright, boolean baseAnchored,
				int animationFrameCount, float animationTicksPerFrame) {
			this(minLifetime, lifetimeRange, flowMultiplier, rollMultiplier, initialScaleFactor,
					carrierTracking, variedScaleClasses, upright, baseAnchored,
					animationFrameCount, animationTicksPerFrame, false);
		}

		private ParticleTuning(int minLifetime, int lifetimeRange, float flowMultiplier,
				float rollMultiplier, float initialScaleFactor, boolean carrierTracking,
				boolean variedScaleClasses, boolean upright, boolean baseAnchored,
				int animationFrameCount, float animationTicksPerFrame, boolean softAlphaComposite) {
			this.minLifetime = minLifetime;
			this.lifetimeRange = lifetimeRange;
			this.flowMultiplier = flowMultiplier;
			this.rollMultiplier = rollMultiplier;
			this.initialScaleFactor = initialScaleFactor;
			this.carrierTracking = carrierTracking;
			this.variedScaleClasses = variedScaleClasses;
			this.upright = upright;
			this.baseAnchored = baseAnchored;
			this.animationFrameCount = animationFrameCount;
			// Kept at least 1 tick per frame, so the frame index computed in tick stays finite.
			this.animationTicksPerFrame = Math.max(1f, animationTicksPerFrame);
			this.softAlphaComposite = softAlphaComposite;
		}
	}

	/**
	 * Holds the per-type settings; there is one instance per registered type or per create*Factory
	 * call.
	 */
	@OnlyIn(Dist.CLIENT)
	private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
		private final IAnimatedSprite spriteSet;
		private final ChakraColor fixedColor;
		private final float scaleMultiplier;
		private final ParticleTuning tuning;

		private CustomParticleFactory(IAnimatedSprite spriteSet) {
			this(spriteSet, null, 1f, DEFAULT_TUNING);
		}

		private CustomParticleFactory(IAnimatedSprite spriteSet, ChakraColor fixedColor) {
			this(spriteSet, fixedColor, 1f, DEFAULT_TUNING);
		}

		private CustomParticleFactory(IAnimatedSprite spriteSet, ChakraColor fixedColor, float scaleMultiplier) {
			this(spriteSet, fixedColor, scaleMultiplier, DEFAULT_TUNING);
		}

		private CustomParticleFactory(IAnimatedSprite spriteSet, ChakraColor fixedColor,
				float scaleMultiplier, ParticleTuning tuning) {
			this.spriteSet = spriteSet;
			this.fixedColor = fixedColor;
			this.scaleMultiplier = scaleMultiplier;
			this.tuning = tuning;
		}

		@Override
		public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			// Each creation consumes the one-shot scale here, then the constructor consumes the
			// rest. The final multiplier is the factory's times the one-shot: 1 × 2 gives 2.
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet, fixedColor,
					scaleMultiplier * consumeNextScale(), tuning);
		}
	}
}
