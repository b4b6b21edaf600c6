/*
 * Builds the flak jacket on the body and both arms. The shared base holds the vest, two chest
 * pouches and short sleeves. It then adds either the collar or a shoulder guard, chosen by the
 * private flag. Sand and extended-police jackets extend it through the no-argument constructor and
 * add their own boxes afterwards, so they always get the collar.
 */
package net.mcreator.iceeramen.client.render.armor.model;

import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Flak jacket: the vest over the body with a raised collar and two chest pouches, and short
 * sleeves. The cloud variant has a single shoulder guard on the left instead of the collar.
 */
@OnlyIn(Dist.CLIENT)
class VillageFlakJacketModel extends VillageArmorBipedModel {
    VillageFlakJacketModel() {
        this(false);
    }

    /**
     * Private, so the guard variant can only come from cloud().
     */
    private VillageFlakJacketModel(boolean cloud) {
        super(64, 64);
        this.field_78115_e.func_78784_a(16, 16).func_228303_a_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, 0.6F, false);
        // Pouches 3x4x1 at x -3.5 and 0.5, so they sit 1 apart across the centre; the second is
        // mirrored.
        this.field_78115_e.func_78784_a(0, 32).func_228303_a_(-3.5F, 2.5F, -3.3F, 3.0F, 4.0F, 1.0F, 0.0F, false);
        this.field_78115_e.func_78784_a(0, 32).func_228303_a_(0.5F, 2.5F, -3.3F, 3.0F, 4.0F, 1.0F, 0.0F, true);
        this.field_178723_h.func_78793_a(-5.0F, 2.0F, 0.0F);
        // Sleeves are 5 tall where a full arm is 12, leaving the forearm bare.
        this.field_178723_h.func_78784_a(40, 16).func_228303_a_(-3.0F, -2.0F, -2.0F, 4.0F, 5.0F, 4.0F, 0.65F, false);
        this.field_178724_i.func_78793_a(5.0F, 2.0F, 0.0F);
        this.field_178724_i.func_78784_a(40, 16).func_228303_a_(-1.0F, -2.0F, -2.0F, 4.0F, 5.0F, 4.0F, 0.65F, true);
        if (cloud) {
            ModelRenderer guard = new ModelRenderer(this);
            guard.func_78793_a(1.0F, -2.5F, 0.0F);
            guard.field_78808_h = -0.2618F;
            // The guard hangs under the left arm, so it moves with that arm, tilted by -0.2618 rad
            // (about 15 degrees).
            this.field_178724_i.func_78792_a(guard);
            guard.func_78784_a(40, 32).func_228303_a_(-2.5F, -0.5F, -2.5F, 5.0F, 1.0F, 5.0F, 0.2F, false);
        } else {
            this.field_78115_e.func_78784_a(16, 48).func_228303_a_(-4.0F, -1.5F, -2.0F, 8.0F, 2.0F, 4.0F, 0.8F, false);
        }
    }

    static VillageFlakJacketModel cloud() {
        return new VillageFlakJacketModel(true);
    }
}
