/*
 * Renders the ice sword item by drawing its original baked model through a custom item renderer.
 * During model baking, onModelBake keeps the registered ice sword inventory model in baseModel. It
 * puts a wrapper in the registry in its place, and the wrapper reports itself as a built-in
 * renderer, so the game hands item rendering to this renderer instead of drawing quads itself.
 * func_239207_a_ then draws the kept original model rather than the wrapper, since the wrapper
 * would route back here.
 */
package net.mcreator.iceeramen.client.render.item;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.List;
import java.util.Random;

import net.minecraft.block.BlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.model.BakedQuad;
import net.minecraft.client.renderer.model.IBakedModel;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.renderer.model.ItemOverrideList;
import net.minecraft.client.renderer.model.ModelResourceLocation;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.tileentity.ItemStackTileEntityRenderer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Direction;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelBakeEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Renders the Ice Sword item with its original baked model. The registered model is wrapped so it
 * reports itself as a built-in renderer, which routes item rendering through this class.
 */
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class IceBladeItemRenderer extends ItemStackTileEntityRenderer {
	/**
	 * Shared instance; the constructor is private, so this is the only one.
	 */
	public static final IceBladeItemRenderer INSTANCE = new IceBladeItemRenderer();

	private static final ModelResourceLocation ICE_SWORD_MODEL = new ModelResourceLocation("iceeramen:ice_sword", "inventory");
	private static IBakedModel baseModel;

	private IceBladeItemRenderer() {
	}

	@SubscribeEvent
	public static void onModelBake(ModelBakeEvent event) {
		IBakedModel baked = event.getModelRegistry().get(ICE_SWORD_MODEL);
		// A missing model is left alone, and a model that is already the wrapper is not wrapped
		// again, so baseModel holds an unwrapped model.
		if (baked != null && !(baked instanceof IceBladeBakedModel)) {
			baseModel = baked;
			event.getModelRegistry().put(ICE_SWORD_MODEL, new IceBladeBakedModel(baked));
		}
	}

	public void func_239207_a_(ItemStack stack, ItemCameraTransforms.TransformType transformType, MatrixStack ms, IRenderTypeBuffer buffers, int packedLight, int packedOverlay) {
		IBakedModel model = baseModel;
		// Nothing is drawn before the first bake has stored a model, or for an empty stack.
		if (model == null || stack == null || stack.func_190926_b()) {
			return;
		}
		ItemRenderer itemRenderer = Minecraft.func_71410_x().func_175599_af();
		RenderType baseLayer = RenderType.func_239268_f_(AtlasTexture.field_110575_b);
		// The builder is an item buffer with the glint flag false, so no enchantment glint layer
		// is added.
		IVertexBuilder baseBuilder = ItemRenderer.func_229113_a_(buffers, baseLayer, true, false);
		itemRenderer.func_229114_a_(model, stack, packedLight, packedOverlay, ms, baseBuilder);
	}

	/**
	 * Passes every query to the original model except the built-in renderer flag, so quads,
	 * particle texture, transforms and overrides stay those of the original.
	 */
	private static final class IceBladeBakedModel implements IBakedModel {
		private final IBakedModel delegate;

		private IceBladeBakedModel(IBakedModel delegate) {
			this.delegate = delegate;
		}

		@Override
		public List<BakedQuad> func_200117_a(BlockState state, Direction side, Random rand) {
			return this.delegate.func_200117_a(state, side, rand);
		}

		@Override
		public boolean func_177555_b() {
			return this.delegate.func_177555_b();
		}

		@Override
		public boolean func_177556_c() {
			return this.delegate.func_177556_c();
		}

		@Override
		public boolean func_230044_c_() {
			return this.delegate.func_230044_c_();
		}

		/**
		 * Always true; this flag makes the game call the item renderer for the wrapped model.
		 */
		public boolean func_188618_c() {
			return true;
		}

		@Override
		public TextureAtlasSprite func_177554_e() {
			return this.delegate.func_177554_e();
		}

		@Override
		public ItemCameraTransforms func_177552_f() {
			return this.delegate.func_177552_f();
		}

		@Override
		public ItemOverrideList func_188617_f() {
			return this.delegate.func_188617_f();
		}
	}
}
