/*
 * Decides which entities jutsu collision should pass through. Entities marked
 * `JutsuCollisionTransparent` are always ignored. Source-aware checks also skip a Chibaku interior
 * exit, Susanoo pilot ownership and tailed-beast ownership. Direct-target checks add dungeon
 * isolation and Kamui pass-through. The predicate wrappers test these rules before the caller's
 * filter.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Predicate;

import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.minecraft.entity.Entity;

/**
 * Shared predicates for jutsu collision checks.
 */
public final class JutsuCollisionRules {
	private JutsuCollisionRules() {
	}

	public static boolean shouldIgnoreForJutsuCollision(Entity entity) {
		return entity instanceof JutsuCollisionTransparent;
	}

	public static boolean shouldIgnoreForJutsuCollision(Entity source, Entity target) {
		// Any one of the four rules is enough to ignore the target.
		return shouldIgnoreForJutsuCollision(target)
				|| target instanceof ChibakuEntity && ((ChibakuEntity) target).isOutgoingFromInterior(source)
				|| SusanooPilotCombatOwnership.isOwnedPilotInteraction(source, target)
				|| FullTailedBeastBodySystem.isOwnedInteraction(source, target);
	}

	public static boolean shouldSkipDirectTarget(Entity source, Entity target) {
		// Entities that dungeon isolation keeps apart are always skipped, before any other rule.
		if (!DungeonIsolation.canInteract(source, target))
			return true;
		return shouldIgnoreForJutsuCollision(source, target)
				|| KamuiPhasing.isDirectPassThrough(target);
	}

	public static boolean shouldSkipDirectTarget(Entity target) {
		// Without a source, only transparency and Kamui pass-through apply; ownership and dungeon
		// checks are not made.
		return shouldIgnoreForJutsuCollision(target) || KamuiPhasing.isDirectPassThrough(target);
	}

	public static boolean isPassThroughSpikeEntity(Entity entity) {
		return shouldIgnoreForJutsuCollision(entity);
	}

	public static Predicate<Entity> excludingTransparent(Predicate<Entity> delegate) {
		// A null delegate fails when the predicate is built, not when it is tested.
		if (delegate == null)
			throw new IllegalArgumentException("Jutsu collision predicate cannot be null.");
		// The delegate runs only for entities that are not ignored.
		return entity -> !shouldIgnoreForJutsuCollision(entity) && delegate.test(entity);
	}

	public static Predicate<Entity> excludingForSource(Entity source, Predicate<Entity> delegate) {
		if (delegate == null)
			throw new IllegalArgumentException("Jutsu collision predicate cannot be null.");
		return entity -> !shouldIgnoreForJutsuCollision(source, entity) && delegate.test(entity);
	}
}
