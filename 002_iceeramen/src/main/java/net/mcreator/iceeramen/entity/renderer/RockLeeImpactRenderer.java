package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.jutsu.RockLeeImpactTimeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Rock-Lee-specific impact renderer: the heavy landing
 * ({@link #renderWeightThud}), the Eight Gates release
 * ({@link #renderGatesBurst} crack field + thrown rocks), and the Gates body
 * aura ({@link #renderGatesAura}).
 *
 * The heavy landing is built from CelImpactKit pieces: a layered billow cloud
 * fanned out along the travel direction with a low ring band, a few dust
 * streaks leaving the cloud rim, stone ribs rising from the ground, and rock
 * chunks thrown outward that come to rest on the ground.
 */
@OnlyIn(Dist.CLIENT)
public final class RockLeeImpactRenderer {

    // ---- Eight Gates: additive body-aura textures + their passes ----
    private static final ResourceLocation CLOAK = new ResourceLocation("iceeramen", "textures/effects/eight_gates_cloak_aura.png");
    private static final RenderType CLOAK_RENDER = CelImpactKit.ImpactTypes.additive("iceeramen_eight_gates_cloak", CLOAK);
    private static final ResourceLocation GROUND = new ResourceLocation("iceeramen", "textures/effects/eight_gates_ground_aura.png");
    private static final RenderType GROUND_RENDER = CelImpactKit.ImpactTypes.additive("iceeramen_eight_gates_ground", GROUND);

    // Body aura sheet shape: crossed vertical sheets around the body that climb
    // and fade, sampled from a horizontal frame strip.
    private static final float GATE_CLOAK_WIDTH = 2.4F;       // half-width multiplier of a sheet
    private static final float GATE_CLOAK_VOLUME = 1.2F;      // sheet height multiplier
    private static final float GATE_RISE_SPEED = 0.045F;      // base climb rate per tick
    private static final int GATE_CLOAK_ALPHA = 84;           // peak alpha of the main sheet
    private static final int GATE_CLOAK_FRAMES = 4;           // animation frames across U
    private static final float GATE_FLICKER_RATE = 0.28F;     // frame steps per tick
    private static final float GATE_BASE_FADE = 0.32F;        // share of the sheet height feathered in at the base
    private static final float GATE_BASE_BOW = 0.2F;          // how far the base edge arches up toward the sheet sides
    private static final int GATE_SHEET_COLUMNS = 4;          // columns per sheet

    private static final int STREAK = 0xF6F6EE;   // pale grit streaming out of the cloud

    private RockLeeImpactRenderer() {}

    /** The heavy landing. {@code axX}/{@code axZ} is the outward direction and
     *  {@code sideX}/{@code sideZ} the forward direction, both in world space;
     *  {@code groundY} is the ground height. */
    public static void renderWeightThud(Entity carrier, float since, Vector3d originWorld,
            double groundY, double axX, double axZ, double sideX, double sideZ, int seed,
            MatrixStack mat, IRenderTypeBuffer bufferSource, int packedLight) {
        int tick = MathHelper.func_76141_d(since);
        // Nothing is drawn outside ticks 0 to 75.
        if (tick < 0 || tick >= 76) return;
        Vector3d camPos = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
        Vector3d offset = camPos.func_178788_d(originWorld);
        double distance = offset.func_72433_c();
        // Tiers by camera distance: under 20 blocks is 0, under 40 is 1, otherwise 2.
        int base = distance < 20.0 ? 0 : distance < 40.0 ? 1 : 2;
        // The visual budget can force a coarser tier than distance alone.
        int tier = Math.min(2, Math.max(base, JutsuVisualBudget.qualityTier()));
        // Cloud and rock tint follow the light level at the landing spot.
        float tint = CelImpactKit.lightTint(packedLight);
        CelImpactKit.Ctx ctx = new CelImpactKit.Ctx(mat.func_227866_c_().func_227870_a_(),
                offset, tier, CelImpactKit.outlineFor(distance), tint);
        ctx.b = bufferSource.getBuffer(CelImpactKit.DUST);

        // The cloud and streaks stop after tick 48, and chunks are dropped at tier 2. The ribs
        // draw for the whole window.
        if (tick < 48) {
            drawCloud(ctx, carrier, tick, groundY, axX, axZ, sideX, sideZ, seed);
            drawStreaks(ctx, tick, since, groundY, axX, axZ, sideX, sideZ, seed);
        }
        if (tier < 2) {
            drawChunks(ctx, since, groundY, axX, axZ, seed);
        }
        // Stone ribs, drawn solid with the rock texture.
        IVertexBuilder stone = bufferSource.getBuffer(RenderType.func_228638_b_(CelImpactKit.ROCK));
        drawShards(mat, stone, tick, groundY, axX, axZ, seed, tint);
    }

    // ---------------------------------------------------------------------
    // Billow cloud (layered lobes, cached per shape step)
    // ---------------------------------------------------------------------

    private static void drawCloud(CelImpactKit.Ctx ctx, Entity carrier, int tick,
            double groundY, double axX, double axZ, double sideX, double sideZ, int seed) {
        // One cache per carrier entity, created on first draw.
        CelImpactKit.CloudCache cache = CelImpactKit.CACHE.get(carrier);
        if (cache == null) {
            cache = new CelImpactKit.CloudCache();
            CelImpactKit.CACHE.put(carrier, cache);
        }
        int step = RockLeeImpactTimeline.cloudShapeStep(tick);
        // The cache is rebuilt whenever the shape step, the tier or the whole tick changes, so
        // frames within one tick reuse the same lobe meshes.
        if (cache.step != step || cache.tier != ctx.tier || cache.t != tick) {
            cache.step = step;
            cache.tier = ctx.tier;
            cache.t = tick;
            cache.lobes.clear();
            // The skirt is cleared here and stays null when skirtScale is 0, so no band is drawn
            // on those ticks.
            cache.skirt = null;
            buildCloud(cache, ctx.tier, tick, step, groundY, axX, axZ, sideX, sideZ, seed);
        }
        // Skip lobes the camera sits inside (camera-relative distance).
        for (CelImpactKit.Lobe lobe : cache.lobes) {
            double cdx = ctx.camX - lobe.cx, cdy = ctx.camY - lobe.cy, cdz = ctx.camZ - lobe.cz;
            // Compares squared distances, so the 1.15 factor puts the cutoff about 7% beyond the
            // lobe radius (sqrt 1.15 ≈ 1.072).
            if (cdx * cdx + cdy * cdy + cdz * cdz < lobe.radius * lobe.radius * 1.15) continue;
            CelImpactKit.drawBlob(ctx, lobe.blob, 0, lobe.low ? -0.03f : 0f, 1f);
        }
        if (cache.skirt != null) CelImpactKit.drawBlob(ctx, cache.skirt, 1, 0.06f, 0.7f);
    }

    /** Build the lobes for one cloud state: per layer a spaced row of main
     *  lobes plus smaller rim lobes, each seeded, with a small per-step drift. */
    private static void buildCloud(CelImpactKit.CloudCache cache, int tier, int t, int step,
            double groundY, double axX, double axZ, double sideX, double sideZ, int seed) {
        int[] res = CelImpactKit.LOBE_RES[tier];
        double rise = RockLeeImpactTimeline.cloudRise(t);
        // index runs across all layers, so each lobe gets distinct hash seeds.
        int index = 0;
        // Lobes stay inside a 250-degree fan around the outward direction.
        double fan = Math.toRadians(250.0);
        for (int layer = 0; layer < RockLeeImpactTimeline.LAYER_LOBES.length; layer++) {
            int n = RockLeeImpactTimeline.LAYER_LOBES[layer];
            int rim = RockLeeImpactTimeline.RIM_LOBES[layer];
            float grow = RockLeeImpactTimeline.layerGrowth(t, layer);
            // Odd layers are shifted by half a lobe spacing.
            for (int k = 0; k < n + rim; k++, index++) {
                float scale = RockLeeImpactTimeline.lobeScale(t, layer, index);
                // The loop's update clause advances index even on continue, so skipped lobes keep
                // every later lobe's hash seeds stable while the scale curve hides or reveals
                // lobes.
                if (scale <= 0.01f) continue;
                boolean rimLobe = k >= n;
                double jitterA = CelImpactKit.hash01(seed, index, 11);
                // Main lobes sit at evenly spaced slots with up to a quarter spacing of jitter,
                // and rim lobes land anywhere in the fan. With n = 4 the spacing is 62.5 degrees,
                // slot 0 centres at -93.75 and odd layers add 31.25.
                double az = rimLobe ? (-fan * 0.5 + fan * CelImpactKit.hash01(seed, index, 15))
                        : (-fan * 0.5 + fan * ((k + 0.5) + 0.5 * (CelImpactKit.hash01(seed, index, 12) - 0.5)) / n
                           + ((layer % 2) * fan * 0.5 / n));
                double reach = RockLeeImpactTimeline.LAYER_RADIUS[layer];
                double along = rimLobe ? (RockLeeImpactTimeline.LAYER_SPREAD[layer] + reach * 0.7)
                        : RockLeeImpactTimeline.LAYER_SPREAD[layer]
                                * (0.7 + 0.5 * CelImpactKit.hash01(seed, index, 13));
                // Layer height scales from 35% to 100% with growth. Main lobes jitter by ±0.3
                // reach and rim lobes by ±0.4 reach.
                double y = RockLeeImpactTimeline.LAYER_HEIGHT[layer] * (0.35 + 0.65 * grow) + rise
                        + (CelImpactKit.hash01(seed, index, 14) - 0.5) * (rimLobe ? 0.8 : 0.6) * reach;
                // Higher lobes sit further out along the outward direction.
                double ahead = 0.85 + 0.1 * y;
                // Example: a lobe at y = 1 is pushed 0.95 along the outward axis on top of its fan
                // position.
                double wa = Math.cos(az) * along + ahead, ws = Math.sin(az) * along;
                // Per-state whole-lobe drift.
                double driftWa = (CelImpactKit.hash01(seed, index, 40 + step) - 0.5) * 0.12;
                double driftWs = (CelImpactKit.hash01(seed, index, 60 + step) - 0.5) * 0.12;
                double lx = axX * (wa) + sideX * (ws) + driftWa;
                double lz = axZ * (wa) + sideZ * (ws) + driftWs;
                // Keeps lobe centres at least 0.2 (main) or 0.3 (rim) above the ground.
                double ly = groundY + Math.max(rimLobe ? 0.3 : 0.2, y);
                // Main lobes span 0.72 to 1.24 reach and rim lobes 0.38 to 0.58 reach, before the
                // scale and a per-step ±6% wobble.
                double radius = reach * (rimLobe ? 0.38 + 0.2 * jitterA : 0.72 + 0.52 * jitterA)
                        * scale * (0.94 + 0.12 * CelImpactKit.hash01(seed, index, 80 + step));
                boolean low = layer == 0;
                CelImpactKit.Lobe lobe = new CelImpactKit.Lobe();
                lobe.cx = lx; lobe.cy = ly; lobe.cz = lz; lobe.radius = radius; lobe.low = low;
                // Rim lobes use a coarser mesh, floored at 4 and 6 segments.
                lobe.blob = CelImpactKit.buildBlob(rimLobe ? Math.max(4, res[0] - 2) : res[0],
                        rimLobe ? Math.max(6, res[1] - 3) : res[1],
                        lx, ly, lz, radius, low && !rimLobe ? 0.82 : 1.0, groundY + 0.01);
                cache.lobes.add(lobe);
            }
        }
        // Dust skirt: a low ring band hugging the ground.
        float skirt = RockLeeImpactTimeline.skirtScale(t);
        if (skirt > 0f) {
            int[] rr = CelImpactKit.SKIRT_RES[tier];
            // With skirt = 1 the band radius is 1.55, and with skirt near 0 it is 1.05.
            double radius = 1.05 + 0.5 * skirt;
            cache.skirt = CelImpactKit.buildBand(rr[0], rr[1],
                    axX * 0.35, axZ * 0.35, radius, 0.42 * skirt, 0.5 * skirt, 9,
                    seed * 0.31 + step * 0.6, groundY + 0.01);
        }
    }

    // ---------------------------------------------------------------------
    // Directional dust streaks: thin tapered strokes leaving the cloud
    // ---------------------------------------------------------------------

    /**
     * Three streaks starting at the cloud's outer rim and running outward,
     * alternating sides, each drawn as a dark outline stroke under a pale one.
     */
    private static void drawStreaks(CelImpactKit.Ctx ctx, int t, float tickTime,
            double groundY, double axX, double axZ, double sideX, double sideZ, int seed) {
        float length = RockLeeImpactTimeline.streakLength(t);
        if (length <= 0f) return;
        for (int k = 0; k < 3; k++) {
            // Streak k borrows layer k's height, spread and radius, so the layer tables need at
            // least three entries.
            int layer = k;
            double height = RockLeeImpactTimeline.LAYER_HEIGHT[layer] + 0.25
                    + (CelImpactKit.hash01(seed, k, 101) - 0.5) * 0.3;
            // Seeded sideways offset, alternating sides.
            double side = (k % 2 == 0 ? 1.0 : -1.0) * (0.25 + 0.3 * CelImpactKit.hash01(seed, k, 102));
            double dx = axX + sideX * side * 0.4, dz = axZ + sideZ * side * 0.4;
            double dn = Math.sqrt(dx * dx + dz * dz);
            // Normalising needs the blended direction to be non-zero. With perpendicular unit axis
            // and side vectors it never is zero.
            dx /= dn; dz /= dn;
            // Starts at the outer rim of the matching layer's rim lobes, using the same 0.85
            // forward shift. After tick 3 it creeps out 0.12 per tick, so tickTime 8 adds 0.6.
            double rimR = 0.85 + RockLeeImpactTimeline.LAYER_SPREAD[layer]
                    + RockLeeImpactTimeline.LAYER_RADIUS[layer] * 0.7 + 0.12 * Math.max(0f, tickTime - 3f);
            double travel = (0.9 + 0.5 * CelImpactKit.hash01(seed, k, 103)) * length;
            double ox = axX * rimR + sideX * side, oz = axZ * rimR + sideZ * side;
            double oy = groundY + height;
            // Polyline with a gentle wave that dies out toward the tip.
            int segs = 4;
            double[] px = new double[segs + 1], py = new double[segs + 1], pz = new double[segs + 1];
            for (int i = 0; i <= segs; i++) {
                double f = i / (double) segs;
                // The wave amplitude is 0.07 at the root and 0 at the tip. The phase is offset by
                // k so the streaks don't bend in step.
                double bend = Math.sin(f * Math.PI * 1.6 + k) * 0.07 * (1.0 - f);
                px[i] = ox + dx * travel * f;
                py[i] = oy + bend + 0.04 * f;
                pz[i] = oz + dz * travel * f;
            }
            for (int i = 0; i < segs; i++) {
                // Width tapers linearly from 0.055 at the root to 0 at the tip.
                double w0 = 0.055 * (1.0 - i / (double) segs);
                double w1 = 0.055 * (1.0 - (i + 1) / (double) segs);
                // The dark outline stroke goes first, widened by 0.8 times the outline width and
                // pushed 0.01 away from the camera, so the pale stroke drawn next stays on top.
                strokeSegment(ctx, px[i], py[i], pz[i], px[i + 1], py[i + 1], pz[i + 1], w0 + ctx.outline * 0.8, w1 + ctx.outline * 0.8, 0x5C5648, -0.01);
                strokeSegment(ctx, px[i], py[i], pz[i], px[i + 1], py[i + 1], pz[i + 1], w0, w1, STREAK, 0.0);
            }
        }
    }

    /** Stroke between world points, facing and lifted toward the camera. */
    private static void strokeSegment(CelImpactKit.Ctx ctx, double ax, double ay, double az,
            double bx, double by, double bz, double w0, double w1, int rgb, double lift) {
        double[] to = CelImpactKit.toward(ctx, ax, ay, az);
        double[] along = CelImpactKit.norm(bx - ax, by - ay, bz - az);
        // Crossing the segment direction with the camera direction gives a width axis
        // perpendicular to both, so the strip faces the viewer. It degenerates when a segment
        // points straight at the camera.
        double[] w = CelImpactKit.norm(along[1] * to[2] - along[2] * to[1],
                along[2] * to[0] - along[0] * to[2], along[0] * to[1] - along[1] * to[0]);
        double ly = to[1] * lift, ln = to[2] * lift, llx = to[0] * lift;
        CelImpactKit.flatQuad(ctx, ax - w[0] * w0 + llx, ay - w[1] * w0 + ly, az - w[2] * w0 + ln, ax + w[0] * w0 + llx, ay + w[1] * w0 + ly, az + w[2] * w0 + ln, bx + w[0] * w1 + llx, by + w[1] * w1 + ly, bz + w[2] * w1 + ln, bx - w[0] * w1 + llx, by - w[1] * w1 + ly, bz - w[2] * w1 + ln, rgb);
    }

    // ---------------------------------------------------------------------
    // Stone ribs + thrown rock chunks
    // ---------------------------------------------------------------------

    /** Seven stone ribs in a ring around the landing point, leaning outward;
        their height follows the timeline's shard rise. */
    private static void drawShards(MatrixStack mat, IVertexBuilder b, int tick,
            double groundY, double axX, double axZ, int seed, float tint) {
        float env = RockLeeImpactTimeline.shardRise(tick);
        if (env <= 0f) return;
        int ribs = 7;
        for (int i = 0; i < ribs; i++) {
            // Seven equal slots, each jittered by up to 0.6 of a slot, with the whole ring rotated
            // by the seed.
            double ang = Math.PI * 2 * (i + 0.6 * CelImpactKit.hash01(seed, i, 201)) / ribs + seed * 0.13;
            double reach = 0.3 + 0.32 * CelImpactKit.hash01(seed, i, 202);
            double originX = Math.cos(ang) * reach, originZ = Math.sin(ang) * reach;
            double height = (0.38 + 0.5 * CelImpactKit.hash01(seed, i, 203)) * env;
            float width = 0.3f + 0.2f * CelImpactKit.hash01(seed, i, 204);
            float topAngle = 16f + 24f * CelImpactKit.hash01(seed, i, 205);
            float facing = (float) Math.toDegrees(Math.atan2(originZ, originX)) - 90f;
            CelImpactKit.rockSpike(mat, b, originX, groundY, originZ, facing, topAngle,
                    width, (float) height, tint);
        }
    }

    /** Rock chunks thrown outward around the outward direction, two of them
        heavier boulders; they tumble in flight, come to rest on the ground and
        shrink away with the timeline's chunk scale. */
    private static void drawChunks(CelImpactKit.Ctx ctx, float tickTime, double groundY,
            double axX, double axZ, int seed) {
        int tick = MathHelper.func_76141_d(tickTime);
        float decay = RockLeeImpactTimeline.chunkScale(tick);
        if (decay <= 0f) return;
        int chunks = 8;
        for (int i = 0; i < chunks; i++) {
            // Indices 0 and 1 are the boulders: slower, with a lower launch and larger size.
            boolean boulder = i < 2; // a couple of heavy outward boulders
            // Spread is ±115 degrees around the outward direction.
            double ang = Math.atan2(axZ, axX) + Math.toRadians((CelImpactKit.hash01(seed, i, 301) - 0.5) * 230.0);
            double speed = boulder ? (0.05 + 0.04 * CelImpactKit.hash01(seed, i, 302))
                    : (0.1 + 0.12 * CelImpactKit.hash01(seed, i, 302));
            double inward = Math.cos(ang) * speed, side = Math.sin(ang) * speed;
            double up = boulder ? (0.26 + 0.08 * CelImpactKit.hash01(seed, i, 303))
                    : (0.3 + 0.2 * CelImpactKit.hash01(seed, i, 303));
            double[] pos = RockLeeImpactTimeline.chunkPosition(tickTime, inward, up, side, 0.18);
            float size = (boulder ? 0.4f + 0.14f * CelImpactKit.hash01(seed, i, 304)
                    : 0.18f + 0.16f * CelImpactKit.hash01(seed, i, 304)) * decay;
            // Uses the same up and 0.18 as chunkPosition, so the resting switch matches the
            // landing.
            boolean rest = RockLeeImpactTimeline.chunkResting(tickTime, up, 0.18);
            // In flight: tumbling chunks. Once landed: no spin, a fixed seeded tilt.
            float spin = rest ? 0f : tickTime * (boulder ? 9f : 14f + 20f * CelImpactKit.hash01(seed, i, 305));
            CelImpactKit.celRock(ctx, pos[0], groundY + pos[1] + size * 0.3f, pos[2], size,
                    360f * CelImpactKit.hash01(seed, i, 306),
                    rest ? 8f + (boulder ? 20f : 70f) * CelImpactKit.hash01(seed, i, 307) : spin, spin * 0.6f + 40f * CelImpactKit.hash01(seed, i, 308), seed * 31 + i);
        }
    }

    // ---------------------------------------------------------------------
    // Eight Gates: body aura
    // ---------------------------------------------------------------------

    /** Eight Gates aura with the default gate (0), third person. */
    public static void renderGatesAura(LivingEntity lee, float ageTick, float activeSinceTick,
            int burstSeed, MatrixStack mat, IRenderTypeBuffer buffers) {
        renderGatesAura(lee, ageTick, activeSinceTick, burstSeed, mat, buffers, 0, false);
    }

    /**
     * Eight Gates body aura: a ground pool under the entity plus rising cloak
     * sheets around the body, coloured, sized and paced per gate. A negative
     * {@code activeSinceTick} means no burst is running. In first person the
     * sheets are cut off at a fixed height on the body.
     */
    public static void renderGatesAura(LivingEntity lee, float ageTick, float activeSinceTick,
            int burstSeed, MatrixStack mat, IRenderTypeBuffer buffers, int gate, boolean firstPerson) {
        // Invisible entities get no aura.
        if (lee == null || lee.func_82150_aj()) return;

        int[] cols = gatePalette(gate);
        float vol = gateSize(gate);
        float str = gateStrength(gate);
        // Burst flare and glow from the release timeline.
        int burstTick = activeSinceTick < 0 ? -1 : MathHelper.func_76141_d(activeSinceTick);
        float flare = RockLeeImpactTimeline.burstFlare(burstTick);
        float growl = RockLeeImpactTimeline.burstGlow(burstTick);

        boolean clip = firstPerson;

        // Floors keep small entities from shrinking the aura below a 1.5 by 0.5 body.
        float h = Math.max(1.5f, lee.func_213302_cg());
        float w = Math.max(0.5f, lee.func_213311_cf());
        // First person: sheets are clipped just below mid-body (relative to the
        // body centre the sheets are drawn around).
        float yCut = clip ? (h * 0.42f - h * 0.5f) : Float.MAX_VALUE;

        // Ground pool, dimmer while airborne.
        float rise = GATE_RISE_SPEED * gateRise(gate);
        // Uses the entry from before the push, so the pool stays at foot level. Alpha example:
        // gate 8, no glow, on the ground gives 96.6 * 1.4 ≈ 135, which drops to about 61 in the
        // air.
        groundPool(mat.func_227866_c_(), buffers.getBuffer(GROUND_RENDER), ageTick, w, vol * flare, cols,
                (int) (96.6f * str * (1f + 0.6f * growl) * (lee.func_233570_aj_() ? 1.0f : 0.45f)));

        // The try/finally keeps the push and pop balanced even if a draw throws.
        mat.func_227860_a_();
        try {
            mat.func_227861_a_(0.0, h * 0.5, 0.0);
            MatrixStack.Entry e = mat.func_227866_c_();

            // Main sheet in the primary colour.
            IVertexBuilder b = buffers.getBuffer(CLOAK_RENDER);
            risingCloak(e, b, ageTick, burstSeed, w, h, vol * flare, rise,
                    cols[0], cols[1], cols[2], (int) (84f * str * (1f + 0.7f * growl)), yCut, 0f);
            // Second, narrower sheet in the secondary colour: skipped at gate 1.
            if (gate != 1) {
                // XORing the seed gives this sheet a different frame and phase pattern from the
                // main one.
                risingCloak(e, b, ageTick, burstSeed ^ 0x2F61, w, h * 0.92f, vol * 0.62f * flare, rise * 1.15f,
                        cols[3], cols[4], cols[5], (int) (58.8f * str * (1f + 0.7f * growl)), yCut, 0.5f);
            }
            // Narrowest, fastest sheet at a different phase.
            risingCloak(e, b, ageTick, burstSeed ^ 0x6C3B, w, h * 0.96f, vol * 0.42f * flare, rise * 1.4f,
                    cols[3], cols[4], cols[5], (int) (46.2f * str * (1f + 0.5f * growl)), yCut, 0.25f);
        } finally {
            mat.func_227865_b_();
        }
    }

    /** Per-gate palette {r0, g0, b0, r1, g1, b1}: primary and secondary colour. */
    static int[] gatePalette(int gate) {
        switch (gate) {
            case 1: return new int[]{176, 214, 255, 236, 246, 255};
            case 2: return new int[]{40, 182, 236, 190, 244, 255};
            case 6: return new int[]{70, 255, 120, 226, 255, 214};
            case 7: return new int[]{40, 210, 214, 196, 250, 255};
            case 8: return new int[]{214, 18, 22, 255, 78, 60};
            default: return new int[]{52, 232, 140, 214, 255, 226};
        }
    }

    /** Aura size multiplier per gate. */
    static float gateSize(int gate) {
        switch (gate) {
            case 1: return 0.78f;
            case 2: return 0.92f;
            case 3: return 1.05f;
            case 4: return 1.08f;
            case 5: return 1.12f;
            case 6: return 1.24f;
            case 7: return 1.3f;
            case 8: return 1.42f;
            default: return 1.0f;
        }
    }

    /** Aura alpha multiplier per gate. */
    static float gateStrength(int gate) {
        return gate == 1 ? 0.55f : gate == 2 ? 0.8f : gate == 6 ? 1.25f : gate == 7 ? 1.3f : gate == 8 ? 1.4f : 1.0f;
    }

    /** Sheet climb speed multiplier per gate; from gate 6 it grows by 0.1 per gate. */
    static float gateRise(int gate) {
        // Gate 6 gives 1.35 and gate 8 gives 1.55. Gates 0 and 3 to 5 share 1.25.
        return gate == 1 ? 0.85f : gate == 2 ? 1.1f : gate >= 6 ? 1.25f + 0.1f * (gate - 5) : 1.25f;
    }

    /**
     * Three staggered layers of crossed vertical sheets that climb over the
     * lower body, fading in and out over their cycle. Each sheet has a
     * feathered, arched base and is clipped at {@code yUpper}.
     */
    private static void risingCloak(MatrixStack.Entry e, IVertexBuilder b, float age, int seed,
            float baseW, float loomH, float wScale, float rise, int c0, int c1, int c2, int sheetA,
            float yUpper, float phase) {
        Matrix4f pose = e.func_227870_a_();
        Matrix3f nrm = e.func_227872_b_();
        // Example: a 0.6-wide entity at size 1 gives max(0.56, 0.54) * 2.4 = 1.344.
        float hw = Math.max(0.56f, baseW * 0.9f) * GATE_CLOAK_WIDTH * wScale;
        float hh = Math.max(1.55f, loomH * 1.08f) * GATE_CLOAK_VOLUME * Math.max(0.8f, wScale);
        float climb = loomH * 0.46f;

        int planeCount = 3; // crossed planes per layer
        for (int l = 0; l < 3; l++) {
            // Cycle position in [0, 1). The three layers are a third of a cycle apart, and the low
            // five bits of the seed add at most 0.115 of extra phase.
            float pf = fractional(age * rise + l / 3f + phase + (seed & 31) * 0.0037f);
            // Sine over half a turn is 0 at both ends of the cycle, so each sheet fades in as it
            // starts climbing and out as it finishes.
            float env = MathHelper.func_76126_a(pf * (float) Math.PI);
            float pulse = 0.94f + 0.06f * MathHelper.func_76126_a(age * 0.24f + l * 2.17f + seed * 0.0019f);
            float sheetHW = hw * pulse * (0.92f + pf * 0.11f);
            // The base climbs from the feet (-loomH / 2) by up to 46% of loomH over one cycle.
            float bot = -loomH * 0.5f + pf * climb;
            // Clip the sheet at the upper bound.
            float top = Math.min(bot + hh, yUpper);
            // Sheets with less than 0.05 left under the cut are dropped.
            if (top <= bot + 0.05f) continue; // nothing left below the bound
            int a = MathHelper.func_76125_a((int) (env * sheetA), 0, 255);
            if (a <= 0) continue;
            float fadeH = hh * GATE_BASE_FADE;  // feathered base band
            float flareH = hh * GATE_BASE_BOW; // base arch height
            int flicker = MathHelper.func_76141_d(age * GATE_FLICKER_RATE);
            for (int p = 0; p < planeCount; p++) {
                double ar = p * Math.PI / planeCount + l * 0.19 + seed * 0.00031;
                float cx = (float) Math.cos(ar), sx = (float) Math.sin(ar);
                // Each plane shows its own frame of the strip.
                int frame = Math.floorMod(flicker + l * 3 + p + seed, GATE_CLOAK_FRAMES);
                // Named v but used as the U range of one frame in the strip. Frame 2 covers 0.5 to
                // 0.75.
                float v0 = frame / (float) GATE_CLOAK_FRAMES;
                float v1 = (frame + 1) / (float) GATE_CLOAK_FRAMES;
                // Each sheet is split into columns so the base can arch with x^2.
                for (int col = 0; col < GATE_SHEET_COLUMNS; col++) {
                    // Four columns with edges at -1, -0.5, 0, 0.5 and 1.
                    float x0 = -1f + 2f * col / 4f;
                    float x1 = -1f + 2f * (col + 1) / 4f;
                    // The base arches by x squared. The centre column edge stays at bot, and the
                    // outer edges (x = ±1) rise by the full flareH, capped at top.
                    float b0 = Math.min(bot + flareH * x0 * x0, top);
                    float b1 = Math.min(bot + flareH * x1 * x1, top);
                    float m0 = Math.min(b0 + fadeH, top);
                    float m1 = Math.min(b1 + fadeH, top);
                    // When top clips the feathered band, its upper edge only reaches a partial
                    // alpha. A band cut to half of fadeH gets a / 2.
                    int ma0 = (int) (a * Math.min(1f, (m0 - b0) / fadeH));
                    int ma1 = (int) (a * Math.min(1f, (m1 - b1) / fadeH));
                    float u0 = v0 + (v1 - v0) * (x0 + 1f) * 0.5f;
                    float u1 = v0 + (v1 - v0) * (x1 + 1f) * 0.5f;
                    // Feathered base band: transparent at the base edge.
                    sheetVertex(b, pose, nrm, x0, b0, bot, hh, sheetHW, cx, sx, u0, c0, c1, c2, 0);
                    sheetVertex(b, pose, nrm, x1, b1, bot, hh, sheetHW, cx, sx, u1, c0, c1, c2, 0);
                    sheetVertex(b, pose, nrm, x1, m1, bot, hh, sheetHW, cx, sx, u1, c0, c1, c2, ma1);
                    sheetVertex(b, pose, nrm, x0, m0, bot, hh, sheetHW, cx, sx, u0, c0, c1, c2, ma0);
                    // The solid upper quad is skipped when the feathered band already reaches the
                    // clipped top.
                    if (top <= Math.min(m0, m1) + 0.01f) continue;
                    sheetVertex(b, pose, nrm, x0, m0, bot, hh, sheetHW, cx, sx, u0, c0, c1, c2, a);
                    sheetVertex(b, pose, nrm, x1, m1, bot, hh, sheetHW, cx, sx, u1, c0, c1, c2, a);
                    sheetVertex(b, pose, nrm, x1, top, bot, hh, sheetHW, cx, sx, u1, c0, c1, c2, a);
                    sheetVertex(b, pose, nrm, x0, top, bot, hh, sheetHW, cx, sx, u0, c0, c1, c2, a);
                }
            }
        }
    }

    /** One sheet vertex: x in -1..1 across the sheet, which narrows slightly
        toward its top; V runs from 1 at the sheet base to 0 at its top. */
    private static void sheetVertex(IVertexBuilder b, Matrix4f pose, Matrix3f nrm, float x, float y,
            float bot, float hh, float sheetHW, float cx, float sx, float u, int c0, int c1,
            int c2, int a) {
        // along runs from 0 at bot to 1 at bot + hh. A sheet clipped below its full height
        // therefore never samples V near 0.
        float along = (y - bot) / hh;
        // The sheet is 24% narrower at full height.
        float w = x * sheetHW * (1f - 0.24f * along);
        // The normal (-sx, 0, cx) is perpendicular to the plane's direction (cx, sx).
        auraVertex(b, pose, nrm, cx * w, y, sx * w, u, 1f - along, c0, c1, c2, a, -sx, cx);
    }

    /** Ground pool: two counter-rotating textured quads under the entity,
        the inner one smaller and dimmer in the secondary colour. */
    private static void groundPool(MatrixStack.Entry e, IVertexBuilder b, float age, float baseW,
            float wScale, int[] cols, int alpha) {
        if (alpha <= 0) return;
        Matrix4f pose = e.func_227870_a_();
        Matrix3f nrm = e.func_227872_b_();
        // Radius wobbles by ±4%.
        float radius = Math.max(0.56f, baseW * 0.9f) * 1.45f * wScale * (1 + 0.04f * MathHelper.func_76126_a(age * 0.31f));
        float rot = age * 0.035f;
        float y = 0.025f;
        int lobeAlpha = MathHelper.func_76125_a(alpha, 0, 255);
        for (int p = 0; p < 2; p++) {
            float r = (p == 0) ? radius : radius * 0.55f;
            // The inner quad counter-spins at 1.6 times the speed, starting 0.7 rad apart.
            float spin = (p == 0) ? rot : -rot * 1.6f + 0.7f;
            int lc0 = cols[p == 0 ? 0 : 3];
            int lc1 = cols[p == 0 ? 1 : 4];
            int lc2 = cols[p == 0 ? 2 : 5];
            int a = (p == 0) ? lobeAlpha : (int) (lobeAlpha * 0.6f);
            float cs = MathHelper.func_76134_b(spin) * r, sn = MathHelper.func_76126_a(spin) * r;
            auraVertex(b, pose, nrm, -cs + sn, y, -sn - cs, 0f, 0f, lc0, lc1, lc2, a, 0f, 1f);
            auraVertex(b, pose, nrm, -cs - sn, y, -sn + cs, 0f, 1f, lc0, lc1, lc2, a, 0f, 1f);
            auraVertex(b, pose, nrm, cs - sn, y, sn + cs, 1f, 1f, lc0, lc1, lc2, a, 0f, 1f);
            auraVertex(b, pose, nrm, cs + sn, y, sn - cs, 1f, 0f, lc0, lc1, lc2, a, 0f, 1f);
            y += 0.004f; // keep the inner quad above the outer one
        }
    }

    private static float fractional(float v) {
        // Floor-based, so negative inputs also land in [0, 1).
        return v - MathHelper.func_76141_d(v);
    }

    /** A full-bright aura vertex with a horizontal normal (nx, 0, nz). */
    private static void auraVertex(IVertexBuilder b, Matrix4f pose, Matrix3f nrm,
            float x, float y, float z, float u, float v, int r, int g, int bl, int a,
            float nx, float nz) {
        // 15728880 packs full block and sky light, so the aura ignores world lighting.
        b.func_227888_a_(pose, x, y, z).func_225586_a_(r, g, bl, a).func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(15728880)
                .func_227887_a_(nrm, nx, 0f, nz).func_181675_d();
    }

    // ---------------------------------------------------------------------
    // Eight Gates release burst: the crack field + thrown rocks
    // ---------------------------------------------------------------------

    /**
     * The Eight Gates release: crack ribbons spreading over the ground from
     * the release point, and small rocks hopping up around it.
     */
    private static final int GATE_RELEASE = 22; // burst length in ticks

    public static void renderGatesBurst(float tickTime, Vector3d originWorld, int seed,
            MatrixStack mat, IRenderTypeBuffer bufferSource, int packedLight) {
        int tick = MathHelper.func_76141_d(tickTime);
        // The burst lasts ticks 0 to 21.
        if (tick < 0 || tick >= GATE_RELEASE) return;
        float tint = CelImpactKit.lightTint(packedLight);

        // The crack field: ribbons radiating from the release point.
        float spread = RockLeeImpactTimeline.burstCrackSpread(tick);
        float crackAlpha = RockLeeImpactTimeline.burstCrackAlpha(tick);
        if (spread > 0f && crackAlpha > 0f) {
            IVertexBuilder d = bufferSource.getBuffer(CelImpactKit.DECAL);
            Matrix4f pose = mat.func_227866_c_().func_227870_a_();
            int cracks = 12;
            for (int i = 0; i < cracks; i++) {
                double baseA = Math.PI * 2 * (i + 0.6 * CelImpactKit.hash01(seed, i, 401)) / cracks;
                double inner = 0.42 + 0.12 * CelImpactKit.hash01(seed, i, 402);
                // Power-law reaches: most cracks stay short, a few run far.
                double reach = (0.7 + 0.9 * Math.pow(CelImpactKit.hash01(seed, i, 403), 1.4)) * spread;
                double skew = 0.03 + 0.03 * CelImpactKit.hash01(seed, i, 404);
                CelImpactKit.crackRibbon(d, pose, baseA, inner, reach, skew, seed * 13 + i, (int) (220f * crackAlpha));
            }
        }

        // The rocks hop.
        Vector3d offset = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c().func_178788_d(originWorld);
        // Burst rocks always use tier 0, whatever the distance or budget.
        CelImpactKit.Ctx ctx = new CelImpactKit.Ctx(mat.func_227866_c_().func_227870_a_(), offset, 0, CelImpactKit.outlineFor(offset.func_72433_c()), tint);
        ctx.b = bufferSource.getBuffer(CelImpactKit.DUST);
        int rocks = 7;
        for (int i = 0; i < rocks; i++) {
            double hop = 0.25 + 0.35 * CelImpactKit.hash01(seed, i, 411);
            // Each rock starts up to half a tick late, so the rocks don't hop in unison.
            double rise = RockLeeImpactTimeline.burstRockHeight(tickTime - 0.5 * CelImpactKit.hash01(seed, i, 412), hop);
            if (rise <= 0.0) continue;
            double ang = Math.PI * 2 * (i + 0.5 * CelImpactKit.hash01(seed, i, 413)) / rocks;
            double r = 0.55 + 0.6 * CelImpactKit.hash01(seed, i, 414);
            float s = 0.12f + 0.1f * CelImpactKit.hash01(seed, i, 415);
            CelImpactKit.celRock(ctx, Math.cos(ang) * r, rise + s * 0.3f, Math.sin(ang) * r, s,
                    tickTime * 31f + 90f * CelImpactKit.hash01(seed, i, 416), tickTime * 17f, tickTime * 23f, seed * 17 + i);
        }
    }
}
