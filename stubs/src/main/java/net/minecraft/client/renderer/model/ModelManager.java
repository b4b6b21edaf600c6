// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.model.ModelManager, only the members the mod calls.
package net.minecraft.client.renderer.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.block.BlockState;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;

/** The baked models by id; an unknown id gives the missing model. */
public class ModelManager {
	private final Map<ResourceLocation, IBakedModel> models = new HashMap<>();
	private final IBakedModel missing = new Empty();

	public IBakedModel func_174953_a(ModelResourceLocation location) { return models.getOrDefault(location, missing); }
	public IBakedModel getModel(ResourceLocation location) { return models.getOrDefault(location, missing); }
	public IBakedModel func_174951_a() { return missing; }
	public Map<ResourceLocation, IBakedModel> models() { return models; }

	/** A model with no quads; its particle sprite is the missing texture, as the host's missing model has. */
	public static final class Empty implements IBakedModel {
		private static final TextureAtlasSprite MISSING = new AtlasTexture(AtlasTexture.field_110575_b).func_195424_a(new ResourceLocation("missingno"));
		@Override public List<BakedQuad> func_200117_a(BlockState state, Direction side, Random rand) { return Collections.emptyList(); }
		@Override public boolean func_177555_b() { return false; }
		@Override public boolean func_177556_c() { return false; }
		@Override public boolean func_230044_c_() { return false; }
		@Override public TextureAtlasSprite func_177554_e() { return MISSING; }
		@Override public ItemCameraTransforms func_177552_f() { return ItemCameraTransforms.field_178357_a; }
		@Override public ItemOverrideList func_188617_f() { return ItemOverrideList.field_188022_a; }
	}
}
