/*
 * Gates control jutsu that need pacing when a bound facility defender casts them, in three steps.
 * isSelectionEligible checks the bind delay and the repeat interval, using tick stamps kept in the
 * NPC's persistent NBT. selectionWeightUnits scales the pick weight into integer units. tryReserve
 * then takes a repeat token and one of a limited set of slot tokens from
 * ShinobiEncounterCoordinator. The TrapCastReservation it returns must then be either committed,
 * which stamps the cast times and parks the slot token in a static map, or released.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.config.StormsteelFacilityConfig;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseActorControl;
import net.mcreator.iceeramen.systems.missions.NpcJutsuDefinition;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterCoordinator;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.server.ServerWorld;

/**
 * Paces control jutsu cast by bound facility defenders. Other actors and definitions that do not
 * require control pacing remain outside this policy.
 */
public final class StormsteelDefenderJutsuPacing {
  /**
   * Persistent NBT keys, each holding a game tick as a long.
   */
  static final String BOUND_AT_GAME_TICK = "IceeStormsteelDefenderBoundAt";
  static final String LAST_CONTROL_CAST_AT = "IceeStormsteelLastControlCastAt";
  static final String CONTROL_COMMITMENT_UNTIL = "IceeStormsteelControlCommitmentUntil";
  /**
   * Fixed-point scale for selection weights: a weight of 1.0 becomes 100 units.
   */
  static final int WEIGHT_UNITS_PER_POINT = 100;

  private static final String REPEAT_GROUP = "stormsteel_control_repeat";
  private static final String SLOT_GROUP_PREFIX = "stormsteel_control_slot_";
  private static final int MAX_WEIGHT_UNITS = 1_000_000;
  /**
   * Slot tokens held by committed casts, weakly keyed by NPC, so an entry goes away once the
   * entity is garbage collected; every access synchronizes on the map.
   */
  private static final Map<ShinobiNpcEntity.CustomEntity, ShinobiEncounterCoordinator.ReservationToken>
      ACTIVE_CONTROL_SLOTS = new WeakHashMap<>();

  private StormsteelDefenderJutsuPacing() {}

  /**
   * Restarts pacing: the trap opening delay now counts from this tick, and any earlier cast and
   * commitment stamps are cleared.
   */
  public static void onDefenderBound(ShinobiNpcEntity.CustomEntity npc, long now) {
    if (npc == null || !FacilityDefenseActorControl.isDefender(npc)) {
      throw new IllegalArgumentException("Stormsteel jutsu pacing requires a bound facility defender.");
    }
    if (now < 0L) throw new IllegalArgumentException("Stormsteel defender bind time cannot be negative.");
    CompoundNBT tag = npc.getPersistentData();
    tag.func_74772_a(BOUND_AT_GAME_TICK, now);
    tag.func_82580_o(LAST_CONTROL_CAST_AT);
    tag.func_82580_o(CONTROL_COMMITMENT_UNTIL);
  }

  /**
   * The token is removed from the map before it is released, so repeated calls do not hand the
   * same token back twice.
   */
  public static void releaseControlCommitment(ShinobiNpcEntity.CustomEntity npc) {
    if (npc == null) return;
    ShinobiEncounterCoordinator.ReservationToken slot;
    synchronized (ACTIVE_CONTROL_SLOTS) { slot = ACTIVE_CONTROL_SLOTS.remove(npc); }
    ShinobiEncounterCoordinator.releaseMajorCast(slot);
    npc.getPersistentData().func_82580_o(CONTROL_COMMITMENT_UNTIL);
  }

  /** Non-Stormsteel or non-bound actors are deliberately not policy-controlled. */
  public static boolean isSelectionEligible(ShinobiNpcEntity.CustomEntity npc, NpcJutsuDefinition definition) {
    if (!isPacedStormsteelDefinition(npc, definition)) return true;
    if (!(npc.field_70170_p instanceof ServerWorld)) return false;
    long now = ((ServerWorld) npc.field_70170_p).func_82737_E();
    CompoundNBT tag = npc.getPersistentData();
    // Installing the stamp when it is missing makes the opening delay count from the first check,
    // not from world start.
    long boundAt = normalizedCursor(tag, BOUND_AT_GAME_TICK, now, true);
    if (!elapsedAtLeast(boundAt, now, StormsteelFacilityConfig.getTrapOpeningDelayTicks())) return false;
    // With no numeric last-cast stamp, the repeat interval does not apply.
    if (!tag.func_150297_b(LAST_CONTROL_CAST_AT, 99)) return true;
    long lastCast = normalizedCursor(tag, LAST_CONTROL_CAST_AT, now, false);
    return elapsedAtLeast(lastCast, now, StormsteelFacilityConfig.getTrapRepeatIntervalTicks());
  }

  public static int selectionWeightUnits(ShinobiNpcEntity.CustomEntity npc, NpcJutsuDefinition definition,
      double effectiveWeight) {
    boolean paced = isPacedStormsteelDefinition(npc, definition);
    double multiplier = paced ? StormsteelFacilityConfig.getTrapSelectionWeightMultiplier() : 1.0D;
    return selectionWeightUnits(effectiveWeight, multiplier, paced);
  }

  /**
   * Example: weight 2.5 with multiplier 0.4 gives round(2.5*0.4*100) = 100 units, and 250 when
   * unpaced. The multiplier is clamped to 0.01..1.0, so pacing can only lower a weight, and a NaN
   * or infinite multiplier becomes 0.01. A result that rounds to 0, such as 0.001 giving 0.1, is
   * raised to 1 so the jutsu keeps a nonzero chance.
   */
  static int selectionWeightUnits(double effectiveWeight, double controlMultiplier, boolean paced) {
    if (!Double.isFinite(effectiveWeight) || effectiveWeight <= 0.0D) {
      throw new IllegalArgumentException("NPC jutsu selection weight must be positive and finite.");
    }
    double safeMultiplier = paced ? finiteClamp(controlMultiplier, 0.01D, 1.0D) : 1.0D;
    long rounded = Math.round(effectiveWeight * safeMultiplier * WEIGHT_UNITS_PER_POINT);
    long bounded = Math.max(1L, Math.min(MAX_WEIGHT_UNITS, rounded));
    return (int) bounded;
  }

  /**
   * Null means the cast may not go ahead. A non-null result must be committed or released. Unpaced
   * casts get a reservation that holds no tokens.
   */
  public static TrapCastReservation tryReserve(
      ShinobiNpcEntity.CustomEntity npc, NpcJutsuDefinition definition) {
    if (!isPacedStormsteelDefinition(npc, definition)) {
      return TrapCastReservation.notRequired(npc);
    }
    if (!(npc.field_70170_p instanceof ServerWorld) || !isSelectionEligible(npc, definition)) return null;
    UUID sourceId = FacilityDefenseActorControl.coordinationSourceId(npc);
    if (sourceId == null) return null;
    ServerWorld world = (ServerWorld) npc.field_70170_p;

    // The repeat token is requested before any slot, and it lasts at least one tick even if the
    // configured interval is zero or negative.
    int repeatTicks = Math.max(1, StormsteelFacilityConfig.getTrapRepeatIntervalTicks());
    ShinobiEncounterCoordinator.ReservationToken repeat =
        ShinobiEncounterCoordinator.reserveMajorCastToken(world, sourceId, REPEAT_GROUP, repeatTicks);
    if (repeat == null) return null;

    int maximumSlots = Math.max(1, StormsteelFacilityConfig.getMaximumSimultaneousTrapCommitments());
    int commitmentTicks = Math.max(1, definition.getControlCommitmentTicks());
    ShinobiEncounterCoordinator.ReservationToken slot = null;
    // Tries the slot groups in order and keeps the first one granted; with a maximum of 3, these
    // are suffixes _0, _1 and _2.
    for (int index = 0; index < maximumSlots; index++) {
      slot = ShinobiEncounterCoordinator.reserveMajorCastToken(
          world, sourceId, SLOT_GROUP_PREFIX + index, commitmentTicks);
      if (slot != null) break;
    }
    // When every slot is refused, the repeat token is handed back so the failed attempt does not
    // use it up.
    if (slot == null) {
      ShinobiEncounterCoordinator.releaseMajorCast(repeat);
      return null;
    }
    return new TrapCastReservation(npc.func_110124_au(), repeat, slot, commitmentTicks, true);
  }

  /**
   * Example: since 100, now 160 and delay 60 give true, while now 159 gives false. Negative
   * inputs, or a clock that is behind since, give false. A negative delay counts as 0.
   */
  static boolean elapsedAtLeast(long since, long now, int delayTicks) {
    if (since < 0L || now < 0L || now < since) return false;
    return now - since >= Math.max(0, delayTicks);
  }

  private static long normalizedCursor(
      CompoundNBT tag, String key, long now, boolean installWhenMissing) {
    // For a missing or non-numeric value this returns now. It writes now when asked to, or when
    // the key holds a non-numeric tag (type 99 accepts any numeric tag). A stored value that is
    // negative or later than now is also reset to now.
    if (!tag.func_150297_b(key, 99)) {
      if (installWhenMissing || tag.func_74764_b(key)) tag.func_74772_a(key, now);
      return now;
    }
    long value = tag.func_74763_f(key);
    if (value < 0L || value > now) {
      tag.func_74772_a(key, now);
      return now;
    }
    return value;
  }

  private static boolean isPacedStormsteelDefinition(
      ShinobiNpcEntity.CustomEntity npc, NpcJutsuDefinition definition) {
    return npc != null
        && definition != null
        && definition.requiresControlPacing()
        && FacilityDefenseActorControl.isDefender(npc);
  }

  private static double finiteClamp(double value, double minimum, double maximum) {
    if (Double.isNaN(value) || Double.isInfinite(value)) return minimum;
    return Math.max(minimum, Math.min(maximum, value));
  }

  /**
   * Single-use handle: completed is set by the first commit or release, and later release calls do
   * nothing.
   */
  public static final class TrapCastReservation {
    private final UUID actorId;
    private final ShinobiEncounterCoordinator.ReservationToken repeat;
    private final ShinobiEncounterCoordinator.ReservationToken slot;
    private final int commitmentTicks;
    private final boolean paced;
    private boolean completed;

    private TrapCastReservation(UUID actorId, ShinobiEncounterCoordinator.ReservationToken repeat,
        ShinobiEncounterCoordinator.ReservationToken slot, int commitmentTicks, boolean paced) {
      this.actorId = actorId;
      this.repeat = repeat;
      this.slot = slot;
      this.commitmentTicks = commitmentTicks;
      this.paced = paced;
    }

    private static TrapCastReservation notRequired(ShinobiNpcEntity.CustomEntity npc) {
      return new TrapCastReservation(npc == null ? null : npc.func_110124_au(), null, null, 0, false);
    }

    /**
     * A mismatched actor releases both tokens before throwing. For a paced cast, the slot token
     * moves into the shared map, and any slot this NPC kept from an earlier commit is released.
     */
    public void commit(ShinobiNpcEntity.CustomEntity npc) {
      if (completed) throw new IllegalStateException("Stormsteel control reservation was already completed.");
      if (npc == null || actorId == null || !actorId.equals(npc.func_110124_au())) {
        release();
        throw new IllegalArgumentException("Stormsteel control reservation actor changed before commit.");
      }
      completed = true;
      if (!paced || !(npc.field_70170_p instanceof ServerWorld)) return;
      long now = ((ServerWorld) npc.field_70170_p).func_82737_E();
      CompoundNBT tag = npc.getPersistentData();
      tag.func_74772_a(LAST_CONTROL_CAST_AT, now);
      tag.func_74772_a(CONTROL_COMMITMENT_UNTIL, saturatingAdd(now, commitmentTicks));
      ShinobiEncounterCoordinator.ReservationToken prior;
      synchronized (ACTIVE_CONTROL_SLOTS) { prior = ACTIVE_CONTROL_SLOTS.put(npc, slot); }
      ShinobiEncounterCoordinator.releaseMajorCast(prior);
    }

    public void release() {
      if (completed) return;
      completed = true;
      ShinobiEncounterCoordinator.releaseMajorCast(slot);
      ShinobiEncounterCoordinator.releaseMajorCast(repeat);
    }
  }

  /**
   * Caps at Long.MAX_VALUE instead of wrapping, given a non-negative amount.
   */
  private static long saturatingAdd(long value, int amount) {
    return value > Long.MAX_VALUE - amount ? Long.MAX_VALUE : value + amount;
  }
}
