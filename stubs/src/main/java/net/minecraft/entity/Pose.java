// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.Pose, only the members the mod calls.
package net.minecraft.entity;

public enum Pose {
	STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, DYING
}
