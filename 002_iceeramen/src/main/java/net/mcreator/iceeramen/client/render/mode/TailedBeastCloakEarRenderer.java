/*
 * Draws two glowing ears on an entity as tubes swept through the rings of a sampled pose, with an
 * optional outer shell dotted with small blister cones. renderEarsAtHead passes the cloak
 * renderer's checks, then takes a pose from TailedBeastCloakEarPose using the render age and the
 * snapshot seed, and hands it to renderPose and renderBoilingCells. frameAt builds a local frame
 * at each ring, vertexAt places points on that ring's ellipse, and emit writes them through the
 * current MatrixStack entry. The outer shell and blisters are written before the inner core, and
 * each goes into its own render type buffer.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.FastVertexWrites;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class TailedBeastCloakEarRenderer {
	/**
	 * Radius multiplier for the outer shell. It also scales the outer alpha, so a source alpha of
	 * 0.5 becomes round(0.5 * 1.18 * 255) = 150.
	 */
	private static final float OUTER_EXPANSION = 1.18F;

	private TailedBeastCloakEarRenderer() {
	}

	public static void renderEarsAtHead(MatrixStack matrixStack, IRenderTypeBuffer buffer, LivingEntity player, float partialTicks, int packedLight) {
		if(!TailedBeastCloakRenderer.shouldRender(player))
			return;
		// The snapshot and the intensity are both read before either is tested. A null snapshot,
		// or an intensity at or below 0.001, draws nothing.
		TailedBeastCloakVisualState.Snapshot snapshot = TailedBeastCloakVisualState.getRenderableSnapshot(player);
		float intensity = TailedBeastCloakRenderer.renderIntensity(player, partialTicks);
		if(snapshot == null)
			return;
		if(intensity <= 0.001F)
			return;
		// The pose is sampled from the fractional age in ticks, so it moves smoothly between
		// ticks. It also uses the snapshot seed, so each cloak keeps its own shape.
		TailedBeastCloakEarPose.Pose pose = TailedBeastCloakEarPose.sample(
				(double) player.field_70173_aa + partialTicks, snapshot.getSeed(), intensity);
		// The shell is tinted (255, 62, 24) after each fraction of 255 is rounded.
		if(TailedBeastCloakRenderer.shouldRenderOuterShell(player)) {
			int outerAlpha = alpha(TailedBeastCloakRenderer.outerAlpha(player, partialTicks), OUTER_EXPANSION);
			IVertexBuilder outerBuilder = buffer.getBuffer(TailedBeastCloakRenderer.getOuterRenderType());
			renderPose(matrixStack, outerBuilder, pose, OUTER_EXPANSION, color(1.0F), color(0.245F),
					color(0.095F), outerAlpha);
			// Blisters share the outer buffer and use about half the shell alpha, capped at 92, so
			// a shell alpha of 150 gives round(78) = 78.
			renderBoilingCells(matrixStack, outerBuilder, pose, snapshot.getSeed(), (double) player.field_70173_aa + partialTicks,
					earCellCount(player), MathHelper.func_76125_a(Math.round(outerAlpha * 0.52F), 0, 92));
		}
		// The inner core is drawn at radius scale 1.0 inside the 1.18 shell, with its own alpha
		// boost of 1.22 and the colour (204, 17, 28).
		int innerAlpha = alpha(TailedBeastCloakRenderer.innerAlpha(player, partialTicks), 1.22F);
		IVertexBuilder innerBuilder = buffer.getBuffer(TailedBeastCloakRenderer.getInnerRenderType());
		renderPose(matrixStack, innerBuilder, pose, 1.0F, color(0.80F), color(0.065F), color(0.110F), innerAlpha);
	}

	/**
	 * Converts a 0..1 fraction to a byte channel by rounding and clamping, so 0.245 gives 62.
	 */
	private static int color(float component) {
		return MathHelper.func_76125_a(Math.round(component * 255.0F), 0, 255);
	}

	/**
	 * Applies the multiplier before converting, and any boosted result above 255 clamps to 255
	 * instead of wrapping.
	 */
	private static int alpha(float sourceAlpha, float multiplier) {
		return MathHelper.func_76125_a(Math.round(sourceAlpha * multiplier * 255.0F), 0, 255);
	}

	private static void renderPose(MatrixStack stack, IVertexBuilder builder, TailedBeastCloakEarPose.Pose pose,
			float radiusScale, int red, int green, int blue, int alpha) {
		// A pose without exactly two ears is skipped entirely rather than drawn in part, which
		// matches the fixed two-ear loop below.
		if(alpha <= 0 || pose == null || pose.getEarCount() != 2)
			return;
		for(int earIndex = 0; earIndex < 2; earIndex++)
			renderEar(stack, builder, pose.getEar(earIndex), radiusScale, red, green, blue, alpha);
	}

	private static void renderBoilingCells(MatrixStack stack, IVertexBuilder builder,
			TailedBeastCloakEarPose.Pose pose, long seed, double age, int cellsPerEar, int alpha) {
		if(cellsPerEar <= 0 || alpha <= 0)
			return;
		for(int earIndex = 0; earIndex < 2; earIndex++) {
			TailedBeastCloakEarPose.Ear ear = pose.getEar(earIndex);
			for(int cellIndex = 0; cellIndex < cellsPerEar; cellIndex++) {
				// Each cell hashes the cloak seed, ear and cell index, so its placement stays
				// fixed from frame to frame. The later draws add small constants to this hash to
				// get independent fractions.
				long cellSeed = mix64(seed + earIndex * 0x632be59bd9b4e019L + cellIndex * 0x9e3779b97f4a7c15L);
				// The ring index stays within 1..ringCount - 2, which keeps blisters off the end
				// rings. With 8 rings, usableRings is 5 and the index falls in 1..5. With 3 rings,
				// both steps give 1.
				int usableRings = Math.max(1, ear.getRingCount() - 3);
				int ringIndex = 1 + (int) Math.floor(unit(cellSeed) * usableRings);
				ringIndex = Math.min(ear.getRingCount() - 2, ringIndex);
				double authoredAngle = unit(mix64(cellSeed + 31L)) * Math.PI * 2.0;
				// Drift swings the angle by at most 0.10 radians on a slow sine of age, with a
				// phase that differs per cell.
				double drift = Math.sin(age * 0.047 + unit(mix64(cellSeed + 59L)) * 6.0) * 0.10;
				double angle = authoredAngle + drift;
				TailedBeastCloakEarPose.Ring ring = ear.getRing(ringIndex);
				RingFrame frame = frameAt(ear, ringIndex);
				// Radius scale 1.195 places the blister base just outside the 1.18 shell surface.
				EarVertex surface = vertexAt(frame, ring, angle, 1.1949999F);
				// Blister radius ranges from 0.014 up to, but not including, 0.026. The green
				// channel is lifted by 22 to 84, so blisters read slightly brighter than the
				// shell.
				double radius = 0.014 + unit(mix64(cellSeed + 83L)) * 0.012;
				renderBlister(stack, builder, surface.position, surface.normal, radius,
						color(1.0F), Math.min(255, color(0.245F) + 22), color(0.095F), alpha);
			}
		}
	}

	private static void renderBlister(MatrixStack stack, IVertexBuilder builder, Vector3d center,
			Vector3d outward, double radius, int red, int green, int blue, int alpha) {
		// The helper axis is world up unless the outward direction is nearly vertical. In that
		// case the cross product with up would shrink toward zero, so the X axis is used instead.
		Vector3d reference = Math.abs(outward.field_72448_b) < 0.92
				? new Vector3d(0.0, 1.0, 0.0) : new Vector3d(1.0, 0.0, 0.0);
		Vector3d tangent = outward.func_72431_c(reference).func_72432_b();
		Vector3d bitangent = tangent.func_72431_c(outward).func_72432_b();
		// The crown sits 0.58 of the radius out along the normal, forming a low six-sided cone.
		EarVertex crown = new EarVertex(center.func_178787_e(outward.func_186678_a(radius * 0.58)), outward);
		int sides = 6;
		for(int side = 0; side < sides; side++) {
			double angle0 = Math.PI * 2.0 * side / sides;
			double angle1 = Math.PI * 2.0 * (side + 1) / sides;
			Vector3d edgePosition0 = center.func_178787_e(tangent.func_186678_a(Math.cos(angle0) * radius))
					.func_178787_e(bitangent.func_186678_a(Math.sin(angle0) * radius));
			Vector3d edgePosition1 = center.func_178787_e(tangent.func_186678_a(Math.cos(angle1) * radius))
					.func_178787_e(bitangent.func_186678_a(Math.sin(angle1) * radius));
			// Each edge normal adds the radial offset (whose length is the radius) to outward
			// times the radius. For a unit outward vector, this tilts the normal 45 degrees
			// between sideways and outward.
			EarVertex edge0 = new EarVertex(edgePosition0, edgePosition0.func_178788_d(center)
					.func_178787_e(outward.func_186678_a(radius)).func_72432_b());
			EarVertex edge1 = new EarVertex(edgePosition1, edgePosition1.func_178788_d(center)
					.func_178787_e(outward.func_186678_a(radius)).func_72432_b());
			// Each side is written as four vertices with the crown repeated, so a four-vertex face
			// closes into a triangle.
			emit(stack, builder, crown, 0.5F, 0.0F, red, green, blue, alpha);
			emit(stack, builder, edge0, 0.0F, 1.0F, red, green, blue, alpha);
			emit(stack, builder, edge1, 1.0F, 1.0F, red, green, blue, alpha);
			emit(stack, builder, crown, 0.5F, 0.0F, red, green, blue, alpha);
		}
	}

	/**
	 * Blister detail by camera distance: two cells per ear within 24 blocks, one within 48, and
	 * none beyond that. With no camera or no entity, the distance counts as zero and both cells
	 * are used.
	 */
	private static int earCellCount(LivingEntity player) {
		Minecraft minecraft = Minecraft.func_71410_x();
		Entity camera = minecraft == null ? null : minecraft.func_175606_aa();
		double distanceSquared = camera == null || player == null ? 0.0 : camera.func_70068_e(player);
		if(distanceSquared <= 24.0 * 24.0)
			return 2;
		if(distanceSquared <= 48.0 * 48.0)
			return 1;
		return 0;
	}

	private static void renderEar(MatrixStack stack, IVertexBuilder builder, TailedBeastCloakEarPose.Ear ear,
			float radiusScale, int red, int green, int blue, int alpha) {
		int sides = 10;
		// Each pair of neighbouring rings is joined by a ten-sided band, so an ear with n rings
		// gives (n - 1) * 10 faces.
		for(int ringIndex = 0; ringIndex < ear.getRingCount() - 1; ringIndex++) {
			RingFrame fromFrame = frameAt(ear, ringIndex);
			RingFrame toFrame = frameAt(ear, ringIndex + 1);
			TailedBeastCloakEarPose.Ring fromRing = ear.getRing(ringIndex);
			TailedBeastCloakEarPose.Ring toRing = ear.getRing(ringIndex + 1);
			for(int sideIndex = 0; sideIndex < sides; sideIndex++) {
				double angle0 = Math.PI * 2.0 * sideIndex / sides;
				double angle1 = Math.PI * 2.0 * (sideIndex + 1) / sides;
				EarVertex from0 = vertexAt(fromFrame, fromRing, angle0, radiusScale);
				EarVertex from1 = vertexAt(fromFrame, fromRing, angle1, radiusScale);
				EarVertex to1 = vertexAt(toFrame, toRing, angle1, radiusScale);
				EarVertex to0 = vertexAt(toFrame, toRing, angle0, radiusScale);
				// u runs once around the ring and v runs from the first ring to the last, so
				// texture coordinates span 0..1 across the whole ear.
				float u0 = sideIndex / (float) sides;
				float u1 = (sideIndex + 1) / (float) sides;
				float v0 = ringIndex / (float) (ear.getRingCount() - 1);
				float v1 = (ringIndex + 1) / (float) (ear.getRingCount() - 1);
				// Every face uses the same vertex order (from0, to0, to1, from1), so all faces
				// share one winding.
				emit(stack, builder, from0, u0, v0, red, green, blue, alpha);
				emit(stack, builder, to0, u0, v1, red, green, blue, alpha);
				emit(stack, builder, to1, u1, v1, red, green, blue, alpha);
				emit(stack, builder, from1, u1, v0, red, green, blue, alpha);
			}
		}
	}

	/**
	 * The tangent runs from the previous ring centre to the next one. At the ends, the clamped
	 * indices make it one-sided, and it falls back to straight down when those centres coincide.
	 */
	private static RingFrame frameAt(TailedBeastCloakEarPose.Ear ear, int index) {
		TailedBeastCloakEarPose.Ring current = ear.getRing(index);
		TailedBeastCloakEarPose.Ring before = ear.getRing(Math.max(0, index - 1));
		TailedBeastCloakEarPose.Ring after = ear.getRing(Math.min(ear.getRingCount() - 1, index + 1));
		Vector3d center = center(current);
		Vector3d tangent = center(after).func_178788_d(center(before));
		if(tangent.func_189985_c() < 1.0E-10)
			tangent = new Vector3d(0.0, -1.0, 0.0);
		else
			tangent = tangent.func_72432_b();
		// Width is the world X axis with its component along the tangent removed, which keeps
		// cross sections aligned sideways. If the tangent is parallel to X, the Z axis is used
		// instead. Depth then completes the frame as tangent cross width.
		Vector3d width = new Vector3d(1.0, 0.0, 0.0).func_178788_d(
				tangent.func_186678_a(tangent.field_72450_a));
		if(width.func_189985_c() < 1.0E-10)
			width = new Vector3d(0.0, 0.0, 1.0);
		width = width.func_72432_b();
		Vector3d depth = tangent.func_72431_c(width).func_72432_b();
		return new RingFrame(center, tangent, width, depth);
	}

	private static EarVertex vertexAt(RingFrame frame, TailedBeastCloakEarPose.Ring ring,
			double angle, float radiusScale) {
		double cosine = Math.cos(angle);
		double sine = Math.sin(angle);
		// Both half-axes scale by radiusScale, which is how the outer shell grows around the core
		// along the same rings.
		double widthRadius = ring.getWidthRadius() * radiusScale;
		double depthRadius = ring.getDepthRadius() * radiusScale;
		Vector3d position = frame.center
				.func_178787_e(frame.width.func_186678_a(cosine * widthRadius))
				.func_178787_e(frame.depth.func_186678_a(sine * depthRadius));
		Vector3d normal;
		// For a non-degenerate ring, the normal is the ellipse gradient (cosine over width, sine
		// over depth), so flattened rings still shade as curved. If either half-axis has
		// collapsed, the tangent is used.
		if(widthRadius <= 1.0E-8 || depthRadius <= 1.0E-8)
			normal = frame.tangent;
		else
			normal = frame.width.func_186678_a(cosine / widthRadius)
					.func_178787_e(frame.depth.func_186678_a(sine / depthRadius)).func_72432_b();
		return new EarVertex(position, normal);
	}

	private static Vector3d center(TailedBeastCloakEarPose.Ring ring) {
		return new Vector3d(ring.getCenterX(), ring.getCenterY(), ring.getCenterZ());
	}

	/**
	 * Keeps the top 53 bits and scales them into [0, 1), which is the range every caller
	 * multiplies by.
	 */
	private static double unit(long value) {
		return (value >>> 11) * (1.0 / 9_007_199_254_740_992.0);
	}

	/**
	 * Scrambles a value with shifts and multiplications, so inputs that differ slightly, such as
	 * neighbouring cell seeds, give unrelated outputs.
	 */
	private static long mix64(long value) {
		value ^= value >>> 30;
		value *= 0xbf58476d1ce4e5b9L;
		value ^= value >>> 27;
		value *= 0x94d049bb133111ebL;
		return value ^ (value >>> 31);
	}

	private static void emit(MatrixStack stack, IVertexBuilder builder, EarVertex vertex,
			float u, float v, int red, int green, int blue, int alpha) {
		MatrixStack.Entry entry = stack.func_227866_c_();
		Matrix4f positionMatrix = entry.func_227870_a_();
		Matrix3f normalMatrix = entry.func_227872_b_();
		// The fast writer is used only when the optimization option is on and it accepts this
		// builder. Otherwise the standard chain writes the same position, colour, UV, overlay,
		// light and normal, transformed by the same stack entry.
		if(ModeRenderOptimizations.fastBeastGeometry() && FastVertexWrites.accepts(builder)) {
			new FastVertexWrites().vertex(true, builder, positionMatrix, normalMatrix,
					(float) vertex.position.field_72450_a, (float) vertex.position.field_72448_b,
					(float) vertex.position.field_72449_c, red, green, blue, alpha, u, v,
					OverlayTexture.field_229196_a_, 0x00F000F0, (float) vertex.normal.field_72450_a,
					(float) vertex.normal.field_72448_b, (float) vertex.normal.field_72449_c);
			return;
		}
		builder.func_227888_a_(positionMatrix, (float) vertex.position.field_72450_a,
				(float) vertex.position.field_72448_b, (float) vertex.position.field_72449_c)
				.func_225586_a_(red, green, blue, alpha).func_225583_a_(u, v)
				.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(0x00F000F0)
				.func_227887_a_(normalMatrix, (float) vertex.normal.field_72450_a,
						(float) vertex.normal.field_72448_b, (float) vertex.normal.field_72449_c)
				.func_181675_d();
	}

	/**
	 * Frame at one ring: the centre, the tangent along the ear, and width and depth across it,
	 * with each direction normalized in frameAt.
	 */
	private static final class RingFrame {
		private final Vector3d center;
		private final Vector3d tangent;
		private final Vector3d width;
		private final Vector3d depth;

		private RingFrame(Vector3d center, Vector3d tangent, Vector3d width, Vector3d depth) {
			this.center = center;
			this.tangent = tangent;
			this.width = width;
			this.depth = depth;
		}
	}

	/**
	 * A point on the ear surface together with the normal used to shade it.
	 */
	private static final class EarVertex {
		private final Vector3d position;
		private final Vector3d normal;

		private EarVertex(Vector3d position, Vector3d normal) {
			this.position = position;
			this.normal = normal;
		}
	}
}
