/*
 * Draws a tree that grows out of the entity's base, arcs over the bound victim and wraps branches
 * around them, with ground roots, a leafy crown, blossoms and falling petals. The entity supplies
 * fade, growth and age, and each of these drives how much of every part is revealed and how opaque
 * it is. All geometry is built relative to the entity's position from a per-entity seed, so the
 * same entity gives the same shape every frame. Tubes go from drawTube to mesh, then through
 * DeepForestContinuousPathMesh and drawPath, and end as quads written vertex by vertex.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.DeepForestContinuousPathMesh;
import net.mcreator.iceeramen.systems.jutsu.GenjutsuJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.WoodArmBranchGeometry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class TreeBindingRenderer extends EntityRenderer<GenjutsuJutsuEntities.TreeBindingEntity> {
   /**
    * Wood texture, used for the solid and fading trunk render types and returned as the entity
    * texture.
    */
   private static final ResourceLocation WOOD = new ResourceLocation("iceeramen", "textures/effects/hashirama_deep_forest_wood.png");
   private static final ResourceLocation LEAVES = new ResourceLocation("iceeramen", "textures/effects/deep_forest_leaves.png");
   private static final RenderType WOOD_SOLID = RenderType.func_228640_c_(WOOD);
   private static final RenderType WOOD_FADE = RenderType.func_228644_e_(WOOD);
   private static final RenderType LEAF_RENDER = RenderType.func_228644_e_(LEAVES);
   /**
    * Radial sides of every tube ring, passed to the mesh builder through mesh.
    */
   private static final int SIDES = 6;
   private static final double TEXTURE_SCALE = 2.25D;
   /**
    * Must stay in step with the 14.0D divisor and the 15-element trunk arrays in the render
    * method, which hold TRUNK_SEGMENTS + 1 points.
    */
   private static final int TRUNK_SEGMENTS = 14;
   /**
    * Must match the 18.0D divisor and the 19-point list capacity used for the wrapping branches.
    */
   private static final int ROOT_SEGMENTS = 18;
   private static final int GROUND_ROOTS = 4;
   /**
    * Must match the 6.0D divisor and the 7-point list capacity used for the ground roots.
    */
   private static final int GROUND_ROOT_SEGMENTS = 6;
   private static final int LEAF_CLUSTERS = 8;
   private static final int BLOSSOMS = 7;
   private static final int CROWN_PETALS = 8;

   /**
    * The value zeroed here is an inherited renderer field.
    */
   TreeBindingRenderer(EntityRendererManager manager) {
      super(manager);
      this.field_76989_e = 0.0F;
   }

   /**
    * Visibility comes only from the entity's own distance test against the camera position, and
    * the ClippingHelper is never consulted.
    */
   @Override
   public boolean func_225626_a_(GenjutsuJutsuEntities.TreeBindingEntity entity, ClippingHelper camera, double camX, double camY, double camZ) {
      return entity.func_70112_a(entity.func_70092_e(camX, camY, camZ));
   }

   @Override
   public void func_225623_a_(GenjutsuJutsuEntities.TreeBindingEntity entity, float yaw, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
      float fade = entity.getFade(partialTicks);
      float growth = entity.getGrowth(partialTicks);
      // Nothing is drawn once fade is at or below 0.01 or growth is at or below 0.001.
      if (!(fade <= 0.01F) && !(growth <= 0.001F)) {
         Minecraft minecraft = Minecraft.func_71410_x();
         Vector3d base = entity.func_213303_ch();
         // Camera position is made relative to the entity base, the same frame the geometry is
         // built in, so near-camera fading can compare distances directly.
         Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c().func_178788_d(base);
         // The bound player in first person sees the wood faded near the camera.
         boolean localVictim = minecraft.field_71439_g != null && minecraft.field_71439_g.func_145782_y() == entity.getTargetEntityId() && minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
         float age = entity.getAge(partialTicks);
         int seed = entity.getSeed();
         float height = entity.getVictimHeight();
         Vector3d victimFeet = entity.getVictimAnchor().func_178788_d(base);
         // Branches aim at a point 52% up the victim's height, so a height of 2.0 puts it 1.04
         // above the feet.
         Vector3d victimCenter = victimFeet.func_72441_c(0.0D, (double)height * 0.52D, 0.0D);
         // Horizontal unit direction from the base to the victim, with +Z used when the victim is
         // straight above the base; side is that direction turned 90 degrees in the horizontal
         // plane.
         Vector3d toward = horizontal(victimCenter, new Vector3d(0.0D, 0.0D, 1.0D));
         Vector3d side = new Vector3d(-toward.field_72449_c, 0.0D, toward.field_72450_a);
         // While withering, the tree sinks into the ground as it fades.
         double sink = entity.isWithering() ? (1.0D - (double)fade) * 0.55D : 0.0D;
         // Opacity scales with fade, so a fade of 0.5 gives round(127.5) = 128.
         int alpha = MathHelper.func_76125_a(Math.round(255.0F * fade), 0, 255);
         // The fading render type is also chosen for the first-person victim, because spans near
         // the camera get partial alpha even at full fade.
         boolean translucent = fade < 0.999F || localVictim;
         IVertexBuilder wood = buffers.getBuffer(translucent ? WOOD_FADE : WOOD_SOLID);
         stack.func_227860_a_();
         // The whole tree is shifted down by sink, and cameraLocal is raised by the same amount so
         // camera distances stay measured in the shifted frame.
         stack.func_227861_a_(0.0D, -sink, 0.0D);
         Vector3d cameraLocal = camera.func_72441_c(0.0D, sink, 0.0D);
         double reach = Math.sqrt(victimCenter.field_72450_a * victimCenter.field_72450_a + victimCenter.field_72449_c * victimCenter.field_72449_c);
         // Cubic curve control points run from the base, starting 0.35 below ground, to a point
         // just past the victim's feet. The inner points lean slightly back, then out 45% of the
         // horizontal reach and up over the head, with seeded sideways jitter.
         Vector3d p0 = new Vector3d(0.0D, -0.35D, 0.0D);
         Vector3d p1 = toward.func_186678_a(-0.2D).func_72441_c(0.0D, 1.35D, 0.0D);
         Vector3d p2 = toward.func_186678_a(reach * 0.45D).func_178787_e(side.func_186678_a(signed(seed, 3) * 0.18D)).func_72441_c(0.0D, (double)height + 0.85D, 0.0D);
         Vector3d p3 = victimFeet.func_178787_e(toward.func_186678_a(0.2D)).func_178787_e(side.func_186678_a(signed(seed, 5) * 0.12D)).func_72441_c(0.0D, (double)height + 0.55D, 0.0D);
         Vector3d[] trunk = new Vector3d[15];
         double[] trunkRadii = new double[15];

         for(int index = 0; index <= TRUNK_SEGMENTS; ++index) {
            double t = (double)index / 14.0D;
            // A seeded sine wobble of amplitude 0.05 is added along side and tapers to zero at the
            // tip.
            trunk[index] = bezier(p0, p1, p2, p3, t).func_178787_e(side.func_186678_a(Math.sin(t * 7.0D + (double)seed * 0.37D) * 0.05D * (1.0D - t)));
            // Radius tapers from 0.4 to 0.12, plus a base flare that is gone by t = 0.14. For
            // example, t = 0 gives 0.52, index 1 (t ≈ 0.071) gives about 0.38 + 0.059 ≈ 0.44, and
            // t = 1 gives 0.12.
            trunkRadii[index] = 0.4D * (1.0D - 0.7D * t) + 0.12D * Math.max(0.0D, 1.0D - t / 0.14D);
         }

         // The trunk is fully revealed once growth reaches about 0.833, because growth is scaled
         // by 1.2 before clamping.
         double trunkReveal = MathHelper.func_151237_a(growth * 1.2D, 0.0D, 1.0D);
         drawPath(stack, wood, mesh(trunk, trunkRadii, false, true), trunkReveal, TRUNK_SEGMENTS, alpha, packedLight, cameraLocal, localVictim);
         // Branch reveal climbs from 0 at age 1 to 1 at age 10. Wrap tightness climbs from 0 at
         // age 3 to 1 at age 13, and branches appear only once age passes about 1.27.
         double rootReveal = MathHelper.func_76131_a((age - 1.0F) / 9.0F, 0.0F, 1.0F);
         double wrap = MathHelper.func_76131_a((age - 3.0F) / 10.0F, 0.0F, 1.0F);
         if (rootReveal > 0.03D) {
            for(int branch = 0; branch < 6; ++branch) {
               // Six branches start near the trunk base, alternating ±0.1 to each side, at heights
               // 0.45, 0.61 and 0.77 in turn.
               Vector3d start = toward.func_186678_a(0.14D).func_178787_e(side.func_186678_a((branch % 2 == 0 ? 1.0D : -1.0D) * 0.1D)).func_72441_c(0.0D, 0.45D + 0.16D * (double)(branch % 3), 0.0D);
               List<Vector3d> points = new ArrayList<>(19);

               for(int index = 0; index <= ROOT_SEGMENTS; ++index) {
                  // The revealed fraction shortens the sampled range, so every branch keeps 19
                  // points however far it has grown.
                  double t = rootReveal * (double)index / 18.0D;
                  points.add(WoodArmBranchGeometry.wrapPoint(start, victimCenter, victimCenter, seed, branch, t, wrap));
               }

               // Each branch tapers from radius 0.13 to 0.045 and fades near the camera for the
               // first-person victim.
               drawTube(stack, wood, points, 0.13D, 0.045D, alpha, packedLight, cameraLocal, localVictim);
            }
         }

         for(int root = 0; root < GROUND_ROOTS; ++root) {
            // Roots fan out behind the tree, opposite the victim direction, at offsets of -1.425,
            // -0.475, 0.475 and 1.425 radians, plus up to ±0.3 of seeded jitter.
            double angle = Math.atan2(toward.field_72449_c, toward.field_72450_a) + Math.PI + ((double)root - 1.5D) * 0.95D + signed(seed, 11 + root) * 0.3D;
            Vector3d out = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
            // Root length is scaled by growth, and roots shorter than 0.05 are skipped.
            double length = (0.9D + GenjutsuDriftClientEffect.noise(seed, root, 13) * 0.6D) * (double)growth;
            if (!(length < 0.05D)) {
               List<Vector3d> points = new ArrayList<>(7);

               for(int index = 0; index <= GROUND_ROOT_SEGMENTS; ++index) {
                  double t = (double)index / 6.0D;
                  // Each root starts 0.2 out and 0.28 up, then dips to -0.08 at its end, with a
                  // small arch on the way; at t = 0.5 the height is 0.14 - 0.04 + 0.06 = 0.16.
                  points.add(out.func_186678_a(0.2D + length * t).func_72441_c(0.0D, 0.28D * (1.0D - t) - 0.08D * t + 0.06D * Math.sin(t * Math.PI), 0.0D));
               }

               // Ground roots never fade near the camera.
               drawTube(stack, wood, points, 0.17D, 0.035D, alpha, packedLight, cameraLocal, false);
            }
         }

         // The crown grows from age 7 to age 15 and is also scaled by fade, so it dims as the tree
         // fades.
         float crown = MathHelper.func_76131_a((age - 7.0F) / 8.0F, 0.0F, 1.0F) * fade;
         if (crown > 0.01F) {
            Vector3d crownCenter = p3.func_72441_c(0.0D, 0.18D, 0.0D);
            IVertexBuilder leaves = buffers.getBuffer(LEAF_RENDER);
            int leafAlpha = MathHelper.func_76125_a(Math.round(240.0F * crown), 0, 255);

            for(int index = 0; index < LEAF_CLUSTERS; ++index) {
               // Leaf clusters are scattered within ±0.62 horizontally and ±0.3 vertically around
               // a center just above the trunk tip.
               Vector3d offset = new Vector3d(signed(seed, 21 + index) * 0.62D, signed(seed, 41 + index) * 0.3D, signed(seed, 61 + index) * 0.62D);
               float scale = (float)(0.42D + GenjutsuDriftClientEffect.noise(seed, index, 81) * 0.3D) * crown;
               // Each cluster faces outward and upward from the crown center along its offset
               // raised by 0.6.
               drawLeafCluster(stack, leaves, crownCenter.func_178787_e(offset), offset.func_72441_c(0.0D, 0.6D, 0.0D), scale, 196, 226, 196, leafAlpha, packedLight);
            }

            IVertexBuilder blossoms = buffers.getBuffer(GenjutsuDriftClientEffect.PETAL_RENDER);
            int blossomAlpha = MathHelper.func_76125_a(Math.round(236.0F * crown), 0, 255);

            for(int index = 0; index < BLOSSOMS; ++index) {
               Vector3d offset = new Vector3d(signed(seed, 101 + index) * 0.66D, 0.12D + signed(seed, 121 + index) * 0.28D, signed(seed, 141 + index) * 0.66D);
               float scale = (float)(0.16D + GenjutsuDriftClientEffect.noise(seed, index, 161) * 0.09D) * crown;
               // Blossoms are drawn as three-plane sprites at full brightness, ignoring the scene
               // light.
               drawCrossSprite(stack, blossoms, crownCenter.func_178787_e(offset), scale, 255, 200, 226, blossomAlpha);
            }

            // Petals drift down from the crown in looping cycles.
            for(int index = 0; index < CROWN_PETALS; ++index) {
               // Each petal has its own seeded period of 46 plus up to 20 in age units and a
               // seeded phase, so petals do not fall in step.
               double period = 46.0D + GenjutsuDriftClientEffect.noise(seed, index, 171) * 20.0D;
               double cycle = (age + GenjutsuDriftClientEffect.noise(seed, index, 173) * period) % period;
               double fall = cycle / period;
               double angle = GenjutsuDriftClientEffect.noise(seed, index, 177) * Math.PI * 2.0D + cycle * 0.05D;
               double radius = 0.35D + GenjutsuDriftClientEffect.noise(seed, index, 179) * 0.7D;
               // A petal descends from the crown by up to height + 0.9 over one cycle while
               // circling at a seeded radius.
               Vector3d at = crownCenter.func_72441_c(Math.cos(angle) * radius, -fall * ((double)height + 0.9D), Math.sin(angle) * radius);
               // Alpha holds full until three quarters of the fall, then drops linearly to zero; a
               // fall of 0.875 gives half of 210 times crown.
               int petalAlpha = MathHelper.func_76125_a((int)(210.0F * crown * Math.min(1.0D, (1.0D - fall) * 4.0D)), 0, 255);
               GenjutsuDriftClientEffect.drawPetal(stack, blossoms, at.field_72450_a, at.field_72448_b, at.field_72449_c, 0.075F, (float)(cycle * 0.21D + (double)index), (float)(cycle * 0.17D + (double)index * 0.7D), 255, 186, 218, petalAlpha);
            }
         }

         // Matches the stack call made before the sink offset, so the offset does not leak to
         // later rendering.
         stack.func_227865_b_();
         super.func_225623_a_(entity, yaw, partialTicks, stack, buffers, packedLight);
      }
   }

   @Override
   public ResourceLocation func_110775_a(GenjutsuJutsuEntities.TreeBindingEntity entity) {
      return WOOD;
   }

   /**
    * Every tube shares the same side count and texture scale; the start and end cap flags pass
    * straight to the builder.
    */
   private static DeepForestContinuousPathMesh.Mesh mesh(Vector3d[] centers, double[] radii, boolean capStart, boolean capEnd) {
      return DeepForestContinuousPathMesh.build(centers, radii, SIDES, TEXTURE_SCALE, capStart, capEnd);
   }

   /**
    * Turns a point list into a tapered tube. Consecutive near-duplicate points are removed first,
    * then radii are set along the remaining points, and the tube is drawn fully revealed.
    */
   private static void drawTube(MatrixStack stack, IVertexBuilder builder, List<Vector3d> points, double startRadius, double endRadius, int alpha, int packedLight, Vector3d camera, boolean nearFade) {
      List<Vector3d> clean = new ArrayList<>(points.size());
      Iterator<Vector3d> iterator = points.iterator();

      while(true) {
         Vector3d point;
         do {
            if (!iterator.hasNext()) {
               // A tube needs at least two distinct points, otherwise nothing is drawn.
               if (clean.size() < 2) {
                  return;
               }

               Vector3d[] centers = clean.toArray(new Vector3d[0]);
               double[] radii = new double[centers.length];

               for(int index = 0; index < centers.length; ++index) {
                  // Radius goes from startRadius at the first point to endRadius at the last. With
                  // three points from 0.13 to 0.045, the middle gets 0.0875.
                  double t = (double)index / (double)(centers.length - 1);
                  radii[index] = MathHelper.func_219803_d(t, startRadius, endRadius);
               }

               drawPath(stack, builder, mesh(centers, radii, false, true), 1.0D, centers.length - 1, alpha, packedLight, camera, nearFade);
               return;
            }

            point = iterator.next();
            // Skip points that coincide with the previous one.
         } while(!clean.isEmpty() && !(clean.get(clean.size() - 1).func_72436_e(point) > 1.0E-6D));

         clean.add(point);
      }
   }

   /**
    * Emits a path mesh revealed up to the given fraction, as one quad per side of each span plus
    * an optional fan over the last ring, with optional fading near the camera.
    */
   private static void drawPath(MatrixStack stack, IVertexBuilder builder, DeepForestContinuousPathMesh.Mesh fullMesh, double reveal, int growthSpans, int alpha, int packedLight, Vector3d camera, boolean nearFade) {
      if (reveal <= 1.0E-4D) {
         return;
      }

      // The growth span count is capped at the mesh's real span count before revealing.
      DeepForestContinuousPathMesh.Mesh mesh = DeepForestContinuousPathMesh.revealFromFullMesh(fullMesh, reveal, Math.min(growthSpans, fullMesh.getSpans().size()));
      int sides = mesh.getRadialSides();

      for(DeepForestContinuousPathMesh.Span span : mesh.getSpans()) {
         DeepForestContinuousPathMesh.Ring start = span.getStartRing();
         DeepForestContinuousPathMesh.Ring end = span.getEndRing();
         int spanAlpha = alpha;
         if (nearFade) {
            // Fade spans out as they get close to the camera.
            Vector3d middle = start.getCenter().func_178787_e(end.getCenter()).func_186678_a(0.5D);
            double distance = middle.func_72438_d(camera);
            // Alpha is zero within 0.55 of the camera and full beyond 1.15; a span midpoint at
            // 0.85 gets half alpha, and spans left with alpha of 2 or less are skipped.
            spanAlpha = (int)(alpha * MathHelper.func_151237_a((distance - 0.55D) / 0.6D, 0.0D, 1.0D));
            if (spanAlpha <= 2) {
               continue;
            }
         }

         for(int side = 0; side < sides; ++side) {
            int next = (side + 1) % sides;
            // The v coordinate wraps once around the tube, and u comes from each ring's texture
            // coordinate along the path.
            float v0 = (float)side / sides;
            float v1 = (float)(side + 1) / sides;
            // Each side quad joins vertex side to vertex next on the start ring and the end ring,
            // using that side's span normal.
            quad(stack, builder, start.getVertices().get(side), end.getVertices().get(side), end.getVertices().get(next), start.getVertices().get(next), (float)start.getTextureU(), v0, (float)end.getTextureU(), v0, (float)end.getTextureU(), v1, (float)start.getTextureU(), v1, 232, 228, 236, spanAlpha, span.getSideNormals().get(side), packedLight);
         }
      }

      if (mesh.hasEndCap() && !mesh.getRings().isEmpty()) {
         // Only the last revealed ring is capped, so the cap follows the growing tip.
         DeepForestContinuousPathMesh.Ring ring = mesh.getRings().get(mesh.getRings().size() - 1);
         int ringSides = ring.getVertices().size();
         int capAlpha = alpha;
         if (nearFade) {
            // The cap fades near the camera the same way the spans do.
            capAlpha = (int)(alpha * MathHelper.func_151237_a((ring.getCenter().func_72438_d(camera) - 0.55D) / 0.6D, 0.0D, 1.0D));
            if (capAlpha <= 2) {
               // A cap faded out by the camera ends the method, since the cap is the last thing
               // drawn.
               return;
            }
         }

         for(int side = 0; side < ringSides; ++side) {
            Vector3d first = ring.getVertices().get(side);
            Vector3d second = ring.getVertices().get((side + 1) % ringSides);
            // The center is repeated as the fourth corner, so each quad is a triangle fanned from
            // the ring center, lit along the ring tangent.
            quad(stack, builder, ring.getCenter(), first, second, ring.getCenter(), 0.5F, 0.5F, 0.0F, 1.0F, 1.0F, 1.0F, 0.5F, 0.5F, 214, 210, 220, capAlpha, ring.getTangent(), packedLight);
         }
      }
   }

   private static void drawLeafCluster(MatrixStack stack, IVertexBuilder builder, Vector3d center, Vector3d normal, float scale, int red, int green, int blue, int alpha, int packedLight) {
      // A near-zero normal falls back to +Z. The reference axis switches to X when facing is
      // nearly vertical, so the cross products below do not collapse.
      Vector3d facing = normal.func_189985_c() < 1.0E-6D ? new Vector3d(0.0D, 0.0D, 1.0D) : normal.func_72432_b();
      Vector3d reference = Math.abs(facing.field_72448_b) > 0.9D ? new Vector3d(1.0D, 0.0D, 0.0D) : new Vector3d(0.0D, 1.0D, 0.0D);
      Vector3d right = reference.func_72431_c(facing).func_72432_b().func_186678_a((double)scale);
      Vector3d up = facing.func_72431_c(right).func_72432_b().func_186678_a((double)(scale * 0.88F));
      Vector3d crossed = facing.func_186678_a((double)(scale * 0.82F));
      // The first quad faces along the normal and spans right by up.
      quad(stack, builder, center.func_178788_d(right).func_178788_d(up), center.func_178787_e(right).func_178788_d(up), center.func_178787_e(right).func_178787_e(up), center.func_178788_d(right).func_178787_e(up), 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F, red, green, blue, alpha, facing, packedLight);
      // The second quad spans the facing axis by up, crossing the first at right angles, and uses
      // right as its normal.
      quad(stack, builder, center.func_178788_d(crossed).func_178788_d(up), center.func_178787_e(crossed).func_178788_d(up), center.func_178787_e(crossed).func_178787_e(up), center.func_178788_d(crossed).func_178787_e(up), 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F, red, green, blue, alpha, right.func_72432_b(), packedLight);
   }

   /**
    * Three axis-aligned quads cross at the center, so the sprite reads from any direction.
    */
   private static void drawCrossSprite(MatrixStack stack, IVertexBuilder builder, Vector3d center, float scale, int red, int green, int blue, int alpha) {
      Vector3d x = new Vector3d((double)scale, 0.0D, 0.0D);
      Vector3d y = new Vector3d(0.0D, (double)scale, 0.0D);
      Vector3d z = new Vector3d(0.0D, 0.0D, (double)scale);
      // Full brightness.
      int light = 15728880;
      quad(stack, builder, center.func_178788_d(x).func_178788_d(z), center.func_178787_e(x).func_178788_d(z), center.func_178787_e(x).func_178787_e(z), center.func_178788_d(x).func_178787_e(z), 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F, red, green, blue, alpha, new Vector3d(0.0D, 1.0D, 0.0D), light);
      quad(stack, builder, center.func_178788_d(x).func_178788_d(y), center.func_178787_e(x).func_178788_d(y), center.func_178787_e(x).func_178787_e(y), center.func_178788_d(x).func_178787_e(y), 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F, red, green, blue, alpha, new Vector3d(0.0D, 0.0D, 1.0D), light);
      quad(stack, builder, center.func_178788_d(z).func_178788_d(y), center.func_178787_e(z).func_178788_d(y), center.func_178787_e(z).func_178787_e(y), center.func_178788_d(z).func_178787_e(y), 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F, red, green, blue, alpha, new Vector3d(1.0D, 0.0D, 0.0D), light);
   }

   /**
    * Writes four corners in order with one shared normal, which is transformed by the current
    * stack entry. A near-zero normal direction is replaced with straight up.
    */
   private static void quad(MatrixStack stack, IVertexBuilder builder, Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3, float u0, float v0, float u1, float v1, float u2, float v2, float u3, float v3, int red, int green, int blue, int alpha, Vector3d normalDirection, int packedLight) {
      MatrixStack.Entry entry = stack.func_227866_c_();
      Matrix4f matrix = entry.func_227870_a_();
      Matrix3f normal = entry.func_227872_b_();
      Vector3d n = normalDirection.func_189985_c() < 1.0E-8D ? new Vector3d(0.0D, 1.0D, 0.0D) : normalDirection.func_72432_b();
      vertex(builder, matrix, normal, p0, u0, v0, red, green, blue, alpha, n, packedLight);
      vertex(builder, matrix, normal, p1, u1, v1, red, green, blue, alpha, n, packedLight);
      vertex(builder, matrix, normal, p2, u2, v2, red, green, blue, alpha, n, packedLight);
      vertex(builder, matrix, normal, p3, u3, v3, red, green, blue, alpha, n, packedLight);
   }

   private static void vertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d point, float u, float v, int red, int green, int blue, int alpha, Vector3d n, int packedLight) {
      builder.func_227888_a_(matrix, (float)point.field_72450_a, (float)point.field_72448_b, (float)point.field_72449_c).func_225586_a_(red, green, blue, alpha).func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(packedLight).func_227887_a_(normal, (float)n.field_72450_a, (float)n.field_72448_b, (float)n.field_72449_c).func_181675_d();
   }

   /**
    * Cubic Bernstein blend of four control points; at t = 0.5 the weights are 0.125, 0.375, 0.375
    * and 0.125.
    */
   private static Vector3d bezier(Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3, double t) {
      double u = 1.0D - t;
      return p0.func_186678_a(u * u * u).func_178787_e(p1.func_186678_a(3.0D * u * u * t)).func_178787_e(p2.func_186678_a(3.0D * u * t * t)).func_178787_e(p3.func_186678_a(t * t * t));
   }

   /**
    * Drops the vertical part and normalizes, returning fallback when the flat length is near zero.
    */
   private static Vector3d horizontal(Vector3d value, Vector3d fallback) {
      Vector3d flat = new Vector3d(value.field_72450_a, 0.0D, value.field_72449_c);
      return flat.func_189985_c() < 1.0E-6D ? fallback : flat.func_72432_b();
   }

   /**
    * Seeded noise mapped by n * 2 - 1, so a noise value of 0.25 gives -0.5; the salt picks an
    * independent value per use.
    */
   private static double signed(int seed, int salt) {
      return GenjutsuDriftClientEffect.noise(seed, salt, 7) * 2.0D - 1.0D;
   }
}
