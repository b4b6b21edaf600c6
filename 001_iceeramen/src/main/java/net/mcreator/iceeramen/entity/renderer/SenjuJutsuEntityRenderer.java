/*
 * Draws the wood-arm jutsu entity as a chain of textured wooden boxes running from the owner's
 * hand to the entity's visible end, with a moving sideways wave and an upward arch. Outside
 * callers push recent hand positions into two weak-keyed maps through recordEpicFightHand, one for
 * first person and one for the world view. The renderer uses a record only while it is at most two
 * owner ticks old, and otherwise falls back to a camera-relative offset or a hand center from
 * ChidoriTechniqueSupport. Each frame the path is sampled into segments, and drawSegment, drawQuad
 * and vertex turn each segment into six full-bright quads.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.systems.jutsu.ChidoriTechniqueSupport;
import net.mcreator.iceeramen.systems.jutsu.SenjuJutsuEntities;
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

@OnlyIn(Dist.CLIENT)
public final class SenjuJutsuEntityRenderer {
    private static final ResourceLocation OAK_TEXTURE = new ResourceLocation("minecraft", "textures/block/oak_log.png");
    /**
     * Every segment quad of every arm goes into this single buffer built from the oak log texture.
     */
    private static final RenderType WOOD_RENDER = RenderType.func_228644_e_(OAK_TEXTURE);
    private static final int FULL_LIGHT = 15728880;

    /**
     * Weak keys let an owner's entry disappear once nothing else holds the entity; the map is read
     * and written with no locking.
     */
    private static final Map<LivingEntity, HandAttachment> EPIC_WORLD_HANDS = new WeakHashMap<>();
    private static final Map<LivingEntity, HandAttachment> EPIC_FIRST_PERSON_HANDS = new WeakHashMap<>();

    private SenjuJutsuEntityRenderer() {
    }

    /**
     * Must run during mod setup, or the wood-arm entity type gets no renderer when models are
     * registered.
     */
    public static void register() {
        FMLJavaModLoadingContext.get().getModEventBus().register(new ModelRegisterHandler());
    }

    public static final class ModelRegisterHandler {
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(SenjuJutsuEntities.WOOD_ARM_EXTENSION,
                renderManager -> new WoodArmRenderer(renderManager));
        }
    }

    /**
     * Records the owner's current Epic Fight hand position, tagged with the owner's tick count.
     */
    public static void recordEpicFightHand(LivingEntity owner, Vector3d worldPosition) {
        recordEpicFightHand(owner, worldPosition, false);
    }

    /**
     * Null input and NaN or infinite coordinates are dropped so they never reach the segment math;
     * a newer call for the same owner replaces the older record, stamped with the owner's current
     * tick count.
     */
    public static void recordEpicFightHand(LivingEntity owner, Vector3d worldPosition, boolean firstPerson) {
        if (owner == null || worldPosition == null || !Double.isFinite(worldPosition.field_72450_a)
                || !Double.isFinite(worldPosition.field_72448_b) || !Double.isFinite(worldPosition.field_72449_c))
            return;
        Map<LivingEntity, HandAttachment> attachments = firstPerson ? EPIC_FIRST_PERSON_HANDS : EPIC_WORLD_HANDS;
        attachments.put(owner, new HandAttachment(worldPosition, owner.field_70173_aa));
    }

    public static final class WoodArmAttachmentLayer
            extends LayerRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> {
        public WoodArmAttachmentLayer(PlayerRenderer renderer) {
            super(renderer);
        }

        @Override
        public void func_225628_a_(MatrixStack stack, IRenderTypeBuffer buffers, int packedLight,
                AbstractClientPlayerEntity player, float limbSwing, float limbSwingAmount, float partialTicks,
                float ageInTicks, float netHeadYaw, float headPitch) {
        }
    }

    private static final class WoodArmRenderer extends EntityRenderer<SenjuJutsuEntities.WoodArmExtensionEntity> {
        private WoodArmRenderer(EntityRendererManager manager) {
            super(manager);
            // A shadow size of zero keeps the arm from casting a ground shadow.
            this.field_76989_e = 0.0F;
        }

        @Override
        public void func_225623_a_(SenjuJutsuEntities.WoodArmExtensionEntity entity, float entityYaw, float partialTicks,
                MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
            // While the reveal is effectively zero no wood geometry is built, but the base render
            // still runs.
            if (entity.getReveal(partialTicks) <= 0.0001F) {
                super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffers, FULL_LIGHT);
                return;
            }
            // The render stack sits at the entity's interpolated position, so every vertex below
            // is made relative to this point.
            Vector3d entityPosition = interpolatedPosition(entity, partialTicks);
            Vector3d worldStart = isLocalFirstPersonOwner(entity) ? firstPersonStart(entity, partialTicks)
                    : attachedWorldStart(entity, partialTicks);
            Vector3d worldEnd = entity.getVisibleEnd(partialTicks);
            Vector3d delta = worldEnd.func_178788_d(worldStart);
            double length = delta.func_72433_c();
            // Under 0.015 blocks the direction would be unstable, so no segments are drawn at all.
            if (length > 0.015D) {
                Vector3d direction = delta.func_72432_b();
                // The reference axis becomes X when the arm points nearly straight up or down (|y|
                // > 0.86), because crossing with world up would then give a near-zero vector.
                Vector3d side = safeNormalize(direction.func_72431_c(
                        Math.abs(direction.field_72448_b) > 0.86D ? new Vector3d(1.0D, 0.0D, 0.0D)
                                : new Vector3d(0.0D, 1.0D, 0.0D)),
                        new Vector3d(1.0D, 0.0D, 0.0D));
                Vector3d up = safeNormalize(side.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
                // One segment per 0.72 blocks, from 1 to 24: a 3.0-block arm gives ceil(4.17) = 5
                // segments, and a 20-block arm would need 28 but is clamped to 24.
                int segmentCount = MathHelper.func_76125_a(
                        (int) Math.ceil(length / 0.72D), 1,
                        24);
                float age = entity.getVisualAge(partialTicks);
                float fade = entity.getFade(partialTicks);
                // Fade becomes an alpha byte, e.g. a fade of 0.5 gives round(127.5) = 128.
                int alpha = MathHelper.func_76125_a(Math.round(255.0F * fade), 0, 255);
                IVertexBuilder builder = buffers.getBuffer(WOOD_RENDER);
                // The first segment starts at the hand point, so the chain begins at the hand.
                Vector3d previous = worldStart.func_178788_d(entityPosition);
                for (int index = 0; index < segmentCount; index++) {
                    // t runs from 1/n up to exactly 1, so the last point lies on the visible end.
                    float t = (index + 1.0F) / segmentCount;
                    // sin(t·π) is zero at both ends, so the bend fades out at the hand and the
                    // tip.
                    float envelope = MathHelper.func_76126_a(t * (float) Math.PI);
                    // The low five seed bits give each arm its own offset between 0 and 2.48
                    // radians.
                    float phase = (entity.getVisualSeed() & 31) * 0.08F;
                    // A sine that travels along the arm over time, at most 0.085 blocks to the
                    // side.
                    double bend = MathHelper.func_76126_a(t * 8.5F - age * 0.26F + phase)
                            * 0.085D * envelope;
                    // An arch that peaks mid-arm at about 0.12 blocks and breathes by ±0.035 over
                    // time.
                    double lift = MathHelper.func_76126_a(t * (float) Math.PI)
                            * (0.12D + 0.035D * MathHelper.func_76126_a(age * 0.18F + phase));
                    Vector3d point = worldStart
                            .func_178787_e(delta.func_186678_a(t))
                            .func_178787_e(side.func_186678_a(bend))
                            .func_178787_e(up.func_186678_a(lift))
                            .func_178788_d(entityPosition);
                    // Half-thickness goes from 0.31 near the hand down to 0.15 at the tip.
                    float taper = MathHelper.func_219799_g(t, 0.31F, 0.15F);
                    drawSegment(stack, builder, previous, point, taper, side, up, alpha, index);
                    previous = point;
                }
            }
            // Draws the base part at full light rather than the light value passed in.
            super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffers, FULL_LIGHT);
        }

        @Override
        public ResourceLocation func_110775_a(SenjuJutsuEntities.WoodArmExtensionEntity entity) {
            return OAK_TEXTURE;
        }
    }

    private static void drawSegment(MatrixStack stack, IVertexBuilder builder, Vector3d start, Vector3d end,
            float halfSize, Vector3d preferredSide, Vector3d preferredUp, int alpha, int textureOffset) {
        // A zero-length segment points along +Z instead of giving NaN.
        Vector3d forward = safeNormalize(end.func_178788_d(start), new Vector3d(0.0D, 0.0D, 1.0D));
        // Removes the forward part of the preferred side so that side is exactly perpendicular to
        // this segment.
        Vector3d side = preferredSide.func_178788_d(forward.func_186678_a(preferredSide.func_72430_b(forward)));
        side = safeNormalize(side, new Vector3d(1.0D, 0.0D, 0.0D)).func_186678_a(halfSize);
        // Height is 0.88 of the width, which flattens the box slightly.
        Vector3d up = safeNormalize(forward.func_72431_c(side), preferredUp).func_186678_a(halfSize * 0.88F);

        // s0–s3 and e0–e3 are the four corners of the start and end faces, going around from
        // bottom-left.
        Vector3d s0 = start.func_178788_d(side).func_178788_d(up);
        Vector3d s1 = start.func_178787_e(side).func_178788_d(up);
        Vector3d s2 = start.func_178787_e(side).func_178787_e(up);
        Vector3d s3 = start.func_178788_d(side).func_178787_e(up);
        Vector3d e0 = end.func_178788_d(side).func_178788_d(up);
        Vector3d e1 = end.func_178787_e(side).func_178788_d(up);
        Vector3d e2 = end.func_178787_e(side).func_178787_e(up);
        Vector3d e3 = end.func_178788_d(side).func_178787_e(up);

        // Only the bottom face uses this, tinting odd segments darker to make alternating bands.
        int shade = textureOffset % 2 == 0 ? 255 : 232;
        // Each of the six faces gets its own fixed tint and an outward normal.
        drawQuad(stack, builder, s0, e0, e1, s1, shade, 255, shade, alpha, up.func_186678_a(-1.0D));
        drawQuad(stack, builder, s3, s2, e2, e3, 255, 255, 255, alpha, up);
        drawQuad(stack, builder, s0, s3, e3, e0, 218, 232, 218, alpha, side.func_186678_a(-1.0D));
        drawQuad(stack, builder, s1, e1, e2, s2, 242, 246, 242, alpha, side);
        drawQuad(stack, builder, s0, s1, s2, s3, 210, 224, 210, alpha, forward.func_186678_a(-1.0D));
        drawQuad(stack, builder, e0, e3, e2, e1, 238, 242, 238, alpha, forward);
    }

    private static void drawQuad(MatrixStack stack, IVertexBuilder builder, Vector3d corner0, Vector3d corner1,
            Vector3d corner2, Vector3d corner3, int red, int green, int blue, int alpha, Vector3d normalDirection) {
        // Takes the current top of the stack, so quads follow any transforms applied before
        // rendering.
        MatrixStack.Entry entry = stack.func_227866_c_();
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normal = entry.func_227872_b_();
        Vector3d n = safeNormalize(normalDirection, new Vector3d(0.0D, 1.0D, 0.0D));
        // Each face shows the whole texture, corners mapped to (0,1), (1,1), (1,0), (0,0).
        vertex(builder, matrix, normal, corner0, 0.0F, 1.0F, red, green, blue, alpha, n);
        vertex(builder, matrix, normal, corner1, 1.0F, 1.0F, red, green, blue, alpha, n);
        vertex(builder, matrix, normal, corner2, 1.0F, 0.0F, red, green, blue, alpha, n);
        vertex(builder, matrix, normal, corner3, 0.0F, 0.0F, red, green, blue, alpha, n);
    }

    private static void vertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d point, float u,
            float v, int red, int green, int blue, int alpha, Vector3d n) {
        // Elements are written in the order position, color, UV, overlay, light, normal, then the
        // vertex is ended; this order must match the buffer's vertex format.
        builder.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b, (float) point.field_72449_c)
                .func_225586_a_(red, green, blue, alpha)
                .func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(FULL_LIGHT)
                .func_227887_a_(normal, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c)
                .func_181675_d();
    }

    /**
     * True only when the owner is the local player and the camera is in first person.
     */
    private static boolean isLocalFirstPersonOwner(SenjuJutsuEntities.WoodArmExtensionEntity entity) {
        Minecraft minecraft = Minecraft.func_71410_x();
        LivingEntity owner = entity.getOwnerLiving();
        return minecraft != null && minecraft.field_71439_g != null && minecraft.field_71474_y != null
                && owner == minecraft.field_71439_g && minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
    }

    /**
     * Without a game renderer, camera info or owner, the entity's stored start is used instead.
     */
    private static Vector3d firstPersonStart(SenjuJutsuEntities.WoodArmExtensionEntity entity, float partialTicks) {
        Minecraft minecraft = Minecraft.func_71410_x();
        LivingEntity owner = entity.getOwnerLiving();
        if (minecraft == null || minecraft.field_71460_t == null || minecraft.field_71460_t.func_215316_n() == null
                || owner == null) {
            return entity.getStart();
        }
        // The camera position comes from the active render info, not from the owner's eye
        // position.
        Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
        Vector3d look = safeNormalize(owner.func_70676_i(partialTicks), new Vector3d(0.0D, 0.0D, 1.0D));

        HandAttachment epicHand = EPIC_FIRST_PERSON_HANDS.get(owner);
        if (isFresh(owner, epicHand)) {
            Vector3d animated = epicHand.worldPosition;
            // This is how far the recorded hand lies in front of the camera along the look
            // direction.
            double forward = animated.func_178788_d(camera).func_72430_b(look);
            // A hand closer than 0.32 blocks is pushed forward, e.g. 0.10 in front gets 0.22 of
            // look added.
            if (forward < 0.32D) {
                animated = animated.func_178787_e(look.func_186678_a(0.32D - forward));
            }
            // Only use the recorded hand when it lies within 2.5 blocks of the camera.
            if (animated.func_72436_e(camera) <= 6.25D) {
                return animated;
            }
        }

        // Fall back to a fixed offset in front of the camera, on the owner's main-hand side.
        Vector3d right = safeNormalize(look.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D)), new Vector3d(-1.0D, 0.0D, 0.0D));
        // For a right-handed owner looking toward +Z, right is (−1, 0, 0), so the arm starts 0.30
        // blocks to that side.
        double handSide = owner.func_184591_cq() == HandSide.LEFT ? -1.0D : 1.0D;
        return camera.func_178787_e(look.func_186678_a(0.46D))
                .func_178787_e(right.func_186678_a(0.30D * handSide))
                .func_72441_c(0.0D, -0.28D, 0.0D);
    }

    /**
     * The Epic Fight record wins when it is fresh; otherwise the hand center from
     * ChidoriTechniqueSupport is used.
     */
    private static Vector3d attachedWorldStart(SenjuJutsuEntities.WoodArmExtensionEntity entity, float partialTicks) {
        LivingEntity owner = entity.getOwnerLiving();
        if (owner == null) {
            return entity.getStart();
        }
        HandAttachment epicHand = EPIC_WORLD_HANDS.get(owner);
        if (isFresh(owner, epicHand)) {
            return epicHand.worldPosition;
        }
        return ChidoriTechniqueSupport.getHandCenter(owner, partialTicks);
    }

    private static boolean isFresh(LivingEntity owner, HandAttachment attachment) {
        if (owner == null || attachment == null) {
            return false;
        }
        // A record from tick 100 is fresh on ticks 100 to 102 and stale from tick 103 on; a
        // negative age is also rejected.
        int age = owner.field_70173_aa - attachment.ownerTick;
        return age >= 0 && age <= 2;
    }

    /**
     * Holds one recorded hand position together with the owner tick it was taken on.
     */
    private static final class HandAttachment {
        private final Vector3d worldPosition;
        private final int ownerTick;

        private HandAttachment(Vector3d worldPosition, int ownerTick) {
            this.worldPosition = worldPosition;
            this.ownerTick = ownerTick;
        }
    }

    /**
     * Blends the previous-tick coordinates with the current ones by the partial tick.
     */
    private static Vector3d interpolatedPosition(Entity entity, float partialTicks) {
        return new Vector3d(MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
    }

    /**
     * Vectors with squared length under 1e-7 are replaced by the normalized fallback.
     */
    private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
        return vector == null || vector.func_189985_c() < 1.0E-7D ? fallback.func_72432_b() : vector.func_72432_b();
    }
}
