/*
 * Validates persisted pasture receipt compounds against a fixed schema for each of four receipt
 * types. stamp writes the schema version and type onto a receipt. requireValid checks that
 * envelope, dispatches on Type to one validator per type, and throws IllegalArgumentException at
 * the first failure; isValid turns any such exception into false. Each validator checks the exact
 * field set, reads typed fields through small helpers that throw on a wrong tag type or range, and
 * ties the key to the pasture and epoch through PastureWorldData key builders. The purchase types
 * also decode ResultState with PastureStateCodec to confirm it holds the recorded transition.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseState;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

/**
 * Structural validation for persistent pasture receipts.
 *
 * <p>Each receipt type has a closed field schema; unknown or missing fields,
 * out-of-range values and mismatched result states are rejected.
 */
public final class PastureReceiptValidator {
    /**
     * requireValid rejects a receipt whose ReceiptSchema integer is any other value, so raising
     * this makes every receipt stamped with the old value fail validation.
     */
    public static final int SCHEMA_VERSION = 1;
    public static final String FIELD_SCHEMA = "ReceiptSchema";

    /**
     * These are NBT tag type ids, used with the type-aware presence check so that a field stored
     * under the right name but with the wrong tag type counts as missing.
     */
    private static final int TAG_BYTE = 1;
    private static final int TAG_INT = 3;
    private static final int TAG_LONG = 4;
    private static final int TAG_DOUBLE = 6;
    private static final int TAG_BYTE_ARRAY = 7;
    private static final int TAG_STRING = 8;
    private static final int TAG_LIST = 9;

    private PastureReceiptValidator() {
    }

    /**
     * Mutates and returns the same compound so calls can be chained, overwriting any existing
     * ReceiptSchema or Type entry; a null receipt or a type outside the four that requireValid
     * dispatches on is rejected before anything is written.
     */
    public static CompoundNBT stamp(CompoundNBT receipt, String type) {
        if (receipt == null || (!"upgrade".equals(type)
                && !"raid".equals(type)
                && !"guard_upgrade".equals(type)
                && !"boss_contract".equals(type))) {
            throw new IllegalArgumentException("Pasture receipt type is invalid.");
        }
        receipt.func_74768_a(FIELD_SCHEMA, SCHEMA_VERSION);
        receipt.func_74778_a("Type", type);
        return receipt;
    }

    /**
     * Any RuntimeException from validation, including ones thrown inside decoding or the key
     * builders, maps to false, so callers cannot tell why a receipt failed.
     */
    public static boolean isValid(String key, CompoundNBT receipt) {
        try {
            requireValid(key, receipt);
            return true;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * The envelope check runs first: the key must be 1 to 128 characters, ReceiptSchema must be an
     * int equal to SCHEMA_VERSION, and Type must be a string tag; only then is the type-specific
     * schema applied.
     */
    public static void requireValid(String key, CompoundNBT receipt) {
        if (key == null || key.isEmpty() || key.length() > 128
                || receipt == null || !receipt.func_150297_b(FIELD_SCHEMA, TAG_INT)
                || receipt.func_74762_e(FIELD_SCHEMA) != SCHEMA_VERSION
                || !receipt.func_150297_b("Type", TAG_STRING)) {
            throw invalid("Receipt envelope is missing.");
        }
        String type = receipt.func_74779_i("Type");
        if ("upgrade".equals(type)) {
            validateUpgrade(key, receipt);
        } else if ("raid".equals(type)) {
            validateRaid(key, receipt);
        } else if ("guard_upgrade".equals(type)) {
            validateGuardUpgrade(key, receipt);
        } else if ("boss_contract".equals(type)) {
            validateBossContract(key, receipt);
        } else {
            throw invalid("Receipt type is unsupported.");
        }
    }

    /**
     * Guard upgrade receipts need exactly these eleven fields; key and epochs must describe a
     * one-step tier raise.
     */
    private static void validateGuardUpgrade(String key, CompoundNBT receipt) {
        requireOnly(receipt, set(FIELD_SCHEMA, "Type", "Pasture", "Player",
                "SourceGuardEpoch", "SourceGuardTier", "TargetGuardEpoch", "TargetGuardTier",
                "WheatCost", "Status", "ResultState"));
        UUID pasture = uuid(receipt, "Pasture");
        uuid(receipt, "Player");
        long sourceEpoch = nonnegativeLong(receipt, "SourceGuardEpoch");
        int sourceTier = boundedGuardTier(integer(receipt, "SourceGuardTier"));
        int targetTier = boundedGuardTier(integer(receipt, "TargetGuardTier"));
        // Source tier must be below 16, so the target, which must be exactly one above it, stays
        // within the 0 to 16 range; for example, source tier 3 at epoch 7 needs target tier 4,
        // target epoch 8 and a key built from the pasture and epoch 7.
        if (sourceTier >= 16
                || targetTier != sourceTier + 1
                || nonnegativeLong(receipt, "TargetGuardEpoch") != sourceEpoch + 1L
                || !key.equals(PastureWorldData.guardUpgradeReceiptKey(pasture, sourceEpoch))) {
            throw invalid("Guard-upgrade receipt identity is invalid.");
        }
        int cost = integer(receipt, "WheatCost");
        if (cost < 0 || cost > 32768) {
            throw invalid("Guard-upgrade receipt cost is invalid.");
        }
        validatePurchaseStatusAndImage(receipt);
        // The decoded state must show the same pasture, already at the target tier and epoch; a
        // decode IOException becomes the same IllegalArgumentException as every other failure.
        try {
            PastureDomainState result = PastureStateCodec.decode(receipt.func_74770_j("ResultState"));
            FacilityDefenseState defense = result.getDefenseState();
            if (!pasture.equals(result.getPastureId())
                    || defense.getGuardTier() != targetTier
                    || defense.getGuardEpoch() != sourceEpoch + 1L) {
                throw invalid("Guard-upgrade result state does not match.");
            }
        } catch (IOException exception) {
            throw invalid("Guard-upgrade result state is corrupt.");
        }
    }

    /**
     * Boss contract receipts record a change of contracted boss, advancing the boss epoch by one
     * for the pasture.
     */
    private static void validateBossContract(String key, CompoundNBT receipt) {
        requireOnly(receipt, set(FIELD_SCHEMA, "Type", "Pasture", "Player",
                "SourceBossEpoch", "SourceBossId", "TargetBossEpoch", "BossId",
                "PreparedAt", "ReplacementAvailableAt",
                "WheatCost", "Status", "ResultState"));
        UUID pasture = uuid(receipt, "Pasture");
        uuid(receipt, "Player");
        long sourceEpoch = nonnegativeLong(receipt, "SourceBossEpoch");
        // An empty SourceBossId string means no previous boss and yields null, so the equality
        // check below always passes when there was none; a non-empty value must be a valid boss
        // ID.
        String sourceBoss = optionalBossId(receipt, "SourceBossId");
        String targetBoss = bossId(receipt, "BossId");
        if (targetBoss.equals(sourceBoss)
                || nonnegativeLong(receipt, "TargetBossEpoch") != sourceEpoch + 1L
                || !key.equals(PastureWorldData.bossContractReceiptKey(pasture, sourceEpoch))) {
            throw invalid("Boss-contract receipt identity is invalid.");
        }
        long preparedAt = nonnegativeLong(receipt, "PreparedAt");
        long replacementAt = nonnegativeLong(receipt, "ReplacementAvailableAt");
        // Equal timestamps are accepted; only a replacement tick strictly before the preparation
        // tick is rejected.
        if (replacementAt < preparedAt) {
            throw invalid("Boss-contract replacement deadline precedes its preparation.");
        }
        int cost = integer(receipt, "WheatCost");
        if (cost < 0 || cost > 262144) {
            throw invalid("Boss-contract receipt cost is invalid.");
        }
        validatePurchaseStatusAndImage(receipt);
        try {
            PastureDomainState result = PastureStateCodec.decode(receipt.func_74770_j("ResultState"));
            FacilityDefenseState defense = result.getDefenseState();
            // Besides boss and epoch, the replacement tick in the decoded defense state must equal
            // the receipt's ReplacementAvailableAt exactly.
            if (!pasture.equals(result.getPastureId())
                    || !targetBoss.equals(defense.getBossContractId())
                    || defense.getBossContractEpoch() != sourceEpoch + 1L
                    || defense.getBossReplacementAvailableAtGameTick()
                            != receipt.func_74763_f("ReplacementAvailableAt")) {
                throw invalid("Boss-contract result state does not match.");
            }
        } catch (IOException exception) {
            throw invalid("Boss-contract result state is corrupt.");
        }
    }

    /**
     * Shared by guard-upgrade and boss-contract receipts; unlike plain upgrades, these also accept
     * the cancelled status.
     */
    private static void validatePurchaseStatusAndImage(CompoundNBT receipt) {
        String status = string(receipt, "Status", 16);
        if ((!"prepared".equals(status) && !"debited".equals(status)
                && !"applied".equals(status) && !"cancelled".equals(status))
                || !receipt.func_150297_b("ResultState", TAG_BYTE_ARRAY)) {
            throw invalid("Purchase receipt phase is invalid.");
        }
        byte[] image = receipt.func_74770_j("ResultState");
        // ResultState must be a non-empty byte array of at most 65536 bytes before it is handed to
        // the decoder.
        if (image.length == 0 || image.length > 65536) {
            throw invalid("Purchase result state is invalid.");
        }
    }

    private static int boundedGuardTier(int value) {
        if (value < 0 || value > 16) {
            throw invalid("Receipt guard tier is invalid.");
        }
        return value;
    }

    /**
     * The raw string is capped at 39 characters and must have no surrounding whitespace; the value
     * returned is whatever FacilityDefenseState.requireBossId returns, and its rejection is
     * rethrown with a receipt-specific message.
     */
    private static String bossId(CompoundNBT nbt, String key) {
        String value = string(nbt, key, 39);
        try {
            return FacilityDefenseState.requireBossId(value);
        } catch (IllegalArgumentException exception) {
            throw invalid("Receipt boss ID is invalid.");
        }
    }

    private static String optionalBossId(CompoundNBT nbt, String key) {
        if (!nbt.func_150297_b(key, TAG_STRING)) {
            throw invalid("Receipt boss ID is missing: " + key);
        }
        String value = nbt.func_74779_i(key);
        return value.isEmpty() ? null : bossId(nbt, key);
    }

    /**
     * Plain tier upgrades need exactly these ten fields; the wheat cost must equal the balance
     * table's cost for the source tier exactly, not merely fall within a range.
     */
    private static void validateUpgrade(String key, CompoundNBT receipt) {
        requireOnly(receipt, set(FIELD_SCHEMA, "Type", "Pasture", "Player",
                "SourceEpoch", "SourceTier", "TargetTier", "TargetEpoch", "WheatCost",
                "Status", "ResultState"));
        UUID pasture = uuid(receipt, "Pasture");
        UUID player = uuid(receipt, "Player");
        long sourceEpoch = nonnegativeLong(receipt, "SourceEpoch");
        int sourceLevel = integer(receipt, "SourceTier");
        int targetLevel = integer(receipt, "TargetTier");
        PastureTier source = tier(sourceLevel);
        PastureTier target = tier(targetLevel);
        // tier() has already rejected unknown levels, so this checks only that the source has a
        // successor and that the target is that successor; for example, source epoch 4 requires
        // TargetEpoch 5 and a key built from the pasture and epoch 4.
        if (!source.hasNextTier() || source.nextTier() != target
                || nonnegativeLong(receipt, "TargetEpoch") != sourceEpoch + 1L
                || integer(receipt, "WheatCost") != PastureBalance.requireUpgradeCost(source).getWheat()
                || !key.equals(PastureWorldData.upgradeReceiptKey(pasture, sourceEpoch))) {
            throw invalid("Upgrade receipt identity or balance does not match.");
        }
        // Upgrade receipts allow prepared, debited and applied, but not cancelled.
        String status = string(receipt, "Status", 16);
        if (!"prepared".equals(status) && !"debited".equals(status) && !"applied".equals(status)
                || !receipt.func_150297_b("ResultState", TAG_BYTE_ARRAY)) {
            throw invalid("Upgrade receipt phase is invalid.");
        }
        byte[] image = receipt.func_74770_j("ResultState");
        if (image.length == 0 || image.length > 65536) {
            throw invalid("Upgrade result state is invalid.");
        }
        try {
            // The decoded state must already show the target tier at source epoch plus one, so the
            // image describes the pasture after the upgrade.
            PastureDomainState result = PastureStateCodec.decode(image);
            if (!pasture.equals(result.getPastureId()) || result.getTier() != target
                    || result.getTierEpoch() != sourceEpoch + 1L) {
                throw invalid("Upgrade result state does not match.");
            }
        } catch (IOException exception) {
            throw invalid("Upgrade result state is corrupt.");
        }
        if (player == null) {
            throw invalid("Upgrade player is missing.");
        }
    }

    /**
     * Raid receipts take fifteen required fields plus three optional ones (Recipient,
     * BountyLeather, BountyWool), so requireFields is used instead of requireOnly.
     */
    private static void validateRaid(String key, CompoundNBT receipt) {
        Set<String> required = set(FIELD_SCHEMA, "Type", "Pasture", "RaidGeneration",
                "CapturingVillage", "CaptureInitiator",
                "LootCandidates", "DisqualifiedRecipients", "RecipientValidated",
                "Leather", "Wool", "Wheat", "SourceTier", "DomainResolved",
                "OutboxQueued", "Status");
        Set<String> allowed = new HashSet<String>(required);
        allowed.add("Recipient");
        allowed.add("BountyLeather");
        allowed.add("BountyWool");
        requireFields(receipt, required, allowed);
        UUID pasture = uuid(receipt, "Pasture");
        UUID initiator = uuid(receipt, "CaptureInitiator");
        long generation = nonnegativeLong(receipt, "RaidGeneration");
        if (!key.equals(PastureWorldData.raidReceiptKey(pasture, generation))) {
            throw invalid("Raid receipt identity is invalid.");
        }
        // CapturingVillage must be a trimmed string of 1 to 64 characters that
        // VillageMissionTypes.VillageId.parse accepts; a null parse result fails the same way as a
        // key mismatch.
        if (VillageMissionTypes.VillageId.parse(string(receipt, "CapturingVillage", 64)) == null) {
            throw invalid("Raid receipt identity is invalid.");
        }
        PastureTier source = tier(integer(receipt, "SourceTier"));
        PastureBalance.TierStats stats = PastureBalance.stats(source);
        long leather = nonnegativeLong(receipt, "Leather");
        long wool = nonnegativeLong(receipt, "Wool");
        int wheat = integer(receipt, "Wheat");
        // Leather and wool are capped by the source tier's output capacity and wheat by its wheat
        // capacity; both limits are looked up from the tier recorded in the receipt itself.
        if (leather > stats.getOutputCapacity() || wool > stats.getOutputCapacity()
                || wheat < 0 || wheat > stats.getWheatCapacity()) {
            throw invalid("Raid loot exceeds tier limits.");
        }
        // Bounties are optional; when present, each must be a non-negative long within the same
        // output capacity as the loot.
        for (String field : new String[]{"BountyLeather", "BountyWool"}) {
            if (receipt.func_74764_b(field) && nonnegativeLong(receipt, field) > stats.getOutputCapacity()) {
                throw invalid("Raid bounty exceeds tier limits.");
            }
        }
        Set<UUID> candidates = validateCandidates(receipt, stats.getMaximumHealth());
        Set<UUID> disqualified = validateDisqualified(receipt);
        // Recipient is optional; when absent it is null, which the phase rules below allow only
        // before recipient validation.
        UUID recipient = receipt.func_186855_b("Recipient") ? receipt.func_186857_a("Recipient") : null;
        boolean validated = bool(receipt, "RecipientValidated");
        boolean resolved = bool(receipt, "DomainResolved");
        boolean queued = bool(receipt, "OutboxQueued");
        String status = string(receipt, "Status", 16);
        // A validated receipt needs a recipient, and queueing needs resolution, validation and a
        // recipient. Any recipient must be the capture initiator or a loot candidate, and must not
        // be disqualified.
        if ((validated && recipient == null) || (queued && (!resolved || !validated || recipient == null))
                || (recipient != null && ((!recipient.equals(initiator) && !candidates.contains(recipient))
                || disqualified.contains(recipient)))) {
            throw invalid("Raid receipt phase is inconsistent.");
        }
        // Status must follow the flags: unresolved means prepared and not queued, resolved but not
        // queued means resolved, and queued means queued. For example, DomainResolved true with
        // OutboxQueued false and status prepared is rejected.
        if (!resolved && (!"prepared".equals(status) || queued)
                || resolved && !queued && !"resolved".equals(status)
                || queued && !"queued".equals(status)) {
            throw invalid("Raid receipt phase is inconsistent.");
        }
    }

    /**
     * Returns the set of candidate player IDs, at most 256, after checking per-row bounds and
     * ordering and that the running damage total stays within the facility's maximum health.
     */
    private static Set<UUID> validateCandidates(CompoundNBT receipt, double maximumHealth) {
        ListNBT list = compoundList(receipt, "LootCandidates", 256);
        Set<UUID> result = new HashSet<>();
        double total = 0.0D;
        // Starting at positive infinity lets the first row pass the descending-order test, and a
        // null prior ID skips the tie check for it.
        double priorDamage = Double.POSITIVE_INFINITY;
        UUID priorId = null;
        for (int index = 0; index < list.size(); index++) {
            CompoundNBT row = list.func_150305_b(index);
            requireOnly(row, set("Player", "Damage"));
            UUID id = uuid(row, "Player");
            if (!row.func_150297_b("Damage", TAG_DOUBLE)) {
                throw invalid("Raid contribution damage is missing.");
            }
            double damage = row.func_74769_h("Damage");
            // Candidates must be unique and sorted by descending damage, ties by ascending UUID.
            if (!result.add(id) || !Double.isFinite(damage) || damage <= 0.0D
                    || damage > maximumHealth || damage > priorDamage
                    || (Double.compare(damage, priorDamage) == 0 && priorId != null
                    && id.compareTo(priorId) < 0)) {
                throw invalid("Raid candidates are invalid.");
            }
            total += damage;
            // The 1.0E-6 margin absorbs floating-point rounding in the running sum, so damages
            // that each fit and add up to exactly the maximum health are not rejected on a tiny
            // excess.
            if (!Double.isFinite(total) || total > maximumHealth + 1.0E-6D) {
                throw invalid("Raid contribution total exceeds facility health.");
            }
            priorDamage = damage;
            priorId = id;
        }
        return result;
    }

    /**
     * Returns the disqualified IDs, parsed from string elements; the list may be empty but holds
     * at most 257 entries.
     */
    private static Set<UUID> validateDisqualified(CompoundNBT receipt) {
        if (!receipt.func_150297_b("DisqualifiedRecipients", TAG_LIST)) {
            throw invalid("Disqualified list is missing.");
        }
        ListNBT list = (ListNBT) receipt.func_74781_a("DisqualifiedRecipients");
        // An empty list has no element type to check, so the string-type test applies only when
        // there are entries.
        if (list == null || (!list.isEmpty() && list.func_230528_d__() != TAG_STRING)
                || list.size() > 257) {
            throw invalid("Disqualified list is invalid.");
        }
        Set<UUID> result = new HashSet<UUID>();
        UUID prior = null;
        for (int index = 0; index < list.size(); index++) {
            UUID id;
            try {
                id = UUID.fromString(list.func_150307_f(index));
            } catch (IllegalArgumentException exception) {
                throw invalid("Disqualified UUID is invalid.");
            }
            // Strictly ascending order already excludes duplicates; the set add catches them as
            // well and builds the result.
            if (!result.add(id) || prior != null && id.compareTo(prior) <= 0) {
                throw invalid("Disqualified UUIDs are duplicated or unordered.");
            }
            prior = id;
        }
        return result;
    }

    /**
     * Element type 10 is the NBT compound tag, so a non-empty list of any other element type is
     * rejected before rows are read as compounds.
     */
    private static ListNBT compoundList(CompoundNBT receipt, String key, int maximum) {
        if (!receipt.func_150297_b(key, TAG_LIST)) {
            throw invalid("Receipt list is missing.");
        }
        ListNBT list = (ListNBT) receipt.func_74781_a(key);
        if (list == null || (!list.isEmpty() && list.func_230528_d__() != 10) || list.size() > maximum) {
            throw invalid("Receipt list is malformed.");
        }
        return list;
    }

    /**
     * The key set must equal the allowed set exactly, so both an extra field and a missing field
     * fail.
     */
    private static void requireOnly(CompoundNBT nbt, Set<String> allowed) {
        if (!allowed.containsAll(nbt.func_150296_c()) || !nbt.func_150296_c().containsAll(allowed)) {
            throw invalid("Receipt fields do not match the schema.");
        }
    }

    /**
     * Every key present must be allowed and every required key must be present; keys that are
     * allowed but not required may be absent.
     */
    private static void requireFields(CompoundNBT nbt, Set<String> required, Set<String> allowed) {
        if (!allowed.containsAll(nbt.func_150296_c()) || !nbt.func_150296_c().containsAll(required)) {
            throw invalid("Receipt fields do not match the schema.");
        }
    }

    /**
     * Presence is judged by the compound's own UUID check, so a UUID stored in a form that check
     * does not recognise counts as missing.
     */
    private static UUID uuid(CompoundNBT nbt, String key) {
        if (!nbt.func_186855_b(key)) {
            throw invalid("Receipt UUID is missing: " + key);
        }
        return nbt.func_186857_a(key);
    }

    private static int integer(CompoundNBT nbt, String key) {
        if (!nbt.func_150297_b(key, TAG_INT)) {
            throw invalid("Receipt integer is missing: " + key);
        }
        return nbt.func_74762_e(key);
    }

    /**
     * Requires a long tag specifically; an int-tagged value under the same key is treated as
     * missing rather than widened.
     */
    private static long nonnegativeLong(CompoundNBT nbt, String key) {
        if (!nbt.func_150297_b(key, TAG_LONG) || nbt.func_74763_f(key) < 0L) {
            throw invalid("Receipt long is invalid: " + key);
        }
        return nbt.func_74763_f(key);
    }

    /**
     * The value must be stored as a byte tag; any non-zero byte reads as true.
     */
    private static boolean bool(CompoundNBT nbt, String key) {
        if (!nbt.func_150297_b(key, TAG_BYTE)) {
            throw invalid("Receipt boolean is missing: " + key);
        }
        return nbt.func_74767_n(key);
    }

    /**
     * Rejects empty values, values longer than the given maximum, and values with leading or
     * trailing whitespace or control characters as String.trim defines them.
     */
    private static String string(CompoundNBT nbt, String key, int maximum) {
        if (!nbt.func_150297_b(key, TAG_STRING)) {
            throw invalid("Receipt string is missing: " + key);
        }
        String value = nbt.func_74779_i(key);
        if (value.isEmpty() || value.length() > maximum || !value.equals(value.trim())) {
            throw invalid("Receipt string is invalid: " + key);
        }
        return value;
    }

    /**
     * Converts PastureTier's rejection of an unknown level into the uniform receipt error.
     */
    private static PastureTier tier(int value) {
        try {
            return PastureTier.fromLevel(value);
        } catch (IllegalArgumentException exception) {
            throw invalid("Receipt tier is invalid.");
        }
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * Returns rather than throws the exception so each call site can write throw invalid(...),
     * which lets the compiler see that the branch ends there.
     */
    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }
}
