package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.systems.jutsu.DestroyerFlameProjectiles;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * The Destroyer Flame wave has no body: the wave spawns its own flame, ember and smoke particles
 * on the client, so its renderer draws nothing and casts no shadow.
 */
@OnlyIn(Dist.CLIENT)
public class DestroyerFlameWaveRenderer extends EntityRenderer<DestroyerFlameProjectiles.DestroyerFlameWave> {
	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(DestroyerFlameProjectiles.DESTROYER_FLAME_WAVE, DestroyerFlameWaveRenderer::new);
		}
	}

	public DestroyerFlameWaveRenderer(EntityRendererManager manager) {
		super(manager);
		this.field_76989_e = 0.0F;
	}

	@Override
	public void func_225623_a_(DestroyerFlameProjectiles.DestroyerFlameWave entity, float yaw, float partialTicks, MatrixStack stack,
			IRenderTypeBuffer buffer, int light) {
	}

	@Override
	public ResourceLocation func_110775_a(DestroyerFlameProjectiles.DestroyerFlameWave entity) {
		return AtlasTexture.field_110575_b;
	}
}
