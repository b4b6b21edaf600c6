/*
 * Draws a translucent, scrolling ice-textured copy of a held blade over the normal item render
 * while the bearer has the "ice_blade" status active. renderAfterHeldItem runs the checks in
 * shouldRender and fetches the item's baked model. It applies the same hand camera transform,
 * enlarges the model slightly, and re-emits every quad into an ice-texture buffer. The quads pass
 * through IceUvVertexBuilder, which forces a white tint with a fixed alpha. It also rewrites each
 * atlas UV into the quad sprite's own 0 to 1 range plus a time-based scroll offset, so the ice
 * texture slides across the blade's shape.
 */
package net.mcreator.iceeramen.client.render.ice;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.List;
import java.util.Random;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.block.BlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.model.BakedQuad;
import net.minecraft.client.renderer.model.IBakedModel;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.item.SwordItem;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.ForgeHooksClient;

@OnlyIn(Dist.CLIENT)
public final class IceBladeWeaponOverlayRenderer {
    /**
     * A whole standalone texture, so the UVs sent to it must be local 0 to 1 coordinates rather
     * than atlas coordinates; IceUvVertexBuilder does that remapping.
     */
    private static final ResourceLocation ICE_TEXTURE =
            new ResourceLocation("minecraft", "textures/block/ice.png");

    /**
     * Items that are not SwordItem but still count as blades; isBlade matches them by registry
     * name.
     */
    private static final ResourceLocation DEATH_SCYTHE_ITEM_ID =
            new ResourceLocation("iceeramen", "death_scythe");

    private static final ResourceLocation TWO_SIDED_SCYTHE_ITEM_ID =
            new ResourceLocation("iceeramen", "two_sided_scythe");

    /**
     * Alpha out of 255 written for every vertex, so the overlay is roughly one third opaque and
     * the real item shows through.
     */
    private static final int OVERLAY_ALPHA = 82;

    /**
     * Slightly above 1 so the overlay sits just outside the item surface instead of sharing its
     * depth.
     */
    private static final float SURFACE_SCALE = 1.0125F;

    /**
     * Texture-space scroll per game tick; the V rate is negative and larger, so the ice drifts
     * mostly along V in the opposite direction.
     */
    private static final float U_SCROLL_PER_TICK = 0.006F;

    private static final float V_SCROLL_PER_TICK = -0.014F;

    private IceBladeWeaponOverlayRenderer() {
    }

    /**
     * Called after the held item is drawn, with the same arguments. It draws nothing if the checks
     * fail, if either render argument is null, or if the item renderer or model is unavailable.
     */
    public static void renderAfterHeldItem(
            LivingEntity entity,
            ItemStack stack,
            ItemCameraTransforms.TransformType transformType,
            boolean leftHand,
            MatrixStack matrixStack,
            IRenderTypeBuffer buffer,
            int packedLight
    ) {
        if (!shouldRender(entity, stack, transformType) || matrixStack == null || buffer == null) {
            return;
        }

        Minecraft minecraft = Minecraft.func_71410_x();

        if (minecraft == null || minecraft.func_175599_af() == null) {
            return;
        }

        ItemRenderer itemRenderer = minecraft.func_175599_af();

        IBakedModel model =
                itemRenderer.func_184393_a(stack, entity.field_70170_p, entity);

        if (model == null) {
            return;
        }

        // This push is paired with the pop in the finally block, so the caller's matrix stack is
        // restored even if rendering throws.
        matrixStack.func_227860_a_();

        try {
            // The returned model is used from here on, because the camera-transform hook can hand
            // back a different model as well as change the matrix.
            model = ForgeHooksClient.handleCameraTransforms(
                    matrixStack,
                    model,
                    transformType,
                    leftHand
            );

            matrixStack.func_227862_a_(
                    SURFACE_SCALE,
                    SURFACE_SCALE,
                    SURFACE_SCALE
            );

            // After the scale above, vertices are shifted by -0.5 first and then scaled, so the
            // 1.0125 enlargement grows the model about its centre, not its corner.
            matrixStack.func_227861_a_(-0.5D, -0.5D, -0.5D);

            // Game time plus partial tick gives a smooth value between ticks. For example, time
            // 150.0 gives U offset wrap01(0.9) = 0.9 and V offset wrap01(-2.1) = 0.9.
            double animationTime =
                    (double) entity.field_70170_p.func_82737_E()
                            + minecraft.func_184121_ak();

            IceUvVertexBuilder wrappedBuilder = new IceUvVertexBuilder(
                    buffer.getBuffer(RenderType.func_228644_e_(ICE_TEXTURE)),
                    wrap01(animationTime * U_SCROLL_PER_TICK),
                    wrap01(animationTime * V_SCROLL_PER_TICK)
            );

            renderModel(
                    model,
                    matrixStack,
                    wrappedBuilder,
                    packedLight
            );

        } finally {
            matrixStack.func_227865_b_();
        }
    }

    /**
     * Returns false at the first failing check, in this order: bearer type, entity state, blade
     * stack, hand transform, that the stack is the entity's own held instance, and last the status
     * lookup.
     */
    static boolean shouldRender(
            LivingEntity entity,
            ItemStack stack,
            ItemCameraTransforms.TransformType transformType
    ) {
        if (!isSupportedBladeBearer(entity)) {
            return false;
        }

        if (entity.field_70170_p == null
                || !entity.func_70089_S()
                || entity.func_175149_v()
                || entity.func_82150_aj()) {
            return false;
        }

        if (stack == null
                || stack.func_190926_b()
                || !isBlade(stack)) {
            return false;
        }

        if (!isHandTransform(transformType)) {
            return false;
        }

        if (!isActuallyHeld(entity, stack)) {
            return false;
        }

        return StatusController.isActive(
                entity,
                "ice_blade"
        );
    }

    /**
     * Only client-side players and ShinobiNpcEntity.CustomEntity get the overlay; every other
     * living entity is rejected.
     */
    private static boolean isSupportedBladeBearer(LivingEntity entity) {
        return entity instanceof AbstractClientPlayerEntity
                || entity instanceof ShinobiNpcEntity.CustomEntity;
    }

    /**
     * Any SwordItem qualifies. Otherwise the registry name must equal one of the two scythe ids,
     * and a null name matches neither.
     */
    private static boolean isBlade(ItemStack stack) {
        if (stack.func_77973_b() instanceof SwordItem) {
            return true;
        }

        ResourceLocation itemId =
                stack.func_77973_b().getRegistryName();

        return DEATH_SCYTHE_ITEM_ID.equals(itemId)
                || TWO_SIDED_SCYTHE_ITEM_ID.equals(itemId);
    }

    /**
     * Limits drawing to first- and third-person hand rendering, so ground, GUI, frame and head
     * renders of the same stack get no overlay.
     */
    private static boolean isHandTransform(
            ItemCameraTransforms.TransformType transformType
    ) {
        return transformType
                == ItemCameraTransforms.TransformType.FIRST_PERSON_RIGHT_HAND

                || transformType
                == ItemCameraTransforms.TransformType.FIRST_PERSON_LEFT_HAND

                || transformType
                == ItemCameraTransforms.TransformType.THIRD_PERSON_RIGHT_HAND

                || transformType
                == ItemCameraTransforms.TransformType.THIRD_PERSON_LEFT_HAND;
    }

    /**
     * This is an identity comparison, not item equality. A copy of the held stack, such as one
     * drawn elsewhere, fails even when it holds the same item.
     */
    private static boolean isActuallyHeld(
            LivingEntity entity,
            ItemStack rendered
    ) {
        return rendered == entity.func_184614_ca()
                || rendered == entity.func_184592_cb();
    }

    /**
     * Keeps only the fractional part in [0, 1), including for negatives: -2.1 becomes -2.1 - (-3)
     * = 0.9.
     */
    private static float wrap01(double value) {
        return (float) (value - Math.floor(value));
    }

    /**
     * Renders the six per-face quad lists and then the list with no face. The seed is reset to 42
     * before each request, so models that pick quads at random give the same result every frame.
     */
    private static void renderModel(
            IBakedModel model,
            MatrixStack matrixStack,
            IceUvVertexBuilder builder,
            int packedLight
    ) {
        Random random = new Random();

        for (Direction direction : Direction.values()) {
            random.setSeed(42L);

            renderQuads(
                    model.func_200117_a(
                            (BlockState) null,
                            direction,
                            random
                    ),
                    matrixStack,
                    builder,
                    packedLight
            );
        }

        random.setSeed(42L);

        renderQuads(
                model.func_200117_a(
                        (BlockState) null,
                        (Direction) null,
                        random
                ),
                matrixStack,
                builder,
                packedLight
        );
    }

    private static void renderQuads(
            List<BakedQuad> quads,
            MatrixStack matrixStack,
            IceUvVertexBuilder builder,
            int packedLight
    ) {
        // Null or empty lists are skipped, so faces without quads cost nothing.
        if (quads == null || quads.isEmpty()) {
            return;
        }

        for (BakedQuad quad : quads) {
            if (quad == null) {
                continue;
            }

            // Must be set before each quad is added, because the builder converts that quad's
            // atlas UVs using this sprite's bounds.
            builder.setSourceSprite(quad.func_187508_a());

            // The white colour factors have no effect on the output, since the builder replaces
            // every vertex colour.
            builder.func_227889_a_(
                    matrixStack.func_227866_c_(),
                    quad,
                    1.0F,
                    1.0F,
                    1.0F,
                    packedLight,
                    OverlayTexture.field_229196_a_
            );
        }
    }

    /**
     * Wraps the ice-texture buffer and passes position, overlay, light, normal and vertex end
     * through unchanged, while replacing colour and texture coordinates. It carries the current
     * quad's sprite as mutable state and is created fresh for each render call.
     */
    private static final class IceUvVertexBuilder
            implements IVertexBuilder {

        private final IVertexBuilder delegate;

        private final float uOffset;

        private final float vOffset;

        private TextureAtlasSprite sourceSprite;

        private IceUvVertexBuilder(
                IVertexBuilder delegate,
                float uOffset,
                float vOffset
        ) {
            this.delegate = delegate;

            this.uOffset = uOffset;

            this.vOffset = vOffset;
        }

        private void setSourceSprite(
                TextureAtlasSprite sourceSprite
        ) {
            this.sourceSprite = sourceSprite;
        }

        @Override
        public IVertexBuilder func_225582_a_(
                double x,
                double y,
                double z
        ) {
            delegate.func_225582_a_(x, y, z);

            return this;
        }

        @Override
        public IVertexBuilder func_225586_a_(
                int red,
                int green,
                int blue,
                int alpha
        ) {
            // The incoming colour is ignored so model tint and shading cannot darken the ice;
            // every vertex becomes white at OVERLAY_ALPHA.
            delegate.func_225586_a_(
                    255,
                    255,
                    255,
                    OVERLAY_ALPHA
            );

            return this;
        }

        @Override
        public IVertexBuilder func_225583_a_(
                float u,
                float v
        ) {
            // Maps atlas UVs into the sprite's local range. For example, a sprite spanning U 0.25
            // to 0.5 with incoming u 0.375 gives localU 0.125 / 0.25 = 0.5, then the scroll offset
            // is added.
            TextureAtlasSprite source = sourceSprite;

            // Without a sprite the atlas UV is only shifted, which still scrolls but does not
            // stretch the ice across the quad.
            if (source == null) {
                delegate.func_225583_a_(
                        u + uOffset,
                        v + vOffset
                );

                return this;
            }

            float width =
                    source.func_94212_f()
                            - source.func_94209_e();

            float height =
                    source.func_94210_h()
                            - source.func_94206_g();

            // A zero-width or zero-height sprite would divide by zero, so the local coordinate
            // falls back to 0.
            float localU =
                    width == 0.0F
                            ? 0.0F
                            : (
                            u
                                    - source.func_94209_e()
                    ) / width;

            float localV =
                    height == 0.0F
                            ? 0.0F
                            : (
                            v
                                    - source.func_94206_g()
                    ) / height;

            delegate.func_225583_a_(
                    localU + uOffset,
                    localV + vOffset
            );

            return this;
        }

        @Override
        public IVertexBuilder func_225585_a_(
                int u,
                int v
        ) {
            delegate.func_225585_a_(u, v);

            return this;
        }

        @Override
        public IVertexBuilder func_225587_b_(
                int u,
                int v
        ) {
            delegate.func_225587_b_(u, v);

            return this;
        }

        @Override
        public IVertexBuilder func_225584_a_(
                float x,
                float y,
                float z
        ) {
            delegate.func_225584_a_(x, y, z);

            return this;
        }

        @Override
        public void func_181675_d() {
            delegate.func_181675_d();
        }
    }
}
