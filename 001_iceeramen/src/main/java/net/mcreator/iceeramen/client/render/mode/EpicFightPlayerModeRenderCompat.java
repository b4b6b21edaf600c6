/*
 * Adapts the mod's player and NPC render layers to Epic Fight's patched renderers, so mode
 * textures, armor, cloak shells, held jutsu effects, sword flames and Susanoo follow the animated
 * armature. registerModBus installs two first-person resolvers and subscribes this class to the
 * mod bus and EpicFightForgeEvents to the Forge bus. The Add event wraps the player renderer
 * provider so each renderer it builds gets the patched layers, while the Modify event and the
 * login, respawn and join-world events reapply them to renderers that already exist. Each patched
 * layer finds joints by name, moves the MatrixStack into that joint's frame with
 * applyEpicFightTransform, then hands drawing to the mod's own renderers. Baked shells, cached
 * armor models and reflection handles live in static fields shared by all layers, and
 * firstPersonPlayerLayersInstalled gates isEpicFightFirstPersonActive.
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

import net.mcreator.iceeramen.client.render.ice.IceBladeHeldLayer;
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameFirstPersonBridge;
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameLayer;
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameProfile;
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameProfiles;
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameRenderer;
import net.mcreator.iceeramen.client.render.jutsu.ChidoriJutsuPoseClientState;
import net.mcreator.iceeramen.client.render.jutsu.DustJutsuPoseClientState;
import net.mcreator.iceeramen.client.render.jutsu.JutsuFirstPersonRenderBridge;
import net.mcreator.iceeramen.client.render.mode.model.ModelItachiHumanoidSusanoo;
import net.mcreator.iceeramen.client.render.villagemissions.VillageMissionCarriedScrollLayer;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.ChidoriJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.ChidoriSpearJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.SenjuJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.ShinobiNpcRenderer;
import net.mcreator.iceeramen.entity.renderer.UzumakiJutsuEntityRenderer;
import net.mcreator.iceeramen.item.KabutowariItem;
import net.mcreator.iceeramen.systems.jutsu.LightningJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.BipedArmorLayer;
import net.minecraft.client.renderer.entity.layers.HeldItemLayer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ArmorItem;
import net.minecraft.item.ArmorMaterial;
import net.minecraft.item.IDyeableArmorItem;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Quaternion;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.client.forgeevent.PatchedRenderersEvent;
import yesman.epicfight.api.client.forgeevent.UpdatePlayerMotionEvent;
import yesman.epicfight.api.client.model.ClientModel;
import yesman.epicfight.api.client.model.ClientModels;
import yesman.epicfight.api.client.model.CustomModelBakery;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.renderer.EpicFightRenderTypes;
import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;
import yesman.epicfight.client.renderer.patched.layer.PatchedItemInHandLayer;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.client.renderer.patched.layer.WearableItemLayer;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Every member is static and the constructor is private, so the model caches, bake keys and
 * reflection handles below are shared by all patched layers and all renderer instances they are
 * added to.
 */
@OnlyIn(Dist.CLIENT)
public final class EpicFightPlayerModeRenderCompat
{
	/**
	 * Uniform scale applied around the full-body mode texture redraw; at 1.0 the redraw lands
	 * exactly on the animated body.
	 */
	private static final float	MODE_TEXTURE_POSE_SCALE						= 1.0F;
	/**
	 * Inflation given to the BipedModel built for each rock armor shell part; the tailed beast
	 * cloak uses 0.85 for its inner pass and 1.45 for its outer pass instead.
	 */
	private static final float	ROCK_ARMOR_SHELL_INFLATE					= 0.18F;
	/**
	 * Applied to X and Z only, with Y left at 1.0, for FEET pieces that are baked as leg geometry:
	 * mode armor in the FEET slot and FEET armor from the iceeramen namespace. A 1.06 factor
	 * widens the piece by 6% around the leg.
	 */
	private static final float	ICEE_FEET_LEG_VISUAL_XZ_SCALE				= 1.06F;
	/**
	 * Z offset in hand-joint space, combined with the hand joint's animated transform before the
	 * held orb is drawn, so the orb sits 0.12 units along negative Z from the joint.
	 */
	private static final float	RASENGAN_HAND_FORWARD_OFFSET				= -0.12F;
	/**
	 * Same Z offset as the orb, applied in hand-joint space before the held Chidori and, in first
	 * person, the spear beam are placed.
	 */
	private static final float	CHIDORI_HAND_FORWARD_OFFSET				= -0.12F;
	/**
	 * findHandAttachmentJoint tries the Tool joints first and falls back to the Hand joints only
	 * when the armature has no Tool joint for that side.
	 */
	private static final String	RIGHT_TOOL_JOINT							= "Tool_R";
	private static final String	LEFT_TOOL_JOINT								= "Tool_L";
	private static final String	RIGHT_HAND_JOINT							= "Hand_R";
	private static final String	LEFT_HAND_JOINT								= "Hand_L";
	/**
	 * Each name list is tried in order and the first joint the armature knows wins, so these lists
	 * let the layers work with armatures that name the same bone differently.
	 */
	private static final String[] PLAYER_TORSO_JOINT_NAMES					= { "Chest", "Torso", "Body" };
	private static final String[] HEAD_JOINT_NAMES							= { "Head", "head", "BipedHead" };
	private static final String[] SUSANOO_BODY_JOINT_NAMES					= { "Chest", "Torso", "Body" };
	private static final String[] SUSANOO_RIGHT_ARM_JOINT_NAMES			= { "Arm_R", "Shoulder_R", "RightArm" };
	private static final String[] SUSANOO_LEFT_ARM_JOINT_NAMES				= { "Arm_L", "Shoulder_L", "LeftArm" };
	/**
	 * Armature joint id whose bind transform becomes the origin for vanilla-space layers in
	 * applyPlayerVanillaLayerRoot; when no joint has this id, only the vertical correction and
	 * flip are applied.
	 */
	private static final int	PLAYER_LAYER_ROOT_JOINT_ID					= 7;
	/**
	 * Added after the layer-root transform and before the X/Y flip, in the same units as the
	 * MatrixStack.
	 */
	private static final double	PLAYER_LAYER_VERTICAL_CORRECTION			= 0.75D;
	/** Vertical offset applied to vanilla-style layers while the player is crouching. */
	static final double			EPIC_CROUCH_LAYER_COMPENSATION				= -0.15D;
	/**
	 * Head-joint-space quad for face textures without a FaceProjection: 0.444 wide (-0.222 to
	 * 0.222), spanning 0.161 to 0.316 in Y at a fixed Z of -0.265.
	 */
	private static final float	DOJUTSU_FACE_LEFT							= -0.222F;
	private static final float	DOJUTSU_FACE_RIGHT							= 0.222F;
	private static final float	DOJUTSU_FACE_TOP							= 0.316F;
	private static final float	DOJUTSU_FACE_BOTTOM							= 0.161F;
	private static final float	DOJUTSU_FACE_Z								= -0.265F;
	/**
	 * Texture rectangle sampled by that fallback quad; the bottom vertices use V1 and the top
	 * vertices V0.
	 */
	private static final float	DOJUTSU_U0									= 0.13203125F;
	private static final float	DOJUTSU_U1									= 0.24296875F;
	private static final float	DOJUTSU_V0									= 0.16843750F;
	private static final float	DOJUTSU_V1									= 0.20703125F;
	/**
	 * Quad used when the spec supplies a FaceProjection: 0.502 by 0.502, from -0.251 to 0.251 in X
	 * and -0.001 to 0.501 in Y, while Z and the UV rectangle come from the projection.
	 */
	private static final float	PROJECTED_FACE_LEFT							= -0.251F;
	private static final float	PROJECTED_FACE_RIGHT						= 0.251F;
	private static final float	PROJECTED_FACE_TOP							= 0.501F;
	private static final float	PROJECTED_FACE_BOTTOM						= -0.001F;
	private static final ResourceLocation ROCK_ARMOR_TEXTURE				= new ResourceLocation("iceeramen:textures/entities/stonearmor.png");
	/**
	 * Shared by equipped armor, keyed "registryName#slot", and mode armor, keyed
	 * "mode#priority#slot#texture"; the prefixes keep the two kinds apart. The shown code only
	 * ever adds entries, and a null bake result is never stored, so it is retried next frame.
	 */
	private static final Map<String, ClientModel> ARMOR_MODEL_CACHE			= new HashMap<>();
	/**
	 * One ArmorItem per "pass_slot" string, created on first use, so repeated bakes for the same
	 * pass and slot always receive the same key object.
	 */
	private static final Map<String, ArmorItem> TAILED_BEAST_CLOAK_BAKE_KEYS	= new HashMap<>();
	/**
	 * Identity-based set of the wrapper suppliers this class has installed, used to recognise its
	 * own wrapper and avoid wrapping it a second time.
	 */
	private static final Set<Supplier<PatchedEntityRenderer>> WRAPPED_PLAYER_RENDERER_PROVIDERS = Collections.newSetFromMap(new IdentityHashMap<>());
	private static final EquipmentSlotType[] ARMOR_SLOTS					= { EquipmentSlotType.HEAD, EquipmentSlotType.CHEST, EquipmentSlotType.LEGS, EquipmentSlotType.FEET };
	/**
	 * Baked lazily by the matching getter on first draw and then reused; null until that first
	 * call.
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
	 * Reflection handles resolved once on first successful use and cached for later calls.
	 */
	private static Field addEntityRendererProviderField;
	private static Field renderEngineProviderField;
	private static Method getPlayerPatchMethod;
	private static Method isBattleModeMethod;
	/**
	 * True only while the Epic Fight first-person renderer has received the patched layers; reset
	 * to false at the start of every applyRuntimeFirstPersonPlayerLayers call.
	 */
	private static boolean firstPersonPlayerLayersInstalled;
	/**
	 * Guards registerModBus so the resolvers and bus subscriptions are installed only once however
	 * often it is called.
	 */
	private static boolean registered;

	private EpicFightPlayerModeRenderCompat()
	{
	}

	/**
	 * Entry point; both bridges are given resolvers that answer through
	 * isEpicFightFirstPersonActive, so code outside this class can ask whether the patched
	 * first-person view is drawing without touching Epic Fight types.
	 */
	public static void registerModBus()
	{
		if(registered)
			return;

		registered = true;
		InfernoSwordFlameFirstPersonBridge.registerResolver(new InfernoSwordFlameFirstPersonBridge.Resolver()
		{
			@Override
			public boolean isEpicFirstPersonActive()
			{
				return isEpicFightFirstPersonActive();
			}
		});
		JutsuFirstPersonRenderBridge.registerResolver(new JutsuFirstPersonRenderBridge.Resolver()
		{
			@Override
			public boolean isPatchedFirstPersonActive()
			{
				return isEpicFightFirstPersonActive();
			}
		});
		// Registering the class registers its static @SubscribeEvent methods,
		// onPatchedRendererProviders and onPatchedRenderers, on the mod bus.
		FMLJavaModLoadingContext.get().getModEventBus().register(EpicFightPlayerModeRenderCompat.class);
		// Forge-bus handlers live in a separate nested class so they are not registered on the mod
		// bus together with the handlers above.
		MinecraftForge.EVENT_BUS.register(EpicFightForgeEvents.class);
	}

	/**
	 * Runs while Epic Fight collects renderer providers; the provider map is read reflectively,
	 * and a null map, from a null event or a failed read, makes the wrap a no-op.
	 */
	@SubscribeEvent
	public static void onPatchedRendererProviders(PatchedRenderersEvent.Add event)
	{
		wrapPlayerRendererProvider(getAddEntityRendererProvider(event));
	}

	/**
	 * Adds the player layers in WORLD space to the renderer for field_200729_aH, the NPC layers to
	 * each ShinobiNpcEntity type, then attempts the first-person renderer, which also recomputes
	 * firstPersonPlayerLayersInstalled.
	 */
	@SubscribeEvent
	public static void onPatchedRenderers(PatchedRenderersEvent.Modify event)
	{
		applyPatchedPlayerLayers(event.get(EntityType.field_200729_aH), InfernoSwordFlameRenderer.RenderSpace.WORLD);
		for(EntityType<ShinobiNpcEntity.CustomEntity> type : ShinobiNpcEntity.entityTypes())
			applyPatchedNpcLayers(event.get(type));
		applyRuntimeFirstPersonPlayerLayers();
	}

	/** Switches the composite motion to AIM while a jutsu asks for the bow-aim pose. */
	private static void onUpdatePlayerCompositeMotion(UpdatePlayerMotionEvent.CompositeLayer event)
	{
		// Only events whose patch wraps an AbstractClientPlayerEntity are considered; otherwise
		// the composite motion Epic Fight picked is left untouched.
		if(event == null || event.getPlayerPatch() == null)
			return;
		if(!(event.getPlayerPatch().getOriginal() instanceof AbstractClientPlayerEntity))
			return;
		AbstractClientPlayerEntity player = (AbstractClientPlayerEntity)event.getPlayerPatch().getOriginal();
		// Either jutsu state is enough; when neither asks for the bow-aim pose, the motion chosen
		// elsewhere stays in place.
		if(DustJutsuPoseClientState.shouldUseBowAimPose(player)
			|| ChidoriJutsuPoseClientState.shouldUseBowAimPose(player))
		{
			event.getPlayerPatch().currentCompositeMotion = LivingMotions.AIM;
		}
	}

	/**
	 * Replaces IceePlayerModeTextureLayer under Epic Fight; for each active PLAYER_TEXTURE spec it
	 * takes exactly one path: a face quad on the head joint, the rock armor shell, or a tinted
	 * redraw of the whole animated body using the spec's render type.
	 */
	private static final class PlayerTexturePatchedLayer
	extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>, IceePlayerModeTextureLayer>
	{
		@Override
		public void renderLayer(
			AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch,
			AbstractClientPlayerEntity player,
			IceePlayerModeTextureLayer originalLayer,
			MatrixStack matrixStack,
			IRenderTypeBuffer buffer,
			int packedLight,
			OpenMatrix4f[] poseMatrices,
			float yaw,
			float pitch,
			float partialTicks)
		{
			// Without a logical client model or pose matrices there is nothing to deform, so no
			// spec is drawn this frame.
			ClientModel model = entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			if(model == null || poseMatrices == null)
				return;

			// Rock armor is detected across the whole list before the loop, so a face texture
			// listed before the rock armor spec is still suppressed.
			List<ModeRenderSpec> specs = IceePlayerModeRenderRegistry.getActiveSpecs(player, ModeRenderSpec.RenderKind.PLAYER_TEXTURE);
			boolean rockArmorActive = hasActiveRockArmorSpec(specs);
			for(ModeRenderSpec spec : specs)
			{
				if(IceePlayerModeTextureLayer.shouldSkipFirstPersonOwnerTexture(spec, player))
					continue;

				// durabilityRatio is computed for every spec but is only consumed by textureAlpha,
				// which the rock armor path skips because its alpha is fixed at 1.0.
				boolean rockArmor = IceePlayerModeTextureLayer.isRockArmorTexture(spec);
				float durabilityRatio = IceePlayerModeTextureLayer.rockArmorDurabilityRatio(spec, player);
				float alpha = rockArmor ? 1.0F : IceePlayerModeTextureLayer.textureAlpha(spec, player, partialTicks, durabilityRatio);
				float pulse = IceePlayerModeTextureLayer.texturePulse(spec, player, partialTicks);
				boolean dojutsuTexture = !rockArmor && spec.isPlayerFaceTexture();

				if(dojutsuTexture)
				{
					// While the rock armor shell is active, face overlays are dropped entirely
					// rather than drawn on top of the shell.
					if(rockArmorActive)
						continue;
					renderDojutsuFaceOverlay(model, player, spec, matrixStack, buffer, packedLight, alpha);
					continue;
				}

				if(rockArmor)
				{
					renderRockArmorShell(matrixStack, buffer, packedLight, poseMatrices, pulse);
					continue;
				}

				// The full-body path tints red by 1 + 0.08·pulse and green by 1 + 0.05·pulse with
				// blue fixed; a pulse of 0.5 gives red 1.04 and green 1.025.
				IVertexBuilder vertexBuilder = getPlayerTextureVertexBuilder(buffer, spec);
				// The scale is applied inside a stack entry that the finally block closes, so a
				// throwing draw cannot leak the scale into later layers.
				matrixStack.func_227860_a_();
				matrixStack.func_227862_a_(MODE_TEXTURE_POSE_SCALE, MODE_TEXTURE_POSE_SCALE, MODE_TEXTURE_POSE_SCALE);
				try
				{
					model.drawAnimatedModel(
						matrixStack,
						vertexBuilder,
						packedLight,
						1.0F + pulse * 0.08F,
						1.0F + pulse * 0.05F,
						1.0F,
						alpha,
						LivingRenderer.func_229117_c_(player, 0.0F),
						poseMatrices);
				}
				finally
				{
					matrixStack.func_227865_b_();
				}
			}
		}
	}

	/**
	 * Draws the tailed beast cloak on the armature: the inner and outer body shells, then ears in
	 * the head joint's frame, then boiling accents and the tail in the torso joint's frame.
	 */
	private static final class TailedBeastCloakPatchedLayer
	extends PatchedLayer<AbstractClientPlayerEntity,
	AbstractClientPlayerPatch<AbstractClientPlayerEntity>,
	PlayerModel<AbstractClientPlayerEntity>,
	TailedBeastCloakLayer>
	{
		private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

		private TailedBeastCloakPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace)
		{
			// A null space falls back to WORLD, so a layer built without a space behaves like the
			// world renderer's copy.
			this.renderSpace = renderSpace == null ? InfernoSwordFlameRenderer.RenderSpace.WORLD : renderSpace;
		}

		@Override
		public void renderLayer(
			AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch,
			AbstractClientPlayerEntity player,
			TailedBeastCloakLayer originalLayer,
			MatrixStack matrixStack,
			IRenderTypeBuffer buffer,
			int packedLight,
			OpenMatrix4f[] poseMatrices,
			float yaw,
			float pitch,
			float partialTicks)
		{
			// The FIRST_PERSON copy returns immediately, so the cloak is never drawn by the
			// first-person renderer; the WORLD copy skips the local player in first person.
			if(renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON
				|| player == null
				|| entityPatch == null
				|| poseMatrices == null
				|| (renderSpace == InfernoSwordFlameRenderer.RenderSpace.WORLD
					&& shouldSkipFirstPersonOwner(player))
				|| !TailedBeastCloakRenderer.shouldRender(player))
				return;

			ClientModel model = entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			if(model == null)
				return;

			// The body shells use the pose matrices directly and are drawn even when the head or
			// torso joint cannot be found.
			renderTailedBeastCloakBody(player, matrixStack, buffer, packedLight, poseMatrices, partialTicks);

			Joint headJoint = findJointByNames(model, HEAD_JOINT_NAMES);
			// A missing head joint only drops the ears; the torso pass below still runs.
			if(headJoint != null)
			{
				matrixStack.func_227860_a_();
				try
				{
					// The X and Y flip is combined with the joint's animated transform so the ear
					// renderer works in a frame flipped the same way as the torso pass below.
					OpenMatrix4f headTransform = new OpenMatrix4f().scale(-1.0F, -1.0F, 1.0F)
						.mulFront(headJoint.getAnimatedTransform());
					applyEpicFightTransform(matrixStack, headTransform);
					TailedBeastCloakEarRenderer.renderEarsAtHead(
						matrixStack,
						buffer,
						player,
						partialTicks,
						Math.max(packedLight, 15728880));
				}
				finally
				{
					matrixStack.func_227865_b_();
				}
			}

			Joint torsoJoint = findJointByNames(model, PLAYER_TORSO_JOINT_NAMES);
			// Without a torso joint the accents and tail are skipped, after the body and ears have
			// already been drawn.
			if(torsoJoint == null)
				return;

			matrixStack.func_227860_a_();
			try
			{
				OpenMatrix4f torsoTransform = new OpenMatrix4f().scale(-1.0F, -1.0F, 1.0F)
					.mulFront(torsoJoint.getAnimatedTransform());
				applyEpicFightTransform(matrixStack, torsoTransform);
				// The (0, -0.4, -0.025) offset is applied once in the flipped torso frame and
				// shared by both the accents and the tail drawn after it.
				matrixStack.func_227861_a_(0.0D, -0.4D, -0.025D);
				TailedBeastCloakRenderer.renderBoilingAccentsAtTorso(
					matrixStack,
					buffer,
					player,
					partialTicks,
					Math.max(packedLight, 15728880));
				TailedBeastCloakRenderer.renderTailAtTorso(
					matrixStack,
					buffer,
					player,
					partialTicks,
					Math.max(packedLight, 15728880));
			}
			finally
			{
				matrixStack.func_227865_b_();
			}
		}
	}

	/**
	 * Draws the cloak body as two shells, outer first and inner second, each into its own render
	 * type; a non-positive intensity skips both.
	 */
	private static void renderTailedBeastCloakBody(
		AbstractClientPlayerEntity player,
		MatrixStack matrixStack,
		IRenderTypeBuffer buffer,
		int packedLight,
		OpenMatrix4f[] poseMatrices,
		float partialTicks)
	{
		float intensity = TailedBeastCloakRenderer.renderIntensity(player, partialTicks);
		if(intensity <= 0.0F)
			return;

		float innerAlpha = TailedBeastCloakRenderer.innerAlpha(player, partialTicks);
		float outerAlpha = TailedBeastCloakRenderer.outerAlpha(player, partialTicks);
		// Both shells use at least 15728880 as light, independent of the scene's packedLight.
		int glowLight = Math.max(packedLight, 15728880);

		// The outer shell needs a positive alpha and renderer permission; it is tinted (1.0,
		// 0.245, 0.095), while the inner shell below is tinted (0.800, 0.065, 0.110).
		if(outerAlpha > 0.0F && TailedBeastCloakRenderer.shouldRenderOuterShell(player))
		{
			IVertexBuilder outer = buffer.getBuffer(TailedBeastCloakBodyRenderTypes.OUTER);
			renderTailedBeastCloakShell(
				getTailedBeastCloakOuterHeadModel(),
				getTailedBeastCloakOuterChestModel(),
				getTailedBeastCloakOuterLegModel(),
				matrixStack,
				outer,
				glowLight,
				1.0F,
				0.245F,
				0.095F,
				outerAlpha,
				poseMatrices);
		}

		// The inner shell depends only on its own alpha, so it can draw when the outer shell is
		// suppressed.
		if(innerAlpha > 0.0F)
		{
			IVertexBuilder inner = buffer.getBuffer(TailedBeastCloakBodyRenderTypes.INNER);
			renderTailedBeastCloakShell(
				getTailedBeastCloakInnerHeadModel(),
				getTailedBeastCloakInnerChestModel(),
				getTailedBeastCloakInnerLegModel(),
				matrixStack,
				inner,
				glowLight,
				0.800F,
				0.065F,
				0.110F,
				innerAlpha,
				poseMatrices);
		}
	}

	/**
	 * Draws the head, chest and leg parts of one shell into the same vertex builder with the same
	 * tint and alpha.
	 */
	private static void renderTailedBeastCloakShell(
		ClientModel head,
		ClientModel chest,
		ClientModel legs,
		MatrixStack matrixStack,
		IVertexBuilder vertexBuilder,
		int packedLight,
		float red,
		float green,
		float blue,
		float alpha,
		OpenMatrix4f[] poseMatrices)
	{
		renderTailedBeastCloakPart(head, matrixStack, vertexBuilder, packedLight, red, green, blue, alpha, poseMatrices);
		renderTailedBeastCloakPart(chest, matrixStack, vertexBuilder, packedLight, red, green, blue, alpha, poseMatrices);
		renderTailedBeastCloakPart(legs, matrixStack, vertexBuilder, packedLight, red, green, blue, alpha, poseMatrices);
	}

	private static void renderTailedBeastCloakPart(
		ClientModel shellPart,
		MatrixStack matrixStack,
		IVertexBuilder vertexBuilder,
		int packedLight,
		float red,
		float green,
		float blue,
		float alpha,
		OpenMatrix4f[] poseMatrices)
	{
		// A part whose bake returned null is skipped without affecting the other two parts.
		if(shellPart == null)
			return;
		shellPart.drawAnimatedModel(
			matrixStack,
			vertexBuilder,
			packedLight,
			red,
			green,
			blue,
			alpha,
			OverlayTexture.field_229196_a_,
			poseMatrices);
	}

	/**
	 * Inner parts are baked with inflation 0.85 and outer parts with 1.45, each once per slot on
	 * first use.
	 */
	private static ClientModel getTailedBeastCloakInnerHeadModel()
	{
		if(tailedBeastCloakInnerHeadModel == null)
			tailedBeastCloakInnerHeadModel = bakeTailedBeastCloakModel(0.85F, "inner", EquipmentSlotType.HEAD);
		return tailedBeastCloakInnerHeadModel;
	}

	private static ClientModel getTailedBeastCloakInnerChestModel()
	{
		if(tailedBeastCloakInnerChestModel == null)
			tailedBeastCloakInnerChestModel = bakeTailedBeastCloakModel(0.85F, "inner", EquipmentSlotType.CHEST);
		return tailedBeastCloakInnerChestModel;
	}

	private static ClientModel getTailedBeastCloakInnerLegModel()
	{
		if(tailedBeastCloakInnerLegModel == null)
			tailedBeastCloakInnerLegModel = bakeTailedBeastCloakModel(0.85F, "inner", EquipmentSlotType.LEGS);
		return tailedBeastCloakInnerLegModel;
	}

	private static ClientModel getTailedBeastCloakOuterHeadModel()
	{
		if(tailedBeastCloakOuterHeadModel == null)
			tailedBeastCloakOuterHeadModel = bakeTailedBeastCloakModel(1.45F, "outer", EquipmentSlotType.HEAD);
		return tailedBeastCloakOuterHeadModel;
	}

	private static ClientModel getTailedBeastCloakOuterChestModel()
	{
		if(tailedBeastCloakOuterChestModel == null)
			tailedBeastCloakOuterChestModel = bakeTailedBeastCloakModel(1.45F, "outer", EquipmentSlotType.CHEST);
		return tailedBeastCloakOuterChestModel;
	}

	private static ClientModel getTailedBeastCloakOuterLegModel()
	{
		if(tailedBeastCloakOuterLegModel == null)
			tailedBeastCloakOuterLegModel = bakeTailedBeastCloakModel(1.45F, "outer", EquipmentSlotType.LEGS);
		return tailedBeastCloakOuterLegModel;
	}

	/**
	 * Builds a BipedModel with the given inflation, replaces every part outside the requested slot
	 * with a fresh ModelRenderer that has no boxes, and bakes the result into an Epic Fight model.
	 */
	private static ClientModel bakeTailedBeastCloakModel(float inflation, String pass, EquipmentSlotType slot)
	{
		BipedModel shell = new BipedModel(inflation);
		// field_178720_f is emptied for every slot, so it never contributes geometry to any cloak
		// shell.
		shell.field_178720_f = new ModelRenderer(shell);
		// HEAD empties five more parts, CHEST empties three and LEGS empties four, leaving only
		// the parts that belong to that slot.
		if(slot == EquipmentSlotType.HEAD)
		{
			shell.field_78115_e = new ModelRenderer(shell);
			shell.field_178723_h = new ModelRenderer(shell);
			shell.field_178724_i = new ModelRenderer(shell);
			shell.field_178721_j = new ModelRenderer(shell);
			shell.field_178722_k = new ModelRenderer(shell);
		}
		else if(slot == EquipmentSlotType.CHEST)
		{
			shell.field_78116_c = new ModelRenderer(shell);
			shell.field_178721_j = new ModelRenderer(shell);
			shell.field_178722_k = new ModelRenderer(shell);
		}
		else if(slot == EquipmentSlotType.LEGS)
		{
			shell.field_78116_c = new ModelRenderer(shell);
			shell.field_78115_e = new ModelRenderer(shell);
			shell.field_178723_h = new ModelRenderer(shell);
			shell.field_178724_i = new ModelRenderer(shell);
		}
		else
		{
			// FEET and the hand slots are rejected, so only the three getters above may call this.
			throw new IllegalArgumentException("Unsupported Tailed Beast Cloak shell slot: " + slot);
		}
		// The bake key depends on both pass and slot, so the inner and outer versions of the same
		// slot are baked under different ArmorItem objects.
		return CustomModelBakery.bakeBipedCustomArmorModel(
			shell,
			getTailedBeastCloakBakeKey(pass, slot),
			slot,
			false);
	}

	/**
	 * Builds the key as pass, an underscore, then the slot's func_188450_d string, and gives the
	 * new ArmorItem a registry name in the iceeramen namespace ending in that key.
	 */
	private static ArmorItem getTailedBeastCloakBakeKey(String pass, EquipmentSlotType slot)
	{
		String key = pass + "_" + slot.func_188450_d();
		ArmorItem bakeKey = TAILED_BEAST_CLOAK_BAKE_KEYS.get(key);
		if(bakeKey == null)
		{
			// A LEATHER ArmorItem is created only to serve as a bake key; the shown code never
			// places it in an inventory.
			bakeKey = new ArmorItem(ArmorMaterial.LEATHER, slot, new Item.Properties());
			bakeKey.setRegistryName(new ResourceLocation("iceeramen", "tailed_beast_cloak_epic_shell_" + key));
			TAILED_BEAST_CLOAK_BAKE_KEYS.put(key, bakeKey);
		}
		return bakeKey;
	}

	/**
	 * Holds the two triangle render types for the cloak shells; both are built once when this
	 * class initializes and share the chakra texture and most state settings.
	 */
	private static final class TailedBeastCloakBodyRenderTypes extends RenderType
	{
		/**
		 * Initial buffer size passed to both render types.
		 */
		private static final int BUFFER_SIZE = 256;
		/**
		 * INNER and OUTER differ in their name, in the delegate flag (true for INNER, false for
		 * OUTER) and in the state passed to func_228727_a_ (field_228495_E_ for INNER,
		 * field_228496_F_ for OUTER).
		 */
		private static final RenderType INNER = makeInner();
		private static final RenderType OUTER = makeOuter();

		private TailedBeastCloakBodyRenderTypes(
			String name,
			VertexFormat format,
			int drawMode,
			int bufferSize,
			boolean useDelegate,
			boolean needsSorting,
			Runnable setupTask,
			Runnable clearTask)
		{
			super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
		}

		private static RenderType makeInner()
		{
			return func_228633_a_(
				"iceeramen:tailed_beast_cloak_epic_inner_triangles",
				DefaultVertexFormats.field_227849_i_,
				4,
				BUFFER_SIZE,
				true,
				false,
				RenderType.State.func_228694_a_()
					.func_228724_a_(new RenderState.TextureState(TailedBeastCloakRenderer.CHAKRA_TEXTURE, false, false))
					.func_228726_a_(field_228515_g_)
					.func_228716_a_(field_228532_x_)
					.func_228713_a_(field_228517_i_)
					.func_228714_a_(field_228491_A_)
					.func_228719_a_(field_228528_t_)
					.func_228722_a_(field_228530_v_)
					.func_228727_a_(field_228495_E_)
					.func_228728_a_(false));
		}

		private static RenderType makeOuter()
		{
			return func_228633_a_(
				"iceeramen:tailed_beast_cloak_epic_outer_triangles",
				DefaultVertexFormats.field_227849_i_,
				4,
				BUFFER_SIZE,
				false,
				false,
				RenderType.State.func_228694_a_()
					.func_228724_a_(new RenderState.TextureState(TailedBeastCloakRenderer.CHAKRA_TEXTURE, false, false))
					.func_228726_a_(field_228515_g_)
					.func_228716_a_(field_228532_x_)
					.func_228713_a_(field_228517_i_)
					.func_228714_a_(field_228491_A_)
					.func_228719_a_(field_228528_t_)
					.func_228722_a_(field_228530_v_)
					.func_228727_a_(field_228496_F_)
					.func_228728_a_(false));
		}
	}

	/**
	 * Draws all three rock armor parts into one armor vertex builder with the fixed stone texture
	 * and alpha 1.0; a pulse of 1.0 tints red to 1.04 and green to 1.025, with blue fixed at 1.0.
	 */
	private static void renderRockArmorShell(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poseMatrices,
		float pulse)
	{
		IVertexBuilder vertexBuilder = EpicFightRenderTypes.getArmorVertexBuilder(
			buffer,
			EpicFightRenderTypes.animatedArmor(ROCK_ARMOR_TEXTURE, false),
			false);
		float red = 1.0F + pulse * 0.04F;
		float green = 1.0F + pulse * 0.025F;
		renderRockArmorPart(getRockArmorHeadModel(), matrixStack, vertexBuilder, packedLight, red, green, 1.0F, poseMatrices);
		renderRockArmorPart(getRockArmorChestModel(), matrixStack, vertexBuilder, packedLight, red, green, 1.0F, poseMatrices);
		renderRockArmorPart(getRockArmorLegModel(), matrixStack, vertexBuilder, packedLight, red, green, 1.0F, poseMatrices);
	}

	private static void renderRockArmorPart(ClientModel model, MatrixStack matrixStack, IVertexBuilder vertexBuilder, int packedLight,
		float red, float green, float blue, OpenMatrix4f[] poseMatrices)
	{
		// A null part, from a failed bake, is skipped while the other parts still draw.
		if(model == null)
			return;
		model.drawAnimatedModel(matrixStack, vertexBuilder, packedLight, red, green, blue, 1.0F, OverlayTexture.field_229196_a_, poseMatrices);
	}

	/**
	 * Each rock armor part is baked once on first use and then reused for every player.
	 */
	private static ClientModel getRockArmorHeadModel()
	{
		if(rockArmorHeadModel == null)
			rockArmorHeadModel = bakeRockArmorModel(EquipmentSlotType.HEAD);
		return rockArmorHeadModel;
	}

	private static ClientModel getRockArmorChestModel()
	{
		if(rockArmorChestModel == null)
			rockArmorChestModel = bakeRockArmorModel(EquipmentSlotType.CHEST);
		return rockArmorChestModel;
	}

	private static ClientModel getRockArmorLegModel()
	{
		if(rockArmorLegModel == null)
			rockArmorLegModel = bakeRockArmorModel(EquipmentSlotType.LEGS);
		return rockArmorLegModel;
	}

	/**
	 * Same part stripping as the cloak shells, but any slot other than HEAD or CHEST takes the leg
	 * path instead of throwing.
	 */
	private static ClientModel bakeRockArmorModel(EquipmentSlotType slot)
	{
		ArmorItem bakeKey = getRockArmorBakeKey();
		if(bakeKey == null)
			return null;

		BipedModel shell = new BipedModel(ROCK_ARMOR_SHELL_INFLATE);
		shell.field_178720_f = new ModelRenderer(shell);
		if(slot == EquipmentSlotType.HEAD)
		{
			shell.field_78115_e = new ModelRenderer(shell);
			shell.field_178723_h = new ModelRenderer(shell);
			shell.field_178724_i = new ModelRenderer(shell);
			shell.field_178721_j = new ModelRenderer(shell);
			shell.field_178722_k = new ModelRenderer(shell);
		}
		else if(slot == EquipmentSlotType.CHEST)
		{
			shell.field_78116_c = new ModelRenderer(shell);
			shell.field_178721_j = new ModelRenderer(shell);
			shell.field_178722_k = new ModelRenderer(shell);
		}
		else
		{
			shell.field_78116_c = new ModelRenderer(shell);
			shell.field_78115_e = new ModelRenderer(shell);
			shell.field_178723_h = new ModelRenderer(shell);
			shell.field_178724_i = new ModelRenderer(shell);
		}
		return CustomModelBakery.bakeBipedCustomArmorModel(shell, bakeKey, slot, false);
	}

	/**
	 * The vanilla item Items.field_151027_R serves as the bake key for rock armor and for mode
	 * armor; if it is not an ArmorItem the IllegalStateException propagates out of the bake and
	 * the draw that requested it.
	 */
	private static ArmorItem getRockArmorBakeKey()
	{
		if(!(Items.field_151027_R instanceof ArmorItem))
			throw new IllegalStateException("Epic Fight rock armor bake key is not an ArmorItem.");
		return (ArmorItem)Items.field_151027_R;
	}

	private static IVertexBuilder getPlayerTextureVertexBuilder(IRenderTypeBuffer buffer, ModeRenderSpec spec)
	{
		return buffer.getBuffer(IceePlayerModeTextureLayer.textureRenderType(spec));
	}

	/**
	 * A null list counts as no rock armor.
	 */
	private static boolean hasActiveRockArmorSpec(List<ModeRenderSpec> specs)
	{
		if(specs == null)
			return false;
		for(ModeRenderSpec spec : specs)
		{
			if(IceePlayerModeTextureLayer.isRockArmorTexture(spec))
				return true;
		}
		return false;
	}

	/**
	 * Draws a single four-vertex quad in the head joint's frame with the spec's texture render
	 * type; a model without a head joint draws nothing.
	 */
	private static void renderDojutsuFaceOverlay(
		ClientModel model,
		AbstractClientPlayerEntity player,
		ModeRenderSpec spec,
		MatrixStack matrixStack,
		IRenderTypeBuffer buffer,
		int packedLight,
		float alpha)
	{
		Joint headJoint = findJointByNames(model, HEAD_JOINT_NAMES);
		if(headJoint == null)
			return;

		IVertexBuilder vertexBuilder = buffer.getBuffer(IceePlayerModeTextureLayer.textureRenderType(spec));
		matrixStack.func_227860_a_();
		try
		{
			applyEpicFightTransform(matrixStack, headJoint.getAnimatedTransform());
			MatrixStack.Entry entry = matrixStack.func_227866_c_();
			Matrix4f matrix = entry.func_227870_a_();
			Matrix3f normal = entry.func_227872_b_();
			// Alpha becomes a byte clamped to 0–255: 0.5 gives 127, 1.2 would give 306 and is
			// clamped to 255, and negative values become 0.
			int alphaByte = Math.max(0, Math.min(255, (int)(alpha * 255.0F)));
			ModeRenderSpec.FaceProjection projection = spec.getFaceProjection();
			// Vertices go bottom-left, bottom-right, top-right, top-left; bottom vertices take the
			// max V and top vertices the min V, so the texture is not flipped vertically.
			if(projection != null)
			{
				float faceZ = projection.getFrontPlaneZ();
				faceVertex(vertexBuilder, matrix, normal, PROJECTED_FACE_LEFT, PROJECTED_FACE_BOTTOM, faceZ, projection.getMinU(), projection.getMaxV(), packedLight, alphaByte);
				faceVertex(vertexBuilder, matrix, normal, PROJECTED_FACE_RIGHT, PROJECTED_FACE_BOTTOM, faceZ, projection.getMaxU(), projection.getMaxV(), packedLight, alphaByte);
				faceVertex(vertexBuilder, matrix, normal, PROJECTED_FACE_RIGHT, PROJECTED_FACE_TOP, faceZ, projection.getMaxU(), projection.getMinV(), packedLight, alphaByte);
				faceVertex(vertexBuilder, matrix, normal, PROJECTED_FACE_LEFT, PROJECTED_FACE_TOP, faceZ, projection.getMinU(), projection.getMinV(), packedLight, alphaByte);
			}
			else
			{
				faceVertex(vertexBuilder, matrix, normal, DOJUTSU_FACE_LEFT, DOJUTSU_FACE_BOTTOM, DOJUTSU_FACE_Z, DOJUTSU_U0, DOJUTSU_V1, packedLight, alphaByte);
				faceVertex(vertexBuilder, matrix, normal, DOJUTSU_FACE_RIGHT, DOJUTSU_FACE_BOTTOM, DOJUTSU_FACE_Z, DOJUTSU_U1, DOJUTSU_V1, packedLight, alphaByte);
				faceVertex(vertexBuilder, matrix, normal, DOJUTSU_FACE_RIGHT, DOJUTSU_FACE_TOP, DOJUTSU_FACE_Z, DOJUTSU_U1, DOJUTSU_V0, packedLight, alphaByte);
				faceVertex(vertexBuilder, matrix, normal, DOJUTSU_FACE_LEFT, DOJUTSU_FACE_TOP, DOJUTSU_FACE_Z, DOJUTSU_U0, DOJUTSU_V0, packedLight, alphaByte);
			}
		}
		finally
		{
			matrixStack.func_227865_b_();
		}
	}

	/**
	 * Forge-bus handlers: one forwards the composite motion event, and the others reapply the
	 * player layers whenever a client player appears through login, respawn or joining a world.
	 */
	private static final class EpicFightForgeEvents
	{
		@SubscribeEvent
		public static void onUpdatePlayerCompositeMotion(UpdatePlayerMotionEvent.CompositeLayer event)
		{
			EpicFightPlayerModeRenderCompat.onUpdatePlayerCompositeMotion(event);
		}

		@SubscribeEvent
		public static void onClientLoggedIn(ClientPlayerNetworkEvent.LoggedInEvent event)
		{
			if(event.getPlayer() instanceof AbstractClientPlayerEntity)
				ensureRuntimePatchedPlayerRenderer(event.getPlayer());
		}

		@SubscribeEvent
		public static void onClientRespawn(ClientPlayerNetworkEvent.RespawnEvent event)
		{
			if(event.getNewPlayer() instanceof AbstractClientPlayerEntity)
				ensureRuntimePatchedPlayerRenderer(event.getNewPlayer());
		}

		@SubscribeEvent
		public static void onClientPlayerJoinWorld(EntityJoinWorldEvent event)
		{
			// Only worlds for which func_201670_d is true and only AbstractClientPlayerEntity
			// instances reach the renderer patching.
			if(event.getWorld() == null || !event.getWorld().func_201670_d())
				return;
			if(!(event.getEntity() instanceof AbstractClientPlayerEntity))
				return;
			ensureRuntimePatchedPlayerRenderer((AbstractClientPlayerEntity)event.getEntity());
		}
	}

	/**
	 * Runtime counterpart of the Add and Modify events: wraps the engine's live provider map, adds
	 * the WORLD layers to the renderer for this player, then reapplies the first-person layers.
	 */
	private static void ensureRuntimePatchedPlayerRenderer(AbstractClientPlayerEntity player)
	{
		if(player == null || ClientEngine.instance == null || ClientEngine.instance.renderEngine == null)
			return;
		// Any Throwable stops the remaining steps silently, so a failure here never interrupts
		// login, respawn or world join.
		try
		{
			wrapPlayerRendererProvider(getRuntimeEntityRendererProvider());
			ClientEngine.instance.renderEngine.hasRendererFor(player);
			applyPatchedPlayerLayers(ClientEngine.instance.renderEngine.getEntityRenderer(player), InfernoSwordFlameRenderer.RenderSpace.WORLD);
			applyRuntimeFirstPersonPlayerLayers();
		}
		catch(Throwable ignored)
		{
		}
	}

	private static void applyRuntimeFirstPersonPlayerLayers()
	{
		// Reset first so that any failure below, or a first-person renderer that is not a
		// PatchedEntityRenderer, leaves the first-person layers reported as not installed.
		firstPersonPlayerLayersInstalled = false;
		if(ClientEngine.instance == null || ClientEngine.instance.renderEngine == null)
			return;
		try
		{
			// getFirstPersonRenderer is looked up reflectively on every call instead of being
			// cached like the other handles.
			Object firstPersonRenderer = ClientEngine.instance.renderEngine.getClass().getMethod("getFirstPersonRenderer").invoke(ClientEngine.instance.renderEngine);
			if(firstPersonRenderer instanceof PatchedEntityRenderer)
				firstPersonPlayerLayersInstalled = applyPatchedPlayerLayers((PatchedEntityRenderer)firstPersonRenderer, InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON);
		}
		catch(Throwable ignored)
		{
		}
	}

	/**
	 * Reads the private entityRendererProvider field of the Add event; the Field is cached after
	 * the first lookup, and a null event or any reflection failure yields null.
	 */
	@SuppressWarnings("unchecked")
	private static Map<EntityType<?>, Supplier<PatchedEntityRenderer>> getAddEntityRendererProvider(PatchedRenderersEvent.Add event)
	{
		if(event == null)
			return null;
		try
		{
			if(addEntityRendererProviderField == null)
			{
				addEntityRendererProviderField = PatchedRenderersEvent.Add.class.getDeclaredField("entityRendererProvider");
				addEntityRendererProviderField.setAccessible(true);
			}
			return (Map<EntityType<?>, Supplier<PatchedEntityRenderer>>)addEntityRendererProviderField.get(event);
		}
		catch(Throwable ignored)
		{
		}
		return null;
	}

	/**
	 * Reads the same-named field from the render engine's runtime class; a null
	 * ClientEngine.instance throws inside the try and also yields null.
	 */
	@SuppressWarnings("unchecked")
	private static Map<EntityType<?>, Supplier<PatchedEntityRenderer>> getRuntimeEntityRendererProvider()
	{
		try
		{
			if(renderEngineProviderField == null)
			{
				renderEngineProviderField = ClientEngine.instance.renderEngine.getClass().getDeclaredField("entityRendererProvider");
				renderEngineProviderField.setAccessible(true);
			}
			return (Map<EntityType<?>, Supplier<PatchedEntityRenderer>>)renderEngineProviderField.get(ClientEngine.instance.renderEngine);
		}
		catch(Throwable ignored)
		{
		}
		return null;
	}

	/**
	 * Replaces the provider for field_200729_aH with a wrapper that adds the WORLD player layers
	 * to every renderer it builds. For example, the first call swaps provider P for wrapper W and
	 * records W, and a second call on the same map finds W in the set and returns.
	 */
	private static void wrapPlayerRendererProvider(Map<EntityType<?>, Supplier<PatchedEntityRenderer>> providers)
	{
		if(providers == null)
			return;
		Supplier<PatchedEntityRenderer> originalProvider = providers.get(EntityType.field_200729_aH);
		if(originalProvider == null || WRAPPED_PLAYER_RENDERER_PROVIDERS.contains(originalProvider))
			return;
		Supplier<PatchedEntityRenderer> wrappedProvider = new Supplier<PatchedEntityRenderer>()
		{
			@Override
			public PatchedEntityRenderer get()
			{
				// The layers are added on each get, right after the original provider builds the
				// renderer, so renderers rebuilt later also receive them.
				PatchedEntityRenderer renderer = originalProvider.get();
				applyPatchedPlayerLayers(renderer, InfernoSwordFlameRenderer.RenderSpace.WORLD);
				return renderer;
			}
		};
		WRAPPED_PLAYER_RENDERER_PROVIDERS.add(wrappedProvider);
		providers.put(EntityType.field_200729_aH, wrappedProvider);
	}

	/**
	 * Returns false without changes when the renderer is not a PatchedLivingEntityRenderer;
	 * otherwise adds twelve patched layers, each keyed by the vanilla layer class it replaces, and
	 * returns true.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static boolean applyPatchedPlayerLayers(PatchedEntityRenderer renderer, InfernoSwordFlameRenderer.RenderSpace renderSpace)
	{
		if(!(renderer instanceof PatchedLivingEntityRenderer))
			return false;
		PatchedLivingEntityRenderer livingRenderer = (PatchedLivingEntityRenderer)renderer;
		// The mode texture, mode armor, Kabutowari and scroll layers ignore renderSpace; the other
		// eight receive it so their first-person copies can behave differently.
		livingRenderer.addPatchedLayer(IceePlayerModeTextureLayer.class, new PlayerTexturePatchedLayer());
		livingRenderer.addPatchedLayer(PlayerSusanooLayer.class, new PlayerSusanooPatchedLayer(renderSpace));
		livingRenderer.addPatchedLayer(TailedBeastCloakLayer.class, new TailedBeastCloakPatchedLayer(renderSpace));
		livingRenderer.addPatchedLayer(IceePlayerModeArmorLayer.class, new PlayerModeArmorPatchedLayer());
		livingRenderer.addPatchedLayer(BipedArmorLayer.class, new PlayerEquippedArmorPatchedLayer(renderSpace));
		livingRenderer.addPatchedLayer(HeldItemLayer.class, new KabutowariItemInHandPatchedLayer());
		livingRenderer.addPatchedLayer(VillageMissionCarriedScrollLayer.class, new CarriedScrollPatchedLayer());
		livingRenderer.addPatchedLayer(UzumakiJutsuEntityRenderer.RasenganHeldPlayerLayer.class,
			new RasenganHeldPatchedLayer(renderSpace));
		livingRenderer.addPatchedLayer(ChidoriJutsuEntityRenderer.ChidoriHeldPlayerLayer.class,
			new ChidoriHeldPatchedLayer(renderSpace));
		livingRenderer.addPatchedLayer(SenjuJutsuEntityRenderer.WoodArmAttachmentLayer.class,
			new WoodArmAttachmentPatchedLayer(renderSpace));
		livingRenderer.addPatchedLayer(IceBladeHeldLayer.class, new IceBladeHeldPatchedLayer(renderSpace));
		livingRenderer.addPatchedLayer(InfernoSwordFlameLayer.class, new InfernoSwordFlamePatchedLayer(renderSpace));
		return true;
	}

	/**
	 * NPC renderers get only the sword-flame and Susanoo replacements; a renderer that is not a
	 * PatchedLivingEntityRenderer is left unchanged.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void applyPatchedNpcLayers(PatchedEntityRenderer renderer)
	{
		if(!(renderer instanceof PatchedLivingEntityRenderer))
			return;
		PatchedLivingEntityRenderer livingRenderer = (PatchedLivingEntityRenderer)renderer;
		livingRenderer.addPatchedLayer(InfernoSwordFlameLayer.class, new InfernoSwordFlameNpcPatchedLayer());
		livingRenderer.addPatchedLayer(ShinobiNpcRenderer.FatedBrothersSusanooLayer.class, new FatedBrothersSusanooPatchedLayer());
	}

	/**
	 * Emits one complete vertex: position through the pose matrix, white color with the given
	 * alpha byte, UV, overlay field_229196_a_, the given light, and normal (0, 0, -1) through the
	 * normal matrix.
	 */
	private static void faceVertex(
		IVertexBuilder vertexBuilder,
		Matrix4f matrix,
		Matrix3f normal,
		float x,
		float y,
		float z,
		float u,
		float v,
		int packedLight,
		int alpha)
	{
		vertexBuilder
			.func_227888_a_(matrix, x, y, z)
			.func_225586_a_(255, 255, 255, alpha)
			.func_225583_a_(u, v)
			.func_227891_b_(OverlayTexture.field_229196_a_)
			.func_227886_a_(packedLight)
			.func_227887_a_(normal, 0.0F, 0.0F, -1.0F)
			.func_181675_d();
	}

	/**
	 * Draws Epic Fight's usual held items first, then adds the off-hand axe that Epic Fight would
	 * otherwise not draw when the main hand holds the Kabutowari.
	 */
	private static final class KabutowariItemInHandPatchedLayer
	extends PatchedItemInHandLayer<
		AbstractClientPlayerEntity,
		AbstractClientPlayerPatch<AbstractClientPlayerEntity>,
		PlayerModel<AbstractClientPlayerEntity>>
	{
		@Override
		public void renderLayer(
			AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch,
			AbstractClientPlayerEntity player,
			LayerRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> originalLayer,
			MatrixStack matrixStack,
			IRenderTypeBuffer buffer,
			int packedLight,
			OpenMatrix4f[] poseMatrices,
			float yaw,
			float pitch,
			float partialTicks)
		{
			super.renderLayer(entityPatch, player, originalLayer, matrixStack, buffer, packedLight, poseMatrices, yaw, pitch, partialTicks);
			// When Epic Fight already treats the off-hand item as valid, super has drawn it, so
			// this layer stops to avoid drawing it twice.
			if(player == null || entityPatch == null || entityPatch.isOffhandItemValid())
				return;

			ItemStack mainHand = player.func_184614_ca();
			ItemStack offHand = player.func_184592_cb();
			// Proceeds only when the main-hand item is KabutowariItem.block and
			// KabutowariItem.isOffhandAxe accepts the off-hand stack.
			if(mainHand.func_190926_b()
				|| mainHand.func_77973_b() != KabutowariItem.block
				|| !KabutowariItem.isOffhandAxe(offHand))
				return;

			if(ClientEngine.instance == null || ClientEngine.instance.renderEngine == null)
				return;

			RenderItemBase itemRenderer = ClientEngine.instance.renderEngine.getItemRenderer(offHand.func_77973_b());
			// The off-hand stack is drawn through Epic Fight's item renderer for its item with
			// Hand.OFF_HAND, so it follows the left tool placement Epic Fight uses.
			if(itemRenderer != null)
				itemRenderer.renderItemInHand(offHand, entityPatch, Hand.OFF_HAND, buffer, matrixStack, packedLight);
		}
	}

	private static final class CarriedScrollPatchedLayer
	extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>, VillageMissionCarriedScrollLayer>
	{
		@Override
		public void renderLayer(
			AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch,
			AbstractClientPlayerEntity player,
			VillageMissionCarriedScrollLayer originalLayer,
			MatrixStack matrixStack,
			IRenderTypeBuffer buffer,
			int packedLight,
			OpenMatrix4f[] poseMatrices,
			float yaw,
			float pitch,
			float partialTicks)
		{
			// Nothing is drawn without a patch or when the scroll layer says there is no scroll to
			// show.
			if(entityPatch == null || !VillageMissionCarriedScrollLayer.shouldRender(player))
				return;
			// The local player's own scroll is not drawn in first person.
			if(shouldSkipFirstPersonOwner(player))
				return;

			ClientModel model = entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			// findJointByNames tolerates a null model, so a missing model ends here as a missing
			// torso joint.
			Joint torsoJoint = findJointByNames(model, PLAYER_TORSO_JOINT_NAMES);
			if(torsoJoint == null)
				return;

			matrixStack.func_227860_a_();
			try
			{
				applyEpicFightTransform(matrixStack, torsoJoint.getAnimatedTransform());
				// The scroll is positioned purely by the torso joint's animated transform and
				// ignores the pose matrices array.
				VillageMissionCarriedScrollLayer.renderAtTorso(matrixStack, buffer, packedLight);
			}
			finally
			{
				matrixStack.func_227865_b_();
			}
		}
	}

	/**
	 * Draws the held Rasengan orb at the left hand joint; the FIRST_PERSON copy draws only while
	 * the patched first-person view is active, and the WORLD copy skips the local first-person
	 * owner.
	 */
	private static final class RasenganHeldPatchedLayer
	extends PatchedLayer<
		AbstractClientPlayerEntity,
		AbstractClientPlayerPatch<AbstractClientPlayerEntity>,
		PlayerModel<AbstractClientPlayerEntity>,
		UzumakiJutsuEntityRenderer.RasenganHeldPlayerLayer>
	{
		private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

		private RasenganHeldPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace)
		{
			this.renderSpace = renderSpace == null ? InfernoSwordFlameRenderer.RenderSpace.WORLD : renderSpace;
		}

		@Override
		public void renderLayer(
			AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch,
			AbstractClientPlayerEntity player,
			UzumakiJutsuEntityRenderer.RasenganHeldPlayerLayer originalLayer,
			MatrixStack matrixStack,
			IRenderTypeBuffer buffer,
			int packedLight,
			OpenMatrix4f[] poseMatrices,
			float yaw,
			float pitch,
			float partialTicks)
		{
			if(renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON && !EpicFightPlayerModeRenderCompat.isEpicFightFirstPersonActive())
				return;
			// Players for which func_175149_v is true never show the orb.
			if(player == null || entityPatch == null || player.func_175149_v())
				return;
			if(renderSpace == InfernoSwordFlameRenderer.RenderSpace.WORLD && shouldSkipFirstPersonOwner(player))
				return;

			UzumakiJutsuEntities.RasenganEntity rasengan =
				UzumakiJutsuEntityRenderer.RasenganHeldRenderHandler.findHeldRasengan(player, partialTicks);
			if(rasengan == null)
				return;

			ClientModel model = entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			// The left hand is used regardless of the player's main arm.
			Joint handJoint = findHandAttachmentJoint(model, HandSide.LEFT);
			if(handJoint == null)
				return;

			// The translation is built first and then combined with the joint's animated
			// transform, so the 0.12 offset follows the hand's rotation.
			OpenMatrix4f transform = new OpenMatrix4f().translate(0.0F, 0.0F, RASENGAN_HAND_FORWARD_OFFSET);
			transform.mulFront(handJoint.getAnimatedTransform());
			matrixStack.func_227860_a_();
			try
			{
				applyEpicFightTransform(matrixStack, transform);
				boolean firstPerson = renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON;
				// First person passes 0.86 and LOD 0; the world view passes 0.84 and the LOD
				// chosen by getHeldLod for this player.
				UzumakiJutsuEntityRenderer.RasenganRenderer.renderHeldOrb(
					rasengan,
					matrixStack,
					buffer,
					partialTicks,
					firstPerson ? 0.86F : 0.84F,
					firstPerson ? 0 : UzumakiJutsuEntityRenderer.RasenganHeldRenderHandler.getHeldLod(player));
			}
			finally
			{
				matrixStack.func_227865_b_();
			}
		}
	}

	/**
	 * Draws the held Chidori at the left hand joint and, in first person only, the active spear
	 * beam from the same hand position.
	 */
	private static final class ChidoriHeldPatchedLayer
	extends PatchedLayer<
		AbstractClientPlayerEntity,
		AbstractClientPlayerPatch<AbstractClientPlayerEntity>,
		PlayerModel<AbstractClientPlayerEntity>,
		ChidoriJutsuEntityRenderer.ChidoriHeldPlayerLayer>
	{
		private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

		private ChidoriHeldPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace)
		{
			this.renderSpace = renderSpace == null ? InfernoSwordFlameRenderer.RenderSpace.WORLD : renderSpace;
		}

		@Override
		public void renderLayer(
			AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch,
			AbstractClientPlayerEntity player,
			ChidoriJutsuEntityRenderer.ChidoriHeldPlayerLayer originalLayer,
			MatrixStack matrixStack,
			IRenderTypeBuffer buffer,
			int packedLight,
			OpenMatrix4f[] poseMatrices,
			float yaw,
			float pitch,
			float partialTicks)
		{
			if(renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON && !EpicFightPlayerModeRenderCompat.isEpicFightFirstPersonActive())
				return;
			if(player == null || entityPatch == null || player.func_175149_v())
				return;
			if(renderSpace == InfernoSwordFlameRenderer.RenderSpace.WORLD && shouldSkipFirstPersonOwner(player))
				return;

			// The spear beam is looked up only for FIRST_PERSON; the layer continues when either
			// the held visual or the beam exists, so chidori may be null when it reaches
			// renderHeld.
			ChidoriJutsuEntityRenderer.HeldChidoriVisualState chidori =
				ChidoriJutsuEntityRenderer.findHeldVisual(player);
			LightningJutsuEntities.ChidoriSpearEntity activeSpearBeam =
				renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON
					? ChidoriJutsuEntityRenderer.findActiveSpearBeam(player)
					: null;
			if(chidori == null && activeSpearBeam == null)
				return;

			ClientModel model = entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			Joint handJoint = findHandAttachmentJoint(model, HandSide.LEFT);
			if(handJoint == null)
				return;

			OpenMatrix4f transform = new OpenMatrix4f().translate(0.0F, 0.0F, CHIDORI_HAND_FORWARD_OFFSET);
			transform.mulFront(handJoint.getAnimatedTransform());
			boolean firstPerson = renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON;
			matrixStack.func_227860_a_();
			try
			{
				applyEpicFightTransform(matrixStack, transform);
				// First person passes 0.80 and LOD 0 plus a true flag; the world view passes 0.93
				// and getHeldLod for this player.
				ChidoriJutsuEntityRenderer.renderHeld(
					chidori,
					matrixStack,
					buffer,
					partialTicks,
					firstPerson ? 0.80F : 0.93F,
					firstPerson ? 0 : ChidoriJutsuEntityRenderer.getHeldLod(player),
					firstPerson);
			}
			finally
			{
				matrixStack.func_227865_b_();
			}

			if(firstPerson && activeSpearBeam != null)
			{
				matrixStack.func_227860_a_();
				try
				{
					// Only the translation part of the hand transform is applied here, so the beam
					// starts at the hand without taking on the hand's rotation or scale.
					MathUtils.translateStack(matrixStack, transform);
					ChidoriSpearJutsuEntityRenderer.renderFirstPersonBeam(
						activeSpearBeam,
						matrixStack,
						buffer,
						partialTicks);
				}
				finally
				{
					matrixStack.func_227865_b_();
				}
			}
		}
	}

	/**
	 * Draws nothing; converts a point near the player's main-arm hand joint to world coordinates
	 * and records it for the wood arm renderer, flagged with whether it came from the first-person
	 * renderer.
	 */
	private static final class WoodArmAttachmentPatchedLayer
	extends PatchedLayer<
		AbstractClientPlayerEntity,
		AbstractClientPlayerPatch<AbstractClientPlayerEntity>,
		PlayerModel<AbstractClientPlayerEntity>,
		SenjuJutsuEntityRenderer.WoodArmAttachmentLayer>
	{
		private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

		private WoodArmAttachmentPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace)
		{
			this.renderSpace = renderSpace == null ? InfernoSwordFlameRenderer.RenderSpace.WORLD : renderSpace;
		}

		@Override
		public void renderLayer(
			AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch,
			AbstractClientPlayerEntity player,
			SenjuJutsuEntityRenderer.WoodArmAttachmentLayer originalLayer,
			MatrixStack matrixStack,
			IRenderTypeBuffer buffer,
			int packedLight,
			OpenMatrix4f[] poseMatrices,
			float yaw,
			float pitch,
			float partialTicks)
		{
			if(entityPatch == null || player == null || player.func_175149_v())
				return;

			ClientModel model = entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			// Uses func_184591_cq to choose the side, unlike the Rasengan and Chidori layers,
			// which always use the left hand.
			Joint handJoint = findHandAttachmentJoint(model, player.func_184591_cq());
			if(handJoint == null)
				return;

			OpenMatrix4f transform = new OpenMatrix4f().translate(0.0F, 0.0F, -0.1F);
			transform.mulFront(handJoint.getAnimatedTransform());
			matrixStack.func_227860_a_();
			try
			{
				applyEpicFightTransform(matrixStack, transform);
				// The point is read from the stack's current matrix after the joint transform and
				// the -0.1 Z offset; a null result records nothing this frame.
				Vector3d worldOrigin = InfernoSwordFlameRenderer.attachmentPointToWorld(
					matrixStack.func_227866_c_().func_227870_a_(),
					renderSpace,
					partialTicks);
				if(worldOrigin != null)
				{
					SenjuJutsuEntityRenderer.recordEpicFightHand(
						player,
						worldOrigin,
						renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON);
				}
			}
			finally
			{
				matrixStack.func_227865_b_();
			}
		}
	}

	/**
	 * Places sword-flame emitters on the Tool joints for each component of the main-hand weapon's
	 * flame profile; the renderer is told which space the emission belongs to.
	 */
	private static final class InfernoSwordFlamePatchedLayer
	extends PatchedLayer<
		AbstractClientPlayerEntity,
		AbstractClientPlayerPatch<AbstractClientPlayerEntity>,
		PlayerModel<AbstractClientPlayerEntity>,
		InfernoSwordFlameLayer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>>>
	{
		private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

		private InfernoSwordFlamePatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace)
		{
			this.renderSpace = renderSpace == null ? InfernoSwordFlameRenderer.RenderSpace.WORLD : renderSpace;
		}

		@Override
		public void renderLayer(
			AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch,
			AbstractClientPlayerEntity player,
			InfernoSwordFlameLayer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> originalLayer,
			MatrixStack matrixStack,
			IRenderTypeBuffer buffer,
			int packedLight,
			OpenMatrix4f[] poseMatrices,
			float yaw,
			float pitch,
			float partialTicks)
		{
			if(renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON
				&& !EpicFightPlayerModeRenderCompat.isEpicFightFirstPersonActive())
				return;
			// The WORLD copy skips the local first-person owner only while the patched
			// first-person view is active, so the world copy still emits for the owner when that
			// view is off.
			if(renderSpace == InfernoSwordFlameRenderer.RenderSpace.WORLD
				&& EpicFightPlayerModeRenderCompat.shouldSkipFirstPersonOwner(player)
				&& EpicFightPlayerModeRenderCompat.isEpicFightFirstPersonActive())
				return;

			// Whenever the weapon should not render, or the profile, model, armature or engine is
			// missing, the entity's whole emission state is cleared.
			if(player == null || entityPatch == null || !InfernoSwordFlameRenderer.shouldRenderWeapon(player))
			{
				if(player != null)
					InfernoSwordFlameRenderer.clearEntityEmission(player.func_145782_y());
				return;
			}

			ItemStack mainHandStack = player.func_184614_ca();
			InfernoSwordFlameProfile profile = InfernoSwordFlameProfiles.get(mainHandStack);
			ClientModel model = entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			if(profile == null || model == null || model.getArmature() == null
				|| ClientEngine.instance == null || ClientEngine.instance.renderEngine == null)
			{
				InfernoSwordFlameRenderer.clearEntityEmission(player.func_145782_y());
				return;
			}

			// Computed once per frame and shared by every component of the profile.
			boolean basicAttackActive = isEpicFightBasicAttackActive(entityPatch);
			for(InfernoSwordFlameProfile.Component component : profile.getComponents())
			{
				// Off-hand components use Tool_L, Hand.OFF_HAND and the left-hand camera
				// transform; all others use the right-hand equivalents.
				boolean offhand = component.getAttachment() == InfernoSwordFlameProfile.Attachment.OFF_HAND;
				Hand hand = offhand ? Hand.OFF_HAND : Hand.MAIN_HAND;
				String jointName = offhand ? LEFT_TOOL_JOINT : RIGHT_TOOL_JOINT;
				Joint toolJoint = model.getArmature().searchJointByName(jointName);
				ItemStack attachmentStack = InfernoSwordFlameProfiles.attachmentStack(player, profile, component);
				// An empty attachment stack clears only that component's emission, while a missing
				// joint or item renderer below just skips the component without clearing it.
				if(attachmentStack.func_190926_b())
				{
					InfernoSwordFlameRenderer.clearComponentEmission(player.func_145782_y(), profile.getWeaponPath(), component.getId());
					continue;
				}

				RenderItemBase itemRenderer = ClientEngine.instance.renderEngine.getItemRenderer(attachmentStack.func_77973_b());
				if(toolJoint == null || itemRenderer == null)
					continue;

				// The item renderer's correction matrix is combined with the tool joint's animated
				// transform, then the item camera transform is applied, so the flame sits where
				// Epic Fight draws the item.
				OpenMatrix4f transform = new OpenMatrix4f(itemRenderer.getCorrectionMatrix(attachmentStack, entityPatch, hand));
				transform.mulFront(toolJoint.getAnimatedTransform());

				matrixStack.func_227860_a_();
				try
				{
					applyEpicFightTransform(matrixStack, transform);
					InfernoSwordFlameRenderer.applyItemCameraTransform(
						matrixStack,
						attachmentStack,
						player,
						offhand ? ItemCameraTransforms.TransformType.THIRD_PERSON_LEFT_HAND : ItemCameraTransforms.TransformType.THIRD_PERSON_RIGHT_HAND,
						offhand);
					InfernoSwordFlameRenderer.emitAttached(
						player,
						profile,
						component,
						matrixStack,
						partialTicks,
						basicAttackActive,
						renderSpace);
				}
				finally
				{
					matrixStack.func_227865_b_();
				}
			}
		}
	}

	/**
	 * Draws the player's equipped armor on the Epic Fight armature; in first person the helmet is skipped.
	 */
	private static final class PlayerEquippedArmorPatchedLayer
	extends PatchedLayer<AbstractClientPlayerEntity,
	AbstractClientPlayerPatch<AbstractClientPlayerEntity>,
	PlayerModel<AbstractClientPlayerEntity>,
	BipedArmorLayer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>>>
	{
		/**
		 * Stored as given, so a null space is treated like WORLD by the check below.
		 */
		private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

		private PlayerEquippedArmorPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace)
		{
			this.renderSpace = renderSpace;
		}

		@Override
		public void renderLayer(
			AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch,
			AbstractClientPlayerEntity player,
			BipedArmorLayer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>> originalLayer,
			MatrixStack matrixStack,
			IRenderTypeBuffer buffer,
			int packedLight,
			OpenMatrix4f[] poseMatrices,
			float yaw,
			float pitch,
			float partialTicks)
		{
			// Returns when func_82150_aj is true or no pose matrices were supplied.
			if(player.func_82150_aj() || poseMatrices == null)
				return;
			for(EquipmentSlotType slot : ARMOR_SLOTS)
			{
				// The first-person renderer skips the helmet and still draws the chest, leg and
				// feet pieces.
				if(renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON && slot == EquipmentSlotType.HEAD)
					continue;
				ItemStack stack = player.func_184582_a(slot);
				Item item = stack.func_77973_b();
				if(!(item instanceof ArmorItem))
					continue;
				ArmorItem armorItem = (ArmorItem)item;
				// An ArmorItem sitting in a slot other than its own func_185083_B_ slot is not
				// drawn.
				if(armorItem.func_185083_B_() != slot)
					continue;
				ClientModel armorModel = getArmorModel(player, armorItem, stack, slot);
				if(armorModel == null)
					continue;
				matrixStack.func_227860_a_();
				try
				{
					renderArmorStack(player, armorItem, stack, slot, armorModel, matrixStack, buffer, packedLight, poseMatrices);
				}
				finally
				{
					matrixStack.func_227865_b_();
				}
			}
		}
	}

	/**
	 * Kept as a separate step between the layer loop and the actual model pass.
	 */
	private static void renderArmorStack(
		AbstractClientPlayerEntity player,
		ArmorItem armorItem,
		ItemStack stack,
		EquipmentSlotType slot,
		ClientModel armorModel,
		MatrixStack matrixStack,
		IRenderTypeBuffer buffer,
		int packedLight,
		OpenMatrix4f[] poseMatrices)
	{
		renderArmorModelPass(player, armorItem, stack, slot, armorModel, matrixStack, buffer, packedLight, poseMatrices);
	}

	/**
	 * Mode armor always draws untinted, without glint, using the spec's own texture; FEET pieces
	 * get the 1.06 X/Z widening.
	 */
	private static void renderModeArmorStack(
		ModeRenderSpec spec,
		EquipmentSlotType slot,
		ClientModel armorModel,
		MatrixStack matrixStack,
		IRenderTypeBuffer buffer,
		int packedLight,
		OpenMatrix4f[] poseMatrices)
	{
		// The stack entry is opened only for FEET and the finally block closes it only for FEET,
		// so the two conditions must stay identical.
		if(slot == EquipmentSlotType.FEET)
		{
			matrixStack.func_227860_a_();
			matrixStack.func_227862_a_(ICEE_FEET_LEG_VISUAL_XZ_SCALE, 1.0F, ICEE_FEET_LEG_VISUAL_XZ_SCALE);
		}
		try
		{
			renderArmor(matrixStack, buffer, packedLight, false, armorModel, 1.0F, 1.0F, 1.0F, spec.getArmorTexture(), poseMatrices);
		}
		finally
		{
			if(slot == EquipmentSlotType.FEET)
				matrixStack.func_227865_b_();
		}
	}

	/**
	 * Dyeable armor draws twice: once tinted by the dye color with the base texture, then untinted
	 * with the "overlay" texture; other armor draws once untinted.
	 */
	private static void renderArmorModelPass(
		AbstractClientPlayerEntity player,
		ArmorItem armorItem,
		ItemStack stack,
		EquipmentSlotType slot,
		ClientModel armorModel,
		MatrixStack matrixStack,
		IRenderTypeBuffer buffer,
		int packedLight,
		OpenMatrix4f[] poseMatrices)
	{
		boolean expandLegVisual = shouldExpandLegVisual(armorItem, slot);
		if(expandLegVisual)
		{
			matrixStack.func_227860_a_();
			matrixStack.func_227862_a_(ICEE_FEET_LEG_VISUAL_XZ_SCALE, 1.0F, ICEE_FEET_LEG_VISUAL_XZ_SCALE);
		}
		try
		{
		if(armorItem instanceof IDyeableArmorItem)
		{
			int color = ((IDyeableArmorItem)armorItem).func_200886_f(stack);
			// Unpacks 0xRRGGBB into 0–1 floats; 0xA06540 gives red 160/255 ≈ 0.627, green 101/255
			// ≈ 0.396 and blue 64/255 ≈ 0.251.
			float red = (color >> 16 & 0xff) / 255.0F;
			float green = (color >> 8 & 0xff) / 255.0F;
			float blue = (color & 0xff) / 255.0F;
			// The glint flag for both passes comes from stack.func_77962_s().
			renderArmor(matrixStack, buffer, packedLight, stack.func_77962_s(), armorModel, red, green, blue,
				getArmorTexture(armorItem, stack, player, slot, null), poseMatrices);
			renderArmor(matrixStack, buffer, packedLight, stack.func_77962_s(), armorModel, 1.0F, 1.0F, 1.0F,
				getArmorTexture(armorItem, stack, player, slot, "overlay"), poseMatrices);
		}
		else
		{
			renderArmor(matrixStack, buffer, packedLight, stack.func_77962_s(), armorModel, 1.0F, 1.0F, 1.0F,
				getArmorTexture(armorItem, stack, player, slot, null), poseMatrices);
		}
		}
		finally
		{
			if(expandLegVisual)
				matrixStack.func_227865_b_();
		}
	}

	private static void renderArmor(
		MatrixStack matrixStack,
		IRenderTypeBuffer buffer,
		int packedLight,
		boolean glint,
		ClientModel armorModel,
		float red,
		float green,
		float blue,
		ResourceLocation texture,
		OpenMatrix4f[] poseMatrices)
	{
		// The render type's transparency follows the baked model's properties, and alpha is always
		// drawn at 1.0.
		IVertexBuilder vertexBuilder = EpicFightRenderTypes.getArmorVertexBuilder(
			buffer,
			EpicFightRenderTypes.animatedArmor(texture, armorModel.getProperties().isTransparent()),
			glint);
		armorModel.drawAnimatedModel(matrixStack, vertexBuilder, packedLight, red, green, blue, 1.0F, OverlayTexture.field_229196_a_, poseMatrices);
	}

	/**
	 * Returns a cached or freshly baked model for a mode armor spec; a spec without a slot gets
	 * null, and a spec without its own BipedModel falls back to Epic Fight's default model for the
	 * slot.
	 */
	private static ClientModel getModeArmorModel(ModeRenderSpec spec)
	{
		EquipmentSlotType slot = spec.getArmorSlot();
		if(slot == null)
			return null;

		// With priority 5, the key is "mode#5#", then the slot's func_188450_d string, then "#"
		// and the texture, so the same slot and texture at different priorities are baked
		// separately.
		String cacheKey = "mode#" + spec.getPriority() + "#" + slot.func_188450_d() + "#" + spec.getArmorTexture();
		ClientModel cached = ARMOR_MODEL_CACHE.get(cacheKey);
		if(cached != null)
			return cached;

		BipedModel armorModel = spec.createArmorModel();
		if(armorModel != null && slot == EquipmentSlotType.FEET)
			armorModel = sanitizeModeFeetModel(armorModel);
		// FEET models are first reduced to leg parts and then baked as LEGS, which is why FEET
		// mode armor is widened when drawn.
		ClientModel epicFightModel = armorModel == null
			? WearableItemLayer.getDefaultArmorModel(slot)
			: CustomModelBakery.bakeBipedCustomArmorModel(
				armorModel,
				getRockArmorBakeKey(),
				slot == EquipmentSlotType.FEET ? EquipmentSlotType.LEGS : slot,
				false);
		// Only non-null results are cached, so a failed bake is attempted again on the next frame.
		if(epicFightModel != null)
			ARMOR_MODEL_CACHE.put(cacheKey, epicFightModel);
		return epicFightModel;
	}

	/**
	 * A custom model is baked only when the Forge hook returns a model other than the default it
	 * was given; otherwise Epic Fight's default armor model for the slot is used.
	 */
	private static ClientModel getArmorModel(
		LivingEntity player,
		ArmorItem armorItem,
		ItemStack stack,
		EquipmentSlotType slot)
	{
		// The key ignores the stack, so the model baked for the first stack seen of an item and
		// slot is reused for every later stack of that item.
		String cacheKey = getArmorModelCacheKey(armorItem, slot);
		ClientModel cached = ARMOR_MODEL_CACHE.get(cacheKey);
		if(cached != null)
			return cached;

		BipedModel defaultModel = createDefaultArmorModel(slot);
		BipedModel armorModel = ForgeHooksClient.getArmorModel(player, stack, slot, defaultModel);
		ClientModel epicFightModel = null;
		if(armorModel != null && armorModel != defaultModel)
		{
			armorModel = sanitizeArmorModelForBake(armorItem, slot, armorModel);
			epicFightModel = CustomModelBakery.bakeBipedCustomArmorModel(
				armorModel,
				armorItem,
				getBakeSlot(armorItem, slot),
				false);
		}
		if(epicFightModel == null)
			epicFightModel = WearableItemLayer.getDefaultArmorModel(slot);
		if(epicFightModel != null)
			ARMOR_MODEL_CACHE.put(cacheKey, epicFightModel);
		return epicFightModel;
	}

	/**
	 * Builds a leg-inflation model, empties five parts, keeps field_178721_j and field_178722_k
	 * from the source (or empty parts when null), and copies three more fields from the source
	 * model.
	 */
	private static BipedModel sanitizeModeFeetModel(BipedModel armorModel)
	{
		BipedModel sanitized = createDefaultArmorModel(EquipmentSlotType.LEGS);
		sanitized.field_78116_c = new ModelRenderer(sanitized);
		sanitized.field_178720_f = new ModelRenderer(sanitized);
		sanitized.field_78115_e = new ModelRenderer(sanitized);
		sanitized.field_178723_h = new ModelRenderer(sanitized);
		sanitized.field_178724_i = new ModelRenderer(sanitized);
		sanitized.field_178721_j = armorModel.field_178721_j != null ? armorModel.field_178721_j : new ModelRenderer(sanitized);
		sanitized.field_178722_k = armorModel.field_178722_k != null ? armorModel.field_178722_k : new ModelRenderer(sanitized);
		sanitized.field_228270_o_ = armorModel.field_228270_o_;
		sanitized.field_217113_d = armorModel.field_217113_d;
		sanitized.field_217114_e = armorModel.field_217114_e;
		return sanitized;
	}

	/**
	 * Only iceeramen-namespace FEET armor is reduced this way; any other item or slot is baked
	 * from the model as returned.
	 */
	private static BipedModel sanitizeArmorModelForBake(
		ArmorItem armorItem,
		EquipmentSlotType slot,
		BipedModel armorModel)
	{
		if(slot != EquipmentSlotType.FEET)
			return armorModel;
		if(!isIceeRamenArmor(armorItem))
			return armorModel;

		BipedModel sanitized = createDefaultArmorModel(EquipmentSlotType.LEGS);
		sanitized.field_78116_c = new ModelRenderer(sanitized);
		sanitized.field_178720_f = new ModelRenderer(sanitized);
		sanitized.field_78115_e = new ModelRenderer(sanitized);
		sanitized.field_178723_h = new ModelRenderer(sanitized);
		sanitized.field_178724_i = new ModelRenderer(sanitized);
		sanitized.field_178721_j = armorModel.field_178721_j != null ? armorModel.field_178721_j : new ModelRenderer(sanitized);
		sanitized.field_178722_k = armorModel.field_178722_k != null ? armorModel.field_178722_k : new ModelRenderer(sanitized);
		sanitized.field_228270_o_ = armorModel.field_228270_o_;
		sanitized.field_217113_d = armorModel.field_217113_d;
		sanitized.field_217114_e = armorModel.field_217114_e;
		return sanitized;
	}

	/**
	 * LEGS uses inflation 0.5 and every other slot 1.0.
	 */
	private static BipedModel createDefaultArmorModel(EquipmentSlotType slot)
	{
		return new BipedModel(slot == EquipmentSlotType.LEGS ? 0.5F : 1.0F);
	}

	/**
	 * Builds the default texture path and then lets the Forge hook replace it. Material
	 * "iceeramen:chakra" for LEGS with type "overlay" gives
	 * iceeramen:textures/models/armor/chakra_layer_2_overlay.png, and "iron" for CHEST with no
	 * type gives minecraft:textures/models/armor/iron_layer_1.png.
	 */
	private static ResourceLocation getArmorTexture(
		ArmorItem armorItem,
		ItemStack stack,
		AbstractClientPlayerEntity player,
		EquipmentSlotType slot,
		String type)
	{
		String materialTexture = armorItem.func_200880_d().func_200897_d();
		String namespace = "minecraft";
		int namespaceIndex = materialTexture.indexOf(':');
		// A material name without a colon keeps the minecraft namespace and is used whole as the
		// path part.
		if(namespaceIndex != -1)
		{
			namespace = materialTexture.substring(0, namespaceIndex);
			materialTexture = materialTexture.substring(namespaceIndex + 1);
		}
		String defaultTexture = String.format(
			"%s:textures/models/armor/%s_layer_%d%s.png",
			namespace,
			materialTexture,
			slot == EquipmentSlotType.LEGS ? 2 : 1,
			type == null ? "" : "_" + type);
		return new ResourceLocation(ForgeHooksClient.getArmorTexture(player, stack, defaultTexture, slot, type));
	}

	private static EquipmentSlotType getBakeSlot(ArmorItem armorItem, EquipmentSlotType slot)
	{
		// Mirrors sanitizeArmorModelForBake: the FEET models it reduces to leg parts must also be
		// baked under LEGS.
		return slot == EquipmentSlotType.FEET && isIceeRamenArmor(armorItem) ? EquipmentSlotType.LEGS : slot;
	}

	private static boolean isIceeRamenArmor(ArmorItem armorItem)
	{
		ResourceLocation registryName = armorItem.getRegistryName();
		// An item without a registry name never counts as iceeramen armor.
		return registryName != null && "iceeramen".equals(registryName.func_110624_b());
	}

	private static boolean shouldExpandLegVisual(ArmorItem armorItem, EquipmentSlotType slot)
	{
		return slot == EquipmentSlotType.FEET && isIceeRamenArmor(armorItem);
	}

	private static String getArmorModelCacheKey(ArmorItem armorItem, EquipmentSlotType slot)
	{
		ResourceLocation registryName = armorItem.getRegistryName();
		// An unregistered item falls back to its identity hash, so the key still separates
		// distinct item objects.
		return (registryName != null ? registryName.toString() : String.valueOf(System.identityHashCode(armorItem))) + "#" + slot.func_188450_d();
	}

	private static Joint findHandAttachmentJoint(ClientModel model, HandSide side)
	{
		if(model == null || model.getArmature() == null)
			return null;
		Armature armature = model.getArmature();
		Joint toolJoint = armature.searchJointByName(side == HandSide.LEFT ? LEFT_TOOL_JOINT : RIGHT_TOOL_JOINT);
		if(toolJoint != null)
			return toolJoint;
		return armature.searchJointByName(side == HandSide.LEFT ? LEFT_HAND_JOINT : RIGHT_HAND_JOINT);
	}

	private static Joint findJointByNames(ClientModel model, String[] jointNames)
	{
		if(model == null || model.getArmature() == null || jointNames == null)
			return null;
		Armature armature = model.getArmature();
		for(String jointName : jointNames)
		{
			Joint joint = armature.searchJointByName(jointName);
			if(joint != null)
				return joint;
		}
		return null;
	}

	private static void applyEpicFightTransform(MatrixStack matrixStack, OpenMatrix4f transform)
	{
		// A null stack or transform leaves the stack unchanged.
		if(matrixStack == null || transform == null)
			return;
		// The translation is read from the matrix as given, while rotation and scale are read from
		// its transpose; they are applied in the order translate, rotate, scale.
		OpenMatrix4f rotationAndScale = transform.transpose(null);
		MathUtils.translateStack(matrixStack, transform);
		MathUtils.rotateStack(matrixStack, rotationAndScale);
		MathUtils.scaleStack(matrixStack, rotationAndScale);
	}

	/**
	 * Draws the player's Susanoo through the vanilla layer after moving the stack from armature
	 * space into vanilla layer space, with a pose sampled from the Epic Fight joints; the
	 * first-person renderer never draws it.
	 */
	private static final class PlayerSusanooPatchedLayer
	extends PatchedLayer<
		AbstractClientPlayerEntity,
		AbstractClientPlayerPatch<AbstractClientPlayerEntity>,
		PlayerModel<AbstractClientPlayerEntity>,
		PlayerSusanooLayer>
	{
		private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

		private PlayerSusanooPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace)
		{
			this.renderSpace = renderSpace == null ? InfernoSwordFlameRenderer.RenderSpace.WORLD : renderSpace;
		}

		@Override
		public void renderLayer(
			AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch,
			AbstractClientPlayerEntity player,
			PlayerSusanooLayer originalLayer,
			MatrixStack matrixStack,
			IRenderTypeBuffer buffer,
			int packedLight,
			OpenMatrix4f[] poseMatrices,
			float yaw,
			float pitch,
			float partialTicks)
		{
			if(renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON
				|| player == null
				|| entityPatch == null
				|| originalLayer == null
				|| poseMatrices == null
				|| (renderSpace == InfernoSwordFlameRenderer.RenderSpace.WORLD
					&& shouldSkipFirstPersonOwner(player)))
				return;

			ClientModel model = entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			ModelItachiHumanoidSusanoo.UpperBodyPose upperBodyPose =
				samplePlayerSusanooPose(model, poseMatrices, yaw, pitch, originalLayer.captureVanillaPose());

			matrixStack.func_227860_a_();
			try
			{
				// The crouch offset is applied before the layer-root transform, so it acts in the
				// renderer's unrotated frame; it is chosen by the player's func_225608_bj_ flag.
				matrixStack.func_227861_a_(0.0D, epicCrouchLayerCompensation(player.func_225608_bj_()), 0.0D);
				applyPlayerVanillaLayerRoot(matrixStack, model);
				originalLayer.renderSusanoo(
					matrixStack,
					buffer,
					packedLight,
					player,
					upperBodyPose);
			}
			finally
			{
				matrixStack.func_227865_b_();
			}
		}
	}

	/**
	 * Moves the stack from the Epic Fight armature space into vanilla layer space: applies the bind
	 * transform of the layer-root joint, then the vertical correction and an X/Y flip.
	 */
	static void applyPlayerVanillaLayerRoot(MatrixStack matrixStack, ClientModel model)
	{
		// A null model or armature only skips the root transform; the vertical correction and flip
		// are still applied.
		if(matrixStack == null)
			return;
		Joint layerRoot = model != null && model.getArmature() != null
			? model.getArmature().searchJointById(PLAYER_LAYER_ROOT_JOINT_ID)
			: null;
		OpenMatrix4f rootTransform = resolveBindTransform(layerRoot);
		if(rootTransform != null)
		{
			OpenMatrix4f rootRotation = OpenMatrix4f.transpose(rootTransform, null);
			MathUtils.translateStack(matrixStack, rootTransform);
			MathUtils.rotateStack(matrixStack, rootRotation);
		}
		matrixStack.func_227861_a_(0.0D, PLAYER_LAYER_VERTICAL_CORRECTION, 0.0D);
		matrixStack.func_227862_a_(-1.0F, -1.0F, 1.0F);
	}

	/**
	 * Inverting the joint's inversed model transform recovers its bind transform; returns null
	 * when the joint or that matrix is absent.
	 */
	static OpenMatrix4f resolveBindTransform(Joint target)
	{
		if(target == null || target.getInversedModelTransform() == null)
			return null;
		return OpenMatrix4f.invert(target.getInversedModelTransform(), null);
	}

	static double epicCrouchLayerCompensation(boolean crouching)
	{
		// -0.15 while crouching, 0.0 otherwise.
		return crouching ? EPIC_CROUCH_LAYER_COMPENSATION : 0.0D;
	}

	/**
	 * Each joint group is sampled independently; a group that is found replaces its fallback
	 * values, and a missing group keeps the vanilla values, except head pitch and yaw, which fall
	 * back to the callback angles instead.
	 */
	private static ModelItachiHumanoidSusanoo.UpperBodyPose samplePlayerSusanooPose(
		ClientModel model,
		OpenMatrix4f[] poseMatrices,
		float yaw,
		float pitch,
		ModelItachiHumanoidSusanoo.UpperBodyPose vanillaFallback)
	{
		ModelItachiHumanoidSusanoo.UpperBodyPose fallback =
			vanillaFallback == null ? ModelItachiHumanoidSusanoo.UpperBodyPose.identity() : vanillaFallback;
		EulerRotation body = sampleJointRotation(model, poseMatrices, SUSANOO_BODY_JOINT_NAMES);
		EulerRotation head = sampleJointRotation(model, poseMatrices, HEAD_JOINT_NAMES);
		EulerRotation rightArm = sampleJointRotation(model, poseMatrices, SUSANOO_RIGHT_ARM_JOINT_NAMES);
		EulerRotation leftArm = sampleJointRotation(model, poseMatrices, SUSANOO_LEFT_ARM_JOINT_NAMES);
		boolean sampledBody = body != null;
		boolean sampledHead = head != null;
		boolean sampledRightArm = rightArm != null;
		boolean sampledLeftArm = leftArm != null;
		// Callback angles arrive in degrees; 30 degrees becomes about 0.5236 radians.
		float callbackHeadX = pitch * ((float)Math.PI / 180.0F);
		float callbackHeadY = yaw * ((float)Math.PI / 180.0F);
		// X and Y of sampled joints are negated and Z is kept; for example a sampled body X of 0.2
		// becomes -0.2.
		return ModelItachiHumanoidSusanoo.UpperBodyPose.of(
			resolveEpicSusanooAxis(sampledBody, sampledBody ? body.x : 0.0F, fallback.bodyX, true),
			resolveEpicSusanooAxis(sampledBody, sampledBody ? body.y : 0.0F, fallback.bodyY, true),
			resolveEpicSusanooAxis(sampledBody, sampledBody ? body.z : 0.0F, fallback.bodyZ, false),
			resolvePlayerSusanooHeadPitch(sampledHead, sampledHead ? head.x : 0.0F, callbackHeadX),
			resolvePlayerSusanooHeadYaw(sampledHead, sampledHead ? head.y : 0.0F, callbackHeadY),
			resolveEpicSusanooAxis(sampledHead, sampledHead ? head.z : 0.0F, fallback.headZ, false),
			resolveEpicSusanooAxis(sampledRightArm, sampledRightArm ? rightArm.x : 0.0F, fallback.rightArmX, true),
			resolveEpicSusanooAxis(sampledRightArm, sampledRightArm ? rightArm.y : 0.0F, fallback.rightArmY, true),
			resolveEpicSusanooAxis(sampledRightArm, sampledRightArm ? rightArm.z : 0.0F, fallback.rightArmZ, false),
			resolveEpicSusanooAxis(sampledLeftArm, sampledLeftArm ? leftArm.x : 0.0F, fallback.leftArmX, true),
			resolveEpicSusanooAxis(sampledLeftArm, sampledLeftArm ? leftArm.y : 0.0F, fallback.leftArmY, true),
			resolveEpicSusanooAxis(sampledLeftArm, sampledLeftArm ? leftArm.z : 0.0F, fallback.leftArmZ, false));
	}

	/** Returns the sampled Epic Fight value, optionally negated, or the vanilla fallback when nothing was sampled. */
	static float resolveEpicSusanooAxis(boolean sampledFromEpic, float epicValue, float vanillaFallback, boolean invertEpicAxis)
	{
		if(!sampledFromEpic)
			return vanillaFallback;
		return invertEpicAxis ? -epicValue : epicValue;
	}

	static float resolvePlayerSusanooHeadYaw(boolean sampledFromEpic, float epicHeadYaw, float callbackHeadYaw)
	{
		// The extra negation cancels the inversion for sampled values (0.3 stays 0.3) and negates
		// the callback value when nothing was sampled (0.5236 becomes -0.5236).
		return -resolveEpicSusanooAxis(sampledFromEpic, epicHeadYaw, callbackHeadYaw, true);
	}

	static float resolvePlayerSusanooHeadPitch(boolean sampledFromEpic, float epicHeadPitch, float callbackHeadPitch)
	{
		return -resolveEpicSusanooAxis(sampledFromEpic, epicHeadPitch, callbackHeadPitch, true);
	}

	/** NPCs have no vanilla pose; unsampled joints default to zero and the head to the callback yaw/pitch. */
	private static ModelItachiHumanoidSusanoo.UpperBodyPose sampleFatedBrothersSusanooPose(
		ClientModel model,
		OpenMatrix4f[] poseMatrices,
		float yaw,
		float pitch)
	{
		EulerRotation body = sampleJointRotation(model, poseMatrices, SUSANOO_BODY_JOINT_NAMES);
		EulerRotation head = sampleJointRotation(model, poseMatrices, HEAD_JOINT_NAMES);
		EulerRotation rightArm = sampleJointRotation(model, poseMatrices, SUSANOO_RIGHT_ARM_JOINT_NAMES);
		EulerRotation leftArm = sampleJointRotation(model, poseMatrices, SUSANOO_LEFT_ARM_JOINT_NAMES);
		// An unsampled NPC head uses the callback pitch and yaw converted to radians, with no
		// negation.
		if(head == null)
			head = new EulerRotation(pitch * ((float)Math.PI / 180.0F), yaw * ((float)Math.PI / 180.0F), 0.0F);
		body = body == null ? EulerRotation.ZERO : body;
		rightArm = rightArm == null ? EulerRotation.ZERO : rightArm;
		leftArm = leftArm == null ? EulerRotation.ZERO : leftArm;
		// Unlike the player path, no axis is negated here, and sampled values are passed through
		// exactly as converted.
		return ModelItachiHumanoidSusanoo.UpperBodyPose.of(
			body.x, body.y, body.z,
			head.x, head.y, head.z,
			rightArm.x, rightArm.y, rightArm.z,
			leftArm.x, leftArm.y, leftArm.z);
	}

	/**
	 * The joint id doubles as the index into poseMatrices; an id outside the array or a null entry
	 * yields null so the caller falls back.
	 */
	private static EulerRotation sampleJointRotation(ClientModel model, OpenMatrix4f[] poseMatrices, String[] jointNames)
	{
		Joint joint = findJointByNames(model, jointNames);
		if(joint == null || poseMatrices == null)
			return null;
		int jointId = joint.getId();
		if(jointId < 0 || jointId >= poseMatrices.length || poseMatrices[jointId] == null)
			return null;
		Quaternion rotation = poseMatrices[jointId].toQuaternion();
		return rotation == null ? null : quaternionToModelEuler(rotation);
	}

	/**
	 * Normalizes the quaternion, then converts it to X, Y and Z angles in radians; a length below
	 * 1e-8 returns ZERO instead of dividing by almost zero.
	 */
	private static EulerRotation quaternionToModelEuler(Quaternion rotation)
	{
		double x = rotation.func_195889_a();
		double y = rotation.func_195891_b();
		double z = rotation.func_195893_c();
		double w = rotation.func_195894_d();
		double length = Math.sqrt(x * x + y * y + z * z + w * w);
		if(length < 1.0E-8D)
			return EulerRotation.ZERO;
		x /= length;
		y /= length;
		z /= length;
		w /= length;
		// A 90 degree turn about X (x = w ≈ 0.7071, y = z = 0) gives sinX = 1 and cosX = 0, so X =
		// π/2, Y = asin(0) = 0 and Z = atan2(0, 1) = 0.
		double sinX = 2.0D * (w * x + y * z);
		double cosX = 1.0D - 2.0D * (x * x + y * y);
		double sinY = 2.0D * (w * y - z * x);
		double sinZ = 2.0D * (w * z + x * y);
		double cosZ = 1.0D - 2.0D * (y * y + z * z);
		return new EulerRotation(
			(float)Math.atan2(sinX, cosX),
			(float)Math.asin(Math.max(-1.0D, Math.min(1.0D, sinY))),
			(float)Math.atan2(sinZ, cosZ));
	}

	/**
	 * Immutable triple of angles in radians; ZERO is shared as the neutral rotation.
	 */
	private static final class EulerRotation
	{
		private static final EulerRotation ZERO = new EulerRotation(0.0F, 0.0F, 0.0F);

		private final float x;
		private final float y;
		private final float z;

		private EulerRotation(float x, float y, float z)
		{
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}

	/**
	 * Draws an NPC's Susanoo from joint-sampled angles; unlike the player layer it has no
	 * first-person checks and applies no layer-root, crouch or flip transform before calling the
	 * original layer.
	 */
	private static final class FatedBrothersSusanooPatchedLayer
	extends PatchedLayer<
		ShinobiNpcEntity.CustomEntity,
		LivingEntityPatch<ShinobiNpcEntity.CustomEntity>,
		ShinobiNpcRenderer.ModelShinobiNpc,
		ShinobiNpcRenderer.FatedBrothersSusanooLayer>
	{
		@Override
		public void renderLayer(
			LivingEntityPatch<ShinobiNpcEntity.CustomEntity> entityPatch,
			ShinobiNpcEntity.CustomEntity npc,
			ShinobiNpcRenderer.FatedBrothersSusanooLayer originalLayer,
			MatrixStack matrixStack,
			IRenderTypeBuffer buffer,
			int packedLight,
			OpenMatrix4f[] poseMatrices,
			float yaw,
			float pitch,
			float partialTicks)
		{
			if(npc == null || entityPatch == null || originalLayer == null || poseMatrices == null)
				return;

			ClientModel model = entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			ModelItachiHumanoidSusanoo.UpperBodyPose upperBodyPose =
				sampleFatedBrothersSusanooPose(model, poseMatrices, yaw, pitch);
			originalLayer.renderSusanoo(matrixStack, buffer, packedLight, npc, upperBodyPose);
		}
	}

	/**
	 * NPC version of the sword-flame layer: the same per-component placement on Tool joints,
	 * always emitted in WORLD space and without any first-person checks.
	 */
	private static final class InfernoSwordFlameNpcPatchedLayer
	extends PatchedLayer<
		ShinobiNpcEntity.CustomEntity,
		LivingEntityPatch<ShinobiNpcEntity.CustomEntity>,
		ShinobiNpcRenderer.ModelShinobiNpc,
		InfernoSwordFlameLayer<ShinobiNpcEntity.CustomEntity, ShinobiNpcRenderer.ModelShinobiNpc>>
	{
		@Override
		public void renderLayer(
			LivingEntityPatch<ShinobiNpcEntity.CustomEntity> entityPatch,
			ShinobiNpcEntity.CustomEntity npc,
			InfernoSwordFlameLayer<ShinobiNpcEntity.CustomEntity, ShinobiNpcRenderer.ModelShinobiNpc> originalLayer,
			MatrixStack matrixStack,
			IRenderTypeBuffer buffer,
			int packedLight,
			OpenMatrix4f[] poseMatrices,
			float yaw,
			float pitch,
			float partialTicks)
		{
			// Clearing the whole emission whenever the weapon should not render, or data is
			// missing, matches the player layer's handling.
			if(npc == null || entityPatch == null || !InfernoSwordFlameRenderer.shouldRenderWeapon(npc))
			{
				if(npc != null)
					InfernoSwordFlameRenderer.clearEntityEmission(npc.func_145782_y());
				return;
			}

			ItemStack mainHandStack = npc.func_184614_ca();
			InfernoSwordFlameProfile profile = InfernoSwordFlameProfiles.get(mainHandStack);
			ClientModel model = entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			if(profile == null || model == null || model.getArmature() == null
				|| ClientEngine.instance == null || ClientEngine.instance.renderEngine == null)
			{
				InfernoSwordFlameRenderer.clearEntityEmission(npc.func_145782_y());
				return;
			}

			boolean basicAttackActive = isEpicFightBasicAttackActive(entityPatch);
			for(InfernoSwordFlameProfile.Component component : profile.getComponents())
			{
				boolean offhand = component.getAttachment() == InfernoSwordFlameProfile.Attachment.OFF_HAND;
				Hand hand = offhand ? Hand.OFF_HAND : Hand.MAIN_HAND;
				String jointName = offhand ? LEFT_TOOL_JOINT : RIGHT_TOOL_JOINT;
				Joint toolJoint = model.getArmature().searchJointByName(jointName);
				ItemStack attachmentStack = InfernoSwordFlameProfiles.attachmentStack(npc, profile, component);
				if(attachmentStack.func_190926_b())
				{
					InfernoSwordFlameRenderer.clearComponentEmission(npc.func_145782_y(), profile.getWeaponPath(), component.getId());
					continue;
				}

				RenderItemBase itemRenderer = ClientEngine.instance.renderEngine.getItemRenderer(attachmentStack.func_77973_b());
				if(toolJoint == null || itemRenderer == null)
					continue;

				OpenMatrix4f transform = new OpenMatrix4f(itemRenderer.getCorrectionMatrix(attachmentStack, entityPatch, hand));
				transform.mulFront(toolJoint.getAnimatedTransform());

				matrixStack.func_227860_a_();
				try
				{
					applyEpicFightTransform(matrixStack, transform);
					InfernoSwordFlameRenderer.applyItemCameraTransform(
						matrixStack,
						attachmentStack,
						npc,
						offhand ? ItemCameraTransforms.TransformType.THIRD_PERSON_LEFT_HAND : ItemCameraTransforms.TransformType.THIRD_PERSON_RIGHT_HAND,
						offhand);
					InfernoSwordFlameRenderer.emitAttached(
						npc,
						profile,
						component,
						matrixStack,
						partialTicks,
						basicAttackActive,
						InfernoSwordFlameRenderer.RenderSpace.WORLD);
				}
				finally
				{
					matrixStack.func_227865_b_();
				}
			}
		}
	}

	/**
	 * Held Ice Blade for the world and first-person renderers. The first-person copy only draws while
	 * Epic Fight's first-person view is active; the world copy is skipped for the local first-person owner.
	 */
	private static final class IceBladeHeldPatchedLayer
	extends PatchedLayer<
		AbstractClientPlayerEntity,
		AbstractClientPlayerPatch<AbstractClientPlayerEntity>,
		PlayerModel<AbstractClientPlayerEntity>,
		IceBladeHeldLayer>
	{
		private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

		private IceBladeHeldPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace)
		{
			this.renderSpace = renderSpace == null ? InfernoSwordFlameRenderer.RenderSpace.WORLD : renderSpace;
		}

		@Override
		public void renderLayer(
			AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch,
			AbstractClientPlayerEntity player,
			IceBladeHeldLayer originalLayer,
			MatrixStack matrixStack,
			IRenderTypeBuffer buffer,
			int packedLight,
			OpenMatrix4f[] poseMatrices,
			float yaw,
			float pitch,
			float partialTicks)
		{
			if(renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON
				&& !EpicFightPlayerModeRenderCompat.isEpicFightFirstPersonActive())
				return;
			if(player == null || entityPatch == null || !IceBladeHeldLayer.shouldRender(player)
				|| (renderSpace == InfernoSwordFlameRenderer.RenderSpace.WORLD
					&& EpicFightPlayerModeRenderCompat.shouldSkipFirstPersonOwner(player)))
			{
				return;
			}

			// The blade is a visual stack from createVisualStack rather than an inventory item; an
			// empty stack or a missing engine draws nothing.
			ItemStack blade = IceBladeHeldLayer.createVisualStack();
			if(blade.func_190926_b()
				|| ClientEngine.instance == null
				|| ClientEngine.instance.renderEngine == null)
			{
				return;
			}

			RenderItemBase itemRenderer = ClientEngine.instance.renderEngine.getItemRenderer(blade.func_77973_b());
			if(itemRenderer != null)
			{
				// Drawn through Epic Fight's item renderer in the main hand, with light never
				// below 15728880.
				itemRenderer.renderItemInHand(
					blade,
					entityPatch,
					Hand.MAIN_HAND,
					buffer,
					matrixStack,
					Math.max(packedLight, 15728880));
			}
		}
	}

	/**
	 * Draws each active ARMOR_VISUAL mode spec as armor on the armature; specs hidden for the
	 * local first-person owner, or lacking a slot, texture or model, are skipped one by one.
	 */
	private static final class PlayerModeArmorPatchedLayer
	extends PatchedLayer<
		AbstractClientPlayerEntity,
		AbstractClientPlayerPatch<AbstractClientPlayerEntity>,
		PlayerModel<AbstractClientPlayerEntity>,
		IceePlayerModeArmorLayer>
	{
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
			float partialTicks)
		{
			// Returns when func_82150_aj is true or no pose matrices were supplied, as the
			// equipped armor layer does.
			if(player.func_82150_aj() || poseMatrices == null)
				return;

			List<ModeRenderSpec> specs = IceePlayerModeRenderRegistry.getActiveSpecs(player, ModeRenderSpec.RenderKind.ARMOR_VISUAL);
			for(ModeRenderSpec spec : specs)
			{
				if(IceePlayerModeArmorLayer.shouldSkipFirstPersonOwnerArmor(spec, player))
					continue;
				EquipmentSlotType slot = spec.getArmorSlot();
				if(slot == null || spec.getArmorTexture() == null)
					continue;
				ClientModel armorModel = getModeArmorModel(spec);
				if(armorModel == null)
					continue;
				matrixStack.func_227860_a_();
				try
				{
					renderModeArmorStack(spec, slot, armorModel, matrixStack, buffer, packedLight, poseMatrices);
				}
				finally
				{
					matrixStack.func_227865_b_();
				}
			}
		}
	}

	private static boolean isEpicFightBasicAttackActive(LivingEntityPatch<?> entityPatch)
	{
		// Every link from entity state through the base layer's animation player must be present,
		// and the entity must be attacking, before the animation is inspected; any gap means
		// false.
		if(entityPatch != null
			&& entityPatch.getEntityState() != null
			&& entityPatch.getEntityState().attacking()
			&& entityPatch.getClientAnimator() != null
			&& entityPatch.getClientAnimator().baseLayer != null
			&& entityPatch.getClientAnimator().baseLayer.animationPlayer != null)
		{
			DynamicAnimation animation = entityPatch.getClientAnimator().baseLayer.animationPlayer.getAnimation();
			// The real animation behind the current one is checked, and only a StaticAnimation
			// flagged as a basic attack returns true.
			DynamicAnimation realAnimation = animation == null ? null : animation.getRealAnimation();
			return realAnimation instanceof StaticAnimation && ((StaticAnimation)realAnimation).isBasicAttackAnimation();
		}
		return false;
	}

	/**
	 * False until the first-person renderer has received the patched layers; after that, true only
	 * when the current player patch's isBattleMode returns Boolean.TRUE.
	 */
	private static boolean isEpicFightFirstPersonActive()
	{
		if(!firstPersonPlayerLayersInstalled || ClientEngine.instance == null)
			return false;
		try
		{
			// getPlayerPatch is resolved once, while isBattleMode is looked up again whenever the
			// cached method's declaring class does not fit the current patch object.
			if(getPlayerPatchMethod == null)
				getPlayerPatchMethod = ClientEngine.class.getMethod("getPlayerPatch");
			Object playerPatch = getPlayerPatchMethod.invoke(ClientEngine.instance);
			if(playerPatch == null)
				return false;
			if(isBattleModeMethod == null || !isBattleModeMethod.getDeclaringClass().isInstance(playerPatch))
				isBattleModeMethod = playerPatch.getClass().getMethod("isBattleMode");
			return Boolean.TRUE.equals(isBattleModeMethod.invoke(playerPatch));
		}
		catch(Throwable ignored)
		{
			// Any reflection or invocation failure counts as not active, so the first-person
			// copies of the layers stay hidden.
			return false;
		}
	}

	private static boolean shouldSkipFirstPersonOwner(AbstractClientPlayerEntity player)
	{
		// While the HUD preview context is active, nothing counts as the first-person owner, so
		// preview renders show every layer.
		if(IceeHudPreviewRenderContext.isActive())
			return false;
		Minecraft minecraft = Minecraft.func_71410_x();
		// True only when player is the same object as minecraft.field_71439_g and the point of
		// view from func_243230_g() is PointOfView.FIRST_PERSON.
		return minecraft != null
			&& minecraft.field_71439_g == player
			&& minecraft.field_71474_y != null
			&& minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
	}
}
