/*
 * Mirrors the fast-travel warps from a server snapshot into the current Xaero minimap waypoint set
 * on the client, and supplies the lookups and the travel request used by the world map right-click
 * menu. syncNow reads the warps into one marker per village, removes stale or duplicate managed
 * waypoints, and adds or updates the rest. It saves and refreshes the map only when something
 * changed. A waypoint counts as managed when its symbol maps to a village or its name has the
 * legacy prefix and suffix. managedUpdateDepth counts nested begin/end pairs around waypoint
 * setters, so other code can ask isApplyingManagedUpdate whether a change is coming from this
 * class.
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
     * Legacy name wrapping, as in "IceeRamen Travel: Sand Village". New markers use the bare
     * village name (see markerName), so these constants only serve to recognise older waypoints,
     * which updateWaypoint then renames.
     */
    private static final String MARKER_PREFIX = "IceeRamen Travel: ";
    private static final String MARKER_SUFFIX = " Village";
    private static final String MENU_TEXT = "\u00a7f";
    /**
     * New and updated markers are forced to this visibility.
     */
    private static final WaypointVisibilityType MAP_ONLY_VISIBILITY = WaypointVisibilityType.WORLD_MAP_LOCAL;
    /**
     * Greater than zero only while this class is inside a begin/end pair; read by
     * isApplyingManagedUpdate.
     */
    private static int managedUpdateDepth;

    private XaeroFastTravelWaypoints() {
    }

    /**
     * Discards the result. Callers that need to know whether Xaero was reachable call syncNow.
     */
    public static void sync(CompoundNBT snapshot) {
        syncNow(snapshot);
    }

    /**
     * Returns false when there is nothing to sync or Xaero is not ready: no warps, a client not in
     * the overworld, or no session, manager, waypoint world or set. Returns true once the set was
     * reached, even if nothing changed, and XaeroFastTravelClientBridge treats that as success.
     */
    public static boolean syncNow(CompoundNBT snapshot) {
        CompoundNBT travel = getFastTravel(snapshot);
        ListNBT warps = travel.func_150295_c("warps", 10);
        if (warps.isEmpty() || !isClientInOverworld()) {
            return false;
        }

        XaeroMinimapSession session = XaeroMinimapSession.getCurrentSession();
        if (session == null) {
            return false;
        }

        WaypointsManager manager = session.getWaypointsManager();
        if (manager == null) {
            return false;
        }

        WaypointWorld waypointWorld = manager.getCurrentWorld();
        // Falls back to the auto-detected world when no world is current.
        if (waypointWorld == null) {
            waypointWorld = manager.getAutoWorld();
        }
        if (waypointWorld == null) {
            return false;
        }

        WaypointSet set = waypointWorld.getCurrentSet();
        if (set == null || set.getList() == null) {
            return false;
        }

        LinkedHashMap<String, WarpMarker> desired = readMarkers(warps);
        // Save and refresh run only when a waypoint was added, removed or altered, so repeated
        // syncs with the same warps write nothing to disk.
        boolean changed = upsertMarkers(set.getList(), desired);
        if (changed) {
            save(session, waypointWorld);
            requestWorldMapRefresh();
        }
        return true;
    }

    /**
     * Lenient form of villageFromLegacyMarkerName. A name without the legacy wrapping is still
     * canonicalised directly, so both "IceeRamen Travel: Sand Village" and "sand" yield "Sand",
     * while an unknown name yields an empty string.
     */
    public static String villageFromMarkerName(String name) {
        if (name == null || !name.startsWith(MARKER_PREFIX) || !name.endsWith(MARKER_SUFFIX)) {
            return canonicalVillage(name);
        }
        String village = name.substring(MARKER_PREFIX.length(), name.length() - MARKER_SUFFIX.length()).trim();
        return canonicalVillage(village);
    }

    public static String villageFromWaypoint(Waypoint waypoint) {
        if (waypoint == null) {
            return "";
        }
        // The symbol is checked first, and the name is only a fallback for legacy markers. Newly
        // created markers carry the bare village name, which villageFromLegacyMarkerName does not
        // accept.
        String village = XaeroVillageIconSymbols.villageForSymbol(waypoint.getSymbol());
        if (!village.isEmpty()) {
            return village;
        }
        return villageFromLegacyMarkerName(waypoint.getName());
    }

    public static boolean isManagedMarker(Waypoint waypoint) {
        return !villageFromWaypoint(waypoint).isEmpty();
    }

    public static boolean isApplyingManagedUpdate() {
        return managedUpdateDepth > 0;
    }

    public static boolean canTravelNow() {
        CompoundNBT travel = IceeMenuClientState.getFastTravel();
        // False both when the client has no fast-travel state yet and when can_travel is false.
        return !travel.isEmpty() && travel.func_74767_n("can_travel");
    }

    public static String fastTravelOptionLabel() {
        return MENU_TEXT + "Fast Travel";
    }

    public static boolean hasFastTravelState() {
        return !IceeMenuClientState.getFastTravel().isEmpty();
    }

    public static void requestFastTravel(String village) {
        // Unknown or blank names are dropped here, so only one of the six canonical village names
        // is ever sent to the server.
        String canonical = canonicalVillage(village);
        if (canonical.isEmpty()) {
            return;
        }
        IceeramenMod.PACKET_HANDLER.sendToServer(new IceeMenuNetwork.FastTravelC2SPacket(canonical));
    }

    private static CompoundNBT getFastTravel(CompoundNBT snapshot) {
        if (snapshot == null) {
            return new CompoundNBT();
        }
        // Accepts either a full snapshot holding a fast_travel compound or that compound itself.
        // Null gives an empty tag, which syncNow then reads as having no warps.
        return snapshot.func_74764_b("fast_travel") ? snapshot.func_74775_l("fast_travel") : snapshot;
    }

    /**
     * Keys are canonical village names in first-seen order. A later warp for the same village
     * replaces the earlier data but keeps its position: warps leaf, Sand, LEAF give Leaf (with the
     * third warp's coordinates) and then Sand. Warps with unknown names are skipped.
     */
    private static LinkedHashMap<String, WarpMarker> readMarkers(ListNBT warps) {
        LinkedHashMap<String, WarpMarker> markers = new LinkedHashMap<String, WarpMarker>();
        for (int index = 0; index < warps.size(); index++) {
            CompoundNBT warp = warps.func_150305_b(index);
            String village = canonicalVillage(warp.func_74779_i("name"));
            if (village.isEmpty()) {
                continue;
            }
            // A blank or missing symbol falls back to defaultSymbol for the village; otherwise the
            // trimmed symbol is used.
            String symbol = warp.func_74779_i("symbol");
            markers.put(
                village,
                new WarpMarker(
                    village,
                    warp.func_74762_e("x"),
                    warp.func_74762_e("y"),
                    warp.func_74762_e("z"),
                    symbol == null || symbol.trim().isEmpty() ? defaultSymbol(village) : symbol.trim(),
                    warp.func_74762_e("color")
                )
            );
        }
        return markers;
    }

    private static boolean upsertMarkers(ArrayList<Waypoint> waypoints, LinkedHashMap<String, WarpMarker> desired) {
        boolean changed = false;
        LinkedHashMap<String, Boolean> retainedManagedMarkers = new LinkedHashMap<String, Boolean>();

        // Walks backwards so that removing an entry does not shift the indices still to be
        // visited. For each village, the first copy seen (the one nearest the end of the list) is
        // kept, and earlier copies and villages no longer in desired are removed. For [Leaf, Sand,
        // Leaf] with desired {Leaf}, index 2 is kept, Sand at 1 is removed and the duplicate Leaf
        // at 0 is removed. Waypoints that are not managed are never touched.
        for (int index = waypoints.size() - 1; index >= 0; index--) {
            Waypoint waypoint = waypoints.get(index);
            String village = villageFromWaypoint(waypoint);
            if (!village.isEmpty() && (!desired.containsKey(village) || retainedManagedMarkers.containsKey(village))) {
                waypoints.remove(index);
                changed = true;
            } else if (!village.isEmpty()) {
                retainedManagedMarkers.put(village, Boolean.TRUE);
            }
        }

        // After the pass above each village has at most one managed waypoint, so findMarker's
        // first match is the only one.
        for (Map.Entry<String, WarpMarker> entry : desired.entrySet()) {
            WarpMarker marker = entry.getValue();
            Waypoint waypoint = findMarker(waypoints, marker.village);
            if (waypoint == null) {
                waypoint = new Waypoint(marker.x, marker.y, marker.z, markerName(marker.village), marker.symbol, marker.color);
                // The setters on a new waypoint also run inside a managed update, and finally
                // keeps the depth balanced if one of them throws.
                beginManagedUpdate();
                try {
                    waypoint.setVisibility(MAP_ONLY_VISIBILITY);
                    waypoint.setYIncluded(true);
                    waypoint.setDisabled(false);
                    waypoint.setTemporary(false);
                } finally {
                    endManagedUpdate();
                }
                // Appended at the end of the list, after any existing waypoints.
                waypoints.add(waypoint);
                changed = true;
                continue;
            }

            changed |= updateWaypoint(waypoint, marker);
        }

        return changed;
    }

    private static Waypoint findMarker(ArrayList<Waypoint> waypoints, String village) {
        for (Waypoint waypoint : waypoints) {
            if (village.equals(villageFromWaypoint(waypoint))) {
                return waypoint;
            }
        }
        return null;
    }

    /**
     * Each field is written only when it differs, so the returned flag is true just when something
     * actually changed. Legacy names are rewritten to the bare village name here, and both
     * initials and symbol are set to the marker symbol.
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
        } finally {
            endManagedUpdate();
        }
        return changed;
    }

    private static void beginManagedUpdate() {
        managedUpdateDepth++;
    }

    private static void endManagedUpdate() {
        // Never drops below zero. Without this, an unmatched end followed by a begin would leave
        // the depth at zero and isApplyingManagedUpdate would report false during a managed
        // update.
        if (managedUpdateDepth > 0) {
            managedUpdateDepth--;
        }
    }

    private static void save(XaeroMinimapSession session, WaypointWorld waypointWorld) {
        try {
            // A failed save is logged at debug level and not rethrown, so syncNow still returns
            // true and the in-memory waypoints keep the change.
            session.getModMain().getSettings().saveWaypoints(waypointWorld);
        } catch (IOException exception) {
            IceeramenMod.LOGGER.debug("IceeRamen could not save Xaero village waypoints.", exception);
        }
    }

    private static void requestWorldMapRefresh() {
        // Looked up by reflection so this class has no link-time dependency on the world map mod.
        // Any failure, including a missing class, field or method, is ignored.
        try {
            Class<?> supportMods = Class.forName("xaero.map.mods.SupportMods");
            Object xaeroMinimap = supportMods.getField("xaeroMinimap").get(null);
            if (xaeroMinimap != null) {
                xaeroMinimap.getClass().getMethod("requestWaypointsRefresh").invoke(xaeroMinimap);
            }
        } catch (Exception | LinkageError ignored) {
            // World map mod is absent or incompatible.
        }
    }

    private static boolean isClientInOverworld() {
        Minecraft minecraft = Minecraft.func_71410_x();
        // The null checks cover calls made before a client player and world exist. After them, the
        // player's world key is compared with World.field_234918_g_.
        return minecraft != null
            && minecraft.field_71439_g != null
            && minecraft.field_71439_g.field_70170_p != null
            && World.field_234918_g_.equals(minecraft.field_71439_g.field_70170_p.func_234923_W_());
    }

    private static String markerName(String village) {
        // Markers are named by the village alone, such as "Leaf", so recognising them relies on
        // the symbol in villageFromWaypoint.
        return village;
    }

    /**
     * Strict form: returns an empty string unless the name has both the legacy prefix and suffix.
     * "IceeRamen Travel: Mist Village" gives "Mist".
     */
    private static String villageFromLegacyMarkerName(String name) {
        if (name == null || !name.startsWith(MARKER_PREFIX) || !name.endsWith(MARKER_SUFFIX)) {
            return "";
        }

        String village = name.substring(MARKER_PREFIX.length(), name.length() - MARKER_SUFFIX.length()).trim();
        return canonicalVillage(village);
    }

    private static String canonicalVillage(String value) {
        // Trims and matches case-insensitively against six village names, returning a fixed
        // capitalisation, so " sAnD " gives "Sand". Null, blank or any other text gives an empty
        // string, which callers use to mean "not a village".
        String clean = value == null ? "" : value.trim();
        String lower = clean.toLowerCase(Locale.ROOT);
        if ("leaf".equals(lower)) {
            return "Leaf";
        }
        if ("sand".equals(lower)) {
            return "Sand";
        }
        if ("stone".equals(lower)) {
            return "Stone";
        }
        if ("cloud".equals(lower)) {
            return "Cloud";
        }
        if ("mist".equals(lower)) {
            return "Mist";
        }
        if ("rain".equals(lower)) {
            return "Rain";
        }
        return "";
    }

    private static String defaultSymbol(String village) {
        String symbol = XaeroVillageIconSymbols.symbolForVillage(village);
        // The marker uses "?" when XaeroVillageIconSymbols has no symbol for the village.
        return symbol.isEmpty() ? "?" : symbol;
    }

    /**
     * Immutable per-village target values read from one warp entry.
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
