/*
 * Checks ExplosionClientMotion, which takes a position gap through receive and pays it back
 * through takeCorrection. With a spread of 4 ticks, a gap of 2 and -1 comes back as four
 * corrections that add up to it, with nothing left afterwards, while a jump of 10 makes receive
 * return true and leaves nothing pending. The angle helpers are checked to wrap across the ±180
 * boundary.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.util.math.vector.Vector3d;

class ExplosionClientMotionTest {
	@Test
	void aSmallGapIsSpreadOverTheTicksAndALargeOneSnaps() {
		ExplosionClientMotion motion = new ExplosionClientMotion(4);
		assertSame(Vector3d.field_186680_a, motion.takeCorrection());
		// A false result means the gap was queued to be spread, not snapped.
		assertFalse(motion.receive(0, 0, 0, 2, 0, -1));
		Vector3d sum = Vector3d.field_186680_a;
		for (int i = 0; i < 4; i++)
			sum = sum.func_178787_e(motion.takeCorrection());
		assertEquals(2.0D, sum.field_72450_a, 1.0E-9);
		assertEquals(-1.0D, sum.field_72449_c, 1.0E-9);
		// After four takes the queued gap is used up, so a fifth take returns the same
		// field_186680_a instance again.
		assertSame(Vector3d.field_186680_a, motion.takeCorrection());

		// A new update replaces what is pending, and a teleport-sized gap snaps with nothing pending.
		motion.receive(0, 0, 0, 1, 0, 0);
		assertTrue(motion.receive(0, 0, 0, 0, 10, 0));
		assertSame(Vector3d.field_186680_a, motion.takeCorrection());
	}

	@Test
	void anglesTurnTheShortWayAcrossNorth() {
		// A full lerp from 170 to -170 ends at 190, which is -170 plus 360, so the turn crosses
		// 180 rather than sweeping back through 0.
		assertEquals(-170.0F, ExplosionClientMotion.lerpDegrees(170.0F, -170.0F, 1.0F) - 360.0F, 1.0E-4);
		// A step of at most 6 degrees the short way turns 170 into 176, not a drop toward -170.
		assertEquals(176.0F, ExplosionClientMotion.approachDegrees(170.0F, -170.0F, 6.0F), 1.0E-4);
		assertEquals(-90.0F, ExplosionClientMotion.yawOf(1.0D, 0.0D), 1.0E-4);
		assertEquals(45.0F, ExplosionClientMotion.elevationOf(0.0D, 1.0D, 1.0D), 1.0E-4);
	}
}
