// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.entity.BipedRenderer, only the members the stand-ins need.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.entity.MobEntity;
import net.minecraft.util.ResourceLocation;

public class BipedRenderer<T extends MobEntity, M extends BipedModel<T>> extends MobRenderer<T, M> {
	private static final ResourceLocation DEFAULT = new ResourceLocation("textures/entity/steve.png");

	public BipedRenderer(EntityRendererManager manager, M model, float shadowSize) { super(manager, model, shadowSize); }
	@Override public ResourceLocation func_110775_a(T entity) { return DEFAULT; }
}
