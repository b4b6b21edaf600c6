/*
 * Draws one zone panel at the top centre of the overworld HUD for a tracked mission whose areaKind
 * is VILLAGE_PVE_RING. The valid area is the ring between zoneMinRadius and zoneMaxRadius around a
 * centre in the XZ plane. render checks visibility and classifies the player's horizontal distance
 * as too close, valid or too far. It then picks a colour and label and draws an arrow toward the
 * ring, or away from the centre when too close.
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
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = { Dist.CLIENT })
public final class VillageMissionZoneHudOverlay {
	private static final int PANEL_W = 252;
	private static final int PANEL_H = 24;

	private VillageMissionZoneHudOverlay() {
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void render(RenderGameOverlayEvent.Post event) {
		// Only the Post event for ElementType.ALL draws, and only after a client snapshot exists.
		if (event.getType() != RenderGameOverlayEvent.ElementType.ALL || !IceeMenuClientState.hasSnapshot())
			return;
		Minecraft mc = Minecraft.func_71410_x();
		if (mc == null || mc.field_71439_g == null || mc.field_71474_y.field_74319_N)
			return;
		if (mc.field_71462_r != null && !(mc.field_71462_r instanceof ChatScreen))
			return;
		// Draws only while the world's key equals World.field_234918_g_; any other dimension hides
		// the panel.
		if (mc.field_71439_g.field_70170_p == null
						|| !World.field_234918_g_.equals(mc.field_71439_g.field_70170_p.func_234923_W_()))
			return;

		CompoundNBT entry = trackedMissionEntry();
		if (entry.isEmpty() || !entry.func_74767_n("active")
						|| !"VILLAGE_PVE_RING".equals(entry.func_74779_i("areaKind")))
			return;
		String village = safeVillage(entry.func_74779_i("village"));
		// A blank village name or a missing centre or max radius hides the panel; zoneMinRadius
		// may be absent and then reads as 0.
		if (village.isEmpty() || !entry.func_74764_b("zoneCenterX") || !entry.func_74764_b("zoneCenterZ")
						|| !entry.func_74764_b("zoneMaxRadius"))
			return;

		double centerX = entry.func_74769_h("zoneCenterX");
		double centerZ = entry.func_74769_h("zoneCenterZ");
		double minRadius = Math.max(0.0D, entry.func_74769_h("zoneMinRadius"));
		// Keeps the ring at least one block wide: min 40 with max 30 becomes max 41.
		double maxRadius = Math.max(minRadius + 1.0D, entry.func_74769_h("zoneMaxRadius"));
		double dx = centerX - mc.field_71439_g.func_226277_ct_();
		double dz = centerZ - mc.field_71439_g.func_226281_cx_();
		double centerDistance = Math.sqrt(dx * dx + dz * dz);
		// The three cases are exclusive and cover every distance: up to min, above min up to max,
		// and beyond max. A distance exactly equal to max counts as valid.
		boolean tooClose = centerDistance <= minRadius;
		boolean validZone = centerDistance > minRadius && centerDistance <= maxRadius;
		boolean tooFar = centerDistance > maxRadius;

		// Green when valid, orange when too close, gold when too far.
		int accent = validZone ? 0xFF34BA48 : (tooClose ? 0xFFE86800 : 0xFFE8C100);
		String label = labelFor(village, dx, dz, centerDistance, maxRadius, tooClose, validZone, tooFar,
						mc.field_71439_g.func_213322_ci());

		int x = (mc.func_228018_at_().func_198107_o() - PANEL_W) / 2;
		// 36 is one 28-pixel slot below the usual top offset of 8, leaving room for the forest
		// HUD.
		int y = hasForestHudActive() ? 36 : 8;
		// Inside the safe zone the arrow points away from the center.
		double arrowDx = tooClose ? -dx : dx;
		double arrowDz = tooClose ? -dz : dz;
		ShinobiUi.drawAccentPanel(event.getMatrixStack(), x, y, PANEL_W, PANEL_H, accent);
		drawDirectionalArrow(event.getMatrixStack(), x + 13, y + 12,
						relativeDirectionIndex(arrowDx, arrowDz, mc.field_71439_g.field_70177_z), accent, validZone);
		ShinobiUi.drawCenteredFitted(event.getMatrixStack(), label.toUpperCase(Locale.ROOT),
						x + 139, y + 7, PANEL_W - 54, 0.62F, 0.44F, accent);
	}

	// Looks up tracked_mission_id first, unlike the navigation overlay, which prefers
	// active_mission. When no entry exists under that id, active_mission is used only if its id
	// matches the tracked id.
	private static CompoundNBT trackedMissionEntry() {
		CompoundNBT missions = IceeMenuClientState.getMissions();
		String tracked = missions.func_74779_i("tracked_mission_id");
		CompoundNBT entry = tracked.isEmpty() ? new CompoundNBT() : missions.func_74775_l(tracked);
		if (!entry.isEmpty())
			return entry;
		CompoundNBT activeMission = missions.func_74775_l("active_mission");
		return tracked.equals(activeMission.func_74779_i("id")) ? activeMission : new CompoundNBT();
	}

	// A too-far player gets a compass heading and the distance to the outer edge only while moving
	// toward the centre; otherwise just TOO FAR. Example: centreDistance 137.2 and maxRadius 120
	// give ceil(17.2) = 18m.
	private static String labelFor(String village, double dx, double dz, double centerDistance,
					double maxRadius, boolean tooClose, boolean validZone, boolean tooFar, Vector3d motion) {
		if (validZone)
			return village + " Outskirts | VALID ZONE";
		if (tooClose)
			return village + " Safe Zone | TOO CLOSE";
		if (tooFar && isTravelingTowardZone(dx, dz, motion)) {
			int boundaryDistance = Math.max(0, (int) Math.ceil(centerDistance - maxRadius));
			return village + " Outskirts " + direction(dx, dz) + " | " + boundaryDistance + "m";
		}
		return village + " Outskirts | TOO FAR";
	}

	// Moving means horizontal speed above 0.02 (0.0004 squared), and toward means the motion
	// dotted with the offset to the centre exceeds 0.01; without motion data the answer is no.
	private static boolean isTravelingTowardZone(double dx, double dz, Vector3d motion) {
		if (motion == null)
			return false;
		double horizontalSpeedSq = motion.field_72450_a * motion.field_72450_a
						+ motion.field_72449_c * motion.field_72449_c;
		return horizontalSpeedSq > 0.0004D && motion.field_72450_a * dx + motion.field_72449_c * dz > 0.01D;
	}

	private static boolean hasForestHudActive() {
		CompoundNBT chunin = IceeMenuClientState.getStory().func_74775_l("chunin_exam");
		return chunin.func_74767_n("forest_travel") || chunin.func_74767_n("forest_active");
	}

	private static String safeVillage(String village) {
		return village == null ? "" : village.trim();
	}

	// Letters come from the offset signs, taking +X as east and +Z as south. One axis wins alone
	// only when it is over 1.65 times the other: dx 100, dz -50 gives E since 100 > 82.5, while dx
	// 100, dz -70 gives NE.
	private static String direction(double dx, double dz) {
		double absX = Math.abs(dx);
		double absZ = Math.abs(dz);
		String horizontal = dx >= 0 ? "E" : "W";
		String vertical = dz >= 0 ? "S" : "N";
		if (absX > absZ * 1.65) {
			return horizontal;
		}
		if (absZ > absX * 1.65) {
			return vertical;
		}
		return vertical + horizontal;
	}

	// Same bearing snapping as the navigation overlay: index 0 is straight ahead and each step is
	// 45 degrees.
	private static int relativeDirectionIndex(double dx, double dz, float playerYaw) {
		double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
		double relative = MathHelper.func_76138_g(targetYaw - playerYaw);
		return Math.floorMod((int) Math.round(relative / 45.0D), 8);
	}

	private static void drawDirectionalArrow(MatrixStack ms, int centerX, int centerY, int directionIndex,
					int accent, boolean validZone) {
		int color = 0xFF000000 | (accent & 0x00FFFFFF);
		int shadow = 0xEE03070B;
		int dark = 0xCC0A121C;
		AbstractGui.func_238467_a_(ms, centerX - 11, centerY - 11, centerX + 12, centerY + 12, 0xAA050A10);
		AbstractGui.func_238467_a_(ms, centerX - 10, centerY - 10, centerX + 11, centerY + 11, dark);
		ShinobiUi.drawBorder(ms, centerX - 11, centerY - 11, 23, 23, color);
		// In the valid zone a filled square with four small tabs replaces the arrow.
		if (validZone) {
			AbstractGui.func_238467_a_(ms, centerX - 5, centerY - 5, centerX + 6, centerY + 6, color);
			AbstractGui.func_238467_a_(ms, centerX - 2, centerY - 8, centerX + 3, centerY - 5, color);
			AbstractGui.func_238467_a_(ms, centerX - 2, centerY + 6, centerX + 3, centerY + 9, color);
			AbstractGui.func_238467_a_(ms, centerX - 8, centerY - 2, centerX - 5, centerY + 3, color);
			AbstractGui.func_238467_a_(ms, centerX + 6, centerY - 2, centerX + 9, centerY + 3, color);
			return;
		}
		ms.func_227860_a_();
		ms.func_227861_a_(centerX, centerY, 0.0D);
		// floorMod keeps the rotation within 0..315 degrees even for an index outside 0..7.
		ms.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(Math.floorMod(directionIndex, 8) * 45.0f));
		// The shadow is drawn first with each rectangle grown one pixel per side, then the accent
		// arrow on top, leaving a dark outline.
		drawSharpArrow(ms, shadow, 1);
		drawSharpArrow(ms, color, 0);
		ms.func_227865_b_();
	}

	// Head rows widen from 1 to 13 pixels below the tip at y -10, and the last head row is two
	// tall. A 5-wide shaft follows, then a 3-wide tail ending at y 11.
	private static void drawSharpArrow(MatrixStack ms, int color, int outline) {
		fillLocal(ms, -outline, -10 - outline, 1 + outline * 2, 1 + outline * 2, color);
		fillLocal(ms, -1 - outline, -9 - outline, 3 + outline * 2, 1 + outline * 2, color);
		fillLocal(ms, -2 - outline, -8 - outline, 5 + outline * 2, 1 + outline * 2, color);
		fillLocal(ms, -3 - outline, -7 - outline, 7 + outline * 2, 1 + outline * 2, color);
		fillLocal(ms, -4 - outline, -6 - outline, 9 + outline * 2, 1 + outline * 2, color);
		fillLocal(ms, -5 - outline, -5 - outline, 11 + outline * 2, 1 + outline * 2, color);
		fillLocal(ms, -6 - outline, -4 - outline, 13 + outline * 2, 2 + outline * 2, color);

		fillLocal(ms, -2 - outline, -2 - outline, 5 + outline * 2, 11 + outline * 2, color);
		fillLocal(ms, -1 - outline, 9 - outline, 3 + outline * 2, 2 + outline * 2, color);
	}

	// Turns position and size into the two-corner form the fill call takes.
	private static void fillLocal(MatrixStack ms, int x, int y, int w, int h, int color) {
		AbstractGui.func_238467_a_(ms, x, y, x + w, y + h, color);
	}
}
