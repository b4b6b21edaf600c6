/*
 * After Xaero's world-map waypoint renderer finishes an element, draws an extra icon over
 * waypoints whose symbol XaeroVillageIconSymbols maps to a texture. The handler binds that texture
 * through Minecraft's TextureManager, reads its texture id, then passes it to renderIcon, which
 * blits it into the render context's unique-texture UI renderer. Each missing piece ends the hook
 * without drawing: a null waypoint, type 1, no texture for the symbol, no client, no context or
 * renderer, or an id of 0. The vanilla return value of renderElement is left as it was.
 */
package net.mcreator.iceeramen.mixin.client;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.systems.integration.xaero.XaeroVillageIconSymbols;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.map.element.render.ElementRenderInfo;
import xaero.map.graphics.MapRenderHelper;
import xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRenderer;
import xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;
import xaero.map.mods.gui.Waypoint;
import xaero.map.mods.gui.WaypointRenderContext;
import xaero.map.mods.gui.WaypointRenderer;

@OnlyIn(Dist.CLIENT)
@Mixin(value = WaypointRenderer.class, remap = false)
public abstract class XaeroWaypointRendererMixin {

	/**
	 * A 26-unit square is drawn from a 64-unit texture: X offset -26/2 = -13 centres it, and Y
	 * offset -13 - 23 = -36 places it 36 units up from the waypoint origin.
	 */
	private static final int ICON_TEXTURE_SIZE = 64;
	private static final int ICON_DRAW_SIZE = 26;
	private static final int ICON_DRAW_X = -ICON_DRAW_SIZE / 2;
	private static final int ICON_DRAW_Y = -(ICON_DRAW_SIZE / 2) - 23;

	@Inject(
			method = "renderElement(Lxaero/map/mods/gui/Waypoint;ZDFDDLxaero/map/element/render/ElementRenderInfo;Lcom/mojang/blaze3d/matrix/MatrixStack;Lnet/minecraft/client/renderer/IRenderTypeBuffer$Impl;Lxaero/map/graphics/renderer/multitexture/MultiTextureRenderTypeRendererProvider;)Z",
			at = @At("RETURN"),
			remap = false,
			require = 0
	)
	private void iceeramen$renderVillageIcon(Waypoint waypoint, boolean hovered, double partialTicks, float scale, double x, double y, ElementRenderInfo renderInfo, MatrixStack matrixStack, IRenderTypeBuffer.Impl buffer, MultiTextureRenderTypeRendererProvider rendererProvider, CallbackInfoReturnable<Boolean> cir) {
		if (waypoint == null || waypoint.getType() == 1)
			return;

		ResourceLocation icon = XaeroVillageIconSymbols.textureForSymbol(waypoint.getSymbol());
		if (icon == null)
			return;

		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null)
			return;

		TextureManager textureManager = minecraft.func_110434_K();
		WaypointRenderContext context = (WaypointRenderContext) ((WaypointRenderer) (Object) this).getContext();
		if (textureManager == null || context == null || context.uniqueTextureUIObjectRenderer == null)
			return;

		// The texture is bound before its id is read; an id of 0 is treated as unusable and
		// nothing is drawn.
		textureManager.func_110577_a(icon);
		int textureId = textureManager.func_229267_b_(icon).func_110552_b();
		if (textureId == 0)
			return;

		// Disabled waypoints get their icon at 30% opacity, all others at full opacity.
		float alpha = waypoint.isDisabled() ? 0.3F : 1.0F;
		// A LinkageError, as when the Xaero helper's signature differs, skips this icon instead of
		// breaking the map render.
		try {
			renderIcon(matrixStack, context.uniqueTextureUIObjectRenderer, textureId, alpha);
		} catch (LinkageError ignored) {
		}
	}

	/**
	 * Draws with the stack's current pose matrix and a white tint, so only alpha changes the
	 * texture's colours.
	 */
	private static void renderIcon(MatrixStack matrixStack, MultiTextureRenderTypeRenderer renderer, int textureId, float alpha) {
		MapRenderHelper.blitIntoMultiTextureRenderer(
				matrixStack.func_227866_c_().func_227870_a_(),
				renderer,
				ICON_DRAW_X,
				ICON_DRAW_Y,
				0,
				0,
				ICON_DRAW_SIZE,
				ICON_DRAW_SIZE,
				ICON_TEXTURE_SIZE,
				ICON_TEXTURE_SIZE,
				1.0F,
				1.0F,
				1.0F,
				alpha,
				ICON_TEXTURE_SIZE,
				ICON_TEXTURE_SIZE,
				textureId
		);
	}
}
