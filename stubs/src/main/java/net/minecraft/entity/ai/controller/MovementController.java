// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.ai.controller.MovementController, only the members the mod calls.
package net.minecraft.entity.ai.controller;

import net.minecraft.entity.MobEntity;

public class MovementController {
	protected final MobEntity field_75648_a;
	protected double field_75646_b, field_75647_c, field_75644_d, field_75645_e;
	protected boolean moving;

	public MovementController(MobEntity mob) { this.field_75648_a = mob; }
	public void func_75642_a(double x, double y, double z, double speed) { field_75646_b = x; field_75647_c = y; field_75644_d = z; field_75645_e = speed; moving = true; }
	public double func_75638_b() { return field_75645_e; }
	/**
	 * In the host this is the tick that steers and moves the mob toward the target; here it only
	 * clears the flag.
	 */
	public void func_75641_c() { moving = false; }
	protected float func_75639_a(float from, float to, float maxStep) {
		float d = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
		d = Math.max(-maxStep, Math.min(maxStep, d));
		return from + d;
	}
}
