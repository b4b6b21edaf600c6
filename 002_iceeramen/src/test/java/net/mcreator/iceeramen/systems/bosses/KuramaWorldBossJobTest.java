/*
 * Checks that the Kurama summon command needs solid ground about 24 blocks ahead of the player.
 * With nothing laid there, the command is refused with a message. Once a floor is laid at z 624,
 * the boss appears on that block's centre, and exactly one Kurama lies in the box around it.
 */
package net.mcreator.iceeramen.systems.bosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.entity.kurama.KuramaBossEntity;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.world.server.ServerWorld;

class KuramaWorldBossJobTest {
	@Test
	void kuramaIsSummonedOnlyOntoSolidGround() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		ServerWorld world = (ServerWorld) player.field_70170_p;
		player.func_70107_b(600.5, 64, 600.5);
		player.field_70177_z = 0.0F;
		// Nothing has been laid yet at the spot ahead, so this first attempt must be refused.
		String refused = LaunchedMod.run("iceboss summon kurama");
		assertTrue(refused.contains("No loaded, world-border-safe clearing with solid ground was found about 24 blocks ahead."), refused);
		// The floor is centred on x 600, z 624, which is 24 blocks along z from the player's
		// 600.5; the summon then reports the block centre 600.5, 64.0, 624.5.
		StandInTerrain.floor(world, 600, 64, 624, 48);
		String summoned = LaunchedMod.run("iceboss summon kurama");
		assertTrue(summoned.contains("Summoned Kurama at 600.5 64.0 624.5."), summoned);
		assertEquals(1, world.func_217357_a(KuramaBossEntity.class, new AxisAlignedBB(590, 60, 614, 611, 80, 635)).size());
	}
}
