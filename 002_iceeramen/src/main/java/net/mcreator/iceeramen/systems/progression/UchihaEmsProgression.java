/*
 * Reads and grants the Eternal Mangekyo Sharingan unlocks through ShinobiUnlockService. The
 * ownership checks accept any entity and return false for null. The granting paths reject anything
 * but a server player with IllegalArgumentException. onEmsNodeUnlocked expects the tree to have
 * already granted the EMS unlock, then hands off to Susanoo reconciliation.
 */
package net.mcreator.iceeramen.systems.progression;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;

public final class UchihaEmsProgression {
    public static final String REQUIREMENT_ID = "eternal_mangekyo_sharingan";
    public static final String NODE_ID = "eternal_mangekyo_sharingan";
    public static final String EMS_UNLOCK_ID = "iceeramen:" + REQUIREMENT_ID + "_unlock";
    public static final String EYE_DROP_UNLOCK_ID =
            "iceeramen:mangekyo_sharingan_eye_drop";
    public static final String UCHIHA_UNLOCK_ID = "iceeramen:uchiha";
    public static final String SASUKE_BRANCH_UNLOCK_ID = "iceeramen:sasuke_uchiha";
    public static final String ITACHI_BRANCH_UNLOCK_ID = "iceeramen:itachi_uchiha";

    private UchihaEmsProgression() {
    }

    @Deprecated
    public static boolean recordEyeDrop(ServerPlayerEntity player) {
        return recordEyeDrop(player, true);
    }

    @Deprecated
    public static boolean recordEyeDrop(ServerPlayerEntity player, boolean sendSnapshot) {
        requireServerPlayer(player, "Mangekyo Sharingan Eye Drop reward");
        boolean changed = ShinobiUnlockService.grantUnlock(player, EYE_DROP_UNLOCK_ID);
        if (changed && sendSnapshot) {
            IceeMenuNetwork.sendSnapshot(player, false);
        }
        return changed;
    }

    public static boolean hasEyeDrop(Entity entity) {
        return entity != null && ShinobiUnlockService.hasUnlock(entity, EYE_DROP_UNLOCK_ID);
    }

    public static boolean ownsEms(Entity entity) {
        return entity != null && ShinobiUnlockService.hasUnlock(entity, EMS_UNLOCK_ID);
    }

    /**
     * True if any one of three Mangekyo unlocks is held; the EMS unlock itself is not part of this
     * check.
     */
    public static boolean ownsSupportedMangekyo(Entity entity) {
        return entity != null
                && (ShinobiUnlockService.hasUnlock(entity, "iceeramen:mangekyo_sharingan_unlocked")
                || ShinobiUnlockService.hasUnlock(entity, "iceeramen:itachi_ms_unlock")
                || ShinobiUnlockService.hasUnlock(entity, "iceeramen:sasuke_ms_unlock"));
    }

    /** Requires the EMS ownership unlock to be present, then reconciles Susanoo progression. */
    static boolean onEmsNodeUnlocked(ServerPlayerEntity player) {
        requireServerPlayer(player, "Eternal Mangekyo Sharingan unlock");
        if (!ownsEms(player)) {
            throw new IllegalStateException("EMS tree completion did not grant its ownership unlock.");
        }
        return UchihaSusanooProgression.reconcile(player);
    }

    private static void requireServerPlayer(ServerPlayerEntity player, String source) {
        // Fails when the player is null, when field_70170_p is null, or when field_72995_K is true
        // on it.
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException(source + " requires a server player.");
        }
    }
}
