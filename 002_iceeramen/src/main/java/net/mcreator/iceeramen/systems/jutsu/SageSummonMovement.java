/*
 * Gives Sage summons a shared standing-body check for placement. bounds builds a fixed 0.6 × 1.8
 * box at the feet, shifted for Manda toward its head. clear rejects the box if it dips below y 0
 * or is not loaded and inside the world border. It also rejects a box that collides or, for
 * non-flyers, reaches the build height. The two dragon types count as flyers: they skip the height
 * cap and use their own loaded-area check. inRenderRange is client-only and compares a squared
 * distance against a size-scaled render range.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Shared summon navigation helpers. */
public final class SageSummonMovement {
	public static final float WIDTH = 0.6f;
	public static final float HEIGHT = 1.8f;

	private SageSummonMovement() {
	}

	public static boolean isSummon(Entity body) {
		return body instanceof MandaEntity || body instanceof GamabuntaEntity
				|| body instanceof GamakichiEntity || body instanceof WoodGolemEntity
				|| body instanceof DragonSageEntity || body instanceof ExplosionC2DragonEntity;
	}

	static boolean flyer(Entity body) {
		return body instanceof DragonSageEntity || body instanceof ExplosionC2DragonEntity;
	}

	static Vector3d mandaOffset(float yaw) {
		// The head's bounds in the REST pose, placed at the zero origin with the given yaw, give
		// its centre relative to the body.
		Vector3d center = MandaRig.skinBounds(MandaRig.REST, "head", Vector3d.field_186680_a, yaw).func_189972_c();
		// Y is dropped, so Manda's box moves only horizontally.
		return new Vector3d(center.field_72450_a, 0.0, center.field_72449_c);
	}

	static AxisAlignedBB bounds(Entity body, Vector3d origin, float yaw) {
		Vector3d feet = body instanceof MandaEntity ? origin.func_178787_e(mandaOffset(yaw)) : origin;
		// Half the width, 0.3, so the box spans 0.6 centred on the feet.
		double radius = WIDTH / 2.0;
		return new AxisAlignedBB(feet.field_72450_a - radius, feet.field_72448_b,
				feet.field_72449_c - radius, feet.field_72450_a + radius,
				feet.field_72448_b + HEIGHT, feet.field_72449_c + radius);
	}

	static boolean loaded(Entity body, AxisAlignedBB box) {
		if (flyer(body))
			return box.field_72338_b >= 0.0
					&& body.field_70170_p.func_175707_a(new BlockPos(box.field_72340_a, 0.0, box.field_72339_c),
					new BlockPos(box.field_72336_d, 0.0, box.field_72334_f))
					&& body.field_70170_p.func_175723_af().func_177743_a(box);
		return AnimalPathSummons.loaded(body.field_70170_p, box) && body.field_70170_p.func_175723_af().func_177743_a(box);
	}

	static boolean clear(Entity body, Vector3d origin, float yaw) {
		AxisAlignedBB box = bounds(body, origin, yaw).func_186664_h(0.001);
		// Both kinds need a bottom at or above y 0. Only non-flyers must stay below the world
		// height.
		boolean withinHeight = box.field_72338_b >= 0.0 && (flyer(body) || box.field_72337_e < body.field_70170_p.func_217301_I());
		return withinHeight && loaded(body, box) && body.field_70170_p.func_226665_a__(body, box);
	}

	@OnlyIn(Dist.CLIENT)
	static boolean inRenderRange(Entity body, double distance) {
		// The range grows with the render box's average edge, never below 2, times 64 and the
		// global render-distance weight. With edge 2 and weight 1 the range is 128, so the squared
		// distance must be under 16384.
		double range = Math.max(2.0, body.func_184177_bl().func_72320_b()) * 64.0 * Entity.func_184183_bd();
		return distance < range * range;
	}
}
