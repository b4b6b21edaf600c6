/*
 * Draws the Amaterasu arrow projectile on the client as a static Susanoo arrow geo model. Each
 * frame it orients the pose stack from the arrow's interpolated yaw and pitch and scales it by the
 * projectile's visual scale. It then samples the shared model asset in a static pose and passes
 * the snapshot to the Susanoo weapon material renderer, together with the arrow's packed color,
 * world time and visual seed. A model failure is reported rather than thrown, and the pose stack
 * is restored before the base renderer runs.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class AmatersuArrowRenderer {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("iceeramen", "textures/entities/susanoo_weapon_bow.png");

    private static final ResourceLocation WHITE_MASK =
            new ResourceLocation("iceeramen", "textures/entities/susanoo_weapon_bow_opaque_fullbright.png");

    /**
     * One asset descriptor is shared by every arrow; both sampling and failure reporting are keyed
     * on it.
     */
    private static final GeoModelAsset ASSET = GeoModelAsset.staticModel(
            new ResourceLocation("iceeramen", "geo/susanoo_weapon_arrow.geo.json"),
            "geometry.susanoo_weapon_arrow"
    );

    public static final class ModelRegisterHandler {

        @net.minecraftforge.eventbus.api.SubscribeEvent
        public void registerModels(net.minecraftforge.client.event.ModelRegistryEvent event) {
            net.minecraftforge.fml.client.registry.RenderingRegistry.registerEntityRenderingHandler(
                    net.mcreator.iceeramen.systems.jutsu.AmaterasuProjectiles.AMATERASU_ARROW,
                    manager -> new CustomRender(manager)
            );
        }
    }

    private static final class CustomRender
            extends net.minecraft.client.renderer.entity.EntityRenderer<net.mcreator.iceeramen.systems.jutsu.AmaterasuProjectiles.AmaterasuArrowProjectile> {

        private CustomRender(net.minecraft.client.renderer.entity.EntityRendererManager manager) {
            super(manager);
        }

        @Override
        public void func_225623_a_(
                net.mcreator.iceeramen.systems.jutsu.AmaterasuProjectiles.AmaterasuArrowProjectile arrow,
                float entityYaw, float partialTicks,
                MatrixStack matrices,
                net.minecraft.client.renderer.IRenderTypeBuffer buffers, int packedLight) {

            // This push and the matching pop in finally keep the stack balanced even when sampling
            // or drawing throws, so later entities are not drawn with this arrow's rotation or
            // scale.
            matrices.func_227860_a_();
            try {
                // Yaw is interpolated between the last and the current tick: a previous yaw of 10
                // and a current yaw of 30 at partial tick 0.5 give 20, which becomes a -70 degree
                // Y rotation; the Z rotation then adds 90 to the interpolated pitch.
                matrices.func_227863_a_(net.minecraft.util.math.vector.Vector3f.field_229181_d_.func_229187_a_(
                        net.minecraft.util.math.MathHelper.func_219799_g(partialTicks, arrow.field_70126_B, arrow.field_70177_z) - 90.0F));
                matrices.func_227863_a_(net.minecraft.util.math.vector.Vector3f.field_229183_f_.func_229187_a_(
                        90.0F + net.minecraft.util.math.MathHelper.func_219799_g(partialTicks, arrow.field_70127_C, arrow.field_70125_A)));
                // The uniform scale is applied after both rotations, so it scales the model in its
                // own rotated frame.
                float s = arrow.getVisualScale();
                matrices.func_227862_a_(s, s, s);

                try {
                    // The geometry is sampled every frame with a static pose and default options;
                    // any per-frame variation comes only through the time, partial tick and seed
                    // passed to the material renderer.
                    net.mcreator.iceeramen.client.render.geo.GeoRenderSnapshot snapshot =
                            net.mcreator.iceeramen.client.render.geo.GeoModelRenderer.INSTANCE.sample(
                                    ASSET,
                                    net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback.staticPose(),
                                    net.mcreator.iceeramen.client.render.geo.GeoRenderOptions.defaults()
                            );
                    net.mcreator.iceeramen.client.render.mode.SusanooWeaponMaterialRenderer.render(
                            snapshot, matrices, buffers, TEXTURE, WHITE_MASK,
                            net.mcreator.iceeramen.systems.progression.SusanooColorValue.ofPackedRgb(arrow.getPackedColor()),
                            arrow.field_70170_p.func_82737_E(), partialTicks, arrow.getVisualSeed(),
                            0, 1.0F, false, true);
                } catch (net.mcreator.iceeramen.client.render.geo.GeoAssetException exception) {
                    // Catching the exception here lets a bad asset be reported while the frame
                    // carries on; the arrow model is simply not drawn.
                    net.mcreator.iceeramen.client.render.geo.GeoModelRenderer.INSTANCE.reportFailure(ASSET, exception);
                }
            } finally {
                matrices.func_227865_b_();
            }
            // This runs after the pop, so base-renderer extras such as name tags use the
            // unrotated, unscaled stack.
            super.func_225623_a_(arrow, entityYaw, partialTicks, matrices, buffers, packedLight);
        }

        @Override
        public net.minecraft.util.ResourceLocation func_110775_a(net.mcreator.iceeramen.systems.jutsu.AmaterasuProjectiles.AmaterasuArrowProjectile arrow) {
            // Returns the same main texture that is handed to the material renderer.
            return TEXTURE;
        }
    }
}
