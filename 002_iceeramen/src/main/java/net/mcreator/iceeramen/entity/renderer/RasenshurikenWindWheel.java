/*
 * Precomputes two vertex meshes of four curved blades and streams one of them as textured,
 * full-bright vertices that turn with time and grow with infusion. Each blade has one wide main
 * strand and two thin strands. mesh() fills a flat array with five floats per vertex (x, z, u, v,
 * edge alpha) by calling point() for the four corners of each cell, and textureAlpha() derives a
 * per-vertex fade from distance to the centre. render() picks the full or distant detail level,
 * scales it by infusion and clamps alpha; renderBladeBody() writes only each blade's main strand,
 * as position and colour, into a builder the caller supplies. The shared NORMAL vector is
 * rewritten on every render call.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.jutsu.RasenshurikenVertexWriter;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Primary Rasenshuriken silhouette: silver crescent blades swirling around one core.
 */
@OnlyIn(Dist.CLIENT)
public final class RasenshurikenWindWheel {
	private static final ResourceLocation TEXTURE =
			new ResourceLocation("iceeramen", "textures/effects/rasenshuriken_silver_wheel.png");
	/**
	 * BLADES copies are spaced evenly around the circle, and SOURCE_BLADES is the strand count per
	 * blade; SOURCE_BLADES also divides the circle when texture coordinates are mapped.
	 */
	private static final int BLADES = 4;
	private static final int SOURCE_BLADES = 3;
	private static final float WHEEL_RADIUS = 1.20F;
	/**
	 * Time is multiplied by this and converted to degrees, so 10 ticks give -7.8 rad, about -446.9
	 * degrees.
	 */
	private static final double SPIN_RADIANS_PER_TICK = -0.78;
	private static final RenderType MATERIAL = WheelMaterial.create();

	/**
	 * Vertex count is 4*3*rings*segments*4: FULL has 4*3*12*32*4 = 18432 vertices (92160 floats),
	 * and DISTANT has 4*3*6*12*4 = 3456.
	 */
	private static final float[] FULL = mesh(32, 12);
	private static final float[] DISTANT = mesh(12, 6);
	private static final float[] FULL_TEXTURE_ALPHA = textureAlpha(FULL);
	private static final float[] DISTANT_TEXTURE_ALPHA = textureAlpha(DISTANT);
	private static final Vector3f NORMAL = new Vector3f();

	private RasenshurikenWindWheel() {
	}

	public static void render(MatrixStack stack, IRenderTypeBuffer buffers, float time,
	                          float infusion, boolean distant) {
		// Zero or negative infusion draws nothing, so radius and alpha below are always positive.
		if (infusion <= 0.0F) {
			return;
		}
		stack.func_227860_a_();
		stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(
				(float) Math.toDegrees(time * SPIN_RADIANS_PER_TICK)));
		float radius = WHEEL_RADIUS * infusion;
		// Alpha reaches 1 at infusion 1/1.35 ≈ 0.74; infusion 0.5 gives 0.675.
		float alpha = MathHelper.func_76131_a(infusion * 1.35F, 0.0F, 1.0F);
		IVertexBuilder b = buffers.getBuffer(MATERIAL);
		float[] mesh = distant ? DISTANT : FULL;
		float[] mask = distant ? DISTANT_TEXTURE_ALPHA : FULL_TEXTURE_ALPHA;
		// NORMAL is reset to +Y before it is transformed, so the result never depends on an
		// earlier call.
		NORMAL.func_195905_a(0.0F, 1.0F, 0.0F);
		NORMAL.func_229188_a_(stack.func_227866_c_().func_227872_b_());
		// Stride 5 steps through vertices, so i / 5 is the vertex index into mask. Final alpha is
		// infusion alpha × edge falloff × centre fade. The height of 0.022 sits 0.002 above
		// renderBladeBody's 0.020 layer.
		for (int i = 0; i < mesh.length; i += 5) {
			RasenshurikenVertexWriter.position(b, stack.func_227866_c_().func_227870_a_(),
							mesh[i] * radius, 0.022F, mesh[i + 1] * radius)
					.func_227885_a_(1.0F, 1.0F, 1.0F, alpha * mesh[i + 4] * mask[i / 5])
					.func_225583_a_(mesh[i + 2], mesh[i + 3])
					.func_227891_b_(OverlayTexture.field_229196_a_)
					.func_227886_a_(0xF000F0)
					.func_225584_a_(NORMAL.func_195899_a(), NORMAL.func_195900_b(),
							NORMAL.func_195902_c())
					.func_181675_d();
		}
		stack.func_227865_b_();
	}

	private static float[] mesh(int segments, int rings) {
		// The loops write exactly four vertices of five floats for every (blade, strand, ring,
		// segment) cell, so offset ends at result.length.
		float[] result = new float[BLADES * SOURCE_BLADES * rings * segments * 4 * 5];
		int offset = 0;
		for (int blade = 0; blade < BLADES; blade++) {
			for (int strand = 0; strand < SOURCE_BLADES; strand++) {
				for (int radial = 0; radial < rings; radial++) {
					for (int segment = 0; segment < segments; segment++) {
						// t runs from root to tip along the strand and r runs across its width,
						// both in [0,1]; corners are emitted in the order (t0,r0), (t1,r0),
						// (t1,r1), (t0,r1).
						double t0 = segment / (double) segments;
						double t1 = (segment + 1) / (double) segments;
						double r0 = radial / (double) rings;
						double r1 = (radial + 1) / (double) rings;
						offset = point(result, offset, blade, strand, t0, r0);
						offset = point(result, offset, blade, strand, t1, r0);
						offset = point(result, offset, blade, strand, t1, r1);
						offset = point(result, offset, blade, strand, t0, r1);
					}
				}
			}
		}
		return result;
	}

	private static int point(float[] mesh, int offset, int blade, int strand, double t, double across) {
		// Strand 0 covers the whole path, while strands 1 and 2 start at 40% of it: t=0 gives path
		// 0.40 and t=1 gives 1.0.
		double path = strand == 0 ? t : 0.40 + 0.60 * t;
		// Each blade starts at its own quarter turn plus 0.20 rad and curls backward by
		// 1.38·path²; higher strands lag slightly more toward the tip.
		double angle = blade * Math.PI * 2.0 / BLADES + 0.20
				- 1.38 * path * path - strand * 0.045 * t;
		double radius = (strand == 0 ? 0.08 + 0.97 * Math.sin(1.90 * path) : 0.27 + 0.78 * Math.sin(1.90 * path)) + strand * 0.045;
		// dr and da are the derivatives of radius and of the path part of angle with respect to
		// path (0.97·1.90 = 1.843, 0.78·1.90 = 1.482, 2·1.38 = 2.76), so (dx, dz) is the
		// centreline tangent.
		double dr = (strand == 0 ? 1.843 : 1.482) * Math.cos(1.90 * path);
		double da = -2.76 * path;
		double dx = dr * Math.cos(angle) - radius * Math.sin(angle) * da;
		double dz = dr * Math.sin(angle) + radius * Math.cos(angle) * da;
		// Dividing by length gives the unit in-plane normal (-dz, dx)/length, and side offsets the
		// point along it.
		double length = Math.sqrt(dx * dx + dz * dz);
		// root eases from 0 at t=0 to 1 at t=0.65, so rootWidth adds 0.42 at the root and nothing
		// past 65% of the length.
		double root = MathHelper.func_151237_a(t / 0.65, 0.0, 1.0);
		double rootWidth = 0.42 * (1.0 - root * root * (3.0 - 2.0 * root));
		double width = strand == 0
				? (0.32 + 0.14 * (1.0 - t)) * bladeProfile(t) + rootWidth
				: 0.035 * Math.sin(Math.PI * t) * (1.0 - 0.65 * t);
		// across = 0 and across = 1 give -width and +width, so a strand spans twice width.
		double side = (across * 2.0 - 1.0) * width;
		mesh[offset++] = (float) (Math.cos(angle) * radius - dz / length * side);
		mesh[offset++] = (float) (Math.sin(angle) * radius + dx / length * side);
		// UVs ignore the blade: t sweeps one third of a circle, starting at 120°, and across maps
		// to UV radius 0.2–0.5 around (0.5, 0.5), so every strand samples the same ring sector.
		double source = (1.0 + t) * Math.PI * 2.0 / SOURCE_BLADES;
		double textureRadius = 0.40 + 0.60 * across;
		mesh[offset++] = (float) (0.5 + Math.cos(source) * textureRadius * 0.5);
		mesh[offset++] = (float) (0.5 - Math.sin(source) * textureRadius * 0.5);
		// across takes only the values k/rings, so the outer edges get alpha 0 while the middle
		// gets 1; the thin strands are scaled to 0.42.
		mesh[offset++] = (float) (Math.pow(Math.sin(Math.PI * across), 0.35) * (strand == 0 ? 1.0 : 0.42));
		return offset;
	}

	private static float[] textureAlpha(float[] mesh) {
		float[] result = new float[mesh.length / 5];
		for (int i = 0; i < mesh.length; i += 5) {
			// Measured in unscaled mesh units, the fade is 0 inside 0.48 and 1 beyond 0.78; a
			// distance of 0.63 gives blend 0.5 and alpha 0.5.
			double blend = MathHelper.func_151237_a((Math.hypot(mesh[i], mesh[i + 1]) - 0.48) / 0.30, 0.0, 1.0);
			result[i / 5] = (float) (blend * blend * (3.0 - 2.0 * blend));
		}
		return result;
	}

	// Width profile along a blade: swells from the root and tapers smoothly toward the tip.
	private static double bladeProfile(double t) {
		// taper is 0 up to t=0.48 and 1 from t=0.82. For example, at t=0.9: sin = 0.309, raised to
		// 0.7 ≈ 0.44, times 0.15 ≈ 0.066.
		double taper = MathHelper.func_151237_a((t - 0.48) / 0.34, 0.0, 1.0);
		taper = taper * taper * (3.0 - 2.0 * taper);
		return Math.pow(Math.max(0.0, Math.sin(Math.PI * t)), 0.70) * (1.0 - 0.85 * taper);
	}

	/**
	 * Applies the same spin as render but skips strands 1 and 2. It writes only colour after
	 * RasenshurikenVertexWriter.position, with alpha 0.98·infusion·edge, and has no early return
	 * for infusion ≤ 0.
	 */
	static void renderBladeBody(MatrixStack stack, IVertexBuilder b, float time,
	                            float infusion, boolean distant) {
		stack.func_227860_a_();
		stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(
				(float) Math.toDegrees(time * SPIN_RADIANS_PER_TICK)));
		float[] mesh = distant ? DISTANT : FULL;
		// Storage is blade-major and then by strand, so for FULL, strandLength = 92160/12 = 7680
		// floats; blade 1's main strand occupies [3·7680, 4·7680).
		int strandLength = mesh.length / (BLADES * SOURCE_BLADES);
		float radius = WHEEL_RADIUS * infusion;
		for (int blade = 0; blade < BLADES; blade++) {
			for (int i = blade * SOURCE_BLADES * strandLength;
			     i < (blade * SOURCE_BLADES + 1) * strandLength; i += 5) {
				RasenshurikenVertexWriter.position(b, stack.func_227866_c_().func_227870_a_(),
						mesh[i] * radius, 0.020F, mesh[i + 1] * radius)
						.func_227885_a_(1.0F, 1.0F, 1.0F, 0.98F * infusion * mesh[i + 4])
						.func_181675_d();
			}
		}
		stack.func_227865_b_();
	}

	/**
	 * Subclassing RenderType gives access to its protected state constants and to
	 * TransparencyState.
	 */
	private static final class WheelMaterial extends RenderType {
		/**
		 * Colour uses standard alpha blending and alpha uses ONE, ONE_MINUS_SRC_ALPHA; the clear
		 * task restores default blending.
		 */
		private static final TransparencyState BLEND = new TransparencyState(
				"iceeramen_rasenshuriken_silver_wheel_blend",
				() -> {
					RenderSystem.enableBlend();
					RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
							GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
							GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
				},
				() -> {
					RenderSystem.disableBlend();
					RenderSystem.defaultBlendFunc();
				});

		private WheelMaterial() {
			super("wind_wheel", DefaultVertexFormats.field_227849_i_, 7, 65536, true, true, () -> {
			}, () -> {
			});
		}

		@SuppressWarnings("deprecation")
		static RenderType create() {
			// The texture state binds TEXTURE with both boolean flags false.
			return RenderType.func_228633_a_("iceeramen_rasenshuriken_silver_wheel",
					DefaultVertexFormats.field_227849_i_, 7, 65536, true, true,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new TextureState(TEXTURE, false, false))
							.func_228726_a_(BLEND)
							.func_228716_a_(field_228533_y_)
							.func_228723_a_(field_228520_l_)
							.func_228713_a_(field_228517_i_)
							.func_228714_a_(field_228491_A_)
							.func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228496_F_)
							.func_228728_a_(true));
		}
	}
}
