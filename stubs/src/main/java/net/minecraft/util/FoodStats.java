// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.FoodStats, only the members the mod calls.
package net.minecraft.util;

public class FoodStats {
	private int field_75127_a = 20;
	private float field_75125_b = 5.0F;
	private float field_75126_c;

	public void func_75122_a(int food, float saturation) { field_75127_a = Math.min(food + field_75127_a, 20); field_75125_b = Math.min(field_75125_b + food * saturation * 2.0F, field_75127_a); }
	public int func_75116_a() { return field_75127_a; }
	public void func_75114_a(int food) { this.field_75127_a = food; }
	public float func_75115_e() { return field_75125_b; }
	public void func_75119_b(float saturation) { this.field_75125_b = saturation; }
	public boolean func_75121_c() { return field_75127_a < 20; }
}
