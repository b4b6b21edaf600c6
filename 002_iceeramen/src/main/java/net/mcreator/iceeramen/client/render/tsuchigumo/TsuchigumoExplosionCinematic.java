/*
 * Runs a client-side cinematic camera for the local player's own charge entity once its cascade
 * has passed 60 ticks. Each client tick it looks for an eligible controller, picks a wall-aware
 * camera spot around the blast once, and eases position, yaw, pitch and a fade value toward it;
 * afterwards the fade drains back to zero. All state sits in static fields shared by the tick
 * handler and the public getters, which camera code calls with partial ticks to blend its own view
 * with the cinematic one. While the camera is visible, the hand and crosshair are cancelled and
 * the player model is drawn in first person. Unloading the world, logging out, respawning, or a
 * change of world or player resets everything through clear(true).
 */
package net.mcreator.iceeramen.client.render.tsuchigumo;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.client.render.mode.IceePlayerFullModelRenderContext;
import net.mcreator.iceeramen.client.render.shackling.ShacklingStakesClientRenderer;
import net.mcreator.iceeramen.systems.jutsu.DustBeamClashClientState;
import net.mcreator.iceeramen.systems.jutsu.TsuchigumoCinematicProfile;
import net.mcreator.iceeramen.systems.jutsu.TsuchigumoJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.entity.PlayerRenderer;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class TsuchigumoExplosionCinematic
{
	/**
	 * Fade rises 0.26 per tick, so it is full after 4 ticks (0.26 * 4 = 1.04, capped at 1). It
	 * falls 0.18 per tick, so from full it reaches 0 on the sixth exit tick.
	 */
	private static final float ENTER_EASE_PER_TICK = 0.26F;
    private static final float EXIT_EASE_PER_TICK = 0.18F;
	/**
	 * These are the shares of the remaining gap closed each tick, so the camera approaches its
	 * target exponentially. At 0.22, 78% of the distance is left after one tick.
	 */
	private static final float CAMERA_POSITION_EASE = 0.22F;
	private static final float CAMERA_ROTATION_EASE = 0.28F;
	/**
	 * This is how far the camera is kept back from the first block its ray hits.
	 */
	private static final double CAMERA_WALL_PADDING = 0.72D;

	/**
	 * These record which world and player the cinematic started for; if either changes,
	 * onClientTick calls clear(true).
	 */
	@Nullable
	private static ClientWorld activeWorld;
	@Nullable
	private static UUID activePlayerUuid;
	/**
	 * When non-null, a cinematic is running or fading out. completedControllerUuid holds the last
	 * finished controller, so it is not started again while that charge still exists.
	 */
	@Nullable
	private static UUID activeControllerUuid;
	@Nullable
    private static UUID completedControllerUuid;
	/**
	 * Captured once in begin. shotForward is a horizontal unit vector built from the player's yaw.
	 */
	private static Vector3d blastCenter = Vector3d.field_186680_a;
	private static Vector3d shotForward = new Vector3d(0.0D, 0.0D, 1.0D);
	private static double blastRadius;
	/**
	 * cinematicAge counts ticks since the cascade began, measured against cinematicDuration from
	 * the profile.
	 */
	private static int cinematicAge;
	private static int cinematicDuration;
	/**
	 * Either +1 or -1, this mirrors the side-biased candidate directions.
	 */
	private static int preferredSide = 1;
	private static boolean exiting;
	/**
	 * Each previous/current pair holds last tick's and this tick's value, and the getters
	 * interpolate between them with partial ticks.
	 */
	@Nullable
	private static Vector3d previousCameraPosition;
	@Nullable
	private static Vector3d currentCameraPosition;
	/**
	 * Computed once in begin and reused for the whole shot, so the camera spot is not re-chosen
	 * mid-cinematic.
	 */
	@Nullable
	private static CameraTarget lockedCameraTarget;
	private static float previousCameraYaw;
	private static float currentCameraYaw;
	private static float previousCameraPitch;
	private static float currentCameraPitch;
	/**
	 * This blend weight runs from 0 to 1; isCinematicCameraActive treats values of 0.01 or below
	 * as inactive.
	 */
	private static float previousFade;
	private static float fade;

	private TsuchigumoExplosionCinematic()
    {}

	@SubscribeEvent
    public static void onClientTick(final TickEvent.ClientTickEvent event)
    {
    	// Only the END phase is handled, so each client tick advances the camera exactly once.
    	if (event.phase != TickEvent.Phase.END)
            return;

        final Minecraft minecraft = Minecraft.func_71410_x();
        final ClientPlayerEntity player = minecraft == null ? null : minecraft.field_71439_g;
        final ClientWorld world = minecraft == null ? null : minecraft.field_71441_e;
        // A missing client, player or world, or a dead player, resets everything, including the
        // completion memory.
        if (minecraft == null || player == null || world == null || !player.func_70089_S() || player.field_70128_L)
        {
        	clear(true);
        	return;
        }

        if (activeWorld != null && (activeWorld != world || activePlayerUuid == null || !activePlayerUuid.equals(player.func_110124_au())))
        	clear(true);

        // The charge is looked up by the player's entity id and then checked by
        // isEligibleLocalCaster.
        final TsuchigumoJutsuEntities.TsuchigumoChargeEntity controller = TsuchigumoJutsuEntities.findClientCharge(player.func_145782_y());
        if (isEligibleLocalCaster(player, world, controller))
        {
        	// cascadeAge is the number of visual ticks past 60. Until both the phase ticks and the
        	// visual age reach 60, a running cinematic is marked completed and fades out.
        	final float cascadeAge = controller.getVisualPhaseTicks(0.0F) - 60.0F;
        	if (controller.getPhaseTicks() < 60 || cascadeAge < 0.0F)
        	{
        		if (activeControllerUuid != null)
        		{
        			completedControllerUuid = activeControllerUuid;
        			tickExitCamera();
        		}
        		return;
        	}

        	final UUID controllerUuid = controller.func_110124_au();
        	// A controller whose cinematic already finished is not replayed.
        	if ((activeControllerUuid != null || !controllerUuid.equals(completedControllerUuid)))
        	{
        		// A controller other than the active one starts a fresh shot. begin may clear at
        		// once if the age is already past the duration or no target is found.
        		if (!controllerUuid.equals(activeControllerUuid))
        			begin(minecraft, player, world, controller, cascadeAge);
        		// The id is checked again because begin can clear it. Once exiting is set, control
        		// falls through to the exit fade below.
        		if (activeControllerUuid != null && !exiting)
        		{
        			tickActiveCamera(cascadeAge);
        			return;
        		}
        	}
        }

        // This is reached when no eligible controller exists, the controller has already
        // completed, or the shot is exiting. Each such tick drains the fade until clear(false).
        if (activeControllerUuid != null)
        {
        	completedControllerUuid = activeControllerUuid;
        	tickExitCamera();
        }
    }

	/**
	 * HIGHEST priority cancels the hand before other listeners run.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderHand(final RenderHandEvent event)
    {
    	if (isCinematicCameraVisible())
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onOverlayPre(final RenderGameOverlayEvent.Pre event)
    {
    	// Only the crosshair element is hidden; the rest of the HUD still draws.
    	if (event.getType() == RenderGameOverlayEvent.ElementType.CROSSHAIRS && isCinematicCameraVisible())
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderWorld(final RenderWorldLastEvent event)
    {
    	// Rendering is skipped while another cinematic owns the camera, because visibility also
    	// depends on those systems.
    	if (!isCinematicCameraVisible())
            return;

        final Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null || minecraft.field_71474_y == null)
            return;

        // In first person the local player model is not drawn, so it is rendered here for the detached camera.
        if (minecraft.field_71474_y.func_243230_g() != PointOfView.FIRST_PERSON)
            return;
        renderDetachedLocalPlayer(minecraft, event);
    }

    @SubscribeEvent
    public static void onWorldUnload(final WorldEvent.Unload event)
    {
    	// Only client-side world unloads reset state: either any unload while idle, or the unload
    	// of the active world.
    	if (event.getWorld().func_201670_d() && (activeWorld == null || event.getWorld() == activeWorld))
        	clear(true);
    }

    @SubscribeEvent
    public static void onClientLogout(final ClientPlayerNetworkEvent.LoggedOutEvent event)
    {
    	clear(true);
    }

    @SubscribeEvent
    public static void onClientRespawn(final ClientPlayerNetworkEvent.RespawnEvent event)
    {
    	clear(true);
    }

    @Nullable
    public static Vector3d getCinematicCameraPosition(final float partialTicks, @Nullable final Vector3d fallback)
    {
    	if (!isCinematicCameraVisible() || currentCameraPosition == null)
            return null;
        final Vector3d previous = previousCameraPosition == null ? currentCameraPosition : previousCameraPosition;
        final Vector3d camera = lerp(previous, currentCameraPosition, partialTicks);
        final float blend = smoothstep(MathHelper.func_219799_g(partialTicks, previousFade, fade));
        return fallback == null || blend >= 0.999F ? camera : lerp(fallback, camera, blend);
    }

    public static float getCinematicCameraYaw(final float partialTicks, final float fallback)
    {
    	if (!isCinematicCameraVisible())
            return fallback;
        final float target = interpolateAngle(previousCameraYaw, currentCameraYaw, partialTicks);
        final float blend = smoothstep(MathHelper.func_219799_g(partialTicks, previousFade, fade));
        return fallback + MathHelper.func_76142_g(target - fallback) * blend;
    }

    public static float getCinematicCameraPitch(final float partialTicks, final float fallback)
    {
    	if (!isCinematicCameraVisible())
            return fallback;
        final float target = MathHelper.func_219799_g(partialTicks, previousCameraPitch, currentCameraPitch);
        final float blend = smoothstep(MathHelper.func_219799_g(partialTicks, previousFade, fade));
        return MathHelper.func_219799_g(blend, fallback, target);
    }

    public static boolean isCinematicCameraActive()
    {
    	return activeControllerUuid != null && currentCameraPosition != null && fade > 0.01F;
    }

    private static boolean isCinematicCameraVisible()
    {
    	return isCinematicCameraActive()
    			&& !DustBeamClashClientState.isCinematicCameraActive()
    			&& !ShacklingStakesClientRenderer.isCinematicCameraActive();
    }

    private static boolean isEligibleLocalCaster(final ClientPlayerEntity player, final ClientWorld world,
            @Nullable final TsuchigumoJutsuEntities.TsuchigumoChargeEntity controller)
    {
    	// Eligible means the charge is alive, is in this world, was cast by this player, and is in
    	// phase 1.
    	return controller != null && !controller.field_70128_L && controller.field_70170_p == world
            		&& controller.getCasterUUID() != null
            		&& controller.getCasterUUID().equals(player.func_110124_au())
                    && controller.getPhase() == 1;
    }

    private static void begin(final Minecraft minecraft, final ClientPlayerEntity player, final ClientWorld world,
            final TsuchigumoJutsuEntities.TsuchigumoChargeEntity controller, final float observedCascadeAge)
    {
    	activeWorld = world;
        activePlayerUuid = player.func_110124_au();
        activeControllerUuid = controller.func_110124_au();
        completedControllerUuid = null;
        blastCenter = controller.getDetonationAnchor();
        blastRadius = controller.getBlastRadius();
        cinematicDuration = TsuchigumoCinematicProfile.cinematicDurationTicks(blastRadius, 30);
        cinematicAge = Math.max(0, (int)Math.floor(observedCascadeAge));
        shotForward = horizontalFacing(player.field_70177_z);
        // The low bit of the visual seed picks the side: an even seed gives +1 and an odd seed
        // gives -1.
        preferredSide = (controller.getVisualSeed() & 1) == 0 ? 1 : -1;
        exiting = false;
        previousFade = 0.0F;
        fade = 0.0F;
        if (cinematicAge >= cinematicDuration)
        {
        	completedControllerUuid = activeControllerUuid;
        	clear(false);
        	return;
        }
        final CameraTarget target = computeCameraTarget(minecraft);
        if (target == null)
        {
        	completedControllerUuid = activeControllerUuid;
        	clear(false);
        	return;
        }
        // Setting previous and current to the same values stops the first frame from sweeping in
        // from stale values.
        currentCameraPosition = target.position;
        previousCameraPosition = target.position;
        lockedCameraTarget = target;
        currentCameraYaw = target.yaw;
        previousCameraYaw = target.yaw;
        currentCameraPitch = target.pitch;
        previousCameraPitch = target.pitch;
    }

    private static void tickActiveCamera(final float observedCascadeAge)
    {
    	// A snapshot of the previous values is taken first so the getters interpolate across this
    	// tick's movement. The age grows by at least 1 per tick and jumps ahead to the observed
    	// age if that is larger, but it never goes backward.
    	previousCameraPosition = currentCameraPosition;
        previousCameraYaw = currentCameraYaw;
        previousCameraPitch = currentCameraPitch;
        previousFade = fade;
        cinematicAge = Math.max(cinematicAge + 1, Math.max(0, (int)Math.floor(observedCascadeAge)));
        if (cinematicAge >= cinematicDuration)
        {
        	// The snapshot is already taken, so the exit step runs without taking a second one.
        	completedControllerUuid = activeControllerUuid;
        	exiting = true;
        	tickExitCameraAfterSnapshot();
        	return;
        }
        final CameraTarget target = lockedCameraTarget;
        if (target == null)
        {
        	completedControllerUuid = activeControllerUuid;
        	exiting = true;
        	tickExitCameraAfterSnapshot();
        	return;
        }
        currentCameraPosition = currentCameraPosition == null
                ? target.position
                : lerp(currentCameraPosition, target.position, CAMERA_POSITION_EASE);
        // Yaw eases along the shorter arc, while pitch eases linearly.
        currentCameraYaw += MathHelper.func_76142_g(target.yaw - currentCameraYaw) * CAMERA_ROTATION_EASE;
        currentCameraPitch = MathHelper.func_219799_g(CAMERA_ROTATION_EASE, currentCameraPitch, target.pitch);
        fade = Math.min(1.0F, fade + ENTER_EASE_PER_TICK);
    }

    private static void tickExitCamera()
    {
    	previousCameraPosition = currentCameraPosition;
        previousCameraYaw = currentCameraYaw;
        previousCameraPitch = currentCameraPitch;
        previousFade = fade;
        tickExitCameraAfterSnapshot();
    }

    private static void tickExitCameraAfterSnapshot()
    {
    	// When fade reaches 0, clear(false) drops the shot but keeps completedControllerUuid.
    	exiting = true;
        fade = Math.max(0.0F, fade - EXIT_EASE_PER_TICK);
        if (fade <= 0.0F)
        	clear(false);
    }

    /**
     * Tries several angles around the blast; the first one is kept unless a later one is clearly less blocked by
     * walls.
     */
    @Nullable
    private static CameraTarget computeCameraTarget(final Minecraft minecraft)
    {
    	if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null)
            return null;
        // right is shotForward turned 90° in the horizontal plane, (z, 0, -x). The diagonal mixes
        // of 0.82 and 0.57 are nearly unit length (0.82² + 0.57² ≈ 0.997). The candidates are back
        // diagonals on the preferred side and then the other side, pure side, and a front
        // diagonal.
        final double distance = TsuchigumoCinematicProfile.cameraDistance(blastRadius);
        final double height = TsuchigumoCinematicProfile.cameraHeight(blastRadius);
        final Vector3d right = new Vector3d(shotForward.field_72449_c, 0.0D, -shotForward.field_72450_a);
        final Vector3d back = shotForward.func_186678_a(-1.0D);
        final Vector3d[] directions = new Vector3d[]
        {
            back.func_186678_a(0.82D).func_178787_e(right.func_186678_a(0.57D * preferredSide)),
            back.func_186678_a(0.82D).func_178787_e(right.func_186678_a(-0.57D * preferredSide)),
            right.func_186678_a(preferredSide),
            shotForward.func_186678_a(0.82D).func_178787_e(right.func_186678_a(0.57D * preferredSide))
        };
        // The rays start above the blast centre, higher for bigger blasts: a radius of 10 gives
        // 2.0 blocks.
        final Vector3d rayOrigin = blastCenter.func_72441_c(0.0D, 1.2D + blastRadius * 0.08D, 0.0D);
        CameraCandidate selected = null;
        for (Vector3d direction : directions)
        {
        	// A near-zero direction falls back to straight back; all others are normalised before
        	// scaling by distance.
        	final Vector3d horizontal = direction.func_189985_c() < 1e-7D ? back : direction.func_72432_b();
            final Vector3d desired = blastCenter.func_178787_e(horizontal.func_186678_a(distance)).func_72441_c(0.0D, height, 0.0D);
            final CameraCandidate candidate = collisionAdjustedCamera(minecraft, rayOrigin, desired);
            // A later candidate wins only if its clear distance beats the current pick by more
            // than 0.5. If the first is 4.0, a later 4.4 keeps the first, but 4.6 replaces it.
            if (selected == null || candidate.safeDistance > selected.safeDistance + 0.5D)
            	selected = candidate;
        }
        if (selected == null)
            return null;
        // The camera aims slightly above the centre: a radius of 10 gives 1.6 blocks.
        final Vector3d lookAt = blastCenter.func_72441_c(0.0D, 1.0D + blastRadius * 0.06D, 0.0D);
        final float[] rotation = lookRotation(selected.position, lookAt);
        return new CameraTarget(selected.position, rotation[0], rotation[1]);
    }

    private static CameraCandidate collisionAdjustedCamera(final Minecraft minecraft, final Vector3d origin,
            final Vector3d desired)
    {
    	// The ray is traced against block colliders, ignoring fluids. If it hits, the camera moves
    	// back to the hit distance minus 0.72, clamped between 1 and the desired distance. For
    	// example, a desired 8 with a hit at 5 gives 4.28; a hit at 1.2 gives 0.48, which is
    	// raised to 1.
    	final Vector3d offset = desired.func_178788_d(origin);
    	final double desiredDistance = offset.func_72433_c();
        if (desiredDistance < 0.001D)
        	return new CameraCandidate(desired, desiredDistance);
        final BlockRayTraceResult hit = minecraft.field_71441_e.func_217299_a(new RayTraceContext(origin, desired,
                RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, minecraft.field_71439_g));
        if (hit.func_216346_c() != RayTraceResult.Type.BLOCK)
        	return new CameraCandidate(desired, desiredDistance);
        // safeDistance is also returned for ranking; an unblocked ray ranks by its full length.
        final double safeDistance = MathHelper.func_151237_a(hit.func_216347_e().func_72438_d(origin) - CAMERA_WALL_PADDING,
                1.0D, desiredDistance);
        return new CameraCandidate(origin.func_178787_e(offset.func_72432_b().func_186678_a(safeDistance)), safeDistance);
    }

    private static void renderDetachedLocalPlayer(final Minecraft minecraft, final RenderWorldLastEvent event)
    {
    	final ClientPlayerEntity player = minecraft.field_71439_g;
        // Null means no player renderer is registered for this player, so nothing is drawn.
        final PlayerRenderer renderer = (PlayerRenderer)(Object)minecraft.func_175598_ae().func_78713_a(player);
        if (renderer == null)
            return;
        final float partialTicks = event.getPartialTicks();
        final Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
        // The position is interpolated from the previous tick to the current one. The translation
        // subtracts the camera because the world-last matrix stack is camera-relative.
        final Vector3d position = new Vector3d(
        		MathHelper.func_219803_d(partialTicks, player.field_70142_S, player.func_226277_ct_()),
                MathHelper.func_219803_d(partialTicks, player.field_70137_T, player.func_226278_cu_()),
                MathHelper.func_219803_d(partialTicks, player.field_70136_U, player.func_226281_cx_()));
        final MatrixStack stack = event.getMatrixStack();
        final IRenderTypeBuffer.Impl buffer = minecraft.func_228019_au_().func_228487_b_();
        // The push is paired with the pop in the outer finally, so the stack stays balanced even
        // if rendering throws.
        stack.func_227860_a_();
        stack.func_227861_a_(position.field_72450_a - camera.field_72450_a, position.field_72448_b - camera.field_72448_b,
                position.field_72449_c - camera.field_72449_c);
        try
        {
        	// Light is sampled at the player's eye height.
        	final int light = WorldRenderer.func_228421_a_(minecraft.field_71441_e,
                    new BlockPos(player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_()));
            // The push and pop calls are always paired, even when the render throws.
            IceePlayerFullModelRenderContext.push();
            try
            {
            	renderer.func_225623_a_(player, player.field_70177_z, partialTicks, stack, buffer, light);
            }
            finally
            {
            	IceePlayerFullModelRenderContext.pop();
            }
        }
        finally
        {
        	stack.func_227865_b_();
        }
        // Ending the batch here draws the buffered model before the frame continues.
        buffer.func_228461_a_();
    }

    private static Vector3d horizontalFacing(final float yawDegrees)
    {
    	// Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
    	final double yaw = Math.toRadians(yawDegrees);
        return new Vector3d(-Math.sin(yaw), 0.0D, Math.cos(yaw));
    }

    private static float[] lookRotation(final Vector3d from, final Vector3d to)
    {
    	// This is the inverse of horizontalFacing: direction (0, 0, 1) gives atan2(1, 0) = 90,
    	// minus 90, which is yaw 0. A target above the camera gives a negative pitch.
    	final Vector3d direction = to.func_178788_d(from);
    	final double horizontal = Math.sqrt(direction.field_72450_a * direction.field_72450_a
    			+ direction.field_72449_c * direction.field_72449_c);
        final float yaw = (float)Math.toDegrees(Math.atan2(direction.field_72449_c, direction.field_72450_a)) - 90.0F;
        final float pitch = (float)-Math.toDegrees(Math.atan2(direction.field_72448_b, horizontal));
        return new float[] { yaw, pitch };
    }

    private static Vector3d lerp(final Vector3d from, final Vector3d to, final float amount)
    {
    	// The amount is clamped to 0..1, so an out-of-range ease cannot overshoot.
    	final float value = MathHelper.func_76131_a(amount, 0.0F, 1.0F);
        return new Vector3d(MathHelper.func_219803_d(value, from.field_72450_a, to.field_72450_a),
                MathHelper.func_219803_d(value, from.field_72448_b, to.field_72448_b),
                MathHelper.func_219803_d(value, from.field_72449_c, to.field_72449_c));
    }

    private static float interpolateAngle(final float from, final float to, final float amount)
    {
    	// The wrapped difference makes interpolation follow the shorter arc across ±180.
    	return from + MathHelper.func_76142_g(to - from) * MathHelper.func_76131_a(amount, 0.0F, 1.0F);
    }

    private static float smoothstep(final float amount)
    {
    	// The curve is 3v² - 2v³, flat at both ends: 0.25 maps to 0.15625.
    	final float value = MathHelper.func_76131_a(amount, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    private static void clear(final boolean resetCompletion)
    {
    	activeWorld = null;
        activePlayerUuid = null;
        activeControllerUuid = null;
        if (resetCompletion)
        	completedControllerUuid = null;
        blastCenter = Vector3d.field_186680_a;
        shotForward = new Vector3d(0.0D, 0.0D, 1.0D);
        blastRadius = 0.0D;
        cinematicAge = 0;
        cinematicDuration = 0;
        preferredSide = 1;
        exiting = false;
        previousCameraPosition = null;
        currentCameraPosition = null;
        lockedCameraTarget = null;
        previousCameraYaw = 0.0F;
        currentCameraYaw = 0.0F;
        previousCameraPitch = 0.0F;
        currentCameraPitch = 0.0F;
        previousFade = 0.0F;
        fade = 0.0F;
    }

    /**
     * Holds a fixed shot pose, position plus look angles, chosen once per cinematic.
     */
    private static final class CameraTarget
    {
    	private final Vector3d position;
        private final float yaw;
        private final float pitch;

        private CameraTarget(final Vector3d position, final float yaw, final float pitch)
        {
        	this.position = position;
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }

    /**
     * Holds the wall-adjusted position plus its distance from the ray origin, which
     * computeCameraTarget uses for ranking.
     */
    private static final class CameraCandidate
    {
    	private final Vector3d position;
        private final double safeDistance;

        private CameraCandidate(final Vector3d position, final double safeDistance)
        {
        	this.position = position;
            this.safeDistance = safeDistance;
        }
    }
}
