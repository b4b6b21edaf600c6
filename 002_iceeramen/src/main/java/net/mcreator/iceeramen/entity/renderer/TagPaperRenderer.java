/*
 * Draws a paper tag in the world in three layers. The first is a grid of textured paper quads, cut
 * away and tinted near a burn front. The second is a glowing ink layer over the paper that is
 * left. The third is animated ember strips along each column's front. The draw call computes one
 * front position per column, then reuses that array for all three layers so they stay aligned. A
 * Frame maps plane coordinates (x across the width, z along the length, lift along the normal) to
 * world positions. Paper uses the caller's light, while ink and embers use a fixed light value and
 * the additive render types built by the nested helper.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class TagPaperRenderer {
	static final ResourceLocation PAPER_TEXTURE = new ResourceLocation("iceeramen", "textures/block/mission_props/explosive_tag.png");
	static final ResourceLocation GLOW_TEXTURE = new ResourceLocation("iceeramen", "textures/entity/explosive_tag/explosive_tag_glow.png");
	static final ResourceLocation BURN_TEXTURE = new ResourceLocation("iceeramen", "textures/entity/explosive_tag/burn_front.png");

	private static final RenderType PAPER = RenderType.func_228640_c_(PAPER_TEXTURE);
	/**
	 * Both glow layers blend additively, so a black texel adds nothing and only the bright parts
	 * of these textures show over the paper.
	 */
	private static final RenderType GLOW = TagRenderTypes.additive("iceeramen_explosive_tag_glow", GLOW_TEXTURE);
	private static final RenderType BURN = TagRenderTypes.additive("iceeramen_explosive_tag_burn", BURN_TEXTURE);

	static final int FULL_LIGHT = 0x00F000F0;
	/**
	 * Each of the COLUMNS strips across the width has its own burn front. ROWS slices the length
	 * so vertex colours can grade the char and scorch tint, and the row the front crosses is
	 * clipped exactly at the front.
	 */
	private static final int COLUMNS = 6;
	private static final int ROWS = 16;
	/**
	 * The burn texture is split vertically into this many frames, each a quarter of the v range.
	 */
	private static final int BURN_FRAMES = 4;

	// Width of the charred band ahead of the burn front, and how far ahead of the
	// front the paper is still tinted as scorched.
	private static final double CHAR_DEPTH = 0.075;
	private static final double SCORCH_DEPTH = 0.16;

	private TagPaperRenderer() {}

	/**
	 * Placement of the paper: its center, the in-plane axes and the face normal.
	 */
	static final class Frame {
		final Vector3d center, right, up, normal;

		Frame(Vector3d center, Vector3d right, Vector3d up, Vector3d normal) {
			this.center = center;
			this.right = right;
			this.up = up;
			this.normal = normal;
		}

		/**
		 * Returns center + right*x + up*z + normal*lift, with the axes used as given; with right
		 * (1,0,0), up (0,0,1) and lift 0, at(0.1, -0.2, 0) is center + (0.1, 0, -0.2).
		 */
		Vector3d at(double x, double z, double lift) {
			return center.func_178787_e(right.func_186678_a(x)).func_178787_e(up.func_186678_a(z))
					.func_178787_e(normal.func_186678_a(lift));
		}
	}

	/**
	 * @param burn 0..1, how much of the paper has burnt away.
	 * @param lit  whether it is burning.
	 * @param heat how hot the burn is; brightens the glow.
	 */
	static void draw(MatrixStack stack, IRenderTypeBuffer buffer, int light, Frame frame, double scale, float burn, boolean lit, float heat, float time, int seed) {
		// With a flare of 0, ink alpha follows the glow alone and the ink colours get no push
		// toward white.
		draw(stack, buffer, light, frame, scale, burn, lit, heat, time, seed, 0.0F);
	}

	/**
	 * @param flare 0..1, pushes the glowing ink toward full brightness and white.
	 */
	static void draw(MatrixStack stack, IRenderTypeBuffer buffer, int light, Frame frame, double scale, float burn, boolean lit, float heat, float time, int seed, float flare) {
		// At scale 1 the paper is 0.3125 wide and 0.625 long, with z running from -0.3125 to
		// 0.3125.
		final double halfWidth = 0.15625 * scale;
		final double halfLength = 0.3125 * scale;
		final double length = halfLength * 2.0;

		// Burn front of every column, computed once; paper, glow and embers all use it.
		double[] fronts = new double[COLUMNS];
		for (int column = 0; column < COLUMNS; column++) {
			fronts[column] = frontAt(column, burn, lit, time, seed, halfLength, length);
		}

		Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
		Matrix3f normalMatrix = stack.func_227866_c_().func_227872_b_();

		// Normal of the paper, used for lighting.
		final float nx = (float) frame.normal.field_72450_a;
		final float ny = (float) frame.normal.field_72448_b;
		final float nz = (float) frame.normal.field_72449_c;

		IVertexBuilder paper = buffer.getBuffer(PAPER);
		for (int column = 0; column < COLUMNS; column++) {
			// For example, at scale 1 column 2 spans x from about -0.0521 to 0, with u from 2/6 to
			// 3/6, so each strip shows its own slice of the texture.
			double x0 = -halfWidth + ((2.0 * halfWidth) / COLUMNS) * column;
			double x1 = x0 + (2.0 * halfWidth) / COLUMNS;
			float u0 = column / (float) COLUMNS;
			float u1 = (column + 1) / (float) COLUMNS;
			double front = fronts[column];

			for (int row = 0; row < ROWS; row++) {
				double z0 = -halfLength + (length / ROWS) * row;
				double z1 = z0 + length / ROWS;
				// Rows wholly behind the front have burnt away. A row the front crosses starts at
				// zs, so the edge follows the front rather than the row boundaries.
				if (z1 <= front) {
					continue;
				}
				double zs = Math.max(z0, front);
				// The v axis runs opposite to z, so z = halfLength maps to v 0. Using zs for v1
				// crops the texture instead of stretching it over the clipped row.
				float v0 = (float) ((halfLength - z1) / length);
				float v1 = (float) ((halfLength - zs) / length);
				// Each edge is coloured by its distance past the front, and the colours blend
				// across the row. When lit with zs at the front, the near edge is fully charred
				// (0x2E, 0x1A, 0x10).
				int[] lowColor = paperColor(zs - front, lit, scale);
				int[] highColor = paperColor(z1 - front, lit, scale);

				paperVertex(paper, matrix, normalMatrix, frame.at(x0, zs, 0.0), u0, v1, lowColor, light, nx, ny, nz);
				paperVertex(paper, matrix, normalMatrix, frame.at(x1, zs, 0.0), u1, v1, lowColor, light, nx, ny, nz);
				paperVertex(paper, matrix, normalMatrix, frame.at(x1, z1, 0.0), u1, v0, highColor, light, nx, ny, nz);
				paperVertex(paper, matrix, normalMatrix, frame.at(x0, z1, 0.0), u0, v0, highColor, light, nx, ny, nz);
			}
		}

		// Unlit paper gets neither ink nor embers.
		if (!lit) {
			return;
		}

		// Glowing ink over the paper left beyond the charred band. Its brightness
		// follows the heat and flickers over time.
		float glow = MathHelper.func_76131_a(0.22F + heat * 0.78F, 0.0F, 1.0F)
				* (0.82F + 0.18F * MathHelper.func_76126_a(time * 1.7F + seed));
		// With heat 0 the glow ranges from 0.22 times 0.64 up to 0.22. At heat 1 and above, the
		// clamp holds the base at 1, so the sine flicker alone moves the glow between 0.64 and
		// 1.0.
		IVertexBuilder ink = buffer.getBuffer(GLOW);
		// The ink sits just above the paper along the normal and below the ember layers, which use
		// 0.0026 and 1.4 times that.
		double lift = 0.0016 * scale;
		for (int column = 0; column < COLUMNS; column++) {
			double x0 = -halfWidth + ((2.0 * halfWidth) / COLUMNS) * column;
			double x1 = x0 + (2.0 * halfWidth) / COLUMNS;
			float u0 = column / (float) COLUMNS;
			float u1 = (column + 1) / (float) COLUMNS;
			// Ink begins 0.6 of the charred band past the front, which is 0.045 at scale 1, so the
			// blackest char right at the front shows no ink.
			double front = fronts[column] + CHAR_DEPTH * scale * 0.6;
			for (int row = 0; row < ROWS; row++) {
				double z0 = -halfLength + (length / ROWS) * row;
				double z1 = z0 + length / ROWS;
				if (z1 <= front) {
					continue;
				}
				double zs = Math.max(z0, front);
				float v0 = (float) ((halfLength - z1) / length);
				float v1 = (float) ((halfLength - zs) / length);
				// The flare sets a floor on alpha: with a glow of 0.5 and a flare of 0.8 the alpha
				// is 204.
				int alpha = (int) (255.0F * Math.max(glow, flare));
				// The flare brightens the ink toward white.
				int green = (int) (70.0F + 110.0F * heat + (185.0F - 110.0F * heat) * flare);
				// Blue goes from 34 with no flare to 234 at full flare. At full flare green
				// reaches 255 whatever the heat, since the heat terms cancel.
				int blue = (int) (34.0F + 200.0F * flare);
				glowVertex(ink, matrix, normalMatrix, frame.at(x0, zs, lift), u0, v1, 255, green, blue, alpha);
				glowVertex(ink, matrix, normalMatrix, frame.at(x1, zs, lift), u1, v1, 255, green, blue, alpha);
				glowVertex(ink, matrix, normalMatrix, frame.at(x1, z1, lift), u1, v0, 255, green, blue, alpha);
				glowVertex(ink, matrix, normalMatrix, frame.at(x0, z1, lift), u0, v0, 255, green, blue, alpha);
			}
		}

		// Embers stop once the burn is nearly complete, while the ink pass above still runs.
		if (burn >= 0.999F) {
			return;
		}

		// Animated embers along each column's burn front, cycling through the
		// frames of the burn texture.
		IVertexBuilder ember = buffer.getBuffer(BURN);
		// The frame steps once every 1/0.6 time units, offset by the seed, and floorMod keeps it
		// in 0..3 even for a negative seed. For time 5 and seed 7 this gives (3 + 7) mod 4 = 2, so
		// v runs from 0.5 to 0.75.
		int frameIndex = Math.floorMod((int) (time * 0.6F) + seed, BURN_FRAMES);
		float vTop = frameIndex / (float) BURN_FRAMES;
		float vBottom = (frameIndex + 1) / (float) BURN_FRAMES;
		double emberLift = 0.0026 * scale;
		for (int column = 0; column < COLUMNS; column++) {
			double x0 = -halfWidth + ((2.0 * halfWidth) / COLUMNS) * column;
			double x1 = x0 + (2.0 * halfWidth) / COLUMNS;
			float u0 = column / (float) COLUMNS;
			float u1 = (column + 1) / (float) COLUMNS;
			double front = fronts[column];
			// Skip columns whose front lies off the paper.
			if (front < -halfLength - 0.01 || front > halfLength) {
				continue;
			}
			// The flicker ranges from 0.5 to 1.0 with a per-column phase, so halo alpha varies
			// from 75 to 150.
			float flicker = 0.75F + 0.25F * MathHelper.func_76126_a(time * 2.3F + column * 1.9F + seed);

			// Wide, dim halo around the front.
			double haloBack = Math.max(-halfLength, front - 0.05 * scale);
			// At scale 1 the halo runs 0.05 behind the front to 0.075 ahead of it, clamped to the
			// paper. If clamping leaves no span, emberQuad draws nothing.
			double haloFront = Math.min(halfLength, front + 0.075 * scale);
			emberQuad(ember, matrix, normalMatrix, frame, x0, x1, haloBack, haloFront, emberLift, u0, u1, vTop, vBottom, 255, 92, 18, (int) (150.0F * flicker));

			// Narrow, bright core over it.
			double coreBack = Math.max(-halfLength, front - 0.018 * scale);
			double coreFront = Math.min(halfLength, front + 0.028 * scale);
			emberQuad(ember, matrix, normalMatrix, frame, x0, x1, coreBack, coreFront, emberLift * 1.4, u0, u1, vTop, vBottom, 255, 214, 120, (int) (255.0F * flicker));
		}
	}

	/** Position of a column's burn front along the paper; well behind the paper when nothing burns. */
	private static double frontAt(int column, float burn, boolean lit, float time, int seed, double halfLength, double length) {
		// A front a full unit behind the paper keeps every paper row, and the ember pass skips
		// that column.
		if (!lit || burn <= 0.0F) {
			return -halfLength - 1.0;
		}
		// The base moves linearly with the burn: at burn 0.5 it sits at the middle, z = 0.
		double base = -halfLength + burn * length;
		// Noise interpolated between time steps so the edge wobbles smoothly, plus a
		// fixed per-column lead that grows in as the burn starts.
		double step = Math.floor(time * 0.5);
		double blend = time * 0.5 - step;
		double from = hash(seed, column, step) - 0.5;
		double to = hash(seed, column, step + 1.0) - 0.5;
		// At scale 1 the length ratio is 1, so the ragged offset stays within ±0.025 and the lead
		// within ±0.018. The lead reaches full strength once the burn hits 1/6.
		double ragged = (from + (to - from) * blend) * 0.05 * (length / 0.625);
		double lead = Math.sin(column * 1.3 + seed) * 0.018 * (length / 0.625);
		return base + ragged + lead * Math.min(1.0, burn * 6.0);
	}

	/**
	 * Chooses white when unlit, a char colour within charDepth of the front, a scorch tint up to
	 * scorchDepth, and white beyond that.
	 */
	private static int[] paperColor(double distanceAhead, boolean lit, double scale) {
		if (!lit) {
			return new int[] { 255, 255, 255 };
		}
		double charDepth = CHAR_DEPTH * scale;
		double scorchDepth = SCORCH_DEPTH * scale;
		if (distanceAhead <= charDepth) {
			// Charred close to the front, darkest right at it.
			double t = Math.pow(1.0 - MathHelper.func_151237_a(distanceAhead / charDepth, 0.0, 1.0), 0.8);
			// The 0.8 power keeps the band dark a little longer. Halfway through the band, t is
			// about 0.574 and red is 125.
			return new int[] {
					lerp(0xE8, 0x2E, t),
					lerp(0xC4, 0x1A, t),
					lerp(0x96, 0x10, t),
			};
		}
		if (distanceAhead <= scorchDepth) {
			// Scorched band beyond the char, fading to plain paper.
			double t = 1.0 - (distanceAhead - charDepth) / Math.max(0.0001, scorchDepth - charDepth);
			// Here t falls from 1 at the char edge to 0 at the scorch edge. The max guard keeps a
			// zero span, as at scale 0, from dividing by zero.
			return new int[] { 255, lerp(0xFF, 0xDE, t), lerp(0xFF, 0xAA, t) };
		}
		return new int[] { 255, 255, 255 };
	}

	private static int lerp(int from, int to, double t) {
		// The result is rounded rather than truncated, so t = 1 lands exactly on the target value.
		return (int) Math.round(from + (to - from) * t);
	}

	private static double hash(int seed, int column, double step) {
		// Returns the fractional part of a large multiple of a sine, a value in [0, 1). The same
		// seed, column and step always give the same value, so the noise is stable from frame to
		// frame.
		double value = Math.sin(seed * 12.9898 + column * 78.233 + step * 37.719) * 43758.5453;
		return value - Math.floor(value);
	}

	private static void emberQuad(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Frame frame, double x0, double x1, double back, double forward, double lift, float u0, float u1, float vTop, float vBottom, int red, int green, int blue, int alpha) {
		// Drops strips that clamping has made empty or inverted. The back edge takes vBottom and
		// the forward edge takes vTop.
		if (forward <= back) {
			return;
		}
		glowVertex(builder, matrix, normal, frame.at(x0, back, lift), u0, vBottom, red, green, blue, alpha);
		glowVertex(builder, matrix, normal, frame.at(x1, back, lift), u1, vBottom, red, green, blue, alpha);
		glowVertex(builder, matrix, normal, frame.at(x1, forward, lift), u1, vTop, red, green, blue, alpha);
		glowVertex(builder, matrix, normal, frame.at(x0, forward, lift), u0, vTop, red, green, blue, alpha);
	}

	private static void paperVertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d point,
			float u, float v, int[] color, int light, float nx, float ny, float nz) {
		// Paper vertices are fully opaque and use the caller's light and the frame's normal.
		builder.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b, (float) point.field_72449_c)
				.func_225586_a_(color[0], color[1], color[2], 255).func_225583_a_(u, v)
				.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(light)
				.func_227887_a_(normal, nx, ny, nz).func_181675_d();
	}

	static void glowVertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d point,
			float u, float v, int red, int green, int blue, int alpha) {
		// Alpha is clamped to 0..255 because callers compute it from floats. The light is fixed at
		// FULL_LIGHT and the normal is fixed at (0,1,0), so the glow ignores the caller's light
		// and the paper's facing.
		builder.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b, (float) point.field_72449_c)
				.func_225586_a_(red, green, blue, MathHelper.func_76125_a(alpha, 0, 255)).func_225583_a_(u, v)
				.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT)
				.func_227887_a_(normal, 0.0F, 1.0F, 0.0F).func_181675_d();
	}

	/** Additive layers: source colour scaled by its alpha, added onto the destination. */
	static final class TagRenderTypes extends RenderType {
		/**
		 * Setup turns on the additive blend. Teardown disables blending and restores the default
		 * function, so render types drawn after this one are not affected.
		 */
		private static final TransparencyState ADDITIVE = new TransparencyState(
				"iceeramen_explosive_tag_additive",
				() -> {
					RenderSystem.enableBlend();
					RenderSystem.blendFunc(770, 1);
				},
				() -> {
					RenderSystem.disableBlend();
					RenderSystem.defaultBlendFunc();
				});

		/**
		 * Nothing in this code creates an instance; the class is used through its static
		 * factories, which can name RenderType's inherited state fields unqualified.
		 */
		private TagRenderTypes(String name, VertexFormat format, int glMode, int bufferSize, boolean useDelegate, boolean needsSorting, Runnable setupTask, Runnable clearTask) {
			super(name, format, glMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
		}

		static RenderType additive(String name, ResourceLocation texture) {
			// Builds a render type that pairs the given texture with ADDITIVE transparency, using
			// a buffer of 256 * 16.
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 256 * 16, true, false,
					RenderType.State.func_228694_a_().func_228724_a_(new TextureState(texture, false, false))
							.func_228726_a_(ADDITIVE).func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_)
							.func_228714_a_(field_228491_A_).func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_).func_228727_a_(field_228496_F_).func_228728_a_(true));
		}

		/** Cutout rather than translucent. */
		static RenderType speckleCutout(String name, ResourceLocation texture) {
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 256 * 64, true, false,
					RenderType.State.func_228694_a_().func_228724_a_(new TextureState(texture, false, false))
							.func_228726_a_(field_228510_b_).func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_)
							.func_228714_a_(field_228491_A_).func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_).func_228727_a_(field_228495_E_).func_228728_a_(true));
		}
	}
}
