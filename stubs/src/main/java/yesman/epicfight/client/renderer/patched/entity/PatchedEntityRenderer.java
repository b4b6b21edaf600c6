// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer, only the members the mod calls.
package yesman.epicfight.client.renderer.patched.entity;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.entity.LivingEntity;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Renders a patched entity in place of its vanilla renderer; drawing does nothing in the stand-in. */
public abstract class PatchedEntityRenderer<E extends LivingEntity, T extends LivingEntityPatch<E>, R extends EntityRenderer<E>> {
	public void render(E entityIn, T entitypatch, R renderer, IRenderTypeBuffer buffer, MatrixStack poseStack, int packedLight, float partialTicks) {}
}
