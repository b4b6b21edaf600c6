// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.config.ConfigManager, only the members the mod reads (by reflection).
package yesman.epicfight.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** Epic Fight's config values. */
public class ConfigManager {
	public static final ForgeConfigSpec.BooleanValue SKILLBOOK_MOB_LOOT;
	public static final ForgeConfigSpec.BooleanValue SKILLBOOK_CHEST_LOOT;
	public static final ForgeConfigSpec COMMON_CONFIG;
	public static final ClientConfig INGAME_CONFIG;
	public static final ForgeConfigSpec CLIENT_CONFIG;

	static {
		ForgeConfigSpec.Builder common = new ForgeConfigSpec.Builder();
		SKILLBOOK_MOB_LOOT = common.define("loot.skillbook_mob_loot", true);
		SKILLBOOK_CHEST_LOOT = common.define("loot.skillbook_chest_loot", true);
		COMMON_CONFIG = common.build();
		ForgeConfigSpec.Builder client = new ForgeConfigSpec.Builder();
		INGAME_CONFIG = new ClientConfig(client);
		CLIENT_CONFIG = client.build();
	}
}
