/*
 * Draws a client-side forest effect for one entity type: tube meshes for roots and branches,
 * crossed leaf quads, three-plane blossom sprites, smoke puffs and camera-facing petals. Each
 * frame the render method waits until the cast is committed and fade and growth pass a small
 * threshold, picks a detail level, and then draws wood, then leaves, then blossoms and pollen once
 * blossom progress starts. Curves, leaf and blossom samples and wood meshes live in a per-entity
 * weak-keyed cache, keyed by seed and radius. Wood meshes are built at full length on first use,
 * and each frame draws only the revealed part. All geometry ends in drawTexturedQuad, which
 * applies the matrix stack's current entry.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.systems.jutsu.DeepForestContinuousPathMesh;
import net.mcreator.iceeramen.systems.jutsu.DeepForestEmergenceEntities;
import net.mcreator.iceeramen.systems.jutsu.DeepForestEmergenceGeometry;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.settings.ParticleStatus;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@OnlyIn(Dist.CLIENT)
public final class DeepForestEmergenceRenderer {
    /**
     * Packed light with block and sky components both at their maximum; blossoms, petals and their
     * quads pass it so they ignore the world light value handed to the renderer.
     */
    private static final int FULL_LIGHT = 0x00F000F0;
    /**
     * Vertices per ring of every wood tube; drawWoodPath reads the count back from each mesh, so
     * it does not rely on this constant directly.
     */
    private static final int WOOD_RADIAL_SIDES = 6;
    /**
     * Passed unchanged to DeepForestContinuousPathMesh.build for every wood mesh, so all wood
     * shares one texture scale.
     */
    private static final double WOOD_TEXTURE_WORLD_SCALE = 2.25D;
    /**
     * Also the number of authored twig indices that selectedIndex spreads twig slots over, and the
     * FULL level's twig count, so at full detail slot and index coincide.
     */
    private static final int MAX_TWIG_SPRITES = 72;
    /**
     * Sizes the leaf sample cache and caps the renderLeaves scan; the FULL level asks for exactly
     * this many leaves.
     */
    private static final int MAX_LEAF_SPRITES = 256;
    private static final int MAX_SMOKE_SPRITES = 192;
    /**
     * Each puff's opacity lies in this range before fade, blossom progress and reveal scale it: a
     * random01 value of 0.5 gives 0.100 + 0.5 × 0.060 = 0.130.
     */
    private static final float MIN_SMOKE_ALPHA = 0.100F;
    private static final float MAX_SMOKE_ALPHA = 0.160F;
    /**
     * Authored blossom scale is tripled and then clamped: 0.9 becomes 2.7 and stays, while 0.5
     * becomes 1.5 and is raised to MIN_BLOSSOM_SCALE, 2.25.
     */
    private static final float BLOSSOM_SCALE_MULTIPLIER = 3.0F;
    private static final float MIN_BLOSSOM_SCALE = 2.25F;
    private static final float MAX_BLOSSOM_SCALE = 3.45F;
    private static final ResourceLocation WOOD = new ResourceLocation(
        "iceeramen", "textures/effects/hashirama_deep_forest_wood.png");
    private static final ResourceLocation LEAVES = new ResourceLocation(
        "iceeramen", "textures/effects/deep_forest_leaves.png");
    private static final ResourceLocation BLOSSOM = new ResourceLocation(
        "iceeramen", "textures/effects/deep_forest_blossom.png");
    /**
     * renderRoots picks WOOD_RENDER only while fade is at least 0.999 and WOOD_FADE_RENDER
     * otherwise; both bind the same wood texture.
     */
    private static final RenderType WOOD_RENDER = RenderType.func_228640_c_(WOOD);
    private static final RenderType WOOD_FADE_RENDER = RenderType.func_228644_e_(WOOD);
    private static final RenderType LEAF_RENDER = RenderType.func_228644_e_(LEAVES);
    private static final RenderType BLOSSOM_RENDER = RenderType.func_228644_e_(BLOSSOM);
    /**
     * Weak keys let an entry drop out once the entity is no longer strongly reachable, so entities
     * need no explicit removal. Each entry holds the curve set, lazily filled leaf and blossom
     * samples, and the wood meshes for the current level and target list.
     */
    private static final Map<DeepForestEmergenceEntities.DeepForestEmergenceEntity, CurveCacheEntry>
        CURVE_CACHE = new WeakHashMap<>();

    private DeepForestEmergenceRenderer() {
    }

    /**
     * Must run before the mod bus fires ModelRegistryEvent, because the renderer factory is
     * registered only from inside that event handler.
     */
    public static void register() {
        FMLJavaModLoadingContext.get().getModEventBus().register(new ModelRegisterHandler());
    }

    public static final class ModelRegisterHandler {
        @SubscribeEvent
        public void registerModels(ModelRegistryEvent event) {
            // Binds the effect's entity type to DeepForestRender, so the game builds one renderer
            // instance from its manager and uses it for every such entity.
            RenderingRegistry.registerEntityRenderingHandler(
                DeepForestEmergenceEntities.DEEP_FOREST_EMERGENCE,
                DeepForestRender::new);
        }
    }

    /**
     * Stateless per frame: all cached geometry sits in the static CURVE_CACHE, keyed by entity, so
     * one renderer instance serves every entity.
     */
    private static final class DeepForestRender
        extends EntityRenderer<DeepForestEmergenceEntities.DeepForestEmergenceEntity> {
        private DeepForestRender(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0.0F;
        }

        @Override
        public void func_225623_a_(
            DeepForestEmergenceEntities.DeepForestEmergenceEntity entity,
            float entityYaw,
            float partialTicks,
            MatrixStack stack,
            IRenderTypeBuffer buffers,
            int packedLight
        ) {
            // Nothing is drawn before the cast is committed, even if fade and growth are already
            // positive.
            if (!entity.isCastCommitted()) {
                return;
            }
            float fade = entity.getFade(partialTicks);
            float growth = entity.getGrowthProgress(partialTicks);
            // Below these thresholds the effect would be invisible or empty, so the frame skips
            // the curve and mesh cache work.
            if (fade <= 0.001F || growth <= 0.001F) {
                return;
            }
            Lod lod = Lod.resolve(entity);
            // Must come before the CURVE_CACHE lookup below: curveSet replaces a stale or missing
            // entry, so renderCache is never null and always matches the current seed. The radius
            // 20.0 passed here must equal the 20.0 used in the draw methods, since cached leaf and
            // blossom samples keep whatever radius they were first computed with.
            DeepForestEmergenceGeometry.CurveSet curves =
                curveSet(entity, entity.getVisualSeed(), 20.0D);
            CurveCacheEntry renderCache = CURVE_CACHE.get(entity);
            // Returns the cached mesh set, rebuilt only when the entry, level or target list
            // instance has changed.
            WoodMeshCache woodMeshes = woodMeshCache(entity, lod, curves,
                entity.getVisualSeed(), 20.0D);
            renderRoots(entity, growth, fade, lod, curves, woodMeshes,
                stack, buffers, packedLight);
            renderLeaves(entity, growth, fade, lod, curves, renderCache,
                stack, buffers, packedLight);
            // Blossoms and pollen are skipped entirely until blossom progress exceeds 0.001; roots
            // and leaves still draw before then.
            float blossom = entity.getBlossomProgress(partialTicks);
            if (blossom > 0.001F) {
                renderBlossoms(entity, blossom, fade, lod, curves, renderCache,
                    stack, buffers);
                renderPollenAndPetals(entity, partialTicks, blossom, fade, lod,
                    stack, buffers);
            }
            // The base call runs after all custom geometry, so anything it adds, such as a name
            // tag, is drawn on top of the same buffers.
            super.func_225623_a_(entity, entityYaw, partialTicks,
                stack, buffers, packedLight);
        }

        @Override
        public ResourceLocation func_110775_a(
            DeepForestEmergenceEntities.DeepForestEmergenceEntity entity
        ) {
            // Draw calls use the fixed RenderType constants, so this texture is only what the base
            // class is told.
            return WOOD;
        }
    }

    /**
     * Draws every wood category in a fixed order: primary, central-weave and interior roots, then
     * canopy, secondary and enemy branches, then twigs. Each loop maps a level slot to an authored
     * index, skips it when its parent is not drawn at this level, asks the geometry class how far
     * the piece has grown, and draws that prefix of the cached full-length mesh. One alpha value
     * is shared by all wood.
     */
    private static void renderRoots(
        DeepForestEmergenceEntities.DeepForestEmergenceEntity entity,
        float growth,
        float fade,
        Lod lod,
        DeepForestEmergenceGeometry.CurveSet curves,
        WoodMeshCache woodMeshes,
        MatrixStack stack,
        IRenderTypeBuffer buffers,
        int packedLight
    ) {
        // fade 1.0 gives alpha 255; fade 0.5 gives 127.5, which rounds to 128.
        IVertexBuilder builder = buffers.getBuffer(fade >= 0.999F ? WOOD_RENDER : WOOD_FADE_RENDER);
        int alpha = alpha(255.0F * fade);
        int seed = entity.getVisualSeed();
        double radius = 20.0D;
        for (int root = 0; root < lod.rootCount; root++) {
            // Meshes are cached per slot, while reveal timing uses the authored index.
            // WoodMeshCache.primary derives the same index from the slot with the same total of
            // 18, and the two must stay in step. The same pairing holds for the central (8),
            // interior (12), canopy (18) and secondary (40) loops below.
            int rootIndex = selectedIndex(root, 18, lod.rootCount);
            double reveal = DeepForestEmergenceGeometry.rootReveal(growth, rootIndex);
            if (reveal <= 0.0001D) {
                continue;
            }
            DeepForestContinuousPathMesh.Mesh fullMesh = woodMeshes.primary(root);
            // revealFromFullMesh trims the cached mesh to the reveal fraction using the level's
            // segment count, which must match the count the mesh was sampled with.
            drawWoodPath(stack, builder,
                DeepForestContinuousPathMesh.revealFromFullMesh(
                    fullMesh, reveal, lod.primarySegments),
                alpha, packedLight);
        }
        for (int root = 0; root < lod.centralRootCount; root++) {
            // At MINIMAL, 3 slots over 8 indices give 0, 2 and 5 (0×8/3, 8/3 and 16/3 rounded
            // down). At FULL, 8 slots map one to one.
            int rootIndex = selectedIndex(root, 8, lod.centralRootCount);
            // A central root is skipped when its parent primary root is not among the selected
            // primaries, so no root is drawn without its parent.
            if (!isCentralRootParentSelected(rootIndex, lod)) {
                continue;
            }
            double reveal = DeepForestEmergenceGeometry.centralWeaveRootReveal(growth, seed, rootIndex);
            if (reveal <= 0.0001D) {
                continue;
            }
            DeepForestContinuousPathMesh.Mesh fullMesh = woodMeshes.central(root);
            drawWoodPath(stack, builder,
                DeepForestContinuousPathMesh.revealFromFullMesh(
                    fullMesh, reveal, lod.centralRootSegments),
                alpha, packedLight);
        }
        for (int root = 0; root < lod.interiorRootCount; root++) {
            // At DECREASED, 8 slots over 12 indices give 0, 1, 3, 4, 6, 7, 9 and 10.
            int rootIndex = selectedIndex(root, 12, lod.interiorRootCount);
            double reveal = DeepForestEmergenceGeometry.interiorRootReveal(growth, rootIndex);
            if (reveal <= 0.0001D) {
                continue;
            }
            DeepForestContinuousPathMesh.Mesh fullMesh = woodMeshes.interior(root);
            drawWoodPath(stack, builder,
                DeepForestContinuousPathMesh.revealFromFullMesh(
                    fullMesh, reveal, lod.interiorRootSegments),
                alpha, packedLight);
        }
        if (growth > 0.0001F) {
            for (int branch = 0; branch < lod.canopyCount; branch++) {
                // Every level defines 18 canopy branches over 18 indices, so the slot is the
                // index. Each canopy branch's parent is the primary root with the same index.
                int branchIndex = selectedIndex(branch, 18, lod.canopyCount);
                if (!isCanopyParentSelected(branchIndex, lod)) {
                    continue;
                }
                double reveal = DeepForestEmergenceGeometry.canopyBranchReveal(growth, seed, branchIndex);
                if (reveal <= 0.0001D) {
                    continue;
                }
                DeepForestContinuousPathMesh.Mesh fullMesh = woodMeshes.canopy(branch);
                drawWoodPath(stack, builder,
                    DeepForestContinuousPathMesh.revealFromFullMesh(
                        fullMesh, reveal, lod.canopySegments),
                    alpha, packedLight);
            }
            for (int branch = 0; branch < lod.secondaryBranchCount; branch++) {
                // At FAR, 4 slots over 40 indices give 0, 10, 20 and 30; each is then kept only if
                // its parent of whatever type is itself drawn.
                int branchIndex = selectedIndex(branch, 40, lod.secondaryBranchCount);
                if (!isSecondaryBranchParentSelected(branchIndex, lod)) {
                    continue;
                }
                double reveal = DeepForestEmergenceGeometry.secondaryBranchReveal(growth, seed, branchIndex);
                if (reveal <= 0.0001D) {
                    continue;
                }
                DeepForestContinuousPathMesh.Mesh fullMesh = woodMeshes.secondary(branch);
                drawWoodPath(stack, builder,
                    DeepForestContinuousPathMesh.revealFromFullMesh(
                        fullMesh, reveal, lod.secondaryBranchSegments),
                    alpha, packedLight);
            }
            List<Vector3d> targets = entity.getVisualTargetOffsets();
            // Enemy branches are not spread: slot i is both the geometry index and the position in
            // the target list. An empty target list draws none, and the limit matches the size of
            // the mesh cache's enemy array.
            int enemyBranches = Math.min(lod.enemyBranchCount, targets.size());
            for (int branch = 0; branch < enemyBranches; branch++) {
                double reveal = DeepForestEmergenceGeometry.enemyBranchReveal(growth, seed, branch);
                if (reveal <= 0.0001D) {
                    continue;
                }
                DeepForestContinuousPathMesh.Mesh fullMesh = woodMeshes.enemy(branch);
                drawWoodPath(stack, builder,
                    DeepForestContinuousPathMesh.revealFromFullMesh(
                        fullMesh, reveal, lod.enemyBranchSegments),
                    alpha, packedLight);
            }
        }
        for (int twig = 0; twig < lod.twigCount; twig++) {
            // At FAR, 4 slots over 72 indices give 0, 18, 36 and 54; at FULL all 72 map one to
            // one.
            int twigIndex = selectedIndex(twig, MAX_TWIG_SPRITES, lod.twigCount);
            if (!isTwigParentSelected(twigIndex, lod)) {
                continue;
            }
            double reveal = DeepForestEmergenceGeometry.shortBranchReveal(growth, seed, twigIndex);
            if (reveal <= 0.0001D) {
                continue;
            }
            // Must equal the twig segment count used in WoodMeshCache.twig, or the reveal would be
            // cut against a different sampling.
            int twigSegments = 2;
            DeepForestContinuousPathMesh.Mesh fullMesh = woodMeshes.twig(twig);
            drawWoodPath(stack, builder,
                DeepForestContinuousPathMesh.revealFromFullMesh(
                    fullMesh, reveal, twigSegments),
                alpha, packedLight);
        }
    }

    /**
     * Unlike the wood loops, leaves do not spread slots. The loop walks authored indices 0 to 255
     * in order and takes the first lod.leafCount indices whose parent branch is drawn. If fewer
     * indices qualify, fewer leaves appear. Each leaf's scale and alpha follow its own reveal, but
     * its position, normal and base scale come from the per-entity sample cache.
     */
    private static void renderLeaves(
        DeepForestEmergenceEntities.DeepForestEmergenceEntity entity,
        float growth,
        float fade,
        Lod lod,
        DeepForestEmergenceGeometry.CurveSet curves,
        CurveCacheEntry renderCache,
        MatrixStack stack,
        IRenderTypeBuffer buffers,
        int packedLight
    ) {
        IVertexBuilder builder = buffers.getBuffer(LEAF_RENDER);
        int seed = entity.getVisualSeed();
        double radius = 20.0D;
        int selected = 0;
        for (int leafIndex = 0; leafIndex < MAX_LEAF_SPRITES && selected < lod.leafCount; leafIndex++) {
            if (!isLeafParentSelected(leafIndex, lod)) {
                continue;
            }
            // The counter rises before the reveal test, so leaves that have not appeared yet still
            // take their place. The chosen set stays the same as growth rises, instead of shifting
            // toward later indices.
            selected++;
            double reveal = DeepForestEmergenceGeometry.leafReveal(growth, seed, leafIndex);
            if (reveal <= 0.001D) {
                continue;
            }
            LeafSample leaf = renderCache.leaf(leafIndex, radius);
            Vector3d position = leaf.position;
            Vector3d normal = leaf.normal;
            // Leaves start at 68% of their size and reach full size at reveal 1: reveal 0.5 gives
            // 0.68 + 0.16 = 0.84 of the cached scale.
            float scale = leaf.scale * (0.68F + 0.32F * (float) reveal);
            // fade 1 and reveal 0.5 give 127.5, which rounds to 128.
            int alpha = alpha(255.0F * fade * (float) reveal);
            drawLeafCluster(stack, builder, position, normal, scale,
                218, 238, 210, alpha, packedLight);
        }
    }

    /**
     * Walks the 36 authored blossom clusters in order. A cluster is skipped when it sits on a twig
     * that is not drawn at this level, and the walk stops after lod.blossomCount clusters. All
     * blossoms share one alpha, 235 × progress × fade, and full light.
     */
    private static void renderBlossoms(
        DeepForestEmergenceEntities.DeepForestEmergenceEntity entity,
        float blossomProgress,
        float fade,
        Lod lod,
        DeepForestEmergenceGeometry.CurveSet curves,
        CurveCacheEntry renderCache,
        MatrixStack stack,
        IRenderTypeBuffer buffers
    ) {
        IVertexBuilder builder = buffers.getBuffer(BLOSSOM_RENDER);
        int seed = entity.getVisualSeed();
        int alpha = alpha(235.0F * blossomProgress * fade);
        double radius = 20.0D;
        int rendered = 0;
        for (int cluster = 0; cluster < 36
            && rendered < lod.blossomCount;
            cluster++) {
            if (DeepForestEmergenceGeometry.blossomUsesShortBranch(cluster)
                && !isSelectedTwig(
                    DeepForestEmergenceGeometry.blossomParentShortBranch(cluster), lod)) {
                continue;
            }
            BlossomSample blossom = renderCache.blossom(cluster, radius);
            Vector3d position = blossom.position;
            float authoredScale = blossom.scale;
            // The clamp applies before the progress factor, so size still grows from zero:
            // authored 1.0 gives 3.0, and at progress 0.5 the half-size is 1.5.
            float scale = MathHelper.func_76131_a(
                authoredScale * BLOSSOM_SCALE_MULTIPLIER,
                MIN_BLOSSOM_SCALE,
                MAX_BLOSSOM_SCALE) * blossomProgress;
            drawCrossSprite(stack, builder, position, scale,
                255, 196, 221, alpha, FULL_LIGHT);
            rendered++;
        }
    }

    /**
     * Smoke is drawn first, then petals, each petal a small camera-facing quad. Petal motion uses
     * pollenAge, which stays 0 until visual age passes 50, so petals are evaluated at age 0 for
     * that long.
     */
    private static void renderPollenAndPetals(
        DeepForestEmergenceEntities.DeepForestEmergenceEntity entity,
        float partialTicks,
        float blossomProgress,
        float fade,
        Lod lod,
        MatrixStack stack,
        IRenderTypeBuffer buffers
    ) {
        float visualAge = entity.getVisualAge(partialTicks);
        float pollenAge = Math.max(
            0.0F, visualAge - 50.0F);
        // The camera position is taken relative to the entity anchor because drawBillboard
        // subtracts the petal position from it. Petal positions must therefore be in that same
        // anchor-relative space.
        Vector3d camera = Minecraft.func_71410_x().field_71460_t
            .func_215316_n().func_216785_c().func_178788_d(entity.getAnchor());
        int seed = entity.getVisualSeed();
        double radius = 20.0D;
        renderPollenSmoke(entity, seed, visualAge, blossomProgress, fade,
            radius, lod.smokeCount, stack, buffers);
        IVertexBuilder petalBuilder = buffers.getBuffer(BLOSSOM_RENDER);
        int petalAlpha = alpha(205.0F * blossomProgress * fade);
        for (int petal = 0; petal < lod.petalCount; petal++) {
            // Spreads petals over 28 authored indices: FAR's 3 petals use 0, 9 and 18. The loop
            // body never runs when petalCount is 0, so the division cannot hit zero.
            int index = petal * 28 / lod.petalCount;
            Vector3d position = DeepForestEmergenceGeometry.fallingPetalPosition(
                seed, index, pollenAge, radius);
            drawBillboard(stack, petalBuilder, position, camera,
                0.100F + (float) DeepForestEmergenceGeometry.random01(
                    seed, index, 227) * 0.080F,
                255, 183, 216, petalAlpha, FULL_LIGHT);
        }
    }

    /**
     * Draws pollen smoke puffs through SkilledMistSmokePresentation. Each puff has its own reveal,
     * colour, alpha and render type, the last depending on seed, smoke age and index. Smoke ages
     * twice as fast as the visual age for both growth and render-type choice, while positions use
     * the undoubled visual age.
     */
    private static void renderPollenSmoke(
        DeepForestEmergenceEntities.DeepForestEmergenceEntity entity,
        int seed,
        float visualAge,
        float blossomProgress,
        float fade,
        double radius,
        int smokeCount,
        MatrixStack stack,
        IRenderTypeBuffer buffers
    ) {
        float smokeAge = visualAge * 2.0F;
        float growth = SkilledMistSmokePresentation.scaleGrowth(smokeAge, 6.0F);
        // Unlike the petal path, this camera position is absolute; drawBillboardPuff receives the
        // entity's world position separately.
        Vector3d worldOrigin = entity.func_213303_ch();
        Vector3d camera = Minecraft.func_71410_x().field_71460_t
            .func_215316_n().func_216785_c();
        for (int puff = 0; puff < smokeCount; puff++) {
            int index = DeepForestEmergenceGeometry.pollenSmokeSampleIndex(puff, smokeCount);
            float reveal = (float) DeepForestEmergenceGeometry.pollenSmokeReveal(
                blossomProgress, index);
            if (reveal <= 0.001F) {
                continue;
            }
            Vector3d position = DeepForestEmergenceGeometry.pollenSmokePosition(
                seed, index, visualAge, radius);
            float random = (float) DeepForestEmergenceGeometry.random01(
                seed, index, 239);
            // A random value of 0.25 gives 0.100 + 0.25 × 0.060 = 0.115 before the other factors.
            float smokeAlpha = MIN_SMOKE_ALPHA
                + random * (MAX_SMOKE_ALPHA - MIN_SMOKE_ALPHA);
            float localAlpha = smokeAlpha * fade * blossomProgress * reveal;
            // The puff reaches 72% of its grown size at the smallest visible reveal and full size
            // at reveal 1.
            float scale = (float) DeepForestEmergenceGeometry.pollenSmokeHalfSize(
                seed, index) * growth * (0.72F + 0.28F * reveal);
            // (index × 7 + 3) is divisible by 8 exactly when index ≡ 3 mod 8, so indices 3, 11, 19
            // and so on are pink, one in eight. The rest get the yellow-green tint.
            boolean pink = Math.floorMod(index * 7 + 3, 8) == 0;
            // Fetched per puff because the render type depends on index and age, so consecutive
            // puffs may write to different buffers.
            IVertexBuilder builder = buffers.getBuffer(
                SkilledMistSmokePresentation.renderType(seed, smokeAge, index));
            SkilledMistSmokePresentation.drawBillboardPuff(stack, builder,
                worldOrigin, camera, position, scale,
                pink ? 242 : 220, pink ? 184 : 225, pink ? 202 : 145,
                localAlpha);
        }
    }

    /**
     * Every caller passes capStart false and capEnd true, so wood tubes are open at their base and
     * closed at their tip.
     */
    private static DeepForestContinuousPathMesh.Mesh continuousMesh(
        Vector3d[] centers,
        double[] radii,
        boolean capStart,
        boolean capEnd
    ) {
        return DeepForestContinuousPathMesh.build(
            centers,
            radii,
            WOOD_RADIAL_SIDES,
            WOOD_TEXTURE_WORLD_SCALE,
            capStart,
            capEnd);
    }

    /**
     * Draws a tube: for each span between two consecutive rings, one quad per side joins vertex
     * side and side+1 on both rings. The last side wraps to vertex 0. U runs along the length from
     * each ring's texture U, and V runs around the circumference. Each ring must hold at least
     * getRadialSides vertices. Each quad uses the span's normal for that side, so shading is flat
     * per face.
     */
    private static void drawWoodPath(
        MatrixStack stack,
        IVertexBuilder builder,
        DeepForestContinuousPathMesh.Mesh mesh,
        int alpha,
        int packedLight
    ) {
        int sides = mesh.getRadialSides();
        for (DeepForestContinuousPathMesh.Span span : mesh.getSpans()) {
            DeepForestContinuousPathMesh.Ring start = span.getStartRing();
            DeepForestContinuousPathMesh.Ring end = span.getEndRing();
            for (int side = 0; side < sides; side++) {
                int next = (side + 1) % sides;
                Vector3d startSide = start.getVertices().get(side);
                Vector3d endSide = end.getVertices().get(side);
                Vector3d endNext = end.getVertices().get(next);
                Vector3d startNext = start.getVertices().get(next);
                Vector3d normal = span.getSideNormals().get(side);
                // With 6 sides, side 2 covers V from 2/6 to 3/6 (0.333 to 0.5), and the six sides
                // together cover 0 to 1 once.
                float v0 = (float) side / sides;
                float v1 = (float) (side + 1) / sides;
                drawTexturedQuad(stack, builder,
                    startSide, endSide, endNext, startNext,
                    (float) start.getTextureU(), v0,
                    (float) end.getTextureU(), v0,
                    (float) end.getTextureU(), v1,
                    (float) start.getTextureU(), v1,
                    238, 238, 238, alpha, normal, packedLight);
            }
        }
        // Caps use the first or last ring of the mesh passed in, which for a revealed mesh is the
        // end of the revealed part.
        if (mesh.hasStartCap()) {
            drawWoodCap(stack, builder, mesh.getRings().get(0), true, alpha, packedLight);
        }
        if (mesh.hasEndCap()) {
            drawWoodCap(stack, builder, mesh.getRings().get(mesh.getRings().size() - 1), false, alpha, packedLight);
        }
    }

    /**
     * Closes a tube end with a fan of quads whose first and fourth vertices are both the ring
     * centre, so each quad is a triangle from the centre to two neighbouring ring vertices. At the
     * start the normal flips against the tangent and the vertex order swaps, turning the face the
     * opposite way. The centre samples texture point (0.5, 0.5) and the rim edge spans U 0 to 1 at
     * V 1.
     */
    private static void drawWoodCap(
        MatrixStack stack,
        IVertexBuilder builder,
        DeepForestContinuousPathMesh.Ring ring,
        boolean start,
        int alpha,
        int packedLight
    ) {
        int sides = ring.getVertices().size();
        Vector3d normal = start ? ring.getTangent().func_186678_a(-1.0D) : ring.getTangent();
        for (int side = 0; side < sides; side++) {
            int next = (side + 1) % sides;
            Vector3d first = ring.getVertices().get(side);
            Vector3d second = ring.getVertices().get(next);
            Vector3d p1 = start ? second : first;
            Vector3d p2 = start ? first : second;
            drawTexturedQuad(stack, builder,
                ring.getCenter(), p1, p2, ring.getCenter(),
                0.5F, 0.5F, 0.0F, 1.0F, 1.0F, 1.0F, 0.5F, 0.5F,
                220, 220, 220, alpha, normal, packedLight);
        }
    }

    /**
     * Draws two crossed quads at a leaf position. The first lies across the normal, half-width
     * scale and half-height 0.88 × scale. The second spans the normal direction at 0.82 × scale
     * with the same up, and faces along right, crossing the first at right angles. For scale 1 the
     * first quad is 2 × 1.76 and the second 1.64 × 1.76.
     */
    private static void drawLeafCluster(
        MatrixStack stack,
        IVertexBuilder builder,
        Vector3d center,
        Vector3d normal,
        float scale,
        int red,
        int green,
        int blue,
        int alpha,
        int packedLight
    ) {
        Vector3d facing = safeNormalize(normal, new Vector3d(0.0D, 0.0D, 1.0D));
        // When the facing is within about 26° of vertical (|y| > 0.9), the world-up reference
        // would be nearly parallel and its cross product nearly zero, so world X is used instead.
        Vector3d reference = Math.abs(facing.field_72448_b) > 0.9D
            ? new Vector3d(1.0D, 0.0D, 0.0D)
            : new Vector3d(0.0D, 1.0D, 0.0D);
        Vector3d right = safeNormalize(reference.func_72431_c(facing),
            new Vector3d(1.0D, 0.0D, 0.0D)).func_186678_a(scale);
        Vector3d up = safeNormalize(facing.func_72431_c(right), reference)
            .func_186678_a(scale * 0.88F);
        drawQuad(stack, builder,
            center.func_178788_d(right).func_178788_d(up),
            center.func_178787_e(right).func_178788_d(up),
            center.func_178787_e(right).func_178787_e(up),
            center.func_178788_d(right).func_178787_e(up),
            red, green, blue, alpha, facing, packedLight);
        Vector3d crossed = facing.func_186678_a(scale * 0.82F);
        drawQuad(stack, builder,
            center.func_178788_d(crossed).func_178788_d(up),
            center.func_178787_e(crossed).func_178788_d(up),
            center.func_178787_e(crossed).func_178787_e(up),
            center.func_178788_d(crossed).func_178787_e(up),
            red, green, blue, alpha, safeNormalize(right, new Vector3d(1.0D, 0.0D, 0.0D)), packedLight);
    }

    /**
     * Three axis-aligned square quads through the centre, in the XZ, XY and YZ planes, each 2 ×
     * scale on a side. They do not turn toward the camera, so the sprite looks full from any
     * angle.
     */
    private static void drawCrossSprite(
        MatrixStack stack,
        IVertexBuilder builder,
        Vector3d center,
        float scale,
        int red,
        int green,
        int blue,
        int alpha,
        int packedLight
    ) {
        Vector3d x = new Vector3d(scale, 0.0D, 0.0D);
        Vector3d z = new Vector3d(0.0D, 0.0D, scale);
        Vector3d y = new Vector3d(0.0D, scale, 0.0D);
        drawQuad(stack, builder,
            center.func_178788_d(x).func_178788_d(z),
            center.func_178787_e(x).func_178788_d(z),
            center.func_178787_e(x).func_178787_e(z),
            center.func_178788_d(x).func_178787_e(z),
            red, green, blue, alpha, new Vector3d(0.0D, 1.0D, 0.0D), packedLight);
        drawQuad(stack, builder,
            center.func_178788_d(x).func_178788_d(y),
            center.func_178787_e(x).func_178788_d(y),
            center.func_178787_e(x).func_178787_e(y),
            center.func_178788_d(x).func_178787_e(y),
            red, green, blue, alpha, new Vector3d(0.0D, 0.0D, 1.0D), packedLight);
        drawQuad(stack, builder,
            center.func_178788_d(z).func_178788_d(y),
            center.func_178787_e(z).func_178788_d(y),
            center.func_178787_e(z).func_178787_e(y),
            center.func_178788_d(z).func_178787_e(y),
            red, green, blue, alpha, new Vector3d(1.0D, 0.0D, 0.0D), packedLight);
    }

    /**
     * Square quad, 2 × scale on a side, turned to face the camera. right comes from world up
     * crossed with the view direction; when the camera is straight above or below, that cross
     * product vanishes and safeNormalize falls back to world X.
     */
    private static void drawBillboard(
        MatrixStack stack,
        IVertexBuilder builder,
        Vector3d center,
        Vector3d camera,
        float scale,
        int red,
        int green,
        int blue,
        int alpha,
        int packedLight
    ) {
        Vector3d view = safeNormalize(camera.func_178788_d(center), new Vector3d(0.0D, 0.0D, 1.0D));
        Vector3d right = safeNormalize(new Vector3d(0.0D, 1.0D, 0.0D).func_72431_c(view),
            new Vector3d(1.0D, 0.0D, 0.0D)).func_186678_a(scale);
        Vector3d up = safeNormalize(view.func_72431_c(right), new Vector3d(0.0D, 1.0D, 0.0D))
            .func_186678_a(scale);
        drawQuad(stack, builder,
            center.func_178788_d(right).func_178788_d(up),
            center.func_178787_e(right).func_178788_d(up),
            center.func_178787_e(right).func_178787_e(up),
            center.func_178788_d(right).func_178787_e(up),
            red, green, blue, alpha, view, packedLight);
    }

    /**
     * Maps the whole texture onto the quad: p0 gets (0,1), p1 (1,1), p2 (1,0) and p3 (0,0).
     */
    private static void drawQuad(
        MatrixStack stack,
        IVertexBuilder builder,
        Vector3d p0,
        Vector3d p1,
        Vector3d p2,
        Vector3d p3,
        int red,
        int green,
        int blue,
        int alpha,
        Vector3d normalDirection,
        int packedLight
    ) {
        drawTexturedQuad(stack, builder, p0, p1, p2, p3,
            0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F,
            red, green, blue, alpha, normalDirection, packedLight);
    }

    /**
     * Emits exactly four vertices in the given order, so the buffer's render type must draw quads.
     * The normal is normalized once, with world up as the fallback for a zero or null direction,
     * and is shared by all four corners.
     */
    private static void drawTexturedQuad(
        MatrixStack stack,
        IVertexBuilder builder,
        Vector3d p0,
        Vector3d p1,
        Vector3d p2,
        Vector3d p3,
        float u0,
        float v0,
        float u1,
        float v1,
        float u2,
        float v2,
        float u3,
        float v3,
        int red,
        int green,
        int blue,
        int alpha,
        Vector3d normalDirection,
        int packedLight
    ) {
        // Takes the stack's current entry at call time, so any push or transform the caller
        // applied before this call affects the vertices.
        MatrixStack.Entry entry = stack.func_227866_c_();
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normal = entry.func_227872_b_();
        Vector3d n = safeNormalize(normalDirection, new Vector3d(0.0D, 1.0D, 0.0D));
        vertex(builder, matrix, normal, p0, u0, v0, red, green, blue, alpha, n, packedLight);
        vertex(builder, matrix, normal, p1, u1, v1, red, green, blue, alpha, n, packedLight);
        vertex(builder, matrix, normal, p2, u2, v2, red, green, blue, alpha, n, packedLight);
        vertex(builder, matrix, normal, p3, u3, v3, red, green, blue, alpha, n, packedLight);
    }

    private static void vertex(
        IVertexBuilder builder,
        Matrix4f matrix,
        Matrix3f normal,
        Vector3d point,
        float u,
        float v,
        int red,
        int green,
        int blue,
        int alpha,
        Vector3d n,
        int packedLight
    ) {
        // The chain writes position through the pose matrix, then colour, UV, the default overlay,
        // packed light and the normal through the normal matrix, then ends the vertex. All six are
        // needed for each vertex.
        builder.func_227888_a_(matrix, (float) point.field_72450_a,
            (float) point.field_72448_b, (float) point.field_72449_c)
            .func_225586_a_(red, green, blue, alpha)
            .func_225583_a_(u, v)
            .func_227891_b_(OverlayTexture.field_229196_a_)
            .func_227886_a_(packedLight)
            .func_227887_a_(normal, (float) n.field_72450_a,
                (float) n.field_72448_b, (float) n.field_72449_c)
            .func_181675_d();
    }

    /**
     * Returns the fallback for null or for a squared length under 1e-10. A vector already of unit
     * length, within 1e-10 of 1 squared, is returned as is. The fallback itself is returned
     * unchanged, so callers pass unit vectors.
     */
    private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
        if (value == null) {
            return fallback;
        }
        double lengthSquared = value.func_189985_c();
        if (lengthSquared < 1.0E-10D) {
            return fallback;
        }
        return Math.abs(lengthSquared - 1.0D) < 1.0E-10D ? value : value.func_72432_b();
    }

    private static double lerp(double start, double end, double progress) {
        // Used for tapering wood radii: lerp(0.340, 0.090, 0.5) gives 0.215 at a canopy branch's
        // midpoint.
        return start + (end - start) * progress;
    }

    private static int alpha(float alpha) {
        // Rounds before clamping, so 127.5 becomes 128, 300 becomes 255 and -5 becomes 0.
        return MathHelper.func_76125_a(Math.round(alpha), 0, 255);
    }

    /**
     * Returns the entity's curve set, replacing the cache entry when it is missing or its seed or
     * radius differs. A replaced entry starts with empty leaf and blossom samples and no wood
     * meshes, so all geometry is recomputed after a seed change. Radius is compared by exact bit
     * pattern, so any change in the double counts as different.
     */
    private static DeepForestEmergenceGeometry.CurveSet curveSet(
        DeepForestEmergenceEntities.DeepForestEmergenceEntity entity,
        int seed,
        double radius
    ) {
        CurveCacheEntry cached = CURVE_CACHE.get(entity);
        long radiusBits = Double.doubleToLongBits(radius);
        if (cached == null || cached.seed != seed || cached.radiusBits != radiusBits) {
            cached = new CurveCacheEntry(seed, radiusBits,
                DeepForestEmergenceGeometry.createCurveSet(seed, radius));
            CURVE_CACHE.put(entity, cached);
        }
        return cached.curves;
    }

    private static WoodMeshCache woodMeshCache(
        DeepForestEmergenceEntities.DeepForestEmergenceEntity entity,
        Lod lod,
        DeepForestEmergenceGeometry.CurveSet curves,
        int seed,
        double radius
    ) {
        // Usually already current because the render method calls curveSet first; the re-check
        // keeps this method correct if called alone, and leaves cached non-null afterwards.
        CurveCacheEntry cached = CURVE_CACHE.get(entity);
        if (cached == null || cached.seed != seed
            || cached.radiusBits != Double.doubleToLongBits(radius)) {
            curveSet(entity, seed, radius);
            cached = CURVE_CACHE.get(entity);
        }
        List<Vector3d> targets = entity.getVisualTargetOffsets();
        // The target list is compared by reference, not contents. A new list instance rebuilds
        // every wood mesh, even with equal contents, while a list changed in place keeps the old
        // meshes. A level change also rebuilds, since each level sizes its own arrays.
        if (cached.woodMeshes == null
            || cached.woodMeshes.lod != lod
            || cached.woodMeshes.targetOffsets != targets) {
            cached.woodMeshes = new WoodMeshCache(
                lod, curves, seed, radius, targets);
        }
        return cached.woodMeshes;
    }

    // Spreads count slots evenly across the total authored indices.
    private static int selectedIndex(int slot, int total, int count) {
        // Slot 3 with total 40 and count 24 gives 120 / 24 = 5. Math.max keeps a count of 0 from
        // dividing by zero.
        return slot * total / Math.max(1, count);
    }

    /**
     * Linear scan over every slot, so the cost grows with count. With total 12 and count 4 the
     * selected indices are 0, 3, 6 and 9, so index 5 returns false.
     */
    private static boolean isSelectedIndex(int index, int total, int count) {
        for (int slot = 0; slot < count; slot++) {
            if (selectedIndex(slot, total, count) == index) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSelectedPrimaryRoot(int rootIndex, Lod lod) {
        // Every level defined below has rootCount 18 over 18 indices, so each primary index from 0
        // to 17 is selected at every level.
        return isSelectedIndex(rootIndex, 18, lod.rootCount);
    }

    private static boolean isCentralRootParentSelected(int centralRootIndex, Lod lod) {
        // The geometry class maps a central-weave root to its parent primary root; only that
        // parent's selection is checked here, not the central root's own slot.
        return isSelectedPrimaryRoot(
            DeepForestEmergenceGeometry.centralWeaveParentPrimaryIndex(centralRootIndex),
            lod);
    }

    private static boolean isSelectedCentralRoot(int centralRootIndex, Lod lod) {
        // Full test used by descendants: the central index must be one of this level's central
        // slots and its parent primary must also be selected.
        return isSelectedIndex(centralRootIndex, 8,
            lod.centralRootCount)
            && isCentralRootParentSelected(centralRootIndex, lod);
    }

    private static boolean isSelectedInteriorRoot(int interiorRootIndex, Lod lod) {
        return isSelectedIndex(interiorRootIndex, 12,
            lod.interiorRootCount);
    }

    private static boolean isCanopyParentSelected(int canopyIndex, Lod lod) {
        // Canopy branch i hangs from primary root i, so the same index is checked against the
        // primary selection.
        return isSelectedPrimaryRoot(canopyIndex, lod);
    }

    private static boolean isSelectedCanopyBranch(int canopyIndex, Lod lod) {
        return isSelectedIndex(canopyIndex, 18, lod.canopyCount)
            && isCanopyParentSelected(canopyIndex, lod);
    }

    /**
     * Decides by the parent type the geometry class reports. Each case uses the full selection
     * test for that parent kind, including the parent's own parent, so a branch is drawn only when
     * its whole chain is drawn. A null type or an unlisted type yields false.
     */
    private static boolean isSecondaryBranchParentSelected(int branchIndex, Lod lod) {
        int parent = DeepForestEmergenceGeometry.secondaryBranchParentIndex(branchIndex);
        DeepForestEmergenceGeometry.SecondaryParentType parentType =
            DeepForestEmergenceGeometry.secondaryBranchParentType(branchIndex);
        if (parentType == null) {
            return false;
        }
        switch (parentType) {
            case PRIMARY:
                return isSelectedPrimaryRoot(parent, lod);
            case INTERIOR:
                return isSelectedInteriorRoot(parent, lod);
            case CENTRAL_WEAVE:
                return isSelectedCentralRoot(parent, lod);
            case CANOPY:
                return isSelectedCanopyBranch(parent, lod);
            default:
                return false;
        }
    }

    private static boolean isSelectedSecondaryBranch(int branchIndex, Lod lod) {
        return isSelectedIndex(
            branchIndex,
            40,
            lod.secondaryBranchCount)
            && isSecondaryBranchParentSelected(branchIndex, lod);
    }

    /**
     * Used by renderBlossoms; the twig loop in renderRoots needs only the parent half, since its
     * own slot is selected by construction.
     */
    private static boolean isSelectedTwig(int twigIndex, Lod lod) {
        return isSelectedIndex(twigIndex, MAX_TWIG_SPRITES, lod.twigCount)
            && isTwigParentSelected(twigIndex, lod);
    }

    private static boolean isLeafParentSelected(int leafIndex, Lod lod) {
        // Passes every branch count of the level so the geometry class can test a leaf's parent
        // against the same slot spreading used here.
        return DeepForestEmergenceGeometry.leafParentSelectedForLod(
            leafIndex, lod.rootCount, lod.centralRootCount, lod.interiorRootCount,
            lod.canopyCount, lod.secondaryBranchCount, lod.twigCount);
    }

    private static boolean isTwigParentSelected(int twigIndex, Lod lod) {
        // Interior parents are checked first, then canopy; any twig reported as neither is treated
        // as hanging from a primary root.
        int parent = DeepForestEmergenceGeometry.shortBranchParentIndex(twigIndex);
        if (DeepForestEmergenceGeometry.shortBranchUsesInterior(twigIndex)) {
            return isSelectedInteriorRoot(parent, lod);
        }
        if (DeepForestEmergenceGeometry.shortBranchUsesCanopy(twigIndex)) {
            return isSelectedCanopyBranch(parent, lod);
        }
        return isSelectedPrimaryRoot(parent, lod);
    }

    /**
     * Per-entity state valid for one seed and radius. Leaf and blossom samples are stored by
     * authored index, so they do not depend on the detail level and survive level changes. The
     * wood mesh set is replaced whenever the level or target list changes.
     */
    private static final class CurveCacheEntry {
        private final int seed;
        private final long radiusBits;
        private final DeepForestEmergenceGeometry.CurveSet curves;
        private final LeafSample[] leaves = new LeafSample[MAX_LEAF_SPRITES];
        private final BlossomSample[] blossoms = new BlossomSample[36];
        private WoodMeshCache woodMeshes;

        private CurveCacheEntry(
            int seed,
            long radiusBits,
            DeepForestEmergenceGeometry.CurveSet curves
        ) {
            this.seed = seed;
            this.radiusBits = radiusBits;
            this.curves = curves;
        }

        /**
         * Computes and stores a sample on first request only, so the radius argument matters only
         * then. leafIndex must lie in 0 to 255, the array size.
         */
        private LeafSample leaf(int leafIndex, double radius) {
            LeafSample sample = leaves[leafIndex];
            if (sample == null) {
                DeepForestEmergenceGeometry.CurveSet currentCurves = curves;
                int currentSeed = seed;
                sample = new LeafSample(
                    DeepForestEmergenceGeometry.leafClusterPosition(
                        currentCurves, currentSeed, leafIndex, radius),
                    DeepForestEmergenceGeometry.leafClusterNormal(currentSeed, leafIndex),
                    (float) DeepForestEmergenceGeometry.leafClusterScale(currentSeed, leafIndex));
                leaves[leafIndex] = sample;
            }
            return sample;
        }

        /**
         * Sized 36 to match the cluster bound in renderBlossoms and the FULL level's blossom
         * count; cluster must lie in 0 to 35.
         */
        private BlossomSample blossom(int cluster, double radius) {
            BlossomSample sample = blossoms[cluster];
            if (sample == null) {
                DeepForestEmergenceGeometry.CurveSet currentCurves = curves;
                int currentSeed = seed;
                sample = new BlossomSample(
                    DeepForestEmergenceGeometry.blossomPosition(
                        currentCurves, currentSeed, cluster, radius),
                    (float) DeepForestEmergenceGeometry.blossomScale(
                        currentSeed, cluster));
                blossoms[cluster] = sample;
            }
            return sample;
        }
    }

    private static final class LeafSample {
        private final Vector3d position;
        private final Vector3d normal;
        private final float scale;

        private LeafSample(Vector3d position, Vector3d normal, float scale) {
            this.position = position;
            this.normal = normal;
            this.scale = scale;
        }
    }

    private static final class BlossomSample {
        private final Vector3d position;
        private final float scale;

        private BlossomSample(Vector3d position, float scale) {
            this.position = position;
            this.scale = scale;
        }
    }

    /**
     * Holds one lazily built, full-length mesh per level slot for each wood category, with arrays
     * sized from the level's counts. A slot is built on its first request and reused every later
     * frame until woodMeshCache replaces the whole set. Each builder samples its path at t =
     * sample / segments from 0 to 1 inclusive, so a level with n segments yields n + 1 rings.
     */
    private static final class WoodMeshCache {
        private final Lod lod;
        private final DeepForestEmergenceGeometry.CurveSet curves;
        private final int seed;
        private final double radius;
        private final List<Vector3d> targetOffsets;
        private final DeepForestContinuousPathMesh.Mesh[] primary;
        private final DeepForestContinuousPathMesh.Mesh[] central;
        private final DeepForestContinuousPathMesh.Mesh[] interior;
        private final DeepForestContinuousPathMesh.Mesh[] canopy;
        private final DeepForestContinuousPathMesh.Mesh[] secondary;
        private final DeepForestContinuousPathMesh.Mesh[] enemy;
        private final DeepForestContinuousPathMesh.Mesh[] twigs;

        private WoodMeshCache(
            Lod lod,
            DeepForestEmergenceGeometry.CurveSet curves,
            int seed,
            double radius,
            List<Vector3d> targetOffsets
        ) {
            this.lod = lod;
            this.curves = curves;
            this.seed = seed;
            this.radius = radius;
            this.targetOffsets = targetOffsets;
            primary = new DeepForestContinuousPathMesh.Mesh[lod.rootCount];
            central = new DeepForestContinuousPathMesh.Mesh[lod.centralRootCount];
            interior = new DeepForestContinuousPathMesh.Mesh[lod.interiorRootCount];
            canopy = new DeepForestContinuousPathMesh.Mesh[lod.canopyCount];
            secondary = new DeepForestContinuousPathMesh.Mesh[lod.secondaryBranchCount];
            // Sized like the enemy loop bound in renderRoots, so every slot requested there
            // exists.
            enemy = new DeepForestContinuousPathMesh.Mesh[
                Math.min(lod.enemyBranchCount, targetOffsets.size())];
            twigs = new DeepForestContinuousPathMesh.Mesh[lod.twigCount];
        }

        private DeepForestContinuousPathMesh.Mesh primary(int slot) {
            DeepForestContinuousPathMesh.Mesh mesh = primary[slot];
            if (mesh == null) {
                int seed = this.seed;
                double radius = this.radius;
                int rootIndex = selectedIndex(slot, 18, lod.rootCount);
                // Two more points than segments: the underground anchor plus segments + 1 samples
                // along the root. FAR's 9 segments give 11 points.
                Vector3d[] centers = new Vector3d[lod.primarySegments + 2];
                double[] radii = new double[centers.length];
                // Extra anchor point slightly below the origin so roots start underground.
                centers[0] = new Vector3d(0.0D, -0.12D, 0.0D);
                // The anchor's radius is fixed here rather than taken from primaryRootRadius.
                radii[0] = 0.580D;
                // The sample loop starts writing at position 1 because position 0 holds the
                // anchor.
                for (int sample = 0; sample <= lod.primarySegments; sample++) {
                    double t = (double) sample / lod.primarySegments;
                    centers[sample + 1] =
                        DeepForestEmergenceGeometry.primaryRootPoint(
                            seed, rootIndex, t, radius);
                    radii[sample + 1] =
                        DeepForestEmergenceGeometry.primaryRootRadius(
                            seed, rootIndex, t);
                }
                mesh = continuousMesh(centers, radii, false, true);
                primary[slot] = mesh;
            }
            return mesh;
        }

        private DeepForestContinuousPathMesh.Mesh central(int slot) {
            DeepForestContinuousPathMesh.Mesh mesh = central[slot];
            if (mesh == null) {
                DeepForestEmergenceGeometry.CurveSet currentCurves = curves;
                int currentSeed = seed;
                // Must use the same slot-to-index mapping as the central loop in renderRoots, so
                // reveal and mesh refer to the same root.
                int rootIndex = selectedIndex(slot, 8, lod.centralRootCount);
                Vector3d[] centers = new Vector3d[lod.centralRootSegments + 1];
                double[] radii = new double[centers.length];
                DeepForestEmergenceGeometry.AuthoredCurve curve =
                    currentCurves.centralWeaveRootCurve(rootIndex);
                for (int sample = 0; sample <= lod.centralRootSegments; sample++) {
                    double t = (double) sample / lod.centralRootSegments;
                    centers[sample] = curve.pointAt(t);
                    radii[sample] = DeepForestEmergenceGeometry.centralWeaveRootRadius(
                        currentSeed, rootIndex, t);
                }
                mesh = continuousMesh(centers, radii, false, true);
                central[slot] = mesh;
            }
            return mesh;
        }

        private DeepForestContinuousPathMesh.Mesh interior(int slot) {
            DeepForestContinuousPathMesh.Mesh mesh = interior[slot];
            if (mesh == null) {
                DeepForestEmergenceGeometry.CurveSet currentCurves = curves;
                int currentSeed = seed;
                int rootIndex = selectedIndex(slot, 12, lod.interiorRootCount);
                Vector3d[] centers = new Vector3d[lod.interiorRootSegments + 1];
                double[] radii = new double[centers.length];
                DeepForestEmergenceGeometry.AuthoredCurve curve =
                    currentCurves.interiorRootCurve(rootIndex);
                for (int sample = 0; sample <= lod.interiorRootSegments; sample++) {
                    double t = (double) sample / lod.interiorRootSegments;
                    centers[sample] = curve.pointAt(t);
                    radii[sample] = DeepForestEmergenceGeometry.interiorRootRadius(
                        currentSeed, rootIndex, t);
                }
                mesh = continuousMesh(centers, radii, false, true);
                interior[slot] = mesh;
            }
            return mesh;
        }

        private DeepForestContinuousPathMesh.Mesh canopy(int slot) {
            DeepForestContinuousPathMesh.Mesh mesh = canopy[slot];
            if (mesh == null) {
                int seed = this.seed;
                double radius = this.radius;
                int branchIndex = selectedIndex(slot, 18, lod.canopyCount);
                Vector3d[] centers = new Vector3d[lod.canopySegments + 1];
                double[] radii = new double[centers.length];
                for (int sample = 0; sample <= lod.canopySegments; sample++) {
                    double t = (double) sample / lod.canopySegments;
                    centers[sample] = DeepForestEmergenceGeometry.canopyBranchPoint(
                        seed, branchIndex, t, radius);
                    // Canopy radii taper linearly from 0.340 at the base to 0.090 at the tip
                    // instead of using a geometry function.
                    radii[sample] = lerp(0.340D, 0.090D, t);
                }
                mesh = continuousMesh(centers, radii, false, true);
                canopy[slot] = mesh;
            }
            return mesh;
        }

        private DeepForestContinuousPathMesh.Mesh secondary(int slot) {
            DeepForestContinuousPathMesh.Mesh mesh = secondary[slot];
            if (mesh == null) {
                DeepForestEmergenceGeometry.CurveSet currentCurves = curves;
                int currentSeed = seed;
                int branchIndex = selectedIndex(slot, 40, lod.secondaryBranchCount);
                Vector3d[] centers = new Vector3d[lod.secondaryBranchSegments + 1];
                double[] radii = new double[centers.length];
                DeepForestEmergenceGeometry.AuthoredCurve curve =
                    currentCurves.secondaryBranchCurve(branchIndex);
                for (int sample = 0; sample <= lod.secondaryBranchSegments; sample++) {
                    double t = (double) sample / lod.secondaryBranchSegments;
                    centers[sample] = curve.pointAt(t);
                    radii[sample] = DeepForestEmergenceGeometry.secondaryBranchRadius(
                        currentSeed, branchIndex, t);
                }
                mesh = continuousMesh(centers, radii, false, true);
                secondary[slot] = mesh;
            }
            return mesh;
        }

        private DeepForestContinuousPathMesh.Mesh enemy(int slot) {
            DeepForestContinuousPathMesh.Mesh mesh = enemy[slot];
            if (mesh == null) {
                int seed = this.seed;
                double radius = this.radius;
                // Slot i takes the i-th target and also passes i to the geometry as the branch
                // index, matching enemyBranchReveal's index in renderRoots.
                Vector3d target = targetOffsets.get(slot);
                Vector3d[] centers = new Vector3d[lod.enemyBranchSegments + 1];
                double[] radii = new double[centers.length];
                for (int sample = 0; sample <= lod.enemyBranchSegments; sample++) {
                    double t = (double) sample / lod.enemyBranchSegments;
                    centers[sample] = DeepForestEmergenceGeometry.enemyBranchPoint(
                        seed, slot, target, t, radius);
                    // Enemy branches taper from 0.270 to 0.055.
                    radii[sample] = lerp(0.270D, 0.055D, t);
                }
                mesh = continuousMesh(centers, radii, false, true);
                enemy[slot] = mesh;
            }
            return mesh;
        }

        private DeepForestContinuousPathMesh.Mesh twig(int slot) {
            DeepForestContinuousPathMesh.Mesh mesh = twigs[slot];
            if (mesh == null) {
                DeepForestEmergenceGeometry.CurveSet currentCurves = curves;
                int currentSeed = seed;
                double radius = this.radius;
                int twigIndex = selectedIndex(slot, MAX_TWIG_SPRITES, lod.twigCount);
                int twigSegments = 2;
                // Twigs always have three points and two spans at every level, tapering from 0.170
                // to 0.045.
                Vector3d[] centers = new Vector3d[twigSegments + 1];
                double[] radii = new double[centers.length];
                for (int sample = 0; sample <= twigSegments; sample++) {
                    double t = (double) sample / twigSegments;
                    centers[sample] = DeepForestEmergenceGeometry.shortBranchPoint(
                        currentCurves, currentSeed, twigIndex, t, radius);
                    radii[sample] = lerp(0.170D, 0.045D, t);
                }
                mesh = continuousMesh(centers, radii, false, true);
                twigs[slot] = mesh;
            }
            return mesh;
        }
    }

    /**
     * One detail level: a count and a sampling resolution for each wood category, plus leaf,
     * blossom, smoke and petal counts. The four instances are shared constants, so woodMeshCache
     * can compare levels by reference. Counts never exceed the authored totals (18, 8, 12, 18, 40,
     * 72 twigs, 256 leaves, 36 blossoms), and at FULL they equal them, so slot and index coincide.
     */
    private static final class Lod {
        /**
         * Arguments follow the constructor order. FAR keeps all 18 primary roots at 9 segments,
         * one central and two interior roots, all 18 canopy branches, 4 secondary and 3 enemy
         * branches, 4 twigs, 24 leaves, 8 blossoms, 24 smoke puffs and 3 petals.
         */
        private static final Lod FAR = new Lod(
            18, 9, 1, 6, 2, 9, 18, 6, 4, 3, 2, 7, 4, 24, 8, 24, 3);
        private static final Lod MINIMAL = new Lod(
            18, 13, 3, 10, 4, 14, 18, 8, 10, 4, 3, 9,
            16, 68, 14, 64, 6);
        private static final Lod DECREASED = new Lod(
            18, 18, 6, 16, 8, 20, 18, 10, 24, 5, 5, 11,
            42, 152, 24, 120, 14);
        private static final Lod FULL = new Lod(
            18, 24, 8, 20, 12, 28, 18, 12, 40, 6, 8, 14,
            MAX_TWIG_SPRITES, MAX_LEAF_SPRITES, 36, MAX_SMOKE_SPRITES, 28);

        private final int rootCount;
        private final int primarySegments;
        private final int centralRootCount;
        private final int centralRootSegments;
        private final int interiorRootCount;
        private final int interiorRootSegments;
        private final int canopyCount;
        private final int canopySegments;
        private final int secondaryBranchCount;
        private final int secondaryBranchSegments;
        private final int enemyBranchCount;
        private final int enemyBranchSegments;
        private final int twigCount;
        private final int leafCount;
        private final int blossomCount;
        private final int smokeCount;
        private final int petalCount;

        private Lod(
            int rootCount,
            int primarySegments,
            int centralRootCount,
            int centralRootSegments,
            int interiorRootCount,
            int interiorRootSegments,
            int canopyCount,
            int canopySegments,
            int secondaryBranchCount,
            int secondaryBranchSegments,
            int enemyBranchCount,
            int enemyBranchSegments,
            int twigCount,
            int leafCount,
            int blossomCount,
            int smokeCount,
            int petalCount
        ) {
            this.rootCount = rootCount;
            this.primarySegments = primarySegments;
            this.centralRootCount = centralRootCount;
            this.centralRootSegments = centralRootSegments;
            this.interiorRootCount = interiorRootCount;
            this.interiorRootSegments = interiorRootSegments;
            this.canopyCount = canopyCount;
            this.canopySegments = canopySegments;
            this.secondaryBranchCount = secondaryBranchCount;
            this.secondaryBranchSegments = secondaryBranchSegments;
            this.enemyBranchCount = enemyBranchCount;
            this.enemyBranchSegments = enemyBranchSegments;
            this.twigCount = twigCount;
            this.leafCount = leafCount;
            this.blossomCount = blossomCount;
            this.smokeCount = smokeCount;
            this.petalCount = petalCount;
        }

        /**
         * Picks the coarsest level any condition calls for. Over 128 blocks away always gives FAR.
         * Over 64 blocks, the minimal particle setting or a budget tier of 2 or more gives
         * MINIMAL. Over 32 blocks, decreased particles or tier 1 gives DECREASED. Otherwise FULL.
         * The budget tier is the higher of the anchor's distance tier and the global quality tier.
         */
        private static Lod resolve(
            DeepForestEmergenceEntities.DeepForestEmergenceEntity entity
        ) {
            Minecraft minecraft = Minecraft.func_71410_x();
            // With no local player the distance counts as zero, so only particle settings and the
            // budget tier can lower detail.
            double distanceSquared = minecraft.field_71439_g == null
                ? 0.0D
                : entity.func_70068_e(minecraft.field_71439_g);
            ParticleStatus particles = minecraft.field_71474_y.field_74362_aa;
            int budgetTier = Math.max(
                JutsuVisualBudget.distanceTierAt(entity.getAnchor()),
                JutsuVisualBudget.qualityTier());
            // Squared distances avoid a square root: 50 blocks gives 2500, above 32 × 32 = 1024
            // but not 64 × 64 = 4096, so DECREASED.
            if (distanceSquared > 128.0D * 128.0D) {
                return FAR;
            }
            if (distanceSquared > 64.0D * 64.0D
                || particles == ParticleStatus.MINIMAL
                || budgetTier >= 2) {
                return MINIMAL;
            }
            if (distanceSquared > 32.0D * 32.0D
                || particles == ParticleStatus.DECREASED
                || budgetTier >= 1) {
                return DECREASED;
            }
            return FULL;
        }
    }
}
