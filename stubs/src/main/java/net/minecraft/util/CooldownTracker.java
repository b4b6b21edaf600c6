// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.CooldownTracker, only the members the mod calls.
package net.minecraft.util;

public class CooldownTracker {
	private final java.util.Map<net.minecraft.item.Item, Cooldown> cooldowns = new java.util.HashMap<>();
	private int ticks;

	public boolean func_185141_a(net.minecraft.item.Item item) { Cooldown c = cooldowns.get(item); return c != null && c.expireTicks > ticks; }
	public float func_185143_a(net.minecraft.item.Item item, float partialTicks) { return func_185141_a(item) ? 1.0F : 0.0F; }
	public void func_185145_a(net.minecraft.item.Item item, int ticks) { if (ticks <= 0) cooldowns.remove(item); else cooldowns.put(item, new Cooldown(this.ticks, this.ticks + ticks)); }
	public void func_185144_a() { ticks++; }

	/** One item's cooldown: the tick it began and the tick it ends. */
	static class Cooldown {
		final int createTicks, expireTicks;
		Cooldown(int createTicks, int expireTicks) { this.createTicks = createTicks; this.expireTicks = expireTicks; }
	}
}
