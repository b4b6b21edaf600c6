/*
 * Adds the fast-travel entry to the Xaero world map right-click menu for waypoints that resolve to
 * a village. For such a waypoint, every existing option is removed and a single option is added.
 * That option is active only while XaeroFastTravelWaypoints.canTravelNow is true, and choosing it
 * sends a fast-travel request for the resolved village.
 */
package net.mcreator.iceeramen.systems.integration.xaero;

import java.util.ArrayList;

import net.minecraft.client.gui.screen.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import xaero.map.gui.IRightClickableElement;
import xaero.map.gui.dropdown.rightclick.RightClickOption;
import xaero.map.mods.gui.Waypoint;

@OnlyIn(Dist.CLIENT)
public final class XaeroFastTravelWorldMapHooks {
    private XaeroFastTravelWorldMapHooks() {
    }

    public static void appendRightClickOption(Waypoint waypoint, IRightClickableElement target, ArrayList<RightClickOption> options) {
        if (waypoint == null || options == null) {
            return;
        }

        final String village = resolveVillage(waypoint);
        if (village.isEmpty()) {
            return;
        }

        options.clear();
        RightClickOption option = new RightClickOption(XaeroFastTravelWaypoints.fastTravelOptionLabel(), 0, target) {
            @Override
            public boolean isActive() {
                return XaeroFastTravelWaypoints.canTravelNow();
            }

            @Override
            public void onAction(Screen screen) {
                XaeroFastTravelWaypoints.requestFastTravel(village);
            }
        };
        options.add(option);
    }

    /**
     * Prefers the underlying minimap waypoint, recognised by symbol or legacy name. Otherwise the
     * world map waypoint's name goes through villageFromMarkerName, which also accepts a bare
     * village name such as "Rain".
     */
    private static String resolveVillage(Waypoint waypoint) {
        Object original = waypoint.getOriginal();
        if (original instanceof xaero.common.minimap.waypoints.Waypoint) {
            String village = XaeroFastTravelWaypoints.villageFromWaypoint((xaero.common.minimap.waypoints.Waypoint) original);
            if (!village.isEmpty()) {
                return village;
            }
        }
        return XaeroFastTravelWaypoints.villageFromMarkerName(waypoint.getName());
    }
}
