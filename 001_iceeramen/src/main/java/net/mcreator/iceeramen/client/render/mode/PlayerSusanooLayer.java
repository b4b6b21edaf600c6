/*
 * Draws a translucent Susanoo shell over a player as an extra layer on the player renderer. Each
 * frame, the layer captures the parent model's part rotations and looks up the player's tracked
 * snapshot in PlayerSusanooVisualState. It skips the player when there is no snapshot, or when the
 * local player is seen in first person. The snapshot's stage and color select a
 * PlayerSusanooRenderPalette entry, which picks one of seven cached models and its textures. The
 * model is posed from the head only, shifted for crouching and stage, drawn translucently, and
 * optionally overdrawn with a full-bright eye mask.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.mode.model.ModelBlueSusanooStage1;
import net.mcreator.iceeramen.client.render.mode.model.ModelBlueSusanooStage2;
import net.mcreator.iceeramen.client.render.mode.model.ModelItachiHumanoidSusanoo;
import net.mcreator.iceeramen.client.render.mode.model.ModelMadaraHumanoidSusanoo;
import net.mcreator.iceeramen.client.render.mode.model.ModelPinkItachiHumanoidSusanoo;
import net.mcreator.iceeramen.client.render.mode.model.ModelSasukeHumanoidSusanoo;
import net.mcreator.iceeramen.client.render.mode.model.ModelShisuiHumanoidSusanoo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class PlayerSusanooLayer
        extends LayerRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> {

    /**
     * Packed light passed only to the eye-mask pass, so the mask is drawn at full brightness
     * whatever the light at the player.
     */
    private static final int FULL_LIGHT = 0x00F000F0;
    /**
     * Alpha for the shell pass; the eye-mask pass uses 1.0, so the eyes stay opaque over a
     * see-through body.
     */
    private static final float SHELL_ALPHA = 0.52F;
    /**
     * Added to the Y translation only while the player is crouching; the three stage offsets below
     * are all zero, so crouching is the only shift that takes effect.
     */
    static final double CROUCH_LAYER_COMPENSATION = -0.125D;
    static final float STAGE_ONE_VERTICAL_OFFSET = 0.0F;
    static final float STAGE_TWO_VERTICAL_OFFSET = 0.0F;
    static final float STAGE_THREE_VERTICAL_OFFSET = 0.0F;

    /**
     * One model instance per geometry, shared by every player this layer draws; the pose is reset
     * and reapplied on each render call, so no player's pose carries over to the next.
     */
    private final EntityModel<Entity> stageOne = new ModelBlueSusanooStage1();
    private final EntityModel<Entity> stageTwo = new ModelBlueSusanooStage2();
    private final EntityModel<Entity> blueStageThree = new ModelMadaraHumanoidSusanoo();
    private final EntityModel<Entity> greenStageThree = new ModelShisuiHumanoidSusanoo();
    private final EntityModel<Entity> orangeStageThree = new ModelItachiHumanoidSusanoo();
    private final EntityModel<Entity> pinkStageThree = new ModelPinkItachiHumanoidSusanoo();
    private final EntityModel<Entity> purpleStageThree = new ModelSasukeHumanoidSusanoo();

    public PlayerSusanooLayer(
            IEntityRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> renderer) {
        super(renderer);
    }

    /**
     * Layer entry point: the limb, tick and rotation arguments are ignored, and the pose is read
     * from the parent model, which the parent renderer poses before running its layers.
     */
    @Override
    public void func_225628_a_(
            MatrixStack matrixStack,
            IRenderTypeBuffer buffer,
            int packedLight,
            AbstractClientPlayerEntity player,
            float limbSwing,
            float limbSwingAmount,
            float partialTicks,
            float ageInTicks,
            float netHeadYaw,
            float headPitch) {
        renderSusanoo(
                matrixStack,
                buffer,
                packedLight,
                player,
                captureVanillaPose());
    }

    /**
     * Reads X, Y and Z rotations of four parent model parts in the argument order UpperBodyPose.of
     * expects; the fourth and fifth values are the head X and Y that headLookOnlyPose keeps.
     */
    public ModelItachiHumanoidSusanoo.UpperBodyPose captureVanillaPose() {
        PlayerModel<AbstractClientPlayerEntity> playerModel = func_215332_c();
        return ModelItachiHumanoidSusanoo.UpperBodyPose.of(
                playerModel.field_78115_e.field_78795_f,
                playerModel.field_78115_e.field_78796_g,
                playerModel.field_78115_e.field_78808_h,
                playerModel.field_78116_c.field_78795_f,
                playerModel.field_78116_c.field_78796_g,
                playerModel.field_78116_c.field_78808_h,
                playerModel.field_178723_h.field_78795_f,
                playerModel.field_178723_h.field_78796_g,
                playerModel.field_178723_h.field_78808_h,
                playerModel.field_178724_i.field_78795_f,
                playerModel.field_178724_i.field_78796_g,
                playerModel.field_178724_i.field_78808_h);
    }

    /**
     * Can be called with any pose, not only the captured one; a null pose is treated as identity
     * by headLookOnlyPose.
     */
    public void renderSusanoo(
            MatrixStack matrixStack,
            IRenderTypeBuffer buffer,
            int packedLight,
            AbstractClientPlayerEntity player,
            ModelItachiHumanoidSusanoo.UpperBodyPose pose) {
        PlayerSusanooVisualState.Snapshot snapshot = PlayerSusanooVisualState.get(player);
        // Untracked players and the first-person local player return before the aura emitter is
        // notified, so this layer reports no aura observation for them.
        if (snapshot == null || shouldSuppressFirstPerson(player)) {
            return;
        }

        PlayerSusanooAuraClientEmitter.observe(player, snapshot);
        // require throws when the stage and color pair has no entry, so a snapshot outside stages
        // 1 to 3 fails here before verticalOffsetForStage is reached.
        PlayerSusanooRenderPalette.Entry palette = PlayerSusanooRenderPalette.require(
                snapshot.getStage(),
                snapshot.getColor());
        EntityModel<Entity> model = model(palette.getGeometry());
        // Only the head orientation is applied; body and limb rotations are zeroed.
        SusanooModelPoseAdapter.resetAndApply(model, headLookOnlyPose(pose));

        // This call and the matching one in the finally block scope the matrix changes, so the two
        // translations do not leak into later layers even if drawing throws.
        matrixStack.func_227860_a_();
        try {
            // Example: a crouching stage 2 player is moved by -0.125 and then by 0.0, a net Y
            // shift of -0.125.
            matrixStack.func_227861_a_(
                    0.0D,
                    crouchLayerCompensation(player.func_213453_ef()),
                    0.0D);
            matrixStack.func_227861_a_(
                    0.0D,
                    verticalOffsetForStage(snapshot.getStage()),
                    0.0D);
            IVertexBuilder vertices = buffer.getBuffer(
                    RenderType.func_228644_e_(palette.getTexture()));
            model.func_225598_a_(
                    matrixStack,
                    vertices,
                    packedLight,
                    LivingRenderer.func_229117_c_(player, 0.0F),
                    1.0F,
                    1.0F,
                    1.0F,
                    SHELL_ALPHA);

            // Only the stage 3 orange entry can carry a mask, because the palette Entry
            // constructor rejects any other; the mask pass reuses the same matrix and pose.
            if (palette.getEyeMask() != null) {
                IVertexBuilder eyes = buffer.getBuffer(
                        RenderType.func_228652_i_(palette.getEyeMask()));
                model.func_225598_a_(
                        matrixStack,
                        eyes,
                        FULL_LIGHT,
                        OverlayTexture.field_229196_a_,
                        1.0F,
                        1.0F,
                        1.0F,
                        1.0F);
            }
        } finally {
            matrixStack.func_227865_b_();
        }
    }

    /**
     * Head Z is dropped along with everything else, so the shell turns and tilts with the head but
     * never rolls; a null pose yields the identity pose's head values.
     */
    static ModelItachiHumanoidSusanoo.UpperBodyPose headLookOnlyPose(
            ModelItachiHumanoidSusanoo.UpperBodyPose pose) {
        ModelItachiHumanoidSusanoo.UpperBodyPose resolved = pose == null
                ? ModelItachiHumanoidSusanoo.UpperBodyPose.identity()
                : pose;
        return ModelItachiHumanoidSusanoo.UpperBodyPose.of(
                0.0F, 0.0F, 0.0F,
                resolved.headX, resolved.headY, 0.0F,
                0.0F, 0.0F, 0.0F,
                0.0F, 0.0F, 0.0F);
    }

    static double crouchLayerCompensation(boolean crouching) {
        return crouching ? CROUCH_LAYER_COMPENSATION : 0.0D;
    }

    /**
     * Stages 1 to 3 map to their offset constants; any other value, such as 0 or 4, throws
     * IllegalArgumentException.
     */
    static float verticalOffsetForStage(int stage) {
        if (stage == 1) {
            return STAGE_ONE_VERTICAL_OFFSET;
        }
        if (stage == 2) {
            return STAGE_TWO_VERTICAL_OFFSET;
        }
        if (stage == 3) {
            return STAGE_THREE_VERTICAL_OFFSET;
        }
        throw new IllegalArgumentException("Susanoo render stage must be between 1 and 3.");
    }

    /**
     * HUMANOID_SHISUI serves both the green and gold palette entries, and HUMANOID_SASUKE serves
     * purple, red and yellow; only the texture differs between them.
     */
    private EntityModel<Entity> model(PlayerSusanooRenderPalette.Geometry geometry) {
        switch (geometry) {
        case STAGE_ONE:
            return stageOne;
        case STAGE_TWO:
            return stageTwo;
        case HUMANOID_MADARA:
            return blueStageThree;
        case HUMANOID_SHISUI:
            return greenStageThree;
        case HUMANOID_ITACHI:
            return orangeStageThree;
        case HUMANOID_ITACHI_PINK:
            return pinkStageThree;
        case HUMANOID_SASUKE:
            return purpleStageThree;
        default:
            throw new IllegalStateException("Unsupported Susanoo geometry " + geometry + '.');
        }
    }

    /**
     * True only for the player the client holds as its own while the view setting is FIRST_PERSON;
     * other players, third-person views, and any render while IceeHudPreviewRenderContext reports
     * active are drawn.
     */
    private static boolean shouldSuppressFirstPerson(AbstractClientPlayerEntity player) {
        if (IceeHudPreviewRenderContext.isActive()) {
            return false;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        return minecraft != null
                && minecraft.field_71439_g == player
                && minecraft.field_71474_y != null
                && minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
    }
}
