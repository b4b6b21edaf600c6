/*
 * Draws a translucent chakra cloak for a living entity: one to three tails fanned out from the
 * torso, plus small boiling cells around it, all gated by a visual-state snapshot and faded by an
 * activation intensity. Each render method first checks shouldRender and computes renderIntensity
 * and a per-seed pulse. It then picks a Lod from camera distance, samples a tail pose, builds
 * parallel-transported ring frames along it, and sweeps an elliptical tube through them as quads.
 * The tube is drawn once as a core pass and, at near and medium range, again as a wider outer
 * shell. Tubes are written either with each ring computed once and shared, when the fast geometry
 * option is on, or quad by quad through vertex. All fields are constants, so no state carries over
 * between calls.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.FastVertexWrites;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class TailedBeastCloakRenderer {
	/**
	 * Both passes sample this one texture; the tint comes from the per-vertex colours.
	 */
	public static final ResourceLocation CHAKRA_TEXTURE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");
	/**
	 * Constant packed light written on every tube and cell vertex by corner and vertex.
	 */
	public static final int FULL_LIGHT = 0x00F000F0;
	/**
	 * Length in ticks of the fade-in ramp in renderIntensity; the fade-out uses a fixed 10 ticks
	 * instead.
	 */
	public static final int ACTIVATION_TICKS = 16;
	public static final float INNER_RED = 0.80F;
	public static final float INNER_GREEN = 0.065F;
	public static final float INNER_BLUE = 0.11F;
	public static final float OUTER_RED = 1.0F;
	public static final float OUTER_GREEN = 0.245F;
	public static final float OUTER_BLUE = 0.095F;

	/**
	 * Byte colour components (0..255) for the core tube pass; the EDGE_* values below tint both
	 * the outer shell tube and the boiling cells.
	 */
	private static final int CORE_RED = 0xCC;
	private static final int CORE_GREEN = 0x10;
	private static final int CORE_BLUE = 0x1C;
	private static final int EDGE_RED = 0xFF;
	private static final int EDGE_GREEN = 0x3E;
	private static final int EDGE_BLUE = 0x18;

	/**
	 * Holds static helpers only and is never instantiated.
	 */
	private TailedBeastCloakRenderer() {
	}

	/**
	 * Returns true only for a non-null entity that passes every entity check, is not hidden as the
	 * first-person owner, and has a snapshot at stage 1 with 1 to 3 tails. A tail count of 0 or 4
	 * and up returns false, so the fan in renderTailAtTorso never draws more than three tails.
	 */
	public static boolean shouldRender(LivingEntity player) {
		if (player == null || player.field_70128_L || !player.func_70089_S() || player.func_175149_v() || player.func_82150_aj()) {
			return false;
		}
		if (shouldSkipFirstPersonOwner(player)) {
			return false;
		}
		TailedBeastCloakVisualState.Snapshot snapshot = TailedBeastCloakVisualState.getRenderableSnapshot(player);
		return snapshot != null
				&& snapshot.getStage() == 1
				&& snapshot.getTailCount() >= 1
				&& snapshot.getTailCount() <= 3;
	}

	/**
	 * Returns true only when neither preview context is active, the client instance exists, the
	 * entity is the one held in its player field, and the view is FIRST_PERSON. Preview and
	 * full-model renders therefore never skip the owner.
	 */
	public static boolean shouldSkipFirstPersonOwner(LivingEntity player) {
		if (IceeHudPreviewRenderContext.isActive() || IceePlayerFullModelRenderContext.isActive()) {
			return false;
		}
		Minecraft minecraft = Minecraft.func_71410_x();
		return minecraft != null
				&& minecraft.field_71439_g == player
				&& minecraft.field_71474_y != null
				&& minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
	}

	/**
	 * Builds a 0..1 fade from the snapshot, then scales it by remainingChakra. While active, it
	 * ramps over ACTIVATION_TICKS from the activation tick: 4 ticks in gives 0.25, which
	 * smoothstep turns into 0.15625. While inactive, it falls from 1 to 0 over 10 ticks after the
	 * deactivation tick, so 5 ticks later it is 0.5. A null snapshot, entity or world yields 0.
	 */
	public static float renderIntensity(LivingEntity player, float partialTicks) {
		TailedBeastCloakVisualState.Snapshot snapshot = TailedBeastCloakVisualState.getRenderableSnapshot(player);
		if (snapshot == null || player == null || player.field_70170_p == null) {
			return 0.0F;
		}

		// Adding partialTicks keeps the ramp smooth between ticks instead of stepping once per
		// tick.
		double gameTime = (double) player.field_70170_p.func_82737_E() + partialTicks;
		float intensity;
		if (snapshot.isActive()) {
			intensity = MathHelper.func_76131_a(
					(float) ((gameTime - snapshot.getActivationGameTick()) / (double) ACTIVATION_TICKS),
					0.0F,
					1.0F);
		} else {
			intensity = 1.0F - MathHelper.func_76131_a(
					(float) ((gameTime - snapshot.getDeactivationGameTick()) / 10.0D),
					0.0F,
					1.0F);
		}

		// During the form-fade pass, intensity is also multiplied by a 10-tick transition. It
		// fades in when the form's stage is 1 and fades out otherwise. Entities that are not
		// client players, or that have no form state, skip this step.
		if (TailedBeastFormRenderer.isCloakFadePass()) {
			TailedBeastFormClientState.State formState = player instanceof AbstractClientPlayerEntity
					? TailedBeastFormClientState.get((AbstractClientPlayerEntity) player)
					: null;
			if (formState != null) {
				float transition = MathHelper.func_76131_a(
						(float) (gameTime - formState.transitionTick) / 10.0F,
						0.0F,
						1.0F);
				intensity *= formState.form.stage == 1 ? transition : 1.0F - transition;
			}
		}
		// Smoothstep eases both ends of the ramp; the chakra factor is applied after easing, so it
		// scales the result linearly.
		return smoothstep(intensity) * UzumakiChainsSealingVisuals.remainingChakra(player, partialTicks);
	}

	/**
	 * Gives the core alpha, capped at 0.38: intensity times 0.31, plus up to 0.045 from the pulse.
	 * At full intensity and peak pulse this is 0.355, under the cap.
	 */
	public static float innerAlpha(LivingEntity player, float partialTicks) {
		float intensity = renderIntensity(player, partialTicks);
		float pulse = pulse(player, partialTicks);
		return MathHelper.func_76131_a(intensity * (0.31F + pulse * 0.045F), 0.0F, 0.38F);
	}

	/**
	 * Gives the fainter shell alpha: at full intensity and peak pulse, 0.13 + 0.04 = 0.17, capped
	 * at 0.21.
	 */
	public static float outerAlpha(LivingEntity player, float partialTicks) {
		float intensity = renderIntensity(player, partialTicks);
		float pulse = pulse(player, partialTicks);
		return MathHelper.func_76131_a(intensity * (0.13F + pulse * 0.04F), 0.0F, 0.21F);
	}

	/**
	 * The inner and outer passes share CHAKRA_TEXTURE and differ only in which RenderType factory
	 * builds them.
	 */
	public static RenderType getInnerRenderType() {
		return RenderType.func_228644_e_(CHAKRA_TEXTURE);
	}

	public static RenderType getOuterRenderType() {
		return RenderType.func_228650_h_(CHAKRA_TEXTURE);
	}

	/**
	 * True when the entity is non-null and its distance tier draws the outer pass, which means
	 * within 48 blocks (NEAR or MEDIUM).
	 */
	public static boolean shouldRenderOuterShell(LivingEntity player) {
		return player != null && lodFor(distanceSquaredToCamera(player)).rendersOuterPass();
	}

	/**
	 * Samples the pose at entity tick time plus partialTicks, using the snapshot seed, the
	 * movement from TailedBeastCloakTailMotion and the current intensity. segmentCount is passed
	 * through as the requested segment count; buildTransportedFrames then builds one frame per
	 * pose point, segments + 1 in all.
	 */
	public static TailedBeastCloakTailPose.Pose sampleTailPose(LivingEntity player,
			TailedBeastCloakVisualState.Snapshot snapshot,
			float partialTicks,
			int segmentCount) {
		// Null inputs throw here instead of producing an empty pose.
		if (player == null || snapshot == null) {
			throw new IllegalArgumentException("Tailed Beast Cloak tail sampling requires a player snapshot.");
		}
		TailedBeastCloakTailMotion.MotionInput motion = TailedBeastCloakTailMotion.sample(player, partialTicks);
		return TailedBeastCloakTailPose.sample(
				segmentCount,
				player.field_70173_aa + (double) partialTicks,
				snapshot.getSeed(),
				motion.getHorizontalSpeed(),
				motion.getTurnDeltaDegrees(),
				renderIntensity(player, partialTicks),
				player.func_213453_ef(),
				player.func_203007_ba(),
				player.func_184613_cA());
	}

	/**
	 * Every tail uses the same sampled pose, since sampleTailPose takes no tail index; only the
	 * fan rotation about the vertical axis separates the tails. Visibility is re-checked for each
	 * tail inside renderSingleTailAtTorso.
	 */
	public static void renderTailAtTorso(MatrixStack matrixStack,
			IRenderTypeBuffer bufferSource,
			LivingEntity player,
			float partialTicks,
			int packedLight) {
		TailedBeastCloakVisualState.Snapshot snapshot = TailedBeastCloakVisualState.getRenderableSnapshot(player);
		if (snapshot == null) {
			return;
		}
		// Fan the tails evenly across 70 degrees around the vertical axis.
		for (int tail = 0; tail < snapshot.getTailCount(); tail++) {
			// The finally block makes the closing stack call run even if a tail throws, so one
			// tail's rotation never leaks into the next.
			matrixStack.func_227860_a_();
			try {
				// For n tails the angles run from -35 to +35 in n-1 equal steps. Two tails give
				// -35 and 35; three give -35, 0 and 35. A single tail stays at 0, which also
				// avoids dividing by zero.
				float fanAngle = snapshot.getTailCount() == 1 ? 0.0F : -35.0F + 70.0F * tail / (float) (snapshot.getTailCount() - 1);
				matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(fanAngle));
				renderSingleTailAtTorso(matrixStack, bufferSource, player, partialTicks, packedLight);
			} finally {
				matrixStack.func_227865_b_();
			}
		}
	}

	/**
	 * Draws one tail: it re-checks visibility and intensity, picks the LOD, and samples the pose.
	 * It builds the frames once and reuses them for the core tube and, if the LOD allows, a 1.15
	 * times wider shell drawn after it.
	 */
	private static void renderSingleTailAtTorso(MatrixStack matrixStack,
			IRenderTypeBuffer bufferSource,
			LivingEntity player,
			float partialTicks,
			int packedLight) {
		if (!shouldRender(player)) {
			return;
		}
		TailedBeastCloakVisualState.Snapshot snapshot = TailedBeastCloakVisualState.getRenderableSnapshot(player);
		if (snapshot == null) {
			return;
		}

		float intensity = renderIntensity(player, partialTicks);
		// Near-zero intensity skips all pose sampling and geometry.
		if (intensity <= 0.001F) {
			return;
		}

		Lod lod = lodFor(distanceSquaredToCamera(player));
		TailedBeastCloakTailPose.Pose pose = sampleTailPose(player, snapshot, partialTicks, lod.segmentCount);
		// Both passes share these frames, so the core and the shell follow identical rings.
		RingFrame[] frames = buildTransportedFrames(pose);
		float pulse = pulse(player, partialTicks);
		IVertexBuilder coreBuffer = bufferSource.getBuffer(getInnerRenderType());
		// Core alpha byte example: at intensity 1 and pulse 0.5, (0.43 + 0.03) × 255 = 117.3,
		// rounded to 117. The warp phase mixes tick count with the seed's low byte, so cloaks with
		// different seeds warp out of step.
		renderTube(
				matrixStack,
				coreBuffer,
				pose,
				frames,
				lod.sideCount,
				1.0F,
				CORE_RED,
				CORE_GREEN,
				CORE_BLUE,
				MathHelper.func_76125_a(Math.round((0.43F + pulse * 0.06F) * intensity * 255.0F), 0, 255),
				0.018F,
				player.field_70173_aa * 0.08F + (snapshot.getSeed() & 0xFF));
		// The shell pass uses a wider radius and more than double the warp (0.038 against 0.018),
		// with a faster phase. Its alpha is (0.18 + 0.07 × pulse) × intensity × 255, which is 55
		// at intensity 1 and pulse 0.5.
		if (lod.renderOuterPass) {
			IVertexBuilder edgeBuffer = bufferSource.getBuffer(getOuterRenderType());
			renderTube(
					matrixStack,
					edgeBuffer,
					pose,
					frames,
					lod.sideCount,
					1.15F,
					EDGE_RED,
					EDGE_GREEN,
					EDGE_BLUE,
					MathHelper.func_76125_a(Math.round((0.18F + pulse * 0.07F) * intensity * 255.0F), 0, 255),
					0.038F,
					player.field_70173_aa * 0.115F + (snapshot.getSeed() & 0xFF));
		}
	}

	/**
	 * Scatters small raised cells over the torso using the outer render type and EDGE colour. The
	 * count drops with distance: 13 near, 8 medium, 4 far. Positions depend only on seed, index
	 * and time, so apart from slow sway they stay put from frame to frame.
	 */
	public static void renderBoilingAccentsAtTorso(MatrixStack matrixStack,
			IRenderTypeBuffer bufferSource,
			LivingEntity player,
			float partialTicks,
			int packedLight) {
		if (!shouldRender(player)) {
			return;
		}
		TailedBeastCloakVisualState.Snapshot snapshot = TailedBeastCloakVisualState.getRenderableSnapshot(player);
		float intensity = renderIntensity(player, partialTicks);
		if (snapshot == null || intensity <= 0.001F) {
			return;
		}

		Lod lod = lodFor(distanceSquaredToCamera(player));
		int cellCount = lod == Lod.NEAR ? 13 : lod == Lod.MEDIUM ? 8 : 4;
		float time = player.field_70173_aa + partialTicks;
		IVertexBuilder builder = bufferSource.getBuffer(getOuterRenderType());
		// Cells sit on an ellipse around the torso, each placed from its own hashed seed.
		for (int index = 0; index < cellCount; index++) {
			// Each index hashes the seed plus its own multiple of a fixed constant. Two further
			// hashes of sampleSeed, offset by 31 and 73, give independent draws for height and
			// size.
			long sampleSeed = mix64(snapshot.getSeed() + (long) index * -7046029254386353131L);
			double authoredAngle = unit(sampleSeed) * Math.PI * 2.0D;
			// The authored angle sways by at most ±0.12 radians.
			double angle = authoredAngle + Math.sin(time * 0.045D + index * 1.7D) * 0.12D;
			// Height starts in 0.04..0.74 above the torso origin, plus up to ±0.025 of bobbing.
			double y = 0.04D + unit(mix64(sampleSeed + 31L)) * 0.70D
					+ Math.sin(time * 0.075D + index) * 0.025D;
			// The ellipse half-widths are 0.36 on x and 0.235 on z.
			double x = Math.cos(angle) * 0.36D;
			double z = Math.sin(angle) * 0.235D;
			// Dividing by the half-widths gives back (cos angle, 0, sin angle), which is already
			// unit length; the cell center then sits 0.018 out along it.
			Vector3d outward = new Vector3d(x / 0.36D, 0.0D, z / 0.235D).func_72432_b();
			Vector3d center = new Vector3d(x, y, z).func_178787_e(outward.func_186678_a(0.018D));
			// The cell radius falls in 0.035..0.09.
			float radius = 0.035F + (float) unit(mix64(sampleSeed + 73L)) * 0.055F;
			// boil spans 0.52..1.0, so at full intensity alpha runs from about 46 to 88; the clamp
			// allows up to 104.
			float boil = 0.76F + 0.24F * MathHelper.func_76126_a(time * 0.18F + index * 2.13F);
			int alpha = MathHelper.func_76125_a(Math.round(intensity * boil * 88.0F), 0, 104);
			renderCell(matrixStack, builder, center, outward, radius, 6,
					EDGE_RED, EDGE_GREEN, EDGE_BLUE, alpha);
		}
	}

	/**
	 * Compares squared distances, so no square root is needed. At 30 blocks the value is 900,
	 * which is above 576 (24²) and under 2304 (48²), giving MEDIUM.
	 */
	public static Lod lodFor(double distanceSquared) {
		if (distanceSquared <= 24.0D * 24.0D) {
			return Lod.NEAR;
		}
		if (distanceSquared <= 48.0D * 48.0D) {
			return Lod.MEDIUM;
		}
		return Lod.FAR;
	}

	/**
	 * Bails out on zero alpha, a missing pose or frames, or fewer than 3 sides; otherwise it
	 * requires exactly segments + 1 frames. It draws a short root cap from an inset ring to the
	 * first ring, then one band of sideCount quads per segment, with v running 0..1 along the
	 * length.
	 */
	private static void renderTube(MatrixStack matrixStack,
			IVertexBuilder builder,
			TailedBeastCloakTailPose.Pose pose,
			RingFrame[] frames,
			int sideCount,
			float radiusScale,
			int red,
			int green,
			int blue,
			int alpha,
			float warpAmount,
			float warpPhase) {
		if (alpha <= 0 || pose == null || frames == null || sideCount < 3) {
			return;
		}
		int segments = pose.getSegmentCount();
		if (frames.length != segments + 1) {
			throw new IllegalArgumentException("Tailed Beast Cloak frame count must match the sampled tail rings.");
		}

		RingFrame root = frames[0];
		// A narrower ring sunk slightly into the body closes off the tail's root.
		RingFrame inset = new RingFrame(
				root.center.func_178788_d(root.tangent.func_186678_a(0.105D)),
				root.tangent,
				root.side,
				root.up);
		// Root radii come from the pose profile at length 0. The cap's inner ring uses 62% of the
		// side radius and 72% of the vertical one.
		double rootSide = TailedBeastCloakTailPose.sideRadiusAt(0.0D, (float) pose.getVisibility(), radiusScale);
		double rootVertical = TailedBeastCloakTailPose.verticalRadiusAt(0.0D, (float) pose.getVisibility(), radiusScale);
		// Both paths emit the same quads; the fast path precomputes each ring once.
		if (ModeRenderOptimizations.fastBeastGeometry()) {
			renderTubeSharedRings(matrixStack, builder, pose, frames, inset, root, rootSide, rootVertical,
					sideCount, radiusScale, red, green, blue, alpha, warpAmount, warpPhase);
			return;
		}
		// Root cap: v runs from -0.055 to 0, the inset uses ring index -1, and the warp is 0.45
		// times the tube's, so the cap stays nearly round.
		renderRingBridge(matrixStack, builder, inset, root,
				rootSide * 0.62D, rootVertical * 0.72D,
				rootSide, rootVertical,
				sideCount, red, green, blue, alpha,
				-0.055F, 0.0F, -1, 0, warpAmount * 0.45F, warpPhase);

		// Each segment takes its near and far radii at fractions segment/segments and
		// (segment+1)/segments. With 20 segments, for example, segment 5 spans 0.25 to 0.30.
		for (int segment = 0; segment < segments; segment++) {
			RingFrame fromFrame = frames[segment];
			RingFrame toFrame = frames[segment + 1];
			double fromSideRadius = TailedBeastCloakTailPose.sideRadiusAt((double) segment / segments,
					(float) pose.getVisibility(), radiusScale);
			double toSideRadius = TailedBeastCloakTailPose.sideRadiusAt((double) (segment + 1) / segments,
					(float) pose.getVisibility(), radiusScale);
			double fromVerticalRadius = TailedBeastCloakTailPose.verticalRadiusAt((double) segment / segments,
					(float) pose.getVisibility(), radiusScale);
			double toVerticalRadius = TailedBeastCloakTailPose.verticalRadiusAt((double) (segment + 1) / segments,
					(float) pose.getVisibility(), radiusScale);
			renderRingBridge(matrixStack, builder, fromFrame, toFrame,
					fromSideRadius, fromVerticalRadius,
					toSideRadius, toVerticalRadius,
					sideCount, red, green, blue, alpha,
					(float) segment / segments, (float) (segment + 1) / segments,
					segment, segment + 1, warpAmount, warpPhase);
		}
	}

	/**
	 * Builds the same geometry as renderTube's per-quad loop, but each ring's sideCount + 1
	 * corners are computed once into a SharedRing and reused. The matrix entry and the fast-write
	 * check are also taken once per tube, not once per vertex.
	 */
	private static void renderTubeSharedRings(MatrixStack matrixStack,
			IVertexBuilder builder,
			TailedBeastCloakTailPose.Pose pose,
			RingFrame[] frames,
			RingFrame inset,
			RingFrame root,
			double rootSide,
			double rootVertical,
			int sideCount,
			float radiusScale,
			int red,
			int green,
			int blue,
			int alpha,
			float warpAmount,
			float warpPhase) {
		MatrixStack.Entry entry = matrixStack.func_227866_c_();
		Matrix4f matrix = entry.func_227870_a_();
		Matrix3f normal = entry.func_227872_b_();
		FastVertexWrites writer = new FastVertexWrites();
		boolean fast = FastVertexWrites.accepts(builder);
		int segments = pose.getSegmentCount();
		float visibility = (float) pose.getVisibility();
		// Both rings of the root cap use the reduced warp, so its second ring differs from the
		// first tail ring built below and cannot stand in for it.
		float rootWarp = warpAmount * 0.45F;
		bridge(writer, fast, builder, matrix, normal,
				ring(inset, -1, rootSide * 0.62D, rootVertical * 0.72D, sideCount, rootWarp, warpPhase, alpha, -0.055F),
				ring(root, 0, rootSide, rootVertical, sideCount, rootWarp, warpPhase, alpha, 0.0F),
				sideCount, -0.055F, 0.0F, red, green, blue);
		// Each ring is computed once and shared by the two segments that meet at it.
		SharedRing from = ring(frames[0], 0,
				TailedBeastCloakTailPose.sideRadiusAt(0.0D / segments, visibility, radiusScale),
				TailedBeastCloakTailPose.verticalRadiusAt(0.0D / segments, visibility, radiusScale),
				sideCount, warpAmount, warpPhase, alpha, 0.0F / segments);
		// from holds the previous iteration's to ring, so each ring is computed exactly once.
		for (int segment = 0; segment < segments; segment++) {
			SharedRing to = ring(frames[segment + 1], segment + 1,
					TailedBeastCloakTailPose.sideRadiusAt((double) (segment + 1) / segments, visibility, radiusScale),
					TailedBeastCloakTailPose.verticalRadiusAt((double) (segment + 1) / segments, visibility, radiusScale),
					sideCount, warpAmount, warpPhase, alpha, (float) (segment + 1) / segments);
			bridge(writer, fast, builder, matrix, normal, from, to, sideCount,
					(float) segment / segments, (float) (segment + 1) / segments,
					red, green, blue);
			from = to;
		}
	}

	/**
	 * Fills sideCount + 1 corners. The extra corner at angle 2π repeats the first position but
	 * lets the seam carry u = 1 in bridge. Warp and alpha wrap the side with floorMod, so the last
	 * corner gets the same values as the first.
	 */
	private static SharedRing ring(RingFrame frame, int ringIndex, double sideRadius, double verticalRadius,
			int sideCount, float warpAmount, float warpPhase, int alpha, float lengthFraction) {
		SharedRing ring = new SharedRing(sideCount + 1);
		for (int side = 0; side <= sideCount; side++) {
			double angle = Math.PI * 2.0D * side / sideCount;
			double warp = warpedScale(ringIndex, side, sideCount, warpAmount, warpPhase);
			TubeVertex vertex = tubeVertex(frame, angle, sideRadius * warp, verticalRadius * warp);
			ring.x[side] = (float) vertex.position.field_72450_a;
			ring.y[side] = (float) vertex.position.field_72448_b;
			ring.z[side] = (float) vertex.position.field_72449_c;
			ring.nx[side] = (float) vertex.normal.field_72450_a;
			ring.ny[side] = (float) vertex.normal.field_72448_b;
			ring.nz[side] = (float) vertex.normal.field_72449_c;
			ring.alpha[side] = surfaceAlpha(alpha, lengthFraction, ringIndex, side, sideCount, warpPhase);
		}
		return ring;
	}

	/**
	 * Emits one quad per side, with corners in the order from[side], to[side], to[side + 1],
	 * from[side + 1], the same winding as renderRingBridge. u steps by 1/sideCount around the
	 * ring; v comes from the caller.
	 */
	private static void bridge(FastVertexWrites writer, boolean fast, IVertexBuilder builder, Matrix4f matrix, Matrix3f normal,
			SharedRing from, SharedRing to, int sideCount, float v0, float v1, int red, int green, int blue) {
		for (int side = 0; side < sideCount; side++) {
			float u0 = (float) side / sideCount;
			float u1 = (float) (side + 1) / sideCount;
			corner(writer, fast, builder, matrix, normal, from, side, u0, v0, red, green, blue);
			corner(writer, fast, builder, matrix, normal, to, side, u0, v1, red, green, blue);
			corner(writer, fast, builder, matrix, normal, to, side + 1, u1, v1, red, green, blue);
			corner(writer, fast, builder, matrix, normal, from, side + 1, u1, v0, red, green, blue);
		}
	}

	/**
	 * Writes one corner from the ring arrays with the default overlay and FULL_LIGHT, passing fast
	 * through to writer.vertex.
	 */
	private static void corner(FastVertexWrites writer, boolean fast, IVertexBuilder builder, Matrix4f matrix, Matrix3f normal,
			SharedRing ring, int side, float u, float v, int red, int green, int blue) {
		writer.vertex(fast, builder, matrix, normal,
				ring.x[side], ring.y[side], ring.z[side],
				red, green, blue, ring.alpha[side],
				u, v,
				OverlayTexture.field_229196_a_, FULL_LIGHT,
				ring.nx[side], ring.ny[side], ring.nz[side]);
	}

	/**
	 * Holds one ring as parallel per-corner arrays: index side gives that corner's position,
	 * normal and alpha.
	 */
	private static final class SharedRing {
		final float[] x;
		final float[] y;
		final float[] z;
		final float[] nx;
		final float[] ny;
		final float[] nz;
		final int[] alpha;

		SharedRing(int corners) {
			this.x = new float[corners];
			this.y = new float[corners];
			this.z = new float[corners];
			this.nx = new float[corners];
			this.ny = new float[corners];
			this.nz = new float[corners];
			this.alpha = new int[corners];
		}
	}

	/**
	 * Package-private entry that builds the frames from the pose itself, so callers supply only a
	 * pose.
	 */
	static void renderTubeForTest(MatrixStack matrixStack,
			IVertexBuilder builder,
			TailedBeastCloakTailPose.Pose pose,
			int sideCount,
			float radiusScale,
			int red,
			int green,
			int blue,
			int alpha,
			float warpAmount,
			float warpPhase) {
		renderTube(matrixStack, builder, pose, buildTransportedFrames(pose),
				sideCount, radiusScale, red, green, blue, alpha, warpAmount, warpPhase);
	}

	/**
	 * Per-quad path: for each side it computes the four corner vertices, warps and alphas
	 * directly. Each corner is therefore recomputed by both neighbouring quads and by both
	 * segments that share its ring.
	 */
	private static void renderRingBridge(MatrixStack matrixStack,
			IVertexBuilder builder,
			RingFrame fromFrame,
			RingFrame toFrame,
			double fromSideRadius,
			double fromVerticalRadius,
			double toSideRadius,
			double toVerticalRadius,
			int sideCount,
			int red,
			int green,
			int blue,
			int alpha,
			float v0,
			float v1,
			int fromRing,
			int toRing,
			float warpAmount,
			float warpPhase) {
		for (int side = 0; side < sideCount; side++) {
			double angle0 = Math.PI * 2.0D * side / sideCount;
			double angle1 = Math.PI * 2.0D * (side + 1) / sideCount;
			double fromWarp0 = warpedScale(fromRing, side, sideCount, warpAmount, warpPhase);
			double fromWarp1 = warpedScale(fromRing, side + 1, sideCount, warpAmount, warpPhase);
			double toWarp0 = warpedScale(toRing, side, sideCount, warpAmount, warpPhase);
			double toWarp1 = warpedScale(toRing, side + 1, sideCount, warpAmount, warpPhase);
			TubeVertex from0 = tubeVertex(
					fromFrame, angle0, fromSideRadius * fromWarp0, fromVerticalRadius * fromWarp0);
			TubeVertex from1 = tubeVertex(
					fromFrame, angle1, fromSideRadius * fromWarp1, fromVerticalRadius * fromWarp1);
			TubeVertex to1 = tubeVertex(
					toFrame, angle1, toSideRadius * toWarp1, toVerticalRadius * toWarp1);
			TubeVertex to0 = tubeVertex(
					toFrame, angle0, toSideRadius * toWarp0, toVerticalRadius * toWarp0);
			float u0 = (float) side / sideCount;
			float u1 = (float) (side + 1) / sideCount;
			// Alpha depends on v and the ring index, so the from and to corners differ and
			// transparency varies along the tail.
			int fromAlpha0 = surfaceAlpha(alpha, v0, fromRing, side, sideCount, warpPhase);
			int fromAlpha1 = surfaceAlpha(alpha, v0, fromRing, side + 1, sideCount, warpPhase);
			int toAlpha0 = surfaceAlpha(alpha, v1, toRing, side, sideCount, warpPhase);
			int toAlpha1 = surfaceAlpha(alpha, v1, toRing, side + 1, sideCount, warpPhase);

			vertex(matrixStack, builder, from0, u0, v0, red, green, blue, fromAlpha0);
			vertex(matrixStack, builder, to0, u0, v1, red, green, blue, toAlpha0);
			vertex(matrixStack, builder, to1, u1, v1, red, green, blue, toAlpha1);
			vertex(matrixStack, builder, from1, u1, v0, red, green, blue, fromAlpha1);
		}
	}

	/**
	 * Draws one cell as a low cone of sides triangles around center, raised along outward, in a
	 * single colour and alpha; a non-positive alpha draws nothing.
	 */
	private static void renderCell(MatrixStack matrixStack,
			IVertexBuilder builder,
			Vector3d center,
			Vector3d outward,
			float radius,
			int sides,
			int red,
			int green,
			int blue,
			int alpha) {
		if (alpha <= 0) {
			return;
		}
		// tangent is the horizontal perpendicular of outward, and vertical is outward × tangent.
		// outward from the caller has y = 0, so tangent never collapses to zero.
		Vector3d tangent = new Vector3d(-outward.field_72449_c, 0.0D, outward.field_72450_a).func_72432_b();
		Vector3d vertical = outward.func_72431_c(tangent).func_72432_b();
		// The crown tip is raised 0.55 × radius above the rim plane.
		TubeVertex crown = new TubeVertex(center.func_178787_e(outward.func_186678_a(radius * 0.55D)), outward);
		// A low cone: each side is a degenerate quad from the raised crown to two rim points.
		for (int side = 0; side < sides; side++) {
			double angle0 = Math.PI * 2.0D * side / sides;
			double angle1 = Math.PI * 2.0D * (side + 1) / sides;
			Vector3d ring0 = center.func_178787_e(tangent.func_186678_a(Math.cos(angle0) * radius))
					.func_178787_e(vertical.func_186678_a(Math.sin(angle0) * radius));
			Vector3d ring1 = center.func_178787_e(tangent.func_186678_a(Math.cos(angle1) * radius))
					.func_178787_e(vertical.func_186678_a(Math.sin(angle1) * radius));
			// The offset from center has length radius and is perpendicular to outward, so adding
			// outward × radius tilts each rim normal 45 degrees outward.
			TubeVertex edge0 = new TubeVertex(ring0, ring0.func_178788_d(center)
					.func_178787_e(outward.func_186678_a(radius)).func_72432_b());
			TubeVertex edge1 = new TubeVertex(ring1, ring1.func_178788_d(center)
					.func_178787_e(outward.func_186678_a(radius)).func_72432_b());
			// The crown is repeated as the fourth corner, which turns each quad into a triangle.
			vertex(matrixStack, builder, crown, 0.5F, 0.5F, red, green, blue, alpha);
			vertex(matrixStack, builder, edge0, 0.0F, 1.0F, red, green, blue, alpha);
			vertex(matrixStack, builder, edge1, 1.0F, 1.0F, red, green, blue, alpha);
			vertex(matrixStack, builder, crown, 0.5F, 0.5F, red, green, blue, alpha);
		}
	}

	/**
	 * Returns a radial scale of 1 + amount × noise. noise adds a three-lobe wave and a weaker
	 * two-lobe wave around the ring, shifted per ring, and stays within ±1.45. An amount of 0.018
	 * therefore keeps the scale in about 0.974..1.026.
	 */
	private static double warpedScale(int ring, int side, int sideCount, float amount, float phase) {
		int wrappedSide = Math.floorMod(side, sideCount);
		double around = Math.PI * 2.0D * wrappedSide / sideCount;
		double noise = Math.sin(around * 3.0D + ring * 1.71D + phase)
				+ Math.sin(around * 2.0D - ring * 0.93D + phase * 0.61D) * 0.45D;
		return 1.0D + noise * amount;
	}

	/**
	 * The cell factor varies between 0.82 and 1.0 around the ring. Tip softening is 1 up to 82% of
	 * the length and eases to 0.82 at the tip. For example, a base of 117 at the tip with a cell
	 * factor of 1 gives 117 × 0.82 = 95.94, rounded to 96.
	 */
	private static int surfaceAlpha(int baseAlpha, float lengthFraction, int ring, int side, int sideCount, float phase) {
		int wrappedSide = Math.floorMod(side, sideCount);
		double around = Math.PI * 2.0D * wrappedSide / sideCount;
		double cell = 0.91D + 0.09D * Math.sin(around * 2.0D + ring * 0.77D + phase * 0.37D);
		double tipSoftening = 1.0D - 0.18D * smoothstepDouble((lengthFraction - 0.82D) / 0.18D);
		return MathHelper.func_76125_a((int) Math.round(baseAlpha * cell * tipSoftening), 0, 255);
	}

	// Carries the side axis along the curve (parallel transport) so the rings don't twist.
	private static RingFrame[] buildTransportedFrames(TailedBeastCloakTailPose.Pose pose) {
		// Creates one frame per ring. Frame 0 takes its side from initialSide; each later side is
		// the previous side with its component along the new tangent removed, then renormalised.
		int ringCount = pose.getSegmentCount() + 1;
		RingFrame[] frames = new RingFrame[ringCount];
		Vector3d tangent = tangentAt(pose, 0);
		Vector3d side = initialSide(tangent);
		Vector3d up = side.func_72431_c(tangent).func_72432_b();
		frames[0] = new RingFrame(vector(pose.getPoint(0)), tangent, side, up);
		for (int index = 1; index < ringCount; index++) {
			tangent = tangentAt(pose, index);
			Vector3d previousSide = frames[index - 1].side;
			side = previousSide.func_178788_d(tangent.func_186678_a(previousSide.func_72430_b(tangent)));
			// When the previous side is almost parallel to the new tangent (squared length under
			// 1e-8), the projection leaves nothing usable, so the side is reseeded.
			if (side.func_189985_c() < 0.00000001D) {
				side = initialSide(tangent);
			} else {
				side = side.func_72432_b();
			}
			// A reseeded side can point opposite the previous one. Flipping it keeps angle 0 on
			// the same side of the tube and prevents a sudden half-turn twist.
			if (side.func_72430_b(previousSide) < 0.0D) {
				side = side.func_186678_a(-1.0D);
			}
			// side × tangent gives up, completing an orthonormal frame.
			up = side.func_72431_c(tangent).func_72432_b();
			frames[index] = new RingFrame(vector(pose.getPoint(index)), tangent, side, up);
		}
		return frames;
	}

	/**
	 * Uses a central difference with clamped neighbours. An interior index i uses point(i+1) −
	 * point(i−1), index 0 uses point(1) − point(0), and the last index uses last − previous.
	 */
	private static Vector3d tangentAt(TailedBeastCloakTailPose.Pose pose, int index) {
		TailedBeastCloakTailPose.Point centerPoint = pose.getPoint(index);
		TailedBeastCloakTailPose.Point before = pose.getPoint(Math.max(0, index - 1));
		TailedBeastCloakTailPose.Point after = pose.getPoint(Math.min(pose.getSegmentCount(), index + 1));
		Vector3d tangent = vector(after).func_178788_d(vector(before));
		// Coincident neighbours fall back to center − before; if that is also degenerate, the
		// tangent is +Z.
		if (tangent.func_189985_c() < 1.0E-10D) {
			Vector3d fallback = vector(centerPoint).func_178788_d(vector(before));
			return fallback.func_189985_c() < 1.0E-10D ? new Vector3d(0.0D, 0.0D, 1.0D) : fallback.func_72432_b();
		}
		return tangent.func_72432_b();
	}

	/**
	 * tangent × +Y is horizontal; a vertical tangent makes it vanish, so +X is used instead.
	 */
	private static Vector3d initialSide(Vector3d tangent) {
		Vector3d side = tangent.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D));
		if (side.func_189985_c() < 0.00000001D) {
			side = tangent.func_72431_c(new Vector3d(1.0D, 0.0D, 0.0D));
		}
		return side.func_72432_b();
	}

	/**
	 * Places the point cos × sideRadius along side and sin × verticalRadius along up. For the
	 * normal, radii 0.2 and 0.1 at 45 degrees give weights of about 3.54 and 7.07 before
	 * normalising, so the normal leans toward up, where the ellipse is flatter.
	 */
	private static TubeVertex tubeVertex(RingFrame frame, double angle, double sideRadius, double verticalRadius) {
		double cosine = Math.cos(angle);
		double sine = Math.sin(angle);
		// The 0.00001 floor stops a zero radius from dividing by zero in the normal.
		double safeSideRadius = Math.max(0.00001D, Math.abs(sideRadius));
		double safeVerticalRadius = Math.max(0.00001D, Math.abs(verticalRadius));
		Vector3d offset = frame.side.func_186678_a(cosine * sideRadius)
				.func_178787_e(frame.up.func_186678_a(sine * verticalRadius));
		// Elliptical cross-section: the normal divides by each radius instead of multiplying.
		Vector3d normal = frame.side.func_186678_a(cosine / safeSideRadius)
				.func_178787_e(frame.up.func_186678_a(sine / safeVerticalRadius))
				.func_72432_b();
		return new TubeVertex(frame.center.func_178787_e(offset), normal);
	}

	/**
	 * Transforms the vertex through the current stack entry. If the fast option is on and
	 * FastVertexWrites accepts the builder, it writes in one call; otherwise it uses the builder's
	 * own chained calls with the same values.
	 */
	private static void vertex(MatrixStack matrixStack,
			IVertexBuilder builder,
			TubeVertex vertex,
			float u,
			float v,
			int red,
			int green,
			int blue,
			int alpha) {
		MatrixStack.Entry entry = matrixStack.func_227866_c_();
		Matrix4f matrix = entry.func_227870_a_();
		Matrix3f normal = entry.func_227872_b_();
		if (ModeRenderOptimizations.fastBeastGeometry() && FastVertexWrites.accepts(builder)) {
			new FastVertexWrites().vertex(true, builder, matrix, normal,
					(float) vertex.position.field_72450_a, (float) vertex.position.field_72448_b, (float) vertex.position.field_72449_c,
					red, green, blue, alpha,
					u, v,
					OverlayTexture.field_229196_a_, FULL_LIGHT,
					(float) vertex.normal.field_72450_a, (float) vertex.normal.field_72448_b, (float) vertex.normal.field_72449_c);
			return;
		}
		builder.func_227888_a_(matrix, (float) vertex.position.field_72450_a, (float) vertex.position.field_72448_b, (float) vertex.position.field_72449_c)
				.func_225586_a_(red, green, blue, alpha)
				.func_225583_a_(u, v)
				.func_227891_b_(OverlayTexture.field_229196_a_)
				.func_227886_a_(FULL_LIGHT)
				.func_227887_a_(normal, (float) vertex.normal.field_72450_a, (float) vertex.normal.field_72448_b, (float) vertex.normal.field_72449_c)
				.func_181675_d();
	}

	/**
	 * Returns 0..1 and needs a non-null player; a null snapshot counts as seed 0. The seed's low
	 * byte shifts the wave by up to 255 × 0.031 ≈ 7.9 ticks, so different cloaks pulse out of
	 * step. One cycle lasts 2π / 0.17 ≈ 37 ticks.
	 */
	private static float pulse(LivingEntity player, float partialTicks) {
		TailedBeastCloakVisualState.Snapshot snapshot = TailedBeastCloakVisualState.getRenderableSnapshot(player);
		long seed = snapshot == null ? 0L : snapshot.getSeed();
		float time = player.field_70173_aa + partialTicks + (seed & 0xFF) * 0.031F;
		return 0.5F + 0.5F * MathHelper.func_76126_a(time * 0.17F);
	}

	/**
	 * Computes 3x² − 2x³ on the clamped value: 0.25 becomes 0.15625, and 0.5 stays 0.5.
	 */
	private static float smoothstep(float value) {
		float clamped = MathHelper.func_76131_a(value, 0.0F, 1.0F);
		return clamped * clamped * (3.0F - 2.0F * clamped);
	}

	private static double smoothstepDouble(double value) {
		double clamped = Math.max(0.0D, Math.min(1.0D, value));
		return clamped * clamped * (3.0D - 2.0D * clamped);
	}

	/**
	 * Returns the squared distance from the camera entity. With no client or no camera it returns
	 * 0, which lodFor treats as NEAR.
	 */
	private static double distanceSquaredToCamera(LivingEntity player) {
		Minecraft minecraft = Minecraft.func_71410_x();
		Entity camera = minecraft == null ? null : minecraft.func_175606_aa();
		return camera == null ? 0.0D : camera.func_70068_e(player);
	}

	private static Vector3d vector(TailedBeastCloakTailPose.Point point) {
		return new Vector3d(point.getX(), point.getY(), point.getZ());
	}

	// Maps the top 53 bits of a long to a double in [0, 1).
	private static double unit(long value) {
		return (value >>> 11) * (1.0D / (1L << 53));
	}

	// SplitMix64 finalizer.
	private static long mix64(long value) {
		value ^= value >>> 30;
		value *= -4658895280553007687L;
		value ^= value >>> 27;
		value *= -7723592293110705685L;
		return value ^ (value >>> 31);
	}

	/**
	 * Each detail tier sets the segments along the tail, the sides around it, and whether the
	 * shell pass runs. NEAR builds 21 rings of 16 sides each.
	 */
	public enum Lod {
		NEAR(20, 16, true),
		MEDIUM(14, 12, true),
		FAR(8, 8, false);

		private final int segmentCount;
		private final int sideCount;
		private final boolean renderOuterPass;

		Lod(int segmentCount, int sideCount, boolean renderOuterPass) {
			this.segmentCount = segmentCount;
			this.sideCount = sideCount;
			this.renderOuterPass = renderOuterPass;
		}

		public int getSegmentCount() {
			return segmentCount;
		}

		public int getSideCount() {
			return sideCount;
		}

		public boolean rendersOuterPass() {
			return renderOuterPass;
		}
	}

	/**
	 * Holds the ring center plus an orthonormal basis. side and up span the cross-section plane
	 * perpendicular to tangent, with side at angle 0 and up a quarter turn on.
	 */
	private static final class RingFrame {
		private final Vector3d center;
		private final Vector3d tangent;
		private final Vector3d side;
		private final Vector3d up;

		private RingFrame(Vector3d center, Vector3d tangent, Vector3d side, Vector3d up) {
			this.center = center;
			this.tangent = tangent;
			this.side = side;
			this.up = up;
		}
	}

	/**
	 * Holds a position and unit normal in the pose's own space; the stack transform is applied
	 * only when the vertex is written.
	 */
	private static final class TubeVertex {
		private final Vector3d position;
		private final Vector3d normal;

		private TubeVertex(Vector3d position, Vector3d normal) {
			this.position = position;
			this.normal = normal;
		}
	}
}
