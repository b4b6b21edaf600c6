/*
 * Drives the Kage desert platform on the client and forwards movement input to the server. Each
 * END client tick, it looks up the player's own desert platform controller entity and reports
 * whether one exists to KageClanRuntimeSystem. While one exists and no screen is open, it predicts
 * the motion locally: gravity is turned off, fall distance is cleared, and calculateDesertMotion
 * is applied to the motion carried from the previous tick. Input packets go out when the input
 * changes, on a three-tick heartbeat, on a grounded jump outside the desert, or when the vertical
 * keys change outside it. Entity join events prime the cached controller id, and all transient
 * state resets while the player or world is absent.
 */
package net.mcreator.iceeramen.client.input;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.kage.KageClanRuntimeSystem;
import net.mcreator.iceeramen.systems.kage.KageClanVisualEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.Entity;
import net.minecraft.util.MovementInput;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public final class KageMovementClientHandler
{
	private static final KageMovementClientHandler INSTANCE = new KageMovementClientHandler();
	/**
	 * While the desert is active, input is resent at least every 3 player ticks even if nothing
	 * changed.
	 */
	private static final int INPUT_HEARTBEAT_TICKS = 3;
	/**
	 * The scan guard only blocks a rescan while the tick difference is below 1, so this allows at
	 * most one scan per player tick.
	 */
	private static final int CONTROLLER_SCAN_RETRY_TICKS = 1;
	private boolean registered;
	private boolean wasJumpDown;
	private boolean groundedLastTick;
	private boolean predictedDesert;
	private float lastForward;
	private float lastStrafe;
	private boolean lastAscend;
	private boolean lastDescend;
	/**
	 * Integer.MIN_VALUE means no packet has been sent since the last reset.
	 */
	private int lastInputTick = Integer.MIN_VALUE;
	/**
	 * A value of -1 means no controller id is cached.
	 */
	private int ownedDesertControllerId = -1;
	private int lastControllerScanTick = Integer.MIN_VALUE;
	private int nextSequence = 1;
	/**
	 * Carries the predicted velocity from one tick to the next, so each tick's desert motion
	 * builds on the last one.
	 */
	private Vector3d predictedDesertMotion = Vector3d.field_186680_a;

	private KageMovementClientHandler()
	{
	}

	public static void register()
	{
		if (INSTANCE.registered) return;
		MinecraftForge.EVENT_BUS.register(INSTANCE);
		INSTANCE.registered = true;
	}

	@SubscribeEvent
	public void onClientTick(TickEvent.ClientTickEvent event)
	{
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null)
		{
			// Clearing state here keeps a stale prediction or cached id from carrying into the
			// next world.
			resetTransientState();
			return;
		}
		KeyBinding jumpKey = minecraft.field_71474_y == null ? null : minecraft.field_71474_y.field_74314_A;
		KeyBinding sneakKey = minecraft.field_71474_y == null ? null : minecraft.field_71474_y.field_228046_af_;
		boolean jumpDown = jumpKey != null && jumpKey.func_151470_d();
		boolean sneakDown = sneakKey != null && sneakKey.func_151470_d();
		// This catches a jump from the motion itself: the player was grounded last tick and is now
		// airborne and rising, even if the key edge was missed.
		boolean leftGroundUpward = groundedLastTick
			&& !minecraft.field_71439_g.func_233570_aj_()
			&& minecraft.field_71439_g.func_213322_ci().field_72448_b > 0.0D;
		// The key route needs a fresh press (down now, up last tick) while the player is grounded
		// either this tick or last tick.
		boolean jumpPressed = leftGroundUpward
			|| (jumpDown && !wasJumpDown && (groundedLastTick || minecraft.field_71439_g.func_233570_aj_()));
		boolean desertActive = findOwnedController(minecraft, KageClanVisualEntities.Kind.DESERT_PLATFORM) != null;
		// The runtime system is told every tick, including when no platform is found.
		KageClanRuntimeSystem.updateClientDesertMovementActive(minecraft.field_71439_g, desertActive);
		MovementInput input = minecraft.field_71439_g.field_71158_b;
		boolean ascendDown = jumpDown || (input != null && input.field_78901_c);
		boolean descendDown = sneakDown || (input != null && input.field_228350_h_);
		// Without a MovementInput object, the player's own forward and strafe impulse fields are
		// used instead.
		float forward = input == null ? minecraft.field_71439_g.field_191988_bg : input.field_192832_b;
		float strafe = input == null ? minecraft.field_71439_g.field_70702_br : input.field_78902_a;
		// Predict the desert platform motion locally so the player moves without waiting for the server.
		if (desertActive && minecraft.field_71462_r == null)
		{
			minecraft.field_71439_g.func_189654_d(true);
			minecraft.field_71439_g.field_70143_R = 0.0F;
			// On the first predicted tick, the prediction starts from the player's current
			// velocity, so momentum is kept on entry.
			if (!predictedDesert) predictedDesertMotion = minecraft.field_71439_g.func_213322_ci();
			Vector3d motion = KageClanRuntimeSystem.calculateDesertMotion(
				predictedDesertMotion,
				minecraft.field_71439_g.field_70177_z,
				forward,
				strafe,
				ascendDown,
				descendDown);
			predictedDesertMotion = motion;
			minecraft.field_71439_g.func_213317_d(motion);
			predictedDesert = true;
		}
		else if (predictedDesert && !desertActive)
		{
			// Gravity is restored only when a prediction had been running. While a screen is open
			// with the platform active, neither branch runs, so gravity stays off and the carried
			// motion is kept.
			minecraft.field_71439_g.func_189654_d(false);
			predictedDesert = false;
			predictedDesertMotion = Vector3d.field_186680_a;
		}
		// The float axes must move by more than 0.01 to count as a change. The vertical flags
		// count on any flip.
		boolean changed = Math.abs(forward - lastForward) > 0.01F
			|| Math.abs(strafe - lastStrafe) > 0.01F
			|| ascendDown != lastAscend
			|| descendDown != lastDescend;
		boolean handoffVerticalIntent = !desertActive && minecraft.field_71462_r == null
			&& (ascendDown != lastAscend || descendDown != lastDescend);
		// This fires if nothing has been sent yet, if at least 3 ticks have passed (last 100, now
		// 103), or if the tick count fell below the last send.
		boolean heartbeat = lastInputTick == Integer.MIN_VALUE
			|| minecraft.field_71439_g.field_70173_aa - lastInputTick >= INPUT_HEARTBEAT_TICKS
			|| minecraft.field_71439_g.field_70173_aa < lastInputTick;
		if ((desertActive && minecraft.field_71462_r == null && (changed || heartbeat)) || (jumpPressed && !desertActive) || handoffVerticalIntent)
		{
			// The jump flag is only ever sent as true outside the desert.
			send(forward, strafe, ascendDown, descendDown, jumpPressed && !desertActive);
		}
		// These are recorded after all decisions, so next tick's edge and ground checks compare
		// against this tick.
		wasJumpDown = jumpDown;
		groundedLastTick = minecraft.field_71439_g.func_233570_aj_();
	}

	@SubscribeEvent
	public void onEntityJoin(EntityJoinWorldEvent event)
	{
		if (event.getWorld() == null || !event.getWorld().func_201670_d()) return;
		if (!(event.getEntity() instanceof KageClanVisualEntities.VisualControllerEntity)) return;
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71439_g == null) return;
		KageClanVisualEntities.VisualControllerEntity controller = (KageClanVisualEntities.VisualControllerEntity) event.getEntity();
		// Any controller joining clears the scan throttle, so the next tick may rescan right away.
		lastControllerScanTick = Integer.MIN_VALUE;
		// Only a desert platform owned by the local player seeds the cache, which saves the area
		// scan.
		if (controller.getKind() == KageClanVisualEntities.Kind.DESERT_PLATFORM && controller.isOwnedBy(minecraft.field_71439_g))
			ownedDesertControllerId = controller.func_145782_y();
	}

	private void send(float forward, float strafe, boolean ascend, boolean descend, boolean jumpPressed)
	{
		int sequence = nextSequence;
		nextSequence = sequence >= 1_000_000_000 ? 1 : sequence + 1;
		IceeramenMod.PACKET_HANDLER.sendToServer(new KageClanVisualEntities.KageMovementInputC2SPacket(
			forward,
			strafe,
			ascend,
			descend,
			jumpPressed,
			sequence));
		// The values just sent become the baseline for the change check, and the send tick becomes
		// the baseline for the heartbeat.
		lastForward = forward;
		lastStrafe = strafe;
		lastAscend = ascend;
		lastDescend = descend;
		Minecraft minecraft = Minecraft.func_71410_x();
		lastInputTick = minecraft.field_71439_g == null ? Integer.MIN_VALUE : minecraft.field_71439_g.field_70173_aa;
	}

	// Uses the cached controller id first and only rescans nearby entities after the retry delay.
	private KageClanVisualEntities.VisualControllerEntity findOwnedController(Minecraft minecraft, KageClanVisualEntities.Kind kind)
	{
		Entity cached = ownedDesertControllerId < 0
			? null
			: minecraft.field_71441_e.func_73045_a(ownedDesertControllerId);
		if (cached instanceof KageClanVisualEntities.VisualControllerEntity)
		{
			KageClanVisualEntities.VisualControllerEntity controller = (KageClanVisualEntities.VisualControllerEntity) cached;
			if (controller.getKind() == kind && controller.isOwnedBy(minecraft.field_71439_g)) return controller;
		}
		// The cache is dropped before the throttle check, so a throttled lookup returns null
		// rather than a stale controller.
		ownedDesertControllerId = -1;
		if (lastControllerScanTick != Integer.MIN_VALUE
			&& minecraft.field_71439_g.field_70173_aa - lastControllerScanTick < CONTROLLER_SCAN_RETRY_TICKS) return null;
		lastControllerScanTick = minecraft.field_71439_g.field_70173_aa;
		// This searches the player's bounding box grown by 6 blocks on each side. The first
		// matching controller is cached and returned.
		for (KageClanVisualEntities.VisualControllerEntity controller : minecraft.field_71441_e.func_175647_a(
			KageClanVisualEntities.VisualControllerEntity.class,
			minecraft.field_71439_g.func_174813_aQ().func_186662_g(6.0D),
			candidate -> candidate.getKind() == kind && candidate.isOwnedBy(minecraft.field_71439_g)))
		{
			ownedDesertControllerId = controller.func_145782_y();
			return controller;
		}
		return null;
	}

	private void resetTransientState()
	{
		wasJumpDown = false;
		groundedLastTick = false;
		predictedDesert = false;
		predictedDesertMotion = Vector3d.field_186680_a;
		lastForward = 0.0F;
		lastStrafe = 0.0F;
		lastAscend = false;
		lastDescend = false;
		lastInputTick = Integer.MIN_VALUE;
		ownedDesertControllerId = -1;
		lastControllerScanTick = Integer.MIN_VALUE;
	}
}
