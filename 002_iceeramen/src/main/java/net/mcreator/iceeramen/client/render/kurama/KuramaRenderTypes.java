/*
 * Gives Kurama's effects named render types, and the no-argument forms fill in a plain white
 * texture.
 */
package net.mcreator.iceeramen.client.render.kurama;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.ResourceLocation;

/** Render types used by Kurama's custom FX. */
final class KuramaRenderTypes {
    /**
     * Texture used by every overload that takes no texture.
     */
    static final ResourceLocation WHITE_TEXTURE =
            new ResourceLocation("minecraft", "textures/block/white_concrete.png");

    private KuramaRenderTypes() {
    }

    static RenderType translucent() {
        return translucent(WHITE_TEXTURE);
    }

    static RenderType alphaGlow() {
        return alphaGlow(WHITE_TEXTURE);
    }

    /**
     * `translucent` and `alphaGlow` build the same render type for the same texture, so they
     * differ only in name.
     */
    static RenderType translucent(ResourceLocation texture) {
        return RenderType.func_228644_e_(texture);
    }

    static RenderType alphaGlow(ResourceLocation texture) {
        return RenderType.func_228644_e_(texture);
    }

    /**
     * `shockwave` and `colorOnly` likewise come from one call with the same texture and so return
     * the same type.
     */
    static RenderType shockwave() {
        return RenderType.func_228650_h_(WHITE_TEXTURE);
    }

    static RenderType colorOnly() {
        return RenderType.func_228650_h_(WHITE_TEXTURE);
    }

    static RenderType cutoutNoCull(ResourceLocation texture) {
        return RenderType.func_228640_c_(texture);
    }
}
