/*
 * Holds the fixed ids, JP cost and textures for the Obito Uchiha branch, with no behavior of its
 * own. BRANCH_UNLOCK_ID and MANGEKYO_UNLOCK_ID match the literals UchihaKakashiObitoCombo checks,
 * so they must change together. Unlike the Kakashi branch, it defines no Sharingan face texture
 * and no damage multiplier.
 */
package net.mcreator.iceeramen.systems.progression;

public final class UchihaObitoProgression {
    public static final String BRANCH_ID = "obito";
    public static final String BRANCH_DISPLAY_NAME = "Obito";
    public static final String BRANCH_UNLOCK_ID = "iceeramen:uchiha_obito_branch";
    public static final String RELEASE_KEY = "uchiha_obito";
    public static final String SHARINGAN_REQUIREMENT_ID = "uchiha_obito_sharingan";
    public static final String SHARINGAN_UNLOCK_ID = "iceeramen:uchiha_obito_sharingan_unlock";
    public static final String MANGEKYO_REQUIREMENT_ID = "uchiha_obito_mangekyo";
    public static final String MANGEKYO_UNLOCK_ID = "iceeramen:uchiha_obito_mangekyo_unlock";
    public static final int MANGEKYO_JP_COST = 6;
    public static final String MANGEKYO_ICON =
            "textures/jutsu/obito/mangekyo_sharingan.png";
    public static final String MANGEKYO_FACE_TEXTURE =
            "iceeramen:textures/jutsu/obito/mangekyo_face.png";

    private UchihaObitoProgression() {
    }
}
