package net.mcreator.iceeramen.client.render.armor.model;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Extended police jacket: the flak jacket with full-length sleeves and a coat tail at the back. */
@OnlyIn(Dist.CLIENT)
final class UchihaPoliceExtendedJacketModel extends VillageFlakJacketModel {
    UchihaPoliceExtendedJacketModel() {
        this.field_78115_e.func_78784_a(40, 48).func_228303_a_(-4.0F, 12.0F, 1.0F, 8.0F, 6.0F, 1.0F, 0.6F, false);
        this.field_178723_h.func_78784_a(48, 32).func_228303_a_(-3.0F, 3.0F, -2.0F, 4.0F, 7.0F, 4.0F, 0.4F, false);
        this.field_178724_i.func_78784_a(48, 32).func_228303_a_(-1.0F, 3.0F, -2.0F, 4.0F, 7.0F, 4.0F, 0.4F, true);
    }
}
