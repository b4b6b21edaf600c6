/*
 * Builds a Forge server config spec with a "shukaku" section holding a raid health value and a
 * damage multiplier, each range-checked. The static accessors return the values loaded from the
 * server config file that TailedBeastRaidContent registers.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

import net.minecraftforge.common.ForgeConfigSpec;

/** Server tuning for the raid boss family. */
public final class TailedBeastRaidConfig {
	public static final double DEFAULT_HEALTH = 250000.0;
	public static final ForgeConfigSpec SPEC;
	private static final ForgeConfigSpec.DoubleValue HEALTH;
	private static final ForgeConfigSpec.DoubleValue DAMAGE;

	static {
		ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
		builder.push("shukaku");
		HEALTH = builder.comment("Fixed raid health, independent of player count. Applies to newly spawned bosses only.")
				.defineInRange("maximum_health", DEFAULT_HEALTH, 1.0E3, 1.0E7);
		DAMAGE = builder.comment("Base damage tuning for newly spawned bosses; authored phase multipliers still apply.")
				.defineInRange("damage_multiplier", 1.0, 0.1, 10.0);
		builder.pop();
		SPEC = builder.build();
	}

	private TailedBeastRaidConfig() {}

	public static double maximumHealth() { return HEALTH.get(); }

	public static double damageMultiplier() { return DAMAGE.get(); }
}
