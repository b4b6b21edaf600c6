/*
 * Records on the server which visual modes a player has active, plus a few render values, as a
 * compound tag meant for a player clone, and reads them back with defaults. capture polls the
 * status controller, rock armor, Tenseigan orb and tailed beast systems once and freezes the
 * results into a modes sub-compound plus flat keys. The static readers take only that tag, accept
 * a null tag or missing keys, and clamp the values they return. Only capture needs a live player.
 */
package net.mcreator.iceeramen.systems.progression;

import net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem;
import net.mcreator.iceeramen.systems.jutsu.TenseiganTruthSeekingOrbSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.MathHelper;

public final class PlayerCloneModeVisualSnapshot {
    private static final String MODES_KEY = "modes";
    private static final String DEFAULT_EYES_KEY = "defaultEyes";
    private static final String EYE_HEIGHT_STEP_KEY = "eyeHeightStep";
    private static final String ROCK_ARMOR_RATIO_KEY = "rockArmorRatio";
    private static final String TENSEIGAN_INTENSITY_KEY = "tenseiganIntensity";
    private static final String TENSEIGAN_ORB_MASK_KEY = "tenseiganOrbMask";
    private static final String TENSEIGAN_ORB_ALPHA_KEY = "tenseiganOrbAlpha";
    /**
     * Tag type id of a compound, so hasMode only reads modes when that key really holds a
     * compound.
     */
    private static final int TAG_COMPOUND = 10;

    /**
     * Status ids copied into modes when active; any hit also turns off the default eyes. Rock
     * armor and Tenseigan orbs are checked separately below.
     */
    private static final String[] SUPPORTED_STATUS_IDS = {
            "base_sharingan", "sasuke_ms", "itachi_ms", "uchiha_obito_mangekyo",
            "uchiha_kakashi_mangekyo", "uchiha_kakashi_obito_mangekyo",
            "uchiha_kakashi_left_eye", "eternal_mangekyo_sharingan",
            "byakugan", "tenseigan", "rinnegan", "sage_imperfect_toad",
            "sage_perfect_toad", "sage_snake", "sage_hashirama",
            "kaguya_bone_armor_curse_mark", "kaguya_bone_armor",
            "tenseigan_chakra_mode", "sage_dragon"
    };

    private PlayerCloneModeVisualSnapshot() {
    }

    public static CompoundNBT capture(ServerPlayerEntity owner) {
        if (owner == null) {
            throw new IllegalArgumentException(
                    "Player clone mode snapshot requires an owner.");
        }
        CompoundNBT modes = new CompoundNBT();
        StatusController.StatusSnapshot statuses =
                StatusController.getSnapshot(owner);
        // Set when any mode is recorded; together with tailed beast mode it decides the
        // defaultEyes flag.
        boolean hasReplacement = false;
        for (String statusId : SUPPORTED_STATUS_IDS) {
            if (statuses.isActive(statusId)) {
                modes.func_74757_a(statusId, true);
                hasReplacement = true;
            }
        }
        boolean rockArmor = RockArmorSystem.isActive(owner);
        if (rockArmor) {
            modes.func_74757_a("earth_release_rock_armor", true);
            hasReplacement = true;
        }
        double rockMaximum = RockArmorSystem.getMax(owner);
        // Fraction of rock armor left, clamped to 0..1, where a maximum of zero or less counts as
        // full. Example: current 30 of maximum 120 gives 0.25.
        float rockRatio = rockMaximum <= 0.0D ? 1.0F
                : MathHelper.func_76131_a(
                        (float) (RockArmorSystem.getCurrent(owner)
                                / rockMaximum), 0.0F, 1.0F);
        TenseiganTruthSeekingOrbSystem.Snapshot orbs =
                TenseiganTruthSeekingOrbSystem.snapshot(owner);
        // Active orbs also count as Tenseigan chakra mode, so the key can be set here even when
        // the status is off; writing the same key twice is harmless.
        boolean tenseigan = statuses.isActive("tenseigan_chakra_mode") || orbs.active;
        if (tenseigan) {
            modes.func_74757_a("tenseigan_chakra_mode", true);
            hasReplacement = true;
        }

        CompoundNBT snapshot = new CompoundNBT();
        snapshot.func_218657_a(MODES_KEY, modes);
        snapshot.func_74757_a(DEFAULT_EYES_KEY,
                !hasReplacement && !TailedBeastModeSystem.isActive(owner));
        snapshot.func_74768_a(EYE_HEIGHT_STEP_KEY,
                ShinobiProfile.getEyeHeightStep(owner));
        snapshot.func_74776_a(ROCK_ARMOR_RATIO_KEY, rockRatio);
        snapshot.func_74776_a(TENSEIGAN_INTENSITY_KEY, tenseigan ? 1.0F : 0.0F);
        snapshot.func_74768_a(TENSEIGAN_ORB_MASK_KEY,
                tenseigan ? (orbs.availableMask & 0xFF) : 0);
        // Eight slots, one per mask bit; left all zero when Tenseigan is off.
        int[] orbAlpha = new int[8];
        if (tenseigan) {
            for (int index = 0; index < orbAlpha.length; index++) {
                int remaining = orbs.remainingTicks[index];
                // -1 means the orb is hidden, zero or less means fully shown, and anything else
                // fades in over 40 ticks. Example: 10 ticks left gives 1 - 10/40 = 0.75, stored as
                // 750 thousandths; 40 or more gives 0.
                float alpha = remaining == -1 ? 0.0F
                        : remaining <= 0 ? 1.0F
                        : MathHelper.func_76131_a(
                                1.0F - remaining / 40.0F, 0.0F, 1.0F);
                orbAlpha[index] = Math.round(alpha * 1000.0F);
            }
        }
        snapshot.func_74783_a(TENSEIGAN_ORB_ALPHA_KEY, orbAlpha);
        return snapshot;
    }

    public static boolean hasMode(CompoundNBT snapshot, String statusId) {
        return snapshot != null && statusId != null
                && snapshot.func_150297_b(MODES_KEY, TAG_COMPOUND)
                && snapshot.func_74775_l(MODES_KEY).func_74767_n(statusId);
    }

    public static boolean shouldRenderDefaultEyes(CompoundNBT snapshot) {
        return snapshot != null && snapshot.func_74767_n(DEFAULT_EYES_KEY);
    }

    public static int getEyeHeightStep(CompoundNBT snapshot) {
        // A null tag means step 8; a missing key reads as 0 and is clamped up to 4.
        int step = snapshot == null ? 8
                : snapshot.func_74762_e(EYE_HEIGHT_STEP_KEY);
        return MathHelper.func_76125_a(step, 4, 8);
    }

    public static float getRockArmorRatio(CompoundNBT snapshot) {
        return MathHelper.func_76131_a(snapshot == null ? 1.0F
                : snapshot.func_74760_g(ROCK_ARMOR_RATIO_KEY), 0.0F, 1.0F);
    }

    public static float getTenseiganIntensity(CompoundNBT snapshot) {
        return MathHelper.func_76131_a(snapshot == null ? 0.0F
                : snapshot.func_74760_g(TENSEIGAN_INTENSITY_KEY), 0.0F, 1.0F);
    }

    public static int getTenseiganOrbMask(CompoundNBT snapshot) {
        return snapshot == null ? 0
                : snapshot.func_74762_e(TENSEIGAN_ORB_MASK_KEY) & 0xFF;
    }

    public static float getTenseiganOrbAlpha(
            CompoundNBT snapshot, int orbIndex) {
        // Out-of-range indexes and a null tag give 0.
        if (orbIndex < 0 || orbIndex >= 8 || snapshot == null) {
            return 0.0F;
        }
        int[] alpha = snapshot.func_74759_k(TENSEIGAN_ORB_ALPHA_KEY);
        // A missing or wrongly sized array falls back to the orb mask. Example: orb 3 with mask
        // 0b1000 gives 1.0, and any cleared bit gives 0.
        return alpha.length == 8
                ? MathHelper.func_76131_a(alpha[orbIndex] / 1000.0F, 0.0F, 1.0F)
                : (getTenseiganOrbMask(snapshot) & (1 << orbIndex)) != 0
                ? 1.0F : 0.0F;
    }
}
