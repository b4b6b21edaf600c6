package net.mcreator.iceeramen.client.render.armor.model;

import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Sand flak jacket: the flak jacket with a single strap across the chest from the right shoulder. */
@OnlyIn(Dist.CLIENT)
final class SandFlakJacketModel extends VillageFlakJacketModel {
    SandFlakJacketModel() {
        ModelRenderer strap = new ModelRenderer(this);
        strap.func_78793_a(0.0F, 6.0F, 0.0F);
        strap.field_78808_h = 0.7854F;
        this.field_78115_e.func_78792_a(strap);
        strap.func_78784_a(32, 0).func_228303_a_(-1.0F, -8.0F, -3.0F, 2.0F, 16.0F, 6.0F, 0.0F, false);
    }
}
