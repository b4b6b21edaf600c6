package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;
import java.util.HashMap;
import java.util.Map;
import net.mcreator.iceeramen.client.render.armor.GeoArmorClientModel;
import net.mcreator.iceeramen.client.render.armor.model.GeoArmorBipedModel;
import net.mcreator.iceeramen.client.render.armor.model.RemadeArmorModels;
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameRenderer;
import net.mcreator.iceeramen.client.render.tsukuyomi.TsukuyomiPinnedPlayerRenderPolicy;
import net.mcreator.iceeramen.systems.progression.TenseiganAppearanceSettings;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.layers.BipedArmorLayer;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.LivingEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ArmorItem;
import net.minecraft.item.IDyeableArmorItem;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.HandSide;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.ForgeHooksClient;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.client.model.ClientModel;
import yesman.epicfight.api.client.model.ClientModels;
import yesman.epicfight.api.client.model.CustomModelBakery;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.EpicFightRenderTypes;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.client.renderer.patched.layer.WearableItemLayer;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;

@OnlyIn(Dist.CLIENT)
public final class EpicFightPlayerModeRenderCompat {
	/**
	 * Holds both equipped-armor keys ("registry#slot") and mode keys prefixed "mode#". Null models
	 * are never stored.
	 */
	private static final Map<String, ClientModel> ARMOR_MODEL_CACHE = new HashMap<>();
	/**
	 * Starts at -1, so the first lookup purges mode entries unless modelGeneration() itself
	 * returns -1.
	 */
	private static int modeArmorModelGeneration = -1;
	private static final EquipmentSlotType[] ARMOR_SLOTS = new EquipmentSlotType[]{EquipmentSlotType.HEAD, EquipmentSlotType.CHEST, EquipmentSlotType.LEGS, EquipmentSlotType.FEET};

	private static final class TenseiganTruthSeekingOrbPatchedLayer
			extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>, TenseiganTruthSeekingOrbLayer> {
		private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

		private TenseiganTruthSeekingOrbPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace) {
			// A null render space falls back to WORLD.
			this.renderSpace = renderSpace == null ? InfernoSwordFlameRenderer.RenderSpace.WORLD : renderSpace;
		}

		@Override
		public void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayerEntity> entitypatch, AbstractClientPlayerEntity player, TenseiganTruthSeekingOrbLayer originalLayer, MatrixStack poseStack, IRenderTypeBuffer buffer, int light, OpenMatrix4f[] poses, float bob, float yRot, float partialTicks) {
			// The orb is never drawn in FIRST_PERSON space.
			if (this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON || player == null || entitypatch == null || poses == null) {
				return;
			}
			// In WORLD space the local owner is skipped while the camera is first person, unless a
			// HUD preview or full-model render is active.
			if (this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.WORLD && EpicFightPlayerModeRenderCompat.shouldSkipFirstPersonOwner(player)) {
				return;
			}
			if (!TenseiganTruthSeekingOrbRenderer.shouldRender(player)) {
				return;
			}
			ClientModel model = (ClientModel) (Object) entitypatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			// Push and pop are paired in finally, so an exception while rendering cannot leave the
			// pose stack unbalanced.
			poseStack.func_227860_a_();
			try {
				poseStack.func_227861_a_(0.0D, EpicFightPlayerModeRenderCompat.epicCrouchLayerCompensation(player.func_225608_bj_()), 0.0D);
				EpicFightPlayerModeRenderCompat.applyPlayerVanillaLayerRoot(poseStack, model);
				TenseiganTruthSeekingOrbRenderer.renderAtPlayerRoot(poseStack, buffer, player, partialTicks, light);
			} finally {
				poseStack.func_227865_b_();
			}
		}
	}

	private static final class PlayerEquippedArmorPatchedLayer
			extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>, BipedArmorLayer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>>> {
		private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

		private PlayerEquippedArmorPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace) {
			this.renderSpace = renderSpace;
		}

		@Override
		public void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayerEntity> entitypatch, AbstractClientPlayerEntity player, BipedArmorLayer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>> originalLayer, MatrixStack poseStack, IRenderTypeBuffer buffer, int light, OpenMatrix4f[] poses, float bob, float yRot, float partialTicks) {
			// && binds tighter than ||, so this returns when the player is invisible, when poses
			// is null, or when the chakra visual is active while cosmetics are hidden and the
			// player is not pinned.
			if (player.func_82150_aj() || poses == null || TenseiganChakraVisualState.shouldRender(player)
					&& !TenseiganAppearanceSettings.showCosmetics(player)
					&& !TsukuyomiPinnedPlayerRenderPolicy.isPinnedPlayer(player)) {
				return;
			}

			for (EquipmentSlotType slot : EpicFightPlayerModeRenderCompat.ARMOR_SLOTS) {
				// In first person the helmet is skipped unless the player is pinned.
				if (this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON
						&& slot == EquipmentSlotType.HEAD
						&& !TsukuyomiPinnedPlayerRenderPolicy.isPinnedPlayer(player)) {
					continue;
				}
				ItemStack stack = player.func_184582_a(slot);
				Item item = stack.func_77973_b();
				if (!(item instanceof ArmorItem)) {
					continue;
				}
				ArmorItem armorItem = (ArmorItem) item;
				// Armor worn in a slot other than its own is not drawn.
				if (armorItem.func_185083_B_() != slot) {
					continue;
				}

				ClientModel armorModel = EpicFightPlayerModeRenderCompat.getArmorModel(player, armorItem, stack, slot);
				if (armorModel == null) {
					continue;
				}
				poseStack.func_227860_a_();
				try {
				// The first-person flag only matters for GeoArmorClientModel models, and is false
				// for pinned players.
				EpicFightPlayerModeRenderCompat.renderArmorStack(player, armorItem, stack, slot, armorModel, poseStack, buffer, light, poses, this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON
						&& !TsukuyomiPinnedPlayerRenderPolicy.isPinnedPlayer(player));
				} finally {
					poseStack.func_227865_b_();
				}
			}
		}
	}

	/**
	 * Geo armor draws itself with the base texture, no transparency and white tint. Everything
	 * else goes through the vanilla-style pass.
	 */
	private static void renderArmorStack(AbstractClientPlayerEntity player, ArmorItem armorItem, ItemStack stack, EquipmentSlotType slot, ClientModel armorModel, MatrixStack poseStack, IRenderTypeBuffer buffer, int light, OpenMatrix4f[] poses, boolean firstPerson) {
		if (armorModel instanceof GeoArmorClientModel) {
			IVertexBuilder builder = EpicFightRenderTypes.getArmorVertexBuilder(buffer, EpicFightRenderTypes.animatedArmor(getArmorTexture(armorItem, stack, player, slot, null), false), stack.func_77962_s());
			((GeoArmorClientModel) armorModel).drawArmor(poseStack, builder, light, 1.0F, 1.0F, 1.0F, 1.0F, OverlayTexture.field_229196_a_, poses, firstPerson);
			return;
		}
		renderArmorModelPass(player, armorItem, stack, slot, armorModel, poseStack, buffer, light, poses);
	}

	private static void renderModeArmorStack(AbstractClientPlayerEntity player, ModeRenderSpec spec, EquipmentSlotType slot, ClientModel armorModel, MatrixStack poseStack, IRenderTypeBuffer buffer, int light, OpenMatrix4f[] poses, float partialTicks) {
		// Mode feet armor is widened 6% on X and Z, with the push undone in finally only for FEET.
		if (slot == EquipmentSlotType.FEET) {
			poseStack.func_227860_a_();
			poseStack.func_227862_a_(1.06F, 1.0F, 1.06F);
		}
		try {
			// Non-chakra specs always render at the given light and full alpha.
			boolean chakraArmor = IceePlayerModeRenderRegistry.isTenseiganChakraArmor(spec);
			float intensity = chakraArmor ? TenseiganChakraVisualState.intensity(player, partialTicks) : 1.0F;
			if (!chakraArmor) {
				renderArmor(poseStack, buffer, light, false, armorModel, 1.0F, 1.0F, 1.0F, spec.getArmorTexture(), poses);
			} else if (intensity >= 0.999F) {
				renderArmor(poseStack, buffer, 15728880, false, armorModel, 1.0F, 1.0F, 1.0F, spec.getArmorTexture(), poses);
			} else {
				// Below that threshold the fade render type draws with intensity as alpha, still
				// at full-bright light.
				IVertexBuilder builder = buffer.getBuffer(TenseiganFadeRenderTypes.get(spec.getArmorTexture()));
				EpicFightFastSkinning.draw(armorModel, poseStack, builder, 15728880, 1.0F, 1.0F, 1.0F, intensity, OverlayTexture.field_229196_a_, poses);
			}
		} finally {
			if (slot == EquipmentSlotType.FEET) {
				poseStack.func_227865_b_();
			}
		}
	}

	private static void renderArmorModelPass(LivingEntity player, ArmorItem armorItem, ItemStack stack, EquipmentSlotType slot, ClientModel armorModel, MatrixStack poseStack, IRenderTypeBuffer buffer, int light, OpenMatrix4f[] poses) {
		boolean expandLegVisual = shouldExpandLegVisual(armorItem, slot);
		if (expandLegVisual) {
			poseStack.func_227860_a_();
			poseStack.func_227862_a_(1.06F, 1.0F, 1.06F);
		}
		try {
			if (armorItem instanceof IDyeableArmorItem) {
				int color = ((IDyeableArmorItem) armorItem).func_200886_f(stack);
				// Unpacks 0xRRGGBB. For example, 0xA06540 gives r = 160/255 ≈ 0.63, g = 101/255 ≈
				// 0.40 and b = 64/255 ≈ 0.25.
				float rf = (float) (color >> 16 & 255) / 255.0F;
				float gf = (float) (color >> 8 & 255) / 255.0F;
				float bf = (float) (color & 255) / 255.0F;
				// Dyeable armor draws twice: the tinted base, then the untinted "overlay" texture
				// on top.
				renderArmor(poseStack, buffer, light, stack.func_77962_s(), armorModel, rf, gf, bf, getArmorTexture(armorItem, stack, player, slot, null), poses);
				renderArmor(poseStack, buffer, light, stack.func_77962_s(), armorModel, 1.0F, 1.0F, 1.0F, getArmorTexture(armorItem, stack, player, slot, "overlay"), poses);
			} else {
				renderArmor(poseStack, buffer, light, stack.func_77962_s(), armorModel, 1.0F, 1.0F, 1.0F, getArmorTexture(armorItem, stack, player, slot, null), poses);
			}
		} finally {
			if (expandLegVisual) {
				poseStack.func_227865_b_();
			}
		}
	}

	/**
	 * The boolean is forwarded as getArmorVertexBuilder's third argument. Callers pass the stack's
	 * func_77962_s() or false.
	 */
	private static void renderArmor(MatrixStack poseStack, IRenderTypeBuffer buffer, int light, boolean leather, ClientModel armorModel, float r, float g, float b, ResourceLocation texture, OpenMatrix4f[] poses) {
		IVertexBuilder builder = EpicFightRenderTypes.getArmorVertexBuilder(buffer, EpicFightRenderTypes.animatedArmor(texture, armorModel.getProperties().isTransparent()), leather);
		EpicFightFastSkinning.draw(armorModel, poseStack, builder, light, r, g, b, 1.0F, OverlayTexture.field_229196_a_, poses);
	}

	private static ClientModel getModeArmorModel(ModeRenderSpec spec) {
		EquipmentSlotType slot = spec.getArmorSlot();
		if (slot == null) {
			return null;
		}
		int generation = ModeRenderOptimizations.modelGeneration();
		if (EpicFightPlayerModeRenderCompat.modeArmorModelGeneration != generation) {
			// A generation change clears only the "mode#" entries. Equipped-armor entries share
			// this map and survive.
			EpicFightPlayerModeRenderCompat.ARMOR_MODEL_CACHE.keySet().removeIf(key -> key.startsWith("mode#"));
			EpicFightPlayerModeRenderCompat.modeArmorModelGeneration = generation;
		}
		// Specs with the same priority, slot and texture share one baked model.
		String cacheKey = "mode#" + spec.getPriority() + "#" + slot.func_188450_d() + "#" + spec.getArmorTexture();
		ClientModel cached = EpicFightPlayerModeRenderCompat.ARMOR_MODEL_CACHE.get(cacheKey);
		if (cached != null) {
			return cached;
		}
		BipedModel armorModel = spec.createArmorModel();
		// Only FEET models are rebuilt. Other slots are baked as returned by the spec.
		if (armorModel != null && slot == EquipmentSlotType.FEET) {
			armorModel = sanitizeModeFeetModel(armorModel);
		}
		// A null bake result is not cached, so the next call bakes again.
		ClientModel epicFightModel = armorModel == null
				? WearableItemLayer.getDefaultArmorModel(slot)
				: CustomModelBakery.bakeBipedCustomArmorModel(armorModel, getRockArmorBakeKey(),
						slot == EquipmentSlotType.FEET ? EquipmentSlotType.LEGS : slot, false);
		if (epicFightModel != null) {
			EpicFightPlayerModeRenderCompat.ARMOR_MODEL_CACHE.put(cacheKey, epicFightModel);
		}
		return epicFightModel;
	}

	private static ClientModel getArmorModel(LivingEntity player, ArmorItem armorItem, ItemStack stack, EquipmentSlotType slot) {
		String cacheKey = getArmorModelCacheKey(armorItem, slot);
		ClientModel cached = EpicFightPlayerModeRenderCompat.ARMOR_MODEL_CACHE.get(cacheKey);
		if (cached != null) {
			return cached;
		}

		BipedModel defaultModel = createDefaultArmorModel(slot);
		BipedModel armorModel = ForgeHooksClient.getArmorModel(player, stack, slot, defaultModel);
		ClientModel epicFightModel = null;
		// Forge handing back the same default instance means no custom model, which falls through
		// to the default armor model.
		if (armorModel != null && armorModel != defaultModel) {
			armorModel = sanitizeArmorModelForBake(armorItem, slot, armorModel);
			epicFightModel = CustomModelBakery.bakeBipedCustomArmorModel(armorModel, armorItem, getBakeSlot(armorItem, slot), false);
		}
		if (epicFightModel == null) {
			epicFightModel = WearableItemLayer.getDefaultArmorModel(slot);
		}
		if (epicFightModel != null) {
			EpicFightPlayerModeRenderCompat.ARMOR_MODEL_CACHE.put(cacheKey, epicFightModel);
		}
		return epicFightModel;
	}

	private static BipedModel sanitizeModeFeetModel(BipedModel armorModel) {
		BipedModel sanitized = createDefaultArmorModel(EquipmentSlotType.LEGS);
		// Every part except the two copied from armorModel becomes an empty renderer, so only
		// those two parts carry geometry. A null source part becomes an empty renderer too.
		sanitized.field_78116_c = new net.minecraft.client.renderer.model.ModelRenderer(sanitized);
		sanitized.field_178720_f = new net.minecraft.client.renderer.model.ModelRenderer(sanitized);
		sanitized.field_78115_e = new net.minecraft.client.renderer.model.ModelRenderer(sanitized);
		sanitized.field_178723_h = new net.minecraft.client.renderer.model.ModelRenderer(sanitized);
		sanitized.field_178724_i = new net.minecraft.client.renderer.model.ModelRenderer(sanitized);
		sanitized.field_178721_j = armorModel.field_178721_j != null ? armorModel.field_178721_j : new net.minecraft.client.renderer.model.ModelRenderer(sanitized);
		sanitized.field_178722_k = armorModel.field_178722_k != null ? armorModel.field_178722_k : new net.minecraft.client.renderer.model.ModelRenderer(sanitized);
		sanitized.field_228270_o_ = armorModel.field_228270_o_;
		sanitized.field_217113_d = armorModel.field_217113_d;
		sanitized.field_217114_e = armorModel.field_217114_e;
		return sanitized;
	}

	private static BipedModel sanitizeArmorModelForBake(ArmorItem armorItem, EquipmentSlotType slot, BipedModel armorModel) {
		// Geo models pass through untouched whatever the slot.
		if (armorModel instanceof GeoArmorBipedModel) {
			return armorModel;
		}
		// Only this mod's FEET armor is rebuilt. All other armor is baked as Forge supplied it.
		if (slot != EquipmentSlotType.FEET || !isIceeRamenArmor(armorItem)) {
			return armorModel;
		}

		BipedModel sanitized = createDefaultArmorModel(EquipmentSlotType.LEGS);
		sanitized.field_78116_c = new net.minecraft.client.renderer.model.ModelRenderer(sanitized);
		sanitized.field_178720_f = new net.minecraft.client.renderer.model.ModelRenderer(sanitized);
		sanitized.field_78115_e = new net.minecraft.client.renderer.model.ModelRenderer(sanitized);
		sanitized.field_178723_h = new net.minecraft.client.renderer.model.ModelRenderer(sanitized);
		sanitized.field_178724_i = new net.minecraft.client.renderer.model.ModelRenderer(sanitized);
		sanitized.field_178721_j = armorModel.field_178721_j != null ? armorModel.field_178721_j : new net.minecraft.client.renderer.model.ModelRenderer(sanitized);
		sanitized.field_178722_k = armorModel.field_178722_k != null ? armorModel.field_178722_k : new net.minecraft.client.renderer.model.ModelRenderer(sanitized);
		sanitized.field_228270_o_ = armorModel.field_228270_o_;
		sanitized.field_217113_d = armorModel.field_217113_d;
		sanitized.field_217114_e = armorModel.field_217114_e;
		return sanitized;
	}

	private static BipedModel createDefaultArmorModel(EquipmentSlotType slot) {
		// Inflation is 0.5 for LEGS and 1.0 for every other slot.
		return new BipedModel(slot == EquipmentSlotType.LEGS ? 0.5F : 1.0F);
	}

	private static ResourceLocation getArmorTexture(ArmorItem armorItem, ItemStack stack, LivingEntity player, EquipmentSlotType slot, String type) {
		String materialTexture = armorItem.func_200880_d().func_200897_d();
		String namespace = "minecraft";
		// 58 is ':'. Without it the namespace stays "minecraft". For example, "modid:steel" on
		// LEGS with type "overlay" gives "modid:textures/models/armor/steel_layer_2_overlay.png".
		int namespaceIndex = materialTexture.indexOf(58);
		if (namespaceIndex != -1) {
			namespace = materialTexture.substring(0, namespaceIndex);
			materialTexture = materialTexture.substring(namespaceIndex + 1);
		}
		String defaultTexture = String.format("%s:textures/models/armor/%s_layer_%d%s.png", namespace, materialTexture,
				slot == EquipmentSlotType.LEGS ? 2 : 1, type == null ? "" : "_" + type);
		// Forge may replace the built path with the item's own texture.
		return new ResourceLocation(ForgeHooksClient.getArmorTexture(player, stack, defaultTexture, slot, type));
	}

	private static EquipmentSlotType getBakeSlot(ArmorItem armorItem, EquipmentSlotType slot) {
		// Must agree with sanitizeArmorModelForBake, which reshapes the same armor into a LEGS
		// model.
		return slot == EquipmentSlotType.FEET && isIceeRamenArmor(armorItem) ? EquipmentSlotType.LEGS : slot;
	}

	private static boolean isIceeRamenArmor(ArmorItem armorItem) {
		net.minecraft.util.ResourceLocation registryName = armorItem.getRegistryName();
		return registryName != null && "iceeramen".equals(registryName.func_110624_b());
	}

	/**
	 * Remade models are excluded from the 6% widening.
	 */
	private static boolean shouldExpandLegVisual(ArmorItem armorItem, EquipmentSlotType slot) {
		return slot == EquipmentSlotType.FEET && isIceeRamenArmor(armorItem)
				&& !RemadeArmorModels.replaces(armorItem.getRegistryName());
	}

	private static String getArmorModelCacheKey(ArmorItem armorItem, EquipmentSlotType slot) {
		net.minecraft.util.ResourceLocation registryName = armorItem.getRegistryName();
		// Without a registry name the identity hash keys the entry, so distinct unnamed items get
		// separate entries.
		return (registryName != null ? registryName.toString() : String.valueOf(System.identityHashCode(armorItem))) + "#" + slot.func_188450_d();
	}

	private static Joint findHandAttachmentJoint(ClientModel model, HandSide side) {
		if (model == null || model.getArmature() == null) {
			return null;
		}
		yesman.epicfight.api.model.Armature armature = model.getArmature();
		// A Tool joint wins over the Hand joint. Null is returned when neither exists.
		Joint toolJoint = armature.searchJointByName(side == HandSide.LEFT ? "Tool_L" : "Tool_R");
		if (toolJoint != null) {
			return toolJoint;
		}
		return armature.searchJointByName(side == HandSide.LEFT ? "Hand_L" : "Hand_R");
	}

	private static Joint findJointByNames(ClientModel model, String[] jointNames) {
		if (model == null || model.getArmature() == null || jointNames == null) {
			return null;
		}
		yesman.epicfight.api.model.Armature armature = model.getArmature();
		// The first name in array order that resolves wins.
		for (String jointName : jointNames) {
			Joint joint = armature.searchJointByName(jointName);
			if (joint != null) {
				return joint;
			}
		}
		return null;
	}

	private static void applyEpicFightTransform(MatrixStack poseStack, OpenMatrix4f transform) {
		if (poseStack == null || transform == null) {
			return;
		}
		// Translation is read from transform as given, rotation and scale from its transpose.
		OpenMatrix4f rotationAndScale = transform.transpose(null);
		MathUtils.translateStack(poseStack, transform);
		MathUtils.rotateStack(poseStack, rotationAndScale);
		MathUtils.scaleStack(poseStack, rotationAndScale);
	}

	private static boolean shouldSkipFirstPersonOwner(AbstractClientPlayerEntity player) {
		// HUD preview and full-model contexts always draw the owner.
		if (IceeHudPreviewRenderContext.isActive() || IceePlayerFullModelRenderContext.isActive()) {
			return false;
		}
		net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.func_71410_x();
		// True only for the local player viewed in first person.
		return minecraft != null
				&& minecraft.field_71439_g == player
				&& minecraft.field_71474_y != null
				&& minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
	}

}
