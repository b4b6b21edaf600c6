/*
 * Uses spawn eggs on a laid floor to place two tailed beast raid bosses, and checks each one's
 * maximum health against its raid profile. Both must still be alive after 100 ticks. An egg used
 * where no floor exists must fail, and the clearance message must appear in the output printed
 * after the mark.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.registries.ForgeRegistries;

class TailedBeastRaidJobTest {
	@Test
	void spawnEggsPlaceRaidBossesOnlyWhereTheyFit() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		ServerWorld world = (ServerWorld) player.field_70170_p;
		StandInTerrain.floor(world, -300, 64, -300, 40);
		player.func_70107_b(-300.5, 64, -330.5);
		// Both eggs target y 63, just under the floor's top at 64, at x -320 and x -280. That is
		// 20 blocks either side of the floor's centre at x -300, well within its radius of 40.
		assertEquals(ActionResultType.SUCCESS, StandInTerrain.useOn(player, egg("shukaku_boss"), new BlockPos(-320, 63, -300)));
		assertEquals(ActionResultType.SUCCESS, StandInTerrain.useOn(player, egg("kurama_raid_boss"), new BlockPos(-280, 63, -300)));
		// The search box spans x -340 to -260 and z -320 to -280, which covers both spawn points
		// with room for each boss's size.
		List<TailedBeastRaidEntity> bosses = world.func_217357_a(TailedBeastRaidEntity.class,
				new AxisAlignedBB(-340, 60, -320, -260, 90, -280));
		assertEquals(2, bosses.size());
		// Each boss takes its beast's profile: the configured raid health times its strength.
		for (TailedBeastRaidEntity boss : bosses)
			assertEquals(boss.raidProfile().maximumHealth(), boss.func_110138_aP(), 1.0);
		StandInTerrain.tick(100);
		// A hundred ticks pass first, so the bosses must survive on the floor and not just at the
		// moment they spawn.
		assertTrue(bosses.get(0).func_70089_S() && bosses.get(1).func_70089_S());

		// Over the void there is no floor for the rig: the egg is refused and kept.
		int mark = LaunchedMod.output().length();
		// Nothing is laid at z 300, so there is no floor under y 20 and the use must return FAIL.
		assertEquals(ActionResultType.FAIL, StandInTerrain.useOn(player, egg("isobu_boss"), new BlockPos(-300, 20, 300)));
		assertTrue(LaunchedMod.output().substring(mark).contains("message.iceeramen.tailed_beast_raid_spawn_clearance"));
	}

	/**
	 * Resolves an egg item through the egg id that the raid registry stores for the named beast.
	 */
	private static Item egg(String id) {
		return ForgeRegistries.ITEMS.getValue(TailedBeastRaidRegistry.require(id).eggId);
	}
}
