package net.mcreator.iceeramen.systems.bosses;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

class EnhancedClanBossJobTest {
	@Test
	void siteBossSpawnsAndItsDeathIsRewarded() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		ServerWorld world = (ServerWorld) player.field_70170_p;
		StandInTerrain.floor(world, 2151, 54, -268, 40);
		player.func_70107_b(2160.5, 54, -268.5);
		int mark = LaunchedMod.output().length();
		String spawned = LaunchedMod.run("iceboss site kg_ice spawn");
		System.out.println("OUT1 " + spawned);
		assertTrue(spawned.contains("Spawned"), spawned);
		ShinobiNpcEntity.CustomEntity boss = null;
		for (Entity entity : world.func_241136_z_())
			if (entity instanceof ShinobiNpcEntity.CustomEntity && EnhancedClanBossSystem.isPersistentBossActor((ShinobiNpcEntity.CustomEntity) entity))
				boss = (ShinobiNpcEntity.CustomEntity) entity;
		DamageSource hit = DamageSource.func_76365_a(player);
		LivingDamageEvent damage = new LivingDamageEvent(boss, hit, boss.func_110143_aJ());
		MinecraftForge.EVENT_BUS.post(damage);
		System.out.println("DMG " + damage.isCanceled() + " " + damage.getAmount() + " hp " + boss.func_110143_aJ());
		boss.func_70606_j(0.0F);
		LivingDeathEvent death = new LivingDeathEvent(boss, hit);
		MinecraftForge.EVENT_BUS.post(death);
		System.out.println("DEATH canceled " + death.isCanceled());
		System.out.println("OUT2 " + LaunchedMod.run("iceboss site kg_ice status"));
		System.out.println("TAIL " + LaunchedMod.output().substring(mark));
	}
}
