/*
 * Forge event handlers that keep each player's shinobi progression data consistent through login,
 * logout, respawn, dimension change, every server tick and player cloning. Each lifecycle handler
 * first makes sure stored data exists and reapplies derived stats. For server players only, it
 * then reconciles progression, recovers pending rolls, syncs story and squad state, and requests a
 * menu snapshot. Cloning copies persistent data to the new entity before that same path runs, and
 * a death clone also clears temporary state and refills chakra first.
 */
package net.mcreator.iceeramen.systems.progression;

import net.mcreator.iceeramen.systems.integration.discord.DiscordIntegrationService;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.mcreator.iceeramen.systems.story.GeninExamStorySystem;
import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class ProgressionEvents {
	/**
	 * Private so the class is never instantiated; it only holds static handlers.
	 */
	private ProgressionEvents() {
	}

	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		// Initialization runs before the data lookups and derived stats, because those may read
		// progression. The getData results are discarded, so only what those calls do on access
		// matters here.
		ProgressionSystem.ensureInitialized(event.getPlayer());
		ShinobiDnaService.getData(event.getPlayer());
		ShinobiCurrencyService.getData(event.getPlayer());
		XpBoostService.getData(event.getPlayer());
		ShinobiBuildSystem.applyDerivedStats(event.getPlayer());
		// Client-side player objects stop here. Reconciliation, starter equipment, roll recovery,
		// Discord and story sync are server work.
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
			reconcileServerProgression(player);
			StarterEquipmentSystem.grantStarterEquipment(player);
			// Login is the only caller that passes true to recoverPendingRolls; respawn, dimension
			// change, tick and clone all pass false.
			ShinobiRollService.recoverPendingRolls(player, true);
			DiscordIntegrationService.onPlayerLogin(player);
			syncStoryLifecycle(player);
			IceeMenuSnapshotScheduler.request(player, false, "player login lifecycle snapshot");
			ShinobiProfileSyncService.syncLifecycleBootstrap(player, "player login profile bootstrap");
		}
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// Cleanup runs only for server players: rock armor, active jutsu modes, squad membership
		// and Discord state are released for the departing player.
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			RockArmorSystem.clear((ServerPlayerEntity) event.getPlayer(), true);
			JutsuCombatService.clearActiveModes((ServerPlayerEntity) event.getPlayer());
			ShinobiSquadSystem.onPlayerLoggedOut((ServerPlayerEntity) event.getPlayer());
			DiscordIntegrationService.onPlayerLogout((ServerPlayerEntity) event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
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
			IceeMenuSnapshotScheduler.request(player, false, "player respawn lifecycle snapshot");
			ShinobiProfileSyncService.syncLifecycleBootstrap(player, "player respawn profile bootstrap");
		}
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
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
			IceeMenuSnapshotScheduler.request(player, false, "dimension change lifecycle snapshot");
			ShinobiProfileSyncService.syncLifecycleBootstrap(player, "dimension change profile bootstrap");
		}
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Handles only the END phase of each tick, skips a null player, and skips a player whose
		// world is client side. As a result, StatusController.tick runs once per tick, on the
		// server.
		if (event.phase != TickEvent.Phase.END || event.player == null || event.player.field_70170_p.func_201670_d()) {
			return;
		}
		StatusController.tick(event.player);
		if (event.player instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.player;
			// Pending rolls are also retried every tick, not just at lifecycle events.
			ShinobiRollService.recoverPendingRolls(player, false);
			ChuninExamStorySystem.onPlayerTick(player);
			JoninTrialStorySystem.onPlayerTick(player);
			ShinobiSquadSystem.onPlayerTick(player);
			DiscordIntegrationService.onPlayerTick(player);
		}
	}

	/**
	 * LOWEST priority makes this run after higher-priority Clone listeners.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerClone(PlayerEvent.Clone event) {
		// Copying runs for every clone, whether caused by death or not, so all eight stores move
		// from the old entity to the new one.
		ShinobiProfile.copyPersistentDataForClone(event.getOriginal(), event.getPlayer());
		UnlockStore.copyPersistentDataForClone(event.getOriginal(), event.getPlayer());
		TailedBeastCollectionService.copyPersistentDataForClone(event.getOriginal(), event.getPlayer());
		StatusController.copyPersistentDataForClone(event.getOriginal(), event.getPlayer());
		ShinobiBuildSystem.copyPersistentDataForClone(event.getOriginal(), event.getPlayer());
		ShinobiDnaService.copyPersistentDataForClone(event.getOriginal(), event.getPlayer());
		ShinobiCurrencyService.copyPersistentDataForClone(event.getOriginal(), event.getPlayer());
		XpBoostService.copyPersistentDataForClone(event.getOriginal(), event.getPlayer());
		// Only a death clone clears temporary state, active modes and temporary cooldowns. This
		// happens after the copy, so the cleared values are the ones on the new player.
		if (event.isWasDeath()) {
			if (event.getPlayer() instanceof ServerPlayerEntity) {
				ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
				ShinobiTemporaryStateSystem.clearAfterDeath(player);
				JutsuCombatService.clearActiveModes(player);
				JutsuCombatService.clearTemporaryCooldowns(player);
			}
			// Called outside the server check; the helper does its own ServerPlayerEntity test.
			refillChakraAfterDeath(event.getPlayer());
		}
		// Runs on the new entity after the copy, so initialization and derived stats use the
		// copied data rather than defaults.
		ProgressionSystem.ensureInitialized(event.getPlayer());
		ShinobiBuildSystem.applyDerivedStats(event.getPlayer());
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
			reconcileServerProgression(player);
			ShinobiRollService.recoverPendingRolls(player, false);
			syncStoryLifecycle(player);
			IceeMenuSnapshotScheduler.request(player, false, "player clone lifecycle snapshot");
		}
	}

	/**
	 * Syncs the Genin, Chunin and Jonin story systems in that order, then squad state. Login,
	 * respawn, dimension change and clone all call it.
	 */
	private static void syncStoryLifecycle(ServerPlayerEntity player) {
		GeninExamStorySystem.onLifecycleSync(player);
		ChuninExamStorySystem.onLifecycleSync(player);
		JoninTrialStorySystem.onLifecycleSync(player);
		ShinobiSquadSystem.onLifecycleSync(player);
	}

	/**
	 * Shared by login, respawn, dimension change and clone. It reconciles tailed beast lore, Hyuga
	 * roll milestones and hybrid clan progression, in that order.
	 */
	private static void reconcileServerProgression(ServerPlayerEntity player) {
		TailedBeastCollectionService.reconcileLoreAuthority(player);
		ShinobiDnaService.reconcileHyugaRollMilestones(player);
		HybridClanProgressionService.reconcile(player);
	}

	/**
	 * A non-server player gets no refill.
	 */
	private static void refillChakraAfterDeath(PlayerEntity player) {
		if (player instanceof ServerPlayerEntity) {
			JutsuCombatService.refillPlayerRawChakra((ServerPlayerEntity) player, "death chakra refill");
		}
	}
}
