package net.mcreator.iceeramen.gui.shinobi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.client.ClientLaunch;
import net.mcreator.iceeramen.client.market.BuilderMarketClientState;
import net.mcreator.iceeramen.client.market.SeedMarketClientState;
import net.mcreator.iceeramen.client.pasture.PastureClientState;
import net.mcreator.iceeramen.gui.scroll.ScreenClicks;
import net.mcreator.iceeramen.systems.blacksmithing.ArmorForgeContent;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityContent;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.mcreator.iceeramen.systems.market.BuilderMarketContent;
import net.mcreator.iceeramen.systems.market.BuilderMerchantEntity;
import net.mcreator.iceeramen.systems.market.SeedMarketContent;
import net.mcreator.iceeramen.systems.market.SeedMarketNetwork;
import net.mcreator.iceeramen.systems.market.SeedMerchantEntity;
import net.mcreator.iceeramen.systems.pasture.PastureContent;
import net.mcreator.iceeramen.systems.pasture.PastureFootprint;
import net.mcreator.iceeramen.systems.pasture.PastureNetwork;
import net.mcreator.iceeramen.systems.pasture.PastureTileEntity;
import net.mcreator.iceeramen.systems.items.VillageArmorItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Each management screen opened at its block or merchant (by the inventory key where the job is the key's, else by the
 * message its client interaction sends), answering clicks in a row with the messages they send (each handled in the
 * server tick of the frame after it).
 */
class ManagementScreensTest {
	/** The inventory key (GLFW key code), which opens the block or merchant the player stands at. */
	private static final int INVENTORY_KEY = 69;

	private static ServerPlayerEntity player() {
		return ClientLaunch.launcher().getPlayer();
	}

	/** The player steps there (its client, and the server as the client's move reaches it), then a tick brings it the blocks around. */
	private static void standAt(double x, double y, double z) {
		player().func_70107_b(x, y, z);
		Minecraft.func_71410_x().field_71439_g.func_70107_b(x, y, z);
		ScreenClicks.frame();
	}

	/** The entity as the server's tracking shows it to the client: one of its type, same id and place, in the client world. */
	private static void showToClient(Entity entity) {
		ClientWorld world = Minecraft.func_71410_x().field_71441_e;
		Entity copy = entity.func_200600_R().func_200721_a(world);
		copy.func_145769_d(entity.func_145782_y());
		copy.func_70107_b(entity.func_226277_ct_(), entity.func_226278_cu_(), entity.func_226281_cx_());
		world.func_217411_a(copy.func_145782_y(), copy);
	}

	private static String screen() {
		Object screen = Minecraft.func_71410_x().field_71462_r;
		return screen == null ? "none" : screen.getClass().getSimpleName();
	}

	/**
	 * The inventory key at the forge opens it; it crafts the recipe picked on its screen from the player's leather and
	 * wool (any colour the game's wool tag holds), once a click, then reinforces the first pair with iron.
	 */
	static String armorForge() throws Exception {
		return craftBoots(13, 9);
	}

	static String armorForgeWithoutWool() throws Exception {
		return craftBoots(7, 0);
	}

	private static String craftBoots(int leather, int wool) throws Exception {
		ServerPlayerEntity player = player();
		StandInTerrain.floor(player.field_70170_p, -40, 64, 40, 4);
		StandInTerrain.useOn(player, ArmorForgeContent.ARMOR_FORGE_ITEM, new BlockPos(-40, 63, 40));
		standAt(-39.5, 64, 42.5);
		Item redWool = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft:red_wool"));
		player.field_71071_by.func_70441_a(new ItemStack(Items.field_151116_aA, leather));
		player.field_71071_by.func_70441_a(new ItemStack(Items.field_151042_j, 60));
		if (wool > 0) {
			player.field_71071_by.func_70441_a(new ItemStack(Items.field_221603_aE, wool - 4));
			player.field_71071_by.func_70441_a(new ItemStack(redWool, 4));
		}
		ScreenClicks.press(INVENTORY_KEY);
		String opened = screen();
		ScreenClicks.frames(300);
		ScreenClicks.click("af.recipe.leaf_armor_boots");
		ScreenClicks.click("af.craft.go");
		ScreenClicks.frames(100);
		ScreenClicks.click("af.craft.go");
		ScreenClicks.frames(100);
		ScreenClicks.click("af.tab.upgrade");
		ScreenClicks.frames(100);
		ScreenClicks.click("af.inv.");
		ScreenClicks.click("af.upgrade.go");
		ScreenClicks.frames(100);
		long armor = player.field_71071_by.field_70462_a.stream().filter(s -> s.func_77973_b() instanceof VillageArmorItem).count();
		return opened + " " + armor + " " + player.field_71071_by.func_213901_a(Items.field_151116_aA) + " "
				+ (player.field_71071_by.func_213901_a(Items.field_221603_aE) + player.field_71071_by.func_213901_a(redWool)) + " "
				+ player.field_71071_by.func_213901_a(Items.field_151042_j);
	}

	/** The inventory key at a facility opens its screen, whose COLLECT takes the stored ore. */
	static String miningFacility() throws Exception {
		return collectOre(2500);
	}

	static String miningFacilityJustBuilt() throws Exception {
		return collectOre(0);
	}

	private static String collectOre(int ticks) throws Exception {
		ServerPlayerEntity player = player();
		ServerWorld world = (ServerWorld) player.field_70170_p;
		StandInTerrain.floor(world, 0, 64, 0, 12);
		player.func_70107_b(0.5, 64, -8.5);
		StandInTerrain.useOn(player, MiningFacilityContent.CHAKRA_FACILITY_ITEM, new BlockPos(0, 63, 0));
		for (int tick = 0; tick < ticks; tick++)
			ClientLaunch.launcher().getServer().func_71217_p(() -> true);
		standAt(0.5, 64, -8.5);
		ScreenClicks.press(INVENTORY_KEY);
		String opened = screen();
		ScreenClicks.frames(300);
		ScreenClicks.click("mf.collect");
		ScreenClicks.frames(100);
		int ore = player.field_71071_by.func_213901_a(MiningFacilityContent.CHAKRA_ORE);
		ScreenClicks.click("mf.close");
		return opened + " " + ore + " " + screen();
	}

	/** Holding the interaction on a pasture opens its screen, where the player picks the cows it keeps, then sheep instead. */
	static String pasture() throws Exception {
		ServerPlayerEntity player = player();
		ServerWorld world = (ServerWorld) player.field_70170_p;
		StandInTerrain.floor(world, 100, 64, 100, 16);
		player.func_70107_b(100.5, 64, 88.5);
		StandInTerrain.useOn(player, PastureContent.PASTURE_ITEM, new BlockPos(100, 63, 100));
		PastureTileEntity tile = (PastureTileEntity) world.func_175625_s(new BlockPos(100, 64, 100));
		for (int tick = 0; tick < 20; tick++)
			ClientLaunch.launcher().getServer().func_71217_p(() -> true);
		Vector3d hotspot = PastureFootprint.interactionBounds(tile.func_174877_v(), tile.getFacing()).func_189972_c();
		player.func_70107_b(hotspot.field_72450_a + tile.getFacing().func_82601_c() * 4, 64, hotspot.field_72449_c + tile.getFacing().func_82599_e() * 4);
		StandInTerrain.aimAt(player, hotspot);
		PastureNetwork.sendInteraction(tile.getPastureId(), tile.func_174877_v(), PastureNetwork.InteractionAction.START, 1);
		PastureNetwork.sendInteraction(tile.getPastureId(), tile.func_174877_v(), PastureNetwork.InteractionAction.RELEASE, 1);
		ScreenClicks.frame();
		String opened = screen();
		ScreenClicks.frames(300);
		String before = String.valueOf(PastureClientState.getSnapshot(tile.getPastureId()).getPrimarySpecies());
		ScreenClicks.click("pas.cows");
		ScreenClicks.frames(100);
		String cows = String.valueOf(PastureClientState.getSnapshot(tile.getPastureId()).getPrimarySpecies());
		ScreenClicks.click("pas.sheep");
		ScreenClicks.frames(100);
		return opened + " " + before + " " + cows + " " + PastureClientState.getSnapshot(tile.getPastureId()).getPrimarySpecies();
	}

	/** The inventory key at a builder merchant opens the market with the catalog's offers; the first pack is bought twice, a third is beyond the Ryo. */
	static String builderMarket() throws Exception {
		ServerPlayerEntity player = player();
		ServerWorld world = (ServerWorld) player.field_70170_p;
		BuilderMerchantEntity merchant = BuilderMarketContent.BUILDER_MERCHANT.func_200721_a(world);
		merchant.func_70107_b(player.func_226277_ct_(), player.func_226278_cu_(), player.func_226281_cx_() + 2);
		world.func_217376_c(merchant);
		showToClient(merchant);
		ScreenClicks.press(INVENTORY_KEY);
		String opened = screen() + " " + BuilderMarketClientState.getSnapshot().getOffers().size() + " "
				+ BuilderMarketClientState.getSnapshot().getCatalogStatus();
		ScreenClicks.frames(300);
		for (int purchase = 0; purchase < 3; purchase++) {
			ScreenClicks.click("mkt.buy.");
			// The market answers one action in 10 ticks.
			for (int tick = 0; tick < 10; tick++)
				ScreenClicks.frame();
		}
		String bought = BossDropEconomyService.getRyo(player) + " "
				+ player.field_71071_by.func_213901_a(ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft:acacia_fence")));
		ScreenClicks.click("mkt.close");
		return opened + " " + bought + " " + screen();
	}

	/** A seed merchant's market opens with its vanilla offers; a potato and a melon seed pack are bought, a carrot pack is beyond the Ryo left (the screen holds its buy back). */
	static String seedMarket() throws Exception {
		ServerPlayerEntity player = player();
		SeedMerchantEntity merchant = SeedMarketContent.SEED_MERCHANT.func_200721_a(player.field_70170_p);
		merchant.func_70107_b(player.func_226277_ct_(), player.func_226278_cu_(), player.func_226281_cx_() + 2);
		player.field_70170_p.func_217376_c(merchant);
		SeedMarketNetwork.sendOpen(merchant.func_145782_y());
		ScreenClicks.frame();
		String opened = screen() + " " + SeedMarketClientState.getSnapshot().getCompatibilityStatus() + " "
				+ SeedMarketClientState.getSnapshot().getOffers().size();
		ScreenClicks.frames(300);
		for (String offer : new String[] {"potato_pack", "melon_seeds_pack", "carrot_pack"}) {
			ScreenClicks.click("mkt.buy." + offer);
			// The market answers one action in 10 ticks.
			for (int tick = 0; tick < 10; tick++)
				ScreenClicks.frame();
		}
		StringBuilder bought = new StringBuilder(opened + " " + BossDropEconomyService.getRyo(player));
		for (String item : new String[] {"potato", "melon_seeds", "carrot"})
			bought.append(' ').append(player.field_71071_by.func_213901_a(ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", item))));
		return bought.toString();
	}

	@Test
	void theArmorForgeScreenCraftsThePickedRecipeAndUpgradesIt() throws Exception {
		assertEquals("ArmorForgeScreen 2 1 1 0", ClientLaunch.run(ManagementScreensTest.class, "armorForge", "skiptutorial Player", "", "").result);
	}

	@Test
	void withoutTheMaterialsOrTheOreTheScreensChangeNothing() throws Exception {
		assertEquals("ArmorForgeScreen 0 7 0 60", ClientLaunch.run(ManagementScreensTest.class, "armorForgeWithoutWool", "skiptutorial Player", "", "").result);
		assertEquals("MiningFacilityManagementScreen 0 none",
				ClientLaunch.run(ManagementScreensTest.class, "miningFacilityJustBuilt", "skiptutorial Player", "", "").result);
	}

	@Test
	void theMiningFacilityScreenCollectsTheStoredOre() throws Exception {
		assertEquals("MiningFacilityManagementScreen 2 none",
				ClientLaunch.run(ManagementScreensTest.class, "miningFacility", "skiptutorial Player", "", "").result);
	}

	@Test
	void thePastureScreenPicksTheHerd() throws Exception {
		assertEquals("PastureManagementScreen UNSELECTED COW SHEEP",
				ClientLaunch.run(ManagementScreensTest.class, "pasture", "skiptutorial Player", "", "").result);
	}

	@Test
	void theBuilderMarketScreenBuysPacksForTheRyoThePlayerHas() throws Exception {
		assertEquals("BuilderMarketScreen 514 AVAILABLE 100 128 none",
				ClientLaunch.run(ManagementScreensTest.class, "builderMarket", "skiptutorial Player", "", "", "add ryo 600 Player").result);
	}

	@Test
	void theSeedMarketScreenSellsItsVanillaPacksWithoutItsCropModForTheRyoThePlayerHas() throws Exception {
		assertEquals("SeedMarketScreen AVAILABLE 4 20 16 16 0",
				ClientLaunch.run(ManagementScreensTest.class, "seedMarket", "skiptutorial Player", "", "", "add ryo 120 Player").result);
	}
}
