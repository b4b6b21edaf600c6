/*
 * Registers a renderer for the Susanoo hitbox entity during client setup on the mod event bus. The
 * renderer returns a fixed transparent texture for every entity.
 */
package net.mcreator.iceeramen.client.render.mode;

import net.mcreator.iceeramen.entity.EmsUchihaSusanooHitboxEntity;
import net.mcreator.iceeramen.systems.bosses.EmsUchihaBossHitboxEntities;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Renderer for the invisible Susanoo hitbox entity: no shadow and a transparent texture. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class EmsUchihaSusanooHitboxRenderer extends EntityRenderer<EmsUchihaSusanooHitboxEntity> {
	/**
	 * Returned for every hitbox entity, whatever its state.
	 */
	private static final ResourceLocation TRANSPARENT = new ResourceLocation("iceeramen", "textures/facility/transparent.png");

	private EmsUchihaSusanooHitboxRenderer(EntityRendererManager manager) {
		super(manager);
		this.field_76989_e = 0.0F;
	}

	@SubscribeEvent
	public static void onClientSetup(FMLClientSetupEvent event) {
		// The private constructor is reachable through this reference because it is written inside
		// the class. The registry calls it with the renderer manager when entity renderers are
		// built.
		RenderingRegistry.registerEntityRenderingHandler(EmsUchihaBossHitboxEntities.SUSANOO_HITBOX, EmsUchihaSusanooHitboxRenderer::new);
	}

	@Override
	public ResourceLocation func_110775_a(EmsUchihaSusanooHitboxEntity entity) {
		return TRANSPARENT;
	}
}
