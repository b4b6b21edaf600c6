/*
 * Keeps, per entity UUID, a 0-to-1 intensity that rises while Tenseigan chakra mode is active and
 * falls after it ends, and it scatters a burst of smoke particles each time the mode turns on.
 * uncachedIntensity brings the entity's Entry up to the current world tick, then combines the last
 * two values using the clamped partial tick. The public intensity method goes through
 * PlayerVisualRenderContext instead. All entries share one static access-ordered map.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.mcreator.iceeramen.particle.ChakraChargeSmokeParticle;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Interpolates the per-entity charge and discharge envelope and spawns an activation burst.
 * The owned state is local and capped.
 */
@OnlyIn(Dist.CLIENT)
public final class TenseiganChakraVisualState {
  /** Packed full-bright light value. */
  static final int FULL_LIGHT = 0x00F000F0;

  /**
   * A full rise from 0 to 1 takes 16 ticks, and a full fall takes 18 ticks.
   */
  private static final float ACTIVATE_PER_TICK = 1.0F / 16.0F;
  private static final float DEACTIVATE_PER_TICK = 1.0F / 18.0F;
  private static final int MAX_ENTRIES = 256;
  /**
   * The true flag orders iteration by access, so the first key is always the least recently read
   * or written entry.
   */
  private static final Map<UUID, Entry> ENTRIES =
      new LinkedHashMap<UUID, Entry>(32, 0.75F, true);

  private TenseiganChakraVisualState() {}

  static void clearAll() {
    ENTRIES.clear();
  }

  public static boolean shouldRender(LivingEntity entity) {
    // Sampling at partial 0 keeps the effect rendering through the fade-out until intensity drops
    // to 0.001 or below.
    return isActive(entity) || intensity(entity, 0.0F) > 0.001F;
  }

  /** Envelope sampled through the shared render context. */
  public static float intensity(LivingEntity entity, float partialTicks) {
    return PlayerVisualRenderContext.tenseiganIntensity(entity, partialTicks);
  }

  /** Uncached sample that advances the entity's envelope. */
  static float uncachedIntensity(LivingEntity entity, float partialTicks) {
    if (entity == null || entity.field_70170_p == null) {
      return 0.0F;
    }
    UUID id = entity.func_110124_au();
    Entry entry = ENTRIES.get(id);
    boolean active = isActive(entity);
    long tick = entity.field_70170_p.func_82737_E();
    // A new entry starts at zero. An entry whose world object differs from the entity's current
    // one is replaced, so the envelope restarts.
    if (entry == null || entry.world != entity.field_70170_p) {
      entry = new Entry(entity.field_70170_p, tick, active);
      ENTRIES.put(id, entry);
      trim();
      // An entity first seen while already active gets the burst as well.
      if (active) {
        spawnActivationBurst(entity);
      }
    } else if (active && !entry.wasActive) {
      spawnActivationBurst(entity);
    }
    entry.advance(tick, active);
    return MathHelper.func_219799_g(
        MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F),
        entry.previous,
        entry.current);
  }

  private static boolean isActive(LivingEntity entity) {
    return TenseiganTruthSeekingOrbClientState.isTenseiganChakraModeActive(entity);
  }

  private static void spawnActivationBurst(LivingEntity entity) {
    if (!(entity.field_70170_p instanceof ClientWorld)) {
      return;
    }
    ClientWorld world = (ClientWorld) entity.field_70170_p;
    // Seeded from both UUID halves and the world tick, so one entity activating on the same tick
    // always yields the same pattern.
    Random random = new Random(entity.func_110124_au().getMostSignificantBits()
        ^ entity.func_110124_au().getLeastSignificantBits()
        ^ world.func_82737_E());
    double height = Math.max(1.0, entity.func_213302_cg());
    double width = Math.max(0.65, entity.func_213311_cf());
    // 72 particles on a ring, at 0.55 to 1.7 times the width (at least 0.65), rising from 0.04
    // above the base y up to 0.55 beyond the height.
    for (int index = 0; index < 72; index++) {
      double angle = random.nextDouble() * Math.PI * 2.0;
      double radius = width * (0.55 + random.nextDouble() * 1.15);
      double x = entity.func_226277_ct_() + Math.cos(angle) * radius;
      double y = entity.func_226278_cu_() + 0.04 + random.nextDouble() * (height + 0.55);
      double z = entity.func_226281_cx_() + Math.sin(angle) * radius;
      // Every fifth particle (indices 0, 5, 10 and so on) uses the pale tint.
      boolean pale = index % 5 == 0;
      float red = pale ? 0.957F : 0.278F;
      float green = pale ? 0.996F : 0.796F;
      float blue = pale ? 0.992F : 0.659F;
      world.func_195590_a(
          ChakraChargeSmokeParticle.particle,
          true,
          x,
          y,
          z,
          ChakraChargeSmokeParticle.tintPayloadRed(red),
          green,
          blue);
    }
  }

  private static void trim() {
    // Each pass removes the iterator's first key, which is the least recently accessed entry,
    // until at most 256 remain.
    while (ENTRIES.size() > MAX_ENTRIES) {
      Iterator<UUID> iterator = ENTRIES.keySet().iterator();
      if (!iterator.hasNext()) {
        return;
      }
      iterator.next();
      iterator.remove();
    }
  }

  private static final class Entry {
    private final Object world;
    private long lastTick;
    private float previous;
    private float current;
    private boolean wasActive;

    private Entry(Object world, long lastTick, boolean active) {
      this.world = world;
      this.lastTick = lastTick;
      this.previous = 0.0F;
      this.current = 0.0F;
      this.wasActive = active;
    }

    private void advance(long tick, boolean active) {
      // A repeated or earlier tick leaves the envelope alone but still records the flag, so
      // several samples within one tick never step it twice.
      if (tick <= lastTick) {
        wasActive = active;
        return;
      }
      // Gaps are capped at 40 ticks, longer than either full ramp; for example, 4 active ticks
      // from 0.5 gives 0.5 + 4/16 = 0.75.
      long elapsed = Math.min(40L, tick - lastTick);
      lastTick = tick;
      previous = current;
      if (active) {
        current = Math.min(1.0F, current + ACTIVATE_PER_TICK * elapsed);
      } else {
        current = Math.max(0.0F, current - DEACTIVATE_PER_TICK * elapsed);
      }
      wasActive = active;
    }
  }
}
