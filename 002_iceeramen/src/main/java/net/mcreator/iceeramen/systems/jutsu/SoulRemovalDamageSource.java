/*
 * Requirement damage source of the rinnegan soul removal type, tied to its caster and marked as
 * armour-bypassing and absolute.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.Entity;

final class SoulRemovalDamageSource extends JutsuRequirementDamageSource {
    SoulRemovalDamageSource(Entity caster) {
        super(ElementalJutsuDamage.requirementDamageType("rinnegan_soul_removal"), "rinnegan_soul_removal", caster);
        func_76348_h();
        func_151518_m();
    }
}
