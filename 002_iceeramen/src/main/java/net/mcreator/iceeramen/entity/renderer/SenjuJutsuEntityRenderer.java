/*
 * Draws the Wood Arm extension entity as up to six procedural branches of lit box segments that
 * start at the owner's hand. The start of each arm is chosen in this order: a hand position passed
 * to recordEpicFightHand within the last two owner ticks, then a camera-relative estimate for the
 * local first-person owner, or the Chidori hand centre for anyone else. register puts
 * ModelRegisterHandler on the mod event bus, and that handler binds WoodArmRenderer to the entity
 * type. Each frame then runs through func_225623_a_, drawSegment, drawQuad and vertex. The two
 * weak maps of recorded hands are static state: recordEpicFightHand writes them and rendering
 * reads them.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.client.render.CrowConcealmentClientState;
import net.mcreator.iceeramen.systems.jutsu.ChidoriTechniqueSupport;
import net.mcreator.iceeramen.systems.jutsu.SenjuJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.WoodArmBranchGeometry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.entity.PlayerRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.HandSide;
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

/**
 * Client-only renderers for the Senju jutsu entities. The Wood Arm's tapered branches are
 * generated directly as fully lit wood quads.
 */
@OnlyIn(Dist.CLIENT)
public final class SenjuJutsuEntityRenderer {
    private static final ResourceLocation YAMATO_WOOD_TEXTURE =
            new ResourceLocation("iceeramen", "textures/effects/yamato_stylized_wood.png");
    /**
     * Built once from the wood texture; every vertex of the stem and the branches is written into
     * this render type's buffer.
     */
    private static final RenderType WOOD_RENDER = RenderType.func_228644_e_(YAMATO_WOOD_TEXTURE);
    /**
     * Packed lightmap value with block light and sky light both at 240. It is used for every
     * vertex and for the base render call, so the wood ignores world lighting.
     */
    private static final int FULL_LIGHT = 0x00F000F0;
    /**
     * A stem longer than this is not drawn, so a hand position far from the arm's start never
     * produces a long bar.
     */
    private static final double MAX_COSMETIC_HAND_STEM_LENGTH = 1.25D;
    /**
     * Third-person hand positions keyed weakly by owner, so an entry goes away once the owner is
     * no longer referenced elsewhere. Each value holds the latest position and the owner tick at
     * which it was recorded.
     */
    private static final Map<LivingEntity, HandAttachment> EPIC_WORLD_HANDS = new WeakHashMap<>();
    /**
     * First-person counterpart of EPIC_WORLD_HANDS. Only firstPersonStart reads it.
     */
    private static final Map<LivingEntity, HandAttachment> EPIC_FIRST_PERSON_HANDS = new WeakHashMap<>();

    private SenjuJutsuEntityRenderer() {
    }

    /** Invisible layer. Wood geometry is submitted only by WoodArmRenderer. */
    public static final class WoodArmAttachmentLayer extends LayerRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> {
        public WoodArmAttachmentLayer(final PlayerRenderer renderer) {
            super(renderer);
        }

        /**
         * Empty body: the layer adds no vertices for any player state.
         */
        @Override
        public void func_225628_a_(final MatrixStack stack, final IRenderTypeBuffer buffers,
                                   final int packedLight, final AbstractClientPlayerEntity player,
                                   final float limbSwing, final float limbSwingAmount,
                                   final float partialTicks, final float ageInTicks,
                                   final float netHeadYaw, final float headPitch) {
        }
    }

    /**
     * Records a world-space hand position reported by Epic Fight for the third-person view.
     */
    public static void recordEpicFightHand(final LivingEntity owner, final Vector3d worldPosition) {
        // Writes to the third-person map.
        recordEpicFightHand(owner, worldPosition, false);
    }

    /**
     * Records a hand position reported by Epic Fight. First-person and third-person positions
     * are kept apart so one view never uses the other's pose.
     */
    public static void recordEpicFightHand(final LivingEntity owner, final Vector3d worldPosition,
                                           final boolean firstPerson) {
        // Rejects a null owner, a null position, or any NaN or infinite coordinate. A bad report
        // returns early and leaves the previous entry for that owner untouched.
        if (owner == null || worldPosition == null
                || !Double.isFinite(worldPosition.field_72450_a)
                || !Double.isFinite(worldPosition.field_72448_b)
                || !Double.isFinite(worldPosition.field_72449_c)) {
            return;
        }
        final java.util.Map<LivingEntity, HandAttachment> attachments =
                firstPerson ? EPIC_FIRST_PERSON_HANDS : EPIC_WORLD_HANDS;
        // The owner's current tick count is stored with the position so isFresh can drop the entry
        // once the owner is more than two ticks older. A later report for the same owner replaces
        // the earlier one.
        attachments.put(owner, new HandAttachment(worldPosition, owner.field_70173_aa));
    }

    public static void register() {
        // Subscribes a new handler to the mod event bus, so registerModels runs when
        // ModelRegistryEvent fires.
        FMLJavaModLoadingContext.get().getModEventBus().register(new ModelRegisterHandler());
    }

    public static final class ModelRegisterHandler {
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            // Each render manager that asks for this entity type gets a new WoodArmRenderer.
            RenderingRegistry.registerEntityRenderingHandler(SenjuJutsuEntities.WOOD_ARM_EXTENSION,
                    manager -> new WoodArmRenderer(manager));
        }
    }

    private static final class WoodArmRenderer extends EntityRenderer<SenjuJutsuEntities.WoodArmExtensionEntity> {
        private WoodArmRenderer(EntityRendererManager manager) {
            super(manager);
            // Shadow size zero: the arm casts no ground shadow.
            this.field_76989_e = 0.0F;
        }

        @Override
        public void func_225623_a_(SenjuJutsuEntities.WoodArmExtensionEntity entity, float entityYaw,
                                   float partialTicks, MatrixStack stack, IRenderTypeBuffer buffers,
                                   int packedLight) {
            // A concealed owner hides the whole arm, including the base render.
            if (isOwnerFullyConcealed(entity)) {
                return;
            }
            final float reveal = entity.getReveal(partialTicks);
            // At a reveal of 0.0001 or less nothing of the arm is drawn, but the base render still
            // runs with full light.
            if (reveal <= 0.0001F) {
                super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffers, FULL_LIGHT);
                return;
            }
            // The stack is already translated to the entity's rendered origin, so every world
            // point below has this interpolated position subtracted before it is drawn.
            final Vector3d entityPosition = interpolatedPosition(entity, partialTicks);
            // The local first-person owner gets a camera-relative start; everyone else
            // is attached to the world-space hand.
            final Vector3d cosmeticHandStart = isLocalFirstPersonOwner(entity)
                    ? firstPersonStart(entity, partialTicks)
                    : attachedWorldStart(entity, partialTicks);
            // Every branch path starts at this entity-held start. The cosmetic hand start is used
            // only for the short stem.
            final Vector3d authoritativeStart = entity.getStart();
            final Vector3d worldEnd = entity.getRenderEnd(partialTicks);
            final boolean wrapping = entity.isWrappingTarget();
            final Vector3d wrapCenter = entity.getRenderWrapCenter(partialTicks);
            final float wrapProgress = entity.getWrapProgress(partialTicks);
            final Vector3d delta = worldEnd.func_178788_d(authoritativeStart);
            // Takes the larger of the start-to-end and start-to-wrap-centre distances. A wrap
            // whose end lies 0.01 from the start but whose centre lies 2 blocks away still counts
            // as length 2 and is drawn.
            final double length = Math.max(delta.func_72433_c(), wrapCenter.func_72438_d(authoritativeStart));
            final int activeMask = entity.getActiveBranchMask();
            // Below 0.015 blocks, or with no branch bits set, only the base render runs.
            if (length > 0.015D && activeMask != 0) {
                // When the end almost coincides with the start, this can come out as a zero
                // vector. The safeNormalize fallbacks below then supply side and up.
                final Vector3d forward = delta.func_72432_b();
                // Crosses forward with world up, except when forward lies within about 30 degrees
                // of vertical (|y| > 0.86). There the X axis is used instead, so the cross product
                // never becomes tiny.
                final Vector3d side = safeNormalize(forward.func_72431_c(Math.abs(forward.field_72448_b) > 0.86D
                        ? new Vector3d(1.0D, 0.0D, 0.0D) : new Vector3d(0.0D, 1.0D, 0.0D)),
                        new Vector3d(1.0D, 0.0D, 0.0D));
                // Completes a rough frame. drawSegment only treats side and up as preferred axes
                // and re-squares them for each segment.
                final Vector3d up = safeNormalize(side.func_72431_c(forward),
                        new Vector3d(0.0D, 1.0D, 0.0D));
                // About one segment per 0.62 blocks of revealed length, clamped to 1..48. For
                // example, length 5 at reveal 0.5 gives ceil(4.03) = 5 segments.
                int segmentCount = MathHelper.func_76125_a((int) Math.ceil(length * reveal / 0.62D), 1, 48);
                if (wrapping) {
                    // Wrapping paths curve around the target and need more segments.
                    segmentCount = Math.max(24, segmentCount);
                }
                final float age = entity.getVisualAge(partialTicks);
                final float fade = entity.getFade(partialTicks);
                // Maps fade to 0..255, clamped so a fade outside 0..1 cannot overflow. A fade of
                // 0.5 gives round(127.5) = 128.
                final int alpha = MathHelper.func_76125_a(Math.round(255.0F * fade), 0, 255);

                // The buffer is fetched once and shared by the stem and all branches.
                final IVertexBuilder builder = buffers.getBuffer(WOOD_RENDER);
                // Short cosmetic stem from the rendered hand to the authoritative start.
                final Vector3d handStem = authoritativeStart.func_178788_d(cosmeticHandStart);
                final double handStemLength = handStem.func_72433_c();
                // The stem is drawn only when the gap lies between 0.015 and
                // MAX_COSMETIC_HAND_STEM_LENGTH. Its fixed texture offset 97 is odd, so its bottom
                // face gets shade 232.
                if (handStemLength > 0.015D
                        && handStemLength <= MAX_COSMETIC_HAND_STEM_LENGTH) {
                    drawSegment(stack, builder,
                            cosmeticHandStart.func_178788_d(entityPosition),
                            authoritativeStart.func_178788_d(entityPosition),
                            0.13F, side, up, alpha, 97);
                }

                for (int branch = 0; branch < 6; branch++) {
                    // Branch indices 0..5 are tested against the mask by WoodArmBranchGeometry;
                    // cleared bits are skipped.
                    if (!WoodArmBranchGeometry.isBranchActive(activeMask, branch)) {
                        continue;
                    }
                    // Every branch begins at the same entity-relative start, so all branches fan
                    // out from one point.
                    Vector3d previous = authoritativeStart.func_178788_d(entityPosition);
                    // The pulse swings between 0.92 and 1.0. The 1.71-radian phase step per branch
                    // keeps the branches from throbbing in step.
                    final float branchPulse = 0.96F + 0.04F * MathHelper.func_76126_a(age * 0.18F + branch * 1.71F);
                    for (int i = 0; i < segmentCount; i++) {
                        // Runs from reveal/segmentCount up to reveal. With reveal 0.5 and 5
                        // segments, the points fall at 0.1, 0.2 … 0.5 of the path and the rest
                        // stays unbuilt.
                        final double local = reveal * (i + 1.0D) / segmentCount;
                        final Vector3d point = wrapping
                                ? WoodArmBranchGeometry.wrapPoint(authoritativeStart, worldEnd, wrapCenter,
                                        entity.getVisualSeed(), branch, local, wrapProgress)
                                .func_178788_d(entityPosition)
                                : WoodArmBranchGeometry.point(authoritativeStart, worldEnd,
                                        entity.getVisualSeed(), branch, local).func_178788_d(entityPosition);
                        // Half-thickness narrows linearly from 0.170 at the base to 0.075 at local
                        // 1, then is scaled by the pulse. At local 0.5 it is 0.1225 before the
                        // pulse.
                        final float taper = MathHelper.func_219799_g((float) local, 0.170F, 0.075F) * branchPulse;
                        // The parity of branch*53+i alternates the bottom-face shade from one
                        // segment to the next.
                        drawSegment(stack, builder, previous, point, taper, side, up,
                                alpha, branch * 53 + i);
                        // Each segment starts where the last one ended, so the branch forms one
                        // continuous chain.
                        previous = point;
                    }
                }
            }

            super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffers, FULL_LIGHT);
        }

        @Override
        public ResourceLocation func_110775_a(SenjuJutsuEntities.WoodArmExtensionEntity entity) {
            // The same wood texture the branch quads use.
            return YAMATO_WOOD_TEXTURE;
        }
    }

    /**
     * Emits a closed six-faced box from start to end, with half-width halfSize and half-height
     * 0.88 × halfSize. Faces get fixed grey tints instead of lighting: bottom 255 or 232 by
     * textureOffset parity, top 255, sides 220 and 244, start cap 214, end cap 240.
     */
    private static void drawSegment(final MatrixStack stack, final IVertexBuilder builder,
                                    final Vector3d start, final Vector3d end, final float halfSize,
                                    final Vector3d preferredSide, final Vector3d preferredUp,
                                    final int alpha, final int textureOffset) {
        final Vector3d forward = safeNormalize(end.func_178788_d(start), new Vector3d(0.0D, 0.0D, 1.0D));
        // Removes the part of preferredSide that lies along the segment, so side is perpendicular
        // to forward even where the branch curves away from the arm's overall direction.
        Vector3d side = preferredSide.func_178788_d(forward.func_186678_a(preferredSide.func_72430_b(forward)));
        side = safeNormalize(side, new Vector3d(1.0D, 0.0D, 0.0D)).func_186678_a(halfSize);
        // forward × side gives an up axis perpendicular to both. If that is degenerate,
        // preferredUp is used.
        Vector3d up = safeNormalize(forward.func_72431_c(side), preferredUp).func_186678_a(halfSize * 0.88F);

        // s0..s3 and e0..e3 walk the same corner order (−side−up, +side−up, +side+up, −side+up) at
        // each end, so matching indices join the side faces.
        final Vector3d s0 = start.func_178788_d(side).func_178788_d(up);
        final Vector3d s1 = start.func_178787_e(side).func_178788_d(up);
        final Vector3d s2 = start.func_178787_e(side).func_178787_e(up);
        final Vector3d s3 = start.func_178788_d(side).func_178787_e(up);
        final Vector3d e0 = end.func_178788_d(side).func_178788_d(up);
        final Vector3d e1 = end.func_178787_e(side).func_178788_d(up);
        final Vector3d e2 = end.func_178787_e(side).func_178787_e(up);
        final Vector3d e3 = end.func_178788_d(side).func_178787_e(up);
        final int shade = textureOffset % 2 == 0 ? 255 : 232;
        drawQuad(stack, builder, s0, e0, e1, s1, shade, shade, shade, alpha, up.func_186678_a(-1.0D));
        drawQuad(stack, builder, s2, e2, e3, s3, 255, 255, 255, alpha, up);
        drawQuad(stack, builder, s3, e3, e0, s0, 220, 220, 220, alpha, side.func_186678_a(-1.0D));
        drawQuad(stack, builder, s1, e1, e2, s2, 244, 244, 244, alpha, side);
        drawQuad(stack, builder, s0, s1, s2, s3, 214, 214, 214, alpha, forward.func_186678_a(-1.0D));
        drawQuad(stack, builder, e0, e3, e2, e1, 240, 240, 240, alpha, forward);
    }

    private static void drawQuad(final MatrixStack stack, final IVertexBuilder builder,
                                 final Vector3d p0, final Vector3d p1, final Vector3d p2,
                                 final Vector3d p3, final int red, final int green, final int blue,
                                 final int alpha, final Vector3d normalDirection) {
        // Uses the pose currently on top of the stack for both positions and normals.
        final MatrixStack.Entry entry = stack.func_227866_c_();
        final Matrix4f matrix = entry.func_227870_a_();
        final Matrix3f normal = entry.func_227872_b_();
        final Vector3d n = safeNormalize(normalDirection, new Vector3d(0.0D, 1.0D, 0.0D));
        // The texture is stretched once across each quad: p0 (0,1), p1 (1,1), p2 (1,0), p3 (0,0).
        vertex(builder, matrix, normal, p0, 0.0F, 1.0F, red, green, blue, alpha, n);
        vertex(builder, matrix, normal, p1, 1.0F, 1.0F, red, green, blue, alpha, n);
        vertex(builder, matrix, normal, p2, 1.0F, 0.0F, red, green, blue, alpha, n);
        vertex(builder, matrix, normal, p3, 0.0F, 0.0F, red, green, blue, alpha, n);
    }

    private static void vertex(final IVertexBuilder builder, final Matrix4f matrix,
                               final Matrix3f normal, final Vector3d point, final float u,
                               final float v, final int red, final int green, final int blue,
                               final int alpha, final Vector3d n) {
        // Elements are written in the entity vertex element order: transformed position, colour,
        // UV, no-overlay, full light, normal transformed by the normal matrix, then the vertex is
        // ended.
        builder.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b,
                        (float) point.field_72449_c)
                .func_225586_a_(red, green, blue, alpha)
                .func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(FULL_LIGHT)
                .func_227887_a_(normal, (float) n.field_72450_a,
                        (float) n.field_72448_b, (float) n.field_72449_c)
                .func_181675_d();
    }

    private static boolean isLocalFirstPersonOwner(
            final SenjuJutsuEntities.WoodArmExtensionEntity entity) {
        final Minecraft minecraft = Minecraft.func_71410_x();
        final LivingEntity owner = entity.getOwnerLiving();
        // True only when the owner is this client's player and the camera is in first person. Any
        // missing client field gives false.
        return minecraft != null && minecraft.field_71439_g != null
                && minecraft.field_71474_y != null && owner == minecraft.field_71439_g
                && minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
    }

    /**
     * The arm is hidden while its owning player is fully concealed, except for Wood Clone
     * retaliation.
     */
    private static boolean isOwnerFullyConcealed(
            final SenjuJutsuEntities.WoodArmExtensionEntity entity) {
        // Null-safe for both entity and owner. Arms spawned as Wood Clone retaliation stay visible
        // even while the owner is concealed.
        final LivingEntity owner = entity == null ? null : entity.getOwnerLiving();
        return owner instanceof PlayerEntity
                && CrowConcealmentClientState.isFullyConcealed((PlayerEntity) owner)
                && !entity.isWoodCloneRetaliation();
    }

    private static Vector3d firstPersonStart(
            final SenjuJutsuEntities.WoodArmExtensionEntity entity, final float partialTicks) {
        final Minecraft minecraft = Minecraft.func_71410_x();
        final LivingEntity owner = entity.getOwnerLiving();
        // Without a game renderer, camera or owner, this falls back to the entity's own start.
        if (minecraft == null || minecraft.field_71460_t == null
                || minecraft.field_71460_t.func_215316_n() == null || owner == null) {
            return entity.getStart();
        }
        final Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
        final Vector3d look = safeNormalize(owner.func_70676_i(partialTicks),
                new Vector3d(0.0D, 0.0D, 1.0D));
        // A fresh first-person hand takes precedence over the fixed offset below.
        final HandAttachment epicHand = EPIC_FIRST_PERSON_HANDS.get(owner);
        if (isFresh(owner, epicHand)) {
            Vector3d animated = epicHand.worldPosition;
            // Distance of the hand ahead of the camera along the look direction. A hand only 0.1
            // ahead is pushed 0.22 further forward so it sits at least 0.32 ahead.
            final double forward = animated.func_178788_d(camera).func_72430_b(look);
            if (forward < 0.32D) {
                animated = animated.func_178787_e(look.func_186678_a(0.32D - forward));
            }
            // The adjusted hand is accepted only within 2.5 blocks of the camera (6.25 squared).
            // Otherwise the fixed offset is used.
            if (animated.func_72436_e(camera) <= 6.25D) {
                return animated;
            }
        }
        // Look crossed with world up gives the camera's right. The −X fallback covers looking
        // straight up or down.
        final Vector3d right = safeNormalize(look.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D)),
                new Vector3d(-1.0D, 0.0D, 0.0D));
        final double handSide = owner.func_184591_cq() == HandSide.LEFT ? -1.0D : 1.0D;
        // Fixed estimate: 0.46 ahead, 0.30 toward the primary hand's side, and 0.28 down from the
        // camera.
        return camera.func_178787_e(look.func_186678_a(0.46D))
                .func_178787_e(right.func_186678_a(0.30D * handSide))
                .func_72441_c(0.0D, -0.28D, 0.0D);
    }

    private static Vector3d attachedWorldStart(final SenjuJutsuEntities.WoodArmExtensionEntity entity,
                                               final float partialTicks) {
        final LivingEntity owner = entity.getOwnerLiving();
        if (owner == null) {
            return entity.getStart();
        }
        // A fresh third-person hand wins. Otherwise the Chidori hand centre is interpolated for
        // this frame.
        final HandAttachment epicHand = EPIC_WORLD_HANDS.get(owner);
        if (isFresh(owner, epicHand)) {
            return epicHand.worldPosition;
        }
        return ChidoriTechniqueSupport.getHandCenter(owner, partialTicks);
    }

    private static boolean isFresh(final LivingEntity owner, final HandAttachment attachment) {
        if (owner == null || attachment == null) {
            return false;
        }
        // Fresh means recorded in the owner's current tick or up to two ticks earlier. A negative
        // age counts as stale.
        final int age = owner.field_70173_aa - attachment.ownerTick;
        return age >= 0 && age <= 2;
    }

    /**
     * Immutable pair of a recorded position and the owner tick when it was recorded.
     */
    private static final class HandAttachment {
        private final Vector3d worldPosition;
        private final int ownerTick;

        private HandAttachment(final Vector3d worldPosition, final int ownerTick) {
            this.worldPosition = worldPosition;
            this.ownerTick = ownerTick;
        }
    }

    private static Vector3d interpolatedPosition(final Entity entity, final float partialTicks) {
        // Blends the last-tick and current coordinates by partialTicks, matching where the base
        // renderer places the entity this frame.
        return new Vector3d(
                MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
    }

    private static Vector3d safeNormalize(final Vector3d vector, final Vector3d fallback) {
        // Returns the normalized fallback for null or near-zero vectors (squared length below
        // 1e-7, roughly length 3.2e-4).
        return vector == null || vector.func_189985_c() < 1.0E-7D ? fallback.func_72432_b() : vector.func_72432_b();
    }
}
