/*
 * Checks the mod's config specs on a launched server. Both specs must be registered with the
 * loading context under the expected types and file name, and the fall rule must follow the server
 * flag disableFallDamage. The cosmetic shop's sale start must fall back to its default when its
 * text is not a valid instant, and a null sale mode must be refused.
 */
package net.mcreator.iceeramen.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

class IceeRamenConfigTest {
	/**
	 * Matches the registered config by identity (==) with the spec object. A spec that is not
	 * registered fails the test with its text shown, instead of returning null.
	 */
	private static ModConfig registered(Object spec) {
		return ModLoadingContext.get().getConfigs().stream().filter(config -> config.getSpec() == spec).findFirst()
				.orElseThrow(() -> new AssertionError("not registered: " + spec));
	}

	@Test
	void theStartRegistersBothSpecsAndTheFallRuleReadsTheServerOne() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		assertEquals(ModConfig.Type.SERVER, registered(IceeRamenConfig.SPEC).getType());
		assertEquals("iceeramen-server.toml", registered(IceeRamenConfig.SPEC).getFileName());
		assertEquals(ModConfig.Type.CLIENT, registered(IceeRamenClientConfig.SPEC).getType());
		// With the flag as the start leaves it (true, which the finally block restores), a
		// 12-block fall is cancelled and its distance zeroed. After the flag is set false, the
		// same event passes through with distance 12.
		LivingFallEvent fall = new LivingFallEvent(player, 12, 1);
		MinecraftForge.EVENT_BUS.post(fall);
		assertTrue(fall.isCanceled());
		assertEquals(0, fall.getDistance());
		IceeRamenConfig.SERVER.disableFallDamage.set(false);
		try {
			fall = new LivingFallEvent(player, 12, 1);
			MinecraftForge.EVENT_BUS.post(fall);
			assertFalse(fall.isCanceled());
			assertEquals(12, fall.getDistance());
		} finally {
			// Restored in finally so that a failed assertion does not leave fall damage on for the
			// other cases sharing this server.
			IceeRamenConfig.SERVER.disableFallDamage.set(true);
		}
	}

	@Test
	void aBadSaleTimeFallsBackToItsDefaultAndNoModeIsRefused() {
		CosmeticShopConfig.Values shop = IceeRamenConfig.SERVER.cosmeticShop;
		String start = shop.halloweenSaleStart.get();
		shop.halloweenSaleStart.set("next tuesday");
		try {
			// The value's own validator refuses the text, yet halloweenSaleStartMillis must still
			// return the default instant's epoch millis instead of throwing.
			assertFalse(shop.halloweenSaleStart.test("next tuesday"));
			assertEquals(Instant.parse(CosmeticShopConfig.DEFAULT_HALLOWEEN_START).toEpochMilli(),
					CosmeticShopConfig.halloweenSaleStartMillis());
		} finally {
			shop.halloweenSaleStart.set(start);
		}
		assertThrows(IllegalArgumentException.class, () -> CosmeticShopConfig.setHalloweenSaleMode(null));
	}
}
