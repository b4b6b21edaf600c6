// Stand-in for Minecraft (host, not rebuilt): net.minecraft.stats.Stats, only the members the mod calls.
package net.minecraft.stats;

import net.minecraft.item.Item;

public class Stats {
	public static final StatType<Item> field_75929_E = new StatType<>();
}
