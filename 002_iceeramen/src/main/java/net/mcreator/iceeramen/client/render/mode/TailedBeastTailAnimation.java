package net.mcreator.iceeramen.client.render.mode;

import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.iceeramen.client.render.geo.GeoBonePose;

/**
 * Applies tail keyframes as a final bone overlay on top of the body pose.
 */
public final class TailedBeastTailAnimation {
  private final TailedBeastPoseBlend blend = new TailedBeastPoseBlend();

  public TailedBeastTailAnimation() {
  }

  /** Convert the continuous mode clock into seconds since activation. */
  public static double idleTime(long activationTick, double now) {
    // 20 ticks per second. Times before activation read as 0.
    return Math.max(0.0, (now - (double) activationTick)
        / 20.0);
  }

  /** Overlay tails onto an already sampled pose. */
  public Map<String, GeoBonePose> apply(
      String rig,
      boolean tailedBeastBomb,
      long instance,
      double now,
      Map<String, GeoBonePose> definition,
      Map<String, GeoBonePose> idle) {
    // Only bones named "tail_*" go through the blend.
    Map<String, GeoBonePose> tails = new LinkedHashMap<>();
    for (Map.Entry<String, GeoBonePose> entry : idle.entrySet()) {
      if (entry.getKey().startsWith("tail_")) {
        tails.put(entry.getKey(), entry.getValue());
      }
    }
    // Blended tails overwrite definition bones of the same name, and every other bone passes
    // through unchanged.
    Map<String, GeoBonePose> result = new LinkedHashMap<>(definition);
    // Toggling the bomb flag changes the clip name, which starts a cross-fade: 1 tick into the
    // bomb clip, 5 ticks back to idle.
    result.putAll(blend.sample(
        rig,
        tailedBeastBomb
            ? "tailed_beast_bomb"
            : "idle",
        instance,
        now,
        tails));
    return result;
  }
}
