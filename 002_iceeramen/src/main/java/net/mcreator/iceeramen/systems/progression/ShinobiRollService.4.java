package net.mcreator.iceeramen.systems.progression;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.jutsu.SageModeSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.world.server.ServerWorld;

public final class ShinobiRollService {
    /**
     * One shared SecureRandom decides every random outcome in this class, such as the injection
     * success check.
     */
    private static final SecureRandom RESULT_RANDOM = new SecureRandom();

    /**
     * Holds two tags that belong to one prepared clan batch. Neither tag may be null; the
     * constructor rejects null for either one.
     */
    private static final class PreparedClanBatch {
        private final CompoundNBT durableBatch;
        private final CompoundNBT revealBatch;

        private PreparedClanBatch(CompoundNBT durableBatch, CompoundNBT revealBatch) {
            if (durableBatch == null || revealBatch == null) {
                throw new IllegalArgumentException("Prepared clan batch copies cannot be null.");
            }

            this.durableBatch = durableBatch;
            this.revealBatch = revealBatch;
        }
    }

    public static final class NatureDefinition extends RollDefinition {
        private final List<String> extraUnlocks;

        private NatureDefinition(String id, String displayName, double chance, String unlockId,
                                 List<String> extraUnlocks, String iconItemPath) {
            super(id, displayName, ShinobiRollRarity.COMMON, chance, unlockId, iconItemPath);
            // A null list becomes an empty list. A non-null list is wrapped in a read-only view,
            // so callers cannot change it through the getter.
            this.extraUnlocks = extraUnlocks == null ? Collections.emptyList()
                    : Collections.unmodifiableList(extraUnlocks);
        }

        public List<String> getExtraUnlocks() {
            return extraUnlocks;
        }
    }

    public static final class DnaDefinition extends RollDefinition {
        private final boolean basicNature;

        private DnaDefinition(String id, String displayName, ShinobiRollRarity rarity, double chance,
                              boolean basicNature, String unlockId, String iconItemPath) {
            super(id, displayName, rarity, chance, unlockId, iconItemPath);
            this.basicNature = basicNature;
        }

        public boolean isBasicNature() {
            return basicNature;
        }
    }

    public static final class SwordDefinition extends RollDefinition {
        private final String itemPath;

        private SwordDefinition(String id, String displayName, double chance, String itemPath) {
            // Swords are always LEGENDARY and have an empty unlock id. The item path is passed to
            // the parent as the icon and is also kept for the option tag.
            super(id, displayName, ShinobiRollRarity.LEGENDARY, chance, "", itemPath);
            this.itemPath = itemPath == null ? "" : itemPath;
        }

        public String getItemPath() {
            return itemPath;
        }

        @Override
        protected CompoundNBT toOptionTag() {
            CompoundNBT tag = super.toOptionTag();
            // Adds "item_id" on top of the parent's option fields, so a sword option carries the
            // item it grants.
            tag.func_74778_a("item_id", itemPath);
            return tag;
        }
    }

    public static final class SageModeRollDefinition extends RollDefinition {
        private final SageModeSystem.Definition modeDefinition;

        private SageModeRollDefinition(String requirementId, ShinobiRollRarity rarity, double chance,
                                       String iconItemPath) {
            // The requirement id is resolved through SageModeSystem first, so the id, display name
            // and unlock id all come from that mode definition.
            this(SageModeSystem.requireDefinition(requirementId), rarity, chance, iconItemPath);
        }

        private SageModeRollDefinition(SageModeSystem.Definition modeDefinition, ShinobiRollRarity rarity,
                                       double chance, String iconItemPath) {
            super(modeDefinition.getRequirementId(), modeDefinition.getDisplayName(), rarity, chance,
                    modeDefinition.getUnlockId(), iconItemPath);
            this.modeDefinition = modeDefinition;
        }

        public SageModeSystem.Definition getModeDefinition() {
            return modeDefinition;
        }
    }

    public static final class ClanBranchDefinition extends RollDefinition {
        private ClanBranchDefinition(String id, String displayName, double chance, String unlockId,
                                     String iconItemPath) {
            this(id, displayName, ShinobiRollRarity.COMMON, chance, unlockId, iconItemPath);
        }

        private ClanBranchDefinition(String id, String displayName, ShinobiRollRarity rarity, double chance,
                                     String unlockId, String iconItemPath) {
            super(id, displayName, rarity, chance, unlockId, iconItemPath);
        }

        /**
         * Returns the same instance when the rarity already matches. Otherwise it returns a copy
         * that keeps every other field.
         */
        private ClanBranchDefinition withRarity(ShinobiRollRarity rarity) {
            if (getRarity() == rarity) {
                return this;
            }

            return new ClanBranchDefinition(getId(), getDisplayName(), rarity, getChancePercent(),
                    getUnlockId(), getIconItemPath());
        }
    }

    public static boolean hasPendingSageModeBatch(ServerPlayerEntity player) {
        return player != null && hasPendingSageModeBatch(ShinobiDnaService.getData(player));
    }

    /**
     * An absent key or an empty compound means no batch. A non-compound value throws. Any other
     * value must pass payload validation before this returns true.
     */
    private static boolean hasPendingSageModeBatch(CompoundNBT data) {
        if (data == null) {
            return false;
        }
        if (!data.func_74764_b("pending_sage_mode_batch")) {
            return false;
        }
        if (!data.func_150297_b("pending_sage_mode_batch", 10)) {
            throw new IllegalStateException("Saved Sage Mode batch must be a compound tag.");
        }
        CompoundNBT batch = data.func_74775_l("pending_sage_mode_batch");
        if (batch.isEmpty()) {
            return false;
        }
        validateSageModeBatchPayload(batch);
        return true;
    }

    /**
     * Handles at most one kind of pending work per call, in the order below. Returns true when
     * pending work exists or queued identify work was handled.
     */
    public static boolean recoverPendingRolls(ServerPlayerEntity player, boolean resendReveal) {
        ServerPlayerEntity target = requirePlayer(player, "pending roll recovery");
        // A cheap pre-check on the raw tag. It lets players with no pending work skip the
        // diagnostics scope.
        if (!mayHavePendingRollWork(target)) {
            return false;
        }

        try (IceeServerDiagnostics.Scope ignored =
                     IceeServerDiagnostics.begin("roll.pending_recovery", 0L,
                             target.field_70170_p instanceof ServerWorld
                                     ? (ServerWorld) target.field_70170_p : null);) {
            CompoundNBT data = ShinobiDnaService.getData(target);
            ignored.workload(data.func_150296_c().size());
            boolean pendingRoll = ShinobiDnaService.hasPendingRoll(data);
            boolean pendingClanBatch = hasPendingClanBatch(data);
            boolean pendingSwordBatch = hasPendingSwordBatch(data);
            boolean pendingSageModeBatch = hasPendingSageModeBatch(data);
            boolean pendingOutfitBatch = hasPendingOutfitBatch(data);
            boolean pendingHalloweenWeaponBatch = hasPendingWeaponBatch(data);
            boolean pendingStorySealBatch = StorySealService.hasPendingBatch(data);
            int queuedIdentifyRemaining = ShinobiDnaService.getDnaIdentifyQueueRemaining(data);
            boolean queuedIdentify = queuedIdentifyRemaining > 0;
            // A saved Sage Mode batch must be the only pending process. If it shares the save with
            // any other pending roll, batch or queued identify, this throws instead of choosing
            // one.
            if (pendingSageModeBatch && (pendingRoll
                    || pendingClanBatch
                    || pendingSwordBatch
                    || pendingOutfitBatch
                    || pendingHalloweenWeaponBatch
                    || pendingStorySealBatch
                    || queuedIdentify)) {
                throw new IllegalStateException("Saved Sage Mode batch overlaps another roll process.");
            }

            if (pendingRoll) {
                // A single roll that can be finalized ends here, and its reveal is not resent.
                if (finalizePendingRollIfReady(target)) {
                    return true;
                }
                if (resendReveal) {
                    resendPendingRollReveal(target);
                }
                return true;
            }
            if (pendingClanBatch) {
                if (resendReveal) {
                    resendPendingClanBatchReveal(target, true);
                }
                return true;
            }
            if (pendingSwordBatch) {
                if (resendReveal) {
                    resendPendingSwordBatchReveal(target, true);
                }
                return true;
            }
            if (pendingSageModeBatch) {
                if (resendReveal) {
                    resendPendingSageModeBatchReveal(target, true);
                }
                return true;
            }
            if (pendingOutfitBatch) {
                if (resendReveal) {
                    resendPendingOutfitBatchReveal(target, true);
                }
                return true;
            }
            if (pendingHalloweenWeaponBatch) {
                if (resendReveal) {
                    resendPendingWeaponBatchReveal(target, true);
                }
                return true;
            }
            if (pendingStorySealBatch) {
                if (resendReveal) {
                    StorySealService.resendPendingBatchReveal(target, true);
                }
                return true;
            }
            // Queued DNA identifies only start once every pending roll and batch above is absent.
            return startNextQueuedDnaIdentifyFromConfirmedIdle(target, data, queuedIdentifyRemaining);
        }
    }

    private static boolean mayHavePendingRollWork(ServerPlayerEntity player) {
        CompoundNBT root = player.getPersistentData();
        // A missing or non-compound DNA root returns true, so the full path runs and decides what
        // to do with that tag.
        if (!root.func_74764_b("iceeramen_dna") || !root.func_150297_b("iceeramen_dna", 10)) {
            return true;
        }
        CompoundNBT data = root.func_74775_l("iceeramen_dna");
        return ShinobiDnaService.mayHavePendingSingleOrQueuedIdentify(data)
                || hasPotentialPendingBatch(data, "pending_clan_batch")
                || hasPotentialPendingBatch(data, "pending_sword_batch")
                || hasPotentialPendingBatch(data, "pending_sage_mode_batch")
                || hasPotentialPendingBatch(data, "pending_outfit_batch")
                || hasPotentialPendingBatch(data, "pending_halloween_weapon_batch")
                || hasPotentialPendingBatch(data, "pending_story_seal_batch");
    }

    private static boolean hasPotentialPendingBatch(CompoundNBT data, String key) {
        if (!data.func_74764_b(key)) {
            return false;
        }
        // A value that is not a compound counts as possible work, so the full check still runs and
        // can reject it.
        return !data.func_150297_b(key, 10) || !data.func_74775_l(key).isEmpty();
    }

    public static void claimSwordBatchCard(ServerPlayerEntity player, String batchId, int index) {
        ServerPlayerEntity target = requirePlayer(player, "sword batch card claim");
        String expectedBatchId = requireBatchId(batchId, "sword batch card claim");
        CompoundNBT data = ShinobiDnaService.getData(target);
        CompoundNBT batch = pendingBatchForClaim(target, data, "pending_sword_batch", expectedBatchId, "sword");
        if (batch == null) {
            return;
        }

        ListNBT results = batch.func_150295_c("results", 10);
        // An index outside the results list is ignored without changing anything.
        if (!isClaimIndex(index, results.size())) {
            return;
        }

        // Works on a copy, so the saved list stays unchanged until the rebuilt list is written
        // back.
        CompoundNBT entry = results.func_150305_b(index).func_74737_b();
        // A card that was already claimed is ignored, so a repeated claim grants nothing.
        if (entry.func_74767_n("claimed")) {
            return;
        }

        SwordDefinition definition = requireSwordDefinition(
                entry.func_74779_i("result_id"),
                "sword batch " + expectedBatchId + " index " + index
        );
        // The definition and reward item are resolved before any state changes, so an unknown
        // result id fails while the card is still unclaimed.
        Item reward = requireSwordRewardItem(definition);

        ListNBT updated = new ListNBT();
        boolean complete = true;
        // Rebuilds the list from copies and marks only the claimed index. The batch is complete
        // only when every entry is claimed. Example: with 3 cards and cards 0 and 1 already
        // claimed, claiming card 2 completes the batch.
        for (int i = 0; i < results.size(); i++) {
            CompoundNBT current = results.func_150305_b(i).func_74737_b();
            if (i == index) {
                current.func_74757_a("claimed", true);
            }

            if (!current.func_74767_n("claimed")) {
                complete = false;
            }

            updated.add(current);
        }

        batch.func_218657_a("results", updated);
        // A complete batch is removed from the save. Otherwise the updated batch replaces the
        // saved one.
        if (complete) {
            data.func_82580_o("pending_sword_batch");
        } else {
            data.func_218657_a("pending_sword_batch", batch);
        }

        // The sword is granted only after the claimed flag has been saved.
        grantSword(target, reward);
        ShinobiUnlockService.message(target, "Legendary sword received: " + definition.getDisplayName() + ".");
        boolean firstClaim = ShinobiDnaService.recordSwordDrawn(target, definition.getId());
        sendClaimResult(target, "sword", expectedBatchId, index, firstClaim,
                firstClaim ? "" : "ANOTHER COPY", "", "");
        IceeMenuNetwork.sendSnapshot(target, false);
    }

    public static int rollSageMode(ServerPlayerEntity player, int count) {
        ServerPlayerEntity target = requirePlayer(player, "Sage Mode roll");
        // The tutorial check runs before the count check, so during the tutorial even an invalid
        // count returns 0 without throwing.
        if (ShinobiTutorialSystem.isActive(target)) {
            ShinobiUnlockService.message(target, "Sage Mode rolls unlock after the tutorial.");
            IceeMenuNetwork.sendSnapshot(target, false);
            return 0;
        }
        if (count <= 0) {
            throw new IllegalArgumentException("Sage Mode roll count must be positive: " + count + ".");
        }
        if (rejectPending(target)) {
            return 0;
        }
        int credits = ShinobiDnaService.getSageModeRollCredits(target);
        if (credits <= 0) {
            ShinobiUnlockService.message(target, "Sage Credit required.");
            IceeMenuNetwork.sendSnapshot(target, false);
            return 0;
        }

        // Capped by both the 20-card limit and the available credits. Example: asking for 50 with
        // 12 credits rolls 12; asking for 50 with 30 credits rolls 20.
        count = Math.min(20, Math.min(count, credits));
        // Consuming credits can still fail after the read above. In that case nothing is rolled.
        if (!ShinobiDnaService.consumeSageModeRollCredits(target, count)) {
            ShinobiUnlockService.message(target, "Sage Credit required.");
            IceeMenuNetwork.sendSnapshot(target, false);
            return 0;
        }
        ListNBT results = new ListNBT();
        for (int i = 0; i < count; i++) {
            results.add(createSageModeBatchResultTag(i, rollSageModeDefinition()));
        }

        beginPendingSageModeBatch(target, results, count);
        IceeMenuNetwork.sendSnapshot(target, false);
        return count;
    }

    public static int resendPendingSageModeBatchReveal(ServerPlayerEntity player) {
        return resendPendingSageModeBatchReveal(player, false);
    }

    public static void claimSageModeBatchCard(ServerPlayerEntity player, String batchId, int index) {
        ServerPlayerEntity target = requirePlayer(player, "Sage Mode batch card claim");
        String expectedBatchId = requireCanonicalBatchId(batchId, "Sage Mode batch card claim");
        CompoundNBT data = ShinobiDnaService.getData(target);
        CompoundNBT batch = pendingBatchForClaim(target, data, "pending_sage_mode_batch", expectedBatchId, "sage mode");
        if (batch == null) {
            return;
        }

        ListNBT results = batch.func_150295_c("results", 10);
        if (!isClaimIndex(index, results.size())) {
            return;
        }

        CompoundNBT entry = results.func_150305_b(index).func_74737_b();
        if (entry.func_74767_n("claimed")) {
            return;
        }

        SageModeRollDefinition definition = requireSageModeDefinition(
                entry.func_74779_i("result_id"),
                "Sage Mode batch " + expectedBatchId + " index " + index
        );

        // Unlike swords, acquisition runs before the claimed flag is saved.
        SageModeAcquisitionService.AcquisitionResult acquisition =
                SageModeAcquisitionService.acquire(target, definition.getId());

        ListNBT updated = new ListNBT();
        boolean complete = true;
        for (int i = 0; i < results.size(); i++) {
            CompoundNBT current = results.func_150305_b(i).func_74737_b();
            if (i == index) {
                current.func_74757_a("claimed", true);
            }

            if (!current.func_74767_n("claimed")) {
                complete = false;
            }

            updated.add(current);
        }

        batch.func_218657_a("results", updated);
        if (complete) {
            data.func_82580_o("pending_sage_mode_batch");
        } else {
            data.func_218657_a("pending_sage_mode_batch", batch);
        }

        // A key opening alone sends no message here; its label goes out with the claim result
        // instead.
        if (acquisition.isNewUnlock()) {
            ShinobiUnlockService.message(target, "Sage Mode awakened: "
                    + acquisition.getDefinition().getDisplayName() + ".");
        } else if (!acquisition.isKeyOpened()) {
            ShinobiUnlockService.message(target, "Already awakened: "
                    + acquisition.getDefinition().getDisplayName() + ".");
        }

        // A key opening counts as a first claim. Its "SAGE TRIAL" label takes precedence over
        // "ALREADY AWAKENED".
        boolean firstClaim = acquisition.isNewUnlock() || acquisition.isKeyOpened();
        sendClaimResult(target, "sage", expectedBatchId, index, firstClaim,
                acquisition.isKeyOpened() ? "SAGE TRIAL" : firstClaim ? "" : "ALREADY AWAKENED", "", "");
        IceeMenuNetwork.sendSnapshot(target, false);
    }

    public static void identifyDna(ServerPlayerEntity player) {
        identifyDna(player, 1, false);
    }

    public static void identifyDna(ServerPlayerEntity player, int count) {
        identifyDna(player, count, false);
    }

    public static void identifyDna(ServerPlayerEntity player, int count, boolean fastVisual) {
        ServerPlayerEntity target = requirePlayer(player, "DNA identify");
        // A false result from the tutorial preparation stops the identify with nothing consumed.
        if (!ShinobiTutorialSystem.prepareDnaIdentify(target)) {
            return;
        }
        if (rejectPending(target)) {
            return;
        }
        int available = ShinobiDnaService.getUnidentifiedDna(target);
        if (available <= 0) {
            ShinobiUnlockService.message(target, "No unidentified DNA available.");
            IceeMenuNetwork.sendSnapshot(target, false);
            return;
        }

        // At least 1 and at most what is available. Example: count 0 with 5 available consumes 1;
        // count 8 with 5 available consumes 5.
        int consumed = Math.min(Math.max(1, count), available);
        if (!ShinobiDnaService.consumeUnidentifiedDna(target, consumed)) {
            ShinobiUnlockService.message(target, "No unidentified DNA available.");
            IceeMenuNetwork.sendSnapshot(target, false);
            return;
        }
        // One identify starts now and the rest wait in the queue. Example: consuming 5 queues 4.
        // The fast-visual flag is stored for the queued ones.
        ShinobiDnaService.setDnaIdentifyQueueRemaining(target, Math.max(0, consumed - 1));
        ShinobiDnaService.setDnaIdentifyQueueFastVisual(target, fastVisual);
        beginDnaIdentifyRoll(target, fastVisual);
    }

    public static void injectDna(ServerPlayerEntity player, String dnaId) {
        ServerPlayerEntity target = requirePlayer(player, "DNA injection");
        // Here pending work is checked before the tutorial, which is the reverse of rollSageMode.
        if (rejectPending(target)) {
            return;
        }
        if (ShinobiTutorialSystem.isActive(target)) {
            ShinobiUnlockService.message(target, "DNA injection unlocks after the tutorial.");
            IceeMenuNetwork.sendSnapshot(target, false);
            return;
        }

        DnaDefinition definition = requireDnaDefinition(dnaId, "DNA injection");
        if (ShinobiUnlockService.hasUnlock(target, definition.getUnlockId())) {
            ShinobiUnlockService.message(target, definition.getDisplayName() + " is already unlocked.");
            IceeMenuNetwork.sendSnapshot(target, false);
            return;
        }

        // The chance is read before the sample is consumed.
        double chance = ShinobiDnaService.getInjectionChancePercent(target, definition);
        if (!ShinobiDnaService.consumeDna(target, definition.getId())) {
            ShinobiUnlockService.message(target, "No " + definition.getDisplayName() + " in your DNA collection.");
            IceeMenuNetwork.sendSnapshot(target, false);
            return;
        }

        // nextDouble is in [0, 1). A chance of 25 succeeds for draws below 0.25, a chance of 0
        // never succeeds, and 100 or more always succeeds.
        boolean success = RESULT_RANDOM.nextDouble() * 100.0D < chance;
        // The outcome is fixed here, before the pending roll is created.
        beginPendingRoll(target, "dna_injection", definition, success, chance, createDnaOptionsSnapshot(), "dna_collection",
                definition.getId());
    }

    public static void recombineDna(ServerPlayerEntity player, String dnaId) {
        ServerPlayerEntity target = requirePlayer(player, "DNA recombination");
        if (rejectPending(target)) {
            return;
        }
        if (ShinobiTutorialSystem.isActive(target)) {
            ShinobiUnlockService.message(target, "DNA recombination unlocks after the tutorial.");
            IceeMenuNetwork.sendSnapshot(target, false);
            return;
        }

        DnaDefinition definition = requireDnaDefinition(dnaId, "DNA recombination");
        // Recombination takes 10 samples of the same DNA. If fewer are present, the roll does not
        // start.
        if (!ShinobiDnaService.consumeDna(target, definition.getId(), 10)) {
            ShinobiUnlockService.message(target, "Recombination requires 10 " + definition.getDisplayName() + " samples.");
            IceeMenuNetwork.sendSnapshot(target, false);
            return;
        }
        beginPendingRecombine(target, definition);
    }

    public static String detectUnlockedStarterNature(ServerPlayerEntity player) {
        if (player == null) {
            return "";
        }

        // The first nature in list order that the player has unlocked wins.
        for (NatureDefinition nature : NATURES) {
            if (ShinobiUnlockService.hasUnlock(player, nature.getUnlockId())) {
                return nature.getId();
            }
        }

        return "";
    }

    public static String detectUnlockedClan(ServerPlayerEntity player) {
        if (player == null) {
            return "";
        }

        // The first clan in list order that the player has unlocked wins.
        for (ClanDefinition clan : CLANS) {
            if (ShinobiUnlockService.hasUnlock(player, clan.getUnlockId())) {
                return clan.getId();
            }
        }

        return "";
    }

    public static String getNatureDisplayName(String natureId) {
        // Null or empty ids get a placeholder name instead of a lookup.
        if (natureId == null || natureId.isEmpty()) {
            return "Unrolled";
        }

        return requireNatureDefinition(natureId, "nature display lookup").getDisplayName();
    }

    public static String getClanDisplayName(String clanId) {
        if (clanId == null || clanId.isEmpty()) {
            return "None";
        }

        return requireClanDefinition(clanId, "clan display lookup").getDisplayName();
    }

    public static DnaDefinition getDnaDefinition(String dnaId) {
        // A null id and an unknown id both return null here, unlike the lookups that require a
        // definition.
        if (dnaId == null) {
            return null;
        }

        for (DnaDefinition definition : DNA) {
            if (definition.getId().equals(dnaId)) {
                return definition;
            }
        }

        return null;
    }

    public static ListNBT createNatureOptionsSnapshot() {
        ListNBT list = new ListNBT();
        for (NatureDefinition definition : NATURES) {
            list.add(definition.toOptionTag());
        }
        return list;
    }

    public static ListNBT createDnaOptionsSnapshot() {
        ListNBT list = new ListNBT();
        for (DnaDefinition definition : DNA) {
            list.add(definition.toOptionTag());
        }
        return list;
    }

    public static ListNBT createClanOptionsSnapshot() {
        return createClanOptionsSnapshot(null);
    }

    public static ListNBT createClanOptionsSnapshot(ServerPlayerEntity player) {
        ListNBT list = new ListNBT();
        // The clan list shown depends on whether the player has the base Rinnegan.
        for (ClanDefinition definition : getClanDefinitions(RinneganPathProgression.hasBaseRinnegan(player))) {
            list.add(definition.toOptionTag());
        }
        return list;
    }

    public static ListNBT createSwordOptionsSnapshot() {
        ListNBT list = new ListNBT();
        for (SwordDefinition definition : SWORDS) {
            list.add(definition.toOptionTag());
        }
        return list;
    }

    private static void rollClanInternal(ServerPlayerEntity player, String source, String sequenceId) {
        ClanDefinition clan = rollClanDefinition(player);
        // The branch is always rolled from the clan chosen just above.
        ClanBranchDefinition branch = clan.rollBranch();
        beginPendingClanRoll(player, clan, branch, source, sequenceId);
    }

    private static void rollClanCardBatch(ServerPlayerEntity player, int count, boolean tutorial) {
        // Clamped to 1..20. Example: 0 rolls 1 card, and 35 rolls 20.
        int amount = Math.max(1, Math.min(20, count));
        ListNBT results = new ListNBT();
        for (int i = 0; i < amount; i++) {
            ClanDefinition clan = rollClanDefinition(player);
            ClanBranchDefinition branch = clan.rollBranch();
            results.add(createClanBatchResultTag(i, clan, branch));
        }
        beginPendingClanBatch(player, results, amount, tutorial);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Rolls the same way as rollClanCardBatch, but it only returns prepared copies. It does not
     * start the batch or send a snapshot.
     */
    private static PreparedClanBatch prepareClanCardBatch(
            ServerPlayerEntity player, int count, boolean tutorial, String progressionSource) {
        int amount = Math.max(1, Math.min(20, count));
        ListNBT results = new ListNBT();
        for (int i = 0; i < amount; i++) {
            ClanDefinition clan = rollClanDefinition(player);
            ClanBranchDefinition branch = clan.rollBranch();
            results.add(createClanBatchResultTag(i, clan, branch));
        }
        return preparePendingClanBatch(player, results, amount, tutorial, progressionSource);
    }
}
