/*
 * Spawns the mod's entities on one launched server and checks that each ticks, survives a save and
 * reload unchanged, and ends or is refused as its rules say. Each case first moves the shared
 * player to its own far-off spot with at, so one case's entities stay out of the others' search
 * boxes. It then ticks the whole server with tick and round-trips entities through reloaded.
 */
package net.mcreator.iceeramen.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.mcreator.iceeramen.systems.jutsu.ChidoriSpearCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChidoriSpearProjectiles;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

class EntityJobsTest {
	/**
	 * Moves the shared player to x, 64, z and returns its world. The cases use coordinates
	 * hundreds of blocks apart, so their search boxes never overlap.
	 */
	private static ServerWorld at(double x, double z) throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		player.func_70107_b(x, 64.0D, z);
		return (ServerWorld) player.field_70170_p;
	}

	/**
	 * Each pass runs one full server tick. The supplier always answers true, so no tick is cut
	 * short for lack of time.
	 */
	private static void tick(int ticks) throws Exception {
		for (int tick = 0; tick < ticks; tick++)
			LaunchedMod.launcher().getServer().func_71217_p(() -> true);
	}

	/** What the host does on a chunk save and load: the saved entity read into a fresh one of its type saves the same. */
	private static <T extends Entity> T reloaded(T entity) {
		CompoundNBT saved = entity.func_189511_e(new CompoundNBT());
		@SuppressWarnings("unchecked")
		T loaded = (T) entity.func_200600_R().func_200721_a(entity.field_70170_p);
		loaded.func_70020_e(saved);
		// Saving the loaded copy must give the same tag. Any field that is written but not read
		// back, or read back into a different value, fails here.
		assertEquals(saved, loaded.func_189511_e(new CompoundNBT()));
		return loaded;
	}

	@Test
	void aSpawnedShinobiNpcTicksAndSavesItsTemplate() throws Exception {
		ServerWorld world = at(-1500.5D, -1500.5D);
		StandInTerrain.floor(world, -1500, 64, -1500, 20);
		LaunchedMod.run("skiptutorial Player");
		assertTrue(LaunchedMod.run("iceshinobi spawn tutorial_academy_spar").contains("Spawned 1 Tutorial Sparring Shinobi"));
		List<ShinobiNpcEntity.CustomEntity> npcs = world.func_217357_a(ShinobiNpcEntity.CustomEntity.class,
				new AxisAlignedBB(-1520, 60, -1520, -1480, 80, -1480));
		// Exactly one NPC is expected inside the 40-block box around the spawn spot.
		assertEquals(1, npcs.size());
		tick(5);
		assertTrue(npcs.get(0).func_70089_S() && npcs.get(0).field_70173_aa >= 5);
		reloaded(npcs.get(0));
		// The template key is stripped from a fresh save. Loading that tag must throw an
		// IllegalStateException whose message names templateId, instead of yielding an NPC with no
		// template.
		CompoundNBT noTemplate = npcs.get(0).func_189511_e(new CompoundNBT());
		noTemplate.func_82580_o("templateId");
		IllegalStateException refused = assertThrows(IllegalStateException.class,
				() -> ShinobiNpcEntity.entity.func_200721_a(world).func_70020_e(noTemplate));
		assertTrue(refused.getMessage().contains("templateId"), refused.getMessage());
	}

	@Test
	void aWoodCloneLivesItsLifetimeAndTooShortALifetimeIsRaised() throws Exception {
		ServerWorld world = at(-1800.5D, -1800.5D);
		assertTrue(LaunchedMod.run("icewoodclone spawn @p 40").contains("with a 40-tick lifetime"));
		// A lifetime of -5 is raised to 20 ticks, as the reply states.
		assertTrue(LaunchedMod.run("icewoodclone spawn @p -5").contains("with a 20-tick lifetime"));
		AxisAlignedBB around = new AxisAlignedBB(-1830, 40, -1830, -1770, 90, -1770);
		List<YamatoWoodCloneEntity> clones = world.func_217357_a(YamatoWoodCloneEntity.class, around);
		assertEquals(2, clones.size());
		tick(5);
		reloaded(clones.get(0));
		tick(25);
		// Timeline: 5 ticks, then 25 more, makes 30. The 20-tick clone is gone and the 40-tick
		// clone remains. The reloaded copy is never added to the world, so it is not counted.
		assertEquals(1, world.func_217357_a(YamatoWoodCloneEntity.class, around).size());
		tick(15);
		// Adding 15 more ticks makes 45, which is past 40, so no clone is left in the box.
		assertTrue(world.func_217357_a(YamatoWoodCloneEntity.class, around).isEmpty());
	}

	@Test
	void aShadowCloneStandingInFireLosesOneHitPerHurtWindowNotOneATick() throws Exception {
		ServerWorld world = at(-2400.5D, -2400.5D);
		ServerPlayerEntity owner = LaunchedMod.launcher().getPlayer();
		ShadowCloneEntity clone = new ShadowCloneEntity(UzumakiJutsuEntities.SHADOW_CLONE, world);
		clone.configure(owner, 0, 1);
		clone.func_70012_b(-2398.5D, 64.0D, -2400.5D, 0.0F, 0.0F);
		world.func_217376_c(clone);
		try {
			// Fire hurts whatever stands in it every tick; three ticks of it are one hit.
			for (int tick = 0; tick < 3; tick++) {
				clone.func_70097_a(DamageSource.field_76372_a, 1.0F);
				tick(1);
			}
			assertTrue(clone.func_70089_S());
			// The three fire hits in three ticks must cost a single hit, leaving 2, not three.
			assertEquals(2, clone.getHitsRemaining());
		} finally {
			// Removed in finally so the clone does not outlive the case, even when an assertion
			// fails.
			clone.func_70106_y();
		}
	}

	@Test
	void aChidoriSpearCastOnTheServerTicksOnThere() throws Exception {
		ServerWorld world = at(-2700.5D, -2700.5D);
		// A fixed seed makes the spear's spawn repeatable from run to run.
		ChidoriSpearProjectiles.ChidoriSpearProjectile spear = ChidoriSpearCastHelper.spawnFromLook(world,
				LaunchedMod.launcher().getPlayer(), new Random(7L), 1.5F, ChidoriSpearCastHelper.NPC_PROJECTILE_DAMAGE,
				ChidoriSpearCastHelper.NPC_PROJECTILE_KNOCKBACK);
		try {
			// Ticked as the server ticks it, but without a server tick, so the game time of the other cases stays as it was.
			for (int tick = 0; tick < 3; tick++)
				spear.func_70071_h_();
			// Three direct ticks must give an age of exactly 3, with the spear still alive.
			assertTrue(spear.func_70089_S() && spear.field_70173_aa == 3);
		} finally {
			spear.func_70106_y();
		}
	}

	@Test
	void styleVfxRunsForItsDurationAndAnUnknownTypeIsRefused() throws Exception {
		ServerWorld world = at(-2100.5D, -2100.5D);
		Vector3d origin = new Vector3d(-2100.0D, 65.0D, -2100.0D);
		Vector3d end = origin.func_72441_c(0.0D, 0.0D, 5.0D);
		FireStyleVfxEntity.CustomEntity fire = FireStyleVfxEntity.spawn(world, FireStyleVfxEntity.TYPE_GREAT_FIREBALL_IMPACT,
				origin, end, 2.0F, 10, 7);
		LightningStyleVfxEntity.CustomEntity lightning = LightningStyleVfxEntity.spawn(world, 1, origin, end, 2.0F, 10, 7);
		tick(3);
		reloaded(fire);
		reloaded(lightning);
		tick(10);
		// After 13 ticks in all, both effects must be dead.
		assertFalse(fire.func_70089_S() || lightning.func_70089_S());
		// Type 5 is refused with an IllegalStateException, while the named fire constant and the
		// lightning's type 1 are accepted.
		assertThrows(IllegalStateException.class, () -> FireStyleVfxEntity.spawn(world, 5, origin, end, 2.0F, 10, 7));
	}
}
