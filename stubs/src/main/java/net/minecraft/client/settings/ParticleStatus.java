// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.settings.ParticleStatus, only the members the mod calls.
package net.minecraft.client.settings;

public enum ParticleStatus {
	ALL, DECREASED, MINIMAL;

	public int func_216832_b() { return ordinal(); }
}
