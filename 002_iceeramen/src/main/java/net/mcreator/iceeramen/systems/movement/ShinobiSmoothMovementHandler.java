/*
 * Makes players walk up and down one-block ledges smoothly instead of jumping or falling. On each
 * tick start it raises the player's step height so full blocks can be climbed, and it drops stale
 * transition records. A movement hook calls adjustOneBlockStepDownMovement to turn a walk off a
 * ledge into one downward snap onto the ground ahead, saving that step in the player's persistent
 * NBT. finishSmoothStepDown is then meant to run after that same move to cancel the fall. The
 * public getters read the saved record back, and the login, logout, dimension-change and clone
 * handlers wipe it.
 */
package net.mcreator.iceeramen.systems.movement;

import net.mcreator.iceeramen.systems.jutsu.SusanooPilotLifecycle;
import net.mcreator.iceeramen.systems.kage.KageClanRuntimeSystem;
import net.minecraft.block.BlockState;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class ShinobiSmoothMovementHandler {

	/**
	 * 1.05 is enough to climb a full 1.0 block with a little margin.
	 */
	public static final float DEFAULT_STEP_HEIGHT = 1.05F;

	/**
	 * Ramp lengths in ticks; faster movement gets a shorter ramp. WALK_STEP_RAMP_TICKS is also the
	 * largest duration that validateTransitionValues accepts.
	 */
	public static final int WALK_STEP_RAMP_TICKS = 6;
	public static final int JOG_STEP_RAMP_TICKS = 5;
	public static final int SPRINT_STEP_RAMP_TICKS = 4;

	/**
	 * STEP_DOWN_MIN and STEP_DOWN_MAX bound the drop height accepted as a step. Shallower drops
	 * are left to normal movement, and deeper drops become a real fall.
	 */
	private static final double STEP_DOWN_MIN = 0.38D;
	private static final double STEP_DOWN_MAX = 1.08D;
	private static final double STEP_DOWN_SCAN = 1.35D;
	private static final double STEP_DOWN_NATURAL_SUPPORT_SCAN = 1.45D;
	private static final double STEP_DOWN_LOOKAHEAD = 0.42D;
	private static final double MIN_STEP_DOWN_SPEED = 0.045D;
	private static final int STEP_DIRECTION_DOWN = -1;
	private static final int STEP_TRANSITION_GRACE_TICKS = 2;

	/**
	 * Persistent NBT keys for the one saved step transition; readStepTransition expects either all
	 * five or none.
	 */
	private static final String KEY_TICK = "icee_step_transition_tick";
	private static final String KEY_FROM_Y = "icee_step_transition_from_y";
	private static final String KEY_TO_Y = "icee_step_transition_to_y";
	private static final String KEY_DIRECTION = "icee_step_transition_direction";
	private static final String KEY_DURATION = "icee_step_transition_duration";

	// NBT type id that matches any numeric tag
	private static final int TAG_ANY_NUMERIC = 99;

	private ShinobiSmoothMovementHandler() {
	}

	/**
	 * Only the START phase is handled, so the step height is set before the player's movement runs
	 * that tick.
	 */
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase == TickEvent.Phase.START) {
			// A locked Susanoo pilot keeps no transition and gets no step-height change.
			if (SusanooPilotLifecycle.isLockedPilot(event.player)) {
				clearSmoothStepTransition(event.player);
				return;
			}
			applyTravelStepHeight(event.player);
			clearExpiredSmoothStepTransition(event.player);
		}
	}

	/**
	 * The record lives in persistent data, so it is cleared on login in case a stale one was saved
	 * with the player.
	 */
	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getPlayer() instanceof PlayerEntity) {
			clearSmoothStepTransition(event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof PlayerEntity) {
			clearSmoothStepTransition(event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof PlayerEntity) {
			clearSmoothStepTransition(event.getPlayer());
		}
	}

	/**
	 * Both the old and the new player are cleared so a respawned or cloned player starts with no
	 * transition.
	 */
	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		if (event.getOriginal() instanceof PlayerEntity) {
			clearSmoothStepTransition(event.getOriginal());
		}
		if (event.getPlayer() instanceof PlayerEntity) {
			clearSmoothStepTransition(event.getPlayer());
		}
	}

	/**
	 * Only raises the step height and never lowers it, so a higher value set elsewhere is kept.
	 * Dead players and spectators are skipped.
	 */
	public static void applyTravelStepHeight(PlayerEntity player) {
		if (player == null || !player.func_70089_S() || player.func_175149_v())
			return;
		if (player.field_70138_W < DEFAULT_STEP_HEIGHT)
			player.field_70138_W = DEFAULT_STEP_HEIGHT;
	}

	/**
	 * Returns the movement unchanged unless every guard passes. Otherwise it replaces the Y part
	 * with the exact drop to the ground ahead, so one move lands the player on the lower block.
	 * For example, at Y 65.0 with ground at 64.0 the drop is 1.0, inside 0.38 to 1.08, so Y
	 * becomes -1.0.
	 */
	public static Vector3d adjustOneBlockStepDownMovement(PlayerEntity player, MoverType type, Vector3d movement) {
		// Only the player's own movement is adjusted, never pushes or pistons.
		if (player == null || movement == null || type != MoverType.SELF)
			return movement;
		if (KageClanRuntimeSystem.isDesertMovementActive(player))
			return movement;
		if (!baseStepDownAllowed(player))
			return movement;
		// The player must be on the ground and not crouching, so crouching still stops at edges as
		// in vanilla.
		if (!player.func_233570_aj_() || player.func_225608_bj_())
			return movement;
		if (ChakraWaterWalkSystem.isSupportedByWaterSurface(player))
			return movement;
		if (!hasNaturalGroundBelow(player, STEP_DOWN_NATURAL_SUPPORT_SCAN))
			return movement;
		// Rising or already falling players are left alone so jumps and falls are not cut short.
		if (player.func_213322_ci().field_72448_b > 0.02D || movement.field_72448_b > 0.02D)
			return movement;
		if (player.field_70143_R > 0.0F)
			return movement;

		double horizontalSq = movement.field_72450_a * movement.field_72450_a + movement.field_72449_c * movement.field_72449_c;
		// 0.002025 is MIN_STEP_DOWN_SPEED squared (0.045²), which compares speed without a square
		// root.
		if (horizontalSq < 0.002025D)
			return movement;

		double horizontal = Math.sqrt(horizontalSq);
		double groundY = stepDownGroundTopY(player, movement, horizontal);
		if (!Double.isFinite(groundY))
			return movement;

		double drop = player.func_226278_cu_() - groundY;
		if (drop < STEP_DOWN_MIN || drop > STEP_DOWN_MAX)
			return movement;
		// The player's box moved by the full step must be free of collisions, or the snap would
		// push them into a block.
		if (!canOccupyAfterMove(player, movement.field_72450_a, -drop, movement.field_72449_c))
			return movement;

		int duration = stepRampDurationTicks(player, horizontal);
		// The record is written only after every check passes, and it is stamped with the current
		// tick so finishSmoothStepDown can spot it later in the same tick.
		markSmoothStepTransition(player, player.func_226278_cu_(), groundY, STEP_DIRECTION_DOWN, duration);
		return new Vector3d(movement.field_72450_a, -drop, movement.field_72449_c);
	}

	/**
	 * Works only on a step-down marked during this same tick. It zeroes the fall distance and any
	 * downward velocity so the snap causes no fall damage and carries no downward speed into the
	 * next tick.
	 */
	public static void finishSmoothStepDown(PlayerEntity player) {
		if (player == null || !isFreshSmoothStepDownTransition(player))
			return;
		clearStepDownFallMotion(player);
	}

	public static void clearSmoothStepTransition(PlayerEntity player) {
		if (player == null)
			return;
		CompoundNBT data = player.getPersistentData();
		data.func_82580_o(KEY_TICK);
		data.func_82580_o(KEY_FROM_Y);
		data.func_82580_o(KEY_TO_Y);
		data.func_82580_o(KEY_DIRECTION);
		data.func_82580_o(KEY_DURATION);
	}

	public static boolean isSmoothStepTransitionActive(PlayerEntity player) {
		return isSmoothStepTransitionActive(player, player == null ? Double.NaN : player.func_226278_cu_());
	}

	public static boolean isSmoothStepDownTransitionActive(PlayerEntity player) {
		StepTransitionState state = readStepTransition(player, "smooth step-down active check");
		// The null case is caught by readStepTransition returning not-present, so the Y lookup is
		// never reached for null.
		return state.present && state.direction == STEP_DIRECTION_DOWN && isSmoothStepTransitionActive(player, player.func_226278_cu_());
	}

	public static boolean isFreshSmoothStepDownTransition(PlayerEntity player) {
		StepTransitionState state = readStepTransition(player, "fresh smooth step-down check");
		return state.present && state.direction == STEP_DIRECTION_DOWN && state.tick == player.field_70173_aa && isSmoothStepTransitionActive(player, player.func_226278_cu_());
	}

	public static int getSmoothStepTransitionStartTick(PlayerEntity player) {
		return readStepTransition(player, "smooth step transition tick lookup").tick;
	}

	public static double getSmoothStepTransitionFromY(PlayerEntity player) {
		return readStepTransition(player, "smooth step transition from-y lookup").fromY;
	}

	public static double getSmoothStepTransitionToY(PlayerEntity player) {
		return readStepTransition(player, "smooth step transition to-y lookup").toY;
	}

	/**
	 * Returns WALK_STEP_RAMP_TICKS when no transition is stored, so callers always get a usable
	 * ramp length.
	 */
	public static int getSmoothStepTransitionDurationTicks(PlayerEntity player) {
		StepTransitionState state = readStepTransition(player, "smooth step transition duration lookup");
		return state.present ? state.duration : WALK_STEP_RAMP_TICKS;
	}

	/**
	 * Short-named aliases that delegate to the full-named getters.
	 */
	public static double getTransitionFromY(PlayerEntity player) {
		return getSmoothStepTransitionFromY(player);
	}

	public static double getTransitionToY(PlayerEntity player) {
		return getSmoothStepTransitionToY(player);
	}

	public static int getTransitionTick(PlayerEntity player) {
		return getSmoothStepTransitionStartTick(player);
	}

	public static int getTransitionDuration(PlayerEntity player) {
		return getSmoothStepTransitionDurationTicks(player);
	}

	/**
	 * Sprinting, or a speed of 0.19 or more, gives 4 ticks, and 0.10 or more gives 5, otherwise 6.
	 * For example, 0.13 without sprinting gives 5.
	 */
	public static int stepRampDurationTicks(PlayerEntity player, double horizontalSpeed) {
		if (player != null && player.func_70051_ag() || horizontalSpeed >= 0.19D)
			return SPRINT_STEP_RAMP_TICKS;
		if (horizontalSpeed >= 0.10D)
			return JOG_STEP_RAMP_TICKS;
		return WALK_STEP_RAMP_TICKS;
	}

	/**
	 * Active means within the duration plus 2 grace ticks and with Y still between fromY and toY,
	 * padded by 0.12. For example, tick 100 with duration 4 stays active through tick 106, and a
	 * step from 65.0 to 64.0 accepts Y from 63.88 to 65.12.
	 */
	private static boolean isSmoothStepTransitionActive(PlayerEntity player, double currentY) {
		if (player == null)
			return false;
		StepTransitionState state = readStepTransition(player, "smooth step transition active check");
		if (!state.present)
			return false;

		int tick = state.tick;
		int duration = state.duration;
		if (tick <= 0 || player.field_70173_aa - tick > duration + STEP_TRANSITION_GRACE_TICKS)
			return false;
		// A non-finite Y throws instead of returning false, so it reaches the caller as an error.
		if (!Double.isFinite(currentY))
			throw new IllegalStateException("Smooth step transition active check requires finite current Y.");

		double fromY = state.fromY;
		double toY = state.toY;
		double delta = Math.abs(fromY - toY);
		if (delta < STEP_DOWN_MIN || delta > STEP_DOWN_MAX)
			return false;

		return currentY >= Math.min(fromY, toY) - 0.12D && currentY <= Math.max(fromY, toY) + 0.12D;
	}

	private static void markSmoothStepTransition(PlayerEntity player, double fromY, double toY, int direction, int durationTicks) {
		// Validates before writing, so NBT never holds a record that readStepTransition would
		// reject.
		validateTransitionValues(player.field_70173_aa, fromY, toY, direction, durationTicks, "smooth step transition marker");
		CompoundNBT data = player.getPersistentData();
		data.func_74768_a(KEY_TICK, player.field_70173_aa);
		data.func_74780_a(KEY_FROM_Y, fromY);
		data.func_74780_a(KEY_TO_Y, toY);
		data.func_74768_a(KEY_DIRECTION, direction);
		data.func_74768_a(KEY_DURATION, durationTicks);
	}

	private static void clearExpiredSmoothStepTransition(PlayerEntity player) {
		if (player == null)
			return;
		StepTransitionState state = readStepTransition(player, "smooth step transition expiry cleanup");
		if (!state.present)
			return;
		// Uses the same expiry bound as isSmoothStepTransitionActive, so a record is removed once
		// it can no longer be active.
		if (player.field_70173_aa - state.tick > state.duration + STEP_TRANSITION_GRACE_TICKS)
			clearSmoothStepTransition(player);
	}

	private static void clearStepDownFallMotion(PlayerEntity player) {
		player.field_70143_R = 0.0F;
		Vector3d motion = player.func_213322_ci();
		if (motion.field_72448_b < 0.0D)
			player.func_213293_j(motion.field_72450_a, 0.0D, motion.field_72449_c);
	}

	private static boolean baseStepDownAllowed(PlayerEntity player) {
		return baseTravelAllowed(player);
	}

	/**
	 * Rules out riding, elytra flight, ability flight, water, eyes in water, lava and climbing. In
	 * each of these vanilla movement must not be changed.
	 */
	private static boolean baseTravelAllowed(PlayerEntity player) {
		return player != null && player.func_70089_S() && !player.func_175149_v() && !SusanooPilotLifecycle.isLockedPilot(player) && !player.func_184218_aH() && !player.func_184613_cA() && !player.field_71075_bZ.field_75100_b
				&& !player.func_70090_H() && !player.func_208600_a(FluidTags.field_206959_a) && !player.func_180799_ab() && !player.func_70617_f_();
	}

	private static boolean canOccupyAfterMove(PlayerEntity player, double x, double y, double z) {
		return player.field_70170_p.func_226665_a__(player, player.func_174813_aQ().func_72317_d(x, y, z));
	}

	/**
	 * Samples 4 distances ahead times 3 sideways offsets, 12 points in all, around the player's
	 * position after this move. The look-ahead grows with speed: at horizontal 0.2 it is
	 * clamp(0.42 + 0.23) = 0.65, giving offsets 0, 0.42, 0.65 and 0.89, and ±0.23 reaches past the
	 * player's 0.3 half-width.
	 */
	private static double stepDownGroundTopY(PlayerEntity player, Vector3d movement, double horizontal) {
		double dirX = movement.field_72450_a / horizontal;
		double dirZ = movement.field_72449_c / horizontal;
		double sideX = -dirZ;
		double sideZ = dirX;
		double dynamicLookAhead = MathHelper.func_151237_a(STEP_DOWN_LOOKAHEAD + horizontal * 1.15D, STEP_DOWN_LOOKAHEAD, 0.86D);
		double bestY = Double.NEGATIVE_INFINITY;

		// Sample a grid ahead of and beside the movement direction; keep the highest valid step-down ground
		double[] aheadOffsets = {0.0D, STEP_DOWN_LOOKAHEAD, dynamicLookAhead, dynamicLookAhead + 0.24D};
		double[] sideOffsets = {0.0D, 0.23D, -0.23D};

		for (double ahead : aheadOffsets) {
			for (double side : sideOffsets) {
				double x = player.func_226277_ct_() + movement.field_72450_a + dirX * ahead + sideX * side;
				double z = player.func_226281_cx_() + movement.field_72449_c + dirZ * ahead + sideZ * side;
				double groundY = naturalGroundTopY(player, x, z, STEP_DOWN_SCAN);
				if (!Double.isFinite(groundY))
					continue;
				double drop = player.func_226278_cu_() - groundY;
				if (drop < STEP_DOWN_MIN || drop > STEP_DOWN_MAX)
					continue;
				// Keeping the highest valid ground picks the smallest drop, so the player is never
				// snapped deeper than the nearest step.
				if (groundY > bestY)
					bestY = groundY;
			}
		}

		return bestY == Double.NEGATIVE_INFINITY ? Double.NaN : bestY;
	}

	/**
	 * Scans one block above the feet down to ceil(scanDown)+1 below. With 1.35 that is dy 1 to -3,
	 * five blocks. It returns the top of the first natural block found, taken from its collision
	 * shape, so slabs give a half-block top. Ground at foot level or above gives a negative drop,
	 * which callers reject.
	 */
	private static double naturalGroundTopY(PlayerEntity player, double x, double z, double scanDown) {
		int baseY = MathHelper.func_76128_c(player.func_226278_cu_());
		BlockPos.Mutable pos = new BlockPos.Mutable();
		int minDy = -Math.max(1, MathHelper.func_76143_f(scanDown) + 1);

		for (int dy = 1; dy >= minDy; dy--) {
			pos.func_181079_c(MathHelper.func_76128_c(x), baseY + dy, MathHelper.func_76128_c(z));
			BlockState state = player.field_70170_p.func_180495_p(pos);
			if (isNaturalGroundBlock(player, pos, state))
				return pos.func_177956_o() + state.func_196952_d(player.field_70170_p, pos).func_197758_c(Direction.Axis.Y);
		}

		return Double.NaN;
	}

	/**
	 * Checks every block column under the player's footprint from just below the feet downward.
	 * For feet at 64.0 with a scan of 1.45, startY is floor(63.95) = 63 and minY is floor(62.55) =
	 * 62, so two layers are checked.
	 */
	private static boolean hasNaturalGroundBelow(PlayerEntity player, double scanDown) {
		if (player == null || player.field_70170_p == null)
			return false;

		AxisAlignedBoxFootprint footprint = AxisAlignedBoxFootprint.from(player);
		int startY = MathHelper.func_76128_c(player.func_174813_aQ().field_72338_b - 0.05D);
		int minY = MathHelper.func_76128_c(player.func_174813_aQ().field_72338_b - scanDown);
		BlockPos.Mutable pos = new BlockPos.Mutable();

		for (int y = startY; y >= minY; y--) {
			for (int x = footprint.minX; x <= footprint.maxX; x++) {
				for (int z = footprint.minZ; z <= footprint.maxZ; z++) {
					pos.func_181079_c(x, y, z);
					if (isNaturalGroundBlock(player, pos, player.field_70170_p.func_180495_p(pos)))
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * Natural ground is a solid, non-air material with a non-empty collision shape and no virtual
	 * water surface from chakra water-walking above it.
	 */
	private static boolean isNaturalGroundBlock(PlayerEntity player, BlockPos pos, BlockState state) {
		return state != null && !ChakraWaterWalkSystem.hasVirtualWaterSurfaceAbove(player, pos) && !state.isAir(player.field_70170_p, pos) && state.func_185904_a().func_76220_a()
				&& !state.func_196952_d(player.field_70170_p, pos).func_197766_b();
	}

	/**
	 * If any key is present, all five must be present and valid, or an IllegalStateException is
	 * thrown. A tick more than 2 ahead of the player's own tick counter cannot belong to this
	 * player's timeline, so the record is cleared and reported inactive.
	 */
	private static StepTransitionState readStepTransition(PlayerEntity player, String source) {
		if (player == null)
			return StepTransitionState.inactive();
		CompoundNBT data = player.getPersistentData();
		if (!hasAnyTransitionData(data))
			return StepTransitionState.inactive();

		int tick = readRequiredInt(data, KEY_TICK, source + " tick");
		double fromY = readRequiredDouble(data, KEY_FROM_Y, source + " from-y");
		double toY = readRequiredDouble(data, KEY_TO_Y, source + " to-y");
		int direction = readRequiredInt(data, KEY_DIRECTION, source + " direction");
		int duration = readRequiredInt(data, KEY_DURATION, source + " duration");
		validateTransitionValues(tick, fromY, toY, direction, duration, source);
		if (tick > player.field_70173_aa + STEP_TRANSITION_GRACE_TICKS) {
			clearSmoothStepTransition(player);
			return StepTransitionState.inactive();
		}
		return new StepTransitionState(true, tick, fromY, toY, direction, duration);
	}

	private static boolean hasAnyTransitionData(CompoundNBT data) {
		return data != null && (data.func_74764_b(KEY_TICK) || data.func_74764_b(KEY_FROM_Y) || data.func_74764_b(KEY_TO_Y) || data.func_74764_b(KEY_DIRECTION) || data.func_74764_b(KEY_DURATION));
	}

	/**
	 * Throws on a non-positive tick, non-finite Y values, a step height outside 0.38 to 1.08, any
	 * direction but down, or a duration outside 1 to 6.
	 */
	private static void validateTransitionValues(int tick, double fromY, double toY, int direction, int duration, String source) {
		if (tick <= 0)
			throw new IllegalStateException(source + " requires a positive transition tick.");
		if (!Double.isFinite(fromY) || !Double.isFinite(toY))
			throw new IllegalStateException(source + " requires finite transition Y coordinates.");

		double delta = Math.abs(fromY - toY);
		if (delta < STEP_DOWN_MIN || delta > STEP_DOWN_MAX)
			throw new IllegalStateException(source + " has invalid step delta: " + delta + ".");
		if (direction != STEP_DIRECTION_DOWN)
			throw new IllegalStateException(source + " has unknown step direction: " + direction + ".");
		if (duration < 1 || duration > WALK_STEP_RAMP_TICKS)
			throw new IllegalStateException(source + " duration is outside the supported range: " + duration + ".");
	}

	private static double readRequiredDouble(CompoundNBT data, String key, String label) {
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException(label + " must be numeric.");
		double value = data.func_74769_h(key);
		if (!Double.isFinite(value))
			throw new IllegalStateException(label + " must be finite.");
		return value;
	}

	/**
	 * Reads the value as a double first so any numeric tag type can be checked for being whole and
	 * in int range. For example, 3.0 passes, but 3.5 or 1e12 throws.
	 */
	private static int readRequiredInt(CompoundNBT data, String key, String label) {
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException(label + " must be numeric.");
		double value = data.func_74769_h(key);
		if (!Double.isFinite(value) || Math.floor(value) != value || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
			throw new IllegalStateException(label + " must be a whole number in integer range: " + value + ".");
		return data.func_74762_e(key);
	}

	/**
	 * Block columns under the player's bounding box, inset by 0.05. An edge lying exactly on a
	 * block boundary, like maxX 11.0, then gives floor(10.95) = 10 and leaves out the neighbouring
	 * column.
	 */
	private static final class AxisAlignedBoxFootprint {
		private final int minX;
		private final int maxX;
		private final int minZ;
		private final int maxZ;

		private AxisAlignedBoxFootprint(int minX, int maxX, int minZ, int maxZ) {
			this.minX = minX;
			this.maxX = maxX;
			this.minZ = minZ;
			this.maxZ = maxZ;
		}

		private static AxisAlignedBoxFootprint from(PlayerEntity player) {
			return new AxisAlignedBoxFootprint(MathHelper.func_76128_c(player.func_174813_aQ().field_72340_a + 0.05D), MathHelper.func_76128_c(player.func_174813_aQ().field_72336_d - 0.05D),
					MathHelper.func_76128_c(player.func_174813_aQ().field_72339_c + 0.05D), MathHelper.func_76128_c(player.func_174813_aQ().field_72334_f - 0.05D));
		}
	}

	/**
	 * Snapshot of one parsed transition record; present is false when no keys are stored.
	 */
	private static final class StepTransitionState {
		private final boolean present;
		private final int tick;
		private final double fromY;
		private final double toY;
		private final int direction;
		private final int duration;

		private StepTransitionState(boolean present, int tick, double fromY, double toY, int direction, int duration) {
			this.present = present;
			this.tick = tick;
			this.fromY = fromY;
			this.toY = toY;
			this.direction = direction;
			this.duration = duration;
		}

		/**
		 * The not-present state carries WALK_STEP_RAMP_TICKS as its duration, matching the
		 * fallback in getSmoothStepTransitionDurationTicks.
		 */
		private static StepTransitionState inactive() {
			return new StepTransitionState(false, 0, 0.0D, 0.0D, 0, WALK_STEP_RAMP_TICKS);
		}
	}
}
