package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.List;

import net.mcreator.iceeramen.client.render.effects.LayeredLightningGeometry;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.jutsu.StoryKitSlash;
import net.mcreator.iceeramen.systems.jutsu.StoryKitSlashMath;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Client renderer for story-kit slash entities. Every slash is built from the
 * same pieces (cel-shaded crescents, broken pieces, speed lines, glints, flame
 * licks, lightning forks, flakes and contact bursts); the kind picks the style
 * and which pieces appear, and the seed varies each cast.
 */
@OnlyIn(Dist.CLIENT)
public final class StoryKitSlashRenderer {
	static final ResourceLocation CEL_TEXTURE = new ResourceLocation("iceeramen",
			"textures/entity/story_slash/slash_cel.png");
	private static final ResourceLocation LIGHTNING_ARC = new ResourceLocation("iceeramen",
			"textures/particle/lightning_vfx_arc_1.png");

	// Three-tone ramp for the flame tongues.
	private static final int[] FLAME = {858706, 3110143, 10941951};
	// Three-tone ramp for lightning bolts, dark blue to near white.
	private static final int[] BOLT = {923224, 6076671, 16776422};

	// Furthest the claw is drawn toward the camera.
	private static final double CLAW_PULL = 0.60;

	// Flame lick size per tick for the claw.
	private static final float[] CLAW_GROW = {0f, 0.65f, 1f, 1f, 0.9f, 0.75f, 0.55f, 0.35f};

	/**
	 * One slash kind's look: its tone palette, band breakpoints and which
	 * extras appear.
	 */
	private static final class Style {
		final int core;       // brightest tone
		final int light;      // second band
		final int body;       // the mass of a stroke
		final int shadow;     // darkest band
		final int outline;    // outline tone
		final int rim;        // outline tone on flash frames
		final float[] bands;  // width breakpoints: core | light | body | shadow
		final float width;    // stroke width, radius fraction
		final int piecesPer100; // broken pieces per 100 degrees of arc
		final int flakes;     // flake count
		final float flakeSize; // flake size
		final int speedLines; // blur swipes at motion start
		final boolean glint;  // a highlight glint rides the leading edge
		final float impactScale;

		Style(int core, int light, int body, int shadow, int outline, int rim, float[] bands, float width,
				int piecesPer100, int flakes, float flakeSize, int speedLines, boolean glint, float impactScale) {
			this.core = core;
			this.light = light;
			this.body = body;
			this.shadow = shadow;
			this.outline = outline;
			this.rim = rim;
			this.bands = bands;
			this.width = width;
			this.piecesPer100 = piecesPer100;
			this.flakes = flakes;
			this.flakeSize = flakeSize;
			this.speedLines = speedLines;
			this.glint = glint;
			this.impactScale = impactScale;
		}
	}

	// Indexed by slash kind: 0 claw, 1 lightning, 4 splinter flakes.
	private static final Style[] STYLES = {
			new Style(16056319, 10941183, 3978495, 3234016, 792136, 3050751, new float[] {0.36f, 0.58f, 0.84f},
					0.11f, 4, 4, 0.060f, 0, false, 0.85f),
			new Style(16776152, 13167871, 4630271, 3819730, 725584, 6078719, new float[] {0.32f, 0.50f, 0.80f},
					0.16f, 4, 8, 0.060f, 0, false, 1.20f),
			new Style(16777215, 14872056, 11126504, 5211886, 1318732, 7317759, new float[] {0.40f, 0.64f, 0.84f},
					0.12f, 5, 8, 0.060f, 4, true, 1.00f),
			new Style(15663099, 10024680, 2869696, 7754718, 2429519, 4186322, new float[] {0.22f, 0.42f, 0.72f},
					0.21f, 4, 10, 0.100f, 3, false, 1.35f),
			new Style(16773326, 15453076, 12619090, 8736830, 3350554, 14264426, new float[] {0.20f, 0.44f, 0.78f},
					0.17f, 3, 7, 0.070f, 2, false, 0.90f)};

	private StoryKitSlashRenderer() {
	}

	public static final class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(StoryKitSlash.SLASH, Render::new);
		}
	}

	private static final class Render extends EntityRenderer<StoryKitSlash.SlashEntity> {
		private Render(EntityRendererManager manager) {
			super(manager);
			field_76989_e = 0.0F;
		}

		@Override
		public void func_225623_a_(StoryKitSlash.SlashEntity entity, float entityYaw, float partialTicks,
				MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
			int t = entity.field_70173_aa;
			// Nothing is drawn after tick 10, whatever the impact or flake timings allow.
			if (t > 10)
				return;
			Vector3d pos = new Vector3d(
					MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
					MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
					MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
			Vector3d camera = field_76990_c.field_217783_c.func_216785_c().func_178788_d(pos);
			double distance = camera.func_72433_c();
			// The quality budget can only lower detail, never raise it.
			int tier = (distance < 16.0D ? 0 : distance < 40.0D ? 1 : 2);
			tier = Math.min(2, Math.max(tier, JutsuVisualBudget.qualityTier()));
			// The claw is drawn slightly toward the camera.
			double pull = entity.getKind() == 0
					? Math.min(CLAW_PULL, Math.max(0.0D, distance - 1.2D))
					: 0.0D;
			// Every matrix change below must stay between this push and the pop at the end.
			stack.func_227860_a_();
			if (pull > 0.0D) {
				// The offset points from the slash to the camera. Scaling it by pull/distance
				// moves the origin pull units toward the camera; for example, at distance 1.5 the
				// pull is 0.3. The guard only matters when the distance is zero.
				Vector3d shift = camera.func_186678_a(pull / Math.max(0.0001D, distance));
				stack.func_227861_a_(shift.field_72450_a, shift.field_72448_b, shift.field_72449_c);
				// The camera offset is measured again from the shifted origin, so view-facing math
				// matches the translated matrix.
				camera = camera.func_178788_d(shift);
			}
			StoryKitSlashCel c = new StoryKitSlashCel(stack.func_227866_c_().func_227870_a_(), camera.field_72450_a,
					camera.field_72448_b, camera.field_72449_c, tier, 0.5f, 0.5f);
			// Bolt glows are only queued here and drawn afterwards, so all cel geometry is written
			// before the bolt buffer is requested.
			c.b = buffers.getBuffer(SlashRenderTypes.CEL);
			drawCut(c, entity, t);
			drawImpacts(c, entity, t);
			// Additive lightning glows collected while drawing the cuts.
			List<double[]> glows = c.glows;
			if (!glows.isEmpty()) {
				IVertexBuilder bolts = buffers.getBuffer(SlashRenderTypes.BOLTS);
				for (double[] g : glows)
					LayeredLightningGeometry.drawNormalBolt(stack, bolts, new Vector3d(g[0], g[1], g[2]),
							new Vector3d(g[3], g[4], g[5]), (float) g[6], (int) g[7], (int) g[8], t, 0.7f,
							LayeredLightningGeometry.TopologyClock.FINE);
			}
			stack.func_227865_b_();
		}

		@Override
		public ResourceLocation func_110775_a(StoryKitSlash.SlashEntity entity) {
			return CEL_TEXTURE;
		}
	}

	private static void drawCut(StoryKitSlashCel c, StoryKitSlash.SlashEntity e, int t) {
		drawCut(c, e.getKind(), e.getSlashYaw(), e.getSlashPitch(), e.getRoll(), e.getRadius(),
				e.getArc(), e.getSeed(), t);
	}

	/**
	 * The cut: a solid or broken crescent for the frame, then the extras the
	 * kind and tier allow, all rolled from the seed.
	 */
	static void drawCut(StoryKitSlashCel c, int kind, float yaw, float pitch, float roll, float radius,
			float arcDegrees, int seed, int t) {
		// Kinds outside the table are clamped to the nearest style instead of indexing out of
		// range.
		Style s = STYLES[MathHelper.func_76125_a(kind, 0, STYLES.length - 1)];
		Arc a = new Arc(yaw, pitch, roll, arcDegrees, c.tier);
		// Arcs under one degree, in either sweep direction, draw nothing at all, extras included.
		if (Math.abs(a.arc) < 1.0f)
			return;
		// near runs from 0.35 to 1. With radius 2 and width 0.11 the base thickness 0.22 gives way
		// to the 0.33 minimum once the camera is 30 away.
		double near = a.nearScale(c, radius);
		// Thickness never drops below a distance-scaled minimum, and thins as
		// the arc nears the camera.
		double thick = Math.max(s.width * radius, c.distance * 0.011) * near;
		float widthScale = StoryKitSlashMath.smearWidth(t);
		boolean flash = StoryKitSlashMath.isFlashFrame(t);
		int[] tones = tonesAt(s, t);
		int outline = flash ? s.rim : s.outline;

		float head = StoryKitSlashMath.smearHead(t);
		float tail = StoryKitSlashMath.smearTail(t);
		boolean claw = kind == 0;
		boolean lightning = kind == 1;

		// One stroke, or three nested strokes for the claw; lightning strokes
		// get a radial jitter.
		int cuts = claw ? 3 : 1;
		for (int cut = 0; cut < cuts; cut++) {
			// Claw strokes sit at 100%, 81% and 62% of the radius. Each inner one starts 0.05
			// later and ends 0.03 earlier, and never starts within 0.05 of the head.
			double r = radius * (1.0 - 0.19 * cut);
			double s0 = Math.min(head - 0.05, tail + 0.05 * cut);
			double s1 = head - 0.03 * cut;
			double jitter = lightning ? 0.07 : 0.0;
			// The jitter pattern changes every two ticks; t = 2 and t = 3 share one shape.
			int jitterSeed = seed * 31 + cut * 7 + (t / 2) * 131;

			// Strokes with zero width or an empty span are skipped, but the extras below are still
			// drawn.
			if (widthScale <= 0.0f || s1 <= s0)
				continue;
			if (!StoryKitSlashMath.isBroken(t)) {
				crescent(c, a, s0, s1, s0, s1, r, thick * widthScale, 0.0, tones, s.bands, outline, false,
						jitter, jitterSeed);
			} else {
				// Each claw stroke gets its own dash layout by offsetting the seed per cut.
				pieces(c, a, s, seed + cut * 7919, t, s0, s1, r, thick * widthScale, tones, outline, jitter,
						jitterSeed);
			}
		}

		// Extra details only below tier 2.
		if (c.tier < 2) {
			speedLines(c, a, s, seed, t, radius, thick, head, near);
			sweepLines(c, a, s, t, radius, thick, tail);
		}
		if (s.glint)
			glint(c, a, s, seed, t, radius, head, near);
		if (claw)
			flameLicks(c, a, s, seed, t, radius, thick, near);
		if (lightning)
			forks(c, a, s, seed, t, radius, tail);
		flakes(c, a, s, kind, seed, t, radius, thick, near);
	}

	/** The band tones a frame paints with. */
	private static int[] tonesAt(Style s, int t) {
		// The flash test comes first, so a flash frame paints all core even after tick 5.
		if (StoryKitSlashMath.isFlashFrame(t))
			return new int[] {s.core, s.core, s.core, s.core};
		if (t <= 5)
			return new int[] {s.core, s.light, s.body, s.shadow};
		if (t == 6)
			return new int[] {s.light, s.light, s.body, s.shadow};
		return new int[] {s.body, s.body, s.shadow, s.shadow};
	}

	/**
	 * One cel-shaded crescent ribbon over `[s0,s1]` of the arc, its thickness
	 * profiled over [ds0,ds1]. Shared by the continuous cut and its pieces.
	 */
	private static void crescent(StoryKitSlashCel c, Arc a, double s0, double s1, double ds0, double ds1,
			double radius, double thick, double moveDeg, int[] tones, float[] bands, int ink, boolean endDiamond,
			double jitter, int jseed) {
		if (s1 - s0 < 0.0001 || thick <= 0.001)
			return;
		// For example, 24 segments over a span of 0.5 gives 12 quads. There are never fewer than
		// 2.
		int n = Math.max(2, (int) Math.ceil(a.segments * (s1 - s0)));
		// The pointed outline caps reach about 1.4 outline widths past each
		// end, at most 6% of the arc; no caps without an outline.
		double arcLength = radius * Math.toRadians(Math.abs(a.arc));
		// For example, radius 2 and 120° give an arc length of about 4.19; an outline of 0.05 then
		// gives a cap of 0.07 / 4.19 ≈ 0.017 of the arc.
		double cap = ink < 0 ? 0.0 : Math.min(0.06, c.outline * 1.4 / Math.max(0.05, arcLength));

		int span = n + 3; // samples 0 and n+2 are the outline caps
		double[] p = new double[span * 3];
		double[] w = new double[span * 3];
		double[] f = new double[span * 3];
		double[] th = new double[span];

		for (int i = 0; i < span; i++) {
			boolean end = i == 0 || i == span - 1;
			// Samples 1 to n+1 span s0 to s1 evenly; only 0 and n+2 reach past the ends by the
			// cap.
			double s = i == 0 ? s0 - cap : i == span - 1 ? s1 + cap : s0 + (s1 - s0) * (i - 1) / n;
			double rd = a.arc * (s - 0.5) + moveDeg;
			double[] rn = a.radial(rd);
			double rr = radius;
			// The jitter skips the caps and the two end samples, so every stroke or dash starts
			// and ends on its true radius.
			if (jitter > 0.0f && i > 1 && i < span - 2)
				rr *= 1.0 + jitter * (StoryKitSlashCel.hash01(jseed, i, 611) - 0.5) * 2.0;
			int k = i * 3;
			p[k] = rn[0] * rr;
			p[k + 1] = rn[1] * rr;
			p[k + 2] = rn[2] * rr;
			double[] td = c.toward(p[k], p[k + 1], p[k + 2]);
			f[k] = td[0];
			f[k + 1] = td[1];
			f[k + 2] = td[2];
			double[] wd = a.widthDir(rn, td);
			w[k] = wd[0];
			w[k + 1] = wd[1];
			w[k + 2] = wd[2];
			if (end) {
				th[i] = 0.0;
			} else {
				double prog = MathHelper.func_151237_a((s - ds0) / Math.max(0.0001, ds1 - ds0), 0.0, 1.0);
				double v = StoryKitSlashMath.profile(prog);
				if (endDiamond)
					v *= Math.pow(Math.max(0.0, Math.sin(Math.PI * (s - s0) / (s1 - s0))), 0.6);
				th[i] = thick * v;
			}
		}

		// The outline is offset by the lift along the view line so the fill
		// draws over it.
		double lift = c.lift;
		// The outline is drawn before the fill and covers from o outside the radius to o beyond
		// the inner edge. Cap samples have zero thickness, so each end closes to a point.
		if (ink >= 0) {
			for (int i = 0; i < span - 1; i++) {
				int k0 = i * 3;
				int k1 = k0 + 3;
				double o0 = outlineAt(c, th[i], i == 0 || i == span - 1);
				double o1 = outlineAt(c, th[i + 1], i + 1 == span - 1);
				c.quad(p[k0] + w[k0] * o0 - f[k0] * lift, p[k0 + 1] + w[k0 + 1] * o0 - f[k0 + 1] * lift,
						p[k0 + 2] + w[k0 + 2] * o0 - f[k0 + 2] * lift,
						p[k1] + w[k1] * o1 - f[k1] * lift, p[k1 + 1] + w[k1 + 1] * o1 - f[k1 + 1] * lift,
						p[k1 + 2] + w[k1 + 2] * o1 - f[k1 + 2] * lift,
						p[k1] - w[k1] * (th[i + 1] + o1) - f[k1] * lift,
						p[k1 + 1] - w[k1 + 1] * (th[i + 1] + o1) - f[k1 + 1] * lift,
						p[k1 + 2] - w[k1 + 2] * (th[i + 1] + o1) - f[k1 + 2] * lift,
						p[k0] - w[k0] * (th[i] + o0) - f[k0] * lift,
						p[k0 + 1] - w[k0 + 1] * (th[i] + o0) - f[k0 + 1] * lift,
						p[k0 + 2] - w[k0 + 2] * (th[i] + o0) - f[k0 + 2] * lift, ink);
			}
		}

		// The fill runs from the sample point inward along −w, so the outer edge of the blade sits
		// exactly on the radius and the bands stack toward the centre.
		double[] edge = {0.0, bands[0], bands[1], bands[2], 1.0};
		for (int i = 1; i < span - 2; i++) {
			int k0 = i * 3;
			int k1 = k0 + 3;
			int j = 0;
			// Neighbouring bands with the same tone merge into one quad. A flash frame (four equal
			// tones) draws one quad from 0 to 1. The late ramp {body, body, shadow, shadow} draws
			// two, split at bands[1].
			while (j < 4) {
				int j1 = j + 1;
				while (j1 < 4 && tones[j1] == tones[j])
					j1++;
				double e0 = edge[j];
				double e1 = edge[j1];
				if (e1 > e0) {
					c.quad(p[k0] - w[k0] * th[i] * e0, p[k0 + 1] - w[k0 + 1] * th[i] * e0,
							p[k0 + 2] - w[k0 + 2] * th[i] * e0,
							p[k1] - w[k1] * th[i + 1] * e0, p[k1 + 1] - w[k1 + 1] * th[i + 1] * e0,
							p[k1 + 2] - w[k1 + 2] * th[i + 1] * e0,
							p[k1] - w[k1] * th[i + 1] * e1, p[k1 + 1] - w[k1 + 1] * th[i + 1] * e1,
							p[k1 + 2] - w[k1 + 2] * th[i + 1] * e1,
							p[k0] - w[k0] * th[i] * e1, p[k0 + 1] - w[k0 + 1] * th[i] * e1,
							p[k0 + 2] - w[k0 + 2] * th[i] * e1, tones[j]);
				}
				j = j1;
			}
		}
	}

	/**
	 * Outline width beside a ribbon sample: thinner where the ribbon is thin,
	 * none on the cap samples.
	 */
	private static double outlineAt(StoryKitSlashCel c, double th, boolean end) {
		if (end)
			return 0.0;
		// The factor reaches 1 once th is 1.3 outline widths. A ribbon of zero thickness still
		// keeps 35% of the outline.
		double v = MathHelper.func_151237_a(0.35 + th / (2.0 * c.outline), 0.35, 1.0);
		return c.outline * v;
	}

	/** The broken body: jittered dashes whose fill and drift follow the frame. */
	private static void pieces(StoryKitSlashCel c, Arc a, Style s, int seed, int t,
			double s0, double s1, double radius, double thick, int[] tones, int ink, double jitter, int jseed) {
		int n = StoryKitSlashMath.pieceCount(a.arc, s.piecesPer100);
		// At tier 2 the dash count drops to two thirds, but never below 3. For example, 10 becomes
		// 6, and 4 becomes 3.
		if (c.tier >= 2)
			n = Math.max(3, n * 2 / 3);
		float fill = StoryKitSlashMath.pieceFill(t);
		float drift = StoryKitSlashMath.pieceDrift(t);
		for (int i = 0; i < n; i++) {
			double slot0 = s0 + (s1 - s0) * i / n;
			double slot1 = s0 + (s1 - s0) * (i + 1) / n;
			// Each dash takes a jittered sub-slice of its slot.
			double fill_ = (slot1 - slot0) * fill * (0.7 + 0.5 * StoryKitSlashCel.hash01(seed, i, 701));
			double mid = (slot0 + slot1) * 0.5 + (slot1 - slot0) * (StoryKitSlashCel.hash01(seed, i, 702) - 0.5) * 0.30;
			double r = radius * (1.0 + drift * (0.5 + 0.9 * StoryKitSlashCel.hash01(seed, i, 703)));
			// drift is taken as radians and turned into degrees. The dash slides along the sweep
			// direction by 0.6–1.4 times it.
			double move = a.sign * Math.toDegrees(drift * (0.6 + 0.8 * StoryKitSlashCel.hash01(seed, i, 704)));
			// The thickness profile uses the whole [s0,s1] range, so the dashes keep the taper of
			// the solid stroke, and each dash also tapers to points at both ends.
			crescent(c, a, mid - fill_ * 0.5, mid + fill_ * 0.5, s0, s1, r, thick, move, tones, s.bands, ink,
					true, jitter, jseed + i * 17);
		}
	}

	/**
	 * Blur swipes near the head of the cut: short strokes tangent to the arc,
	 * just inside the radius, on ticks 0-2.
	 */
	private static void speedLines(StoryKitSlashCel c, Arc a, Style st, int seed, int t, double radius, double thick,
			double head, double near) {
		if (st.speedLines <= 0 || t > 2)
			return;
		int lines = c.tier == 0 ? st.speedLines : Math.min(2, st.speedLines);
		for (int k = 0; k < lines; k++) {
			double s = head - 0.03 - 0.14 * StoryKitSlashCel.hash01(seed, k, 721);
			double rd = a.arc * (s - 0.5);
			double[] rn = a.radial(rd);
			double[] tg = a.tangent(rd);
			double r = radius - thick * (0.1 + 0.9 * StoryKitSlashCel.hash01(seed, k, 722));
			// The offset is 0.04, 0.24 and 0.44 of the radius on ticks 0–2.
			double off = radius * (0.04 + 0.20 * t); // tangent offset grows each tick
			// Length shrinks by 28% per tick, to 44% by tick 2.
			double len = radius * (0.32 + 0.40 * StoryKitSlashCel.hash01(seed, k, 723)) * (1.0 - 0.28 * t);
			double px = rn[0] * r + tg[0] * off;
			double py = rn[1] * r + tg[1] * off;
			double pz = rn[2] * r + tg[2] * off;
			double qx = px + tg[0] * len;
			double qy = py + tg[1] * len;
			double qz = pz + tg[2] * len;
			// The first swipe is wider; each gets a shadow backing.
			double wid = Math.max(0.016, c.distance * 0.0017) * (k == 0 ? 1.35 : 1.0)
					* Math.max(0.5, near);
			// The wider shadow stroke goes first so the core stroke sits on top of it.
			c.stroke(px, py, pz, qx, qy, qz, wid + c.outline * 0.5, 0.0, st.shadow, 1.0);
			c.stroke(px, py, pz, qx, qy, qz, wid, 0.0, st.core, 2.0);
		}
	}

	/**
	 * Thin crescents in the light tone just inside the blade on ticks 1-3,
	 * one or two depending on tier.
	 */
	private static void sweepLines(StoryKitSlashCel c, Arc a, Style s, int t, double radius, double thick, double tail) {
		if (s.speedLines <= 0 || t < 1 || t > 3)
			return;
		int lines = c.tier == 0 ? 2 : 1;
		double wid = Math.max(0.020, c.distance * 0.0016) * 1.3;
		int[] tones = {s.light, s.light, s.light, s.light};
		for (int k = 0; k < lines; k++) {
			// The start moves 0.05 later each tick. If it passes s1, crescent draws nothing for
			// that line.
			double s0 = Math.max(tail, 0.20) + 0.06 * k + 0.05 * (t - 1);
			double s1 = 0.90 - 0.05 * k;
			// An ink of −1 means no outline and no end caps.
			crescent(c, a, s0, s1, s0, s1, radius - thick * (1.3 + 0.45 * k) - 0.05 * radius * k, wid, 0.0,
					tones, s.bands, -1, false, 0.0, 0);
		}
	}

	/**
	 * A four-point star glint riding the leading edge, shrinking and turning
	 * over ticks 0-2.
	 */
	private static void glint(StoryKitSlashCel c, Arc a, Style st, int seed, int t, double radius, double head,
			double near) {
		if (t > 2)
			return;
		// This gives the angle head − 0.015 on the same (s − 0.5) scale used elsewhere, just
		// behind the leading tip.
		double s = head - 0.015 - 0.5;
		double rd = a.arc * s;
		double[] rn = a.radial(rd);
		double px = rn[0] * radius;
		double py = rn[1] * radius;
		double pz = rn[2] * radius;
		// Tick sizes are 0.34, 0.24 and 0.13. The radius factor is clamped between 0.7 and 1.25.
		double size = (t == 0 ? 0.34 : t == 1 ? 0.24 : 0.13) * MathHelper.func_151237_a(radius / 2.2, 0.7, 1.25)
				* Math.max(0.4, near);
		double turn = Math.PI * 0.25 * t + seed * 0.1;
		// Outline, shadow and core layers; tick 0 adds a smaller diagonal star.
		c.star(px, py, pz, size * 1.30 + c.outline, size * 0.22 + c.outline * 0.6, 4, turn, 0, st.outline, 1.0);
		c.star(px, py, pz, size * 1.30, size * 0.22, 4, turn, 0, st.shadow, 1.5);
		c.star(px, py, pz, size, size * 0.16, 4, turn, 0, st.core, 2.0);
		if (t == 0)
			c.star(px, py, pz, size * 0.55, size * 0.12, 4, turn + Math.PI * 0.25, 0, st.core, 2.0);
	}

	/**
	 * Flame licks for the claw: tongues thrown off the rear of the three
	 * strokes along the swept part of the arc.
	 */
	private static void flameLicks(StoryKitSlashCel c, Arc a, Style st, int seed, int t, double radius,
			double thick, double near) {
		// Licks appear on ticks 1 to 7, which are the only nonzero entries of CLAW_GROW, and only
		// below tier 2.
		if (c.tier >= 2 || t < 1 || t >= CLAW_GROW.length)
			return;
		int count = c.tier == 0 ? 7 : 3;
		// Tongue size follows the tick, the claw radius and the near scale.
		double grow = CLAW_GROW[t] * MathHelper.func_151237_a(radius / 0.95, 0.7, 1.6)
				* Math.max(0.45, near);
		// The shape salts 810–850 are 10 apart and cs never exceeds 3 here, so no two shape draws
		// share a salt. The anchor salt 801 carries no cs, so licks stay at the same place on the
		// arc.
		int cs = t / 2; // reseeded every two ticks
		float tail = StoryKitSlashMath.smearTail(t);
		for (int j = 0; j < count; j++) {
			// Licks cycle over the three claw strokes and must use the same 0.19 radius step as
			// drawCut.
			int cut = j % 3;
			double r = radius * (1.0 - 0.19 * cut);
			// Spread over the swept part of the arc.
			double s = tail + (1.0 - tail) * (0.08 + 0.84 * StoryKitSlashCel.hash01(seed, j, 801));
			double rd = a.arc * (s - 0.5);
			double[] rn = a.radial(rd);
			double[] tg = a.tangent(rd);
			double px = rn[0] * r;
			double py = rn[1] * r;
			double pz = rn[2] * r;
			double[] wd = a.widthDir(rn, c.toward(px, py, pz));
			// Base inside the blade, the lick crawling off the rear.
			double inset = thick * StoryKitSlashMath.profile(s) * 0.9;
			px -= wd[0] * inset;
			py -= wd[1] * inset;
			pz -= wd[2] * inset;
			double jx = (StoryKitSlashCel.hash01(seed, j, 840 + cs) - 0.5) * 0.5;
			double jz = (StoryKitSlashCel.hash01(seed, j, 850 + cs) - 0.5) * 0.5;
			// The constant +0.45 on y tilts every tongue upward in world space, whichever way the
			// arc is oriented.
			double[] dir = StoryKitSlashCel.norm(-tg[0] * 0.85 - wd[0] * 0.45 + jx,
					-tg[1] * 0.85 - wd[1] * 0.45 + 0.45, -tg[2] * 0.85 - wd[2] * 0.45 + jz);
			double length = (0.16 + 0.18 * StoryKitSlashCel.hash01(seed, j, 810 + cs)) * grow;
			double halfWidth = (0.045 + 0.025 * StoryKitSlashCel.hash01(seed, j, 820 + cs)) * grow;
			double curl = (StoryKitSlashCel.hash01(seed, j, 830 + cs) - 0.5) * 0.9;
			c.tongue(px, py, pz, dir, length, halfWidth, curl, FLAME);
		}
	}

	/**
	 * Lightning forks thrown off the swept part of the arc on ticks 0-6, most
	 * of them with a branch at tier 0.
	 */
	private static void forks(StoryKitSlashCel c, Arc a, Style st, int seed, int t, double radius, float tail) {
		if (t > 6)
			return;
		// For example, a 240° arc at tier 0 gets 5 forks, but only 2 on tick 0.
		int count = c.tier == 0 ? 4 : c.tier == 1 ? 3 : 2;
		// Wide arcs get one more fork.
		if (Math.abs(a.arc) > 200.0F)
			count++;
		// At most two forks on the first tick.
		if (t == 0)
			count = Math.min(count, 2);
		int cs = t / 2; // reseeded every two ticks
		double scale = MathHelper.func_151237_a(radius / 2.3, 0.6, 1.3);
		for (int j = 0; j < count; j++) {
			// Anchors lie on the swept part of the arc.
			double s = tail + (1.0 - tail) * (0.08 + 0.86 * StoryKitSlashCel.hash01(seed, j, 901 + cs * 7));
			double rd = a.arc * (s - 0.5);
			double[] rn = a.radial(rd);
			double[] tg = a.tangent(rd);
			// Anchors sit slightly inside the radius, by 30% of the style width.
			double r = radius * (1.0 - 0.30 * st.width);
			double px = rn[0] * r;
			double py = rn[1] * r;
			double pz = rn[2] * r;
			// Mostly outward, jittered along and across the arc.
			double out = 0.65 + 0.35 * StoryKitSlashCel.hash01(seed, j, 911 + cs);
			double[] dir = StoryKitSlashCel.norm(
					rn[0] * out + tg[0] * ((StoryKitSlashCel.hash01(seed, j, 912 + cs) - 0.5) * 1.0) + a.nx * ((StoryKitSlashCel.hash01(seed, j, 913 + cs) - 0.5) * 0.9),
					rn[1] * out + tg[1] * ((StoryKitSlashCel.hash01(seed, j, 912 + cs) - 0.5) * 1.0) + a.ny * ((StoryKitSlashCel.hash01(seed, j, 913 + cs) - 0.5) * 0.9),
					rn[2] * out + tg[2] * ((StoryKitSlashCel.hash01(seed, j, 912 + cs) - 0.5) * 1.0) + a.nz * ((StoryKitSlashCel.hash01(seed, j, 913 + cs) - 0.5) * 0.9));
			// From tick 5 on, forks shrink to 60% of their length.
			double length = (0.5 + 0.75 * StoryKitSlashCel.hash01(seed, j, 914 + cs)) * scale
					* (t >= 5 ? 0.6 : 1.0);
			double width = (0.050 + 0.020 * StoryKitSlashCel.hash01(seed, j, 915 + cs)) * scale;
			int bseed = seed * 17 + j * 101 + cs * 7919;
			double[] trunk = bolt(c, px, py, pz, px + dir[0] * length, py + dir[1] * length, pz + dir[2] * length,
					width, bseed, 6, t);
			// At tier 0 most forks throw a branch from the trunk's middle.
			if (c.tier == 0 && trunk != null && StoryKitSlashCel.hash01(seed, j, 916 + cs) < 0.7F) {
				// A trunk is only returned when it has more points than segments, so indices 2 or
				// 3 always exist for the six-segment trunks.
				int gi = 2 + (int) (StoryKitSlashCel.hash01(seed, j, 917 + cs) * 2.0F);
				double gx = trunk[gi * 3], gy = trunk[gi * 3 + 1], gz = trunk[gi * 3 + 2];
				double[] bd = StoryKitSlashCel.norm(
						dir[0] + (StoryKitSlashCel.hash01(seed, j, 918 + cs) - 0.5) * 1.4,
						dir[1] + (StoryKitSlashCel.hash01(seed, j, 919 + cs) - 0.5) * 1.4,
						dir[2] + (StoryKitSlashCel.hash01(seed, j, 920 + cs) - 0.5) * 1.4);
				double tlen = length * 0.45;
				bolt(c, gx, gy, gz, gx + bd[0] * tlen, gy + bd[1] * tlen, gz + bd[2] * tlen, width * 0.6,
						bseed ^ 0x5a5a, 4, t);
			}
		}
	}

	/**
	 * A jagged lightning bolt drawn as a cel ribbon in the bolt ramp, queued
	 * for an additive glow below tier 2.
	 */
	private static double[] bolt(StoryKitSlashCel c, double ax, double ay, double az, double bx, double by, double bz,
			double width, int seed, int segments, int t) {
		Vector3d start = new Vector3d(ax, ay, az);
		Vector3d end = new Vector3d(bx, by, bz);
		// This compares squared distance, so bolts shorter than 0.01 are dropped and yield no
		// trunk.
		if (end.func_72436_e(start) < 0.0001)
			return null;
		LayeredLightningGeometry.LightningPath path = LayeredLightningGeometry.buildPath(start, end, seed,
				segments, t, LayeredLightningGeometry.TopologyClock.FINE);
		int n = path.getPointCount();
		double[] p = new double[n * 3];
		for (int i = 0; i < n; i++) {
			Vector3d v = path.getPoint(i);
			p[i * 3] = v.field_72450_a;
			p[i * 3 + 1] = v.field_72448_b;
			p[i * 3 + 2] = v.field_72449_c;
		}
		c.bolt(p, width, BOLT);
		// The glow layout {start xyz, end xyz, half width, seed, segments} must match how the
		// render method reads g[0]..g[8]. Seed and segments are ints carried exactly in doubles.
		if (c.tier < 2)
			c.glows.add(new double[] {ax, ay, az, bx, by, bz, width * 0.5, seed, segments});
		// Hand the trunk back so a branch can spring from its middle.
		return n > segments ? p : null;
	}

	/**
	 * Flakes thrown off the stroke: outlined diamonds flying along the cut,
	 * shrinking over their short life.
	 */
	private static void flakes(StoryKitSlashCel c, Arc a, Style st, int kind, int seed, int t, double radius,
			double thick, double near) {
		if (c.tier >= 2 || st.flakes <= 0)
			return;
		boolean sparks = kind == 1;
		boolean splinters = kind == 4;
		// Tier 1 keeps half the flakes, rounded up, so 7 becomes 4. Wide arcs then add half again,
		// rounded down, so 8 becomes 12.
		int count = c.tier == 0 ? st.flakes : (st.flakes + 1) / 2;
		// Wide arcs throw half again as many.
		if (Math.abs(a.arc) > 200.0F)
			count = count + count / 2;
		double speed = MathHelper.func_151237_a(radius / 2.0, 0.55, 1.4);
		for (int j = 0; j < count; j++) {
			// Lightning sparks are born on ticks 1–3 and other flakes on ticks 4–6. Each lives for
			// 3–5 ticks; a flake born on tick 5 with life 4 shows on ticks 5 to 9.
			int born = (sparks ? 1 : 4) + (int) (StoryKitSlashCel.hash01(seed, j, 501) * 3.0f);
			int life = 3 + (int) (StoryKitSlashCel.hash01(seed, j, 502) * 3.0f);
			int age = t - born;
			if (age < 0 || age > life)
				continue;
			double s = 0.12 + 0.86 * StoryKitSlashCel.hash01(seed, j, 503);
			double rd = a.arc * (s - 0.5);
			double[] rn = a.radial(rd);
			double[] tg = a.tangent(rd);
			double r = radius - thick * StoryKitSlashMath.profile(s) * (0.2 + 0.6 * StoryKitSlashCel.hash01(seed, j, 504));
			// Velocity along the tangent, outward, and a little across the plane.
			double vt = (0.07 + 0.11 * StoryKitSlashCel.hash01(seed, j, 505)) * speed;
			double vr = (0.03 + 0.06 * StoryKitSlashCel.hash01(seed, j, 506)) * speed;
			double vn = (StoryKitSlashCel.hash01(seed, j, 507) - 0.5) * 0.08;
			double[] v = {tg[0] * vt + rn[0] * vr + a.nx * vn, tg[1] * vt + rn[1] * vr + a.ny * vn,
					tg[2] * vt + rn[2] * vr + a.nz * vn};
			// Position uses age + 1, so a flake has already moved one step on its first visible
			// tick.
			double k = age + 1.0;
			double x = rn[0] * r + v[0] * k;
			double y = rn[1] * r + v[1] * k;
			double z = rn[2] * r + v[2] * k;
			// The fade is 1 − age/(life + 1), so a flake is still above zero size on its last
			// tick.
			double scale = st.flakeSize * (0.7 + 0.6 * StoryKitSlashCel.hash01(seed, j, 508)) * (1.0 - (double) age / (life + 1))
					* Math.max(0.5, near);
			double length = scale * (splinters ? 2.6 : sparks ? 2.2 : 1.7);
			double widthF = scale * (splinters ? 0.42 : sparks ? 0.50 : 0.75);
			int body = sparks ? (age <= 1 ? st.core : st.light) : (age <= 1 ? st.light : st.body);
			double ink = c.outline * 0.8;
			// Outline behind, then the body.
			c.diamond(x, y, z, v, 0.0, length + ink, widthF + ink, st.outline, -1.0);
			c.diamond(x, y, z, v, 0.0, length, widthF, body, 0.0);
			// A core highlight on the first tick.
			if (age == 0 && scale > 0.05) {
				c.diamond(x, y, z, v, 0.0, length * 0.5, widthF * 0.45, st.core, 1.0);
			}
		}
	}

	/**
	 * The contact burst on each hit point over seven ticks: stars, then rays,
	 * then flakes. Lightning adds short bolts, the claw flame tongues.
	 */
	private static void drawImpacts(StoryKitSlashCel c, StoryKitSlash.SlashEntity e, int t) {
		int n = e.getContactCount();
		int origin = e.getContactStart();
		if (n <= 0 || origin < 0)
			return;
		// Bursts last seven ticks from the contact tick, ages 0 to 6. A negative start means there
		// were no contacts.
		int age = t - origin;
		if (age < 0 || age >= 7)
			return;
		int kind = e.getKind();
		Style s = STYLES[MathHelper.func_76125_a(kind, 0, STYLES.length - 1)];
		for (int k = 0; k < n; k++) {
			Vector3d at = e.getContact(k);
			double px = at.field_72450_a;
			double py = at.field_72448_b;
			double pz = at.field_72449_c;
			double near = MathHelper.func_151237_a(c.cameraDistance(px, py, pz) / 1.6, 0.30, 1.0);
			double scale = s.impactScale * near;
			int seed = e.getSeed() * 13 + k * 977;
			double rot = StoryKitSlashCel.hash01(seed, 0, 41) * Math.PI * 2.0;
			double ink = c.outline;
			// Tick 0: layered nine-point star; tick 1: rays and a star; tick 2: thin rays.
			if (age == 0) {
				c.star(px, py, pz, 0.5 * scale + ink, 0.20 * scale + ink, 9, rot, seed, s.outline, 2.0);
				c.star(px, py, pz, 0.5 * scale, 0.20 * scale, 9, rot, seed, s.body, 2.5);
				c.star(px, py, pz, 0.3 * scale, 0.12 * scale, 9, rot + 0.3490658503988659, seed + 1, s.core, 3.0);
			} else if (age == 1) {
				rays(c, px, py, pz, seed, rot, 7, 0.22 * scale, 0.85 * scale, 0.055 * scale, s, true);
				c.star(px, py, pz, 0.3 * scale + ink, 0.12 * scale + ink, 6, rot + 0.4, seed + 2, s.outline, 2.0);
				c.star(px, py, pz, 0.3 * scale, 0.12 * scale, 6, rot + 0.4, seed + 2, s.core, 2.5);
			} else if (age == 2) {
				rays(c, px, py, pz, seed + 5, rot + 0.3, 6, 0.50 * scale, 1.10 * scale, 0.03 * scale, s, false);
			}
			if (age >= 2 && c.tier < 2)
				impactFlakes(c, px, py, pz, seed, rot, age, scale, s);
			// Lightning: short bolts out from the contact for three ticks.
			if (kind == 1 && age <= 2) {
				int forks = c.tier == 0 ? 3 : 2;
				for (int j = 0; j < forks; j++) {
					// Angles are spaced in thirds even when only two forks are drawn, so at tier 1
					// one third stays empty.
					double ang = rot + Math.PI * 2.0 * (j + 0.3 * StoryKitSlashCel.hash01(seed, j, 61)) / 3.0;
					double[] f = c.toward(px, py, pz);
					double[][] b = StoryKitSlashCel.basis(f);
					double len = (0.55 + 0.35 * StoryKitSlashCel.hash01(seed, j, 62 + age)) * scale;
					double[] tip = StoryKitSlashCel.onPlane(px, py, pz, b, Math.cos(ang) * len, Math.sin(ang) * len);
					bolt(c, px, py, pz, tip[0], tip[1], tip[2], 0.04 * scale, seed * 7 + j * 31 + age * 3, 4, t);
				}
			}
			// Claw: four flame tongues around the contact, shrinking after tick 1.
			if (kind == 0 && age <= 3 && c.tier < 2) {
				double scaleL = age == 0 ? 0.80 : age == 1 ? 1.0 : age == 2 ? 0.75 : 0.45;
				double[] f = c.toward(px, py, pz);
				double[][] b = StoryKitSlashCel.basis(f);
				for (int j = 0; j < 4; j++) {
					double ang = rot + Math.PI * 2.0 * (j + 0.4 * StoryKitSlashCel.hash01(seed, j, 71)) / 4.0;
					double[] dir = StoryKitSlashCel.norm(
							b[0][0] * Math.cos(ang) + b[1][0] * Math.sin(ang),
							b[0][1] * Math.cos(ang) + b[1][1] * Math.sin(ang),
							b[0][2] * Math.cos(ang) + b[1][2] * Math.sin(ang));
					c.tongue(px + dir[0] * 0.12 * scale, py + dir[1] * 0.12 * scale, pz + dir[2] * 0.12 * scale,
							dir, (0.34 * scale) * scaleL, (0.075 * scale) * scaleL,
							(StoryKitSlashCel.hash01(seed, j, 72 + age / 2) - 0.5) * 0.8, FLAME);
				}
			}
		}
	}

	/** A ring of outlined rays around a burst center. */
	private static void rays(StoryKitSlashCel c, double px, double py, double pz, int seed, double rot, int rays,
			double start, double len, double width, Style s, boolean core) {
		double[] f = c.toward(px, py, pz);
		double[][] b = StoryKitSlashCel.basis(f);
		double ink = c.outline;
		for (int k = 0; k < rays; k++) {
			double ang = rot + Math.PI * 2.0 * (k + 0.6 * (StoryKitSlashCel.hash01(seed, k, 51) - 0.5)) / rays;
			double length = len * (0.7 + 0.5 * StoryKitSlashCel.hash01(seed, k, 52));
			double dx = b[0][0] * Math.cos(ang) + b[1][0] * Math.sin(ang);
			double dy = b[0][1] * Math.cos(ang) + b[1][1] * Math.sin(ang);
			double dz = b[0][2] * Math.cos(ang) + b[1][2] * Math.sin(ang);
			double ax = px + dx * start;
			double ay = py + dy * start;
			double az = pz + dz * start;
			c.stroke(ax, ay, az, px + dx * (length + ink), py + dy * (length + ink), pz + dz * (length + ink),
					width + ink, 0.0, s.outline, 2.0);
			c.stroke(ax, ay, az, px + dx * length, py + dy * length, pz + dz * length, width, 0.0,
					core ? s.body : s.light, 2.5);
			// Core rays get a bright inner spine.
			if (core)
				c.stroke(ax, ay, az, px + dx * length * 0.72, py + dy * length * 0.72, pz + dz * length * 0.72,
						width * 0.42, 0.0, s.core, 3.0);
		}
	}

	/**
	 * Impact flakes: six outlined diamonds flying outward and falling,
	 * shrinking with age.
	 */
	private static void impactFlakes(StoryKitSlashCel c, double px, double py, double pz, int seed, double rot,
			int age, double scale, Style s) {
		double[] f = c.toward(px, py, pz);
		double[][] b = StoryKitSlashCel.basis(f);
		// Called from impact age 2 on; flake life counts from there.
		int life = age - 2;
		int flakes = 6;
		double ink = c.outline * 0.8;
		for (int j = 0; j < flakes; j++) {
			double ang = rot + Math.PI * 2.0 * (j + 0.5 + 0.7 * (StoryKitSlashCel.hash01(seed, j, 81) - 0.5)) / flakes;
			double speed = (0.32 + 0.17 * (life + 1)) * scale * (0.8 + 0.4 * StoryKitSlashCel.hash01(seed, j, 82));
			double dx = b[0][0] * Math.cos(ang) + b[1][0] * Math.sin(ang);
			double dy = b[0][1] * Math.cos(ang) + b[1][1] * Math.sin(ang);
			double dz = b[0][2] * Math.cos(ang) + b[1][2] * Math.sin(ang);
			double fx = px + dx * speed;
			// The drop grows with the square of life, reaching 0.48 at life 4.
			double fy = py + dy * speed - 0.03 * life * life; // gravity bend
			double fz = pz + dz * speed;
			double size = 0.085 * scale * (1.0 - life / 5.0) * (0.75 + 0.5 * StoryKitSlashCel.hash01(seed, j, 83));
			if (size <= 0.01)
				continue;
			c.diamond(fx, fy, fz, new double[] {dx, dy, dz}, 0.0, size * 1.6 + ink, size * 0.7 + ink, s.outline, 1.0);
			c.diamond(fx, fy, fz, new double[] {dx, dy, dz}, 0.0, size * 1.6, size * 0.7, life == 0 ? s.light : s.body, 1.5);
		}
	}

	/**
	 * The arc's forward/side/normal frame as doubles, and a segment count
	 * scaled to the arc and tier.
	 */
	private static final class Arc {
		final double fx, fy, fz, sx, sy, sz, nx, ny, nz;
		final float arc;
		final double sign;
		final int segments;

		Arc(float yaw, float pitch, float roll, float arc, int tier) {
			net.minecraft.util.math.vector.Vector3d fwd = StoryKitSlashMath.facing(yaw, pitch);
			net.minecraft.util.math.vector.Vector3d side = StoryKitSlashMath.side(yaw, pitch, roll);
			net.minecraft.util.math.vector.Vector3d nrm = fwd.func_72431_c(side).func_72432_b();
			this.fx = fwd.field_72450_a;
			this.fy = fwd.field_72448_b;
			this.fz = fwd.field_72449_c;
			this.sx = side.field_72450_a;
			this.sy = side.field_72448_b;
			this.sz = side.field_72449_c;
			this.nx = nrm.field_72450_a;
			this.ny = nrm.field_72448_b;
			this.nz = nrm.field_72449_c;
			this.arc = arc;
			// Direction the cut sweeps in.
			this.sign = this.arc < 0.0f ? -1.0 : 1.0;
			float ad = Math.abs(this.arc);
			// Example for 180°: tier 0 gets 36 segments, tier 1 gets 23, and tier 2 gets 15.
			this.segments = tier == 0 ? MathHelper.func_76125_a(Math.round(ad / 5.0f), 14, 64)
					: tier == 1 ? MathHelper.func_76125_a(Math.round(ad / 8.0f), 10, 40)
					: MathHelper.func_76125_a(Math.round(ad / 12.0f), 8, 28);
		}

		/**
		 * Angle 0 is the facing direction, the middle of the arc. Callers pass arc·(s − 0.5), so
		 * for a 120° arc s runs from −60° to +60°.
		 */
		double[] radial(double deg) {
			double a = Math.toRadians(deg);
			double ca = Math.cos(a);
			double sa = Math.sin(a);
			return new double[] {fx * ca + sx * sa, fy * ca + sy * sa, fz * ca + sz * sa};
		}

		/**
		 * This is the derivative of radial, multiplied by sign so it always points the way the cut
		 * sweeps.
		 */
		double[] tangent(double deg) {
			double a = Math.toRadians(deg);
			double ca = Math.cos(a);
			double sa = Math.sin(a);
			return new double[] {(-fx * sa + sx * ca) * sign, (-fy * sa + sy * ca) * sign,
					(-fz * sa + sz * ca) * sign};
		}

		/**
		 * Width direction of a ribbon sample: the radial tilted against the
		 * view so the ribbon faces the camera, or the radial itself when that
		 * degenerates.
		 */
		double[] widthDir(double[] rd, double[] td) {
			// The result is always perpendicular to the view line: w·td = rf·|ck| − ck·sg·rf = 0.
			// It also lies in the radial/normal plane, so it stays perpendicular to the tangent.
			// Seen face-on (rf near 0) it is the radial; seen edge-on (ck near 0) it turns toward
			// the plane normal, so the ribbon never collapses to a line. Only when both vanish
			// does it fall back to the radial.
			double rf = td[0] * rd[0] + td[1] * rd[1] + td[2] * rd[2];
			double ck = td[0] * nx + td[1] * ny + td[2] * nz;
			double sg = ck >= 0.0 ? 1.0 : -1.0;
			double wx = rd[0] * Math.abs(ck) - nx * sg * rf;
			double wy = rd[1] * Math.abs(ck) - ny * sg * rf;
			double wz = rd[2] * Math.abs(ck) - nz * sg * rf;
			double m = Math.sqrt(wx * wx + wy * wy + wz * wz);
			return m < 1.0e-4 ? rd : new double[] {wx / m, wy / m, wz / m};
		}

		/**
		 * Scale from 0.35 to 1 by how close the nearest point of the arc is to
		 * the camera.
		 */
		double nearScale(StoryKitSlashCel c, double radius) {
			// The camera offset is projected into the arc plane, and its angle is clamped to the
			// arc's span to find the nearest point on the arc. A nearest distance of 0.8 gives
			// 0.5; anything 1.6 or more gives 1.
			double cd = c.camX * nx + c.camY * ny + c.camZ * nz;
			double rx = c.camX - nx * cd;
			double ry = c.camY - ny * cd;
			double rz = c.camZ - nz * cd;
			double pf = rx * fx + ry * fy + rz * fz;
			double ps = rx * sx + ry * sy + rz * sz;
			double half = Math.abs(arc) * 0.5;
			double deg = MathHelper.func_151237_a(Math.toDegrees(Math.atan2(ps, pf)), -half, half);
			double[] rn = radial(deg);
			double nearest = c.cameraDistance(rn[0] * radius, rn[1] * radius, rn[2] * radius);
			return MathHelper.func_151237_a(nearest / 1.6, 0.35, 1.0);
		}
	}

	/** Render types for the cel pass and the additive bolt glows. */
	@OnlyIn(Dist.CLIENT)
	private static final class SlashRenderTypes extends RenderType {
		private static final RenderState.TransparencyState ADDITIVE = new RenderState.TransparencyState(
				"iceeramen_story_slash_additive", () -> {
					RenderSystem.enableBlend();
					// Source alpha with a destination factor of one adds the glow onto what is
					// already drawn.
					RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
				}, () -> {
					RenderSystem.disableBlend();
					// The default blend is restored so later render types do not inherit additive
					// blending.
					RenderSystem.defaultBlendFunc();
				});
		private static final RenderType CEL = cel("iceeramen_story_slash_cel", CEL_TEXTURE);
		private static final RenderType BOLTS = additive("iceeramen_story_slash_bolts", LIGHTNING_ARC);

		private SlashRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean delegate,
				boolean sorting, Runnable setup, Runnable clear) {
			super(name, format, drawMode, bufferSize, delegate, sorting, setup, clear);
		}

		private static RenderType cel(String name, ResourceLocation texture) {
			// Draw mode 7 is GL_QUADS, matching the four-corner quads the cel builder emits.
			return func_228633_a_(name, DefaultVertexFormats.field_227851_o_, 7, 65536, false, false,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(field_228510_b_)
							.func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_)
							.func_228714_a_(field_228491_A_)
							.func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228495_E_)
							.func_228728_a_(false));
		}

		private static RenderType additive(String name, ResourceLocation texture) {
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 2048, true, true,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(ADDITIVE)
							.func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_)
							.func_228714_a_(field_228491_A_)
							.func_228715_a_(field_228494_D_).func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228496_F_).func_228728_a_(true));
		}
	}
}
