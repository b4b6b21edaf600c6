/*
 * Draws the Kirin dragon projectile as a rigged body mesh with authored effects, then adds
 * procedural halos, storm clouds, lightning, haze and bright cores placed on anchors sampled from
 * the posed mesh surface. Each frame, the entity's state and phase time pick a clip and a set of
 * alphas from KirinVisualPlan. The rig is sampled, and the pose is moved to the presentation
 * position and yaw and scaled by 7.5. SurfaceField then orders the surface anchors by region for
 * every later pass, and the dominant surges return trunk records that forks, haze and depth cores
 * reuse. Variation is hashed from the entity's visual seed, and a load or draw failure is logged
 * once while the visuals are skipped.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.client.render.effects.LayeredLightningGeometry;
import net.mcreator.iceeramen.client.render.effects.LayeredLightningGeometry.LightningPath;
import net.mcreator.iceeramen.client.render.effects.LayeredLightningGeometry.TopologyClock;
import net.mcreator.iceeramen.client.render.kirin.KirinMeshData;
import net.mcreator.iceeramen.client.render.kirin.KirinMeshData.SemanticRegion;
import net.mcreator.iceeramen.client.render.kirin.KirinMeshData.SurfaceAnchor;
import net.mcreator.iceeramen.client.render.kirin.KirinRigSampler;
import net.mcreator.iceeramen.client.render.kirin.KirinVisualPlan;
import net.mcreator.iceeramen.client.render.kirin.KirinVisualPlan.AtmosphereLod;
import net.mcreator.iceeramen.client.render.kirin.KirinVisualPlan.AtmosphereSlot;
import net.mcreator.iceeramen.client.render.kirin.KirinVisualPlan.AuraLod;
import net.mcreator.iceeramen.client.render.kirin.KirinVisualPlan.Emission;
import net.mcreator.iceeramen.client.render.kirin.KirinVisualPlan.EmissionFamily;
import net.mcreator.iceeramen.client.render.kirin.KirinVisualPlan.SurfaceHalo;
import net.mcreator.iceeramen.systems.jutsu.KirinProjectiles;
import net.mcreator.iceeramen.systems.jutsu.KirinProjectiles.KirinDragonProjectile;
import net.mcreator.iceeramen.systems.jutsu.KirinTiming;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Client-only holder with no instances; it only groups the registration handler, the renderer and
 * its render types.
 */
@OnlyIn(Dist.CLIENT)
public final class KirinDragonRenderer {
 private KirinDragonRenderer() {}
 /**
  * Event handler that registers CustomRender's constructor as the renderer factory for the Kirin
  * dragon entity type when models are registered.
  */
 public static final class ModelRegisterHandler {
  @SubscribeEvent @OnlyIn(Dist.CLIENT)
  public void registerModels(ModelRegistryEvent event) {
   RenderingRegistry.registerEntityRenderingHandler(KirinProjectiles.KIRIN_DRAGON, CustomRender::new);
  }
 }

 @OnlyIn(Dist.CLIENT)
 public static final class CustomRender extends EntityRenderer<KirinDragonProjectile> {
  private static final ResourceLocation BODY_TEXTURE = new ResourceLocation("iceeramen", "textures/entity/kirin_dragon.png");
  private static final ResourceLocation VFX_TEXTURE = new ResourceLocation("iceeramen", "textures/entity/kirin_dragon_vfx.png");
  private static final ResourceLocation ARC_TEXTURE = new ResourceLocation("iceeramen", "textures/particle/lightning_vfx_arc_1.png");
  private static final ResourceLocation HAZE_TEXTURE = new ResourceLocation("iceeramen", "textures/particle/lightning_vfx_haze_1.png");
  /**
   * Cloud billboards borrow a smoke particle texture; the halos and the discharge haze share the
   * haze texture but use different render types.
   */
  private static final ResourceLocation CLOUD_TEXTURE = new ResourceLocation("iceeramen", "textures/particle/wind_air_smoke_3.png");
  /**
   * A plain white texture, so the depth-core ribbons take their look only from the vertex colour
   * and alpha.
   */
  private static final ResourceLocation DEPTH_TEXTURE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");
  /**
   * Packed light value passed to every vertex here, so the effects glow at the same brightness
   * whatever the world light at the entity is.
   */
  private static final int FULL_LIGHT = 15728880;
  /**
   * Render types are built once per class load; the boolean picks sorting for the additive types
   * and texture blur for the cloud type.
   */
  private static final RenderType AUTHORED_VFX_RENDER = KirinRenderTypes.additive("iceeramen_kirin_authored_vfx", VFX_TEXTURE, false);
  private static final RenderType SURFACE_RADIANCE_RENDER = KirinRenderTypes.additive("iceeramen_kirin_surface_radiance", HAZE_TEXTURE, true);
  private static final RenderType STORM_CLOUD_RENDER = KirinRenderTypes.translucentColor("iceeramen_kirin_storm_cloud", CLOUD_TEXTURE, true);
  private static final RenderType LIGHTNING_RENDER = KirinRenderTypes.additive("iceeramen_kirin_real_lightning", ARC_TEXTURE, false);
  private static final RenderType HAZE_RENDER = KirinRenderTypes.additive("iceeramen_kirin_discharge_haze", HAZE_TEXTURE, true);
  private static final RenderType DOMINANT_DEPTH_CORE = KirinRenderTypes.translucentDepth("iceeramen_kirin_dominant_depth_core", DEPTH_TEXTURE);
  /**
   * Extra margin in model-space blocks added on every side of the culling box, on top of a fixed
   * 12, so arcs and clouds that leave the clip bounds are not culled early.
   */
  private static final double AURA_ENVELOPE = 12.0;
  /**
   * Shared by all renderer instances, so only the first failure in the whole session is logged.
   */
  private static boolean reportedAssetFailure;
  /**
   * Shadow radius is zeroed, so no ground shadow is drawn under the dragon.
   */
  public CustomRender(EntityRendererManager renderManager) {super(renderManager); this.field_76989_e = 0;}

  @Override
  public void func_225623_a_(KirinDragonProjectile entity, float entityYaw, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
   // Everything that touches imported assets sits inside this try, so a missing or broken asset
   // hides the dragon instead of crashing the frame.
   try {
    IResourceManager resources = Minecraft.func_71410_x().func_195551_G();
    KirinMeshData mesh = KirinMeshData.get(resources);
    KirinRigSampler rig = KirinRigSampler.get(resources);
    // Unknown animation states fall back to state 0 before they select a clip or alphas.
    final int state = normalizedState(entity.getAnimationState());
    final String clip = KirinVisualPlan.clipForState(state);
    // Negative phase time is clamped to zero before it is converted to the authored timeline.
    final float phaseTicks = Math.max(0F, entity.getPhaseElapsedTicks(partialTicks));
    final float authoredPhaseTicks = KirinTiming.authoredTicks(phaseTicks);
    final float dragonAlpha = KirinVisualPlan.dragonAlpha(state, authoredPhaseTicks);
    final float bodyTextureAlpha = KirinVisualPlan.bodyTextureAlpha(state, authoredPhaseTicks);
    final float authoredVfxAlpha = KirinVisualPlan.authoredVfxAlpha(state, authoredPhaseTicks);
    final float renderAlpha = KirinVisualPlan.maximumRenderAlpha(state, authoredPhaseTicks);
    // When every layer is invisible, rig sampling, surface sampling and all draw calls are
    // skipped.
    if (renderAlpha > 0F) {
     // The rig clip is sampled in seconds: authored ticks divided by 20, so 30 ticks samples 1.5
     // s; the state decides whether the clip loops.
     KirinRigSampler.Pose pose = rig.sample(clip, authoredPhaseTicks / 20.0D, KirinVisualPlan.loops(state));
     // Interpolated entity position between the last tick and the current one, the same point the
     // pose stack is already placed at when this method is called.
     Vector3d authorityPosition = new Vector3d(MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()), MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()), MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
     Vector3d presentationPosition = entity.getPresentationPosition(partialTicks);
     // Difference between where the entity is shown and where it sits for the game; translating by
     // it moves all drawing to the presentation position.
     Vector3d presentationOffset = presentationPosition.func_178788_d(authorityPosition);
     // The push is matched by the pop in the finally block, so an exception mid-draw still leaves
     // the pose stack balanced for later renderers.
     stack.func_227860_a_();
     try {
      // Order matters: translate first, then rotate about Y by 180 minus the presentation yaw,
      // then scale by 7.5. Every later position is in mesh units, so one unit becomes 7.5 blocks,
      // the same factor authoredBounds uses.
      stack.func_227861_a_(presentationOffset.field_72450_a, presentationOffset.field_72448_b, presentationOffset.field_72449_c); stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180F - entity.getPresentationYaw(partialTicks))); stack.func_227862_a_(7.5F, 7.5F, 7.5F);
      // The body uses a stock entity render type with the mesh's own texture, not BODY_TEXTURE, at
      // full light and no overlay tint.
      if (bodyTextureAlpha > 0F) mesh.renderBody(pose, stack, buffers.getBuffer(RenderType.func_228644_e_(mesh.getBodyTexture())), FULL_LIGHT, OverlayTexture.field_229196_a_, bodyTextureAlpha);
      if (authoredVfxAlpha > 0F) mesh.renderVfx(pose, stack, buffers.getBuffer(AUTHORED_VFX_RENDER), authoredVfxAlpha);
      // Procedural layers depend on dragonAlpha alone, so the body or authored VFX can still show
      // while the surface effects are off.
      if (dragonAlpha > 0F) {
       // Squared distance from the camera to the shown position picks both levels of detail.
       double distanceSquared = this.field_76990_c.func_78714_a(presentationPosition.field_72450_a, presentationPosition.field_72448_b, presentationPosition.field_72449_c);
       AuraLod auraLod = KirinVisualPlan.auraLod(distanceSquared);
       AtmosphereLod atmosphereLod = KirinVisualPlan.atmosphereLod(distanceSquared);
       // A single anchor sample must serve both the aura and the atmosphere, so it asks for the
       // larger of their two budgets.
       int anchorBudget = Math.max(auraLod.getSurfaceAnchorBudget(), atmosphereLod.getSurfaceAnchorBudget());
       // The same visual seed drives anchor sampling, anchor ordering and every effect, so a given
       // seed and time always give the same layout.
       SurfaceField surface = SurfaceField.order(mesh.sampleOuterSurfaceAnchors(pose, entity.getKirinVisualSeed(), anchorBudget), entity.getKirinVisualSeed());
       // With fewer than seven ordered anchors, none of the surface effects are drawn.
       if (surface.size() >= 7) {
        // Halos, clouds and lightning are drawn in that order, each with its own builder fetched
        // just before use.
        renderSurfaceRadiance(surface, stack, buffers.getBuffer(SURFACE_RADIANCE_RENDER), authoredPhaseTicks, entity.getKirinVisualSeed(), atmosphereLod, dragonAlpha);
        renderStormClouds(surface, stack, buffers.getBuffer(STORM_CLOUD_RENDER), authoredPhaseTicks, state, entity.getKirinVisualSeed(), atmosphereLod);
        renderLightningAura(surface, stack, buffers, authoredPhaseTicks, state, dragonAlpha, entity.getKirinVisualSeed(), auraLod);
       }
      }
     } finally { stack.func_227865_b_(); }
    }
   } catch (RuntimeException | LinkageError failure) {
    // Catches runtime errors and linkage errors from missing classes or bad assets; the partly
    // drawn frame is left as it is, and later frames try again but log nothing.
    reportAssetFailure(failure);
   }
   // Runs even after a failure, so the base renderer's own work, such as the name tag, still
   // happens.
   super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffers, packedLight);
  }

  /**
   * Only states 1 and 2 are kept; any other value, such as 3 or -1, becomes 0.
   */
  private static int normalizedState(int state) {return state == 1 || state == 2 ? state : 0;}

  /**
   * Draws the halos chosen by the atmosphere level of detail; each halo reads a slot that gives an
   * anchor pair, a blend, drift and breathing.
   */
  private static void renderSurfaceRadiance(SurfaceField surface, MatrixStack stack, IVertexBuilder builder, float age, int seed, AtmosphereLod lod, float dragonAlpha) {
   for (int i = 0; i < lod.getSurfaceHalos(); i++) {
    boolean large = lod.isLargeSurfaceHalo(i);
    SurfaceHalo halo = KirinVisualPlan.surfaceHalo(seed, i, age, large);
    AtmosphereSlot slot = halo.getAnchor();
    SurfacePoint point = surface.morphAtmosphere(slot);
    TangentFrame tangent = TangentFrame.around(point.normal);
    // Height above the surface along the normal: a large halo with a hash value of 0.5 lifts 0.32
    // + 0.5 × 0.24 = 0.44 mesh units, which is 3.3 blocks after scaling.
    double lift = (large ? 0.32D : 0.18D) + random01(slot.getTopologySeed(), 31) * (large ? 0.24D : 0.16D);
    // Sideways shift in the tangent plane: a hashed jitter centred on zero plus the slot's drift,
    // with larger ranges for large halos.
    double offsetA = (random01(slot.getTopologySeed(), 32) - 0.5D) * (large ? 0.56D : 0.32D) + slot.getPrimaryDriftA() * (large ? 0.20D : 0.12D);
    double offsetB = (random01(slot.getTopologySeed(), 33) - 0.5D) * (large ? 0.40D : 0.24D) + slot.getPrimaryDriftB() * (large ? 0.15D : 0.09D);
    Vector3d center = point.position.func_178787_e(point.normal.func_186678_a(lift)).func_178787_e(tangent.a.func_186678_a(offsetA)).func_178787_e(tangent.b.func_186678_a(offsetB));
    // Breathing scales width and height together, so a halo pulses without changing shape.
    float width = halo.getWidth() * slot.getBreathing();
    float height = halo.getHeight() * slot.getBreathing();
    // The spin rate rises slightly with the halo index and the start angle is hashed, so halos do
    // not turn in step.
    float rotation = age * (1.20F + i * 0.07F) + (float)random01(slot.getTopologySeed(), 34) * 360F;
    // Fixed pale-blue tint; the halo alpha is multiplied by dragonAlpha and then rounded and
    // clamped to 0–255.
    LayeredLightningGeometry.drawBillboard(stack, builder, center, width, height, rotation, 132, 228, 255, alphaInt(halo.getAlpha() * dragonAlpha));
   }
  }

  /**
   * Each cloud slot draws two stacked billboards: a lower primary and a higher secondary pushed to
   * the opposite side.
   */
  private static void renderStormClouds(SurfaceField surface, MatrixStack stack, IVertexBuilder builder, float age, int state, int seed, AtmosphereLod lod) {
   // Cloud opacity comes from state and age only; at intensity 1 the primary alpha is 60 and the
   // secondary 36.
   float intensity = KirinVisualPlan.cloudIntensity(state, age);
   int primaryAlpha = alphaInt(60F * intensity), secondaryAlpha = alphaInt(36F * intensity);
   for (int i = 0; i < lod.getCloudSlots(); i++) {
    boolean large = lod.isLargeCloudSlot(i);
    AtmosphereSlot slot = KirinVisualPlan.cloudSlot(seed, i, age, large);
    SurfacePoint point = surface.morphAtmosphere(slot);
    TangentFrame tangent = TangentFrame.around(point.normal);
    // The secondary lift always starts above the largest possible primary lift for the same size,
    // such as 0.58 against at most 0.54 for small slots, so the layers stay stacked.
    double primaryLift = (large ? 0.48D : 0.32D) + random01(slot.getTopologySeed(), 41) * (large ? 0.30D : 0.22D);
    double secondaryLift = (large ? 0.78D : 0.58D) + random01(slot.getTopologySeed(), 42) * (large ? 0.34D : 0.30D);
    double primaryOffsetA = (random01(slot.getTopologySeed(), 43) - 0.5D) * 0.56D, primaryOffsetB = (random01(slot.getTopologySeed(), 44) - 0.5D) * 0.44D;
    double tangentialScale = large ? 1.25D : 1.0D;
    double primaryTangentA = (primaryOffsetA + slot.getPrimaryDriftA() * 0.22D) * tangentialScale, primaryTangentB = (primaryOffsetB + slot.getPrimaryDriftB() * 0.17D) * tangentialScale;
    // Negating the primary jitter and subtracting the secondary drift place the upper cloud across
    // the normal from the lower one; large slots widen both by 1.25.
    double secondaryTangentA = (-primaryOffsetA + (random01(slot.getTopologySeed(), 45) - 0.5D) * 0.28D - slot.getSecondaryDriftA() * 0.20D) * tangentialScale, secondaryTangentB = (-primaryOffsetB + (random01(slot.getTopologySeed(), 46) - 0.5D) * 0.28D - slot.getSecondaryDriftB() * 0.26D) * tangentialScale;
    Vector3d primaryCenter = point.position.func_178787_e(point.normal.func_186678_a(primaryLift)).func_178787_e(tangent.a.func_186678_a(primaryTangentA)).func_178787_e(tangent.b.func_186678_a(primaryTangentB));
    Vector3d secondaryCenter = point.position.func_178787_e(point.normal.func_186678_a(secondaryLift)).func_178787_e(tangent.a.func_186678_a(secondaryTangentA)).func_178787_e(tangent.b.func_186678_a(secondaryTangentB));
    // The two layers spin in opposite directions at different rates, each from a hashed start
    // angle.
    float rotation = age * 0.42F + (float)random01(slot.getTopologySeed(), 47) * 360F, secondaryRotation = -age * 0.31F + (float)random01(slot.getTopologySeed(), 48) * 360F;
    float breathing = slot.getBreathing();
    LayeredLightningGeometry.drawBillboard(stack, builder, primaryCenter, slot.getPrimaryWidth() * breathing, slot.getPrimaryHeight() * breathing, rotation, 68, 160, 205, primaryAlpha);
    LayeredLightningGeometry.drawBillboard(stack, builder, secondaryCenter, slot.getSecondaryWidth() * breathing, slot.getSecondaryHeight() * breathing, secondaryRotation, 117, 208, 235, secondaryAlpha);
   }
  }

  /**
   * Draws all lightning layers. Each family gets the seed XORed with its own constant, so families
   * do not share random streams. All bolt families are drawn into one buffer before the haze and
   * depth-core buffers are requested, because asking a buffer source for another render type can
   * finish the previous batch.
   */
  private static void renderLightningAura(SurfaceField surface, MatrixStack stack, IRenderTypeBuffer buffers, float age, int state, float masterAlpha, int seed, AuraLod lod) {
   if (surface.size() < 4) return;
   float intensity = KirinVisualPlan.auraIntensity(state, age);
   float topologyAge = KirinVisualPlan.auraTopologyAge(state, age);
   IVertexBuilder lightning = buffers.getBuffer(LIGHTNING_RENDER);
   renderSurfaceContours(surface, stack, lightning, topologyAge, seed, lod, intensity, masterAlpha);
   // Dominant surges must come first: they return the trunks that forks, haze and depth cores grow
   // from.
   List<DominantTrunk> dominantTrunks = renderDominantSurges(surface, stack, lightning, topologyAge, seed ^ 0x61C88647, lod, intensity, masterAlpha);
   renderRootedForks(surface, dominantTrunks, stack, lightning, topologyAge, seed ^ 0x165667B1, lod, intensity, masterAlpha);
   renderReturnedCorona(surface, stack, lightning, topologyAge, seed ^ 0x27D4EB2D, lod, intensity, masterAlpha);
   renderExteriorArcs(surface, stack, lightning, topologyAge, seed ^ 0x5BD1E995, lod, intensity, masterAlpha);
   IVertexBuilder haze = buffers.getBuffer(HAZE_RENDER);
   renderDischargeHaze(dominantTrunks, stack, haze, topologyAge, seed ^ 0x6E624EB7, lod, intensity, masterAlpha);
   IVertexBuilder depthCore = buffers.getBuffer(DOMINANT_DEPTH_CORE);
   // Depth cores are drawn last, with the only render type here that writes depth, over the trunks
   // the surges produced.
   renderDominantDepthCores(dominantTrunks, stack, depthCore);
  }

  /**
   * Contours join neighbouring anchors within one region with gapped bolts that move along the
   * anchor chain on the major topology clock.
   */
  private static void renderSurfaceContours(SurfaceField surface, MatrixStack stack, IVertexBuilder builder, float age, int seed, AuraLod lod, float intensity, float masterAlpha) {
   for (int i = 0; i < lod.getContours(); i++) {
    Emission emission = KirinVisualPlan.emission(seed, EmissionFamily.CONTOUR, i, age);
    // Emissions whose pulse is at or below 0.01 are skipped, so a faded emission costs nothing.
    if (emission.getPulse() <= 0.01F) continue;
    int pathSeed = emission.getTopologySeed(); SemanticRegion region = SemanticRegion.values()[emission.getRegionOrdinal()]; int localIndex = emission.getAnchorIndex();
    // The second end is the next anchor index in the same region; morphRegion wraps indices, so
    // the last anchor links back to the first.
    SurfacePoint from = surface.morphRegion(region, localIndex, pathSeed, age, TopologyClock.MAJOR); SurfacePoint to = surface.morphRegion(region, localIndex + 1, pathSeed, age, TopologyClock.MAJOR);
    LayeredLightningGeometry.drawGappedBolt(stack, builder, from.position, to.position, 0.042F, pathSeed, lod.getContourSegments(), age, finalAlpha(0.78F * emission.getPulse(), intensity, masterAlpha), TopologyClock.MAJOR);
   }
  }

  /**
   * Each surge rises from one anchor out to an apex and then returns thinly to the anchor two
   * places along. The list holds one trunk per visible surge in emission order, so it can be
   * shorter than the budget.
   */
  private static List<DominantTrunk> renderDominantSurges(SurfaceField surface, MatrixStack stack, IVertexBuilder builder, float age, int seed, AuraLod lod, float intensity, float masterAlpha) {
   List<DominantTrunk> trunks = new ArrayList<DominantTrunk>(lod.getDominantSurges());
   for (int i = 0; i < lod.getDominantSurges(); i++) {
    Emission emission = KirinVisualPlan.emission(seed, EmissionFamily.DOMINANT, i, age);
    if (emission.getPulse() <= 0.01F) continue;
    int pathSeed = emission.getTopologySeed(); SemanticRegion region = SemanticRegion.values()[emission.getRegionOrdinal()];
    SurfacePoint root = surface.morphRegion(region, emission.getAnchorIndex(), pathSeed, age, TopologyClock.MAJOR); SurfacePoint returned = surface.morphRegion(region, emission.getAnchorIndex() + 2, pathSeed, age, TopologyClock.MAJOR);
    // Reach is a share of the surface span: with span 4 and a hash value of 0.5 it is 4 × 0.475 =
    // 1.9 mesh units.
    double reach = surface.span * lerp(0.35F, 0.60F, random01(pathSeed, 2));
    // The outward direction averages the two anchor normals; if they cancel out, the root normal
    // is used.
    Vector3d outward = safeNormalize(root.normal.func_178787_e(returned.normal).func_186678_a(0.50D), root.normal);
    Vector3d apex = root.position.func_178787_e(outward.func_186678_a(reach));
    float dominantAlpha = finalAlpha(emission.getPulse(), intensity, masterAlpha);
    LightningPath path = LayeredLightningGeometry.drawDominantSurge(stack, builder, null, root.position, apex, 0.110F, pathSeed, lod.getDominantSegments(), age, dominantAlpha);
    // The trunk keeps the drawn path, apex, direction, region, head progress, alpha and width for
    // the later passes.
    trunks.add(new DominantTrunk(path, apex, outward, region, LayeredLightningGeometry.surgeProgress(age, pathSeed), dominantAlpha, 0.110F));
    // The return bolt uses a re-salted seed and the cross clock, so its shape and timing differ
    // from the trunk.
    LayeredLightningGeometry.drawGappedBolt(stack, builder, apex, returned.position, 0.017F, pathSeed ^ 0x2C9277B5, lod.getDominantReturnSegments(), age, finalAlpha(0.82F * emission.getPulse(), intensity, masterAlpha), TopologyClock.CROSS);
   }
   return trunks;
  }

  /**
   * Draws a bright ribbon along the last 0.58 of each trunk behind its head; segments fade in at
   * the tail and brighten toward the head.
   */
  private static void renderDominantDepthCores(List<DominantTrunk> trunks, MatrixStack stack, IVertexBuilder builder) {
   for (DominantTrunk trunk : trunks) {
    // Progress is measured along path segments, so a path needs at least two points.
    int segments = trunk.path.getPointCount() - 1;
    if (segments < 1 || trunk.alpha <= 0.003F || trunk.head <= 0.0F) continue;
    final float trail = 0.58F; float tailStart = Math.max(0F, trunk.head - trail);
    for (int i = 1; i <= segments; i++) {
     float progress = (float)i / (float)segments;
     float middle = (i - 0.5F) / segments;
     // A segment is drawn only when its midpoint is at or behind the head and its end lies past
     // the tail start. With 10 segments and head 0.8, the tail starts at 0.22, so segments 3 to 8
     // draw and 9 is skipped.
     if (middle > trunk.head || progress <= tailStart) continue;
     // The tail fade rises from 0 to 1 over 0.1972 of the path: segment 3 in the example gives
     // (0.25 − 0.22) / 0.1972 ≈ 0.15.
     float trailFade = MathHelper.func_76131_a((middle - tailStart) / Math.max(0.001F, 0.1972F), 0F, 1F);
     float headEnergy = 0.30F + 0.70F * MathHelper.func_76131_a(1F - (trunk.head - middle) / Math.max(0.001F, trail), 0F, 1F);
     // Segment 3 gives headEnergy ≈ 0.34 and an alpha of about 12 for a trunk alpha of 1; segment
     // 8 reaches about 211.
     int alpha = alphaInt(trunk.alpha * trailFade * headEnergy * 225F);
     // Half width is 22% of the trunk width, so 0.110 gives about 0.024 mesh units.
     drawDepthCoreRibbon(stack, builder, trunk.path.getPoint(i - 1), trunk.path.getPoint(i), trunk.width * 0.22F, alpha);
    }
   }
  }

  /**
   * Builds one quad along the segment, turned to face the camera as much as the segment direction
   * allows.
   */
  private static void drawDepthCoreRibbon(MatrixStack stack, IVertexBuilder builder, Vector3d start, Vector3d end, float halfWidth, int alpha) {
   Vector3d line = end.func_178788_d(start);
   // Zero-length segments, hair-thin widths and invisible alpha produce nothing.
   if (line.func_189985_c() < 1.0e-7D || halfWidth <= 0.0005F || alpha <= 0) return;
   // A copy of the current pose matrix is inverted to carry the view's right and up axes back into
   // local space; if inversion fails, world X and Y stand in.
   Matrix4f inverse = stack.func_227866_c_().func_227870_a_().func_226601_d_();
   Vector3d cameraRight = new Vector3d(1.0D, 0.0D, 0.0D), cameraUp = new Vector3d(0.0D, 1.0D, 0.0D);
   if (inverse.func_226600_c_()) {
    Vector4f right4 = cameraAxis(1F, 0F, inverse), up4 = cameraAxis(0F, 1F, inverse);
    cameraRight = new Vector3d(right4.func_195910_a(), right4.func_195913_b(), right4.func_195914_c());
    cameraUp = new Vector3d(up4.func_195910_a(), up4.func_195913_b(), up4.func_195914_c());
   }
   Vector3d direction = line.func_72432_b();
   // The camera's right axis is projected onto the plane square to the segment, so the ribbon
   // widens sideways on screen.
   Vector3d projected = cameraRight.func_178788_d(direction.func_186678_a(cameraRight.func_72430_b(direction)));
   // A segment almost parallel to the camera's right axis leaves no projection, so the up axis is
   // projected instead.
   if (projected.func_189985_c() < 1.0e-6D) projected = cameraUp.func_178788_d(direction.func_186678_a(cameraUp.func_72430_b(direction)));
   Vector3d side = safeNormalize(projected, new Vector3d(1.0D, 0.0D, 0.0D)).func_186678_a(halfWidth);
   // The face normal is the cross product of the segment and the side direction; it falls back to
   // world up if they are parallel.
   Vector3d normal = safeNormalize(direction.func_72431_c(side), new Vector3d(0.0D, 1.0D, 0.0D));
   addDepthCoreQuad(stack, builder, start.func_178788_d(side), end.func_178788_d(side), end.func_178787_e(side), start.func_178787_e(side), normal, alpha);
  }

  /**
   * w is 0, so only orientation applies and translation in the inverse pose is ignored. The inverse
   * pose already holds the camera's view rotation, so it alone takes the axis into local space.
   */
  private static Vector4f cameraAxis(float x, float y, Matrix4f inverse) { Vector4f axis = new Vector4f(x, y, 0F, 0F); axis.func_229372_a_(inverse); return axis; }

  /**
   * Emits four vertices in winding order with the current pose and normal matrices; the last
   * argument is used as the vertex normal for all four.
   */
  private static void addDepthCoreQuad(MatrixStack stack, IVertexBuilder builder, Vector3d corner0, Vector3d corner1, Vector3d corner2, Vector3d corner3, Vector3d direction, int alpha) {
   MatrixStack.Entry entry = stack.func_227866_c_(); Matrix4f matrix = entry.func_227870_a_(); Matrix3f normal = entry.func_227872_b_();
   // UVs map corners 0–3 to (0,1), (1,1), (1,0) and (0,0), so the texture spans the ribbon from
   // start to end.
   depthCoreVertex(builder, matrix, normal, corner0, 0F, 1F, direction, alpha); depthCoreVertex(builder, matrix, normal, corner1, 1F, 1F, direction, alpha);
   depthCoreVertex(builder, matrix, normal, corner2, 1F, 0F, direction, alpha); depthCoreVertex(builder, matrix, normal, corner3, 0F, 0F, direction, alpha);
  }

  private static void depthCoreVertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d point, float u, float v, Vector3d direction, int alpha) {
   // Element calls follow the entity vertex format in order: position, colour, UV, overlay, light,
   // normal; changing the order would corrupt the vertex data.
   builder.func_227888_a_(matrix, (float)point.field_72450_a, (float)point.field_72448_b, (float)point.field_72449_c).func_225586_a_(252, 255, 255, alpha).func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT).func_227887_a_(normal, (float)direction.field_72450_a, (float)direction.field_72448_b, (float)direction.field_72449_c).func_181675_d();
  }

  /**
   * Forks branch off the visible part of existing trunks, so there are none when no surge was
   * drawn.
   */
  private static void renderRootedForks(SurfaceField surface, List<DominantTrunk> trunks, MatrixStack stack, IVertexBuilder builder, float age, int seed, AuraLod lod, float intensity, float masterAlpha) {
   if (trunks.isEmpty()) return;
   for (int i = 0; i < lod.getForks(); i++) {
    Emission emission = KirinVisualPlan.emission(seed, EmissionFamily.FORK, i, age);
    if (emission.getPulse() <= 0.01F) continue;
    int pathSeed = emission.getTopologySeed();
    // Parents are assigned round-robin: with 3 trunks, forks 0 to 5 attach to trunks 0, 1, 2, 0,
    // 1, 2.
    DominantTrunk parent = trunks.get(i % trunks.size());
    // The root is taken from points inside the same 0.58 trail the depth cores use; a negative
    // index means nothing is visible yet, and the fork is skipped.
    int parentIndex = parent.path.visiblePointIndex(parent.head, 0.58F, pathSeed ^ 0x394A4D57);
    if (parentIndex < 0) continue;
    Vector3d root = parent.path.getPoint(parentIndex);
    // Forks reach only 8–20% of the span along the parent's outward direction, far shorter than
    // the trunk.
    double reach = surface.span * lerp(0.08F, 0.20F, random01(pathSeed, 4));
    Vector3d fork = root.func_178787_e(parent.outward.func_186678_a(reach));
    // Branch targets are the anchors before and after the fork index in the parent's region; index
    // −1 wraps to the last anchor.
    SurfacePoint left = surface.morphRegion(parent.region, i - 1, pathSeed, age, TopologyClock.FINE);
    SurfacePoint right = surface.morphRegion(parent.region, i + 1, pathSeed, age, TopologyClock.FINE);
    LayeredLightningGeometry.drawNormalBolt(stack, builder, root, fork, 0.019F, pathSeed, lod.getForkTrunkSegments(), age, finalAlpha(0.72F * emission.getPulse(), intensity, masterAlpha), TopologyClock.FINE);
    LayeredLightningGeometry.drawNormalBolt(stack, builder, fork, left.position, 0.017F, pathSeed ^ 0x51A7C3, lod.getForkBranchSegments(), age, finalAlpha(0.56F * emission.getPulse(), intensity, masterAlpha), TopologyClock.CROSS);
    LayeredLightningGeometry.drawNormalBolt(stack, builder, fork, right.position, 0.017F, pathSeed ^ 0x73D9A51, lod.getForkBranchSegments(), age, finalAlpha(0.56F * emission.getPulse(), intensity, masterAlpha), TopologyClock.CROSS);
   }
  }

  /**
   * Corona loops rise a short way along one anchor's own normal and come back as a gapped bolt to
   * the next anchor, on the fine clock.
   */
  private static void renderReturnedCorona(SurfaceField surface, MatrixStack stack, IVertexBuilder builder, float age, int seed, AuraLod lod, float intensity, float masterAlpha) {
   for (int i = 0; i < lod.getCorona(); i++) {
    Emission emission = KirinVisualPlan.emission(seed, EmissionFamily.CORONA, i, age);
    if (emission.getPulse() <= 0.01F) continue;
    int pathSeed = emission.getTopologySeed(); SemanticRegion region = SemanticRegion.values()[emission.getRegionOrdinal()];
    SurfacePoint root = surface.morphRegion(region, emission.getAnchorIndex(), pathSeed, age, TopologyClock.FINE);
    SurfacePoint returned = surface.morphRegion(region, emission.getAnchorIndex() + 1, pathSeed, age, TopologyClock.FINE);
    double reach = surface.span * lerp(0.08F, 0.20F, random01(pathSeed, 6));
    Vector3d apex = root.position.func_178787_e(root.normal.func_186678_a(reach));
    LayeredLightningGeometry.drawNormalBolt(stack, builder, root.position, apex, 0.019F, pathSeed, lod.getCoronaSegments(), age, finalAlpha(0.62F * emission.getPulse(), intensity, masterAlpha), TopologyClock.FINE);
    LayeredLightningGeometry.drawGappedBolt(stack, builder, apex, returned.position, 0.017F, pathSeed ^ 0x85EBCA6B, lod.getCoronaSegments(), age, finalAlpha(0.48F * emission.getPulse(), intensity, masterAlpha), TopologyClock.CROSS);
   }
  }

  /**
   * Exterior arcs bridge two anchors two places apart through an apex raised above their midpoint,
   * with the same 35–60% span reach as surges.
   */
  private static void renderExteriorArcs(SurfaceField surface, MatrixStack stack, IVertexBuilder builder, float age, int seed, AuraLod lod, float intensity, float masterAlpha) {
   for (int i = 0; i < lod.getExteriorArcs(); i++) {
    Emission emission = KirinVisualPlan.emission(seed, EmissionFamily.EXTERIOR, i, age);
    if (emission.getPulse() <= 0.01F) continue;
    int pathSeed = emission.getTopologySeed(); SemanticRegion region = SemanticRegion.values()[emission.getRegionOrdinal()];
    SurfacePoint root = surface.morphRegion(region, emission.getAnchorIndex(), pathSeed, age, TopologyClock.MAJOR);
    SurfacePoint returned = surface.morphRegion(region, emission.getAnchorIndex() + 2, pathSeed, age, TopologyClock.MAJOR);
    double reach = surface.span * lerp(0.35F, 0.60F, random01(pathSeed, 8));
    Vector3d normal = safeNormalize(root.normal.func_178787_e(returned.normal), root.normal);
    Vector3d apex = root.position.func_178787_e(returned.position).func_186678_a(0.5D).func_178787_e(normal.func_186678_a(reach));
    LayeredLightningGeometry.drawGappedBolt(stack, builder, root.position, apex, 0.042F, pathSeed, lod.getExteriorSegments(), age, finalAlpha(0.72F * emission.getPulse(), intensity, masterAlpha), TopologyClock.MAJOR);
    LayeredLightningGeometry.drawGappedBolt(stack, builder, apex, returned.position, 0.017F, pathSeed ^ 0x1F123BB5, lod.getExteriorReturnSegments(), age, finalAlpha(0.58F * emission.getPulse(), intensity, masterAlpha), TopologyClock.CROSS);
   }
  }

  /**
   * Haze count is the smaller of the level-of-detail budget and the number of trunks, and each
   * billboard sits on a trunk's apex.
   */
  private static void renderDischargeHaze(List<DominantTrunk> trunks, MatrixStack stack, IVertexBuilder builder, float age, int seed, AuraLod lod, float intensity, float masterAlpha) {
   for (int i = 0; i < lod.getHaze() && i < trunks.size(); i++) {
    // The pulse swings between 0.52 and 1.0 with a hashed phase per index.
    float pulse = 0.76F + 0.24F * MathHelper.func_76126_a(age * 0.31F + (float)random01(seed, i) * 6.2831855F);
    // Size and spin speed grow with the index, and at full strength the alpha is at most 52.
    LayeredLightningGeometry.drawBillboard(stack, builder, trunks.get(i).apex, 0.34F + i * 0.05F, 0.18F + i * 0.03F, age * (5F + i), 82, 198, 255, alphaInt(52F * finalAlpha(pulse, intensity, masterAlpha)));
   }
  }

  static float finalAlpha(float baseOpacity, float intensity, float masterAlpha) {return KirinVisualPlan.finalOpacity(baseOpacity, intensity, masterAlpha);}
  /**
   * The amount is cast to float, so hash values from random01 map straight into the range: 0.5
   * between 0.08 and 0.20 gives 0.14.
   */
  private static float lerp(float min, float max, double amount) {return min + (max - min) * (float)amount;}
  /**
   * Rounds, then clamps to a byte: 300.4 becomes 255 and −2 becomes 0.
   */
  private static int alphaInt(float value) {return MathHelper.func_76125_a(Math.round(value), 0, 255);}
  /**
   * Null or near-zero vectors (squared length under 1e-8) return the normalized fallback instead.
   */
  private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {return vector == null || vector.func_189985_c() < 1.0e-8D ? fallback.func_72432_b() : vector.func_72432_b();}
  /**
   * The salt is multiplied before the XOR, and the low 24 bits of the hash are divided by 2^24 −
   * 1, giving a value from 0.0 to 1.0 inclusive.
   */
  private static double random01(int seed, int salt) {return (mix(seed ^ salt * 0x9E3779B9) & 0x00FFFFFF) / 16777215.0D;}
  // Integer hash finalizer used for deterministic per-seed variation.
  private static int mix(int value) {value ^= value >>> 16; value *= 0x7FEB352D; value ^= value >>> 15; value *= 0x846CA68B; return value ^ value >>> 16;}
  /**
   * Logs only the first failure with its stack trace; the flag is never reset.
   */
  private static void reportAssetFailure(Throwable failure) {if (!reportedAssetFailure) {reportedAssetFailure = true; IceeramenMod.LOGGER.error("Kirin renderer could not load or render its imported resources; hiding the optional visual.", failure);}}
  /**
   * Culls by the standard render distance and by a frustum test on a box built from the clip
   * bounds rather than the entity's own box, since the scaled dragon reaches far outside it.
   */
  @Override public boolean func_225626_a_(KirinDragonProjectile entity, ClippingHelper camera, double cameraX, double cameraY, double cameraZ) {return entity.func_70112_a(entity.func_70092_e(cameraX, cameraY, cameraZ)) && camera.func_228957_a_(authoredBounds(entity));}

  /**
   * The box is centred on the presentation position at full partial tick, so it can trail the
   * drawn position by under a tick.
   */
  private static AxisAlignedBB authoredBounds(KirinDragonProjectile entity) {
   Vector3d center = entity.getPresentationPosition(1F);
   final double correction = AURA_ENVELOPE;
   try {
    KirinRigSampler rig = KirinRigSampler.get(Minecraft.func_71410_x().func_195551_G());
    String clip = KirinVisualPlan.clipForState(normalizedState(entity.getAnimationState()));
    KirinRigSampler.Bounds envelope = rig.getClipBounds(clip);
    if (envelope != null) {
     Vector3d min = envelope.getMin(), max = envelope.getMax();
     // Horizontal half-size is the largest absolute X or Z of the clip bounds times the 7.5 render
     // scale, plus 12 and the envelope: a bound of 5 gives 37.5 + 24 = 61.5 blocks.
     double horizontal = Math.max(Math.max(Math.abs(min.field_72450_a), Math.abs(max.field_72450_a)), Math.max(Math.abs(min.field_72449_c), Math.abs(max.field_72449_c))) * 7.5D + 12.0D + correction;
     // Vertical extent follows the clip's own minimum and maximum Y, scaled and padded by 24 each
     // way, so the box need not be centred vertically.
     return new AxisAlignedBB(center.field_72450_a - horizontal, center.field_72448_b + min.field_72448_b * 7.5D - 12.0D - correction, center.field_72449_c - horizontal, center.field_72450_a + horizontal, center.field_72448_b + max.field_72448_b * 7.5D + 12.0D + correction, center.field_72449_c + horizontal);
    }
   } catch (RuntimeException | LinkageError failure) {
    reportAssetFailure(failure);
   }
   // Used when the rig has no bounds for the clip or loading failed: 84 blocks each way
   // horizontally, from 54 below to 114 above.
   double horizontal = 72.0D + correction; return new AxisAlignedBB(center.field_72450_a - horizontal, center.field_72448_b - 30.0D - 12.0D - correction, center.field_72449_c - horizontal, center.field_72450_a + horizontal, center.field_72448_b + 90.0D + 12.0D + correction, center.field_72449_c + horizontal);
  }
  /**
   * The texture reported to the base renderer is the fixed body texture, while the body itself is
   * drawn with the mesh's texture.
   */
  @Override public ResourceLocation func_110775_a(KirinDragonProjectile entity) {return BODY_TEXTURE;}

  /**
   * Holds the sampled anchors for one frame as an ordered chain per region, plus their
   * concatenation and the largest distance between any two anchors.
   */
  private static final class SurfaceField {
   private final List<SurfaceAnchor> anchors;
   private final Map<SemanticRegion, List<SurfaceAnchor>> regions;
   private final double span;
   private SurfaceField(List<SurfaceAnchor> anchors, Map<SemanticRegion, List<SurfaceAnchor>> regions, double span) {this.anchors = anchors; this.regions = regions; this.span = span;}
   /**
    * Groups anchors by region, orders each group into a nearest-neighbour chain from a seeded
    * start, and joins the groups in enum order. Empty or null input gives an empty field with span
    * 1.
    */
   private static SurfaceField order(List<SurfaceAnchor> anchors, int seed) {
    if (anchors == null || anchors.isEmpty()) return new SurfaceField(Collections.emptyList(), Collections.<SemanticRegion, List<SurfaceAnchor>>emptyMap(), 1.0D);
    Map<SemanticRegion, List<SurfaceAnchor>> grouped = new EnumMap<SemanticRegion, List<SurfaceAnchor>>(SemanticRegion.class);
    for (SemanticRegion region : SemanticRegion.values()) grouped.put(region, new ArrayList<SurfaceAnchor>());
    for (SurfaceAnchor anchor : anchors) grouped.get(anchor.getRegion()).add(anchor);
    List<SurfaceAnchor> ordered = new ArrayList<SurfaceAnchor>(anchors.size());
    Map<SemanticRegion, List<SurfaceAnchor>> orderedGroups = new EnumMap<SemanticRegion, List<SurfaceAnchor>>(SemanticRegion.class);
    for (SemanticRegion region : SemanticRegion.values()) { List<SurfaceAnchor> group = orderNearest(grouped.get(region), seed ^ region.ordinal()); orderedGroups.put(region, Collections.<SurfaceAnchor>unmodifiableList(group)); ordered.addAll(group); }
    double span = 0.0D;
    // Span is the largest pairwise distance, at quadratic cost in the anchor count, and is raised
    // to at least 1 so reach values never collapse.
    for (SurfaceAnchor a : ordered) for (SurfaceAnchor b : ordered) span = Math.max(span, Math.sqrt(a.getPosition().func_72436_e(b.getPosition())));
    return new SurfaceField(Collections.<SurfaceAnchor>unmodifiableList(ordered), Collections.<SemanticRegion, List<SurfaceAnchor>>unmodifiableMap(orderedGroups), Math.max(1.0D, span));
   }
   /**
    * Greedy chain: each step takes the closest remaining anchor to the last one added, and on
    * equal distances the earliest in the list wins.
    */
   private static List<SurfaceAnchor> orderNearest(List<SurfaceAnchor> input, int seed) {
    if (input.isEmpty()) return Collections.emptyList();
    List<SurfaceAnchor> remaining = new ArrayList<SurfaceAnchor>(input), ordered = new ArrayList<SurfaceAnchor>(input.size());
    // The start index comes from a floor modulus of the hash, so it is always in range even for
    // negative hashes.
    int start = Math.floorMod(mix(seed), remaining.size()); ordered.add(remaining.remove(start));
    while (!remaining.isEmpty()) {
     SurfaceAnchor previous = ordered.get(ordered.size() - 1); int nearest = 0; double nearestDistance = Double.POSITIVE_INFINITY;
     for (int i = 0; i < remaining.size(); i++) { double distance = previous.getPosition().func_72436_e(remaining.get(i).getPosition()); if (distance < nearestDistance) { nearestDistance = distance; nearest = i; } }
     ordered.add(remaining.remove(nearest));
    }
    return ordered;
   }
   /**
    * Returns a point sliding along a region's chain over time: the clock gives a frame and a
    * blend, and a seed bit sets the direction of travel. An empty region falls back to all
    * anchors, so at least one anchor must exist.
    */
   private SurfacePoint morphRegion(SemanticRegion region, int base, int pathSeed, float age, TopologyClock clock) {
    List<SurfaceAnchor> regionAnchors = regions.get(region); List<SurfaceAnchor> source = regionAnchors == null || regionAnchors.isEmpty() ? anchors : regionAnchors;
    int frame = LayeredLightningGeometry.topologyFrame(pathSeed, age, clock); float blend = LayeredLightningGeometry.topologyBlend(pathSeed, age, clock);
    int direction = (mix(pathSeed ^ 0x51ED270B) & 1) == 0 ? 1 : -1;
    // Indices wrap: with 5 anchors, base 3, frame 4 and direction −1, it goes from anchor 4 to
    // anchor 3.
    SurfaceAnchor from = source.get(Math.floorMod(base + frame * direction, source.size())); SurfaceAnchor to = source.get(Math.floorMod(base + (frame + 1) * direction, source.size()));
    Vector3d position = from.getPosition().func_186678_a(1.0D - blend).func_178787_e(to.getPosition().func_186678_a(blend));
    // Positions and normals are blended linearly; if the blended normal cancels out, the starting
    // anchor's normal is used.
    Vector3d normal = safeNormalize(from.getNormal().func_186678_a(1.0D - blend).func_178787_e(to.getNormal().func_186678_a(blend)), from.getNormal());
    return new SurfacePoint(position, normal);
   }
   /**
    * Like morphRegion, but the anchor pair and blend come straight from the precomputed atmosphere
    * slot instead of a topology clock.
    */
   private SurfacePoint morphAtmosphere(AtmosphereSlot slot) {
    SemanticRegion region = SemanticRegion.values()[slot.getRegionOrdinal()]; List<SurfaceAnchor> regionAnchors = regions.get(region);
    List<SurfaceAnchor> source = regionAnchors == null || regionAnchors.isEmpty() ? anchors : regionAnchors;
    SurfaceAnchor from = source.get(Math.floorMod(slot.getFromAnchorIndex(), source.size())), to = source.get(Math.floorMod(slot.getToAnchorIndex(), source.size()));
    double blend = slot.getAnchorBlend();
    Vector3d position = from.getPosition().func_186678_a(1.0D - blend).func_178787_e(to.getPosition().func_186678_a(blend));
    Vector3d normal = safeNormalize(from.getNormal().func_186678_a(1.0D - blend).func_178787_e(to.getNormal().func_186678_a(blend)), from.getNormal());
    return new SurfacePoint(position, normal);
   }
   private int size() {return anchors.size();}
  }
  private static final class DominantTrunk {
   /**
    * The head is surge progress from 0 to 1 along the path, and alpha is the surge's final
    * opacity; both gate and fade the depth cores and fork roots.
    */
   private final LightningPath path; private final Vector3d apex, outward; private final SemanticRegion region; private final float head, alpha, width;
   private DominantTrunk(LightningPath path, Vector3d apex, Vector3d outward, SemanticRegion region, float head, float alpha, float width) {this.path = path; this.apex = apex; this.outward = outward; this.region = region; this.head = head; this.alpha = alpha; this.width = width;}
  }
  /**
   * A point in mesh space with a unit normal, except where callers pass normals that are not
   * normalized.
   */
  private static final class SurfacePoint {private final Vector3d position, normal; private SurfacePoint(Vector3d position, Vector3d normal) {this.position = position; this.normal = normal;}}
  /**
   * Builds two tangent directions square to the normal, using world up as the reference unless the
   * normal is within about 30 degrees of vertical. A normal of (0,1,0) gives a = (0,0,−1) and b =
   * (−1,0,0).
   */
  private static final class TangentFrame {private final Vector3d a, b; private TangentFrame(Vector3d a, Vector3d b) {this.a = a; this.b = b;} private static TangentFrame around(Vector3d normal) {Vector3d safeNormal = safeNormalize(normal, new Vector3d(0.0D, 1.0D, 0.0D)); Vector3d reference = Math.abs(safeNormal.field_72448_b) < 0.86D ? new Vector3d(0.0D, 1.0D, 0.0D) : new Vector3d(1.0D, 0.0D, 0.0D); Vector3d a = safeNormalize(safeNormal.func_72431_c(reference), new Vector3d(1.0D, 0.0D, 0.0D)); Vector3d b = safeNormalize(safeNormal.func_72431_c(a), new Vector3d(0.0D, 0.0D, 1.0D)); return new TangentFrame(a, b);}}
 }

 @OnlyIn(Dist.CLIENT)
 private static final class KirinRenderTypes extends RenderType {
  /**
   * Source-alpha-plus-one blending adds colour onto what is behind, so overlaps brighten; clearing
   * restores the default blend so later geometry is unaffected.
   */
  private static final RenderState.TransparencyState ADDITIVE = new RenderState.TransparencyState("iceeramen_kirin_additive", () -> {RenderSystem.enableBlend(); RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);}, () -> {RenderSystem.disableBlend(); RenderSystem.defaultBlendFunc();});
  private static final RenderState.TransparencyState TRANSLUCENT = new RenderState.TransparencyState("iceeramen_kirin_translucent_depth", () -> {RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();}, () -> {RenderSystem.disableBlend(); RenderSystem.defaultBlendFunc();});
  private KirinRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate, boolean needsSorting, Runnable setupTask, Runnable clearTask) {super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);}
  /**
   * Quads in the entity vertex format with a large buffer; the sorting flag comes from the caller.
   */
  private static RenderType additive(String name, ResourceLocation texture, boolean sorting) {return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 262144, true, sorting, RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(texture, false, false)).func_228726_a_(ADDITIVE).func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_).func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_).func_228727_a_(field_228496_F_).func_228728_a_(true));}
  private static RenderType translucentColor(String name, ResourceLocation texture, boolean blur) {return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 131072, true, true, RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(texture, blur, false)).func_228726_a_(TRANSLUCENT).func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_).func_228715_a_(field_228494_D_).func_228714_a_(field_228491_A_).func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_).func_228727_a_(field_228496_F_).func_228728_a_(true));}
  /**
   * Same translucent blend as the clouds but with the colour-and-depth write mask, where the other
   * builders write colour only.
   */
  private static RenderType translucentDepth(String name, ResourceLocation texture) {return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, true, RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(texture, false, false)).func_228726_a_(TRANSLUCENT).func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_).func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_).func_228727_a_(field_228495_E_).func_228728_a_(true));}
 }
}
