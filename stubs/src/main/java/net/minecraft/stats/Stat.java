// Stand-in for Minecraft (host, not rebuilt): net.minecraft.stats.Stat, only the members the mod calls.
package net.minecraft.stats;

public class Stat<T> {
	private final StatType<T> type;
	private final T value;

	public Stat(StatType<T> type, T value) { this.type = type; this.value = value; }
	public StatType<T> func_197921_a() { return type; }
	public T func_197920_b() { return value; }
}
