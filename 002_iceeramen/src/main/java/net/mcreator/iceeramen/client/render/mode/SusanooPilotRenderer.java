/*
 * Renders the piloted Susanoo proxy entity as a Geo model shell posed from a vanilla biped model.
 * The renderer's biped model draws nothing itself; its setupAnim turns the owner's crouch and
 * held-item state into part rotations, which currentPose reads unless renderWithPose has injected
 * a pose for one call. The single GeoLayer adds head look and action poses, turns the result into
 * additive bone poses, samples the asset and checks required bones. It then scales about the feet
 * plane and draws the embedded pilot, the shell material passes, cracks and weapon attachments.
 * Fade alpha comes from dismissal progress or activation visual state, and package-private static
 * wrappers expose the option building, rig validation and socketed-item drawing.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.client.render.CrowConcealmentClientState;
import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoAssetException;
import net.mcreator.iceeramen.client.render.geo.GeoBonePose;
import net.mcreator.iceeramen.client.render.geo.GeoBoneSegmentPose;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.geo.GeoRenderSnapshot;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.systems.jutsu.PerfectSusanooFlightRenderTransform;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotEntities;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponDefinition;
import net.mcreator.iceeramen.systems.progression.SusanooColorValue;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.Pose;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.BowItem;
import net.minecraft.item.ItemStack;
import net.minecraft.item.UseAction;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Client-only renderer whose constructor is private, so instances come only from the factory that
 * register() hands to the rendering registry.
 */
@OnlyIn(Dist.CLIENT)
public final class SusanooPilotRenderer
    extends LivingRenderer<SusanooPilotEntity, SusanooPilotRenderer.PoseOnlyBipedModel> {

  /**
   * Packed light passed to every shell, crack, portrait and held-item draw in this class, so none
   * of them use the entity's own packedLight argument.
   */
  private static final int FULL_LIGHT = 15728880;
  /**
   * Alpha of the base shell pass before fading; renderMaterials multiplies it by fadeAlpha, so a
   * fade of 0.5 gives a shell alpha of 0.375, and cracks derive their alpha from that product.
   */
  static final float STAGE_THREE_BASE_ALPHA = 0.75F;
  /**
   * Fraction by which an ordinary colour's base shell channel moves toward white, e.g. a red of
   * 0.5 becomes 0.5 + 0.5 * 0.28 = 0.64.
   */
  private static final float BASE_WHITE_MIX = 0.28F;
  /**
   * Fraction by which each fixed Tenseigan base channel moves from its first value toward its
   * second, e.g. red 0.278 + (0.957 - 0.278) * 0.2 ≈ 0.414.
   */
  private static final float TENSEIGAN_BASE_PALE_MIX = 0.2F;
  /**
   * Noise-pass alpha for every colour except white without the Tenseigan override, which uses
   * WHITE_NOISE_ALPHA.
   */
  private static final float NOISE_ALPHA = 1.0F;
  private static final float WHITE_NOISE_ALPHA = 0.5F;
  /**
   * Energy-pass alpha for non-white colours; the white case uses the much fainter
   * WHITE_ENERGY_ALPHA.
   */
  private static final float ENERGY_ALPHA = 0.5F;
  private static final float WHITE_ENERGY_ALPHA = 0.1F;
  /**
   * Energy channels are the noise channels pushed this far toward white, e.g. a noise channel of
   * 0.5 gives 0.5 + 0.5 * 0.8 = 0.9.
   */
  private static final float ENERGY_WHITE_MIX = 0.8F;
  /**
   * Smaller white push used for black so its energy layer keeps more of the dark tint, e.g. 0.32
   * becomes 0.32 + 0.68 * 0.65 ≈ 0.76.
   */
  private static final float BLACK_ENERGY_WHITE_MIX = 0.65F;
  /**
   * Fixed base shell channels used in place of the colour's own values when the colour reports
   * black.
   */
  private static final float BLACK_SHELL_RED = 0.22F;
  private static final float BLACK_SHELL_GREEN = 0.24F;
  private static final float BLACK_SHELL_BLUE = 0.30F;
  /**
   * Fixed noise channels for black; the energy channels are then derived from these with
   * BLACK_ENERGY_WHITE_MIX.
   */
  private static final float BLACK_ENERGY_RED = 0.32F;
  private static final float BLACK_ENERGY_GREEN = 0.36F;
  private static final float BLACK_ENERGY_BLUE = 0.46F;
  /** Feet plane of the normalized biped model; pivot for the runtime root scale. */
  static final float NORMALIZED_BIPED_FEET_PLANE = 1.5F;

  /**
   * Guards register() so repeated calls register the renderer factory once; register is
   * synchronized, so concurrent callers cannot both pass the check.
   */
  private static boolean registered;
  /**
   * Pose supplied by renderWithPose for the length of one render call; null means the pose is read
   * from the biped model's parts instead.
   */
  @Nullable private SusanooBipedPose injectedPose;

  /**
   * Idempotent: a second call returns before touching the rendering registry.
   */
  public static synchronized void register() {
    if (registered) return;
    RenderingRegistry.registerEntityRenderingHandler(
        SusanooPilotEntities.SUSANOO_PILOT, SusanooPilotRenderer::new);
    registered = true;
  }

  /**
   * Shadow radius is zero, and the GeoLayer added here does all visible drawing because
   * PoseOnlyBipedModel renders nothing.
   */
  private SusanooPilotRenderer(EntityRendererManager manager) {
    super(manager, new PoseOnlyBipedModel(), 0.0F);
    this.func_177094_a(new GeoLayer(this));
  }

  @Override
  public void func_225623_a_(
      SusanooPilotEntity entity,
      float entityYaw,
      float partialTicks,
      MatrixStack matrices,
      IRenderTypeBuffer buffers,
      int packedLight) {
    // A proxy whose rig profile has not been synchronized yet is skipped entirely, since every
    // later step needs that profile.
    if (entity == null || entity.getSynchronizedPilotedRigProfile() == null) return;
    Minecraft minecraft = Minecraft.func_71410_x();
    // Hides the proxy from its own owner in first person, but only at logical stage 5; other
    // stages fall through to the normal render.
    if (minecraft != null
        && minecraft.field_71439_g != null
        && minecraft.field_71474_y != null
        && minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON
        && minecraft.field_71439_g.func_110124_au().equals(entity.getOwnerUuid())
        && entity.getLogicalStage() == 5) {
      return;
    }
    super.func_225623_a_(entity, entityYaw, partialTicks, matrices, buffers, packedLight);
  }

  @Override
  protected void func_225621_a_(
      SusanooPilotEntity entity,
      MatrixStack matrices,
      float ageInTicks,
      float rotationYaw,
      float partialTicks) {
    // Vanilla rotations are applied first, so the flight rotation below is composed on top of the
    // body yaw already in the stack.
    super.func_225621_a_(entity, matrices, ageInTicks, rotationYaw, partialTicks);

    PerfectSusanooFlightRenderTransform.Rotation flight =
        PerfectSusanooFlightRenderTransform.sample(entity, partialTicks);
    // Outside flight the vanilla transform is left unchanged.
    if (!flight.isApplied()) return;

    SusanooPilotedRigProfile profile = entity.getPilotedRigProfile();
    double pivotHeight = profile.getFlightPivotHeight();
    double pivotForward = profile.getFlightPivotForwardOffset();
    // Translate to the pivot, rotate, translate back: the rotation turns about (0, pivotHeight,
    // -pivotForward), e.g. a height of 2 and forward offset of 1 rotate about y = 2, z = -1
    // instead of the feet.
    matrices.func_227861_a_(0.0D, pivotHeight, -pivotForward);
    matrices.func_227863_a_(flight.getModelRelativeQuaternion(rotationYaw));
    matrices.func_227861_a_(0.0D, -pivotHeight, pivotForward);
  }

  @Override
  public boolean func_225626_a_(
      SusanooPilotEntity entity, ClippingHelper camera, double cameraX, double cameraY, double cameraZ) {
    // Without a synchronized profile the proxy is culled, matching the early return in the render
    // method.
    if (entity == null || entity.getSynchronizedPilotedRigProfile() == null) return false;
    // The vanilla bounding-box test is tried first; only when it fails is the wider flight
    // envelope checked, because a flight rotation can swing the shell outside the entity's box.
    if (super.func_225626_a_(entity, camera, cameraX, cameraY, cameraZ)) return true;

    // Falls back to partial ticks of 0 when no Minecraft instance exists.
    float partialTicks = Minecraft.func_71410_x() == null ? 0.0F : Minecraft.func_71410_x().func_184121_ak();
    PerfectSusanooFlightRenderTransform.Rotation flight =
        PerfectSusanooFlightRenderTransform.sample(entity, partialTicks);
    // A flight that is not applied, has no world orientation, or no camera helper to test against
    // leaves the proxy culled.
    if (!flight.isApplied() || flight.getWorldOrientation() == null || camera == null) return false;

    return camera.func_228957_a_(
        PerfectSusanooFlightRenderTransform.conservativeFlightEnvelope(
            entity.func_213303_ch(), flight.getStableHeadingYawDegrees(), entity.getPilotedRigProfile()));
  }

  /**
   * Renders the entity with a caller-supplied pose in place of the one the biped model computes.
   */
  public void renderWithPose(
      SusanooPilotEntity entity,
      float entityYaw,
      float partialTicks,
      MatrixStack matrices,
      IRenderTypeBuffer buffers,
      int packedLight,
      SusanooBipedPose pose) {
    // The previous pose is saved and restored in finally, so nested calls unwind correctly and an
    // exception in rendering cannot leave this pose injected for later frames.
    SusanooBipedPose previous = injectedPose;
    injectedPose = pose;
    try {
      func_225623_a_(entity, entityYaw, partialTicks, matrices, buffers, packedLight);
    } finally {
      injectedPose = previous;
    }
  }

  /**
   * Without an injected pose, builds one from the renderer model's head, body, arm and leg parts,
   * which the vanilla render pass poses through setupAnim before layers run.
   */
  SusanooBipedPose currentPose() {
    return injectedPose == null
        ? SusanooBipedPose.fromParts(
            field_77045_g.field_78115_e,
            field_77045_g.field_78116_c,
            field_77045_g.field_178723_h,
            field_77045_g.field_178724_i,
            field_77045_g.field_178721_j,
            field_77045_g.field_178722_k)
        : injectedPose;
  }

  /**
   * Passed to addOwnerHeadLook as externallyPrepared, so injected poses keep their own head
   * rotation during perfect flight.
   */
  private boolean hasInjectedPose() {
    return injectedPose != null;
  }

  static SusanooBipedPose preparePerfectFlightHeadPose(
      SusanooBipedPose sampledPose, boolean externallyPrepared) {
    // A null pose is rejected with IllegalArgumentException, which GeoLayer's render catches and
    // drops the frame's shell.
    if (sampledPose == null) {
      throw new IllegalArgumentException("Perfect Susanoo flight pose is required.");
    }
    // Externally prepared poses are kept as they are; built-in poses get a neutral head baseline.
    return externallyPrepared ? sampledPose : sampledPose.withHeadRotation(0.0F, 0.0F, 0.0F);
  }

  /**
   * Adds the owner's interpolated head look to the sampled pose as pitch plus head yaw relative to
   * body yaw, both in radians.
   */
  static SusanooBipedPose composeOwnerHeadLook(
      SusanooBipedPose sampledPose,
      float previousHeadYawDegrees,
      float headYawDegrees,
      float previousBodyYawDegrees,
      float bodyYawDegrees,
      float previousPitchDegrees,
      float pitchDegrees,
      float partialTicks) {
    if (sampledPose == null) {
      throw new IllegalArgumentException("Susanoo owner look requires a sampled pose.");
    }
    // Clamped to 0..1 so callers passing out-of-range partial ticks cannot extrapolate past either
    // tick.
    float time = MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F);
    // Yaw interpolates along the shortest arc, e.g. from 170 to -170 the wrapped difference is 20,
    // so at 0.5 the head yaw is 180 rather than 0.
    float sampledHeadYaw = lerpWrappedDegrees(previousHeadYawDegrees, headYawDegrees, time);
    float sampledBodyYaw = lerpWrappedDegrees(previousBodyYawDegrees, bodyYawDegrees, time);
    // The head-minus-body difference is wrapped again, so a head at 350 and body at 10 gives -20
    // degrees of relative yaw instead of 340.
    float relativeYaw =
        (float) Math.toRadians(MathHelper.func_76142_g(sampledHeadYaw - sampledBodyYaw));
    // Pitch is interpolated linearly without wrapping.
    float sampledPitch = previousPitchDegrees + (pitchDegrees - previousPitchDegrees) * time;
    float pitch = (float) Math.toRadians(sampledPitch);
    return sampledPose.withAdditiveHeadLook(pitch, relativeYaw);
  }

  /**
   * Adds the difference, wrapped into the -180..180 range, scaled by partialTicks to the previous
   * angle; the result itself is not wrapped.
   */
  private static float lerpWrappedDegrees(float previousDegrees, float degrees, float partialTicks) {
    return previousDegrees
        + MathHelper.func_76142_g(degrees - previousDegrees) * partialTicks;
  }

  /**
   * Returns the profile's armature scale, rejecting null profiles and NaN, infinite, zero or
   * negative scales with IllegalArgumentException.
   */
  static float runtimeRootScale(SusanooPilotedRigProfile profile) {
    if (profile == null
        || !Double.isFinite(profile.getArmatureScale())
        || profile.getArmatureScale() <= 0.0D) {
      throw new IllegalArgumentException("Piloted runtime root scale must be finite and positive.");
    }
    return (float) profile.getArmatureScale();
  }

  /**
   * Scales the stack about the biped feet plane, then lowers by the ground offset in scaled units;
   * with scale 2 and ground offset 0.25, a point on the feet plane at y = 1.5 lands at (1.5 -
   * 1.75) * 2 + 1.5 = 1.0.
   */
  static void applyRuntimeRootScale(MatrixStack matrices, SusanooPilotedRigProfile profile) {
    if (matrices == null) {
      throw new IllegalArgumentException("Piloted runtime root scale requires matrices.");
    }
    float scale = runtimeRootScale(profile);
    // Moving to the feet plane first keeps the feet fixed while the body grows or shrinks around
    // them.
    matrices.func_227861_a_(0.0D, NORMALIZED_BIPED_FEET_PLANE, 0.0D);
    matrices.func_227862_a_(scale, scale, scale);
    matrices.func_227861_a_(
        0.0D, -NORMALIZED_BIPED_FEET_PLANE - profile.getGroundOffset(), 0.0D);
  }

  /**
   * Item scale expressed inside the already root-scaled stack: item scale 3 under a root scale of
   * 2 returns 1.5, so the net on-screen scale is 3.
   */
  static float socketLocalItemScale(SusanooPilotedRigProfile profile) {
    if (profile == null
        || !Double.isFinite(profile.getItemScale())
        || profile.getItemScale() <= 0.0D) {
      throw new IllegalArgumentException("Piloted item scale must be finite and positive.");
    }
    // Divides by runtimeRootScale, which also validates the armature scale, so either invalid
    // value throws.
    return (float) (profile.getItemScale() / runtimeRootScale(profile));
  }

  @Override
  public ResourceLocation func_110775_a(SusanooPilotEntity entity) {
    return entity.getPilotedRigProfile().getTextureResource();
  }

  /**
   * Builds a static asset when the profile has no animation resource and an animated one
   * otherwise; a null profile throws.
   */
  static GeoModelAsset pilotedGeoAsset(SusanooPilotedRigProfile profile) {
    if (profile == null) {
      throw new IllegalArgumentException("Piloted Susanoo rendering requires a rig profile.");
    }
    return profile.getAnimationResource() == null
        ? GeoModelAsset.staticModel(profile.getGeometryResource(), profile.getGeometryIdentifier())
        : GeoModelAsset.animatedModel(
            profile.getGeometryResource(),
            profile.getGeometryIdentifier(),
            profile.getAnimationResource());
  }

  /**
   * Always false, so the vanilla name label is never drawn above the proxy.
   */
  @Override
  protected boolean func_177070_b(SusanooPilotEntity entity) {
    return false;
  }

  /**
   * Biped model used only for its posed parts; setupAnim fills them and the shell layer reads
   * them.
   */
  public static final class PoseOnlyBipedModel extends BipedModel<SusanooPilotEntity> {
    private PoseOnlyBipedModel() {
      super(0.0F);
    }

    @Override
    public void func_225598_a_(
        MatrixStack matrices,
        IVertexBuilder vertices,
        int packedLight,
        int packedOverlay,
        float red,
        float green,
        float blue,
        float alpha) {
      // Intentionally empty; this model only supplies posed part transforms.
    }

    /**
     * Crouch is taken from the proxy's own pose, arm poses from the owner player.
     */
    @Override
    public void func_225597_a_(
        SusanooPilotEntity entity,
        float limbSwing,
        float limbSwingAmount,
        float ageInTicks,
        float netHeadYaw,
        float headPitch) {
      // Head look is handled in SusanooBipedPose, so vanilla gets zero head yaw and pitch and only
      // captures the owner's crouch and held-arm state.
      this.field_228270_o_ = entity != null && entity.func_213283_Z() == Pose.CROUCHING;
      // Arm poses are assigned before the super call because vanilla setupAnim reads them to
      // rotate the arms.
      applyOwnerArmPoses(entity == null ? null : entity.getOwnerPlayer());
      super.func_225597_a_(entity, limbSwing, limbSwingAmount, ageInTicks, 0.0F, 0.0F);
    }

    /**
     * Writes main and off-hand arm poses into the model's left and right arm pose fields according
     * to the owner's primary hand; with no owner both arms are EMPTY.
     */
    private void applyOwnerArmPoses(@Nullable PlayerEntity owner) {
      if (owner == null) {
        this.field_187076_m = BipedModel.ArmPose.EMPTY;
        this.field_187075_l = BipedModel.ArmPose.EMPTY;
        return;
      }
      BipedModel.ArmPose main = armPose(owner, Hand.MAIN_HAND);
      BipedModel.ArmPose off = armPose(owner, Hand.OFF_HAND);
      // When the main-hand pose is two-handed, the off hand is reduced to a plain ITEM or EMPTY
      // pose so it does not compete with the main hand.
      if (main.func_241657_a_()) {
        off = owner.func_184592_cb().func_190926_b() ? BipedModel.ArmPose.EMPTY : BipedModel.ArmPose.ITEM;
      }
      // For a left-handed owner the main-hand pose goes to the left arm field and the off-hand
      // pose to the right.
      if (owner.func_184591_cq() == HandSide.LEFT) {
        this.field_187075_l = main;
        this.field_187076_m = off;
      } else {
        this.field_187076_m = main;
        this.field_187075_l = off;
      }
    }

    /**
     * Picks an arm pose for one hand: EMPTY for an empty stack, a use-action pose while that hand
     * is actively being used, CROSSBOW_HOLD for a loaded crossbow outside a swing, otherwise ITEM.
     */
    private static BipedModel.ArmPose armPose(PlayerEntity owner, Hand hand) {
      ItemStack stack = owner.func_184586_b(hand);
      if (stack.func_190926_b()) return BipedModel.ArmPose.EMPTY;
      // Active use with an action other than the four listed, such as eating, falls through to
      // ITEM.
      if (owner.func_184600_cs() == hand && owner.func_184605_cv() > 0) {
        UseAction action = stack.func_77975_n();
        if (action == UseAction.BLOCK) return BipedModel.ArmPose.BLOCK;
        if (action == UseAction.BOW) return BipedModel.ArmPose.BOW_AND_ARROW;
        if (action == UseAction.SPEAR) return BipedModel.ArmPose.THROW_SPEAR;
        if (action == UseAction.CROSSBOW) return BipedModel.ArmPose.CROSSBOW_CHARGE;
      } else if (!owner.field_82175_bq
          && stack.func_77973_b() instanceof net.minecraft.item.CrossbowItem
          && net.minecraft.item.CrossbowItem.func_220012_d(stack)) {
        return BipedModel.ArmPose.CROSSBOW_HOLD;
      }
      return BipedModel.ArmPose.ITEM;
    }
  }

  /**
   * The only layer on this renderer; draws the pilot, shell passes and attachments from one
   * sampled Geo snapshot.
   */
  private static final class GeoLayer extends LayerRenderer<SusanooPilotEntity, PoseOnlyBipedModel> {
    private static final String[] MANNEQUIN_PARTS = {
      "_Head", "Body", "RightArm", "LeftArm", "RightLeg", "LeftLeg"
    };

    private final SusanooPilotRenderer renderer;
    /**
     * One portrait renderer per layer, reused for every proxy this renderer draws.
     */
    private final SusanooEmbeddedPilotPortraitRenderer embeddedPilotPortrait =
        new SusanooEmbeddedPilotPortraitRenderer();

    private GeoLayer(SusanooPilotRenderer renderer) {
      super(renderer);
      this.renderer = renderer;
    }

    @Override
    public void func_225628_a_(
        MatrixStack matrices,
        IRenderTypeBuffer buffers,
        int packedLight,
        SusanooPilotEntity proxy,
        float limbSwing,
        float limbSwingAmount,
        float partialTicks,
        float ageInTicks,
        float netHeadYaw,
        float headPitch) {
      // Renders the shell: resolves pose, material and fade, samples the asset once, then draws
      // every pass from that single snapshot.
      SusanooPilotedRigProfile profile = proxy.getSynchronizedPilotedRigProfile();
      if (profile == null) return;

      PlayerEntity owner = proxy.getOwnerPlayer();
      // A fully concealed owner hides the entire proxy, not only the pilot.
      if (owner instanceof net.minecraft.client.entity.player.AbstractClientPlayerEntity
          && CrowConcealmentClientState.isFullyConcealed(
              (net.minecraft.client.entity.player.AbstractClientPlayerEntity) owner)) {
        return;
      }

      // Cockpit mode needs both the local-cockpit check and first-person view; it hides the
      // shell's head, body and legs and skips the embedded pilot.
      boolean cockpit =
          owner != null
              && SusanooPilotClientView.isLocalCockpit(owner)
              && Minecraft.func_71410_x().field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
      // Head look is applied before the action pose, so the action pose is built on top of the
      // owner's look.
      SusanooBipedPose pose =
          addOwnerHeadLook(
              renderer.currentPose(), owner, proxy, partialTicks, renderer.hasInjectedPose());
      pose = SusanooWeaponGeoRenderer.applyActionPose(owner, pose);
      Material material =
          Material.resolve(
              proxy.getColor(),
              owner instanceof net.minecraft.client.entity.player.AbstractClientPlayerEntity
                  && SusanooTenseiganPalette.isOverrideActive(
                      (net.minecraft.client.entity.player.AbstractClientPlayerEntity) owner));
      // The owner's visual snapshot drives the fade even when it does not match this proxy, in
      // which case fadeAlpha returns 0; matchingVisual keeps it only on a stage and type match.
      PlayerSusanooVisualState.Snapshot ownerVisual = ownerVisual(proxy, owner);
      float fadeAlpha = fadeAlpha(proxy, ownerVisual, partialTicks);
      PlayerSusanooVisualState.Snapshot visual = matchingVisual(proxy, ownerVisual);
      // Outside dismissal a zero fade means nothing is drawn; during dismissal rendering continues
      // so the fade-out passes still run down to zero alpha.
      if (!proxy.isDismissalFading() && fadeAlpha <= 0.0F) return;

      // Attachments follow the fade only during a stage-up reveal; otherwise they draw fully
      // opaque regardless of fadeAlpha.
      float attachmentAlpha = visual != null && visual.isStageUpReveal() ? fadeAlpha : 1.0F;
      GeoModelAsset asset = SusanooPilotRenderer.pilotedGeoAsset(profile);

      // Legs are never hidden for the proxy itself; the room policy then adjusts the alpha
      // settings of these options.
      GeoRenderOptions options =
          SusanooPilotRoomRenderPolicy.applyAlpha(
              options(profile, pose, cockpit, false),
              profile);
      try {
        GeoRenderSnapshot sampled =
            GeoModelRenderer.INSTANCE.sample(
                asset, playback(proxy, profile, partialTicks), options);
        // Required bones are checked before the matrix push, so a rig missing a bone throws before
        // anything is drawn.
        validateRequiredBones(sampled, profile);
        matrices.func_227860_a_();
        try {
          // Scale the whole proxy about the biped feet plane.
          SusanooPilotRenderer.applyRuntimeRootScale(matrices, profile);

          // The embedded pilot only appears while the proxy is not dismissing and attachments are
          // fully opaque, so it does not pop in half-faded.
          if (!proxy.isDismissalFading() && attachmentAlpha >= 1.0F) {
            renderPilotInRoom(
                sampled, matrices, buffers, proxy, owner, profile, pose, partialTicks, cockpit);
          }
          renderMaterials(
              sampled, matrices, buffers, proxy, profile, material, partialTicks, fadeAlpha, visual);
          // Weapon attachments are skipped during dismissal; only the shell fades out.
          if (!proxy.isDismissalFading()) {
            renderShellAttachments(
                sampled, pose, matrices, buffers, owner, profile, proxy, partialTicks, cockpit,
                attachmentAlpha);
          }
        } finally {
          // Pop runs in finally, so the stack is balanced before the outer catch swallows a
          // failure.
          matrices.func_227865_b_();
        }
      } catch (GeoAssetException | IllegalArgumentException exception) {
        // Asset errors are reported to the Geo renderer; an IllegalArgumentException simply drops
        // this frame's shell without a report.
        if (exception instanceof GeoAssetException) {
          GeoModelRenderer.INSTANCE.reportFailure(asset, (GeoAssetException) exception);
        }
      }
    }

    private static void renderShellAttachments(
        GeoRenderSnapshot snapshot,
        SusanooBipedPose pose,
        MatrixStack matrices,
        IRenderTypeBuffer buffers,
        @Nullable PlayerEntity owner,
        SusanooPilotedRigProfile profile,
        SusanooPilotEntity proxy,
        float partialTicks,
        boolean cockpit,
        float attachmentAlpha) {
      // Catches its own failures so an attachment error cannot cancel the shell body drawn just
      // before it.
      try {
        SusanooWeaponGeoRenderer.render(
            snapshot,
            pose,
            matrices,
            buffers,
            owner,
            profile,
            proxy.getSusanooType(),
            proxy.getColor(),
            proxy.getVisualSeed(),
            partialTicks,
            cockpit,
            attachmentAlpha);
      } catch (GeoAssetException | IllegalArgumentException ignored) {
        // Attachment failures must not hide the shell body.
      }
    }

    /**
     * Plays the profile's clip, timed by the wing animation clock, only during perfect flight with
     * a clip present; any other case resets that proxy's clock and uses a static pose.
     */
    private static GeoAnimationPlayback playback(
        SusanooPilotEntity proxy, SusanooPilotedRigProfile profile, float partialTicks) {
      if (proxy.isPerfectFlightActive() && profile.getAnimationClip() != null) {
        return GeoAnimationPlayback.clip(
            profile.getAnimationClip(),
            PerfectSusanooWingAnimationClock.sample(proxy, partialTicks));
      }
      PerfectSusanooWingAnimationClock.reset(proxy);
      return GeoAnimationPlayback.staticPose();
    }

    private static float fadeAlpha(
        SusanooPilotEntity proxy,
        @Nullable PlayerSusanooVisualState.Snapshot visual,
        float partialTicks) {
      // Dismissal fades linearly over 5 ticks: 2 elapsed ticks give 1 - 2/5 = 0.6, and 5 or more
      // give 0.
      if (proxy.isDismissalFading()) {
        double dismissalElapsed = proxy.getDismissalFadeElapsedTicks(partialTicks);
        // Dismissal particles are fed only during the first 5 ticks, never at logical stage 5, and
        // not while a stage-down outburst is active for the owner.
        if (proxy.getLogicalStage() != 5
            && !SusanooStageDownOutburstClientEmitter.isActive(proxy.getOwnerEntityId())
            && dismissalElapsed < 5.0D) {
          // The last argument is the tick dismissal began: current game time minus the whole
          // elapsed ticks sampled at partial tick 0.
          SusanooDismissalParticleEmitter.observe(
              proxy,
              proxy.getColor(),
              proxy.getLogicalStage(),
              proxy.getPilotedRigProfile().getCollisionWidth(),
              proxy.getPilotedRigProfile().getCollisionHeight(),
              proxy.getVisualSeed(),
              proxy.field_70170_p.func_82737_E() - (long) proxy.getDismissalFadeElapsedTicks(0.0F));
        }
        return (float)
            Math.max(
                0.0D,
                Math.min(
                    1.0D,
                    1.0D - dismissalElapsed / 5.0D));
      }

      // Without a visual snapshot the fade counts from the proxy's activation tick.
      long fadeStart = proxy.getActivationGameTick();
      if (visual != null) {
        // A visual for another stage or type hides the proxy until the snapshot and proxy agree.
        if (visual.getStage() != proxy.getLogicalStage()
            || visual.getType() != proxy.getSusanooType()) {
          return 0.0F;
        }
        // A matching visual replaces the activation tick with its own fade start and passes its
        // stage-up reveal flag.
        fadeStart = visual.getFadeStartGameTick();
        return SusanooActivationFade.multiplier(
            proxy.field_70170_p.func_82737_E(), fadeStart, partialTicks, visual.isStageUpReveal());
      }
      return SusanooActivationFade.multiplier(proxy.field_70170_p.func_82737_E(), fadeStart, partialTicks);
    }

    /**
     * Keeps the owner's visual snapshot only if it matches this proxy's logical stage and Susanoo
     * type; otherwise null.
     */
    @Nullable
    private static PlayerSusanooVisualState.Snapshot matchingVisual(
        SusanooPilotEntity proxy, @Nullable PlayerSusanooVisualState.Snapshot visual) {
      if (visual == null
          || visual.getStage() != proxy.getLogicalStage()
          || visual.getType() != proxy.getSusanooType()) return null;
      return visual;
    }

    /**
     * Looks the snapshot up by the proxy's owner entity id first and falls back to the client
     * player object when that lookup is empty.
     */
    @Nullable
    private static PlayerSusanooVisualState.Snapshot ownerVisual(
        SusanooPilotEntity proxy, @Nullable PlayerEntity owner) {
      PlayerSusanooVisualState.Snapshot visual =
          PlayerSusanooVisualState.getByEntityId(proxy.getOwnerEntityId());
      if (visual == null && owner instanceof net.minecraft.client.entity.player.AbstractClientPlayerEntity) {
        visual =
            PlayerSusanooVisualState.get(
                (net.minecraft.client.entity.player.AbstractClientPlayerEntity) owner);
      }
      return visual;
    }

    /**
     * Without an owner the pose is returned unchanged; during perfect flight the flight head rule
     * applies instead of the owner's look.
     */
    private static SusanooBipedPose addOwnerHeadLook(
        SusanooBipedPose sampledPose,
        @Nullable PlayerEntity owner,
        SusanooPilotEntity proxy,
        float partialTicks,
        boolean externallyPrepared) {
      if (owner == null) return sampledPose;
      if (proxy.isPerfectFlightActive()) {
        // Flight poses bypass the owner's vanilla head look.
        return preparePerfectFlightHeadPose(sampledPose, externallyPrepared);
      }
      // Head yaw and pitch come from the owner, but the body yaw is the proxy's, so the relative
      // head turn is measured against the shell's body.
      return composeOwnerHeadLook(
          sampledPose,
          owner.field_70758_at,
          owner.field_70759_as,
          proxy.field_70760_ar,
          proxy.field_70761_aq,
          owner.field_70127_C,
          owner.field_70125_A,
          partialTicks);
    }

    /**
     * Builds render options: hides the player bone subtree and separate weapon bone cubes, adds
     * every biped part as an additive bone pose, adds segment poses for articulated parts, and
     * hides parts for cockpit or hideLegs.
     */
    private static GeoRenderOptions options(
        SusanooPilotedRigProfile profile,
        SusanooBipedPose pose,
        boolean cockpit,
        boolean hideLegs) {
      GeoRenderOptions options = GeoRenderOptions.defaults().hideSubtree(profile.getPlayerBoneName());
      // Weapon bones that are the arm bones themselves are not hidden, since hiding their cubes
      // would remove the arms.
      if (!"bipedRightArm".equals(profile.getRightWeaponBoneName())) {
        options = options.hideBoneCubes(profile.getRightWeaponBoneName());
      }
      if (!"bipedLeftArm".equals(profile.getLeftWeaponBoneName())) {
        options = options.hideBoneCubes(profile.getLeftWeaponBoneName());
      }
      // Each biped part maps onto the Geo bone of the same biped name as an additive offset, so
      // the authored pose stays underneath.
      options =
          options
              .withAdditiveBonePose(
                  "bipedBody",
                  bonePose(
                      pose.bodyPositionX,
                      pose.bodyPositionY,
                      pose.bodyPositionZ,
                      pose.bodyX,
                      pose.bodyY,
                      pose.bodyZ))
              .withAdditiveBonePose(
                  "bipedHead",
                  bonePose(
                      pose.headPositionX,
                      pose.headPositionY,
                      pose.headPositionZ,
                      pose.headX,
                      pose.headY,
                      pose.headZ))
              .withAdditiveBonePose(
                  "bipedRightArm",
                  bonePose(
                      pose.rightArmPositionX,
                      pose.rightArmPositionY,
                      pose.rightArmPositionZ,
                      pose.rightArmX,
                      pose.rightArmY,
                      pose.rightArmZ))
              .withAdditiveBonePose(
                  "bipedLeftArm",
                  bonePose(
                      pose.leftArmPositionX,
                      pose.leftArmPositionY,
                      pose.leftArmPositionZ,
                      pose.leftArmX,
                      pose.leftArmY,
                      pose.leftArmZ))
              .withAdditiveBonePose(
                  "bipedRightLeg",
                  bonePose(
                      pose.rightLegPositionX,
                      pose.rightLegPositionY,
                      pose.rightLegPositionZ,
                      pose.rightLegX,
                      pose.rightLegY,
                      pose.rightLegZ))
              .withAdditiveBonePose(
                  "bipedLeftLeg",
                  bonePose(
                      pose.leftLegPositionX,
                      pose.leftLegPositionY,
                      pose.leftLegPositionZ,
                      pose.leftLegX,
                      pose.leftLegY,
                      pose.leftLegZ));
      // Articulated poses add a lower-segment pose on top of the whole-bone pose for the torso
      // and, below, for each limb.
      if (pose.hasArticulatedBody()) {
        options =
            options.withSegmentedBonePose("bipedBody", segmentPose(pose.lowerTorso));
      }
      if (pose.hasArticulatedLimbs()) {
        options =
            options
                .withSegmentedBonePose(
                    "bipedRightArm", segmentPose(pose.rightForearm))
                .withSegmentedBonePose(
                    "bipedLeftArm", segmentPose(pose.leftForearm))
                .withSegmentedBonePose(
                    "bipedRightLeg", segmentPose(pose.rightLowerLeg))
                .withSegmentedBonePose(
                    "bipedLeftLeg", segmentPose(pose.leftLowerLeg));
      }
      // Cockpit takes precedence over hideLegs and keeps only the arms of the humanoid visible.
      if (cockpit) {
        options =
            options
                .hideSubtree("bipedHead")
                .hideSubtree("bipedBody")
                .hideSubtree("bipedRightLeg")
                .hideSubtree("bipedLeftLeg");
      } else if (hideLegs) {
        options =
            options
                .hideSubtree("bipedRightLeg")
                .hideSubtree("bipedLeftLeg");
      }
      return options;
    }

    /**
     * Positions pass through as pixels while X and Z rotations are negated and Y kept, with unit
     * scale.
     */
    private static GeoBonePose bonePose(
        float positionX, float positionY, float positionZ, float x, float y, float z) {
      return GeoBonePose.ofPixelsRadians(
          positionX, positionY, positionZ, -x, y, -z, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Splits a limb at a horizontal seam at its pivot height; the lower part uses the segment's
     * skinning matrices when present, otherwise a bone pose built from its position and rotation.
     */
    private static GeoBoneSegmentPose segmentPose(SusanooBipedPose.LimbSegment segment) {
      if (segment.hasSkinningMatrices()) {
        return GeoBoneSegmentPose.atHorizontalSeamMatrices(
            segment.pivotX,
            segment.pivotY,
            segment.pivotZ,
            segment.pivotY,
            segment.getUpperSkinningMatrix(),
            segment.getLowerSkinningMatrix());
      }
      return GeoBoneSegmentPose.atHorizontalSeam(
          segment.pivotX,
          segment.pivotY,
          segment.pivotZ,
          segment.pivotY,
          bonePose(
              segment.positionX,
              segment.positionY,
              segment.positionZ,
              segment.rotationX,
              segment.rotationY,
              segment.rotationZ));
    }

    /**
     * Throws on the first required bone absent from the snapshot; an empty requirement list always
     * passes.
     */
    private static void validateRequiredBones(
        GeoRenderSnapshot snapshot, SusanooPilotedRigProfile profile) {
      for (String bone : profile.getRequiredBones()) {
        if (!snapshot.hasBone(bone)) {
          throw new GeoAssetException(
              "Piloted " + profile.getType().getId() + " rig is missing required bone " + bone + ".");
        }
      }
    }

    /**
     * Draws the same snapshot in up to five passes: base shell, noise, energy, an optional opaque
     * fullbright layer, then cracks.
     */
    private void renderMaterials(
        GeoRenderSnapshot snapshot,
        MatrixStack matrices,
        IRenderTypeBuffer buffers,
        SusanooPilotEntity proxy,
        SusanooPilotedRigProfile profile,
        Material material,
        float partialTicks,
        float fadeAlpha,
        @Nullable PlayerSusanooVisualState.Snapshot visual) {
      ResourceLocation texture = profile.getTextureResource();
      // Base shell alpha is 0.75 times the fade, e.g. 0.75 at full fade and 0.375 at half.
      float shellAlpha = STAGE_THREE_BASE_ALPHA * fadeAlpha;
      snapshot.render(
          matrices,
          buffers.getBuffer(PlayerSusanooShellRenderType.get(texture)),
          FULL_LIGHT,
          LivingRenderer.func_229117_c_(proxy, 0.0F),
          material.baseRed,
          material.baseGreen,
          material.baseBlue,
          shellAlpha);
      // Noise and energy passes get the current pose matrix and game time, with the visual seed,
      // so their animated patterns can be computed in model coordinates.
      snapshot.render(
          matrices,
          PlayerSusanooEnergyRenderType.builder(
              buffers,
              proxy.field_70170_p.func_82737_E(),
              partialTicks,
              proxy.getVisualSeed(),
              texture,
              matrices.func_227866_c_().func_227870_a_(),
              true),
          FULL_LIGHT,
          OverlayTexture.field_229196_a_,
          material.noiseRed,
          material.noiseGreen,
          material.noiseBlue,
          material.noiseAlpha * fadeAlpha);
      snapshot.render(
          matrices,
          PlayerSusanooEnergyRenderType.energyLayerBuilder(
              buffers,
              proxy.field_70170_p.func_82737_E(),
              partialTicks,
              proxy.getVisualSeed(),
              texture,
              matrices.func_227866_c_().func_227870_a_(),
              true),
          FULL_LIGHT,
          OverlayTexture.field_229196_a_,
          material.energyRed,
          material.energyGreen,
          material.energyBlue,
          material.energyAlpha * fadeAlpha);
      // The opaque fullbright texture is per logical stage and may be absent; the boolean passed
      // is true only at full fade.
      ResourceLocation opaqueFullbright =
          profile.getOpaqueFullbrightTextureResource(proxy.getLogicalStage());
      if (opaqueFullbright != null && fadeAlpha > 0.0F) {
        snapshot.render(
            matrices,
            buffers.getBuffer(
                PlayerSusanooOpaqueFullbrightRenderType.get(opaqueFullbright, fadeAlpha >= 1.0F)),
            FULL_LIGHT,
            OverlayTexture.field_229196_a_,
            1.0F,
            1.0F,
            1.0F,
            fadeAlpha);
      }
      // Cracks use the shell texture as their mask and derive alpha from the base shell alpha, so
      // they fade with the shell.
      renderCracks(snapshot, matrices, buffers, proxy, visual, texture, shellAlpha, true);
    }

    /**
     * Draws the crack overlay for the visual's crack tier; no visual, a tier of zero or less, or
     * zero shell alpha draws nothing.
     */
    private static void renderCracks(
        GeoRenderSnapshot model,
        MatrixStack matrices,
        IRenderTypeBuffer buffers,
        SusanooPilotEntity proxy,
        @Nullable PlayerSusanooVisualState.Snapshot visual,
        ResourceLocation maskTexture,
        float shellAlpha,
        boolean authoredModelCoordinates) {
      if (visual == null || visual.getCrackTier() <= 0 || shellAlpha <= 0.0F) return;
      model.render(
          matrices,
          PlayerSusanooCrackRenderType.builder(
              buffers,
              visual.getCrackTier(),
              proxy.getVisualSeed(),
              maskTexture,
              matrices.func_227866_c_().func_227870_a_(),
              authoredModelCoordinates),
          FULL_LIGHT,
          OverlayTexture.field_229196_a_,
          1.0F,
          1.0F,
          1.0F,
          PlayerSusanooCrackRenderType.alphaForShell(shellAlpha));
    }

    /**
     * Draws both hands' items on the weapon sockets unless the owner has a usable Susanoo weapon
     * definition that counts as equipment.
     */
    private static void renderHeldItems(
        GeoRenderSnapshot snapshot,
        SusanooBipedPose pose,
        MatrixStack matrices,
        IRenderTypeBuffer buffers,
        @Nullable PlayerEntity owner,
        SusanooPilotedRigProfile profile) {
      if (owner == null) return;
      SusanooWeaponDefinition equipped = SusanooWeaponClientState.resolveUsable(owner);
      if (equipped != null && equipped.isEquipment()) return;
      HandSide mainSide = owner.func_184591_cq();
      ItemStack main = owner.func_184614_ca();
      ItemStack off = owner.func_184592_cb();
      // Main and off items are mapped to sides by primary hand: a left-handed owner's main item
      // goes to the left socket.
      renderHeldItem(
          snapshot,
          pose,
          matrices,
          buffers,
          owner,
          profile,
          mainSide == HandSide.RIGHT ? main : off,
          HandSide.RIGHT);
      renderHeldItem(
          snapshot,
          pose,
          matrices,
          buffers,
          owner,
          profile,
          mainSide == HandSide.LEFT ? main : off,
          HandSide.LEFT);
    }

    /**
     * Draws the owner inside the pilot room bone, skipped in first-person cockpit, for non-client
     * players, and when the room bone is absent or not in the snapshot.
     */
    private void renderPilotInRoom(
        GeoRenderSnapshot snapshot,
        MatrixStack matrices,
        IRenderTypeBuffer buffers,
        SusanooPilotEntity proxy,
        @Nullable PlayerEntity owner,
        SusanooPilotedRigProfile profile,
        SusanooBipedPose pose,
        float partialTicks,
        boolean firstPersonCockpit) {
      String pilotRoom = profile.getPilotRoomBoneName();
      if (firstPersonCockpit
          || !(owner instanceof net.minecraft.client.entity.player.AbstractClientPlayerEntity)
          || pilotRoom == null
          || !snapshot.hasBone(pilotRoom)) return;

      net.minecraft.client.entity.player.AbstractClientPlayerEntity player =
          (net.minecraft.client.entity.player.AbstractClientPlayerEntity) owner;
      matrices.func_227860_a_();
      try {
        snapshot.applyAttachment(matrices, pilotRoom);
        matrices.func_227861_a_(
            profile.getPilotFeetOffsetX(),
            profile.getPilotFeetOffsetY(),
            profile.getPilotFeetOffsetZ());
        // The inverse root scale cancels applyRuntimeRootScale, so with a root scale of 2 the
        // pilot is scaled by 0.5 and keeps player size inside the larger shell.
        float inverseRootScale = 1.0F / SusanooPilotRenderer.runtimeRootScale(profile);
        matrices.func_227862_a_(inverseRootScale, inverseRootScale, inverseRootScale);
        // The drop and depth offsets are applied after unscaling, so they are in unscaled units.
        matrices.func_227861_a_(
            0.0D,
            profile.getEmbeddedPilotVisualDrop(),
            profile.getEmbeddedPilotVisualDepthOffset());
        // The flight pose is passed to the portrait only during perfect flight; otherwise null is
        // passed.
        embeddedPilotPortrait.render(
            player,
            matrices,
            buffers,
            FULL_LIGHT,
            partialTicks,
            proxy.isPerfectFlightActive() ? pose : null);
      } finally {
        matrices.func_227865_b_();
      }
    }

    /**
     * Places one item on a weapon socket: an animated tool transform from the pose wins, otherwise
     * the socket bone (or its lower segment when present) with fixed turns and offsets.
     */
    private static void renderHeldItem(
        GeoRenderSnapshot snapshot,
        SusanooBipedPose pose,
        MatrixStack matrices,
        IRenderTypeBuffer buffers,
        PlayerEntity owner,
        SusanooPilotedRigProfile profile,
        ItemStack item,
        HandSide side) {
      if (item == null || item.func_190926_b()) return;
      matrices.func_227860_a_();
      try {
        // Bows and crossbows always use the left socket, whichever hand holds them.
        boolean shootable =
            item.func_77973_b() instanceof BowItem
                || item.func_77973_b() instanceof net.minecraft.item.CrossbowItem;
        boolean left = shootable || side == HandSide.LEFT;
        Matrix4f animatedTool = pose == null ? null : pose.getWeaponTransform(left);
        String attachmentBone =
            left ? profile.getLeftWeaponBoneName() : profile.getRightWeaponBoneName();
        // The lower-segment socket is used only without an animated tool transform.
        boolean lowerSegment = animatedTool == null && snapshot.hasLowerSegmentAttachment(attachmentBone);
        if (animatedTool != null) {
          applyCompleteToolTransform(matrices, animatedTool);
        } else {
          if (lowerSegment) {
            snapshot.applyLowerSegmentAttachment(matrices, attachmentBone);
          } else {
            snapshot.applyAttachment(matrices, attachmentBone);
          }
          matrices.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(-90.0F));
          matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180.0F));
          // Sideways offset mirrors by side, and the depth offset is 0.25 smaller on a lower
          // segment than on the whole bone.
          matrices.func_227861_a_(left ? -0.0625D : 0.0625D, 0.125D, lowerSegment ? -0.375D : -0.625D);
        }
        // The extra bow adjustment applies only to socket placement, never on top of an animated
        // tool transform.
        if (animatedTool == null && item.func_77973_b() instanceof BowItem) {
          matrices.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(-90.0F));
          matrices.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(-10.0F));
          matrices.func_227861_a_(0.06D, 0.10D, 0.0D);
        }
        float localScale = SusanooPilotRenderer.socketLocalItemScale(profile);
        // Scaling is skipped when the local scale is within 1e-6 of 1.
        if (Math.abs(localScale - 1.0F) > 1.0E-6F) {
          matrices.func_227862_a_(localScale, localScale, localScale);
        }

        net.minecraft.client.renderer.ItemRenderer itemRenderer =
            Minecraft.func_71410_x().func_175599_af();
        net.minecraft.client.renderer.model.IBakedModel model =
            itemRenderer.func_184393_a(item, owner.field_70170_p, owner);
        // Shootable items always draw with the right-hand transform and not flagged as
        // left-handed, even though they sit on the left socket.
        itemRenderer.func_229111_a_(
            item,
            shootable
                ? net.minecraft.client.renderer.model.ItemCameraTransforms.TransformType
                    .THIRD_PERSON_RIGHT_HAND
                : left
                    ? net.minecraft.client.renderer.model.ItemCameraTransforms.TransformType
                        .THIRD_PERSON_LEFT_HAND
                    : net.minecraft.client.renderer.model.ItemCameraTransforms.TransformType
                        .THIRD_PERSON_RIGHT_HAND,
            shootable ? false : left,
            matrices,
            buffers,
            FULL_LIGHT,
            LivingRenderer.func_229117_c_(owner, 0.0F),
            model);
      } finally {
        matrices.func_227865_b_();
      }
    }

  }

  /**
   * Package-level access to the option building used by the shell layer.
   */
  static GeoRenderOptions humanoidGeoOptions(
      SusanooPilotedRigProfile profile, SusanooBipedPose pose, boolean cockpit, boolean hideLegs) {
    return GeoLayer.options(profile, pose, cockpit, hideLegs);
  }

  /**
   * Package-level access to the required-bone check; throws GeoAssetException on a missing bone.
   */
  static void validateHumanoidRig(GeoRenderSnapshot snapshot, SusanooPilotedRigProfile profile) {
    GeoLayer.validateRequiredBones(snapshot, profile);
  }

  /**
   * Package-level access to held-item socket drawing, with the same equipment-weapon suppression.
   */
  static void renderSocketedItems(
      GeoRenderSnapshot snapshot,
      SusanooBipedPose pose,
      MatrixStack matrices,
      IRenderTypeBuffer buffers,
      @Nullable PlayerEntity owner,
      SusanooPilotedRigProfile profile) {
    GeoLayer.renderHeldItems(snapshot, pose, matrices, buffers, owner, profile);
  }

  /**
   * Multiplies the complete tool transform into the current pose. Normals use the
   * inverse-transpose of its rotation part when that part is invertible.
   */
  static void applyCompleteToolTransform(MatrixStack matrices, Matrix4f transform) {
    // Multiplies the full 4x4 transform into the current pose matrix, including any translation.
    matrices.func_227866_c_().func_227870_a_().func_226595_a_(transform);
    Matrix3f normal = new Matrix3f(transform);
    Matrix3f inverseTranspose = new Matrix3f(normal);
    // A singular rotation part cannot be inverted, so its raw upper 3x3 is used as the normal
    // matrix instead.
    if (inverseTranspose.func_226123_f_()) {
      inverseTranspose.func_226110_a_();
      normal = inverseTranspose;
    }
    matrices.func_227866_c_().func_227872_b_().func_226118_b_(normal);
  }

  /**
   * Per-pass colour and alpha values for the base shell, noise and energy passes, resolved once
   * per frame from the proxy colour.
   */
  static final class Material {
    final float baseRed, baseGreen, baseBlue, noiseRed, noiseGreen, noiseBlue, noiseAlpha;
    final float energyRed, energyGreen, energyBlue, energyAlpha;

    private Material(float baseRed, float baseGreen, float baseBlue, float noiseRed,
        float noiseGreen, float noiseBlue, float noiseAlpha, float energyRed, float energyGreen,
        float energyBlue, float energyAlpha) {
      this.baseRed = baseRed;
      this.baseGreen = baseGreen;
      this.baseBlue = baseBlue;
      this.noiseRed = noiseRed;
      this.noiseGreen = noiseGreen;
      this.noiseBlue = noiseBlue;
      this.noiseAlpha = noiseAlpha;
      this.energyRed = energyRed;
      this.energyGreen = energyGreen;
      this.energyBlue = energyBlue;
      this.energyAlpha = energyAlpha;
    }

    /**
     * The Tenseigan override wins over black and white; black uses fixed channels; white gets a
     * pure white base; other colours mix toward white.
     */
    static Material resolve(SusanooColorValue color, boolean tenseigan) {
      // A null colour throws IllegalArgumentException, which the layer catches, dropping the
      // frame's shell.
      if (color == null) throw new IllegalArgumentException("Susanoo proxy requires a synchronized color.");
      float baseRed = tenseigan ? mix(0.278F, 0.957F, TENSEIGAN_BASE_PALE_MIX)
          : color.isBlack() ? BLACK_SHELL_RED : color.isWhite() ? 1.0F : mix(color.getRed(), 1.0F, BASE_WHITE_MIX);
      float baseGreen = tenseigan ? mix(0.796F, 0.996F, TENSEIGAN_BASE_PALE_MIX)
          : color.isBlack() ? BLACK_SHELL_GREEN : color.isWhite() ? 1.0F : mix(color.getGreen(), 1.0F, BASE_WHITE_MIX);
      float baseBlue = tenseigan ? mix(0.659F, 0.992F, TENSEIGAN_BASE_PALE_MIX)
          : color.isBlack() ? BLACK_SHELL_BLUE : color.isWhite() ? 1.0F : mix(color.getBlue(), 1.0F, BASE_WHITE_MIX);
      float noiseRed = tenseigan ? 0.278F : color.isBlack() ? BLACK_ENERGY_RED : color.getRed();
      float noiseGreen = tenseigan ? 0.796F : color.isBlack() ? BLACK_ENERGY_GREEN : color.getGreen();
      float noiseBlue = tenseigan ? 0.659F : color.isBlack() ? BLACK_ENERGY_BLUE : color.getBlue();
      // Only white without the override gets the fainter noise alpha.
      float noiseAlpha = color.isWhite() && !tenseigan ? WHITE_NOISE_ALPHA : NOISE_ALPHA;
      // White without the override gets white noise and a fixed pale energy colour at low alpha
      // instead of derived energy channels.
      if (color.isWhite() && !tenseigan) {
        return new Material(
            baseRed, baseGreen, baseBlue, 1.0F, 1.0F, 1.0F, noiseAlpha,
            0.82F, 0.94F, 1.0F, WHITE_ENERGY_ALPHA);
      }
      // Black without the override uses the smaller white push; Tenseigan and ordinary colours use
      // the larger one.
      float whiteMix = color.isBlack() && !tenseigan ? BLACK_ENERGY_WHITE_MIX : ENERGY_WHITE_MIX;
      return new Material(
          baseRed, baseGreen, baseBlue, noiseRed, noiseGreen, noiseBlue, noiseAlpha,
          mix(noiseRed, 1.0F, whiteMix), mix(noiseGreen, 1.0F, whiteMix),
          mix(noiseBlue, 1.0F, whiteMix), ENERGY_ALPHA);
    }

    /**
     * Linear interpolation: amount 0 returns from, 1 returns to, e.g. mix(0.5, 1, 0.28) = 0.64.
     */
    private static float mix(float from, float to, float amount) {
      return from + (to - from) * amount;
    }
  }
}
