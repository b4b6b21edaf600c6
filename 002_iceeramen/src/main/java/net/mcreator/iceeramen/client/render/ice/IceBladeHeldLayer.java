/*
 * Draws the registered ice_sword item in the player's primary hand whenever the player has an
 * active "ice_blade" status. As a player model layer it starts from the model's arm pivot, adds
 * fixed rotations and an offset mirrored by side, and draws with the third-person transforms. For
 * first person, a lowest-priority hand render handler rebuilds the equip and swing motion itself
 * and draws with the first-person transforms. Both paths use shouldRender for gating and
 * renderBlade, which builds a fresh visual stack and renders it for the chosen side.
 */
package net.mcreator.iceeramen.client.render.ice;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.jutsu.JutsuFirstPersonRenderBridge;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Renders the ice blade in the player's primary hand while the ice blade status is active: in third person as a
 * layer attached to the arm pivot of the player model, and in first person through the hand render event.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class IceBladeHeldLayer
    extends LayerRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>>
{
    private static final int FULL_LIGHT = 0x00F000F0;
    /**
     * When no item is registered under this id, both shouldRender and createVisualStack treat the
     * blade as absent.
     */
    private static final ResourceLocation ICE_BLADE_ITEM_ID = new ResourceLocation("iceeramen", "ice_sword");

    public IceBladeHeldLayer(IEntityRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> renderer)
    {
        super(renderer);
    }

    @Override
    public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
        AbstractClientPlayerEntity player, float limbSwing, float limbSwingAmount, float partialTicks,
        float ageInTicks, float netHeadYaw, float headPitch)
    {
        if (!shouldRender(player))
        {
            return;
        }

        // The side chooses the arm pivot, the mirrored grip offset and the left- or right-hand
        // transform below.
        HandSide side = player.func_184591_cq();
        matrixStack.func_227860_a_();
        ((PlayerModel<?>)func_215332_c()).func_225599_a_(side, matrixStack);

        // Turn the blade forward from the arm pivot and offset it into the grip.
        matrixStack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(-90.0F));
        matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180.0F));
        // The offset of 1/16 block is flipped in sign for the left hand so the grip mirrors
        // between arms.
        matrixStack.func_227861_a_(side == HandSide.LEFT ? -0.0625D : 0.0625D, 0.125D, -0.625D);

        // For packed light values up to full light, the max always yields FULL_LIGHT, so the blade
        // renders fully bright.
        renderBlade(player, side, ItemCameraTransforms.TransformType.THIRD_PERSON_RIGHT_HAND,
            ItemCameraTransforms.TransformType.THIRD_PERSON_LEFT_HAND, matrixStack, buffer,
            Math.max(packedLight, FULL_LIGHT));
        matrixStack.func_227865_b_();
    }

    public static boolean shouldRender(AbstractClientPlayerEntity player)
    {
        // Requires a non-null player that passes the three entity checks, a registered blade item,
        // and an active "ice_blade" status.
        return player != null && player.func_70089_S() && !player.func_175149_v() && !player.func_82150_aj()
            && ForgeRegistries.ITEMS.getValue(ICE_BLADE_ITEM_ID) != null
            && StatusController.isActive(player, "ice_blade");
    }

    public static ItemStack createVisualStack()
    {
        Item item = ForgeRegistries.ITEMS.getValue(ICE_BLADE_ITEM_ID);
        // A new stack is built on every call; an unregistered item yields the empty stack, which
        // renderBlade skips.
        return item == null ? ItemStack.field_190927_a : new ItemStack(item);
    }

    private static void renderBlade(LivingEntity entity, HandSide side,
        ItemCameraTransforms.TransformType rightTransform, ItemCameraTransforms.TransformType leftTransform,
        MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight)
    {
        ItemStack blade = createVisualStack();
        if (blade.func_190926_b())
        {
            return;
        }

        // The same side flag both picks the transform type and is passed to the renderer as the
        // left-hand flag.
        boolean left = side == HandSide.LEFT;
        Minecraft.func_71410_x().func_175597_ag().func_228397_a_(entity, blade,
            left ? leftTransform : rightTransform, left, matrixStack, buffer, packedLight);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderHand(RenderHandEvent event)
    {
        // Only the main-hand event draws the blade, and nothing is drawn here while the bridge
        // reports its patched first-person path as active.
        if (event.getHand() != Hand.MAIN_HAND || JutsuFirstPersonRenderBridge.isPatchedFirstPersonActive())
        {
            return;
        }

        Minecraft minecraft = Minecraft.func_71410_x();
        // Runs only in first-person view and only when the same gating as the third-person layer
        // passes.
        if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71474_y == null
            || minecraft.field_71474_y.func_243230_g() != PointOfView.FIRST_PERSON
            || !shouldRender(minecraft.field_71439_g))
        {
            return;
        }

        HandSide side = minecraft.field_71439_g.func_184591_cq();
        MatrixStack matrixStack = event.getMatrixStack();
        matrixStack.func_227860_a_();
        applyFirstPersonTransform(matrixStack, side, event.getEquipProgress(), event.getSwingProgress());
        renderBlade(minecraft.field_71439_g, side, ItemCameraTransforms.TransformType.FIRST_PERSON_RIGHT_HAND,
            ItemCameraTransforms.TransformType.FIRST_PERSON_LEFT_HAND, matrixStack, event.getBuffers(), FULL_LIGHT);
        matrixStack.func_227865_b_();
    }

    /** Applies the first-person equip and swing motion to the blade. */
    private static void applyFirstPersonTransform(MatrixStack matrixStack, HandSide side, float equipProgress,
        float swingProgress)
    {
        // Swing is clamped to [0, 1]; its square root makes the sideways and vertical motion rise
        // quickly early in the swing.
        float swing = MathHelper.func_76131_a(swingProgress, 0.0F, 1.0F);
        float swingRoot = MathHelper.func_76129_c(swing);
        float sign = side == HandSide.RIGHT ? 1.0F : -1.0F;

        // At swing 0 every sine is zero, so there is no offset; at swing 0.25 the root is 0.5,
        // giving x = -0.4 * sign, y = 0 and z of about -0.141.
        matrixStack.func_227861_a_(sign * -0.4F * MathHelper.func_76126_a(swingRoot * (float)Math.PI),
            0.2F * MathHelper.func_76126_a(swingRoot * ((float)Math.PI * 2F)),
            -0.2F * MathHelper.func_76126_a(swing * (float)Math.PI));
        // Base hand position; full equip progress of 1 lowers the blade by 0.6, to y = -1.12.
        matrixStack.func_227861_a_(sign * 0.56F, -0.52F + equipProgress * -0.6F, -0.72D);
        // The yaw is 45 degrees at rest and dips by up to 20 degrees as swing squared passes 0.5,
        // mirrored by sign for the left hand.
        matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(sign
            * (45.0F - 20.0F * MathHelper.func_76126_a(swing * swing * (float)Math.PI))));

        // mainSwing peaks at 1 when the swing root is 0.5 (swing 0.25), giving the largest roll of
        // -20 degrees and tilt of -80 degrees.
        float mainSwing = MathHelper.func_76126_a(swingRoot * (float)Math.PI);
        matrixStack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(sign * mainSwing * -20.0F));
        matrixStack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(mainSwing * -80.0F));
        // A final -45 degree turn, mirrored by side, sets the blade's resting angle.
        matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(sign * -45.0F));
    }
}
