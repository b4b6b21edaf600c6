/*
 * Builds a low-poly dragon head once, in the static initialiser, as flat vertex lists, then
 * streams it into a caller's vertex buffer. Each face is stored as four vertices with one shared
 * normal and a baked colour; triangles repeat a vertex. Shells are lofted between six-point
 * cross-section rings, horns and spikes are four-sided pyramids, and single quads form the flat
 * scales. render scales the whole mesh uniformly and always emits BODY, adding DETAIL only on
 * request.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Procedural dragon head mesh drawn at the end of each Gedo Mazo chain.
 *  BODY is always drawn; DETAIL only when the camera is near. */
@OnlyIn(Dist.CLIENT)
public final class GedoDragonHeadMesh {
    // {x, y, z, normalX, normalY, normalZ, r, g, b}
    private static final List<float[]> BODY = new ArrayList<>();
    /**
     * BODY ends up with 84 faces (42 and 30 from the two shells, 12 from three horns) and DETAIL
     * with 68 (34 per side).
     */
    private static final List<float[]> DETAIL = new ArrayList<>();
    static {
        // Each profile row is {z, half-width, top y, bottom y}, and consecutive rows are joined
        // into a ring of six faces.
        shell(BODY, new double[][]{
                {-1.30, .50, .45, -.40}, {-.65, .82, .65, -.38}, {0, .70, .45, -.12},
                {.70, .48, .25, -.09}, {1.50, .24, .06, -.14}, {2.10, .025, -.10, -.15}
        }, .88f, .84f, 1f);
        shell(BODY, new double[][]{
                {-.80, .54, -.30, -.65}, {0, .57, -.32, -.58}, {.90, .34, -.30, -.45},
                {1.85, .03, -.18, -.25}
        }, .73f, .68f, .88f);
        for (int side : new int[]{-1, 1}) {
            // tapered bone horn
            horn(BODY, new Vector3d(side * .60, .40, -.65), new Vector3d(side * 1.00, 1.05, -1.90), .23d, .88f, .84f, 1f);
            // parallel ribs and dark frontal scales
            for (int i = 0; i < 3; i++) {
                horn(DETAIL, new Vector3d(side * (.67 - i * .05), .14, -.10 - i * .36),
                        new Vector3d(side * (.98 - i * .08), .24, -.65 - i * .36), .12d, .85f, .80f, .98f);
            }
            quad(DETAIL, new Vector3d(side * .79, .31, -.57), new Vector3d(side * .71, .32, -.03),
                    new Vector3d(side * .73, .08, -.15), new Vector3d(side * .81, .07, -.49), .14f, .06f, .24f);
            quad(DETAIL, new Vector3d(side * .795, .23, -.47), new Vector3d(side * .735, .25, -.13),
                    new Vector3d(side * .75, .13, -.20), new Vector3d(side * .80, .13, -.40), .72f, .20f, 1f);
            // row of small downward spikes
            for (int i = 0; i < 5; i++) {
                double z = .12 + i * .29;
                double x = side * (.58 - i * .075);
                horn(DETAIL, new Vector3d(x, -.12, z), new Vector3d(x * .92, -.38, z + .1), .09d, .95f, .91f, 1f);
            }
        }
        horn(BODY, new Vector3d(0, .51, -.50), new Vector3d(0, .92, -1.50), .23d, .97f, .93f, 1f);
    }
    private GedoDragonHeadMesh() {}

    /**
     * Places six points around a cross-section at depth z: a top pair at ±0.65w, sides at ±w set
     * 0.08 above mid height, and a bottom pair at ±0.8w. For {0, .70, .45, −.12} the mid height is
     * 0.165, so the sides sit at y 0.245.
     */
    private static Vector3d[] ring(double[] p) {
        double z = p[0], w = p[1], top = p[2], bottom = p[3], mid = (top + bottom) * .5;
        return new Vector3d[]{ new Vector3d(-w * .65, top, z), new Vector3d(w * .65, top, z),
                new Vector3d(w, mid + .08, z), new Vector3d(w * .8, bottom, z),
                new Vector3d(-w * .8, bottom, z), new Vector3d(-w, mid + .08, z) };
    }
    private static void shell(List<float[]> out, double[][] profiles, float r, float g, float b) {
        Vector3d[] before = ring(profiles[0]);
        for (int k = 1; k < profiles.length; k++) {
            Vector3d[] next = ring(profiles[k]);
            for (int i = 0; i < 6; i++) {
                // Shading is baked into the colour by strip: the top strip (0) keeps full colour,
                // the bottom strip (3) drops to 66%, and the other four drop to 86%.
                float shade = i == 0 ? 1f : i == 3 ? .66f : .86f;
                quad(out, before[i], before[(i + 1) % 6], next[(i + 1) % 6], next[i], r * shade, g * shade, b * shade);
            }
            before = next;
        }
        // end caps as triangle fans around the profile centre
        for (double[] p : new double[][]{profiles[0], profiles[profiles.length - 1]}) {
            Vector3d[] ring = ring(p);
            Vector3d c = new Vector3d(0, (p[2] + p[3]) * .5, p[0]);
            // Each cap triangle is stored as a quad whose fourth corner repeats the third.
            for (int i = 0; i < 6; i++) quad(out, c, ring[i], ring[(i + 1) % 6], ring[(i + 1) % 6], r * .8f, g * .8f, b * .8f);
        }
    }
    private static void horn(List<float[]> out, Vector3d base, Vector3d tip, double radius,
            float r, float g, float b) {
        Vector3d axis = tip.func_178788_d(base).func_72432_b();
        Vector3d x = axis.func_72431_c(new Vector3d(0, 1, 0));
        // axis nearly vertical: cross with X instead
        if (x.func_189985_c() < .01) {
            x = axis.func_72431_c(new Vector3d(1, 0, 0));
        }
        x = x.func_72432_b().func_186678_a(radius);
        // z is perpendicular to both the axis and x and has the same length, so the four corners
        // lie radius away from the base, 90° apart.
        Vector3d z = axis.func_72431_c(x).func_72432_b().func_186678_a(radius);
        Vector3d[] corners = {base.func_178787_e(x), base.func_178787_e(z), base.func_178788_d(x), base.func_178788_d(z)};
        // Each side is a triangle to the tip, stored as a quad with the tip repeated.
        for (int i = 0; i < 4; i++) quad(out, corners[i], corners[(i + 1) % 4], tip, tip, r, g, b);
    }
    private static void quad(List<float[]> out, Vector3d a, Vector3d b, Vector3d c, Vector3d d,
            float r, float g, float bb) {
        // The normal comes from the first three corners and is shared by all four, so quads with a
        // repeated corner still get a face normal.
        Vector3d n = b.func_178788_d(a).func_72431_c(c.func_178788_d(a)).func_72432_b();
        for (Vector3d v : new Vector3d[]{a, b, c, d})
            out.add(new float[]{(float) v.field_72450_a, (float) v.field_72448_b, (float) v.field_72449_c,
                    (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c, r, g, bb});
    }
    public static void render(MatrixStack stack, IVertexBuilder out, boolean detail, float scale) {
        // The push and pop around the scale leave the caller's matrix as it was.
        stack.func_227860_a_();
        stack.func_227862_a_(scale, scale, scale);
        emit(BODY, stack, out);
        if (detail) emit(DETAIL, stack, out);
        stack.func_227865_b_();
    }
    private static void emit(List<float[]> mesh, MatrixStack stack, IVertexBuilder out) {
        for (float[] v : mesh) {
            // Positions and normals pass through the current pose and normal matrices. The UV is
            // pinned to the texture centre, so the bound texture adds one texel's colour.
            out.func_227888_a_(stack.func_227866_c_().func_227870_a_(), v[0], v[1], v[2])
                    .func_227885_a_(v[6], v[7], v[8], 1f).func_225583_a_(.5f, .5f)
                    .func_227891_b_(OverlayTexture.field_229196_a_)
                    .func_227886_a_(15728880)
                    .func_227887_a_(stack.func_227866_c_().func_227872_b_(), v[3], v[4], v[5]).func_181675_d();
        }
    }
}
