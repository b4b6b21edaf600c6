/*
 * Fills a caller-supplied map with one ordered page list for each of the six hub sections,
 * constructing a new page object for every entry. The order pages are passed to put is the order
 * they keep in their section's list. Whether a page actually appears is left to its own visible()
 * check.
 */
package net.mcreator.iceeramen.gui.scroll.hub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.mcreator.iceeramen.gui.scroll.hub.pages.ActivityPage;
import net.mcreator.iceeramen.gui.scroll.hub.pages.ArenaPage;
import net.mcreator.iceeramen.gui.scroll.hub.pages.BoardPage;
import net.mcreator.iceeramen.gui.scroll.hub.pages.BuildsPage;
import net.mcreator.iceeramen.gui.scroll.hub.pages.ClanMissionsPage;
import net.mcreator.iceeramen.gui.scroll.hub.pages.CollectionsPage;
import net.mcreator.iceeramen.gui.scroll.hub.pages.DnaCollectionPage;
import net.mcreator.iceeramen.gui.scroll.hub.pages.DungeonsPage;
import net.mcreator.iceeramen.gui.scroll.hub.pages.GoRoguePage;
import net.mcreator.iceeramen.gui.scroll.hub.pages.LabPage;
import net.mcreator.iceeramen.gui.scroll.hub.pages.LoadoutPage;
import net.mcreator.iceeramen.gui.scroll.hub.pages.PartyPage;
import net.mcreator.iceeramen.gui.scroll.hub.pages.ProfilePage;
import net.mcreator.iceeramen.gui.scroll.hub.pages.RewardsPage;
import net.mcreator.iceeramen.gui.scroll.hub.pages.SettingsPage;
import net.mcreator.iceeramen.gui.scroll.hub.pages.ShopPage;
import net.mcreator.iceeramen.gui.scroll.hub.pages.SquadPage;
import net.mcreator.iceeramen.gui.scroll.hub.pages.StatsPage;
import net.mcreator.iceeramen.gui.scroll.hub.pages.StoryPage;
import net.mcreator.iceeramen.gui.scroll.hub.pages.TailedBeastPage;
import net.mcreator.iceeramen.gui.scroll.hub.pages.TradePage;
import net.mcreator.iceeramen.gui.scroll.hub.pages.TreePage;
import net.mcreator.iceeramen.gui.scroll.hub.pages.VaultPage;
import net.mcreator.iceeramen.gui.scroll.hub.pages.VillageStandingsPage;

/**
 * Assembles the hub's page registry: which pages belong to each top-level
 * section and in what order. Visibility stays a per-page predicate
 * ({@link HubPage#visible()}).
 */
final class HubPages {
	/**
	 * Each call builds fresh page instances, so calling it twice gives the map new objects rather
	 * than sharing the earlier ones.
	 */
	static void register(Map<HubSection, List<HubPage>> pages) {
		put(pages, HubSection.SHINOBI, new ProfilePage(), new StatsPage(), new BuildsPage(),
				new SettingsPage(), new TailedBeastPage());
		put(pages, HubSection.JUTSU, new LoadoutPage(), new TreePage(), new CollectionsPage());
		put(pages, HubSection.BLOODLINE, new LabPage(), new DnaCollectionPage());
		put(pages, HubSection.MISSIONS, new StoryPage(), new ClanMissionsPage(), new BoardPage(),
				new DungeonsPage(), new ArenaPage(), new VillageStandingsPage());
		put(pages, HubSection.VILLAGE, new PartyPage(), new SquadPage(), new TradePage(),
				new GoRoguePage());
		// The vault page registered here is the target that HubRouter's vault and store-return
		// entry points open with the id "vault".
		put(pages, HubSection.TREASURY, new ShopPage(), new VaultPage(), new RewardsPage(), new ActivityPage());
	}

	private static void put(Map<HubSection, List<HubPage>> pages,
			HubSection section, HubPage... list) {
		// The varargs are copied into a growable ArrayList, so the stored list can have pages
		// added or removed later.
		List<HubPage> out = new ArrayList<>();
		for (HubPage p : list) {
			out.add(p);
		}
		// Map.put replaces any list already stored for this section instead of merging with it.
		pages.put(section, out);
	}

	/**
	 * Private constructor; the class only offers static helpers.
	 */
	private HubPages() {
	}
}
