// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.entity.EntityRendererManager, only the members the mod calls.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.util.math.vector.Quaternion;

/** Holds the renderers by entity type (and the player renderers by skin model) and the camera. */
public class EntityRendererManager {
	public final TextureManager field_78724_e;
	public ActiveRenderInfo field_217783_c = new ActiveRenderInfo();
	private final Map<EntityType<?>, EntityRenderer<?>> field_78729_o = new HashMap<>();
	private final Map<String, PlayerRenderer> field_178636_l = new HashMap<>();
	private Quaternion field_229080_j_ = new Quaternion(0.0F, 0.0F, 0.0F, 1.0F);

	public EntityRendererManager(TextureManager textures) {
		this.field_78724_e = textures;
		field_178636_l.put("default", new PlayerRenderer(this, false));
		field_178636_l.put("slim", new PlayerRenderer(this, true));
	}

	public <T extends Entity> void register(EntityType<T> type, EntityRenderer<? super T> renderer) { field_78729_o.put(type, renderer); }
	public Map<EntityType<?>, EntityRenderer<?>> renderers() { return field_78729_o; }
	public Map<String, PlayerRenderer> getSkinMap() { return field_178636_l; }
	/** The renderer for the entity: by skin model for players, else by entity type (null when none is registered). */
	@SuppressWarnings("unchecked")
	public <T extends Entity> EntityRenderer<? super T> func_78713_a(T entity) {
		if (entity instanceof net.minecraft.client.entity.player.AbstractClientPlayerEntity) {
			PlayerRenderer r = field_178636_l.get(((net.minecraft.client.entity.player.AbstractClientPlayerEntity) entity).func_175154_l());
			return (EntityRenderer<? super T>) (Object) (r != null ? r : field_178636_l.get("default"));
		}
		return (EntityRenderer<? super T>) field_78729_o.get(entity.func_200600_R());
	}
	public Quaternion func_229098_b_() { return field_229080_j_; }
	public void func_229089_a_(Quaternion orientation) { field_229080_j_ = orientation; }
	private boolean field_178639_r = true;
	public void func_178633_a(boolean renderShadow) { field_178639_r = renderShadow; }
	/** Squared distance from the camera. */
	public double func_78714_a(double x, double y, double z) {
		net.minecraft.util.math.vector.Vector3d c = field_217783_c.func_216785_c();
		double dx = x - c.field_72450_a, dy = y - c.field_72448_b, dz = z - c.field_72449_c;
		return dx * dx + dy * dy + dz * dz;
	}
	/** Renders the entity with its renderer (drawing does nothing). */
	public <E extends Entity> void func_229084_a_(E entity, double x, double y, double z, float yaw, float partialTicks, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight) {
		EntityRenderer<? super E> renderer = func_78713_a(entity);
		if (renderer == null) return;
		matrixStack.func_227860_a_();
		matrixStack.func_227861_a_(x, y, z);
		renderer.func_225623_a_(entity, yaw, partialTicks, matrixStack, buffer, packedLight);
		matrixStack.func_227865_b_();
	}
	/** Packed light at the entity: full light in the stand-in. */
	public <E extends Entity> int func_229085_a_(E entity, float partialTicks) { return 0xF000F0; }
}
