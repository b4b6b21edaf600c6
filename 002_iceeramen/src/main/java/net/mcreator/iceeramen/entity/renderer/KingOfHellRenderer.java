/*
 * Renders the King of Hell summon as a static Geo model whose bones are posed each frame from the
 * entity's interpolated pose sample. register() adds a handler to the mod event bus that binds
 * this renderer when models are registered. The stack is turned by the entity's yaw, flipped into
 * model space and lifted before the model is drawn. options() turns each pose channel into a Geo
 * bone pose, flipping the signs of the X and Z rotations.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoBonePose;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.geo.GeoRenderSnapshot;
import net.mcreator.iceeramen.systems.jutsu.KingOfHellEntities;
import net.mcreator.iceeramen.systems.jutsu.KingOfHellEntity;
import net.mcreator.iceeramen.systems.jutsu.KingOfHellPose;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Renderer for the King of Hell body.
 */
@OnlyIn(Dist.CLIENT)
public final class KingOfHellRenderer extends EntityRenderer<KingOfHellEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("iceeramen",
            "textures/entities/rinnegan_summon_king_hell.png");
    /**
     * Built once when the class loads and shared by every instance.
     */
    private static final GeoModelAsset MODEL = GeoModelAsset.staticModel(
            new ResourceLocation("iceeramen", "geo/rinnegan_summon_king_hell.geo.json"),
            "geometry.rinnegan_summon_king_hell");

    public KingOfHellRenderer(EntityRendererManager manager) {
        super(manager);
        this.field_76989_e = 0.0F;
    }

    /**
     * Must be called during mod setup, or the King of Hell entity gets no renderer bound.
     */
    public static void register() {
        FMLJavaModLoadingContext.get().getModEventBus().register(new Registration());
    }

    public static final class Registration {
        @SubscribeEvent
        public void models(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(KingOfHellEntities.KING_OF_HELL, KingOfHellRenderer::new);
        }
    }

    @Override
    public void func_225623_a_(KingOfHellEntity king, float yaw, float partial, MatrixStack stack,
                               IRenderTypeBuffer buffers, int light) {
        stack.func_227860_a_();
        try {
            // Yaw is negated and applied around Y in degrees, so the model turns with the entity's
            // facing.
            stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-king.field_70177_z));
            // The flip puts the model into model space, and the -1.5 in the flipped space then
            // lifts it 1.5 blocks.
            stack.func_227862_a_(1.0F, -1.0F, -1.0F);
            stack.func_227861_a_(0.0, -1.5, 0.0);
            // The pose is sampled with the partial tick, so bone motion is interpolated between
            // ticks.
            GeoRenderSnapshot snapshot = GeoModelRenderer.INSTANCE.sample(MODEL,
                    GeoAnimationPlayback.staticPose(), options(king.pose(partial)));
            snapshot.render(stack, buffers.getBuffer(RenderType.func_228640_c_(TEXTURE)), light,
                    OverlayTexture.field_229196_a_, 1, 1, 1, 1);
        } finally {
            // Popping in finally keeps the stack balanced if sampling or drawing throws.
            stack.func_227865_b_();
        }
        super.func_225623_a_(king, yaw, partial, stack, buffers, light);
    }

    /**
     * Iterates the channels into a LinkedHashMap, so bone order follows the sample's own map
     * order.
     */
    public static GeoRenderOptions options(KingOfHellPose.Sample sample) {
        Map<String, GeoBonePose> poses = new LinkedHashMap<>();
        for (Map.Entry<String, KingOfHellPose.Channels> e : sample.channels.entrySet()) {
            KingOfHellPose.Channels c = e.getValue();
            // Position and scale pass through unchanged, while X and Z rotation are negated; for
            // example, rotation (10, 20, 30) becomes (-10, 20, -30).
            poses.put(e.getKey(), GeoBonePose.ofPixelsDegrees((float) c.position[0], (float) c.position[1], (float) c.position[2],
                    (float) -c.rotation[0], (float) c.rotation[1], (float) -c.rotation[2],
                    (float) c.scale[0], (float) c.scale[1], (float) c.scale[2]));
        }
        // Only the bone poses differ from the default options.
        return GeoRenderOptions.defaults().withLocalBonePoses(poses);
    }

    @Override
    public ResourceLocation func_110775_a(KingOfHellEntity entity) {
        return TEXTURE;
    }
}
