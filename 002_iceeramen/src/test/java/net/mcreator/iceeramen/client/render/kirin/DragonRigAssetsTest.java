/*
 * Checks the bundled Kirin and wood dragon assets. Each state's clip must exist with a positive
 * duration, and the Kirin clips must sample at 100 seconds with the state's loop flag. The meshes
 * must have the expected count per group. Sampling an unknown clip name or a NaN time must throw
 * IllegalArgumentException.
 */
package net.mcreator.iceeramen.client.render.kirin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.client.render.wooddragon.WoodDragonMeshData;
import net.mcreator.iceeramen.client.render.wooddragon.WoodDragonRigSampler;
import net.mcreator.iceeramen.client.render.wooddragon.WoodDragonVisualPlan;

/** The bundled Kirin and wood dragon meshes and rigs load, and hold every clip their visual plans ask for. */
class DragonRigAssetsTest {
	@Test
	void kirinRigHasTheClipOfEveryStateAndTheMeshBothPasses() {
		KirinRigSampler rig = KirinRigSampler.getBundled();
		// Kirin states run 0 to 2. Sampling at 100 seconds, well past a clip's length, must not
		// throw whether or not the state loops.
		for (int state = 0; state <= 2; state++) {
			String clip = KirinVisualPlan.clipForState(state);
			assertTrue(rig.getClipDurationSeconds(clip) > 0, clip);
			rig.sample(clip, 100.0D, KirinVisualPlan.loops(state));
		}
		KirinMeshData mesh = KirinMeshData.getBundled();
		assertEquals(1, mesh.getMeshCount("body"));
		assertEquals(1, mesh.getMeshCount("vfx"));
		// A group with no mesh answers a count of zero rather than failing.
		assertEquals(0, mesh.getMeshCount("eyes"));
	}

	@Test
	void woodDragonRigHasTheClipOfEveryState() {
		WoodDragonRigSampler rig = WoodDragonRigSampler.getBundled();
		for (int state : new int[] {WoodDragonVisualPlan.TRAVEL, WoodDragonVisualPlan.FINAL, WoodDragonVisualPlan.CLEANUP})
			assertTrue(rig.getClipDurationSeconds(WoodDragonVisualPlan.clipForState(state)) > 0);
		assertEquals(1, WoodDragonMeshData.getBundled().getBodyMeshCount());
	}

	@Test
	void unknownClipOrTimeIsRefused() {
		KirinRigSampler rig = KirinRigSampler.getBundled();
		assertThrows(IllegalArgumentException.class, () -> rig.sample("flying", 0.0D, true));
		assertThrows(IllegalArgumentException.class, () -> rig.sample("walking", Double.NaN, true));
	}
}
