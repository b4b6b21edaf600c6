/*
 * Describes one stage of an NPC fight: its number and name, a health ratio in (0, 1], a cumulative
 * move loadout with a subset marked as signature moves, and timing and damage multipliers. It also
 * holds a skin and dojutsu visual, an optional Susanoo stage, type and colour, and a forge tier. A
 * Builder checks each setter, and at build it requires a loadout and a skin and checks that every
 * signature move appears in the loadout. The built phase exposes unmodifiable views of copies of
 * the Builder's arrays, and legacy wraps a plain move list as a single full-health first phase.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.SusanooColorValue;
import net.mcreator.iceeramen.systems.progression.SusanooType;

public final class NpcCombatPhase {
	private final int phaseNumber;
	private final String displayName;
	private final double activationHealthRatio;
	/**
	 * Unmodifiable and in the order the loadout was given.
	 */
	private final List<String> loadout;
	/**
	 * Backed by a LinkedHashSet, so it keeps the declared order; duplicates were already rejected
	 * by validatedMoves.
	 */
	private final Set<String> signatureMoves;
	private final double recoveryScale;
	private final double cooldownScale;
	private final double damageScale;
	private final String skinPath;
	private final ShinobiNpcDojutsuVisual dojutsuVisual;
	/**
	 * Zero means no Susanoo was configured, because the susanoo setter only accepts 1-5; the type
	 * is then null and the colour is 0.
	 */
	private final int susanooStage;
	private final SusanooType susanooType;
	private final int susanooColorRgb;
	/**
	 * Within 0-3 and defaults to 0.
	 */
	private final int kekkeiForgeTier;

	private NpcCombatPhase(Builder builder) {
		this.phaseNumber = builder.phaseNumber;
		this.displayName = builder.displayName;
		this.activationHealthRatio = builder.activationHealthRatio;
		// Copies the array before wrapping it, so the list does not share the Builder's array.
		this.loadout = Collections
				.unmodifiableList(Arrays.asList(Arrays.copyOf(builder.loadout, builder.loadout.length)));
		this.signatureMoves = Collections
				.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(builder.signatureMoves)));
		this.recoveryScale = builder.recoveryScale;
		this.cooldownScale = builder.cooldownScale;
		this.damageScale = builder.damageScale;
		this.skinPath = builder.skinPath;
		this.dojutsuVisual = builder.dojutsuVisual;
		this.susanooStage = builder.susanooStage;
		this.susanooType = builder.susanooType;
		this.susanooColorRgb = builder.susanooColorRgb;
		this.kekkeiForgeTier = builder.kekkeiForgeTier;
	}

	public static Builder builder(int phaseNumber, String displayName, double activationHealthRatio) {
		return new Builder(phaseNumber, displayName, activationHealthRatio);
	}

	/**
	 * Builds a single full-health first phase from a plain loadout and appearance,
	 * with no signature moves and default timing.
	 */
	static NpcCombatPhase legacy(List<String> loadout, String skinPath, ShinobiNpcDojutsuVisual visual) {
		// A null list becomes an empty loadout. Null, blank or duplicate ids, a blank skin path or
		// a null visual throw IllegalArgumentException from the Builder.
		String[] moves = loadout == null ? new String[0] : loadout.toArray(new String[loadout.size()]);
		return builder(1, "Phase I", 1.0).loadout(moves).visual(skinPath, visual).build();
	}

	public int getPhaseNumber() {
		return phaseNumber;
	}

	public String getDisplayName() {
		return displayName;
	}

	public double getActivationHealthRatio() {
		return activationHealthRatio;
	}

	public List<String> getLoadout() {
		return loadout;
	}

	public Set<String> getSignatureMoves() {
		return signatureMoves;
	}

	/**
	 * A null id returns false before the set is queried.
	 */
	public boolean isSignatureMove(String moveId) {
		return moveId != null && signatureMoves.contains(moveId);
	}

	public double getRecoveryScale() {
		return recoveryScale;
	}

	public double getCooldownScale() {
		return cooldownScale;
	}

	public double getDamageScale() {
		return damageScale;
	}

	public String getSkinPath() {
		return skinPath;
	}

	public ShinobiNpcDojutsuVisual getDojutsuVisual() {
		return dojutsuVisual;
	}

	public int getSusanooStage() {
		return susanooStage;
	}

	/**
	 * Null unless the susanoo setter was called on the Builder.
	 */
	@Nullable
	public SusanooType getSusanooType() {
		return susanooType;
	}

	public int getSusanooColorRgb() {
		return susanooColorRgb;
	}

	public int getKekkeiForgeTier() {
		return kekkeiForgeTier;
	}

	public static final class Builder {
		private final int phaseNumber;
		private final String displayName;
		private final double activationHealthRatio;
		private String[] loadout;
		private String[] signatureMoves = new String[0];
		private double recoveryScale = 1.0;
		private double cooldownScale = 1.0;
		private double damageScale = 1.0;
		private String skinPath = "";
		private ShinobiNpcDojutsuVisual dojutsuVisual = ShinobiNpcDojutsuVisual.NONE;
		private int susanooStage;
		private SusanooType susanooType;
		private int susanooColorRgb;
		private int kekkeiForgeTier;

		/**
		 * The name is stored trimmed, and the ratio must lie in (0, 1]; legacy uses 1.0.
		 */
		private Builder(int phaseNumber, String displayName, double activationHealthRatio) {
			if (phaseNumber <= 0)
				throw new IllegalArgumentException("NPC combat phase number must be positive.");
			if (displayName == null || displayName.trim().isEmpty())
				throw new IllegalArgumentException("NPC combat phase requires a display name.");
			if (!isFinite(activationHealthRatio) || activationHealthRatio <= 0.0 || activationHealthRatio > 1.0)
				throw new IllegalArgumentException("NPC combat phase health ratio must be within (0, 1].");
			this.phaseNumber = phaseNumber;
			this.displayName = displayName.trim();
			this.activationHealthRatio = activationHealthRatio;
		}

		/**
		 * Required before build; a second call replaces the earlier loadout rather than adding to
		 * it.
		 */
		public Builder loadout(String... moveIds) {
			this.loadout = validatedMoves(moveIds, "loadout");
			return this;
		}

		/**
		 * The subset check against the loadout runs in build, so this may be called before or
		 * after loadout.
		 */
		public Builder signatureMoves(String... moveIds) {
			this.signatureMoves = validatedMoves(moveIds, "signature moves");
			return this;
		}

		public Builder timing(double recoveryScale, double cooldownScale) {
			requirePositiveFinite(recoveryScale, "recovery scale");
			requirePositiveFinite(cooldownScale, "cooldown scale");
			this.recoveryScale = recoveryScale;
			this.cooldownScale = cooldownScale;
			return this;
		}

		/**
		 * Required: the default skin path is empty and build rejects it. The path is stored
		 * trimmed.
		 */
		public Builder visual(String skinPath, ShinobiNpcDojutsuVisual dojutsuVisual) {
			if (skinPath == null || skinPath.trim().isEmpty())
				throw new IllegalArgumentException("NPC combat phase requires a skin path.");
			if (dojutsuVisual == null)
				throw new IllegalArgumentException("NPC combat phase dojutsu visual cannot be null.");
			this.skinPath = skinPath.trim();
			this.dojutsuVisual = dojutsuVisual;
			return this;
		}

		public Builder damageScale(double damageScale) {
			requirePositiveFinite(damageScale, "damage scale");
			this.damageScale = damageScale;
			return this;
		}

		public Builder susanoo(int stage, SusanooType type, int packedRgb) {
			if (stage < 1 || stage > 5)
				throw new IllegalArgumentException("NPC combat phase Susanoo stage must be between one and five.");
			if (type == null)
				throw new IllegalArgumentException("NPC combat phase Susanoo type cannot be null.");
			// The returned value is discarded; the call is made only for any check it performs on
			// packedRgb before the fields are set.
			SusanooColorValue.ofPackedRgb(packedRgb);
			this.susanooStage = stage;
			this.susanooType = type;
			this.susanooColorRgb = packedRgb;
			return this;
		}

		public Builder kekkeiForgeTier(int tier) {
			if (tier < 0 || tier > 3)
				throw new IllegalArgumentException("NPC combat phase KG Forge tier must be between zero and three.");
			this.kekkeiForgeTier = tier;
			return this;
		}

		public NpcCombatPhase build() {
			if (loadout == null)
				throw new IllegalStateException("NPC combat phase must configure a cumulative loadout.");
			if (skinPath.isEmpty())
				throw new IllegalStateException("NPC combat phase must configure a visual skin.");
			// For example, loadout [a, b, c] with signature moves [b, d] throws on d.
			Set<String> loadoutSet = new LinkedHashSet<>(Arrays.asList(loadout));
			for (String signatureMove : signatureMoves) {
				if (!loadoutSet.contains(signatureMove)) {
					throw new IllegalStateException("NPC combat phase signature move " + signatureMove
							+ " is not present in its cumulative loadout.");
				}
			}
			return new NpcCombatPhase(this);
		}

		/**
		 * Rejects null or blank ids and exact duplicates, and returns a copy of the array. Ids are
		 * stored and compared untrimmed, and an empty array is allowed.
		 */
		private static String[] validatedMoves(String[] values, String label) {
			if (values == null)
				throw new IllegalArgumentException("NPC combat phase " + label + " cannot be null.");
			String[] copy = Arrays.copyOf(values, values.length);
			Set<String> unique = new LinkedHashSet<>();
			for (String value : copy) {
				if (value == null || value.trim().isEmpty())
					throw new IllegalArgumentException("NPC combat phase " + label + " contains an empty move id.");
				if (!unique.add(value)) {
					throw new IllegalArgumentException(
							"NPC combat phase " + label + " contains duplicate move " + value + ".");
				}
			}
			return copy;
		}

		private static void requirePositiveFinite(double value, String label) {
			// NaN, infinities, zero and negatives all throw.
			if (!isFinite(value) || value <= 0.0)
				throw new IllegalArgumentException("NPC combat phase requires positive finite " + label + ".");
		}

		private static boolean isFinite(double value) {
			return !Double.isNaN(value) && !Double.isInfinite(value);
		}
	}
}
