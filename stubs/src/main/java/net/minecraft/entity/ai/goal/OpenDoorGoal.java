// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.ai.goal.OpenDoorGoal, only the members the mod calls.
package net.minecraft.entity.ai.goal;

import net.minecraft.entity.MobEntity;

public class OpenDoorGoal extends Goal {
	protected final MobEntity field_75356_a;
	private final boolean closeDoor;

	public OpenDoorGoal(MobEntity entity, boolean closeDoor) { this.field_75356_a = entity; this.closeDoor = closeDoor; }
	@Override public boolean func_75250_a() { return false; }
}
