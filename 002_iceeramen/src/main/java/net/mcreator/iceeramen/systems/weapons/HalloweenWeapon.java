/*
 * Lists the Halloween weapons with their rarity tier, damage, attack speed, fireproof flag and an
 * optional idle animation. The idle animation is a sequence of steps, each playing or holding one
 * clip over a set number of seconds, and the constructor sums those durations into one cycle
 * length. idleFrame maps any elapsed time onto that repeating cycle and returns the clip and its
 * interpolated clip time; byId looks up a constant by its prefixed id.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum HalloweenWeapon {
 CANDY_CORN_KUNAI("candy_corn_kunai", "Common", 1.5F, 0, false),
 BAT_WING_SHURIKEN("bat_wing_shuriken", "Common", 1.5F, -0.3F, false,
  loop("spin", 0.5F)),
 TOMBSTONE_TANTO("tombstone_tanto", "Common", 2, -0.5F, false),
 /**
  * Cycle of 6 + 0.8 + 0.6 + 0.8 = 8.2 seconds: spin, fold "unfold" back from 0.8 to 0, hold at 0,
  * then play it forward to 0.8.
  */
 PUMPKIN_FUMA_SHURIKEN("pumpkin_fuma_shuriken", "Uncommon", 2.5F, -1.4F, false,
  play("spin", 0F, 6, 6), play("unfold", 0.8F, 0, 0.8F), hold("unfold", 0, 0.6F),
  play("unfold", 0, 0.8F, 0.8F)),
 REAPER_KUSARIGAMA("reaper_kusarigama", "Uncommon", 2, -1.2F, false, loop("sway", 2.4F)),
 SPIDER_FANG_CHAKRA_BLADE("spider_fang_chakra_blade", "Uncommon", 2, -0.2F, false,
  loop("chakra_flow", 1.6F)),
 THREE_MOONS_BAT_FAN("three_moons_bat_fan", "Rare", 3, -1.5F, false,
  hold("fan_open", 0.8F, 4), play("fan_close", 0, 0.8F, 0.8F),
  hold("fan_close", 0.8F, 1.2F), play("fan_open", 0, 0.8F, 0.8F)),
 WHITE_FANG_GHOST_SABRE("white_fang_ghost_sabre", "Rare", 3, -1.0F, false,
  loop("ghost_idle", 2.4F)),
 HEADLESS_EXECUTIONER("headless_executioner", "Epic", 4, -1.4F, false,
  loop("haunt", 2.4F)),
 MUMMIFIED_SAMEHADA("mummified_samehada", "Epic", 3.5F, -1.4F, false,
  loop("hungry", 2.4F)),
 SOUL_JAR_TOTSUKA("soul_jar_totsuka", "Legendary", 3.5F, -1.2F, true,
  play("soul_flame", 0, 7.2F, 7.2F), play("seal", 0, 2, 2)),
 SERPENT_KUSANAGI("serpent_kusanagi", "Legendary", 3.5F, -0.8F, true,
  loop("chidori", 1.2F)),
 BLOOD_MOON_GUNBAI("blood_moon_gunbai", "Mythical", 4, -1.0F, true,
  play("chain_sway", 0, 6.4F, 6.4F), play("gust", 0, 1.2F, 1.2F)),
 TEN_TAILS_REAPER_SHAKUJO("ten_tails_reaper_shakujo", "Mythical", 4, -1.2F, true,
  loop("idle", 3.6F));

 /**
  * Tier names in rising order; a weapon's tier string must match one of them to count in hasGlow.
  */
 public static final List<String> TIERS = Collections.unmodifiableList(
  Arrays.asList("Common", "Uncommon", "Rare", "Epic", "Legendary", "Mythical"));
 private final String id;
 private final String tier;
 private final float tierDamage;
 private final float attackSpeed;
 private final boolean fireproof;
 private final List<Step> idle;
 private final float cycleSeconds;

 HalloweenWeapon(
  String name,
  String tier,
  float tierDamage,
  float attackSpeed,
  boolean fireproof,
  Step... idle
 ) {
  // Ids carry a prefix, e.g. "weapon_halloween_candy_corn_kunai", and byId expects the full
  // prefixed form.
  this.id = "weapon_halloween_" + name;
  this.tier = tier;
  this.tierDamage = tierDamage;
  this.attackSpeed = attackSpeed;
  this.fireproof = fireproof;
  this.idle = Collections.unmodifiableList(Arrays.asList(idle));
  float total = 0;
  for (Step step : idle) {
   total += step.seconds;
  }
  cycleSeconds = total;
 }

 public String getId() {
  return id;
 }

 public String getTier() {
  return tier;
 }

 public float getTierDamage() {
  return tierDamage;
 }

 public float getAttackSpeed() {
  return attackSpeed;
 }

 public boolean isFireproof() {
  return fireproof;
 }

 /**
  * Every listed tier except Common glows; a tier string not in TIERS gives index -1 and no glow.
  */
 public boolean hasGlow() {
  return TIERS.indexOf(tier) >= 1;
 }

 public boolean isAnimated() {
  return !idle.isEmpty();
 }

 public List<Step> getIdle() {
  return idle;
 }

 /**
  * Returns null for weapons without steps. Example for the pumpkin shuriken at 6.4 s: the spin
  * step (6 s) is passed leaving 0.4, which falls in the 0.8 s "unfold" step at progress 0.5,
  * giving clip time 0.8 + (0 − 0.8) × 0.5 = 0.4.
  */
 public Step.Frame idleFrame(double seconds) {
  if (idle.isEmpty()) {
   return null;
  }
  double time = seconds % cycleSeconds;
  // Java's % keeps the sign of the dividend, so negative elapsed time is shifted into the range 0
  // to cycleSeconds.
  if (time < 0) {
   time += cycleSeconds;
  }
  for (Step step : idle) {
   // The last step always matches, so rounding left over after the subtractions cannot run past
   // the end; Math.min caps its progress at 1.
   if (time < step.seconds || step == idle.get(idle.size() - 1)) {
    double progress = Math.min(1, time / step.seconds);
    return new Step.Frame(step.clip, step.from + (step.to - step.from) * progress);
   }
   time -= step.seconds;
  }
  throw new AssertionError();
 }

 /**
  * Linear search over all constants; returns null for an unknown id.
  */
 public static HalloweenWeapon byId(String id) {
  for (HalloweenWeapon weapon : values()) {
   if (weapon.id.equals(id)) {
    return weapon;
   }
  }
  return null;
 }

 /**
  * Plays the clip from 0 to its full length over that same length, i.e. at normal speed.
  */
 private static Step loop(String clip, float length) {
  return new Step(clip, 0, length, length);
 }

 private static Step play(String clip, float from, float to, float seconds) {
  return new Step(clip, from, to, seconds);
 }

 /**
  * Freezes the clip at one time for the given seconds, since from and to are equal.
  */
 private static Step hold(String clip, float at, float seconds) {
  return new Step(clip, at, at, seconds);
 }

 /**
  * One animation segment: the clip's time moves linearly from "from" to "to" over "seconds".
  */
 public static final class Step {
  private final String clip;
  private final float from;
  private final float to;
  private final float seconds;

  Step(String clip, float from, float to, float seconds) {
   this.clip = clip;
   this.from = from;
   this.to = to;
   this.seconds = seconds;
  }

  public String getClip() {
   return clip;
  }

  public float getFrom() {
   return from;
  }

  public float getTo() {
   return to;
  }

  public float getSeconds() {
   return seconds;
  }

  /**
   * A sampled animation position: which clip to show and at what clip time.
   */
  public static final class Frame {
   private final String clip;
   private final double time;

   Frame(String clip, double time) {
    this.clip = clip;
    this.time = time;
   }

   public String getClip() {
    return clip;
   }

   public double getTime() {
    return time;
   }
  }
 }
}
