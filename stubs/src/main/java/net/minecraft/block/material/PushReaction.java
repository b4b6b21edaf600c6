// Stand-in for Minecraft (host, not rebuilt): net.minecraft.block.material.PushReaction, only the members the mod calls.
package net.minecraft.block.material;

public enum PushReaction {
	NORMAL, DESTROY, BLOCK, IGNORE, PUSH_ONLY
}
