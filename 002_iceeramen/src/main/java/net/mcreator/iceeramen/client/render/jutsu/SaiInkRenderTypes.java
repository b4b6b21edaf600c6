/*
 * Supplies one cutout render type per texture for the ink effects. It builds each type the first
 * time its texture is asked for, then reuses it from a concurrent map keyed by texture location.
 * cutout() is the entry point, and createCutout() runs only on a cache miss.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Cached per-texture cutout render types for the sai ink effects. */
@OnlyIn(Dist.CLIENT)
public final class SaiInkRenderTypes extends RenderType {
    /**
     * 65536 bytes, used as the buffer size of every type built here.
     */
    private static final int BUFFER_SIZE = 1 << 16;
    /**
     * Entries are never removed, so the map holds one render type for each distinct texture ever
     * requested.
     */
    private static final Map<ResourceLocation, RenderType> CUTOUT_BY_TEXTURE = new ConcurrentHashMap<>();

    private SaiInkRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate,
                              boolean needsSorting, Runnable setupTask, Runnable clearTask) {
        super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
    }

    public static RenderType cutout(ResourceLocation texture) {
        // ConcurrentHashMap rejects null keys, so a null texture is turned away here with a
        // clearer message.
        if (texture == null) throw new IllegalArgumentException("Sai ink cutout requires a texture.");
        return CUTOUT_BY_TEXTURE.computeIfAbsent(texture, SaiInkRenderTypes::createCutout);
    }

    /**
     * The texture location is part of the name, so two textures never produce the same name. The
     * type draws in a fixed vertex format, with true for useDelegate, false for needsSorting, and
     * a state that binds the texture with both texture flags false.
     */
    private static RenderType createCutout(ResourceLocation texture) {
        // Draw mode 7 is GL_QUADS.
        return RenderType.func_228633_a_("iceeramen:sai_ink_cutout_" + texture,
                DefaultVertexFormats.field_227849_i_, 7, BUFFER_SIZE,
                true, false, RenderType.State.func_228694_a_()
                        .func_228724_a_(new RenderState.TextureState(texture, false, false))
                        .func_228726_a_(RenderType.field_228510_b_)
                        .func_228716_a_(RenderType.field_228533_y_)
                        .func_228713_a_(RenderType.field_228517_i_)
                        .func_228715_a_(RenderType.field_228494_D_)
                        .func_228714_a_(RenderType.field_228491_A_)
                        .func_228719_a_(RenderType.field_228529_u_)
                        .func_228722_a_(RenderType.field_228531_w_)
                        .func_228717_a_(RenderType.field_228501_K_)
                        .func_228727_a_(RenderType.field_228495_E_)
                        .func_228728_a_(false));
    }
}
