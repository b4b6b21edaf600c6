// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.IItemProvider, only the members the mod calls.
package net.minecraft.util;

public interface IItemProvider {
	net.minecraft.item.Item func_199767_j();
}
