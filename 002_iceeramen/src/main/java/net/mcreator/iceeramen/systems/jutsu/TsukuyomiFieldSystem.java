/*
 * Runs an area technique on the server. A caster starts a field on the ground they are looking at.
 * During a 50-tick windup the field slows eligible targets. For the next 200 ticks it can capture
 * up to three targets onto cross positions from TsukuyomiLayout, and each capture becomes a
 * Session that pins, fully stuns and damages its target for 160 ticks. Static maps link field ids
 * to fields, casters to fields, session ids to sessions and target UUIDs to sessions. The server
 * tick advances fields first and then sessions, and Forge event handlers end sessions on death,
 * logout, dimension change, respawn, world unload and server stop. Visual state goes to clients
 * through TsukuyomiNetwork, and crosses and ring retract for 20 ticks before a field is retired.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.mcreator.iceeramen.entity.EmsUchihaSusanooHitboxEntity;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.missions.ArenaPvpMissionSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.MovementSlowCoordinator;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.Pose;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TsukuyomiFieldSystem {
	public static final double FIELD_DIAMETER = 15.0;
	public static final double FIELD_RADIUS = FIELD_DIAMETER * 0.5;
	/**
	 * Block radius passed to isAreaLoaded around the anchor. It is derived from the 7.5-block
	 * field radius plus a two-block margin, and the same value is rechecked every field tick by
	 * isAuthoredAreaLoaded.
	 */
	static final int FIELD_LOAD_RADIUS = MathHelper.func_76143_f(FIELD_RADIUS) + 2;
	public static final double TARGET_RANGE = 32.0;
	/**
	 * A field lives 50 + 200 = 250 ticks. With createdAt = 1000, ages 0..49 (ticks 1000..1049) are
	 * windup and ages 50..249 (ticks 1050..1249) are the capture window.
	 */
	public static final int EMERGENCE_TICKS = 50;
	public static final int ARMED_TICKS = 200;
	public static final int FIELD_LIFETIME_TICKS = EMERGENCE_TICKS + ARMED_TICKS;
	public static final int FIELD_DURATION_TICKS = FIELD_LIFETIME_TICKS;
	/**
	 * Visual tick encoding used for crosses and ring: CROSS_VISUAL_STABLE (-1) means fully shown,
	 * CROSS_VISUAL_HIDDEN (0) means gone, and a positive value is the number of retraction ticks
	 * left, capped at 20.
	 */
	public static final int CROSS_RETRACTION_TICKS = 20;
	public static final int CROSS_VISUAL_STABLE = -1;
	public static final int CROSS_VISUAL_HIDDEN = 0;
	public static final int MAX_VICTIMS = 3;
	/**
	 * A trap lasts 160 ticks with one pulse every 20 ticks, giving 160 / 20 = 8 pulses and at most
	 * 8 * 15 = 120 authored damage per victim.
	 */
	public static final int TRAP_DURATION_TICKS = 160;
	public static final int DAMAGE_INTERVAL_TICKS = 20;
	public static final float DAMAGE_PER_PULSE = 15.0f;
	public static final int DAMAGE_PULSE_COUNT = TRAP_DURATION_TICKS / DAMAGE_INTERVAL_TICKS;
	public static final float MAXIMUM_AUTHORED_DAMAGE = DAMAGE_PER_PULSE * DAMAGE_PULSE_COUNT;
	/**
	 * The full-stun lease is requested for 161 ticks, one more than the trap duration.
	 */
	static final int FULL_STUN_LEASE_TICKS = TRAP_DURATION_TICKS + 1;
	public static final int VISUAL_HEARTBEAT_TICKS = 1;
	/**
	 * The field's vertical band runs from 1 block below the anchor to 3 blocks above it; both
	 * capture and the field bounding box use this band.
	 */
	public static final double VERTICAL_BELOW_GROUND = 1.0;
	public static final double VERTICAL_ABOVE_GROUND = 3.0;
	public static final String SOURCE_ID = "tsukuyomi";
	/**
	 * Windup slows are reapplied with a 2-tick refresh on every windup tick, so a target that
	 * leaves the field stops being refreshed. Each field's slow source name is this prefix plus
	 * caster UUID and field id.
	 */
	public static final double WINDUP_MOVEMENT_REDUCTION = 0.90;
	public static final int WINDUP_SLOW_REFRESH_TICKS = 2;
	static final String WINDUP_SLOW_SOURCE_PREFIX = "tsukuyomi_windup:";
	/**
	 * Squared distance of 0.5 blocks; releasePinnedPosition only moves a target to its release
	 * anchor if it is still within this distance of its restraint anchor.
	 */
	private static final double RELEASE_DISTANCE_SQUARED = 0.25;
	/**
	 * The look trace is probed every 0.5 blocks up to TARGET_RANGE. Ground resolution scans from 1
	 * block above the hit block to 4 blocks below it.
	 */
	private static final double TARGET_LOAD_STEP = 0.5;
	private static final int TARGET_GROUND_SEARCH_UP = 1;
	private static final int TARGET_GROUND_SEARCH_DOWN = 4;
	/**
	 * Entity id written into victim id arrays for slots with no live session.
	 */
	private static final int NO_ACTIVE_VICTIM = -1;
	/**
	 * FIELDS and SESSIONS own the live objects. CASTER_TO_FIELD blocks a caster from starting a
	 * second field while one still holds ownership, and TARGET_TO_SESSION ensures a target is held
	 * by at most one session. Removals check the mapped id first so a stale object cannot delete a
	 * newer entry.
	 */
	private static final Map<Integer, Field> FIELDS = new HashMap<>();
	private static final Map<UUID, Integer> CASTER_TO_FIELD = new HashMap<>();
	private static final Map<Integer, Session> SESSIONS = new HashMap<>();
	private static final Map<UUID, Integer> TARGET_TO_SESSION = new HashMap<>();
	/**
	 * Realm-close packets delayed by one tick after a terminal visual; flushed at the start of
	 * each server tick.
	 */
	private static final List<DeferredRealmClose> DEFERRED_REALM_CLOSES = new ArrayList<>();
	/**
	 * Id counters start at 1 because 0 and negatives mean "no session" in Slot.activeSessionId;
	 * both are reset on server stop.
	 */
	private static int nextFieldId = 1;
	private static int nextSessionId = 1;
	private TsukuyomiFieldSystem() {
	}
	/**
	 * Starts a field with no cost check, by passing a payment supplier that always succeeds.
	 */
	public static StartResult startField(ServerPlayerEntity caster) {
		return startField(caster, () -> true);
	}
	/**
	 * Checks run from cheapest to costliest, and the payment supplier is asked only after caster,
	 * look target, ground and placement have all passed. That way a failed placement never
	 * consumes the cost, and a null supplier counts as a failed payment.
	 */
	public static StartResult startField(ServerPlayerEntity caster, BooleanSupplier payment) {
		if (caster == null) {
			return StartResult.INVALID_CASTER;
		}
		// The ownership check comes before caster validation, so a caster who already owns a field
		// gets ALREADY_ACTIVE even if they are now otherwise invalid.
		if (CASTER_TO_FIELD.containsKey(caster.func_110124_au())) {
			return StartResult.ALREADY_ACTIVE;
		}
		if (!isValidCaster(caster)) {
			return StartResult.INVALID_CASTER;
		}
		BlockRayTraceResult hit = findLoadedLookHit(caster);
		if (hit == null) {
			return StartResult.NO_LOOK_TARGET;
		}
		ServerWorld world = caster.func_71121_q();
		Vector3d anchor = resolveTargetGround(world, hit);
		// Yaw is normalized before placement so the formation validated here matches the one Field
		// builds from the same yaw.
		float facingYaw = TsukuyomiLayout.normalizeYaw(caster.field_70177_z);
		if (anchor == null || !isPlacementValid(world, caster, anchor, facingYaw)) {
			return StartResult.UNSAFE_TARGET_AREA;
		}
		if (payment == null || !payment.getAsBoolean()) {
			return StartResult.PAYMENT_FAILED;
		}
		int id = allocateFieldId();
		long createdAt = world.func_82737_E();
		// Seed mixes world randomness, the caster's UUID high bits and the field id scaled by a
		// large constant, so two fields started on the same tick by different casters differ.
		long seed = world.field_73012_v.nextLong() ^ caster.func_110124_au().getMostSignificantBits()
				^ ((long) id * 341873128712L);
		Field field = new Field(id, world, caster, anchor, facingYaw, createdAt, seed);
		FIELDS.put(id, field);
		CASTER_TO_FIELD.put(field.casterId, id);
		// Windup slows are applied on the start tick itself, before the first Field.tick.
		updateWindupSlows(field);
		// Sound and initial sync happen only after the field is registered in both maps, so sync
		// sees a complete field.
		JutsuSoundHelper.playSharinganCast(caster);
		field.sync();
		return StartResult.STARTED;
	}
	/**
	 * Traps the calling player in their own field for testing. The player goes into cross 0, and
	 * crosses 1 and 2 are marked consumed with captures closed so nobody else can be caught. The
	 * field is placed so that its cross 0 release point lies where the player currently stands.
	 */
	static SelfTestResult startOperatorSelfTest(ServerPlayerEntity player) {
		if (!isValidSelfTestPlayer(player)) {
			return SelfTestResult.INVALID_TARGET;
		}
		UUID playerId = player.func_110124_au();
		if (TARGET_TO_SESSION.containsKey(playerId)) {
			return SelfTestResult.ALREADY_TRAPPED;
		}
		ServerWorld world = player.func_71121_q();
		TargetCandidate self = canonicalizeTarget(player);
		if (self == null) {
			return SelfTestResult.INVALID_TARGET;
		}
		float facingYaw = TsukuyomiLayout.normalizeYaw(player.field_70177_z);
		// When the player is represented by a linked proxy body, the release anchor is the bottom
		// centre of the proxy's bounds; otherwise it is the player's own position.
		Vector3d releaseAnchor = self.usesPhysicalProxy()
				? groundAnchorForBounds(self.getPhysicalBounds()) : player.func_213303_ch();
		// The cross transform at the origin gives the release point's offset from a field anchor.
		// Taking that offset away from the desired release point yields a field anchor whose cross
		// 0 release lands back on the player.
		TsukuyomiLayout.CrossTransform relative = TsukuyomiLayout.getCrossTransform(
				Vector3d.field_186680_a, facingYaw, 0);
		Vector3d fieldAnchor = releaseAnchor.func_178788_d(relative.getReleaseAnchor());
		TsukuyomiLayout.CrossTransform transform = TsukuyomiLayout.getCrossTransform(
				fieldAnchor, facingYaw, 0);
		if (!isSelfTestPlacementValid(world, player, self.physicalBody, fieldAnchor, transform,
				releaseAnchor)) {
			return SelfTestResult.UNSAFE_TARGET_AREA;
		}
		// Stun is taken before suspension. If suspension throws or returns null, the stun is
		// cleared again so the player is not left stunned without a session.
		if (!CombatControlStatusSystem.tryOperatorSelfTestFullStun(player, FULL_STUN_LEASE_TICKS,
				transform.getVictimAnchor(), SOURCE_ID)) {
			return SelfTestResult.CONTROL_REJECTED;
		}
		SusanooModeSystem.SuspensionToken suspension;
		try {
			suspension = SusanooModeSystem.suspendForExternalControl(player, SOURCE_ID);
		} catch (RuntimeException suspensionFailure) {
			CombatControlStatusSystem.clearFullStunFrom(playerId, player, SOURCE_ID);
			throw suspensionFailure;
		}
		if (suspension == null) {
			CombatControlStatusSystem.clearFullStunFrom(playerId, player, SOURCE_ID);
			return SelfTestResult.CONTROL_REJECTED;
		}
		int fieldId = allocateFieldId();
		int sessionId = allocateSessionId();
		long startTick = world.func_82737_E();
		long fieldSeed = world.field_73012_v.nextLong() ^ playerId.getMostSignificantBits()
				^ ((long) fieldId * 341873128712L);
		Field field = new Field(fieldId, world, player, fieldAnchor, facingYaw, startTick,
				fieldSeed);
		// Captures start closed so Field.tick never runs windup slows or victim collection for a
		// self-test field.
		field.capturesClosed = true;
		long sessionSeed = fieldSeed ^ playerId.getLeastSignificantBits()
				^ ((long) sessionId * 132897987541L);
		Session session = new Session(sessionId, field, player, 0, transform, startTick,
				sessionSeed, suspension, true);
		Slot slot = field.slots[0];
		// All three slots are consumed and only slot 0 gets the session, so after the session ends
		// the field sees no unused slot and no active victim.
		slot.consumed = true;
		slot.activeSessionId = sessionId;
		field.slots[1].consumed = true;
		field.slots[2].consumed = true;
		field.capturedTargetIds.add(playerId);
		// Clears any self-test visual already on the player's client before the new realm is
		// synced.
		TsukuyomiNetwork.cancelSelfTestVisual(player);
		FIELDS.put(fieldId, field);
		SESSIONS.put(sessionId, session);
		TARGET_TO_SESSION.put(playerId, sessionId);
		// Pins the player on the start tick so they do not drift before the first Session.tick.
		enforcePinnedPosition(player, transform.getVictimAnchor(), transform.getFacingYaw());
		field.sync();
		session.sync();
		return SelfTestResult.STARTED;
	}
	/**
	 * True only when a live, unfinished session maps to this entity's UUID and holds this same
	 * entity instance; a respawned entity with the same UUID does not count.
	 */
	public static boolean isTrapped(Entity entity) {
		return getSessionForTarget(entity) != null;
	}
	/**
	 * Returns null for unknown or closed fields; snapshot values are captured at call time.
	 */
	public static FieldSnapshot getFieldSnapshot(int fieldId) {
		Field field = FIELDS.get(fieldId);
		return field == null || field.closed ? null : new FieldSnapshot(field);
	}
	public static SessionSnapshot getSessionSnapshot(Entity target) {
		Session session = getSessionForTarget(target);
		return session == null ? null : new SessionSnapshot(session);
	}
	/**
	 * Closed fields still in the map are skipped, and the list returned is unmodifiable.
	 */
	public static List<FieldSnapshot> getActiveFieldSnapshots() {
		if (FIELDS.isEmpty()) {
			return Collections.emptyList();
		}
		List<FieldSnapshot> snapshots = new ArrayList<>(FIELDS.size());
		for (Field field : FIELDS.values()) {
			if (!field.closed) {
				snapshots.add(new FieldSnapshot(field));
			}
		}
		return Collections.unmodifiableList(snapshots);
	}
	/**
	 * Closes the caster's field with CANCELLED, which is a restoring reason, so its victims are
	 * moved to their release anchors.
	 */
	public static boolean cancelForCaster(ServerPlayerEntity caster) {
		if (caster == null) {
			return false;
		}
		Integer fieldId = CASTER_TO_FIELD.get(caster.func_110124_au());
		Field field = fieldId == null ? null : FIELDS.get(fieldId);
		return field != null && closeField(field, FinishReason.CANCELLED, true);
	}
	/**
	 * Runs once per server tick, on the END phase. Deferred closes are flushed first so a close
	 * queued for tick T+1 goes out at T+1. Fields tick before sessions, so a field closing this
	 * tick finishes its sessions before they would tick. Both loops iterate over copies because
	 * ticking can remove entries from FIELDS and SESSIONS.
	 */
	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		flushDeferredRealmCloses();
		if (!FIELDS.isEmpty()) {
			List<Field> fields = new ArrayList<>(FIELDS.values());
			for (Field field : fields) {
				field.tick();
			}
		}
		if (!SESSIONS.isEmpty()) {
			List<Session> sessions = new ArrayList<>(SESSIONS.values());
			for (Session session : sessions) {
				session.tick();
			}
		}
	}
	/**
	 * The three damage hooks run at HIGHEST and also see already-cancelled events, so a trapped
	 * target gets no damage through any of the attack, hurt or damage stages except the session's
	 * own pulse.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onLivingAttack(LivingAttackEvent event) {
		if (event != null && shouldBlockIncomingDamage(event.getEntityLiving(), event.getSource())) {
			event.setCanceled(true);
		}
	}
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onLivingHurt(LivingHurtEvent event) {
		if (event != null && shouldBlockIncomingDamage(event.getEntityLiving(), event.getSource())) {
			// Zeroing the amount as well as cancelling covers listeners that see cancelled events
			// and read the amount.
			event.setAmount(0.0f);
			event.setCanceled(true);
		}
	}
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onLivingDamage(LivingDamageEvent event) {
		if (event != null && shouldBlockIncomingDamage(event.getEntityLiving(), event.getSource())) {
			event.setAmount(0.0f);
			event.setCanceled(true);
		}
	}
	/**
	 * Death ends both the entity's own field, if it is a caster, and any session it is trapped in.
	 * DEATH is non-restoring for the dead entity's own session.
	 */
	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		finishAllFor(event.getEntityLiving(), FinishReason.DEATH);
	}
	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		finishAllFor(event.getPlayer(), FinishReason.LOGOUT);
	}
	/**
	 * Runs at LOWEST without seeing cancelled events, so sessions end only for dimension travel
	 * that other listeners let go ahead.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
	public static void onEntityTravelToDimension(EntityTravelToDimensionEvent event) {
		finishAllFor(event.getEntity(), FinishReason.DIMENSION_CHANGE);
	}
	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		finishAllFor(event.getPlayer(), FinishReason.DIMENSION_CHANGE);
	}
	/**
	 * Ends state for both the old player instance and the new one, since both carry the same UUID.
	 */
	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		finishAllFor(event.getOriginal(), FinishReason.RESPAWN);
		finishAllFor(event.getPlayer(), FinishReason.RESPAWN);
	}
	@SubscribeEvent
	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		finishAllFor(event.getPlayer(), FinishReason.RESPAWN);
	}
	/**
	 * When a player starts tracking a field's caster or one of its current victims, only that
	 * viewer gets a full field sync, so late arrivals see the field.
	 */
	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		if (!(event.getPlayer() instanceof ServerPlayerEntity) || FIELDS.isEmpty()) {
			return;
		}
		ServerPlayerEntity viewer = (ServerPlayerEntity) event.getPlayer();
		Entity tracked = event.getTarget();
		for (Field field : new ArrayList<>(FIELDS.values())) {
			if (!field.closed && viewer.field_70170_p == field.world && field.referencesEntity(tracked)) {
				field.syncTo(viewer);
			}
		}
	}
	/**
	 * Pending realm closes for the unloading world are dropped. Its fields close with
	 * WORLD_UNLOAD, which finishes victims without restore and retires each field at once.
	 */
	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		if (!(event.getWorld() instanceof ServerWorld) || (FIELDS.isEmpty() && DEFERRED_REALM_CLOSES.isEmpty())) {
			return;
		}
		ServerWorld world = (ServerWorld) event.getWorld();
		Iterator<DeferredRealmClose> closeIterator = DEFERRED_REALM_CLOSES.iterator();
		while (closeIterator.hasNext()) {
			if (closeIterator.next().world == world) {
				closeIterator.remove();
			}
		}
		for (Field field : new ArrayList<>(FIELDS.values())) {
			if (field.world == world) {
				closeField(field, FinishReason.WORLD_UNLOAD, true);
			}
		}
	}
	/**
	 * Closes every field, then finishes any session still registered, then clears all maps and
	 * resets both id counters to 1.
	 */
	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		for (Field field : new ArrayList<>(FIELDS.values())) {
			closeField(field, FinishReason.SERVER_STOP, true);
		}
		for (Session session : new ArrayList<>(SESSIONS.values())) {
			finishSession(session, FinishReason.SERVER_STOP);
		}
		FIELDS.clear();
		CASTER_TO_FIELD.clear();
		SESSIONS.clear();
		TARGET_TO_SESSION.clear();
		DEFERRED_REALM_CLOSES.clear();
		nextFieldId = 1;
		nextSessionId = 1;
	}
	/**
	 * True when the age lies in [50, 250). With createdAt = 1000: now = 1049 gives false, 1050
	 * gives true, 1249 gives true and 1250 gives false. Throws on negative or backwards time.
	 */
	static boolean isCaptureOpen(long createdAt, long now) {
		validateTimeline(createdAt, now);
		long age = now - createdAt;
		return age >= EMERGENCE_TICKS && age < FIELD_LIFETIME_TICKS;
	}
	/**
	 * True for ages 0..49; the windup and capture windows do not overlap.
	 */
	static boolean isWindupOpen(long createdAt, long now) {
		validateTimeline(createdAt, now);
		return now - createdAt < EMERGENCE_TICKS;
	}
	/**
	 * Ticks left in the 250-tick lifetime, never below 0. With createdAt = 1000 and now = 1100,
	 * 250 - 100 = 150.
	 */
	static int fieldRemainingTicks(long createdAt, long now) {
		validateTimeline(createdAt, now);
		long remaining = FIELD_LIFETIME_TICKS - (now - createdAt);
		if (remaining <= 0L) {
			return 0;
		}
		return remaining > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) remaining;
	}
	/**
	 * Accepts elapsed ticks 20, 40, ..., 160, which is eight values matching DAMAGE_PULSE_COUNT; 0
	 * and values above 160 are rejected.
	 */
	static boolean isScheduledDamageTick(int elapsedTicks) {
		return elapsedTicks >= DAMAGE_INTERVAL_TICKS && elapsedTicks <= TRAP_DURATION_TICKS
				&& elapsedTicks % DAMAGE_INTERVAL_TICKS == 0;
	}
	/**
	 * Squared horizontal distance from the centre to the entity's position, ignoring height. Null
	 * arguments throw instead of returning a value.
	 */
	static double horizontalDistanceSquared(Vector3d center, LivingEntity target) {
		if (center == null || target == null) {
			throw new IllegalArgumentException("Tsukuyomi distance requires a center and target.");
		}
		double dx = target.func_226277_ct_() - center.field_72450_a;
		double dz = target.func_226281_cx_() - center.field_72449_c;
		return dx * dx + dz * dz;
	}
	/**
	 * Squared horizontal distance from the centre to the nearest point of the box on X and Z. The
	 * centre is clamped into the box's range on each axis, so it is 0 when the centre lies over
	 * the box.
	 */
	static double horizontalDistanceSquared(Vector3d center, AxisAlignedBB bounds) {
		if (center == null || bounds == null || !ChidoriTechniqueSupport.isFinite(center)) {
			throw new IllegalArgumentException("Tsukuyomi bounds distance requires a finite center and bounds.");
		}
		double closestX = MathHelper.func_151237_a(center.field_72450_a, bounds.field_72340_a,
				bounds.field_72336_d);
		double closestZ = MathHelper.func_151237_a(center.field_72449_c, bounds.field_72339_c,
				bounds.field_72334_f);
		double dx = closestX - center.field_72450_a;
		double dz = closestZ - center.field_72449_c;
		return dx * dx + dz * dz;
	}
	/**
	 * A box counts as inside when its vertical span overlaps [anchor.y - 1, anchor.y + 3] and its
	 * nearest horizontal point is within 7.5 blocks, which is 56.25 squared. Any non-finite
	 * coordinate gives false instead of an exception.
	 */
	static boolean boundsIntersectField(Vector3d center, AxisAlignedBB bounds) {
		if (center == null || bounds == null || !ChidoriTechniqueSupport.isFinite(center)
				|| !Double.isFinite(bounds.field_72340_a) || !Double.isFinite(bounds.field_72338_b)
				|| !Double.isFinite(bounds.field_72339_c) || !Double.isFinite(bounds.field_72336_d)
				|| !Double.isFinite(bounds.field_72337_e) || !Double.isFinite(bounds.field_72334_f)) {
			return false;
		}
		return bounds.field_72337_e >= center.field_72448_b - VERTICAL_BELOW_GROUND
				&& bounds.field_72338_b <= center.field_72448_b + VERTICAL_ABOVE_GROUND
				&& horizontalDistanceSquared(center, bounds) <= FIELD_RADIUS * FIELD_RADIUS;
	}
	/**
	 * Bottom centre of the box: the midpoint on X and Z at minY. Non-finite X, Z or minY throws.
	 */
	static Vector3d groundAnchorForBounds(AxisAlignedBB bounds) {
		if (bounds == null || !Double.isFinite(bounds.field_72340_a)
				|| !Double.isFinite(bounds.field_72338_b)
				|| !Double.isFinite(bounds.field_72339_c)
				|| !Double.isFinite(bounds.field_72336_d)
				|| !Double.isFinite(bounds.field_72334_f)) {
			throw new IllegalArgumentException("Tsukuyomi ground anchor requires finite bounds.");
		}
		return new Vector3d((bounds.field_72340_a + bounds.field_72336_d) * 0.5, bounds.field_72338_b,
				(bounds.field_72339_c + bounds.field_72334_f) * 0.5);
	}
	/**
	 * Validates a caster-started field. The anchor must keep its band inside the world height, the
	 * whole 15x4 box must lie inside the world border, and the area must be loaded. Both the
	 * anchor and every cross in the formation must pass safety and ground checks, where each cross
	 * needs its block loaded, a safe victim position and ground support at its release point.
	 */
	static boolean isPlacementValid(ServerWorld world, ServerPlayerEntity caster, Vector3d anchor,
			float facingYaw) {
		if (world == null || caster == null || caster.field_70170_p != world
				|| !ChidoriTechniqueSupport.isFinite(anchor) || !Float.isFinite(facingYaw)) {
			return false;
		}
		// Anchor y below 1 or a 3-block band reaching the world height rejects the placement.
		if (anchor.field_72448_b < 1.0 || anchor.field_72448_b + VERTICAL_ABOVE_GROUND >= world.func_217301_I()) {
			return false;
		}
		AxisAlignedBB fieldBounds = new AxisAlignedBB(anchor.field_72450_a - FIELD_RADIUS,
				anchor.field_72448_b - VERTICAL_BELOW_GROUND, anchor.field_72449_c - FIELD_RADIUS,
				anchor.field_72450_a + FIELD_RADIUS, anchor.field_72448_b + VERTICAL_ABOVE_GROUND,
				anchor.field_72449_c + FIELD_RADIUS);
		if (!ChidoriTechniqueSupport.isFullyInsideWorldBorder(world, fieldBounds)) {
			return false;
		}
		BlockPos centerBlock = new BlockPos(anchor);
		if (!world.func_175667_e(centerBlock)
				|| !world.isAreaLoaded(centerBlock, FIELD_LOAD_RADIUS)
				|| !RinneganJutsuEntities.isSafePosition(caster, anchor)
				|| !hasGroundSupport(world, caster, anchor)) {
			return false;
		}
		for (TsukuyomiLayout.CrossTransform transform : TsukuyomiLayout.createFormation(anchor,
				facingYaw)) {
			Vector3d cross = transform.getCrossAnchor();
			Vector3d victim = transform.getVictimAnchor();
			Vector3d release = transform.getReleaseAnchor();
			if (!world.func_175667_e(new BlockPos(cross))
					|| !RinneganJutsuEntities.isSafePosition(caster, victim)
					|| !hasGroundSupport(world, caster, release)) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Moves the entity's box so its feet sit on the anchor. It then builds a thin slab from 0.12
	 * below the feet to 0.01 above, shrunk on X and Z by 20% of the width but at most 0.05 per
	 * side. For a 0.6-wide box, 0.6 * 0.2 = 0.12 is capped to 0.05. Support exists when the slab
	 * is inside the border and loaded and the final collision query reports it as not free.
	 */
	private static boolean hasGroundSupport(ServerWorld world, LivingEntity entity, Vector3d anchor) {
		AxisAlignedBB moved = entity.func_174813_aQ().func_72317_d(
				anchor.field_72450_a - entity.func_226277_ct_(),
				anchor.field_72448_b - entity.func_226278_cu_(),
				anchor.field_72449_c - entity.func_226281_cx_());
		double insetX = Math.min(0.05, Math.max(0.0, (moved.field_72336_d - moved.field_72340_a) * 0.2));
		double insetZ = Math.min(0.05, Math.max(0.0, (moved.field_72334_f - moved.field_72339_c) * 0.2));
		AxisAlignedBB support = new AxisAlignedBB(moved.field_72340_a + insetX,
				moved.field_72338_b - 0.12, moved.field_72339_c + insetZ,
				moved.field_72336_d - insetX, moved.field_72338_b + 0.01,
				moved.field_72334_f - insetZ);
		// Load radius is half the slab's larger side rounded to whole blocks, plus one.
		int loadRadius = MathHelper.func_76143_f(Math.max(support.field_72336_d - support.field_72340_a,
				support.field_72334_f - support.field_72339_c) * 0.5) + 1;
		return ChidoriTechniqueSupport.isFullyInsideWorldBorder(world, support)
				&& world.isAreaLoaded(new BlockPos(anchor), loadRadius)
				&& !world.func_226665_a__(entity, support);
	}
	/**
	 * Probes points along the look direction every 0.5 blocks up to 32, which is 64 probes, and
	 * stops at the first one that is outside the border, unloaded or out of height. The block ray
	 * trace is then cast only up to the last loaded distance, so it never reaches into unloaded
	 * chunks. It returns null for a non-finite or zero-length look, an unloaded eye, or a trace
	 * that hits no block.
	 */
	private static BlockRayTraceResult findLoadedLookHit(ServerPlayerEntity caster) {
		ServerWorld world = caster.func_71121_q();
		Vector3d eye = caster.func_174824_e(1.0f);
		Vector3d look = caster.func_70040_Z();
		if (!ChidoriTechniqueSupport.isFinite(eye) || !ChidoriTechniqueSupport.isFinite(look)
				|| look.func_189985_c() <= 1.0E-8 || !isLoadedTargetPoint(world, eye)) {
			return null;
		}
		Vector3d direction = look.func_72432_b();
		int steps = MathHelper.func_76143_f(TARGET_RANGE / TARGET_LOAD_STEP);
		double loadedDistance = 0.0;
		for (int step = 1; step <= steps; step++) {
			double distance = Math.min(TARGET_RANGE, step * TARGET_LOAD_STEP);
			if (!isLoadedTargetPoint(world, eye.func_178787_e(direction.func_186678_a(distance)))) {
				break;
			}
			loadedDistance = distance;
		}
		if (loadedDistance <= 0.0) {
			return null;
		}
		Vector3d loadedEnd = eye.func_178787_e(direction.func_186678_a(loadedDistance));
		BlockRayTraceResult hit = world.func_217299_a(new RayTraceContext(eye, loadedEnd,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, caster));
		return hit.func_216346_c() == RayTraceResult.Type.BLOCK ? hit : null;
	}
	/**
	 * A point is loaded when it is finite, between y = 0 and the world height, inside the world
	 * border, and its block and chunk are loaded.
	 */
	private static boolean isLoadedTargetPoint(ServerWorld world, Vector3d point) {
		if (world == null || !ChidoriTechniqueSupport.isFinite(point)
				|| point.field_72448_b < 0.0
				|| point.field_72448_b >= world.func_217301_I()) {
			return false;
		}
		BlockPos pos = new BlockPos(point);
		return world.func_175723_af().func_177746_a(pos) && world.func_175667_e(pos)
				&& world.isAreaLoaded(pos, 0);
	}
	/**
	 * The anchor is centred on the hit block's X and Z. Candidate blocks are scanned from one
	 * above the hit down to four below, and the first loaded block with a non-empty collision
	 * shape gives the surface height. For example, a hit at y = 64 checks 65, 64, 63, 62, 61 and
	 * 60; if 64 holds a bottom slab, the anchor y is 64 + 0.5 = 64.5.
	 */
	private static Vector3d resolveTargetGround(ServerWorld world, BlockRayTraceResult hit) {
		if (world == null || hit == null || hit.func_216346_c() != RayTraceResult.Type.BLOCK) {
			return null;
		}
		BlockPos hitPos = hit.func_216350_a();
		double anchorX = hitPos.func_177958_n() + 0.5;
		double anchorZ = hitPos.func_177952_p() + 0.5;
		for (int offset = -TARGET_GROUND_SEARCH_UP; offset <= TARGET_GROUND_SEARCH_DOWN; offset++) {
			BlockPos supportPos = hitPos.func_177979_c(offset);
			if (!world.func_175723_af().func_177746_a(supportPos) || !world.func_175667_e(supportPos)
					|| !world.isAreaLoaded(supportPos, 1)) {
				continue;
			}
			BlockState state = world.func_180495_p(supportPos);
			VoxelShape shape = state.func_196952_d(world, supportPos);
			if (shape.func_197766_b()) {
				continue;
			}
			// Surface height is the block's y plus the top of its collision shape, so partial
			// blocks put the anchor on their real top.
			double surfaceY = supportPos.func_177956_o() + shape.func_197758_c(Direction.Axis.Y);
			Vector3d candidate = new Vector3d(anchorX, surfaceY, anchorZ);
			if (ChidoriTechniqueSupport.isFinite(candidate)) {
				return candidate;
			}
		}
		return null;
	}
	/**
	 * Self-test placement uses a taller visual box, 6 blocks above the victim anchor, and checks
	 * the field, cross and victim blocks plus a 3-block load radius around the cross. Ground
	 * support is tested for the body that occupies space, which is the proxy when one is linked.
	 */
	private static boolean isSelfTestPlacementValid(ServerWorld world, ServerPlayerEntity player,
			LivingEntity placementBody, Vector3d fieldAnchor, TsukuyomiLayout.CrossTransform transform,
			Vector3d releaseAnchor) {
		if (world == null || player == null || player.field_70170_p != world
				|| placementBody == null || placementBody.field_70170_p != world
				|| placementBody.field_70128_L || !placementBody.func_70089_S()
				|| transform == null || !ChidoriTechniqueSupport.isFinite(fieldAnchor)
				|| !ChidoriTechniqueSupport.isFinite(releaseAnchor)) {
			return false;
		}
		Vector3d crossAnchor = transform.getCrossAnchor();
		Vector3d victimAnchor = transform.getVictimAnchor();
		AxisAlignedBB visualBounds = new AxisAlignedBB(fieldAnchor.field_72450_a - FIELD_RADIUS,
				victimAnchor.field_72448_b - VERTICAL_BELOW_GROUND,
				fieldAnchor.field_72449_c - FIELD_RADIUS, fieldAnchor.field_72450_a + FIELD_RADIUS,
				victimAnchor.field_72448_b + 6.0,
				fieldAnchor.field_72449_c + FIELD_RADIUS);
		BlockPos fieldPos = new BlockPos(fieldAnchor);
		BlockPos crossPos = new BlockPos(crossAnchor);
		BlockPos victimPos = new BlockPos(victimAnchor);
		return victimAnchor.field_72448_b >= 1.0
				&& victimAnchor.field_72448_b + 6.0 < world.func_217301_I()
				&& ChidoriTechniqueSupport.isFullyInsideWorldBorder(world, visualBounds)
				&& world.func_175667_e(fieldPos) && world.func_175667_e(crossPos)
				&& world.func_175667_e(victimPos)
				&& world.isAreaLoaded(crossPos, 3)
				&& RinneganJutsuEntities.isSafePosition(player, victimAnchor)
				&& hasGroundSupport(world, placementBody, releaseAnchor);
	}
	/**
	 * Same liveness checks as a caster without the silence and technique-grant checks, so any
	 * living non-spectator server player can self-test.
	 */
	private static boolean isValidSelfTestPlayer(ServerPlayerEntity player) {
		return player != null && player.field_70170_p instanceof ServerWorld
				&& !player.field_70170_p.field_72995_K && !player.field_70128_L
				&& player.func_70089_S() && !player.func_175149_v();
	}
	/**
	 * The caster must be alive, not a spectator, not silenced, and either have the eternal
	 * mangekyo active or be granted the copied technique.
	 */
	private static boolean isValidCaster(ServerPlayerEntity caster) {
		return caster != null && caster.field_70170_p instanceof ServerWorld
				&& !caster.field_70170_p.field_72995_K && !caster.field_70128_L
				&& caster.func_70089_S() && !caster.func_175149_v()
				&& !CombatControlStatusSystem.isJutsuSilenced(caster)
				&& (UchihaJutsuCastHelper.isEternalMangekyoActive(caster)
				|| JutsuCopyAuthority.grants(caster, "itachi_tsukuyomi"));
	}
	/**
	 * Candidates are sorted by horizontal distance to the anchor, with ties broken by logical
	 * UUID, so captures are deterministic. Each candidate is offered the lowest unused cross; a
	 * failed tryAcquire leaves that cross unused, so the next candidate tries the same one.
	 */
	private static void collectVictims(Field field) {
		if (field == null || field.closed || field.capturesClosed || !field.hasUnusedSlot()) {
			return;
		}
		List<TargetCandidate> candidates = collectTargetCandidates(field);
		candidates.removeIf(candidate -> !isEligibleCandidate(field, candidate));
		candidates.sort(new Comparator<TargetCandidate>() {
			@Override
			public int compare(TargetCandidate left, TargetCandidate right) {
				int distance = Double.compare(left.horizontalDistanceSquared(field.anchor),
						right.horizontalDistanceSquared(field.anchor));
				return distance != 0 ? distance : compareUuid(left.logicalId, right.logicalId);
			}
		});
		for (TargetCandidate candidate : candidates) {
			int crossIndex = field.firstUnusedCross();
			if (crossIndex < 0) {
				break;
			}
			tryAcquire(field, candidate, crossIndex);
		}
	}
	/**
	 * Gathers living non-spectators whose boxes meet the field's query box and maps each to its
	 * logical target. Entries are merged by logical UUID, so a player and their proxy body yield a
	 * single candidate.
	 */
	private static List<TargetCandidate> collectTargetCandidates(Field field) {
		AxisAlignedBB query = new AxisAlignedBB(field.anchor.field_72450_a - FIELD_RADIUS,
				field.anchor.field_72448_b - VERTICAL_BELOW_GROUND,
				field.anchor.field_72449_c - FIELD_RADIUS,
				field.anchor.field_72450_a + FIELD_RADIUS,
				field.anchor.field_72448_b + VERTICAL_ABOVE_GROUND,
				field.anchor.field_72449_c + FIELD_RADIUS);
		List<LivingEntity> rawTargets = field.world.func_175647_a(LivingEntity.class, query,
				target -> target != null && target.func_70089_S() && !target.func_175149_v());
		Map<UUID, TargetCandidate> candidates = new HashMap<>();
		for (LivingEntity rawTarget : rawTargets) {
			TargetCandidate candidate = canonicalizeTarget(rawTarget);
			if (candidate == null) {
				continue;
			}
			TargetCandidate current = candidates.get(candidate.logicalId);
			candidates.put(candidate.logicalId, preferTargetCandidate(current, candidate));
		}
		return new ArrayList<>(candidates.values());
	}
	/**
	 * With two bodies for one logical target, a proxy body is preferred over the plain entity.
	 * Between two of the same kind, the body with the smaller UUID wins, so the choice does not
	 * depend on query order.
	 */
	private static TargetCandidate preferTargetCandidate(TargetCandidate current,
			TargetCandidate candidate) {
		if (current == null || current.physicalBody == candidate.physicalBody) {
			return candidate;
		}
		if (candidate.usesPhysicalProxy() != current.usesPhysicalProxy()) {
			return candidate.usesPhysicalProxy() ? candidate : current;
		}
		return compareUuid(candidate.physicalBody.func_110124_au(),
				current.physicalBody.func_110124_au()) < 0 ? candidate : current;
	}
	/**
	 * Maps a hit entity to who is actually affected. A pilot proxy stands for its owning player
	 * only when the link is still valid, and a boss shell stands for its boss only while the shell
	 * is active. A player with a valid cached proxy is measured by that proxy. Anything else
	 * stands for itself.
	 */
	private static TargetCandidate canonicalizeTarget(LivingEntity rawTarget) {
		if (rawTarget == null || rawTarget.field_70128_L || !rawTarget.func_70089_S()) {
			return null;
		}
		if (rawTarget instanceof SusanooPilotEntity) {
			SusanooPilotEntity proxy = (SusanooPilotEntity) rawTarget;
			Entity owner = proxy.getOwner();
			if (!(owner instanceof ServerPlayerEntity)
					|| !SusanooPilotLifecycle.isValidLink(
							(ServerPlayerEntity) owner, proxy)) {
				return null;
			}
			return new TargetCandidate((ServerPlayerEntity) owner, proxy);
		}
		if (rawTarget instanceof EmsUchihaSusanooHitboxEntity) {
			EmsUchihaSusanooHitboxEntity shell = (EmsUchihaSusanooHitboxEntity) rawTarget;
			LivingEntity boss = shell.isActiveShell() ? shell.getBoss() : null;
			return boss == null ? null : new TargetCandidate(boss, shell);
		}
		if (rawTarget instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) rawTarget;
			SusanooPilotEntity proxy = SusanooPilotLifecycle.findCachedLinkedProxy(player);
			if (proxy != null && SusanooPilotLifecycle.isValidLink(player, proxy)) {
				return new TargetCandidate(player, proxy);
			}
		}
		return new TargetCandidate(rawTarget, rawTarget);
	}
	/**
	 * Rejects the caster, dead or spectating targets, bodies in another world, anyone already
	 * trapped by any session, and anyone this field has captured before, so each target is caught
	 * at most once per field.
	 */
	private static boolean isEligibleCandidate(Field field, TargetCandidate candidate) {
		if (field == null || candidate == null) {
			return false;
		}
		LivingEntity target = candidate.logicalTarget;
		LivingEntity physicalBody = candidate.physicalBody;
		if (target == field.caster || target.field_70128_L || !target.func_70089_S()
				|| target.func_175149_v() || target.field_70170_p != field.world
				|| physicalBody.field_70128_L || !physicalBody.func_70089_S()
				|| physicalBody.field_70170_p != field.world) {
			return false;
		}
		if (TARGET_TO_SESSION.containsKey(candidate.logicalId)
				|| field.capturedTargetIds.contains(candidate.logicalId)) {
			return false;
		}
		boolean inside;
		// Proxy bodies are tested by their full box against the field; plain targets are tested by
		// their feet position against the band and the circle.
		if (candidate.usesPhysicalProxy()) {
			inside = boundsIntersectField(field.anchor, candidate.getPhysicalBounds());
		} else {
			double dy = target.func_226278_cu_() - field.anchor.field_72448_b;
			double dx = target.func_226277_ct_() - field.anchor.field_72450_a;
			double dz = target.func_226281_cx_() - field.anchor.field_72449_c;
			inside = dy >= -VERTICAL_BELOW_GROUND && dy <= VERTICAL_ABOVE_GROUND
					&& TsukuyomiLayout.isInsideHorizontalCircle(dx, dz, FIELD_RADIUS);
		}
		// The protection, hostility, control and clan-mission checks run only for targets inside
		// the field, and in this order.
		return inside
				&& !PretaChakraAbsorptionSystem.tryProtectTarget(target, field.caster, "itachi_tsukuyomi")
				&& JutsuRadialCombat.canAffectHostileTarget(field.caster, target)
				&& CombatControlStatusSystem.canApplyControlFrom(field.caster, target)
				&& ClanMissionSystem.canAffect(field.caster, target);
	}
	/**
	 * Line of effect is traced from the anchor to the physical body, so a proxy standing in the
	 * open can be hit even if the logical player is elsewhere.
	 */
	private static boolean hasCandidateLineOfEffect(Field field, TargetCandidate candidate) {
		return field != null && candidate != null && JutsuRadialCombat.hasAreaLineOfEffect(
				field.world, field.anchor, candidate.physicalBody);
	}
	/**
	 * Refreshes the slow on every eligible target in line of effect. It then clears the slow from
	 * each previously slowed entry whose UUID was not refreshed, or now maps to a different entity
	 * instance, so leaving the field or being replaced drops the slow.
	 */
	private static void updateWindupSlows(Field field) {
		if (field == null || field.closed || field.capturesClosed) {
			return;
		}
		Map<UUID, LivingEntity> refreshed = new HashMap<>();
		for (TargetCandidate candidate : collectTargetCandidates(field)) {
			if (!isEligibleCandidate(field, candidate)
					|| !hasCandidateLineOfEffect(field, candidate)) {
				continue;
			}
			LivingEntity target = candidate.logicalTarget;
			MovementSlowCoordinator.apply(target, field.windupSlowSource,
					WINDUP_MOVEMENT_REDUCTION, WINDUP_SLOW_REFRESH_TICKS);
			refreshed.put(candidate.logicalId, target);
		}
		for (Map.Entry<UUID, LivingEntity> previous : new ArrayList<>(
				field.windupSlowedTargets.entrySet())) {
			LivingEntity replacement = refreshed.get(previous.getKey());
			if (replacement != previous.getValue()) {
				MovementSlowCoordinator.clearSource(previous.getValue(), field.windupSlowSource);
			}
		}
		field.windupSlowedTargets.clear();
		field.windupSlowedTargets.putAll(refreshed);
	}
	/**
	 * Drops this target's windup slow from every field, since more than one field may have slowed
	 * it.
	 */
	private static void clearWindupSlowsForTarget(LivingEntity target) {
		if (target == null) {
			return;
		}
		UUID targetId = target.func_110124_au();
		for (Field field : new ArrayList<>(FIELDS.values())) {
			field.clearWindupSlow(targetId);
		}
	}
	/**
	 * Resolves proxy bodies to their owner or boss before clearing, matching the keys used in
	 * windupSlowedTargets.
	 */
	private static void clearWindupSlowsForEntity(Entity entity) {
		if (!(entity instanceof LivingEntity)) {
			return;
		}
		LivingEntity logicalTarget = (LivingEntity) entity;
		if (entity instanceof SusanooPilotEntity) {
			Entity owner = ((SusanooPilotEntity) entity).getOwner();
			if (owner instanceof LivingEntity) {
				logicalTarget = (LivingEntity) owner;
			}
		} else if (entity instanceof EmsUchihaSusanooHitboxEntity) {
			LivingEntity boss = ((EmsUchihaSusanooHitboxEntity) entity).getBoss();
			if (boss != null) {
				logicalTarget = boss;
			}
		}
		clearWindupSlowsForTarget(logicalTarget);
	}
	/**
	 * Rechecks eligibility and line of effect, then applies the full stun at the cross's victim
	 * anchor. Players must also accept suspension, and a failed or throwing suspension undoes the
	 * stun. Only then are the session, slot and maps written, the slow cleared, the target pinned
	 * and both field and session synced.
	 */
	private static boolean tryAcquire(Field field, TargetCandidate candidate, int crossIndex) {
		if (field == null || candidate == null || field.closed || field.capturesClosed
				|| crossIndex < 0 || crossIndex >= MAX_VICTIMS
				|| field.slots[crossIndex].consumed
				|| !isEligibleCandidate(field, candidate)
				|| !hasCandidateLineOfEffect(field, candidate)) {
			return false;
		}
		LivingEntity target = candidate.logicalTarget;
		TsukuyomiLayout.CrossTransform transform = field.crosses.get(crossIndex);
		if (!CombatControlStatusSystem.tryFullStunFrom(field.caster, target,
				FULL_STUN_LEASE_TICKS, transform.getVictimAnchor(), SOURCE_ID)) {
			return false;
		}
		SusanooModeSystem.SuspensionToken suspension = null;
		if (target instanceof ServerPlayerEntity) {
			ServerPlayerEntity playerTarget = (ServerPlayerEntity) target;
			try {
				suspension = SusanooModeSystem.suspendForExternalControl(
						playerTarget, SOURCE_ID);
			} catch (RuntimeException suspensionFailure) {
				CombatControlStatusSystem.clearFullStunFrom(field.casterId, target,
						SOURCE_ID);
				throw suspensionFailure;
			}
			if (suspension == null) {
				CombatControlStatusSystem.clearFullStunFrom(field.casterId, target, SOURCE_ID);
				return false;
			}
			TsukuyomiNetwork.cancelSelfTestVisual(playerTarget);
		}
		int sessionId = allocateSessionId();
		long startTick = field.world.func_82737_E();
		// Session seed is the field seed mixed with the target UUID's low bits and the session id
		// times a large constant, so each victim of one field gets a different seed.
		long seed = field.seed ^ target.func_110124_au().getLeastSignificantBits()
				^ ((long) sessionId * 132897987541L);
		Session session = new Session(sessionId, field, target, crossIndex, transform, startTick,
				seed, suspension, false);
		Slot slot = field.slots[crossIndex];
		slot.consumed = true;
		slot.activeSessionId = sessionId;
		field.capturedTargetIds.add(session.targetId);
		SESSIONS.put(sessionId, session);
		TARGET_TO_SESSION.put(session.targetId, sessionId);
		clearWindupSlowsForTarget(target);
		enforcePinnedPosition(target, transform.getVictimAnchor(), transform.getFacingYaw());
		session.sync();
		field.sync();
		ArenaPvpMissionSystem.onControlApplied(field.caster, target, "itachi_tsukuyomi", SOURCE_ID,
				TRAP_DURATION_TICKS);
		return true;
	}
	/**
	 * Makes one damage attempt. The source is stored in activeDamageSource so
	 * shouldBlockIncomingDamage lets this pulse through, and hurt resistance is set to 0 so
	 * earlier damage does not absorb it. Both are restored in finally even if the attack throws.
	 * The pulse count rises even if the attack deals nothing.
	 */
	private static void applyDamagePulse(Session session) {
		LivingEntity target = session.target;
		if (target == null || !target.func_70089_S() || session.finished) {
			return;
		}
		DamageSource source = session.operatorSelfTest
				? ElementalJutsuDamage.forOperatorSelfTestRequirement("itachi_tsukuyomi", session.field.caster)
				: ElementalJutsuDamage.forRequirement("itachi_tsukuyomi", session.field.caster);
		int previousHurtResistantTime = target.field_70172_ad;
		try {
			session.activeDamageSource = source;
			target.field_70172_ad = 0;
			ShinobiDamageFeedbackAttribution.attack(session.field.caster, target, source,
					DAMAGE_PER_PULSE);
		} finally {
			session.activeDamageSource = null;
			target.field_70172_ad = previousHurtResistantTime;
		}
		++session.damagePulses;
	}
	/**
	 * Each call locks facing, clears motion, sprinting, sneaking and swimming, forces a standing
	 * pose, resets fall distance, and stops a mob's path and attack target. It teleports only when
	 * the position differs from the anchor exactly.
	 */
	private static void enforcePinnedPosition(LivingEntity target, Vector3d anchor, float facingYaw) {
		if (target == null || anchor == null) {
			return;
		}
		TsukuyomiFacingLock.apply(target, facingYaw);
		target.func_184597_cx();
		target.func_70031_b(false);
		target.func_226284_e_(false);
		target.func_204711_a(false);
		target.func_213301_b(Pose.STANDING);
		target.func_213317_d(Vector3d.field_186680_a);
		target.field_70133_I = true;
		target.field_70143_R = 0.0f;
		if (target instanceof MobEntity) {
			MobEntity mob = (MobEntity) target;
			mob.func_70661_as().func_75499_g();
			mob.func_70624_b(null);
		}
		// A held rider is left in place instead of teleported, so the mount is not pulled apart
		// from its rider.
		if (MountedSummonControl.holdRider(target)) {
			return;
		}
		if (target.func_226277_ct_() != anchor.field_72450_a
				|| target.func_226278_cu_() != anchor.field_72448_b
				|| target.func_226281_cx_() != anchor.field_72449_c) {
			target.func_70634_a(anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c);
			target.func_213317_d(Vector3d.field_186680_a);
			target.field_70133_I = true;
		}
	}
	/**
	 * Owned damage must be the exact instance stored as active and tagged as this technique, and
	 * its self-test flag must match the session. Outside self-tests its attacker must be the
	 * caster. For example, a different source from the caster while no pulse is running fails the
	 * identity check and is blocked.
	 */
	static boolean isOwnedTsukuyomiDamage(DamageSource source, DamageSource activeDamageSource,
			Entity caster, boolean operatorSelfTest) {
		return source != null && source == activeDamageSource && caster != null
				&& ElementalJutsuDamage.isRequirementDamage(source, "itachi_tsukuyomi")
				&& operatorSelfTest == ElementalJutsuDamage.isOperatorSelfTestDamage(source)
				&& (operatorSelfTest || source.func_76346_g() == caster);
	}
	private static boolean shouldBlockIncomingDamage(LivingEntity target, DamageSource source) {
		Session session = getSessionForTarget(target);
		return session != null && !isOwnedTsukuyomiDamage(source, session.activeDamageSource,
				session.field.caster, session.operatorSelfTest);
	}
	/**
	 * Null when the UUID maps to no live session or the session holds a different entity instance
	 * with that UUID.
	 */
	private static Session getSessionForTarget(Entity entity) {
		if (entity == null) {
			return null;
		}
		Integer sessionId = TARGET_TO_SESSION.get(entity.func_110124_au());
		Session session = sessionId == null ? null : SESSIONS.get(sessionId);
		return session == null || session.finished || session.target != entity ? null : session;
	}
	/**
	 * Ends the session with TARGET_INVALID only when the protection call returns true for this
	 * target against this caster.
	 */
	public static void clearProtectedJutsuSession(LivingEntity target) {
		if (target == null) {
			return;
		}
		Integer id = TARGET_TO_SESSION.get(target.func_110124_au());
		Session session = id == null ? null : SESSIONS.get(id);
		if (session != null && PretaChakraAbsorptionSystem.tryProtectTarget(
				target, session.field.caster, "itachi_tsukuyomi")) {
			finishSession(session, FinishReason.TARGET_INVALID);
		}
	}
	/**
	 * Marks the session finished first so repeat calls return false. Restoring reasons move a
	 * still-valid target to the release anchor, and the stun is cleared for every reason. The
	 * player's suspension is restored or discarded, map entries are removed only if they still
	 * point here, and the slot starts its retraction. Returns true only on the first call.
	 */
	private static boolean finishSession(Session session, FinishReason reason) {
		if (session == null || session.finished) {
			return false;
		}
		session.finished = true;
		// Restore is attempted only for restoring reasons and only if the target is still alive,
		// not spectating and in the field's world.
		boolean restorable = reason.shouldAttemptRestore()
				&& session.target.field_70170_p == session.field.world
				&& !session.target.field_70128_L && session.target.func_70089_S()
				&& !session.target.func_175149_v();
		if (restorable) {
			releasePinnedPosition(session.target, session.transform.getVictimAnchor(),
					session.transform.getReleaseAnchor());
		}
		CombatControlStatusSystem.clearFullStunFrom(session.field.casterId, session.target, SOURCE_ID);
		ServerPlayerEntity playerTarget = session.target instanceof ServerPlayerEntity
				? (ServerPlayerEntity) session.target : null;
		// After a terminal visual the realm close waits one tick so the client sees the final frame.
		if (session.terminalVisualSent && playerTarget != null) {
			// The close is queued for the next tick after the terminal frame.
			DEFERRED_REALM_CLOSES.add(new DeferredRealmClose(playerTarget, session.id,
					session.field.id, session.field.world.func_82737_E() + 1L));
		} else {
			session.closeNetwork();
		}
		if (playerTarget != null && session.suspension != null) {
			if (restorable) {
				SusanooModeSystem.restoreExternalSuspension(playerTarget, session.suspension);
			} else {
				SusanooModeSystem.discardExternalSuspension(playerTarget, session.suspension);
			}
		}
		// Map entries are removed only if they still point to this session, so a newer session
		// using the same key survives.
		if (SESSIONS.get(session.id) == session) {
			SESSIONS.remove(session.id);
		}
		Integer targetIndex = TARGET_TO_SESSION.get(session.targetId);
		if (targetIndex != null && targetIndex == session.id) {
			TARGET_TO_SESSION.remove(session.targetId);
		}
		// activeSessionId is cleared before beginRetraction, because beginRetraction does nothing
		// while a session id is set.
		Slot slot = session.field.slots[session.crossIndex];
		if (slot.activeSessionId == session.id) {
			slot.activeSessionId = 0;
		}
		slot.beginRetraction(session.field.world.func_82737_E());
		// Once captures are closed and no victim remains, the caster's ownership is released so
		// they can start a new field.
		if (session.field.capturesClosed && !session.field.hasActiveVictim()) {
			session.field.releaseCasterOwnership();
		}
		// No sync during world unload or server stop, since the field is being retired or torn
		// down at the same time.
		if (!session.field.closed && reason != FinishReason.WORLD_UNLOAD
				&& reason != FinishReason.SERVER_STOP) {
			session.field.sync();
		}
		if (restorable) {
			CombatControlBurstSystem.releaseDeferredAfterTsukuyomi(session.target);
		}
		return true;
	}
	/**
	 * Sends each queued realm close once its tick is reached. Entries whose player is removed, in
	 * another world or carrying a different UUID are dropped without sending.
	 */
	private static void flushDeferredRealmCloses() {
		Iterator<DeferredRealmClose> iterator = DEFERRED_REALM_CLOSES.iterator();
		while (iterator.hasNext()) {
			DeferredRealmClose pending = iterator.next();
			if (pending.world.func_82737_E() < pending.closeTick) {
				continue;
			}
			iterator.remove();
			if (pending.target == null || pending.target.field_70128_L
					|| pending.target.field_70170_p != pending.world
					|| !pending.target.func_110124_au().equals(pending.targetId)) {
				continue;
			}
			TsukuyomiNetwork.sendRealmClose(pending.target, pending.sessionId, pending.fieldId);
		}
	}
	static void releaseForKingOfHellRevival(ServerPlayerEntity player) {
		finishAllFor(player, FinishReason.CANCELLED);
	}
	/**
	 * Ends state for an entity in both roles. If it owns a field, that field closes. The reason
	 * passes through only when the entity is trapped in its own field; otherwise
	 * casterClosureReason is used. The trapped session is looked up again afterwards because
	 * closing the field may already have finished it.
	 */
	private static void finishAllFor(Entity entity, FinishReason reason) {
		if (entity == null) {
			return;
		}
		clearWindupSlowsForEntity(entity);
		UUID entityId = entity.func_110124_au();
		Integer castFieldId = CASTER_TO_FIELD.get(entityId);
		Field castField = castFieldId == null ? null : FIELDS.get(castFieldId);
		Integer trappedSessionId = TARGET_TO_SESSION.get(entityId);
		Session trappedSession = trappedSessionId == null ? null : SESSIONS.get(trappedSessionId);
		if (castField != null) {
			FinishReason fieldReason = trappedSession != null && trappedSession.field == castField
					? reason : casterClosureReason(reason);
			closeField(castField, fieldReason, true);
		}
		Integer sessionId = TARGET_TO_SESSION.get(entityId);
		Session session = sessionId == null ? null : SESSIONS.get(sessionId);
		if (session != null) {
			finishSession(session, reason);
		}
	}
	/**
	 * Keeps unload, stop and cancel as they are and turns every other reason into CASTER_INVALID.
	 * For example, a caster's DEATH closes its field with CASTER_INVALID, which restores, so
	 * surviving victims are released at their release anchors.
	 */
	static FinishReason casterClosureReason(FinishReason reason) {
		return reason == FinishReason.WORLD_UNLOAD || reason == FinishReason.SERVER_STOP
				|| reason == FinishReason.CANCELLED
				? reason : FinishReason.CASTER_INVALID;
	}
	/**
	 * Closes captures, clears windup slows and starts the ring retraction. Victims are finished
	 * when asked, and caster ownership is released. Unload and stop retire the field immediately.
	 * Otherwise empty crosses retract and the field stays until its visuals finish, when
	 * Field.tick retires it.
	 */
	private static boolean closeField(Field field, FinishReason reason, boolean finishVictims) {
		if (field == null || field.closed) {
			return false;
		}
		field.capturesClosed = true;
		field.clearAllWindupSlows();
		field.beginRingRetraction(field.world.func_82737_E());
		if (finishVictims) {
			for (Slot slot : field.slots) {
				Session session = slot.activeSessionId <= 0 ? null
						: SESSIONS.get(slot.activeSessionId);
				if (session != null) {
					finishSession(session, reason);
				}
			}
		}
		field.releaseCasterOwnership();
		if (reason == FinishReason.WORLD_UNLOAD || reason == FinishReason.SERVER_STOP) {
			retireField(field);
		} else if (!field.closed) {
			field.beginUnoccupiedRetractions(field.world.func_82737_E());
			field.sync();
		}
		return true;
	}
	/**
	 * Moves the target to the release anchor only if it is still within 0.5 blocks of the
	 * restraint anchor. A target that ended up 0.6 blocks away (0.36 > 0.25) is left where it is.
	 * Mounted targets steer their mount toward the anchor instead of teleporting.
	 */
	private static void releasePinnedPosition(LivingEntity target, Vector3d restraintAnchor,
			Vector3d releaseAnchor) {
		if (target == null || restraintAnchor == null || releaseAnchor == null
				|| target.field_70128_L || !target.func_70089_S()
				|| target.func_175149_v() || target.func_213303_ch()
						.func_72436_e(restraintAnchor) > RELEASE_DISTANCE_SQUARED) {
			return;
		}
		if (MountedSummonControl.mount(target) != null) {
			MountedSummonControl.moveRiderToward(target, releaseAnchor);
		} else {
			target.func_70634_a(releaseAnchor.field_72450_a, releaseAnchor.field_72448_b,
					releaseAnchor.field_72449_c);
		}
		target.func_213317_d(Vector3d.field_186680_a);
		target.field_70133_I = true;
		target.field_70143_R = 0.0f;
	}
	/**
	 * Marks the field closed, removes its entries only if they still point to it, and tells
	 * clients the field is gone.
	 */
	private static void retireField(Field field) {
		if (field == null || field.closed) {
			return;
		}
		field.clearAllWindupSlows();
		field.closed = true;
		if (FIELDS.get(field.id) == field) {
			FIELDS.remove(field.id);
		}
		Integer casterIndex = CASTER_TO_FIELD.get(field.casterId);
		if (casterIndex != null && casterIndex == field.id) {
			CASTER_TO_FIELD.remove(field.casterId);
		}
		TsukuyomiNetwork.sendFieldClose(field.world, field.id, field.casterEntityId, field.anchor);
	}
	/**
	 * Orders UUIDs by signed comparison of the high 64 bits, then the low 64 bits.
	 */
	private static int compareUuid(UUID left, UUID right) {
		int most = Long.compare(left.getMostSignificantBits(), right.getMostSignificantBits());
		return most != 0 ? most : Long.compare(left.getLeastSignificantBits(),
				right.getLeastSignificantBits());
	}
	/**
	 * Rejects negative creation ticks and a current tick earlier than creation.
	 */
	private static void validateTimeline(long createdAt, long now) {
		if (createdAt < 0L || now < createdAt) {
			throw new IllegalArgumentException(
					"Tsukuyomi timeline requires non-negative monotonic ticks.");
		}
	}
	/**
	 * Returns the next positive id not used by a live field. The counter wraps from
	 * Integer.MAX_VALUE back to 1, and ids still in use are skipped.
	 */
	private static int allocateFieldId() {
		int candidate = nextFieldId++;
		if (nextFieldId <= 0) {
			nextFieldId = 1;
		}
		while (candidate <= 0 || FIELDS.containsKey(candidate)) {
			candidate = nextFieldId++;
			if (nextFieldId <= 0) {
				nextFieldId = 1;
			}
		}
		return candidate;
	}
	private static int allocateSessionId() {
		int candidate = nextSessionId++;
		if (nextSessionId <= 0) {
			nextSessionId = 1;
		}
		while (candidate <= 0 || SESSIONS.containsKey(candidate)) {
			candidate = nextSessionId++;
			if (nextSessionId <= 0) {
				nextSessionId = 1;
			}
		}
		return candidate;
	}
	public enum StartResult {
		STARTED,
		NO_LOOK_TARGET,
		UNSAFE_TARGET_AREA,
		ALREADY_ACTIVE,
		INVALID_CASTER,
		PAYMENT_FAILED
	}
	public enum SelfTestResult {
		STARTED,
		ALREADY_TRAPPED,
		INVALID_TARGET,
		UNSAFE_TARGET_AREA,
		CONTROL_REJECTED
	}
	/**
	 * Each reason carries whether finishSession should try to put the victim back at the release
	 * anchor and restore their suspension; the first four restore and the rest do not.
	 */
	public enum FinishReason {
		TIMEOUT(true),
		CASTER_INVALID(true),
		TARGET_INVALID(true),
		CANCELLED(true),
		DEATH(false),
		LOGOUT(false),
		DIMENSION_CHANGE(false),
		RESPAWN(false),
		WORLD_UNLOAD(false),
		SERVER_STOP(false);
		private final boolean attemptRestore;
		FinishReason(boolean attemptRestore) {
			this.attemptRestore = attemptRestore;
		}
		public boolean shouldAttemptRestore() {
			return this.attemptRestore;
		}
	}
	/**
	 * Read-only copy of a field's state taken at construction; the array getters return clones so
	 * callers cannot change the copy.
	 */
	public static final class FieldSnapshot {
		private final int fieldId;
		private final UUID casterId;
		private final int casterEntityId;
		private final Vector3d anchor;
		private final float facingYaw;
		private final long seed;
		private final long createdAt;
		private final int remainingTicks;
		private final boolean capturesOpen;
		private final int[] victimEntityIds;
		private final int[] crossVisualTicks;
		private final int ringVisualTicks;
		private final int consumedSlots;
		private FieldSnapshot(Field field) {
			long now = field.world.func_82737_E();
			this.fieldId = field.id;
			this.casterId = field.casterId;
			this.casterEntityId = field.casterEntityId;
			this.anchor = field.anchor;
			this.facingYaw = field.facingYaw;
			this.seed = field.seed;
			this.createdAt = field.createdAt;
			this.remainingTicks = field.remainingTicks(now);
			this.capturesOpen = !field.capturesClosed
					&& TsukuyomiFieldSystem.isCaptureOpen(field.createdAt, now);
			this.victimEntityIds = field.victimEntityIds();
			this.crossVisualTicks = field.crossVisualTicks(now);
			this.ringVisualTicks = field.ringVisualTicks(now);
			// Counts targets this field has ever captured, not slots marked consumed, so a slot
			// that retracted without a victim adds nothing.
			this.consumedSlots = field.capturedTargetIds.size();
		}
		public int getFieldId() {
			return this.fieldId;
		}
		public UUID getCasterId() {
			return this.casterId;
		}
		public int getCasterEntityId() {
			return this.casterEntityId;
		}
		public Vector3d getAnchor() {
			return this.anchor;
		}
		public float getFacingYaw() {
			return this.facingYaw;
		}
		public long getSeed() {
			return this.seed;
		}
		public long getCreatedAt() {
			return this.createdAt;
		}
		public int getRemainingTicks() {
			return this.remainingTicks;
		}
		public boolean isCapturesOpen() {
			return this.capturesOpen;
		}
		public int[] getVictimEntityIds() {
			return this.victimEntityIds.clone();
		}
		public int[] getCrossVisualTicks() {
			return this.crossVisualTicks.clone();
		}
		public int getRingVisualTicks() {
			return this.ringVisualTicks;
		}
		public int getConsumedSlots() {
			return this.consumedSlots;
		}
	}
	public static final class SessionSnapshot {
		private final int sessionId;
		private final int fieldId;
		private final UUID casterId;
		private final UUID targetId;
		private final int targetEntityId;
		private final int crossIndex;
		private final Vector3d crossAnchor;
		private final Vector3d victimAnchor;
		private final float facingYaw;
		private final long seed;
		private final long startTick;
		private final int remainingTicks;
		private final int damagePulses;
		private SessionSnapshot(Session session) {
			this.sessionId = session.id;
			this.fieldId = session.field.id;
			this.casterId = session.field.casterId;
			this.targetId = session.targetId;
			this.targetEntityId = session.target.func_145782_y();
			this.crossIndex = session.crossIndex;
			this.crossAnchor = session.transform.getCrossAnchor();
			this.victimAnchor = session.transform.getVictimAnchor();
			this.facingYaw = session.transform.getFacingYaw();
			this.seed = session.seed;
			this.startTick = session.startTick;
			this.remainingTicks = session.remainingTicks(session.field.world.func_82737_E());
			this.damagePulses = session.damagePulses;
		}
		public int getSessionId() {
			return this.sessionId;
		}
		public int getFieldId() {
			return this.fieldId;
		}
		public UUID getCasterId() {
			return this.casterId;
		}
		public UUID getTargetId() {
			return this.targetId;
		}
		public int getTargetEntityId() {
			return this.targetEntityId;
		}
		public int getCrossIndex() {
			return this.crossIndex;
		}
		public Vector3d getCrossAnchor() {
			return this.crossAnchor;
		}
		public Vector3d getVictimAnchor() {
			return this.victimAnchor;
		}
		public float getFacingYaw() {
			return this.facingYaw;
		}
		public long getSeed() {
			return this.seed;
		}
		public long getStartTick() {
			return this.startTick;
		}
		public int getRemainingTicks() {
			return this.remainingTicks;
		}
		public int getDamagePulses() {
			return this.damagePulses;
		}
	}
	/**
	 * Pairs the entity that takes the effect with the body that occupies space in the world; the
	 * two are the same object unless a proxy body stands in.
	 */
	private static final class TargetCandidate {
		private final LivingEntity logicalTarget;
		private final LivingEntity physicalBody;
		private final UUID logicalId;
		private TargetCandidate(LivingEntity logicalTarget, LivingEntity physicalBody) {
			if (logicalTarget == null || physicalBody == null) {
				throw new IllegalArgumentException(
						"Tsukuyomi target candidates require both bodies.");
			}
			this.logicalTarget = logicalTarget;
			this.physicalBody = physicalBody;
			this.logicalId = logicalTarget.func_110124_au();
		}
		private boolean usesPhysicalProxy() {
			return this.logicalTarget != this.physicalBody;
		}
		private AxisAlignedBB getPhysicalBounds() {
			return this.physicalBody.func_174813_aQ();
		}
		private double horizontalDistanceSquared(Vector3d center) {
			return this.usesPhysicalProxy()
					? TsukuyomiFieldSystem.horizontalDistanceSquared(
							center, this.getPhysicalBounds())
					: TsukuyomiFieldSystem.horizontalDistanceSquared(center, this.logicalTarget);
		}
	}
	/**
	 * One cast instance: anchor, yaw, seed and three cross transforms fixed at creation, three
	 * slots, the set of UUIDs ever captured, and the targets under windup slow. capturesClosed
	 * ends capturing, while closed means the field has been retired.
	 */
	private static final class Field {
		private final int id;
		private final ServerWorld world;
		private final ServerPlayerEntity caster;
		private final UUID casterId;
		private final int casterEntityId;
		private final Vector3d anchor;
		private final float facingYaw;
		private final long createdAt;
		/**
		 * Tick at which the capture window ends, createdAt + 250.
		 */
		private final long captureEndTick;
		private final long seed;
		private final List<TsukuyomiLayout.CrossTransform> crosses;
		private final Slot[] slots = new Slot[MAX_VICTIMS];
		private final Set<UUID> capturedTargetIds = new HashSet<>();
		private final Map<UUID, LivingEntity> windupSlowedTargets = new HashMap<>();
		private final String windupSlowSource;
		private long lastVisualSyncTick;
		/**
		 * Long.MIN_VALUE means the ring retraction has not started.
		 */
		private long ringRetractionEndTick = Long.MIN_VALUE;
		private boolean capturesClosed;
		private boolean closed;
		private Field(int id, ServerWorld world, ServerPlayerEntity caster, Vector3d anchor,
				float facingYaw, long createdAt, long seed) {
			this.id = id;
			this.world = world;
			this.caster = caster;
			this.casterId = caster.func_110124_au();
			this.casterEntityId = caster.func_145782_y();
			this.anchor = anchor;
			this.facingYaw = facingYaw;
			this.createdAt = createdAt;
			this.captureEndTick = createdAt + FIELD_LIFETIME_TICKS;
			this.seed = seed;
			this.windupSlowSource = TsukuyomiFieldSystem.WINDUP_SLOW_SOURCE_PREFIX
					+ this.casterId + ":" + this.id;
			this.crosses = TsukuyomiLayout.createFormation(anchor, facingYaw);
			for (int index = 0; index < this.slots.length; ++index) {
				this.slots[index] = new Slot();
			}
			this.lastVisualSyncTick = createdAt;
		}
		/**
		 * Each tick closes the field as CASTER_INVALID if the caster or area became invalid while
		 * captures are open. Otherwise it runs windup slows, expires captures at the capture end,
		 * or collects victims during the capture window. It retires the field once all visuals are
		 * done and otherwise sends a heartbeat sync.
		 */
		private void tick() {
			if (this.closed) {
				return;
			}
			if (!this.capturesClosed && (!this.isCasterValid() || !this.isAuthoredAreaLoaded())) {
				TsukuyomiFieldSystem.closeField(this, FinishReason.CASTER_INVALID, true);
				return;
			}
			long now = this.world.func_82737_E();
			if (!this.capturesClosed
					&& TsukuyomiFieldSystem.isWindupOpen(this.createdAt, now)) {
				TsukuyomiFieldSystem.updateWindupSlows(this);
			} else if (!this.capturesClosed && now >= this.captureEndTick) {
				this.closeExpiredCaptures(now);
				this.sync();
			} else if (!this.capturesClosed
					&& TsukuyomiFieldSystem.isCaptureOpen(this.createdAt, now)) {
				this.clearAllWindupSlows();
				TsukuyomiFieldSystem.collectVictims(this);
			}
			if (this.isVisualFinished(now)) {
				TsukuyomiFieldSystem.retireField(this);
				return;
			}
			if (!this.closed && now - this.lastVisualSyncTick >= VISUAL_HEARTBEAT_TICKS) {
				this.sync();
			}
		}
		private boolean isCasterValid() {
			return this.caster != null && !this.caster.field_70128_L && this.caster.func_70089_S()
					&& !this.caster.func_175149_v() && this.caster.field_70170_p == this.world
					&& this.casterId.equals(this.caster.func_110124_au());
		}
		private boolean isAuthoredAreaLoaded() {
			BlockPos centerBlock = new BlockPos(this.anchor);
			return this.world.func_175667_e(centerBlock)
					&& this.world.isAreaLoaded(centerBlock, FIELD_LOAD_RADIUS)
					&& ChidoriTechniqueSupport.isFullyInsideWorldBorder(this.world,
							new AxisAlignedBB(this.anchor.field_72450_a - FIELD_RADIUS,
									this.anchor.field_72448_b - VERTICAL_BELOW_GROUND,
									this.anchor.field_72449_c - FIELD_RADIUS,
									this.anchor.field_72450_a + FIELD_RADIUS,
									this.anchor.field_72448_b + VERTICAL_ABOVE_GROUND,
									this.anchor.field_72449_c + FIELD_RADIUS));
		}
		/**
		 * True for the caster and for the target of any live session in this field's slots.
		 */
		private boolean referencesEntity(Entity entity) {
			if (entity == null) {
				return false;
			}
			if (entity == this.caster) {
				return true;
			}
			for (Slot slot : this.slots) {
				Session session = slot.activeSessionId <= 0 ? null
						: TsukuyomiFieldSystem.SESSIONS.get(slot.activeSessionId);
				if (session != null && session.target == entity) {
					return true;
				}
			}
			return false;
		}
		private int remainingTicks(long now) {
			return this.capturesClosed ? 0
					: TsukuyomiFieldSystem.fieldRemainingTicks(this.createdAt, now);
		}
		/**
		 * Age clamped to [0, 250] for the client timeline.
		 */
		private int ageTicks(long now) {
			long age = Math.max(0L, now - this.createdAt);
			return age >= FIELD_LIFETIME_TICKS ? FIELD_LIFETIME_TICKS : (int) age;
		}
		private boolean hasUnusedSlot() {
			return this.firstUnusedCross() >= 0;
		}
		private int firstUnusedCross() {
			for (int index = 0; index < this.slots.length; ++index) {
				if (!this.slots[index].consumed) {
					return index;
				}
			}
			return -1;
		}
		private boolean hasActiveVictim() {
			for (Slot slot : this.slots) {
				if (slot.activeSessionId > 0
						&& TsukuyomiFieldSystem.SESSIONS.containsKey(slot.activeSessionId)) {
					return true;
				}
			}
			return false;
		}
		private void beginUnoccupiedRetractions(long now) {
			for (Slot slot : this.slots) {
				if (slot.activeSessionId <= 0) {
					slot.beginRetraction(now);
				}
			}
		}
		private void clearWindupSlow(UUID targetId) {
			LivingEntity target = targetId == null ? null : this.windupSlowedTargets.remove(targetId);
			if (target != null) {
				MovementSlowCoordinator.clearSource(target, this.windupSlowSource);
			}
		}
		private void clearAllWindupSlows() {
			for (LivingEntity target : new ArrayList<>(this.windupSlowedTargets.values())) {
				MovementSlowCoordinator.clearSource(target, this.windupSlowSource);
			}
			this.windupSlowedTargets.clear();
		}
		/**
		 * True while any slot has a positive retraction countdown; stable (-1) and hidden (0)
		 * slots do not count.
		 */
		private boolean hasRetractingCross(long now) {
			for (Slot slot : this.slots) {
				if (slot.visualTicks(now, this.capturesClosed) > CROSS_VISUAL_HIDDEN) {
					return true;
				}
			}
			return false;
		}
		private int[] crossVisualTicks(long now) {
			int[] visualTicks = new int[this.slots.length];
			for (int index = 0; index < visualTicks.length; ++index) {
				visualTicks[index] = this.slots[index].visualTicks(now, this.capturesClosed);
			}
			return visualTicks;
		}
		/**
		 * Only the first call sets the end tick, so later closes cannot extend the ring's 20-tick
		 * retraction.
		 */
		private void beginRingRetraction(long now) {
			if (this.ringRetractionEndTick == Long.MIN_VALUE) {
				this.ringRetractionEndTick = now + CROSS_RETRACTION_TICKS;
			}
		}
		/**
		 * Stable while captures are open, then counts down the ring retraction. It reports hidden
		 * both when no retraction was started and after it ends.
		 */
		private int ringVisualTicks(long now) {
			if (!this.capturesClosed) {
				return CROSS_VISUAL_STABLE;
			}
			if (this.ringRetractionEndTick == Long.MIN_VALUE) {
				return CROSS_VISUAL_HIDDEN;
			}
			long remaining = this.ringRetractionEndTick - now;
			return remaining <= 0L ? CROSS_VISUAL_HIDDEN
					: remaining > CROSS_RETRACTION_TICKS ? CROSS_RETRACTION_TICKS
							: (int) remaining;
		}
		private void releaseCasterOwnership() {
			Integer casterIndex = TsukuyomiFieldSystem.CASTER_TO_FIELD.get(this.casterId);
			if (casterIndex != null && casterIndex == this.id) {
				TsukuyomiFieldSystem.CASTER_TO_FIELD.remove(this.casterId);
			}
		}
		private int[] victimEntityIds() {
			int[] ids = new int[MAX_VICTIMS];
			for (int index = 0; index < ids.length; ++index) {
				Session session = this.slots[index].activeSessionId <= 0 ? null
						: TsukuyomiFieldSystem.SESSIONS.get(this.slots[index].activeSessionId);
				ids[index] = session == null || session.finished ? NO_ACTIVE_VICTIM
						: session.target.func_145782_y();
			}
			return ids;
		}
		/**
		 * Retraction is timed from captureEndTick rather than now, so a late call still ends the
		 * retraction 20 ticks after the scheduled end.
		 */
		private void closeExpiredCaptures(long now) {
			if (this.capturesClosed || now < this.captureEndTick) {
				return;
			}
			this.clearAllWindupSlows();
			this.capturesClosed = true;
			this.beginRingRetraction(this.captureEndTick);
			this.beginUnoccupiedRetractions(this.captureEndTick);
			if (!this.hasActiveVictim()) {
				this.releaseCasterOwnership();
			}
		}
		private boolean isVisualFinished(long now) {
			return this.capturesClosed && !this.hasActiveVictim()
					&& !this.hasRetractingCross(now)
					&& this.ringVisualTicks(now) == CROSS_VISUAL_HIDDEN;
		}
		/**
		 * Expires captures and retires the field if its visuals are done before any packet is
		 * built, so a finished field is not synced.
		 */
		private boolean prepareVisualSync(long now) {
			if (this.closed) {
				return false;
			}
			this.closeExpiredCaptures(now);
			if (this.isVisualFinished(now)) {
				TsukuyomiFieldSystem.retireField(this);
				return false;
			}
			return true;
		}
		private void sync() {
			long now = this.world.func_82737_E();
			if (!this.prepareVisualSync(now)) {
				return;
			}
			TsukuyomiNetwork.sendFieldStartOrSync(this.world, this.id, this.casterEntityId,
					FIELD_LIFETIME_TICKS, this.remainingTicks(now), this.ageTicks(now), this.anchor,
					this.facingYaw, this.seed, this.victimEntityIds(), this.crossVisualTicks(now),
					this.ringVisualTicks(now));
			this.lastVisualSyncTick = now;
		}
		private void syncTo(ServerPlayerEntity viewer) {
			long now = this.world.func_82737_E();
			if (!this.prepareVisualSync(now)) {
				return;
			}
			TsukuyomiNetwork.sendFieldToPlayer(viewer, this.id, this.casterEntityId,
					FIELD_LIFETIME_TICKS, this.remainingTicks(now), this.ageTicks(now), this.anchor,
					this.facingYaw, this.seed, this.victimEntityIds(), this.crossVisualTicks(now),
					this.ringVisualTicks(now));
		}
	}
	/**
	 * One cross position. consumed means no new capture may use it, and activeSessionId > 0 marks
	 * an active victim. retractionEndTick, once set, drives a 20-tick countdown. For example,
	 * retraction started at 500 reports 15 at tick 505 and 0 from tick 520 on.
	 */
	private static final class Slot {
		private boolean consumed;
		private int activeSessionId;
		private long retractionEndTick = Long.MIN_VALUE;
		private void beginRetraction(long now) {
			// Ignored while the slot holds a victim or already retracts, so the countdown starts
			// once and cannot restart.
			if (this.activeSessionId > 0 || this.retractionEndTick != Long.MIN_VALUE) {
				return;
			}
			this.consumed = true;
			this.retractionEndTick = now + CROSS_RETRACTION_TICKS;
		}
		private int visualTicks(long now, boolean capturesClosed) {
			if (this.activeSessionId > 0) {
				return CROSS_VISUAL_STABLE;
			}
			if (this.retractionEndTick != Long.MIN_VALUE) {
				long remaining = this.retractionEndTick - now;
				return remaining <= 0L ? CROSS_VISUAL_HIDDEN
						: remaining > CROSS_RETRACTION_TICKS ? CROSS_RETRACTION_TICKS
								: (int) remaining;
			}
			return this.consumed || capturesClosed ? CROSS_VISUAL_HIDDEN : CROSS_VISUAL_STABLE;
		}
	}
	/**
	 * Records the player's UUID and world when the close is queued, so the flush can skip a player
	 * who was replaced or moved.
	 */
	private static final class DeferredRealmClose {
		private final ServerPlayerEntity target;
		private final UUID targetId;
		private final ServerWorld world;
		private final int sessionId;
		private final int fieldId;
		private final long closeTick;
		private DeferredRealmClose(ServerPlayerEntity target, int sessionId, int fieldId,
				long closeTick) {
			this.target = target;
			this.targetId = target.func_110124_au();
			this.world = target.func_71121_q();
			this.sessionId = sessionId;
			this.fieldId = fieldId;
			this.closeTick = closeTick;
		}
	}
	/**
	 * One trapped victim in one cross. It holds the pin transform, an expiry 160 ticks after
	 * start, the damage schedule, the player's suspension token and the source of a pulse that is
	 * currently running.
	 */
	private static final class Session {
		private final int id;
		private final Field field;
		private final LivingEntity target;
		private final UUID targetId;
		private final int crossIndex;
		private final TsukuyomiLayout.CrossTransform transform;
		private final long startTick;
		private final long expireTick;
		private final long seed;
		private final SusanooModeSystem.SuspensionToken suspension;
		private final boolean operatorSelfTest;
		private DamageSource activeDamageSource;
		private long nextDamageTick;
		private long lastVisualSyncTick;
		private int damagePulses;
		private boolean finished;
		private boolean terminalVisualSent;
		private Session(int id, Field field, LivingEntity target, int crossIndex,
				TsukuyomiLayout.CrossTransform transform, long startTick, long seed,
				SusanooModeSystem.SuspensionToken suspension, boolean operatorSelfTest) {
			this.id = id;
			this.field = field;
			this.target = target;
			this.targetId = target.func_110124_au();
			this.crossIndex = crossIndex;
			this.transform = transform;
			this.startTick = startTick;
			this.expireTick = startTick + TRAP_DURATION_TICKS;
			this.seed = seed;
			this.suspension = suspension;
			this.operatorSelfTest = operatorSelfTest;
			// The first pulse is due 20 ticks after start.
			this.nextDamageTick = startTick + DAMAGE_INTERVAL_TICKS;
			this.lastVisualSyncTick = startTick;
		}
		/**
		 * Each tick checks validity, pins the target, applies any pulse that is due, then ends at
		 * expiry after sending a terminal frame. With start = 1000, pulses land at 1020, 1040,
		 * ..., 1160, so the eighth pulse and the expiry both fall on tick 1160, with the pulse
		 * first.
		 */
		private void tick() {
			if (this.finished) {
				return;
			}
			long now = this.field.world.func_82737_E();
			FinishReason invalid = this.invalidReason(now);
			if (invalid != null) {
				TsukuyomiFieldSystem.finishSession(this, invalid);
				return;
			}
			TsukuyomiFieldSystem.enforcePinnedPosition(this.target,
					this.transform.getVictimAnchor(), this.transform.getFacingYaw());
			if (now >= this.nextDamageTick && this.damagePulses < DAMAGE_PULSE_COUNT) {
				TsukuyomiFieldSystem.applyDamagePulse(this);
				this.nextDamageTick += DAMAGE_INTERVAL_TICKS;
				// The pulse can kill the target, and the death handler then finishes this session,
				// so the tick stops here.
				if (this.finished) {
					return;
				}
			}
			if (now >= this.expireTick) {
				this.syncTerminal();
				TsukuyomiFieldSystem.finishSession(this, FinishReason.TIMEOUT);
				return;
			}
			if (now - this.lastVisualSyncTick >= VISUAL_HEARTBEAT_TICKS) {
				this.sync();
			}
		}
		/**
		 * Checks run in this order: target protection, caster validity, target validity,
		 * suspension ownership for players, stun maintenance before expiry, and clan mission rules
		 * except in self-tests. The first failing check picks the reason.
		 */
		private FinishReason invalidReason(long now) {
			if (PretaChakraAbsorptionSystem.tryProtectTarget(
					this.target, this.field.caster, "itachi_tsukuyomi")) {
				return FinishReason.TARGET_INVALID;
			}
			if (this.field.caster == null || this.field.caster.field_70128_L
					|| !this.field.caster.func_70089_S()
					|| this.field.caster.field_70170_p != this.field.world
					|| !this.field.casterId.equals(this.field.caster.func_110124_au())) {
				return FinishReason.CASTER_INVALID;
			}
			if (this.target == null || this.target.field_70128_L
					|| !this.target.func_70089_S() || this.target.func_175149_v()
					|| this.target.field_70170_p != this.field.world
					|| !this.targetId.equals(this.target.func_110124_au())) {
				return FinishReason.TARGET_INVALID;
			}
			if (this.target instanceof ServerPlayerEntity && !SusanooModeSystem
					.ownsExternalSuspension((ServerPlayerEntity) this.target, this.suspension)) {
				return FinishReason.TARGET_INVALID;
			}
			// The stun is checked only before expiry, so the final tick can still finish with
			// TIMEOUT.
			if (now < this.expireTick
					&& !CombatControlStatusSystem.canMaintainOwnedFullStunFrom(
							this.field.caster, this.target, SOURCE_ID)) {
				return FinishReason.TARGET_INVALID;
			}
			if (!this.operatorSelfTest
					&& !ClanMissionSystem.canAffect(this.field.caster, this.target)) {
				return FinishReason.TARGET_INVALID;
			}
			return null;
		}
		private int remainingTicks(long now) {
			long remaining = Math.max(0L, this.expireTick - now);
			return remaining > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) remaining;
		}
		/**
		 * Only player targets receive realm packets, but the heartbeat time is updated for every
		 * target.
		 */
		private void sync() {
			if (this.finished) {
				return;
			}
			if (this.target instanceof ServerPlayerEntity) {
				TsukuyomiNetwork.sendRealmStartOrSync((ServerPlayerEntity) this.target, this.id,
						this.field.id, this.field.casterEntityId, this.crossIndex,
						TRAP_DURATION_TICKS, this.remainingTicks(this.field.world.func_82737_E()),
						this.transform.getCrossAnchor(), this.transform.getFacingYaw(), this.seed);
			}
			this.lastVisualSyncTick = this.field.world.func_82737_E();
		}
		/**
		 * Sends the realm with 0 ticks remaining and, for players, sets terminalVisualSent so
		 * finishSession delays the close by one tick.
		 */
		private void syncTerminal() {
			if (this.target instanceof ServerPlayerEntity) {
				TsukuyomiNetwork.sendRealmStartOrSync((ServerPlayerEntity) this.target, this.id,
						this.field.id, this.field.casterEntityId, this.crossIndex,
						TRAP_DURATION_TICKS, 0,
						this.transform.getCrossAnchor(), this.transform.getFacingYaw(), this.seed);
				this.terminalVisualSent = true;
			}
			this.lastVisualSyncTick = this.field.world.func_82737_E();
		}
		private void closeNetwork() {
			if (this.target instanceof ServerPlayerEntity) {
				TsukuyomiNetwork.sendRealmClose((ServerPlayerEntity) this.target, this.id,
						this.field.id);
			}
		}
	}
}
