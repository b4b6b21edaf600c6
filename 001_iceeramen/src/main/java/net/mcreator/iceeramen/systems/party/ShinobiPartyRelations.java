/*
 * Decides whether harm between two players should be blocked because they share a party, by
 * tracing the entities on each side back to the player responsible for them. Each resolver walks
 * an ownership chain. It first calls a public no-argument owner getter found by reflection and
 * recurses on the entity returned. If that finds nothing, it falls back to an owner UUID getter
 * and looks that id up through the server. Every walk stops after five levels (depth 0 to 4), so
 * looping owner links end. Damage traced to a shinobi NPC that is not a shadow clone is never
 * blocked.
 */
package net.mcreator.iceeramen.systems.party;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.world.server.ServerWorld;

public final class ShinobiPartyRelations {
	/**
	 * Static helpers only; the private constructor prevents instances.
	 */
	private ShinobiPartyRelations() {
	}

	/**
	 * Resolves the attacker from the damage source's first entity getter and, failing that, from
	 * its second one. Returns true only when the attacker and the player behind the target are
	 * different players that ShinobiPartyManager reports in one party. Example: an entity whose
	 * getOwner returns player A hits A's party mate B, so the attacker is A, the victim is B, and
	 * the hit is blocked.
	 */
	public static boolean shouldBlockHostilePlayerInteraction(@Nullable DamageSource source, @Nullable LivingEntity target) {
		// Only targets in a server world are checked, which the cast below relies on.
		if (source == null || target == null || !(target.field_70170_p instanceof ServerWorld)) {
			return false;
		}
		ServerWorld world = (ServerWorld) target.field_70170_p;
		// NPC-caused damage is exempted before any player is resolved.
		if (isPveCombatNpcDamage(source, world)) {
			return false;
		}
		ServerPlayerEntity attacker = resolveResponsiblePlayer(source.func_76346_g(), world);
		if (attacker == null) {
			attacker = resolveResponsiblePlayer(source.func_76364_f(), world);
		}
		// This is a reference comparison, so it only matches when the target is the attacking
		// player object itself.
		if (attacker == null || attacker == target) {
			return false;
		}
		// The target is resolved like the attacker, so a player harming an entity that resolves
		// back to that same player is let through by attacker != victim.
		ServerPlayerEntity victim = resolveResponsiblePlayer(target, world);
		return victim != null && attacker != victim && ShinobiPartyManager.areInSameParty(attacker, victim);
	}

	/**
	 * Same check for callers that have an attacking entity rather than a damage source; here there
	 * is no second entity to fall back on.
	 */
	public static boolean shouldBlockHostilePlayerInteraction(@Nullable Entity source, @Nullable LivingEntity target) {
		if (source == null || target == null || !(target.field_70170_p instanceof ServerWorld)) {
			return false;
		}
		ServerWorld world = (ServerWorld) target.field_70170_p;
		if (isPveCombatNpcSource(source, world, 0)) {
			return false;
		}
		ServerPlayerEntity attacker = resolveResponsiblePlayer(source, world);
		ServerPlayerEntity victim = resolveResponsiblePlayer(target, world);
		return attacker != null && victim != null && attacker != victim && ShinobiPartyManager.areInSameParty(attacker, victim);
	}

	/**
	 * True when either entity on the source traces to a shinobi NPC; a null source counts as not
	 * NPC damage.
	 */
	public static boolean isPveCombatNpcDamage(@Nullable DamageSource source, ServerWorld world) {
		return source != null && (isPveCombatNpcSource(source.func_76346_g(), world, 0) || isPveCombatNpcSource(source.func_76364_f(), world, 0));
	}

	@Nullable
	public static ServerPlayerEntity resolveResponsiblePlayer(@Nullable Entity entity, ServerWorld world) {
		return resolveResponsiblePlayer(entity, world, 0);
	}

	@Nullable
	private static ServerPlayerEntity resolveResponsiblePlayer(@Nullable Entity entity, ServerWorld world, int depth) {
		// depth > 4 allows five levels, for example a projectile at 0, its summoner at 1 and a
		// player at 2.
		if (entity == null || world == null || depth > 4) {
			return null;
		}
		if (entity instanceof ServerPlayerEntity) {
			return (ServerPlayerEntity) entity;
		}
		Entity ownerEntity = resolveOwnerEntity(entity);
		// The self check stops an entity that names itself as owner from recursing forever.
		if (ownerEntity != null && ownerEntity != entity) {
			ServerPlayerEntity player = resolveResponsiblePlayer(ownerEntity, world, depth + 1);
			if (player != null) {
				return player;
			}
		}
		UUID owner = resolveOwnerUuid(entity);
		return owner == null ? null : world.func_73046_m().func_184103_al().func_177451_a(owner);
	}

	@Nullable
	public static UUID resolveResponsiblePlayerId(@Nullable Entity entity, ServerWorld world) {
		return resolveResponsiblePlayerId(entity, world, 0);
	}

	@Nullable
	private static UUID resolveResponsiblePlayerId(@Nullable Entity entity, ServerWorld world, int depth) {
		if (entity == null || world == null || depth > 4) {
			return null;
		}
		if (entity instanceof ServerPlayerEntity) {
			return entity.func_110124_au();
		}
		Entity ownerEntity = resolveOwnerEntity(entity);
		if (ownerEntity != null && ownerEntity != entity) {
			UUID resolved = resolveResponsiblePlayerId(ownerEntity, world, depth + 1);
			if (resolved != null) {
				return resolved;
			}
		}
		UUID ownerId = resolveOwnerUuid(entity);
		// An entity that reports its own UUID as owner has no separate owner.
		if (ownerId == null || ownerId.equals(entity.func_110124_au())) {
			return null;
		}
		Entity loadedOwner = world.func_217461_a(ownerId);
		if (loadedOwner != null && loadedOwner != entity) {
			return resolveResponsiblePlayerId(loadedOwner, world, depth + 1);
		}
		return ownerId;
	}

	@Nullable
	public static LivingEntity resolveResponsibleLivingEntity(@Nullable Entity entity, ServerWorld world) {
		return resolveResponsibleLivingEntity(entity, world, 0);
	}

	@Nullable
	private static LivingEntity resolveResponsibleLivingEntity(@Nullable Entity entity, ServerWorld world, int depth) {
		if (entity == null || world == null || depth > 4) {
			return null;
		}
		if (entity instanceof LivingEntity) {
			return (LivingEntity) entity;
		}
		Entity ownerEntity = resolveOwnerEntity(entity);
		if (ownerEntity != null && ownerEntity != entity) {
			LivingEntity owner = resolveResponsibleLivingEntity(ownerEntity, world, depth + 1);
			if (owner != null) {
				return owner;
			}
		}
		UUID ownerId = resolveOwnerUuid(entity);
		if (ownerId == null) {
			return null;
		}
		Entity owner = world.func_217461_a(ownerId);
		return owner == entity ? null : resolveResponsibleLivingEntity(owner, world, depth + 1);
	}

	/**
	 * True when the entity, or an owner up to depth 4, is a shinobi NPC. Players and shadow clones
	 * end the walk with false, so their owners are never examined.
	 */
	private static boolean isPveCombatNpcSource(@Nullable Entity entity, ServerWorld world, int depth) {
		if (entity == null || world == null || depth > 4) {
			return false;
		}
		if (isPveCombatNpc(entity)) {
			return true;
		}
		if (entity instanceof ServerPlayerEntity || entity instanceof ShadowCloneEntity) {
			return false;
		}
		Entity ownerEntity = resolveOwnerEntity(entity);
		if (ownerEntity != null && ownerEntity != entity && isPveCombatNpcSource(ownerEntity, world, depth + 1)) {
			return true;
		}
		UUID owner = resolveOwnerUuid(entity);
		if (owner == null) {
			return false;
		}
		Entity ownerEntityByUuid = world.func_217461_a(owner);
		return ownerEntityByUuid != null && ownerEntityByUuid != entity && isPveCombatNpcSource(ownerEntityByUuid, world, depth + 1);
	}

	/**
	 * Shadow clones are excluded even when they are also of the NPC custom type.
	 */
	private static boolean isPveCombatNpc(Entity entity) {
		return entity instanceof ShinobiNpcEntity.CustomEntity && !(entity instanceof ShadowCloneEntity);
	}

	@Nullable
	private static UUID resolveOwnerUuid(Entity entity) {
		String[] methodNames = {"getOwnerUUID", "getOwnerUniqueId", "getOwnerId", "getShooterUUID", "getCasterUUID"};
		for (String methodName : methodNames) {
			UUID id = invokeUuidGetter(entity, methodName);
			if (id != null) {
				return id;
			}
		}
		return null;
	}

	@Nullable
	private static Entity resolveOwnerEntity(Entity entity) {
		String[] methodNames = {"getOwner", "getOwnerEntity", "getShooter", "func_234616_v_"};
		for (String methodName : methodNames) {
			Entity owner = invokeEntityGetter(entity, methodName);
			if (owner != null) {
				return owner;
			}
		}
		return null;
	}

	@Nullable
	private static Entity invokeEntityGetter(Entity entity, String methodName) {
		// getMethod finds public no-parameter methods, including inherited ones. A name the class
		// lacks is skipped, and a return value of another type counts as no owner.
		try {
			Method method = entity.getClass().getMethod(methodName, new Class<?>[0]);
			Object value = method.invoke(entity);
			return value instanceof Entity ? (Entity) value : null;
		} catch (NoSuchMethodException ignored) {
			return null;
		} catch (IllegalAccessException | InvocationTargetException error) {
			throw new IllegalStateException("Failed to resolve owner entity through " + methodName + " on " + entity.func_200600_R().getRegistryName() + ".", error);
		}
	}

	@Nullable
	private static UUID invokeUuidGetter(Entity entity, String methodName) {
		// Same reflection pattern as invokeEntityGetter, accepting only a UUID result.
		try {
			Method method = entity.getClass().getMethod(methodName, new Class<?>[0]);
			Object value = method.invoke(entity);
			return value instanceof UUID ? (UUID) value : null;
		} catch (NoSuchMethodException ignored) {
			return null;
		} catch (IllegalAccessException | InvocationTargetException error) {
			throw new IllegalStateException("Failed to resolve owner UUID through " + methodName + " on " + entity.func_200600_R().getRegistryName() + ".", error);
		}
	}
}
