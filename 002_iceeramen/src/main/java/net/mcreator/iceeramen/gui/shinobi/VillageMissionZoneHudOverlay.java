/*
 * Draws a small top-centre panel pointing the player toward the ring zone of the tracked village
 * mission, but only in the overworld. On each post-overlay render it reads the mission snapshot
 * held by IceeMenuClientState and resolves the tracked entry. It measures the horizontal offset to
 * the zone centre and sorts the player into one of three bands: inside the inner radius, within
 * the ring, or beyond it. That band picks the accent colour, the label text and the arrow
 * direction, which ShinobiUi and NavigationHudSpriteRenderer then draw. The panel moves lower
 * while the chunin exam forest flags are set in the story data.
 */
package net.mcreator.iceeramen.gui.shinobi;

import java.util.Locale;

import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.ChatScreen;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Displays the direction and distance to the tracked village mission ring zone in the overworld.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class VillageMissionZoneHudOverlay {
	/**
	 * Panel size in GUI pixels, also used to centre it horizontally on the scaled window width.
	 */
	private static final int PANEL_W = 252;
	private static final int PANEL_H = 24;

	private VillageMissionZoneHudOverlay() {
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void render(RenderGameOverlayEvent.Post event) {
		// Only the ALL element pass is handled so the panel is drawn once per frame, and nothing
		// shows until client state holds a snapshot.
		if (event.getType() != RenderGameOverlayEvent.ElementType.ALL || !IceeMenuClientState.hasSnapshot())
			return;
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71474_y.field_74319_N)
			return;
		// Any open screen other than chat hides the panel.
		if (minecraft.field_71462_r != null && !(minecraft.field_71462_r instanceof ChatScreen)) return;
		if (minecraft.field_71439_g.field_70170_p == null
				|| !World.field_234918_g_.equals(minecraft.field_71439_g.field_70170_p.func_234923_W_())) return;

		CompoundNBT entry = trackedMissionEntry();
		// Only an active entry whose areaKind is VILLAGE_PVE_RING is shown; an empty compound from
		// trackedMissionEntry stops here.
		if (entry.isEmpty() || !entry.func_74767_n("active") || !"VILLAGE_PVE_RING".equals(entry.func_74779_i("areaKind"))) return;
		String village = safeVillage(entry.func_74779_i("village"));
		if (village.isEmpty() || !entry.func_74764_b("zoneCenterX") || !entry.func_74764_b("zoneCenterZ")
				|| !entry.func_74764_b("zoneMaxRadius")) return;

		double centerX = entry.func_74769_h("zoneCenterX");
		double centerZ = entry.func_74769_h("zoneCenterZ");
		// A missing zoneMinRadius reads as 0, so only the centre and max radius keys are required
		// above.
		double minRadius = Math.max(0.0D, entry.func_74769_h("zoneMinRadius"));
		// Keeps the ring at least one block wide: with min 40 and a stored max of 30, max becomes
		// 41.
		double maxRadius = Math.max(minRadius + 1.0D, entry.func_74769_h("zoneMaxRadius"));
		double dx = centerX - minecraft.field_71439_g.func_226277_ct_();
		double dz = centerZ - minecraft.field_71439_g.func_226281_cx_();
		// Distance is horizontal only; player height is ignored.
		double centerDistance = Math.sqrt(dx * dx + dz * dz);
		boolean tooClose = centerDistance <= minRadius;
		boolean validZone = centerDistance > minRadius && centerDistance <= maxRadius;
		boolean tooFar = centerDistance > maxRadius;
		// Green inside the ring, orange when too close to the centre, yellow when too far.
		int accent = validZone ? 0xFF34BA48 : tooClose ? 0xFFE86800 : 0xFFE8C100;
		String label = labelFor(village, dx, dz, centerDistance, maxRadius, tooClose, validZone, tooFar, minecraft.field_71439_g.func_213322_ci());
		int x = (minecraft.func_228018_at_().func_198107_o() - PANEL_W) / 2;
		// Drops the panel to y 36 so it sits below the forest HUD when that is active.
		int y = hasForestHudActive() ? 36 : 8;
		// Inside the safe zone the arrow points away from the center, toward the valid ring.
		double arrowDx = tooClose ? -dx : dx;
		double arrowDz = tooClose ? -dz : dz;
		ShinobiUi.drawAccentPanel(event.getMatrixStack(), x, y, PANEL_W, PANEL_H, accent);
		NavigationHudSpriteRenderer.drawDirection(event.getMatrixStack(), x + 13, y + 12,
				relativeDirectionIndex(arrowDx, arrowDz, minecraft.field_71439_g.field_70177_z), accent, validZone);
		ShinobiUi.drawCenteredFitted(event.getMatrixStack(), label.toUpperCase(Locale.ROOT), x + 139, y + 7, 198, 0.62F, 0.44F, accent);
	}

	/**
	 * Looks the tracked id up as a key in the missions compound first. If that yields nothing, it
	 * falls back to active_mission, but only when that mission's id equals the tracked id.
	 * Otherwise it returns an empty compound.
	 */
	private static CompoundNBT trackedMissionEntry() {
		CompoundNBT missions = IceeMenuClientState.getMissions();
		String tracked = missions.func_74779_i("tracked_mission_id");
		CompoundNBT entry = tracked.isEmpty() ? new CompoundNBT() : missions.func_74775_l(tracked);
		if (!entry.isEmpty()) return entry;
		CompoundNBT activeMission = missions.func_74775_l("active_mission");
		return tracked.equals(activeMission.func_74779_i("id")) ? activeMission : new CompoundNBT();
	}

	/**
	 * A distance is shown only when the player is beyond the ring and moving toward it, rounded up
	 * to the outer edge: at 130.2 blocks from the centre with max 100 it shows 31m.
	 */
	private static String labelFor(String village, double dx, double dz, double centerDistance, double maxRadius,
			boolean tooClose, boolean validZone, boolean tooFar, Vector3d motion) {
		if (validZone) return village + " Outskirts | VALID ZONE";
		if (tooClose) return village + " Safe Zone | TOO CLOSE";
		if (tooFar && isTravelingTowardZone(dx, dz, motion)) {
			int boundaryDistance = Math.max(0, (int) Math.ceil(centerDistance - maxRadius));
			return village + " Outskirts " + direction(dx, dz) + " | " + boundaryDistance + "m";
		}
		return village + " Outskirts | TOO FAR";
	}

	/**
	 * Counts as approaching when horizontal speed exceeds 0.02 per tick (squared 4e-4) and the
	 * motion's dot product with the offset to the centre is above 0.01.
	 */
	private static boolean isTravelingTowardZone(double dx, double dz, Vector3d motion) {
		if (motion == null) return false;
		double horizontalSpeedSq = motion.field_72450_a * motion.field_72450_a + motion.field_72449_c * motion.field_72449_c;
		return horizontalSpeedSq > 4.0e-4D && motion.field_72450_a * dx + motion.field_72449_c * dz > 0.01D;
	}

	private static boolean hasForestHudActive() {
		CompoundNBT chunin = IceeMenuClientState.getStory().func_74775_l("chunin_exam");
		return chunin.func_74767_n("forest_travel") || chunin.func_74767_n("forest_active");
	}

	private static String safeVillage(String village) {
		return village == null ? "" : village.trim();
	}

	/**
	 * Uses Minecraft axes, with +X east and +Z south. A single letter is used when one axis
	 * exceeds 1.65 times the other: dx 10, dz 5 gives E, while dx 10, dz 7 gives SE.
	 */
	private static String direction(double dx, double dz) {
		double absX = Math.abs(dx);
		double absZ = Math.abs(dz);
		String horizontal = dx >= 0.0D ? "E" : "W";
		String vertical = dz >= 0.0D ? "S" : "N";
		if (absX > absZ * 1.65D) return horizontal;
		if (absZ > absX * 1.65D) return vertical;
		return vertical + horizontal;
	}

	/**
	 * Converts the offset to a yaw angle, subtracts the player's yaw, wraps the result and snaps
	 * it to one of eight 45-degree steps. A relative angle of -90 rounds to -2, and floorMod turns
	 * that into 6.
	 */
	private static int relativeDirectionIndex(double dx, double dz, float playerYaw) {
		double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
		double relative = MathHelper.func_76138_g(targetYaw - playerYaw);
		return Math.floorMod((int) Math.round(relative / 45.0D), 8);
	}
}
