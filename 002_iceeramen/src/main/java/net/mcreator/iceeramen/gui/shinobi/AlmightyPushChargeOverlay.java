/*
 * Shows an Almighty Push charge as a whole-second countdown and five sprite pips under the
 * crosshair. handleSlotAnimation records which slot started charging and when, in shared static
 * fields. The overlay render then reads the elapsed wall-clock time to build both the countdown
 * and the pip fill. The state is cleared on a stop for the tracked slot, once the charge goes
 * stale, and on world unload, so a charge never carries into another world.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.systems.jutsu.RinneganJutsuCastHelper;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Almighty Push charge overlay: a seconds countdown and five charge pips below the crosshair.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class AlmightyPushChargeOverlay {

	private static final long MAX_CHARGE_MILLISECONDS = 6_000L;
	private static final long STALE_GRACE_MILLISECONDS = 1_000L;
	private static int activeSlot = -1;
	private static long startedAtMilliseconds;

	private AlmightyPushChargeOverlay() {}

	/**
	 * Mode 1 starts tracking only when the slot holds Almighty Push. Mode 2 clears only when it
	 * names the tracked slot, and other modes do nothing.
	 */
	public static void handleSlotAnimation(int slot, int mode) {
		if (mode == 2) {
			if (slot == activeSlot) clear();
			return;
		}
		if (mode != 1) return;
		if (!"rinnegan_almighty_push".equals(IceeMenuClientState.getActiveCombatSlot(slot))) return;
		activeSlot = slot;
		startedAtMilliseconds = System.currentTimeMillis();
	}

	public static void clear() {
		activeSlot = -1;
		startedAtMilliseconds = 0L;
	}

	/**
	 * Rounds the time left up to whole seconds, clamped to 0..6. For example, 1,200 ms elapsed
	 * leaves 4,800 ms, which shows 5. At 6,000 ms or more the result is 0.
	 */
	static int remainingSeconds(long elapsedMilliseconds) {
		long remaining = Math.max(0L, MAX_CHARGE_MILLISECONDS - Math.max(0L, elapsedMilliseconds));
		return MathHelper.func_76125_a((int) Math.ceil(remaining / 1_000.0), 0, (int) Math.ceil(MAX_CHARGE_MILLISECONDS / 1_000.0));
	}

	static float chargeProgress(long elapsedMilliseconds) {
		// Converts milliseconds to 50 ms game ticks before asking the cast helper for progress, so
		// the pips follow its tick-based curve. For example, 1,000 ms is 20 ticks.
		long elapsedTicks = Math.max(0L, elapsedMilliseconds) / 50L;
		return RinneganJutsuCastHelper.getAlmightyPushChargeProgress(elapsedTicks);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void render(RenderGameOverlayEvent.Post event) {
		if (event.getType() != RenderGameOverlayEvent.ElementType.ALL || activeSlot < 1) return;
		Minecraft minecraft = Minecraft.func_71410_x();
		long elapsed = System.currentTimeMillis() - startedAtMilliseconds;
		// Stale after 7,000 ms (6,000 ms window plus 1,000 ms grace). A missing client or player
		// also drops the charge.
		if (elapsed > MAX_CHARGE_MILLISECONDS + STALE_GRACE_MILLISECONDS || minecraft == null
				|| minecraft.field_71439_g == null) {
			clear();
			return;
		}
		if (minecraft.field_71462_r != null || minecraft.field_71474_y.field_74319_N) return;
		int centerX = minecraft.func_228018_at_().func_198107_o() / 2;
		int centerY = minecraft.func_228018_at_().func_198087_p() / 2;
		renderCountdown(event.getMatrixStack(), minecraft.field_71466_p, centerX, centerY, elapsed);
	}

	private static void renderCountdown(MatrixStack stack, FontRenderer font, int centerX, int centerY, long elapsedMilliseconds) {
		// The floor of 1 keeps the text from reading 0 during the grace period after the window
		// ends.
		String text = Integer.toString(Math.max(1, remainingSeconds(elapsedMilliseconds)));
		int textX = centerX - font.func_78256_a(text) / 2;
		int textY = centerY + 12;
		font.func_238405_a_(stack, text, textX, textY, 0xFFE6E8F2);

		// Progress 0.5 gives floor(2.5) = 2 filled pips, and the cap keeps progress at or above
		// 1.0 to five pips.
		int filledPips = Math.min(5, (int) Math.floor(chargeProgress(elapsedMilliseconds) * 5.0F));
		int pipWidth = 3;
		int pipGap = 1;
		int width = 5 * pipWidth + 4 * pipGap;
		int startX = centerX - width / 2;
		int y = centerY + 23;
		for (int index = 0; index < 5; index++) {
			int x = startX + index * (pipWidth + pipGap);
			String sprite = index < filledPips
					? "jutsu_feedback/charge_pip_filled.png"
					: "jutsu_feedback/charge_pip_empty.png";
			ShinobiUi.drawSprite(
					stack, sprite, x, y, pipWidth, 2, 3, 2);
		}
	}

	/**
	 * Clearing on unload stops a charge begun in one world from drawing in the next.
	 */
	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		clear();
	}
}
