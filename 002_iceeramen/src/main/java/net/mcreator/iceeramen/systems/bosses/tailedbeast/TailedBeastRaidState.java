package net.mcreator.iceeramen.systems.bosses.tailedbeast;

/**
 * Eight stages a raid boss encounter can be in, from INTRO to DEATH.
 */
public enum TailedBeastRaidState { INTRO, APPROACH, WINDUP, ACTIVE, RECOVERY, PHASE_TRANSITION, RESETTING, DEATH }
