// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.player.PlayerAbilities, only the members the mod calls.
package net.minecraft.entity.player;

public class PlayerAbilities {
	public boolean field_75102_a;
	public boolean field_75100_b;
	public boolean field_75101_c;
	public boolean field_75098_d;
	private float flySpeed = 0.05F, walkSpeed = 0.1F;

	public float func_75093_a() { return flySpeed; }
}
