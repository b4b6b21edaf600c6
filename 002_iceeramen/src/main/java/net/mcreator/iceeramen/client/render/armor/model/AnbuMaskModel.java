/*
 * Builds a biped model whose only geometry hangs off the head part: an inflated 8x8x8 head box and
 * two small detail boxes mirrored across x. Every other part is swapped for an empty renderer, so
 * the body and limbs draw nothing.
 */
package net.mcreator.iceeramen.client.render.armor.model;

import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Static ANBU mask model; only the head carries geometry. */
@OnlyIn(Dist.CLIENT)
public final class AnbuMaskModel extends BipedModel<LivingEntity> {

	public AnbuMaskModel() {
		super(0.0F, 0.0F, 64, 64);
		this.field_78116_c = new ModelRenderer(this);
		this.field_78116_c.func_78793_a(0.0F, 0.0F, 0.0F);
		// Inflation 0.525 keeps the shell outside a normal head, and the -4.025 z start nudges it
		// 0.025 toward -z.
		this.field_78116_c.func_78784_a(0, 0).func_228303_a_(-4.0F, -8.0F, -4.025F, 8.0F, 8.0F, 8.0F, 0.525F, false);
		ModelRenderer rightDetail = new ModelRenderer(this);
		// The two details differ only in the sign of their pivot x and their z rotation (±0.1658
		// rad), and the right box sets the mirror flag to flip its texture.
		rightDetail.func_78793_a(3.6161F, -9.4156F, -3.525F);
		this.field_78116_c.func_78792_a(rightDetail);
		rightDetail.field_78808_h = 0.1658F;
		rightDetail.func_78784_a(43, 6).func_228303_a_(-1.5F, -2.0F, -1.0F, 3.0F, 4.0F, 2.0F, 0.0F, true);
		ModelRenderer leftDetail = new ModelRenderer(this);
		leftDetail.func_78793_a(-3.6161F, -9.4156F, -3.525F);
		this.field_78116_c.func_78792_a(leftDetail);
		leftDetail.field_78808_h = -0.1658F;
		leftDetail.func_78784_a(43, 6).func_228303_a_(-1.5F, -2.0F, -1.0F, 3.0F, 4.0F, 2.0F, 0.0F, false);
		// The six remaining parts each get a fresh empty renderer.
		this.field_178720_f = emptyPart();
		this.field_78115_e = emptyPart();
		this.field_178723_h = emptyPart();
		this.field_178724_i = emptyPart();
		this.field_178721_j = emptyPart();
		this.field_178722_k = emptyPart();
	}

	private ModelRenderer emptyPart() {
		return new ModelRenderer(this);
	}
}
