/*
 * Draws the client-side soul-removal effect, a spirit mesh stretched from a target's body to its
 * owner's left hand. Entity render calls never draw anything themselves. They only queue effects
 * whose owner is not seen through the first-person pass, and renderAfterCharacters later draws and
 * empties that queue. The local player's own effect takes a separate path: hooks inside the
 * vanilla hand pass, bracketed by beginVanillaHandPass and endVanillaHandPass, capture the
 * left-hand pose and draw through a first-person depth bridge at most once per frame. beginFrame
 * resets all per-frame state at the start of each render tick, and logging out clears everything.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.lang.ref.WeakReference;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.client.render.CrowConcealmentClientState;
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameRenderer;
import net.mcreator.iceeramen.client.render.jutsu.SoulRemovalFirstPersonDepthBridge;
import net.mcreator.iceeramen.client.render.jutsu.SoulRemovalHandAnchorBridge;
import net.mcreator.iceeramen.client.render.jutsu.SoulRemovalSpiritMesh;
import net.mcreator.iceeramen.client.render.jutsu.SoulRemovalVisualMath;
import net.mcreator.iceeramen.systems.jutsu.SoulRemovalEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.PlayerRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.HandSide;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Single owner of all soul-removal visual work.
 *
 * Only visible owner/target pairs are queued; the queue is drawn after the
 * world and cleared every frame.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class SoulRemovalRenderer
        extends EntityRenderer<SoulRemovalEntity> {
    /**
     * Returned as the entity texture for every soul-removal entity.
     */
    private static final ResourceLocation WHITE =
            new ResourceLocation("minecraft", "textures/block/white_concrete.png");
    /**
     * Effects queued this frame, keyed by entity id so repeated render calls for one entity in a
     * frame collapse to one entry; the linked map draws them in first-queued order.
     */
    private static final Map<Integer, SoulRemovalEntity> PENDING =
            new LinkedHashMap<>();
    /**
     * Per-owner cache for findActive. Weak keys let owners that are no longer referenced drop out,
     * and the whole map is also cleared when the client world changes or on logout.
     */
    private static final Map<LivingEntity, Lookup> ACTIVE =
            new WeakHashMap<>();
    /**
     * Owners whose first-person effect was already drawn this frame, compared by identity; cleared
     * at frame start so every later capture point in the same frame is skipped.
     */
    private static final Map<LivingEntity, Boolean> FIRST_PERSON_DRAWN =
            new IdentityHashMap<>();

    /**
     * World seen by the last beginFrame; a change empties the lookup cache so entries from the
     * previous world are never reused.
     */
    private static World frameWorld;
    /**
     * True only between beginVanillaHandPass and endVanillaHandPass, and only when the local
     * player has a visible effect in first person; every vanilla capture hook checks it first.
     */
    private static boolean vanillaHandTransaction;
    /**
     * Partial ticks saved when the hand pass opens, for capture hooks that are not given any.
     */
    private static float vanillaPartialTicks;

    public SoulRemovalRenderer(EntityRendererManager manager) {
        super(manager);
        // No shadow under the effect entity.
        this.field_76989_e = 0.0F;
    }

    /**
     * Returns the live soul-removal effect owned by a client-side living entity, or null for a
     * null, dead or server-side owner.
     */
    public static SoulRemovalEntity findActive(LivingEntity owner) {
        if (owner == null || owner.field_70170_p == null
                || !owner.field_70170_p.field_72995_K || !owner.func_70089_S()) {
            return null;
        }
        Lookup cached = ACTIVE.get(owner);
        SoulRemovalEntity entity = cached == null ? null : cached.entity.get();
        // A cached entity is reused only while it is still active, in the owner's world and still
        // owned by that owner.
        if (active(entity) && entity.field_70170_p == owner.field_70170_p
                && entity.getOwnerLiving() == owner) {
            return entity;
        }
        long tick = owner.field_70170_p.func_82737_E();
        // A miss is remembered for the current game tick, so an owner without an effect costs at
        // most one area scan per tick; the next tick scans again.
        if (cached != null && cached.tick == tick) {
            return null;
        }
        entity = null;
        // Scans the owner's bounding box grown by 24 blocks on every side and takes the first
        // active effect it owns; if none is found, null is cached as this tick's miss.
        for (SoulRemovalEntity candidate : owner.field_70170_p
                .func_175647_a(SoulRemovalEntity.class,
                        owner.func_174813_aQ().func_186662_g(24.0),
                        candidate -> active(candidate)
                                && candidate.getOwnerLiving() == owner)) {
            entity = candidate;
            break;
        }
        ACTIVE.put(owner, new Lookup(tick, entity));
        return entity;
    }

    /**
     * Active means not removed, alive, configured, in a world, and with the game time still before
     * the end tick; for example, end tick 200 is active at time 199 but not at 200.
     */
    private static boolean active(SoulRemovalEntity entity) {
        return entity != null && !entity.field_70128_L && entity.func_70089_S()
                && entity.isConfigured() && entity.field_70170_p != null
                && entity.field_70170_p.func_82737_E() < entity.getEndTick();
    }

    /**
     * Visible also requires the owner and the target to be alive and in the effect's world, and a
     * player owner not to be fully concealed.
     */
    private static boolean visible(SoulRemovalEntity entity) {
        if (!active(entity)) {
            return false;
        }
        LivingEntity owner = entity.getOwnerLiving();
        LivingEntity target = entity.getTargetLiving();
        return owner != null && owner.func_70089_S() && target != null
                && target.func_70089_S()
                && owner.field_70170_p == entity.field_70170_p
                && target.field_70170_p == entity.field_70170_p
                && (!(owner instanceof PlayerEntity)
                        || !CrowConcealmentClientState.isFullyConcealed(
                                (PlayerEntity)owner));
    }

    @Override
    public void func_225623_a_(SoulRemovalEntity entity, float ownerYaw,
            float partialTicks, MatrixStack matrix,
            IRenderTypeBuffer buffers, int light) {
        // Only queues; drawing happens in renderAfterCharacters. Effects whose owner uses the
        // first-person pass are left to the hand-pass hooks so they are never drawn twice.
        if (visible(entity) && !usesFirstPersonPass(entity.getOwnerLiving())) {
            PENDING.put(entity.func_145782_y(), entity);
        }
    }

    @Override
    public ResourceLocation func_110775_a(SoulRemovalEntity entity) {
        return WHITE;
    }

    @Override
    public boolean func_225626_a_(SoulRemovalEntity entity,
            ClippingHelper frustum, double cameraX, double cameraY,
            double cameraZ) {
        if (!visible(entity) || usesFirstPersonPass(entity.getOwnerLiving())) {
            return false;
        }
        Vector3d camera = new Vector3d(cameraX, cameraY, cameraZ);
        LivingEntity owner = entity.getOwnerLiving();
        LivingEntity target = entity.getTargetLiving();
        // Drawn when the camera is within 80 blocks (6400 squared) of either the owner or the
        // target and the effect's render box is in the frustum; a target 70 blocks away keeps the
        // effect even when the owner is 100 blocks off.
        return (camera.func_72436_e(owner.func_213303_ch()) <= 6400.0D
                || camera.func_72436_e(target.func_213303_ch()) <= 6400.0D)
                && frustum.func_228957_a_(entity.func_184177_bl());
    }

    @SubscribeEvent
    public static void beginFrame(TickEvent.RenderTickEvent event) {
        // Runs once per frame at the start phase, before any entity render queues into PENDING.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        World world = Minecraft.func_71410_x().field_71441_e;
        if (frameWorld != world) {
            ACTIVE.clear();
            frameWorld = world;
        }
        // Drops leftovers so only entities rendered in this frame get drawn, and resets the
        // drawn-once guard and both bridges for the new frame.
        PENDING.clear();
        FIRST_PERSON_DRAWN.clear();
        SoulRemovalHandAnchorBridge.beginFrame();
        SoulRemovalFirstPersonDepthBridge.beginFrame();
        vanillaHandTransaction = false;
    }

    @SubscribeEvent
    public static void onLogout(
            ClientPlayerNetworkEvent.LoggedOutEvent event) {
        // Drops every reference tied to the old connection. The anchor bridge gets the same reset
        // as at frame start, while the depth bridge is fully cleared rather than reset.
        PENDING.clear();
        ACTIVE.clear();
        FIRST_PERSON_DRAWN.clear();
        SoulRemovalHandAnchorBridge.beginFrame();
        frameWorld = null;
        SoulRemovalFirstPersonDepthBridge.clear();
        vanillaHandTransaction = false;
    }

    /**
     * Lowest priority makes this run after the other handlers of the world-last event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void renderAfterCharacters(RenderWorldLastEvent event) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft.field_71441_e == null) {
            return;
        }
        // Decides up front whether the local player's first-person effect is live; that choice
        // selects capturing or releasing the depth bridge at the end.
        boolean firstPerson = usesFirstPersonPass(minecraft.field_71439_g)
                && visible(findActive(minecraft.field_71439_g));
        // With nothing queued and no first-person effect, only the depth resources are released
        // and no buffers are touched.
        if (PENDING.isEmpty() && !firstPerson) {
            releaseFirstPersonDepth(minecraft);
            return;
        }
        Vector3d camera =
                minecraft.field_71460_t.func_215316_n().func_216785_c();
        MatrixStack matrix = event.getMatrixStack();
        IRenderTypeBuffer.Impl buffers =
                minecraft.func_228019_au_().func_228487_b_();
        try {
            for (SoulRemovalEntity entity : PENDING.values()) {
                // Each entry is checked again because the world or its visibility may have changed
                // since it was queued.
                if (entity.field_70170_p != minecraft.field_71441_e
                        || !visible(entity)
                        || usesFirstPersonPass(entity.getOwnerLiving())) {
                    continue;
                }
                LivingEntity owner = entity.getOwnerLiving();
                Vector3d handOrigin = SoulRemovalHandAnchorBridge
                        .current(owner);
                // Uses the anchor published this frame by the player layer or the animated-hand
                // hook; without one, the hand is estimated from body yaw and height.
                if (handOrigin == null) {
                    handOrigin = fallbackLeftHand(owner,
                            event.getPartialTicks());
                }
                Vector3d renderOrigin = interpolate(entity,
                        event.getPartialTicks());
                matrix.func_227860_a_();
                try {
                    // Moves the origin to the effect's interpolated position relative to the
                    // camera; the coordinates function subtracts the same position, so world-space
                    // mesh points land in this local frame.
                    matrix.func_227861_a_(
                            renderOrigin.field_72450_a - camera.field_72450_a,
                            renderOrigin.field_72448_b - camera.field_72448_b,
                            renderOrigin.field_72449_c - camera.field_72449_c);
                    draw(entity, matrix, buffers, handOrigin,
                            event.getPartialTicks(),
                            point -> point.func_178788_d(renderOrigin),
                            false);
                } finally {
                    matrix.func_227865_b_();
                }
            }
            // Flushes the buffered geometry once for all queued effects.
            buffers.func_228461_a_();
        } finally {
            // The queue is emptied even if drawing throws, so a failed frame never redraws stale
            // entries.
            PENDING.clear();
        }
        // Depth is captured after the world pass only while a first-person effect is live;
        // otherwise any held resources are freed.
        if (firstPerson) {
            SoulRemovalFirstPersonDepthBridge.capture(event);
        } else {
            releaseFirstPersonDepth(minecraft);
        }
    }

    /**
     * Frees depth-bridge resources only if it holds any, then binds the main framebuffer again so
     * that later rendering targets it.
     */
    private static void releaseFirstPersonDepth(Minecraft minecraft) {
        if (!SoulRemovalFirstPersonDepthBridge.hasResources()) {
            return;
        }
        SoulRemovalFirstPersonDepthBridge.clear();
        minecraft.func_147110_a().func_147610_a(true);
    }

    /**
     * True only for the local player when it is also the camera entity and is in first-person
     * view, with the GUI shown, not sleeping and not a spectator. In every other case its effect
     * goes through the world queue instead.
     */
    public static boolean usesFirstPersonPass(LivingEntity owner) {
        Minecraft minecraft = Minecraft.func_71410_x();
        return owner != null && owner == minecraft.field_71439_g
                && owner == minecraft.func_175606_aa()
                && minecraft.field_71474_y != null
                && !minecraft.field_71474_y.field_74319_N
                && minecraft.field_71474_y.func_243230_g()
                        == PointOfView.FIRST_PERSON
                && !owner.func_70608_bn()
                && (!(owner instanceof PlayerEntity)
                        || !((PlayerEntity)owner).func_175149_v());
    }

    /**
     * Publishes the left-hand anchor for players that are not drawn through
     * the first-person pass.
     */
    public static final class SoulHeldPlayerLayer
            extends LayerRenderer<AbstractClientPlayerEntity,
                    PlayerModel<AbstractClientPlayerEntity>> {
        public SoulHeldPlayerLayer(
                IEntityRenderer<AbstractClientPlayerEntity,
                        PlayerModel<AbstractClientPlayerEntity>> renderer) {
            super(renderer);
        }

        @Override
        public void func_225628_a_(MatrixStack matrix,
                IRenderTypeBuffer buffers, int light,
                AbstractClientPlayerEntity player, float swing,
                float distance, float partialTicks, float age, float yaw,
                float pitch) {
            // Publishes only for owners of an active effect seen from outside; the first-person
            // path captures the hand itself.
            if (findActive(player) == null
                    || usesFirstPersonPass(player)) {
                return;
            }
            matrix.func_227860_a_();
            try {
                this.func_215332_c().func_225599_a_(
                        HandSide.LEFT, matrix);
                // Shifts from the arm transform's origin toward the hand before the pose is
                // published as this frame's anchor.
                matrix.func_227861_a_(-0.055D, 0.69D, -0.115D);
                SoulRemovalHandAnchorBridge.publish(player, matrix,
                        partialTicks);
            } finally {
                matrix.func_227865_b_();
            }
        }
    }

    /**
     * Hook for animated left-hand matrices. A matrix under the left arm only draws the local
     * player's first-person effect; any other matrix publishes the hand anchor for owners drawn
     * through the world queue.
     */
    public static void atAnimatedLeftHand(LivingEntity owner,
            MatrixStack matrix, IRenderTypeBuffer buffers,
            float partialTicks, boolean descendsFromLeftArm) {
        if (descendsFromLeftArm) {
            if (usesFirstPersonPass(owner)) {
                renderFirstPerson(owner, matrix, buffers, partialTicks);
            }
            return;
        }
        if (usesFirstPersonPass(owner) || findActive(owner) == null) {
            return;
        }
        SoulRemovalHandAnchorBridge.publish(owner, matrix, partialTicks);
    }

    /**
     * Opens the hand-pass window. The capture hooks and finishVanillaHandPass act only while it is
     * open, and endVanillaHandPass closes it.
     */
    public static void beginVanillaHandPass(float partialTicks) {
        Minecraft minecraft = Minecraft.func_71410_x();
        vanillaHandTransaction =
                usesFirstPersonPass(minecraft.field_71439_g)
                        && visible(findActive(minecraft.field_71439_g));
        vanillaPartialTicks = partialTicks;
    }

    public static void endVanillaHandPass() {
        vanillaHandTransaction = false;
    }

    /**
     * Captures inside vanilla's transformed left-arm matrix.
     */
    public static void captureVanillaLeftArm(
            AbstractClientPlayerEntity player, PlayerRenderer renderer,
            MatrixStack matrix, IRenderTypeBuffer buffers) {
        // Skipped when the window is closed, for players other than the local one, or once this
        // frame's effect has been drawn.
        if (!vanillaHandTransaction || player
                != Minecraft.func_71410_x().field_71439_g
                || FIRST_PERSON_DRAWN.containsKey(player)) {
            return;
        }
        matrix.func_227860_a_();
        try {
            renderer.func_217764_d().func_225599_a_(HandSide.LEFT,
                    matrix);
            // The X offset depends on arm width, 0.03125 for the slim skin and 0.0625 otherwise; Y
            // and Z are the same for both.
            matrix.func_227861_a_(
                    "slim".equals(player.func_175154_l()) ? 0.03125D
                            : 0.0625D, 0.52D, -0.03D);
            renderFirstPerson(player, matrix, buffers,
                    vanillaPartialTicks);
        } finally {
            matrix.func_227865_b_();
        }
    }

    /**
     * Captures inside vanilla's held-item matrix.
     */
    public static void captureVanillaLeftItem(LivingEntity player,
            MatrixStack matrix, IRenderTypeBuffer buffers,
            boolean leftHand, ItemCameraTransforms.TransformType transform) {
        // Acts only on the local player's left-hand first-person item transform.
        if (!vanillaHandTransaction || !leftHand
                || player != Minecraft.func_71410_x().field_71439_g
                || transform != ItemCameraTransforms.TransformType
                        .FIRST_PERSON_LEFT_HAND) {
            return;
        }
        renderFirstPerson(player, matrix, buffers, vanillaPartialTicks);
    }

    /**
     * Renders the player's left arm at a fixed pose when nothing was drawn
     * during the vanilla hand pass.
     */
    public static void finishVanillaHandPass(MatrixStack matrix,
            IRenderTypeBuffer buffers, int light) {
        Minecraft minecraft = Minecraft.func_71410_x();
        // Fallback for frames in which no capture hook drew. It is skipped when the window is
        // closed, when there is no player or the player is invisible, or when the effect was
        // already drawn.
        if (!vanillaHandTransaction || minecraft.field_71439_g == null
                || minecraft.field_71439_g.func_82150_aj()
                || FIRST_PERSON_DRAWN.containsKey(minecraft.field_71439_g)) {
            return;
        }
        PlayerRenderer renderer =
                (PlayerRenderer)(Object)minecraft.func_175598_ae()
                        .func_78713_a(minecraft.field_71439_g);
        matrix.func_227860_a_();
        try {
            // A fixed chain of translations and rotations places the left arm in view; the order
            // matters because each rotation turns the axes used by the translations after it.
            matrix.func_227861_a_(-0.52D, -0.40D, -0.80D);
            matrix.func_227863_a_(Vector3f.field_229181_d_
                    .func_229187_a_(-45.0F));
            matrix.func_227861_a_(1.00D, 3.60D, 3.50D);
            matrix.func_227863_a_(Vector3f.field_229183_f_
                    .func_229187_a_(-120.0F));
            matrix.func_227863_a_(Vector3f.field_229179_b_
                    .func_229187_a_(200.0F));
            matrix.func_227863_a_(Vector3f.field_229181_d_
                    .func_229187_a_(135.0F));
            matrix.func_227861_a_(-5.6D, 0.0D, 0.0D);
            renderer.func_229146_b_(matrix, buffers, light,
                    minecraft.field_71439_g);
        } finally {
            matrix.func_227865_b_();
        }
    }

    private static void renderFirstPerson(LivingEntity owner,
            MatrixStack matrix, IRenderTypeBuffer buffers,
            float partialTicks) {
        // At most one first-person draw per owner per frame.
        if (FIRST_PERSON_DRAWN.containsKey(owner)) {
            return;
        }
        SoulRemovalEntity entity = findActive(owner);
        if (!visible(entity)) {
            return;
        }
        // Captures the hand pose from the current first-person matrix; if no frame results,
        // nothing is drawn and nothing is marked.
        SoulRemovalHandAnchorBridge.Frame frame =
                SoulRemovalHandAnchorBridge.capture(matrix,
                        InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON,
                        partialTicks);
        if (frame == null) {
            return;
        }
        // The bridge calls back with a world-space matrix, buffers and camera position, so the
        // mesh is placed as in renderAfterCharacters but anchored at the captured hand origin.
        boolean drawn = SoulRemovalFirstPersonDepthBridge.render(
                partialTicks, buffers, (worldMatrix, worldBuffers, camera) -> {
                    Vector3d origin = interpolate(entity, partialTicks);
                    worldMatrix.func_227860_a_();
                    try {
                        worldMatrix.func_227861_a_(
                                origin.field_72450_a - camera.field_72450_a,
                                origin.field_72448_b - camera.field_72448_b,
                                origin.field_72449_c - camera.field_72449_c);
                        draw(entity, worldMatrix, worldBuffers, frame.origin,
                                partialTicks, point -> point
                                        .func_178788_d(origin),
                                true);
                    } finally {
                        worldMatrix.func_227865_b_();
                    }
                });
        // Marked only when the bridge reports a draw, so a later capture point in the same frame
        // can still try.
        if (drawn) {
            FIRST_PERSON_DRAWN.put(owner, Boolean.TRUE);
        }
    }

    private static void draw(SoulRemovalEntity entity,
            MatrixStack matrix, IRenderTypeBuffer buffers,
            Vector3d handOrigin, float partialTicks,
            SoulRemovalSpiritMesh.Coordinates coordinates,
            boolean firstPerson) {
        LivingEntity target = entity.getTargetLiving();
        if (target == null) {
            return;
        }
        Vector3d targetFeet = interpolate(target, partialTicks);
        // Reduced detail applies only outside first person when the target's feet are more than 32
        // blocks from the camera (1024 squared); for example, 40 blocks gives 1600, so it is
        // reduced.
        boolean reduced = !firstPerson
                && Minecraft.func_71410_x().field_71460_t
                        .func_215316_n().func_216785_c()
                        .func_72436_e(targetFeet) > 1024.0D;
        // The mesh age comes from game time since the effect's start tick, plus partial ticks.
        SoulRemovalSpiritMesh.render(matrix, buffers, targetFeet,
                handOrigin, entity.getTargetWidth(),
                entity.getTargetHeight(),
                SoulRemovalVisualMath.age(
                        entity.field_70170_p.func_82737_E(),
                        entity.getStartTick(), partialTicks),
                entity.getVisualSeed(), coordinates, reduced);
    }

    private static Vector3d fallbackLeftHand(LivingEntity owner,
            float partialTicks) {
        // Interpolated body yaw in degrees, converted to radians.
        float yaw = MathHelper.func_219799_g(partialTicks,
                owner.field_70760_ar, owner.field_70761_aq)
                * 0.017453292F;
        // Forward is (-sin, 0, cos) of the yaw, and right is forward crossed with up; at yaw 0,
        // forward is (0, 0, 1) and right is (-1, 0, 0).
        Vector3d forward = new Vector3d(-MathHelper.func_76126_a(yaw),
                0.0D, MathHelper.func_76134_b(yaw));
        Vector3d right = forward.func_72431_c(
                new Vector3d(0.0D, 1.0D, 0.0D));
        // The estimate sits at 68% of body height, 0.28 forward and 0.34 along the negative right
        // vector; at yaw 0 with height 1.8, that is the position plus (0.34, 1.224, 0.28).
        return interpolate(owner, partialTicks).func_72441_c(0.0D,
                owner.func_213302_cg() * 0.68D, 0.0D)
                .func_178787_e(forward.func_186678_a(0.28D))
                .func_178787_e(right.func_186678_a(-0.34D));
    }

    /**
     * Linear blend from the last-tick position to the current one; partial ticks 0.25 from X 10 to
     * X 14 gives 11.
     */
    private static Vector3d interpolate(Entity entity, float partialTicks) {
        return new Vector3d(MathHelper.func_219803_d(partialTicks,
                entity.field_70142_S, entity.func_226277_ct_()),
                MathHelper.func_219803_d(partialTicks,
                        entity.field_70137_T, entity.func_226278_cu_()),
                MathHelper.func_219803_d(partialTicks,
                        entity.field_70136_U, entity.func_226281_cx_()));
    }

    /**
     * Cached findActive result for one owner: the game tick it was made and a weak reference to
     * the found entity, which is empty for a miss or once the entity is collected.
     */
    private static final class Lookup {
        private final long tick;
        private final WeakReference<SoulRemovalEntity> entity;

        private Lookup(long tick, SoulRemovalEntity entity) {
            this.tick = tick;
            this.entity = new WeakReference<>(entity);
        }
    }
}
