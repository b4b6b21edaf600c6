/*
 * Defines a fixed table of boss actions. Each constant carries an id, an animation clip name, a
 * source id, an authored duration, a cooldown, a minimum phase, recovery ticks, a looping flag and
 * a combat flag. A static block indexes the constants by id when the class loads, and byId
 * resolves saved ids back to constants. Duration and recovery values go through
 * KuramaBossTuning.runtimeTicksForAuthored before use, and phase arguments go through
 * KuramaBossEncounterRules.requirePhase, which throws outside 1 to 3. The persistence helpers
 * check saved elapsed ticks and clamp saved cooldowns against each constant's own limits.
 */
package net.mcreator.iceeramen.entity.kurama;

import java.util.HashMap;
import java.util.Map;

public enum KuramaBossAction {
	/**
	 * The non-combat entries have an empty source id and zero cooldown, and only IDLE, WALK and
	 * CORPSE loop.
	 */
	IDLE(0, "waiting", "", 30, 0, 1, 0, true, false),
	WALK(1, "walking", "", 20, 0, 1, 0, true, false),
	INTRO(2, "beginningclimb", "", 60, 0, 1, 0, false, false),
	CLAW_SWEEP(3, "swipemelee", "kurama_claw_sweep", 40, 34, 1, 4, false, true),
	ROAR(4, "howl", "kurama_roar", 90, 138, 1, 10, false, true),
	RENDING_BITE(5, "rip", "kurama_rending_bite", 60, 65, 1, 6, false, true),
	POUNCE(6, "pounce", "kurama_pounce", 50, 77, 1, 6, false, true),
	CATACLYSM(7, "planetarydevastation", "kurama_cataclysm", 100, 0, 2, 20, false, true),
	SKYFALL_CRUSH(8, "cloudjump", "kurama_skyfall_crush", 110, 115, 2, 10, false, true),
	TAILED_BEAST_BOMB(9, "beastbomb", "kurama_tailed_beast_bomb", 40, 92, 2, 8, false, true),
	NINEFOLD_TAILFALL(10, "swordfall", "kurama_ninefold_tailfall", 80, 123, 2, 10, false, true),
	CYCLONE_CHARGE(11, "tornadorun", "kurama_cyclone_charge", 60, 108, 2, 8, false, true),
	PREDATORS_JUDGMENT(12, "finish", "kurama_predators_judgment", 110, 231, 3, 12, false, true),
	DYING(13, "dying", "", 50, 0, 1, 0, false, false),
	CORPSE(14, "body", "", 60, 0, 1, 0, true, false);

	/**
	 * The static block fills this map once, and byId and isKnownId only read it afterwards.
	 */
	private static final Map<Integer, KuramaBossAction> BY_ID = new HashMap<>();

	static {
		for (KuramaBossAction action : values()) {
			// HashMap.put returns the previous value for the key, so a non-null result means two
			// constants share an id, and class initialisation fails.
			if (BY_ID.put(action.id, action) != null)
				throw new IllegalStateException("Duplicate Kurama action id " + action.id + ".");
		}
	}

	private final int id;
	private final String clipName;
	private final String sourceId;
	private final int durationTicks;
	private final int cooldownTicks;
	private final int minimumPhase;
	private final int recoveryTicks;
	private final boolean looping;
	private final boolean combatAction;

	KuramaBossAction(int id, String clipName, String sourceId, int durationTicks, int cooldownTicks, int minimumPhase,
			int recoveryTicks, boolean looping, boolean combatAction) {
		this.id = id;
		this.clipName = clipName;
		this.sourceId = sourceId;
		this.durationTicks = durationTicks;
		this.cooldownTicks = cooldownTicks;
		this.minimumPhase = minimumPhase;
		this.recoveryTicks = recoveryTicks;
		this.looping = looping;
		this.combatAction = combatAction;
	}

	public int getId() {
		return id;
	}

	public String getClipName() {
		return clipName;
	}

	public String getSourceId() {
		return sourceId;
	}

	public int getDurationTicks() {
		return durationTicks;
	}

	public int getRuntimeDurationTicks() {
		return KuramaBossTuning.runtimeTicksForAuthored(durationTicks);
	}

	public int getCooldownTicks() {
		return cooldownTicks;
	}

	public int getMinimumPhase() {
		return minimumPhase;
	}

	/**
	 * In phase 3 the authored recovery is cut by 20% before conversion. For example, ROAR's 10
	 * becomes 8.0, while phases 1 and 2 keep 10. A phase outside 1 to 3 throws.
	 */
	public int getRecoveryTicks(int phase) {
		int validatedPhase = KuramaBossEncounterRules.requirePhase(phase);
		double phaseAdjusted = validatedPhase == 3 ? recoveryTicks * 0.80D : recoveryTicks;
		return KuramaBossTuning.runtimeTicksForAuthored(phaseAdjusted);
	}

	public int getChakraCost() {
		return 0;
	}

	public boolean isLooping() {
		return looping;
	}

	public boolean isCombatAction() {
		return combatAction;
	}

	/**
	 * Throws for a phase outside 1 to 3. PREDATORS_JUDGMENT, with minimum 3, is available only in
	 * phase 3.
	 */
	public boolean isAvailableInPhase(int phase) {
		return KuramaBossEncounterRules.requirePhase(phase) >= minimumPhase;
	}

	/**
	 * A looping action accepts any non-negative elapsed value. Other actions need it strictly
	 * below the converted runtime duration.
	 */
	public boolean isValidPersistedElapsed(int elapsedTicks) {
		return elapsedTicks >= 0 && (looping || elapsedTicks < getRuntimeDurationTicks());
	}

	/**
	 * Same rule, but checked against the authored durationTicks instead of the converted runtime
	 * length.
	 */
	public boolean isValidLegacyPersistedElapsed(int elapsedTicks) {
		return elapsedTicks >= 0 && (looping || elapsedTicks < durationTicks);
	}

	/**
	 * Bounds the value to 0 to cooldownTicks. For CLAW_SWEEP, 50 becomes 34 and -5 becomes 0, and
	 * actions with zero cooldown always give 0.
	 */
	public int clampPersistedCooldown(int remainingTicks) {
		return Math.max(0, Math.min(remainingTicks, cooldownTicks));
	}

	public static boolean isKnownId(int id) {
		return BY_ID.containsKey(id);
	}

	/**
	 * Unknown ids fall back to IDLE, so use isKnownId to tell a saved IDLE from a bad id.
	 */
	public static KuramaBossAction byId(int id) {
		KuramaBossAction action = BY_ID.get(id);
		return action == null ? IDLE : action;
	}
}
