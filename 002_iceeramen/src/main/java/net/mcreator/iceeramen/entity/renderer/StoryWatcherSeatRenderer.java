/*
 * Registers a renderer for the seat entity type that draws nothing. Its check returns false for
 * every seat, its drawing method has an empty body, and it reports a fixed atlas texture.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.systems.missions.fight.StoryWatcherSeat;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

// Renders nothing, ever: seat entities are never drawn and have no shadow.
@OnlyIn(Dist.CLIENT)
public final class StoryWatcherSeatRenderer {
	private StoryWatcherSeatRenderer() {
	}

	/**
	 * The handler method is not static, so an instance of this class, not the class itself, must
	 * be registered on the bus that posts ModelRegistryEvent.
	 */
	public static final class RegisterHandler {
		@SubscribeEvent
		public void registerRenderer(ModelRegistryEvent event) {
			// Nothing::new fits the factory that takes an EntityRendererManager, so each renderer
			// is built with the manager the registry supplies.
			RenderingRegistry.registerEntityRenderingHandler(StoryWatcherSeat.SEAT, Nothing::new);
		}
	}

	static final class Nothing extends EntityRenderer<StoryWatcherSeat.SeatEntity> {
		Nothing(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0;
		}

		@Override
		public boolean func_225626_a_(StoryWatcherSeat.SeatEntity entity, ClippingHelper camera, double x, double y, double z) {
			// Returns false whatever the seat's position or the camera.
			return false;
		}

		@Override
		public void func_225623_a_(StoryWatcherSeat.SeatEntity entity, float yaw, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffer, int light) {
		}

		@Override
		public ResourceLocation func_110775_a(StoryWatcherSeat.SeatEntity entity) {
			// Returns a fixed atlas location because the override requires one; this renderer
			// never draws with it.
			return AtlasTexture.field_110575_b;
		}
	}
}
