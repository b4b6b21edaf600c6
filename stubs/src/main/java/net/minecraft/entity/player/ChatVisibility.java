// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.player.ChatVisibility, only the members the mod calls.
package net.minecraft.entity.player;

public enum ChatVisibility {
	FULL, SYSTEM, HIDDEN
}
