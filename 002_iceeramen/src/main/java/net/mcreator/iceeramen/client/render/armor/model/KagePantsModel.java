package net.mcreator.iceeramen.client.render.armor.model;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Kage pants leg model; both legs share one texture region, mirrored on the left. */
@OnlyIn(Dist.CLIENT)
final class KagePantsModel extends KageArmorBipedModel {
	KagePantsModel() {
		this.field_178721_j.func_78793_a(-1.9F, 12.0F, 0.0F);
		this.field_178721_j.func_78784_a(0, 16).func_228303_a_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.45F, false);
		this.field_178722_k.func_78793_a(1.9F, 12.0F, 0.0F);
		this.field_178722_k.func_78784_a(0, 16).func_228303_a_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.45F, true);
	}
}
