/*
 * Checks the sage boss reward outbox, a file-backed queue of pending rewards, and the reward
 * policy's rolls. Enqueuing the same encounter twice has no effect. Acknowledgements are stored on
 * disk and survive reopening, and a settled encounter is never queued again. A closed outbox, or a
 * file with a line it cannot read, fails with IOException. Rolls are deterministic for the same
 * inputs, come up about 1% of the time each, and are independent of one another.
 */
package net.mcreator.iceeramen.systems.bosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class HourlySageBossRewardOutboxTest {
	/**
	 * Random ids made once per run and shared by all three tests. Each test uses its own temporary
	 * folder, so nothing carries over between them.
	 */
	private static final UUID ENCOUNTER = UUID.randomUUID();
	private static final UUID FIRST = UUID.randomUUID();
	private static final UUID SECOND = UUID.randomUUID();

	@Test
	void settledRewardsSurviveAReopenUntilEachIsAcknowledged() throws Exception {
		Path world = Files.createTempDirectory("sage-outbox");
		HourlySageBossRewardOutbox outbox = HourlySageBossRewardOutbox.open(world);
		// FIRST and SECOND are both contributors, and FIRST also gets a contract, so FIRST starts
		// with two pending entries and SECOND with one.
		outbox.enqueueEncounter(ENCOUNTER, "hourly_sage_snake", Arrays.asList(FIRST, SECOND), Collections.singletonList(FIRST));
		// A settlement replayed after a stop changes nothing.
		outbox.enqueueEncounter(ENCOUNTER, "hourly_sage_snake", Arrays.asList(FIRST, SECOND), Collections.singletonList(FIRST));
		// The two-argument acknowledge clears FIRST's plain reward, leaving only the contract, as
		// the single contract entry found after reopening shows.
		outbox.acknowledge(ENCOUNTER, FIRST);
		outbox.close();

		// Reopening reads back only what was written to disk before close.
		HourlySageBossRewardOutbox reopened = HourlySageBossRewardOutbox.open(world);
		assertTrue(reopened.hasEncounter(ENCOUNTER));
		List<HourlySageBossRewardOutbox.PendingReward> first = reopened.pendingFor(FIRST);
		assertEquals(1, first.size());
		assertTrue(first.get(0).isContract());
		assertEquals("hourly_sage_snake", reopened.pendingFor(SECOND).get(0).getTemplateId());
		// Passing true clears the contract entry that the two-argument form left in place.
		reopened.acknowledge(ENCOUNTER, FIRST, true);
		reopened.acknowledge(ENCOUNTER, SECOND);
		assertTrue(reopened.pendingFor(FIRST).isEmpty() && reopened.pendingFor(SECOND).isEmpty());
		// The encounter stays settled, so it is never enqueued again.
		reopened.enqueueEncounter(ENCOUNTER, "hourly_sage_snake", Collections.singletonList(SECOND), Collections.<UUID>emptyList());
		// Even with a new contributor list, the settled encounter adds nothing.
		assertTrue(reopened.pendingFor(SECOND).isEmpty());
		reopened.close();
		// After close, any further acknowledge fails instead of quietly doing nothing.
		assertThrows(IOException.class, () -> reopened.acknowledge(ENCOUNTER, SECOND));
	}

	@Test
	void aDamagedOutboxFileIsRefused() throws Exception {
		Path world = Files.createTempDirectory("sage-outbox");
		// The file name is the one the outbox reads. A line it cannot parse must make open fail,
		// not start an empty queue.
		Files.write(world.resolve("iceeramen_hourly_sage_rewards.txt"), "R\tnot-a-line\n".getBytes(StandardCharsets.UTF_8));
		assertThrows(IOException.class, () -> HourlySageBossRewardOutbox.open(world));
	}

	@Test
	void rollsArePerEncounterTemplateAndContributorAndRare() {
		// The roll depends only on its inputs, so the same call gives the same result every time.
		assertEquals(HourlySageBossRewardPolicy.roll("reward", ENCOUNTER, "hourly_sage_snake", FIRST),
				HourlySageBossRewardPolicy.roll("reward", ENCOUNTER, "hourly_sage_snake", FIRST));
		int rewards = 0;
		int contracts = 0;
		int both = 0;
		for (int i = 0; i < 20_000; i++) {
			// Each pass uses a different contributor id; only the most significant bits change.
			UUID contributor = new UUID(i, 7L);
			boolean reward = HourlySageBossRewardPolicy.receivesReward(ENCOUNTER, "hourly_sage_snake", contributor);
			boolean contract = HourlySageBossRewardPolicy.receivesContract(ENCOUNTER, "hourly_sage_snake", contributor);
			rewards += reward ? 1 : 0;
			contracts += contract ? 1 : 0;
			both += reward && contract ? 1 : 0;
		}
		// About 1% each (200 of 20,000), and the two rolls are independent (about 2 both).
		assertTrue(rewards > 120 && rewards < 280, "rewards " + rewards);
		assertTrue(contracts > 120 && contracts < 280, "contracts " + contracts);
		assertFalse(both > 20, "both " + both);
		// A null encounter id is refused rather than rolled.
		assertThrows(IllegalArgumentException.class,
				() -> HourlySageBossRewardPolicy.receivesReward(null, "hourly_sage_snake", FIRST));
	}
}
