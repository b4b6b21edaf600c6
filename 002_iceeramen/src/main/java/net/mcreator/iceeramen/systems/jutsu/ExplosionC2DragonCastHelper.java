/*
 * A static facade that sends C2 Dragon casts and cleanup to ExplosionC2DragonSummons. Player casts
 * first go through JutsuCastContext.require with this jutsu's label and id, and NPC casts skip
 * that check.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.minecraft.entity.LivingEntity;
import net.minecraft.world.server.ServerWorld;

public final class ExplosionC2DragonCastHelper {
    private ExplosionC2DragonCastHelper() {
    }

    public static boolean cast(JutsuCastContext context) {
        return ExplosionC2DragonSummons.cast(JutsuCastContext.require(context,
                "C2 Dragon cast", "explosion_c2_dragon"));
    }

    public static boolean castNpc(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        return ExplosionC2DragonSummons.castNpc(world, npc, target);
    }

    /**
     * Ending the jutsu for an owner runs the summons' owner cleanup.
     */
    public static void forceEnd(LivingEntity owner) {
        ExplosionC2DragonSummons.ownerCleanup(owner);
    }
}
