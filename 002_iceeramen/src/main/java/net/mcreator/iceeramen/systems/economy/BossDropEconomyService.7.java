package net.mcreator.iceeramen.systems.economy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotScheduler;
import net.mcreator.iceeramen.systems.progression.ShinobiCurrencyService;
import net.mcreator.iceeramen.systems.progression.ShinobiDnaService;
import net.mcreator.iceeramen.systems.singleplayer.SinglePlayerClanRerollAutoOpenService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.FolderName;

/**
 * Bridges gameplay hooks to the economy ledger.
 */
public final class BossDropEconomyService {
	/**
	 * This is a name-based UUID built from a fixed string, so it is the same on every run. It
	 * stands in for the actor when no admin id is given.
	 */
	private static final UUID CONSOLE_ADMIN_ACTOR = UUID.nameUUIDFromBytes("iceeramen:economy:console_admin".getBytes(StandardCharsets.UTF_8));
	private static EconomyLedger ledger;
	private static MinecraftServer boundServer;
	private static String openFailure = "";

	public interface MarketDeliveryHandler {
		boolean deliver(ServerPlayerEntity player, EconomyLedger.ReceiptSnapshot receipt, EconomyLedger.MarketDeliveryDescriptor delivery);
	}

	public static EconomyLedger.ReceiptSnapshot resolveSinglePlayerBossClanReroll(@Nullable MinecraftServer server,
			@Nullable UUID playerId, @Nullable UUID encounterId) {
		// All three ids are required. A missing one is rejected before the ledger is opened.
		if (server == null || playerId == null || encounterId == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.INVALID_REQUEST,
					"A server, player, and encounter are required for a single-player boss clan-reroll roll.");
		EconomyLedger current = ensureLedger(server);
		if (current == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(current));
		EconomyLedger.ReceiptSnapshot snapshot = current.resolveSinglePlayerBossClanReroll(playerId, encounterId,
				System.currentTimeMillis());
		if (snapshot != null && snapshot.isSuccessful()) {
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(playerId);
			// By this point the ledger has already resolved the roll. This throw only stops local
			// delivery; the caller still gets an exception instead of the snapshot.
			if (player == null)
				throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.INVALID_REQUEST,
						"The single-player boss owner must be online to receive a clan reroll.");
			// The marker is written before grantDropCredits runs, so a repeat call for the same
			// receipt key finds it present and skips the grant. A throw from the grant leaves the
			// marker set, so the credit is never given twice. The overflow check and validation
			// run first so that a rejected grant leaves no marker behind.
			if (markDeliveryAbsent(player, "singleplayer_clan_rolls", snapshot.getReceiptKey())) {
				int currentCredits = ShinobiDnaService.getClanRollCredits(player);
				// Adding one credit to Integer.MAX_VALUE would wrap the count to a negative
				// number, so the grant is refused instead.
				if (currentCredits == Integer.MAX_VALUE)
					throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.INVALID_REQUEST,
							"The clan-reroll credit count cannot accept another reward.");
				SinglePlayerClanRerollAutoOpenService.validateDropCreditGrant(player, 1);
				setDeliveryMarker(player, "singleplayer_clan_rolls", snapshot.getReceiptKey());
				SinglePlayerClanRerollAutoOpenService.grantDropCredits(player, 1);
				try {
					IceeMenuNetwork.sendDropNotification(player, "Clan Reroll Credit",
							"Single-player shinobi boss", "Rare Drop", 0xFFCF80FF, 1);
				} catch (RuntimeException ignored) {
				}
			}
			// The snapshot is sent even when the marker was already set, so a repeated call still
			// refreshes the menu without granting anything.
			try {
				IceeMenuNetwork.sendSnapshot(player, false);
			} catch (RuntimeException ignored) {
			}
		}
		return snapshot;
	}

	public static EconomyLedger.ReceiptSnapshot resolveEnhancedClanWaveReroll(@Nullable MinecraftServer server,
			@Nullable UUID playerId, @Nullable UUID sessionId, int wave) {
		if (server == null || playerId == null || sessionId == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.INVALID_REQUEST,
					"A server, player, and session are required for an Enhanced Clan wave roll.");
		EconomyLedger current = ensureLedger(server);
		if (current == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(current));
		EconomyLedger.ReceiptSnapshot snapshot = current.resolveEnhancedClanWaveReroll(playerId, sessionId, wave,
				System.currentTimeMillis());
		ServerPlayerEntity player = server.func_184103_al().func_177451_a(playerId);
		// An offline player or a null snapshot gets no messages, but the snapshot is still
		// returned.
		if (player != null && snapshot != null) {
			// The chance text is computed once and shown in both the success and the failure
			// message.
			String chance = EconomyLedger.enhancedClanWaveRerollChance(wave);
			if (snapshot.isSuccessful()) {
				try {
					syncPlayer(player);
				} catch (RuntimeException ignored) {
				}
				try {
					IceeMenuSnapshotScheduler.request(player, false, "enhanced clan wave reward");
				} catch (RuntimeException ignored) {
				}
				try {
					IceeMenuNetwork.sendDropNotification(player, "Enhanced Clan Reroll Credit",
							"Enhanced Clan Gauntlet wave " + wave, "Rare Drop", 0xFFE7BC62, 1);
				} catch (RuntimeException ignored) {
				}
				message(player, "Wave " + wave + " drop: Enhanced Clan Reroll Credit received! (" + chance + " chance)");
			} else {
				message(player, "Wave " + wave + " cleared - no Enhanced Clan Reroll Credit (" + chance + " chance).");
			}
		}
		return snapshot;
	}

	public static EconomyLedger.PersistentBossRewardSnapshot resolvePersistentBossReward(
			@Nullable ServerPlayerEntity killer, @Nullable UUID encounterId, @Nullable String siteId) {
		if (killer == null || killer.func_184102_h() == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.INVALID_REQUEST,
					"An online final killer is required for a persistent boss reward.");
		EconomyLedger current = ledger(killer, true);
		if (current == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(current));
		EconomyLedger.PersistentBossRewardSnapshot result = current.resolvePersistentBossReward(siteId, encounterId,
				killer.func_110124_au(), System.currentTimeMillis(), killer.func_71121_q().func_82737_E());
		publishPersistentBossRewardBestEffort(killer, result);
		return result;
	}

	public static EconomyLedger.PersistentBossRewardSettlementSnapshot settlePersistentBossRewards(
			@Nullable MinecraftServer server, @Nullable UUID encounterId, @Nullable String siteId,
			@Nullable UUID finalKillerId, long totalDamageUnits,
			List<EconomyLedger.PersistentBossParticipantRow> participants, long resolvedGameTick) {
		// A null server makes ensureLedger return null, so missing input is reported here as
		// STORAGE_FAILURE rather than INVALID_REQUEST.
		EconomyLedger current = ensureLedger(server);
		if (current == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(current));
		EconomyLedger.PersistentBossRewardSettlementSnapshot result = current.settlePersistentBossRewards(siteId,
				encounterId, finalKillerId, totalDamageUnits, participants, System.currentTimeMillis(), resolvedGameTick);
		publishPersistentBossSettlementBestEffort(server, result);
		return result;
	}

	private static void publishPersistentBossSettlementBestEffort(MinecraftServer server,
			EconomyLedger.PersistentBossRewardSettlementSnapshot result) {
		// A cancelled settlement publishes nothing, and a null server or null result does the
		// same.
		if (server == null || result == null || result.isCancelled())
			return;
		EconomyLedger.PersistentBossRewardDefinition definition = result.getDefinition();
		VirtualAssetKey guaranteedBonus = definition.getGuaranteedBonusAsset();
		for (EconomyLedger.PersistentBossParticipantRewardSnapshot participant : result.getParticipants()) {
			// Offline participants are skipped. The settlement has already run in the ledger, so
			// only their notifications are lost.
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(participant.getPlayerId());
			if (player == null)
				continue;
			// Each publish step is wrapped on its own, so one failing notification does not stop
			// the messages or the other participants.
			try {
				syncPlayer(player);
			} catch (RuntimeException ignored) {
			}
			try {
				IceeMenuSnapshotScheduler.request(player, false, "persistent boss contribution reward");
			} catch (RuntimeException ignored) {
			}
			// The guaranteed bonus is announced to every online participant, whether or not they
			// were awarded. An awarded participant therefore gets two notifications.
			if (guaranteedBonus != null) {
				try {
					IceeMenuNetwork.sendDropNotification(player, definition.getGuaranteedBonusDisplayName(),
							definition.getDropSourceName(), "Boss Drops", definition.getNotificationColor(), 1);
				} catch (RuntimeException ignored) {
				}
				try {
					message(player, persistentBossGuaranteedBonusMessage(definition, formatDamageShare(participant)));
				} catch (RuntimeException ignored) {
				}
			}
			if (participant.isAwarded()) {
				try {
					IceeMenuNetwork.sendDropNotification(player, definition.getRewardDisplayName(),
							definition.getDropSourceName(), "Boss Drops", definition.getNotificationColor(), 1);
				} catch (RuntimeException ignored) {
				}
				try {
					message(player, persistentBossAwardMessage(definition, formatDamageShare(participant)));
				} catch (RuntimeException ignored) {
				}
			} else {
				try {
					message(player, persistentBossNoDropMessage(definition, formatDamageShare(participant)));
				} catch (RuntimeException ignored) {
				}
			}
		}
	}

	private static void publishPersistentBossRewardBestEffort(ServerPlayerEntity killer,
			EconomyLedger.PersistentBossRewardSnapshot result) {
		EconomyLedger.PersistentBossRewardDefinition definition = result.getDefinition();
		VirtualAssetKey guaranteedBonus = definition.getGuaranteedBonusAsset();
		try {
			syncPlayer(killer);
		} catch (RuntimeException ignored) {
		}
		try {
			IceeMenuSnapshotScheduler.request(killer, false, "persistent boss reward");
		} catch (RuntimeException ignored) {
		}
		if (guaranteedBonus != null) {
			try {
				IceeMenuNetwork.sendDropNotification(killer, definition.getGuaranteedBonusDisplayName(),
						definition.getDropSourceName(), "Boss Drops", definition.getNotificationColor(), 1);
			} catch (RuntimeException ignored) {
			}
			try {
				message(killer, persistentBossSingleGuaranteedBonusMessage(definition));
			} catch (RuntimeException ignored) {
			}
		}
		if (result.isAwarded()) {
			String display = definition.getRewardDisplayName();
			try {
				IceeMenuNetwork.sendDropNotification(killer, display, definition.getDropSourceName(), "Boss Drops",
						definition.getNotificationColor(), 1);
			} catch (RuntimeException ignored) {
			}
			try {
				message(killer, persistentBossSingleAwardMessage(definition));
			} catch (RuntimeException ignored) {
			}
		}
	}

	public static EconomyLedger.PersistentBossRewardSnapshot cancelPersistentBossReward(
			@Nullable MinecraftServer server, @Nullable UUID encounterId, @Nullable String siteId,
			@Nullable UUID adminActorId) {
		// A null server ends up as STORAGE_FAILURE here as well, before the overworld lookup.
		EconomyLedger current = ensureLedger(server);
		if (current == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(current));
		// Without an overworld, the cancellation is stamped with game tick 0.
		ServerWorld overworld = server == null ? null : server.func_71218_a(World.field_234918_g_);
		return current.cancelPersistentBossReward(siteId, encounterId,
				adminActorId == null ? CONSOLE_ADMIN_ACTOR : adminActorId, System.currentTimeMillis(),
				overworld == null ? 0L : overworld.func_82737_E());
	}

	public static EconomyLedger.PersistentBossTerminalSnapshot cancelPersistentBossRewardTerminal(
			@Nullable MinecraftServer server, @Nullable UUID encounterId, @Nullable String siteId,
			@Nullable UUID adminActorId, long resolvedGameTick) {
		EconomyLedger current = ensureLedger(server);
		if (current == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(current));
		return current.cancelPersistentBossRewardTerminal(siteId, encounterId,
				adminActorId == null ? CONSOLE_ADMIN_ACTOR : adminActorId, System.currentTimeMillis(), resolvedGameTick);
	}

	/**
	 * This overload takes the resolved tick from overworld game time, or 0 when the overworld is
	 * unavailable.
	 */
	public static EconomyLedger.PersistentBossTerminalSnapshot cancelPersistentBossRewardTerminal(
			@Nullable MinecraftServer server,
			@Nullable UUID encounterId, @Nullable String siteId, @Nullable UUID adminActorId) {
		ServerWorld overworld = server == null ? null : server.func_71218_a(World.field_234918_g_);
		return cancelPersistentBossRewardTerminal(server, encounterId, siteId, adminActorId,
				overworld == null ? 0L : overworld.func_82737_E());
	}

	@Nullable
	public static EconomyLedger.PersistentBossRewardSnapshot getPersistentBossReward(
			@Nullable MinecraftServer server, @Nullable UUID encounterId, @Nullable String siteId) {
		EconomyLedger current = ensureLedger(server);
		if (current == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(current));
		return current.getPersistentBossReward(siteId, encounterId);
	}

	@Nullable
	public static EconomyLedger.PersistentBossTerminalSnapshot getPersistentBossRewardTerminal(
			@Nullable MinecraftServer server, @Nullable UUID encounterId, @Nullable String siteId) {
		EconomyLedger current = ensureLedger(server);
		if (current == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(current));
		return current.getPersistentBossRewardTerminal(siteId, encounterId);
	}

	@Nullable
	public static EconomyLedger.PersistentBossRewardSnapshot getLatestPersistentBossReward(
			@Nullable MinecraftServer server, @Nullable String siteId) {
		EconomyLedger current = ensureLedger(server);
		if (current == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(current));
		return current.getLatestPersistentBossReward(siteId);
	}

	@Nullable
	public static EconomyLedger.PersistentBossTerminalSnapshot getLatestPersistentBossRewardTerminal(
			@Nullable MinecraftServer server, @Nullable String siteId) {
		EconomyLedger current = ensureLedger(server);
		if (current == null)
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(current));
		return current.getLatestPersistentBossRewardTerminal(siteId);
	}

	public static EconomyLedger.EnhancedClanWorldBossRewardSnapshot resolveEnhancedClanWorldBossReward(
			@Nullable ServerPlayerEntity killer, @Nullable UUID encounterId) {
		// The enhanced clan world boss is the persistent boss reward under the fixed site id
		// "enhanced_clan_world".
		return new EconomyLedger.EnhancedClanWorldBossRewardSnapshot(
				resolvePersistentBossReward(killer, encounterId, "enhanced_clan_world"));
	}

	public static EconomyLedger.EnhancedClanWorldBossRewardSnapshot cancelEnhancedClanWorldBossReward(
			@Nullable MinecraftServer server, @Nullable UUID encounterId, @Nullable UUID adminActorId) {
		return new EconomyLedger.EnhancedClanWorldBossRewardSnapshot(cancelPersistentBossReward(server, encounterId,
				"enhanced_clan_world", adminActorId));
	}

	@Nullable
	public static EconomyLedger.EnhancedClanWorldBossRewardSnapshot getEnhancedClanWorldBossReward(
			@Nullable MinecraftServer server, @Nullable UUID encounterId) {
		EconomyLedger.PersistentBossRewardSnapshot snapshot = getPersistentBossReward(server, encounterId,
				"enhanced_clan_world");
		return snapshot == null ? null : new EconomyLedger.EnhancedClanWorldBossRewardSnapshot(snapshot);
	}

	/**
	 * Sets the market delivery marker for a receipt that is still pending for this player.
	 */
	public static boolean markMarketDeliveryApplied(@Nullable ServerPlayerEntity player, @Nullable String receiptKey) {
		EconomyLedger current = ledger(player, true);
		// A read-only or unavailable ledger never sets a marker. The method returns false instead.
		if (current == null || current.isReadOnly() || player == null)
			return false;
		try {
			EconomyLedger.ReceiptSnapshot receipt = current.getReceipt(receiptKey);
			if (!isPendingMarketReceipt(player, receipt))
				return false;
			setDeliveryMarker(player, "market_items", receipt.getReceiptKey());
			return true;
		} catch (RuntimeException exception) {
			return false;
		}
	}

	public static boolean isMarketDeliveryMarked(@Nullable ServerPlayerEntity player, @Nullable String receiptKey) {
		if (player == null || receiptKey == null)
			return false;
		// A marker counts as present only when its stored session text is non-empty.
		return !deliveryMarkerSession(player, "market_items", receiptKey).isEmpty();
	}

	public static void reconcileMarketDeliveries(@Nullable ServerPlayerEntity player,
			@Nullable MarketDeliveryHandler handler, boolean loginBoundary) {
		reconcileMarketDeliveries(player, null, handler, loginBoundary);
	}

	/**
	 * Reconciles the player's market receipts against their delivery markers, using the given
	 * handler for receipts that still need delivery.
	 */
	public static void reconcileMarketDeliveries(@Nullable ServerPlayerEntity player,
			@Nullable String marketSource, @Nullable MarketDeliveryHandler handler, boolean loginBoundary) {
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly() || player == null)
			return;
		reconcileMarketDeliveries(player, current, marketSource, handler, loginBoundary);
	}

	/**
	 * Copies the persisted delivery markers from the original player entity to its clone, then
	 * removes retired tailed-beast markers from the clone.
	 */
	public static void copyDeliveryMarkers(@Nullable ServerPlayerEntity original,
			@Nullable ServerPlayerEntity clone) {
		if (original == null || clone == null)
			return;
		CompoundNBT source = original.getPersistentData();
		// Markers are copied only if the original holds them. A clone without them keeps whatever
		// it already has.
		if (source.func_150297_b("iceeramen_economy_delivery_markers", 10)) {
			CompoundNBT markers = source.func_74775_l("iceeramen_economy_delivery_markers").func_74737_b();
			clone.getPersistentData().func_218657_a("iceeramen_economy_delivery_markers", markers);
		}
		// Resolving the ledger for the clone's server can rebind the shared ledger if that server
		// differs from the bound one.
		EconomyLedger current = ensureLedger(clone.func_184102_h());
		if (current != null)
			removeRetiredTailedBeastDeliveryMarkers(clone, current);
	}

	/**
	 * With migrate set, an account whose CC has not been migrated gets the legacy value moved into
	 * the ledger. Read-only ledgers skip this step.
	 */
	private static EconomyLedger ledger(ServerPlayerEntity player, boolean migrate) {
		if (player == null || player.func_184102_h() == null)
			return null;
		EconomyLedger current = ensureLedger(player.func_184102_h());
		if (current == null || !migrate || current.isReadOnly())
			return current;
		EconomyLedger.AccountSnapshot account = current.getAccountSnapshot(player.func_110124_au());
		if (!account.isCcMigrated()) {
			// Negative legacy balances are clamped, so a stored -5 migrates as 0.
			long legacyCc = Math.max(0, ShinobiCurrencyService.getData(player).func_74762_e("cc"));
			try {
				current.migrateCc(player.func_110124_au(), legacyCc);
			} catch (EconomyLedger.EconomyException exception) {
				// A failed migration is recorded in openFailure, but the ledger is still returned
				// and callers carry on.
				openFailure = safeText(exception.getMessage(), 512, "CC migration failed.");
			}
		}
		return current;
	}

	public static CcSpendingReport getCcSpendingReport(@Nullable MinecraftServer server, @Nullable UUID playerId) {
		EconomyLedger current = ensureLedger(server);
		// Unlike the read-only getters, the spending report is refused on a read-only ledger.
		if (current == null || current.isReadOnly())
			throw new EconomyLedger.EconomyException(EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(current));
		return current.getCcSpendingReport(playerId);
	}

	private static EconomyLedger ensureLedger(MinecraftServer server) {
		if (server == null)
			return null;
		if (ledger != null && boundServer == server)
			return ledger;
		// Only one ledger is kept, bound to one server instance. A different server closes the old
		// ledger first, and any close failure is ignored so the new one can still open.
		if (ledger != null && boundServer != server) {
			try {
				ledger.close();
			} catch (IOException ignored) {
			}
			ledger = null;
		}
		// The roster and mission cursor are reset only when the server actually changes, not on
		// every reopen attempt.
		if (boundServer != server) {
			resetOnlineRoster();
			resetMissionRyoCursor();
		}
		// boundServer is updated even when open fails. A later call with the same server finds
		// ledger null and retries the open, but it does not reset the roster or cursor again.
		boundServer = server;
		try {
			ledger = EconomyLedger.open(server.func_240776_a_(FolderName.field_237253_i_));
			openFailure = "";
		} catch (IOException | RuntimeException exception) {
			ledger = null;
			// openFailure is cleared only by a successful open. The text is capped by safeText at
			// 400 characters, with the exception class name as the fallback argument.
			openFailure = "Economy storage could not open safely: "
					+ safeText(exception.getMessage(), 400, exception.getClass().getSimpleName());
		}
		return ledger;
	}

	/**
	 * Sync is best-effort: both a missing server and a send failure are silently ignored.
	 */
	private static void syncPlayer(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null)
			return;
		try {
			IceeMenuNetwork.sendBossDropState(player, createSnapshot(player));
		} catch (RuntimeException ignored) {
		}
	}

	private static void scheduleFacilityUpgradeEconomySnapshots(ServerPlayerEntity player, String reason) {
		if (player == null || player.func_184102_h() == null)
			return;
		syncPlayer(player);
		try {
			IceeMenuSnapshotScheduler.request(player, false, reason);
		} catch (RuntimeException ignored) {
		}
	}

	private static void scheduleMarketEconomySnapshots(ServerPlayerEntity player, String reason) {
		if (player == null || player.func_184102_h() == null)
			return;
		syncPlayer(player);
		try {
			IceeMenuSnapshotScheduler.request(player, false, reason);
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * This uses the bound server, so it does nothing before any ledger has been bound. A failure
	 * from the scheduler request is not caught here and propagates to the caller.
	 */
	private static void syncOnline(UUID playerId) {
		if (playerId == null || boundServer == null)
			return;
		ServerPlayerEntity player = boundServer.func_184103_al().func_177451_a(playerId);
		if (player != null) {
			syncPlayer(player);
			IceeMenuSnapshotScheduler.request(player, false, "boss drops peer update");
		}
	}

	private static void messageOnline(UUID playerId, String text) {
		if (playerId == null || boundServer == null)
			return;
		ServerPlayerEntity player = boundServer.func_184103_al().func_177451_a(playerId);
		if (player != null)
			message(player, text);
	}

}
