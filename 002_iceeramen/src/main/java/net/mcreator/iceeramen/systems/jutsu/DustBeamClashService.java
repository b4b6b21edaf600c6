/*
 * Runs beam-versus-beam struggles between two opposing dust beams on the server. tryStartClash
 * looks for an opposing beam whose component segments pass close enough, and startSession
 * registers a ClashSession in three static maps keyed by session ID, beam entity ID and owner
 * entity ID. Each server tick advances every session: it pins both owners in place and moves the
 * contact point by score difference, where players earn score with WASD inputs and NPC owners gain
 * it on a timer. When neither owner is a player, a sine wave moves the contact point instead, and
 * prompts and scores are synced to nearby players on a schedule. After the active window, a
 * resolution phase drives the winner's beam onto the loser, then finish tears everything down and
 * punishes the loser. Death, logout, dimension change, world unload and server stop all end the
 * affected sessions early.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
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
	 * Length of the active phase: 120 ticks, which is six seconds at the normal 20 ticks per
	 * second.
	 */
	static final int CLASH_DURATION_TICKS = 20 * 6;
	private static final int RESOLUTION_TICKS = 28;
	private static final int INITIAL_CENTER_HOLD_TICKS = 8;
	private static final int INITIAL_PUSH_RAMP_TICKS = 18;
	private static final int LOSER_CC_TICKS = 20;
	private static final String LOSER_CONTROL_SOURCE = "dust_beam_clash_loss";
	private static final float LOSER_DAMAGE = 45.0F;
	/**
	 * Scores are kept as integers in tenths of a point, so a stored 800 means 80.0 points.
	 */
	static final int SCORE_SCALE = 10;
	/**
	 * One point (10 tenths) is taken off for each wrong key. The score is clamped at zero, so it
	 * never goes negative.
	 */
	private static final int WRONG_INPUT_PENALTY_TENTHS = 10;
	/**
	 * Upper clamp for either side's score, 2000 tenths or 200 points.
	 */
	private static final int MAX_SCORE_TENTHS = 2000;
	/**
	 * Two beams count as opposing only when the dot product of their unit directions is at most
	 * -0.35, meaning they meet at an angle of roughly 110 degrees or more.
	 */
	private static final double OPPOSING_DOT_THRESHOLD = -0.35D;
	private static final double CLASH_DISTANCE_PADDING = 0.75D;
	private static final double MIN_CLASH_BEAM_LENGTH = 1.2D;
	private static final char[] VALID_INPUTS = new char[] {'W', 'A', 'S', 'D'};
	/**
	 * Sessions by their own ID. The two maps below point beam and owner entity IDs back into this
	 * one, and all three must stay in step; startSession fills them and clearMaps empties them.
	 */
	private static final Map<Integer, ClashSession> SESSIONS = new HashMap<>();
	private static final Map<Integer, Integer> BEAM_TO_SESSION = new HashMap<>();
	private static final Map<Integer, Integer> PARTICIPANT_TO_SESSION = new HashMap<>();
	private static int nextSessionId = 1;
	/**
	 * Set only around the loser damage call in finish, so the attack and hurt handlers skip their
	 * protection check for that one hit.
	 */
	private static boolean applyingClashDamage;

	private DustBeamClashService() {
	}

	/**
	 * Owners count as participants from startSession until clearMaps removes their entry.
	 * isClashProtected uses this to block damage to and from them.
	 */
	public static boolean isParticipant(Entity entity) {
		return entity != null && PARTICIPANT_TO_SESSION.containsKey(entity.func_145782_y());
	}

	public static boolean isBeamParticipant(KekkeiJutsuEntities.DustBeamEntity beam) {
		return beam != null && BEAM_TO_SESSION.containsKey(beam.func_145782_y());
	}

	public static void tryStartClash(KekkeiJutsuEntities.DustBeamEntity beam, LivingEntity owner, Vector3d origin, Vector3d direction, double activeLength,
			double radius) {
		// Clashes are only started on the logical server; client-side beams and entities without a
		// world return immediately.
		if (beam == null || owner == null || beam.field_70170_p == null || beam.field_70170_p.field_72995_K || !(beam.field_70170_p instanceof ServerWorld))
			return;
		// A beam already bound to a session, or one that reports it is not ready to clash, cannot
		// start a second clash.
		if (isBeamParticipant(beam) || !beam.isClashReady())
			return;
		Vector3d dir = KekkeiJutsuEntities.safeNormalize(direction, beam.getJutsuDirection());
		Vector3d end = origin.func_178787_e(dir.func_186678_a(activeLength));
		// The search box is grown by the beam's widest component offset plus two blocks on top of
		// radius and padding. This way offset side components of a nearby beam still fall inside
		// the box.
		double layoutPadding = beam.getMaxBeamComponentOffset() + Math.max(2.0D, 2.0D);
		AxisAlignedBB searchBox = new AxisAlignedBB(origin, end).func_186662_g(radius + 2.4D + CLASH_DISTANCE_PADDING + layoutPadding);
		// Candidates are other living beams that are free and clash-ready. The same freedom and
		// readiness tests applied to this beam are applied to each candidate.
		List<KekkeiJutsuEntities.DustBeamEntity> beams = beam.field_70170_p.func_175647_a(KekkeiJutsuEntities.DustBeamEntity.class, searchBox,
				candidate -> candidate != null && candidate != beam && candidate.func_70089_S() && !isBeamParticipant(candidate) && candidate.isClashReady());
		// The first candidate that passes every test starts the session and ends the search. Later
		// beams in the list are not considered even if they are closer.
		for (KekkeiJutsuEntities.DustBeamEntity other : beams) {
			LivingEntity otherOwner = other.getBeamOwner();
			if (!canClashOwners(owner, otherOwner))
				continue;
			Vector3d otherOrigin = other.getBeamOrigin();
			Vector3d otherDir = other.getJutsuDirection();
			// Skips beams that are not pointing back toward this one, using the dot-product
			// threshold.
			if (dir.func_72430_b(otherDir) > OPPOSING_DOT_THRESHOLD)
				continue;
			double otherLength = other.getCurrentBeamLengthForClash();
			ClosestSegments closest = findClosestClashingComponents(beam, origin, dir, activeLength, other, otherOrigin, otherDir, otherLength);
			if (closest == null)
				continue;
			// The contact lengths come from the closest pair of components. The ClosestSegments
			// constructor has already clamped them to at least the minimum beam length.
			startSession((ServerWorld) beam.field_70170_p, beam, other, owner, otherOwner, origin, dir, closest.lengthA, otherOrigin, otherDir, closest.lengthB, closest.midpoint);
			return;
		}
	}

	/**
	 * Tests every component of beam A against every component of beam B and keeps the closest pair
	 * within reach. Reach is the sum of the two component radii plus 0.75. For example, radii of
	 * 0.6 each allow 1.95 blocks, compared as a squared distance of 3.8025. Returns null when no
	 * pair is within reach, and tryStartClash then skips that beam.
	 */
	private static ClosestSegments findClosestClashingComponents(KekkeiJutsuEntities.DustBeamEntity beamA, Vector3d originA, Vector3d directionA, double lengthA,
			KekkeiJutsuEntities.DustBeamEntity beamB, Vector3d originB, Vector3d directionB, double lengthB) {
		ClosestSegments best = null;
		double allowedDistance = beamA.getBeamComponentRadius() + beamB.getBeamComponentRadius() + CLASH_DISTANCE_PADDING;
		double allowedDistanceSq = allowedDistance * allowedDistance;
		for (int indexA = 0; indexA < beamA.getBeamComponentCount(); indexA++) {
			Vector3d componentOriginA = beamA.getBeamComponentOrigin(originA, directionA, indexA);
			for (int indexB = 0; indexB < beamB.getBeamComponentCount(); indexB++) {
				Vector3d componentOriginB = beamB.getBeamComponentOrigin(originB, directionB, indexB);
				ClosestSegments candidate = closestSegments(componentOriginA, directionA, lengthA, componentOriginB, directionB, lengthB);
				if (candidate.distanceSq <= allowedDistanceSq && (best == null || candidate.distanceSq < best.distanceSq))
					best = candidate;
			}
		}
		return best;
	}

	/**
	 * Throws IllegalArgumentException for a null player or a key other than W, A, S or D. Input is
	 * silently ignored when the player has no session or the session has entered resolution. A
	 * correct key adds the tier-based score for that side and picks a new prompt that differs from
	 * the old one. A wrong key costs one point. A forced sync follows either way.
	 */
	public static void handleInput(ServerPlayerEntity player, char input) {
		ServerPlayerEntity actor = requirePlayer(player, "Dust Beam Clash input");
		char normalized = requireValidInput(input, "Dust Beam Clash input");
		ClashSession session = getSessionForParticipant(actor);
		if (session == null || session.phase != ClashPhase.ACTIVE)
			return;
		boolean sideA = session.isParticipantA(actor);
		char prompt = sideA ? session.promptA : session.promptB;
		if (normalized == prompt) {
			session.addScore(sideA, session.correctInputScoreTenths(sideA));
			session.rotatePrompt(sideA);
		} else {
			session.addScore(sideA, -WRONG_INPUT_PENALTY_TENTHS);
		}
		session.sync(true);
	}

	/**
	 * Accepts lower case by upper-casing first, so 'w' returns 'W' while 'q' throws with the given
	 * source in the message.
	 */
	static char requireValidInput(char input, String source) {
		char normalized = Character.toUpperCase(input);
		if (!isValidInput(normalized))
			throw new IllegalArgumentException(source + " must be W, A, S, or D: " + input);
		return normalized;
	}

	public static int correctInputScoreTenths(int upgradeTier) {
		return KekkeiJutsuCombatProfiles.dustCorrectInputScoreTenths(upgradeTier);
	}

	/**
	 * Converts a count of correct presses into points. If the combat profile gave 15 tenths per
	 * press, 5 presses would give 15 * 5 / 10 = 7.5 points. A negative count throws.
	 */
	public static double correctInputScorePoints(int upgradeTier, int correctInputs) {
		if (correctInputs < 0)
			throw new IllegalArgumentException("Dust Beam Clash correct-input count cannot be negative: " + correctInputs);
		return (double) correctInputScoreTenths(upgradeTier) * correctInputs / (double) SCORE_SCALE;
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || SESSIONS.isEmpty())
			return;
		// Iterates over a copy because tick can call finish, which removes the session from
		// SESSIONS while the loop is running.
		List<ClashSession> snapshot = new ArrayList<>(SESSIONS.values());
		for (ClashSession session : snapshot)
			session.tick();
	}

	@SubscribeEvent
	public static void onLivingAttack(LivingAttackEvent event) {
		if (applyingClashDamage)
			return;
		// Cancels any attack where the victim is a participant, or where the true or immediate
		// source is one. Both duelists therefore neither take nor deal damage while the clash
		// lasts.
		if (isClashProtected(event.getEntityLiving(), event.getSource()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onLivingHurt(LivingHurtEvent event) {
		if (applyingClashDamage)
			return;
		if (isClashProtected(event.getEntityLiving(), event.getSource()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		// Death, logout and dimension change all end the owner's session unresolved, so no winner
		// is chosen and no loser damage is dealt.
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
		// Only sessions whose world is the one being unloaded are ended.
		if (event.getWorld() instanceof ServerWorld)
			finishSessions((ServerWorld) event.getWorld());
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		// The maps and counter are static and stay in memory after a server stops, so every
		// session is ended and all state is reset for the next server started in the same JVM.
		finishSessions(null);
		SESSIONS.clear();
		BEAM_TO_SESSION.clear();
		PARTICIPANT_TO_SESSION.clear();
		nextSessionId = 1;
		applyingClashDamage = false;
	}

	private static void finishSessions(ServerWorld unloadedWorld) {
		List<ClashSession> snapshot = new ArrayList<>(SESSIONS.values());
		for (ClashSession session : snapshot) {
			if (unloadedWorld != null && session.world != unloadedWorld)
				continue;
			session.finish(false, null);
		}
	}

	/**
	 * Removes an entry only if it still points at this session. An entry that has since been
	 * overwritten by another session's put is left untouched.
	 */
	private static void removeIndexIfOwned(Map<Integer, Integer> index, int entityId, int sessionId) {
		Integer indexedSession = index.get(entityId);
		if (indexedSession != null && indexedSession.intValue() == sessionId)
			index.remove(entityId);
	}

	private static void startSession(ServerWorld world, KekkeiJutsuEntities.DustBeamEntity beamA, KekkeiJutsuEntities.DustBeamEntity beamB, LivingEntity ownerA, LivingEntity ownerB, Vector3d originA,
			Vector3d dirA, double lengthA, Vector3d originB, Vector3d dirB, double lengthB, Vector3d collisionPoint) {
		// Session IDs start at 1. If the counter wraps past Integer.MAX_VALUE into negatives or
		// zero, it restarts at 1.
		int id = nextSessionId++;
		if (nextSessionId <= 0)
			nextSessionId = 1;
		ClashSession session = new ClashSession(id, world, beamA, beamB, ownerA, ownerB, originA, dirA, lengthA, originB, dirB, lengthB, collisionPoint);
		SESSIONS.put(id, session);
		BEAM_TO_SESSION.put(beamA.func_145782_y(), id);
		BEAM_TO_SESSION.put(beamB.func_145782_y(), id);
		PARTICIPANT_TO_SESSION.put(ownerA.func_145782_y(), id);
		PARTICIPANT_TO_SESSION.put(ownerB.func_145782_y(), id);
		// Beams are set to their centered lengths before the first sync, so clients start from the
		// midpoint rather than the raw contact lengths.
		session.applyCenteredBeamControl();
		session.sync(true);
	}

	private static ClashSession getSessionForParticipant(Entity entity) {
		if (entity == null)
			return null;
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
	 * Collects sessions into a set, so a session with both owners in the list is finished and
	 * counted once. A null list throws, and null owners inside it are skipped.
	 */
	public static int cancelForOwners(Iterable<? extends Entity> owners) {
		if (owners == null)
			throw new IllegalArgumentException("Dust Beam Clash group cancel requires owner entities.");
		Set<ClashSession> ownedSessions = new HashSet<>();
		for (Entity owner : owners) {
			ClashSession session = getSessionForParticipant(owner);
			if (session != null)
				ownedSessions.add(session);
		}
		for (ClashSession session : ownedSessions)
			session.finish(false, null);
		return ownedSessions.size();
	}

	private static boolean isClashProtected(LivingEntity victim, DamageSource source) {
		if (isParticipant(victim))
			return true;
		if (source == null)
			return false;
		Entity trueSource = source.func_76346_g();
		Entity immediate = source.func_76364_f();
		return isParticipant(trueSource) || isParticipant(immediate);
	}

	private static boolean canClashOwners(LivingEntity ownerA, LivingEntity ownerB) {
		// Owners must be two different living entities. Two players of the same party never clash,
		// and each owner must be a valid target for the other.
		if (ownerA == null || ownerB == null || ownerA == ownerB || !ownerA.func_70089_S() || !ownerB.func_70089_S())
			return false;
		if (ShinobiPartyRelations.areSameWorldResponsiblePlayersInSameParty(ownerA, ownerB))
			return false;
		return KekkeiJutsuEntities.isValidTarget(ownerA, ownerB) && KekkeiJutsuEntities.isValidTarget(ownerB, ownerA);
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
	 * Finds the closest points between segment A (originA to originA + dirA*lengthA) and segment
	 * B, with s and t as fractions along each segment clamped to 0..1. For near-parallel segments
	 * the denominator vanishes, so s is fixed at 0 and A's origin is projected onto B. Example: A
	 * from (0,0,0) along +x for 10, B from (10,0,1) along -x for 10. These are parallel, so s = 0
	 * and t = 100/100 = 1, giving points (0,0,0) and (0,0,1), a squared distance of 1, and lengths
	 * 0 and 10.
	 */
	private static ClosestSegments closestSegments(Vector3d originA, Vector3d dirA, double lengthA, Vector3d originB, Vector3d dirB, double lengthB) {
		Vector3d u = dirA.func_186678_a(lengthA);
		Vector3d v = dirB.func_186678_a(lengthB);
		Vector3d w = originA.func_178788_d(originB);
		double a = u.func_72430_b(u);
		double b = u.func_72430_b(v);
		double c = v.func_72430_b(v);
		double d = u.func_72430_b(w);
		double e = v.func_72430_b(w);
		double denominator = a * c - b * b;
		double s;
		double t;
		if (denominator < 0.000001D) {
			s = 0.0D;
			t = c <= 0.000001D ? 0.0D : MathHelper.func_151237_a(e / c, 0.0D, 1.0D);
		} else {
			s = MathHelper.func_151237_a((b * e - c * d) / denominator, 0.0D, 1.0D);
			t = MathHelper.func_151237_a((a * e - b * d) / denominator, 0.0D, 1.0D);
		}
		Vector3d pointA = originA.func_178787_e(u.func_186678_a(s));
		Vector3d pointB = originB.func_178787_e(v.func_186678_a(t));
		return new ClosestSegments(lengthA * s, lengthB * t, pointA, pointB);
	}

	/**
	 * Result of one segment test: contact length along each beam, the midpoint between the two
	 * closest points, and their squared distance.
	 */
	private static final class ClosestSegments {
		private final double lengthA;
		private final double lengthB;
		private final Vector3d midpoint;
		private final double distanceSq;

		private ClosestSegments(double lengthA, double lengthB, Vector3d pointA, Vector3d pointB) {
			// Lengths below 1.2 are raised to 1.2, so the zero length in the parallel example
			// becomes 1.2.
			this.lengthA = Math.max(MIN_CLASH_BEAM_LENGTH, lengthA);
			this.lengthB = Math.max(MIN_CLASH_BEAM_LENGTH, lengthB);
			this.midpoint = pointA.func_178787_e(pointB).func_186678_a(0.5D);
			this.distanceSq = pointA.func_72436_e(pointB);
		}
	}

	/**
	 * ACTIVE accepts input and moves the push point. RESOLVING ignores input and animates toward
	 * the winner, or back to center after a tie.
	 */
	private enum ClashPhase {
		ACTIVE, RESOLVING
	}

	/**
	 * State for one clash, owned by SESSIONS until finish removes it. It is created once per pair
	 * of beams and advanced only by the server tick handler.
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
		private final Vector3d anchorA;
		private final Vector3d anchorB;
		private final boolean ownerANoGravity;
		private final boolean ownerBNoGravity;
		private final double centerLengthA;
		private final double centerLengthB;
		/**
		 * Largest distance, in blocks, that the contact point may move away from center in either
		 * direction.
		 */
		private final double maxPush;
		private final java.util.Random random;
		/**
		 * Set to RESOLVING by beginResolution and never set back; the finished flag then stops all
		 * further work.
		 */
		private ClashPhase phase = ClashPhase.ACTIVE;
		private int ticks;
		private int resolutionTicks;
		private int scoreA;
		private int scoreB;
		/**
		 * Outcome of the clash: 1 means side A wins, -1 means side B wins, and 0 is a tie with no
		 * loser.
		 */
		private int winnerSide;
		private char promptA;
		private char promptB;
		private Vector3d collisionPoint;
		/**
		 * Signed offset of the contact point from center. Positive values lengthen beam A and
		 * shorten beam B by the same amount.
		 */
		private double currentPush;
		private double pushVelocity;
		private double resolutionStartLengthA;
		private double resolutionStartLengthB;
		private boolean finished;

		private ClashSession(int id, ServerWorld world, KekkeiJutsuEntities.DustBeamEntity beamA, KekkeiJutsuEntities.DustBeamEntity beamB, LivingEntity ownerA, LivingEntity ownerB, Vector3d originA,
				Vector3d directionA, double lengthA, Vector3d originB, Vector3d directionB, double lengthB, Vector3d collisionPoint) {
			this.id = id;
			this.world = world;
			this.beamA = beamA;
			this.beamB = beamB;
			this.ownerA = ownerA;
			this.ownerB = ownerB;
			this.originA = originA;
			this.originB = originB;
			// Directions are normalized so projectedLengthToPoint returns true distances. The
			// fallbacks face the two sides toward +z and -z.
			this.directionA = KekkeiJutsuEntities.safeNormalize(directionA, new Vector3d(0.0D, 0.0D, 1.0D));
			this.directionB = KekkeiJutsuEntities.safeNormalize(directionB, new Vector3d(0.0D, 0.0D, -1.0D));
			// Anchors are where lockParticipant teleports each owner back to on every tick.
			this.anchorA = ownerA.func_213303_ch();
			this.anchorB = ownerB.func_213303_ch();
			this.ownerANoGravity = ownerA.func_189652_ae();
			this.ownerBNoGravity = ownerB.func_189652_ae();

			// Centers the clash halfway between the two beam origins. With origins 12 blocks apart
			// and facing each other, each centered length is 6. If a projection does not exceed
			// 1.2, the contact length from the segment test is used instead, clamped to the beam's
			// range.
			Vector3d startCenter = originA.func_178787_e(originB).func_186678_a(0.5D);
			double centeredLengthA = projectedLengthToPoint(originA, this.directionA, startCenter, beamA);
			double centeredLengthB = projectedLengthToPoint(originB, this.directionB, startCenter, beamB);
			this.centerLengthA = centeredLengthA > MIN_CLASH_BEAM_LENGTH ? centeredLengthA : MathHelper.func_151237_a(lengthA, MIN_CLASH_BEAM_LENGTH, beamA.getBeamRange());
			this.centerLengthB = centeredLengthB > MIN_CLASH_BEAM_LENGTH ? centeredLengthB : MathHelper.func_151237_a(lengthB, MIN_CLASH_BEAM_LENGTH, beamB.getBeamRange());

			// Each side's room is the smaller of how far its beam can still extend and how far the
			// other beam can shrink. With range 20 and both centers at 6, roomA = min(14, 4.8) =
			// 4.8. maxPush is the larger room clamped to 1..8, here 4.8.
			double roomA = Math.max(0.0D, Math.min(beamA.getBeamRange() - centerLengthA, centerLengthB - MIN_CLASH_BEAM_LENGTH));
			double roomB = Math.max(0.0D, Math.min(centerLengthA - MIN_CLASH_BEAM_LENGTH, beamB.getBeamRange() - centerLengthB));
			this.maxPush = Math.max(1.0D, Math.min(8.0D, Math.max(roomA, roomB)));
			Vector3d pointA = this.originA.func_178787_e(this.directionA.func_186678_a(centerLengthA));
			Vector3d pointB = this.originB.func_178787_e(this.directionB.func_186678_a(centerLengthB));
			this.collisionPoint = pointA.func_178787_e(pointB).func_186678_a(0.5D);
			// Seeds the prompt generator from the session ID and world game time, so concurrent
			// sessions get different prompt sequences.
			this.random = new java.util.Random(id * 341873128712L + world.func_82737_E());
			this.promptA = randomPrompt();
			this.promptB = randomPrompt();
		}

		private void applyCenteredBeamControl() {
			beamA.applyClashControl(id, originA, directionA, centerLengthA);
			beamB.applyClashControl(id, originB, directionB, centerLengthB);
		}

		/**
		 * Order per tick: validity check, phase advance, beam lengths, owner pinning, particles,
		 * then sync. When resolution ends, finish runs and the method returns before the beams are
		 * touched again. On the tick the active phase ends, updateBeamState already takes the
		 * resolution branch with progress 0.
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
				if (ticks >= CLASH_DURATION_TICKS)
					beginResolution();
			} else {
				resolutionTicks++;
				if (resolutionTicks >= RESOLUTION_TICKS) {
					finish(true, getLoser());
					return;
				}
			}
			updateBeamState();
			lockParticipant(ownerA, anchorA);
			lockParticipant(ownerB, anchorB);
			spawnCollisionParticles();
			// While active, a non-forced sync goes out every 5 ticks. During resolution it goes
			// out every tick so the end animation stays smooth on clients.
			if (ticks % 5 == 0 || phase == ClashPhase.RESOLVING)
				sync(false);
		}

		private boolean isValid() {
			return beamA != null && beamB != null && beamA.func_70089_S() && beamB.func_70089_S() && ownerA != null && ownerB != null && ownerA.func_70089_S() && ownerB.func_70089_S();
		}

		/**
		 * With no player involved, the scores mirror a sine wave around 800 tenths. For example, a
		 * wave value of 0.5 gives a swing of round(21) * 10 = 210, so A gets 1010 and B gets 590.
		 */
		private void tickNpcScores() {
			if (isNpcVsNpc()) {
				double wave = Math.sin(ticks * 0.55D + id * 0.73D);
				int swing = (int) Math.round(wave * 42.0D) * SCORE_SCALE;
				scoreA = MathHelper.func_76125_a(800 + swing, 0, MAX_SCORE_TENTHS);
				scoreB = MathHelper.func_76125_a(800 - swing, 0, MAX_SCORE_TENTHS);
				return;
			}
			tickNpcScore(ownerA, true);
			tickNpcScore(ownerB, false);
		}

		private void tickNpcScore(LivingEntity owner, boolean sideA) {
			if (owner instanceof ServerPlayerEntity)
				return;
			// NPC owners score on a timer instead of keys, and the interval is recomputed every
			// tick. Dust bosses use 9 to 13 ticks and other NPCs use 14 to 20. For example, id 1
			// at tick 20 gives 14 + 21 % 7 = 14 for a normal NPC; 20 is not a multiple of 14, so
			// nothing is added that tick. No NPC scores in the first 12 ticks.
			int interval = DustBeamClashService.isTsuchikage(owner) ? 9 + Math.abs(id + ticks) % 5 : 14 + Math.abs(id + ticks) % 7;
			if (ticks > 12 && ticks % interval == 0)
				addScore(sideA, correctInputScoreTenths(sideA));
		}

		private int correctInputScoreTenths(boolean sideA) {
			KekkeiJutsuEntities.DustBeamEntity beam = sideA ? beamA : beamB;
			return DustBeamClashService.correctInputScoreTenths(beam.getUpgradeTier());
		}

		private boolean isParticipantA(Entity entity) {
			return entity != null && entity.func_145782_y() == ownerA.func_145782_y();
		}

		private void addScore(boolean sideA, int delta) {
			if (sideA)
				scoreA = MathHelper.func_76125_a(scoreA + delta, 0, MAX_SCORE_TENTHS);
			else
				scoreB = MathHelper.func_76125_a(scoreB + delta, 0, MAX_SCORE_TENTHS);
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
		 * Rerolls until the prompt changes, so a correct press always asks for a different key
		 * next. This cannot loop forever because there are four keys.
		 */
		private char randomPrompt(char previous) {
			char next = randomPrompt();
			if (VALID_INPUTS.length > 1) {
				while (next == previous)
					next = randomPrompt();
			}
			return next;
		}

		private void beginResolution() {
			phase = ClashPhase.RESOLVING;
			// Freezes the current push into starting lengths, so the resolution animation begins
			// from where the struggle ended.
			resolutionStartLengthA = MathHelper.func_151237_a(centerLengthA + currentPush, MIN_CLASH_BEAM_LENGTH, beamA.getBeamRange());
			resolutionStartLengthB = MathHelper.func_151237_a(centerLengthB - currentPush, MIN_CLASH_BEAM_LENGTH, beamB.getBeamRange());
			pushVelocity = 0.0D;
			playResolutionSound();
			// NPC-versus-NPC outcomes follow the push position instead of the mirrored scores. A
			// push within 0.10 of center is decided by the parity of id plus ticks, so those
			// matches never tie. Clashes involving a player compare scores, and equal scores give
			// a tie.
			if (isNpcVsNpc()) {
				if (currentPush > 0.10D)
					winnerSide = 1;
				else if (currentPush < -0.10D)
					winnerSide = -1;
				else
					winnerSide = (id + ticks) % 2 == 0 ? 1 : -1;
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
		 * Returns null on a tie; finish then plays the neutral impact and damages no one.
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
				// The player target is the score difference over 800, clamped to -1..1 and scaled
				// by maxPush. For example, 900 against 500 tenths gives 0.5; with maxPush 4.8 the
				// target is 2.4 blocks toward B.
				double targetPush = isNpcVsNpc() ? Math.sin(ticks * 0.55D + id * 0.73D) * maxPush * 0.94D : MathHelper.func_151237_a((scoreA - scoreB) / 800.0D, -1.0D, 1.0D) * maxPush;
				// The ramp keeps the target at zero for the first 8 ticks, then eases it in over
				// the next 18.
				targetPush *= startPushRamp();
				if (phase == ClashPhase.ACTIVE)
					stepPushSpring(targetPush);
				else
					currentPush = targetPush;
				// Both beams are clamped to between 1.2 and their range after the push is applied.
				// The contact point is the midpoint of the two tips.
				double lengthA = MathHelper.func_151237_a(centerLengthA + currentPush, MIN_CLASH_BEAM_LENGTH, beamA.getBeamRange());
				double lengthB = MathHelper.func_151237_a(centerLengthB - currentPush, MIN_CLASH_BEAM_LENGTH, beamB.getBeamRange());
				Vector3d pointA = originA.func_178787_e(directionA.func_186678_a(lengthA));
				Vector3d pointB = originB.func_178787_e(directionB.func_186678_a(lengthB));
				collisionPoint = pointA.func_178787_e(pointB).func_186678_a(0.5D);
				beamA.applyClashControl(id, originA, directionA, lengthA);
				beamB.applyClashControl(id, originB, directionB, lengthB);
				return;
			}
			updateResolutionBeamState();
		}

		/**
		 * Damped spring toward the target. Player clashes are softer: from rest with a target of
		 * 2, velocity becomes 2 * 0.045 * 0.86 = 0.0774 on the first tick. Velocity is zeroed at
		 * the push limit while still heading outward, so it does not keep pressing against the
		 * clamp.
		 */
		private void stepPushSpring(double targetPush) {
			double stiffness = isNpcVsNpc() ? 0.19D : 0.045D;
			double damping = isNpcVsNpc() ? 0.74D : 0.86D;
			pushVelocity += (targetPush - currentPush) * stiffness;
			pushVelocity *= damping;
			currentPush = MathHelper.func_151237_a(currentPush + pushVelocity, -maxPush, maxPush);
			if (Math.abs(currentPush) >= maxPush - 0.001D && currentPush * pushVelocity > 0.0D)
				pushVelocity = 0.0D;
		}

		/**
		 * Example: at tick 17 the ramp input is (17 - 8) / 18 = 0.5, and smoothstep of 0.5 is 0.5.
		 * From tick 26 on the ramp is 1.
		 */
		private double startPushRamp() {
			if (ticks <= INITIAL_CENTER_HOLD_TICKS)
				return 0.0D;
			return smoothstep(MathHelper.func_151237_a((ticks - INITIAL_CENTER_HOLD_TICKS) / (double) INITIAL_PUSH_RAMP_TICKS, 0.0D, 1.0D));
		}

		/**
		 * Progress eases from 0 to 1 over 28 ticks. After a tie both beams slide back to their
		 * centered lengths. Otherwise the winner's beam reaches toward the loser's body, the
		 * loser's beam shrinks to 1.2, and the contact point rides the winning tip.
		 */
		private void updateResolutionBeamState() {
			double progress = smoothstep(MathHelper.func_151237_a(resolutionTicks / (double) RESOLUTION_TICKS, 0.0D, 1.0D));
			if (winnerSide == 0) {
				double lengthA = lerp(resolutionStartLengthA, centerLengthA, progress);
				double lengthB = lerp(resolutionStartLengthB, centerLengthB, progress);
				Vector3d pointA = originA.func_178787_e(directionA.func_186678_a(lengthA));
				Vector3d pointB = originB.func_178787_e(directionB.func_186678_a(lengthB));
				collisionPoint = pointA.func_178787_e(pointB).func_186678_a(0.5D);
				beamA.applyClashControl(id, originA, directionA, lengthA);
				beamB.applyClashControl(id, originB, directionB, lengthB);
				return;
			}
			boolean aWins = winnerSide > 0;
			LivingEntity loser = aWins ? ownerB : ownerA;
			Vector3d impact = getImpactPoint(loser);
			double winningLength = aWins ? projectedLengthToPoint(originA, directionA, impact, beamA) : projectedLengthToPoint(originB, directionB, impact, beamB);
			double losingLength = MIN_CLASH_BEAM_LENGTH;
			double lengthA = aWins ? lerp(resolutionStartLengthA, winningLength, progress) : lerp(resolutionStartLengthA, losingLength, progress);
			double lengthB = aWins ? lerp(resolutionStartLengthB, losingLength, progress) : lerp(resolutionStartLengthB, winningLength, progress);
			collisionPoint = aWins ? originA.func_178787_e(directionA.func_186678_a(lengthA)) : originB.func_178787_e(directionB.func_186678_a(lengthB));
			beamA.applyClashControl(id, originA, directionA, lengthA);
			beamB.applyClashControl(id, originB, directionB, lengthB);
		}

		private Vector3d getImpactPoint(LivingEntity entity) {
			// Aims at 55 percent of the entity's height above its feet, roughly chest level.
			return entity.func_213303_ch().func_72441_c(0.0D, entity.func_213302_cg() * 0.55D, 0.0D);
		}

		private double projectedLengthToPoint(Vector3d origin, Vector3d direction, Vector3d point, KekkeiJutsuEntities.DustBeamEntity beam) {
			// Distance along the unit direction to the point's projection, clamped to between 1.2
			// and the beam's range.
			return MathHelper.func_151237_a(point.func_178788_d(origin).func_72430_b(direction), MIN_CLASH_BEAM_LENGTH, beam.getBeamRange());
		}

		private double lerp(double start, double end, double progress) {
			return start + (end - start) * progress;
		}

		private boolean isNpcVsNpc() {
			return !(ownerA instanceof ServerPlayerEntity) && !(ownerB instanceof ServerPlayerEntity);
		}

		/**
		 * Custom shinobi NPCs have gravity switched off while held; finish restores the saved
		 * flag. Motion is zeroed and fall distance reset, so no fall damage builds up while
		 * pinned.
		 */
		private void lockParticipant(LivingEntity entity, Vector3d anchor) {
			if (entity instanceof ShinobiNpcEntity.CustomEntity)
				entity.func_189654_d(true);
			entity.func_213293_j(0.0D, 0.0D, 0.0D);
			entity.field_70133_I = true;
			entity.field_70143_R = 0.0F;
			// Each owner is turned to face the contact point from eye height. The yaw is atan2(dz,
			// dx) converted to degrees minus 90. A target straight along +z gives 90 - 90 = 0.
			Vector3d look = collisionPoint == null ? entity.func_213303_ch().func_178787_e(entity.func_70040_Z()) : collisionPoint;
			double dx = look.field_72450_a - entity.func_226277_ct_();
			double dy = look.field_72448_b - (entity.func_226278_cu_() + entity.func_70047_e());
			double dz = look.field_72449_c - entity.func_226281_cx_();
			double horizontal = Math.sqrt(dx * dx + dz * dz);
			float yaw = (float) (MathHelper.func_181159_b(dz, dx) * 57.2957763671875D) - 90.0F;
			float pitch = (float) -(MathHelper.func_181159_b(dy, horizontal) * 57.2957763671875D);
			// Players are moved through their network connection so their client is corrected too.
			// Other entities are positioned directly.
			if (entity instanceof ServerPlayerEntity)
				((ServerPlayerEntity) entity).field_71135_a.func_147364_a(anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c, yaw, pitch);
			else
				entity.func_70012_b(anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c, yaw, pitch);
			entity.field_70177_z = yaw;
			entity.field_70125_A = pitch;
			entity.field_70759_as = yaw;
			entity.field_70761_aq = yaw;
		}

		private void spawnCollisionParticles() {
			if (collisionPoint == null || ticks % 2 != 0)
				return;
			// Particle bursts go out every second tick. While active, the size grows from 2.0 to
			// 4.25 across the six seconds; at tick 60 it is 2 + 0.5 * 2.25 = 3.125. During
			// resolution it shrinks from 4.25 toward a floor of 0.45.
			double growth = 2.0D + MathHelper.func_151237_a(ticks / (double) CLASH_DURATION_TICKS, 0.0D, 1.0D) * 2.25D;
			if (phase == ClashPhase.RESOLVING)
				growth = Math.max(0.45D, 4.25D * (1.0D - smoothstep(MathHelper.func_151237_a(resolutionTicks / (double) RESOLUTION_TICKS, 0.0D, 1.0D))));
			// The pulse oscillates between 0.95 and 1.8. The final spread is clamped to 0.05..32
			// before sending.
			double pulse = 0.95D + Math.abs(Math.sin(ticks * 0.42D)) * 0.85D;
			double spread = (phase == ClashPhase.ACTIVE ? 0.72D : 1.05D) * pulse * growth;
			int phaseVariant = phase == ClashPhase.ACTIVE ? 1 : 2;
			int variant = JutsuVisualBurstNetwork.encodeDustBeamClashVariant(phaseVariant, beamA.getBeamProfile(), beamB.getBeamProfile());
			JutsuVisualBurstNetwork.send(world, 31, collisionPoint, directionA, (float) MathHelper.func_151237_a(spread, 0.05D, 32.0D), variant, id * 8191 + ticks * 131, 96.0D);
		}

		private void playActiveClashSounds() {
		}

		private void playResolutionSound() {
		}

		/**
		 * The finished flag is set first, so any re-entry does nothing, such as a death event
		 * raised by the loser damage below. Cleanup comes before punishment, and each cleanup step
		 * swallows runtime exceptions so the rest still runs. Once clearMaps has run, neither
		 * owner is protected from damage any more.
		 */
		private void finish(boolean resolved, LivingEntity loser) {
			if (finished)
				return;
			finished = true;
			safeCloseViewers();
			safeFinishBeam(beamA);
			safeFinishBeam(beamB);
			clearMaps();
			safeRestoreParticipantGravity(ownerA, ownerANoGravity);
			safeRestoreParticipantGravity(ownerB, ownerBNoGravity);
			boolean loserStunned = false;
			if (resolved && loser != null && loser.func_70089_S()) {
				spawnFinalImpact(loser);
				LivingEntity winner = loser == ownerA ? ownerB : ownerA;
				KekkeiJutsuEntities.DustBeamEntity winningBeam = loser == ownerA ? beamB : beamA;
				// The clone passive is consulted only when the root-and-silence check says it
				// applies. If the interception uses up the control attempt, the loser takes
				// neither damage nor control.
				YamatoWoodClonePassiveSystem.HardControlInterception interception =
						CombatControlStatusSystem.wouldAcquireRootAndSilenceBeforeWoodClone(winner, loser, LOSER_CC_TICKS,
								LOSER_CONTROL_SOURCE)
								? YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuHardControl(
										winner, loser, LOSER_CONTROL_SOURCE)
								: YamatoWoodClonePassiveSystem.HardControlInterception.NOT_APPLICABLE;
				boolean damageAccepted = false;
				DamageSource clashDamage = ElementalJutsuDamage.forRequirement(winningBeam.getRequirementId(), winner);
				if (!interception.consumesControlAttempt()) {
					// The flag is cleared in finally, so a thrown damage call cannot leave the
					// protection handlers bypassed.
					applyingClashDamage = true;
					try {
						damageAccepted = KekkeiJutsuEntities.damage(winner, loser, LOSER_DAMAGE, clashDamage);
					} finally {
						applyingClashDamage = false;
					}
				}
				// Root and silence are tried only after the damage was accepted. The result
				// decides which owner's follow-up burst receives the control duration.
				if (!interception.consumesControlAttempt() && damageAccepted)
					loserStunned = CombatControlStatusSystem.tryRootAndSilenceFromAfterAcceptedHardControl(winner, loser, LOSER_CC_TICKS, loser.func_213303_ch(),
							LOSER_CONTROL_SOURCE, clashDamage);
			} else if (resolved) {
				spawnNeutralImpact();
			}
			// Only a resolved clash starts follow-up bursts for both owners, passing 20 ticks to a
			// stunned loser and 0 to everyone else.
			if (resolved) {
				CombatControlBurstSystem.startAfterDustBeamClash(ownerA,
						loserStunned && loser == ownerA ? LOSER_CC_TICKS : 0);
				CombatControlBurstSystem.startAfterDustBeamClash(ownerB,
						loserStunned && loser == ownerB ? LOSER_CC_TICKS : 0);
			}
		}

		private void safeCloseViewers() {
			try {
				closeViewers();
			} catch (RuntimeException ignored) {
			}
		}

		private void safeFinishBeam(KekkeiJutsuEntities.DustBeamEntity beam) {
			if (beam == null)
				return;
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
			KekkeiJutsuEntities.DustBeamEntity winningBeam = loser == ownerA ? beamB : beamA;
			KekkeiJutsuEntities.DustBeamEntity.BeamProfile winningProfile = winningBeam.getBeamProfile();
			Vector3d impactDirection = winningBeam == beamA ? directionA : directionB;
			int variant = JutsuVisualBurstNetwork.encodeDustBeamClashVariant(3, winningProfile, winningProfile);
			JutsuVisualBurstNetwork.send(world, 31, point, impactDirection, 4.2F, variant, id * 8191 + ticks * 131,
					96.0D);
			// The end sound is looked up by name and played only if it is registered, at volume
			// 1.35.
			SoundEvent sound = IceeramenModElements.sounds.get(new ResourceLocation("iceeramen", "beam_clash_end"));
			if (sound != null)
				world.func_184148_a(null, point.field_72450_a, point.field_72448_b, point.field_72449_c, sound, SoundCategory.PLAYERS, 1.35F, 1.0F);
		}

		private void spawnNeutralImpact() {
			if (collisionPoint == null)
				return;
			int variant = JutsuVisualBurstNetwork.encodeDustBeamClashVariant(4, beamA.getBeamProfile(), beamB.getBeamProfile());
			JutsuVisualBurstNetwork.send(world, 31, collisionPoint, directionA, 0.92F, variant, id * 8191 + ticks * 131,
					96.0D);
		}

		private void clearMaps() {
			SESSIONS.remove(id);
			removeIndexIfOwned(BEAM_TO_SESSION, beamA.func_145782_y(), id);
			removeIndexIfOwned(BEAM_TO_SESSION, beamB.func_145782_y(), id);
			removeIndexIfOwned(PARTICIPANT_TO_SESSION, ownerA.func_145782_y(), id);
			removeIndexIfOwned(PARTICIPANT_TO_SESSION, ownerB.func_145782_y(), id);
		}

		/**
		 * Sends to every player within 128 blocks of the contact point who passes the dungeon
		 * isolation check, then to the two owners if they are players. The shared sent set stops a
		 * participant from being messaged twice. Remaining time is 0 during resolution.
		 */
		private void sync(boolean force) {
			if (collisionPoint == null)
				return;
			int remaining = phase == ClashPhase.ACTIVE ? Math.max(0, CLASH_DURATION_TICKS - ticks) : 0;
			Set<Integer> sent = new HashSet<>();
			Iterator<ServerPlayerEntity> iterator = world.func_217490_a(player -> player.func_213303_ch().func_72436_e(collisionPoint) <= 128.0D * 128.0D && DungeonIsolation.canReceive(player, collisionPoint)).iterator();
			while (iterator.hasNext())
				syncPlayer(iterator.next(), remaining, force, sent);
			syncParticipant(ownerA, remaining, force, sent);
			syncParticipant(ownerB, remaining, force, sent);
		}

		private void closeViewers() {
			// Close messages use only the 128-block distance test, centered on the contact point
			// or on the midpoint of the anchors if there is none.
			Vector3d point = collisionPoint == null ? anchorA.func_178787_e(anchorB).func_186678_a(0.5D) : collisionPoint;
			Set<Integer> sent = new HashSet<>();
			for (ServerPlayerEntity player : world.func_217490_a(player -> player.func_213303_ch().func_72436_e(point) <= 128.0D * 128.0D))
				closePlayer(player, sent);
			closeParticipant(ownerA, sent);
			closeParticipant(ownerB, sent);
		}

		private void syncParticipant(LivingEntity entity, int remaining, boolean force, Set<Integer> sent) {
			if (entity instanceof ServerPlayerEntity)
				syncPlayer((ServerPlayerEntity) entity, remaining, force, sent);
		}

		private void syncPlayer(ServerPlayerEntity player, int remaining, boolean force, Set<Integer> sent) {
			if (player == null || sent == null || !sent.add(player.func_145782_y()))
				return;
			boolean sideA = isParticipantA(player);
			boolean sideB = player.func_145782_y() == ownerB.func_145782_y();
			// Spectators get an empty prompt and see side A's score as their own and side B's as
			// the opponent's.
			char prompt = sideA ? promptA : sideB ? promptB : '\0';
			int ownScoreTenths = sideA ? scoreA : sideB ? scoreB : scoreA;
			int opponentScoreTenths = sideA ? scoreB : sideB ? scoreA : scoreB;
			DustBeamClashNetwork.sendSync(player, id, prompt, ownScoreTenths, opponentScoreTenths, remaining, collisionPoint, originA, originB, beamA.getBeamProfileId(), beamB.getBeamProfileId(),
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
	 * Counts as a dust boss if the NPC uses the boss template ID, has the dust boss archetype, or
	 * its combat profile marks a dust specialist. Any other entity returns false.
	 */
	private static boolean isTsuchikage(LivingEntity owner) {
		if (owner instanceof ShinobiNpcEntity.CustomEntity) {
			ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) owner;
			return "tsuchikage_boss".equals(npc.getTemplateId())
					|| npc.getTemplate() != null && ("boss_dust".equals(npc.getTemplate().getArchetype()) || npc.getTemplate().getCombatProfile().isDustSpecialist());
		}
		return false;
	}

	/**
	 * Clamps to 0..1 and applies 3t² - 2t³, so the curve starts and ends flat. For example, 0.25
	 * maps to 0.15625.
	 */
	private static double smoothstep(double value) {
		double t = MathHelper.func_151237_a(value, 0.0D, 1.0D);
		return t * t * (3.0D - 2.0D * t);
	}

}
