// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.IShearable, only the members the mod calls.
package net.minecraft.entity;

import net.minecraft.util.SoundCategory;

public interface IShearable {
	void func_230263_a_(SoundCategory category);
	boolean func_230262_K__();
}
