/*
 * Holds one immutable tailed-beast entry and checks every argument in the constructor, throwing
 * IllegalArgumentException at the first bad one. Any instance that exists therefore has a 1-32
 * character id of lowercase letters, digits and underscores, and display text of 1-64 characters.
 * Its tail number lies within the registry size and its unlock id is the one derived from its id.
 * Its icon is an iceeramen PNG under textures/, its accent is a 24-bit color and its roll weight
 * is positive. The getters only return the stored values.
 */
package net.mcreator.iceeramen.systems.progression;

import net.minecraft.util.ResourceLocation;

public final class TailedBeastDefinition {

    /**
     * The unlock id must equal this prefix plus the id, e.g. id kokuo requires
     * iceeramen:tailed_beast_kokuo.
     */
    private static final String UNLOCK_PREFIX = "iceeramen:tailed_beast_";

    private final String id;

    private final String displayName;

    private final int tailNumber;

    private final String tailTitle;

    private final String unlockId;

    private final String iconTexturePath;

    private final int accentColor;

    private final int rollWeight;

    public TailedBeastDefinition(String id, String displayName, int tailNumber, String tailTitle, String unlockId,
            String iconTexturePath, int accentColor, int rollWeight) {
        this.id = requireStableId(id);
        this.displayName = requireDisplayText(displayName, "display name");
        // SIZE is a compile-time constant, so reading it here does not start the registry's static
        // initialization, which itself builds these objects.
        if (tailNumber < 1 || tailNumber > TailedBeastDefinitionRegistry.SIZE) {
            throw new IllegalArgumentException("Tailed beast tail number must be between 1 and "
                    + TailedBeastDefinitionRegistry.SIZE + ": " + tailNumber);
        }
        this.tailNumber = tailNumber;
        this.tailTitle = requireDisplayText(tailTitle, "tail title");
        // Built from the already validated id; equals also rejects a null unlockId before it is
        // parsed below.
        String expectedUnlockId = UNLOCK_PREFIX + this.id;
        if (!expectedUnlockId.equals(unlockId)) {
            throw new IllegalArgumentException(
                    "Tailed beast " + this.id + " must use unlock id " + expectedUnlockId + ".");
        }
        // Fails fast if the unlock id is not a valid resource location.
        new ResourceLocation(unlockId);
        this.unlockId = unlockId;
        ResourceLocation icon = requireResource(iconTexturePath, "card icon");
        // The parsed location must name the iceeramen namespace, and its path must start with
        // textures/ and end with .png; e.g. iceeramen:textures/items/gyuki.png passes.
        if (!"iceeramen".equals(icon.func_110624_b()) || !icon.func_110623_a().startsWith("textures/")
                || !icon.func_110623_a().endsWith(".png")) {
            throw new IllegalArgumentException(
                    "Tailed beast " + this.id + " must use a lowercase IceeRamen PNG texture.");
        }
        this.iconTexturePath = icon.toString();
        // The upper bound keeps the top byte zero, and negative values are refused because they
        // would set it.
        if (accentColor < 0 || accentColor > 0x00FF_FFFF) {
            throw new IllegalArgumentException(
                    "Tailed beast card accent must be a 24-bit RGB color: " + accentColor);
        }
        this.accentColor = accentColor;
        // A zero weight is refused as well as a negative one, because the registry's weighted roll
        // relies on every entry adding at least one to the total.
        if (rollWeight <= 0) {
            throw new IllegalArgumentException("Tailed beast roll weight must be positive: " + rollWeight);
        }
        this.rollWeight = rollWeight;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getTailNumber() {
        return tailNumber;
    }

    public String getTailTitle() {
        return tailTitle;
    }

    public String getUnlockId() {
        return unlockId;
    }

    public String getIconTexturePath() {
        return iconTexturePath;
    }

    public int getAccentColor() {
        return accentColor;
    }

    /**
     * Package-private, so only code in this package reads the weight, such as the registry's
     * selection and validation.
     */
    int getRollWeight() {
        return rollWeight;
    }

    private static String requireStableId(String value) {
        // Length is checked before any character, so null or empty input never reaches the loop;
        // son_goku passes, while Son-Goku fails at its first letter.
        if (value == null || value.isEmpty() || value.length() > 32) {
            throw new IllegalArgumentException("Tailed beast id must contain 1-32 lowercase ASCII characters.");
        }
        for (int index = 0; index < value.length(); index++) {
            char c = value.charAt(index);
            if ((c < 'a' || c > 'z') && (c < '0' || c > '9') && c != '_') {
                throw new IllegalArgumentException("Invalid tailed beast id: " + value);
            }
        }
        return value;
    }

    private static String requireDisplayText(String value, String field) {
        // trim rejects text made only of spaces, but the 64 limit counts the untrimmed length,
        // including any leading or trailing spaces.
        if (value == null || value.trim().isEmpty() || value.length() > 64) {
            throw new IllegalArgumentException("Tailed beast " + field + " must contain 1-64 characters.");
        }
        return value;
    }

    private static ResourceLocation requireResource(String value, String field) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("Tailed beast " + field + " is required.");
        }
        // Any runtime exception from parsing is rethrown as IllegalArgumentException with the
        // original as its cause, so callers face a single exception type.
        try {
            return new ResourceLocation(value);
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("Invalid tailed beast " + field + ": " + value, exception);
        }
    }
}
