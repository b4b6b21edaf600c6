/*
 * Both damage hooks run at the highest priority and hand the damage source and target to one
 * shared test, cancelling the event when it returns true; the hurt hook also zeroes the amount.
 * The test resolves the target and the source's entities to responsible players through the party
 * relations helper. It blocks only when these are two different players and at least one of them
 * stands within a fixed horizontal circle. The same circle test also decides whether a player's
 * jutsu is blocked.
 */
package net.mcreator.iceeramen.systems.protection;

import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * PvP safety zone around spawn.
 * Cancels living-entity damage between players when either attacker or
 * defender is within the protected radius of the spawn point.
 */
@Mod.EventBusSubscriber
public final class SpawnProtectionSystem {
    private static final int SPAWN_X = -5571;
    private static final int SPAWN_Z = 5774;
    private static final int RADIUS_BLOCKS = 100;
    /**
     * 100 squared is 10000; comparing against the squared distance avoids a square root.
     */
    private static final int RADIUS_SQUARED = RADIUS_BLOCKS * RADIUS_BLOCKS;

    private SpawnProtectionSystem() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (shouldBlockPvpDamage(event.getSource(), event.getEntityLiving())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (shouldBlockPvpDamage(event.getSource(), event.getEntityLiving())) {
            event.setCanceled(true);
            event.setAmount(0F);
        }
    }

    public static boolean isJutsuBlocked(ServerPlayerEntity player) {
        return isInsideProtectedSpawn(player);
    }

    public static boolean isInsideProtectedSpawn(Entity entity) {
        if (entity == null || entity.field_70170_p == null) {
            return false;
        }
        // Positions are floored to block coordinates and widened to long before squaring, and
        // height is ignored. Example: x -5500.3 floors to -5501, giving dx 70, and z 5774 gives dz
        // 0, so 4900 is within 10000.
        long dx = MathHelper.func_76128_c(entity.func_226277_ct_()) - SPAWN_X;
        long dz = MathHelper.func_76128_c(entity.func_226281_cx_()) - SPAWN_Z;
        return dx * dx + dz * dz <= RADIUS_SQUARED;
    }

    public static boolean shouldBlockPvpDamage(DamageSource source, LivingEntity target) {
        // Client-side worlds and missing inputs never block.
        if (source == null || target == null || !(target.field_70170_p instanceof ServerWorld)) {
            return false;
        }

        // The true source and the direct entity are checked separately, so a projectile is blocked
        // when either its shooter or the projectile itself resolves to a protected player.
        return shouldBlockPvpDamageFrom(source.func_76346_g(), target)
                || shouldBlockPvpDamageFrom(source.func_76364_f(), target);
    }

    public static boolean shouldBlockPvpDamageFrom(Entity attackerSource, LivingEntity target) {
        if (attackerSource == null || target == null || !(target.field_70170_p instanceof ServerWorld)) {
            return false;
        }
        ServerWorld world = (ServerWorld) target.field_70170_p;
        ServerPlayerEntity victim = ShinobiPartyRelations.resolveResponsiblePlayer(target, world);
        if (victim == null) {
            return false;
        }
        ServerPlayerEntity attacker = ShinobiPartyRelations.resolveResponsiblePlayer(attackerSource, world);
        // Damage a player deals to themself is left alone.
        if (attacker == null || attacker == victim) {
            return false;
        }
        return isInsideProtectedSpawn(attacker) || isInsideProtectedSpawn(victim);
    }
}
