// Stand-in for Forge (host, not rebuilt): net.minecraftforge.fml.LogicalSide, the side that handles a thing.
package net.minecraftforge.fml;

public enum LogicalSide {
	CLIENT, SERVER;

	public boolean isServer() {
		return this == SERVER;
	}

	public boolean isClient() {
		return this == CLIENT;
	}
}
