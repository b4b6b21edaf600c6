package net.mcreator.iceeramen.systems.pasture;

import java.io.File;
import java.io.IOException;

import net.mcreator.iceeramen.config.FacilityDefenseConfig;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseBossCatalog;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseState;
import net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.world.server.ServerWorld;

public final class PastureService {
	/**
	 * Only success reports mutated state. No-op and rejected outcomes always carry an accepted
	 * amount of zero.
	 */
	private static final class ActionOutcome {
		private final PastureNetwork.ActionResultStatus status;

		private final long acceptedAmount;

		private final String message;

		private final boolean mutated;

		private ActionOutcome(PastureNetwork.ActionResultStatus status, long acceptedAmount, String message,
				boolean mutated) {
			this.status = status;
			this.acceptedAmount = acceptedAmount;
			this.message = message;
			this.mutated = mutated;
		}

		private static ActionOutcome success(long acceptedAmount, String message) {
			return new ActionOutcome(PastureNetwork.ActionResultStatus.SUCCESS, acceptedAmount, message, true);
		}

		private static ActionOutcome noOp(String message) {
			return new ActionOutcome(PastureNetwork.ActionResultStatus.NO_OP, 0L, message, false);
		}

		private static ActionOutcome rejected(String message) {
			return new ActionOutcome(PastureNetwork.ActionResultStatus.REJECTED, 0L, message, false);
		}
	}

	private static ActionOutcome performUpgrade(ServerPlayerEntity player, PastureTileEntity tile,
			PastureDomainState source) {
		if (!source.getTier().hasNextTier())
			return ActionOutcome.noOp("The pasture is already Tier IV.");
		ServerWorld world = (ServerWorld) player.field_70170_p;
		try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics
				.begin("facility.pasture.upgrade_transaction", 1L, world)) {
			PastureWorldData data = PastureWorldData.get(world);
			String receiptKey = PastureWorldData.upgradeReceiptKey(source.getPastureId(), source.getTierEpoch());
			// Only one unsettled paid purchase may be open per pasture. A receipt with any other
			// key blocks this one.
			if (hasOtherUnsettledPurchase(data, source.getPastureId(), receiptKey))
				return ActionOutcome.rejected("Another paid pasture transaction must finish first.");
			int cost = PastureBalance.requireUpgradeCost(source.getTier()).getWheat();
			CompoundNBT receipt = data.receipt(receiptKey);
			// The replacement is rebuilt from the current source on every call. When a receipt
			// already exists, its recorded target tier and epoch must agree with the source for
			// the match check to pass.
			PastureDomainState replacement = source.copy();
			replacement.upgradeToNextTier();
			if (receipt == null) {
				// Wheat is checked before any receipt is written, so a player who cannot pay
				// leaves no prepared receipt behind.
				if (countItem(player, Items.field_151015_O) < cost)
					return ActionOutcome.noOp("You need " + cost + " wheat for this upgrade.");
				receipt = PastureReceiptValidator.stamp(new CompoundNBT(), "upgrade");
				receipt.func_186854_a("Pasture", source.getPastureId());
				receipt.func_186854_a("Player", player.func_110124_au());
				receipt.func_74772_a("SourceEpoch", source.getTierEpoch());
				receipt.func_74768_a("SourceTier", source.getTier().getLevel());
				receipt.func_74768_a("TargetTier", replacement.getTier().getLevel());
				receipt.func_74772_a("TargetEpoch", replacement.getTierEpoch());
				receipt.func_74768_a("WheatCost", cost);
				receipt.func_74778_a("Status", "prepared");
				try {
					receipt.func_74773_a("ResultState", PastureStateCodec.encode(replacement));
				} catch (IOException error) {
					return ActionOutcome.rejected("The pasture upgrade could not be prepared.");
				}
				data.putReceipt(receiptKey, receipt);
				if (!persistAndVerifyPastureData(world, data, "upgrade_prepared"))
					return ActionOutcome.rejected("The pasture upgrade intent could not be made durable.");
			} else if (!upgradeReceiptMatches(receipt, source, player.func_110124_au(), cost)) {
				return ActionOutcome.rejected("The pasture upgrade receipt is inconsistent and was rejected.");
			}
			CompoundNBT persistent = player.getPersistentData();
			CompoundNBT debits = persistent.func_74775_l("IceeRamenPastureUpgradeDebits");
			String status = receipt.func_74779_i("Status");
			boolean debited = debits.func_74767_n(receiptKey);
			// A debit happens only while the receipt is still prepared and this player's marker is
			// absent. The marker is what stops a retry from charging twice when the pasture data
			// could not be saved after payment.
			if ("prepared".equals(status) && !debited) {
				// Wheat is checked again because a resumed receipt may have been prepared in an
				// earlier call, and the player's inventory may have changed since.
				if (countItem(player, Items.field_151015_O) < cost)
					return ActionOutcome.noOp("You need " + cost + " wheat for this upgrade.");
				if (!removeItem(player, Items.field_151015_O, cost))
					return ActionOutcome
							.rejected("The wheat upgrade payment could not be committed.");
				debits.func_74757_a(receiptKey, true);
				persistent.func_218657_a("IceeRamenPastureUpgradeDebits", debits);
				if (!persistAndVerifyPlayerRoot(player, "IceeRamenPastureUpgradeDebits", debits,
						"upgrade_debit_marker")) {
					// The wheat is already removed and the marker is set in memory, so nothing is
					// refunded here. A retry reads the marker as debited and continues without
					// charging again.
					return ActionOutcome
							.rejected("The wheat payment is secured; recovery is waiting for durable verification.");
				}
				debited = true;
			}
			// This also covers a retry where an earlier debit landed but the "debited" status
			// never reached disk.
			if ("prepared".equals(status) && debited) {
				receipt.func_74778_a("Status", "debited");
				data.putReceipt(receiptKey, receipt);
				if (!persistAndVerifyPastureData(world, data, "upgrade_debited"))
					return ActionOutcome.rejected("The paid pasture upgrade is waiting for durable reconciliation.");
				status = "debited";
			}
			// An applied receipt settles nothing new. If the pasture already sits at the target
			// epoch, the call is a no-op. Any other epoch means the receipt belongs to a different
			// tier generation.
			if ("applied".equals(status)) {
				return source.getTierEpoch() == receipt.func_74763_f("TargetEpoch")
						? ActionOutcome.noOp("This pasture upgrade was already applied.")
						: ActionOutcome
								.rejected(
										"The pasture upgrade was already settled for another tier generation.");
			}
			// The domain state is only committed from "debited", so a paid receipt is the one path
			// into the upgraded tier.
			if (!"debited".equals(status) || !tile.commitDomainState(source, replacement))
				return ActionOutcome.rejected("The pasture upgrade could not be committed.");
			persistIndexSnapshot(world, tile);
			if (!persistAndVerifyPastureData(world, data, "upgrade_domain_applied"))
				return ActionOutcome.rejected("The pasture upgrade was applied and is waiting for durable reconciliation.");
			receipt.func_74778_a("Status", "applied");
			data.putReceipt(receiptKey, receipt);
			if (!persistAndVerifyPastureData(world, data, "upgrade_terminal"))
				return ActionOutcome.rejected("The pasture upgrade is waiting for terminal persistence.");
			// The debit marker is retired only after the terminal status is durable. A failure to
			// save the retired marker does not change the success result.
			debits.func_82580_o(receiptKey);
			persistent.func_218657_a("IceeRamenPastureUpgradeDebits", debits);
			persistAndVerifyPlayerRoot(player, "IceeRamenPastureUpgradeDebits", debits,
					"upgrade_debit_marker_retired");
			return ActionOutcome.success(cost,
					"Pasture upgraded to Tier " + replacement.getTier().getDisplayNumber() + ".");
		}
	}

	// Saves the pasture world data, forces the file to disk and verifies that the
	// landed snapshot matches the in-memory state. On any failure the data is
	// marked dirty again and false is returned.
	private static boolean persistAndVerifyPastureData(ServerWorld world, PastureWorldData data, String stage) {
		// Quarantined data, or a missing server or stage label, is never written.
		if (world == null || world.func_73046_m() == null || data == null || data.isQuarantined() || stage == null
				|| stage.isEmpty()) {
			return false;
		}
		// The expected snapshot is taken before saving, so the disk copy is compared with exactly
		// what was meant to land.
		CompoundNBT expected = data.func_189551_b(new CompoundNBT());
		try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics
				.beginCritical("facility.pasture.targeted_world_data_save_verify", 1L, stage)) {
			// The data is marked dirty first so the targeted save actually writes it.
			data.func_76185_a();
			try (IceeServerDiagnostics.Scope saveScope = IceeServerDiagnostics
					.begin("facility.pasture.targeted_world_data_save", 1L, stage)) {
				ServerTargetedPersistence.saveWorldData(world.func_73046_m(), data);
			}
			File destination = ServerTargetedPersistence.worldDataFile(world.func_73046_m(), "iceeramen_pastures");
			if (!destination.isFile()) {
				data.func_76185_a();
				return false;
			}
			// File length is only read when diagnostics are enabled. Otherwise the scope records
			// zero bytes.
			long bytes = IceeServerDiagnostics.isEnabled() ? destination.length() : 0L;
			try (IceeServerDiagnostics.Scope forceScope = IceeServerDiagnostics
					.begin("facility.pasture.targeted_world_data_force", bytes, stage)) {
				if (!ServerTargetedPersistence.forceFile(destination)) {
					data.func_76185_a();
					return false;
				}
			}
			long verifyBytes = IceeServerDiagnostics.isEnabled() ? destination.length() : 0L;
			try (IceeServerDiagnostics.Scope verifyScope = IceeServerDiagnostics
					.begin("facility.pasture.targeted_world_data_verify", verifyBytes, stage)) {
				CompoundNBT disk = CompressedStreamTools.func_244263_a(destination);
				// The saved file may wrap the payload in a "data" compound (tag type 10). Either
				// layout is compared.
				CompoundNBT actual = disk.func_150297_b("data", 10) ? disk.func_74775_l("data") : disk;
				boolean matches = expected.equals(actual);
				if (!matches)
					data.func_76185_a();
				return matches;
			}
		} catch (Exception error) {
			data.func_76185_a();
			return false;
		}
	}

	private static ActionOutcome performGuardUpgrade(ServerPlayerEntity player, PastureTileEntity tile,
			PastureDomainState source) {
		FacilityDefenseState defense = source.getDefenseState();
		int maximumGuardTier = FacilityDefenseConfig.maxGuardTier();
		ServerWorld world = (ServerWorld) player.field_70170_p;
		PastureWorldData data = PastureWorldData.get(world);
		String receiptKey = PastureWorldData.guardUpgradeReceiptKey(source.getPastureId(), defense.getGuardEpoch());
		if (hasOtherUnsettledPurchase(data, source.getPastureId(), receiptKey))
			return ActionOutcome.rejected("Another paid pasture transaction must finish first.");
		CompoundNBT receipt = data.receipt(receiptKey);
		// A cancelled receipt is treated as absent, so a fresh purchase can be prepared under the
		// same key.
		if (isCancelledDefensePurchaseReceipt(receiptKey, receipt))
			receipt = null;
		int cost;
		if (receipt == null) {
			// The enabled, tier and cost checks apply only to new purchases. A receipt that
			// already exists is carried through even if the config has changed since.
			if (!FacilityDefenseConfig.enabled())
				return ActionOutcome.rejected("Facility NPC defenses are retired.");
			if (defense.getGuardTier() >= maximumGuardTier)
				return ActionOutcome.noOp("The pasture guard defense is already at its maximum tier.");
			cost = FacilityDefenseConfig.pastureGuardUpgradeWheatCost(defense.getGuardTier());
			if (countItem(player, Items.field_151015_O) < cost)
				return ActionOutcome.noOp("You need " + cost + " wheat for this guard upgrade.");
			PastureDomainState replacement = source.copy();
			replacement.getDefenseState().upgradeGuardTier(maximumGuardTier);
			replacement.markDefenseStateChanged();
			receipt = PastureReceiptValidator.stamp(new CompoundNBT(), "guard_upgrade");
			receipt.func_186854_a("Pasture", source.getPastureId());
			receipt.func_186854_a("Player", player.func_110124_au());
			receipt.func_74772_a("SourceGuardEpoch", defense.getGuardEpoch());
			receipt.func_74768_a("SourceGuardTier", defense.getGuardTier());
			receipt.func_74772_a("TargetGuardEpoch", replacement.getDefenseState().getGuardEpoch());
			receipt.func_74768_a("TargetGuardTier", replacement.getDefenseState().getGuardTier());
			receipt.func_74768_a("WheatCost", cost);
			receipt.func_74778_a("Status", "prepared");
			try {
				receipt.func_74773_a("ResultState", PastureStateCodec.encode(replacement));
				PastureReceiptValidator.requireValid(receiptKey, receipt);
			} catch (IOException | RuntimeException error) {
				return ActionOutcome
						.rejected("The pasture guard upgrade could not be prepared.");
			}
			data.putReceipt(receiptKey, receipt);
			if (!persistAndVerifyPastureData(world, data, "guard_upgrade_prepared"))
				return ActionOutcome
						.rejected("The pasture guard-upgrade intent could not be made durable.");
		} else if (!guardUpgradeReceiptMatches(receipt, source, player.func_110124_au())) {
			return ActionOutcome.rejected("The pasture guard-upgrade receipt is inconsistent and was rejected.");
		} else {
			// On resume the recorded cost is used, not the current config value, so the player
			// pays what was prepared.
			cost = receipt.func_74762_e("WheatCost");
		}
		return commitDefensePurchase(player, tile, source, data, receiptKey, receipt, cost,
				"IceeRamenPastureGuardUpgradeDebits", "guard upgrade",
				"Pasture guards upgraded to Tier " + receipt.func_74762_e("TargetGuardTier") + ".");
	}

	private static ActionOutcome performBossHire(ServerPlayerEntity player, PastureTileEntity tile,
			PastureDomainState source, String selectedBossId) {
		FacilityDefenseState defense = source.getDefenseState();
		// A null selection never matches here and is left for the catalog lookup to reject.
		if (selectedBossId != null && selectedBossId.equals(defense.getBossContractId()))
			return ActionOutcome.noOp("That boss already holds this pasture contract.");
		ServerWorld world = (ServerWorld) player.field_70170_p;
		long now = world.func_82737_E();
		PastureWorldData data = PastureWorldData.get(world);
		String receiptKey = PastureWorldData.bossContractReceiptKey(source.getPastureId(),
				defense.getBossContractEpoch());
		if (hasOtherUnsettledPurchase(data, source.getPastureId(), receiptKey))
			return ActionOutcome.rejected("Another paid pasture transaction must finish first.");
		CompoundNBT receipt = data.receipt(receiptKey);
		if (isCancelledDefensePurchaseReceipt(receiptKey, receipt))
			receipt = null;
		String bossId;
		int cost;
		if (receipt == null) {
			if (!FacilityDefenseConfig.enabled())
				return ActionOutcome.rejected("Facility NPC defenses are retired.");
			int configuredMaximumGuardTier = FacilityDefenseConfig.maxGuardTier();
			// A boss can only be hired once guards are at the configured maximum tier.
			if (defense.getGuardTier() < configuredMaximumGuardTier)
				return ActionOutcome.rejected("The maximum guard tier is required before hiring a boss.");
			// If the stored guard tier is above the current config limit, the higher value is
			// passed on so hiring cannot lower it.
			int maximumGuardTier = Math.max(configuredMaximumGuardTier, defense.getGuardTier());
			if (!defense.isBossReplacementAvailableAt(now))
				return ActionOutcome.rejected("The pasture boss replacement cooldown is still active.");
			FacilityDefenseBossCatalog.Definition boss;
			try {
				boss = FacilityDefenseBossCatalog.require(selectedBossId);
			} catch (IllegalArgumentException error) {
				return ActionOutcome.rejected("That pasture-defense boss contract is unavailable.");
			}
			bossId = boss.getId();
			cost = pastureBossWheatCost(boss);
			if (countItem(player, Items.field_151015_O) < cost)
				return ActionOutcome.noOp("You need " + cost + " wheat for this boss contract.");
			PastureDomainState replacement = source.copy();
			// The hire call returning false is reported as the boss already holding the contract.
			if (!replacement.getDefenseState().hireBoss(bossId, now,
					FacilityDefenseConfig.bossReplacementCooldownTicks(), maximumGuardTier))
				return ActionOutcome.noOp("That boss already holds this pasture contract.");
			replacement.markDefenseStateChanged();
			receipt = PastureReceiptValidator.stamp(new CompoundNBT(), "boss_contract");
			receipt.func_186854_a("Pasture", source.getPastureId());
			receipt.func_186854_a("Player", player.func_110124_au());
			receipt.func_74772_a("SourceBossEpoch", defense.getBossContractEpoch());
			// When no boss holds the contract, an empty string is recorded in its place.
			receipt.func_74778_a("SourceBossId",
					defense.getBossContractId() == null ? "" : defense.getBossContractId());
			receipt.func_74772_a("TargetBossEpoch", replacement.getDefenseState().getBossContractEpoch());
			receipt.func_74778_a("BossId", bossId);
			receipt.func_74772_a("PreparedAt", now);
			receipt.func_74772_a("ReplacementAvailableAt",
					replacement.getDefenseState().getBossReplacementAvailableAtGameTick());
			receipt.func_74768_a("WheatCost", cost);
			receipt.func_74778_a("Status", "prepared");
			try {
				receipt.func_74773_a("ResultState", PastureStateCodec.encode(replacement));
				PastureReceiptValidator.requireValid(receiptKey, receipt);
			} catch (IOException | RuntimeException error) {
				return ActionOutcome.rejected("The pasture boss contract could not be prepared.");
			}
			data.putReceipt(receiptKey, receipt);
			if (!persistAndVerifyPastureData(world, data, "boss_contract_prepared"))
				return ActionOutcome
						.rejected("The pasture boss-contract intent could not be made durable.");
		} else if (!bossContractReceiptMatches(receipt, source, player.func_110124_au(), selectedBossId)) {
			return ActionOutcome.rejected("The pasture boss-contract receipt is inconsistent and was rejected.");
		} else {
			cost = receipt.func_74762_e("WheatCost");
			bossId = receipt.func_74779_i("BossId");
		}
		// A recorded boss may no longer be in the catalog. In that case its id is shown instead of
		// a display name.
		FacilityDefenseBossCatalog.Definition recordedBoss = FacilityDefenseBossCatalog.find(bossId);
		String bossName = recordedBoss == null ? bossId : recordedBoss.getDisplayName();
		return commitDefensePurchase(player, tile, source, data, receiptKey, receipt, cost,
				"IceeRamenPastureBossContractDebits", "boss contract", bossName + " hired to defend this pasture.");
	}
}
