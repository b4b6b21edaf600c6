/*
 * Draws the chakra rod projectile by rendering its item stack, scaled and turned to point along
 * its flight or along angles it stored when it attached. A nested handler registers RodRenderer
 * for the entity type and hands it the client's item renderer. While the rod is flying, its
 * orientation comes from its motion; while it is attached to an entity, its drawn position is also
 * shifted by an attachment offset.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.systems.weapons.ChakraRodProjectileEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public final class ChakraRodProjectileRenderer {
    private ChakraRodProjectileRenderer() {
    }

    public static final class ModelRegisterHandler {
        @SubscribeEvent
        public void registerModels(ModelRegistryEvent event) {
            // The factory fetches the game's item renderer each time it builds a RodRenderer.
            RenderingRegistry.registerEntityRenderingHandler(ChakraRodProjectileEntity.TYPE,
                    manager -> new RodRenderer(manager, Minecraft.func_71410_x().func_175599_af()));
        }
    }

    private static final class RodRenderer extends EntityRenderer<ChakraRodProjectileEntity> {
        private static final float SCALE = 0.85F;

        private final ItemRenderer itemRenderer;

        private RodRenderer(EntityRendererManager manager, ItemRenderer itemRenderer) {
            super(manager);
            this.itemRenderer = itemRenderer;
        }

        @Override
        public void func_225623_a_(ChakraRodProjectileEntity rod, float entityYaw, float partialTicks,
                MatrixStack stack, IRenderTypeBuffer buffer, int packedLight) {
            float yaw;
            float pitch;
            // A rod attached to an entity or to terrain uses its stored angles instead of its
            // motion.
            if (rod.isAttached() || rod.isTerrainAttached()) {
                yaw = rod.getAttachmentYaw();
                pitch = rod.getAttachmentPitch();
            } else {
                Vector3d motion = rod.func_213322_ci();
                double horizontal = Math.sqrt(motion.field_72450_a * motion.field_72450_a + motion.field_72449_c * motion.field_72449_c);
                // Yaw is atan2(x, z) and pitch is atan2(y, horizontal speed), both in degrees;
                // motion (1, 0, 1) gives yaw 45 and pitch 0. At or below a squared length of
                // 1.0E-6, the entity's own yaw and pitch are used, because near-zero components
                // give no usable direction.
                if (motion.func_189985_c() > 1.0E-6) {
                    yaw = (float)(MathHelper.func_181159_b(motion.field_72450_a, motion.field_72449_c) * 180.0D / Math.PI);
                    pitch = (float)(MathHelper.func_181159_b(motion.field_72448_b, horizontal) * 180.0D / Math.PI);
                } else {
                    yaw = rod.field_70177_z;
                    pitch = rod.field_70125_A;
                }
            }

            stack.func_227860_a_();
            stack.func_227862_a_(SCALE, SCALE, SCALE);
            stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(yaw));
            // The stack turns by yaw about Y, then by 90 minus pitch about X. Pitch 0 therefore
            // tips the item 90 degrees, and pitch 90 leaves it untipped.
            stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(90.0F - pitch));
            itemRenderer.func_229110_a_(
                    rod.getItem(),
                    ItemCameraTransforms.TransformType.GROUND,
                    packedLight,
                    OverlayTexture.field_229196_a_,
                    stack,
                    buffer
            );
            stack.func_227865_b_();
            super.func_225623_a_(rod, entityYaw, partialTicks, stack, buffer, packedLight);
        }

        @Override
        public ResourceLocation func_110775_a(ChakraRodProjectileEntity rod) {
            // Item models draw from the block texture atlas.
            return AtlasTexture.field_110575_b;
        }

        @Override
        public Vector3d func_225627_b_(ChakraRodProjectileEntity rod, float partialTicks) {
            // Only attachment to an entity shifts the rod's drawn position. Terrain-attached and
            // flying rods render at the entity position.
            return rod.isAttached()
                    ? rod.getAttachmentRenderOffset(partialTicks)
                    : Vector3d.field_186680_a;
        }
    }
}
