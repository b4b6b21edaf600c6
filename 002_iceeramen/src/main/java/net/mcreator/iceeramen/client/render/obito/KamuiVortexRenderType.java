/*
 * Defines one quad render layer that draws blended, full-bright vortex geometry from vertex
 * colours. KamuiSpaceClientEffects fills and ends this layer each frame.
 */
package net.mcreator.iceeramen.client.render.obito;

import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Dedicated render type for the custom vortex quads.
 */
@OnlyIn(Dist.CLIENT)
public final class KamuiVortexRenderType extends RenderType {

    /**
     * Never called; subclassing gives access to the protected render-type factory and shared state
     * constants.
     */
    private KamuiVortexRenderType(String name, VertexFormat format, int drawMode, int bufferSize,
                                  boolean bufferPersistent, boolean demandsSorted, Runnable setupTask, Runnable clearTask) {
        super(name, format, drawMode, bufferSize, bufferPersistent, demandsSorted, setupTask, clearTask);
    }

    /**
     * The vortex vertices sample this texture at its centre, so their colours show essentially
     * unchanged.
     */
    private static final ResourceLocation WHITE =
            new ResourceLocation("minecraft", "textures/block/white_concrete.png");

    /**
     * Quads textured with a flat white texture so the vertex colours show as-is.
     */
    public static final RenderType VORTEX = func_228633_a_(
            "iceeramen:kamui_vortex",
            DefaultVertexFormats.field_227849_i_,
            7,
            65536,
            false,
            false,
            RenderType.State.func_228694_a_()
                    .func_228724_a_(new RenderState.TextureState(WHITE, false, false))
                    .func_228726_a_(field_228515_g_)
                    .func_228716_a_(field_228533_y_)
                    .func_228713_a_(field_228517_i_)
                    .func_228715_a_(field_228494_D_)
                    .func_228714_a_(field_228491_A_)
                    .func_228719_a_(field_228528_t_)
                    .func_228722_a_(field_228530_v_)
                    .func_228727_a_(field_228496_F_)
                    .func_228728_a_(false));
}
