package net.mcreator.iceeramen.client.render.armor.model;

import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Kage robe chest model: the robe over the body with a skirt below the waist, and wide sleeves. */
@OnlyIn(Dist.CLIENT)
final class KageRobeModel extends KageArmorBipedModel {
	KageRobeModel() {
		this.field_78115_e.func_78793_a(0.0F, 0.0F, 0.0F);
		this.field_78115_e.func_78784_a(16, 16).func_228303_a_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, 0.55F, false);
		// The skirt hangs from the waist and follows the body, not the legs.
		ModelRenderer skirt = new ModelRenderer(this);
		skirt.func_78793_a(0.0F, 12.0F, 0.0F);
		this.field_78115_e.func_78792_a(skirt);
		skirt.func_78784_a(16, 32).func_228303_a_(-4.0F, 0.0F, -2.0F, 8.0F, 8.0F, 4.0F, 0.75F, false);
		this.field_178723_h.func_78793_a(-5.0F, 2.0F, 0.0F);
		this.field_178723_h.func_78784_a(40, 16).func_228303_a_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.6F, false);
		this.field_178724_i.func_78793_a(5.0F, 2.0F, 0.0F);
		this.field_178724_i.func_78784_a(40, 16).func_228303_a_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.6F, true);
	}
}
