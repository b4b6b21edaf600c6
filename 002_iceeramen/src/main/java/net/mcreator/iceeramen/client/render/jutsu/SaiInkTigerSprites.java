/*
 * Draws an ink tiger from sprite atlases, one per view. The head is a single quad, and the
 * anchored path also draws a body strip warped from the tail anchor to the neck. A static block
 * precomputes, for each of 4 views and 4 frames, 49 body rows of centre U and atlas V plus two
 * edge U values, so rendering only indexes tables. A SaiLionViewState picks the view and the
 * mirroring, and it also keys a reusable warp workspace that release and clear drop. A Frame
 * gathers the camera basis, position and orientation once, so it can be shared across several
 * anchored renders.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Quaternion;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class SaiInkTigerSprites {
	/**
	 * The index in this array is the view number returned by view.view().
	 */
	private static final RenderType[] TYPES = {type("front"), type("quarter"), type("side"), type("rear_quarter")};
	/**
	 * Weak keys let a workspace go away once its view state is no longer referenced elsewhere.
	 */
	private static final Map<SaiLionViewState, SaiInkTigerWarpMath.Workspace> WORKSPACES =
			new WeakHashMap<>();
	/**
	 * These tables are indexed [view][frame][row]; 49 rows bound 48 body strips.
	 */
	private static final double[][][] CENTERS = new double[4][4][49];
	private static final float[][][] BODY_V = new float[4][4][49];
	private static final float[][][] BODY_U = new float[4][4][2];

	static {
		for (int view = 0; view < 4; view++)
			for (int frame = 0; frame < 4; frame++) {
				for (int side = 0; side < 2; side++) BODY_U[view][frame][side] =
						(float) SaiTigerSpriteFrames.atlasU(view, frame, side);
				for (int next = 0; next <= 48; next++) {
					double ratio = next / 48.0;
					CENTERS[view][frame][next] = SaiTigerSpriteFrames.bodyCenterU(view, frame, ratio);
					BODY_V[view][frame][next] = (float) SaiTigerSpriteFrames.atlasV(view, frame,
							SaiInkTigerWarpMath.bodyV(SaiTigerSpriteFrames.rootV(view, frame),
									SaiTigerSpriteFrames.neckV(view, frame), ratio));
				}
			}
	}

	/**
	 * Gives each atlas render type its own 65536-byte buffer in the caller's fixed-buffer map.
	 */
	public static void addFixedBuffers(Map<RenderType, BufferBuilder> buffers) {
		for (RenderType type : TYPES) buffers.put(type, new BufferBuilder(65536));
	}

	public static void clear() {
		WORKSPACES.clear();
	}

	public static void release(SaiLionViewState view) {
		WORKSPACES.remove(view);
	}

	private SaiInkTigerSprites() {
	}

	private static RenderType type(String view) {
		return SaiInkRenderTypes.cutout(new ResourceLocation("iceeramen", "textures/jutsu/sai/tiger_" + view
				+ "_atlas.png"));
	}

	public static void render(MatrixStack pose, IRenderTypeBuffer source, Vector3d start, Vector3d end,
			Vector3d outward, float time, float progress, int seed, int packedLight, SaiLionViewState view) {
		// Progress scales the sprite size; below 0.001 nothing is drawn.
		if (progress < 0.001F) return;
		// The view is chosen from the camera offset relative to end, but the head is placed at
		// start, and this path draws no body.
		select(view, outward, end);
		Basis basis = new Basis(pose);
		head(pose, source.getBuffer(TYPES[view.view()]), start, basis, view.view(),
				SaiInkFlushVisualMath.tigerFrame(time, seed), view.mirrored(), progress, packedLight);
	}

	public static void renderAnchored(MatrixStack pose, IRenderTypeBuffer source,
			Vector3d localTailAnchor, Vector3d localTailEnd, Vector3d tailAnchor,
			Vector3d headCenter, Vector3d outward, float time, float progress, int seed, int packedLight,
			SaiLionViewState view, @javax.annotation.Nullable Vector3d localCamera) {
		renderAnchored(pose, source, localTailAnchor, localTailEnd, tailAnchor, headCenter, outward,
				time, progress, seed, packedLight, view, localCamera, new Frame(pose));
	}

	public static void renderAnchored(MatrixStack pose, IRenderTypeBuffer source,
			Vector3d localTailAnchor, Vector3d localTailEnd, Vector3d tailAnchor,
			Vector3d headCenter, Vector3d outward, float time, float progress, int seed, int packedLight,
			SaiLionViewState view, @javax.annotation.Nullable Vector3d localCamera, Frame frame) {
		if (progress < 0.001F) return;
		// Only the horizontal (x, z) parts of the camera offset and of outward reach the view
		// state.
		Vector3d camera = frame.camera.func_178788_d(headCenter);
		view.update(outward.field_72450_a, outward.field_72449_c, camera.field_72450_a, camera.field_72449_c);
		int spriteView = view.view();
		int spriteFrame = SaiInkFlushVisualMath.tigerFrame(time, seed);
		boolean mirror = view.mirrored();
		Basis basis = frame.basis;
		Vector3d cameraPosition = frame.camera;
		IVertexBuilder buffer = source.getBuffer(TYPES[spriteView]);
		Quaternion edgeOrientation = frame.inverse, edgeFlip = frame.flip;
		SaiInkVertexWriter writer = new SaiInkVertexWriter(pose, buffer, packedLight, 0F, 0F, 1F);
		// The head sits 0.006 along the basis normal, which is built from the inverse pose and
		// points back toward the viewer.
		Vector3d renderCenter = localTailEnd.func_178787_e(basis.normal.func_186678_a(0.006));
		boolean renderHead = true;
		if (localCamera != null) {
			// Skip the head when it sits too close in front of the first-person camera
			Vector3d eye = headCenter.func_178787_e(renderCenter.func_178788_d(localTailEnd));
			Vector3d cameraView = SaiFirstPersonLionLayout.worldOffsetToView(
					eye.func_178788_d(Minecraft.func_71410_x().func_175598_ae().field_217783_c.func_216785_c()),
					Minecraft.func_71410_x().func_175598_ae().func_229098_b_());
			renderHead = -cameraView.field_72449_c > 0.25;
		}
		// Worked example: progress 0.5, a height scale of 2 and an aspect of 1.5 give a height of
		// 1 and a width of 1.5.
		double scaledHeight = progress * SaiTigerSpriteFrames.frameHeightScale(spriteView, spriteFrame);
		double width = scaledHeight * SaiTigerSpriteFrames.aspect(spriteView, spriteFrame);
		// Negating right mirrors the sprite geometry, while the UVs stay unchanged.
		Vector3d right = basis.right.func_186678_a(mirror ? -1.0 : 1.0);
		// Moves from the pivot to the sprite's neck point. V grows downward, so the up offset is
		// pivotV minus neckV.
		Vector3d neck = renderCenter.func_178787_e(right.func_186678_a(
				(SaiTigerSpriteFrames.neckU(spriteView, spriteFrame)
				- SaiTigerSpriteFrames.pivotU(spriteView, spriteFrame)) * width)).func_178787_e(
				basis.up.func_186678_a((SaiTigerSpriteFrames.pivotV(spriteView, spriteFrame)
				- SaiTigerSpriteFrames.neckV(spriteView, spriteFrame)) * scaledHeight));
		// One workspace is kept per view state and reused each frame, so the row and edge arrays
		// are not reallocated.
		SaiInkTigerWarpMath.Workspace workspace = WORKSPACES.computeIfAbsent(view, ignored ->
				new SaiInkTigerWarpMath.Workspace());
		// From its use below, each row holds 7 doubles: a position (0-2), a side direction (3-5)
		// and a width scale (6).
		SaiInkTigerWarpMath.sectionsInto(localTailAnchor, neck, basis.normal, right, workspace);
		double[] rows = workspace.rows, edges = workspace.edges;
		for (int next = 0; next <= 48; next++) {
			int row = next * 7;
			double u = CENTERS[spriteView][spriteFrame][next], clip = 1.0;
			// In first person, each row is moved from local to world space via the tail anchor and
			// made relative to the camera. It is then rotated by the inverse camera orientation
			// and a 180° turn about Y. Its depth, the local camera's x and y, and the row's
			// half-width give a visibility factor.
			if (localCamera != null) {
				frame.projected.func_195911_a(
						(float) (tailAnchor.field_72450_a + (rows[row] - localTailAnchor.field_72450_a)
						- cameraPosition.field_72450_a),
						(float) (tailAnchor.field_72448_b + (rows[row + 1] - localTailAnchor.field_72448_b)
						- cameraPosition.field_72448_b),
						(float) (tailAnchor.field_72449_c + (rows[row + 2] - localTailAnchor.field_72449_c)
						- cameraPosition.field_72449_c), 1F);
				frame.projected.func_195912_a(edgeOrientation);
				frame.projected.func_195912_a(edgeFlip);
				double halfWidth = width * SaiTigerSpriteFrames.torsoHalfU(spriteView, spriteFrame)
						* rows[row + 6];
				clip = SaiInkTigerWarpMath.sectionVisibility(-frame.projected.func_195914_c(),
						localCamera.field_72450_a, localCamera.field_72448_b, halfWidth);
			}
			for (int side = 0; side < 2; side++) {
				// The clip value is clamped to 0..1 and narrows the row toward its centre line.
				// Side minus u puts the edges at -u and 1-u widths; for example u = 0.4, width 2
				// and scale 1 give offsets -0.8 and 1.2.
				double offset = (side - u) * width * rows[row + 6] * Math.max(0.0, Math.min(1.0, clip));
				// Each row takes 6 doubles in edges: the left xyz, then the right xyz.
				int v = next * 6 + side * 3;
				for (int axis = 0; axis < 3; axis++) edges[v + axis] = rows[row + axis]
						+ rows[row + 3 + axis] * offset;
			}
		}
		// Each strip writes a quad as left and right of this row, then right and left of the next,
		// so the winding is the same for every strip.
		for (int strip = 0; strip < 48; strip++) {
			packedVertex(writer, edges, strip * 6, BODY_U[spriteView][spriteFrame][0],
					BODY_V[spriteView][spriteFrame][strip]);
			packedVertex(writer, edges, strip * 6 + 3, BODY_U[spriteView][spriteFrame][1],
					BODY_V[spriteView][spriteFrame][strip]);
			packedVertex(writer, edges, (strip + 1) * 6 + 3, BODY_U[spriteView][spriteFrame][1],
					BODY_V[spriteView][spriteFrame][strip + 1]);
			packedVertex(writer, edges, (strip + 1) * 6, BODY_U[spriteView][spriteFrame][0],
					BODY_V[spriteView][spriteFrame][strip + 1]);
		}
		// The head goes into the same buffer after the body.
		if (renderHead) head(pose, buffer, renderCenter, basis, spriteView, spriteFrame, mirror, progress,
				packedLight);
	}

	private static void packedVertex(SaiInkVertexWriter writer, double[] edges, int v, float u, float vPos) {
		writer.vertex(edges[v], edges[v + 1], edges[v + 2], 255, 255, 255, u, vPos);
	}

	public static final class Frame {
		private final Basis basis;
		private final Vector3d camera;
		private final Quaternion inverse, flip;
		private final Vector4f projected = new Vector4f(0F, 0F, 0F, 1F);

		public Frame(MatrixStack pose) {
			this.basis = new Basis(pose);
			this.camera = Minecraft.func_71410_x().func_175598_ae().field_217783_c.func_216785_c();
			// The camera orientation is conjugated (inverted for a unit quaternion), and flip is a
			// 180° turn about +Y; the anchored loop applies both in that order.
			this.inverse = new Quaternion(Minecraft.func_71410_x().func_175598_ae().func_229098_b_());
			this.inverse.func_195892_e();
			this.flip = Vector3f.field_229181_d_.func_229187_a_(180F);
		}
	}

	private static void select(SaiLionViewState view, Vector3d outward, Vector3d end) {
		Vector3d camera = Minecraft.func_71410_x().func_175598_ae().field_217783_c.func_216785_c()
				.func_178788_d(end);
		view.update(outward.field_72450_a, outward.field_72449_c, camera.field_72450_a,
				camera.field_72449_c);
	}

	private static void head(MatrixStack pose, IVertexBuilder buffer, Vector3d end, Basis basis,
			int view, int frame, boolean mirror, float progress, int light) {
		double neckV = SaiTigerSpriteFrames.neckV(view, frame),
				scaledHeight = progress * SaiTigerSpriteFrames.frameHeightScale(view, frame);
		// The head quad covers the full sprite width and runs from the top down to the neck V.
		double[][] corners = {{0, 0}, {1, 0}, {1, neckV}, {0, neckV}};
		for (double[] corner : corners) {
			// Corner offsets are measured from the pivot and scaled by height and aspect; the
			// mirror sign flips only the horizontal offset.
			Vector3d point = end.func_178787_e(basis.right.func_186678_a((corner[0]
					- SaiTigerSpriteFrames.pivotU(view, frame)) * scaledHeight
					* SaiTigerSpriteFrames.aspect(view, frame) * (mirror ? -1 : 1))).func_178787_e(
					basis.up.func_186678_a((SaiTigerSpriteFrames.pivotV(view, frame) - corner[1])
					* scaledHeight));
			vertex(buffer, pose.func_227866_c_().func_227870_a_(), pose.func_227866_c_().func_227872_b_(),
					point, view, frame, corner[0], corner[1], light);
		}
	}

	private static void vertex(IVertexBuilder buffer, Matrix4f matrix, Matrix3f normal, Vector3d point,
			int view, int frame, double u, double v, int light) {
		// Frame-local u and v are mapped into the view's atlas for this frame.
		buffer.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b, (float) point.field_72449_c)
				.func_225586_a_(255, 255, 255, 255)
				.func_225583_a_((float) SaiTigerSpriteFrames.atlasU(view, frame, u),
						(float) SaiTigerSpriteFrames.atlasV(view, frame, v))
				.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(light)
				.func_227887_a_(normal, 0F, 0F, 1F).func_181675_d();
	}

	/**
	 * Right and up are the screen axes carried back into model space, and normal is their cross
	 * product. If the pose cannot be inverted, the raw X and Y axes are used instead.
	 */
	private static final class Basis {
		final Vector3d right, up, normal;

		Basis(MatrixStack pose) {
			Matrix4f inverse = pose.func_227866_c_().func_227870_a_().func_226601_d_();
			Vector4f rightVec = new Vector4f(1F, 0F, 0F, 0F), upVec = new Vector4f(0F, 1F, 0F, 0F);
			if (inverse.func_226600_c_()) {
				rightVec.func_229372_a_(inverse);
				upVec.func_229372_a_(inverse);
			}
			this.right = new Vector3d(rightVec.func_195910_a(), rightVec.func_195913_b(),
					rightVec.func_195914_c()).func_72432_b();
			this.up = new Vector3d(upVec.func_195910_a(), upVec.func_195913_b(),
					upVec.func_195914_c()).func_72432_b();
			this.normal = right.func_72431_c(up).func_72432_b();
		}
	}
}
