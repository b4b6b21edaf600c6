/*
 * Checks that a keyed pasture receipt stored as an NBT compound is well formed and internally
 * consistent. stamp writes the schema version and the type, either upgrade or raid, into a
 * receipt. requireValid checks that envelope and then runs the check for that type, and isValid
 * turns its outcome into a boolean. Each type check demands an exact or bounded set of fields and
 * reads them with strict typed helpers that throw IllegalArgumentException. It then compares the
 * key with the one PastureWorldData builds, the amounts with PastureBalance tier limits, and the
 * status string with the progress flags.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

public final class PastureReceiptValidator {
    public static final int SCHEMA_VERSION = 1;
    public static final String FIELD_SCHEMA = "ReceiptSchema";

    /**
     * Tag type ids passed to the typed presence checks, so a field stored under a different type
     * counts as missing.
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
     * Changes the given compound in place and returns it. A null receipt or any type other than
     * upgrade or raid throws before anything is written.
     */
    public static CompoundNBT stamp(CompoundNBT receipt, String type) {
        if (receipt == null || (!"upgrade".equals(type) && !"raid".equals(type))) {
            throw new IllegalArgumentException("Pasture receipt type is invalid.");
        }
        receipt.func_74768_a(FIELD_SCHEMA, SCHEMA_VERSION);
        receipt.func_74778_a("Type", type);
        return receipt;
    }

    /**
     * Catches every RuntimeException, so failures raised inside decoding or balance lookups also
     * give false instead of propagating.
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
     * The envelope needs a key of 1 to 128 characters, an int schema equal to SCHEMA_VERSION and a
     * string Type; only then is the type-specific check chosen.
     */
    public static void requireValid(String key, CompoundNBT receipt) {
        if (key == null || key.isEmpty() || key.length() > 128 || receipt == null
                || !receipt.func_150297_b(FIELD_SCHEMA, TAG_INT)
                || receipt.func_74762_e(FIELD_SCHEMA) != SCHEMA_VERSION
                || !receipt.func_150297_b("Type", TAG_STRING)) {
            throw invalid("Receipt envelope is missing.");
        }
        String type = receipt.func_74779_i("Type");
        if ("upgrade".equals(type)) {
            validateUpgrade(key, receipt);
        } else if ("raid".equals(type)) {
            validateRaid(key, receipt);
        } else {
            throw invalid("Receipt type is unsupported.");
        }
    }

    /**
     * requireOnly makes this field set exact, so an upgrade receipt with any extra or missing
     * field is rejected.
     */
    private static void validateUpgrade(String key, CompoundNBT receipt) {
        requireOnly(receipt, set(FIELD_SCHEMA, "Type", "Pasture", "Player", "SourceEpoch", "SourceTier", "TargetTier",
                "TargetEpoch", "WheatCost", "Status", "ResultState"));
        UUID pasture = uuid(receipt, "Pasture");
        UUID player = uuid(receipt, "Player");
        long sourceEpoch = nonnegativeLong(receipt, "SourceEpoch");
        int sourceLevel = integer(receipt, "SourceTier");
        int targetLevel = integer(receipt, "TargetTier");
        PastureTier source = tier(sourceLevel);
        PastureTier target = tier(targetLevel);
        // The receipt must describe exactly one step. For example, with source epoch 4 the target
        // epoch must be 5, the target tier must be the source's next tier, WheatCost must equal
        // the current balance cost, and the key must be rebuilt from the pasture and epoch 4.
        // hasNextTier runs first, so requireUpgradeCost is never reached for a top tier.
        if (!source.hasNextTier()
                || source.nextTier() != target
                || nonnegativeLong(receipt, "TargetEpoch") != sourceEpoch + 1L
                || integer(receipt, "WheatCost") != PastureBalance.requireUpgradeCost(source).getWheat()
                || !key.equals(PastureWorldData.upgradeReceiptKey(pasture, sourceEpoch))) {
            throw invalid("Upgrade receipt identity or balance does not match.");
        }
        String status = string(receipt, "Status", 16);
        if ((!"prepared".equals(status) && !"debited".equals(status) && !"applied".equals(status))
                || !receipt.func_150297_b("ResultState", TAG_BYTE_ARRAY)) {
            throw invalid("Upgrade receipt phase is invalid.");
        }
        // The stored result image must be 1 to 65536 bytes. It must decode to the same pasture at
        // the target tier and the incremented epoch, so the receipt and the state it would apply
        // agree.
        byte[] image = receipt.func_74770_j("ResultState");
        if (image.length == 0 || image.length > 65536) {
            throw invalid("Upgrade result state is invalid.");
        }
        try {
            PastureDomainState result = PastureStateCodec.decode(image);
            if (!pasture.equals(result.getPastureId())
                    || result.getTier() != target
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
     * Every listed field is required; Recipient is the only field that may be present or absent.
     */
    private static void validateRaid(String key, CompoundNBT receipt) {
        Set<String> required = set(FIELD_SCHEMA, "Type", "Pasture", "RaidGeneration", "CapturingVillage",
                "CaptureInitiator", "LootCandidates", "DisqualifiedRecipients", "RecipientValidated", "Leather", "Wool",
                "Wheat", "SourceTier", "DomainResolved", "OutboxQueued", "Status");
        Set<String> allowed = new HashSet<>(required);
        allowed.add("Recipient");
        requireFields(receipt, required, allowed);
        UUID pasture = uuid(receipt, "Pasture");
        UUID initiator = uuid(receipt, "CaptureInitiator");
        long generation = nonnegativeLong(receipt, "RaidGeneration");
        // The key must match the one built from this pasture and generation, and the capturing
        // village must parse as a village id.
        if (!key.equals(PastureWorldData.raidReceiptKey(pasture, generation))
                || VillageMissionTypes.VillageId.parse(string(receipt, "CapturingVillage", 64)) == null) {
            throw invalid("Raid receipt identity is invalid.");
        }
        PastureTier source = tier(integer(receipt, "SourceTier"));
        PastureBalance.TierStats stats = PastureBalance.stats(source);
        long leather = nonnegativeLong(receipt, "Leather");
        long wool = nonnegativeLong(receipt, "Wool");
        int wheat = integer(receipt, "Wheat");
        // Loot is limited by the source tier's stats: leather and wool up to the output capacity,
        // and wheat from 0 up to the wheat capacity.
        if (leather > stats.getOutputCapacity()
                || wool > stats.getOutputCapacity()
                || wheat < 0
                || wheat > stats.getWheatCapacity()) {
            throw invalid("Raid loot exceeds tier limits.");
        }
        Set<UUID> candidates = validateCandidates(receipt, stats.getMaximumHealth());
        Set<UUID> disqualified = validateDisqualified(receipt);
        // Recipient is read only when stored as a UUID; otherwise it is treated as absent.
        UUID recipient = receipt.func_186855_b("Recipient") ? receipt.func_186857_a("Recipient") : null;
        boolean validated = bool(receipt, "RecipientValidated");
        boolean resolved = bool(receipt, "DomainResolved");
        boolean queued = bool(receipt, "OutboxQueued");
        String status = string(receipt, "Status", 16);
        // The flags must follow prepared, then resolved, then queued. Unresolved means status
        // prepared and nothing queued, resolved but not queued means status resolved, and queued
        // needs resolution, validation, a recipient and status queued. A validated receipt needs a
        // recipient, who must be the initiator or a candidate and must not be disqualified.
        if ((validated && recipient == null)
                || (queued && (!resolved || !validated || recipient == null))
                || (recipient != null && ((!recipient.equals(initiator) && !candidates.contains(recipient))
                || disqualified.contains(recipient)))
                || (!resolved && (!"prepared".equals(status) || queued))
                || (resolved && !queued && !"resolved".equals(status))
                || (queued && !"queued".equals(status))) {
            throw invalid("Raid receipt phase is inconsistent.");
        }
    }

    /**
     * Accepts up to 256 rows, each holding exactly Player and Damage. Rows are sorted by damage,
     * highest first, with ties ordered by ascending UUID. Each damage is finite and in (0,
     * maximumHealth], and the running total may exceed maximumHealth only by 1e-6. With a maximum
     * of 100, damages 60 then 40 pass, but 60 then 41 fail on the total.
     */
    private static Set<UUID> validateCandidates(CompoundNBT receipt, double maximumHealth) {
        ListNBT list = compoundList(receipt, "LootCandidates", 256);
        Set<UUID> result = new HashSet<>();
        double total = 0.0;
        // Infinity lets the first row pass the ordering check whatever its damage.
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
            // result.add runs first, so a repeated player fails even when its damage would
            // otherwise fit the order.
            if (!result.add(id)
                    || !Double.isFinite(damage)
                    || damage <= 0.0
                    || damage > maximumHealth
                    || damage > priorDamage
                    || (Double.compare(damage, priorDamage) == 0
                    && priorId != null
                    && id.compareTo(priorId) < 0)) {
                throw invalid("Raid candidates are invalid.");
            }
            total += damage;
            if (!Double.isFinite(total) || total > maximumHealth + 1.0E-6D) {
                throw invalid("Raid contribution total exceeds facility health.");
            }
            priorDamage = damage;
            priorId = id;
        }
        return result;
    }

    /**
     * Expects a string list of at most 257 UUIDs in strictly ascending order, which rules out both
     * duplicates and unsorted entries.
     */
    private static Set<UUID> validateDisqualified(CompoundNBT receipt) {
        if (!receipt.func_150297_b("DisqualifiedRecipients", TAG_LIST)) {
            throw invalid("Disqualified list is missing.");
        }
        ListNBT list = (ListNBT) receipt.func_74781_a("DisqualifiedRecipients");
        // An empty list passes whatever element type it reports; only a non-empty list must hold
        // strings.
        if (list == null || (!list.isEmpty() && list.func_230528_d__() != TAG_STRING)
                || list.size() > 257) {
            throw invalid("Disqualified list is invalid.");
        }
        Set<UUID> result = new HashSet<>();
        UUID prior = null;
        for (int index = 0; index < list.size(); index++) {
            UUID id;
            try {
                // UUID.fromString throws IllegalArgumentException on malformed text, and that is
                // rethrown with the receipt's own message.
                id = UUID.fromString(list.func_150307_f(index));
            } catch (IllegalArgumentException exception) {
                throw invalid("Disqualified UUID is invalid.");
            }
            if (!result.add(id) || (prior != null && id.compareTo(prior) <= 0)) {
                throw invalid("Disqualified UUIDs are duplicated or unordered.");
            }
            prior = id;
        }
        return result;
    }

    /**
     * Returns the list only if it has at most maximum entries and, when non-empty, element type
     * 10, which the row reads in validateCandidates rely on.
     */
    private static ListNBT compoundList(CompoundNBT receipt, String key, int maximum) {
        if (!receipt.func_150297_b(key, TAG_LIST)) {
            throw invalid("Receipt list is missing.");
        }
        ListNBT list = (ListNBT) receipt.func_74781_a(key);
        if (list == null || (!list.isEmpty() && list.func_230528_d__() != 10)
                || list.size() > maximum) {
            throw invalid("Receipt list is malformed.");
        }
        return list;
    }

    /**
     * The compound's keys must equal the allowed set exactly, with both containment checks in
     * place.
     */
    private static void requireOnly(CompoundNBT nbt, Set<String> allowed) {
        if (!allowed.containsAll(nbt.func_150296_c()) || !nbt.func_150296_c().containsAll(allowed)) {
            throw invalid("Receipt fields do not match the schema.");
        }
    }

    /**
     * Looser than requireOnly: keys must fall within allowed and include every required name, so
     * optional fields may be absent.
     */
    private static void requireFields(CompoundNBT nbt, Set<String> required, Set<String> allowed) {
        if (!allowed.containsAll(nbt.func_150296_c()) || !nbt.func_150296_c().containsAll(required)) {
            throw invalid("Receipt fields do not match the schema.");
        }
    }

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
     * A long stored under any other tag type, or one below zero, is rejected.
     */
    private static long nonnegativeLong(CompoundNBT nbt, String key) {
        if (!nbt.func_150297_b(key, TAG_LONG) || nbt.func_74763_f(key) < 0L) {
            throw invalid("Receipt long is invalid: " + key);
        }
        return nbt.func_74763_f(key);
    }

    private static boolean bool(CompoundNBT nbt, String key) {
        if (!nbt.func_150297_b(key, TAG_BYTE)) {
            throw invalid("Receipt boolean is missing: " + key);
        }
        return nbt.func_74767_n(key);
    }

    /**
     * Strings must be non-empty, no longer than maximum, and free of leading or trailing
     * whitespace.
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
     * Turns an unknown tier level into the receipt's own error so every failure carries a receipt
     * message.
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
     * Returns the exception instead of throwing it, so each call site writes throw invalid(...)
     * and the compiler sees that control ends there.
     */
    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }
}
