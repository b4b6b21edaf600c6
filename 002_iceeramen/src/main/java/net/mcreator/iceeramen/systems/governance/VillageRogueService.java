/*
 * Lets a player leave their village as a rogue by paying Ryo, at a price that grows with each
 * betrayal and eases back over time. blockedReason gates every attempt, and createSnapshot reports
 * the same numbers to the menu. goRogue holds the player's lock, reserves the Ryo, saves a pending
 * selection and then removes the permission groups asynchronously. The outcome is handled back on
 * the server thread, where finish charges the reserved Ryo and counts the betrayal, while fail
 * refunds it and clears the pending state. The per-player rogue records and selections live in
 * VillageLeadershipSavedData, and recover resumes or rolls back a betrayal left in the REMOVE
 * phase.
 */
package net.mcreator.iceeramen.systems.governance;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.integration.FastTravelSystem;
import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialSystem;
import net.mcreator.iceeramen.systems.tailedbeasthunt.TailedBeastHuntSavedData;
import net.mcreator.iceeramen.systems.tailedbeasthunt.TailedBeastHuntService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

public final class VillageRogueService {
	/**
	 * Milliseconds in one day, used by both the decay and the cooldown arithmetic.
	 */
	public static final long DAY_MS = 86_400_000L;
	private VillageRogueService() {}

	/** Each betrayal multiplies the price; one decay period forgives one step. */
	public static long priceFor(int rogueCount, long lastRogueAt, long now) {
		// Uses the current config values, so a config change reprices the next attempt.
		return priceFor(rogueCount, lastRogueAt, now, VillageRogueConfig.baseRyo(),
				VillageRogueConfig.multiplier(), VillageRogueConfig.capRyo(), VillageRogueConfig.decayDays());
	}

	public static long priceFor(int rogueCount, long lastRogueAt, long now,
			long base, int multiplier, long cap, int decayDays) {
		// Example: base 1000, multiplier 2, cap 10000, decay 7 days, three betrayals, the last one
		// 15 days ago. Integer division forgives 15/7 = 2 steps, leaving 1, so the price is 2000.
		// A negative count is clamped to zero and gives the base price.
		long steps = Math.max(0, rogueCount);
		// Decay applies only when a last-rogue time is recorded and lies in the past. Math.max(1,
		// decayDays) keeps a zero or negative setting from dividing by zero.
		if (steps > 0L && lastRogueAt > 0L && now > lastRogueAt)
			steps = Math.max(0L, steps - (now - lastRogueAt) / (Math.max(1, decayDays) * DAY_MS));
		long price = base;
		// Multiplying stops as soon as the price reaches the cap, so a large step count does not
		// keep growing the value. A multiplier of 1 or less leaves the base price unchanged.
		for (long i = 0L; i < steps && price < cap && multiplier > 1; i++)
			price *= multiplier;
		// Clamps any overshoot from the last multiplication and any base above the cap. Example:
		// base 1000, multiplier 3, cap 5000 and two steps gives 9000, which is returned as 5000.
		return Math.min(cap, price);
	}

	public static long cooldownRemainingMs(long lastJoinedAt, long now) {
		return cooldownRemainingMs(lastJoinedAt, now, VillageRogueConfig.cooldownDays());
	}

	public static long cooldownRemainingMs(long lastJoinedAt, long now, int cooldownDays) {
		// A join time of zero or less means none was recorded, so there is no cooldown. Example:
		// three cooldown days, joined one day ago, leaves 172,800,000 ms.
		return lastJoinedAt <= 0L ? 0L : Math.max(0L, lastJoinedAt + cooldownDays * DAY_MS - now);
	}

	/** Formats a duration in milliseconds as days and hours. */
	static String clock(long ms) {
		// Truncates to whole hours and treats negative input as zero. Example: 90,000,000 ms is 25
		// h, shown as "1d 1h".
		long h = Math.max(0L, ms) / 3_600_000L;
		return (h / 24L) + "d " + (h % 24L) + "h";
	}

	/**
	 * The join time stamped here is what starts the cooldown that blockedReason checks.
	 */
	public static void recordJoined(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) return;
		try {
			VillageLeadershipSavedData data = VillageLeadershipSavedData.get(player.func_184102_h());
			data.rogue(player.func_110124_au()).lastJoinedAt = System.currentTimeMillis();
			data.persist(player.func_184102_h());
		} catch (RuntimeException ignored) {
			// Keep the login usable, but make the missing join time visible.
			player.func_146105_b(new StringTextComponent("Your village join time could not be saved. Contact staff."), false);
		}
	}

	/**
	 * True when the player is the target or one of the attackers of any active hunt.
	 */
	private static boolean inHunt(ServerPlayerEntity player) {
		for (TailedBeastHuntSavedData.Hunt h : TailedBeastHuntService.active(player.func_184102_h()))
			if (player.func_110124_au().equals(h.target) || h.attackers.contains(player.func_110124_au())) return true;
		return false;
	}

	/**
	 * Returns an empty string when going rogue is allowed, otherwise the message of the first
	 * check that fails. Callers test isEmpty(), so every blocking case must return a non-empty
	 * text.
	 */
	public static String blockedReason(ServerPlayerEntity player, long now) {
		if (player == null || player.func_184102_h() == null || !FastTravelSystem.isDedicatedServerRuntime(player))
			return "Villages are multiplayer only.";
		if (ShinobiTutorialSystem.isActive(player)) return "Finish the tutorial first.";
		if (VillageLeadershipService.pending(player) || VillageLeadershipService.busy(player.func_110124_au()))
			return "A village change is already in progress.";
		LuckPermsVillageIntegration.PlayerVillageSnapshot s = LuckPermsVillageIntegration.inspect(player);
		// This check must come before the membership tests, so a snapshot that is still loading is
		// not read as "not in a village".
		if (!VillageLeadershipService.ready(s))
			return "Village membership is still loading. Try again shortly.";
		if (!s.isInVillage()) return "You are not in a village.";
		if (s.isKage()) return "Kages can't go rogue. Step down as Kage first (staff remove the role).";
		if (inHunt(player)) return "You can't go rogue during a tailed-beast hunt you are part of.";
		VillageLeadershipSavedData.RogueRecord r = VillageLeadershipSavedData.get(player.func_184102_h())
				.rogue(player.func_110124_au());
		long wait = cooldownRemainingMs(r.lastJoinedAt, now);
		// The cooldown always counts from the last join time. Only the wording depends on whether
		// the player has betrayed before.
		if (wait > 0L) return r.rogueCount > 0 ? "You betrayed a village recently. You can go rogue again in "
				+ clock(wait) + "." : "You joined your village recently. You can go rogue in " + clock(wait) + ".";
		long price = priceFor(r.rogueCount, r.lastRogueAt, now);
		long ryo = BossDropEconomyService.getRyo(player);
		// Reports the shortfall, not the full price.
		if (ryo < price) return "You need " + (price - ryo) + " more Ryo.";
		return "";
	}

	/**
	 * Builds the data for the menu. When villages are unavailable, only "available" = false is
	 * written.
	 */
	public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
		CompoundNBT out = new CompoundNBT();
		boolean available = player != null && player.func_184102_h() != null
				&& FastTravelSystem.isDedicatedServerRuntime(player);
		out.func_74757_a("available", available);
		if (!available) return out;
		long now = System.currentTimeMillis();
		LuckPermsVillageIntegration.PlayerVillageSnapshot s = LuckPermsVillageIntegration.inspect(player);
		VillageLeadershipSavedData.RogueRecord r = VillageLeadershipSavedData.get(player.func_184102_h())
				.rogue(player.func_110124_au());
		out.func_74778_a("village", s != null && s.isInVillage() ? s.village : "");
		out.func_74772_a("price", priceFor(r.rogueCount, r.lastRogueAt, now));
		out.func_74772_a("ryo", BossDropEconomyService.getRyo(player));
		out.func_74772_a("cooldownMs", cooldownRemainingMs(r.lastJoinedAt, now));
		out.func_74768_a("betrayals", r.rogueCount);
		// Counts as pending when a saved betrayal is unsettled or the in-memory lock is held.
		out.func_74757_a("pending", r.pendingEpoch > 0L || VillageLeadershipService.busy(player.func_110124_au()));
		// Passes the same now, so the reason agrees with the price and cooldown written above it.
		out.func_74778_a("blockedReason", blockedReason(player, now));
		// Current pricing and cooldown settings, so the menu shows the configured numbers.
		out.func_74772_a("baseRyo", VillageRogueConfig.baseRyo());
		out.func_74772_a("capRyo", VillageRogueConfig.capRyo());
		out.func_74772_a("cooldownDays", VillageRogueConfig.cooldownDays());
		out.func_74772_a("decayDays", VillageRogueConfig.decayDays());
		out.func_74768_a("multiplier", VillageRogueConfig.multiplier());
		return out;
	}

	/**
	 * Order matters: check, lock, reserve Ryo, save the pending state, and only then change
	 * groups. Each early exit undoes exactly the steps already taken.
	 */
	public static void goRogue(ServerPlayerEntity player) {
		long now = System.currentTimeMillis();
		String blocked = blockedReason(player, now);
		if (!blocked.isEmpty()) {
			message(player, blocked);
			// Refreshes the menu so it shows the state that caused the refusal.
			IceeMenuNetwork.sendSnapshot(player, false);
			return;
		}
		MinecraftServer server = player.func_184102_h();
		UUID id = player.func_110124_au();
		LuckPermsVillageIntegration.PlayerVillageSnapshot s = LuckPermsVillageIntegration.inspect(player);
		String village = s.village;
		boolean advisor = s.isAdvisor();
		VillageLeadershipSavedData data = VillageLeadershipSavedData.get(server);
		VillageLeadershipSavedData.RogueRecord r = data.rogue(id);
		long price = priceFor(r.rogueCount, r.lastRogueAt, now);
		// The lock is taken after the checks, so a change that started meanwhile aborts here
		// before any Ryo is touched.
		if (!VillageLeadershipService.lock(id)) {
			message(player, "A village change is already in progress.");
			return;
		}
		// The betrayal number this attempt would become. It names the reservation so that the
		// later settle or refund targets the same hold.
		long epoch = r.rogueCount + 1L;
		// Returns an empty string when the hold succeeded.
		String held = BossDropEconomyService.reserveVillageRogueRyo(player, epoch, village, price);
		if (!held.isEmpty()) {
			VillageLeadershipService.unlock(id);
			message(player, held);
			IceeMenuNetwork.sendSnapshot(player, false);
			return;
		}
		// The earlier selection is kept so that a failed save can restore it.
		VillageLeadershipSavedData.Selection previous = data.selections.put(id,
				new VillageLeadershipSavedData.Selection(village, "ROGUE"));
		r.pendingEpoch = epoch;
		r.pendingPrice = price;
		try {
			// Saving before any group is removed lets a restart find the pending betrayal.
			data.persist(server);
		} catch (RuntimeException ex) {
			// Rolls back in reverse order: selection, pending fields, the Ryo hold (false means
			// refund), then the lock.
			if (previous == null) data.selections.remove(id); else data.selections.put(id, previous);
			r.pendingEpoch = 0L; r.pendingPrice = 0L;
			BossDropEconomyService.settleVillageRogueRyo(server, id, epoch, false);
			VillageLeadershipService.unlock(id);
			message(player, "Going rogue could not be saved. Your Ryo was returned.");
			return;
		}
		// The callback runs on another thread, so server.execute moves the saved-data and player
		// work back onto the server thread.
		removeGroups(server, player, village, advisor).whenComplete((assignment, failure) -> server.execute(() -> {
			// Drops the callback if the server instance has changed since the request.
			if (ServerLifecycleHooks.getCurrentServer() != server) return;
			VillageLeadershipService.unlock(id);
			// A thrown failure gets a generic message; a failed result carries the integration's
			// own message.
			if (failure != null || !assignment.success) fail(server, id, failure == null ? assignment.message
					: "Your village could not be left. Try again.");
			else finish(server, id, village);
		}));
	}

	/**
	 * For advisors, the village group is removed only after the advisor group was removed. A
	 * failed first step is returned as is, and the village group stays.
	 */
	private static CompletableFuture<LuckPermsVillageIntegration.AssignmentResult> removeGroups(MinecraftServer server,
			ServerPlayerEntity player, String village, boolean advisor) {
		// Advisors lose the advisor group first, then the village group.
		if (!advisor) return LuckPermsVillageIntegration.changeVillageGroupAsync(player, village, false, false);
		return LuckPermsVillageIntegration.changeVillageGroupAsync(player, village, true, false)
				.thenCompose(advisorResult -> advisorResult.success
						? LuckPermsVillageIntegration.changeVillageGroupAsync(player, village, false, false)
						: CompletableFuture.completedFuture(advisorResult));
	}

	/**
	 * The pendingEpoch guard means a second call settles nothing and does not count the betrayal
	 * again.
	 */
	private static void finish(MinecraftServer server, UUID id, String village) {
		VillageLeadershipSavedData data = VillageLeadershipSavedData.get(server);
		VillageLeadershipSavedData.RogueRecord r = data.rogue(id);
		if (r.pendingEpoch > 0L) {
			// true charges the reserved Ryo. A non-empty result only warns the player, and the
			// betrayal is still counted.
			String settled = BossDropEconomyService.settleVillageRogueRyo(server, id, r.pendingEpoch, true);
			if (!settled.isEmpty()) {
				ServerPlayerEntity p = server.func_184103_al().func_177451_a(id);
				if (p != null) message(p, "Your betrayal payment could not be settled yet: " + settled);
			}
			r.rogueCount++; r.lastRogueAt = System.currentTimeMillis(); r.pendingEpoch = 0L; r.pendingPrice = 0L;
		}
		VillageLeadershipService.completeRogue(server, id);
		ServerPlayerEntity player = server.func_184103_al().func_177451_a(id);
		// Falls back to a generic name when the player is offline.
		String name = player == null ? "A shinobi" : player.func_200200_C_().getString();
		// Tells online members of the former village whose snapshot has loaded, skipping the
		// betrayer.
		for (ServerPlayerEntity other : server.func_184103_al().func_181057_v()) {
			if (other == player) continue;
			LuckPermsVillageIntegration.PlayerVillageSnapshot o = LuckPermsVillageIntegration.inspect(other);
			if (VillageLeadershipService.ready(o) && village.equals(o.village))
				other.func_146105_b(new StringTextComponent(name + " has betrayed the " + village + " Village and gone rogue."), false);
		}
	}

	/**
	 * Refunds the hold, clears the pending fields and tells the player. Errors from saving are
	 * swallowed so the player is still informed.
	 */
	private static void fail(MinecraftServer server, UUID id, String why) {
		VillageLeadershipSavedData data = VillageLeadershipSavedData.get(server);
		VillageLeadershipSavedData.RogueRecord r = data.rogue(id);
		String refund = r.pendingEpoch > 0L
				? BossDropEconomyService.settleVillageRogueRyo(server, id, r.pendingEpoch, false) : "";
		VillageLeadershipSavedData.Selection s = data.selections.get(id);
		// Removes the selection only if it was made for going rogue, so another pending change is
		// kept.
		if (s != null && "ROGUE".equals(s.reason)) data.selections.remove(id);
		r.pendingEpoch = 0L; r.pendingPrice = 0L;
		try { data.persist(server); } catch (RuntimeException ignored) {}
		ServerPlayerEntity player = server.func_184103_al().func_177451_a(id);
		if (player != null) {
			// A non-empty refund result means the refund itself is still pending.
			message(player, why + (refund.isEmpty() ? " Your Ryo was returned." :
					" Your Ryo refund is pending: " + refund));
			IceeMenuNetwork.sendSnapshot(player, false);
		}
	}

	/** Resumes or rolls back a betrayal left in the REMOVE phase. */
	static void recover(ServerPlayerEntity player, LuckPermsVillageIntegration.PlayerVillageSnapshot current) {
		MinecraftServer server = player.func_184102_h();
		VillageLeadershipSavedData data = VillageLeadershipSavedData.get(server);
		VillageLeadershipSavedData.Selection s = data.selections.get(player.func_110124_au());
		// Acts only on a selection in the REMOVE phase.
		if (s == null || !"REMOVE".equals(s.phase)) return;
		// Already out of any village means the groups are gone, so only the bookkeeping is
		// finished.
		if (!current.isInVillage()) finish(server, player.func_110124_au(), s.former);
		else if (s.former.equals(current.village)) {
			// If another change holds the lock, this call does nothing.
			if (!VillageLeadershipService.lock(player.func_110124_au())) return;
			removeGroups(server, player, s.former, current.isAdvisor())
					.whenComplete((result, failure) -> server.execute(() -> {
						VillageLeadershipService.unlock(player.func_110124_au());
						if (failure != null || !result.success) fail(server, player.func_110124_au(),
								failure == null ? result.message : "Your village could not be left.");
						else finish(server, player.func_110124_au(), s.former);
					}));
		} else fail(server, player.func_110124_au(), "Your betrayal could not be completed.");
	}

	private static void message(ServerPlayerEntity player, String text) {
		if (player != null) player.func_146105_b(new StringTextComponent(text), false);
	}

	/**
	 * One-line summary of a player's betrayals, next price, remaining cooldown and any pending
	 * betrayal.
	 */
	public static String info(MinecraftServer server, UUID id) {
		VillageLeadershipSavedData.RogueRecord r = VillageLeadershipSavedData.get(server).rogue(id);
		long now = System.currentTimeMillis();
		return "betrayals " + r.rogueCount + ", next price " + priceFor(r.rogueCount, r.lastRogueAt, now)
				+ " Ryo, cooldown " + clock(cooldownRemainingMs(r.lastJoinedAt, now))
				+ (r.pendingEpoch > 0L ? ", a betrayal is in progress" : "");
	}

	public static void reset(MinecraftServer server, UUID id) {
		VillageLeadershipSavedData data = VillageLeadershipSavedData.get(server);
		VillageLeadershipSavedData.RogueRecord r = data.rogue(id);
		// The pending fields are left alone, so a betrayal in progress still settles. Unlike fail,
		// an error from persist is thrown to the caller here.
		r.rogueCount = 0; r.lastRogueAt = 0L; r.lastJoinedAt = 0L;
		data.persist(server);
	}
}
