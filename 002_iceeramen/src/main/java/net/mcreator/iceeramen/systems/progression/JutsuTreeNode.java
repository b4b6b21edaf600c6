/*
 * Describes one immutable node of a jutsu tree: where it sits, what it costs, which level it
 * needs, how it links to other nodes, which unlock ids it needs or hands out, and how it is
 * acquired. Nodes are made only through the nested Builder. builder(id, displayName) checks the
 * two required values, chained setters check and store the rest, and build() enforces rules that
 * span several fields before the private constructor copies the builder into the node. Every id
 * goes through requireId, so stored ids are trimmed and never empty. Acquisition defaults to jutsu
 * points, while the clan-mission and external kinds switch on server-only completion.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class JutsuTreeNode {
    /**
     * Acquisition type keys. jutsu_points is the builder default, clan_mission is set only by
     * clanMissionAcquisition, and the keys below it are the types isExternalAcquisitionType
     * accepts.
     */
    public static final String ACQUISITION_JUTSU_POINTS = "jutsu_points";
    public static final String ACQUISITION_CLAN_MISSION = "clan_mission";
    public static final String ACQUISITION_HYUGA_ROLLS = "hyuga_rolls";
    public static final String ACQUISITION_YAMATO_ROLLS = "yamato_rolls";
    public static final String ACQUISITION_UCHIHA_KILLS = "uchiha_kills";
    public static final String ACQUISITION_PERFECT_SUSANOO_QUEST = "perfect_susanoo_quest";
    public static final String ACQUISITION_HOURLY_SAGE_BOSS = "hourly_sage_boss";
    public static final String ACQUISITION_HYBRID_CLANS = "hybrid_clans";
    public static final String ACQUISITION_KAKASHI_OBITO_COMBO = "kakashi_obito_combo";
    public static final String ACQUISITION_WORK_IN_PROGRESS = "work_in_progress";
    public static final String ACQUISITION_RINNEGAN_BASE_TECHNIQUE = "rinnegan_base_technique";

    private final String id;
    private final String requirementId;
    private final String displayName;
    private final String category;
    private final String treeKey;
    private final String nodeKind;
    private final String clusterKey;
    private final String description;
    private final String iconTexturePath;
    private final int cost;
    private final int requiredLevel;
    private final double x;
    private final double y;
    private final int labelPriority;
    private final List<String> prerequisiteNodeIds;
    private final List<String> visualParentNodeIds;
    private final List<String> parentNatureKeys;
    private final List<String> ownerUnlocks;
    private final List<String> requiredUnlocks;
    private final List<String> grantUnlocks;
    private final List<String> completionUnlocks;
    private final String acquisitionType;
    private final String acquisitionId;
    /**
     * True for clan-mission and external acquisition, which both set it; build() rejects it on a
     * visual-only node.
     */
    private final boolean serverOnlyCompletion;
    private final boolean visualOnly;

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
        // Each list is copied into a new ArrayList before it is wrapped, so adding to the builder
        // after build() does not change this node, and the getters hand out lists that reject
        // modification.
        this.prerequisiteNodeIds = Collections.unmodifiableList(new ArrayList<>(builder.prerequisiteNodeIds));
        this.visualParentNodeIds = Collections.unmodifiableList(new ArrayList<>(builder.visualParentNodeIds));
        this.parentNatureKeys = Collections.unmodifiableList(new ArrayList<>(builder.parentNatureKeys));
        this.ownerUnlocks = Collections.unmodifiableList(new ArrayList<>(builder.ownerUnlocks));
        this.requiredUnlocks = Collections.unmodifiableList(new ArrayList<>(builder.requiredUnlocks));
        this.grantUnlocks = Collections.unmodifiableList(new ArrayList<>(builder.grantUnlocks));
        this.completionUnlocks = Collections.unmodifiableList(new ArrayList<>(builder.completionUnlocks));
        this.acquisitionType = builder.acquisitionType;
        this.acquisitionId = builder.acquisitionId;
        this.serverOnlyCompletion = builder.serverOnlyCompletion;
        this.visualOnly = builder.visualOnly;
    }

    public String getId() { return id; }
    public String getRequirementId() { return requirementId; }
    public String getDisplayName() { return displayName; }
    public String getCategory() { return category; }
    public String getTreeKey() { return treeKey; }
    public String getNodeKind() { return nodeKind; }
    public String getClusterKey() { return clusterKey; }
    public String getDescription() { return description; }
    public String getIconTexturePath() { return iconTexturePath; }
    public int getCost() { return cost; }
    public int getRequiredLevel() { return requiredLevel; }
    public double getX() { return x; }
    public double getY() { return y; }
    public int getLabelPriority() { return labelPriority; }
    public List<String> getPrerequisiteNodeIds() { return prerequisiteNodeIds; }
    public List<String> getVisualParentNodeIds() { return visualParentNodeIds; }
    public List<String> getParentNatureKeys() { return parentNatureKeys; }
    public List<String> getOwnerUnlocks() { return ownerUnlocks; }
    public List<String> getRequiredUnlocks() { return requiredUnlocks; }
    public List<String> getGrantUnlocks() { return grantUnlocks; }
    public List<String> getCompletionUnlocks() { return completionUnlocks; }
    public String getAcquisitionType() { return acquisitionType; }
    public String getAcquisitionId() { return acquisitionId; }
    /**
     * Returns "" instead of the acquisition id when the node is not acquired through a clan
     * mission, so callers never need a null check.
     */
    public String getClanMissionId() { return isClanMissionAcquired() ? acquisitionId : ""; }
    public boolean isClanMissionAcquired() { return ACQUISITION_CLAN_MISSION.equals(acquisitionType) && !acquisitionId.isEmpty(); }
    /**
     * Both checks also test that the id is non-empty; acquisitionId defaults to "" and is never
     * null, because every setter stores a requireId result.
     */
    public boolean isExternalProgressionAcquired() { return isExternalAcquisitionType(acquisitionType) && !acquisitionId.isEmpty(); }
    public boolean isServerOnlyCompletion() { return serverOnlyCompletion; }
    public boolean isVisualOnly() { return visualOnly; }

    /**
     * Entry point for all construction; fails at once if id or displayName is blank after
     * trimming.
     */
    public static Builder builder(String id, String displayName) {
        return new Builder(id, displayName);
    }

    /**
     * Mutable staging object. Setters return this for chaining, and a later call to the same
     * setter overwrites the earlier value, except for the list setters, which append.
     */
    public static final class Builder {
        private final String id;
        private final String displayName;
        /**
         * Optional strings default to "", not null. tree, nodeKind and cluster must still be set,
         * because build() rejects them when empty.
         */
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
        /**
         * Label priority starts at 1 unless overridden; zero is allowed, negatives are rejected.
         */
        private int labelPriority = 1;
        private final List<String> prerequisiteNodeIds = new ArrayList<>();
        private final List<String> visualParentNodeIds = new ArrayList<>();
        private final List<String> parentNatureKeys = new ArrayList<>();
        private final List<String> ownerUnlocks = new ArrayList<>();
        private final List<String> requiredUnlocks = new ArrayList<>();
        private final List<String> grantUnlocks = new ArrayList<>();
        private final List<String> completionUnlocks = new ArrayList<>();
        /**
         * Nodes with no acquisition call are bought with jutsu points and leave
         * serverOnlyCompletion false.
         */
        private String acquisitionType = ACQUISITION_JUTSU_POINTS;
        private String acquisitionId = "";
        private boolean serverOnlyCompletion;
        private boolean visualOnly;

        private Builder(String id, String displayName) {
            this.id = requireId(id, "jutsu tree node");
            this.displayName = requireLabel(displayName, "jutsu tree node display name");
        }

        /**
         * Every id-valued setter goes through requireId, so null, blank or otherwise rejected
         * input throws instead of being stored.
         */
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

        /**
         * Free text is only trimmed. Null becomes "", and an empty description or icon path is
         * accepted.
         */
        public Builder description(String description) {
            this.description = description == null ? "" : description.trim();
            return this;
        }

        public Builder iconTexture(String iconTexturePath) {
            this.iconTexturePath = iconTexturePath == null ? "" : iconTexturePath.trim();
            return this;
        }

        /**
         * Zero is a valid cost. Only values below zero throw, and the stored cost stays unchanged
         * when they do.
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
                throw new IllegalArgumentException(
                        "Jutsu tree node required level cannot be negative: " + requiredLevel);
            }
            this.requiredLevel = requiredLevel;
            return this;
        }

        /**
         * Both coordinates must be finite. For example, position(3.0, NaN) throws and leaves the
         * previous x and y in place.
         */
        public Builder position(double x, double y) {
            if (!Double.isNaN(x) && !Double.isInfinite(x) && !Double.isNaN(y) && !Double.isInfinite(y)) {
                this.x = x;
                this.y = y;
                return this;
            }
            throw new IllegalArgumentException("Jutsu tree node position must be finite: " + x + ", " + y);
        }

        /**
         * Appends without a duplicate check, so calling it twice with "a" stores "a" twice.
         * ownerUnlock behaves the same way.
         */
        public Builder prerequisite(String nodeId) {
            this.prerequisiteNodeIds.add(requireId(nodeId, "jutsu tree prerequisite"));
            return this;
        }

        /**
         * Ignores a key already present, so insertion order is kept and each key appears once. The
         * visual-parent, required, grant and completion unlock setters follow the same pattern.
         */
        public Builder parentNature(String natureKey) {
            String id = requireId(natureKey, "jutsu tree parent nature");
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
            if (labelPriority < 0) {
                throw new IllegalArgumentException("Jutsu tree label priority cannot be negative: " + labelPriority);
            }
            this.labelPriority = labelPriority;
            return this;
        }

        public Builder ownerUnlock(String unlockId) {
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

        /**
         * Also forces server-only completion, so combining this with visualOnly() makes build()
         * fail.
         */
        public Builder clanMissionAcquisition(String missionId) {
            this.acquisitionType = ACQUISITION_CLAN_MISSION;
            this.acquisitionId = requireId(missionId, "jutsu tree clan mission acquisition");
            this.serverOnlyCompletion = true;
            return this;
        }

        /**
         * Only the types listed in isExternalAcquisitionType pass. jutsu_points and clan_mission
         * are rejected here, and the type is checked before the id.
         */
        public Builder externalAcquisition(String acquisitionType, String acquisitionId) {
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
         * One-way flag; the builder has no call that clears it.
         */
        public Builder visualOnly() {
            this.visualOnly = true;
            return this;
        }

        /**
         * Checks run in order: tree key, node kind and cluster key must be set; then clan-mission
         * or external acquisition needs an id and server-only completion; then visual-only
         * excludes server-only completion. The first failing check throws IllegalStateException.
         */
        public JutsuTreeNode build() {
            if (this.treeKey.isEmpty()) {
                throw new IllegalStateException("Jutsu tree node " + id + " is missing its tree key.");
            }
            if (this.nodeKind.isEmpty()) {
                throw new IllegalStateException("Jutsu tree node " + id + " is missing its node kind.");
            }
            if (this.clusterKey.isEmpty()) {
                throw new IllegalStateException("Jutsu tree node " + id + " is missing its cluster key.");
            }
            if (ACQUISITION_CLAN_MISSION.equals(this.acquisitionType)
                    && (this.acquisitionId.isEmpty() || !this.serverOnlyCompletion)) {
                throw new IllegalStateException("Clan-mission jutsu tree node " + id
                        + " requires a mission id and server-only completion.");
            }
            if (isExternalAcquisitionType(this.acquisitionType)
                    && (this.acquisitionId.isEmpty() || !this.serverOnlyCompletion)) {
                throw new IllegalStateException("External-progression jutsu tree node " + id
                        + " requires an acquisition id and server-only completion.");
            }
            if (this.visualOnly && this.serverOnlyCompletion) {
                throw new IllegalStateException(
                        "Visual jutsu tree node " + id + " cannot use server-only completion.");
            }
            // With no explicit completion unlocks, the node completes with the same ids it grants.
            // The copy goes into the builder's own list, so a second build() keeps that copy even
            // if more grant unlocks were added in between.
            if (this.completionUnlocks.isEmpty()) {
                this.completionUnlocks.addAll(this.grantUnlocks);
            }
            return new JutsuTreeNode(this);
        }
    }

    /**
     * Equality is tested on the constant side, so a null type returns false. The last two types
     * are accepted only as literal strings and have no public constant.
     */
    private static boolean isExternalAcquisitionType(String type) {
        return ACQUISITION_HYUGA_ROLLS.equals(type)
                || ACQUISITION_YAMATO_ROLLS.equals(type)
                || ACQUISITION_UCHIHA_KILLS.equals(type)
                || ACQUISITION_PERFECT_SUSANOO_QUEST.equals(type)
                || ACQUISITION_HOURLY_SAGE_BOSS.equals(type)
                || ACQUISITION_HYBRID_CLANS.equals(type)
                || ACQUISITION_KAKASHI_OBITO_COMBO.equals(type)
                || ACQUISITION_WORK_IN_PROGRESS.equals(type)
                || ACQUISITION_RINNEGAN_BASE_TECHNIQUE.equals(type)
                || "rinnegan_path_roll".equals(type)
                || "rinnegan_all_paths".equals(type);
    }

    /**
     * Null and whitespace-only input both become "" and throw. Otherwise the trimmed value is
     * passed to ShinobiProfile.validateId, and that same trimmed value is returned and stored.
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
     * Display labels are only trimmed and checked for emptiness; they do not go through
     * ShinobiProfile.validateId.
     */
    private static String requireLabel(String label, String source) {
        String trimmed = label == null ? "" : label.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Missing " + source + ".");
        }
        return trimmed;
    }
}
