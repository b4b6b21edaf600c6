/*
 * An immutable record of what a jutsu needs before it can be seen, learned or used: unlock ids for
 * each of those three gates, a minimum level, minimum values for build stats and a chakra cost,
 * plus slot, tier, icon and scaling metadata. Instances come only from the nested Builder or from
 * withStatRequirements. The Builder checks each input as its setter is called, and build() then
 * checks how the flags combine. The private constructor copies the builder's lists and map into
 * unmodifiable collections, so the built object cannot change afterwards. The static helpers at
 * the bottom hold the shared rules for ids, labels, costs and stat names.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JutsuRequirement {

    private final String id;
    private final String displayName;
    private final List<UnlockRequirement> useUnlocks;
    private final List<UnlockRequirement> learnUnlocks;
    private final List<UnlockRequirement> visibilityUnlocks;
    private final int requiredLevel;
    private final Map<String, Integer> statRequirements;
    private final double chakraCost;
    private final String selectedMove;
    private final String learnSource;
    private final String unlockSource;
    private final String tier;
    private final String category;
    private final String slotType;
    private final String releaseKey;
    private final String iconTexturePath;
    private final String scalingStat;
    private final String secondaryScalingStat;
    private final int cooldownTicks;
    private final boolean implemented;
    private final boolean placeholder;
    private final boolean passiveOnly;

    /**
     * Each collection is copied before it is wrapped, so later calls on the same builder leave
     * this instance unchanged. LinkedHashMap keeps stats in the order the builder added them.
     */
    private JutsuRequirement(Builder builder) {
        this.id = builder.id;
        this.displayName = builder.displayName;
        this.useUnlocks = Collections.unmodifiableList(new ArrayList<>(builder.useUnlocks));
        this.learnUnlocks = Collections.unmodifiableList(new ArrayList<>(builder.learnUnlocks));
        this.visibilityUnlocks = Collections.unmodifiableList(new ArrayList<>(builder.visibilityUnlocks));
        this.requiredLevel = builder.requiredLevel;
        this.statRequirements = Collections.unmodifiableMap(new LinkedHashMap<>(builder.statRequirements));
        this.chakraCost = builder.chakraCost;
        this.selectedMove = builder.selectedMove;
        this.learnSource = builder.learnSource;
        this.unlockSource = builder.unlockSource;
        this.tier = builder.tier;
        this.category = builder.category;
        this.slotType = builder.slotType;
        this.releaseKey = builder.releaseKey;
        this.iconTexturePath = builder.iconTexturePath;
        this.scalingStat = builder.scalingStat;
        this.secondaryScalingStat = builder.secondaryScalingStat;
        this.cooldownTicks = builder.cooldownTicks;
        this.implemented = builder.implemented;
        this.placeholder = builder.placeholder;
        this.passiveOnly = builder.passiveOnly;
    }

    /**
     * Only withStatRequirements uses this constructor. The unlock lists are shared with the base
     * rather than copied, because they are already unmodifiable. Only the new stat map gets a
     * fresh copy.
     */
    private JutsuRequirement(JutsuRequirement base, Map<String, Integer> statRequirements) {
        this.id = base.id;
        this.displayName = base.displayName;
        this.useUnlocks = base.useUnlocks;
        this.learnUnlocks = base.learnUnlocks;
        this.visibilityUnlocks = base.visibilityUnlocks;
        this.requiredLevel = base.requiredLevel;
        this.statRequirements = Collections.unmodifiableMap(new LinkedHashMap<>(statRequirements));
        this.chakraCost = base.chakraCost;
        this.selectedMove = base.selectedMove;
        this.learnSource = base.learnSource;
        this.unlockSource = base.unlockSource;
        this.tier = base.tier;
        this.category = base.category;
        this.slotType = base.slotType;
        this.releaseKey = base.releaseKey;
        this.iconTexturePath = base.iconTexturePath;
        this.scalingStat = base.scalingStat;
        this.secondaryScalingStat = base.secondaryScalingStat;
        this.cooldownTicks = base.cooldownTicks;
        this.implemented = base.implemented;
        this.placeholder = base.placeholder;
        this.passiveOnly = base.passiveOnly;
    }

    /**
     * This returns a copy whose stat map is replaced as a whole, not merged, so any stat of the
     * base that is missing from the argument is dropped. Keys are normalized before they are
     * checked. If two keys normalize to the same stat, the later one's value wins. The first entry
     * that is not a build stat, or whose value is null or negative, throws with the caller's
     * original key, and no copy is made.
     */
    JutsuRequirement withStatRequirements(Map<String, Integer> statRequirements) {
        Map<String, Integer> validated = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : statRequirements.entrySet()) {
            String normalized = ShinobiBuildSystem.normalizeStat(entry.getKey());
            if (!ShinobiBuildSystem.isBuildStat(normalized) || entry.getValue() == null || entry.getValue() < 0) {
                throw new IllegalArgumentException("Invalid stat gate for " + id + ": "
                        + entry.getKey() + "=" + entry.getValue());
            }
            validated.put(normalized, entry.getValue());
        }
        return new JutsuRequirement(this, validated);
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The primary unlock is the first use unlock that was added. The result is an empty string
     * when there are no use unlocks.
     */
    public String getPrimaryUnlock() {
        return useUnlocks.isEmpty() ? "" : useUnlocks.get(0).getId();
    }

    public List<UnlockRequirement> getUseUnlocks() {
        return useUnlocks;
    }

    public List<UnlockRequirement> getLearnUnlocks() {
        return learnUnlocks;
    }

    public List<UnlockRequirement> getVisibilityUnlocks() {
        return visibilityUnlocks;
    }

    public int getRequiredLevel() {
        return requiredLevel;
    }

    public Map<String, Integer> getStatRequirements() {
        return statRequirements;
    }

    public double getChakraCost() {
        return chakraCost;
    }

    public String getSelectedMove() {
        return selectedMove;
    }

    public String getLearnSource() {
        return learnSource;
    }

    public String getUnlockSource() {
        return unlockSource;
    }

    public String getTier() {
        return tier;
    }

    public String getCategory() {
        return category;
    }

    public String getSlotType() {
        return slotType;
    }

    public String getReleaseKey() {
        return releaseKey;
    }

    public String getIconTexturePath() {
        return iconTexturePath;
    }

    public String getScalingStat() {
        return scalingStat;
    }

    public String getSecondaryScalingStat() {
        return secondaryScalingStat;
    }

    public int getCooldownTicks() {
        return cooldownTicks;
    }

    public boolean isImplemented() {
        return implemented;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public boolean isPassiveOnly() {
        return passiveOnly;
    }

    /**
     * Builds the text from the use requirements through JutsuRequirementHelper, which is handed
     * this whole instance.
     */
    public String describeRequirements() {
        return JutsuRequirementHelper.describeUseRequirements(this);
    }

    public String describeLearnRequirements() {
        return "No learn requirements";
    }

    /**
     * Puts the delimiter only between items: ["a", "b"] joined with ", " gives "a, b", and an
     * empty list gives "".
     */
    private static String join(List<String> parts, String delimiter) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < parts.size(); index++) {
            if (index > 0) builder.append(delimiter);
            builder.append(parts.get(index));
        }
        return builder.toString();
    }

    /**
     * The id and display name are checked at once in the Builder constructor, so bad values throw
     * here rather than in build().
     */
    public static Builder builder(String id, String displayName) {
        return new Builder(id, displayName);
    }

    /**
     * An unlock id paired with a label for display. Both are checked when the object is made.
     */
    public static final class UnlockRequirement {
        private final String id;
        private final String displayName;

        /**
         * The id must be non-empty after trimming and pass ShinobiProfile.validateId. A null or
         * blank label falls back to the id. Any other label is trimmed and rejected if it is
         * "Scroll" or ends with " Scroll".
         */
        private UnlockRequirement(String id, String displayName) {
            this.id = requireModernId(id, "jutsu unlock requirement");
            this.displayName = displayName == null || displayName.trim().isEmpty()
                    ? this.id : requireModernLabel(displayName);
        }

        public String getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Defaults when a setter is not called: category "clan", slot type "jutsu", scaling stat
     * "chakra", implemented true, numbers zero, and other strings empty. Each setter returns this
     * so calls can be chained.
     */
    public static final class Builder {
        private final String id;
        private final String displayName;
        private final List<UnlockRequirement> useUnlocks = new ArrayList<>();
        private final List<UnlockRequirement> learnUnlocks = new ArrayList<>();
        private final List<UnlockRequirement> visibilityUnlocks = new ArrayList<>();
        private int requiredLevel = 0;
        private final Map<String, Integer> statRequirements = new LinkedHashMap<>();
        private double chakraCost = 0.0D;
        private String selectedMove = "";
        private String learnSource = "";
        private String unlockSource = "";
        private String tier = "";
        private String category = "clan";
        private String slotType = "jutsu";
        private String releaseKey = "";
        private String iconTexturePath = "";
        private String scalingStat = "chakra";
        private String secondaryScalingStat = "";
        private int cooldownTicks = 0;
        private boolean implemented = true;
        private boolean placeholder = false;
        private boolean passiveOnly = false;

        private Builder(String id, String displayName) {
            this.id = requireModernId(id, "jutsu requirement");
            this.displayName = requireRequiredModernLabel(displayName, "jutsu requirement display name");
        }

        /**
         * Alias for useUnlock.
         */
        public Builder unlock(String unlockId) {
            return useUnlock(unlockId);
        }

        /**
         * The id doubles as its own label. Duplicates are not filtered, so adding the same id
         * twice keeps two entries.
         */
        public Builder useUnlock(String unlockId) {
            return useUnlock(unlockId, unlockId);
        }

        public Builder useUnlock(String unlockId, String displayName) {
            useUnlocks.add(new UnlockRequirement(unlockId, displayName));
            return this;
        }

        public Builder learnUnlock(String unlockId) {
            return learnUnlock(unlockId, unlockId);
        }

        public Builder learnUnlock(String unlockId, String displayName) {
            learnUnlocks.add(new UnlockRequirement(unlockId, displayName));
            return this;
        }

        public Builder visibilityUnlock(String unlockId) {
            return visibilityUnlock(unlockId, unlockId);
        }

        public Builder visibilityUnlock(String unlockId, String displayName) {
            visibilityUnlocks.add(new UnlockRequirement(unlockId, displayName));
            return this;
        }

        /**
         * Zero is allowed and means no level gate.
         */
        public Builder level(int requiredLevel) {
            if (requiredLevel < 0) {
                throw new IllegalArgumentException("Jutsu required level cannot be negative: " + requiredLevel);
            }
            this.requiredLevel = requiredLevel;
            return this;
        }

        /**
         * The key is normalized before it is stored. Calling this again for the same stat
         * overwrites the value but keeps the stat's first position in the LinkedHashMap.
         */
        public Builder stat(String statKey, int requiredValue) {
            String normalized = ShinobiBuildSystem.normalizeStat(statKey);
            if (!ShinobiBuildSystem.isBuildStat(normalized)) {
                throw new IllegalArgumentException("Jutsu requirements must use Shinobi build stats: " + statKey);
            }
            if (requiredValue < 0) {
                throw new IllegalArgumentException("Jutsu stat requirements cannot be negative for "
                        + normalized + ": " + requiredValue);
            }
            statRequirements.put(normalized, requiredValue);
            return this;
        }

        /**
         * NaN, infinities and negative values are rejected. Zero is allowed.
         */
        public Builder chakra(double chakraCost) {
            this.chakraCost = requireNonNegativeFinite(chakraCost, "jutsu chakra cost");
            return this;
        }

        public Builder selectedMove(String selectedMove) {
            this.selectedMove = selectedMove == null ? "" : requireModernLabel(selectedMove);
            return this;
        }

        /**
         * A null argument becomes an empty string through requireModernLabel, as it does for
         * unlockSource.
         */
        public Builder learnSource(String learnSource) {
            this.learnSource = requireModernLabel(learnSource);
            return this;
        }

        public Builder unlockSource(String unlockSource) {
            this.unlockSource = requireModernLabel(unlockSource);
            return this;
        }

        public Builder tier(String tier) {
            this.tier = tier == null ? "" : requireModernLabel(tier);
            return this;
        }

        /**
         * Category and slot type must be non-empty valid ids, so they cannot be cleared back to
         * blank. releaseKey below differs: null or blank stores an empty string.
         */
        public Builder category(String category) {
            this.category = requireModernId(category, "jutsu category");
            return this;
        }

        public Builder slotType(String slotType) {
            this.slotType = requireModernId(slotType, "jutsu slot type");
            return this;
        }

        public Builder releaseKey(String releaseKey) {
            this.releaseKey = requireOptionalModernId(releaseKey, "jutsu release key");
            return this;
        }

        /**
         * The path is only trimmed. It is not checked against ids or labels.
         */
        public Builder iconTexture(String iconTexturePath) {
            this.iconTexturePath = iconTexturePath == null ? "" : iconTexturePath.trim();
            return this;
        }

        /**
         * The normalized stat name is stored, not the caller's spelling.
         */
        public Builder scalingStat(String scalingStat) {
            this.scalingStat = requireBuildStat(scalingStat, "jutsu scaling stat");
            return this;
        }

        /**
         * Null or blank clears the secondary stat to an empty string. Anything else must be a
         * build stat.
         */
        public Builder secondaryScalingStat(String secondaryScalingStat) {
            this.secondaryScalingStat = secondaryScalingStat == null || secondaryScalingStat.trim().isEmpty()
                    ? "" : requireBuildStat(secondaryScalingStat, "jutsu secondary scaling stat");
            return this;
        }

        public Builder cooldownTicks(int cooldownTicks) {
            if (cooldownTicks < 0) {
                throw new IllegalArgumentException("Jutsu cooldown cannot be negative: " + cooldownTicks);
            }
            this.cooldownTicks = cooldownTicks;
            return this;
        }

        public Builder implemented(boolean implemented) {
            this.implemented = implemented;
            return this;
        }

        /**
         * Also sets implemented to false. If implemented(true) is called afterwards, build()
         * throws.
         */
        public Builder placeholder() {
            this.placeholder = true;
            this.implemented = false;
            return this;
        }

        /**
         * Only the flag is set here. build() also needs slotType("none"), implemented still true
         * and no placeholder() call.
         */
        public Builder passiveOnly() {
            this.passiveOnly = true;
            return this;
        }

        /**
         * Defaulting comes before the checks. With no visibility unlock given, the first use
         * unlock is used, so useUnlock("a").useUnlock("b") gives visibility [a]. This adds to the
         * builder's own list, so a second build() finds it non-empty and keeps it as it is.
         */
        public JutsuRequirement build() {
            if (visibilityUnlocks.isEmpty() && !useUnlocks.isEmpty()) {
                visibilityUnlocks.add(useUnlocks.get(0));
            }
            if (placeholder && implemented) {
                throw new IllegalStateException("Placeholder jutsu requirement " + id
                        + " cannot be marked implemented.");
            }
            // This fails if the slot type is anything but "none", including the default "jutsu",
            // or if placeholder() was called.
            if (passiveOnly && (!"none".equals(slotType) || !implemented || placeholder)) {
                throw new IllegalStateException("Passive-only jutsu requirement " + id
                        + " must be implemented and use slot type none.");
            }
            return new JutsuRequirement(this);
        }
    }

    /**
     * Trims the label, and null becomes "". The match is exact and case-sensitive: "Fire Scroll"
     * and "Scroll" throw, but "Scrolls" or "Scroll of Fire" pass.
     */
    private static String requireModernLabel(String label) {
        if (label == null) return "";
        String trimmed = label.trim();
        if ("Scroll".equals(trimmed) || trimmed.endsWith(" Scroll")) {
            throw new IllegalArgumentException("Scroll requirement labels are not allowed: " + trimmed);
        }
        return trimmed;
    }

    /**
     * Same as requireModernLabel, except that a label that is empty after trimming throws.
     */
    private static String requireRequiredModernLabel(String label, String source) {
        String trimmed = requireModernLabel(label);
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Missing " + source + ".");
        }
        return trimmed;
    }

    /**
     * Blank input fails here, before ShinobiProfile.validateId applies its own checks to the
     * trimmed id.
     */
    private static String requireModernId(String id, String source) {
        String trimmed = id == null ? "" : id.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException(source + " id cannot be empty.");
        }
        ShinobiProfile.validateId(trimmed, source);
        return trimmed;
    }

    /**
     * Blank input is allowed and stored as an empty string. Only non-blank ids are validated.
     */
    private static String requireOptionalModernId(String id, String source) {
        String trimmed = id == null ? "" : id.trim();
        if (!trimmed.isEmpty()) {
            ShinobiProfile.validateId(trimmed, source);
        }
        return trimmed;
    }

    private static double requireNonNegativeFinite(double value, String label) {
        if (Double.isNaN(value) || Double.isInfinite(value) || value < 0.0D) {
            throw new IllegalArgumentException("Invalid " + label + ": " + value);
        }
        return value;
    }

    /**
     * Returns the normalized name, so stored stats always match the keys that ShinobiBuildSystem
     * uses.
     */
    private static String requireBuildStat(String stat, String label) {
        String normalized = ShinobiBuildSystem.normalizeStat(stat);
        if (!ShinobiBuildSystem.isBuildStat(normalized)) {
            throw new IllegalArgumentException("Invalid " + label + ": " + stat);
        }
        return normalized;
    }
}
