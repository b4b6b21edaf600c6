/*
 * Draws a translucent, blocky humanoid spirit as stacked coloured boxes whose corners are bent by
 * SoulRemovalVisualMath.Deformation and then moved into the caller's frame through Coordinates.
 * render fades the whole figure by its age, builds one Draw per call, and feeds it a fixed list of
 * boxes in 1/32 units. Draw cuts each box into horizontal rings, caches every deformed corner, and
 * emits shaded quads into the BODY buffer. Later boxes are only drawn over earlier ones; nothing
 * is culled or merged.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;

public final class SoulRemovalSpiritMesh {
	/**
	 * Built once per class load and shared by every call; all boxes of every figure go into this
	 * one buffer.
	 */
	private static final RenderType BODY = SpiritRenderTypes.create();
	private SoulRemovalSpiritMesh() {}

	public static void render(MatrixStack stack, IRenderTypeBuffer buffers, Vector3d targetFeet, Vector3d hand,
			double width, double height, float age, int seed, Coordinates coordinates, boolean lowDetail) {
		// Below this alpha every vertex would be nearly transparent, so the figure is skipped
		// instead of building it.
		float alpha = SoulRemovalVisualMath.alpha(age);
		if (alpha <= 0.001F)
			return;
		// The last argument is the ring spacing in box units, so low detail means fewer, taller
		// slices: a 12-unit torso gives 3 slices at 4 but 2 at 8.
		Draw draw = new Draw(stack, buffers.getBuffer(BODY), targetFeet, hand, width, height, age, seed, coordinates, alpha,
				lowDetail ? 8 : 4);
		// Head, torso, two arms and two legs come first, then paler inner cores at low opacity,
		// then small dark, nearly opaque boxes sitting just in front of the head's +z face.
		draw.box(-4, 24, -4, 4, 32, 4, 0.43F, 207, 171, 255);
		draw.box(-4, 12, -2, 4, 24, 2, 0.35F, 185, 137, 246);
		draw.box(-8, 12, -2, -4, 24, 2, 0.37F, 198, 154, 252);
		draw.box(4, 12, -2, 8, 24, 2, 0.37F, 198, 154, 252);
		draw.box(-4.5, 0, -2, -0.5, 12, 2, 0.31F, 175, 122, 240);
		draw.box(0.5, 0, -2, 4.5, 12, 2, 0.31F, 175, 122, 240);
		draw.box(-3.3, 24.7, -3.3, 3.3, 31.3, 3.3, 0.10F, 239, 215, 255);
		draw.box(-3.2, 12.8, -1.2, 3.2, 23.2, 1.2, 0.10F, 231, 198, 255);
		draw.box(-3, 28.9, 3.68, -1, 30, 4.06, 0.86F, 35, 12, 58);
		draw.box(-2, 28.4, 3.68, -1, 28.9, 4.06, 0.86F, 35, 12, 58);
		draw.box(1, 29.1, 3.68, 3, 30, 4.06, 0.86F, 35, 12, 58);
		draw.box(1, 28.6, 3.68, 2, 29.1, 4.06, 0.86F, 35, 12, 58);
		draw.box(-1.45, 24.8, 3.72, 1.45, 28.25, 4.04, 0.25F, 222, 184, 255);
		draw.box(-1, 25.1, 3.78, 1, 28, 4.10, 0.91F, 39, 14, 64);
		draw.box(-0.5, 25.1, 4.11, 0.5, 25.5, 4.14, 0.23F, 216, 177, 252);
		draw.box(-4.04, 28.8, 2.5, -3, 29.6, 4.04, 0.39F, 64, 28, 98);
		draw.box(3, 28.8, 2.5, 4.04, 29.6, 4.04, 0.39F, 64, 28, 98);
		draw.box(-4.04, 26.1, 3.15, -3.85, 27.5, 4.04, 0.24F, 89, 40, 130);
		draw.box(3.85, 26.1, 3.15, 4.04, 27.5, 4.04, 0.24F, 89, 40, 130);
	}

	/**
	 * Turns a deformed world point into the space the pose matrix expects; the mesh calls it once
	 * per cached corner.
	 */
	public interface Coordinates { Vector3d local(Vector3d world); }

	/**
	 * Holds the state of one render call, so the pose, alpha and deformation stay fixed while all
	 * boxes are emitted.
	 */
	private static final class Draw {
		private final IVertexBuilder vertices;
		private final Matrix4f matrix;
		private final Matrix3f normal;
		private final float alpha;
		private final double segmentHeight;
		private final Coordinates coordinates;
		private final SoulRemovalVisualMath.Deformation deformation;
		/**
		 * Keyed by object identity, so a ring corner shared by neighbouring side quads is deformed
		 * once, while equal corners built by another box are mapped again.
		 */
		private final Map<Vector3d, Vector3d> mappedVertices = new IdentityHashMap<>();

		private Draw(MatrixStack stack, IVertexBuilder vertices, Vector3d feet, Vector3d hand, double width, double height,
				float age, int seed, Coordinates coordinates, float alpha, double segmentHeight) {
			this.vertices = vertices;
			// The pose and normal matrices are read once here, so pushes made on the stack after
			// construction do not move this figure.
			this.matrix = stack.func_227866_c_().func_227870_a_();
			this.normal = stack.func_227866_c_().func_227872_b_();
			this.coordinates = coordinates;
			this.alpha = alpha;
			this.segmentHeight = segmentHeight;
			this.deformation = new SoulRemovalVisualMath.Deformation(feet, hand, width, height, age, seed);
		}

		private Vector3d mapped(Vector3d point) {
			Vector3d result = mappedVertices.get(point);
			if (result == null) {
				result = coordinates.local(deformation.point(point));
				mappedVertices.put(point, result);
			}
			return result;
		}

		private void quad(Vector3d a, Vector3d b, Vector3d c, Vector3d d, float opacity, int r, int g, int bl) {
			Vector3d p = mapped(a), q = mapped(b), s = mapped(c), t = mapped(d);
			// The lighting normal comes from the deformed corners; if they collapse onto a line
			// the cross product vanishes and straight up is used instead.
			Vector3d n = q.func_178788_d(p).func_72431_c(s.func_178788_d(p));
			n = n.func_189985_c() < 1e-12 ? new Vector3d(0, 1, 0) : n.func_72432_b();
			// Shading instead uses the undeformed face, giving fixed tones: top 1.0, front and
			// back 0.96, sides and bottom 0.76, so 207 red on a side becomes 157.
			Vector3d face = b.func_178788_d(a).func_72431_c(c.func_178788_d(a)).func_72432_b();
			double shade = 0.76 + 0.20 * Math.abs(face.field_72449_c) + 0.24 * Math.max(0.0, face.field_72448_b);
			int red = (int) (r * shade), green = (int) (g * shade), blue = (int) (bl * shade);
			vertex(p, n, red, green, blue, opacity);
			vertex(q, n, red, green, blue, opacity);
			vertex(s, n, red, green, blue, opacity);
			vertex(t, n, red, green, blue, opacity);
		}

		private void vertex(Vector3d p, Vector3d n, int r, int g, int b, float opacity) {
			// Vertex alpha is the figure fade times the box opacity, clamped to 0..255: at full
			// fade, opacity 0.43 gives 109.
			vertices.func_227888_a_(matrix, (float) p.field_72450_a, (float) p.field_72448_b, (float) p.field_72449_c)
					.func_225586_a_(r, g, b, Math.max(0, Math.min(255, (int) (255 * alpha * opacity))))
					.func_225583_a_(0, 0).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(15728880)
					.func_227887_a_(normal, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c)
					.func_181675_d();
		}

		private void box(double x0, double y0, double z0, double x1, double y1, double z1, float opacity, int r, int g, int b) {
			// At least one slice, even for a flat box; a height of 1.1 with spacing 4 still gives
			// one.
			int segments = Math.max(1, (int) Math.ceil((y1 - y0) / segmentHeight));
			Vector3d[][] rings = new Vector3d[segments + 1][4];
			for (int i = 0; i <= segments; i++) {
				// Dividing by 32 makes the figure's full 32-unit height span local y 0 to 1, which
				// Deformation scales by the target height.
				double y = (y0 + (y1 - y0) * i / segments) / 32.0;
				rings[i][0] = new Vector3d(x0 / 32.0, y, z0 / 32.0);
				rings[i][1] = new Vector3d(x1 / 32.0, y, z0 / 32.0);
				rings[i][2] = new Vector3d(x1 / 32.0, y, z1 / 32.0);
				rings[i][3] = new Vector3d(x0 / 32.0, y, z1 / 32.0);
			}
			// The top cap lists its ring in reverse so both caps face outward: the bottom's unbent
			// normal points down, the top's up.
			quad(rings[0][0], rings[0][1], rings[0][2], rings[0][3], opacity, r, g, b);
			quad(rings[segments][0], rings[segments][3], rings[segments][2], rings[segments][1], opacity, r, g, b);
			// Side quads join consecutive rings with the same corner objects, so each interior
			// corner is looked up in the cache instead of remapped.
			for (int i = 0; i < segments; i++)
				for (int side = 0; side < 4; side++) {
					int next = (side + 1) % 4;
					quad(rings[i][side], rings[i + 1][side], rings[i + 1][next], rings[i][next], opacity, r, g, b);
				}
		}
	}

	/**
	 * Subclassed only so the protected RenderType factory can be reached.
	 */
	private static final class SpiritRenderTypes extends RenderType {
		private SpiritRenderTypes(String name, VertexFormat format, int mode, int size, boolean delegate, boolean sorting,
				Runnable setup, Runnable clear) {
			super(name, format, mode, size, delegate, sorting, setup, clear);
		}
		private static RenderType create() {
			// Mode 7 matches the four vertices each quad call emits; the true flag asks for
			// sorting so overlapping translucent boxes blend in order.
			return func_228633_a_("iceeramen_human_path_soul", DefaultVertexFormats.field_227849_i_, 7, 262144,
					false, true, RenderType.State.func_228694_a_().func_228724_a_(field_228523_o_).func_228726_a_(field_228515_g_)
					.func_228716_a_(field_228533_y_).func_228723_a_(field_228520_l_).func_228713_a_(field_228517_i_)
					.func_228714_a_(field_228491_A_).func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_)
					.func_228727_a_(field_228496_F_).func_228728_a_(false));
		}
	}
}
