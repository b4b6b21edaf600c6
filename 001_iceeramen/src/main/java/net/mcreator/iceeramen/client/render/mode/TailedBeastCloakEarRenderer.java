/*
 * Draws the two glowing ears of the cloak in head space from a pose sampled by
 * TailedBeastCloakEarPose. renderEarsAtHead checks the cloak renderer's visibility, snapshot and
 * intensity first. It then draws an optional outer shell with small blisters, followed by the
 * inner shell, all from one shared pose. Each ear is a stack of elliptical rings: frameAt builds
 * an orthonormal frame per ring, vertexAt places points and normals on the ellipse, and renderEar
 * stitches neighbouring rings into ten-sided quad bands sent through emit.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.mode.TailedBeastCloakEarPose.Ear;
import net.mcreator.iceeramen.client.render.mode.TailedBeastCloakEarPose.Pose;
import net.mcreator.iceeramen.client.render.mode.TailedBeastCloakEarPose.Ring;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class TailedBeastCloakEarRenderer {
	/**
	 * Scales both the outer ear radii and the outer alpha, so an outerAlpha of 0.3 becomes
	 * round(0.3 * 1.18 * 255) = 90.
	 */
	private static final float OUTER_EXPANSION = 1.18F;

	private TailedBeastCloakEarRenderer() {
	}

	public static void renderEarsAtHead(MatrixStack ms, IRenderTypeBuffer bufferSource, AbstractClientPlayerEntity player, float alpha, int packedLight) {
		if (!TailedBeastCloakRenderer.shouldRender(player))
			return;
		TailedBeastCloakVisualState.Snapshot snapshot = TailedBeastCloakVisualState.getRenderableSnapshot(player);
		float multiplier = TailedBeastCloakRenderer.renderIntensity(player, alpha);
		if (snapshot == null || multiplier <= 0.001F)
			return;
		// The pose is sampled once and reused by the outer shell, its cells and the inner shell,
		// so all three layers line up in the same frame.
		Pose pose = TailedBeastCloakEarPose.sample((double) player.field_70173_aa + alpha, snapshot.getSeed(), multiplier);
		if (TailedBeastCloakRenderer.shouldRenderOuterShell(player)) {
			int effectiveOuterAlpha = alpha(TailedBeastCloakRenderer.outerAlpha(player, alpha), OUTER_EXPANSION);
			IVertexBuilder outer = bufferSource.getBuffer(TailedBeastCloakRenderer.getOuterRenderType());
			renderPose(ms, outer, pose, OUTER_EXPANSION, color(1F), color(0.245F), color(0.095F), effectiveOuterAlpha);
			// Cells get about half the shell alpha, capped at 92; with a shell alpha of 90 that is
			// round(46.8) = 47.
			renderBoilingCells(ms, outer, pose, snapshot.getSeed(), (double) player.field_70173_aa + alpha, earCellCount(player),
					MathHelper.func_76125_a(Math.round(effectiveOuterAlpha * 0.52F), 0, 92));
		}
		// The inner shell uses its own alpha boost of 1.22 instead of OUTER_EXPANSION.
		int effectiveInnerAlpha = alpha(TailedBeastCloakRenderer.innerAlpha(player, alpha), 1.22F);
		IVertexBuilder inner = bufferSource.getBuffer(TailedBeastCloakRenderer.getInnerRenderType());
		renderPose(ms, inner, pose, 1F, color(0.8F), color(0.065F), color(0.11F), effectiveInnerAlpha);
	}

	/**
	 * Converts a 0..1 channel to 0..255 with rounding and limits, for example 0.245 gives
	 * round(62.475) = 62.
	 */
	private static int color(float unit) {
		return MathHelper.func_76125_a(Math.round(unit * 255F), 0, 255);
	}

	private static int alpha(float base, float multiplier) {
		return MathHelper.func_76125_a(Math.round(base * multiplier * 255F), 0, 255);
	}

	private static void renderPose(MatrixStack ms, IVertexBuilder consumer, Pose pose, float inflation, int r, int g, int b, int a) {
		// Draws only when the pose has exactly two ears; any other count, or a zero alpha, draws
		// nothing.
		if (a <= 0 || pose == null || pose.getEarCount() != 2)
			return;
		for (int index = 0; index < 2; index++) {
			renderEar(ms, consumer, pose.getEar(index), inflation, r, g, b, a);
		}
	}

	private static void renderBoilingCells(MatrixStack ms, IVertexBuilder consumer, Pose pose, long seed, double time, int count, int a) {
		if (count <= 0 || a <= 0)
			return;
		for (int earIndex = 0; earIndex < 2; earIndex++) {
			Ear ear = pose.getEar(earIndex);
			for (int index = 0; index < count; index++) {
				// Each cell's hash depends only on seed, ear and index, so a cell keeps its place
				// between frames and moves only through the small sine sway of the angle.
				long hash = mix64(seed + earIndex * 7146057691288625177L + index * (-7046029254386353131L));
				// Cells stay off the base ring and away from the tip: with 8 rings the span is 5,
				// so ringIndex falls in 1..5, and the cap of 6 is never reached.
				int ringSpan = Math.max(1, ear.getRingCount() - 3);
				int ringIndex = 1 + (int) Math.floor(unit(hash) * ringSpan);
				ringIndex = Math.min(ear.getRingCount() - 2, ringIndex);
				double angle = unit(mix64(hash + 31L)) * Math.PI * 2.0;
				double moveTime = time * 0.047 + unit(mix64(hash + 59L)) * 6.0;
				angle += Math.sin(moveTime) * 0.10;
				Ring ring = ear.getRing(ringIndex);
				RingFrame frame = frameAt(ear, ringIndex);
				// A radius factor of 1.195 sits just outside the 1.18 outer shell, so blisters
				// rest on top of its surface.
				EarVertex surface = vertexAt(frame, ring, angle, 1.1949999F);
				double radius = 0.014 + unit(mix64(hash + 83L)) * 0.012;
				renderBlister(ms, consumer, surface.position, surface.normal, radius, color(1F), Math.min(255, color(0.245F) + 22), color(0.095F), a);
			}
		}
	}

	private static void renderBlister(MatrixStack ms, IVertexBuilder consumer, Vector3d center, Vector3d normal, double radius, int r, int g, int b, int a) {
		// Chooses a helper axis not nearly parallel to the normal, so the cross product used for
		// the tangent never collapses to zero.
		Vector3d axis = Math.abs(normal.field_72448_b) < 0.92 ? new Vector3d(0, 1, 0) : new Vector3d(1, 0, 0);
		Vector3d tangent = normal.func_72431_c(axis).func_72432_b();
		Vector3d bitangent = tangent.func_72431_c(normal).func_72432_b();
		EarVertex apex = new EarVertex(center.func_178787_e(normal.func_186678_a(radius * 0.58)), normal);
		int sides = 6;
		for (int index = 0; index < sides; index++) {
			double angle0 = Math.PI * 2.0 * index / sides;
			double angle1 = Math.PI * 2.0 * (index + 1) / sides;
			Vector3d pos0 = center.func_178787_e(tangent.func_186678_a(Math.cos(angle0) * radius)).func_178787_e(bitangent.func_186678_a(Math.sin(angle0) * radius));
			Vector3d pos1 = center.func_178787_e(tangent.func_186678_a(Math.cos(angle1) * radius)).func_178787_e(bitangent.func_186678_a(Math.sin(angle1) * radius));
			EarVertex left = new EarVertex(pos0, pos0.func_178788_d(center).func_178787_e(normal.func_186678_a(radius)).func_72432_b());
			EarVertex right = new EarVertex(pos1, pos1.func_178788_d(center).func_178787_e(normal.func_186678_a(radius)).func_72432_b());
			// Each of the six fan triangles is sent as four vertices with the apex repeated, so it
			// fills a four-vertex group.
			emit(ms, consumer, apex, 0.5F, 0F, r, g, b, a);
			emit(ms, consumer, left, 0F, 1F, r, g, b, a);
			emit(ms, consumer, right, 1F, 1F, r, g, b, a);
			emit(ms, consumer, apex, 0.5F, 0F, r, g, b, a);
		}
	}

	/**
	 * Squared distance avoids a square root: within 24 blocks (576) each ear gets 2 cells, within
	 * 48 (2304) 1, beyond that none; with no camera or player the distance counts as 0.
	 */
	private static int earCellCount(AbstractClientPlayerEntity player) {
		Minecraft minecraft = Minecraft.func_71410_x();
		Entity camera = minecraft == null ? null : minecraft.func_175606_aa();
		double distanceSq = camera == null || player == null ? 0.0 : camera.func_70068_e(player);
		if (distanceSq <= 576.0)
			return 2;
		return distanceSq <= 2304.0 ? 1 : 0;
	}

	private static void renderEar(MatrixStack ms, IVertexBuilder consumer, Ear ear, float inflation, int r, int g, int b, int a) {
		// An ear with N rings yields N - 1 bands of 10 quads each.
		for (int ringIndex = 0; ringIndex < ear.getRingCount() - 1; ringIndex++) {
			RingFrame lower = frameAt(ear, ringIndex);
			RingFrame upper = frameAt(ear, ringIndex + 1);
			Ring lowerRing = ear.getRing(ringIndex);
			Ring upperRing = ear.getRing(ringIndex + 1);
			for (int side = 0; side < 10; side++) {
				double angle0 = Math.PI * 2.0 * side / 10.0;
				double angle1 = Math.PI * 2.0 * (side + 1) / 10.0;
				EarVertex lower0 = vertexAt(lower, lowerRing, angle0, inflation);
				EarVertex lower1 = vertexAt(lower, lowerRing, angle1, inflation);
				EarVertex upper1 = vertexAt(upper, upperRing, angle1, inflation);
				EarVertex upper0 = vertexAt(upper, upperRing, angle0, inflation);
				float u0 = side / 10.0F;
				float u1 = (side + 1) / 10.0F;
				// v runs from 0 at the base ring to 1 at the last ring, and u wraps once around
				// the ring.
				float v0 = ringIndex / (float) (ear.getRingCount() - 1);
				float v1 = (ringIndex + 1) / (float) (ear.getRingCount() - 1);

				// Vertices go lower0, upper0, upper1, lower1, so every quad in the band has the
				// same winding.
				emit(ms, consumer, lower0, u0, v0, r, g, b, a);
				emit(ms, consumer, upper0, u0, v1, r, g, b, a);
				emit(ms, consumer, upper1, u1, v1, r, g, b, a);
				emit(ms, consumer, lower1, u1, v0, r, g, b, a);
			}
		}
	}

	private static RingFrame frameAt(Ear ear, int index) {
		Ring ring = ear.getRing(index);
		// The tangent is a central difference between neighbouring ring centres; at either end the
		// index is held at the ring itself, which gives a one-sided difference.
		Ring previous = ear.getRing(Math.max(0, index - 1));
		Ring next = ear.getRing(Math.min(ear.getRingCount() - 1, index + 1));
		Vector3d center = center(ring);
		Vector3d tangent = center(next).func_178788_d(center(previous));
		// Coincident centres, or a single ring, give no direction, so the tangent falls back to
		// straight down.
		if (tangent.func_189985_c() < 1.0E-10) {
			tangent = new Vector3d(0, -1, 0);
		} else {
			tangent = tangent.func_72432_b();
		}
		// Removes from the X axis its component along the tangent, leaving a width axis
		// perpendicular to it; when the tangent is parallel to X, Z is used instead.
		Vector3d width = new Vector3d(1, 0, 0).func_178788_d(tangent.func_186678_a(tangent.field_72450_a));
		if (width.func_189985_c() < 1.0E-10)
			width = new Vector3d(0, 0, 1);
		width = width.func_72432_b();
		// Depth completes a right-handed frame with the tangent and width axes.
		Vector3d depth = tangent.func_72431_c(width).func_72432_b();
		return new RingFrame(center, tangent, width, depth);
	}

	private static EarVertex vertexAt(RingFrame frame, Ring ring, double angle, float inflation) {
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		double widthRadius = ring.getWidthRadius() * inflation;
		double depthRadius = ring.getDepthRadius() * inflation;
		Vector3d position = frame.center.func_178787_e(frame.width.func_186678_a(cos * widthRadius)).func_178787_e(frame.depth.func_186678_a(sin * depthRadius));

		// Ellipse normal; degenerate rings fall back to the ring axis
		Vector3d normal;
		if (widthRadius <= 1.0E-8 || depthRadius <= 1.0E-8) {
			normal = frame.tangent;
		} else {
			// Normal is the gradient of the ellipse: at angle 0 with radii 0.1 and 0.05 it points
			// along width; at 90 degrees it points along depth.
			normal = frame.width.func_186678_a(cos / widthRadius).func_178787_e(frame.depth.func_186678_a(sin / depthRadius)).func_72432_b();
		}
		return new EarVertex(position, normal);
	}

	private static Vector3d center(Ring ring) {
		return new Vector3d(ring.getCenterX(), ring.getCenterY(), ring.getCenterZ());
	}

	// Maps the top 53 bits of a hash to [0, 1)
	private static double unit(long hash) {
		return (hash >>> 11) * (1.0 / (1L << 53));
	}

	// 64-bit hash finalizer
	private static long mix64(long value) {
		value ^= value >>> 30;
		value *= -4658895280553007687L;
		value ^= value >>> 27;
		value *= -7723592293110705685L;
		return value ^ (value >>> 31);
	}

	private static void emit(MatrixStack ms, IVertexBuilder consumer, EarVertex vertex, float u, float v, int r, int g, int b, int a) {
		// Reads the current top matrix entry on every vertex, so transforms pushed by the caller
		// apply; positions go through the 4x4 matrix and normals through the 3x3 one.
		MatrixStack.Entry last = ms.func_227866_c_();
		Matrix4f matrix = last.func_227870_a_();
		Matrix3f normalMatrix = last.func_227872_b_();
		consumer.func_227888_a_(matrix, (float) vertex.position.field_72450_a, (float) vertex.position.field_72448_b, (float) vertex.position.field_72449_c).func_225586_a_(r, g, b, a)
				.func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(15728880).func_227887_a_(normalMatrix, (float) vertex.normal.field_72450_a,
						(float) vertex.normal.field_72448_b, (float) vertex.normal.field_72449_c)
				.func_181675_d();
	}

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

	private static final class EarVertex {
		private final Vector3d position;
		private final Vector3d normal;

		private EarVertex(Vector3d position, Vector3d normal) {
			this.position = position;
			this.normal = normal;
		}
	}
}
