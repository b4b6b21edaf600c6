/*
 * Builds a 64x64-textured humanoid model whose boxes are each inflated by 0.3, so it sits slightly
 * outside a standard body as an overlay shell. The constructor gives every main part an inflated
 * box at humanoid pivots and leaves the outer head layer empty and hidden. forEpicSlot then swaps
 * the parts a slot does not cover for empty renderers, so only the head, only the torso and arms,
 * or only the legs draw.
 */
package net.mcreator.iceeramen.client.render.tsuchigumo;

import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.LivingEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class TsuchigumoCreationBodyModel<T extends LivingEntity> extends BipedModel<T> {
	/**
	 * Added on every side of every box by part(), so an 8-wide box grows to 8.6.
	 */
	private static final float DILATION = 0.3F;

	public TsuchigumoCreationBodyModel() {
		super(0.0F, 0.0F, 64, 64);
		this.field_78116_c = part(0, 0, -4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, 0.0F, 0.0F, 0.0F);
		// The second head layer gets no box and is hidden, so only the inflated 8x8x8 head cube
		// can draw.
		this.field_178720_f = new ModelRenderer(this, 0, 0);
		this.field_178720_f.func_78793_a(0.0F, 0.0F, 0.0F);
		this.field_178720_f.field_78806_j = false;
		this.field_78115_e = part(16, 16, -4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, 0.0F, 0.0F, 0.0F);
		this.field_178723_h = part(0, 16, -3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, -5.0F, 2.0F, 0.0F);
		this.field_178724_i = part(40, 16, -1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 5.0F, 2.0F, 0.0F);
		this.field_178721_j = part(0, 32, -2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, -1.9F, 12.0F, 0.0F);
		this.field_178722_k = part(16, 32, -2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, 1.9F, 12.0F, 0.0F);
	}

	public static <T extends LivingEntity> TsuchigumoCreationBodyModel<T> forEpicSlot(EquipmentSlotType slot) {
		TsuchigumoCreationBodyModel<T> model = new TsuchigumoCreationBodyModel<T>();
		// Replaced parts are empty renderers without boxes, so they draw nothing while pose
		// copying and rendering still find non-null parts.
		model.field_178720_f = new ModelRenderer(model);
		if (slot == EquipmentSlotType.HEAD) {
			model.field_78115_e = new ModelRenderer(model);
			model.field_178723_h = new ModelRenderer(model);
			model.field_178724_i = new ModelRenderer(model);
			model.field_178721_j = new ModelRenderer(model);
			model.field_178722_k = new ModelRenderer(model);
		} else if (slot == EquipmentSlotType.CHEST) {
			model.field_78116_c = new ModelRenderer(model);
			model.field_178721_j = new ModelRenderer(model);
			model.field_178722_k = new ModelRenderer(model);
		} else if (slot == EquipmentSlotType.LEGS) {
			model.field_78116_c = new ModelRenderer(model);
			model.field_78115_e = new ModelRenderer(model);
			model.field_178723_h = new ModelRenderer(model);
			model.field_178724_i = new ModelRenderer(model);
		} else {
			// Any other slot, such as FEET or a hand slot, fails here instead of returning a
			// model.
			throw new IllegalArgumentException("Unsupported Tsuchigumo Creation body slot: " + slot);
		}
		return model;
	}

	private ModelRenderer part(int textureX, int textureY, float boxX, float boxY, float boxZ, float width, float height,
			float depth, float pivotX, float pivotY, float pivotZ) {
		ModelRenderer part = new ModelRenderer(this, textureX, textureY);
		part.func_228301_a_(boxX, boxY, boxZ, width, height, depth, DILATION);
		part.func_78793_a(pivotX, pivotY, pivotZ);
		return part;
	}
}
