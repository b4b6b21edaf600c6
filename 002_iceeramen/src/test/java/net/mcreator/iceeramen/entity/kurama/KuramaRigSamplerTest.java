/*
 * Checks KuramaRigSampler on the bundled rig and on small hand-written JSON rigs. Every boss
 * action's clip and every socket the boss reads must be sampleable. Tracks must interpolate, and
 * loop or hold past their end. Children must follow their parent's turn, and a parent listed after
 * its child must be refused.
 */
package net.mcreator.iceeramen.entity.kurama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

import net.minecraft.util.math.vector.Vector3d;

class KuramaRigSamplerTest {
	/**
	 * No value is compared for these sockets. The first test passes when no sample or
	 * getWorldPosition call throws for any action.
	 */
	private static final String[] SOCKETS = {"p_driver", "head", "lowerjaw", "body", "leftfingers", "rightfingers",
			"leftankle", "rightankle", "taildown", "taildown10"};

	@Test
	void bundledRigSamplesEveryClipAndSocketTheBossReads() {
		KuramaRigSampler rig = KuramaRigSampler.getBundled();
		for (KuramaBossAction action : KuramaBossAction.values())
			for (String socket : SOCKETS)
				rig.sample(action.getClipName(), 0.5D, action.isLooping()).getWorldPosition(socket);
		for (String skyfall : new String[] {"cloudjumpfallstart", "cloudjumpfallloop", "cloudjumpfallend"})
			rig.sample(skyfall, 0.5D, false).getWorldPosition("p_driver");
		assertThrows(IllegalArgumentException.class, () -> rig.sample("nothing", 0.0D, false));
	}

	@Test
	void tracksInterpolateLoopOrHoldAndChildrenFollowTheParentsTurn() {
		// The root is turned 90 degrees about y, and its z track runs from 0 to 4 over 20 ktime.
		// At 20 ktime per second, that track lasts one second.
		KuramaRigSampler rig = KuramaRigSampler.fromJson(new StringReader("{\"format\":\"t\",\"version\":1,"
				+ "\"ktime_per_second\":20,\"root\":\"root\",\"nodes\":["
				+ "{\"name\":\"root\",\"translation\":[0,0,0],\"rotation_degrees\":[0,90,0]},"
				+ "{\"name\":\"tip\",\"parent\":\"root\",\"translation\":[0,0,2],\"rotation_degrees\":[0,0,0]}],"
				+ "\"clips\":[{\"name\":\"move\",\"duration_ktime\":20,\"tracks\":[{\"node\":\"root\","
				+ "\"translation\":{\"z\":{\"times\":[0,20],\"values\":[0,4]}}}]}]}"));
		// At 0.5 s, halfway through, the root's z is 2.
		assertVector(0.0D, 0.0D, 2.0D, rig.sample("move", 0.5D, false).getWorldPosition("root"));
		// Looping, 1.5 s wraps to 0.5 s, so z is 2 again.
		assertVector(0.0D, 0.0D, 2.0D, rig.sample("move", 1.5D, true).getWorldPosition("root"));
		// Not looping, time past the end holds the last key, so z is 4.
		assertVector(0.0D, 0.0D, 4.0D, rig.sample("move", 1.5D, false).getWorldPosition("root"));
		// The tip's local (0,0,2), turned 90 degrees about y by the root, becomes (2,0,0). Added
		// to the root at (0,0,2), that gives (2,0,2).
		assertVector(2.0D, 0.0D, 2.0D, rig.sample("move", 0.5D, false).getWorldPosition("tip"));
		// At 0.25 s the root has moved 1 along z from its position at time 0.
		assertVector(0.0D, 0.0D, 1.0D, rig.getRootDisplacement("move", 0.25D, false));
	}

	@Test
	void aParentListedAfterItsChildIsRefused() {
		// Node a names b as its parent before b is listed, so loading must refuse the rig.
		assertThrows(IllegalArgumentException.class, () -> KuramaRigSampler.fromJson(new StringReader(
				"{\"format\":\"t\",\"version\":1,\"root\":\"a\",\"nodes\":["
						+ "{\"name\":\"a\",\"parent\":\"b\",\"translation\":[0,0,0],\"rotation_degrees\":[0,0,0]},"
						+ "{\"name\":\"b\",\"translation\":[0,0,0],\"rotation_degrees\":[0,0,0]}],\"clips\":[]}")));
	}

	private static void assertVector(double x, double y, double z, Vector3d actual) {
		assertEquals(x, actual.field_72450_a, 1.0E-6D, actual.toString());
		assertEquals(y, actual.field_72448_b, 1.0E-6D, actual.toString());
		assertEquals(z, actual.field_72449_c, 1.0E-6D, actual.toString());
	}
}
