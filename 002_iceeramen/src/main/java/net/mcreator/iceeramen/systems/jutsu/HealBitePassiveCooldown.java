/*
 * Stores the Heal Bite passive cooldown as an absolute expiry tick under one key of the given
 * compound. start sets it 1600 ticks ahead, remainingTicks validates and trims it, clear removes
 * it, and copyForClone carries it across.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.nbt.CompoundNBT;

/** Heal Bite passive cooldown expiry stored in NBT. */
final class HealBitePassiveCooldown {
    private static final String KEY = "iceeramen_heal_bite_passive_cooldown_until";

    private HealBitePassiveCooldown() {}

    static void clear(CompoundNBT data) {
        data.func_82580_o(KEY);
    }

    static int remainingTicks(CompoundNBT data, long now) {
        if (!data.func_74764_b(KEY)) {
            return 0;
        }
        // Any numeric tag type passes; other tag types throw.
        if (!data.func_150297_b(KEY, 99)) {
            throw new IllegalStateException("Heal Bite cooldown expiry must be numeric.");
        }
        double raw = data.func_74769_h(KEY);
        // Reading the value as a double first means fractional, negative, NaN and oversized values
        // throw instead of being truncated.
        if (!Double.isFinite(raw) || raw < 0D
                || raw != Math.rint(raw) || raw > Long.MAX_VALUE) {
            throw new IllegalStateException(
                    "Heal Bite cooldown expiry must be a non-negative whole tick.");
        }
        long expiresAt = data.func_74763_f(KEY);
        if (expiresAt <= now) {
            data.func_82580_o(KEY);
            return 0;
        }
        // The remainder is capped at 1600 and the stored expiry is rewritten to match: an expiry
        // of now+5000 becomes now+1600 and returns 1600.
        int remaining = (int) Math.min(expiresAt - now, 1600L);
        data.func_74772_a(KEY, now + remaining);
        return remaining;
    }

    static void start(CompoundNBT data, long now) {
        data.func_74772_a(KEY, now + 1600L);
    }

    static void copyForClone(CompoundNBT original, CompoundNBT replacement) {
        if (original.func_74764_b(KEY)) {
            replacement.func_218657_a(KEY, original.func_74781_a(KEY).func_74737_b());
        }
    }
}
