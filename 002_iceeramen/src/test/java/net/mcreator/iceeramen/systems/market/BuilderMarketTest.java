/*
 * Covers the builder market at three levels. The first is the catalog compiled from the shipped
 * offers JSON. The second is the economy ledger, which debits ryo for a market delivery and keeps
 * receipts across a reopen. The third is the economy service, which hands a paid pack to its buyer
 * at login. The catalog test reads the runtime registry by reflection and compiles an edited copy
 * of the shipped JSON against it. The ledger test works on its own temporary world directory. The
 * login test uses a second player that is logged out in finally.
 */
package net.mcreator.iceeramen.systems.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.economy.EconomyLedger;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.registries.ForgeRegistries;

class BuilderMarketTest {
	/**
	 * The key under which the edited offers map is compiled; it names that one source.
	 */
	private static final ResourceLocation SOURCE = new ResourceLocation("iceeramen", "offers");

	/**
	 * Parses a fresh copy of the shipped offers file from the class path on each call, so a caller
	 * can edit the returned object. A missing resource gives a null stream, and building the
	 * reader then fails.
	 */
	private static JsonObject shippedOffers() throws Exception {
		try (Reader reader = new InputStreamReader(BuilderMarketTest.class.getClassLoader()
				.getResourceAsStream("data/iceeramen/builder_market/offers/offers.json"), StandardCharsets.UTF_8)) {
			return new JsonParser().parse(reader).getAsJsonObject();
		}
	}

	@Test
	void theStartLoadsTheShippedOffersAndACatalogMissingAnAuditedOfferIsRefused() throws Exception {
		// Only the launch is needed here. It loads the catalog whose errors, offer count and oak
		// planks price are checked next.
		LaunchedMod.launcher();
		assertTrue(BuilderMarketCatalog.validationErrors().isEmpty(), BuilderMarketCatalog.validationErrors().toString());
		assertEquals(BuilderMarketCatalog.AUDITED_OFFER_COUNT, BuilderMarketCatalog.enabledOffers().size());
		assertEquals(BuilderMarketCatalog.COMMON_PRICE, BuilderMarketCatalog.findEnabled("oak_planks_pack").getRyoPrice());

		Field registry = BuilderMarketCatalog.class.getDeclaredField("RUNTIME_REGISTRY");
		registry.setAccessible(true);
		JsonObject short1 = shippedOffers();
		// Dropping the first shipped offer leaves fewer than the audited set. compile reports this
		// under the catalog:missing key and marks the result invalid.
		short1.getAsJsonArray("offers").remove(0);
		BuilderMarketCatalog.CompileResult missing = BuilderMarketCatalog.compile(Collections.singletonMap(SOURCE, short1),
				(BuilderMarketCatalog.RegistryAccess) registry.get(null));
		assertFalse(missing.isValid());
		assertTrue(missing.getErrors().containsKey("catalog:missing"));
	}

	@Test
	void aPurchaseIsDebitedOnceAndItsDeliveryCompletesAcrossAReload() throws Exception {
		// A name-based UUID keeps the buyer the same on every run, while the session is new each
		// time.
		UUID buyer = UUID.nameUUIDFromBytes("buyer".getBytes());
		UUID session = UUID.randomUUID();
		Path world = Files.createTempDirectory("market");
		EconomyLedger ledger = EconomyLedger.open(world);
		// Trace: 600 is granted and the planks cost 250. The repeated request with the same
		// session and sequence 1 costs nothing more. The stone costs another 250 under sequence 2,
		// which leaves 100. The 500 glass request then exceeds the balance and throws.
		ledger.grantRyo(buyer, 600, "grant:buyer", "test", 1000L);
		EconomyLedger.ReceiptSnapshot bought = ledger.debitRyoForMarketDelivery(EconomyLedger.BUILDER_MARKET_SOURCE, buyer, session,
				1L, BuilderMarketService.DELIVERY_SCHEMA, "minecraft:oak_planks", 64, 250L, 1000L);
		// The same request again is the same purchase.
		ledger.debitRyoForMarketDelivery(EconomyLedger.BUILDER_MARKET_SOURCE, buyer, session,
				1L, BuilderMarketService.DELIVERY_SCHEMA, "minecraft:oak_planks", 64, 250L, 1000L);
		ledger.debitRyoForMarketDelivery(EconomyLedger.BUILDER_MARKET_SOURCE, buyer, session,
				2L, BuilderMarketService.DELIVERY_SCHEMA, "minecraft:stone", 64, 250L, 1000L);
		assertEquals(100, ledger.getAccountSnapshot(buyer).getRyo());
		assertThrows(EconomyLedger.EconomyException.class, () -> ledger.debitRyoForMarketDelivery(EconomyLedger.BUILDER_MARKET_SOURCE,
				buyer, session, 3L, BuilderMarketService.DELIVERY_SCHEMA, "minecraft:glass", 64, 500L, 1000L));
		// The two paid purchases are pending. After the planks receipt is completed and the ledger
		// is reopened from the same directory, only the stone purchase is still pending, and the
		// planks receipt no longer reads PENDING_DELIVERY.
		assertEquals(2, ledger.getPendingMarketDeliveries(buyer, EconomyLedger.BUILDER_MARKET_SOURCE).size());
		ledger.completeMarketDelivery(buyer, bought.getReceiptKey(), 2000L);
		ledger.close();

		EconomyLedger reopened = EconomyLedger.open(world);
		assertEquals(1, reopened.getPendingMarketDeliveries(buyer, EconomyLedger.BUILDER_MARKET_SOURCE).size());
		assertFalse("PENDING_DELIVERY".equals(reopened.getReceipt(bought.getReceiptKey()).getStatus()));
		reopened.close();
	}

	@Test
	void aPaidPackStillPendingIsDeliveredWhenItsBuyerLogsInAndAPackOutsideTheAuditStaysPending() throws Exception {
		// A second player named Buyer joins at 0.5, 64, -3000.5. The finally block logs it out
		// however the test ends.
		ServerPlayerEntity buyer = StandInTerrain.secondPlayer(LaunchedMod.launcher().getPlayer().func_71121_q(), "Buyer", 0.5, 64, -3000.5);
		try {
			LaunchedMod.run("add ryo 600 Buyer");
			// The balance is read after the 600 grant, so the later check only has to subtract the
			// two 250 debits, which is ryo minus 500.
			long ryo = BossDropEconomyService.getRyo(buyer);
			UUID session = UUID.randomUUID();
			BossDropEconomyService.MarketPurchaseRyoDebitResult planks = BossDropEconomyService.debitMarketPurchaseRyo(buyer,
					EconomyLedger.BUILDER_MARKET_SOURCE, session, 1L, BuilderMarketService.DELIVERY_SCHEMA, "minecraft:oak_planks", 64, 250L);
			BossDropEconomyService.MarketPurchaseRyoDebitResult ore = BossDropEconomyService.debitMarketPurchaseRyo(buyer,
					EconomyLedger.BUILDER_MARKET_SOURCE, session, 2L, BuilderMarketService.DELIVERY_SCHEMA, "minecraft:iron_ore", 64, 250L);
			assertTrue(planks.isSuccessful() && ore.isSuccessful(), planks.getMessage() + ore.getMessage());
			assertEquals(ryo - 500L, BossDropEconomyService.getRyo(buyer));

			// The login event is posted directly. The oak planks pack arrives as 64 items, while
			// the iron ore pack, which lies outside the audit, delivers none.
			MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(buyer));
			assertEquals(64, buyer.field_71071_by.func_213901_a(ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft:oak_planks"))));
			assertEquals(0, buyer.field_71071_by.func_213901_a(ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft:iron_ore"))));
			// The ledger completes a marked delivery at the buyer's next login, once the marker is saved with the player.
			assertTrue(BossDropEconomyService.isMarketDeliveryMarked(buyer, planks.getReceiptKey()));
			// Only the delivered planks receipt is marked, and the ore receipt stays unmarked.
			assertFalse(BossDropEconomyService.isMarketDeliveryMarked(buyer, ore.getReceiptKey()));
		} finally {
			StandInTerrain.logout(buyer);
		}
	}
}
