/*
 * Works out where a player riding one of several summon mounts should be drawn, by moving and
 * turning the given MatrixStack in place, and changes nothing when the rider is not a
 * LivingEntity, rides none of those mounts, or the mount's ownerRiding check fails. apply picks
 * the mount type, samples that mount's animation pose and its interpolated position and facing at
 * partial tick pt, and asks the mount's rig for a seat point. The attach helpers then shift the
 * stack from the rider's interpolated position to that seat, tilt it so +Y lines up with a bone's
 * up direction, and drop it by 0.75. No state is kept between calls.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastCompanionEntity;
import net.mcreator.iceeramen.systems.jutsu.AnimalPose;
import net.mcreator.iceeramen.systems.jutsu.DragonSageEntity;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC2DragonEntity;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC2DragonRig;
import net.mcreator.iceeramen.systems.jutsu.GamabuntaEntity;
import net.mcreator.iceeramen.systems.jutsu.GamakichiEntity;
import net.mcreator.iceeramen.systems.jutsu.GamakichiRig;
import net.mcreator.iceeramen.systems.jutsu.MandaEntity;
import net.mcreator.iceeramen.systems.jutsu.WoodGolemEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Quaternion;
import net.minecraft.util.math.vector.Vector3d;

/** Shared world-matrix transform for a player seated on one of the summon mounts. */
public final class GamakichiRiderPose {
	private GamakichiRiderPose() {
	}

	/**
	 * The vehicle types are tested in this order: TailedBeastCompanionEntity,
	 * ExplosionC2DragonEntity, DragonSageEntity, MandaEntity, WoodGolemEntity, GamabuntaEntity,
	 * GamakichiEntity. Only the first match is handled. Every test also requires a LivingEntity
	 * rider, so a non-living rider returns at once.
	 */
	public static void apply(Entity rider, float pt, MatrixStack matrix) {
		if (!(rider instanceof LivingEntity) || !(rider.func_184187_bx() instanceof TailedBeastCompanionEntity)) {
			if (!(rider instanceof LivingEntity) || !(rider.func_184187_bx() instanceof ExplosionC2DragonEntity)) {
				if (!(rider instanceof LivingEntity) || !(rider.func_184187_bx() instanceof DragonSageEntity)) {
					if (!(rider instanceof LivingEntity) || !(rider.func_184187_bx() instanceof MandaEntity)) {
						if (!(rider instanceof LivingEntity) || !(rider.func_184187_bx() instanceof WoodGolemEntity)) {
							if (!(rider instanceof LivingEntity) || !(rider.func_184187_bx() instanceof GamabuntaEntity)) {
								if (!(rider instanceof LivingEntity) || !(rider.func_184187_bx() instanceof GamakichiEntity))
									return;
								GamakichiEntity mount = (GamakichiEntity) rider.func_184187_bx();
								if (!mount.ownerRiding(rider))
									return;
								// Gamakichi goes through attach, which finds its player_anchor
								// seat with GamakichiRig. Gamabunta and the wood golem call
								// attachAtSeat directly with a seat from their own rigs.
								attach(matrix, mount.pose(pt), interpolated(mount, pt), mount.renderYaw(pt),
										interpolated(rider, pt));
								return;
							}
							GamabuntaEntity mount = (GamabuntaEntity) rider.func_184187_bx();
							if (!mount.ownerRiding(rider))
								return;
							net.mcreator.iceeramen.systems.jutsu.AnimalPose.Sample sample = mount.pose(pt);
							attachAtSeat(matrix, sample,
									net.mcreator.iceeramen.systems.jutsu.GamabuntaRig.anchor(sample, "player_anchor",
											interpolated(mount, pt), mount.renderYaw(pt)),
									mount.renderYaw(pt), interpolated(rider, pt));
							return;
						}
						WoodGolemEntity mount = (WoodGolemEntity) rider.func_184187_bx();
						if (!mount.ownerRiding(rider))
							return;
						net.mcreator.iceeramen.systems.jutsu.AnimalPose.Sample sample = mount.pose(pt);
						attachAtSeat(matrix, sample,
								net.mcreator.iceeramen.systems.jutsu.WoodGolemRig.anchor(sample, "player_anchor",
										interpolated(mount, pt), mount.renderYaw(pt)),
								mount.renderYaw(pt), interpolated(rider, pt));
						return;
					}
					MandaEntity mount = (MandaEntity) rider.func_184187_bx();
					if (!mount.ownerRiding(rider))
						return;
					// Manda takes its seat from MandaRig.seat but tilts the rider by the head bone
					// rather than player_anchor.
					attachAtBone(matrix, mount.pose(pt), "head",
							net.mcreator.iceeramen.systems.jutsu.MandaRig.seat(mount.pose(pt),
									interpolated(mount, pt), mount.renderYaw(pt)),
							mount.renderYaw(pt), interpolated(rider, pt));
					return;
				}
				DragonSageEntity mount = (DragonSageEntity) rider.func_184187_bx();
				if (!mount.ownerRiding(rider))
					return;
				// The sage dragon passes a full flight frame from mount.frame(pt) instead of a
				// yaw, so both the seat and the up direction are turned by that frame.
				attachDragon(matrix, mount.pose(pt), interpolated(mount, pt), mount.frame(pt), interpolated(rider, pt));
				return;
			}
			ExplosionC2DragonEntity mount = (ExplosionC2DragonEntity) rider.func_184187_bx();
			if (!mount.ownerRiding(rider))
				return;
			AnimalPose.Sample pose = mount.pose(pt);
			// This dragon banks and pitches, so the seat and the body's up vector are computed
			// with yaw, pitch and roll together before attachSeated tilts the rider.
			float yaw = mount.renderYaw(pt), pitch = mount.renderPitch(pt), roll = mount.renderBank(pt);
			Vector3d seat = ExplosionC2DragonRig.seat(pose, mount.interpolatedOrigin(pt), yaw, pitch, roll);
			Vector3d up = ExplosionC2DragonRig.up(pose, "body", yaw, pitch, roll);
			attachSeated(matrix, seat, up, interpolated(rider, pt), 0.75D);
			return;
		}
		TailedBeastCompanionEntity mount = (TailedBeastCompanionEntity) rider.func_184187_bx();
		if (!mount.ownerRiding(rider))
			return;
		// The tailed beast gets only a translation to its seat minus the 0.75 drop used by the
		// other branches, with no tilt.
		Vector3d seat = mount.seat(pt).func_178788_d(interpolated(rider, pt));
		matrix.func_227861_a_(seat.field_72450_a, seat.field_72448_b - 0.75D, seat.field_72449_c);
	}

	/**
	 * Builds the position for this frame by applying MathHelper.func_219803_d with pt on each
	 * axis, pairing field_70142_S, field_70137_T and field_70136_U with the matching position
	 * getters.
	 */
	public static Vector3d interpolated(Entity entity, float pt) {
		return new Vector3d(MathHelper.func_219803_d(pt, entity.field_70142_S, entity.func_226277_ct_()),
				MathHelper.func_219803_d(pt, entity.field_70137_T, entity.func_226278_cu_()),
				MathHelper.func_219803_d(pt, entity.field_70136_U, entity.func_226281_cx_()));
	}

	public static void attachDragon(MatrixStack matrix, net.mcreator.iceeramen.systems.jutsu.AnimalPose.Sample pose,
			Vector3d mountOrigin, net.mcreator.iceeramen.systems.jutsu.PerfectSusanooFlightOrientation frame,
			Vector3d riderOrigin) {
		Vector3d seat = net.mcreator.iceeramen.systems.jutsu.DragonSageRig.anchor(pose, "mount", mountOrigin, frame);
		Vector3d origin = seat.func_178788_d(riderOrigin);
		matrix.func_227861_a_(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
		double[] d = pose.direction("mount", 0, 1, 0);
		Vector3d up = net.mcreator.iceeramen.systems.jutsu.DragonSageRig.rotate(frame,
				new Vector3d(d[0], d[1], d[2])).func_72432_b();
		// The quaternion (up.z·s, 0, −up.x·s, (1+up.y)·s), with s = 1/√(2(1+up.y)), is the unit
		// rotation that turns +Y onto up. For example, up = (0,1,0) gives s = 0.5 and the identity
		// (0,0,0,1). up = (1,0,0) gives s ≈ 0.707 and (0,0,−0.707,0.707).
		double scale = 1.0D / Math.sqrt(2.0D * (1.0D + up.field_72448_b));
		// When up points almost straight down, 1+up.y nears zero and s would blow up. In that case
		// a half turn about X, (1,0,0,0), is used instead.
		Quaternion q = up.field_72448_b < -0.999999D ? new Quaternion(1, 0, 0, 0)
				: new Quaternion((float) (up.field_72449_c * scale), 0,
						(float) (-up.field_72450_a * scale), (float) ((1.0D + up.field_72448_b) * scale));
		matrix.func_227863_a_(q);
		matrix.func_227861_a_(0, -0.75D, 0);
	}

	/**
	 * Does the same translate-then-tilt as attachAtBone, except that the caller gives the up
	 * vector already in world space and chooses the final drop in eyeHeight.
	 */
	public static void attachSeated(MatrixStack matrix, Vector3d seat, Vector3d up, Vector3d riderOrigin,
			double eyeHeight) {
		Vector3d origin = seat.func_178788_d(riderOrigin);
		matrix.func_227861_a_(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
		Vector3d world = up.func_72432_b();
		double scale = 1.0D / Math.sqrt(2.0D * (1.0D + world.field_72448_b));
		Quaternion q = world.field_72448_b < -0.999999D ? new Quaternion(1, 0, 0, 0)
				: new Quaternion((float) (world.field_72449_c * scale), 0, (float) (-world.field_72450_a * scale),
						(float) ((1.0D + world.field_72448_b) * scale));
		matrix.func_227863_a_(q);
		matrix.func_227861_a_(0, -eyeHeight, 0);
	}

	public static void attach(MatrixStack matrix, AnimalPose.Sample pose, Vector3d mountOrigin, float mountYaw,
			Vector3d riderOrigin) {
		Vector3d seat = GamakichiRig.anchor(pose, "player_anchor", mountOrigin, mountYaw);
		attachAtSeat(matrix, pose, seat, mountYaw, riderOrigin);
	}

	public static void attachAtSeat(MatrixStack matrix, AnimalPose.Sample pose, Vector3d seat, float mountYaw,
			Vector3d riderOrigin) {
		attachAtBone(matrix, pose, "player_anchor", seat, mountYaw, riderOrigin);
	}

	public static void attachAtBone(MatrixStack matrix, AnimalPose.Sample pose, String boneName, Vector3d seat,
			float mountYaw, Vector3d riderOrigin) {
		Vector3d origin = seat.func_178788_d(riderOrigin);
		matrix.func_227861_a_(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
		double[] d = pose.direction(boneName, 0, 1, 0);
		double yawRadians = Math.toRadians(mountYaw);
		// Turns the bone's local +Y about the world Y axis by the mount yaw. For example, at yaw
		// 90° the direction d = (1,0,0) becomes (0,0,1).
		Vector3d up = new Vector3d(d[0] * Math.cos(yawRadians) - d[2] * Math.sin(yawRadians), d[1],
				d[0] * Math.sin(yawRadians) + d[2] * Math.cos(yawRadians)).func_72432_b();
		double scale = 1.0D / Math.sqrt(2.0D * (1.0D + up.field_72448_b));
		Quaternion q = up.field_72448_b < -0.999999D ? new Quaternion(1, 0, 0, 0)
				: new Quaternion((float) (up.field_72449_c * scale), 0,
						(float) (-up.field_72450_a * scale), (float) ((1.0D + up.field_72448_b) * scale));
		matrix.func_227863_a_(q);
		matrix.func_227861_a_(0, -0.75D, 0);
	}
}
