package net.mcreator.iceeramen.systems.progression;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;

/**
 * Shinobi Mastery on top of the capped character level: every {@code rankXp()} XP of
 * overflow is one rank, and every rank pays a fixed Ryo bonus and Jutsu Points.
 */
public final class ShinobiMastery {
	public static final String KEY = "shinobi_mastery";
	public static final String REWARD_SOURCE = "shinobi_mastery";
	/** Flat Ryo bonus per rank. */
	public static final long RYO_PER_RANK = 2000L;
	private static final String RANK = "rank";
	private static final String XP = "xp";
	private static final String PAID_RANK = "paid_rank";

	private ShinobiMastery() {
	}

	/** XP needed for one mastery rank: the XP bar of level 100. */
	public static int rankXp() {
		return ProgressionSystem.getXpForLevel(100.0);
	}

	/** JP for one rank: 1, plus 1 on every 10th rank. */
	public static int jpForRank(int rank) {
		// Example: rank 9 gives 1, rank 10 gives 2, rank 11 gives 1, and rank 0 or below gives 0.
		return rank <= 0 ? 0 : 1 + (rank % 10 == 0 ? 1 : 0);
	}

	/** Rank and leftover XP after a gain. */
	static final class Progress {
		final int rank;
		final double xp;

		Progress(int rank, double xp) {
			this.rank = rank;
			this.xp = xp;
		}
	}

	static final int MAX_RANKS_PER_GAIN = 10000;
	/** Ranks paid per settle call (bounds a large backlog). */
	static final int MAX_PAYMENTS_PER_CALL = 100;

	static Progress add(int rank, double xp, double amount, int bar) {
		if (bar <= 0) throw new IllegalArgumentException("Mastery rank XP must be positive: " + bar);
		if (!Double.isFinite(amount) || amount < 0) {
			throw new IllegalArgumentException("Mastery XP must be finite and non-negative: " + amount);
		}
		// The total is computed in double so large gains cannot overflow an int. Rank gains
		// are clamped so the int never wraps.
		double total = Math.max(0.0D, xp) + amount;
		long gained = Math.min((long) MAX_RANKS_PER_GAIN, (long) Math.floor(total / bar));
		long newRank = Math.min((long) Integer.MAX_VALUE, Math.max(0, rank) + gained);
		// When the rank gain is capped at MAX_RANKS_PER_GAIN, the excess XP is discarded. Leftover
		// is capped at bar - 1 so it never holds a whole rank.
		double left = Math.min(total - (double) gained * bar, (double) bar - 1.0D);
		return new Progress((int) newRank, Math.max(0.0D, left));
	}

	public static int getRank(Entity entity) {
		return Math.max(0, data(entity).func_74762_e(RANK));
	}

	public static double getXp(Entity entity) {
		return Math.max(0.0D, data(entity).func_74769_h(XP));
	}

	/** Mirror mastery into a menu snapshot. */
	public static void putSnapshot(Entity entity, CompoundNBT root) {
		root.func_74768_a("mastery_rank", getRank(entity));
		root.func_74780_a("mastery_xp", Math.floor(getXp(entity)));
		root.func_74780_a("mastery_max_xp", rankXp());
	}

	/**
	 * Feed progression overflow into the rank track and settle rewards for server players.
	 * Returns the number of new ranks granted.
	 */
	static int addOverflow(Entity entity, double amount) {
		if (entity == null || amount <= 0.0D || !Double.isFinite(amount)) {
			return 0;
		}
		CompoundNBT data = data(entity);
		int before = Math.max(0, data.func_74762_e(RANK));
		Progress next = add(before, data.func_74769_h(XP), amount, rankXp());
		int after = next.rank;
		data.func_74768_a(RANK, after);
		data.func_74780_a(XP, next.xp);
		store(entity, data);
		// Only server players are paid and notified; other entities just accumulate rank and XP.
		if (entity instanceof ServerPlayerEntity) {
			ServerPlayerEntity serverPlayer = (ServerPlayerEntity) entity;
			if (after > before) {
				serverPlayer.func_146105_b(new StringTextComponent("Shinobi Mastery " + after + " reached.")
						.func_240699_a_(TextFormatting.GOLD), false);
			}
			// Settle after EVERY gain, not only rank-ups: a rank whose first Ryo payment
			// failed would otherwise starve once later overflow stays below the rank bar.
			payPending(serverPlayer);
		}
		return after - before;
	}

	/** Pay Ryo and JP for ranks not yet paid, at most MAX_PAYMENTS_PER_CALL per call. */
	public static void payPending(ServerPlayerEntity player) {
		if (player == null || player.func_184102_h() == null) {
			return;
		}
		CompoundNBT data = data(player);
		int rank = Math.max(0, data.func_74762_e(RANK));
		int paid = Math.max(0, data.func_74762_e(PAID_RANK));
		long ryo = 0L;
		int jp = 0;
		// Example: with rank 250 and paid 0, this call pays ranks 1 to 100, and later calls pay
		// the rest.
		int last = Math.min(rank, paid + MAX_PAYMENTS_PER_CALL);
		for (int next = paid + 1; next <= last; next++) {
			String receiptId = "rank_" + next;
			boolean ryoPaid = BossDropEconomyService.grantProgressionRyo(player.func_184102_h(),
					player.func_110124_au(), REWARD_SOURCE, receiptId, RYO_PER_RANK);
			// A failed Ryo payment stops the loop before paid_rank moves, so the next call starts
			// again at this rank.
			if (!ryoPaid) {
				IceeramenMod.LOGGER.warn("Shinobi Mastery {} Ryo for {} could not be paid yet; it retries on the next gain.",
						next, player.func_195047_I_());
				break;
			}
			// A JP failure does not hold the rank back: it is still marked paid and its Ryo
			// counted.
			try {
				if (JutsuTreeSystem.grantJutsuPointsOnce(player, REWARD_SOURCE, receiptId, jpForRank(next))) {
					jp += jpForRank(next);
				}
			} catch (RuntimeException ex) {
				IceeramenMod.LOGGER.warn("Shinobi Mastery {} JP for {}: {}", next, player.func_195047_I_(), ex.getMessage());
			}
			ryo += RYO_PER_RANK;
			paid = next;
			data.func_74768_a(PAID_RANK, paid);
		}
		// Stored even when nothing was paid.
		store(player, data);
		if (ryo > 0L || jp > 0) {
			player.func_146105_b(new StringTextComponent(
					"Mastery rewards: +" + ryo + " Ryo" + (jp > 0 ? ", +" + jp + " JP" : "") + ".")
					.func_240699_a_(TextFormatting.GOLD), false);
			IceeMenuSnapshotScheduler.request(player, false, "Shinobi Mastery rank reward");
		}
	}

	private static CompoundNBT data(Entity entity) {
		CompoundNBT profile = ShinobiProfile.getData(entity);
		// 10 = compound tag type
		return profile.func_150297_b(KEY, 10) ? profile.func_74775_l(KEY)
				: new CompoundNBT();
	}

	private static void store(Entity entity, CompoundNBT data) {
		ShinobiProfile.getData(entity).func_218657_a(KEY, data);
	}
}
