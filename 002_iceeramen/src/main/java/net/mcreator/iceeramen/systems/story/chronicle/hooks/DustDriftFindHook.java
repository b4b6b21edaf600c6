/*
 * Runs a mission step in which a hidden shinobi NPC has to be found several times by following
 * drifting dust. Each round, tick spawns the actor near the mission point, keeps it invisible and
 * motionless, and sends dust particles around it plus a trail of wisps that leads from the player
 * toward it. Walking within reach, striking it, interacting with it or an autopilot strike reveals
 * it and raises the persisted "found" count. After a short shown phase the actor vanishes and a
 * new round begins, until the count reaches "rounds". Per-player progress lives in a State object
 * in context.scratch, while the static HIDDEN and HIT maps link the attack event handler to tick:
 * interact, autopilot and onAttack record a hit, and the next tick consumes it.
 */
package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBurstNetwork;
import net.mcreator.iceeramen.systems.jutsu.MuDustlessCover;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHookAccess;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHooks;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleMission;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Find the hidden Mū by the drift of dust: he is concealed near the mission point, and the
 * dust coat and wisps give him away. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class DustDriftFindHook implements ChronicleHooks.Hook {
  public static final String ID = "dust_drift_find";
  static final String FOUND = "found";
  static final String SCRATCH = "dust_drift_find.state";
  /** Distance at which the player finds Mū by stepping close. */
  static final double FOUND_DISTANCE = 2.5;
  /**
   * Number of ticks the actor stays visible after a find before it is removed or the step
   * completes.
   */
  static final int SHOWN_TICKS = 50;
  private static final List<String> KEYS = Arrays.asList("rounds", "radius");
  private static final ResourceLocation SUBSTITUTION_SOUND =
      new ResourceLocation("iceeramen", "substitution");

  /** Hidden actor id to the owning player's id; attacks on these are cancelled. */
  static final Map<UUID, UUID> HIDDEN = new ConcurrentHashMap<>();
  /** Actors struck by their owner, consumed on the next tick. */
  static final Map<UUID, Boolean> HIT = new ConcurrentHashMap<>();

  /**
   * Per-player round state kept in context.scratch under SCRATCH: the current actor's id, whether
   * it is revealed, the tick at which the shown phase ends, and the tick of the next wisp trail.
   */
  static final class State {
    UUID actor;
    boolean shown;
    long hideAt;
    long nextWisp;
  }

  /**
   * Reports unknown keys and non-numeric values, then range-checks rounds (fallback 3) and radius
   * (fallback 12); for example {"radius": 30} yields only "radius must be 6-24".
   */
  @Override public List<String> validate(JsonObject params) {
    List<String> problems = new ArrayList<>();
    for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
      if (!KEYS.contains(entry.getKey()))
        problems.add("unknown parameter " + entry.getKey() + " (allowed: " + KEYS + ")");
      else if (!entry.getValue().isJsonPrimitive()
          || !entry.getValue().getAsJsonPrimitive().isNumber())
        problems.add(entry.getKey() + " must be a number");
    }
    int rounds = BeamDrillHook.integer(params, "rounds", 3);
    if (rounds < 1 || rounds > 5) problems.add("rounds must be 1-5");
    int radius = BeamDrillHook.integer(params, "radius", 12);
    if (radius < 6 || radius > 24) problems.add("radius must be 6-24");
    return problems;
  }

  /**
   * Two phases alternate: while hidden it waits for a hit or a close approach, and while shown it
   * waits out SHOWN_TICKS. The "+" result is returned only once found reaches rounds.
   */
  @Nullable @Override public String tick(ChronicleHooks.Context context) {
    // Does nothing on the client or when the step has no mission point, because spawning and the
    // particles need the server world and a centre.
    if (!(context.player.field_70170_p instanceof ServerWorld) || context.point == null) return null;
    ServerWorld world = (ServerWorld) context.player.field_70170_p;
    int rounds = BeamDrillHook.integer(context.params, "rounds", 3);
    int found = context.data.func_74762_e(FOUND);
    State state = state(context);
    if (state == null) {
      state = new State();
      context.scratch.put(SCRATCH, state);
    }
    // Resolves to null when there is no id, or when the entity is missing, dead or of another
    // type, so a lost actor is spawned again below.
    ShinobiNpcEntity.CustomEntity mu = npc(world, state.actor);
    long now = context.now();

    if (state.shown) {
      if (mu != null) ChronicleHookAccess.face(mu, context.player);
      if (now < state.hideAt) return null;
      // The last find ends the step while the actor is still visible, so it is not despawned
      // first.
      if (found >= rounds) return "+";
      if (mu != null) {
        smoke(context, mu.func_213303_ch());
        HIDDEN.remove(mu.func_110124_au());
        mu.func_70106_y();
      }
      // Clearing the actor makes the next tick take the hidden branch and spawn a fresh one.
      state.actor = null;
      state.shown = false;
      return null;
    }
    // Also checked in the hidden phase so that a count already at rounds finishes without spawning
    // again.
    if (found >= rounds) return "+";
    if (mu == null) {
      // The current count is passed as the round, which lets the first round show its own message.
      mu = hide(context, world, found);
      if (mu == null) return null;
      state.actor = mu.func_110124_au();
      // The first wisp trail appears 20 ticks after the spawn.
      state.nextWisp = now + 20;
      return null;
    }
    // Keep him invisible and still while hidden.
    if (!mu.func_82150_aj()) mu.func_82142_c(true);
    mu.func_213317_d(Vector3d.field_186680_a);
    List<ServerPlayerEntity> viewers = viewers(context, world);
    // Dust coat around the hidden body.
    MuDustlessCover.tellTo(viewers, world, mu.func_213303_ch(), 2);
    // Wisps stepping from the player toward him.
    if (now >= state.nextWisp) {
      Vector3d from = context.player.func_213303_ch();
      Vector3d to = mu.func_213303_ch().func_178788_d(from);
      // Horizontal distance only; height differences are ignored so the trail stays level with the
      // player.
      double length = Math.sqrt(to.field_72450_a * to.field_72450_a + to.field_72449_c * to.field_72449_c);
      // No trail is drawn within 3 blocks, where the dust coat alone is enough.
      if (length > 3) {
        // Unit step along the horizontal direction. Example: player at (0,y,0) and actor at
        // (6,_,8) gives length 10 and step (0.6,0,0.8), so wisps fall at 2, 3 and 4 steps:
        // (1.2,1.6), (1.8,2.4), (2.4,3.2).
        Vector3d step = new Vector3d(to.field_72450_a / length, 0, to.field_72449_c / length);
        for (int i = 2; i <= 4; i++) {
          MuDustlessCover.tellTo(viewers, world,
              from.func_178787_e(step.func_186678_a(i)), 1);
        }
      }
      // Later trails repeat every 60 ticks.
      state.nextWisp = now + 60;
    }
    // A hit or a close approach reveals him.
    boolean hit = HIT.remove(mu.func_110124_au()) != null;
    // Uses full 3D distance, unlike the horizontal wisp length.
    if (hit || context.player.func_70032_d(mu) <= FOUND_DISTANCE) reveal(context, state, mu);
    return null;
  }

  private void reveal(ChronicleHooks.Context context, State state,
      ShinobiNpcEntity.CustomEntity mu) {
    // The count lives in context.data, so it persists beyond the scratch State.
    int found = context.data.func_74762_e(FOUND) + 1;
    context.data.func_74768_a(FOUND, found);
    HIDDEN.remove(mu.func_110124_au());
    mu.func_82142_c(false);
    ChronicleHookAccess.face(mu, context.player);
    smoke(context, mu.func_213303_ch());
    state.shown = true;
    state.hideAt = context.now() + SHOWN_TICKS;
    // For example, mission "m", step "s" and the second find give "chronicle.m.s.found.2"; without
    // that text the line falls back to "Found.".
    String key = "chronicle." + context.mission.id + "." + context.step.id + ".found." + found;
    String line = ChronicleHookAccess.hasText(key)
        ? ChronicleHookAccess.text(key, context.player) : "Found.";
    context.player.func_146105_b(
        new StringTextComponent(line).func_240699_a_(TextFormatting.GOLD), false);
    ChronicleHookAccess.changed(context.player, "dust drift found");
  }

  /**
   * Returns null when the step has no actor template or the spawn fails, and tick then retries on
   * its next call.
   */
  @Nullable private ShinobiNpcEntity.CustomEntity hide(ChronicleHooks.Context context,
      ServerWorld world, int round) {
    ChronicleMission.Actor actor = context.step.actor;
    if (actor == null || actor.template == null) return null;
    int radius = BeamDrillHook.integer(context.params, "radius", 12);
    Vector3d middle = new Vector3d(context.point.x + 0.5, context.point.y, context.point.z + 0.5);
    Vector3d spot = null;
    double start = world.field_73012_v.nextDouble() * 360.0;
    // Up to 36 candidates, each 47 degrees further around from a random start. The distance is 5
    // plus a random share of max(1, radius-5), so radius 12 gives 5 to 12 blocks.
    for (int tries = 0; tries < 36 && spot == null; tries++) {
      double angle = start + tries * 47.0;
      double r = 5.0 + world.field_73012_v.nextDouble() * Math.max(1.0, radius - 5.0);
      Vector3d floor = BeamDrillHook.floor(world, middle, angle, r);
      // Keep the spot away from where the player stands.
      if (floor != null && floor.func_72438_d(context.player.func_213303_ch()) >= 6.0) spot = floor;
    }
    // If every candidate lacked a floor or was within 6 blocks of the player, the actor stands at
    // the mission point itself.
    if (spot == null) spot = middle;
    ShinobiNpcEntity.CustomEntity mu =
        ChronicleHookAccess.spawnContact(context, actor, new BlockPos(spot), 40);
    if (mu == null) return null;
    // Hidden from the start.
    mu.func_82142_c(true);
    mu.func_184224_h(false);
    // Registering the actor under its owner makes onAttack cancel all damage to it.
    HIDDEN.put(mu.func_110124_au(), context.player.func_110124_au());
    context.player.func_146105_b(
        new StringTextComponent(round == 0 ? "Mū is gone. Watch the dust."
                : "Gone again. Watch the dust.").func_240699_a_(TextFormatting.GRAY), true);
    return mu;
  }

  /**
   * The count is clamped so the text never shows more than rounds, e.g. "3/3".
   */
  @Nullable @Override public String progress(ChronicleHooks.Context context) {
    int rounds = BeamDrillHook.integer(context.params, "rounds", 3);
    return "Find Mū by the drift of dust: "
        + Math.min(rounds, context.data.func_74762_e(FOUND)) + "/" + rounds;
  }

  /**
   * Claims only the current actor. While shown it still returns true, but no hit is recorded.
   */
  @Override public boolean interact(ChronicleHooks.Context context, Entity target) {
    State state = state(context);
    if (state == null || target == null || !target.func_110124_au().equals(state.actor))
      return false;
    // Interacting with him while hidden counts as a hit.
    if (!state.shown) HIT.put(target.func_110124_au(), Boolean.TRUE);
    return true;
  }

  /**
   * Clears the actor's map entries, removes it from the world and drops the State, so a restart
   * begins at a fresh round.
   */
  @Override public void end(ChronicleHooks.Context context) {
    State state = state(context);
    if (state != null && state.actor != null && context.player.field_70170_p instanceof ServerWorld) {
      HIDDEN.remove(state.actor);
      HIT.remove(state.actor);
      Entity mu = ((ServerWorld) context.player.field_70170_p).func_217461_a(state.actor);
      if (mu != null) mu.func_70106_y();
    }
    // Also drops any other hidden actors registered to this player.
    HIDDEN.values().removeIf(owner -> owner.equals(context.player.func_110124_au()));
    context.scratch.remove(SCRATCH);
  }

  /** Strikes the hidden actor at most every 40 ticks. */
  @Override public void autopilot(ChronicleHooks.Context context) {
    State state = state(context);
    if (state == null || state.shown || state.actor == null
        || !(context.player.field_70170_p instanceof ServerWorld)) return;
    Entity mu = ((ServerWorld) context.player.field_70170_p).func_217461_a(state.actor);
    if (mu == null) return;
    // The last strike tick is stored in context.data under "autopilot_at", and a hit is queued
    // only after 40 ticks have passed since then.
    if (context.now() - context.data.func_74763_f("autopilot_at") >= 40) {
      context.data.func_74772_a("autopilot_at", context.now());
      HIT.put(mu.func_110124_au(), Boolean.TRUE);
    }
  }

  /** Cancels attacks on hidden actors; a blow from the owning player counts as a hit. */
  @SubscribeEvent(priority = EventPriority.HIGHEST) public static void onAttack(
      LivingAttackEvent event) {
    // Attacks on a hidden actor are cancelled whoever makes them, but only a blow whose source
    // traces back to the owner counts as a hit.
    LivingEntity victim = event.getEntityLiving();
    // Skips client-side events, and returns early when nothing is hidden.
    if (victim == null || victim.field_70170_p.field_72995_K || HIDDEN.isEmpty()) return;
    UUID owner = HIDDEN.get(victim.func_110124_au());
    if (owner == null) return;
    event.setCanceled(true);
    Entity attacker = event.getSource().func_76346_g();
    if (attacker != null && owner.equals(attacker.func_110124_au()))
      HIT.put(victim.func_110124_au(), Boolean.TRUE);
  }

  /**
   * Returns the player first, then squad members loaded in this world; the player is skipped in
   * the loop so it is not listed twice.
   */
  private static List<ServerPlayerEntity> viewers(ChronicleHooks.Context context,
      ServerWorld world) {
    List<ServerPlayerEntity> viewers = new ArrayList<>();
    viewers.add(context.player);
    for (UUID id : ChronicleHookAccess.squad(context.player)) {
      Entity entity = world.func_217461_a(id);
      if (entity instanceof ServerPlayerEntity && entity != context.player)
        viewers.add((ServerPlayerEntity) entity);
    }
    return Collections.unmodifiableList(viewers);
  }

  /**
   * Sends each viewer the burst effect slightly above the position, plus the substitution sound
   * when that sound is registered. It casts to ServerWorld, so it relies on tick and reveal having
   * already checked the world.
   */
  private static void smoke(ChronicleHooks.Context context, Vector3d at) {
    SoundEvent sound = IceeramenModElements.sounds.get(SUBSTITUTION_SOUND);
    for (ServerPlayerEntity viewer : viewers(context, (ServerWorld) context.player.field_70170_p)) {
      JutsuVisualBurstNetwork.sendTo(viewer, 14,
          at.func_72441_c(0, 0.35, 0), new Vector3d(0, 1, 0), 0.8f, 0, viewer.func_70681_au().nextInt());
      if (sound != null)
        viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
            sound, SoundCategory.PLAYERS, at.field_72450_a, at.field_72448_b, at.field_72449_c, 0.6f, 1.1f));
    }
  }

  /**
   * Gives back only a living entity of the NPC type; anything else reads as absent.
   */
  @Nullable private static ShinobiNpcEntity.CustomEntity npc(ServerWorld world,
      @Nullable UUID id) {
    Entity entity = id == null ? null : world.func_217461_a(id);
    return entity instanceof ShinobiNpcEntity.CustomEntity && entity.func_70089_S()
        ? (ShinobiNpcEntity.CustomEntity) entity : null;
  }

  /**
   * Returns null before the first tick and after end, which callers treat as no active round.
   */
  @Nullable private static State state(ChronicleHooks.Context context) {
    Object value = context.scratch.get(SCRATCH);
    return value instanceof State ? (State) value : null;
  }
}
