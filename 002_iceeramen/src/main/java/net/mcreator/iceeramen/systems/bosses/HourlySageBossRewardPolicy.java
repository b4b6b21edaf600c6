package net.mcreator.iceeramen.systems.bosses;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The independent 1% rolls of an hourly Sage boss, one for its Sage Mode reward and one for a
 * summoning contract, per qualifying contributor. Each roll is a pure function of the encounter,
 * the template and the contributor, so a settlement repeated after a restart picks the same
 * players.
 */
final class HourlySageBossRewardPolicy {
	/** Rolls in basis points: 100 of 10,000 is 1%. */
	static final int REWARD_CHANCE_BASIS_POINTS = 100;
	static final int CONTRACT_CHANCE_BASIS_POINTS = 100;

	private HourlySageBossRewardPolicy() {
	}

	static boolean receivesReward(UUID encounterId, String templateId, UUID contributorId) {
		return roll("reward", encounterId, templateId, contributorId) < REWARD_CHANCE_BASIS_POINTS;
	}

	static boolean receivesContract(UUID encounterId, String templateId, UUID contributorId) {
		return roll("contract", encounterId, templateId, contributorId) < CONTRACT_CHANCE_BASIS_POINTS;
	}

	/** A value in [0, 10000) drawn from a name-based UUID of the roll's inputs. */
	static int roll(String kind, UUID encounterId, String templateId, UUID contributorId) {
		if (encounterId == null || templateId == null || contributorId == null)
			throw new IllegalArgumentException("Hourly Sage reward roll needs an encounter, template and contributor.");
		UUID seed = UUID.nameUUIDFromBytes(("iceeramen:hourly_sage:" + kind + ':' + encounterId + ':' + templateId
				+ ':' + contributorId).getBytes(StandardCharsets.UTF_8));
		return (int) Long.remainderUnsigned(seed.getMostSignificantBits() ^ seed.getLeastSignificantBits(), 10_000L);
	}
}
