// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.SharedConstants, only the members the mod calls.
package net.minecraft.util;

import com.mojang.bridge.game.GameVersion;

public class SharedConstants {
	/** The game version: world data version 2586 (1.16.5). */
	public static GameVersion func_215069_a() { return () -> 2586; }
}
