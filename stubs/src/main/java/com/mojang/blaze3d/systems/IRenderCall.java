// Stand-in for Minecraft's client (host, not rebuilt): com.mojang.blaze3d.systems.IRenderCall, only the members the mod calls.
package com.mojang.blaze3d.systems;

public interface IRenderCall {
	void execute();
}
