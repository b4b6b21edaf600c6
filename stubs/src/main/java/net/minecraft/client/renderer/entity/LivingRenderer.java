// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.entity.LivingRenderer, only the members the mod calls.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.LivingEntity;

/** Renders a living entity with a model and layers: holds them; drawing does nothing. */
public abstract class LivingRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements IEntityRenderer<T, M> {
	protected M field_77045_g;
	protected final List<LayerRenderer<T, M>> field_177097_h = new ArrayList<>();

	public LivingRenderer(EntityRendererManager manager, M model, float shadowSize) {
		super(manager);
		this.field_77045_g = model;
		this.field_76989_e = shadowSize;
	}

	public final boolean func_177094_a(LayerRenderer<T, M> layer) { return field_177097_h.add(layer); }
	@Override public M func_217764_d() { return field_77045_g; }
	/** Renders the model and layers (drawing does nothing; the stack is left as it was). */
	@Override
	public void func_225623_a_(T entity, float entityYaw, float partialTicks, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight) {
		matrixStack.func_227860_a_();
		func_225620_a_(entity, matrixStack, partialTicks);
		matrixStack.func_227865_b_();
		super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, packedLight);
	}
	/** The overlay for the entity: no white flash, red when hurt. */
	public static int func_229117_c_(LivingEntity entity, float white) { return OverlayTexture.func_229201_a_(OverlayTexture.func_229199_a_(white), OverlayTexture.func_229202_a_(false)); }
	/** Age in ticks for posing. */
	protected float func_77044_a(T entity, float partialTicks) { return entity.field_70173_aa + partialTicks; }
	protected void func_225620_a_(T entity, MatrixStack matrixStack, float partialTicks) {}
	protected void func_225621_a_(T entity, MatrixStack matrixStack, float ageInTicks, float rotationYaw, float partialTicks) {}
	@Override protected boolean func_177070_b(T entity) { return false; }
}
