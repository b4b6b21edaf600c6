/*
 * Runs the Shackling Stakes hold. A caster pins a target in place for a fixed window while timed
 * damage pulses land, and a player target can break free by pressing the prompted W/A/S/D key
 * enough times. tryStart checks the pair and any private-mission attribution, then stores a
 * Session in two static maps, keyed by session id and by target UUID, and sends the opening sounds
 * and visuals. Each server tick advances every session through validity checks, re-anchoring,
 * damage, expiry and periodic resyncs. Forge handlers freeze the victim's actions and end sessions
 * on death, logout, dimension change, respawn, world unload or server stop, always through
 * finishSession so both maps and the owned statuses are cleared together.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.exams.LoreChuninExamCombatPolicy;
import net.mcreator.iceeramen.systems.missions.ArenaPvpMissionSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiPvpArenaSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyManager;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.party.VillagePvpProtectionService;
import net.mcreator.iceeramen.systems.progression.GenjutsuContestSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShacklingStakesStatusSystem {
    /**
     * Hold length for a player target. NPC targets instead get requiredPresses ×
     * NPC_TICKS_PER_PRESS ticks, set in the Session constructor.
     */
    public static final int DURATION_TICKS = 120;
    /**
     * Pulses fall on elapsed ticks 10, 20, … up to 120, so a full player hold deals at most 12
     * pulses.
     */
    public static final int DAMAGE_INTERVAL_TICKS = 10;
    public static final float DAMAGE_PER_PULSE = 6.0F;
    /**
     * 12 pulses × 6.0 = 72.0, the total for an uninterrupted player hold.
     */
    public static final float MAXIMUM_DAMAGE = 72.0F;
    /**
     * Bounds for calculateRequiredPresses: BASE is scaled by the genjutsu contest multiplier and
     * then clamped into 6..14.
     */
    public static final int MIN_REQUIRED_PRESSES = 6;
    public static final int BASE_REQUIRED_PRESSES = 10;
    public static final int MAX_REQUIRED_PRESSES = 14;
    /**
     * With 6..14 presses, an NPC target is held for 48..112 ticks.
     */
    public static final int NPC_TICKS_PER_PRESS = 8;
    /**
     * An unchanged session re-sends its visual state to clients every 20 ticks.
     */
    public static final int VISUAL_HEARTBEAT_TICKS = 20;
    /**
     * Tags statuses applied by this system, so the clear helpers only remove statuses that this
     * source still owns.
     */
    public static final String SOURCE_ID = "shackling_stakes";

    /**
     * A squared distance: 0.0036 is 0.06 blocks, so drifting further than that from the anchor
     * teleports the target back.
     */
    private static final double SNAP_DISTANCE_SQ = 0.0036;
    /**
     * Order matters: nextPrompt rotates through this array by index to pick the next key.
     */
    private static final char[] VALID_INPUTS = {'W', 'A', 'S', 'D'};
    /**
     * These two persistent-data keys are removed when a hold starts, when it finishes, and on
     * every update of an entity that is not held.
     */
    private static final String LEGACY_DAMAGE_INDEX_KEY = "iceeramen_shackling_stakes_damage_index";
    private static final String LEGACY_NEXT_DAMAGE_TICK_KEY = "iceeramen_shackling_stakes_next_damage_tick";
    /**
     * Session id to live session. Finished sessions are removed by finishSession.
     */
    private static final Map<Integer, Session> SESSIONS = new HashMap<>();
    /**
     * Target UUID to session id. This map gives each target at most one session, and tryStart
     * rejects a target that already has an entry.
     */
    private static final Map<UUID, Integer> TARGET_TO_SESSION = new HashMap<>();
    /**
     * Next id to hand out. allocateSessionId wraps it back to 1 on overflow, and onServerStopped
     * resets it.
     */
    private static int nextSessionId = 1;

    private ShacklingStakesStatusSystem() {}

    /**
     * Passes the real start to ClanMissionSystem.tryApplyItachiNightNpcTrap as a callback and
     * returns whatever that call returns.
     */
    public static boolean tryStart(LivingEntity caster, LivingEntity target) {
        return ClanMissionSystem.tryApplyItachiNightNpcTrap(caster, target, () -> tryStartAfterTrapProtection(caster, target));
    }

    private static boolean tryStartAfterTrapProtection(LivingEntity caster, LivingEntity target) {
        // Refuses the cast if the pair is ineligible, if the target is already held, or if the
        // control or mission gates deny it.
        if (!isEligiblePair(caster, target) || TARGET_TO_SESSION.containsKey(target.func_110124_au())
                || !CombatControlStatusSystem.canApplyControlFrom(caster, target)
                || !ClanMissionSystem.canAffect(caster, target)) {
            return false;
        }
        // If the chakra-absorption protection claims the target, the attempt fails and nothing is
        // registered.
        if (PretaChakraAbsorptionSystem.tryProtectTarget(target, caster, "itachi_shackling_stakes")) return false;
        PrivateMissionAttribution privateMission = resolvePrivateMission(caster, target);
        // A private mission needs an attempt id. The INVALID_* attributions carry null, so a
        // mismatched private viewer ends the start here.
        if (privateMission.required && privateMission.attemptId == null) return false;
        YamatoWoodClonePassiveSystem.HardControlInterception interception =
                YamatoWoodClonePassiveSystem.tryInterceptHardControl(caster, target, SOURCE_ID);
        // When the wood-clone interception consumes the attempt, this reports success but creates
        // no session.
        if (interception.consumesControlAttempt()) return true;
        // For example, a multiplier of 1.25 gives round(12.5) = 13 presses, and 2.0 gives 20,
        // which is clamped to 14.
        int requiredPresses = calculateRequiredPresses(GenjutsuContestSystem.getMultiplier(caster, target));
        // The id is taken before status activation. If activation fails below, the id is spent and
        // never stored.
        int sessionId = allocateSessionId();
        // This cast holds because isEligiblePair already required the caster's world to be a
        // ServerWorld.
        ServerWorld world = (ServerWorld) caster.field_70170_p;
        long startTick = world.func_82737_E();
        // The visual seed mixes world randomness, halves of both UUIDs and the session id, and is
        // sent to clients. promptSeed is kept separate and only drives the escape prompts.
        long seed = world.field_73012_v.nextLong() ^ caster.func_110124_au().getMostSignificantBits()
                ^ target.func_110124_au().getLeastSignificantBits() ^ ((long) sessionId * 341873128712L);
        long promptSeed = world.field_73012_v.nextLong() ^ caster.func_110124_au().getLeastSignificantBits()
                ^ target.func_110124_au().getMostSignificantBits();
        // The anchor and facing are the target's position and yaw at cast time. enforceStun pins
        // the target to this spot for the whole hold.
        Session session = new Session(sessionId, world, caster, target, target.func_213303_ch(), target.field_70177_z,
                startTick, seed, promptSeed, requiredPresses, privateMission.required, privateMission.itachiNight, privateMission.attemptId);
        // The status marker must activate before the session is stored. If it doesn't, the method
        // returns false with neither map touched.
        if (!StatusController.tryActivateFrom(caster, target, "shackling_stakes",
                DURATION_TICKS, 0, SOURCE_ID)) return false;
        // Both maps are written together. finishSession removes both entries under the same id
        // check.
        SESSIONS.put(sessionId, session);
        TARGET_TO_SESSION.put(target.func_110124_au(), sessionId);
        clearLegacyDamageState(target);
        // Freezes the target right away instead of waiting for the next update or tick.
        enforceStun(target, session.anchor);
        if (target instanceof ServerPlayerEntity) {
            JutsuCombatService.interruptActiveModernChannels((ServerPlayerEntity) target);
        }
        playSharinganSound(session);
        playSessionSound(session, true);
        // The initial sync sends the visual start to viewers and the first prompt to a player
        // target.
        session.sync(true);
        // The arena system is always told DURATION_TICKS, even for NPC targets, whose actual hold
        // is presses × 8 ticks.
        ArenaPvpMissionSystem.onControlApplied(caster, target,
                "itachi_shackling_stakes", "shackling_stakes", DURATION_TICKS);
        return true;
    }

    /**
     * Handles one escape keypress sent by a client. The key is validated first, so a non-WASD
     * character throws before any other check. The victim must then be server-side, and genjutsu
     * session ids are routed elsewhere. The held session must match both the supplied id and the
     * victim entity, and must not be past expireTick, before EscapeState.accept applies the press.
     */
    public static InputResult handleInput(ServerPlayerEntity victim, int sessionId, int promptRevision, char input) {
        char normalized = requireValidInput(input);
        if (victim == null || victim.field_70170_p == null || victim.field_70170_p.field_72995_K) {
            return InputResult.REJECTED_NOT_VICTIM;
        }
        // Session ids recognised by GenjutsuReleaseRules belong to GenjutsuSessions and are
        // handled there instead.
        if (GenjutsuReleaseRules.isGenjutsuSessionId(sessionId)) {
            return GenjutsuSessions.handleEscapeInput(victim, sessionId, promptRevision, normalized);
        }
        Session session = getSessionForTarget(victim);
        if (session == null) {
            return InputResult.REJECTED_NO_SESSION;
        }
        // A client holding an old session id, or a player who is not this session's target, is
        // rejected without changing any state.
        if (session.id != sessionId || session.target != victim || !session.targetId.equals(victim.func_110124_au())) {
            return InputResult.REJECTED_NOT_VICTIM;
        }
        long now = session.world.func_82737_E();
        // Uses a strict comparison, so a press arriving exactly on expireTick is still processed.
        if (now > session.expireTick) return InputResult.REJECTED_EXPIRED;
        InputResult result = session.escape.accept(promptRevision, normalized, now, session.random);
        // Reaching the required count ends the hold as ESCAPED, and finishSession sends the close
        // packets.
        if (result == InputResult.COMPLETED) {
            finishSession(session, FinishReason.ESCAPED);
        } else if (result.isAccepted() && now < session.expireTick) {
            session.syncEscape();
        }
        return result;
    }

    /**
     * Ends every session this player cast. A null or client-side caster throws rather than being
     * ignored.
     */
    public static void cancelForCaster(ServerPlayerEntity caster) {
        if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException("Shackling Stakes caster cancel requires a server player with a world.");
        }
        if (SESSIONS.isEmpty()) return;
        UUID casterId = caster.func_110124_au();
        // The values are copied because finishSession removes entries from SESSIONS during the
        // loop.
        List<Session> active = new ArrayList<>(SESSIONS.values());
        for (Session session : active) {
            if (session.casterId.equals(casterId)) finishSession(session, FinishReason.CLEARED);
        }
    }

    /**
     * Ends the sessions of every caster in the set and returns how many finishSession actually
     * ended. A null set, or a set containing null, throws.
     */
    public static int cancelForCasters(Set<UUID> casterIds) {
        if (casterIds == null || casterIds.contains(null)) {
            throw new IllegalArgumentException("Shackling Stakes group cancel requires non-null caster UUIDs.");
        }
        if (casterIds.isEmpty() || SESSIONS.isEmpty()) return 0;
        Set<UUID> exactCasterIds = new HashSet<>(casterIds);
        int canceled = 0;
        List<Session> active = new ArrayList<>(SESSIONS.values());
        for (Session session : active) {
            if (exactCasterIds.contains(session.casterId) && finishSession(session, FinishReason.CLEARED)) canceled++;
        }
        return canceled;
    }

    /**
     * True only while the entity is the target of an unfinished, indexed session. Being a caster
     * doesn't count.
     */
    public static boolean isActive(Entity entity) {
        return getSessionForTarget(entity) != null;
    }

    /**
     * Returns true only when a live session existed and this call ended it.
     */
    public static boolean cancelForUnstoppableTarget(LivingEntity target) {
        Session session = getSessionForTarget(target);
        return session != null && finishSession(session, FinishReason.CLEARED);
    }

    /**
     * True only when the target's live session is private and its attempt id equals the supplied
     * id. A null id never matches.
     */
    public static boolean isPrivateMissionSession(Entity target, UUID attemptId) {
        Session session = getSessionForTarget(target);
        return session != null && session.privateMission && attemptId != null
                && attemptId.equals(session.privateAttemptId);
    }

    public static SessionSnapshot getSnapshot(Entity target) {
        Session session = getSessionForTarget(target);
        return session == null ? null : session.snapshot();
    }

    /**
     * Returns an unmodifiable list of snapshots of the sessions that are not finished, or a shared
     * empty list when none exist.
     */
    public static java.util.List<SessionSnapshot> getActiveSnapshots() {
        if (SESSIONS.isEmpty()) return Collections.emptyList();
        java.util.List<SessionSnapshot> snapshots = new ArrayList<>(SESSIONS.size());
        for (Session session : SESSIONS.values()) {
            if (!session.finished) snapshots.add(session.snapshot());
        }
        return Collections.unmodifiableList(snapshots);
    }

    /**
     * Re-runs the absorption protection check for a held target and clears the session if the
     * protection now claims it.
     */
    public static void clearProtectedJutsuSession(LivingEntity target) {
        Session session = getSessionForTarget(target);
        if (session != null
                && PretaChakraAbsorptionSystem.tryProtectTarget(target, session.caster, "itachi_shackling_stakes")) {
            finishSession(session, FinishReason.CLEARED);
        }
    }

    /**
     * A null reason is recorded as CLEARED. Returns false when the target has no live session.
     */
    public static boolean finish(Entity target, FinishReason reason) {
        Session session = getSessionForTarget(target);
        return session != null && finishSession(session, reason == null ? FinishReason.CLEARED : reason);
    }

    /**
     * Besides ending any session, this removes owned markers and persistent keys even when no
     * session exists.
     */
    public static void clear(LivingEntity target) {
        if (target == null) return;
        finish(target, FinishReason.CLEARED);
        clearOwnedMarker(target);
        clearLegacyOwnedStatuses(target);
        clearLegacyDamageState(target);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase. The copy is needed because tick can finish sessions and so
        // remove them from SESSIONS.
        if (event.phase != TickEvent.Phase.END || SESSIONS.isEmpty()) return;
        List<Session> active = new ArrayList<>(SESSIONS.values());
        for (Session session : active) session.tick();
    }

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity living = event.getEntityLiving();
        if (living == null || living.field_70170_p == null || living.field_70170_p.field_72995_K) return;
        Session session = getSessionForTarget(living);
        if (session != null) {
            enforceStun(living, session.anchor);
            return;
        }
        if (StatusController.isActiveFromSource(living, "shackling_stakes", SOURCE_ID)) {
            clearOwnedMarker(living);
        }
        clearLegacyOwnedStatuses(living);
        clearLegacyDamageState(living);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event == null || event.getSource() == null) return;
        if (shouldBlockIncomingDamage(event.getEntityLiving(), event.getSource())) {
            event.setCanceled(true);
            return;
        }
        Entity trueSource = event.getSource().func_76346_g();
        Entity immediateSource = event.getSource().func_76364_f();
        if (isActive(trueSource) || isActive(immediateSource)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event != null && shouldBlockIncomingDamage(event.getEntityLiving(), event.getSource())) {
            event.setCanceled(true);
        }
    }

    /**
     * Held players can't melee, interact on the server side, break blocks or start using items.
     * Each handler cancels the event at the highest priority.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        if (event != null && isActive(event.getPlayer())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerInteract(PlayerInteractEvent event) {
        if (event != null && event.getPlayer() != null && !event.getPlayer().field_70170_p.field_72995_K
                && isActive(event.getPlayer())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event != null && isActive(event.getPlayer())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseItem(LivingEntityUseItemEvent.Start event) {
        if (event != null && isActive(event.getEntityLiving())) event.setCanceled(true);
    }

    /**
     * The dead entity's sessions end whether it was the caster or the target.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        finishAllFor(event.getEntityLiving(), FinishReason.DEATH);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        finishAllFor(event.getPlayer(), FinishReason.LOGOUT);
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        finishAllFor(event.getPlayer(), FinishReason.DIMENSION_CHANGE);
    }

    /**
     * The old and the new player entity are both checked, so a session tied to either one ends as
     * RESPAWN.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        finishAllFor(event.getOriginal(), FinishReason.RESPAWN);
        finishAllFor(event.getPlayer(), FinishReason.RESPAWN);
    }

    /**
     * When a player begins tracking a held entity, sends that player the hold visual with the time
     * left. Viewers in another world are skipped, and so are sessions with no time remaining.
     * Private sessions are shown only to their caster and target.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) return;
        Session session = getSessionForTarget(event.getTarget());
        ServerPlayerEntity viewer = (ServerPlayerEntity) event.getPlayer();
        if (session == null || viewer.field_70170_p != session.world
                || (session.privateMission && viewer != session.target && viewer != session.caster)) return;
        int remainingTicks = session.remainingTicks(session.world.func_82737_E());
        if (remainingTicks <= 0) return;
        ShacklingStakesNetwork.sendVisualToPlayer(viewer, session.caster, session.target, session.id,
                session.durationTicks, remainingTicks, session.anchor,
                session.facingYaw, session.seed);
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (!(event.getWorld() instanceof ServerWorld) || SESSIONS.isEmpty()) return;
        ServerWorld world = (ServerWorld) event.getWorld();
        List<Session> active = new ArrayList<>(SESSIONS.values());
        for (Session session : active) {
            if (session.world == world) finishSession(session, FinishReason.WORLD_UNLOAD);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        List<Session> active = new ArrayList<>(SESSIONS.values());
        for (Session session : active) finishSession(session, FinishReason.SERVER_STOP);
        SESSIONS.clear();
        TARGET_TO_SESSION.clear();
        nextSessionId = 1;
    }

    /**
     * Scales 10 presses by the contest multiplier, rounds, then clamps to 6..14. For example, 0.5
     * gives 5, which rises to 6, and 1.04 gives round(10.4) = 10. A non-finite or non-positive
     * multiplier throws.
     */
    static int calculateRequiredPresses(double contestMultiplier) {
        if (!Double.isFinite(contestMultiplier) || contestMultiplier <= 0.0D) {
            throw new IllegalArgumentException("Shackling Stakes contest multiplier must be positive and finite.");
        }
        return Math.max(MIN_REQUIRED_PRESSES, Math.min(MAX_REQUIRED_PRESSES,
                (int) Math.round(BASE_REQUIRED_PRESSES * contestMultiplier)));
    }

    /**
     * Damage counts as the stakes' own only if its type string matches the stakes requirement type
     * and its true source is this exact caster, so stakes damage from a different caster is still
     * blocked.
     */
    static boolean isOwnedShacklingStakesDamage(DamageSource source, Entity caster) {
        return source != null && caster != null
                && ElementalJutsuDamage.requirementDamageType("itachi_shackling_stakes").equals(source.func_76355_l())
                && source.func_76346_g() == caster;
    }

    private static boolean shouldBlockIncomingDamage(LivingEntity target, DamageSource source) {
        Session session = getSessionForTarget(target);
        return session != null && !isOwnedShacklingStakesDamage(source, session.caster);
    }

    /**
     * Example: 10 presses × 8 = 80 ticks. Counts outside 6..14 throw.
     */
    static int calculateNpcEscapeTicks(int requiredPresses) {
        if (requiredPresses < MIN_REQUIRED_PRESSES || requiredPresses > MAX_REQUIRED_PRESSES) {
            throw new IllegalArgumentException("Shackling Stakes required presses must be in range 6..14.");
        }
        return requiredPresses * NPC_TICKS_PER_PRESS;
    }

    /**
     * True on elapsed ticks 10, 20, … 120. It is false at 0, at 5 and after 120.
     */
    static boolean isScheduledDamageTick(int elapsedTicks) {
        return elapsedTicks >= DAMAGE_INTERVAL_TICKS
                && elapsedTicks <= DURATION_TICKS
                && elapsedTicks % DAMAGE_INTERVAL_TICKS == 0;
    }

    /**
     * Rejects null or identical entities, different worlds or a non-server world, removed, dead or
     * spectating entities, same-team pairs and a silenced caster. A player caster also needs an
     * active Sharingan. Between two players, the cast goes ahead if the chunin exam policy returns
     * 1, if they are not in the same party, or if they are arena opponents. Village PvP protection
     * is then checked for every pair and may notify the players.
     */
    private static boolean isEligiblePair(LivingEntity caster, LivingEntity target) {
        if (caster == null || target == null || caster == target
                || caster.field_70170_p == null || !(caster.field_70170_p instanceof ServerWorld)
                || caster.field_70170_p != target.field_70170_p
                || caster.field_70128_L || target.field_70128_L
                || !caster.func_70089_S() || !target.func_70089_S()
                || caster.func_175149_v() || target.func_175149_v()
                || caster.func_184191_r(target) || CombatControlStatusSystem.isJutsuSilenced(caster)) {
            return false;
        }
        if (caster instanceof ServerPlayerEntity
                && !UchihaJutsuCastHelper.isSharinganActive(caster)) {
            return false;
        }
        return (!(caster instanceof ServerPlayerEntity) || !(target instanceof ServerPlayerEntity)
                || LoreChuninExamCombatPolicy.decision(caster, target) == 1
                || !ShinobiPartyManager.areInSameParty((ServerPlayerEntity) caster, (ServerPlayerEntity) target)
                || ShinobiPvpArenaSystem.areOpponents((ServerPlayerEntity) caster, (ServerPlayerEntity) target))
                && !ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(caster, target);
    }

    /**
     * Only an NPC of this custom type casting on a player can be private. Night and hunt actors
     * must be aimed at their own private viewer, and otherwise an attribution with no attempt id
     * is returned so tryStart refuses. Any other NPC gives NONE and a public hold.
     */
    private static PrivateMissionAttribution resolvePrivateMission(LivingEntity caster, LivingEntity target) {
        if (!(caster instanceof ShinobiNpcEntity.CustomEntity) || !(target instanceof ServerPlayerEntity)) {
            return PrivateMissionAttribution.NONE;
        }
        ShinobiNpcEntity.CustomEntity itachi = (ShinobiNpcEntity.CustomEntity) caster;
        ServerPlayerEntity owner = (ServerPlayerEntity) target;
        if (ClanMissionSystem.isItachiNightActor(itachi)) {
            ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiNightActorPrivateViewer(itachi);
            if (privateViewer != owner) return PrivateMissionAttribution.INVALID_NIGHT_REQUIRED;
            return new PrivateMissionAttribution(true, true,
                    ClanMissionSystem.getItachiNightActorAttemptId(itachi));
        }
        if (ClanMissionSystem.isHuntCombatItachi(itachi) || ClanMissionSystem.isFatedBrothersActor(itachi)) {
            ServerPlayerEntity privateViewer = ClanMissionSystem.getHuntPrivateViewer(itachi);
            if (privateViewer != owner) return PrivateMissionAttribution.INVALID_REQUIRED;
            return new PrivateMissionAttribution(true, false,
                    ClanMissionSystem.getHuntJutsuAttemptId(itachi, owner));
        }
        return PrivateMissionAttribution.NONE;
    }

    /**
     * A session that is finished but still indexed is treated as absent.
     */
    private static Session getSessionForTarget(Entity entity) {
        if (entity == null) return null;
        Integer id = TARGET_TO_SESSION.get(entity.func_110124_au());
        Session session = id == null ? null : SESSIONS.get(id);
        return session == null || session.finished ? null : session;
    }

    /**
     * When the counter passes Integer.MAX_VALUE it wraps negative and is reset to 1. The loop
     * skips non-positive ids and ids still in use. For example, with the counter at MAX the
     * candidate is MAX, and the counter then restarts at 1.
     */
    private static int allocateSessionId() {
        int candidate = nextSessionId++;
        if (nextSessionId <= 0) nextSessionId = 1;
        while (candidate <= 0 || SESSIONS.containsKey(candidate)) {
            candidate = nextSessionId++;
            if (nextSessionId <= 0) nextSessionId = 1;
        }
        return candidate;
    }

    /**
     * The finished flag makes this run only once per session, returning true just that first time.
     * Map entries are removed only if they still point at this session, so a newer session indexed
     * under the same id or target is left alone. Cleanup then removes the owned statuses and
     * persistent keys and sends the close packets.
     */
    private static boolean finishSession(Session session, FinishReason reason) {
        if (session == null || session.finished) return false;
        session.finished = true;
        if (SESSIONS.get(session.id) == session) SESSIONS.remove(session.id);
        Integer targetIndex = TARGET_TO_SESSION.get(session.targetId);
        if (targetIndex != null && targetIndex == session.id) TARGET_TO_SESSION.remove(session.targetId);
        clearOwnedMarker(session.target);
        clearLegacyOwnedStatuses(session.target);
        clearLegacyDamageState(session.target);
        session.closeNetwork();
        return true;
    }

    /**
     * Ends every session in which the entity is either the caster or the target, matched by UUID.
     */
    private static void finishAllFor(Entity entity, FinishReason reason) {
        if (entity == null || SESSIONS.isEmpty()) return;
        UUID id = entity.func_110124_au();
        List<Session> active = new ArrayList<>(SESSIONS.values());
        for (Session session : active) {
            if (session.casterId.equals(id) || session.targetId.equals(id)) finishSession(session, reason);
        }
    }

    /**
     * Mobs lose their path and attack target. Every target then has its active item use stopped,
     * sprinting turned off, velocity zeroed and marked for sync, and fall distance reset. A rider
     * held by MountedSummonControl is not teleported. Otherwise, drift beyond 0.06 blocks snaps
     * the target back to the anchor.
     */
    private static void enforceStun(LivingEntity target, Vector3d anchor) {
        if (target == null || anchor == null) return;
        if (target instanceof MobEntity) {
            MobEntity mob = (MobEntity) target;
            mob.func_70661_as().func_75499_g();
            mob.func_70624_b(null);
        }
        target.func_184597_cx();
        target.func_70031_b(false);
        target.func_213317_d(Vector3d.field_186680_a);
        target.field_70133_I = true;
        target.field_70143_R = 0.0F;
        if (MountedSummonControl.holdRider(target)) return;
        if (target.func_213303_ch().func_72436_e(anchor) > SNAP_DISTANCE_SQ) {
            target.func_70634_a(anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c);
            target.func_213317_d(Vector3d.field_186680_a);
            target.field_70133_I = true;
        }
    }

    /**
     * Hurt resistance is set to zero so 10-tick pulses aren't absorbed by damage-immunity frames,
     * and the finally block restores it even if damage handling throws. The pulse count grows
     * whether or not the hit landed.
     */
    private static void applyDamagePulse(Session session) {
        LivingEntity target = session.target;
        if (target == null || !target.func_70089_S()) return;
        int previousHurtResistantTime = target.field_70172_ad;
        try {
            target.field_70172_ad = 0;
            target.func_70097_a(
                    ElementalJutsuDamage.forRequirement("itachi_shackling_stakes", session.caster),
                    DAMAGE_PER_PULSE);
        } finally {
            target.field_70172_ad = previousHurtResistantTime;
        }
        session.damagePulses++;
        playSessionSound(session, false);
    }

    /**
     * Plays at 55% of the target's height. The opening sound is louder with a fixed pitch, and
     * pulses vary between 0.78 and 0.90. For a private player target, the packet goes only to that
     * player, and otherwise the sound plays through the world.
     */
    private static void playSessionSound(Session session, boolean opening) {
        if (session == null || session.target == null || session.world == null) return;
        float volume = opening ? 0.70F : 0.38F;
        float pitch = opening ? 0.68F : 0.78F + session.world.field_73012_v.nextFloat() * 0.12F;
        double x = session.target.func_226277_ct_();
        double y = session.target.func_226278_cu_() + session.target.func_213302_cg() * 0.55F;
        double z = session.target.func_226281_cx_();
        if (session.privateMission && session.target instanceof ServerPlayerEntity) {
            ((ServerPlayerEntity) session.target).field_71135_a.func_147359_a(
                    new SPlaySoundEffectPacket(
                            SoundEvents.field_232694_bB_, SoundCategory.HOSTILE, x, y, z, volume, pitch));
        } else {
            session.world.func_184148_a(null, x, y, z, SoundEvents.field_232694_bB_,
                    SoundCategory.PLAYERS, volume, pitch);
        }
    }

    /**
     * A public hold plays the shared Sharingan cast sound. A private hold sends the registered
     * sound only to the target player, from the caster's mid-height, and nothing plays if the
     * sound is not registered.
     */
    private static void playSharinganSound(Session session) {
        if (session == null || session.caster == null) return;
        if (!session.privateMission) {
            JutsuSoundHelper.playSharinganCast(session.caster);
            return;
        }
        if (!(session.target instanceof ServerPlayerEntity)) return;
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(
                new ResourceLocation("iceeramen", "sfx_sharingan"));
        if (sound != null) {
            ((ServerPlayerEntity) session.target).field_71135_a.func_147359_a(
                    new SPlaySoundEffectPacket(sound, SoundCategory.HOSTILE,
                            session.caster.func_226277_ct_(),
                            session.caster.func_226278_cu_() + session.caster.func_213302_cg() * 0.5F,
                            session.caster.func_226281_cx_(), 1.15F, 1.0F));
        }
    }

    /**
     * Clears the marker only while this source owns it, so the same status applied by another
     * source survives.
     */
    private static void clearOwnedMarker(LivingEntity target) {
        if (target != null && StatusController.isActiveFromSource(
                target, "shackling_stakes", SOURCE_ID)) {
            StatusController.clear(target, "shackling_stakes");
        }
    }

    /** Removes movement-slow and vision-blind statuses that this source still owns. */
    private static void clearLegacyOwnedStatuses(LivingEntity target) {
        if (target == null) return;
        if (StatusController.isActiveFromSource(
                target, "movement_slow", SOURCE_ID)) {
            StatusController.clear(target, "movement_slow");
        }
        if (StatusController.isActiveFromSource(
                target, "vision_blind", SOURCE_ID)) {
            StatusController.clear(target, "vision_blind");
        }
    }

    /**
     * Removes both keys from the entity's persistent data. Removing a key that is absent has no
     * effect.
     */
    private static void clearLegacyDamageState(LivingEntity target) {
        if (target == null) return;
        CompoundNBT data = target.getPersistentData();
        data.func_82580_o(LEGACY_DAMAGE_INDEX_KEY);
        data.func_82580_o(LEGACY_NEXT_DAMAGE_TICK_KEY);
    }

    /**
     * Lowercase keys are accepted through upper-casing, so 'w' becomes 'W'. Anything else throws.
     */
    private static char requireValidInput(char input) {
        char normalized = Character.toUpperCase(input);
        for (char valid : VALID_INPUTS) if (normalized == valid) return normalized;
        throw new IllegalArgumentException("Shackling Stakes input must be W, A, S, or D: " + input);
    }

    /**
     * The offset is 1..3, so the new prompt always differs from the previous one. Example:
     * previous 'S' is index 2, and offset 3 gives (2+3)%4 = 1, which is 'A'. A previous key not in
     * the array is treated as index 0.
     */
    private static char nextPrompt(Random random, char previous) {
        int offset = random.nextInt(VALID_INPUTS.length - 1) + 1;
        int previousIndex = 0;
        for (int index = 0; index < VALID_INPUTS.length; index++) {
            if (VALID_INPUTS[index] == previous) {
                previousIndex = index;
                break;
            }
        }
        return VALID_INPUTS[(previousIndex + offset) % VALID_INPUTS.length];
    }

    /**
     * Passed to finishSession for every way a session can end.
     */
    public enum FinishReason {
        ESCAPED, TIMEOUT, CASTER_INVALID, TARGET_INVALID, MISSION_INVALID, DEATH, LOGOUT,
        DIMENSION_CHANGE, RESPAWN, WORLD_UNLOAD, SERVER_STOP, CLEARED
    }

    public enum InputResult {
        ACCEPTED_CORRECT, ACCEPTED_WRONG, COMPLETED, REJECTED_NO_SESSION, REJECTED_NOT_VICTIM,
        REJECTED_STALE_REVISION, REJECTED_RATE_LIMITED, REJECTED_EXPIRED;

        /**
         * Accepted presses change the escape state. The REJECTED_* results leave it untouched.
         */
        public boolean isAccepted() {
            return this == ACCEPTED_CORRECT || this == ACCEPTED_WRONG || this == COMPLETED;
        }
    }

    /**
     * An immutable copy taken at capture time. remainingTicks is fixed at that moment. NPC
     * sessions have no escape state, so they report revision 0, prompt '\0' and progress 0.
     */
    public static final class SessionSnapshot {
        private final int sessionId;
        private final UUID casterId;
        private final UUID targetId;
        private final int casterEntityId;
        private final int targetEntityId;
        private final Vector3d anchor;
        private final float facingYaw;
        private final long seed;
        private final long startTick;
        private final long expireTick;
        private final int durationTicks;
        private final int remainingTicks;
        private final int promptRevision;
        private final char prompt;
        private final int progress;
        private final int requiredPresses;
        private final int damagePulses;
        private final boolean privateMission;

        private SessionSnapshot(Session session) {
            long now = session.world.func_82737_E();
            this.sessionId = session.id;
            this.casterId = session.casterId;
            this.targetId = session.targetId;
            this.casterEntityId = session.caster.func_145782_y();
            this.targetEntityId = session.target.func_145782_y();
            this.anchor = session.anchor;
            this.facingYaw = session.facingYaw;
            this.seed = session.seed;
            this.startTick = session.startTick;
            this.expireTick = session.expireTick;
            this.durationTicks = session.durationTicks;
            this.remainingTicks = session.remainingTicks(now);
            this.promptRevision = session.escape == null ? 0 : session.escape.revision;
            this.prompt = session.escape == null ? '\0' : session.escape.prompt;
            this.progress = session.escape == null ? 0 : session.escape.progress;
            this.requiredPresses = session.requiredPresses;
            this.damagePulses = session.damagePulses;
            this.privateMission = session.privateMission;
        }

        public int getSessionId() { return sessionId; }
        public UUID getCasterId() { return casterId; }
        public UUID getTargetId() { return targetId; }
        public int getCasterEntityId() { return casterEntityId; }
        public int getTargetEntityId() { return targetEntityId; }
        public Vector3d getAnchor() { return anchor; }
        public float getFacingYaw() { return facingYaw; }
        public long getSeed() { return seed; }
        public long getStartTick() { return startTick; }
        public long getExpireTick() { return expireTick; }
        public int getDurationTicks() { return durationTicks; }
        public int getRemainingTicks() { return remainingTicks; }
        public int getPromptRevision() { return promptRevision; }
        public char getPrompt() { return prompt; }
        public int getProgress() { return progress; }
        public int getRequiredPresses() { return requiredPresses; }
        public int getDamagePulses() { return damagePulses; }
        public boolean isPrivateMission() { return privateMission; }
    }

    /**
     * Escape progress for a player target. The client must echo the current revision, which starts
     * at 1 and increases with each accepted press, so presses made against an old prompt are
     * rejected.
     */
    static final class EscapeState {
        private final int required;
        private int revision = 1;
        private int progress;
        private char prompt;
        private long lastAcceptedTick = Long.MIN_VALUE;

        EscapeState(int required, Random random) {
            this(required, random, MIN_REQUIRED_PRESSES);
        }

        /**
         * The caller can lower the minimum, but the count must still be at least that minimum, at
         * most 14, and the minimum must be at least 1. A null random also throws.
         */
        EscapeState(int required, Random random, int minimumRequired) {
            if (minimumRequired < 1 || required < minimumRequired || required > MAX_REQUIRED_PRESSES
                    || random == null) {
                throw new IllegalArgumentException("Shackling Stakes escape state requires "
                        + minimumRequired + ".." + MAX_REQUIRED_PRESSES + " presses and a random source.");
            }
            this.required = required;
            // The first prompt is drawn uniformly from the four keys. Later ones come from
            // nextPrompt and never repeat.
            this.prompt = VALID_INPUTS[random.nextInt(VALID_INPUTS.length)];
        }

        /**
         * The revision is checked before the tick check, and only one press is accepted per game
         * tick. A correct press raises progress by one, capped at required, and a wrong one lowers
         * it, never below 0. Example: at 3 of 10, a wrong press gives 2 and a correct one gives 4.
         * Every accepted press advances the revision and changes the prompt, even a wrong press.
         */
        InputResult accept(int suppliedRevision, char input, long gameTick, Random random) {
            char normalized = requireValidInput(input);
            if (suppliedRevision != revision) return InputResult.REJECTED_STALE_REVISION;
            if (gameTick == lastAcceptedTick) return InputResult.REJECTED_RATE_LIMITED;
            boolean correct = normalized == prompt;
            progress = correct ? Math.min(required, progress + 1) : Math.max(0, progress - 1);
            lastAcceptedTick = gameTick;
            revision++;
            prompt = nextPrompt(random, prompt);
            if (progress >= required) return InputResult.COMPLETED;
            return correct ? InputResult.ACCEPTED_CORRECT : InputResult.ACCEPTED_WRONG;
        }

        int getRevision() { return revision; }
        int getProgress() { return progress; }
        char getPrompt() { return prompt; }
    }

    /**
     * required marks a private-mission cast, itachiNight selects which mission check applies each
     * tick, and attemptId ties the session to one attempt. The two INVALID constants are required
     * but carry no id.
     */
    private static final class PrivateMissionAttribution {
        private static final PrivateMissionAttribution NONE =
                new PrivateMissionAttribution(false, false, null);
        private static final PrivateMissionAttribution INVALID_REQUIRED =
                new PrivateMissionAttribution(true, false, null);
        private static final PrivateMissionAttribution INVALID_NIGHT_REQUIRED =
                new PrivateMissionAttribution(true, true, null);
        private final boolean required;
        private final boolean itachiNight;
        private final UUID attemptId;

        private PrivateMissionAttribution(boolean required, boolean itachiNight, UUID attemptId) {
            this.required = required;
            this.itachiNight = itachiNight;
            this.attemptId = attemptId;
        }
    }

    /**
     * The live state of one hold. caster and target are the entities held at cast time, and the
     * stored UUIDs let invalidReason detect a swapped entity.
     */
    private static final class Session {
        private final int id;
        private final ServerWorld world;
        private final LivingEntity caster;
        private final LivingEntity target;
        private final UUID casterId;
        private final UUID targetId;
        private final Vector3d anchor;
        private final float facingYaw;
        private final long startTick;
        private final long expireTick;
        private final long seed;
        private final int requiredPresses;
        private final int durationTicks;
        private final boolean privateMission;
        private final boolean privateItachiNight;
        private final UUID privateAttemptId;
        private final Random random;
        private final EscapeState escape;
        /**
         * Starts at startTick + 10 and moves forward 10 ticks per pulse.
         */
        private long nextDamageTick;
        private long lastVisualSyncTick;
        private int damagePulses;
        private boolean finished;

        private Session(int id, ServerWorld world, LivingEntity caster, LivingEntity target,
                Vector3d anchor, float facingYaw, long startTick, long seed, long promptSeed,
                int requiredPresses, boolean privateMission, boolean privateItachiNight,
                UUID privateAttemptId) {
            this.id = id;
            this.world = world;
            this.caster = caster;
            this.target = target;
            this.casterId = caster.func_110124_au();
            this.targetId = target.func_110124_au();
            this.anchor = anchor;
            this.facingYaw = facingYaw;
            this.startTick = startTick;
            this.seed = seed;
            this.requiredPresses = requiredPresses;
            this.privateMission = privateMission;
            this.privateItachiNight = privateItachiNight;
            this.privateAttemptId = privateAttemptId;
            // Player targets are held for 120 ticks and escape by input. NPC targets are held for
            // presses × 8 ticks, for example 12 × 8 = 96.
            this.durationTicks = target instanceof ServerPlayerEntity
                    ? DURATION_TICKS : calculateNpcEscapeTicks(requiredPresses);
            this.expireTick = startTick + durationTicks;
            this.nextDamageTick = startTick + DAMAGE_INTERVAL_TICKS;
            this.lastVisualSyncTick = startTick;
            this.random = new Random(promptSeed);
            // Only player targets get an escape state. NPC targets end as ESCAPED when their timer
            // runs out.
            this.escape = target instanceof ServerPlayerEntity ? new EscapeState(requiredPresses, random) : null;
        }

        /**
         * Each tick runs the validity checks, the freeze, the NPC timer, at most one damage pulse,
         * the timeout and then the heartbeat. Example: an NPC with 80 ticks takes pulses at 10 …
         * 70, which is 7 pulses, because at tick 80 it is finished before the pulse. A player
         * takes the pulse at 120 and is then timed out.
         */
        private void tick() {
            if (finished) return;
            FinishReason invalidReason = invalidReason();
            if (invalidReason != null) {
                finishSession(this, invalidReason);
                return;
            }
            long now = world.func_82737_E();
            enforceStun(target, anchor);
            if (!(target instanceof ServerPlayerEntity) && now >= expireTick) {
                finishSession(this, FinishReason.ESCAPED);
                return;
            }
            // The second condition stops pulses after elapsed tick 120. Pulses missed over several
            // ticks are caught up one per tick.
            if (now >= nextDamageTick && nextDamageTick <= startTick + DURATION_TICKS) {
                applyDamagePulse(this);
                nextDamageTick += DAMAGE_INTERVAL_TICKS;
                // If the pulse ended the session, for example through the death handler, nothing
                // more runs for it.
                if (finished) return;
            }
            if (now >= expireTick) {
                finishSession(this, FinishReason.TIMEOUT);
                return;
            }
            if (now - lastVisualSyncTick >= VISUAL_HEARTBEAT_TICKS) sync(false);
        }

        /**
         * Checked in order: absorption protection, caster validity, target validity including
         * control-burst immunity, mission reach, village PvP protection, and finally the
         * private-mission attempt. The first failure gives the reason.
         */
        private FinishReason invalidReason() {
            if (PretaChakraAbsorptionSystem.tryProtectTarget(
                    target, caster, "itachi_shackling_stakes")) return FinishReason.TARGET_INVALID;
            if (caster == null || caster.field_70128_L || !caster.func_70089_S()
                    || caster.field_70170_p != world || !casterId.equals(caster.func_110124_au())) {
                return FinishReason.CASTER_INVALID;
            }
            if (target == null || target.field_70128_L || !target.func_70089_S()
                    || target.field_70170_p != world || target.func_175149_v()
                    || !targetId.equals(target.func_110124_au())
                    || CombatControlBurstSystem.blocksIncomingControl(target)) {
                return FinishReason.TARGET_INVALID;
            }
            if (!ClanMissionSystem.canAffect(caster, target)) {
                return privateMission ? FinishReason.MISSION_INVALID : FinishReason.TARGET_INVALID;
            }
            // Village protection between the responsible players applies unless the caster counts
            // as a PvE combat NPC source.
            if (!ShinobiPartyRelations.isPveCombatNpcSource(caster, world)
                    && VillagePvpProtectionService.shouldBlock(
                    ShinobiPartyRelations.resolveResponsiblePlayer(caster, world),
                    ShinobiPartyRelations.resolveResponsiblePlayer(target, world))) {
                return FinishReason.TARGET_INVALID;
            }
            // A private hold must still have an NPC caster, a player target and an attempt id, and
            // the matching mission must confirm the cast every tick.
            if (privateMission) {
                if (!(caster instanceof ShinobiNpcEntity.CustomEntity)
                        || !(target instanceof ServerPlayerEntity)
                        || privateAttemptId == null) return FinishReason.MISSION_INVALID;
                boolean validPrivateCast = privateItachiNight
                        ? ClanMissionSystem.isValidItachiNightJutsuCast(
                        (ShinobiNpcEntity.CustomEntity) caster, (ServerPlayerEntity) target, privateAttemptId)
                        : ClanMissionSystem.isValidHuntItachiJutsuCast(
                        (ShinobiNpcEntity.CustomEntity) caster, (ServerPlayerEntity) target, privateAttemptId);
                if (!validPrivateCast) return FinishReason.MISSION_INVALID;
            }
            return null;
        }

        /**
         * Clamps to 0 after expiry and caps at Integer.MAX_VALUE so the cast to int can't
         * overflow.
         */
        private int remainingTicks(long now) {
            long remaining = Math.max(0L, expireTick - now);
            return remaining > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) remaining;
        }

        private SessionSnapshot snapshot() { return new SessionSnapshot(this); }

        /**
         * Sends the visual state, stamps the heartbeat time, then sends the escape prompt.
         */
        private void sync(boolean initial) {
            int remaining = remainingTicks(world.func_82737_E());
            ShacklingStakesNetwork.sendVisualStartOrSync(caster, target, id, durationTicks,
                    remaining, anchor, facingYaw, seed, privateMission);
            lastVisualSyncTick = world.func_82737_E();
            syncEscape();
        }

        /**
         * Sends nothing for NPC targets or finished sessions.
         */
        private void syncEscape() {
            if (!(target instanceof ServerPlayerEntity) || escape == null || finished) return;
            ShacklingStakesNetwork.sendEscapeSync((ServerPlayerEntity) target, id,
                    escape.revision, escape.prompt, escape.progress, requiredPresses,
                    remainingTicks(world.func_82737_E()));
        }

        /**
         * Closes the visual for its viewers and, for a player target, also closes the escape
         * prompt.
         */
        private void closeNetwork() {
            ShacklingStakesNetwork.sendVisualClose(caster, target, id, privateMission);
            if (target instanceof ServerPlayerEntity) {
                ShacklingStakesNetwork.sendEscapeClose((ServerPlayerEntity) target, id);
            }
        }
    }
}
