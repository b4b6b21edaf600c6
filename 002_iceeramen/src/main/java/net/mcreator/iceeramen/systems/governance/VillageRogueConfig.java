/*
 * Declares the village_rogue config section that prices leaving a village as a rogue and gates it
 * by a cooldown after joining, and exposes each value through a static getter. The static block
 * builds SPEC once; the getters read the live values and fall back to the DEFAULT constants when
 * the value cannot be read.
 */
package net.mcreator.iceeramen.systems.governance;

import net.minecraftforge.common.ForgeConfigSpec;

public final class VillageRogueConfig {
	public static final long DEFAULT_BASE_RYO = 5000L;
	public static final int DEFAULT_MULTIPLIER = 2;
	public static final long DEFAULT_CAP_RYO = 40000L;
	public static final int DEFAULT_DECAY_DAYS = 60;
	public static final int DEFAULT_COOLDOWN_DAYS = 14;
	public static final ForgeConfigSpec SPEC;
	private static final ForgeConfigSpec.LongValue BASE_RYO;
	private static final ForgeConfigSpec.LongValue CAP_RYO;
	private static final ForgeConfigSpec.IntValue MULTIPLIER;
	private static final ForgeConfigSpec.IntValue DECAY_DAYS;
	private static final ForgeConfigSpec.IntValue COOLDOWN_DAYS;

	static {
		ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
		b.push("village_rogue");
		BASE_RYO = b.comment("Ryo price of the first betrayal.")
				.defineInRange("base_ryo", DEFAULT_BASE_RYO, 0L, 100000000L);
		MULTIPLIER = b.comment("Each later betrayal multiplies the price by this, up to cap_ryo.")
				.defineInRange("multiplier", DEFAULT_MULTIPLIER, 1, 100);
		CAP_RYO = b.comment("Price ceiling.")
				.defineInRange("cap_ryo", DEFAULT_CAP_RYO, 0L, 100000000L);
		DECAY_DAYS = b.comment("Every this many days without betraying drops the price one step, down to base_ryo.")
				.defineInRange("decay_days", DEFAULT_DECAY_DAYS, 1, 3650);
		COOLDOWN_DAYS = b.comment("Days after joining any village (first join or after going rogue) before going rogue is allowed.")
				.defineInRange("cooldown_days", DEFAULT_COOLDOWN_DAYS, 0, 3650);
		b.pop();
		SPEC = b.build();
	}

	private VillageRogueConfig() {}

	public static long baseRyo() { return read(BASE_RYO, DEFAULT_BASE_RYO); }
	public static int multiplier() { return read(MULTIPLIER, DEFAULT_MULTIPLIER); }
	/**
	 * The cap is never below the base: with base_ryo 50000 and cap_ryo 40000 this returns 50000.
	 */
	public static long capRyo() { return Math.max(baseRyo(), read(CAP_RYO, DEFAULT_CAP_RYO)); }
	public static int decayDays() { return read(DECAY_DAYS, DEFAULT_DECAY_DAYS); }
	public static int cooldownDays() { return read(COOLDOWN_DAYS, DEFAULT_COOLDOWN_DAYS); }

	// Falls back to the default while the config is not loaded yet
	private static <T> T read(ForgeConfigSpec.ConfigValue<T> value, T fallback) {
		try {
			return value.get();
		} catch (IllegalStateException | NullPointerException notLoaded) {
			return fallback;
		}
	}
}
