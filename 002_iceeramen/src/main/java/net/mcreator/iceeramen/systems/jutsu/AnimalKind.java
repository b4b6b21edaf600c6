/*
 * Fixed data for each animal summon kind: asset name, summon id, health, reduction, cooldown,
 * leash and body size, plus an unlock key derived from the id. forId maps a stored id back to its
 * kind.
 */
package net.mcreator.iceeramen.systems.jutsu;

public enum AnimalKind {
	DOG("dog", "multi_headed_dog", 700, 0.0D, 600, 64, 3.4F, 4.0F),
	PANDA("panda", "giant_panda", 300, 0.1D, 1200, 64, 3.6F, 4.8F),
	RHINO("rhino", "giant_rhino", 500, 0.15D, 600, 64, 3.5F, 3.2F),
	CHAMELEON("chameleon", "chameleon", 400, 0.05D, 700, 32, 3.2F, 3.0F),
	BIRD("bird", "drill_beaked_bird", 250, 0.125D, 1300, 32, 3.0F, 4.0F);

	public final String asset, id;
	private final String unlock;
	public final int health, cooldown, leash;
	public final double reduction;
	public final float width, height;

	AnimalKind(String asset, String id, int health, double reduction, int cooldown, int leash, float width, float height) {
		this.asset = asset;
		// For example, PANDA yields the id rinnegan_giant_panda_summon and the unlock key
		// iceeramen:rinnegan_giant_panda_summon_unlock.
		this.id = "rinnegan_" + id + "_summon";
		this.unlock = "iceeramen:" + this.id + "_unlock";
		this.health = health;
		this.reduction = reduction;
		this.cooldown = cooldown;
		this.leash = leash;
		this.width = width;
		this.height = height;
	}

	public int jp() {
		// Depends on declaration order: DOG gives 2 and BIRD gives 6, so reordering the constants
		// changes these values.
		return ordinal() + 2;
	}

	public boolean rideable() {
		return this == BIRD || this == CHAMELEON;
	}

	public String unlock() {
		return unlock;
	}

	/**
	 * Linear search over the five kinds; an unknown or null id returns null.
	 */
	public static AnimalKind forId(String id) {
		for (AnimalKind kind : values())
			if (kind.id.equals(id))
				return kind;
		return null;
	}
}
