/*
 * Cross-fades bone poses whenever the requested rig, clip or instance changes. The last map it
 * returned becomes the source, and each bone of the new target is eased from it over a
 * clip-dependent number of time units. The object keeps its previous output and timing between
 * calls, so one instance should drive one animated thing and be sampled with a forward-moving
 * clock. A gap over 10 units or a backwards step cancels any fade and snaps to the target.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.iceeramen.client.render.geo.GeoBonePose;

/** Blend one logical clip transition from the previous displayed frame with the new target bone set. */
public final class TailedBeastPoseBlend {
  private String rig;
  private String clip;
  private long instance;
  private double start;
  private double lastTime = Double.NEGATIVE_INFINITY;
  private int duration;
  private Map<String, GeoBonePose> source = Collections.emptyMap();
  private Map<String, GeoBonePose> displayed = Collections.emptyMap();

  public Map<String, GeoBonePose> sample(
      String rig, String clip, long instance, double now, Map<String, GeoBonePose> target) {
    // A reset clears the source, so the target comes back unblended; with empty previous output
    // there is nothing to fade from.
    if (displayed.isEmpty() || now - lastTime > 10.0 || now < lastTime) {
      // A renderer/loop rewind is not an overlapping animation-state transition.
      source = Collections.emptyMap();
      this.rig = rig;
      this.clip = clip;
      this.instance = instance;
    } else if (!rig.equals(this.rig) || !clip.equals(this.clip) || instance != this.instance) {
      // The fade starts from what was actually shown, which may itself be a half-finished blend.
      source = displayed;
      start = now;
      // A rig change always fades over 10 units; a clip or instance change on the same rig uses
      // the clip's own length.
      duration = !rig.equals(this.rig)
          ? 10
          : transitionTicks(clip);
      this.rig = rig;
      this.clip = clip;
      this.instance = instance;
    }
    this.lastTime = now;
    // duration is 0 until the first transition. For example, with duration 4, start 100 and now
    // 101, alpha is 0.25, and the easing below turns it into 0.15625.
    float alpha = duration == 0
        ? 1.0F
        : (float) Math.max(0.0, Math.min(1.0, (now - start) / duration));
    if (source.isEmpty() || alpha >= 1.0F) {
      source = Collections.emptyMap();
      displayed = target;
      return target;
    }
    // Smoothstep easing, so the fade leaves the source and reaches the target with zero slope.
    alpha = alpha * alpha * (3.0F - 2.0F * alpha);
    Map<String, GeoBonePose> result = new LinkedHashMap<>();
    // Only target bones appear in the result: a bone missing from the source is copied from the
    // target, and a bone found only in the source is dropped.
    for (Map.Entry<String, GeoBonePose> entry : target.entrySet()) {
      GeoBonePose from = source.get(entry.getKey());
      result.put(entry.getKey(), from == null ? entry.getValue() : blend(from, entry.getValue(), alpha));
    }
    displayed = result;
    return result;
  }

  private static int transitionTicks(String clip) {
    if ("punch_swipe".equals(clip)
        || "jump".equals(clip)
        || "tailed_beast_bomb".equals(clip)) {
      return 1;
    }
    if ("idle".equals(clip)) {
      return 5;
    }
    if (clip.startsWith("crouch") || "death".equals(clip)) {
      return 3;
    }
    return 4;
  }

  private static float lerp(float a, float b, float alpha) {
    return a + (b - a) * alpha;
  }
  private static float angle(float a, float b, float alpha) {
    // Takes the short way round; from 350 to 10, (10 - 350) % 360 is -340, and wrapping makes it
    // +20.
    float delta = (b - a) % 360.0f;
    if (delta >= 180.0f) delta -= 360.0f;
    if (delta < -180.0f) delta += 360.0f;
    return a + delta * alpha;
  }
  private static GeoBonePose blend(GeoBonePose a, GeoBonePose b, float alpha) {
    return GeoBonePose.ofPixelsDegrees(
        lerp(a.getPositionX(), b.getPositionX(), alpha),
        lerp(a.getPositionY(), b.getPositionY(), alpha),
        lerp(a.getPositionZ(), b.getPositionZ(), alpha),
        angle(a.getRotationXDegrees(), b.getRotationXDegrees(), alpha),
        angle(a.getRotationYDegrees(), b.getRotationYDegrees(), alpha),
        angle(a.getRotationZDegrees(), b.getRotationZDegrees(), alpha),
        lerp(a.getScaleX(), b.getScaleX(), alpha),
        lerp(a.getScaleY(), b.getScaleY(), alpha),
        lerp(a.getScaleZ(), b.getScaleZ(), alpha));
  }
}
