/*
 * Draws a client-only effect for a lane entity: a swaying wind funnel with spiral ribbons and
 * arcs, blade cuts, flying debris, trunk splinters and leaves, dust and ground gashes. The render
 * method turns the entity's tick count into a smooth age, picks a detail tier from camera distance
 * and the visual budget, and packs the matrix, camera offset, tier, outline width and light tint
 * into a CelImpactKit.Ctx that every draw helper writes through. Positions are built in a lane
 * frame (forward, right, up) by local() and end up as offsets from the entity. Random choices come
 * from CelImpactKit.hash01 keyed by the lane seed, an index and a salt, so each frame rebuilds the
 * same pieces. Once brokenAt() is non-negative, the cuts, debris, trunks, clods and gashes stop
 * drawing, and only the funnel can still unwind.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.client.render.jutsu.StoryNpcPoseClientState;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.jutsu.QuickBeheadingDance;
import net.mcreator.iceeramen.systems.jutsu.QuickBeheadingDanceMath;
import net.minecraft.block.BlockState;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * 速攻の斬首舞 · 描画。
 *
 * 渦巻く風の漏斗・螺旋帯・放電の弧・三日月刃・旋回デブリ・幹の破片・土けむり・
 * 地面の斬撃痕を {@link CelImpactKit} で 3 tier (NEAR/MID/FAR) に分けて描く。
 */
@OnlyIn(Dist.CLIENT)
public final class QuickBeheadingDanceRenderer extends EntityRenderer<QuickBeheadingDance.LaneEntity> {
	/**
	 * Every vertex takes its colour from this ramp: U picks the brightness along a row and
	 * CelImpactKit.rowV(row) picks the row. The render method also returns it as the entity
	 * texture.
	 */
	static final ResourceLocation RAMP = new ResourceLocation("iceeramen",
			"textures/jutsu/temari/quick_beheading_ramp.png");

	/**
	 * Render type for the funnel, ribbons, arcs, crescents, wind blades, leaves and splinters. All
	 * of them share the ramp, so only U and the row change between them.
	 */
	private static final RenderType WIND = CelImpactKit.ImpactTypes.solid("iceeramen_quick_beheading_wind", RAMP);

	// === UV：どの ramp 行を引くか（quick_beheading_ramp.png の 4 行） ===============
	static final int R_WIND = 0;   // 渦巻く風列
	static final int R_LEAF = 1;   // 旋回する葉片
	static final int R_WOOD = 2;   // 木材の破片
	static final int R_WHITE = 3;  // 三日月刃・縁取り

	// === 色 ==========================================================================
	static final int WIND_OUTLINE = 0x1D4A58;   // 螺旋帯の濃い青緑アウトライン
	/**
	 * Colours are packed as 0xRRGGBB. vertex() splits them into bytes and always writes alpha 255.
	 * The gash colour instead goes to decalQuad with its own alpha.
	 */
	static final int RIM_MINT = 0x9FE6D8;       // 刃のリム
	static final int CRESCENT_WHITE = 0xFAFFFD; // 三日月刃の白
	static final int GASH = 0x2C2218;           // 地面の斬撃痕

	// === tier 表：{NEAR, MID, FAR} =================================================
	// 渦の輪切り数 / 1 輪の分割 / 螺旋帯の本数 / 旋回デブリ数 / 放電の弧 / 地面の斬撃痕。
	static final int[] RINGS = {16, 11, 7};
	/**
	 * Each table is indexed by Ctx.tier, which render clamps to 0..2, so every array needs exactly
	 * three entries. DEBRIS is read by both the leaf/splinter pass and the clod pass, so both walk
	 * the same indices.
	 */
	static final int[] SEGMENTS = {22, 16, 11};
	static final int[] RIBBONS = {6, 4, 3};
	static final int[] DEBRIS = {64, 40, 18};
	static final int[] ARCS = {7, 5, 3};
	static final int[] GASHES = {26, 16, 8};

	public static final class ModelRegisterHandler {
		@SubscribeEvent
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(QuickBeheadingDance.LANE,
					QuickBeheadingDanceRenderer::new);
			RenderingRegistry.registerEntityRenderingHandler(QuickBeheadingDance.KAMATARI,
					KamatariRenderer::new);
		}
	}

	public static void tickClient(QuickBeheadingDance.LaneEntity entity) {
		if (entity == null || entity.field_70170_p == null || !entity.field_70170_p.field_72995_K)
			return;
		// Runs on every client tick while field_70173_aa is 42 or less, so the pose is registered
		// again each tick rather than once.
		if (entity.field_70173_aa <= 42) // レーン序盤のみ発動者のポーズを登録する
			StoryNpcPoseClientState.register(entity.ownerId(), entity);
	}

	QuickBeheadingDanceRenderer(EntityRendererManager renderManager) {
		super(renderManager);
		this.field_76989_e = 0f; // 影は出さない
	}

	/**
	 * Ignores the frustum and decides visibility only from func_70112_a of the camera distance.
	 * The geometry is drawn at offsets along the lane, far from the entity's own position, so a
	 * frustum test on that position alone could hide the effect while it is still on screen.
	 */
	@Override
	public boolean func_225626_a_(QuickBeheadingDance.LaneEntity entity, ClippingHelper camera, double cx, double cy,
			double cz) {
		// 視錐判定は行わず距離だけで判定する
		return entity.func_70112_a(entity.func_70092_e(cx, cy, cz));
	}

	@Override
	public ResourceLocation func_110775_a(QuickBeheadingDance.LaneEntity entity) {
		return RAMP;
	}

	@Override
	public void func_225623_a_(QuickBeheadingDance.LaneEntity lane, float entityYaw, float partialTicks,
			MatrixStack ps, IRenderTypeBuffer bufferSource, int packedLight) {
		// アニメ時間：tick + 部分 tick
		double age = lane.field_70173_aa + MathHelper.func_76131_a(partialTicks, 0f, 1f);
		double length = lane.laneLength();

		Vector3d epos = lane.func_213303_ch();
		// Camera position minus entity position puts the camera in the same entity-relative space
		// as the vertices. shadeAt and the funnel's inside test rely on this.
		Vector3d camOff = field_76990_c.field_217783_c.func_216785_c().func_178788_d(epos);

		// 距離 tier：渦の足元からカメラまでの距離で決める
		double along = QuickBeheadingDanceMath.along(age, length);
		// The funnel's foot sits on the ground at its current forward position. Tier and lighting
		// are measured from here rather than from the entity origin.
		Vector3d axisBase = local(lane, along, 0, lane.groundAt(along));
		double camAlongDist = camOff.func_178788_d(axisBase).func_72433_c();
		// Example: a camera 30 blocks from the foot gives tier 1. The next line takes the max with
		// JutsuVisualBudget.qualityTier(), so the budget can only coarsen detail. Distance 10 with
		// quality 1 still ends at tier 1, and min(2, …) keeps the index valid for the tier tables.
		int tier = camAlongDist < 24 ? 0 : camAlongDist < 48 ? 1 : 2;
		tier = Math.min(2, Math.max(tier, JutsuVisualBudget.qualityTier()));

		// ライト：渦の足元の 1 ブロック上
		BlockPos lp = new BlockPos(epos.func_178787_e(axisBase).func_72441_c(0, 1, 0));
		float tint = CelImpactKit.lightTint(WorldRenderer.func_228421_a_(lane.field_70170_p, lp));

		Matrix4f m = ps.func_227866_c_().func_227870_a_();
		// Outline thickness depends on the same camera distance, so edges stay visible when the
		// camera is far away.
		CelImpactKit.Ctx c = new CelImpactKit.Ctx(m, camOff, tier, CelImpactKit.outlineFor(camAlongDist), tint);

		// A negative value means the lane is not broken. Any value of 0 or more turns off every
		// cut, debris, trunk and gash pass below.
		int breakTime = lane.brokenAt();
		double swell = QuickBeheadingDanceMath.funnelScale(age);
		double unwind = QuickBeheadingDanceMath.unwind(age, length, breakTime);
		int seed = lane.seed();

		// --- 渦の漏斗・螺旋帯・放電の弧 --------------------------------------------
		c.b = bufferSource.getBuffer(WIND);
		// The funnel, arcs and dust draw only while swell is positive and unwind is below 1, so
		// nothing is emitted before the funnel grows or after it has fully come apart.
		if (swell > 0 && unwind < 1) {
			drawFunnel(c, lane, age, along, swell, unwind, seed, camOff);
			drawArcs(c, lane, age, along, swell, unwind, seed);
		}
		// --- 斬撃・旋回デブリ・幹の破片 ----------------------------------------------
		if (breakTime < 0)
			drawCuts(c, lane, age, length, seed);
		// drawLeavesAndSplinters and drawClods test breakTime and age themselves, so they are
		// called without an outer guard.
		drawLeavesAndSplinters(c, lane, age, length, seed, breakTime);
		if (breakTime < 0)
			drawTrunks(c, lane, age, seed);

		// --- 土けむり・土くれ（CelImpactKit.DUST）-------------------------------------
		c.b = bufferSource.getBuffer(CelImpactKit.DUST);
		if (swell > 0 && unwind < 1)
			drawDust(c, lane, age, along, swell, unwind, seed);
		drawClods(c, lane, age, length, seed, breakTime);

		// decal（地面の斬撃痕）
		if (breakTime < 0)
			drawGashes(bufferSource.getBuffer(CelImpactKit.DECAL), m, lane, age, length, seed, tier);

		super.func_225623_a_(lane, entityYaw, partialTicks, ps, bufferSource, packedLight);
	}

	// =================================================================
	// 座標系：レーン基準のローカル座標（forward=レーン方向, right=横, up=ワールド上）
	// をレーン方向へ回して entity 相対の world オフセットにする。
	// =================================================================

	/** レーンのローカル座標 → world オフセット。 */
	static Vector3d local(QuickBeheadingDance.LaneEntity lane, double fwd, double right, double up) {
		// Rotates lane coordinates into world axes. With direction (1,0), forward maps to +x and
		// right to +z. With (0,1), forward maps to +z and right to −x. Up passes through
		// unchanged, and distances are kept only when (dirX, dirZ) has unit length.
		return new Vector3d(lane.dirX() * fwd - lane.dirZ() * right, up,
				lane.dirZ() * fwd + lane.dirX() * right);
	}

	/** 高さ h（0..1）における渦の芯位置（揺れ込み）。 */
	static Vector3d axis(QuickBeheadingDance.LaneEntity lane, double age, double forward, double swell, double h) {
		double[] sr = QuickBeheadingDanceMath.sway(h, age);
		// sway gives a sideways (sr[0]) and a forward (sr[1]) offset, both scaled by swell. Height
		// is h·9·swell above groundAt(forward), so at h=1 and swell=1 the top is 9 blocks up.
		// Ground is sampled at the unswayed forward position.
		return local(lane, forward + sr[1] * swell, sr[0] * swell, lane.groundAt(forward) + h * 9 * swell);
	}

	// =================================================================
	// 基本プリミティブ
	// =================================================================

	/** 頂点 1 つ（row + u で ramp の色を引く） */
	static void vertex(CelImpactKit.Ctx c, double x, double y, double z, int rgb, float u, int row) {
		// U is clamped to 0.004..0.996 because shadeAt can go past 1. For example
		// 0.12+0.16+0.5+0.3 = 1.08 becomes 0.996, which still samples inside the row. Elements are
		// written as position, colour, UV, then end-vertex.
		c.b.func_227888_a_(c.m, (float) x, (float) y, (float) z)
				.func_225586_a_(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 255)
				.func_225583_a_(u <= 0.004f ? 0.004f : u >= 0.996f ? 0.996f : u, CelImpactKit.rowV(row))
				.func_181675_d();
	}

	/** 4 点四角形（両面）：ua..ue は a→b→d→e の U */
	static void quad2(CelImpactKit.Ctx c, Vector3d a, Vector3d b, Vector3d d, Vector3d e,
			float ua, float ub, float ud, float ue, int row, int rgb) {
		// Each quad is written twice: a→b→d→e, then a→e→d→b with the opposite winding. The face is
		// therefore visible from both sides, at eight vertices per call. Passing the same point
		// for d and e yields a triangle.
		vertex(c, a.field_72450_a, a.field_72448_b, a.field_72449_c, rgb, ua, row);
		vertex(c, b.field_72450_a, b.field_72448_b, b.field_72449_c, rgb, ub, row);
		vertex(c, d.field_72450_a, d.field_72448_b, d.field_72449_c, rgb, ud, row);
		vertex(c, e.field_72450_a, e.field_72448_b, e.field_72449_c, rgb, ue, row);
		vertex(c, a.field_72450_a, a.field_72448_b, a.field_72449_c, rgb, ua, row);
		vertex(c, e.field_72450_a, e.field_72448_b, e.field_72449_c, rgb, ue, row);
		vertex(c, d.field_72450_a, d.field_72448_b, d.field_72449_c, rgb, ud, row);
		vertex(c, b.field_72450_a, b.field_72448_b, b.field_72449_c, rgb, ub, row);
	}

	/** 点 pos の明暗（簡易ライト + カメラへの向き + bright の足し）を ramp の U として返す。 */
	static float shadeAt(CelImpactKit.Ctx c, Vector3d pos, double nx, double ny, double nz, double bright) {
		double vx = c.camX - pos.field_72450_a, vy = c.camY - pos.field_72448_b, vz = c.camZ - pos.field_72449_c;
		// The 1e-4 floor prevents division by zero when a point coincides with the camera.
		double inv = 1.0 / Math.max(1.0e-4, Math.sqrt(vx * vx + vy * vy + vz * vz));
		// The absolute value lights both sides of a double-sided face the same. The normal is not
		// normalised, so its length scales the result.
		double facing = Math.abs(nx * vx + ny * vy + nz * vz) * inv; // カメラを向く面ほど明るい
		// 固定方向からのライト
		double up = 0.5 + 0.5 * (nx * -0.24 + ny * 0.92 + nz * 0.31);
		// Example: normal (0,1,0) with facing 0 and bright 0 gives up = 0.96 and U = 0.12 + 0.48 =
		// 0.60.
		return (float) (0.12 + bright + 0.50 * up + 0.30 * facing);
	}

	// =================================================================
	// 値ノイズ
	// =================================================================

	/** 1 次元 value noise ∈[0,1] */
	static double noise1(double x, int seed, int salt) {
		// Hashes the integer lattice points on each side of x and blends them with smoothstep. At
		// x = 2.25, f = 0.25 and s = 0.156, so the result lies 15.6% of the way from the hash at 2
		// to the hash at 3.
		int i = MathHelper.func_76128_c(x);
		double f = x - i;
		double a = CelImpactKit.hash01(seed, i, salt), b = CelImpactKit.hash01(seed, i + 1, salt);
		double s = f * f * (3 - 2 * f); // smoothstep
		return a + (b - a) * s;
	}

	// =================================================================
	// 渦の漏斗 / 螺旋帯
	// =================================================================

	private static void drawFunnel(CelImpactKit.Ctx c, QuickBeheadingDance.LaneEntity lane, double age,
			double along, double swell, double unwind, int seed, Vector3d camOff) {
		int rings = RINGS[c.tier];
		int segs = SEGMENTS[c.tier];
		double spin = QuickBeheadingDanceMath.spin(age);
		double fade = 1 - unwind; // 解けるにつれて細る

		// カメラが渦の内側にいる間は外殻を描かない
		double camR = Math.hypot(camOff.field_72450_a - axis(lane, age, along, swell, 0.3).field_72450_a,
				camOff.field_72449_c - axis(lane, age, along, swell, 0.3).field_72449_c);
		boolean inside = camR < QuickBeheadingDanceMath.radiusAt(0.3) * swell * 0.8;
		// --- 外殻：輪切り格子 → 側面四角形 -------------------------------------------
		if (!inside) {
			// Grid of rings+1 rows by segs points, with row 0 at the bottom. Tier 0 uses 17×22.
			// Shade is computed once per point so adjacent quads share U values at their corners.
			Vector3d[][] ring = new Vector3d[rings + 1][segs];
			float[][] shade = new float[rings + 1][segs];
			for (int i = 0; i <= rings; i++) {
				double h01 = i / (double) rings;
				// 解けると上端が下がる
				double h = h01 * (1 - 0.45 * unwind);
				Vector3d centre = axis(lane, age, along, swell, h);
				// Unwinding shrinks the shell to between 35% and 100% of 0.46·radiusAt. Example:
				// unwind 0.5 gives a factor of 0.675.
				double r = QuickBeheadingDanceMath.radiusAt(h) * swell * 0.46 * (0.35 + 0.65 * fade);
				for (int j = 0; j < segs; j++) {
					double th = 2 * Math.PI * j / segs;
					double cx = Math.cos(th), cz = Math.sin(th);
					Vector3d p = centre.func_72441_c(cx * r, 0, cz * r);
					ring[i][j] = p;
					// 回転に乗って流れる明度帯
					double band = 0.5 + 0.5 * Math.sin(3 * th - spin * 1.6 + h01 * 9.0);
					// A roughly radial normal with a slight upward tilt, so rings are lit by the
					// fixed light as well as by facing.
					shade[i][j] = shadeAt(c, p, cx, 0.15, cz, -0.06 + 0.22 * band);
				}
			}
			for (int i = 0; i < rings; i++) {
				for (int j = 0; j < segs; j++) {
					// Wrapping the index back to 0 closes the last gap in each ring.
					int j2 = (j + 1) % segs;
					int tint = CelImpactKit.shade(0xffffff, c.tint);
					quadOne(c, ring[i][j], ring[i][j2], ring[i + 1][j2], ring[i + 1][j], shade[i][j],
							shade[i][j2], shade[i + 1][j2], shade[i + 1][j], R_WIND, tint);
				}
			}
		}

		// --- 螺旋帯：unwind で裂けて消える -------------------------------------------
		int ribbons = RIBBONS[c.tier];
		// Twice the ring count, for example 32 steps per ribbon at tier 0.
		int steps = rings * 2; // 帯の分割数
		double outline = c.outline;
		for (int k = 0; k < ribbons; k++) {
			// Ribbons are evenly spaced around the axis, with up to 0.6 rad of hashed jitter so
			// they don't line up.
			double phase = 2 * Math.PI * k / ribbons + CelImpactKit.hash01(seed, k, 0x0B) * 0.6;
			double rate = 1.0 + 0.14 * k; // 帯ごとに回転速度を少し変える
			double twist = Math.PI * (2.2 + 0.35 * k); // 帯の捻れ量
			double radial = 1.0 + 0.06 * k + unwind * 1.4; // 解けると外へ開く
			// Hold the previous step's edges. The first step only fills them, so each ribbon emits
			// at most steps segments.
			Vector3d prevTop = null, prevBot = null, prevTopOut = null, prevBotOut = null;
			float prevU = 0;
			for (int i = 0; i <= steps; i++) {
				double s = i / (double) steps; // 0=底→1=上
				double h = s * (1 - 0.3 * unwind);
				double th = phase + spin * rate + s * twist;
				Vector3d centre = axis(lane, age, along, swell, h);
				double r = QuickBeheadingDanceMath.radiusAt(h) * swell * radial;
				double cx = Math.cos(th), cz = Math.sin(th);
				double half = (0.16 + 0.42 * s) * swell * (1 - 0.6 * unwind); // 帯の幅：上ほど広い
				Vector3d mid = centre.func_72441_c(cx * r, 0, cz * r);
				// The band extends only 0.6 of half below the mid-line, so it sits higher than it
				// hangs.
				Vector3d top = mid.func_72441_c(0, half, 0), bot = mid.func_72441_c(0, -half * 0.6, 0);
				// Outline strips extend c.outline beyond the top and bottom edges.
				Vector3d topOut = top.func_72441_c(0, outline, 0), botOut = bot.func_72441_c(0, -outline, 0);
				// Odd-numbered ribbons get 0.12 extra brightness.
				float u = shadeAt(c, mid, cx, 0.2, cz, 0.12 * (k & 1)); // 帯ごとに交互の明度
				// 裂け目：noise が閾値以下の区間は帯を張らない
				double tear = noise1(s * 7.0 - age * 0.35 + k * 3.1, seed, 20 + k);
				boolean open = tear > 0.18 + 0.62 * unwind;
				// Only the current step is tested. The previous points are updated even when the
				// step is closed, so a later open step bridges back only to the immediately
				// preceding step.
				if (prevTop != null && open) {
					int tint = CelImpactKit.shade(0xffffff, c.tint);
					quad2(c, prevBot, bot, top, prevTop, prevU, u, u, prevU, R_WIND, tint);
					// 上下の縁取り
					int edge = CelImpactKit.shade(WIND_OUTLINE, Math.max(0.75f, c.tint));
					quad2(c, prevTop, top, topOut, prevTopOut, 0.5f, 0.5f, 0.5f, 0.5f, R_WHITE, edge);
					quad2(c, prevBotOut, botOut, bot, prevBot, 0.5f, 0.5f, 0.5f, 0.5f, R_WHITE, edge);
				}
				prevTop = top;
				prevBot = bot;
				prevTopOut = topOut;
				prevBotOut = botOut;
				prevU = u;
			}
		}
	}

	/** 外殻の側面格子用の四角形。 */
	static void quadOne(CelImpactKit.Ctx c, Vector3d a, Vector3d b, Vector3d d, Vector3d e,
			float ua, float ub, float ud, float ue, int row, int rgb) {
		// Forwards unchanged to quad2, so shell quads are also double-sided.
		quad2(c, a, b, d, e, ua, ub, ud, ue, row, rgb);
	}

	// =================================================================
	// 渦の外に走る短い放電の弧（R_WHITE の細い帯）
	// =================================================================

	private static void drawArcs(CelImpactKit.Ctx c, QuickBeheadingDance.LaneEntity lane, double age,
			double along, double swell, double unwind, int seed) {
		int arcs = ARCS[c.tier];
		double spin = QuickBeheadingDanceMath.spin(age);
		for (int k = 0; k < arcs; k++) {
			// Each arc keeps a fixed height between 0.15 and 0.95 and a fixed start angle taken
			// from the seed. Only spin moves it, at a per-arc rate of 1.6+0.2k.
			double h = 0.15 + 0.8 * CelImpactKit.hash01(seed, k, 0x29); // 弧の高さ
			double th0 = CelImpactKit.hash01(seed, k, 0x2A) * Math.PI * 2
					+ spin * (1.6 + 0.2 * k);
			double span = 1.1 + 0.6 * CelImpactKit.hash01(seed, k, 0x2B); // 弧の広がり
			double r = QuickBeheadingDanceMath.radiusAt(h) * swell
					* (1.18 + 0.12 * CelImpactKit.hash01(seed, k, 0x2C)) * (1 + unwind);
			Vector3d centre = axis(lane, age, along, swell, h);
			double half = 0.05 * swell + 0.02;
			// Eight segments per arc. Their width follows sin(πt), so both ends taper to zero, and
			// (1−unwind) thins them.
			int n = 8;
			Vector3d pa = null, pb = null;
			for (int i = 0; i <= n; i++) {
				double t = i / (double) n;
				double th = th0 + span * t;
				double w = half * Math.sin(Math.PI * t) * (1 - unwind);
				// Height rises from −0.175·swell to +0.175·swell along the arc, tilting it.
				Vector3d p = centre.func_72441_c(Math.cos(th) * r, (t - 0.5) * 0.35 * swell, Math.sin(th) * r);
				Vector3d a = p.func_72441_c(0, w, 0), b = p.func_72441_c(0, -w, 0);
				if (pa != null)
					quad2(c, pb, b, a, pa, 0.5f, 0.5f, 0.5f, 0.5f, R_WHITE,
							CelImpactKit.shade(CRESCENT_WHITE, c.tint));
				pa = a;
				pb = b;
			}
		}
	}

	// =================================================================
	// 渦の足元の土けむり：低い帯 + 周囲の塊
	// =================================================================

	private static void drawDust(CelImpactKit.Ctx c, QuickBeheadingDance.LaneEntity lane, double age,
			double along, double swell, double unwind, int seed) {
		Vector3d base = axis(lane, age, along, swell, 0);
		int[] res = CelImpactKit.SKIRT_RES[c.tier];
		// 外へ拡がる低い帯
		double ring = QuickBeheadingDanceMath.radiusAt(0) * swell + 0.55 * swell + unwind * 1.8;
		// Height pulses with age and drops to 30% at full unwind. Below 0.02 the band is skipped.
		double height = (0.95 + 0.25 * Math.sin(age * 0.6)) * swell * (1 - 0.7 * unwind);
		if (height > 0.02) {
			CelImpactKit.Blob skirt = CelImpactKit.buildBand(res[0], res[1],
					base.field_72450_a, base.field_72449_c, ring, 0.45 * swell + 0.10, height, 7,
					QuickBeheadingDanceMath.spin(age) * 0.8, base.field_72448_b);
			CelImpactKit.drawBlob(c, skirt, R_WIND, 0f, 1f);
		}
		// 帯の外周を回る塊
		int billows = c.tier == 0 ? 9 : c.tier == 1 ? 6 : 3;
		int[] lobe = CelImpactKit.LOBE_RES[c.tier];
		for (int k = 0; k < billows; k++) {
			double th = CelImpactKit.hash01(seed, k, 0x3D) * Math.PI * 2
					+ QuickBeheadingDanceMath.spin(age) * 0.9;
			// Billows circle 0.25·swell outside the skirt and alternate between the wind and leaf
			// rows.
			double r = ring + 0.25 * swell;
			double size = (0.42 + 0.30 * CelImpactKit.hash01(seed, k, 0x3E)) * swell
					* (1 - 0.5 * unwind) * (0.85 + 0.15 * Math.sin(age * 0.5 + k));
			// Tiny billows are skipped instead of built.
			if (size < 0.05)
				continue;
			CelImpactKit.Blob billow = CelImpactKit.buildBlob(lobe[0], lobe[1],
					base.field_72450_a + Math.cos(th) * r, base.field_72448_b + size * 0.55,
					base.field_72449_c + Math.sin(th) * r, size, 0.75, base.field_72448_b);
			CelImpactKit.drawBlob(c, billow, k % 2 == 0 ? R_WIND : R_LEAF, 0f, 1f);
		}
	}

	// =================================================================
	// 旋回する葉片・木材破片・土くれ
	// {x, y, z, size, 角度1, 角度2, 角度3（度）, kind(0 leaf,1 splinter,2 clod)}
	// =================================================================

	/** 刃がレーン上の位置 forward を通過する tick。 */
	static double passTick(double forward) {
		// Estimates the tick at which the blade reaches a forward distance. Nothing moves before
		// 1.8 blocks, then it travels 1.15 blocks per tick, starting at tick 32. Example: forward
		// 5.5 gives 30 + 3.7/1.15 + 2 ≈ 35.2.
		double run = Math.max(0, forward - 1.8);
		return 30 + run / 1.15 + 2;
	}

	/**
	 * Returns {x, y, z, size, three angles, kind} for piece i at this age, or null outside its
	 * life. All values come from hashes and age, so no piece state is stored between frames.
	 */
	static double[] debris(QuickBeheadingDance.LaneEntity lane, int i, int count, double age, double length,
			int seed) {
		// 分布：刃の通過範囲に散らばる
		double span = Math.max(1, length - 1.8 - 1.0);
		// Stratified spread: piece i gets its own slice of the span, jittered within that slice.
		// Example: length 20, count 40, i 10 and hash 0.5 give along ≈ 2.8 + 17.2·10.5/40 ≈ 7.3.
		double along = 2.8 + span * (i + CelImpactKit.hash01(seed, i, 0x47)) / count;
		// The +1 launches each piece one tick before the blade's estimated pass.
		double d = age - passTick(along) + 1;   // この片の飛翔経過 tick
		double life = 24 + 6 * CelImpactKit.hash01(seed, i, 0x48);
		if (d < 0 || d > life)
			return null;
		// Kind 0 (leaf) when the first hash is below 0.55. Otherwise a second hash chooses
		// splinter (1) or clod (2).
		int kind = CelImpactKit.hash01(seed, i, 0x49) < 0.55f ? 0
				: CelImpactKit.hash01(seed, i, 0x4A) < 0.5f ? 1 : 2;
		// Sideways start between −2.2 and +2.2 blocks.
		double across = (CelImpactKit.hash01(seed, i, 0x4B) - 0.5) * 2 * 2.0 * 1.1;
		double phaseP = CelImpactKit.hash01(seed, i, 0x4C) * Math.PI * 2 + d * (kind == 0 ? 0.42 : 0.30);
		// 放物飛行（上へ打ち上げ、重力で落ちる）。地面より下には行かない
		double vUp = kind == 0 ? 0.85 : (kind == 1 ? 0.95 : 0.75);
		double grav = kind == 0 ? 0.028 : 0.050;
		// Parabolic rise clamped to 0.05 above ground. At d = 10 a leaf is at 8.5 − 2.8 = 5.7, and
		// a clod at 7.5 − 5.0 = 2.5 lands by d = 15.
		double y = Math.max(0.05, vUp * d - grav * d * d);
		double orbit = 0.30 + d * (kind == 0 ? 0.20 : 0.26);
		double rt = across + Math.cos(phaseP) * orbit;
		double fwd = along + d * (0.32 + 0.20 * CelImpactKit.hash01(seed, i, 0x4D))
				+ Math.sin(phaseP) * orbit * 0.6;
		Vector3d pos = local(lane, fwd, rt, lane.groundAt(along) + y);
		// 寿命の最後 6 tick で縮む
		double fadeOut = MathHelper.func_151237_a((life - d) / 6.0, 0, 1);
		double size = (kind == 0 ? 0.32 : kind == 1 ? 0.50 : 0.32)
				* (0.75 + 0.5 * CelImpactKit.hash01(seed, i, 0x4E)) * fadeOut;
		double rate = kind == 0 ? 26 : 34;   // 回転速度（deg/tick）
		// kind is stored as a double, and callers compare it with == against 0, 1 and 2.
		return new double[] { pos.field_72450_a, pos.field_72448_b, pos.field_72449_c, size,
				CelImpactKit.hash01(seed, i, 0x4F) * 360 + d * rate,
				CelImpactKit.hash01(seed, i, 0x50) * 360 + d * rate * 0.7,
				CelImpactKit.hash01(seed, i, 0x51) * 360 + d * rate * 1.3,
				kind };
	}

	private static void drawLeavesAndSplinters(CelImpactKit.Ctx c, QuickBeheadingDance.LaneEntity lane,
			double age, double length, int seed, int breakTime) {
		// No blade has cut before tick 30, and a broken lane shows no debris.
		if (breakTime >= 0 || age < 30)
			return;
		int count = DEBRIS[c.tier];
		for (int i = 0; i < count; i++) {
			double[] d = debris(lane, i, count, age, length, seed);
			if (d == null || d[7] == 2 || d[3] < 0.02)
				continue;
			// Clods (kind 2) are skipped here and drawn by drawClods in the DUST buffer. Each
			// index is therefore drawn in exactly one of the two passes.
			if (d[7] == 0)
				leaf(c, d, seed + i);
			else
				splinter(c, d);
		}
	}

	/** 土くれ（kind 2）を CelImpactKit の岩で描く。 */
	private static void drawClods(CelImpactKit.Ctx c, QuickBeheadingDance.LaneEntity lane, double age,
			double length, int seed, int breakTime) {
		if (breakTime >= 0 || age < 30)
			return;
		int count = DEBRIS[c.tier];
		for (int i = 0; i < count; i++) {
			double[] d = debris(lane, i, count, age, length, seed);
			if (d == null || d[7] != 2 || d[3] < 0.02)
				continue;
			// The clod seed mixes the lane seed and the index, so each rock's shape stays the same
			// from frame to frame.
			CelImpactKit.celRock(c, d[0], d[1], d[2], (float) d[3], (float) d[4], (float) d[5],
					(float) d[6], seed * 31 + i);
		}
	}

	/** roll→pitch→yaw（度）の順で局所オフセットを回す。 */
	static Vector3d turn(double x, double y, double z, double yaw, double pitch, double roll) {
		// Rolls about z, then pitches about x, then yaws about y. Example: (0,0,1) with yaw 90 and
		// the rest 0 becomes (1,0,0).
		double cr = Math.cos(Math.toRadians(roll)), sr = Math.sin(Math.toRadians(roll));
		double cp = Math.cos(Math.toRadians(pitch)), sp = Math.sin(Math.toRadians(pitch));
		double cw = Math.cos(Math.toRadians(yaw)), sw = Math.sin(Math.toRadians(yaw));
		double x1 = x * cr - y * sr;
		double y1 = x * sr + y * cr;
		double y2 = y1 * cp - z * sp;
		double z2 = y1 * sp + z * cp;
		return new Vector3d(x1 * cw + z2 * sw, y2, -x1 * sw + z2 * cw);
	}

	// --- 葉（row1）：2 枚の三角形
	private static void leaf(CelImpactKit.Ctx c, double[] d, int seed) {
		double size = d[3];
		Vector3d o = new Vector3d(d[0], d[1], d[2]);
		// Debris slots 4..6 are passed as yaw, pitch and roll. The leaf's long axis is local z:
		// tip 0.6·size ahead, stem 0.5 behind, sides ±0.3.
		Vector3d tip = o.func_178787_e(turn(0, 0, size * 0.6, d[4], d[5], d[6]));
		Vector3d stem = o.func_178787_e(turn(0, 0, -size * 0.5, d[4], d[5], d[6]));
		Vector3d l = o.func_178787_e(turn(-size * 0.3, 0, size * 0.05, d[4], d[5], d[6]));
		Vector3d r = o.func_178787_e(turn(size * 0.3, 0, size * 0.05, d[4], d[5], d[6]));
		// 明暗は hash で 2 段階に分ける
		float light = CelImpactKit.hash01(seed, 1, 0x5A) < 0.5f ? 0.42f : 0.72f;
		int tint = CelImpactKit.shade(0xffffff, c.tint);
		// Repeating the last point makes each quad a triangle: stem-left-tip and stem-tip-right.
		// The right half is about 0.18 darker, which reads as a fold.
		quad2(c, stem, l, tip, tip, light, light, light + 0.15f, light + 0.15f, R_LEAF, tint);
		quad2(c, stem, tip, r, r, light - 0.18f, light - 0.05f, light - 0.18f, light - 0.18f,
				R_LEAF, tint);
	}

	// --- 木材破片（row2）：細長い直方体
	private static void splinter(CelImpactKit.Ctx c, double[] d) {
		double size = d[3];
		// Thickness is floored at 0.03 so small splinters don't go flat.
		double w = Math.max(0.03, size * 0.11);
		Vector3d o = new Vector3d(d[0], d[1], d[2]);
		Vector3d[] k = new Vector3d[8];
		// 長さは z 方向
		double hh = size * 0.5;
		// Bits of i choose the corner: bit 0 picks x, bit 1 picks y, bit 2 picks z. k[5] is
		// therefore (+x, −y, +z).
		for (int i = 0; i < 8; i++) {
			double x = (i & 1) == 0 ? -w : w;
			double y = (i & 2) == 0 ? -w * 0.7 : w * 0.7;
			double z = (i & 4) == 0 ? -hh : hh;
			k[i] = o.func_178787_e(turn(x, y, z, d[4], d[5], d[6]));
		}
		int tint = CelImpactKit.shade(0xffffff, c.tint);
		// 6 面（両面）。面ごとに U を変えて明暗をつける
		quad2(c, k[0], k[1], k[5], k[4], 0.45f, 0.45f, 0.45f, 0.45f, R_WOOD, tint); // -y 側
		quad2(c, k[2], k[3], k[7], k[6], 0.80f, 0.80f, 0.80f, 0.80f, R_WOOD, tint); // +y 側
		quad2(c, k[0], k[2], k[6], k[4], 0.30f, 0.30f, 0.30f, 0.30f, R_WOOD, tint); // -x 側
		quad2(c, k[1], k[3], k[7], k[5], 0.60f, 0.60f, 0.60f, 0.60f, R_WOOD, tint); // +x 側
		quad2(c, k[4], k[5], k[7], k[6], 0.95f, 0.95f, 0.95f, 0.95f, R_WOOD, tint); // 木口（+z）
		quad2(c, k[0], k[1], k[3], k[2], 0.95f, 0.95f, 0.95f, 0.95f, R_WOOD, tint); // 木口（-z）
	}

	// =================================================================
	// レーン上の幹：刃の通過時に三日月刃と破片・葉を散らす
	// =================================================================

	/** レーンごとの幹テーブルのキャッシュ。 */
	private static final Map<QuickBeheadingDance.LaneEntity, double[][]> TRUNKS = new WeakHashMap<>();

	/**
	 * Caps both the table size and the scan. The scan stops once this many trunks are found,
	 * nearest to the lane start first.
	 */
	static final int MAX_TRUNKS = 24;

	/**
	 * レーン上の幹のテーブル：{forward, right, baseY, topY}（entity 相対）。
	 * 最初の呼び出しでワールドを走査し、以後はキャッシュを返す。
	 */
	static double[][] trunks(QuickBeheadingDance.LaneEntity lane) {
		// Weak keys drop an entry once the lane entity is no longer strongly referenced. The first
		// result, empty or not, is kept for good, so blocks changed later are not seen.
		double[][] hit = TRUNKS.get(lane);
		if (hit != null)
			return hit;
		List<double[]> out = new ArrayList<>();
		Set<Long> seen = new HashSet<>();
		BlockPos.Mutable mp = new BlockPos.Mutable();
		Vector3d origin = lane.func_213303_ch();
		double L = lane.laneLength();
		// Samples every 0.5 blocks from 1.8 to the lane length, with nine sideways offsets from −2
		// to +2.
		for (double s = 1.8; s <= L && out.size() < MAX_TRUNKS; s += 0.5) {
			for (double t = -2.0; t <= 2.0; t += 0.5) {
				Vector3d world = origin.func_178787_e(local(lane, s, t, lane.groundAt(s)));
				int bx = MathHelper.func_76128_c(world.field_72450_a), bz = MathHelper.func_76128_c(world.field_72449_c);
				// Packs the block column's x into the high 32 bits and z into the low 32 bits. A
				// column is marked as seen only when a log is found, so an empty column can be
				// tested again from another sample.
				long key = (long) bx << 32 ^ (bz & 0xffff_ffffL);
				if (seen.contains(key))
					continue;
				// 足元から 3 ブロック上までで原木を探す
				int cy = MathHelper.func_76128_c(world.field_72448_b + 0.05);
				int baseY = Integer.MIN_VALUE;
				for (int dy = 0; dy <= 3; dy++) {
					mp.func_181079_c(bx, cy + dy, bz);
					if (lane.field_70170_p.func_180495_p(mp).func_235714_a_(BlockTags.field_200031_h)) {
						baseY = cy + dy;
						break;
					}
				}
				if (baseY == Integer.MIN_VALUE)
					continue;
				seen.add(key);
				// 原木・葉が続く限り上へ（最大 14 ブロック）
				int top;
				// Climbs while the next block is in either tag, up to 14 blocks. Example: base 64
				// with matching blocks through 70 and a miss at 71 gives top = 70, stored as 71
				// minus the origin's y.
				for (top = baseY; top < baseY + 14; top++) {
					mp.func_181079_c(bx, top + 1, bz);
					BlockState above = lane.field_70170_p.func_180495_p(mp);
					if (!above.func_235714_a_(BlockTags.field_200031_h)
							&& !above.func_235714_a_(BlockTags.field_206952_E))
						break;
				}
				// Converts the column centre's offset from the entity into lane coordinates.
				// drawTrunks passes en[0] and en[1] back through local() as forward and right.
				double[] en = QuickBeheadingDanceMath.laneFrame(lane.dirX(), lane.dirZ(),
						bx + 0.5 - origin.field_72450_a, 0, bz + 0.5 - origin.field_72449_c);
				out.add(new double[] { en[0], en[1], baseY - origin.field_72448_b, top + 1 - origin.field_72448_b });
				if (out.size() >= MAX_TRUNKS)
					break;
			}
		}
		double[][] arr = out.toArray(new double[0][]);
		TRUNKS.put(lane, arr);
		return arr;
	}

	/**
	 * 幹ごとに刃の通過 tick（{@link #passTick}）から 30 tick の間、
	 * 三日月刃・木材破片・葉を描く。
	 */
	private static void drawTrunks(CelImpactKit.Ctx c, QuickBeheadingDance.LaneEntity lane, double age, int seed) {
		// Trunk effects appear no earlier than the first blade at tick 30.
		if (age < 30)
			return;
		double[][] table = trunks(lane);
		int splinterCount = c.tier == 0 ? 10 : c.tier == 1 ? 6 : 3;
		int leafCount = c.tier == 0 ? 16 : c.tier == 1 ? 9 : 4;
		for (int n = 0; n < table.length; n++) {
			double[] tr = table[n];
			// Each trunk animates for 30 ticks from the blade's estimated pass at its forward
			// distance.
			double d = age - passTick(tr[0]);
			if (d < 0 || d > 30)
				continue;
			// Multiplying by 7919 gives each trunk its own seed, so neighbouring trunks scatter
			// differently.
			int tseed = seed ^ (n * 7919);
			if (d < 5) {
				// 幹を切った瞬間の三日月刃
				Vector3d cutAt = local(lane, tr[0], tr[1], tr[2] + 1.1);
				// d·1.2 compresses crescent()'s 0..6 range into the trunk's first 5 ticks, 1.1
				// blocks above the base.
				crescent(c, lane, cutAt, d * 1.2, tseed);
			}
			// 木材破片
			for (int i = 0; i < splinterCount; i++) {
				// Each splinter lives 18 to 24 ticks. Salts 201 to 209 keep its hashes independent
				// of the debris salts.
				double life = 18 + 6 * CelImpactKit.hash01(tseed, i, 201);
				if (d > life)
					continue;
				double h0 = 0.4 + 1.6 * CelImpactKit.hash01(tseed, i, 202);
				double acr = (CelImpactKit.hash01(tseed, i, 203) - 0.5) * 2;
				double sp = 0.35 + 0.30 * CelImpactKit.hash01(tseed, i, 204);
				double fwd = tr[0] + d * sp;
				double rt = tr[1] + acr * d * 0.18;
				// Arcs up and then falls, clamped just above the trunk base. Example: h0 1, d 10
				// and rise 0.38 give 1 + 3.8 − 3.0 = 1.8.
				double up = tr[2] + h0 + d * (0.28 + 0.20 * CelImpactKit.hash01(tseed, i, 205)) - 0.030 * d * d;
				if (up < tr[2] + 0.05)
					up = tr[2] + 0.05;
				Vector3d pos = local(lane, fwd, rt, up);
				double fade = MathHelper.func_151237_a((life - d) / 5.0, 0, 1);
				double[] piece = {pos.field_72450_a, pos.field_72448_b, pos.field_72449_c,
						(0.45 + 0.4 * CelImpactKit.hash01(tseed, i, 206)) * fade,
						CelImpactKit.hash01(tseed, i, 207) * 360 + d * 30,
						CelImpactKit.hash01(tseed, i, 208) * 360 + d * 24,
						CelImpactKit.hash01(tseed, i, 209) * 360 + d * 36, 1 };
				splinter(c, piece);
			}
			// 幹の上部から散る葉（放物落ち＋回転）
			for (int i = 0; i < leafCount; i++) {
				// Leaves start 0 to 6 ticks late and live 22 ticks. A late leaf is therefore cut
				// off by the 30-tick trunk window before its fade finishes.
				double jit = CelImpactKit.hash01(tseed, i, 211) * 6; // 開始タイミングを散らす
				double e = d - jit;
				if (e < 0 || e > 22)
					continue;
				// Leaves start 1.5 to 3.5 blocks below the top of the scanned column.
				double h0 = tr[3] - 1.5 - 2 * CelImpactKit.hash01(tseed, i, 212); // 幹上部の高さ
				double side = CelImpactKit.hash01(tseed, i, 213);
				double phase = side * Math.PI * 2 + e * 0.35;
				double out = 0.8 + e * 0.15;
				double fwd = tr[0] + e * 0.4 + Math.sin(phase) * out;
				double rt = tr[1] + Math.cos(phase) * out;
				// Drifts slowly (0.012·e²) and swirls around the trunk, never dropping below the
				// base.
				double up = Math.max(tr[2] + 0.05, h0 + e * 0.12 - 0.012 * e * e);
				Vector3d pos = local(lane, fwd, rt, up);
				double fade = MathHelper.func_151237_a((22 - e) / 5.0, 0, 1);
				leaf(c, new double[] { pos.field_72450_a, pos.field_72448_b, pos.field_72449_c,
						(0.28 + 0.14 * CelImpactKit.hash01(tseed, i, 214)) * fade,
						CelImpactKit.hash01(tseed, i, 215) * 360 + e * 24,
						CelImpactKit.hash01(tseed, i, 216) * 360 + e * 17,
						CelImpactKit.hash01(tseed, i, 217) * 360 + e * 29, 0 }, tseed + i);
			}
		}
	}

	// =================================================================
	// 鎌の斬撃：三日月刃 + 飛ぶ風の刃
	// =================================================================

	/** 鎌の位置（entity 相対） */
	static Vector3d kamatariAt(QuickBeheadingDance.LaneEntity lane, double age, double length, int seed) {
		// Converts the lane's kamatariPoint at this age into an offset from the entity.
		return lane.kamatariPoint(age).func_178788_d(lane.func_213303_ch());
	}

	/**
	 * 直近 2 回の斬撃（7 tick 間隔）をそれぞれ 6 tick 描く。
	 * 1 回おきに風の刃も飛ばす。
	 */
	private static void drawCuts(CelImpactKit.Ctx c, QuickBeheadingDance.LaneEntity lane, double age, double length,
			int seed) {
		// A negative value means no cut has happened yet.
		int last = QuickBeheadingDanceMath.lastCutTick(age, length);
		if (last < 0)
			return;
		for (int back = 0; back < 2; back++) {
			int cut = last - back * 7;
			if (cut < 30)
				continue;
			// Each cut draws from 1.5 ticks after its tick for 6 ticks. Example: age 40.5 with
			// last cut 37 gives d = 2, while the previous cut at 30 gives d = 9 and is skipped.
			double d = age - cut - 1.5;
			if (d < 0 || d > 6)
				continue;
			// The position is sampled 2 ticks after the cut and raised 0.9 blocks.
			Vector3d at = kamatariAt(lane, cut + 2.0, length, seed).func_72441_c(0, 0.90, 0); // 胴の高さ
			crescent(c, lane, at, d, seed ^ (cut * 977));
			// Integer division counts cuts from tick 30 in steps of 7, so cuts at 30, 44, 58… also
			// launch a wind blade and 37, 51… do not.
			if (((cut - 30) / 7) % 2 == 0)
				windBlade(c, lane, at, d, seed ^ (cut * 131));
		}
	}

	/**
	 * 細い三日月刃の弧。d:0=出始め／6=消える。
	 * 弧は時間とともに半径を広げながら先端へ掃き、太さは細っていく。
	 */
	private static void crescent(CelImpactKit.Ctx c, QuickBeheadingDance.LaneEntity lane, Vector3d at, double d,
			int seed) {
		// k runs from 0 to 1 over the 6-tick life. tilt and yaw come from the seed, so a given cut
		// always shows the same arc.
		double k = d / 6.0;
		// 弧の面の傾きと向きは seed で決める
		double tilt = (CelImpactKit.hash01(seed, 0, 101) - 0.5) * 1.4;
		double yaw = CelImpactKit.hash01(seed, 0, 102) * Math.PI * 2;
		// The radius grows from 1.3 to 2.9. Example: k = 0.25 gives 1.3 + 1.6·0.5 = 2.1.
		double r = 1.3 + 1.6 * Math.sqrt(k); // 前半に速く開く
		// 角度範囲：先端が掃き、尾が追う
		double a1 = -1.3 + 3.2 * Math.min(1, k * 1.6);
		double a0 = a1 - 2.2 * (1 - k * 0.5);
		// The width reaches zero at k = 1, so the early return skips frames where k is above about
		// 0.97.
		double width = 0.34 * (1 - k); // 時間とともに細る
		if (width < 0.01)
			return;
		int n = 14;
		// The arc's plane is spanned by ux and uy. Their y parts are set by tilt, and their
		// horizontal direction by yaw.
		Vector3d ux = new Vector3d(Math.cos(yaw), Math.sin(tilt) * 0.6, Math.sin(yaw)).func_72432_b();
		Vector3d uy = new Vector3d(-Math.sin(yaw) * Math.sin(tilt), Math.cos(tilt), Math.cos(yaw) * Math.sin(tilt))
				.func_72432_b();
		Vector3d pi = null, po = null, pr = null;
		for (int i = 0; i <= n; i++) {
			double t = i / (double) n;
			double th = a0 + (a1 - a0) * t;
			// 両端を細め、太い部分を先端寄りにする
			double w = width * Math.sin(Math.PI * Math.pow(t, 0.7));
			Vector3d dir = ux.func_186678_a(Math.cos(th)).func_178787_e(uy.func_186678_a(Math.sin(th)));
			// The band reaches w inward but only 0.4·w outward, so the outer edge stays crisp.
			Vector3d inner = at.func_178787_e(dir.func_186678_a(r - w));
			Vector3d outer = at.func_178787_e(dir.func_186678_a(r + w * 0.40));
			// The mint rim sits 0.06 plus half the outline beyond the outer edge.
			Vector3d rim = at.func_178787_e(dir.func_186678_a(r + w * 0.40 + 0.06 + c.outline * 0.5));
			if (pi != null) {
				quad2(c, pi, inner, outer, po, 0.5f, 0.5f, 0.5f, 0.5f, R_WHITE,
						CelImpactKit.shade(CRESCENT_WHITE, c.tint));
				quad2(c, po, outer, rim, pr, 0.5f, 0.5f, 0.5f, 0.5f, R_WHITE,
						CelImpactKit.shade(RIM_MINT, c.tint)); // 外縁のリム
			}
			pi = inner;
			po = outer;
			pr = rim;
		}
	}

	/**
	 * 斬撃位置からレーン前方へ飛ぶ薄い風の刃。6 tick で細って消える。
	 */
	private static void windBlade(CelImpactKit.Ctx c, QuickBeheadingDance.LaneEntity lane, Vector3d from, double d,
			int seed) {
		// The blade moves 1.4 blocks per tick ahead of the cut and sinks at most 0.7. Its sideways
		// offset of ±1 is fixed by the seed.
		double travel = d * 1.4;
		// 前方へ進みつつ少しずつ沈む
		Vector3d at = from.func_178787_e(local(lane, 1.5 + travel,
				(CelImpactKit.hash01(seed, 0, 111) - 0.5) * 2.0, -Math.min(0.7, d * 0.18)));
		// Thins linearly and returns once d is above 5.625.
		double w = 0.16 * (1 - d / 6.0);
		if (w < 0.01)
			return;
		double span = 1.1; // 弧の角度範囲
		int n = 10;
		Vector3d pa = null, pb = null, pr = null;
		for (int i = 0; i <= n; i++) {
			double t = i / (double) n;
			double th = -span + span * 2 * t;
			double wt = w * Math.sin(Math.PI * t);
			// The arc bends backward: the centre point has no forward offset, and the ends trail
			// about 0.38 blocks while spanning about ±1.16 sideways.
			Vector3d p = at.func_178787_e(local(lane, Math.cos(th) * 0.7 - 0.7, Math.sin(th) * 1.3, 0));
			Vector3d a = p.func_72441_c(0, wt, 0), b = p.func_72441_c(0, -wt, 0);
			// The rim point sits 0.08 plus half the outline behind each point. With p repeated,
			// each rim quad becomes a triangle.
			Vector3d r = p.func_178787_e(local(lane, -0.08 - c.outline * 0.5, 0, 0));
			if (pa != null) {
				quad2(c, pb, b, a, pa, 0.5f, 0.5f, 0.5f, 0.5f, R_WHITE,
						CelImpactKit.shade(CRESCENT_WHITE, c.tint));
				quad2(c, pr, r, p, p, 0.5f, 0.5f, 0.5f, 0.5f, R_WHITE,
						CelImpactKit.shade(RIM_MINT, c.tint));
			}
			pa = a;
			pb = b;
			pr = r;
		}
	}

	// =================================================================
	// 地面の斬撃痕（decal 経路の楔形四角形）
	// =================================================================

	private static void drawGashes(IVertexBuilder decal, Matrix4f m,
			QuickBeheadingDance.LaneEntity lane, double age, double length, int seed, int tier) {
		int count = GASHES[tier];
		// Gashes fade over the final 16 ticks of the lane's lifetime. Example: life 100 at age 92
		// gives alpha 100.
		int life = QuickBeheadingDanceMath.lifetime(length);
		double fadeAll = MathHelper.func_151237_a((life - age) / 16.0, 0, 1);

		for (int i = 0; i < count; i++) {
			// Uses a slightly shorter span than debris (length − 3.3), so gashes stay a little
			// further inside the lane's end.
			double along = 2.8 + (length - 1.8 - 1.5) * (i + CelImpactKit.hash01(seed, i, 0x79)) / count;
			double d = age - passTick(along);
			if (d < 0)
				continue;
			// A gash grows over 3 ticks after the blade passes and never shrinks. Only the global
			// fade removes it.
			double grow = MathHelper.func_151237_a(d / 3.0, 0, 1); // 刃の通過後 3 tick で伸びきる
			int alpha = (int) (200 * fadeAll);
			// Alpha of 4 or below means fadeAll is under about 0.025, so the gash is skipped.
			if (alpha <= 4)
				continue;

			double across = (CelImpactKit.hash01(seed, i, 0x7A) - 0.5) * 2 * 2.0 * 0.9;
			// Rotates each gash up to ±0.6 rad away from the lane direction.
			double roll = (CelImpactKit.hash01(seed, i, 0x7B) - 0.5) * 1.2;
			double len = (0.9 + 1.2 * CelImpactKit.hash01(seed, i, 0x7C)) * grow;
			double wid = 0.07 + 0.04 * CelImpactKit.hash01(seed, i, 0x7D);
			double ca = Math.cos(roll), sa = Math.sin(roll);
			// Lifts the gash 0.02 above the ground so it sits above the surface.
			double gy = lane.groundAt(along) + 0.02;

			// 根元が太く先が細い楔形
			Vector3d p0 = local(lane, along - ca * len * 0.5, across - sa * len * 0.5, gy);
			Vector3d p1 = local(lane, along + ca * len * 0.5, across + sa * len * 0.5, gy);
			// Unit sideways vector scaled to the half-width. Up is 0, so it never changes height.
			Vector3d side = local(lane, -sa * wid, ca * wid, 0);
			// Wedge shape: the p0 end gets the full half-width and the p1 end only 30% of it.
			CelImpactKit.decalQuad(decal, m,
					p0.field_72450_a, p0.field_72448_b, p0.field_72449_c,
					p1.field_72450_a, p1.field_72448_b, p1.field_72449_c,
					p1.field_72450_a + side.field_72450_a * 0.3, p1.field_72448_b, p1.field_72449_c + side.field_72449_c * 0.3,
					p0.field_72450_a + side.field_72450_a, p0.field_72448_b, p0.field_72449_c + side.field_72449_c,
					GASH, alpha);
			// 反対側の半分
			CelImpactKit.decalQuad(decal, m,
					p0.field_72450_a - side.field_72450_a, p0.field_72448_b, p0.field_72449_c - side.field_72449_c,
					p1.field_72450_a - side.field_72450_a * 0.3, p1.field_72448_b, p1.field_72449_c - side.field_72449_c * 0.3,
					p1.field_72450_a, p1.field_72448_b, p1.field_72449_c,
					p0.field_72450_a, p0.field_72448_b, p0.field_72449_c, GASH, alpha);
		}
	}
}
