package net.mcreator.iceeramen.systems.progression;

/**
 * Roll tiers from lowest to highest. The order is relied on: StoryOutfitArmorMaterial indexes its
 * constants by ordinal. The display name is the spelling stored in roll snapshots and shown in tooltips.
 */
public enum ShinobiRollRarity {
	COMMON("Common"),
	UNCOMMON("Uncommon"),
	RARE("Rare"),
	EPIC("Epic"),
	LEGENDARY("Legendary"),
	MYTHIC("Mythic"),
	UNIQUE("Unique");

	private final String displayName;

	ShinobiRollRarity(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return this.displayName;
	}
}
