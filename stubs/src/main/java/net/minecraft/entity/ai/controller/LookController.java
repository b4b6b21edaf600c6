// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.ai.controller.LookController, only the members the mod calls.
package net.minecraft.entity.ai.controller;

import net.minecraft.entity.Entity;
import net.minecraft.entity.MobEntity;

public class LookController {
	protected final MobEntity field_75659_a;
	protected double field_75656_e, field_75653_f, field_75654_g;
	protected boolean looking;

	public LookController(MobEntity mob) { this.field_75659_a = mob; }
	public void func_75651_a(Entity entity, float yawSpeed, float pitchSpeed) { func_75650_a(entity.func_226277_ct_(), entity.func_226280_cw_(), entity.func_226281_cx_(), yawSpeed, pitchSpeed); }
	/**
	 * Both speeds are dropped, where the host keeps them to cap how far the head turns each tick.
	 */
	public void func_75650_a(double x, double y, double z, float yawSpeed, float pitchSpeed) { field_75656_e = x; field_75653_f = y; field_75654_g = z; looking = true; }
}
