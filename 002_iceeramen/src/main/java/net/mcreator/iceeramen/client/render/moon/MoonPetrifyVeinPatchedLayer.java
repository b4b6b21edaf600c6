/*
 * Lets the moon-vein overlay follow Epic Fight animations. When an entity is drawn through a
 * patched renderer, this layer stands in for the vanilla MoonPetrifyVeins.Layer. It hands
 * MoonPetrifyVeins.draw a callback that re-renders the entity's animated client model using the
 * pose matrices of the current frame.
 */
package net.mcreator.iceeramen.client.render.moon;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.entity.renderer.MoonPetrifyVeins;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.entity.LivingEntity;

import yesman.epicfight.api.client.model.ClientModel;
import yesman.epicfight.api.client.model.ClientModels;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public final class MoonPetrifyVeinPatchedLayer<E extends LivingEntity, T extends LivingEntityPatch<E>, M extends EntityModel<E>>
        extends PatchedLayer<E, T, M, MoonPetrifyVeins.Layer<E, M>> {

    /**
     * Keyed by the vanilla layer class, so the patched renderer pairs this instance with that
     * layer.
     */
    public static void register(PatchedLivingEntityRenderer renderer) {
        renderer.addPatchedLayer(MoonPetrifyVeins.Layer.class, new MoonPetrifyVeinPatchedLayer<>());
    }

    @Override
    public void renderLayer(T patch, E entity, MoonPetrifyVeins.Layer<E, M> layer, MatrixStack poseStack,
            IRenderTypeBuffer buffer, int light, OpenMatrix4f[] poses, float headYaw, float headPitch,
            float partialTicks) {
        // Without the patch, its poses or the entity there is no armature to draw on, so the layer
        // is skipped.
        if (patch == null || poses == null || entity == null) {
            return;
        }

        ClientModel model = (ClientModel) (Object) patch.getEntityModel(ClientModels.LOGICAL_CLIENT);
        if (model == null) {
            return;
        }

        // 0.0F asks for no white flash, while the hurt tint still follows the entity, matching its
        // body.
        int overlay = LivingRenderer.func_229117_c_(entity, 0.0F);
        MoonPetrifyVeins.draw(entity, partialTicks, buffer, light,
                (builder, lightLevel, r, g, b, a) ->
                        model.drawAnimatedModel(poseStack, builder, lightLevel, r, g, b, a, overlay, poses));
    }
}
