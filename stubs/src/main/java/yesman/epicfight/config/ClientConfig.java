// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.config.ClientConfig, only the members the mod reads (by reflection).
package yesman.epicfight.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** Epic Fight's in-game (client) config values. */
public class ClientConfig {
	public final ForgeConfigSpec.BooleanValue filterAnimation;

	public ClientConfig(ForgeConfigSpec.Builder config) {
		filterAnimation = config.define("ingame.filter_animation", false);
	}
}
