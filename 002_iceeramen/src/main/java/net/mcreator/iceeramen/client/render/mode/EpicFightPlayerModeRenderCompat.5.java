package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.CrowConcealmentClientState;
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameLayer;
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameProfile;
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameProfiles;
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameRenderer;
import net.mcreator.iceeramen.client.render.weapons.KibaBladeLightningRenderer;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.ChidoriJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.ChidoriSpearJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.SaiInkFlushRenderer;
import net.mcreator.iceeramen.entity.renderer.SaiJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.SenjuJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.ShinobiNpcRenderer;
import net.mcreator.iceeramen.systems.jutsu.LightningJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.SaiInkFlushEntity;
import net.mcreator.iceeramen.systems.jutsu.SaiScrollCastEntity;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.client.model.ClientModel;
import yesman.epicfight.api.client.model.ClientModels;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

@OnlyIn(Dist.CLIENT)
/**
 * Epic Fight rendering bridge for player modes, jutsu overlays, weapon transforms, and first-person state.
 */
public final class EpicFightPlayerModeRenderCompat {

	private static final class SaiScrollHeldPatchedLayer extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>, SaiJutsuEntityRenderer.SaiScrollHeldPlayerLayer> {
		private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

		private SaiScrollHeldPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace) {
			// A null render space is treated as WORLD. The same default applies in every layer
			// here.
			this.renderSpace = renderSpace == null ? InfernoSwordFlameRenderer.RenderSpace.WORLD : renderSpace;
		}

		@Override
		public void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch, AbstractClientPlayerEntity player, SaiJutsuEntityRenderer.SaiScrollHeldPlayerLayer originalLayer, MatrixStack stack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poseMatrices, float yaw, float pitch, float partialTicks) {
			// The first-person instance draws only while Epic Fight's first-person view is active,
			// so it never doubles the vanilla first-person hand.
			if (this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON && !isEpicFightFirstPersonActive()) {
				return;
			}
			if (player == null || entityPatch == null || player.func_175149_v() || player.func_82150_aj() || CrowConcealmentClientState.isFullyConcealed(player) || this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.WORLD && shouldSkipFirstPersonOwner(player)) {
				return;
			}
			SaiScrollCastEntity scroll = SaiJutsuEntityRenderer.findHeldScroll(player);
			SaiInkFlushEntity flush = SaiInkFlushRenderer.findHeldFlush(player);
			// If the player holds neither a scroll nor a flush, the layer returns before any model
			// or joint lookup.
			if (scroll == null && flush == null) {
				return;
			}
			ClientModel model = (ClientModel)entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			// The scroll and ink flush always attach to the left hand, regardless of which arm is
			// the player's main arm.
			Joint handJoint = findHandAttachmentJoint(model, HandSide.LEFT);
			if (handJoint == null) {
				return;
			}
			OpenMatrix4f transform = new OpenMatrix4f().translate(0.0F, 0.0F, -0.12F);
			// The offset is built first and the joint transform is multiplied in front, so the
			// 0.12 shift follows the hand's own axis rather than model space.
			transform.mulFront(handJoint.getAnimatedTransform());
			// Each begin call is paired with the call in finally, so an exception thrown by a
			// renderer cannot leave the matrix stack unbalanced for later layers.
			stack.func_227860_a_();
			try {
				applyEpicFightTransform(stack, transform);
				// The -80 degree turn comes after the hand transform, so it rotates within hand
				// space. The first-person offset below is applied inside that rotated frame.
				stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(-80.0F));
				if (this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON) {
					SaiJutsuEntityRenderer.applyFirstPersonScrollOffset(stack);
				}
				if (scroll != null) {
					SaiJutsuEntityRenderer.renderHeldScroll(scroll, stack, buffer, partialTicks, packedLight, this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON);
				}
				if (flush != null) {
					SaiInkFlushRenderer.renderHeld(flush, stack, buffer, partialTicks, packedLight, this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON);
				}
			} finally {
				stack.func_227865_b_();
			}
		}
	}

	private static final class WoodArmAttachmentPatchedLayer extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>, SenjuJutsuEntityRenderer.WoodArmAttachmentLayer> {
		private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

		private WoodArmAttachmentPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace) {
			this.renderSpace = renderSpace == null ? InfernoSwordFlameRenderer.RenderSpace.WORLD : renderSpace;
		}

		@Override
		public void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch, AbstractClientPlayerEntity player, SenjuJutsuEntityRenderer.WoodArmAttachmentLayer originalLayer, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poseMatrices, float yaw, float pitch, float partialTicks) {
			if (entityPatch == null || player == null || player.func_175149_v()) {
				return;
			}
			ClientModel model = (ClientModel)entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			// Unlike the scroll and chidori layers, the wood arm follows the hand chosen by the
			// player's arm setting.
			Joint handJoint = findHandAttachmentJoint(model, player.func_184591_cq());
			if (handJoint == null) {
				return;
			}
			OpenMatrix4f transform = new OpenMatrix4f().translate(0.0F, 0.0F, -0.10F);
			transform.mulFront(handJoint.getAnimatedTransform());
			matrixStack.func_227860_a_();
			try {
				applyEpicFightTransform(matrixStack, transform);
				// Only records the hand position; the wood arm itself is drawn elsewhere
				Vector3d worldOrigin = InfernoSwordFlameRenderer.attachmentPointToWorld(matrixStack.func_227866_c_().func_227870_a_(), this.renderSpace, partialTicks);
				if (worldOrigin != null) {
					SenjuJutsuEntityRenderer.recordEpicFightHand(player, worldOrigin, this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON);
				}
			} finally {
				matrixStack.func_227865_b_();
			}
		}
	}

	private static final class ChidoriHeldPatchedLayer extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>, ChidoriJutsuEntityRenderer.ChidoriHeldPlayerLayer> {
		private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

		private ChidoriHeldPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace) {
			this.renderSpace = renderSpace == null ? InfernoSwordFlameRenderer.RenderSpace.WORLD : renderSpace;
		}

		@Override
		public void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch, AbstractClientPlayerEntity player, ChidoriJutsuEntityRenderer.ChidoriHeldPlayerLayer originalLayer, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poseMatrices, float yaw, float pitch, float partialTicks) {
			if (this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON && !isEpicFightFirstPersonActive()) {
				return;
			}
			if (player == null || entityPatch == null || player.func_175149_v() || this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.WORLD && shouldSkipFirstPersonOwner(player)) {
				return;
			}
			ChidoriJutsuEntityRenderer.HeldChidoriVisualState chidori = ChidoriJutsuEntityRenderer.findHeldVisual(player);
			// Only the first-person pass looks up the spear beam. In world space the layer
			// therefore needs a held chidori to draw anything.
			LightningJutsuEntities.ChidoriSpearEntity activeSpearBeam = this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON ? ChidoriJutsuEntityRenderer.findActiveSpearBeam(player) : null;
			if (chidori == null && activeSpearBeam == null) {
				return;
			}
			ClientModel model = (ClientModel)entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			Joint handJoint = findHandAttachmentJoint(model, HandSide.LEFT);
			if (handJoint == null) {
				return;
			}
			OpenMatrix4f transform = new OpenMatrix4f().translate(0.0F, 0.0F, -0.12F);
			transform.mulFront(handJoint.getAnimatedTransform());
			boolean firstPerson = this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON;
			matrixStack.func_227860_a_();
			try {
				applyEpicFightTransform(matrixStack, transform);
				// First person uses the smaller 0.80 factor and always LOD 0. The world pass uses
				// 0.93 and the player's own LOD.
				ChidoriJutsuEntityRenderer.renderHeld(chidori, matrixStack, buffer, partialTicks, firstPerson ? 0.80F : 0.93F, firstPerson ? 0 : ChidoriJutsuEntityRenderer.getHeldLod(player), firstPerson);
			} finally {
				matrixStack.func_227865_b_();
			}
			// The beam is drawn after the held visual's stack entry is closed, so it starts again
			// from the layer's incoming stack plus the hand transform. It does not inherit
			// anything the held renderer left behind.
			if (firstPerson && activeSpearBeam != null) {
				matrixStack.func_227860_a_();
				try {
					MathUtils.translateStack(matrixStack, transform);
					ChidoriSpearJutsuEntityRenderer.renderFirstPersonBeam(activeSpearBeam, matrixStack, buffer, partialTicks);
				} finally {
					matrixStack.func_227865_b_();
				}
			}
		}
	}

	private static final class InfernoSwordFlameNpcPatchedLayer extends PatchedLayer<ShinobiNpcEntity.CustomEntity, LivingEntityPatch<ShinobiNpcEntity.CustomEntity>, ShinobiNpcRenderer.ModelShinobiNpc, InfernoSwordFlameLayer<ShinobiNpcEntity.CustomEntity, ShinobiNpcRenderer.ModelShinobiNpc>> {
		@Override
		public void renderLayer(LivingEntityPatch<ShinobiNpcEntity.CustomEntity> entityPatch, ShinobiNpcEntity.CustomEntity npc, InfernoSwordFlameLayer<ShinobiNpcEntity.CustomEntity, ShinobiNpcRenderer.ModelShinobiNpc> originalLayer, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poseMatrices, float yaw, float pitch, float partialTicks) {
			boolean renderInferno = npc != null && InfernoSwordFlameRenderer.shouldRenderWeapon(npc);
			boolean renderKiba = npc != null && KibaBladeLightningRenderer.shouldRenderWeapon(npc);
			if (npc == null || entityPatch == null || !(renderInferno || renderKiba)) {
				if (npc != null) {
					InfernoSwordFlameRenderer.clearEntityEmission(npc.func_145782_y());
				}
				return;
			}
			ItemStack mainHandStack = npc.func_184614_ca();
			InfernoSwordFlameProfile profile = InfernoSwordFlameProfiles.get(mainHandStack);
			ClientModel model = (ClientModel)entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			// Without a profile, armature or Epic Fight render engine there is nothing to attach
			// to, so all emission for this entity is cleared.
			if (profile == null || model == null || model.getArmature() == null || ClientEngine.instance == null || ClientEngine.instance.renderEngine == null) {
				InfernoSwordFlameRenderer.clearEntityEmission(npc.func_145782_y());
				return;
			}
			boolean basicAttackActive = isEpicFightBasicAttackActive(entityPatch);
			for (InfernoSwordFlameProfile.Component component : profile.getComponents()) {
				boolean offhand = component.getAttachment() == InfernoSwordFlameProfile.Attachment.OFF_HAND;
				Hand hand = offhand ? Hand.OFF_HAND : Hand.MAIN_HAND;
				// These joint names must match the Epic Fight armature. A missing joint makes
				// searchJointByName return null, and the component is then skipped.
				String jointName = offhand ? "Tool_L" : "Tool_R";
				Joint toolJoint = model.getArmature().searchJointByName(jointName);
				ItemStack attachmentStack = InfernoSwordFlameProfiles.attachmentStack(npc, profile, component);
				// An empty attachment stack clears only this component's emission. Other
				// components of the same weapon keep rendering.
				if (attachmentStack.func_190926_b()) {
					InfernoSwordFlameRenderer.clearComponentEmission(npc.func_145782_y(), profile.getWeaponPath(), component.getId());
					continue;
				}
				RenderItemBase itemRenderer = ClientEngine.instance.renderEngine.getItemRenderer(attachmentStack.func_77973_b());
				// A missing joint or item renderer skips the component without clearing its
				// emission. Only an empty attachment stack clears a single component.
				if (toolJoint == null || itemRenderer == null) {
					continue;
				}

				// The item renderer's correction matrix is the base, so the effect sits where Epic
				// Fight draws the item, not at the bare joint.
				OpenMatrix4f transform = new OpenMatrix4f(itemRenderer.getCorrectionMatrix(attachmentStack, entityPatch, hand));
				transform.mulFront(toolJoint.getAnimatedTransform());
				matrixStack.func_227860_a_();
				try {
					applyEpicFightTransform(matrixStack, transform);
					InfernoSwordFlameRenderer.applyItemCameraTransform(matrixStack, attachmentStack, npc, offhand ? ItemCameraTransforms.TransformType.THIRD_PERSON_LEFT_HAND : ItemCameraTransforms.TransformType.THIRD_PERSON_RIGHT_HAND, offhand);
					if (renderInferno) {
						// NPCs always emit in world space, because they have no first-person view.
						InfernoSwordFlameRenderer.emitAttached(npc, profile, component, matrixStack, partialTicks, basicAttackActive, InfernoSwordFlameRenderer.RenderSpace.WORLD);
					}
					if (renderKiba) {
						KibaBladeLightningRenderer.renderAttached(npc, profile, component, matrixStack, buffer, partialTicks, basicAttackActive);
					}
				} finally {
					matrixStack.func_227865_b_();
				}
			}
		}
	}

	private static final class InfernoSwordFlamePatchedLayer extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>, InfernoSwordFlameLayer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>>> {
		private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

		private InfernoSwordFlamePatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace) {
			this.renderSpace = renderSpace == null ? InfernoSwordFlameRenderer.RenderSpace.WORLD : renderSpace;
		}

		@Override
		public void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch, AbstractClientPlayerEntity player, InfernoSwordFlameLayer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> originalLayer, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poseMatrices, float yaw, float pitch, float partialTicks) {
			if (this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON && !isEpicFightFirstPersonActive()) {
				return;
			}
			// Unlike the other player layers, the world-space flame is skipped for the owner only
			// while Epic Fight first person is also active. Outside that view the owner still gets
			// world-space emission.
			if (this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.WORLD && shouldSkipFirstPersonOwner(player) && isEpicFightFirstPersonActive()) {
				return;
			}
			boolean renderInferno = player != null && InfernoSwordFlameRenderer.shouldRenderWeapon(player);
			boolean renderKiba = player != null && KibaBladeLightningRenderer.shouldRenderWeapon(player);
			// Clearing by entity id whenever nothing will render keeps a flame or lightning
			// emission from an earlier frame from lingering after the weapon changes.
			if (player == null || entityPatch == null || !(renderInferno || renderKiba)) {
				if (player != null) {
					InfernoSwordFlameRenderer.clearEntityEmission(player.func_145782_y());
				}
				return;
			}
			ItemStack mainHandStack = player.func_184614_ca();
			// The profile is chosen from the main-hand stack alone. Off-hand components are
			// resolved through that profile, never from the off-hand item directly.
			InfernoSwordFlameProfile profile = InfernoSwordFlameProfiles.get(mainHandStack);
			ClientModel model = (ClientModel)entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			if (profile == null || model == null || model.getArmature() == null || ClientEngine.instance == null || ClientEngine.instance.renderEngine == null) {
				InfernoSwordFlameRenderer.clearEntityEmission(player.func_145782_y());
				return;
			}
			// This is computed once per entity per frame and shared by every component.
			boolean basicAttackActive = isEpicFightBasicAttackActive(entityPatch);
			for (InfernoSwordFlameProfile.Component component : profile.getComponents()) {
				boolean offhand = component.getAttachment() == InfernoSwordFlameProfile.Attachment.OFF_HAND;
				Hand hand = offhand ? Hand.OFF_HAND : Hand.MAIN_HAND;
				String jointName = offhand ? "Tool_L" : "Tool_R";
				Joint toolJoint = model.getArmature().searchJointByName(jointName);
				ItemStack attachmentStack = InfernoSwordFlameProfiles.attachmentStack(player, profile, component);
				if (attachmentStack.func_190926_b()) {
					InfernoSwordFlameRenderer.clearComponentEmission(player.func_145782_y(), profile.getWeaponPath(), component.getId());
					continue;
				}
				RenderItemBase itemRenderer = ClientEngine.instance.renderEngine.getItemRenderer(attachmentStack.func_77973_b());
				if (toolJoint == null || itemRenderer == null) {
					continue;
				}

				OpenMatrix4f transform = new OpenMatrix4f(itemRenderer.getCorrectionMatrix(attachmentStack, entityPatch, hand));
				transform.mulFront(toolJoint.getAnimatedTransform());
				matrixStack.func_227860_a_();
				try {
					applyEpicFightTransform(matrixStack, transform);
					// The item camera transform is applied after the Epic Fight joint transform,
					// so effects line up with the item as it is actually held. The hand side must
					// match the Tool_L/Tool_R joint picked above.
					InfernoSwordFlameRenderer.applyItemCameraTransform(matrixStack, attachmentStack, player, offhand ? ItemCameraTransforms.TransformType.THIRD_PERSON_LEFT_HAND : ItemCameraTransforms.TransformType.THIRD_PERSON_RIGHT_HAND, offhand);
					// Inferno and Kiba are independent here: one component can receive both
					// effects in the same pass.
					if (renderInferno) {
						InfernoSwordFlameRenderer.emitAttached(player, profile, component, matrixStack, partialTicks, basicAttackActive, this.renderSpace);
					}
					if (renderKiba) {
						KibaBladeLightningRenderer.renderAttached(player, profile, component, matrixStack, buffer, partialTicks, basicAttackActive);
					}
				} finally {
					matrixStack.func_227865_b_();
				}
			}
		}
	}
}
