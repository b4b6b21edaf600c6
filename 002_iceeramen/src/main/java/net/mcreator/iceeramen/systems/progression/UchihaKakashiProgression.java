/*
 * Holds the fixed ids, costs, textures and multipliers for the Kakashi Uchiha branch, with no
 * behavior of its own. BRANCH_UNLOCK_ID and MANGEKYO_UNLOCK_ID are the same strings
 * UchihaKakashiObitoCombo checks as literals, so renaming either here needs the matching change
 * there.
 */
package net.mcreator.iceeramen.systems.progression;

public final class UchihaKakashiProgression {
    public static final String BRANCH_ID = "kakashi";
    public static final String BRANCH_DISPLAY_NAME = "Kakashi";
    public static final String BRANCH_UNLOCK_ID = "iceeramen:uchiha_kakashi_branch";
    public static final String RELEASE_KEY = "uchiha_kakashi";
    public static final String SHARINGAN_REQUIREMENT_ID = "uchiha_kakashi_sharingan";
    public static final String SHARINGAN_UNLOCK_ID = "iceeramen:uchiha_kakashi_sharingan_unlock";
    public static final String MANGEKYO_REQUIREMENT_ID = "uchiha_kakashi_mangekyo";
    public static final String MANGEKYO_UNLOCK_ID = "iceeramen:uchiha_kakashi_mangekyo_unlock";
    /**
     * Six JP, the same cost as the Obito branch's Mangekyo.
     */
    public static final int MANGEKYO_JP_COST = 6;
    public static final String MANGEKYO_ICON =
            "textures/jutsu/kakashi/mangekyo_sharingan.png";
    public static final String SHARINGAN_FACE_TEXTURE =
            "iceeramen:textures/jutsu/kakashi/sharingan_face.png";
    public static final String MANGEKYO_FACE_TEXTURE =
            "iceeramen:textures/jutsu/kakashi/mangekyo_face.png";
    /**
     * Derived from RELEASE_KEY, giving "uchiha_kakashi_left_eye".
     */
    public static final String LEFT_EYE_SHARINGAN_STATUS_ID = RELEASE_KEY + "_left_eye";
    public static final float CHIDORI_DAMAGE_MULTIPLIER = 1.25f;

    private UchihaKakashiProgression() {
    }
}
