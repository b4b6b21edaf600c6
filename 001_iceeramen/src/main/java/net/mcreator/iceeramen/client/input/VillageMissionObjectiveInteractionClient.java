/*
 * Drives the client side of interactions with village mission objective props. At the end of each
 * client tick it ray-traces up to TARGET_RANGE for the nearest prop the player can see, stores its
 * id for the HUD prompt, and begins an interaction on a fresh press of the use key. Beginning
 * sends START with a new sequence. A hold-inspection prop then becomes the active hold, which
 * sends KEEPALIVE every HEARTBEAT_INTERVAL_TICKS while the key stays down on it, and CANCEL once
 * that stops. A take prop only records a pending take. Server replies arrive through acceptState
 * and count only when both the entity id and the sequence match. useInputLatched makes sure one
 * press begins at most one interaction.
 */
package net.mcreator.iceeramen.client.input;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Locale;
import java.util.Optional;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionInteractionNetwork;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionObjectivePropEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.entity.Entity;
import net.minecraft.util.Hand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public final class VillageMissionObjectiveInteractionClient {
	private static final VillageMissionObjectiveInteractionClient INSTANCE = new VillageMissionObjectiveInteractionClient();

	/**
	 * Length of the look ray, in blocks.
	 */
	private static final double TARGET_RANGE = 5.0D;
	/**
	 * Padding added around the swept player box when gathering candidate props. The vertical
	 * padding is larger than the horizontal.
	 */
	private static final double TARGET_SEARCH_HORIZONTAL_PADDING = 1.5D;
	private static final double TARGET_SEARCH_VERTICAL_PADDING = 4.75D;
	/**
	 * During a hold, the number of client ticks between KEEPALIVE packets.
	 */
	private static final int HEARTBEAT_INTERVAL_TICKS = 5;
	/**
	 * Used until the prop or the server supplies a positive hold length.
	 */
	private static final int DEFAULT_HOLD_TICKS = 40;
	/**
	 * Marks the target, active and pending-take ids as empty. The HUD lookup and the server-reply
	 * matching both rely on it.
	 */
	private static final int NO_ENTITY = -1;

	// Styling constants for HUD
	private static final int PROMPT_BACKGROUND = 0xB0101720;
	private static final int PROMPT_TEXT = 0xFFF4F7FA;
	private static final int PROGRESS_BACKGROUND = 0xD0192029;
	private static final int PROGRESS_ACCENT = 0xFF5EDAF5;

	private boolean registered;
	/**
	 * Set when an interaction begins. It is cleared only on a tick where the use key is physically
	 * up and no screen is open, so holding the key never restarts an interaction.
	 */
	private boolean useInputLatched;
	/**
	 * The physical key state from the previous tick, used to detect a fresh press.
	 */
	private boolean wasUseDown;
	/**
	 * Becomes true only after a matching STARTED reply. Until then holdProgress reports 0.
	 */
	private boolean serverStartedHold;
	/**
	 * Counts END-phase client ticks. It is the clock for heartbeats, and it is separate from world
	 * time.
	 */
	private long clientTick;
	private long lastHeartbeatTick;
	private long serverStartTick;
	private int nextSequence = 1;
	/**
	 * The prop currently aimed at. onHudRender reads it to choose the prompt.
	 */
	private int targetedEntityId = NO_ENTITY;
	/**
	 * The prop under an active hold, or NO_ENTITY. activeSequence pairs with it to match server
	 * replies.
	 */
	private int activeEntityId = NO_ENTITY;
	private int activeSequence;
	/**
	 * The take prop waiting for the server to finish or cancel the take.
	 */
	private int pendingTakeEntityId = NO_ENTITY;
	private int pendingTakeSequence;
	private int requiredHoldTicks = DEFAULT_HOLD_TICKS;
	/**
	 * The client world seen on the previous tick. A different instance means the world changed.
	 */
	private World observedWorld;

	private VillageMissionObjectiveInteractionClient() {
	}

	public static void register() {
		INSTANCE.registerInternal();
	}

	public static void acceptState(VillageMissionInteractionNetwork.InteractionStateS2CPacket packet) {
		INSTANCE.acceptStateInternal(packet);
	}

	private void registerInternal() {
		if (registered) return;
		MinecraftForge.EVENT_BUS.register(this);
		registered = true;
	}

	/**
	 * Cancels vanilla use, and the hand swing, whenever a supported prop is aimed at. An
	 * interaction begins here only for the main hand and only while not latched, so later use
	 * events from the same held press just cancel.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public void onClickInput(InputEvent.ClickInputEvent event) {
		if (event == null || !event.isUseItem()) {
			return;
		}
		Minecraft minecraft = Minecraft.func_71410_x();
		if (!canInteract(minecraft)) {
			return;
		}
		VillageMissionObjectivePropEntity target = rayTraceObjectiveProp(minecraft);
		if (!isSupportedTarget(target)) {
			return;
		}
		event.setCanceled(true);
		event.setSwingHand(false);
		targetedEntityId = target.func_145782_y();
		if (event.getHand() == Hand.MAIN_HAND && !useInputLatched) {
			beginInteraction(target);
		}
	}

	@SubscribeEvent
	public void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		// The counter advances even on ticks that return early, so heartbeat spacing stays
		// measured in real ticks.
		clientTick++;
		Minecraft minecraft = Minecraft.func_71410_x();
		// With no player or world, all state is dropped, so a hold cannot survive leaving the
		// game.
		if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null) {
			clearForWorldChange();
			return;
		}

		boolean physicalUseDown = minecraft.field_71474_y.field_74313_G.func_151470_d();
		// On a new world, state is reset and both flags are seeded with the key's current state. A
		// key held through the change then cannot count as a fresh press, and the rest of this
		// tick is skipped.
		if (observedWorld != minecraft.field_71441_e) {
			observedWorld = minecraft.field_71441_e;
			targetedEntityId = NO_ENTITY;
			clearActiveHold();
			clearPendingTake();
			useInputLatched = physicalUseDown;
			wasUseDown = physicalUseDown;
			return;
		}

		// An open screen counts as the key being up, so opening a screen cancels an active hold.
		boolean useDown = minecraft.field_71462_r == null && physicalUseDown;
		VillageMissionObjectivePropEntity target = canInteract(minecraft) ? rayTraceObjectiveProp(minecraft) : null;
		targetedEntityId = isSupportedTarget(target) ? target.func_145782_y() : NO_ENTITY;

		if (activeEntityId != NO_ENTITY) {
			// The hold continues only while the key is down and the same prop, still a
			// hold-inspection prop, stays under the crosshair. Looking away, releasing the key or
			// the prop changing type sends CANCEL.
			boolean stillInspecting = useDown && target != null && target.isHoldInspection() && target.func_145782_y() == activeEntityId;
			if (!stillInspecting) {
				cancelActiveHold();
			} else if (clientTick - lastHeartbeatTick >= HEARTBEAT_INTERVAL_TICKS) {
				sendInput(VillageMissionInteractionNetwork.InputAction.KEEPALIVE, activeEntityId, activeSequence);
				lastHeartbeatTick = clientTick;
			}
		}

		// Rising edge on the physical key, blocked by the latch. Whichever of this path and
		// onClickInput fires first sets the latch, so the other path does nothing.
		if (useDown && !wasUseDown && !useInputLatched && isSupportedTarget(target)) {
			beginInteraction(target);
		}

		// The latch only releases once the key is up while no screen is open.
		if (minecraft.field_71462_r == null && !physicalUseDown) {
			useInputLatched = false;
		}

		wasUseDown = physicalUseDown;
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public void onHudRender(RenderGameOverlayEvent.Post event) {
		if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) {
			return;
		}
		Minecraft minecraft = Minecraft.func_71410_x();
		// No prompt when canInteract fails or when field_74319_N is set.
		if (!canInteract(minecraft) || minecraft.field_71474_y.field_74319_N) {
			return;
		}
		VillageMissionObjectivePropEntity target = objectivePropById(minecraft, targetedEntityId);
		if (!isSupportedTarget(target)) {
			return;
		}
		// The prompt uses the bound key's display name in upper case, with Locale.ROOT so the text
		// does not depend on the system locale.
		String keyName = minecraft.field_71474_y.field_74313_G.func_238171_j_().getString().toUpperCase(Locale.ROOT);
		String prompt = target.isHoldInspection() ? "HOLD " + keyName + " TO INSPECT" : "PRESS " + keyName + " TO RECOVER";
		renderPrompt(event.getMatrixStack(), minecraft, prompt, target);
	}

	/**
	 * Latches input before sending START. The new sequence identifies this attempt in every later
	 * packet and reply.
	 */
	private void beginInteraction(VillageMissionObjectivePropEntity target) {
		if (!isSupportedTarget(target)) {
			return;
		}
		useInputLatched = true;
		int sequence = takeSequence();
		sendInput(VillageMissionInteractionNetwork.InputAction.START, target.func_145782_y(), sequence);
		if (target.isHoldInspection()) {
			activeEntityId = target.func_145782_y();
			activeSequence = sequence;
			// The prop's own hold length is used if positive; otherwise the default applies. A
			// STARTED reply can replace it later.
			requiredHoldTicks = positiveOrDefault(target.getHoldTicks(), DEFAULT_HOLD_TICKS);
			serverStartedHold = false;
			serverStartTick = 0L;
			// Starting the heartbeat clock now means the first KEEPALIVE goes out one full
			// interval after START.
			lastHeartbeatTick = clientTick;
		} else {
			pendingTakeEntityId = target.func_145782_y();
			pendingTakeSequence = sequence;
		}
	}

	/**
	 * CANCEL carries the active sequence, so the server can tie it to the START that began this
	 * hold.
	 */
	private void cancelActiveHold() {
		if (activeEntityId == NO_ENTITY) {
			return;
		}
		sendInput(VillageMissionInteractionNetwork.InputAction.CANCEL, activeEntityId, activeSequence);
		clearActiveHold();
	}

	/**
	 * Replies that do not match the current ids and sequences, such as a late answer for an
	 * earlier attempt, are ignored.
	 */
	private void acceptStateInternal(VillageMissionInteractionNetwork.InteractionStateS2CPacket packet) {
		if (packet == null) {
			return;
		}
		boolean activeMatch = packet.getEntityId() == activeEntityId && packet.getSequence() == activeSequence;
		boolean takeMatch = packet.getEntityId() == pendingTakeEntityId && packet.getSequence() == pendingTakeSequence;
		switch (packet.getState()) {
			case STARTED:
				if (activeMatch) {
					serverStartedHold = true;
					serverStartTick = packet.getServerStartTick();
					// A positive required tick count from the server replaces the client's guess;
					// otherwise the current value is kept.
					requiredHoldTicks = positiveOrDefault(packet.getRequiredTicks(), requiredHoldTicks);
				}
				break;
			// CANCELLED and COMPLETED are handled the same way: each clears whichever of the hold
			// or the pending take it matches.
			case CANCELLED:
				if (activeMatch) {
					clearActiveHold();
				}
				if (takeMatch) {
					clearPendingTake();
				}
				break;
			case COMPLETED:
				if (activeMatch) {
					clearActiveHold();
				}
				if (takeMatch) {
					clearPendingTake();
				}
				break;
		}
	}

	/**
	 * Resets every hold field together, so a half-cleared hold cannot leave serverStartedHold set
	 * for a different entity.
	 */
	private void clearActiveHold() {
		activeEntityId = NO_ENTITY;
		activeSequence = 0;
		requiredHoldTicks = DEFAULT_HOLD_TICKS;
		serverStartedHold = false;
		serverStartTick = 0L;
	}

	private void clearPendingTake() {
		pendingTakeEntityId = NO_ENTITY;
		pendingTakeSequence = 0;
	}

	/**
	 * Unlike a world switch, this releases the latch, because no key state can be observed without
	 * a player.
	 */
	private void clearForWorldChange() {
		observedWorld = null;
		targetedEntityId = NO_ENTITY;
		clearActiveHold();
		clearPendingTake();
		useInputLatched = false;
		wasUseDown = false;
	}

	private void sendInput(VillageMissionInteractionNetwork.InputAction action, int entityId, int sequence) {
		IceeramenMod.PACKET_HANDLER.sendToServer(new VillageMissionInteractionNetwork.InteractionInputC2SPacket(action, entityId, sequence));
	}

	/**
	 * Wraps the same way as the Kirin handler: 1,000,000,000 is returned and the next sequence is
	 * 1.
	 */
	private int takeSequence() {
		int sequence = nextSequence;
		nextSequence = sequence >= 1_000_000_000 ? 1 : sequence + 1;
		return sequence;
	}

	/**
	 * A block trace first shortens the ray to the first collider, so props behind walls are not
	 * targeted. Candidates come from the player box swept along the look ray and padded. For each
	 * candidate, its interaction box is clipped against the shortened ray, and the nearest hit by
	 * squared distance wins.
	 */
	private static VillageMissionObjectivePropEntity rayTraceObjectiveProp(Minecraft minecraft) {
		if (!canInteract(minecraft)) {
			return null;
		}
		Vector3d eye = minecraft.field_71439_g.func_174824_e(1.0F);
		Vector3d ray = minecraft.field_71439_g.func_70040_Z().func_186678_a(TARGET_RANGE);
		Vector3d end = eye.func_178787_e(ray);
		BlockRayTraceResult blockHit = minecraft.field_71441_e.func_217299_a(new RayTraceContext(eye, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE,
			minecraft.field_71439_g));
		Vector3d visibleEnd = blockHit.func_216346_c() == RayTraceResult.Type.MISS ? end : blockHit.func_216347_e();
		AxisAlignedBB searchBox = minecraft.field_71439_g.func_174813_aQ()
			.func_216361_a(ray)
			.func_72314_b(TARGET_SEARCH_HORIZONTAL_PADDING, TARGET_SEARCH_VERTICAL_PADDING, TARGET_SEARCH_HORIZONTAL_PADDING);
		VillageMissionObjectivePropEntity nearest = null;
		// This starting distance does not limit the result, because the nearest == null check
		// always accepts the first candidate that intersects.
		double nearestDistanceSq = eye.func_72436_e(visibleEnd);
		for (VillageMissionObjectivePropEntity candidate : minecraft.field_71441_e.func_175647_a(VillageMissionObjectivePropEntity.class, searchBox,
			entity -> entity.func_70089_S())) {
			AxisAlignedBB bounds = candidate.getInteractionBoundingBox();
			// An eye already inside the box counts as a hit at distance 0, so that prop wins.
			Optional<Vector3d> intersection = bounds.func_72318_a(eye) ? Optional.of(eye) : bounds.func_216365_b(eye, visibleEnd);
			if (!intersection.isPresent()) {
				continue;
			}
			double distanceSq = eye.func_72436_e(intersection.get());
			if (nearest == null || distanceSq < nearestDistanceSq) {
				nearest = candidate;
				nearestDistanceSq = distanceSq;
			}
		}
		return nearest;
	}

	/**
	 * Returns the prop only if the entity still exists, is a prop and passes func_70089_S. A stale
	 * id therefore just hides the prompt.
	 */
	private static VillageMissionObjectivePropEntity objectivePropById(Minecraft minecraft, int entityId) {
		if (minecraft == null || minecraft.field_71441_e == null || entityId == NO_ENTITY) {
			return null;
		}
		Entity entity = minecraft.field_71441_e.func_73045_a(entityId);
		return entity instanceof VillageMissionObjectivePropEntity && entity.func_70089_S() ? (VillageMissionObjectivePropEntity) entity : null;
	}

	/**
	 * Needs a player and a world, no open screen, func_70089_S true, and func_175149_v false on
	 * the player.
	 */
	private static boolean canInteract(Minecraft minecraft) {
		return minecraft != null && minecraft.field_71439_g != null && minecraft.field_71441_e != null && minecraft.field_71462_r == null && minecraft.field_71439_g.func_70089_S()
			&& !minecraft.field_71439_g.func_175149_v();
	}

	/**
	 * Only props that are either hold-inspection or take-interaction are acted on or prompted for.
	 */
	private static boolean isSupportedTarget(VillageMissionObjectivePropEntity target) {
		return target != null && (target.isHoldInspection() || target.isTakeInteraction());
	}

	/**
	 * The prompt sits 18 px below the screen centre, on a box padded 5 px on each side. The
	 * progress bar is drawn only for the prop under the active hold.
	 */
	private void renderPrompt(MatrixStack matrixStack, Minecraft minecraft, String prompt, VillageMissionObjectivePropEntity target) {
		int centerX = minecraft.func_228018_at_().func_198107_o() / 2;
		int y = minecraft.func_228018_at_().func_198087_p() / 2 + 18;
		int textWidth = minecraft.field_71466_p.func_78256_a(prompt);
		AbstractGui.func_238467_a_(matrixStack, centerX - textWidth / 2 - 5, y - 3, centerX + textWidth / 2 + 5, y + 10, PROMPT_BACKGROUND);
		minecraft.field_71466_p.func_238405_a_(matrixStack, prompt, centerX - textWidth / 2.0F, y, PROMPT_TEXT);
		if (target.isHoldInspection() && target.func_145782_y() == activeEntityId) {
			int barWidth = 84;
			int barX = centerX - barWidth / 2;
			int barY = y + 13;
			float progress = holdProgress(minecraft);
			AbstractGui.func_238467_a_(matrixStack, barX - 1, barY - 1, barX + barWidth + 1, barY + 5, PROMPT_BACKGROUND);
			AbstractGui.func_238467_a_(matrixStack, barX, barY, barX + barWidth, barY + 4, PROGRESS_BACKGROUND);
			// The fill width is the bar width scaled by progress. For example, a progress of 0.5
			// gives round(84 * 0.5) = 42 px.
			AbstractGui.func_238467_a_(matrixStack, barX, barY, barX + Math.round(barWidth * progress), barY + 4, PROGRESS_ACCENT);
		}
	}

	/**
	 * Elapsed time is func_82737_E on the world, minus serverStartTick, plus the partial tick,
	 * divided by requiredHoldTicks and clamped to 0..1. For example, a start at 1000, a current
	 * value of 1020, a partial tick of 0.5 and 40 required ticks give 20.5 / 40 = 0.5125.
	 */
	private float holdProgress(Minecraft minecraft) {
		if (!serverStartedHold || minecraft == null || minecraft.field_71441_e == null) {
			return 0.0F;
		}
		double elapsed = (double) (minecraft.field_71441_e.func_82737_E() - serverStartTick) + minecraft.func_184121_ak();
		return MathHelper.func_76131_a((float) (elapsed / Math.max(1, requiredHoldTicks)), 0.0F, 1.0F);
	}

	/**
	 * Never returns less than 1. For example, (0, 40) gives 40 and (-3, 0) gives 1, so the
	 * division in holdProgress never divides by zero.
	 */
	private static int positiveOrDefault(int value, int fallback) {
		return value > 0 ? value : Math.max(1, fallback);
	}
}
