/*
 * Render layer that emits world-space flames for each component of the held weapon's profile,
 * positioned at the model's arm. For each component it picks the main or opposite side, has the
 * model move the stack to that arm, applies a fixed turn and offset plus the item's third-person
 * camera transform, and then passes the pose to InfernoSwordFlameRenderer.emitAttached. An entity
 * that should not show the weapon, or holds no profile, has all of its emission cleared, while an
 * empty attachment slot clears only that component's emission.
 */
package net.mcreator.iceeramen.client.render.inferno;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.entity.model.IHasArm;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.HandSide;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class InfernoSwordFlameLayer<T extends LivingEntity, M extends EntityModel<T> & IHasArm>
		extends LayerRenderer<T, M> {
	public InfernoSwordFlameLayer(IEntityRenderer<T, M> parent) {
		super(parent);
	}

	@Override
	public void func_225628_a_(MatrixStack ms, IRenderTypeBuffer buffers, int light, T entity,
			float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
			float netHeadYaw, float headPitch) {
		if (!InfernoSwordFlameRenderer.shouldRenderWeapon(entity)) {
			InfernoSwordFlameRenderer.clearEntityEmission(entity.func_145782_y());
			return;
		}
		ItemStack stack = entity.func_184614_ca();
		InfernoSwordFlameProfile profile = InfernoSwordFlameProfiles.get(stack);
		if (profile == null) {
			InfernoSwordFlameRenderer.clearEntityEmission(entity.func_145782_y());
			return;
		}
		// Either condition counts as attacking: field_82175_bq is set, or field_70733_aJ is above
		// 0.001.
		boolean attackActive = entity.field_82175_bq || entity.field_70733_aJ > 0.001F;
		for (InfernoSwordFlameProfile.Component component : profile.getComponents()) {
			boolean offhand = component.getAttachment() == InfernoSwordFlameProfile.Attachment.OFF_HAND;
			// Off-hand components use the side opposite the main arm.
			HandSide side = offhand ? entity.func_184591_cq().func_188468_a()
					: entity.func_184591_cq();
			ItemStack attachment = InfernoSwordFlameProfiles.attachmentStack(entity, profile, component);
			if (attachment.func_190926_b()) {
				InfernoSwordFlameRenderer.clearComponentEmission(entity.func_145782_y(), profile.getWeaponPath(), component.getId());
				continue;
			}
			// Push and pop keep the arm and item transforms local to one component.
			ms.func_227860_a_();
			((IHasArm) this.func_215332_c())
					.func_225599_a_(side, ms);
			// A fixed turn and offset applied before the item transform; only the X offset
			// (±0.0625) changes with the side.
			ms.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(-90.0F));
			ms.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180.0F));
			ms.func_227861_a_(side == HandSide.LEFT
					? -0.0625D : 0.0625D, 0.125D, -0.625D);
			InfernoSwordFlameRenderer.applyItemCameraTransform(ms, attachment, entity,
					side == HandSide.LEFT
							? ItemCameraTransforms.TransformType.THIRD_PERSON_LEFT_HAND
							: ItemCameraTransforms.TransformType.THIRD_PERSON_RIGHT_HAND,
					side == HandSide.LEFT);
			InfernoSwordFlameRenderer.emitAttached(entity, profile, component, ms, partialTicks,
					attackActive, InfernoSwordFlameRenderer.RenderSpace.WORLD);
			ms.func_227865_b_();
		}
	}
}
