/*
 * Resolves which village a player or NPC belongs to, and whether a player may place facilities or
 * assign villages. It relies on a static cache of LuckPerms village snapshots keyed by player
 * UUID. Queries go through snapshot, which reuses an entry for 100 ticks of world time and
 * otherwise calls LuckPermsVillageIntegration.inspect again. refreshAuthoritative and
 * refreshIfOlderThan force or age-limit that refresh, while invalidate and clear drop entries. NPC
 * villages come from the online owner's village, falling back to the NPC template.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionPermissionService;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;

public final class MiningFacilityVillageAccess {
	public static final String ADMIN_ASSIGN_PERMISSION = "iceeramen.facilities.admin.assign";
	/**
	 * An entry cached at tick 1000 expires at 1100, is still reused at 1100 and is rebuilt at
	 * 1101.
	 */
	private static final long CACHE_TICKS = 100L;
	/**
	 * Shared by every caller. Entries stay until they are replaced, invalidated, cleared or swept,
	 * and sweeping only starts at 128 entries.
	 */
	private static final Map<UUID, CachedPlayer> PLAYER_CACHE = new HashMap<>();

	private MiningFacilityVillageAccess() {}

	@Nullable
	public static VillageMissionTypes.VillageId village(ServerPlayerEntity player) {
		LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot = snapshot(player);
		return snapshot == null ? null : VillageMissionTypes.VillageId.parse(snapshot.village);
	}

	/**
	 * Both this and isVillageLookupPending need LuckPerms detected and differ only on userLoaded.
	 * While the user is still loading, this returns false and the other returns true.
	 */
	public static boolean canResolveVillage(ServerPlayerEntity player) {
		LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot = snapshot(player);
		return snapshot != null && snapshot.luckPermsDetected && snapshot.userLoaded;
	}

	public static boolean isVillageLookupPending(ServerPlayerEntity player) {
		LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot = snapshot(player);
		return snapshot != null && snapshot.luckPermsDetected && !snapshot.userLoaded;
	}

	public static void refreshForPlacement(ServerPlayerEntity player) {
		refreshAuthoritative(player);
	}

	/**
	 * Rebuilds the entry whenever the player is in a server world, whatever its age; a player
	 * outside one has any cached entry removed instead.
	 */
	public static void refreshAuthoritative(ServerPlayerEntity player) {
		if (player != null && player.field_70170_p instanceof ServerWorld) {
			long now = player.field_70170_p.func_82737_E();
			cleanup(now);
			cache(player, now);
		} else if (player != null) {
			PLAYER_CACHE.remove(player.func_110124_au());
		}
	}

	public static void refreshIfOlderThan(ServerPlayerEntity player, long maximumAgeTicks) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld)) return;
		long now = player.field_70170_p.func_82737_E();
		CachedPlayer cached = PLAYER_CACHE.get(player.func_110124_au());
		// Age is measured from refreshedAt, not expiry, and a negative limit becomes zero, which
		// forces a refresh. Example: refreshed at 500 with a limit of 40, tick 539 keeps the entry
		// and tick 540 refreshes it.
		if (cached == null || now - cached.refreshedAt >= Math.max(0L, maximumAgeTicks)) {
			cleanup(now);
			cache(player, now);
		}
	}

	@Nullable
	public static VillageMissionTypes.VillageId village(LivingEntity entity, ServerWorld world) {
		// Players resolve through their own cached snapshot; living entities other than Shinobi
		// NPCs get null.
		if (entity instanceof ServerPlayerEntity) return village((ServerPlayerEntity) entity);
		if (entity instanceof ShinobiNpcEntity.CustomEntity) {
			ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
			UUID ownerId = npc.getOwnerUUID();
			if (ownerId != null) {
				// The owner is looked up among online players. An offline owner gives null,
				// village(null) returns null, and the template village is used instead.
				ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(ownerId);
				VillageMissionTypes.VillageId ownerVillage = village(owner);
				if (ownerVillage != null) return ownerVillage;
			}
			return VillageMissionTypes.VillageId.parse(npc.getTemplate().getVillage());
		}
		return null;
	}

	/**
	 * A player with no resolvable village is never a member; otherwise the two ids are compared
	 * with ==.
	 */
	public static boolean isOwnerMember(ServerPlayerEntity player, VillageMissionTypes.VillageId owner) {
		VillageMissionTypes.VillageId actual = village(player);
		return actual != null && actual == owner;
	}

	public static boolean canPlace(ServerPlayerEntity player) {
		// Requires a live player and a false func_175149_v, the same flag canAssignVillage passes
		// as spectator.
		return player != null && player.func_70089_S() && !player.func_175149_v();
	}

	public static boolean isAdministrator(ServerPlayerEntity player) {
		if (player == null) return false;
		// The creative flag together with func_211513_k(2) grants admin without consulting the
		// snapshot; otherwise the LuckPerms snapshot decides through isStaff.
		if (player.func_184812_l_() && player.func_211513_k(2)) return true;
		LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot = snapshot(player);
		return snapshot != null && snapshot.isStaff();
	}

	public static boolean canAssignVillage(ServerPlayerEntity player) {
		// Non-creative or spectator players are turned away before the permission lookup or the
		// snapshot is touched.
		if (player == null || !player.func_184812_l_() || player.func_175149_v()) return false;
		boolean hasAssignmentPermission = VillageMissionPermissionService.has(player.func_195051_bN(), ADMIN_ASSIGN_PERMISSION);
		return adminModePolicyAllows(player.func_184812_l_(), player.func_175149_v(), hasAssignmentPermission, isAdministrator(player));
	}

	/**
	 * A pure rule kept apart from player objects. For example, creative, not spectator, no assign
	 * permission but administrator yields true; any spectator yields false.
	 */
	static boolean adminModePolicyAllows(boolean creative, boolean spectator, boolean hasAssignmentPermission,
	                                     boolean administrator) {
		return creative && !spectator && (hasAssignmentPermission || administrator);
	}

	@Nullable
	public static VillageMissionTypes.VillageId affiliatedVillage(Entity entity, ServerWorld world) {
		// Null entity or world, and non-living entities, give null.
		if (entity == null || world == null) return null;
		if (entity instanceof LivingEntity) {
			VillageMissionTypes.VillageId direct = village((LivingEntity) entity, world);
			if (direct != null) return direct;
		}
		return null;
	}

	/** Removes the cached village state of one player. */
	public static void invalidate(UUID playerId) {
		if (playerId != null) PLAYER_CACHE.remove(playerId);
	}

	public static void clear() {
		// After this, each player's next query calls inspect again.
		PLAYER_CACHE.clear();
	}

	@Nullable
	private static LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot(ServerPlayerEntity player) {
		// Sweeps first, then reuses an unexpired entry. An expired or absent one is rebuilt and
		// read back from the map it was just stored in.
		if (player == null || !(player.field_70170_p instanceof ServerWorld)) return null;
		long now = player.field_70170_p.func_82737_E();
		cleanup(now);
		CachedPlayer cached = PLAYER_CACHE.get(player.func_110124_au());
		if (cached != null && cached.expiresAt >= now) return cached.snapshot;
		cache(player, now);
		return PLAYER_CACHE.get(player.func_110124_au()).snapshot;
	}

	private static void cache(ServerPlayerEntity player, long now) {
		LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot = LuckPermsVillageIntegration.inspect(player);
		PLAYER_CACHE.put(player.func_110124_au(), new CachedPlayer(snapshot, now, now + CACHE_TICKS));
	}

	private static void cleanup(long now) {
		// Below 128 entries, stale ones stay in memory, but snapshot never returns them; an entry
		// expiring exactly at now is kept.
		if (PLAYER_CACHE.size() < 128) return;
		Iterator<CachedPlayer> iterator = PLAYER_CACHE.values().iterator();
		while (iterator.hasNext()) {
			if (iterator.next().expiresAt < now) {
				iterator.remove();
			}
		}
	}

	/**
	 * refreshedAt serves refreshIfOlderThan, while expiresAt serves snapshot and cleanup.
	 */
	private static final class CachedPlayer {
		private final LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot;
		private final long refreshedAt;
		private final long expiresAt;

		private CachedPlayer(LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot, long refreshedAt, long expiresAt) {
			this.snapshot = snapshot;
			this.refreshedAt = refreshedAt;
			this.expiresAt = expiresAt;
		}
	}
}
