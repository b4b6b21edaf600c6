/*
 * Adds clan-roll credits and, when the single-player auto-open option is on, records how many are
 * queued to be rolled automatically in a batch. Each grant first runs validateEligibleCreditGrant,
 * which does the same null, sign, overflow and saved-state checks without writing, and only then
 * changes credits and the queue. With auto-open off, credits are added plainly and any queue or
 * pending batch is cleared. A server player tick every 20 ticks calls tryOpenQueuedCredits, which
 * either resends a pending batch reveal or rolls the queued count capped at current credits.
 */
package net.mcreator.iceeramen.systems.singleplayer;

import net.mcreator.iceeramen.config.SinglePlayerAdventureConfig;
import net.mcreator.iceeramen.systems.progression.ShinobiDnaService;
import net.mcreator.iceeramen.systems.progression.ShinobiRollService;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class SinglePlayerClanRerollAutoOpenService {
    /**
     * Key inside the DNA compound for the non-negative int count of credits waiting to be
     * auto-rolled. Every read caps it at the player's current credits.
     */
    static final String QUEUED_CREDITS_KEY = "singleplayer_auto_clan_roll_credits";
    /**
     * Standard NBT type ids for the typed contains checks: 3 is int and 10 is compound.
     */
    private static final int TAG_INT = 3;
    private static final int TAG_COMPOUND = 10;
    private static final int AUTO_OPEN_CHECK_INTERVAL_TICKS = 20;

    private SinglePlayerClanRerollAutoOpenService() {
    }

    /**
     * Drop and level grants share one path and differ only by name.
     */
    public static void grantDropCredits(ServerPlayerEntity player, int amount) {
        grantEligibleCredits(player, amount);
    }

    public static void grantLevelCredits(ServerPlayerEntity player, int amount) {
        grantEligibleCredits(player, amount);
    }

    /**
     * Runs the same precondition checks as a grant without changing any state.
     */
    public static void validateDropCreditGrant(ServerPlayerEntity player, int amount) {
        validateEligibleCreditGrant(player, amount);
    }

    /**
     * Validation runs first, so any exception leaves no partial state. A zero amount stops after
     * validation.
     */
    private static void grantEligibleCredits(ServerPlayerEntity player, int amount) {
        boolean autoOpen = validateEligibleCreditGrant(player, amount);
        if (amount == 0) {
            return;
        }
        if (!autoOpen) {
            ShinobiDnaService.addClanRollCredits(player, amount);
            clearAutoOpenState(player);
            return;
        }
        CompoundNBT data = ShinobiDnaService.getData(player);
        int currentCredits = ShinobiDnaService.getClanRollCredits(player);
        // If credits were spent elsewhere, the stale queue is capped first. Example: stored queue
        // 5 with 3 credits gives min(5,3)=3, and a grant of 2 then writes a queue of 5.
        int queuedCredits = Math.min(readQueuedCredits(data), currentCredits);
        int updatedQueue = Math.addExact(queuedCredits, amount);
        ShinobiDnaService.addClanRollCredits(player, amount);
        data.func_74768_a(QUEUED_CREDITS_KEY, updatedQueue);
    }

    /**
     * Mirrors grantEligibleCredits without changing any state and reports
     * whether the credits would be queued for automatic opening.
     */
    private static boolean validateEligibleCreditGrant(ServerPlayerEntity player, int amount) {
        if (player == null) {
            throw new IllegalArgumentException(
                    "Automatic clan-reroll delivery requires a server player.");
        }
        if (amount < 0) {
            throw new IllegalArgumentException(
                    "Automatic clan-reroll delivery amount cannot be negative: "
                            + amount);
        }
        if (amount == 0) {
            return isAutoOpenEnabled(player);
        }
        CompoundNBT data = ShinobiDnaService.getData(player);
        int currentCredits = ShinobiDnaService.getClanRollCredits(player);
        Math.addExact(currentCredits, amount);
        boolean autoOpen = isAutoOpenEnabled(player);
        if (autoOpen) {
            int queuedCredits = Math.min(readQueuedCredits(data), currentCredits);
            Math.addExact(queuedCredits, amount);
        } else if (ShinobiRollService.mayHavePendingSinglePlayerAutoClanBatch(data)) {
            // Called only so that invalid pending batch state fails here.
            ShinobiRollService.hasPendingSinglePlayerAutoClanBatch(player);
        }
        return autoOpen;
    }

    /**
     * Returns true only when a reveal was resent or a new batch rolled at least once. It clears
     * state when auto-open is disabled and waits while the player is not alive.
     */
    public static boolean tryOpenQueuedCredits(ServerPlayerEntity player) {
        if (player == null || !hasPotentialAutoOpenWork(player)) {
            return false;
        }
        if (!isAutoOpenEnabled(player)) {
            clearAutoOpenState(player);
            return false;
        }
        if (!player.func_70089_S()) {
            return false;
        }
        // A pending batch reveal takes precedence over rolling new credits.
        CompoundNBT rawData = player.getPersistentData().func_74775_l("iceeramen_dna");
        if (ShinobiRollService.mayHavePendingSinglePlayerAutoClanBatch(rawData)
                && ShinobiRollService.resendPendingSinglePlayerAutoClanBatchReveal(player)
                > 0) {
            return true;
        }
        CompoundNBT data = ShinobiDnaService.getData(player);
        int queuedCredits = readQueuedCredits(data);
        if (queuedCredits <= 0) {
            data.func_82580_o(QUEUED_CREDITS_KEY);
            return false;
        }
        // The queue is kept, not cleared, while a tutorial or another roll is pending, so a later
        // check retries it.
        if (ShinobiTutorialSystem.isActive(player) || ShinobiRollService.hasAnyPendingRoll(player)) {
            return false;
        }
        int currentCredits = ShinobiDnaService.getClanRollCredits(player);
        // Example: a queue of 4 with 1 credit left rolls 1 and stores 1, and zero credits removes
        // the key.
        queuedCredits = Math.min(queuedCredits, currentCredits);
        if (queuedCredits <= 0) {
            data.func_82580_o(QUEUED_CREDITS_KEY);
            return false;
        }
        data.func_74768_a(QUEUED_CREDITS_KEY, queuedCredits);
        return ShinobiRollService.rollSinglePlayerAutoClanBatch(player, queuedCredits) > 0;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Skips the START phase and any player that is not a server player.
        if (event == null || event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayerEntity)
                || event.player.field_70170_p.func_201670_d()) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.player;
        // Modulo 20 on the player's tick counter spaces the checks 20 ticks apart.
        if (Math.floorMod(player.field_70173_aa, AUTO_OPEN_CHECK_INTERVAL_TICKS) == 0
                && hasPotentialAutoOpenWork(player)) {
            tryOpenQueuedCredits(player);
        }
    }

    private static boolean isAutoOpenEnabled(ServerPlayerEntity player) {
        SinglePlayerAdventureConfig.Values config = SinglePlayerAdventureConfig.values();
        return LocalSinglePlayerPolicy.isEnabledFor(player)
                && config.enabled.get()
                && config.autoOpenClanRerollsEnabled.get();
    }

    /**
     * There is work only if the DNA entry is a compound that holds a queue key or may hold a
     * pending batch. The typed check avoids reading a non-compound value.
     */
    private static boolean hasPotentialAutoOpenWork(ServerPlayerEntity player) {
        CompoundNBT root = player.getPersistentData();
        if (!root.func_74764_b("iceeramen_dna")) {
            return false;
        }
        if (!root.func_150297_b("iceeramen_dna", TAG_COMPOUND)) {
            return false;
        }
        CompoundNBT data = root.func_74775_l("iceeramen_dna");
        return data.func_74764_b(QUEUED_CREDITS_KEY)
                || ShinobiRollService.mayHavePendingSinglePlayerAutoClanBatch(data);
    }

    /**
     * A missing key reads as 0. A non-int or negative stored value throws IllegalStateException
     * instead of being repaired.
     */
    private static int readQueuedCredits(CompoundNBT data) {
        if (!data.func_74764_b(QUEUED_CREDITS_KEY)) {
            return 0;
        }
        if (!data.func_150297_b(QUEUED_CREDITS_KEY, TAG_INT)) {
            throw new IllegalStateException(
                    "Saved automatic clan-reroll queue must be an integer.");
        }
        int queued = data.func_74762_e(QUEUED_CREDITS_KEY);
        if (queued < 0) {
            throw new IllegalStateException(
                    "Saved automatic clan-reroll queue cannot be negative: " + queued);
        }
        return queued;
    }

    /**
     * Releases any pending batch before dropping the queue key. Does nothing when the DNA entry is
     * absent or not a compound.
     */
    private static void clearAutoOpenState(ServerPlayerEntity player) {
        CompoundNBT root = player.getPersistentData();
        if (root.func_150297_b("iceeramen_dna", TAG_COMPOUND)) {
            CompoundNBT data = root.func_74775_l("iceeramen_dna");
            if (ShinobiRollService.mayHavePendingSinglePlayerAutoClanBatch(data)) {
                ShinobiRollService.releasePendingSinglePlayerAutoClanBatch(player);
            }
            data.func_82580_o(QUEUED_CREDITS_KEY);
        }
    }
}
