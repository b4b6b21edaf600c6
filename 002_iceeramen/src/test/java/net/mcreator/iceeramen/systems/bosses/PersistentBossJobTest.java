/*
 * Exercises the persistent boss sites through their commands and their saved data. One test spawns
 * the kg_ice boss on a laid floor and finds it among the world's entities. It then posts the
 * damage and death events a player kill would raise and reads only the text printed after a mark
 * in the output. Another test checks the site list and the refusals of unknown sites and variants.
 * A third loads a legacy root-layout save, writes it out and loads it again, and expects the
 * enhanced_clan site to keep its running template.
 */
package net.mcreator.iceeramen.systems.bosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

class PersistentBossJobTest {
	@Test
	void siteBossSpawnsAndItsKillIsSettled() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		ServerWorld world = (ServerWorld) player.field_70170_p;
		StandInTerrain.floor(world, 2151, 54, -268, 40);
		player.func_70107_b(2160.5, 54, -268.5);
		String spawned = LaunchedMod.run("iceboss site kg_ice spawn");
		assertTrue(spawned.contains("in minecraft:overworld at 2151 54 -268."), spawned);
		// Every loaded entity is scanned for a persistent boss actor, and the last match found is
		// kept.
		ShinobiNpcEntity.CustomEntity boss = null;
		for (Entity entity : world.func_241136_z_())
			if (entity instanceof ShinobiNpcEntity.CustomEntity
					&& EnhancedClanBossSystem.isPersistentBossActor((ShinobiNpcEntity.CustomEntity) entity))
				boss = (ShinobiNpcEntity.CustomEntity) entity;
		DamageSource hit = DamageSource.func_76365_a(player);
		// The output length before the kill marks where the settlement text starts, so only lines
		// printed by the kill are checked.
		int mark = LaunchedMod.output().length();
		// The damage equals the boss's whole current health and is credited to the player. The
		// player is then the only contributor, which is why the settlement must show 100%.
		MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(boss, hit, boss.func_110143_aJ()));
		// Health is set to zero before the death event is posted, so the death handlers see a boss
		// that is actually dead.
		boss.func_70606_j(0.0F);
		MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(boss, hit));
		String settled = LaunchedMod.output().substring(mark);
		// The kill is settled whether its drop roll wins ("100% contribution") or not ("Boss contribution: 100%").
		assertTrue(settled.contains("Boss contribution: 100%") || settled.contains("100% contribution"), settled);
		String status = LaunchedMod.run("iceboss site kg_ice status");
		// Right after the kill the site must report inactive with the full five-minute respawn
		// wait still ahead.
		assertTrue(status.contains("kg_ice boss inactive. Respawn ready in 5m 0s."), status);
	}

	@Test
	void sitesAreListedAndUnknownInputIsRefused() throws Exception {
		String sites = LaunchedMod.run("iceboss site list");
		assertTrue(sites.contains("kg_dust: ") && sites.contains("ems_uchiha: ") && sites.contains("seven_paths_pain: "), sites);
		String variant = LaunchedMod.run("iceboss site kg_lava spawn nothing");
		assertTrue(variant.contains("Unknown kg_lava boss variant: nothing."), variant);
		String site = LaunchedMod.run("iceboss site nowhere status");
		assertTrue(site.contains("Unknown persistent boss site: nowhere."), site);
	}

	@Test
	void aLegacySaveWithARunningClanBossKeepsItThroughTheNextLoad() throws Exception {
		LaunchedMod.launcher();
		// The first template id of the enhanced_clan site is used, so the legacy save names a
		// template the registry holds.
		String template = PersistentBossSiteRegistry.get("enhanced_clan").getTemplateIds().get(0);
		// The old root layout, saved with a respawn tick left over from the previous kill.
		CompoundNBT legacy = new CompoundNBT();
		legacy.func_186854_a("ActiveEncounterId", UUID.randomUUID());
		legacy.func_74778_a("ActiveTemplateId", template);
		legacy.func_74768_a("ActiveVariantIndex", 0);
		// A leftover respawn tick of 1200 is stored beside a running encounter. Neither may make
		// the load disable the site or drop the active template.
		legacy.func_74772_a("NextRespawnTick", 1200L);
		EnhancedClanBossSavedData upgraded = new EnhancedClanBossSavedData();
		// The first load reads the legacy layout. Writing that result and loading it into a fresh
		// instance checks that the upgraded layout survives a second round as well.
		upgraded.func_76184_a(legacy);
		EnhancedClanBossSavedData reloaded = new EnhancedClanBossSavedData();
		reloaded.func_76184_a(upgraded.func_189551_b(new CompoundNBT()));
		EnhancedClanBossSavedData.SiteState clan = reloaded.findSite("enhanced_clan");
		assertFalse(clan.isDisabled(), clan.getDisabledReason());
		assertEquals(template, clan.getActiveTemplateId());
	}
}
