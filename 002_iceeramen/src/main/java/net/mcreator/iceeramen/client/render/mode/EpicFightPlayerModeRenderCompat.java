/*
 * Adds this mod's visual layers to Epic Fight's patched renderers for players, crow clones and
 * Shinobi NPCs, so effects made for vanilla-style layers follow Epic Fight's animated skeleton.
 * When Epic Fight collects renderer providers, the player and NPC suppliers are wrapped so every
 * renderer they build gets the layers installed. When Epic Fight builds its renderers, and again
 * at runtime as players, clones or NPCs join a client world, the layers are installed on those
 * renderers directly. Each patched layer either redraws a baked ClientModel through the pose
 * matrices or moves the MatrixStack onto a named joint before calling the mod's own renderer.
 * Baked armor models and reflective handles into Epic Fight's private members are cached in static
 * fields, and registerModBus must run before any handler can fire.
 */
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
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.ArmorMaterial;
import net.minecraft.item.Items;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import yesman.epicfight.api.client.model.CustomModelBakery;
import yesman.epicfight.client.renderer.EpicFightRenderTypes;
import java.util.function.Consumer;
import net.mcreator.iceeramen.client.render.armor.NpcCurseMarkLayer;
import net.mcreator.iceeramen.client.render.armor.NpcCurseMarkPatchedLayer;
import net.mcreator.iceeramen.client.render.armor.NpcOutfitArmorLayer;
import net.mcreator.iceeramen.client.render.armor.PlayerCurseMarkLayer;
import net.mcreator.iceeramen.client.render.armor.PlayerCurseMarkPatchedLayer;
import net.mcreator.iceeramen.client.render.asura.AsuraPatchedLayer;
import net.mcreator.iceeramen.client.render.asura.AsuraPlayerLayer;
import net.mcreator.iceeramen.client.render.asura.NpcAsuraModeLayer;
import net.mcreator.iceeramen.client.render.asura.NpcAsuraPatchedLayer;
import net.mcreator.iceeramen.client.render.asura.PainPatchedLayer;
import net.mcreator.iceeramen.client.render.asura.PainPatchedRenderer;
import net.mcreator.iceeramen.client.render.control.CombatControlBurstPlayerLayer;
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameLayer;
import net.mcreator.iceeramen.client.render.item.HalloweenGunbaiKamaLayer;
import net.mcreator.iceeramen.client.render.moon.MoonPetrifyVeinPatchedLayer;
import net.mcreator.iceeramen.client.render.tsuchigumo.TsuchigumoCreationBodyPlayerLayer;
import net.mcreator.iceeramen.client.render.villagemissions.VillageMissionCarriedScrollLayer;
import net.mcreator.iceeramen.entity.renderer.ChidoriJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.PainPathRenderer;
import net.mcreator.iceeramen.entity.renderer.SaiJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.SenjuJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.ShinobiNpcRenderer;
import net.mcreator.iceeramen.entity.renderer.SoulRemovalRenderer;
import net.mcreator.iceeramen.entity.renderer.UzumakiJutsuEntityRenderer;
import net.minecraft.client.renderer.entity.layers.BipedArmorLayer;
import net.minecraft.client.renderer.entity.layers.HeldItemLayer;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;
import net.mcreator.iceeramen.client.render.armor.NpcOutfitPropVisibility;
import net.mcreator.iceeramen.client.render.item.HalloweenGunbaiChain;
import net.mcreator.iceeramen.entity.renderer.UzumakiRasenshurikenRenderer;
import net.mcreator.iceeramen.item.KabutowariItem;
import net.mcreator.iceeramen.systems.jutsu.RasenshurikenController;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.math.vector.Vector3f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;
import yesman.epicfight.client.renderer.patched.layer.PatchedItemInHandLayer;
import net.mcreator.iceeramen.client.render.CrowConcealmentClientState;
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameProfile;
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameProfiles;
import net.mcreator.iceeramen.client.render.weapons.KibaBladeLightningRenderer;
import net.mcreator.iceeramen.entity.renderer.ChidoriSpearJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.SaiInkFlushRenderer;
import net.mcreator.iceeramen.systems.jutsu.LightningJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.SaiInkFlushEntity;
import net.mcreator.iceeramen.systems.jutsu.SaiScrollCastEntity;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.util.math.vector.Vector3d;
import yesman.epicfight.api.utils.math.MathUtils;
import net.mcreator.iceeramen.client.render.mode.model.ModelItachiHumanoidSusanoo;
import net.minecraft.util.math.vector.Quaternion;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import net.mcreator.iceeramen.client.render.tsuchigumo.TsuchigumoCreationBodyModel;
import net.mcreator.iceeramen.client.render.tsuchigumo.TsuchigumoCreationBodyRenderSupport;
import net.mcreator.iceeramen.systems.jutsu.TsuchigumoJutsuEntities;
import org.lwjgl.opengl.GL11;
import net.mcreator.iceeramen.client.render.armor.GeoArmorClientModel;
import net.mcreator.iceeramen.client.render.armor.model.GeoArmorBipedModel;
import net.mcreator.iceeramen.client.render.armor.model.RemadeArmorModels;
import net.mcreator.iceeramen.client.render.tsukuyomi.TsukuyomiPinnedPlayerRenderPolicy;
import net.mcreator.iceeramen.systems.progression.TenseiganAppearanceSettings;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.item.IDyeableArmorItem;
import net.minecraftforge.client.ForgeHooksClient;
import yesman.epicfight.client.renderer.patched.layer.WearableItemLayer;

@OnlyIn(Dist.CLIENT)
public final class EpicFightPlayerModeRenderCompat {
	/**
	 * Uniform scale applied inside the push/pop around each full-model texture redraw; at 1.0 the
	 * redrawn model keeps the size of the posed player.
	 */
	private static final float MODE_TEXTURE_POSE_SCALE = 1.0F;
	/**
	 * Inflation handed to the BipedModel that is baked into the rock armor shells, so each shell
	 * part is built slightly larger than the body part it covers.
	 */
	private static final float ROCK_ARMOR_SHELL_INFLATE = 0.18F;
	/**
	 * X and Z scale for feet armor pieces, leaving Y at 1.0; a boot 0.5 units wide draws 0.53
	 * wide, so it sits just outside the legs beneath it.
	 */
	private static final float ICEE_FEET_LEG_VISUAL_XZ_SCALE = 1.06F;
	private static final float RASENGAN_HAND_FORWARD_OFFSET = -0.12F;
	private static final float CHIDORI_HAND_FORWARD_OFFSET = -0.12F;
	private static final String RIGHT_TOOL_JOINT = "Tool_R";
	private static final String LEFT_TOOL_JOINT = "Tool_L";
	private static final String RIGHT_HAND_JOINT = "Hand_R";
	private static final String LEFT_HAND_JOINT = "Hand_L";
	/**
	 * Candidate joint names, tried in order by findJointByNames; the first name the armature knows
	 * wins, so the order sets the priority between armatures that name the same bone differently.
	 */
	private static final String[] PLAYER_TORSO_JOINT_NAMES = new String[]{"Chest", "Torso", "Body"};
	private static final String[] HEAD_JOINT_NAMES = new String[]{"Head", "head", "BipedHead"};
	private static final String[] SUSANOO_BODY_JOINT_NAMES = new String[]{"Chest", "Torso", "Body"};
	private static final String[] SUSANOO_RIGHT_ARM_JOINT_NAMES = new String[]{"Arm_R", "Shoulder_R", "RightArm"};
	private static final String[] SUSANOO_LEFT_ARM_JOINT_NAMES = new String[]{"Arm_L", "Shoulder_L", "LeftArm"};
	private static final String[] RIGHT_LEG_JOINT_NAMES = new String[]{"Leg_R", "Thigh_R", "RightLeg"};
	private static final String[] LEFT_LEG_JOINT_NAMES = new String[]{"Leg_L", "Thigh_L", "LeftLeg"};
	/**
	 * Armature joint id whose bind transform applyPlayerVanillaLayerRoot uses as the origin for
	 * layers that draw in vanilla model space.
	 */
	private static final int PLAYER_LAYER_ROOT_JOINT_ID = 7;
	/**
	 * Same value as the 0.75 lift applied inside applyPlayerVanillaLayerRoot.
	 */
	private static final double PLAYER_LAYER_VERTICAL_CORRECTION = 0.75D;
	/**
	 * Same value that epicCrouchLayerCompensation returns for a crouching entity.
	 */
	static final double EPIC_CROUCH_LAYER_COMPENSATION = -0.15D;
	/**
	 * Corners of the default dojutsu quad in head-joint space, used when a spec has no
	 * FaceProjection; left and right are symmetric about zero and all four corners share
	 * DOJUTSU_FACE_Z.
	 */
	private static final float DOJUTSU_FACE_LEFT = -0.222F;
	private static final float DOJUTSU_FACE_RIGHT = 0.222F;
	private static final float DOJUTSU_FACE_TOP = 0.316F;
	private static final float DOJUTSU_FACE_BOTTOM = 0.161F;
	private static final float DOJUTSU_FACE_Z = -0.265F;
	/**
	 * Texture window of the default dojutsu quad: U runs from U0 on the left edge to U1 on the
	 * right, and V0 is used on the top edge with V1 on the bottom.
	 */
	private static final float DOJUTSU_U0 = 0.13203125F;
	private static final float DOJUTSU_U1 = 0.24296875F;
	private static final float DOJUTSU_V0 = 0.1684375F;
	private static final float DOJUTSU_V1 = 0.20703125F;
	/**
	 * Corners of the quad used when a spec supplies a FaceProjection; it spans about 0.502 in both
	 * directions, and its Z and texture window come from the projection.
	 */
	private static final float PROJECTED_FACE_LEFT = -0.251F;
	private static final float PROJECTED_FACE_RIGHT = 0.251F;
	private static final float PROJECTED_FACE_TOP = 0.501F;
	private static final float PROJECTED_FACE_BOTTOM = -0.001F;
	/**
	 * Texture drawn over the baked rock armor shells through Epic Fight's animated armor render
	 * type.
	 */
	private static final ResourceLocation ROCK_ARMOR_TEXTURE = new ResourceLocation("iceeramen:textures/entities/stonearmor.png");
	/**
	 * Baked armor models shared by two callers: equipped armor uses keys such as
	 * "iceeramen:some_boots#feet", while mode armor uses keys starting with "mode#", which lets
	 * getModeArmorModel purge only its own entries.
	 */
	private static final Map<String, ClientModel> ARMOR_MODEL_CACHE = new HashMap<>();
	/**
	 * Generation of ModeRenderOptimizations that the cached "mode#" entries belong to; whenever
	 * the current generation differs, those entries are dropped and this is updated.
	 */
	private static int modeArmorModelGeneration = -1;
	/**
	 * Synthetic ArmorItem instances keyed like "inner_head", created only to serve as bake keys
	 * for the cloak shells.
	 */
	private static final Map<String, ArmorItem> TAILED_BEAST_CLOAK_BAKE_KEYS = new HashMap<>();
	/**
	 * Tsuchigumo body models per slot; an entry is stored only when baking returned a model, so a
	 * failed bake is retried next frame.
	 */
	private static final Map<EquipmentSlotType, ClientModel> TSUCHIGUMO_CREATION_BODY_MODELS = new HashMap<>();
	/**
	 * Synthetic bake keys for the Tsuchigumo body, one per slot, created on first use.
	 */
	private static final Map<EquipmentSlotType, ArmorItem> TSUCHIGUMO_CREATION_BAKE_KEYS = new HashMap<>();
	/**
	 * Wrapper suppliers made by this class, compared by identity; a provider already in this set
	 * is never wrapped again, even when the Add event and the runtime join paths both reach the
	 * same map.
	 */
	private static final Set<Supplier<PatchedEntityRenderer>> WRAPPED_PLAYER_RENDERER_PROVIDERS = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Same identity guard as the player set, for the wrapped NPC providers.
	 */
	private static final Set<Supplier<PatchedEntityRenderer>> WRAPPED_NPC_RENDERER_PROVIDERS = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Slots visited by the equipped-armor passes, in head, chest, legs, feet order.
	 */
	private static final EquipmentSlotType[] ARMOR_SLOTS = new EquipmentSlotType[]{EquipmentSlotType.HEAD, EquipmentSlotType.CHEST, EquipmentSlotType.LEGS, EquipmentSlotType.FEET};
	/**
	 * Lazily baked shell parts; each stays null until its getter first bakes it.
	 */
	private static ClientModel rockArmorHeadModel;
	private static ClientModel rockArmorChestModel;
	private static ClientModel rockArmorLegModel;
	private static ClientModel tailedBeastCloakInnerHeadModel;
	private static ClientModel tailedBeastCloakInnerChestModel;
	private static ClientModel tailedBeastCloakInnerLegModel;
	private static ClientModel tailedBeastCloakOuterHeadModel;
	private static ClientModel tailedBeastCloakOuterChestModel;
	private static ClientModel tailedBeastCloakOuterLegModel;
	/**
	 * Reflective handle on the private provider map of the Add event, looked up once.
	 */
	private static Field addEntityRendererProviderField;
	/**
	 * Reflective handle on the provider map of the live render engine, resolved against that
	 * engine's runtime class.
	 */
	private static Field renderEngineProviderField;
	/**
	 * Cache for isEpicFightBasicAttackActive: each Class field records the runtime class the Field
	 * or Method after it was resolved on, so a class change forces a fresh lookup.
	 */
	private static Class<?> basicAttackAnimatorType;
	private static Field basicAttackBaseLayerField;
	private static Class<?> basicAttackLayerType;
	private static Field basicAttackAnimationPlayerField;
	private static Class<?> basicAttackPlayerType;
	private static Method basicAttackGetAnimationMethod;
	/**
	 * Methods cached by isEpicFightFirstPersonActive after their first lookup.
	 */
	private static Method getPlayerPatchMethod;
	private static Method isBattleModeMethod;
	/**
	 * Set only after the first-person renderer accepted the player layers; until then
	 * isEpicFightFirstPersonActive returns false without any reflection.
	 */
	private static boolean firstPersonPlayerLayersInstalled;
	/**
	 * Set by registerModBus so that registration happens once per client.
	 */
	private static boolean registered;

	private EpicFightPlayerModeRenderCompat() {
	}

	public static void registerModBus() {
		if (registered) {
			return;
		}

		// The flag is set before any registration, so a nested or repeated call returns straight
		// away instead of registering handlers twice.
		registered = true;
		// The inferno flame and jutsu bridges ask this resolver whether Epic Fight's first-person
		// view is in charge, so they can choose between their vanilla and patched first-person
		// paths.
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
		// Registering the class object subscribes only its static handlers,
		// onPatchedRendererProviders and onPatchedRenderers.
		FMLJavaModLoadingContext.get().getModEventBus().register(EpicFightPlayerModeRenderCompat.class);
		MinecraftForge.EVENT_BUS.register(EpicFightForgeEvents.class);
	}

	/**
	 * Runs when Epic Fight collects renderer providers: the private provider map is read by
	 * reflection and the player and NPC suppliers in it are replaced by wrappers. If reflection
	 * fails the map is null, and both wrap methods return without change.
	 */
	@SubscribeEvent
	public static void onPatchedRendererProviders(PatchedRenderersEvent.Add event) {
		Map<EntityType<?>, Supplier<PatchedEntityRenderer>> providers = getAddEntityRendererProvider(event);

		wrapPlayerRendererProvider(providers);
		wrapNpcRendererProviders(providers);
	}

	/**
	 * Runs once Epic Fight has built its renderers: layers go directly onto the player, crow
	 * clone, Pain and every Shinobi NPC renderer, then onto the first-person renderer. A renderer
	 * that is null or not a PatchedLivingEntityRenderer is ignored by the apply methods.
	 */
	@SubscribeEvent
	public static void onPatchedRenderers(PatchedRenderersEvent.Modify event) {
		applyPatchedPlayerLayers(event.get(EntityType.field_200729_aH), InfernoSwordFlameRenderer.RenderSpace.WORLD);
		applyPatchedCrowCloneLayers(event.get(UchihaJutsuEntities.CROW_CLONE));
		applyPatchedNpcLayers(event.get(OuterPathEntities.PAIN));

		for (EntityType<ShinobiNpcEntity.CustomEntity> type : ShinobiNpcEntity.entityTypes()) {
			applyPatchedNpcLayers(event.get(type));
		}

		// Also recomputes firstPersonPlayerLayersInstalled, which gates
		// isEpicFightFirstPersonActive.
		applyRuntimeFirstPersonPlayerLayers();
	}

	// Switches the composite motion to the aim pose while a jutsu pose asks for the bow-aim stance.
	private static void onUpdatePlayerCompositeMotion(UpdatePlayerMotionEvent.CompositeLayer event) {
		// Only client player patches are handled; any other original entity leaves the composite
		// motion untouched.
		if (event == null || event.getPlayerPatch() == null || !(event.getPlayerPatch().getOriginal() instanceof AbstractClientPlayerEntity)) {
			return;
		}

		AbstractClientPlayerEntity player = (AbstractClientPlayerEntity) event.getPlayerPatch().getOriginal();
		// Any one of these four pose states forces the AIM composite motion, whatever the patch is
		// doing.
		if (DustJutsuPoseClientState.shouldUseBowAimPose(player)
				|| ChidoriJutsuPoseClientState.shouldUseBowAimPose(player)
				|| SaiScrollPoseClientState.shouldUseBowAimPose(player)
				|| SusanooWeaponClientState.shouldUseBowAimPose(player)) {
			event.getPlayerPatch().currentCompositeMotion = LivingMotions.AIM;
		} else if (SoulRemovalPoseClientState.shouldUseBowAimPose(player)
				&& event.getPlayerPatch().getEntityState() != null
				&& !event.getPlayerPatch().getEntityState().attacking()) {
			// Soul removal switches to AIM only while the patch has an entity state that is not
			// attacking, so an attack in progress keeps its own composite motion.
			event.getPlayerPatch().currentCompositeMotion = LivingMotions.AIM;
		}
	}

	/**
	 * Draws every active PLAYER_TEXTURE spec over the Epic Fight posed player: default eyes,
	 * dojutsu face quads, the rock armor shell, or a full tinted redraw of the animated model.
	 */
	private static final class PlayerTexturePatchedLayer extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>, IceePlayerModeTextureLayer> {
		/**
		 * Specs are drawn in the order the registry returns them, each into its own render type,
		 * after the default eyes. A missing model or pose array draws nothing.
		 */
		@Override
		public void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch, AbstractClientPlayerEntity player, IceePlayerModeTextureLayer originalLayer,
				MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poseMatrices, float yaw, float pitch, float partialTicks) {
			ClientModel model = (ClientModel) entityPatch.getEntityModel((Models)ClientModels.LOGICAL_CLIENT);
			if (model == null || poseMatrices == null) {
				return;
			}

			// Default eyes go first, so the spec overlays drawn afterwards sit over them.
			if (DefaultPlayerEyeRenderer.shouldRenderPlayer(player)) {
				renderDefaultPlayerEyes(model, player, matrixStack, buffer, packedLight);
			}

			List<ModeRenderSpec> specs = IceePlayerModeRenderRegistry.getActiveSpecs(player, ModeRenderSpec.RenderKind.PLAYER_TEXTURE);
			// Worked out before the loop because face textures must know about rock armor even
			// when the rock spec comes later in the list.
			boolean rockArmorActive = hasActiveRockArmorSpec(specs);
			for (ModeRenderSpec spec : specs) {
				// The Tenseigan chakra eye is drawn by PlayerModeArmorPatchedLayer instead, and
				// specs hidden from the first-person owner are skipped here.
				if (IceePlayerModeRenderRegistry.isTenseiganChakraEye(spec)
						|| IceePlayerModeTextureLayer.shouldSkipFirstPersonOwnerTexture(spec, player)) {
					continue;
				}

				boolean rockArmor = IceePlayerModeTextureLayer.isRockArmorTexture(spec);
				float durabilityRatio = IceePlayerModeTextureLayer.rockArmorDurabilityRatio(spec, player);
				// The rock armor texture is always opaque; every other spec takes its alpha from
				// textureAlpha, which also receives the rock durability ratio.
				float alpha = rockArmor ? 1.0F : IceePlayerModeTextureLayer.textureAlpha(spec, player, partialTicks, durabilityRatio);
				boolean tenseiganFace = IceePlayerModeRenderRegistry.isTenseiganChakraFace(spec);
				// A Tenseigan face overrides that alpha with the chakra intensity for this frame.
				if (tenseiganFace) {
					alpha = TenseiganChakraVisualState.intensity(player, partialTicks);
				}

				float pulse = IceePlayerModeTextureLayer.texturePulse(spec, player, partialTicks);
				// A face texture is a player face texture that is not the rock armor texture; it
				// is dropped entirely while any rock armor spec is active.
				boolean dojutsuTexture = !rockArmor && spec.isPlayerFaceTexture();
				if (dojutsuTexture) {
					if (rockArmorActive) {
						continue;
					}
					// The Tenseigan face uses the constant 15728880 (the same value as 0xF000F0
					// elsewhere here) in place of the world's packed light.
					renderDojutsuFaceOverlay(model, player, spec, matrixStack, buffer, tenseiganFace ? 15728880 : packedLight, alpha);
					continue;
				}
				if (rockArmor) {
					// The rock shell draws its own baked shell models rather than redrawing the
					// player model.
					renderRockArmorShell(matrixStack, buffer, packedLight, poseMatrices, pulse);
					continue;
				}

				// The full redraw tints by pulse: red 1 + 0.08 × pulse and green 1 + 0.05 × pulse,
				// so a pulse of 0.5 gives (1.04, 1.025, 1.0). The pop in finally keeps the stack
				// balanced if drawing throws.
				IVertexBuilder vertexBuilder = getPlayerTextureVertexBuilder(buffer, spec);
				matrixStack.func_227860_a_();
				matrixStack.func_227862_a_(MODE_TEXTURE_POSE_SCALE, MODE_TEXTURE_POSE_SCALE, MODE_TEXTURE_POSE_SCALE);
				try {
					model.drawAnimatedModel(matrixStack, vertexBuilder, packedLight, 1.0F + pulse * 0.08F, 1.0F + pulse * 0.05F, 1.0F, alpha,
							LivingRenderer.func_229117_c_(player, 0.0F), poseMatrices);
				} finally {
					matrixStack.func_227865_b_();
				}
			}
		}
	}

	/**
	 * Moves the stack onto the head joint's animated transform so the eye renderer draws in head
	 * space; with no head joint nothing is drawn. The push/pop leaves the caller's stack
	 * unchanged.
	 */
	private static void renderDefaultPlayerEyes(ClientModel model, AbstractClientPlayerEntity player, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight) {
		Joint headJoint = findJointByNames(model, HEAD_JOINT_NAMES);
		if (headJoint == null) {
			return;
		}

		matrixStack.func_227860_a_();
		try {
			applyEpicFightTransform(matrixStack, headJoint.getAnimatedTransform());
			DefaultPlayerEyeRenderer.renderEpicHeadLocal(matrixStack, buffer, packedLight, player);
		} finally {
			matrixStack.func_227865_b_();
		}
	}

	/**
	 * Crow clone version of the texture layer: the clone's own armature is posed, but the specs,
	 * face textures and pulse all come from the clone's owner.
	 */
	private static final class CrowCloneTexturePatchedLayer extends PatchedLayer<CrowCloneEntity, LivingEntityPatch<CrowCloneEntity>, PlayerModel<CrowCloneEntity>, CrowCloneModeTextureLayer> {
		@Override
		public void renderLayer(LivingEntityPatch<CrowCloneEntity> entityPatch, CrowCloneEntity clone, CrowCloneModeTextureLayer originalLayer,
				MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poseMatrices, float yaw, float pitch, float partialTicks) {
			// Invisible clones are skipped, like a missing patch or pose array.
			if (entityPatch == null || clone == null || clone.func_82150_aj() || poseMatrices == null) {
				return;
			}

			// Without a resolvable owner nothing is drawn, not even the default eyes.
			AbstractClientPlayerEntity owner = CrowCloneVisualResolver.getOwner(clone);
			if (owner == null) {
				return;
			}

			ClientModel model = (ClientModel) entityPatch.getEntityModel((Models) ClientModels.LOGICAL_CLIENT);
			if (model == null) {
				return;
			}

			// Default eyes are drawn before the owner-mode check, so they appear even when the
			// clone does not show the owner's mode layers.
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

				// Unlike the player layer, face textures here are not suppressed by rock armor,
				// and any face that is not Tenseigan uses full alpha 1.0.
				if (spec.isPlayerFaceTexture()) {
					boolean tenseigan = IceePlayerModeRenderRegistry.isTenseiganChakraFace(spec);
					renderDojutsuFaceOverlay(model, owner, spec, matrixStack, buffer, tenseigan ? 15728880 : packedLight,
							tenseigan ? TenseiganChakraVisualState.intensity(owner, partialTicks) : 1.0F);
					continue;
				}

				// Alpha and pulse are worked out for each non-face spec, but only the full redraw
				// uses alpha; the rock shell below draws opaque and uses only the pulse.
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
	 * Clone counterpart of renderDefaultPlayerEyes; it passes both the clone and its owner so the
	 * eye renderer can take appearance from the owner while following the clone's head.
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
	 * Draws the armor a crow clone actually wears by baking each equipped piece into an Epic Fight
	 * model and skinning it with the clone's pose matrices.
	 */
	private static final class CrowCloneEquippedArmorPatchedLayer
			extends PatchedLayer<CrowCloneEntity, LivingEntityPatch<CrowCloneEntity>, PlayerModel<CrowCloneEntity>, CrowCloneRenderer.CrowCloneEquipmentArmorLayer> {
		@Override
		public void renderLayer(LivingEntityPatch<CrowCloneEntity> entityPatch, CrowCloneEntity clone, CrowCloneRenderer.CrowCloneEquipmentArmorLayer originalLayer,
				MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poseMatrices, float yaw, float pitch, float partialTicks) {
			if (clone == null || clone.func_82150_aj() || poseMatrices == null) {
				return;
			}

			// Each slot needs an ArmorItem whose own equipment slot matches; a helmet sitting in
			// the chest slot is skipped.
			for (EquipmentSlotType slot : ARMOR_SLOTS) {
				ItemStack stack = clone.func_184582_a(slot);
				Item item = stack.func_77973_b();
				if (!(item instanceof ArmorItem)) {
					continue;
				}

				ArmorItem armorItem = (ArmorItem) item;
				if (armorItem.func_185083_B_() != slot) {
					continue;
				}

				// Baked models come from the shared cache, so clones and players wearing the same
				// item share one baked model per slot.
				ClientModel armorModel = EpicFightPlayerModeRenderCompat.getArmorModel(clone, armorItem, stack, slot);
				if (armorModel == null) {
					continue;
				}

				matrixStack.func_227860_a_();
				try {
					EpicFightPlayerModeRenderCompat.renderArmorModelPass(clone, armorItem, stack, slot, armorModel, matrixStack, buffer, packedLight, poseMatrices);
				} finally {
					matrixStack.func_227865_b_();
				}
			}
		}
	}

   /**
    * Baked on first request and kept afterwards; while the bake result is null the field stays
    * null and the next call bakes again.
    */
   private static ClientModel getRockArmorHeadModel() {
      if(rockArmorHeadModel==null){
         rockArmorHeadModel = bakeRockArmorModel(EquipmentSlotType.HEAD);
      }

      return rockArmorHeadModel;
   }
   private static ClientModel getRockArmorChestModel() {
      if(rockArmorChestModel==null){
         rockArmorChestModel = bakeRockArmorModel(EquipmentSlotType.CHEST);
      }
      return rockArmorChestModel;
   }
   private static ClientModel getRockArmorLegModel() {
      if(rockArmorLegModel==null){
         rockArmorLegModel = bakeRockArmorModel(EquipmentSlotType.LEGS);
      }
      return rockArmorLegModel;
   }private static ClientModel getTailedBeastCloakInnerHeadModel() {
      if(tailedBeastCloakInnerHeadModel==null){
         tailedBeastCloakInnerHeadModel = bakeTailedBeastCloakModel(0.85F, "inner", EquipmentSlotType.HEAD);
      }

      return tailedBeastCloakInnerHeadModel;
   }
   private static ClientModel getTailedBeastCloakInnerChestModel() {
      if(tailedBeastCloakInnerChestModel==null){
         tailedBeastCloakInnerChestModel = bakeTailedBeastCloakModel(0.85F, "inner", EquipmentSlotType.CHEST);
      }
      return tailedBeastCloakInnerChestModel;
   }
   private static ClientModel getTailedBeastCloakInnerLegModel() {
      if(tailedBeastCloakInnerLegModel==null){
         tailedBeastCloakInnerLegModel = bakeTailedBeastCloakModel(0.85F, "inner", EquipmentSlotType.LEGS);
      }
      return tailedBeastCloakInnerLegModel;
   }
   private static ClientModel getTailedBeastCloakOuterHeadModel() {
      if(tailedBeastCloakOuterHeadModel==null){
         tailedBeastCloakOuterHeadModel = bakeTailedBeastCloakModel(1.45F, "outer", EquipmentSlotType.HEAD);
      }

      return tailedBeastCloakOuterHeadModel;
   }
   private static ClientModel getTailedBeastCloakOuterChestModel() {
      if(tailedBeastCloakOuterChestModel==null){
         tailedBeastCloakOuterChestModel = bakeTailedBeastCloakModel(1.45F, "outer", EquipmentSlotType.CHEST);
      }

      return tailedBeastCloakOuterChestModel;
   }
   private static ClientModel getTailedBeastCloakOuterLegModel() {
      if(tailedBeastCloakOuterLegModel==null){
         tailedBeastCloakOuterLegModel = bakeTailedBeastCloakModel(1.45F, "outer", EquipmentSlotType.LEGS);
      }

      return tailedBeastCloakOuterLegModel;
   }
   /**
    * Cloak layer for players: chakra shells over the posed body, ears at the head joint, and
    * boiling accents and tail at the torso joint.
    */
   private static final class TailedBeastCloakPatchedLayer extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>, TailedBeastCloakLayer> {
      private final InfernoSwordFlameRenderer.RenderSpace renderSpace;
      /**
       * A null render space is treated as WORLD.
       */
      private TailedBeastCloakPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace) {
         this.renderSpace = renderSpace == null ? InfernoSwordFlameRenderer.RenderSpace.WORLD : renderSpace;
      }
      /**
       * The first-person copy of this layer never draws; the world copy skips the local
       * first-person owner, and everything waits for TailedBeastCloakRenderer.shouldRender.
       */
      @Override
      public void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayerEntity> entitypatch, AbstractClientPlayerEntity entity, TailedBeastCloakLayer originalLayer, MatrixStack poseStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poses, float bob, float yRot, float partialTicks) {
         if(this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON || entity == null || entitypatch == null || poses == null || this.renderSpace ==InfernoSwordFlameRenderer.RenderSpace.WORLD && EpicFightPlayerModeRenderCompat.shouldSkipFirstPersonOwner(entity) || !TailedBeastCloakRenderer.shouldRender(entity)) {
            return;
         }

         ClientModel model = (ClientModel)entitypatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
         if(model == null) {
            return;
         }

         // Body shells go first using the raw pose matrices; the head and torso parts after them
         // each get their own push/pop.
         EpicFightPlayerModeRenderCompat.renderTailedBeastCloakBody(entity, poseStack, buffer, packedLight, poses, partialTicks);
         Joint headJoint = EpicFightPlayerModeRenderCompat.findJointByNames(model, EpicFightPlayerModeRenderCompat.HEAD_JOINT_NAMES);
         if(headJoint != null) {
            poseStack.func_227860_a_();

            try {
               // The X and Y flip is applied first and then the joint transform is put in front of
               // it, so the ear renderer works in a head frame flipped like vanilla model space;
               // light is raised to at least 15728880.
               OpenMatrix4f headTransform = (new OpenMatrix4f()).scale(-1.0F, -1.0F, 1.0F).mulFront(headJoint.getAnimatedTransform());
               EpicFightPlayerModeRenderCompat.applyEpicFightTransform(poseStack, headTransform);
               TailedBeastCloakEarRenderer.renderEarsAtHead(poseStack, buffer, entity, partialTicks, Math.max(packedLight, 15728880));
            } finally {
               poseStack.func_227865_b_();
            }
         }

         // Without a torso joint the layer stops here, with the body shells and ears already
         // drawn.
         Joint torsoJoint = EpicFightPlayerModeRenderCompat.findJointByNames(model, EpicFightPlayerModeRenderCompat.PLAYER_TORSO_JOINT_NAMES);
         if(torsoJoint == null) {
            return;
         } else {
            poseStack.func_227860_a_();

            try {
               OpenMatrix4f transform = (new OpenMatrix4f()).scale(-1.0F, -1.0F, 1.0F).mulFront(torsoJoint.getAnimatedTransform());
               EpicFightPlayerModeRenderCompat.applyEpicFightTransform(poseStack, transform);
               // Fixed offset of 0.4 down and 0.025 back in the flipped torso frame; the toad sage
               // and on-body weapon layers use the same offset.
               poseStack.func_227861_a_(0.0D, -0.4D, -0.025D);
               TailedBeastCloakRenderer.renderBoilingAccentsAtTorso(poseStack, buffer, entity, partialTicks, Math.max(packedLight, 15728880));
               TailedBeastCloakRenderer.renderTailAtTorso(poseStack, buffer, entity, partialTicks, Math.max(packedLight, 15728880));
            } finally {
               poseStack.func_227865_b_();
            }

         }
      }
   }

   /**
    * Draws the chakra body shells for any living entity: the outer shell first, then the inner
    * one, each only when its alpha is above zero.
    */
   private static void renderTailedBeastCloakBody(LivingEntity player, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poseMatrices, float partialTicks) {
      float intensity = TailedBeastCloakRenderer.renderIntensity(player, partialTicks);
      // An intensity of zero or less skips both shells without asking for their alphas.
      if(intensity <= 0.0F) {
         return;
      } else {
         float innerAlpha = TailedBeastCloakRenderer.innerAlpha(player, partialTicks);
         float outerAlpha = TailedBeastCloakRenderer.outerAlpha(player, partialTicks);
         // Light is raised to at least 15728880, so the shells keep the same brightness in dark
         // places.
         int glowLight = Math.max(packedLight, 15728880);
         // The outer shell also needs shouldRenderOuterShell; it is tinted (1.0, 0.245, 0.095).
         if(outerAlpha > 0.0F && TailedBeastCloakRenderer.shouldRenderOuterShell(player)) {
            IVertexBuilder outer = buffer.getBuffer(EpicFightPlayerModeRenderCompat.TailedBeastCloakBodyRenderTypes.OUTER);
            renderTailedBeastCloakShell(getTailedBeastCloakOuterHeadModel(), getTailedBeastCloakOuterChestModel(), getTailedBeastCloakOuterLegModel(), matrixStack, outer, glowLight, 1.0F, 0.245F, 0.095F, outerAlpha, poseMatrices);
         }

         // The inner shell is tinted (0.8, 0.065, 0.11) and drawn after the outer one.
         if(innerAlpha > 0.0F) {
            IVertexBuilder inner = buffer.getBuffer(EpicFightPlayerModeRenderCompat.TailedBeastCloakBodyRenderTypes.INNER);
            renderTailedBeastCloakShell(getTailedBeastCloakInnerHeadModel(), getTailedBeastCloakInnerChestModel(), getTailedBeastCloakInnerLegModel(), matrixStack, inner, glowLight, 0.8F, 0.065F, 0.11F, innerAlpha, poseMatrices);
         }

      }
   }

   /**
    * Head, chest and legs parts share one vertex builder and one tint; a part that failed to bake
    * is skipped by renderTailedBeastCloakPart.
    */
   private static void renderTailedBeastCloakShell(ClientModel head, ClientModel chest, ClientModel legs, MatrixStack matrixStack, IVertexBuilder vertexBuilder, int packedLight, float red, float green, float blue, float alpha, OpenMatrix4f[] poseMatrices) {
      renderTailedBeastCloakPart(head, matrixStack, vertexBuilder, packedLight, red, green, blue, alpha, poseMatrices);
      renderTailedBeastCloakPart(chest, matrixStack, vertexBuilder, packedLight, red, green, blue, alpha, poseMatrices);
      renderTailedBeastCloakPart(legs, matrixStack, vertexBuilder, packedLight, red, green, blue, alpha, poseMatrices);
   }

   private static void renderTailedBeastCloakPart(ClientModel shellPart, MatrixStack matrixStack, IVertexBuilder vertexBuilder, int packedLight, float red, float green, float blue, float alpha, OpenMatrix4f[] poseMatrices) {
      if(shellPart != null) {
         shellPart.drawAnimatedModel(matrixStack, vertexBuilder, packedLight, red, green, blue, alpha, OverlayTexture.field_229196_a_, poseMatrices);
      }

   }
   /**
    * Builds a BipedModel with the given inflation and empties every part that does not belong to
    * the slot: HEAD keeps only the head, CHEST keeps body and both arms, LEGS keeps both legs.
    * Headwear is always emptied. Any other slot, for example FEET, throws
    * IllegalArgumentException.
    */
   private static ClientModel bakeTailedBeastCloakModel(float inflation, String pass, EquipmentSlotType slot) {
      BipedModel shell = new BipedModel(inflation);
      shell.field_178720_f = new ModelRenderer(shell);
      if(slot == EquipmentSlotType.HEAD) {
         shell.field_78115_e = new ModelRenderer(shell);
         shell.field_178723_h = new ModelRenderer(shell);
         shell.field_178724_i = new ModelRenderer(shell);
         shell.field_178721_j = new ModelRenderer(shell);
         shell.field_178722_k = new ModelRenderer(shell);
      } else if(slot == EquipmentSlotType.CHEST) {
         shell.field_78116_c = new ModelRenderer(shell);
         shell.field_178721_j = new ModelRenderer(shell);
         shell.field_178722_k = new ModelRenderer(shell);
      } else {
         if(slot != EquipmentSlotType.LEGS) {
            throw new IllegalArgumentException("Unsupported Tailed Beast Cloak shell slot: " + slot);
         }

         shell.field_78116_c = new ModelRenderer(shell);
         shell.field_78115_e = new ModelRenderer(shell);
         shell.field_178723_h = new ModelRenderer(shell);
         shell.field_178724_i = new ModelRenderer(shell);
      }

      // The synthetic key stands in for a real armor item during baking, so each pass and slot
      // pair bakes under its own key.
      return CustomModelBakery.bakeBipedCustomArmorModel(shell, getTailedBeastCloakBakeKey(pass, slot), slot, false);
   }

   /**
    * Keys combine pass and slot name, so "outer" with HEAD gives "outer_head" and the registry
    * name "iceeramen:tailed_beast_cloak_epic_shell_outer_head".
    */
   private static ArmorItem getTailedBeastCloakBakeKey(String pass, EquipmentSlotType slot) {
      String key = pass + "_" + slot.func_188450_d();
      ArmorItem bakeKey = TAILED_BEAST_CLOAK_BAKE_KEYS.get(key);
      if(bakeKey == null) {
         bakeKey = new ArmorItem(ArmorMaterial.LEATHER, slot, new Item.Properties());
         bakeKey.setRegistryName(new ResourceLocation("iceeramen", "tailed_beast_cloak_epic_shell_" + key));
         TAILED_BEAST_CLOAK_BAKE_KEYS.put(key, bakeKey);
      }
      return bakeKey;
   }
   /**
    * Render types for the two cloak shells, both textured with the chakra texture and drawing
    * triangles with the block vertex format.
    */
   private static final class TailedBeastCloakBodyRenderTypes extends RenderType {
      private static final int BUFFER_SIZE = 256;
      private static final RenderType INNER = makeInner();
      private static final RenderType OUTER = makeOuter();


      private TailedBeastCloakBodyRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate, boolean needsSorting, Runnable setupTask, Runnable clearTask) {
         super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
      }

      private static RenderType makeInner() {
         // Draw mode 4 is the value of GL11.GL_TRIANGLES used by the other render types in this
         // file; inner and outer differ only in name, the delegate flag, and one state entry near
         // the end of the chain.
         return func_228633_a_("iceeramen:tailed_beast_cloak_epic_inner_triangles", DefaultVertexFormats.field_227849_i_, 4, BUFFER_SIZE, true, false, State.func_228694_a_().func_228724_a_(new RenderState.TextureState(TailedBeastCloakRenderer.CHAKRA_TEXTURE, false, false)).func_228726_a_(field_228515_g_).func_228716_a_(field_228532_x_).func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_).func_228719_a_(field_228528_t_).func_228722_a_(field_228530_v_).func_228727_a_(field_228495_E_).func_228728_a_(false));
      }

      private static RenderType makeOuter() {
         return func_228633_a_("iceeramen:tailed_beast_cloak_epic_outer_triangles", DefaultVertexFormats.field_227849_i_, 4, BUFFER_SIZE, false, false, State.func_228694_a_().func_228724_a_(new RenderState.TextureState(TailedBeastCloakRenderer.CHAKRA_TEXTURE, false, false)).func_228726_a_(field_228515_g_).func_228716_a_(field_228532_x_).func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_).func_228719_a_(field_228528_t_).func_228722_a_(field_228530_v_).func_228727_a_(field_228496_F_).func_228728_a_(false));
      }
   }
   /**
    * All three rock shell parts share one vertex builder and a pulse tint of red 1 + 0.04 × pulse
    * and green 1 + 0.025 × pulse, so a pulse of 1 gives (1.04, 1.025, 1.0) at full alpha.
    */
   private static void renderRockArmorShell(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poseMatrices, float pulse) {
      IVertexBuilder vertexBuilder = EpicFightRenderTypes.getArmorVertexBuilder(buffer, EpicFightRenderTypes.animatedArmor(ROCK_ARMOR_TEXTURE, false), false);
      float red = 1.0F + pulse * 0.04F;
      float green = 1.0F + pulse * 0.025F;
      EpicFightPlayerModeRenderCompat.renderRockArmorPart(getRockArmorHeadModel(), matrixStack, vertexBuilder, packedLight, red, green, 1.0F, poseMatrices);
      EpicFightPlayerModeRenderCompat.renderRockArmorPart(getRockArmorChestModel(), matrixStack, vertexBuilder, packedLight, red, green, 1.0F, poseMatrices);
      EpicFightPlayerModeRenderCompat.renderRockArmorPart(getRockArmorLegModel(), matrixStack, vertexBuilder, packedLight, red, green, 1.0F, poseMatrices);
   }

   private static void renderRockArmorPart(ClientModel model, MatrixStack matrixStack, IVertexBuilder vertexBuilder, int packedLight, float red, float green, float blue, OpenMatrix4f[] poseMatrices) {
      if(model != null) {
         model.drawAnimatedModel(matrixStack, vertexBuilder, packedLight, red, green, blue, 1.0F, OverlayTexture.field_229196_a_, poseMatrices);
      }

   }
   /**
    * Same part emptying as the cloak shells, but any slot other than HEAD or CHEST gets the
    * legs-only shell instead of an exception.
    */
   private static ClientModel bakeRockArmorModel(EquipmentSlotType slot) {
      ArmorItem bakeKey = getRockArmorBakeKey();
      if(bakeKey == null) {
         return null;
      } else {
         BipedModel shell = new BipedModel(ROCK_ARMOR_SHELL_INFLATE);
         shell.field_178720_f = new ModelRenderer(shell);
         if(slot == EquipmentSlotType.HEAD) {
            shell.field_78115_e = new ModelRenderer(shell);
            shell.field_178723_h = new ModelRenderer(shell);
            shell.field_178724_i = new ModelRenderer(shell);
            shell.field_178721_j = new ModelRenderer(shell);
            shell.field_178722_k = new ModelRenderer(shell);
         } else if(slot == EquipmentSlotType.CHEST) {
            shell.field_78116_c = new ModelRenderer(shell);
            shell.field_178721_j = new ModelRenderer(shell);
            shell.field_178722_k = new ModelRenderer(shell);
         } else {
            shell.field_78116_c = new ModelRenderer(shell);
            shell.field_78115_e = new ModelRenderer(shell);
            shell.field_178723_h = new ModelRenderer(shell);
            shell.field_178724_i = new ModelRenderer(shell);
         }

         return CustomModelBakery.bakeBipedCustomArmorModel(shell, bakeKey, slot, false);
      }
   }

   /**
    * A vanilla Items constant used as the bake key for the rock shells and for every mode armor
    * model; it throws IllegalStateException if that constant is not an ArmorItem.
    */
   private static ArmorItem getRockArmorBakeKey() {
      if(!(Items.field_151027_R instanceof ArmorItem)) {
         throw new IllegalStateException("Epic Fight rock armor bake key is not an ArmorItem.");
      } else {
         return (ArmorItem)Items.field_151027_R;
      }
   }
   private static IVertexBuilder getPlayerTextureVertexBuilder(IRenderTypeBuffer buffer, ModeRenderSpec spec) {
      return buffer.getBuffer(IceePlayerModeTextureLayer.textureRenderType(spec));
   }

   /**
    * A null list counts as no rock armor; otherwise it returns true at the first rock armor spec.
    */
   private static boolean hasActiveRockArmorSpec(List<ModeRenderSpec> specs) {
      if(specs == null) {
         return false;
      } else {
         for(ModeRenderSpec spec : specs) {
            if(IceePlayerModeTextureLayer.isRockArmorTexture(spec)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Draws one textured quad in head-joint space for a face spec. With a FaceProjection the quad
    * uses the projected corners, the projection's front-plane Z and its sampled texture window;
    * otherwise the default dojutsu corners and texture window. With no head joint nothing is
    * drawn.
    */
   private static void renderDojutsuFaceOverlay(ClientModel model, AbstractClientPlayerEntity player, ModeRenderSpec spec, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, float alpha) {
      Joint headJoint = findJointByNames(model, HEAD_JOINT_NAMES);
      if(headJoint != null) {
         IVertexBuilder vertexBuilder = buffer.getBuffer(IceePlayerModeTextureLayer.textureRenderType(spec));
         matrixStack.func_227860_a_();

         try {
            applyEpicFightTransform(matrixStack, headJoint.getAnimatedTransform());
            ModeRenderSpec.FaceProjection projection = spec.getFaceProjection();
            // Specs that follow eye height move the quad down by the same offset the default eye
            // renderer uses for this player.
            if(spec.followsEyeHeight()) {
               matrixStack.func_227861_a_(0.0D, -DefaultPlayerEyeRenderer.downwardOffset(player), 0.0D);
            }

            // Pose and normal matrices are read after all transforms, so each vertex lands in the
            // head's animated frame.
            MatrixStack.Entry entry = matrixStack.func_227866_c_();
            Matrix4f matrix = entry.func_227870_a_();
            Matrix3f normal = entry.func_227872_b_();
            // Alpha becomes a byte clamped to 0–255: 0.6 gives 153, while 1.2 or a negative value
            // give 255 and 0.
            int alphaByte = Math.max(0, Math.min(255, (int)(alpha * 255.0F)));
            if(projection != null) {
               float faceZ = projection.getFrontPlaneZ();
               // Vertices go bottom-left, bottom-right, top-right, top-left, keeping the same
               // winding in both branches.
               faceVertex(vertexBuilder, matrix, normal, PROJECTED_FACE_LEFT, PROJECTED_FACE_BOTTOM, faceZ, projection.getSampledMinU(), projection.getSampledMaxV(), packedLight, alphaByte);
               faceVertex(vertexBuilder, matrix, normal, PROJECTED_FACE_RIGHT, PROJECTED_FACE_BOTTOM, faceZ, projection.getSampledMaxU(), projection.getSampledMaxV(), packedLight, alphaByte);
               faceVertex(vertexBuilder, matrix, normal, PROJECTED_FACE_RIGHT, PROJECTED_FACE_TOP, faceZ, projection.getSampledMaxU(), projection.getSampledMinV(), packedLight, alphaByte);
               faceVertex(vertexBuilder, matrix, normal, PROJECTED_FACE_LEFT, PROJECTED_FACE_TOP, faceZ, projection.getSampledMinU(), projection.getSampledMinV(), packedLight, alphaByte);
            } else {
               faceVertex(vertexBuilder, matrix, normal, DOJUTSU_FACE_LEFT, DOJUTSU_FACE_BOTTOM, DOJUTSU_FACE_Z, DOJUTSU_U0, DOJUTSU_V1, packedLight, alphaByte);
               faceVertex(vertexBuilder, matrix, normal, DOJUTSU_FACE_RIGHT, DOJUTSU_FACE_BOTTOM, DOJUTSU_FACE_Z, DOJUTSU_U1, DOJUTSU_V1, packedLight, alphaByte);
               faceVertex(vertexBuilder, matrix, normal, DOJUTSU_FACE_RIGHT, DOJUTSU_FACE_TOP, DOJUTSU_FACE_Z, DOJUTSU_U1, DOJUTSU_V0, packedLight, alphaByte);
               faceVertex(vertexBuilder, matrix, normal, DOJUTSU_FACE_LEFT, DOJUTSU_FACE_TOP, DOJUTSU_FACE_Z, DOJUTSU_U0, DOJUTSU_V0, packedLight, alphaByte);
            }
         } finally {
            matrixStack.func_227865_b_();
         }

      }
   }

	/**
	 * Forge-bus handlers registered by registerModBus; they forward the motion event and patch
	 * renderers as client players, clones and NPCs appear.
	 */
	private static final class EpicFightForgeEvents {
		@SubscribeEvent
		public static void onUpdatePlayerCompositeMotion(UpdatePlayerMotionEvent.CompositeLayer event) {
			EpicFightPlayerModeRenderCompat.onUpdatePlayerCompositeMotion(event);
		}



		/**
		 * A login makes a new local player, so the runtime player renderer is patched again.
		 */
		@SubscribeEvent
		public static void onClientLoggedIn(ClientPlayerNetworkEvent.LoggedInEvent event) {
			if (event.getPlayer() instanceof AbstractClientPlayerEntity)
				EpicFightPlayerModeRenderCompat.ensureRuntimePatchedPlayerRenderer(event.getPlayer());
		}

		/**
		 * Respawn replaces the player object, so the new player is patched.
		 */
		@SubscribeEvent
		public static void onClientRespawn(ClientPlayerNetworkEvent.RespawnEvent event) {
			if (event.getNewPlayer() instanceof AbstractClientPlayerEntity)
				EpicFightPlayerModeRenderCompat.ensureRuntimePatchedPlayerRenderer(event.getNewPlayer());
		}

		@SubscribeEvent
		public static void onClientPlayerJoinWorld(EntityJoinWorldEvent event) {
			// Only client-side worlds are handled; server joins return at once.
			if (event.getWorld() == null || !event.getWorld().func_201670_d())
				return;
			// Each entity kind goes to its own runtime patcher; other entities are ignored.
			if (event.getEntity() instanceof AbstractClientPlayerEntity)
				EpicFightPlayerModeRenderCompat.ensureRuntimePatchedPlayerRenderer((AbstractClientPlayerEntity) event.getEntity());
			else if (event.getEntity() instanceof CrowCloneEntity)
				EpicFightPlayerModeRenderCompat.ensureRuntimePatchedCrowCloneRenderer((CrowCloneEntity) event.getEntity());
			else if (event.getEntity() instanceof ShinobiNpcEntity.CustomEntity)
				EpicFightPlayerModeRenderCompat.ensureRuntimePatchedNpcRenderer((ShinobiNpcEntity.CustomEntity) event.getEntity());
		}
	}



	/**
	 * Covers renderers made after the Add event: the player supplier in the live provider map is
	 * wrapped, layers are installed on this player's current renderer, and the first-person layers
	 * are refreshed. Any Throwable is swallowed, so a failure stops the remaining steps without
	 * affecting the join.
	 */
	private static void ensureRuntimePatchedPlayerRenderer(AbstractClientPlayerEntity player) {
		if (player == null || ClientEngine.instance == null || ClientEngine.instance.renderEngine == null)
			return;
		try {
			wrapPlayerRendererProvider(getRuntimeEntityRendererProvider());
			ClientEngine.instance.renderEngine.hasRendererFor(player);
			applyPatchedPlayerLayers(ClientEngine.instance.renderEngine.getEntityRenderer(player), InfernoSwordFlameRenderer.RenderSpace.WORLD);
			applyRuntimeFirstPersonPlayerLayers();
		} catch (Throwable ignored) {
		}
	}

	/**
	 * The flag is cleared first, so an exception or a renderer that rejects the layers leaves
	 * isEpicFightFirstPersonActive returning false.
	 */
	private static void applyRuntimeFirstPersonPlayerLayers() {
		firstPersonPlayerLayersInstalled = false;
		if (ClientEngine.instance == null || ClientEngine.instance.renderEngine == null)
			return;
		try {
			// Looked up reflectively so a missing first-person renderer does not break loading.
			Object firstPersonRenderer = ClientEngine.instance.renderEngine.getClass().getMethod("getFirstPersonRenderer").invoke(ClientEngine.instance.renderEngine);
			if (firstPersonRenderer instanceof PatchedEntityRenderer) {
				firstPersonPlayerLayersInstalled = applyPatchedPlayerLayers((PatchedEntityRenderer) firstPersonRenderer, InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON);
			}
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Reads the private entityRendererProvider map of the Add event through a cached Field; a null
	 * event or any reflective failure returns null.
	 */
	private static Map<EntityType<?>, Supplier<PatchedEntityRenderer>> getAddEntityRendererProvider(PatchedRenderersEvent.Add event) {
		if (event == null)
			return null;
		try {
			if (addEntityRendererProviderField == null) {
				addEntityRendererProviderField = PatchedRenderersEvent.Add.class.getDeclaredField("entityRendererProvider");
				addEntityRendererProviderField.setAccessible(true);
			}
			return (Map<EntityType<?>, Supplier<PatchedEntityRenderer>>) addEntityRendererProviderField.get(event);
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Same lookup on the live render engine; if ClientEngine.instance is null the resulting
	 * exception is caught and null is returned.
	 */
	private static Map<EntityType<?>, Supplier<PatchedEntityRenderer>> getRuntimeEntityRendererProvider() {
		try {
			if (renderEngineProviderField == null) {
				renderEngineProviderField = ClientEngine.instance.renderEngine.getClass().getDeclaredField("entityRendererProvider");
				renderEngineProviderField.setAccessible(true);
			}
			return (Map<EntityType<?>, Supplier<PatchedEntityRenderer>>) renderEngineProviderField.get(ClientEngine.instance.renderEngine);
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Replaces the player supplier with a wrapper unless the supplier already in the map is one of
	 * this class's wrappers. When the Add event wraps first, the runtime call later finds the
	 * wrapper and returns, so layers are not installed twice per build.
	 */
	private static void wrapPlayerRendererProvider(Map<EntityType<?>, Supplier<PatchedEntityRenderer>> providers) {
		if (providers == null)
			return;
		Supplier<PatchedEntityRenderer> originalProvider = providers.get(EntityType.field_200729_aH);
		if (originalProvider == null || WRAPPED_PLAYER_RENDERER_PROVIDERS.contains(originalProvider))
			return;

		// Each get() builds a renderer through the original supplier and installs the world-space
		// player layers on it before returning it.
		Supplier<PatchedEntityRenderer> wrappedProvider = new Supplier<PatchedEntityRenderer>() {
			@Override
			public PatchedEntityRenderer get() {
				PatchedEntityRenderer renderer = originalProvider.get();
				applyPatchedPlayerLayers(renderer, InfernoSwordFlameRenderer.RenderSpace.WORLD);
				return renderer;
			}
		};
		WRAPPED_PLAYER_RENDERER_PROVIDERS.add(wrappedProvider);
		providers.put(EntityType.field_200729_aH, wrappedProvider);
	}

	/**
	 * Pain gets PainPatchedRenderer only when no supplier is present, then the vanilla key's
	 * supplier and each Shinobi NPC supplier are wrapped to install NPC layers.
	 */
	static void wrapNpcRendererProviders(Map<EntityType<?>, Supplier<PatchedEntityRenderer>> providers) {
		if (providers == null)
			return;
		providers.putIfAbsent(OuterPathEntities.PAIN, PainPatchedRenderer::new);
		wrapNpcRendererProvider(providers, npcRendererProviderKey());
		for (EntityType<ShinobiNpcEntity.CustomEntity> type : ShinobiNpcEntity.entityTypes()) {
			wrapNpcRendererProvider(providers, type);
		}
	}

	// Vanilla entity type whose patched renderer provider is wrapped for the NPCs.
	static EntityType<?> npcRendererProviderKey() {
		return EntityType.field_200725_aD;
	}

	/**
	 * Missing suppliers and suppliers already wrapped are left alone, as with the player.
	 */
	private static void wrapNpcRendererProvider(Map<EntityType<?>, Supplier<PatchedEntityRenderer>> providers, EntityType<?> providerKey) {
		Supplier<PatchedEntityRenderer> originalProvider = providers.get(providerKey);
		if (originalProvider == null || WRAPPED_NPC_RENDERER_PROVIDERS.contains(originalProvider))
			return;

		Supplier<PatchedEntityRenderer> wrappedProvider = installingProvider(originalProvider,
				EpicFightPlayerModeRenderCompat::applyPatchedNpcLayers);
		WRAPPED_NPC_RENDERER_PROVIDERS.add(wrappedProvider);
		providers.put(providerKey, wrappedProvider);
	}

	/**
	 * Generic supplier wrapper: each get() calls the source and passes the result, even null, to
	 * the installer before returning it. A null source or installer throws
	 * IllegalArgumentException when the wrapper is built.
	 */
	static <T> Supplier<T> installingProvider(Supplier<T> source, Consumer<T> installer) {
		if (source == null || installer == null)
			throw new IllegalArgumentException("Renderer provider and installer are required.");
		return new Supplier<T>() {
			@Override
			public T get() {
				T renderer = source.get();
				installer.accept(renderer);
				return renderer;
			}
		};
	}

	/**
	 * Installs every player layer, keyed by the vanilla layer class it stands in for, and returns
	 * true only when the renderer is a PatchedLivingEntityRenderer. The render space is passed to
	 * the layers that behave differently in first person; the Asura layer receives it as a
	 * boolean.
	 */
	private static boolean applyPatchedPlayerLayers(PatchedEntityRenderer renderer, InfernoSwordFlameRenderer.RenderSpace renderSpace) {
		if (renderer instanceof PatchedLivingEntityRenderer) {
			PatchedLivingEntityRenderer livingRenderer = (PatchedLivingEntityRenderer) renderer;
			livingRenderer.addPatchedLayer(IceePlayerModeTextureLayer.class, new PlayerTexturePatchedLayer());
			// The moon petrify vein layer registers itself on the renderer.
			MoonPetrifyVeinPatchedLayer.register(livingRenderer);
			livingRenderer.addPatchedLayer(AsuraPlayerLayer.class, new AsuraPatchedLayer(renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON));
			livingRenderer.addPatchedLayer(PlayerSusanooLayer.class, new PlayerSusanooPatchedLayer(renderSpace));
			livingRenderer.addPatchedLayer(CombatControlBurstPlayerLayer.class, new CombatControlBurstPatchedLayer(renderSpace));
			livingRenderer.addPatchedLayer(TailedBeastCloakLayer.class, new TailedBeastCloakPatchedLayer(renderSpace));
			livingRenderer.addPatchedLayer(IceePlayerModeArmorLayer.class, new PlayerModeArmorPatchedLayer());
			livingRenderer.addPatchedLayer(TsuchigumoCreationBodyPlayerLayer.class, new TsuchigumoCreationBodyPatchedLayer(renderSpace));
			livingRenderer.addPatchedLayer(TenseiganTruthSeekingOrbLayer.class, new TenseiganTruthSeekingOrbPatchedLayer(renderSpace));
			livingRenderer.addPatchedLayer(BipedArmorLayer.class, new PlayerEquippedArmorPatchedLayer(renderSpace));
			livingRenderer.addPatchedLayer(PlayerCurseMarkLayer.class, new PlayerCurseMarkPatchedLayer());
			livingRenderer.addPatchedLayer(HeldItemLayer.class, new KabutowariItemInHandPatchedLayer());
			livingRenderer.addPatchedLayer(IceeOnBodyWeaponLayer.class, new OnBodyWeaponPatchedLayer());
			livingRenderer.addPatchedLayer(ToadSageShoulderLayer.class, new ToadSageShoulderPatchedLayer());
			livingRenderer.addPatchedLayer(VillageMissionCarriedScrollLayer.class, new CarriedScrollPatchedLayer());
			livingRenderer.addPatchedLayer(HalloweenGunbaiKamaLayer.class, new HalloweenGunbaiKamaPatchedLayer());
			livingRenderer.addPatchedLayer(UzumakiJutsuEntityRenderer.RasenganHeldPlayerLayer.class, new RasenganHeldPatchedLayer(renderSpace));
			livingRenderer.addPatchedLayer(ChidoriJutsuEntityRenderer.ChidoriHeldPlayerLayer.class, new ChidoriHeldPatchedLayer(renderSpace));
			livingRenderer.addPatchedLayer(SoulRemovalRenderer.SoulHeldPlayerLayer.class, new SoulHeldPatchedLayer(renderSpace));
			livingRenderer.addPatchedLayer(SaiJutsuEntityRenderer.SaiScrollHeldPlayerLayer.class, new SaiScrollHeldPatchedLayer(renderSpace));
			livingRenderer.addPatchedLayer(SenjuJutsuEntityRenderer.WoodArmAttachmentLayer.class, new WoodArmAttachmentPatchedLayer(renderSpace));
			livingRenderer.addPatchedLayer(InfernoSwordFlameLayer.class, new InfernoSwordFlamePatchedLayer(renderSpace));
			return true;
		}
		return false;
	}

	/**
	 * Installs the NPC layers on a PatchedLivingEntityRenderer and does nothing for any other
	 * renderer; the same method serves Pain, the vanilla NPC key and every Shinobi NPC type.
	 */
	private static void applyPatchedNpcLayers(PatchedEntityRenderer renderer) {
		if (renderer instanceof PatchedLivingEntityRenderer) {
			PatchedLivingEntityRenderer livingRenderer = (PatchedLivingEntityRenderer) renderer;
			livingRenderer.addPatchedLayer(PainPathRenderer.BodyLayer.class, new PainPatchedLayer());
			livingRenderer.addPatchedLayer(ShinobiNpcRenderer.FinalsSasukeSharinganLayer.class, new ShinobiNpcSharinganPatchedLayer());
			livingRenderer.addPatchedLayer(InfernoSwordFlameLayer.class, new InfernoSwordFlameNpcPatchedLayer());
			livingRenderer.addPatchedLayer(ShinobiNpcRenderer.FatedBrothersSusanooLayer.class, new FatedBrothersSusanooPatchedLayer());
			livingRenderer.addPatchedLayer(EmsUchihaSusanooLayer.class, new EmsUchihaSusanooPatchedLayer());
			livingRenderer.addPatchedLayer(ShinobiNpcRenderer.SasukeClanMissionHeldItemLayer.class, new ShinobiNpcHeldItemPatchedLayer());
			livingRenderer.addPatchedLayer(NpcModeArmorLayer.class, new NpcModeArmorPatchedLayer());
			livingRenderer.addPatchedLayer(NpcOutfitArmorLayer.class, new NpcOutfitArmorPatchedLayer());
			livingRenderer.addPatchedLayer(NpcCurseMarkLayer.class, new NpcCurseMarkPatchedLayer());
			livingRenderer.addPatchedLayer(NpcTailedBeastCloakLayer.class, new NpcTailedBeastCloakPatchedLayer());
			livingRenderer.addPatchedLayer(NpcTenseiganOrbLayer.class, new NpcTenseiganOrbPatchedLayer());
			livingRenderer.addPatchedLayer(NpcAsuraModeLayer.class, new NpcAsuraPatchedLayer());
			MoonPetrifyVeinPatchedLayer.register(livingRenderer);
		}
	}

	/**
	 * NPC counterpart of TailedBeastCloakPatchedLayer with the same shells, ears, offsets and
	 * light floor, but with no render-space or first-person checks.
	 */
	private static final class NpcTailedBeastCloakPatchedLayer
			extends PatchedLayer<ShinobiNpcEntity.CustomEntity, LivingEntityPatch<ShinobiNpcEntity.CustomEntity>,
			ShinobiNpcRenderer.ModelShinobiNpc, NpcTailedBeastCloakLayer> {
		@Override
		public void renderLayer(LivingEntityPatch<ShinobiNpcEntity.CustomEntity> entityPatch,
				ShinobiNpcEntity.CustomEntity npc, NpcTailedBeastCloakLayer originalLayer, MatrixStack matrixStack,
				IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poseMatrices,
				float yaw, float pitch, float partialTicks) {
			if (entityPatch == null || npc == null || poseMatrices == null
					|| !TailedBeastCloakRenderer.shouldRender(npc))
				return;
			ClientModel model = entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			if (model == null)
				return;

			renderTailedBeastCloakBody(npc, matrixStack, buffer, packedLight, poseMatrices, partialTicks);
			Joint headJoint = findJointByNames(model, HEAD_JOINT_NAMES);
			if (headJoint != null) {
				matrixStack.func_227860_a_();
				try {
					OpenMatrix4f headTransform = new OpenMatrix4f().scale(-1.0F, -1.0F, 1.0F).mulFront(headJoint.getAnimatedTransform());
					applyEpicFightTransform(matrixStack, headTransform);
					TailedBeastCloakEarRenderer.renderEarsAtHead(matrixStack, buffer, npc, partialTicks, Math.max(packedLight, 15728880));
				} finally {
					matrixStack.func_227865_b_();
				}
			}

			Joint torsoJoint = findJointByNames(model, PLAYER_TORSO_JOINT_NAMES);
			if (torsoJoint == null)
				return;

			matrixStack.func_227860_a_();
			try {
				OpenMatrix4f torsoTransform = new OpenMatrix4f().scale(-1.0F, -1.0F, 1.0F).mulFront(torsoJoint.getAnimatedTransform());
				applyEpicFightTransform(matrixStack, torsoTransform);
				matrixStack.func_227861_a_(0.0D, -0.4D, -0.025D);
				TailedBeastCloakRenderer.renderBoilingAccentsAtTorso(matrixStack, buffer, npc, partialTicks, Math.max(packedLight, 15728880));
				TailedBeastCloakRenderer.renderTailAtTorso(matrixStack, buffer, npc, partialTicks, Math.max(packedLight, 15728880));
			} finally {
				matrixStack.func_227865_b_();
			}
		}
	}

	/**
	 * Draws the Tenseigan orb at the NPC's vanilla layer root; unlike the player layer no crouch
	 * compensation is applied. A null model skips only the bind-pose step inside
	 * applyPlayerVanillaLayerRoot.
	 */
	private static final class NpcTenseiganOrbPatchedLayer
			extends PatchedLayer<ShinobiNpcEntity.CustomEntity, LivingEntityPatch<ShinobiNpcEntity.CustomEntity>, ShinobiNpcRenderer.ModelShinobiNpc, NpcTenseiganOrbLayer> {
		@Override
		public void renderLayer(LivingEntityPatch<ShinobiNpcEntity.CustomEntity> entityPatch, ShinobiNpcEntity.CustomEntity npc, NpcTenseiganOrbLayer originalLayer, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poseMatrices, float yaw, float pitch, float partialTicks) {
			if (entityPatch == null || npc == null || poseMatrices == null || !TenseiganTruthSeekingOrbRenderer.shouldRender(npc))
				return;
			ClientModel model = entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			matrixStack.func_227860_a_();
			try {
				applyPlayerVanillaLayerRoot(matrixStack, model);
				TenseiganTruthSeekingOrbRenderer.renderAtPlayerRoot(matrixStack, buffer, npc, partialTicks, packedLight);
			} finally {
				matrixStack.func_227865_b_();
			}
		}
	}

	/**
	 * Draws the NPC's active mode armor specs as baked armor models skinned with the NPC pose, one
	 * push/pop per spec.
	 */
	private static final class NpcModeArmorPatchedLayer extends PatchedLayer<ShinobiNpcEntity.CustomEntity, LivingEntityPatch<ShinobiNpcEntity.CustomEntity>, ShinobiNpcRenderer.ModelShinobiNpc, NpcModeArmorLayer> {
		@Override
		public void renderLayer(LivingEntityPatch<ShinobiNpcEntity.CustomEntity> entityPatch, ShinobiNpcEntity.CustomEntity npc, NpcModeArmorLayer originalLayer,
				MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poseMatrices, float yaw, float pitch, float partialTicks) {
			if (entityPatch == null || npc == null || npc.func_82150_aj() || poseMatrices == null)
				return;

			for (ModeRenderSpec spec : NpcModeArmorLayer.activeSpecs(npc)) {
				EquipmentSlotType slot = spec.getArmorSlot();
				if (slot == null || spec.getArmorTexture() == null)
					continue;

				ClientModel armorModel = getModeArmorModel(spec);
				if (armorModel == null)
					continue;

				matrixStack.func_227860_a_();
				try {
					// Feet pieces get the wider X and Z scale inside their own push.
					if (slot == EquipmentSlotType.FEET)
						matrixStack.func_227862_a_(ICEE_FEET_LEG_VISUAL_XZ_SCALE, 1.0F, ICEE_FEET_LEG_VISUAL_XZ_SCALE);
					// Mode armor draws with full white tint and glint off, using the spec's
					// texture.
					renderArmor(matrixStack, buffer, packedLight, false, armorModel, 1.0F, 1.0F, 1.0F, spec.getArmorTexture(), poseMatrices);
				} finally {
					matrixStack.func_227865_b_();
				}
			}
		}
	}

	/**
	 * Draws an NPC's outfit pieces as baked armor through the same pass used for equipped armor.
	 */
	private static final class NpcOutfitArmorPatchedLayer
			extends PatchedLayer<ShinobiNpcEntity.CustomEntity, LivingEntityPatch<ShinobiNpcEntity.CustomEntity>, ShinobiNpcRenderer.ModelShinobiNpc, NpcOutfitArmorLayer> {
		@Override
		public void renderLayer(LivingEntityPatch<ShinobiNpcEntity.CustomEntity> entityPatch, ShinobiNpcEntity.CustomEntity npc,
				NpcOutfitArmorLayer originalLayer, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
				OpenMatrix4f[] poseMatrices, float yaw, float pitch, float partialTicks) {
			// The entity patch is not needed here; outfit pieces render even when it is null.
			if (npc == null || npc.func_82150_aj() || poseMatrices == null)
				return;

			// begin and end bracket every outfit draw, and end runs in finally so it also runs
			// when a draw throws.
			NpcOutfitPropVisibility.begin(npc);
			try {
				for (EquipmentSlotType slot : NpcOutfitArmorLayer.SLOTS) {
					ItemStack stack = NpcOutfitArmorLayer.outfitPiece(npc, slot);
					if (stack.func_190926_b())
						continue;
					// Non-empty outfit pieces are treated as ArmorItem stacks and passed to the
					// shared cache like worn armor.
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

	/**
	 * Extends Epic Fight's item-in-hand layer so the drawing itself stays in the superclass.
	 */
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

	/**
	 * Crow clones only get layers installed on their current renderer; their provider is not
	 * wrapped.
	 */
	private static void ensureRuntimePatchedCrowCloneRenderer(CrowCloneEntity clone) {
		if (clone == null || ClientEngine.instance == null || ClientEngine.instance.renderEngine == null)
			return;
		try {
			ClientEngine.instance.renderEngine.hasRendererFor(clone);
			applyPatchedCrowCloneLayers(ClientEngine.instance.renderEngine.getEntityRenderer(clone));
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Wraps the NPC suppliers in the live provider map, then installs layers on this NPC's current
	 * renderer; failures are swallowed like the player path.
	 */
	private static void ensureRuntimePatchedNpcRenderer(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null || ClientEngine.instance == null || ClientEngine.instance.renderEngine == null)
			return;
		try {
			wrapNpcRendererProviders(getRuntimeEntityRendererProvider());
			ClientEngine.instance.renderEngine.hasRendererFor(npc);
			applyPatchedNpcLayers(ClientEngine.instance.renderEngine.getEntityRenderer(npc));
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Installs the clone's equipped armor, mode texture and mode armor layers.
	 */
	private static void applyPatchedCrowCloneLayers(PatchedEntityRenderer renderer) {
		if (!(renderer instanceof PatchedLivingEntityRenderer))
			return;

		PatchedLivingEntityRenderer livingRenderer = (PatchedLivingEntityRenderer) renderer;
		livingRenderer.addPatchedLayer(CrowCloneRenderer.CrowCloneEquipmentArmorLayer.class, new CrowCloneEquippedArmorPatchedLayer());
		livingRenderer.addPatchedLayer(CrowCloneModeTextureLayer.class, new CrowCloneTexturePatchedLayer());
		livingRenderer.addPatchedLayer(CrowCloneModeArmorLayer.class, new CrowCloneModeArmorPatchedLayer());
	}

	/**
	 * Emits one vertex: position through the pose matrix, white colour with the given alpha byte,
	 * UV, the no-overlay constant, packed light, and the normal (0, 0, −1) through the normal
	 * matrix.
	 */
	private static void faceVertex(IVertexBuilder vertexBuilder, Matrix4f matrix, Matrix3f normal, float x, float y, float z, float u, float v, int packedLight,
			int alpha) {
		vertexBuilder.func_227888_a_(matrix, x, y, z).func_225586_a_(255, 255, 255, alpha).func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_)
				.func_227886_a_(packedLight).func_227887_a_(normal, 0.0F, 0.0F, -1.0F).func_181675_d();
	}

	/**
	 * Held-item layer for players that hides items during Susanoo views and can draw an extra
	 * off-hand axe next to the Kabutowari.
	 */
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
			super.renderLayer(entityPatch, player, originalLayer, matrixStack, buffer, packedLight, poseMatrices, yaw, pitch, partialTicks);
			// After the normal held-item pass, the extra draw happens only when the patch reports
			// the off-hand item as not valid.
			if (player == null || entityPatch == null || entityPatch.isOffhandItemValid())
				return;

			ItemStack mainHand = player.func_184614_ca();
			ItemStack offHand = player.func_184592_cb();
			// The main hand must hold the Kabutowari item and the off hand an item KabutowariItem
			// accepts as an axe.
			if (mainHand.func_190926_b() || mainHand.func_77973_b() != KabutowariItem.block || !KabutowariItem.isOffhandAxe(offHand))
				return;
			if (ClientEngine.instance == null || ClientEngine.instance.renderEngine == null)
				return;

			// The off-hand item is drawn with Epic Fight's item renderer for that item; an item
			// with no renderer is skipped.
			RenderItemBase itemRenderer = ClientEngine.instance.renderEngine.getItemRenderer(offHand.func_77973_b());
			if (itemRenderer != null)
				itemRenderer.renderItemInHand(offHand, entityPatch, Hand.OFF_HAND, buffer, matrixStack, packedLight);
		}
	}

	/**
	 * Draws the kama half of the dual Gunbai in the off hand through Epic Fight's item renderer.
	 */
	private static final class HalloweenGunbaiKamaPatchedLayer
			extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>,
					HalloweenGunbaiKamaLayer> {
		/**
		 * Direction passed to renderKama.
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
			RenderItemBase itemRenderer = ClientEngine.instance.renderEngine.getItemRenderer(kama.func_77973_b());
			if (itemRenderer == null)
				return;
			// The item draw is handed over as a callback, so HalloweenGunbaiChain chooses when to
			// run it within its own transforms.
			HalloweenGunbaiChain.renderKama(player, matrixStack, buffer, packedLight, DOWN,
					() -> itemRenderer.renderItemInHand(kama, entityPatch, Hand.OFF_HAND, buffer, matrixStack, packedLight));
		}
	}

	/**
	 * Places the carried mission scroll on the torso joint; unlike other torso layers here it uses
	 * the joint transform without the X/Y flip or the fixed offset.
	 */
	private static final class CarriedScrollPatchedLayer
			extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>,
					VillageMissionCarriedScrollLayer> {
		@Override
		public void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch, AbstractClientPlayerEntity player,
				VillageMissionCarriedScrollLayer originalLayer, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
				OpenMatrix4f[] poseMatrices, float yaw, float pitch, float partialTicks) {
			if (entityPatch == null || !VillageMissionCarriedScrollLayer.shouldRender(player) || shouldSkipFirstPersonOwner(player))
				return;
			ClientModel model = entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			Joint torso = findJointByNames(model, PLAYER_TORSO_JOINT_NAMES);
			if (torso == null)
				return;
			matrixStack.func_227860_a_();
			try {
				applyEpicFightTransform(matrixStack, torso.getAnimatedTransform());
				VillageMissionCarriedScrollLayer.renderAtTorso(matrixStack, buffer, packedLight);
			} finally {
				matrixStack.func_227865_b_();
			}
		}
	}

	/**
	 * Places the soul from soul removal at the animated left hand for the world and first-person
	 * renderers.
	 */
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
			// Spectators never draw; the world copy skips the first-person owner; both need an
			// active soul removal for the player.
			boolean firstPerson = this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON;
			if (patch == null || player == null || player.func_175149_v()
					|| !firstPerson && shouldSkipFirstPersonOwner(player) || SoulRemovalRenderer.findActive(player) == null)
				return;
			ClientModel model = patch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			Joint leftHand = findHandAttachmentJoint(model, HandSide.LEFT);
			if (leftHand == null)
				return;

			// Place the soul at the left palm; rotation is left to SoulRemovalRenderer.
			OpenMatrix4f heldTransform = new OpenMatrix4f().translate(0.0F, 0.0F, -0.12F);
			// mulFront puts the joint transform in front, so the 0.12 offset is taken along the
			// hand joint's own −Z axis.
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

	/**
	 * Draws a held Rasengan orb or a held rasenshuriken at the animated left hand.
	 */
	private static final class RasenganHeldPatchedLayer
			extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>,
					UzumakiJutsuEntityRenderer.RasenganHeldPlayerLayer> {
		private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

		private RasenganHeldPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace) {
			// A null render space is treated as WORLD.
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
			if (player == null || entityPatch == null || player.func_175149_v()
					|| renderSpace == InfernoSwordFlameRenderer.RenderSpace.WORLD && shouldSkipFirstPersonOwner(player))
				return;
			// With neither a held rasenshuriken nor a held Rasengan there is nothing to draw.
			RasenshurikenController wind = RasenshurikenController.findHeld(player);
			UzumakiJutsuEntities.RasenganEntity rasengan = UzumakiJutsuEntityRenderer.RasenganHeldRenderHandler.findHeldRasengan(player, partialTicks);
			if (rasengan == null && wind == null)
				return;
			ClientModel model = entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			// Tool_L is tried before Hand_L; with neither joint nothing is drawn.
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
					// The rasenshuriken path uses only the hand joint's translation raised by
					// 0.12, so it does not take on the hand's rotation as the orb path does.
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
					// The orb is scaled 0.86 in first person and 0.84 in the world, and first
					// person always uses level of detail 0.
					float scaleMultiplier = firstPerson ? 0.86F : 0.84F;
					UzumakiJutsuEntityRenderer.RasenganRenderer.renderHeldOrb(rasengan, matrixStack, buffer,
							partialTicks, scaleMultiplier, firstPerson ? 0 : UzumakiJutsuEntityRenderer.RasenganHeldRenderHandler.getHeldLod(player));
				}
			} finally {
				matrixStack.func_227865_b_();
			}
		}
	}

	/**
	 * Draws a held Sai scroll and/or ink flush at the left hand; the first-person copy needs Epic
	 * Fight's first-person view to be active.
	 */
	private static final class SaiScrollHeldPatchedLayer extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>, SaiJutsuEntityRenderer.SaiScrollHeldPlayerLayer> {
		private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

		private SaiScrollHeldPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace) {
			this.renderSpace = renderSpace == null ? InfernoSwordFlameRenderer.RenderSpace.WORLD : renderSpace;
		}

		@Override
		public void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch, AbstractClientPlayerEntity player, SaiJutsuEntityRenderer.SaiScrollHeldPlayerLayer originalLayer, MatrixStack stack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poseMatrices, float yaw, float pitch, float partialTicks) {
			if (this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON && !isEpicFightFirstPersonActive()) {
				return;
			}
			// Invisible, spectating or fully concealed players draw nothing, and the world copy
			// skips the first-person owner.
			if (player == null || entityPatch == null || player.func_175149_v() || player.func_82150_aj() || CrowConcealmentClientState.isFullyConcealed(player) || this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.WORLD && shouldSkipFirstPersonOwner(player)) {
				return;
			}
			SaiScrollCastEntity scroll = SaiJutsuEntityRenderer.findHeldScroll(player);
			SaiInkFlushEntity flush = SaiInkFlushRenderer.findHeldFlush(player);
			if (scroll == null && flush == null) {
				return;
			}
			ClientModel model = (ClientModel)entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			Joint handJoint = findHandAttachmentJoint(model, HandSide.LEFT);
			if (handJoint == null) {
				return;
			}
			OpenMatrix4f transform = new OpenMatrix4f().translate(0.0F, 0.0F, -0.12F);
			transform.mulFront(handJoint.getAnimatedTransform());
			stack.func_227860_a_();
			try {
				applyEpicFightTransform(stack, transform);
				// Rotates −80 degrees about a fixed unit axis in the hand frame before the
				// optional first-person offset, so both items share one orientation.
				stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(-80.0F));
				if (this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON) {
					SaiJutsuEntityRenderer.applyFirstPersonScrollOffset(stack);
				}
				if (scroll != null) {
					// Scroll and flush can both be drawn in the same frame, each told whether this
					// is first person.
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

	/**
	 * Records where the wood arm attaches by mapping the primary-hand joint, offset 0.10 forward,
	 * into world space.
	 */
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
			// Uses the player's primary hand side, so left-handed players attach to the left
			// joint.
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
				// Nothing is recorded when attachmentPointToWorld returns null.
				if (worldOrigin != null) {
					SenjuJutsuEntityRenderer.recordEpicFightHand(player, worldOrigin, this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON);
				}
			} finally {
				matrixStack.func_227865_b_();
			}
		}
	}

	/**
	 * Draws a held Chidori at the left hand and, in Epic Fight's first person, the active spear
	 * beam from the same point.
	 */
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
			// Spear beams are looked up only for the first-person copy.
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
				// The held visual scales 0.80 in first person and 0.93 in the world, with level of
				// detail 0 in first person; renderHeld is called even when only a spear beam was
				// found and chidori is null.
				ChidoriJutsuEntityRenderer.renderHeld(chidori, matrixStack, buffer, partialTicks, firstPerson ? 0.80F : 0.93F, firstPerson ? 0 : ChidoriJutsuEntityRenderer.getHeldLod(player), firstPerson);
			} finally {
				matrixStack.func_227865_b_();
			}
			// The beam gets a fresh push that applies only the translation part of the hand
			// transform, so it keeps the stack's orientation.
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

	/**
	 * Attaches inferno flame emission and Kiba lightning to each weapon component an NPC holds, at
	 * the matching tool joint.
	 */
	private static final class InfernoSwordFlameNpcPatchedLayer extends PatchedLayer<ShinobiNpcEntity.CustomEntity, LivingEntityPatch<ShinobiNpcEntity.CustomEntity>, ShinobiNpcRenderer.ModelShinobiNpc, InfernoSwordFlameLayer<ShinobiNpcEntity.CustomEntity, ShinobiNpcRenderer.ModelShinobiNpc>> {
		@Override
		public void renderLayer(LivingEntityPatch<ShinobiNpcEntity.CustomEntity> entityPatch, ShinobiNpcEntity.CustomEntity npc, InfernoSwordFlameLayer<ShinobiNpcEntity.CustomEntity, ShinobiNpcRenderer.ModelShinobiNpc> originalLayer, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poseMatrices, float yaw, float pitch, float partialTicks) {
			// When neither effect applies, the NPC's stored emission is cleared so an old flame
			// does not linger.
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
			// Missing profile, model, armature or render engine also clears the emission before
			// returning.
			if (profile == null || model == null || model.getArmature() == null || ClientEngine.instance == null || ClientEngine.instance.renderEngine == null) {
				InfernoSwordFlameRenderer.clearEntityEmission(npc.func_145782_y());
				return;
			}
			// Worked out once per frame and shared by every component.
			boolean basicAttackActive = isEpicFightBasicAttackActive(entityPatch);
			for (InfernoSwordFlameProfile.Component component : profile.getComponents()) {
				boolean offhand = component.getAttachment() == InfernoSwordFlameProfile.Attachment.OFF_HAND;
				Hand hand = offhand ? Hand.OFF_HAND : Hand.MAIN_HAND;
				// Off-hand components attach to Tool_L and all others to Tool_R.
				String jointName = offhand ? "Tool_L" : "Tool_R";
				Joint toolJoint = model.getArmature().searchJointByName(jointName);
				ItemStack attachmentStack = InfernoSwordFlameProfiles.attachmentStack(npc, profile, component);
				// An empty attachment stack clears only that component's emission.
				if (attachmentStack.func_190926_b()) {
					InfernoSwordFlameRenderer.clearComponentEmission(npc.func_145782_y(), profile.getWeaponPath(), component.getId());
					continue;
				}
				RenderItemBase itemRenderer = ClientEngine.instance.renderEngine.getItemRenderer(attachmentStack.func_77973_b());
				if (toolJoint == null || itemRenderer == null) {
					continue;
				}

				// The item renderer's correction matrix is placed behind the tool joint transform,
				// then the third-person camera transform for that hand is applied, matching how
				// the item itself is drawn.
				OpenMatrix4f transform = new OpenMatrix4f(itemRenderer.getCorrectionMatrix(attachmentStack, entityPatch, hand));
				transform.mulFront(toolJoint.getAnimatedTransform());
				matrixStack.func_227860_a_();
				try {
					applyEpicFightTransform(matrixStack, transform);
					InfernoSwordFlameRenderer.applyItemCameraTransform(matrixStack, attachmentStack, npc, offhand ? ItemCameraTransforms.TransformType.THIRD_PERSON_LEFT_HAND : ItemCameraTransforms.TransformType.THIRD_PERSON_RIGHT_HAND, offhand);
					if (renderInferno) {
						// NPC emission always uses WORLD space.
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

	/**
	 * Player version of the inferno and Kiba attachment layer, with separate world and
	 * first-person copies.
	 */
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
			// The world copy skips the local owner only while Epic Fight's first-person view is
			// active; in vanilla first person the world copy still runs.
			if (this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.WORLD && shouldSkipFirstPersonOwner(player) && isEpicFightFirstPersonActive()) {
				return;
			}
			boolean renderInferno = player != null && InfernoSwordFlameRenderer.shouldRenderWeapon(player);
			boolean renderKiba = player != null && KibaBladeLightningRenderer.shouldRenderWeapon(player);
			if (player == null || entityPatch == null || !(renderInferno || renderKiba)) {
				if (player != null) {
					InfernoSwordFlameRenderer.clearEntityEmission(player.func_145782_y());
				}
				return;
			}
			ItemStack mainHandStack = player.func_184614_ca();
			InfernoSwordFlameProfile profile = InfernoSwordFlameProfiles.get(mainHandStack);
			ClientModel model = (ClientModel)entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			if (profile == null || model == null || model.getArmature() == null || ClientEngine.instance == null || ClientEngine.instance.renderEngine == null) {
				InfernoSwordFlameRenderer.clearEntityEmission(player.func_145782_y());
				return;
			}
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
					InfernoSwordFlameRenderer.applyItemCameraTransform(matrixStack, attachmentStack, player, offhand ? ItemCameraTransforms.TransformType.THIRD_PERSON_LEFT_HAND : ItemCameraTransforms.TransformType.THIRD_PERSON_RIGHT_HAND, offhand);
					if (renderInferno) {
						// Player emission is tagged with this layer's render space, so world and
						// first-person emission stay apart.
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

    /**
     * Draws the NPC Sharingan in head-joint space when the original layer allows this NPC; with no
     * head joint nothing is drawn.
     */
    private static final class ShinobiNpcSharinganPatchedLayer extends PatchedLayer<ShinobiNpcEntity.CustomEntity, LivingEntityPatch<ShinobiNpcEntity.CustomEntity>, ShinobiNpcRenderer.ModelShinobiNpc, ShinobiNpcRenderer.FinalsSasukeSharinganLayer> {
        @Override
        public void renderLayer(LivingEntityPatch<ShinobiNpcEntity.CustomEntity> entitypatch, ShinobiNpcEntity.CustomEntity entity, ShinobiNpcRenderer.FinalsSasukeSharinganLayer originalLayer, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poses, float yaw, float pitch, float partialTicks) {
            if (entity != null && entitypatch != null && originalLayer != null && originalLayer.shouldRenderEntity(entity)) {
                ClientModel model = (ClientModel)entitypatch.getEntityModel((Models) ClientModels.LOGICAL_CLIENT);
                Joint headJoint = EpicFightPlayerModeRenderCompat.findJointByNames(model, HEAD_JOINT_NAMES);
                if (headJoint == null) {
                    return;
                }

                matrixStack.func_227860_a_();
                try {
                    EpicFightPlayerModeRenderCompat.applyEpicFightTransform(matrixStack, headJoint.getAnimatedTransform());
                    originalLayer.renderEpicHeadLocal(matrixStack, buffer, packedLight, entity);
                } finally {
                    matrixStack.func_227865_b_();
                }

            }
        }
    }

    /**
     * Feeds the Fated Brothers Susanoo a pose taken from the NPC's Epic Fight joints instead of
     * the vanilla model; a null pose array skips it.
     */
    private static final class FatedBrothersSusanooPatchedLayer extends PatchedLayer<ShinobiNpcEntity.CustomEntity, LivingEntityPatch<ShinobiNpcEntity.CustomEntity>, ShinobiNpcRenderer.ModelShinobiNpc, ShinobiNpcRenderer.FatedBrothersSusanooLayer> {
        @Override
        public void renderLayer(LivingEntityPatch<ShinobiNpcEntity.CustomEntity> entitypatch, ShinobiNpcEntity.CustomEntity entity, ShinobiNpcRenderer.FatedBrothersSusanooLayer originalLayer, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poses, float yaw, float pitch, float partialTicks) {
            if (entity != null && entitypatch != null && originalLayer != null && poses != null) {
                ClientModel model = (ClientModel)entitypatch.getEntityModel((Models) ClientModels.LOGICAL_CLIENT);
                ModelItachiHumanoidSusanoo.UpperBodyPose pose = EpicFightPlayerModeRenderCompat.sampleFatedBrothersSusanooPose(model, poses, yaw, pitch);
                originalLayer.renderSusanoo(matrixStack, buffer, packedLight, entity, pose);
            }
        }
    }

    /**
     * Draws the EMS Uchiha Susanoo at the NPC's vanilla layer root, with a pose sampled from the
     * patch and a crouch lift of −0.15.
     */
    private static final class EmsUchihaSusanooPatchedLayer extends PatchedLayer<ShinobiNpcEntity.CustomEntity, LivingEntityPatch<ShinobiNpcEntity.CustomEntity>, ShinobiNpcRenderer.ModelShinobiNpc, EmsUchihaSusanooLayer> {
        @Override
        public void renderLayer(LivingEntityPatch<ShinobiNpcEntity.CustomEntity> entitypatch, ShinobiNpcEntity.CustomEntity entity, EmsUchihaSusanooLayer originalLayer, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poses, float yaw, float pitch, float partialTicks) {
            if (entity != null && entitypatch != null && originalLayer != null) {
                ClientModel model = (ClientModel)entitypatch.getEntityModel((Models)ClientModels.LOGICAL_CLIENT);
                if (model == null) return;
                SusanooBipedPose pose = EpicFightSusanooPilotClientCompat.sampleLivingEntityPose(entity, entitypatch, partialTicks);
                matrixStack.func_227860_a_();
                try {
                    matrixStack.func_227861_a_(0.0, EpicFightPlayerModeRenderCompat.epicCrouchLayerCompensation(entity.func_225608_bj_()), 0.0);
                    applyPlayerVanillaLayerRoot(matrixStack, model);
                    originalLayer.renderSusanoo(matrixStack, buffer, packedLight, entity, partialTicks, pose);
                } finally {
                    matrixStack.func_227865_b_();
                }

            }
        }
    }

    /**
     * Draws the player's Susanoo at the vanilla layer root in world space only, posed from Epic
     * Fight's joints with the vanilla pose as fallback.
     */
    private static final class PlayerSusanooPatchedLayer extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>, PlayerSusanooLayer> {
        private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

        private PlayerSusanooPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace) {
            this.renderSpace = renderSpace == null ? InfernoSwordFlameRenderer.RenderSpace.WORLD : renderSpace;
        }

        @Override
        public void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayerEntity> entitypatch, AbstractClientPlayerEntity entity, PlayerSusanooLayer originalLayer, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poses, float yaw, float pitch, float partialTicks) {
            if (this.renderSpace != InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON && entity != null && entitypatch != null && originalLayer != null && poses != null && (this.renderSpace != InfernoSwordFlameRenderer.RenderSpace.WORLD || !EpicFightPlayerModeRenderCompat.shouldSkipFirstPersonOwner(entity))) {
                ClientModel model = (ClientModel)entitypatch.getEntityModel((Models)ClientModels.LOGICAL_CLIENT);
                // The vanilla pose fills in any joint the armature lacks.
                ModelItachiHumanoidSusanoo.UpperBodyPose fallbackPose = originalLayer.captureVanillaPose();
                ModelItachiHumanoidSusanoo.UpperBodyPose pose = EpicFightPlayerModeRenderCompat.samplePlayerSusanooPose(model, poses, yaw, pitch, fallbackPose);
                // While the grounded stage-three view is active its sampled pose replaces the
                // joint-based pose.
                SusanooBipedPose groundedPose = GroundedSusanooStageThreeView.isActive(entity)
                        ? EpicFightSusanooPilotClientCompat.sampleGroundedPlayerPose(entity, partialTicks)
                        : null;
                matrixStack.func_227860_a_();
                try {
                    matrixStack.func_227861_a_(0.0, EpicFightPlayerModeRenderCompat.epicCrouchLayerCompensation(entity.func_225608_bj_()), 0.0);
                    applyPlayerVanillaLayerRoot(matrixStack, model);
                    if (groundedPose != null) {
                        originalLayer.renderSusanoo(matrixStack, buffer, packedLight, entity, partialTicks, groundedPose);
                    } else {
                        originalLayer.renderSusanoo(matrixStack, buffer, packedLight, entity, partialTicks, pose);
                    }
                } finally {
                    matrixStack.func_227865_b_();
                }

            }
        }
    }

    /**
     * Draws the combat control burst aura at the vanilla layer root, world copy only and never for
     * the first-person owner.
     */
    private static final class CombatControlBurstPatchedLayer extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>, CombatControlBurstPlayerLayer> {
        private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

        private CombatControlBurstPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace) {
            this.renderSpace = renderSpace == null ? InfernoSwordFlameRenderer.RenderSpace.WORLD : renderSpace;
        }

        @Override
        public void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayerEntity> entitypatch, AbstractClientPlayerEntity entity, CombatControlBurstPlayerLayer originalLayer, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poses, float yaw, float pitch, float partialTicks) {
            if (this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.WORLD && entitypatch != null && entity != null && originalLayer != null && !EpicFightPlayerModeRenderCompat.shouldSkipFirstPersonOwner(entity)) {
                ClientModel model = (ClientModel)entitypatch.getEntityModel((Models)ClientModels.LOGICAL_CLIENT);
                if (model == null) return;
                matrixStack.func_227860_a_();
                try {
                    matrixStack.func_227861_a_(0.0, EpicFightPlayerModeRenderCompat.epicCrouchLayerCompensation(entity.func_225608_bj_()), 0.0);
                    applyPlayerVanillaLayerRoot(matrixStack, model);
                    originalLayer.renderAura(matrixStack, buffer, entity, partialTicks);
                } finally {
                    matrixStack.func_227865_b_();
                }

            }
        }
    }

    /**
     * Moves the stack from Epic Fight's root into the vanilla layer frame: translate and rotate by
     * the bind transform of joint 7, lift 0.75, then flip X and Y as vanilla LivingRenderer does.
     * A crouching caller has already moved −0.15. Without the joint or model only the lift and
     * flip are applied.
     */
    static void applyPlayerVanillaLayerRoot(MatrixStack matrixStack, ClientModel model) {
        if (matrixStack != null) {
            Joint layerRoot = model != null && model.getArmature() != null ? model.getArmature().searchJointById(PLAYER_LAYER_ROOT_JOINT_ID) : null;
            OpenMatrix4f rootTransform = resolveBindTransform(layerRoot);
            if (rootTransform != null) {
                OpenMatrix4f rootRotation = OpenMatrix4f.transpose(rootTransform, (OpenMatrix4f)null);
                MathUtils.translateStack(matrixStack, rootTransform);
                MathUtils.rotateStack(matrixStack, rootRotation);
            }

            matrixStack.func_227861_a_(0.0, (double)0.75F, 0.0);
            matrixStack.func_227862_a_(-1.0F, -1.0F, 1.0F);
        }
    }

    /**
     * Inverts the joint's inverse model transform to get its bind-pose model transform; null when
     * either the joint or that matrix is missing.
     */
    static OpenMatrix4f resolveBindTransform(Joint joint) {
        return joint != null && joint.getInversedModelTransform() != null ? OpenMatrix4f.invert(joint.getInversedModelTransform(), (OpenMatrix4f)null) : null;
    }

    /**
     * A crouching entity moves down 0.15; any other entity moves 0.
     */
    static double epicCrouchLayerCompensation(boolean sneaking) {
        return sneaking ? -0.15 : 0.0;
    }

    /**
     * Builds the player Susanoo pose from the sampled body, head and arm rotations; each missing
     * joint falls back to the vanilla pose, and the head falls back to look angles instead.
     */
    private static ModelItachiHumanoidSusanoo.UpperBodyPose samplePlayerSusanooPose(ClientModel model, OpenMatrix4f[] poses, float yaw, float pitch, ModelItachiHumanoidSusanoo.UpperBodyPose vanillaFallback) {
        ModelItachiHumanoidSusanoo.UpperBodyPose fallback = vanillaFallback == null ? ModelItachiHumanoidSusanoo.UpperBodyPose.identity() : vanillaFallback;
        EulerRotation body = sampleJointRotation(model, poses, SUSANOO_BODY_JOINT_NAMES);
        EulerRotation head = sampleJointRotation(model, poses, HEAD_JOINT_NAMES);
        EulerRotation rightArm = sampleJointRotation(model, poses, SUSANOO_RIGHT_ARM_JOINT_NAMES);
        EulerRotation leftArm = sampleJointRotation(model, poses, SUSANOO_LEFT_ARM_JOINT_NAMES);
        boolean sampledBody = body != null;
        boolean sampledHead = head != null;
        boolean sampledRightArm = rightArm != null;
        boolean sampledLeftArm = leftArm != null;
        // Degrees to radians: a pitch of 30 gives about 0.5236.
        float fallbackHeadX = pitch * ((float)Math.PI / 180F);
        float fallbackHeadY = yaw * ((float)Math.PI / 180F);
        // Sampled body and arm X and Y are negated and Z kept; head pitch and yaw are negated
        // twice, keeping sampled values and negating fallbacks.
        return ModelItachiHumanoidSusanoo.UpperBodyPose.of(resolveEpicSusanooAxis(sampledBody, sampledBody ? body.x : 0.0F, fallback.bodyX, true), resolveEpicSusanooAxis(sampledBody, sampledBody ? body.y : 0.0F, fallback.bodyY, true), resolveEpicSusanooAxis(sampledBody, sampledBody ? body.z : 0.0F, fallback.bodyZ, false), resolvePlayerSusanooHeadPitch(sampledHead, sampledHead ? head.x : 0.0F, fallbackHeadX), resolvePlayerSusanooHeadYaw(sampledHead, sampledHead ? head.y : 0.0F, fallbackHeadY), resolveEpicSusanooAxis(sampledHead, sampledHead ? head.z : 0.0F, fallback.headZ, false), resolveEpicSusanooAxis(sampledRightArm, sampledRightArm ? rightArm.x : 0.0F, fallback.rightArmX, true), resolveEpicSusanooAxis(sampledRightArm, sampledRightArm ? rightArm.y : 0.0F, fallback.rightArmY, true), resolveEpicSusanooAxis(sampledRightArm, sampledRightArm ? rightArm.z : 0.0F, fallback.rightArmZ, false), resolveEpicSusanooAxis(sampledLeftArm, sampledLeftArm ? leftArm.x : 0.0F, fallback.leftArmX, true), resolveEpicSusanooAxis(sampledLeftArm, sampledLeftArm ? leftArm.y : 0.0F, fallback.leftArmY, true), resolveEpicSusanooAxis(sampledLeftArm, sampledLeftArm ? leftArm.z : 0.0F, fallback.leftArmZ, false));
    }

    /**
     * Returns the fallback untouched when nothing was sampled; otherwise the sampled value,
     * negated when invertEpicAxis is set, so sampled 0.3 with inversion gives −0.3.
     */
    static float resolveEpicSusanooAxis(boolean sampledFromEpic, float epicValue, float vanillaFallback, boolean invertEpicAxis) {
        if (!sampledFromEpic) {
            return vanillaFallback;
        } else {
            return invertEpicAxis ? -epicValue : epicValue;
        }
    }

    /**
     * Negates the resolved value: sampled yaw 0.4 becomes −0.4 and then 0.4, while fallback yaw
     * 0.4 becomes −0.4.
     */
    static float resolvePlayerSusanooHeadYaw(boolean sampledFromEpic, float epicHeadYaw, float fallbackHeadYaw) {
        return -resolveEpicSusanooAxis(sampledFromEpic, epicHeadYaw, fallbackHeadYaw, true);
    }

    static float resolvePlayerSusanooHeadPitch(boolean sampledFromEpic, float epicHeadPitch, float fallbackHeadPitch) {
        return -resolveEpicSusanooAxis(sampledFromEpic, epicHeadPitch, fallbackHeadPitch, true);
    }

    /**
     * Fated Brothers pose: sampled values are used as they are; a missing head uses the look
     * angles in radians and missing body or arms use zero rotation.
     */
    private static ModelItachiHumanoidSusanoo.UpperBodyPose sampleFatedBrothersSusanooPose(ClientModel model, OpenMatrix4f[] poses, float yaw, float pitch) {
        EulerRotation body = sampleJointRotation(model, poses, SUSANOO_BODY_JOINT_NAMES);
        EulerRotation head = sampleJointRotation(model, poses, HEAD_JOINT_NAMES);
        EulerRotation rightArm = sampleJointRotation(model, poses, SUSANOO_RIGHT_ARM_JOINT_NAMES);
        EulerRotation leftArm = sampleJointRotation(model, poses, SUSANOO_LEFT_ARM_JOINT_NAMES);
        if (head == null) {
            head = new EulerRotation(pitch * ((float)Math.PI / 180F), yaw * ((float)Math.PI / 180F), 0.0F);
        }

        body = body == null ? EulerRotation.ZERO : body;
        rightArm = rightArm == null ? EulerRotation.ZERO : rightArm;
        leftArm = leftArm == null ? EulerRotation.ZERO : leftArm;
        return ModelItachiHumanoidSusanoo.UpperBodyPose.of(body.x, body.y, body.z, head.x, head.y, head.z, rightArm.x, rightArm.y, rightArm.z, leftArm.x, leftArm.y, leftArm.z);
    }

    /**
     * Finds the first matching joint and reads its rotation from the pose array at the joint's id;
     * a missing joint, null array, id out of range or null entry gives null.
     */
    private static EulerRotation sampleJointRotation(ClientModel model, OpenMatrix4f[] poses, String[] jointNames) {
        Joint joint = findJointByNames(model, jointNames);
        if (joint == null) {
            return null;
        } else if (poses == null) {
            return null;
        } else {
            int jointId = joint.getId();
            if (jointId >= 0 && jointId < poses.length && poses[jointId] != null) {
                Quaternion rotation = poses[jointId].toQuaternion();
                return rotation == null ? null : quaternionToModelEuler(rotation);
            } else {
                return null;
            }
        }
    }

    /**
     * Normalizes the quaternion, then takes X by atan2, Y by clamped asin and Z by atan2. A
     * quarter turn about X (x = w ≈ 0.7071) gives sinRoll 1 and cosRoll 0, so X = π/2 and Y = Z =
     * 0.
     */
    private static EulerRotation quaternionToModelEuler(Quaternion rotation) {
        double x = rotation.func_195889_a();
        double y = rotation.func_195891_b();
        double z = rotation.func_195893_c();
        double w = rotation.func_195894_d();
        double length = Math.sqrt(x * x + y * y + z * z + w * w);
        // A near-zero quaternion cannot be normalized and is read as no rotation.
        if (length < 1.0E-8) {
            return EulerRotation.ZERO;
        }
        x /= length;
        y /= length;
        z /= length;
        w /= length;
        double sinRoll = 2.0 * (w * x + y * z);
        double cosRoll = 1.0 - 2.0 * (x * x + y * y);
        double sinPitch = 2.0 * (w * y - z * x);
        double sinYaw = 2.0 * (w * z + x * y);
        double cosYaw = 1.0 - 2.0 * (y * y + z * z);
        float pitch = (float)Math.atan2(sinRoll, cosRoll);
        // Clamping keeps asin defined when rounding pushes the value just past ±1.
        float yaw = (float)Math.asin(Math.max(-1.0, Math.min(1.0, sinPitch)));
        float roll = (float)Math.atan2(sinYaw, cosYaw);
        return new EulerRotation(pitch, yaw, roll);
    }

    /**
     * Immutable rotation in radians about model X, Y and Z; ZERO stands for an unsampled or
     * degenerate joint.
     */
    private static final class EulerRotation {
        private static final EulerRotation ZERO = new EulerRotation(0.0F, 0.0F, 0.0F);
        private final float x;
        private final float y;
        private final float z;

        private EulerRotation(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * True only when the patch is attacking and the animation playing in the client animator's
     * base layer resolves to a StaticAnimation marked as a basic attack. The chain animator,
     * baseLayer, animationPlayer, getAnimation is walked by reflection.
     */
    private static boolean isEpicFightBasicAttackActive(LivingEntityPatch<?> entitypatch) {
        if (entitypatch != null && entitypatch.getEntityState() != null && entitypatch.getEntityState().attacking()) {
            try {
                Object clientAnimator = entitypatch.getClientAnimator();
                if (clientAnimator == null) {
                    return false;
                } else {
                    // A different animator class invalidates every handle that depends on it, not
                    // only the baseLayer field.
                    if (basicAttackAnimatorType != clientAnimator.getClass()) {
                        basicAttackAnimatorType = clientAnimator.getClass();
                        basicAttackBaseLayerField = findRuntimeField(basicAttackAnimatorType, "baseLayer");
                        basicAttackLayerType = null;
                        basicAttackAnimationPlayerField = null;
                        basicAttackPlayerType = null;
                        basicAttackGetAnimationMethod = null;
                    }

                    Object baseLayer = basicAttackBaseLayerField.get(clientAnimator);
                    if (baseLayer == null) {
                        return false;
                    } else {
                        // A different layer class drops the player field and method, leaving the
                        // animator cache.
                        if (basicAttackLayerType != baseLayer.getClass()) {
                            basicAttackLayerType = baseLayer.getClass();
                            basicAttackAnimationPlayerField = findRuntimeField(basicAttackLayerType, "animationPlayer");
                            basicAttackPlayerType = null;
                            basicAttackGetAnimationMethod = null;
                        }

                        Object animationPlayer = basicAttackAnimationPlayerField.get(baseLayer);
                        if (animationPlayer == null) {
                            return false;
                        } else {
                            if (basicAttackPlayerType != animationPlayer.getClass()) {
                                basicAttackPlayerType = animationPlayer.getClass();
                                // getAnimation is resolved once per animation player class.
                                basicAttackGetAnimationMethod = basicAttackPlayerType.getMethod("getAnimation");
                            }

                            Object runtimeAnimation = basicAttackGetAnimationMethod.invoke(animationPlayer);
                            if (!(runtimeAnimation instanceof DynamicAnimation)) {
                                return false;
                            } else {
                                DynamicAnimation animation = (DynamicAnimation)runtimeAnimation;
                                // The real animation is checked, so a wrapper around a basic
                                // attack still counts.
                                DynamicAnimation realAnimation = animation.getRealAnimation();
                                return realAnimation instanceof StaticAnimation && ((StaticAnimation)realAnimation).isBasicAttackAnimation();
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
                // Any reflective failure, including a missing field, reads as not attacking.
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Tries public fields, inherited ones included, then declared fields of any visibility up the
     * superclass chain, making the first match accessible. When none matches, the exception from
     * the public lookup is thrown.
     */
    private static Field findRuntimeField(Class<?> owner, String name) throws NoSuchFieldException {
        try {
            return owner.getField(name);
        } catch (NoSuchFieldException publicMissing) {
            Class<?> current = owner;

            // Fall back to non-public fields declared anywhere up the hierarchy
            while(current != null) {
                try {
                    Field field = current.getDeclaredField(name);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException ignored) {
                    current = current.getSuperclass();
                }
            }

            throw publicMissing;
        }
    }

    /**
     * True only when the first-person player layers were installed, the client player patch exists
     * and its isBattleMode returns true; any reflective failure gives false.
     */
    private static boolean isEpicFightFirstPersonActive() {
        if (!firstPersonPlayerLayersInstalled || ClientEngine.instance == null) {
            return false;
        }
        try {
            if (getPlayerPatchMethod == null) {
                getPlayerPatchMethod = ClientEngine.class.getMethod("getPlayerPatch");
            }
            Object patch = getPlayerPatchMethod.invoke(ClientEngine.instance);
            if (patch == null) {
                return false;
            }
            // isBattleMode is resolved again when the patch is not an instance of the class the
            // cached method was declared on.
            if (isBattleModeMethod == null || !isBattleModeMethod.getDeclaringClass().isInstance(patch)) {
                isBattleModeMethod = patch.getClass().getMethod("isBattleMode");
            }
            // Comparing with Boolean.TRUE gives false for a null or non-Boolean result.
            return Boolean.TRUE.equals(isBattleModeMethod.invoke(patch));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Draws the player's active ARMOR_VISUAL specs as baked armor, then the Tenseigan chakra eye,
     * which the texture layer leaves to this layer.
     */
    private static final class PlayerModeArmorPatchedLayer extends PatchedLayer<
            AbstractClientPlayerEntity,
            AbstractClientPlayerPatch<AbstractClientPlayerEntity>,
            PlayerModel<AbstractClientPlayerEntity>,
            IceePlayerModeArmorLayer> {
        @Override
        public void renderLayer(
                AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch,
                AbstractClientPlayerEntity player,
                IceePlayerModeArmorLayer originalLayer,
                MatrixStack matrixStack,
                IRenderTypeBuffer buffer,
                int packedLight,
                OpenMatrix4f[] poseMatrices,
                float yaw,
                float pitch,
                float partialTicks) {
            if (player.func_82150_aj() || poseMatrices == null) {
                return;
            }
            for (ModeRenderSpec spec : IceePlayerModeRenderRegistry.getActiveSpecs(player, ModeRenderSpec.RenderKind.ARMOR_VISUAL)) {
                // Specs hidden from the first-person owner are skipped, as are specs without a
                // slot or texture.
                if (IceePlayerModeArmorLayer.shouldSkipFirstPersonOwnerArmor(spec, player)) continue;
                EquipmentSlotType slot = spec.getArmorSlot();
                if (slot == null || spec.getArmorTexture() == null) continue;
                ClientModel armorModel = getModeArmorModel(spec);
                if (armorModel == null) continue;
                matrixStack.func_227860_a_();
                try {
                    renderModeArmorStack(player, spec, slot, armorModel, matrixStack, buffer, packedLight, poseMatrices, partialTicks);
                } finally {
                    matrixStack.func_227865_b_();
                }
            }
            // The chakra eye draws with packed light 0xF000F0 and alpha equal to the chakra
            // intensity for this frame.
            ModeRenderSpec eyeSpec = IceePlayerModeRenderRegistry.getActiveTenseiganChakraEye(player);
            if (eyeSpec != null && !IceePlayerModeTextureLayer.shouldSkipFirstPersonOwnerTexture(eyeSpec, player)) {
                ClientModel model = entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
                if (model != null) {
                    renderDojutsuFaceOverlay(model, player, eyeSpec, matrixStack, buffer, 0xF000F0,
                            TenseiganChakraVisualState.intensity(player, partialTicks));
                }
            }
        }
    }

    /**
     * Draws the Tsuchigumo creation body over the posed player once per active wrap, world copy
     * only.
     */
    private static final class TsuchigumoCreationBodyPatchedLayer extends PatchedLayer<
            AbstractClientPlayerEntity,
            AbstractClientPlayerPatch<AbstractClientPlayerEntity>,
            PlayerModel<AbstractClientPlayerEntity>,
            TsuchigumoCreationBodyPlayerLayer> {
        private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

        private TsuchigumoCreationBodyPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace) {
            this.renderSpace = renderSpace == null ? InfernoSwordFlameRenderer.RenderSpace.WORLD : renderSpace;
        }

        @Override
        public void renderLayer(
                AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch,
                AbstractClientPlayerEntity player,
                TsuchigumoCreationBodyPlayerLayer originalLayer,
                MatrixStack matrixStack,
                IRenderTypeBuffer buffer,
                int packedLight,
                OpenMatrix4f[] poseMatrices,
                float yaw,
                float pitch,
                float partialTicks) {
            // The first-person copy never draws, and neither do invisible players or the local
            // first-person owner.
            if (renderSpace != InfernoSwordFlameRenderer.RenderSpace.WORLD
                    || player == null
                    || player.func_82150_aj()
                    || entityPatch == null
                    || poseMatrices == null
                    || shouldSkipFirstPersonOwner(player)) {
                return;
            }
            List<TsuchigumoJutsuEntities.TsuchigumoChargeEntity> wraps = TsuchigumoCreationBodyRenderSupport.activePlayerWraps(player, partialTicks);
            if (wraps.isEmpty()) {
                return;
            }
            ClientModel head = getTsuchigumoCreationBodyModel(EquipmentSlotType.HEAD);
            ClientModel chest = getTsuchigumoCreationBodyModel(EquipmentSlotType.CHEST);
            ClientModel legs = getTsuchigumoCreationBodyModel(EquipmentSlotType.LEGS);
            // All three parts must be baked before anything draws.
            if (head == null || chest == null || legs == null) {
                return;
            }
            // The player's overlay value is computed once and shared by every wrap.
            int overlay = LivingRenderer.func_229117_c_(player, 0.0f);
            for (TsuchigumoJutsuEntities.TsuchigumoChargeEntity wrap : wraps) {
                // Wraps on the player themself use the self texture; others use the plain body
                // texture.
                IVertexBuilder baseBuilder = buffer.getBuffer(wrap.isSelfTarget()
                        ? TsuchigumoCreationBodyEpicRenderType.SELF_BODY
                        : TsuchigumoCreationBodyEpicRenderType.BODY);
                // The builder is wrapped to scroll texture V by the amount the support class works
                // out for this wrap.
                IVertexBuilder builder = TsuchigumoCreationBodyRenderSupport.scrolling(
                        baseBuilder,
                        TsuchigumoCreationBodyRenderSupport.scrollingV(wrap, player, partialTicks));
                // Self wraps are wrapped again so they appear from the bottom up as reveal
                // progress grows.
                if (wrap.isSelfTarget()) {
                    builder = TsuchigumoCreationBodyRenderSupport.upwardRevealEpic(
                            builder,
                            matrixStack,
                            TsuchigumoCreationBodyRenderSupport.selfRevealProgress(wrap, partialTicks));
                }
                renderTsuchigumoCreationBodyPart(head, matrixStack, builder, wrap, overlay, poseMatrices);
                renderTsuchigumoCreationBodyPart(chest, matrixStack, builder, wrap, overlay, poseMatrices);
                renderTsuchigumoCreationBodyPart(legs, matrixStack, builder, wrap, overlay, poseMatrices);
            }
        }
    }

    /**
     * Draws one part at packed light 0xF000F0, with colour and alpha taken from the wrap.
     */
    private static void renderTsuchigumoCreationBodyPart(
            ClientModel model,
            MatrixStack matrixStack,
            IVertexBuilder builder,
            TsuchigumoJutsuEntities.TsuchigumoChargeEntity wrap,
            int overlay,
            OpenMatrix4f[] poseMatrices) {
        model.drawAnimatedModel(
                matrixStack,
                builder,
                0xF000F0,
                TsuchigumoCreationBodyRenderSupport.red(wrap),
                TsuchigumoCreationBodyRenderSupport.green(wrap),
                TsuchigumoCreationBodyRenderSupport.blue(wrap),
                TsuchigumoCreationBodyRenderSupport.alpha(wrap),
                overlay,
                poseMatrices);
    }

    /**
     * Returns the cached part or bakes TsuchigumoCreationBodyModel's model for the slot under a
     * synthetic key; only non-null results are cached.
     */
    private static ClientModel getTsuchigumoCreationBodyModel(EquipmentSlotType slot) {
        ClientModel model = TSUCHIGUMO_CREATION_BODY_MODELS.get(slot);
        if (model != null) return model;
        BipedModel bipedModel = TsuchigumoCreationBodyModel.forEpicSlot(slot);
        model = CustomModelBakery.bakeBipedCustomArmorModel(bipedModel, getTsuchigumoCreationBakeKey(slot), slot, false);
        if (model != null) {
            TSUCHIGUMO_CREATION_BODY_MODELS.put(slot, model);
        }
        return model;
    }

    /**
     * One key per slot, such as "iceeramen:tsuchigumo_creation_epic_head", made on first use.
     */
    private static ArmorItem getTsuchigumoCreationBakeKey(EquipmentSlotType slot) {
        ArmorItem key = TSUCHIGUMO_CREATION_BAKE_KEYS.get(slot);
        if (key != null) return key;
        key = new ArmorItem(ArmorMaterial.LEATHER, slot, new Item.Properties());
        key.setRegistryName(new ResourceLocation("iceeramen", "tsuchigumo_creation_epic_" + slot.func_188450_d()));
        TSUCHIGUMO_CREATION_BAKE_KEYS.put(slot, key);
        return key;
    }

    private static final class TsuchigumoCreationBodyEpicRenderType extends RenderType {
        /**
         * BODY and SELF_BODY differ only in name and texture; both draw triangles with the block
         * vertex format.
         */
        private static final RenderType BODY = func_228633_a_(
                "iceeramen:tsuchigumo_creation_body_epic_triangles",
                DefaultVertexFormats.field_227849_i_,
                GL11.GL_TRIANGLES,
                256,
                false,
                false,
                RenderType.State.func_228694_a_()
                        .func_228724_a_(new RenderState.TextureState(TsuchigumoCreationBodyRenderSupport.TEXTURE, false, false))
                        .func_228726_a_(field_228515_g_)
                        .func_228716_a_(field_228533_y_)
                        .func_228713_a_(field_228517_i_)
                        .func_228714_a_(field_228491_A_)
                        .func_228719_a_(field_228528_t_)
                        .func_228722_a_(field_228530_v_)
                        .func_228727_a_(field_228496_F_)
                        .func_228728_a_(false));

        private static final RenderType SELF_BODY = func_228633_a_(
                "iceeramen:tsuchigumo_creation_self_body_epic_triangles",
                DefaultVertexFormats.field_227849_i_,
                GL11.GL_TRIANGLES,
                256,
                false,
                false,
                RenderType.State.func_228694_a_()
                        .func_228724_a_(new RenderState.TextureState(TsuchigumoCreationBodyRenderSupport.SELF_TEXTURE, false, false))
                        .func_228726_a_(field_228515_g_)
                        .func_228716_a_(field_228533_y_)
                        .func_228713_a_(field_228517_i_)
                        .func_228714_a_(field_228491_A_)
                        .func_228719_a_(field_228528_t_)
                        .func_228722_a_(field_228530_v_)
                        .func_228727_a_(field_228496_F_)
                        .func_228728_a_(false));

        private TsuchigumoCreationBodyEpicRenderType(
                String name,
                VertexFormat format,
                int drawMode,
                int bufferSize,
                boolean useDelegate,
                boolean needsSorting,
                Runnable setupTask,
                Runnable clearTask) {
            super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
        }
    }

    /**
     * Draws the owner's mode armor, chakra eye and Tenseigan orb on a crow clone, posed by the
     * clone's skeleton.
     */
    private static final class CrowCloneModeArmorPatchedLayer extends PatchedLayer<
            CrowCloneEntity,
            LivingEntityPatch<CrowCloneEntity>,
            PlayerModel<CrowCloneEntity>,
            CrowCloneModeArmorLayer> {
        @Override
        public void renderLayer(
                LivingEntityPatch<CrowCloneEntity> entityPatch,
                CrowCloneEntity clone,
                CrowCloneModeArmorLayer originalLayer,
                MatrixStack matrixStack,
                IRenderTypeBuffer buffer,
                int packedLight,
                OpenMatrix4f[] poseMatrices,
                float yaw,
                float pitch,
                float partialTicks) {
            if (entityPatch == null
                    || clone == null
                    || clone.func_82150_aj()
                    || poseMatrices == null
                    || !CrowCloneVisualResolver.shouldRenderOwnerModeLayers(clone)) {
                return;
            }
            AbstractClientPlayerEntity owner = CrowCloneVisualResolver.getOwner(clone);
            if (owner == null) {
                return;
            }
            ClientModel model = entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
            if (model == null) {
                return;
            }
            // The owner's specs are used without the first-person skip the player layer applies.
            for (ModeRenderSpec spec : IceePlayerModeRenderRegistry.getActiveSpecs(owner, ModeRenderSpec.RenderKind.ARMOR_VISUAL)) {
                EquipmentSlotType slot = spec.getArmorSlot();
                if (slot == null || spec.getArmorTexture() == null) continue;
                ClientModel armorModel = getModeArmorModel(spec);
                if (armorModel == null) continue;
                matrixStack.func_227860_a_();
                try {
                    renderModeArmorStack(owner, spec, slot, armorModel, matrixStack, buffer, packedLight, poseMatrices, partialTicks);
                } finally {
                    matrixStack.func_227865_b_();
                }
            }
            ModeRenderSpec eyeSpec = IceePlayerModeRenderRegistry.getActiveTenseiganChakraEye(owner);
            if (eyeSpec != null) {
                renderDojutsuFaceOverlay(model, owner, eyeSpec, matrixStack, buffer, 0xF000F0,
                        TenseiganChakraVisualState.intensity(owner, partialTicks));
            }
            // The orb follows the clone's crouch state but the owner's chakra mode.
            if (TenseiganTruthSeekingOrbClientState.isTenseiganChakraModeActive(owner)) {
                matrixStack.func_227860_a_();
                try {
                    matrixStack.func_227861_a_(0.0D, epicCrouchLayerCompensation(clone.func_225608_bj_()), 0.0D);
                    applyPlayerVanillaLayerRoot(matrixStack, model);
                    TenseiganTruthSeekingOrbRenderer.renderAtPlayerRoot(matrixStack, buffer, clone, owner, partialTicks, packedLight);
                } finally {
                    matrixStack.func_227865_b_();
                }
            }
        }
    }

    /**
     * Places the toad sage shoulder model on the flipped torso frame with the shared 0.4 down,
     * 0.025 back offset; skipped for the first-person owner.
     */
    private static final class ToadSageShoulderPatchedLayer extends PatchedLayer<
            AbstractClientPlayerEntity,
            AbstractClientPlayerPatch<AbstractClientPlayerEntity>,
            PlayerModel<AbstractClientPlayerEntity>,
            ToadSageShoulderLayer> {
        @Override
        public void renderLayer(
                AbstractClientPlayerPatch<AbstractClientPlayerEntity> patch,
                AbstractClientPlayerEntity player,
                ToadSageShoulderLayer originalLayer,
                MatrixStack stack,
                IRenderTypeBuffer buffer,
                int light,
                OpenMatrix4f[] poses,
                float yaw,
                float pitch,
                float partial) {
            if (patch == null
                    || !ToadSageShoulderLayer.shouldRender(player)
                    || shouldSkipFirstPersonOwner(player)) {
                return;
            }
            ClientModel model = patch.getEntityModel(ClientModels.LOGICAL_CLIENT);
            Joint torso = findJointByNames(model, EpicFightPlayerModeRenderCompat.PLAYER_TORSO_JOINT_NAMES);
            if (torso == null) {
                return;
            }
            stack.func_227860_a_();
            try {
                applyEpicFightTransform(stack, new OpenMatrix4f().scale(-1.0F, -1.0F, 1.0F).mulFront(torso.getAnimatedTransform()));
                stack.func_227861_a_(0.0D, -0.4D, -0.025D);
                ToadSageShoulderLayer.renderAtTorso(stack, buffer, light, player);
            } finally {
                stack.func_227865_b_();
            }
        }
    }

    /**
     * Places the on-body weapon on the flipped torso frame with the same offset as the toad sage
     * layer.
     */
    private static final class OnBodyWeaponPatchedLayer extends PatchedLayer<
            AbstractClientPlayerEntity,
            AbstractClientPlayerPatch<AbstractClientPlayerEntity>,
            PlayerModel<AbstractClientPlayerEntity>,
            IceeOnBodyWeaponLayer> {
        @Override
        public void renderLayer(
                AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch,
                AbstractClientPlayerEntity player,
                IceeOnBodyWeaponLayer originalLayer,
                MatrixStack matrixStack,
                IRenderTypeBuffer buffer,
                int packedLight,
                OpenMatrix4f[] poseMatrices,
                float yaw,
                float pitch,
                float partialTicks) {
            if (entityPatch == null || !IceeOnBodyWeaponLayer.shouldRender(player) || shouldSkipFirstPersonOwner(player)) {
                return;
            }
            ClientModel model = entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
            Joint torsoJoint = findJointByNames(model, EpicFightPlayerModeRenderCompat.PLAYER_TORSO_JOINT_NAMES);
            if (torsoJoint == null) {
                return;
            }
            matrixStack.func_227860_a_();
            try {
                OpenMatrix4f torsoTransform = new OpenMatrix4f().scale(-1.0F, -1.0F, 1.0F).mulFront(torsoJoint.getAnimatedTransform());
                applyEpicFightTransform(matrixStack, torsoTransform);
                matrixStack.func_227861_a_(0.0D, -0.4D, -0.025D);
                IceeOnBodyWeaponLayer.renderAtTorso(matrixStack, buffer, packedLight, player);
            } finally {
                matrixStack.func_227865_b_();
            }
        }
    }

    /**
     * Triangle render types keyed by texture for Tenseigan chakra armor while it fades in; one
     * type is made per texture and reused.
     */
    private static final class TenseiganFadeRenderTypes extends RenderType {
        private static final int BUFFER_SIZE = 256;
        private static final Map<ResourceLocation, RenderType> CACHE = new HashMap<>();

        private TenseiganFadeRenderTypes(
                String name,
                VertexFormat vertexFormat,
                int glMode,
                int bufferSize,
                boolean useDelegate,
                boolean needsSorting,
                Runnable setupTask,
                Runnable clearTask) {
            super(name, vertexFormat, glMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
        }

        /**
         * Names use the cache size at creation, so the first texture gets
         * "iceeramen:tenseigan_fade_0" and the second "_1".
         */
        private static RenderType get(ResourceLocation texture) {
            RenderType cached = CACHE.get(texture);
            if (cached != null) {
                return cached;
            }
            RenderType created = func_228633_a_(
                    "iceeramen:tenseigan_fade_" + CACHE.size(),
                    DefaultVertexFormats.field_227849_i_,
                    GL11.GL_TRIANGLES,
                    BUFFER_SIZE,
                    false,
                    false,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(field_228515_g_)
                            .func_228716_a_(field_228532_x_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228528_t_)
                            .func_228722_a_(field_228530_v_)
                            .func_228727_a_(field_228495_E_)
                            .func_228728_a_(false));
            CACHE.put(texture, created);
            return created;
        }
    }

	/**
	 * Draws the Tenseigan truth-seeking orb at the player's vanilla layer root in the world copy,
	 * with the −0.15 crouch lift.
	 */
	private static final class TenseiganTruthSeekingOrbPatchedLayer
			extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>, TenseiganTruthSeekingOrbLayer> {
		private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

		private TenseiganTruthSeekingOrbPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace) {
			this.renderSpace = renderSpace == null ? InfernoSwordFlameRenderer.RenderSpace.WORLD : renderSpace;
		}

		@Override
		public void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayerEntity> entitypatch, AbstractClientPlayerEntity player, TenseiganTruthSeekingOrbLayer originalLayer, MatrixStack poseStack, IRenderTypeBuffer buffer, int light, OpenMatrix4f[] poses, float bob, float yRot, float partialTicks) {
			if (this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON || player == null || entitypatch == null || poses == null) {
				return;
			}
			if (this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.WORLD && EpicFightPlayerModeRenderCompat.shouldSkipFirstPersonOwner(player)) {
				return;
			}
			if (!TenseiganTruthSeekingOrbRenderer.shouldRender(player)) {
				return;
			}
			ClientModel model = (ClientModel) (Object) entitypatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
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

	/**
	 * Draws the player's worn armor through baked Epic Fight models, with separate world and
	 * first-person copies.
	 */
	private static final class PlayerEquippedArmorPatchedLayer
			extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>, BipedArmorLayer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>>> {
		private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

		private PlayerEquippedArmorPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace) {
			this.renderSpace = renderSpace;
		}

		@Override
		public void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayerEntity> entitypatch, AbstractClientPlayerEntity player, BipedArmorLayer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>> originalLayer, MatrixStack poseStack, IRenderTypeBuffer buffer, int light, OpenMatrix4f[] poses, float bob, float yRot, float partialTicks) {
			// Invisible players draw nothing; while the Tenseigan chakra visual shows and
			// cosmetics are hidden, armor is also hidden unless the player is pinned by Tsukuyomi.
			if (player.func_82150_aj() || poses == null || TenseiganChakraVisualState.shouldRender(player)
					&& !TenseiganAppearanceSettings.showCosmetics(player)
					&& !TsukuyomiPinnedPlayerRenderPolicy.isPinnedPlayer(player)) {
				return;
			}

			for (EquipmentSlotType slot : EpicFightPlayerModeRenderCompat.ARMOR_SLOTS) {
				// The first-person copy leaves out the helmet, except for a pinned player.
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
				if (armorItem.func_185083_B_() != slot) {
					continue;
				}

				ClientModel armorModel = EpicFightPlayerModeRenderCompat.getArmorModel(player, armorItem, stack, slot);
				if (armorModel == null) {
					continue;
				}
				poseStack.func_227860_a_();
				try {
				// Geo armor is told it is in first person only for the first-person copy and only
				// when the player is not pinned.
				EpicFightPlayerModeRenderCompat.renderArmorStack(player, armorItem, stack, slot, armorModel, poseStack, buffer, light, poses, this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON
						&& !TsukuyomiPinnedPlayerRenderPolicy.isPinnedPlayer(player));
				} finally {
					poseStack.func_227865_b_();
				}
			}
		}
	}

	/**
	 * Geo armor models draw themselves in one untinted pass with the stack's glint state; any
	 * other model goes through the shared armor pass.
	 */
	private static void renderArmorStack(AbstractClientPlayerEntity player, ArmorItem armorItem, ItemStack stack, EquipmentSlotType slot, ClientModel armorModel, MatrixStack poseStack, IRenderTypeBuffer buffer, int light, OpenMatrix4f[] poses, boolean firstPerson) {
		if (armorModel instanceof GeoArmorClientModel) {
			IVertexBuilder builder = EpicFightRenderTypes.getArmorVertexBuilder(buffer, EpicFightRenderTypes.animatedArmor(getArmorTexture(armorItem, stack, player, slot, null), false), stack.func_77962_s());
			((GeoArmorClientModel) armorModel).drawArmor(poseStack, builder, light, 1.0F, 1.0F, 1.0F, 1.0F, OverlayTexture.field_229196_a_, poses, firstPerson);
			return;
		}
		renderArmorModelPass(player, armorItem, stack, slot, armorModel, poseStack, buffer, light, poses);
	}

	/**
	 * Draws one mode armor spec. Plain specs use world light; Tenseigan chakra armor uses 15728880
	 * and draws opaque at intensity 0.999 or more, or through a fade render type with alpha equal
	 * to intensity. Feet get the wider X/Z scale in their own push, popped in finally.
	 */
	private static void renderModeArmorStack(AbstractClientPlayerEntity player, ModeRenderSpec spec, EquipmentSlotType slot, ClientModel armorModel, MatrixStack poseStack, IRenderTypeBuffer buffer, int light, OpenMatrix4f[] poses, float partialTicks) {
		if (slot == EquipmentSlotType.FEET) {
			poseStack.func_227860_a_();
			poseStack.func_227862_a_(ICEE_FEET_LEG_VISUAL_XZ_SCALE, 1.0F, ICEE_FEET_LEG_VISUAL_XZ_SCALE);
		}
		try {
			boolean chakraArmor = IceePlayerModeRenderRegistry.isTenseiganChakraArmor(spec);
			float intensity = chakraArmor ? TenseiganChakraVisualState.intensity(player, partialTicks) : 1.0F;
			if (!chakraArmor) {
				renderArmor(poseStack, buffer, light, false, armorModel, 1.0F, 1.0F, 1.0F, spec.getArmorTexture(), poses);
			} else if (intensity >= 0.999F) {
				renderArmor(poseStack, buffer, 15728880, false, armorModel, 1.0F, 1.0F, 1.0F, spec.getArmorTexture(), poses);
			} else {
				IVertexBuilder builder = buffer.getBuffer(TenseiganFadeRenderTypes.get(spec.getArmorTexture()));
				EpicFightFastSkinning.draw(armorModel, poseStack, builder, 15728880, 1.0F, 1.0F, 1.0F, intensity, OverlayTexture.field_229196_a_, poses);
			}
		} finally {
			if (slot == EquipmentSlotType.FEET) {
				poseStack.func_227865_b_();
			}
		}
	}

	/**
	 * Draws worn armor from the item's texture. Dyeable armor gets a tinted base pass and then an
	 * untinted "overlay" pass; other armor gets one untinted pass. Feet of this mod's armor
	 * without a remade model draw wider in X and Z.
	 */
	private static void renderArmorModelPass(LivingEntity player, ArmorItem armorItem, ItemStack stack, EquipmentSlotType slot, ClientModel armorModel, MatrixStack poseStack, IRenderTypeBuffer buffer, int light, OpenMatrix4f[] poses) {
		boolean expandLegVisual = shouldExpandLegVisual(armorItem, slot);
		if (expandLegVisual) {
			poseStack.func_227860_a_();
			poseStack.func_227862_a_(ICEE_FEET_LEG_VISUAL_XZ_SCALE, 1.0F, ICEE_FEET_LEG_VISUAL_XZ_SCALE);
		}
		try {
			if (armorItem instanceof IDyeableArmorItem) {
				int color = ((IDyeableArmorItem) armorItem).func_200886_f(stack);
				// Splits the dye colour into channels: 0xA06540 gives red 160/255 ≈ 0.627, green
				// 101/255 ≈ 0.396 and blue 64/255 ≈ 0.251.
				float rf = (float) (color >> 16 & 255) / 255.0F;
				float gf = (float) (color >> 8 & 255) / 255.0F;
				float bf = (float) (color & 255) / 255.0F;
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
	 * The boolean goes straight to getArmorVertexBuilder; callers pass the stack's glint state or
	 * false. Transparency of the render type follows the model's properties, and drawing uses full
	 * alpha and the no-overlay constant.
	 */
	private static void renderArmor(MatrixStack poseStack, IRenderTypeBuffer buffer, int light, boolean leather, ClientModel armorModel, float r, float g, float b, ResourceLocation texture, OpenMatrix4f[] poses) {
		IVertexBuilder builder = EpicFightRenderTypes.getArmorVertexBuilder(buffer, EpicFightRenderTypes.animatedArmor(texture, armorModel.getProperties().isTransparent()), leather);
		EpicFightFastSkinning.draw(armorModel, poseStack, builder, light, r, g, b, 1.0F, OverlayTexture.field_229196_a_, poses);
	}

	/**
	 * Returns the baked model for a mode armor spec, cached under "mode#" + priority + slot name +
	 * texture, for example "mode#5#feet#iceeramen:textures/x.png". A generation change drops every
	 * mode entry first. A spec without an armor model falls back to Epic Fight's default armor
	 * model for the slot.
	 */
	private static ClientModel getModeArmorModel(ModeRenderSpec spec) {
		EquipmentSlotType slot = spec.getArmorSlot();
		if (slot == null) {
			return null;
		}
		int generation = ModeRenderOptimizations.modelGeneration();
		if (EpicFightPlayerModeRenderCompat.modeArmorModelGeneration != generation) {
			EpicFightPlayerModeRenderCompat.ARMOR_MODEL_CACHE.keySet().removeIf(key -> key.startsWith("mode#"));
			EpicFightPlayerModeRenderCompat.modeArmorModelGeneration = generation;
		}
		String cacheKey = "mode#" + spec.getPriority() + "#" + slot.func_188450_d() + "#" + spec.getArmorTexture();
		ClientModel cached = EpicFightPlayerModeRenderCompat.ARMOR_MODEL_CACHE.get(cacheKey);
		if (cached != null) {
			return cached;
		}
		BipedModel armorModel = spec.createArmorModel();
		// Feet models are rebuilt with only legs and baked as LEGS, so they follow the leg joints.
		if (armorModel != null && slot == EquipmentSlotType.FEET) {
			armorModel = sanitizeModeFeetModel(armorModel);
		}
		ClientModel epicFightModel = armorModel == null
				? WearableItemLayer.getDefaultArmorModel(slot)
				: CustomModelBakery.bakeBipedCustomArmorModel(armorModel, getRockArmorBakeKey(),
						slot == EquipmentSlotType.FEET ? EquipmentSlotType.LEGS : slot, false);
		if (epicFightModel != null) {
			EpicFightPlayerModeRenderCompat.ARMOR_MODEL_CACHE.put(cacheKey, epicFightModel);
		}
		return epicFightModel;
	}

	/**
	 * Returns the baked model for a worn armor item, cached by registry name and slot. Forge is
	 * asked for a custom model; only when it returns a different model from the default is that
	 * model baked, otherwise Epic Fight's default armor model for the slot is used.
	 */
	private static ClientModel getArmorModel(LivingEntity player, ArmorItem armorItem, ItemStack stack, EquipmentSlotType slot) {
		String cacheKey = getArmorModelCacheKey(armorItem, slot);
		ClientModel cached = EpicFightPlayerModeRenderCompat.ARMOR_MODEL_CACHE.get(cacheKey);
		if (cached != null) {
			return cached;
		}

		BipedModel defaultModel = createDefaultArmorModel(slot);
		// The default is created here, so an identity check tells whether Forge substituted a
		// custom model.
		BipedModel armorModel = ForgeHooksClient.getArmorModel(player, stack, slot, defaultModel);
		ClientModel epicFightModel = null;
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

	/**
	 * Keeps only the leg parts of a mode feet model on a fresh leg-sized BipedModel, emptying
	 * head, headwear, body and both arms. A missing leg part becomes an empty one, and the three
	 * state fields are copied from the source model.
	 */
	private static BipedModel sanitizeModeFeetModel(BipedModel armorModel) {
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

	/**
	 * Geo armor models and anything other than this mod's feet armor pass through unchanged; this
	 * mod's feet are reduced to legs only as in sanitizeModeFeetModel.
	 */
	private static BipedModel sanitizeArmorModelForBake(ArmorItem armorItem, EquipmentSlotType slot, BipedModel armorModel) {
		if (armorModel instanceof GeoArmorBipedModel) {
			return armorModel;
		}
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

	/**
	 * Leg armor uses inflation 0.5 and every other slot 1.0.
	 */
	private static BipedModel createDefaultArmorModel(EquipmentSlotType slot) {
		return new BipedModel(slot == EquipmentSlotType.LEGS ? 0.5F : 1.0F);
	}

	/**
	 * Builds the vanilla-style texture path and lets Forge replace it. Material "iceeramen:foo"
	 * with LEGS and type "overlay" gives
	 * "iceeramen:textures/models/armor/foo_layer_2_overlay.png"; a material with no colon uses the
	 * minecraft namespace and other slots use layer_1.
	 */
	private static ResourceLocation getArmorTexture(ArmorItem armorItem, ItemStack stack, LivingEntity player, EquipmentSlotType slot, String type) {
		String materialTexture = armorItem.func_200880_d().func_200897_d();
		String namespace = "minecraft";
		// 58 is the character code of the colon separating namespace and path.
		int namespaceIndex = materialTexture.indexOf(58);
		if (namespaceIndex != -1) {
			namespace = materialTexture.substring(0, namespaceIndex);
			materialTexture = materialTexture.substring(namespaceIndex + 1);
		}
		String defaultTexture = String.format("%s:textures/models/armor/%s_layer_%d%s.png", namespace, materialTexture,
				slot == EquipmentSlotType.LEGS ? 2 : 1, type == null ? "" : "_" + type);
		return new ResourceLocation(ForgeHooksClient.getArmorTexture(player, stack, defaultTexture, slot, type));
	}

	/**
	 * This mod's feet armor bakes as LEGS so it follows the leg joints; other feet keep FEET.
	 */
	private static EquipmentSlotType getBakeSlot(ArmorItem armorItem, EquipmentSlotType slot) {
		return slot == EquipmentSlotType.FEET && isIceeRamenArmor(armorItem) ? EquipmentSlotType.LEGS : slot;
	}

	/**
	 * Decided by the registry name's namespace being "iceeramen"; an item with no registry name is
	 * not counted.
	 */
	private static boolean isIceeRamenArmor(ArmorItem armorItem) {
		net.minecraft.util.ResourceLocation registryName = armorItem.getRegistryName();
		return registryName != null && "iceeramen".equals(registryName.func_110624_b());
	}

	/**
	 * Only this mod's feet armor that RemadeArmorModels does not replace gets the wider scale.
	 */
	private static boolean shouldExpandLegVisual(ArmorItem armorItem, EquipmentSlotType slot) {
		return slot == EquipmentSlotType.FEET && isIceeRamenArmor(armorItem)
				&& !RemadeArmorModels.replaces(armorItem.getRegistryName());
	}

	/**
	 * Registry name plus slot, such as "iceeramen:boots#feet"; an item without a registry name
	 * uses its identity hash instead.
	 */
	private static String getArmorModelCacheKey(ArmorItem armorItem, EquipmentSlotType slot) {
		net.minecraft.util.ResourceLocation registryName = armorItem.getRegistryName();
		return (registryName != null ? registryName.toString() : String.valueOf(System.identityHashCode(armorItem))) + "#" + slot.func_188450_d();
	}

	/**
	 * Prefers the tool joint for the side and falls back to the hand joint; null when neither
	 * exists or there is no armature.
	 */
	private static Joint findHandAttachmentJoint(ClientModel model, HandSide side) {
		if (model == null || model.getArmature() == null) {
			return null;
		}
		yesman.epicfight.api.model.Armature armature = model.getArmature();
		Joint toolJoint = armature.searchJointByName(side == HandSide.LEFT ? "Tool_L" : "Tool_R");
		if (toolJoint != null) {
			return toolJoint;
		}
		return armature.searchJointByName(side == HandSide.LEFT ? "Hand_L" : "Hand_R");
	}

	/**
	 * Returns the first joint found by name in the given order, or null when the model, armature
	 * or name list is missing or nothing matches.
	 */
	private static Joint findJointByNames(ClientModel model, String[] jointNames) {
		if (model == null || model.getArmature() == null || jointNames == null) {
			return null;
		}
		yesman.epicfight.api.model.Armature armature = model.getArmature();
		for (String jointName : jointNames) {
			Joint joint = armature.searchJointByName(jointName);
			if (joint != null) {
				return joint;
			}
		}
		return null;
	}

	/**
	 * Applies an Epic Fight matrix to the stack: translation from the matrix, then rotation and
	 * scale from its transpose, matching Epic Fight's column layout. A null stack or matrix
	 * changes nothing.
	 */
	private static void applyEpicFightTransform(MatrixStack poseStack, OpenMatrix4f transform) {
		if (poseStack == null || transform == null) {
			return;
		}
		OpenMatrix4f rotationAndScale = transform.transpose(null);
		MathUtils.translateStack(poseStack, transform);
		MathUtils.rotateStack(poseStack, rotationAndScale);
		MathUtils.scaleStack(poseStack, rotationAndScale);
	}

	/**
	 * True when the player is the local player and the camera is in first person, so world copies
	 * of layers do not draw over the owner's view; the HUD preview and full-model render contexts
	 * always return false so the whole model shows there.
	 */
	private static boolean shouldSkipFirstPersonOwner(AbstractClientPlayerEntity player) {
		if (IceeHudPreviewRenderContext.isActive() || IceePlayerFullModelRenderContext.isActive()) {
			return false;
		}
		net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.func_71410_x();
		return minecraft != null
				&& minecraft.field_71439_g == player
				&& minecraft.field_71474_y != null
				&& minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
	}

}
