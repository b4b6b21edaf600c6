/*
 * Sends camera-shake packets to server players, scaling strength down with distance from the shake
 * center. Late receivers can join mid-shake: they get the remaining ticks and a strength scaled by
 * a smoothstep envelope at the elapsed point. A cancel is a packet with 1 tick and the smallest
 * positive float as strength, and `isCancellationSignal` matches it by exact bits.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;

import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class JutsuCameraShake {
	public static final int MAX_DURATION_TICKS = 40;
	public static final float MAX_STRENGTH = 2.0F;
	/**
	 * Floor of the envelope: at the end of the active span, strength is still 22% of full.
	 */
	static final float MINIMUM_ACTIVE_ENVELOPE = 0.22F;
	static final int CANCEL_DURATION_TICKS = 1;
	static final float CANCEL_STRENGTH = Float.MIN_VALUE;

	/**
	 * Fraction of full strength left just inside the radius edge.
	 */
	private static final float EDGE_STRENGTH_FACTOR = 0.25F;

	private JutsuCameraShake() {
	}

	public static void send(World world, Vector3d center, double radius, float baseStrength, int durationTicks, int seed) {
		if (!(world instanceof ServerWorld) || !hasValidParameters(center, radius, baseStrength, durationTicks))
			return;
		ServerWorld serverWorld = (ServerWorld) world;
		double maxDistanceSq = radius * radius;
		// Picks players whose feet are within the radius. `sendTo` then re-checks from mid-body
		// height and may still drop them.
		List<ServerPlayerEntity> receivers = serverWorld
				.func_217490_a(player -> player.func_213303_ch().func_72436_e(center) <= maxDistanceSq);
		for (ServerPlayerEntity player : receivers)
			sendTo(serverWorld, player, center, radius, baseStrength, durationTicks, seed);
	}

	public static void sendTo(World sourceWorld, ServerPlayerEntity player, Vector3d center, double radius,
			float baseStrength, int durationTicks, int seed) {
		// The player must be in the same world as the source. Parameters and dungeon isolation are
		// checked per player.
		if (!(sourceWorld instanceof ServerWorld) || player == null || player.field_70170_p != sourceWorld
				|| !hasValidParameters(center, radius, baseStrength, durationTicks)
				|| !DungeonIsolation.canReceive(player, center))
			return;
		float scaledStrength = proximityScaledStrength(player, center, radius, baseStrength);
		if (scaledStrength <= 0.0F)
			return;
		LavaJutsuImpactNetwork.sendShakePacket(player, durationTicks, scaledStrength, seed);
	}

	public static void sendRemainingTo(World sourceWorld, ServerPlayerEntity player, Vector3d center, double radius,
			float baseStrength, int totalDurationTicks, int elapsedTicks, int seed) {
		// For example, total 20 with elapsed 5 gives 15 remaining ticks. The strength scale is the
		// envelope at progress 5/19, which is about 0.87.
		int remainingDuration = remainingDurationTicks(totalDurationTicks, elapsedTicks);
		if (remainingDuration <= 0)
			return;
		float remainingStrength = baseStrength * lateTrackerStrengthScale(totalDurationTicks, elapsedTicks);
		sendTo(sourceWorld, player, center, radius, remainingStrength, remainingDuration, seed);
	}

	public static void cancel(World world, int seed) {
		if (!(world instanceof ServerWorld))
			return;
		ServerWorld serverWorld = (ServerWorld) world;
		// Every player in the world receives the cancel, regardless of distance.
		List<ServerPlayerEntity> players = serverWorld.func_217490_a(player -> true);
		for (ServerPlayerEntity player : players) {
			LavaJutsuImpactNetwork.sendShakePacket(player, 1, CANCEL_STRENGTH, seed);
		}
	}

	static boolean isCancellationSignal(int durationTicks, float strength) {
		return durationTicks == CANCEL_DURATION_TICKS && Float.floatToIntBits(strength) == Float.floatToIntBits(CANCEL_STRENGTH);
	}

	public static int remainingDurationTicks(int totalDurationTicks, int elapsedTicks) {
		if (totalDurationTicks < 1 || totalDurationTicks > MAX_DURATION_TICKS)
			return 0;
		// A negative elapsed count is treated as 0. Elapsed beyond the total yields 0, so nothing
		// is sent.
		return Math.max(0, totalDurationTicks - Math.max(0, elapsedTicks));
	}

	/**
	 * Envelope value at the elapsed point of the shake, used to scale a late receiver's strength.
	 */
	static float lateTrackerStrengthScale(int totalDurationTicks, int elapsedTicks) {
		if (totalDurationTicks < 1 || totalDurationTicks > MAX_DURATION_TICKS)
			return 0.0F;
		// Progress is reached at age total-1. The floor of 1 keeps a 1-tick shake from dividing by
		// zero.
		float maximumActiveAge = Math.max(1, totalDurationTicks - 1);
		float activeProgress = MathHelper.func_76131_a(Math.max(0, elapsedTicks) / maximumActiveAge, 0.0F, 1.0F);
		return sustainedEnvelope(activeProgress);
	}

	static float sustainedEnvelope(float activeProgress) {
		float clamped = MathHelper.func_76131_a(activeProgress, 0.0F, 1.0F);
		// Smoothstep of progress gives envelope 1.0 at 0, about 0.61 at 0.5, and 0.22 at 1.
		float smoothstep = clamped * clamped * (3.0F - 2.0F * clamped);
		return MINIMUM_ACTIVE_ENVELOPE + (1.0F - MINIMUM_ACTIVE_ENVELOPE) * (1.0F - smoothstep);
	}

	private static boolean hasValidParameters(Vector3d center, double radius, float baseStrength, int durationTicks) {
		return center != null && Double.isFinite(center.field_72450_a) && Double.isFinite(center.field_72448_b)
				&& Double.isFinite(center.field_72449_c) && Double.isFinite(radius) && radius > 0.0
				&& Float.isFinite(baseStrength) && baseStrength > 0.0F && baseStrength <= MAX_STRENGTH
				&& durationTicks >= 1 && durationTicks <= MAX_DURATION_TICKS;
	}

	private static float proximityScaledStrength(ServerPlayerEntity player, Vector3d center, double radius, float baseStrength) {
		// Distance is measured from half the player's eye height above the feet.
		double distance = player.func_213303_ch().func_72441_c(0.0, player.func_70047_e() * 0.5, 0.0)
				.func_72438_d(center);
		float proximity = 1.0F - MathHelper.func_76131_a((float) (distance / radius), 0.0F, 1.0F);
		if (proximity <= 0.0F)
			return 0.0F;
		// For example, radius 10 and distance 4 give proximity 0.6, and factor 0.25 + 0.75·0.6 =
		// 0.7. At or beyond the radius, proximity is 0 and nothing is sent.
		return baseStrength * (EDGE_STRENGTH_FACTOR + ((1.0F - EDGE_STRENGTH_FACTOR) * proximity));
	}
}
