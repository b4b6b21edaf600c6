/*
 * Checks that the fast-travel warps in a menu snapshot become minimap waypoints. One test starts a
 * dedicated server with a client and both map mods loaded, and reads each marker's name with its
 * icon file. The other feeds hand-built snapshots straight to syncNow and checks that markers are
 * added, dropped and moved to follow each new snapshot. The helpers build a snapshot shaped as
 * fast_travel, then warps, then entries of name, x and y, and read the names in the current
 * waypoint set.
 */
package net.mcreator.iceeramen.systems.integration.xaero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;

import net.mcreator.iceeramen.client.ClientLaunch;
import net.mcreator.iceeramen.gui.scroll.ScreenClicks;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import xaero.common.XaeroMinimapSession;
import xaero.common.minimap.waypoints.Waypoint;

class XaeroFastTravelWaypointsTest {
	/**
	 * y is fixed at 70 and no z is written, so only the name and x vary from one warp to the next.
	 */
	private static CompoundNBT warp(String name, int x) {
		CompoundNBT warp = new CompoundNBT();
		warp.func_74778_a("name", name);
		warp.func_74768_a("x", x);
		warp.func_74768_a("y", 70);
		return warp;
	}

	private static CompoundNBT snapshot(CompoundNBT... warps) {
		ListNBT list = new ListNBT();
		for (CompoundNBT warp : warps)
			list.add(warp);
		CompoundNBT travel = new CompoundNBT();
		travel.func_218657_a("warps", list);
		CompoundNBT snapshot = new CompoundNBT();
		snapshot.func_218657_a("fast_travel", travel);
		return snapshot;
	}

	private static List<String> markers() {
		return XaeroMinimapSession.getCurrentSession().getWaypointsManager().getCurrentWorld().getCurrentSet().getList()
				.stream().map(Waypoint::getName).collect(Collectors.toList());
	}

	/**
	 * Joins name and icon pairs with spaces, cutting the icon texture path down to its file name,
	 * so the Leaf warp reads "Leaf:leaf.png".
	 */
	private static String markersWithIcons() {
		return XaeroMinimapSession.getCurrentSession().getWaypointsManager().getCurrentWorld().getCurrentSet().getList()
				.stream().map(waypoint -> waypoint.getName() + ":" + XaeroVillageIconSymbols.textureForSymbol(waypoint.getSymbol()).func_110623_a()
						.replace("textures/gui/village_icons/", ""))
				.collect(Collectors.joining(" "));
	}

	/**
	 * The menu snapshot the dedicated server sends (a background refresh, due within four ticks) reaches the minimap: the
	 * village warps, each marked with its village's icon.
	 */
	static String serverWarpsOnTheMinimap() {
		IceeMenuNetwork.sendSnapshot(ClientLaunch.launcher().getPlayer(), false);
		for (int tick = 0; tick < 4; tick++)
			ScreenClicks.frame();
		return markersWithIcons();
	}

	@Test
	void withXaeroLoadedTheServersWarpsBecomeMarkersWithVillageIcons() throws Exception {
		assertEquals("Leaf:leaf.png Sand:sand.png Stone:stone.png Cloud:cloud.png Mist:mist.png Rain:rain.png",
				ClientLaunch.start(List.of("--dedicated", "--client", "--mods", "xaerominimap,xaeroworldmap"), XaeroFastTravelWaypointsTest.class,
						"serverWarpsOnTheMinimap", "skiptutorial Player").result);
	}

	@Test
	void villageWarpsBecomeTheMinimapsMarkersAndFollowTheServer() {
		Minecraft minecraft = Minecraft.func_71410_x();
		// Before any client player is set, syncNow is expected to report false.
		assertFalse(XaeroFastTravelWaypoints.syncNow(snapshot(warp("leaf", 100))));
		minecraft.field_71439_g = new ClientPlayerEntity(minecraft, new ClientWorld(), null, new GameProfile(UUID.randomUUID(), "Player"));
		try {
			// The unknown "nowhere" warp gets no marker, and the lowercase ids come out
			// capitalized: "leaf" and "mist" become "Leaf" and "Mist".
			assertTrue(XaeroFastTravelWaypoints.syncNow(snapshot(warp("leaf", 100), warp("mist", -40), warp("nowhere", 0))));
			assertEquals(List.of("Leaf", "Mist"), markers());
			// A later snapshot replaces the set: Mist, missing from it, is removed, and Leaf's x
			// moves from 100 to 120.
			assertTrue(XaeroFastTravelWaypoints.syncNow(snapshot(warp("leaf", 120))));
			assertEquals(List.of("Leaf"), markers());
			assertEquals(120, XaeroMinimapSession.getCurrentSession().getWaypointsManager().getCurrentWorld().getCurrentSet()
					.getList().get(0).getX());
		} finally {
			// Clearing the client player leaves the shared Minecraft instance without one, as it
			// was before this test.
			minecraft.field_71439_g = null;
		}
	}
}
