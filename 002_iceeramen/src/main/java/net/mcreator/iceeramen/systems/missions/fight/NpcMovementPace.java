package net.mcreator.iceeramen.systems.missions.fight;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.bosses.SageBossCombatRuntime;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.NpcTacticalSpacingController;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.pathfinding.Path;
import net.minecraft.pathfinding.PathNavigator;
import net.minecraft.pathfinding.PathPoint;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;

/**
 * Movement pace for power-scaled story NPCs: every NPC the pace claims walks and
 * sprints at a speed derived from its combat power through {@link NpcPacePolicy}.
 *
 * <p>Three parts work together:</p>
 * <ul>
 *   <li><b>Movement attribute</b> — a multiplier on the movement-speed attribute that
 *       moves the walk speed to the power curve, compensating for the other modifiers
 *       present on the entity.</li>
 *   <li><b>Sprint flag</b> — a power-scaled sprint with a stamina budget and rest
 *       periods, started only on long enough paths towards a live target.</li>
 *   <li><b>Navigator cap</b> — navigator speed is clamped so pathfinding cannot
 *       outrun the paced attribute.</li>
 * </ul>
 *
 * <p>Susanoo NPCs, NPCs owned by {@link SageBossCombatRuntime}, escort-controlled NPCs
 * and NPCs marked with {@link #CAPPED_KEY} are left to their own movement systems.</p>
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class NpcMovementPace {

	/** Stable id of the pace modifier. */
	public static final UUID PACE_ID = UUID.fromString("6f2b8c7e-3d41-4a59-9e0b-5c7a1d2e4f80");
	/** Vanilla sprint speed boost modifier id (+30%); factored out when measuring other modifiers. */
	static final UUID SPRINT_BOOST_ID = UUID.fromString("662A6B8D-DA3E-4C1C-8813-96EA6097278D");
	static final String PACE_NAME = "Icee story pace";

	/** Persistent flag: another system owns this NPC's movement and the pace must stand down. */
	public static final String CAPPED_KEY = "iceeramen_pace_capped";

	/** Re-evaluate the pace once a second. */
	private static final int REFRESH_TICKS = 20;

	/**
	 * Weak keys let an unloaded or discarded NPC drop its state without a call to release();
	 * release() and onWorldUnload also remove entries. Not synchronized, so only the server thread
	 * may touch it.
	 */
	private static final Map<ShinobiNpcEntity.CustomEntity, State> STATES =
			new WeakHashMap<ShinobiNpcEntity.CustomEntity, State>();

	@Nullable
	private static Field navigatorSpeedField;
	/**
	 * Set after the first lookup, so a failed field lookup is not retried every tick.
	 */
	private static boolean navigatorSpeedLooked;
	/**
	 * null until the first call to epicFight(), which then caches the answer.
	 */
	private static Boolean epicFight;

	private NpcMovementPace() {
	}

	/** Per-NPC runtime state, owned by the server thread. */
	static final class State {
		/** NaN until the first refresh. */
		double power = Double.NaN;
		long refreshAt;
		boolean sprinting;
		/**
		 * -1 until the first sprint; tickSprint clamps the elapsed time at 0 for that case.
		 */
		long sprintStart = -1L;
		/**
		 * 0 means no rest is pending.
		 */
		long restUntil;
	}

	/** The power and style an NPC is paced with. */
	static final class Pace {
		final double power;
		/** null = no style adjustment. */
		@Nullable
		final NpcCombatProfile.Style style;

		Pace(double power, @Nullable NpcCombatProfile.Style style) {
			this.power = power;
			this.style = style;
		}
	}

	/** Marks the NPC so the pace never applies to it. */
	public static void capAtTemplate(ShinobiNpcEntity.CustomEntity npc) {
		if (npc != null) {
			npc.getPersistentData().func_74757_a(CAPPED_KEY, true);
		}
	}

	/**
	 * The NPC's pace, or {@code null} when the pace has no claim on it (allies,
	 * escorts, bosses, capped NPCs, template problems) — the pace then stands down
	 * and anything it had applied is released.
	 */
	@Nullable
	static Pace pace(ShinobiNpcEntity.CustomEntity npc) {
		if (!candidate(npc)) {
			return null;
		}
		// Susanoo and sage runtime own their movement.
		if (npc.getSusanooStage() > 0 || SageBossCombatRuntime.owns(npc)) {
			return null;
		}
		if (npc.isMissionEscortControlled() || npc.func_175446_cd()) {
			return null;
		}
		// A system that chose this NPC's movement owns it.
		CompoundNBT data = npc.getPersistentData();
		if (data.func_74767_n(CAPPED_KEY)) {
			return null;
		}
		ShinobiNpcTemplate template;
		try {
			// A template lookup that throws is treated like a missing template: the pace stands
			// down.
			template = npc.getTemplate();
		} catch (RuntimeException templateLookupFailed) {
			template = null;
		}
		if (template == null) {
			return null;
		}
		NpcCombatProfile.Style templateStyle = template.getCombatProfile() == null ? null : template.getCombatProfile().getStyle();

		NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(npc);
		if (encounter != null) {
			NpcFightRuntime.Role role = NpcFightRuntime.role(npc);
			// Finished fights, allies and protected units are not paced.
			if (encounter.isFinished() || role == null || role == NpcFightRuntime.Role.ALLY
					|| role == NpcFightRuntime.Role.PROTECTED || encounter.scaling == null) {
				return null;
			}
			double enemyPower = encounter.scaling.enemyPower;
			StoryScalingPolicy.Challenge challenge = encounter.spec.challenge();
			// Challenges with a minimum pace of 1 cap the power at the challenge rating.
			if (challenge.caps.paceMin >= 1.0) {
				// For example, enemy power 60 with challenge rating 45 is paced as 45, plus the
				// elite bonus.
				enemyPower = Math.min(enemyPower, challenge.cr);
			}
			// Only the spec's own template takes the spec's style.
			NpcCombatProfile.Style style = template.getId().equals(encounter.spec.template)
					&& encounter.spec.style != null ? encounter.spec.style : templateStyle;
			return new Pace(NpcPacePolicy.pacePower(enemyPower, encounter.scaling.eliteTier), style);
		}

		// Outside a managed fight: chronicle enemies, village-mission hostiles and
		// world-encounter NPCs are paced by their level.
		String encounterType = npc.getEncounterType();
		boolean chronicleEnemy = "chronicle_actor".equals(encounterType)
				&& "ENEMY".equals(data.func_74779_i("iceeramen_chronicle_role"));
		boolean duty = "village_mission".equals(encounterType) && "hostile".equals(npc.getEncounterTeamId());
		// Checked before the chronicle and duty tests, so world-encounter NPCs are paced whatever
		// their encounter type.
		if (NpcWorldEncounterStandard.covers(npc)) {
			return new Pace(NpcPacePolicy.pacePower(npc.getNpcLevel(),
					NpcWorldEncounterStandard.eliteTier(npc)), templateStyle);
		}
		if (!chronicleEnemy && !duty) {
			return null;
		}
		return new Pace(NpcPacePolicy.pacePower(npc.getNpcLevel(), 0), templateStyle);
	}

	/** Encounter types and systems the pace may apply to; pace() decides which
	 *  of them actually get a pace. */
	static boolean candidate(ShinobiNpcEntity.CustomEntity npc) {
		String encounterType = npc.getEncounterType();
		return "chronicle_actor".equals(encounterType)
				|| "village_mission".equals(encounterType)
				|| NpcFightRuntime.isAttached(npc)
				|| NpcWorldEncounterStandard.covers(npc);
	}

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity living = event.getEntityLiving();
		if (!(living instanceof ShinobiNpcEntity.CustomEntity) || living.field_70170_p == null
				|| living.field_70170_p.field_72995_K) {
			return;
		}
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) living;
		if (!npc.func_70089_S() || npc.field_70128_L) {
			return;
		}

		// A full re-evaluation runs at most once every REFRESH_TICKS; between refreshes only the
		// sprint logic runs. A lost claim can therefore keep the modifier for up to 20 ticks.
		long now = npc.field_70170_p.func_82737_E();
		State state = STATES.get(npc);
		if (state != null && now < state.refreshAt) {
			tickSprint(npc, state, now);
			return;
		}

		Pace pace = pace(npc);
		if (pace == null) {
			// Without state there is nothing this class applied, so nothing is released.
			if (state != null) {
				release(npc);
			}
			return;
		}
		if (state == null) {
			state = new State();
			STATES.put(npc, state);
		}
		// The power is refreshed each time, so budgets and rests follow power changes within a
		// second.
		state.power = pace.power;
		state.refreshAt = now + REFRESH_TICKS;
		applyPace(npc, pace);
		tickSprint(npc, state, now);
	}

	/**
	 * Sets the pace modifier on the movement-speed attribute. The modifier is only
	 * replaced when its value actually changed, to keep attribute updates rare.
	 */
	private static void applyPace(ShinobiNpcEntity.CustomEntity npc, Pace pace) {
		ModifiableAttributeInstance speed = npc.func_110148_a(Attributes.field_233821_d_);
		if (speed == null) {
			return;
		}
		double base = speed.func_111125_b();
		if (!(base > 0.0)) {
			return;
		}
		// Combined multiplier of every other modifier, without our own and the sprint boost.
		AttributeModifier current = speed.func_111127_a(PACE_ID);
		// Strips our own multiplier and the sprint boost from the current value, leaving base
		// times the other modifiers. For example: value 0.45 with our amount 0.25 and no sprint
		// gives 0.45 / 1.25 = 0.36, a mode multiplier of 0.36 / 0.3 = 1.2 on base 0.3. The 1.3
		// matches SPRINT_BOOST.
		double others = speed.func_111126_e() / (1.0 + (current == null ? 0.0 : current.func_111164_d()))
				/ (speed.func_111127_a(SPRINT_BOOST_ID) != null ? 1.3 : 1.0);
		double factor = NpcPacePolicy.paceFactor(
				NpcPacePolicy.walkAttribute(pace.power, pace.style, base), base, others / base)
				* NpcPacePolicy.epicFightCompensation(epicFight());
		// The tolerance keeps rounding noise from replacing the modifier every refresh.
		if (current != null && Math.abs(current.func_111164_d() - (factor - 1.0)) < 1.0e-4) {
			return; // unchanged
		}
		if (current != null) {
			// One modifier per id, so the old one must go before the new one is added.
			speed.func_188479_b(PACE_ID);
		}
		// MULTIPLY_TOTAL scales the final value by (1 + amount), so an amount of factor - 1
		// multiplies it by factor.
		speed.func_233767_b_(new AttributeModifier(PACE_ID, PACE_NAME, factor - 1.0,
				AttributeModifier.Operation.MULTIPLY_TOTAL));
	}

	private static void tickSprint(ShinobiNpcEntity.CustomEntity npc, State state, long now) {
		// Runs every tick, not only on refresh, because other AI can set a faster navigator speed
		// at any time.
		capNavigation(npc);

		boolean leaping = NpcGapCloser.isLeaping(npc);
		boolean want;
		if (leaping) {
			// A leap bypasses the sprint conditions, the rest and the budget.
			want = true; // never cut a leap short
		} else if (!canSprint(npc)) {
			want = false;
		} else {
			LivingEntity target = npc.func_70638_az();
			// Needs a living target in the same world. Players for whom either check holds do not
			// count as a live target.
			boolean combat = target != null && target.func_70089_S()
					&& target.field_70170_p == npc.field_70170_p
					&& !(target instanceof PlayerEntity
					&& (((PlayerEntity) target).func_184812_l_() || target.func_175149_v()));
			double targetDistance = combat
					? horizontal(npc, target.func_226277_ct_(), target.func_226281_cx_()) : 0.0;
			want = NpcPacePolicy.wantsSprint(combat, pathAhead(npc), targetDistance, state.sprinting);
			// Still resting from the last sprint.
			if (want && !state.sprinting && now < state.restUntil) {
				want = false;
			}
			// For example, power 45 gives a budget of 85 ticks.
			if (want && state.sprinting
					&& now - state.sprintStart >= NpcPacePolicy.sprintBudgetTicks(state.power)) {
				want = false; // budget spent — rest before the next burst.
			}
		}

		// No state change. The flag is set again here because other code may have cleared it.
		if (want == state.sprinting) {
			// Keep the flag set while the pace wants a sprint.
			if (want && !npc.func_70051_ag()) {
				npc.func_70031_b(true);
			}
			return;
		}
		if (want) {
			state.sprinting = true;
			state.sprintStart = now;
		} else {
			state.sprinting = false;
			// A spent budget earns the full rest, an early stop a proportional one.
			int sprinted = (int) Math.max(0L, now - state.sprintStart);
			boolean full = sprinted >= NpcPacePolicy.sprintBudgetTicks(state.power);
			// For example, at power 45 (budget 85, rest 35), stopping after 40 ticks owes round(35
			// × 40/85) = 16 ticks.
			state.restUntil = now + (full ? NpcPacePolicy.restTicks(state.power)
					: NpcPacePolicy.restAfter(sprinted, state.power));
		}
		npc.func_70031_b(want);
	}

	/**
	 * Clamps the navigator speed to the pace cap while a path is active; speeds at
	 * or below the cap are left alone.
	 */
	private static void capNavigation(ShinobiNpcEntity.CustomEntity npc) {
		double cap = NpcPacePolicy.navigationCap(epicFight());
		PathNavigator navigator = npc.func_70661_as();
		if (navigator.func_75500_f()) {
			return;
		}
		double current = navigatorSpeed(navigator);
		// A NaN also comes from a failed field lookup, so without the field the move controller's
		// speed is always used.
		if (Double.isNaN(current)) {
			// Navigator speed unreadable — fall back to the move controller's speed.
			current = npc.func_70605_aq().func_75638_b();
		}
		// The epsilon avoids resetting a speed that already equals the cap.
		if (current > cap + 1.0e-6) {
			navigator.func_75489_a(cap);
		}
	}

	private static double navigatorSpeed(PathNavigator navigator) {
		if (!navigatorSpeedLooked) {
			navigatorSpeedLooked = true;
			try {
				navigatorSpeedField = ObfuscationReflectionHelper.findField(PathNavigator.class, "field_75511_d");
			} catch (RuntimeException mappingDrift) {
				navigatorSpeedField = null;
			}
		}
		if (navigatorSpeedField == null) {
			return Double.NaN;
		}
		try {
			return navigatorSpeedField.getDouble(navigator);
		} catch (IllegalAccessException | IllegalArgumentException unreadable) {
			return Double.NaN;
		}
	}

	private static boolean canSprint(ShinobiNpcEntity.CustomEntity npc) {
		return !npc.func_184218_aH() && !npc.func_70090_H() && !npc.func_180799_ab()
				// No sprinting while rooted or stunned.
				&& !CombatControlStatusSystem.isMovementRooted(npc)
				&& !CombatControlStatusSystem.isFullyStunned(npc)
				// Aerial movement owns locomotion while it runs.
				&& !NpcTacticalSpacingController.isAerialMovementActive(npc)
				// No sprinting during an action wind-up.
				&& !NpcActionDirector.isWindingUp(npc);
	}

	/** Horizontal distance to the end of the current path — NaN without an active path. */
	static double pathAhead(ShinobiNpcEntity.CustomEntity npc) {
		Path path = npc.func_70661_as().func_75505_d();
		if (path == null || path.func_75879_b()) {
			return Double.NaN;
		}
		PathPoint end = path.func_75870_c();
		if (end == null) {
			return Double.NaN;
		}
		// Path points are block coordinates; the 0.5 offsets aim at the block centre.
		return horizontal(npc, end.field_75839_a + 0.5, end.field_75838_c + 0.5);
	}

	private static double horizontal(ShinobiNpcEntity.CustomEntity npc, double tx, double tz) {
		double dx = tx - npc.func_226277_ct_();
		double dz = tz - npc.func_226281_cx_();
		return Math.sqrt(dx * dx + dz * dz);
	}

	/** Forgets the NPC, removes the pace modifier and clears the sprint flag. */
	static void release(ShinobiNpcEntity.CustomEntity npc) {
		// The state goes first, so isPacedSprint and pacePower report nothing for this NPC from
		// here on.
		STATES.remove(npc);
		ModifiableAttributeInstance speed = npc.func_110148_a(Attributes.field_233821_d_);
		if (speed != null && speed.func_111127_a(PACE_ID) != null) {
			speed.func_188479_b(PACE_ID);
		}
		if (npc.func_70051_ag()) {
			npc.func_70031_b(false);
		}
	}

	static boolean epicFight() {
		Boolean known = epicFight;
		if (known == null) {
			known = EpicFightNpcAnimationBridge.isAvailable();
			epicFight = known;
		}
		return known;
	}

	/** Whether the pace currently has this NPC sprinting. */
	public static boolean isPacedSprint(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		State state = npc == null ? null : STATES.get(npc);
		return state != null && state.sprinting;
	}

	/**
	 * The power the pace last applied to this NPC, NaN where the pace has no state.
	 */
	public static double pacePower(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		State state = npc == null ? null : STATES.get(npc);
		return state == null ? Double.NaN : state.power;
	}

	/** World unload: states of NPCs in that world must not outlive it. */
	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		// Only keys are checked: a key may have been cleared by the weak map, and all NPCs of the
		// unloaded world are dropped.
		STATES.keySet().removeIf(npc -> npc == null || npc.field_70170_p == event.getWorld());
	}
}
