// Stand-in for Minecraft (host, not rebuilt): net.minecraft.pathfinding.GroundPathNavigator, only the members the mod calls.
package net.minecraft.pathfinding;

import net.minecraft.entity.MobEntity;
import net.minecraft.world.World;

public class GroundPathNavigator extends PathNavigator {
	private boolean canOpenDoors;

	public GroundPathNavigator(MobEntity entity, World world) { super(entity, world); }
	public void func_179688_b(boolean canOpenDoors) { this.canOpenDoors = canOpenDoors; }
}
