/*
 * Starts C1 Spiders for a player or an NPC. The player path checks the start gate and that 70
 * chakra is affordable, then spawns spiders at targets around a primary target within 24 blocks.
 * It spends the chakra only after the spawn works, and then sets a 360-tick cooldown. The NPC path
 * charges no chakra and sets no cooldown; it only checks worlds, liveness and whether the target
 * can be hit.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collections;
import java.util.List;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;

/**
 * C1 Spiders: spawns the spider swarm for a player (chakra up front, then a cooldown) or for
 * an NPC aiming at a single target.
 */
public final class ExplosionC1SpidersCastHelper {

    private ExplosionC1SpidersCastHelper() {
    }

    public static boolean cast(JutsuCastContext context) {
        JutsuCastContext cast = JutsuCastContext.require(context,
                "C1 Spiders cast", "explosion_c1_spiders");
        ServerPlayerEntity player = cast.getPlayer();
        if (!ExplosionCasts.canStart(player, "explosion_c1_spiders")) {
            return false;
        }
        if (!JutsuCombatService.hasMoveChakra(player, 70.0, "affordability")) {
            return false;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        LivingEntity primary = StormReleaseCastHelper.acquireTarget(player, 24.0);
        List<LivingEntity> targets = ExplosionC1Entities.spiderTargets(player, primary);
        List<ExplosionC1SpiderEntity> spiders = ExplosionC1Entities.spawnSpiders(world, player, targets,
                ExplosionC1Entities.facingYaw(player, null));
        // A null result means no swarm was placed, and the spawn path's own failure message is
        // kept back.
        if (spiders == null) {
            cast.suppressFailureMessage();
            return false;
        }
        // Chakra is spent after spawning, so a failed spend removes every spawned spider and
        // leaves nothing behind.
        if (!cast.spendChakra(70.0)) {
            ExplosionC1Entities.removeAll(spiders);
            return false;
        }
        cast.setCooldown(360);
        return true;
    }

    /** NPC variant: sends the swarm at a single target in the NPC's world. */
    public static boolean castNpc(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        // Refuses a dead NPC, an NPC or target in a different world, or a target the NPC may not
        // hit.
        if (world == null || npc == null || target == null || !npc.func_70089_S()
                || npc.field_70170_p != world || target.field_70170_p != world
                || !ExplosionBlasts.canHit(npc, target)) {
            return false;
        }
        List<ExplosionC1SpiderEntity> spiders = ExplosionC1Entities.spawnSpiders(world, npc,
                Collections.singletonList(target), ExplosionC1Entities.facingYaw(npc, target));
        return spiders != null;
    }
}
