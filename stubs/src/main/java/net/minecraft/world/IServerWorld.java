// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.IServerWorld, only the members the mod calls.
package net.minecraft.world;


public interface IServerWorld extends IWorld {

}
