/*
 * Sets up pasture rendering on the client. During FMLClientSetupEvent it registers renderers for
 * the managed cow, managed sheep and damage receiver entities. It then queues the tile entity
 * renderer binding and PastureClientBootstrap.register through enqueueWork. attachItemRenderer
 * gives item properties the shared pasture item renderer.
 */
package net.mcreator.iceeramen.client.pasture;

import net.mcreator.iceeramen.client.render.pasture.PastureItemRenderer;
import net.mcreator.iceeramen.client.render.pasture.PastureTileRenderer;
import net.mcreator.iceeramen.systems.pasture.PastureContent;
import net.mcreator.iceeramen.systems.pasture.PastureDamageReceiverEntity;
import net.minecraft.client.renderer.entity.CowRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.entity.SheepRenderer;
import net.minecraft.item.Item;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-side registration of pasture renderers.
 */
@Mod.EventBusSubscriber(modid = "iceeramen", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PastureClientRegistration {
	private PastureClientRegistration() {
	}

	@SubscribeEvent
	public static void onClientSetup(FMLClientSetupEvent event) {
		// Managed animals reuse the vanilla cow and sheep renderers.
		RenderingRegistry.registerEntityRenderingHandler(PastureContent.MANAGED_COW, CowRenderer::new);
		RenderingRegistry.registerEntityRenderingHandler(PastureContent.MANAGED_SHEEP, SheepRenderer::new);
		RenderingRegistry.registerEntityRenderingHandler(
				PastureContent.DAMAGE_RECEIVER, manager -> new NoopReceiverRenderer(manager));
		// Binding the tile renderer and running the bootstrap are deferred through enqueueWork,
		// which runs them on the main thread after this handler.
		event.enqueueWork(PastureClientRegistration::bindClientComponents);
	}

	/**
	 * Attaches the pasture item renderer to the given item properties.
	 */
	public static void attachItemRenderer(Item.Properties properties) {
		// Null properties are rejected with an exception.
		if (properties == null) {
			throw new IllegalArgumentException("Pasture item properties are required.");
		}
		// The double supplier matches setISTER's lazy form; each lookup yields the same shared
		// INSTANCE.
		properties.setISTER(() -> () -> PastureItemRenderer.INSTANCE);
	}

	private static void bindClientComponents() {
		// The tile renderer is skipped when the tile type is null, but the bootstrap below still
		// runs.
		if (PastureContent.PASTURE_TILE != null) {
			ClientRegistry.bindTileEntityRenderer(
					PastureContent.PASTURE_TILE, PastureTileRenderer::new);
		}
		PastureClientBootstrap.register();
	}

	/**
	 * Adds no drawing of its own; it only supplies the texture lookup that EntityRenderer
	 * requires.
	 */
	private static final class NoopReceiverRenderer extends EntityRenderer<PastureDamageReceiverEntity> {
		private NoopReceiverRenderer(EntityRendererManager manager) {
			super(manager);
		}

		@Override
		public ResourceLocation func_110775_a(PastureDamageReceiverEntity entity) {
			// Builds a new location for the fixed vanilla white texture on every call.
			return new ResourceLocation("minecraft", "textures/misc/white.png");
		}
	}
}
