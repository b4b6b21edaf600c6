// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.entity.EntityRenderer, only the members the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;

/** Renders one kind of entity: holds its manager and shadow settings; drawing does nothing. */
public abstract class EntityRenderer<T extends Entity> {
	protected final EntityRendererManager field_76990_c;
	protected float field_76989_e;
	protected float field_76987_f = 1.0F;

	protected EntityRenderer(EntityRendererManager manager) { this.field_76990_c = manager; }

	/** Whether the entity is in view; the stand-in always says yes. */
	public boolean func_225626_a_(T entity, ClippingHelper camera, double camX, double camY, double camZ) { return true; }
	public Vector3d func_225627_b_(T entity, float partialTicks) { return Vector3d.field_186680_a; }
	/** Renders the entity (drawing does nothing). */
	public void func_225623_a_(T entity, float entityYaw, float partialTicks, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight) {}
	public abstract ResourceLocation func_110775_a(T entity);
	protected boolean func_177070_b(T entity) { return false; }
	protected int func_225624_a_(T entity, BlockPos pos) { return 0; }
	public EntityRendererManager func_177068_d() { return field_76990_c; }
}
