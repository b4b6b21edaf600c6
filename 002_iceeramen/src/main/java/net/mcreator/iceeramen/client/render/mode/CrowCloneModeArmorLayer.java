/*
 * Renders the owner's ARMOR_VISUAL mode specs on a crow clone, then the owner's tenseigan chakra
 * eye projection and truth-seeking orb. Nothing renders when the clone fails the func_82150_aj
 * check, when CrowCloneVisualResolver does not allow owner mode layers, or when no owner is
 * resolved. For each spec, the model comes from ModeArmorModelCache, or else from an inner or
 * outer fallback. It takes the parent's pose, shows only the parts for the spec's slot, gets
 * angles from the clone's motion, and is drawn with the spec's texture. Chakra armor is fully lit
 * and uses its visual intensity as alpha.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.entity.CrowCloneEntity;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(value=Dist.CLIENT)
public class CrowCloneModeArmorLayer
extends LayerRenderer<CrowCloneEntity, PlayerModel<CrowCloneEntity>> {
    /**
     * Gives a spec-specific armor model, and null there means the fallback biped is used.
     */
    private final ModeArmorModelCache modeModels = new ModeArmorModelCache();
    /**
     * Inflation 1.0 for most slots and 0.5 for the LEGS model, so leg armor sits closer to the
     * body.
     */
    private final BipedModel<CrowCloneEntity> outerArmorModel = new BipedModel(1.0f);
    private final BipedModel<CrowCloneEntity> innerArmorModel = new BipedModel(0.5f);

    public CrowCloneModeArmorLayer(IEntityRenderer<CrowCloneEntity, PlayerModel<CrowCloneEntity>> renderer) {
        super(renderer);
    }

    public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, CrowCloneEntity clone, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        if (clone.func_82150_aj() || !CrowCloneVisualResolver.shouldRenderOwnerModeLayers(clone)) {
            return;
        }
        AbstractClientPlayerEntity owner = CrowCloneVisualResolver.getOwner(clone);
        if (owner == null) {
            return;
        }
        for (ModeRenderSpec spec : IceePlayerModeRenderRegistry.getActiveSpecs(owner, ModeRenderSpec.RenderKind.ARMOR_VISUAL)) {
            EquipmentSlotType slot = spec.getArmorSlot();
            ResourceLocation texture = spec.getArmorTexture();
            // Specs without a slot or texture are skipped instead of failing.
            if (slot == null || texture == null) continue;
            BipedModel<CrowCloneEntity> fallback = slot == EquipmentSlotType.LEGS ? this.innerArmorModel : this.outerArmorModel;
            BipedModel armorModel = this.modeModels.get(spec);
            if (armorModel == null) {
                armorModel = fallback;
            }
            ((PlayerModel)this.func_215332_c()).func_217148_a(armorModel);
            this.setSlotVisible(armorModel, slot);
            armorModel.func_225597_a_(clone, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            boolean tenseigan = IceePlayerModeRenderRegistry.isTenseiganChakraArmor(spec);
            // Non-chakra armor is drawn fully opaque, with alpha 1.
            float alpha = tenseigan ? TenseiganChakraVisualState.intensity(owner, partialTicks) : 1.0f;
            // Partially faded chakra armor needs a translucent render type.
            IVertexBuilder vertexBuilder = tenseigan && alpha < 0.999f ? buffer.getBuffer(RenderType.func_228644_e_(texture)) : ItemRenderer.func_239386_a_(buffer, RenderType.func_239263_a_(texture), false, false);
            // Chakra armor uses the fixed light 15728880 instead of the clone's packedLight.
            armorModel.func_225598_a_(matrixStack, vertexBuilder, tenseigan ? 15728880 : packedLight, LivingRenderer.func_229117_c_(clone, 0.0f), 1.0f, 1.0f, 1.0f, alpha);
        }
        // The eye is drawn once after the loop, whether or not any armor spec rendered.
        ModeRenderSpec eyeSpec = IceePlayerModeRenderRegistry.getActiveTenseiganChakraEye(owner);
        if (eyeSpec != null) {
            float intensity = TenseiganChakraVisualState.intensity(owner, partialTicks);
            ModeProjectedFaceRenderer.render(matrixStack, buffer, 15728880, clone, owner, ((PlayerModel)this.func_215332_c()).field_78116_c, eyeSpec, intensity);
        }
        // The orb depends only on the owner's chakra mode state, not on the armor specs.
        if (TenseiganTruthSeekingOrbClientState.isTenseiganChakraModeActive(owner)) {
            TenseiganTruthSeekingOrbRenderer.renderAtPlayerRoot(matrixStack, buffer, clone, owner, partialTicks, packedLight);
        }
    }

    private void setSlotVisible(BipedModel<?> model, EquipmentSlotType slot) {
        // Hides every part first, so only the slot's parts show. For example, LEGS shows the body
        // and both legs, and a slot with no case here leaves everything hidden.
        model.func_178719_a(false);
        switch (slot) {
            case HEAD: {
                model.field_78116_c.field_78806_j = true;
                model.field_178720_f.field_78806_j = true;
                break;
            }
            case CHEST: {
                model.field_78115_e.field_78806_j = true;
                model.field_178723_h.field_78806_j = true;
                model.field_178724_i.field_78806_j = true;
                break;
            }
            case LEGS: {
                model.field_78115_e.field_78806_j = true;
                model.field_178721_j.field_78806_j = true;
                model.field_178722_k.field_78806_j = true;
                break;
            }
            case FEET: {
                model.field_178721_j.field_78806_j = true;
                model.field_178722_k.field_78806_j = true;
            }
        }
    }
}
