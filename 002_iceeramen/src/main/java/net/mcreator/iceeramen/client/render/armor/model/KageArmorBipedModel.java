/*
 * Base for the Kage armor models. It starts every standard biped part as an empty renderer, so
 * subclasses add geometry only to the parts they replace, and it offers helpers for new empty
 * parts and for setting all three rotation angles at once.
 */
package net.mcreator.iceeramen.client.render.armor.model;

import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Static Kage armor pieces driven only by vanilla arms, legs, head, and body. */
@OnlyIn(Dist.CLIENT)
abstract class KageArmorBipedModel extends BipedModel<LivingEntity> {
	KageArmorBipedModel() {
		this(64, 64);
	}

	/**
	 * The texture size passes straight to the biped constructor; the no-argument form uses 64x64.
	 */
	KageArmorBipedModel(int textureWidth, int textureHeight) {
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

	final void setRotation(ModelRenderer part, float x, float y, float z) {
		part.field_78795_f = x;
		part.field_78796_g = y;
		part.field_78808_h = z;
	}
}
