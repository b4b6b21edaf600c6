/*
 * Draws a tinted, multi-pass shell over a client player, reading stage, type, color, fade timing
 * and crack tier from PlayerSusanooVisualState. It runs as a player render layer or through the
 * public renderSusanoo overloads, and rendering always passes through renderSusanooInternal. That
 * method returns early for concealed players, missing snapshots, the local player's first-person
 * view, unrevealed stage-ups and non-preview piloted stages, then derives shell, detail, noise and
 * energy tints from the snapshot color and one fade multiplier. Stages one and two draw a GEO
 * asset and fall back to legacy Java models if it fails; higher stages try a rig-profile GEO path
 * and otherwise use the palette's Java model. The stage-three pose sampler is an instance field
 * reposed on each layer call, so a layer instance carries mutable pose state between calls.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.CrowConcealmentClientState;
import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoAssetException;
import net.mcreator.iceeramen.client.render.geo.GeoBonePose;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.geo.GeoRenderSnapshot;
import net.mcreator.iceeramen.client.render.mode.model.ModelBlueSusanooStage1;
import net.mcreator.iceeramen.client.render.mode.model.ModelBlueSusanooStage2;
import net.mcreator.iceeramen.client.render.mode.model.ModelItachiHumanoidSusanoo;
import net.mcreator.iceeramen.client.render.mode.model.ModelMadaraHumanoidSusanoo;
import net.mcreator.iceeramen.client.render.mode.model.ModelSasukeHumanoidSusanoo;
import net.mcreator.iceeramen.client.render.mode.model.ModelShisuiHumanoidSusanoo;
import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;
import net.mcreator.iceeramen.systems.progression.SusanooColorValue;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfile;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfiles;
import net.mcreator.iceeramen.systems.progression.SusanooStageThreeRigProfile;
import net.mcreator.iceeramen.systems.progression.SusanooType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.Entity;
import net.minecraft.item.CrossbowItem;
import net.minecraft.item.ItemStack;
import net.minecraft.item.UseAction;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class PlayerSusanooLayer
      extends LayerRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>>
{
   /**
    * Packed light value used by every shell pass in place of the packedLight argument, which
    * renderSusanooInternal never reads, so the shell's brightness does not follow the light passed
    * in by the caller.
    */
   private static final int FULL_LIGHT = 15728880;
   /**
    * Base shell alpha for colored shells; the white and black variants below hold the same value,
    * and each is multiplied by the fade alpha before drawing, so fade 0.5 gives 0.45.
    */
   private static final float SHELL_ALPHA = 0.9F;
   private static final float WHITE_SHELL_ALPHA = 0.9F;
   private static final float BLACK_SHELL_ALPHA = 0.9F;
   /**
    * Fraction each colored shell channel moves toward white: mix(c, 1, 0.28), so a red channel of
    * 0.5 becomes 0.5 + 0.5 * 0.28 = 0.64.
    */
   private static final float BASE_WHITE_MIX = 0.28F;
   /**
    * Per-channel mix between two fixed tenseigan endpoints; red becomes 0.278 + (0.957 - 0.278) *
    * 0.2 ≈ 0.414.
    */
   private static final float TENSEIGAN_BASE_PALE_MIX = 0.2F;
   /**
    * Noise pass alpha; white shells use the halved WHITE_NOISE_ALPHA instead.
    */
   private static final float NOISE_ALPHA = 1.0F;
   private static final float WHITE_NOISE_ALPHA = 0.5F;
   /**
    * Energy layer alpha for every non-white case; white shells use the much fainter
    * WHITE_ENERGY_LAYER_ALPHA with a fixed tint.
    */
   private static final float ENERGY_LAYER_ALPHA = 0.5F;
   private static final float WHITE_ENERGY_LAYER_ALPHA = 0.1F;
   /**
    * Energy layer channels move this far toward white: a channel of 0.5 becomes 0.9, while black
    * shells use 0.65, so black energy red 0.32 becomes about 0.762.
    */
   private static final float ENERGY_LAYER_WHITE_MIX = 0.8F;
   private static final float BLACK_ENERGY_LAYER_WHITE_MIX = 0.65F;
   /**
    * Fixed shell RGB for black shells, used instead of the snapshot channels, which are not read
    * in that case.
    */
   private static final float BLACK_SHELL_RED = 0.22F;
   private static final float BLACK_SHELL_GREEN = 0.24F;
   private static final float BLACK_SHELL_BLUE = 0.30F;
   /**
    * Fixed energy RGB for black shells: used as-is for the noise tint and as the starting point of
    * the energy layer's white mix.
    */
   private static final float BLACK_ENERGY_RED = 0.32F;
   private static final float BLACK_ENERGY_GREEN = 0.36F;
   private static final float BLACK_ENERGY_BLUE = 0.46F;
   /**
    * Detail pass alphas for colored, white and black shells, each multiplied by the fade alpha
    * before use.
    */
   private static final float DETAIL_ALPHA = 0.28F;
   private static final float WHITE_DETAIL_ALPHA = 0.40F;
   private static final float BLACK_DETAIL_ALPHA = 0.30F;
   /**
    * Fixed detail RGB for white shells; colored shells derive theirs from the snapshot color
    * instead.
    */
   private static final float WHITE_DETAIL_RED = 0.94F;
   private static final float WHITE_DETAIL_GREEN = 0.98F;
   private static final float WHITE_DETAIL_BLUE = 1.0F;
   /**
    * Stage one's GEO asset carries no animation file, so it is always sampled in its static pose.
    */
   private static final GeoModelAsset STAGE_ONE_GEO = GeoModelAsset.staticModel(
         resource("geo/susanoo_stage_one.geo.json"), "geometry.unknown");
   /**
    * Stage two's asset includes an animation file, from which renderGeoEarlyStage plays the "idle"
    * clip.
    */
   private static final GeoModelAsset STAGE_TWO_GEO = GeoModelAsset.animatedModel(
         resource("geo/susanoo_stage_two.geo.json"), "geometry.unknown",
         resource("animations/susanoo_stage_two.animation.json"));
   /**
    * Fixed shell and detail textures used only by renderLegacyEarlyStage, when the stage one or
    * two GEO asset fails.
    */
   private static final ResourceLocation LEGACY_STAGE_ONE_TEXTURE = texture("player_susanoo_stage1_neutral.png");
   private static final ResourceLocation LEGACY_STAGE_ONE_DETAIL = texture("player_susanoo_stage1_detail.png");
   private static final ResourceLocation LEGACY_STAGE_TWO_TEXTURE = texture("player_susanoo_stage2_neutral.png");
   private static final ResourceLocation LEGACY_STAGE_TWO_DETAIL = texture("player_susanoo_stage2_detail.png");

   // Vertical offset applied to the layer while the player is crouching.
   static final double CROUCH_LAYER_COMPENSATION = -0.125D;

   /**
    * Returned by verticalOffsetForStage and applied inside the pushed matrix; all three stage
    * offsets are zero, so the translation has no effect at these values.
    */
   static final float STAGE_ONE_VERTICAL_OFFSET = 0.0F;

   static final float STAGE_TWO_VERTICAL_OFFSET = 0.0F;

   static final float STAGE_THREE_VERTICAL_OFFSET = 0.0F;

   // Head pitch limits: 35° upward and 45° downward.
   static final float HEAD_LOOK_UP_LIMIT = (float) Math.toRadians(35.0D);
   /**
    * headLookOnlyPose clamps pitch to [-HEAD_LOOK_UP_LIMIT, HEAD_LOOK_DOWN_LIMIT], so negative
    * headX is the upward side; a 60° downward pitch ends up at 45°.
    */
   static final float HEAD_LOOK_DOWN_LIMIT = (float) Math.toRadians(45.0D);

   /**
    * One model instance per geometry, shared across all players this layer draws;
    * SusanooModelPoseAdapter.resetAndApply reposes a model before each use, so no pose carries
    * over between players.
    */
   private final EntityModel<Entity> stageOne = new ModelBlueSusanooStage1();
   private final EntityModel<Entity> stageTwo = new ModelBlueSusanooStage2();
   private final EntityModel<Entity> madaraStageThree = new ModelMadaraHumanoidSusanoo();
   private final EntityModel<Entity> shisuiStageThree = new ModelShisuiHumanoidSusanoo();
   private final EntityModel<Entity> itachiStageThree = new ModelItachiHumanoidSusanoo();
   private final EntityModel<Entity> sasukeStageThree = new ModelSasukeHumanoidSusanoo();
   /**
    * Separate player model posed for the stage-three sample; its arm-pose fields are overwritten
    * by applyStageThreeArmPoses on every layer call.
    */
   private final PlayerModel<AbstractClientPlayerEntity> stageThreePoseSampler =
         new PlayerModel<>(0.0F, false);

   public PlayerSusanooLayer(IEntityRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> rendererIn)
   {
      super(rendererIn);
   }

   /**
    * Layer entry point that samples two poses and renders. With fast pose checks enabled, a player
    * without a snapshot returns before sampling; otherwise the sampling still runs and
    * renderSusanooInternal returns on the null snapshot.
    */
   @Override
   public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer,
                              int packedLight, AbstractClientPlayerEntity player, float limbSwing,
                              float limbSwingAmount, float partialTicks, float ageInTicks,
                              float netHeadYaw, float headPitch)
   {
      // Players without a Susanoo snapshot skip the shell-pose sampling below.
      if (ModeRenderOptimizations.fastPoseChecks()
            && PlayerSusanooVisualState.get(player) == null) {
         return;
      }

      // Java evaluates arguments left to right, so the parent model's upper body is read before
      // the stage-three sampler is posed.
      renderSusanooInternal(matrixStack, buffer, packedLight, player, partialTicks, captureVanillaPose(),
            captureVanillaStageThreePose(player, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw,
                  headPitch));
   }

   /**
    * Captures the current body, head and arm rotations of the player model.
    */
   public ModelItachiHumanoidSusanoo.UpperBodyPose captureVanillaPose()
   {
      PlayerModel<AbstractClientPlayerEntity> playerModel = func_215332_c();
      // UpperBodyPose.of takes body, head, right arm and left arm, each as X, Y, Z rotations,
      // matching how rigidBipedPose reads the result back; leg rotations are not captured.
      return ModelItachiHumanoidSusanoo.UpperBodyPose.of(
            playerModel.field_78115_e.field_78795_f, playerModel.field_78115_e.field_78796_g,
            playerModel.field_78115_e.field_78808_h,
            playerModel.field_78116_c.field_78795_f, playerModel.field_78116_c.field_78796_g,
            playerModel.field_78116_c.field_78808_h,
            playerModel.field_178723_h.field_78795_f, playerModel.field_178723_h.field_78796_g,
            playerModel.field_178723_h.field_78808_h,
            playerModel.field_178724_i.field_78795_f, playerModel.field_178724_i.field_78796_g,
            playerModel.field_178724_i.field_78808_h);
   }

   /**
    * Poses the private sampler for this frame with stage-three arm poses and returns body, head,
    * both arms and both legs. The begin and end calls on GroundedSusanooStageThreeView bracket the
    * sampler's setup call, and the finally block closes the bracket even if setup throws.
    */
   private SusanooBipedPose captureVanillaStageThreePose(AbstractClientPlayerEntity player,
                                                         float limbSwing, float limbSwingAmount,
                                                         float ageInTicks, float netHeadYaw,
                                                         float headPitch)
   {
      func_215332_c().func_217148_a(stageThreePoseSampler);
      // Arm poses come from the player's held items and active use rather than from the parent
      // model, so stage three gets its own item poses.
      applyStageThreeArmPoses(player);
      GroundedSusanooStageThreeView.beginShellPoseSample();
      try {
         stageThreePoseSampler.func_225597_a_(player, limbSwing, limbSwingAmount, ageInTicks,
               netHeadYaw, headPitch);
         // Unlike captureVanillaPose, this also records both legs, which the stage-three GEO path
         // can apply.
         return SusanooBipedPose.fromParts(
               stageThreePoseSampler.field_78115_e, stageThreePoseSampler.field_78116_c,
               stageThreePoseSampler.field_178723_h, stageThreePoseSampler.field_178724_i,
               stageThreePoseSampler.field_178721_j, stageThreePoseSampler.field_178722_k);
      } finally {
         GroundedSusanooStageThreeView.endShellPoseSample();
      }
   }

   /**
    * Wraps an upper-body pose as a biped pose with all six trailing leg rotations at zero; a null
    * pose becomes the identity. The UpperBodyPose overload of renderSusanoo goes through here, so
    * its legs never move.
    */
   private static SusanooBipedPose rigidBipedPose(ModelItachiHumanoidSusanoo.UpperBodyPose pose)
   {
      ModelItachiHumanoidSusanoo.UpperBodyPose resolved =
            pose == null ? ModelItachiHumanoidSusanoo.UpperBodyPose.identity() : pose;
      return SusanooBipedPose.of(
            resolved.bodyX, resolved.bodyY, resolved.bodyZ,
            resolved.headX, resolved.headY, resolved.headZ,
            resolved.rightArmX, resolved.rightArmY, resolved.rightArmZ,
            resolved.leftArmX, resolved.leftArmY, resolved.leftArmZ,
            0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
   }

   /**
    * Drops the leg rotations, the reverse of rigidBipedPose for the upper body. The pose is not
    * null-checked, so callers pass an already resolved pose.
    */
   private static ModelItachiHumanoidSusanoo.UpperBodyPose upperBodyPose(SusanooBipedPose pose)
   {
      return ModelItachiHumanoidSusanoo.UpperBodyPose.of(
            pose.bodyX, pose.bodyY, pose.bodyZ,
            pose.headX, pose.headY, pose.headZ,
            pose.rightArmX, pose.rightArmY, pose.rightArmZ,
            pose.leftArmX, pose.leftArmY, pose.leftArmZ);
   }

   /**
    * Renders the shell with the given upper-body pose and no partial-tick offset.
    */
   public void renderSusanoo(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
                             AbstractClientPlayerEntity player, ModelItachiHumanoidSusanoo.UpperBodyPose pose)
   {
      // A partial tick of zero means fade, noise animation and the stage-two idle clip are timed
      // to the start of the current game tick.
      renderSusanoo(matrixStack, buffer, packedLight, player, 0.0F, pose);
   }

   /** Renders the shell with a rigid biped pose derived from the upper-body pose. */
   public void renderSusanoo(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
                             AbstractClientPlayerEntity player, float partialTicks,
                             ModelItachiHumanoidSusanoo.UpperBodyPose pose)
   {
      // Both the head pose for early stages and the biped pose for stage three come from the same
      // upper-body pose.
      renderSusanooInternal(
            matrixStack, buffer, packedLight, player, partialTicks, pose, rigidBipedPose(pose));
   }

   /** Renders the authored Stage Three biped with weapon actions applied to the player's real limbs. */
   public void renderSusanoo(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
                             AbstractClientPlayerEntity player, float partialTicks,
                             SusanooBipedPose pose)
   {
      SusanooBipedPose resolved = pose == null ? SusanooBipedPose.identity() : pose;
      // The weapon action pose is applied before splitting, so the upper-body pose passed on for
      // early stages also carries the action.
      resolved = SusanooWeaponGeoRenderer.applyActionPose(player, resolved);
      renderSusanooInternal(matrixStack, buffer, packedLight, player, partialTicks,
            upperBodyPose(resolved), resolved);
   }

   /**
    * Order matters here: concealment is checked before dismissal particles, so fully concealed
    * players emit none, while the particle step runs before the first-person, reveal and piloted
    * checks, so those cases still emit particles even though they draw no shell.
    */
   private void renderSusanooInternal(MatrixStack matrixStack, IRenderTypeBuffer buffer,
                                      int packedLight, AbstractClientPlayerEntity player,
                                      float partialTicks,
                                      ModelItachiHumanoidSusanoo.UpperBodyPose pose,
                                      SusanooBipedPose stageThreePose)
   {
      if (CrowConcealmentClientState.isFullyConcealed(player)) {
         return;
      }

      PlayerSusanooVisualState.Snapshot snapshot = PlayerSusanooVisualState.get(player);
      if (snapshot == null) {
         return;
      }

      // Preview contexts force full opacity, draw the local player in first person and draw
      // piloted stages, which are all skipped otherwise.
      boolean previewRender = isPreviewRender();

      // Previews are fully opaque; otherwise fade in on activation or out on dismissal.
      float fadeAlpha = previewRender ? 1.0F : snapshot.isDismissing()
            ? SusanooActivationFade.dismissalMultiplier(player.field_70170_p.func_82737_E(),
                  snapshot.getDismissalStartGameTick(), partialTicks)
            : SusanooActivationFade.multiplier(player.field_70170_p.func_82737_E(),
                  snapshot.getFadeStartGameTick(), partialTicks, snapshot.isStageUpReveal());

      // Early stages emit dismissal particles unless a stage-down outburst is already playing.
      if (snapshot.isDismissing()
            && snapshot.getStage() <= 3
            && !SusanooStageDownOutburstClientEmitter.isActive(player.func_145782_y())) {
         // Stage is at most 3 here, so the early-stage width and height helpers only receive
         // stages up to 3.
         SusanooDismissalParticleEmitter.observe(player, snapshot,
               SusanooDismissalParticleEmitter.earlyStageWidthForStage(snapshot.getStage()),
               SusanooDismissalParticleEmitter.earlyStageHeightForStage(snapshot.getStage()));
      }

      if (shouldSuppressFirstPerson(player)) {
         return;
      }

      // A stage-up reveal that has not started fading in yet draws nothing.
      if (!previewRender && !snapshot.isDismissing() && snapshot.isStageUpReveal() && fadeAlpha <= 0.0F) {
         return;
      }

      // Piloted humanoid stages are only drawn by this layer in previews.
      if (SusanooModeSystem.usesPilotedHumanoidRuntime(snapshot.getStage()) && !previewRender) {
         return;
      }

      // Stages above three reuse the stage-three palette entry through Math.min; a previewed stage
      // 5 reads the stage-three palette entry for its type.
      PlayerSusanooRenderPalette.Entry palette = PlayerSusanooRenderPalette.require(
            Math.min(snapshot.getStage(), 3), snapshot.getType());
      SusanooColorValue color = snapshot.getColor();

      // Tenseigan pales the layer toward seafoam.
      boolean tenseiganOverride = SusanooTenseiganPalette.isOverrideActive(player);

      // Each shell channel picks, in priority order: tenseigan endpoints mixed by 0.2, the fixed
      // black value, pure white, or the snapshot channel moved 28% toward white. A colored red of
      // 0.5 gives 0.64.
      float shellRed = tenseiganOverride
         ? mix(0.278F, 0.957F, TENSEIGAN_BASE_PALE_MIX)
         : color.isBlack() ? BLACK_SHELL_RED
            : color.isWhite() ? 1.0F : mix(color.getRed(), 1.0F, BASE_WHITE_MIX);

      float shellGreen = tenseiganOverride
         ? mix(0.796F, 0.996F, TENSEIGAN_BASE_PALE_MIX)
         : color.isBlack() ? BLACK_SHELL_GREEN
            : color.isWhite() ? 1.0F : mix(color.getGreen(), 1.0F, BASE_WHITE_MIX);

      float shellBlue = tenseiganOverride
         ? mix(0.659F, 0.992F, TENSEIGAN_BASE_PALE_MIX)
         : color.isBlack() ? BLACK_SHELL_BLUE
            : color.isWhite() ? 1.0F : mix(color.getBlue(), 1.0F, BASE_WHITE_MIX);

      // All four branches yield 0.9 before the fade multiplier, which applies to every case.
      float shellAlpha = tenseiganOverride
         ? SHELL_ALPHA
         : color.isBlack() ? BLACK_SHELL_ALPHA
            : color.isWhite() ? WHITE_SHELL_ALPHA : SHELL_ALPHA;
      shellAlpha *= fadeAlpha;

      // Colored detail channels are brightened slightly and capped at 1: red 0.5 gives 0.5 * 1.03
      // + 0.02 = 0.535, while 0.98 gives 1.0294 and is capped to 1.0.
      float detailRed = tenseiganOverride
         ? 0.957F
         : color.isBlack() ? 0.72F : color.isWhite() ? WHITE_DETAIL_RED : Math
            .min(1.0F, color.getRed() * 1.03F + 0.02F);

      float detailGreen = tenseiganOverride
         ? 0.996F
         : color.isBlack() ? 0.78F : color.isWhite() ? WHITE_DETAIL_GREEN : Math
            .min(1.0F, color.getGreen() * 1.03F + 0.02F);

      float detailBlue = tenseiganOverride
         ? 0.992F
         : color.isBlack() ? 0.88F : color.isWhite() ? WHITE_DETAIL_BLUE : Math
            .min(1.0F, color.getBlue() * 1.03F + 0.02F);

      // Detail alpha varies by color case (0.28, 0.40 or 0.30) and is then faded like the shell
      // alpha.
      float detailAlpha = tenseiganOverride
         ? DETAIL_ALPHA
         : color.isBlack() ? BLACK_DETAIL_ALPHA
            : color.isWhite() ? WHITE_DETAIL_ALPHA : DETAIL_ALPHA;
      detailAlpha *= fadeAlpha;

      // Both energy tints keep their color and only scale alpha by the fade, so at fade 0 these
      // passes still draw, but with zero alpha.
      EnergyTint noiseTint = noiseTint(tenseiganOverride, color).withAlphaMultiplier(fadeAlpha);
      EnergyTint energyLayerTint =
            energyLayerTint(tenseiganOverride, color).withAlphaMultiplier(fadeAlpha);

      // Keep only the head look rotation; stages one and two clamp its pitch.
      ModelItachiHumanoidSusanoo.UpperBodyPose headPose = snapshot.getStage() <= 2
         ? headLookOnlyPose(pose)
         : headLookOnlyPose(pose, false);

      // Everything after this call runs inside try, so the matching call in finally always runs,
      // even if a pass or verticalOffsetForStage throws.
      matrixStack.func_227860_a_();

      try {
         // Crouching lowers the whole shell by 0.125 blocks; standing adds nothing.
         matrixStack.func_227861_a_(0.0D, crouchLayerCompensation(player.func_213453_ef()), 0.0D);

         // verticalOffsetForStage throws IllegalArgumentException for a stage that is neither 1,
         // 2, 3 nor piloted; the finally block still runs and the exception reaches the caller.
         matrixStack.func_227861_a_(0.0D, verticalOffsetForStage(snapshot.getStage()), 0.0D);
         if (snapshot.getStage() <= 2) {
            renderGeoEarlyStage(matrixStack, buffer, player, snapshot, palette, partialTicks,
                  headPose, shellRed, shellGreen, shellBlue, shellAlpha, detailRed, detailGreen,
                  detailBlue, detailAlpha, noiseTint, energyLayerTint, fadeAlpha);
         } else {
            // For the GEO attempt, shell alpha is a flat 0.75 times the fade rather than the
            // color-based value. Legs are hidden and items drawn only for stage three, items only
            // outside previews, and attachments follow the fade only during a stage-up reveal.
            SusanooPilotedRigProfile profile = profileForStage(
                  snapshot.getType(), snapshot.getStage(), previewRender);
            // Draw the GEO rig when a profile exists; otherwise, or if it fails, use the Java model.
            boolean renderedGeoPreview = profile != null && renderGeoStageThreePreview(matrixStack, buffer,
                  player, snapshot, profile, partialTicks, stageThreePose, shellRed, shellGreen,
                  shellBlue, 0.75F * fadeAlpha, noiseTint, energyLayerTint,
                  snapshot.getStage() == 3,
                  snapshot.getStage() == 3 && !previewRender,
                  snapshot.isStageUpReveal() ? fadeAlpha : 1.0F);

            // Reached when no profile exists for this stage or when the GEO path returned false
            // after a caught exception.
            if (!renderedGeoPreview) {
                  // Throws IllegalStateException if the palette reports a geometry that has no
                  // model in the switch.
                  EntityModel<Entity> model = model(palette.getGeometry());

                  // Reset the model's rotations and apply only the head pose.
                  SusanooModelPoseAdapter.resetAndApply(model, headPose);
                  IVertexBuilder vertices = buffer.getBuffer(PlayerSusanooShellRenderType.get(palette.getTexture()));
                  // Stage three uses the same 0.75 * fade alpha as the GEO path, so the fallback
                  // matches its opacity; other stages keep the color-based shell alpha.
                  float renderedShellAlpha = snapshot.getStage() == 3 ? 0.75F * fadeAlpha : shellAlpha;

                  model.func_225598_a_(matrixStack, vertices, FULL_LIGHT,
                        LivingRenderer.func_229117_c_(player, 0.0F), shellRed, shellGreen, shellBlue,
                        renderedShellAlpha);
                  renderNoise(model, matrixStack, buffer, player, snapshot, partialTicks, palette.getTexture(),
                        noiseTint);
                  renderEnergyLayer(model, matrixStack, buffer, player, snapshot, partialTicks,
                        palette.getTexture(), energyLayerTint);
                  ResourceLocation opaqueFullbright = palette.getOpaqueFullbrightTexture();
                  // The fullbright pass needs a palette texture and a visible fade; the boolean
                  // picks a render type variant only when fully faded in (fade at least 1).
                  if (opaqueFullbright != null && fadeAlpha > 0.0F) {
                        model.func_225598_a_(matrixStack, buffer.getBuffer(
                              PlayerSusanooOpaqueFullbrightRenderType.get(
                                    opaqueFullbright, fadeAlpha >= 1.0F)),
                              FULL_LIGHT,
                              OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, fadeAlpha);
                  }

                  // Details draw after the energy and fullbright passes, with the detail tint and
                  // faded detail alpha.
                  IVertexBuilder details = buffer.getBuffer(PlayerSusanooShellRenderType.get(palette.getDetailTexture()));
                  model.func_225598_a_(matrixStack, details, FULL_LIGHT, OverlayTexture.field_229196_a_, detailRed,
                        detailGreen, detailBlue, detailAlpha);

                  // Only this fallback draws an eye mask, in untinted white at the fade alpha; the
                  // GEO paths have no eye pass.
                  if (palette.getEyeMask() != null) {
                        IVertexBuilder eyes = buffer.getBuffer(RenderType.func_228652_i_(palette.getEyeMask()));
                        model.func_225598_a_(matrixStack, eyes, FULL_LIGHT, OverlayTexture.field_229196_a_, 1.0F, 1.0F,
                              1.0F, fadeAlpha);
                  }

                  // Cracks follow the alpha this shell was drawn with and use the palette texture
                  // as their mask in non-authored coordinates.
                  renderCracks(model, matrixStack, buffer, snapshot, palette.getTexture(), renderedShellAlpha, false);
            }
         }
      }
      finally {
         matrixStack.func_227865_b_();
      }
   }

   /** Renders a stage three or piloted stage through its GEO asset; returns false if the asset can't be used. */
   private boolean renderGeoStageThreePreview(MatrixStack matrixStack, IRenderTypeBuffer buffer,
                                              AbstractClientPlayerEntity player,
                                              PlayerSusanooVisualState.Snapshot visual,
                                              SusanooPilotedRigProfile profile,
                                              float partialTicks,
                                              SusanooBipedPose pose,
                                              float shellRed,
                                              float shellGreen, float shellBlue, float shellAlpha,
                                              EnergyTint noiseTint,
                                              EnergyTint energyLayerTint,
                                              boolean hideLegs,
                                              boolean renderItems,
                                              float attachmentAlpha)
   {
      // A null pose renders the rig in its identity pose rather than failing.
      SusanooBipedPose resolved = pose == null ? SusanooBipedPose.identity() : pose;
      // The pose reaches the rig through these options; the sample below always uses the static
      // playback, with no clip.
      GeoRenderOptions options = SusanooPilotRoomRenderPolicy.applyAlpha(
            SusanooPilotRenderer.humanoidGeoOptions(profile, resolved, false, hideLegs), profile);
      GeoModelAsset asset = SusanooPilotRenderer.pilotedGeoAsset(profile);
      try {
         GeoRenderSnapshot sampled = GeoModelRenderer.INSTANCE.sample(
               asset, GeoAnimationPlayback.staticPose(), options);
         // Throws if the sampled rig does not fit the profile, which sends control to the catch
         // block and from there to the Java model fallback.
         SusanooPilotRenderer.validateHumanoidRig(sampled, profile);
         ResourceLocation texture = profile.getTextureResource();

         // A nested stack entry, so the seat height and root scale apply only to this rig, on top
         // of the crouch and stage offsets already applied by the caller.
         matrixStack.func_227860_a_();
         try {
            // The seat height is translated before the root scale is applied, so it is measured in
            // unscaled units.
            matrixStack.func_227861_a_(0.0D, profile.getSeatHeight(), 0.0D);
            SusanooPilotRenderer.applyRuntimeRootScale(matrixStack, profile);
            // The passes match the early GEO stage: shell, noise, energy, optional fullbright and
            // cracks, all sharing one sampled snapshot and the profile texture as mask.
            sampled.render(matrixStack,
                  buffer.getBuffer(PlayerSusanooShellRenderType.get(texture)), FULL_LIGHT,
                  LivingRenderer.func_229117_c_(player, 0.0F),
                  shellRed, shellGreen, shellBlue, shellAlpha);
            sampled.render(matrixStack,
                  noiseBuilder(matrixStack, buffer, player, visual, partialTicks, texture, true),
                  FULL_LIGHT, OverlayTexture.field_229196_a_,
                  noiseTint.red, noiseTint.green, noiseTint.blue, noiseTint.alpha);
            sampled.render(matrixStack,
                  energyLayerBuilder(matrixStack, buffer, player, visual, partialTicks, texture, true),
                  FULL_LIGHT, OverlayTexture.field_229196_a_,
                  energyLayerTint.red, energyLayerTint.green, energyLayerTint.blue,
                  energyLayerTint.alpha);
            ResourceLocation opaqueFullbright =
                  profile.getOpaqueFullbrightTextureResource(visual.getStage());
            if (opaqueFullbright != null && shellAlpha > 0.0F) {
                  // Undoes the 0.75 factor applied by the caller: at fade 0.4 the shell alpha is
                  // 0.3, so the accent alpha is 0.3 / 0.75 = 0.4, capped at 1.
                  float accentAlpha = Math.min(1.0F, shellAlpha / 0.75F);
                  sampled.render(matrixStack,
                        buffer.getBuffer(PlayerSusanooOpaqueFullbrightRenderType.get(
                              opaqueFullbright, accentAlpha >= 1.0F)),
                        FULL_LIGHT, OverlayTexture.field_229196_a_,
                        1.0F, 1.0F, 1.0F, accentAlpha);
            }
            // Authored model coordinates are passed as true here, matching the noise and energy
            // builders on this path.
            renderCracks(sampled, matrixStack, buffer, visual, texture, shellAlpha, true);
            if (renderItems) {
                  renderStageThreeAttachments(sampled, resolved, matrixStack, buffer, player, profile,
                        visual, partialTicks, attachmentAlpha);
            }
         }
         finally {
            matrixStack.func_227865_b_();
         }
         // The success mark is recorded only for item-rendering calls, after the nested stack
         // entry has been closed.
         if (renderItems) {
            GroundedSusanooStageThreeView.markGeoPresentation(player, true);
         }
         return true;
      }
      catch (GeoAssetException | IllegalArgumentException exception) {
         // Item-rendering calls record the failed GEO presentation before falling back.
         if (renderItems) {
            GroundedSusanooStageThreeView.markGeoPresentation(player, false);
         }
         // Only GeoAssetException is reported to the renderer; an IllegalArgumentException falls
         // back without a report.
         if (exception instanceof GeoAssetException) {
            GeoModelRenderer.INSTANCE.reportFailure(asset, (GeoAssetException) exception);
         }
         // False makes renderSusanooInternal draw the palette's Java model instead.
         return false;
      }
   }

   /**
    * Draws socketed items and weapons on the sampled rig. Socketed items appear only at full
    * attachment alpha, while weapons receive the alpha and can fade. Any GeoAssetException or
    * IllegalArgumentException here is swallowed, so the caller still reports success and the shell
    * stays drawn.
    */
   private static void renderStageThreeAttachments(
         GeoRenderSnapshot sampled, SusanooBipedPose pose, MatrixStack matrixStack,
         IRenderTypeBuffer buffer, AbstractClientPlayerEntity player,
         SusanooPilotedRigProfile profile, PlayerSusanooVisualState.Snapshot visual,
         float partialTicks, float attachmentAlpha) {
      try {
         if (attachmentAlpha >= 1.0F) {
            SusanooPilotRenderer.renderSocketedItems(
                  sampled, pose, matrixStack, buffer, player, profile);
         }
         SusanooWeaponGeoRenderer.render(sampled, pose, matrixStack, buffer, player, profile,
               visual.getType(), visual.getColor(), visual.getVisualSeed(), partialTicks, false,
               attachmentAlpha);
      }
      catch (GeoAssetException | IllegalArgumentException ignored) {
         // An attachment failure leaves the shell itself visible.
      }
   }

   /** Builds a bone rotation with the X and Z axes negated. */
   static GeoBonePose stageThreePreviewRotation(float x, float y, float z) {
      return GeoBonePose.rotationRadians(-x, y, -z);
   }

   /**
    * Draws stage one or two from its GEO asset with shell, noise, energy, optional fullbright and
    * crack passes; unlike the legacy path it has no detail pass. Only a GeoAssetException triggers
    * the legacy fallback.
    */
   private void renderGeoEarlyStage(MatrixStack matrixStack, IRenderTypeBuffer buffer,
                                    AbstractClientPlayerEntity player,
                                    PlayerSusanooVisualState.Snapshot snapshot,
                                    PlayerSusanooRenderPalette.Entry palette, float partialTicks,
                                    ModelItachiHumanoidSusanoo.UpperBodyPose headPose,
                                    float shellRed, float shellGreen, float shellBlue,
                                    float shellAlpha,
                                    float detailRed, float detailGreen, float detailBlue,
                                    float detailAlpha,
                                    EnergyTint noiseTint,
                                    EnergyTint energyLayerTint,
                                    float fadeAlpha)
   {
      // verticalOffsetForStage has already accepted the stage, and the caller only comes here for
      // stages up to 2, so any stage other than 1 uses the stage-two asset.
      GeoModelAsset asset = snapshot.getStage() == 1 ? STAGE_ONE_GEO : STAGE_TWO_GEO;
      GeoAnimationPlayback playback = GeoAnimationPlayback.staticPose();

      // Stage One is static. Stage Two plays its idle clip with the head rotation added on top.
      if (snapshot.getStage() == 2) {
         // Idle time counts from activation: at game time 140, activation tick 100 and partial 0.5
         // the clip is at 2.025 seconds. The additive head rotation negates X and Z, the same sign
         // convention used by stageThreePreviewRotation.
         playback = GeoAnimationPlayback.clip("idle", animationTimeSeconds(
               player.field_70170_p.func_82737_E(), snapshot.getActivationGameTick(), partialTicks))
               .withAdditiveRotationRadians("head", -headPose.headX, headPose.headY, -headPose.headZ);
      }

      try {
         GeoRenderSnapshot sampled = GeoModelRenderer.INSTANCE.sample(
               asset, playback, GeoRenderOptions.defaults());
         IVertexBuilder vertices = buffer.getBuffer(PlayerSusanooShellRenderType.get(palette.getTexture()));

         sampled.render(matrixStack, vertices, FULL_LIGHT, LivingRenderer.func_229117_c_(player, 0.0F),
               shellRed, shellGreen, shellBlue, shellAlpha);
         sampled.render(matrixStack, noiseBuilder(
               matrixStack, buffer, player, snapshot, partialTicks, palette.getTexture(), true),
               FULL_LIGHT, OverlayTexture.field_229196_a_,
               noiseTint.red, noiseTint.green, noiseTint.blue, noiseTint.alpha);
         sampled.render(matrixStack, energyLayerBuilder(
               matrixStack, buffer, player, snapshot, partialTicks, palette.getTexture(), true),
               FULL_LIGHT, OverlayTexture.field_229196_a_,
               energyLayerTint.red, energyLayerTint.green, energyLayerTint.blue, energyLayerTint.alpha);
         ResourceLocation opaqueFullbright = palette.getOpaqueFullbrightTexture();
         if (opaqueFullbright != null && fadeAlpha > 0.0F) {
               sampled.render(matrixStack, buffer.getBuffer(
                     PlayerSusanooOpaqueFullbrightRenderType.get(
                           opaqueFullbright, fadeAlpha >= 1.0F)),
                     FULL_LIGHT, OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, fadeAlpha);
         }
         // Repeats renderCracks' guard inline, because crackBuilder itself does not check the
         // tier.
         if (snapshot.getCrackTier() > 0 && shellAlpha > 0.0F) {
               sampled.render(matrixStack, crackBuilder(
                     matrixStack, buffer, snapshot, palette.getTexture(), true),
                     FULL_LIGHT, OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F,
                     PlayerSusanooCrackRenderType.alphaForShell(shellAlpha));
         }
      }
      catch (GeoAssetException exception) {
         // The failure is reported before the Java model draws in its place.
         GeoModelRenderer.INSTANCE.reportFailure(asset, exception);
         renderLegacyEarlyStage(matrixStack, buffer, player, snapshot, headPose, shellRed, shellGreen,
               shellBlue, shellAlpha, detailRed, detailGreen, detailBlue, detailAlpha,
               noiseTint, energyLayerTint, partialTicks, fadeAlpha);
      }
   }

   /**
    * Uses fixed legacy textures rather than the palette's, but still reads the palette for the
    * fullbright texture, using the unclamped stage, which is at most 2 here.
    */
   private void renderLegacyEarlyStage(MatrixStack matrixStack, IRenderTypeBuffer buffer,
                                       AbstractClientPlayerEntity player,
                                       PlayerSusanooVisualState.Snapshot snapshot,
                                       ModelItachiHumanoidSusanoo.UpperBodyPose headPose,
                                       float shellRed, float shellGreen, float shellBlue,
                                       float shellAlpha,
                                       float detailRed, float detailGreen, float detailBlue,
                                       float detailAlpha,
                                       EnergyTint noiseTint,
                                       EnergyTint energyLayerTint,
                                       float partialTicks,
                                       float fadeAlpha)
   {
      boolean stageOne = snapshot.getStage() == 1;
      EntityModel<Entity> model = stageOne ? this.stageOne : stageTwo;
      // The shared model is reposed with only the head look rotation before any pass.
      SusanooModelPoseAdapter.resetAndApply(model, headPose);
      ResourceLocation texture = stageOne ? LEGACY_STAGE_ONE_TEXTURE : LEGACY_STAGE_TWO_TEXTURE;
      ResourceLocation detail = stageOne ? LEGACY_STAGE_ONE_DETAIL : LEGACY_STAGE_TWO_DETAIL;
      IVertexBuilder vertices = buffer.getBuffer(PlayerSusanooShellRenderType.get(texture));

      model.func_225598_a_(matrixStack, vertices, FULL_LIGHT, LivingRenderer.func_229117_c_(player, 0.0F),
            shellRed, shellGreen, shellBlue, shellAlpha);
      renderNoise(model, matrixStack, buffer, player, snapshot, partialTicks, texture, noiseTint);
      renderEnergyLayer(model, matrixStack, buffer, player, snapshot, partialTicks, texture,
            energyLayerTint);
      ResourceLocation opaqueFullbright = PlayerSusanooRenderPalette.require(
            snapshot.getStage(), snapshot.getType()).getOpaqueFullbrightTexture();
      if (opaqueFullbright != null && fadeAlpha > 0.0F) {
            model.func_225598_a_(matrixStack,
                  buffer.getBuffer(PlayerSusanooOpaqueFullbrightRenderType.get(
                        opaqueFullbright, fadeAlpha >= 1.0F)),
                  FULL_LIGHT, OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, fadeAlpha);
      }
      IVertexBuilder details = buffer.getBuffer(PlayerSusanooShellRenderType.get(detail));
      model.func_225598_a_(matrixStack, details, FULL_LIGHT, OverlayTexture.field_229196_a_,
            detailRed, detailGreen, detailBlue, detailAlpha);
      // The crack mask here is the legacy shell texture, in non-authored coordinates.
      renderCracks(model, matrixStack, buffer, snapshot, texture, shellAlpha, false);
   }

   /**
    * Java model variant of the noise pass, built in non-authored coordinates; the GEO paths call
    * noiseBuilder directly with true.
    */
   private void renderNoise(EntityModel<Entity> model, MatrixStack matrixStack,
                            IRenderTypeBuffer buffer, AbstractClientPlayerEntity player,
                            PlayerSusanooVisualState.Snapshot snapshot, float partialTicks,
                            ResourceLocation maskTexture, EnergyTint tint)
   {
      IVertexBuilder noise = noiseBuilder(
            matrixStack, buffer, player, snapshot, partialTicks, maskTexture, false);
      model.func_225598_a_(matrixStack, noise, FULL_LIGHT, OverlayTexture.field_229196_a_,
            tint.red, tint.green, tint.blue, tint.alpha);
   }

   /**
    * Java model variant of the energy pass, mirroring renderNoise with the energy layer builder.
    */
   private void renderEnergyLayer(EntityModel<Entity> model, MatrixStack matrixStack,
                                  IRenderTypeBuffer buffer, AbstractClientPlayerEntity player,
                                  PlayerSusanooVisualState.Snapshot snapshot, float partialTicks,
                                  ResourceLocation maskTexture,
                                  EnergyTint tint)
   {
      IVertexBuilder vertices = energyLayerBuilder(
            matrixStack, buffer, player, snapshot, partialTicks, maskTexture, false);
      model.func_225598_a_(matrixStack, vertices, FULL_LIGHT,
            OverlayTexture.field_229196_a_, tint.red, tint.green, tint.blue, tint.alpha);
   }

   /**
    * Skips work when there are no cracks (tier 0 or less) or the shell is invisible; otherwise the
    * crack alpha is derived from the shell alpha by PlayerSusanooCrackRenderType.
    */
   private void renderCracks(EntityModel<Entity> model, MatrixStack matrixStack, IRenderTypeBuffer buffer,
                             PlayerSusanooVisualState.Snapshot snapshot, ResourceLocation maskTexture,
                             float shellAlpha, boolean authoredModelCoordinates)
   {
      int crackTier = snapshot.getCrackTier();
      if (crackTier <= 0 || shellAlpha <= 0.0F) {
         return;
      }

      // The current transform matrix is passed in so the crack builder sees the same model
      // transform as the shell passes.
      IVertexBuilder cracks = PlayerSusanooCrackRenderType.builder(buffer, crackTier,
            snapshot.getVisualSeed(), maskTexture, matrixStack.func_227866_c_().func_227870_a_(),
            authoredModelCoordinates);

      model.func_225598_a_(matrixStack, cracks, FULL_LIGHT, OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F,
            PlayerSusanooCrackRenderType.alphaForShell(shellAlpha));
   }

   /**
    * GEO snapshot variant of renderCracks with the same tier and alpha guard.
    */
   private static void renderCracks(GeoRenderSnapshot model, MatrixStack matrixStack,
                                    IRenderTypeBuffer buffer,
                                    PlayerSusanooVisualState.Snapshot snapshot,
                                    ResourceLocation maskTexture, float shellAlpha,
                                    boolean authoredModelCoordinates) {
      int crackTier = snapshot.getCrackTier();
      if (crackTier <= 0 || shellAlpha <= 0.0F) {
         return;
      }
      IVertexBuilder cracks = PlayerSusanooCrackRenderType.builder(buffer, crackTier,
            snapshot.getVisualSeed(), maskTexture, matrixStack.func_227866_c_().func_227870_a_(),
            authoredModelCoordinates);
      model.render(matrixStack, cracks, FULL_LIGHT, OverlayTexture.field_229196_a_,
            1.0F, 1.0F, 1.0F, PlayerSusanooCrackRenderType.alphaForShell(shellAlpha));
   }

   /**
    * No tier or alpha check; callers must guard before drawing with it.
    */
   private static IVertexBuilder crackBuilder(MatrixStack matrixStack, IRenderTypeBuffer buffer,
                                              PlayerSusanooVisualState.Snapshot snapshot,
                                              ResourceLocation maskTexture,
                                              boolean authoredModelCoordinates) {
      return PlayerSusanooCrackRenderType.builder(buffer, snapshot.getCrackTier(),
            snapshot.getVisualSeed(), maskTexture, matrixStack.func_227866_c_().func_227870_a_(),
            authoredModelCoordinates);
   }

   /**
    * Noise timing combines world game time and partial ticks, and the visual seed varies the
    * pattern per snapshot.
    */
   private static IVertexBuilder noiseBuilder(MatrixStack matrixStack, IRenderTypeBuffer buffer,
                                              AbstractClientPlayerEntity player,
                                              PlayerSusanooVisualState.Snapshot snapshot,
                                              float partialTicks, ResourceLocation maskTexture,
                                              boolean authoredModelCoordinates) {
      return PlayerSusanooEnergyRenderType.builder(buffer, player.field_70170_p.func_82737_E(),
            partialTicks, snapshot.getVisualSeed(), maskTexture,
            matrixStack.func_227866_c_().func_227870_a_(), authoredModelCoordinates);
   }

   /**
    * Same inputs as noiseBuilder, but builds the separate energy layer render type.
    */
   private static IVertexBuilder energyLayerBuilder(MatrixStack matrixStack,
                                                    IRenderTypeBuffer buffer,
                                                    AbstractClientPlayerEntity player,
                                                    PlayerSusanooVisualState.Snapshot snapshot,
                                                    float partialTicks, ResourceLocation maskTexture,
                                                    boolean authoredModelCoordinates) {
      return PlayerSusanooEnergyRenderType.energyLayerBuilder(buffer,
            player.field_70170_p.func_82737_E(),
            partialTicks, snapshot.getVisualSeed(), maskTexture,
            matrixStack.func_227866_c_().func_227870_a_(), authoredModelCoordinates);
   }

   /**
    * Noise uses the raw color channels without a white mix; tenseigan and black use fixed colors,
    * and white is drawn at half alpha.
    */
   private static EnergyTint noiseTint(boolean tenseiganOverride, SusanooColorValue color) {
      if (tenseiganOverride) {
         return new EnergyTint(0.278F, 0.796F, 0.659F, NOISE_ALPHA);
      }
      if (color.isBlack()) {
         return new EnergyTint(BLACK_ENERGY_RED, BLACK_ENERGY_GREEN, BLACK_ENERGY_BLUE, NOISE_ALPHA);
      }
      if (color.isWhite()) {
         return new EnergyTint(1.0F, 1.0F, 1.0F, WHITE_NOISE_ALPHA);
      }
      return new EnergyTint(color.getRed(), color.getGreen(), color.getBlue(), NOISE_ALPHA);
   }

   /**
    * White without tenseigan returns a fixed pale tint at 0.1 alpha before any mixing. Otherwise
    * the base color is mixed toward white, by 0.65 for black and 0.8 for everything else including
    * tenseigan: tenseigan red 0.278 becomes about 0.856.
    */
   private static EnergyTint energyLayerTint(boolean tenseiganOverride, SusanooColorValue color) {
      if (color.isWhite() && !tenseiganOverride) {
         return new EnergyTint(0.82F, 0.94F, 1.0F, WHITE_ENERGY_LAYER_ALPHA);
      }
      float red = tenseiganOverride ? 0.278F : color.isBlack() ? BLACK_ENERGY_RED : color.getRed();
      float green = tenseiganOverride ? 0.796F : color.isBlack() ? BLACK_ENERGY_GREEN : color.getGreen();
      float blue = tenseiganOverride ? 0.659F : color.isBlack() ? BLACK_ENERGY_BLUE : color.getBlue();
      float whiteMix = color.isBlack() && !tenseiganOverride
         ? BLACK_ENERGY_LAYER_WHITE_MIX : ENERGY_LAYER_WHITE_MIX;
      return new EnergyTint(
            mix(red, 1.0F, whiteMix),
            mix(green, 1.0F, whiteMix),
            mix(blue, 1.0F, whiteMix),
            ENERGY_LAYER_ALPHA);
   }

   /**
    * Linear interpolation with no clamping: amount 0 returns from, amount 1 returns to, and values
    * outside 0..1 extrapolate.
    */
   static float mix(float from, float to, float amount) {
      return from + (to - from) * amount;
   }

   /**
    * Seconds since activation at 20 ticks per second; a game time before the activation tick
    * clamps to 0 instead of going negative.
    */
   static double animationTimeSeconds(long worldGameTime, long activationGameTick, float partialTicks) {
      return Math.max(0.0D, ((double) worldGameTime + partialTicks - activationGameTick) / 20.0D);
   }

   /**
    * Clamps pitch by default; stages above two call the two-argument form with false.
    */
   static ModelItachiHumanoidSusanoo.UpperBodyPose headLookOnlyPose(
         ModelItachiHumanoidSusanoo.UpperBodyPose pose)
   {
      return headLookOnlyPose(pose, true);
   }

   /**
    * Keeps only head pitch and yaw; head roll and every body and arm rotation become zero, so the
    * shell turns only its head with the player's look.
    */
   static ModelItachiHumanoidSusanoo.UpperBodyPose headLookOnlyPose(
         ModelItachiHumanoidSusanoo.UpperBodyPose pose, boolean clampPitch)
   {
      ModelItachiHumanoidSusanoo.UpperBodyPose resolved = pose == null
            ? ModelItachiHumanoidSusanoo.UpperBodyPose.identity() : pose;
      float pitch = clampPitch
            ? Math.max(-HEAD_LOOK_UP_LIMIT, Math.min(HEAD_LOOK_DOWN_LIMIT, resolved.headX))
            : resolved.headX;
      return ModelItachiHumanoidSusanoo.UpperBodyPose.of(
            0.0F, 0.0F, 0.0F, pitch, resolved.headY, 0.0F,
            0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
   }

   /**
    * Returns -0.125 when crouching and 0 otherwise.
    */
   static double crouchLayerCompensation(boolean crouching)
   {
      return crouching ? CROUCH_LAYER_COMPENSATION : 0.0D;
   }

   /**
    * Accepts stages 1, 2, 3 and any stage SusanooModeSystem treats as piloted; every other value
    * throws IllegalArgumentException with the message below.
    */
   static float verticalOffsetForStage(int stage) {
      if (stage == 1) {
         return STAGE_ONE_VERTICAL_OFFSET;
      }
      if (stage == 2) {
         return STAGE_TWO_VERTICAL_OFFSET;
      }
      if (stage == 3 || SusanooModeSystem.usesPilotedHumanoidRuntime(stage)) {
         return STAGE_THREE_VERTICAL_OFFSET;
      }
      throw new IllegalArgumentException(
            "Susanoo render stage must be between 1 and 5.");
   }

   /**
    * Maps palette geometry to the shared model instances; there is one model per supported
    * geometry, and anything else throws.
    */
   private EntityModel<Entity> model(PlayerSusanooRenderPalette.Geometry geometry) {
      switch (geometry) {
         case STAGE_ONE:
            return stageOne;
         case STAGE_TWO:
            return stageTwo;
         case HUMANOID_MADARA:
            return madaraStageThree;
         case HUMANOID_SHISUI:
            return shisuiStageThree;
         case HUMANOID_ITACHI:
            return itachiStageThree;
         case HUMANOID_SASUKE:
            return sasukeStageThree;
         default:
            throw new IllegalStateException("Unsupported Susanoo geometry " + geometry + ".");
      }
   }

   /** Stage three always has a rig profile; piloted stages only get one during preview. */
   static SusanooPilotedRigProfile profileForStage(SusanooType type, int stage,
                                                   boolean previewRender) {
      if (stage == 3) {
         return SusanooStageThreeRigProfile.forType(type);
      }
      // Non-preview piloted stages get null, but renderSusanooInternal has already returned for
      // them before the profile lookup.
      return previewRender && SusanooModeSystem.usesPilotedHumanoidRuntime(stage)
            ? SusanooPilotedRigProfiles.forStage(type, stage) : null;
   }

   private static ResourceLocation resource(String path) {
      return new ResourceLocation("iceeramen", path);
   }

   /**
    * All textures resolve under textures/entities/ in the mod's resource namespace.
    */
   private static ResourceLocation texture(String file) {
      return resource("textures/entities/" + file);
   }

   /**
    * Immutable RGBA tint; withAlphaMultiplier returns a new instance with only the alpha scaled,
    * so the color stays unchanged through fading.
    */
   private static final class EnergyTint {
      private final float red;
      private final float green;
      private final float blue;
      private final float alpha;

      private EnergyTint(float red, float green, float blue, float alpha) {
         this.red = red;
         this.green = green;
         this.blue = blue;
         this.alpha = alpha;
      }

      private EnergyTint withAlphaMultiplier(float multiplier) {
         return new EnergyTint(red, green, blue, alpha * multiplier);
      }
   }

   /**
    * Either preview context being active counts as a preview.
    */
   private static boolean isPreviewRender() {
      return IceeHudPreviewRenderContext.isActive()
            || IceePlayerFullModelRenderContext.isActive();
   }

   // The local player's own shell is hidden in first person, except in previews.
   private static boolean shouldSuppressFirstPerson(AbstractClientPlayerEntity player) {
      if (isPreviewRender()) {
         return false;
      }
      Minecraft minecraft = Minecraft.func_71410_x();
      // True only for the local player while the view setting is first person; a null client or
      // null settings never suppresses.
      return minecraft != null && minecraft.field_71439_g == player && minecraft.field_71474_y != null
            && minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
   }

   /**
    * Resolves main-hand and off-hand poses, then stores them by handedness: for a left-handed
    * player the main-hand pose goes into the field that gets the off-hand pose otherwise, so the
    * two fields swap with the main arm.
    */
   private void applyStageThreeArmPoses(AbstractClientPlayerEntity player) {
      BipedModel.ArmPose main = stageThreeArmPose(player, Hand.MAIN_HAND);
      BipedModel.ArmPose off = stageThreeArmPose(player, Hand.OFF_HAND);
      if (main.func_241657_a_()) {
         // A two-handed main pose leaves the off hand either empty or plainly holding its item.
         off = player.func_184592_cb().func_190926_b() ? BipedModel.ArmPose.EMPTY : BipedModel.ArmPose.ITEM;
      }
      if (player.func_184591_cq() == HandSide.LEFT) {
         stageThreePoseSampler.field_187075_l = main;
         stageThreePoseSampler.field_187076_m = off;
      } else {
         stageThreePoseSampler.field_187076_m = main;
         stageThreePoseSampler.field_187075_l = off;
      }
   }

   /**
    * An empty stack gets EMPTY. When the hand check and the positive counter both pass, BLOCK,
    * BOW, SPEAR and CROSSBOW use actions map to their arm poses and any other action falls
    * through. Otherwise, a crossbow stack passing the CrossbowItem check while the player flag is
    * false gets CROSSBOW_HOLD; every remaining case gets ITEM.
    */
   private static BipedModel.ArmPose stageThreeArmPose(AbstractClientPlayerEntity player, Hand hand) {
      ItemStack stack = player.func_184586_b(hand);
      if (stack.func_190926_b()) {
         return BipedModel.ArmPose.EMPTY;
      }
      if (player.func_184600_cs() == hand && player.func_184605_cv() > 0) {
         UseAction action = stack.func_77975_n();
         if (action == UseAction.BLOCK) {
            return BipedModel.ArmPose.BLOCK;
         }
         if (action == UseAction.BOW) {
            return BipedModel.ArmPose.BOW_AND_ARROW;
         }
         if (action == UseAction.SPEAR) {
            return BipedModel.ArmPose.THROW_SPEAR;
         }
         if (action == UseAction.CROSSBOW) {
            return BipedModel.ArmPose.CROSSBOW_CHARGE;
         }
      } else if (!player.field_82175_bq && stack.func_77973_b() instanceof CrossbowItem
            && CrossbowItem.func_220012_d(stack)) {
         return BipedModel.ArmPose.CROSSBOW_HOLD;
      }
      return BipedModel.ArmPose.ITEM;
   }

}
