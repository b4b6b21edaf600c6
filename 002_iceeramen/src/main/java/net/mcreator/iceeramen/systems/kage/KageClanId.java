/*
 * Lists the five Kage clans, each with an id, a display title, a village name and an icon texture
 * path. The class also derives each clan's access unlock id and parses free text into a clan.
 * Parsing trims and lowercases the input, then matches it against either the id or the lowercased
 * title.
 */
package net.mcreator.iceeramen.systems.kage;

import java.util.Locale;

public enum KageClanId {
    HOKAGE("hokage", "Hokage", "Leaf", "textures/items/hokage_hat.png"),
    KAZEKAGE("kazekage", "Kazekage", "Sand", "textures/items/kazekage_hat.png"),
    MIZUKAGE("mizukage", "Mizukage", "Mist", "textures/items/mizukage_hat.png"),
    RAIKAGE("raikage", "Raikage", "Cloud", "textures/items/raikage_hat.png"),
    TSUCHIKAGE("tsuchikage", "Tsuchikage", "Stone", "textures/items/tsuchikage_hat.png");

    private final String id;
    private final String title;
    private final String village;
    private final String iconTexture;

    KageClanId(String id, String title, String village, String iconTexture) {
        this.id = id;
        this.title = title;
        this.village = village;
        this.iconTexture = iconTexture;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getVillage() {
        return village;
    }

    public String getIconTexture() {
        return iconTexture;
    }

    /**
     * Example: HOKAGE yields "iceeramen:kage_access_hokage". KageClanAccessService grants and
     * revokes these ids.
     */
    public String getAccessUnlockId() {
        return "iceeramen:kage_access_" + id;
    }

    /**
     * Returns null for null input or when nothing matches. For example, " Mizukage " is trimmed
     * and lowercased to "mizukage" and returns MIZUKAGE.
     */
    public static KageClanId fromId(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim().toLowerCase(java.util.Locale.ROOT);
        for (KageClanId clan : values()) {
            if (clan.id.equals(normalized) || clan.title.toLowerCase(java.util.Locale.ROOT).equals(normalized)) {
                return clan;
            }
        }
        return null;
    }

    /**
     * Uses exactly the same matching as fromId, so an id also works here.
     */
    public static KageClanId fromTitle(String title) {
        return fromId(title);
    }
}
