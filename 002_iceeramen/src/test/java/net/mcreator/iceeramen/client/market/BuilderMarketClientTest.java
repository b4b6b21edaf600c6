package net.mcreator.iceeramen.client.market;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.client.ClientLaunch;
import net.mcreator.iceeramen.systems.market.BuilderMarketContent;
import net.mcreator.iceeramen.systems.market.BuilderMarketNetwork;
import net.mcreator.iceeramen.systems.market.BuilderMerchantEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.ServerPlayerEntity;

/** The client's open request for the merchant in front of the player brings the market's snapshot and screen. */
class BuilderMarketClientTest {
	/** Opens the market of a merchant two blocks ahead of the player (who faces +Z), or of the given entity. */
	private static String open(boolean merchantTargeted) {
		ServerPlayerEntity player = ClientLaunch.launcher().getPlayer();
		BuilderMerchantEntity merchant = BuilderMarketContent.BUILDER_MERCHANT.func_200721_a(player.field_70170_p);
		merchant.func_70107_b(player.func_226277_ct_(), player.func_226278_cu_(), player.func_226281_cx_() + 2);
		player.field_70170_p.func_217376_c(merchant);
		BuilderMarketNetwork.sendOpen(merchantTargeted ? merchant.func_145782_y() : player.func_145782_y());
		ClientLaunch.tick();
		BuilderMarketSnapshot snapshot = BuilderMarketClientState.getSnapshot();
		Object screen = Minecraft.func_71410_x().field_71462_r;
		return (snapshot == null ? "no snapshot" : (snapshot.getMerchantEntityId() == merchant.func_145782_y()) + "," + snapshot.isTerminal())
				+ "," + (screen == null ? null : screen.getClass().getSimpleName());
	}

	static Object merchantOpened() {
		return open(true);
	}

	static Object playerOpened() {
		return open(false);
	}

	@Test
	void openingTheMerchantShowsTheMarketWithTheServersSnapshot() throws Exception {
		assertEquals("true,false,BuilderMarketScreen", ClientLaunch.run(BuilderMarketClientTest.class, "merchantOpened").result);
	}

	@Test
	void anEntityThatIsNoMerchantOpensNothing() throws Exception {
		assertEquals("no snapshot,null", ClientLaunch.run(BuilderMarketClientTest.class, "playerOpened").result);
	}
}
