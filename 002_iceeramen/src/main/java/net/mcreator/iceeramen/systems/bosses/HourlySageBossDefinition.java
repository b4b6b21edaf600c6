/*
 * Immutable value describing one hourly Sage boss: its template id, display name, reward unlock
 * id, skin and ordered move loadout. The constructor is package-private, so only code in this
 * package can create instances. The four text fields are trimmed and must not be blank, and the
 * loadout array is copied on entry and on each read, so outside code cannot change it.
 */
package net.mcreator.iceeramen.systems.bosses;

import java.util.Arrays;

public final class HourlySageBossDefinition {
    private final String templateId;
    private final String displayName;
    private final String rewardUnlockId;
    private final String skinName;
    private final String[] loadout;

    HourlySageBossDefinition(String templateId, String displayName, String rewardUnlockId,
                             String skinName, String... loadout) {
        // Stored values are the trimmed text, so the registry keys on the trimmed template id.
        this.templateId = requireText(templateId, "template id");
        this.displayName = requireText(displayName, "display name");
        this.rewardUnlockId = requireText(rewardUnlockId, "reward unlock");
        this.skinName = requireText(skinName, "skin name");
        if (loadout == null || loadout.length == 0) {
            throw new IllegalArgumentException(
                    "Hourly Sage boss " + templateId + " requires a loadout.");
        }
        // The array is copied before its entries are checked; each move must be non-blank but is
        // stored as given, not trimmed.
        this.loadout = Arrays.copyOf(loadout, loadout.length);
        for (String move : this.loadout) {
            requireText(move, "loadout move");
        }
    }

    public String getTemplateId() {
        return this.templateId;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getRewardUnlockId() {
        return this.rewardUnlockId;
    }

    public String getSkinName() {
        return this.skinName;
    }

    public String[] getLoadout() {
        // Returns a fresh copy each call, so changes made by the caller never reach the stored
        // loadout.
        return Arrays.copyOf(this.loadout, this.loadout.length);
    }

    private static String requireText(String value, String label) {
        // Null and whitespace-only text are rejected alike.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("Hourly Sage boss " + label + " is required.");
        }
        return value.trim();
    }
}
