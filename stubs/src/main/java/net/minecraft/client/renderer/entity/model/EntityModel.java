// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.entity.model.EntityModel, only the members the mod calls.
package net.minecraft.client.renderer.entity.model;

import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.model.Model;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;

/** A model posed from an entity each frame. */
public abstract class EntityModel<T extends Entity> extends Model {
	public float field_217112_c;
	public boolean field_217113_d;
	public boolean field_217114_e = true;

	protected EntityModel() { this(RenderType::func_228640_c_); }
	protected EntityModel(Function<ResourceLocation, RenderType> renderType) { super(renderType); }

	/** Poses the model from the entity's limb swing, age and head angles. */
	public abstract void func_225597_a_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch);
	public void func_212843_a_(T entity, float limbSwing, float limbSwingAmount, float partialTick) {}
	/** Copies swing, riding and child flags to another model. */
	public void func_217111_a(EntityModel<T> other) {
		other.field_217112_c = field_217112_c;
		other.field_217113_d = field_217113_d;
		other.field_217114_e = field_217114_e;
	}
}
