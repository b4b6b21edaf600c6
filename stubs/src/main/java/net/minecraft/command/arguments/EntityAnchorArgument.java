// Stand-in for Minecraft (host, not rebuilt): net.minecraft.command.arguments.EntityAnchorArgument, only the members the mod calls.
package net.minecraft.command.arguments;

public class EntityAnchorArgument {
	public enum Type { FEET, EYES }
}
