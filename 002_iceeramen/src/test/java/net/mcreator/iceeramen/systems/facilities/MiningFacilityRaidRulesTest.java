/*
 * Exercises the raid rules on the domain state alone, with no server: MiningFacilityRaidEngine
 * advances a MiningFacilityDomainState to given game ticks under a capture presence, applies
 * damage and resolves destruction and repair, and MiningFacilityStateCodec turns the state into
 * bytes and back. Each test builds a fresh IRON facility placed by PLACER at tick 0, so every
 * phase time counts from 0.
 */
package net.mcreator.iceeramen.systems.facilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MiningFacilityRaidRulesTest {
	/**
	 * Fresh random ids each run; only the difference between placer and raider matters.
	 */
	private static final UUID PLACER = UUID.randomUUID();
	private static final UUID RAIDER = UUID.randomUUID();

	@Test
	void aDestroyedFacilityDropsOneTierAndIsRepairedOnlyForThatRaid() {
		MiningFacilityDomainState state = facility();
		assertEquals(MiningFacilityTier.TIER_II, state.upgradeToNextTier());
		MiningFacilityRaidEngine.CapturePresence sand = MiningFacilityRaidEngine.CapturePresence.channeling("SAND", RAIDER);
		// A Sand raider channeling up to tick 100 puts the facility into capture.
		MiningFacilityRaidEngine.tick(state, 100L, sand);
		assertEquals(MiningFacilityRaidPhase.CAPTURING, state.getRaidState().getPhase());
		// 300 channeling ticks in all: captured at tick 300, vulnerable for 1,800 ticks.
		MiningFacilityRaidEngine.tick(state, 400L, sand);
		assertEquals(MiningFacilityRaidPhase.VULNERABLE, state.getRaidState().getPhase());
		// The vulnerable window ends at 300 + 1,800 = 2,100.
		assertEquals(2100L, state.getRaidState().getPhaseEndsAtGameTick());
		assertEquals(MiningFacilityRaidEngine.DamageRejection.WRONG_VILLAGE,
				MiningFacilityRaidEngine.applyDamage(state, "LEAF", RAIDER, 10.0D, 500L).getRejection());
		MiningFacilityRaidEngine.DamageResult hit = MiningFacilityRaidEngine.applyDamage(state, "SAND", RAIDER, 5000.0D, 500L);
		// Of the 5,000 asked, only the 1,500 health the Tier II facility holds is applied, and the
		// hit destroys it.
		assertEquals(1500.0D, hit.getAppliedDamage());
		assertTrue(hit.isDestroyed());

		// The second argument names the raid; resolving it again at 650 is reported as a replay
		// and does not drop another tier.
		MiningFacilityRaidEngine.DestructionResult destroyed = MiningFacilityRaidEngine.resolveDestruction(state, 1L, 600L, false, 0L);
		assertEquals(MiningFacilityTier.TIER_II, destroyed.getSourceTier());
		assertEquals(MiningFacilityTier.TIER_I, destroyed.getRemainingTier());
		// The snapshot keeps the raider's 1,500 of damage for loot.
		assertEquals(1500.0D, destroyed.getContributionSnapshot().get(RAIDER));
		assertTrue(state.isAwaitingRepair());
		assertTrue(MiningFacilityRaidEngine.resolveDestruction(state, 1L, 650L, false, 0L).isReplay());
		assertFalse(MiningFacilityRaidEngine.repairToFullHealth(state, 0L, 700L));
		assertTrue(MiningFacilityRaidEngine.repairToFullHealth(state, 1L, 700L));
		assertEquals(1000.0D, state.getHealth());
		// A Tier I facility keeps its tier when destroyed, and Tier IV is the last upgrade.
		assertFalse(MiningFacilityTier.TIER_I.hasPreviousTier());
		assertThrows(IllegalStateException.class, MiningFacilityTier.TIER_IV::nextTier);
		// Only levels that name a tier are accepted.
		assertThrows(IllegalArgumentException.class, () -> MiningFacilityTier.fromLevel(5));
	}

	@Test
	void aStateImageRestoresTheSameStateAndRefusesDamagedBytes() throws IOException {
		MiningFacilityDomainState state = facility();
		MiningFacilityRaidEngine.CapturePresence sand = MiningFacilityRaidEngine.CapturePresence.channeling("SAND", RAIDER);
		MiningFacilityRaidEngine.tick(state, 400L, sand);
		// 250 damage during the vulnerable window, recorded both as lost health and as the
		// raider's contribution.
		MiningFacilityRaidEngine.applyDamage(state, "SAND", RAIDER, 250.0D, 500L);
		byte[] image = MiningFacilityStateCodec.encode(state);
		MiningFacilityDomainState restored = MiningFacilityStateCodec.decode(image);
		// Re-encoding the restored state gives the same bytes.
		assertArrayEquals(image, MiningFacilityStateCodec.encode(restored));
		assertEquals(MiningFacilityRaidPhase.VULNERABLE, restored.getRaidState().getPhase());
		assertEquals(250.0D, restored.getLootContributions().getDamage(RAIDER));
		// 1,000 - 250 = 750.
		assertEquals(750.0D, restored.getHealth());
		// One trailing byte too many, four bytes missing, and an empty array are each refused with
		// IOException.
		assertThrows(IOException.class, () -> MiningFacilityStateCodec.decode(Arrays.copyOf(image, image.length + 1)));
		assertThrows(IOException.class, () -> MiningFacilityStateCodec.decode(Arrays.copyOf(image, image.length - 4)));
		assertThrows(IOException.class, () -> MiningFacilityStateCodec.decode(new byte[0]));
	}

	@Test
	void aLongCatchUpRunsOneRepelledRaidAfterAnother() {
		MiningFacilityDomainState state = facility();
		MiningFacilityRaidEngine.CapturePresence sand = MiningFacilityRaidEngine.CapturePresence.channeling("SAND", RAIDER);
		MiningFacilityRaidEngine.tick(state, 100L, sand);
		// Each raid takes 4,500 ticks (capture 300, vulnerable 1,800, recovery 2,400): four are
		// repelled by tick 20,000 and the fifth, captured at 18,300, is vulnerable.
		MiningFacilityRaidEngine.RaidTickResult result = MiningFacilityRaidEngine.tick(state, 20000L, sand);
		// One tick call catching up from 100 to 20,000 reports every raid it ran, four of them
		// repelled.
		assertEquals(4L, result.getEvents().stream()
				.filter(event -> event == MiningFacilityRaidEngine.RaidEvent.RAID_REPELLED).count());
		assertEquals(MiningFacilityRaidPhase.VULNERABLE, state.getRaidState().getPhase());
		// 18,300 + 1,800 = 20,100.
		assertEquals(20100L, state.getRaidState().getPhaseEndsAtGameTick());
	}

	/**
	 * Ownership comes from placement of IRON by PLACER, and the facility is created at game tick
	 * 0.
	 */
	private static MiningFacilityDomainState facility() {
		return MiningFacilityDomainState.create(UUID.randomUUID(),
				MiningFacilityOwnership.forPlacement(MiningFacilityResource.IRON, PLACER), PLACER, MiningFacilityResource.IRON, 0L);
	}
}
