/*
 * Lets Wood Locking Walls take server-side explosion damage in place of the players they shield.
 * For each affected player who can be hurt and has a blocking wall, the code computes the blast
 * damage itself and offers it to the wall. If the wall absorbs it, the player is dropped from the
 * affected list, and that player's own walls and wall parts are dropped from the list too. All of
 * this runs inside DurableJutsuBarrierDamageContext.runPulse for the explosion.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.mixin.ExplosionSizeAccessor;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.Explosion;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class WoodLockingWallExplosionProtection {
	private WoodLockingWallExplosionProtection() {}

	/**
	 * LOWEST priority means the affected list already holds the changes made by earlier handlers.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
		if (event == null || !(event.getWorld() instanceof ServerWorld) || event.getWorld().field_72995_K || event.getExplosion() == null) return;
		Explosion explosion = event.getExplosion();
		Vector3d origin = explosion.getPosition();
		DamageSource damageSource = explosion.func_199591_b();
		float size = ((ExplosionSizeAccessor) explosion).iceeramen$getExplosionSize();
		// If the damage source is missing, or the size is not finite or not positive, the
		// explosion is left untouched.
		if (damageSource == null || !Float.isFinite(size) || size <= 0) return;
		Entity source = damageSource.func_76346_g();
		// The code falls back from the damage source's entity to the explosion's two entity
		// getters, in that order.
		if (source == null) source = explosion.func_94613_c();
		if (source == null) source = explosion.getExploder();
		// A separate final copy is needed because the lambda cannot capture a variable that was
		// reassigned.
		Entity explosionSource = source;
		DurableJutsuBarrierDamageContext.runPulse(explosion, 0L,
				() -> protectOutsideDamage(event, damageSource, origin, size, explosionSource));
	}

	private static void protectOutsideDamage(ExplosionEvent.Detonate event, DamageSource damageSource, Vector3d origin,
			float size, Entity explosionSource) {
		Set<UUID> protectedOwners = new HashSet<>();
		Iterator<Entity> iterator = event.getAffectedEntities().iterator();
		while (iterator.hasNext()) {
			Entity entity = iterator.next();
			// Only server players in the explosion's own world are considered; all other entities
			// keep their place in the list.
			if (!(entity instanceof ServerPlayerEntity) || entity.field_70170_p != event.getWorld()) continue;
			ServerPlayerEntity player = (ServerPlayerEntity) entity;
			if (!isEligible(player, damageSource)) continue;
			// Players with no wall blocking this source and origin are left to take normal damage.
			if (YamatoWoodLockingWallCastHelper.findDamageBlockingWall(player, damageSource, explosionSource, origin) == null) continue;
			double dx = player.func_226277_ct_() - origin.field_72450_a;
			double dy = player.func_226280_cw_() - origin.field_72448_b;
			double dz = player.func_226281_cx_() - origin.field_72449_c;
			float exposure = Explosion.func_222259_a(origin, player);
			float damage = calculateDamage(size, player.func_195048_a(origin), dx * dx + dy * dy + dz * dz, exposure);
			if (damage > 0 && YamatoWoodLockingWallCastHelper.absorbOutsideDamage(player, damageSource, damage,
					explosionSource, origin)) {
				protectedOwners.add(player.func_110124_au());
				// Removing through the iterator avoids a concurrent-modification failure while the
				// loop walks the same list.
				iterator.remove();
			}
		}
		// Walls of protected owners are spared by the same blast.
		if (!protectedOwners.isEmpty()) {
			event.getAffectedEntities().removeIf(entity -> {
				YamatoWoodLockingWallEntities.WoodLockingWallEntity wall = entity instanceof YamatoWoodLockingWallEntities.WoodLockingWallEntity
						? (YamatoWoodLockingWallEntities.WoodLockingWallEntity) entity
						: entity instanceof WoodLockingWallPartEntity
								? ((WoodLockingWallPartEntity) entity).getParent()
								: null;
				// Wall entities and wall parts both resolve to a wall, and a wall is dropped only
				// if its owner was shielded in this blast.
				return wall != null && protectedOwners.contains(wall.getOwnerUuid());
			});
		}
	}

	static boolean isEligible(ServerPlayerEntity player, DamageSource damageSource) {
		return player != null && !player.field_70128_L && player.func_70089_S() && !player.func_175149_v() && !player.func_180427_aV()
				&& !player.func_180431_b(damageSource);
	}

	/**
	 * The result is 0 unless the size, both squared distances and the exposure are all valid, with
	 * exposure in 0..1 and the second squared distance positive. Example: size 4 gives diameter 8,
	 * and a squared distance of 16 gives 4 / 8 = 0.5. With exposure 1, impact is 0.5 and the
	 * damage is (0.25 + 0.5) / 2 * 7 * 8 + 1 = 22.
	 */
	static float calculateDamage(float size, double distanceSquared, double distanceSq, float exposure) {
		float diameter = size * 2.0F;
		if (!Float.isFinite(diameter) || diameter <= 0 || !Double.isFinite(distanceSquared) || distanceSquared < 0
				|| !Double.isFinite(distanceSq) || distanceSq <= 0 || !Float.isFinite(exposure) || exposure < 0
				|| exposure > 1)
			return 0;
		double distance = MathHelper.func_76133_a(distanceSquared) / diameter;
		// Targets farther away than one diameter take no damage.
		if (distance > 1) return 0;
		double impact = (1 - distance) * exposure;
		// The int cast truncates, so fractional damage rounds down.
		return (int) ((impact * impact + impact) / 2 * 7 * diameter + 1);
	}
}
