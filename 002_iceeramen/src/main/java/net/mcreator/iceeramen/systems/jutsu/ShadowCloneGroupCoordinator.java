/*
 * Tracks server-side shadow clones per owner UUID and turns each clone's place in its owner's
 * group into a formation role and a destination point around a target or the owner. Clones join
 * through register and leave through unregister, pruning during lookups, or world unload, while
 * REGISTERED_OWNERS maps each clone back to its owner so re-registering under a new owner moves
 * it. Each OwnerGroup caches sorted snapshots of active clones, formation clones and target
 * candidates, keyed by game time and a version counter that invalidate bumps on membership
 * changes. getFormation splits the sorted group into attackers and a trailing set of owner guards,
 * and getDestination rotates an anchor direction by the role's angle.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShadowCloneGroupCoordinator {
	/**
	 * Target snapshots are reused while the current game time is 0 or 1 ticks past the snapshot
	 * tick, so candidates are rebuilt at most every 2 ticks unless the group changes.
	 */
	private static final int TARGET_SNAPSHOT_TICKS = 2;
	/**
	 * Base distance of a guard from the owner; the step below is added once for each further block
	 * of 4 guard indices, e.g. guardIndex 5 gives 5/4 = 1 step, so 2.55 + 0.62 = 3.17.
	 */
	private static final double OWNER_GUARD_RADIUS = 2.55;
	private static final double OWNER_GUARD_RADIUS_STEP = 0.62;

	/**
	 * Owner UUID to that owner's group; groups are created on first register and dropped once
	 * their clone map is empty.
	 */
	private static final Map<UUID, OwnerGroup> OWNER_GROUPS = new HashMap<UUID, OwnerGroup>();
	/**
	 * Clone UUID to the owner it is registered under, kept in step with the groups' clone maps by
	 * register, unregister, pruneInvalid and removeWorld.
	 */
	private static final Map<UUID, UUID> REGISTERED_OWNERS = new HashMap<UUID, UUID>();
	/**
	 * Sorts by getCloneIndex and breaks ties with func_145782_y, so equal indices still get one
	 * fixed order across calls and ticks.
	 */
	private static final Comparator<ShadowCloneEntity> FORMATION_ORDER = new Comparator<ShadowCloneEntity>() {
		@Override
		public int compare(ShadowCloneEntity first, ShadowCloneEntity second) {
			int indexCompare = Integer.compare(first.getCloneIndex(), second.getCloneIndex());
			return indexCompare != 0 ? indexCompare : Integer.compare(first.func_145782_y(), second.func_145782_y());
		}
	};

	private ShadowCloneGroupCoordinator() {
	}

	/**
	 * Only accepts a clone whose world is set and whose field_72995_K flag is false, and which
	 * carries an owner UUID; otherwise it throws instead of registering.
	 */
	public static void register(ShadowCloneEntity clone) {
		if (clone == null || clone.field_70170_p == null || clone.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException("Shadow clone registration requires a server-side clone.");
		}
		UUID ownerId = clone.getOwnerUUID();
		if (ownerId == null) {
			throw new IllegalStateException("Shadow clone registration requires owner metadata.");
		}
		UUID cloneId = clone.func_110124_au();
		// put returns the owner from any earlier registration; if that owner differs, the clone is
		// taken out of the old group first so it never sits in two groups.
		UUID previousOwnerId = REGISTERED_OWNERS.put(cloneId, ownerId);
		if (previousOwnerId != null && !previousOwnerId.equals(ownerId)) {
			removeFromOwner(previousOwnerId, cloneId);
		}
		OwnerGroup group = OWNER_GROUPS.get(ownerId);
		if (group == null) {
			group = new OwnerGroup();
			OWNER_GROUPS.put(ownerId, group);
		}
		// The identity check means re-registering the same object leaves the caches alone, while a
		// new object under an existing UUID, or a first entry, bumps the version.
		if (group.clones.put(cloneId, clone) != clone) {
			group.invalidate();
		}
	}

	/**
	 * Null or never-registered clones are ignored; the owner is read from REGISTERED_OWNERS rather
	 * than from the clone, so the clone is removed from the group it was actually filed under.
	 */
	public static void unregister(ShadowCloneEntity clone) {
		if (clone == null) {
			return;
		}
		UUID cloneId = clone.func_110124_au();
		UUID ownerId = REGISTERED_OWNERS.remove(cloneId);
		if (ownerId != null) {
			removeFromOwner(ownerId, cloneId);
		}
	}

	/**
	 * Unlike getTargetCandidates, a null owner or a non-server world throws here rather than
	 * returning an empty list.
	 */
	public static List<ShadowCloneEntity> getActiveClones(ServerPlayerEntity owner) {
		if (owner == null || !(owner.field_70170_p instanceof ServerWorld)) {
			throw new IllegalArgumentException("Shadow clone group lookup requires a server player in a server world.");
		}
		OwnerGroup group = OWNER_GROUPS.get(owner.func_110124_au());
		if (group == null) {
			return Collections.emptyList();
		}
		List<ShadowCloneEntity> result = group.getActiveClones(owner);
		// The group may have emptied while pruning inside the lookup, so it is dropped after the
		// result is taken.
		removeEmptyGroup(owner.func_110124_au(), group);
		return result;
	}

	public static List<LivingEntity> getTargetCandidates(ShadowCloneEntity clone) {
		if (clone == null || !(clone.field_70170_p instanceof ServerWorld)) {
			return Collections.emptyList();
		}
		UUID ownerId = clone.getOwnerUUID();
		if (ownerId == null) {
			throw new IllegalStateException("Shadow clone target lookup requires owner metadata.");
		}
		OwnerGroup group = OWNER_GROUPS.get(ownerId);
		// A clone whose group has vanished re-registers itself, so the lookup can proceed;
		// register can still throw for a clone whose field_72995_K flag is set.
		if (group == null) {
			register(clone);
			group = OWNER_GROUPS.get(ownerId);
		}
		// The owner may be null; the group then bounds the search around the clone itself and
		// scores by clones alone.
		ServerPlayerEntity owner = clone.getOwnerPlayer();
		List<LivingEntity> result = group.getTargetCandidates((ServerWorld) clone.field_70170_p, owner, clone);
		removeEmptyGroup(ownerId, group);
		return result;
	}

	/**
	 * Builds a fresh Formation on every call; callers that also need the role can compute the
	 * formation once and pass it to the other overloads.
	 */
	public static Vector3d getDestination(ShadowCloneEntity clone, LivingEntity target) {
		return getDestination(clone, target, getFormation(clone, target));
	}

	/**
	 * Attackers stand around the target: the anchor, which points from the target toward the
	 * owner, is rotated by the role angle, scaled by the role radius, then shifted sideways along
	 * the tangent. Example: LEFT_FLANK at index 1, ring 0, is 2.65 out at 92 degrees and shifted
	 * -0.24.
	 */
	public static Vector3d getDestination(ShadowCloneEntity clone, LivingEntity target, Formation formation) {
		if (clone == null || target == null || formation == null) {
			throw new IllegalArgumentException("Shadow clone destination requires a clone, target, and formation snapshot.");
		}
		if (formation.role == Role.OWNER_GUARD) {
			return getOwnerGuardDestination(clone, target, formation);
		}
		Vector3d origin = target.func_213303_ch();
		Vector3d anchor = getAnchorDirection(clone, target);
		double angle = getAngleRadians(formation.role);
		double radius = getRadius(formation.role, formation.ring);
		Vector3d radial = rotate(anchor, angle);
		Vector3d tangent = rotate(radial, Math.PI / 2.0D);
		// Alternate sides per index and widen the lane for each further ring
		double laneOffset = (formation.index % 2 == 0 ? 1.0D : -1.0D) * 0.24D + (formation.index / 5) * 0.42D;
		// Lane example: index 7 is odd and in ring 1, so the offset is -0.24 + 0.42 = 0.18.
		return origin.func_178787_e(radial.func_186678_a(radius)).func_178787_e(tangent.func_186678_a(laneOffset));
	}

	public static boolean shouldPressureDirectly(ShadowCloneEntity clone, LivingEntity target) {
		return shouldPressureDirectly(getFormation(clone, target));
	}

	/**
	 * Only the three front roles press the target; a null formation counts as not pressing.
	 */
	public static boolean shouldPressureDirectly(Formation formation) {
		if (formation == null) {
			return false;
		}
		return formation.role == Role.DIRECT || formation.role == Role.LEFT_FLANK
				|| formation.role == Role.RIGHT_FLANK;
	}

	public static boolean isOwnerGuard(ShadowCloneEntity clone, LivingEntity target) {
		return isOwnerGuard(getFormation(clone, target));
	}

	public static boolean isOwnerGuard(Formation formation) {
		return formation != null && formation.role == Role.OWNER_GUARD;
	}

	/**
	 * Example with 7 clones in the group: guardCount is round(2.1) = 2, guardStart is 5, so
	 * indices 5 and 6 guard with guardIndex 0 and 1, and index 3 becomes REAR_SUPPORT in ring 0.
	 */
	public static Formation getFormation(ShadowCloneEntity clone, LivingEntity target) {
		if (clone == null || target == null) {
			throw new IllegalArgumentException("Shadow clone formation requires a clone and target.");
		}
		List<ShadowCloneEntity> group = getOwnerFormationClones(clone);
		// indexOf yields -1 if the clone is not in the list, which is clamped to index 0.
		int index = Math.max(0, group.indexOf(clone));
		int guardCount = getOwnerGuardCount(group.size());
		// The last clones in formation order stay back to guard the owner
		int guardStart = Math.max(0, group.size() - guardCount);
		if (index >= guardStart && guardCount > 0) {
			int guardIndex = index - guardStart;
			return new Formation(Role.OWNER_GUARD, index, group.size(), Math.max(0, guardIndex / 5),
					guardIndex, guardCount);
		}
		// Attackers keep their group index, so ring and role cycle every five: index 6 is
		// LEFT_FLANK in ring 1; guardIndex is -1 for every attacker.
		int attackerIndex = index;
		int ring = Math.max(0, attackerIndex / 5);
		return new Formation(roleFor(attackerIndex), index, group.size(), ring, -1, guardCount);
	}

	/**
	 * Removes every clone in the unloading server world, along with null entries, from all groups
	 * and from REGISTERED_OWNERS, then drops groups left empty.
	 */
	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		if (event == null || !(event.getWorld() instanceof ServerWorld)) {
			return;
		}
		World world = (World) event.getWorld();
		Iterator<Map.Entry<UUID, OwnerGroup>> groups = OWNER_GROUPS.entrySet().iterator();
		while (groups.hasNext()) {
			Map.Entry<UUID, OwnerGroup> entry = groups.next();
			entry.getValue().removeWorld(world);
			if (entry.getValue().clones.isEmpty()) {
				groups.remove();
			}
		}
	}

	/**
	 * Same self-registering lookup as target search; the result always contains the given clone.
	 */
	private static List<ShadowCloneEntity> getOwnerFormationClones(ShadowCloneEntity clone) {
		UUID ownerId = clone.getOwnerUUID();
		if (ownerId == null) {
			throw new IllegalStateException("Shadow clone formation requires owner metadata.");
		}
		OwnerGroup group = OWNER_GROUPS.get(ownerId);
		if (group == null) {
			register(clone);
			group = OWNER_GROUPS.get(ownerId);
		}
		List<ShadowCloneEntity> result = group.getFormationClones(clone);
		removeEmptyGroup(ownerId, group);
		return result;
	}

	/**
	 * Leaves REGISTERED_OWNERS untouched; both callers have already updated or removed the clone's
	 * entry there.
	 */
	private static void removeFromOwner(UUID ownerId, UUID cloneId) {
		OwnerGroup group = OWNER_GROUPS.get(ownerId);
		if (group == null) {
			return;
		}
		if (group.clones.remove(cloneId) != null) {
			group.invalidate();
		}
		removeEmptyGroup(ownerId, group);
	}

	/**
	 * The identity check keeps a stale group reference from removing a newer group filed under the
	 * same owner.
	 */
	private static void removeEmptyGroup(UUID ownerId, OwnerGroup group) {
		if (group != null && group.clones.isEmpty() && OWNER_GROUPS.get(ownerId) == group) {
			OWNER_GROUPS.remove(ownerId);
		}
	}

	/**
	 * Fewer than 2 clones means no guards; otherwise about 30 percent, at least one: 2 gives
	 * round(0.6) = 1, 5 gives round(1.5) = 2, 10 gives 3.
	 */
	private static int getOwnerGuardCount(int groupSize) {
		if (groupSize < 2) {
			return 0;
		}
		return Math.max(1, Math.round(groupSize * 0.30F));
	}

	private static Role roleFor(int index) {
		switch (index % 5) {
		case 0:
			return Role.DIRECT;
		case 1:
			return Role.LEFT_FLANK;
		case 2:
			return Role.RIGHT_FLANK;
		case 3:
			return Role.REAR_SUPPORT;
		default:
			return Role.RANGED_HOLD;
		}
	}

	/**
	 * Angles are measured from the anchor, which points from the target toward the owner, so
	 * DIRECT at 0 stands on the owner's side, the flanks at plus and minus 92 degrees on either
	 * side, and rear roles toward the far side.
	 */
	private static double getAngleRadians(Role role) {
		switch (role) {
		case LEFT_FLANK:
			return Math.toRadians(92.0D);
		case RIGHT_FLANK:
			return Math.toRadians(-92.0D);
		case REAR_SUPPORT:
			return Math.toRadians(176.0D);
		case RANGED_HOLD:
			return Math.toRadians(138.0D);
		default:
			return 0.0D;
		}
	}

	/**
	 * Each ring adds 0.62, but DIRECT only gets 35 percent of that: DIRECT in ring 1 is 1.45 +
	 * 0.217 = 1.667, RANGED_HOLD in ring 2 is 4.25 + 1.24 = 5.49.
	 */
	private static double getRadius(Role role, int ring) {
		double extra = ring * 0.62D;
		switch (role) {
		case LEFT_FLANK:
		case RIGHT_FLANK:
			return 2.65D + extra;
		case REAR_SUPPORT:
			return 3.15D + extra;
		case RANGED_HOLD:
			return 4.25D + extra;
		default:
			return 1.45D + extra * 0.35D;
		}
	}

	/**
	 * With no owner player the clone's own position is returned, so the guard holds still;
	 * otherwise it is placed around the owner relative to the owner-to-target direction.
	 */
	private static Vector3d getOwnerGuardDestination(ShadowCloneEntity clone, LivingEntity target, Formation formation) {
		ServerPlayerEntity owner = clone.getOwnerPlayer();
		if (owner == null) {
			return clone.func_213303_ch();
		}
		Vector3d anchor = getOwnerGuardAnchor(owner, target);
		double angle = getOwnerGuardAngle(formation.guardIndex, formation.guardCount);
		Vector3d radial = rotate(anchor, angle);
		double radius = OWNER_GUARD_RADIUS + Math.max(0, formation.guardIndex / 4) * OWNER_GUARD_RADIUS_STEP;
		return owner.func_213303_ch().func_178787_e(radial.func_186678_a(radius));
	}

	/**
	 * Points from the owner toward the target in the horizontal plane, falling back to the owner's
	 * func_70040_Z when they share a spot, and to +Z if that is also flat.
	 */
	private static Vector3d getOwnerGuardAnchor(LivingEntity owner, LivingEntity target) {
		Vector3d direction = target == null ? owner.func_70040_Z()
				: target.func_213303_ch().func_178788_d(owner.func_213303_ch());
		direction = new Vector3d(direction.field_72450_a, 0.0D, direction.field_72449_c);
		if (direction.func_189985_c() < 0.0001D) {
			direction = owner.func_70040_Z();
			direction = new Vector3d(direction.field_72450_a, 0.0D, direction.field_72449_c);
		}
		return direction.func_189985_c() < 0.0001D ? new Vector3d(0.0D, 0.0D, 1.0D) : direction.func_72432_b();
	}

	/**
	 * A single guard always stands at 180 degrees, opposite the target. Lanes repeat every five
	 * guards while the radius steps every four: guardIndex 6 gets lane 1 at 130 degrees and radius
	 * 2.55 + 0.62 = 3.17.
	 */
	private static double getOwnerGuardAngle(int guardIndex, int guardCount) {
		if (guardCount <= 1) {
			return Math.toRadians(180.0D);
		}
		int lane = guardIndex % 5;
		switch (lane) {
		case 0:
			return Math.toRadians(180.0D);
		case 1:
			return Math.toRadians(130.0D);
		case 2:
			return Math.toRadians(-130.0D);
		case 3:
			return Math.toRadians(92.0D);
		default:
			return Math.toRadians(-92.0D);
		}
	}

	/**
	 * Points from the target toward the owner, or toward the clone when no owner player is found;
	 * if that is flat, the reverse of the target's func_70040_Z is used, then +Z.
	 */
	private static Vector3d getAnchorDirection(ShadowCloneEntity clone, LivingEntity target) {
		LivingEntity owner = clone.getOwnerPlayer();
		Vector3d direction = owner == null ? clone.func_213303_ch().func_178788_d(target.func_213303_ch())
				: owner.func_213303_ch().func_178788_d(target.func_213303_ch());
		direction = new Vector3d(direction.field_72450_a, 0.0D, direction.field_72449_c);
		if (direction.func_189985_c() < 0.0001D) {
			Vector3d look = target.func_70040_Z();
			direction = new Vector3d(-look.field_72450_a, 0.0D, -look.field_72449_c);
		}
		return direction.func_189985_c() < 0.0001D ? new Vector3d(0.0D, 0.0D, 1.0D) : direction.func_72432_b();
	}

	/**
	 * Rotates in the horizontal plane and drops any vertical part: rotating (1, 0, 0) by 90
	 * degrees gives roughly (0, 0, 1).
	 */
	private static Vector3d rotate(Vector3d vector, double radians) {
		double cos = Math.cos(radians);
		double sin = Math.sin(radians);
		return new Vector3d(vector.field_72450_a * cos - vector.field_72449_c * sin, 0.0D,
				vector.field_72450_a * sin + vector.field_72449_c * cos);
	}

	/**
	 * Result of getFormation: index and size refer to the sorted formation list, ring is index / 5
	 * for attackers or guardIndex / 5 for guards, and guardIndex is -1 for attackers.
	 */
	public static final class Formation {
		public final Role role;
		public final int index;
		public final int size;
		public final int ring;
		public final int guardIndex;
		public final int guardCount;

		private Formation(Role role, int index, int size, int ring, int guardIndex, int guardCount) {
			this.role = role;
			this.index = index;
			this.size = size;
			this.ring = ring;
			this.guardIndex = guardIndex;
			this.guardCount = guardCount;
		}
	}

	public static enum Role {
		DIRECT, LEFT_FLANK, RIGHT_FLANK, REAR_SUPPORT, RANGED_HOLD, OWNER_GUARD
	}

	/**
	 * Keeps clones in insertion order; version counts membership changes, and each cached snapshot
	 * stores the tick and version it was built at and is returned as is while both still match.
	 */
	private static final class OwnerGroup {
		private final Map<UUID, ShadowCloneEntity> clones = new LinkedHashMap<UUID, ShadowCloneEntity>();
		private int version;
		private long activeTick = Long.MIN_VALUE;
		private int activeVersion = -1;
		private List<ShadowCloneEntity> activeSnapshot = Collections.emptyList();
		private long formationTick = Long.MIN_VALUE;
		private int formationVersion = -1;
		private List<ShadowCloneEntity> formationSnapshot = Collections.emptyList();
		private long targetTick = Long.MIN_VALUE;
		private int targetVersion = -1;
		private List<LivingEntity> targetSnapshot = Collections.emptyList();
		private ServerWorld targetWorld;

		/**
		 * Rebuilt at most once per game tick per version: keeps clones in the owner's world whose
		 * boxes touch the owner's box grown by 128, 64 and 128, sorted in formation order.
		 */
		private List<ShadowCloneEntity> getActiveClones(ServerPlayerEntity owner) {
			long gameTime = owner.field_70170_p.func_82737_E();
			if (activeTick == gameTime && activeVersion == version) {
				return activeSnapshot;
			}
			pruneInvalid(owner.func_110124_au());
			AxisAlignedBB activeBounds = owner.func_174813_aQ().func_72314_b(128.0D, 64.0D, 128.0D);
			List<ShadowCloneEntity> result = new ArrayList<ShadowCloneEntity>();
			for (ShadowCloneEntity clone : clones.values()) {
				if (clone.field_70170_p == owner.field_70170_p && activeBounds.func_72326_a(clone.func_174813_aQ())) {
					result.add(clone);
				}
			}
			Collections.sort(result, FORMATION_ORDER);
			activeSnapshot = Collections.unmodifiableList(result);
			activeTick = gameTime;
			activeVersion = version;
			return activeSnapshot;
		}

		/**
		 * The cache is shared by the whole group for the tick, so every clone asking in the same
		 * tick gets the list built for the first caller. The bounds are 96, 32 and 96 around the
		 * owner, or around the source when no owner player is found.
		 */
		private List<ShadowCloneEntity> getFormationClones(ShadowCloneEntity source) {
			long gameTime = source.field_70170_p.func_82737_E();
			if (formationTick == gameTime && formationVersion == version) {
				return formationSnapshot;
			}
			UUID ownerId = source.getOwnerUUID();
			pruneInvalid(ownerId);
			ServerPlayerEntity owner = source.getOwnerPlayer();
			AxisAlignedBB bounds = owner == null
					? source.func_174813_aQ().func_72314_b(96.0D, 32.0D, 96.0D)
					: owner.func_174813_aQ().func_72314_b(96.0D, 32.0D, 96.0D);
			List<ShadowCloneEntity> result = new ArrayList<ShadowCloneEntity>();
			for (ShadowCloneEntity clone : clones.values()) {
				if (clone.field_70170_p == source.field_70170_p && bounds.func_72326_a(clone.func_174813_aQ())) {
					result.add(clone);
				}
			}
			// The source is added even when it lies outside the bounds or in another world.
			if (!result.contains(source)) {
				result.add(source);
			}
			Collections.sort(result, FORMATION_ORDER);
			formationSnapshot = Collections.unmodifiableList(result);
			formationTick = gameTime;
			formationVersion = version;
			return formationSnapshot;
		}

		/**
		 * The check gameTime >= targetTick rejects a snapshot if time goes backwards; targetWorld
		 * ties the cache to one world.
		 */
		private List<LivingEntity> getTargetCandidates(ServerWorld world, ServerPlayerEntity owner,
				ShadowCloneEntity source) {
			long gameTime = world.func_82737_E();
			if (targetVersion == version && targetWorld == world && gameTime >= targetTick
					&& gameTime - targetTick < TARGET_SNAPSHOT_TICKS) {
				return targetSnapshot;
			}
			UUID ownerId = source.getOwnerUUID();
			pruneInvalid(ownerId);
			AxisAlignedBB bounds = owner == null
					? source.func_174813_aQ().func_72314_b(32.0D, 10.0D, 32.0D)
					: owner.func_174813_aQ().func_72314_b(34.0D, 12.0D, 34.0D);
			AxisAlignedBB activeBounds = owner == null ? null
					: owner.func_174813_aQ().func_72314_b(128.0D, 64.0D, 128.0D);
			for (ShadowCloneEntity clone : clones.values()) {
				if (clone.field_70170_p == world
						&& (activeBounds == null || activeBounds.func_72326_a(clone.func_174813_aQ()))) {
					// The search box grows to the union of the owner box and each active clone's
					// box grown by 32, 10 and 32, so clones far from the owner still find nearby
					// targets.
					bounds = bounds.func_111270_a(clone.func_174813_aQ().func_72314_b(32.0D, 10.0D, 32.0D));
				}
			}
			List<LivingEntity> candidates = world.func_175647_a(LivingEntity.class, bounds,
					entity -> entity != null && entity.func_70089_S());
			// Scoring uses every live clone in this world, not only those inside the active
			// bounds.
			final List<ShadowCloneEntity> scoringClones = new ArrayList<ShadowCloneEntity>();
			for (ShadowCloneEntity clone : clones.values()) {
				if (clone != null && clone.field_70170_p == world && clone.func_70089_S()) {
					scoringClones.add(clone);
				}
			}
			candidates.sort(new Comparator<LivingEntity>() {
				@Override
				public int compare(LivingEntity first, LivingEntity second) {
					int scoreCompare = Double.compare(targetScore(first, owner, scoringClones),
							targetScore(second, owner, scoringClones));
					return scoreCompare != 0 ? scoreCompare
							: Integer.compare(first.func_145782_y(), second.func_145782_y());
				}
			});
			targetSnapshot = Collections.unmodifiableList(new ArrayList<LivingEntity>(candidates));
			targetTick = gameTime;
			targetVersion = version;
			targetWorld = world;
			return targetSnapshot;
		}

		/**
		 * Lower scores sort first: the smallest func_70068_e value from the owner or any clone,
		 * minus 72 for players and 28 for ShinobiNpcEntity.CustomEntity. Example: a player at 100
		 * scores 28 and an NPC at 50 scores 22, so the NPC still comes first.
		 */
		private static double targetScore(LivingEntity candidate, ServerPlayerEntity owner,
				List<ShadowCloneEntity> clones) {
			double score = owner == null ? Double.MAX_VALUE : owner.func_70068_e(candidate);
			for (ShadowCloneEntity clone : clones) {
				score = Math.min(score, clone.func_70068_e(candidate));
			}
			if (candidate instanceof PlayerEntity) {
				score -= 72.0D;
			} else if (candidate instanceof ShinobiNpcEntity.CustomEntity) {
				score -= 28.0D;
			}
			return score;
		}

		/**
		 * Drops entries that are null, flagged field_70128_L, fail func_70089_S, or now report
		 * another owner, clearing their REGISTERED_OWNERS entries, and invalidates once if
		 * anything was removed.
		 */
		private void pruneInvalid(UUID ownerId) {
			Iterator<Map.Entry<UUID, ShadowCloneEntity>> iterator = clones.entrySet().iterator();
			boolean changed = false;
			while (iterator.hasNext()) {
				Map.Entry<UUID, ShadowCloneEntity> entry = iterator.next();
				ShadowCloneEntity clone = entry.getValue();
				UUID cloneOwner = clone == null ? null : clone.getOwnerUUID();
				if (clone != null && !clone.field_70128_L && clone.func_70089_S() && cloneOwner != null
						&& ownerId.equals(cloneOwner)) {
					continue;
				}
				iterator.remove();
				REGISTERED_OWNERS.remove(entry.getKey());
				changed = true;
			}
			if (changed) {
				invalidate();
			}
		}

		private void removeWorld(World world) {
			Iterator<Map.Entry<UUID, ShadowCloneEntity>> iterator = clones.entrySet().iterator();
			boolean changed = false;
			while (iterator.hasNext()) {
				Map.Entry<UUID, ShadowCloneEntity> entry = iterator.next();
				ShadowCloneEntity clone = entry.getValue();
				if (clone == null || clone.field_70170_p == world) {
					iterator.remove();
					REGISTERED_OWNERS.remove(entry.getKey());
					changed = true;
				}
			}
			if (changed) {
				invalidate();
			}
		}

		/**
		 * The version bump alone makes every snapshot check fail; the ticks are reset as well.
		 */
		private void invalidate() {
			version++;
			activeTick = Long.MIN_VALUE;
			formationTick = Long.MIN_VALUE;
			targetTick = Long.MIN_VALUE;
		}
	}
}
