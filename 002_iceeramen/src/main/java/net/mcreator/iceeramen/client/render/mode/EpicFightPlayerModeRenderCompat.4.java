package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;
import net.mcreator.iceeramen.client.render.armor.NpcOutfitArmorLayer;
import net.mcreator.iceeramen.client.render.armor.NpcOutfitPropVisibility;
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameRenderer;
import net.mcreator.iceeramen.client.render.item.HalloweenGunbaiChain;
import net.mcreator.iceeramen.client.render.item.HalloweenGunbaiKamaLayer;
import net.mcreator.iceeramen.client.render.villagemissions.VillageMissionCarriedScrollLayer;
import net.mcreator.iceeramen.entity.CrowCloneEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.CrowCloneRenderer;
import net.mcreator.iceeramen.entity.renderer.ShinobiNpcRenderer;
import net.mcreator.iceeramen.entity.renderer.SoulRemovalRenderer;
import net.mcreator.iceeramen.entity.renderer.UzumakiJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.UzumakiRasenshurikenRenderer;
import net.mcreator.iceeramen.item.KabutowariItem;
import net.mcreator.iceeramen.systems.jutsu.RasenshurikenController;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ArmorItem;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.client.model.ClientModel;
import yesman.epicfight.api.client.model.ClientModels;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;
import yesman.epicfight.client.renderer.patched.layer.PatchedItemInHandLayer;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/*
 * Patched-layer classes and helpers that draw held items, armor pieces, carried scrolls and
 * jutsu effects on player and NPC models through the Epic Fight rendering pipeline.
 */
@OnlyIn(Dist.CLIENT)
public final class EpicFightPlayerModeRenderCompat {
	/**
	 * Joint names accepted as the player's torso when placing the carried scroll.
	 */
	private static final String[] PLAYER_TORSO_JOINT_NAMES = { "Chest", "Torso", "Body" };

	private static final class NpcModeArmorPatchedLayer extends PatchedLayer<ShinobiNpcEntity.CustomEntity, LivingEntityPatch<ShinobiNpcEntity.CustomEntity>, ShinobiNpcRenderer.ModelShinobiNpc, NpcModeArmorLayer> {
		@Override
		public void renderLayer(LivingEntityPatch<ShinobiNpcEntity.CustomEntity> entityPatch, ShinobiNpcEntity.CustomEntity npc, NpcModeArmorLayer originalLayer,
				MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poseMatrices, float yaw, float pitch, float partialTicks) {
			// Invisible NPCs and missing pose matrices draw no mode armor at all.
			if (entityPatch == null || npc == null || npc.func_82150_aj() || poseMatrices == null)
				return;

			for (ModeRenderSpec spec : NpcModeArmorLayer.activeSpecs(npc)) {
				EquipmentSlotType slot = spec.getArmorSlot();
				// A spec counts only when it names both an armor slot and a texture.
				if (slot == null || spec.getArmorTexture() == null)
					continue;

				ClientModel armorModel = getModeArmorModel(spec);
				if (armorModel == null)
					continue;

				// Each spec gets its own push and pop inside try/finally, so a failure while
				// drawing one piece cannot leave the stack unbalanced for the next piece or later
				// layers.
				matrixStack.func_227860_a_();
				try {
					// Boots are widened by 6% on X and Z with height unchanged. The scale sits
					// inside this spec's push, so it never carries into another slot.
					if (slot == EquipmentSlotType.FEET)
						matrixStack.func_227862_a_(1.06F, 1.0F, 1.06F);
					renderArmor(matrixStack, buffer, packedLight, false, armorModel, 1.0F, 1.0F, 1.0F, spec.getArmorTexture(), poseMatrices);
				} finally {
					matrixStack.func_227865_b_();
				}
			}
		}
	}

	private static final class NpcOutfitArmorPatchedLayer
			extends PatchedLayer<ShinobiNpcEntity.CustomEntity, LivingEntityPatch<ShinobiNpcEntity.CustomEntity>, ShinobiNpcRenderer.ModelShinobiNpc, NpcOutfitArmorLayer> {
		@Override
		public void renderLayer(LivingEntityPatch<ShinobiNpcEntity.CustomEntity> entityPatch, ShinobiNpcEntity.CustomEntity npc,
				NpcOutfitArmorLayer originalLayer, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
				OpenMatrix4f[] poseMatrices, float yaw, float pitch, float partialTicks) {
			// The entity patch is not needed here; outfit pieces render even when it is null.
			if (npc == null || npc.func_82150_aj() || poseMatrices == null)
				return;

			// Visibility state opened here is always closed in the finally below, even if a slot
			// throws.
			NpcOutfitPropVisibility.begin(npc);
			try {
				for (EquipmentSlotType slot : NpcOutfitArmorLayer.SLOTS) {
					ItemStack stack = NpcOutfitArmorLayer.outfitPiece(npc, slot);
					if (stack.func_190926_b())
						continue;
					// Non-empty outfit pieces must be ArmorItems; anything else fails this cast.
					ArmorItem armorItem = (ArmorItem) stack.func_77973_b();
					ClientModel armorModel = getArmorModel(npc, armorItem, stack, slot);
					if (armorModel == null)
						continue;

					matrixStack.func_227860_a_();
					try {
						renderArmorModelPass(npc, armorItem, stack, slot, armorModel, matrixStack, buffer, packedLight, poseMatrices);
					} finally {
						matrixStack.func_227865_b_();
					}
				}
			} finally {
				NpcOutfitPropVisibility.end();
			}
		}
	}

	private static final class ShinobiNpcHeldItemPatchedLayer
			extends PatchedItemInHandLayer<ShinobiNpcEntity.CustomEntity, LivingEntityPatch<ShinobiNpcEntity.CustomEntity>, ShinobiNpcRenderer.ModelShinobiNpc> {
		@Override
		public void renderLayer(LivingEntityPatch<ShinobiNpcEntity.CustomEntity> entityPatch, ShinobiNpcEntity.CustomEntity npc,
				LayerRenderer<ShinobiNpcEntity.CustomEntity, ShinobiNpcRenderer.ModelShinobiNpc> originalLayer, MatrixStack matrixStack,
				IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poseMatrices, float yaw, float pitch, float partialTicks) {
			// Only the Sasuke clan-mission held item layer is drawn, and only when it allows this NPC.
			if (originalLayer instanceof ShinobiNpcRenderer.SasukeClanMissionHeldItemLayer
					&& ((ShinobiNpcRenderer.SasukeClanMissionHeldItemLayer) (Object) originalLayer).shouldRenderEntity(npc))
				super.renderLayer(entityPatch, npc, originalLayer, matrixStack, buffer, packedLight, poseMatrices, yaw, pitch, partialTicks);
		}
	}

	private static void ensureRuntimePatchedCrowCloneRenderer(CrowCloneEntity clone) {
		if (clone == null || ClientEngine.instance == null || ClientEngine.instance.renderEngine == null)
			return;
		try {
			// The result is discarded; only the call ahead of the lookup matters. Any Throwable
			// from either call is swallowed, so the clone keeps rendering without the patched
			// layers.
			ClientEngine.instance.renderEngine.hasRendererFor(clone);
			applyPatchedCrowCloneLayers(ClientEngine.instance.renderEngine.getEntityRenderer(clone));
		} catch (Throwable ignored) {
		}
	}

	private static void ensureRuntimePatchedNpcRenderer(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null || ClientEngine.instance == null || ClientEngine.instance.renderEngine == null)
			return;
		try {
			// Providers are wrapped before the renderer is fetched, so the lookup below sees the
			// wrapped providers. Failures are swallowed as for crow clones.
			wrapNpcRendererProviders(getRuntimeEntityRendererProvider());
			ClientEngine.instance.renderEngine.hasRendererFor(npc);
			applyPatchedNpcLayers(ClientEngine.instance.renderEngine.getEntityRenderer(npc));
		} catch (Throwable ignored) {
		}
	}

	private static void applyPatchedCrowCloneLayers(PatchedEntityRenderer renderer) {
		// Only living renderers hold patched layers; any other renderer is left unchanged.
		if (!(renderer instanceof PatchedLivingEntityRenderer))
			return;

		PatchedLivingEntityRenderer livingRenderer = (PatchedLivingEntityRenderer) renderer;
		// Each patched layer is keyed by the class of the vanilla layer it replaces.
		livingRenderer.addPatchedLayer(CrowCloneRenderer.CrowCloneEquipmentArmorLayer.class, new CrowCloneEquippedArmorPatchedLayer());
		livingRenderer.addPatchedLayer(CrowCloneModeTextureLayer.class, new CrowCloneTexturePatchedLayer());
		livingRenderer.addPatchedLayer(CrowCloneModeArmorLayer.class, new CrowCloneModeArmorPatchedLayer());
	}

	/**
	 * Writes one white vertex with the caller's alpha (0 to 255), no overlay, and a normal of (0,
	 * 0, -1) passed through the normal matrix.
	 */
	private static void faceVertex(IVertexBuilder vertexBuilder, Matrix4f matrix, Matrix3f normal, float x, float y, float z, float u, float v, int packedLight,
			int alpha) {
		vertexBuilder.func_227888_a_(matrix, x, y, z).func_225586_a_(255, 255, 255, alpha).func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_)
				.func_227886_a_(packedLight).func_227887_a_(normal, 0.0F, 0.0F, -1.0F).func_181675_d();
	}

	private static final class KabutowariItemInHandPatchedLayer
			extends PatchedItemInHandLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>> {
		@Override
		public void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch, AbstractClientPlayerEntity player,
				LayerRenderer<AbstractClientPlayerEntity, net.minecraft.client.renderer.entity.model.PlayerModel<AbstractClientPlayerEntity>> originalLayer,
				MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poseMatrices, float yaw, float pitch, float partialTicks) {
			// Held items stay hidden while a Susanoo view suppresses them.
			if (SusanooPilotClientView.shouldSuppressPilotHeldItems(player)
					|| GroundedSusanooStageThreeView.shouldSuppressPlayerHeldItems(player))
				return;
			// Epic Fight draws the usual held items first. The Kabutowari off-hand axe is added
			// only when the patch reports the off hand as not valid, which is when that pass would
			// otherwise leave it out.
			super.renderLayer(entityPatch, player, originalLayer, matrixStack, buffer, packedLight, poseMatrices, yaw, pitch, partialTicks);
			if (player == null || entityPatch == null || entityPatch.isOffhandItemValid())
				return;

			ItemStack mainHand = player.func_184614_ca();
			ItemStack offHand = player.func_184592_cb();
			// All three must hold: main hand is the Kabutowari item and the off hand passes
			// isOffhandAxe.
			if (mainHand.func_190926_b() || mainHand.func_77973_b() != KabutowariItem.block || !KabutowariItem.isOffhandAxe(offHand))
				return;
			if (ClientEngine.instance == null || ClientEngine.instance.renderEngine == null)
				return;

			// Items without an Epic Fight item renderer are silently not drawn.
			RenderItemBase itemRenderer = ClientEngine.instance.renderEngine.getItemRenderer(offHand.func_77973_b());
			if (itemRenderer != null)
				itemRenderer.renderItemInHand(offHand, entityPatch, Hand.OFF_HAND, buffer, matrixStack, packedLight);
		}
	}

	private static final class HalloweenGunbaiKamaPatchedLayer
			extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>,
					HalloweenGunbaiKamaLayer> {
		/**
		 * Shared by every render call of this layer.
		 */
		private static final Vector3f DOWN = new Vector3f(0.0F, -1.0F, 0.0F);

		@Override
		public void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch, AbstractClientPlayerEntity player,
				HalloweenGunbaiKamaLayer originalLayer, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
				OpenMatrix4f[] poseMatrices, float yaw, float pitch, float partialTicks) {
			// Same Susanoo view guards as the ordinary held-item layer.
			if (entityPatch == null || player == null || !HalloweenGunbaiChain.isDual(player)
					|| SusanooPilotClientView.shouldSuppressPilotHeldItems(player)
					|| GroundedSusanooStageThreeView.shouldSuppressPlayerHeldItems(player)
					|| ClientEngine.instance == null || ClientEngine.instance.renderEngine == null)
				return;
			// Render the kama through Epic Fight's item renderer in the off hand.
			ItemStack kama = HalloweenGunbaiChain.kamaStack();
			// The kama stack comes from HalloweenGunbaiChain, not from the player's inventory.
			RenderItemBase itemRenderer = ClientEngine.instance.renderEngine.getItemRenderer(kama.func_77973_b());
			if (itemRenderer == null)
				return;
			// renderKama decides when the deferred draw runs. The callback draws into the same
			// matrix stack and buffer given to renderKama.
			HalloweenGunbaiChain.renderKama(player, matrixStack, buffer, packedLight, DOWN,
					() -> itemRenderer.renderItemInHand(kama, entityPatch, Hand.OFF_HAND, buffer, matrixStack, packedLight));
		}
	}

	private static final class CarriedScrollPatchedLayer
			extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>,
					VillageMissionCarriedScrollLayer> {
		@Override
		public void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch, AbstractClientPlayerEntity player,
				VillageMissionCarriedScrollLayer originalLayer, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
				OpenMatrix4f[] poseMatrices, float yaw, float pitch, float partialTicks) {
			// A null patch, a scroll that should not render, or a skipped first-person owner all
			// draw nothing.
			if (entityPatch == null || !VillageMissionCarriedScrollLayer.shouldRender(player) || shouldSkipFirstPersonOwner(player))
				return;
			ClientModel model = entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			// Without any matching torso joint the scroll is not drawn.
			Joint torso = findJointByNames(model, PLAYER_TORSO_JOINT_NAMES);
			if (torso == null)
				return;
			matrixStack.func_227860_a_();
			try {
				// The torso's animated transform puts the scroll on the animated chest, not the
				// vanilla model pose.
				applyEpicFightTransform(matrixStack, torso.getAnimatedTransform());
				VillageMissionCarriedScrollLayer.renderAtTorso(matrixStack, buffer, packedLight);
			} finally {
				matrixStack.func_227865_b_();
			}
		}
	}

	private static final class SoulHeldPatchedLayer
			extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>,
					SoulRemovalRenderer.SoulHeldPlayerLayer> {
		private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

		private SoulHeldPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace) {
			this.renderSpace = renderSpace;
		}

		@Override
		public void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayerEntity> patch, AbstractClientPlayerEntity player,
				SoulRemovalRenderer.SoulHeldPlayerLayer originalLayer, MatrixStack stack, IRenderTypeBuffer buffer, int light,
				OpenMatrix4f[] poses, float yaw, float pitch, float partialTicks) {
			// A null render space counts as not first person, so the owner check below still
			// applies to it.
			boolean firstPerson = this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON;
			// Spectators never render the soul. Only the non-first-person layer applies the owner
			// first-person skip.
			if (patch == null || player == null || player.func_175149_v()
					|| !firstPerson && shouldSkipFirstPersonOwner(player) || SoulRemovalRenderer.findActive(player) == null)
				return;
			ClientModel model = patch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			Joint leftHand = findHandAttachmentJoint(model, HandSide.LEFT);
			if (leftHand == null)
				return;

			// Place the soul at the left palm; rotation is left to SoulRemovalRenderer.
			OpenMatrix4f heldTransform = new OpenMatrix4f().translate(0.0F, 0.0F, -0.12F);
			// Combining the 0.12 offset with the hand's animated transform keeps the soul fixed
			// relative to the palm as the hand moves.
			heldTransform.mulFront(leftHand.getAnimatedTransform());
			stack.func_227860_a_();
			try {
				applyEpicFightTransform(stack, heldTransform);
				SoulRemovalRenderer.atAnimatedLeftHand(player, stack, buffer, partialTicks, firstPerson);
			} finally {
				stack.func_227865_b_();
			}
		}
	}

	private static final class RasenganHeldPatchedLayer
			extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>,
					UzumakiJutsuEntityRenderer.RasenganHeldPlayerLayer> {
		private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

		private RasenganHeldPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace) {
			// A null render space falls back to WORLD.
			this.renderSpace = renderSpace == null ? InfernoSwordFlameRenderer.RenderSpace.WORLD : renderSpace;
		}

		@Override
		public void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch, AbstractClientPlayerEntity player,
				UzumakiJutsuEntityRenderer.RasenganHeldPlayerLayer originalLayer, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
				OpenMatrix4f[] poseMatrices, float yaw, float pitch, float partialTicks) {
			// The first-person layer is skipped outside Epic Fight first person unless a rasenshuriken is held.
			if (renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON
					&& !isEpicFightFirstPersonActive()
					&& RasenshurikenController.findHeld(player) == null)
				return;
			// Only the WORLD layer hides itself for the first-person owner; the first-person layer
			// covers that view.
			if (player == null || entityPatch == null || player.func_175149_v()
					|| renderSpace == InfernoSwordFlameRenderer.RenderSpace.WORLD && shouldSkipFirstPersonOwner(player))
				return;
			RasenshurikenController wind = RasenshurikenController.findHeld(player);
			UzumakiJutsuEntities.RasenganEntity rasengan = UzumakiJutsuEntityRenderer.RasenganHeldRenderHandler.findHeldRasengan(player, partialTicks);
			// Nothing is drawn unless a rasengan or a rasenshuriken is held. When both are
			// present, the rasenshuriken wins below.
			if (rasengan == null && wind == null)
				return;
			ClientModel model = entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			Joint leftHand = findHandAttachmentJoint(model, HandSide.LEFT);
			if (leftHand == null)
				return;
			// Offset from the left hand joint for the Rasengan orb.
			OpenMatrix4f heldTransform = new OpenMatrix4f().translate(0.0F, 0.0F, -0.12F);
			heldTransform.mulFront(leftHand.getAnimatedTransform());
			matrixStack.func_227860_a_();
			try {
				boolean firstPerson = renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON;
				if (wind != null) {
					// Only the hand's translation is used here, so the rasenshuriken ignores the
					// hand's rotation. heldTransform is not used in this branch.
					Vec3f rotatedPalm = leftHand.getAnimatedTransform().toTranslationVector();
					// Translate to the palm position, slightly raised.
					matrixStack.func_227861_a_(rotatedPalm.x, rotatedPalm.y + 0.12F, rotatedPalm.z);
					if (firstPerson) {
						UzumakiRasenshurikenRenderer.renderAtEpicFirstPersonHand(wind, matrixStack, buffer, partialTicks);
					} else {
						UzumakiRasenshurikenRenderer.renderHeld(wind, matrixStack, buffer, partialTicks);
					}
				} else {
					applyEpicFightTransform(matrixStack, heldTransform);
					// First person draws the orb slightly larger, 0.86 against 0.84, and always
					// passes LOD 0 instead of the player's held LOD.
					float scaleMultiplier = firstPerson ? 0.86F : 0.84F;
					UzumakiJutsuEntityRenderer.RasenganRenderer.renderHeldOrb(rasengan, matrixStack, buffer,
							partialTicks, scaleMultiplier, firstPerson ? 0 : UzumakiJutsuEntityRenderer.RasenganHeldRenderHandler.getHeldLod(player));
				}
			} finally {
				// Popped in finally so the palm translation or hand transform never leaks into
				// later layers.
				matrixStack.func_227865_b_();
			}
		}
	}

}
