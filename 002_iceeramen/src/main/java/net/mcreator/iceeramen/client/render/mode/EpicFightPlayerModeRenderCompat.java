package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameFirstPersonBridge;
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameRenderer;
import net.mcreator.iceeramen.client.render.jutsu.ChidoriJutsuPoseClientState;
import net.mcreator.iceeramen.client.render.jutsu.DustJutsuPoseClientState;
import net.mcreator.iceeramen.client.render.jutsu.JutsuFirstPersonRenderBridge;
import net.mcreator.iceeramen.client.render.jutsu.SaiScrollPoseClientState;
import net.mcreator.iceeramen.client.render.jutsu.SoulRemovalPoseClientState;
import net.mcreator.iceeramen.entity.CrowCloneEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.CrowCloneRenderer;
import net.mcreator.iceeramen.systems.jutsu.OuterPathEntities;
import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuEntities;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.entity.EntityType;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ArmorItem;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.client.forgeevent.PatchedRenderersEvent;
import yesman.epicfight.api.client.forgeevent.UpdatePlayerMotionEvent;
import yesman.epicfight.api.client.model.ClientModel;
import yesman.epicfight.api.client.model.ClientModels;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;
import yesman.epicfight.gameasset.Models;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

@OnlyIn(Dist.CLIENT)
public final class EpicFightPlayerModeRenderCompat {
	/**
	 * A scale of 1.0 leaves the pose unchanged, but each draw still pushes and pops around it, so
	 * changing this value affects only that draw.
	 */
	private static final float MODE_TEXTURE_POSE_SCALE = 1.0F;
	private static final float ROCK_ARMOR_SHELL_INFLATE = 0.18F;
	private static final float ICEE_FEET_LEG_VISUAL_XZ_SCALE = 1.06F;
	private static final float RASENGAN_HAND_FORWARD_OFFSET = -0.12F;
	private static final float CHIDORI_HAND_FORWARD_OFFSET = -0.12F;
	private static final String RIGHT_TOOL_JOINT = "Tool_R";
	private static final String LEFT_TOOL_JOINT = "Tool_L";
	private static final String RIGHT_HAND_JOINT = "Hand_R";
	private static final String LEFT_HAND_JOINT = "Hand_L";
	private static final String[] PLAYER_TORSO_JOINT_NAMES = new String[]{"Chest", "Torso", "Body"};
	private static final String[] HEAD_JOINT_NAMES = new String[]{"Head", "head", "BipedHead"};
	private static final String[] SUSANOO_BODY_JOINT_NAMES = new String[]{"Chest", "Torso", "Body"};
	private static final String[] SUSANOO_RIGHT_ARM_JOINT_NAMES = new String[]{"Arm_R", "Shoulder_R", "RightArm"};
	private static final String[] SUSANOO_LEFT_ARM_JOINT_NAMES = new String[]{"Arm_L", "Shoulder_L", "LeftArm"};
	private static final String[] RIGHT_LEG_JOINT_NAMES = new String[]{"Leg_R", "Thigh_R", "RightLeg"};
	private static final String[] LEFT_LEG_JOINT_NAMES = new String[]{"Leg_L", "Thigh_L", "LeftLeg"};
	private static final int PLAYER_LAYER_ROOT_JOINT_ID = 7;
	private static final double PLAYER_LAYER_VERTICAL_CORRECTION = 0.75D;
	static final double EPIC_CROUCH_LAYER_COMPENSATION = -0.15D;
	/**
	 * The left and right bounds are symmetric about zero, so the face quad is 0.444 wide and 0.155
	 * tall (0.316 - 0.161).
	 */
	private static final float DOJUTSU_FACE_LEFT = -0.222F;
	private static final float DOJUTSU_FACE_RIGHT = 0.222F;
	private static final float DOJUTSU_FACE_TOP = 0.316F;
	private static final float DOJUTSU_FACE_BOTTOM = 0.161F;
	private static final float DOJUTSU_FACE_Z = -0.265F;
	private static final float DOJUTSU_U0 = 0.13203125F;
	private static final float DOJUTSU_U1 = 0.24296875F;
	private static final float DOJUTSU_V0 = 0.1684375F;
	private static final float DOJUTSU_V1 = 0.20703125F;
	/**
	 * Each axis spans 0.502: 0.251 - (-0.251) horizontally and 0.501 - (-0.001) vertically.
	 */
	private static final float PROJECTED_FACE_LEFT = -0.251F;
	private static final float PROJECTED_FACE_RIGHT = 0.251F;
	private static final float PROJECTED_FACE_TOP = 0.501F;
	private static final float PROJECTED_FACE_BOTTOM = -0.001F;
	private static final ResourceLocation ROCK_ARMOR_TEXTURE = new ResourceLocation("iceeramen:textures/entities/stonearmor.png");
	/**
	 * Armor models are cached by string key, so two requests that build the same key share one
	 * model.
	 */
	private static final Map<String, ClientModel> ARMOR_MODEL_CACHE = new HashMap<>();
	private static int modeArmorModelGeneration = -1;
	private static final Map<String, ArmorItem> TAILED_BEAST_CLOAK_BAKE_KEYS = new HashMap<>();
	private static final Map<EquipmentSlotType, ClientModel> TSUCHIGUMO_CREATION_BODY_MODELS = new HashMap<>();
	private static final Map<EquipmentSlotType, ArmorItem> TSUCHIGUMO_CREATION_BAKE_KEYS = new HashMap<>();
	/**
	 * These sets compare by identity, so each supplier instance is wrapped only once, even if
	 * another supplier reports itself as equal.
	 */
	private static final Set<Supplier<PatchedEntityRenderer>> WRAPPED_PLAYER_RENDERER_PROVIDERS = Collections.newSetFromMap(new IdentityHashMap<>());
	private static final Set<Supplier<PatchedEntityRenderer>> WRAPPED_NPC_RENDERER_PROVIDERS = Collections.newSetFromMap(new IdentityHashMap<>());
	private static final EquipmentSlotType[] ARMOR_SLOTS = new EquipmentSlotType[]{EquipmentSlotType.HEAD, EquipmentSlotType.CHEST, EquipmentSlotType.LEGS, EquipmentSlotType.FEET};
	private static ClientModel rockArmorHeadModel;
	private static ClientModel rockArmorChestModel;
	private static ClientModel rockArmorLegModel;
	private static ClientModel tailedBeastCloakInnerHeadModel;
	private static ClientModel tailedBeastCloakInnerChestModel;
	private static ClientModel tailedBeastCloakInnerLegModel;
	private static ClientModel tailedBeastCloakOuterHeadModel;
	private static ClientModel tailedBeastCloakOuterChestModel;
	private static ClientModel tailedBeastCloakOuterLegModel;
	private static Field addEntityRendererProviderField;
	private static Field renderEngineProviderField;
	private static Class<?> basicAttackAnimatorType;
	private static Field basicAttackBaseLayerField;
	private static Class<?> basicAttackLayerType;
	private static Field basicAttackAnimationPlayerField;
	private static Class<?> basicAttackPlayerType;
	private static Method basicAttackGetAnimationMethod;
	private static Method getPlayerPatchMethod;
	private static Method isBattleModeMethod;
	private static boolean firstPersonPlayerLayersInstalled;
	private static boolean registered;

	/**
	 * The class is static-only and is never instantiated.
	 */
	private EpicFightPlayerModeRenderCompat() {
	}

	public static void registerModBus() {
		// Repeated calls do nothing, so the resolvers and bus listeners are registered at most
		// once.
		if (registered) {
			return;
		}

		registered = true;
		// Both bridges answer first-person queries through the same Epic Fight check, so the flame
		// and jutsu renderers always agree.
		InfernoSwordFlameFirstPersonBridge.registerResolver(new InfernoSwordFlameFirstPersonBridge.Resolver() {
			@Override
			public boolean isEpicFirstPersonActive() {
				return isEpicFightFirstPersonActive();
			}
		});
		JutsuFirstPersonRenderBridge.registerResolver(new JutsuFirstPersonRenderBridge.Resolver() {
			@Override
			public boolean isPatchedFirstPersonActive() {
				return isEpicFightFirstPersonActive();
			}
		});
		// Registering the class subscribes its static @SubscribeEvent methods to the mod bus.
		FMLJavaModLoadingContext.get().getModEventBus().register(EpicFightPlayerModeRenderCompat.class);
		MinecraftForge.EVENT_BUS.register(EpicFightForgeEvents.class);
	}

	@SubscribeEvent
	public static void onPatchedRendererProviders(PatchedRenderersEvent.Add event) {
		Map<EntityType<?>, Supplier<PatchedEntityRenderer>> providers = getAddEntityRendererProvider(event);

		// The providers are wrapped at the Add stage, before any patched renderer is built from
		// them.
		wrapPlayerRendererProvider(providers);
		wrapNpcRendererProviders(providers);
	}

	@SubscribeEvent
	public static void onPatchedRenderers(PatchedRenderersEvent.Modify event) {
		applyPatchedPlayerLayers(event.get(EntityType.field_200729_aH), InfernoSwordFlameRenderer.RenderSpace.WORLD);
		applyPatchedCrowCloneLayers(event.get(UchihaJutsuEntities.CROW_CLONE));
		applyPatchedNpcLayers(event.get(OuterPathEntities.PAIN));

		// Every shinobi NPC type receives the same layers as the PAIN type.
		for (EntityType<ShinobiNpcEntity.CustomEntity> type : ShinobiNpcEntity.entityTypes()) {
			applyPatchedNpcLayers(event.get(type));
		}

		// First-person player layers are installed only after all third-person renderers have
		// their layers.
		applyRuntimeFirstPersonPlayerLayers();
	}

	// Switches the composite motion to the aim pose while a jutsu pose asks for the bow-aim stance.
	private static void onUpdatePlayerCompositeMotion(UpdatePlayerMotionEvent.CompositeLayer event) {
		// Patches that are not client players are ignored.
		if (event == null || event.getPlayerPatch() == null || !(event.getPlayerPatch().getOriginal() instanceof AbstractClientPlayerEntity)) {
			return;
		}

		AbstractClientPlayerEntity player = (AbstractClientPlayerEntity) event.getPlayerPatch().getOriginal();
		// In the first four pose states, AIM always wins, and the soul removal check is never
		// reached.
		if (DustJutsuPoseClientState.shouldUseBowAimPose(player)
				|| ChidoriJutsuPoseClientState.shouldUseBowAimPose(player)
				|| SaiScrollPoseClientState.shouldUseBowAimPose(player)
				|| SusanooWeaponClientState.shouldUseBowAimPose(player)) {
			event.getPlayerPatch().currentCompositeMotion = LivingMotions.AIM;
		} else if (SoulRemovalPoseClientState.shouldUseBowAimPose(player)
				&& event.getPlayerPatch().getEntityState() != null
				&& !event.getPlayerPatch().getEntityState().attacking()) {
			event.getPlayerPatch().currentCompositeMotion = LivingMotions.AIM;
		}
	}

	/**
	 * This layer replaces the mode texture layer on patched players. It draws the default eyes,
	 * the dojutsu face overlays, the rock armor shell, and tinted full-body textures.
	 */
	private static final class PlayerTexturePatchedLayer extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>, IceePlayerModeTextureLayer> {
		@Override
		public void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch, AbstractClientPlayerEntity player, IceePlayerModeTextureLayer originalLayer,
				MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poseMatrices, float yaw, float pitch, float partialTicks) {
			ClientModel model = (ClientModel) entityPatch.getEntityModel((Models)ClientModels.LOGICAL_CLIENT);
			if (model == null || poseMatrices == null) {
				return;
			}

			// The default eyes are drawn before any mode spec, so each mode texture is added after
			// them.
			if (DefaultPlayerEyeRenderer.shouldRenderPlayer(player)) {
				renderDefaultPlayerEyes(model, player, matrixStack, buffer, packedLight);
			}

			List<ModeRenderSpec> specs = IceePlayerModeRenderRegistry.getActiveSpecs(player, ModeRenderSpec.RenderKind.PLAYER_TEXTURE);
			// This is checked across the whole list, so while any rock armor spec is active, face
			// overlays are skipped whatever their order.
			boolean rockArmorActive = hasActiveRockArmorSpec(specs);
			for (ModeRenderSpec spec : specs) {
				if (IceePlayerModeRenderRegistry.isTenseiganChakraEye(spec)
						|| IceePlayerModeTextureLayer.shouldSkipFirstPersonOwnerTexture(spec, player)) {
					continue;
				}

				boolean rockArmor = IceePlayerModeTextureLayer.isRockArmorTexture(spec);
				float durabilityRatio = IceePlayerModeTextureLayer.rockArmorDurabilityRatio(spec, player);
				// Rock armor is always opaque. The durability ratio is still computed for it, but
				// only textureAlpha uses it.
				float alpha = rockArmor ? 1.0F : IceePlayerModeTextureLayer.textureAlpha(spec, player, partialTicks, durabilityRatio);
				boolean tenseiganFace = IceePlayerModeRenderRegistry.isTenseiganChakraFace(spec);
				if (tenseiganFace) {
					// The Tenseigan face ignores the usual alpha and uses the chakra intensity
					// instead.
					alpha = TenseiganChakraVisualState.intensity(player, partialTicks);
				}

				float pulse = IceePlayerModeTextureLayer.texturePulse(spec, player, partialTicks);
				boolean dojutsuTexture = !rockArmor && spec.isPlayerFaceTexture();
				if (dojutsuTexture) {
					if (rockArmorActive) {
						continue;
					}
					// The Tenseigan face uses a fixed packed light value instead of the entity's
					// packedLight.
					renderDojutsuFaceOverlay(model, player, spec, matrixStack, buffer, tenseiganFace ? 15728880 : packedLight, alpha);
					continue;
				}
				if (rockArmor) {
					renderRockArmorShell(matrixStack, buffer, packedLight, poseMatrices, pulse);
					continue;
				}

				IVertexBuilder vertexBuilder = getPlayerTextureVertexBuilder(buffer, spec);
				// The push comes before the scale so the scale cannot carry over to later specs.
				matrixStack.func_227860_a_();
				matrixStack.func_227862_a_(MODE_TEXTURE_POSE_SCALE, MODE_TEXTURE_POSE_SCALE, MODE_TEXTURE_POSE_SCALE);
				try {
					// The pulse tints red and green. For example, a pulse of 0.5 gives red 1.04,
					// green 1.025, and blue 1.0.
					model.drawAnimatedModel(matrixStack, vertexBuilder, packedLight, 1.0F + pulse * 0.08F, 1.0F + pulse * 0.05F, 1.0F, alpha,
							LivingRenderer.func_229117_c_(player, 0.0F), poseMatrices);
				} finally {
					// The pop runs in finally so the stack stays balanced even if the draw throws.
					matrixStack.func_227865_b_();
				}
			}
		}
	}

	/**
	 * Eyes are drawn in head-local space. If no head joint matches any candidate name, nothing is
	 * drawn.
	 */
	private static void renderDefaultPlayerEyes(ClientModel model, AbstractClientPlayerEntity player, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight) {
		Joint headJoint = findJointByNames(model, HEAD_JOINT_NAMES);
		if (headJoint == null) {
			return;
		}

		matrixStack.func_227860_a_();
		try {
			// The animated head transform is applied first, so the eye renderer can work in
			// head-local coordinates.
			applyEpicFightTransform(matrixStack, headJoint.getAnimatedTransform());
			DefaultPlayerEyeRenderer.renderEpicHeadLocal(matrixStack, buffer, packedLight, player);
		} finally {
			matrixStack.func_227865_b_();
		}
	}

	/**
	 * This is the clone counterpart of the player layer. Its mode specs come from the owner, not
	 * the clone.
	 */
	private static final class CrowCloneTexturePatchedLayer extends PatchedLayer<CrowCloneEntity, LivingEntityPatch<CrowCloneEntity>, PlayerModel<CrowCloneEntity>, CrowCloneModeTextureLayer> {
		@Override
		public void renderLayer(LivingEntityPatch<CrowCloneEntity> entityPatch, CrowCloneEntity clone, CrowCloneModeTextureLayer originalLayer,
				MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poseMatrices, float yaw, float pitch, float partialTicks) {
			if (entityPatch == null || clone == null || clone.func_82150_aj() || poseMatrices == null) {
				return;
			}

			// Without a resolved owner, nothing is drawn, including the eyes.
			AbstractClientPlayerEntity owner = CrowCloneVisualResolver.getOwner(clone);
			if (owner == null) {
				return;
			}

			ClientModel model = (ClientModel) entityPatch.getEntityModel((Models) ClientModels.LOGICAL_CLIENT);
			if (model == null) {
				return;
			}

			// The eyes are drawn even when the owner's mode layers are suppressed below.
			if (DefaultPlayerEyeRenderer.shouldRenderCloneOwner(owner)) {
				renderDefaultCloneEyes(model, clone, owner, matrixStack, buffer, packedLight);
			}

			if (!CrowCloneVisualResolver.shouldRenderOwnerModeLayers(clone)) {
				return;
			}

			List<ModeRenderSpec> specs = IceePlayerModeRenderRegistry.getActiveSpecs(owner, ModeRenderSpec.RenderKind.PLAYER_TEXTURE);
			for (ModeRenderSpec spec : specs) {
				if (IceePlayerModeRenderRegistry.isTenseiganChakraEye(spec)) {
					continue;
				}

				// Unlike the player path, face overlays here do not depend on rock armor being
				// active. Apart from the Tenseigan face, their alpha is 1.0.
				if (spec.isPlayerFaceTexture()) {
					boolean tenseigan = IceePlayerModeRenderRegistry.isTenseiganChakraFace(spec);
					renderDojutsuFaceOverlay(model, owner, spec, matrixStack, buffer, tenseigan ? 15728880 : packedLight,
							tenseigan ? TenseiganChakraVisualState.intensity(owner, partialTicks) : 1.0F);
					continue;
				}

				// Alpha and pulse are computed before the rock armor check. The shell uses only
				// the pulse.
				float durabilityRatio = IceePlayerModeTextureLayer.rockArmorDurabilityRatio(spec, owner);
				float alpha = IceePlayerModeTextureLayer.textureAlpha(spec, owner, partialTicks, durabilityRatio);
				float pulse = IceePlayerModeTextureLayer.texturePulse(spec, owner, partialTicks);

				if (IceePlayerModeTextureLayer.isRockArmorTexture(spec)) {
					renderRockArmorShell(matrixStack, buffer, packedLight, poseMatrices, pulse);
					continue;
				}

				IVertexBuilder vertexBuilder = getPlayerTextureVertexBuilder(buffer, spec);
				matrixStack.func_227860_a_();
				try {
					matrixStack.func_227862_a_(MODE_TEXTURE_POSE_SCALE, MODE_TEXTURE_POSE_SCALE, MODE_TEXTURE_POSE_SCALE);
					model.drawAnimatedModel(matrixStack, vertexBuilder, packedLight, 1.0F + pulse * 0.08F, 1.0F + pulse * 0.05F, 1.0F, alpha,
							LivingRenderer.func_229117_c_(clone, 0.0F), poseMatrices);
				} finally {
					matrixStack.func_227865_b_();
				}
			}
		}
	}

	/**
	 * This is like renderDefaultPlayerEyes, but the eye renderer receives both the clone and its
	 * owner.
	 */
	private static void renderDefaultCloneEyes(ClientModel model, CrowCloneEntity clone, AbstractClientPlayerEntity owner, MatrixStack matrixStack,
			IRenderTypeBuffer buffer, int packedLight) {
		Joint headJoint = findJointByNames(model, HEAD_JOINT_NAMES);
		if (headJoint == null) {
			return;
		}

		matrixStack.func_227860_a_();
		try {
			applyEpicFightTransform(matrixStack, headJoint.getAnimatedTransform());
			DefaultPlayerEyeRenderer.renderEpicHeadLocal(matrixStack, buffer, packedLight, clone, owner);
		} finally {
			matrixStack.func_227865_b_();
		}
	}

	/**
	 * This draws the clone's equipped armor through Epic Fight armor models, driven by the clone's
	 * pose matrices.
	 */
	private static final class CrowCloneEquippedArmorPatchedLayer
			extends PatchedLayer<CrowCloneEntity, LivingEntityPatch<CrowCloneEntity>, PlayerModel<CrowCloneEntity>, CrowCloneRenderer.CrowCloneEquipmentArmorLayer> {
		@Override
		public void renderLayer(LivingEntityPatch<CrowCloneEntity> entityPatch, CrowCloneEntity clone, CrowCloneRenderer.CrowCloneEquipmentArmorLayer originalLayer,
				MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poseMatrices, float yaw, float pitch, float partialTicks) {
			if (clone == null || clone.func_82150_aj() || poseMatrices == null) {
				return;
			}

			// Slots are processed in the fixed order head, chest, legs, feet.
			for (EquipmentSlotType slot : ARMOR_SLOTS) {
				ItemStack stack = clone.func_184582_a(slot);
				Item item = stack.func_77973_b();
				// Stacks whose item is not an ArmorItem are skipped.
				if (!(item instanceof ArmorItem)) {
					continue;
				}

				ArmorItem armorItem = (ArmorItem) item;
				// Armor is drawn only when the item's own slot matches the slot it occupies.
				if (armorItem.func_185083_B_() != slot) {
					continue;
				}

				// If no armor model can be obtained, that slot is skipped and the rest still
				// render.
				ClientModel armorModel = EpicFightPlayerModeRenderCompat.getArmorModel(clone, armorItem, stack, slot);
				if (armorModel == null) {
					continue;
				}

				// Each slot gets its own push/pop, so one armor pass cannot shift the next.
				matrixStack.func_227860_a_();
				try {
					EpicFightPlayerModeRenderCompat.renderArmorModelPass(clone, armorItem, stack, slot, armorModel, matrixStack, buffer, packedLight, poseMatrices);
				} finally {
					matrixStack.func_227865_b_();
				}
			}
		}
	}

}
