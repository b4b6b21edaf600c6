/*
 * Grants a combined Kakashi/Obito Mangekyo once a player holds both branch unlocks and both branch
 * Mangekyo unlocks, and lengthens Kamui duration while shortening its wind-up for such players.
 * reconcile grants UNLOCK_ID, completes the acquisition tree node, and messages the player only on
 * a fresh grant. isMangekyoUnlock lists the same four ids that ownsBoth checks, so the two lists
 * must change together.
 */
package net.mcreator.iceeramen.systems.progression;

import javax.annotation.Nullable;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.StringTextComponent;

/** Combined Kakashi/Obito Mangekyo unlock and its Kamui timing modifiers. */
public final class UchihaKakashiObitoCombo {
    public static final String REQUIREMENT_ID = "uchiha_kakashi_obito_mangekyo";
    public static final String DISPLAY_NAME = "Kakashi/Obito Combo";
    public static final String UNLOCK_ID = "iceeramen:uchiha_kakashi_obito_combo_unlock";
    public static final String RELEASE_KEY = "uchiha_kakashi_obito";
    public static final String ICON = "textures/jutsu/kakashi_obito/combo_mangekyo.png";
    public static final String MANGEKYO_FACE_TEXTURE =
            "iceeramen:textures/jutsu/kakashi_obito/mangekyo_face.png";
    /**
     * Combo owners get a quarter more Kamui duration and a quarter less wind-up.
     */
    public static final double KAMUI_DURATION_MULTIPLIER = 1.25D;
    public static final double KAMUI_WIND_UP_MULTIPLIER = 0.75D;

    static final String AWAKENED_MESSAGE =
            "Your Kakashi and Obito Mangekyo resonate: Kakashi/Obito Combo awakened.";

    private UchihaKakashiObitoCombo() {
    }

    public static boolean ownsBoth(@Nullable Entity entity) {
        return entity != null
                && ShinobiUnlockService.hasUnlock(entity, "iceeramen:uchiha_obito_branch")
                && ShinobiUnlockService.hasUnlock(entity, "iceeramen:uchiha_kakashi_branch")
                && ShinobiUnlockService.hasUnlock(entity, "iceeramen:uchiha_obito_mangekyo_unlock")
                && ShinobiUnlockService.hasUnlock(entity, "iceeramen:uchiha_kakashi_mangekyo_unlock");
    }

    /**
     * Checks the four prerequisite unlocks directly rather than UNLOCK_ID, so the bonus applies
     * even before reconcile has run. For example, a 100 tick base becomes 125.
     */
    public static int kamuiDuration(@Nullable Entity entity, int baseTicks) {
        return ownsBoth(entity) ? scale(baseTicks, KAMUI_DURATION_MULTIPLIER) : baseTicks;
    }

    public static int kamuiWindUp(@Nullable Entity entity, int baseTicks) {
        return ownsBoth(entity) ? scale(baseTicks, KAMUI_WIND_UP_MULTIPLIER) : baseTicks;
    }

    /**
     * Rounds to the nearest tick: 30 * 0.75 = 22.5 becomes 23, and 10 * 0.75 = 7.5 becomes 8.
     */
    static int scale(int ticks, double multiplier) {
        return (int) Math.round(ticks * multiplier);
    }

    static boolean isMangekyoUnlock(@Nullable String unlockId) {
        return "iceeramen:uchiha_obito_mangekyo_unlock".equals(unlockId)
                || "iceeramen:uchiha_kakashi_mangekyo_unlock".equals(unlockId)
                || "iceeramen:uchiha_obito_branch".equals(unlockId)
                || "iceeramen:uchiha_kakashi_branch".equals(unlockId);
    }

    /** Returns whether the combo unlock was newly granted or the tree node was completed. */
    public static boolean reconcile(@Nullable ServerPlayerEntity player) {
        if (player == null || !ownsBoth(player)) {
            return false;
        }
        boolean newlyGranted = ShinobiUnlockService.grantUnlock(player, UNLOCK_ID);
        // Runs even when the unlock was already held, so a tree node left incomplete is still
        // finished on a later reconcile.
        boolean treeCompleted = JutsuTreeSystem.completeAcquisitionNode(
                player, REQUIREMENT_ID);
        // The awakening message goes out only for a new grant, not when only the tree node was
        // completed.
        if (newlyGranted && player.field_71135_a != null) {
            player.func_146105_b(new StringTextComponent(AWAKENED_MESSAGE), false);
        }
        return newlyGranted || treeCompleted;
    }
}
