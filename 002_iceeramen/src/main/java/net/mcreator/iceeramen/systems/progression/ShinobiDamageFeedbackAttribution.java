package net.mcreator.iceeramen.systems.progression;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Shared damage-source resolution for feedback systems.
 *
 * <p>The attribution helpers can walk through pets, projectiles and projected
 * rendering entities to recover the responsible player.</p>
 *
 * <p>A caller can install an explicit responsible entity for one exact
 * source/target pair, so feedback still reaches the original player even if
 * the vanilla {@link DamageSource} is a generic {@code mob} or {@code player}
 * source. A nested context replaces the outer one only for its own scope, and
 * the previous context is restored when the caller's invocation ends.
 */
public final class ShinobiDamageFeedbackAttribution {
	/** Maximum number of ownership hops followed when resolving an owner. */
	private static final int OWNER_RESOLUTION_DEPTH = 6;
	/**
	 * Looked up by reflection as public no-arg methods. The order matters because the first getter
	 * that returns non-null wins.
	 */
	private static final String[] ENTITY_OWNER_GETTERS = {
			"getOwner", "getOwnerEntity", "getOwnerPlayer", "getOwnerLiving",
			"getShooter", "func_234616_v_", "getRenderOwner", "getCaster"};
	/**
	 * getOwnerId also appears in the int list. The return-type check in discover decides which
	 * list each found method actually joins.
	 */
	private static final String[] UUID_OWNER_GETTERS = {
			"getOwnerUUID", "getOwnerUniqueId", "getOwnerId", "getShooterUUID", "getCasterUUID"};
	private static final String[] INT_OWNER_GETTERS = {
			"getOwnerEntityId", "getOwnerId", "getShooterEntityId", "getCasterEntityId"};
	/**
	 * Discovery runs once per concrete class and is then cached. A class with none of the getters
	 * gets empty accessors and is walked only if it is a ProjectileEntity.
	 */
	private static final ClassValue<OwnerAccessors> OWNER_ACCESSORS = new ClassValue<OwnerAccessors>() {
		@Override
		protected OwnerAccessors computeValue(Class<?> type) {
			return OwnerAccessors.discover(type);
		}
	};
	/**
	 * When target and damageSource are null, the context is unbound. getCurrentResponsibleSource
	 * still exposes it, but it never matches a dispatch.
	 */
	private final static class AttributionContext {
		private final Entity responsibleSource;
		private final Entity target;
		private final DamageSource damageSource;
		private AttributionContext(@Nullable Entity responsibleSource, @Nullable Entity target,
				@Nullable DamageSource damageSource) {
			this.responsibleSource = responsibleSource;
			this.target = target;
			this.damageSource = damageSource;
		}
		private static AttributionContext unbound(@Nullable Entity responsibleSource) {
			return new AttributionContext(responsibleSource, null, null);
		}
		/**
		 * Compares by reference, so an equal but distinct DamageSource or target does not match.
		 */
		private boolean matches(@Nullable DamageSource candidateSource, @Nullable Entity candidateTarget) {
			return this.damageSource != null && this.target != null
					&& this.damageSource == candidateSource && this.target == candidateTarget;
		}
	}
	/**
	 * A context is visible only on the thread that installed it.
	 */
	private static final ThreadLocal<AttributionContext> RESPONSIBLE_CONTEXT =
			new ThreadLocal<AttributionContext>();
	private ShinobiDamageFeedbackAttribution() {
	}
	/**
	 * Deals damage to the target while the given source is bound as the
	 * responsible entity for this exact source/target pair. The previous
	 * context is restored in the finally block.
	 */
	public static boolean attack(Entity source, Entity target, DamageSource damageSource, float amount) {
		// A null target or source returns false without installing any context.
		if (target == null || damageSource == null) {
			return false;
		}
		// Anything reached on this thread during func_70097_a sees this pair. The outer context
		// comes back afterwards, even if the call throws.
		return withContext(new AttributionContext(source, target, damageSource),
				() -> target.func_70097_a(damageSource, amount));
	}
	/**
	 * Runs the task with the given source installed as an unbound responsible
	 * entity. It is visible through {@link #getCurrentResponsibleSource()} but
	 * never matches a specific source/target dispatch.
	 */
	public static void withSource(Entity source, Runnable runnable) {
		if (runnable == null) {
			return;
		}
		// An unbound context is ignored by the DamageSource-based resolvers.
		withContext(AttributionContext.unbound(source), runnable);
	}
	/**
	 * Supplier variant of {@link #withSource(Entity, Runnable)}; returns the
	 * supplier's result, or {@code null} when no supplier is given.
	 */
	public static <T> T withSource(Entity source, Supplier<T> supplier) {
		if (supplier == null) {
			return null;
		}
		return withContext(AttributionContext.unbound(source), supplier);
	}
	/**
	 * Resolves the player behind the entity installed by the current context,
	 * without consulting any {@link DamageSource}.
	 */
	public static ServerPlayerEntity getCurrentResponsiblePlayer(World world) {
		return resolveResponsiblePlayer(getCurrentResponsibleSource(), world);
	}
	/**
	 * Returns the raw entity, if any, installed by the current context.
	 * No owner traversal or player resolution is performed here.
	 */
	public static Entity getCurrentResponsibleSource() {
		AttributionContext context = RESPONSIBLE_CONTEXT.get();
		return context == null ? null : context.responsibleSource;
	}
	/**
	 * Tests whether the true source, the immediate source, the matching
	 * context source, or any of their owners satisfies the classifier.
	 * No context is installed.
	 */
	public static boolean isDamageAttributedTo(@Nullable DamageSource source, @Nullable Entity target,
			@Nullable ServerWorld world, Predicate<Entity> classifier) {
		if (source == null || world == null || classifier == null) {
			return false;
		}
		Entity trueSource = source.func_76346_g();
		Entity immediateSource = source.func_76364_f();
		Entity contextSource = matchingResponsibleSource(source, target);
		// The first pass tests only the candidates themselves. The identity checks keep the same
		// entity from being tested twice.
		if (trueSource != null && classifier.test(trueSource)
				|| (immediateSource != trueSource && immediateSource != null && classifier.test(immediateSource))
				|| (contextSource != trueSource && contextSource != immediateSource
				&& contextSource != null && classifier.test(contextSource))) {
			return true;
		}
		// If no candidate can carry an owner, the map allocation and the owner walk are skipped.
		if (!hasPotentialPlayerOwner(trueSource)
				&& (immediateSource == trueSource || !hasPotentialPlayerOwner(immediateSource))
				&& (contextSource == trueSource || contextSource == immediateSource
				|| !hasPotentialPlayerOwner(contextSource))) {
			return false;
		}
		// One map is shared by all three walks, so an owner that already failed from one candidate
		// is not walked again at the same or a greater depth.
		Map<UUID, Integer> visitedDepth = new HashMap<UUID, Integer>();
		if (matchesResponsibleEntity(trueSource, world, classifier, 0, visitedDepth)) {
			return true;
		}
		if (immediateSource != trueSource && matchesResponsibleEntity(immediateSource, world, classifier, 0, visitedDepth)) {
			return true;
		}
		return contextSource != trueSource && contextSource != immediateSource
				&& matchesResponsibleEntity(contextSource, world, classifier, 0, visitedDepth);
	}
	/**
	 * Returns the installed context's identity hash only when it is bound to
	 * this exact source/target pair, otherwise zero.
	 */
	public static int getCurrentDamageContextIdentity(@Nullable DamageSource source, @Nullable Entity target) {
		AttributionContext context = RESPONSIBLE_CONTEXT.get();
		// Returns zero for no context, an unbound context, or a different pair.
		return context != null && context.matches(source, target) ? System.identityHashCode(context) : 0;
	}
	/**
	 * Resolves the live responsible player without crossing dimensions. The
	 * event dimension is authoritative: intermediate pets and projectiles are
	 * traversed, and a player in another world cannot be selected.
	 */
	@Nullable
	public static ServerPlayerEntity resolveResponsiblePlayer(@Nullable DamageSource source,
			@Nullable ServerWorld world) {
		return resolveResponsiblePlayer(source, null, world);
	}
	/**
	 * Resolves the real attacker from the source's true and immediate
	 * entities, falling back to the context source only when the context
	 * belongs to this exact source/target pair.
	 */
	@Nullable
	public static ServerPlayerEntity resolveResponsiblePlayer(@Nullable DamageSource source,
			@Nullable Entity target, @Nullable ServerWorld world) {
		if (source == null || world == null) {
			return null;
		}
		Entity trueSource = source.func_76346_g();
		Entity immediateSource = source.func_76364_f();
		Entity contextSource = matchingResponsibleSource(source, target);
		
		// Order of precedence: trueSource, then its owners, then immediateSource and its owners,
		// then the context source. The first live player found wins.
		ServerPlayerEntity player = directPlayer(trueSource, world);
		if (player != null) {
			return player;
		}
		// The map is created lazily and shared across the walks below.
		Map<UUID, Integer> visitedDepth = null;
		if (hasPotentialPlayerOwner(trueSource)) {
			visitedDepth = new HashMap<UUID, Integer>();
			player = resolvePlayerOwner(trueSource, world, 0, visitedDepth);
			if (player != null) {
				return player;
			}
		}
		if (immediateSource != trueSource) {
			player = directPlayer(immediateSource, world);
			if (player != null) {
				return player;
			}
			if (hasPotentialPlayerOwner(immediateSource)) {
				if (visitedDepth == null) {
					visitedDepth = new HashMap<UUID, Integer>();
				}
				player = resolvePlayerOwner(immediateSource, world, 0, visitedDepth);
				if (player != null) {
					return player;
				}
			}
		}
		// A context source equal to either source has already been tried. This also covers the
		// case where all are null.
		if (contextSource == trueSource || contextSource == immediateSource) {
			return null;
		}
		player = directPlayer(contextSource, world);
		if (player != null) {
			return player;
		}
		if (!hasPotentialPlayerOwner(contextSource)) {
			return null;
		}
		if (visitedDepth == null) {
			visitedDepth = new HashMap<UUID, Integer>();
		}
		return resolvePlayerOwner(contextSource, world, 0, visitedDepth);
	}
	/** Returns the context's responsible source when the context is bound to this source/target pair. */
	@Nullable
	static Entity matchingResponsibleSource(@Nullable DamageSource source, @Nullable Entity target) {
		AttributionContext context = RESPONSIBLE_CONTEXT.get();
		return context != null && context.matches(source, target) ? context.responsibleSource : null;
	}
	/** Binds authored source, target, and official source object in one scope. */
	public static void withDamageContext(@Nullable Entity responsibleSource,
			@Nullable Entity target, @Nullable DamageSource damageSource, Runnable runnable) {
		if (runnable == null) {
			return;
		}
		// A null target or damageSource gives a context that never matches, so it acts like
		// withSource.
		withContext(new AttributionContext(responsibleSource, target, damageSource), runnable);
	}
	@Nullable
	public static ServerPlayerEntity resolveResponsiblePlayer(@Nullable Entity source, @Nullable World world) {
		ServerPlayerEntity direct = directPlayer(source, world);
		if (direct != null) {
			return direct;
		}
		// The direct check works for any world. Owner traversal needs a ServerWorld.
		if (!(world instanceof ServerWorld)) {
			return null;
		}
		if (!hasPotentialPlayerOwner(source)) {
			return null;
		}
		return resolvePlayerOwner(source, (ServerWorld) world, 0, new HashMap<UUID, Integer>());
	}
	private static ServerPlayerEntity directPlayer(@Nullable Entity entity, @Nullable World world) {
		// A player counts only when its field_70170_p is this exact world object. A player in
		// another world yields null.
		return entity instanceof ServerPlayerEntity && entity.field_70170_p == world
				? (ServerPlayerEntity) entity : null;
	}
	/**
	 * Only projectiles and entities exposing one of the known owner getters
	 * can carry an owner; other entities are not traversed.
	 */
	static boolean hasPotentialPlayerOwner(@Nullable Entity entity) {
		// Projectiles qualify even without a reflected getter because they are read through
		// func_234616_v_.
		return entity instanceof ProjectileEntity
				|| (entity != null && !OWNER_ACCESSORS.get(entity.getClass()).isEmpty());
	}
	@Nullable
	private static ServerPlayerEntity resolvePlayerOwner(@Nullable Entity entity, ServerWorld world,
			int depth, Map<UUID, Integer> visitedDepth) {
		// Depths 0 to 6 are examined, so a chain is followed for at most 6 ownership hops.
		if (entity == null || depth > OWNER_RESOLUTION_DEPTH) {
			return null;
		}
		ServerPlayerEntity direct = directPlayer(entity, world);
		if (direct != null) {
			return direct;
		}
		if (!hasPotentialPlayerOwner(entity)) {
			return null;
		}
		UUID entityId = entity.func_110124_au();
		// An entity is skipped if it was already visited at the same or a shallower depth.
		// Reaching it at a shallower depth is allowed because it then has more hop budget. This
		// also breaks ownership cycles.
		Integer shallowestVisit = visitedDepth.get(entityId);
		if (shallowestVisit != null && shallowestVisit.intValue() <= depth) {
			return null;
		}
		visitedDepth.put(entityId, depth);
		OwnerAccessors accessors = OWNER_ACCESSORS.get(entity.getClass());
		Entity owner = resolveImmediateOwner(entity, accessors);
		ServerPlayerEntity player = resolvePlayerOwner(owner, world, depth + 1, visitedDepth);
		if (player != null) {
			return player;
		}
		UUID ownerId = accessors.uuidOwner(entity);
		if (ownerId != null) {
			// A player found by ownerId must still be in this world. Otherwise the UUID is retried
			// as an entity of this world.
			ServerPlayerEntity profilePlayer = world.func_73046_m().func_184103_al().func_177451_a(ownerId);
			if (profilePlayer != null && profilePlayer.field_70170_p == world) {
				return profilePlayer;
			}
			player = resolvePlayerOwner(world.func_217461_a(ownerId), world, depth + 1, visitedDepth);
			if (player != null) {
				return player;
			}
		}
		Integer ownerEntityId = accessors.intOwner(entity);
		// A numeric id is used only together with a UUID, and only if the entity under that id
		// carries the same UUID.
		if (ownerId == null || ownerEntityId == null) {
			return null;
		}
		Entity idOwner = world.func_73045_a(ownerEntityId.intValue());
		return idOwner != null && ownerId.equals(idOwner.func_110124_au())
				? resolvePlayerOwner(idOwner, world, depth + 1, visitedDepth) : null;
	}
	/**
	 * Unlike resolvePlayerOwner, the classifier runs before the ownership check, so any entity can
	 * match itself. Self-owners are skipped.
	 */
	private static boolean matchesResponsibleEntity(@Nullable Entity entity, ServerWorld world,
			Predicate<Entity> classifier, int depth, Map<UUID, Integer> visitedDepth) {
		if (entity == null || depth > OWNER_RESOLUTION_DEPTH) {
			return false;
		}
		if (classifier.test(entity)) {
			return true;
		}
		if (!hasPotentialPlayerOwner(entity)) {
			return false;
		}
		UUID entityId = entity.func_110124_au();
		Integer shallowestVisit = visitedDepth.get(entityId);
		if (shallowestVisit != null && shallowestVisit.intValue() <= depth) {
			return false;
		}
		visitedDepth.put(entityId, depth);
		OwnerAccessors accessors = OWNER_ACCESSORS.get(entity.getClass());
		Entity owner = resolveImmediateOwner(entity, accessors);
		if (owner != entity && matchesResponsibleEntity(owner, world, classifier, depth + 1, visitedDepth)) {
			return true;
		}
		UUID ownerId = accessors.uuidOwner(entity);
		// Looked up only as an entity of this world, with no player-list lookup.
		Entity uuidOwner = ownerId == null ? null : world.func_217461_a(ownerId);
		if (uuidOwner != entity && matchesResponsibleEntity(uuidOwner, world, classifier, depth + 1, visitedDepth)) {
			return true;
		}
		Integer ownerEntityId = accessors.intOwner(entity);
		if (ownerEntityId == null) {
			return false;
		}
		Entity idOwner = world.func_73045_a(ownerEntityId.intValue());
		// Here a numeric id is accepted without a UUID. When a UUID exists, it must agree.
		return idOwner != entity && (ownerId == null || (idOwner != null && ownerId.equals(idOwner.func_110124_au())))
				&& matchesResponsibleEntity(idOwner, world, classifier, depth + 1, visitedDepth);
	}
	@Nullable
	static Entity resolveImmediateOwner(@Nullable Entity entity) {
		if (entity == null) {
			return null;
		}
		return resolveImmediateOwner(entity, OWNER_ACCESSORS.get(entity.getClass()));
	}
	@Nullable
	private static Entity resolveImmediateOwner(Entity entity, OwnerAccessors accessors) {
		// The projectile owner takes precedence over the reflected getters.
		Entity owner = entity instanceof ProjectileEntity
				? ((ProjectileEntity) entity).func_234616_v_() : null;
		if (owner != null) {
			return owner;
		}
		return accessors.entityOwner(entity);
	}
	/** Precomputed reflection accessors for one concrete entity class. */
	private final static class OwnerAccessors {
		private final Method[] entityGetters;
		private final Method[] uuidGetters;
		private final Method[] intGetters;
		private OwnerAccessors(Method[] entityGetters, Method[] uuidGetters, Method[] intGetters) {
			this.entityGetters = entityGetters;
			this.uuidGetters = uuidGetters;
			this.intGetters = intGetters;
		}
		private static OwnerAccessors discover(Class<?> type) {
			return new OwnerAccessors(
					discover(type, ENTITY_OWNER_GETTERS, Entity.class),
					discover(type, UUID_OWNER_GETTERS, UUID.class),
					discover(type, INT_OWNER_GETTERS, Integer.TYPE));
		}
		private static Method[] discover(Class<?> type, String[] names, Class<?> expectedType) {
			List<Method> matches = new ArrayList<Method>();
			for (String name : names) {
				try {
					// getMethod finds public methods only, including inherited ones. Missing names
					// are skipped silently.
					Method method = type.getMethod(name);
					Class<?> returnType = method.getReturnType();
					// Int getters may return int or Integer. Other getters need a return type
					// assignable to the expected type.
					boolean compatible = Integer.TYPE == expectedType
							? (returnType == Integer.TYPE || returnType == Integer.class)
							: expectedType.isAssignableFrom(returnType);
					if (compatible) {
						matches.add(method);
					}
				} catch (NoSuchMethodException | SecurityException ignored) {
				}
			}
			return matches.toArray(new Method[matches.size()]);
		}
		private boolean isEmpty() {
			return entityGetters.length == 0 && uuidGetters.length == 0 && intGetters.length == 0;
		}
		@Nullable
		private Entity entityOwner(Entity entity) {
			Object value = invokeFirst(entity, entityGetters);
			return value instanceof Entity ? (Entity) value : null;
		}
		@Nullable
		private UUID uuidOwner(Entity entity) {
			Object value = invokeFirst(entity, uuidGetters);
			return value instanceof UUID ? (UUID) value : null;
		}
		@Nullable
		private Integer intOwner(Entity entity) {
			Object value = invokeFirst(entity, intGetters);
			// A negative id counts as no owner.
			return value instanceof Integer && ((Integer) value).intValue() >= 0
					? (Integer) value : null;
		}
		@Nullable
		private static Object invokeFirst(Entity entity, Method[] methods) {
			// The first non-null result wins. A getter that throws is skipped, and the next one is
			// tried.
			for (Method method : methods) {
				try {
					Object value = method.invoke(entity);
					if (value != null) {
						return value;
					}
				} catch (IllegalAccessException | InvocationTargetException ignored) {
				}
			}
			return null;
		}
	}
	private static void withContext(AttributionContext context, Runnable runnable) {
		// Saves the outer context so nested scopes unwind correctly.
		AttributionContext previous = RESPONSIBLE_CONTEXT.get();
		RESPONSIBLE_CONTEXT.set(context);
		try {
			runnable.run();
		} finally {
			restore(previous);
		}
	}
	private static <T> T withContext(AttributionContext context, Supplier<T> supplier) {
		AttributionContext previous = RESPONSIBLE_CONTEXT.get();
		RESPONSIBLE_CONTEXT.set(context);
		try {
			return supplier.get();
		} finally {
			restore(previous);
		}
	}
	private static void restore(AttributionContext previous) {
		if (previous == null) {
			// Removing rather than setting null leaves no entry behind on the thread.
			RESPONSIBLE_CONTEXT.remove();
		} else {
			RESPONSIBLE_CONTEXT.set(previous);
		}
	}
}
