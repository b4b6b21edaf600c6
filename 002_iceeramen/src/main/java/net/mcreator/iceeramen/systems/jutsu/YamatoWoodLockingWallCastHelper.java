/*
 * Runs the server-side lifecycle of a player's single wood wall entity and lets it stand between
 * that player and outside harm. Casting toggles: if reconcileLoadedWoodLockingWalls finds a
 * committed wall, that wall is dismissed; otherwise a new wall is spawned, checked, paid for and
 * committed, and its entity id is stored in the owner's persistent data. Lookups go through that
 * stored id or through a scan of all server worlds, and stale or duplicate walls are dropped or
 * discarded as they are found. Damage to the owner is cancelled in the lowest-priority attack
 * handler and redirected into the wall when the wall separates the source from the owner, and the
 * effect-blocking checks reuse the same geometry tests. Death, logout, dimension change, respawn
 * cloning and chunk unload cancel walls and clear the stored pointer.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiPvpArenaSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.protection.SpawnProtectionSystem;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionRuntimeEvents;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ClassInheritanceMultiMap;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.ChunkEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class YamatoWoodLockingWallCastHelper {
	public static final String WOOD_LOCKING_WALL_REQUIREMENT_ID = "wood_locking_wall";
	/**
	 * Resolves to "iceeramen:wood_locking_wall_unlock".
	 */
	public static final String WOOD_LOCKING_WALL_UNLOCK_ID =
			"iceeramen" + ":" + WOOD_LOCKING_WALL_REQUIREMENT_ID + "_unlock";
	public static final String WOOD_LOCKING_WALL_SELECTED_MOVE = "Wood Locking Wall";
	/**
	 * Charged once, and only after the spawned wall has passed every check in castWoodLockingWall.
	 */
	public static final double WOOD_LOCKING_WALL_CHAKRA_COST = 60.0D;
	public static final double WOOD_LOCKING_WALL_CHAKRA_PER_SECOND = 60.0D;
	/**
	 * 200 ticks is 10 seconds at the standard 20 ticks per second.
	 */
	public static final int WOOD_LOCKING_WALL_LIFETIME_TICKS = 200;
	/**
	 * 20 * 40 = 800 ticks, which is 40 seconds at 20 ticks per second.
	 */
	public static final int WOOD_LOCKING_WALL_COOLDOWN_TICKS = 20 * 40;

	/**
	 * Key in the owner's persistent NBT that holds the active wall's entity id. Ids of zero or
	 * less are never written here.
	 */
	private static final String ACTIVE_WOOD_LOCKING_WALL_KEY = "iceeramen_active_wood_locking_wall";
	/**
	 * NBT wildcard type for contains checks, so any numeric tag type passes the check before the
	 * id is read as an int.
	 */
	private static final int TAG_ANY_NUMERIC = 99;

	private YamatoWoodLockingWallCastHelper() {
	}

	/**
	 * Returning true on the dismiss path reports a handled cast even though no chakra is spent.
	 */
	public static boolean castWoodLockingWall(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(
				context,
				"Wood Locking Wall cast",
				WOOD_LOCKING_WALL_REQUIREMENT_ID
		);
		ServerPlayerEntity player = castContext.getPlayer();
		YamatoWoodLockingWallEntities.WoodLockingWallEntity active = reconcileLoadedWoodLockingWalls(player);
		if (active != null) {
			active.requestDismiss();
			return true;
		}
		// A zero-cost spend runs the context's affordability and gating path without charging
		// anything, so a refusal here ends the cast before any entity exists.
		if (!castContext.spendChakra(0D)) {
			return false;
		}
		if (!JutsuCombatService.hasMoveChakra(player, WOOD_LOCKING_WALL_CHAKRA_COST,
				"wood locking wall chakra affordability")) {
			return false;
		}

		// The wall is created and added to the world before any chakra is spent. A spawn that
		// fails or does not survive therefore costs the player nothing.
		YamatoWoodLockingWallEntities.WoodLockingWallEntity wall = new YamatoWoodLockingWallEntities.WoodLockingWallEntity(
				YamatoWoodLockingWallEntities.WOOD_LOCKING_WALL,
				player.field_70170_p
		);
		wall.configure(player, castContext.getSlot(), castContext.getRequirement().getId());
		// A rejected add is discarded without cast effects, and the generic failure message is
		// suppressed.
		if (!player.field_70170_p.func_217376_c(wall)) {
			wall.discardWithoutCastEffects();
			castContext.suppressFailureMessage();
			return false;
		}
		if (!survivedProvisionalSpawn(player, wall)) {
			wall.discardWithoutCastEffects();
			castContext.suppressFailureMessage();
			return false;
		}
		// Reaching this point means the wall spawned and survived, so this is the only real chakra
		// charge. If it fails, the uncommitted wall is discarded; the failure message is not
		// suppressed here.
		if (!castContext.spendChakra(WOOD_LOCKING_WALL_CHAKRA_COST)) {
			wall.discardWithoutCastEffects();
			return false;
		}
		// The wall is committed before the pointer is stored. getActiveWoodLockingWall and
		// reconcileLoadedWoodLockingWalls only accept committed walls, so the pointer never refers
		// to a wall they would reject.
		wall.commitSuccessfulCast();
		setActiveWoodLockingWall(player, wall);
		IceeMenuNetwork.sendCombatSlotAnimation(player, castContext.getSlot(), 1);
		return true;
	}

	/**
	 * This query still has the side effects of reconciliation: duplicate walls are discarded and
	 * the stored pointer is rewritten.
	 */
	public static boolean hasActiveWoodLockingWall(ServerPlayerEntity player) {
		return reconcileLoadedWoodLockingWalls(player) != null;
	}

	/**
	 * Uses the wall's requestDismiss path, the same one a repeated cast uses, instead of
	 * cancelling it immediately.
	 */
	public static boolean stopWoodLockingWall(ServerPlayerEntity player) {
		YamatoWoodLockingWallEntities.WoodLockingWallEntity wall = reconcileLoadedWoodLockingWalls(player);
		if (wall == null) {
			return false;
		}
		wall.requestDismiss();
		return true;
	}

	/**
	 * Unlike stopWoodLockingWall, this ends the wall at once through cancelImmediately(true). The
	 * player cleanup paths pass false instead.
	 */
	public static boolean cancelWoodLockingWallForLifecycle(ServerPlayerEntity player) {
		YamatoWoodLockingWallEntities.WoodLockingWallEntity wall = reconcileLoadedWoodLockingWalls(player);
		if (wall == null) {
			return false;
		}
		wall.cancelImmediately(true);
		return true;
	}

	/**
	 * Runs only on the server, for a wall with a known owner. The owner is looked up by UUID in
	 * the server's player list and is skipped when not online.
	 */
	static void clearWoodLockingWall(YamatoWoodLockingWallEntities.WoodLockingWallEntity wall) {
		if (wall == null || wall.field_70170_p == null || wall.field_70170_p.field_72995_K || wall.getOwnerUuid() == null
				|| !(wall.field_70170_p instanceof ServerWorld)) {
			return;
		}
		ServerPlayerEntity owner = ((ServerWorld) wall.field_70170_p).func_73046_m()
				.func_184103_al().func_177451_a(wall.getOwnerUuid());
		if (owner != null) {
			// Clears the pointer only if it still holds this wall's id, so a newer wall's pointer
			// survives an older wall's clearing.
			clearStoredPointer(owner, wall.func_145782_y());
		}
	}

	/**
	 * Lowest priority makes this handler run after the others. Events they already cancelled are
	 * skipped, so the wall never absorbs damage that would not have landed.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLivingAttack(LivingAttackEvent event) {
		if (event.isCanceled() || !(event.getEntityLiving() instanceof ServerPlayerEntity)
				|| event.getEntityLiving().field_70170_p == null || event.getEntityLiving().field_70170_p.field_72995_K
				|| event.getAmount() <= 0F) {
			return;
		}
		ServerPlayerEntity victim = (ServerPlayerEntity) event.getEntityLiving();
		DamageSource damageSource = event.getSource();
		// The origin comes from WoodLockingWallDamageOrigin for this source and victim. When it is
		// a finite point, findDamageBlockingWall judges by that point alone.
		if (absorbOutsideDamage(victim, damageSource, event.getAmount(), null,
				WoodLockingWallDamageOrigin.get(damageSource, victim))) {
			event.setCanceled(true);
		}
	}

	/**
	 * Returns true when the hit should be treated as stopped. A wall found for this hit takes the
	 * damage itself; with no wall, the result depends on whether the victim is already marked
	 * protected in DurableJutsuBarrierDamageContext.
	 */
	public static boolean absorbOutsideDamage(ServerPlayerEntity victim, DamageSource source,
			float amount, Entity attributedSource, Vector3d origin) {
		if (victim == null || victim.field_70170_p == null || victim.field_70170_p.field_72995_K
				|| source == null || amount <= 0F) {
			return false;
		}
		YamatoWoodLockingWallEntities.WoodLockingWallEntity wall = findDamageBlockingWall(
				victim, source, attributedSource, origin);
		if (wall == null) {
			return DurableJutsuBarrierDamageContext.isTargetProtected(victim);
		}

		// Marks the victim as protected before the wall is hurt, so later checks during this
		// damage also report the target as protected.
		DurableJutsuBarrierDamageContext.protectTarget(victim);
		// When a damage context identity is already current and no attribution was passed, the
		// wall is hurt inside that existing context. Otherwise a context is opened with the passed
		// entity or the current responsible source, so damage feedback for the wall is credited to
		// the attacker.
		if (attributedSource == null && ShinobiDamageFeedbackAttribution
				.getCurrentDamageContextIdentity(source, victim) != 0) {
			wall.func_70097_a(source, amount);
		} else {
			Entity responsible = attributedSource != null ? attributedSource
					: ShinobiDamageFeedbackAttribution.getCurrentResponsibleSource();
			ShinobiDamageFeedbackAttribution.withDamageContext(
					responsible, victim, source, () -> wall.func_70097_a(source, amount));
		}
		return true;
	}

	/**
	 * Tests in order, stopping at the first match: an explicit finite origin; the source position
	 * and the immediate entity; the resolved responsible attacker; and finally anonymous area
	 * damage. Returns null when the victim has no protecting wall.
	 */
	static YamatoWoodLockingWallEntities.WoodLockingWallEntity findDamageBlockingWall(ServerPlayerEntity victim,
			DamageSource source, Entity attributedSource, Vector3d origin) {
		YamatoWoodLockingWallEntities.WoodLockingWallEntity wall = getProtectingWall(victim);
		if (wall == null || source == null) {
			return null;
		}
		Vector3d targetPoint = entityCenter(victim);
		if (origin != null && Double.isFinite(origin.field_72450_a)
				&& Double.isFinite(origin.field_72448_b) && Double.isFinite(origin.field_72449_c)) {
			return blocksFromPoint(wall, origin, targetPoint) ? wall : null;
		}
		if (blocksFromPoint(wall, source.func_188404_v(), targetPoint)
				|| blocksSource(wall, source.func_76364_f(), victim)) {
			return wall;
		}
		Entity responsible = attributedSource != null ? attributedSource
				: VillageMissionRuntimeEvents.resolveDamageAttacker(source, victim);
		if (blocksSource(wall, responsible, victim)) {
			return wall;
		}
		// Covers explosion or registered area damage that carries no position, entity or attacker.
		// Because nothing says where it came from, only a wall in state 1 blocks it.
		boolean anonymousArea = origin == null && source.func_188404_v() == null
				&& source.func_76364_f() == null && responsible == null
				&& (source.func_94541_c() || JutsuAreaEffectRegistry.isAreaDamage(source));
		return anonymousArea && wall.getWallState() == 1 ? wall : null;
	}

	/**
	 * Boundary test for effects that do not go through the attack event. Direct damage to the
	 * protected player is instead cancelled in the attack event handler.
	 */
	public static boolean isOutsideEffectBlocked(Entity source, Entity target) {
		if (DurableJutsuBarrierDamageContext.isTargetProtected(target)) {
			return true;
		}
		return findBlockingWall(source, target) != null;
	}

	/**
	 * With an explicit origin, only that point is tested against the wall; the source entity is
	 * ignored. Non-player targets never have a protecting wall, so for them the result depends on
	 * the protected-target check alone.
	 */
	public static boolean isOutsideEffectBlocked(Entity source, Entity target, Vector3d origin) {
		if (DurableJutsuBarrierDamageContext.isTargetProtected(target)) {
			return true;
		}
		if (origin == null) {
			return isOutsideEffectBlocked(source, target);
		}
		YamatoWoodLockingWallEntities.WoodLockingWallEntity wall = target instanceof ServerPlayerEntity
				? getProtectingWall((ServerPlayerEntity) target) : null;
		return wall != null && blocksFromPoint(wall, origin, entityCenter((ServerPlayerEntity) target));
	}

	/**
	 * Rejects self-effects, non-player targets, client worlds and a source in a different world
	 * from the target before looking for a wall.
	 */
	private static YamatoWoodLockingWallEntities.WoodLockingWallEntity findBlockingWall(Entity source, Entity target) {
		if (source == null || source == target
				|| !(target instanceof ServerPlayerEntity) || target.field_70170_p == null
				|| target.field_70170_p.field_72995_K || source.field_70170_p != target.field_70170_p) {
			return null;
		}
		YamatoWoodLockingWallEntities.WoodLockingWallEntity wall = getProtectingWall((ServerPlayerEntity) target);
		return wall != null && blocksSource(wall, source, (ServerPlayerEntity) target) ? wall : null;
	}

	/**
	 * A wall protects only while its durable barrier damage is active and the owner's body center
	 * lies inside it. An owner standing outside their own wall gets no protection from it.
	 */
	private static YamatoWoodLockingWallEntities.WoodLockingWallEntity getProtectingWall(ServerPlayerEntity owner) {
		YamatoWoodLockingWallEntities.WoodLockingWallEntity wall = getActiveWoodLockingWall(owner);
		return wall != null && wall.isDurableBarrierDamageActive()
				&& wall.isPointInside(entityCenter(owner), 0D) ? wall : null;
	}

	/**
	 * Example: an arrow inside the wall whose shooter is outside. The arrow's own point is inside,
	 * so the first test fails; the shooter is then resolved, and their eye point outside is
	 * blocked in state 1 or when the line to the target crosses the wall.
	 */
	private static boolean blocksSource(YamatoWoodLockingWallEntities.WoodLockingWallEntity wall, Entity source,
			ServerPlayerEntity target) {
		if (source == null || source == target || source.field_70170_p != target.field_70170_p) {
			return false;
		}
		Vector3d targetPoint = entityCenter(target);
		// A source point outside the wall whose line to the target is blocked is rejected outright.
		if (blocksFromPoint(wall, sourcePoint(source), targetPoint)) {
			return true;
		}
		Entity boundarySource = source;
		// Non-living sources are judged by the living entity responsible for them, when known.
		if (!(boundarySource instanceof LivingEntity) && target.field_70170_p instanceof ServerWorld) {
			LivingEntity responsible = ShinobiPartyRelations.resolveResponsibleLivingEntity(
					boundarySource, (ServerWorld) target.field_70170_p);
			if (responsible != null) {
				boundarySource = responsible;
			}
		}
		Vector3d origin = sourcePoint(boundarySource);
		boolean sourceInside = wall.isPointInside(origin, 0D);
		if (wall.getWallState() == 1) {
			if (sourceInside) {
				// In this state only authorized living occupants may act from inside.
				return !(boundarySource instanceof LivingEntity)
						|| !wall.isAuthorizedInsideOccupant(boundarySource);
			}
		} else if (sourceInside) {
			// In other states a source inside the wall is never blocked.
			return false;
		}
		return blocksFromPoint(wall, origin, targetPoint);
	}

	/**
	 * A point inside the wall, or a missing or non-finite point, is never blocked by this test. In
	 * state 1 every outside point is blocked; in other states only points whose straight segment
	 * to the target crosses the wall are blocked.
	 */
	private static boolean blocksFromPoint(YamatoWoodLockingWallEntities.WoodLockingWallEntity wall, Vector3d origin,
			Vector3d targetPoint) {
		if (origin == null || !Double.isFinite(origin.field_72450_a) || !Double.isFinite(origin.field_72448_b)
				|| !Double.isFinite(origin.field_72449_c) || wall.isPointInside(origin, 0D)) {
			return false;
		}
		return wall.getWallState() == 1
				|| wall.blocksSegment(origin, targetPoint);
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		// Each of these player events runs the same cleanup, so a wall never outlives its owner's
		// death, logout or dimension change.
		if (event.getEntityLiving() instanceof ServerPlayerEntity) {
			cleanupPlayer((ServerPlayerEntity) event.getEntityLiving());
		}
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			cleanupPlayer((ServerPlayerEntity) event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			cleanupPlayer((ServerPlayerEntity) event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		if (event.getOriginal() instanceof ServerPlayerEntity) {
			cleanupPlayer((ServerPlayerEntity) event.getOriginal());
		}
		// The new player entity must not inherit the old active wall pointer.
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			// An expected id of 0 removes the key whatever value it holds.
			clearStoredPointer((ServerPlayerEntity) event.getPlayer(), 0);
		}
	}

	/**
	 * Highest priority cancels walls before other unload handlers see the chunk's entities.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onChunkUnload(ChunkEvent.Unload event) {
		if (event == null || !(event.getWorld() instanceof ServerWorld) || !(event.getChunk() instanceof Chunk)) {
			return;
		}
		// Walls are collected into a list first, so the section iteration finishes before any wall
		// is cancelled.
		List<YamatoWoodLockingWallEntities.WoodLockingWallEntity> walls = new ArrayList<>();
		for (ClassInheritanceMultiMap<Entity> section :
				((Chunk) event.getChunk()).func_177429_s()) {
			for (Entity entity : section) {
				if (entity instanceof YamatoWoodLockingWallEntities.WoodLockingWallEntity) {
					walls.add((YamatoWoodLockingWallEntities.WoodLockingWallEntity) entity);
				}
			}
		}
		// Walls do not survive their chunk being unloaded.
		for (YamatoWoodLockingWallEntities.WoodLockingWallEntity wall : walls) {
			wall.cancelImmediately(false);
		}
	}

	/**
	 * Reads the stored pointer and removes it when it is not numeric or does not resolve to a
	 * live, committed wall owned by this player in the player's current world. Lookups are made
	 * only in that world, so a pointer to a wall in another dimension is dropped.
	 */
	private static YamatoWoodLockingWallEntities.WoodLockingWallEntity getActiveWoodLockingWall(ServerPlayerEntity player) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			return null;
		}
		CompoundNBT data = player.getPersistentData();
		if (!data.func_74764_b(ACTIVE_WOOD_LOCKING_WALL_KEY)) {
			return null;
		}
		if (!data.func_150297_b(ACTIVE_WOOD_LOCKING_WALL_KEY, TAG_ANY_NUMERIC)) {
			data.func_82580_o(ACTIVE_WOOD_LOCKING_WALL_KEY);
			return null;
		}
		int entityId = data.func_74762_e(ACTIVE_WOOD_LOCKING_WALL_KEY);
		// A stored id of zero or less skips the lookup; the entity is treated as missing and the
		// key is removed below.
		Entity entity = entityId > 0 ? player.field_70170_p.func_73045_a(entityId) : null;
		if (entity instanceof YamatoWoodLockingWallEntities.WoodLockingWallEntity
				&& entity.func_70089_S()
				&& ((YamatoWoodLockingWallEntities.WoodLockingWallEntity) entity).isCastCommitted()
				&& ((YamatoWoodLockingWallEntities.WoodLockingWallEntity) entity).isOwnedBy(player)) {
			return (YamatoWoodLockingWallEntities.WoodLockingWallEntity) entity;
		}
		data.func_82580_o(ACTIVE_WOOD_LOCKING_WALL_KEY);
		return null;
	}

	/**
	 * Scans every server world, not just the player's, so walls left in other dimensions are also
	 * found. Uncommitted walls, such as one still in provisional spawn, are ignored and neither
	 * kept nor discarded.
	 */
	private static YamatoWoodLockingWallEntities.WoodLockingWallEntity reconcileLoadedWoodLockingWalls(
			ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null || player.field_70170_p == null
				|| player.field_70170_p.field_72995_K) {
			return null;
		}
		UUID ownerUuid = player.func_110124_au();
		YamatoWoodLockingWallEntities.WoodLockingWallEntity canonical = null;
		List<YamatoWoodLockingWallEntities.WoodLockingWallEntity> discarded = new ArrayList<>();
		for (ServerWorld world : player.func_184102_h().func_212370_w()) {
			for (Entity entity : world.getEntities()
					.filter(entity -> entity instanceof YamatoWoodLockingWallEntities.WoodLockingWallEntity)
					.toArray(Entity[]::new)) {
				YamatoWoodLockingWallEntities.WoodLockingWallEntity wall = (YamatoWoodLockingWallEntities.WoodLockingWallEntity) entity;
				if (!wall.func_70089_S() || !ownerUuid.equals(wall.getOwnerUuid())
						|| !wall.isCastCommitted()) {
					continue;
				}
				// At most one committed wall per owner is kept: the lowest-id wall in the owner's
				// current dimension. Every other wall is discarded.
				if (world != player.field_70170_p) {
					discarded.add(wall);
				} else if (canonical == null || wall.func_145782_y() < canonical.func_145782_y()) {
					if (canonical != null) {
						discarded.add(canonical);
					}
					canonical = wall;
				} else {
					discarded.add(wall);
				}
			}
		}
		// Discards wait until every scan is done, so each world's snapshot array is complete
		// before any wall is removed.
		for (YamatoWoodLockingWallEntities.WoodLockingWallEntity wall : discarded) {
			wall.discardWithoutCastEffects();
		}
		if (canonical == null) {
			clearStoredPointer(player, 0);
		} else {
			setActiveWoodLockingWall(player, canonical);
		}
		return canonical;
	}

	/**
	 * Confirms the freshly added wall is still alive, is in the player's world, is the entity that
	 * world returns for its id, and has not been committed yet. Any failure makes
	 * castWoodLockingWall discard it before charging chakra.
	 */
	private static boolean survivedProvisionalSpawn(ServerPlayerEntity player,
			YamatoWoodLockingWallEntities.WoodLockingWallEntity wall) {
		return player != null && wall != null && wall.func_70089_S() && !wall.field_70128_L
				&& wall.field_70170_p == player.field_70170_p
				&& player.field_70170_p.func_73045_a(wall.func_145782_y()) == wall
				&& !wall.isCastCommitted();
	}

	/**
	 * Decides whether damage from this source may hit the owner. Clan mission and exam blocks are
	 * checked on the raw source, then on the resolved responsible attacker, then village mission
	 * rules, and finally PvP rules for any responsible player.
	 */
	static boolean isWallDamageLegal(DamageSource source, ServerPlayerEntity owner) {
		if (source == null || owner == null || !(owner.field_70170_p instanceof ServerWorld)
				|| !ClanMissionSystem.canDamage(source.func_76346_g(), source.func_76364_f(), owner)
				|| ChuninExamStorySystem.shouldBlockFinalsIncoming(source, owner)
				|| ChuninExamStorySystem.shouldBlockFinalsOutgoing(source, owner)) {
			return false;
		}
		ServerWorld world = (ServerWorld) owner.field_70170_p;
		Entity responsibleAttacker = VillageMissionRuntimeEvents
				.resolveDamageAttacker(source, owner);
		// A clan mission may handle the interaction either through the raw source pair or through
		// the resolved responsible attacker.
		boolean rawClanHandled = ClanMissionSystem.handlesDamageInteraction(
				source.func_76346_g(), source.func_76364_f(), owner);
		boolean contextClanHandled = responsibleAttacker != null
				&& ClanMissionSystem.handlesDamageInteraction(
						responsibleAttacker, responsibleAttacker, owner);
		if (responsibleAttacker != null
				&& (!ClanMissionSystem.canDamage(responsibleAttacker, responsibleAttacker, owner)
						|| ChuninExamStorySystem.shouldBlockFinalsControl(responsibleAttacker, owner)
						|| responsibleAttacker instanceof LivingEntity
						&& ChuninExamStorySystem.shouldBlockFinalsTargeting(
								(LivingEntity) responsibleAttacker, owner)
						|| SpawnProtectionSystem.shouldBlockPvpDamageFrom(responsibleAttacker, owner))) {
			return false;
		}
		// Village mission rules apply only when no clan mission handles the interaction.
		if (!rawClanHandled && !contextClanHandled && responsibleAttacker != null
				&& !VillageMissionEngine.canDamage(responsibleAttacker, owner)) {
			return false;
		}
		// Damage without a responsible player is legal; player damage must pass the PvP rules.
		ServerPlayerEntity attacker = ShinobiPartyRelations.resolveResponsiblePlayer(
				responsibleAttacker, world);
		if (attacker == null) {
			attacker = ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76346_g(), world);
		}
		if (attacker == null) {
			attacker = ShinobiPartyRelations.resolveResponsiblePlayer(source.func_76364_f(), world);
		}
		if (attacker == null) {
			return true;
		}
		// The attacker must not be the owner, must be allowed to harm the owner under team rules,
		// and must not be stopped by spawn protection. Arena opponents then skip both
		// hostile-interaction checks; everyone else must pass them for both the source and the
		// responsible attacker.
		return attacker != owner
				&& owner.func_96122_a(attacker)
				&& !SpawnProtectionSystem.shouldBlockPvpDamage(source, owner)
				&& (ShinobiPvpArenaSystem.areOpponents(attacker, owner)
						|| (!ShinobiPartyRelations.shouldBlockHostilePlayerInteraction(source, owner)
							&& !ShinobiPartyRelations.shouldBlockHostilePlayerInteraction(
									responsibleAttacker, owner)));
	}

	/**
	 * Throws rather than storing an id that getActiveWoodLockingWall would reject: a missing wall,
	 * an id of zero or less, or a wall owned by someone else.
	 */
	private static void setActiveWoodLockingWall(ServerPlayerEntity player,
			YamatoWoodLockingWallEntities.WoodLockingWallEntity wall) {
		if (player == null || wall == null || wall.func_145782_y() <= 0
				|| !wall.isOwnedBy(player)) {
			throw new IllegalArgumentException("Wood Locking Wall active state requires its server owner.");
		}
		player.getPersistentData().func_74768_a(ACTIVE_WOOD_LOCKING_WALL_KEY, wall.func_145782_y());
	}

	/**
	 * Cancels every wall whose owner UUID matches, in every world, whether committed or not and
	 * whether alive or not, and then clears the pointer unconditionally.
	 */
	private static void cleanupPlayer(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) {
			return;
		}
		UUID ownerUuid = player.func_110124_au();
		List<YamatoWoodLockingWallEntities.WoodLockingWallEntity> walls = new ArrayList<>();
		for (ServerWorld world : player.func_184102_h().func_212370_w()) {
			for (Entity entity : world.getEntities()
					.filter(entity -> entity instanceof YamatoWoodLockingWallEntities.WoodLockingWallEntity)
					.toArray(Entity[]::new)) {
				YamatoWoodLockingWallEntities.WoodLockingWallEntity wall = (YamatoWoodLockingWallEntities.WoodLockingWallEntity) entity;
				if (ownerUuid.equals(wall.getOwnerUuid())) {
					walls.add(wall);
				}
			}
		}
		for (YamatoWoodLockingWallEntities.WoodLockingWallEntity wall : walls) {
			wall.cancelImmediately(false);
		}
		clearStoredPointer(player, 0);
	}

	/**
	 * An expected id of zero or less removes the key without looking at it. A positive id removes
	 * it only if it matches the stored numeric value. Example: stored 12, expected 40 leaves the
	 * key in place.
	 */
	private static void clearStoredPointer(ServerPlayerEntity player, int expectedEntityId) {
		if (player == null) {
			return;
		}
		CompoundNBT data = player.getPersistentData();
		if (expectedEntityId <= 0
				|| data.func_150297_b(ACTIVE_WOOD_LOCKING_WALL_KEY, TAG_ANY_NUMERIC)
						&& data.func_74762_e(ACTIVE_WOOD_LOCKING_WALL_KEY) == expectedEntityId) {
			data.func_82580_o(ACTIVE_WOOD_LOCKING_WALL_KEY);
		}
	}

	/**
	 * Mid-height of the bounding box: a 1.8-tall player at y 64 gives y 64.9.
	 */
	private static Vector3d entityCenter(LivingEntity entity) {
		return new Vector3d(entity.func_226277_ct_(), entity.func_226278_cu_() + entity.func_213302_cg() * 0.5D,
				entity.func_226281_cx_());
	}

	/**
	 * Living sources are measured from eye height; any other entity uses its position.
	 */
	private static Vector3d sourcePoint(Entity source) {
		if (source instanceof LivingEntity) {
			LivingEntity living = (LivingEntity) source;
			return new Vector3d(living.func_226277_ct_(), living.func_226280_cw_(), living.func_226281_cx_());
		}
		return source.func_213303_ch();
	}
}
