// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.entity.SheepRenderer, only the members the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.model.QuadrupedModel;
import net.minecraft.entity.passive.SheepEntity;
import net.minecraft.util.ResourceLocation;

public class SheepRenderer extends MobRenderer<SheepEntity, QuadrupedModel<SheepEntity>> {
	private static final ResourceLocation TEXTURE = new ResourceLocation("textures/entity/sheep/sheep.png");

	public SheepRenderer(EntityRendererManager manager) { super(manager, new QuadrupedModel<>(12, 0.0F), 0.7F); }
	@Override public ResourceLocation func_110775_a(SheepEntity entity) { return TEXTURE; }
}
