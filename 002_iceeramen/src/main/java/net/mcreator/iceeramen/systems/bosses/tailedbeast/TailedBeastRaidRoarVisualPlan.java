/*
 * Models a roar as a sector along local +z whose centre line dips by a fixed angle. Its elliptical
 * cross-section grows linearly from a point at the origin to full size at length, and a floor set
 * from the spawn height cuts it off below. Render samples (conePoint, wispPoint), hit tests
 * (contains) and edge softening (featherWidth) all read this one shape, so a change to a formula
 * changes all of them.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

/** One editable contract for a roar and the exact body sector rendered and tested. */
public final class TailedBeastRaidRoarVisualPlan {
	public final double startTick, endTick, length, radius, groundClearance, upwardReach, downwardAngleDegrees;
	public final float opacity;
	/**
	 * 45 degrees gives -1; the negative sign makes the centre line dip as z grows.
	 */
	private final double downwardSlope;

	public TailedBeastRaidRoarVisualPlan(double start, double end, double length, double radius, float opacity) {
		this(start, end, length, radius, opacity, 0.35, 3.0);
	}

	public TailedBeastRaidRoarVisualPlan(double start, double end, double length, double radius, float opacity,
			double groundClearance, double upwardReach) {
		this(start, end, length, radius, opacity, groundClearance, upwardReach, 45.0);
	}

	public TailedBeastRaidRoarVisualPlan(double start, double end, double length, double radius, float opacity,
			double groundClearance, double upwardReach, double downwardAngleDegrees) {
		// Keeps later divisions by length, radius and vertical radius away from zero or NaN; the
		// 85-degree cap bounds the tangent near 11.4.
		if (!Double.isFinite(start) || !Double.isFinite(end) || !Double.isFinite(length) || !Double.isFinite(radius)
				|| !Double.isFinite(groundClearance) || !Double.isFinite(upwardReach) || groundClearance < 0
				|| upwardReach <= 0 || !Double.isFinite(downwardAngleDegrees) || downwardAngleDegrees < 0
				|| downwardAngleDegrees >= 85 || !Float.isFinite(opacity) || start < 0
				|| end <= start || length <= 0 || radius <= 0 || opacity <= 0 || opacity > 1)
			throw new IllegalArgumentException("Invalid raid roar visual plan");
		this.startTick = start;
		this.endTick = end;
		this.length = length;
		this.radius = radius;
		this.opacity = opacity;
		this.groundClearance = groundClearance;
		this.upwardReach = upwardReach;
		this.downwardAngleDegrees = downwardAngleDegrees;
		this.downwardSlope = -Math.tan(Math.toRadians(downwardAngleDegrees));
	}

	public double centerSlope() { return downwardSlope; }
	/**
	 * With spawnY 10, clearance 0.35 and reach 3 the floor is -9.65, giving (3 + 9.65) / 2 =
	 * 6.325.
	 */
	public double verticalRadius(double spawnY) { return (upwardReach - floor(spawnY)) * 0.5; }

	/**
	 * The floor sits groundClearance above local -spawnY, capped at 0 so it never rises above the
	 * origin.
	 */
	private double floor(double spawnY) { return Math.min(0, groundClearance - spawnY); }

	public double visibleLength(double spawnY) {
		double upperSlope = centerSlope() + verticalRadius(spawnY) / length;
		// A falling top edge reaches the floor at z = floor / upperSlope; with the numbers above
		// and length 20, upperSlope is -0.684 and the sector ends near 14.1.
		return upperSlope < 0 ? Math.min(length, floor(spawnY) / upperSlope) : length;
	}

	/** Writes the local sector point for square sample u, v in [-1, 1]. */
	public void conePoint(double spawnY, double progress, double u, double v, double[] output) {
		double clamped = Math.max(0, Math.min(visibleLength(spawnY) / length, progress));
		double squareLength = Math.sqrt(u * u + v * v);
		if (squareLength > 1) { u /= squareLength; v /= squareLength; }
		double forward = length * clamped;
		double centre = centerSlope() * forward;
		double lower = floor(spawnY);
		output[2] = forward;
		output[1] = Math.max(lower, centre + verticalRadius(spawnY) * clamped * v);
		// Recomputes where the floor-clipped height lies in the ellipse, so x is narrowed to the
		// ellipse width at that height; at progress 0 the ellipse is a point and cross stays 0.
		double cross = verticalRadius(spawnY) * clamped > 0 ? (output[1] - centre) / (verticalRadius(spawnY) * clamped) : 0;
		double horizontal = Math.sqrt(Math.max(0, 1 - cross * cross));
		output[0] = Math.max(-horizontal, Math.min(horizontal, u)) * radius * clamped;
	}

	/** Like conePoint, but lifts samples hugging the floor slightly above it and keeps them inside the sector. */
	public void wispPoint(double spawnY, double progress, double u, double v, double[] output) {
		conePoint(spawnY, progress, u, v, output);
		double lower = floor(spawnY);
		if (output[1] >= lower + 0.25 || output[2] <= 0) return;
		double forward = output[2] / length;
		double centre = centerSlope() * output[2];
		double spread = verticalRadius(spawnY) * forward;
		double upper = centre + spread;
		// Lifts to 0.25 above the floor, or 80 percent of the way to the top edge when the sector
		// is thinner than that, and x is then narrowed to fit the new height.
		output[1] = Math.max(output[1], lower + Math.min(0.25, Math.max(0.0, upper - lower) * 0.8));
		double cross = (output[1] - centre) / spread;
		double width = radius * forward * Math.sqrt(Math.max(0.0, 1.0 - cross * cross));
		output[0] = Math.max(-width, Math.min(width, output[0]));
	}

	public boolean contains(double spawnY, double x, double y, double z, double padding) {
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || z < -padding
				|| z > length + padding || y < floor(spawnY) - padding) return false;
		double progress = Math.max(0, z / length);
		double ellipseRadius = verticalRadius(spawnY) * progress, centre = centerSlope() * z;
		double horizontal = radius * progress + padding, vertical = ellipseRadius + padding;
		if (horizontal <= 0 || vertical <= 0) return Math.abs(x) <= padding && Math.abs(y) <= padding;
		// The small tolerance keeps points lying exactly on the surface from failing through
		// rounding.
		return x * x / (horizontal * horizontal) + (y - centre) * (y - centre) / (vertical * vertical) <= 1.000000001;
	}

	/** Caps {@code desiredFeather} by the ray's distance to the sector wall, its ends and the floor. */
	public double featherWidth(double spawnY, double[] ray, double desiredFeather) {
		double result = Math.max(0, desiredFeather), x = ray[0], y = ray[1], z = ray[2], dx = ray[3];
		double dy = ray[4], dz = ray[5], centreSlope = centerSlope(), horizontal = length * length / (radius * radius);
		double vertical = verticalRadius(spawnY);
		double lateral = length * length / (vertical * vertical);
		double ny = y - centreSlope * z, nyd = dy - centreSlope * dz;
		double a = Math.max(0, horizontal * dx * dx + lateral * nyd * nyd - dz * dz);
		double b = Math.abs(2 * (horizontal * x * dx + lateral * ny * nyd - z * dz));
		// The wall is where H*x^2 + L*(y - slope*z)^2 - z^2 is 0, negative inside; clamping c to
		// at most 0 makes an origin outside the sector yield a cap of 0.
		double c = Math.min(0, horizontal * x * x + lateral * ny * ny - z * z);
		// Written as -2c/(sqrt(b^2-4ac)+b) to avoid cancellation; the tiny addend stops a division
		// by zero when b and the root are both 0.
		if (a > 1.0e-10) result = Math.min(result, -2 * c / (Math.sqrt(b * b - 4 * a * c) + b + 1.0e-20));
		else if (b > 1.0e-10) result = Math.min(result, -c / b);
		// Caps by the nearer end plane, z = 0 or z = length, and then by the height above the
		// floor, each divided by the ray's rate on that axis regardless of its sign.
		if (Math.abs(dz) > 1.0e-10) result = Math.min(result, Math.max(0, Math.min(z, length - z)) / Math.abs(dz));
		if (Math.abs(dy) > 1.0e-10) result = Math.min(result, Math.max(0, y - floor(spawnY)) / Math.abs(dy));
		return result;
	}
}
