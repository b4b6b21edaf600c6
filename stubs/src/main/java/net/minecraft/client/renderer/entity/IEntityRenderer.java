// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.entity.IEntityRenderer, only the members the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;

public interface IEntityRenderer<T extends Entity, M extends EntityModel<T>> {
	M func_217764_d();
	ResourceLocation func_110775_a(T entity);
}
