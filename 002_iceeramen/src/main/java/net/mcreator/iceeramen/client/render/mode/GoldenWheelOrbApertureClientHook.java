/*
 * Lays out the Tenseigan truth-seeking orbs reserved by a golden-wheel dust beam as a five-point
 * ring in front of the player who owns the beam. apply first checks ownership with matches and
 * reads the reserved slot indices from the beam's orb mask. It then turns the beam's aperture
 * direction, right and up vectors into the player's body frame and hands one ring target per slot
 * to TenseiganTruthSeekingOrbClientState.setAbilityFormation.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.UUID;

import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuEntities;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class GoldenWheelOrbApertureClientHook {
	private static final double APERTURE_FORWARD_OFFSET = 0.66D;
	private static final double APERTURE_CENTER_Y = 0.08D;

	private GoldenWheelOrbApertureClientHook() {
	}

	public static boolean apply(KekkeiJutsuEntities.DustBeamEntity beam, LivingEntity player) {
		if (!matches(beam, player))
			return false;
		int[] slots = getReservedOrbIndices(beam);
		// The ring is only built for exactly five reserved orbs, so a mask with any other number
		// of set bits leaves the formation untouched and returns false.
		if (slots.length != 5)
			return false;
		Vector3d direction = worldDirectionToPlayerRoot(player, beam.getGoldenWheelApertureDirection());
		Vector3d right = worldDirectionToPlayerRoot(player, beam.getGoldenWheelApertureRight());
		Vector3d up = worldDirectionToPlayerRoot(player, beam.getGoldenWheelApertureUp());
		Vector3d center = direction.func_186678_a(APERTURE_FORWARD_OFFSET)
				.func_72441_c(0.0D, APERTURE_CENTER_Y, 0.0D);
		double phase = beam.getGoldenWheelApertureOrbitPhase(0.0F);
		double radius = 0.54D;
		Vector3d[] targets = new Vector3d[slots.length];
		for (int i = 0; i < targets.length; i++) {
			// The five points are spaced 72° apart, starting at −90° plus the orbit phase. With
			// phase 0, slot 0 sits at center − 0.54·up, and slot 1 at an angle of about −18°.
			double angle = (Math.PI * 2.0D * i / targets.length) - Math.PI / 2.0D + phase;
			targets[i] = center.func_178787_e(right.func_186678_a(Math.cos(angle) * radius))
					.func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
		}
		return TenseiganTruthSeekingOrbClientState.setAbilityFormation(player.func_110124_au(), slots, targets);
	}

	/**
	 * Returns the set bits among bits 0 to 7, lowest first. For example, mask 0b10110 gives [1, 2,
	 * 4], and mask 31 gives [0, 1, 2, 3, 4]. A missing or non-golden-wheel beam yields an empty
	 * array.
	 */
	public static int[] getReservedOrbIndices(KekkeiJutsuEntities.DustBeamEntity beam) {
		if (beam == null || !beam.isGoldenWheel())
			return new int[0];
		int mask = beam.getGoldenWheelOrbMask();
		int[] slots = new int[Integer.bitCount(mask)];
		int cursor = 0;
		for (int i = 0; i < 8; i++) {
			if ((mask & (1 << i)) != 0)
				slots[cursor++] = i;
		}
		return slots;
	}

	public static boolean matches(KekkeiJutsuEntities.DustBeamEntity beam, LivingEntity player) {
		if (beam == null || player == null || !beam.func_70089_S() || !beam.isGoldenWheel())
			return false;
		UUID beamOwner = beam.getJutsuOwnerUuid();
		// Both conditions must hold: the owner UUID must match the player, and either the stored
		// owner entity id matches or the render owner is this same player object.
		return beamOwner != null && beamOwner.equals(player.func_110124_au())
				&& (beam.getJutsuOwnerEntityId() == player.func_145782_y() || beam.getRenderOwner() == player);
	}

	private static Vector3d worldDirectionToPlayerRoot(LivingEntity player, Vector3d world) {
		// A null or near-zero input falls back to (0,0,1), so the normalization below never works
		// on a zero vector.
		Vector3d direction = world == null || world.func_189985_c() < 1.0E-8D ? new Vector3d(0.0D, 0.0D, 1.0D)
				: world.func_72432_b();
		double yaw = Math.toRadians(player.field_70761_aq);
		Vector3d playerRight = new Vector3d(Math.cos(yaw), 0.0D, Math.sin(yaw));
		Vector3d playerForward = new Vector3d(-Math.sin(yaw), 0.0D, Math.cos(yaw));
		// The body-yaw right and forward vectors are combined through func_72430_b, and the Y and
		// forward parts are negated. For example, at yaw 0, world (0,0,1) maps to (0,0,−1).
		Vector3d local = new Vector3d(direction.func_72430_b(playerRight), -direction.field_72448_b,
				-direction.func_72430_b(playerForward));
		return local.func_189985_c() < 1.0E-8D ? new Vector3d(0.0D, 0.0D, -1.0D) : local.func_72432_b();
	}
}
