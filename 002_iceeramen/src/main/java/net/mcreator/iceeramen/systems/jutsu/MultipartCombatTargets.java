/*
 * Maps combat queries between multipart bodies and their separate damage-part entities. Movement
 * roots (Susanoo pilots, sage summons, full tailed-beast bodies and raid entities) are kept out of
 * direct hits and scans. Their collidable parts stand in for them, and those parts resolve back to
 * a damage recipient for filtering and damage. For tailed-beast parts the recipient is the owning
 * player, and for the other parts it is the part's parent. Distance, aim and ray helpers measure a
 * root against the boxes of its collidable parts and anything else against its own position or
 * box. A thread-local lets filters tell when they are being checked on behalf of a part.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.mcreator.iceeramen.entity.SusanooBodyPartEntity;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.entity.PartEntity;

/** Bridges parent-owned combat logic and damage-part geometry. */
public final class MultipartCombatTargets {
	/**
	 * Holds the recipient currently being filtered for a part on this thread, or nothing when no
	 * part check is running.
	 */
	private static final ThreadLocal<Entity> ANATOMICAL_FILTER_RECIPIENT = new ThreadLocal<>();

	private MultipartCombatTargets() {
	}

	public static boolean isMovementRoot(Entity entity) {
		return entity instanceof SusanooPilotEntity || SageSummonMovement.isSummon(entity)
				|| entity instanceof FullTailedBeastBodyEntity || FullTailedBeastBodySystem.isFull(entity)
				|| entity instanceof TailedBeastRaidEntity;
	}

	public static boolean isDamagePart(Entity entity) {
		return entity instanceof SusanooBodyPartEntity || entity instanceof SummonPartEntity
				|| entity instanceof FullTailedBeastPartEntity;
	}

	/**
	 * Wraps a hit filter so that movement roots are never hit directly. A part counts only while
	 * it is collidable and its recipient passes the filter. A null filter accepts every collidable
	 * part and every non-root entity.
	 */
	public static Predicate<Entity> damageSurfaces(Predicate<Entity> filter) {
		return candidate -> {
			if (isMovementRoot(candidate))
				return false;
			if (isDamagePart(candidate)) {
				PartEntity<?> part = (PartEntity<?>) candidate;
				return part.func_70067_L()
						&& (filter == null || testAnatomicalRecipient(filter, damageRecipient(part)));
			}
			return filter == null || filter.test(candidate);
		};
	}

	/** Tells whether the entity is currently being tested by a filter on behalf of one of its damage parts. */
	public static boolean isAnatomicalFilterRecipient(Entity entity) {
		return entity != null && ANATOMICAL_FILTER_RECIPIENT.get() == entity;
	}

	private static boolean testAnatomicalRecipient(Predicate<Entity> filter, Entity recipient) {
		// A part with no recipient can never be hit.
		if (recipient == null)
			return false;
		Entity previous = ANATOMICAL_FILTER_RECIPIENT.get();
		ANATOMICAL_FILTER_RECIPIENT.set(recipient);
		try {
			return filter.test(recipient);
		} finally {
			// The previous value is restored in finally so nested part checks unwind properly and
			// a thrown filter leaves no stale recipient. The slot is removed when nothing was set
			// before.
			if (previous == null)
				ANATOMICAL_FILTER_RECIPIENT.remove();
			else
				ANATOMICAL_FILTER_RECIPIENT.set(previous);
		}
	}

	/** Preserves hit position while replacing a part result with its parent for ordinary parent logic. */
	public static EntityRayTraceResult resolveImpact(EntityRayTraceResult hit, Entity source) {
		// A null hit or a hit on anything other than a damage part is returned unchanged.
		if (hit == null || !isDamagePart(hit.func_216348_a()))
			return hit;
		PartEntity<?> part = (PartEntity<?>) hit.func_216348_a();
		if (part instanceof SusanooBodyPartEntity) {
			((SusanooBodyPartEntity) part).getParent()
					.recordBodyHit((SusanooBodyPartEntity) part, source);
		}
		// Both hit recorders run before the swap, so part-specific hit tracking sees the part
		// itself.
		FullTailedBeastBodySystem.recordImpact(part, source);
		Entity recipient = damageRecipient(part);
		// The new result keeps the part's hit location but names the recipient. It is null when
		// the part has no recipient, so callers must handle a null result.
		return recipient == null ? null : new EntityRayTraceResult(recipient, hit.func_216347_e());
	}

	/** Treats a multipart parent's union as one living recipient during broad combat scans. */
	public static List<LivingEntity> livingEntities(World world, AxisAlignedBB bounds,
			Predicate<? super LivingEntity> filter) {
		List<LivingEntity> result = new ArrayList<>(world.func_175647_a(LivingEntity.class, bounds, filter));
		// The vanilla query lists entities whose own boxes fall in range. includeParents then
		// drops movement roots and adds parents that are reached only through their parts.
		includeParents(world.getPartEntities(), bounds, LivingEntity.class::isInstance, filter, result);
		return result;
	}

	public static List<LivingEntity> indexedLivingEntities(World world, AxisAlignedBB bounds,
			Predicate<? super LivingEntity> filter) {
		// Same as livingEntities, but the base list comes from WideEntitySearch and not the
		// world's own lookup.
		List<LivingEntity> result = WideEntitySearch.within(world, LivingEntity.class, bounds, filter);
		includeParents(world.getPartEntities(), bounds, LivingEntity.class::isInstance, filter, result);
		return result;
	}

	/** Keeps the strongest-impact damage part per parent while leaving independent occupants unchanged. */
	public static List<Entity> explosionSurfaces(List<Entity> candidates, Vector3d origin, double diameter,
			ToDoubleFunction<Entity> exposure) {
		List<Entity> result = new ArrayList<>();
		// Identity map from recipient to its slot in result, so each recipient keeps the position
		// where it was first seen.
		Map<Entity, Integer> recipients = new IdentityHashMap<>();
		for (Entity candidate : candidates) {
			if (isMovementRoot(candidate))
				continue;
			boolean part = isDamagePart(candidate);
			if (part && !candidate.func_70067_L())
				continue;
			Entity recipient = part ? damageRecipient((PartEntity<?>) candidate) : candidate;
			if (recipient == null)
				continue;
			Integer index = recipients.get(recipient);
			if (index == null) {
				recipients.put(recipient, result.size());
				result.add(candidate);
			} else if (part && (!isDamagePart(result.get(index)) || explosionImpact(candidate, origin, diameter, exposure)
					> explosionImpact(result.get(index), origin, diameter, exposure))) {
				result.set(index, candidate);
			}
		}
		return result;
	}

	private static double explosionImpact(Entity surface, Vector3d origin, double diameter,
			ToDoubleFunction<Entity> exposure) {
		double distance = Math.sqrt(surface.func_195048_a(origin));
		// Impact falls off linearly to zero at the diameter. Anything farther scores -1, so any
		// part in range beats one out of range.
		return distance > diameter ? -1 : (1 - distance / diameter) * exposure.applyAsDouble(surface);
	}

	/** Returns the living damage recipient for a surface, or null if it has none. */
	public static LivingEntity livingTarget(Entity surface) {
		Entity target = isDamagePart(surface) ? damageRecipient((PartEntity<?>) surface) : surface;
		return target instanceof LivingEntity ? (LivingEntity) target : null;
	}

	public static List<AxisAlignedBB> bounds(Entity entity) {
		// Non-roots use their single box. A root uses only its collidable part boxes and can give
		// an empty list when it has no body or no parts.
		if (!isMovementRoot(entity))
			return Collections.singletonList(entity.func_174813_aQ());
		List<AxisAlignedBB> result = new ArrayList<>();
		Entity body = entity;
		// A full tailed beast is a player whose parts live on a separate body entity, so the parts
		// are read from that body.
		if (FullTailedBeastBodySystem.isFull(entity))
			body = FullTailedBeastBodySystem.body((PlayerEntity) entity);
		PartEntity<?>[] parts = body == null ? null : body.getParts();
		if (parts != null) {
			for (PartEntity<?> part : parts)
				if (part != null && part.func_70067_L())
					result.add(part.func_174813_aQ());
		}
		return result;
	}

	/** Tests every solid body surface of the entity. */
	public static boolean anyBounds(Entity entity, Predicate<AxisAlignedBB> test) {
		for (AxisAlignedBB bounds : bounds(entity)) {
			if (test.test(bounds))
				return true;
		}
		return false;
	}

	public static AxisAlignedBB nearestBounds(Entity entity, Vector3d point) {
		AxisAlignedBB nearest = null;
		double distance = Double.POSITIVE_INFINITY;
		for (AxisAlignedBB bounds : bounds(entity)) {
			double next = JutsuRadialCombat.distanceSquaredToBounds(point, bounds);
			if (next < distance) {
				distance = next;
				nearest = bounds;
			}
		}
		// With no surfaces, a zero-size box at the entity's position is returned, so callers never
		// get null.
		return nearest == null ? new AxisAlignedBB(entity.func_213303_ch(), entity.func_213303_ch()) : nearest;
	}

	public static double distanceSquared(Entity entity, Vector3d point) {
		double distance = Double.POSITIVE_INFINITY;
		for (AxisAlignedBB bounds : bounds(entity))
			distance = Math.min(distance, JutsuRadialCombat.distanceSquaredToBounds(point, bounds));
		// Positive infinity when the entity has no surfaces. A point inside a box gives 0.
		return distance;
	}

	public static double targetDistanceSquared(Entity entity, Vector3d point) {
		// Non-roots are measured from their feet position. Roots are measured from their nearest
		// part surface.
		return isMovementRoot(entity) ? distanceSquared(entity, point) : entity.func_213303_ch().func_72436_e(point);
	}

	public static double centerDistanceSquared(Entity entity, Vector3d point, double heightFraction) {
		return isMovementRoot(entity) ? distanceSquared(entity, point)
				: entity.func_213303_ch()
				.func_72441_c(0, entity.func_213302_cg() * heightFraction, 0).func_72436_e(point);
	}

	public static double horizontalDistanceSquared(Entity entity, Vector3d point) {
		if (!isMovementRoot(entity)) {
			double x = entity.func_226277_ct_() - point.field_72450_a;
			double z = entity.func_226281_cx_() - point.field_72449_c;
			return x * x + z * z;
		}
		double nearest = Double.POSITIVE_INFINITY;
		for (AxisAlignedBB bounds : bounds(entity)) {
			// Clamps the point to the box in X and Z only. For example, a box spanning x 0 to 4
			// with the point at x 6 gives -2, and so adds 4 to the squared distance.
			double x = Math.max(bounds.field_72340_a, Math.min(bounds.field_72336_d, point.field_72450_a))
					- point.field_72450_a;
			double z = Math.max(bounds.field_72339_c, Math.min(bounds.field_72334_f, point.field_72449_c))
					- point.field_72449_c;
			nearest = Math.min(nearest, x * x + z * z);
		}
		return nearest;
	}

	public static Vector3d aimPoint(Entity entity, Vector3d origin, double heightFraction) {
		if (!isMovementRoot(entity))
			return entity.func_213303_ch().func_72441_c(0, entity.func_213302_cg() * heightFraction, 0);
		// For a root, the aim goes to the centre of the part surface nearest the origin, raised by
		// heightFraction of that box's height.
		AxisAlignedBB bounds = nearestBounds(entity, origin);
		return new Vector3d(bounds.func_189972_c().field_72450_a,
				bounds.field_72338_b + bounds.func_216360_c() * heightFraction, bounds.func_189972_c().field_72449_c);
	}

	public static Vector3d surfacePoint(Entity entity, AxisAlignedBB surface, double heightFraction) {
		// The surface argument is used only for roots. Other entities are measured from their own
		// position and height.
		return isMovementRoot(entity)
				? new Vector3d(surface.func_189972_c().field_72450_a,
				surface.field_72338_b + surface.func_216360_c() * heightFraction, surface.func_189972_c().field_72449_c)
				: entity.func_213303_ch().func_72441_c(0, entity.func_213302_cg() * heightFraction, 0);
	}

	public static double surfaceWidth(Entity entity, AxisAlignedBB surface) {
		// A root part's width is the larger of its X and Z extents.
		return isMovementRoot(entity) ? Math.max(surface.func_216364_b(), surface.func_216362_d())
				: entity.func_213311_cf();
	}

	public static Vector3d rayHit(Entity entity, Vector3d start, Vector3d end) {
		return rayHit(entity, start, end, 0);
	}

	public static Vector3d rayHit(Entity entity, Vector3d start, Vector3d end, double padding) {
		Vector3d nearest = null;
		double distance = Double.POSITIVE_INFINITY;
		for (AxisAlignedBB bounds : bounds(entity)) {
			bounds = bounds.func_186662_g(padding);
			// A start inside a padded box counts as a hit at the start, which is always the
			// nearest possible hit. Otherwise the segment is clipped against the box.
			Vector3d hit = bounds.func_72318_a(start) ? start
					: bounds.func_216365_b(start, end).orElse(null);
			if (hit != null && start.func_72436_e(hit) < distance) {
				nearest = hit;
				distance = start.func_72436_e(hit);
			}
		}
		// Null when no box is hit, including when a root has no surfaces.
		return nearest;
	}

	public static double firstIntersectionFraction(Entity entity, Vector3d start, Vector3d end, double radius) {
		double nearest = Double.POSITIVE_INFINITY;
		// Positive infinity when there are no surfaces or none is crossed.
		for (AxisAlignedBB bounds : bounds(entity))
			nearest = Math.min(nearest, NamikazeKunaiSweepGeometry.firstIntersectionFraction(start, end, bounds, radius));
		return nearest;
	}

	public static <T extends Entity> void includeParents(Iterable<PartEntity<?>> parts, AxisAlignedBB bounds,
			Predicate<Entity> acceptsType, Predicate<? super T> filter, List<T> result) {
		// Movement roots are taken out of the base results first, so each root reaches the list
		// only as a parent of a part that overlaps the bounds.
		result.removeIf(MultipartCombatTargets::isMovementRoot);
		for (PartEntity<?> part : parts) {
			if (!isDamagePart(part) || !part.func_70067_L() || !part.func_174813_aQ().func_72326_a(bounds))
				continue;
			Entity parent = damageRecipient(part);
			// The contains check stops a parent with several overlapping parts from being added
			// twice. The acceptsType check guards the unchecked cast below.
			if (parent == null || !acceptsType.test(parent) || result.contains(parent))
				continue;
			@SuppressWarnings("unchecked")
			T target = (T) parent;
			if (filter == null || filter.test(target))
				result.add(target);
		}
	}

	private static Entity damageRecipient(PartEntity<?> part) {
		// A tailed-beast part is credited to the player who owns its body, and every other part to
		// its parent. Either can be null.
		return part instanceof FullTailedBeastPartEntity
				? ((FullTailedBeastPartEntity) part).getParent().getOwnerPlayer()
				: part.getParent();
	}
}
