/*
 * Keeps the latest Susanoo weapon state the client has received for each entity id, and answers
 * which weapon definition a player may use or show. accept stores a Snapshot per owner only when
 * its revision is newer. Event handlers drop entries when an entity leaves a client world, the
 * client world unloads, or the player logs out or respawns. The static block registers two lookups
 * with SusanooWeaponEquipmentView so shared code can reach this state on the client. Every public
 * method synchronizes on the class, guarding both maps together.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponActionSystem;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponDefinition;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponEquipmentView;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponRegistry;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.EntityLeaveWorldEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class SusanooWeaponClientState {
	/**
	 * Current snapshot per entity id; there is no entry for an owner whose last accepted phase was
	 * CLEAR.
	 */
	private static final Map<Integer, Snapshot> STATES = new HashMap<Integer, Snapshot>();
	/**
	 * Highest accepted revision per entity id, kept after CLEAR so an older update cannot bring a
	 * cleared state back.
	 */
	private static final Map<Integer, Integer> REVISIONS = new HashMap<Integer, Integer>();

	static {
		SusanooWeaponEquipmentView.installClientResolver(SusanooWeaponClientState::equippedDefinition);
		SusanooWeaponEquipmentView.installClientStageResolver(SusanooWeaponClientState::activeShellStage);
	}

	private SusanooWeaponClientState() {
	}

	/**
	 * 0 for non-client players, for players without a visual snapshot and for a dismissing
	 * Susanoo; otherwise it is the visual stage.
	 */
	private static int activeShellStage(PlayerEntity player) {
		if (!(player instanceof AbstractClientPlayerEntity)) {
			return 0;
		}
		PlayerSusanooVisualState.Snapshot visual = PlayerSusanooVisualState.get((AbstractClientPlayerEntity)player);
		return visual == null || visual.isDismissing() ? 0 : visual.getStage();
	}

	public static synchronized void accept(
			int ownerId, int weaponStage, int phaseOrdinal, int revision, long animationStartTick) {
		// Rejects owner ids of 0 or below, negative revisions and phase ordinals outside the Phase
		// enum.
		if (ownerId <= 0 || phaseOrdinal < 0 || phaseOrdinal >= SusanooWeaponActionSystem.Phase.values().length
				|| revision < 0) {
			throw new IllegalArgumentException("Invalid client Susanoo weapon state.");
		}

		Integer previousRevision = REVISIONS.get(ownerId);
		// Revisions must strictly rise per owner: after 5, another 5 or a 4 is ignored and a 6 is
		// applied.
		if (previousRevision != null && revision <= previousRevision) {
			return;
		}
		REVISIONS.put(ownerId, revision);

		SusanooWeaponActionSystem.Phase phase = SusanooWeaponActionSystem.Phase.values()[phaseOrdinal];
		if (phase == SusanooWeaponActionSystem.Phase.CLEAR) {
			STATES.remove(ownerId);
		} else {
			STATES.put(ownerId, new Snapshot(weaponStage, phase, revision, animationStartTick));
		}
	}

	@Nullable
	public static synchronized Snapshot get(int ownerId) {
		return STATES.get(ownerId);
	}

	@Nullable
	public static synchronized SusanooWeaponDefinition resolveUsable(PlayerEntity player) {
		if (player == null) {
			return null;
		}
		Snapshot snapshot = STATES.get(player.func_145782_y());
		return snapshot != null && snapshot.phase == SusanooWeaponActionSystem.Phase.EQUIPPED
				? resolveUsable(player, snapshot.weaponStage)
				: null;
	}

	@Nullable
	public static synchronized SusanooWeaponDefinition resolveUsable(PlayerEntity player, int weaponStage) {
		if (!(player instanceof AbstractClientPlayerEntity)) {
			return null;
		}
		PlayerSusanooVisualState.Snapshot visual = PlayerSusanooVisualState.get((AbstractClientPlayerEntity)player);
		if (visual == null || visual.isDismissing()) {
			return null;
		}
		SusanooWeaponDefinition definition = SusanooWeaponRegistry.resolve(visual.getType(), weaponStage);
		return definition != null && visual.getStage() >= definition.getMinimumActiveStage() ? definition : null;
	}

	/**
	 * Compares by identity, so the definition passed in must be the same instance the registry
	 * resolves.
	 */
	public static synchronized boolean isUsable(PlayerEntity player, SusanooWeaponDefinition definition) {
		if (definition == null) {
			return false;
		}
		return definition == resolveUsable(player, definition.getWeaponStage());
	}

	/**
	 * True only during AIMING or SHOOTING with a usable BOW_OF_SUSANOO definition.
	 */
	public static synchronized boolean shouldUseBowAimPose(PlayerEntity player) {
		if (player == null) {
			return false;
		}
		Snapshot snapshot = STATES.get(player.func_145782_y());
		if (snapshot == null || (snapshot.phase != SusanooWeaponActionSystem.Phase.AIMING
				&& snapshot.phase != SusanooWeaponActionSystem.Phase.SHOOTING)) {
			return false;
		}
		SusanooWeaponDefinition definition = resolveUsable(player, snapshot.weaponStage);
		return definition != null && definition.getKind() == SusanooWeaponDefinition.Kind.BOW_OF_SUSANOO;
	}

	@Nullable
	private static SusanooWeaponDefinition equippedDefinition(PlayerEntity player) {
		SusanooWeaponDefinition definition = resolveUsable(player);
		return definition != null && definition.isEquipment() ? definition : null;
	}

	@SubscribeEvent
	public static synchronized void onEntityLeaveWorld(EntityLeaveWorldEvent event) {
		// Acts only for client-side worlds; dropping the revision as well lets a reused entity id
		// start again from any revision.
		if (event.getWorld() == null || !event.getWorld().field_72995_K) {
			return;
		}
		Integer ownerId = event.getEntity().func_145782_y();
		STATES.remove(ownerId);
		REVISIONS.remove(ownerId);
	}

	@SubscribeEvent
	public static synchronized void onWorldUnload(WorldEvent.Unload event) {
		if (event.getWorld() instanceof ClientWorld) {
			clearAll();
		}
	}

	@SubscribeEvent
	public static synchronized void onLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
		clearAll();
	}

	@SubscribeEvent
	public static synchronized void onRespawn(ClientPlayerNetworkEvent.RespawnEvent event) {
		clearAll();
	}

	/**
	 * Not synchronized itself; each caller shown is a synchronized handler.
	 */
	private static void clearAll() {
		STATES.clear();
		REVISIONS.clear();
	}

	/**
	 * Immutable record of one accepted update; the weapon stage and animation start tick are
	 * stored as received, without checks.
	 */
	public static final class Snapshot {
		public final int weaponStage;
		public final SusanooWeaponActionSystem.Phase phase;
		public final int revision;
		public final long animationStartTick;

		private Snapshot(int weaponStage, SusanooWeaponActionSystem.Phase phase, int revision, long animationStartTick) {
			this.weaponStage = weaponStage;
			this.phase = phase;
			this.revision = revision;
			this.animationStartTick = animationStartTick;
		}
	}
}
