package net.mcreator.iceeramen.client.render.armor.model;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Sand flak legwear: the flak legwear with a waist sash over the top of both legs. */
@OnlyIn(Dist.CLIENT)
final class SandFlakLegwearModel extends VillageFlakLegwearModel {
    SandFlakLegwearModel() {
        this.field_78115_e.func_78784_a(24, 0).func_228303_a_(-4.0F, 9.0F, -2.0F, 8.0F, 3.0F, 4.0F, 0.5F, false);
    }
}
