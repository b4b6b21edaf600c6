// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.particle.IAnimatedSprite, only the members the mod calls.
package net.minecraft.client.particle;

import java.util.Random;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A particle's sprite frames. */
public interface IAnimatedSprite {
	/** The frame for the given age out of the maximum age. */
	TextureAtlasSprite func_217591_a(int age, int maxAge);
	TextureAtlasSprite func_217590_a(Random random);
}
