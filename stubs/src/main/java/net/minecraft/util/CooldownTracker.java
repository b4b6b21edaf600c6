// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.CooldownTracker, only the members the mod calls.
package net.minecraft.util;

public class CooldownTracker {
	private final java.util.Map<net.minecraft.item.Item, Integer> cooldowns = new java.util.HashMap<>();
	private int ticks;

	public boolean func_185141_a(net.minecraft.item.Item item) { Integer end = cooldowns.get(item); return end != null && end > ticks; }
	public float func_185143_a(net.minecraft.item.Item item, float partialTicks) { return func_185141_a(item) ? 1.0F : 0.0F; }
	public void func_185145_a(net.minecraft.item.Item item, int ticks) { if (ticks <= 0) cooldowns.remove(item); else cooldowns.put(item, this.ticks + ticks); }
	public void func_185144_a() { ticks++; }
}
