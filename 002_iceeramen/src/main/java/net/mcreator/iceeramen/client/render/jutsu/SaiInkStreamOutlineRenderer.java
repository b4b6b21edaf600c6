/*
 * Draws a quadratic Bezier ink stream as a flat ribbon that faces the viewer. It samples the curve
 * 25 times, turns each sample into a cross-section, and joins neighbouring sections with three
 * quads: a dark core band between two bright outer bands. The pose matrix maps points into view
 * space, where the side direction is chosen, and its inverse brings that direction back to model
 * space. While sampling, it also tracks the nearest sample in front of the camera and the
 * on-screen length of the stream, and adds a rimmed disc when that length is short next to the
 * nearest radius.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class SaiInkStreamOutlineRenderer {
	/**
	 * Built once and shared by every call; vertices use a fixed UV of 0.5, so only the centre
	 * texel of this texture is read.
	 */
	private static final RenderType INK = SaiInkRenderTypes.cutout(new ResourceLocation(
			"iceeramen", "textures/jutsu/dust_release_longcube_white.png"));

	private SaiInkStreamOutlineRenderer() {
	}

	public static void render(MatrixStack pose, IRenderTypeBuffer source, int packedLight, Vector3d start,
			Vector3d control, Vector3d end, float radius, float fade) {
		// The check on radius and fade rejects tiny, NaN or infinite values; the distance check
		// rejects start and end closer than 0.001 (squared 1e-6).
		if (radius < 0.0001F || !Float.isFinite(radius) || !Float.isFinite(fade) || start.func_72436_e(end) < 1.0e-6)
			return;
		Matrix4f model = pose.func_227866_c_().func_227870_a_();
		// The pose matrix is copied here and inverted in place on the next line; a singular matrix
		// ends the draw, since model-space side directions come from this inverse.
		Matrix4f inverse = model.func_226601_d_();
		if (!inverse.func_226600_c_()) return;
		Draw draw = new Draw(pose, source.getBuffer(INK), packedLight);
		SaiInkStreamOutlineMath.Section previous = null;
		Vector3d previousNormal = null, nearPoint = null;
		double nearRadius = 0, projectedLength = 0;
		Vector3d previousProjected = null;
		// 24 segments give 25 samples, at fractions 0, 1/24, ... 1.
		int samples = 24;
		for (int sample = 0; sample <= samples; sample++) {
			double fraction = sample / (double) samples;
			double oneMinus = 1.0 - fraction;
			// Point and tangent on the quadratic Bezier curve start-control-end
			Vector3d model0 = start.func_186678_a(oneMinus * oneMinus).func_178787_e(
					control.func_186678_a(2.0 * oneMinus * fraction)).func_178787_e(
					end.func_186678_a(fraction * fraction));
			// This is half the curve's derivative; only its direction is used.
			Vector3d tangent = control.func_178788_d(start).func_186678_a(oneMinus).func_178787_e(
					end.func_178788_d(control).func_186678_a(fraction));
			// A w of 1 applies the translation to points, while a w of 0 transforms directions
			// without it.
			Vector3d projected = transform(model, model0, 1.0F);
			// The previous sample's side direction is passed on; it is null for the first sample.
			Vector3d normal = SaiInkStreamOutlineMath.viewSide(projected,
					transform(model, tangent, 0.0F), previousNormal);
			// Falls back to +X when the side direction cannot be made unit length.
			Vector3d modelNormal = SaiInkStreamOutlineMath.unit(transform(inverse, normal, 0.0F),
					new Vector3d(1.0, 0.0, 0.0));
			double radius0 = SaiInkStreamOutlineMath.coreRadius(radius, fade, fraction);
			SaiInkStreamOutlineMath.Section current = SaiInkStreamOutlineMath.section(model0, modelNormal, radius0);
			// The first sample only seeds previous, so 24 segments produce 72 quads.
			if (previous != null) {
				draw.quad(previous.outerLeft, previous.coreLeft, current.coreLeft, current.outerLeft, 255);
				draw.quad(previous.coreLeft, previous.coreRight, current.coreRight, current.coreLeft, 0);
				draw.quad(previous.coreRight, previous.outerRight, current.outerRight, current.coreRight, 255);
			}
			// In view space the camera looks down -z, so only samples more than 0.05 in front are
			// counted; this also keeps the divisions below away from a zero depth.
			if (projected.field_72449_c < -0.05) {
				// The nearest sample is the one with the largest (least negative) z.
				if (nearPoint == null || projected.field_72449_c > nearPoint.field_72449_c) {
					nearPoint = projected;
					nearRadius = Math.sqrt(transform(model, modelNormal.func_186678_a(radius0), 0.0F)
							.func_189985_c());
				}
				// Accumulate the on-screen length of the stream after perspective division
				if (previousProjected != null && previousProjected.field_72449_c < -0.05)
					projectedLength += Math.sqrt(square((projected.field_72450_a / projected.field_72449_c)
							- (previousProjected.field_72450_a / previousProjected.field_72449_c))
							+ square((projected.field_72448_b / projected.field_72449_c)
							- (previousProjected.field_72448_b / previousProjected.field_72449_c)));
			}
			previous = current;
			previousNormal = normal;
			previousProjected = projected;
		}
		// Viewed almost end-on the strip collapses, so draw a disc instead
		if (nearPoint != null && projectedLength < nearRadius / -nearPoint.field_72449_c * 0.35)
			renderEndOn(draw, inverse, nearPoint, nearRadius);
	}

	private static void renderEndOn(Draw draw, Matrix4f inverse, Vector3d center, double radius) {
		int sides = 16;
		// The disc is built in view space at the nearest point, so it faces the camera. Each
		// vertex is then mapped back through the inverse, because the builder applies the pose
		// matrix again.
		Vector3d modelCenter = transform(inverse, center, 1.0F);
		for (int side = 0; side < sides; side++) {
			// Each of the 16 wedges spans 2π/16.
			double angle0 = side * Math.PI / (sides / 2.0), angle1 = (side + 1) * Math.PI / (sides / 2.0);
			Vector3d v0 = transform(inverse, center.func_72441_c(Math.cos(angle0) * radius,
					Math.sin(angle0) * radius, 0.0), 1.0F);
			Vector3d v1 = transform(inverse, center.func_72441_c(Math.cos(angle1) * radius,
					Math.sin(angle1) * radius, 0.0), 1.0F);
			Vector3d o0 = transform(inverse, center.func_72441_c(Math.cos(angle0) * radius * 1.26,
					Math.sin(angle0) * radius * 1.26, 0.0), 1.0F);
			Vector3d o1 = transform(inverse, center.func_72441_c(Math.cos(angle1) * radius * 1.26,
					Math.sin(angle1) * radius * 1.26, 0.0), 1.0F);
			// Repeating the centre turns this quad into a dark triangle of the inner fan.
			draw.quad(modelCenter, v0, v1, modelCenter, 0);
			// The bright rim ring runs from the disc radius out to 1.26 times that radius.
			draw.quad(v0, o0, o1, v1, 255);
		}
	}

	private static Vector3d transform(Matrix4f matrix, Vector3d point, float w) {
		Vector4f v = new Vector4f((float) point.field_72450_a, (float) point.field_72448_b,
				(float) point.field_72449_c, w);
		v.func_229372_a_(matrix);
		return new Vector3d(v.func_195910_a(), v.func_195913_b(), v.func_195914_c());
	}

	private static double square(double value) {
		return value * value;
	}

	private static final class Draw {
		private final IVertexBuilder builder;
		private final Matrix4f matrix;
		private final Matrix3f normal;
		private final int light;

		/**
		 * Captures the pose matrices once at construction, so quads take model coordinates and
		 * every vertex uses the same transform.
		 */
		private Draw(MatrixStack pose, IVertexBuilder builder, int light) {
			this.builder = builder;
			this.matrix = pose.func_227866_c_().func_227870_a_();
			this.normal = pose.func_227866_c_().func_227872_b_();
			this.light = light;
		}

		private void quad(Vector3d a, Vector3d b, Vector3d c, Vector3d d, int color) {
			vertex(a, color);
			vertex(b, color);
			vertex(c, color);
			vertex(d, color);
		}

		private void vertex(Vector3d point, int color) {
			// Colour is grey level by grey level with alpha 255, the overlay is the default one,
			// and the normal is fixed at +Z.
			builder.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b,
							(float) point.field_72449_c).func_225586_a_(color, color, color, 255)
					.func_225583_a_(0.5F, 0.5F).func_227891_b_(OverlayTexture.field_229196_a_)
					.func_227886_a_(light).func_227887_a_(normal, 0F, 0F, 1F).func_181675_d();
		}
	}
}
