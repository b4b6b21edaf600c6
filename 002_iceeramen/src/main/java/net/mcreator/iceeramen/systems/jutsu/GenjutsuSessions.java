/*
 * Runs genjutsu control sessions on the server. start checks a Request, applies a hard-control
 * status through CombatControlStatusSystem (or, for a non-player SLEEP victim, holds the victim
 * itself), and registers a Session by id and by victim UUID. At the end of each server tick,
 * Session.tick ends the session on expiry, a lost victim or caster, a shackling-stakes status or
 * lost control. It also resyncs escape prompts to player victims. Player victims escape through
 * handleEscapeInput, and hurt, death, logout, dimension-change, clone and world-unload events end
 * sessions early through finish, which clears statuses, closes the client screen and, on release,
 * grants immunity, counts the release and notifies listeners.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.ChakraColor;
import net.mcreator.iceeramen.systems.progression.ChakraColorService;
import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.GenjutsuContestSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class GenjutsuSessions {
	/**
	 * SLEEP is woken by any damage and, for non-player victims, is held in place by hold rather
	 * than by a combat status. BIND breaks on damage not traced to its caster. ILLUSION uses
	 * root-and-silence, while the other kinds use a full stun.
	 */
	public enum Kind {
		BIND,
		ILLUSION,
		SLEEP
	}

	/**
	 * Passed to finish. Only RELEASED grants immunity, bumps RELEASE_COUNTS, plays the flare,
	 * notifies listeners and sends screen state 2 rather than 3. RELEASED, WOKEN and ENDED on a
	 * living SLEEP victim also send a wake burst to viewers.
	 */
	public enum EndReason {
		RELEASED,
		EXPIRED,
		WOKEN,
		BROKEN,
		ENDED,
		CASTER_GONE,
		VICTIM_GONE,
		CONTROL_LOST,
		REPLACED,
		SERVER_STOP
	}

	/**
	 * STARTED and INTERCEPTED both count as a consumed cast in Started.consumedCast. INTERCEPTED
	 * is returned when the wood-clone interception check consumes the attempt before any status is
	 * applied.
	 */
	public enum Outcome {
		STARTED,
		INTERCEPTED,
		REJECTED
	}

	/**
	 * Called from finish only for RELEASED; caster is null when liveCaster rejects it. A listener
	 * that throws a RuntimeException is logged, and the remaining listeners still run.
	 */
	public interface ReleaseListener {
		void onReleased(LivingEntity victim, @Nullable LivingEntity caster, String sourceKey, Kind kind);
	}

	/**
	 * Keyed by session id. Insertion order means onServerTick visits the oldest sessions first,
	 * and finish removes the entries.
	 */
	private static final Map<Integer, Session> SESSIONS = new LinkedHashMap<>();
	/**
	 * Victim UUID to session id. start rejects a victim that forVictim already finds, so each
	 * victim has at most one active session.
	 */
	private static final Map<UUID, Integer> VICTIM_TO_SESSION = new HashMap<>();
	/**
	 * Victim UUID to the tick before which start rejects new sessions. Entries are pruned lazily
	 * in isImmune and dropped on logout and server stop.
	 */
	private static final Map<UUID, Long> IMMUNE_UNTIL = new HashMap<>();
	/**
	 * Count of RELEASED endings per victim UUID, cleared on logout and server stop.
	 */
	private static final Map<UUID, Integer> RELEASE_COUNTS = new HashMap<>();
	/**
	 * Copy-on-write so a listener can be added while finish iterates the list.
	 */
	private static final List<ReleaseListener> RELEASE_LISTENERS = new CopyOnWriteArrayList<>();
	private static final ResourceLocation JUTSU_CUE = new ResourceLocation("iceeramen", "sfx_jutsu");
	private static final ResourceLocation BIND_CUE = new ResourceLocation("iceeramen", "shadow_sfx");
	/**
	 * Compared with a squared distance, so hold teleports the victim back once it drifts more than
	 * 0.06 blocks (the square root of 0.0036) from the anchor.
	 */
	private static final double SNAP_DISTANCE_SQ = 0.0036D;
	/**
	 * Half-width of the box around the victim that viewers uses to find nearby players for non-NPC
	 * casters.
	 */
	private static final double VIEW_RADIUS = 48.0D;
	/**
	 * Next id to try; allocateSessionId skips ids still in use, and onServerStopped resets it to
	 * this same start value.
	 */
	private static int nextSessionId = 1_000_000_000;

	private GenjutsuSessions() {
	}

	/**
	 * Null and duplicate listeners are ignored, and nothing here removes a listener.
	 */
	public static void addReleaseListener(ReleaseListener listener) {
		if (listener != null && !RELEASE_LISTENERS.contains(listener))
			RELEASE_LISTENERS.add(listener);
	}

	/**
	 * Builder passed to start: the constructor sets the required fields and the chained setters
	 * fill optional ones. Press fields default to -1, meaning unset.
	 */
	public static final class Request {
		final LivingEntity caster;
		final LivingEntity victim;
		final String sourceKey;
		final Kind kind;
		final int durationTicks;
		@Nullable
		GenjutsuReleaseRules.Screen screen;
		/**
		 * A positive value wins over pressRange in pressesFor(caster, victim, request).
		 */
		int fixedPresses = -1;
		int pressMin = -1;
		int pressMax = -1;
		int lingeringSlowTicks;
		int slowAmplifier;
		boolean outlivesCaster;

		public Request(LivingEntity caster, LivingEntity victim, String sourceKey, Kind kind, int durationTicks) {
			this.caster = caster;
			this.victim = victim;
			this.sourceKey = sourceKey;
			this.kind = kind;
			this.durationTicks = durationTicks;
		}

		public Request screen(GenjutsuReleaseRules.Screen value) {
			screen = value;
			return this;
		}

		public Request fixedPresses(int presses) {
			fixedPresses = presses;
			return this;
		}

		public Request pressRange(int min, int max) {
			pressMin = min;
			pressMax = max;
			return this;
		}

		/**
		 * Negative inputs clamp to 0. start applies the slow only when ticks > 0, for
		 * durationTicks plus these ticks, so the slow outlasts the session.
		 */
		public Request lingeringSlow(int ticks, int amplifier) {
			lingeringSlowTicks = Math.max(0, ticks);
			slowAmplifier = Math.max(0, amplifier);
			return this;
		}

		/**
		 * The Session constructor drops this flag for player victims, so a player's session always
		 * ends when its caster goes.
		 */
		public Request outlivesCaster() {
			outlivesCaster = true;
			return this;
		}
	}

	/**
	 * Result of start; sessionId stays -1 unless the outcome is STARTED.
	 */
	public static final class Started {
		public final Outcome outcome;
		public final int sessionId;

		Started(Outcome outcome, int sessionId) {
			this.outcome = outcome;
			this.sessionId = sessionId;
		}

		public boolean consumedCast() {
			return outcome != Outcome.REJECTED;
		}
	}

	/**
	 * Shared because rejected and intercepted results carry no session id.
	 */
	private static final Started REJECTED = new Started(Outcome.REJECTED, -1);
	private static final Started INTERCEPTED = new Started(Outcome.INTERCEPTED, -1);

	public static boolean isActive(@Nullable Entity entity) {
		return forVictim(entity) != null;
	}

	public static int activeSessionId(@Nullable Entity entity) {
		Session session = forVictim(entity);
		return session == null ? -1 : session.id;
	}

	/**
	 * Looks up by id rather than by victim, and counts only a registered session whose finished
	 * flag is false.
	 */
	public static boolean isSessionActive(int sessionId) {
		Session session = SESSIONS.get(sessionId);
		return session != null && !session.finished;
	}

	@Nullable
	public static Kind activeKind(@Nullable Entity entity) {
		Session session = forVictim(entity);
		return session == null ? null : session.kind;
	}

	@Nullable
	public static String activeSourceKey(@Nullable Entity entity) {
		Session session = forVictim(entity);
		return session == null ? null : session.sourceKey;
	}

	/**
	 * Clamped to 0, so a session due to expire on this tick reports 0 rather than a negative
	 * value.
	 */
	public static long remainingTicks(@Nullable Entity entity) {
		Session session = forVictim(entity);
		return session == null ? 0L : Math.max(0L, session.endTick - session.world.func_82737_E());
	}

	/**
	 * Moves endTick earlier but never below now + 1, so shortening never ends the session here;
	 * tick expires it on a later pass. Example: now 100, endTick 150, ticks 80 gives max(101, 70)
	 * = 101 and returns true, while endTick already at 101 returns false. The escape sync and
	 * screen are resent so the client countdown matches.
	 */
	public static boolean shorten(@Nullable LivingEntity entity, int ticks) {
		Session session = forVictim(entity);
		if (session == null || ticks <= 0)
			return false;
		long now = session.world.func_82737_E();
		long next = Math.max(now + 1L, session.endTick - ticks);
		if (next >= session.endTick)
			return false;
		session.endTick = next;
		session.syncEscape(now);
		sendScreen(session, 0);
		return true;
	}

	/**
	 * An expired entry is removed on read, so the map shrinks only as immunities are checked.
	 */
	public static boolean isImmune(@Nullable Entity entity) {
		if (entity == null || entity.field_70170_p == null)
			return false;
		Long until = IMMUNE_UNTIL.get(entity.func_110124_au());
		if (until == null)
			return false;
		if (until > entity.field_70170_p.func_82737_E())
			return true;
		IMMUNE_UNTIL.remove(entity.func_110124_au());
		return false;
	}

	public static int releaseCount(@Nullable UUID victim) {
		Integer count = victim == null ? null : RELEASE_COUNTS.get(victim);
		return count == null ? 0 : count;
	}

	/**
	 * True when either dojutsu check passes, or for a player holding the "iceeramen:uchiha"
	 * unlock; pressesFor halves the press count in that case.
	 */
	public static boolean seesThroughGenjutsu(@Nullable LivingEntity victim) {
		if (victim == null)
			return false;
		return DojutsuStateSystem.isByakuganActive(victim)
				|| UchihaJutsuCastHelper.isSharinganActive(victim)
				|| victim instanceof ServerPlayerEntity
				&& ShinobiUnlockService.hasUnlock(victim, "iceeramen:uchiha");
	}

	/**
	 * A positive fixedPresses uses the fixed rule; otherwise the count comes from the contest
	 * multiplier between caster and victim.
	 */
	public static int pressesFor(LivingEntity caster, LivingEntity victim, int fixedPresses) {
		int presses = fixedPresses > 0
				? GenjutsuReleaseRules.fixedPresses(fixedPresses)
				: GenjutsuReleaseRules.requiredPresses(GenjutsuContestSystem.getMultiplier(caster, victim));
		return seesThroughGenjutsu(victim) ? GenjutsuReleaseRules.halved(presses) : presses;
	}

	/**
	 * The range is used only when fixedPresses is unset, pressMin is at least 1 and pressMax is at
	 * least pressMin. For example, fixed -1, min 3, max 2 falls back to the multiplier rule.
	 * Halving here keeps pressMin as the floor.
	 */
	static int pressesFor(LivingEntity caster, LivingEntity victim, Request request) {
		if (request.fixedPresses > 0 || request.pressMin <= 0 || request.pressMax < request.pressMin)
			return pressesFor(caster, victim, request.fixedPresses);
		int presses = GenjutsuReleaseRules.rangedPresses(
			GenjutsuContestSystem.getMultiplier(caster, victim), request.pressMin, request.pressMax);
		return seesThroughGenjutsu(victim)
				? GenjutsuReleaseRules.halved(presses, request.pressMin) : presses;
	}

	public static Started start(Request request) {
		// Malformed requests, including a blank sourceKey or a non-positive duration, are rejected
		// before any entity is touched.
		if (request == null || request.caster == null || request.victim == null
				|| request.sourceKey == null || request.sourceKey.trim().isEmpty()
				|| request.kind == null || request.durationTicks <= 0)
			return REJECTED;
		LivingEntity caster = request.caster;
		LivingEntity victim = request.victim;
		boolean player = victim instanceof ServerPlayerEntity;
		// Non-player SLEEP victims are held by hold each tick instead of a combat status, so the
		// control check is given a null caster for them.
		boolean selfHeld = request.kind == Kind.SLEEP && !player;
		// An NPC caster whose fight is over cannot start sessions.
		if (caster instanceof ShinobiNpcEntity.CustomEntity
				&& NpcFightRuntime.isFightOver(caster))
			return REJECTED;
		// Rejects self-casts, casts from a non-server world or across worlds, and dead or removed
		// entities. It also rejects a victim that is already in a session, immune, under shackling
		// stakes or refused by the control rules.
		if (caster == victim || !(caster.field_70170_p instanceof ServerWorld)
				|| caster.field_70170_p != victim.field_70170_p
				|| !caster.func_70089_S() || caster.field_70128_L
				|| !victim.func_70089_S() || victim.field_70128_L
				|| victim.func_175149_v() || forVictim(victim) != null
				|| isImmune(victim) || ShacklingStakesStatusSystem.isActive(victim)
				|| !CombatControlStatusSystem.canApplyControlFrom(
					selfHeld ? null : caster, victim))
			return REJECTED;
		String sourceKey = request.sourceKey.trim();
		// The interception check runs only after every rejection, so it consumes only attempts
		// that would otherwise have been valid.
		YamatoWoodClonePassiveSystem.HardControlInterception interception =
			YamatoWoodClonePassiveSystem.tryInterceptHardControl(
				caster, victim, sourceKey);
		if (interception.consumesControlAttempt())
			return INTERCEPTED;
		ServerWorld world = (ServerWorld) caster.field_70170_p;
		// The victim's position at cast time, handed to the control statuses and used by hold for
		// snapping back.
		Vector3d anchor = victim.func_213303_ch();
		// If the status fails to apply, nothing has been registered yet, so REJECTED leaves no
		// state behind.
		if (!selfHeld) {
			boolean applied = request.kind == Kind.ILLUSION
				? CombatControlStatusSystem.tryRootAndSilenceFromAfterAcceptedHardControl(
					caster, victim, request.durationTicks, anchor, sourceKey)
				: CombatControlStatusSystem.tryFullStunFromAfterAcceptedHardControl(
					caster, victim, request.durationTicks, anchor, sourceKey);
			if (!applied)
				return REJECTED;
		}
		// Non-player victims need no presses, so their Session gets no escape state.
		int required = player ? pressesFor(caster, victim, request) : 0;
		int id = allocateSessionId();
		long now = world.func_82737_E();
		// The per-session Random is seeded from the world random XOR the victim UUID's low bits
		// and drives the escape prompts.
		Session session = new Session(id, world, caster, victim, sourceKey, request,
				anchor, now, required, selfHeld,
				world.field_73012_v.nextLong() ^ victim.func_110124_au().getLeastSignificantBits());
		// Registered in both maps before any effect runs, so later calls in this method and in
		// listeners see the session through forVictim.
		SESSIONS.put(id, session);
		VICTIM_TO_SESSION.put(session.victimId, id);
		if (request.lingeringSlowTicks > 0) {
			StatusController.applyMovementSlow(victim,
					request.durationTicks + request.lingeringSlowTicks,
					request.slowAmplifier, sourceKey);
		}
		// Holding once immediately stops the victim this tick instead of waiting for the first
		// server tick.
		if (selfHeld)
			hold(session);
		if (session.kind == Kind.SLEEP)
			StoryKitVisuals.sleepPose(victim, request.durationTicks);
		// Player victims have channels interrupted, get screen state 0 and a first escape sync,
		// and hear the bind cue at a lower pitch for SLEEP.
		if (player) {
			ServerPlayerEntity target = (ServerPlayerEntity) victim;
			JutsuCombatServiceBridge.interrupt(target);
			sendScreen(session, 0);
			session.syncEscape(now);
			playTo(target, BIND_CUE, victim.func_213303_ch(), 0.85F,
					request.kind == Kind.SLEEP ? 0.55F : 0.72F);
		}
		return new Started(Outcome.STARTED, id);
	}

	public static boolean end(@Nullable LivingEntity entity) {
		return end(entity, EndReason.ENDED);
	}

	/**
	 * Returns false when the entity has no active session; a null reason becomes ENDED.
	 */
	public static boolean end(@Nullable LivingEntity entity, EndReason reason) {
		Session session = forVictim(entity);
		return session != null && finish(session,
				reason == null ? EndReason.ENDED : reason);
	}

	/*
	 * Ends every session started by one of the given casters, except sessions that
	 * outlive their caster.
	 */
	public static int endFromCasters(@Nullable Set<UUID> casterIds) {
		if (casterIds == null || casterIds.isEmpty() || SESSIONS.isEmpty())
			return 0;
		int ended = 0;
		// Iterates a copy because finish removes entries from SESSIONS; the return value counts
		// only sessions that finish actually ended.
		for (Session session : new ArrayList<>(SESSIONS.values())) {
			if (!session.outlivesCaster && casterIds.contains(session.casterId)
					&& finish(session, EndReason.CASTER_GONE))
				ended++;
		}
		return ended;
	}

	public static ShacklingStakesStatusSystem.InputResult handleEscapeInput(
			ServerPlayerEntity victim, int sessionId, int promptRevision, char input) {
		Session session = forVictim(victim);
		if (session == null)
			return ShacklingStakesStatusSystem.InputResult.REJECTED_NO_SESSION;
		// A stale session id, a different entity instance, or a session without escape state is
		// rejected.
		if (session.id != sessionId || session.victim != victim || session.escape == null)
			return ShacklingStakesStatusSystem.InputResult.REJECTED_NOT_VICTIM;
		long now = session.world.func_82737_E();
		// Input at exactly endTick is still accepted, since tick expires a session only once now
		// reaches endTick at the tick's end.
		if (now > session.endTick)
			return ShacklingStakesStatusSystem.InputResult.REJECTED_EXPIRED;
		// The escape state judges the input. Completion ends the session as RELEASED, any other
		// accepted input resyncs the new prompt and progress, and rejected input sends nothing.
		ShacklingStakesStatusSystem.InputResult result = session.escape.accept(
				promptRevision, input, now, session.random);
		if (result == ShacklingStakesStatusSystem.InputResult.COMPLETED)
			finish(session, EndReason.RELEASED);
		else if (result.isAccepted())
			session.syncEscape(now);
		return result;
	}

	public static void sendTell(ServerPlayerEntity victim,
			GenjutsuReleaseRules.Screen screen, int tellTicks) {
		// Sends the screen encoded with state 1 for tellTicks converted by seconds, with id 0
		// because it is not tied to a session. Players for which func_193105_t is true are
		// skipped.
		if (victim == null || screen == null || victim.func_193105_t())
			return;
		JutsuVisualBurstNetwork.sendTo(victim, 51,
				victim.func_213303_ch(), new Vector3d(0.0D, 1.0D, 0.0D),
				seconds(tellTicks),
				GenjutsuReleaseRules.encodeScreen(screen, 1), 0);
	}

	public static void clearTell(ServerPlayerEntity victim,
			GenjutsuReleaseRules.Screen screen) {
		// Sends state 3 with the 0.05 minimum duration.
		if (victim == null || screen == null || victim.func_193105_t())
			return;
		JutsuVisualBurstNetwork.sendTo(victim, 51,
				victim.func_213303_ch(), new Vector3d(0.0D, 1.0D, 0.0D),
				0.05F, GenjutsuReleaseRules.encodeScreen(screen, 3), 0);
	}

	// --------------------------- Server-owned timeline ---------------------------

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Only the END phase runs; the copy lets tick call finish, which removes from SESSIONS
		// mid-loop.
		if (event.phase != TickEvent.Phase.END || SESSIONS.isEmpty())
			return;
		for (Session session : new ArrayList<>(SESSIONS.values()))
			session.tick();
	}

	/*
	 * Runs last, after other handlers had their say. Any damage wakes a sleeping victim;
	 * a bind breaks on damage that does not come from its caster.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLivingHurt(LivingHurtEvent event) {
		// Ignores canceled or non-positive damage. ILLUSION sessions are never ended by damage
		// here.
		if (event == null || event.isCanceled() || event.getAmount() <= 0.0F
				|| SESSIONS.isEmpty())
			return;
		LivingEntity victim = event.getEntityLiving();
		Session session = forVictim(victim);
		if (session == null)
			return;
		if (session.kind == Kind.SLEEP) {
			finish(session, EndReason.WOKEN);
		} else if (session.kind == Kind.BIND
				&& !isFromCaster(event.getSource(), session)) {
			finish(session, EndReason.BROKEN);
		}
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		// Ends the dead entity's own session and any session it cast that does not outlive its
		// caster.
		if (event != null && !event.isCanceled())
			finishAllFor(event.getEntityLiving(), EndReason.VICTIM_GONE);
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(
			PlayerEvent.PlayerLoggedOutEvent event) {
		if (event == null || event.getPlayer() == null)
			return;
		finishAllFor(event.getPlayer(), EndReason.VICTIM_GONE);
		// Release count and immunity are dropped with the player, so they do not carry over to a
		// later login.
		RELEASE_COUNTS.remove(event.getPlayer().func_110124_au());
		IMMUNE_UNTIL.remove(event.getPlayer().func_110124_au());
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(
			PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event != null)
			finishAllFor(event.getPlayer(), EndReason.VICTIM_GONE);
	}

	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		if (event == null)
			return;
		// Both the old and new player objects are checked, since forVictim and finishAllFor match
		// by UUID and sessions may reference either.
		finishAllFor(event.getOriginal(), EndReason.VICTIM_GONE);
		finishAllFor(event.getPlayer(), EndReason.VICTIM_GONE);
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		// Only sessions bound to the unloading server world end, all with SERVER_STOP.
		if (event == null || !(event.getWorld() instanceof ServerWorld)
				|| SESSIONS.isEmpty())
			return;
		for (Session session : new ArrayList<>(SESSIONS.values())) {
			if (session.world == event.getWorld())
				finish(session, EndReason.SERVER_STOP);
		}
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		// Marks sessions finished without calling finish, so no statuses are cleared, no packets
		// are sent and no listeners run. The flag makes any still-held Session inert in tick and
		// syncEscape.
		for (Session session : new ArrayList<>(SESSIONS.values()))
			session.finished = true;
		SESSIONS.clear();
		VICTIM_TO_SESSION.clear();
		IMMUNE_UNTIL.clear();
		RELEASE_COUNTS.clear();
		nextSessionId = 1_000_000_000;
	}

	// --------------------------- Private mechanics ---------------------------

	@Nullable
	private static Session forVictim(@Nullable Entity entity) {
		// Returns null unless the entity has a world whose field_72995_K is false. The indexed
		// session must also be unfinished and refer to this exact entity instance, so another
		// object with the same UUID does not inherit it.
		if (entity == null || entity.field_70170_p == null
				|| entity.field_70170_p.field_72995_K)
			return null;
		Integer id = VICTIM_TO_SESSION.get(entity.func_110124_au());
		Session session = id == null ? null : SESSIONS.get(id);
		return session == null || session.finished || session.victim != entity
				? null : session;
	}

	/**
	 * Uses func_76346_g when present, else func_76364_f, and matches by UUID, so a different
	 * instance of the caster still counts.
	 */
	private static boolean isFromCaster(@Nullable DamageSource source, Session session) {
		if (source == null)
			return false;
		Entity entity = source.func_76346_g() != null
				? source.func_76346_g() : source.func_76364_f();
		return entity != null && session.casterId.equals(entity.func_110124_au());
	}

	/**
	 * Steps through GenjutsuReleaseRules.nextSessionId past any id still in SESSIONS, then stores
	 * the step after the chosen id as the next start.
	 */
	private static int allocateSessionId() {
		int candidate = nextSessionId;
		while (SESSIONS.containsKey(candidate))
			candidate = GenjutsuReleaseRules.nextSessionId(candidate);
		nextSessionId = GenjutsuReleaseRules.nextSessionId(candidate);
		return candidate;
	}

	/**
	 * A session where the entity is the victim ends with the given reason. One it cast ends with
	 * CASTER_GONE unless outlivesCaster is set.
	 */
	private static void finishAllFor(@Nullable Entity entity, EndReason reason) {
		if (entity == null || SESSIONS.isEmpty())
			return;
		UUID id = entity.func_110124_au();
		for (Session session : new ArrayList<>(SESSIONS.values())) {
			if (session.victimId.equals(id))
				finish(session, reason);
			else if (session.casterId.equals(id) && !session.outlivesCaster)
				finish(session, EndReason.CASTER_GONE);
		}
	}

	/**
	 * Idempotent: the finished flag makes a second call return false. Marking and unindexing come
	 * first, so wake calls, packets and listeners already see no active session.
	 */
	private static boolean finish(Session session, EndReason reason) {
		if (session == null || session.finished)
			return false;
		session.finished = true;
		SESSIONS.remove(session.id);
		// The victim index is removed only if it still points at this session's id.
		Integer indexed = VICTIM_TO_SESSION.get(session.victimId);
		if (indexed != null && indexed == session.id)
			VICTIM_TO_SESSION.remove(session.victimId);
		LivingEntity victim = session.victim;
		// Only a SLEEP victim that has not been removed is woken.
		if (session.kind == Kind.SLEEP && !victim.field_70128_L)
			StoryKitVisuals.wake(victim);
		// Self-held sessions applied no combat status, so there is nothing to clear; the clear
		// mirrors the kind used in start.
		if (!session.selfHeld) {
			if (session.kind == Kind.ILLUSION) {
				CombatControlStatusSystem.clearRootAndSilenceFrom(
						victim, session.casterId, session.sourceKey);
			} else {
				CombatControlStatusSystem.clearFullStunFrom(
						session.casterId, victim, session.sourceKey);
			}
		}
		boolean released = reason == EndReason.RELEASED;
		if (victim instanceof ServerPlayerEntity
				&& !((ServerPlayerEntity) victim).func_193105_t()) {
			ServerPlayerEntity player = (ServerPlayerEntity) victim;
			// State 2 on release, state 3 on any other end, followed by closing the escape prompt
			// for this session id.
			sendScreen(session, released ? 2 : 3);
			ShacklingStakesNetwork.sendEscapeClose(player, session.id);
		}
		if (session.kind == Kind.SLEEP
				&& (released || reason == EndReason.WOKEN
				|| reason == EndReason.ENDED) && victim.func_70089_S()) {
			for (ServerPlayerEntity viewer : viewers(session)) {
				// The wake burst is placed at 60% of the victim's height and seeded with session
				// id XOR entity id.
				JutsuVisualBurstNetwork.sendTo(viewer, 52,
						victim.func_213303_ch().func_72441_c(0.0D,
								victim.func_213302_cg() * 0.6D, 0.0D),
						new Vector3d(0.0D, 1.0D, 0.0D),
						Math.max(0.6F, victim.func_213302_cg() * 0.55F),
						2,
						session.id ^ victim.func_145782_y());
			}
		}
		if (released) {
			long now = session.world.func_82737_E();
			// Immunity lasts 60 ticks: a release at tick 1000 makes isImmune true while the
			// current tick is below 1060.
			IMMUNE_UNTIL.put(session.victimId, now + 60L);
			RELEASE_COUNTS.put(session.victimId,
					releaseCount(session.victimId) + 1);
			playReleaseFlare(session);
			// Listeners get null when the caster is dead, removed or in another world.
			LivingEntity caster = session.liveCaster();
			for (ReleaseListener listener : RELEASE_LISTENERS) {
				try {
					listener.onReleased(victim, caster, session.sourceKey, session.kind);
				} catch (RuntimeException failure) {
					IceeramenMod.LOGGER.error("Genjutsu release listener failed", failure);
				}
			}
		}
		return true;
	}

	private static void playReleaseFlare(Session session) {
		LivingEntity victim = session.victim;
		if (!victim.func_70089_S())
			return;
		// The variant comes from the player's effective chakra colour, or WHITE for non-player
		// victims.
		int variant = JutsuVisualBurstNetwork.encodeChakraChargeVariant(
				victim instanceof ServerPlayerEntity
						? ChakraColorService.getEffectiveColor(
						(ServerPlayerEntity) victim) : ChakraColor.WHITE, true);
		for (ServerPlayerEntity viewer : viewers(session)) {
			JutsuVisualBurstNetwork.sendTo(viewer, 38,
					victim.func_213303_ch(), new Vector3d(0.0D, 1.0D, 0.0D),
					1.45F, variant, session.id * 31 + victim.field_70173_aa);
			playTo(viewer, JUTSU_CUE, victim.func_213303_ch()
					.func_72441_c(0.0D, victim.func_213302_cg() * 0.5D, 0.0D),
					0.8F, 1.18F);
		}
	}

	/*
	 * NPC casters show effects to their encounter's viewers; otherwise nearby players
	 * that may track the victim see them. A player victim always sees them.
	 */
	static List<ServerPlayerEntity> viewers(Session session) {
		List<ServerPlayerEntity> result = new ArrayList<>();
		LivingEntity caster = session.liveCaster();
		if (caster instanceof ShinobiNpcEntity.CustomEntity) {
			result.addAll(NpcEncounterBossBars.viewers(
					(ShinobiNpcEntity.CustomEntity) caster));
		} else {
			Vector3d at = session.victim.func_213303_ch();
			// The box is the victim's position grown by VIEW_RADIUS in every direction, filtered
			// to players for which both checks pass.
			result.addAll(session.world.func_175647_a(
					ServerPlayerEntity.class,
					new AxisAlignedBB(at, at).func_186662_g(VIEW_RADIUS),
					viewer -> viewer.func_70089_S()
							&& DungeonIsolation.canTrack(
							viewer, session.victim)));
		}
		// A player victim is added at most once, even when the NPC or area lookup missed them.
		if (session.victim instanceof ServerPlayerEntity
				&& !result.contains(session.victim))
			result.add((ServerPlayerEntity) session.victim);
		return result;
	}

	private static void playTo(ServerPlayerEntity player, ResourceLocation soundId,
			Vector3d at, float volume, float pitch) {
		if (player == null || player.func_193105_t())
			return;
		// An unregistered sound id is skipped silently; the packet goes only to this player, in
		// the HOSTILE category.
		SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(soundId);
		if (sound == null)
			return;
		player.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound,
				SoundCategory.HOSTILE, at.field_72450_a, at.field_72448_b,
				at.field_72449_c, volume, pitch));
	}

	private static void sendScreen(Session session, int state) {
		if (!(session.victim instanceof ServerPlayerEntity)
				|| session.screen == null)
			return;
		ServerPlayerEntity player = (ServerPlayerEntity) session.victim;
		if (player.func_193105_t())
			return;
		// Remaining time is at least 1 tick, so a session at endTick still sends the 0.05 s
		// minimum.
		long remaining = Math.max(1L,
				session.endTick - session.world.func_82737_E());
		JutsuVisualBurstNetwork.sendTo(player, 51,
				player.func_213303_ch(), new Vector3d(0.0D, 1.0D, 0.0D),
				seconds(remaining),
				GenjutsuReleaseRules.encodeScreen(session.screen, state),
				session.id);
	}

	private static float seconds(long ticks) {
		// Ticks become seconds at 20 per second, clamped to 0.05 to 32. For example, 10 ticks
		// gives 0.5, 0 gives 0.05 and 700 ticks (35 s) gives 32.
		return Math.max(0.05F, Math.min(32.0F, ticks / 20.0F));
	}

	/**
	 * Runs on start and on every tick for self-held sessions. It clears a mob's path and target,
	 * stops movement and fall distance, and snaps the victim back to the anchor.
	 */
	private static void hold(Session session) {
		LivingEntity victim = session.victim;
		if (victim instanceof MobEntity) {
			MobEntity mob = (MobEntity) victim;
			mob.func_70661_as().func_75499_g();
			mob.func_70624_b(null);
		}
		if (victim instanceof ShinobiNpcEntity.CustomEntity) {
			ShinobiNpcEntity.CustomEntity npc =
				(ShinobiNpcEntity.CustomEntity) victim;
			// Keeps the held NPC from starting a cast.
			npc.setCastCooldown(Math.max(npc.getCastCooldown(), 5));
		}
		victim.func_184597_cx();
		victim.func_70031_b(false);
		victim.func_213317_d(Vector3d.field_186680_a);
		victim.field_70133_I = true;
		victim.field_70143_R = 0.0F;
		if (victim.func_213303_ch().func_72436_e(session.anchor) > SNAP_DISTANCE_SQ) {
			victim.func_70634_a(session.anchor.field_72450_a,
					session.anchor.field_72448_b, session.anchor.field_72449_c);
		}
	}

	private static final class JutsuCombatServiceBridge {
		static void interrupt(ServerPlayerEntity player) {
			JutsuCombatService.interruptActiveModernChannels(player);
		}
	}

	/**
	 * Per-session state. casterId and victimId are kept beside the references so UUID matching
	 * still works after an entity object goes away.
	 */
	private static final class Session {
		final int id;
		final ServerWorld world;
		final LivingEntity caster;
		final UUID casterId;
		final LivingEntity victim;
		final UUID victimId;
		final String sourceKey;
		final Kind kind;
		@Nullable
		final GenjutsuReleaseRules.Screen screen;
		final Vector3d anchor;
		final long startTick;
		long endTick;
		final int required;
		final boolean selfHeld;
		final boolean outlivesCaster;
		final Random random;
		@Nullable
		final ShacklingStakesStatusSystem.EscapeState escape;
		long lastSyncTick;
		boolean finished;

		Session(int id, ServerWorld world, LivingEntity caster, LivingEntity victim,
				String sourceKey, Request request, Vector3d anchor, long startTick,
				int required, boolean selfHeld, long seed) {
			this.id = id;
			this.world = world;
			this.caster = caster;
			this.casterId = caster.func_110124_au();
			this.victim = victim;
			this.victimId = victim.func_110124_au();
			this.sourceKey = sourceKey;
			this.kind = request.kind;
			this.screen = request.screen;
			this.anchor = anchor;
			this.startTick = startTick;
			this.endTick = startTick + request.durationTicks;
			this.required = required;
			this.selfHeld = selfHeld;
			// Player victims never keep a session past their caster.
			this.outlivesCaster = request.outlivesCaster
					&& !(victim instanceof ServerPlayerEntity);
			this.random = new Random(seed);
			// Escape state exists only for player victims with a positive press count;
			// handleEscapeInput and escapeView treat null as no escape.
			this.escape = victim instanceof ServerPlayerEntity && required > 0
					? new ShacklingStakesStatusSystem.EscapeState(required,
					random, 1) : null;
			this.lastSyncTick = startTick;
		}

		@Nullable
		LivingEntity liveCaster() {
			// Returns null once the caster is dead, removed or in another world, which ends
			// non-outliving sessions in tick.
			return caster != null && caster.func_70089_S() && !caster.field_70128_L
					&& caster.field_70170_p == world ? caster : null;
		}

		void tick() {
			if (finished)
				return;
			// The checks run in a fixed order: a gone victim, then a gone caster, then shackling
			// stakes, then expiry, so the first matching reason is the one recorded.
			if (victim.field_70128_L || !victim.func_70089_S()
					|| victim.field_70170_p != world || victim.func_175149_v()) {
				finish(this, EndReason.VICTIM_GONE);
				return;
			}
			if (!outlivesCaster && liveCaster() == null) {
				finish(this, EndReason.CASTER_GONE);
				return;
			}
			if (ShacklingStakesStatusSystem.isActive(victim)) {
				finish(this, EndReason.REPLACED);
				return;
			}
			long now = world.func_82737_E();
			if (now >= endTick) {
				finish(this, EndReason.EXPIRED);
				return;
			}
			/*
			 * Sessions held through the caster's hard-control status end as soon as that
			 * status no longer holds the victim, even before endTick.
			 */
			if (now > startTick && !selfHeld && !controlHeld()) {
				finish(this, EndReason.CONTROL_LOST);
				return;
			}
			if (selfHeld)
				hold(this);
			// The sleep pose is refreshed every 20 ticks from the start tick with the time that
			// remains.
			if (kind == Kind.SLEEP && (now - startTick) % 20L == 0L)
				StoryKitVisuals.sleepPose(victim, endTick - now);
			// A periodic resync happens only when 20 ticks have passed since the last one;
			// input-driven syncs reset this timer.
			if (escape != null && now - lastSyncTick >= 20L) {
				syncEscape(now);
				sendScreen(this, 0);
			}
		}

		private boolean controlHeld() {
			// Without a live caster, control counts as lost. ILLUSION checks the root-and-silence
			// refresh status, and the other kinds check the full stun.
			LivingEntity live = liveCaster();
			if (live == null)
				return false;
			return kind == Kind.ILLUSION
				? CombatControlStatusSystem.isRootAndSilenceRefreshFrom(
					live, victim, sourceKey)
				: CombatControlStatusSystem.isFullyStunnedFrom(live, victim, sourceKey);
		}

		void syncEscape(long now) {
			if (escape == null || finished || !(victim instanceof ServerPlayerEntity))
				return;
			ServerPlayerEntity player = (ServerPlayerEntity) victim;
			if (player.func_193105_t())
				return;
			// Sends revision, prompt, progress and required presses, with the remaining time
			// passed through escapeSyncTicks, then stamps lastSyncTick for the 20-tick cadence in
			// tick.
			ShacklingStakesNetwork.sendEscapeSync(player, id, escape.getRevision(),
					escape.getPrompt(), escape.getProgress(), required,
					GenjutsuReleaseRules.escapeSyncTicks(endTick - now));
			lastSyncTick = now;
		}
	}

	/* Read-only snapshot of the active session ids. */
	static List<Integer> activeSessionIds() {
		// Ids come out in session insertion order.
		return Collections.unmodifiableList(new ArrayList<>(SESSIONS.keySet()));
	}

	/*
	 * Read-only escape facts for a victim: session id, prompt revision, prompt,
	 * progress and required presses.
	 */
	@Nullable
	static int[] escapeView(@Nullable Entity victim) {
		Session session = forVictim(victim);
		if (session == null || session.escape == null)
			return null;
		// The array order is fixed: id, revision, prompt, progress, required. It is null for
		// non-player victims, which have no escape state.
		return new int[] {session.id, session.escape.getRevision(),
				session.escape.getPrompt(), session.escape.getProgress(),
				session.required};
	}

}
