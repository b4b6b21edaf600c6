// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.texture.PotionSpriteUploader, only the members the mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.potion.Effect;
import net.minecraft.util.ResourceLocation;

/** The sprites of status effect icons. */
public class PotionSpriteUploader {
	private final AtlasTexture atlas = new AtlasTexture(new ResourceLocation("textures/atlas/mob_effects.png"));

	public TextureAtlasSprite func_215288_a(Effect effect) {
		Object id = effect.getRegistryName();
		return atlas.func_195424_a(id instanceof ResourceLocation ? (ResourceLocation) id : new ResourceLocation("missingno"));
	}
}
