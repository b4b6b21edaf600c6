/*
 * Builds, once per animal kind, a box around all cubes of the idle pose and four slices of that
 * box along its length. The results are cached in a concurrent map, so every caller shares one
 * instance per kind. toWorld places such a box in the world, scaled and turned by an orientation,
 * as an enclosing axis-aligned box.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

/** Idle-pose cube bounds of an animal, also split into slices along its length. */
public final class AnimalModelGeometry {
	public static final int PART_COUNT = 4;
	/**
	 * computeIfAbsent builds each kind's geometry at most once, even under concurrent calls.
	 */
	private static final Map<AnimalKind, AnimalModelGeometry> CACHE = new ConcurrentHashMap<>();
	public final AxisAlignedBB bounds;
	public final List<AxisAlignedBB> parts;

	public static AnimalModelGeometry of(AnimalKind kind) {
		return CACHE.computeIfAbsent(kind, AnimalModelGeometry::new);
	}

	private AnimalModelGeometry(AnimalKind kind) {
		List<AxisAlignedBB> cubes = AnimalPose.of(kind).idleCubeBounds();
		// The first cube seeds the union, so idleCubeBounds must return at least one cube; an
		// empty list throws here.
		AxisAlignedBB whole = cubes.get(0);
		for (AxisAlignedBB cube : cubes)
			whole = whole.func_111270_a(cube);
		bounds = whole;
		List<AxisAlignedBB> slices = new ArrayList<>();
		for (int i = 0; i < PART_COUNT; i++) {
			// The slices split the length evenly; with a length of 4 starting at 0, slice 1 spans
			// 1 to 2.
			double from = whole.field_72339_c + whole.func_216362_d() * i / (double) PART_COUNT;
			double to = whole.field_72339_c + whole.func_216362_d() * (i + 1) / (double) PART_COUNT;
			AxisAlignedBB slice = null;
			for (AxisAlignedBB cube : cubes)
				if (cube.field_72334_f >= from && cube.field_72339_c <= to) {
					AxisAlignedBB portion = new AxisAlignedBB(cube.field_72340_a, cube.field_72338_b, Math.max(from, cube.field_72339_c), cube.field_72336_d, cube.field_72337_e,
							Math.min(to, cube.field_72334_f));
					slice = slice == null ? portion : slice.func_111270_a(portion);
				}
			// A slice that no cube reaches falls back to the full width and height over its own
			// length range, so no part is null.
			slices.add(slice == null ? new AxisAlignedBB(whole.field_72340_a, whole.field_72338_b, from, whole.field_72336_d, whole.field_72337_e, to) : slice);
		}
		parts = Collections.unmodifiableList(slices);
	}

	/** Transforms a body-local box into the world-space box that encloses it. */
	public static AxisAlignedBB toWorld(AxisAlignedBB bounds, Vector3d anchor, float scale, float yaw, float pitch, float roll) {
		PerfectSusanooFlightOrientation orientation = PerfectSusanooFlightOrientation.fromMinecraftLookAndBank(yaw, pitch, roll);
		Vector3d x = orientation.left().func_186678_a(scale), y = orientation.up().func_186678_a(scale), z = orientation.forward().func_186678_a(scale);
		Vector3d center = bounds.func_189972_c();
		// The box centre, in body coordinates, is carried from the anchor along the scaled left,
		// up and forward axes.
		Vector3d position = anchor.func_178787_e(x.func_186678_a(center.field_72450_a)).func_178787_e(y.func_186678_a(center.field_72448_b)).func_178787_e(z.func_186678_a(center.field_72449_c));
		double ex = bounds.func_216364_b() * 0.5D, ey = bounds.func_216360_c() * 0.5D, ez = bounds.func_216362_d() * 0.5D;
		// Each half-size sums the box's half extents projected onto that world axis, which gives
		// the tightest axis-aligned box around the turned one. When the axes line up with world
		// axes, each sum keeps one term; for example, scale 2 and half extent 0.5 give 1.0.
		double dx = Math.abs(x.field_72450_a) * ex + Math.abs(y.field_72450_a) * ey + Math.abs(z.field_72450_a) * ez;
		double dy = Math.abs(x.field_72448_b) * ex + Math.abs(y.field_72448_b) * ey + Math.abs(z.field_72448_b) * ez;
		double dz = Math.abs(x.field_72449_c) * ex + Math.abs(y.field_72449_c) * ey + Math.abs(z.field_72449_c) * ez;
		return new AxisAlignedBB(position.field_72450_a - dx, position.field_72448_b - dy, position.field_72449_c - dz, position.field_72450_a + dx, position.field_72448_b + dy,
				position.field_72449_c + dz);
	}
}
