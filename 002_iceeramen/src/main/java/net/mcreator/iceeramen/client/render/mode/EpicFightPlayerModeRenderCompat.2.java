package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameRenderer;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.LivingEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ArmorItem;
import net.minecraft.item.ArmorMaterial;
import net.minecraft.item.Item;
import net.minecraft.item.Items;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.client.model.ClientModel;
import yesman.epicfight.api.client.model.ClientModels;
import yesman.epicfight.api.client.model.CustomModelBakery;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.EpicFightRenderTypes;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;
import yesman.epicfight.gameasset.Models;

/**
 * Client-only glue that draws this mod's cloak, rock armor and face overlays on players posed by
 * Epic Fight. It supplies its own baked shell models and the joint-relative attachments.
 */
@OnlyIn(Dist.CLIENT)
public final class EpicFightPlayerModeRenderCompat
{
   /**
    * Candidate torso joint names, used because the joint may carry any of these names. A null
    * lookup result skips the tail and accents.
    */
   private static final String[] PLAYER_TORSO_JOINT_NAMES = new String[]{"Chest", "Torso", "Body"};
   /**
    * Candidate head joint names. A null lookup result skips the ears and the face overlay.
    */
   private static final String[] HEAD_JOINT_NAMES = new String[]{"Head", "head", "BipedHead"};
   private static final ResourceLocation ROCK_ARMOR_TEXTURE = new ResourceLocation("iceeramen", "textures/entities/stonearmor.png");
   private static final Map<String, ArmorItem> TAILED_BEAST_CLOAK_BAKE_KEYS = new HashMap<String, ArmorItem>();
   private static ClientModel rockArmorHeadModel;
   private static ClientModel rockArmorChestModel;
   private static ClientModel rockArmorLegModel;
   private static ClientModel tailedBeastCloakInnerHeadModel;
   private static ClientModel tailedBeastCloakInnerChestModel;
   private static ClientModel tailedBeastCloakInnerLegModel;
   private static ClientModel tailedBeastCloakOuterHeadModel;
   private static ClientModel tailedBeastCloakOuterChestModel;
   private static ClientModel tailedBeastCloakOuterLegModel;

   /**
    * Each shell getter bakes its model on first use and keeps it in a static field, so later
    * frames reuse the baked model.
    */
   private static ClientModel getRockArmorHeadModel() {
      if(rockArmorHeadModel==null){
         rockArmorHeadModel = bakeRockArmorModel(EquipmentSlotType.HEAD);
      }

      return rockArmorHeadModel;
   }
   private static ClientModel getRockArmorChestModel() {
      if(rockArmorChestModel==null){
         rockArmorChestModel = bakeRockArmorModel(EquipmentSlotType.CHEST);
      }
      return rockArmorChestModel;
   }
   private static ClientModel getRockArmorLegModel() {
      if(rockArmorLegModel==null){
         rockArmorLegModel = bakeRockArmorModel(EquipmentSlotType.LEGS);
      }
      return rockArmorLegModel;
   }private static ClientModel getTailedBeastCloakInnerHeadModel() {
      if(tailedBeastCloakInnerHeadModel==null){
         tailedBeastCloakInnerHeadModel = bakeTailedBeastCloakModel(0.85F, "inner", EquipmentSlotType.HEAD);
      }

      return tailedBeastCloakInnerHeadModel;
   }
   private static ClientModel getTailedBeastCloakInnerChestModel() {
      if(tailedBeastCloakInnerChestModel==null){
         tailedBeastCloakInnerChestModel = bakeTailedBeastCloakModel(0.85F, "inner", EquipmentSlotType.CHEST);
      }
      return tailedBeastCloakInnerChestModel;
   }
   private static ClientModel getTailedBeastCloakInnerLegModel() {
      if(tailedBeastCloakInnerLegModel==null){
         tailedBeastCloakInnerLegModel = bakeTailedBeastCloakModel(0.85F, "inner", EquipmentSlotType.LEGS);
      }
      return tailedBeastCloakInnerLegModel;
   }
   private static ClientModel getTailedBeastCloakOuterHeadModel() {
      if(tailedBeastCloakOuterHeadModel==null){
         tailedBeastCloakOuterHeadModel = bakeTailedBeastCloakModel(1.45F, "outer", EquipmentSlotType.HEAD);
      }

      return tailedBeastCloakOuterHeadModel;
   }
   private static ClientModel getTailedBeastCloakOuterChestModel() {
      if(tailedBeastCloakOuterChestModel==null){
         tailedBeastCloakOuterChestModel = bakeTailedBeastCloakModel(1.45F, "outer", EquipmentSlotType.CHEST);
      }

      return tailedBeastCloakOuterChestModel;
   }
   private static ClientModel getTailedBeastCloakOuterLegModel() {
      if(tailedBeastCloakOuterLegModel==null){
         tailedBeastCloakOuterLegModel = bakeTailedBeastCloakModel(1.45F, "outer", EquipmentSlotType.LEGS);
      }

      return tailedBeastCloakOuterLegModel;
   }
   private static final class TailedBeastCloakPatchedLayer extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>, TailedBeastCloakLayer> {
      private final InfernoSwordFlameRenderer.RenderSpace renderSpace;
      private TailedBeastCloakPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace) {
         // A null render space falls back to WORLD.
         this.renderSpace = renderSpace == null ? InfernoSwordFlameRenderer.RenderSpace.WORLD : renderSpace;
      }
      @Override
      public void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayerEntity> entitypatch, AbstractClientPlayerEntity entity, TailedBeastCloakLayer originalLayer, MatrixStack poseStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poses, float bob, float yRot, float partialTicks) {
         // FIRST_PERSON never draws anything here. In WORLD space, players for whom
         // shouldSkipFirstPersonOwner is true are skipped. A null entity, patch or pose array also
         // ends the pass before any push.
         if(this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON || entity == null || entitypatch == null || poses == null || this.renderSpace ==InfernoSwordFlameRenderer.RenderSpace.WORLD && EpicFightPlayerModeRenderCompat.shouldSkipFirstPersonOwner(entity) || !TailedBeastCloakRenderer.shouldRender(entity)) {
            return;
         }

         ClientModel model = (ClientModel)entitypatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
         if(model == null) {
            return;
         }

         // The body shells are drawn before either joint lookup and do not depend on one. The ears
         // need the head joint, and the tail and accents need the torso joint.
         EpicFightPlayerModeRenderCompat.renderTailedBeastCloakBody(entity, poseStack, buffer, packedLight, poses, partialTicks);
         Joint headJoint = EpicFightPlayerModeRenderCompat.findJointByNames(model, EpicFightPlayerModeRenderCompat.HEAD_JOINT_NAMES);
         if(headJoint != null) {
            // The try/finally pops even if rendering throws, so the stack stays balanced for later
            // layers.
            poseStack.func_227860_a_();

            try {
               // An X/Y flip is applied in front of the joint's animated transform. The torso
               // attachment uses the same flip, but the face overlay does not, so the two setups
               // are not interchangeable.
               OpenMatrix4f headTransform = (new OpenMatrix4f()).scale(-1.0F, -1.0F, 1.0F).mulFront(headJoint.getAnimatedTransform());
               EpicFightPlayerModeRenderCompat.applyEpicFightTransform(poseStack, headTransform);
               // 15728880 is the packed light with block and sky light both at 15 (240 | 240 <<
               // 16). Taking the max makes the ears full-bright without ever lowering the incoming
               // value.
               TailedBeastCloakEarRenderer.renderEarsAtHead(poseStack, buffer, entity, partialTicks, Math.max(packedLight, 15728880));
            } finally {
               poseStack.func_227865_b_();
            }
         }

         Joint torsoJoint = EpicFightPlayerModeRenderCompat.findJointByNames(model, EpicFightPlayerModeRenderCompat.PLAYER_TORSO_JOINT_NAMES);
         if(torsoJoint == null) {
            return;
         } else {
            poseStack.func_227860_a_();

            try {
               OpenMatrix4f transform = (new OpenMatrix4f()).scale(-1.0F, -1.0F, 1.0F).mulFront(torsoJoint.getAnimatedTransform());
               EpicFightPlayerModeRenderCompat.applyEpicFightTransform(poseStack, transform);
               // This offset is applied in the flipped torso space (-0.4 on Y, -0.025 on Z), so
               // the accents and tail start from that point rather than from the joint origin.
               poseStack.func_227861_a_(0.0D, -0.4D, -0.025D);
               TailedBeastCloakRenderer.renderBoilingAccentsAtTorso(poseStack, buffer, entity, partialTicks, Math.max(packedLight, 15728880));
               TailedBeastCloakRenderer.renderTailAtTorso(poseStack, buffer, entity, partialTicks, Math.max(packedLight, 15728880));
            } finally {
               poseStack.func_227865_b_();
            }

         }
      }
   }

   /**
    * When intensity is zero or below, nothing is drawn. The outer shell is emitted before the
    * inner one, and each shell needs its own alpha above zero. The outer shell also needs
    * shouldRenderOuterShell.
    */
   private static void renderTailedBeastCloakBody(LivingEntity player, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poseMatrices, float partialTicks) {
      float intensity = TailedBeastCloakRenderer.renderIntensity(player, partialTicks);
      if(intensity <= 0.0F) {
         return;
      } else {
         float innerAlpha = TailedBeastCloakRenderer.innerAlpha(player, partialTicks);
         float outerAlpha = TailedBeastCloakRenderer.outerAlpha(player, partialTicks);
         int glowLight = Math.max(packedLight, 15728880);
         if(outerAlpha > 0.0F && TailedBeastCloakRenderer.shouldRenderOuterShell(player)) {
            IVertexBuilder outer = buffer.getBuffer(EpicFightPlayerModeRenderCompat.TailedBeastCloakBodyRenderTypes.OUTER);
            // The RGB arguments multiply the chakra texture per channel. The outer shell uses
            // 1.0/0.245/0.095, and the inner shell uses 0.8/0.065/0.11.
            renderTailedBeastCloakShell(getTailedBeastCloakOuterHeadModel(), getTailedBeastCloakOuterChestModel(), getTailedBeastCloakOuterLegModel(), matrixStack, outer, glowLight, 1.0F, 0.245F, 0.095F, outerAlpha, poseMatrices);
         }

         if(innerAlpha > 0.0F) {
            IVertexBuilder inner = buffer.getBuffer(EpicFightPlayerModeRenderCompat.TailedBeastCloakBodyRenderTypes.INNER);
            renderTailedBeastCloakShell(getTailedBeastCloakInnerHeadModel(), getTailedBeastCloakInnerChestModel(), getTailedBeastCloakInnerLegModel(), matrixStack, inner, glowLight, 0.8F, 0.065F, 0.11F, innerAlpha, poseMatrices);
         }

      }
   }

   private static void renderTailedBeastCloakShell(ClientModel head, ClientModel chest, ClientModel legs, MatrixStack matrixStack, IVertexBuilder vertexBuilder, int packedLight, float red, float green, float blue, float alpha, OpenMatrix4f[] poseMatrices) {
      renderTailedBeastCloakPart(head, matrixStack, vertexBuilder, packedLight, red, green, blue, alpha, poseMatrices);
      renderTailedBeastCloakPart(chest, matrixStack, vertexBuilder, packedLight, red, green, blue, alpha, poseMatrices);
      renderTailedBeastCloakPart(legs, matrixStack, vertexBuilder, packedLight, red, green, blue, alpha, poseMatrices);
   }

   private static void renderTailedBeastCloakPart(ClientModel shellPart, MatrixStack matrixStack, IVertexBuilder vertexBuilder, int packedLight, float red, float green, float blue, float alpha, OpenMatrix4f[] poseMatrices) {
      if(shellPart != null) {
         shellPart.drawAnimatedModel(matrixStack, vertexBuilder, packedLight, red, green, blue, alpha, OverlayTexture.field_229196_a_, poseMatrices);
      }

   }
   private static ClientModel bakeTailedBeastCloakModel(float inflation, String pass, EquipmentSlotType slot) {
      // Inflation grows every box. The outer shell at 1.45 therefore sits outside the inner shell
      // at 0.85.
      BipedModel shell = new BipedModel(inflation);
      // Parts that do not belong to the slot are replaced with empty ModelRenderers, so the bake
      // only picks up that slot's geometry. field_178720_f is emptied for every slot.
      shell.field_178720_f = new ModelRenderer(shell);
      if(slot == EquipmentSlotType.HEAD) {
         shell.field_78115_e = new ModelRenderer(shell);
         shell.field_178723_h = new ModelRenderer(shell);
         shell.field_178724_i = new ModelRenderer(shell);
         shell.field_178721_j = new ModelRenderer(shell);
         shell.field_178722_k = new ModelRenderer(shell);
      } else if(slot == EquipmentSlotType.CHEST) {
         shell.field_78116_c = new ModelRenderer(shell);
         shell.field_178721_j = new ModelRenderer(shell);
         shell.field_178722_k = new ModelRenderer(shell);
      } else {
         // Only HEAD, CHEST and LEGS are accepted. Any other slot throws before anything is baked.
         if(slot != EquipmentSlotType.LEGS) {
            throw new IllegalArgumentException("Unsupported Tailed Beast Cloak shell slot: " + slot);
         }

         shell.field_78116_c = new ModelRenderer(shell);
         shell.field_78115_e = new ModelRenderer(shell);
         shell.field_178723_h = new ModelRenderer(shell);
         shell.field_178724_i = new ModelRenderer(shell);
      }

      return CustomModelBakery.bakeBipedCustomArmorModel(shell, getTailedBeastCloakBakeKey(pass, slot), slot, false);
   }

   /**
    * Returns one cached ArmorItem per pass/slot pair. The key is pass + "_" + the slot's name, and
    * the same key is reused as the registry-name suffix. Separate items keep inner and outer
    * shells of the same slot from sharing a bake key.
    */
   private static ArmorItem getTailedBeastCloakBakeKey(String pass, EquipmentSlotType slot) {
      String key = pass + "_" + slot.func_188450_d();
      ArmorItem bakeKey = TAILED_BEAST_CLOAK_BAKE_KEYS.get(key);
      if(bakeKey == null) {
         bakeKey = new ArmorItem(ArmorMaterial.LEATHER, slot, new Item.Properties());
         bakeKey.setRegistryName(new ResourceLocation("iceeramen", "tailed_beast_cloak_epic_shell_" + key));
         TAILED_BEAST_CLOAK_BAKE_KEYS.put(key, bakeKey);
      }
      return bakeKey;
   }
   /**
    * These are the render types for the two cloak body shells. Both sample the chakra texture.
    */
   private static final class TailedBeastCloakBodyRenderTypes extends RenderType {
      private static final int BUFFER_SIZE = 256;
      private static final RenderType INNER = makeInner();
      private static final RenderType OUTER = makeOuter();


      private TailedBeastCloakBodyRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate, boolean needsSorting, Runnable setupTask, Runnable clearTask) {
         super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
      }

      private static RenderType makeInner() {
         // Draw mode 4 is GL_TRIANGLES. INNER and OUTER differ only in the boolean after the
         // buffer size and in the state passed to func_228727_a_. Each also needs its own type
         // name.
         return func_228633_a_("iceeramen:tailed_beast_cloak_epic_inner_triangles", DefaultVertexFormats.field_227849_i_, 4, 256, true, false, State.func_228694_a_().func_228724_a_(new RenderState.TextureState(TailedBeastCloakRenderer.CHAKRA_TEXTURE, false, false)).func_228726_a_(field_228515_g_).func_228716_a_(field_228532_x_).func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_).func_228719_a_(field_228528_t_).func_228722_a_(field_228530_v_).func_228727_a_(field_228495_E_).func_228728_a_(false));
      }

      private static RenderType makeOuter() {
         return func_228633_a_("iceeramen:tailed_beast_cloak_epic_outer_triangles", DefaultVertexFormats.field_227849_i_, 4, 256, false, false, State.func_228694_a_().func_228724_a_(new RenderState.TextureState(TailedBeastCloakRenderer.CHAKRA_TEXTURE, false, false)).func_228726_a_(field_228515_g_).func_228716_a_(field_228532_x_).func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_).func_228719_a_(field_228528_t_).func_228722_a_(field_228530_v_).func_228727_a_(field_228496_F_).func_228728_a_(false));
      }
   }
   /**
    * Pulse warms the rock armor tint. With pulse 1, red is 1.04, green 1.025 and blue 1.0. With
    * pulse 0, the texture is untinted. Alpha is always 1.
    */
   private static void renderRockArmorShell(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poseMatrices, float pulse) {
      IVertexBuilder vertexBuilder = EpicFightRenderTypes.getArmorVertexBuilder(buffer, EpicFightRenderTypes.animatedArmor(ROCK_ARMOR_TEXTURE, false), false);
      float red = 1.0F + pulse * 0.04F;
      float green = 1.0F + pulse * 0.025F;
      EpicFightPlayerModeRenderCompat.renderRockArmorPart(getRockArmorHeadModel(), matrixStack, vertexBuilder, packedLight, red, green, 1.0F, poseMatrices);
      EpicFightPlayerModeRenderCompat.renderRockArmorPart(getRockArmorChestModel(), matrixStack, vertexBuilder, packedLight, red, green, 1.0F, poseMatrices);
      EpicFightPlayerModeRenderCompat.renderRockArmorPart(getRockArmorLegModel(), matrixStack, vertexBuilder, packedLight, red, green, 1.0F, poseMatrices);
   }

   private static void renderRockArmorPart(ClientModel model, MatrixStack matrixStack, IVertexBuilder vertexBuilder, int packedLight, float red, float green, float blue, OpenMatrix4f[] poseMatrices) {
      if(model != null) {
         model.drawAnimatedModel(matrixStack, vertexBuilder, packedLight, red, green, blue, 1.0F, OverlayTexture.field_229196_a_, poseMatrices);
      }

   }
   /**
    * Any slot other than HEAD or CHEST is shaped as the legs shell. This differs from the cloak
    * bake, which throws on other slots.
    */
   private static ClientModel bakeRockArmorModel(EquipmentSlotType slot) {
      ArmorItem bakeKey = getRockArmorBakeKey();
      if(bakeKey == null) {
         return null;
      } else {
         // The fixed inflation of 0.18 is used for every rock armor slot.
         BipedModel shell = new BipedModel(0.18F);
         shell.field_178720_f = new ModelRenderer(shell);
         if(slot == EquipmentSlotType.HEAD) {
            shell.field_78115_e = new ModelRenderer(shell);
            shell.field_178723_h = new ModelRenderer(shell);
            shell.field_178724_i = new ModelRenderer(shell);
            shell.field_178721_j = new ModelRenderer(shell);
            shell.field_178722_k = new ModelRenderer(shell);
         } else if(slot == EquipmentSlotType.CHEST) {
            shell.field_78116_c = new ModelRenderer(shell);
            shell.field_178721_j = new ModelRenderer(shell);
            shell.field_178722_k = new ModelRenderer(shell);
         } else {
            shell.field_78116_c = new ModelRenderer(shell);
            shell.field_78115_e = new ModelRenderer(shell);
            shell.field_178723_h = new ModelRenderer(shell);
            shell.field_178724_i = new ModelRenderer(shell);
         }

         return CustomModelBakery.bakeBipedCustomArmorModel(shell, bakeKey, slot, false);
      }
   }

   /**
    * Items.field_151027_R serves only as the bake key. If it is not an ArmorItem this throws, so
    * it never returns null.
    */
   private static ArmorItem getRockArmorBakeKey() {
      if(!(Items.field_151027_R instanceof ArmorItem)) {
         throw new IllegalStateException("Epic Fight rock armor bake key is not an ArmorItem.");
      } else {
         return (ArmorItem)Items.field_151027_R;
      }
   }
   private static IVertexBuilder getPlayerTextureVertexBuilder(IRenderTypeBuffer buffer, ModeRenderSpec spec) {
      return buffer.getBuffer(IceePlayerModeTextureLayer.textureRenderType(spec));
   }

   /**
    * A null list gives false. Otherwise this returns true at the first spec that uses the rock
    * armor texture.
    */
   private static boolean hasActiveRockArmorSpec(List<ModeRenderSpec> specs) {
      if(specs == null) {
         return false;
      } else {
         for(ModeRenderSpec spec : specs) {
            if(IceePlayerModeTextureLayer.isRockArmorTexture(spec)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * The head joint transform is applied without the X/Y flip used by the cloak attachments. The
    * quad coordinates below assume that unflipped space.
    */
   private static void renderDojutsuFaceOverlay(ClientModel model, AbstractClientPlayerEntity player, ModeRenderSpec spec, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, float alpha) {
      Joint headJoint = findJointByNames(model, HEAD_JOINT_NAMES);
      if(headJoint != null) {
         IVertexBuilder vertexBuilder = buffer.getBuffer(IceePlayerModeTextureLayer.textureRenderType(spec));
         matrixStack.func_227860_a_();

         try {
            applyEpicFightTransform(matrixStack, headJoint.getAnimatedTransform());
            ModeRenderSpec.FaceProjection projection = spec.getFaceProjection();
            // The eye-height shift must happen before the pose entry is read below. Otherwise the
            // vertices would ignore it.
            if(spec.followsEyeHeight()) {
               matrixStack.func_227861_a_(0.0D, -DefaultPlayerEyeRenderer.downwardOffset(player), 0.0D);
            }

            MatrixStack.Entry entry = matrixStack.func_227866_c_();
            Matrix4f matrix = entry.func_227870_a_();
            Matrix3f normal = entry.func_227872_b_();
            // Alpha is scaled and clamped to 0..255. For example, 0.5 gives 127, 1.2 gives 255 and
            // a negative value gives 0.
            int alphaByte = Math.max(0, Math.min(255, (int)(alpha * 255.0F)));
            // With a projection, the quad spans x ±0.251 and y -0.001 to 0.501 at the projection's
            // front-plane Z, slightly past a 0.5 square. The max V goes on the lower edge.
            if(projection != null) {
               float faceZ = projection.getFrontPlaneZ();
               faceVertex(vertexBuilder, matrix, normal, -0.251F, -0.001F, faceZ, projection.getSampledMinU(), projection.getSampledMaxV(), packedLight, alphaByte);
               faceVertex(vertexBuilder, matrix, normal, 0.251F, -0.001F, faceZ, projection.getSampledMaxU(), projection.getSampledMaxV(), packedLight, alphaByte);
               faceVertex(vertexBuilder, matrix, normal, 0.251F, 0.501F, faceZ, projection.getSampledMaxU(), projection.getSampledMinV(), packedLight, alphaByte);
               faceVertex(vertexBuilder, matrix, normal, -0.251F, 0.501F, faceZ, projection.getSampledMinU(), projection.getSampledMinV(), packedLight, alphaByte);
            } else {
               faceVertex(vertexBuilder, matrix, normal, -0.222F, 0.161F, -0.265F, 0.13203125F, 0.20703125F, packedLight, alphaByte);
               faceVertex(vertexBuilder, matrix, normal, 0.222F, 0.161F, -0.265F, 0.24296875F, 0.20703125F, packedLight, alphaByte);
               faceVertex(vertexBuilder, matrix, normal, 0.222F, 0.316F, -0.265F, 0.24296875F, 0.1684375F, packedLight, alphaByte);
               faceVertex(vertexBuilder, matrix, normal, -0.222F, 0.316F, -0.265F, 0.13203125F, 0.1684375F, packedLight, alphaByte);
            }
         } finally {
            matrixStack.func_227865_b_();
         }

      }
   }
}
