/*
 * Summons the Kurama boss by command on a launched server, ticks it, and checks its current
 * action. It also checks that its save loads into a fresh entity and saves back unchanged. A save
 * with an out-of-range phase must load clamped and save as not coherent.
 */
package net.mcreator.iceeramen.entity.kurama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.world.server.ServerWorld;

class KuramaBossEntityTest {
	@Test
	void summonedKuramaPlaysItsIntroAndKeepsItsStateThroughASave() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		ServerWorld world = (ServerWorld) player.field_70170_p;
		player.func_70107_b(-1200.5D, 64.0D, -1200.5D);
		// With yaw 0 and the player at z -1200.5, the summon lands 24 blocks ahead at z -1176.5,
		// as the reply states. The floor is laid at that spot beforehand.
		player.field_70177_z = 0.0F;
		StandInTerrain.floor(world, -1200, 64, -1176, 48);
		assertTrue(LaunchedMod.run("iceboss summon kurama").contains("Summoned Kurama at -1200.5 64.0 -1176.5."));
		List<KuramaBossEntity> found = world.func_217357_a(KuramaBossEntity.class, new AxisAlignedBB(-1210, 60, -1186, -1190, 80, -1166));
		assertEquals(1, found.size());
		KuramaBossEntity kurama = found.get(0);
		// After ten server ticks the boss must still be in INTRO, with some elapsed action time,
		// and alive.
		for (int tick = 0; tick < 10; tick++)
			LaunchedMod.launcher().getServer().func_71217_p(() -> true);
		assertEquals(KuramaBossAction.INTRO, kurama.getAction());
		assertTrue(kurama.getActionElapsedTicks() > 0 && kurama.func_70089_S());

		CompoundNBT saved = kurama.func_189511_e(new CompoundNBT());
		KuramaBossEntity loaded = KuramaBossEntities.KURAMA_BOSS.func_200721_a(world);
		loaded.func_70020_e(saved);
		// A reloaded copy must write back exactly the same tag.
		assertEquals(saved, loaded.func_189511_e(new CompoundNBT()));

		// A phase outside 1..3 is clamped, and the loaded boss no longer counts as coherent.
		saved.func_74768_a("Phase", 7);
		// A separate fresh entity loads the edited tag, so nothing from loaded mixes into the
		// clamped case.
		KuramaBossEntity clamped = KuramaBossEntities.KURAMA_BOSS.func_200721_a(world);
		clamped.func_70020_e(saved);
		assertEquals(3, clamped.getPhase());
		// A phase of 7 comes back as 3, the top of 1..3.
		assertFalse(clamped.func_189511_e(new CompoundNBT()).func_74767_n("ManagedPersistenceCoherent"));
	}
}
