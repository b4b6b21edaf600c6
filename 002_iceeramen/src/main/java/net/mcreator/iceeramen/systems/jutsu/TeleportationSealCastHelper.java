/*
 * Places teleportation seal markers and teleports their owner to them, keeping each seal in sync
 * between the owner's ledger in persistent player data and any loaded marker entity. cast routes
 * to placeSeal or teleportToLookedSeal according to the player's func_225608_bj_ state. Both paths
 * re-check the ledger and the live entity before they commit, and they charge chakra only after
 * the world change succeeds. Forge events prune expired seals each tick and clear an owner's
 * seals, or seals attached to a player, on death, logout, dimension change, clone and login. A
 * tick-based teleport lockout is stored in the same persistent data.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileHelper;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TeleportationSealCastHelper {
	public static final String REQUIREMENT_ID = "namikaze_teleportation_seal";
	public static final String CLAN_ID = "namikaze";
	public static final int MAX_ACTIVE_MARKERS = 3;
	/**
	 * At the 20-tick divisor used for the lockout message, 1,200 ticks is 60 units and the
	 * 100-tick lockout is 5.
	 */
	public static final int MARKER_LIFETIME_TICKS = 1_200;
	public static final int TELEPORT_LOCKOUT_TICKS = 100;
	public static final double PLACEMENT_RANGE = 6D;

	/**
	 * Holds the absolute tick at which the lockout ends, not a countdown, so it stays valid
	 * without per-tick decrements.
	 */
	private static final String TELEPORT_LOCKOUT_UNTIL_KEY =
			"iceeramen_namikaze_seal_teleport_lockout_until";
	/**
	 * Lifts a ground marker just above the hit face so its position sits over the surface and not
	 * inside the block.
	 */
	private static final double MARKER_SURFACE_OFFSET = 0.0125D;
	/**
	 * Type filter for the NBT key check that accepts any numeric tag type, so the lockout value is
	 * found whatever numeric type it was stored as.
	 */
	private static final int TAG_ANY_NUMERIC = 99;

	private TeleportationSealCastHelper() {
	}

	/**
	 * The authorization check runs before the branch, so an unauthorized caster neither places nor
	 * teleports and only gets the clan message.
	 */
	public static boolean cast(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(
				context, "Teleportation Seal cast", REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		if (!isOwnerStillAuthorized(player)) {
			return fail(castContext, "message.iceeramen.namikaze.seal.requires_clan");
		}
		return player.func_225608_bj_() ? placeSeal(castContext) : teleportToLookedSeal(castContext);
	}

	/**
	 * Steps run in a fixed order: prune, cap, trace, affordability, ledger reserve, spawn, then
	 * charge. Each failure after the reserve undoes what was done so far, so neither a ledger
	 * entry nor an entity is left without the other.
	 */
	private static boolean placeSeal(JutsuCastContext context) {
		ServerPlayerEntity player = context.getPlayer();
		ServerWorld world = player.func_71121_q();
		long now = world.func_82737_E();
		// Expired ledger entries are dropped first so they don't count toward the cap. The markers
		// they named are then despawned without touching the ledger again.
		removeLoadedMarkers(player.func_184102_h(), TeleportationSealLedger.pruneExpired(player, now));
		if (TeleportationSealLedger.countActive(player, now) >= MAX_ACTIVE_MARKERS) {
			return fail(context, "message.iceeramen.namikaze.seal.cap");
		}
		Placement placement = tracePlacement(player);
		if (placement == null) {
			return fail(context, "message.iceeramen.namikaze.seal.placement_hint");
		}
		// A zero-cost spend runs the context's spend checks without charging. If it refuses, the
		// generic failure message is suppressed and nothing else is sent here.
		if (!context.spendChakra(0D)) {
			context.suppressFailureMessage();
			return false;
		}
		double chakraCost = context.getRequirement().getChakraCost();
		// Affordability is checked before any marker exists, so a player short on chakra never
		// causes a spawn and rollback.
		if (!JutsuCombatService.hasMoveChakra(
				player, chakraCost, "Teleportation Seal placement affordability")) {
			return fail(context, "message.iceeramen.namikaze.seal.not_enough_chakra_place");
		}
		long expiryTick = now + MARKER_LIFETIME_TICKS;
		TeleportationSealMarkerEntity marker = placement.attachedPlayer != null
				? TeleportationSealMarkerEntity.createAttached(
						world, player, placement.attachedPlayer, expiryTick)
				: TeleportationSealMarkerEntity.createGround(
						world, player, placement.groundBlock, placement.markerPosition, expiryTick);
		// The reserve checks the cap again against the ledger and can still refuse after the
		// earlier count, for example if a record was added in between. The unspawned marker is
		// then dropped without a ledger change.
		if (!TeleportationSealLedger.reserve(player, marker, now, MAX_ACTIVE_MARKERS)) {
			marker.removeWithoutLedgerMutation();
			return fail(context, "message.iceeramen.namikaze.seal.cap");
		}
		// Spawning failed after the reserve, so the reserved record is untracked before the entity
		// is discarded.
		if (!world.func_217376_c(marker)) {
			TeleportationSealLedger.untrack(player, marker.func_110124_au(), now);
			marker.removeWithoutLedgerMutation();
			return fail(context, "message.iceeramen.namikaze.seal.placement_failed");
		}
		// Charging comes last so a failed spawn costs nothing. If the charge is refused,
		// invalidate() removes the already spawned marker.
		if (!context.spendChakra(chakraCost)) {
			marker.invalidate();
			return fail(context, "message.iceeramen.namikaze.seal.not_enough_chakra_place");
		}
		if (placement.attachedPlayer == null) {
			sendStatus(player, "message.iceeramen.namikaze.seal.placed_ground");
		} else {
			sendStatus(player, "message.iceeramen.namikaze.seal.placed_player",
					placement.attachedPlayer.func_145748_c_());
		}
		return true;
	}

	/**
	 * Picks a target seal, then resolves it a second time after prepareDestination runs, then
	 * checks the ledger again right before the teleport. Chakra is charged and the seal consumed
	 * only after the teleport succeeds, and the lockout starts last.
	 */
	private static boolean teleportToLookedSeal(JutsuCastContext context) {
		ServerPlayerEntity player = context.getPlayer();
		if (DeepForestEmergenceCastHelper.isCastingAnchored(player)) {
			context.suppressFailureMessage();
			return false;
		}
		ServerWorld world = player.func_71121_q();
		long now = world.func_82737_E();
		long remaining = getTeleportLockoutRemaining(player, now);
		// The remaining ticks are shown rounded up to 20-tick units, at least 1: 60 ticks gives
		// (60 + 19) / 20 = 3, and 1 tick gives 1.
		if (remaining > 0L) {
			return fail(context, "message.iceeramen.namikaze.seal.lockout",
					Math.max(1L, (remaining + 19L) / 20L));
		}
		List<SealTarget> candidates = findLiveSeals(player);
		SealTarget seal = findLookedSeal(player, candidates);
		// When the look ray hits no indicator, the first candidate is used. Since findLiveSeals
		// keeps the ledger's newest-first order, this is the newest live seal.
		if (seal == null && !candidates.isEmpty()) {
			seal = candidates.get(0);
		}
		if (seal == null) {
			return fail(context, "message.iceeramen.namikaze.seal.aim_owned");
		}
		// For a ground seal the rough area is the centre of the ground block in x and z at the
		// marker's height. For an attached seal it is the target player's position.
		Vector3d destinationArea = seal.attachedPlayer != null
				? seal.attachedPlayer.func_213303_ch()
				: new Vector3d(seal.groundBlock.func_177958_n() + 0.5D, seal.markerPosition.field_72448_b,
						seal.groundBlock.func_177952_p() + 0.5D);
		if (!NamikazeTeleportation.prepareDestination(player, destinationArea)) {
			return fail(context, "message.iceeramen.namikaze.seal.no_safe_destination");
		}
		// The seal is resolved again at the current tick, after prepareDestination, so a seal that
		// expired, moved or lost its target in between is rejected.
		seal = resolveLiveSeal(player, seal.record, world.func_82737_E());
		if (seal == null) {
			return fail(context, "message.iceeramen.namikaze.seal.invalid");
		}
		Vector3d destination = seal.attachedPlayer != null
				? NamikazeTeleportation.findSafeAdjacent(player, seal.attachedPlayer)
				: NamikazeTeleportation.findSafeGround(player, seal.groundBlock);
		if (destination == null) {
			return fail(context, "message.iceeramen.namikaze.seal.no_safe_destination");
		}
		if (!context.spendChakra(0D)) {
			context.suppressFailureMessage();
			return false;
		}
		double chakraCost = context.getRequirement().getChakraCost();
		if (!JutsuCombatService.hasMoveChakra(
				player, chakraCost, "Teleportation Seal teleport affordability")) {
			return fail(context, "message.iceeramen.namikaze.seal.not_enough_chakra_teleport");
		}
		// The ledger is checked once more right before moving the player, so a seal that stopped
		// being tracked is never used.
		if (!TeleportationSealLedger.isTracked(player, seal.record.getMarkerId(), world.func_82737_E())
				|| !NamikazeTeleportation.teleport(player, destination)) {
			return fail(context, "message.iceeramen.namikaze.seal.no_safe_destination");
		}
		// Affordability was confirmed above on the same thread with no spend in between. A refusal
		// here breaks that assumption after the player has already moved, so it throws and does
		// not roll back.
		if (!context.spendChakra(chakraCost)) {
			throw new IllegalStateException(
					"Teleportation Seal chakra changed after an authoritative same-thread "
							+ "affordability check.");
		}
		// A loaded marker consumes itself. If the marker isn't loaded, only the ledger record is
		// untracked. Either way, the spent seal cannot be reused.
		Entity loaded = world.func_217461_a(seal.record.getMarkerId());
		boolean consumed = loaded instanceof TeleportationSealMarkerEntity
				? ((TeleportationSealMarkerEntity) loaded).consumeAfterSuccessfulTeleport(player)
				: TeleportationSealLedger.untrack(player, seal.record.getMarkerId(), world.func_82737_E());
		if (!consumed) {
			throw new IllegalStateException(
					"Teleportation Seal was not consumable after its committed teleport.");
		}
		startTeleportLockout(player, world.func_82737_E());
		return true;
	}

	/**
	 * Prefers attaching to another player in view over placing on the ground. Returns null when
	 * neither kind of target qualifies.
	 */
	private static Placement tracePlacement(ServerPlayerEntity player) {
		ServerWorld world = player.func_71121_q();
		Vector3d start = player.func_174824_e(1F);
		Vector3d direction = ChidoriTechniqueSupport.safeNormalize(
				player.func_70040_Z(), new Vector3d(0D, 0D, 1D));
		// Both traces are capped at PLACEMENT_RANGE along the normalized look direction. A zero
		// look vector falls back to +Z.
		Vector3d maximumEnd = start.func_178787_e(direction.func_186678_a(PLACEMENT_RANGE));
		BlockRayTraceResult blockHit = world.func_217299_a(new RayTraceContext(
				start, maximumEnd, RayTraceContext.BlockMode.COLLIDER,
				RayTraceContext.FluidMode.NONE, player));
		// The entity search ends where the block ray stopped, so players behind a wall are not
		// picked.
		Vector3d visibleEnd = blockHit != null
				&& blockHit.func_216346_c() == RayTraceResult.Type.BLOCK
						? blockHit.func_216347_e() : maximumEnd;
		// The search box is the player's box stretched along the look ray to visibleEnd and grown
		// by 1 on every side, which gives the entity trace room for target boxes near the ray.
		AxisAlignedBB search = player.func_174813_aQ()
				.func_216361_a(direction.func_186678_a(start.func_72438_d(visibleEnd)))
				.func_186662_g(1D);
		EntityRayTraceResult entityHit = ProjectileHelper.func_221269_a(world, player, start, visibleEnd, search,
				entity -> entity instanceof ServerPlayerEntity && entity != player
						&& entity.func_70089_S() && !entity.field_70128_L
						&& !entity.func_175149_v());
		if (entityHit != null && entityHit.func_216348_a() instanceof ServerPlayerEntity) {
			ServerPlayerEntity target = (ServerPlayerEntity) entityHit.func_216348_a();
			// 36 is PLACEMENT_RANGE squared (6 × 6), so the hit point has to lie within the
			// placement range. A separate block ray to the target's box centre must also be clear.
			if (start.func_72436_e(entityHit.func_216347_e()) <= 36D
					&& hasStrictBlockLineOfSight(world, player, start, target)) {
				return Placement.attached(target);
			}
		}
		// Ground seals go only on the top face of a block. A miss or a hit on any side or bottom
		// face yields null.
		if (blockHit == null
				|| blockHit.func_216346_c() != RayTraceResult.Type.BLOCK
				|| blockHit.func_216354_b() != Direction.UP) {
			return null;
		}
		BlockPos ground = blockHit.func_216350_a();
		BlockState state = world.func_180495_p(ground);
		// The hit block must pass every one of these world, fluid, collision-shape and top-face
		// checks, or no seal is placed.
		if (!world.func_175667_e(ground) || !world.func_175723_af().func_177746_a(ground)
				|| !state.func_204520_s().func_206888_e()
				|| state.func_196952_d(world, ground).func_197766_b()
				|| !state.func_224755_d(world, ground, Direction.UP)) {
			return null;
		}
		Vector3d markerPosition = blockHit.func_216347_e().func_72441_c(0D, MARKER_SURFACE_OFFSET, 0D);
		return Placement.ground(ground, markerPosition);
	}

	/** Picks the candidate whose indicator the player's look ray scores best against. */
	static SealTarget findLookedSeal(ServerPlayerEntity player, List<SealTarget> candidates) {
		Vector3d start = player.func_174824_e(1F);
		Vector3d direction = ChidoriTechniqueSupport.safeNormalize(
				player.func_70040_Z(), new Vector3d(0D, 0D, 1D));
		SealTarget selected = null;
		TeleportationSealIndicatorGeometry.RayScore selectedScore = null;
		for (SealTarget seal : candidates) {
			Vector3d indicatorPosition = TeleportationSealIndicatorGeometry.indicatorPosition(
					seal.markerPosition, seal.record.isAttached());
			TeleportationSealIndicatorGeometry.RayScore score =
					TeleportationSealIndicatorGeometry.score(
							start, direction, indicatorPosition, seal.record.getMarkerId());
			if (score.isHit() && (selectedScore == null
					|| score.compareTo(selectedScore) < 0)) {
				selected = seal;
				selectedScore = score;
			}
		}
		return selected;
	}

	/**
	 * Keeps the ledger's newest-first order and drops any record that doesn't resolve to a live
	 * seal at the current tick.
	 */
	static List<SealTarget> findLiveSeals(ServerPlayerEntity player) {
		long now = player.func_71121_q().func_82737_E();
		List<SealTarget> candidates = new ArrayList<SealTarget>();
		for (TeleportationSealLedger.MarkerRecord record : TeleportationSealLedger.snapshotNewestFirst(
				player.getPersistentData(), now)) {
			SealTarget seal = resolveLiveSeal(player, record, now);
			if (seal != null) {
				candidates.add(seal);
			}
		}
		return candidates;
	}

	/**
	 * A seal is live only when its record is in this world's dimension, unexpired and still
	 * current in the ledger. A loaded entity, if present, must agree with the record, while an
	 * unloaded seal is trusted from record data alone.
	 */
	private static SealTarget resolveLiveSeal(ServerPlayerEntity player,
			TeleportationSealLedger.MarkerRecord record, long now) {
		ServerWorld world = player.func_71121_q();
		if (!world.func_234923_W_().func_240901_a_().toString().equals(record.getDimensionId())
				|| record.isExpired(now) || !isCurrentRecord(player, record, now)) {
			return null;
		}
		Entity loaded = world.func_217461_a(record.getMarkerId());
		TeleportationSealMarkerEntity marker = loaded instanceof TeleportationSealMarkerEntity
				? (TeleportationSealMarkerEntity) loaded : null;
		// A loaded entity that is not a marker, is not live for this owner, or differs in attached
		// or ground kind makes the record unusable.
		if (loaded != null && (marker == null || !marker.isLiveFor(player, now)
				|| marker.isPlayerAttached() != record.isAttached())) {
			return null;
		}
		if (record.isAttached()) {
			ServerPlayerEntity attached = player.func_184102_h().func_184103_al()
					.func_177451_a(record.getTargetId());
			// The attached target must be online, not the owner, in the same world and pass the
			// state checks. If the marker is loaded, its attached UUID must also match the
			// record's target.
			if (attached == null || attached == player || attached.field_70170_p != world
					|| !attached.func_70089_S() || attached.field_70128_L || attached.func_175149_v()
					|| marker != null && !record.getTargetId().equals(marker.getAttachedPlayerUuid())) {
				return null;
			}
			return new SealTarget(record, null, TeleportationSealMarkerEntity.positionOn(attached),
					attached);
		}
		// A loaded marker's own block and position take precedence over the values stored in the
		// record. If either ends up null, the seal is not usable.
		BlockPos ground = marker != null ? marker.getGroundBlock() : record.getGroundBlock();
		Vector3d position = marker != null ? marker.func_213303_ch() : record.getMarkerPosition();
		return ground == null || position == null ? null
				: new SealTarget(record, ground, position, null);
	}

	/** Checks that the record still matches the owner's current ledger entry. */
	private static boolean isCurrentRecord(ServerPlayerEntity player,
			TeleportationSealLedger.MarkerRecord expected, long now) {
		// Only the first snapshot entry with the same marker id is compared. All stored fields
		// must match, and an id missing from the snapshot means the record is stale.
		for (TeleportationSealLedger.MarkerRecord current : TeleportationSealLedger.snapshot(
				player.getPersistentData(), now)) {
			if (current.getMarkerId().equals(expected.getMarkerId())) {
				return current.getDimensionId().equals(expected.getDimensionId())
						&& current.getExpiryTick() == expected.getExpiryTick()
						&& current.isAttached() == expected.isAttached()
						&& Objects.equals(current.getTargetId(), expected.getTargetId())
						&& Objects.equals(current.getGroundBlock(), expected.getGroundBlock())
						&& Objects.equals(current.getMarkerPosition(), expected.getMarkerPosition());
			}
		}
		return false;
	}

	/**
	 * A resolved seal: either groundBlock is set and attachedPlayer is null, or the reverse.
	 * markerPosition is filled in both cases.
	 */
	static final class SealTarget {
		final TeleportationSealLedger.MarkerRecord record;
		final BlockPos groundBlock;
		final Vector3d markerPosition;
		final ServerPlayerEntity attachedPlayer;

		private SealTarget(TeleportationSealLedger.MarkerRecord record, BlockPos groundBlock,
				Vector3d markerPosition, ServerPlayerEntity attachedPlayer) {
			this.record = record;
			this.groundBlock = groundBlock;
			this.markerPosition = markerPosition;
			this.attachedPlayer = attachedPlayer;
		}
	}

	/**
	 * Casts one block ray from start to the centre of the candidate's bounding box, ignoring
	 * fluids. Any block collision along it means no line of sight.
	 */
	private static boolean hasStrictBlockLineOfSight(ServerWorld world, ServerPlayerEntity viewer,
			Vector3d start, Entity candidate) {
		if (world == null || viewer == null || start == null || candidate == null
				|| candidate.field_70170_p != world) {
			return false;
		}
		AxisAlignedBB bounds = candidate.func_174813_aQ();
		Vector3d targetPoint = new Vector3d(
				(bounds.field_72340_a + bounds.field_72336_d) * 0.5D,
				(bounds.field_72338_b + bounds.field_72337_e) * 0.5D,
				(bounds.field_72339_c + bounds.field_72334_f) * 0.5D);
		BlockRayTraceResult obstruction = world.func_217299_a(new RayTraceContext(
				start, targetPoint, RayTraceContext.BlockMode.COLLIDER,
				RayTraceContext.FluidMode.NONE, viewer));
		// A null result is treated as clear, just like a miss.
		return obstruction == null || obstruction.func_216346_c() == RayTraceResult.Type.MISS;
	}

	/**
	 * Fails closed: a missing owner, a client-side or non-server world, a dead owner or an
	 * unregistered requirement all deny. Copy authority grants on its own. Otherwise every use
	 * unlock must be held, a null unlock entry denies, and an empty unlock list allows.
	 */
	static boolean isOwnerStillAuthorized(ServerPlayerEntity owner) {
		if (owner == null || !(owner.field_70170_p instanceof ServerWorld)
				|| owner.field_70170_p.field_72995_K || !owner.func_70089_S() || owner.field_70128_L) {
			return false;
		}
		JutsuRequirement requirement = JutsuRequirementRegistry.get(REQUIREMENT_ID);
		if (requirement == null) {
			return false;
		}
		if (JutsuCopyAuthority.grants(owner, REQUIREMENT_ID)) {
			return true;
		}
		for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks()) {
			if (unlock == null || unlock.getId() == null
					|| !JutsuRequirementHelper.hasUnlock(owner, unlock.getId())) {
				return false;
			}
		}
		return true;
	}

	static long getTeleportLockoutRemaining(ServerPlayerEntity player, long now) {
		return getTeleportLockoutRemaining(player.getPersistentData(), now);
	}

	/**
	 * Reading also clears the key once the lockout has passed. For a lockout started at tick 1000
	 * (until 1100), tick 1040 returns 60, and tick 1100 returns 0 and removes the key.
	 */
	static long getTeleportLockoutRemaining(CompoundNBT data, long now) {
		if (data == null || !data.func_150297_b(TELEPORT_LOCKOUT_UNTIL_KEY, TAG_ANY_NUMERIC)) {
			return 0L;
		}
		long until = data.func_74763_f(TELEPORT_LOCKOUT_UNTIL_KEY);
		if (now >= until) {
			data.func_82580_o(TELEPORT_LOCKOUT_UNTIL_KEY);
			return 0L;
		}
		return until - now;
	}

	static void startTeleportLockout(ServerPlayerEntity player, long now) {
		startTeleportLockout(player.getPersistentData(), now);
	}

	static void startTeleportLockout(CompoundNBT data, long now) {
		if (data == null) {
			throw new IllegalArgumentException(
					"Teleportation Seal lockout requires player data.");
		}
		// Overwrites any existing lockout, so each successful teleport restarts the full 100 ticks
		// from now.
		data.func_74772_a(TELEPORT_LOCKOUT_UNTIL_KEY, now + TELEPORT_LOCKOUT_TICKS);
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Runs only in the END phase and only for server players, so each player is handled once
		// per tick on the server.
		if (event.phase != TickEvent.Phase.END
				|| !(event.player instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) event.player;
		long now = player.field_70170_p.func_82737_E();
		// Called only for its side effect of removing an expired lockout key. The return value is
		// ignored.
		getTeleportLockoutRemaining(player, now);
		// When persistent data lacks this key, the authorization check and seal pruning are
		// skipped for that tick.
		if (!player.getPersistentData().func_74764_b("iceeramen_namikaze_teleportation_seals")) {
			return;
		}
		// An owner who has lost the requirement loses every seal at once, not just when they
		// expire.
		if (!isOwnerStillAuthorized(player)) {
			cleanupOwner(player);
			return;
		}
		removeLoadedMarkers(player.func_184102_h(), TeleportationSealLedger.pruneExpired(player, now));
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		// The dying player loses both the seals they own and any seals other players attached to
		// them.
		if (event.getEntityLiving() instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
			cleanupOwner(player);
			cleanupAttachedTarget(player);
		}
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
			cleanupOwner(player);
			cleanupAttachedTarget(player);
		}
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
			cleanupOwner(player);
			cleanupAttachedTarget(player);
		}
	}

	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		if (event.getOriginal() instanceof ServerPlayerEntity) {
			cleanupOwner((ServerPlayerEntity) event.getOriginal());
		}
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			TeleportationSealLedger.clear((ServerPlayerEntity) event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			cleanupOwner((ServerPlayerEntity) event.getPlayer());
		}
	}

	/**
	 * The ledger is cleared first. That is why the loaded markers found afterwards are removed
	 * without a ledger mutation. All server worlds are scanned, not just the owner's current one.
	 */
	static void cleanupOwner(ServerPlayerEntity owner) {
		if (owner == null || owner.func_184102_h() == null) {
			return;
		}
		TeleportationSealLedger.clear(owner);
		UUID ownerId = owner.func_110124_au();
		for (ServerWorld world : owner.func_184102_h().func_212370_w()) {
			// Matching entities are copied to an array before any removal, so the world's entity
			// stream is not changed while it is being read.
			Entity[] loaded = world.getEntities()
					.filter(entity -> entity instanceof TeleportationSealMarkerEntity)
					.toArray(Entity[]::new);
			for (Entity entity : loaded) {
				TeleportationSealMarkerEntity marker = (TeleportationSealMarkerEntity) entity;
				if (ownerId.equals(marker.getOwnerUuid())) {
					marker.removeWithoutLedgerMutation();
				}
			}
		}
	}

	/**
	 * Removes the target from every online owner's ledger, despawns the markers those records
	 * named, and then sweeps every world for loaded markers that still point at the target.
	 */
	private static void cleanupAttachedTarget(ServerPlayerEntity target) {
		if (target == null || target.func_184102_h() == null) {
			return;
		}
		UUID targetId = target.func_110124_au();
		long now = target.field_70170_p.func_82737_E();
		Set<UUID> removedIds = new HashSet<UUID>();
		for (ServerPlayerEntity owner : target.func_184102_h().func_184103_al()
				.func_181057_v()) {
			// A Set collects the returned marker ids, so an id that appears more than once is
			// processed only once.
			removedIds.addAll(TeleportationSealLedger.removeAttachedTo(owner, targetId, now));
		}
		removeLoadedMarkers(target.func_184102_h(), removedIds);
		// Also removes any loaded marker still attached to this target, whatever the ledgers say.
		for (ServerWorld world : target.func_184102_h().func_212370_w()) {
			Entity[] loaded = world.getEntities()
					.filter(entity -> entity instanceof TeleportationSealMarkerEntity)
					.toArray(Entity[]::new);
			for (Entity entity : loaded) {
				TeleportationSealMarkerEntity marker = (TeleportationSealMarkerEntity) entity;
				if (targetId.equals(marker.getAttachedPlayerUuid())) {
					marker.removeWithoutLedgerMutation();
				}
			}
		}
	}

	/**
	 * Null ids are dropped and duplicates collapse. An empty result returns before any world is
	 * scanned.
	 */
	private static void removeLoadedMarkers(MinecraftServer server, Iterable<UUID> markerIds) {
		if (server == null || markerIds == null) {
			return;
		}
		Set<UUID> ids = new HashSet<UUID>();
		for (UUID markerId : markerIds) {
			if (markerId != null) {
				ids.add(markerId);
			}
		}
		if (ids.isEmpty()) {
			return;
		}
		// Matches from every world are collected first and removed only after all the streams have
		// finished.
		List<TeleportationSealMarkerEntity> loaded = new ArrayList<TeleportationSealMarkerEntity>();
		for (ServerWorld world : server.func_212370_w()) {
			world.getEntities()
					.filter(entity -> entity instanceof TeleportationSealMarkerEntity
							&& ids.contains(entity.func_110124_au()))
					.forEach(entity -> loaded.add((TeleportationSealMarkerEntity) entity));
		}
		for (TeleportationSealMarkerEntity marker : loaded) {
			marker.removeWithoutLedgerMutation();
		}
	}

	/**
	 * Suppresses the context's generic failure message and sends the given key instead. Returns
	 * false so callers can write "return fail(...)".
	 */
	private static boolean fail(JutsuCastContext context, String key, Object... arguments) {
		context.suppressFailureMessage();
		sendStatus(context.getPlayer(), key, arguments);
		return false;
	}

	private static void sendStatus(ServerPlayerEntity player, String key, Object... arguments) {
		// A null player or a null or empty key sends nothing. The arguments are passed unchanged
		// into the translation component.
		if (player != null && key != null && !key.isEmpty()) {
			player.func_146105_b(new TranslationTextComponent(key, arguments), true);
		}
	}

	/**
	 * The result of the placement trace: either a target player, or a ground block with the marker
	 * position above the hit face.
	 */
	private static final class Placement {
		private final ServerPlayerEntity attachedPlayer;
		private final BlockPos groundBlock;
		private final Vector3d markerPosition;

		private Placement(ServerPlayerEntity attachedPlayer, BlockPos groundBlock,
				Vector3d markerPosition) {
			this.attachedPlayer = attachedPlayer;
			this.groundBlock = groundBlock;
			this.markerPosition = markerPosition;
		}

		private static Placement attached(ServerPlayerEntity player) {
			return new Placement(player, null, null);
		}

		private static Placement ground(BlockPos ground, Vector3d position) {
			// The ground position is stored in its func_185334_h form, not the BlockPos taken from
			// the ray trace result.
			return new Placement(null, ground.func_185334_h(), position);
		}
	}
}
