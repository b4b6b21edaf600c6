package net.mcreator.iceeramen.systems.progression;

/**
 * How a damage number is shown to its attacker. The id is what the damage feedback packet carries.
 */
public enum ShinobiDamageDisplayType {
	PHYSICAL(0),
	JUTSU(1),
	ABILITY(2);

	private final int id;

	ShinobiDamageDisplayType(int id) {
		this.id = id;
	}

	public int toId() {
		return this.id;
	}

	/** Unknown ids throw, so a malformed packet is refused. */
	public static ShinobiDamageDisplayType fromId(int id) {
		for (ShinobiDamageDisplayType type : values()) {
			if (type.id == id) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown damage display type id " + id + ".");
	}
}
