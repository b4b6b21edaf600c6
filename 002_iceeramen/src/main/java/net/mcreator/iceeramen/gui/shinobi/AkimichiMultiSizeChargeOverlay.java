/*
 * Shows the Multi-Size Technique charge as a stage number with five pips under the crosshair.
 * handleSlotAnimation starts or stops the one tracked charge through the shared activeSlot and
 * startedAtMilliseconds fields. Each overlay render derives the stage from wall-clock time elapsed
 * since that start. The render clears the state itself once the charge goes stale or the technique
 * is already active, so no separate stop call is needed in those cases.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.FontRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Akimichi Multi-Size Technique: pips + number below the crosshair through the
 * {@link #MAX_CHARGE_MILLISECONDS} charge window.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "iceeramen")
public final class AkimichiMultiSizeChargeOverlay {

	private static final long STAGE_MILLISECONDS = 1_000L;
	private static final long MAX_CHARGE_MILLISECONDS = 5_000L;
	private static final long STALE_GRACE_MILLISECONDS = 1_000L;
	/**
	 * Slot whose charge is being shown; -1 means none, and render draws only for values of 1 or
	 * more.
	 */
	private static int activeSlot = -1;
	private static long startedAtMilliseconds;

	private AkimichiMultiSizeChargeOverlay() {
	}

	/**
	 * Mode 1 starts a charge, but only when the slot holds the Multi-Size Technique. Mode 2 stops
	 * it only if it names the tracked slot, so a stop for another slot leaves the running charge
	 * alone. Any other mode is ignored.
	 */
	public static void handleSlotAnimation(int slot, int mode) {
		if (mode == 2) {
			if (slot == activeSlot)
				clear();
			return;
		}
		if (mode != 1)
			return;
		if (!"akimichi_multi_size_technique".equals(IceeMenuClientState.getActiveCombatSlot(slot)))
			return;
		activeSlot = slot;
		startedAtMilliseconds = System.currentTimeMillis();
	}

	public static void clear() {
		activeSlot = -1;
		startedAtMilliseconds = 0;
	}

	/**
	 * Number shown = stages begun, climbing 0→5 once a second.
	 */
	static int chargeStage(long elapsedMilliseconds) {
		// Negative elapsed time (clock moved back) counts as 0. For example, 2,500 ms gives stage
		// 2, and 7,000 ms is capped at 5.
		long elapsed = Math.max(0L, elapsedMilliseconds);
		return Math.min(5, (int) (elapsed / STAGE_MILLISECONDS));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void render(RenderGameOverlayEvent.Post event) {
		if (event.getType() != RenderGameOverlayEvent.ElementType.ALL || activeSlot < 1)
			return;
		Minecraft minecraft = Minecraft.func_71410_x();
		long elapsed = System.currentTimeMillis() - startedAtMilliseconds;
		// Past 6,000 ms (charge window plus grace), or once the technique is active, the charge is
		// dropped so the overlay cannot linger.
		if (minecraft == null || minecraft.field_71439_g == null || elapsed > MAX_CHARGE_MILLISECONDS + STALE_GRACE_MILLISECONDS
				|| AkimichiJutsuSystem.isMultiSizeActive(minecraft.field_71439_g)) {
			clear();
			return;
		}
		// An open screen or hidden HUD only skips drawing without clearing, so the charge
		// reappears with its real elapsed stage.
		if (minecraft.field_71462_r != null || minecraft.field_71474_y.field_74319_N)
			return;
		int centerX = minecraft.func_228018_at_().func_198107_o() / 2;
		int centerY = minecraft.func_228018_at_().func_198087_p() / 2;
		renderStage(event.getMatrixStack(), minecraft.field_71466_p, centerX, centerY, chargeStage(elapsed));
	}

	private static void renderStage(MatrixStack stack, FontRenderer font, int centerX, int centerY, int stage) {
		String number = Integer.toString(stage);
		int color = stage >= 5 ? 0xFFFFD866 : 0xFFFFFFFF;
		font.func_238405_a_(stack, number, centerX - font.func_78256_a(number) / 2.0F, centerY + 12.0F, color);

		int pipWidth = 3;
		int pipGap = 1;
		int count = 5;
		// 5 pips of 3 px with 1 px gaps make 19 px; startX sits 9 px left of centre.
		int totalWidth = count * pipWidth
				+ (count - 1) * pipGap;
		int startX = centerX - totalWidth / 2;
		for (int index = 0; index < count; index++) {
			// Pips below the stage are gold, the rest dim. Stage 3 lights the first three.
			int pipColor = index < stage ? 0xFFFFD866 : 0xAA2E2520;
			int x = startX + index * (pipWidth + pipGap);
			AbstractGui.func_238467_a_(stack, x, centerY + 23, x + pipWidth, centerY + 25, pipColor);
		}
	}
}
