/*
 * Client-only renderer for the damage-receiver entity. It returns one fixed transparent facility
 * texture for every entity and sets an inherited field to zero when it is constructed.
 */
package net.mcreator.iceeramen.client.render.facilities;

import net.mcreator.iceeramen.systems.facilities.MiningFacilityDamageReceiverEntity;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class MiningFacilityDamageReceiverRenderer extends EntityRenderer<MiningFacilityDamageReceiverEntity> {
	private static final ResourceLocation TEXTURE
			= new ResourceLocation("iceeramen", "textures/facility/transparent.png");

	public MiningFacilityDamageReceiverRenderer(EntityRendererManager renderManager) {
		super(renderManager);
		field_76989_e = 0F;
	}

	/**
	 * The entity argument is ignored, so every instance gets the same texture whatever its state.
	 */
	@Override
	public ResourceLocation func_110775_a(MiningFacilityDamageReceiverEntity entity) {
		return TEXTURE;
	}
}
