/*
 * Gives the Kamui vortex entity a renderer that produces no output: culling always reports it
 * outside the view, the render call is empty and the shadow radius is zero. The renderer is wired
 * in on the client by a mod-bus subscriber that registers its factory when ModelRegistryEvent
 * fires.
 */
package net.mcreator.iceeramen.client.render.obito;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.systems.jutsu.KakashiKamuiVortexEntity;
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
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Renders nothing.
 */
@OnlyIn(Dist.CLIENT)
public final class KakashiKamuiVortexRenderer extends EntityRenderer<KakashiKamuiVortexEntity> {

    /** Placeholder texture; nothing is drawn with it. */
    private static final ResourceLocation NONE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");

    public KakashiKamuiVortexRenderer(EntityRendererManager manager) {
        super(manager);
        /*
         * 0.0F, so that there is no shadow.
         */
        this.field_76989_e = 0.0F;
    }

    /**
     * Must run before ModelRegistryEvent is posted, or the entity type is left without this
     * renderer. An instance is registered so the bus picks up the non-static handler in
     * Registration.
     */
    public static void register() {
        FMLJavaModLoadingContext.get().getModEventBus().register(new Registration());
    }

    /** Only ever exists to hang a subscriber off the mod-bus. */
    public static final class Registration {
        @SubscribeEvent
        public void models(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(KakashiKamuiVortexEntity.TYPE, KakashiKamuiVortexRenderer::new);
        }
    }

    /**
     * Returning false for every camera makes the renderer manager skip this entity each frame.
     */
    @Override
    public boolean func_225626_a_(KakashiKamuiVortexEntity entity, ClippingHelper camera, double camX, double camY, double camZ) {
        return false;
    }

    @Override
    public void func_225623_a_(KakashiKamuiVortexEntity entity, float yaw, float partialTicks, MatrixStack poseStack,
            IRenderTypeBuffer buffer, int light) {
        /* Intentionally empty. */
    }

    /**
     * Required by the base class; returns the same constant for every vortex.
     */
    @Override
    public ResourceLocation func_110775_a(KakashiKamuiVortexEntity entity) {
        return NONE;
    }
}
