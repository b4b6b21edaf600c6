// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.entity.CowRenderer, only the members the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.model.QuadrupedModel;
import net.minecraft.entity.passive.CowEntity;
import net.minecraft.util.ResourceLocation;

public class CowRenderer extends MobRenderer<CowEntity, QuadrupedModel<CowEntity>> {
	private static final ResourceLocation TEXTURE = new ResourceLocation("textures/entity/cow/cow.png");

	public CowRenderer(EntityRendererManager manager) { super(manager, new QuadrupedModel<>(12, 0.0F), 0.7F); }
	@Override public ResourceLocation func_110775_a(CowEntity entity) { return TEXTURE; }
}
