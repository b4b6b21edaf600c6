/*
 * Reads and writes a target's absorption amount. Reads give zero and writes are skipped when the
 * source counts as soul removal or FrogKumiteSystem.isPunch accepts it, so such hits bypass that
 * buffer.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.LivingEntity;
import net.minecraft.util.DamageSource;

public final class SoulRemovalAbsorption {
    private SoulRemovalAbsorption() {}

    public static float read(LivingEntity target, DamageSource source) {
        return bypass(target, source) ? 0.0F : target.func_110139_bj();
    }

    public static void write(LivingEntity target, float amount, DamageSource source) {
        if (!bypass(target, source)) target.func_110149_m(amount);
    }

    private static boolean bypass(LivingEntity target, DamageSource source) {
        return ElementalJutsuDamage.isSoulRemoval(source) || FrogKumiteSystem.isPunch(source, target);
    }
}
