/*
 * Defines the render types the health bars use: one fixed untextured type, plus a textured type
 * for each texture, built on first request and then reused. Both are built from the same state
 * chain, apart from the texture and one extra state on the textured type.
 */
package net.mcreator.iceeramen.client.render;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Render types for health bars: one colored type and textured types cached per texture.
 */
@OnlyIn(Dist.CLIENT)
public final class IceeHealthBarRenderTypes extends RenderType {
    /**
     * computeIfAbsent on a concurrent map builds each texture's type at most once, even if two
     * threads ask at the same time.
     */
    private static final Map<ResourceLocation, RenderType> TEXTURED = new ConcurrentHashMap<>();

    /** Used when Epic Fight is not loaded. */
    public static final RenderType SOLID = func_228633_a_("iceeramen:health_bar_solid", DefaultVertexFormats.field_181706_f,
            7, 1024, false, true,
            RenderType.State.func_228694_a_().func_228726_a_(field_228515_g_).func_228715_a_(field_228494_D_)
                    .func_228714_a_(field_228491_A_).func_228719_a_(field_228529_u_)
                    .func_228717_a_(field_228501_K_).func_228727_a_(field_228496_F_).func_228728_a_(false));

    /**
     * Never called; extending RenderType is what gives access to the protected factory and shared
     * state fields used here.
     */
    private IceeHealthBarRenderTypes(String name, VertexFormat format, int mode, int buffer, boolean crumbling,
            boolean sort, Runnable start, Runnable end) {
        super(name, format, mode, buffer, crumbling, sort, start, end);
    }

    public static RenderType textured(ResourceLocation texture) {
        // The type name appends the texture location, for example
        // iceeramen:health_bar_epicfight:textures/gui/battle_icons.png for the icon sheet.
        return TEXTURED.computeIfAbsent(texture, key -> func_228633_a_("iceeramen:health_bar_" + key,
                DefaultVertexFormats.field_227851_o_, 7, 1024, false, true,
                RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(key, false, false))
                        .func_228726_a_(field_228515_g_).func_228713_a_(field_228517_i_)
                        .func_228715_a_(field_228494_D_).func_228714_a_(field_228491_A_)
                        .func_228719_a_(field_228529_u_).func_228717_a_(field_228501_K_)
                        .func_228727_a_(field_228496_F_).func_228728_a_(false)));
    }
}
