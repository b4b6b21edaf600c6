package net.mcreator.iceeramen.systems.economy;

import java.util.Locale;
import java.util.UUID;

import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotScheduler;
import net.mcreator.iceeramen.systems.progression.ShinobiCcShopService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

public final class BossDropEconomyService {
	private static EconomyLedger ledger;
	private static String openFailure = "";

	/**
	 * Until the account is marked CC-migrated, the ledger is not used and the legacy value is
	 * returned, floored at zero.
	 */
	public static int getCc(ServerPlayerEntity player, int legacyValue) {
		EconomyLedger current = ledger(player, true);
		if (current == null)
			return Math.max(0, legacyValue);
		EconomyLedger.AccountSnapshot account = current.getAccountSnapshot(player.func_110124_au());
		if (!account.isCcMigrated())
			return Math.max(0, legacyValue);
		// Ledger balances are long values and are clamped to Integer.MAX_VALUE here.
		return (int) Math.min(Integer.MAX_VALUE, account.getCc());
	}

	public static boolean isNormalShopEconomyAvailable(ServerPlayerEntity player) {
		if (player == null)
			return false;
		EconomyLedger current = ledger(player, true);
		// Normal shop purchases need a writable ledger and a migrated account.
		return current != null && !current.isReadOnly() && current.getAccountSnapshot(player.func_110124_au()).isCcMigrated();
	}

	public static boolean grantCc(ServerPlayerEntity player, int amount, String source) {
		if (player == null || amount <= 0)
			return false;
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly()) {
			message(player, economyUnavailable(current));
			return false;
		}
		// Each grant gets a random receipt, so calling again grants again.
		String receipt = "cc-grant:" + player.func_110124_au() + ":" + UUID.randomUUID();
		try {
			current.grantCc(player.func_110124_au(), amount, receipt, safeId(source), System.currentTimeMillis());
			syncPlayer(player);
			return true;
		} catch (EconomyLedger.EconomyException exception) {
			message(player, exception.getMessage());
			return false;
		}
	}

	public static boolean grantAdminEnhancedDnaCredits(ServerPlayerEntity player, long amount, String source) {
		if (player == null || amount <= 0L)
			return false;
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly()) {
			message(player, economyUnavailable(current));
			return false;
		}
		String receipt = "admin:enhanced_dna_credit:" + player.func_110124_au() + ":" + UUID.randomUUID();
		try {
			current.grantAdminEnhancedDnaCredits(player.func_110124_au(), amount, receipt, "command:" + safeId(source), System.currentTimeMillis());
			syncPlayer(player);
			IceeMenuSnapshotScheduler.request(player, false, "admin enhanced DNA credit grant");
			return true;
		} catch (RuntimeException exception) {
			message(player, economyMessage(exception));
			syncPlayer(player);
			IceeMenuSnapshotScheduler.request(player, false, "admin enhanced DNA credit grant failure");
			return false;
		}
	}

	@Deprecated
	public static boolean grantAdminEnhancedDnaRolls(ServerPlayerEntity player, int rolls, String source) {
		return grantAdminEnhancedDnaCredits(player, rolls, source);
	}

	public static boolean grantAdminClanRerollCredits(ServerPlayerEntity player, long credits, String source) {
		return player != null && credits > 0L && grantAdminAsset(player, VirtualAssetKey.enhancedClanRerollCredit(), credits, "enhanced_clan_reroll", source);
	}

	public static boolean grantAdminRinneganPathHistory(ServerPlayerEntity player, long quantity, String source) {
		return player != null && quantity > 0L && grantAdminAsset(player, VirtualAssetKey.rinneganPathHistory(), quantity, "rinnegan_path_history", source);
	}

	public static boolean grantAdminRyo(ServerPlayerEntity player, long amount, String source) {
		if (player == null || amount <= 0L)
			return false;
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly()) {
			message(player, economyUnavailable(current));
			return false;
		}
		String receipt = "admin:ryo:" + player.func_110124_au() + ":" + UUID.randomUUID();
		try {
			current.grantAdminRyo(player.func_110124_au(), amount, receipt, "command:" + safeId(source), System.currentTimeMillis());
			syncPlayer(player);
			IceeMenuSnapshotScheduler.request(player, false, "admin Ryo grant");
			return true;
		} catch (RuntimeException exception) {
			message(player, economyMessage(exception));
			syncPlayer(player);
			IceeMenuSnapshotScheduler.request(player, false, "admin Ryo grant failure");
			return false;
		}
	}

	public static boolean grantEngagementRewardRyo(ServerPlayerEntity player, long amount, String entitlementId, long authoritativeTimestampMillis) {
		if (player == null || amount <= 0L || authoritativeTimestampMillis <= 0L
				|| entitlementId == null || entitlementId.length() < 1 || entitlementId.length() > 190
				|| !entitlementId.startsWith("engagement:"))
			return false;
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly())
			return false;
		try {
			// The receipt key is built only from the entitlement, so granting the same entitlement
			// again presents the same key to the ledger. The id is capped at 190 characters, so
			// the key is at most 194.
			current.grantRyo(player.func_110124_au(), amount, entitlementId + ":ryo",
					"engagement_reward", authoritativeTimestampMillis);
			// Unlike the other grants, this path sends no player sync or menu refresh.
			return true;
		} catch (RuntimeException unavailable) {
			// The failure is kept in openFailure, replacing any earlier one, and the player gets
			// no message.
			openFailure = "Engagement Ryo grant could not reconcile: "
					+ safeText(unavailable.getMessage(), 400, unavailable.getClass().getSimpleName());
			return false;
		}
	}

	public static boolean grantChuninExamRyo(UUID examId, UUID playerId, String placement, long amount) {
		if (examId == null || playerId == null || placement == null
				|| !placement.matches("[a-z_]{1,32}") || amount <= 0L)
			return false;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null)
			return false;
		EconomyLedger current = ensureLedger(server);
		if (current == null || current.isReadOnly())
			return false;
		try {
			// The key has no placement in it, so each player has one prize receipt per exam
			// whatever the placement.
			current.grantRyo(playerId, amount, chuninExamRewardReceiptKey(examId, playerId),
					"chunin_exam:" + placement, System.currentTimeMillis());
			ServerPlayerEntity online = server.func_184103_al().func_177451_a(playerId);
			if (online != null) {
				syncPlayer(online);
				IceeMenuSnapshotScheduler.request(online, false, "Chunin Exams placement reward");
			}
			return true;
		} catch (RuntimeException unavailable) {
			openFailure = "Chunin Exams Ryo grant could not reconcile: "
				+ safeText(unavailable.getMessage(), 400, unavailable.getClass().getSimpleName());
			return false;
		}
	}

	public static boolean grantChronicleRyo(ServerPlayerEntity player, String rewardId, long amount) {
		if (player == null || rewardId == null || !rewardId.matches("[A-Za-z0-9_.:-]{1,96}")
				|| amount <= 0L)
			return false;
		MinecraftServer server = player.func_184102_h();
		if (server == null)
			return false;
		EconomyLedger current = ensureLedger(server);
		if (current == null || current.isReadOnly())
			return false;
		try {
			// The key is fixed per player and rewardId, so repeating a reward id presents the same
			// receipt.
			current.grantRyo(player.func_110124_au(), amount,
				"chronicle:" + player.func_110124_au() + ":" + rewardId + ":ryo",
				"chronicle", System.currentTimeMillis());
		syncPlayer(player);
		return true;
		} catch (RuntimeException unavailable) {
			openFailure = "Chronicle Ryo grant could not reconcile: "
				+ safeText(unavailable.getMessage(), 400, unavailable.getClass().getSimpleName());
			return false;
		}
	}

	public static boolean grantProgressionRyo(MinecraftServer server, UUID playerId,
			String source, String rewardId, long amount) {
		if (server == null || playerId == null || source == null
				|| !source.matches("[a-z_]{1,32}") || rewardId == null
				|| !rewardId.matches("[A-Za-z0-9_.:-]{1,96}") || amount <= 0L)
			return false;
		EconomyLedger current = ensureLedger(server);
		if (current == null || current.isReadOnly())
			return false;
		try {
			current.grantRyo(playerId, amount,
				progressionRyoReceiptKey(source, playerId, rewardId), source,
				System.currentTimeMillis());
		ServerPlayerEntity online = server.func_184103_al().func_177451_a(playerId);
		if (online != null)
			syncPlayer(online);
		return true;
		} catch (RuntimeException unavailable) {
			openFailure = "Progression Ryo grant could not reconcile: "
				+ safeText(unavailable.getMessage(), 400, unavailable.getClass().getSimpleName());
			return false;
		}
	}

	static String progressionRyoReceiptKey(String source, UUID playerId, String rewardId) {
		return source + ":" + playerId + ":" + rewardId + ":ryo";
	}

	/**
	 * This throws on missing ids, while the public grant methods return false for them.
	 */
	static String chuninExamRewardReceiptKey(UUID examId, UUID playerId) {
		if (examId == null || playerId == null)
			throw new IllegalArgumentException("Exam reward identity is required.");
		return "chunin_exam:" + examId + ":" + playerId + ":prize";
	}

	public static long mutateAdminBalance(MinecraftServer server, UUID playerId, String resource, long amount, boolean set, String source) {
		if (server == null || playerId == null)
			throw new IllegalArgumentException("Administrative economy mutation requires a server and player UUID.");
		EconomyLedger current = ensureLedger(server);
		// Unlike the grant methods, admin mutation throws instead of returning false.
		if (current == null || current.isReadOnly())
			throw new IllegalStateException(economyUnavailable(current));
		// Names are trimmed and lower-cased, so " Ryo " matches. A null name becomes empty and is
		// rejected below as unknown.
		String key = resource == null ? "" : resource.trim().toLowerCase(Locale.ROOT);
		EconomyLedger.AccountSnapshot before = current.getAccountSnapshot(playerId);
		long previous;
		if ("cc".equals(key))
			previous = before.getCc();
		else if ("ryo".equals(key))
			previous = before.getRyo();
		else if ("enhanced_dna".equals(key))
			previous = before.getAssetQuantity(VirtualAssetKey.enhancedDnaRollCredit());
		else if ("enhanced_clan_rerolls".equals(key))
			previous = before.getAssetQuantity(VirtualAssetKey.enhancedClanRerollCredit());
		else
			throw new IllegalArgumentException("Unknown ledger resource: " + resource + ".");
		long desired;
		if (set) {
			if (amount < 0L)
				throw new IllegalArgumentException("Set balances cannot be negative.");
			desired = amount;
		} else if (amount < 0L && previous < -amount) {
			desired = 0L;
		} else {
			try {
				desired = Math.addExact(previous, amount);
			} catch (ArithmeticException exception) {
				throw new IllegalArgumentException("Economy balance overflow.", exception);
			}
			// This catches a previous balance that was already negative.
			if (desired < 0L)
				desired = 0L;
		}
		long now = System.currentTimeMillis();
		String detail = "command:" + safeId(source);
		EconomyLedger.AccountSnapshot after;
		// The final else stands for enhanced_clan_rerolls only because unknown names were already
		// rejected. A new resource must be added to all three chains.
		if ("cc".equals(key))
			after = current.setAdminCc(playerId, desired, detail, now);
		else if ("ryo".equals(key))
			after = current.setAdminRyo(playerId, desired, detail, now);
		else if ("enhanced_dna".equals(key))
			after = current.setAdminAsset(playerId, VirtualAssetKey.enhancedDnaRollCredit(), desired, detail, now);
		else
			after = current.setAdminAsset(playerId, VirtualAssetKey.enhancedClanRerollCredit(), desired, detail, now);
		ServerPlayerEntity online = server.func_184103_al().func_177451_a(playerId);
		if (online != null)
			syncPlayer(online);
		if ("cc".equals(key))
			return after.getCc();
		if ("ryo".equals(key))
			return after.getRyo();
		return after.getAssetQuantity("enhanced_dna".equals(key) ? VirtualAssetKey.enhancedDnaRollCredit() : VirtualAssetKey.enhancedClanRerollCredit());
	}

	public static boolean consumeCc(ServerPlayerEntity player, int amount, String source) {
		if (player == null || amount <= 0)
			return false;
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly())
			return false;
		String receipt = "cc-consume:" + player.func_110124_au() + ":" + UUID.randomUUID();
		try {
			// The debit and its delivery completion are recorded together under one receipt. True
			// is returned only if both succeed, and failures send no message.
			current.debitCcForDelivery(player.func_110124_au(), receipt, "internal_" + safeId(source), 1L, amount,
					System.currentTimeMillis());
			current.completeDelivery(player.func_110124_au(), receipt, System.currentTimeMillis());
			return true;
		} catch (EconomyLedger.EconomyException ignored) {
			return false;
		}
	}

	private static boolean grantAdminAsset(ServerPlayerEntity player, VirtualAssetKey asset, long quantity, String receiptType, String source) {
		EconomyLedger current = ledger(player, true);
		if (current == null || current.isReadOnly()) {
			message(player, economyUnavailable(current));
			return false;
		}
		String receipt = "admin:" + safeId(receiptType) + ":" + player.func_110124_au() + ":" + UUID.randomUUID();
		try {
			current.grantAdminAsset(player.func_110124_au(), asset, quantity, receipt, "command:" + safeId(source),
					System.currentTimeMillis());
			syncPlayer(player);
IceeMenuSnapshotScheduler.request(player, false, "admin enhanced asset grant");
return true;
} catch (RuntimeException exception) {
message(player, economyMessage(exception));
syncPlayer(player);
IceeMenuSnapshotScheduler.request(player, false, "admin enhanced asset grant failure");
return false;
}
}

public static int getEnhancedDnaCount(ServerPlayerEntity player) {
EconomyLedger current = ledger(player, true);
if (current == null)
return 0;
VirtualAssetKey credit = VirtualAssetKey.enhancedDnaRollCredit();
EconomyLedger.AccountSnapshot account = current.getAccountSnapshot(player.func_110124_au());
// Reserved credits are counted with free ones, so credits held by a pending purchase still show.
// The sum is capped and then saturated to int.
return saturatedInt(cappedAdd(quantity(account.getAssets(), credit),
quantity(account.getReservedAssets(), credit)));
}

public static int getEnhancedClanCreditCount(ServerPlayerEntity player) {
EconomyLedger current = ledger(player, true);
if (current == null)
return 0;
VirtualAssetKey credit = VirtualAssetKey.enhancedClanRerollCredit();
EconomyLedger.AccountSnapshot account = current.getAccountSnapshot(player.func_110124_au());
return saturatedInt(cappedAdd(quantity(account.getAssets(), credit),
quantity(account.getReservedAssets(), credit)));
}

public static int getTailedBeastTokenCount(ServerPlayerEntity player) {
// Tailed Beast Tokens are retired; Tailed Beasts are assigned through server lore.
return 0;
}


public static boolean issueEnhancedPurchaseIntent(ServerPlayerEntity player, String productId, int amount, int cost) {
if (player == null)
return false;
try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin(
"economy.shop.enhanced_intent", 1L,
player.field_70170_p instanceof ServerWorld ? (ServerWorld) player.field_70170_p : null)) {
// The retired product is refused before the ledger is looked up.
if ("tailed_beast_token".equals(productId)) {
message(player, "Tailed Beast Tokens are retired. Tailed Beasts are assigned through server lore this season.");
return false;
}
EconomyLedger current = ledger(player, true);
if (current == null || current.isReadOnly()) {
message(player, economyUnavailable(current));
return false;
}
String enhancedProductId;
EnhancedEconomyCatalog.Bundle bundle;
try {
enhancedProductId = enhancedProductId(productId, amount);
bundle = EnhancedEconomyCatalog.getBundle(enhancedProductId);
} catch (IllegalArgumentException invalid) {
message(player, invalid.getMessage());
return false;
}
// The client-side cost must equal the catalog price exactly, so a stale Store view is refused
// before any intent is made.
if (bundle.getCcPrice() != cost) {
message(player, "Store price changed; refresh the Store.");
return false;
}
try {
// The sequence changes only when the ledger writes. The confirm prompt and refresh are sent only
// when a new intent was recorded, and an unchanged sequence still returns true.
long sequenceBefore = current.getSequence();
current.createEnhancedPurchaseIntent(player.func_110124_au(), enhancedProductId, System.currentTimeMillis());
if (current.getSequence() != sequenceBefore) {
message(player, "Review and confirm this Boss Drops purchase before the intent expires.");
IceeMenuSnapshotScheduler.requestImmediateRefresh(
	player, "enhanced purchase intent");
}
return true;
} catch (EconomyLedger.EconomyException exception) {
// An intent that is already pending fails quietly, with no message and no refresh.
if (exception.getCode() == EconomyLedger.ErrorCode.INTENT_PENDING)
return false;
message(player, exception.getMessage());
IceeMenuSnapshotScheduler.request(player, false, "enhanced purchase rejected");
return false;
}
}
}

public static boolean buyNormalProduct(ServerPlayerEntity player, String productId, int amount, int cost,
Runnable delivery, String label) {
if (player == null || delivery == null)
return false;
try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin(
"economy.shop.normal_purchase", Math.max(0, amount),
player.field_70170_p instanceof ServerWorld ? (ServerWorld) player.field_70170_p : null)) {
EconomyLedger current = ledger(player, true);
if (current == null || current.isReadOnly()) {
message(player, economyUnavailable(current));
return false;
}
// A random UUID makes every call of this overload a new debit, so retries are not deduplicated.
String receiptKey = "normal-shop:" + player.func_110124_au() + ":" + UUID.randomUUID();
try {
EconomyLedger.ReceiptSnapshot receipt = current.debitCcForDelivery(player.func_110124_au(), receiptKey,
productId, amount, cost, System.currentTimeMillis());
// The player-side marker stops a repeat delivery for the same receipt. It is set only after
// delivery.run returns, so a throwing delivery leaves no marker.
if (markDeliveryAbsent(player, "normal", receipt.getReceiptKey())) {
delivery.run();
setDeliveryMarker(player, "normal", receipt.getReceiptKey());
}
message(player, "Purchased " + amount + " " + label + " for " + cost + " CC.");
syncPlayer(player);
IceeMenuSnapshotScheduler.request(player, false, "normal shop ledger purchase");
return true;
} catch (RuntimeException exception) {
message(player, economyMessage(exception));
syncPlayer(player);
return false;
}
}
}

public static NormalPurchaseResult buyNormalProduct(ServerPlayerEntity player, String productId,
int amount, int cost, UUID requestId, String logicalItem) {
if (player == null || requestId == null || amount <= 0 || cost <= 0 || productId == null || productId.trim().isEmpty())
return NormalPurchaseResult.failure(null, EconomyLedger.ErrorCode.INVALID_REQUEST,
"Normal CC purchase request is invalid.");
// Direct-action products must match an approved bundle for both amount and cost.
if (ShinobiCcShopService.isDirectActionProduct(productId)
&& !ShinobiCcShopService.isApprovedBundle(productId, amount, cost))
return NormalPurchaseResult.failure(null, EconomyLedger.ErrorCode.INVALID_REQUEST,
"Direct Store action price or quantity is invalid.");
try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin(
"economy.shop.normal_purchase", Math.max(0, amount),
player.field_70170_p instanceof ServerWorld ? (ServerWorld) player.field_70170_p : null)) {
EconomyLedger current = ledger(player, true);
if (current == null || current.isReadOnly())
return NormalPurchaseResult.failure(null, EconomyLedger.ErrorCode.READ_ONLY, economyUnavailable(current));
// The key depends only on the player and requestId, so a retried request reaches the ledger with
// the same receipt key instead of starting a second debit. The format must stay equal to
// normalShopRequestReceiptKey.
String receiptKey = normalShopRequestReceiptKey(player.func_110124_au(), requestId);
EconomyLedger.ReceiptSnapshot prior = current.getReceipt(receiptKey);
try {
EconomyLedger.ReceiptSnapshot receipt = current.debitCcForDelivery(player.func_110124_au(),
receiptKey, productId, amount, cost, System.currentTimeMillis());
// A marker already on the player means this receipt was delivered before. Treat it as delivered
// and never run delivery twice.
boolean delivered = !markDeliveryAbsent(player, "normal", receipt.getReceiptKey());
if (!delivered) {
delivered = ShinobiCcShopService.deliverLedgerProduct(player,
receipt.getDetail(), saturatedInt(receipt.getAmount()), receipt.getReceiptKey());
if (delivered)
setDeliveryMarker(player, "normal", receipt.getReceiptKey());
}
syncPlayer(player);
IceeMenuSnapshotScheduler.request(player, false,
"stable normal shop ledger purchase");
// The debit stays recorded. The failure carries the receipt so the pending delivery can be
// recovered later.
if (!delivered)
return NormalPurchaseResult.failure(receipt, null,
"Purchase debit is pending recoverable credit delivery.");
// A receipt that existed before this call is reported to the caller as a replay.
return NormalPurchaseResult.success(receipt, prior != null, true);
} catch (EconomyLedger.EconomyException exception) {
syncPlayer(player);
return NormalPurchaseResult.failure(null, exception.getCode(), exception.getMessage());
} catch (RuntimeException exception) {
syncPlayer(player);
EconomyLedger.ReceiptSnapshot receipt = current.getReceipt(receiptKey);
return NormalPurchaseResult.failure(receipt, null, economyMessage(exception));
}
}
}

public static String normalShopRequestReceiptKey(UUID playerId, UUID requestId) {
if (playerId == null || requestId == null)
throw new IllegalArgumentException("Normal shop receipt requires player and request UUIDs.");
return "normal-shop:" + playerId + ":" + requestId;
}
}
