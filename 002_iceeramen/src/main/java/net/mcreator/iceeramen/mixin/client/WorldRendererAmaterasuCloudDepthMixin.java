/*
 * Writes a depth mask for the Amaterasu cloud particles during
 * WorldRenderer.updateCameraAndRender, and picks the spot by whether the shadowed field_239227_K_
 * shader group is set. With a shader group, the mask is drawn just before the first
 * clearRenderState call. Without one, it is drawn just before the second RenderSystem.pushMatrix
 * call. Both paths share iceeramen$writeAmaterasuDepth, which builds a view frustum and hands it
 * to ChakraChargeSmokeParticle.
 */
package net.mcreator.iceeramen.mixin.client;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import net.mcreator.iceeramen.particle.ChakraChargeSmokeParticle;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.shader.ShaderGroup;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WorldRenderer.class)
public abstract class WorldRendererAmaterasuCloudDepthMixin {
	private static final String CLEAR_RENDER_TARGET = "Lnet/minecraft/client/renderer/RenderState$TargetState;clearRenderState()V";
	private static final String PUSH_RENDER_MATRIX = "Lcom/mojang/blaze3d/systems/RenderSystem;pushMatrix()V";

	@Shadow
	private ShaderGroup field_239227_K_;

	/**
	 * With require, expect and allow all set to 1, Mixin fails at load unless this call site
	 * matches exactly once.
	 */
	@Inject(method = "updateCameraAndRender", at = @At(value = "INVOKE", target = CLEAR_RENDER_TARGET, ordinal = 0, shift = At.Shift.BEFORE), require = 1, expect = 1, allow = 1)
	private void iceeramen$writeAmaterasuDepthToFabulousParticleTarget(MatrixStack matrixStack, float partialTicks, long finishTimeNano, boolean renderBlockOutline,
			ActiveRenderInfo renderInfo, GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f projectionMatrix, CallbackInfo callback) {
		// The two null checks are opposites, so for a given field_239227_K_ value only one of the
		// injections writes the mask.
		if (this.field_239227_K_ != null)
			this.iceeramen$writeAmaterasuDepth(matrixStack, projectionMatrix, renderInfo, partialTicks);
	}

	@Inject(method = "updateCameraAndRender", at = @At(value = "INVOKE", target = PUSH_RENDER_MATRIX, ordinal = 1, shift = At.Shift.BEFORE), require = 1, expect = 1, allow = 1)
	private void iceeramen$writeAmaterasuDepthToMainTarget(MatrixStack matrixStack, float partialTicks, long finishTimeNano, boolean renderBlockOutline,
			ActiveRenderInfo renderInfo, GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f projectionMatrix, CallbackInfo callback) {
		if (this.field_239227_K_ == null)
			this.iceeramen$writeAmaterasuDepth(matrixStack, projectionMatrix, renderInfo, partialTicks);
	}

	private void iceeramen$writeAmaterasuDepth(MatrixStack matrixStack, Matrix4f projectionMatrix, ActiveRenderInfo renderInfo, float partialTicks) {
		// The frustum is built from the top matrix of matrixStack and the projection matrix;
		// func_228952_a_ then receives the camera's x, y and z.
		ClippingHelper clippingHelper = new ClippingHelper(matrixStack.func_227866_c_().func_227870_a_(), projectionMatrix);
		Vector3d camera = renderInfo.func_216785_c();
		clippingHelper.func_228952_a_(camera.field_72450_a, camera.field_72448_b, camera.field_72449_c);
		// 以当前视图矩阵渲染 Amaterasu 云粒子的深度遮罩。
		RenderSystem.pushMatrix();
		// The finally block pops the matrix even if the particle render throws, so the
		// RenderSystem matrix stack stays balanced for the rest of the frame.
		try {
			RenderSystem.multMatrix(matrixStack.func_227866_c_().func_227870_a_());
			ChakraChargeSmokeParticle.renderAmaterasuCloudDepthMask(renderInfo, clippingHelper, partialTicks);
		} finally {
			RenderSystem.popMatrix();
		}
	}
}
