/*
 * Draws the client visuals for the Chidori Current field entity and for the shock entity tied to a
 * target. Each frame the field renderer picks a detail profile from the camera's distance to the
 * sphere surface. It then builds trunks, surges, branches, crosslinks, shell arcs, orbit bands and
 * haze from seeds, each morphing between a current and a next seeded state, and clips field bolts
 * against blocks by ray tracing out from the sphere centre. The shock renderer moves to the target
 * and draws a body-sized cage of bolts and rings; their counts fall with distance and with how
 * many shock entities the client world holds, a count cached per world and game tick in static
 * state that world unload and logout reset. Every bolt ends as three stacked camera-facing ribbons
 * written at full brightness into one arc buffer.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.lang.ref.WeakReference;

import net.mcreator.iceeramen.client.render.CrowConcealmentClientState;
import net.mcreator.iceeramen.systems.jutsu.LightningJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.common.Mod;

/**
 * Client renderers and event helpers for the spherical Chidori Current field.
 * The field is drawn as camera-facing arc clusters distributed throughout the
 * volume of a growing sphere.
 */
@OnlyIn(Dist.CLIENT)
public final class ChidoriCurrentJutsuEntityRenderer {

    /**
     * Packed light written into every vertex and passed to the base renderer in place of the
     * incoming light, so the effect does not follow world lighting.
     */
    private static final int FULL_LIGHT = 0x00F000F0;
    /**
     * Texture handed to the base renderer for both entity types; the arcs get their look from
     * vertex colours and the render types taken from ChidoriJutsuEntityRenderer.
     */
    private static final ResourceLocation CLEAN_LIGHT =
            new ResourceLocation("minecraft", "textures/block/white_concrete.png");
    private static final float TRAILING_AFTERGLOW_ALPHA = 0.33F;

    /**
     * Distance bands in blocks, shared by the field and shock detail pickers: below 24 is near,
     * below 48 is mid, up to and including 96 is far, and anything farther draws nothing.
     */
    private static final double NEAR_LOD_DISTANCE = 24.0;
    private static final double MID_LOD_DISTANCE = 48.0;
    private static final double FAR_LOD_DISTANCE = 96.0;

    // Dominant macro-surges: bright blue-white channels that travel along
    // their source-to-endpoint path.
    private static final float DOMINANT_SURGE_WIDTH = 0.11F;

    /**
     * Base widths per bolt kind; callers multiply them by the detail width factor, and the layered
     * drawer scales them again as half-widths, so a near major trunk's outer glow reaches 0.042 ×
     * 3.20 ≈ 0.134 blocks to each side of its path.
     */
    private static final float MAJOR_TRUNK_WIDTH = 0.042F;
    private static final float FINE_BRANCH_WIDTH = 0.019F;
    private static final float CROSSLINK_WIDTH = 0.017F;
    private static final float SHELL_ARC_WIDTH = 0.034F;
    private static final float ORBIT_BAND_WIDTH = 0.022F;

    /**
     * Counts per detail level, in constructor order: major trunks, fine branches, crosslinks, arcs
     * per shell, orbit bands and haze quads. The far profile draws no crosslinks. The width factor
     * and the surge count test these instances by identity, so only these three profiles are
     * recognised.
     */
    private static final FieldLodProfile NEAR_FIELD = new FieldLodProfile(8, 24, 12, 16, 3, 3, 5200);
    private static final FieldLodProfile MID_FIELD = new FieldLodProfile(6, 14, 6, 10, 2, 2, 2800);
    private static final FieldLodProfile FAR_FIELD = new FieldLodProfile(4, 7, 0, 6, 1, 1, 1300);

    /**
     * Crowd-count cache: the world the count was taken in, held weakly so the cache alone does not
     * keep that world reachable, the game tick of the count, and the number of live shock entities
     * found then.
     */
    private static WeakReference<ClientWorld> crowdWorld = new WeakReference<>(null);
    private static long crowdTick = Long.MIN_VALUE;
    private static int crowdCount;

    /**
     * Private constructor: the outer class only holds the nested renderers, handlers and static
     * helpers.
     */
    private ChidoriCurrentJutsuEntityRenderer() {}

    /**
     * Registers factories for both entity renderers when models are registered. Its handler is an
     * instance method, so it only fires once an instance of this class is registered on the bus
     * that posts ModelRegistryEvent.
     */
    public static final class ModelRegisterHandler {
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(
                    LightningJutsuEntities.CHIDORI_CURRENT, CurrentRenderer::new);
            RenderingRegistry.registerEntityRenderingHandler(
                    LightningJutsuEntities.CHIDORI_CURRENT_SHOCK, ShockRenderer::new);
        }
    }

    /**
     * Client-side static subscriber that drops the crowd cache when the client leaves a world.
     */
    @Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
    public static final class ClientCleanupHandler {
        private ClientCleanupHandler() {
        }

        @SubscribeEvent
        public static void onWorldUnload(WorldEvent.Unload event) {
            // Only unloads of a ClientWorld clear the cache; a null event or any other world type
            // is ignored.
            if (event == null || !(event.getWorld() instanceof ClientWorld)) return;
            clearCrowdCache();
        }

        @SubscribeEvent
        public static void onLoggedOut(ClientPlayerNetworkEvent.LoggedOutEvent event) {
            // Logging out clears unconditionally, whatever world was cached.
            clearCrowdCache();
        }
    }

    /**
     * Renderer for the field entity. Every path after the concealment check ends in the base
     * renderer, called with FULL_LIGHT instead of the packed light that was passed in.
     */
    public static final class CurrentRenderer
            extends EntityRenderer<LightningJutsuEntities.ChidoriCurrentEntity> {
        public CurrentRenderer(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0.0F;
        }

        @Override
        public void func_225623_a_(LightningJutsuEntities.ChidoriCurrentEntity entity,
                float entityYaw, float partialTicks, MatrixStack stack,
                IRenderTypeBuffer buffer, int packedLight) {
            // Nothing is drawn while the caster is fully concealed.
            if (isOwnerFullyConcealed(entity)) return;
            // Null, removed or dead entities and states 0 and 1 skip the field and only reach the
            // base renderer.
            if (entity == null || entity.field_70128_L || !entity.func_70089_S()
                    || entity.getState() == 0
                    || entity.getState() == 1) {
                super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffer, FULL_LIGHT);
                return;
            }
            // When LightningCel.chidoriEnabled() returns true, drawing goes to
            // ChidoriCurrentCel.renderField with the interpolated entity position, and none of the
            // field code below runs.
            if (LightningCel.chidoriEnabled()) {
                ChidoriCurrentCel.renderField(entity, partialTicks,
                        interpolatedPosition(entity, partialTicks), stack, buffer);
                super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffer, FULL_LIGHT);
                return;
            }
            // Radius is clamped to 0–14 blocks before any other use, so detail distance, jitter
            // and path bounds all scale from at most 14.
            float radius = MathHelper.func_76131_a(
                    entity.getCurrentRadius(partialTicks), 0.0F, 14.0F);
            Vector3d entityPosition = interpolatedPosition(entity, partialTicks);
            // The anchor can differ from the entity's own position; the translation below moves
            // the origin from the interpolated entity position to the anchor, making every field
            // coordinate after it relative to the anchor.
            Vector3d center = entity.getRenderAnchor(partialTicks);
            // Only state 3 fades: alpha is one minus the smoothstep of phase age divided by 4,
            // clamped to 0–1, so the fade input reaches its end at phase age 4 and stays there.
            // Other drawn states use full alpha.
            float alpha = entity.getState() == 3
                    ? 1.0F - ChidoriJutsuEntityRenderer.smoothstep(MathHelper.func_76131_a(
                    entity.getPhaseAge(partialTicks) / 4.0F,
                    0.0F, 1.0F)) : 1.0F;
            // A null profile means the camera is more than 96 blocks from the sphere surface,
            // which skips the field.
            FieldLodProfile lod = selectFieldLod(center, radius);
            // A radius of 0.02 or less or an alpha of 0.01 or less draws nothing, the same
            // thresholds the shell helper applies itself.
            if (radius > 0.02F && alpha > 0.01F && lod != null) {
                // This push is paired with the pop after drawing; an unbalanced stack would shift
                // what the base renderer and later entities draw.
                stack.func_227860_a_();
                stack.func_227861_a_(center.field_72450_a - entityPosition.field_72450_a,
                        center.field_72448_b - entityPosition.field_72448_b,
                        center.field_72449_c - entityPosition.field_72449_c);
                // Tick count plus partial ticks drives every animation clock; the world and anchor
                // are passed so bolts can be clipped against blocks in world space.
                renderSphericalField(entity.field_70170_p, center, radius,
                        entity.field_70173_aa + partialTicks, entity.getPhaseAge(partialTicks),
                        entity.getVisualSeed(), alpha, lod, stack, buffer);
                stack.func_227865_b_();
            }
            super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffer, FULL_LIGHT);
        }

        @Override
        public ResourceLocation func_110775_a(
                LightningJutsuEntities.ChidoriCurrentEntity entity) {
            return CLEAN_LIGHT;
        }
    }

    /**
     * A null entity or owner, or an owner that is not a player, counts as not concealed; only a
     * player owner is looked up in CrowConcealmentClientState.
     */
    private static boolean isOwnerFullyConcealed(
            LightningJutsuEntities.ChidoriCurrentEntity entity) {
        LivingEntity owner = entity == null
                ? null : entity.getOwner();
        return owner instanceof PlayerEntity
                && CrowConcealmentClientState.isFullyConcealed((PlayerEntity) owner);
    }

    /**
     * Renderer for the shock entity; it draws its effect around the target's body, not at its own
     * position.
     */
    public static final class ShockRenderer
            extends EntityRenderer<LightningJutsuEntities.ChidoriCurrentShockEntity> {
        public ShockRenderer(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0.0F;
        }

        @Override
        public void func_225623_a_(
                LightningJutsuEntities.ChidoriCurrentShockEntity entity, float entityYaw,
                float partialTicks, MatrixStack stack, IRenderTypeBuffer buffer,
                int packedLight) {
            // Only the base renderer runs when the target is missing, dead or removed, sits in a
            // different world object than the shock, or the shock has no remaining ticks at this
            // partial tick.
            LivingEntity target = entity == null ? null : entity.getTarget();
            if (target == null || !target.func_70089_S() || target.field_70128_L
                    || target.field_70170_p != entity.field_70170_p
                    || entity.getRemainingTicks(partialTicks) <= 0.0F) {
                super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffer, FULL_LIGHT);
                return;
            }
            // Alternate path: the stack is moved onto the target's interpolated position and
            // ChidoriCurrentCel.renderShock draws there, receiving the same crowd tier the default
            // path uses.
            if (LightningCel.chidoriEnabled()) {
                Vector3d shockPosition = interpolatedPosition(entity, partialTicks);
                Vector3d targetFeet = interpolatedPosition(target, partialTicks);
                stack.func_227860_a_();
                stack.func_227861_a_(targetFeet.field_72450_a - shockPosition.field_72450_a,
                        targetFeet.field_72448_b - shockPosition.field_72448_b,
                        targetFeet.field_72449_c - shockPosition.field_72449_c);
                ChidoriCurrentCel.renderShock(entity, target, partialTicks,
                        getCrowdTier((ClientWorld) entity.field_70170_p), stack, buffer);
                stack.func_227865_b_();
                super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffer, FULL_LIGHT);
                return;
            }
            // Fade alpha is clamped to 0–1 before it scales any colour.
            float alpha = MathHelper.func_76131_a(entity.getFadeAlpha(partialTicks), 0.0F, 1.0F);
            Vector3d entityPosition = interpolatedPosition(entity, partialTicks);
            Vector3d targetPosition = interpolatedPosition(target, partialTicks);
            // Shock detail depends on straight-line camera distance to the target: 0 near, 1 mid,
            // 2 far, and -1 beyond 96 blocks, which skips the shock.
            int lod = selectDistanceLod(targetPosition);
            if (lod >= 0 && alpha > 0.01F) {
                // The crowd tier is only computed when something will be drawn; all shock
                // renderers in the same world and game tick share one count.
                int crowdTier = getCrowdTier((ClientWorld) entity.field_70170_p);
                stack.func_227860_a_();
                // Translating by the target-minus-shock offset puts the origin at the target's
                // interpolated position, so body heights measured up from zero sit on the target.
                stack.func_227861_a_(targetPosition.field_72450_a - entityPosition.field_72450_a,
                        targetPosition.field_72448_b - entityPosition.field_72448_b,
                        targetPosition.field_72449_c - entityPosition.field_72449_c);
                renderTargetShock(target, entity.field_70173_aa + partialTicks,
                        entity.getVisualSeed(), alpha, lod, crowdTier, stack, buffer);
                stack.func_227865_b_();
            }
            super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffer, FULL_LIGHT);
        }

        @Override
        public ResourceLocation func_110775_a(
                LightningJutsuEntities.ChidoriCurrentShockEntity entity) {
            return CLEAN_LIGHT;
        }
    }

    /**
     * Builds the whole field around the already translated origin. Every bolt layer writes into
     * one arc buffer fetched once; only the haze, which uses other render types, takes the buffer
     * source. Layer order is trunks, fine branches, crosslinks, an outer shell, a dimmer inner
     * shell, orbit bands, then haze.
     */
    private static void renderSphericalField(World world, Vector3d center, float radius,
            float age, float phaseAge, int seed, float alpha, FieldLodProfile lod,
            MatrixStack stack, IRenderTypeBuffer buffer) {
        IVertexBuilder arcs = buffer.getBuffer(
                ChidoriJutsuEntityRenderer.ARC_RENDER);
        renderMajorTrunks(world, center, radius, age, seed, alpha, lod, stack, arcs);
        renderFineBranches(world, center, radius, age, seed, alpha, lod, stack, arcs);
        renderCrosslinks(world, center, radius, age, seed, alpha, lod, stack, arcs);
        // Each shell XORs the seed with its own constant, so the two shells place their arcs
        // differently even though their loop indexes mix the same way.
        renderWavefrontShell(world, center, radius, age, seed ^ 0x42D6A1, alpha, lod.shellArcs,
                fieldWidthMultiplier(lod), stack, arcs);
        // Inner echo shell at 88% of the radius with one third of the field alpha and the same arc
        // count.
        renderWavefrontShell(world, center, radius * 0.88F, age, seed ^ 0x31B74C,
                alpha * 0.33F, lod.shellArcs, fieldWidthMultiplier(lod), stack, arcs);
        renderBrokenOrbitBands(world, center, radius, age, seed, alpha, lod.bands,
                fieldWidthMultiplier(lod), stack, arcs);
        renderFieldHaze(radius, age, phaseAge, seed, alpha, lod.hazeCount, stack, buffer);
    }

    // The first trunks are drawn as dominant surges; the rest are morphing
    // bolts from near the core out toward the wall of the sphere.
    private static void renderMajorTrunks(World world, Vector3d center, float radius, float age,
            int seed, float alpha, FieldLodProfile lod, MatrixStack stack, IVertexBuilder arcs) {
        // Near LOD uses four surges, lower LODs three.
        int surgeCount = lod == NEAR_FIELD ? 4 : 3;
        // Computed once per call and shared by the surges and the remaining trunks.
        float lodWidth = fieldWidthMultiplier(lod);
        for (int i = 0; i < lod.majorTrunks; i++) {
            // Each index is mixed with the field seed into its own base seed, so trunk i keeps the
            // same placement from frame to frame while the visual seed stays the same.
            int baseSeed = ChidoriJutsuEntityRenderer.mix(
                    seed ^ (i * 0x045D9F3B) ^ 0x13579BDF);
            // The first surgeCount indexes become dominant surges and skip the trunk code: 4 of 8
            // trunks with the near profile, 3 of 6 with mid, 3 of 4 with far.
            if (i < surgeCount) {
                renderDominantSurge(world, center, radius, age, seed, baseSeed, i, surgeCount,
                        DOMINANT_SURGE_WIDTH * lodWidth, alpha, stack, arcs);
                continue;
            }
            // Morph periods cycle 5, 6, 7 by index; the clock supplies a state number and a blend,
            // and the two state seeds give the geometry of the current and the next state.
            ChidoriCurrentLightningMorph.MorphClock clock =
                    ChidoriCurrentLightningMorph.clock(age, 5.0 + i % 3, baseSeed, 91);
            int seedA = ChidoriCurrentLightningMorph.stateSeed(baseSeed, clock.state, 92);
            int seedB = ChidoriCurrentLightningMorph.stateSeed(baseSeed, clock.state + 1L, 92);
            // Each trunk starts near the core, at 3–13% of the radius, and its resting end lies at
            // 74–99% of the radius, each along its own seeded direction.
            Vector3d baseStart = sphereDirection(baseSeed, 2).func_186678_a(
                    radius * (0.03 + ChidoriJutsuEntityRenderer.random01(baseSeed, 3) * 0.10));
            Vector3d baseEnd = sphereDirection(baseSeed, 5).func_186678_a(
                    radius * (0.74 + ChidoriJutsuEntityRenderer.random01(baseSeed, 6) * 0.25));
            // Each morph state drifts the start and end slightly, so the branch
            // approaches the wall along a changing trajectory.
            Vector3d startA = driftSpherePoint(baseStart, seedA, 93, radius * 0.035, radius * 0.22);
            // Starts drift by 3.5% of the radius and stay within 22% of it; ends drift by 7.5% and
            // stay within 102%, so a trunk can reach just past the sphere wall.
            Vector3d startB = driftSpherePoint(baseStart, seedB, 93, radius * 0.035, radius * 0.22);
            Vector3d endA = driftSpherePoint(baseEnd, seedA, 95, radius * 0.075, radius * 1.02);
            Vector3d endB = driftSpherePoint(baseEnd, seedB, 95, radius * 0.075, radius * 1.02);
            // Segment count is 11 to 14 from the base seed; jitter is 3.5% of the radius capped at
            // 0.22, so a radius-10 field jitters 0.22 and a radius-4 field 0.14. The path is
            // bounded to 103% of the radius.
            renderMorphedBolt(world, center, startA, endA, seedA, startB, endB, seedB,
                    11 + Math.floorMod(baseSeed, 4), Math.min(0.22, radius * 0.035), clock.blend,
                    radius * 1.03, MAJOR_TRUNK_WIDTH * lodWidth, alpha, stack, arcs);
        }
    }

    // One surge slot: its clock decides how far the channel has travelled from
    // its source toward its endpoint and how bright it is.
    private static void renderDominantSurge(World world, Vector3d center, float radius, float age,
            int visualSeed, int baseSeed, int slot, int slotCount, float width, float alpha,
            MatrixStack stack, IVertexBuilder arcs) {
        // surgeClock supplies this slot's cycle, head progress and brightness; a negligible alpha
        // or a head that has not left its source ends the slot before any points are built.
        ChidoriCurrentLightningMorph.SurgeClock surge =
                ChidoriCurrentLightningMorph.surgeClock(age, visualSeed, slot, slotCount);
        if (surge.alpha <= 0.001 || surge.headProgress <= 0.0001) return;
        // A separate morph clock, with period 5, 6 or 7 by slot, drives how the source point
        // changes between states.
        ChidoriCurrentLightningMorph.MorphClock morph = ChidoriCurrentLightningMorph.clock(
                age, 5.0 + slot % 3, baseSeed, 175);
        int seedA = ChidoriCurrentLightningMorph.stateSeed(baseSeed, morph.state, 176);
        int seedB = ChidoriCurrentLightningMorph.stateSeed(baseSeed, morph.state + 1L, 176);
        // The source moves with the morph state, while the endpoint depends only on cycle, slot
        // and base seed, so endB reuses endA and the surge keeps its target while its root shifts.
        Vector3d startA = ChidoriCurrentLightningMorph.surgeSourcePoint(
                visualSeed, surge.cycle, baseSeed, seedA, radius);
        Vector3d startB = ChidoriCurrentLightningMorph.surgeSourcePoint(
                visualSeed, surge.cycle, baseSeed, seedB, radius);
        Vector3d endA = ChidoriCurrentLightningMorph.surgeEndpointPoint(
                visualSeed, surge.cycle, baseSeed, slot, slotCount, radius);
        Vector3d endB = endA;
        // Surges use 13–16 segments, macro jitter of 7% of the radius capped at 0.80 and fine
        // jitter of 1.2% capped at 0.11; for radius 10 that is 0.70 and 0.11.
        renderProgressiveSurge(world, center, startA, endA, seedA, startB, endB, seedB,
                13 + Math.floorMod(baseSeed, 4), Math.min(0.80, radius * 0.07),
                Math.min(0.11, radius * 0.012), morph.blend, radius * 1.03, width, alpha, surge,
                stack, arcs);
    }

    // Medium forks spread through the volume, each morphing between two
    // seeded states.
    private static void renderFineBranches(World world, Vector3d center, float radius, float age,
            int seed, float alpha, FieldLodProfile lod, MatrixStack stack, IVertexBuilder arcs) {
        // Fine branch counts per profile are 24, 14 and 7.
        for (int i = 0; i < lod.fineBranches; i++) {
            // Refresh period alternates 2 and 3 by index, so fine branches change shape faster
            // than trunks.
            int refresh = 2 + i % 2;
            int baseSeed = ChidoriJutsuEntityRenderer.mix(seed ^ (i * 0x6C8E9CF5));
            ChidoriCurrentLightningMorph.MorphClock clock =
                    ChidoriCurrentLightningMorph.clock(age, refresh, baseSeed, 101);
            int seedA = ChidoriCurrentLightningMorph.stateSeed(baseSeed, clock.state, 102);
            int seedB = ChidoriCurrentLightningMorph.stateSeed(baseSeed, clock.state + 1L, 102);
            // Each state picks its own start in the 10–72% shell of the volume, so a branch can
            // move across the field as the blend runs from state A to state B.
            Vector3d startA = sphereVolumePoint(seedA, 7, radius, 0.10, 0.72);
            Vector3d startB = sphereVolumePoint(seedB, 7, radius, 0.10, 0.72);
            // fineBranchEnd offsets the start by 16–42% of the radius along a seeded direction and
            // pulls the result back inside 98% of the radius.
            Vector3d endA = fineBranchEnd(startA, seedA, radius);
            Vector3d endB = fineBranchEnd(startB, seedB, radius);
            // 5–8 segments, jitter 2.2% of the radius capped at 0.12, path bound at 101% of the
            // radius, and 70% of the field alpha.
            renderMorphedBolt(world, center, startA, endA, seedA, startB, endB, seedB,
                    5 + Math.floorMod(baseSeed, 4), Math.min(0.12, radius * 0.022), clock.blend,
                    radius * 1.01, FINE_BRANCH_WIDTH * fieldWidthMultiplier(lod), alpha * 0.70F,
                    stack, arcs);
        }
    }

    // Short internal links that fill the volume of the field.
    private static void renderCrosslinks(World world, Vector3d center, float radius, float age,
            int seed, float alpha, FieldLodProfile lod, MatrixStack stack, IVertexBuilder arcs) {
        // With the far profile the count is zero and the loop draws nothing.
        for (int i = 0; i < lod.crosslinks; i++) {
            int baseSeed = ChidoriJutsuEntityRenderer.mix(seed ^ (i * 0x5BD1E995));
            ChidoriCurrentLightningMorph.MorphClock clock =
                    ChidoriCurrentLightningMorph.clock(age, 3.0 + i % 2, baseSeed, 111);
            int seedA = ChidoriCurrentLightningMorph.stateSeed(baseSeed, clock.state, 112);
            int seedB = ChidoriCurrentLightningMorph.stateSeed(baseSeed, clock.state + 1L, 112);
            // Starts fall in the 30–83% shell; salt 16 uses salts 16, 17 and 18 inside
            // sphereVolumePoint and sphereDirection, while crosslinkEnd uses 21 and 22, so the
            // samples draw on different salts.
            Vector3d a0 = sphereVolumePoint(seedA, 16, radius, 0.30, 0.83);
            Vector3d a1 = sphereVolumePoint(seedB, 16, radius, 0.30, 0.83);
            Vector3d b0 = crosslinkEnd(a0, seedA, radius);
            Vector3d b1 = crosslinkEnd(a1, seedB, radius);
            // 4–6 segments, jitter 1.8% of the radius capped at 0.095, bound at 98% of the radius,
            // and 61% of the field alpha.
            renderMorphedBolt(world, center, a0, b0, seedA, a1, b1, seedB,
                    4 + Math.floorMod(baseSeed, 3), Math.min(0.095, radius * 0.018), clock.blend,
                    radius * 0.98, CROSSLINK_WIDTH * fieldWidthMultiplier(lod), alpha * 0.61F, stack, arcs);
        }
    }

    // Short arcs running along the surface of the sphere.
    private static void renderWavefrontShell(World world, Vector3d center, float radius, float age,
            int seed, float alpha, int arcCount, float widthMultiplier, MatrixStack stack,
            IVertexBuilder arcs) {
        // No arcs, a tiny radius or faint alpha return before any seed work.
        if (arcCount <= 0 || radius <= 0.02F || alpha <= 0.01F) return;
        for (int i = 0; i < arcCount; i++) {
            int baseSeed = ChidoriJutsuEntityRenderer.mix(seed ^ (i * 0x165667B1));
            ChidoriCurrentLightningMorph.MorphClock clock =
                    ChidoriCurrentLightningMorph.clock(age, 3.0 + i % 2, baseSeed, 121);
            int seedA = ChidoriCurrentLightningMorph.stateSeed(baseSeed, clock.state, 122);
            int seedB = ChidoriCurrentLightningMorph.stateSeed(baseSeed, clock.state + 1L, 122);
            // Each state gives its own pair of shell endpoints, so both the endpoints and the path
            // shape blend between states.
            Vector3d[] endpointsA = shellArcEndpoints(seedA, radius);
            Vector3d[] endpointsB = shellArcEndpoints(seedB, radius);
            // 3–5 segments, jitter 2.4% capped at 0.16, bound at 104% of the radius and 88% of the
            // passed alpha, so the inner echo shell ends at 0.33 × 0.88 of the field alpha.
            renderMorphedBolt(world, center, endpointsA[0], endpointsA[1], seedA,
                    endpointsB[0], endpointsB[1], seedB,
                    3 + Math.floorMod(baseSeed, 3),
                    Math.min(0.16, radius * 0.024), clock.blend, radius * 1.04,
                    SHELL_ARC_WIDTH * widthMultiplier, alpha * 0.88F, stack, arcs);
        }
    }


    // Broken orbit bands: every ring segment is dimmed by two travelling gaps,
    // so no band reads as a complete circle.
    private static void renderBrokenOrbitBands(World world, Vector3d center, float radius,
            float age, int seed, float alpha, int bandCount, float widthMultiplier,
            MatrixStack stack, IVertexBuilder arcs) {
        // Each band ring is split into 18 separate bolts.
        int segments = 18;
        for (int band = 0; band < bandCount; band++) {
            int bandSeed = ChidoriJutsuEntityRenderer.mix(seed ^ (band * 0x5BD1E995));
            // A seeded normal chooses the band plane; axisA and axisB span that plane and, with
            // the normal, form the ring's frame.
            Vector3d normal = sphereDirection(bandSeed, 34);
            Vector3d axisA = perpendicular(normal);
            Vector3d axisB = normal.func_72431_c(axisA).func_72432_b();
            // crawl is the band's current rotation: a seeded start angle plus a speed that rises
            // by 0.012 per band index.
            double crawl = age * (0.045 + band * 0.012)
                    + ChidoriJutsuEntityRenderer.random01(bandSeed, 35) * 6.2831854820251465;
            // Two gap centres move along the ring at their own speed; the second trails the first
            // by 0.42 plus 0.07 per band, in the same 0–1 ring units as segmentPosition.
            double gapA = age * (0.035 + band * 0.006) + ChidoriJutsuEntityRenderer.random01(bandSeed, 36);
            double gapB = gapA + 0.42 + band * 0.07;
            for (int segment = 0; segment < segments; segment++) {
                // Each segment is tested for gaps at 0.36 of its step into the ring's 0–1
                // coordinate, e.g. segment 0 of 18 at 0.02 and segment 9 at 0.52.
                double segmentPosition = (segment + 0.36) / segments;
                double visibility =
                        ChidoriCurrentLightningMorph.travelingGapVisibility(segmentPosition, gapA, 0.085)
                                * ChidoriCurrentLightningMorph.travelingGapVisibility(segmentPosition, gapB, 0.072);
                // Segments almost fully inside a gap are skipped; the rest are dimmed by the
                // visibility product.
                if (visibility <= 0.01) continue;

                // Each bolt spans 72% of its 20-degree step, leaving a short break before the next
                // segment.
                double a = crawl + (double) (6.2831855F * segment) / segments;
                double b = crawl + 6.2831854820251465 * (segment + 0.72) / segments;
                // The ripple varies the ring radius by ±1.8% around 94% of the field radius and
                // lifts points by up to ±2.2% of the radius along the band normal.
                double rippleA = Math.sin(age * 0.61 + band * 1.73 + a * 2.0);
                double rippleB = Math.sin(age * 0.61 + band * 1.73 + b * 2.0);
                double bandRadiusA = radius * (0.94 + rippleA * 0.018);
                double bandRadiusB = radius * (0.94 + rippleB * 0.018);
                Vector3d from = axisA.func_186678_a(Math.cos(a) * bandRadiusA)
                        .func_178787_e(axisB.func_186678_a(Math.sin(a) * bandRadiusA))
                        .func_178787_e(normal.func_186678_a(rippleA * radius * 0.022));
                Vector3d to = axisA.func_186678_a(Math.cos(b) * bandRadiusB)
                        .func_178787_e(axisB.func_186678_a(Math.sin(b) * bandRadiusB))
                        .func_178787_e(normal.func_186678_a(rippleB * radius * 0.022));

                int segmentSeed = ChidoriJutsuEntityRenderer.mix(bandSeed ^ (segment * 0x165667B1));
                ChidoriCurrentLightningMorph.MorphClock clock =
                        ChidoriCurrentLightningMorph.clock(age, 3.0, segmentSeed, 131);
                int seedA = ChidoriCurrentLightningMorph.stateSeed(segmentSeed, clock.state, 132);
                int seedB = ChidoriCurrentLightningMorph.stateSeed(segmentSeed, clock.state + 1L, 132);
                // Both states share the same endpoints and only the seeds differ, so just the
                // 3-segment jitter morphs while the ring shape comes from crawl and ripple.
                renderMorphedBolt(world, center, from, to, seedA, from, to, seedB, 3,
                        Math.min(0.08, radius * 0.012), clock.blend, radius * 1.03,
                        ORBIT_BAND_WIDTH * widthMultiplier, alpha * 0.69F * (float) visibility, stack, arcs);
            }
        }
    }

    private static void renderFieldHaze(float radius, float age, float phaseAge, int seed,
            float alpha, int count, MatrixStack stack, IRenderTypeBuffer buffer) {
        // sourceFlash is one minus the smoothstep of phase age over 4; the central flash grows in
        // size and opacity with it.
        float sourceFlash = 1.0F - ChidoriJutsuEntityRenderer.smoothstep(
                MathHelper.func_76131_a(phaseAge / 4.0F, 0.0F, 1.0F));
        // The central flash sits at the origin, which is the anchor after the caller's
        // translation.
        ChidoriJutsuEntityRenderer.drawCameraLockedQuad(stack,
                buffer.getBuffer(ChidoriJutsuEntityRenderer.FLASH_RENDER), Vector3d.field_186680_a,
                0.24F + sourceFlash * 0.22F, 0.13F + sourceFlash * 0.12F, age * 31.0F,
                214, 249, 255, ChidoriJutsuEntityRenderer.clampAlpha(alpha * (42.0F + sourceFlash * 96.0F)));
        for (int i = 0; i < count; i++) {
            int hazeSeed = ChidoriJutsuEntityRenderer.mix(seed ^ (i * 0x1F123BB5));
            // Haze points lie in the 18–75% shell; each quad's height is 2.5–4.3% of the radius
            // and its width 1.65 times that, and its spin rate rises by 3 per index.
            Vector3d point = sphereVolumePoint(hazeSeed, 48, radius, 0.18, 0.75);
            float size = radius * (0.025F
                    + (float) ChidoriJutsuEntityRenderer.random01(hazeSeed, 51) * 0.018F);
            ChidoriJutsuEntityRenderer.drawCameraLockedQuad(stack,
                    buffer.getBuffer(ChidoriJutsuEntityRenderer.HAZE_RENDER), point,
                    size * 1.65F, size, age * (17.0F + i * 3.0F),
                    78, 187, 255, ChidoriJutsuEntityRenderer.clampAlpha(alpha * 20.0F));
        }
    }

    // Victims receive a small body-local lightning suit. Crowd size and viewing
    // distance both lower the bolt and band counts.
    private static void renderTargetShock(LivingEntity target, float age, int seed, float alpha,
            int lod, int crowdTier, MatrixStack stack, IRenderTypeBuffer buffer) {
        // Example: mid distance (lod 1) with crowd tier 2 starts at 4 major, 6 fine and 2 bands,
        // then becomes 2 major, 1 fine after the floor of 1, and 1 band.
        int majorCount = lod == 0 ? 6 : lod == 1 ? 4 : 2;
        int fineCount = lod == 0 ? 10 : lod == 1 ? 6 : 3;
        int bandCount = lod < 2 ? 2 : 1;
        majorCount = Math.max(1, majorCount - crowdTier);
        fineCount = Math.max(1, fineCount - crowdTier * 3);
        if (crowdTier >= 2) bandCount = 1;

        // Width and height are floored at 0.30 and 0.45 so very small targets still get a visible
        // cage.
        float width = Math.max(0.30F, target.func_213311_cf());
        float height = Math.max(0.45F, target.func_213302_cg());
        IVertexBuilder arcs = buffer.getBuffer(ChidoriJutsuEntityRenderer.ARC_RENDER);
        // Major bolts run from a lower body point at 4–58% of the height to a higher one at
        // 42–96%; XORing the seed gives the end its own samples apart from the start.
        for (int i = 0; i < majorCount; i++) {
            int baseSeed = ChidoriJutsuEntityRenderer.mix(seed ^ (i * 0x045D9F3B) ^ 0x739A2D);
            ChidoriCurrentLightningMorph.MorphClock clock =
                    ChidoriCurrentLightningMorph.clock(age, 5.0 + i % 3, baseSeed, 141);
            int seedA = ChidoriCurrentLightningMorph.stateSeed(baseSeed, clock.state, 142);
            int seedB = ChidoriCurrentLightningMorph.stateSeed(baseSeed, clock.state + 1L, 142);
            Vector3d startA = bodyPoint(seedA, 2, width, height, 0.04F, 0.58F);
            Vector3d endA = bodyPoint(seedA ^ 0x6E624EB7, 3, width, height, 0.42F, 0.96F);
            Vector3d startB = bodyPoint(seedB, 2, width, height, 0.04F, 0.58F);
            Vector3d endB = bodyPoint(seedB ^ 0x6E624EB7, 3, width, height, 0.42F, 0.96F);
            // World and origin are null, so these bolts skip block clipping, and a maximum radius
            // of 0 leaves their points unbounded.
            renderMorphedBolt(null, null, startA, endA, seedA, startB, endB, seedB,
                    7 + Math.floorMod(baseSeed, 4), Math.max(0.025, width * 0.10), clock.blend,
                    0.0, Math.max(0.021F, width * MAJOR_TRUNK_WIDTH), alpha, stack, arcs);
        }
        // Fine bolts refresh every 2 or 3 ticks, span 8–92% of the body height and use 67% of the
        // alpha.
        for (int i = 0; i < fineCount; i++) {
            int baseSeed = ChidoriJutsuEntityRenderer.mix(seed ^ (i * 0x6C8E9CF5));
            ChidoriCurrentLightningMorph.MorphClock clock =
                    ChidoriCurrentLightningMorph.clock(age, 2.0 + i % 2, baseSeed, 151);
            int seedA = ChidoriCurrentLightningMorph.stateSeed(baseSeed, clock.state, 152);
            int seedB = ChidoriCurrentLightningMorph.stateSeed(baseSeed, clock.state + 1L, 152);
            Vector3d startA = bodyPoint(seedA, 5, width, height, 0.08F, 0.88F);
            Vector3d endA = bodyPoint(seedA ^ 0x165667B1, 6, width, height, 0.08F, 0.92F);
            Vector3d startB = bodyPoint(seedB, 5, width, height, 0.08F, 0.88F);
            Vector3d endB = bodyPoint(seedB ^ 0x165667B1, 6, width, height, 0.08F, 0.92F);
            renderMorphedBolt(null, null, startA, endA, seedA, startB, endB, seedB,
                    4 + Math.floorMod(baseSeed, 3), Math.max(0.018, width * 0.065), clock.blend,
                    0.0, Math.max(0.012F, width * 0.022F), alpha * 0.67F, stack, arcs);
        }
        // Bands are drawn after the bolts, then one flash quad at 56% of the body height.
        renderBrokenTorsoBands(width, height, age, seed, alpha, bandCount, stack, arcs);
        // blink ranges from 0.55 to 1.0; the low six bits of the seed offset its phase so shocks
        // with different seeds pulse out of step.
        float blink = 0.55F + 0.45F * Math.abs(MathHelper.func_76126_a(age * 3.7F + (seed & 63)));
        ChidoriJutsuEntityRenderer.drawCameraLockedQuad(stack,
                buffer.getBuffer(ChidoriJutsuEntityRenderer.FLASH_RENDER),
                new Vector3d(0.0, height * 0.56, 0.0), width * 0.42F, height * 0.18F,
                age * 23.0F, 170, 235, 255,
                ChidoriJutsuEntityRenderer.clampAlpha(alpha * blink * 67.0F));
    }

    // Up to two rings around the body at different heights, rotating in
    // opposite directions and broken up by travelling gaps.
    private static void renderBrokenTorsoBands(float width, float height, float age, int seed,
            float alpha, int bandCount, MatrixStack stack, IVertexBuilder arcs) {
        int segments = 9;
        for (int band = 0; band < bandCount; band++) {
            // Band 0 sits at 43% of the height with a radius of 55% of the width; band 1 at 69%
            // with 59%. A bandCount of 1 leaves only band 0.
            double baseY = height * (band == 0 ? 0.43 : 0.69);
            double radius = width * (0.55 + band * 0.04);
            // Odd bands rotate the other way, and their gaps travel the other way too because gapA
            // uses the same sign.
            double direction = (band % 2 == 0) ? 1.0 : -1.0;
            double rotation = direction * age * (0.075 + band * 0.018);
            double gapA = direction * age * 0.048
                    + ChidoriJutsuEntityRenderer.random01(seed, band + 171);
            double gapB = gapA + 0.46;
            // Nine segments per ring; each spans 78% of its step and is tested for gaps at 0.39 of
            // it.
            for (int i = 0; i < segments; i++) {
                double segmentPosition = (i + 0.39) / segments;
                double visibility = ChidoriCurrentLightningMorph.travelingGapVisibility(
                        segmentPosition, gapA, 0.13)
                        * ChidoriCurrentLightningMorph.travelingGapVisibility(segmentPosition, gapB, 0.10);
                if (visibility <= 0.01) continue;

                int arcSeed = ChidoriJutsuEntityRenderer.mix(
                        seed ^ (band * 0x5BD1E995) ^ (i * 0x165667B1));
                double a = rotation + 6.2831854820251465 * i / segments;
                double b = rotation + 6.2831854820251465 * (i + 0.78) / segments;
                // Each end bobs vertically by up to 1.8% of the body height.
                double fromY = baseY + Math.sin(age * 0.73 + a * 2.0 + band) * height * 0.018;
                double toY = baseY + Math.sin(age * 0.73 + b * 2.0 + band) * height * 0.018;
                Vector3d from = new Vector3d(Math.cos(a) * radius, fromY, Math.sin(a) * radius);
                Vector3d to = new Vector3d(Math.cos(b) * radius, toY, Math.sin(b) * radius);
                ChidoriCurrentLightningMorph.MorphClock clock =
                        ChidoriCurrentLightningMorph.clock(age, 3.0, arcSeed, 161);
                int seedA = ChidoriCurrentLightningMorph.stateSeed(arcSeed, clock.state, 162);
                int seedB = ChidoriCurrentLightningMorph.stateSeed(arcSeed, clock.state + 1L, 162);
                // Shared endpoints for both states mean only the 3-segment jitter morphs.
                renderMorphedBolt(null, null, from, to, seedA, from, to, seedB, 3,
                        Math.max(0.014, width * 0.045), clock.blend, 0.0,
                        Math.max(0.012F, width * ORBIT_BAND_WIDTH), alpha * 0.74F * (float) visibility,
                        stack, arcs);
            }
        }
    }

    /**
     * Tested by identity against the shared profiles; any profile other than the near or mid
     * instance gets the far factor of 1.35.
     */
    private static float fieldWidthMultiplier(FieldLodProfile lod) {
        return lod == NEAR_FIELD ? 1.00F : lod == MID_FIELD ? 1.15F : 1.35F;
    }

    /**
     * Moves a point along a seeded unit direction by distance, with negative distances treated as
     * zero, and when maximumRadius is positive pulls the result back onto that sphere if it left
     * it.
     */
    private static Vector3d driftSpherePoint(Vector3d base, int seed, int salt,
            double distance, double maximumRadius) {
        Vector3d drifted = base.func_178787_e(
                sphereDirection(seed, salt).func_186678_a(Math.max(0.0, distance)));
        return maximumRadius > 0.0 ? clampToSphere(drifted, maximumRadius) : drifted;
    }

    /**
     * Offsets the start by 16–42% of the radius along a seeded direction, then keeps the end
     * within 98% of the radius.
     */
    private static Vector3d fineBranchEnd(Vector3d start, int seed, double radius) {
        Vector3d tangent = sphereDirection(seed, 13)
                .func_186678_a(radius * (0.16
                        + ChidoriJutsuEntityRenderer.random01(seed, 14) * 0.26));
        return clampToSphere(start.func_178787_e(tangent), radius * 0.98);
    }

    /**
     * Same idea as fineBranchEnd with an 18–38% offset and a 94% limit, keeping crosslinks inside
     * the shell arcs.
     */
    private static Vector3d crosslinkEnd(Vector3d start, int seed, double radius) {
        return clampToSphere(start.func_178787_e(sphereDirection(seed, 21)
                .func_186678_a(radius * (0.18
                        + ChidoriJutsuEntityRenderer.random01(seed, 22) * 0.20))), radius * 0.94);
    }

    /**
     * The start lies along the seeded normal at 94–102% of the radius; the end direction turns
     * toward a perpendicular by 0.20–0.48 radians and gets its own 94–102% distance. For radius 10
     * and an angle of 0.3 the chord is about 3 blocks.
     */
    private static Vector3d[] shellArcEndpoints(int seed, double radius) {
        Vector3d normal = sphereDirection(seed, 24);
        double arc = 0.20 + ChidoriJutsuEntityRenderer.random01(seed, 28) * 0.28;
        Vector3d tangent = perpendicular(normal);
        Vector3d start = normal.func_186678_a(
                radius * (0.94 + ChidoriJutsuEntityRenderer.random01(seed, 29) * 0.08));
        Vector3d endDirection = normal.func_186678_a(Math.cos(arc))
                .func_178787_e(tangent.func_186678_a(Math.sin(arc))).func_72432_b();
        Vector3d end = endDirection.func_186678_a(
                radius * (0.94 + ChidoriJutsuEntityRenderer.random01(seed, 30) * 0.08));
        return new Vector3d[]{start, end};
    }

    /**
     * Draws one bolt: endpoints are blended between states, dropped if non-finite or closer than
     * about 0.0003 blocks, clipped against blocks in world space when possible, then passed to
     * morphPath as one fixed pair with both seeds, so only the path jitter follows the blend. Each
     * pair of neighbouring path points becomes one layered segment.
     */
    private static void renderMorphedBolt(World world, Vector3d origin,
            Vector3d fromA, Vector3d toA, int seedA, Vector3d fromB, Vector3d toB, int seedB,
            int segments, double jitter, double blend, double maximumRadius, float width,
            float alpha, MatrixStack stack, IVertexBuilder builder) {
        if (width <= 0.001F || alpha <= 0.01F) return;
        Vector3d blendedFrom = lerpVector(fromA, fromB, blend);
        Vector3d blendedTo = lerpVector(toA, toB, blend);
        if (!isFinite(blendedFrom) || !isFinite(blendedTo)
                || blendedFrom.func_72436_e(blendedTo) < 1.0e-7) return;
        // Clipping needs both a world and an origin; the target shock passes null for both.
        if (world != null && origin != null) {
            VisibleSegment visible = clipBranch(world, origin, blendedFrom, blendedTo);
            if (visible == null) return;
            blendedFrom = visible.start;
            blendedTo = visible.end;
        }

        Vector3d[] path = ChidoriCurrentLightningMorph.morphPath(
                blendedFrom, blendedTo, seedA, blendedFrom, blendedTo, seedB, segments,
                jitter, blend);
        // Every path point is kept inside the maximum radius (if one is set).
        Vector3d previous = boundedPoint(path[0], maximumRadius);
        for (int i = 1; i < path.length; i++) {
            Vector3d point = boundedPoint(path[i], maximumRadius);
            drawAnimatedLayeredSegment(stack, builder, previous, point, width, alpha);
            previous = point;
        }
    }

    /**
     * Like renderMorphedBolt, but draws only the part of the path behind surge.headProgress, read
     * as a 0–1 fraction of the path's segments, and clips each segment on its own. Example: 14
     * points give 13 segments; with head 0.5, segments 0–5 draw whole, segment 6 (0.46 to 0.54)
     * draws its first half, and the method returns.
     */
    private static void renderProgressiveSurge(World world, Vector3d origin,
            Vector3d fromA, Vector3d toA, int seedA, Vector3d fromB, Vector3d toB, int seedB,
            int segments, double macroJitter, double fineJitter, double blend, double maximumRadius,
            float width, float alpha, ChidoriCurrentLightningMorph.SurgeClock surge,
            MatrixStack stack, IVertexBuilder builder) {
        if (width <= 0.001F || alpha <= 0.01F || surge == null
                || surge.alpha <= 0.001 || surge.headProgress <= 0.0001) return;
        Vector3d blendedFrom = lerpVector(fromA, fromB, blend);
        Vector3d blendedTo = lerpVector(toA, toB, blend);
        if (!isFinite(blendedFrom) || !isFinite(blendedTo)
                || blendedFrom.func_72436_e(blendedTo) < 1.0e-7) return;
        Vector3d[] path = ChidoriCurrentLightningMorph.morphSurgePath(
                blendedFrom, blendedTo, seedA, blendedFrom, blendedTo, seedB, segments,
                macroJitter, fineJitter, blend);
        // The floor of 1 keeps the division defined when the path has a single point.
        int segmentCount = Math.max(1, path.length - 1);
        Vector3d previous = boundedPoint(path[0], maximumRadius);
        for (int i = 1; i < path.length; i++) {
            double segmentStart = (double) (i - 1) / segmentCount;
            double segmentEnd = (double) i / segmentCount;
            if (segmentStart >= surge.headProgress) break;
            // Each path segment is drawn only up to the surge head and is
            // clipped against blocks on its own.
            Vector3d fullPoint = boundedPoint(path[i], maximumRadius);
            double visibleEnd = Math.min(segmentEnd, surge.headProgress);
            double fraction = MathHelper.func_151237_a(
                    (visibleEnd - segmentStart) / Math.max(1.0e-8, segmentEnd - segmentStart), 0.0, 1.0);
            // The visible end is interpolated between the segment's ends by the fraction of it
            // that lies behind the head.
            Vector3d point = lerpVector(previous, fullPoint, fraction);
            Vector3d renderStart = previous;
            Vector3d renderEnd = point;
            boolean blocked = false;
            if (world != null && origin != null) {
                // Once the surge hits a barrier, the rest of it is not drawn.
                VisibleSegment visible = clipBranch(world, origin, previous, point);
                if (visible == null) {
                    return;
                }
                renderStart = visible.start;
                renderEnd = visible.end;
                // A clipped end more than about 0.0003 blocks short of the intended point means a
                // block stopped this segment.
                blocked = renderEnd.func_72436_e(point) > 1.0e-7;
            }
            // trail and lead come from the surge clock for this visible span; spans with
            // negligible trail draw nothing but still advance the path, and lead widens the ribbon
            // by 28% of its width per unit.
            double trail = ChidoriCurrentLightningMorph.surgeSegmentVisibility(
                    segmentStart, visibleEnd, surge);
            if (trail > 0.001) {
                double lead = ChidoriCurrentLightningMorph.surgeLeadVisibility(
                        segmentStart, visibleEnd, surge);
                float segmentWidth = width * (1.0F + (float) lead * 0.28F);
                float segmentAlpha = alpha * (float) surge.alpha * (float) trail;
                drawDominantSurgeSegment(stack, builder, renderStart, renderEnd,
                        segmentWidth, segmentAlpha);
            }
            // Stops after a blocked or partial segment; otherwise the next segment starts from the
            // unclipped full point, not from the clipped end.
            if (blocked || visibleEnd < segmentEnd) return;
            previous = fullPoint;
        }
    }

    /**
     * A maximum radius of zero or less leaves the point unbounded.
     */
    private static Vector3d boundedPoint(Vector3d point, double maximumRadius) {
        return maximumRadius > 0.0 ? clampToSphere(point, maximumRadius) : point;
    }

    /**
     * The amount is clamped to 0–1, so values outside that range return the nearer endpoint.
     */
    private static Vector3d lerpVector(Vector3d a, Vector3d b, double amount) {
        double safe = Math.max(0.0, Math.min(1.0, amount));
        return a.func_186678_a(1.0 - safe).func_178787_e(b.func_186678_a(safe));
    }

    /**
     * Three ribbons from wide and faint to thin and opaque: half-widths of 3.20, 1.45 and 0.48
     * times the width, with alpha scaled by 88, 205 and 255 before clampAlpha. At alpha 0.5 the
     * outer layer gets 44.
     */
    private static void drawAnimatedLayeredSegment(MatrixStack stack, IVertexBuilder builder,
            Vector3d start, Vector3d end, float width, float alpha) {
        drawCameraFacingRibbon(stack, builder, start, end, width * 3.20F, 65, 184, 255,
                ChidoriJutsuEntityRenderer.clampAlpha(alpha * 88.0F));
        drawCameraFacingRibbon(stack, builder, start, end, width * 1.45F, 143, 224, 255,
                ChidoriJutsuEntityRenderer.clampAlpha(alpha * 205.0F));
        drawCameraFacingRibbon(stack, builder, start, end, width * 0.48F, 239, 253, 255,
                ChidoriJutsuEntityRenderer.clampAlpha(alpha * 255.0F));
    }

    /**
     * Surge variant with wider layers (3.45, 1.70, 0.68) and larger alpha scales (104, 232, 255)
     * than ordinary bolts.
     */
    private static void drawDominantSurgeSegment(MatrixStack stack, IVertexBuilder builder,
            Vector3d start, Vector3d end, float width, float alpha) {
        drawCameraFacingRibbon(stack, builder, start, end, width * 3.45F, 47, 174, 255,
                ChidoriJutsuEntityRenderer.clampAlpha(alpha * 104.0F));
        drawCameraFacingRibbon(stack, builder, start, end, width * 1.70F, 119, 221, 255,
                ChidoriJutsuEntityRenderer.clampAlpha(alpha * 232.0F));
        drawCameraFacingRibbon(stack, builder, start, end, width * 0.68F, 249, 255, 255,
                ChidoriJutsuEntityRenderer.clampAlpha(alpha * 255.0F));
    }

    /**
     * Builds a quad along start to end whose width faces the viewer: the view x and y axes are
     * carried into the current local space through the copied pose matrix, the right axis is made
     * perpendicular to the line, and the quad spans halfWidth to each side.
     */
    private static void drawCameraFacingRibbon(MatrixStack stack, IVertexBuilder builder,
            Vector3d start, Vector3d end, float halfWidth, int red, int green, int blue, int alpha) {
        Vector3d line = end.func_178788_d(start);
        if (line.func_189985_c() < 1.0e-7 || halfWidth <= 0.0005F || alpha <= 0) return;
        MatrixStack.Entry entry = stack.func_227866_c_();
        Matrix4f inverse = entry.func_227870_a_().func_226601_d_();
        Vector3d cameraRight = new Vector3d(1.0, 0.0, 0.0);
        Vector3d cameraUp = new Vector3d(0.0, 1.0, 0.0);
        // When this call on the copy returns false, the unit x and y axes stand in for the camera
        // axes; the vectors have w 0, so any translation in the matrix does not move them.
        if (inverse.func_226600_c_()) {
            Vector4f right = new Vector4f(1.0F, 0.0F, 0.0F, 0.0F);
            Vector4f up = new Vector4f(0.0F, 1.0F, 0.0F, 0.0F);
            right.func_229372_a_(inverse);
            up.func_229372_a_(inverse);
            cameraRight = new Vector3d(right.func_195910_a(), right.func_195913_b(),
                    right.func_195914_c());
            cameraUp = new Vector3d(up.func_195910_a(), up.func_195913_b(), up.func_195914_c());
        }
        Vector3d direction = line.func_72432_b();
        // Removing the part along the line leaves the part of camera-right perpendicular to it;
        // when the line runs nearly along camera-right that part vanishes and camera-up is used
        // instead.
        Vector3d projected = cameraRight.func_178788_d(direction.func_186678_a(cameraRight.func_72430_b(direction)));
        if (projected.func_189985_c() < 1.0e-6) {
            projected = cameraUp.func_178788_d(direction.func_186678_a(cameraUp.func_72430_b(direction)));
        }
        // The side vector is halfWidth long, so the ribbon is twice halfWidth wide; the quad
        // normal is the line crossed with the side.
        Vector3d side = ChidoriJutsuEntityRenderer.safeNormalize(projected, new Vector3d(1, 0, 0)).func_186678_a(halfWidth);
        Vector3d normal = ChidoriJutsuEntityRenderer.safeNormalize(direction.func_72431_c(side), new Vector3d(0, 1, 0));
        drawQuad(stack, builder, start.func_178788_d(side), end.func_178788_d(side),
                end.func_178787_e(side), start.func_178787_e(side), red, green, blue, alpha, normal);
    }

    /**
     * Emits four vertices in corner order with UVs (0,1), (1,1), (1,0) and (0,0) and one shared
     * normal, normalised with an up fallback.
     */
    private static void drawQuad(MatrixStack stack, IVertexBuilder builder, Vector3d corner0,
            Vector3d corner1, Vector3d corner2, Vector3d corner3, int red, int green, int blue,
            int alpha, Vector3d direction) {
        MatrixStack.Entry entry = stack.func_227866_c_();
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normal = entry.func_227872_b_();
        Vector3d n = ChidoriJutsuEntityRenderer.safeNormalize(direction, new Vector3d(0, 1, 0));
        vertex(builder, matrix, normal, corner0, 0.0F, 1.0F, red, green, blue, alpha, n);
        vertex(builder, matrix, normal, corner1, 1.0F, 1.0F, red, green, blue, alpha, n);
        vertex(builder, matrix, normal, corner2, 1.0F, 0.0F, red, green, blue, alpha, n);
        vertex(builder, matrix, normal, corner3, 0.0F, 0.0F, red, green, blue, alpha, n);
    }

    /**
     * Writes position, colour, UV, the no-overlay value, FULL_LIGHT and the normal together with
     * the entry's normal matrix, then ends the vertex.
     */
    private static void vertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal,
            Vector3d point, float u, float v, int red, int green, int blue, int alpha, Vector3d n) {
        builder.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b,
                (float) point.field_72449_c).func_225586_a_(red, green, blue, alpha)
                .func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(FULL_LIGHT).func_227887_a_(normal,
                        (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c).func_181675_d();
    }

    /**
     * Samples a point on a vertical cylinder around the body axis: a seeded angle, a radius of
     * 48–60% of the width and a height between the minHeight and maxHeight fractions of the body
     * height, using salts salt, salt+13 and salt+29.
     */
    private static Vector3d bodyPoint(int seed, int salt, float width, float height,
            float minHeight, float maxHeight) {
        double angle = ChidoriJutsuEntityRenderer.random01(seed, salt) * 6.2831854820251465;
        double radius = width * (0.48 + ChidoriJutsuEntityRenderer.random01(seed, salt + 13) * 0.12);
        double y = height * (minHeight + ChidoriJutsuEntityRenderer.random01(seed, salt + 29)
                * (maxHeight - minHeight));
        return new Vector3d(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
    }

    /**
     * The camera position comes from the client when available, otherwise the sphere centre stands
     * in, giving distance 0 and the near profile. Example: a camera 60 blocks from the centre of a
     * radius-14 field is 46 from the surface and gets the mid profile.
     */
    private static FieldLodProfile selectFieldLod(Vector3d center, float radius) {
        Minecraft minecraft = Minecraft.func_71410_x();
        Vector3d camera = minecraft == null || minecraft.func_175598_ae() == null
                || minecraft.func_175598_ae().field_217783_c == null
                ? center
                : minecraft.func_175598_ae().field_217783_c.func_216785_c();
        double distance = distanceToSphericalField(camera, center, radius);
        if (distance < NEAR_LOD_DISTANCE) return NEAR_FIELD;
        if (distance < MID_LOD_DISTANCE) return MID_FIELD;
        return distance <= FAR_LOD_DISTANCE ? FAR_FIELD : null;
    }

    /**
     * Same distance bands as the field picker, but measured to a single point and returned as 0,
     * 1, 2 or -1.
     */
    private static int selectDistanceLod(Vector3d point) {
        Minecraft minecraft = Minecraft.func_71410_x();
        Vector3d camera = minecraft == null || minecraft.func_175598_ae() == null
                || minecraft.func_175598_ae().field_217783_c == null
                ? point
                : minecraft.func_175598_ae().field_217783_c.func_216785_c();
        double distance = camera.func_72438_d(point);
        if (distance < NEAR_LOD_DISTANCE) return 0;
        if (distance < MID_LOD_DISTANCE) return 1;
        return distance <= FAR_LOD_DISTANCE ? 2 : -1;
    }

    // Distance from the point to the sphere's surface (centre distance minus
    // radius), zero when the point is inside.
    static double distanceToSphericalField(Vector3d point, Vector3d center, double radius) {
        // A null point or centre, or a non-finite radius, gives infinity, which the field picker
        // turns into no profile; a negative radius counts as 0.
        if (point == null || center == null || !Double.isFinite(radius)) {
            return Double.POSITIVE_INFINITY;
        }
        return Math.max(0.0, point.func_72438_d(center) - Math.max(0.0, radius));
    }

    /**
     * Counts live shock entities at most once per world and game tick and reuses the count for
     * every shock drawn until either changes. Tiers are 0 for up to 12, 1 for 13–24 and 2 above
     * that; 25 shocks give tier 2.
     */
    private static int getCrowdTier(ClientWorld world) {
        if (world == null) return 0;
        long tick = world.func_82737_E();
        if (world != crowdWorld.get() || tick != crowdTick) {
            crowdWorld = new WeakReference<>(world);
            crowdTick = tick;
            crowdCount = 0;
            // Walks every entity the world's entity iteration returns, so the cost grows with the
            // number of loaded entities.
            for (Entity entity : world.func_217416_b()) {
                if (entity instanceof LightningJutsuEntities.ChidoriCurrentShockEntity
                        && entity.func_70089_S() && !entity.field_70128_L) {
                    crowdCount++;
                }
            }
        }
        return crowdCount > 24 ? 2 : crowdCount > 12 ? 1 : 0;
    }

    /**
     * Resets all three cache fields so the next lookup recounts.
     */
    private static void clearCrowdCache() {
        crowdWorld.clear();
        crowdTick = Long.MIN_VALUE;
        crowdCount = 0;
    }

    // Array form of clipBranch for other renderers in this package.
    static Vector3d[] clipCelSegment(World world, Vector3d origin, Vector3d start, Vector3d end) {
        // Returns null when clipBranch drops the segment.
        VisibleSegment visible = clipBranch(world, origin, start, end);
        return visible == null ? null : new Vector3d[]{visible.start, visible.end};
    }

    /**
     * start and end are offsets from origin. The start is traced from the origin and the branch is
     * dropped if it is cut short by more than 0.04 blocks; the end is traced from the world start,
     * and a visible part shorter than 0.1 blocks is dropped too. The returned start is the
     * unclipped local start.
     */
    private static VisibleSegment clipBranch(World world, Vector3d origin, Vector3d start,
            Vector3d end) {
        Vector3d worldStart = origin.func_178787_e(start);
        Vector3d visibleStart = clipEndpoint(world, origin, worldStart, null);
        // A branch whose start cannot be reached from the origin is dropped.
        if (visibleStart.func_72436_e(worldStart) > 1.6e-3) return null;
        Vector3d visibleEnd = clipEndpoint(world, worldStart, origin.func_178787_e(end), null);
        Vector3d localEnd = visibleEnd.func_178788_d(origin);
        if (localEnd.func_72436_e(start) < 0.01) return null;
        return new VisibleSegment(start, localEnd);
    }

    /**
     * Walks from start toward end in steps of at most half a block, stopping before the first
     * point that fails the border and loading check, then ray traces block colliders, ignoring
     * fluids, up to the last good point. A hit returns the hit position pulled back 0.035 blocks
     * toward start; a miss returns that point. Example: 1.2 blocks take ceil(2.4) = 3 steps of
     * 0.4.
     */
    private static Vector3d clipEndpoint(World world, Vector3d start, Vector3d end,
            LivingEntity context) {
        // Invalid input returns start, or the zero vector when start is null.
        if (world == null || start == null || end == null
                || !isFinite(start) || !isFinite(end)) return start == null ? Vector3d.field_186680_a : start;
        Vector3d delta = end.func_178788_d(start);
        double distance = delta.func_72433_c();
        // A degenerate segment or a start that fails the check returns start itself, so clipBranch
        // sees nothing visible past it.
        if (distance < 1.0e-8 || !isLoadedBorderPoint(world, start)) return start;

        int steps = Math.max(1, MathHelper.func_76143_f(distance / 0.5));
        Vector3d safeEnd = start;
        for (int step = 1; step <= steps; step++) {
            Vector3d point = start.func_178787_e(delta.func_186678_a((double) step / steps));
            if (!isLoadedBorderPoint(world, point)) break;
            safeEnd = point;
        }
        if (safeEnd.func_72436_e(start) < 1.0e-8) return start;
        BlockRayTraceResult hit = world.func_217299_a(new RayTraceContext(start, safeEnd,
                RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, context));
        if (hit.func_216346_c() == RayTraceResult.Type.MISS) return safeEnd;
        return hit.func_216347_e()
                .func_178788_d(delta.func_72432_b().func_186678_a(0.035));
    }

    /**
     * True when the point lies inside the world border's x and z bounds and both the border and
     * the world accept its block position.
     */
    private static boolean isLoadedBorderPoint(World world, Vector3d point) {
        BlockPos block = new BlockPos(point.field_72450_a, point.field_72448_b, point.field_72449_c);
        return point.field_72450_a >= world.func_175723_af().func_177726_b()
                && point.field_72450_a < world.func_175723_af().func_177728_d()
                && point.field_72449_c >= world.func_175723_af().func_177736_c()
                && point.field_72449_c < world.func_175723_af().func_177733_e()
                && world.func_175723_af().func_177746_a(block) && world.func_175667_e(block);
    }

    /**
     * A uniform y in −1..1 with a uniform angle gives a unit vector spread evenly over the sphere;
     * it uses salts salt and salt+1.
     */
    private static Vector3d sphereDirection(int seed, int salt) {
        double y = ChidoriJutsuEntityRenderer.random01(seed, salt) * 2.0 - 1.0;
        double angle = ChidoriJutsuEntityRenderer.random01(seed, salt + 1) * 6.2831854820251465;
        double horizontal = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        return new Vector3d(Math.cos(angle) * horizontal, y, Math.sin(angle) * horizontal);
    }

    /**
     * The scale is drawn between minimumScale and maximumScale with salt+2, so salts salt through
     * salt+2 are used.
     */
    private static Vector3d sphereVolumePoint(int seed, int salt, double radius,
            double minimumScale, double maximumScale) {
        double scale = minimumScale + ChidoriJutsuEntityRenderer.random01(seed, salt + 2)
                * (maximumScale - minimumScale);
        return sphereDirection(seed, salt).func_186678_a(radius * scale);
    }

    /**
     * Crosses with world up unless the direction is within about 31 degrees of vertical (|y| >
     * 0.86), where x is used instead, keeping the cross product away from zero.
     */
    private static Vector3d perpendicular(Vector3d direction) {
        Vector3d reference = Math.abs(direction.field_72448_b) > 0.86
                ? new Vector3d(1.0, 0.0, 0.0) : new Vector3d(0.0, 1.0, 0.0);
        return ChidoriJutsuEntityRenderer.safeNormalize(direction.func_72431_c(reference),
                new Vector3d(1.0, 0.0, 0.0));
    }

    /**
     * Points inside the sphere come back unchanged; points outside are scaled back onto its
     * surface.
     */
    private static Vector3d clampToSphere(Vector3d point, double maximumRadius) {
        if (point.func_189985_c() <= maximumRadius * maximumRadius) return point;
        return point.func_72432_b().func_186678_a(maximumRadius);
    }

    /**
     * Lerps each axis by partialTicks from the entity's stored old coordinate to its current one,
     * so drawing moves smoothly between ticks.
     */
    private static Vector3d interpolatedPosition(Entity entity, float partialTicks) {
        return new Vector3d(
                MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
    }

    /**
     * A null vector counts as not finite.
     */
    private static boolean isFinite(Vector3d vector) {
        return vector != null && Double.isFinite(vector.field_72450_a)
                && Double.isFinite(vector.field_72448_b) && Double.isFinite(vector.field_72449_c);
    }

    /**
     * Per-distance element counts; only the three shared profiles are created.
     */
    private static final class FieldLodProfile {
        private final int majorTrunks;
        private final int fineBranches;
        private final int crosslinks;
        private final int shellArcs;
        private final int bands;
        private final int hazeCount;
        private final int approximateVertexBudget;

        private FieldLodProfile(int majorTrunks, int fineBranches, int crosslinks, int shellArcs,
                int bands, int hazeCount, int approximateVertexBudget) {
            this.majorTrunks = majorTrunks;
            this.fineBranches = fineBranches;
            this.crosslinks = crosslinks;
            this.shellArcs = shellArcs;
            this.bands = bands;
            this.hazeCount = hazeCount;
            this.approximateVertexBudget = approximateVertexBudget;
        }
    }

    /**
     * Start and end of a clipped bolt in origin-relative coordinates.
     */
    private static final class VisibleSegment {
        private final Vector3d start;
        private final Vector3d end;

        private VisibleSegment(Vector3d start, Vector3d end) {
            this.start = start;
            this.end = end;
        }
    }
}
