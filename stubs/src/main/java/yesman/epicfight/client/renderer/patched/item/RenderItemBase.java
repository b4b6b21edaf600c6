// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.client.renderer.patched.item.RenderItemBase, only the members the mod calls.
package yesman.epicfight.client.renderer.patched.item;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Hand;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Draws an item held at a hand joint, after a correction matrix. */
public class RenderItemBase {
	protected final OpenMatrix4f correctionMatrix;

	public RenderItemBase() { this(new OpenMatrix4f()); }
	public RenderItemBase(OpenMatrix4f correctionMatrix) { this.correctionMatrix = correctionMatrix; }

	/** Draws the stack at the hand joint; drawing does nothing in the stand-in. */
	public void renderItemInHand(ItemStack stack, LivingEntityPatch<?> entitypatch, Hand hand, IRenderTypeBuffer buffer, MatrixStack poseStack, int packedLight) {}

	/** A copy of the correction matrix (the same for every stack, patch and hand). */
	public OpenMatrix4f getCorrectionMatrix(ItemStack stack, LivingEntityPatch<?> entitypatch, Hand hand) {
		return new OpenMatrix4f(correctionMatrix);
	}
}
