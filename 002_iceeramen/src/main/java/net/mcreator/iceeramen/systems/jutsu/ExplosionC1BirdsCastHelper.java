/*
 * Handles the C1 birds jutsu for players and NPCs. For a player, the cast must be allowed to start
 * and 80 chakra must be affordable. It then targets something within 32 blocks and spawns the
 * six-bird swarm. Only after that does it spend chakra and set a 400-tick cooldown; if spending
 * fails, the birds are removed. castNpc skips chakra and cooldown and only checks world, liveness
 * and hittability.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;

public final class ExplosionC1BirdsCastHelper {

	private ExplosionC1BirdsCastHelper() {
	}

	public static boolean cast(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context, "C1 Birds cast", "explosion_c1_birds");
		ServerPlayerEntity player = cast.getPlayer();
		if (!ExplosionCasts.canStart(player, "explosion_c1_birds")) {
			return false;
		}
		if (!JutsuCombatService.hasMoveChakra(player, 80.0D, "affordability")) {
			return false;
		}

		ServerWorld world = (ServerWorld) player.field_70170_p;
		LivingEntity target = StormReleaseCastHelper.acquireTarget(player, 32.0D);
		List<ExplosionC1BirdEntity> birds = ExplosionC1Entities.spawnBirds(world, player, target,
				ExplosionC1Entities.facingYaw(player, null));
		// Null means a bird failed to join the world, and spawnBirds has already removed the
		// others.
		if (birds == null) {
			cast.suppressFailureMessage();
			return false;
		}
		if (!cast.spendChakra(80.0D)) {
			ExplosionC1Entities.removeAll(birds);
			return false;
		}
		cast.setCooldown(400);
		return true;
	}

	public static boolean castNpc(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		if (world == null || npc == null || target == null || !npc.func_70089_S()
				|| npc.field_70170_p != world || target.field_70170_p != world
				|| !ExplosionBlasts.canHit(npc, target)) {
			return false;
		}
		return ExplosionC1Entities.spawnBirds(world, npc, target,
				ExplosionC1Entities.facingYaw(npc, target)) != null;
	}
}
