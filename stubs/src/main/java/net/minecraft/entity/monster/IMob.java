// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.monster.IMob, only the members the mod calls.
package net.minecraft.entity.monster;

public interface IMob {
}
