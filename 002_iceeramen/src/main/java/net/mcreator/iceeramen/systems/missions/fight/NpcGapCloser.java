package net.mcreator.iceeramen.systems.missions.fight;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.FourLegsTechnique;
import net.mcreator.iceeramen.systems.jutsu.HiddenMistEntities;
import net.mcreator.iceeramen.systems.jutsu.RockLeeTaijutsu;
import net.mcreator.iceeramen.systems.jutsu.StoryKitMoves;
import net.mcreator.iceeramen.systems.jutsu.SubstitutionJutsuSystem;
import net.mcreator.iceeramen.systems.jutsu.WaterPrisonEntities;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.movement.NpcPathingStandard;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * Closes the distance between a fighting NPC and its target.
 * <p>
 * While the target is far away:
 * <ol>
 *   <li>melee-style NPCs make a short, steered <b>gap-leap</b> toward the
 *       target (aimed ahead of its motion);</li>
 *   <li>bosses that don't keep their range may <b>substitute</b> themselves in
 *       behind a target that stays far off, inside their arena's bounds;</li>
 *   <li>once close but still outside melee reach, NPCs with melee in their
 *       loadout <b>press</b> in with a short pathfinder sprint.</li>
 * </ol>
 */
public final class NpcGapCloser {

	/** Below this distance the NPC presses into melee instead of leaping. */
	static final double CHASE_DISTANCE = 6.5;
	/** No gap-jump past this distance. */
	static final double JUMP_MAX_DISTANCE = 18;
	/** Travel cap for a single leap. */
	static final double LEAP_MAX_TRAVEL = 12;
	/** Stop this short of the target. */
	static final double LEAP_LAND_SHORT = 2.2;
	static final double LEAP_LIFT = 0.45;
	/** Horizontal velocity decays by this each airborne tick — the leap is
	 *  steered toward the target each tick at the decayed speed. */
	static final double LEAP_DECAY = 0.95;
	/** Airborne window (sum of the geometric series in ticks) the initial
	 *  velocity is sized against. */
	static final double LEAP_AIR_TICKS = 12.0;
	/** Safety cap against a leap that never lands. */
	static final int LEAP_MAX_TICKS = 16;

	private static final double[] BEHIND_ANGLES = {0, 45, -45, 90, -90};

	/**
	 * Weak keys let state for removed NPCs be dropped. Entries are keyed by entity identity.
	 */
	private static final Map<ShinobiNpcEntity.CustomEntity, State> STATES = new WeakHashMap<>();

	private NpcGapCloser() {}

	private static final class State {
		/**
		 * -1 in these timestamps means "not running"; the ready fields are ticks before which the
		 * action can't start.
		 */
		long farSince = -1;
		long jumpReady;
		long leapStart = -1;
		double leapX;
		double leapZ;
		double leapSpeed;
		// melee press state — sprint-in when already close instead of stalling
		long closeSince = -1;
		long pressStart = -1;
		long pressReady;
	}

	static final int JUMP_PATIENCE_TICKS = 15;
	static final int JUMP_COOLDOWN_MIN = 60;
	static final int JUMP_COOLDOWN_MAX = 100;
	static final double SUBSTITUTE_MIN_DISTANCE = 9.0;
	static final double FAR_DISTANCE = 16.0;
	static final int FAR_PATIENCE_TICKS = 20;

	// ===== melee press (close-in aggression) =====
	/** Within this of the target the NPC is already in melee reach. */
	static final double MELEE_REACH = 2.8;
	/** Must stay close but out of reach this long before committing to a sprint-in. */
	static final int PRESS_PATIENCE_TICKS = 16;
	/** Max continuous sprint per press. */
	static final int PRESS_MAX_TICKS = 40;
	/** Cool-off after a press completes/aborts before re-pressing. */
	static final int PRESS_COOLDOWN_TICKS = 50;
	/** Pathfinder speed used while pressing. */
	static final double PRESS_SPEED = 1.35;

	// ---------- resolution ----------

	/**
	 * Runs the gap-close behaviour for one encounter NPC this tick. Returns true
	 * while a leap or press is driving the NPC's movement.
	 */
	static boolean tick(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		// An in-flight leap is steered every tick until it lands.
		State leapState = STATES.get(npc);
		// Checked before any encounter or target test, so a leap already in the air finishes even
		// if the target is gone (null) or the fight has ended.
		if (leapState != null && leapState.leapStart >= 0 && steerLeap(npc, leapState, target)) {
			return true;
		}
		NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(npc);
		if (encounter == null || encounter.isFinished() || !engageable(npc, target)) return false;
		NpcFightRuntime.Role role = NpcFightRuntime.role(npc);
		if (role == null || role == NpcFightRuntime.Role.PROTECTED) return false;
		Settings settings = settings(encounter.spec, role, NpcFightRuntime.profile(npc));
		double power = NpcPacePolicy.pacePower(
				encounter.scaling == null ? 1.0 : encounter.scaling.enemyPower,
				encounter.scaling == null ? 0 : encounter.scaling.eliteTier);
		return close(npc, leapState, target, settings, power, encounter);
	}

	/**
	 * The standard-content path: dungeon NPCs read their template's combat
	 * profile instead of an encounter spec.
	 */
	static boolean tickStandard(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		// Both the encounter-type string and the world-encounter kind must say dungeon.
		if (!"dungeon".equals(npc.getEncounterType())) return false;
		// Only dungeon-spawned NPCs run the gap-close.
		if (NpcWorldEncounterStandard.kind(npc) != NpcWorldEncounterStandard.Kind.DUNGEON) return false;
		// An in-flight leap is steered every tick until it lands.
		State leapState = STATES.get(npc);
		if (leapState != null && leapState.leapStart >= 0 && steerLeap(npc, leapState, target)) {
			return true;
		}
		if (!engageable(npc, target)) return false;
		NpcCombatProfile profile =
				npc.getTemplate() == null ? null : npc.getTemplate().getCombatProfile();
		Settings settings = standardSettings(profile == null ? null : profile.getStyle());
		double power = NpcPacePolicy.pacePower(npc.getNpcLevel(), NpcWorldEncounterStandard.eliteTier(npc));
		return close(npc, leapState, target, settings, power, null);
	}

	private static boolean engageable(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		// Requires a live target in the NPC's own world, on the server side only.
		return target != null && target.func_70089_S() && target.field_70170_p == npc.field_70170_p && npc.field_70170_p instanceof ServerWorld;
	}

	private static boolean close(ShinobiNpcEntity.CustomEntity npc, @Nullable State existing,
	                             LivingEntity target, Settings settings, double power,
	                             @Nullable NpcFightRuntime.Encounter encounter) {
		// With neither action enabled, no state is created and no press happens.
		if (!settings.jump && !settings.substitute) return false;
		State state = existing;
		if (state == null) {
			state = new State();
			STATES.put(npc, state);
		}
		long now = npc.field_70170_p.func_82737_E();
		double dx = target.func_226277_ct_() - npc.func_226277_ct_();
		double dz = target.func_226281_cx_() - npc.func_226281_cx_();
		double distance = Math.sqrt(dx * dx + dz * dz);
		// Already close: press into melee instead of leaping.
		if (distance < CHASE_DISTANCE) {
			state.farSince = -1;
			// Pressing is tied to the jump setting; substitution alone never presses.
			return settings.jump && press(npc, state, target, distance, now);
		}
		// Far away: drop any press and start the far timer.
		state.closeSince = -1;
		state.pressStart = -1;
		if (state.farSince < 0) state.farSince = now;
		// The far timer has already started, so patience keeps accruing while the NPC can't move.
		if (!canMove(npc, now)) return false;
		long far = now - state.farSince;
		float feral = FourLegsTechnique.gapCloseScale(npc);
		int[] cooldown = NpcPacePolicy.leapCooldownTicks(power);
		// Bosses substitute behind a target that has stayed at a distance too long.
		boolean longKite = distance >= SUBSTITUTE_MIN_DISTANCE && far >= settings.kiteTicks * feral;
		boolean veryFar = distance >= FAR_DISTANCE && far >= FAR_PATIENCE_TICKS;
		if (settings.substitute && encounter != null && (longKite || veryFar)
				&& substituteBehind(encounter, npc, target)) {
			state.farSince = -1;
			// After a substitution the next leap waits at least the minimum cooldown.
			state.jumpReady = now + cooldown[0];
			return false; // behind them now
		}
		// Leap at a visible target on roughly the same level.
		if (settings.jump && distance <= JUMP_MAX_DISTANCE
				&& far >= NpcPacePolicy.leapPatienceTicks(power) * feral && now >= state.jumpReady
				&& Math.abs(target.func_226278_cu_() - npc.func_226278_cu_()) <= 5
				&& npc.func_70685_l(target)
				// Only gap-jump through a clear lane.
				&& NpcPathingStandard.clearLane(npc, target)
				&& startLeap(npc, state, target, distance, now, NpcPacePolicy.leapMaxTravel(power))) {
			// Random cooldown in [cooldown[0], cooldown[1]] inclusive, scaled by the gap-close
			// factor. For example, 60..100 draws nextInt(41). cooldown[1] must not be below
			// cooldown[0], or nextInt throws.
			state.jumpReady = now + (long) ((cooldown[0]
					+ npc.func_70681_au().nextInt(cooldown[1] - cooldown[0] + 1)) * feral);
			return true;
		}
		return false;
	}

	/** Whether this NPC is currently in a gap-leap. */
	public static boolean isLeaping(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		State state = npc == null ? null : STATES.get(npc);
		return state != null && state.leapStart >= 0;
	}

	/** True while the NPC is mid-press (sprinting in). */
	public static boolean isPressing(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		State state = npc == null ? null : STATES.get(npc);
		return state != null && state.pressStart >= 0;
	}

	/**
	 * Closes the last melee gap with a forward sprint once the NPC has stayed
	 * close but outside {@link #MELEE_REACH} for {@link #PRESS_PATIENCE_TICKS}.
	 * Drives the chase through the pathfinder at {@link #PRESS_SPEED}; a press
	 * lasts at most {@link #PRESS_MAX_TICKS}, then cools off for
	 * {@link #PRESS_COOLDOWN_TICKS}. Only starts with line of sight.
	 */
	private static boolean press(ShinobiNpcEntity.CustomEntity npc, State state,
	                             LivingEntity target, double distance, long now) {
		if (distance > MELEE_REACH && hasMelee(npc) && canMove(npc, now)) {
			if (state.pressStart >= 0) {
				// The press keeps driving for ticks 0..40 after its start, then stops and enters
				// cooldown.
				if (now - state.pressStart > PRESS_MAX_TICKS) { // breather
					state.pressStart = -1;
					state.closeSince = -1;
					state.pressReady = now + PRESS_COOLDOWN_TICKS;
					return false;
				}
				npc.func_70661_as().func_75497_a(target, PRESS_SPEED);
				faceTowards(npc, target.func_213303_ch());
				return true; // sprinting in
			}
			if (state.closeSince < 0) state.closeSince = now;
			// Line of sight is needed only to start a press, not to keep it going.
			if (now - state.closeSince >= PRESS_PATIENCE_TICKS && now >= state.pressReady && npc.func_70685_l(target)) {
				state.pressStart = now;
				npc.func_70661_as().func_75497_a(target, PRESS_SPEED);
				faceTowards(npc, target.func_213303_ch());
				return true;
			}
			return false;
		}
		// In reach, or unable to press — reset for the next window.
		state.closeSince = -1;
		// The cooldown applies only when a running press is cut off. A wait that never started a
		// press leaves pressReady unchanged.
		if (state.pressStart >= 0) { state.pressStart = -1; state.pressReady = now + PRESS_COOLDOWN_TICKS; }
		return false;
	}

	/** True when the NPC has melee in its active loadout. A scripted phase's
	 *  loadout wins over the base template. */
	private static boolean hasMelee(ShinobiNpcEntity.CustomEntity npc) {
		NpcCombatPhase phase = NpcFightRuntime.scriptedPhase(npc);
		// A scripted phase's loadout replaces the template's, even when it has no melee.
		if (phase != null) return phase.getLoadout().contains("melee");
		return npc.getTemplate() != null && npc.getTemplate().getLoadout().contains("melee");
	}

	private static boolean startLeap(ShinobiNpcEntity.CustomEntity npc, State state,
	                                 LivingEntity target, double distance, long now, double maxTravel) {
		// Lead the aim by the target's motion: the leap lands where they're going.
		Vector3d lead = target.func_213303_ch().func_178787_e(target.func_213322_ci().func_186678_a(6.0));
		double dx = lead.field_72450_a - npc.func_226277_ct_();
		double dz = lead.field_72449_c - npc.func_226281_cx_();
		double length = Math.sqrt(dx * dx + dz * dz);
		// Guards the normalisation below against a division by (near) zero.
		if (length < 0.001) return false;
		// Stop short of the target, within [2, maxTravel].
		double travel = MathHelper.func_151237_a(Math.min(length, distance) - LEAP_LAND_SHORT, 2.0, maxTravel);
		// Size the decaying velocity against the requested travel.
		double speed = travel * (1 - LEAP_DECAY) / (1 - Math.pow(LEAP_DECAY, LEAP_AIR_TICKS));
		state.leapX = dx / length;
		state.leapZ = dz / length;
		state.leapSpeed = speed;
		state.leapStart = now;
		// Clears the current path so the navigator doesn't fight the launch velocity.
		npc.func_70661_as().func_75499_g();
		npc.func_213293_j(state.leapX * speed, LEAP_LIFT, state.leapZ * speed);
		// Flags the velocity as changed so it is sent to clients, and resets fall distance so the
		// landing deals no fall damage.
		npc.field_70133_I = true;
		npc.field_70143_R = 0;
		faceTowards(npc, target.func_213303_ch());
		return true;
	}

	/** Keeps the leap on target while airborne; true while steering, false once
	 *  the leap is over (grounded/timeout/disturbed). */
	private static boolean steerLeap(ShinobiNpcEntity.CustomEntity npc, State state,
	                                 @Nullable LivingEntity target) {
		long age = npc.field_70170_p.func_82737_E() - state.leapStart;
		// Grounded only ends the leap after two ticks, so the launch tick, when the NPC still
		// reads as on the ground, doesn't cancel it. Water and roots end it at once.
		if (age > LEAP_MAX_TICKS || (age > 2 && npc.func_233570_aj_()) || npc.func_70090_H()
				|| CombatControlStatusSystem.isMovementRooted(npc)) { // disturbed mid-leap
			state.leapStart = -1;
			return false;
		}
		double speed = state.leapSpeed * Math.pow(LEAP_DECAY, age);
		// Only horizontal velocity is overridden. Vertical velocity is passed through so the arc
		// still rises and falls. The heading stays the one fixed at launch; only facing follows
		// the target.
		npc.func_213293_j(state.leapX * speed, npc.func_213322_ci().field_72448_b, state.leapZ * speed);
		npc.field_70133_I = true;
		npc.field_70143_R = 0;
		if (target != null) faceTowards(npc, target.func_213303_ch());
		return true;
	}

	private static boolean canMove(ShinobiNpcEntity.CustomEntity npc, long now) {
		return npc.func_233570_aj_() && !npc.func_184218_aH()
				// Anything already mid-move or scripted owns the entity.
				&& !npc.func_70090_H() && !CombatControlStatusSystem.isMovementRooted(npc)
				&& !NpcActionDirector.isWindingUp(npc)
				&& !HiddenMistEntities.isVanished(npc)
				&& !WaterPrisonEntities.isHolding(npc)
				&& !RockLeeTaijutsu.isScripted(npc)
				&& !StoryKitMoves.isScripted(npc)
				&& npc.getPersistentData().func_74763_f("iceeramen_phase_director_gate") <= now;
	}

	/** Substitutes the NPC behind the target: tries each of the behind angles
	 *  for ground inside the arena and casts the substitution at the first one
	 *  that succeeds. */
	private static boolean substituteBehind(NpcFightRuntime.Encounter encounter, ShinobiNpcEntity.CustomEntity npc,
	                                        LivingEntity target) {
		if (CombatControlStatusSystem.isJutsuSilenced(npc)) return false;
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		Vector3d look = target.func_70040_Z();
		// Opposite the target's facing; with no horizontal facing, the NPC's side.
		double base = look.field_72450_a * look.field_72450_a + look.field_72449_c * look.field_72449_c < 0.0001
				? Math.atan2(npc.func_226281_cx_() - target.func_226281_cx_(),
						npc.func_226277_ct_() - target.func_226277_ct_())
				: Math.atan2(-look.field_72449_c, -look.field_72450_a);
		// The 2-block margin keeps the landing spot inside the arena edge. Candidates are 2.5
		// blocks from the target.
		double arena = encounter.spec.arenaRadius - 2.0;
		// Tries directly behind first, then ±45°, then ±90°.
		for (double offset : BEHIND_ANGLES) {
			double angle = base + Math.toRadians(offset);
			Vector3d ground = NpcSubstitutionReaction.groundAt(world, target.func_226277_ct_() + Math.cos(angle) * 2.5,
					target.func_226278_cu_(), target.func_226281_cx_() + Math.sin(angle) * 2.5);
			if (ground == null) continue;
			double ax = ground.field_72450_a - encounter.anchor.field_72450_a;
			double az = ground.field_72449_c - encounter.anchor.field_72449_c;
			// A spot exactly on the shrunken radius is still accepted. Casting may still fail, in
			// which case the next angle is tried.
			if (!(ax * ax + az * az > arena * arena) && SubstitutionJutsuSystem.tryCastNpc(npc, ground)) {
				faceTowards(npc, target.func_213303_ch());
				// Drops any queued action, since the NPC has just moved.
				NpcActionDirector.cancel(npc);
				return true;
			}
		}
		return false;
	}

	private static void faceTowards(ShinobiNpcEntity.CustomEntity npc, Vector3d aim) {
		// Minecraft yaw 0 faces +Z, so 90° is taken off the atan2 angle. Aiming straight along +Z
		// gives 90° − 90° = 0.
		float yaw = (float) (MathHelper.func_181159_b(aim.field_72449_c - npc.func_226281_cx_(),
				aim.field_72450_a - npc.func_226277_ct_()) * (180.0 / Math.PI)) - 90.0f;
		npc.field_70177_z = yaw;
		npc.field_70759_as = yaw;
		npc.field_70761_aq = yaw;
	}

	static Settings settings(NpcFightSpec spec, NpcFightRuntime.Role role,
	                                 @Nullable NpcCombatProfile profile) {
		NpcCombatProfile.Style style = spec.style != null ? spec.style
				: (profile == null ? null : profile.getStyle());
		// KITER and ARTILLERY keep their range; everyone else closes.
		boolean keepsRange = style == NpcCombatProfile.Style.KITER || style == NpcCombatProfile.Style.ARTILLERY;
		NpcFightSpec.GapCloseSpec authored = spec.gapClose;
		boolean boss = role == NpcFightRuntime.Role.BOSS;
		// An authored jump flag overrides the style default.
		boolean jump = authored != null && authored.jump != null ? authored.jump : !keepsRange;
		// Behind-the-player substitution defaults to bosses that don't keep their
		// range, and is only ever allowed for bosses.
		boolean substitute = authored != null && authored.substitute != null
				? authored.substitute
				: (boss && !keepsRange);
		// Once a gap-close spec is authored, its kiteTicks is used as written, without falling
		// back to 60.
		int kiteTicks = authored != null ? authored.kiteTicks : 60;
		// Authored substitution for a non-boss is dropped here.
		return new Settings(jump, substitute && boss, kiteTicks);
	}

	/** Standard-content defaults: ranged styles (kiter/artillery) never leap,
	 *  everyone else does; nobody substitutes. */
	static Settings standardSettings(@Nullable NpcCombatProfile.Style style) {
		boolean keepsRange = style == NpcCombatProfile.Style.KITER || style == NpcCombatProfile.Style.ARTILLERY;
		return new Settings(!keepsRange, false, 60);
	}

	static final class Settings {
		final boolean jump;
		final boolean substitute; // bosses only
		final int kiteTicks;

		Settings(boolean jump, boolean substitute, int kiteTicks) {
			this.jump = jump;
			this.substitute = substitute;
			this.kiteTicks = kiteTicks;
		}
	}
}
