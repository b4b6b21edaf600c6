package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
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
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameRenderer;
import net.mcreator.iceeramen.client.render.item.HalloweenGunbaiKamaLayer;
import net.mcreator.iceeramen.client.render.moon.MoonPetrifyVeinPatchedLayer;
import net.mcreator.iceeramen.client.render.tsuchigumo.TsuchigumoCreationBodyPlayerLayer;
import net.mcreator.iceeramen.client.render.villagemissions.VillageMissionCarriedScrollLayer;
import net.mcreator.iceeramen.entity.CrowCloneEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.ChidoriJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.PainPathRenderer;
import net.mcreator.iceeramen.entity.renderer.SaiJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.SenjuJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.ShinobiNpcRenderer;
import net.mcreator.iceeramen.entity.renderer.SoulRemovalRenderer;
import net.mcreator.iceeramen.entity.renderer.UzumakiJutsuEntityRenderer;
import net.mcreator.iceeramen.systems.jutsu.OuterPathEntities;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.layers.BipedArmorLayer;
import net.minecraft.client.renderer.entity.layers.HeldItemLayer;
import net.minecraft.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.client.forgeevent.PatchedRenderersEvent;
import yesman.epicfight.api.client.forgeevent.UpdatePlayerMotionEvent;
import yesman.epicfight.api.client.model.ClientModel;
import yesman.epicfight.api.client.model.ClientModels;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Adds Epic Fight patched layers to player, crow clone and NPC renderers while the client is
 * running.
 */
@OnlyIn(Dist.CLIENT)
public final class EpicFightPlayerModeRenderCompat {
	/**
	 * Alternative torso joint names passed to findJointByNames; the model may use any of them.
	 */
	private static final String[] PLAYER_TORSO_JOINT_NAMES = {"Chest", "Torso", "Body"};
	/**
	 * Alternative head joint names, passed the same way.
	 */
	private static final String[] HEAD_JOINT_NAMES = {"Head", "head", "BipedHead"};
	private static boolean firstPersonPlayerLayersInstalled;

	/**
	 * Forwards Forge and Epic Fight client events to the static handlers of the outer class.
	 */
	private static final class EpicFightForgeEvents {
		@SubscribeEvent
		public static void onUpdatePlayerCompositeMotion(UpdatePlayerMotionEvent.CompositeLayer event) {
			EpicFightPlayerModeRenderCompat.onUpdatePlayerCompositeMotion(event);
		}



		@SubscribeEvent
		public static void onClientLoggedIn(ClientPlayerNetworkEvent.LoggedInEvent event) {
			// instanceof also rejects a null player.
			if (event.getPlayer() instanceof AbstractClientPlayerEntity)
				EpicFightPlayerModeRenderCompat.ensureRuntimePatchedPlayerRenderer(event.getPlayer());
		}

		@SubscribeEvent
		public static void onClientRespawn(ClientPlayerNetworkEvent.RespawnEvent event) {
			if (event.getNewPlayer() instanceof AbstractClientPlayerEntity)
				EpicFightPlayerModeRenderCompat.ensureRuntimePatchedPlayerRenderer(event.getNewPlayer());
		}

		@SubscribeEvent
		public static void onClientPlayerJoinWorld(EntityJoinWorldEvent event) {
			// Skips a null world and any world where func_201670_d() is false, before any entity
			// type is checked.
			if (event.getWorld() == null || !event.getWorld().func_201670_d())
				return;
			if (event.getEntity() instanceof AbstractClientPlayerEntity)
				EpicFightPlayerModeRenderCompat.ensureRuntimePatchedPlayerRenderer((AbstractClientPlayerEntity) event.getEntity());
			else if (event.getEntity() instanceof CrowCloneEntity)
				EpicFightPlayerModeRenderCompat.ensureRuntimePatchedCrowCloneRenderer((CrowCloneEntity) event.getEntity());
			else if (event.getEntity() instanceof ShinobiNpcEntity.CustomEntity)
				EpicFightPlayerModeRenderCompat.ensureRuntimePatchedNpcRenderer((ShinobiNpcEntity.CustomEntity) event.getEntity());
		}
	}



	/**
	 * Runs on login, respawn and world join, so it repeats many times. Wrapping is guarded by the
	 * identity set, but the layers on the existing renderer are added again on every call.
	 */
	private static void ensureRuntimePatchedPlayerRenderer(AbstractClientPlayerEntity player) {
		if (player == null || ClientEngine.instance == null || ClientEngine.instance.renderEngine == null)
			return;
		// Any failure, including a missing reflective field, is swallowed. Steps after the failing
		// one are skipped, so layers may be only partly applied.
		try {
			// Wrapping covers renderers built later; the next line handles the renderer that
			// already exists for this player.
			wrapPlayerRendererProvider(getRuntimeEntityRendererProvider());
			ClientEngine.instance.renderEngine.hasRendererFor(player);
			applyPatchedPlayerLayers(ClientEngine.instance.renderEngine.getEntityRenderer(player), InfernoSwordFlameRenderer.RenderSpace.WORLD);
			// The first-person renderer gets the FIRST_PERSON render space, unlike the world
			// renderer above.
			applyRuntimeFirstPersonPlayerLayers();
		} catch (Throwable ignored) {
		}
	}

	private static void applyRuntimeFirstPersonPlayerLayers() {
		// Cleared first so the flag stays false when the engine is missing, lookup or invocation
		// fails, or the renderer is not a PatchedEntityRenderer.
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
	 * Fields are cached after the first successful lookup; a failed lookup leaves them null, so
	 * the next call tries again.
	 */
	private static java.lang.reflect.Field addEntityRendererProviderField;
	private static java.lang.reflect.Field renderEngineProviderField;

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

	private static Map<EntityType<?>, Supplier<PatchedEntityRenderer>> getRuntimeEntityRendererProvider() {
		try {
			if (renderEngineProviderField == null) {
				// The field is looked up on the runtime class of renderEngine, not on a fixed
				// declared type.
				renderEngineProviderField = ClientEngine.instance.renderEngine.getClass().getDeclaredField("entityRendererProvider");
				renderEngineProviderField.setAccessible(true);
			}
			return (Map<EntityType<?>, Supplier<PatchedEntityRenderer>>) renderEngineProviderField.get(ClientEngine.instance.renderEngine);
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Identity set of the wrappers this class installed. A later call finds its own wrapper in the
	 * map and returns, so the provider is never wrapped twice and layers are not added twice per
	 * renderer built.
	 */
	private static final Set<Supplier<PatchedEntityRenderer>> WRAPPED_PLAYER_RENDERER_PROVIDERS = Collections.newSetFromMap(new java.util.IdentityHashMap<>());

	private static void wrapPlayerRendererProvider(Map<EntityType<?>, Supplier<PatchedEntityRenderer>> providers) {
		if (providers == null)
			return;
		Supplier<PatchedEntityRenderer> originalProvider = providers.get(EntityType.field_200729_aH);
		// Also stops when no provider is registered under field_200729_aH, since there is nothing
		// to wrap.
		if (originalProvider == null || WRAPPED_PLAYER_RENDERER_PROVIDERS.contains(originalProvider))
			return;

		// Each renderer this wrapper builds gets the WORLD player layers before it is returned.
		Supplier<PatchedEntityRenderer> wrappedProvider = new Supplier<PatchedEntityRenderer>() {
			@Override
			public PatchedEntityRenderer get() {
				PatchedEntityRenderer renderer = originalProvider.get();
				applyPatchedPlayerLayers(renderer, InfernoSwordFlameRenderer.RenderSpace.WORLD);
				return renderer;
			}
		};
		// The wrapper is recorded before it replaces the original, so the contains check above
		// matches it on the next call.
		WRAPPED_PLAYER_RENDERER_PROVIDERS.add(wrappedProvider);
		providers.put(EntityType.field_200729_aH, wrappedProvider);
	}

	private static final Set<Supplier<PatchedEntityRenderer>> WRAPPED_NPC_RENDERER_PROVIDERS = Collections.newSetFromMap(new java.util.IdentityHashMap<>());

	static void wrapNpcRendererProviders(Map<EntityType<?>, Supplier<PatchedEntityRenderer>> providers) {
		if (providers == null)
			return;
		// putIfAbsent keeps any provider already registered for PAIN.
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
	 * Null arguments fail here at wrap time rather than later inside get(). The installer runs on
	 * every get() call, once per renderer built.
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
	 * Returns true only for a PatchedLivingEntityRenderer; any other renderer is left untouched
	 * and false is returned.
	 */
	private static boolean applyPatchedPlayerLayers(PatchedEntityRenderer renderer, InfernoSwordFlameRenderer.RenderSpace renderSpace) {
		if (renderer instanceof PatchedLivingEntityRenderer) {
			PatchedLivingEntityRenderer livingRenderer = (PatchedLivingEntityRenderer) renderer;
			livingRenderer.addPatchedLayer(IceePlayerModeTextureLayer.class, new PlayerTexturePatchedLayer());
			MoonPetrifyVeinPatchedLayer.register(livingRenderer);
			// Only the Asura layer takes a boolean; it is true only for FIRST_PERSON.
			livingRenderer.addPatchedLayer(AsuraPlayerLayer.class, new AsuraPatchedLayer(renderSpace == InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON));
			livingRenderer.addPatchedLayer(PlayerSusanooLayer.class, new PlayerSusanooPatchedLayer(renderSpace));
			livingRenderer.addPatchedLayer(CombatControlBurstPlayerLayer.class, new CombatControlBurstPatchedLayer(renderSpace));
			livingRenderer.addPatchedLayer(TailedBeastCloakLayer.class, new TailedBeastCloakPatchedLayer(renderSpace));
			livingRenderer.addPatchedLayer(IceePlayerModeArmorLayer.class, new PlayerModeArmorPatchedLayer());
			livingRenderer.addPatchedLayer(TsuchigumoCreationBodyPlayerLayer.class, new TsuchigumoCreationBodyPatchedLayer(renderSpace));
			livingRenderer.addPatchedLayer(TenseiganTruthSeekingOrbLayer.class, new TenseiganTruthSeekingOrbPatchedLayer(renderSpace));
			// Vanilla layer classes are used as keys here, so the patched layer is tied to the
			// vanilla armor and held-item layers.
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
	 * Draws the NPC cloak body, then ears at the head joint, then boiling accents and tail at the
	 * torso joint.
	 */
	private static final class NpcTailedBeastCloakPatchedLayer
			extends PatchedLayer<ShinobiNpcEntity.CustomEntity, LivingEntityPatch<ShinobiNpcEntity.CustomEntity>,
			ShinobiNpcRenderer.ModelShinobiNpc, NpcTailedBeastCloakLayer> {
		@Override
		public void renderLayer(LivingEntityPatch<ShinobiNpcEntity.CustomEntity> entityPatch,
				ShinobiNpcEntity.CustomEntity npc, NpcTailedBeastCloakLayer originalLayer, MatrixStack matrixStack,
				IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poseMatrices,
				float yaw, float pitch, float partialTicks) {
			// A null patch, NPC or pose array, or a false shouldRender, skips the whole layer.
			if (entityPatch == null || npc == null || poseMatrices == null
					|| !TailedBeastCloakRenderer.shouldRender(npc))
				return;
			ClientModel model = entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
			if (model == null)
				return;

			renderTailedBeastCloakBody(npc, matrixStack, buffer, packedLight, poseMatrices, partialTicks);
			Joint headJoint = findJointByNames(model, HEAD_JOINT_NAMES);
			// A missing head joint skips only the ears; the torso part still renders.
			if (headJoint != null) {
				matrixStack.func_227860_a_();
				// The finally call runs even when rendering throws, so it always follows the call
				// before the try.
				try {
					// The scale flips x and y and leaves z as it is, e.g. (1, 2, 3) becomes (-1,
					// -2, 3). It is combined with the animated joint transform.
					OpenMatrix4f headTransform = new OpenMatrix4f().scale(-1.0F, -1.0F, 1.0F).mulFront(headJoint.getAnimatedTransform());
					applyEpicFightTransform(matrixStack, headTransform);
					// Light passed on is never below 15728880, whatever packedLight holds.
					TailedBeastCloakEarRenderer.renderEarsAtHead(matrixStack, buffer, npc, partialTicks, Math.max(packedLight, 15728880));
				} finally {
					matrixStack.func_227865_b_();
				}
			}

			Joint torsoJoint = findJointByNames(model, PLAYER_TORSO_JOINT_NAMES);
			// Without a torso joint the layer ends here, after the body and any ears are drawn.
			if (torsoJoint == null)
				return;

			matrixStack.func_227860_a_();
			try {
				OpenMatrix4f torsoTransform = new OpenMatrix4f().scale(-1.0F, -1.0F, 1.0F).mulFront(torsoJoint.getAnimatedTransform());
				applyEpicFightTransform(matrixStack, torsoTransform);
				// Because this comes after the joint transform, the offset (0, -0.4, -0.025) is
				// measured in the torso joint's frame.
				matrixStack.func_227861_a_(0.0D, -0.4D, -0.025D);
				TailedBeastCloakRenderer.renderBoilingAccentsAtTorso(matrixStack, buffer, npc, partialTicks, Math.max(packedLight, 15728880));
				TailedBeastCloakRenderer.renderTailAtTorso(matrixStack, buffer, npc, partialTicks, Math.max(packedLight, 15728880));
			} finally {
				matrixStack.func_227865_b_();
			}
		}
	}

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

}
