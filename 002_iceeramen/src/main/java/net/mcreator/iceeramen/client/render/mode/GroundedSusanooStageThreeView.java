/*
 * Decides whether the ordinary player model, held items and melee swing are hidden while the
 * grounded stage-three Susanoo is shown. A player counts as active when their Susanoo visual
 * snapshot is stage 3 with a supported rig type. Suppression also needs the per-player geo flag,
 * set through markGeoPresentation, and is skipped during shell pose sampling, HUD previews and
 * full-model renders. Callers that sample the shell pose must pair beginShellPoseSample with
 * endShellPoseSample on the same thread.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.iceeramen.systems.progression.SusanooStageThreeRigProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.player.PlayerEntity;

/** Shared client presentation state for the grounded third Susanoo stage. */
public final class GroundedSusanooStageThreeView {
	/**
	 * This is a per-thread nesting depth, so nested sampling calls on one thread do not clear the
	 * flag early, and other threads are unaffected.
	 */
	private static final ThreadLocal<Integer> SHELL_POSE_SAMPLE_DEPTH = new ThreadLocal<Integer>();
	/**
	 * Holds only Boolean.TRUE values keyed by player UUID. An absent key means no geo
	 * presentation.
	 */
	private static final Map<UUID, Boolean> GEO_PRESENTATIONS = new ConcurrentHashMap<UUID, Boolean>();

	private GroundedSusanooStageThreeView() {
	}

	public static boolean isActive(PlayerEntity player) {
		if (!(player instanceof AbstractClientPlayerEntity))
			return false;
		PlayerSusanooVisualState.Snapshot state = PlayerSusanooVisualState
				.get((AbstractClientPlayerEntity) player);
		boolean active = state != null && state.getStage() == 3
				&& SusanooStageThreeRigProfile.isSupported(state.getType());
		// Checking activity also clears the geo flag for an inactive player, so a later return to
		// stage 3 needs markGeoPresentation again.
		if (!active)
			GEO_PRESENTATIONS.remove(player.func_110124_au());
		return active;
	}

	public static boolean shouldSuppressPlayerPresentation(PlayerEntity player) {
		if (!isActive(player) || !hasGeoPresentation(player) || isSamplingShellPose()
				|| IceeHudPreviewRenderContext.isActive()
				|| IceePlayerFullModelRenderContext.isActive())
			return false;
		Minecraft client = Minecraft.func_71410_x();
		// Once every gate has passed, the model is hidden for everyone except the local player in
		// first person. It is also hidden when the client, its player field or its options are
		// null.
		return client == null || client.field_71439_g != player || client.field_71474_y == null
				|| client.field_71474_y.func_243230_g() != PointOfView.FIRST_PERSON;
	}

	public static boolean shouldSuppressPlayerHeldItems(PlayerEntity player) {
		return shouldSuppressPlayerPresentation(player);
	}

	public static boolean shouldSuppressPlayerMeleeAnimation(PlayerEntity player) {
		return shouldSuppressPlayerPresentation(player);
	}

	public static void markGeoPresentation(PlayerEntity player, boolean available) {
		if (player == null)
			return;
		if (available)
			GEO_PRESENTATIONS.put(player.func_110124_au(), Boolean.TRUE);
		else
			GEO_PRESENTATIONS.remove(player.func_110124_au());
	}

	static void forgetGeoPresentation(UUID player) {
		if (player != null)
			GEO_PRESENTATIONS.remove(player);
	}

	static void clearGeoPresentations() {
		GEO_PRESENTATIONS.clear();
	}

	private static boolean hasGeoPresentation(PlayerEntity player) {
		return player != null && Boolean.TRUE.equals(GEO_PRESENTATIONS.get(player.func_110124_au()));
	}

	public static void beginShellPoseSample() {
		Integer depth = SHELL_POSE_SAMPLE_DEPTH.get();
		// Counts nested begins. For example, begin, begin gives depth 2, one end gives 1, and a
		// second end removes the entry.
		SHELL_POSE_SAMPLE_DEPTH.set(depth == null ? 1 : depth + 1);
	}

	public static void endShellPoseSample() {
		Integer depth = SHELL_POSE_SAMPLE_DEPTH.get();
		if (depth == null || depth <= 1)
			SHELL_POSE_SAMPLE_DEPTH.remove();
		else
			SHELL_POSE_SAMPLE_DEPTH.set(depth - 1);
	}

	public static boolean isSamplingShellPose() {
		Integer depth = SHELL_POSE_SAMPLE_DEPTH.get();
		return depth != null && depth > 0;
	}
}
