/*
 * Holds one NPC's spawn, stat, tag and combat configuration and is built only through the nested
 * fluent Builder. Each Builder setter checks its own argument at once and throws
 * IllegalArgumentException. build() then checks rules that span several fields and throws
 * IllegalStateException. The private constructor copies builder state into unmodifiable lists and
 * a map, fills in a legacy combat profile and a single legacy phase when none were configured, and
 * blanks boss-only strings on templates that are not bosses. Callers must set archetype and either
 * loadout or noLoadout before build. Because boss and storyBoss zero the spawn weight, a weight
 * call only takes effect if it comes after them.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.iceeramen.systems.progression.UnlockStore;

/**
 * Immutable, validated NPC data built through {@link Builder}.
 */
public final class ShinobiNpcTemplate {
    private final String id;
    private final String displayName;
    private final String skinPath;
    private final ShinobiRankTier tier;
    private final String archetype;
    /**
     * Executable move ids in the order they were given; build rejects any reserved move that also
     * appears here.
     */
    private final List<String> loadout;
    private final List<String> reservedMoves;
    private final List<String> natures;
    private final List<String> kgs;
    private final List<String> clans;
    private final List<String> modes;
    /**
     * Keyed by trimmed stat id in first-insertion order; values are zero or greater.
     */
    private final Map<String, Integer> progressionStats;
    private final String village;
    private final double healthBase;
    private final double attackBase;
    private final double speed;
    private final double spawnWeight;
    private final boolean boss;
    /**
     * Empty string whenever the template is not a boss, because the constructor discards any
     * builder value in that case.
     */
    private final String bossRewardUnlock;
    private final boolean activeForSpawning;
    private final boolean commandSpawnAllowed;
    private final boolean jutsuOnly;
    private final ShinobiNpcDojutsuVisual dojutsuVisual;
    private final NpcCombatProfile combatProfile;
    /**
     * Never empty, because the constructor substitutes one legacy phase when the builder
     * configured none; getCombatPhase relies on index 0 existing.
     */
    private final List<NpcCombatPhase> combatPhases;
    private final float visualScale;
    private final float collisionScale;
    private final boolean bossBar;
    private final String bossBarTitle;

    /**
     * Runs only from Builder.build, after validation. Every builder setter replaces its array
     * rather than writing into it, so reusing the builder after build does not change lists
     * already handed to a template.
     */
    private ShinobiNpcTemplate(Builder builder) {
        this.id = builder.id;
        this.displayName = builder.displayName;
        this.skinPath = builder.skinPath;
        this.tier = builder.tier;
        this.archetype = builder.archetype;
        this.loadout = Collections.unmodifiableList(Arrays.asList(builder.loadout));
        this.reservedMoves = Collections.unmodifiableList(
                Arrays.asList(builder.reservedMoves));
        this.natures = Collections.unmodifiableList(Arrays.asList(builder.natures));
        this.kgs = Collections.unmodifiableList(Arrays.asList(builder.kgs));
        this.clans = Collections.unmodifiableList(Arrays.asList(builder.clans));
        this.modes = Collections.unmodifiableList(Arrays.asList(builder.modes));
        // The map is copied before wrapping, because the builder keeps its own map and later
        // progressionStat calls would otherwise show through.
        this.progressionStats = Collections.unmodifiableMap(
                new LinkedHashMap<String, Integer>(builder.progressionStats));
        this.village = builder.village;
        this.healthBase = builder.healthBase;
        this.attackBase = builder.attackBase;
        this.speed = builder.speed;
        this.spawnWeight = builder.spawnWeight;
        this.boss = builder.boss;
        // Pairs with the bossBarTitle rule below, so a template that is not a boss exposes an
        // empty string instead of a stale or null builder value.
        this.bossRewardUnlock = builder.boss ? builder.bossRewardUnlock : "";
        this.activeForSpawning = builder.activeForSpawning;
        this.commandSpawnAllowed = builder.commandSpawnAllowed;
        this.jutsuOnly = builder.jutsuOnly;
        this.dojutsuVisual = builder.dojutsuVisual;
        // A null builder profile means combatProfile was never called; the fallback is derived
        // from the builder's movement speed.
        this.combatProfile = builder.combatProfile == null
                ? NpcCombatProfile.legacy(builder.speed) : builder.combatProfile;
        // Phases were already validated in build, but an empty array skips that validation and
        // gets the legacy phase instead.
        NpcCombatPhase[] configuredPhases = builder.combatPhases;
        if (configuredPhases.length == 0) {
            // Uses this.loadout, this.skinPath and this.dojutsuVisual, so those fields must be
            // assigned above this point or the legacy phase would see nulls.
            configuredPhases = new NpcCombatPhase[] { NpcCombatPhase.legacy(
                    this.loadout, this.skinPath, this.dojutsuVisual) };
        }
        this.combatPhases = Collections.unmodifiableList(Arrays.asList(
                Arrays.copyOf(configuredPhases, configuredPhases.length)));
        this.visualScale = builder.visualScale;
        this.collisionScale = builder.collisionScale;
        this.bossBar = builder.bossBar;
        this.bossBarTitle = builder.bossBar ? builder.bossBarTitle : "";
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getSkinPath() {
        return skinPath;
    }

    public ShinobiRankTier getTier() {
        return tier;
    }

    public String getArchetype() {
        return archetype;
    }

    public List<String> getLoadout() {
        return loadout;
    }

    public List<String> getReservedMoves() {
        return reservedMoves;
    }

    public List<String> getNatures() {
        return natures;
    }

    public List<String> getKgs() {
        return kgs;
    }

    public List<String> getClans() {
        return clans;
    }

    public List<String> getModes() {
        return modes;
    }

    public Map<String, Integer> getProgressionStats() {
        return progressionStats;
    }

    public String getVillage() {
        return village;
    }

    public double getHealthBase() {
        return healthBase;
    }

    public double getAttackBase() {
        return attackBase;
    }

    public double getSpeed() {
        return speed;
    }

    public double getSpawnWeight() {
        return spawnWeight;
    }

    public boolean isBoss() {
        return boss;
    }

    public String getBossRewardUnlock() {
        return bossRewardUnlock;
    }

    public boolean isActiveForSpawning() {
        return activeForSpawning;
    }

    /** Active templates may always be command-spawned; inactive ones only when explicitly allowed. */
    public boolean isCommandSpawnAllowed() {
        return activeForSpawning || commandSpawnAllowed;
    }

    public boolean isJutsuOnly() {
        return jutsuOnly;
    }

    public ShinobiNpcDojutsuVisual getDojutsuVisual() {
        return dojutsuVisual;
    }

    public NpcCombatProfile getCombatProfile() {
        return combatProfile;
    }

    public List<NpcCombatPhase> getCombatPhases() {
        return combatPhases;
    }

    /**
     * Selects the highest authored phase whose activation threshold has been
     * reached. A phase activates at or below its configured health ratio.
     */
    public NpcCombatPhase getCombatPhase(double healthRatio) {
        // NaN or infinity would make every threshold comparison meaningless, so they are rejected
        // instead of being clamped.
        if (Double.isNaN(healthRatio) || Double.isInfinite(healthRatio)) {
            throw new IllegalArgumentException(
                    "NPC combat phase lookup requires a finite health ratio.");
        }
        // Out-of-range ratios are pulled into [0, 1]; for example, 1.4 becomes 1.0 and -0.2
        // becomes 0.0.
        double clamped = Math.max(0.0D, Math.min(1.0D, healthRatio));
        NpcCombatPhase active = combatPhases.get(0);
        // Validated thresholds strictly decrease, so the last match is the deepest phase reached.
        // With thresholds 1.0, 0.6 and 0.3, a ratio of 0.5 matches phases 1 and 2 but not 3, so
        // phase 2 is returned, and a ratio of 0.0 returns phase 3.
        for (NpcCombatPhase phase : combatPhases) {
            if (clamped <= phase.getActivationHealthRatio()) {
                active = phase;
            }
        }
        return active;
    }

    public NpcCombatPhase getCombatPhase(int phaseNumber) {
        // Phase numbers are one-based to match the contiguous numbering checked in
        // validateCombatPhases.
        if (phaseNumber <= 0 || phaseNumber > combatPhases.size()) {
            throw new IllegalArgumentException("NPC template " + id
                    + " has no combat phase " + phaseNumber + '.');
        }
        // Converts to the list index. With three phases, 3 reads index 2, while 0 or 4 are
        // rejected above.
        return combatPhases.get(phaseNumber - 1);
    }

    public float getVisualScale() {
        return visualScale;
    }

    public float getCollisionScale() {
        return collisionScale;
    }

    public boolean hasBossBar() {
        return bossBar;
    }

    public String getBossBarTitle() {
        return bossBarTitle;
    }

    /**
     * The four required values are only null- and blank-checked when build runs, not here.
     */
    public static Builder builder(String id, String displayName, ShinobiRankTier tier,
            String skinPath) {
        return new Builder(id, displayName, tier, skinPath);
    }

    public static final class Builder {
        private final String id;
        private final String displayName;
        private final ShinobiRankTier tier;
        private final String skinPath;
        /**
         * Stays null until archetype is called; build rejects a null archetype.
         */
        private String archetype;
        /**
         * Null means neither loadout nor noLoadout was called. This is kept apart from an empty
         * array so that build can insist on an explicit choice.
         */
        private String[] loadout;
        private String[] reservedMoves = new String[0];
        private String[] natures = new String[0];
        private String[] kgs = new String[0];
        private String[] clans = new String[0];
        private String[] modes = new String[0];
        private final Map<String, Integer> progressionStats =
                new LinkedHashMap<String, Integer>();
        private String village = "";
        private double healthBase = 20.0D;
        private double attackBase = 3.0D;
        private double speed = 0.28D;
        private double spawnWeight = 1.0D;
        private boolean boss = false;
        /**
         * Left null for templates that are not bosses; the constructor replaces it with an empty
         * string in that case.
         */
        private String bossRewardUnlock;
        private boolean activeForSpawning = true;
        private boolean commandSpawnAllowed = false;
        private boolean jutsuOnly = false;
        private ShinobiNpcDojutsuVisual dojutsuVisual = ShinobiNpcDojutsuVisual.NONE;
        /**
         * Null selects the legacy profile in the constructor.
         */
        private NpcCombatProfile combatProfile;
        /**
         * An empty array means use the legacy phase and skip phase validation.
         */
        private NpcCombatPhase[] combatPhases = new NpcCombatPhase[0];
        private float visualScale = 1.0f;
        private float collisionScale = 1.0f;
        private boolean bossBar = false;
        private String bossBarTitle = "";

        private Builder(String id, String displayName, ShinobiRankTier tier,
                String skinPath) {
            this.id = id;
            this.displayName = displayName;
            this.tier = tier;
            this.skinPath = skinPath;
        }

        public Builder archetype(String archetype) {
            if (archetype == null || archetype.trim().isEmpty()) {
                throw new IllegalArgumentException(
                        "NPC template " + id + " requires an archetype.");
            }
            this.archetype = archetype;
            return this;
        }

        /**
         * Ids are checked for blankness but stored untrimmed, so build's exact equals comparison
         * against reserved moves is whitespace-sensitive. Duplicates are kept.
         */
        public Builder loadout(String... loadout) {
            if (loadout == null) {
                throw new IllegalArgumentException(
                        "NPC template " + id + " loadout cannot be null.");
            }
            for (String loadoutId : loadout) {
                if (loadoutId == null || loadoutId.trim().isEmpty()) {
                    throw new IllegalArgumentException(
                            "NPC template " + id + " has an empty jutsu loadout id.");
                }
            }
            // Copying keeps later changes to the caller's varargs array out of the builder.
            this.loadout = Arrays.copyOf(loadout, loadout.length);
            return this;
        }

        public Builder noLoadout() {
            this.loadout = new String[0];
            return this;
        }

        /**
         * Replaces, rather than appends to, any earlier reserved moves. The overlap with the
         * loadout is only checked in build, because the loadout may be set afterwards.
         */
        public Builder reservedMoves(String... reservedMoves) {
            if (reservedMoves == null) {
                throw new IllegalArgumentException(
                        "NPC template " + id + " reserved moves cannot be null.");
            }
            for (String moveId : reservedMoves) {
                if (moveId == null || moveId.trim().isEmpty()) {
                    throw new IllegalArgumentException(
                            "NPC template " + id + " has an empty reserved move id.");
                }
            }
            this.reservedMoves = Arrays.copyOf(reservedMoves, reservedMoves.length);
            return this;
        }

        /**
         * Unlike loadout and reservedMoves, a null array is accepted here and clears the tags,
         * through copyTags.
         */
        public Builder nature(String... natures) {
            this.natures = copyTags(natures, "nature");
            return this;
        }

        public Builder kg(String... kgs) {
            this.kgs = copyTags(kgs, "KG");
            return this;
        }

        public Builder clan(String... clans) {
            this.clans = copyTags(clans, "clan");
            return this;
        }

        public Builder mode(String... modes) {
            this.modes = copyTags(modes, "mode");
            return this;
        }

        /**
         * Zero is allowed and negatives are rejected. Repeating a stat id overwrites its value but
         * keeps the id's original position in the map.
         */
        public Builder progressionStat(String statId, int value) {
            if (statId == null || statId.trim().isEmpty()) {
                throw new IllegalArgumentException(
                        "NPC template " + id + " requires a progression stat id.");
            }
            if (value < 0) {
                throw new IllegalArgumentException("NPC template " + id
                        + " progression stat " + statId + " cannot be negative.");
            }
            this.progressionStats.put(statId.trim(), value);
            return this;
        }

        /**
         * Null is stored as an empty string so the template's village is not left null by this
         * call.
         */
        public Builder village(String village) {
            this.village = village == null ? "" : village.trim();
            return this;
        }

        /**
         * All three values are checked before any is stored, so a rejected call leaves the
         * previous values, which default to 20.0, 3.0 and 0.28, untouched.
         */
        public Builder stats(double healthBase, double attackBase, double speed) {
            if (!isFinite(healthBase) || healthBase <= 0.0D) {
                throw new IllegalArgumentException(
                        "NPC template " + id + " requires positive finite health.");
            }
            if (!isFinite(attackBase) || attackBase <= 0.0D) {
                throw new IllegalArgumentException(
                        "NPC template " + id + " requires positive finite attack damage.");
            }
            if (!isFinite(speed) || speed <= 0.0D) {
                throw new IllegalArgumentException(
                        "NPC template " + id + " requires positive finite movement speed.");
            }
            this.healthBase = healthBase;
            this.attackBase = attackBase;
            this.speed = speed;
            return this;
        }

        /**
         * Unlike the stats, zero is allowed here.
         */
        public Builder weight(double spawnWeight) {
            if (!isFinite(spawnWeight) || spawnWeight < 0.0D) {
                throw new IllegalArgumentException(
                        "NPC template " + id + " requires a non-negative finite spawn weight.");
            }
            this.spawnWeight = spawnWeight;
            return this;
        }

        /**
         * Marks the template as a boss with the given reward unlock id, normalized
         * through {@link UnlockStore}, and resets its spawn weight to zero.
         */
        public Builder boss(String bossRewardUnlock) {
            if (bossRewardUnlock == null || bossRewardUnlock.trim().isEmpty()) {
                throw new IllegalArgumentException(
                        "NPC boss template " + id + " requires an explicit reward unlock id.");
            }
            this.boss = true;
            this.bossRewardUnlock =
                    UnlockStore.normalizeUnlockId(bossRewardUnlock.trim());
            this.spawnWeight = 0.0D;
            return this;
        }

        /** Marks a boss without a reward unlock and resets its spawn weight to zero. */
        public Builder storyBoss() {
            this.boss = true;
            // Clears any unlock id set by an earlier boss(String) call, because the last call
            // wins.
            this.bossRewardUnlock = "";
            this.spawnWeight = 0.0D;
            return this;
        }

        /**
         * Command spawning is still allowed if commandSpawnAllowed is also called; see
         * isCommandSpawnAllowed.
         */
        public Builder inactiveForSpawning() {
            this.activeForSpawning = false;
            return this;
        }

        /** Allows command spawning even when the template is inactive for spawning. */
        public Builder commandSpawnAllowed() {
            this.commandSpawnAllowed = true;
            return this;
        }

        public Builder jutsuOnly() {
            this.jutsuOnly = true;
            return this;
        }

        public Builder dojutsuVisual(ShinobiNpcDojutsuVisual dojutsuVisual) {
            if (dojutsuVisual == null) {
                throw new IllegalArgumentException(
                        "NPC template " + id + " dojutsu visual cannot be null.");
            }
            this.dojutsuVisual = dojutsuVisual;
            return this;
        }

        public Builder combatProfile(NpcCombatProfile combatProfile) {
            if (combatProfile == null) {
                throw new IllegalArgumentException(
                        "NPC template " + id + " combat profile cannot be null.");
            }
            this.combatProfile = combatProfile;
            return this;
        }

        /**
         * Replaces any earlier phases. Ordering, thresholds and loadout subsets are checked later
         * in validateCombatPhases, once the template loadout is known.
         */
        public Builder combatPhases(NpcCombatPhase... combatPhases) {
            if (combatPhases == null) {
                throw new IllegalArgumentException(
                        "NPC template " + id + " combat phases cannot be null.");
            }
            // The copy is made before the null scan, so the checked array is the one stored and
            // the caller's array is not kept.
            this.combatPhases = Arrays.copyOf(combatPhases, combatPhases.length);
            for (NpcCombatPhase phase : this.combatPhases) {
                if (phase == null) {
                    throw new IllegalArgumentException(
                            "NPC template " + id + " combat phases cannot contain null.");
                }
            }
            return this;
        }

        /**
         * Accepts values in (0, 4]; for example, 4.0 passes while 0.0 and 4.01 throw.
         */
        public Builder visualScale(float scale) {
            this.visualScale = requireScale(scale, "visual");
            return this;
        }

        public Builder collisionScale(float scale) {
            this.collisionScale = requireScale(scale, "collision");
            return this;
        }

        /**
         * Applies the visual scale first, then the collision scale, each checked by requireScale.
         */
        public Builder scales(float visualScale, float collisionScale) {
            return visualScale(visualScale).collisionScale(collisionScale);
        }

        /**
         * The title is trimmed before storing. Whether the template is a boss is checked in build,
         * so boss and bossBar may be called in either order.
         */
        public Builder bossBar(String title) {
            if (title == null || title.trim().isEmpty()) {
                throw new IllegalArgumentException(
                        "NPC template " + id + " boss bar requires a title.");
            }
            this.bossBar = true;
            this.bossBarTitle = title.trim();
            return this;
        }

        /**
         * Checks run in a fixed order and the first failure throws, so a template with several
         * problems reports only the first one.
         */
        public ShinobiNpcTemplate build() {
            if (id == null || id.trim().isEmpty()) {
                throw new IllegalStateException("NPC template is missing an id.");
            }
            if (displayName == null || displayName.trim().isEmpty()) {
                throw new IllegalStateException(
                        "NPC template " + id + " is missing a display name.");
            }
            if (tier == null) {
                throw new IllegalStateException("NPC template " + id + " is missing a rank tier.");
            }
            if (skinPath == null || skinPath.trim().isEmpty()) {
                throw new IllegalStateException("NPC template " + id + " is missing a skin path.");
            }
            if (archetype == null || archetype.trim().isEmpty()) {
                throw new IllegalStateException("NPC template " + id + " is missing an archetype.");
            }
            // noLoadout satisfies this check with an empty array; leaving the loadout unset does
            // not.
            if (loadout == null) {
                throw new IllegalStateException(
                        "NPC template " + id + " must explicitly configure a loadout or noLoadout.");
            }
            // A nested scan compares every reserved move with every loadout id using exact,
            // case-sensitive string equality.
            for (String reserved : reservedMoves) {
                for (String executable : loadout) {
                    if (reserved.equals(executable)) {
                        throw new IllegalStateException("NPC template " + id
                                + " cannot reserve executable loadout move " + reserved + '.');
                    }
                }
            }
            // The constructor also blanks the title when there is no boss bar, but this check
            // stops a non-boss from enabling one at all.
            if (bossBar && !boss) {
                throw new IllegalStateException(
                        "NPC template " + id + " cannot show a boss bar unless it is a boss.");
            }
            // Runs last because it needs the final loadout, which is guaranteed non-null by the
            // check above.
            validateCombatPhases();
            return new ShinobiNpcTemplate(this);
        }

        private void validateCombatPhases() {
            // With no phases there is nothing to check; the constructor supplies the legacy phase
            // instead.
            if (combatPhases.length == 0) {
                return;
            }
            Set<String> configuredLoadout =
                    new LinkedHashSet<String>(Arrays.asList(loadout));
            Set<String> previousLoadout = Collections.emptySet();
            double previousThreshold = Double.POSITIVE_INFINITY;
            for (int index = 0; index < combatPhases.length; index++) {
                NpcCombatPhase phase = combatPhases[index];
                if (phase.getPhaseNumber() != index + 1) {
                    throw new IllegalStateException("NPC template " + id
                            + " combat phase numbers must be contiguous from one.");
                }
                // This is an exact floating-point comparison, so a ratio such as 0.9999 is
                // rejected.
                if (index == 0 && phase.getActivationHealthRatio() != 1.0D) {
                    throw new IllegalStateException(
                            "NPC template " + id + " Phase I must activate at health ratio 1.0.");
                }
                if (phase.getActivationHealthRatio() >= previousThreshold) {
                    throw new IllegalStateException(
                            "NPC template " + id + " combat phase thresholds must strictly decrease.");
                }
                previousThreshold = phase.getActivationHealthRatio();
                Set<String> phaseLoadout =
                        new LinkedHashSet<String>(phase.getLoadout());
                // Set comparison ignores order and duplicates, so a later phase may list earlier
                // moves in any order.
                if (!phaseLoadout.containsAll(previousLoadout)) {
                    throw new IllegalStateException("NPC template " + id
                            + " combat phase " + phase.getPhaseNumber()
                            + " must retain every earlier phase move.");
                }
                if (!configuredLoadout.containsAll(phaseLoadout)) {
                    throw new IllegalStateException("NPC template " + id
                            + " combat phase " + phase.getPhaseNumber()
                            + " contains a move outside the template loadout.");
                }
                previousLoadout = phaseLoadout;
            }
            // Set equality means duplicates or a different order in the template loadout do not
            // matter, but every loadout move must be reachable by the final phase.
            if (!previousLoadout.equals(configuredLoadout)) {
                throw new IllegalStateException("NPC template " + id
                        + " final combat phase must equal its configured loadout.");
            }
        }

        private static boolean isFinite(double value) {
            return !Double.isNaN(value) && !Double.isInfinite(value);
        }

        /**
         * NaN and infinities are rejected explicitly, though NaN would also fail the range
         * comparisons.
         */
        private float requireScale(float value, String label) {
            if (Float.isNaN(value) || Float.isInfinite(value)
                    || value <= 0.0f || value > 4.0f) {
                throw new IllegalArgumentException("NPC template " + id
                        + " requires " + label + " scale within (0, 4].");
            }
            return value;
        }

        /**
         * A null array yields an empty array, while blank or null entries throw. Entries are
         * stored untrimmed and duplicates are kept.
         */
        private String[] copyTags(String[] values, String label) {
            if (values == null) {
                return new String[0];
            }
            String[] copy = Arrays.copyOf(values, values.length);
            for (String value : copy) {
                if (value == null || value.trim().isEmpty()) {
                    throw new IllegalArgumentException(
                            "NPC template " + id + " has an empty " + label + " tag.");
                }
            }
            return copy;
        }
    }
}
