package net.mcreator.iceeramen.systems.bosses;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;

class KuramaWorldBossJobTest {
	@Test
	void summonedKuramaNeedsGround() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		ServerWorld world = (ServerWorld) player.field_70170_p;
		player.func_70107_b(600.5, 64, 600.5);
		String refused = LaunchedMod.run("iceboss summon kurama");
		System.out.println("OUT1 " + refused);
		StandInTerrain.floor(world, 600, 64, 624, 48);
		String summoned = LaunchedMod.run("iceboss summon kurama");
		System.out.println("OUT2 " + summoned);
		for (int tick = 0; tick < 100; tick++)
			LaunchedMod.launcher().getServer().func_71217_p(() -> true);
		System.out.println("OUT3 " + LaunchedMod.run("iceboss summon kurama"));
	}
}
