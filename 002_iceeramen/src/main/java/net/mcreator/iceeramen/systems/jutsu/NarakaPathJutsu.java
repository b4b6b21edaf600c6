/*
 * Runs the King of Hell summon on the server. Players, Pain NPCs and story actors all cast through
 * one private path, which spawns a king entity and registers a Session under its owner, its body,
 * its world and each entity it holds. A world-tick handler moves each session through its
 * lifecycle. The repair variant pins one patient at the mouth anchor and heals it and restores its
 * chakra over time. The interrogate variant pulls up to two hostile targets into the hands, then
 * stuns, damages and drains them in pulses. Dismissal releases the held entities and refunds or
 * sets a cooldown, while forget later drops every index entry and the chunk ticket.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiProfile;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.server.TicketType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class NarakaPathJutsu {
  /**
   * Unlock id a non-boss, non-story owner must hold, together with the general Rinnegan unlock and
   * the per-variant unlock, before cast accepts the request.
   */
  public static final String NARAKA_UNLOCK = "iceeramen:rinnegan_naraka_path";
  /**
   * Capture radius for ordinary owners, measured from the mouth anchor; captureRange swaps in the
   * story radius for story-actor owners.
   */
  private static final double CAPTURE_RANGE = 5.0D;
  public static final double STORY_CAPTURE_RANGE = 16.0D;
  /** Ticks a story actor's summon stays in the ready phase before it is dismissed. */
  private static final int STORY_READY_TICKS = 120;
  /**
   * Live sessions keyed by owner UUID. Holding an entry here is what limits an owner to one
   * summon, and it is also what hasKing reports.
   */
  private static final Map<UUID, Session> OWNERS = new HashMap<>();
  /**
   * Sessions keyed by the king entity's UUID, so entity callbacks such as canDamage, destroy and
   * onRemoved can find their session.
   */
  private static final Map<UUID, Session> BODIES = new HashMap<>();
  /**
   * Sessions grouped per world by identity, which lets the world tick visit only its own sessions;
   * the linked set keeps them in cast order.
   */
  private static final Map<ServerWorld, Set<Session>> WORLDS = new IdentityHashMap<>();
  /**
   * Sessions keyed by the UUID of each entity a king currently holds, whether a repair patient or
   * a captured target. release removes an entry only when it still maps to that session.
   */
  private static final Map<UUID, Session> OCCUPANTS =
      new HashMap<>();
  /**
   * Holds the entity that pin is moving on the current thread, so other code can tell a pin move
   * apart from an ordinary one through isPositioningOccupant.
   */
  private static final ThreadLocal<LivingEntity> POSITIONING_OCCUPANT =
      new ThreadLocal<>();
  /**
   * Chunk ticket type keyed by the king's UUID. cast adds a ticket at the king's chunk and forget
   * removes it with the same arguments.
   */
  private static final TicketType<UUID> CHUNK_TICKET =
      TicketType.func_219484_a("iceeramen_king_of_hell", UUID::compareTo);

  private NarakaPathJutsu() {}

  public static boolean cast(JutsuCastContext context) {
    return cast(RinneganCast.player(context));
  }

  /**
   * NPC entry. It refuses when the actor can't cast the id or the technique is suppressed, and it
   * refuses REPAIR while a positive remaining value is recorded for the actor's owner and that id.
   */
  public static boolean castNpc(PainPathEntity actor, String id) {
    if (!actor.canCast(id) || PainTechnique.suppressed(actor, id)) return false;
    if (KingOfHellLifecycle.Variant.REPAIR.id.equals(id)
        && RinneganCombatContext.remaining(RinneganCombatContext.owner(actor), id) > 0) {
      return false;
    }
    return cast(RinneganCast.npc(actor, id));
  }

  /**
   * Story entry. It needs an active story actor that has learned the id and has no king yet;
   * hasKing is checked here because the shared path reports an existing king with a message
   * instead.
   */
  public static boolean castStory(LivingEntity actor, String id) {
    if (!RinneganStoryActors.active(actor)
        || !RinneganCast.learned(actor, id)
        || hasKing(actor)) return false;
    return cast(RinneganCast.story(actor, id));
  }

  /**
   * Shared cast path. It validates the owner, picks a position, spends chakra, builds and indexes
   * a Session, and then adds the king to the world. It returns false on every rejection, and it
   * suppresses the generic failure message where it has already sent its own.
   */
  private static boolean cast(RinneganCast context) {
    LivingEntity owner = RinneganCombatContext.owner(context.actor());
    KingOfHellLifecycle.Variant variant = KingOfHellLifecycle.Variant.forId(
        context.getRequirement().getId());
    // An unknown variant id, a missing or dead owner, or an owner that is itself held by a king
    // ends the cast at once.
    if (variant == null || owner == null || !owner.func_70089_S() || owner.field_70128_L
        || isOccupant(owner)) return false;
    // Boss and story owners skip the unlock checks and need only an active Rinnegan and the
    // variant learned; all other owners need the Rinnegan active and three unlocks.
    if (RinneganCombatContext.isBoss(owner) || RinneganStoryActors.isStoryActor(owner)) {
      if (!RinneganCast.rinnegan(owner) || !RinneganCast.learned(owner, variant.id)) return false;
    } else if (owner.func_175149_v() || !DojutsuStateSystem.isRinneganActive(owner)
        || !ShinobiUnlockService.hasUnlock(owner, "iceeramen:rinnegan_unlock")
        || !ShinobiUnlockService.hasUnlock(owner, NARAKA_UNLOCK)
        || !ShinobiUnlockService.hasUnlock(owner, "iceeramen:" + variant.id + "_unlock")) {
      return false;
    }
    // Only one king per owner. A second cast tells the caster so instead of replacing the existing
    // summon.
    if (OWNERS.containsKey(owner.func_110124_au())) {
      RinneganCast.message(
          context.actor(), new StringTextComponent("You already have a King of Hell summoned."), true);
      context.suppressFailureMessage();
      return false;
    }
    ServerWorld world = (ServerWorld) owner.field_70170_p;
    KingOfHellEntity king = new KingOfHellEntity(KingOfHellEntities.KING_OF_HELL, world);
    // When the caster is not the owner, as with NPC and story contexts, or the owner is a boss,
    // the position is snapped to ground four blocks along the caster's look vector. Otherwise the
    // owner-side placement search is used.
    Vector3d position =
        context.actor() != owner || RinneganCombatContext.isBoss(owner)
            ? PainTechnique.ground(king,
                context.actor().func_213303_ch().func_178787_e(
                    context.actor().func_70040_Z().func_186678_a(4.0D)),
                Collections.emptyList())
            : placement(owner, king);
    // A Pain NPC may only place a repair king at a point its squad considers secluded; this check
    // is silent, with no message.
    if (position != null
        && context.actor() instanceof PainPathEntity
        && variant == KingOfHellLifecycle.Variant.REPAIR
        && !PainTactics.secluded(PainTechnique.squad(context.actor()), position)) return false;
    if (position == null) {
      RinneganCast.message(
          context.actor(),
          new StringTextComponent(
              "King of Hell needs clear ground or open water. Aim at either surface when airborne."),
          true);
      context.suppressFailureMessage();
      return false;
    }
    KingOfHellPose.INSTANCE.sample(KingOfHellLifecycle.Phase.READY, 0D, 0D);
    // Chakra is read before and after spending so that paid records what was actually removed. For
    // example, 300 before and 250 after gives 50; a negative difference is clamped to 0. dismiss
    // refunds exactly this amount.
    double before = JutsuCombatService.getRawChakra(context.actor(), variant.id);
    if (!context.spendChakra(variant.chakra)) return false;
    double paid = Math.max(
        0D, before - JutsuCombatService.getRawChakra(context.actor(), variant.id));
    Session session =
        new Session(owner, king, variant, context.getSlot(), paid);
    // The payer is the caster, which can differ from the owner; refunds go to the payer, and so
    // does the cooldown for Pain interrogate casts.
    session.payer = context.actor();
    king.initialize(owner, session.state, position);
    // The session is indexed before the king is added to the world. If adding fails, forget
    // removes all three entries and the paid chakra is refunded.
    OWNERS.put(owner.func_110124_au(), session);
    BODIES.put(king.func_110124_au(), session);
    WORLDS.computeIfAbsent(world, ignored -> new LinkedHashSet<>()).add(session);
    if (!world.func_217376_c(king)) {
      forget(session);
      RinneganCast.refund(context.actor(), paid, variant.id);
      return false;
    }
    // The ticket is taken at the chunk the king occupies after it is added, and the chunk is
    // stored so forget can remove the identical ticket.
    session.chunk = new ChunkPos(king.func_233580_cy_());
    world.func_72863_F().func_217228_a(
        CHUNK_TICKET, session.chunk, 2, king.func_110124_au());
    return true;
  }

  /**
   * Recasting the same variant dismisses it as MANUAL and suppresses that technique for the owner.
   * It returns true without dismissing when the owner is itself held, which consumes the recast. A
   * different variant id returns false.
   */
  public static boolean dismissRecast(LivingEntity owner, String requirementId) {
    Session session = OWNERS.get(owner.func_110124_au());
    if (session == null || !session.state.variant.id.equals(requirementId)) return false;
    if (isOccupant(owner)) return true;
    PainTechnique.suppress(owner, requirementId);
    dismiss(session, KingOfHellLifecycle.End.MANUAL);
    return true;
  }

  public static boolean hasKing(LivingEntity owner) {
    return OWNERS.containsKey(owner.func_110124_au());
  }

  /**
   * Returns the king only for a repair session still in READY whose king is not flagged dead,
   * meaning it can still accept a patient; otherwise it returns null.
   */
  public static KingOfHellEntity readyRepair(LivingEntity owner) {
    Session session = OWNERS.get(owner.func_110124_au());
    return session == null || session.state.variant != KingOfHellLifecycle.Variant.REPAIR
            || session.state.phase() != KingOfHellLifecycle.Phase.READY || session.king.field_70128_L
        ? null : session.king;
  }

  /**
   * A repair patient leaving ends the whole summon as COMPLETED. A captured target is only
   * released and ejected, so the other hand keeps its target.
   */
  public static void releasePatient(LivingEntity patient) {
    Session session = OCCUPANTS.get(patient.func_110124_au());
    if (session == null) return;
    if (session.state.variant == KingOfHellLifecycle.Variant.REPAIR) {
      dismiss(session, KingOfHellLifecycle.End.COMPLETED);
    } else {
      release(session, patient, true);
    }
  }

  public static boolean isManaged(KingOfHellEntity king) { return session(king) != null; }

  /**
   * False on the client or for a null entity or world. The stored session must also belong to the
   * entity's current world and must not be dismissing, so stale entries from another world don't
   * count.
   */
  public static boolean isOccupant(Entity entity) {
    if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
      return false;
    }
    Session session = OCCUPANTS.get(entity.func_110124_au());
    return session != null && session.world == entity.field_70170_p
        && session.state.phase() != KingOfHellLifecycle.Phase.DISMISSING;
  }

  public static boolean isCaptive(Entity entity) {
    return isOccupant(entity)
        && OCCUPANTS.get(entity.func_110124_au()).state.variant
            == KingOfHellLifecycle.Variant.INTERROGATE;
  }

  public static boolean isRepairing(Entity entity) {
    return isOccupant(entity)
        && OCCUPANTS.get(entity.func_110124_au()).state.variant
            == KingOfHellLifecycle.Variant.REPAIR;
  }

  /**
   * Held entities can't cast anything, except that a repairing patient may still cast the
   * "rinnegan" requirement.
   */
  public static boolean blocksCast(Entity entity, String requirementId) {
    return isOccupant(entity) && (!isRepairing(entity) || !"rinnegan".equals(requirementId));
  }

  /**
   * Remaining hold time for control displays: 100 ticks while repairing, 184 while pulling, 120
   * otherwise, minus elapsed phase time. For example, pulling with 30 ticks elapsed reports 154,
   * and with 200 elapsed the result of minus 16 is clamped to 1.
   */
  public static int controlTicks(Entity entity) {
    if (!isOccupant(entity)) return 0;
    Session session = OCCUPANTS.get(entity.func_110124_au());
    int total =
        session.state.phase() == KingOfHellLifecycle.Phase.REPAIRING
            ? 5 * 20
            : session.state.phase() == KingOfHellLifecycle.Phase.PULLING
                ? 9 * 20 + 4
                : 6 * 20;
    // Never report less than one tick while the entity is still held.
    return Math.max(1, total - session.state.elapsed(session.world.func_82737_E()));
  }

  /**
   * Used on logout, travel, dimension change and death. An entity that owns a king dismisses it,
   * and an entity held by a king is released without ejection, since it is leaving anyway; both
   * can apply to the same entity.
   */
  public static void ownerCleanup(Entity entity) {
    if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) return;
    Session owned = OWNERS.get(entity.func_110124_au());
    if (owned != null) dismiss(owned, KingOfHellLifecycle.End.OWNER_CLEANUP);
    Session occupied = OCCUPANTS.get(entity.func_110124_au());
    // The cast is sound because only LivingEntity values are ever put into OCCUPANTS.
    if (occupied != null) release(occupied, (LivingEntity) entity, false);
  }

  public static void rinneganEnded(LivingEntity owner) {
    Session session = OWNERS.get(owner.func_110124_au());
    if (session != null) dismiss(session, KingOfHellLifecycle.End.OWNER_CLEANUP);
  }

  /**
   * The owner and any repairing patient can never hurt the king. Living attackers must pass the
   * hostile-impact rule against the owner, and sources with no living attacker, including none at
   * all, are always allowed.
   */
  static boolean canDamage(KingOfHellEntity king, DamageSource source) {
    Session session = session(king);
    if (session == null) return false;
    Entity attacker = source.func_76346_g();
    if (attacker == session.owner || isRepairing(attacker)) return false;
    // Sources without a living attacker can always damage the summon.
    return !(attacker instanceof LivingEntity)
        || YamatoWoodClonePassiveSystem.isLegalHostileImpact((LivingEntity) attacker, session.owner);
  }

  static void destroy(KingOfHellEntity king) {
    Session session = session(king);
    if (session != null) dismiss(session, KingOfHellLifecycle.End.DESTROYED);
  }

  /**
   * The body is already gone, so besides dismissing, the session is forgotten at once rather than
   * waiting for the dismiss animation in tick.
   */
  static void onRemoved(KingOfHellEntity king) {
    Session session = session(king);
    if (session == null) return;
    dismiss(session, KingOfHellLifecycle.End.DESTROYED);
    forget(session);
  }

  /**
   * Places a patient into a ready repair king. The patient may be the owner or an allied, active
   * Pain path that passes the eligibility rule: the boss rule uses only the patient's health,
   * while the normal rule also weighs the owner's health. The king must be a READY repair king
   * with a valid owner, and the patient must be free, not rooted, and able to stand at the mouth
   * anchor.
   */
  public static boolean enterRepair(KingOfHellEntity king, LivingEntity player) {
    Session session = session(king);
    if (session == null
        || (player != session.owner
            && (!(player instanceof PainPathEntity)
                || !PainTechnique.active((PainPathEntity) player)
                || !PainTechnique.allied(session.owner, player)
                || (RinneganCombatContext.isBoss(session.owner)
                    ? !PainBossRules.repairEligible(
                        player.func_110143_aJ(), player.func_110138_aP())
                    : !PainRules.repairEligible(player.func_110143_aJ(), player.func_110138_aP(),
                        session.owner.func_110143_aJ(), session.owner.func_110138_aP()))))
        || session.state.variant
                != KingOfHellLifecycle.Variant.REPAIR
        || session.state.phase() != KingOfHellLifecycle.Phase.READY || !validOwner(session)
        || isOccupant(player) || CombatControlStatusSystem.isMovementRooted(player)) return false;
    Vector3d anchor = king.anchor("repair_player_anchor", 0F);
    if (!RinneganJutsuEntities.isSafePosition(player, anchor)) return false;
    // The entry position is stored so safeExit can fall back to it when no ground near the king is
    // safe.
    session.returnPositions.put(player.func_110124_au(), player.func_213303_ch());
    session.state.beginAction(session.world.func_82737_E());
    king.syncPhase(session.state);
    session.patient = player;
    // Healing spreads over 100 ticks. A story actor gets up to 70% of max health, so max 40 at
    // health 10 gives 18/100 = 0.18 per tick. Others get their full max, except a non-boss owner
    // healing itself gets a tenth: max 20 gives 0.02 instead of 0.2.
    session.healPerTick =
        RinneganStoryActors.isStoryActor(player)
            ? Math.max(0F, player.func_110138_aP() * 0.7F - player.func_110143_aJ()) / 100F
            : player.func_110138_aP()
                * (player == session.owner && !RinneganCombatContext.isBoss(player)
                    ? 0.1F
                    : 1F)
                / 100F;
    // Chakra restore uses the same split: with a max of 200, a non-boss owner gets 0.2 per tick
    // and anyone else gets 2.
    session.chakraPerTick =
        ShinobiBuildSystem.getMaxChakra(player)
            * (player == session.owner && !RinneganCombatContext.isBoss(player) ? 0.1D : 1D)
            / 100D;
    session.targets.add(player);
    OCCUPANTS.put(player.func_110124_au(), session);
    // A repair patient always shows in the left occupant slot, with the right slot empty.
    king.syncOccupants(player.func_145782_y(), -1);
    // Active channels or NPC casts are interrupted before the patient is pinned, so nothing keeps
    // running while it is held.
    if (player instanceof ServerPlayerEntity) {
      JutsuCombatService.interruptActiveModernChannels((ServerPlayerEntity) player);
    } else if (player instanceof PainPathEntity) {
      PainCombat.interruptCasts((PainPathEntity) player);
    }
    player.func_184210_p();
    player.func_184597_cx();
    pin(player, anchor);
    if (session.owner instanceof ServerPlayerEntity) {
      CombatControlStatusSystem.syncKingOfHellControl((ServerPlayerEntity) session.owner);
    }
    return true;
  }

  /**
   * Runs once per server world tick at the END phase. It iterates a copy because a session tick
   * can forget its session and change the set.
   */
  @SubscribeEvent
  public static void tick(TickEvent.WorldTickEvent event) {
    if (event.phase != TickEvent.Phase.END || event.world.field_72995_K) return;
    Set<Session> sessions = WORLDS.get(event.world);
    if (sessions == null) return;
    for (Session session : new ArrayList<>(sessions)) tick(session);
  }

  /**
   * Advances one session, in an order that matters. A dead king ends the session outright. A
   * dismissing session only waits for its animation to finish. A bad owner forces a dismiss. Then
   * come the story timeout, the interrogate capture start, repair upkeep, pull and chew handling,
   * and finally action completion.
   */
  private static void tick(Session session) {
    long now = session.world.func_82737_E();
    if (session.king.field_70128_L) {
      dismiss(session, KingOfHellLifecycle.End.DESTROYED);
      forget(session);
      return;
    }
    // Dismissing sessions keep their indexes, and the king stays in the world, until the lifecycle
    // says the dismiss has finished; only then are both removed.
    if (session.state.phase() == KingOfHellLifecycle.Phase.DISMISSING) {
      if (session.state.finished(now)) {
        forget(session);
        session.king.func_70106_y();
      }
      return;
    }
    if (!validOwner(session)) {
      dismiss(session, KingOfHellLifecycle.End.OWNER_CLEANUP);
      return;
    }
    // The phase is synced to the king only when the state reports ready at this tick.
    if (session.state.ready(now)) session.king.syncPhase(session.state);
    if (session.state.phase() == KingOfHellLifecycle.Phase.READY
        && RinneganStoryActors.isStoryActor(session.owner)
        && session.state.elapsed(now) >= STORY_READY_TICKS) {
      dismiss(session, KingOfHellLifecycle.End.COMPLETED);
      return;
    }
    // An interrogate king in READY searches for targets whenever its work gate allows. If
    // beginPull finds none, the phase stays READY and a later tick tries again.
    if (session.state.phase() == KingOfHellLifecycle.Phase.READY
        && session.state.variant == KingOfHellLifecycle.Variant.INTERROGATE
        && session.captureWork.ready(now)) {
      session.captureWork.success(now, 4);
      beginPull(session);
    }
    // Each repairing tick re-checks the patient and the anchor, and ends the summon as COMPLETED
    // as soon as either fails. Healing starts only once elapsed time is positive, so the entry
    // tick gives nothing.
    if (session.state.phase() == KingOfHellLifecycle.Phase.REPAIRING) {
      if (session.patient == null
          || !session.patient.func_70089_S()
          || !isRepairing(session.patient)) {
        dismiss(session, KingOfHellLifecycle.End.COMPLETED);
        return;
      }
      Vector3d anchor = session.king.anchor("repair_player_anchor", 0F);
      if (!RinneganJutsuEntities.isSafePosition(session.patient, anchor)) {
        dismiss(session, KingOfHellLifecycle.End.COMPLETED);
        return;
      }
      pin(session.patient, anchor);
      if (session.state.elapsed(now) > 0) {
        session.patient.func_70691_i(session.healPerTick);
        JutsuCombatService.restoreRawChakra(
            session.patient,
            session.chakraPerTick,
            ShinobiBuildSystem.getMaxChakra(session.patient),
            session.state.variant.id);
      }
    }
    if (session.state.phase() == KingOfHellLifecycle.Phase.PULLING
        || session.state.phase() == KingOfHellLifecycle.Phase.CHEWING) {
      // Pending targets are captured only once the lifecycle allows capture. After that, each held
      // target must stay alive, in this world, hostile-legal and stunned by this session's control
      // key, or it is released and ejected.
      if (session.state.canCapture(now) && !session.pendingTargets.isEmpty()) capture(session);
      for (LivingEntity target : new ArrayList<>(session.targets)) {
        if (!target.func_70089_S() || target.field_70128_L
            || target.field_70170_p != session.world
            || !YamatoWoodClonePassiveSystem.isLegalHostileImpact(session.owner, target)
            || !CombatControlStatusSystem.isFullyStunnedFrom(
                session.owner, target, session.controlKey)) {
          release(session, target, true);
          continue;
        }
        // The hand index is the target's position in the pending list at capture: 0 or 1, choosing
        // between the two hand anchors.
        int index = session.handSlots.get(target.func_110124_au());
        Vector3d anchor =
            session.king.anchor(KingOfHellPose.HAND_ANCHORS[index], 0F);
        if (!CombatControlStatusSystem.moveFullStunAnchorFrom(session.owner, target, anchor,
            session.controlKey)) {
          release(session, target, true);
          continue;
        }
        pin(target, anchor);
      }
      // Once every hand is empty and nothing is pending, the summon ends as COMPLETED.
      if (session.targets.isEmpty() && session.pendingTargets.isEmpty()) {
        dismiss(session, KingOfHellLifecycle.End.COMPLETED);
        return;
      }
      if (session.state.beginChewing(now)) session.king.syncPhase(session.state);
      // On each pulse, every held target not trapped in Tsukuyomi takes the scaled attack built
      // from a base of 7 and loses 100 chakra. Custom shinobi NPCs have current chakra set to the
      // reading minus 100, floored at 0, so 60 becomes 0.
      if (session.state.pulse(now)) {
        float damage =
            RinneganSummonScaling.scaleAttack(session.king, 7.0F);
        for (LivingEntity target : new ArrayList<>(session.targets)) {
          // Targets trapped in Tsukuyomi are skipped by this pulse.
          if (TsukuyomiFieldSystem.isTrapped(target)) continue;
          target.func_70097_a(
              ElementalJutsuDamage.forRequirement(
                  KingOfHellLifecycle.Variant.INTERROGATE.id, session.owner),
              damage);
          if (target instanceof ServerPlayerEntity) {
            JutsuCombatService.drainPlayerRawChakraAmount(
                target,
                100.0D,
                KingOfHellLifecycle.Variant.INTERROGATE.id,
                true);
          } else if (target instanceof ShinobiNpcEntity.CustomEntity) {
            double chakra =
                JutsuCombatService.getRawChakra(target, KingOfHellLifecycle.Variant.INTERROGATE.id);
            ShinobiProfile.setCurrentChakra(
                target,
                Math.max(0D, chakra - 100.0D),
                KingOfHellLifecycle.Variant.INTERROGATE.id);
          }
        }
      }
    }
    // When the action completes, a Pain patient is set to full health and full chakra. A story
    // patient is raised to at least 70% of max health and never lowered.
    if (session.state.actionComplete(now)) {
      if (session.state.variant == KingOfHellLifecycle.Variant.REPAIR
          && session.patient instanceof PainPathEntity) {
        session.patient.func_70606_j(session.patient.func_110138_aP());
        double maximum = ShinobiBuildSystem.getMaxChakra(session.patient);
        JutsuCombatService.setRawChakra(
            session.patient, maximum, maximum, session.state.variant.id);
      }
      else if (session.state.variant == KingOfHellLifecycle.Variant.REPAIR
          && RinneganStoryActors.isStoryActor(session.patient))
        session.patient.func_70606_j(
            Math.max(
                session.patient.func_110143_aJ(),
                session.patient.func_110138_aP() * 0.7F));
      dismiss(session, KingOfHellLifecycle.End.COMPLETED);
    }
  }

  /**
   * Collects capture candidates in a box around the mouth, sorts them nearest first by squared
   * distance, and keeps at most two that have line of effect. Action timing starts only if at
   * least one was kept.
   */
  private static void beginPull(Session session) {
    Vector3d mouth = session.king.anchor("repair_player_anchor", 0F);
    List<LivingEntity> targets = session.world.func_175647_a(LivingEntity.class,
        new AxisAlignedBB(mouth, mouth).func_186662_g(captureRange(session)), target -> canCaptureCandidate(session, target, mouth));
    targets.sort(Comparator.comparingDouble(
        target -> target.func_213303_ch().func_72436_e(mouth)));
    for (LivingEntity target : targets) {
      if (RinneganJutsuEntities.hasLineOfEffect(
          session.world, session.king, mouth, target.func_174824_e(1F))) {
        session.pendingTargets.add(target);
      }
      if (session.pendingTargets.size() == 2) break;
    }
    if (!session.pendingTargets.isEmpty()) {
      session.state.beginAction(session.world.func_82737_E());
      session.king.syncPhase(session.state);
    }
  }

  /**
   * Full capture test: the candidate checks plus line of effect. capture uses it to re-check
   * targets chosen earlier, since they may have moved.
   */
  private static boolean canCaptureTarget(Session session, LivingEntity target, Vector3d mouth) {
    return canCaptureCandidate(session, target, mouth)
        && RinneganJutsuEntities.hasLineOfEffect(
            session.world, session.king, mouth, target.func_174824_e(1F));
  }

  /**
   * A candidate must share the world, must not be a king or already held, and must be a valid
   * control target. It must also lie in front of the mouth, where the dot product with the king's
   * forward vector is at least 0: with forward (0,0,1), an offset of (1,0,-2) gives -2 and is
   * rejected. Finally it must be within range, compared squared: 25 normally, 256 for story
   * owners.
   */
  private static boolean canCaptureCandidate(
      Session session, LivingEntity target, Vector3d mouth) {
    return target.field_70170_p == session.world
        && !(target instanceof KingOfHellEntity)
        && !isOccupant(target)
        && RinneganJutsuEntities.isControlValidTarget(session.owner, target)
        && target.func_213303_ch().func_178788_d(mouth).func_72430_b(session.king.forward())
            >= 0D
        && target.func_213303_ch().func_72436_e(mouth)
            <= captureRange(session) * captureRange(session);
  }

  private static double captureRange(Session session) {
    return RinneganStoryActors.isStoryActor(session.owner)
        ? STORY_CAPTURE_RANGE
        : CAPTURE_RANGE;
  }

  /**
   * Story actors walk to their own ready repair king. Once the actor's distance measure to the
   * king is at most 100 they enter repair; until then, mobs are sent toward the king at a speed
   * factor of 1.3.
   */
  public static void tickStoryRepair(LivingEntity actor) {
    if (!RinneganStoryActors.isStoryActor(actor)) return;
    KingOfHellEntity king = readyRepair(actor);
    if (king == null || isOccupant(actor)) return;
    if (actor.func_70068_e(king) <= 100D) enterRepair(king, actor);
    else if (actor instanceof MobEntity)
      ((MobEntity) actor).func_70661_as().func_75497_a(king, 1.3D);
  }

  /**
   * Stuns each pending target that still qualifies, for 186 ticks minus elapsed (10 elapsed gives
   * 176). Each success records the target's hand index, its return position and its occupant
   * entry. The pending list is cleared whether or not anything was captured.
   */
  private static void capture(Session session) {
    Vector3d mouth = session.king.anchor("repair_player_anchor", 0F);
    int remainingTicks =
        186 - session.state.elapsed(session.world.func_82737_E());
    for (int i = 0; i < session.pendingTargets.size(); i++) {
      LivingEntity target = session.pendingTargets.get(i);
      if (canCaptureTarget(session, target, mouth)) {
        Vector3d initial = target.func_213303_ch();
        if (CombatControlStatusSystem.tryFullStunFrom(
            session.owner, target, remainingTicks, initial, session.controlKey)) {
          session.targets.add(target);
          session.handSlots.put(target.func_110124_au(), i);
          session.returnPositions.put(target.func_110124_au(), initial);
          OCCUPANTS.put(target.func_110124_au(), session);
          target.func_184210_p();
          target.func_184597_cx();
        }
      }
    }
    session.pendingTargets.clear();
    syncOccupants(session);
  }

  /**
   * Boss and story owners need only to be in this world with a Rinnegan. Other owners must be
   * alive, in this world, be the very object the server's player list returns for their UUID, and
   * have the Rinnegan active.
   */
  private static boolean validOwner(Session session) {
    if (RinneganCombatContext.isBoss(session.owner) || RinneganStoryActors.isStoryActor(session.owner)) {
      return session.owner.field_70170_p == session.world && RinneganCast.rinnegan(session.owner);
    }
    return !session.owner.field_70128_L
            && session.owner.func_70089_S()
            && session.owner.field_70170_p == session.world
            && session.world.func_73046_m().func_184103_al()
                    .func_177451_a(session.owner.func_110124_au())
                == session.owner
            && DojutsuStateSystem.isRinneganActive(session.owner);
  }

  private static Session session(KingOfHellEntity king) {
    return BODIES.get(king.func_110124_au());
  }

  /**
   * Safe to call repeatedly: when the lifecycle refuses the dismiss, which happens if it is
   * already ending, nothing else runs. Held targets are released before the empty occupant state
   * is synced. The summon then either refunds the payer or sets a cooldown, on the payer for Pain
   * interrogate and on the owner otherwise.
   */
  private static void dismiss(Session session, KingOfHellLifecycle.End reason) {
    if (!session.state.dismiss(reason, session.world.func_82737_E())) return;
    PainTechnique.sharedSummonEnded(session.owner, session.state.variant.id);
    session.pendingTargets.clear();
    for (LivingEntity target : new ArrayList<>(session.targets)) release(session, target, true);
    session.king.syncPhase(session.state);
    session.king.syncOccupants(-1, -1);
    if (session.state.refund()) {
      RinneganCast.refund(session.payer, session.paid, session.state.variant.id);
    } else if (session.payer instanceof PainPathEntity
        && session.state.variant == KingOfHellLifecycle.Variant.INTERROGATE) {
      RinneganCast.cooldown(session.payer, session.slot,
          session.state.variant.id, session.state.variant.cooldown);
    } else {
      RinneganCast.cooldown(session.owner, session.slot,
          session.state.variant.id, session.state.variant.cooldown);
    }
  }

  /**
   * Each map removal is conditional on the stored value, so a newer session for the same owner or
   * body is never removed by mistake. The world set is dropped when empty, and the chunk is nulled
   * so the ticket is removed only once.
   */
  private static void forget(Session session) {
    OWNERS.remove(session.owner.func_110124_au(), session);
    BODIES.remove(session.king.func_110124_au(), session);
    Set<Session> sessions = WORLDS.get(session.world);
    if (sessions != null) {
      sessions.remove(session);
      if (sessions.isEmpty()) WORLDS.remove(session.world);
    }
    if (session.chunk != null) {
      session.world.func_72863_F().func_217222_b(
          CHUNK_TICKET, session.chunk, 2, session.king.func_110124_au());
      session.chunk = null;
    }
  }

  /**
   * Removes one held entity and clears its stun inside a direct effect context for this variant
   * and king. With eject, a target still alive in this world is moved to a safe exit, and deferred
   * control bursts are released. The motion reset and the occupant sync happen in every case.
   */
  private static void release(Session session, LivingEntity target, boolean eject) {
    OCCUPANTS.remove(target.func_110124_au(), session);
    session.targets.remove(target);
    try (JutsuEffectContext.Scope ignored =
        JutsuEffectContext.enterDirect(
            session.state.variant.id, session.king.func_110124_au(), session.owner)) {
      CombatControlStatusSystem.clearFullStunFrom(
          session.owner.func_110124_au(), target, session.controlKey);
    }
    if (eject && target.field_70170_p == session.world && !target.field_70128_L
        && target.func_70089_S()) {
      Vector3d exit = safeExit(session, target);
      if (exit != null) pin(target, exit);
    }
    target.func_213317_d(Vector3d.field_186680_a);
    target.field_70143_R = 0F;
    if (target instanceof ServerPlayerEntity) {
      CombatControlStatusSystem.syncKingOfHellControl((ServerPlayerEntity) target);
    }
    syncOccupants(session);
    if (eject) {
      CombatControlBurstSystem.releaseDeferredAfterKingOfHell(target);
    }
  }

  /**
   * A repair king always uses the left slot. For interrogate, hand 0 maps to left and any other
   * hand to right; an empty hand is reported as -1.
   */
  private static void syncOccupants(Session session) {
    int left = -1;
    int right = -1;
    for (LivingEntity target : session.targets) {
      if (session.state.variant == KingOfHellLifecycle.Variant.REPAIR
          || session.handSlots.get(target.func_110124_au()) == 0) left = target.func_145782_y();
      else right = target.func_145782_y();
    }
    session.king.syncOccupants(left, right);
  }

  public static boolean isPositioningOccupant(Entity entity) {
    return entity != null && POSITIONING_OCCUPANT.get() == entity;
  }

  /**
   * Stops motion and any mob path, then moves the target only when its distance measure to the
   * point exceeds 1e-8. While moving, the target is published in POSITIONING_OCCUPANT, and the
   * previous value is restored afterwards so nested pins still report correctly.
   */
  static void pin(LivingEntity target, Vector3d point) {
    target.func_213317_d(Vector3d.field_186680_a);
    target.field_70143_R = 0F;
    if (target instanceof MobEntity)
      ((MobEntity) target).func_70661_as().func_75499_g();
    if (target.func_195048_a(point) > 1.0e-8D) {
      LivingEntity previous = POSITIONING_OCCUPANT.get();
      POSITIONING_OCCUPANT.set(target);
      try {
        target.func_70634_a(point.field_72450_a, point.field_72448_b, point.field_72449_c);
      } finally {
        if (previous == null) POSITIONING_OCCUPANT.remove();
        else POSITIONING_OCCUPANT.set(previous);
      }
    }
  }

  /**
   * Owner-side placement. The shared resolver tests points against the king's fit and falls back
   * to a spot three blocks ahead of the owner.
   */
  private static Vector3d placement(LivingEntity owner, KingOfHellEntity king) {
    return SummonGroundPlacement.resolve(owner, point -> SummonGroundPlacement.fits(king, point),
        () -> nearbyPlacement(owner, king));
  }

  /**
   * Yaw in degrees becomes the offset (-sin, 0, cos) times 3, so a yaw of 0 places the point at +3
   * on the z axis and a yaw of 90 at -3 on the x axis. The found ground must also be reachable
   * from the owner's eye to one block above it.
   */
  private static Vector3d nearbyPlacement(LivingEntity owner, KingOfHellEntity king) {
    double yaw = Math.toRadians(owner.field_70177_z);
    Vector3d ahead =
        owner.func_213303_ch().func_72441_c(-Math.sin(yaw) * 3D, 0D, Math.cos(yaw) * 3D);
    Vector3d position = groundPosition(king, ahead, 3);
    return position == null
        || !RinneganJutsuEntities.hasLineOfEffect(owner.field_70170_p, owner,
            owner.func_174824_e(1F), position.func_72441_c(0D, 1D, 0D)) ? null : position;
  }

  /**
   * Ray-casts straight down from verticalRange + 0.5 above the point to verticalRange + 1 below
   * it; a range of 3 spans +3.5 to -4. Fluid surfaces count only for entities that can water-walk,
   * and the resulting foot position must be safe for that entity.
   */
  private static Vector3d groundPosition(LivingEntity entity, Vector3d near, int verticalRange) {
    if (!entity.field_70170_p.func_175667_e(new BlockPos(near))) return null;
    BlockRayTraceResult ground = entity.field_70170_p.func_217299_a(new RayTraceContext(
        near.func_72441_c(0D, verticalRange + 0.5D, 0D),
        near.func_72441_c(0D, -verticalRange - 1D, 0D),
        RayTraceContext.BlockMode.COLLIDER,
        ChakraWaterWalkSystem.canUseWaterWalk(entity)
            ? RayTraceContext.FluidMode.ANY : RayTraceContext.FluidMode.NONE, entity));
    Vector3d feet = SummonGroundPlacement.surfaceFeet(entity.field_70170_p, ground,
        ChakraWaterWalkSystem.canUseWaterWalk(entity));
    if (feet == null) return null;
    return RinneganJutsuEntities.isSafePosition(entity, feet) ? feet : null;
  }

  /**
   * Searches for ground around a point 2.4 blocks ahead of the king: one sample at radius 0, then
   * 8 samples at 45-degree steps for each radius from 1 to 5, 41 tries in all, each with a
   * vertical range of 6. If none works, it tries the stored return position, then up to 24 blocks
   * straight up, and finally gives null.
   */
  private static Vector3d safeExit(Session session, LivingEntity target) {
    Vector3d front =
        session
            .king
            .func_213303_ch()
            .func_178787_e(session.king.forward().func_186678_a(2.4D));
    for (int radius = 0; radius <= 5; radius++)
      for (int i = 0; i < (radius == 0 ? 1 : 8); i++) {
        double angle = i * Math.PI / 4D;
        Vector3d exit =
            groundPosition(
                target, front.func_72441_c(Math.cos(angle) * radius, 0D, Math.sin(angle) * radius),
                6);
        if (exit != null) return exit;
      }
    Vector3d initial = session.returnPositions.get(target.func_110124_au());
    if (initial != null && RinneganJutsuEntities.isSafePosition(target, initial)) return initial;
    for (int y = 1; y <= 24; y++) {
      Vector3d exit = front.func_72441_c(0D, y, 0D);
      if (RinneganJutsuEntities.isSafePosition(target, exit)) return exit;
    }
    return null;
  }

  /**
   * Repairing patients ignore all attacks; this runs at highest priority so later handlers see the
   * event already cancelled.
   */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void protectOwner(LivingAttackEvent event) {
    if (isRepairing(event.getEntityLiving())) event.setCanceled(true);
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void protectOwnerDamage(LivingDamageEvent event) {
    if (isRepairing(event.getEntityLiving())) event.setCanceled(true);
  }

  /**
   * Cheats death for a player owner whose king can still revive. The death is cancelled only if a
   * safe exit exists. The summon is dismissed as REVIVED, the player gets full health and is
   * cleared of held and rooted states, including release from any other king, and is moved to the
   * exit with chakra set to 0.
   */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void revive(LivingDeathEvent event) {
    if (!(event.getEntityLiving() instanceof ServerPlayerEntity) || event.isCanceled()) return;
    ServerPlayerEntity owner = (ServerPlayerEntity) event.getEntityLiving();
    Session session = OWNERS.get(owner.func_110124_au());
    if (session == null
        || session.world != owner.field_70170_p
        || session.king.field_70128_L
        || !session.state.canRevive()
        || !DojutsuStateSystem.isRinneganActive(owner)) return;
    Vector3d exit = safeExit(session, owner);
    if (exit == null) return;
    dismiss(session, KingOfHellLifecycle.End.REVIVED);
    event.setCanceled(true);
    owner.func_70606_j(owner.func_110138_aP());
    TsukuyomiFieldSystem.releaseForKingOfHellRevival(owner);
    Session prison = OCCUPANTS.get(owner.func_110124_au());
    if (prison != null) release(prison, owner, false);
    CombatControlStatusSystem.clearForKingOfHellRevival(owner);
    ShacklingStakesStatusSystem.clear(owner);
    CrowSubstitutionRootSystem.clearForSubstitution(owner);
    CrowCloneRootSystem.clearForSubstitution(owner);
    StatusController.clear(owner, "movement_root");
    JutsuCombatService.interruptActiveModernChannels(owner);
    owner.func_184210_p();
    owner.func_184597_cx();
    owner.func_70066_B();
    pin(owner, exit);
    JutsuCombatService.setRawChakra(
        owner,
        0D,
        ShinobiBuildSystem.getMaxChakra(owner),
        KingOfHellLifecycle.Variant.REPAIR.id);
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
    ownerCleanup(event.getPlayer());
  }

  /**
   * Lowest priority and only for travel that was not cancelled, so cleanup happens only when the
   * entity really leaves.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void travel(EntityTravelToDimensionEvent event) {
    if (!event.isCanceled()) ownerCleanup(event.getEntity());
  }

  @SubscribeEvent
  public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
    ownerCleanup(event.getPlayer());
  }

  @SubscribeEvent
  public static void death(LivingDeathEvent event) {
    ownerCleanup(event.getEntityLiving());
  }

  /**
   * On shutdown, every summon is dismissed, forgotten and its king entity removed at once, without
   * waiting for the dismiss animation. The loop iterates a copy because forget changes OWNERS.
   */
  @SubscribeEvent
  public static void stopping(FMLServerStoppingEvent event) {
    for (Session session : new ArrayList<>(OWNERS.values())) {
      dismiss(session, KingOfHellLifecycle.End.OWNER_CLEANUP);
      forget(session);
      session.king.func_70106_y();
    }
  }

  /**
   * Same teardown as shutdown, limited to sessions whose world is the one unloading.
   */
  @SubscribeEvent
  public static void unload(WorldEvent.Unload event) {
    for (Session session : new ArrayList<>(OWNERS.values())) {
      if (session.world == event.getWorld()) {
        dismiss(session, KingOfHellLifecycle.End.OWNER_CLEANUP);
        forget(session);
        session.king.func_70106_y();
      }
    }
  }

  /**
   * State for one summon, shared by the tick, capture and release paths. The fields without final
   * change over the summon's life: payer starts as the owner and is reset by cast, and chunk is
   * nulled by forget.
   */
  private static final class Session {
    final LivingEntity owner;
    final KingOfHellEntity king;
    final ServerWorld world;
    final KingOfHellLifecycle state;
    final int slot;
    final double paid;
    /**
     * Variant id plus king UUID, unique per summon, so stuns set and cleared by one king never
     * touch those of another.
     */
    final String controlKey;
    /**
     * Targets chosen by beginPull and waiting for capture. capture turns successful ones into
     * targets and then clears this list.
     */
    final List<LivingEntity> pendingTargets = new ArrayList<>();
    final List<LivingEntity> targets = new ArrayList<>();
    /**
     * Hand index per held target, and the entry position of each held entity, which safeExit uses
     * as a fallback.
     */
    final Map<UUID, Integer> handSlots = new HashMap<>();
    final Map<UUID, Vector3d> returnPositions =
        new HashMap<>();
    ChunkPos chunk;
    /**
     * Gates how often an interrogate king in READY may search for targets.
     */
    final SummonWorkGate captureWork = new SummonWorkGate();
    LivingEntity payer;
    LivingEntity patient;
    float healPerTick;
    double chakraPerTick;

    Session(
        LivingEntity owner,
        KingOfHellEntity king,
        KingOfHellLifecycle.Variant variant,
        int slot,
        double paid) {
      this.owner = owner;
      this.payer = owner;
      this.king = king;
      this.world = (ServerWorld) owner.field_70170_p;
      this.slot = slot;
      this.paid = paid;
      this.state = new KingOfHellLifecycle(variant, world.func_82737_E());
      controlKey = variant.id + ":" + king.func_110124_au();
    }
  }
}
