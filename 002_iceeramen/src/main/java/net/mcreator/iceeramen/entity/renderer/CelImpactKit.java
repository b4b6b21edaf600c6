package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Shared cel-shaded rendering helpers for impact effects.
 *
 * <p>Dust bodies and rocks are shaded by sampling a four-row ramp texture,
 * lit from one fixed light direction, and get an outline from an inverted
 * hull pushed out along the normals.</p>
 */
@OnlyIn(Dist.CLIENT)
final class CelImpactKit {

	/** Ramp strip for the weight dust bodies and crack decals. */
	static final ResourceLocation RAMP = new ResourceLocation("iceeramen", "textures/entity/rock_lee/weight_dust_ramp.png");
	/** Earth spike texture. */
	static final ResourceLocation ROCK = new ResourceLocation("iceeramen", "textures/entities/earthspikes_1.png");
	/** Opaque flat-ramp type for the weight's dust bodies. */
	static final RenderType DUST = ImpactTypes.solid(
			"iceeramen_weight_dust", RAMP);
	/** Translucent type for crack decals. */
	static final RenderType DECAL = ImpactTypes.decal(
			"iceeramen_gates_cracks", RAMP);
	/** Iron sand ramp. */
	static final ResourceLocation IRON_SAND_RAMP = new ResourceLocation("iceeramen", "textures/entity/magnet/iron_sand_ramp.png");
	/** Desert sand ramp. */
	static final ResourceLocation DESERT_SAND_RAMP = new ResourceLocation("iceeramen", "textures/entity/magnet/desert_sand_ramp.png");
	/**
	 * The sand variants share the ramp layout; their outline colours are set through Ctx.palette.
	 */
	static final RenderType IRON_SAND = ImpactTypes.solid("iceeramen_magnet_iron_sand_cel", IRON_SAND_RAMP);
	static final RenderType DESERT_SAND = ImpactTypes.solid("iceeramen_magnet_desert_sand_cel", DESERT_SAND_RAMP);
	static final int IRON_OUTLINE = 0x08080E;
	static final int DESERT_OUTLINE = 0x4A3218;

	/** Full-bright packed light. */
	static final int FULL_LIGHT = 0x00F000F0;
	/** Rows of the ramp atlas: dust, dust-lows, rock, white. */
	static final int ROW_COUNT = 4;
	/**
	 * Every row index must stay below ROW_COUNT for rowV to land inside the texture.
	 */
	static final int ROW_DUST = 0, ROW_DUST_LOW = 1, ROW_ROCK = 2, ROW_WHITE = 3;
	/** Default outline colours for dust bodies and rocks. */
	static final int OUTLINE = 0x5C5648;
	static final int ROCK_OUTLINE = 0x332A21;
	/** Corner indices of the six rock faces. */
	static final int[][] ROCK_FACES = {{6, 7, 3, 2}, {1, 5, 4, 0}, {2, 3, 1, 0}, {7, 6, 4, 5}, {6, 2, 0, 4},
			{3, 7, 5, 1}};
	/** Crack decal colour. */
	static final int CRACK = 0x2E261E;

	/** Shared stable light direction. */
	static final double LX = -0.24, LY = 0.92, LZ = 0.31;
	/** Lobe and ground skirt resolutions per detail tier. */
	static final int[][] LOBE_RES = {{8, 12}, {6, 9}, {4, 7}};
	/**
	 * Indexed by tier, finest first.
	 */
	static final int[][] SKIRT_RES = {{4, 36}, {3, 26}, {3, 18}};

	private CelImpactKit() {

	}

	// ── rocks ──────────────────────────────────────────────────────

	/** Jittered eight-corner rock, lit per triangle from the ramp's rock row, with an outline hull. */
	static void celRock(Ctx c, double cx, double cy, double cz, float size, float yaw, float pitch, float roll,
						int seed) {
		// Also guards the division by 0.5 * size in the hull thickness below.
		if (size <= 0.01F) return;
		double cr = Math.cos(Math.toRadians(roll)), sr = Math.sin(Math.toRadians(roll));
		double cp = Math.cos(Math.toRadians(pitch)), sp = Math.sin(Math.toRadians(pitch));
		double cw = Math.cos(Math.toRadians(yaw)), sw = Math.sin(Math.toRadians(yaw));
		float[] p = new float[24];
		float[] d = new float[24];
		for (int k = 0; k < 8; k++) {
			// Bit 0 of k picks the x side, bit 1 y and bit 2 z; ROCK_FACES indexes corners by this
			// layout. Jitter is up to ±0.17 * size on x and z and ±0.13 * size on y.
			double x = (((k & 1) == 0 ? -0.5 : 0.5) + (hash01(seed, k, 501) - 0.5) * 0.34) * size;
			double y = (((k & 2) == 0 ? -0.36 : 0.36) + (hash01(seed, k, 502) - 0.5) * 0.26) * size;
			double z = (((k & 4) == 0 ? -0.5 : 0.5) + (hash01(seed, k, 503) - 0.5) * 0.34) * size;
			// Roll about Z, then pitch about X, then yaw about Y.
			double x1 = x * cr - y * sr, y1 = x * sr + y * cr;
			double y2 = y1 * cp - z * sp, z2 = y1 * sp + z * cp;
			double x3 = x1 * cw + z2 * sw, z3 = -x1 * sw + z2 * cw;
			p[k * 3] = (float) (cx + x3);
			p[k * 3 + 1] = (float) (cy + y2);
			p[k * 3 + 2] = (float) (cz + z3);
			d[k * 3] = (float) x3;
			d[k * 3 + 1] = (float) y2;
			d[k * 3 + 2] = (float) z3;
		}
		float vRow = rowV(ROW_ROCK);
		int rgb = shade(0xFFFFFF, c.tint);
		int red = (rgb >> 16) & 0xFF, green = (rgb >> 8) & 0xFF, blue = rgb & 0xFF;
		// Two triangles, six indices, per face: 36 in all.
		int[] tris = new int[ROCK_FACES.length * 6];
		int count = 0;
		for (int[] face : ROCK_FACES) {
			int v0 = face[0], v1 = face[1], v2 = face[2], v3 = face[3];
			// Split the jittered face along the diagonal that keeps it from folding inward.
			double[] n = triangleNormal(p, v0, v1, v2);
			// Signed distance of v3 from the plane of v0, v1, v2. At or below zero the face is
			// split along v0–v2, otherwise along v1–v3, so both triangles bulge outward.
			double side = (p[v3 * 3] - p[v0 * 3]) * n[0] + (p[v3 * 3 + 1] - p[v0 * 3 + 1]) * n[1]
					+ (p[v3 * 3 + 2] - p[v0 * 3 + 2]) * n[2];
			if (side <= 0.0) {
				tris[count++] = v0; tris[count++] = v1; tris[count++] = v2;
				tris[count++] = v0; tris[count++] = v2; tris[count++] = v3;
			} else {
				tris[count++] = v0; tris[count++] = v1; tris[count++] = v3;
				tris[count++] = v1; tris[count++] = v2; tris[count++] = v3;
			}
		}
		for (int i = 0; i < count; i += 3) {
			double[] n = triangleNormal(p, tris[i], tris[i + 1], tris[i + 2]);
			double toLight = 0.5 + 0.5 * (n[0] * LX + n[1] * LY + n[2] * LZ);
			// Example: toLight 1 gives u 0.94, toLight 0 gives 0.08. The clamp keeps sampling
			// inside the strip.
			float u = (float) MathHelper.func_151237_a(0.08 + 0.86 * toLight, 0.004, 0.996);
			// Triangles go out as quads with the last corner repeated.
			for (int k = 0; k < 4; k++) {
				// Indices 0, 1, 2, 2 turn each triangle into a quad with a repeated last corner,
				// since every type here draws in mode 7 (quads).
				int v = tris[i + Math.min(k, 2)] * 3;
				c.b.func_227888_a_(c.m, p[v], p[v + 1], p[v + 2])
						.func_225586_a_(red, green, blue, 255).func_225583_a_(u, vRow).func_181675_d();
			}
		}
		// d holds each corner's offset from the centre, about 0.5 * size long, so this fraction
		// moves corners roughly min(outline * 1.5, size * 0.2) world units. Example: outline 0.1,
		// size 2 gives 0.15 / 1.0 = 0.15. The size cap keeps thick at or below 0.4.
		float thick = Math.min(c.outline * 1.5F, size * 0.2F) / (0.5F * size);
		// The outline follows the light but never drops below 75% of its colour.
		int oc = shade(c.rockOutline, Math.max(0.75F, c.tint));
		int oRed = (oc >> 16) & 0xFF, oGreen = (oc >> 8) & 0xFF, oBlue = oc & 0xFF;
		float vWhite = rowV(ROW_WHITE);
		// Outline hull: corners pushed outward from the centre, winding reversed.
		for (int i = 0; i < count; i += 3) {
			for (int k = 0; k < 4; k++) {
				// Indices 2, 1, 0, 0 reverse the winding, so the hull shows its inner faces and
				// the body covers its front.
				int v = tris[i + 2 - Math.min(k, 2)] * 3;
				c.b.func_227888_a_(c.m, p[v] + d[v] * thick, p[v + 1] + d[v + 1] * thick, p[v + 2] + d[v + 2] * thick)
						.func_225586_a_(oRed, oGreen, oBlue, 255).func_225583_a_(0.5F, vWhite).func_181675_d();
			}
		}
	}

	/** Unit normal of the triangle a, b, c in a packed xyz array. */
	static double[] triangleNormal(float[] p, int a, int b, int c) {
		double ux = p[b * 3] - p[a * 3], uy = p[b * 3 + 1] - p[a * 3 + 1], uz = p[b * 3 + 2] - p[a * 3 + 2];
		double vx = p[c * 3] - p[a * 3], vy = p[c * 3 + 1] - p[a * 3 + 1], vz = p[c * 3 + 2] - p[a * 3 + 2];
		return norm(uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx);
	}

	/** World-space camera position captured for one flush. */
	static final class Ctx {
		final Matrix4f m;
		final double camX, camY, camZ;
		/** Detail tier. */
		final int tier;
		/** Base thickness of the outline hulls. */
		final float outline;
		/** Light factor from lightTint. */
		final float tint;
		/** Outline colours for dust bodies and rocks. */
		int dustOutline = OUTLINE, rockOutline = ROCK_OUTLINE;
		/** Vertex sink for the current draw. */
		IVertexBuilder b;
		/** Reused per-vertex scratch buffer. */
		float[] scratch = new float[0];

		Ctx(Matrix4f m, Vector3d cam, int tier, float outline, float tint) {
			this.m = m; this.camX = cam.field_72450_a; this.camY = cam.field_72448_b; this.camZ = cam.field_72449_c;
			this.tier = tier; this.outline = outline; this.tint = tint;
		}

		/** Iron and desert sand variants use their own outline colours. */
		Ctx palette(boolean ironSand, boolean desertSand) {
			// Iron sand takes precedence when both flags are set; with neither flag the defaults
			// stay.
			if (ironSand) { this.dustOutline = IRON_OUTLINE; this.rockOutline = IRON_OUTLINE; }
			else if (desertSand) { this.dustOutline = DESERT_OUTLINE; this.rockOutline = DESERT_OUTLINE; }
			return this;
		}

		float[] scratch(int n) {
			// Grows only and never shrinks; old contents stay, so callers must write the first n
			// entries before reading them.
			if (scratch.length < n) scratch = new float[n];
			return scratch;
		}
	}

	// ── shading ────────────────────────────────────────────────────

	/** Hull thickness grows with distance, clamped both ways. */
	static float outlineFor(double dist) {
		// Example: dist 10 gives 0.06. Below about 4.67 it stays at 0.028, above about 83.3 at
		// 0.5.
		return (float) MathHelper.func_151237_a(dist * 0.006, 0.028, 0.5);
	}

	/** Brightness from block light or sun-scaled sky light, never below 0.45. */
	static float lightTint(int packedLight) {
		float block = LightTexture.func_228450_a_(packedLight) / 15F;
		float sky = LightTexture.func_228454_b_(packedLight) / 15F;
		// Without a loaded world the sky counts at full strength.
		float sun = Minecraft.func_71410_x().field_71441_e != null
				? Minecraft.func_71410_x().field_71441_e.func_228326_g_(1F) : 1F;
		// Result lies in 0.45..1. Example: block 0, sky 15, sun 0.5 gives 0.45 + 0.55 * 0.5 =
		// 0.725.
		return 0.45F + 0.55F * MathHelper.func_76131_a(Math.max(block, sky * sun), 0F, 1F);
	}

	/** V coordinate of a ramp row's midpoint. */
	static float rowV(int row) {
		// Samples the middle of a row so filtering does not bleed in neighbours. Example: row 2
		// gives 2.5 / 4 = 0.625.
		return (row + 0.5F) / (float) ROW_COUNT;
	}

	/** Scales each channel by the factor, clamped to 0..255. */
	static int shade(int rgb, float tint) {
		// Factors above 1 saturate at 255 rather than spilling into the next channel.
		int r = (int) (((rgb >> 16) & 0xFF) * tint);
		int g = (int) (((rgb >> 8) & 0xFF) * tint);
		int b = (int) ((rgb & 0xFF) * tint);
		return MathHelper.func_76125_a(r, 0, 255) << 16 |
				MathHelper.func_76125_a(g, 0, 255) << 8 |
				MathHelper.func_76125_a(b, 0, 255);
	}

	// ── cloud bodies ───────────────────────────────────────────────

	/** One sphere-like lobe of a dust cloud. */
	static final class Lobe {
		double cx;
		double cy;
		double cz;
		double radius;
		boolean low;
		Blob blob;
	}

	/** Per-entity cloud mesh cache. */
	static final class CloudCache {
		/**
		 * Start values that no real step, tier or time should equal; -1 is outside the tier rows
		 * 0..2.
		 */
		int step = Integer.MIN_VALUE;
		int tier = -1;
		int t = Integer.MIN_VALUE;
		final List<Lobe> lobes = new ArrayList<>();
		Blob skirt;
		float[] scratch = new float[0];
	}

	/**
	 * Weak keys let an entry go once its entity is no longer referenced elsewhere. Neither map is
	 * synchronized.
	 */
	static final Map<Entity, CloudCache> CACHE = new WeakHashMap<>();
	static final Map<Integer, float[]> DIRECTIONS = new HashMap<>();

	/** Cached unit directions of a lat/lon sphere grid. */
	static float[] directions(int lat, int lon) {
		// Unique only while lon < 1000. Returned arrays are shared, so callers must not write into
		// them.
		int key = lat * 1000 + lon;
		float[] cached = DIRECTIONS.get(key);
		if (cached != null) return cached;
		// lat + 1 rows including both poles, lon columns with no duplicated seam column; the seam
		// closes through % lon.
		cached = new float[(lat + 1) * lon * 3];
		for (int i = 0; i <= lat; i++) {
			// Row 0 is the top pole (y = 1) and row lat the bottom. Both pole rows repeat one
			// point lon times.
			double phi = Math.PI * i / lat;
			for (int j = 0; j < lon; j++) {
				double theta = 2 * Math.PI * j / lon;
				int idx = (i * lon + j) * 3;
				cached[idx] = (float) (Math.sin(phi) * Math.cos(theta));
				cached[idx + 1] = (float) Math.cos(phi);
				cached[idx + 2] = (float) (Math.sin(phi) * Math.sin(theta));
			}
		}
		DIRECTIONS.put(key, cached);
		return cached;
	}

	/** A lat/lon grid mesh with per-vertex positions and normals. */
	static final class Blob {
		final int lat, lon;
		final float[] p, n;

		Blob(int lat, int lon, float[] p, float[] n) {
			this.lat = lat; this.lon = lon; this.p = p; this.n = n;
		}
	}

	/** A vertically squashed sphere, flattened where it dips below the floor. */
	static Blob buildBlob(int lat, int lon, double cx, double cy, double cz, double radius,
						  double vSquash, double floor) {
		float[] unit = directions(lat, lon);
		int nVerts = (lat + 1) * lon;
		float[] p = new float[nVerts * 3];
		for (int i = 0; i < nVerts; i++) {
			int idx = i * 3;
			double sy = cy + unit[idx + 1] * radius * vSquash;
			// Hard ground clamp with a whisper of penetration.
			if (sy < floor) sy = floor + (sy - floor) * 0.1;
			p[idx] = (float) (cx + unit[idx] * radius);
			p[idx + 1] = (float) sy;
			p[idx + 2] = (float) (cz + unit[idx + 2] * radius);
		}
		// The first and last rows of a sphere grid collapse to single points, so their normals are
		// forced straight up and down.
		return new Blob(lat, lon, p, normals(p, unit, lat, lon, true));
	}

	/** A bumpy half-tube ring lying on the ground around the centre. */
	static Blob buildBand(int lat, int lon, double cx, double cz, double ringRadius, double halfWidth,
						  double height, int bumps, double phase, double groundY) {
		int nv = (lat + 1) * lon;
		float[] p = new float[nv * 3];
		float[] unit = new float[nv * 3];
		for (int i = 0; i <= lat; i++) {
			double phi = Math.PI * i / lat;
			for (int j = 0; j < lon; j++) {
				double theta = 2 * Math.PI * j / lon;
				// Crest height varies around the ring; the phase turns the bumps.
				double wave = 0.3 + 0.7 * Math.pow(Math.abs(Math.sin(bumps * 0.5 * theta + phase)), 0.75);
				// cos(phi) goes from 1 to -1, sweeping from the inner to the outer edge. The 0.05
				// floor keeps the radius positive. sin(phi) is zero at both edges, so the tube's
				// rims sit on groundY.
				double r = Math.max(0.05, ringRadius - halfWidth * (0.8 + 0.2 * wave) * Math.cos(phi));
				double y = groundY + height * wave * Math.sin(phi);
				int idx = (i * lon + j) * 3;
				p[idx] = (float) (cx + r * Math.cos(theta));
				p[idx + 1] = (float) y;
				p[idx + 2] = (float) (cz + r * Math.sin(theta));
				// Fallback normal direction across the tube's cross-section.
				unit[idx] = (float) (-Math.cos(phi) * Math.cos(theta));
				unit[idx + 1] = (float) Math.sin(phi);
				unit[idx + 2] = (float) (-Math.cos(phi) * Math.sin(theta));
			}
		}
		// The edge rows of a band are full rings, not points, so there is no pole handling. The
		// cross-section direction is used only where the difference normal degenerates.
		return new Blob(lat, lon, p, normals(p, unit, lat, lon, false));
	}

	/** Grid normals from neighbour differences; poles point straight up or down when requested. */
	static float[] normals(float[] p, float[] unit, int lat, int lon, boolean seamPoles) {
		int nv = (lat + 1) * lon;
		float[] n = new float[nv * 3];
		for (int i = 0; i <= lat; i++) {
			for (int j = 0; j < lon; j++) {
				int idx = (i * lon + j) * 3;
				if (seamPoles && (i == 0 || i == lat)) {
					n[idx + 1] = i == 0 ? 1F : -1F;
					continue;
				}
				// East and west neighbours wrap around the ring. North and south clamp at the edge
				// rows, giving a one-sided difference there.
				int ie = (i * lon + (j + 1) % lon) * 3, iw = (i * lon + (j + lon - 1) % lon) * 3;
				int in = (Math.max(0, i - 1) * lon + j) * 3, is = (Math.min(lat, i + 1) * lon + j) * 3;
				double ux = p[ie] - p[iw], uy = p[ie + 1] - p[iw + 1], uz = p[ie + 2] - p[iw + 2];
				double vx = p[is] - p[in], vy = p[is + 1] - p[in + 1], vz = p[is + 2] - p[in + 2];
				double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
				double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
				if (len < 1E-7) { // degenerate neighbourhood: fall back to the direction itself
					n[idx] = unit[idx]; n[idx + 1] = unit[idx + 1]; n[idx + 2] = unit[idx + 2];
				} else {
					n[idx] = (float) (nx / len);
					n[idx + 1] = (float) (ny / len);
					n[idx + 2] = (float) (nz / len);
				}
			}
		}
		return n;
	}

	/** Shade a blob from the ramp, then write its outline hull. */
	static void drawBlob(Ctx c, Blob blob, int ramp, float carve, float hullScale) {
		int lat = blob.lat, lon = blob.lon, nv = (lat + 1) * lon;
		float[] p = blob.p, n = blob.n;
		float[] uv = c.scratch(nv);

		for (int idx = 0; idx < nv; idx++) {
			int v = idx * 3;
			// Ramp position from fixed-light relief plus how much the surface faces the camera.
			double tx = c.camX - p[v], ty = c.camY - p[v + 1], tz = c.camZ - p[v + 2];
			// Inverse distance to the camera, floored so a vertex at the camera does not divide by
			// zero.
			double d = 1.0 / Math.max(0.0001, Math.sqrt(tx * tx + ty * ty + tz * tz));
			// Facing term in 0..1; surfaces turned away from the camera add nothing.
			double cam = Math.max(0, (n[v] * tx + n[v + 1] * ty + n[v + 2] * tz) * d);
			double toLight = 0.5 + 0.5 * (n[v] * LX + n[v + 1] * LY + n[v + 2] * LZ);
			// Example: toLight 0.5, cam 1, carve 0 gives 0.31 + 0.24 + 0.12 = 0.67. carve shifts
			// the whole ramp position.
			double uu = 0.62 * toLight + 0.24 * cam + 0.12 + carve;
			uv[idx] = (float) (uu <= 0.004 ? 0.004 : uu >= 0.996 ? 0.996 : uu);
		}

		float vRamp = rowV(ramp);
		int rgb = shade(0xFFFFFF, c.tint);
		int red = (rgb >> 16) & 0xFF, green = (rgb >> 8) & 0xFF, blue = rgb & 0xFF;
		for (int i = 0; i < lat; i++) {
			for (int j = 0; j < lon; j++) {
				// Body quads go s00, s01, s11, s10; the hull below uses s00, s10, s11, s01, the
				// opposite winding.
				int s00 = i * lon + j, s01 = i * lon + (j + 1) % lon;
				int s10 = (i + 1) * lon + j, s11 = (i + 1) * lon + (j + 1) % lon;
				blobVertex(c, p, s00, red, green, blue, uv[s00], vRamp);
				blobVertex(c, p, s01, red, green, blue, uv[s01], vRamp);
				blobVertex(c, p, s11, red, green, blue, uv[s11], vRamp);
				blobVertex(c, p, s10, red, green, blue, uv[s10], vRamp);
			}
		}
		// Zero or negative hullScale draws the body only.
		if (hullScale <= 0) return;

		// Normals are unit length, so thick is a world-space offset.
		float thick = c.outline * hullScale;
		int oc = shade(c.dustOutline, Math.max(0.75F, c.tint));
		int oRed = (oc >> 16) & 0xFF, oGreen = (oc >> 8) & 0xFF, oBlue = oc & 0xFF;
		float vWhite = rowV(ROW_WHITE);
		for (int i = 0; i < lat; i++) {
			for (int j = 0; j < lon; j++) {
				int s00 = i * lon + j, s01 = i * lon + (j + 1) % lon;
				int s10 = (i + 1) * lon + j, s11 = (i + 1) * lon + (j + 1) % lon;
				hullVertex(c, p, n, s00, thick, oRed, oGreen, oBlue, vWhite);
				hullVertex(c, p, n, s10, thick, oRed, oGreen, oBlue, vWhite);
				hullVertex(c, p, n, s11, thick, oRed, oGreen, oBlue, vWhite);
				hullVertex(c, p, n, s01, thick, oRed, oGreen, oBlue, vWhite);
			}
		}
	}

	/** One body vertex with a flat colour and its ramp UV. */
	static void blobVertex(Ctx c, float[] p, int idx, int red, int green, int blue, float u, float v) {
		int i = idx * 3;
		c.b.func_227888_a_(c.m, p[i], p[i + 1], p[i + 2])
				.func_225586_a_(red, green, blue, 255).func_225583_a_(u, v).func_181675_d();
	}

	/** One outline hull vertex, pushed out along its normal. */
	static void hullVertex(Ctx c, float[] p, float[] n, int idx, float thick,
						   int red, int green, int blue, float vWhite) {
		int i = idx * 3;
		c.b.func_227888_a_(c.m, p[i] + n[i] * thick, p[i + 1] + n[i + 1] * thick,
						p[i + 2] + n[i + 2] * thick)
				.func_225586_a_(red, green, blue, 255).func_225583_a_(0.5F, vWhite).func_181675_d();
	}

	/** A double-sided flat quad with a fixed colour from the white row. */
	static void flatQuad(Ctx c, double ax, double ay, double az, double bx, double by, double bz,
						 double cxp, double cy, double cz, double dx, double dy, double dz, int rgb) {
		int red = (rgb >> 16) & 0xFF, green = (rgb >> 8) & 0xFF, blue = rgb & 0xFF;
		float vv = rowV(ROW_WHITE);
		// Both windings are emitted so the quad shows from either side.
		int[][] quads = {{0, 1, 2, 3}, {0, 3, 2, 1}};
		double[][] ps = {{ax, ay, az}, {bx, by, bz}, {cxp, cy, cz}, {dx, dy, dz}};
		for (int[] q : quads)
			for (int i : q)
				c.b.func_227888_a_(c.m, (float) ps[i][0], (float) ps[i][1], (float) ps[i][2])
						.func_225586_a_(red, green, blue, 255).func_225583_a_(0.5F, vv).func_181675_d();
	}

	static double[] toward(Ctx c, double x, double y, double z) {
		return norm(c.camX - x, c.camY - y, c.camZ - z);
	}

	static double[] norm(double x, double y, double z) {
		double len = Math.sqrt(x * x + y * y + z * z);
		// A degenerate vector yields straight up instead of NaN.
		return len < 1E-6 ? new double[]{0, 1, 0} : new double[]{x / len, y / len, z / len};
	}

	/** Deterministic per-index jitter in [0,1). */
	static float hash01(int seed, int a, int b) {
		// Only the top 24 bits are used, so the result fits a float exactly and stays below 1: at
		// most (2^24 - 1) / 2^24.
		int h = seed * 0x9E3779B1 ^ a * 0x85EBCA77 ^ b * 0xC2B2AE3D;
		h ^= h >>> 15; h *= 0x2C1B3C6D; h ^= h >>> 12; h *= 0x297A2D39; h ^= h >>> 15;
		return (h >>> 8) * (1F / (1 << 24));
	}

	/**
	 * One rock spike at ground level: the unit spike mesh from SpikeGeometryBatch,
	 * yawed, tilted, flipped and scaled to the given width and height, tinted by
	 * the given factor.
	 */
	static void rockSpike(MatrixStack stack, IVertexBuilder buffer, double x, double y, double z,
						  float yaw, float pitch, float width, float height, float tint) {
		if (height <= 0.02F) return;
		float s = height * 0.9F;
		// Every push here is matched by the pop at the end.
		stack.func_227860_a_();
		stack.func_227861_a_(x, y, z);
		stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-yaw));
		stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(pitch));
		// Stack transforms apply to the mesh in reverse: scale, flip, lift, tilt, yaw, then move
		// to x, y, z. Example: height 1 gives s 0.9 and a lift of 1 - 0.522 = 0.478.
		stack.func_227861_a_(0, height - 0.58F * s, 0);
		stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(180F));
		stack.func_227862_a_(width, s, width);
		// Unequal channel factors give the spike a warm grey tint.
		SpikeGeometryBatch.renderUnitSpike(stack, buffer, tint * 0.78F, tint * 0.73F, tint * 0.7F, 1F);
		stack.func_227865_b_();
	}

	/** Thin dark tapering crack ribbon on the ground, drawn as decal quads. */
	static void crackRibbon(IVertexBuilder b, Matrix4f m, double ang, double inner, double length,
							double width, int seed, int alpha) {
		final int segs = 4;
		double cx = Math.cos(ang) * inner, cz = Math.sin(ang) * inner;
		// The ribbon sits slightly above the local ground plane.
		double cy = 0.02;
		for (int i = 0; i < segs; i++) {
			double a = ang + (hash01(seed, i, 421) - 0.5) * 1.0; // wander in heading, not position
			double nx = cx + Math.cos(a) * length / segs, nz = cz + Math.sin(a) * length / segs;
			// Unit perpendicular in the xz plane; it has zero length only when the step has zero
			// length, and that segment is skipped.
			double px = -(nz - cz), pz = nx - cx, plen = Math.sqrt(px * px + pz * pz);
			if (plen < 1E-6) continue;
			px /= plen; pz /= plen;
			// The width tapers to 25% at the tip. Example: width 0.2 gives 0.2, 0.1625, 0.125,
			// 0.0875, 0.05.
			double w0 = width * (1 - 0.75 * i / segs), w1 = width * (1 - 0.75 * (i + 1) / segs);
			decalQuad(b, m, cx - px * w0, cy, cz - pz * w0, cx + px * w0, cy, cz + pz * w0,
					nx + px * w1, cy, nz + pz * w1, nx - px * w1, cy, nz - pz * w1, CRACK, alpha);
			// Each segment starts where the last ended, so the ribbon stays connected.
			cx = nx; cz = nz;
		}
	}

	/** Flat decal quad from the white row at a uniform alpha. */
	static void decalQuad(IVertexBuilder b, Matrix4f m, double ax, double ay, double az,
						  double bx, double by, double bz, double ccx, double cy, double ccz,
						  double dx, double dy, double dz, int rgb, int alpha) {
		int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, bl = rgb & 0xFF;
		// Out-of-range alpha is clamped rather than wrapped.
		int al = MathHelper.func_76125_a(alpha, 0, 255);
		float vv = rowV(ROW_WHITE);
		double[][] quad = {{ax, ay, az}, {bx, by, bz}, {ccx, cy, ccz}, {dx, dy, dz}};
		for (double[] p : quad)
			b.func_227888_a_(m, (float) p[0], (float) p[1], (float) p[2])
					.func_225586_a_(r, g, bl, al).func_225583_a_(0.5F, vv).func_181675_d();
	}

	/** Render types for the impact effects. */
	static final class ImpactTypes extends RenderType {
		/**
		 * Source-alpha-times-one blending brightens what lies behind. Clearing restores the
		 * default blend.
		 */
		private static final RenderState.TransparencyState ADDITIVE = new RenderState.TransparencyState(
				"iceeramen_eight_gates_additive", () -> {
					RenderSystem.enableBlend();
					RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
				}, () -> {
					RenderSystem.disableBlend();
					RenderSystem.defaultBlendFunc();
				});

		private ImpactTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate,
							boolean needsSorting, Runnable setupTask, Runnable clearTask) {
			super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
		}

		/** Opaque ramp-textured quads. */
		static RenderType solid(String name, ResourceLocation texture) {
			return func_228633_a_(name, DefaultVertexFormats.field_227851_o_, 7, 262144, false, false,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false)).func_228726_a_(field_228510_b_)
							.func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_).func_228714_a_(field_228534_z_)
							.func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_).func_228727_a_(field_228495_E_)
							.func_228728_a_(false));
		}

		/** Sorted translucent decal quads. */
		static RenderType decal(String name, ResourceLocation texture) {
			// Sorted, unlike solid, since its quads are translucent.
			return func_228633_a_(name, DefaultVertexFormats.field_227851_o_, 7, 16384, false, true,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false)).func_228726_a_(field_228515_g_)
							.func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_)
							.func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_).func_228718_a_(field_228499_I_)
							.func_228727_a_(field_228496_F_).func_228728_a_(false));
		}

		/** Additively blended quads. */
		static RenderType additive(String name, ResourceLocation texture) {
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, true,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false)).func_228726_a_(ADDITIVE)
							.func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_)
							.func_228715_a_(field_228494_D_).func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228496_F_).func_228728_a_(true));
		}
	}
}
