/*
 * Registers CustomRender for the vacuum wave projectile on the model registry event. CustomRender
 * draws no geometry of its own and casts no shadow; each frame it only runs the base renderer's
 * default behaviour.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.systems.jutsu.VacuumWaveProjectiles;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class VacuumWaveRenderer {
    public static class ModelRegisterHandler {
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            // The constructor reference fits the factory shape, which takes the renderer manager
            // and returns a renderer.
            RenderingRegistry.registerEntityRenderingHandler(VacuumWaveProjectiles.VACUUM_WAVE,
                    CustomRender::new);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static class CustomRender extends EntityRenderer<VacuumWaveProjectiles.VacuumWaveProjectile> {
        /**
         * This texture is returned to satisfy func_110775_a, but nothing in this renderer draws
         * with it.
         */
        private static final ResourceLocation EMPTY_TEXTURE = new ResourceLocation("minecraft:textures/block/white_concrete.png");

        public CustomRender(EntityRendererManager renderManager) {
            super(renderManager);
            // Zero shadow size, so the projectile leaves no ground shadow.
            this.field_76989_e = 0.0F;
        }

        @Override
        public void func_225623_a_(VacuumWaveProjectiles.VacuumWaveProjectile entity, float entityYaw, float partialTicks,
                MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight) {
            // Only delegates, so whatever appears for this projectile comes from the base
            // EntityRenderer.
            super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, packedLight);
        }

        @Override
        public ResourceLocation func_110775_a(VacuumWaveProjectiles.VacuumWaveProjectile entity) {
            return EMPTY_TEXTURE;
        }
    }
}
