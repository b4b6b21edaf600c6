/*
 * Alert states of a Stormsteel facility, with a lenient parser that turns names into states.
 */
package net.mcreator.iceeramen.systems.facilities;

public enum StormsteelFacilityAlertState {
  IDLE,
  ALERTED,
  RETAINED_ENGAGEMENT,
  UNDER_ATTACK,
  ESCALATING,
  CRITICAL_DEFENSE,
  ATTACK_RESOLVED,
  RECOVERY;

  /** Blank or unknown values fall back to IDLE. */
  static StormsteelFacilityAlertState parse(String value) {
    // Matching is case-sensitive after trimming, so "alerted" also gives IDLE.
    if (value == null || value.trim().isEmpty()) return IDLE;
    try {
      return StormsteelFacilityAlertState.valueOf(value.trim());
    } catch (IllegalArgumentException ignored) {
      return IDLE;
    }
  }
}
