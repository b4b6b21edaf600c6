// Stand-in for Forge (host, not rebuilt): net.minecraftforge.eventbus.api.EventPriority, the order listeners run in.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
	HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
