/*
 * Draws the client-side look of a ground burst entity. The entity hook passes an interpolated
 * position and a fractional age into the static render routine. That routine picks a detail tier
 * from camera distance, the visual budget and the burst's crowd rank, then draws crack decals, a
 * crown of dust lobes with a skirt, flying rocks and outward shards, in that order. Every varied
 * value comes from CelImpactKit.hash01 on the burst seed, an item index and a fixed salt, so a
 * burst looks the same from frame to frame. Crown geometry is held per carrier in
 * CelImpactKit.CACHE, and LIVE tracks bursts weakly so crowd rank can be counted.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.systems.jutsu.GroundBurstProfile;
import net.mcreator.iceeramen.systems.jutsu.GroundBursts;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * The renderer for the shared ground burst: a dust crown on the ground,
 * hairline cracks forking outward, stones tumbling in a ballistic arc, and
 * outer shards jutting out angled away from the impact.
 *
 * <p>Every form is a function of the carrier's lifetime and strength, with
 * per-lump and per-chunk jitter derived from hashed seeds.
 */
@OnlyIn(Dist.CLIENT)
public final class GroundBurstRenderer extends EntityRenderer<GroundBursts.GroundBurstEntity> {

    /** Crowd rank from which bursts draw simplified crowns; from CROWD_SIMPLE on they drop to the lowest tier. */
    static final int CROWD_FULL = 4;

    /**
     * From this rank on the tier is forced to 2, so flying rocks are skipped, and the shard count
     * is halved rounding up: 7 shards become 4.
     */
    static final int CROWD_SIMPLE = 10;

    /**
     * Only returned as the entity texture; the drawing itself goes through the CelImpactKit render
     * types and the rock render type.
     */
    private static final ResourceLocation BLANK =
            new ResourceLocation("iceeramen", "textures/entity/rock_lee/weight_dust_ramp.png");

    /** Live bursts for the crowd rank, held weakly. */
    private static final Map<GroundBursts.GroundBurstEntity, Boolean> LIVE =
            new WeakHashMap<>();

    GroundBurstRenderer(final EntityRendererManager manager) {
        super(manager);
        this.field_76989_e = 0f;
    }

    /**
     * Its handler is an instance method, so an instance of this class must be registered on an
     * event bus for it to fire. It binds the constructor as the renderer factory for the
     * GROUND_BURST type.
     */
    public static final class ModelRegisterHandler {
        @SubscribeEvent
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(GroundBursts.GROUND_BURST, GroundBurstRenderer::new);
        }
    }

    @Override
    public boolean func_225626_a_(final GroundBursts.GroundBurstEntity entity,
            final ClippingHelper camera,
            final double camX, final double camY, final double camZ) {
        // The clipping helper is not consulted: visibility depends only on the entity's own range
        // check applied to its squared distance from the camera, so bursts are not frustum-culled
        // here.
        return entity.func_70112_a(entity.func_70092_e(camX, camY, camZ));
    }

    @Override
    public void func_225623_a_(final GroundBursts.GroundBurstEntity entity, final float yaw,
            final float partialTicks, final MatrixStack ps,
            final IRenderTypeBuffer buffers, final int light) {
        // Blends the last-tick coordinates with the current ones by the partial tick, so the burst
        // does not jump between ticks.
        final Vector3d origin = new Vector3d(
                MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));

        // Age is passed as ticks existed plus the partial tick so that rock motion stays smooth.
        // The static entry point also accepts carriers that are not bursts, and those always get
        // crowd rank 0.
        render(entity, entity.profile(), entity.field_70173_aa + partialTicks, origin,
                entity.strength(), entity.biasX(), entity.biasZ(), entity.seed(), ps, buffers, light);
    }

    @Override
    public ResourceLocation func_110775_a(final GroundBursts.GroundBurstEntity entity) {
        return BLANK;
    }

    /**
     * Draws the crown + hairlines + rocks + shards for one burst carrier.
     *
     * @param since lifetime in ticks (partial tick included)
     */
    static void render(final Entity carrier, final GroundBurstProfile profile, final float since,
            final Vector3d originWorld, final float strength, final float biasX, final float biasZ,
            final int seed, final MatrixStack ps, final IRenderTypeBuffer buffers, final int light) {
        // The floored age drives the tick-based profile curves, and the check stops the carrier
        // drawing anything before tick 0 or from visualsEnd on.
        final int t = MathHelper.func_76141_d(since);
        if (t < 0 || t >= profile.visualsEnd) {
            return;
        }
        final double size = profile.size(strength);

        // LOD on camera distance (also subject to the visual budget), then crowd level.
        final Vector3d cameraWorld = Minecraft.func_71410_x()
                .field_71460_t.func_215316_n().func_216785_c();
        // Offset of the camera from the burst origin; the crown cutaway works in this
        // origin-relative space, and its length drives the distance LOD.
        final Vector3d camera = cameraWorld.func_178788_d(originWorld);
        final double distance = camera.func_72433_c();
        // Distance gives 0 under 20 blocks, 1 under 40 and 2 beyond; the budget tier can only
        // raise that, and the result is capped at 2. Example: at 10 blocks with budget 0 the tier
        // is 0, rank 5 lifts it to 1, and rank 12 forces 2.
        int tier = distance < 20.0 ? 0 : distance < 40.0 ? 1 : 2;
        tier = Math.min(2, Math.max(tier, JutsuVisualBudget.qualityTier()));
        // Ranking also registers this burst in LIVE, so a burst only counts against others once it
        // has been rendered itself.
        final int rank = carrier instanceof GroundBursts.GroundBurstEntity
                ? crowdRank((GroundBursts.GroundBurstEntity) carrier, cameraWorld) : 0;
        final boolean simple = rank >= CROWD_FULL;
        if (simple) {
            tier = Math.max(tier, 1);
        }
        if (rank >= CROWD_SIMPLE) {
            tier = 2;
        }

        final float tint = CelImpactKit.lightTint(light);
        // Hairline cracks under the crown.
        final float spread = profile.crackSpread(t);
        final float alpha = profile.crackAlpha(t);
        // The decal buffer is fetched only when cracks would actually show, meaning nonzero
        // spread, alpha and crack count.
        if (spread > 0f && alpha > 0f && profile.cracks > 0) {
            final IVertexBuilder decal =
                    buffers.getBuffer(CelImpactKit.DECAL);
            final Matrix4f m = ps.func_227866_c_().func_227870_a_();
            for (int i = 0; i < profile.cracks; i++) {
                // Each crack keeps its own slot of 2π/cracks and jitters by less than 0.6 of a
                // slot, so neighbouring cracks never cross over one another.
                final double angle = 2 * Math.PI * (i + 0.6 * CelImpactKit.hash01(seed, i, 431))
                        / profile.cracks;
                final double inner = (profile.crackInner
                        + profile.crackInnerVar * CelImpactKit.hash01(seed, i, 432)) * size;
                // Raising the hash to the power 1.3 biases the extra length toward shorter cracks;
                // the whole length then grows with the spread curve.
                final double len = (profile.crackLength
                        + profile.crackLengthVar * Math.pow(CelImpactKit.hash01(seed, i, 433), 1.3))
                        * size * spread;
                CelImpactKit.crackRibbon(decal, m, angle, inner, len,
                        (profile.crackWidth + profile.crackWidthVar
                                * CelImpactKit.hash01(seed, i, 434)) * size,
                        seed * 13 + i, (int) (230f * alpha));
            }
        }

        // Palette 1 selects iron sand and 2 selects desert sand; any other value falls back to
        // plain dust.
        final boolean iron = profile.palette == 1;
        final boolean desert = profile.palette == 2;
        final CelImpactKit.Ctx c = new CelImpactKit.Ctx(ps.func_227866_c_().func_227870_a_(),
                camera, tier, CelImpactKit.outlineFor(distance), tint).palette(iron, desert);
        c.b = buffers.getBuffer(iron ? CelImpactKit.IRON_SAND
                : desert ? CelImpactKit.DESERT_SAND : CelImpactKit.DUST);

        // Only the crown stops at cloudEnd; rocks and shards follow their own curves.
        if (t < profile.cloudEnd) {
            drawCrown(c, carrier, profile, t, size, seed, simple);
        }
        if (tier < 2) { // flying stones are skipped at the lowest tier
            drawRocks(c, profile, since, size, biasX, biasZ, seed);
        }
        final float rise = profile.shardRise(t);
        if (rise > 0f) {
            final IVertexBuilder rock =
                    buffers.getBuffer(RenderType.func_228638_b_(CelImpactKit.ROCK));
            final int shards = rank >= CROWD_SIMPLE ? (profile.shards + 1) / 2 : profile.shards;
            drawShards(ps, rock, profile, rise, size, shards, seed, tint);
        }
    }

    /**
     * Rank of this burst among live bursts in the same world that are still
     * visible, nearest to the camera first. Rendering registers the burst;
     * dead or other-world entries are dropped while counting.
     */
    private static int crowdRank(final GroundBursts.GroundBurstEntity burst, final Vector3d camera) {
        // Re-putting an existing key only refreshes its value, so repeated frames do not grow the
        // map.
        LIVE.put(burst, Boolean.TRUE);
        // Squared distances keep the same order as true distances, so no square root is needed for
        // ranking.
        final double mine = burst.func_213303_ch().func_72436_e(camera);
        int rank = 0;
        final Iterator<GroundBursts.GroundBurstEntity> it = LIVE.keySet().iterator();
        while (it.hasNext()) {
            final GroundBursts.GroundBurstEntity other = it.next();
            // Dead entries and entries from another world are pruned here, even when they would
            // not affect the count.
            if (other.field_70128_L || other.field_70170_p != burst.field_70170_p) {
                it.remove();
                continue;
            }
            // Expired bursts are skipped in the count but stay in the map until they die.
            if (other != burst && other.field_70173_aa < other.profile().visualsEnd) {
                final double d = other.func_213303_ch().func_72436_e(camera);
                // Ties go to the lower entity id, so bursts at the same distance still get
                // distinct ranks. At squared distances 4, 9 and 9 with ids 5 and 7 for the last
                // two, the ranks are 0, 1 and 2.
                if (d < mine || (d == mine && other.func_145782_y() < burst.func_145782_y())) {
                    rank++;
                }
            }
        }
        return rank;
    }

    // =====================================================================
    // Crown — cached, cutaway-culled
    // =====================================================================

    private static void drawCrown(final CelImpactKit.Ctx c, final Entity carrier,
            final GroundBurstProfile profile, final int t, final double size,
            final int seed, final boolean simple) {
        // One cache per carrier entity, created on first draw.
        CelImpactKit.CloudCache cache = CelImpactKit.CACHE.get(carrier);
        if (cache == null) {
            cache = new CelImpactKit.CloudCache();
            CelImpactKit.CACHE.put(carrier, cache);
        }
        final int step = profile.shapeStep(t);
        // Simple mode adds 10, so a simplified tier-1 crown (key 11) never reuses a full tier-1
        // build (key 1).
        final int key = c.tier + (simple ? 10 : 0);
        // Because t is part of the key, the crown is rebuilt at most once per tick and reused by
        // every frame within that tick.
        if (cache.step != step || cache.tier != key || cache.t != t) {
            cache.step = step;
            cache.tier = key;
            cache.t = t;
            cache.lobes.clear();
            cache.skirt = null;
            buildCrown(cache, profile, c.tier, t, step, size, seed, simple);
        }
        for (final CelImpactKit.Lobe lobe : cache.lobes) {
            // Cutaway: skip lobes the camera sits inside.
            final double dx = c.camX - lobe.cx;
            final double dy = c.camY - lobe.cy;
            final double dz = c.camZ - lobe.cz;
            // A factor of 1.15 on the squared radius puts the cutoff at about 1.07 radii, so a
            // lobe vanishes just before the camera enters it.
            if (dx * dx + dy * dy + dz * dz < lobe.radius * lobe.radius * 1.15) {
                continue;
            }
            CelImpactKit.drawBlob(c, lobe.blob, 0, lobe.low ? -0.03f : 0.0f, 1f);
        }
        if (cache.skirt != null) {
            CelImpactKit.drawBlob(c, cache.skirt, 1, 0.06f, 0.7f);
        }
    }

    /**
     * Builds the crown lobes and the skirt into the cache.
     *
     * <p>In {@code simple} mode the rim bumps are left out; the lobe index
     * still advances past them so the remaining lobes keep their hashes.
     */
    private static void buildCrown(final CelImpactKit.CloudCache cache,
            final GroundBurstProfile profile, final int tier, final int t, final int step,
            final double size, final int seed, final boolean simple) {
        final int[] res = CelImpactKit.LOBE_RES[tier];
        // The index runs across all layers and advances for every lobe, drawn or not, so each lobe
        // keeps the same hashes whichever lobes get skipped.
        int index = 0;
        for (int layer = 0; layer < profile.layers(); layer++) {
            final int count = profile.lobes[layer];
            final int rim = profile.rim[layer];
            final float grow = GroundBurstProfile.layerGrowth(t, layer);
            final double layerRadius = profile.radius[layer] * size;
            for (int j = 0; j < count + rim; j++) {
                final boolean bump = j >= count;
                if (bump && simple) {
                    index++;
                    continue;
                }
                final float scale = profile.lobeScale(t, layer, index);
                if (scale <= 0.01f) {
                    index++;
                    continue;
                }
                final double h = CelImpactKit.hash01(seed, index, 11);
                // Main lobes sit at even slots, with odd layers offset by half a slot and ±0.2
                // slot of jitter. With count 6, layer 1, j 2 and hash 0.5 the angle is 2π·2.5/6,
                // which is 150°. Rim bumps take a free random angle.
                final double angle = bump
                        ? 2 * Math.PI * CelImpactKit.hash01(seed, index, 15)
                        : 2 * Math.PI * (j + 0.5 * (layer % 2)
                                + 0.4 * (CelImpactKit.hash01(seed, index, 12) - 0.5)) / count;
                // Bumps sit 0.7 layer radius beyond the lobe ring, while main lobes vary by ±12%
                // around spread. Both start at 70% of their distance and reach full distance as
                // the layer grows.
                final double spread = (bump
                        ? profile.spread[layer] * size + layerRadius * 0.7
                        : profile.spread[layer] * size
                                * (0.88 + 0.24 * CelImpactKit.hash01(seed, index, 13)))
                        * (0.7 + 0.3 * grow);
                // Layers rise as they grow.
                final double height = profile.height[layer] * size * (0.35 + 0.65 * grow)
                        + (CelImpactKit.hash01(seed, index, 14) - 0.5)
                                * (bump ? 0.7 : 0.5) * layerRadius;
                // Per-shape jitter keys on the size step so the cloud reshapes as it grows.
                final double jx = (CelImpactKit.hash01(seed, index, 40 + step) - 0.5) * 0.10;
                final double jz = (CelImpactKit.hash01(seed, index, 60 + step) - 0.5) * 0.10;
                final double cx = Math.cos(angle) * spread + jx;
                final double cz = Math.sin(angle) * spread + jz;
                // The floors, 0.28 for bumps and 0.18 for main lobes, keep lobe centres above the
                // ground even when the height jitter is negative.
                final double cy = Math.max(bump ? 0.28 : 0.18, height);
                // Bumps span 0.40–0.60 layer radius and main lobes 0.74–1.24, times the lobe's
                // growth scale and a ±6% step-keyed wobble.
                final double radius = layerRadius * (bump ? 0.40 + 0.2 * h : 0.74 + 0.5 * h)
                        * scale * (0.94 + 0.12 * CelImpactKit.hash01(seed, index, 80 + step));
                final boolean low = layer == 0;
                final CelImpactKit.Lobe lobe = new CelImpactKit.Lobe();
                lobe.cx = cx;
                lobe.cy = cy;
                lobe.cz = cz;
                lobe.radius = radius;
                lobe.low = low;
                // Rim bumps get a coarser blob than the main lobes.
                lobe.blob = CelImpactKit.buildBlob(
                        bump ? Math.max(4, res[0] - 2) : res[0],
                        bump ? Math.max(6, res[1] - 3) : res[1],
                        cx, cy, cz, radius,
                        low && !bump ? 0.8 : 1.0, 0.01);
                cache.lobes.add(lobe);
                index++;
            }
        }
        // The skirt exists only while its scale is positive; otherwise it stays null from the
        // reset in drawCrown, and nothing is drawn for it.
        final float skirt = GroundBurstProfile.skirtScale(t);
        if (skirt > 0f) {
            final int[] sr = CelImpactKit.SKIRT_RES[tier];
            cache.skirt = CelImpactKit.buildBand(sr[0], sr[1], 0, 0,
                    (profile.skirtRing + profile.skirtRingGrow * skirt) * size,
                    profile.skirtHalf * skirt * size,
                    profile.skirtHeight * skirt * size, profile.skirtBumps,
                    seed * 0.29 + step * 0.6, 0.01);
        }
    }

    // =====================================================================
    // Flying stones
    // =====================================================================

    private static void drawRocks(final CelImpactKit.Ctx c, final GroundBurstProfile profile,
            final float since, final double size, final float biasX, final float biasZ,
            final int seed) {
        // Visibility scale uses the floored tick, while positions and spin use the fractional age
        // so paths stay smooth between ticks.
        final int t = MathHelper.func_76141_d(since);
        final float scale = profile.rockScale(t);
        if (scale <= 0f) {
            return;
        }
        // A full 360° arc or a zero bias falls back to an even ring. Otherwise rocks fan within
        // ±rockArc/2 of the bias direction: arc 90 and hash 0.25 give 22.5° to one side of it.
        final boolean biased = profile.rockArc < 360.0 && (biasX != 0f || biasZ != 0f);
        final double biasAngle = Math.atan2(biasZ, biasX);
        for (int i = 0; i < profile.rocks; i++) {
            final double angle = biased
                    ? biasAngle + Math.toRadians((CelImpactKit.hash01(seed, i, 441) - 0.5)
                            * profile.rockArc)
                    : 2 * Math.PI * (i + 0.6 * CelImpactKit.hash01(seed, i, 441)) / profile.rocks;
            final double speed = (profile.rockSpeed
                    + profile.rockSpeedVar * CelImpactKit.hash01(seed, i, 442)) * size;
            final double vy = profile.rockVy + profile.rockVyVar * CelImpactKit.hash01(seed, i, 443);
            final double[] p = GroundBurstProfile.chunkPosition(since,
                    Math.cos(angle) * speed, vy, Math.sin(angle) * speed, 0.2);
            final float rock = (float) ((profile.rockSize
                    + profile.rockSizeVar * CelImpactKit.hash01(seed, i, 444)) * size) * scale;
            // Once a chunk rests its spin stops, and it takes a fixed random roll of 8–78°.
            final boolean resting = GroundBurstProfile.chunkResting(since, vy, 0.2);
            final float spin = resting ? 0f : since * (14f + 20f * CelImpactKit.hash01(seed, i, 445));
            final double ox = Math.cos(angle) * profile.rockOffset * size;
            final double oz = Math.sin(angle) * profile.rockOffset * size;
            // Each rock starts rockOffset out along its throw direction and is lifted by 0.3 of
            // its size so it sits on the ground rather than in it.
            CelImpactKit.celRock(c, ox + p[0], p[1] + rock * 0.3f, oz + p[2], rock,
                    360f * CelImpactKit.hash01(seed, i, 446),
                    resting ? 8f + 70f * CelImpactKit.hash01(seed, i, 447) : spin,
                    spin * 0.6f + 40f * CelImpactKit.hash01(seed, i, 448), seed * 37 + i);
        }
    }

    /**
     * Outer shards: rock spikes in a ring around the impact, turned to face
     * away from it and scaled in height by the rise.
     */
    private static void drawShards(final MatrixStack ps,
            final IVertexBuilder rock,
            final GroundBurstProfile profile, final float rise, final double size,
            final int shards, final int seed, final float tint) {
        for (int i = 0; i < shards; i++) {
            // Adding seed·0.13 turns the whole ring per burst, so different seeds place their
            // shards at different bearings. Jitter stays below 0.6 of a slot.
            final double angle = 2 * Math.PI * (i + 0.6 * CelImpactKit.hash01(seed, i, 451))
                    / shards + seed * 0.13;
            final double radius = (profile.shardRadius
                    + profile.shardRadiusVar * CelImpactKit.hash01(seed, i, 452)) * size;
            final double x = Math.cos(angle) * radius;
            final double z = Math.sin(angle) * radius;
            final double height = (profile.shardHeight
                    + profile.shardHeightVar * CelImpactKit.hash01(seed, i, 453)) * size * rise;
            final float width = (float) ((profile.shardWidth
                    + profile.shardWidthVar * CelImpactKit.hash01(seed, i, 454)) * size);
            final float tilt = 16f + 24f * CelImpactKit.hash01(seed, i, 455);
            // Yaw is derived from each shard's bearing from the centre and its tilt ranges from
            // 16° to 40°. Height grows with rise while width is fixed from the start.
            CelImpactKit.rockSpike(ps, rock, x, 0, z,
                    (float) Math.toDegrees(Math.atan2(z, x)) - 90f, tilt, width,
                    (float) height, tint);
        }
    }
}
