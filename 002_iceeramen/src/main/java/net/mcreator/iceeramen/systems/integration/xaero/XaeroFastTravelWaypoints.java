/*
 * Client-only bridge that mirrors the server's fast-travel warp list into Xaero minimap waypoints
 * and answers menu queries about fast-travel state. syncNow reads warps from a snapshot and
 * reaches the current waypoint set through the minimap session. It then removes stale or duplicate
 * village markers and inserts or updates one marker per wanted village, saving and asking the
 * world map to refresh only when something changed. Village names are normalised to six fixed
 * names, and any other name is ignored. managedUpdateDepth counts waypoint edits made here, which
 * callers can detect through isApplyingManagedUpdate.
 */
package net.mcreator.iceeramen.systems.integration.xaero;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import xaero.common.XaeroMinimapSession;
import xaero.common.minimap.waypoints.Waypoint;
import xaero.common.minimap.waypoints.WaypointSet;
import xaero.common.minimap.waypoints.WaypointVisibilityType;
import xaero.common.minimap.waypoints.WaypointWorld;
import xaero.common.minimap.waypoints.WaypointsManager;

@OnlyIn(Dist.CLIENT)
public final class XaeroFastTravelWaypoints {
	/**
	 * The prefix and suffix are only used to recognise older marker names, since markerName now
	 * returns the bare village.
	 */
	private static final String MARKER_PREFIX = "IceeRamen Travel: ";
	private static final String MARKER_SUFFIX = " Village";
	private static final String MENU_TEXT = "\u00a7f";
	/**
	 * Applied to every managed marker, both on creation and on each update.
	 */
	private static final WaypointVisibilityType MAP_ONLY_VISIBILITY = WaypointVisibilityType.WORLD_MAP_LOCAL;
	// Greater than zero while this class itself is modifying waypoints
	private static int managedUpdateDepth;

	private XaeroFastTravelWaypoints() {
	}

	public static void sync(CompoundNBT snapshot) {
		syncNow(snapshot);
	}

	/**
	 * Returns true once a waypoint set is reached, even when nothing changed. It returns false
	 * when the warp list is empty, the player is outside the overworld, or any Xaero object is
	 * missing; in that case existing markers are left untouched.
	 */
	public static boolean syncNow(CompoundNBT snapshot) {
		CompoundNBT travel = getFastTravel(snapshot);
		// Type 10 selects compound entries.
		ListNBT warps = travel.func_150295_c("warps", 10);
		if (warps.isEmpty() || !isClientInOverworld())
			return false;
		XaeroMinimapSession session = XaeroMinimapSession.getCurrentSession();
		if (session == null)
			return false;
		WaypointsManager manager = session.getWaypointsManager();
		if (manager == null)
			return false;
		WaypointWorld waypointWorld = manager.getCurrentWorld();
		if (waypointWorld == null)
			waypointWorld = manager.getAutoWorld();
		if (waypointWorld == null)
			return false;
		WaypointSet set = waypointWorld.getCurrentSet();
		if (set == null || set.getList() == null)
			return false;
		// Keyed by canonical village, so a later warp for the same village replaces the earlier
		// one's data but keeps its position.
		LinkedHashMap<String, WarpMarker> desired = readMarkers(warps);
		boolean changed = upsertMarkers(set.getList(), desired);
		if (changed) {
			save(session, waypointWorld);
			requestWorldMapRefresh();
		}
		return true;
	}

	/**
	 * Unlike the legacy parser, a name without the prefix and suffix is canonicalised whole, so
	 * "leaf" gives "Leaf" and "IceeRamen Travel: Sand Village" gives "Sand".
	 */
	public static String villageFromMarkerName(String name) {
		if (name == null || !name.startsWith(MARKER_PREFIX) || !name.endsWith(MARKER_SUFFIX))
			return canonicalVillage(name);
		String village = name.substring(MARKER_PREFIX.length(), name.length() - MARKER_SUFFIX.length()).trim();
		return canonicalVillage(village);
	}

	public static String villageFromWaypoint(Waypoint waypoint) {
		if (waypoint == null)
			return "";
		// An icon symbol match takes priority over the name.
		String village = XaeroVillageIconSymbols.villageForSymbol(waypoint.getSymbol());
		if (!village.isEmpty())
			return village;
		return villageFromLegacyMarkerName(waypoint.getName());
	}

	public static boolean isManagedMarker(Waypoint waypoint) {
		return !villageFromWaypoint(waypoint).isEmpty();
	}

	public static boolean isApplyingManagedUpdate() {
		return managedUpdateDepth > 0;
	}

	/**
	 * Also returns true when the snapshot said only the cooldown blocked travel and the client
	 * countdown has since run out. For example, eligible_without_cooldown true, remaining_ticks
	 * 200 and a local count of 0 gives true.
	 */
	public static boolean canTravelNow() {
		CompoundNBT travel = IceeMenuClientState.getFastTravel();
		if (travel.isEmpty())
			return false;
		if (travel.func_74767_n("can_travel"))
			return true;
		return travel.func_74767_n("eligible_without_cooldown") && travel.func_74763_f("remaining_ticks") > 0L
				&& IceeMenuClientState.getFastTravelRemainingTicks() <= 0L;
	}

	public static String fastTravelOptionLabel() {
		int remainingSeconds = IceeMenuClientState.getFastTravelRemainingSeconds();
		// With 75 seconds left the label ends in "Fast Travel (1m 15s)"; at 0 or less there is no
		// suffix.
		return MENU_TEXT + "Fast Travel" + (remainingSeconds > 0 ? " (" + formatDuration(remainingSeconds) + ")" : "");
	}

	public static boolean hasFastTravelState() {
		return !IceeMenuClientState.getFastTravel().isEmpty();
	}

	public static void requestFastTravel(String village) {
		String canonical = canonicalVillage(village);
		if (canonical.isEmpty())
			return;
		IceeramenMod.PACKET_HANDLER.sendToServer(new IceeMenuNetwork.FastTravelC2SPacket(canonical));
	}

	private static CompoundNBT getFastTravel(CompoundNBT snapshot) {
		if (snapshot == null)
			return new CompoundNBT();
		// Accepts either a full snapshot holding a "fast_travel" compound or that compound passed
		// directly.
		return snapshot.func_74764_b("fast_travel") ? snapshot.func_74775_l("fast_travel") : snapshot;
	}

	private static String formatDuration(int seconds) {
		int safeSeconds = Math.max(0, seconds);
		// Negative input is clamped to zero and seconds are padded to two digits, so 125 gives "2m
		// 05s".
		return safeSeconds / 60 + "m " + (safeSeconds % 60 < 10 ? "0" : "") + safeSeconds % 60 + "s";
	}

	private static LinkedHashMap<String, WarpMarker> readMarkers(ListNBT warps) {
		LinkedHashMap<String, WarpMarker> markers = new LinkedHashMap<>();
		for (int index = 0; index < warps.size(); index++) {
			CompoundNBT warp = warps.func_150305_b(index);
			String village = canonicalVillage(warp.func_74779_i("name"));
			if (village.isEmpty())
				continue;
			String symbol = warp.func_74779_i("symbol");
			// A blank or missing symbol falls back to the village's icon, or "?" if it has none;
			// coordinates and color read as 0 when absent.
			markers.put(village, new WarpMarker(village, warp.func_74762_e("x"), warp.func_74762_e("y"), warp.func_74762_e("z"),
					symbol == null || symbol.trim().isEmpty() ? defaultSymbol(village) : symbol.trim(), warp.func_74762_e("color")));
		}
		return markers;
	}

	private static boolean upsertMarkers(ArrayList<Waypoint> waypoints, LinkedHashMap<String, WarpMarker> desired) {
		boolean changed = false;
		LinkedHashMap<String, Boolean> retainedManagedMarkers = new LinkedHashMap<>();
		// Drop managed markers that are no longer wanted or duplicated, keeping the last one per village
		for (int index = waypoints.size() - 1; index >= 0; index--) {
			Waypoint waypoint = waypoints.get(index);
			String village = villageFromWaypoint(waypoint);
			if (village.isEmpty())
				continue;
			if (!desired.containsKey(village) || retainedManagedMarkers.containsKey(village)) {
				waypoints.remove(index);
				changed = true;
			} else
				retainedManagedMarkers.put(village, Boolean.TRUE);
		}
		// After the first pass at most one marker per village remains, so findMarker returns that
		// survivor or null.
		for (Map.Entry<String, WarpMarker> entry : desired.entrySet()) {
			WarpMarker marker = entry.getValue();
			Waypoint waypoint = findMarker(waypoints, marker.village);
			if (waypoint == null) {
				waypoint = new Waypoint(marker.x, marker.y, marker.z, markerName(marker.village), marker.symbol, marker.color);
				// These setter calls are wrapped so that isApplyingManagedUpdate reports true
				// while they run.
				beginManagedUpdate();
				try {
					waypoint.setVisibility(MAP_ONLY_VISIBILITY);
					waypoint.setYIncluded(true);
					waypoint.setDisabled(false);
					waypoint.setTemporary(false);
				} finally {
					endManagedUpdate();
				}
				waypoints.add(waypoint);
				changed = true;
			} else
				changed |= updateWaypoint(waypoint, marker);
		}
		return changed;
	}

	private static Waypoint findMarker(ArrayList<Waypoint> waypoints, String village) {
		for (Waypoint waypoint : waypoints)
			if (village.equals(villageFromWaypoint(waypoint)))
				return waypoint;
		return null;
	}

	/**
	 * Writes only the fields that differ, and the symbol goes into both initials and symbol.
	 * Because endManagedUpdate runs in finally, the depth drops even if a setter throws.
	 */
	private static boolean updateWaypoint(Waypoint waypoint, WarpMarker marker) {
		boolean changed = false;
		beginManagedUpdate();
		try {
			if (waypoint.getX() != marker.x) {
				waypoint.setX(marker.x);
				changed = true;
			}
			if (waypoint.getY() != marker.y) {
				waypoint.setY(marker.y);
				changed = true;
			}
			if (waypoint.getZ() != marker.z) {
				waypoint.setZ(marker.z);
				changed = true;
			}
			String name = markerName(marker.village);
			if (!name.equals(waypoint.getName())) {
				waypoint.setName(name);
				changed = true;
			}
			if (!marker.symbol.equals(waypoint.getInitials())) {
				waypoint.setInitials(marker.symbol);
				changed = true;
			}
			if (!marker.symbol.equals(waypoint.getSymbol())) {
				waypoint.setSymbol(marker.symbol);
				changed = true;
			}
			if (waypoint.getColor() != marker.color) {
				waypoint.setColor(marker.color);
				changed = true;
			}
			if (waypoint.getVisibility() != MAP_ONLY_VISIBILITY) {
				waypoint.setVisibility(MAP_ONLY_VISIBILITY);
				changed = true;
			}
			if (waypoint.isDisabled()) {
				waypoint.setDisabled(false);
				changed = true;
			}
			if (waypoint.isTemporary()) {
				waypoint.setTemporary(false);
				changed = true;
			}
			if (!waypoint.isYIncluded()) {
				waypoint.setYIncluded(true);
				changed = true;
			}
			return changed;
		} finally {
			endManagedUpdate();
		}
	}

	private static void beginManagedUpdate() {
		managedUpdateDepth++;
	}

	private static void endManagedUpdate() {
		// The guard keeps the depth from going negative on an unmatched end.
		if (managedUpdateDepth > 0)
			managedUpdateDepth--;
	}

	private static void save(XaeroMinimapSession session, WaypointWorld waypointWorld) {
		try {
			session.getModMain().getSettings().saveWaypoints(waypointWorld);
		} catch (IOException exception) {
			// A failed save is only logged at debug level, and the edited markers stay in memory.
			IceeramenMod.LOGGER.debug("IceeRamen could not save Xaero village waypoints.", exception);
		}
	}

	// Reflective so the world map mod stays optional
	private static void requestWorldMapRefresh() {
		// Any missing class, field or method, and any linkage error, is swallowed, so the refresh
		// is simply skipped.
		try {
			Class<?> supportMods = Class.forName("xaero.map.mods.SupportMods");
			Object xaeroMinimap = supportMods.getField("xaeroMinimap").get(null);
			if (xaeroMinimap != null)
				xaeroMinimap.getClass().getMethod("requestWaypointsRefresh").invoke(xaeroMinimap);
		} catch (Exception | LinkageError ignored) {
		}
	}

	private static boolean isClientInOverworld() {
		Minecraft minecraft = Minecraft.func_71410_x();
		// The player and its world are checked for null before their dimension key is compared
		// with the overworld key.
		return minecraft != null && minecraft.field_71439_g != null && minecraft.field_71439_g.field_70170_p != null
				&& World.field_234918_g_.equals(minecraft.field_71439_g.field_70170_p.func_234923_W_());
	}

	private static String markerName(String village) {
		// Markers are named by the bare village, so updateWaypoint renames older prefixed markers
		// such as "IceeRamen Travel: Leaf Village" to "Leaf".
		return village;
	}

	private static String villageFromLegacyMarkerName(String name) {
		if (name == null || !name.startsWith(MARKER_PREFIX) || !name.endsWith(MARKER_SUFFIX))
			return "";
		String village = name.substring(MARKER_PREFIX.length(), name.length() - MARKER_SUFFIX.length()).trim();
		return canonicalVillage(village);
	}

	private static String canonicalVillage(String value) {
		// Matching is trimmed and case-insensitive: " LEAF " gives "Leaf", while null, blank or
		// any other name gives "".
		String clean = value == null ? "" : value.trim();
		String lower = clean.toLowerCase(Locale.ROOT);
		if ("leaf".equals(lower))
			return "Leaf";
		if ("sand".equals(lower))
			return "Sand";
		if ("stone".equals(lower))
			return "Stone";
		if ("cloud".equals(lower))
			return "Cloud";
		if ("mist".equals(lower))
			return "Mist";
		if ("rain".equals(lower))
			return "Rain";
		return "";
	}

	private static String defaultSymbol(String village) {
		String symbol = XaeroVillageIconSymbols.symbolForVillage(village);
		return symbol.isEmpty() ? "?" : symbol;
	}

	/**
	 * Holds the immutable target state of one village marker as read from the snapshot.
	 */
	private static final class WarpMarker {
		private final String village;
		private final int x;
		private final int y;
		private final int z;
		private final String symbol;
		private final int color;

		private WarpMarker(String village, int x, int y, int z, String symbol, int color) {
			this.village = village;
			this.x = x;
			this.y = y;
			this.z = z;
			this.symbol = symbol;
			this.color = color;
		}
	}
}
