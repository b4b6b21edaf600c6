/*
 * Stores the newest orb snapshot received through accept for each entity id. When read, it
 * projects that snapshot forward by the world ticks elapsed since it was taken, counting every
 * orb's recharge down locally. Each projection is cached on its Entry and keyed by elapsed ticks
 * and world object, so repeated reads within one tick return the same Snapshot. A client tick
 * marks entries whose entity lookup fails and drops them after a grace period. A world unload
 * where func_201670_d is true, or a null field_71441_e, clears every entry.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client mirror of the synchronized Tenseigan orb state.
 * Availability is reconstructed from the received remaining ticks so
 * local rendering can advance between snapshots.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class TenseiganTruthSeekingOrbAuthorityClientState {
  /** How long an entry is kept after its entity is no longer present in the client world. */
  private static final long MISSING_ENTITY_GRACE_TICKS = 40L;
  private static final Map<Integer, Entry> BY_ENTITY_ID = new HashMap<>();
  private TenseiganTruthSeekingOrbAuthorityClientState() {
  }
  public static void accept(int entityId, boolean hasOrbs, long snapshotGameTick, long epoch,
      long sequence, int formationId, int availableMask, int[] remainingTicks) {
    // Bad ids or ticks throw before any state changes, and a message with hasOrbs false needs no
    // recharge array.
    if (entityId <= 0) {
      throw new IllegalArgumentException("Tenseigan orb entity id must be positive.");
    }
    if (snapshotGameTick < 0L) {
      throw new IllegalArgumentException("Tenseigan orb snapshot game tick cannot be negative.");
    }
    if (!hasOrbs) {
      BY_ENTITY_ID.remove(entityId);
      return;
    }
    if (remainingTicks == null
        || remainingTicks.length != 8) {
      throw new IllegalArgumentException(
          "Tenseigan orb client snapshot requires exactly 8 recharge values.");
    }
    Entry previous = BY_ENTITY_ID.get(entityId);
    // Within one epoch a lower sequence is ignored, while an equal one still replaces the entry.
    // Any sequence from a different epoch is accepted. For example, with epoch 3 and sequence 10
    // stored, sequence 9 is dropped and epoch 4 with sequence 0 replaces it.
    if (previous != null && previous.epoch == epoch && sequence < previous.sequence) {
      return;
    }
    // A fresh Entry also discards the cached projection and the missing-since mark.
    BY_ENTITY_ID.put(entityId, new Entry(epoch, sequence, formationId, availableMask,
        remainingTicks, snapshotGameTick));
  }
  public static Snapshot snapshot(LivingEntity target) {
    if (target == null) {
      return Snapshot.UNSYNCHRONIZED;
    }
    return predictedSnapshot(target.func_145782_y(), clientWorldTick(), target.field_70170_p);
  }
  static Snapshot predictedSnapshot(int entityId, long worldTick, Object world) {
    Entry entry = BY_ENTITY_ID.get(entityId);
    if (entry == null) {
      return Snapshot.UNSYNCHRONIZED;
    }
    // A world tick behind the snapshot counts as zero elapsed ticks.
    long elapsed = Math.max(0L, worldTick - entry.snapshotGameTick);
    // The world is compared by identity, so a new world object forces a recompute even at the same
    // elapsed count.
    if (entry.cachedSnapshot != null && entry.cachedElapsed == elapsed && entry.cachedWorld == world) {
      return entry.cachedSnapshot;
    }
    int[] remaining = new int[8];
    int availableMask = 0;
    float[] alpha = new float[8];
    for (int index = 0; index < remaining.length; index++) {
      int initial = entry.remainingTicks[index];
      // -1 marks a reserved orb.
      if (initial == -1) {
        remaining[index] = initial;
        alpha[index] = 0.0F;
      } else {
        // Elapsed is clamped to int range before subtracting; for example, 30 ticks remaining at
        // the snapshot and 12 ticks later leaves 18.
        remaining[index] = Math.max(0, initial - (int) Math.min(Integer.MAX_VALUE, elapsed));
        // Availability is rebuilt from countdowns that have reached 0, not read from the received
        // mask.
        if (remaining[index] == 0) {
          availableMask |= 1 << index;
          alpha[index] = 1.0F;
        } else {
          // Opacity fades in over the last 40 ticks: 18 remaining gives 1 - 18/40 = 0.55, and 40
          // or more gives 0.
          alpha[index] = MathHelper.func_76131_a(1.0F
              - remaining[index] / 40.0F,
              0.0F, 1.0F);
        }
      }
    }
    entry.cachedElapsed = elapsed;
    entry.cachedWorld = world;
    // The Snapshot holds these freshly built arrays directly.
    entry.cachedSnapshot = new Snapshot(true, entry.formationId, availableMask, remaining, alpha);
    return entry.cachedSnapshot;
  }

  public static boolean hasSynchronizedState(LivingEntity target) {
    return target != null && BY_ENTITY_ID.containsKey(target.func_145782_y());
  }
  public static void clear(int entityId) {
    BY_ENTITY_ID.remove(entityId);
  }
  public static void clearAll() {
    BY_ENTITY_ID.clear();
  }
  @SubscribeEvent
  public static void onWorldUnload(WorldEvent.Unload event) {
    if (event.getWorld().func_201670_d()) {
      clearAll();
    }
  }
  @SubscribeEvent
  public static void onClientTick(TickEvent.ClientTickEvent event) {
    // The sweep runs once per client tick, in the END phase.
    if (event.phase != TickEvent.Phase.END) {
      return;
    }
    Minecraft minecraft = Minecraft.func_71410_x();
    if (minecraft == null || minecraft.field_71441_e == null) {
      clearAll();
      return;
    }
    long now = minecraft.field_71441_e.func_82737_E();
    for (Iterator<Map.Entry<Integer, Entry>> iterator = BY_ENTITY_ID.entrySet().iterator();
        iterator.hasNext();) {
      Map.Entry<Integer, Entry> state = iterator.next();
      // The first miss stamps the current tick, and the entry is removed only once more than 40
      // ticks have passed since then. Finding the entity again clears the stamp.
      if (minecraft.field_71441_e.func_73045_a(state.getKey()) == null) {
        if (state.getValue().missingSinceTick == Long.MIN_VALUE) {
          state.getValue().missingSinceTick = now;
        } else if (now - state.getValue().missingSinceTick > MISSING_ENTITY_GRACE_TICKS) {
          iterator.remove();
        }
      } else {
        state.getValue().missingSinceTick = Long.MIN_VALUE;
      }
    }
  }
  private static long clientWorldTick() {
    Minecraft minecraft = Minecraft.func_71410_x();
    // Negative world time reads as 0, and so does a missing world.
    return minecraft != null && minecraft.field_71441_e != null
        ? Math.max(0L, minecraft.field_71441_e.func_82737_E()) : 0L;
  }
  public static final class Snapshot {
    /**
     * Unsynchronized targets report every orb as fully opaque, with zero ticks remaining and none
     * available.
     */
    private static final Snapshot UNSYNCHRONIZED = new Snapshot(false, 0, 0,
        new int[8],
        fullAlpha());
    private final boolean synchronizedState;
    private final int formationId;
    private final int availableMask;
    private final int[] remainingTicks;
    private final float[] alpha;
    private Snapshot(boolean synchronizedState, int formationId, int availableMask,
        int[] remainingTicks, float[] alpha) {
      this.synchronizedState = synchronizedState;
      this.formationId = formationId;
      this.availableMask = availableMask;
      this.remainingTicks = remainingTicks;
      this.alpha = alpha;
    }
    public boolean isSynchronized() {
      return synchronizedState;
    }
    public int getFormationId() {
      return formationId;
    }
    public boolean isAvailable(int index) {
      requireOrbIndex(index);
      return (availableMask & (1 << index)) != 0;
    }
    public int getAvailableCount() {
      // Only the low 8 bits count, one per orb.
      return Integer.bitCount(availableMask & 0xff);
    }

    public boolean isReserved(int index) {
      requireOrbIndex(index);
      return remainingTicks[index] == -1;
    }

    public int getReservedMask() {
      int mask = 0;
      // An orb counts as reserved when its remaining value is -1.
      for (int index = 0; index < remainingTicks.length; index++) {
        if (isReserved(index)) {
          mask |= 1 << index;
        }
      }
      return mask;
    }
    public boolean isRecharging(int index) {
      requireOrbIndex(index);
      return remainingTicks[index] > 0;
    }
    public int getRemainingTicks(int index) {
      requireOrbIndex(index);
      return remainingTicks[index];
    }
    public float getAlpha(int index) {
      requireOrbIndex(index);
      return alpha[index];
    }
    private static float[] fullAlpha() {
      float[] values = new float[8];
      java.util.Arrays.fill(values, 1.0F);
      return values;
    }
  }
  /**
   * Valid indices are 0 to 7, matching the 8-slot arrays.
   */
  private static void requireOrbIndex(int index) {
    if (index < 0 || index >= 8) {
      throw new IndexOutOfBoundsException("Invalid Tenseigan orb index: " + index + ".");
    }
  }
  private static final class Entry {
    private Snapshot cachedSnapshot;
    /**
     * cachedElapsed and cachedWorld are the key the cached Snapshot was built for.
     */
    private long cachedElapsed;
    private Object cachedWorld;
    private final long epoch;
    private final long sequence;
    private final int formationId;
    private final int availableMask;
    private final int[] remainingTicks;
    private final long snapshotGameTick;
    /**
     * Long.MIN_VALUE means the entity was found at the last client tick.
     */
    private long missingSinceTick = Long.MIN_VALUE;
    private Entry(long epoch, long sequence, int formationId, int availableMask,
        int[] remainingTicks, long snapshotGameTick) {
      this.epoch = epoch;
      this.sequence = sequence;
      this.formationId = formationId;
      this.availableMask = availableMask;
      // The copy keeps later changes to the caller's array out of this entry.
      this.remainingTicks = java.util.Arrays.copyOf(remainingTicks, remainingTicks.length);
      this.snapshotGameTick = snapshotGameTick;
    }
  }
}
