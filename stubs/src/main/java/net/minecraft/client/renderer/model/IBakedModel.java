// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.model.IBakedModel, only the members the mod calls.
package net.minecraft.client.renderer.model;

import java.util.List;
import java.util.Random;

import net.minecraft.block.BlockState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Direction;

public interface IBakedModel {
	List<BakedQuad> func_200117_a(BlockState state, Direction side, Random rand);
	boolean func_177555_b();
	boolean func_177556_c();
	boolean func_230044_c_();
	TextureAtlasSprite func_177554_e();
	ItemCameraTransforms func_177552_f();
	ItemOverrideList func_188617_f();
	default boolean func_188618_c() { return false; }
}
