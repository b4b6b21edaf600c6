/*
 * Builds flak trousers as 4x12x4 boxes grown by 0.4 on each leg, mirrored on the left, plus one
 * pouch on the right leg; sand and police legwear extend it.
 */
package net.mcreator.iceeramen.client.render.armor.model;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Flak legwear: trousers over both legs with a holster pouch on the right thigh. */
@OnlyIn(Dist.CLIENT)
class VillageFlakLegwearModel extends VillageArmorBipedModel {
    VillageFlakLegwearModel() {
        super(64, 32);
        this.field_178721_j.func_78793_a(-1.9F, 12.0F, 0.0F);
        this.field_178721_j.func_78784_a(0, 16).func_228303_a_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.4F, false);
        // The pouch sits at x -3.2, outside the right leg's -2 face.
        this.field_178721_j.func_78784_a(16, 16).func_228303_a_(-3.2F, 1.0F, -1.5F, 1.0F, 4.0F, 3.0F, 0.0F, false);
        this.field_178722_k.func_78793_a(1.9F, 12.0F, 0.0F);
        this.field_178722_k.func_78784_a(0, 16).func_228303_a_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.4F, true);
    }
}
