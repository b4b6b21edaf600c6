/*
 * Creates and caches one textured quad render type per shell texture for the Susanoo shell. get
 * rejects null and builds a missing entry with create, which names the type after the flattened
 * texture id and sets its texture, transparency and other states.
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
final class PlayerSusanooShellRenderType extends RenderType {
    private static final int BUFFER_SIZE = 65536;
    /**
     * Keyed by texture; computeIfAbsent on a ConcurrentHashMap builds each type at most once.
     */
    private static final Map<ResourceLocation, RenderType> BY_TEXTURE = new ConcurrentHashMap<>();

    private PlayerSusanooShellRenderType(String name, VertexFormat format, int drawMode, int bufferSize,
                                         boolean useDelegate, boolean needsSorting,
                                         Runnable setupTask, Runnable clearTask) {
        super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
    }

    /**
     * The first call for a texture builds its type, and later calls return that same instance.
     */
    static RenderType get(ResourceLocation texture) {
        if (texture == null) {
            throw new IllegalArgumentException("Susanoo shell render type requires a texture.");
        }
        return BY_TEXTURE.computeIfAbsent(texture, PlayerSusanooShellRenderType::create);
    }

    /**
     * The texture is bound without blur, and the sixth argument asks for sorting.
     */
    private static RenderType create(ResourceLocation texture) {
        return func_228633_a_("iceeramen:susanoo_shell_" + renderTypeSuffix(texture),
                DefaultVertexFormats.field_227849_i_, GL11.GL_QUADS, BUFFER_SIZE, true, true,
                RenderType.State.func_228694_a_()
                        .func_228724_a_(new TextureState(texture, false, false))
                        .func_228726_a_(field_228515_g_)
                        .func_228716_a_(field_228533_y_)
                        .func_228713_a_(field_228517_i_)
                        .func_228714_a_(field_228534_z_)
                        .func_228719_a_(field_228528_t_)
                        .func_228722_a_(field_228530_v_)
                        .func_228727_a_(field_228495_E_)
                        .func_228728_a_(true));
    }

    /**
     * Example: iceeramen:textures/entities/a.png becomes iceeramen_textures_entities_a_png.
     */
    private static String renderTypeSuffix(ResourceLocation texture) {
        return (texture.func_110624_b() + "_" + texture.func_110623_a()).replace('/', '_').replace('.', '_');
    }
}
