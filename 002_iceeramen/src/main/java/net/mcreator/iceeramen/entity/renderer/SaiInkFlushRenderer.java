/*
 * Draws the ink flush jutsu on the client. ControllerRenderer draws a pouring flush entity: a held
 * scroll and a curved ink stream from a nozzle point down to a landing found in the world.
 * TileRenderer merges every settled pool tile in one 16x16 chunk column into one cached mesh with
 * outline, glints, ripples and capture reactions. The two renderers share state through static
 * weak maps: renderHeld publishes a NozzleAnchor, resolvePour turns it into one PourFrame per
 * frame, and TileRenderer reuses that frame to place ripples where a stream lands on its pool.
 * Chunk meshes are rebuilt only when member tiles or their cell revisions change, terrain samples
 * are shared per cell, and caches are emptied on world unload, world switch or resource reload,
 * while invalidateTerrain forces resampling around changed blocks.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.client.render.CrowConcealmentClientState;
import net.mcreator.iceeramen.client.render.jutsu.ChidoriJutsuPoseClientState;
import net.mcreator.iceeramen.client.render.jutsu.DustJutsuPoseClientState;
import net.mcreator.iceeramen.client.render.jutsu.SaiFirstPersonLionLayout;
import net.mcreator.iceeramen.client.render.jutsu.SaiInkClientIndex;
import net.mcreator.iceeramen.client.render.jutsu.SaiInkEllipsoidGeometry;
import net.mcreator.iceeramen.client.render.jutsu.SaiInkFlushScrollPoseMath;
import net.mcreator.iceeramen.client.render.jutsu.SaiInkFlushVisualMath;
import net.mcreator.iceeramen.client.render.jutsu.SaiInkGlintCache;
import net.mcreator.iceeramen.client.render.jutsu.SaiInkPoolMeshMath;
import net.mcreator.iceeramen.client.render.jutsu.SaiInkPoolOutlineMath;
import net.mcreator.iceeramen.client.render.jutsu.SaiInkPoolSurfaceMath;
import net.mcreator.iceeramen.client.render.jutsu.SaiInkPoolTerrainCache;
import net.mcreator.iceeramen.client.render.jutsu.SaiInkPoolUnionMath;
import net.mcreator.iceeramen.client.render.jutsu.SaiInkPourLanding;
import net.mcreator.iceeramen.client.render.jutsu.SaiInkRenderMath;
import net.mcreator.iceeramen.client.render.jutsu.SaiInkRenderMetrics;
import net.mcreator.iceeramen.client.render.jutsu.SaiInkRenderTypes;
import net.mcreator.iceeramen.client.render.jutsu.SaiInkRippleGeometry;
import net.mcreator.iceeramen.client.render.jutsu.SaiInkSplatMath;
import net.mcreator.iceeramen.client.render.jutsu.SaiInkStaticMesh;
import net.mcreator.iceeramen.client.render.jutsu.SaiInkStreamOutlineRenderer;
import net.mcreator.iceeramen.client.render.jutsu.SaiInkTigerSprites;
import net.mcreator.iceeramen.client.render.jutsu.SaiInkVertexWriter;
import net.mcreator.iceeramen.client.render.jutsu.SaiLionViewState;
import net.mcreator.iceeramen.client.render.jutsu.SaiTigerSpriteFrames;
import net.mcreator.iceeramen.client.render.mode.SusanooWeaponClientState;
import net.mcreator.iceeramen.systems.jutsu.SaiInkFlushEntity;
import net.mcreator.iceeramen.systems.jutsu.SaiInkFlushSurface;
import net.mcreator.iceeramen.systems.jutsu.SaiInkFlushTileEntity;
import net.mcreator.iceeramen.systems.jutsu.SaiJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.fluid.FluidState;
import net.minecraft.resources.IReloadableResourceManager;
import net.minecraft.resources.IResourceManagerReloadListener;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraft.world.IBlockReader;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.common.Mod;

/**
 * Ink Flush visuals: the held scroll, the falling ink stream with its contact splashes, and the
 * settled pool with its outline, wet highlights, ripple rings and capture reactions.
 *
 * Two entity renderers share the static helpers in this class:
 *  - {@link ControllerRenderer} draws the held scroll (for non-player owners) and the in-flight stream.
 *  - {@link TileRenderer}       draws the committed pool, merged per chunk, plus its reactions.
 */
@OnlyIn(Dist.CLIENT)
public final class SaiInkFlushRenderer {

    /**
     * Draw writes every vertex of its own at UV 0.5,0.5, so this texture acts as a flat base and
     * the visible colour comes from vertex colours.
     */
    private static final ResourceLocation WHITE_PIXEL = new ResourceLocation(
            "iceeramen", "textures/jutsu/dust_release_longcube_white.png");
    // Shared ink layer, also used by the batched pool buffers.
    private static final RenderType INK = SaiInkRenderTypes.cutout(WHITE_PIXEL);
    // Separate layer for the held scroll paper.
    private static final RenderType SCROLL = RenderType.func_228640_c_(WHITE_PIXEL);

    /** Per-owner cache of the last held flush lookup. */
    private static final Map<LivingEntity, Lookup> HELD = new WeakHashMap<>();
    /**
     * Written by publishNozzle while the held scroll is drawn, read by resolvePour. Weak keys let
     * entries for dead flush entities disappear without explicit removal.
     */
    private static final Map<SaiInkFlushEntity, NozzleAnchor> NOZZLES = new WeakHashMap<>();
    /**
     * One PourFrame per flush. The controller draw and every pool chunk that ripples under the
     * same stream ask for the same frame, so the landing search runs once per frame instead of
     * once per caller.
     */
    private static final Map<SaiInkFlushEntity, PourFrame> POURS = new WeakHashMap<>();
    /**
     * Each TileRenderer adds itself from its constructor so the static hooks (tick pruning, cache
     * clearing, terrain invalidation) can reach instance caches; the weak set lets a discarded
     * renderer drop out on its own.
     */
    private static final Set<TileRenderer> RENDERERS = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Empties the static maps and the tiger sprite state, then calls clear on every registered
     * TileRenderer, which also closes each chunk's GPU meshes. Used on client world unload and
     * after every resource reload.
     */
    private static void clearRenderCaches() {
        HELD.clear();
        NOZZLES.clear();
        POURS.clear();
        SaiInkTigerSprites.clear();
        for (TileRenderer renderer : RENDERERS) {
            renderer.clear();
        }
    }

    /** Drops cached terrain around a changed block so nearby pools resample it. */
    public static void invalidateTerrain(IBlockReader world, BlockPos position) {
        // Only renderers whose cached world is the changed world are touched; other renderers keep
        // their caches.
        for (TileRenderer renderer : RENDERERS) {
            if (renderer.cachedWorld.get() != world) continue;
            // A shared terrain entry is dropped when any of its patches starts within two blocks
            // of the change on both x and z; a change at x=10, z=5 drops patches with x0 from 8 to
            // 12 and z0 from 3 to 7. Entries with no patches are dropped too, so a cell that had
            // nothing to rest on is sampled again.
            renderer.sharedTerrain.entrySet().removeIf(sharedEntry -> {
                for (TerrainPatch patch : sharedEntry.getValue().support) {
                    if (Math.abs(patch.x0 - position.func_177958_n()) <= 2
                            && Math.abs(patch.z0 - position.func_177952_p()) <= 2) return true;
                }
                return sharedEntry.getValue().support.isEmpty();
            });
            // A tile with a cell within one block of the change loses its terrain snapshot, and
            // the chunk holding that cell forgets its member revisions and last membership check.
            // The next chunkFor call then reruns membership and the revision check, so the union
            // and mesh are rebuilt from fresh samples. One matching cell per tile is enough, hence
            // the break.
            for (Map.Entry<SaiInkFlushTileEntity, TileRenderer.TileVisualState> entry : renderer.cache.entrySet()) {
                for (SaiInkFlushSurface.Cell cell : entry.getKey().getCells()) {
                    if (Math.abs(cell.x - position.func_177958_n()) > 1
                            || Math.abs(cell.z - position.func_177952_p()) > 1) continue;
                    entry.getValue().terrain = null;
                    ChunkVisualState chunk = renderer.chunks.get(SaiInkFlushSurface.tileKey(
                            cell.x >> 4, cell.z >> 4));
                    if (chunk != null) { chunk.memberRevisions.clear(); chunk.checkedTick = Long.MIN_VALUE; }
                    break;
                }
            }
        }
    }

    /** Prunes dead tile state every client tick and clears all caches when a client world unloads. */
    @Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
    public static final class Lifecycle {
        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            // Ticks fire in two phases; only END is handled so pruning runs once per client tick.
            if (event.phase != TickEvent.Phase.END) return;
            for (TileRenderer renderer : RENDERERS) renderer.prune();
        }

        @SubscribeEvent
        public static void unload(WorldEvent.Unload event) {
            if (event.getWorld().func_201670_d()) clearRenderCaches();
        }
    }

    /** Registers both renderers and clears the render caches on every resource reload. */
    public static final class ModelRegisterHandler {
        /**
         * Hooking the reload listener here means any later resource reload empties the render
         * caches, so meshes and sprite state are rebuilt against the reloaded resources.
         */
        @SubscribeEvent
        public void registerModels(ModelRegistryEvent event) {
            ((IReloadableResourceManager) Minecraft.func_71410_x().func_195551_G())
                    .func_219534_a((IResourceManagerReloadListener) manager -> clearRenderCaches());
            RenderingRegistry.registerEntityRenderingHandler(SaiJutsuEntities.INK_FLUSH, ControllerRenderer::new);
            RenderingRegistry.registerEntityRenderingHandler(SaiJutsuEntities.INK_FLUSH_TILE, TileRenderer::new);
        }
    }

    /**
     * Only static helpers and nested types live here; the class is never instantiated.
     */
    private SaiInkFlushRenderer() {
    }

    /** Returns the flush the owner is currently pouring on the client, or null. A still-pouring cached
     *  result is reused; otherwise the client index is queried again. */
    public static SaiInkFlushEntity findHeldFlush(LivingEntity owner) {
        // Null for a null or dead owner, an owner with no world, or a world that fails the
        // client-side check, so tiles can pass any owner they hold.
        if (owner == null || owner.field_70170_p == null || !owner.field_70170_p.field_72995_K || !owner.func_70089_S()) return null;
        // The cached flush is reused only while it is alive, in the owner's world and still
        // pouring. A null result is stored too but never reused, because the next call finds no
        // held entity and queries SaiInkClientIndex by the owner's entity id again.
        Lookup previous = HELD.get(owner);
        SaiInkFlushEntity held = previous == null ? null : previous.entity.get();
        if (held != null && held.field_70170_p == owner.field_70170_p && held.func_70089_S() && held.isPouring()) return held;
        long tick = owner.field_70170_p.func_82737_E();
        SaiInkFlushEntity result = SaiInkClientIndex.owner(owner.field_70170_p, owner.func_145782_y());
        HELD.put(owner, new Lookup(tick, result));
        return result;
    }

    /** Whether the held scroll should be tucked away because another hand pose is active. */
    public static boolean shouldTuckScroll(LivingEntity owner) {
        // True when any of the other hand poses checked here applies: the first owner check, a
        // scroll from SaiJutsuEntityRenderer, a held Rasengan (client players only), or a bow-aim
        // pose from the Chidori, Dust or Susanoo client states. The result shapes the scroll pose
        // and is part of the NozzleAnchor and PourFrame cache keys, so a pose change invalidates
        // both.
        return owner != null && (owner.func_184587_cr() || SaiJutsuEntityRenderer.findHeldScroll(owner) != null
                || (owner instanceof AbstractClientPlayerEntity
                && UzumakiJutsuEntityRenderer.RasenganHeldRenderHandler.findHeldRasengan(
                        (AbstractClientPlayerEntity) owner, 0F) != null)
                || ChidoriJutsuPoseClientState.shouldUseBowAimPose(owner)
                || DustJutsuPoseClientState.shouldUseBowAimPose(owner)
                || (owner instanceof PlayerEntity
                && SusanooWeaponClientState.shouldUseBowAimPose((PlayerEntity) owner)));
    }

    /** Draws the held scroll (rolled paper, bands, end cap and ink outlet) and the short stream leaving
     *  its lip, and publishes the nozzle position for the world pour. */
    public static void renderHeld(SaiInkFlushEntity flush, MatrixStack stack, IRenderTypeBuffer buffer,
            float partialTicks, int light, boolean firstPerson) {
        // Once the flush stops pouring nothing is drawn and no nozzle is published, so any anchor
        // already stored ages out of resolvePour after one tick.
        if (flush == null || !flush.isPouring()) return;
        float age = flush.getCastAge(partialTicks);
        boolean tucked = shouldTuckScroll(flush.getOwnerLiving());
        // Everything below runs in a nested pose entry that the finally block restores, so the
        // 0.80 first-person scale and any exception never leave the caller's pose changed.
        stack.func_227860_a_();
        try {
            if (firstPerson) stack.func_227862_a_(0.80F, 0.80F, 0.80F);
            Draw paper = new Draw(stack, buffer.getBuffer(SCROLL), light, true);
            // World +Y expressed in the current local frame, so the scroll can hang relative to
            // gravity even when the hand is rotated.
            Vector3d gravityUp = worldDirectionToLocal(stack, new Vector3d(0, 1, 0)).func_72432_b();
            LivingEntity owner = flush.getOwnerLiving();
            Vector3d up, right, towardViewer;
            // In third person the axes come from the owner's yaw: right is forward crossed with
            // world up, and toward-viewer is backwards. In first person, or without an owner, the
            // screen's x, y and z axes are mapped into local space instead.
            if (!firstPerson && owner != null) {
                double yaw = Math.toRadians(owner.field_70177_z);
                Vector3d forward = new Vector3d(-Math.sin(yaw), 0, Math.cos(yaw));
                up = gravityUp;
                right = worldDirectionToLocal(stack, forward.func_72431_c(new Vector3d(0, 1, 0))).func_72432_b();
                towardViewer = worldDirectionToLocal(stack, forward.func_186678_a(-1)).func_72432_b();
            } else {
                up = screenDirectionToLocal(stack, new Vector3d(0, 1, 0)).func_72432_b();
                right = screenDirectionToLocal(stack, new Vector3d(1, 0, 0)).func_72432_b();
                towardViewer = screenDirectionToLocal(stack, new Vector3d(0, 0, 1)).func_72432_b();
            }
            // The pose helper places the scroll at a fixed offset from the grip and supplies
            // centre, axis, scale, outlet and the lip points. Cast age and tuck state both feed
            // it, so the same inputs are used again when resolvePour falls back to this helper.
            SaiInkFlushScrollPoseMath.Pose pose = SaiInkFlushScrollPoseMath.atGrip(
                    new Vector3d(0.025, 0.035, -0.015), right, up, towardViewer, gravityUp, age, tucked);
            Vector3d center = pose.center;
            Vector3d axis = pose.axis;
            double scale = pose.scale;
            // Paper body spans ±0.30 scaled units along the axis. Two wider bands sit near the
            // ends (0.265..0.336 and -0.318..-0.265), a narrower cap runs from -0.337 to -0.318,
            // and a disc closes the top end at 0.337.
            cylinder(paper, center, axis, -0.30 * scale, 0.30 * scale, 0.069 * scale, 119, 37, 43);
            cylinder(paper, center, axis, 0.265 * scale, 0.336 * scale, 0.075 * scale, 226, 174, 67);
            cylinder(paper, center, axis, -0.318 * scale, -0.265 * scale, 0.075 * scale, 226, 174, 67);
            cylinder(paper, center, axis, -0.337 * scale, -0.318 * scale, 0.047 * scale, 52, 42, 59);
            disc(paper, center.func_178787_e(axis.func_186678_a(0.337 * scale)), axis, 0.061 * scale, 238, 230, 199);
            // The outlet hole goes on the unlit ink layer in black rather than the scroll layer,
            // so it batches with the stream.
            Draw ink = new Draw(stack, buffer.getBuffer(INK), light);
            disc(ink, pose.outlet, axis, 0.039 * scale, 0, 0, 0);
            // The lip end is published rather than the outlet: the short held stream ends there
            // and the world pour starts there, so the two pieces meet.
            publishNozzle(flush, stack, pose.lipEnd, partialTicks, firstPerson);
            SaiInkStreamOutlineRenderer.render(stack, buffer, light, pose.outlet, pose.lipControl,
                    pose.lipEnd, SaiInkFlushVisualMath.streamRadius(age, 0), age);
        } finally {
            stack.func_227865_b_();
        }
    }

    /**
     * Draws a pouring flush entity: the held scroll for owners that are not client players, then
     * the world stream and its contact splash, both from the shared PourFrame.
     */
    public static final class ControllerRenderer extends EntityRenderer<SaiInkFlushEntity> {

        public ControllerRenderer(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0F;
        }

        @Override
        public void func_225623_a_(SaiInkFlushEntity flush, float yaw, float partialTicks, MatrixStack stack,
                IRenderTypeBuffer buffer, int light) {
            LivingEntity owner = flush.getOwnerLiving();
            // Invisible, non-pouring and fully crow-concealed owners get nothing drawn, mirroring
            // the early checks in resolvePour.
            if (owner == null || owner.func_82150_aj()
                    || !flush.isPouring()
                    || (owner instanceof PlayerEntity && CrowConcealmentClientState.isFullyConcealed((PlayerEntity) owner))) return;
            // Client players draw the held scroll from their own hand rendering; only other owners
            // get it drawn here.
            if (!(owner instanceof AbstractClientPlayerEntity)) {
                renderHeld(flush, stack, buffer, partialTicks, light, false);
            }
            // The pour is resolved relative to the flush's interpolated position because this
            // entity renderer's pose stack is centred on the flush.
            PourFrame pour = resolvePour(flush, owner, stack, interpolatedPosition(flush, partialTicks), partialTicks);
            if (pour == null) return;
            renderWorldPour(flush, pour, stack, buffer, partialTicks, light);
            renderPourContact(flush, pour, stack, buffer, partialTicks, light);
        }

        @Override
        public ResourceLocation func_110775_a(SaiInkFlushEntity entity) {
            return WHITE_PIXEL;
        }

    }

    /**
     * Transforms the local lip point by the current pose matrix into view space. First-person
     * anchors stay in that hand view space; third-person anchors become a world point stored as an
     * offset from the owner's interpolated position, so resolvePour can add the owner's position
     * for the frame it is drawing.
     */
    private static void publishNozzle(SaiInkFlushEntity flush, MatrixStack stack, Vector3d outlet,
            float partialTicks, boolean firstPerson) {
        Vector4f point = new Vector4f((float) outlet.field_72450_a, (float) outlet.field_72448_b,
                (float) outlet.field_72449_c, 1);
        point.func_229372_a_(stack.func_227866_c_().func_227870_a_());
        Vector3d view = new Vector3d(point.func_195910_a(), point.func_195913_b(), point.func_195914_c());
        LivingEntity owner = flush.getOwnerLiving();
        if (owner == null) return;
        Vector3d anchor = firstPerson ? view
                : viewToWorld(view).func_178788_d(interpolatedPosition(owner, partialTicks));
        NOZZLES.put(flush, new NozzleAnchor(anchor, firstPerson, shouldTuckScroll(owner),
                flush.field_70170_p.func_82737_E()));
    }

    /**
     * Returns world-space start, end and landing for this frame, or null for hidden or non-pouring
     * owners and for a first-person caster whose checked options flag is set. origin is the point
     * the caller's pose stack is centred on; the start is built in that local frame and shifted
     * back to world space before landing.
     */
    private static PourFrame resolvePour(SaiInkFlushEntity flush, LivingEntity owner, MatrixStack stack,
            Vector3d origin, float partialTicks) {
        if (owner == null || !flush.isPouring() || owner.func_82150_aj()
                || (owner instanceof PlayerEntity
                && CrowConcealmentClientState.isFullyConcealed((PlayerEntity) owner))) return null;
        Minecraft minecraft = Minecraft.func_71410_x();
        // First person requires the local player to be the owner, the camera entity and in
        // first-person view; every other viewer uses the third-person anchor or its fallback.
        boolean firstPerson = owner == minecraft.field_71439_g
                && minecraft.func_175606_aa() == owner
                && minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
        if (firstPerson && minecraft.field_71474_y.field_74319_N) return null;
        boolean tucked = shouldTuckScroll(owner);
        long tick = flush.field_70170_p.func_82737_E();
        PourFrame previous = POURS.get(flush);
        // Equal tick and partial tick mean the same frame, so the controller draw and each chunk
        // rippling under this stream share one landing search.
        if (previous != null && previous.tick == tick && previous.partialTicks == partialTicks
                && previous.firstPerson == firstPerson && previous.tucked == tucked) return previous;
        // The published nozzle is only trusted for the same view mode and pose, and at most one tick old.
        NozzleAnchor cached = NOZZLES.get(flush);
        if (cached != null && (cached.firstPerson != firstPerson || cached.tucked != tucked
                || tick - cached.tick > 1L)) cached = null;
        Vector3d start;
        // Without a fresh anchor the pose helper's first-person fallback supplies a hand-view
        // point.
        if (firstPerson) {
            Vector3d hand = cached == null ? SaiInkFlushScrollPoseMath.firstPersonFallback(
                    flush.getCastAge(partialTicks), shouldTuckScroll(owner)) : cached.anchor;
            // The hand is rendered with the hand projection, the world with the world projection;
            // convert the nozzle from one to the other.
            Vector3d handFocal = projectionFocal(false), worldFocal = projectionFocal(true);
            Vector3d view = SaiInkFlushVisualMath.handViewToWorldView(hand,
                    handFocal.field_72450_a, handFocal.field_72448_b,
                    worldFocal.field_72450_a, worldFocal.field_72448_b);
            // The converted view point goes through the inverse pose matrix, landing in whatever
            // local frame the caller's stack is in.
            start = viewPointToLocal(stack, view);
        } else if (cached != null) {
            // Third-person anchors are owner offsets: owner position plus anchor gives the world
            // nozzle, and subtracting origin puts it in the caller's local frame.
            start = interpolatedPosition(owner, partialTicks).func_178787_e(cached.anchor)
                    .func_178788_d(origin);
        } else {
            // No nozzle published yet; estimate the scroll mouth from the owner's yaw.
            double yaw = Math.toRadians(owner.field_70177_z);
            Vector3d forward = new Vector3d(-Math.sin(yaw), 0, Math.cos(yaw));
            Vector3d up = new Vector3d(0, 1, 0), right = forward.func_72431_c(up);
            // Fallback grip: 0.32 along negative right, 1.05 up and 0.12 forward from the owner's
            // position, then posed the same way renderHeld poses the scroll.
            Vector3d grip = right.func_186678_a(-0.32).func_72441_c(0, 1.05, 0)
                    .func_178787_e(forward.func_186678_a(0.12));
            Vector3d nozzle = SaiInkFlushScrollPoseMath.atGrip(grip, right, up,
                    forward.func_186678_a(-1), up, flush.getCastAge(partialTicks),
                    shouldTuckScroll(owner)).lipEnd;
            start = interpolatedPosition(owner, partialTicks).func_178787_e(nozzle)
                    .func_178788_d(origin);
        }
        Vector3d worldStart = start.func_178787_e(origin);
        // With no landing the stream hangs 2.5 blocks straight down; with one it ends 0.022 above
        // the contact so it sits on the surface.
        Vector3d contact = SaiInkPourLanding.findLanding(flush.field_70170_p, flush, worldStart);
        Vector3d worldEnd = contact == null ? worldStart.func_72441_c(0, -2.5, 0) : contact.func_72441_c(0, 0.022, 0);
        PourFrame result = new PourFrame(tick, partialTicks, firstPerson, tucked, worldStart, worldEnd, contact);
        // Stored even when contact is null, so the frame is reused by later callers in the same
        // frame.
        POURS.put(flush, result);
        return result;
    }

    /**
     * Draws the outlined stream from start to end through a control point 0.45 along the stream,
     * plus five falling drops, all relative to the flush because the stack is centred on it.
     */
    private static void renderWorldPour(SaiInkFlushEntity flush, PourFrame pour, MatrixStack stack,
            IRenderTypeBuffer buffer, float partialTicks, int light) {
        Vector3d origin = interpolatedPosition(flush, partialTicks);
        Vector3d start = pour.start.func_178788_d(origin), end = pour.end.func_178788_d(origin);
        float age = flush.getCastAge(partialTicks);
        Vector3d control = SaiInkPourLanding.pointOnStream(start, end, 0.45);
        Draw ink = new Draw(stack, buffer.getBuffer(INK), light);
        SaiInkStreamOutlineRenderer.render(stack, buffer, light, start, control, end, SaiInkFlushVisualMath.streamRadius(age, 0), age);
        for (int drop = 0; drop < 5; drop++) {
            // Drops are spaced 0.20 apart and advance 0.105 of the stream per age unit, wrapping
            // at 1: at age 10 drop 0 sits at t=0.05 and drop 2 at t=0.45. Drops stretch as they
            // fall, lengthening from 0.024 to 0.040.
            double t = ((double) age * 0.105 + drop * 0.20) % 1.0;
            Vector3d point = SaiInkPourLanding.pointOnStream(start, end, t);
            ellipsoid(ink, point, new Vector3d(0, 1, 0), 0.011, 0.024 + t * 0.016, 0, 0, 0);
        }
    }

    /**
     * Blends the previous-tick and current coordinates by the partial tick, giving the position
     * the entity is drawn at in this frame.
     */
    private static Vector3d interpolatedPosition(Entity entity, float partial) {
        return new Vector3d(MathHelper.func_219803_d(partial, entity.field_70142_S, entity.func_226277_ct_()),
                MathHelper.func_219803_d(partial, entity.field_70137_T, entity.func_226278_cu_()),
                MathHelper.func_219803_d(partial, entity.field_70136_U, entity.func_226281_cx_()));
    }

    /**
     * Turns a view-space offset back to world axes: a 180° turn, then the camera rotation, then
     * the camera position is added. With w=0 the rotations apply without translation, so the
     * camera position is added separately.
     */
    private static Vector3d viewToWorld(Vector3d view) {
        Minecraft minecraft = Minecraft.func_71410_x();
        Vector4f point = new Vector4f((float) view.field_72450_a, (float) view.field_72448_b,
                (float) view.field_72449_c, 0);
        point.func_195912_a(Vector3f.field_229181_d_.func_229187_a_(180F));
        point.func_195912_a(minecraft.func_175598_ae().func_229098_b_());
        return new Vector3d(point.func_195910_a(), point.func_195913_b(), point.func_195914_c())
                .func_178787_e(minecraft.func_175598_ae().field_217783_c.func_216785_c());
    }

    /**
     * Draws settled pool tiles. In each chunk column the representative tile draws the merged
     * mesh, glints and ripples; every tile draws its own reactions. State lives per renderer
     * instance, keyed by tile, chunk key and cell key.
     */
    public static final class TileRenderer extends EntityRenderer<SaiInkFlushTileEntity> {
        /**
         * Per-tile terrain snapshot and reaction view state, weakly keyed so unloaded tiles fall
         * out.
         */
        private final Map<SaiInkFlushTileEntity, TileVisualState> cache = new WeakHashMap<>();
        /**
         * Merged pool state per chunk key. Values own GPU meshes, so removals close them first.
         */
        private final Map<Long, ChunkVisualState> chunks = new HashMap<>();
        /**
         * World the caches belong to; chunkFor clears everything when another world shows up, and
         * invalidateTerrain matches against it.
         */
        private WeakReference<World> cachedWorld = new WeakReference<>(null);
        /**
         * Tick of the last stale-entry sweep in chunkFor.
         */
        private long cleanupTick = Long.MIN_VALUE;
        /** Sampled terrain per cell, shared by every pool that covers the cell. */
        private final Map<Long, SharedTerrain> sharedTerrain = new HashMap<>();
        /**
         * Reused scratch buffers for ripple clipping, shared by every chunk this renderer draws.
         */
        private final SaiInkRippleGeometry.Workspace ripple = new SaiInkRippleGeometry.Workspace();
        /**
         * Private batched buffer source, built on first use and flushed at the end of each tile
         * render.
         */
        private IRenderTypeBuffer.Impl dynamic;
        private Map<RenderType, BufferBuilder> fixedBuffers;
        /** Closes chunks whose members are all gone or empty, and drops reaction views that ended or
         *  belong to dead tiles. */
        private void prune() {
            // Chunks with no members are left for the 40-tick sweep in chunkFor. A chunk with
            // members is closed and removed only when none of them is alive with cells or
            // reactions.
            chunks.values().removeIf(chunk -> {
                if (chunk.members.isEmpty()) return false;
                for (WeakReference<SaiInkFlushTileEntity> reference : chunk.members) {
                    SaiInkFlushTileEntity tile = reference.get();
                    if (tile != null && tile.func_70089_S()
                            && (!tile.getCells().isEmpty() || !tile.getReactions().isEmpty())) return false;
                }
                chunk.close();
                return true;
            });
            cache.entrySet().removeIf(entry -> {
                TileVisualState state = entry.getValue();
                // The active set is rebuilt from the tile's current reactions. A view is released
                // back to the tiger sprites when its reaction is gone or the tile died, and dead
                // tiles then leave the cache.
                state.active.clear();
                for (SaiInkFlushEntity.Reaction reaction : entry.getKey().getReactions()) state.active.add(reaction.effectId);
                state.views.entrySet().removeIf(view -> {
                    if (entry.getKey().func_70089_S() && state.active.contains(view.getKey())) return false;
                    SaiInkTigerSprites.release(view.getValue());
                    return true;
                });
                return !entry.getKey().func_70089_S();
            });
        }

        /**
         * The fixed map holds a 262144-byte builder for the ink layer plus whatever the tiger
         * sprites add; layers outside it share the 256-byte fallback builder. LinkedHashMap keeps
         * the layers in insertion order.
         */
        private IRenderTypeBuffer.Impl dynamic() {
            if (dynamic == null) {
                Map<RenderType, BufferBuilder> fixed = new LinkedHashMap<>();
                fixed.put(INK, new BufferBuilder(262144));
                SaiInkTigerSprites.addFixedBuffers(fixed);
                fixedBuffers = fixed;
                dynamic = IRenderTypeBuffer.func_228456_a_(fixed, new BufferBuilder(256));
            }
            return dynamic;
        }

        /**
         * GPU meshes are closed before the maps are dropped. Forgetting the world makes the next
         * chunkFor call treat its world as new.
         */
        private void clear() {
            for (ChunkVisualState chunk : chunks.values()) chunk.close();
            chunks.clear();
            cache.clear();
            sharedTerrain.clear();
            cachedWorld = new WeakReference<>(null);
        }

        public TileRenderer(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0F;
            // Registration makes this instance reachable from the static tick, reload and
            // invalidation hooks.
            RENDERERS.add(this);
        }

        /** The chunk's drawing tile is culled against the whole pool mesh bounds instead of its own
         *  hitbox; other tiles only render while they have reactions. */
        @Override
        public boolean func_225626_a_(SaiInkFlushTileEntity tile, ClippingHelper camera,
                double cameraX, double cameraY, double cameraZ) {
            long renderStart = SaiInkRenderMetrics.begin();
            try {
                ChunkVisualState chunk = chunkFor(tile);
                if (chunk.representative == tile.func_145782_y() && chunk.mesh.bounds != null) {
                    AxisAlignedBB bounds = chunk.mesh.bounds;
                    // Clamping each camera coordinate into the bounds gives the nearest point, so
                    // a camera inside the box has zero distance. The representative renders within
                    // 192 blocks when the bounds, grown by 0.15, pass the frustum test.
                    double dx = cameraX - MathHelper.func_151237_a(cameraX, bounds.field_72340_a, bounds.field_72336_d);
                    double dy = cameraY - MathHelper.func_151237_a(cameraY, bounds.field_72338_b, bounds.field_72337_e);
                    double dz = cameraZ - MathHelper.func_151237_a(cameraZ, bounds.field_72339_c, bounds.field_72334_f);
                    if (dx * dx + dy * dy + dz * dz < 192.0 * 192.0
                            && camera.func_228957_a_(bounds.func_186662_g(0.15))) return true;
                }
                // Other tiles, or a representative that failed, render only while they have
                // reactions and pass the default hitbox test.
                return !tile.getReactions().isEmpty() && super.func_225626_a_(tile, camera, cameraX, cameraY, cameraZ);
            } finally {
                SaiInkRenderMetrics.end(renderStart);
            }
        }

        @Override
        public void func_225623_a_(SaiInkFlushTileEntity tile, float yaw, float partialTicks, MatrixStack stack,
                IRenderTypeBuffer buffer, int light) {
            long renderStart = SaiInkRenderMetrics.begin();
            // The shared static-mesh buffer for the ink layer is handed to flushSharedBuffer
            // first; from here this tile writes into the private batched buffer instead of the one
            // passed in.
            SaiInkStaticMesh.flushSharedBuffer(buffer, INK);
            IRenderTypeBuffer.Impl batched = dynamic();
            buffer = batched;
            try {
            TileVisualState visual = cache.computeIfAbsent(tile, ignored -> new TileVisualState());
            ChunkVisualState chunk = chunkFor(tile);
            TileMesh mesh = chunk.mesh;
            Vector3d origin = tile.func_213303_ch();
            long worldTick = tile.field_70170_p.func_82737_E();
            double tick = (double) worldTick + partialTicks;
            // Only the representative draws the merged mesh, so a pool made of several tiles in
            // one chunk is drawn once.
            if (chunk.representative == tile.func_145782_y() && !mesh.faces.isEmpty()) {
                updateOutline(tile.field_70170_p, chunk);
                stack.func_227860_a_();
                try {
                    // Mesh coordinates are relative to the chunk centre at y 0; the stack moves
                    // from this tile's position to that centre before drawing.
                    Vector3d correction = mesh.origin.func_178788_d(origin);
                    stack.func_227861_a_(correction.field_72450_a, correction.field_72448_b, correction.field_72449_c);
                    // Surface and outline are drawn from the chunk's static meshes; glints and
                    // ripples change every frame and go through the batched ink buffer.
                    chunk.surfaceGpu.draw(stack, INK, mesh, mesh.faces, 0);
                    chunk.outlineGpu.draw(stack, INK, chunk.outline, chunk.outline, 255);
                    Draw ink = new Draw(stack, buffer.getBuffer(INK), light);
                    renderWetHighlights(ink, mesh, tick);
                    // Each owner is handled once per chunk even if several members share it.
                    // mesh.origin is passed as origin because the stack is centred there now, and
                    // the stream's contact in mesh coordinates centres the ripples.
                    Set<Integer> owners = new HashSet<>();
                    for (WeakReference<SaiInkFlushTileEntity> reference : chunk.members) {
                        SaiInkFlushTileEntity member = reference.get();
                        if (member == null || !member.func_70089_S() || !owners.add(member.getOwnerEntityId())) continue;
                        SaiInkFlushEntity pouring = findHeldFlush(member.getOwnerLiving());
                        if (pouring == null) continue;
                        PourFrame pour = resolvePour(pouring, pouring.getOwnerLiving(), stack,
                                mesh.origin, partialTicks);
                        if (pour != null && pour.contact != null) {
                            renderPoolRipples(ink, mesh, pour.contact.func_178788_d(mesh.origin),
                                    tick, ripple);
                        }
                    }
                } finally { stack.func_227865_b_(); }
            }
            // Reactions aged 0 up to 24 units are drawn and marked active; their view state
            // persists across frames by effect id. A focal value is only computed for the caster
            // in first person, which switches reactions to view-depth scaling.
            visual.active.clear();
            Vector3d focal = isFirstPersonOwner(tile) ? projectionFocal() : null;
            SaiInkTigerSprites.Frame tigerFrame = tile.getReactions().isEmpty()
                    ? null : new SaiInkTigerSprites.Frame(stack);
            for (SaiInkFlushEntity.Reaction reaction : tile.getReactions()) {
                float age = SaiInkFlushVisualMath.reactionAge(worldTick,
                        reaction.startTick, partialTicks);
                if (age < 0F || age >= 24.0F) continue;
                visual.active.add(reaction.effectId);
                SaiLionViewState direction = visual.views.computeIfAbsent(
                        reaction.effectId, ignored -> new SaiLionViewState());
                renderReaction(tile, reaction, age, stack, buffer, light, direction, focal, tigerFrame);
            }
            // Views whose reaction was not drawn this frame are released here rather than waiting
            // for prune.
            visual.views.entrySet().removeIf(entry -> {
                if (visual.active.contains(entry.getKey())) return false;
                SaiInkTigerSprites.release(entry.getValue());
                return true;
            });
            } finally {
            // Count the non-empty batched buffers as draws before flushing them.
            if (SaiInkRenderMetrics.ENABLED) {
                for (BufferBuilder builder : fixedBuffers.values())
                    if (builder.func_227834_j_()) SaiInkRenderMetrics.draw();
            }
            // Runs in finally, so everything batched for this tile is submitted even if drawing
            // threw.
            batched.func_228461_a_();
            SaiInkRenderMetrics.end(renderStart);
            }
        }

        /**
         * Per-tile terrain snapshot with the cell revision it was built from, plus reaction view
         * states by effect id and the scratch set of effect ids drawn this frame.
         */
        private static final class TileVisualState {
            private SaiInkPoolTerrainCache.Snapshot<TerrainPatch> terrain;
            private int terrainRevision;
            private final Map<UUID, SaiLionViewState> views = new HashMap<>();
            private final Set<UUID> active = new HashSet<>();
        }

        /**
         * Rebuilds the snapshot when missing or when the tile's cell revision moved; the previous
         * snapshot goes to SaiInkPoolTerrainCache.update along with a per-cell supplier backed by
         * the shared terrain map.
         */
        private SaiInkPoolTerrainCache.Snapshot<TerrainPatch> terrainFor(SaiInkFlushTileEntity tile) {
            TileVisualState visual = cache.computeIfAbsent(tile, ignored -> new TileVisualState());
            if (visual.terrain == null || visual.terrainRevision != tile.getCellsRevision()) {
                visual.terrain = SaiInkPoolTerrainCache.update(
                        visual.terrain, tile.getCells(), cell -> sharedTerrain(tile, cell));
                visual.terrainRevision = tile.getCellsRevision();
            }
            return visual.terrain;
        }

        /** Returns the cell's terrain patches, resampling only when the cell's surface height changed. */
        private List<TerrainPatch> sharedTerrain(SaiInkFlushTileEntity tile, SaiInkFlushSurface.Cell cell) {
            SharedTerrain previous = sharedTerrain.get(cell.key());
            // A different surface height means the stored samples were taken at another level, so
            // the cell's blocks are sampled again.
            if (previous == null || previous.height != cell.surfaceY) {
                previous = new SharedTerrain(cell.surfaceY, sampleTerrain(tile, cell));
                sharedTerrain.put(cell.key(), previous);
            }
            // Marks use so the 40-tick sweep keeps this entry.
            previous.usedTick = tile.field_70170_p.func_82737_E();
            // Copies are returned so each pool gets patches seeded from its own visual seed while
            // the shared list keeps the sampling seed.
            List<TerrainPatch> result = new ArrayList<>(previous.support.size());
            for (TerrainPatch p : previous.support) {
                // Shared patches are re-seeded with this pool's visual seed.
                result.add(new TerrainPatch(p.x0, p.z0, p.x1, p.z1, p.y, tile.getVisualSeed()));
            }
            return result;
        }

        /**
         * Floors x and z and shifts by 4 to get chunk coordinates; x=-0.5 floors to -1 and lands
         * in chunk -1, x=31.9 floors to 31 and lands in chunk 1.
         */
        private ChunkVisualState chunkFor(SaiInkFlushTileEntity tile) {
            return chunkFor(tile.field_70170_p, MathHelper.func_76128_c(tile.func_226277_ct_()) >> 4,
                    MathHelper.func_76128_c(tile.func_226281_cx_()) >> 4, tile);
        }

        /** Returns the chunk's merged pool state, rebuilding the mesh when its members or their cells
         *  changed. Switching worlds drops every cache; stale entries are swept every 40 ticks. */
        private ChunkVisualState chunkFor(World world, int x, int z,
                SaiInkFlushTileEntity known) {
            // A new world clears everything. Otherwise, once 40 ticks have passed since the last
            // sweep or time went backwards, chunks and shared terrain unused for over 40 ticks are
            // dropped (chunks closed first), along with dead tiles.
            long tick = world.func_82737_E();
            if (cachedWorld.get() != world) {
                clear();
                cachedWorld = new WeakReference<>(world);
                cleanupTick = tick;
            } else if (tick < cleanupTick || tick - cleanupTick >= 40L) {
                chunks.values().removeIf(stale -> {
                    boolean remove = tick < stale.usedTick || tick - stale.usedTick > 40L;
                    if (remove) stale.close();
                    return remove;
                });
                cache.entrySet().removeIf(entry -> !entry.getKey().func_70089_S());
                sharedTerrain.values().removeIf(entry -> tick < entry.usedTick
                        || tick - entry.usedTick > 40L);
                cleanupTick = tick;
            }
            long key = SaiInkFlushSurface.tileKey(x, z);
            ChunkVisualState chunk = chunks.computeIfAbsent(key, ignored -> new ChunkVisualState(x, z));
            chunk.usedTick = tick;
            // On the client the known tile goes to SaiInkClientIndex.observe before members are
            // read.
            if (known != null && world.field_72995_K) SaiInkClientIndex.observe(known);
            // Membership is rechecked once per tick, or sooner when the client index changed.
            long membership = SaiInkClientIndex.revision();
            // A matching tick and index revision mean members were already refreshed this tick, so
            // the chunk is returned as is.
            if (chunk.checkedTick == tick && chunk.membership == membership) return chunk;
            chunk.checkedTick = tick;
            chunk.membership = membership;
            // Members come from the client index on the client, otherwise from an entity query on
            // a thin vertical box at the chunk centre, filtered to live tiles whose floored
            // position lies in this chunk.
            double centerX = x * 16.0 + 8.0, centerZ = z * 16.0 + 8.0;
            List<SaiInkFlushTileEntity> members = world.field_72995_K
                    ? new ArrayList<>(SaiInkClientIndex.tiles(world, x, z))
                    : world.func_175647_a(SaiInkFlushTileEntity.class,
                            new AxisAlignedBB(centerX - 0.5, -4096, centerZ - 0.5, centerX + 0.5, 4096, centerZ + 0.5),
                            candidate -> candidate.func_70089_S()
                                    && MathHelper.func_76128_c(candidate.func_226277_ct_()) >> 4 == x
                                    && MathHelper.func_76128_c(candidate.func_226281_cx_()) >> 4 == z);
            // The known tile is added if missing, and sorting by entity id keeps the
            // representative and build order stable between frames.
            if (known != null && known.func_70089_S() && !members.contains(known)) members.add(known);
            members.sort((a, b) -> Integer.compare(a.func_145782_y(), b.func_145782_y()));
            chunk.members.clear();
            chunk.representative = -1;
            Map<Integer, Integer> revisions = new HashMap<>();
            for (SaiInkFlushTileEntity member : members) {
                chunk.members.add(new WeakReference<>(member));
                revisions.put(member.func_145782_y(), member.getCellsRevision());
                // The lowest-id member with cells draws the chunk mesh.
                if (chunk.representative < 0 && !member.getCells().isEmpty()) {
                    chunk.representative = member.func_145782_y();
                }
            }
            // The map pairs ids with cell revisions, so adding or removing a member fails the
            // check just like a cell change does.
            if (chunk.mesh != null && revisions.equals(chunk.memberRevisions)) return chunk;
            // The previous mesh's terrain also goes into the union. The mesh is rebuilt, with a
            // new revision, only when the merged patch list differs, and a rebuild forces the
            // outline to be recomputed.
            List<TerrainPatch> source = new ArrayList<>();
            for (SaiInkFlushTileEntity member : members) {
                for (SaiInkPoolTerrainCache.Column<TerrainPatch> column :
                        terrainFor(member).columns()) source.addAll(column.support);
            }
            List<TerrainPatch> union = SaiInkPoolUnionMath.merge(source,
                    chunk.mesh == null ? Collections.<TerrainPatch>emptyList() : chunk.mesh.terrain);
            if (chunk.mesh == null || !union.equals(chunk.mesh.terrain)) {
                chunk.mesh = buildTile(new Vector3d(centerX, 0, centerZ), union,
                        ++chunk.revision, chunk.mesh);
                chunk.outlineTick = Long.MIN_VALUE;
            }
            // Stored even without a rebuild, so the same revisions skip the merge next time.
            chunk.memberRevisions = revisions;
            return chunk;
        }

        /**
         * Runs at most once per tick. Builds the outline from this chunk's patches against wet
         * patches from all nine chunks around it, rebased to this mesh's origin, and only when any
         * of the nine meshes is a different object than at the last build.
         */
        private void updateOutline(World world, ChunkVisualState visual) {
            long tick = world.func_82737_E();
            if (visual.outlineTick == tick) return;
            visual.outlineTick = tick;
            TileMesh mesh = visual.mesh;
            List<ChunkVisualState> nearby = new ArrayList<>();
            Map<Long, TileMesh> revisions = new HashMap<>();
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                // The centre lookup returns this same state object, which is why it is skipped by
                // identity below.
                ChunkVisualState neighbor = chunkFor(world, visual.x + dx, visual.z + dz, null);
                nearby.add(neighbor);
                revisions.put(SaiInkFlushSurface.tileKey(neighbor.x, neighbor.z), neighbor.mesh);
            }
            if (revisions.equals(visual.outlineRevisions)) return;
            List<SaiInkPoolOutlineMath.Patch> owned = outlinePatches(mesh, mesh.origin);
            List<SaiInkPoolOutlineMath.Patch> wet = new ArrayList<>(owned);
            for (ChunkVisualState neighbor : nearby) if (neighbor != visual) {
                wet.addAll(outlinePatches(neighbor.mesh, mesh.origin));
            }
            visual.outline = SaiInkPoolOutlineMath.outline(owned, wet);
            visual.outlineRevisions = revisions;
        }

        @Override
        public ResourceLocation func_110775_a(SaiInkFlushTileEntity entity) {
            return WHITE_PIXEL;
        }

    }

    /**
     * Turns a mesh's patches into outline patches in another mesh's frame, cached on the source
     * mesh by target origin. A neighbour one chunk east has an origin 16 blocks further in x, so
     * its patches get +16 on x. A rebuilt mesh is a new object, so the cache never outlives its
     * geometry.
     */
    private static List<SaiInkPoolOutlineMath.Patch> outlinePatches(TileMesh mesh, Vector3d origin) {
        List<SaiInkPoolOutlineMath.Patch> cached = mesh.outlinePatches.get(origin);
        if (cached != null) return cached;
        List<SaiInkPoolOutlineMath.Patch> result = new ArrayList<>();
        Vector3d offset = mesh.origin.func_178788_d(origin);
        for (SurfacePatch patch : mesh.patches) {
            result.add(new SaiInkPoolOutlineMath.Patch(
                    patch.x0 + offset.field_72450_a, patch.z0 + offset.field_72449_c,
                    patch.x1 + offset.field_72450_a, patch.z1 + offset.field_72449_c,
                    patch.y + offset.field_72448_b, patch.seed, patch.exposed));
        }
        mesh.outlinePatches.put(origin, result);
        return result;
    }

    /**
     * Merged state of one chunk column: weakly held members with the cell revisions of the last
     * build, the representative tile id (-1 when no member has cells), the current mesh and
     * outline, and two GPU meshes that close() frees. checkedTick and membership gate the member
     * refresh; usedTick drives the 40-tick sweep.
     */
    private static final class ChunkVisualState {
        private final int x, z;
        private long membership;
        private final SaiInkStaticMesh surfaceGpu = new SaiInkStaticMesh();
        private final SaiInkStaticMesh outlineGpu = new SaiInkStaticMesh();
        private void close() { surfaceGpu.close(); outlineGpu.close(); }
        private int representative = -1, revision;
        private long checkedTick = Long.MIN_VALUE, usedTick;
        private final List<WeakReference<SaiInkFlushTileEntity>> members = new ArrayList<>();
        private Map<Integer, Integer> memberRevisions = new HashMap<>();
        private TileMesh mesh;
        private long outlineTick = Long.MIN_VALUE;
        private Map<Long, TileMesh> outlineRevisions = new HashMap<>();
        private List<Vector3d[]> outline = new ArrayList<>();
        private ChunkVisualState(int x, int z) { this.x = x; this.z = z; }
    }

    /**
     * Terrain patches sampled for one cell at one surface height, with the tick they were last
     * requested.
     */
    private static final class SharedTerrain {
        private final double height;
        private final List<TerrainPatch> support;
        private long usedTick;
        private SharedTerrain(double height, List<TerrainPatch> support) {
            this.height = height; this.support = support;
        }
    }

    /**
     * Flat rectangle in world coordinates at height y. Its seed mixes the cast seed with its
     * corner and height, so patches of one cast still differ.
     */
    private static final class TerrainPatch extends SaiInkPoolMeshMath.Rect {
        private final int seed;
        private TerrainPatch(double x0, double z0, double x1, double z1, double y, int castSeed) {
            super(x0, z0, x1, z1, y);
            this.seed = SaiInkPoolSurfaceMath.seed(castSeed, x0, y, z0);
        }
    }

    /**
     * A TerrainPatch shifted by an origin, with its exposed-edge mask, centre and an optional
     * glint cache. Keeping the world patch lets TileMesh match and rebase it across rebuilds.
     */
    private static final class SurfacePatch extends SaiInkPoolMeshMath.Rect {
        private final TerrainPatch terrain;
        private SaiInkGlintCache glintCache;
        private final int seed, exposed;
        private final Vector3d center;
        private SurfacePatch(TerrainPatch terrain, int exposed, Vector3d origin) {
            super(terrain.x0 - origin.field_72450_a, terrain.z0 - origin.field_72449_c,
                    terrain.x1 - origin.field_72450_a, terrain.z1 - origin.field_72449_c,
                    terrain.y - origin.field_72448_b);
            this.terrain = terrain;
            this.seed = terrain.seed;
            this.exposed = exposed;
            this.center = new Vector3d((x0 + x1) * 0.5, y, (z0 + z1) * 0.5);
        }
        private SurfacePatch relativeTo(Vector3d origin) { return new SurfacePatch(terrain, exposed, origin); }
        private Vector3d glint(double tick, double t, double side) {
            return SaiInkPoolSurfaceMath.glint(x0, z0, x1, z1, y, seed, tick, t, side);
        }
        private boolean contains(Vector3d point) {
            return SaiInkPoolSurfaceMath.containsReflection(x0, z0, x1, z1, exposed, point);
        }
    }

    /** A chunk's merged pool mesh, relative to its origin: top faces, local patches indexed by cell,
     *  up to 40 glint patches, and bounds for culling. */
    private static final class TileMesh {
        /**
         * Outline patches of this mesh per target origin, filled by outlinePatches.
         */
        private final Map<Vector3d, List<SaiInkPoolOutlineMath.Patch>> outlinePatches = new HashMap<>();
        private final int revision; private final Vector3d origin;
        private final List<Vector3d[]> faces; private final List<TerrainPatch> terrain;
        private final AxisAlignedBB bounds;
        private final Map<TerrainPatch, SurfacePatch> localByTerrain = new HashMap<>();
        private final List<SurfacePatch> patches = new ArrayList<>(), glints = new ArrayList<>();
        /**
         * Local cell key to the surface patches covering that cell, so ripple clipping only visits
         * patches near each segment.
         */
        private final Map<Long, List<SurfacePatch>> columns = new HashMap<>();

        private TileMesh(int revision, Vector3d origin, List<Vector3d[]> faces,
                List<SurfacePatch> sourcePatches, List<TerrainPatch> terrain, TileMesh previous) {
            this.revision = revision; this.origin = origin; this.faces = faces; this.terrain = terrain;
            // Bounds cover every patch top, 0.10 tall, in world coordinates, unlike the rebased
            // faces and patches; with no terrain they stay null and the representative culling
            // path is skipped.
            AxisAlignedBB bounds = null;
            for (TerrainPatch patch : terrain) {
                AxisAlignedBB part = new AxisAlignedBB(patch.x0, patch.y, patch.z0,
                        patch.x1, patch.y + 0.10, patch.z1);
                bounds = bounds == null ? part : bounds.func_111270_a(part);
            }
            this.bounds = bounds;
            boolean sameOrigin = previous != null && previous.origin.equals(origin);
            // Rebase faces onto the origin; patches of a previous mesh with the same origin are reused.
            for (Vector3d[] face : faces) for (int i = 0; i < face.length; i++) {
                face[i] = face[i].func_178788_d(origin);
            }
            // With the same origin an old local patch of unchanged exposure is reused as is,
            // keeping its glint cache without rebuilding.
            for (SurfacePatch patch : sourcePatches) {
                SurfacePatch old = sameOrigin ? previous.localByTerrain.get(patch.terrain) : null;
                SurfacePatch local = old != null && old.exposed == patch.exposed
                        ? old : patch.relativeTo(origin);
                // When only the exposure changed, the old glint cache is carried over.
                if (old != null && local != old) local.glintCache = old.glintCache;
                localByTerrain.put(patch.terrain, local);
                patches.add(local);
                // Each patch is listed under every integer cell it overlaps: local x from 2.25 to
                // 3.5 covers cells 2 and 3.
                for (int x = MathHelper.func_76128_c(local.x0); x < Math.ceil(local.x1); x++) {
                    for (int z = MathHelper.func_76128_c(local.z0); z < Math.ceil(local.z1); z++) {
                        columns.computeIfAbsent(cellKey(x, z), ignored -> new ArrayList<>()).add(local);
                    }
                }
                // Patches at least 0.25 wide on both axes qualify through a seeded value below
                // 0.70, are ordered by a second seeded value and cut to 40, so the chosen set
                // depends only on the seeds.
                if (local.x1 - local.x0 >= 0.25 && local.z1 - local.z0 >= 0.25
                        && SaiInkSplatMath.unit(local.seed, 149) < 0.70) glints.add(local);
            }
            glints.sort((a, b) -> Double.compare(
                    SaiInkSplatMath.unit(a.seed, 151),
                    SaiInkSplatMath.unit(b.seed, 151)));
            if (glints.size() > 40) glints.subList(40, glints.size()).clear();
            // Only glint patches without a carried-over cache get a new one.
            for (SurfacePatch patch : glints) if (patch.glintCache == null) {
                patch.glintCache = new SaiInkGlintCache(patch.x0, patch.z0, patch.x1, patch.z1,
                        patch.y, patch.seed);
            }
        }
    }

    /**
     * x goes into the high 32 bits, z into the low 32; masking z stops a negative z from filling
     * the high bits. (1, -1) gives 0x1FFFFFFFF.
     */
    private static long cellKey(int x, int z) { return (long) x << 32 ^ z & 0xffffffffL; }

    private static List<TerrainPatch> sampleTerrain(SaiInkFlushTileEntity tile, SaiInkFlushSurface.Cell cell) {
        List<TerrainPatch> column = new ArrayList<>();
        // Flooring just under surfaceY makes a surface at exactly 64.0 treat block 63 as the top
        // block; that block and the one below are sampled.
        int topBlock = MathHelper.func_76128_c(cell.surfaceY - 0.001);
        for (int dy = -1; dy <= 0; dy++) {
            BlockPos pos = new BlockPos(cell.x, topBlock + dy, cell.z);
            if (!tile.field_70170_p.func_175667_e(pos)) continue;
            // Tops of the collision boxes near the surface height, clipped to the cell.
            for (AxisAlignedBB box : tile.field_70170_p.func_180495_p(pos)
                    .func_196952_d(tile.field_70170_p, pos).func_197756_d()) {
                // y is the box top in world height; tops more than 1.01 from the surface are
                // ignored. A half-height box in block 63 gives y 63.5, clipped to the cell's unit
                // square and raised 0.014.
                double y = pos.func_177956_o() + box.field_72337_e;
                if (y < cell.surfaceY - 1.01 || y > cell.surfaceY + 1.01) continue;
                double x0 = cell.x + Math.max(0, box.field_72340_a);
                double x1 = cell.x + Math.min(1, box.field_72336_d);
                double z0 = cell.z + Math.max(0, box.field_72339_c);
                double z1 = cell.z + Math.min(1, box.field_72334_f);
                if (x1 > x0 && z1 > z0) column.add(new TerrainPatch(
                        x0, z0, x1, z1, y + 0.014, tile.getVisualSeed()));
            }
            // A fluid whose surface lies within 0.03 of the cell surface adds a full-cell patch
            // 0.016 above it.
            FluidState fluid = tile.field_70170_p.func_204610_c(pos);
            if (!fluid.func_206888_e() && Math.abs(pos.func_177956_o()
                    + fluid.func_215679_a(tile.field_70170_p, pos) - cell.surfaceY) < 0.03) {
                column.add(new TerrainPatch(cell.x, cell.z, cell.x + 1, cell.z + 1,
                        cell.surfaceY + 0.016, tile.getVisualSeed()));
            }
        }
        List<TerrainPatch> visible = new ArrayList<>();
        // visibleTop sees the whole column for each index, so covered patches are dropped.
        for (int i = 0; i < column.size(); i++) if (SaiInkPoolMeshMath.visibleTop(i, column)) visible.add(column.get(i));
        return visible;
    }

    /**
     * Groups terrain by the integer cell of each patch's minimum corner, computes each patch's
     * exposed edges from that grouping, and emits a top face or fan per patch before flat faces
     * are merged. Patches start unshifted; TileMesh rebases them onto origin.
     */
    private static TileMesh buildTile(Vector3d origin, List<TerrainPatch> terrain, int revision,
            TileMesh previous) {
        List<Vector3d[]> faces = new ArrayList<>();
        List<SurfacePatch> patches = new ArrayList<>();
        Map<Long, List<TerrainPatch>> columns = new HashMap<>();
        for (TerrainPatch support : terrain) columns.computeIfAbsent(
                cellKey(MathHelper.func_76128_c(support.x0), MathHelper.func_76128_c(support.z0)),
                ignored -> new ArrayList<>()).add(support);
        for (TerrainPatch support : terrain) {
            SurfacePatch patch = new SurfacePatch(support,
                    unionExposedEdges(support, columns), Vector3d.field_186680_a);
            patches.add(patch);
            appendTop(faces, patch);
        }
        return new TileMesh(revision, origin, SaiInkPoolMeshMath.mergeFlatFaces(faces), patches, terrain, previous);
    }

    /** Bitmask of the patch's cell-border sides (bit 0 -x, 1 +z, 2 +x, 3 -z) that lie inside the chunk and
     *  are not met by a neighbour patch at the same height. */
    private static int unionExposedEdges(TerrainPatch patch, Map<Long, List<TerrainPatch>> columns) {
        int x = MathHelper.func_76128_c(patch.x0), z = MathHelper.func_76128_c(patch.z0), result = 0;
        for (int side = 0; side < 4; side++) {
            int dx = side == 0 ? -1 : side == 2 ? 1 : 0;
            int dz = side == 1 ? 1 : side == 3 ? -1 : 0;
            // A side counts only when the patch reaches that cell border and the border is not a
            // chunk edge: x&15 of 0 is a chunk's lowest x column, 15 its highest. A patch in cell
            // x=16 never reports side 0, and one in x=31 never reports side 2.
            boolean edge = side == 0 ? patch.x0 == x && (x & 15) != 0
                    : side == 2 ? patch.x1 == x + 1 && (x & 15) != 15
                    : side == 1 ? patch.z1 == z + 1 && (z & 15) != 15
                    : patch.z0 == z && (z & 15) != 0;
            if (!edge) continue;
            boolean covered = false;
            List<TerrainPatch> neighbors = columns.get(cellKey(x + dx, z + dz));
            if (neighbors != null) for (TerrainPatch neighbor : neighbors) {
                // A neighbour covers the side only at the same height (within 1e-7), touching the
                // border exactly and overlapping along it by a positive length: neighbour z
                // 0.0..0.5 against patch z 0.5..1.0 meets at a point and does not cover.
                if (Math.abs(neighbor.y - patch.y) > 1e-7) continue;
                boolean touches = side == 0 ? neighbor.x1 == patch.x0
                        : side == 2 ? neighbor.x0 == patch.x1
                        : side == 1 ? neighbor.z0 == patch.z1 : neighbor.z1 == patch.z0;
                boolean overlaps = dx != 0
                        ? Math.min(neighbor.z1, patch.z1) > Math.max(neighbor.z0, patch.z0)
                        : Math.min(neighbor.x1, patch.x1) > Math.max(neighbor.x0, patch.x0);
                if (touches && overlaps) { covered = true; break; }
            }
            if (!covered) result |= 1 << side;
        }
        return result;
    }

    /** Emits the patch's top face: a plain quad when no edge is exposed, otherwise a fan around the
     *  center following the patch's contour. */
    private static void appendTop(List<Vector3d[]> faces, SurfacePatch patch) {
        double x0 = patch.x0, z0 = patch.z0, x1 = patch.x1, z1 = patch.z1, y = patch.y;
        int exposed = patch.exposed, seed = patch.seed;
        if (exposed == 0) {
            faces.add(new Vector3d[]{
                    new Vector3d(x0, y, z0), new Vector3d(x0, y, z1),
                    new Vector3d(x1, y, z1), new Vector3d(x1, y, z0)});
            return;
        }
        Vector3d center = new Vector3d((x0 + x1) * 0.5, y, (z0 + z1) * 0.5);
        // Sixteen steps of two contour indices each; contour indices 0 through 32 are requested,
        // so the last step reads index 32 as its third point.
        for (int vertex = 0; vertex < 32; vertex += 2) {
            Vector3d a = SaiInkPoolSurfaceMath.contour(x0, z0, x1, z1, y, exposed, seed, vertex);
            Vector3d b = SaiInkPoolSurfaceMath.contour(x0, z0, x1, z1, y, exposed, seed, vertex + 1);
            Vector3d c = SaiInkPoolSurfaceMath.contour(x0, z0, x1, z1, y, exposed, seed, vertex + 2);
            SaiInkPoolMeshMath.appendFanPair(faces, center, a, b, c);
        }
    }

    private static void renderWetHighlights(Draw ink, TileMesh mesh, double tick) {
        // The camera is moved into mesh coordinates so it can be compared with patch centres.
        Vector3d camera = Minecraft.func_71410_x().func_175598_ae().field_217783_c.func_216785_c()
                .func_178788_d(mesh.origin);
        for (SurfacePatch patch : mesh.glints) {
            if (patch.center.func_72436_e(camera) > 48.0 * 48.0) continue;
            // Each sample is read as 11 rows of 6 doubles, two points per row; consecutive rows
            // form the 10 quads of the highlight strip.
            double[] points = patch.glintCache.sample(tick);
            for (int segment = 1; segment <= 10; segment++) {
                int previous = (segment - 1) * 6, next = segment * 6;
                ink.packedQuad(points, previous, previous + 3, next + 3, next);
            }
        }
    }

    private static void renderPoolRipples(Draw ink, TileMesh mesh, Vector3d contact, double tick,
                                          SaiInkRippleGeometry.Workspace workspace) {
        // Contacts more than 10 blocks from the chunk centre on x or z are skipped, so only
        // streams landing on or near this chunk ripple it.
        if (contact.field_72450_a < -10 || contact.field_72450_a > 10
                || contact.field_72449_c < -10 || contact.field_72449_c > 10) return;
        // Three dashed rings of 48 segments; each segment is clipped to the patches at the contact height.
        for (int ring = 0; ring < 3; ring++) {
            double radius = SaiInkPoolSurfaceMath.rippleRadius(tick, ring);
            // Width shrinks as the ring grows: radius 0.65 gives 0.007, radius 1.30 gives zero.
            double width = 0.014 * (1.0 - radius / 1.30);
            for (int segment = 0; segment < 48; segment++) {
                // Segments where (segment + 13·ring) mod 17 exceeds 10 are skipped, giving dashes
                // of 11 drawn and 6 skipped segments, offset per ring.
                if (Math.floorMod(segment + ring * 13, 17) > 10) continue;
                double y = contact.field_72448_b + 0.028;
                double[] quad = workspace.quad;
                ripplePoint(quad, 0, contact, y, radius - width, segment);
                ripplePoint(quad, 3, contact, y, radius + width, segment);
                ripplePoint(quad, 6, contact, y, radius + width, segment + 1);
                ripplePoint(quad, 9, contact, y, radius - width, segment + 1);
                // The cells under the segment's quad select candidate patches; only patches within
                // 0.05 of the contact height take ripples.
                int x0 = MathHelper.func_76128_c(Math.min(Math.min(quad[0], quad[3]), Math.min(quad[6], quad[9])));
                int x1 = MathHelper.func_76128_c(Math.max(Math.max(quad[0], quad[3]), Math.max(quad[6], quad[9])));
                int z0 = MathHelper.func_76128_c(Math.min(Math.min(quad[2], quad[5]), Math.min(quad[8], quad[11])));
                int z1 = MathHelper.func_76128_c(Math.max(Math.max(quad[2], quad[5]), Math.max(quad[8], quad[11])));
                for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
                    List<SurfacePatch> support = mesh.columns.get(cellKey(x, z));
                    if (support == null) continue;
                    for (SurfacePatch patch : support) {
                        if (Math.abs(patch.y - contact.field_72448_b) > 0.05) continue;
                        // Exposed edges are inset so ripples stay inside the pool outline.
                        double inset = Math.min(patch.x1 - patch.x0, patch.z1 - patch.z0) * 0.115;
                        // Bits follow unionExposedEdges: 1 is -x, 4 is +x, 8 is -z, 2 is +z. A 1×1
                        // patch with its -x side exposed clips from x0 + 0.115.
                        double minX = patch.x0 + ((patch.exposed & 1) == 0 ? 0 : inset);
                        double maxX = patch.x1 - ((patch.exposed & 4) == 0 ? 0 : inset);
                        double minZ = patch.z0 + ((patch.exposed & 8) == 0 ? 0 : inset);
                        double maxZ = patch.z1 - ((patch.exposed & 2) == 0 ? 0 : inset);
                        int count = SaiInkRippleGeometry.clipInto(workspace, minX, minZ, maxX, maxZ);
                        // An unclipped quad (four points) is drawn directly; other results are
                        // fanned, each triangle sent as a quad whose last point repeats.
                        if (count == 4) { ink.packedQuad(workspace.polygon, 0, 3, 6, 9); continue; }
                        // Fan-triangulate the clipped polygon, skipping degenerate triangles.
                        for (int i = 1; i < count - 1; i++) {
                            if (SaiInkRippleGeometry.cross(workspace.polygon, i * 3, (i + 1) * 3) != 0) {
                                ink.packedQuad(workspace.polygon, 0, i * 3, (i + 1) * 3, (i + 1) * 3);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes one ring point into three consecutive slots; angles step by π/24, so 48 segments
     * close the circle.
     */
    private static void ripplePoint(double[] p, int offset, Vector3d center, double y, double radius, int segment) {
        p[offset] = center.field_72450_a + RIPPLE_COS[segment] * radius;
        p[offset + 1] = y;
        p[offset + 2] = center.field_72449_c + RIPPLE_SIN[segment] * radius;
    }

    /**
     * 49 entries so the last segment's segment + 1 (48) stays in range and lands on 2π, back at
     * the first point.
     */
    private static final double[] RIPPLE_COS = new double[49], RIPPLE_SIN = new double[49];

    static { for (int i = 0; i <= 48; i++) { RIPPLE_COS[i] = Math.cos(i * Math.PI / 24.0); RIPPLE_SIN[i] = Math.sin(i * Math.PI / 24.0); } }

    /**
     * Eight seeded drops around the landing, each a black ellipsoid plus a small white one offset
     * up and to the side; size is 0.016 plus the seeded value for the drop times 0.016.
     */
    private static void renderPourContact(SaiInkFlushEntity flush, PourFrame pour, MatrixStack stack,
            IRenderTypeBuffer buffer, float partialTicks, int light) {
        if (pour.contact == null) return;
        Minecraft minecraft = Minecraft.func_71410_x();
        // For the local player's own pour the same options flag as resolvePour's first-person
        // check hides the splash, here in any view mode.
        if (flush.getOwnerLiving() == minecraft.field_71439_g && minecraft.field_71474_y.field_74319_N) return;
        Vector3d contact = pour.contact.func_178788_d(interpolatedPosition(flush, partialTicks));
        Draw ink = new Draw(stack, buffer.getBuffer(INK), light);
        double age = flush.getCastAge(partialTicks);
        for (int drop = 0; drop < 8; drop++) {
            Vector3d offset = SaiInkPoolSurfaceMath.contactDrop(flush.getVisualSeed(), drop, age);
            Vector3d point = contact.func_178787_e(offset).func_72441_c(0, 0.035, 0);
            double size = 0.016 + SaiInkSplatMath.unit(flush.getVisualSeed(), drop + 53) * 0.016;
            ellipsoid(ink, point, new Vector3d(0, 1, 0), size, size * 1.8, 0, 0, 0);
            ellipsoid(ink, point.func_72441_c(-size * 0.45, size * 0.4, -size * 0.2),
                    new Vector3d(0, 1, 0), size * 0.14, size * 0.44, 255, 255, 255);
        }
    }

    private static void renderReaction(SaiInkFlushTileEntity tile, SaiInkFlushEntity.Reaction reaction, float age,
            MatrixStack stack, IRenderTypeBuffer buffer, int light, SaiLionViewState view, Vector3d focal,
            SaiInkTigerSprites.Frame tigerFrame) {
        Vector3d origin = tile.func_213303_ch();
        Draw ink = new Draw(stack, buffer.getBuffer(INK), light);
        // Splash-only reactions last 8 age units: seven drops leave along angles stepping by a
        // fixed increment from the seed, spread out to 0.45, rise and fall on a sine arc up to
        // 0.35, and shrink from 0.055 to zero.
        if (reaction.splashOnly) {
            float t = SaiInkRenderMath.clamp01(age / 8.0F);
            if (t >= 1F) return;
            for (int drop = 0; drop < 7; drop++) {
                double angle = drop * 2.3999632 + reaction.seed;
                Vector3d p = reaction.start.func_178788_d(origin)
                        .func_72441_c(Math.cos(angle) * t * 0.45, Math.sin(Math.PI * t) * 0.35,
                                Math.sin(angle) * t * 0.45);
                double radius = 0.055 * (1F - t);
                if (focal != null) {
                    // Scale the droplet for the caster's first-person view.
                    radius = SaiInkFlushVisualMath.firstPersonRadius(-worldToView(
                            p.func_178787_e(origin)).field_72449_c,
                            focal.field_72450_a, focal.field_72448_b, radius);
                }
                // Each drop is an upright ellipsoid whose width is a fixed fraction of its height.
                ellipsoid(ink, p, new Vector3d(0, 1, 0), radius * 0.45454545454545453, radius, 0, 0, 0);
            }
            return;
        }
        // Position and facing follow the reaction's start, capture and end points over age; the
        // base height comes from the capture radius.
        Vector3d position = SaiInkFlushVisualMath.reactionPosition(reaction.start,
                reaction.capture, reaction.end, age);
        Vector3d direction = SaiInkFlushVisualMath.reactionDirection(reaction.start,
                reaction.capture, reaction.end, age);
        float height = SaiInkFlushVisualMath.tigerHeight(reaction.captureRadius, age);
        Vector3d body = position;
        // In first person the height is recomputed for view depth: the view state picks a sprite
        // view from the facing and the camera offset, its extents give the aspect, and
        // reactionHalfHeight is solved at the body's depth.
        if (focal != null) {
            Vector3d camera = Minecraft.func_71410_x().func_175598_ae().field_217783_c.func_216785_c()
                    .func_178788_d(body);
            view.update(direction.field_72450_a, direction.field_72449_c, camera.field_72450_a, camera.field_72449_c);
            double vertical = SaiTigerSpriteFrames.verticalExtent(view.view());
            double aspect = 1.5 * SaiTigerSpriteFrames.horizontalExtent(view.view()) / vertical;
            height = (float) (2 * SaiInkFlushVisualMath.reactionHalfHeight(
                    -worldToView(body).field_72449_c, focal.field_72450_a, focal.field_72448_b,
                    aspect, height * 0.5 * vertical) / vertical);
        }
        renderCapturedProxy(ink, reaction, position, origin, age, focal);
        SaiInkTigerSprites.renderAnchored(stack, buffer, reaction.start.func_178788_d(origin),
                body.func_178788_d(origin), reaction.start, body, direction, age,
                height, reaction.seed, light, view, focal, tigerFrame);
    }

    /** Draws the captured substance as a cluster of blobs, at the capture point early on and then with
     *  the tiger. Lava-like requirements get orange highlights, everything else white. */
    private static void renderCapturedProxy(Draw ink, SaiInkFlushEntity.Reaction reaction, Vector3d tiger,
                                            Vector3d origin, float age, Vector3d focal) {
        float scale = SaiInkFlushVisualMath.capturedScale(age);
        if (scale < 0.001F) return;
        // Before age 14 the blobs sit at the capture point; from then on they follow the tiger.
        Vector3d center = (age < 14F ? reaction.capture : tiger).func_178788_d(origin)
                .func_72441_c(0, 0.18 * scale, 0);
        // A null requirement id reads as an empty family, which never matches the lava words.
        String family = reaction.requirementId == null ? ""
                : reaction.requirementId.toLowerCase(Locale.ROOT);
        boolean lava = family.contains("lava") || family.contains("scorch");
        // Radius is 0.4 of the capture radius clamped to 0.45..2.8, then scaled: capture radius 3
        // gives 1.2, radius 10 gives 2.8.
        double radius = Math.min(2.8, Math.max(0.45, reaction.captureRadius * 0.4)) * scale;
        // In first person the radius, with a 10% margin, is adjusted for view depth like splash
        // drops, and the margin is then taken off again.
        if (focal != null) {
            radius = SaiInkFlushVisualMath.firstPersonRadius(-worldToView(center.func_178787_e(origin))
                    .field_72449_c, focal.field_72450_a, focal.field_72448_b, radius * 1.1) / 1.1;
        }
        if (radius < 0.0001) return;
        // Nine blobs on a ring at 0.58 of the radius in three height layers (0, 0.2 and 0.4 of the
        // radius), turning slowly with age; each is a black ellipsoid with a coloured ellipsoid
        // raised by 8% of its size.
        for (int part = 0; part < 9; part++) {
            double angle = part * 2.3999632 + age * 0.09;
            Vector3d p = center.func_72441_c(Math.cos(angle) * radius * 0.58,
                    (part % 3) * radius * 0.20, Math.sin(angle) * radius * 0.58);
            double size = radius * (0.16 + SaiInkSplatMath.unit(reaction.seed, part) * 0.10);
            ellipsoid(ink, p, new Vector3d(0, 1, 0), size, size * 0.55, 0, 0, 0);
            ellipsoid(ink, p.func_72441_c(0, size * 0.08, 0), new Vector3d(0, 1, 0),
                    size * 0.74, size * 0.57, lava ? 244 : 255, lava ? 87 : 255, lava ? 15 : 255);
        }
    }

    /** Decide if the viewer is the caster in first person. */
    private static boolean isFirstPersonOwner(SaiInkFlushTileEntity tile) {
        Minecraft minecraft = Minecraft.func_71410_x();
        return minecraft.field_71439_g != null
                && tile.getOwnerEntityId() == minecraft.field_71439_g.func_145782_y()
                && minecraft.func_175606_aa() == minecraft.field_71439_g
                && minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
    }

    /**
     * Reaction scaling always uses the world projection.
     */
    private static Vector3d projectionFocal() {
        return projectionFocal(true);
    }

    /**
     * Reads the projection's x and y scale by transforming the unit x and y axes and taking
     * absolute values; true asks for the world projection, false for the hand projection.
     */
    private static Vector3d projectionFocal(boolean worldProjection) {
        Minecraft minecraft = Minecraft.func_71410_x();
        Matrix4f projection = minecraft.field_71460_t.func_228382_a_(
                minecraft.field_71460_t.func_215316_n(), minecraft.func_184121_ak(), worldProjection);
        Vector4f x = new Vector4f(1, 0, 0, 0), y = new Vector4f(0, 1, 0, 0);
        x.func_229372_a_(projection);
        y.func_229372_a_(projection);
        return new Vector3d(Math.abs(x.func_195910_a()), Math.abs(y.func_195913_b()), 0);
    }

    /**
     * Camera-relative offset rotated into view space; callers use the negated z as depth in front
     * of the camera.
     */
    private static Vector3d worldToView(Vector3d point) {
        Minecraft minecraft = Minecraft.func_71410_x();
        return SaiFirstPersonLionLayout.worldOffsetToView(
                point.func_178788_d(minecraft.func_175598_ae().field_217783_c.func_216785_c()),
                minecraft.func_175598_ae().func_229098_b_());
    }

    /** Maps a view-space direction into the pose stack's local space (no translation). */
    private static Vector3d screenDirectionToLocal(MatrixStack stack, Vector3d direction) {
        Matrix4f inverse = stack.func_227866_c_().func_227870_a_().func_226601_d_();
        Vector4f point = new Vector4f((float) direction.field_72450_a,
                (float) direction.field_72448_b, (float) direction.field_72449_c, 0F);
        // A pose that cannot be inverted leaves the direction unchanged.
        if (inverse.func_226600_c_()) point.func_229372_a_(inverse);
        return new Vector3d(point.func_195910_a(), point.func_195913_b(), point.func_195914_c());
    }

    /** Maps a world-space direction through the camera rotation into the pose stack's local space. */
    private static Vector3d worldDirectionToLocal(MatrixStack stack, Vector3d direction) {
        Vector3d view = SaiFirstPersonLionLayout.worldOffsetToView(direction,
                Minecraft.func_71410_x().func_175598_ae().func_229098_b_());
        return screenDirectionToLocal(stack, view);
    }

    /** Maps a view-space point into the pose stack's local space. */
    private static Vector3d viewPointToLocal(MatrixStack stack, Vector3d view) {
        // With w=1 the inverse pose translation applies too, unlike the direction variant; a pose
        // that cannot be inverted leaves the point unchanged.
        Matrix4f inverse = stack.func_227866_c_().func_227870_a_().func_226601_d_();
        Vector4f point = new Vector4f((float) view.field_72450_a, (float) view.field_72448_b,
                (float) view.field_72449_c, 1F);
        if (inverse.func_226600_c_()) point.func_229372_a_(inverse);
        return new Vector3d(point.func_195910_a(), point.func_195913_b(), point.func_195914_c());
    }

    /**
     * For a unit direction, crosses with world up, or with x when |y| is 0.8 or more (within about
     * 37° of vertical), so the cross product never collapses.
     */
    private static Vector3d perpendicular(Vector3d direction) {
        Vector3d reference = Math.abs(direction.field_72448_b) < 0.8
                ? new Vector3d(0, 1, 0) : new Vector3d(1, 0, 0);
        return reference.func_72431_c(direction).func_72432_b();
    }

    /** Closed 16-sided cylinder along an axis, with both end caps. */
    private static void cylinder(Draw draw, Vector3d center, Vector3d axis, double bottom, double top,
            double radius, int r, int g, int b) {
        // right and side form a frame around the axis; 16 steps of π/8 sweep the circle.
        Vector3d right = perpendicular(axis), side = axis.func_72431_c(right).func_72432_b();
        Vector3d c0 = center.func_178787_e(axis.func_186678_a(bottom)), c1 = center.func_178787_e(axis.func_186678_a(top));
        for (int i = 0; i < 16; i++) {
            double a = i * Math.PI / 8.0, next = (i + 1) * Math.PI / 8.0;
            Vector3d p = right.func_186678_a(Math.cos(a) * radius).func_178787_e(side.func_186678_a(Math.sin(a) * radius));
            Vector3d q = right.func_186678_a(Math.cos(next) * radius).func_178787_e(side.func_186678_a(Math.sin(next) * radius));
            draw.quad(c0.func_178787_e(p), c1.func_178787_e(p), c1.func_178787_e(q), c0.func_178787_e(q), r, g, b);
            // Each cap piece is a quad whose first and last points are the cap centre, so it draws
            // as a triangle; the two caps use opposite winding.
            draw.quad(c0, c0.func_178787_e(q), c0.func_178787_e(p), c0, r, g, b);
            draw.quad(c1, c1.func_178787_e(p), c1.func_178787_e(q), c1, r, g, b);
        }
    }

    private static void disc(Draw draw, Vector3d center, Vector3d axis, double radius, int r, int g, int b) {
        // A cylinder 0.001 thick, so the disc has both faces and a rim.
        cylinder(draw, center, axis, 0, 0.001, radius, r, g, b);
    }

    private static void ellipsoid(Draw draw, Vector3d center, Vector3d axis, double radius, double length,
            int r, int g, int b) {
        // Zero-size blobs are skipped; 160 vertices from the shared unit ellipsoid table are
        // scaled by radius across and length along the axis.
        if (radius < 0.0001 || length < 0.0001) return;
        Vector3d right = perpendicular(axis), side = axis.func_72431_c(right).func_72432_b();
        for (int vertex = 0; vertex < 160; vertex++) {
            double x = SaiInkEllipsoidGeometry.coordinate(vertex, 0) * radius;
            double y = SaiInkEllipsoidGeometry.coordinate(vertex, 1) * length;
            double z = SaiInkEllipsoidGeometry.coordinate(vertex, 2) * radius;
            draw.vertex(
                    center.field_72450_a + axis.field_72450_a * y + right.field_72450_a * x + side.field_72450_a * z,
                    center.field_72448_b + axis.field_72448_b * y + right.field_72448_b * x + side.field_72448_b * z,
                    center.field_72449_c + axis.field_72449_c * y + right.field_72449_c * x + side.field_72449_c * z,
                    r, g, b);
        }
    }

    private static Vector3d bezier(Vector3d start, Vector3d control, Vector3d end, double t) {
        double inverse = 1 - t;
        return start.func_186678_a(inverse * inverse).func_178787_e(control.func_186678_a(2 * inverse * t))
                .func_178787_e(end.func_186678_a(t * t));
    }

    private static void tube(Draw draw, Vector3d start, Vector3d control, Vector3d end,
            float radius, float age, int r, int g, int b) {
        if (radius < 0.0001F || start.func_72436_e(end) < 1e-5) return;
        Vector3d previousRight = perpendicular(control.func_178788_d(start).func_72432_b());
        Vector3d[] previous = null;
        int segments = 18;
        for (int ring = 0; ring <= segments; ring++) {
            double t = ring / (double) segments;
            Vector3d point = bezier(start, control, end, t);
            Vector3d tangent = control.func_178788_d(start).func_186678_a(1 - t)
                    .func_178787_e(end.func_178788_d(control).func_186678_a(t)).func_72432_b();
            if (tangent.func_189985_c() < 0.001) {
                tangent = end.func_178788_d(start).func_72432_b();
            }
            Vector3d right = previousRight.func_178788_d(
                    tangent.func_186678_a(previousRight.func_72430_b(tangent)));
            if (right.func_189985_c() < 1e-5) {
                right = perpendicular(tangent);
            }
            right = right.func_72432_b();
            Vector3d side = tangent.func_72431_c(right).func_72432_b();
            // The width pulses along the tube and over time.
            double width = radius * (0.86 + Math.sin(age * 1.05 - t * 17.0) * 0.14);
            Vector3d[] current = new Vector3d[8];
            for (int segment = 0; segment < current.length; segment++) {
                double angle = segment * Math.PI / 4.0;
                current[segment] = point
                        .func_178787_e(right.func_186678_a(Math.cos(angle) * width))
                        .func_178787_e(side.func_186678_a(Math.sin(angle) * width));
                if (previous != null && segment > 0) draw.quad(
                        previous[segment - 1], previous[segment],
                        current[segment], current[segment - 1], r, g, b);
            }
            if (previous != null) draw.quad(
                    previous[7], previous[0], current[0], current[7], r, g, b);
            previous = current;
            previousRight = right;
        }
    }

    /**
     * Vertex emitter bound to one pose and buffer. Unlit draws, the default, go through
     * SaiInkVertexWriter; lit draws write full vertices with the pose matrix, normal matrix,
     * overlay and light.
     */
    private static final class Draw {
        private static final Vector3d UP = new Vector3d(0, 1, 0);
        private final IVertexBuilder builder;
        private final Matrix4f matrix;
        private final Matrix3f normal;
        private final int light;
        private final boolean lit;
        private final SaiInkVertexWriter writer;

        private Draw(MatrixStack stack, IVertexBuilder builder, int light) {
            this(stack, builder, light, false);
        }

        private Draw(MatrixStack stack, IVertexBuilder builder, int light, boolean lit) {
            this.builder = builder;
            this.matrix = stack.func_227866_c_().func_227870_a_();
            this.normal = stack.func_227866_c_().func_227872_b_();
            this.light = light;
            this.lit = lit;
            writer = new SaiInkVertexWriter(stack, builder, light, 0F, 1F, 0F);
        }

        private void quad(Vector3d a, Vector3d b, Vector3d c, Vector3d d, int r, int g, int blue) {
            // Lit draws use the face normal; unlit ink uses a fixed up normal.
            Vector3d n = lit ? b.func_178788_d(a).func_72431_c(c.func_178788_d(a)).func_72432_b() : UP;
            vertex(a, n, r, g, blue); vertex(b, n, r, g, blue);
            vertex(c, n, r, g, blue); vertex(d, n, r, g, blue);
        }

        /**
         * Four offsets into a flat xyz array, drawn white.
         */
        private void packedQuad(double[] points, int a, int b, int c, int d) {
            packedVertex(points, a); packedVertex(points, b);
            packedVertex(points, c); packedVertex(points, d);
        }

        private void packedVertex(double[] p, int i) {
            vertex(p[i], p[i + 1], p[i + 2], 255, 255, 255);
        }

        private void vertex(double x, double y, double z, int r, int g, int b) {
            writer.vertex(x, y, z, r, g, b, 0.5F, 0.5F);
        }

        /**
         * Lit vertices carry the given colour at full alpha, fixed UV 0.5,0.5, no overlay, the
         * draw's light and the face normal transformed by the normal matrix.
         */
        private void vertex(Vector3d p, Vector3d n, int r, int g, int b) {
            if (!lit) {
                vertex(p.field_72450_a, p.field_72448_b, p.field_72449_c, r, g, b);
                return;
            }
            builder.func_227888_a_(matrix, (float) p.field_72450_a, (float) p.field_72448_b, (float) p.field_72449_c)
                    .func_225586_a_(r, g, b, 255).func_225583_a_(0.5F, 0.5F)
                    .func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(light)
                    .func_227887_a_(normal, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c)
                    .func_181675_d();
        }
    }

    /**
     * One frame's pour: the cache keys (tick, partial tick, view mode, tuck state) and world-space
     * start, end and contact, with contact null when the stream hit nothing.
     */
    private static final class PourFrame {
        private final long tick;
        private final float partialTicks;
        private final boolean firstPerson, tucked;
        private final Vector3d start, end, contact;

        private PourFrame(long tick, float partialTicks, boolean firstPerson, boolean tucked,
                          Vector3d start, Vector3d end, Vector3d contact) {
            this.tick = tick; this.partialTicks = partialTicks;
            this.firstPerson = firstPerson; this.tucked = tucked;
            this.start = start; this.end = end; this.contact = contact;
        }
    }

    /**
     * Nozzle point in hand view space (first person) or as an offset from the owner (third
     * person), with the view mode, tuck state and tick it was published in.
     */
    private static final class NozzleAnchor {
        private final Vector3d anchor;
        private final boolean firstPerson, tucked;
        private final long tick;

        private NozzleAnchor(Vector3d anchor, boolean firstPerson, boolean tucked, long tick) {
            this.anchor = anchor; this.firstPerson = firstPerson; this.tucked = tucked; this.tick = tick;
        }
    }

    /**
     * Weak hold on the last flush found for an owner, so the cache never keeps the entity alive.
     */
    private static final class Lookup {
        private final long tick;
        private final WeakReference<SaiInkFlushEntity> entity;
        private Lookup(long tick, SaiInkFlushEntity entity) {
            this.tick = tick; this.entity = new WeakReference<>(entity);
        }
    }
}
