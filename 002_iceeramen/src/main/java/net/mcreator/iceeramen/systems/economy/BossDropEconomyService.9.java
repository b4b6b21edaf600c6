package net.mcreator.iceeramen.systems.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;

public final class BossDropEconomyService {
    private static final Map<UUID, ActionRate> ACTION_RATES = new HashMap<>();
    private static final Map<UUID, ActionRate> CLAIM_RATES = new HashMap<>();
    private static final Map<UUID, UUID> CONNECTION_SESSIONS = new HashMap<>();
    private static String openFailure = "";

    private static VirtualAssetKey deliveryAsset(EconomyLedger.ReceiptSnapshot receipt) {
        if (receipt == null || receipt.getAsset() == null) {
            throw new IllegalStateException("Asset application receipt is missing its source asset.");
        }
        if (receipt.getAsset().getKind() == VirtualAssetKey.Kind.TAILED_BEAST_TOKEN) {
            throw new IllegalStateException(
                    "Tailed Beast Tokens are retired. Tailed Beasts are assigned through server lore this season.");
        }
        return receipt.getAsset();
    }

    private static void sendAssetApplicationVisualBestEffort(ServerPlayerEntity player,
            EconomyLedger.ReceiptSnapshot receipt) {
        if (receipt == null || receipt.getAsset() == null
                || receipt.getAsset().getKind() != VirtualAssetKey.Kind.ENHANCED_DNA) {
            return;
        }
        try {
            IceeMenuNetwork.sendRollReveal(player,
                    BossDropAssetPresentation.createEnhancedDnaInjectionReveal(
                            receipt.getAsset(),
                            receipt.isSuccessful(),
                            receipt.getTransactionId()));
        } catch (RuntimeException presentationFailure) {
            // The reveal is presentation only; a failure here does not affect the receipt.
        }
    }

    private static boolean markDeliveryAbsent(ServerPlayerEntity player, String category, String receipt) {
        return deliveryMarkerSession(player, category, receipt).isEmpty();
    }

    private static String deliveryMarkerSession(ServerPlayerEntity player, String category, String receipt) {
        CompoundNBT root = player.getPersistentData();
        if (!root.func_150297_b("iceeramen_economy_delivery_markers", 10)) {
            return "";
        }
        CompoundNBT markers = root.func_74775_l("iceeramen_economy_delivery_markers");
        if (!markers.func_150297_b(category, 10)) {
            return "";
        }
        CompoundNBT values = markers.func_74775_l(category);
        if (!values.func_150297_b(receipt, 8)) {
            return "";
        }
        return values.func_74779_i(receipt);
    }

    private static String currentConnectionSession(ServerPlayerEntity player) {
        UUID session = CONNECTION_SESSIONS.get(player.func_110124_au());
        if (session == null) {
            session = UUID.randomUUID();
            CONNECTION_SESSIONS.put(player.func_110124_au(), session);
        }
        return session.toString();
    }

    static void endConnectionSession(ServerPlayerEntity player) {
        if (player != null) {
            CONNECTION_SESSIONS.remove(player.func_110124_au());
        }
    }

    static boolean isUnlockDeliveryMarked(ServerPlayerEntity player, String receiptKey) {
        return player != null && receiptKey != null
                && !deliveryMarkerSession(player, "unlocks", receiptKey).isEmpty();
    }

    private static void setDeliveryMarker(ServerPlayerEntity player, String category, String receipt) {
        CompoundNBT persistent = player.getPersistentData();
        CompoundNBT markers = persistent.func_150297_b("iceeramen_economy_delivery_markers", 10)
                ? persistent.func_74775_l("iceeramen_economy_delivery_markers") : new CompoundNBT();
        CompoundNBT values = markers.func_150297_b(category, 10) ? markers.func_74775_l(category) : new CompoundNBT();
        values.func_74778_a(receipt, currentConnectionSession(player));
        markers.func_218657_a(category, values);
        persistent.func_218657_a("iceeramen_economy_delivery_markers", markers);
    }

    private static void removeDeliveryMarker(ServerPlayerEntity player, String category, String receipt) {
        CompoundNBT persistent = player.getPersistentData();
        if (!persistent.func_150297_b("iceeramen_economy_delivery_markers", 10)) {
            return;
        }
        CompoundNBT markers = persistent.func_74775_l("iceeramen_economy_delivery_markers");
        if (!markers.func_150297_b(category, 10)) {
            return;
        }
        CompoundNBT values = markers.func_74775_l(category);
        values.func_82580_o(receipt);
        markers.func_218657_a(category, values);
        persistent.func_218657_a("iceeramen_economy_delivery_markers", markers);
    }

    private static void removeRetiredTailedBeastDeliveryMarkers(ServerPlayerEntity player, EconomyLedger current) {
        if (player == null || current == null) {
            return;
        }
        CompoundNBT persistent = player.getPersistentData();
        if (!persistent.func_150297_b("iceeramen_economy_delivery_markers", 10)) {
            return;
        }
        CompoundNBT markers = persistent.func_74775_l("iceeramen_economy_delivery_markers");
        if (!markers.func_150297_b("unlocks", 10)) {
            return;
        }
        CompoundNBT unlocks = markers.func_74775_l("unlocks");
        for (String receiptKey : new ArrayList<>(unlocks.func_150296_c())) {
            try {
                EconomyLedger.ReceiptSnapshot receipt = current.getReceipt(receiptKey);
                if (receipt != null && receipt.getAsset() != null
                        && receipt.getAsset().getKind() == VirtualAssetKey.Kind.TAILED_BEAST_TOKEN) {
                    unlocks.func_82580_o(receiptKey);
                }
            } catch (RuntimeException foreignOrMalformedMarker) {
                // Markers that cannot be resolved are left in place.
            }
        }
        markers.func_218657_a("unlocks", unlocks);
        persistent.func_218657_a("iceeramen_economy_delivery_markers", markers);
    }

    private static EconomyLedger.InvitationSnapshot findInvitation(EconomyLedger current, UUID recipient,
            UUID invitationId, long now) {
        for (EconomyLedger.InvitationSnapshot invitation : current.getInvitations(recipient, now)) {
            if (invitation.getInvitationId().equals(invitationId) && invitation.getRecipient().equals(recipient)) {
                return invitation;
            }
        }
        throw new IllegalArgumentException("Trade invitation was not found or has expired.");
    }

    private static EconomyLedger.TradeSnapshot requireTrade(EconomyLedger current, UUID actor, UUID tradeId) {
        EconomyLedger.TradeSnapshot trade = current.getTradeForPlayer(actor, tradeId);
        if (trade == null || !"active".equals(trade.getStatus())) {
            throw new IllegalArgumentException("Active trade was not found.");
        }
        return trade;
    }

    private static EconomyLedger.OfferSnapshot ownOffer(EconomyLedger.TradeSnapshot trade, UUID actor) {
        if (trade.getFirstPlayer().equals(actor)) {
            return trade.getFirstOffer();
        }
        if (trade.getSecondPlayer().equals(actor)) {
            return trade.getSecondOffer();
        }
        throw new IllegalArgumentException("Player is not part of this trade.");
    }

    private static UUID otherPlayer(EconomyLedger.TradeSnapshot trade, UUID actor) {
        if (trade.getFirstPlayer().equals(actor)) {
            return trade.getSecondPlayer();
        }
        if (trade.getSecondPlayer().equals(actor)) {
            return trade.getFirstPlayer();
        }
        throw new IllegalArgumentException("Player is not part of this trade.");
    }

    private static ServerPlayerEntity requireOnlineOther(ServerPlayerEntity actor, UUID targetId) {
        if (targetId == null || actor.func_110124_au().equals(targetId)) {
            throw new IllegalArgumentException("Select another online player.");
        }
        ServerPlayerEntity target = actor.func_184102_h().func_184103_al().func_177451_a(targetId);
        if (target == null) {
            throw new IllegalArgumentException("That player is no longer online.");
        }
        return target;
    }

    public static boolean tryProgressionRequest(ServerPlayerEntity player) {
        return player != null && tryProgressionRequest(player.func_110124_au(), System.currentTimeMillis());
    }

    static boolean tryProgressionRequest(UUID playerId, long now) {
        return playerId != null && tryActionRate(playerId, now);
    }

    public static boolean tryRollClaim(ServerPlayerEntity player) {
        return player != null && tryRollClaim(player.func_110124_au(), System.currentTimeMillis());
    }

    static boolean tryRollClaim(UUID playerId, long now) {
        if (playerId == null) {
            return false;
        }
        ActionRate rate = CLAIM_RATES.get(playerId);
        if (rate == null) {
            rate = new ActionRate(now, 200, 3000);
            CLAIM_RATES.put(playerId, rate);
        }
        return rate.tryAcquire(now);
    }

    private static boolean tryActionRate(UUID playerId, long now) {
        ActionRate rate = ACTION_RATES.get(playerId);
        if (rate == null) {
            rate = new ActionRate(now);
            ACTION_RATES.put(playerId, rate);
        }
        return rate.tryAcquire(now);
    }

    private static String safeAction(String action) {
        if (action == null) {
            throw new IllegalArgumentException("Boss Drops action is missing.");
        }
        String normalized = action.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty() || normalized.length() > 48 || !normalized.matches("[a-z0-9_]+")) {
            throw new IllegalArgumentException("Boss Drops action is malformed.");
        }
        return normalized;
    }

    private static UUID requireRequestId(CompoundNBT payload) {
        return requireUuidString(payload, "request_id");
    }

    private static UUID requireUuidString(CompoundNBT payload, String key) {
        String value = requireString(payload, key, 36);
        try {
            UUID parsed = UUID.fromString(value);
            if (!parsed.toString().equals(value.toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("UUID must use canonical form.");
            }
            return parsed;
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(key + " must be a valid UUID.");
        }
    }

    private static String requireString(CompoundNBT payload, String key, int maxLength) {
        if (!payload.func_150297_b(key, 8)) {
            throw new IllegalArgumentException(key + " must be a string.");
        }
        String value = payload.func_74779_i(key);
        if (value.isEmpty() || value.length() > maxLength) {
            throw new IllegalArgumentException(key + " has an invalid length.");
        }
        return value;
    }

    private static long requireLong(CompoundNBT payload, String key, long minimum, long maximum) {
        if (!payload.func_150297_b(key, 99)) {
            throw new IllegalArgumentException(key + " must be numeric.");
        }
        double numeric = payload.func_74769_h(key);
        if (!Double.isFinite(numeric) || Math.rint(numeric) != numeric
                || numeric < minimum || numeric > maximum) {
            throw new IllegalArgumentException(key + " is outside its valid range.");
        }
        long value = payload.func_74763_f(key);
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException(key + " is outside its valid range.");
        }
        return value;
    }

    private static int requireInt(CompoundNBT payload, String key, int minimum, int maximum) {
        return (int) requireLong(payload, key, minimum, maximum);
    }

    private static void requireExactFields(CompoundNBT payload, String... fields) {
        Set<String> allowed = new HashSet<>();
        Collections.addAll(allowed, fields);
        if (payload.func_150296_c().size() != allowed.size() || !payload.func_150296_c().containsAll(allowed)) {
            throw new IllegalArgumentException("Boss Drops payload fields do not match the action schema.");
        }
    }

    private static long quantity(Map<VirtualAssetKey, Long> values, VirtualAssetKey key) {
        Long value = values.get(key);
        return value == null ? 0L : Math.max(0L, value.longValue());
    }

    private static long cappedAdd(long first, long second) {
        if (first < 0L || second < 0L || Long.MAX_VALUE - first < second) {
            return Long.MAX_VALUE;
        }
        return first + second;
    }

    private static int saturatedInt(long value) {
        return value <= 0L ? 0 : value >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
    }

    private static String enhancedProductId(String shopProductId, int amount) {
        if ("summoning_contract".equals(shopProductId)) {
            return "summoning_contract_" + amount;
        }
        if ("enhanced_dna".equals(shopProductId)) {
            return "enhanced_dna_" + amount;
        }
        if ("enhanced_clan_reroll".equals(shopProductId)) {
            return "enhanced_clan_reroll_" + amount;
        }
        throw new IllegalArgumentException("Product is not an enhanced economy bundle.");
    }

    private static String purchaseConfirmationMessage(EconomyLedger.ReceiptSnapshot receipt) {
        if (receipt.getDetail().startsWith("summoning_contract_")) {
            return "Purchased " + receipt.getAmount() + " Summoning Contract(s).";
        }
        if (receipt.getDetail().startsWith("enhanced_dna_")) {
            return "Purchased " + receipt.getAmount() + " enhanced DNA roll credit(s).";
        }
        if (receipt.getDetail().startsWith("enhanced_clan_reroll_")) {
            return "Purchased " + receipt.getAmount() + " enhanced clan reroll credit(s).";
        }
        if (receipt.getDetail().startsWith("tailed_beast_token_")) {
            return "Purchased " + receipt.getAmount() + " Tailed Beast Token"
                    + (receipt.getAmount() == 1L ? "." : "s.");
        }
        return "Purchase completed.";
    }

    private static String safeId(String value) {
        if (value == null) {
            return "unknown";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.:-]+", "_");
        if (normalized.isEmpty()) {
            normalized = "unknown";
        }
        return normalized.length() <= 96 ? normalized : normalized.substring(0, 96);
    }

    private static String safeText(String value, int maxLength, String fallback) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) {
            text = fallback == null ? "" : fallback;
        }
        text = text.replace('\u0000', ' ');
        return text.length() <= maxLength ? text : text.substring(0, maxLength);
    }

    private static UUID deterministicUuid(String source) {
        return UUID.nameUUIDFromBytes(safeText(source, 1024, "iceeramen:economy")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static String formatDropChance(EconomyLedger.PersistentBossRewardDefinition definition) {
        BigDecimal percent = BigDecimal.valueOf(definition.getWinningBuckets())
                .multiply(BigDecimal.valueOf(100L))
                .divide(BigDecimal.valueOf(definition.getBucketDenominator()), 4, RoundingMode.HALF_UP)
                .stripTrailingZeros();
        return percent.toPlainString() + "%";
    }

    static String persistentBossAwardMessage(EconomyLedger.PersistentBossRewardDefinition definition,
            String damageShare) {
        requireRewardMessageFields(definition, damageShare);
        return "Boss drop: " + definition.getRewardDisplayName() + " received! ("
                + (definition.isDropChanceHidden()
                ? damageShare + " contribution"
                : formatDropChance(definition) + " drop, " + damageShare + " contribution") + ")";
    }

    static String persistentBossNoDropMessage(EconomyLedger.PersistentBossRewardDefinition definition,
            String damageShare) {
        requireRewardMessageFields(definition, damageShare);
        return "Boss contribution: " + damageShare + " - no drop"
                + (definition.isDropChanceHidden() ? "." : " (" + formatDropChance(definition) + " chance).");
    }

    static String persistentBossGuaranteedBonusMessage(
            EconomyLedger.PersistentBossRewardDefinition definition, String damageShare) {
        requireRewardMessageFields(definition, damageShare);
        if (definition.getGuaranteedBonusAsset() == null) {
            throw new IllegalArgumentException("A guaranteed boss bonus is required.");
        }
        return "Boss progression reward: " + definition.getGuaranteedBonusDisplayName()
                + " received! (" + damageShare + " contribution)";
    }

    static String persistentBossSingleGuaranteedBonusMessage(
            EconomyLedger.PersistentBossRewardDefinition definition) {
        if (definition == null || definition.getGuaranteedBonusAsset() == null) {
            throw new IllegalArgumentException("A guaranteed boss bonus is required.");
        }
        return "Boss progression reward: " + definition.getGuaranteedBonusDisplayName() + " received!";
    }

    static String persistentBossSingleAwardMessage(EconomyLedger.PersistentBossRewardDefinition definition) {
        if (definition == null) {
            throw new IllegalArgumentException("Boss reward definition is required.");
        }
        return "Boss drop: " + definition.getRewardDisplayName() + " received!"
                + (definition.isDropChanceHidden() ? "" : " (" + formatDropChance(definition) + " drop)");
    }

    private static void requireRewardMessageFields(EconomyLedger.PersistentBossRewardDefinition definition,
            String damageShare) {
        if (definition == null || damageShare == null || damageShare.trim().isEmpty()) {
            throw new IllegalArgumentException("Boss reward definition and damage share are required.");
        }
    }

    private static String formatDamageShare(EconomyLedger.PersistentBossParticipantRewardSnapshot participant) {
        if (participant == null || participant.getTotalDamageUnits() <= 0L) {
            return "0%";
        }
        BigDecimal percent = BigDecimal.valueOf(participant.getDamageUnits())
                .multiply(BigDecimal.valueOf(100L))
                .divide(BigDecimal.valueOf(participant.getTotalDamageUnits()), 2, RoundingMode.HALF_UP)
                .stripTrailingZeros();
        return percent.toPlainString() + "%";
    }

    private static String activityTitle(String type) {
        if ("enhanced_purchase".equals(type)) {
            return "Enhanced purchase";
        }
        if ("ryo_sent".equals(type)) {
            return "Ryo sent";
        }
        if ("ryo_received".equals(type)) {
            return "Ryo received";
        }
        if ("trade_committed".equals(type)) {
            return "Trade completed";
        }
        if ("asset_use".equals(type)) {
            return "Implant attempt";
        }
        if ("boss_reward".equals(type)) {
            return "Boss reward";
        }
        if ("admin_grant".equals(type)) {
            return "Admin grant";
        }
        if ("ryo_grant".equals(type)) {
            return "Ryo earned";
        }
        if ("facility_upgrade_ryo_debit".equals(type)) {
            return "Facility upgraded";
        }
        if ("enhanced_dna_open".equals(type)) {
            return "Enhanced DNA opened";
        }
        if ("enhanced_clan_open".equals(type)) {
            return "Clan reroll opened";
        }
        return safeText(type, 64, "Economy activity").replace('_', ' ');
    }

    private static String economyUnavailable(EconomyLedger current) {
        if (current != null && current.isReadOnly()) {
            return "Economy is read-only: "
                    + safeText(current.getFailureReason(), 300, "storage validation failed.");
        }
        return openFailure.isEmpty() ? "Economy storage is unavailable." : openFailure;
    }

    private static String economyMessage(RuntimeException exception) {
        if (exception == null) {
            return "Economy action failed safely.";
        }
        if (exception instanceof EconomyLedger.EconomyException
                || exception instanceof IllegalArgumentException
                || exception instanceof IllegalStateException) {
            return safeText(exception.getMessage(), 300, "Economy action was rejected.");
        }
        return "Economy action failed safely.";
    }

    private static void message(ServerPlayerEntity player, String text) {
        if (player != null) {
            player.func_146105_b(new StringTextComponent(safeText(text, 400, "Economy update.")), false);
        }
    }

    private static final class ActionRate {
        private long secondWindow;
        private int secondCount;
        private long minuteWindow;
        private int minuteCount;
        private long lastSeen;
        private final int maxPerSecond;
        private final int maxPerMinute;

        private ActionRate(long now) {
            this(now, 20, 240);
        }

        private ActionRate(long now, int maxPerSecond, int maxPerMinute) {
            this.secondWindow = now;
            this.minuteWindow = now;
            this.lastSeen = now;
            this.maxPerSecond = maxPerSecond;
            this.maxPerMinute = maxPerMinute;
        }

        private boolean tryAcquire(long now) {
            lastSeen = now;
            if (now < secondWindow || now - secondWindow >= 1000L) {
                secondWindow = now;
                secondCount = 0;
            }
            if (now < minuteWindow || now - minuteWindow >= 60000L) {
                minuteWindow = now;
                minuteCount = 0;
            }
            if (secondCount >= maxPerSecond || minuteCount >= maxPerMinute) {
                return false;
            }
            secondCount++;
            minuteCount++;
            return true;
        }
    }
}
