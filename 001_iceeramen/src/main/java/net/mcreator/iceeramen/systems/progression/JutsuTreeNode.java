/*
 * Describes one node of a jutsu tree as an immutable record: its ids, display text, grouping keys,
 * layout position, links to other nodes, unlock id lists and how the node is acquired. Nodes are
 * made only through Builder, which trims each id and checks it with requireId, drops repeated
 * entries from most lists, and enforces the node's rules in build(). The private constructor then
 * copies the builder's lists into unmodifiable lists. Acquisition defaults to jutsu points. The
 * clan-mission and external acquisition setters also switch on server-only completion, which
 * build() forbids on visual-only nodes.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class JutsuTreeNode {
    /**
     * These are acquisition type keys. Jutsu points is the builder's default, clan mission has its
     * own setter, and the last four are the only types that isExternalAcquisitionType and
     * externalAcquisition accept.
     */
    public static final String ACQUISITION_JUTSU_POINTS = "jutsu_points";
    public static final String ACQUISITION_CLAN_MISSION = "clan_mission";
    public static final String ACQUISITION_HYUGA_ROLLS = "hyuga_rolls";
    public static final String ACQUISITION_UCHIHA_KILLS = "uchiha_kills";
    public static final String ACQUISITION_HOURLY_SAGE_BOSS = "hourly_sage_boss";
    public static final String ACQUISITION_HYBRID_CLANS = "hybrid_clans";

    /**
     * Every id-like field below comes out of requireId trimmed and non-empty, except the optional
     * ones that default to an empty string.
     */
    private final String id;
    private final String requirementId;
    private final String displayName;
    private final String category;
    private final String treeKey;
    private final String nodeKind;
    /**
     * treeKey, nodeKind and clusterKey have empty defaults, but build() rejects a node that lacks
     * any of them, so a built node always has all three.
     */
    private final String clusterKey;
    private final String description;
    private final String iconTexturePath;
    private final int cost;
    private final int requiredLevel;
    /**
     * Position is always finite because position() rejects NaN and infinite values; a node that
     * never calls position() stays at 0,0.
     */
    private final double x;
    private final double y;
    private final int labelPriority;
    /**
     * prerequisiteNodeIds and ownerUnlocks keep repeated entries in call order, while the other
     * lists hold each trimmed id only once.
     */
    private final List<String> prerequisiteNodeIds;
    private final List<String> visualParentNodeIds;
    private final List<String> parentNatureKeys;
    private final List<String> ownerUnlocks;
    private final List<String> requiredUnlocks;
    private final List<String> grantUnlocks;
    private final List<String> completionUnlocks;
    private final String acquisitionType;
    private final String acquisitionId;
    private final boolean serverOnlyCompletion;
    private final boolean visualOnly;

    /**
     * Each list is copied before it is wrapped. Later changes to the builder's lists, for example
     * from reusing the builder, therefore do not reach a node already built, and the getters can
     * return the fields directly.
     */
    private JutsuTreeNode(Builder builder) {
        this.id = builder.id;
        this.requirementId = builder.requirementId;
        this.displayName = builder.displayName;
        this.category = builder.category;
        this.treeKey = builder.treeKey;
        this.nodeKind = builder.nodeKind;
        this.clusterKey = builder.clusterKey;
        this.description = builder.description;
        this.iconTexturePath = builder.iconTexturePath;
        this.cost = builder.cost;
        this.requiredLevel = builder.requiredLevel;
        this.x = builder.x;
        this.y = builder.y;
        this.labelPriority = builder.labelPriority;
        this.prerequisiteNodeIds = Collections.unmodifiableList(new ArrayList<String>(builder.prerequisiteNodeIds));
        this.visualParentNodeIds = Collections.unmodifiableList(new ArrayList<String>(builder.visualParentNodeIds));
        this.parentNatureKeys = Collections.unmodifiableList(new ArrayList<String>(builder.parentNatureKeys));
        this.ownerUnlocks = Collections.unmodifiableList(new ArrayList<String>(builder.ownerUnlocks));
        this.requiredUnlocks = Collections.unmodifiableList(new ArrayList<String>(builder.requiredUnlocks));
        this.grantUnlocks = Collections.unmodifiableList(new ArrayList<String>(builder.grantUnlocks));
        this.completionUnlocks = Collections.unmodifiableList(new ArrayList<String>(builder.completionUnlocks));
        this.acquisitionType = builder.acquisitionType;
        this.acquisitionId = builder.acquisitionId;
        this.serverOnlyCompletion = builder.serverOnlyCompletion;
        this.visualOnly = builder.visualOnly;
    }

    public String getId() {
        return this.id;
    }

    public String getRequirementId() {
        return this.requirementId;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getCategory() {
        return this.category;
    }

    public String getTreeKey() {
        return this.treeKey;
    }

    public String getNodeKind() {
        return this.nodeKind;
    }

    public String getClusterKey() {
        return this.clusterKey;
    }

    public String getDescription() {
        return this.description;
    }

    public String getIconTexturePath() {
        return this.iconTexturePath;
    }

    public int getCost() {
        return this.cost;
    }

    public int getRequiredLevel() {
        return this.requiredLevel;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public int getLabelPriority() {
        return this.labelPriority;
    }

    public List<String> getPrerequisiteNodeIds() {
        return this.prerequisiteNodeIds;
    }

    public List<String> getVisualParentNodeIds() {
        return this.visualParentNodeIds;
    }

    public List<String> getParentNatureKeys() {
        return this.parentNatureKeys;
    }

    public List<String> getOwnerUnlocks() {
        return this.ownerUnlocks;
    }

    public List<String> getRequiredUnlocks() {
        return this.requiredUnlocks;
    }

    public List<String> getGrantUnlocks() {
        return this.grantUnlocks;
    }

    public List<String> getCompletionUnlocks() {
        return this.completionUnlocks;
    }

    public String getAcquisitionType() {
        return this.acquisitionType;
    }

    public String getAcquisitionId() {
        return this.acquisitionId;
    }

    /**
     * Returns an empty string rather than null when the node is not mission-acquired, so callers
     * can compare or display it without a null check.
     */
    public String getClanMissionId() {
        return this.isClanMissionAcquired() ? this.acquisitionId : "";
    }

    /**
     * acquisitionId is never null, because it starts as an empty string and is set only through
     * requireId. For a built node, build() has already required a non-empty id whenever the type
     * is clan mission.
     */
    public boolean isClanMissionAcquired() {
        return ACQUISITION_CLAN_MISSION.equals(this.acquisitionType) && !this.acquisitionId.isEmpty();
    }

    /**
     * This works like isClanMissionAcquired but accepts any of the four external types. The clan
     * mission and jutsu points types return false here.
     */
    public boolean isExternalProgressionAcquired() {
        return isExternalAcquisitionType(this.acquisitionType) && !this.acquisitionId.isEmpty();
    }

    /**
     * Only clanMissionAcquisition and externalAcquisition set this flag, so it is true exactly for
     * nodes built with one of those two setters.
     */
    public boolean isServerOnlyCompletion() {
        return this.serverOnlyCompletion;
    }

    public boolean isVisualOnly() {
        return this.visualOnly;
    }

    /**
     * The id and display name are checked here, so a blank or invalid value fails at once instead
     * of at build().
     */
    public static Builder builder(String id, String displayName) {
        return new Builder(id, displayName);
    }

    /**
     * A mutable builder whose defaults are category "clan", label priority 1, zero cost and level,
     * position 0,0 and jutsu-point acquisition. build() writes grants into completionUnlocks on
     * the builder itself, so a second build() treats that list as already set and does not copy
     * grant unlocks added between the two calls.
     */
    public static final class Builder {
        private final String id;
        private final String displayName;
        private String requirementId = "";
        private String category = "clan";
        private String treeKey = "";
        private String nodeKind = "";
        private String clusterKey = "";
        private String description = "";
        private String iconTexturePath = "";
        private int cost = 0;
        private int requiredLevel = 0;
        private double x = 0.0D;
        private double y = 0.0D;
        private int labelPriority = 1;
        private final List<String> prerequisiteNodeIds = new ArrayList<String>();
        private final List<String> visualParentNodeIds = new ArrayList<String>();
        private final List<String> parentNatureKeys = new ArrayList<String>();
        private final List<String> ownerUnlocks = new ArrayList<String>();
        private final List<String> requiredUnlocks = new ArrayList<String>();
        private final List<String> grantUnlocks = new ArrayList<String>();
        private final List<String> completionUnlocks = new ArrayList<String>();
        private String acquisitionType = ACQUISITION_JUTSU_POINTS;
        private String acquisitionId = "";
        private boolean serverOnlyCompletion = false;
        private boolean visualOnly = false;

        private Builder(String id, String displayName) {
            this.id = requireId(id, "jutsu tree node");
            // The display name goes through requireLabel, which only trims and rejects blank
            // input. Unlike ids, it is not passed to ShinobiProfile.validateId.
            this.displayName = requireLabel(displayName, "jutsu tree node display name");
        }

        public Builder requirement(String requirementId) {
            this.requirementId = requireId(requirementId, "jutsu tree node requirement");
            return this;
        }

        public Builder category(String category) {
            this.category = requireId(category, "jutsu tree category");
            return this;
        }

        public Builder tree(String treeKey) {
            this.treeKey = requireId(treeKey, "jutsu tree key");
            return this;
        }

        public Builder nodeKind(String nodeKind) {
            this.nodeKind = requireId(nodeKind, "jutsu tree node kind");
            return this;
        }

        public Builder cluster(String clusterKey) {
            this.clusterKey = requireId(clusterKey, "jutsu tree cluster");
            return this;
        }

        public Builder description(String description) {
            // Description and icon path are optional free text: null becomes an empty string and
            // there is no further check.
            this.description = description == null ? "" : description.trim();
            return this;
        }

        public Builder iconTexture(String iconTexturePath) {
            this.iconTexturePath = iconTexturePath == null ? "" : iconTexturePath.trim();
            return this;
        }

        /**
         * Zero is allowed and is also the default; only negative values throw.
         */
        public Builder cost(int cost) {
            if (cost < 0) {
                throw new IllegalArgumentException("Jutsu tree node cost cannot be negative: " + cost);
            }

            this.cost = cost;
            return this;
        }

        public Builder requiredLevel(int requiredLevel) {
            if (requiredLevel < 0) {
                throw new IllegalArgumentException("Jutsu tree node required level cannot be negative: " + requiredLevel);
            }

            this.requiredLevel = requiredLevel;
            return this;
        }

        public Builder position(double x, double y) {
            // Both coordinates are checked before either is assigned, so a rejected call leaves
            // the earlier position unchanged.
            if (Double.isNaN(x) || Double.isInfinite(x) || Double.isNaN(y) || Double.isInfinite(y)) {
                throw new IllegalArgumentException("Jutsu tree node position must be finite: " + x + ", " + y);
            }

            this.x = x;
            this.y = y;
            return this;
        }

        public Builder prerequisite(String nodeId) {
            // No check for repeats here, so adding the same prerequisite twice stores it twice.
            this.prerequisiteNodeIds.add(requireId(nodeId, "jutsu tree prerequisite"));
            return this;
        }

        public Builder parentNature(String natureKey) {
            String id = requireId(natureKey, "jutsu tree parent nature");
            // The repeat check runs on the trimmed id, so " fire " followed by "fire" stores a
            // single "fire".
            if (!this.parentNatureKeys.contains(id)) {
                this.parentNatureKeys.add(id);
            }
            return this;
        }

        public Builder visualParent(String nodeId) {
            String id = requireId(nodeId, "jutsu tree visual parent");
            if (!this.visualParentNodeIds.contains(id)) {
                this.visualParentNodeIds.add(id);
            }
            return this;
        }

        public Builder labelPriority(int labelPriority) {
            // Zero is accepted; a node that never calls this keeps the default of 1.
            if (labelPriority < 0) {
                throw new IllegalArgumentException("Jutsu tree label priority cannot be negative: " + labelPriority);
            }
            this.labelPriority = labelPriority;
            return this;
        }

        public Builder ownerUnlock(String unlockId) {
            // Like prerequisite, this appends without a repeat check.
            this.ownerUnlocks.add(requireId(unlockId, "jutsu tree owner unlock"));
            return this;
        }

        public Builder requiredUnlock(String unlockId) {
            String id = requireId(unlockId, "jutsu tree required unlock");
            if (!this.requiredUnlocks.contains(id)) {
                this.requiredUnlocks.add(id);
            }
            return this;
        }

        public Builder grantUnlock(String unlockId) {
            String id = requireId(unlockId, "jutsu tree grant unlock");
            if (!this.grantUnlocks.contains(id)) {
                this.grantUnlocks.add(id);
            }
            return this;
        }

        public Builder completionUnlock(String unlockId) {
            String id = requireId(unlockId, "jutsu tree completion unlock");
            if (!this.completionUnlocks.contains(id)) {
                this.completionUnlocks.add(id);
            }
            return this;
        }

        public Builder clanMissionAcquisition(String missionId) {
            // Type, id and the server-only flag are set together so that build()'s clan-mission
            // check passes. A later externalAcquisition call replaces the type and id but leaves
            // the flag true.
            this.acquisitionType = ACQUISITION_CLAN_MISSION;
            this.acquisitionId = requireId(missionId, "jutsu tree clan mission acquisition");
            this.serverOnlyCompletion = true;
            return this;
        }

        public Builder externalAcquisition(String acquisitionType, String acquisitionId) {
            // The type is trimmed and validated before the allow-list check. For example,
            // "hyuga_rolls" passes, while "clan_mission" or "jutsu_points" throw
            // IllegalArgumentException.
            String type = requireId(acquisitionType, "jutsu tree external acquisition type");
            if (!isExternalAcquisitionType(type)) {
                throw new IllegalArgumentException("Unsupported external jutsu tree acquisition type: " + type);
            }
            this.acquisitionType = type;
            this.acquisitionId = requireId(acquisitionId, "jutsu tree external acquisition");
            this.serverOnlyCompletion = true;
            return this;
        }

        /**
         * There is no way to clear this flag. Combining it with either acquisition setter makes
         * build() throw, because both setters force server-only completion.
         */
        public Builder visualOnly() {
            this.visualOnly = true;
            return this;
        }

        public JutsuTreeNode build() {
            // Checks run in order: tree key, node kind, cluster key, then acquisition consistency,
            // then the visual-only conflict. The first failure throws IllegalStateException naming
            // the node id.
            if (this.treeKey.isEmpty()) {
                throw new IllegalStateException("Jutsu tree node " + this.id + " is missing its tree key.");
            }
            if (this.nodeKind.isEmpty()) {
                throw new IllegalStateException("Jutsu tree node " + this.id + " is missing its node kind.");
            }
            if (this.clusterKey.isEmpty()) {
                throw new IllegalStateException("Jutsu tree node " + this.id + " is missing its cluster key.");
            }
            if (ACQUISITION_CLAN_MISSION.equals(this.acquisitionType)
                    && (this.acquisitionId.isEmpty() || !this.serverOnlyCompletion)) {
                throw new IllegalStateException("Clan-mission jutsu tree node " + this.id + " requires a mission id and server-only completion.");
            }
            if (isExternalAcquisitionType(this.acquisitionType)
                    && (this.acquisitionId.isEmpty() || !this.serverOnlyCompletion)) {
                throw new IllegalStateException("External-progression jutsu tree node " + this.id + " requires an acquisition id and server-only completion.");
            }
            if (this.visualOnly && this.serverOnlyCompletion) {
                throw new IllegalStateException("Visual jutsu tree node " + this.id + " cannot use server-only completion.");
            }
            // Grant unlocks double as completion unlocks only when no completionUnlock was added.
            // For example, grantUnlock("a") and grantUnlock("b") with no completion unlocks gives
            // completion [a, b], but one completionUnlock("c") gives completion [c] alone.
            if (this.completionUnlocks.isEmpty()) {
                this.completionUnlocks.addAll(this.grantUnlocks);
            }
            return new JutsuTreeNode(this);
        }
    }

    /**
     * Uses exact, case-sensitive equals on constants, so null or any other string returns false.
     */
    private static boolean isExternalAcquisitionType(String type) {
        return ACQUISITION_HYUGA_ROLLS.equals(type)
                || ACQUISITION_UCHIHA_KILLS.equals(type)
                || ACQUISITION_HOURLY_SAGE_BOSS.equals(type)
                || ACQUISITION_HYBRID_CLANS.equals(type);
    }

    /**
     * Null or whitespace-only input throws the "id cannot be empty." message before
     * ShinobiProfile.validateId sees it. The trimmed value is what gets validated and returned, so
     * "  fire_style " becomes "fire_style" if validateId accepts it.
     */
    private static String requireId(String id, String source) {
        String trimmed = id == null ? "" : id.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException(source + " id cannot be empty.");
        }
        ShinobiProfile.validateId(trimmed, source);
        return trimmed;
    }

    /**
     * Null or blank input fails with a message such as "Missing jutsu tree node display name.";
     * otherwise the trimmed label is returned.
     */
    private static String requireLabel(String label, String source) {
        String trimmed = label == null ? "" : label.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Missing " + source + ".");
        }
        return trimmed;
    }
}
