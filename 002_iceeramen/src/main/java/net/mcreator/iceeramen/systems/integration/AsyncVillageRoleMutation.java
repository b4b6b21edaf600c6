/*
 * Runs a role change as apply, asynchronous save, then verify, and delivers an Outcome through the
 * returned future. A thrown error, a failed save or a false verify leads to rollback, which runs
 * restore and saves again. It then completes with success false and a message telling whether the
 * rollback was saved. The future is only ever completed normally, and follow-up steps run on the
 * given executor.
 */
package net.mcreator.iceeramen.systems.integration;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Converts the asynchronous LuckPerms save handshake into one exact authority result.
 */
final class AsyncVillageRoleMutation {
	private AsyncVillageRoleMutation() {}

	static final class Outcome {
		final boolean success;
		final String message;

		Outcome(boolean success, String message) {
			this.success = success;
			this.message = message;
		}
	}

	interface Step {
		void run() throws Exception;
	}

	interface Verify {
		boolean run() throws Exception;
	}

	interface Save {
		CompletableFuture<?> run() throws Exception;
	}

	static CompletableFuture<Outcome> run(Step apply, Save save, Verify verify, Step restore, Executor executor) {
		CompletableFuture<Outcome> result = new CompletableFuture<>();
		try {
			apply.run();
			// verify runs only after a save without error; a false result is reported as
			// membership still inherited from a source group.
			save.run().whenCompleteAsync((unused, saveError) -> {
				try {
					if (saveError == null && verify.run()) {
						result.complete(new Outcome(true, "Village role updated."));
						return;
					}
					rollback(save, restore, executor, result, saveError == null
							? "Inherited village/role membership remains. Ask staff to remove its source group."
							: "LuckPerms could not save the change.");
				} catch (Exception | LinkageError ignored) {
					rollback(save, restore, executor, result, "Village role authority could not be verified.");
				}
			}, executor);
		} catch (Exception | LinkageError failure) {
			rollback(save, restore, executor, result, "Village role change failed: " + failure.getMessage());
		}
		return result;
	}

	private static void rollback(Save save, Step restore, Executor executor,
			CompletableFuture<Outcome> result, String reason) {
		try {
			restore.run();
			save.run().whenCompleteAsync((ignored, saveError) -> result.complete(new Outcome(false,
					reason + (saveError == null
							? " The original assignment was restored."
							: " Rollback could not be saved; staff must check LuckPerms storage."))), executor);
		} catch (Exception | LinkageError failure) {
			result.complete(new Outcome(false, reason + " Rollback failed; staff must check LuckPerms."));
		}
	}
}
