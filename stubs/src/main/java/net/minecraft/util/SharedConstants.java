// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.SharedConstants, only the members the mod calls.
package net.minecraft.util;

import com.mojang.bridge.game.GameVersion;

public class SharedConstants {
	/** The game version: world data version 2586 (1.16.5). */
	private static final GameVersion VERSION = new GameVersion() {
		@Override public int getWorldVersion() { return 2586; }
		@Override public String getName() { return "1.16.5"; }
	};

	public static GameVersion func_215069_a() { return VERSION; }
}
