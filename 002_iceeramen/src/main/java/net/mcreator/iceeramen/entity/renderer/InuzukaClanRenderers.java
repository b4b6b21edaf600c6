/*
 * Binds renderers for two Inuzuka clan entities when the model registry event fires: the ninken
 * gets a renderer that draws nothing, and the beast-human clone is drawn as a player model. The
 * clone's skin and arm width come from its owner, looked up among the client world's players by
 * the clone's owner UUID. If the owner is not loaded, they fall back to the default skin for that
 * UUID, or to the generic default when there is no UUID. For each frame, the clone renderer swaps
 * in a slim or regular model and restores the previous model afterwards.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.client.render.mode.InuzukaBeastCloneModeTextureLayer;
import net.mcreator.iceeramen.entity.InuzukaBeastCloneEntity;
import net.mcreator.iceeramen.systems.identity.AnbuIdentityService;
import net.mcreator.iceeramen.systems.jutsu.AkamaruNinkenEntity;
import net.mcreator.iceeramen.systems.jutsu.InuzukaClanEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.BipedArmorLayer;
import net.minecraft.client.renderer.entity.layers.HeldItemLayer;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public final class InuzukaClanRenderers {
    private InuzukaClanRenderers() {
    }

    /**
     * The handler is an instance method, so an instance of this class must be registered on an
     * event bus before either renderer is bound.
     */
    public static class ModelRegisterHandler {
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(InuzukaClanEntities.AKAMARU_NINKEN,
                    manager -> new HiddenBodyRenderer(manager));
            RenderingRegistry.registerEntityRenderingHandler(InuzukaClanEntities.BEAST_HUMAN_CLONE,
                    manager -> new ClonePlayerRenderer(manager));
        }
    }

    /**
     * Draws nothing for the ninken body and casts no shadow.
     */
    private static final class HiddenBodyRenderer extends EntityRenderer<AkamaruNinkenEntity> {
        /**
         * The ninken gets no visible body and no shadow, so only its layers and logic elsewhere
         * make it perceivable.
         */
        private HiddenBodyRenderer(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0.0F;
        }

        @Override
        public void func_225623_a_(AkamaruNinkenEntity entity, float yaw, float partial, MatrixStack stack,
                                   IRenderTypeBuffer buffers, int light) {
        }

        @Override
        public ResourceLocation func_110775_a(AkamaruNinkenEntity entity) {
            // Nothing is drawn, so this texture is only what callers asking for the entity texture
            // receive.
            return AkamaruPupRenderer.RED_TEXTURE;
        }
    }

    /**
     * Finds the clone's owner among the client world's players, or null if it is not loaded.
     */
    @Nullable
    static AbstractClientPlayerEntity owner(InuzukaBeastCloneEntity clone) {
        UUID id = clone.getOwnerId();
        Minecraft minecraft = Minecraft.func_71410_x();
        // Returns null when the clone has no owner id, when there is no client instance, or when
        // no client world is loaded yet.
        if (id == null || minecraft == null || minecraft.field_71441_e == null) return null;
        PlayerEntity player = minecraft.field_71441_e.func_217371_b(id);
        // A player that is found but is not a client player entity also gives null, which sends
        // callers to the UUID-based fallbacks.
        return player instanceof AbstractClientPlayerEntity ? (AbstractClientPlayerEntity) player : null;
    }

    /**
     * Resolves the skin in three steps: the loaded owner's own skin, then the default skin picked
     * from the owner UUID, then the generic default when the UUID is null.
     */
    static ResourceLocation skin(InuzukaBeastCloneEntity clone) {
        AbstractClientPlayerEntity owner = owner(clone);
        if (owner != null) return owner.func_110306_p();
        UUID id = clone.getOwnerId();
        return id == null ? DefaultPlayerSkin.func_177335_a() : DefaultPlayerSkin.func_177334_a(id);
    }

    /**
     * Follows the same fallback order as skin(), comparing the model name with "slim"; with no
     * owner id the result is false, which means regular-width arms.
     */
    static boolean slim(InuzukaBeastCloneEntity clone) {
        AbstractClientPlayerEntity owner = owner(clone);
        if (owner != null) return "slim".equals(owner.func_175154_l());
        UUID id = clone.getOwnerId();
        return id != null && "slim".equals(DefaultPlayerSkin.func_177332_b(id));
    }

    /**
     * The model passed to the parent constructor is a third instance that is only current between
     * frames; every render swaps in one of the two fields below.
     */
    private static final class ClonePlayerRenderer
            extends LivingRenderer<InuzukaBeastCloneEntity, PlayerModel<InuzukaBeastCloneEntity>> {
        /**
         * These are built once per renderer and reused every frame; the boolean argument selects
         * slim arms.
         */
        private final PlayerModel<InuzukaBeastCloneEntity> defaultModel = new PlayerModel<>(0.0F, false);
        private final PlayerModel<InuzukaBeastCloneEntity> slimModel = new PlayerModel<>(0.0F, true);

        private ClonePlayerRenderer(EntityRendererManager renderManager) {
            super(renderManager, new PlayerModel<>(0.0F, false), 0.5F);
            // Layers are added in this order, so armor is drawn before the mode texture and the
            // held item.
            func_177094_a(new CloneArmorLayer(this));
            func_177094_a(new InuzukaBeastCloneModeTextureLayer(this));
            func_177094_a(new HeldItemLayer(this));
        }

        @Override
        public void func_225623_a_(InuzukaBeastCloneEntity clone, float entityYaw, float partialTicks,
                                   MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight) {
            // Use the model matching the owner's skin type for this frame, then restore the previous one
            PlayerModel<InuzukaBeastCloneEntity> previous = this.field_77045_g;
            // The model is re-chosen on every frame, so a clone whose owner loads or unloads
            // switches arm width on the next frame.
            PlayerModel<InuzukaBeastCloneEntity> model = slim(clone) ? this.slimModel : this.defaultModel;
            this.field_77045_g = model;
            model.field_228270_o_ = clone.func_213453_ef(); // crouch pose
            // Each arm pose is EMPTY when that hand's stack is empty and ITEM otherwise; the off
            // hand on the next statement follows the same rule.
            model.field_187076_m = clone.func_184614_ca().func_190926_b()
                    ? BipedModel.ArmPose.EMPTY : BipedModel.ArmPose.ITEM;
            model.field_187075_l = clone.func_184592_cb().func_190926_b()
                    ? BipedModel.ArmPose.EMPTY : BipedModel.ArmPose.ITEM;
            try {
                super.func_225623_a_(clone, entityYaw, partialTicks, matrixStack, buffer, packedLight);
            } finally {
                // Runs even if the parent render throws, so the renderer never keeps a per-frame
                // model between calls.
                this.field_77045_g = previous;
            }
        }

        @Override
        public ResourceLocation func_110775_a(InuzukaBeastCloneEntity clone) {
            return skin(clone);
        }

        @Override
        protected boolean func_177070_b(InuzukaBeastCloneEntity clone) {
            // A masked clone never shows a name tag; otherwise the parent's usual name-tag rule
            // decides.
            return !AnbuIdentityService.isMasked(clone) && super.func_177070_b(clone);
        }

        @Override
        protected void func_225620_a_(InuzukaBeastCloneEntity clone, MatrixStack matrixStack, float partialTickTime) {
            // The parent's transform is applied first and the uniform scale is stacked on top of
            // it.
            super.func_225620_a_(clone, matrixStack, partialTickTime);
            // Player-sized scale (15/16)
            matrixStack.func_227862_a_(0.9375F, 0.9375F, 0.9375F);
        }
    }

    private static final class CloneArmorLayer extends BipedArmorLayer<InuzukaBeastCloneEntity,
                PlayerModel<InuzukaBeastCloneEntity>, BipedModel<InuzukaBeastCloneEntity>> {
        private CloneArmorLayer(ClonePlayerRenderer renderer) {
            // The inner armor model is inflated by 0.5 and the outer by 1.0, so the two armor
            // shells sit at different distances around the body.
            super(renderer, new BipedModel<>(0.5F), new BipedModel<>(1.0F));
        }
    }
}
