/*
 * Renders AsuraProjectile entities as a static geo model, either a fist or a rocket depending on
 * isFist, turned to the entity's yaw and pitch and scaled up. register puts a Registration
 * listener on the mod event bus, and when ModelRegistryEvent fires it binds this renderer's
 * constructor to AsuraEntities.PROJECTILE, so register has to run before that event. Both models
 * share one texture, which is also returned as the entity texture.
 */
package net.mcreator.iceeramen.client.render.asura;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.systems.jutsu.AsuraEntities;
import net.mcreator.iceeramen.systems.jutsu.AsuraProjectile;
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

@OnlyIn(Dist.CLIENT)
public final class AsuraProjectileRenderer extends EntityRenderer<AsuraProjectile> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("iceeramen", "textures/entities/rinnegan_asura_mode.png");
    private static final GeoModelAsset ROCKET = model("asura_rocket");
    private static final GeoModelAsset FIST = model("asura_fist");

    public AsuraProjectileRenderer(EntityRendererManager manager) {
        super(manager);
        // A shadow radius of zero means the projectile casts no ground shadow.
        this.field_76989_e = 0F;
    }

    private static GeoModelAsset model(String name) {
        return GeoModelAsset.staticModel(new ResourceLocation("iceeramen", "geo/" + name + ".geo.json"),
                "geometry." + name);
    }

    public static void register() {
        FMLJavaModLoadingContext.get().getModEventBus().register(new Registration());
    }

    public static final class Registration {
        @SubscribeEvent
        public void models(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(
                    AsuraEntities.PROJECTILE, AsuraProjectileRenderer::new);
        }
    }

    @Override
    public void func_225623_a_(
            AsuraProjectile entity, float yaw, float partial, MatrixStack stack,
            IRenderTypeBuffer buffers, int light) {
        stack.func_227860_a_();
        // Turns by the negated yaw around Y first, then by the negated pitch around X, so the
        // model points along the entity's facing.
        stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-entity.field_70177_z));
        stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(-entity.field_70125_A));
        float scale = entity.isFist() ? 4F : 2F;
        // The fist is drawn at 4 and the rocket at 2. Negating Y and Z is the same as a 180-degree
        // turn about X, which flips the model's axes upright.
        stack.func_227862_a_(scale, -scale, -scale);
        // The translation is applied after scaling, so at zero pitch it lifts the model by 1.5
        // times the scale along the rotated up axis: 3 blocks for a rocket, 6 for a fist.
        stack.func_227861_a_(0.0D, -1.5D, 0.0D);
        GeoModelRenderer.INSTANCE.render(entity.isFist() ? FIST : ROCKET,
                GeoAnimationPlayback.staticPose(), stack, buffers.getBuffer(RenderType.func_228640_c_(TEXTURE)),
                light, OverlayTexture.field_229196_a_, 1F, 1F, 1F, 1F);
        // The pose stack is popped before super, so the base renderer's own drawing is unaffected
        // by the rotation and scale.
        stack.func_227865_b_();
        super.func_225623_a_(entity, yaw, partial, stack, buffers, light);
    }

    @Override
    public ResourceLocation func_110775_a(AsuraProjectile entity) {
        return TEXTURE;
    }
}
