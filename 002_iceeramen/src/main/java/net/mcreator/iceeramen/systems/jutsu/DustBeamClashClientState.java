/*
 * Holds the client's copy of a dust beam clash synced from the server and uses it to drive the key
 * prompt, player input, clash visuals, camera shake and an optional cinematic camera. acceptSync
 * overwrites the shared static fields on each server sync. onClientTick then ages that state,
 * eases the cinematic camera and drops the clash after 60 ticks with no sync. Key presses for the
 * shown prompt are sent back to the server as packets, and the overlay, world-render and
 * camera-setup handlers read the same fields every frame. The cinematic camera keeps previous and
 * current values per tick so render-time code can interpolate between them with partial ticks.
 */
package net.mcreator.iceeramen.systems.jutsu;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.client.render.mode.IceePlayerFullModelRenderContext;
import net.mcreator.iceeramen.entity.renderer.KekkeiJutsuEntityRenderer;
import net.mcreator.iceeramen.gui.shinobi.IceeFont;
import net.mcreator.iceeramen.gui.shinobi.ShinobiUi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.entity.PlayerRenderer;
import net.minecraft.entity.Pose;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * All state is static, so only one clash is tracked at a time, and the handlers are registered on
 * the client side only.
 */
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class DustBeamClashClientState {
	/**
	 * Used both to measure the prompt letter's width for centering and to draw it.
	 */
	private static final float PROMPT_TEXT_SCALE = 3.4F;
	/**
	 * Bounds for the cinematic camera's distance from the focus. computeCinematicTarget takes 0.74
	 * of the origin span and clamps it into this range, so a 10-block span gives 7.4, which is
	 * raised to 18.
	 */
	private static final double CINEMATIC_MIN_DISTANCE = 18.0D;
	private static final double CINEMATIC_MAX_DISTANCE = 34.0D;
	/**
	 * Gap left between the camera and a block struck by the wall ray trace.
	 */
	private static final double CINEMATIC_WALL_PADDING = 0.72D;
	/**
	 * Fraction of the remaining gap closed per tick, so the camera approaches its target
	 * geometrically instead of snapping; the rotation ease works the same way at 0.22.
	 */
	private static final float CINEMATIC_CAMERA_EASE = 0.18F;
	private static final float CINEMATIC_ROTATION_EASE = 0.22F;
	/**
	 * NONE means no shot is locked, which makes tickCinematicCamera compute a new target.
	 */
	private static final int CINEMATIC_PHASE_NONE = 0;
	private static final int CINEMATIC_PHASE_CLASH = 1;
	/**
	 * False when no clash is synced; nearly every handler returns early in that case.
	 */
	private static boolean active;
	/**
	 * Server session id. A deactivation sync clears state only when its id matches or it is
	 * forced, and a changed id counts as a new session.
	 */
	private static int sessionId;
	/**
	 * Letter to press, or '\0' for none; a nonzero prompt also marks this client as a cinematic
	 * participant.
	 */
	private static char prompt;
	private static int ownScoreUnits;
	private static int opponentScoreUnits;
	/**
	 * Counted down locally each tick, never below zero, until the next sync overwrites it.
	 */
	private static int remainingTicks;
	/**
	 * Point where the beams meet; VFX, shake distance and clash sound are keyed to it. Reset to
	 * the zero vector rather than null.
	 */
	private static Vector3d collisionPoint = Vector3d.field_186680_a;
	/**
	 * The vector from A to B gives the clash axis for the VFX and the cinematic camera.
	 */
	private static Vector3d originA = Vector3d.field_186680_a;
	private static Vector3d originB = Vector3d.field_186680_a;
	/**
	 * Stored as the network id of the profile that fromNetworkId returns on sync; reset to the
	 * dust cylinder on clear.
	 */
	private static int beamProfileA = KekkeiJutsuEntities.DustBeamEntity.BeamProfile.DUST_CYLINDER.getNetworkId();
	private static int beamProfileB = KekkeiJutsuEntities.DustBeamEntity.BeamProfile.DUST_CYLINDER.getNetworkId();
	/**
	 * While set, input and the prompt are suppressed and the VFX age switches to resolvingAge.
	 */
	private static boolean resolving;
	/**
	 * Reset by every sync; once it passes 60 the clash is dropped.
	 */
	private static int ticksSinceSync;
	/**
	 * Ticks since the session started; drives VFX timing, the shake phase and the 10-tick shake
	 * fade-in.
	 */
	private static int visualAge;
	/**
	 * Ticks since resolving began; drives the 28-tick shake fade-out.
	 */
	private static int resolvingAge;
	private static boolean cinematicParticipant;
	/**
	 * A null current position means no camera has been placed yet, so the first placement snaps to
	 * the target instead of easing.
	 */
	private static Vector3d currentCameraPos;
	private static Vector3d previousCameraPos;
	private static float currentYaw;
	private static float previousYaw;
	private static float currentPitch;
	private static float previousPitch;
	/**
	 * Blend weight from the normal view to the cinematic one. It rises 0.18 per tick and falls
	 * 0.16, and the camera only counts as active above 0.01.
	 */
	private static float cinematicFade;
	private static float previousCinematicFade;
	/**
	 * Extra shake that builds when the collision point moves between syncs and decays by 0.84 per
	 * tick.
	 */
	private static double midpointMotionShake;
	/**
	 * Last chosen camera side, +1 or -1. It is reused when the player stands too close to the axis
	 * to pick a side.
	 */
	private static int preferredSideSign = 1;
	private static int cinematicShotPhase;
	/**
	 * Computed once per shot and reused every tick, so the camera does not chase a moving player.
	 */
	private static CameraTarget lockedCameraTarget;

	private DustBeamClashClientState() {
	}

	/**
	 * An inactive sync ends the clash only when it names the current session or is forced, so a
	 * late end packet for an older session leaves a newer clash alone. An active sync overwrites
	 * every field. Within the same session, a moved collision point adds 0.55 of the moved
	 * distance to the shake, capped at 2.35; for example, a 2-block jump adds 1.1.
	 */
	public static void acceptSync(boolean active, int sessionId, char prompt, int ownScoreUnits, int opponentScoreUnits,
			int remainingTicks, Vector3d collisionPoint, Vector3d originA, Vector3d originB, int beamProfileA,
			int beamProfileB, boolean resolving, boolean force) {
		if (!active) {
			if (DustBeamClashClientState.sessionId == sessionId || force) {
				clear();
			}
			return;
		}
		boolean newSession = !DustBeamClashClientState.active || DustBeamClashClientState.sessionId != sessionId;
		if (newSession) {
			visualAge = 0;
			resetCinematicCamera();
		}
		Vector3d nextCollisionPoint = collisionPoint == null ? Vector3d.field_186680_a : collisionPoint;
		// Only an update within the same session has a previous point worth comparing against.
		if (DustBeamClashClientState.active && DustBeamClashClientState.sessionId == sessionId && DustBeamClashClientState.collisionPoint != null) {
			double midpointDelta = nextCollisionPoint.func_72438_d(DustBeamClashClientState.collisionPoint);
			midpointMotionShake = MathHelper.func_151237_a(midpointMotionShake + midpointDelta * 0.55D, 0.0D, 2.35D);
		}
		// Read before the field is overwritten, so resolvingAge restarts only on the false-to-true
		// edge.
		boolean startedResolving = resolving && !DustBeamClashClientState.resolving;
		DustBeamClashClientState.active = true;
		DustBeamClashClientState.sessionId = sessionId;
		DustBeamClashClientState.prompt = prompt;
		DustBeamClashClientState.ownScoreUnits = ownScoreUnits;
		DustBeamClashClientState.opponentScoreUnits = opponentScoreUnits;
		DustBeamClashClientState.remainingTicks = remainingTicks;
		DustBeamClashClientState.collisionPoint = nextCollisionPoint;
		DustBeamClashClientState.originA = originA == null ? Vector3d.field_186680_a : originA;
		DustBeamClashClientState.originB = originB == null ? Vector3d.field_186680_a : originB;
		DustBeamClashClientState.beamProfileA = KekkeiJutsuEntities.DustBeamEntity.BeamProfile
				.fromNetworkId(beamProfileA, "Dust Beam Clash client sync profile A").getNetworkId();
		DustBeamClashClientState.beamProfileB = KekkeiJutsuEntities.DustBeamEntity.BeamProfile
				.fromNetworkId(beamProfileB, "Dust Beam Clash client sync profile B").getNetworkId();
		DustBeamClashClientState.resolving = resolving;
		cinematicParticipant = prompt != '\0';
		if (startedResolving) {
			resolvingAge = 0;
		}
		// Any sync, even a repeated one, holds off the 60-tick timeout.
		ticksSinceSync = 0;
	}

	/**
	 * Runs at the END phase of each client tick. When the world or player is gone, it clears
	 * state. Otherwise it advances the ages, counts down, decays the shake, steps the cinematic
	 * camera and updates the clash sound, which is told to play only while the clash is not
	 * resolving.
	 */
	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !active) {
			return;
		}
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null) {
			clear();
			return;
		}
		ticksSinceSync++;
		visualAge++;
		if (resolving) {
			resolvingAge++;
		}
		if (remainingTicks > 0 && ticksSinceSync % 1 == 0) {
			remainingTicks--;
		}
		// At a factor of 0.84, the maximum 2.35 falls below 0.1 after about 19 ticks.
		midpointMotionShake *= 0.84D;
		// Must run every tick so the previous and current camera values stay exactly one tick
		// apart for interpolation.
		tickCinematicCamera(minecraft);
		DustBeamSoundClientHandler.tickClash(sessionId, collisionPoint, active && !resolving);
		// Drop the clash if the server stops syncing it
		if (ticksSinceSync > 60) {
			clear();
		}
	}

	@SubscribeEvent
	public static void onKeyInput(InputEvent.KeyInputEvent event) {
		// Only fresh presses count, so held keys and releases send nothing. Input is also ignored
		// while resolving, when no prompt is shown, or while a screen is open.
		if (!active || resolving || prompt == '\0' || event.getAction() != GLFW.GLFW_PRESS
				|| Minecraft.func_71410_x().field_71462_r != null) {
			return;
		}
		// Other keys map to '\0' and are ignored. The letter is sent whether or not it equals the
		// prompt.
		char input = keyToInput(event.getKey());
		if (input == '\0') {
			return;
		}
		IceeramenMod.PACKET_HANDLER.sendToServer(new DustBeamClashNetwork.DustBeamClashInputC2SPacket(input));
	}

	/**
	 * Runs after the full overlay pass and draws the prompt letter on a 32x24 keycap sprite,
	 * centered horizontally at 20% of the screen height.
	 */
	@SubscribeEvent
	public static void onRenderOverlay(RenderGameOverlayEvent.Post event) {
		if (!active || event.getType() != RenderGameOverlayEvent.ElementType.ALL) {
			return;
		}
		Minecraft minecraft = Minecraft.func_71410_x();
		if (!resolving && prompt != '\0') {
			MatrixStack stack = event.getMatrixStack();
			int screenWidth = minecraft.func_228018_at_().func_198107_o();
			int screenHeight = minecraft.func_228018_at_().func_198087_p();
			String text = Character.toString(prompt);
			// x offsets by half the scaled text width. y places the glyphs' visual center at the
			// same 20% height as the sprite.
			int x = screenWidth / 2 - IceeFont.width(text, PROMPT_TEXT_SCALE) / 2;
			int y = IceeFont.drawYForVisualCenter(screenHeight * 0.2F, PROMPT_TEXT_SCALE);
			ShinobiUi.drawSprite(stack, "jutsu_feedback/dust_clash_keycap.png", screenWidth / 2 - 16, Math.round(screenHeight * 0.2F) - 12, 32, 24, 32, 24);
			IceeFont.drawStringWithOutline(stack, text, x, y, PROMPT_TEXT_SCALE, 0xFFFFFF, 0xFF394044);
		}
	}

	/**
	 * Draws the clash effects at the collision point, then draws the local player's body when the
	 * cinematic camera is active.
	 */
	@SubscribeEvent
	public static void onRenderWorld(RenderWorldLastEvent event) {
		if (!active || collisionPoint == null) {
			return;
		}
		Minecraft minecraft = Minecraft.func_71410_x();
		Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
		MatrixStack stack = event.getMatrixStack();
		stack.func_227860_a_();
		// Drawing here is relative to the camera, so the stack is moved by the collision point
		// minus the camera position.
		stack.func_227861_a_(collisionPoint.field_72450_a - camera.field_72450_a, collisionPoint.field_72448_b - camera.field_72448_b, collisionPoint.field_72449_c - camera.field_72449_c);
		IRenderTypeBuffer.Impl buffer = minecraft.func_228019_au_().func_228487_b_();
		// While resolving, resolvingAge is passed so the ending effect starts from zero. The call
		// also receives the camera's offset from the point and the A-to-B beam axis.
		KekkeiJutsuEntityRenderer.CustomRender.renderDustClashVfx(resolving ? resolvingAge : visualAge, event.getPartialTicks(), resolving, camera.func_178788_d(collisionPoint),
				originB.func_178788_d(originA), beamProfileA, beamProfileB, stack, buffer);
		// Ends the batch now so the effects are drawn before the player render reuses the same
		// buffer.
		buffer.func_228461_a_();
		stack.func_227865_b_();
		renderCinematicLocalPlayer(minecraft, stack, buffer, camera, event.getPartialTicks());
	}

	/**
	 * Applies the cinematic yaw and pitch, then adds a procedural shake. Outside cinematic view
	 * the base strength is 0.62 while clashing or 1.05 while resolving. It is scaled by one minus
	 * the distance over 38 or 44 blocks, and by a fade that rises over the first 10 ticks or falls
	 * over 28 resolving ticks. Example: 19 blocks away, 20 ticks in, clashing gives 0.62 × 0.5 × 1
	 * = 0.31 before the midpoint term.
	 */
	@SubscribeEvent
	public static void onCameraSetup(EntityViewRenderEvent.CameraSetup event) {
		if (!active || collisionPoint == null) {
			return;
		}
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft.field_71439_g == null) {
			return;
		}
		boolean cinematic = isCinematicCameraActive();
		float partialTicks = (float) event.getRenderPartialTicks();
		if (cinematic) {
			event.setYaw(interpolateAngle(previousYaw, currentYaw, partialTicks));
			event.setPitch(MathHelper.func_219799_g(partialTicks, previousPitch, currentPitch));
			// Roll is zeroed so the shake below starts from a level view.
			event.setRoll(0.0F);
		}
		double distance = minecraft.field_71439_g.func_213303_ch().func_72438_d(collisionPoint);
		double maxDistance = resolving ? 44.0D : 38.0D;
		// Out of range with no cinematic view, so no shake.
		if (!cinematic && distance > maxDistance) {
			return;
		}
		float proximity = cinematic ? 1.0F : 1.0F - MathHelper.func_76131_a((float) (distance / maxDistance), 0.0F, 1.0F);
		float fade = resolving ? Math.max(0.0F, 1.0F - resolvingAge / 28.0F) : MathHelper.func_76131_a(visualAge / 10.0F, 0.0F, 1.0F);
		float strength = (resolving ? 1.05F : 0.62F) * proximity * fade;
		float midpointStrength = (float) MathHelper.func_151237_a(midpointMotionShake, 0.0D, 2.35D);
		// Midpoint motion adds up to 2.35 × 0.58 in cinematic view, or × 0.32 otherwise.
		strength += midpointStrength * (cinematic ? 0.58F : 0.32F) * fade;
		if (strength <= 0.01F) {
			return;
		}
		// Each axis uses a different frequency with a per-session seed offset, giving an irregular
		// but repeatable wobble. Pitch and roll are scaled to 0.55 and 0.42 of the yaw amplitude.
		double time = (double) visualAge + partialTicks;
		double seed = sessionId * 0.37D;
		float yawShake = (float) (Math.sin(time * 1.93D + seed) * strength);
		float pitchShake = (float) (Math.cos(time * 1.57D + seed * 1.71D) * strength * 0.55D);
		float rollShake = (float) (Math.sin(time * 2.31D + seed * 0.53D) * strength * 0.42D);
		event.setYaw(event.getYaw() + yawShake);
		event.setPitch(event.getPitch() + pitchShake);
		event.setRoll(event.getRoll() + rollShake);
	}

	/**
	 * Cancels the first-person hand render while the cinematic camera is active.
	 */
	@SubscribeEvent
	public static void onRenderHand(RenderHandEvent event) {
		if (isCinematicCameraActive()) {
			event.setCanceled(true);
		}
	}

	/**
	 * Returns null when the cinematic camera is not active. Otherwise it interpolates the two tick
	 * positions by partialTicks and blends from fallback toward that point by the interpolated
	 * fade; fade 0.5 lands halfway. A null fallback, or a fade of at least 0.999, returns the
	 * cinematic point alone.
	 */
	public static Vector3d getCinematicCameraPosition(float partialTicks, Vector3d fallback) {
		if (!isCinematicCameraActive() || currentCameraPos == null) {
			return null;
		}
		Vector3d previous = previousCameraPos == null ? currentCameraPos : previousCameraPos;
		float fade = MathHelper.func_219799_g(partialTicks, previousCinematicFade, cinematicFade);
		Vector3d camera = lerp(previous, currentCameraPos, partialTicks);
		return fallback == null || fade >= 0.999F ? camera : lerp(fallback, camera, fade);
	}

	/**
	 * Stays true while the fade is still falling, as long as the clash remains active and a camera
	 * is placed.
	 */
	public static boolean isCinematicCameraActive() {
		return active && cinematicParticipant && currentCameraPos != null && cinematicFade > 0.01F;
	}

	/**
	 * Maps the W, A, S and D key codes to upper-case letters; any other key gives '\0'.
	 */
	private static char keyToInput(int key) {
		if (key == GLFW.GLFW_KEY_W) {
			return 'W';
		}
		if (key == GLFW.GLFW_KEY_A) {
			return 'A';
		}
		if (key == GLFW.GLFW_KEY_S) {
			return 'S';
		}
		if (key == GLFW.GLFW_KEY_D) {
			return 'D';
		}
		return '\0';
	}

	/**
	 * Stops the sound first because stopClash needs the sessionId that is zeroed just after.
	 */
	private static void clear() {
		DustBeamSoundClientHandler.stopClash(sessionId);
		active = false;
		sessionId = 0;
		prompt = '\0';
		ownScoreUnits = 0;
		opponentScoreUnits = 0;
		remainingTicks = 0;
		collisionPoint = Vector3d.field_186680_a;
		originA = Vector3d.field_186680_a;
		originB = Vector3d.field_186680_a;
		beamProfileA = KekkeiJutsuEntities.DustBeamEntity.BeamProfile.DUST_CYLINDER.getNetworkId();
		beamProfileB = KekkeiJutsuEntities.DustBeamEntity.BeamProfile.DUST_CYLINDER.getNetworkId();
		resolving = false;
		ticksSinceSync = 0;
		visualAge = 0;
		resolvingAge = 0;
		cinematicParticipant = false;
		midpointMotionShake = 0.0D;
		resetCinematicCamera();
	}

	/**
	 * Copies current values into the previous ones first, so each frame interpolates across one
	 * tick. When the camera should not be used, fade drops 0.16 per tick, reaching zero from one
	 * in 7 ticks, and the camera resets at zero. Otherwise the fade rises 0.18 per tick, taking 6
	 * ticks to reach one.
	 */
	private static void tickCinematicCamera(Minecraft minecraft) {
		previousCameraPos = currentCameraPos;
		previousYaw = currentYaw;
		previousPitch = currentPitch;
		previousCinematicFade = cinematicFade;
		if (!shouldUseCinematicCamera(minecraft)) {
			cinematicFade = Math.max(0.0F, cinematicFade - 0.16F);
			if (cinematicFade <= 0.0F) {
				resetCinematicCamera();
			}
			return;
		}
		int desiredPhase = CINEMATIC_PHASE_CLASH;
		// With a single phase, this recomputes only when no target is locked, which is once per
		// shot.
		if (lockedCameraTarget == null || cinematicShotPhase != desiredPhase) {
			lockedCameraTarget = computeCinematicTarget(minecraft);
			cinematicShotPhase = lockedCameraTarget == null ? CINEMATIC_PHASE_NONE : desiredPhase;
		}
		CameraTarget target = lockedCameraTarget;
		// No usable axis, so fade out but keep the placed camera.
		if (target == null) {
			cinematicFade = Math.max(0.0F, cinematicFade - 0.16F);
			return;
		}
		if (currentCameraPos == null) {
			currentCameraPos = target.position;
			previousCameraPos = currentCameraPos;
			currentYaw = target.yaw;
			previousYaw = currentYaw;
			currentPitch = target.pitch;
			previousPitch = currentPitch;
		} else {
			currentCameraPos = lerp(currentCameraPos, target.position, CINEMATIC_CAMERA_EASE);
			// Yaw eases along the wrapped difference so crossing ±180 degrees doesn't spin the
			// long way.
			currentYaw += MathHelper.func_76142_g(target.yaw - currentYaw) * CINEMATIC_ROTATION_EASE;
			currentPitch = MathHelper.func_219799_g(CINEMATIC_ROTATION_EASE, currentPitch, target.pitch);
		}
		cinematicFade = Math.min(1.0F, cinematicFade + 0.18F);
	}

	/**
	 * Also requires the origins to be more than 1 block apart, compared as squared distance.
	 */
	private static boolean shouldUseCinematicCamera(Minecraft minecraft) {
		return active && cinematicParticipant && minecraft != null && minecraft.field_71439_g != null && minecraft.field_71441_e != null && collisionPoint != null
				&& originA.func_72436_e(originB) > 1.0D;
	}

	/**
	 * Places the camera beside the beam axis, looking at the origins' midpoint raised 1.2 blocks.
	 * side is the horizontal axis turned 90 degrees, and the distance is 0.74 of the span clamped
	 * to 18..34. The player's side is kept if its wall-safe distance reaches 48% of the wanted
	 * distance, or comes within 2 blocks of the other side's. Example: wanted 20, preferred 8,
	 * alternate 12 gives 8 < 9.6 and 10 < 12, so the alternate is used.
	 */
	private static CameraTarget computeCinematicTarget(Minecraft minecraft) {
		Vector3d axis = originB.func_178788_d(originA);
		Vector3d flatAxis = new Vector3d(axis.field_72450_a, 0.0D, axis.field_72449_c);
		// Falls back to the full axis when its horizontal part is nearly zero, and gives up when
		// the origins coincide.
		if (flatAxis.func_189985_c() < 0.0001D) {
			flatAxis = new Vector3d(axis.field_72450_a, axis.field_72448_b, axis.field_72449_c);
		}
		if (flatAxis.func_189985_c() < 0.0001D) {
			return null;
		}
		flatAxis = flatAxis.func_72432_b();
		Vector3d focus = originA.func_178787_e(originB).func_186678_a(0.5D).func_72441_c(0.0D, 1.2D, 0.0D);
		Vector3d side = new Vector3d(-flatAxis.field_72449_c, 0.0D, flatAxis.field_72450_a);
		double span = Math.sqrt(originA.func_72436_e(originB));
		double distance = MathHelper.func_151237_a(span * 0.74D, CINEMATIC_MIN_DISTANCE, CINEMATIC_MAX_DISTANCE);
		double height = 1.15D;
		int playerSide = preferredSideForPlayer(minecraft, focus, side);
		CandidateCamera positive = cameraCandidate(minecraft, focus, side, distance, height, 1);
		CandidateCamera negative = cameraCandidate(minecraft, focus, side.func_186678_a(-1.0D), distance, height, -1);
		CandidateCamera preferred = playerSide > 0 ? positive : negative;
		CandidateCamera alternate = playerSide > 0 ? negative : positive;
		CandidateCamera selected = preferred.safeDistance >= distance * 0.48D || preferred.safeDistance + 2.0D >= alternate.safeDistance ? preferred : alternate;
		// Remembered so later choices keep this side when the player is near the axis.
		preferredSideSign = selected.sideSign;
		Vector3d lookAt = focus.func_72441_c(0.0D, 0.2D, 0.0D);
		float[] rotation = lookRotation(selected.position, lookAt);
		return new CameraTarget(selected.position, rotation[0], rotation[1]);
	}

	/**
	 * Picks the side by the sign of the player's offset projected onto side. Within 0.35 blocks of
	 * the axis plane, the last side is reused so the camera doesn't flip.
	 */
	private static int preferredSideForPlayer(Minecraft minecraft, Vector3d focus, Vector3d side) {
		if (minecraft == null || minecraft.field_71439_g == null) {
			return preferredSideSign >= 0 ? 1 : -1;
		}
		Vector3d toPlayer = minecraft.field_71439_g.func_213303_ch().func_178788_d(focus);
		if (!(Math.abs(toPlayer.func_72430_b(side)) > 0.35D)) {
			return preferredSideSign >= 0 ? 1 : -1;
		}
		return toPlayer.func_72430_b(side) >= 0.0D ? 1 : -1;
	}

	/**
	 * The wanted point is focus plus side times distance, raised by height. safeDistance is how
	 * far the wall-adjusted point ends up from focus.
	 */
	private static CandidateCamera cameraCandidate(Minecraft minecraft, Vector3d focus, Vector3d side, double distance, double height, int sideSign) {
		Vector3d desired = focus.func_178787_e(side.func_186678_a(distance)).func_72441_c(0.0D, height, 0.0D);
		Vector3d adjusted = wallAdjustedCamera(minecraft, focus, desired);
		return new CandidateCamera(adjusted, adjusted.func_72438_d(focus), sideSign);
	}

	/**
	 * Ray-traces from focus to the wanted point against block collision shapes, ignoring fluids.
	 * On a hit, the camera stops 0.72 short of it, but no closer than 0.85 to focus and no farther
	 * than wanted. Example: wanted 20, wall at 6 gives 5.28.
	 */
	private static Vector3d wallAdjustedCamera(Minecraft minecraft, Vector3d focus, Vector3d desired) {
		Vector3d offset = desired.func_178788_d(focus);
		double desiredDistance = offset.func_72433_c();
		if (desiredDistance < 0.001D || minecraft.field_71441_e == null || minecraft.field_71439_g == null) {
			return desired;
		}
		BlockRayTraceResult hit = minecraft.field_71441_e.func_217299_a(new RayTraceContext(focus, desired, RayTraceContext.BlockMode.COLLIDER,
				RayTraceContext.FluidMode.NONE, minecraft.field_71439_g));
		if (hit.func_216346_c() != RayTraceResult.Type.BLOCK) {
			return desired;
		}
		double hitDistance = hit.func_216347_e().func_72438_d(focus);
		double safeDistance = MathHelper.func_151237_a(hitDistance - CINEMATIC_WALL_PADDING, 0.85D, desiredDistance);
		return focus.func_178787_e(offset.func_72432_b().func_186678_a(safeDistance));
	}

	/**
	 * Yaw is shifted by -90 so the atan2 angle, measured from +X, becomes Minecraft yaw measured
	 * from +Z; a +Z direction gives 90 - 90 = 0. Pitch is negated because positive pitch looks
	 * down.
	 */
	private static float[] lookRotation(Vector3d from, Vector3d to) {
		Vector3d direction = to.func_178788_d(from);
		double horizontal = Math.sqrt(direction.field_72450_a * direction.field_72450_a + direction.field_72449_c * direction.field_72449_c);
		float yaw = (float) (Math.atan2(direction.field_72449_c, direction.field_72450_a) * 57.2957763671875D) - 90.0F;
		float pitch = (float) -(Math.atan2(direction.field_72448_b, horizontal) * 57.2957763671875D);
		return new float[] { yaw, pitch };
	}

	/**
	 * The amount is clamped to 0..1, so it never extrapolates past either end.
	 */
	private static Vector3d lerp(Vector3d from, Vector3d to, float amount) {
		float t = MathHelper.func_76131_a(amount, 0.0F, 1.0F);
		return new Vector3d(MathHelper.func_219803_d(t, from.field_72450_a, to.field_72450_a), MathHelper.func_219803_d(t, from.field_72448_b, to.field_72448_b),
				MathHelper.func_219803_d(t, from.field_72449_c, to.field_72449_c));
	}

	/**
	 * Interpolates through the wrapped difference, so going from 170 to -170 passes through 180
	 * rather than 0.
	 */
	private static float interpolateAngle(float previous, float current, float partialTicks) {
		return previous + MathHelper.func_76142_g(current - previous) * MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F);
	}

	/**
	 * A null position makes the next active tick snap to the target, and clearing the locked
	 * target forces a new shot.
	 */
	private static void resetCinematicCamera() {
		currentCameraPos = null;
		previousCameraPos = null;
		currentYaw = 0.0F;
		previousYaw = 0.0F;
		currentPitch = 0.0F;
		previousPitch = 0.0F;
		cinematicFade = 0.0F;
		previousCinematicFade = 0.0F;
		preferredSideSign = 1;
		cinematicShotPhase = CINEMATIC_PHASE_NONE;
		lockedCameraTarget = null;
	}

	/**
	 * Draws the local player standing still and facing the collision point. Pose, rotation and
	 * animation fields are saved, overwritten for the draw, then restored in finally blocks. This
	 * keeps an exception from leaving the live entity altered, and the model context push is
	 * always popped.
	 */
	private static void renderCinematicLocalPlayer(Minecraft minecraft, MatrixStack stack, IRenderTypeBuffer.Impl buffer, Vector3d camera, float partialTicks) {
		if (!isCinematicCameraActive() || minecraft == null || !(minecraft.field_71439_g instanceof ClientPlayerEntity) || collisionPoint == null) {
			return;
		}
		ClientPlayerEntity player = minecraft.field_71439_g;
		PlayerRenderer renderer = (PlayerRenderer) (Object) minecraft.func_175598_ae().func_78713_a(player);
		if (renderer == null) {
			return;
		}
		Vector3d renderPosition = interpolatedPosition(player, partialTicks);
		float yaw = yawToFace(renderPosition, collisionPoint);
		PlayerRenderState state = new PlayerRenderState(player);
		stack.func_227860_a_();
		stack.func_227861_a_(renderPosition.field_72450_a - camera.field_72450_a, renderPosition.field_72448_b - camera.field_72448_b, renderPosition.field_72449_c - camera.field_72449_c);
		try {
			state.applyBeamFacing(player, yaw);
			int light = WorldRenderer.func_228421_a_(minecraft.field_71441_e,
					new BlockPos(player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_()));
			IceePlayerFullModelRenderContext.push();
			try {
				renderer.func_225623_a_(player, yaw, partialTicks, stack, buffer, light);
			} finally {
				IceePlayerFullModelRenderContext.pop();
			}
		} finally {
			state.restore(player);
			stack.func_227865_b_();
		}
		// Flushes so the player is drawn right away.
		buffer.func_228461_a_();
	}

	/**
	 * Interpolates between last-tick and current positions so the body moves smoothly between
	 * ticks.
	 */
	private static Vector3d interpolatedPosition(ClientPlayerEntity player, float partialTicks) {
		double x = MathHelper.func_219803_d(partialTicks, player.field_70142_S, player.func_226277_ct_());
		double y = MathHelper.func_219803_d(partialTicks, player.field_70137_T, player.func_226278_cu_());
		double z = MathHelper.func_219803_d(partialTicks, player.field_70136_U, player.func_226281_cx_());
		return new Vector3d(x, y, z);
	}

	/**
	 * Horizontal yaw only, using the same convention as lookRotation.
	 */
	private static float yawToFace(Vector3d from, Vector3d to) {
		double dx = to.field_72450_a - from.field_72450_a;
		double dz = to.field_72449_c - from.field_72449_c;
		return (float) (MathHelper.func_181159_b(dz, dx) * 57.2957763671875D) - 90.0F;
	}

	/**
	 * Snapshot of every player field that applyBeamFacing overwrites. A field added to one of the
	 * constructor, applyBeamFacing or restore must be added to the other two.
	 */
	private static final class PlayerRenderState {
		private final Pose forcedPose;
		private final Pose pose;
		private final boolean swimming;
		private final boolean sneaking;
		private final float rotationYaw;
		private final float prevRotationYaw;
		private final float rotationPitch;
		private final float prevRotationPitch;
		private final float renderYawOffset;
		private final float prevRenderYawOffset;
		private final float rotationYawHead;
		private final float prevRotationYawHead;
		private final float limbSwing;
		private final float limbSwingAmount;
		private final float prevLimbSwingAmount;
		private final float swingProgress;
		private final float prevSwingProgress;
		private final float moveStrafing;
		private final float moveForward;
		private final float moveVertical;
		private final float distanceWalkedModified;
		private final float prevDistanceWalkedModified;
		private final float distanceWalkedOnStepModified;
		private final float attackedAtYaw;
		private final float cameraYaw;
		private final float prevCameraYaw;

		private PlayerRenderState(ClientPlayerEntity player) {
			forcedPose = player.getForcedPose();
			pose = player.func_213283_Z();
			swimming = player.func_203007_ba();
			sneaking = player.func_225608_bj_();
			rotationYaw = player.field_70177_z;
			prevRotationYaw = player.field_70126_B;
			rotationPitch = player.field_70125_A;
			prevRotationPitch = player.field_70127_C;
			renderYawOffset = player.field_70761_aq;
			prevRenderYawOffset = player.field_70760_ar;
			rotationYawHead = player.field_70759_as;
			prevRotationYawHead = player.field_70758_at;
			limbSwing = player.field_184619_aG;
			limbSwingAmount = player.field_70721_aZ;
			prevLimbSwingAmount = player.field_184618_aE;
			swingProgress = player.field_70733_aJ;
			prevSwingProgress = player.field_70732_aI;
			moveStrafing = player.field_70702_br;
			moveForward = player.field_191988_bg;
			moveVertical = player.field_70701_bs;
			distanceWalkedModified = player.field_70140_Q;
			prevDistanceWalkedModified = player.field_70141_P;
			distanceWalkedOnStepModified = player.field_82151_R;
			attackedAtYaw = player.field_70739_aP;
			cameraYaw = player.field_71109_bG;
			prevCameraYaw = player.field_71107_bF;
		}

		/**
		 * Sets body, head and their previous values all to yaw and zeroes every animation value,
		 * so the renderer's tick interpolation shows no motion.
		 */
		private void applyBeamFacing(ClientPlayerEntity player, float yaw) {
			player.setForcedPose(Pose.STANDING);
			player.func_213301_b(Pose.STANDING);
			player.func_204711_a(false);
			player.func_226284_e_(false);
			player.field_70177_z = yaw;
			player.field_70126_B = yaw;
			player.field_70125_A = 0.0F;
			player.field_70127_C = 0.0F;
			player.field_70761_aq = yaw;
			player.field_70760_ar = yaw;
			player.field_70759_as = yaw;
			player.field_70758_at = yaw;
			player.field_184619_aG = 0.0F;
			player.field_70721_aZ = 0.0F;
			player.field_184618_aE = 0.0F;
			player.field_70733_aJ = 0.0F;
			player.field_70732_aI = 0.0F;
			player.field_70702_br = 0.0F;
			player.field_191988_bg = 0.0F;
			player.field_70701_bs = 0.0F;
			player.field_70140_Q = 0.0F;
			player.field_70141_P = 0.0F;
			player.field_82151_R = 0.0F;
			player.field_70739_aP = 0.0F;
			player.field_71109_bG = 0.0F;
			player.field_71107_bF = 0.0F;
		}

		private void restore(ClientPlayerEntity player) {
			player.setForcedPose(forcedPose);
			player.func_213301_b(pose);
			player.func_204711_a(swimming);
			player.func_226284_e_(sneaking);
			player.field_70177_z = rotationYaw;
			player.field_70126_B = prevRotationYaw;
			player.field_70125_A = rotationPitch;
			player.field_70127_C = prevRotationPitch;
			player.field_70761_aq = renderYawOffset;
			player.field_70760_ar = prevRenderYawOffset;
			player.field_70759_as = rotationYawHead;
			player.field_70758_at = prevRotationYawHead;
			player.field_184619_aG = limbSwing;
			player.field_70721_aZ = limbSwingAmount;
			player.field_184618_aE = prevLimbSwingAmount;
			player.field_70733_aJ = swingProgress;
			player.field_70732_aI = prevSwingProgress;
			player.field_70702_br = moveStrafing;
			player.field_191988_bg = moveForward;
			player.field_70701_bs = moveVertical;
			player.field_70140_Q = distanceWalkedModified;
			player.field_70141_P = prevDistanceWalkedModified;
			player.field_82151_R = distanceWalkedOnStepModified;
			player.field_70739_aP = attackedAtYaw;
			player.field_71109_bG = cameraYaw;
			player.field_71107_bF = prevCameraYaw;
		}
	}

	/**
	 * Pose the cinematic camera eases toward.
	 */
	private static final class CameraTarget {
		private final Vector3d position;
		private final float yaw;
		private final float pitch;

		private CameraTarget(Vector3d position, float yaw, float pitch) {
			this.position = position;
			this.yaw = yaw;
			this.pitch = pitch;
		}
	}

	/**
	 * One wall-adjusted camera option, with its distance from focus and the side sign it was built
	 * for.
	 */
	private static final class CandidateCamera {
		private final Vector3d position;
		private final double safeDistance;
		private final int sideSign;

		private CandidateCamera(Vector3d position, double safeDistance, int sideSign) {
			this.position = position;
			this.safeDistance = safeDistance;
			this.sideSign = sideSign;
		}
	}
}
