package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Scales the authored model to a 4-block-tall body and maps model points into world space.
 */
public final class GamakichiRig {
	/** Distance the passenger is placed below the "player_anchor" seat point. */
	public static final double RIDER_PELVIS_HEIGHT = 0.75;
	public static final AnimalPose MODEL = new AnimalPose("gamakichi", "gamakichi");
	public static final AxisAlignedBB AUTHORED_BOUNDS = GedoPose.bounds(MODEL.sample("idle", 0.0).cubeBounds());
	/**
	 * An authored height of 2 gives SCALE 2.
	 */
	public static final float SCALE = (float) (4.0 / AUTHORED_BOUNDS.func_216360_c());
	/**
	 * Lifts the origin so the scaled bottom lands at the feet. For example, minY -0.5 at SCALE 2
	 * gives 1.0.
	 */
	public static final double FLOOR = -AUTHORED_BOUNDS.field_72338_b * SCALE;
	public static final double REST_ROOT_Y = MODEL.sample("idle", 0.0).channels.get("root").position[1];
	public static final AxisAlignedBB BOUNDS = new AxisAlignedBB(AUTHORED_BOUNDS.field_72340_a * SCALE, 0.0,
			AUTHORED_BOUNDS.field_72339_c * SCALE, AUTHORED_BOUNDS.field_72336_d * SCALE, 4.0,
			AUTHORED_BOUNDS.field_72334_f * SCALE);

	private GamakichiRig() {
	}

	/** Height above rest at the given hop tick: the authored root lift plus the extra arc. */
	public static double rise(double tick) {
		// Only lift above rest counts, converted by SCALE / 16. For example, 8 units at SCALE 2 is
		// 1.0 block.
		double authoredArc = Math.max(0.0, MODEL.sample("hop", tick / 20.0).channels.get("root").position[1]
				- REST_ROOT_Y) * SCALE / 16.0;
		return authoredArc + extraHopRise(tick);
	}

	/** Extra sine-squared lift for ticks strictly between 4 and 14, peaking at 2.5 blocks. */
	public static double extraHopRise(double tick) {
		if (tick <= 4.0 || tick >= 14.0)
			return 0.0;
		// Tick 6.5 gives 1.25, and tick 9 gives the 2.5 peak.
		double pulse = Math.sin(Math.PI * (tick - 4.0) / 10.0);
		return 2.5 * pulse * pulse;
	}

	public static AnimalPose.Sample pose(String action, double tick) {
		AnimalPose.Sample pose = MODEL.sample(action, tick / 20.0);
		if ("hop".equals(action)) {
			// Strip the authored root lift; the entity's own motion carries the hop height.
			AnimalPose.Channels root = pose.channels.get("root");
			// A root above rest is pulled back to rest; a root below rest is left as it is.
			root.position[1] -= Math.max(0.0, root.position[1] - REST_ROOT_Y);
		}
		return pose;
	}

	public static AxisAlignedBB worldBounds(AxisAlignedBB box, Vector3d origin, float yaw) {
		return AnimalModelGeometry.toWorld(box, origin.func_72441_c(0.0, FLOOR, 0.0), SCALE, yaw, 0.0F, 0.0F);
	}

	public static Vector3d anchor(AnimalPose.Sample pose, String name, Vector3d origin, float yaw) {
		double[] p = pose.anchor(name);
		return worldBounds(new AxisAlignedBB(p[0], p[1], p[2], p[0], p[1], p[2]), origin, yaw).func_189972_c();
	}
}
