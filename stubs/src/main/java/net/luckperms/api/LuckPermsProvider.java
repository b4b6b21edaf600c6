// Stand-in for LuckPerms (server plugin, host, not rebuilt): net.luckperms.api.LuckPermsProvider, only the members the mod calls (by reflection).
package net.luckperms.api;

/** Where the API of the loaded LuckPerms is found; get() throws until the plugin has loaded (registered its API). */
public final class LuckPermsProvider {
	private static LuckPerms instance;

	private LuckPermsProvider() {
	}

	public static LuckPerms get() {
		if (instance == null)
			throw new IllegalStateException("The LuckPerms API isn't loaded yet!");
		return instance;
	}

	/** The plugin's loader registers its API once loaded (the stand-in launcher, on a dedicated start). */
	public static void register(LuckPerms luckPerms) {
		instance = luckPerms;
	}
}
