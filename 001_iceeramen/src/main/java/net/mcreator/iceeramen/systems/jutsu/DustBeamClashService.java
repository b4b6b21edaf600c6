/*
 * Runs a server-side tug-of-war between two opposing dust beams. tryStartClash looks for a second
 * eligible beam whose segment nearly meets the first, then opens a session that is indexed in
 * three static maps. At the end of each server tick every session advances. Players score by
 * pressing the shown W/A/S/D prompt through handleInput, non-player sides score on a timer, and
 * the score gap drives a spring-damped push that lengthens one beam and shortens the other. After
 * the active phase, a resolution animation carries the winner's beam to the loser, and finish then
 * deals damage and roots and silences the loser. While a session lives, damage to or from either
 * owner is cancelled. Death, logout, dimension change, world unload or server stop end the session
 * unresolved.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class DustBeamClashService {
	/**
	 * Length of the active phase. When ticks reaches this value, resolution begins, and sync
	 * reports the ticks still left in it to clients.
	 */
	static final int CLASH_DURATION_TICKS = 120;
	// Length of the resolution animation; when it ends the loser takes the
	// clash damage and is rooted and silenced.
	private static final int RESOLUTION_TICKS = 28;
	// Both beams stay centered at the collision point for this many ticks
	// before the score-driven push starts.
	private static final int INITIAL_CENTER_HOLD_TICKS = 8;
	/**
	 * After the hold, the push target is scaled by a smoothstep over this many ticks. For example,
	 * at tick 17 the ramp input is (17-8)/18 = 0.5, which gives a factor of 0.5.
	 */
	private static final int INITIAL_PUSH_RAMP_TICKS = 18;
	private static final int LOSER_CC_TICKS = 20;
	private static final float LOSER_DAMAGE = 20.0f;
	/**
	 * Points gained for each correct prompt and for each NPC scoring beat. Scores are always
	 * clamped to 0..MAX_SCORE_UNITS.
	 */
	private static final int SCORE_UNIT = 2;
	/**
	 * Subtracted on a wrong key. The prompt is not changed, so the player must still press the
	 * same key.
	 */
	private static final int WRONG_INPUT_PENALTY_UNITS = 1;
	private static final int MAX_SCORE_UNITS = 200;
	/**
	 * Two beams count as opposing only when the dot product of their unit directions is at most
	 * this value, which means an angle of roughly 110 degrees or more. Head-on beams give -1.
	 */
	private static final double OPPOSING_DOT_THRESHOLD = -0.35;
	/**
	 * Slack added to the two beam radii in the distance test. It is also part of the search box
	 * inflation.
	 */
	private static final double CLASH_DISTANCE_PADDING = 0.75;
	/**
	 * Floor for every beam length during a clash, applied both to the closest-point lengths and to
	 * every pushed or animated length.
	 */
	private static final double MIN_CLASH_BEAM_LENGTH = 1.2;
	private static final char[] VALID_INPUTS = {'W', 'A', 'S', 'D'};

	/**
	 * Owns every live session, keyed by session id. A session removes itself from here in
	 * clearMaps.
	 */
	private static final Map<Integer, ClashSession> SESSIONS = new HashMap<>();
	/**
	 * Maps a beam's entity id to its session id. Both tryStartClash and its candidate filter check
	 * this map, so a beam already in a clash cannot start or join another one.
	 */
	private static final Map<Integer, Integer> BEAM_TO_SESSION = new HashMap<>();
	/**
	 * Maps an owner's entity id to its session id. It routes input, drives damage protection and
	 * lets death or logout end the session.
	 */
	private static final Map<Integer, Integer> PARTICIPANT_TO_SESSION = new HashMap<>();
	/**
	 * Next session id. startSession wraps it back to 1 when it overflows.
	 */
	private static int nextSessionId = 1;
	/**
	 * True only while finish deals the winner's damage, so the attack and hurt handlers let that
	 * one hit through.
	 */
	private static boolean applyingClashDamage;

	private DustBeamClashService() {
	}

	/**
	 * True while the entity's id is mapped to a live session.
	 */
	public static boolean isParticipant(Entity entity) {
		return entity != null && PARTICIPANT_TO_SESSION.containsKey(entity.func_145782_y());
	}

	public static boolean isBeamParticipant(KekkeiJutsuEntities.DustBeamEntity beam) {
		return beam != null && BEAM_TO_SESSION.containsKey(beam.func_145782_y());
	}

	/**
	 * Does nothing on the client, in a non-server world, or if this beam is already clashing or
	 * not yet ready. It searches a box around the beam segment and starts a session with the first
	 * candidate that passes the owner, direction and distance tests, so each call starts at most
	 * one session.
	 */
	public static void tryStartClash(KekkeiJutsuEntities.DustBeamEntity beam, LivingEntity owner, Vector3d origin, Vector3d direction,
			double activeLength, double radius) {
		if (beam == null || owner == null || beam.field_70170_p == null || beam.field_70170_p.field_72995_K
				|| !(beam.field_70170_p instanceof ServerWorld) || isBeamParticipant(beam) || !beam.isClashReady())
			return;
		Vector3d dir = KekkeiJutsuEntities.safeNormalize(direction, beam.getJutsuDirection());
		Vector3d end = origin.func_178787_e(dir.func_186678_a(activeLength));
		// The box is grown by radius + 2.4 + padding. For example, radius 1 gives a margin of 4.15
		// on every side.
		AxisAlignedBB searchBox = new AxisAlignedBB(origin, end).func_186662_g(radius + 2.4 + CLASH_DISTANCE_PADDING);
		List<KekkeiJutsuEntities.DustBeamEntity> beams = beam.field_70170_p.func_175647_a(KekkeiJutsuEntities.DustBeamEntity.class, searchBox,
				candidate -> candidate != null && candidate != beam && candidate.func_70089_S() && !isBeamParticipant(candidate)
						&& candidate.isClashReady());
		for (KekkeiJutsuEntities.DustBeamEntity other : beams) {
			LivingEntity otherOwner = other.getBeamOwner();
			// Owners must be distinct and alive, and each must be a valid target for the other.
			if (!canClashOwners(owner, otherOwner))
				continue;
			Vector3d otherOrigin = other.getBeamOrigin();
			Vector3d otherDir = other.getJutsuDirection();
			// Head-on beams give a dot of -1 and pass. Perpendicular beams give 0, which is above
			// -0.35, so they are skipped.
			if (dir.func_72430_b(otherDir) > OPPOSING_DOT_THRESHOLD)
				continue;
			double otherLength = other.getCurrentBeamLengthForClash();
			// The returned lengths are distances along each beam to its closest point, floored at
			// MIN_CLASH_BEAM_LENGTH. Clashing compares the squared gap against the squared sum of
			// radii and padding.
			ClosestSegments closest = closestSegments(origin, dir, activeLength, otherOrigin, otherDir, otherLength);
			double allowedDistance = radius + other.getClashRadius() + CLASH_DISTANCE_PADDING;
			if (closest.distanceSq > allowedDistance * allowedDistance)
				continue;
			// The calling beam becomes side A and the found beam becomes side B.
			startSession((ServerWorld) beam.field_70170_p, beam, other, owner, otherOwner, origin, dir, closest.lengthA, otherOrigin,
					otherDir, closest.lengthB, closest.midpoint);
			return;
		}
	}

	/**
	 * A null player or a key other than W/A/S/D (in either case) throws before any session lookup.
	 * Input is ignored unless the player is in an ACTIVE session. For example, with score 10 and
	 * prompt 'A', pressing 'a' gives 12 and a new prompt that differs from 'A', while pressing 'S'
	 * gives 9 and keeps 'A'. Either result is force-synced.
	 */
	public static void handleInput(ServerPlayerEntity player, char input) {
		player = requirePlayer(player, "Dust Beam Clash input");
		input = requireValidInput(input, "Dust Beam Clash input");
		ClashSession session = getSessionForParticipant(player);
		if (session == null || session.phase != ClashPhase.ACTIVE)
			return;
		boolean sideA = session.isParticipantA(player);
		char prompt = sideA ? session.promptA : session.promptB;
		if (input == prompt) {
			session.addScore(sideA, SCORE_UNIT);
			session.rotatePrompt(sideA);
		} else {
			session.addScore(sideA, -WRONG_INPUT_PENALTY_UNITS);
		}
		session.sync(true);
	}

	/**
	 * Uppercases the key before checking it and returns the uppercased form, so lower-case keys
	 * are accepted and compared as capitals.
	 */
	static char requireValidInput(char input, String source) {
		char normalized = Character.toUpperCase(input);
		if (!isValidInput(normalized))
			throw new IllegalArgumentException(source + " must be W, A, S, or D: " + input);
		return normalized;
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || SESSIONS.isEmpty())
			return;
		// Iterates over a copy because tick can reach finish, which removes entries from SESSIONS
		// during the loop.
		List<ClashSession> snapshot = new ArrayList<>(SESSIONS.values());
		for (ClashSession session : snapshot)
			session.tick();
	}

	@SubscribeEvent
	public static void onLivingAttack(LivingAttackEvent event) {
		// Cancels any attack whose victim, true source or direct source is a clash participant,
		// unless the clash damage flag is set.
		if (!applyingClashDamage && isClashProtected(event.getEntityLiving(), event.getSource()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onLivingHurt(LivingHurtEvent event) {
		// Repeats the same protection at the hurt stage.
		if (!applyingClashDamage && isClashProtected(event.getEntityLiving(), event.getSource()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		// The death of a non-participant finds no session and does nothing.
		cancelForOwner(event.getEntityLiving());
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		cancelForOwner(event.getPlayer());
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		cancelForOwner(event.getPlayer());
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		// Ends only the sessions that belong to the world being unloaded.
		if (event.getWorld() instanceof ServerWorld)
			finishSessions((ServerWorld) event.getWorld());
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		// Ends every session unresolved, then clears the maps anyway, restarts ids at 1 and drops
		// the damage flag.
		finishSessions(null);
		SESSIONS.clear();
		BEAM_TO_SESSION.clear();
		PARTICIPANT_TO_SESSION.clear();
		nextSessionId = 1;
		applyingClashDamage = false;
	}

	/**
	 * A null world means every session is finished, whatever its world.
	 */
	private static void finishSessions(ServerWorld unloadedWorld) {
		List<ClashSession> snapshot = new ArrayList<>(SESSIONS.values());
		for (ClashSession session : snapshot) {
			if (unloadedWorld != null && session.world != unloadedWorld)
				continue;
			session.finish(false, null);
		}
	}

	/**
	 * Removes the entry only while it still points at this session. If a newer session has since
	 * overwritten the same entity's entry, that newer mapping survives.
	 */
	private static void removeIndexIfOwned(Map<Integer, Integer> index, int entityId, int sessionId) {
		Integer indexedSession = index.get(entityId);
		if (indexedSession != null && indexedSession.intValue() == sessionId)
			index.remove(entityId);
	}

	private static void startSession(ServerWorld world, KekkeiJutsuEntities.DustBeamEntity beamA, KekkeiJutsuEntities.DustBeamEntity beamB,
			LivingEntity ownerA, LivingEntity ownerB, Vector3d originA, Vector3d dirA, double lengthA, Vector3d originB, Vector3d dirB,
			double lengthB, Vector3d collisionPoint) {
		// Post-increment. If the counter has overflowed to zero or below, it resets to 1 so ids
		// stay positive.
		int id = nextSessionId++;
		if (nextSessionId <= 0) nextSessionId = 1;
		ClashSession session = new ClashSession(id, world, beamA, beamB, ownerA, ownerB, originA, dirA, lengthA, originB,
				dirB, lengthB, collisionPoint);
		SESSIONS.put(id, session);
		BEAM_TO_SESSION.put(beamA.func_145782_y(), id);
		BEAM_TO_SESSION.put(beamB.func_145782_y(), id);
		PARTICIPANT_TO_SESSION.put(ownerA.func_145782_y(), id);
		PARTICIPANT_TO_SESSION.put(ownerB.func_145782_y(), id);
		// Pins both beams at their centered lengths and force-syncs clients before the first tick
		// runs.
		session.applyCenteredBeamControl();
		session.sync(true);
	}

	/**
	 * Resolves entity id to session id to session, and returns null if either lookup misses.
	 */
	private static ClashSession getSessionForParticipant(Entity entity) {
		if (entity == null) return null;
		Integer id = PARTICIPANT_TO_SESSION.get(entity.func_145782_y());
		return id == null ? null : SESSIONS.get(id);
	}

	public static void cancelForOwner(Entity entity) {
		if (entity == null)
			return;
		ClashSession session = getSessionForParticipant(entity);
		if (session != null)
			session.finish(false, null);
	}

	/**
	 * Protected when the victim is a participant, or when either source of the damage is one. A
	 * null source protects only participants.
	 */
	private static boolean isClashProtected(LivingEntity victim, DamageSource source) {
		if (isParticipant(victim))
			return true;
		if (source == null)
			return false;
		Entity trueSource = source.func_76346_g();
		Entity immediate = source.func_76364_f();
		return isParticipant(trueSource) || isParticipant(immediate);
	}

	/**
	 * Requires distinct, alive owners that KekkeiJutsuEntities.isValidTarget accepts in both
	 * directions.
	 */
	private static boolean canClashOwners(LivingEntity ownerA, LivingEntity ownerB) {
		return ownerA != null && ownerB != null && ownerA != ownerB && ownerA.func_70089_S() && ownerB.func_70089_S()
				&& KekkeiJutsuEntities.isValidTarget(ownerA, ownerB) && KekkeiJutsuEntities.isValidTarget(ownerB, ownerA);
	}

	private static boolean isValidInput(char input) {
		for (char valid : VALID_INPUTS) {
			if (input == valid)
				return true;
		}
		return false;
	}

	private static ServerPlayerEntity requirePlayer(ServerPlayerEntity player, String source) {
		if (player == null)
			throw new IllegalArgumentException(source + " requires a server player.");
		return player;
	}

	/**
	 * Closest points between segment A (origin + s·u) and segment B (origin + t·v), with s and t
	 * clamped to 0..1. For example, A starts at (0,0,0) going +x with length 10, and B starts at
	 * (10,0,1) going -x with length 10. They are parallel, so s = 0 and t = e/c = 100/100 = 1. The
	 * points are (0,0,0) and (0,0,1), the squared gap is 1, and both returned lengths are floored
	 * to 1.2.
	 */
	private static ClosestSegments closestSegments(Vector3d originA, Vector3d dirA, double lengthA, Vector3d originB,
			Vector3d dirB, double lengthB) {
		Vector3d u = dirA.func_186678_a(lengthA);
		Vector3d v = dirB.func_186678_a(lengthB);
		Vector3d w = originA.func_178788_d(originB);
		double a = u.func_72430_b(u);
		double b = u.func_72430_b(v);
		double c = v.func_72430_b(v);
		double d = u.func_72430_b(w);
		double e = v.func_72430_b(w);
		double s;
		double t;
		double denominator = a * c - b * b;
		// A near-zero denominator means the segments are parallel. A's start is then fixed, and it
		// is projected onto B, with t forced to 0 if B has no length.
		if (denominator < 0.000001) {
			s = 0.0;
			t = c <= 0.000001 ? 0.0 : MathHelper.func_151237_a(e / c, 0.0, 1.0);
		} else {
			s = MathHelper.func_151237_a((b * e - c * d) / denominator, 0.0, 1.0);
			t = MathHelper.func_151237_a((a * e - b * d) / denominator, 0.0, 1.0);
		}
		Vector3d pointA = originA.func_178787_e(u.func_186678_a(s));
		Vector3d pointB = originB.func_178787_e(v.func_186678_a(t));
		return new ClosestSegments(lengthA * s, lengthB * t, pointA, pointB);
	}

	private enum ClashPhase {
		ACTIVE,
		RESOLVING
	}

	/**
	 * Result of closestSegments: floored lengths along each beam, the midpoint between the two
	 * closest points, and their squared distance.
	 */
	private static final class ClosestSegments {
		private final double lengthA;
		private final double lengthB;
		private final Vector3d midpoint;
		private final double distanceSq;

		private ClosestSegments(double lengthA, double lengthB, Vector3d pointA, Vector3d pointB) {
			this.lengthA = Math.max(MIN_CLASH_BEAM_LENGTH, lengthA);
			this.lengthB = Math.max(MIN_CLASH_BEAM_LENGTH, lengthB);
			this.midpoint = pointA.func_178787_e(pointB).func_186678_a(0.5);
			this.distanceSq = pointA.func_72436_e(pointB);
		}
	}

	/**
	 * State of one clash. phase goes from ACTIVE to RESOLVING, and finished makes finish run its
	 * teardown only once.
	 */
	private static final class ClashSession {
		private final int id;
		private final ServerWorld world;
		private final KekkeiJutsuEntities.DustBeamEntity beamA;
		private final KekkeiJutsuEntities.DustBeamEntity beamB;
		private final LivingEntity ownerA;
		private final LivingEntity ownerB;
		private final Vector3d originA;
		private final Vector3d originB;
		private final Vector3d directionA;
		private final Vector3d directionB;
		/**
		 * Owner positions captured at start. lockParticipant puts each owner back at its anchor
		 * every tick.
		 */
		private final Vector3d anchorA;
		private final Vector3d anchorB;
		/**
		 * Original no-gravity flags. lockParticipant turns gravity off for
		 * ShinobiNpcEntity.CustomEntity owners, and finish restores these values.
		 */
		private final boolean ownerANoGravity;
		private final boolean ownerBNoGravity;
		/**
		 * Equilibrium beam lengths at which a push of 0 leaves the beams meeting.
		 */
		private final double centerLengthA;
		private final double centerLengthB;
		/**
		 * Largest push in blocks, always between 1 and 8.
		 */
		private final double maxPush;
		private final Random random;

		private ClashPhase phase = ClashPhase.ACTIVE;
		private int ticks;
		private int resolutionTicks;
		private int scoreA;
		private int scoreB;
		/**
		 * 1 means side A won, -1 means side B won, and 0 means a draw with no loser.
		 */
		private int winnerSide;
		private char promptA;
		private char promptB;
		private Vector3d collisionPoint;
		/**
		 * Signed push. A positive value lengthens beam A and shortens beam B by the same amount
		 * before clamping.
		 */
		private double currentPush;
		private double pushVelocity;
		private double resolutionStartLengthA;
		private double resolutionStartLengthB;
		private boolean finished;

		private ClashSession(int id, ServerWorld world, KekkeiJutsuEntities.DustBeamEntity beamA, KekkeiJutsuEntities.DustBeamEntity beamB,
				LivingEntity ownerA, LivingEntity ownerB, Vector3d originA, Vector3d directionA, double lengthA, Vector3d originB,
				Vector3d directionB, double lengthB, Vector3d collisionPoint) {
			this.id = id;
			this.world = world;
			this.beamA = beamA;
			this.beamB = beamB;
			this.ownerA = ownerA;
			this.ownerB = ownerB;
			this.originA = originA;
			this.originB = originB;
			// If a direction cannot be normalized, the fallback directions point opposite ways
			// along z.
			this.directionA = KekkeiJutsuEntities.safeNormalize(directionA, new Vector3d(0.0, 0.0, 1.0));
			this.directionB = KekkeiJutsuEntities.safeNormalize(directionB, new Vector3d(0.0, 0.0, -1.0));
			this.anchorA = ownerA.func_213303_ch();
			this.anchorB = ownerB.func_213303_ch();
			this.ownerANoGravity = ownerA.func_189652_ae();
			this.ownerBNoGravity = ownerB.func_189652_ae();
			// Each beam is projected onto the midpoint between the two origins. For owners 20
			// blocks apart facing each other, both centered lengths are 10.
			Vector3d startCenter = originA.func_178787_e(originB).func_186678_a(0.5);
			double centeredLengthA = projectedLengthToPoint(originA, this.directionA, startCenter, beamA);
			double centeredLengthB = projectedLengthToPoint(originB, this.directionB, startCenter, beamB);
			// A projection at or below the floor falls back to the closest-segment length, clamped
			// to the beam's range.
			this.centerLengthA = centeredLengthA > MIN_CLASH_BEAM_LENGTH ? centeredLengthA
					: MathHelper.func_151237_a(lengthA, MIN_CLASH_BEAM_LENGTH, beamA.getBeamRange());
			this.centerLengthB = centeredLengthB > MIN_CLASH_BEAM_LENGTH ? centeredLengthB
					: MathHelper.func_151237_a(lengthB, MIN_CLASH_BEAM_LENGTH, beamB.getBeamRange());
			// Room to push in each direction, limited by the extending beam's range and by how far
			// the other beam can shrink. With range 30 and both centers at 10, each room is
			// min(20, 8.8) = 8.8, so maxPush = min(8, 8.8) = 8.
			double roomA = Math.max(0.0, Math.min(beamA.getBeamRange() - centerLengthA, centerLengthB - MIN_CLASH_BEAM_LENGTH));
			double roomB = Math.max(0.0, Math.min(centerLengthA - MIN_CLASH_BEAM_LENGTH, beamB.getBeamRange() - centerLengthB));
			this.maxPush = Math.max(1.0, Math.min(8.0, Math.max(roomA, roomB)));
			Vector3d pointA = this.originA.func_178787_e(this.directionA.func_186678_a(centerLengthA));
			Vector3d pointB = this.originB.func_178787_e(this.directionB.func_186678_a(centerLengthB));
			this.collisionPoint = pointA.func_178787_e(pointB).func_186678_a(0.5);
			// Seeded from the id and the world time, which gives each session its own prompt
			// sequence.
			this.random = new Random((long) id * 341873128712L + world.func_82737_E());
			this.promptA = randomPrompt();
			this.promptB = randomPrompt();
		}

		private void applyCenteredBeamControl() {
			beamA.applyClashControl(id, originA, directionA, centerLengthA);
			beamB.applyClashControl(id, originB, directionB, centerLengthB);
		}

		/**
		 * Steps run in this order: validity check, phase advance, beam update, owner lock,
		 * particles, then sync. When resolution ends, finish has already torn the session down, so
		 * the method returns before any beam update.
		 */
		private void tick() {
			if (finished)
				return;
			if (!isValid()) {
				finish(false, null);
				return;
			}
			if (phase == ClashPhase.ACTIVE) {
				ticks++;
				tickNpcScores();
				playActiveClashSounds();
				// On tick 120 the phase switches, and the same tick's updateBeamState already
				// takes the resolution path with resolutionTicks at 0.
				if (ticks >= CLASH_DURATION_TICKS)
					beginResolution();
			} else {
				resolutionTicks++;
				// Resolution ends on its 28th tick. In a draw getLoser is null, so finish plays
				// only the neutral burst.
				if (resolutionTicks >= RESOLUTION_TICKS) {
					finish(true, getLoser());
					return;
				}
			}
			updateBeamState();
			lockParticipant(ownerA, anchorA);
			lockParticipant(ownerB, anchorB);
			spawnCollisionParticles();
			// Syncs every fifth active tick, and on every resolving tick so clients can follow the
			// animation.
			if (ticks % 5 == 0 || phase == ClashPhase.RESOLVING)
				sync(false);
		}

		private boolean isValid() {
			return beamA != null && beamB != null && beamA.func_70089_S() && beamB.func_70089_S() && ownerA != null && ownerB != null
					&& ownerA.func_70089_S() && ownerB.func_70089_S();
		}

		/**
		 * When both sides are NPCs, the scores are scripted: 80 ± swing with the swing in -42..42,
		 * so each score ranges from 38 to 122. In a mixed clash only the non-player side scores,
		 * through its timer.
		 */
		private void tickNpcScores() {
			if (isNpcVsNpc()) {
				double wave = Math.sin(ticks * 0.55 + id * 0.73);
				int swing = (int) Math.round(wave * 42.0);
				scoreA = MathHelper.func_76125_a(80 + swing, 0, MAX_SCORE_UNITS);
				scoreB = MathHelper.func_76125_a(80 - swing, 0, MAX_SCORE_UNITS);
				return;
			}
			tickNpcScore(ownerA, true);
			tickNpcScore(ownerB, false);
		}

		private void tickNpcScore(LivingEntity owner, boolean sideA) {
			if (owner instanceof ServerPlayerEntity)
				return;
			// The interval shifts every tick. For example, with id 3 at tick 20, id + ticks = 23,
			// which gives 14 + 23%7 = 16 normally or 9 + 23%5 = 12 for a dust-boss owner. The side
			// scores only when ticks divides evenly by that tick's interval.
			int interval = isTsuchikage(owner) ? 9 + Math.abs(id + ticks) % 5 : 14 + Math.abs(id + ticks) % 7;
			// NPCs do not score during the first 12 ticks.
			if (ticks > 12 && ticks % interval == 0)
				addScore(sideA, SCORE_UNIT);
		}

		/**
		 * Compares entity ids rather than references.
		 */
		private boolean isParticipantA(Entity entity) {
			return entity != null && entity.func_145782_y() == ownerA.func_145782_y();
		}

		private void addScore(boolean sideA, int delta) {
			if (sideA)
				scoreA = MathHelper.func_76125_a(scoreA + delta, 0, MAX_SCORE_UNITS);
			else
				scoreB = MathHelper.func_76125_a(scoreB + delta, 0, MAX_SCORE_UNITS);
		}

		private void rotatePrompt(boolean sideA) {
			if (sideA)
				promptA = randomPrompt(promptA);
			else
				promptB = randomPrompt(promptB);
		}

		private char randomPrompt() {
			return VALID_INPUTS[random.nextInt(VALID_INPUTS.length)];
		}

		/**
		 * Redraws until the new key differs from the previous one. With four keys this ends with
		 * probability 1.
		 */
		private char randomPrompt(char previous) {
			char next = randomPrompt();
			if (VALID_INPUTS.length > 1) {
				while (next == previous)
					next = randomPrompt();
			}
			return next;
		}

		/**
		 * Snapshots the pushed lengths so the resolution animation starts from where the push left
		 * the beams. Two NPC owners are decided by the sign of the push, with a 0.1 dead zone and
		 * ties split by the parity of id + ticks. Otherwise the higher score wins and equal scores
		 * draw.
		 */
		private void beginResolution() {
			phase = ClashPhase.RESOLVING;
			resolutionStartLengthA = MathHelper.func_151237_a(centerLengthA + currentPush, MIN_CLASH_BEAM_LENGTH, beamA.getBeamRange());
			resolutionStartLengthB = MathHelper.func_151237_a(centerLengthB - currentPush, MIN_CLASH_BEAM_LENGTH, beamB.getBeamRange());
			pushVelocity = 0.0;
			playResolutionSound();
			if (isNpcVsNpc()) {
				if (currentPush > 0.1)
					winnerSide = 1;
				else if (currentPush < -0.1)
					winnerSide = -1;
				else
					winnerSide = ((id + ticks) % 2) == 0 ? 1 : -1;
			} else if (scoreA > scoreB) {
				winnerSide = 1;
			} else if (scoreB > scoreA) {
				winnerSide = -1;
			} else {
				winnerSide = 0;
			}
			sync(true);
		}

		/**
		 * winnerSide 1 makes owner B the loser, -1 makes owner A the loser, and 0 returns null.
		 */
		private LivingEntity getLoser() {
			if (winnerSide > 0)
				return ownerB;
			if (winnerSide < 0)
				return ownerA;
			return null;
		}

		private void updateBeamState() {
			if (phase == ClashPhase.ACTIVE) {
				// For players, the target is the score gap divided by 80 and clamped. A gap of 40
				// gives half of maxPush, and a gap of 80 or more gives the full push. Two NPC
				// owners follow a sine wave at 94% of maxPush, using the same phase as their
				// scripted scores.
				double targetPush = isNpcVsNpc()
						? Math.sin(ticks * 0.55 + id * 0.73) * maxPush * 0.94
						: MathHelper.func_151237_a((scoreA - scoreB) / 80.0, -1.0, 1.0) * maxPush;
				// The ramp is zero during the first 8 ticks, so both beams stay at their centers.
				targetPush *= startPushRamp();
				if (phase == ClashPhase.ACTIVE)
					stepPushSpring(targetPush);
				else
					currentPush = targetPush;
				double lengthA = MathHelper.func_151237_a(centerLengthA + currentPush, MIN_CLASH_BEAM_LENGTH, beamA.getBeamRange());
				double lengthB = MathHelper.func_151237_a(centerLengthB - currentPush, MIN_CLASH_BEAM_LENGTH, beamB.getBeamRange());
				Vector3d pointA = originA.func_178787_e(directionA.func_186678_a(lengthA));
				Vector3d pointB = originB.func_178787_e(directionB.func_186678_a(lengthB));
				collisionPoint = pointA.func_178787_e(pointB).func_186678_a(0.5);
				beamA.applyClashControl(id, originA, directionA, lengthA);
				beamB.applyClashControl(id, originB, directionB, lengthB);
				return;
			}
			updateResolutionBeamState();
		}

		/**
		 * Velocity is pulled toward the target by the stiffness and then damped. For players, with
		 * current 0 and target 4, velocity becomes 4·0.045·0.86 = 0.1548, which moves the push to
		 * 0.1548. Two NPC owners use a stiffer, less damped spring to keep up with their sine
		 * target.
		 */
		private void stepPushSpring(double targetPush) {
			double stiffness = isNpcVsNpc() ? 0.19 : 0.045;
			double damping = isNpcVsNpc() ? 0.74 : 0.86;
			pushVelocity += (targetPush - currentPush) * stiffness;
			pushVelocity *= damping;
			currentPush = MathHelper.func_151237_a(currentPush + pushVelocity, -maxPush, maxPush);
			// At either limit while still moving outward, velocity is zeroed so it does not keep
			// building against the clamp.
			if (Math.abs(currentPush) >= maxPush - 0.001 && currentPush * pushVelocity > 0.0)
				pushVelocity = 0.0;
		}

		private double startPushRamp() {
			if (ticks <= INITIAL_CENTER_HOLD_TICKS)
				return 0.0;
			return smoothstep(MathHelper.func_151237_a((ticks - INITIAL_CENTER_HOLD_TICKS)
					/ (double) INITIAL_PUSH_RAMP_TICKS, 0.0, 1.0));
		}

		private void updateResolutionBeamState() {
			// Eased progress through the 28 resolution ticks, from 0 to 1.
			double progress = smoothstep(MathHelper.func_151237_a(resolutionTicks / (double) RESOLUTION_TICKS, 0.0, 1.0));
			// In a draw, both beams ease back to their centered lengths.
			if (winnerSide == 0) {
				double lengthA = lerp(resolutionStartLengthA, centerLengthA, progress);
				double lengthB = lerp(resolutionStartLengthB, centerLengthB, progress);
				Vector3d pointA = originA.func_178787_e(directionA.func_186678_a(lengthA));
				Vector3d pointB = originB.func_178787_e(directionB.func_186678_a(lengthB));
				collisionPoint = pointA.func_178787_e(pointB).func_186678_a(0.5);
				beamA.applyClashControl(id, originA, directionA, lengthA);
				beamB.applyClashControl(id, originB, directionB, lengthB);
				return;
			}
			boolean aWins = winnerSide > 0;
			LivingEntity loser = aWins ? ownerB : ownerA;
			Vector3d impact = getImpactPoint(loser);
			// The winner's beam grows to the loser's impact point, projected onto its own
			// direction and clamped to its range. The loser's beam shrinks to the floor, and the
			// collision point follows the winner's tip.
			double winningLength = aWins ? projectedLengthToPoint(originA, directionA, impact, beamA)
					: projectedLengthToPoint(originB, directionB, impact, beamB);
			double losingLength = MIN_CLASH_BEAM_LENGTH;
			double lengthA = aWins
					? lerp(resolutionStartLengthA, winningLength, progress)
					: lerp(resolutionStartLengthA, losingLength, progress);
			double lengthB = aWins
					? lerp(resolutionStartLengthB, losingLength, progress)
					: lerp(resolutionStartLengthB, winningLength, progress);
			collisionPoint = aWins ? originA.func_178787_e(directionA.func_186678_a(lengthA))
					: originB.func_178787_e(directionB.func_186678_a(lengthB));
			beamA.applyClashControl(id, originA, directionA, lengthA);
			beamB.applyClashControl(id, originB, directionB, lengthB);
		}

		/**
		 * A point 55% of the entity's height above its position.
		 */
		private Vector3d getImpactPoint(LivingEntity entity) {
			return entity.func_213303_ch().func_72441_c(0.0, entity.func_213302_cg() * 0.55, 0.0);
		}

		/**
		 * Dot product of the offset with the direction, so the result is a length along the beam
		 * only when the direction is unit length. It is clamped to the floor and the beam's range.
		 */
		private double projectedLengthToPoint(Vector3d origin, Vector3d direction, Vector3d point, KekkeiJutsuEntities.DustBeamEntity beam) {
			return MathHelper.func_151237_a(point.func_178788_d(origin).func_72430_b(direction), MIN_CLASH_BEAM_LENGTH, beam.getBeamRange());
		}

		private double lerp(double start, double end, double progress) {
			return start + (end - start) * progress;
		}

		private boolean isNpcVsNpc() {
			return !(ownerA instanceof ServerPlayerEntity) && !(ownerB instanceof ServerPlayerEntity);
		}

		/**
		 * Freezes the owner at its anchor while turning it to face the collision point. Player
		 * positions are set through their connection so their own client is corrected; other
		 * entities are positioned directly. The body and head angles are also set to the same yaw.
		 */
		private void lockParticipant(LivingEntity entity, Vector3d anchor) {
			if (entity instanceof ShinobiNpcEntity.CustomEntity)
				entity.func_189654_d(true);
			entity.func_213293_j(0.0, 0.0, 0.0);
			entity.field_70133_I = true;
			entity.field_70143_R = 0.0f;
			Vector3d look = collisionPoint == null ? entity.func_213303_ch().func_178787_e(entity.func_70040_Z()) : collisionPoint;
			double dx = look.field_72450_a - entity.func_226277_ct_();
			double dy = look.field_72448_b - (entity.func_226278_cu_() + entity.func_70047_e());
			double dz = look.field_72449_c - entity.func_226281_cx_();
			double horizontal = Math.sqrt(dx * dx + dz * dz);
			// Converts radians to degrees (180/π). The -90 shifts the atan2 angle into the game's
			// yaw convention.
			float yaw = (float) (MathHelper.func_181159_b(dz, dx) * 57.2957763671875) - 90.0f;
			float pitch = (float) -(MathHelper.func_181159_b(dy, horizontal) * 57.2957763671875);
			if (entity instanceof ServerPlayerEntity)
				((ServerPlayerEntity) entity).field_71135_a.func_147364_a(anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c, yaw, pitch);
			else
				entity.func_70012_b(anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c, yaw, pitch);
			entity.field_70177_z = yaw;
			entity.field_70125_A = pitch;
			entity.field_70759_as = yaw;
			entity.field_70761_aq = yaw;
		}

		/**
		 * Runs on even ticks only. The burst size grows from 2.0 to 4.25 across the active phase
		 * and shrinks from 4.25 toward 0.45 during resolution. The pulse factor varies between
		 * 0.95 and 1.8.
		 */
		private void spawnCollisionParticles() {
			if (collisionPoint == null) return;
			if (ticks % 2 != 0) return;
			double growth = 2.0 + MathHelper.func_151237_a(ticks / (double) CLASH_DURATION_TICKS, 0.0, 1.0) * 2.25;
			if (phase == ClashPhase.RESOLVING)
				growth = Math.max(0.45, 4.25 * (1.0 - smoothstep(MathHelper.func_151237_a(resolutionTicks / (double) RESOLUTION_TICKS, 0.0, 1.0))));
			double pulse = 0.95 + Math.abs(Math.sin(ticks * 0.42)) * 0.85;
			double spread = (phase == ClashPhase.ACTIVE ? 0.72 : 1.05) * pulse * growth;
			int variant = phase == ClashPhase.ACTIVE ? 1 : 2;
			JutsuVisualBurstNetwork.send(world, 31, collisionPoint,
					directionA, (float) MathHelper.func_151237_a(spread, 0.05, 32.0), variant, id * 8191 + ticks * 131, 96.0);
		}

		private void playActiveClashSounds() {
		}

		private void playResolutionSound() {
		}

		/**
		 * The teardown order is: close client views, end both beams, unmap, restore gravity, then
		 * apply the outcome. Each teardown step swallows runtime exceptions so one failure cannot
		 * stop the rest. Because the maps are cleared before the damage, these owners no longer
		 * count as participants at that point.
		 */
		private void finish(boolean resolved, LivingEntity loser) {
			if (finished) return;
			finished = true;
			safeCloseViewers();
			safeFinishBeam(beamA);
			safeFinishBeam(beamB);
			clearMaps();
			safeRestoreParticipantGravity(ownerA, ownerANoGravity);
			safeRestoreParticipantGravity(ownerB, ownerBNoGravity);
			// Damage and root/silence apply only when the clash resolved with a loser that is
			// still alive. A resolved draw only plays the neutral burst.
			if (resolved && loser != null && loser.func_70089_S()) {
				spawnFinalImpact(loser);
				applyingClashDamage = true;
				try {
					LivingEntity winner = loser == ownerA ? ownerB : ownerA;
					// The flag lets this hit pass the clash protection in the
					// living attack/hurt handlers.
					KekkeiJutsuEntities.damage(winner, loser, LOSER_DAMAGE, ElementalJutsuDamage.dustBeam(winner));
				} finally {
					applyingClashDamage = false;
				}
				// Roots the loser at the position where it stands after the hit.
				CombatControlStatusSystem.rootAndSilence(loser, LOSER_CC_TICKS, loser.func_213303_ch());
			} else if (resolved) {
				spawnNeutralImpact();
			}
		}

		private void safeCloseViewers() {
			try {
				closeViewers();
			} catch (RuntimeException ignored) {
			}
		}

		private void safeFinishBeam(KekkeiJutsuEntities.DustBeamEntity beam) {
			if (beam == null) return;
			try {
				beam.finishFromClash(true);
			} catch (RuntimeException ignored) {
			}
		}

		private void restoreParticipantGravity(LivingEntity entity, boolean previousNoGravity) {
			if (entity instanceof ShinobiNpcEntity.CustomEntity)
				entity.func_189654_d(previousNoGravity);
		}

		private void safeRestoreParticipantGravity(LivingEntity entity, boolean previousNoGravity) {
			try {
				restoreParticipantGravity(entity, previousNoGravity);
			} catch (RuntimeException ignored) {
			}
		}

		private void spawnFinalImpact(LivingEntity loser) {
			Vector3d point = getImpactPoint(loser);
			JutsuVisualBurstNetwork.send(world, 31, point,
					directionA, 4.2f, 3, id * 8191 + ticks * 131, 96.0);
			// The end sound is looked up by key and is skipped if it is not registered.
			SoundEvent sound = IceeramenModElements.sounds.get(new ResourceLocation("iceeramen", "beam_clash_end"));
			if (sound != null)
				world.func_184148_a(null, point.field_72450_a, point.field_72448_b, point.field_72449_c, sound, SoundCategory.PLAYERS, 1.35f, 1.0f);
		}

		private void spawnNeutralImpact() {
			if (collisionPoint == null) return;
			JutsuVisualBurstNetwork.send(world, 31, collisionPoint,
					directionA, 0.92f, 4, id * 8191 + ticks * 131, 96.0);
		}

		private void clearMaps() {
			SESSIONS.remove(id);
			removeIndexIfOwned(BEAM_TO_SESSION, beamA.func_145782_y(), id);
			removeIndexIfOwned(BEAM_TO_SESSION, beamB.func_145782_y(), id);
			removeIndexIfOwned(PARTICIPANT_TO_SESSION, ownerA.func_145782_y(), id);
			removeIndexIfOwned(PARTICIPANT_TO_SESSION, ownerB.func_145782_y(), id);
		}

		/**
		 * Sends state to every player within 128 blocks of the collision point (16384 is 128
		 * squared), and also to participant players even when they are farther away. The set keeps
		 * each player from receiving the update twice.
		 */
		private void sync(boolean force) {
			if (collisionPoint == null)
				return;
			// Ticks left in the active phase. This is always 0 during resolution.
			int remaining = phase == ClashPhase.ACTIVE ? Math.max(0, CLASH_DURATION_TICKS - ticks) : 0;
			Set<Integer> sent = new HashSet<>();
			for (ServerPlayerEntity player : world.func_217490_a(
					viewer -> viewer.func_213303_ch().func_72436_e(collisionPoint) <= 16384.0))
				syncPlayer(player, remaining, force, sent);
			syncParticipant(ownerA, remaining, force, sent);
			syncParticipant(ownerB, remaining, force, sent);
		}

		private void closeViewers() {
			// Falls back to the midpoint of the two anchors when no collision point exists.
			Vector3d point = collisionPoint == null ? anchorA.func_178787_e(anchorB).func_186678_a(0.5) : collisionPoint;
			Set<Integer> sent = new HashSet<>();
			for (ServerPlayerEntity player : world.func_217490_a(
					viewer -> viewer.func_213303_ch().func_72436_e(point) <= 16384.0))
				closePlayer(player, sent);
			closeParticipant(ownerA, sent);
			closeParticipant(ownerB, sent);
		}

		private void syncParticipant(LivingEntity entity, int remaining, boolean force, Set<Integer> sent) {
			if (entity instanceof ServerPlayerEntity)
				syncPlayer((ServerPlayerEntity) entity, remaining, force, sent);
		}

		private void syncPlayer(ServerPlayerEntity player, int remaining, boolean force, Set<Integer> sent) {
			// A false result from add means the player was already handled in this pass.
			if (player == null || sent == null || !sent.add(player.func_145782_y()))
				return;
			boolean sideA = isParticipantA(player);
			boolean sideB = player.func_145782_y() == ownerB.func_145782_y();
			// Spectators get no prompt and see the scores from side A's view.
			char prompt = sideA ? promptA : sideB ? promptB : '\0';
			int ownScore = sideA ? scoreA : sideB ? scoreB : scoreA;
			int opponentScore = sideA ? scoreB : sideB ? scoreA : scoreB;
			DustBeamClashNetwork.sendSync(player, id, prompt, ownScore, opponentScore, remaining, collisionPoint, originA, originB,
					phase == ClashPhase.RESOLVING, force);
		}

		private void closeParticipant(LivingEntity entity, Set<Integer> sent) {
			if (entity instanceof ServerPlayerEntity)
				closePlayer((ServerPlayerEntity) entity, sent);
		}

		private void closePlayer(ServerPlayerEntity player, Set<Integer> sent) {
			if (player == null || sent == null || !sent.add(player.func_145782_y()))
				return;
			DustBeamClashNetwork.sendClose(player, id);
		}
	}

	/**
	 * Matches a named boss template, a dust-boss archetype or a dust-specialist combat profile. A
	 * match gives the shorter NPC scoring interval.
	 */
	private static boolean isTsuchikage(LivingEntity owner) {
		if (owner instanceof ShinobiNpcEntity.CustomEntity) {
			ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) owner;
			return "tsuchikage_boss".equals(npc.getTemplateId())
					|| npc.getTemplate() != null && ("boss_dust".equals(npc.getTemplate().getArchetype())
					|| npc.getTemplate().getCombatProfile().isDustSpecialist());
		}
		return false;
	}

	/**
	 * Eases with 3t² − 2t³. For example, 0.25 maps to 0.15625, and 0.5 stays 0.5.
	 */
	private static double smoothstep(double value) {
		double t = MathHelper.func_151237_a(value, 0.0, 1.0);
		return t * t * (3.0 - 2.0 * t);
	}
}
