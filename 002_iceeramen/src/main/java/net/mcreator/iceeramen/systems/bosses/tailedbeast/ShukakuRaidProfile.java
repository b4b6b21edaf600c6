/*
 * Supplies the fixed tuning for the Shukaku raid boss through the TailedBeastRaidProfile
 * interface: health, arena, speed, phase attack pools and scaling, and per-attack clips, names,
 * timings, damage and hit boxes. Each phase-indexed lookup clamps its phase into 1–4, so phase 0
 * reads the first entry and phase 9 the last. The attack pools grow by phase: the second adds
 * double punch and leap, and the enraged pool is the second plus barrage. Contact boxes come from
 * the interface default bone bounds and then pass through expandContactBounds, which stretches
 * only hand or tail bones downward.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.math.AxisAlignedBB;

public final class ShukakuRaidProfile implements TailedBeastRaidProfile {
	public static final ShukakuRaidProfile INSTANCE = new ShukakuRaidProfile();

	/**
	 * Built in the static block below; the long roar plan differs from the quick one only in its
	 * second and fourth values (68 vs 33, 14 vs 11).
	 */
	private static final TailedBeastRaidRoarVisualPlan QUICK_ROAR_WIND;
	private static final TailedBeastRaidRoarVisualPlan LONG_ROAR_WIND;

	static {
		double start = 4.0D;
		double release = 33.0D;
		double end = 20.0D;
		double duration = 11.0D;
		float pull = 0.62F;
		double distance = 0.35D;
		double radius = 3.0D;
		double cone = 45.0D;
		QUICK_ROAR_WIND = new TailedBeastRaidRoarVisualPlan(start, release, end, duration, pull, distance, radius, cone);
		LONG_ROAR_WIND = new TailedBeastRaidRoarVisualPlan(4.0D, 68.0D, 20.0D, 14.0D, 0.62F, 0.35D, 3.0D, 45.0D);
	}

	private static final List<TailedBeastRaidAttack> FIRST = Collections.unmodifiableList(Arrays.asList(TailedBeastRaidAttack.CLAW_LEFT, TailedBeastRaidAttack.CLAW_RIGHT, TailedBeastRaidAttack.TAIL_WHIP,
			TailedBeastRaidAttack.BODY_SLAM, TailedBeastRaidAttack.STRAIGHT_RUSH, TailedBeastRaidAttack.CROSS_RUSH, TailedBeastRaidAttack.QUICK_ROAR, TailedBeastRaidAttack.BOMB));

	private static final List<TailedBeastRaidAttack> SECOND = Collections.unmodifiableList(
			Arrays.asList(TailedBeastRaidAttack.CLAW_LEFT, TailedBeastRaidAttack.CLAW_RIGHT, TailedBeastRaidAttack.DOUBLE_PUNCH, TailedBeastRaidAttack.TAIL_WHIP, TailedBeastRaidAttack.BODY_SLAM,
					TailedBeastRaidAttack.STRAIGHT_RUSH, TailedBeastRaidAttack.CROSS_RUSH, TailedBeastRaidAttack.LEAP, TailedBeastRaidAttack.QUICK_ROAR, TailedBeastRaidAttack.BOMB));

	/**
	 * Assigned in the trailing static block because it copies SECOND, and static initializers run
	 * in source order, so SECOND is already set by then.
	 */
	private static final List<TailedBeastRaidAttack> ENRAGED;

	private ShukakuRaidProfile() {}

	@Override
	public String beastId() {
		return "shukaku";
	}

	@Override
	public String displayName() {
		return "Shukaku — One-Tail";
	}

	@Override
	public double maximumHealth() {
		return TailedBeastRaidConfig.maximumHealth();
	}

	@Override
	public double arenaRadius() {
		return 128.0D;
	}

	@Override
	public double movementSpeed() {
		return 0.36D;
	}

	@Override
	public double[] phaseThresholds() {
		// Three descending values, while each per-phase array below holds four entries.
		return new double[] {0.7D, 0.4D, 0.15D};
	}

	@Override
	public double damageScale(int phase) {
		double[] scales = {1.0D, 1.05D, 1.1D, 1.2D};
		// Phase 3 gives index 2 and scale 1.1; phase 7 clamps to index 3 and 1.2; phase 0 or below
		// clamps to index 0 and 1.0.
		return scales[Math.max(0, Math.min(3, phase - 1))];
	}

	@Override
	public List<TailedBeastRaidAttack> attacks(int phase) {
		// Phase 0 or 1 gets FIRST, phase 2 SECOND, and phase 3 or higher ENRAGED.
		return phase <= 1 ? FIRST : phase == 2 ? SECOND : ENRAGED;
	}

	@Override
	public String phaseDisplayName(int phase) {
		String[] names = {"Territorial", "Relentless", "Enraged", "Desperate"};
		return names[Math.max(0, Math.min(3, phase - 1))];
	}

	@Override
	public int approachDowntimeTicks(int phase) {
		int[] values = {6, 4, 2, 0};
		return values[Math.max(0, Math.min(3, phase - 1))];
	}

	@Override
	public int barrageRecovery(int phase) {
		// Phases at or past phaseCount() get 100, all earlier phases 80.
		return phase >= this.phaseCount() ? 100 : 80;
	}

	@Override
	public TailedBeastRaidRoarVisualPlan roarVisual(TailedBeastRaidAttack attack) {
		if (attack == TailedBeastRaidAttack.QUICK_ROAR) {
			return QUICK_ROAR_WIND;
		} else {
			// Any attack other than the two roars gets null, meaning no wind plan.
			return attack == TailedBeastRaidAttack.LONG_ROAR ? LONG_ROAR_WIND : null;
		}
	}

	@Override
	public double maximumTargetHeight(TailedBeastRaidAttack attack) {
		if (attack.bomb()) {
			return Double.POSITIVE_INFINITY;
		} else {
			// Worked cases: leap and quick roar cap at 8; a rush caps at bodyHeight + 2; every
			// other non-bomb attack caps at bodyHeight + 8.
			return attack != TailedBeastRaidAttack.LEAP && attack != TailedBeastRaidAttack.QUICK_ROAR ? this.rig().bodyHeight() + (attack.rush() ? 2.0D : 8.0D) : 8.0D;
		}
	}

	@Override
	public String attackFamily(TailedBeastRaidAttack attack) {
		switch (attack) {
			case CLAW_LEFT:
			case CLAW_RIGHT:
			case DOUBLE_PUNCH:
			case SWEEP:
				return "punch";
			case STRAIGHT_RUSH:
			case CROSS_RUSH:
				return "rush";
			case BODY_SLAM:
			case LEAP:
				return "slam";
			case BOMB:
			case BARRAGE:
				return "bomb";
			case QUICK_ROAR:
			case LONG_ROAR:
				return "roar";
			case TAIL_WHIP:
				return "tail";
			default:
				// Attacks not listed fall back to the interface's own family.
				return TailedBeastRaidProfile.super.attackFamily(attack);
		}
	}

	@Override
	public String attackDisplayName(TailedBeastRaidAttack attack) {
		switch (attack) {
			case CLAW_LEFT:
				return "Punch";
			case CLAW_RIGHT:
			case SWEEP:
				return "Sweeping Punch";
			case DOUBLE_PUNCH:
				return "Double Punch";
			case STRAIGHT_RUSH:
				return "Charging Rush";
			case CROSS_RUSH:
				return "Crossing Rush";
			case BODY_SLAM:
				return "Ground Slam";
			case LEAP:
				return "Leaping Slam";
			case BOMB:
			case BARRAGE:
				return "Tailed Beast Bomb";
			case QUICK_ROAR:
			case LONG_ROAR:
				return "Roar";
			case TAIL_WHIP:
				return "Tail Whip";
			default:
				return TailedBeastRaidProfile.super.attackDisplayName(attack);
		}
	}

	@Override
	public String clip(TailedBeastRaidAttack attack) {
		switch (attack) {
			case CLAW_LEFT:
				return "punch";
			case CLAW_RIGHT:
			case SWEEP:
				return "punch_swipe";
			case DOUBLE_PUNCH:
				return "double_punch";
			case STRAIGHT_RUSH:
			case CROSS_RUSH:
				// Rush, leap, bomb, long roar and death clips come from the profile's clip helpers
				// rather than fixed names; anything unlisted plays the idle clip.
				return this.runClip();
			case BODY_SLAM:
				return "ground_slam";
			case LEAP:
				return this.jumpClip();
			case BOMB:
			case BARRAGE:
				return this.bombClip();
			case QUICK_ROAR:
				return "quick_roar";
			case LONG_ROAR:
				return this.transitionClip();
			case TAIL_WHIP:
				return "tail_whip";
			case DEATH:
				return this.deathClip();
			default:
				return this.idleClip();
		}
	}

	@Override
	public int contactProfile(TailedBeastRaidAttack attack) {
		// Indices 0–4 name the contact profiles; -1 marks attacks with none, such as rushes, leap,
		// bombs and roars.
		switch (attack) {
			case CLAW_LEFT:
				return 0;
			case CLAW_RIGHT:
			case SWEEP:
				return 1;
			case DOUBLE_PUNCH:
				return 2;
			case BODY_SLAM:
				return 4;
			case TAIL_WHIP:
				return 3;
			default:
				return -1;
		}
	}

	@Override
	public Map<String, AxisAlignedBB> contactSourceBounds(TailedBeastRaidAttack attack, int pulse, double nativeSeconds) {
		// Calls the interface default explicitly; calling this.contactBoneBounds here would loop
		// forever, because that override calls back into this method.
		return TailedBeastRaidProfile.super.contactBoneBounds(attack, pulse, nativeSeconds);
	}

	@Override
	public Map<String, AxisAlignedBB> contactBoneBounds(TailedBeastRaidAttack attack, int pulse, double nativeSeconds) {
		return this.expandContactBounds(attack, pulse, this.contactSourceBounds(attack, pulse, nativeSeconds));
	}

	@Override
	public Map<String, AxisAlignedBB> expandContactBounds(TailedBeastRaidAttack attack, int pulse, Map<String, AxisAlignedBB> nativeBounds) {
		// Without a known ground plane the projection floor is 0.0, so projected bones reach down
		// to y = -2.
		return this.expandContactBounds(attack, pulse, nativeBounds, 0.0D);
	}

	@Override
	public Map<String, AxisAlignedBB> expandContactBounds(TailedBeastRaidAttack attack, int pulse, Map<String, AxisAlignedBB> nativeBounds, double supportedGroundPlane) {
		boolean hand = attack == TailedBeastRaidAttack.CLAW_LEFT || attack == TailedBeastRaidAttack.CLAW_RIGHT || attack == TailedBeastRaidAttack.SWEEP || attack == TailedBeastRaidAttack.DOUBLE_PUNCH;
		boolean tail = attack == TailedBeastRaidAttack.TAIL_WHIP;
		// Non-hand, non-tail attacks get the input map back unchanged, not a copy.
		if (!hand && !tail) {
			return nativeBounds;
		} else {
			// LinkedHashMap keeps the bones in the input map's order.
			Map<String, AxisAlignedBB> bounds = new LinkedHashMap();

			for (Map.Entry<String, AxisAlignedBB> entry : nativeBounds.entrySet()) {
				String bone = entry.getKey();
				AxisAlignedBB box = entry.getValue();
				// Striking bones reach down to just below the ground plane
				boolean project = hand ? bone.startsWith("hand_") || bone.startsWith("finger_") || bone.startsWith("thumb_") : bone.startsWith("tail_");
				// Only the lower y bound changes: with ground plane 0 a box starting at y 5 now
				// starts at -2, while one already at -3 keeps -3; all other bones keep their
				// original box.
				bounds.put(bone, project ? new AxisAlignedBB(box.field_72340_a, Math.min(supportedGroundPlane - 2.0D, box.field_72338_b), box.field_72339_c, box.field_72336_d, box.field_72337_e, box.field_72334_f) : box);
			}

			return bounds;
		}
	}

	@Override
	public double attackFacingOffset(TailedBeastRaidAttack attack) {
		// Only the tail whip adds 180 degrees to its facing.
		return attack == TailedBeastRaidAttack.TAIL_WHIP ? 180.0D : 0.0D;
	}

	@Override
	public int warningTicks(TailedBeastRaidAttack attack) {
		switch (attack) {
			case STRAIGHT_RUSH:
			case CROSS_RUSH:
				return 30;
			case BODY_SLAM:
			case LEAP:
				return 36;
			case BOMB:
			case BARRAGE:
				return 80;
			case LONG_ROAR:
				return 72;
			case TAIL_WHIP:
				return 24;
			case DEATH:
			case NONE:
				return 0;
			default:
				// Claws, sweep, double punch and quick roar fall here at 20.
				return 20;
		}
	}

	@Override
	public int recoveryTicks(TailedBeastRaidAttack attack) {
		switch (attack) {
			case DOUBLE_PUNCH:
			case TAIL_WHIP:
				return 50;
			case STRAIGHT_RUSH:
			case CROSS_RUSH:
				return 60;
			case BODY_SLAM:
			case LEAP:
			case BOMB:
			case LONG_ROAR:
				return 80;
			case BARRAGE:
				// Passing phase 3 yields 100 only when phaseCount() is 3 or less; with more phases
				// it yields 80.
				return this.barrageRecovery(3);
			case DEATH:
				return 64;
			case NONE:
				return 0;
			default:
				return 40;
		}
	}

	@Override
	public float attackDamage(TailedBeastRaidAttack attack) {
		switch (attack) {
			case CLAW_LEFT:
				return 140.0F;
			case CLAW_RIGHT:
			case SWEEP:
				return 160.0F;
			case DOUBLE_PUNCH:
				return 110.0F;
			case STRAIGHT_RUSH:
			case CROSS_RUSH:
				return 240.0F;
			case BODY_SLAM:
				return 320.0F;
			case LEAP:
				return 300.0F;
			case BOMB:
			case BARRAGE:
				return 400.0F;
			case QUICK_ROAR:
				return 80.0F;
			case TAIL_WHIP:
				return 150.0F;
			default:
				// Long roar, death, none and any other unlisted attack deal 0.
				return 0.0F;
		}
	}

	static {
		// Copies SECOND's ten attacks and appends barrage, giving eleven.
		ArrayList<TailedBeastRaidAttack> third = new ArrayList(SECOND);
		third.add(TailedBeastRaidAttack.BARRAGE);
		ENRAGED = Collections.unmodifiableList(third);
	}
}
