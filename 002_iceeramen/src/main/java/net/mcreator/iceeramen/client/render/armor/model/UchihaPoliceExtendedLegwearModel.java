package net.mcreator.iceeramen.client.render.armor.model;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Extended police legwear: the flak legwear with shin wraps on both legs. */
@OnlyIn(Dist.CLIENT)
final class UchihaPoliceExtendedLegwearModel extends VillageFlakLegwearModel {
    UchihaPoliceExtendedLegwearModel() {
        this.field_178721_j.func_78784_a(40, 16).func_228303_a_(-2.0F, 7.0F, -2.0F, 4.0F, 5.0F, 4.0F, 0.6F, false);
        this.field_178722_k.func_78784_a(40, 16).func_228303_a_(-2.0F, 7.0F, -2.0F, 4.0F, 5.0F, 4.0F, 0.6F, true);
    }
}
