/*
 * Forge event handlers that keep each player's progression data consistent across login, logout,
 * respawn, dimension change, cloning and every player tick. Login, respawn and dimension change
 * share one sequence: initialize progression, fetch the DNA, currency and XP-boost data, and
 * reapply derived stats. Then, for server players, the sequence reconciles progression, recovers
 * pending rolls, syncs story and combat-hotbar state and requests an authoritative menu snapshot.
 * Login adds one-time steps such as starter equipment, the stat notice and the stash notice. The
 * clone handler first copies persistent data from the old player to the new one, then runs a
 * shorter form of the same sequence.
 */
package net.mcreator.iceeramen.systems.progression;

import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.integration.discord.DiscordIntegrationService;
import net.mcreator.iceeramen.systems.jutsu.AmaterasuFlameControlSystem;
import net.mcreator.iceeramen.systems.jutsu.PretaChakraAbsorptionSystem;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.mcreator.iceeramen.systems.story.GeninExamStorySystem;
import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class ProgressionEvents {
	private ProgressionEvents() {
	}

	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		// Initialization runs first, so the getData calls and applyDerivedStats that follow see an
		// initialized progression; the getData results are ignored, so those calls matter only for
		// any effect of fetching the data.
		ProgressionSystem.ensureInitialized(event.getPlayer());
		ShinobiDnaService.getData(event.getPlayer());
		ShinobiCurrencyService.getData(event.getPlayer());
		XpBoostService.getData(event.getPlayer());
		ShinobiBuildSystem.applyDerivedStats(event.getPlayer());
		// Everything below needs a server-side player; any other player gets only the steps above.
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
			reconcileServerProgression(player);
			ShinobiBuildSystem.sendStatReworkNoticeIfPending(player);
			StarterEquipmentSystem.grantStarterEquipment(player);
			StarterEquipmentSystem.grantSinglePlayerForges(player);
			// Login passes true here, while respawn, dimension change, clone and the per-tick path
			// all pass false.
			ShinobiRollService.recoverPendingRolls(player, true);
			RewardStash.notifyIfWaiting(player);
			DiscordIntegrationService.onPlayerLogin(player);
			syncStoryLifecycle(player);
			syncCombatHotbarLifecycle(player);
			// The snapshot request and profile bootstrap come after reconciliation and the syncs,
			// and each reason string tags which lifecycle event asked for them.
			IceeMenuSnapshotScheduler.requestAuthoritative(player, HubOpenTarget.NONE,
					"player login lifecycle snapshot");
			ShinobiProfileSyncService.syncLifecycleBootstrap(player, "player login profile bootstrap");
		}
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// Only server players are cleaned up here; these calls clear transient combat state and
		// notify the squad and Discord services, and no persistent progression data is touched.
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			RockArmorSystem.clear((ServerPlayerEntity) event.getPlayer(), true);
			JutsuCombatService.clearActiveModes((ServerPlayerEntity) event.getPlayer());
			ShinobiSquadSystem.onPlayerLoggedOut((ServerPlayerEntity) event.getPlayer());
			DiscordIntegrationService.onPlayerLogout((ServerPlayerEntity) event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		// Same sequence as login without the login-only steps (stat notice, starter gear, stash
		// notice, Discord login), and rolls are recovered with false.
		ProgressionSystem.ensureInitialized(event.getPlayer());
		ShinobiDnaService.getData(event.getPlayer());
		ShinobiCurrencyService.getData(event.getPlayer());
		XpBoostService.getData(event.getPlayer());
		ShinobiBuildSystem.applyDerivedStats(event.getPlayer());
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
			reconcileServerProgression(player);
			ShinobiRollService.recoverPendingRolls(player, false);
			syncStoryLifecycle(player);
			syncCombatHotbarLifecycle(player);
			IceeMenuSnapshotScheduler.requestAuthoritative(player, HubOpenTarget.NONE,
					"player respawn lifecycle snapshot");
			ShinobiProfileSyncService.syncLifecycleBootstrap(player, "player respawn profile bootstrap");
		}
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		// Mirrors the respawn handler step for step; only the reason strings differ.
		ProgressionSystem.ensureInitialized(event.getPlayer());
		ShinobiDnaService.getData(event.getPlayer());
		ShinobiCurrencyService.getData(event.getPlayer());
		XpBoostService.getData(event.getPlayer());
		ShinobiBuildSystem.applyDerivedStats(event.getPlayer());
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
			reconcileServerProgression(player);
			ShinobiRollService.recoverPendingRolls(player, false);
			syncStoryLifecycle(player);
			syncCombatHotbarLifecycle(player);
			IceeMenuSnapshotScheduler.requestAuthoritative(player, HubOpenTarget.NONE,
					"dimension change lifecycle snapshot");
			ShinobiProfileSyncService.syncLifecycleBootstrap(player, "dimension change profile bootstrap");
		}
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Work runs once per tick, in the END phase only, and is skipped for a null player or when
		// the check on the player's world returns true.
		if (event.phase != TickEvent.Phase.END || event.player == null
				|| event.player.field_70170_p.func_201670_d())
			return;
		// StatusController ticks for any player that passes the guard; the rest needs a
		// ServerPlayerEntity.
		StatusController.tick(event.player);
		if (event.player instanceof ServerPlayerEntity) {
			ServerPlayerEntity serverPlayer = (ServerPlayerEntity) event.player;
			// Try-with-resources closes the diagnostics scope even if a tick call throws; the
			// scope gets a null world when the player's world is not a ServerWorld.
			try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("progression.player_tick", 1L,
					serverPlayer.field_70170_p instanceof ServerWorld
							? (ServerWorld) serverPlayer.field_70170_p
							: null)) {
				// Pending rolls are retried on every tick as well as on lifecycle events.
				ShinobiRollService.recoverPendingRolls(serverPlayer, false);
				ChuninExamStorySystem.onPlayerTick(serverPlayer);
				JoninTrialStorySystem.onPlayerTick(serverPlayer);
				ShinobiSquadSystem.onPlayerTick(serverPlayer);
				DiscordIntegrationService.onPlayerTick(serverPlayer);
			}
		}
	}

	/**
	 * LOWEST priority makes this handler run after handlers registered at higher priorities for
	 * the same clone event.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerClone(PlayerEvent.Clone event) {
		// Persistent data is copied from the original before anything reads the new player, so
		// initialization, derived stats and reconciliation below work on the carried-over values.
		ShinobiProfile.copyPersistentDataForClone(event.getOriginal(), event.getPlayer());
		UnlockStore.copyPersistentDataForClone(event.getOriginal(), event.getPlayer());
		TailedBeastCollectionService.copyPersistentDataForClone(event.getOriginal(), event.getPlayer());
		StatusController.copyPersistentDataForClone(event.getOriginal(), event.getPlayer());
		ShinobiBuildSystem.copyPersistentDataForClone(event.getOriginal(), event.getPlayer());
		ShinobiDnaService.copyPersistentDataForClone(event.getOriginal(), event.getPlayer());
		ShinobiCurrencyService.copyPersistentDataForClone(event.getOriginal(), event.getPlayer());
		XpBoostService.copyPersistentDataForClone(event.getOriginal(), event.getPlayer());
		// Death-only cleanup: temporary state, active modes and temporary cooldowns are cleared on
		// the new player and raw chakra is refilled; a clone that is not from a death skips all of
		// it.
		if (event.isWasDeath()) {
			if (event.getPlayer() instanceof ServerPlayerEntity) {
				ServerPlayerEntity serverPlayer = (ServerPlayerEntity) event.getPlayer();
				ShinobiTemporaryStateSystem.clearAfterDeath(serverPlayer);
				JutsuCombatService.clearActiveModes(serverPlayer);
				JutsuCombatService.clearTemporaryCooldowns(serverPlayer);
			}
			refillChakraAfterDeath(event.getPlayer());
		}
		// Runs after the copy and the death cleanup, so it sees the carried-over data.
		ProgressionSystem.ensureInitialized(event.getPlayer());
		ShinobiBuildSystem.applyDerivedStats(event.getPlayer());
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
			// Both settle calls read the original player, which still holds its pre-clone state.
			AmaterasuFlameControlSystem.settleDeathCooldownAfterClone(event.getOriginal(), player);
			PretaChakraAbsorptionSystem.settleDeathCooldownAfterClone(event.getOriginal(), player);
			// Carry the Tailed Beast Stage One requirement cooldown over to the new player.
			if (event.getOriginal() instanceof ServerPlayerEntity) {
				JutsuCombatService.transferModernRequirementCooldownAfterClone(
						(ServerPlayerEntity) event.getOriginal(), player,
						"tailed_beast_stage_1");
			}
			// Unlike login, respawn and dimension change, the clone path makes no profile
			// bootstrap call.
			reconcileServerProgression(player);
			ShinobiRollService.recoverPendingRolls(player, false);
			syncStoryLifecycle(player);
			syncCombatHotbarLifecycle(player);
			IceeMenuSnapshotScheduler.requestAuthoritative(player, HubOpenTarget.NONE,
					"player clone lifecycle snapshot");
		}
	}

	/**
	 * Syncs run in a fixed order: Genin exam, Chunin exam, Jonin trial, then squad.
	 */
	private static void syncStoryLifecycle(ServerPlayerEntity player) {
		GeninExamStorySystem.onLifecycleSync(player);
		ChuninExamStorySystem.onLifecycleSync(player);
		JoninTrialStorySystem.onLifecycleSync(player);
		ShinobiSquadSystem.onLifecycleSync(player);
	}

	/**
	 * Sends the combat slot state first, then the active combat cooldowns.
	 */
	private static void syncCombatHotbarLifecycle(ServerPlayerEntity player) {
		IceeMenuNetwork.sendCombatSlotsState(player);
		JutsuCombatService.syncActiveCombatCooldowns(player);
	}

	/**
	 * Every handler that reaches a server player, which is all of them except logout, runs these
	 * five reconciliation steps in this order.
	 */
	private static void reconcileServerProgression(ServerPlayerEntity player) {
		TailedBeastCollectionService.reconcileLoreAuthority(player);
		ShinobiDnaService.reconcileHyugaRollMilestones(player);
		ShinobiDnaService.reconcileYamatoRollMilestone(player);
		HybridClanProgressionService.reconcile(player);
		UchihaKakashiObitoCombo.reconcile(player);
	}

	/**
	 * Only server players get the refill; for any other player this does nothing.
	 */
	private static void refillChakraAfterDeath(PlayerEntity player) {
		if (player instanceof ServerPlayerEntity)
			JutsuCombatService.refillPlayerRawChakra((ServerPlayerEntity) player, "death chakra refill");
	}
}
