// Stand-in for Minecraft (host, not rebuilt): net.minecraft.stats.Stat, only the members the mod calls.
package net.minecraft.stats;

public class Stat<T> {
	private final StatType<T> type;
	private final T value;

	public Stat(StatType<T> type, T value) { this.type = type; this.value = value; }
}
