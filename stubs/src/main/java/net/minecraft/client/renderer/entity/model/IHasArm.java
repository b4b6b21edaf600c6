// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.entity.model.IHasArm, only the members the mod calls.
package net.minecraft.client.renderer.entity.model;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.util.HandSide;

public interface IHasArm {
	void func_225599_a_(HandSide side, MatrixStack matrixStack);
}
