// Stand-in for Minecraft (host, not rebuilt): net.minecraft.tileentity.ITickableTileEntity, only the members the mod calls.
package net.minecraft.tileentity;

public interface ITickableTileEntity {
	void func_73660_a();
}
