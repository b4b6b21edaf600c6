/*
 * Runs the client side of interacting with village mission objective props. Each tick and on each
 * use click it ray-traces for the prop the player is looking at, captures the use input, and sends
 * START, KEEPALIVE and CANCEL packets tagged with the prop's entity id and a per-attempt sequence
 * number. A hold-inspection prop becomes the single active hold, which heartbeats keep alive while
 * use stays down on that prop. A take prop becomes a pending take. Server state packets apply only
 * when id and sequence both match the current attempt, and the HUD draws a prompt plus a progress
 * bar timed from the server's start tick.
 */
package net.mcreator.iceeramen.client.input;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Locale;
import java.util.Optional;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.gui.shinobi.ShinobiUi;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionInteractionNetwork;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionObjectivePropEntity;
import net.minecraft.client.Minecraft;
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
	/**
	 * Single shared instance; the static entry points forward here so event handlers and packet
	 * handling see the same state.
	 */
	private static final VillageMissionObjectiveInteractionClient INSTANCE = new VillageMissionObjectiveInteractionClient();
	private static final double TARGET_RANGE = 5.0D;
	/**
	 * The search box is only a coarse filter. Each candidate's own interaction box is tested
	 * precisely, so the padding lets props just outside the swept player box still be tested.
	 */
	private static final double TARGET_SEARCH_HORIZONTAL_PADDING = 1.5D;
	private static final double TARGET_SEARCH_VERTICAL_PADDING = 4.75D;
	/**
	 * While a hold stays valid, a KEEPALIVE goes out at most once every this many client ticks.
	 */
	private static final int HEARTBEAT_INTERVAL_TICKS = 5;
	private static final int DEFAULT_HOLD_TICKS = 40;
	private static final int NO_ENTITY = -1;
	private static final int PROMPT_TEXT = 0xFFF4F7FA;
	private boolean registered;
	/**
	 * Set when an interaction begins and cleared only when use is physically released with no
	 * screen open, so one press starts at most one interaction.
	 */
	private boolean useInputLatched;
	private boolean wasUseDown;
	private boolean serverStartedHold;
	private long clientTick;
	private long lastHeartbeatTick;
	private long serverStartTick;
	/**
	 * Starts at 1 so a real sequence never equals the 0 that the clear methods store.
	 */
	private int nextSequence = 1;
	private int targetedEntityId = NO_ENTITY;
	private int activeEntityId = NO_ENTITY;
	private int activeSequence;
	private int pendingTakeEntityId = NO_ENTITY;
	private int pendingTakeSequence;
	private int requiredHoldTicks = DEFAULT_HOLD_TICKS;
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
		if (registered)
			return;
		MinecraftForge.EVENT_BUS.register(this);
		registered = true;
	}

	/**
	 * HIGHEST priority with receiveCanceled lets this see the click even if another handler
	 * cancelled it, and cancel it before lower-priority handlers act.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public void onClickInput(InputEvent.ClickInputEvent event) {
		if (event == null || !event.isUseItem())
			return;
		Minecraft minecraft = Minecraft.func_71410_x();
		if (!canInteract(minecraft))
			return;
		VillageMissionObjectivePropEntity target = rayTraceObjectiveProp(minecraft);
		if (!isSupportedTarget(target))
			return;
		// Cancelled for either hand, so neither hand's item is used on the prop, but only the main
		// hand starts an interaction.
		event.setCanceled(true);
		event.setSwingHand(false);
		targetedEntityId = target.func_145782_y();
		// The latch stops repeated click events from a held key from sending another START.
		if (event.getHand() == Hand.MAIN_HAND && !useInputLatched)
			beginInteraction(target);
	}

	@SubscribeEvent
	public void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		// Counts END phases only; it is used just to space out heartbeats.
		clientTick++;
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null) {
			clearForWorldChange();
			return;
		}
		boolean physicalUseDown = minecraft.field_71474_y.field_74313_G.func_151470_d();
		// On a world change, state is reset and the latch copies the key's current state, so a key
		// held across the switch cannot fire a START.
		if (observedWorld != minecraft.field_71441_e) {
			observedWorld = minecraft.field_71441_e;
			targetedEntityId = NO_ENTITY;
			clearActiveHold();
			clearPendingTake();
			useInputLatched = physicalUseDown;
			wasUseDown = physicalUseDown;
			return;
		}
		// Use counts as released while a screen is open, so opening a screen cancels an active
		// hold.
		boolean useDown = minecraft.field_71462_r == null && physicalUseDown;
		VillageMissionObjectivePropEntity target = canInteract(minecraft) ? rayTraceObjectiveProp(minecraft) : null;
		targetedEntityId = isSupportedTarget(target) ? target.func_145782_y() : NO_ENTITY;
		if (activeEntityId != NO_ENTITY) {
			// The hold continues only while use is down and the ray still hits the same
			// hold-inspection prop. Anything else sends CANCEL.
			boolean stillInspecting = useDown && target != null && target.isHoldInspection() && target.func_145782_y() == activeEntityId;
			if (!stillInspecting)
				cancelActiveHold();
			else if (clientTick - lastHeartbeatTick >= HEARTBEAT_INTERVAL_TICKS) {
				sendInput(VillageMissionInteractionNetwork.InputAction.KEEPALIVE, activeEntityId, activeSequence);
				lastHeartbeatTick = clientTick;
			}
		}
		// Rising-edge start path alongside the click handler; both check the latch, so one press
		// yields one START.
		if (useDown && !wasUseDown && !useInputLatched && isSupportedTarget(target))
			beginInteraction(target);
		if (minecraft.field_71462_r == null && !physicalUseDown)
			useInputLatched = false;
		// Stores the physical state rather than useDown, so closing a screen while use is held
		// creates no rising edge.
		wasUseDown = physicalUseDown;
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public void onHudRender(RenderGameOverlayEvent.Post event) {
		if (event.getType() != RenderGameOverlayEvent.ElementType.ALL)
			return;
		Minecraft minecraft = Minecraft.func_71410_x();
		if (!canInteract(minecraft) || minecraft.field_71474_y.field_74319_N)
			return;
		VillageMissionObjectivePropEntity target = objectivePropById(minecraft, targetedEntityId);
		if (!isSupportedTarget(target))
			return;
		String keyName = minecraft.field_71474_y.field_74313_G.func_238171_j_().getString().toUpperCase(Locale.ROOT);
		// Hold-inspection props get a hold prompt, and other supported props get a press prompt.
		String prompt = target.isHoldInspection() ? "HOLD " + keyName + " TO INSPECT" : "PRESS " + keyName + " TO RECOVER";
		renderPrompt(event.getMatrixStack(), minecraft, prompt, target);
	}

	/**
	 * Each attempt takes a fresh sequence. Hold props fill the active-hold slot, using the prop's
	 * hold ticks until the server's STARTED packet supplies its own. Take props only record a
	 * pending take.
	 */
	private void beginInteraction(VillageMissionObjectivePropEntity target) {
		if (!isSupportedTarget(target))
			return;
		useInputLatched = true;
		int sequence = takeSequence();
		sendInput(VillageMissionInteractionNetwork.InputAction.START, target.func_145782_y(), sequence);
		if (target.isHoldInspection()) {
			activeEntityId = target.func_145782_y();
			activeSequence = sequence;
			requiredHoldTicks = positiveOrDefault(target.getHoldTicks(), DEFAULT_HOLD_TICKS);
			serverStartedHold = false;
			serverStartTick = 0L;
			lastHeartbeatTick = clientTick;
		} else {
			pendingTakeEntityId = target.func_145782_y();
			pendingTakeSequence = sequence;
		}
	}

	private void cancelActiveHold() {
		if (activeEntityId == NO_ENTITY)
			return;
		sendInput(VillageMissionInteractionNetwork.InputAction.CANCEL, activeEntityId, activeSequence);
		clearActiveHold();
	}

	private void acceptStateInternal(VillageMissionInteractionNetwork.InteractionStateS2CPacket packet) {
		if (packet == null)
			return;
		// Both id and sequence must match; for example, a late reply for sequence 7 on a prop
		// whose current attempt is 8 is ignored.
		boolean activeMatch = packet.getEntityId() == activeEntityId && packet.getSequence() == activeSequence;
		boolean takeMatch = packet.getEntityId() == pendingTakeEntityId && packet.getSequence() == pendingTakeSequence;
		switch (packet.getState()) {
			case STARTED -> {
				if (activeMatch) {
					serverStartedHold = true;
					// Holds the server's start tick; holdProgress compares it with the client
					// world's time.
					serverStartTick = packet.getServerStartTick();
					requiredHoldTicks = positiveOrDefault(packet.getRequiredTicks(), requiredHoldTicks);
				}
			}
			case CANCELLED -> {
				if (activeMatch)
					clearActiveHold();
				if (takeMatch)
					clearPendingTake();
			}
			case COMPLETED -> {
				if (activeMatch)
					clearActiveHold();
				if (takeMatch)
					clearPendingTake();
			}
		}
	}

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

	private int takeSequence() {
		int sequence = nextSequence;
		// Wraps from 1,000,000,000 back to 1, so values stay positive and never reach 0.
		nextSequence = sequence >= 1_000_000_000 ? 1 : sequence + 1;
		return sequence;
	}

	private static VillageMissionObjectivePropEntity rayTraceObjectiveProp(Minecraft minecraft) {
		if (!canInteract(minecraft))
			return null;
		Vector3d eye = minecraft.field_71439_g.func_174824_e(1.0F);
		Vector3d ray = minecraft.field_71439_g.func_70040_Z().func_186678_a(TARGET_RANGE);
		Vector3d end = eye.func_178787_e(ray);
		BlockRayTraceResult blockHit = minecraft.field_71441_e.func_217299_a(new RayTraceContext(eye, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, minecraft.field_71439_g));
		// The search stops at the first block hit, so props behind solid blocks are not picked.
		Vector3d visibleEnd = blockHit.func_216346_c() == RayTraceResult.Type.MISS ? end : blockHit.func_216347_e();
		AxisAlignedBB searchBox = minecraft.field_71439_g.func_174813_aQ().func_216361_a(ray).func_72314_b(TARGET_SEARCH_HORIZONTAL_PADDING, TARGET_SEARCH_VERTICAL_PADDING, TARGET_SEARCH_HORIZONTAL_PADDING);
		// The first prop hit is taken whatever its distance, because of the nearest == null check;
		// after that, only closer hits replace it.
		double nearestDistanceSq = eye.func_72436_e(visibleEnd);
		VillageMissionObjectivePropEntity nearest = null;
		for (VillageMissionObjectivePropEntity candidate : minecraft.field_71441_e.func_175647_a(VillageMissionObjectivePropEntity.class, searchBox, entity -> entity.func_70089_S())) {
			AxisAlignedBB bounds = candidate.getInteractionBoundingBox();
			// An eye already inside the box counts as a hit at distance zero.
			Optional<Vector3d> intersection = bounds.func_72318_a(eye) ? Optional.of(eye) : bounds.func_216365_b(eye, visibleEnd);
			if (!intersection.isPresent())
				continue;
			double distanceSq = eye.func_72436_e(intersection.get());
			if (nearest == null || distanceSq < nearestDistanceSq) {
				nearest = candidate;
				nearestDistanceSq = distanceSq;
			}
		}
		return nearest;
	}

	private static VillageMissionObjectivePropEntity objectivePropById(Minecraft minecraft, int entityId) {
		if (minecraft == null || minecraft.field_71441_e == null || entityId == NO_ENTITY)
			return null;
		Entity entity = minecraft.field_71441_e.func_73045_a(entityId);
		return entity instanceof VillageMissionObjectivePropEntity && entity.func_70089_S() ? (VillageMissionObjectivePropEntity) entity : null;
	}

	private static boolean canInteract(Minecraft minecraft) {
		return minecraft != null && minecraft.field_71439_g != null && minecraft.field_71441_e != null && minecraft.field_71462_r == null && minecraft.field_71439_g.func_70089_S()
				&& !minecraft.field_71439_g.func_175149_v();
	}

	private static boolean isSupportedTarget(VillageMissionObjectivePropEntity target) {
		return target != null && (target.isHoldInspection() || target.isTakeInteraction());
	}

	private void renderPrompt(MatrixStack matrixStack, Minecraft minecraft, String prompt, VillageMissionObjectivePropEntity target) {
		int centerX = minecraft.func_228018_at_().func_198107_o() / 2;
		// The prompt sits 18 pixels below screen centre.
		int y = minecraft.func_228018_at_().func_198087_p() / 2 + 18;
		int textWidth = minecraft.field_71466_p.func_78256_a(prompt);
		int promptX = centerX - textWidth / 2 - 5;
		// The background is the text width plus 5 pixels of padding on each side.
		ShinobiUi.drawNineSliceSprite(matrixStack, "village_objective_prompt/prompt.png", promptX, y - 3, textWidth + 10, 13, 250, 13, 3);
		minecraft.field_71466_p.func_238405_a_(matrixStack, prompt, centerX - textWidth / 2.0F, y, PROMPT_TEXT);
		// The bar is drawn only for the prop holding the active hold.
		if (!target.isHoldInspection() || target.func_145782_y() != activeEntityId)
			return;
		int barWidth = 84;
		int barX = centerX - barWidth / 2;
		int barY = y + 13;
		float progress = holdProgress(minecraft);
		ShinobiUi.drawSprite(matrixStack, "village_objective_prompt/hold_progress_track.png", barX, barY, barWidth, 4, 84, 4);
		// The fill is inset 1 pixel inside the 84-pixel track, so 82 pixels means full; progress
		// 0.5 gives 41.
		int fillWidth = Math.round(82.0F * progress);
		if (fillWidth > 0)
			ShinobiUi.drawSprite(matrixStack, "village_objective_prompt/hold_progress_fill.png", barX + 1, barY + 1, fillWidth, 2, 82, 2);
	}

	private float holdProgress(Minecraft minecraft) {
		if (!serverStartedHold || minecraft == null || minecraft.field_71441_e == null)
			return 0.0F;
		// Elapsed time is the world time since the server start plus the partial tick. With start
		// 1000, now 1020, partial 0.5 and 40 required ticks, that is 20.5 / 40 ≈ 0.51.
		double elapsed = (double) (minecraft.field_71441_e.func_82737_E() - serverStartTick) + minecraft.func_184121_ak();
		// The divisor is at least 1 and the result is clamped to 0..1, so overshoot still shows a
		// full bar.
		return MathHelper.func_76131_a((float) (elapsed / Math.max(1, requiredHoldTicks)), 0.0F, 1.0F);
	}

	private static int positiveOrDefault(int value, int fallback) {
		// A non-positive value falls back, and the fallback itself is raised to at least 1.
		return value > 0 ? value : Math.max(1, fallback);
	}
}
