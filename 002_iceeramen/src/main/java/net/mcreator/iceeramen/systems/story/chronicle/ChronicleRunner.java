/*
 * Runs the story ("chronicle") missions for each player on the server. On every fifth tick,
 * onServerTick reads each online player's saved mission state. tickPlayer keeps one in-memory
 * Session per player for the current mission, step and attempt, and tickStep hands off to a
 * handler for the step type. A handler returns a StepResult when its step is finished, and advance
 * then applies flags, picks the next step and ticks it at once. Fight, dialogue, interaction,
 * death and cast callbacks only set Session fields, which the next step tick reads. endSession
 * removes the actors, dialogue, hook scratch and fight that are tagged with the session's token.
 */
package net.mcreator.iceeramen.systems.story.chronicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.StoryActorPlacement;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightScript;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightScriptRegistry;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightSpec;
import net.mcreator.iceeramen.systems.missions.fight.NpcMovementPace;
import net.mcreator.iceeramen.systems.missions.fight.NpcStoryActorFactory;
import net.mcreator.iceeramen.systems.progression.JutsuCastHistory;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.story.chronicle.hooks.NaturalEnergyHook;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionInstance;
import net.minecraft.entity.Entity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

/**
 * Registration on the Forge event bus lets the static onServerTick and onServerStopping handlers
 * receive events; the class has only static members and its constructor is private.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ChronicleRunner {
    private ChronicleRunner() {}

    /**
     * Transient state for exactly one (mission, step, attempt) of one player. A change to any of
     * the three ends the old Session and starts a new one, so every field below resets with each
     * step. Progress that must outlast a Session (wait time, cast count, escort resume point,
     * chase leg, caught) lives in the step's NBT data instead.
     */
    static final class Session {
        final UUID owner;
        // Tags this session's actors, dialogues and hook scratch.
        final String token = UUID.randomUUID().toString();
        final String mission;
        final String step;
        /**
         * The saved attempt number from the active mission data. A marker Session for an
         * unavailable mission uses -1 here and an empty step.
         */
        final int attempt;

        // Combat / contact steps.
        boolean begun;
        long begunAt;
        /**
         * UUIDs of every entity the session spawned: contacts, enemies, the escort client,
         * ambushers and the chase quarry. removeActors kills each of them on teardown, and
         * onActorDeath uses membership here to pick the owning session.
         */
        final List<UUID> actors = new ArrayList<>();
        /**
         * Set from the size of the spawned group in ELIMINATE and compared with enemiesKilled. The
         * step is DONE once kills reach this count.
         */
        int enemiesSpawned;
        int enemiesKilled;
        /**
         * Set just before a fight spawns, so that onFightOutcome accepts results only while a
         * fight of this session is running. endSession also stops the fight runtime only when this
         * is set.
         */
        boolean fightPending;
        @Nullable
        NpcFightSpec.Outcome fightOutcome;
        /**
         * Game time before which tickStep does nothing for this step. -1 means no delay is
         * pending, since any real time is larger.
         */
        long retryAt = -1L;
        @Nullable
        String notice;

        // Dialogue steps.
        boolean dialogueOpen;
        /**
         * Starts at 0, so the first dialogue offer can happen at once. It is pushed
         * DIALOGUE_REOFFER_TICKS ahead after a dismissal, an expiry or a failed open.
         */
        long dialogueOfferAt;
        boolean dialogueFinished;
        @Nullable
        String dialogueChoice;

        // Interaction / cast steps.
        boolean interacted;
        /**
         * Game time of the newest cast already looked at. tickPlayer sets it to the time the
         * session is created, so casts made before the step began never count.
         */
        long castSeenTick;
        /**
         * Only set on the marker session that tickPlayer stores for a missing mission. It stops
         * the red "unavailable" message from repeating on every step tick.
         */
        boolean missingWarned;

        // WAIT posture, kept by ChoreWorkPose (-1 = no work entity).
        boolean waitThere;
        int workEntity = -1;
        long workRefreshAt;

        // ESCORT state.
        @Nullable
        UUID client;
        boolean clientDown;
        /**
         * A subset of actors. An ambush counts as cleared only when none of these is alive any
         * more.
         */
        final List<UUID> ambushers = new ArrayList<>();
        boolean ambushLive;
        long savedAt;
        @Nullable
        VillageMissionInstance.MissionActorState escortState;
        /**
         * Read every server tick by tickEscortFollow. It is true only while the escort has begun
         * and the guide is close enough; holdClient and arrival clear it.
         */
        boolean following;
        // CHASE state: when the quarry last got closer to the current leg's floor, its
        // best distance so far, and the cached floor with the leg it was found for.
        long chaseProgressAt;
        /**
         * Starting at the largest double means the first measured distance on a leg always counts
         * as progress.
         */
        double chaseBest = Double.MAX_VALUE;
        @Nullable
        BlockPos chaseFloor;
        /**
         * -1 matches no leg, so the first chase tick always searches for a floor.
         */
        int chaseFloorLeg = -1;

        Session(UUID owner, String mission, String step, int attempt) {
            this.owner = owner;
            this.mission = mission;
            this.step = step;
            this.attempt = attempt;
        }

        /**
         * Attempt is part of the match, so restarting the same step with a new attempt number
         * still replaces the Session and its actors.
         */
        boolean matches(String mission, String step, int attempt) {
            return this.mission.equals(mission) && this.step.equals(step) && this.attempt == attempt;
        }
    }

    /**
     * One live Session per player UUID, created and replaced by tickPlayer and removed by
     * endSession. Entries are not persisted and are dropped when the server stops.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Guards the one-time registration of onFightOutcome with the fight runtime. The registration
     * happens on the first tick, not at class load, and onServerStopping does not reset the flag.
     */
    private static boolean listening;

    @Nullable
    static Session session(UUID owner) {
        return SESSIONS.get(owner);
    }

    /** Does any live session, record or summons hold this token? */
    static boolean isLiveToken(String token) {
        for (Session session : SESSIONS.values()) {
            if (session.token.equals(token)) return true;
        }
        if (ChronicleRecords.isLiveToken(token)) return true;
        return ChronicleSummons.isLiveToken(token);
    }

    /**
     * With the intervals below, a WAIT step loses 5 ticks of its remaining time per step tick, and
     * stall and offer delays are measured in game ticks, not step ticks.
     */
    static final int TICK_INTERVAL = 5; // every 5th server tick
    /**
     * Distance within which upkeepContact spawns a step's contact NPC, compared as a square
     * against the player's distance to the site.
     */
    static final double CONTACT_RANGE = 48.0;
    static final double CONTACT_HANDOFF_RANGE = 24.0;
    static final double CHASE_SPAWN_RANGE = 40.0;
    static final double CHASE_SPEED = 1.35;
    /**
     * 60 game ticks without the quarry closing on its floor counts as a stall. Chase steps are
     * checked every 5 ticks, so the snap happens on the first check after more than 60 ticks.
     */
    static final long CHASE_STALL_TICKS = 60L;
    /**
     * Extra blocks added to an ELIMINATE step's radius before the player counts as having left the
     * fight.
     */
    static final double LEASH = 48.0;
    static final long DIALOGUE_REOFFER_TICKS = 200L; // after an X-close: 10s
    static final double ESCORT_START_RANGE = 8.0;
    /**
     * Beyond this many blocks between client and player (or in different worlds) the escorted
     * client stops and waits for the player.
     */
    static final double ESCORT_WAIT = 96.0;
    static final String ESCORT_WAITING = "Your client is waiting for you";
    /**
     * Upper bound on how many finished steps advance may chain within one call before the
     * remaining steps wait for the next step tick.
     */
    private static final int MAX_HOPS = 16;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each tick's work runs once and after the world has
        // updated.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Registered lazily here because the listener must exist before any story fight can report
        // an outcome.
        if (!listening) {
            NpcFightRuntime.addListener(ChronicleRunner::onFightOutcome);
            listening = true;
        }
        // Escort following runs every tick.
        tickEscortFollow(server);
        // Sneak state is latched every tick, between the slower step ticks.
        NaturalEnergyHook.latchSneaks(server);
        // The escort following and sneak latching above run every tick; everything below runs only
        // on every TICK_INTERVAL-th tick.
        if (server.func_71259_af() % TICK_INTERVAL != 0) return;

        // Expired dialogues are offered again after the usual delay.
        long now = server.func_71218_a(World.field_234918_g_) == null ? 0
                : server.func_71218_a(World.field_234918_g_).func_82737_E();
        // ChronicleDialogue.expire returns the owners whose open dialogue timed out. Their session
        // treats it as dismissed and offers the dialogue again DIALOGUE_REOFFER_TICKS later. The
        // time comes from the overworld, or 0 when no overworld exists.
        for (UUID expired : ChronicleDialogue.expire(now)) {
            Session session = SESSIONS.get(expired);
            if (session != null) {
                session.dialogueOpen = false;
                session.dialogueOfferAt = now + DIALOGUE_REOFFER_TICKS;
            }
        }
        // Records and set pieces run on a slower clock (every 40 ticks).
        boolean storytellers = server.func_71259_af() % 40 == 0;
        // The player list is copied first, so a player joining or leaving during the loop does not
        // disturb the iteration.
        for (ServerPlayerEntity player : new ArrayList<>(server.func_184103_al().func_181057_v())) {
            try {
                tickPlayer(player, 0);
                if (storytellers) {
                    ChronicleRecords.tick(player);
                    ChronicleSetPieces.upkeep(player);
                }
            } catch (RuntimeException failure) {
                // One player's bad content must not break the progress system for the rest.
                IceeramenMod.LOGGER.error("Chronicle step failed for {}", player.func_195047_I_(), failure);
            }
        }
    }

    /**
     * hops counts how many steps have already been chained in this call, through advance, so that
     * instant step completions cannot recurse without bound.
     */
    private static void tickPlayer(ServerPlayerEntity player, int hops) {
        CompoundNBT root = ChronicleState.peek(player);
        CompoundNBT active = root == null ? null : ChronicleState.active(root);
        // A player with no active mission keeps no Session; any leftover is torn down with its
        // actors and dialogue.
        if (active == null) {
            if (SESSIONS.containsKey(player.func_110124_au())) {
                endSession(player, "no active mission");
            }
            return;
        }
        ChronicleMission mission = ChronicleRegistry.mission(active.func_74779_i("mission"));
        // When the mission id is not in the registry, the real session is ended and replaced by a
        // marker whose step is empty and whose attempt is -1. The marker never matches a real
        // step, so once the mission reloads the next tick ends it and starts a proper Session.
        if (mission == null) {
            Session stale = SESSIONS.get(player.func_110124_au());
            if (stale == null || !stale.missingWarned) {
                endSession(player, "mission unavailable");
                Session marker = new Session(player.func_110124_au(), active.func_74779_i("mission"), "", -1);
                marker.missingWarned = true; // warn once per reload window, not every second
                SESSIONS.put(player.func_110124_au(), marker);
                player.func_146105_b(new net.minecraft.util.text.StringTextComponent(
                        "Story mission " + active.func_74779_i("mission") +
                        " is unavailable right now (data reload); it will resume when it's back.")
                        .func_240699_a_(net.minecraft.util.text.TextFormatting.RED), false);
            }
            return;
        }
        ChronicleMission.Step step = mission.step(active.func_74779_i("step"));
        // enterStep only changes the saved state; the new first step is picked up on the next step
        // tick, not in this one.
        if (step == null) { // the current step id vanished in a data reload: restart at the top
            ChronicleState.enterStep(root, mission.steps.get(0).id);
            return;
        }
        int attempt = active.func_74762_e("attempt");
        Session session = SESSIONS.get(player.func_110124_au());
        // Any difference in mission, step or attempt ends the old session, which removes its
        // actors and closes its dialogue before the new Session is built.
        if (session == null || !session.matches(mission.id, step.id, attempt)) {
            if (session != null) {
                endSession(player, "step changed");
            }
            session = new Session(player.func_110124_au(), mission.id, step.id, attempt);
            session.castSeenTick = player.field_70170_p.func_82737_E();
            SESSIONS.put(player.func_110124_au(), session);
        }
        // A null result leaves the step running. Any StepResult moves on, with its jump, if set,
        // overriding the step's declared edges.
        StepResult result = tickStep(player, root, active, mission, step, session);
        if (result != null) {
            advance(player, root, mission, step, result.jump, hops);
        }
    }

    /** A finished step; {@code jump} overrides the declared next step when set. */
    private static final class StepResult {
        @Nullable
        final String jump;

        StepResult(@Nullable String jump) {
            this.jump = jump;
        }
    }

    /**
     * One shared instance works because it holds no per-call state.
     */
    private static final StepResult DONE = new StepResult(null); // advance to declared next

    @Nullable
    private static StepResult tickStep(ServerPlayerEntity player, CompoundNBT root, CompoundNBT active,
                                       ChronicleMission mission, ChronicleMission.Step step, Session session) {
        // there is true for a step with no site at all, so such a step counts as being at its
        // place wherever the player stands.
        long now = player.field_70170_p.func_82737_E();
        ChronicleSites.Point point = point(player, step);
        boolean there = point == null || point.contains(player.func_226277_ct_(), player.func_226278_cu_(),
                player.func_226281_cx_(), step.radius);

        // Wait out a pending retry delay.
        if (session.retryAt > now) return null;

        switch (step.type) {
            case REACH:
                return there ? DONE : null;
            case WAIT:
                // The remaining time is kept in the step's NBT data, not the Session, so a WAIT
                // survives relogging. It is initialised once, from step.ticks.
                CompoundNBT data = ChronicleState.stepData(active);
                if (!data.func_74764_b("remaining")) data.func_74768_a("remaining", step.ticks);
                if (there != session.waitThere) {
                    session.waitThere = there;
                    // Refresh the HUD when the player enters or leaves the wait area.
                    ChronicleProgress.changed(player, "Chronicle wait area");
                }
                if (!there) {
                    ChoreWorkPose.update(player, session, false, now);
                    return null; // time only counts inside the area
                }
                // Each step tick inside the area takes TICK_INTERVAL off. For example, step.ticks
                // = 1200 gives stored values of 1195, 1190 and so on, down to 0 after 240 step
                // ticks (1200 game ticks). The stored value is floored at 0 while the local value
                // may go negative.
                int remaining = data.func_74762_e("remaining") - TICK_INTERVAL;
                data.func_74768_a("remaining", Math.max(0, remaining));
                // With the 1200 example, the remainder check hits at 800, 400 and 0, giving a HUD
                // refresh every 400 game ticks and one at the very end.
                if (remaining % 400 < TICK_INTERVAL) {
                    // Coarse HUD beat (~20s): re-notify so the objective line does not
                    // silently age out mid-wait.
                    ChronicleProgress.changed(player, "Chronicle wait");
                }
                ChoreWorkPose.update(player, session, ChoreWorkPose.shouldWork(step,
                        true, remaining, player.func_70089_S(), ChoreWorkPose.free(player)), now);
                return remaining <= 0 ? DONE : null;
            case BRANCH:
                // Cases are tried in order and the first one whose flags are all set and whose
                // notFlags are all unset wins. A case with no flags at all always matches. With no
                // matching case the step takes otherwise, which may be null and so falls back to
                // the declared next step.
                for (ChronicleMission.Case branch : step.cases) {
                    boolean match = true;
                    for (String flag : branch.flags) match &= ChronicleState.hasFlag(root, flag);
                    for (String flag : branch.notFlags) match &= !ChronicleState.hasFlag(root, flag);
                    if (match) return new StepResult(branch.next);
                }
                return new StepResult(step.otherwise);
            case CAST:
                if (!there) return null;
                // Only the newest history entry is checked, and only if it is newer than
                // castSeenTick. A matching cast found here, or reported through onPlayerCast, adds
                // one to the count stored in the step data.
                JutsuCastHistory.Entry last = JutsuCastHistory.last(player);
                if (last != null && last.gameTime > session.castSeenTick) {
                    session.castSeenTick = last.gameTime;
                    if (step.move.equals(last.requirementId)) countCast(player, active);
                }
                return ChronicleState.stepData(active).func_74762_e("count") >= step.count ? DONE : null;
            case DIALOGUE:
                // The choice id reported by the client is matched against the step's choices. The
                // chosen choice's flags are set and its next is used as the jump. A null or
                // unknown choice just finishes the step along its declared edge.
                if (session.dialogueFinished) {
                    // The branch is taken here, server side.
                    ChronicleMission.Choice chosen = null;
                    for (ChronicleMission.Choice choice : step.choices) {
                        if (choice.id.equals(session.dialogueChoice)) chosen = choice;
                    }
                    if (chosen != null) {
                        for (String flag : chosen.setFlags) ChronicleState.setFlag(root, flag, true);
                        return new StepResult(chosen.next);
                    }
                    return DONE;
                }
                // A step with an actor spawns and keeps a contact NPC, and the dialogue opens when
                // the player right-clicks it (see onInteract). Without an actor the dialogue is
                // offered directly once the player is at the site and the re-offer time has come.
                if (step.actor != null) upkeepContact(player, step, session, point);
                else if (there && !session.dialogueOpen && now >= session.dialogueOfferAt) {
                    session.begun = true;
                    session.dialogueOpen = ChronicleDialogue.open(player, session.token, mission, step);
                    // When the dialogue cannot open, the next try is delayed like a dismissal
                    // rather than retried every step tick.
                    if (!session.dialogueOpen) session.dialogueOfferAt = now + DIALOGUE_REOFFER_TICKS;
                }
                return null;
            case INTERACT:
                // interacted is set by onInteract when the player right-clicks this session's
                // contact.
                if (session.interacted) return DONE;
                upkeepContact(player, step, session, point);
                return null;
            case BOSS:
            case SCENE:
                return tickBoss(player, mission, step, session, point, there, now);
            case ELIMINATE:
                return tickEliminate(player, step, session, point, there, now);
            case ESCORT:
                return tickEscort(player, active, step, session, point, now);
            case MEMORY_ENTER:
                // The "memory" flag in the active mission data marks that the story is inside a
                // flashback until a MEMORY_EXIT step removes it.
                active.func_74757_a("memory", true);
                titleCard(player, new net.minecraft.util.text.StringTextComponent("A Memory")
                                .func_240699_a_(net.minecraft.util.text.TextFormatting.GOLD),
                        ChronicleText.component(mission.titleKey())
                                .func_240699_a_(net.minecraft.util.text.TextFormatting.GRAY));
                ChronicleProgress.changed(player, "Chronicle memory");
                return DONE;
            case MEMORY_EXIT:
                active.func_82580_o("memory");
                titleCard(player, new net.minecraft.util.text.StringTextComponent("The Present")
                        .func_240699_a_(net.minecraft.util.text.TextFormatting.WHITE), null);
                ChronicleProgress.changed(player, "Chronicle present");
                return DONE;
            case TRAVEL:
                return tickTravel(player, step, session, there, now);
            case CHASE:
                return tickChase(player, active, step, session, point, now);
            case HOOK:
                if (!there) return null;
                ChronicleHooks.Hook hook = ChronicleHooks.find(step.hook);
                if (hook == null) {
                    warnOnce(player, session, "Story step " + mission.id + "." + step.id
                            + " uses hook " + step.hook + ", which isn't installed.");
                    return null;
                }
                session.begun = true; // lets the cleanup path treat the step as started
                // The hook's answer decides the step: null keeps it running, "+" finishes it along
                // the declared edges, a known step id or "END" becomes the jump.
                String result = hook.tick(hookContext(player, mission, step, session, active, point));
                if (result == null) return null;         // hook not complete
                if ("+".equals(result)) return DONE;     // complete: follow declared edges
                // "END" is accepted even though it is not a step id, because advance treats it as
                // completing the mission.
                if (mission.step(result) == null && !"END".equals(result)) {
                    // An unknown jump target falls through to the declared next step
                    // rather than stalling.
                    warnOnce(player, session, "Hook " + step.hook + " jumped to unknown step "
                            + result + "; continuing.");
                    return DONE;
                }
                return new StepResult(result);
            default:
                return null;
        }
    }

    @Nullable
    private static StepResult tickBoss(ServerPlayerEntity player, ChronicleMission mission,
                                       ChronicleMission.Step step, Session session,
                                       @Nullable ChronicleSites.Point point, boolean there, long now) {
        // An outcome waiting from the fight listener is handled first and cleared, so it is used
        // exactly once.
        if (session.fightOutcome != null) {
            NpcFightSpec.Outcome outcome = session.fightOutcome;
            session.fightOutcome = null;
            session.fightPending = false;
            // WIN, EXIT and LOSS_SCRIPTED all finish the step. Any other outcome, plain LOSS
            // included, reopens the step after step.retryTicks with a notice chosen by whether it
            // was a defeat.
            if (outcome == NpcFightSpec.Outcome.WIN || outcome == NpcFightSpec.Outcome.EXIT
                    || outcome == NpcFightSpec.Outcome.LOSS_SCRIPTED) {
                return DONE;
            }
            session.begun = false; // fight retries from the start
            session.retryAt = now + step.retryTicks;
            session.notice = outcome == NpcFightSpec.Outcome.LOSS
                    ? "Defeated: regroup and try again" : "Fight interrupted: try again";
            ChronicleProgress.changed(player, "Chronicle fight retry");
            return null;
        }
        // begun stays true while a fight runs, so no second fight spawns; a new fight also waits
        // until the player is at the site.
        if (session.begun || !there) return null;
        NpcFightScript script = NpcFightScriptRegistry.find(step.fight);
        if (script == null) {
            warnOnce(player, session, "Story fight " + step.fight + " is not loaded.");
            return null;
        }
        // The variant is step.variant if given. Otherwise it is the mission id, when the script
        // has a variant with that id, else null for the script's default.
        String variant = step.variant != null ? step.variant
                : (script.getVariantIds().contains(mission.id) ? mission.id : null);
        NpcFightSpec spec;
        try {
            // resolve may throw for bad script data; the error is shown once and the step waits
            // instead of breaking the tick for this player.
            spec = script.resolve(variant);
        } catch (RuntimeException invalid) {
            warnOnce(player, session, "Story fight " + step.fight + "." + variant
                    + " is invalid: " + invalid.getMessage());
            return null;
        }
        // A SCENE step only runs WITNESS scripts.
        if (step.type == ChronicleMission.StepType.SCENE && spec.win.type != NpcFightSpec.WinType.WITNESS) {
            warnOnce(player, session, "Story scene " + step.fight
                    + " is not a WITNESS script.");
            return null;
        }
        NpcFightRuntime.Options options = new NpcFightRuntime.Options();
        // The squad allowlist is passed to the fight runtime together with the anchor and mode set
        // below.
        options.allowlist = ChronicleActors.squad(player);
        if (point != null) {
            BlockPos center = new BlockPos(point.x, point.y, point.z);
            // Anchor the fight on a standable floor near the site.
            StoryActorPlacement.Search arena = new StoryActorPlacement.Search().radius(0, 10);
            arena.indoors = !player.field_70170_p.func_226660_f_(center.func_177984_a());
            BlockPos floor = StoryActorPlacement.find((ServerWorld) player.field_70170_p, center, arena,
                    player.func_70681_au(), spot -> true);
            options.anchor = floor != null ? floor : center;
        }
        options.mode = StoryDifficulty.modeFor(player, mission, step);
        // These fields are set before the spawn call so the fight is already marked pending while
        // it starts, and they are rolled back below if nothing spawned.
        session.begun = true;
        session.begunAt = now;
        session.fightPending = true;
        NpcStoryActorFactory.Result spawned = NpcFightRuntime.spawn(player, spec, options);
        // No NPC means the fight could not be placed; the step tries again after 100 ticks (5
        // seconds).
        if (spawned.npc == null) { // placement failure: retry shortly
            session.begun = false;
            session.fightPending = false;
            session.retryAt = now + 100L;
            warnOnce(player, session, "Story fight could not start: " + spawned.message);
            return null;
        }
        session.notice = null;
        ChronicleProgress.changed(player, "Chronicle fight started");
        return null;
    }

    @Nullable
    private static StepResult tickEliminate(ServerPlayerEntity player, ChronicleMission.Step step,
                                            Session session, @Nullable ChronicleSites.Point point,
                                            boolean there, long now) {
        if (!session.begun) {
            if (!there || point == null) return null;
            // Enemy level is the player's level plus the step's offset, never below 1. A level-3
            // player with offset -5 gets level-1 enemies.
            int level = Math.max(1, ProgressionSystem.getLevel(player) + step.levelOffset);
            List<ShinobiNpcEntity.CustomEntity> group = ChronicleActors.spawnGroup(player,
                    session.token, step.template, level, new BlockPos(point.x, point.y, point.z),
                    step.count, ChronicleActors.squad(player));
            // Eliminate groups keep their spawned pace; only ambushers (below) are capped.
            rampSpeed(session, level, group, false);
            for (ShinobiNpcEntity.CustomEntity npc : group) {
                session.actors.add(npc.func_110124_au());
            }
            int spawned = group.size();
            // An empty group leaves begun false and retries after 100 ticks, so the enemies can
            // spawn later, for example once terrain loads.
            if (spawned == 0) {
                session.retryAt = now + 100L;
                warnOnce(player, session, "Nowhere to stand for the enemies near " + point.ref
                        + " (" + point.x + " " + point.y + " " + point.z
                        + ") or near you; tell the developer which spot this was.");
                return null;
            }
            session.begun = true;
            session.begunAt = now;
            session.enemiesSpawned = spawned;
            session.enemiesKilled = 0;
            session.notice = null;
            ChronicleProgress.changed(player, "Chronicle enemies spawned");
            return null;
        }
        // The kill count comes from onActorDeath, which counts only members of this session's
        // actors that are not the client.
        if (session.enemiesKilled >= session.enemiesSpawned) return DONE;
        // Reset if the player strays too far or the enemies vanished without being killed.
        double leash = (point == null ? 0 : (step.radius > 0 ? step.radius : point.radius)) + LEASH;
        boolean strayed = point != null && player.func_70092_e(point.x + 0.5, point.y, point.z + 0.5)
                > leash * leash;
        int alive = 0;
        for (UUID id : session.actors) {
            Entity entity = ((ServerWorld) player.field_70170_p).func_217461_a(id);
            if (entity != null && entity.func_70089_S()) alive++;
        }
        // A reset also happens when no enemy is alive yet kills fall short of the spawned count.
        // With 4 spawned, 2 killed and 0 alive, 0 + 2 < 4 holds and the fight starts over after 60
        // ticks.
        if (strayed || (alive + session.enemiesKilled < session.enemiesSpawned && alive == 0)) {
            resetStep(player, session, strayed ? "You left the fight: return to try again"
                            : "The enemies scattered: return to try again", 60L);
        }
        return null;
    }

    @Nullable
    private static StepResult tickEscort(ServerPlayerEntity player, CompoundNBT active,
                                         ChronicleMission.Step step, Session session,
                                         @Nullable ChronicleSites.Point start, long now) {
        ServerWorld world = (ServerWorld) player.field_70170_p;
        // The escort needs both a start site (at) and a destination (to); without either, a single
        // warning is shown and the step waits.
        ChronicleSites.Point destination = destination(player, step);
        if (start == null || destination == null) {
            warnOnce(player, session, "Escort " + step.id + " has no route: check its at/to sites.");
            return null;
        }
        CompoundNBT data = ChronicleState.stepData(active);
        // clientDown is set by onActorDeath when the client dies, and is handled here on the next
        // step tick.
        if (session.clientDown) { // a fallen client restarts the attempt
            restartEscort(player, session, data, "Your client fell: they wait at the start again", step.retryTicks);
            return null;
        }

        ShinobiNpcEntity.CustomEntity client = liveNpc(world, session.client);
        if (!session.begun) {
            // Before setting off, the client waits at the saved resume point if there is one,
            // otherwise at the start site. So a client that was lost mid-road comes back where it
            // last stood on the ground.
            BlockPos waiting = data.func_74764_b("resume") ? BlockPos.func_218283_e(data.func_74763_f("resume"))
                    : new BlockPos(start.x, start.y, start.z);
            double toWaiting = player.func_70092_e(waiting.func_177958_n() + 0.5, waiting.func_177956_o(),
                    waiting.func_177952_p() + 0.5);
            // The client only spawns once the player is within 48 blocks of the waiting point. It
            // is removed again beyond 96 blocks, so an abandoned escort keeps no NPC loaded.
            if (client == null && toWaiting <= 48.0 * 48.0 && step.actor != null) {
                client = ChronicleActors.spawn(player, session.token, ChronicleActors.Role.ESCORT,
                        step.actor.template, Math.max(1, ProgressionSystem.getLevel(player)), waiting,
                        step.actor.nameKey(), step.actor.skin, ChronicleActors.squad(player));
                if (client == null) {
                    session.retryAt = now + 100L;
                    warnOnce(player, session, "Nowhere to stand for the client near "
                            + waiting.func_177958_n() + " " + waiting.func_177956_o() + " "
                            + waiting.func_177952_p() + "; tell the developer which spot this was.");
                    return null;
                }
                session.client = client.func_110124_au();
                session.actors.add(client.func_110124_au());
            } else if (client != null && toWaiting > 96.0 * 96.0) {
                removeActors(player.func_184102_h(), session);
                session.client = null;
                return null;
            }
            if (client != null) {
                ChronicleActors.face(client, player);
                // The escort sets off when the player comes within ESCORT_START_RANGE of the
                // client.
                if (client.func_70068_e(player) <= ESCORT_START_RANGE * ESCORT_START_RANGE) {
                    session.begun = true;
                    session.begunAt = now;
                    VillageMissionEngine.prepareStoryEscort(client);
                    session.escortState = VillageMissionInstance.MissionActorState
                            .standalone("chronicle_escort");
                    // The route length is measured once, on the first set-off, from the client's
                    // horizontal distance to the destination, and floored at 1. It is not cleared
                    // by restartEscort, so later attempts measure progress against the same
                    // length.
                    if (!data.func_74764_b("route")) {
                        data.func_74780_a("route", Math.max(1.0, flat(client, destination)));
                    }
                    session.notice = null;
                    ChronicleProgress.changed(player, "Chronicle escort set off");
                }
            }
            return null;
        }

        // A client that vanished while begun sends the step back to the waiting branch above. That
        // branch respawns it at the resume point once the player is near.
        if (client == null) { // despawned/removed at run time: retry from where you left them
            session.begun = false;
            session.following = false;
            session.client = null;
            return null;
        }
        client.func_70624_b(null); // the client never holds an attack target

        // An ambush holds the client until the attackers are down.
        if (session.ambushLive) {
            int alive = 0;
            for (UUID id : session.ambushers) {
                if (liveNpc(world, id) != null) alive++;
            }
            if (alive > 0) {
                holdClient(session, client, "waiting_for_ambush");
                return null;
            }
            session.ambushLive = false;
            session.ambushers.clear();
            data.func_74757_a("ambush_done", true);
            session.notice = null;
            ChronicleProgress.changed(player, "Chronicle ambush cleared");
        }
        // Arrival is judged by the client's position, not the player's, using the step radius.
        if (destination.contains(client.func_226277_ct_(), client.func_226278_cu_(),
                client.func_226281_cx_(), step.radius)) {
            session.following = false;
            VillageMissionEngine.releaseEscort(client);
            return DONE;
        }
        // Ambush trigger on road progress.
        double covered = 1.0 - flat(client, destination) / Math.max(1.0, data.func_74769_h("route"));
        if (step.ambush != null && !data.func_74767_n("ambush_done")
                && covered * 100.0 >= step.ambush.percent) {
            int level = Math.max(1, ProgressionSystem.getLevel(player) + step.ambush.levelOffset);
            List<ShinobiNpcEntity.CustomEntity> group = ChronicleActors.spawnGroup(
                    player, session.token, step.ambush.template, level,
                    client.func_233580_cy_(), step.ambush.count, ChronicleActors.squad(player));
            // Ambushers never run faster than their template.
            rampSpeed(session, level, group, true);
            // Every ambusher is tracked both as an actor, for cleanup, and as an ambusher, for the
            // cleared check. Odd indices target the client, so with three attackers only the
            // second one goes for it.
            for (int i = 0; i < group.size(); i++) {
                ShinobiNpcEntity.CustomEntity enemy = group.get(i);
                session.actors.add(enemy.func_110124_au());
                session.ambushers.add(enemy.func_110124_au());
                if (i % 2 == 1) enemy.func_70624_b(client); // half target the client
            }
            if (group.isEmpty()) {
                data.func_74757_a("ambush_done", true); // nowhere to place attackers: skip the ambush
            } else {
                session.ambushLive = true;
                session.notice = "Ambush! Protect your client";
                player.func_146105_b(new net.minecraft.util.text.StringTextComponent(session.notice)
                        .func_240699_a_(net.minecraft.util.text.TextFormatting.RED), true);
                holdClient(session, client, "waiting_for_ambush");
                ChronicleProgress.changed(player, "Chronicle ambush");
                return null;
            }
        }
        double distance = client.func_70032_d(player);
        // The client is held while the player is more than ESCORT_WAIT blocks away or in another
        // world. The waiting notice is raised only if no other notice is showing.
        if (distance > ESCORT_WAIT || client.field_70170_p != player.field_70170_p) {
            holdClient(session, client, "waiting_for_guide");
            if (session.notice == null) {
                session.notice = ESCORT_WAITING;
                ChronicleProgress.changed(player, "Chronicle escort waiting");
            }
            return null;
        }
        // The "escort resumed" update is sent only if the waiting notice is the one currently
        // shown, so other notices are left alone.
        if (ESCORT_WAITING.equals(session.notice)) {
            session.notice = null;
            ChronicleProgress.changed(player, "Chronicle escort resumed");
        }
        session.following = true;
        // Save a resume point every 2s, only while the client stands on the ground.
        if (now - session.savedAt >= 40L && client.func_233570_aj_()) {
            session.savedAt = now;
            data.func_74772_a("resume", client.func_233580_cy_().func_218275_a());
        }
        return null;
    }

    /** Clear the resume point and ambush, and send the client back to the start of the road. */
    private static void restartEscort(ServerPlayerEntity player, Session session, CompoundNBT data,
                                      String notice, long delay) {
        // Both the resume point and the ambush-done marker are removed, so the next attempt starts
        // at the start site and can be ambushed again. The route length is kept.
        data.func_82580_o("resume");
        data.func_82580_o("ambush_done");
        session.clientDown = false;
        session.client = null;
        session.following = false;
        session.ambushLive = false;
        session.ambushers.clear();
        resetStep(player, session, notice, delay);
    }

    /**
     * Where the HUD waypoint points: at the client while it waits for the player, at the
     * destination once the escort set off, and at the start or resume point before that.
     */
    @Nullable
    static ChronicleSites.Point escortWaypoint(ServerPlayerEntity player, ChronicleMission.Step step,
                                               @Nullable Session session, CompoundNBT data) {
        // The waypoint reuses the start point's object so that the waypoint's other site details
        // carry over, while only the position (and name, for the client) changes.
        ChronicleSites.Point start = point(player, step);
        if (session != null && session.begun) {
            ShinobiNpcEntity.CustomEntity client = liveNpc((ServerWorld) player.field_70170_p,
                    session.client);
            // Before pointing at the client, both ESCORT_WAITING and a live client are required.
            // Otherwise a begun escort points at the destination.
            if (client != null && ESCORT_WAITING.equals(session.notice) && start != null) {
                return start.moved(MathHelper.func_76128_c(client.func_226277_ct_()),
                        MathHelper.func_76128_c(client.func_226278_cu_()),
                        MathHelper.func_76128_c(client.func_226281_cx_()), null)
                        .named(client.func_200200_C_().getString());
            }
            return destination(player, step);
        }
        if (start != null && data.func_74764_b("resume")) {
            BlockPos resume = BlockPos.func_218283_e(data.func_74763_f("resume"));
            return start.moved(resume.func_177958_n(), resume.func_177956_o(),
                    resume.func_177952_p(), null);
        }
        return start;
    }

    @Nullable
    private static StepResult tickTravel(ServerPlayerEntity player, ChronicleMission.Step step,
                                         Session session, boolean there, long now) {
        // The first step tick at the start site begins the travel: each traveller gets a fade
        // lasting step.ticks + 30 ticks, and the owner gets a title card with the objective text.
        // The move itself happens once step.ticks have passed.
        if (!session.begun) {
            // The travel starts once the player reaches the start site.
            if (!there) return null;
            session.begun = true;
            session.begunAt = now;
            for (ServerPlayerEntity traveller : travellers(player)) {
                net.mcreator.iceeramen.systems.jutsu.StoryKitVisuals.travelFade(traveller,
                        step.ticks + 30);
            }
            titleCard(player, new net.minecraft.util.text.StringTextComponent(""),
                    ChronicleText.component(step.objectiveKey())
                            .func_240699_a_(net.minecraft.util.text.TextFormatting.GRAY));
            return null;
        }
        if (now - session.begunAt < step.ticks) return null;

        // The destination is resolved only when the travel time is up, so a missing to site is
        // reported then and the travel waits without moving anyone.
        ChronicleSites.Point destination = destination(player, step);
        if (destination == null) {
            warnOnce(player, session, "Travel " + step.id + " has no destination: check its to site.");
            return null;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        BlockPos target = new BlockPos(destination.x, destination.y, destination.z);
        // The destination chunk is loaded before the floor search, since the destination may be
        // far from any loaded area.
        world.func_212866_a_(target.func_177958_n() >> 4, target.func_177952_p() >> 4);
        StoryActorPlacement.Search search = new StoryActorPlacement.Search().radius(0, 6);
        search.spacing = 1.5;
        search.indoors = !world.func_226660_f_(target.func_177984_a());
        for (ServerPlayerEntity traveller : travellers(player)) {
            // Each traveller gets a spot within 6 blocks of the destination where its own
            // collision box fits. Spots already used go into search.taken, so squadmates do not
            // land on top of each other. With no fitting spot, the raw destination is used.
            BlockPos landed = StoryActorPlacement.find(world, target, search, world.field_73012_v,
                    spot -> world.func_226665_a__(traveller, traveller.func_174813_aQ().func_72317_d(
                            spot.func_177958_n() + 0.5 - traveller.func_226277_ct_(),
                            spot.func_177956_o() - traveller.func_226278_cu_(),
                            spot.func_177952_p() + 0.5 - traveller.func_226281_cx_())));
            BlockPos to = landed != null ? landed : target;
            search.taken.add(to); // the squad files in, one per stand
            // The travel fade covers the snap.
            traveller.field_71135_a.func_147364_a(to.func_177958_n() + 0.5,
                    to.func_177956_o(), to.func_177952_p() + 0.5,
                    traveller.field_70177_z, traveller.field_70125_A);
        }
        return DONE;
    }

    /** The owner plus squadmates close enough to fold into one group travel. */
    private static List<ServerPlayerEntity> travellers(ServerPlayerEntity owner) {
        // The owner is always first. Squadmates count only if they are online, in the same world
        // and within 16 blocks (squared distance 256).
        List<ServerPlayerEntity> out = new ArrayList<>();
        out.add(owner);
        if (owner.func_184102_h() == null) return out;
        for (UUID id : ChronicleActors.squad(owner)) {
            ServerPlayerEntity mate = owner.func_184102_h().func_184103_al().func_177451_a(id);
            if (mate != null && mate.field_70170_p == owner.field_70170_p
                    && mate.func_70068_e(owner) <= 16.0 * 16.0) out.add(mate);
        }
        return out;
    }

    private static void titleCard(ServerPlayerEntity player, net.minecraft.util.text.ITextComponent title,
                                  @Nullable net.minecraft.util.text.ITextComponent subtitle) {
        // The timing packet (10, 50 and 15 ticks) is sent first, so it applies to the texts that
        // follow. The subtitle is sent before the title because the client shows them together
        // when the title arrives.
        player.field_71135_a.func_147359_a(new net.minecraft.network.play.server.STitlePacket(10, 50, 15));
        if (subtitle != null) {
            player.field_71135_a.func_147359_a(new net.minecraft.network.play.server.STitlePacket(
                    net.minecraft.network.play.server.STitlePacket.Type.SUBTITLE, subtitle));
        }
        player.field_71135_a.func_147359_a(new net.minecraft.network.play.server.STitlePacket(
                net.minecraft.network.play.server.STitlePacket.Type.TITLE, title));
    }

    // --- escort following -------------------------------------------------------------------

    private static void tickEscortFollow(MinecraftServer server) {
        // Following uses VillageMissionEngine's escort logic; catch-up teleports the
        // client to a safe spot near the guide.
        for (Session session : SESSIONS.values()) {
            // Only sessions that are following, with a known client and an escort state, are
            // moved. Following runs every tick so the client keeps pace with the player between
            // step ticks.
            if (!session.following || session.client == null || session.escortState == null) continue;
            ServerPlayerEntity owner = server.func_184103_al().func_177451_a(session.owner);
            if (owner == null || !(owner.field_70170_p instanceof ServerWorld)) continue;
            ServerWorld world = (ServerWorld) owner.field_70170_p;
            ShinobiNpcEntity.CustomEntity client = liveNpc(world, session.client);
            if (client == null) continue;
            VillageMissionInstance.MissionActorState state = session.escortState;
            // A rooted escort keeps its place this tick.
            if (VillageMissionEngine.holdRootedEscort(client, state, world.func_82737_E())) continue;
            VillageMissionEngine.followGuide(world, client, owner, state, null,
                    preferred -> catchUp(world, client, owner, state, preferred));
        }
    }

    private static void holdClient(Session session, ShinobiNpcEntity.CustomEntity client, String status) {
        // The status string is passed to the escort engine as the reason for the hold.
        VillageMissionEngine.holdEscort(client, session.escortState,
                client.field_70170_p.func_82737_E(), status);
        // A held client stops following until the escort tick lets it go again.
        session.following = false;
    }

    /**
     * Called back by followGuide with a preferred spot near the guide. Returns true only when the
     * client was actually teleported, and false when no catch-up is due or no fitting spot exists.
     */
    private static boolean catchUp(ServerWorld world, ShinobiNpcEntity.CustomEntity client, ServerPlayerEntity owner,
                                   VillageMissionInstance.MissionActorState state, BlockPos preferred) {
        long now = world.func_82737_E();
        if (!VillageMissionEngine.escortCatchUpDue(client, owner, state, now)) return false;
        // Try again no sooner than 10 ticks from now.
        state.escortNextCatchUpTick = now + 10L;
        // Only land where the client's box fits, never into blocks or other bodies.
        BlockPos landed = StoryActorPlacement.find(world, preferred, new StoryActorPlacement.Search().radius(0, 4),
                world.field_73012_v, spot -> world.func_226665_a__(client, client.func_174813_aQ().func_72317_d(
                        spot.func_177958_n() + 0.5 - client.func_226277_ct_(),
                        spot.func_177956_o() - client.func_226278_cu_(),
                        spot.func_177952_p() + 0.5 - client.func_226281_cx_())));
        if (landed == null) {
            state.escortFollowStatus = "waiting_for_safe_catch_up";
            return false;
        }
        // After the move, the client's motion and fall distance are reset and its current path is
        // cleared, so it does not keep heading for its old target.
        client.func_70634_a(landed.func_177958_n() + 0.5, landed.func_177956_o(), landed.func_177952_p() + 0.5);
        client.func_213317_d(net.minecraft.util.math.vector.Vector3d.field_186680_a);
        client.field_70143_R = 0.0F;
        client.func_70661_as().func_75499_g();
        VillageMissionEngine.markEscortCaughtUp(client, owner, state, preferred, now);
        return true;
    }

    /** Horizontal distance from the client to the destination, or the route length without a live client. */
    static double escortDistanceLeft(ServerPlayerEntity player, Session session,
                                     ChronicleSites.Point destination, double route) {
        // The fallback to the full route length makes the HUD show no progress when the client is
        // missing or the player is not in a server world.
        ShinobiNpcEntity.CustomEntity client = player.field_70170_p instanceof ServerWorld
                ? liveNpc((ServerWorld) player.field_70170_p, session.client) : null;
        return client == null ? route : flat(client, destination);
    }

    // --- chase ------------------------------------------------------------------------------

    @Nullable
    private static StepResult tickChase(ServerPlayerEntity player, CompoundNBT active,
                                        ChronicleMission.Step step, Session session,
                                        @Nullable ChronicleSites.Point start, long now) {
        CompoundNBT data = ChronicleState.stepData(active);
        // caught is kept in the step data, so a caught quarry still finishes the step after a
        // relog or a session restart.
        if (data.func_74767_n("caught")) {
            return DONE;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        MobEntity quarry = liveMob(world, session.client);
        // leg counts route points already reached. At 0 the quarry starts from the step's at site;
        // at leg n it starts from route point n-1.
        int leg = data.func_74762_e("leg"); // the quarry is currently fleeing TOWARD route[leg]
        if (quarry == null) {
            // (Re)spawn the quarry at the start site, or at the last route point it reached.
            ChronicleSites.Point from = leg == 0 ? start
                    : place(player, step, step.route.get(Math.min(leg, step.route.size()) - 1));
            if (from == null || step.actor == null) {
                return null;
            }
            // Wait until the player is within 40 blocks of the spawn point.
            if (player.func_70092_e(
                    from.x + 0.5, from.y, from.z + 0.5) > CHASE_SPAWN_RANGE * CHASE_SPAWN_RANGE) return null;
            // The new quarry's UUID is stored in session.client, which liveMob reads. Resetting
            // the progress fields gives it a full stall window.
            quarry = ChronicleActors.spawnQuarry(player, session.token, step.actor,
                    Math.max(1, ProgressionSystem.getLevel(player)),
                    new BlockPos(from.x, from.y, from.z), ChronicleActors.squad(player));
            if (quarry == null) {
                session.retryAt = now + 100L;
                warnOnce(player, session, "Nowhere to put the chase target near " + from.ref
                        + " (" + from.x + " " + from.y + " " + from.z + "); tell the developer which spot this was.");
                return null;
            }
            session.client = quarry.func_110124_au();
            session.actors.add(quarry.func_110124_au());
            session.begun = true;
            session.begunAt = now;
            session.chaseProgressAt = now; // a fresh quarry gets the whole stall window
            session.chaseBest = Double.MAX_VALUE;
            session.chaseFloorLeg = -1;
            ChronicleProgress.changed(player, "Chronicle chase");
            return null;
        }
        double distance = quarry.func_70032_d(player);
        // Past the last route point the quarry stops running. It is caught within catchRadius plus
        // 0.6 blocks, or by a right-click in onInteract.
        boolean cornered = leg >= step.route.size();
        if (cornered) {
            quarry.func_70661_as().func_75499_g();
            return distance <= step.catchRadius + 0.6 ? caught(player, session, data, quarry) : null;
        }
        ChronicleSites.Point next = place(player, step, step.route.get(leg));
        // A route point that does not resolve is skipped. The next step tick works on the
        // following leg.
        if (next == null) { // an unresolvable route point is skipped
            data.func_74768_a("leg", leg + 1);
            return null;
        }
        // The quarry runs to a standable floor near the route point, found once per leg.
        if (session.chaseFloorLeg != leg || session.chaseFloor == null) {
            StoryActorPlacement.Search search = new StoryActorPlacement.Search()
                    .radius(0, Math.max(2, next.radius / 2));
            BlockPos center = new BlockPos(next.x, next.y, next.z);
            search.indoors = !world.func_226660_f_(center.func_177984_a());
            BlockPos floor = StoryActorPlacement.find(world, center, search,
                    world.field_73012_v, spot -> true);
            session.chaseFloor = floor != null ? floor : center; // no floor at all: use the point itself
            session.chaseFloorLeg = leg;
            session.chaseBest = Double.MAX_VALUE;
            session.chaseProgressAt = now; // the fresh leg gets the whole stall window
        }
        BlockPos floor = session.chaseFloor;
        double toFloor = Math.sqrt(quarry.func_70092_e(
                floor.func_177958_n() + 0.5, floor.func_177956_o(), floor.func_177952_p() + 0.5));
        // Within 1.8 blocks of the floor the leg is reached. The quarry stops and the next leg
        // begins on a later tick, with a fresh floor search.
        if (toFloor <= 1.8) {
            // Arrived: the next leg starts from here.
            data.func_74768_a("leg", leg + 1);
            quarry.func_70661_as().func_75499_g();
            ChronicleProgress.changed(player, "Chronicle chase leg");
            return null;
        }
        // The quarry only runs while the player is within step.flee blocks. Otherwise it waits,
        // and the stall timer is held.
        if (distance > step.flee) {
            quarry.func_70661_as().func_75499_g(); // the player fell behind: the quarry waits
            session.chaseProgressAt = now; // waiting is not a stall
            return null;
        }
        boolean running = quarry.func_70661_as().func_75492_a(floor.func_177958_n() + 0.5, floor.func_177956_o(),
                floor.func_177952_p() + 0.5, CHASE_SPEED);
        if (running && !(distance <= step.catchRadius + 0.6)) {
            // Track progress toward the floor; a run that stops getting closer for too
            // long counts as stalled and the quarry is moved onto the floor.
            if (toFloor + 0.5 < session.chaseBest) {
                session.chaseBest = toFloor;
                session.chaseProgressAt = now;
            } else if (now - session.chaseProgressAt > CHASE_STALL_TICKS) {
                quarry.func_70661_as().func_75499_g();
                quarry.func_70634_a(floor.func_177958_n() + 0.5, floor.func_177956_o(),
                        floor.func_177952_p() + 0.5);
                session.chaseProgressAt = now;
            }
            return null;
        }
        // No path, or within catch range: move the quarry onto the floor.
        quarry.func_70661_as().func_75499_g();
        quarry.func_70634_a(floor.func_177958_n() + 0.5, floor.func_177956_o(), floor.func_177952_p() + 0.5);
        session.chaseProgressAt = now;
        return null;
    }

    private static StepResult caught(ServerPlayerEntity player, Session session, CompoundNBT data,
                                     Entity quarry) {
        // The caught flag is set before the quarry is removed, so the result holds even if the
        // player relogs before the step advances.
        data.func_74757_a("caught", true);
        quarry.func_70106_y();
        session.actors.remove(quarry.func_110124_au());
        session.client = null;
        player.func_146105_b(new net.minecraft.util.text.StringTextComponent(
                "Caught " + quarry.func_200200_C_().getString() + "!")
                .func_240699_a_(net.minecraft.util.text.TextFormatting.GREEN), true);
        ChronicleProgress.changed(player, "Chronicle chase caught");
        return DONE;
    }

    @Nullable
    private static MobEntity liveMob(ServerWorld world, @Nullable UUID id) {
        Entity entity = id == null ? null : world.func_217461_a(id);
        // Any living mob qualifies, not just story NPCs, so quarry works for both the chase quarry
        // and the escort client.
        return entity instanceof MobEntity && entity.func_70089_S() ? (MobEntity) entity : null;
    }

    /** The session's live client mob (chase quarry or escort client), or null. */
    @Nullable
    static Entity quarry(ServerPlayerEntity player, Session session) {
        return player.field_70170_p instanceof ServerWorld
                ? liveMob((ServerWorld) player.field_70170_p, session.client) : null;
    }

    // --- step hooks -------------------------------------------------------------------------

    /** The context handed to a hook step, with the session's shared scratch map. */
    static ChronicleHooks.Context hookContext(ServerPlayerEntity player, ChronicleMission mission,
                                               ChronicleMission.Step step, Session session,
                                               CompoundNBT active,
                                               @Nullable ChronicleSites.Point point) {
        // The scratch map is made once per session token and reused by every tick and interaction
        // of the hook. endHook removes it.
        Map<String, Object> scratch = ChronicleHooks.SCRATCH.get(session.token);
        if (scratch == null) {
            scratch = new HashMap<>();
            ChronicleHooks.SCRATCH.put(session.token, scratch);
        }
        return new ChronicleHooks.Context(player, mission, step,
                ChronicleState.stepData(active), scratch, point,
                session.token, session.actors);
    }

    /** The live context for whichever hook step a player is on, or null. */
    @Nullable
    static ChronicleHooks.Context liveHookContext(ServerPlayerEntity player) {
        // The context is rebuilt from the live session and saved state. It returns null unless the
        // session's current step is a HOOK and an active mission exists.
        Session session = SESSIONS.get(player.func_110124_au());
        CompoundNBT root = ChronicleState.peek(player);
        CompoundNBT active = root == null ? null : ChronicleState.active(root);
        ChronicleMission mission = session == null ? null : ChronicleRegistry.mission(session.mission);
        ChronicleMission.Step step = mission == null ? null : mission.step(session.step);
        if (step == null || active == null || step.type != ChronicleMission.StepType.HOOK) return null;
        return hookContext(player, mission, step, session, active, point(player, step));
    }

    private static void endHook(@Nullable ServerPlayerEntity player, Session session) {
        // The scratch is dropped even when the hook never began. Only a begun HOOK step whose hook
        // is still installed gets its end callback.
        Map<String, Object> scratch = ChronicleHooks.SCRATCH.remove(session.token);
        if (player == null || !session.begun) return;
        ChronicleMission mission = ChronicleRegistry.mission(session.mission);
        ChronicleMission.Step step = mission == null ? null : mission.step(session.step);
        if (step == null || step.type != ChronicleMission.StepType.HOOK) return;
        ChronicleHooks.Hook hook = ChronicleHooks.find(step.hook);
        if (hook == null) return;
        // Without an active mission the hook ends with empty step data.
        CompoundNBT root = ChronicleState.peek(player);
        CompoundNBT active = root == null ? null : ChronicleState.active(root);
        // When the mission state is already gone, the hook ends on an empty compound, so it can
        // still clean up its own entities without saved data.
        CompoundNBT data = active == null ? new CompoundNBT() : ChronicleState.stepData(active);
        try {
            hook.end(new ChronicleHooks.Context(player, mission, step, data,
                    scratch == null ? new HashMap<>() : scratch, point(player, step),
                    session.token, session.actors));
        } catch (RuntimeException error) {
            // Cleanup must not be the thing that throws.
            IceeramenMod.LOGGER.warn("Chronicle hook {} failed to end: {}", step.hook, error.toString());
        }
    }

    // --- shared helpers ---------------------------------------------------------------------

    /** Resolves any site ref for a step, relocation and grounding included. */
    @Nullable
    static ChronicleSites.Point placeFor(ServerPlayerEntity player,
                                         ChronicleMission.Step step, String ref) {
        // Gives code outside this class access to the same resolution used for at, to and route
        // points.
        return place(player, step, ref);
    }

    /** The step's {@code at} site, relocated and grounded. */
    @Nullable
    static ChronicleSites.Point point(ServerPlayerEntity player, ChronicleMission.Step step) {
        return place(player, step, step.at);
    }

    @Nullable
    static ChronicleSites.Point destination(ServerPlayerEntity player, ChronicleMission.Step step) {
        return place(player, step, step.to);
    }

    @Nullable
    private static ChronicleSites.Point place(ServerPlayerEntity player, ChronicleMission.Step step,
                                              @Nullable String ref) {
        // The ref is resolved against the registry's current site snapshot, so a data reload
        // changes where steps point. A debug relocation applies only while the player's active
        // mission is the one that was relocated.
        ChronicleSites.Point point = ref == null ? null
                : ChronicleRegistry.snapshot().sites.resolve(ref);
        if (point == null) return null;
        Relocation relocation = RELOCATED.get(player.func_110124_au());
        if (relocation != null && relocation.mission.equals(step.mission)) {
            point = relocation.apply(point);
        }
        // Every ref passes through here (at, to and the route) and is grounded.
        return player.field_70170_p instanceof ServerWorld
                ? ground((ServerWorld) player.field_70170_p, point, false) : point;
    }

    /**
     * Snap the point down onto solid ground, returning it UNCHANGED when none can be
     * found. When {@code load} is false, an unloaded chunk is left alone.
     */
    static ChronicleSites.Point ground(ServerWorld world, ChronicleSites.Point point, boolean load) {
        // The height is clamped to 1..255 before any lookup, so points outside that range still
        // search within the world.
        BlockPos pos = new BlockPos(point.x, MathHelper.func_76125_a(point.y, 1, 255), point.z);
        // With load false, an unloaded chunk returns the point unchanged, so resolving sites never
        // loads chunks by itself.
        if (!load && !world.func_72863_F().func_222865_a(
                new net.minecraft.util.math.ChunkPos(pos))) return point;
        if (load) world.func_212866_a_(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4);
        // already standing: solid ground within four blocks below
        for (int below = 1; below <= 4; below++) {
            if (world.func_180495_p(pos.func_177979_c(below)).func_185904_a().func_76230_c()) return point;
        }
        // Further down, up to 48 blocks but never below y 1, the point is moved onto the first
        // solid block. A point at y 80 over ground at y 70 (below = 10) becomes y 71.
        for (int below = 5; below <= 48 && pos.func_177956_o() - below > 0; below++) {
            if (world.func_180495_p(pos.func_177979_c(below)).func_185904_a().func_76230_c()) {
                return point.moved(point.x, pos.func_177956_o() - below + 1, point.z, null);
            }
        }
        // As a last resort, the heightmap surface is used, but only if it lies below the point and
        // above 0. Otherwise the point is returned unchanged.
        int surface = world.func_201676_a(net.minecraft.world.gen.Heightmap.Type.MOTION_BLOCKING_NO_LEAVES,
                point.x, point.z);
        return surface < pos.func_177956_o() && surface > 0
                ? point.moved(point.x, surface, point.z, null) : point;
    }

    // --- relocation (debug) ------------------------------------------------------------------

    private static final Map<UUID, Relocation> RELOCATED = new HashMap<>();

    /** A debug relocation: each site the mission names, moved to a slot on a line ahead of the player. */
    private static final class Relocation {
        final String mission;
        final Map<String, BlockPos> sites = new LinkedHashMap<>();

        Relocation(String mission) {
            this.mission = mission;
        }

        /**
         * Points on sites that were not moved pass through unchanged. A moved point takes the
         * base's height, and only anchored points keep their horizontal offset.
         */
        ChronicleSites.Point apply(ChronicleSites.Point point) {
            BlockPos base = sites.get(point.siteId);
            if (base == null) return point;
            // Anchor-based points keep their horizontal offset from the site, up to 12 blocks.
            ChronicleSites.Site site = ChronicleRegistry.snapshot().sites.all().get(point.siteId);
            // The offset is clamped per axis to -12..12. An anchor 30 blocks east of its site
            // lands 12 blocks east of the moved base.
            int dx = point.anchor != null && site != null
                    ? MathHelper.func_76125_a(point.x - site.x, -12, 12) : 0;
            int dz = point.anchor != null && site != null
                    ? MathHelper.func_76125_a(point.z - site.z, -12, 12) : 0;
            return point.moved(base.func_177958_n() + dx, base.func_177956_o(),
                    base.func_177952_p() + dz, " (here)");
        }
    }

    /** Returns the relocation summary lines, or null when there is no mission to move. */
    @Nullable
    static java.util.List<String> relocateHere(ServerPlayerEntity player) {
        CompoundNBT root = ChronicleState.peek(player);
        String missionId = root == null ? null : ChronicleState.activeMission(root);
        ChronicleMission mission = ChronicleRegistry.mission(missionId);
        if (mission == null) return null;
        ChronicleSites sites = ChronicleRegistry.snapshot().sites;
        // Each site is placed once, the first time a step names it.
        Relocation relocation = new Relocation(mission.id);
        // The player's yaw becomes a horizontal unit vector. At yaw 0 it is (0, 1), straight along
        // +z, the direction the player faces.
        double yaw = Math.toRadians(player.field_70177_z);
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw); // unit vector ahead of the player
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (ChronicleMission.Step step : mission.steps) {
            // Every ref a step names: at, to and the route points.
            java.util.List<String> refs = new java.util.ArrayList<>();
            refs.add(step.at);
            refs.add(step.to);
            refs.addAll(step.route);
            for (String ref : refs) {
                ChronicleSites.Point point = ref == null ? null : sites.resolve(ref);
                if (point == null || relocation.sites.containsKey(point.siteId)) continue;
                // Sites take slots 10, 24, 38 and so on blocks ahead, in the order steps first
                // name them. Every slot uses the player's current floored height.
                int distance = 10 + 14 * relocation.sites.size(); // fixed slots along the line
                BlockPos at = new BlockPos(
                        MathHelper.func_76128_c(player.func_226277_ct_() + fx * distance),
                        MathHelper.func_76128_c(player.func_226278_cu_()),
                        MathHelper.func_76128_c(player.func_226281_cx_() + fz * distance));
                relocation.sites.put(point.siteId, at);
                lines.add(point.siteId + " -> "
                        + at.func_177958_n() + " " + at.func_177956_o() + " " + at.func_177952_p());
            }
        }
        RELOCATED.put(player.func_110124_au(), relocation);
        // Ending the session removes actors at the old sites, so the next tick respawns them at
        // the relocated spots.
        endSession(player, "relocated for a test run"); // fresh spawn at the new spot
        ChronicleProgress.changed(player, "Chronicle relocated");
        return lines;
    }

    static void clearRelocation(UUID player) {
        RELOCATED.remove(player);
    }

    static boolean isRelocated(UUID player) {
        return RELOCATED.containsKey(player);
    }

    private static void warnOnce(ServerPlayerEntity player, Session session, String message) {
        // A message equal to the current notice is dropped. The same warning shows again only
        // after some other notice has replaced it.
        if (message.equals(session.notice)) return;
        session.notice = message;
        IceeramenMod.LOGGER.warn("Chronicle {} {}: {}", session.mission, session.step, message);
        player.func_146105_b(new net.minecraft.util.text.StringTextComponent(message)
                .func_240699_a_(net.minecraft.util.text.TextFormatting.RED), false);
    }

    static String describe(@Nullable Session session) {
        if (session == null) {
            return "no live session";
        }
        // Produces for example "m1/s2 attempt 0, begun, 3 actor(s) (Ambush! Protect your client)".
        // The actor and notice parts are left out when empty or null.
        return String.format(Locale.ROOT, "%s/%s attempt %d, %s%s%s", session.mission, session.step,
                session.attempt, session.begun ? "begun" : "waiting",
                session.actors.isEmpty() ? "" : ", " + session.actors.size() + " actor(s)",
                session.notice == null ? "" : " (" + session.notice + ")");
    }

    /**
     * Horizontal distance only, measured to the centre of the point's block. Height is ignored, so
     * hills and stairs do not change escort progress.
     */
    private static double flat(Entity entity, ChronicleSites.Point point) {
        double dx = entity.func_226277_ct_() - (point.x + 0.5);
        double dz = entity.func_226281_cx_() - (point.z + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    // --- shared mechanics -------------------------------------------------------------------

    @Nullable
    private static ShinobiNpcEntity.CustomEntity liveNpc(ServerWorld world, @Nullable UUID id) {
        if (id == null) return null;
        Entity entity = world.func_217461_a(id);
        return entity instanceof ShinobiNpcEntity.CustomEntity && entity.func_70089_S()
                ? (ShinobiNpcEntity.CustomEntity) entity : null;
    }

    /**
     * Keeps the INTERACT/DIALOGUE contact at its site: spawned when the player comes
     * within 48 blocks, removed beyond 96 or when crowded, and facing the player otherwise.
     */
    private static void upkeepContact(ServerPlayerEntity player, ChronicleMission.Step step,
                                      Session session, @Nullable ChronicleSites.Point point) {
        if (point == null || step.actor == null) return;
        ServerWorld world = (ServerWorld) player.field_70170_p;
        double distanceSq = player.func_70092_e(point.x + 0.5, point.y, point.z + 0.5);
        // If several actors are alive, the last one in the list is taken as the contact.
        ShinobiNpcEntity.CustomEntity contact = null;
        for (UUID id : session.actors) {
            Entity entity = world.func_217461_a(id);
            if (entity instanceof ShinobiNpcEntity.CustomEntity && entity.func_70089_S()) {
                contact = (ShinobiNpcEntity.CustomEntity) entity;
            }
        }
        // A withdrawing boss near the site holds it; no contact spawns meanwhile.
        if (contact == null && distanceSq <= CONTACT_RANGE * CONTACT_RANGE) {
            if (NpcFightRuntime.bossWithdrawingNear(player.func_110124_au(), world,
                    point.x + 0.5, point.y, point.z + 0.5, 24.0)) {
                return;
            }
            session.actors.clear();
            contact = ChronicleActors.spawn(player, session.token, ChronicleActors.Role.CONTACT,
                    step.actor.template, Math.max(1, ProgressionSystem.getLevel(player)),
                    new BlockPos(point.x, point.y, point.z), step.actor.nameKey(),
                    step.actor.skin, ChronicleActors.squad(player));
            if (contact != null) {
                session.actors.add(contact.func_110124_au());
                session.begun = true;
            }
        } else if (contact != null && distanceSq > 96.0 * 96.0) {
            removeActors(player.func_184102_h(), session);
            session.begun = false;
        } else if (contact != null && ChronicleActors.crowded(world, contact)) {
            // Too crowded: remove the contact; it spawns again on a later tick.
            removeActors(player.func_184102_h(), session);
        } else if (contact != null) {
            ChronicleActors.face(contact, player);
        }
    }

    private static void countCast(ServerPlayerEntity player, CompoundNBT active) {
        CompoundNBT data = ChronicleState.stepData(active);
        // The count lives in the step data, so a CAST step resumes with its count after a relog.
        data.func_74768_a("count", data.func_74762_e("count") + 1);
        ChronicleProgress.changed(player, "Chronicle drill");
    }

    private static void advance(ServerPlayerEntity player, CompoundNBT root, ChronicleMission mission,
                                ChronicleMission.Step step, @Nullable String jump, int hops) {
        // Flags are written before the next step is chosen, so a following BRANCH step in the same
        // chain sees them.
        for (String flag : step.setFlags) ChronicleState.setFlag(root, flag, true);
        for (String flag : step.clearFlags) ChronicleState.setFlag(root, flag, false);
        // Next-step rule: the jump if set, else the declared next. A null id means the step that
        // follows in the mission, and "END" means completion. An unknown id also yields null and
        // so completes the mission.
        String nextId = jump != null ? jump : step.next;
        ChronicleMission.Step next = nextId == null ? mission.following(step)
                : ("END".equals(nextId) ? null : mission.step(nextId));
        // The finished step's session is ended before the new step is entered, so its actors and
        // dialogue are gone before the next step's tick runs.
        endSession(player, "step " + step.id + " done");
        if (next == null) {
            ChronicleProgress.complete(player, mission);
            return;
        }
        ChronicleState.enterStep(root, next.id);
        ChronicleProgress.changed(player, "Chronicle step");
        // Tick the next step right away, chaining at most MAX_HOPS steps.
        if (hops < MAX_HOPS) {
            tickPlayer(player, hops + 1);
        }
    }

    /**
     * Debug credit: walk the remaining steps and complete the mission through the
     * normal completion path.
     */
    static boolean creditRemaining(ServerPlayerEntity player, ChronicleMission mission) {
        // When the active mission differs from the one credited, the credited mission is started
        // from its first step before the walk.
        CompoundNBT root = ChronicleState.root(player);
        CompoundNBT active = ChronicleState.active(root);
        if (active == null || !mission.id.equals(active.func_74779_i("mission"))) {
            active = ChronicleState.begin(root, mission.id, mission.steps.get(0).id,
                    player.field_70170_p.func_82737_E());
        }
        endSession(player, "credited");
        ChronicleMission.Step step = mission.step(active.func_74779_i("step"));
        if (step == null) step = mission.steps.get(0);
        // Walk each step along its completion edge; the guard stops endless loops.
        int guard = 0;
        // The guard allows four visits per step. A 5-step mission walks at most 20 steps, so a
        // loop of steps cannot run forever, and the mission is completed even when the guard runs
        // out.
        while (step != null && guard++ < mission.steps.size() * 4) {
            if (!step.id.equals(active.func_74779_i("step"))) {
                ChronicleState.enterStep(root, step.id);
            }
            String jump = null;
            // Branches are judged on the flags set so far in this walk, in the same first-match
            // order as tickStep.
            if (step.type == ChronicleMission.StepType.BRANCH) {
                jump = step.otherwise;
                for (ChronicleMission.Case branch : step.cases) {
                    boolean match = true;
                    for (String flag : branch.flags) match &= ChronicleState.hasFlag(root, flag);
                    for (String flag : branch.notFlags) match &= !ChronicleState.hasFlag(root, flag);
                    if (match) {
                        jump = branch.next;
                        break;
                    }
                }
            } else if (step.type == ChronicleMission.StepType.DIALOGUE && !step.choices.isEmpty()) {
                // Credit takes the first choice.
                ChronicleMission.Choice first = step.choices.get(0);
                for (String flag : first.setFlags) ChronicleState.setFlag(root, flag, true);
                jump = first.next;
            } else if (step.type == ChronicleMission.StepType.HOOK) {
                // Hooks that run on credit get a throwaway context, off the live scratch.
                ChronicleHooks.Hook hook = ChronicleHooks.find(step.hook);
                // Only hooks that declare runsOnCredit are ticked, with an empty token, no site, a
                // throwaway scratch map and an empty actor list. Any other step type, and other
                // hooks, follow their declared edges.
                if (hook != null && hook.runsOnCredit()) {
                    String result;
                    try {
                        result = hook.tick(new ChronicleHooks.Context(player, mission, step,
                                ChronicleState.stepData(active), new HashMap<>(),
                                null, "", new ArrayList<>()));
                    } catch (RuntimeException failure) { // one bad plugin must not deny the credit
                        IceeramenMod.LOGGER.error("Chronicle {}.{}: credited hook {} failed for {}",
                                mission.id, step.id, step.hook, player.func_195047_I_(), failure);
                        result = null;
                    }
                    if (result == null) {
                        // A hook that cannot complete yet leaves the mission on this step,
                        // keeping the flags walked so far.
                        ChronicleProgress.changed(player, "Chronicle credit waits");
                        return false;
                    }
                    // A "+" or an unknown step id leaves jump null, so the walk follows the step's
                    // declared edge.
                    if (!"+".equals(result)
                            && (mission.step(result) != null || "END".equals(result))) {
                        jump = result;
                    }
                }
            }
            for (String flag : step.setFlags) ChronicleState.setFlag(root, flag, true);
            for (String flag : step.clearFlags) ChronicleState.setFlag(root, flag, false);
            String nextId = jump != null ? jump : step.next;
            step = nextId == null ? mission.following(step)
                    : ("END".equals(nextId) ? null : mission.step(nextId));
        }
        ChronicleProgress.complete(player, mission);
        return true;
    }

    /** Advance the live step as if completed; a dialogue step takes its first choice. */
    static boolean skipStep(ServerPlayerEntity player) {
        CompoundNBT root = ChronicleState.peek(player);
        CompoundNBT active = root == null ? null : ChronicleState.active(root);
        ChronicleMission mission = active == null ? null : ChronicleRegistry.mission(active.func_74779_i("mission"));
        ChronicleMission.Step step = mission == null ? null : mission.step(active.func_74779_i("step"));
        if (step == null) return false;
        String jump = null;
        // Only a DIALOGUE with choices gets special handling. Every other step is skipped along
        // its declared edge, including a BRANCH, whose otherwise and cases are not consulted.
        if (step.type == ChronicleMission.StepType.DIALOGUE && !step.choices.isEmpty()) {
            ChronicleMission.Choice first = step.choices.get(0);
            for (String flag : first.setFlags) ChronicleState.setFlag(root, flag, true);
            jump = first.next;
        }
        advance(player, root, mission, step, jump, 0);
        return true;
    }

    private static void resetStep(ServerPlayerEntity player, Session session, String notice, long delay) {
        // The actors are removed and the kill counters zeroed, so the next begin spawns a full new
        // group after the delay.
        removeActors(player.func_184102_h(), session);
        session.begun = false;
        session.enemiesKilled = 0;
        session.enemiesSpawned = 0;
        session.retryAt = player.field_70170_p.func_82737_E() + delay;
        session.notice = notice;
        player.func_146105_b(new net.minecraft.util.text.StringTextComponent(notice)
                .func_240699_a_(net.minecraft.util.text.TextFormatting.YELLOW), true);
        ChronicleProgress.changed(player, "Chronicle step reset");
    }

    static void onMissionStarted(ServerPlayerEntity player, ChronicleMission mission) {
        // Any previous session is ended and the new mission is ticked at once, so its first step
        // starts without waiting up to 5 ticks.
        endSession(player, "mission started");
        tickPlayer(player, 0);
    }

    static void endSession(ServerPlayerEntity player, String reason) {
        Session session = SESSIONS.remove(player.func_110124_au());
        // The player's dialogue is closed even when no session exists, so a dialogue left over
        // from a marker or another path is not left open.
        ChronicleDialogue.closeFor(player.func_110124_au());
        if (session == null) return;
        ChoreWorkPose.stop(player, session);
        // The work pose stops first and the hook ends before removeActors, so the hook can still
        // reach the session's actors. An active fight is stopped last.
        endHook(player, session); // before the actors die, in case the hook wants them
        removeActors(player.func_184102_h(), session);
        if (session.fightPending) {
            NpcFightRuntime.stop(player.func_110124_au());
        }
    }

    /**
     * Variant for when only the owner's UUID is known. The player may be offline or null, in which
     * case the hook's end callback is skipped but actors are still removed through the server.
     */
    static void endSession(UUID owner, @Nullable MinecraftServer server) {
        Session session = SESSIONS.remove(owner);
        ChronicleDialogue.closeFor(owner);
        if (session == null) return;
        ServerPlayerEntity player = server == null ? null : server.func_184103_al().func_177451_a(owner);
        ChoreWorkPose.stop(player, session);
        endHook(player, session);
        removeActors(server, session);
        if (session.fightPending) {
            NpcFightRuntime.stop(owner);
        }
    }

    /** With {@code neverFaster}, caps each actor's pace at its template's; {@code level} is unused. */
    static void rampSpeed(Session session, int level,
                          List<ShinobiNpcEntity.CustomEntity> group, boolean neverFaster) {
        // The eliminate path passes false and so returns here. Only escort ambushes reach the cap
        // below.
        if (!neverFaster) {
            return;
        }
        for (ShinobiNpcEntity.CustomEntity npc : group) {
            NpcMovementPace.capAtTemplate(npc);
        }
    }

    private static void removeActors(@Nullable net.minecraft.server.MinecraftServer server, Session session) {
        if (server != null) {
            // Every loaded world is searched, because actors may be in a world other than the
            // owner's. Controls are released per world for the whole actor set.
            for (net.minecraft.world.server.ServerWorld world : server.func_212370_w()) {
                for (UUID id : session.actors) {
                    Entity entity = world.func_217461_a(id);
                    if (entity != null) {
                        entity.func_70106_y();
                    }
                }
                if (!session.actors.isEmpty()) {
                    net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime.releaseControls(world,
                            new java.util.HashSet<>(session.actors));
                }
            }
        }
        // The list is cleared even without a server, so no stale UUIDs are carried into the next
        // spawn.
        session.actors.clear();
    }

    private static void onFightOutcome(NpcFightRuntime.Encounter encounter, NpcFightSpec.Outcome outcome) {
        Session session = SESSIONS.get(encounter.owner);
        // Outcomes are ignored unless this player's session is waiting on a fight and its step is
        // a BOSS or SCENE whose fight id equals the encounter's character.
        if (session == null || !session.fightPending) return;
        ChronicleMission mission = ChronicleRegistry.mission(session.mission);
        ChronicleMission.Step step = mission == null ? null : mission.step(session.step);
        if (step == null || (step.type != ChronicleMission.StepType.BOSS
                && step.type != ChronicleMission.StepType.SCENE) || !encounter.spec.character.equals(step.fight)) {
            return; // someone else's fight
        }
        // Only stored here; tickBoss acts on it in the normal step flow.
        session.fightOutcome = outcome; // handled on the next step tick
    }

    // --- public notifications (kills, dialogue, world events) -------------------------------

    /** The player finished a dialogue, possibly with a choice. */
    static void onDialogueFinished(ServerPlayerEntity player, String token, String mission,
                                   String step, @Nullable String choice) {
        Session session = SESSIONS.get(player.func_110124_au());
        // The token, mission and step must all match, so a dialogue finished after its step
        // changed has no effect.
        if (session == null || !session.token.equals(token) || !session.mission.equals(mission)
                || !session.step.equals(step)) {
            return; // stale report from a previous attempt
        }
        session.dialogueOpen = false;
        session.dialogueFinished = true;
        session.dialogueChoice = choice;
        // Ticking right away lets the chosen branch run within this call rather than on the next
        // step tick.
        tickPlayer(player, 0); // branch immediately, not 250ms later
    }

    /** The player closed the dialogue: offer it again after a delay. */
    static void onDialogueDismissed(ServerPlayerEntity player, String token) {
        Session session = SESSIONS.get(player.func_110124_au());
        if (session == null || !session.token.equals(token)) {
            return;
        }
        session.dialogueOpen = false;
        // Same effect as an expiry: the dialogue is offered again DIALOGUE_REOFFER_TICKS from now.
        session.dialogueOfferAt = player.field_70170_p.func_82737_E() + DIALOGUE_REOFFER_TICKS;
    }

    /** The player right-clicked an NPC; true when a chronicle system handled it. */
    static boolean onInteract(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity npc) {
        // Summons and records get the click first. The session path runs only for NPCs tagged with
        // the player's own session token.
        if (ChronicleSummons.onInteract(player, npc)) return true;
        if (ChronicleRecords.onInteract(player, npc)) return true;
        Session session = SESSIONS.get(player.func_110124_au());
        String token = ChronicleActors.session(npc);
        if (session == null || token == null || !session.token.equals(token)) {
            return false;
        }
        ChronicleMission mission = ChronicleRegistry.mission(session.mission);
        ChronicleMission.Step step = mission == null ? null : mission.step(session.step);
        if (step == null) return false;
        if (step.type == ChronicleMission.StepType.INTERACT) {
            session.interacted = true;
            tickPlayer(player, 0);
            return true;
        }
        // HOOK: the hook decides whether the interaction counts.
        if (step.type == ChronicleMission.StepType.HOOK) {
            ChronicleHooks.Context context = liveHookContext(player);
            ChronicleHooks.Hook hook = ChronicleHooks.find(step.hook);
            if (context != null && hook != null && hook.interact(context, npc)) {
                tickPlayer(player, 0);
            }
            return true; // a chronicle actor is never opened like a village NPC
        }
        // Only the current quarry can be caught by hand. Clicking it before the last route point
        // has been passed still returns true, without catching it.
        if (step.type == ChronicleMission.StepType.CHASE && npc.func_110124_au().equals(session.client)) {
            // Only a cornered quarry (past the last route point) can be caught by hand.
            CompoundNBT root = ChronicleState.peek(player);
            CompoundNBT active = root == null ? null : ChronicleState.active(root);
            if (active != null && ChronicleState.stepData(active).func_74762_e("leg")
                    >= step.route.size()) {
                caught(player, session, ChronicleState.stepData(active), npc);
            }
            tickPlayer(player, 0);
            return true;
        }
        // A click on the contact opens the dialogue, unless it is already open or finished. The
        // return is true either way, so the NPC is never opened as an ordinary one.
        if (step.type == ChronicleMission.StepType.DIALOGUE && !session.dialogueOpen
                && !session.dialogueFinished) {
            session.dialogueOpen = ChronicleDialogue.open(player, session.token, mission, step);
        }
        return true;
    }

    /** A chronicle actor died: mark the client down, or count an enemy. */
    static void onActorDeath(ShinobiNpcEntity.CustomEntity npc) {
        String token = ChronicleActors.session(npc);
        if (token == null) return;
        // The session is found by token and actor membership. Only the first match is updated.
        for (Session session : SESSIONS.values()) {
            if (!session.token.equals(token) || !session.actors.contains(npc.func_110124_au())) continue;
            // The client's death only flags clientDown, which the escort tick acts on. Any other
            // member counts as a killed enemy, and the owner's HUD is refreshed if the owner is
            // online.
            if (npc.func_110124_au().equals(session.client)) {
                session.clientDown = true;
            } else {
                session.enemiesKilled++;
                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                ServerPlayerEntity owner = server == null ? null
                        : server.func_184103_al().func_177451_a(session.owner);
                if (owner != null) {
                    ChronicleProgress.changed(owner, "Chronicle enemy down");
                }
            }
            return;
        }
    }

    /** The owner died: an eliminate or escort step in progress starts over. */
    static void onOwnerDeath(ServerPlayerEntity player) {
        Session session = SESSIONS.get(player.func_110124_au());
        // Only begun steps with spawned actors react. Any other step, or one not yet started, is
        // unaffected by the player's death.
        if (session == null || !session.begun || session.actors.isEmpty()) return;
        ChronicleMission mission = ChronicleRegistry.mission(session.mission);
        ChronicleMission.Step step = mission == null ? null : mission.step(session.step);
        if (step != null && step.type == ChronicleMission.StepType.ELIMINATE) {
            resetStep(player, session, "You fell: return to the fight to try again", 100L);
        } else if (step != null && step.type == ChronicleMission.StepType.ESCORT) {
            CompoundNBT root = ChronicleState.peek(player);
            CompoundNBT active = root == null ? null : ChronicleState.active(root);
            if (active == null) return;
            restartEscort(player, session, ChronicleState.stepData(active),
                    "You fell: your client waits at the start again", step.retryTicks);
        }
    }

    /**
     * A jutsu cast: counts for the live CAST step of that move when cast inside its
     * site, measured from {@code from} when given.
     */
    public static void onPlayerCast(@Nullable ServerPlayerEntity player, String moveId) {
        // Delegates with no origin, so the player's own position decides whether the cast is
        // inside the site.
        onPlayerCast(player, moveId, null);
    }

    public static void onPlayerCast(@Nullable ServerPlayerEntity player, String moveId,
                                    @Nullable net.minecraft.util.math.vector.Vector3d from) {
        // Counts a cast directly, apart from the history polling in tickStep, provided the live
        // step is a CAST for this move and the cast origin lies inside the site radius. Steps
        // without a site accept casts anywhere.
        if (player == null) return;
        Session session = SESSIONS.get(player.func_110124_au());
        if (session == null) return;
        ChronicleMission mission = ChronicleRegistry.mission(session.mission);
        ChronicleMission.Step step = mission == null ? null : mission.step(session.step);
        CompoundNBT root = ChronicleState.peek(player);
        CompoundNBT active = root == null ? null : ChronicleState.active(root);
        if (step == null || active == null || step.type != ChronicleMission.StepType.CAST
                || !step.move.equals(moveId)) {
            return;
        }
        ChronicleSites.Point point = point(player, step);
        net.minecraft.util.math.vector.Vector3d at = from == null ? player.func_213303_ch() : from;
        if (point != null && !point.contains(at.field_72450_a, at.field_72448_b, at.field_72449_c,
                step.radius)) {
            return;
        }
        countCast(player, active);
    }

    @SubscribeEvent
    public static void onServerStopping(FMLServerStoppingEvent event) {
        // Only the in-memory maps and dialogues are cleared. No entities are removed here, and the
        // listening flag stays set.
        SESSIONS.clear();
        RELOCATED.clear();
        ChronicleDialogue.clear();
    }
}
