/*
 * Renders academy clone entities on the client as player bodies that borrow their owner's skin and
 * arm width. The static helpers look the owner up by the clone's owner UUID in the loaded client
 * world. When no owner is found they fall back to the library's UUID-based default skin, or to the
 * stock default skin when no owner is set. The inner renderer picks one of two player models per
 * frame from that result, sets crouch and arm poses from the clone's state, and draws armor,
 * mode-texture and held-item layers on top. The handler registers the renderer factory for the
 * clone entity type during model registration.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.AcademyCloneEntity;
import net.mcreator.iceeramen.systems.jutsu.AcademyJutsuEntities;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Client-only renderer that draws academy clones as players wearing
 * their owner's skin.
 */
@OnlyIn(Dist.CLIENT)
public final class AcademyCloneRenderer {

    private AcademyCloneRenderer() {}

    /** Resolve the clone's owner in the client world; null when unknown or not loaded. */
    @Nullable
    static net.minecraft.client.entity.player.AbstractClientPlayerEntity owner(AcademyCloneEntity clone) {
        java.util.UUID id = clone.getOwnerId();
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.func_71410_x();
        // Any missing link (no owner id, no client instance, no loaded world) yields null, so
        // callers fall back to default skins instead of failing.
        if (id == null || minecraft == null || minecraft.field_71441_e == null) return null;
        net.minecraft.entity.player.PlayerEntity player = minecraft.field_71441_e.func_217371_b(id);
        // A player that is found but is not a client player entity is treated the same as an
        // absent one.
        return player instanceof net.minecraft.client.entity.player.AbstractClientPlayerEntity ? (net.minecraft.client.entity.player.AbstractClientPlayerEntity) player : null;
    }

    static net.minecraft.util.ResourceLocation skin(AcademyCloneEntity clone) {
        net.minecraft.client.entity.player.AbstractClientPlayerEntity owner = owner(clone);
        // A loaded owner supplies its own current skin texture.
        if (owner != null) return owner.func_110306_p();
        java.util.UUID id = clone.getOwnerId();
        // Without a loaded owner the default skin is picked from the UUID, so clones of the same
        // owner share one default; with no UUID the single stock default is used.
        return id == null ? net.minecraft.client.resources.DefaultPlayerSkin.func_177335_a()
                : net.minecraft.client.resources.DefaultPlayerSkin.func_177334_a(id);
    }

    @SuppressWarnings("deprecation")
    static boolean slim(AcademyCloneEntity clone) {
        net.minecraft.client.entity.player.AbstractClientPlayerEntity owner = owner(clone);
        // The owner's skin type is compared with the literal "slim"; any other value, including
        // null, selects the default arm width.
        if (owner != null) return "slim".equals(owner.func_175154_l());
        java.util.UUID id = clone.getOwnerId();
        // A clone with no owner id is never slim; otherwise the UUID-derived default skin type
        // decides, which matches the fallback texture chosen in skin.
        return id != null && "slim".equals(net.minecraft.client.resources.DefaultPlayerSkin.func_177332_b(id));
    }

    /**
     * Plain player body with the owner's skin, switching between the
     * default and slim arm models per clone.
     */
    private static final class ClonePlayerRenderer extends net.minecraft.client.renderer.entity.LivingRenderer<AcademyCloneEntity, net.minecraft.client.renderer.entity.model.PlayerModel<AcademyCloneEntity>> {

        /**
         * Both models are built once per renderer and reused every frame; the boolean argument
         * selects slim arms.
         */
        private final net.minecraft.client.renderer.entity.model.PlayerModel<AcademyCloneEntity> defaultModel =
                new net.minecraft.client.renderer.entity.model.PlayerModel<>(0.0F, false);
        private final net.minecraft.client.renderer.entity.model.PlayerModel<AcademyCloneEntity> slimModel =
                new net.minecraft.client.renderer.entity.model.PlayerModel<>(0.0F, true);

        private ClonePlayerRenderer(net.minecraft.client.renderer.entity.EntityRendererManager renderManager) {
            // The model passed here only sets the initial value of the shared model field; render
            // swaps in defaultModel or slimModel per clone and restores the earlier value
            // afterward, and 0.5 is the shadow radius.
            super(renderManager, new net.minecraft.client.renderer.entity.model.PlayerModel<>(0.0F, false), 0.5F);
            // Layers draw in the order they are added: armor, then the mode texture, then held
            // items; the vanilla layers read the model through this renderer, so they follow the
            // per-frame swap.
            this.func_177094_a(new CloneArmorLayer(this));
            this.func_177094_a(new net.mcreator.iceeramen.client.render.mode.AcademyCloneModeTextureLayer(this));
            this.func_177094_a(new net.minecraft.client.renderer.entity.layers.HeldItemLayer<>(this));
        }

        @Override
        public void func_225623_a_(AcademyCloneEntity clone, float entityYaw, float partialTicks,
                MatrixStack matrixStack,
                net.minecraft.client.renderer.IRenderTypeBuffer buffer, int packedLight) {
            // Every clone this renderer draws shares the model field, so the old value is saved
            // here and put back in the finally block; without that, the last clone's model would
            // stay set for the next caller.
            net.minecraft.client.renderer.entity.model.PlayerModel<AcademyCloneEntity> previous = this.field_77045_g;
            net.minecraft.client.renderer.entity.model.PlayerModel<AcademyCloneEntity> model =
                    AcademyCloneRenderer.slim(clone) ? this.slimModel : this.defaultModel;
            this.field_77045_g = model;
            // Poses are copied onto the chosen model each frame because the two models hold
            // separate state; the crouch flag comes from the clone.
            model.field_228270_o_ = clone.func_213453_ef();
            // The right arm follows the main hand and the left arm the off hand: an empty stack
            // gives EMPTY, and anything else gives ITEM.
            model.field_187076_m = clone.func_184614_ca().func_190926_b()
                    ? net.minecraft.client.renderer.entity.model.BipedModel.ArmPose.EMPTY
                    : net.minecraft.client.renderer.entity.model.BipedModel.ArmPose.ITEM;
            model.field_187075_l = clone.func_184592_cb().func_190926_b()
                    ? net.minecraft.client.renderer.entity.model.BipedModel.ArmPose.EMPTY
                    : net.minecraft.client.renderer.entity.model.BipedModel.ArmPose.ITEM;
            try {
                super.func_225623_a_(clone, entityYaw, partialTicks, matrixStack, buffer, packedLight);
            } finally {
                this.field_77045_g = previous;
            }
        }

        @Override
        public net.minecraft.util.ResourceLocation func_110775_a(AcademyCloneEntity clone) {
            // The texture is resolved on every call, so a clone switches between the real and the
            // default skin as its owner becomes loaded or unloaded in the client world.
            return AcademyCloneRenderer.skin(clone);
        }

        @Override
        protected boolean func_177070_b(AcademyCloneEntity clone) {
            // Genjutsu doubles and masked clones never show a name tag.
            return !clone.isGenjutsuDouble()
                    && !net.mcreator.iceeramen.systems.identity.AnbuIdentityService.isMasked(clone)
                    && super.func_177070_b(clone);
        }

        @Override
        protected void func_225620_a_(AcademyCloneEntity clone,
                MatrixStack matrixStack, float partialTickTime) {
            // The scale multiplies onto whatever the parent callback set up; at 0.9375 a
            // 1.8-block-tall player body comes out about 1.69 blocks tall.
            super.func_225620_a_(clone, matrixStack, partialTickTime);
            // Clones render at .9375 of natural player size.
            matrixStack.func_227862_a_(0.9375F, 0.9375F, 0.9375F);
        }
    }

    /** Vanilla player armor layer wired to the custom body. */
    public static final class CloneArmorLayer
            extends net.minecraft.client.renderer.entity.layers.BipedArmorLayer<AcademyCloneEntity, net.minecraft.client.renderer.entity.model.PlayerModel<AcademyCloneEntity>, net.minecraft.client.renderer.entity.model.BipedModel<AcademyCloneEntity>> {

        /**
         * Leggings use the 0.5-inflated model and the other armor slots use the 1.0-inflated one.
         */
        private CloneArmorLayer(ClonePlayerRenderer renderer) {
            super(renderer,
                    new net.minecraft.client.renderer.entity.model.BipedModel<>(0.5F),
                    new net.minecraft.client.renderer.entity.model.BipedModel<>(1.0F));
        }
    }

    public static class ModelRegisterHandler {

        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            // Runs during model registration; because the method is not static, an instance of
            // this handler has to be registered on the event bus for it to fire.
            RenderingRegistry.registerEntityRenderingHandler(
                    AcademyJutsuEntities.ACADEMY_CLONE,
                    manager -> new ClonePlayerRenderer(manager));
        }
    }
}
