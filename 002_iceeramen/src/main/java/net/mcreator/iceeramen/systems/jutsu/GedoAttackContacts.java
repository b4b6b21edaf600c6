/*
 * Names the hitbox for each Gedo barrage contact tick by matching the tick in
 * OuterPathRules.BARRAGE and reading the same index of BARRAGE_LEFT; any other tick throws
 * IllegalArgumentException.
 */
package net.mcreator.iceeramen.systems.jutsu;

public final class GedoAttackContacts {
	public static final int SMASH = 36;
	public static final int SWEEP_START = 22;
	public static final int SWEEP_END = 34;
	private static final boolean[] BARRAGE_LEFT = {false, true, false, true, false, true, true, false, true, false};

	public static String barrageHand(int tick) {
		for (int i = 0; i < OuterPathRules.BARRAGE.length; i++)
			if (tick == OuterPathRules.BARRAGE[i])
				return BARRAGE_LEFT[i] ? "left_hand_aoe_hitbox" : "right_hand_aoe_hitbox";
		throw new IllegalArgumentException("Not a Gedo barrage contact tick: " + tick);
	}

	private GedoAttackContacts() {}
}
