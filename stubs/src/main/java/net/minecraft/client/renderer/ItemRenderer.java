// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.ItemRenderer, only the members the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.model.IBakedModel;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.renderer.model.ModelManager;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/** Renders items (drawing does nothing); item models come from the model manager. */
public class ItemRenderer {
	private final ModelManager models;
	public float field_77023_b;

	public ItemRenderer(ModelManager models) { this.models = models; }

	/**
	 * The flags are ignored here. Minecraft also feeds a glint layer's buffer when glint is set.
	 */
	public static IVertexBuilder func_229113_a_(IRenderTypeBuffer buffer, RenderType type, boolean isItem, boolean glint) { return buffer.getBuffer(type); }
	public static IVertexBuilder func_239386_a_(IRenderTypeBuffer buffer, RenderType type, boolean noEntity, boolean glint) { return buffer.getBuffer(type); }
	public static IVertexBuilder func_239391_c_(IRenderTypeBuffer buffer, RenderType type, boolean noEntity, boolean glint) { return buffer.getBuffer(type); }
	/**
	 * This stub always gives the missing model. Minecraft resolves the item's own model and its
	 * overrides.
	 */
	public IBakedModel func_184393_a(ItemStack stack, World world, LivingEntity entity) { return models.func_174951_a(); }
	public void func_229114_a_(IBakedModel model, ItemStack stack, int packedLight, int packedOverlay, MatrixStack matrixStack, IVertexBuilder buffer) {}
	public void func_229111_a_(ItemStack stack, ItemCameraTransforms.TransformType type, boolean leftHand, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, int packedOverlay, IBakedModel model) {}
	public void func_229110_a_(ItemStack stack, ItemCameraTransforms.TransformType type, int packedLight, int packedOverlay, MatrixStack matrixStack, IRenderTypeBuffer buffer) {}
	public void func_180450_b(ItemStack stack, int x, int y) {}
	public void func_175042_a(ItemStack stack, int x, int y) {}
}
