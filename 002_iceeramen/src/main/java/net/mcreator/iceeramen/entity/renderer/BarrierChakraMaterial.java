/*
 * Defines two render types for the barrier energy textures. They share one blend state that adds
 * the source, scaled by its alpha, onto what is already drawn, so overlapping layers brighten. The
 * two types differ only in their texture and its blur flag. Each is built once and handed out
 * through noise() and layer().
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Additive RenderTypes for the tiled barrier energy textures. */
@OnlyIn(Dist.CLIENT)
final class BarrierChakraMaterial extends RenderType {
    static final ResourceLocation NOISE_TEXTURE =
            new ResourceLocation("iceeramen", "textures/entities/susanoo_energy.png");
    static final ResourceLocation ENERGY_LAYER_TEXTURE =
            new ResourceLocation("iceeramen", "textures/entities/susanoo_energy_layer.png");

    /**
     * Setup enables blending with SRC_ALPHA and ONE. Clear disables blending and restores the
     * default blend function, so draws after these types are not left additive.
     */
    private static final RenderState.TransparencyState ADDITIVE =
            new RenderState.TransparencyState("iceeramen_barrier_chakra_additive",
                    () -> { RenderSystem.enableBlend(); RenderSystem.blendFunc(
                            GlStateManager.SourceFactor.SRC_ALPHA,
                            GlStateManager.DestFactor.ONE); },
                    () -> { RenderSystem.disableBlend(); RenderSystem.defaultBlendFunc(); });

    /**
     * Both types are built when the class loads, and noise() and layer() always return these same
     * instances.
     */
    private static final RenderType NOISE =
            make("iceeramen:barrier_chakra_noise", NOISE_TEXTURE, false);
    private static final RenderType LAYER =
            make("iceeramen:barrier_chakra_layer", ENERGY_LAYER_TEXTURE, true);

    /**
     * No instance is created here; subclassing RenderType lets make reach RenderType's protected
     * factory and preset states.
     */
    private BarrierChakraMaterial(String name, VertexFormat format, int mode, int buffer,
                                  boolean delegate, boolean sort,
                                  Runnable setup, Runnable clear) {
        super(name, format, mode, buffer, delegate, sort, setup, clear);
    }

    static RenderType noise() { return NOISE; }
    static RenderType layer() { return LAYER; }

    /**
     * Every type built here gets the shared additive state plus the same set of inherited preset
     * states. Blur is false for the noise texture and true for the layer texture.
     */
    private static RenderType make(String name, ResourceLocation texture, boolean blur) {
        return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 256, false, false,
                RenderType.State.func_228694_a_()
                        .func_228724_a_(new RenderState.TextureState(texture, blur, false))
                        .func_228726_a_(ADDITIVE).func_228716_a_(field_228533_y_)
                        .func_228713_a_(field_228517_i_).func_228715_a_(field_228494_D_)
                        .func_228714_a_(field_228491_A_).func_228719_a_(field_228528_t_)
                        .func_228722_a_(field_228531_w_).func_228717_a_(field_228503_M_)
                        .func_228727_a_(field_228496_F_).func_228728_a_(false));
    }
}
