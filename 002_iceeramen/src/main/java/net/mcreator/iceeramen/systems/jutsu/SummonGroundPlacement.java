/*
 * Picks where a summon's feet should go. resolve first tries aimedFeet, which walks the owner's
 * look vector in half-block steps out to AIM_RANGE blocks, ray traces blocks and fluids along it
 * and turns an upward-facing hit into a feet point via surfaceFeet; the caller's clear predicate
 * decides whether that point is usable. Otherwise the caller's nearby supplier is used only when
 * the owner passes func_233570_aj_, stands on an upward block face just below its feet, or is held
 * by a water surface; in every other case resolve returns null. supportTop and fits are separate
 * helpers for one block's support height and for whether a body fits at given feet.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;

/** Resolves summon destinations: valid crosshair support first, an occupied aim falls back to a nearby spot. */
public final class SummonGroundPlacement {
	/**
	 * Range in blocks; aimedFeet samples it every half block, so 64 gives 129 samples, steps 0 to
	 * 128.
	 */
	public static final int AIM_RANGE = 64;
	private SummonGroundPlacement() {}

	@Nullable
	public static Vector3d resolve(LivingEntity owner, Predicate<Vector3d> clear, Supplier<Vector3d> nearby) {
		Vector3d aimed = aimedFeet(owner);
		if (aimed != null && clear.test(aimed)) return aimed;
		if (owner.func_233570_aj_()) return nearby.get();
		Vector3d feet = owner.func_213303_ch();
		// If the block a quarter below the feet fails func_175667_e, resolve gives up with null
		// before tracing.
		if (!owner.field_70170_p.func_175667_e(new BlockPos(feet.func_72441_c(0D, -0.25D, 0D)))) return null;
		// Short downward trace from just above the feet to a quarter block below, ignoring fluids,
		// looking for a top face the owner stands on.
		BlockRayTraceResult support = owner.field_70170_p.func_217299_a(new RayTraceContext(
				feet.func_72441_c(0D, 0.05D, 0D), feet.func_72441_c(0D, -0.25D, 0D),
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, owner));
		if (support.func_216346_c() == RayTraceResult.Type.BLOCK && support.func_216354_b() == Direction.UP)
			return nearby.get();
		// On water both must hold: the block just under the feet is a water surface and the owner
		// is supported by it.
		return ChakraWaterWalkSystem.isWaterSurface(owner.field_70170_p,
				new BlockPos(feet.func_72441_c(0D, -0.08D, 0D))) && ChakraWaterWalkSystem.isSupportedByWaterSurface(owner)
				? nearby.get() : null;
	}

	@Nullable
	public static Vector3d aimedFeet(LivingEntity owner) {
		// end stays equal to start if even step 0 fails the check, which the distance test below
		// catches.
		Vector3d start = owner.func_174824_e(1F), direction = owner.func_70040_Z();
		Vector3d end = start;
		// Stops at the first sample failing func_175667_e, so the trace never runs past it; if
		// samples fail from step 20 on, end lies 9.5 blocks from start.
		for (int step = 0; step <= AIM_RANGE * 2; step++) {
			Vector3d next = start.func_178787_e(direction.func_186678_a(step * 0.5D));
			if (!owner.field_70170_p.func_175667_e(new BlockPos(next))) break;
			end = next;
		}
		// A squared distance under 0.01 means no usable sample beyond the start, so there is
		// nothing to trace.
		if (start.func_72436_e(end) < 0.01D) return null;
		// FluidMode.ANY lets the trace stop on a fluid, which surfaceFeet accepts only as a water
		// surface.
		BlockRayTraceResult hit = owner.field_70170_p.func_217299_a(new RayTraceContext(start, end,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.ANY, owner));
		Vector3d feet = surfaceFeet(owner.field_70170_p, hit, true);
		if (feet == null) return null;
		// The feet block must also pass the world border check, or there is no aimed point.
		return owner.field_70170_p.func_175723_af().func_177746_a(new BlockPos(feet)) ? feet : null;
	}

	@Nullable
	static Vector3d surfaceFeet(World world, BlockRayTraceResult hit, boolean water) {
		if (hit.func_216346_c() != RayTraceResult.Type.BLOCK || hit.func_216354_b() != Direction.UP
				|| !world.func_175667_e(hit.func_216350_a())) return null;
		if (!world.func_204610_c(hit.func_216350_a()).func_206888_e())
			return water && ChakraWaterWalkSystem.isWaterSurface(world, hit.func_216350_a())
					? new Vector3d(hit.func_216347_e().field_72450_a, hit.func_216350_a().func_177956_o() + 1.01D,
						hit.func_216347_e().field_72449_c) : null;
		return hit.func_216347_e().func_72441_c(0D, 0.01D, 0D);
	}

	/**
	 * Returns NaN when pos fails the check, holds a fluid that is not an accepted water surface,
	 * or has an empty collision shape; otherwise pos y plus the shape's func_197758_c value on the
	 * Y axis, so a block at y 10 whose shape gives 0.5 returns 10.5.
	 */
	static double supportTop(World world, BlockPos pos, boolean water) {
		if (!world.func_175667_e(pos)) return Double.NaN;
		// Tested before the fluid rule so an accepted water surface counts as ground 1.01 above
		// its block y.
		if (water && ChakraWaterWalkSystem.isWaterSurface(world, pos)) return pos.func_177956_o() + 1.01D;
		if (!world.func_204610_c(pos).func_206888_e()) return Double.NaN;
		VoxelShape shape = world.func_180495_p(pos).func_196952_d(world, pos);
		return shape.func_197766_b() ? Double.NaN : pos.func_177956_o() + shape.func_197758_c(Direction.Axis.Y);
	}

	/**
	 * Shifts the body's current box so its feet land on feet, then requires it within build
	 * height, loaded per AnimalPathSummons, inside the world border, passing func_226665_a__ and
	 * failing func_72953_d; null feet never fits.
	 */
	public static boolean fits(Entity body, @Nullable Vector3d feet) {
		if (feet == null) return false;
		AxisAlignedBB box = body.func_174813_aQ().func_191194_a(feet.func_178788_d(body.func_213303_ch()));
		return box.field_72338_b >= 0D && box.field_72337_e < body.field_70170_p.func_217301_I()
				&& AnimalPathSummons.loaded(body.field_70170_p, box)
				&& body.field_70170_p.func_175723_af().func_177743_a(box) && body.field_70170_p.func_226665_a__(body, box)
				&& !body.field_70170_p.func_72953_d(box);
	}
}
