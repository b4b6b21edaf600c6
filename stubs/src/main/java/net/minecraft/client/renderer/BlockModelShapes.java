// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.BlockModelShapes, only the members the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.block.BlockState;
import net.minecraft.client.renderer.model.IBakedModel;
import net.minecraft.client.renderer.model.ModelManager;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Block state to model: every state gets the missing model here. */
public class BlockModelShapes {
	private final ModelManager field_178128_c;

	public BlockModelShapes(ModelManager manager) { this.field_178128_c = manager; }
	public IBakedModel func_178125_b(BlockState state) { return field_178128_c.func_174951_a(); }
	public TextureAtlasSprite func_178122_a(BlockState state) { return func_178125_b(state).func_177554_e(); }
	public ModelManager func_178126_b() { return field_178128_c; }
}
