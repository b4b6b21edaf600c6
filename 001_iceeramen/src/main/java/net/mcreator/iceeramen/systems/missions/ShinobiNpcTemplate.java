/*
 * An immutable definition of an NPC kind, assembled through Builder. Each setter validates its
 * argument as it arrives, and build() checks the required fields and the rules that span fields.
 * The private constructor then wraps the arrays as unmodifiable lists and fills in fallbacks: a
 * legacy combat profile built from the speed when none was set, and one legacy phase built from
 * the loadout, skin and dojutsu visual when no phases were set. getCombatPhase turns a health
 * ratio or a one-based number into one of those phases.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.iceeramen.systems.progression.UnlockStore;

public final class ShinobiNpcTemplate {
	private final String id;
	private final String displayName;
	private final String skinPath;
	private final ShinobiRankTier tier;
	private final String archetype;
	private final List<String> loadout;
	private final List<String> reservedMoves;
	private final List<String> natures;
	private final List<String> kgs;
	private final List<String> clans;
	private final String village;
	private final double healthBase;
	private final double attackBase;
	private final double speed;
	private final double spawnWeight;
	private final boolean boss;
	private final String bossRewardUnlock;
	private final boolean activeForSpawning;
	private final boolean commandSpawnAllowed;
	private final boolean jutsuOnly;
	private final ShinobiNpcDojutsuVisual dojutsuVisual;
	private final NpcCombatProfile combatProfile;
	private final List<NpcCombatPhase> combatPhases;
	private final float visualScale;
	private final float collisionScale;
	private final boolean bossBar;
	private final String bossBarTitle;

	private ShinobiNpcTemplate(Builder builder) {
		this.id = builder.id;
		this.displayName = builder.displayName;
		this.skinPath = builder.skinPath;
		this.tier = builder.tier;
		this.archetype = builder.archetype;
		// These lists wrap the builder's arrays directly. Every setter assigns a fresh array
		// rather than writing into an existing one, so a builder reused after build() does not
		// change this template.
		this.loadout = Collections.unmodifiableList(Arrays.asList(builder.loadout));
		this.reservedMoves = Collections.unmodifiableList(Arrays.asList(builder.reservedMoves));
		this.natures = Collections.unmodifiableList(Arrays.asList(builder.natures));
		this.kgs = Collections.unmodifiableList(Arrays.asList(builder.kgs));
		this.clans = Collections.unmodifiableList(Arrays.asList(builder.clans));
		this.village = builder.village;
		this.healthBase = builder.healthBase;
		this.attackBase = builder.attackBase;
		this.speed = builder.speed;
		this.spawnWeight = builder.spawnWeight;
		this.boss = builder.boss;
		// A non-boss always gets "" here rather than the builder's default null.
		this.bossRewardUnlock = builder.boss ? builder.bossRewardUnlock : "";
		this.activeForSpawning = builder.activeForSpawning;
		this.commandSpawnAllowed = builder.commandSpawnAllowed;
		this.jutsuOnly = builder.jutsuOnly;
		this.dojutsuVisual = builder.dojutsuVisual;
		// The default speed of 0.28 feeds this legacy profile when stats() was never called.
		this.combatProfile = builder.combatProfile == null
				? NpcCombatProfile.legacy(builder.speed)
				: builder.combatProfile;
		NpcCombatPhase[] configuredPhases = builder.combatPhases;
		// validateCombatPhases returns early when no phases are configured, so this generated
		// single phase is never checked against the phase rules.
		if (configuredPhases.length == 0) {
			configuredPhases = new NpcCombatPhase[] {
					NpcCombatPhase.legacy(this.loadout, this.skinPath, this.dojutsuVisual)
			};
		}
		this.combatPhases = Collections.unmodifiableList(Arrays.asList(
				Arrays.copyOf(configuredPhases, configuredPhases.length)));
		this.visualScale = builder.visualScale;
		this.collisionScale = builder.collisionScale;
		this.bossBar = builder.bossBar;
		// Blank unless the boss bar is enabled, so callers can read the title without a null
		// check.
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

	/**
	 * A template that takes part in spawning is always allowed by command. Calling
	 * inactiveForSpawning() without commandSpawnAllowed() is the only way to get false.
	 */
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
	 * The ratio is clamped to [0, 1], and the last phase whose activation ratio is at or above it
	 * wins. Because build() makes thresholds strictly decrease, that is the deepest phase reached.
	 * Example with thresholds 1.0, 0.6 and 0.3: a ratio of 0.45 matches the first and second
	 * phases, so the second is returned; 1.5 clamps to 1.0 and gives the first; -0.2 clamps to 0
	 * and gives the third. If nothing matches, the first phase is returned.
	 */
	public NpcCombatPhase getCombatPhase(double healthRatio) {
		if (Double.isNaN(healthRatio) || Double.isInfinite(healthRatio)) {
			throw new IllegalArgumentException("NPC combat phase lookup requires a finite health ratio.");
		}
		double clamped = Math.max(0.0D, Math.min(1.0D, healthRatio));
		NpcCombatPhase active = combatPhases.get(0);
		for (NpcCombatPhase phase : combatPhases) {
			if (clamped <= phase.getActivationHealthRatio()) {
				active = phase;
			}
		}
		return active;
	}

	/**
	 * Phase numbers are one-based, so 1 returns the first list entry and 0 throws.
	 */
	public NpcCombatPhase getCombatPhase(int phaseNumber) {
		if (phaseNumber <= 0 || phaseNumber > combatPhases.size()) {
			throw new IllegalArgumentException("NPC template " + id + " has no combat phase "
					+ phaseNumber + ".");
		}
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
	 * The four values passed here are not checked until build(), so a blank id or skin fails late
	 * rather than here.
	 */
	public static Builder builder(String id, String displayName, ShinobiRankTier tier, String skinPath) {
		return new Builder(id, displayName, tier, skinPath);
	}

	/**
	 * The loadout and archetype have no default and must be set before build(). Every other field
	 * starts at the default shown.
	 */
	public static final class Builder {
		private final String id;
		private final String displayName;
		private final ShinobiRankTier tier;
		private final String skinPath;
		private String archetype;
		private String[] loadout;
		private String[] reservedMoves = new String[0];
		private String[] natures = new String[0];
		private String[] kgs = new String[0];
		private String[] clans = new String[0];
		private String village = "";
		private double healthBase = 20.0D;
		private double attackBase = 3.0D;
		private double speed = 0.28D;
		private double spawnWeight = 1.0D;
		private boolean boss = false;
		/**
		 * Stays null unless boss() or storyBoss() is called; the template turns null into "".
		 */
		private String bossRewardUnlock;
		private boolean activeForSpawning = true;
		private boolean commandSpawnAllowed = false;
		private boolean jutsuOnly = false;
		private ShinobiNpcDojutsuVisual dojutsuVisual = ShinobiNpcDojutsuVisual.NONE;
		private NpcCombatProfile combatProfile;
		private NpcCombatPhase[] combatPhases = new NpcCombatPhase[0];
		private float visualScale = 1.0F;
		private float collisionScale = 1.0F;
		private boolean bossBar = false;
		private String bossBarTitle = "";

		private Builder(String id, String displayName, ShinobiRankTier tier, String skinPath) {
			this.id = id;
			this.displayName = displayName;
			this.tier = tier;
			this.skinPath = skinPath;
		}

		public Builder archetype(String archetype) {
			// Rejected here when blank. build() checks again because this setter may never be
			// called.
			if (archetype == null || archetype.trim().isEmpty()) {
				throw new IllegalArgumentException("NPC template " + id + " requires an archetype.");
			}
			this.archetype = archetype;
			return this;
		}

		public Builder loadout(String... loadout) {
			if (loadout == null) {
				throw new IllegalArgumentException("NPC template " + id + " loadout cannot be null.");
			}
			for (String loadoutId : loadout) {
				if (loadoutId == null || loadoutId.trim().isEmpty()) {
					throw new IllegalArgumentException("NPC template " + id + " has an empty jutsu loadout id.");
				}
			}
			// Copied so that later changes to the caller's array cannot reach the template.
			this.loadout = Arrays.copyOf(loadout, loadout.length);
			return this;
		}

		public Builder noLoadout() {
			this.loadout = new String[0];
			return this;
		}

		public Builder reservedMoves(String... reservedMoves) {
			if (reservedMoves == null) {
				throw new IllegalArgumentException("NPC template " + id + " reserved moves cannot be null.");
			}
			for (String moveId : reservedMoves) {
				if (moveId == null || moveId.trim().isEmpty()) {
					throw new IllegalArgumentException("NPC template " + id + " has an empty reserved move id.");
				}
			}
			this.reservedMoves = Arrays.copyOf(reservedMoves, reservedMoves.length);
			return this;
		}

		/**
		 * copyTags turns a null argument into an empty list, unlike loadout and reservedMoves,
		 * which throw on null.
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

		public Builder village(String village) {
			// A null village is stored as "", and any other value is trimmed.
			this.village = village == null ? "" : village.trim();
			return this;
		}

		public Builder stats(double healthBase, double attackBase, double speed) {
			// All three values are checked before any is assigned, so a failed call leaves the
			// earlier stats unchanged.
			if (!isFinite(healthBase) || healthBase <= 0.0D) {
				throw new IllegalArgumentException("NPC template " + id + " requires positive finite health.");
			}
			if (!isFinite(attackBase) || attackBase <= 0.0D) {
				throw new IllegalArgumentException("NPC template " + id + " requires positive finite attack damage.");
			}
			if (!isFinite(speed) || speed <= 0.0D) {
				throw new IllegalArgumentException("NPC template " + id + " requires positive finite movement speed.");
			}
			this.healthBase = healthBase;
			this.attackBase = attackBase;
			this.speed = speed;
			return this;
		}

		public Builder weight(double spawnWeight) {
			// Zero is allowed and is what boss templates use.
			if (!isFinite(spawnWeight) || spawnWeight < 0.0D) {
				throw new IllegalArgumentException("NPC template " + id + " requires a non-negative finite spawn weight.");
			}
			this.spawnWeight = spawnWeight;
			return this;
		}

		/**
		 * The id is trimmed and then normalized through UnlockStore before it is stored. The spawn
		 * weight is forced to 0, so call weight() after boss() only if a boss should be able to
		 * spawn by weight.
		 */
		public Builder boss(String bossRewardUnlock) {
			if (bossRewardUnlock == null || bossRewardUnlock.trim().isEmpty()) {
				throw new IllegalArgumentException(
						"NPC boss template " + id + " requires an explicit reward unlock id.");
			}
			bossRewardUnlock = UnlockStore.normalizeUnlockId(bossRewardUnlock.trim());
			this.boss = true;
			this.bossRewardUnlock = bossRewardUnlock;
			this.spawnWeight = 0.0D;
			return this;
		}

		/**
		 * Marks a boss with no reward unlock; like boss(), it zeroes the spawn weight.
		 */
		public Builder storyBoss() {
			this.boss = true;
			this.bossRewardUnlock = "";
			this.spawnWeight = 0.0D;
			return this;
		}

		public Builder inactiveForSpawning() {
			this.activeForSpawning = false;
			return this;
		}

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
				throw new IllegalArgumentException("NPC template " + id + " dojutsu visual cannot be null.");
			}
			this.dojutsuVisual = dojutsuVisual;
			return this;
		}

		public Builder combatProfile(NpcCombatProfile combatProfile) {
			if (combatProfile == null) {
				throw new IllegalArgumentException("NPC template " + id + " combat profile cannot be null.");
			}
			this.combatProfile = combatProfile;
			return this;
		}

		public Builder combatPhases(NpcCombatPhase... combatPhases) {
			if (combatPhases == null) {
				throw new IllegalArgumentException("NPC template " + id + " combat phases cannot be null.");
			}
			// The caller's array is copied first, and the copy is then scanned for null entries.
			this.combatPhases = Arrays.copyOf(combatPhases, combatPhases.length);
			for (NpcCombatPhase phase : this.combatPhases) {
				if (phase == null) {
					throw new IllegalArgumentException("NPC template " + id + " combat phases cannot contain null.");
				}
			}
			return this;
		}

		public Builder visualScale(float scale) {
			this.visualScale = requireScale(scale, "visual");
			return this;
		}

		public Builder collisionScale(float scale) {
			this.collisionScale = requireScale(scale, "collision");
			return this;
		}

		public Builder scales(float visual, float collision) {
			// The visual scale is set before the collision scale is checked, so a bad collision
			// value throws with the visual scale already changed.
			return visualScale(visual).collisionScale(collision);
		}

		public Builder bossBar(String title) {
			// Requires a non-blank title. build() also requires the template to be a boss,
			// whatever order the calls came in.
			if (title == null || title.trim().isEmpty()) {
				throw new IllegalArgumentException("NPC template " + id + " boss bar requires a title.");
			}
			this.bossBar = true;
			this.bossBarTitle = title.trim();
			return this;
		}

		/**
		 * Checks the required values and the cross-field rules, then validates the phases. Only
		 * then does it construct the template, which adds the fallback profile and phase.
		 */
		public ShinobiNpcTemplate build() {
			if (id == null || id.trim().isEmpty()) {
				throw new IllegalStateException("NPC template is missing an id.");
			}
			if (displayName == null || displayName.trim().isEmpty()) {
				throw new IllegalStateException("NPC template " + id + " is missing a display name.");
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
			if (loadout == null) {
				throw new IllegalStateException("NPC template " + id
						+ " must explicitly configure a loadout or noLoadout.");
			}
			// Reserved moves and loadout moves must not overlap. For example, reserving "a" while
			// the loadout holds "a" throws.
			for (String reserved : reservedMoves) {
				for (String executable : loadout) {
					if (reserved.equals(executable)) {
						throw new IllegalStateException("NPC template " + id
								+ " cannot reserve executable loadout move " + reserved + ".");
					}
				}
			}
			if (bossBar && !boss) {
				throw new IllegalStateException("NPC template " + id
						+ " cannot show a boss bar unless it is a boss.");
			}
			validateCombatPhases();
			return new ShinobiNpcTemplate(this);
		}

		/**
		 * Phases must be numbered 1, 2, 3 and so on, start at ratio 1.0, have strictly falling
		 * thresholds, keep every move of the phase before, and use only loadout moves. Example
		 * with loadout {a, b}: phase one at 1.0 with {a} and phase two at 0.5 with {a, b} passes.
		 * Making phase two {b} fails, because it drops "a".
		 */
		private void validateCombatPhases() {
			if (combatPhases.length == 0) {
				return;
			}
			Set<String> configuredLoadout = new LinkedHashSet<>(Arrays.asList(loadout));
			Set<String> previousLoadout = Collections.emptySet();
			// Starting at positive infinity lets the first phase pass the decrease check, since
			// its threshold is always 1.0.
			double previousThreshold = Double.POSITIVE_INFINITY;
			for (int index = 0; index < combatPhases.length; index++) {
				NpcCombatPhase phase = combatPhases[index];
				if (phase.getPhaseNumber() != index + 1) {
					throw new IllegalStateException("NPC template " + id
							+ " combat phase numbers must be contiguous from one.");
				}
				if (index == 0 && phase.getActivationHealthRatio() != 1.0D) {
					throw new IllegalStateException("NPC template " + id
							+ " Phase I must activate at health ratio 1.0.");
				}
				if (phase.getActivationHealthRatio() >= previousThreshold) {
					throw new IllegalStateException("NPC template " + id
							+ " combat phase thresholds must strictly decrease.");
				}
				previousThreshold = phase.getActivationHealthRatio();
				Set<String> phaseLoadout = new LinkedHashSet<>(phase.getLoadout());
				if (!phaseLoadout.containsAll(previousLoadout)) {
					throw new IllegalStateException("NPC template " + id + " combat phase "
							+ phase.getPhaseNumber() + " must retain every earlier phase move.");
				}
				if (!configuredLoadout.containsAll(phaseLoadout)) {
					throw new IllegalStateException("NPC template " + id + " combat phase "
							+ phase.getPhaseNumber() + " contains a move outside the template loadout.");
				}
				previousLoadout = phaseLoadout;
			}
			// The moves are compared as sets, so order and duplicates do not matter, but the last
			// phase must contain every loadout move.
			if (!previousLoadout.equals(configuredLoadout)) {
				throw new IllegalStateException("NPC template " + id
						+ " final combat phase must equal its configured loadout.");
			}
		}

		private static boolean isFinite(double value) {
			return !Double.isNaN(value) && !Double.isInfinite(value);
		}

		private float requireScale(float value, String label) {
			// Accepts values in (0, 4]; for example, 4.0 passes while 0 and 4.01 throw.
			if (Float.isNaN(value) || Float.isInfinite(value) || value <= 0.0F || value > 4.0F) {
				throw new IllegalArgumentException("NPC template " + id + " requires "
						+ label + " scale within (0, 4].");
			}
			return value;
		}

		/**
		 * Null becomes an empty array, while a null or blank entry throws. The result is a copy,
		 * so the caller's array stays separate.
		 */
		private String[] copyTags(String[] values, String label) {
			if (values == null) {
				return new String[0];
			}
			String[] copy = Arrays.copyOf(values, values.length);
			for (String value : copy) {
				if (value == null || value.trim().isEmpty()) {
					throw new IllegalArgumentException("NPC template " + id + " has an empty " + label + " tag.");
				}
			}
			return copy;
		}
	}
}
