/*
 * Draws crow clone entities as player-shaped figures, and registers that renderer when models are
 * registered on the client. For each draw call the renderer picks a slim-arm or default-arm model
 * and uses the skin from CrowCloneVisualResolver, falling back to a fixed texture when there is
 * none. It stacks held-item, on-body weapon, armor and mode layers on top. A clone that
 * AnbuIdentityService reports as masked never shows its name label.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.mode.CrowCloneModeArmorLayer;
import net.mcreator.iceeramen.client.render.mode.CrowCloneModeTextureLayer;
import net.mcreator.iceeramen.client.render.mode.CrowCloneOnBodyWeaponLayer;
import net.mcreator.iceeramen.client.render.mode.CrowCloneVisualResolver;
import net.mcreator.iceeramen.entity.CrowCloneEntity;
import net.mcreator.iceeramen.systems.identity.AnbuIdentityService;
import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuEntities;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.BipedArmorLayer;
import net.minecraft.client.renderer.entity.layers.HeldItemLayer;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public final class CrowCloneRenderer {
    /**
     * Used whenever CrowCloneVisualResolver returns no owner skin, so the clone still renders with
     * a texture.
     */
    private static final ResourceLocation FALLBACK_TEXTURE = new ResourceLocation(
            "iceeramen",
            "textures/entity/shinobi_imported/narutoshippuden.png"
    );

    private CrowCloneRenderer() {
    }

    /**
     * Maps the CROW_CLONE entity type to a new CrowClonePlayerRenderer, and does nothing else.
     */
    public static class ModelRegisterHandler {
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(UchihaJutsuEntities.CROW_CLONE, CrowClonePlayerRenderer::new);
        }
    }

    private static final class CrowClonePlayerRenderer extends LivingRenderer<CrowCloneEntity, PlayerModel<CrowCloneEntity>> {
        /**
         * Two prebuilt models, one with default arms and one with slim arms; render swaps between
         * them so each clone gets the arm width of its resolved skin without building models per
         * frame.
         */
        private final PlayerModel<CrowCloneEntity> defaultModel = new PlayerModel<>(0.0F, false);
        private final PlayerModel<CrowCloneEntity> slimModel = new PlayerModel<>(0.0F, true);

        private CrowClonePlayerRenderer(EntityRendererManager renderManager) {
            // The model passed here is only a starting value; render replaces it before drawing
            // and restores it afterwards. 0.42 is the shadow radius.
            super(renderManager, new PlayerModel<>(0.0F, false), 0.42F);
            // Layers draw in the order added, so the mode texture and mode armor layers paint over
            // held items, on-body weapons and equipment armor.
            this.func_177094_a(new HeldItemLayer<>(this));
            this.func_177094_a(new CrowCloneOnBodyWeaponLayer(this));
            this.func_177094_a(new CrowCloneEquipmentArmorLayer(this));
            this.func_177094_a(new CrowCloneModeTextureLayer(this));
            this.func_177094_a(new CrowCloneModeArmorLayer(this));
        }

        @Override
        public void func_225623_a_(
                CrowCloneEntity clone,
                float entityYaw,
                float partialTicks,
                MatrixStack matrixStack,
                IRenderTypeBuffer buffer,
                int packedLight
        ) {
            // The parent render and the layers read this model field, so it is swapped for this
            // call only; the finally block restores it even if rendering throws, so the next
            // entity is not affected by this clone's arm choice.
            PlayerModel<CrowCloneEntity> previous = this.field_77045_g;
            this.field_77045_g = CrowCloneVisualResolver.hasSmallArms(clone) ? this.slimModel : this.defaultModel;
            try {
                super.func_225623_a_(clone, entityYaw, partialTicks, matrixStack, buffer, packedLight);
            } finally {
                this.field_77045_g = previous;
            }
        }

        @Override
        public ResourceLocation func_110775_a(CrowCloneEntity clone) {
            ResourceLocation skin = CrowCloneVisualResolver.getOwnerSkin(clone);
            if (skin != null) {
                return skin;
            }
            return FALLBACK_TEXTURE;
        }

        @Override
        protected boolean func_177070_b(CrowCloneEntity clone) {
            // Hides the name label while the clone is masked; otherwise the usual name visibility
            // rules apply.
            return !AnbuIdentityService.isMasked(clone) && super.func_177070_b(clone);
        }

        @Override
        protected void func_225620_a_(CrowCloneEntity clone, MatrixStack matrixStack, float partialTickTime) {
            super.func_225620_a_(clone, matrixStack, partialTickTime);
            // After the parent's own transforms, shrinks the clone to 15/16 of model size on every
            // axis.
            matrixStack.func_227862_a_(0.9375F, 0.9375F, 0.9375F);
        }
    }

    /**
     * The first model, inflated by 0.5, is used for leggings and the second, inflated by 1.0, for
     * the other armor pieces, so the shells sit just outside the body and apart from each other.
     */
    public static final class CrowCloneEquipmentArmorLayer extends BipedArmorLayer<CrowCloneEntity, PlayerModel<CrowCloneEntity>, BipedModel<CrowCloneEntity>> {
        private CrowCloneEquipmentArmorLayer(CrowClonePlayerRenderer renderer) {
            super(renderer, new BipedModel<>(0.5F), new BipedModel<>(1.0F));
        }
    }
}
