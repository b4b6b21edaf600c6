/*
 * Checks Ryo two ways. Admin add commands must raise a launched player's balance by their sum and
 * refuse a fractional amount. A ledger opened on a new temporary directory applies a receipted
 * grant once, completes a two-step transfer and refuses an overdraft. After it is closed and
 * reopened, it must show the same balances and receipts.
 */
package net.mcreator.iceeramen.systems.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.minecraft.entity.player.ServerPlayerEntity;

class EconomyLedgerTest {
	/**
	 * The UUIDs are derived from fixed names, so the ledger holds the same accounts every time the
	 * test runs.
	 */
	private static final UUID SENDER = UUID.nameUUIDFromBytes("sender".getBytes());
	private static final UUID RECIPIENT = UUID.nameUUIDFromBytes("recipient".getBytes());

	@Test
	void anAdminGrantTypedAtTheStartReachesThePlayersAccount() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		long before = BossDropEconomyService.getRyo(player);
		LaunchedMod.run("add ryo 300 Player");
		LaunchedMod.run("add ryo 200 Player");
		assertEquals(before + 500, BossDropEconomyService.getRyo(player));
		assertTrue(LaunchedMod.run("add ryo 2.5 Player").contains("That resource requires a whole-number amount."));
	}

	@Test
	void grantsAndTransfersAreReceiptedOnceAndSurviveAReload() throws Exception {
		Path world = Files.createTempDirectory("ledger");
		EconomyLedger ledger = EconomyLedger.open(world);
		ledger.grantRyo(SENDER, 500, "grant:1", "test", 1000L);
		// The same receipt key again is the same grant, not a second one.
		ledger.grantRyo(SENDER, 500, "grant:1", "test", 1000L);
		// A transfer starts as an intent and moves Ryo only when the sender confirms it by the
		// intent id. The grant of 500 minus 200 leaves 300, which the reopened ledger must show.
		EconomyLedger.IntentSnapshot intent = ledger.createDirectRyoTransferIntent(SENDER, RECIPIENT, 200, 1000L);
		EconomyLedger.ReceiptSnapshot receipt = ledger.confirmDirectRyoTransfer(SENDER, intent.getIntentId(), 2000L);
		assertTrue(receipt.isSuccessful());
		// The sender has 300 left, so an intent for 1000 is refused as soon as it is created.
		assertThrows(EconomyLedger.EconomyException.class,
				() -> ledger.createDirectRyoTransferIntent(SENDER, RECIPIENT, 1000, 3000L));
		ledger.close();

		// Reopening the same directory must read back both balances and both receipts, one looked
		// up by its returned key and one by "grant:1".
		EconomyLedger reopened = EconomyLedger.open(world);
		assertEquals(300, reopened.getAccountSnapshot(SENDER).getRyo());
		assertEquals(200, reopened.getAccountSnapshot(RECIPIENT).getRyo());
		assertEquals(200, reopened.getReceipt(receipt.getReceiptKey()).getAmount());
		assertEquals(500, reopened.getReceipt("grant:1").getAmount());
		reopened.close();
	}
}
