/*
 * Draws a story beast entity with the shared tailed-beast body renderer, posed from the entity's
 * own rig. A nested handler, once registered on the event bus, binds the renderer to the beast
 * entity type when models are registered. Because the constructor is private, that method
 * reference is the only way the renderer is built. Each frame, the entity's current clip is
 * sampled at its clip time and drawn with the entity's body yaw and alpha.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.mode.FullTailedBeastBodyRenderer;
import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastRig;
import net.mcreator.iceeramen.systems.story.setpieces.StoryBeastEntities;
import net.mcreator.iceeramen.systems.story.setpieces.StoryBeastEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Renders an authored-rig character through the shared beast body renderer.
 */
@OnlyIn(Dist.CLIENT)
public final class StoryBeastRenderer
        extends EntityRenderer<StoryBeastEntity> {
    private StoryBeastRenderer(EntityRendererManager manager) {
        super(manager);
        // No shadow is drawn for the beast.
        this.field_76989_e = 0.0F;
    }

    public static final class ModelRegisterHandler {
        @SubscribeEvent
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(
                    StoryBeastEntities.BEAST, StoryBeastRenderer::new);
        }
    }

    @Override
    public boolean func_225626_a_(StoryBeastEntity entity,
            ClippingHelper clippingHelper, double x, double y, double z) {
        // Uses the entity's own range check on the squared camera distance, together with the
        // frustum test of its render box.
        return entity.func_70112_a(entity.func_70092_e(x, y, z))
                && clippingHelper.func_228957_a_(entity.func_184177_bl());
    }

    @Override
    public void func_225623_a_(StoryBeastEntity entity,
            float yaw, float partialTicks, MatrixStack matrixStack,
            IRenderTypeBuffer buffer, int light) {
        FullTailedBeastRig rig = entity.rig();
        String clip = entity.clip();
        // An unknown clip name falls back to the "idle" clip instead of sampling a missing one.
        if (!rig.hasClip(clip)) {
            clip = "idle";
        }
        FullTailedBeastBodyRenderer.draw(rig,
                rig.sample(clip, entity.clipSeconds(partialTicks)),
                entity.bodyYaw(partialTicks), entity.alpha(partialTicks),
                matrixStack, buffer, light);
        // The base render runs after the body has been drawn.
        super.func_225623_a_(entity, yaw, partialTicks,
                matrixStack, buffer, light);
    }

    @Override
    public ResourceLocation func_110775_a(StoryBeastEntity entity) {
        // The texture path is built from the rig's base name, giving
        // textures/entities/tailed_beast/<base>.png in the iceeramen namespace.
        return new ResourceLocation("iceeramen",
                "textures/entities/tailed_beast/" + entity.rig().base()
                        + ".png");
    }
}
