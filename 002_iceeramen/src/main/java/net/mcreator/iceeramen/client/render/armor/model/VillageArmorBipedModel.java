/*
 * Base for the village armor models: it builds a biped model with zero for the first two
 * constructor arguments and the given texture size, then replaces all seven inherited part fields
 * with empty parts owned by this model.
 */
package net.mcreator.iceeramen.client.render.armor.model;

import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
abstract class VillageArmorBipedModel extends BipedModel<LivingEntity> {
	VillageArmorBipedModel(int textureWidth, int textureHeight) {
		super(0.0F, 0.0F, textureWidth, textureHeight);
		this.field_78116_c = emptyPart();
		this.field_178720_f = emptyPart();
		this.field_78115_e = emptyPart();
		this.field_178723_h = emptyPart();
		this.field_178724_i = emptyPart();
		this.field_178721_j = emptyPart();
		this.field_178722_k = emptyPart();
	}

	final ModelRenderer emptyPart() {
		return new ModelRenderer(this);
	}
}
