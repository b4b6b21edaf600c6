/*
 * Draws the signed shinobi scroll item on a player's back as an extra layer of the player model,
 * but only while VillageMissionCarriedScrollVisual reports it active. The render hook first checks
 * shouldRender and then applies the pose of the model part field_78115_e to the stack.
 * renderAtTorso then adds a fixed offset, two rotations and a flipped scale before passing the
 * item to ShinobiKeepsakeItemRenderer. shouldRender and renderAtTorso are public and static, so
 * they can be called without a layer instance.
 */
package net.mcreator.iceeramen.client.render.villagemissions;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.item.ShinobiKeepsakeItemRenderer;
import net.mcreator.iceeramen.systems.items.ShinobiKeepsakeItems;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionCarriedScrollVisual;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class VillageMissionCarriedScrollLayer extends LayerRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>>
{
    /**
     * This scale is used with negated Y and Z in the scale call, so the item shrinks to 0.48 and
     * is flipped on two axes.
     */
    private static final float BACK_SCALE = 0.48F;
    private static final double BACK_Y = 0.34D;
    private static final double BACK_Z = 0.27D;
    public VillageMissionCarriedScrollLayer(IEntityRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> renderer)
    {
        super(renderer);
    }
    @Override
    public void func_225628_a_(MatrixStack matrixStack,
                                IRenderTypeBuffer buffer,
                                int packedLight,
                                AbstractClientPlayerEntity player,
                                float limbSwing,
                                float limbSwingAmount,
                                float partialTicks,
                                float ageInTicks,
                                float netHeadYaw,
                                float headPitch)
    {
        if (!shouldRender(player))
        {
            return;
        }
        matrixStack.func_227860_a_();
        // Applies the current pose of the model part to the stack, so the scroll follows that part
        // as the model animates.
        this.func_215332_c().field_78115_e.func_228307_a_(matrixStack);
        renderAtTorso(matrixStack, buffer, packedLight);
        matrixStack.func_227865_b_();
    }
    public static boolean shouldRender(AbstractClientPlayerEntity player)
    {
        // A null player returns false before any method is called on it. Both player flag calls
        // and VillageMissionCarriedScrollVisual.isActive must pass.
        return player != null && !player.func_175149_v() && !player.func_82150_aj() && VillageMissionCarriedScrollVisual.isActive(player);
    }
    public static void renderAtTorso(MatrixStack matrixStack,
                                      IRenderTypeBuffer buffer,
                                      int packedLight)
    {
        Item scrollItem = ShinobiKeepsakeItems.SIGNED_SHINOBI_SCROLL;
        // When the item field is null, nothing is drawn, and the return happens before any stack
        // change.
        if (scrollItem == null)
        {
            return;
        }
        matrixStack.func_227860_a_();
        // The steps apply in order, so the final translate is measured in the scaled, flipped
        // frame. Its (-0.5, -0.55, -0.62) becomes (-0.24, 0.264, 0.2976) in the frame left by the
        // rotations.
        matrixStack.func_227861_a_(0.0D, BACK_Y, BACK_Z);
        matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180.0F));
        matrixStack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(90.0F));
        matrixStack.func_227862_a_(BACK_SCALE, -BACK_SCALE, -BACK_SCALE);
        matrixStack.func_227861_a_(-0.5D, -0.55D, -0.62D);
        // A fresh ItemStack is built on every call and drawn with TransformType.NONE, so its
        // placement comes only from the transforms above.
        ShinobiKeepsakeItemRenderer.INSTANCE.func_239207_a_(new ItemStack(scrollItem),
                ItemCameraTransforms.TransformType.NONE,
                matrixStack,
                buffer,
                packedLight,
                OverlayTexture.field_229196_a_);
        matrixStack.func_227865_b_();
    }
}
