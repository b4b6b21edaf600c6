/*
 * Walks the raid registry one entry at a time. For every attack of every phase it asks the profile
 * for a clip name and a contact index and checks both against that profile's rig. A second test
 * pins the rig's bomb timing, the wrapping of negative attack indices and the choice of locomotion
 * clip.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidAttack;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidProfile;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidRegistry;

/** The shipped rigs hold every clip and contact the nine raid profiles use, and the rig's timing rules hold on them. */
class FullTailedBeastRigTest {
	@Test
	void everyRaidProfileFindsItsClipsOnItsRig() {
		assertEquals(9, TailedBeastRaidRegistry.entries().size());
		for (TailedBeastRaidRegistry.Entry entry : TailedBeastRaidRegistry.entries()) {
			TailedBeastRaidProfile profile = entry.profile;
			FullTailedBeastRig rig = profile.rig();
			for (int phase = 1; phase <= profile.phaseCount(); phase++)
				for (TailedBeastRaidAttack attack : profile.attacks(phase)) {
					String clip = profile.clip(attack);
					assertTrue(rig.hasClip(clip) && rig.duration(clip) > 0, entry.id + " " + clip);
					int contact = profile.contactProfile(attack);
					// A negative contact index means the attack has no contact entry, so only its
					// clip is checked.
					if (contact >= 0)
						assertEquals(clip, rig.attack(contact).clip, entry.id + " " + attack);
				}
			// Sampling idle at time 0 must give a pose from which bodyBounds returns a value.
			assertTrue(rig.bodyBounds(rig.sample("idle", 0)) != null, entry.id);
		}
	}

	@Test
	void bombTimeFollowsTheKeysAndAttackIndicesWrap() {
		FullTailedBeastRig rig = FullTailedBeastRig.of(9);
		// Tick 40 maps to 0.75 and tick 96 to 1.75 through the keys, and 50 ticks past
		// BOMB_DURATION_TICKS ends at 2.0.
		assertEquals(0.75D, rig.bombTime(40), 1.0E-9);
		assertEquals(1.75D, rig.bombTime(96), 1.0E-9);
		assertEquals(2.0D, rig.bombTime(FullTailedBeastRig.BOMB_DURATION_TICKS + 50), 1.0E-9);
		// Index -1 gives the same clip as the last attack, attackCount() - 1, so indices wrap
		// around the end.
		assertEquals(rig.attack(rig.attackCount() - 1).clip, rig.attack(-1).clip);
		// The same three true flags give flying_idle on rig 7 but jump on rig 9, so the clip
		// depends on the rig. On rig 9, a false third flag gives run.
		assertEquals("flying_idle", FullTailedBeastRig.of(7).locomotionClip(true, true, true));
		assertEquals("jump", rig.locomotionClip(true, true, true));
		assertEquals("run", rig.locomotionClip(true, true, false));
	}
}
