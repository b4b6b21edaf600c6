package net.mcreator.iceeramen.client.render.armor.model;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Forehead protector: a thin band round the head with the metal plate at the front. */
@OnlyIn(Dist.CLIENT)
final class VillageHeadbandModel extends VillageArmorBipedModel {
    VillageHeadbandModel() {
        super(64, 32);
        this.field_78116_c.func_78784_a(0, 0).func_228303_a_(-4.0F, -7.0F, -4.0F, 8.0F, 2.0F, 8.0F, 0.3F, false);
        this.field_78116_c.func_78784_a(0, 10).func_228303_a_(-2.5F, -7.5F, -4.6F, 5.0F, 3.0F, 1.0F, 0.0F, false);
    }
}
