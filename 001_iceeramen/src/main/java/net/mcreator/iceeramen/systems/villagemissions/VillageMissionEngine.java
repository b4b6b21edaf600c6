/*
 * Validates and drives a player's village missions on the server: it builds the board snapshot
 * (offers by rank, standing, leaderboard, events, active mission), accepts new contracts,
 * abandons, force-completes and resets them, and reports whether a mission is being tracked. Every
 * public method works on the VillageMissionSavedData of the player's ServerWorld. createSnapshot
 * and start both run migrateLegacy and reconcileNormalMissionVillage before they read mission
 * state. The static maps and sets below are shared by all players and worlds handled by this
 * class.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.XpBoostService;
import net.mcreator.iceeramen.systems.story.GeninExamStorySystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;

public final class VillageMissionEngine {

	/**
	 * Immutable membership result: the village (null when the player has none), kage and
	 * authoritative flags, and the time it was checked.
	 */
	private static final class Membership {
		final VillageMissionTypes.VillageId village;
		final boolean kage;
		final boolean authoritative;
		final long checkedAt;

		Membership(VillageMissionTypes.VillageId village, boolean kage, boolean authoritative, long checkedAt) {
			this.village = village;
			this.kage = kage;
			this.authoritative = authoritative;
			this.checkedAt = checkedAt;
		}
	}
	/**
	 * Key names for stored receipts, legacy migration, the coordinator desk session (village,
	 * expiry, coordinator, dimension and block coordinates) and turn-in debits.
	 */
	private static final String PLAYER_RECEIPTS = "village_mission_reward_receipts";
	private static final String LEGACY_MIGRATION = "village_mission_migration";
	private static final String DESK_VILLAGE = "village_mission_desk_village";
	private static final String DESK_EXPIRES = "village_mission_desk_expires";
	private static final String DESK_COORDINATOR = "village_mission_desk_coordinator";
	private static final String DESK_DIMENSION = "village_mission_desk_dimension";
	private static final String DESK_X = "village_mission_desk_x";
	private static final String DESK_Y = "village_mission_desk_y";
	private static final String DESK_Z = "village_mission_desk_z";
	private static final String TURN_IN_DEBITS = "village_mission_turn_in_debits";
	private static final String TURN_IN_LAST_REQUEST = "village_mission_turn_in_last_request";
	private static final String TURN_IN_LAST_REQUEST_TICK = "village_mission_turn_in_last_request_tick";
	/**
	 * Four ticks is one fifth of a second at Minecraft's 20 ticks per second.
	 */
	private static final long TURN_IN_REQUEST_RATE_TICKS = 4L;
	/**
	 * Squared distances: 25.0 is a 5-block reach and 0.25 is half a block of anchor drift.
	 */
	private static final double COORDINATOR_INTERACTION_DISTANCE_SQ = 25.0D;
	private static final double COORDINATOR_ANCHOR_TOLERANCE_SQ = 0.25D;
	private static final String PENDING_RETURN_VILLAGE = "village_mission_pending_return_village";
	private static final double ESCORT_PARTICIPANT_RADIUS = 40.0D;
	/**
	 * The start distance is larger than the stop distance, leaving a 1.5-block band between them.
	 */
	private static final double ESCORT_FOLLOW_START_DISTANCE = 2.75D;
	private static final double ESCORT_FOLLOW_STOP_DISTANCE = 1.25D;
	private static final double ESCORT_MOVEMENT_SPEED_MULTIPLIER = 2.5D;
	private static final double ESCORT_SPECIAL_TRAVERSAL_SPEED_LIMIT = 1.35D;
	private static final double ESCORT_FORMATION_TRAILING_DISTANCE = 2.75D;
	private static final double ESCORT_FORMATION_LATERAL_SPACING = 1.8D;
	private static final double ESCORT_FORMATION_ROW_SPACING = 2.25D;
	private static final double ESCORT_FORMATION_ROSTER_RADIUS = 128.0D;
	/**
	 * Squared speed, so 0.04 is a speed of 0.2.
	 */
	private static final double ESCORT_PASSIVE_COLLISION_BRAKE_SPEED_SQ = 0.04D;
	private static final long ESCORT_REPATH_INTERVAL_TICKS = 12L;
	/**
	 * Squared, so 6.25 is 2.5 blocks of target movement.
	 */
	private static final double ESCORT_REPATH_TARGET_MOVEMENT_SQ = 6.25D;
	private static final double ESCORT_SUBTARGET_DISTANCE = 7.0D;
	private static final int ESCORT_SUBTARGET_ATTEMPTS = 3;
	private static final double ESCORT_DIRECT_PATH_DISTANCE = 32.0D;
	private static final int ESCORT_NAVIGATION_RADIUS = 2;
	private static final int ESCORT_NAVIGATION_VERTICAL_SEARCH = 6;
	/**
	 * Vertical offsets listed nearest first, below before above at each step, reaching ±6 to match
	 * ESCORT_NAVIGATION_VERTICAL_SEARCH.
	 */
	private static final int[] ESCORT_NAVIGATION_Y_OFFSETS = {0, -1, 1, -2, 2, -3, 3, -4, 4, -5, 5, -6, 6};
	/**
	 * At 20 ticks per second, 120 ticks is 6 seconds, 160 is 8 and 200 is 10.
	 */
	private static final long ESCORT_STALL_TICKS = 120L;
	private static final long ESCORT_DETOUR_TICKS = 120L;
	private static final long ESCORT_WALL_CLIMB_TICKS = 160L;
	private static final long ESCORT_FAILED_CLIMB_COOLDOWN_TICKS = 200L;
	private static final long ESCORT_RECENT_CLIMB_PROGRESS_TICKS = 40L;
	private static final double ESCORT_DETOUR_FORWARD_DISTANCE = 2.5D;
	/**
	 * Squared thresholds: 2.25 is 1.5 blocks and 0.25 is half a block.
	 */
	private static final double ESCORT_DETOUR_ARRIVAL_DISTANCE_SQ = 2.25D;
	private static final double ESCORT_MOVEMENT_PROGRESS_DISTANCE_SQ = 0.25D;
	/**
	 * Key names for per-escort detour, climb, movement-sample, guide, formation, path and steering
	 * state.
	 */
	private static final String ESCORT_DETOUR_ACTIVE = "iceeramen_village_escort_detour_active";
	private static final String ESCORT_DETOUR_TARGET = "iceeramen_village_escort_detour_target";
	private static final String ESCORT_DETOUR_EXPIRES = "iceeramen_village_escort_detour_expires";
	private static final String ESCORT_CLIMB_EXPIRES = "iceeramen_village_escort_climb_expires";
	private static final String ESCORT_CLIMB_MAX_Y = "iceeramen_village_escort_climb_max_y";
	private static final String ESCORT_CLIMB_LAST_UPWARD_TICK = "iceeramen_village_escort_climb_last_upward_tick";
	private static final String ESCORT_CLIMB_COOLDOWN_UNTIL = "iceeramen_village_escort_climb_cooldown_until";
	private static final String ESCORT_SAMPLE_ACTIVE = "iceeramen_village_escort_sample_active";
	private static final String ESCORT_SAMPLE_X = "iceeramen_village_escort_sample_x";
	private static final String ESCORT_SAMPLE_Y = "iceeramen_village_escort_sample_y";
	private static final String ESCORT_SAMPLE_Z = "iceeramen_village_escort_sample_z";
	private static final String ESCORT_SAMPLE_PATH_INDEX = "iceeramen_village_escort_sample_path_index";
	private static final String ESCORT_GUIDE = "iceeramen_village_escort_guide";
	private static final String ESCORT_FORMATION_SLOT = "iceeramen_village_escort_formation_slot";
	private static final String ESCORT_FORMATION_HEADING_ACTIVE =
			"iceeramen_village_escort_heading_active";
	private static final String ESCORT_FORMATION_HEADING_X = "iceeramen_village_escort_heading_x";
	private static final String ESCORT_FORMATION_HEADING_Z = "iceeramen_village_escort_heading_z";
	private static final String ESCORT_PATH_TARGET = "iceeramen_village_escort_path_target";
	private static final String ESCORT_PATH_REQUEST_TICK =
			"iceeramen_village_escort_path_request_tick";
	private static final String ESCORT_STEERING_ACTIVE =
			"iceeramen_village_escort_steering_active";
	private static final int ACTOR_RESTORE_CONFIRMATION_CHECKS = 3;
	/**
	 * Timings at 20 ticks per second: 20 ticks is 1 second, 40 is 2 seconds and 200 is 10 seconds.
	 */
	private static final long CHECKPOINT_SPAWN_RETRY_TICKS = 20L;
	private static final long CHECKPOINT_ACTOR_MISSING_CONFIRMATION_TICKS = 40L;
	private static final long UNLOADED_ACTOR_REPLACEMENT_TICKS = 200L;
	private static final long MATERIALIZATION_RETRY_TICKS = 20L;
	private static final long MATERIALIZATION_TRANSIENT_RETRY_TICKS = 4L;
	/**
	 * Per-tick budgets: up to 4 instances materialized and up to 16 inspected.
	 */
	private static final int MATERIALIZATION_INSTANCE_BUDGET_PER_TICK = 4;
	private static final int MATERIALIZATION_INSTANCE_INSPECTION_BUDGET_PER_TICK = 16;
	private static final double MATERIALIZATION_PREFLIGHT_VERTICAL_SLACK = 4.0D;
	private static final String MATERIALIZATION_GENERATION = "iceeramen_village_mission_generation";
	private static final String MATERIALIZATION_KEY = "iceeramen_village_mission_materialization_key";
	private static final String PENDING_LOADED_PLACEMENT_VALIDATION =
			"iceeramen_village_mission_validate_loaded_placement";
	private static final String LOADED_PLACEMENT_VALIDATION_TICK =
			"iceeramen_village_mission_validate_loaded_placement_tick";
	private static final String LOADED_PLACEMENT_QUARANTINE_STATE =
			"iceeramen_village_mission_loaded_placement_quarantine";
	/**
	 * The 20-tick delay is shorter than the 100-tick force threshold.
	 */
	private static final long LOADED_PLACEMENT_VALIDATION_DELAY_TICKS = 20L;
	private static final long LOADED_PLACEMENT_VALIDATION_FORCE_TICKS = 100L;
	/**
	 * Five minutes, in milliseconds.
	 */
	private static final long MEMBERSHIP_CACHE_MILLIS = 300_000L;
	private static final long COORDINATOR_RECONCILE_INTERVAL_TICKS = 100L;
	private static final long COORDINATOR_RECONCILE_PHASE_TICKS = 37L;
	/**
	 * Package-visible so other classes in this package can read the doubled XP multiplier.
	 */
	static final double VILLAGE_MISSION_XP_REWARD_MULTIPLIER = 2.0D;
	/**
	 * Membership entries keyed by player UUID; plain HashMap, so each UUID holds at most one
	 * entry.
	 */
	private static final Map<UUID, Membership> MEMBERSHIP = new HashMap<>();
	/**
	 * LinkedHashSet keeps insertion order and drops duplicate instance ids.
	 */
	private static final Set<UUID> PRIORITY_MATERIALIZATIONS = new LinkedHashSet<>();
	// Access-ordered per-world state that keeps at most eight worlds.
	private static final Map<ServerWorld, MaterializationTickState> MATERIALIZATION_TICK_STATES =
			new LinkedHashMap<ServerWorld, MaterializationTickState>(4, 0.75F, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<ServerWorld, MaterializationTickState> eldest) {
					// Checked after each insertion; adding a ninth world drops the entry least
					// recently read or written.
					return size() > 8;
				}
			};
	private static int materializationInstanceCursor;

	private static final class MaterializationTickState {
		/**
		 * Starts at Long.MIN_VALUE, below any real game time.
		 */
		private long gameTime = Long.MIN_VALUE;
		private final Set<UUID> attemptedInstances = new HashSet<>();
	}

	/**
	 * Private constructor: the class is used only through its static members.
	 */
	private VillageMissionEngine() {
	}

	public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
		migrateLegacy(player);
		VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) player.field_70170_p);
		// Membership is requested with false here, whereas start passes true.
		Membership membership = membership(player, false);
		// Runs before any mission state is read, so whatever it changes is what the snapshot
		// reports.
		reconcileNormalMissionVillage(player, data, membership);
		CompoundNBT root = new CompoundNBT();
		XpBoostService.putSnapshot(player, root);
		root.func_74757_a("village_system", true);
		root.func_74778_a("player_village",
				membership.village == null ? "" : membership.village.displayName());
		boolean coordinatorSession = hasDeskSession(player, membership.village);
		root.func_74757_a("coordinator_session", coordinatorSession);
		// The null check comes first, so hasBoundCoordinatorSession is only called with a real
		// village.
		boolean boundTurnInSession = membership.village != null
				&& hasBoundCoordinatorSession(player, membership.village);
		root.func_74757_a("turn_in_session", boundTurnInSession);
		root.func_74778_a("turn_in_session_text", boundTurnInSession
				? "Mission Coordinator in range"
				: "Stand beside your village Mission Coordinator and reopen the mission desk.");
		// Only members without a desk session are marked locked; a villageless player's board is
		// not.
		root.func_74757_a("board_locked", membership.village != null && !coordinatorSession);
		root.func_74778_a("board_lock_text",
				"Speak with your village Mission Coordinator to review and accept contracts.");
		root.func_74772_a("cycle_start", data.cycleStartMillis());
		root.func_74772_a("cycle_end", data.cycleEndMillis());
		root.func_74772_a("cycle_index", data.cycleIndex());
		root.func_218657_a("leaderboard", data.leaderboard(System.currentTimeMillis(), false));
		root.func_218657_a("events", publicEvents(data));
		// Standing, tier and service record are written only for members; for others these keys
		// are absent.
		if (membership.village != null) {
			root.func_74768_a("standing", data.standing(player.func_110124_au(), membership.village));
			root.func_74778_a("standing_tier",
					standingTier(data.standing(player.func_110124_au(), membership.village)));
			root.func_218657_a("service_record", data.serviceRecord(player.func_110124_au()));
		}
		// getActive may return a finished mission, so each field below also checks isTerminal;
		// active_count is therefore 0 or 1.
		VillageMissionInstance active = data.getActive(player.func_110124_au());
		root.func_74757_a("has_active_mission", active != null && !active.isTerminal());
		root.func_74768_a("active_count", active != null && !active.isTerminal() ? 1 : 0);
		root.func_74778_a("tracked_mission_id",
				active != null && !active.isTerminal() ? active.definition.id.toString() : "");
		// Copies the tracked id, so both keys hold the same id or are both empty.
		root.func_74778_a("active_mission_id", root.func_74779_i("tracked_mission_id"));
		// LinkedHashMap keeps enum order, and seeding every rank with an empty list means
		// sections.get never returns null and ranks without offers still emit an empty list.
		Map<VillageMissionTypes.MissionRank, ListNBT> sections =
				new LinkedHashMap<>();
		for (VillageMissionTypes.MissionRank rank : VillageMissionTypes.MissionRank.values()) {
			sections.put(rank, new ListNBT());
		}
		// Offers are listed only during a coordinator session; outside one every offers list stays
		// empty.
		if (membership.village != null && coordinatorSession) {
			for (VillageMissionDefinition definition : VillageMissionDeckService.offers(
					data, player.func_110124_au(), membership.village)) {
				CompoundNBT entry = entry(player, data, definition, active);
				// Separate copies go into the rank list and under the id key, so the two places
				// never share one tag.
				sections.get(definition.rank).add(entry.func_74737_b());
				root.func_218657_a(definition.id.toString(), entry.func_74737_b());
			}
		}
		// Makes the active mission available under its id even when it was not among the listed
		// offers.
		if (active != null && !active.isTerminal()
				&& !root.func_74764_b(active.definition.id.toString())) {
			root.func_218657_a(active.definition.id.toString(), entry(player, data, active.definition, active));
		}
		ListNBT rankSections = new ListNBT();
		String storyRank = GeninExamStorySystem.createSnapshot(player).func_74779_i("story_rank");
		for (VillageMissionTypes.MissionRank rank : VillageMissionTypes.MissionRank.values()) {
			CompoundNBT section = new CompoundNBT();
			section.func_74778_a("rank", rank.name());
			section.func_74778_a("title", rank.name() + "-Rank Service");
			section.func_74768_a("requiredLevel", rank.minimumLevel);
			// Either condition locks the section: with minimumLevel 10 and player level 8 it is
			// locked whatever the story rank.
			boolean locked = ProgressionSystem.getLevel(player) < rank.minimumLevel
					|| !storyEligible(storyRank, rank);
			section.func_74757_a("locked", locked);
			// Lock text is written for unlocked sections too.
			section.func_74778_a("lockText", storyLock(storyRank, rank, rank.minimumLevel));
			section.func_218657_a("offers", sections.get(rank));
			rankSections.add(section);
		}
		root.func_218657_a("rank_sections", rankSections);
		if (active != null && !active.isTerminal()) {
			root.func_218657_a("active_mission", entry(player, data, active.definition, active));
		}
		return root;
	}

	public static boolean start(ServerPlayerEntity player, String definitionId, boolean administratorBypass) {
		// Null players and non-server worlds fail without sending a message.
		if (player == null || !(player.field_70170_p instanceof ServerWorld))
			return false;
		migrateLegacy(player);
		VillageMissionDefinition definition = VillageMissionContent.get(definitionId);
		if (definition == null || !definition.enabled)
			return message(player, "That village mission is not available.");
		// Procurement checks only the first objective, which must exist.
		if (definition.offerFamily == VillageMissionTypes.MissionOfferFamily.PROCUREMENT
				&& !requirementsResolve(definition.objectives.get(0)))
			return message(player,
					"That procurement contract requires an item that is not available on this server.");
		VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) player.field_70170_p);
		// The cycle is brought up to date before membership, activity and deck checks run against
		// it.
		data.ensureCycle(System.currentTimeMillis());
		Membership ownerMembership = membership(player, true);
		reconcileNormalMissionVillage(player, data, ownerMembership);
		// A player can hold only one normal mission at a time.
		if (data.getNormalActive(player.func_110124_au()) != null)
			return message(player, "Finish or abandon your active village mission first.");
		// Compared by identity; a player with no village has null here, which never matches a
		// non-null definition village.
		if (ownerMembership.village != definition.village)
			return message(player, "This contract belongs to " + definition.village.displayName() + ".");
		// Without the bypass, ordinary contracts need a desk session and live events are always
		// refused; with the bypass both checks are skipped.
		if (!administratorBypass && !definition.liveEvent
				&& !hasDeskSession(player, definition.village))
			return message(player, "Speak with your village mission coordinator before accepting a contract.");
		if (!administratorBypass && definition.liveEvent)
			return message(player, "This live event is not currently accepting registrations.");
		// Eligibility is enforced even with the administrator bypass.
		if (!eligible(player, data, definition))
			return message(player, eligibilityReason(player, data, definition));
		if (!administratorBypass
				&& !VillageMissionDeckService.contains(data, player.func_110124_au(), definition))
			return message(player, "That contract is no longer on your mission board.");
		// Each acceptance gets a fresh random UUID and the current wall-clock time.
		VillageMissionInstance instance = new VillageMissionInstance(
				UUID.randomUUID(), definition, System.currentTimeMillis());
		// The participant and locked village points are set before putInstance, so the stored
		// instance already has its owner.
		addParticipant(instance, player, ownerMembership.village);
		lockVillagePoints(data, instance, ownerMembership.village);
		data.putInstance(instance);
		syncCarriedScrollVisual(instance, player.func_184102_h());
		queueMaterialization(instance);
		// Visibility is refreshed only for competitive or PVP missions.
		if (definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE
				|| definition.category == VillageMissionTypes.MissionCategory.PVP)
			refreshVisibility(instance, player.func_184102_h());
		player.func_146105_b(new StringTextComponent("Mission accepted: " + definition.title), false);
		sync(instance, player.func_184102_h());
		return true;
	}

	public static boolean abandon(ServerPlayerEntity player, String definitionId) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld))
			return false;
		VillageMissionSavedData data = VillageMissionSavedData.get(
				(ServerWorld) player.field_70170_p);
		// The event mission is used only when its id matches; otherwise the normal mission is
		// checked. With a null or empty id the event id cannot match, so the normal mission is
		// chosen and the id check below is skipped.
		VillageMissionInstance instance = data.getEventActive(player.func_110124_au());
		if (instance == null || !instance.definition.id.toString().equals(definitionId))
			instance = data.getNormalActive(player.func_110124_au());
		if (instance == null || instance.isTerminal()
				|| (definitionId != null && !definitionId.isEmpty()
				&& !instance.definition.id.toString().equals(definitionId)))
			return false;
		// A prepared turn-in is settled before cancelling. If settling ends the mission, nothing
		// is cancelled, and if it is still pending, abandoning is refused.
		if (instance.hasPreparedTurnIn()) {
			reconcileProcurementTurnIn(player, data, true);
			if (instance.isTerminal())
				return true;
			if (instance.hasPreparedTurnIn()) {
				return message(player,
						"Your item turn-in is still settling and cannot be abandoned yet.");
			}
		}
		cancelInstance(instance, data, player.func_184102_h());
		player.func_146105_b(new StringTextComponent("Mission abandoned: " + instance.definition.title), false);
		return true;
	}

	public static boolean forceComplete(ServerPlayerEntity player, String definitionId) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld))
			return false;
		VillageMissionSavedData data = VillageMissionSavedData.get(
				(ServerWorld) player.field_70170_p);
		// An exact id match is required; a null id never matches.
		VillageMissionInstance instance = data.getActive(player.func_110124_au());
		if (instance == null || !instance.definition.id.toString().equals(definitionId))
			return false;
		// Item turn-in objectives complete only after a durable coordinator commit, so a forced
		// success cannot skip the item debit.
		if (instance.currentObjective() != null
				&& instance.currentObjective().type
				== VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
			if (!procurementCommitIsDurable(instance, data, player.func_184102_h()))
				return message(player,
						"Procurement rewards require a committed coordinator turn-in.");
		}
		resolve(instance, data, player.func_184102_h(), VillageMissionTypes.Outcome.SUCCESS, false);
		return true;
	}

	public static boolean reset(ServerPlayerEntity player, String definitionId) {
		// Has the same checks and effects as abandon.
		return abandon(player, definitionId);
	}

	public static boolean track(ServerPlayerEntity player, String definitionId) {
		// Reads state only: true when the player's active mission has the given id, including a
		// finished one, since isTerminal is not checked.
		VillageMissionInstance instance = player == null || !(player.field_70170_p instanceof ServerWorld)
				? null
				: VillageMissionSavedData.get((ServerWorld) player.field_70170_p).getActive(player.func_110124_au());
		return instance != null && instance.definition.id.toString().equals(definitionId);
	}

}
