/*
 * Draws flame and lightning effects on weapons held by living entities whose model has arms, in
 * world space rather than first person. For the main-hand item's profile it walks each component,
 * picks the hand that component sits in, and moves the matrix stack from that arm to the held
 * item's pose. It then applies the third-person item camera transform and passes the pose to one
 * or both effect renderers. Emission state held by InfernoSwordFlameRenderer is cleared by entity
 * id whenever nothing should draw, so old effects do not linger.
 */
package net.mcreator.iceeramen.client.render.inferno;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.weapons.KibaBladeLightningRenderer;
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
    public InfernoSwordFlameLayer(IEntityRenderer<T, M> renderer) {
        super(renderer);
    }

    @Override
    public void func_225628_a_(
            MatrixStack matrixStack,
            IRenderTypeBuffer buffer,
            int packedLight,
            T entity,
            float limbSwing,
            float limbSwingAmount,
            float partialTicks,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        boolean renderInferno = InfernoSwordFlameRenderer.shouldRenderWeapon(entity);
        boolean renderKiba = KibaBladeLightningRenderer.shouldRenderWeapon(entity);
        // When neither renderer applies, every emission for this entity is cleared, not just one
        // component's.
        if (!renderInferno && !renderKiba) {
            InfernoSwordFlameRenderer.clearEntityEmission(entity.func_145782_y());
            return;
        }

        ItemStack mainHand = entity.func_184614_ca();
        InfernoSwordFlameProfile profile = InfernoSwordFlameProfiles.get(mainHand);
        if (profile == null) {
            InfernoSwordFlameRenderer.clearEntityEmission(entity.func_145782_y());
            return;
        }

        // Either the swinging flag or an attack animation above 0.001 marks an attack.
        boolean attackActive = entity.field_82175_bq || entity.field_70733_aJ > 0.001F;
        for (InfernoSwordFlameProfile.Component component : profile.getComponents()) {
            boolean offHand = component.getAttachment() == InfernoSwordFlameProfile.Attachment.OFF_HAND;
            // An OFF_HAND component uses the opposite of the main arm, so a right-handed entity
            // draws it on the LEFT side.
            HandSide side = offHand ? entity.func_184591_cq().func_188468_a() : entity.func_184591_cq();
            ItemStack stack = InfernoSwordFlameProfiles.attachmentStack(entity, profile, component);
            // This check comes before the push, so skipping a component with continue never leaves
            // the matrix stack unbalanced.
            if (stack.func_190926_b()) {
                InfernoSwordFlameRenderer.clearComponentEmission(entity.func_145782_y(), profile.getWeaponPath(),
                        component.getId());
                continue;
            }

            // Move from the arm pivot to the held item's position, as the held item layer does
            matrixStack.func_227860_a_();
            this.func_215332_c().func_225599_a_(side, matrixStack);
            matrixStack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(-90.0F));
            matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180.0F));
            // The sideways offset is mirrored by hand: -0.0625 on the left and 0.0625 on the
            // right.
            matrixStack.func_227861_a_(side == HandSide.LEFT ? -0.0625D : 0.0625D, 0.125D, -0.625D);
            // The transform type and the left-hand flag both follow the chosen side, so an
            // off-hand component uses the opposite hand's third-person transform.
            InfernoSwordFlameRenderer.applyItemCameraTransform(matrixStack, stack, entity,
                    side == HandSide.LEFT
                            ? ItemCameraTransforms.TransformType.THIRD_PERSON_LEFT_HAND
                            : ItemCameraTransforms.TransformType.THIRD_PERSON_RIGHT_HAND,
                    side == HandSide.LEFT);
            if (renderInferno) {
                InfernoSwordFlameRenderer.emitAttached(entity, profile, component, matrixStack, partialTicks,
                        attackActive, InfernoSwordFlameRenderer.RenderSpace.WORLD);
            }
            if (renderKiba) {
                KibaBladeLightningRenderer.renderAttached(entity, profile, component, matrixStack, buffer,
                        partialTicks, attackActive);
            }
            // Restores the caller's pose before the next component, leaving the stack as it was
            // received.
            matrixStack.func_227865_b_();
        }
    }
}
