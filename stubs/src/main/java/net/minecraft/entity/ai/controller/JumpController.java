// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.ai.controller.JumpController, only the members the mod calls.
package net.minecraft.entity.ai.controller;

import net.minecraft.entity.MobEntity;

public class JumpController {
	private final MobEntity mob;
	protected boolean field_75662_b;

	public JumpController(MobEntity mob) { this.mob = mob; }
	public void func_75660_a() { field_75662_b = true; }
}
