/*
 * Applies a pasture defense purchase receipt to a copied PastureDomainState, and reports whether a
 * receipt's target is already reflected in the current state. Both entry points validate the state
 * and receipt, then compare the receipt's Pasture UUID with the state's id. On a mismatch or
 * unknown Type, applyDelta throws and isTargetAlreadyApplied returns false. Guard and boss paths
 * check that the receipt's source generation matches the live defense state, mutate only the copy,
 * verify the copy reached the receipt's targets, and mark the defense state changed before
 * returning it.
 */
package net.mcreator.iceeramen.systems.pasture;

import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseState;
import net.minecraft.nbt.CompoundNBT;

final class PastureDefensePurchaseEngine {
    private PastureDefensePurchaseEngine() {
    }

    /**
     * Every rejection throws IllegalStateException, so callers get either the fully checked copy
     * or no result, and the passed state is never mutated.
     */
    static PastureDomainState applyDelta(
            PastureDomainState current, String receiptKey, CompoundNBT receipt) {
        requireCurrent(current);
        PastureReceiptValidator.requireValid(receiptKey, receipt);
        if (!receipt.func_186855_b("Pasture")
                || !current.getPastureId().equals(receipt.func_186857_a("Pasture"))) {
            throw new IllegalStateException("Pasture defense receipt targets another pasture.");
        }
        String type = receipt.func_74779_i("Type");
        if ("guard_upgrade".equals(type)) {
            return applyGuardDelta(current, receipt);
        }
        if ("boss_contract".equals(type)) {
            return applyBossDelta(current, receipt);
        }
        throw new IllegalStateException("Pasture defense receipt has an unsupported purchase type.");
    }

    /**
     * Guard receipts match on target epoch and tier, boss receipts on target epoch, boss id and
     * replacement tick; another pasture or an unknown type yields false instead of throwing.
     */
    static boolean isTargetAlreadyApplied(
            PastureDomainState current, String receiptKey, CompoundNBT receipt) {
        requireCurrent(current);
        PastureReceiptValidator.requireValid(receiptKey, receipt);
        if (!receipt.func_186855_b("Pasture")
                || !current.getPastureId().equals(receipt.func_186857_a("Pasture"))) {
            return false;
        }
        FacilityDefenseState defense = current.getDefenseState();
        if ("guard_upgrade".equals(receipt.func_74779_i("Type"))) {
            return defense.getGuardEpoch() == receipt.func_74763_f("TargetGuardEpoch")
                    && defense.getGuardTier() == receipt.func_74762_e("TargetGuardTier");
        }
        if ("boss_contract".equals(receipt.func_74779_i("Type"))) {
            return defense.getBossContractEpoch() == receipt.func_74763_f("TargetBossEpoch")
                    && receipt.func_74779_i("BossId").equals(defense.getBossContractId())
                    && defense.getBossReplacementAvailableAtGameTick()
                            == receipt.func_74763_f("ReplacementAvailableAt");
        }
        return false;
    }

    private static PastureDomainState applyGuardDelta(
            PastureDomainState current, CompoundNBT receipt) {
        FacilityDefenseState source = current.getDefenseState();
        int sourceTier = receipt.func_74762_e("SourceGuardTier");
        long sourceEpoch = receipt.func_74763_f("SourceGuardEpoch");
        int targetTier = receipt.func_74762_e("TargetGuardTier");
        long targetEpoch = receipt.func_74763_f("TargetGuardEpoch");
        // The receipt must describe exactly one step: source tier 2 at epoch 7 only accepts target
        // tier 3 at epoch 8, and the live state must still be at tier 2, epoch 7.
        if (source.getGuardTier() != sourceTier
                || source.getGuardEpoch() != sourceEpoch
                || targetTier != sourceTier + 1
                || targetEpoch != sourceEpoch + 1L) {
            throw new IllegalStateException("Pasture guard receipt no longer matches its source generation.");
        }
        // The post-check confirms upgradeGuardTier advanced both tier and epoch to the receipt's
        // targets; if not, the throw discards the copy.
        PastureDomainState updated = current.copy();
        updated.getDefenseState().upgradeGuardTier(targetTier);
        if (updated.getDefenseState().getGuardTier() != targetTier
                || updated.getDefenseState().getGuardEpoch() != targetEpoch) {
            throw new IllegalStateException("Pasture guard receipt produced the wrong target generation.");
        }
        updated.markDefenseStateChanged();
        return updated;
    }

    private static PastureDomainState applyBossDelta(
            PastureDomainState current, CompoundNBT receipt) {
        FacilityDefenseState source = current.getDefenseState();
        String sourceBoss = receipt.func_74779_i("SourceBossId");
        // No current contract compares as the empty string, so a first-hire receipt must carry an
        // empty SourceBossId.
        String currentBoss = source.getBossContractId() == null ? "" : source.getBossContractId();
        long sourceEpoch = receipt.func_74763_f("SourceBossEpoch");
        long targetEpoch = receipt.func_74763_f("TargetBossEpoch");
        String targetBoss = receipt.func_74779_i("BossId");
        long preparedAt = receipt.func_74763_f("PreparedAt");
        long replacementAt = receipt.func_74763_f("ReplacementAvailableAt");
        // Besides the one-step epoch rule, the boss must change, ReplacementAvailableAt cannot
        // precede PreparedAt, a guard tier above zero is needed, and the current contract must
        // allow replacement at PreparedAt.
        if (source.getBossContractEpoch() != sourceEpoch
                || !sourceBoss.equals(currentBoss)
                || targetEpoch != sourceEpoch + 1L
                || targetBoss.equals(sourceBoss)
                || replacementAt < preparedAt
                || source.getGuardTier() <= 0
                || !source.isBossReplacementAvailableAt(preparedAt)) {
            throw new IllegalStateException("Pasture boss receipt no longer matches its source generation.");
        }
        PastureDomainState updated = current.copy();
        // The duration passed is replacementAt minus preparedAt, e.g. prepared at 1000 with
        // replacement at 25000 gives 24000; the check below then requires the copy's replacement
        // tick to equal 25000 exactly.
        boolean hired = updated.getDefenseState().hireBoss(
                targetBoss, preparedAt, replacementAt - preparedAt,
                updated.getDefenseState().getGuardTier());
        if (!hired
                || updated.getDefenseState().getBossContractEpoch() != targetEpoch
                || !targetBoss.equals(updated.getDefenseState().getBossContractId())
                || updated.getDefenseState().getBossReplacementAvailableAtGameTick() != replacementAt) {
            throw new IllegalStateException("Pasture boss receipt produced the wrong target generation.");
        }
        updated.markDefenseStateChanged();
        return updated;
    }

    /**
     * A null state is an argument error; otherwise the state's own validate runs before any
     * receipt field is read.
     */
    private static void requireCurrent(PastureDomainState current) {
        if (current == null) {
            throw new IllegalArgumentException("Current pasture state is required.");
        }
        current.validate();
    }
}
