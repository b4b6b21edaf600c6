/*
 * Blocks player-versus-player damage around a fixed spawn point by cancelling living attack and
 * hurt events at the highest priority. A hit counts as PvP when both the target and the damage
 * source resolve to different server players through the party relations helper. It is blocked
 * when either of those players stands within 100 blocks of the point. The same circular test is
 * public for other systems, and isJutsuBlocked simply delegates to it.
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

@Mod.EventBusSubscriber
public final class SpawnProtectionSystem {
	private static final int SPAWN_X = -5571;
	private static final int SPAWN_Z = 5774;
	private static final int RADIUS_BLOCKS = 100;
	/**
	 * Comparing squared distances avoids a square root, and a position exactly 100 blocks away
	 * still counts as inside.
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
			// The amount is zeroed as well as cancelled, so any listener that reads it afterwards,
			// such as the combat tracker's positive-amount check, sees no damage.
			event.setAmount(0.0F);
		}
	}

	public static boolean isJutsuBlocked(ServerPlayerEntity player) {
		return isInsideProtectedSpawn(player);
	}

	public static boolean isInsideProtectedSpawn(Entity entity) {
		if (entity == null || entity.field_70170_p == null)
			return false;

		// Positions are floored to whole blocks and held as long before squaring. Example: an
		// entity at (-5500, 5850) gives dx 71 and dz 76, and 5041 + 5776 = 10817 exceeds 10000, so
		// it is outside.
		long dx = MathHelper.func_76128_c(entity.func_226277_ct_()) - SPAWN_X;
		long dz = MathHelper.func_76128_c(entity.func_226281_cx_()) - SPAWN_Z;
		return dx * dx + dz * dz <= RADIUS_SQUARED;
	}

	private static boolean shouldBlockPvpDamage(DamageSource source, LivingEntity target) {
		if (source == null || target == null || !(target.field_70170_p instanceof ServerWorld))
			return false;

		ServerWorld world = (ServerWorld) target.field_70170_p;
		ServerPlayerEntity victim = ShinobiPartyRelations.resolveResponsiblePlayer(target, world);
		if (victim == null)
			return false;

		ServerPlayerEntity attacker = ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76346_g(), world);
		// If func_76346_g yields no player, the attacker is resolved from func_76364_f instead.
		if (attacker == null)
			attacker = ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76364_f(), world);

		// Self-inflicted damage is never blocked, and being inside the area as either attacker or
		// victim is enough. So a player outside cannot hit one inside, and the reverse also holds.
		return attacker != null && attacker != victim && (isInsideProtectedSpawn(attacker) || isInsideProtectedSpawn(victim));
	}
}
