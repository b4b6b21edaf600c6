/*
 * Holds the one translucent render type shared by the foam, impact splash, spray and wake
 * particles. It sets GL state before their quads are drawn and puts the depth mask and blend
 * function back afterwards.
 */
package net.mcreator.iceeramen.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.particle.IParticleRenderType;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class SharkBulletParticleRenderTypes {
    private SharkBulletParticleRenderTypes() {
    }

    public static final IParticleRenderType WATER_TRANSLUCENT = new IParticleRenderType() {
        public void func_217600_a(BufferBuilder bufferBuilder, TextureManager textureManager) {
            // Depth writes are off, so overlapping translucent quads do not hide the ones behind
            // them.
            RenderSystem.depthMask(false);
            textureManager.func_110577_a(AtlasTexture.field_215262_g);
            RenderSystem.enableBlend();
            // Colour uses ordinary alpha blending, while the alpha channel adds the source alpha
            // in full plus the part of the destination that it leaves.
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
            );
            //low alpha cutoff so very faint billboard edges are not discarded
            RenderSystem.alphaFunc(516, 0.003921569F);
            bufferBuilder.func_181668_a(7, DefaultVertexFormats.field_181704_d);
        }

        public void func_217599_a(Tessellator tessellator) {
            // The batched quads are drawn before the state is reset, so they use the blending set
            // up above.
            tessellator.func_78381_a();
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
        }

        @Override
        public String toString() {
            return "ICEERAMEN_SHARK_BULLET_WATER_TRANSLUCENT";
        }
    };
}
