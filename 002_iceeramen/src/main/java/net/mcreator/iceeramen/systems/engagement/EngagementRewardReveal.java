/*
 * Builds the NBT description of a reward reveal that credits either an unidentified DNA item or a
 * clan reroll. The result records the chosen outcome with its display text, rarity and icon, a
 * success flag, a fixed duration, and both possible choices. It also carries a transaction id and
 * a seed derived from the entitlement id and outcome index, so repeating the same call gives
 * identical data.
 */
package net.mcreator.iceeramen.systems.engagement;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

public final class EngagementRewardReveal {
	public static final String TYPE = "engagement_reward_credit";
	public static final int DURATION_TICKS = 36;
	public static final String DNA = "dna";
	public static final String CLAN = "clan";

	private static final String DNA_DISPLAY = "Unidentified DNA Credit";
	private static final String CLAN_DISPLAY = "Clan Reroll Credit";
	private static final String DNA_RARITY = "Common";
	private static final String CLAN_RARITY = "Rare";
	private static final String DNA_ICON = "textures/items/iceeramendnabottlebase.png";
	private static final String CLAN_ICON = "textures/items/iceeramenrandomclan.png";

	private EngagementRewardReveal() {
	}

	/**
	 * Rejects a null, empty or over-128-character entitlement id, any outcome other than the two
	 * constants, and an index outside 0 to 31, each with an IllegalArgumentException.
	 */
	public static CompoundNBT create(String entitlementId, String outcome, int outcomeIndex) {
		if (entitlementId == null || entitlementId.isEmpty() || entitlementId.length() > 128)
			throw new IllegalArgumentException("Engagement reward reveal requires a bounded entitlement id.");
		if (!DNA.equals(outcome) && !CLAN.equals(outcome))
			throw new IllegalArgumentException("Engagement reward reveal outcome must be DNA or Clan.");
		if (outcomeIndex < 0 || outcomeIndex >= 32)
			throw new IllegalArgumentException("Engagement reward reveal index must be between 0 and 31.");
		// Name-based UUIDs are hashed from the bytes, so the same entitlement id and index always
		// give the same reveal id. For example, index 0 and index 1 of one entitlement give two
		// different, stable ids.
		UUID revealId = UUID.nameUUIDFromBytes(("iceeramen:engagement-reward-reveal:v1:" + entitlementId + ":" + outcomeIndex)
				.getBytes(StandardCharsets.UTF_8));
		CompoundNBT result = new CompoundNBT();
		result.func_74778_a("type", TYPE);
		result.func_74778_a("economy_transaction_id", revealId.toString());
		result.func_74778_a("result_id", outcome);
		result.func_74778_a("display", display(outcome));
		result.func_74778_a("rarity", rarity(outcome));
		result.func_74778_a("icon", icon(outcome));
		result.func_74757_a("success", true);
		// Folds the 128-bit reveal id into one long by XOR of its halves, so the seed is as
		// repeatable as the id.
		result.func_74772_a("seed", revealId.getMostSignificantBits() ^ revealId.getLeastSignificantBits());
		result.func_74768_a("duration_ticks", DURATION_TICKS);
		result.func_218657_a("options", options());
		return result;
	}

	/**
	 * Lists both choices, DNA first and then Clan, whatever the outcome.
	 */
	private static ListNBT options() {
		ListNBT options = new ListNBT();
		options.add(option(DNA, DNA_DISPLAY, DNA_RARITY, DNA_ICON));
		options.add(option(CLAN, CLAN_DISPLAY, CLAN_RARITY, CLAN_ICON));
		return options;
	}

	private static net.minecraft.nbt.CompoundNBT option(String id, String display, String rarity, String icon) {
		net.minecraft.nbt.CompoundNBT option = new net.minecraft.nbt.CompoundNBT();
		option.func_74778_a("id", id);
		option.func_74778_a("display", display);
		option.func_74778_a("rarity", rarity);
		option.func_74778_a("icon", icon);
		return option;
	}

	/**
	 * Any value other than DNA falls to the Clan entry; only create calls these helpers, and it
	 * has already limited the outcome to the two constants.
	 */
	private static String display(String outcome) {
		return DNA.equals(outcome) ? DNA_DISPLAY : CLAN_DISPLAY;
	}

	private static String rarity(String outcome) {
		return DNA.equals(outcome) ? DNA_RARITY : CLAN_RARITY;
	}

	private static String icon(String outcome) {
		return DNA.equals(outcome) ? DNA_ICON : CLAN_ICON;
	}
}
