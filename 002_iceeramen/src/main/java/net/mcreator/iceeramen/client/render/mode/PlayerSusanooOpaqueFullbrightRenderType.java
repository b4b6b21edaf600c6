/*
 * Supplies textured quad render types for the Susanoo's opaque fullbright pass, in a solid variant
 * and a fading variant, each cached per texture. get picks the cache by the opacity flag and
 * builds a missing entry with create, which switches the name, sorting, transparency and
 * write-mask states on that flag.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.opengl.GL11;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Extends RenderType to reach its protected factory and state objects.
 */
@OnlyIn(Dist.CLIENT)
final class PlayerSusanooOpaqueFullbrightRenderType extends RenderType {
    private static final int BUFFER_SIZE = 65536;
    /**
     * Kept apart from the fading cache because one texture can need both variants, which differ in
     * state.
     */
    private static final Map<ResourceLocation, RenderType> OPAQUE_BY_TEXTURE = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, RenderType> FADING_BY_TEXTURE = new ConcurrentHashMap<>();

    private PlayerSusanooOpaqueFullbrightRenderType(String name, VertexFormat format, int drawMode,
                                                    int bufferSize, boolean useDelegate,
                                                    boolean needsSorting,
                                                    Runnable setupTask, Runnable clearTask) {
        super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
    }

    /**
     * A null texture is rejected before it can reach the cache as a key. The first call for each
     * texture and flag pair builds the type, and later calls return that same instance.
     */
    static RenderType get(ResourceLocation texture, boolean fullyOpaque) {
        if (texture == null) {
            throw new IllegalArgumentException("Susanoo opaque fullbright pass requires a texture.");
        }
        return (fullyOpaque ? OPAQUE_BY_TEXTURE : FADING_BY_TEXTURE)
                .computeIfAbsent(texture, value -> create(value, fullyOpaque));
    }

    /**
     * Example name: iceeramen:susanoo_opaque_fullbright_solid_ followed by the flattened texture
     * id. Only the fading variant asks for sorting and uses the other transparency and write-mask
     * states.
     */
    private static RenderType create(ResourceLocation texture, boolean fullyOpaque) {
        return func_228633_a_(
                "iceeramen:susanoo_opaque_fullbright_"
                        + (fullyOpaque ? "solid_" : "fade_") + suffix(texture),
                DefaultVertexFormats.field_227849_i_, GL11.GL_QUADS, BUFFER_SIZE,
                true, !fullyOpaque,
                RenderType.State.func_228694_a_()
                        .func_228724_a_(new TextureState(texture, false, false))
                        .func_228726_a_(fullyOpaque ? field_228510_b_ : field_228515_g_)
                        .func_228716_a_(field_228533_y_)
                        .func_228713_a_(field_228517_i_)
                        .func_228715_a_(field_228494_D_)
                        .func_228714_a_(field_228534_z_)
                        .func_228719_a_(field_228528_t_)
                        .func_228722_a_(field_228531_w_)
                        .func_228727_a_(fullyOpaque ? field_228495_E_ : field_228496_F_)
                        .func_228728_a_(true));
    }

    /**
     * Joins namespace and path, turning slashes and dots into underscores.
     */
    private static String suffix(ResourceLocation texture) {
        return (texture.func_110624_b() + "_" + texture.func_110623_a())
                .replace('/', '_').replace('.', '_');
    }
}
