/*
 * Runs a shared arena trip for a casting owner, the players pulled in with them, or a single
 * banished player. Each trip is a Session shared through two in-memory maps, plus a return record
 * in the player's persistent NBT that is written before the player is moved. The record, not the
 * maps, is what outlives a logout or a server stop. The end-of-tick player handler moves each
 * record through OUTBOUND, INSIDE and RETURNING and repeats the teleport every VERIFY_RETRY_TICKS
 * until the player is seen where the phase needs them. The end-of-tick server handler sends every
 * member of a session home once its end time passes, and runs the teleports that were queued
 * during a player's own tick.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.dungeons.run.DungeonRunService;
import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.mcreator.iceeramen.systems.exams.LoreChuninEventService;
import net.mcreator.iceeramen.systems.missions.ShinobiPvpArenaSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialSystem;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.systems.progression.UchihaKakashiObitoCombo;
import net.mcreator.iceeramen.systems.protection.SpawnProtectionSystem;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.mcreator.iceeramen.systems.story.GeninExamStorySystem;
import net.mcreator.iceeramen.systems.tailedbeasthunt.TailedBeastHuntArena;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.minecraft.entity.Entity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.registry.Registry;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.gen.Heightmap;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.server.TicketType;
import net.minecraftforge.common.util.Constants;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shared Kamui space. The owner opens the arena and pulls nearby players in, each
 * with a role that tunes movement speed and outgoing damage (owner +20%, ally +5%,
 * enemy -15%).
 *
 * <p>Every trip home is persisted in player NBT and driven by the player tick, which
 * keeps retrying until the player is out of the arena. If the recorded spot has no
 * safe ground, the player is sent to the world spawn instead.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KamuiSpace {
	private static final Logger LOGGER = LogManager.getLogger("IceeRamen/KamuiSpace");

	/**
	 * Base stay for a cast; enter passes it through UchihaKakashiObitoCombo.kamuiDuration, while
	 * banish takes its own stay length from the caller.
	 */
	public static final int STAY_TICKS = 400;
	public static final String EMERGE_STATUS_ID = "kamui_emerge";
	/**
	 * Used both as the length of the emerge visual and as the duration handed to
	 * KamuiArenaBuilder.holdChunks on each cast or banish.
	 */
	public static final int EMERGE_TICKS = 40;
	/**
	 * Compared as a square against the squared distance in collectPullTargets, so 15 blocks
	 * becomes 225.
	 */
	public static final double PULL_RADIUS = 15.0D;
	/**
	 * The fixed id lets the modifier be found, compared and replaced or removed without tracking
	 * the modifier instance.
	 */
	public static final UUID SPEED_MODIFIER_ID = UUID.fromString("3f6d2b8e-41c7-4a5e-9b0d-7e2c61a4f9d3");

	/**
	 * The compound under this key is the trip itself: while it exists, the player tick keeps
	 * driving the player toward the arena or toward home.
	 */
	static final String RECORD_KEY = "iceeramen_kamui_return";
	/**
	 * Minimum ticks between two teleport attempts of the same phase, measured from the record's
	 * lastAttempt.
	 */
	static final int VERIFY_RETRY_TICKS = 10;
	/**
	 * Caps consecutive failed attempts: an outbound trip then turns into a return, and a return
	 * stops searching the recorded spot and uses the world spawn.
	 */
	static final int MAX_ATTEMPTS = 10;
	/**
	 * Arena eject checks run only on player ticks where the player's tick count is a multiple of
	 * this, which is one tick in ten.
	 */
	private static final int EJECT_CHECK_INTERVAL = 10;
	/**
	 * Radius of the sphere of offsets that findSafeSpot tries around a recorded return spot.
	 */
	private static final int SAFE_SEARCH_RADIUS = 4;
	private static final String EARLY_EXIT_MESSAGE = "The Kamui space holds you until it releases you.";
	private static final String REJECTED_MESSAGE = "The Kamui space rejects you.";
	/**
	 * The ticket is keyed by player UUID, so each traveller's origin pin can be added and removed
	 * on its own.
	 */
	private static final TicketType<UUID> ORIGIN_TICKET = TicketType.func_219484_a("iceeramen_kamui_origin", UUID::compareTo);
	/**
	 * Built once, nearest offsets first, so every safe-spot search tries the same order.
	 */
	private static final List<BlockPos> SAFE_OFFSETS = createSafeOffsets();

	/**
	 * The bonus is used directly as the MULTIPLY_TOTAL amount of the speed modifier and, plus one,
	 * as the outgoing damage factor.
	 */
	public enum Role {
		USER(0.20D),
		ALLY(0.05D),
		ENEMY(-0.15D);

		private final double bonus;

		Role(double bonus) {
			this.bonus = bonus;
		}

		public double bonus() {
			return bonus;
		}

		/** Outgoing-damage multiplier granted to attacks made from this role. */
		public double factor() {
			// Example: USER gives 1.2, so 10 damage becomes 12; ENEMY gives 0.85, so 10 damage
			// becomes 8.5.
			return 1.0D + bonus;
		}

		/**
		 * An unknown or empty stored name becomes ENEMY, so a damaged record falls back to the
		 * role with the negative bonus.
		 */
		static Role byName(String name) {
			for (Role role : values()) {
				if (role.name().equals(name)) {
					return role;
				}
			}
			return ENEMY;
		}
	}

	/**
	 * Where a player is in their trip.
	 *
	 * <p>OUTBOUND means the player has been sent to the arena but has not yet been
	 * seen inside it; INSIDE means they have. RETURNING means they are heading home
	 * and may leave the arena.
	 */
	enum Phase {
		OUTBOUND,
		INSIDE,
		RETURNING;

		/**
		 * An unknown or empty stored name becomes RETURNING, so a damaged record sends the player
		 * home instead of holding them in the arena.
		 */
		static Phase byName(String name) {
			for (Phase phase : values()) {
				if (phase.name().equals(name)) {
					return phase;
				}
			}
			return RETURNING;
		}
	}

	/** The live Kamui space shared by one owner and the players taken in with them. */
	private static final class Session {
		private final UUID ownerId;
		/**
		 * Absolute overworld time at which the server tick sends every member home.
		 */
		private final long endGameTime;
		/**
		 * Insertion order is kept, so the owner comes first for a cast and pulled players follow
		 * in the order enter accepted them.
		 */
		private final Map<UUID, Role> members = new LinkedHashMap<>();

		private Session(UUID ownerId, long endGameTime) {
			this.ownerId = ownerId;
			this.endGameTime = endGameTime;
		}
	}

	/**
	 * Keyed by the session's owner id; the server tick scans this map for expired sessions.
	 */
	private static final Map<UUID, Session> SESSIONS = new LinkedHashMap<>();
	/**
	 * Keyed by each member's id and pointing at the shared Session; leaveSession removes a player
	 * from both this map and the session's members together.
	 */
	private static final Map<UUID, Session> MEMBERSHIP = new HashMap<>();
	/**
	 * Remembers the chunk each ticket was added for, so releaseOrigin removes the ticket from that
	 * same chunk even after the player has moved.
	 */
	private static final Map<UUID, ChunkPos> ORIGIN_TICKETS = new HashMap<>();
	/**
	 * A per-thread depth counter raised around teleportNow, so isTeleportAllowed lets this class's
	 * own moves through even when they nest.
	 */
	private static final ThreadLocal<Integer> INTERNAL_TELEPORT = ThreadLocal.withInitial(() -> 0);
	/**
	 * Overworld time of the last refusal message per player, used to throttle warnEarlyExit.
	 */
	private static final Map<UUID, Long> LAST_EXIT_WARNING = new HashMap<>();
	/**
	 * Server clock value at which each player's emerge visual ends; tickEmerge and onStartTracking
	 * read it.
	 */
	private static final Map<UUID, Long> EMERGING = new HashMap<>();

	/**
	 * The player whose tick handlers are running right now. Teleports requested for
	 * this player are deferred until the end of the server tick.
	 */
	@Nullable
	private static ServerPlayerEntity tickingPlayer;

	private KamuiSpace() {
	}

	// ------------------------------------------------------------------
	// Queries
	// ------------------------------------------------------------------

	/** The arena is a single fixed location, so occupancy is whether anyone is in it. */
	public static boolean isArenaOccupied() {
		return !MEMBERSHIP.isEmpty();
	}

	public static boolean isInKamui(@Nullable Entity entity) {
		// Only server-side players count, and only while they hold membership: a player whose
		// record is RETURNING has already left MEMBERSHIP and is not in Kamui here.
		return entity instanceof PlayerEntity && !entity.field_70170_p.field_72995_K
				&& MEMBERSHIP.containsKey(entity.func_110124_au());
	}

	@Nullable
	public static Role roleOf(@Nullable Entity entity) {
		if (!isInKamui(entity)) {
			return null;
		}
		// isInKamui has just confirmed the MEMBERSHIP entry, and leaveSession removes it together
		// with the member, so the session lookup finds a session.
		return MEMBERSHIP.get(entity.func_110124_au()).members.get(entity.func_110124_au());
	}

	/** Scales damage dealt by a player who is inside a Kamui space. */
	public static float scaleOutgoingDamage(@Nullable Entity attacker, float amount) {
		Role role = roleOf(attacker);
		// Non-finite, zero or negative amounts pass through unchanged, so the factor never turns a
		// heal or a NaN into something else.
		if (role == null || !Float.isFinite(amount) || amount <= 0.0F) {
			return amount;
		}
		return (float) (amount * role.factor());
	}

	/** True while a durable trip home is pending for {@code player}. */
	public static boolean hasReturnRecord(@Nullable PlayerEntity player) {
		// Checks only that the compound exists; ReturnRecord.read can still return null for a
		// compound without usable coordinates.
		return player != null && player.getPersistentData().func_150297_b(RECORD_KEY, Constants.NBT.TAG_COMPOUND);
	}

	public static int remainingTicks(@Nullable Entity entity) {
		if (!isInKamui(entity)) {
			return 0;
		}
		long left = MEMBERSHIP.get(entity.func_110124_au()).endGameTime - entity.field_70170_p.func_82737_E();
		// A session already past its end gives a negative difference and reports 0; a value beyond
		// the int range is capped at Integer.MAX_VALUE.
		return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, left));
	}

	public static boolean isInternalTeleport() {
		// A count rather than a flag, so a teleport made inside another internal teleport does not
		// clear the permission when it finishes.
		return INTERNAL_TELEPORT.get() > 0;
	}

	/**
	 * Keeps an occupant in the arena and prevents a returning player from being
	 * held back; warns the player when a move is refused.
	 */
	public static boolean isTeleportAllowed(ServerPlayerEntity player, ServerWorld destinationWorld, double x, double y, double z) {
		// Moves made by this class, and players matching either of the two player-state checks
		// also skipped in collectPullTargets, are never blocked.
		if (player == null || isInternalTeleport() || player.func_184812_l_() || player.func_175149_v()) {
			return true;
		}
		boolean allowed = allowsDestination(ReturnRecord.read(player),
				destinationWorld != null && destinationWorld.func_234923_W_() == World.field_234918_g_, x, y, z);
		if (!allowed) {
			warnEarlyExit(player);
		}
		return allowed;
	}

	/**
	 * Only a returning player may go anywhere; everyone else on a trip may only move
	 * within the arena.
	 */
	static boolean allowsDestination(@Nullable ReturnRecord record, boolean overworld, double x, double y, double z) {
		// Example: with no record any move is allowed; with an INSIDE record a move to another
		// dimension is refused, while a move to an overworld point inside the arena is allowed.
		return record == null || record.phase == Phase.RETURNING
				|| (overworld && KamuiArenaLayout.isInsideArena(x, y, z));
	}

	// ------------------------------------------------------------------
	// Casting
	// ------------------------------------------------------------------

	/** The single reason a cast may not proceed, or {@code null} when it may. */
	@Nullable
	public static String blockedReason(ServerPlayerEntity player) {
		// The checks run in order and the first match gives the message, so a dead player gets the
		// first message even when other checks would also fail.
		if (player == null || player.field_71135_a == null || !player.func_70089_S() || player.field_70128_L) {
			return "You cannot reach the Kamui space right now.";
		}
		if (player.field_70170_p.func_234923_W_() != World.field_234918_g_) {
			return "The Kamui space can only be reached from the Overworld.";
		}
		// Either sign of a trip blocks a new cast: a record left from an unfinished return, or
		// live membership.
		if (hasReturnRecord(player) || isInKamui(player)) {
			return "You are already bound to the Kamui space.";
		}
		if (player.func_184187_bx() != null) {
			return "Dismount before opening Kamui.";
		}
		if (SusanooPilotLifecycle.isLockedPilot(player)) {
			return "A piloted Susanoo cannot fit inside the Kamui space.";
		}
		// A stored arena recovery tag also blocks the cast, even when the player is not in a match
		// at the moment.
		if (ShinobiPvpArenaSystem.isInMatch(player) || player.getPersistentData().func_74764_b("iceeramen_pvp_arena_recovery")) {
			return "Kamui cannot be used during a PvP arena match.";
		}
		if (DungeonRunService.isInRun(player)) {
			return "Kamui cannot be used during a dungeon run.";
		}
		if (LoreChuninEventService.isParticipant(player.func_110124_au())
				|| ChuninExamStorySystem.isFinalsFightActive(player)
				|| GeninExamStorySystem.isIrukaFightActive(player)
				|| ShinobiTutorialSystem.isActive(player)) {
			return "Kamui cannot be used during an exam.";
		}
		if (TailedBeastHuntArena.isLocked(player)) {
			return "Kamui cannot be used during a tailed beast hunt.";
		}
		if (VillageMissionEngine.isCompetitiveParticipant(player)
				|| ClanMissionSystem.isSeveringBondsRestricted(player)
				|| ClanMissionSystem.isSurpassingSerpentRestricted(player)
				|| ClanMissionSystem.isHuntForItachiRestricted(player)) {
			return "Kamui cannot be used during this mission.";
		}
		if (SpawnProtectionSystem.isInsideProtectedSpawn(player)) {
			return "Kamui cannot be used inside spawn protection.";
		}
		if (TsukuyomiFieldSystem.isTrapped(player)
				|| ShacklingStakesStatusSystem.isActive(player)
				|| NarakaPathJutsu.isOccupant(player)
				|| NarakaPathJutsu.isCaptive(player)
				|| DustBeamClashService.isParticipant(player)
				|| UzumakiChainsSealingSystem.isSealing(player)) {
			return "You are held by another technique.";
		}
		return null;
	}

	/**
	 * The role a pulled-in target will carry, or {@code null} when that target may
	 * not be pulled. Friendly players are allies; anyone else is an enemy unless
	 * hostile interaction with them is blocked.
	 */
	@Nullable
	static Role pullRole(ServerPlayerEntity owner, ServerPlayerEntity target) {
		// Friendliness is checked first, so a friendly target is an ally even when hostile
		// interaction with them would also be blocked.
		if (JutsuRadialCombat.isFriendlyOrProtectedByCombatRelation(owner, target)) {
			return Role.ALLY;
		}
		if (ShinobiPartyRelations.shouldBlockHostilePlayerInteraction(owner, target)) {
			return null;
		}
		return Role.ENEMY;
	}

	/** Every player Kamui may take with the owner. The owner is never included. */
	public static Map<ServerPlayerEntity, Role> collectPullTargets(ServerPlayerEntity owner) {
		// Insertion order follows the world's player list, and enter later turns that order into
		// pad indices.
		Map<ServerPlayerEntity, Role> targets = new LinkedHashMap<>();
		if (owner == null || !(owner.field_70170_p instanceof ServerWorld)) {
			return targets;
		}
		ServerWorld world = (ServerWorld) owner.field_70170_p;
		Vector3d center = owner.func_174824_e(1.0F);
		double radiusSq = PULL_RADIUS * PULL_RADIUS;
		// A candidate is skipped unless it passes every filter, including blockedReason, so
		// players already on a trip or held by another technique are never pulled.
		for (ServerPlayerEntity candidate : world.func_217369_A()) {
			if (candidate == owner || candidate.func_175149_v() || candidate.func_184812_l_()
					|| !DungeonIsolation.canInteract(owner, candidate)
					|| candidate.func_70068_e(owner) > radiusSq
					|| blockedReason(candidate) != null
					|| !JutsuRadialCombat.hasAreaLineOfEffect(world, center, candidate)) {
				continue;
			}
			Role role = pullRole(owner, candidate);
			if (role != null) {
				targets.put(candidate, role);
			}
		}
		return targets;
	}

	/**
	 * Opens the arena and carries {@code pulled} in with the owner. Returns
	 * {@code false} when the cast is refused, leaving nobody changed.
	 */
	public static boolean enter(ServerPlayerEntity owner, Map<ServerPlayerEntity, Role> pulled) {
		MinecraftServer server = owner == null ? null : owner.func_184102_h();
		ServerWorld overworld = server == null ? null : server.func_71218_a(World.field_234918_g_);
		// Every refusal happens here, before any session, record or teleport exists, so a refused
		// cast changes nothing.
		if (overworld == null || owner.field_70170_p != overworld
				|| !KamuiArenaBuilder.isReady(overworld) || blockedReason(owner) != null) {
			return false;
		}
		// The end is an absolute time: current overworld time plus the possibly adjusted
		// STAY_TICKS.
		Session session = new Session(owner.func_110124_au(), overworld.func_82737_E()
				+ UchihaKakashiObitoCombo.kamuiDuration(owner, STAY_TICKS));
		List<ServerPlayerEntity> travellers = new ArrayList<>();
		travellers.add(owner);
		session.members.put(owner.func_110124_au(), Role.USER);
		// Each pulled player is checked again because the map may be out of date by the time the
		// cast lands; duplicates and the owner are skipped.
		for (Map.Entry<ServerPlayerEntity, Role> entry : pulled.entrySet()) {
			ServerPlayerEntity target = entry.getKey();
			if (target == null || target == owner || blockedReason(target) != null
					|| session.members.containsKey(target.func_110124_au())) {
				continue;
			}
			session.members.put(target.func_110124_au(), entry.getValue());
			travellers.add(target);
		}
		// Holds the arena chunks and marks the arena dirty before anyone is moved into it.
		KamuiArenaBuilder.holdChunks(overworld, EMERGE_TICKS);
		KamuiArenaBuilder.markDirty(overworld);
		SESSIONS.put(owner.func_110124_au(), session);
		// The index doubles as the arrival pad, so the owner lands on pad 0 and the first pulled
		// player on pad 1.
		for (int i = 0; i < travellers.size(); i++) {
			ServerPlayerEntity traveller = travellers.get(i);
			Role role = session.members.get(traveller.func_110124_au());
			ReturnRecord record = ReturnRecord.capture(traveller, owner.func_110124_au(), role, i);
			// The record is written before this traveller is moved.
			record.write(traveller);
			// Membership goes in right after the record, so the player tick sees a live session
			// once the trip has begun.
			MEMBERSHIP.put(traveller.func_110124_au(), session);
			// The origin chunk is taken from the traveller's position before moveToPad moves them.
			holdOrigin(overworld, traveller);
			ShinobiSquadSystem.recallForClanMission(traveller);
			swirl(overworld, traveller.func_213303_ch(), traveller.func_213302_cg(), false);
			moveToPad(traveller, record, overworld);
			applySpeedModifier(traveller, role);
			if (traveller != owner) {
				traveller.func_146105_b(new StringTextComponent(role == Role.ALLY
						? "You were drawn into the Kamui space alongside an ally."
						: "You were dragged into the Kamui space."), true);
			}
		}
		return true;
	}

	/**
	 * Drops one player into the arena as an enemy at a random pad, under the same
	 * return guarantee as a cast.
	 */
	public static boolean banish(ServerPlayerEntity target, int stayTicks) {
		MinecraftServer server = target == null ? null : target.func_184102_h();
		ServerWorld overworld = server == null ? null : server.func_71218_a(World.field_234918_g_);
		if (overworld == null || target.field_70170_p != overworld
				|| !KamuiArenaBuilder.isReady(overworld) || blockedReason(target) != null) {
			return false;
		}
		// A banished player owns their own session, so it expires on its own schedule and ends
		// when they leave.
		Session session = new Session(target.func_110124_au(), overworld.func_82737_E() + stayTicks);
		session.members.put(target.func_110124_au(), Role.ENEMY);
		KamuiArenaBuilder.holdChunks(overworld, EMERGE_TICKS);
		KamuiArenaBuilder.markDirty(overworld);
		SESSIONS.put(target.func_110124_au(), session);
		int pads = KamuiArenaLayout.getArrivalPads().size();
		// Picks a pad from 1 up to pads - 1, never pad 0; with 5 pads, nextInt(4) gives 0 to 3, so
		// the pad is 1 to 4.
		int pad = 1 + overworld.field_73012_v.nextInt(Math.max(1, pads - 1));
		ReturnRecord record = ReturnRecord.capture(target, target.func_110124_au(), Role.ENEMY, pad);
		record.write(target);
		MEMBERSHIP.put(target.func_110124_au(), session);
		holdOrigin(overworld, target);
		ShinobiSquadSystem.recallForClanMission(target);
		swirl(overworld, target.func_213303_ch(), target.func_213302_cg(), false);
		moveToPad(target, record, overworld);
		applySpeedModifier(target, Role.ENEMY);
		target.func_146105_b(new StringTextComponent("You were pulled into the Kamui space."), true);
		return true;
	}

	/**
	 * Moves a traveller onto their arrival pad inside the arena and books the
	 * attempt. The pad is remembered on the record, so retries go to the same pad.
	 */
	private static void moveToPad(ServerPlayerEntity player, ReturnRecord record, ServerWorld overworld) {
		Vector3d pad = KamuiArenaLayout.arrivalPosition(record.pad);
		float yaw = KamuiArenaLayout.arrivalYaw(record.pad);
		// Loads the pad's chunk first so the teleport has a loaded destination.
		KamuiArenaBuilder.loadChunkNow(overworld, pad);
		// The count is raised only after the move, so a retry logs attempts + 1 as the attempt now
		// being made.
		if (record.attempts > 0) {
			LOGGER.info("Retrying Kamui arrival for {} (attempt {}); still at {}.",
					player.func_200200_C_().getString(), record.attempts + 1, player.func_213303_ch());
		}
		// The move may be queued until the end of the server tick; whether the player arrived is
		// checked on later player ticks.
		teleport(player, overworld, pad, yaw, 0.0F);
		beginEmerge(player);
		record.attempts++;
		// Stamping the time makes the player tick wait VERIFY_RETRY_TICKS before judging this
		// attempt.
		record.lastAttempt = overworld.func_82737_E();
		record.write(player);
		swirl(overworld, pad, player.func_213302_cg(), true);
	}

	/** Early exit for a player inside the Kamui space; it runs the full return pipeline. */
	public static boolean leaveEarly(ServerPlayerEntity player) {
		ReturnRecord record = player == null ? null : ReturnRecord.read(player);
		// Refused when there is no trip, when the trip is already heading home, or when the player
		// no longer holds membership.
		if (record == null || record.phase == Phase.RETURNING || !isInKamui(player)) {
			return false;
		}
		beginReturn(player, record);
		return true;
	}

	// ------------------------------------------------------------------
	// Return pipeline
	// ------------------------------------------------------------------

	/**
	 * Marks the player as homeward-bound and sends them. Membership is released
	 * immediately; the player tick keeps retrying until the player is out of the arena.
	 */
	private static void beginReturn(ServerPlayerEntity player, ReturnRecord record) {
		// Membership is released first, so the arena can empty and the player stops counting as an
		// occupant.
		leaveSession(player.func_110124_au());
		removeSpeedModifier(player);
		KamuiPhasing.end(player);
		// RETURNING makes allowsDestination accept any target, so the return teleport and later
		// moves are not refused.
		record.phase = Phase.RETURNING;
		// The counter restarts so the return gets its own budget of MAX_ATTEMPTS, whatever the
		// outbound phase used.
		record.attempts = 0;
		// The large negative stamp makes now - lastAttempt at least VERIFY_RETRY_TICKS on the next
		// check, so a failed first attempt is retried without waiting.
		record.lastAttempt = -4611686018427387904L;
		record.write(player);
		attemptReturn(player, record);
	}

	/** One return attempt: safe ground near the recorded spot, or the world spawn. */
	private static void attemptReturn(ServerPlayerEntity player, ReturnRecord record) {
		MinecraftServer server = player.func_184102_h();
		if (server == null) {
			return;
		}
		ServerWorld target = server.func_71218_a(record.dimensionKey());
		Vector3d destination = null;
		// Once the return has failed MAX_ATTEMPTS times the recorded spot is no longer searched;
		// example: at attempts 10 the player goes straight to the world spawn.
		if (target != null && record.attempts < MAX_ATTEMPTS) {
			KamuiArenaBuilder.loadChunkNow(target, new Vector3d(record.x, record.y, record.z));
			destination = findSafeSpot(target, player, new Vector3d(record.x, record.y, record.z));
		}
		if (destination == null) {
			LOGGER.warn("Kamui return for {} fell back to the world spawn ({}).", player.func_200200_C_().getString(),
					target == null ? "home dimension missing"
							: record.attempts >= MAX_ATTEMPTS
									? "home teleport failed " + record.attempts + " times"
									: "no safe spot at " + record.x + ", " + record.y + ", " + record.z);
			// Getting home alive beats getting home exactly.
			target = server.func_71218_a(World.field_234918_g_);
			destination = worldSpawn(target);
		}
		// The departure world and position are read before the move; they feed the swirl, the
		// attempt time and the item search.
		ServerWorld departure = (ServerWorld) player.field_70170_p;
		swirl(departure, player.func_213303_ch(), player.func_213302_cg(), false);
		teleport(player, target, destination, record.yaw, record.pitch);
		beginEmerge(player);
		record.attempts++;
		// The attempt is timed on the departure world's clock, the same kind of clock the player
		// tick compares against.
		record.lastAttempt = departure.func_82737_E();
		record.write(player);
		swirl(target, destination, player.func_213302_cg(), true);
		// Items the player owns are carried along only when the destination is in the same world
		// as the arena.
		relocateOwnedItems(departure, player, target, destination);
	}

	/** A return has happened once the player is not riding and is outside the arena. */
	private static boolean hasReturned(ServerPlayerEntity player, ReturnRecord record) {
		// Being out of the arena and not riding counts as home, even if the player is not at the
		// recorded spot.
		return player.func_184187_bx() == null
				&& !KamuiArenaLayout.isInsideArena(player.func_226277_ct_(), player.func_226278_cu_(), player.func_226281_cx_());
	}

	private static void finishReturn(ServerPlayerEntity player) {
		// Clearing the record ends the trip; on the next tick the player is treated as not
		// travelling.
		ReturnRecord.clear(player);
		releaseOrigin(player);
		removeSpeedModifier(player);
		// Fall distance gathered during the trip must not carry over.
		player.field_70143_R = 0.0F;
	}

	/** Forgets a player's session membership and drops the session once nobody is left in it. */
	private static void leaveSession(UUID playerId) {
		Session session = MEMBERSHIP.remove(playerId);
		if (session != null) {
			session.members.remove(playerId);
			if (session.members.isEmpty()) {
				SESSIONS.remove(session.ownerId);
			}
		}
		// Repair is requested every time the last member leaves, whichever path removed them.
		if (MEMBERSHIP.isEmpty()) {
			// The arena is empty, so it may be repaired.
			KamuiArenaBuilder.requestRepair();
		}
	}

	// ------------------------------------------------------------------
	// Ticking
	// ------------------------------------------------------------------

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || SESSIONS.isEmpty()) {
			return;
		}
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		ServerWorld overworld = server == null ? null : server.func_71218_a(World.field_234918_g_);
		if (overworld == null) {
			return;
		}
		long now = overworld.func_82737_E();
		List<Session> expired = new ArrayList<>();
		// Expired sessions are collected first, so SESSIONS is not changed while it is being
		// iterated.
		for (Session session : SESSIONS.values()) {
			if (now >= session.endGameTime) {
				expired.add(session);
			}
		}
		for (Session session : expired) {
			SESSIONS.remove(session.ownerId);
			// Membership is removed before beginReturn, so its leaveSession call finds no session;
			// members who are offline keep their record and are sent home by the player tick after
			// they rejoin.
			for (UUID memberId : new ArrayList<>(session.members.keySet())) {
				MEMBERSHIP.remove(memberId);
				ServerPlayerEntity member = server.func_184103_al().func_177451_a(memberId);
				ReturnRecord record = member == null ? null : ReturnRecord.read(member);
				if (record != null) {
					beginReturn(member, record);
				}
			}
			session.members.clear();
		}
		if (MEMBERSHIP.isEmpty()) {
			KamuiArenaBuilder.requestRepair();
		}
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) event.player;
		// Runs before the alive and connection checks, so an emerge visual still ends for a dead
		// player.
		tickEmerge(player);
		if (player.field_71135_a == null || !player.func_70089_S()) {
			return;
		}
		ReturnRecord record = ReturnRecord.read(player);
		if (record == null) {
			// Not travelling: nobody may stand in the arena without a trip.
			removeSpeedModifier(player);
			// A player with no record and no membership who stands inside the arena footprint,
			// within a fixed height band, is sent to the world spawn unless either player-state
			// check holds.
			if (player.field_70173_aa % EJECT_CHECK_INTERVAL == 0 && !player.func_184812_l_() && !player.func_175149_v()
					&& !MEMBERSHIP.containsKey(player.func_110124_au())
					&& KamuiArenaLayout.isInsideFootprint(player.func_226277_ct_(), player.func_226281_cx_())
					&& player.func_226278_cu_() >= 165.0D
					&& player.func_226278_cu_() <= 243.0D) {
				eject(player);
			}
			return;
		}

		long now = player.field_70170_p.func_82737_E();
		Session session = MEMBERSHIP.get(player.func_110124_au());
		switch (record.phase) {
			case OUTBOUND:
			case INSIDE:
				// A record without a session happens after a logout, a server stop or an expiry
				// while offline; the player is sent home at once.
				if (session == null) {
					// The session is gone but the trip home was never made.
					beginReturn(player, record);
					return;
				}
				boolean inside = KamuiArenaLayout.isInsideArena(player.func_226277_ct_(), player.func_226278_cu_(),
						player.func_226281_cx_());
				if (inside) {
					// The record is rewritten only when the phase or counter changes, not on every
					// tick spent inside.
					if (record.phase == Phase.OUTBOUND || record.attempts != 0) {
						record.phase = Phase.INSIDE;
						record.attempts = 0;
						record.write(player);
					}
					// Fall distance is cleared on each tick spent in the arena.
					player.field_70143_R = 0.0F;
					// Cheap to repeat on every tick: applySpeedModifier returns early when the
					// same modifier is already present.
					applySpeedModifier(player, session.members.get(player.func_110124_au()));
				} else if (now - record.lastAttempt >= VERIFY_RETRY_TICKS) {
					if (record.attempts < MAX_ATTEMPTS && player.field_70170_p instanceof ServerWorld) {
						// Only a player who was already seen inside is logged as moved out; an
						// OUTBOUND player has simply not arrived yet.
						if (record.phase == Phase.INSIDE) {
							LOGGER.warn("{} was moved out of the Kamui space to {} mid-trip; putting them back.",
									player.func_200200_C_().getString(), player.func_213303_ch());
						}
						ServerWorld overworld = player.func_184102_h().func_71218_a(World.field_234918_g_);
						moveToPad(player, record, overworld);
					} else {
						LOGGER.warn("Could not keep {} in the Kamui space after {} attempts (at {}); sending them home.",
								player.func_200200_C_().getString(), record.attempts, player.func_213303_ch());
						beginReturn(player, record);
					}
				}
				return;
			case RETURNING:
			default:
				// Returns are checked on every tick, so a player who lands outside the arena
				// finishes at once; otherwise attemptReturn repeats every VERIFY_RETRY_TICKS.
				if (hasReturned(player, record)) {
					finishReturn(player);
				} else if (now - record.lastAttempt >= VERIFY_RETRY_TICKS) {
					attemptReturn(player, record);
				}
		}
	}

	// ------------------------------------------------------------------
	// Lifecycle and known interactions
	// ------------------------------------------------------------------

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			// The record stays behind and drives the return on rejoin.
			leaveSession(event.getPlayer().func_110124_au());
			releaseOrigin((ServerPlayerEntity) event.getPlayer());
			LAST_EXIT_WARNING.remove(event.getPlayer().func_110124_au());
			EMERGING.remove(event.getPlayer().func_110124_au());
		}
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		if (event.getEntityLiving() instanceof ServerPlayerEntity && !event.isCanceled()) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
			// Only live members are handled; the record stays in persistent data, and onClone does
			// not copy it on a death clone.
			if (MEMBERSHIP.containsKey(player.func_110124_au())) {
				// Death is a legitimate way out of the session.
				leaveSession(player.func_110124_au());
				removeSpeedModifier(player);
				releaseOrigin(player);
			}
		}
	}

	/**
	 * Drops of a player who dies inside the arena are moved to that player's recorded
	 * return spot, when it lies in the same world.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onDrops(LivingDropsEvent event) {
		if (!(event.getEntityLiving() instanceof ServerPlayerEntity) || event.isCanceled()) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
		ReturnRecord record = ReturnRecord.read(player);
		if (record == null || player.func_184102_h() == null
				|| !KamuiArenaLayout.isInsideArena(player.func_226277_ct_(), player.func_226278_cu_(), player.func_226281_cx_())) {
			return;
		}
		ServerWorld target = player.func_184102_h().func_71218_a(record.dimensionKey());
		// Drops are moved only when the player died in the same world as the recorded spot;
		// otherwise they stay where they fell.
		if (target == null || target != player.field_70170_p) {
			return;
		}
		for (ItemEntity drop : event.getDrops()) {
			drop.func_70107_b(record.x, record.y + 0.25D, record.z);
			// Motion is cleared so the drops stay at the recorded spot.
			drop.func_213317_d(Vector3d.field_186680_a);
		}
		releaseOrigin(player);
	}

	/** Carries a pending return record over to the new player entity on a non-death clone. */
	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		// Only a non-death clone carries the record over, so it keeps driving the trip on the new
		// entity.
		if (event.isWasDeath()) {
			return;
		}
		CompoundNBT original = event.getOriginal().getPersistentData();
		if (original.func_150297_b(RECORD_KEY, Constants.NBT.TAG_COMPOUND)) {
			event.getPlayer().getPersistentData().func_218657_a(RECORD_KEY,
					original.func_74775_l(RECORD_KEY).func_74737_b());
		}
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		// Only in-memory state is cleared; records in player NBT survive, and the player tick
		// sends those players home after the next start.
		SESSIONS.clear();
		MEMBERSHIP.clear();
		ORIGIN_TICKETS.clear();
		LAST_EXIT_WARNING.clear();
		EMERGING.clear();
		DEFERRED.clear();
		tickingPlayer = null;
	}

	/** Sends the emerge visual to a player who starts tracking someone still emerging. */
	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		if (!(event.getPlayer() instanceof ServerPlayerEntity)
				|| !(event.getTarget() instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity target = (ServerPlayerEntity) event.getTarget();
		Long until = EMERGING.get(target.func_110124_au());
		if (until == null || target.func_184102_h() == null) {
			return;
		}
		// Sends the elapsed part of the effect; example: until 1040 at server tick 1030 leaves 10,
		// so the visual starts 30 ticks in.
		long left = until - target.func_184102_h().func_71259_af();
		if (left > 0) {
			IceeMenuNetwork.sendStatusVisualTo((ServerPlayerEntity) event.getPlayer(),
					target, EMERGE_STATUS_ID, true, (int) Math.max(0L, EMERGE_TICKS - left));
		}
	}

	/** Marks the player as mid-arrival and sends the emerge status visual. */
	static void beginEmerge(ServerPlayerEntity player) {
		if (player.func_184102_h() == null) {
			return;
		}
		// Ends EMERGE_TICKS after now on the server clock; a newer emerge replaces the older end
		// time.
		EMERGING.put(player.func_110124_au(), (long) player.func_184102_h().func_71259_af() + EMERGE_TICKS);
		IceeMenuNetwork.sendStatusVisual(player, EMERGE_STATUS_ID, true, 0);
	}

	private static void tickEmerge(ServerPlayerEntity player) {
		Long until = EMERGING.get(player.func_110124_au());
		// The end is reached on the first tick at or after the stored time, and the visual is
		// switched off once.
		if (until != null && player.func_184102_h() != null && player.func_184102_h().func_71259_af() >= until) {
			EMERGING.remove(player.func_110124_au());
			IceeMenuNetwork.sendStatusVisual(player, EMERGE_STATUS_ID, false, 0);
		}
	}

	// ------------------------------------------------------------------
	// Teleport deferral
	// ------------------------------------------------------------------

	private static final Map<UUID, DeferredTeleport> DEFERRED = new LinkedHashMap<>();

	private static final class DeferredTeleport {
		private final ServerPlayerEntity player;
		private final ServerWorld world;
		private final Vector3d destination;
		private final float yaw;
		private final float pitch;

		private DeferredTeleport(ServerPlayerEntity player, ServerWorld world, Vector3d destination, float yaw, float pitch) {
			this.player = player;
			this.world = world;
			this.destination = destination;
			this.yaw = yaw;
			this.pitch = pitch;
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void markTickStart(TickEvent.PlayerTickEvent event) {
		// Recorded at START with the highest priority, so it is in place before any other handler
		// in this player's tick asks for a teleport.
		if (event.phase == TickEvent.Phase.START && event.player instanceof ServerPlayerEntity) {
			tickingPlayer = (ServerPlayerEntity) event.player;
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void markTickEnd(TickEvent.PlayerTickEvent event) {
		// Cleared only when the ending tick belongs to the same player, so a mismatch leaves the
		// field alone.
		if (event.phase == TickEvent.Phase.END && event.player == tickingPlayer) {
			tickingPlayer = null;
		}
	}

	/** Performs the queued teleports at the end of the server tick. */
	@SubscribeEvent
	public static void flushDeferredTeleports(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || DEFERRED.isEmpty()) {
			return;
		}
		// The queue is copied and emptied first, so teleports requested while it is being flushed
		// start a fresh queue.
		List<DeferredTeleport> batch = new ArrayList<>(DEFERRED.values());
		DEFERRED.clear();
		// No player tick is running now, so these moves must not be deferred again.
		tickingPlayer = null;
		for (DeferredTeleport deferred : batch) {
			// Players who were removed or lost their connection since the request are skipped.
			if (deferred.player.field_70128_L || deferred.player.field_71135_a == null) {
				continue;
			}
			teleportNow(deferred.player, deferred.world, deferred.destination, deferred.yaw, deferred.pitch);
		}
	}

	/**
	 * Moves a player, deferring the move when it is requested during that player's
	 * own tick.
	 */
	static void teleport(ServerPlayerEntity player, ServerWorld world, Vector3d destination, float yaw, float pitch) {
		// Only moves for the player whose tick is running are queued; moves for anyone else happen
		// at once.
		if (player == tickingPlayer) {
			DEFERRED.put(player.func_110124_au(), new DeferredTeleport(player, world, destination, yaw, pitch));
			return;
		}
		teleportNow(player, world, destination, yaw, pitch);
	}

	private static void teleportNow(ServerPlayerEntity player, ServerWorld world, Vector3d destination, float yaw, float pitch) {
		INTERNAL_TELEPORT.set(INTERNAL_TELEPORT.get() + 1);
		try {
			// Leave any mount before moving.
			player.func_184210_p();
			// Motion and fall distance are cleared before and after the move so
			// nothing carries over to the destination.
			player.func_213317_d(Vector3d.field_186680_a);
			player.field_70143_R = 0.0F;
			player.func_200619_a(world, destination.field_72450_a, destination.field_72448_b, destination.field_72449_c, yaw, pitch);
			player.field_70143_R = 0.0F;
			player.func_213317_d(Vector3d.field_186680_a);
			// Force the motion update out to the client.
			player.field_70133_I = true;
		} finally {
			// Decremented in finally, so an exception during the move cannot leave later teleports
			// looking internal.
			INTERNAL_TELEPORT.set(INTERNAL_TELEPORT.get() - 1);
		}
	}

	/**
	 * A player standing in the arena with no return record and no session is sent
	 * to the world spawn.
	 */
	private static void eject(ServerPlayerEntity player) {
		LOGGER.warn("Ejecting {} from the Kamui space to the world spawn: inside the arena at {} with no Kamui trip.",
				player.func_200200_C_().getString(), player.func_213303_ch());
		MinecraftServer server = player.func_184102_h();
		ServerWorld overworld = server == null ? null : server.func_71218_a(World.field_234918_g_);
		if (overworld == null) {
			return;
		}
		// Yaw and pitch are kept, so only the position changes.
		teleport(player, overworld, worldSpawn(overworld), player.field_70177_z, player.field_70125_A);
		player.func_146105_b(new StringTextComponent(REJECTED_MESSAGE), true);
	}

	private static void warnEarlyExit(ServerPlayerEntity player) {
		long now = player.field_70170_p.func_82737_E();
		Long last = LAST_EXIT_WARNING.get(player.func_110124_au());
		// At most one message every 40 ticks; example: a warning at 200 suppresses further ones
		// until tick 240.
		if (last == null || now - last >= 40L) {
			LAST_EXIT_WARNING.put(player.func_110124_au(), now);
			player.func_146105_b(new StringTextComponent(EARLY_EXIT_MESSAGE), true);
		}
	}

	static Vector3d worldSpawn(ServerWorld world) {
		BlockPos spawn = world.func_241135_u_();
		// Uses the top of the heightmap column at the spawn point, centred on the block, so the
		// player lands on the surface.
		BlockPos top = world.func_205770_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, spawn);
		return new Vector3d(top.func_177958_n() + 0.5D, top.func_177956_o(), top.func_177952_p() + 0.5D);
	}

	/**
	 * Finds a collision-free, liquid-free spot for the player near {@code exact},
	 * searching the nearest offsets first, or {@code null} when there is none.
	 */
	@Nullable
	static Vector3d findSafeSpot(ServerWorld world, ServerPlayerEntity player, Vector3d exact) {
		// The box has the player's width and height, with the feet at exact.
		double half = player.func_213311_cf() / 2.0D;
		AxisAlignedBB box = new AxisAlignedBB(exact.field_72450_a - half, exact.field_72448_b, exact.field_72449_c - half,
				exact.field_72450_a + half, exact.field_72448_b + player.func_213302_cg(), exact.field_72449_c + half);
		// The first offset whose moved box passes both world checks wins; offsets are tried
		// nearest first.
		for (BlockPos offset : SAFE_OFFSETS) {
			AxisAlignedBB moved = box.func_72317_d(offset.func_177958_n(), offset.func_177956_o(), offset.func_177952_p());
			if (world.func_226665_a__(player, moved) && !world.func_72953_d(moved)) {
				// The offset is added to the exact point, so its fractional coordinates are kept.
				return exact.func_72441_c(offset.func_177958_n(), offset.func_177956_o(), offset.func_177952_p());
			}
		}
		return null;
	}

	private static List<BlockPos> createSafeOffsets() {
		List<BlockPos> offsets = new ArrayList<>();
		int r = SAFE_SEARCH_RADIUS;
		for (int dx = -r; dx <= r; dx++) {
			for (int dy = -r; dy <= r; dy++) {
				for (int dz = -r; dz <= r; dz++) {
					// Keeps offsets inside a sphere of radius 4, where dx² + dy² + dz² <= 16.
					if (dx * dx + dy * dy + dz * dz <= r * r) {
						offsets.add(new BlockPos(dx, dy, dz));
					}
				}
			}
		}
		offsets.sort((first, second) -> {
			int firstDistance = first.func_177958_n() * first.func_177958_n() + first.func_177956_o() * first.func_177956_o()
					+ first.func_177952_p() * first.func_177952_p();
			int secondDistance = second.func_177958_n() * second.func_177958_n() + second.func_177956_o() * second.func_177956_o()
					+ second.func_177952_p() * second.func_177952_p();
			if (firstDistance != secondDistance) {
				return Integer.compare(firstDistance, secondDistance);
			}
			// Equal distances put the smallest vertical change first; example: at distance 1 the
			// four offsets with dy = 0 come before (0, -1, 0) and (0, 1, 0).
			return Integer.compare(Math.abs(first.func_177956_o()), Math.abs(second.func_177956_o()));
		});
		return Collections.unmodifiableList(offsets);
	}

	// ------------------------------------------------------------------
	// Attribute modifier
	// ------------------------------------------------------------------

	static void applySpeedModifier(ServerPlayerEntity player, @Nullable Role role) {
		ModifiableAttributeInstance speed = player.func_110148_a(Attributes.field_233821_d_);
		if (speed == null) {
			return;
		}
		// A null role, as returned for a player missing from the session, leaves any current
		// modifier as it is.
		if (role == null) {
			return;
		}
		AttributeModifier existing = speed.func_111127_a(SPEED_MODIFIER_ID);
		// An identical modifier is left alone, so per-tick calls neither rebuild it nor resync the
		// combat summary.
		if (existing != null && existing.func_111164_d() == role.bonus()
				&& existing.func_220375_c() == AttributeModifier.Operation.MULTIPLY_TOTAL) {
			return;
		}
		// The old modifier is removed before the new one is added under the same id.
		speed.func_188479_b(SPEED_MODIFIER_ID);
		speed.func_233767_b_(new AttributeModifier(SPEED_MODIFIER_ID, "Kamui Space Movement Speed",
				role.bonus(), AttributeModifier.Operation.MULTIPLY_TOTAL));
		StatusController.syncCombatModifierSummary(player);
	}

	static void removeSpeedModifier(ServerPlayerEntity player) {
		ModifiableAttributeInstance speed = player.func_110148_a(Attributes.field_233821_d_);
		// Syncs only when a modifier was actually removed, so the per-tick call on non-travellers
		// costs nothing.
		if (speed != null && speed.func_111127_a(SPEED_MODIFIER_ID) != null) {
			speed.func_188479_b(SPEED_MODIFIER_ID);
			StatusController.syncCombatModifierSummary(player);
		}
	}

	// ------------------------------------------------------------------
	// Origin chunk pin
	// ------------------------------------------------------------------

	/** Keeps the chunk the player left from loaded while they are away. */
	private static void holdOrigin(ServerWorld world, ServerPlayerEntity player) {
		ChunkPos chunk = new ChunkPos(player.func_233580_cy_());
		// Any older ticket for this player is released first, so a player holds at most one origin
		// pin.
		releaseOrigin(player);
		world.func_72863_F().func_217228_a(ORIGIN_TICKET, chunk, 1, player.func_110124_au());
		ORIGIN_TICKETS.put(player.func_110124_au(), chunk);
	}

	private static void releaseOrigin(ServerPlayerEntity player) {
		ChunkPos chunk = ORIGIN_TICKETS.remove(player.func_110124_au());
		MinecraftServer server = player.func_184102_h();
		ServerWorld overworld = server == null ? null : server.func_71218_a(World.field_234918_g_);
		// Tickets are removed from the overworld, the world holdOrigin is given in both enter and
		// banish.
		if (chunk != null && overworld != null) {
			overworld.func_72863_F().func_217222_b(ORIGIN_TICKET, chunk, 1, player.func_110124_au());
		}
	}

	// ------------------------------------------------------------------
	// Item ownership
	// ------------------------------------------------------------------

	/**
	 * Moves items owned by the returning player from the arena to their destination,
	 * when the destination lies in the same world.
	 */
	private static void relocateOwnedItems(ServerWorld departure, ServerPlayerEntity player, ServerWorld target, Vector3d destination) {
		if (departure != target) {
			return;
		}
		// A fixed box is searched; only item entities whose owner id equals the player's UUID are
		// moved.
		AxisAlignedBB arena = new AxisAlignedBB(5853.0D, 167.0D, -5950.0D, 5949.0D, 242.0D, -5854.0D);
		for (ItemEntity item : departure.func_175647_a(ItemEntity.class, arena,
				candidate -> player.func_110124_au().equals(candidate.func_200214_m()))) {
			item.func_70107_b(destination.field_72450_a, destination.field_72448_b + 0.25D, destination.field_72449_c);
			item.func_213317_d(Vector3d.field_186680_a);
		}
	}

	// ------------------------------------------------------------------
	// Feedback
	// ------------------------------------------------------------------

	/** Plays the Kamui swirl visual and sound at departure or arrival. */
	private static void swirl(ServerWorld world, Vector3d at, float height, boolean arrival) {
		if (world == null || at == null) {
			return;
		}
		// The burst and sound are centred at half the given height above the position.
		Vector3d center = new Vector3d(at.field_72450_a, at.field_72448_b + height * 0.5D, at.field_72449_c);
		JutsuVisualBurstNetwork.send(world, 33,
				center, new Vector3d(0.0D, 1.0D, 0.0D), 1.0F, 37, world.field_73012_v.nextInt(), 64.0D);
		KamuiSounds.playAt(world, center, arrival ? KamuiSounds.EMERGE : KamuiSounds.WARP, 1.5F, 1.0F);
	}

	// ------------------------------------------------------------------
	// Persisted return record
	// ------------------------------------------------------------------

	static final class ReturnRecord {
		/**
		 * The final fields are a snapshot of where the player left from, taken by capture before
		 * the first move.
		 */
		final String dimension;
		final double x;
		final double y;
		final double z;
		final float yaw;
		final float pitch;
		final UUID sessionOwner;
		final Role role;
		final int pad;

		/**
		 * The mutable trio is changed in memory and stored again with write after each change.
		 */
		Phase phase;
		int attempts;
		long lastAttempt;

		ReturnRecord(String dimension, double x, double y, double z, float yaw, float pitch,
				UUID sessionOwner, Role role, int pad, Phase phase, int attempts, long lastAttempt) {
			this.dimension = dimension;
			this.x = x;
			this.y = y;
			this.z = z;
			this.yaw = yaw;
			this.pitch = pitch;
			this.sessionOwner = sessionOwner;
			this.role = role;
			this.pad = pad;
			this.phase = phase;
			this.attempts = attempts;
			this.lastAttempt = lastAttempt;
		}

		static ReturnRecord capture(ServerPlayerEntity player, UUID sessionOwner, Role role, int pad) {
			return new ReturnRecord(player.field_70170_p.func_234923_W_().func_240901_a_().toString(),
					player.func_226277_ct_(), player.func_226278_cu_(), player.func_226281_cx_(),
					player.field_70177_z, player.field_70125_A,
					sessionOwner, role, pad, Phase.OUTBOUND, 0, -4611686018427387904L);
		}

		RegistryKey<World> dimensionKey() {
			// An id that cannot be parsed falls back to the overworld key.
			ResourceLocation location = ResourceLocation.func_208304_a(dimension);
			return location == null ? World.field_234918_g_
					: RegistryKey.func_240903_a_(Registry.field_239699_ae_, location);
		}

		CompoundNBT toNbt() {
			CompoundNBT nbt = new CompoundNBT();
			nbt.func_74778_a("dimension", dimension);
			nbt.func_74780_a("x", x);
			nbt.func_74780_a("y", y);
			nbt.func_74780_a("z", z);
			nbt.func_74776_a("yaw", yaw);
			nbt.func_74776_a("pitch", pitch);
			// The owner id is optional in NBT, and fromNbt reads it back as null when absent.
			if (sessionOwner != null) {
				nbt.func_186854_a("session_owner", sessionOwner);
			}
			nbt.func_74778_a("role", role.name());
			nbt.func_74768_a("pad", pad);
			nbt.func_74778_a("phase", phase.name());
			nbt.func_74768_a("attempts", attempts);
			nbt.func_74772_a("last_attempt", lastAttempt);
			return nbt;
		}

		@Nullable
		static ReturnRecord fromNbt(CompoundNBT nbt) {
			// Without finite numeric x, y and z there is nowhere to return to, so the record reads
			// as null.
			if (nbt == null || !nbt.func_150297_b("x", Constants.NBT.TAG_ANY_NUMERIC)
					|| !nbt.func_150297_b("y", Constants.NBT.TAG_ANY_NUMERIC)
					|| !nbt.func_150297_b("z", Constants.NBT.TAG_ANY_NUMERIC)) {
				return null;
			}
			double x = nbt.func_74769_h("x");
			double y = nbt.func_74769_h("y");
			double z = nbt.func_74769_h("z");
			if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
				return null;
			}
			String dimension = nbt.func_74779_i("dimension");
			// A missing or empty dimension is read as the overworld.
			if (dimension.isEmpty()) {
				dimension = World.field_234918_g_.func_240901_a_().toString();
			}
			UUID owner = nbt.func_186855_b("session_owner") ? nbt.func_186857_a("session_owner") : null;
			return new ReturnRecord(dimension, x, y, z, nbt.func_74760_g("yaw"), nbt.func_74760_g("pitch"),
					owner, Role.byName(nbt.func_74779_i("role")), nbt.func_74762_e("pad"),
					Phase.byName(nbt.func_74779_i("phase")), nbt.func_74762_e("attempts"),
					nbt.func_150297_b("last_attempt", Constants.NBT.TAG_ANY_NUMERIC) ? nbt.func_74763_f("last_attempt")
							: -4611686018427387904L);
		}

		@Nullable
		static ReturnRecord read(PlayerEntity player) {
			CompoundNBT data = player.getPersistentData();
			return data.func_150297_b(RECORD_KEY, Constants.NBT.TAG_COMPOUND)
					? fromNbt(data.func_74775_l(RECORD_KEY)) : null;
		}

		void write(PlayerEntity player) {
			player.getPersistentData().func_218657_a(RECORD_KEY, toNbt());
		}

		static void clear(PlayerEntity player) {
			player.getPersistentData().func_82580_o(RECORD_KEY);
		}
	}

	/**
	 * Clears only sessions, membership and origin tickets; the other maps and the teleport queue
	 * are left as they are.
	 */
	static void resetForTests() {
		SESSIONS.clear();
		MEMBERSHIP.clear();
		ORIGIN_TICKETS.clear();
	}
}
