/*
 * Draws up to two stacked navigation panels at the top centre of the HUD after the full overlay
 * pass. One panel is for the tracked clan mission and one for the village mission, both read as
 * NBT from the IceeMenuClientState snapshot. render gathers both entries, decides which to show,
 * and shifts the top offset below other HUD panels that may be active before handing each entry to
 * renderNavigation. Distances come from either an XZ bounding box or a point with a radius. The
 * arrow is the target bearing relative to the player's yaw, snapped to eight 45-degree steps.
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
@Mod.EventBusSubscriber(value = { Dist.CLIENT })
public final class VillageMissionNavigationHudOverlay {
	// Panel size and spacing in GUI pixels; each stacked panel moves the next one down by PANEL_H
	// + PANEL_GAP = 28.
	private static final int PANEL_W = 270;
	private static final int PANEL_H = 24;
	private static final int PANEL_GAP = 4;
	// Target dimension used when an entry has no navigation_dimension; it also selects the RETURN
	// TO OVERWORLD hint instead of CHANGE DIMENSION.
	private static final String OVERWORLD = "minecraft:overworld";

	private VillageMissionNavigationHudOverlay() {
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void render(RenderGameOverlayEvent.Post event) {
		// Only the Post event for ElementType.ALL draws, so the panels are drawn once on top of
		// the finished overlay, and only after a client snapshot exists.
		if (event.getType() != RenderGameOverlayEvent.ElementType.ALL || !IceeMenuClientState.hasSnapshot())
			return;
		Minecraft mc = Minecraft.func_71410_x();
		if (mc == null || mc.field_71439_g == null || mc.field_71439_g.field_70170_p == null
						|| mc.field_71474_y.field_74319_N)
			return;
		// Any open screen other than chat hides the panels.
		if (mc.field_71462_r != null && !(mc.field_71462_r instanceof ChatScreen))
			return;
		CompoundNBT clanEntry = activeClanMission();
		CompoundNBT villageEntry = activeVillageMission();
		boolean villageZoneHud = villageZoneHudActive(villageEntry);
		boolean showClan = shouldShowClanNavigation(mc, clanEntry);
		// While the village zone panel applies to the village entry, its navigation panel is
		// hidden and a slot is reserved for the zone panel instead.
		boolean showVillage = hasNavigation(villageEntry) && !villageZoneHud;
		if (!showClan && !showVillage)
			return;
		// Centred horizontally: with a scaled width of 427, x = (427 - 270) / 2 = 78 by integer
		// division.
		int x = (mc.func_228018_at_().func_198107_o() - PANEL_W) / 2;
		int y = navigationTopY(villageZoneHud);
		// The clan panel goes first, so when both show the village panel sits 28 pixels lower.
		if (showClan) {
			renderNavigation(event.getMatrixStack(), mc, clanEntry, x, y, true);
			y += PANEL_H + PANEL_GAP;
		}
		if (showVillage) {
			renderNavigation(event.getMatrixStack(), mc, villageEntry, x, y, false);
		}
	}

	// Prefers the active_mission compound and falls back to the compound keyed by
	// tracked_mission_id; with neither it returns an empty compound, never null.
	private static CompoundNBT activeVillageMission() {
		CompoundNBT missions = IceeMenuClientState.getMissions();
		CompoundNBT active = missions.func_74775_l("active_mission");
		if (!active.isEmpty())
			return active;
		String id = missions.func_74779_i("tracked_mission_id");
		return id.isEmpty() ? new CompoundNBT() : missions.func_74775_l(id);
	}

	// The clan tracker counts only while its active flag is set; otherwise the empty compound
	// makes hasNavigation fail.
	private static CompoundNBT activeClanMission() {
		CompoundNBT tracker = IceeMenuClientState.getClanMissions().func_74775_l("tracker");
		return tracker.func_74767_n("active") ? tracker : new CompoundNBT();
	}

	// Both the active and navigation_active flags are required; null or empty entries fail.
	private static boolean hasNavigation(CompoundNBT entry) {
		return entry != null && !entry.isEmpty() && entry.func_74767_n("active")
						&& entry.func_74767_n("navigation_active");
	}

	// Clan navigation stays visible while the player is in another dimension or still short of the
	// target by 3D distance, and disappears once that distance reaches 0, whereas the village
	// panel stays to show ARRIVED.
	private static boolean shouldShowClanNavigation(Minecraft mc, CompoundNBT entry) {
		if (!hasNavigation(entry) || mc == null || mc.field_71439_g == null || mc.field_71439_g.field_70170_p == null)
			return false;
		String targetDimension = safe(entry.func_74779_i("navigation_dimension"), OVERWORLD);
		String currentDimension = mc.field_71439_g.field_70170_p.func_234923_W_().func_240901_a_().toString();
		return !currentDimension.equals(targetDimension) || remainingNavigationDistance(mc, entry, true) > 0;
	}

	// Starts 8 pixels down and moves one 28-pixel slot lower for each other panel drawn above it:
	// forest, story travel and village zone. With all three active, y = 8 + 3 * 28 = 92.
	private static int navigationTopY(boolean villageZoneHud) {
		int y = 8;
		if (forestHudActive())
			y += PANEL_H + PANEL_GAP;
		if (storyNavigationHudActive())
			y += PANEL_H + PANEL_GAP;
		if (villageZoneHud)
			y += PANEL_H + PANEL_GAP;
		return y;
	}

	private static boolean storyNavigationHudActive() {
		return IceeMenuClientState.getStory().func_74775_l("jonin_trial").func_74767_n("travel_hud");
	}

	// True for an active entry whose areaKind is VILLAGE_PVE_RING, the same area kind the zone
	// overlay draws for.
	private static boolean villageZoneHudActive(CompoundNBT entry) {
		return entry != null && !entry.isEmpty() && entry.func_74767_n("active")
						&& "VILLAGE_PVE_RING".equals(entry.func_74779_i("areaKind"));
	}

	// includeVerticalDistance is true only for the clan panel, so village distances ignore height.
	private static void renderNavigation(MatrixStack matrixStack, Minecraft mc, CompoundNBT entry, int x, int y,
					boolean includeVerticalDistance) {
		String targetDimension = safe(entry.func_74779_i("navigation_dimension"), OVERWORLD);
		String currentDimension = mc.field_71439_g.field_70170_p.func_234923_W_().func_240901_a_().toString();
		boolean wrongDimension = !currentDimension.equals(targetDimension);
		int accent = navigationAccent(entry);
		String label = safe(entry.func_74779_i("navigation_label"), "Mission destination");
		// In the wrong dimension distance and bearing mean nothing, so a dimension marker and a
		// hint replace them and the method returns early.
		if (wrongDimension) {
			String directionText = OVERWORLD.equals(targetDimension) ? "RETURN TO OVERWORLD" : "CHANGE DIMENSION";
			ShinobiUi.drawAccentPanel(matrixStack, x, y, PANEL_W, PANEL_H, accent);
			drawDimensionMarker(matrixStack, x + 13, y + 12, accent);
			ShinobiUi.drawCenteredFitted(matrixStack,
							(label + " | " + directionText).toUpperCase(Locale.ROOT),
							x + 149, y + 7, PANEL_W - 48, 0.62F, 0.42F, accent);
			return;
		}
		// The arrow aims at the nearest point of the bounds when present, otherwise at the target
		// point; the distance shown may also subtract a radius.
		double dx = navigationTargetX(mc, entry) - mc.field_71439_g.func_226277_ct_();
		double dz = navigationTargetZ(mc, entry) - mc.field_71439_g.func_226281_cx_();
		int distance = remainingNavigationDistance(mc, entry, includeVerticalDistance);
		// Arrival swaps the accent to green and makes drawArrow fill a square instead of drawing
		// an arrow.
		boolean arrived = distance <= 0;
		if (arrived) {
			accent = 0xFF34BA48;
		}
		int checkpoint = entry.func_74762_e("navigation_checkpoint");
		int checkpointCount = entry.func_74762_e("navigation_checkpoint_count");
		// Missing ints read as 0, so the counter appears only for routes of two or more
		// checkpoints, e.g. " | 2/5".
		String checkpointText = checkpointCount > 1 ? " | " + checkpoint + "/" + checkpointCount : "";
		String text = arrived ? label + " | ARRIVED" : label + checkpointText + " | " + distance + "m";
		if ("PROVISIONAL".equals(entry.func_74779_i("coordinate_status")))
			text += " | PROVISIONAL";
		ShinobiUi.drawAccentPanel(matrixStack, x, y, PANEL_W, PANEL_H, accent);
		drawArrow(matrixStack, x + 13, y + 12,
						relativeDirection(dx, dz, mc.field_71439_g.field_70177_z), accent, arrived);
		ShinobiUi.drawCenteredFitted(matrixStack, text.toUpperCase(Locale.ROOT),
						x + 149, y + 7, PANEL_W - 48, 0.62F, 0.42F, accent);
	}

	// Bounds take precedence over the point target, and in that case height is ignored whatever
	// includeVerticalDistance says.
	private static int remainingNavigationDistance(Minecraft mc, CompoundNBT entry, boolean includeVerticalDistance) {
		if (hasHorizontalNavigationBounds(entry))
			return remainingHorizontalBoundsDistance(mc.field_71439_g.func_226277_ct_(),
							mc.field_71439_g.func_226281_cx_(),
							entry.func_74769_h("navigation_min_x"), entry.func_74769_h("navigation_max_x"),
							entry.func_74769_h("navigation_min_z"), entry.func_74769_h("navigation_max_z"));
		double dx = entry.func_74769_h("navigation_x") - mc.field_71439_g.func_226277_ct_();
		double dy = entry.func_74769_h("navigation_y") - mc.field_71439_g.func_226278_cu_();
		double dz = entry.func_74769_h("navigation_z") - mc.field_71439_g.func_226281_cx_();
		return remainingNavigationDistance(dx, dy, dz, entry.func_74769_h("navigation_radius"), includeVerticalDistance);
	}

	// Straight-line distance minus the arrival radius, rounded up and floored at 0. Example: dx
	// 30, dy 0, dz 40 and radius 10 give ceil(50 - 10) = 40; a negative radius counts as 0.
	static int remainingNavigationDistance(double dx, double dy, double dz, double radius,
					boolean includeVerticalDistance) {
		if (!includeVerticalDistance)
			dy = 0.0D;
		radius = Math.max(0.0D, radius);
		return Math.max(0, (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) - radius));
	}

	// Distance in the XZ plane to the nearest point of the box, 0 inside it. Example: x 5 with
	// range 10..12 gives dx 5, and a z inside its range gives dz 0, so the result is 5.
	static int remainingHorizontalBoundsDistance(double playerX, double playerZ, double minX, double maxX,
					double minZ, double maxZ) {
		double dx = distanceOutsideInclusiveBlockRange(playerX, minX, maxX);
		double dz = distanceOutsideInclusiveBlockRange(playerZ, minZ, maxZ);
		return Math.max(0, (int) Math.ceil(Math.sqrt(dx * dx + dz * dz)));
	}

	// Bounds apply only when flagged and not inverted on either axis; a min above its max falls
	// back to the point target.
	private static boolean hasHorizontalNavigationBounds(CompoundNBT entry) {
		return entry.func_74767_n("navigation_bounds_active")
						&& entry.func_74769_h("navigation_min_x") <= entry.func_74769_h("navigation_max_x")
						&& entry.func_74769_h("navigation_min_z") <= entry.func_74769_h("navigation_max_z");
	}

	// Clamping the player's coordinate into the box gives the nearest box point, so the arrow
	// points at the closest edge rather than the box centre.
	private static double navigationTargetX(Minecraft mc, CompoundNBT entry) {
		return hasHorizontalNavigationBounds(entry)
						? clampToInclusiveBlockRange(mc.field_71439_g.func_226277_ct_(),
										entry.func_74769_h("navigation_min_x"), entry.func_74769_h("navigation_max_x"))
						: entry.func_74769_h("navigation_x");
	}

	private static double navigationTargetZ(Minecraft mc, CompoundNBT entry) {
		return hasHorizontalNavigationBounds(entry)
						? clampToInclusiveBlockRange(mc.field_71439_g.func_226281_cx_(),
										entry.func_74769_h("navigation_min_z"), entry.func_74769_h("navigation_max_z"))
						: entry.func_74769_h("navigation_z");
	}

	private static double distanceOutsideInclusiveBlockRange(double value, double min, double max) {
		if (value < min)
			return min - value;
		// The max block itself extends to max + 1; anything at or past that edge counts as outside.
		double exclusiveMax = max + 1.0D;
		// The ulp keeps a player standing exactly on the max + 1 edge at a tiny positive distance,
		// which ceil turns into 1m instead of arrival.
		if (value >= exclusiveMax)
			return Math.max(Math.ulp(exclusiveMax), value - exclusiveMax);
		return 0.0D;
	}

	private static double clampToInclusiveBlockRange(double value, double min, double max) {
		// The largest double below max + 1 in the direction of min, so the clamped point stays
		// inside the max block; max 12 clamps to just under 13.
		double inclusivePositionMax = Math.nextAfter(max + 1.0D, min);
		return Math.max(min, Math.min(inclusivePositionMax, value));
	}

	// PROVISIONAL coordinates force gold regardless of the accent key; unknown or missing accent
	// names fall back to blue.
	private static int navigationAccent(CompoundNBT entry) {
		if ("PROVISIONAL".equals(entry.func_74779_i("coordinate_status")))
			return 0xFFE8C100;
		String accent = entry.func_74779_i("accent").toLowerCase(Locale.ROOT);
		if ("gold".equals(accent))
			return 0xFFE8C100;
		if ("leaf".equals(accent))
			return 0xFF34BA48;
		if ("warning".equals(accent))
			return 0xFFE86800;
		if ("muted".equals(accent))
			return 0xFF9AA3AA;
		return 0xFF38B6FF;
	}

	private static boolean forestHudActive() {
		CompoundNBT chunin = IceeMenuClientState.getStory().func_74775_l("chunin_exam");
		return chunin.func_74767_n("forest_travel") || chunin.func_74767_n("forest_active");
	}

	// Trims the value and returns the fallback for null or blank input.
	private static String safe(String value, String fallback) {
		return value == null || value.trim().isEmpty() ? fallback : value.trim();
	}

	// atan2(-dx, dz) gives a yaw in Minecraft's convention, where 0 faces +Z and 90 faces -X. The
	// difference to the player's yaw is wrapped, then snapped to 45-degree steps and folded into
	// 0..7. Example: relative -100 gives round(-2.22) = -2, which floorMod turns into 6.
	private static int relativeDirection(double dx, double dz, float playerYaw) {
		double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
		double relative = MathHelper.func_76138_g(targetYaw - playerYaw);
		return Math.floorMod((int) Math.round(relative / 45.0D), 8);
	}

	// When center is set, a filled square replaces the arrow. Otherwise the arrow is drawn inside
	// a pushed transform that is translated to the centre and rotated by directionIndex * 45
	// degrees, then popped so later drawing is unaffected.
	private static void drawArrow(MatrixStack ms, int centerX, int centerY, int directionIndex, int accent, boolean center) {
		// Forces full alpha while keeping the accent's RGB.
		int color = 0xFF000000 | (accent & 0x00FFFFFF);
		AbstractGui.func_238467_a_(ms, centerX - 11, centerY - 11, centerX + 12, centerY + 12, 0xAA050A10);
		ShinobiUi.drawBorder(ms, centerX - 11, centerY - 11, 23, 23, color);
		if (center) {
			AbstractGui.func_238467_a_(ms, centerX - 5, centerY - 5, centerX + 6, centerY + 6, color);
			return;
		}
		ms.func_227860_a_();
		ms.func_227861_a_(centerX, centerY, 0.0D);
		ms.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(directionIndex * 45.0f));
		// Row r spans x -r to r + 1, so the head widens from 1 to 13 pixels below the tip at y
		// -10; the fill after the loop is the shaft.
		for (int row = 0; row < 7; row++) {
			AbstractGui.func_238467_a_(ms, -row, -10 + row, row + 1, -9 + row, color);
		}
		AbstractGui.func_238467_a_(ms, -2, -3, 3, 10, color);
		ms.func_227865_b_();
	}

	private static void drawDimensionMarker(MatrixStack ms, int centerX, int centerY, int accent) {
		int color = 0xFF000000 | (accent & 0x00FFFFFF);
		AbstractGui.func_238467_a_(ms, centerX - 11, centerY - 11, centerX + 12, centerY + 12, 0xAA050A10);
		ShinobiUi.drawBorder(ms, centerX - 11, centerY - 11, 23, 23, color);
		ShinobiUi.drawBorder(ms, centerX - 6, centerY - 7, 13, 15, color);
		AbstractGui.func_238467_a_(ms, centerX - 2, centerY - 3, centerX + 3, centerY + 4, color);
	}
}
