// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.ILivingEntityData, only the members the mod calls.
package net.minecraft.entity;

public interface ILivingEntityData {
}
