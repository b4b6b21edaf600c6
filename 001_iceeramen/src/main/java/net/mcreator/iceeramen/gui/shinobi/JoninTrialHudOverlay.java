/*
 * Draws a travel panel at the top centre of the HUD while the story snapshot's "jonin_trial"
 * compound has "travel_hud" set. Each frame it measures the flat X/Z distance from the player to
 * the stored target and builds a label from the travel text, a compass heading and the metre
 * count. It also draws a square badge with an arrow rotated to the target's bearing relative to
 * where the player faces. The panel moves lower while the chunin exam forest HUD is active so the
 * two do not overlap.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Locale;

import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.screen.ChatScreen;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class JoninTrialHudOverlay {
	/**
	 * Panel size in scaled GUI pixels; the label is centred 132 px in from the left edge, clear of
	 * the arrow badge that sits 13 px in.
	 */
	private static final int PANEL_W = 244;
	private static final int PANEL_H = 24;

	private JoninTrialHudOverlay() {
	}

	/**
	 * Runs only once per frame on the ALL element, and only with no screen open or with chat open.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void render(RenderGameOverlayEvent.Post event) {
		if (event.getType() != RenderGameOverlayEvent.ElementType.ALL)
			return;
		if (!IceeMenuClientState.hasSnapshot())
			return;
		Minecraft mc = Minecraft.func_71410_x();
		if (mc == null || mc.field_71439_g == null || mc.field_71474_y.field_74319_N)
			return;
		if (mc.field_71462_r != null && !(mc.field_71462_r instanceof ChatScreen))
			return;

		CompoundNBT jonin = IceeMenuClientState.getStory().func_74775_l("jonin_trial");
		if (!jonin.func_74767_n("travel_hud"))
			return;
		double targetX = jonin.func_74769_h("target_x");
		double targetZ = jonin.func_74769_h("target_z");
		double distanceX = targetX - mc.field_71439_g.func_226277_ct_();
		double distanceZ = targetZ - mc.field_71439_g.func_226281_cx_();
		// Vertical distance is ignored and the value is rounded up, so dx=3, dz=4 gives 5 and
		// dx=0.5, dz=0 gives 1.
		int distance = Math.max(0, (int) Math.ceil(Math.sqrt(distanceX * distanceX
				+ distanceZ * distanceZ)));
		String label = safeLabel(jonin.func_74779_i("travel_label")) + " " + direction(distanceX,
				distanceZ) + " | " + distance + "m";
		MatrixStack ms = event.getMatrixStack();
		// Centres the panel on the scaled window width, so a width of 427 gives x = (427 - 244) /
		// 2 = 91.
		int panelX = (mc.func_228018_at_().func_198107_o() - PANEL_W) / 2;
		int panelY = hasForestHudActive() ? 36 : 8;
		// The accent switches to the second colour once the player is within 12 blocks of the
		// target, and the arrow uses the same accent.
		int color = distance <= 12 ? 0xff34ba48 : 0xffe8c100;
		ShinobiUi.drawAccentPanel(ms, panelX, panelY, PANEL_W, PANEL_H, color);
		drawDirectionalArrow(ms, panelX + 13, panelY + PANEL_H / 2,
				relativeDirectionIndex(distanceX, distanceZ, mc.field_71439_g.field_70177_z), color);
		ShinobiUi.drawCenteredFitted(ms, label.toUpperCase(Locale.ROOT), panelX + 132, panelY + 7,
				190, 0.62F, 0.44F, color);
	}

	/**
	 * True when either forest flag is set in "chunin_exam", which pushes the travel panel from y=8
	 * down to y=36.
	 */
	private static boolean hasForestHudActive() {
		CompoundNBT chunin = IceeMenuClientState.getStory().func_74775_l("chunin_exam");
		return chunin.func_74767_n("forest_travel") || chunin.func_74767_n("forest_active");
	}

	/**
	 * A null or blank label falls back to "Objective" so the panel never starts with an empty
	 * name.
	 */
	private static String safeLabel(String label) {
		String safe = label == null ? "" : label.trim();
		return safe.isEmpty() ? "Objective" : safe;
	}

	/**
	 * A single letter is used when one axis is more than 1.65 times the other, otherwise both.
	 * dx=10, dz=-5 gives "E" because 10 > 8.25, and dx=10, dz=-7 gives "NE". Positive X counts as
	 * east and positive Z as south.
	 */
	private static String direction(double dx, double dz) {
		double horizontal = Math.abs(dx);
		double vertical = Math.abs(dz);
		String lateral = dx >= 0.0D ? "E" : "W";
		String depth = dz >= 0.0D ? "S" : "N";

		if (horizontal > vertical * 1.65D)
			return lateral;
		if (vertical > horizontal * 1.65D)
			return depth;
		return depth + lateral;
	}

	/**
	 * atan2(-dx, dz) gives the yaw at which the player would face the target, so a target straight
	 * along +Z is 0 degrees. The difference from the player's yaw is wrapped and rounded to the
	 * nearest 45 degrees, then folded into 0..7. A target 90 degrees round from the player's
	 * facing gives index 2.
	 */
	private static int relativeDirectionIndex(double dx, double dz, float playerYaw) {
		double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
		double relativeYaw = MathHelper.func_76138_g(targetYaw - playerYaw);
		return Math.floorMod((int) Math.round(relativeYaw / 45.0D), 8);
	}

	private static void drawDirectionalArrow(MatrixStack ms, int centerX, int centerY,
			int directionIndex, int color) {
		int exterior = 0xee03070b;
		// Forces the accent fully opaque for the badge border and the arrow fill, whatever alpha
		// the caller passed.
		int interior = 0xff000000 | color & 0xffffff;
		AbstractGui.func_238467_a_(ms, centerX - 11, centerY - 11, centerX + 12, centerY + 12,
				0xaa050a10);
		AbstractGui.func_238467_a_(ms, centerX - 10, centerY - 10, centerX + 11, centerY + 11,
				0xcc0a121c);
		ShinobiUi.drawBorder(ms, centerX - 11, centerY - 11, 23, 23, interior);

		// The push and pop bracket the translate and rotate, so the rotation touches only the
		// arrow and nothing drawn after it. Index 0 leaves the arrow pointing up, and each step
		// turns it a further 45 degrees.
		ms.func_227860_a_();
		ms.func_227861_a_(centerX, centerY, 0.0D);
		ms.func_227863_a_(Vector3f.field_229183_f_
				.func_229187_a_(Math.floorMod(directionIndex, 8) * 45.0F));
		// The dark shape is drawn one pixel larger first and the accent shape over it, which
		// leaves a one-pixel outline around the arrow.
		drawSharpArrow(ms, exterior, 1);
		drawSharpArrow(ms, interior, 0);
		ms.func_227865_b_();
	}

	/**
	 * Each row is centred on x=0 and widens from the 1 px tip at y=-10 to a 13 px barb row at
	 * y=-4. Then comes a 5 px shaft and a 3 px base ending at y=10. Inset grows every rectangle by
	 * that many pixels on each side.
	 */
	private static void drawSharpArrow(MatrixStack ms, int color, int inset) {
		// Sharp outline arrow, pointing upward in its local space.
		fillLocal(ms, -inset, -10 - inset, 1 + inset * 2, 1 + inset * 2, color);
		fillLocal(ms, -1 - inset, -9 - inset, 3 + inset * 2, 1 + inset * 2, color);
		fillLocal(ms, -2 - inset, -8 - inset, 5 + inset * 2, 1 + inset * 2, color);
		fillLocal(ms, -3 - inset, -7 - inset, 7 + inset * 2, 1 + inset * 2, color);
		fillLocal(ms, -4 - inset, -6 - inset, 9 + inset * 2, 1 + inset * 2, color);
		fillLocal(ms, -5 - inset, -5 - inset, 11 + inset * 2, 1 + inset * 2, color);
		fillLocal(ms, -6 - inset, -4 - inset, 13 + inset * 2, 2 + inset * 2, color);
		fillLocal(ms, -2 - inset, -2 - inset, 5 + inset * 2, 11 + inset * 2, color);
		fillLocal(ms, -1 - inset, 9 - inset, 3 + inset * 2, 2 + inset * 2, color);
	}

	private static void fillLocal(MatrixStack ms, int minX, int minY, int width, int height,
			int color) {
		AbstractGui.func_238467_a_(ms, minX, minY, minX + width, minY + height, color);
	}
}
