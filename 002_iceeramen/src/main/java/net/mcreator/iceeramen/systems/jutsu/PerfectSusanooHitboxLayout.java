/*
 * Builds world-space hitboxes for the Susanoo skeleton by posing the corner points of each body
 * part's authored box and collecting them into one axis-aligned box per part. A pose comes from
 * the installed provider, or from a fallback that derives joint angles from the pilot entity and
 * its owner once per sample. bounds then scales each posed point, turns it by yaw or lays it along
 * a flight orientation, and places it at the origin. Callers sample a pose once and reuse it for
 * every part of the same tick.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.CrossbowItem;
import net.minecraft.item.ItemStack;
import net.minecraft.item.UseAction;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Per-part authored volumes of the Susanoo skeleton. Every corner point runs through a pose
 * (an installed provider, or the built-in vanilla-style pose) and is then placed in the world,
 * so the hitbox follows the animated parts.
 */
public final class PerfectSusanooHitboxLayout {
	private PerfectSusanooHitboxLayout() {
	}

	/** Maps an authored model-space point of a part to its posed position, in pixels. */
	public interface Pose {
		/**
		 * Receives points in the part's authored pixel space and must return them in the same
		 * units, since bounds applies the scale afterwards.
		 */
		Vector3d transform(Part part, Vector3d point);
	}

	public interface PoseProvider {
		Pose sample(SusanooPilotEntity proxy);
	}

	/** Default provider yields no pose, so sampling falls back to the vanilla pose. */
	private static PoseProvider provider = proxy -> null;
	public static void installPoseProvider(PoseProvider replacement) {
		// Null is rejected here, so sample can call the provider without a null check.
		if (replacement == null)
			throw new IllegalArgumentException("Susanoo hitbox pose provider is required.");
		provider = replacement;
	}
	public static Pose sample(SusanooPilotEntity proxy) {
		Pose sampled = provider.sample(proxy);
		return sampled == null ? vanillaPose(proxy) : sampled;
	}

	/**
	 * Bounds are in model pixels with y up from the feet; each pivot is the joint the part rotates
	 * about in vanillaPose.
	 */
	public enum Part {
		HEAD(-4, 24, -4, 4, 32, 4, 0, 24),
		TORSO(-4, 12, -2, 4, 24, 2, 0, 24),
		RIGHT_ARM(-8, 12, -2, -4, 24, 2, -5, 22),
		LEFT_ARM(4, 12, -2, 8, 24, 2, 5, 22),
		RIGHT_LEG(-4, 0, -2, -0.1, 12, 2, -2, 12),
		LEFT_LEG(0.1, 0, -2, 4, 12, 2, 2, 12);

		public final AxisAlignedBB authoredBounds;
		public final Vector3d pivot;

		Part(double x0, double y0, double z0, double x1, double y1, double z1, double pivotX, double pivotY) {
			this.authoredBounds = new AxisAlignedBB(x0, y0, z0, x1, y1, z1);
			this.pivot = new Vector3d(pivotX, pivotY, 0);
		}

		/** Height at which the part's volume is additionally sampled, splitting it into two halves. */
		public double splitHeight() {
			// Each of these values lies inside that part's vertical range: torso and arms span 12
			// to 24, split at 18, and legs span 0 to 12, split at 6.
			return this == TORSO || this == RIGHT_ARM || this == LEFT_ARM ? 18 : 6;
		}
	}

	public static AxisAlignedBB bounds(Part part, Pose pose, Vector3d origin, double scale, float yaw,
			PerfectSusanooFlightOrientation flight, Vector3d flightPivot) {
		AxisAlignedBB box = part.authoredBounds;
		AxisAlignedBB result = null;
		// The head is sampled at 2 heights, giving 8 points; every other part is sampled at 4
		// heights, giving 16 points, so layers at the split height are added between bottom and
		// top.
		double[] heights = part == Part.HEAD
				? new double[] {box.field_72338_b, box.field_72337_e} : new double[] {box.field_72338_b, part.splitHeight() - 1e-5, part.splitHeight(), box.field_72337_e};
		for (double x : new double[] {box.field_72340_a, box.field_72336_d}) {
			for (double y : heights) {
				for (double z : new double[] {box.field_72339_c, box.field_72334_f}) {
					// The pose works in pixels, so scale / 16 brings the result to world scale.
					Vector3d local = pose.transform(part, new Vector3d(x, y, z)).func_186678_a(scale / 16.0D);
					Vector3d world;
					if (flight == null) {
						world = origin.func_178787_e(rotateYaw(local, yaw));
					} else {
						// In flight the point is measured from flightPivot, and that offset is
						// laid along the orientation's left, up and forward vectors, with x and z
						// negated, instead of being turned by yaw.
						Vector3d offset = local.func_178788_d(flightPivot);
						world = origin.func_178787_e(rotateYaw(flightPivot, yaw))
								.func_178787_e(flight.left().func_186678_a(-offset.field_72450_a)).func_178787_e(flight.up().func_186678_a(offset.field_72448_b))
								.func_178787_e(flight.forward().func_186678_a(-offset.field_72449_c));
					}
					AxisAlignedBB point = new AxisAlignedBB(world, world);
					// The first point seeds the box and later points widen it; as at least 8
					// points are visited, the result is never null.
					result = result == null ? point : result.func_111270_a(point);
				}
			}
		}
		return result;
	}

	/** Rotates a point around the Y axis by the given yaw, offset by 180 degrees. */
	private static Vector3d rotateYaw(Vector3d point, float yaw) {
		// The 180 degree offset means yaw 180 leaves the point unchanged, while yaw 0 negates both
		// x and z.
		double angle = Math.toRadians(yaw - 180D);
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		return new Vector3d(point.field_72450_a * cos - point.field_72449_c * sin, point.field_72448_b, point.field_72450_a * sin + point.field_72449_c * cos);
	}

	/** Fallback pose built from the pilot's walk cycle and swing and the owner's look, held items and use action. */
	private static Pose vanillaPose(SusanooPilotEntity proxy) {
		PlayerEntity owner = proxy.getOwnerPlayer();
		// The limb amplitude is capped at 1, and the phase is scaled by the same 0.6662 factor as
		// the walk cycle.
		float amount = Math.min(1.0F, proxy.field_70721_aZ);
		float phase = proxy.field_184619_aG * 0.6662F;
		boolean flying = proxy.isPerfectFlightActive();
		boolean crouching = !flying && proxy.func_225608_bj_();
		// Head yaw is taken relative to the body and wrapped and clamped to plus or minus 85
		// degrees; in flight the head stays neutral.
		float headYaw = owner != null && !flying
				? MathHelper.func_76131_a(MathHelper.func_76142_g(owner.field_70759_as - proxy.field_70761_aq), -85F, 85F) : 0F;
		float headPitch = owner != null && !flying ? owner.field_70125_A : 0F;
		float swing = proxy.func_70678_g(1F);
		boolean mainRight = owner == null || owner.func_184591_cq() == HandSide.RIGHT;
		boolean using = owner != null && owner.func_184605_cv() > 0;
		UseAction action = using ? owner.func_184607_cu().func_77975_n() : UseAction.NONE;
		// Torso twist from the swing: swing 0.0625 gives sqrt 0.25, sin(pi/2) and a twist of 0.2
		// radians, while swing 0.25 gives sin(pi) and no twist.
		double attack = Math.sin(Math.sqrt(swing) * Math.PI * 2D) * 0.2D;
		// The returned pose captures the values read above, so every point of one sample uses the
		// same snapshot of the entity.
		return (part, point) -> {
			double rx = 0D;
			double ry = 0D;
			double rz = 0D;
			Vector3d shift = Vector3d.field_186680_a;
			switch (part) {
				case HEAD:
					rx = -Math.toRadians(headPitch);
					ry = Math.toRadians(headYaw);
					if (crouching)
						shift = new Vector3d(0, -4.2D, 0);
					break;
				case TORSO:
					rx = crouching ? -0.5D : 0D;
					ry = attack;
					if (crouching)
						shift = new Vector3d(0, -3.2D, 0);
					break;
				case RIGHT_ARM:
				case LEFT_ARM: {
					boolean right = part == Part.RIGHT_ARM;
					// The right arm is offset by pi from the left, so the arms move in opposite
					// phase; in flight they hang straight.
					rx = flying ? 0D : -Math.cos(phase + (right ? Math.PI : 0D)) * amount;
					Hand hand = right == mainRight ? Hand.MAIN_HAND : Hand.OFF_HAND;
					ItemStack held = owner == null ? ItemStack.field_190927_a : owner.func_184586_b(hand);
					if (!held.func_190926_b()) {
						// Holding an item halves the swing and adds pi / 10 radians.
						rx = rx * 0.5D + 0.31415926535897932384626433832795D;
						if (using && owner.func_184600_cs() == hand) {
							if (action == UseAction.BLOCK) {
								rx += Math.PI * 0.2D;
								ry = right ? -0.5235987755982988D : 0.5235987755982988D;
							} else if (action == UseAction.SPEAR) {
								rx += right ? Math.PI * 0.9D : Math.PI * 0.9D;
							}
						}
					}
					// A bow pose overrides the walk and held-item angles entirely, aiming both
					// arms forward at pi / 2.
					if (action == UseAction.BOW) {
						boolean bowRight = owner.func_184600_cs() == Hand.MAIN_HAND == mainRight;
						rx = Math.PI / 2D;
						ry = right ? -0.1D - (bowRight ? 0D : 0.4D) : 0.1D + (bowRight ? 0.4D : 0D);
					} else if (owner != null && !owner.field_82175_bq && (CrossbowItem.func_220012_d(owner.func_184614_ca())
							|| CrossbowItem.func_220012_d(owner.func_184592_cb()))) {
						rx = Math.PI / 2D - (right == mainRight ? 0.1D : 0D);
						ry = right == mainRight ? (right ? -0.3D : 0.3D) : (right ? -0.6D : 0.6D);
					}
					if (crouching) {
						rx -= 0.4D;
						shift = new Vector3d(0, -3.2D, 0);
					}
					if (right && swing > 0F) {
						// Only the right arm plays the attack swing: 1 - (1 - swing)^4 eases the
						// progress, so the added pitch peaks at 1.2 radians partway through and
						// falls back to zero at swing 1.
						rx += Math.sin((1D - Math.pow(1F - swing, 4D)) * Math.PI) * 1.2D;
						ry = attack * 2D;
					}
					// The idle sway follows the tick count, stays between 0 and 0.1 radians, and
					// is mirrored between the two arms.
					rz = (right ? -1D : 1D) * (Math.cos(proxy.field_70173_aa * 0.09D) * 0.05D + 0.05D);
					break;
				}
				case RIGHT_LEG:
				case LEFT_LEG:
					rx = flying ? 0D : -Math.cos(phase + (part == Part.LEFT_LEG ? Math.PI : 0D)) * 1.4D * amount;
					if (crouching)
						shift = new Vector3d(0, -0.2D, 4D);
					break;
			}
			// Rotation happens about the part's pivot, and the crouch shift is added after it, so
			// the shift is not rotated.
			return rotate(point.func_178788_d(part.pivot), rx, ry, rz).func_178787_e(part.pivot).func_178787_e(shift);
		};
	}

	/**
	 * Applies the x rotation first, then y to the result, then z; changing this order changes the
	 * posed positions.
	 */
	public static Vector3d rotate(Vector3d p, double x, double y, double z) {
		double py = p.field_72448_b * Math.cos(x) - p.field_72449_c * Math.sin(x);
		double pz = p.field_72448_b * Math.sin(x) + p.field_72449_c * Math.cos(x);
		double px = p.field_72450_a * Math.cos(y) + pz * Math.sin(y);
		pz = -p.field_72450_a * Math.sin(y) + pz * Math.cos(y);
		return new Vector3d(px * Math.cos(z) - py * Math.sin(z), px * Math.sin(z) + py * Math.cos(z), pz);
	}
}
