/*
 * Attaches a fixed set of mod render layers to each player renderer in the client's skin map, and
 * registers the mod's client event handlers. A layer is added only when hasLayer finds no instance
 * of its class in the renderer's layer list. That list is read by reflection through a Field that
 * is looked up once and then cached. After register(), the login, respawn, logout and entity-join
 * events rerun the layer pass, and the duplicate check keeps repeated passes from stacking layers.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.mcreator.iceeramen.client.movement.ShinobiSmoothMovementClientHandler;
import net.mcreator.iceeramen.client.movement.ShinobiSmoothPlayerRenderHandler;
import net.mcreator.iceeramen.client.render.armor.PlayerCurseMarkLayer;
import net.mcreator.iceeramen.client.render.asura.AsuraPlayerLayer;
import net.mcreator.iceeramen.client.render.control.CombatControlBurstPlayerLayer;
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameLayer;
import net.mcreator.iceeramen.client.render.item.HalloweenGunbaiKamaLayer;
import net.mcreator.iceeramen.client.render.tsuchigumo.TsuchigumoCreationBodyPlayerLayer;
import net.mcreator.iceeramen.client.render.villagemissions.VillageMissionCarriedScrollLayer;
import net.mcreator.iceeramen.entity.renderer.ChidoriJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.SaiJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.SenjuJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.SoulRemovalRenderer;
import net.mcreator.iceeramen.entity.renderer.UzumakiJutsuEntityRenderer;
import net.mcreator.iceeramen.systems.jutsu.TsuchigumoJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.PlayerRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;

/**
 * 客户端专属渲染注册器：为 Minecraft 内置 PlayerRenderer 注册渲染层。
 */
@OnlyIn(Dist.CLIENT)
public final class IceePlayerModeRenderRegistrar {

	/**
	 * Cached reflective handle to the renderer's layer list. It stays null until the first lookup,
	 * and a failed lookup leaves it null, so the search is retried on every later call.
	 */
	private static Field layerRenderersField;

	/**
	 * Set once the handlers below are on the event bus, so later register() calls skip registering
	 * them again.
	 */
	private static boolean handlersRegistered;

	private IceePlayerModeRenderRegistrar() {
	}

	/**
	 * Layers are attached first; handlers are registered afterwards so later client events can
	 * attach them again.
	 */
	public static void register() {
		registerPlayerRendererLayers();
		registerHandlers();
	}

	private static void registerPlayerRendererLayers() {
		Minecraft client = Minecraft.func_71410_x();
		// Returns quietly when the client or its skin map is not ready yet; the event hooks below
		// rerun this pass later.
		if (client == null || client.func_175598_ae() == null || client.func_175598_ae().getSkinMap() == null) {
			return;
		}
		for (Map.Entry<String, PlayerRenderer> entry : client.func_175598_ae().getSkinMap().entrySet()) {
			PlayerRenderer renderer = entry.getValue();
			if (renderer == null) {
				continue;
			}
			// Only the "slim" skin key gives true; every other key gives false. The flag is passed
			// to the texture and tailed-beast cloak layers, which take an arms-width argument.
			boolean smallArms = "slim".equals(entry.getKey());
			// Each check-then-add pair appends one layer instance, so layers end up in the list in
			// this order.
			if (!hasLayer(renderer, ToadSageShoulderLayer.class))
				renderer.func_177094_a(new ToadSageShoulderLayer(renderer));
			if (!hasLayer(renderer, IceePlayerModeTextureLayer.class))
				renderer.func_177094_a(new IceePlayerModeTextureLayer(renderer, smallArms));
			if (!hasLayer(renderer, AsuraPlayerLayer.class))
				renderer.func_177094_a(new AsuraPlayerLayer(renderer));
			if (!hasLayer(renderer, IceePlayerModeArmorLayer.class))
				renderer.func_177094_a(new IceePlayerModeArmorLayer(renderer));
			if (!hasLayer(renderer, PlayerCurseMarkLayer.class))
				renderer.func_177094_a(new PlayerCurseMarkLayer(renderer));
			if (!hasLayer(renderer, TsuchigumoCreationBodyPlayerLayer.class))
				renderer.func_177094_a(new TsuchigumoCreationBodyPlayerLayer(renderer));
			if (!hasLayer(renderer, TenseiganTruthSeekingOrbLayer.class))
				renderer.func_177094_a(new TenseiganTruthSeekingOrbLayer(renderer));
			if (!hasLayer(renderer, IceeOnBodyWeaponLayer.class))
				renderer.func_177094_a(new IceeOnBodyWeaponLayer(renderer));
			if (!hasLayer(renderer, VillageMissionCarriedScrollLayer.class))
				renderer.func_177094_a(new VillageMissionCarriedScrollLayer(renderer));
			if (!hasLayer(renderer, HalloweenGunbaiKamaLayer.class))
				renderer.func_177094_a(new HalloweenGunbaiKamaLayer(renderer));
			if (!hasLayer(renderer, InfernoSwordFlameLayer.class))
				renderer.func_177094_a(new InfernoSwordFlameLayer<>(renderer));
			// The rasengan and chidori layers are attached through static helper methods instead
			// of a constructor call here.
			if (!hasLayer(renderer, UzumakiJutsuEntityRenderer.RasenganHeldPlayerLayer.class))
				UzumakiJutsuEntityRenderer.addRasenganHeldLayer(renderer);
			if (!hasLayer(renderer, ChidoriJutsuEntityRenderer.ChidoriHeldPlayerLayer.class))
				ChidoriJutsuEntityRenderer.addHeldPlayerLayer(renderer);
			if (!hasLayer(renderer, SoulRemovalRenderer.SoulHeldPlayerLayer.class))
				renderer.func_177094_a(new SoulRemovalRenderer.SoulHeldPlayerLayer(renderer));
			if (!hasLayer(renderer, SaiJutsuEntityRenderer.SaiScrollHeldPlayerLayer.class))
				renderer.func_177094_a(new SaiJutsuEntityRenderer.SaiScrollHeldPlayerLayer(renderer));
			if (!hasLayer(renderer, SenjuJutsuEntityRenderer.WoodArmAttachmentLayer.class))
				renderer.func_177094_a(new SenjuJutsuEntityRenderer.WoodArmAttachmentLayer(renderer));
			if (!hasLayer(renderer, TailedBeastCloakLayer.class))
				renderer.func_177094_a(new TailedBeastCloakLayer(renderer, smallArms));
			if (!hasLayer(renderer, PlayerSusanooLayer.class))
				renderer.func_177094_a(new PlayerSusanooLayer(renderer));
			if (!hasLayer(renderer, CombatControlBurstPlayerLayer.class))
				renderer.func_177094_a(new CombatControlBurstPlayerLayer(renderer));
		}
	}

	/**
	 * Uses isInstance, so a subclass of layerClass also counts as present. If the list cannot be
	 * read, this returns false, and the caller then adds the layer without a duplicate check.
	 */
	private static boolean hasLayer(PlayerRenderer renderer, Class<?> layerClass) {
		List<?> layers = getLayerRenderers(renderer);
		if (layers == null) {
			return false;
		}
		for (Object layer : layers) {
			if (layerClass.isInstance(layer)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves the field lazily on first use. An IllegalAccessException is turned into null, which
	 * makes hasLayer report that the layer is absent.
	 */
	private static List<?> getLayerRenderers(PlayerRenderer renderer) {
		try {
			if (layerRenderersField == null) {
				layerRenderersField = findLayerRenderersField();
			}
			return layerRenderersField == null ? null : (List<?>) layerRenderersField.get(renderer);
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	private static Field findLayerRenderersField() {
		try {
			Field field = ObfuscationReflectionHelper.findField(LivingRenderer.class, "field_177097_h");
			field.setAccessible(true);
			return field;
		} catch (Throwable ignored) {
		}
		for (String fieldName : new String[] {"layerRenderers", "field_177097_h"}) {
			try {
				Field field = LivingRenderer.class.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException ignored) {
			}
		}
		return null;
	}

	/**
	 * The flag is set before the calls below, so if one of them throws, the registration is not
	 * attempted again.
	 */
	private static void registerHandlers() {
		if (handlersRegistered) {
			return;
		}
		handlersRegistered = true;
		SusanooPilotClientView.register();
		MinecraftForge.EVENT_BUS.register(new ShinobiSmoothMovementClientHandler());
		MinecraftForge.EVENT_BUS.register(new ShinobiSmoothPlayerRenderHandler());
		// The class itself is registered rather than an instance, so the bus picks up its static
		// @SubscribeEvent methods.
		MinecraftForge.EVENT_BUS.register(ClientNetworkHooks.class);
	}

	private static final class ClientNetworkHooks {
		@SubscribeEvent
		public static void onClientLoggedIn(ClientPlayerNetworkEvent.LoggedInEvent event) {
			registerPlayerRendererLayers();
		}

		@SubscribeEvent
		public static void onClientRespawn(ClientPlayerNetworkEvent.RespawnEvent event) {
			registerPlayerRendererLayers();
		}

		@SubscribeEvent
		public static void onClientLoggedOut(ClientPlayerNetworkEvent.LoggedOutEvent event) {
			// Clears the Tsuchigumo client charge indexes first, then runs the layer pass again,
			// as the other hooks do.
			TsuchigumoJutsuEntities.clearClientChargeIndexes();
			registerPlayerRendererLayers();
		}

		@SubscribeEvent
		public static void onClientPlayerJoinWorld(EntityJoinWorldEvent event) {
			// The event fires for every entity that joins, not only the local player, so this pass
			// can run often. It proceeds only when the world is non-null and passes the
			// func_201670_d check.
			if (event.getWorld() != null && event.getWorld().func_201670_d()) {
				registerPlayerRendererLayers();
			}
		}
	}

}
