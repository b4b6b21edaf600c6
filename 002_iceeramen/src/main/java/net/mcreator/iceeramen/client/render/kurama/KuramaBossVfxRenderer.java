/*
 * Draws the boss's procedural effect entities: the render entry point reads progress, a continuous
 * tick age, radius, a visual seed and the camera distance from the entity, then its mode number
 * selects one painter. Each painter builds geometry through KuramaRenderPrimitives into buffers
 * from KuramaRenderTypes. It uses a shared level-of-detail object chosen from camera distance and,
 * for ground marks, a terrain profile that falls back to a flat one. Timing is shaped by the
 * smooth, terminalFade and alpha helpers, so every layer fades to nothing as progress reaches 1.
 * Per-particle placement comes from random01 keyed by seed, index and a property-specific salt.
 * Texture-dependent layers sit in try blocks, so a missing resource drops only that layer.
 */
package net.mcreator.iceeramen.client.render.kurama;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.entity.kurama.KuramaBossTuning;
import net.mcreator.iceeramen.entity.kurama.KuramaBossVfxEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Procedural Kurama Boss VFX renderer.
 */
@OnlyIn(Dist.CLIENT)
public final class KuramaBossVfxRenderer extends EntityRenderer<KuramaBossVfxEntity> {
	/**
	 * Texture locations in the mod's namespace; the smoke puff under the scorch path is shared by
	 * the tailfall, landing, dissolve, rupture and intro smoke layers, and the lance texture also
	 * forms the skyfall landing plume.
	 */
	private static final ResourceLocation TAILFALL_LANCE_TEXTURE = new ResourceLocation("iceeramen",
			"textures/effects/kurama/tailfall_chakra_column.png");
	private static final ResourceLocation TAILFALL_SMOKE_TEXTURE = new ResourceLocation("iceeramen",
			"textures/effects/scorch/scorch_steam_puff.png");
	private static final ResourceLocation CHAKRA_SLASH_TEXTURE = new ResourceLocation("iceeramen",
			"textures/effects/kurama/kurama_chakra_slash.png");
	private static final ResourceLocation CATACLYSM_RUPTURE_TEXTURE = new ResourceLocation("iceeramen",
			"textures/effects/kurama/kurama_cataclysm_rupture.png");
	/**
	 * Full turn in radians as a float, used to space planes, chevrons and particles around a
	 * circle.
	 */
	private static final float TWO_PI = (float) (Math.PI * 2.0D);
	/**
	 * Age in ticks up to which the tailfall lance is drawn solid through cutout buffers; past it
	 * the lance switches to translucent buffers and fades out by the next constant's tick.
	 */
	private static final float TAILFALL_OPAQUE_HOLD_END_TICK = 8.0F;
	private static final float TAILFALL_LANCE_FADE_END_TICK = 14.0F;
	/**
	 * Progress fraction up to which the skyfall landing plume planes stay in the cutout buffer at
	 * full alpha; the translucent fade starts from here.
	 */
	private static final float SKYFALL_PLUME_OPAQUE_END_PROGRESS = 0.42F;
	private static final int SKYFALL_PLUME_OPAQUE_ALPHA = 0xFF;

	/**
	 * Only wires the renderer manager; all drawing state is computed per frame from the entity.
	 */
	public KuramaBossVfxRenderer(EntityRendererManager renderManager) {
		super(renderManager);
		// Zeroes the inherited shadow radius, so the base renderer draws no ground shadow under
		// the effect entity.
		this.field_76989_e = 0.0F;
	}

	/**
	 * Per-frame entry point that gathers the entity's timing and camera values once, dispatches on
	 * mode, then always calls the base renderer even if the effect threw.
	 */
	@Override
	public void func_225623_a_(KuramaBossVfxEntity entity, float entityYaw, float partialTicks, MatrixStack matrixStack,
			IRenderTypeBuffer buffers, int packedLight) {
		// Normalised lifetime fraction for this frame; painters treat 1 as the end, and
		// terminalFade returns 0 there.
		float progress = entity.getProgress(partialTicks);
		// Tick count plus partial tick gives a continuous age, so time-based motion does not step
		// once per tick.
		float age = (float) entity.field_70173_aa + partialTicks;
		float radius = entity.getRadius();
		int seed = entity.getVisualSeed();
		// Squared camera distance in entity-local space; painters feed it to LOD selection to
		// lower segment and particle counts far away.
		double cameraDistanceSquared = getCameraDistanceSquared(entity);
		// Entity-supplied fade-out factor; only the warning modes (1, 3, 8, 9 and 14) multiply it
		// in.
		float visibility = entity.getFadeOutVisibility(partialTicks);

		// Any runtime or linkage failure in a painter abandons the rest of that effect for this
		// frame, but the base renderer call below still runs.
		try {
			// Both shared buffers are fetched before dispatch whatever the mode; mode 4 receives
			// the plain translucent one as its body buffer, and several modes receive the glow
			// buffer.
			IVertexBuilder translucent = buffers.getBuffer(KuramaRenderTypes.translucent());
			IVertexBuilder glow = buffers.getBuffer(KuramaRenderTypes.alphaGlow());
			// Modes 8/9 and 11/12 share one painter each with a boolean variant flag; a mode
			// outside 0 to 14 draws nothing.
			switch (entity.getMode()) {
			case 0:
				renderBombImpact(entity, matrixStack, buffers, progress, age, radius, seed, cameraDistanceSquared);
				break;
			case 1:
				renderTailfallWarning(entity, matrixStack, buffers, progress, age, radius, seed, cameraDistanceSquared,
						visibility);
				break;
			case 2:
				renderTailfallImpact(entity, matrixStack, buffers, progress, age, radius, seed, cameraDistanceSquared);
				break;
			case 3:
				renderCataclysmWarning(entity, matrixStack, buffers, glow, progress, age, radius, seed,
						cameraDistanceSquared, visibility);
				break;
			case 4:
				renderLandingImpact(entity, matrixStack, buffers, translucent, glow, progress, age, radius, seed,
						cameraDistanceSquared);
				break;
			case 5:
				renderDissolve(entity, matrixStack, buffers, glow, progress, age, radius, seed, cameraDistanceSquared);
				break;
			case 6:
				renderRoarWave(entity, matrixStack, buffers, progress, age, radius, seed, cameraDistanceSquared);
				break;
			case 7:
				renderCataclysmRupture(entity, matrixStack, buffers, glow, progress, age, radius, seed,
						cameraDistanceSquared);
				break;
			case 8:
				renderLandingWarning(entity, matrixStack, buffers, glow, progress, age, radius, seed,
						cameraDistanceSquared, false, visibility);
				break;
			case 9:
				renderLandingWarning(entity, matrixStack, buffers, glow, progress, age, radius, seed,
						cameraDistanceSquared, true, visibility);
				break;
			case 10:
				renderCycloneBurst(entity, matrixStack, buffers, glow, progress, age, radius, seed,
						cameraDistanceSquared);
				break;
			case 11:
				renderExecutionEffect(entity, matrixStack, buffers, glow, progress, age, radius, seed,
						cameraDistanceSquared, false);
				break;
			case 12:
				renderExecutionEffect(entity, matrixStack, buffers, glow, progress, age, radius, seed,
						cameraDistanceSquared, true);
				break;
			case 13:
				renderIntroEmergence(entity, matrixStack, buffers, glow, progress, age, radius, seed,
						cameraDistanceSquared);
				break;
			case 14:
				renderRoarWarning(entity, matrixStack, buffers, glow, progress, age, radius, seed,
						cameraDistanceSquared, visibility);
				break;
			default:
				break;
			}
		} catch (RuntimeException | LinkageError ignored) {
			// Visual effects are optional; failures are swallowed.
		}
		// The base renderer gets fixed full-bright packed light rather than the world light passed
		// in.
		super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffers, 0x00F000F0);
	}

	/**
	 * Draws a blast flash followed by up to three expanding sphere pulses, all into the shockwave
	 * buffer and centred on the entity origin.
	 */
	private static void renderBombImpact(KuramaBossVfxEntity entity, MatrixStack matrixStack,
			IRenderTypeBuffer buffers, float progress, float age, float radius, int seed, double cameraDistanceSquared) {
		// An overall impact fade from the plan; below 0.001 nothing would show, so the whole
		// effect is skipped.
		float baseVisibility = KuramaAoeVisualPlan.impactVisibility(progress);
		if (baseVisibility <= 0.001F) {
			return;
		}
		IVertexBuilder shockwave = buffers.getBuffer(KuramaRenderTypes.shockwave());

		// A short flash at the blast origin, drawn before the expanding pulse shells.
		float flashVisibility = baseVisibility * KuramaAoeVisualPlan.bombFlashVisibility(age);
		if (flashVisibility > 0.001F) {
			float flashRadius = KuramaAoeVisualPlan.bombFlashRadius(age);
			// Dividing by 1.028 sets the drawn surface slightly inside the planned flash radius,
			// e.g. 2.056 becomes 2.0.
			float flashSurfaceRadius = flashRadius / 1.028F;
			// LOD is chosen per sphere from the flash surface radius, so a large flash near the
			// camera keeps more segments.
			KuramaWorldVfxPlan.Lod flashLod = bombSphereLod(cameraDistanceSquared, flashSurfaceRadius);
			int flashLatitude = KuramaAoeVisualPlan.bombSphereLatitudeSegments(flashLod.stride);
			int flashLongitude = KuramaAoeVisualPlan.bombSphereLongitudeSegments(flashLod.stride);
			// XOR with a constant gives the flash its own noise seed, separate from the pulse
			// shells below.
			int seedSalt = seed ^ 0x6D13;
			// The negative multiplier makes the flash surface phase run opposite to the pulse
			// shells, whose phase grows with age.
			float phase = -age * 0.036F;
			// Two nested surfaces: a dark inner one at 94% radius and a bright outer one. Both use
			// half the LOD segment counts, floored at 10 latitude and 20 longitude, e.g. 16 and 30
			// become 10 and 20.
			KuramaRenderPrimitives.progressiveSphereSurface(matrixStack, shockwave, Vector3d.field_186680_a,
					flashSurfaceRadius * 0.94F,
					Math.max(10, flashLatitude / 2), Math.max(20, flashLongitude / 2), 34, 88, 210,
					alpha(72.0F * flashVisibility), seedSalt, phase);
			KuramaRenderPrimitives.progressiveSphereSurface(matrixStack, shockwave, Vector3d.field_186680_a,
					flashSurfaceRadius, Math.max(10, flashLatitude / 2), Math.max(20, flashLongitude / 2),
					220, 244, 255, alpha(196.0F * flashVisibility), seedSalt, phase);
		}

		// Pulses are visited smallest radius first, so inner shells are emitted before the shells
		// that enclose them.
		int[] pulseOrder = bombPulseRenderOrder(radius, age);
		for (int index = 0; index < pulseOrder.length; index++) {
			int pulse = pulseOrder[index];
			// Pulses not yet started or already gone have near-zero visibility and are skipped
			// without touching the buffer.
			float pulseVisibility = KuramaAoeVisualPlan.bombPulseVisibility(pulse, age);
			if (pulseVisibility <= 0.001F) {
				continue;
			}
			float pulseRadius = KuramaAoeVisualPlan.bombPulseRadius(radius, pulse, age);
			KuramaWorldVfxPlan.Lod lod = bombSphereLod(cameraDistanceSquared, pulseRadius);
			int latitude = KuramaAoeVisualPlan.bombSphereLatitudeSegments(lod.stride);
			int longitude = KuramaAoeVisualPlan.bombSphereLongitudeSegments(lod.stride);
			float pulseBrightness = KuramaAoeVisualPlan.bombPulseBrightness(pulse, age);
			float surfaceVisibility = pulseVisibility * pulseBrightness;
			// Colours and alphas are chosen per pulse index; any index other than 0 or 1 falls
			// into the third set.
			int shellRed = pulse == 0 ? 52 : pulse == 1 ? 88 : 72;
			int shellGreen = pulse == 0 ? 148 : pulse == 1 ? 86 : 106;
			int shellBlue = pulse == 0 ? 255 : pulse == 1 ? 236 : 248;
			float shellAlpha = pulse == 0 ? 88.0F : pulse == 1 ? 66.0F : 48.0F;
			float interiorAlpha = pulse == 0 ? 28.0F : pulse == 1 ? 20.0F : 14.0F;
			// Each pulse gets a distinct noise seed by mixing a per-pulse offset into the visual
			// seed.
			int seedSalt = seed ^ (22481 + pulse * 11347);
			float phase = age * 0.010F;
			// Dark interior surface 0.18 inside the shell, floored at 0.01 so a just-born pulse
			// never gets a zero or negative radius.
			KuramaRenderPrimitives.progressiveSphereSurface(matrixStack, shockwave, Vector3d.field_186680_a,
					Math.max(0.01F, pulseRadius - 0.18F), latitude, longitude, 8, 18, 68,
					alpha(interiorAlpha * surfaceVisibility), seedSalt, phase);
			KuramaRenderPrimitives.progressiveSphereSurface(matrixStack, shockwave, Vector3d.field_186680_a,
					pulseRadius, latitude, longitude, shellRed, shellGreen, shellBlue,
					alpha(shellAlpha * surfaceVisibility), seedSalt, phase);
		}
	}

	/**
	 * Alias used by the roar wave, so roar and bomb shells pick LOD by the same surface-distance
	 * rule.
	 */
	private static KuramaWorldVfxPlan.Lod sphereShellLod(double cameraDistanceSquared, float shellRadius) {
		return bombSphereLod(cameraDistanceSquared, shellRadius);
	}

	/**
	 * Measures the camera's distance to the shell surface, not its centre: with the camera 10 away
	 * and a shell radius of 6 the distance is 4, so 16 is passed on. A camera just inside a large
	 * shell also gets a small distance and a finer LOD.
	 */
	private static KuramaWorldVfxPlan.Lod bombSphereLod(double cameraDistanceSquared, float shellRadius) {
		double cameraDistance = Math.sqrt(Math.max(0.0D, cameraDistanceSquared));
		double projectedDistance = Math.abs(cameraDistance - Math.max(0.0F, shellRadius));
		return KuramaWorldVfxPlan.forDistanceSquared(projectedDistance * projectedDistance);
	}

	/**
	 * Orders the pulses by ascending radius so the smallest shell is drawn first.
	 */
	private static int[] bombPulseRenderOrder(float gameplayRadius, float age) {
		int[] order = new int[3];
		for (int pulse = 0; pulse < order.length; pulse++) {
			order[pulse] = pulse;
		}
		// Insertion sort by current radius. With pulse radii 5, 2 and 3 the steps are [0,1,2],
		// then [1,0,2], then [1,2,0]. Equal radii keep index order because the comparison is
		// strict.
		for (int sorted = 1; sorted < order.length; sorted++) {
			int value = order[sorted];
			float valueRadius = KuramaAoeVisualPlan.bombPulseRadius(gameplayRadius, value, age);
			int slot = sorted;
			while (slot > 0 && KuramaAoeVisualPlan.bombPulseRadius(gameplayRadius, order[slot - 1], age) > valueRadius) {
				order[slot] = order[slot - 1];
				slot--;
			}
			order[slot] = value;
		}
		return order;
	}

	/**
	 * Ground warning for an incoming tail strike: an outer ring, a dark field, an inner ring, a
	 * ring that closes with progress and a small central field, all in the colour-only buffer.
	 */
	private static void renderTailfallWarning(KuramaBossVfxEntity entity, MatrixStack matrixStack,
			IRenderTypeBuffer buffers, float progress, float age, float radius, int seed,
			double cameraDistanceSquared, float endVisibility) {
		// Plan visibility times the entity's fade-out; near zero returns before any buffer or
		// profile work.
		float visibility = KuramaTailfallVisualPlan.warningVisibility(progress) * endVisibility;
		if (visibility <= 0.001F) {
			return;
		}
		// Tailfall has its own LOD plan; only its border segment count is used here.
		KuramaTailfallVisualPlan.Lod lod = KuramaTailfallVisualPlan.forDistanceSquared(cameraDistanceSquared);
		KuramaTailfallGroundProfile profile;
		// If building the terrain-following profile fails, a flat profile of the same radius keeps
		// the marks drawable.
		try {
			profile = KuramaTailfallGroundProfile.forWarning(entity);
		} catch (RuntimeException | LinkageError ignored) {
			profile = KuramaTailfallGroundProfile.flat(radius);
		}
		// Smoothed progress, used only to brighten the central field from alpha 18 toward 26 as
		// the strike nears.
		float urgency = smooth(progress);
		// Shared pulsing factor that multiplies the outer, closing and central layers but not the
		// dark field or the secondary ring.
		float pulse = KuramaTailfallVisualPlan.warningUrgencyPulse(age, progress);
		IVertexBuilder color = buffers.getBuffer(KuramaRenderTypes.colorOnly());
		// If the terrain-following ring fails, a flat horizontal band from radius minus 0.085
		// (floored at 0) to radius plus 0.085 takes its place with the same colour and alpha.
		try {
			KuramaRenderPrimitives.groundRing(matrixStack, color, profile, radius, 0.085F, 0.030F,
					lod.borderSegments, 0xFF, 106, 24,
					alpha(KuramaTailfallVisualPlan.warningOuterAlpha(progress) * pulse * visibility), 0.0F, 0.0F, 0);
		} catch (RuntimeException | LinkageError ignored) {
			KuramaRenderPrimitives.horizontalRing(matrixStack, color, Math.max(0.0F, radius - 0.085F),
					radius + 0.085F, 0.055F, lod.borderSegments, 0xFF, 106, 24,
					alpha(KuramaTailfallVisualPlan.warningOuterAlpha(progress) * pulse * visibility), 0.0F, 0.0F, 0);
		}
		KuramaRenderPrimitives.groundSectorField(matrixStack, color, profile, 0.0F,
				radius * 0.96F, 0.012F, 4, lod.borderSegments, 0x58, 0x06, 0x12,
				alpha(KuramaTailfallVisualPlan.warningFieldAlpha(progress) * visibility), 0.0F, 0.0F, 0);
		KuramaRenderPrimitives.groundRing(matrixStack, color, profile, radius * 0.86F, 0.035F, 0.038F,
				lod.borderSegments, 0xE2, 0x28, 0x1C,
				alpha(KuramaTailfallVisualPlan.warningSecondaryAlpha(progress) * visibility), 0.0F, 0.0F, 0);

		// The closing ring's radius comes from the plan as a function of progress, giving a
		// countdown read inside the fixed outer ring.
		float closingRadius = KuramaTailfallVisualPlan.closingRadius(radius, progress);
		KuramaRenderPrimitives.groundRing(matrixStack, color, profile, closingRadius, 0.050F, 0.048F,
				lod.borderSegments, 0xFF, 0xD3, 0x6A,
				alpha(KuramaTailfallVisualPlan.warningClosingAlpha(progress) * pulse * visibility), 0.0F, 0.0F, 0);
		// Small central field at 16% of radius with half the border segments, floored at 12.
		KuramaRenderPrimitives.groundSectorField(matrixStack, color, profile, 0.0F, radius * 0.16F,
				0.052F, 2, Math.max(12, lod.borderSegments / 2), 0x90, 0x08, 0x18,
				alpha((18.0F + urgency * 8.0F) * pulse * visibility), 0.0F, 0.0F, 0);
	}

	/**
	 * Tail strike impact: a lance rising from the ground plus jets, streaks, smoke and embers,
	 * with a simpler fallback.
	 */
	private static void renderTailfallImpact(KuramaBossVfxEntity entity, MatrixStack matrixStack,
			IRenderTypeBuffer buffers, float progress, float age, float radius, int seed,
			double cameraDistanceSquared) {
		// Full until progress 0.72, then smoothed to 0 at 1; e.g. progress 0.86 gives
		// (0.86-0.72)/0.28 = 0.5, so a factor of 0.5.
		float endVisibility = terminalFade(progress, 0.72F);
		if (endVisibility <= 0.001F) {
			return;
		}
		KuramaTailfallVisualPlan.Lod lod = KuramaTailfallVisualPlan.forDistanceSquared(cameraDistanceSquared);
		KuramaTailfallGroundProfile profile = groundProfile(entity, radius);
		// Camera position relative to the entity, needed so smoke billboards face the viewer.
		Vector3d camera = getCameraLocal(entity);
		// If any part of the full effect throws, the fallback redraws a single glow lance and the
		// ground base. Geometry already emitted before the throw stays in the buffers.
		try {
			renderTailfallImpactEnhanced(matrixStack, buffers, profile, progress, age, radius, seed,
					camera, lod, endVisibility);
		} catch (RuntimeException | LinkageError ignored) {
			renderTailfallImpactFallback(matrixStack, buffers, profile, progress, age, radius, seed,
					endVisibility);
		}
	}

	/**
	 * Full lance effect: ground base first, then a solid or fading lance, two glowing core planes,
	 * and four particle layers sized by the LOD counts.
	 */
	private static void renderTailfallImpactEnhanced(MatrixStack matrixStack, IRenderTypeBuffer buffers,
			KuramaTailfallGroundProfile profile, float progress, float age, float radius, int seed,
			Vector3d camera, KuramaTailfallVisualPlan.Lod lod, float endVisibility) {
		// Separate cutout and translucent buffers for the same lance texture let the lance be
		// fully opaque early and alpha-fade later without changing its geometry.
		IVertexBuilder lanceSolid = buffers.getBuffer(
				KuramaRenderTypes.cutoutNoCull(TAILFALL_LANCE_TEXTURE));
		IVertexBuilder lanceFade = buffers.getBuffer(
				KuramaRenderTypes.translucent(TAILFALL_LANCE_TEXTURE));
		IVertexBuilder solid = buffers.getBuffer(KuramaRenderTypes.cutoutNoCull(KuramaRenderTypes.WHITE_TEXTURE));
		IVertexBuilder translucent = buffers.getBuffer(
				KuramaRenderTypes.translucent(KuramaRenderTypes.WHITE_TEXTURE));
		IVertexBuilder core = buffers.getBuffer(KuramaRenderTypes.alphaGlow(TAILFALL_LANCE_TEXTURE));
		IVertexBuilder glow = buffers.getBuffer(KuramaRenderTypes.alphaGlow());
		IVertexBuilder smoke = buffers.getBuffer(KuramaRenderTypes.translucent(TAILFALL_SMOKE_TEXTURE));
		// Height scales with the plan's rise curve, and the root starts 1.2 below the origin and
		// reaches 0 at full rise, so the lance grows up out of the ground.
		float riseProgress = KuramaTailfallVisualPlan.lanceRise(age);
		float height = KuramaTailfallVisualPlan.lanceHeight(seed) * riseProgress;
		float rootY = -1.2F + riseProgress * 1.2F;
		// Up to tick 8 the lance is solid; after it the alpha fades over six ticks, e.g. age 11
		// gives smooth(3/6) = 0.5, then that times the end fade.
		boolean opaqueLance = age <= TAILFALL_OPAQUE_HOLD_END_TICK;
		// Before tick 8 the smoothed term clamps to 0, so the alpha is exactly the end fade when
		// the switch to translucent buffers happens and no jump shows.
		float lanceAlpha = (1.0F - smooth((age - TAILFALL_OPAQUE_HOLD_END_TICK)
				/ (TAILFALL_LANCE_FADE_END_TICK - TAILFALL_OPAQUE_HOLD_END_TICK))) * endVisibility;

		// The ground base is drawn even when the lance is skipped, so the impact footprint stays
		// visible after the lance fades.
		renderTailfallImpactGroundBase(matrixStack, buffers, profile, age, radius, lod.borderSegments,
				endVisibility);
		// Lance geometry is skipped while it has no height or once it is both past the solid
		// window and fully faded.
		if (height > 0.01F && (opaqueLance || lanceAlpha > 0.001F)) {
			// The root translation is pushed here and popped in the finally block, so a throwing
			// primitive cannot leave the stack offset for the layers drawn after it.
			matrixStack.func_227860_a_();
			try {
				matrixStack.func_227861_a_(0.0D, rootY, 0.0D);
				// A seeded starting yaw turns the whole plane fan by a fixed random amount per
				// effect instance.
				float orientationSeed = (float) KuramaRenderPrimitives.random01(seed, 0, 109.0D) * TWO_PI;
				// Solid branch: cutout buffers with alpha 0xFF. The translucent branch below draws
				// the same ribbon and planes with the faded alpha.
				if (opaqueLance) {
					KuramaRenderPrimitives.taperedCrossRibbon(matrixStack, solid, Vector3d.field_186680_a,
							new Vector3d(0.0D, height * 0.985F, 0.0D), radius * 0.160F, radius * 0.006F,
							70, 4, 12, 0xFF);
					// Five planes 36 degrees apart span half a turn; each width adds a seeded 0 to
					// 0.11 of radius to 0.34 of radius.
					for (int plane = 0; plane < 5; plane++) {
						float yaw = orientationSeed + plane * (TWO_PI / 10.0F);
						float width = radius * (0.340F + (float) KuramaRenderPrimitives.random01(seed, plane, 110.0D)
								* 0.110F);
						KuramaRenderPrimitives.texturedLancePlane(matrixStack, lanceSolid, yaw, 0.0F, height,
								width, radius * 0.015F, 176, 18, 30, 0xFF);
					}
				} else {
					KuramaRenderPrimitives.taperedCrossRibbon(matrixStack, translucent, Vector3d.field_186680_a,
							new Vector3d(0.0D, height * 0.985F, 0.0D), radius * 0.160F, radius * 0.006F,
							70, 4, 12, alpha(0xFF * lanceAlpha));
					for (int plane = 0; plane < 5; plane++) {
						float yaw = orientationSeed + plane * (TWO_PI / 10.0F);
						float width = radius * (0.340F + (float) KuramaRenderPrimitives.random01(seed, plane, 110.0D)
								* 0.110F);
						KuramaRenderPrimitives.texturedLancePlane(matrixStack, lanceFade, yaw, 0.0F, height,
								width, radius * 0.015F, 176, 18, 30, alpha(0xFF * lanceAlpha));
					}
				}
				// Two thin glowing core planes offset by 45 degrees from the fan and 90 degrees
				// apart; the second is narrower, has alpha 34 lower, and follows the lance fade
				// once past the solid window.
				for (int side = 0; side < 2; side++) {
					float yaw = orientationSeed + TWO_PI / 8.0F + side * (float) (Math.PI / 2.0D);
					int red = 0xFF;
					int green = side == 0 ? 106 : 0xD3;
					int blue = side == 0 ? 24 : 106;
					KuramaRenderPrimitives.texturedLancePlane(matrixStack, core, yaw, 0.030F,
							height * 0.960F, radius * (side == 0 ? 0.130F : 0.090F), radius * 0.008F,
							red, green, blue,
							alpha((0xB2 - side * 34) * (opaqueLance ? 1.0F : lanceAlpha)));
				}
			} finally {
				matrixStack.func_227865_b_();
			}
		}
		// Particle layers use their own timing from age, so they keep going even after the lance
		// has faded.
		renderTailfallJets(matrixStack, glow, age, radius, seed, height, lod.jetCount);
		renderTailfallStreaks(matrixStack, glow, age, radius, seed, lod.streakCount);
		renderTailfallSmoke(matrixStack, smoke, age, radius, seed, camera, lod.smokeCount);
		renderTailfallEmbers(matrixStack, glow, age, radius, seed, lod.emberCount);
	}

	/**
	 * Glowing jets that erupt from seeded ground points around the strike.
	 */
	private static void renderTailfallJets(MatrixStack matrixStack, IVertexBuilder glow, float age, float radius,
			int seed, float height, int count) {
		for (int index = 0; index < count; index++) {
			// Each jet starts 0 to 2.5 ticks late and exists only while its own age is between 0
			// and 13.
			float delay = (float) KuramaRenderPrimitives.random01(seed, index, 111.0D) * 2.5F;
			float jetAge = age - delay;
			if (jetAge <= 0.0F || jetAge >= 13.0F) {
				continue;
			}
			// A jet reaches full height by 2.4 ticks of its own age and fades from 7 to 13, e.g.
			// jet age 10 gives 1 - smooth(0.5) = 0.5.
			float eruption = smooth(jetAge / 2.4F);
			float visibility = 1.0F - smooth((jetAge - 7.0F) / 6.0F);
			float angle = (float) (KuramaRenderPrimitives.random01(seed, index, 112.0D) * Math.PI * 2.0D);
			float spread = radius * (0.120F + (float) KuramaRenderPrimitives.random01(seed, index, 113.0D)
					* 0.480F);
			Vector3d start = new Vector3d(MathHelper.func_76134_b(angle) * spread, 0.020D,
					MathHelper.func_76126_a(angle) * spread);
			float leanRadius = ((float) KuramaRenderPrimitives.random01(seed, index, 114.0D) - 0.5F) * radius * 0.30F;
			// Jet height is at least 1.25 times the radius, or 28 to 73% of the lance height if
			// larger, scaled by eruption.
			float jetHeight = Math.max(radius * 1.25F, height * (0.28F + (float) KuramaRenderPrimitives.random01(
					seed, index, 115.0D) * 0.45F)) * eruption;
			Vector3d end = new Vector3d(start.field_72450_a + MathHelper.func_76134_b(angle) * leanRadius,
					0.080D + jetHeight, start.field_72449_c + MathHelper.func_76126_a(angle) * leanRadius);
			float width = radius * (0.028F + (float) KuramaRenderPrimitives.random01(seed, index, 116.0D) * 0.035F);
			KuramaRenderPrimitives.taperedCrossRibbon(matrixStack, glow, start, end, width, width * 0.080F,
					0xE2, 0x28, 0x1C, alpha(174.0F * visibility));
		}
	}

	/**
	 * Streaks flying outward from near the centre, each over a 7-tick life after a 0 to 2 tick
	 * delay.
	 */
	private static void renderTailfallStreaks(MatrixStack matrixStack, IVertexBuilder glow, float age, float radius,
			int seed, int count) {
		for (int index = 0; index < count; index++) {
			float delay = (float) KuramaRenderPrimitives.random01(seed, index, 117.0D) * 2.0F;
			// Local progress is clamped and the exact end points are skipped, so a streak draws
			// only strictly inside its life.
			float progress = MathHelper.func_76131_a((age - delay) / 7.0F, 0.0F, 1.0F);
			if (progress <= 0.0F || progress >= 1.0F) {
				continue;
			}
			// Reach and fade use the same smoothed value, so at half reach a streak is at half
			// alpha.
			float expansion = smooth(progress);
			float visibility = 1.0F - smooth(progress);
			float angle = (float) (KuramaRenderPrimitives.random01(seed, index, 118.0D) * Math.PI * 2.0D);
			float length = radius * (0.520F + (float) KuramaRenderPrimitives.random01(seed, index, 119.0D)
					* 0.580F);
			Vector3d start = new Vector3d(MathHelper.func_76134_b(angle) * radius * 0.100F, 0.100D,
					MathHelper.func_76126_a(angle) * radius * 0.100F);
			Vector3d end = new Vector3d(MathHelper.func_76134_b(angle) * length * expansion,
					radius * (0.120F + (float) KuramaRenderPrimitives.random01(seed, index, 120.0D) * 0.550F),
					MathHelper.func_76126_a(angle) * length * expansion);
			// Every fifth streak takes the brighter second colour.
			boolean anatomyAccent = (index % 5) == 0;
			KuramaRenderPrimitives.taperedCrossRibbon(matrixStack, glow, start, end, radius * 0.018F,
					radius * 0.003F, 0xFF, anatomyAccent ? 0xD3 : 106, anatomyAccent ? 106 : 24, alpha(196.0F * visibility));
		}
	}

	/**
	 * Ground footprint for the tail impact: a dark field and perimeter ring while the base plan is
	 * visible, then two expanding rings.
	 */
	private static void renderTailfallImpactGroundBase(MatrixStack matrixStack, IRenderTypeBuffer buffers,
			KuramaTailfallGroundProfile profile, float age, float radius, int segments, float endVisibility) {
		IVertexBuilder color = buffers.getBuffer(KuramaRenderTypes.colorOnly());
		// The base layer has its own age curve from the plan, independent of the expanding rings
		// below.
		float baseAlpha = KuramaTailfallVisualPlan.impactBaseVisibility(age) * endVisibility;
		if (baseAlpha > 0.001F) {
			KuramaRenderPrimitives.groundSectorField(matrixStack, color, profile, 0.0F,
					radius * 0.960F, 0.018F, 4, segments, 0x58, 0x06, 0x12,
					alpha(28.0F * baseAlpha), 0.0F, 0.0F, 0);
			KuramaRenderPrimitives.groundRing(matrixStack, color, profile, radius, 0.085F, 0.038F,
					segments, 0xFF, 106, 24, alpha(205.0F * baseAlpha), 0.0F, 0.0F, 0);
		}
		// Two expanding rings with separate plan curves; the first is wider and brighter.
		for (int ring = 0; ring < 2; ring++) {
			float visibility = KuramaTailfallVisualPlan.impactRingVisibility(ring, age) * endVisibility;
			if (visibility <= 0.001F) {
				continue;
			}
			float ringRadius = KuramaTailfallVisualPlan.impactRingRadius(radius, ring, age);
			KuramaRenderPrimitives.groundRing(matrixStack, color, profile, ringRadius, ring == 0 ? 0.100F : 0.060F,
					0.055F + ring * 0.012F, segments, 0xFF, ring == 0 ? 106 : 0xD3, ring == 0 ? 24 : 106,
					alpha((ring == 0 ? 194.0F : 142.0F) * visibility), 0.0F, 0.0F, 0);
		}
	}

	/**
	 * Smoke puffs on billboards that rise and spread away from the impact.
	 */
	private static void renderTailfallSmoke(MatrixStack matrixStack, IVertexBuilder smoke, float age, float radius,
			int seed, Vector3d camera, int count) {
		for (int index = 0; index < count; index++) {
			// Each puff starts 3 to 7 ticks in and spans to age 20; e.g. a delay of 4 at age 12
			// gives 8/16 = 0.5.
			float delay = 3.0F + (float) KuramaRenderPrimitives.random01(seed, index, 121.0D) * 4.0F;
			float denominator = Math.max(1.0F, 20.0F - delay);
			float progress = MathHelper.func_76131_a((age - delay) / denominator, 0.0F, 1.0F);
			if (progress <= 0.0F || progress >= 1.0F) {
				continue;
			}
			float angle = (float) (KuramaRenderPrimitives.random01(seed, index, 122.0D) * Math.PI * 2.0D);
			// Drift outward and upward both grow with the puff's progress, each by a seeded
			// amount.
			float distance = radius * (0.080F + progress * (0.280F + (float) KuramaRenderPrimitives.random01(
					seed, index, 123.0D) * 0.460F));
			float center = radius * 0.100F + progress * (1.150F + (float) KuramaRenderPrimitives.random01(
					seed, index, 124.0D) * 2.000F);
			Vector3d position = new Vector3d(MathHelper.func_76134_b(angle) * distance, center,
					MathHelper.func_76126_a(angle) * distance);
			float size = radius * (0.100F + (float) KuramaRenderPrimitives.random01(seed, index, 125.0D) * 0.100F)
					* (0.720F + progress * 1.150F);
			float visibility = 1.0F - smooth(progress);
			// Puffs lighten as they age; the red channel is 18 above green and blue.
			int gray = 0x20 + (int) (progress * 34.0F);
			KuramaRenderPrimitives.billboard(matrixStack, smoke, position, camera, size, size,
					age * 0.025F + index * 0.37F, gray + 18, gray, gray, alpha(138.0F * visibility));
		}
	}

	/**
	 * Small glowing cubes lifted over the strike area.
	 */
	private static void renderTailfallEmbers(MatrixStack matrixStack, IVertexBuilder glow, float age, float radius,
			int seed, int count) {
		// All embers share one fade from age 7 to age 20, so the whole layer is skipped once it is
		// spent.
		float visibility = 1.0F - smooth((age - 7.0F) / 13.0F);
		if (visibility <= 0.001F) {
			return;
		}
		for (int index = 0; index < count; index++) {
			float angle = (float) (KuramaRenderPrimitives.random01(seed, index, 126.0D) * Math.PI * 2.0D);
			float distance = radius * (0.100F + (float) KuramaRenderPrimitives.random01(seed, index, 127.0D) * 0.780F);
			// Lift saturates at age 20; each ember's seeded factor sets how far it rises.
			float rise = MathHelper.func_76131_a(age / 20.0F, 0.0F, 1.0F);
			Vector3d ember = new Vector3d(MathHelper.func_76134_b(angle) * distance,
					0.150D + rise * (0.450D + KuramaRenderPrimitives.random01(seed, index, 128.0D) * 1.600D),
					MathHelper.func_76126_a(angle) * distance);
			// Every fourth ember takes the brighter second colour.
			boolean gold = (index % 4) == 0;
			KuramaRenderPrimitives.cube(matrixStack, glow, ember,
					0.018F + (float) KuramaRenderPrimitives.random01(seed, index, 129.0D) * 0.022F,
					0xFF, gold ? 0xD3 : 106, gold ? 106 : 24, alpha(136.0F * visibility));
		}
	}

	/**
	 * Reduced tail impact used when the full effect throws: one glowing lance and the ground base.
	 */
	private static void renderTailfallImpactFallback(MatrixStack matrixStack, IRenderTypeBuffer buffers,
			KuramaTailfallGroundProfile profile, float progress, float age, float radius, int seed,
			float endVisibility) {
		IVertexBuilder glow = buffers.getBuffer(KuramaRenderTypes.alphaGlow());
		float riseProgress = KuramaTailfallVisualPlan.lanceRise(age);
		float height = KuramaTailfallVisualPlan.lanceHeight(seed) * riseProgress;
		// The fallback lance fades over four ticks after the solid window instead of six.
		float lanceAlpha = (1.0F - smooth((age - TAILFALL_OPAQUE_HOLD_END_TICK) / 4.0F)) * endVisibility;
		matrixStack.func_227860_a_();
		try {
			matrixStack.func_227861_a_(0.0D, -1.2D + riseProgress * 1.2D, 0.0D);
			KuramaRenderPrimitives.taperedCrossRibbon(matrixStack, glow, Vector3d.field_186680_a,
					new Vector3d(0.0D, height, 0.0D), radius * 0.140F, radius * 0.008F, 0xFF, 106, 24,
					alpha(184.0F * lanceAlpha));
		} finally {
			matrixStack.func_227865_b_();
		}
		// A fixed 24 segments is used because this path is reached without the LOD object.
		renderTailfallImpactGroundBase(matrixStack, buffers, profile, age, radius, 24, endVisibility);
	}

	/**
	 * Warning for the cataclysm attack: a band around the radius with four safe lanes cut out
	 * along the heading from origin to end.
	 */
	private static void renderCataclysmWarning(KuramaBossVfxEntity entity, MatrixStack matrixStack,
			IRenderTypeBuffer buffers, IVertexBuilder glow, float progress, float age, float radius, int seed,
			double cameraDistanceSquared, float endVisibility) {
		KuramaWorldVfxPlan.Lod lod = KuramaWorldVfxPlan.forDistanceSquared(cameraDistanceSquared);
		KuramaTailfallGroundProfile profile = groundProfile(entity, radius);
		// The band spans radius plus or minus 1.75, with the inner edge floored at 0.10 for small
		// radii.
		float inner = Math.max(0.10F, radius - 1.75F);
		float outer = radius + 1.75F;
		// Heading is the horizontal direction from origin to end; lanes sit at that heading and
		// every quarter turn from it.
		float heading = horizontalHeading(entity.getEnd().func_178788_d(entity.getOrigin()));
		float laneHalfAngle = 0.12F;
		// Fully visible until 0.90 progress, then fades out, times the entity's fade-out.
		float visibility = terminalFade(progress, 0.90F) * endVisibility;
		float urgency = smooth(progress);
		// 25.132742 is 8π, so the flicker runs four cycles over the warning and swings between
		// 0.44 and 1.0, offset by the low seed bits.
		float flicker = 0.72F + 0.28F * MathHelper.func_76126_a(progress * 25.132742F + (seed & 0x0F));
		int safeAlpha = alpha((150.0F + urgency * 90.0F) * flicker * visibility);
		KuramaRenderPrimitives.groundRing(matrixStack, glow, profile, inner, 0.065F, 0.025F, lod.groundSegments,
				0xFF, 106, 24, safeAlpha, heading, laneHalfAngle, 4);
		KuramaRenderPrimitives.groundRing(matrixStack, glow, profile, outer, 0.065F, 0.025F, lod.groundSegments,
				0xFF, 106, 24, safeAlpha, heading, laneHalfAngle, 4);
		// Closing rings move from the band edges to the radius, e.g. radius 6 gives edges 4.25 and
		// 7.75, at half progress 5.125 and 6.875, and both reach 6 at the end.
		float closing = smooth(progress);
		float closingInner = inner + (radius - inner) * closing;
		float closingOuter = outer - (outer - radius) * closing;
		// The two closing rings turn slowly in opposite directions with age, while their lane gaps
		// stay tied to the heading.
		KuramaRenderPrimitives.groundRing(matrixStack, glow, profile, closingInner, 0.040F, 0.050F,
				lod.groundSegments, 0xFF, 0xD3, 0x6A,
				alpha((92.0F + urgency * 112.0F) * flicker * visibility), heading + age * 0.008F, laneHalfAngle, 4);
		KuramaRenderPrimitives.groundRing(matrixStack, glow, profile, closingOuter, 0.040F, 0.054F,
				lod.groundSegments, 0xE2, 0x28, 0x1C,
				alpha((112.0F + urgency * 112.0F) * flicker * visibility), heading - age * 0.010F, laneHalfAngle, 4);
		IVertexBuilder translucent = buffers.getBuffer(KuramaRenderTypes.translucent());
		KuramaRenderPrimitives.groundSectorField(matrixStack, translucent, profile, inner, outer, 0.010F, 4,
				lod.groundSegments, 0x5C, 0x06, 0x12, alpha((50.0F + urgency * 36.0F) * visibility), heading,
				laneHalfAngle, 4);

		// Sixteen chevrons at 22.5 degree steps from the heading; those falling within a lane are
		// skipped, so indexes 0, 4, 8 and 12 drop out and 12 are drawn.
		for (int chevron = 0; chevron < 16; chevron++) {
			float yaw = heading + (TWO_PI * chevron / 16.0F);
			if (isSafeLane(yaw - heading, laneHalfAngle * 1.08F)) {
				continue;
			}
			// Chevrons travel inward across the band between 20% and 70% of its width as the
			// plan's chevron travel advances.
			float chevronDepth = inner + (outer - inner) * (0.20F + 0.50F * KuramaAoeVisualPlan.chevronTravel(progress));
			KuramaRenderPrimitives.groundChevron(matrixStack, glow, profile, yaw, chevronDepth, (outer - inner) * 0.20F,
					0.120F, 0.060F, 0xFF, 0x84, 0x28, alpha((86.0F + urgency * 82.0F) * visibility));
		}
		// Textured rupture and crack layers need texture resources; if they fail, the rings and
		// chevrons above are already drawn.
		try {
			IVertexBuilder rupture = buffers.getBuffer(KuramaRenderTypes.translucent(CATACLYSM_RUPTURE_TEXTURE));
			KuramaRenderPrimitives.texturedGroundAnnulus(matrixStack, rupture, profile, inner, outer, 0.012F,
					3, lod.groundSegments, 0xFF, 0xBE, 0xA4,
					alpha((42.0F + urgency * 52.0F) * visibility), heading, laneHalfAngle, 4);
			renderAnnularCracks(matrixStack, buffers.getBuffer(KuramaRenderTypes.translucent()), profile, inner,
					outer, heading, laneHalfAngle, seed, lod.count(24), alpha((82.0F + urgency * 50.0F) * visibility));
		} catch (RuntimeException | LinkageError ignored) {
			// Analytic ruptures remain visible without texture resources.
		}
	}

	/**
	 * Landing shockwave for a pounce or skyfall, drawn as a ring, a dark inner ring, a ground
	 * field and radial ribbons, followed by variant-specific debris.
	 */
	private static void renderLandingImpact(KuramaBossVfxEntity entity, MatrixStack matrixStack,
			IRenderTypeBuffer buffers, IVertexBuilder body, IVertexBuilder glow, float progress, float age,
			float radius, int seed, double cameraDistanceSquared) {
		KuramaWorldVfxPlan.Lod lod = KuramaWorldVfxPlan.forDistanceSquared(cameraDistanceSquared);
		// The variant is decided by the entity's duration through the tuning class, not by the
		// mode number.
		boolean pounceImpact = KuramaBossTuning.isPounceImpactVfx(entity.getDurationTicks());
		// Pounce shockwaves reach full radius by progress 0.42, skyfall ones by 0.50.
		float expansion = smooth(progress / (pounceImpact ? 0.42F : 0.50F));
		// Fades from progress 0.48 and again from 0.70; e.g. at 0.74 the first factor is 0.5 and
		// the terminal fade about 0.95, giving about 0.48.
		float visibility = (1.0F - smooth((progress - 0.48F) / 0.52F)) * terminalFade(progress, 0.70F);
		float shockwaveRadius = radius * expansion;
		KuramaTailfallGroundProfile profile = groundProfile(entity, radius);
		KuramaRenderPrimitives.horizontalRing(matrixStack, glow, Math.max(0.0F, shockwaveRadius - 0.12F),
				shockwaveRadius + 0.12F, 0.085F, lod.ringSegments, 0xFF, pounceImpact ? 0x84 : 0x54, 24,
				alpha(190.0F * visibility), 0.0F, 0.0F, 0);
		// A dark inner ring at 72% of the shockwave radius drawn into the body buffer passed in by
		// the dispatcher.
		KuramaRenderPrimitives.horizontalRing(matrixStack, body, Math.max(0.0F, shockwaveRadius * 0.72F - 0.28F),
				shockwaveRadius * 0.72F + 0.28F, 0.035F, lod.ringSegments, 64, 34, 26, alpha(96.0F * visibility),
				0.0F, 0.0F, 0);
		// The outer edge is kept at least 0.01 past the inner edge, so a zero shockwave radius
		// still gives a band from 0 to 0.01.
		KuramaRenderPrimitives.groundSectorField(matrixStack, body, profile, shockwaveRadius * 0.18F,
				Math.max(shockwaveRadius * 0.98F, shockwaveRadius * 0.18F + 0.01F), 0.014F,
				pounceImpact ? 2 : 3, lod.groundSegments, pounceImpact ? 0x76 : 0x56, pounceImpact ? 0x22 : 0x05,
				pounceImpact ? 0x08 : 0x12, alpha((pounceImpact ? 72.0F : 88.0F) * visibility), age * 0.006F,
				pounceImpact ? 0.055F : 0.075F, pounceImpact ? 12 : 8);
		// Ribbons are spread evenly around the circle, and the low three seed bits turn the whole
		// set by up to 0.245 radians.
		int dustTicks = lod.count(pounceImpact ? 12 : 16);
		for (int index = 0; index < dustTicks; index++) {
			float angle = TWO_PI * index / dustTicks + (seed & 7) * 0.035F;
			Vector3d inner = new Vector3d(MathHelper.func_76134_b(angle) * shockwaveRadius * 0.70F,
					0.0D, MathHelper.func_76126_a(angle) * shockwaveRadius * 0.70F);
			Vector3d outer = new Vector3d(MathHelper.func_76134_b(angle) * shockwaveRadius * 0.96F,
					0.0D, MathHelper.func_76126_a(angle) * shockwaveRadius * 0.96F);
			KuramaRenderPrimitives.groundTaperedRibbon(matrixStack, glow, profile, inner, outer, radius * 0.018F, radius * 0.005F, 0.055F,
					0xFF, pounceImpact ? 0xA0 : 0x5C, 24, alpha(132.0F * visibility));
		}
		// Pounce and skyfall differ only in the extra layers below.
		if (pounceImpact) {
			renderPounceLandingDebris(entity, matrixStack, buffers, glow, progress, age, radius, seed, lod, visibility);
		} else {
			renderSkyfallLandingPlume(entity, matrixStack, buffers, glow, progress, age, radius, seed, lod, visibility);
		}
	}

	/** Small pounce debris: no chakra pillar and no cataclysm rubble tower. */
	private static void renderPounceLandingDebris(KuramaBossVfxEntity entity, MatrixStack matrixStack,
			IRenderTypeBuffer buffers, IVertexBuilder glow, float progress, float age, float radius, int seed,
			KuramaWorldVfxPlan.Lod lod, float visibility) {
		// Pounce debris spreads to full reach by progress 0.45, and its ring sits at 84% of that
		// reach.
		float expansion = smooth(progress / 0.45F);
		float compactRadius = radius * expansion * 0.84F;
		KuramaRenderPrimitives.horizontalRing(matrixStack, glow, Math.max(0.0F, compactRadius - 0.065F),
				compactRadius + 0.065F, 0.13F, lod.ringSegments, 0xFF, 0xD3, 106, alpha(128.0F * visibility),
				age * 0.006F, 0.0F, 0);
		// Rock chunks are cubes in the plain translucent buffer, placed by seeded angle and
		// distance.
		int chunkCount = lod.count(28);
		IVertexBuilder chunks = buffers.getBuffer(KuramaRenderTypes.translucent());
		for (int index = 0; index < chunkCount; index++) {
			float angle = (float) (KuramaRenderPrimitives.random01(seed, index, 201.0D) * Math.PI * 2.0D);
			float distance = radius * expansion * (0.28F + (float) KuramaRenderPrimitives.random01(seed, index, 202.0D) * 0.72F);
			// The chunks' lift follows half a sine wave, highest near progress 0.29 and back on
			// the ground by about 0.59, where the sine is clamped at zero.
			float arc = Math.max(0.0F, (float) Math.sin(Math.min(1.0F, progress * 1.7F) * Math.PI));
			Vector3d position = new Vector3d(MathHelper.func_76134_b(angle) * distance,
					0.080D + arc * (0.150D + KuramaRenderPrimitives.random01(seed, index, 203.0D) * 0.650D),
					MathHelper.func_76126_a(angle) * distance);
			float size = 0.035F + (float) KuramaRenderPrimitives.random01(seed, index, 204.0D) * 0.075F;
			KuramaRenderPrimitives.cube(matrixStack, chunks, position, size, 0x4A, 0x30, 0x22,
					alpha(138.0F * visibility));
		}
		// If the smoke texture buffer fails, the ring and chunks already drawn remain.
		try {
			IVertexBuilder smoke = buffers.getBuffer(KuramaRenderTypes.translucent(TAILFALL_SMOKE_TEXTURE));
			renderGroundSmoke(matrixStack, smoke, getCameraLocal(entity), age, progress, radius, seed,
					lod.count(12), 205.0D, 0.48F, 1.10F, 102.0F * visibility);
		} catch (RuntimeException | LinkageError ignored) {
			// Impact rubble remains readable without the optional smoke texture family.
		}
	}

	/** Giant plume: the only landing variant that may use the chakra pillar texture. */
	private static void renderSkyfallLandingPlume(KuramaBossVfxEntity entity, MatrixStack matrixStack,
			IRenderTypeBuffer buffers, IVertexBuilder glow, float progress, float age, float radius, int seed,
			KuramaWorldVfxPlan.Lod lod, float visibility) {
		// The plume reaches full height by progress 0.22.
		float plumeProgress = smooth(progress / 0.22F);
		// The plume stays opaque through its expansion, then fades with the landing VFX.
		float lanceFade = 1.0F - smooth((progress - SKYFALL_PLUME_OPAQUE_END_PROGRESS) / 0.58F);
		// The plume height is seeded between 1.15 and 1.47 times the radius.
		float plumeHeight = radius * (1.15F + (float) KuramaRenderPrimitives.random01(seed, 0, 206.0D) * 0.32F)
				* plumeProgress;
		// A glow ribbon starting 0.35 below the origin gives the plume a core that follows only
		// the lance fade.
		KuramaRenderPrimitives.taperedCrossRibbon(matrixStack, glow, new Vector3d(0.0D, -0.35D, 0.0D),
				new Vector3d(0.0D, plumeHeight, 0.0D), radius * 0.120F, radius * 0.008F, 0xFF, 106, 24,
				alpha(160.0F * lanceFade));
		try {
			IVertexBuilder lanceSolid = buffers.getBuffer(
					KuramaRenderTypes.cutoutNoCull(TAILFALL_LANCE_TEXTURE));
			IVertexBuilder lanceTranslucent = buffers.getBuffer(
					KuramaRenderTypes.translucent(TAILFALL_LANCE_TEXTURE));
			IVertexBuilder smoke = buffers.getBuffer(KuramaRenderTypes.translucent(TAILFALL_SMOKE_TEXTURE));
			// Until progress 0.42 the three textured planes go through cutout at full alpha. After
			// that the translucent buffer is used with the lance fade times a terminal fade from
			// 0.70.
			boolean opaquePlume = progress <= SKYFALL_PLUME_OPAQUE_END_PROGRESS;
			// Three planes 60 degrees apart cover half a turn around the vertical axis.
			for (int plane = 0; plane < 3; plane++) {
				if (opaquePlume) {
					KuramaRenderPrimitives.texturedLancePlane(matrixStack, lanceSolid,
							plane * (float) (Math.PI / 3.0D), -0.45F, plumeHeight, radius * 0.200F,
							radius * 0.008F, 0x7D, 0x08, 0x18, SKYFALL_PLUME_OPAQUE_ALPHA);
				} else {
					// At the switch point the lance fade is 1 and the terminal fade is still 1, so
					// alpha starts at 255 and the change of buffer does not pop.
					float translucentAlpha = 255.0F * lanceFade * terminalFade(progress, 0.70F);
					KuramaRenderPrimitives.texturedLancePlane(matrixStack, lanceTranslucent,
							plane * (float) (Math.PI / 3.0D), -0.45F, plumeHeight, radius * 0.200F,
							radius * 0.008F, 0x7D, 0x08, 0x18, alpha(translucentAlpha));
				}
			}
			// Jets rise from seeded ground points to 22 to 67% of the plume height, leaning 8% of
			// radius outward.
			int jets = lod.count(20);
			for (int index = 0; index < jets; index++) {
				float angle = (float) (KuramaRenderPrimitives.random01(seed, index, 207.0D) * Math.PI * 2.0D);
				float spread = radius * (0.120F + (float) KuramaRenderPrimitives.random01(seed, index, 208.0D) * 0.520F);
				Vector3d start = new Vector3d(MathHelper.func_76134_b(angle) * spread, 0.040D,
						MathHelper.func_76126_a(angle) * spread);
				Vector3d end = start.func_72441_c(MathHelper.func_76134_b(angle) * radius * 0.080F,
						plumeHeight * (0.22F + (float) KuramaRenderPrimitives.random01(seed, index, 209.0D) * 0.45F),
						MathHelper.func_76126_a(angle) * radius * 0.080F);
				KuramaRenderPrimitives.taperedCrossRibbon(matrixStack, glow, start, end, radius * 0.025F,
						radius * 0.003F, 0xE2, 0x28, 0x1C, alpha(148.0F * lanceFade));
			}
			// Skyfall smoke uses more puffs and a higher ceiling than pounce smoke, with its own
			// salt.
			renderGroundSmoke(matrixStack, smoke, getCameraLocal(entity), age, progress, radius, seed,
					lod.count(16), 210.0D, 0.62F, 1.75F, 128.0F * visibility);
		} catch (RuntimeException | LinkageError ignored) {
			// Impact rubble remains readable without the optional effect textures.
		}
	}

	/**
	 * Dissolve effect: rising, twisting strands, slash sprites, smoke and cubes that drift upward
	 * and fade.
	 */
	private static void renderDissolve(KuramaBossVfxEntity entity, MatrixStack matrixStack,
			IRenderTypeBuffer buffers, IVertexBuilder glow, float progress, float age, float radius, int seed,
			double cameraDistanceSquared) {
		KuramaWorldVfxPlan.Lod lod = KuramaWorldVfxPlan.forDistanceSquared(cameraDistanceSquared);
		// Fade is the smoothed remainder of progress times a terminal fade from 0.72, so
		// visibility is already falling from the start.
		float visibility = (1.0F - smooth(progress)) * terminalFade(progress, 0.72F);
		// The strand column is the vertical distance from origin to end, but never less than 2.5
		// times the radius.
		float strandHeight = Math.max(radius * 2.5F,
				(float) Math.abs(entity.getEnd().field_72448_b - entity.getOrigin().field_72448_b));
		int strandCount = lod.count(36);
		for (int index = 0; index < strandCount; index++) {
			// Each strand turns around the axis at its own seeded rate between 0.016 and 0.041
			// radians per tick.
			float angle = (float) (KuramaRenderPrimitives.random01(seed, index, 301.0D) * Math.PI * 2.0D)
					+ age * (0.016F + (float) KuramaRenderPrimitives.random01(seed, index, 302.0D) * 0.025F);
			// The square root of a value in 0 to 1 is never smaller than the value, so more
			// strands sit toward the rim. The whole set pulls in by up to 34% as progress reaches
			// 1.
			float localRadius = radius * (0.120F + (float) Math.sqrt(KuramaRenderPrimitives.random01(seed, index, 303.0D))
					* 0.880F) * (1.0F - progress * 0.34F);
			// Strands start in the lower 35% of the column and rise by a seeded share of it with
			// progress; the start moves 62% as far as the end.
			float yStart = strandHeight * (float) KuramaRenderPrimitives.random01(seed, index, 304.0D) * 0.350F;
			float rise = strandHeight * progress * (0.520F + (float) KuramaRenderPrimitives.random01(seed, index, 305.0D) * 0.700F);
			Vector3d start = new Vector3d(MathHelper.func_76134_b(angle) * localRadius,
					yStart + rise * 0.620F,
					MathHelper.func_76126_a(angle) * localRadius);
			// The end turns 0.16 radians further and sits 14% further in, so each strand slants
			// and spirals.
			Vector3d end = new Vector3d(MathHelper.func_76134_b(angle + 0.160F) * localRadius * 0.860F,
					yStart + rise + 0.500F + KuramaRenderPrimitives.random01(seed, index, 306.0D) * 1.800D,
					MathHelper.func_76126_a(angle + 0.160F) * localRadius * 0.860F);
			boolean anatomyAccent = (index % 5) == 0;
			// Width goes through the tuning scale, so strands follow the boss scale rather than
			// the effect radius.
			float width = KuramaBossTuning.scale(0.028F + (float) KuramaRenderPrimitives.random01(seed, index, 307.0D) * 0.045F);
			KuramaRenderPrimitives.taperedCrossRibbon(matrixStack, glow, start, end, width,
					width * 0.080F, 0xFF, anatomyAccent ? 0x9A : 0x3A, anatomyAccent ? 0x2A : 0x18,
					alpha((128.0F + (float) KuramaRenderPrimitives.random01(seed, index, 308.0D) * 70.0F) * visibility));
			// Every fourth strand gets a thinner gold overlay lifted 0.02 so it draws over the
			// base strand.
			if ((index % 4) == 0) {
				KuramaRenderPrimitives.taperedCrossRibbon(matrixStack, glow, start.func_72441_c(0.0D, 0.020D, 0.0D),
						end, width * 0.340F, width * 0.025F, 0xFF, 0xD3, 106, alpha(104.0F * visibility));
			}
		}
		// Slash sprites and smoke need texture buffers; if they fail, strands and cubes still
		// draw.
		try {
			IVertexBuilder slash = buffers.getBuffer(KuramaRenderTypes.alphaGlow(CHAKRA_SLASH_TEXTURE));
			IVertexBuilder smoke = buffers.getBuffer(KuramaRenderTypes.translucent(TAILFALL_SMOKE_TEXTURE));
			Vector3d camera = getCameraLocal(entity);
			int shards = lod.count(18);
			for (int index = 0; index < shards; index++) {
				float angle = (float) (KuramaRenderPrimitives.random01(seed, index, 309.0D) * Math.PI * 2.0D) + age * 0.018F;
				float spread = radius * (0.240F + (float) KuramaRenderPrimitives.random01(seed, index, 310.0D) * 0.720F);
				// Shards lift with progress by up to 74% of the column, starting from a seeded
				// height up to 45%.
				float lift = strandHeight * ((float) KuramaRenderPrimitives.random01(seed, index, 311.0D) * 0.450F
						+ progress * 0.740F);
				Vector3d position = new Vector3d(MathHelper.func_76134_b(angle) * spread, lift,
						MathHelper.func_76126_a(angle) * spread);
				float size = radius * (0.080F + (float) KuramaRenderPrimitives.random01(seed, index, 312.0D) * 0.110F);
				KuramaRenderPrimitives.billboard(matrixStack, slash, position, camera, size * 1.450F, size,
						angle + progress * 1.800F, 0xFF, (index % 4) == 0 ? 0xD3 : 106, (index % 4) == 0 ? 106 : 24,
						alpha(126.0F * visibility));
			}
			renderGroundSmoke(matrixStack, smoke, camera, age, progress, radius, seed, lod.count(14),
					313.0D, 0.82F, Math.max(2.0F, strandHeight * 0.34F), 112.0F * visibility);
		} catch (RuntimeException | LinkageError ignored) {
			// Cubes and ribbons remain sufficient without optional textures.
		}
		// Cube particles turn slowly with age and rise with progress through the column.
		int particles = lod.count(28);
		for (int index = 0; index < particles; index++) {
			float angle = (float) (KuramaRenderPrimitives.random01(seed, index, 314.0D) * Math.PI * 2.0D)
					+ age * 0.014F;
			float localRadius = radius * (0.080F + (float) KuramaRenderPrimitives.random01(seed, index, 315.0D) * 0.920F);
			float y = strandHeight * (progress * 0.780F + (float) KuramaRenderPrimitives.random01(seed, index, 316.0D) * 0.450F);
			Vector3d particle = new Vector3d(MathHelper.func_76134_b(angle) * localRadius, y,
					MathHelper.func_76126_a(angle) * localRadius);
			KuramaRenderPrimitives.cube(matrixStack, glow, particle,
					KuramaBossTuning.scale(0.014F + (float) KuramaRenderPrimitives.random01(seed, index, 317.0D) * 0.025F),
					0xFF, (index % 4) == 0 ? 0xD3 : 0x52, (index % 4) == 0 ? 106 : 24,
					alpha(124.0F * visibility));
		}
	}

	/**
	 * Roar shockwave: up to three expanding sphere pulses with a matching ring on the ground for
	 * each.
	 */
	private static void renderRoarWave(KuramaBossVfxEntity entity, MatrixStack matrixStack,
			IRenderTypeBuffer buffers, float progress, float age, float radius, int seed,
			double cameraDistanceSquared) {
		IVertexBuilder shockwave = buffers.getBuffer(KuramaRenderTypes.shockwave());
		KuramaTailfallGroundProfile profile = groundProfile(entity, radius);
		// Pulses are drawn smallest radius first, as for the bomb.
		int[] pulseOrder = roarPulseRenderOrder(radius, age);
		for (int index = 0; index < pulseOrder.length; index++) {
			int pulse = pulseOrder[index];
			float pulseVisibility = KuramaRoarVisualPlan.pulseVisibility(pulse, age);
			if (pulseVisibility <= 0.001F) {
				continue;
			}
			float pulseRadius = KuramaRoarVisualPlan.pulseRadius(radius, pulse, age);
			// LOD is picked from the camera's distance to each shell surface.
			KuramaWorldVfxPlan.Lod lod = sphereShellLod(cameraDistanceSquared, pulseRadius);
			int latitude = KuramaRoarVisualPlan.sphereLatitudeSegments(lod.stride);
			int longitude = KuramaRoarVisualPlan.sphereLongitudeSegments(lod.stride);
			float surfaceVisibility = pulseVisibility * KuramaRoarVisualPlan.pulseBrightness(pulse, age);
			int shellRed = pulse == 0 ? 0xFF : pulse == 1 ? 0xE2 : 0xFF;
			int shellGreen = pulse == 0 ? 106 : pulse == 1 ? 40 : 0xD3;
			int shellBlue = pulse == 0 ? 24 : pulse == 1 ? 28 : 106;
			float shellAlpha = pulse == 0 ? 76.0F : pulse == 1 ? 58.0F : 42.0F;
			float interiorAlpha = pulse == 0 ? 24.0F : pulse == 1 ? 18.0F : 12.0F;
			// Distinct noise seed per pulse, mixed from a different base than the bomb pulses.
			int seedSalt = seed ^ (29725 + pulse * 12711);
			// Even pulses turn their surface phase forward and odd ones backward.
			float phase = age * (pulse % 2 == 0 ? 0.010F : -0.009F);
			KuramaRenderPrimitives.progressiveSphereSurface(matrixStack, shockwave, Vector3d.field_186680_a,
					Math.max(0.01F, pulseRadius - 0.16F), latitude, longitude, 42, 4, 6,
					alpha(interiorAlpha * surfaceVisibility), seedSalt, phase);
			KuramaRenderPrimitives.progressiveSphereSurface(matrixStack, shockwave, Vector3d.field_186680_a,
					pulseRadius, latitude, longitude, shellRed, shellGreen, shellBlue,
					alpha(shellAlpha * surfaceVisibility), seedSalt, phase);
			// Each pulse draws a ground ring at its radius in its shell colour, through the same
			// shockwave buffer and in the same order.
			KuramaRenderPrimitives.groundRing(matrixStack, shockwave, profile, pulseRadius,
					pulse == 0 ? 0.105F : (pulse == 1 ? 0.080F : 0.065F), 0.038F, lod.groundSegments,
					shellRed, shellGreen, shellBlue, alpha((pulse == 0 ? 112.0F : (pulse == 1 ? 86.0F : 64.0F))
							* surfaceVisibility), 0.0F, 0.0F, 0);
		}
	}

	/**
	 * Same insertion sort as the bomb ordering but using the roar plan's radii; ties keep index
	 * order.
	 */
	private static int[] roarPulseRenderOrder(float gameplayRadius, float age) {
		int[] order = new int[3];
		for (int pulse = 0; pulse < order.length; pulse++) {
			order[pulse] = pulse;
		}
		for (int sorted = 1; sorted < order.length; sorted++) {
			int pulse = order[sorted];
			float pulseRadius = KuramaRoarVisualPlan.pulseRadius(gameplayRadius, pulse, age);
			int slot = sorted;
			while (slot > 0 && KuramaRoarVisualPlan.pulseRadius(gameplayRadius, order[slot - 1], age)
					> pulseRadius) {
				order[slot] = order[slot - 1];
				slot--;
			}
			order[slot] = pulse;
		}
		return order;
	}

	/**
	 * Warning ring, field, countdown ring and inward chevrons for the roar.
	 */
	private static void renderRoarWarning(KuramaBossVfxEntity entity, MatrixStack matrixStack,
			IRenderTypeBuffer buffers, IVertexBuilder glow, float progress, float age, float radius, int seed,
			double cameraDistanceSquared, float endVisibility) {
		KuramaWorldVfxPlan.Lod lod = KuramaWorldVfxPlan.forDistanceSquared(cameraDistanceSquared);
		KuramaTailfallGroundProfile profile = groundProfile(entity, radius);
		// The LOD and profile are computed before this check, but nothing is drawn when visibility
		// is near zero.
		float visibility = KuramaAoeVisualPlan.warningVisibility(progress) * endVisibility;
		if (visibility <= 0.001F) {
			return;
		}
		float urgency = smooth(progress);
		// 31.415928 is 10π, giving five flicker cycles over the warning, between 0.48 and 1.0,
		// offset by the low five seed bits.
		float flicker = 0.74F + 0.26F * MathHelper.func_76126_a(progress * 31.415928F + (seed & 0x1F));
		IVertexBuilder translucent = buffers.getBuffer(KuramaRenderTypes.translucent());
		KuramaRenderPrimitives.groundRing(matrixStack, glow, profile, radius, 0.095F, 0.050F, lod.groundSegments,
				0xFF, 118, 40, alpha((166.0F + urgency * 76.0F) * flicker * visibility), 0.0F, 0.0F, 0);
		KuramaRenderPrimitives.groundSectorField(matrixStack, translucent, profile, radius * 0.10F,
				radius * 0.96F, 0.012F, 4, lod.groundSegments, 0x54, 0x07, 0x12,
				alpha((42.0F + urgency * 38.0F) * visibility), age * 0.004F, 0.07F, 9);
		// The countdown ring is skipped once it shrinks to 0.10 or less.
		float countdownRadius = KuramaAoeVisualPlan.countdownRadius(radius, progress);
		if (countdownRadius > 0.10F) {
			KuramaRenderPrimitives.groundRing(matrixStack, glow, profile, countdownRadius, 0.070F,
					0.075F, lod.groundSegments, 0xFF, 0xD3, 106,
					alpha((118.0F + urgency * 106.0F) * flicker * visibility), age * 0.014F, 0.085F, 9);
		}
		// Nine chevrons evenly spaced, turned by up to 0.175 radians from the low seed bits; every
		// third takes the brighter colour.
		for (int chevron = 0; chevron < 9; chevron++) {
			float yaw = TWO_PI * chevron / 9.0F + (seed & 7) * 0.025F;
			// Chevrons travel from 10% toward 72% of the radius as the plan's chevron travel
			// advances.
			float laneDepth = radius * (0.10F + 0.62F * KuramaAoeVisualPlan.chevronTravel(progress));
			KuramaRenderPrimitives.groundChevron(matrixStack, glow, profile, yaw, laneDepth, radius * 0.13F,
					radius * 0.04F, 0.07F, 0xFF, chevron % 3 == 0 ? 0xD3 : 106, chevron % 3 == 0 ? 106 : 24,
					alpha((92.0F + urgency * 86.0F) * visibility));
		}
	}

	/**
	 * Cataclysm eruption over the same band and lane layout as its warning, with rubble fountains
	 * and smoke.
	 */
	private static void renderCataclysmRupture(KuramaBossVfxEntity entity, MatrixStack matrixStack,
			IRenderTypeBuffer buffers, IVertexBuilder glow, float progress, float age, float radius, int seed,
			double cameraDistanceSquared) {
		KuramaWorldVfxPlan.Lod lod = KuramaWorldVfxPlan.forDistanceSquared(cameraDistanceSquared);
		KuramaTailfallGroundProfile profile = groundProfile(entity, radius);
		float inner = Math.max(0.10F, radius - 1.75F);
		float outer = radius + 1.75F;
		float heading = horizontalHeading(entity.getEnd().func_178788_d(entity.getOrigin()));
		float laneHalfAngle = 0.12F;
		// Rubble and the middle ring widen until progress 0.50; visibility fades from 0.48 and
		// again from 0.72.
		float expansion = smooth(progress / 0.50F);
		float visibility = (1.0F - smooth((progress - 0.48F) / 0.52F)) * terminalFade(progress, 0.72F);
		KuramaRenderPrimitives.groundRing(matrixStack, glow, profile, inner, 0.090F, 0.045F, lod.groundSegments, 0xFF, 106, 24, alpha(188.0F * visibility), heading, laneHalfAngle, 4);
		KuramaRenderPrimitives.groundRing(matrixStack, glow, profile, outer, 0.090F, 0.045F, lod.groundSegments, 0xFF, 106, 24, alpha(188.0F * visibility), heading, laneHalfAngle, 4);
		// The middle ring stays at the radius while its width grows from 0.16 to 0.29.
		float wave = radius;
		KuramaRenderPrimitives.groundRing(matrixStack, glow, profile, wave, 0.160F + expansion * 0.130F,
				0.085F, lod.groundSegments, 0xFF, 0xD3, 0x6A, alpha(164.0F * visibility), heading + age * 0.008F, laneHalfAngle, 4);
		IVertexBuilder translucent = buffers.getBuffer(KuramaRenderTypes.translucent());
		KuramaRenderPrimitives.groundSectorField(matrixStack, translucent, profile, inner, outer, 0.014F, 4, lod.groundSegments, 0x70, 0x07, 0x14, alpha(86.0F * visibility), heading, laneHalfAngle, 4);
		// Up to twenty evenly spaced chevron plumes from the heading, skipping those in the safe
		// lanes.
		for (int plume = 0; plume < lod.count(20); plume++) {
			float angle = heading + TWO_PI * plume / lod.count(20);
			if (isSafeLane(angle - heading, laneHalfAngle * 1.08F)) {
				continue;
			}
			// Each plume sits 34% of the way across the band and spreads over 26% of its width.
			float height = inner + (outer - inner) * 0.340F;
			float spread = (outer - inner) * 0.260F;
			KuramaRenderPrimitives.groundChevron(matrixStack, glow, profile, angle, height, spread, 0.130F, 0.070F, 0xFF, plume % 4 == 0 ? 0xD3 : 106, (plume % 4 == 0) ? 106 : 24, alpha(116.0F * visibility));
		}
		// Textured rupture, cracks, rubble and smoke are grouped, so a texture failure drops all
		// of them while the rings and plumes stay.
		try {
			IVertexBuilder rupture = buffers.getBuffer(KuramaRenderTypes.translucent(CATACLYSM_RUPTURE_TEXTURE));
			IVertexBuilder smoke = buffers.getBuffer(KuramaRenderTypes.translucent(TAILFALL_SMOKE_TEXTURE));
			KuramaRenderPrimitives.texturedGroundAnnulus(matrixStack, rupture, profile, inner, outer, 0.018F, 3,
					lod.groundSegments, 0xFF, 0xB0, 0x94, alpha(120.0F * visibility), heading, laneHalfAngle, 4);
			renderAnnularCracks(matrixStack, buffers.getBuffer(KuramaRenderTypes.translucent()), profile, inner, outer, heading, laneHalfAngle, seed, lod.count(28), alpha(128.0F * visibility));
			// Rubble fountains use a slightly wider lane margin, 1.15 times the half-angle, than
			// the cracks.
			int rubble = lod.count(24);
			for (int index = 0; index < rubble; index++) {
				float angle = (float) (KuramaRenderPrimitives.random01(seed, index, 406.0D) * Math.PI * 2.0D);
				if (isSafeLane(angle - heading, laneHalfAngle * 1.15F)) {
					continue;
				}
				float radial = inner + (outer - inner) * (float) KuramaRenderPrimitives.random01(seed, index, 407.0D);
				// The fountain base follows the ground profile at its point, lifted by 0.04.
				Vector3d start = new Vector3d(MathHelper.func_76134_b(angle) * radial,
						profile.localHeight(MathHelper.func_76134_b(angle) * radial,
								MathHelper.func_76126_a(angle) * radial) + 0.040D,
						MathHelper.func_76126_a(angle) * radial);
				// Fountains reach 1.4 to 5.2 in height, scaled by expansion.
				float fountainHeight = (1.40F + (float) KuramaRenderPrimitives.random01(seed, index, 408.0D) * 3.80F)
						* expansion;
				Vector3d top = start.func_72441_c(
						MathHelper.func_76134_b(angle) * 0.250F,
						fountainHeight,
						MathHelper.func_76126_a(angle) * 0.250F);
				KuramaRenderPrimitives.taperedCrossRibbon(matrixStack, glow, start, top, 0.075F, 0.006F,
						0xE2, index % 4 == 0 ? 0x6A : 40, 24, alpha(166.0F * visibility));
			}
			// Smoke is limited to the band outside the lanes and rises up to 2.8 above the
			// profile.
			renderCataclysmSmoke(matrixStack, smoke, profile, getCameraLocal(entity), age, progress,
					inner, outer, heading, laneHalfAngle, seed, lod.count(18), 409.0D, expansion,
					2.80F, 128.0F * visibility);
		} catch (RuntimeException | LinkageError ignored) {
			// The analytic rupture geometry is still readable without debris textures.
		}
	}

	/**
	 * Landing warning for the pounce (flag false) or skyfall (flag true): a perimeter, a hazard
	 * field, a countdown ring, chevrons and an outer band.
	 */
	private static void renderLandingWarning(KuramaBossVfxEntity entity, MatrixStack matrixStack,
			IRenderTypeBuffer buffers, IVertexBuilder glow, float progress, float age, float radius, int seed,
			double cameraDistanceSquared, boolean skyfall, float endVisibility) {
		KuramaWorldVfxPlan.Lod lod = KuramaWorldVfxPlan.forDistanceSquared(cameraDistanceSquared);
		KuramaTailfallGroundProfile profile = groundProfile(entity, radius);
		float visibility = terminalFade(progress, 0.90F) * endVisibility;
		float urgency = smooth(progress);
		float flicker = 0.70F + 0.30F * MathHelper.func_76126_a(progress * 31.415928F
				+ (seed & 0x1F));
		// Each variant has its own colour for the perimeter and chevrons.
		int red = skyfall ? 0xE2 : 0xFF;
		int green = skyfall ? 0x28 : 0x6A;
		int blue = skyfall ? 0x1C : 24;

		// A bright perimeter marks the landing radius.
		KuramaRenderPrimitives.groundRing(matrixStack, glow, profile, radius, skyfall ? 0.095F : 0.075F, 0.025F,
				lod.groundSegments, red, green, blue, alpha((158.0F + urgency * 86.0F) * flicker * visibility),
				0.0F, 0.0F, 0);

		IVertexBuilder translucent = buffers.getBuffer(KuramaRenderTypes.translucent());
		// Skyfall uses eight hazard sectors and pounce twelve; the low seed bits turn the set.
		int hazardSectors = skyfall ? 8 : 12;
		KuramaRenderPrimitives.groundSectorField(matrixStack, translucent, profile, radius * 0.080F,
				radius * 0.960F, 0.010F, skyfall ? 4 : 3, lod.groundSegments, skyfall ? 0x5C : 0x66,
				skyfall ? 0x05 : 0x16, skyfall ? 0x12 : 0x08, alpha((skyfall ? 72.0F : 58.0F) * visibility),
				(seed & 7) * 0.035F, skyfall ? 0.060F : 0.045F, hazardSectors);

		// The countdown ring shrinks from the full radius, e.g. radius times 0.5 at progress 0.5,
		// and stops drawing at 8% of the radius.
		float countdownRadius = radius * (1.0F - smooth(progress));
		if (countdownRadius > radius * 0.080F) {
			KuramaRenderPrimitives.groundRing(matrixStack, glow, profile, countdownRadius, 0.050F,
					0.055F, lod.groundSegments, 0xFF, 0xD3, 106,
					alpha((96.0F + urgency * 124.0F) * flicker * visibility),
					age * (skyfall ? -0.018F : 0.014F), skyfall ? 0.085F : 0.0F, skyfall ? 8 : 0);
		}
		// Skyfall adds a target ring that shrinks from 72% to 8% of the radius, turning with age.
		if (skyfall) {
			float targetRadius = radius * (0.72F - smooth(progress) * 0.64F);
			if (targetRadius > radius * 0.070F) {
				KuramaRenderPrimitives.groundRing(matrixStack, glow, profile, targetRadius, 0.036F,
						0.065F, lod.groundSegments, 0xE2, 0x28, 0x1C,
						alpha(150.0F * flicker * visibility), age * 0.024F, 0.100F, 8);
			}
		}

		// Skyfall uses up to 16 chevrons and pounce 12, both reduced by LOD, and they travel
		// inward with progress.
		int chevronCount = lod.count(skyfall ? 16 : 12);
		for (int chevron = 0; chevron < chevronCount; chevron++) {
			float yaw = TWO_PI * chevron / chevronCount + (seed & 7) * 0.070F;
			float laneDepth = radius * (0.120F + 0.540F * KuramaAoeVisualPlan.chevronTravel(progress));
			float spread = radius * (skyfall ? 0.230F : 0.190F);
			float depth = radius * (skyfall ? 0.070F : 0.055F);
			KuramaRenderPrimitives.groundChevron(matrixStack, glow, profile, yaw, laneDepth, spread, depth,
					0.042F, red, green, blue,
					alpha((82.0F + urgency * 92.0F) * flicker * visibility));
		}

		// A faint outer band from 68% to 97.5% of the radius in the colour-only buffer.
		IVertexBuilder colorOnly = buffers.getBuffer(KuramaRenderTypes.colorOnly());
		KuramaRenderPrimitives.groundSectorField(matrixStack, colorOnly, profile, radius * 0.680F,
				radius * 0.975F, 0.012F, 2, lod.groundSegments, 0xFF, skyfall ? 0x5C : 0x76,
				skyfall ? 0x42 : 0x2A, alpha((24.0F + urgency * 28.0F) * visibility), 0.0F, 0.0F, 0);
	}

	/**
	 * Cyclone burst: a ring that collapses inward, then a blast ring that expands, with chevrons,
	 * swirling ribbons and slash sprites.
	 */
	private static void renderCycloneBurst(KuramaBossVfxEntity entity, MatrixStack matrixStack,
			IRenderTypeBuffer buffers, IVertexBuilder glow, float progress, float age, float radius, int seed,
			double cameraDistanceSquared) {
		KuramaWorldVfxPlan.Lod lod = KuramaWorldVfxPlan.forDistanceSquared(cameraDistanceSquared);
		// The collapse ring shrinks from the full radius to zero by progress 0.58, and is drawn
		// only while above 0.05.
		float collapse = radius * (1.0F - smooth(progress / 0.58F));
		// The blast grows from progress 0.40 to 1, so between 0.40 and 0.58 both rings show.
		float postBurst = smooth((progress - 0.40F) / 0.60F);
		float visibility = terminalFade(progress, 0.66F);
		KuramaRenderPrimitives.horizontalRing(matrixStack, glow, Math.max(0.0F, radius - 0.055F),
				radius + 0.055F, 0.045F, lod.ringSegments, 0xE2, 0x28, 0x1C, alpha(72.0F * visibility),
				0.0F, 0.0F, 0);
		IVertexBuilder translucent = buffers.getBuffer(KuramaRenderTypes.translucent());
		KuramaTailfallGroundProfile profile = groundProfile(entity, radius);
		KuramaRenderPrimitives.groundSectorField(matrixStack, translucent, profile, radius * 0.080F,
				radius * 0.970F, 0.014F, 3, lod.groundSegments, 0x5E, 0x05, 0x12, alpha(64.0F * visibility),
				age * 0.018F, 0.060F, 9);
		if (collapse > 0.050F) {
			KuramaRenderPrimitives.horizontalRing(matrixStack, glow, Math.max(0.0F, collapse - 0.100F),
					collapse + 0.100F, 0.110F, lod.ringSegments, 0xFF, 106, 24,
					alpha(178.0F * visibility), age * 0.010F, 0.0F, 0);
		}
		float blast = radius * postBurst;
		if (blast > 0.050F) {
			KuramaRenderPrimitives.horizontalRing(matrixStack, glow, Math.max(0.0F, blast - 0.130F),
					blast + 0.130F, 0.160F, lod.ringSegments, 0xFF, 0xD3, 0x6A,
					alpha(188.0F * visibility), -age * 0.008F, 0.0F, 0);
		}
		// Chevrons follow 82% of the collapse radius but never go inside 10% of the full radius.
		float guide = Math.max(radius * 0.100F, collapse * 0.820F);
		for (int chevron = 0; chevron < 9; chevron++) {
			float yaw = TWO_PI * chevron / 9.0F + age * 0.025F;
			KuramaRenderPrimitives.groundChevron(matrixStack, glow, profile, yaw, guide,
					radius * 0.150F, radius * 0.045F, 0.070F, 0xFF,
					chevron % 3 == 0 ? 0xD3 : 106, chevron % 3 == 0 ? 106 : 24,
					alpha(136.0F * visibility));
		}
		// Ribbons turn with age; each joins an outer point to an inner one 0.78 radians ahead,
		// with heights set by index.
		int ribbonCount = lod.count(20);
		for (int ribbon = 0; ribbon < ribbonCount; ribbon++) {
			float phase = TWO_PI * ribbon / ribbonCount + age * 0.085F;
			// The outer reach follows the collapse but is floored at 12% of the radius, so the
			// ribbons stay visible after the collapse ends.
			float outer = Math.max(radius * 0.120F, collapse
					* (0.520F + (float) KuramaRenderPrimitives.random01(seed, ribbon, 501.0D) * 0.450F));
			float inner = outer * (0.380F + (float) KuramaRenderPrimitives.random01(seed, ribbon, 502.0D) * 0.260F);
			Vector3d from = new Vector3d(MathHelper.func_76134_b(phase) * outer, 0.180D + (ribbon % 4) * 0.120D,
					MathHelper.func_76126_a(phase) * outer);
			Vector3d to = new Vector3d(MathHelper.func_76134_b(phase + 0.780F) * inner, 0.350D + (ribbon % 4) * 0.130D,
					MathHelper.func_76126_a(phase + 0.780F) * inner);
			KuramaRenderPrimitives.taperedCrossRibbon(matrixStack, glow, from, to, 0.075F, 0.010F,
					0xE2, ribbon % 4 == 0 ? 0x6A : 40, 24, alpha(132.0F * visibility));
		}
		try {
			IVertexBuilder slash = buffers.getBuffer(KuramaRenderTypes.alphaGlow(CHAKRA_SLASH_TEXTURE));
			Vector3d camera = getCameraLocal(entity);
			// Slash sprites orbit on a ring that shrinks from 84% to 22% of the radius with
			// smoothed progress.
			float collapseRadius = radius * (0.220F + (1.0F - smooth(progress)) * 0.620F);
			for (int sigil = 0; sigil < 9; sigil++) {
				float angle = TWO_PI * sigil / 9.0F + age * 0.095F;
				Vector3d position = new Vector3d(MathHelper.func_76134_b(angle) * collapseRadius,
						0.420D + (sigil % 3) * 0.280D,
						MathHelper.func_76126_a(angle) * collapseRadius);
				float size = radius * (0.120F + (sigil % 3) * 0.012F);
				KuramaRenderPrimitives.billboard(matrixStack, slash, position, camera, size * 1.550F, size,
						-angle + age * 0.035F, 0xFF, sigil % 3 == 0 ? 0xD3 : 106,
						sigil % 3 == 0 ? 106 : 24, alpha(150.0F * visibility));
			}
		} catch (RuntimeException | LinkageError ignored) {
			// Dynamic ribbons remain sufficient without the optional slash sprite.
		}
	}

	/**
	 * Jaws closing along the direction from origin to end, with an extra sphere burst and streaks
	 * for the final variant.
	 */
	private static void renderExecutionEffect(KuramaBossVfxEntity entity, MatrixStack matrixStack,
			IRenderTypeBuffer buffers, IVertexBuilder glow, float progress, float age, float radius, int seed,
			double cameraDistanceSquared, boolean finalVariant) {
		KuramaWorldVfxPlan.Lod lod = KuramaWorldVfxPlan.forDistanceSquared(cameraDistanceSquared);
		Vector3d delta = entity.getEnd().func_178788_d(entity.getOrigin());
		// If origin and end coincide, the forward direction falls back to +Z.
		Vector3d forward = safeNormalize(delta, new Vector3d(0.0D, 0.0D, 1.0D));
		double selectionDistance = delta.func_72433_c();
		// The jaws centre at the selection distance, clamped between 0.35 and 3.5, or 4.5 for the
		// final variant.
		double center = Math.min(finalVariant ? 4.50D : 3.50D, Math.max(0.35D, selectionDistance));
		Vector3d centerPoint = forward.func_186678_a(center);
		// The side axis is the cross product of up and forward; for a vertical forward the result
		// is zero, so +X is used.
		Vector3d side = new Vector3d(0.0D, 1.0D, 0.0D).func_72431_c(forward);
		if (side.func_189985_c() < 1.0E-8D) {
			side = new Vector3d(1.0D, 0.0D, 0.0D);
		} else {
			side = side.func_72432_b();
		}
		// Up, side and forward form a frame, so the jaws open across the line of attack.
		Vector3d up = safeNormalize(forward.func_72431_c(side), new Vector3d(0.0D, 1.0D, 0.0D));
		// The jaws close by progress 0.34 in the final variant or 0.58 otherwise.
		float clamp = smooth(progress / (finalVariant ? 0.340F : 0.580F));
		// Jaw separation goes from 0.72 of the radius when open to 0.08 when closed, so the jaws
		// never meet.
		float jawSeparation = radius * (0.640F * (1.0F - clamp) + 0.080F);
		// Fades from 0.54 over 0.46 in the final variant, or from 0.72 over 0.28 otherwise, times
		// a terminal fade from 0.68.
		float visibility = (1.0F - smooth((progress - (finalVariant ? 0.540F : 0.720F))
				/ (finalVariant ? 0.460F : 0.280F))) * terminalFade(progress, 0.68F);
		Vector3d upperJaw = centerPoint.func_178787_e(up.func_186678_a(jawSeparation));
		Vector3d lowerJaw = centerPoint.func_178788_d(up.func_186678_a(jawSeparation));
		// Each jaw ribbon runs from its jaw offset sideways to the centre, the upper one from one
		// side and the lower one from the other.
		KuramaRenderPrimitives.taperedCrossRibbon(matrixStack, glow,
				upperJaw.func_178788_d(side.func_186678_a(radius * 0.620F)), centerPoint,
				radius * 0.065F, 0.008F, 0xFF, 106, 24, alpha(188.0F * visibility));
		KuramaRenderPrimitives.taperedCrossRibbon(matrixStack, glow,
				lowerJaw.func_178787_e(side.func_186678_a(radius * 0.620F)), centerPoint,
				radius * 0.065F, 0.008F, 0xE2, 0x28, 0x1C, alpha(188.0F * visibility));
		// A central sphere shrinks with the clamp from 0.535 to 0.055 of the radius; its segment
		// counts divide by the LOD stride with floors 4 and 10.
		KuramaRenderPrimitives.sphereAt(matrixStack, glow, centerPoint,
				radius * (0.480F * (1.0F - clamp) + 0.055F),
				Math.max(4, 8 / lod.stride), Math.max(10, 24 / lod.stride),
				0xFF, finalVariant ? 0xD3 : 106, finalVariant ? 106 : 24, alpha(116.0F * visibility),
				age * 0.012F);
		// The final variant adds a burst that grows from progress 0.28, reaching 1.15 times the
		// radius.
		float burst = finalVariant ? smooth((progress - 0.280F) / 0.720F) : 0.0F;
		if (finalVariant && burst > 0.0F) {
			KuramaRenderPrimitives.sphereAt(matrixStack, glow, centerPoint, radius * (0.100F + burst * 1.050F),
					Math.max(3, 7 / lod.stride), Math.max(10, 28 / lod.stride),
					0xE2, 0x28, 0x1C, alpha(112.0F * visibility), -age * 0.016F);
			int streaks = lod.count(24);
			for (int streak = 0; streak < streaks; streak++) {
				float angle = TWO_PI * streak / streaks;
				// Streak directions lie in the side and up plane, spread evenly around the centre,
				// and are scaled by a seeded length and the burst.
				Vector3d direction = side.func_186678_a(MathHelper.func_76134_b(angle))
						.func_178787_e(up.func_186678_a(MathHelper.func_76126_a(angle)));
				Vector3d from = centerPoint.func_178787_e(direction.func_186678_a(radius * 0.100F));
				float burstLength = 0.700F + (float) KuramaRenderPrimitives.random01(seed, streak, 601.0D) * 0.480F;
				Vector3d to = centerPoint.func_178787_e(direction.func_186678_a(radius * burst * burstLength));
				KuramaRenderPrimitives.taperedCrossRibbon(matrixStack, glow, from, to, radius * 0.025F,
						radius * 0.003F, 0xFF, streak % 5 == 0 ? 0xD3 : 106, streak % 5 == 0 ? 106 : 24,
						alpha(156.0F * visibility));
			}
		}
		// Slash arcs over the jaws need the slash texture; if it fails, the ribbons and spheres
		// remain.
		try {
			IVertexBuilder slash = buffers.getBuffer(KuramaRenderTypes.alphaGlow(CHAKRA_SLASH_TEXTURE));
			float width = radius * (finalVariant ? 0.900F : 0.700F);
			float height = radius * (finalVariant ? 0.300F : 0.220F);
			KuramaRenderPrimitives.texturedPlane(matrixStack, slash, upperJaw, side, up, width, height,
					0xFF, 106, 24, alpha(154.0F * visibility));
			KuramaRenderPrimitives.texturedPlane(matrixStack, slash, lowerJaw, side, up, width, height,
					0xE2, 0x28, 0x1C, alpha(154.0F * visibility));
			if (finalVariant) {
				KuramaRenderPrimitives.texturedPlane(matrixStack, slash, centerPoint, side.func_178787_e(up),
						up.func_178788_d(side), radius * 0.780F, radius * 0.260F,
						0xFF, 0xD3, 0x6A, alpha(126.0F * visibility));
			}
		} catch (RuntimeException | LinkageError ignored) {
			// Jaw and burst ribbons remain readable without the optional slash arc.
		}
	}

	/**
	 * Intro emergence: ground cracks, rising wisps, tossed dust, a textured rupture disc and
	 * smoke, all scaled by the same emergence factor.
	 */
	private static void renderIntroEmergence(KuramaBossVfxEntity entity, MatrixStack matrixStack,
			IRenderTypeBuffer buffers, IVertexBuilder glow, float progress, float age, float radius, int seed,
			double cameraDistanceSquared) {
		KuramaWorldVfxPlan.Lod lod = KuramaWorldVfxPlan.forDistanceSquared(cameraDistanceSquared);
		KuramaTailfallGroundProfile profile = groundProfile(entity, radius);
		// Emergence completes by progress 0.18; visibility fades from 0.72 and again from 0.72 in
		// the terminal fade.
		float emerge = smooth(progress / 0.180F);
		float visibility = (1.0F - smooth((progress - 0.720F) / 0.280F))
				* terminalFade(progress, 0.72F);
		float alphaScale = emerge * visibility;
		// Cracks run from an inner point to a jagged outer point up to 0.34 radians off their
		// angle, and grow with emergence.
		int cracks = lod.count(28);
		for (int crack = 0; crack < cracks; crack++) {
			float angle = (float) (KuramaRenderPrimitives.random01(seed, crack, 701.0D) * Math.PI * 2.0D);
			float innerRadius = radius * (0.080F + (float) KuramaRenderPrimitives.random01(seed, crack, 702.0D) * 0.240F);
			float outerRadius = radius * (0.620F + (float) KuramaRenderPrimitives.random01(seed, crack, 703.0D) * 0.380F)
					* emerge;
			Vector3d inner = new Vector3d(MathHelper.func_76134_b(angle) * innerRadius,
					0.0D,
					MathHelper.func_76126_a(angle) * innerRadius);
			float jagged = angle + ((float) KuramaRenderPrimitives.random01(seed, crack, 704.0D) - 0.5F) * 0.340F;
			Vector3d outer = new Vector3d(MathHelper.func_76134_b(jagged) * outerRadius,
					0.0D,
					MathHelper.func_76126_a(jagged) * outerRadius);
			KuramaRenderPrimitives.groundTaperedRibbon(matrixStack, glow, profile, inner, outer, radius * 0.020F,
					radius * 0.005F, 0.026F, 0xE2, 0x28, 0x1C, alpha(136.0F * alphaScale));
		}
		// Wisps start on the ground profile at a point that turns with age, and rise 1.2 to 5.8
		// scaled by emergence.
		int wisps = lod.count(24);
		for (int wisp = 0; wisp < wisps; wisp++) {
			float angle = (float) (KuramaRenderPrimitives.random01(seed, wisp, 705.0D) * Math.PI * 2.0D)
					+ age * 0.012F;
			float localRadius = radius * (0.120F + (float) KuramaRenderPrimitives.random01(seed, wisp, 706.0D) * 0.740F);
			float y = (1.200F + (float) KuramaRenderPrimitives.random01(seed, wisp, 707.0D) * 4.600F) * emerge;
			Vector3d from = new Vector3d(MathHelper.func_76134_b(angle) * localRadius,
					profile.localHeight(MathHelper.func_76134_b(angle) * localRadius,
							MathHelper.func_76126_a(angle) * localRadius),
					MathHelper.func_76126_a(angle) * localRadius);
			Vector3d to = from.func_72441_c(MathHelper.func_76134_b(angle + 0.280F) * 0.240F, y,
					MathHelper.func_76126_a(angle + 0.280F) * 0.240F);
			KuramaRenderPrimitives.taperedCrossRibbon(matrixStack, glow, from, to, radius * 0.022F,
					radius * 0.003F, wisp % 4 == 0 ? 0xFF : 0xE2, wisp % 4 == 0 ? 0x6A : 40,
					24, alpha(124.0F * alphaScale));
		}
		int dust = lod.count(36);
		IVertexBuilder translucent = buffers.getBuffer(KuramaRenderTypes.translucent());
		for (int mote = 0; mote < dust; mote++) {
			float angle = (float) (KuramaRenderPrimitives.random01(seed, mote, 708.0D) * Math.PI * 2.0D);
			float localRadius = radius * emerge * (0.160F + (float) KuramaRenderPrimitives.random01(
					seed, mote, 709.0D) * 0.840F);
			// Dust lifts in half a sine wave and is back down by progress 0.68.
			float arc = (float) Math.sin(Math.min(1.0F, progress / 0.680F) * Math.PI);
			Vector3d position = new Vector3d(MathHelper.func_76134_b(angle) * localRadius,
					0.080D + arc * (0.250D + KuramaRenderPrimitives.random01(seed, mote, 710.0D) * 1.400D),
					MathHelper.func_76126_a(angle) * localRadius);
			float size = 0.035F + (float) KuramaRenderPrimitives.random01(seed, mote, 711.0D) * 0.085F;
			KuramaRenderPrimitives.cube(matrixStack, translucent, position, size, 0x48, 0x2C, 0x20,
					alpha(122.0F * alphaScale));
		}
		// Rupture disc and smoke need texture buffers; if they fail, cracks, wisps and dust are
		// already drawn.
		try {
			IVertexBuilder rupture = buffers.getBuffer(KuramaRenderTypes.translucent(CATACLYSM_RUPTURE_TEXTURE));
			IVertexBuilder smoke = buffers.getBuffer(KuramaRenderTypes.translucent(TAILFALL_SMOKE_TEXTURE));
			KuramaRenderPrimitives.texturedGroundDisc(matrixStack, rupture, profile, radius, 0.012F,
					3, lod.groundSegments, 0xFF, 0xB2, 0x9A, alpha(82.0F * alphaScale), 0.0F);
			renderGroundSmoke(matrixStack, smoke, getCameraLocal(entity), age, progress, radius, seed, lod.count(20),
					712.0D, emerge, 3.400F, 128.0F * alphaScale);
		} catch (RuntimeException | LinkageError ignored) {
			// The procedural rupture remains readable without optional smoke resources.
		}
	}

	/**
	 * Draws cracks across a band, skipping those that fall in the safe lanes, in one colour with a
	 * shared alpha.
	 */
	private static void renderAnnularCracks(MatrixStack matrixStack, IVertexBuilder vertices,
			KuramaTailfallGroundProfile profile, float innerRadius, float outerRadius, float heading,
			float laneHalfAngle, int seed, int count, int alpha) {
		for (int crack = 0; crack < count; crack++) {
			float angle = (float) (KuramaRenderPrimitives.random01(seed, crack, 801.0D) * Math.PI * 2.0D);
			if (isSafeLane(angle - heading, laneHalfAngle * 1.08F)) {
				continue;
			}
			// Each crack starts between 4% and 34% of the way across the band and ends between 68%
			// and 96%.
			float startRadius = innerRadius + (outerRadius - innerRadius)
					* (0.040F + (float) KuramaRenderPrimitives.random01(seed, crack, 802.0D) * 0.300F);
			float endRadius = innerRadius + (outerRadius - innerRadius)
					* (0.680F + (float) KuramaRenderPrimitives.random01(seed, crack, 803.0D) * 0.280F);
			Vector3d from = new Vector3d(MathHelper.func_76134_b(angle) * startRadius,
					0.0D, MathHelper.func_76126_a(angle) * startRadius);
			// The end angle is jittered by up to 0.15 radians either way.
			float jaggedAngle = angle + ((float) KuramaRenderPrimitives.random01(seed, crack, 804.0D) - 0.5F) * 0.300F;
			Vector3d to = new Vector3d(MathHelper.func_76134_b(jaggedAngle) * endRadius,
					0.0D, MathHelper.func_76126_a(jaggedAngle) * endRadius);
			KuramaRenderPrimitives.groundTaperedRibbon(matrixStack, vertices, profile, from, to, 0.055F, 0.012F, 0.020F, 0x7D, 0x08,
					0x18, alpha);
		}
	}

	/**
	 * Smoke billboards that rise with progress; expansion is clamped to 0 to 1 and sets how far
	 * from the centre the puffs sit.
	 */
	private static void renderGroundSmoke(MatrixStack matrixStack, IVertexBuilder vertices, Vector3d camera,
			float age, float progress, float radius, int seed, int count, double salt, float expansion,
			float maximumHeight, float baseAlpha) {
		for (int index = 0; index < count; index++) {
			// Each puff starts up to 0.24 late and ends at progress 1; e.g. a delay of 0.2 at
			// progress 0.6 gives (0.6-0.2)/0.8 = 0.5.
			float delay = (float) KuramaRenderPrimitives.random01(seed, index, salt) * 0.240F;
			float denominator = Math.max(0.010F, 1.0F - delay);
			float local = MathHelper.func_76131_a((progress - delay) / denominator, 0.0F, 1.0F);
			if (local <= 0.0F || local >= 1.0F) {
				continue;
			}
			float angle = (float) (KuramaRenderPrimitives.random01(seed, index, salt + 1.0D)
					* Math.PI * 2.0D);
			// Distance is 8% of the radius plus a seeded share up to 84%, scaled by expansion.
			float distance = radius * (0.080F + MathHelper.func_76131_a(expansion, 0.0F, 1.0F) * (0.140F
					+ (float) KuramaRenderPrimitives.random01(seed, index, salt + 2.0D) * 0.700F));
			// Height is 0.1 plus a seeded 22 to 100% of the maximum height, scaled by the puff's
			// progress.
			float y = 0.100F + maximumHeight * local * (0.220F
					+ (float) KuramaRenderPrimitives.random01(seed, index, salt + 3.0D) * 0.780F);
			Vector3d position = new Vector3d(MathHelper.func_76134_b(angle) * distance, y,
					MathHelper.func_76126_a(angle) * distance);
			float size = radius * (0.045F + (float) KuramaRenderPrimitives.random01(seed, index, salt + 4.0D)
					* 0.065F) * (0.720F + local * 0.940F);
			float visibility = 1.0F - smooth(local);
			// Puffs lighten from 0x26 as they age, with red 16 higher and blue 5 lower.
			int gray = 0x26 + (int) (local * 34.0F);
			KuramaRenderPrimitives.billboard(matrixStack, vertices, position, camera, size, size,
					age * 0.024F + index * 0.41F, gray + 16, gray, Math.max(0x18, gray - 5),
					alpha(baseAlpha * visibility));
		}
	}

	/**
	 * Smoke over the cataclysm band, skipping the lanes and following the ground profile height.
	 */
	private static void renderCataclysmSmoke(MatrixStack matrixStack, IVertexBuilder vertices,
			KuramaTailfallGroundProfile profile, Vector3d camera, float age, float progress,
			float innerRadius, float outerRadius, float heading, float laneHalfAngle, int seed,
			int count, double salt, float expansion, float maximumHeight, float baseAlpha) {
		// The band width is floored at 0.01, so equal edges still produce a usable range.
		float range = Math.max(0.010F, outerRadius - innerRadius);
		for (int index = 0; index < count; index++) {
			float delay = (float) KuramaRenderPrimitives.random01(seed, index, salt) * 0.240F;
			float denominator = Math.max(0.010F, 1.0F - delay);
			float local = MathHelper.func_76131_a((progress - delay) / denominator, 0.0F, 1.0F);
			if (local <= 0.0F || local >= 1.0F) {
				continue;
			}
			float angle = (float) (KuramaRenderPrimitives.random01(seed, index, salt + 1.0D)
					* Math.PI * 2.0D);
			if (isSafeLane(angle - heading, laneHalfAngle * 1.15F)) {
				continue;
			}
			// Puffs sit from 8% toward 98% of the way across the band, spreading with expansion.
			float eligibleRadius = innerRadius + range * Math.min(0.980F,
					0.080F + MathHelper.func_76131_a(expansion, 0.0F, 1.0F) * (0.120F
					+ (float) KuramaRenderPrimitives.random01(seed, index, salt + 2.0D) * 0.780F));
			float localX = MathHelper.func_76134_b(angle) * eligibleRadius;
			float localZ = MathHelper.func_76126_a(angle) * eligibleRadius;
			float y = (float) profile.localHeight(localX, localZ) + 0.100F + maximumHeight * local
					* (0.220F + (float) KuramaRenderPrimitives.random01(seed, index, salt + 3.0D) * 0.780F);
			Vector3d position = new Vector3d(localX, y, localZ);
			// Puff size scales with the outer radius rather than the effect radius.
			float size = outerRadius * (0.045F + (float) KuramaRenderPrimitives.random01(
					seed, index, salt + 4.0D) * 0.065F) * (0.720F + local * 0.940F);
			float visibility = 1.0F - smooth(local);
			int gray = 0x26 + (int) (local * 34.0F);
			KuramaRenderPrimitives.billboard(matrixStack, vertices, position, camera, size, size,
					age * 0.024F + index * 0.41F, gray + 16, gray, Math.max(0x18, gray - 5),
					alpha(baseAlpha * visibility));
		}
	}

	/**
	 * Terrain-following profile, or a flat one of the given radius if building it throws.
	 */
	private static KuramaTailfallGroundProfile groundProfile(KuramaBossVfxEntity entity, float radius) {
		try {
			return KuramaTailfallGroundProfile.forWarning(entity);
		} catch (RuntimeException | LinkageError ignored) {
			return KuramaTailfallGroundProfile.flat(radius);
		}
	}

	/**
	 * Angle of the horizontal part of a direction, measured from +X toward +Z; e.g. (0,0,1) gives
	 * π/2. A nearly vertical or zero direction gives 0.
	 */
	private static float horizontalHeading(Vector3d direction) {
		double horizontalSquared = direction.field_72450_a * direction.field_72450_a
				+ direction.field_72449_c * direction.field_72449_c;
		if (horizontalSquared < 1.0E-8D) {
			return 0.0F;
		}
		return (float) Math.atan2(direction.field_72449_c, direction.field_72450_a);
	}

	/**
	 * True when the angle lies within the half-width of any quarter-turn multiple from the
	 * heading; e.g. 1.6 wraps to 0.029, which is inside a half-width of 0.13.
	 */
	private static boolean isSafeLane(float angleFromForward, float halfWidth) {
		float quarter = (float) (Math.PI / 2.0D);
		// Wrapping into one quarter and then taking the nearer edge measures the distance to the
		// closest of the four lanes.
		float wrapped = angleFromForward % quarter;
		if (wrapped < 0.0F) {
			wrapped += quarter;
		}
		return Math.min(wrapped, quarter - wrapped) < halfWidth;
	}

	/**
	 * Returns the fallback for a near-zero vector instead of normalising it.
	 */
	private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
		return vector.func_189985_c() < 1.0E-8D ? fallback : vector.func_72432_b();
	}

	/**
	 * 1 up to the fade start, then a smoothed fall to 0, and 0 at or past progress 1; e.g. with a
	 * start of 0.9, progress 0.95 gives 0.5.
	 */
	private static float terminalFade(float progress, float fadeStart) {
		if (progress >= 1.0F) {
			return 0.0F;
		}
		if (progress <= fadeStart) {
			return 1.0F;
		}
		// The divisor is floored at 0.001, so a fade start at or above 1 does not divide by zero.
		return 1.0F - smooth((progress - fadeStart) / Math.max(0.001F, 1.0F - fadeStart));
	}

	/**
	 * Smoothstep on input clamped to 0 to 1; e.g. 0.25 gives 0.15625 and 0.5 gives 0.5.
	 */
	private static float smooth(float progress) {
		float value = MathHelper.func_76131_a(progress, 0.0F, 1.0F);
		return value * value * (3.0F - 2.0F * value);
	}

	/**
	 * Rounds and clamps to a byte alpha; e.g. 86.4 becomes 86, and values above 255 or below 0
	 * clamp to 255 or 0.
	 */
	private static int alpha(float alpha) {
		return MathHelper.func_76125_a(Math.round(alpha), 0, 255);
	}

	/**
	 * Squared length of the entity-local camera offset; with the fixed fallback offset this is 68.
	 */
	private static double getCameraDistanceSquared(KuramaBossVfxEntity entity) {
		Vector3d cameraLocal = getCameraLocal(entity);
		return cameraLocal.func_189985_c();
	}

	/**
	 * Camera position minus entity position, so billboards and LOD work in the same local space as
	 * the geometry.
	 */
	private static Vector3d getCameraLocal(KuramaBossVfxEntity entity) {
		try {
			Minecraft minecraft = Minecraft.func_71410_x();
			if (minecraft != null && minecraft.field_71460_t != null
					&& minecraft.field_71460_t.func_215316_n() != null) {
				return minecraft.field_71460_t.func_215316_n().func_216785_c()
						.func_178788_d(entity.func_213303_ch());
			}
		} catch (RuntimeException | LinkageError ignored) {
			// Falls back to a fixed offset when no camera is available.
		}
		// Used when there is no client, renderer or camera, or reading them throws.
		return new Vector3d(0.0D, 2.0D, 8.0D);
	}

	/**
	 * The base texture is plain white; each layer chooses its own texture through the render types
	 * it fetches.
	 */
	@Override
	public ResourceLocation func_110775_a(KuramaBossVfxEntity entity) {
		return KuramaRenderTypes.WHITE_TEXTURE;
	}
}
