/*
 * Five rank tiers, each with an inclusive level range and a display name; together the ranges
 * cover levels 1 to 100 with no gaps. forLevel looks a tier up by level. byName and tryByName
 * accept the constant name or the display name, and differ only in what they return when no tier
 * matches.
 */
package net.mcreator.iceeramen.systems.missions;

public enum ShinobiRankTier {
	D(1, 9, "D Rank"),
	C(10, 24, "C Rank"),
	B(25, 44, "B Rank"),
	A(45, 69, "A Rank"),
	S(70, 100, "S Rank");

	private final int minLevel;
	private final int maxLevel;
	private final String displayName;

	ShinobiRankTier(int minLevel, int maxLevel, String displayName) {
		this.minLevel = minLevel;
		this.maxLevel = maxLevel;
		this.displayName = displayName;
	}

	public int getMinLevel() {
		return minLevel;
	}

	public int getMaxLevel() {
		return maxLevel;
	}

	public String getDisplayName() {
		return displayName;
	}

	public static ShinobiRankTier forLevel(int level) {
		// Out-of-range levels are clamped first, so 0 maps to D, 150 maps to S, and 44 maps to B.
		int clamped = Math.max(1, Math.min(100, level));
		for (ShinobiRankTier tier : values()) {
			if (clamped >= tier.minLevel && clamped <= tier.maxLevel) {
				return tier;
			}
		}
		return S;
	}

	/**
	 * Matches ignore case, and underscores may stand for spaces, so "s_rank" matches "S Rank".
	 * Null or unknown names fall back to D.
	 */
	public static ShinobiRankTier byName(String name) {
		if (name == null) {
			return D;
		}
		String normalized = name.replace("_", " ");
		for (ShinobiRankTier tier : values()) {
			if (tier.name().equalsIgnoreCase(name) || tier.displayName.equalsIgnoreCase(name)
					|| tier.displayName.equalsIgnoreCase(normalized)) {
				return tier;
			}
		}
		return D;
	}

	/**
	 * Blank or unknown names give null instead of D, so callers can tell a bad name apart from a
	 * real D rank.
	 */
	public static ShinobiRankTier tryByName(String name) {
		if (name == null || name.trim().isEmpty()) {
			return null;
		}
		String normalized = name.replace("_", " ");
		for (ShinobiRankTier tier : values()) {
			if (tier.name().equalsIgnoreCase(name) || tier.displayName.equalsIgnoreCase(name)
					|| tier.displayName.equalsIgnoreCase(normalized)) {
				return tier;
			}
		}
		return null;
	}
}
