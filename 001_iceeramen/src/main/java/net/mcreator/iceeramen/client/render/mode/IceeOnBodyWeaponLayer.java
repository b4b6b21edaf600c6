/*
 * Render layer for the player model that draws carried weapons on the body. For each
 * main-inventory slot other than the selected one, it looks up a Spec in IceeOnBodyWeaponRegistry
 * and counts how many stacks of the same item came before, and the spec's MirrorMode uses that
 * count to choose how many copies to draw and which are mirrored. renderWeapon attaches each copy
 * to a part of the player model, applies the anchor transform, and draws either the spec's own
 * models or the item's normal model. Mirrored copies take a separate path that draws without face
 * culling.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.model.IBakedModel;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.renderer.model.ModelResourceLocation;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.ForgeHooksClient;

@OnlyIn(Dist.CLIENT)
public class IceeOnBodyWeaponLayer
		extends LayerRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> {
	/**
	 * Used with negative Y and Z in applyAnchor, so the item is scaled and also flipped on those
	 * two axes.
	 */
	private static final float BODY_ITEM_SCALE = 0.625F;

	public IceeOnBodyWeaponLayer(
			IEntityRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> renderer) {
		super(renderer);
	}

	@Override
	public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
			AbstractClientPlayerEntity player, float limbSwing, float limbSwingAmount, float partialTicks,
			float ageInTicks, float netHeadYaw, float headPitch) {
		if (player.func_175149_v() || player.func_82150_aj()) {
			return;
		}

		// Made fresh every frame; the count for an item is the number of earlier stacks of it
		// drawn this frame, which tells the mirror modes the first copy from later ones.
		Map<Item, Integer> renderedItemCounts = new HashMap<Item, Integer>();
		for (int slot = 0; slot < player.field_71071_by.field_70462_a.size(); ++slot) {
			// The held item is already rendered in hand
			if (slot == player.field_71071_by.field_70461_c) {
				continue;
			}
			ItemStack stack = player.field_71071_by.field_70462_a.get(slot);
			// Stacks whose tag sets IceeKibaOffhandMirror are never drawn here and do not add to
			// the count.
			if (stack.func_77942_o() && stack.func_77978_p().func_74767_n("IceeKibaOffhandMirror")) {
				continue;
			}
			IceeOnBodyWeaponRegistry.Spec spec = IceeOnBodyWeaponRegistry.get(stack);
			if (spec == null) {
				continue;
			}
			Item item = stack.func_77973_b();
			// renderedCount is the count before this stack, so the first stack sees 0.
			int renderedCount = renderedItemCounts.containsKey(item) ? renderedItemCounts.get(item) : 0;
			renderedItemCounts.put(item, renderedCount + 1);
			// ALWAYS: the first stack draws a normal and a mirrored copy, and later stacks of that
			// item draw nothing; two kiba_blades stacks still show one pair.
			if (spec.getMirrorMode() == IceeOnBodyWeaponRegistry.MirrorMode.ALWAYS) {
				if (renderedCount == 0) {
					renderWeapon(matrixStack, buffer, packedLight, player, stack, spec, false);
					renderWeapon(matrixStack, buffer, packedLight, player, stack, spec, true);
				}
			} else if (spec.getMirrorMode() == IceeOnBodyWeaponRegistry.MirrorMode.SECOND_COPY) {
				if (renderedCount < 2) {
					renderWeapon(matrixStack, buffer, packedLight, player, stack, spec, renderedCount == 1);
				}
			} else {
				renderWeapon(matrixStack, buffer, packedLight, player, stack, spec, false);
			}
		}
	}

	private void renderWeapon(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
			AbstractClientPlayerEntity player, ItemStack stack, IceeOnBodyWeaponRegistry.Spec spec, boolean mirrored) {
		// Push here and pop at the end keep the body and anchor transforms from leaking into later
		// copies or other layers.
		matrixStack.func_227860_a_();
		((PlayerModel<?>) func_215332_c()).field_78115_e.func_228307_a_(matrixStack);
		applyAnchor(matrixStack, spec, mirrored);
		ItemRenderer itemRenderer = Minecraft.func_71410_x().func_175599_af();
		int packedOverlay = LivingRenderer.func_229117_c_(player, 0.0F);
		// Every custom model is drawn with the same transform; kabutowari has two, so both draw on
		// top of each other.
		if (spec.usesCustomModel()) {
			for (ModelResourceLocation modelLocation : spec.getModelLocations()) {
				IBakedModel model = Minecraft.func_71410_x().func_209506_al().func_174953_a(modelLocation);
				renderModel(itemRenderer, stack, model, matrixStack, buffer, packedLight, packedOverlay, mirrored);
			}
		} else {
			// A spec with no model names falls back to the stack's own item model.
			IBakedModel model = itemRenderer.func_184393_a(stack, player.field_70170_p, player);
			renderModel(itemRenderer, stack, model, matrixStack, buffer, packedLight, packedOverlay, mirrored);
		}
		matrixStack.func_227865_b_();
	}

	private void renderModel(ItemRenderer itemRenderer, ItemStack stack, IBakedModel model, MatrixStack matrixStack,
			IRenderTypeBuffer buffer, int packedLight, int packedOverlay, boolean noCull) {
		// The unmirrored path goes through the item renderer with the HEAD transform type.
		if (!noCull) {
			itemRenderer.func_229111_a_(stack, ItemCameraTransforms.TransformType.HEAD, false, matrixStack, buffer,
					packedLight, packedOverlay, model);
			return;
		}
		// Mirrored models flip winding, so render them without face culling
		matrixStack.func_227860_a_();
		IBakedModel transformedModel = ForgeHooksClient.handleCameraTransforms(matrixStack, model, ItemCameraTransforms.TransformType.HEAD, false);
		// Shifts the unit-cube model so its centre sits at the origin before its quads are drawn.
		matrixStack.func_227861_a_(-0.5D, -0.5D, -0.5D);
		RenderType layer = RenderType.func_228640_c_(AtlasTexture.field_110575_b);
		// The stack's glint flag is passed so enchanted items still shine on the mirrored path.
		IVertexBuilder vertexBuilder = ItemRenderer.func_229113_a_(buffer, layer, true, stack.func_77962_s());
		itemRenderer.func_229114_a_(transformedModel, stack, packedLight, packedOverlay, matrixStack, vertexBuilder);
		matrixStack.func_227865_b_();
	}

	private void applyAnchor(MatrixStack matrixStack, IceeOnBodyWeaponRegistry.Spec spec, boolean mirrored) {
		Vector3d offset = spec.getOffset();
		// The spec's offset is applied with Y lowered by a further 0.25.
		matrixStack.func_227861_a_(offset.field_72450_a, offset.field_72448_b - 0.25D, offset.field_72449_c);
		matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180.0F));
		if (mirrored) {
			// The X flip comes before the scale, so a mirrored copy is the same size with its left
			// and right swapped.
			matrixStack.func_227862_a_(-1.0F, 1.0F, 1.0F);
		}
		matrixStack.func_227862_a_(BODY_ITEM_SCALE, -BODY_ITEM_SCALE, -BODY_ITEM_SCALE);
	}
}
