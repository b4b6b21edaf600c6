// Stand-in for Forge (host, not rebuilt): net.minecraftforge.fml.network.NetworkDirection, which way a message travels.
package net.minecraftforge.fml.network;

import net.minecraftforge.fml.LogicalSide;

public enum NetworkDirection {
	PLAY_TO_SERVER, PLAY_TO_CLIENT, LOGIN_TO_SERVER, LOGIN_TO_CLIENT;

	public LogicalSide getReceptionSide() {
		return this == PLAY_TO_SERVER || this == LOGIN_TO_SERVER ? LogicalSide.SERVER : LogicalSide.CLIENT;
	}
}
