// Stand-in for Minecraft (host, not rebuilt): net.minecraft.pathfinding.PathNodeType, only the members the mod calls.
package net.minecraft.pathfinding;

public enum PathNodeType {
	BLOCKED, OPEN, WALKABLE, FENCE, LAVA, WATER, WATER_BORDER, RAIL, DANGER_FIRE, DAMAGE_FIRE, DOOR_OPEN, DOOR_WOOD_CLOSED, DOOR_IRON_CLOSED, LEAVES
}
