/*
 * Holds two client-side particle render types as constants; the private constructor keeps the
 * class from being instantiated. FIRE_ADDITIVE is returned by the phoenix flower particles. Each
 * render type begins a batch with depth writes off, the atlas texture bound and blending on. On
 * finish it draws the batch with func_78381_a, then restores depth writes and the default blend
 * function, so the begin and finish must stay paired.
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
public final class PhoenixFlowerParticleRenderTypes {
	private PhoenixFlowerParticleRenderTypes() {
	}

	public static final IParticleRenderType FIRE_ADDITIVE = new IParticleRenderType() {
		@Override
		public void func_217600_a(BufferBuilder bufferBuilder, TextureManager textureManager) {
			// Depth writes are off so overlapping particles do not hide one another; func_217599_a
			// turns them back on.
			RenderSystem.depthMask(false);
			textureManager.func_110577_a(AtlasTexture.field_215262_g);
			RenderSystem.enableBlend();
			// SRC_ALPHA, ONE adds each fragment's colour, weighted by its alpha, to what is
			// already drawn, so overlapping particles brighten rather than cover one another.
			RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
			RenderSystem.alphaFunc(516, 0.003921569F);
			bufferBuilder.func_181668_a(7, DefaultVertexFormats.field_181704_d);
		}

		@Override
		public void func_217599_a(Tessellator tessellator) {
			tessellator.func_78381_a();
			// Undoes the depth and blend-function changes made at begin, so later rendering starts
			// from the defaults.
			RenderSystem.depthMask(true);
			RenderSystem.defaultBlendFunc();
		}

		@Override
		public String toString() {
			return "ICEERAMEN_PHOENIX_FLOWER_FIRE_ADDITIVE";
		}
	};

	public static final IParticleRenderType SOFT_TRANSLUCENT = new IParticleRenderType() {
		@Override
		public void func_217600_a(BufferBuilder bufferBuilder, TextureManager textureManager) {
			RenderSystem.depthMask(false);
			textureManager.func_110577_a(AtlasTexture.field_215262_g);
			RenderSystem.enableBlend();
			// Colour uses ordinary alpha blending. The stored alpha becomes source alpha plus
			// destination alpha times (1 - source alpha).
			RenderSystem.blendFuncSeparate(
					GlStateManager.SourceFactor.SRC_ALPHA,
					GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
					GlStateManager.SourceFactor.ONE,
					GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
			RenderSystem.alphaFunc(516, 0.003921569F);
			bufferBuilder.func_181668_a(7, DefaultVertexFormats.field_181704_d);
		}

		@Override
		public void func_217599_a(Tessellator tessellator) {
			tessellator.func_78381_a();
			// Same restore as FIRE_ADDITIVE, undoing this type's depth and blend changes.
			RenderSystem.depthMask(true);
			RenderSystem.defaultBlendFunc();
		}

		@Override
		public String toString() {
			return "ICEERAMEN_PHOENIX_FLOWER_SOFT_TRANSLUCENT";
		}
	};
}
