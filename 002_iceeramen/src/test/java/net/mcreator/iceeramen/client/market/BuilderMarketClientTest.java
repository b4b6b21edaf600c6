package net.mcreator.iceeramen.client.market;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.client.ClientLaunch;
import net.mcreator.iceeramen.systems.market.BuilderMarketContent;
import net.mcreator.iceeramen.systems.market.BuilderMarketNetwork;
import net.mcreator.iceeramen.systems.market.BuilderMerchantEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.ServerPlayerEntity;

/** The client's open request for an entity that is no merchant brings no snapshot and no screen (the market opens in ManagementScreensTest). */
class BuilderMarketClientTest {
	/** Asks to open the market of the player itself, with a merchant two blocks ahead of it (it faces +Z). */
	static Object playerOpened() {
		ServerPlayerEntity player = ClientLaunch.launcher().getPlayer();
		BuilderMerchantEntity merchant = BuilderMarketContent.BUILDER_MERCHANT.func_200721_a(player.field_70170_p);
		merchant.func_70107_b(player.func_226277_ct_(), player.func_226278_cu_(), player.func_226281_cx_() + 2);
		player.field_70170_p.func_217376_c(merchant);
		BuilderMarketNetwork.sendOpen(player.func_145782_y());
		ClientLaunch.tick();
		Object screen = Minecraft.func_71410_x().field_71462_r;
		return (BuilderMarketClientState.getSnapshot() == null ? "no snapshot" : "snapshot") + "," + (screen == null ? null : screen.getClass().getSimpleName());
	}

	@Test
	void anEntityThatIsNoMerchantOpensNothing() throws Exception {
		assertEquals("no snapshot,null", ClientLaunch.run(BuilderMarketClientTest.class, "playerOpened", "skiptutorial Player", "", "").result);
	}
}
