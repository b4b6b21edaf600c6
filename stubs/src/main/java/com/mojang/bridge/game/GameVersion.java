// Stand-in for Mojang library (small working replacement): com.mojang.bridge.game.GameVersion, only the members the mod calls.
package com.mojang.bridge.game;

public interface GameVersion {
	int getWorldVersion();

	String getName();
}
