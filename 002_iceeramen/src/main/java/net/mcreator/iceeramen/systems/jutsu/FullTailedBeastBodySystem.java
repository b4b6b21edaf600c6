/*
 * Keeps one full tailed beast body entity per player in the right state and decides whether hits
 * on a full-body player count. On the server, `tick` builds, rebuilds, clears or dismisses the
 * body each call, keyed by owner UUID in `ACTIVE`. Join and leave events keep `TRACKED` in step on
 * both sides, and `body` reads from those two stores. Combat handlers let a hit through only if it
 * has a contact: a thread-local `Contact` set by `withPartContact`, a collider contact stamped on
 * the current game tick, or a reach, mob-envelope or projectile-sweep check with a clear block
 * line of sight.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.Pose;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.EntityLeaveWorldEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Tracks full tailed beast bodies per player and validates combat contacts against their parts. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class FullTailedBeastBodySystem {
	/**
	 * Server-only map from owner UUID to that owner's current body, read by `body` and `tick`.
	 */
	private static final Map<UUID, FullTailedBeastBodyEntity> ACTIVE = new HashMap<>();
	/**
	 * Identity set of every body that joined a world, on either side. It is synchronized, so
	 * iteration must hold its lock, as `body` does.
	 */
	private static final Set<FullTailedBeastBodyEntity> TRACKED = Collections
			.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
	/**
	 * Weakly keyed by target; each inner map holds sources that touched a collidable part, stamped
	 * with the game tick of the touch.
	 */
	private static final Map<LivingEntity, Map<Entity, Long>> COLLIDER_CONTACTS = new WeakHashMap<>();
	private static final ThreadLocal<Contact> CONTACT = new ThreadLocal<>();
	/**
	 * Cached reflective handle, resolved on the first client-side call to `ownsMode`.
	 */
	private static Method clientOwnsMode;

	private FullTailedBeastBodySystem() {
	}

	/**
	 * Runs every call for the player: tears down or dismisses the body when the mode no longer
	 * fits, otherwise ensures a matching body exists and pushes the latest visual details into it.
	 */
	public static void tick(ServerPlayerEntity player) {
		TailedBeastModeSystem.ActiveState mode = TailedBeastModeSystem.getActiveState(player);
		// Any stage other than 4 removes the body at once through `clear`. No mode, or a beast the
		// rig does not support, goes through the softer `dismiss` below.
		if (mode != null && mode.getStage() != 4) {
			clear(player);
			return;
		}
		if (mode == null || mode.getStage() != 4 || !FullTailedBeastRig.supports(mode.getBeastId())) {
			dismiss(player);
			return;
		}
		FullTailedBeastBodyEntity body = ACTIVE.get(player.func_110124_au());
		// A cached body is rebuilt if it is dead, in another world, or was made for a different
		// activation tick, visual seed or beast id.
		if (body != null && (body.field_70128_L || body.field_70170_p != player.field_70170_p
				|| body.getActivationTick() != mode.getActivationGameTick()
				|| body.getVisualSeed() != mode.getVisualSeed() || !body.getBeastId().equals(mode.getBeastId()))) {
			clear(player);
			body = null;
		}
		if (body == null) {
			body = new FullTailedBeastBodyEntity(FullTailedBeastBodyEntity.TYPE, player.field_70170_p);
			body.initialize(player, mode);
			// If the spawn call returns false, the new body is dropped from `TRACKED` and removed,
			// and it is never placed in `ACTIVE`.
			if (!((ServerWorld) player.field_70170_p).func_217376_c(body)) {
				TRACKED.remove(body);
				body.func_70106_y();
				return;
			}
			ACTIVE.put(player.func_110124_au(), body);
			player.func_213323_x_();
		}
		body.updateAuthoritative(TailedBeastModeSystem.visualDetails(player));
	}

	/**
	 * Hard teardown: removes the mapped body, forgets the player's collider contacts and removes
	 * any other live server-side body with the same owner UUID.
	 */
	public static void clear(ServerPlayerEntity player) {
		if (player == null)
			return;
		FullTailedBeastBodyEntity body = ACTIVE.remove(player.func_110124_au());
		if (body != null && !body.field_70128_L)
			body.func_70106_y();
		COLLIDER_CONTACTS.remove(player);
		// Iterates over a copy, so `TRACKED` can change during the loop. This also catches bodies
		// that are no longer in `ACTIVE`.
		for (FullTailedBeastBodyEntity candidate : new ArrayList<>(TRACKED)) {
			if (!candidate.field_70170_p.field_72995_K && player.func_110124_au().equals(candidate.getOwnerUUID())
					&& !candidate.field_70128_L)
				candidate.func_70106_y();
		}
	}

	/**
	 * Unlike `clear`, this lets the body run its own `dismiss` and leaves `TRACKED` and collider
	 * contacts untouched.
	 */
	public static void dismiss(ServerPlayerEntity player) {
		if (player == null)
			return;
		FullTailedBeastBodyEntity body = ACTIVE.remove(player.func_110124_au());
		if (body != null && !body.field_70128_L)
			body.dismiss();
	}

	/**
	 * Returns the player's body only if it is in the player's world and `interactive()`. The
	 * server looks it up by UUID; the client scans `TRACKED` under its lock.
	 */
	public static FullTailedBeastBodyEntity body(PlayerEntity player) {
		if (player == null || player.field_70170_p == null)
			return null;
		if (!player.field_70170_p.field_72995_K) {
			FullTailedBeastBodyEntity body = ACTIVE.get(player.func_110124_au());
			return body != null && body.field_70170_p == player.field_70170_p && body.interactive() ? body : null;
		}
		synchronized (TRACKED) {
			for (FullTailedBeastBodyEntity candidate : TRACKED) {
				if (candidate.field_70170_p == player.field_70170_p && candidate.interactive()
						&& player.func_110124_au().equals(candidate.getOwnerUUID()))
					return candidate;
			}
		}
		return null;
	}

	public static boolean isFull(Entity entity) {
		return entity instanceof PlayerEntity && body((PlayerEntity) entity) != null;
	}

	/** Side-separated mode authority: the server never owns it; the client asks its render state. */
	public static boolean ownsMode(PlayerEntity player) {
		if (player == null || player.field_70170_p == null || !player.func_70089_S())
			return false;
		if (!player.field_70170_p.field_72995_K) {
			TailedBeastModeSystem.getActiveState(player);
			return false;
		}
		try {
			// A failed lookup throws `IllegalStateException`; there is no fallback value.
			if (clientOwnsMode == null)
				clientOwnsMode = Class.forName("net.mcreator.iceeramen.client.render.mode.TailedBeastFormClientState")
						.getMethod("ownsFull", Entity.class);
			return Boolean.TRUE.equals(clientOwnsMode.invoke(null, player));
		} catch (ReflectiveOperationException error) {
			throw new IllegalStateException("Cannot resolve full beast navigation authority", error);
		}
	}

	/**
	 * Runs at lowest priority, so its size and eye height override those set by earlier handlers,
	 * but only for players that `ownsMode` accepts.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void navigationSize(EntityEvent.Size event) {
		if (!(event.getEntity() instanceof PlayerEntity) || !ownsMode((PlayerEntity) event.getEntity()))
			return;
		event.setNewSize(SusanooNavigationBounds.size(event.getPose()));
		event.setNewEyeHeight(event.getPose() == Pose.CROUCHING ? 1.27F : 1.62F);
	}

	public static float bodyYaw(net.minecraft.entity.LivingEntity player) {
		FullTailedBeastBodyEntity body = player instanceof PlayerEntity ? body((PlayerEntity) player) : null;
		// With no body, the player's own `field_70177_z` is used.
		return body == null ? player.field_70177_z : body.bodyYaw(1.0F);
	}

	public static AnimalPose.Sample pose(PlayerEntity player, float partial) {
		FullTailedBeastBodyEntity body = body(player);
		return body == null ? null : body.sample(partial);
	}

	public static Vector3d worldPoint(PlayerEntity player, Vector3d local) {
		FullTailedBeastBodyEntity body = body(player);
		if (body == null)
			return player.func_213303_ch();
		// `local` is in unscaled body units and is scaled by the profile here; for example, scale
		// 3 turns (0,1,2) into (0,3,6) before the world transform.
		return scaledWorldPoint(body, local.func_186678_a(body.profile().scale()));
	}

	public static Vector3d scaledWorldPoint(FullTailedBeastBodyEntity body, Vector3d local) {
		// Transforms a zero-size box at the point and takes its centre, so `local` must already be
		// scaled.
		return AnimalModelGeometry.toWorld(new AxisAlignedBB(local, local), body.func_213303_ch(), 1.0F,
				body.bodyYaw(1.0F), 0.0F, 0.0F).func_189972_c();
	}

	/**
	 * Parts resolve to their parent's owner player and bodies to their owner; any other living
	 * entity maps to itself, and anything else gives null.
	 */
	public static LivingEntity recipient(Entity surface) {
		if (surface instanceof FullTailedBeastPartEntity)
			return ((FullTailedBeastPartEntity) surface).getParent().getOwnerPlayer();
		if (surface instanceof FullTailedBeastBodyEntity)
			return ((FullTailedBeastBodyEntity) surface).getOwnerPlayer();
		return surface instanceof LivingEntity ? (LivingEntity) surface : null;
	}

	/**
	 * True only when the candidate is a part or body and the source resolves to the same UUID and
	 * world as its owner. Attribution tries the damage-feedback player first, then Susanoo pilot
	 * ownership.
	 */
	public static boolean isOwnedInteraction(Entity source, Entity candidate) {
		LivingEntity owner = recipient(candidate);
		if ((!(candidate instanceof FullTailedBeastPartEntity) && !(candidate instanceof FullTailedBeastBodyEntity))
				|| owner == null || source == null)
			return false;
		Entity responsible = ShinobiDamageFeedbackAttribution.resolveResponsiblePlayer(source, source.field_70170_p);
		if (responsible == null)
			responsible = SusanooPilotCombatOwnership.resolveResponsibleEntity(source);
		return responsible != null && responsible.field_70170_p == owner.field_70170_p
				&& responsible.func_110124_au().equals(owner.func_110124_au());
	}

	/**
	 * Route 0 is the default part route.
	 */
	public static <T> T withContact(LivingEntity target, Entity source, Supplier<T> hit) {
		return withPartContact(target, source, 0, hit);
	}

	/** Runs the hit with a thread-local contact for the given target, source and part route. */
	static <T> T withPartContact(LivingEntity target, Entity source, int route, Supplier<T> hit) {
		// Saves the outer contact and restores it in `finally`, so nested calls and exceptions
		// leave the caller's contact intact.
		Contact previous = CONTACT.get();
		CONTACT.set(new Contact(target, source, route));
		try {
			return hit.get();
		} finally {
			if (previous == null)
				CONTACT.remove();
			else
				CONTACT.set(previous);
		}
	}

	public static void withContact(LivingEntity target, Entity source, Runnable hit) {
		withContact(target, source, () -> {
			hit.run();
			return null;
		});
	}

	/**
	 * A thread-local contact matches when its target is this target and its source is null (any
	 * source) or this source. Otherwise, on the server only, a collider contact counts only if it
	 * was stamped on the current game tick.
	 */
	private static boolean hasContact(LivingEntity target, Entity source) {
		Contact contact = CONTACT.get();
		if (contact != null && contact.target == target && (contact.source == null || source == contact.source))
			return true;
		if (target.field_70170_p.field_72995_K || source == null)
			return false;
		Map<Entity, Long> contacts = COLLIDER_CONTACTS.get(target);
		if (contacts == null)
			return false;
		Long tick = contacts.get(source);
		return tick != null && tick == target.field_70170_p.func_82737_E();
	}

	private static void validatedColliderContact(LivingEntity target, Entity source) {
		if (target.field_70170_p.field_72995_K || source == null)
			return;
		// Before recording, entries from other ticks are purged, so contacts last for one tick
		// only. The resolved responsible entity is stamped too, so a hit attributed to a pilot
		// also passes.
		Map<Entity, Long> contacts = COLLIDER_CONTACTS.computeIfAbsent(target, ignored -> new WeakHashMap<>());
		contacts.entrySet().removeIf(entry -> entry.getValue() != target.field_70170_p.func_82737_E());
		contacts.put(source, target.field_70170_p.func_82737_E());
		Entity owner = SusanooPilotCombatOwnership.resolveResponsibleEntity(source);
		if (owner != null)
			contacts.put(owner, target.field_70170_p.func_82737_E());
	}

	public static void recordImpact(Entity surface, Entity source) {
		// Only parts for which `func_70067_L` is true record contacts; bodies and other entities
		// are ignored.
		if (!(surface instanceof FullTailedBeastPartEntity) || !surface.func_70067_L())
			return;
		LivingEntity owner = recipient(surface);
		if (owner != null)
			validatedColliderContact(owner, source);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void directAttack(AttackEntityEvent event) {
		// Direct player attacks on a full-body player are cancelled unless a contact exists or the
		// reach ray check passes.
		if (!(event.getPlayer() instanceof ServerPlayerEntity) || !(event.getTarget() instanceof LivingEntity)
				|| !isFull(event.getTarget()))
			return;
		LivingEntity target = (LivingEntity) event.getTarget();
		if (!hasContact(target, event.getPlayer()) && !playerContact(event.getPlayer(), target))
			event.setCanceled(true);
	}

	/** Cancels attacks on a full body that lack a validated contact, then lets the body claim the damage. */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void incomingMelee(LivingAttackEvent event) {
		net.minecraft.entity.LivingEntity target = event.getEntityLiving();
		DamageSource source = event.getSource();
		if (!isFull(target) || source == null || target.field_70170_p.field_72995_K)
			return;
		Contact contact = CONTACT.get();
		// The route comes from the thread-local contact only if it names this target; otherwise it
		// is 0.
		int route = contact != null && contact.target == target ? contact.route : 0;
		// Projectile-style sources pass if the projectile or its causing entity has a contact, or
		// if the projectile's motion sweep hits the body.
		if (source.func_76352_a() && !source.func_94541_c()) {
			Entity projectile = source.func_76364_f();
			if (!hasContact(target, projectile) && !hasContact(target, source.func_76346_g())
					&& !projectileContact(projectile, target)) {
				event.setCanceled(true);
				return;
			}
		} else if (!ElementalJutsuDamage.isJutsuDamage(source)) {
			Entity attacker = source.func_76346_g();
			if (attacker instanceof net.minecraft.entity.LivingEntity && source.func_76364_f() == attacker
					&& ("player".equals(source.func_76355_l()) || "mob".equals(source.func_76355_l()))
					&& !hasContact(target, attacker)) {
				boolean valid = attacker instanceof PlayerEntity ? playerContact((PlayerEntity) attacker, target)
						: mobContact((net.minecraft.entity.LivingEntity) attacker, target);
				if (!valid) {
					event.setCanceled(true);
					return;
				}
			}
		}
		FullTailedBeastBodyEntity body = body((PlayerEntity) target);
		// Even a validated hit is cancelled if the body refuses to claim it on this route.
		if (body != null && !body.claimDamage(source, route))
			event.setCanceled(true);
	}

	static boolean playerContact(PlayerEntity attacker, net.minecraft.entity.LivingEntity target) {
		// The reach attribute is reduced by 2 and floored at 0; for example, 5.0 gives a 3-block
		// ray from the eye, tested against part bounds with a 0.15 margin.
		double reach = Math.max(0.0,
				attacker.func_233637_b_(ForgeMod.REACH_DISTANCE.get()) - 2.0);
		Vector3d from = attacker.func_174824_e(1.0F);
		Vector3d to = from.func_178787_e(attacker.func_70040_Z().func_186678_a(reach));
		Vector3d hit = MultipartCombatTargets.rayHit(target, from, to, 0.15);
		return hit != null && visible(attacker, from, hit);
	}

	static boolean mobContact(net.minecraft.entity.LivingEntity attacker,
			net.minecraft.entity.LivingEntity target) {
		// The envelope grows horizontally by max(1.5, twice the width) and vertically by 0.5. A
		// width of 0.6 gives 1.5, and 1.4 gives 2.8.
		double reach = Math.max(1.5, attacker.func_213311_cf() * 2.0F);
		AxisAlignedBB envelope = attacker.func_174813_aQ().func_72314_b(reach, 0.5, reach);
		for (AxisAlignedBB part : MultipartCombatTargets.bounds(target)) {
			if (!envelope.func_72326_a(part))
				continue;
			Vector3d from = attacker.func_174824_e(1.0F);
			// Aims at the part's closest point to the eye, so a partly hidden part still counts if
			// that point is in view.
			Vector3d point = nearest(part, from);
			if (visible(attacker, from, point))
				return true;
		}
		return false;
	}

	static boolean projectileContact(Entity projectile, net.minecraft.entity.LivingEntity target) {
		if (projectile == null || projectile.field_70170_p != target.field_70170_p)
			return false;
		Vector3d current = projectile.func_213303_ch();
		Vector3d future = current.func_178787_e(projectile.func_213322_ci());
		// For example, a projectile 0.25 wide gets a radius of max(0.1, 0.125) + 0.15 = 0.25.
		double radius = Math.max(0.1, projectile.func_213311_cf() * 0.5) + 0.15;
		Vector3d hit = MultipartCombatTargets.rayHit(target, current, future, radius);
		if (hit != null && visible(projectile, current, hit))
			return true;
		Vector3d previous = new Vector3d(projectile.field_70169_q, projectile.field_70167_r, projectile.field_70166_s);
		// The backward sweep is skipped when the squared jump from the previous position is over
		// max(4, 4 × `func_189985_c` of the motion), for example more than 2 blocks for a slow
		// projectile.
		if (previous.func_72436_e(current) > Math.max(4.0, projectile.func_213322_ci().func_189985_c() * 4.0))
			return false;
		hit = MultipartCombatTargets.rayHit(target, previous, current, radius);
		return hit != null && visible(projectile, previous, hit);
	}

	/**
	 * Clamps each coordinate into the box; an origin x of 5 against a box spanning x 1 to 3 gives
	 * 3.
	 */
	static Vector3d nearest(AxisAlignedBB bounds, Vector3d origin) {
		return new Vector3d(MathHelper.func_151237_a(origin.field_72450_a, bounds.field_72340_a, bounds.field_72336_d),
				MathHelper.func_151237_a(origin.field_72448_b, bounds.field_72338_b, bounds.field_72337_e),
				MathHelper.func_151237_a(origin.field_72449_c, bounds.field_72339_c, bounds.field_72334_f));
	}

	/**
	 * Blocks use collider shapes and fluids are ignored. The view counts as clear if nothing is
	 * hit or the first block hit is at or beyond the target point, with a small tolerance on the
	 * squared distances.
	 */
	static boolean visible(Entity source, Vector3d from, Vector3d to) {
		BlockRayTraceResult wall = source.field_70170_p.func_217299_a(
				new RayTraceContext(from, to, RayTraceContext.BlockMode.COLLIDER,
						RayTraceContext.FluidMode.NONE, source));
		return wall.func_216346_c() == RayTraceResult.Type.MISS
				|| from.func_72436_e(wall.func_216347_e()) + 1.0E-4 >= from.func_72436_e(to);
	}

	/**
	 * Returns the list unchanged if no candidate involves a full body. Otherwise bodies and full
	 * players are dropped, and each collidable part not owned by the attacker becomes its owner,
	 * gets a collider contact and is added once. For example, two parts of one player plus a
	 * zombie become that player and the zombie.
	 */
	public static List<Entity> resolveCombatTargets(List<Entity> candidates, Entity attacker) {
		if (candidates == null || candidates.isEmpty())
			return candidates;
		boolean relevant = false;
		for (Entity e : candidates)
			if (e instanceof FullTailedBeastPartEntity || e instanceof FullTailedBeastBodyEntity || isFull(e)) {
				relevant = true;
				break;
			}
		if (!relevant)
			return candidates;
		List<Entity> result = new ArrayList<>();
		for (Entity candidate : candidates) {
			if (candidate instanceof FullTailedBeastBodyEntity || isFull(candidate))
				continue;
			if (candidate instanceof FullTailedBeastPartEntity) {
				if (!candidate.func_70067_L() || isOwnedInteraction(attacker, candidate))
					continue;
				candidate = recipient(candidate);
				if (candidate instanceof LivingEntity)
					validatedColliderContact((LivingEntity) candidate, attacker);
			}
			if (candidate != null && !result.contains(candidate))
				result.add(candidate);
		}
		return result;
	}

	/**
	 * Ignores cancelled joins, so only bodies that entered a world are tracked.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
	public static void joined(EntityJoinWorldEvent event) {
		if (event.getEntity() instanceof FullTailedBeastBodyEntity)
			TRACKED.add((FullTailedBeastBodyEntity) event.getEntity());
	}

	@SubscribeEvent
	public static void left(EntityLeaveWorldEvent event) {
		if (event.getEntity() instanceof FullTailedBeastBodyEntity) {
			FullTailedBeastBodyEntity body = (FullTailedBeastBodyEntity) event.getEntity();
			TRACKED.remove(body);
			// Removes the `ACTIVE` entry only if it still maps to this body, so a replacement
			// created by `tick` is not lost.
			if (!body.field_70170_p.field_72995_K && body.getOwnerUUID() != null
					&& ACTIVE.get(body.getOwnerUUID()) == body)
				ACTIVE.remove(body.getOwnerUUID());
		}
	}

	@SubscribeEvent
	public static void unload(WorldEvent.Unload event) {
		World world = (World) event.getWorld();
		// Drops every tracked body of the unloading world on either side; `ACTIVE` and collider
		// contacts are server-side and are purged only for server worlds.
		TRACKED.removeIf(body -> body.field_70170_p == world);
		if (!world.field_72995_K) {
			ACTIVE.values().removeIf(body -> body.field_70170_p == world);
			COLLIDER_CONTACTS.keySet().removeIf(player -> player.field_70170_p == world);
		}
	}

	/**
	 * Immutable record of one thread-local contact; a null source matches any source in
	 * `hasContact`.
	 */
	private static final class Contact {
		final LivingEntity target;
		final Entity source;
		final int route;

		Contact(LivingEntity target, Entity source, int route) {
			this.target = target;
			this.source = source;
			this.route = route;
		}
	}
}
