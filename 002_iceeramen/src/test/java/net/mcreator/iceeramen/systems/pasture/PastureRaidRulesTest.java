package net.mcreator.iceeramen.systems.pasture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class PastureRaidRulesTest {
	@Test
	void aDestroyedTierOnePastureIsKeptAndRebuiltAfterTheRepairDelay() {
		UUID placer = UUID.randomUUID(), raider = UUID.randomUUID();
		PastureDomainState state = PastureDomainState.create(UUID.randomUUID(), "LEAF", placer, 0L);
		PastureRaidEngine.CapturePresence sand = PastureRaidEngine.CapturePresence.channeling("SAND", raider);
		// Channelling from tick 100 to tick 400 covers the 300 capture ticks, so the pasture turns
		// vulnerable.
		PastureRaidEngine.tick(state, 100L, sand);
		PastureRaidEngine.tick(state, 400L, sand);
		assertEquals(PastureRaidPhase.VULNERABLE, state.getRaidState().getPhase());
		// Damage from a village other than the one capturing is rejected as WRONG_VILLAGE; the
		// huge amount on the next line then destroys the pasture in one hit.
		assertEquals(PastureRaidEngine.DamageRejection.WRONG_VILLAGE,
				PastureRaidEngine.applyDamage(state, "LEAF", raider, 10.0D, 500L).getRejection());
		assertTrue(PastureRaidEngine.applyDamage(state, "SAND", raider, 1.0E9D, 500L).isDestroyed());

		// Destruction is resolved against this raid generation, and resolving it again at 650 is
		// reported as a replay, so it takes effect once per raid.
		long raid = state.getRaidState().getRaidGeneration();
		PastureRaidEngine.DestructionResult destroyed = PastureRaidEngine.resolveDestruction(state, raid, 600L, 100L);
		assertFalse(destroyed.isRemoved());
		assertEquals(PastureTier.TIER_I, state.getTier());
		assertTrue(PastureRaidEngine.resolveDestruction(state, raid, 650L, 100L).isReplay());
		PastureRaidEngine.tick(state, 650L, PastureRaidEngine.CapturePresence.none());
		assertEquals(0.0D, state.getHealth());
		// With a repair delay of 100 given at tick 600, reconstruction completes by tick 700,
		// while at 650 health is still 0.
		assertTrue(PastureRaidEngine.tick(state, 700L, PastureRaidEngine.CapturePresence.none()).getEvents()
				.contains(PastureRaidEngine.RaidEvent.RECONSTRUCTION_COMPLETED));
		assertTrue(state.getHealth() > 0.0D);
	}

	@Test
	void aLongCatchUpUnderAChannelingRaiderRunsThroughRepeatedRaidCycles() {
		PastureDomainState state = PastureDomainState.create(UUID.randomUUID(), "LEAF", UUID.randomUUID(), 0L);
		PastureRaidEngine.CapturePresence sand = PastureRaidEngine.CapturePresence.channeling("SAND", UUID.randomUUID());
		PastureRaidEngine.tick(state, 100L, sand);
		// A raid cycle (300 capture, 1800 vulnerable and 2400 recovery ticks) takes 4,500 ticks,
		// so 20,000 ticks hold four whole cycles.
		PastureRaidEngine.tick(state, 20_100L, sand);
		// Passes only if the one call processes every tick up to 20,100.
		assertEquals(20_100L, state.getRaidState().getLastProcessedGameTick());
	}
}
