/*
 * Tracks per-beast Tailed Beast mastery in ticks for each player and turns those ticks into
 * reachable form steps, session limits and exit cooldowns. Every reader and writer goes through
 * data, which creates the stored record when absent, rejects unsupported versions, and clamps the
 * ticks of older versions before raising the version number. Progress enters through addProgress,
 * which caps gains at the beast's maximum. On a step change, on reaching the cap or on crossing 80
 * hours, it calls reconcile to re-sync jutsu tree nodes and then notifies the player. Player kills
 * feed addProgress through onDeath and awardKill, using a per-victim 24-hour ledger stored beside
 * the beast records.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import com.google.common.collect.MapMaker;

import net.mcreator.iceeramen.systems.jutsu.TailedBeastFormProgression;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem;
import net.mcreator.iceeramen.systems.party.VillagePvpProtectionService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side Tailed Beast mastery.  Each beast stores its own elapsed ticks in the entity's
 * persistent data; malformed or unsupported records are rejected.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TailedBeastMasterySystem {
	/**
	 * Persistent-data key for the root record that data builds, holding a version plus "beasts"
	 * and "kill_rewards" children.
	 */
	public static final String ROOT_KEY = "iceeramen_tailed_beast_mastery";
	/**
	 * 20 ticks per second times 3600 seconds gives 72,000 ticks per hour of mastery.
	 */
	public static final long HOUR_TICKS = 72_000L;
	/**
	 * 80 hours, or 5,760,000 ticks. It caps tail counts without a full beast form and marks the
	 * Stage 3 completion message in addProgress.
	 */
	public static final long LEGACY_MAX_TICKS = 80L * HOUR_TICKS;
	/**
	 * 100 hours, or 7,200,000 ticks. It caps tail counts with a full form and is required by the
	 * tailed_beast_mode requirement.
	 */
	public static final long MAX_TICKS = 100L * HOUR_TICKS;
	/**
	 * data migrates records with an older version and rejects newer ones.
	 */
	public static final int SCHEMA_VERSION = 3;
	/**
	 * 24 hours in milliseconds, compared against the wall-clock timestamps in the kill ledger.
	 */
	public static final long REWARD_WINDOW_MILLIS = 24L * 60L * 60L * 1000L;

	/**
	 * Victims whose death was already handled; weak so dead entities are not retained, and held by
	 * identity so a respawned player, which keeps its entity id, is not taken for the dead one.
	 */
	private static final Set<Entity> PROCESSED_DEATHS =
			Collections.newSetFromMap(new MapMaker().weakKeys().<Entity, Boolean>makeMap());

	/**
	 * Static-only holder; never instantiated.
	 */
	private TailedBeastMasterySystem() {
	}

	/**
	 * Ticks needed for a form step, with the formula chosen by the form's stage. Stage 1 spreads
	 * 10h over the tails up to three, so with a cap of 9 the three-tail form needs 2 × 10h / 2 =
	 * 10h. Stage 2 costs 20h at min(4, cap) tails and 35h otherwise, and stage 4 costs 100h. Other
	 * stages start at 50h and spread 30h over the tails beyond six, so cap 9 gives 60h for seven
	 * tails and 80h for nine.
	 */
	public static long thresholdTicks(int tailCap, int maximumStep) {
		TailedBeastFormProgression.Form form =
				TailedBeastFormProgression.at(tailCap, maximumStep);
		if (form.stage == 1) {
			return form.tails == 1 ? 0L
					: (form.tails - 1L) * 10L * HOUR_TICKS / (Math.min(3, tailCap) - 1);
		}
		if (form.stage == 2) {
			return (form.tails == Math.min(4, tailCap) ? 20L : 35L) * HOUR_TICKS;
		}
		if (form.stage == 4) {
			return MAX_TICKS;
		}
		// This is zero when the cap is six or fewer, and the conditional below then skips the
		// division.
		int extraTails = tailCap - Math.min(6, tailCap);
		return 50L * HOUR_TICKS + (extraTails == 0 ? 0L
				: (form.tails - 6L) * 30L * HOUR_TICKS / extraTails);
	}

	/**
	 * Returns the last step whose threshold the clamped ticks meet, with step 0 as the floor. The
	 * loop does not stop early, so a later matching step overrides an earlier one.
	 */
	public static int maximumStep(int tailCap, long ticks) {
		int result = 0;
		for (int step = 1; step < TailedBeastFormProgression.forms(tailCap).size(); step++) {
			if (thresholdTicks(tailCap, step) <= clamp(ticks, maximumTicks(tailCap))) result = step;
		}
		return result;
	}

	/**
	 * Grows linearly from 1200 ticks at no mastery to 36,000 at 100 hours; at 50 hours it gives
	 * 1200 + 17,400 = 18,600. Ticks are clamped first, which keeps the result in that range.
	 */
	public static int sessionLimitTicks(long ticks) {
		return 1200 + (int) (34_800L * clamp(ticks, MAX_TICKS) / MAX_TICKS);
	}

	/**
	 * Rounds a third upward: a limit of 1200 gives 400 and a limit of 36,000 gives 12,000. Limits
	 * outside what sessionLimitTicks can return are rejected.
	 */
	public static int exitCooldownTicks(int sessionLimitTicks) {
		if (sessionLimitTicks < 1200 || sessionLimitTicks > sessionLimitTicks(MAX_TICKS)) {
			throw new IllegalArgumentException("Invalid beast session limit");
		}
		return (sessionLimitTicks + 2) / 3;
	}

	public static long maximumTicks(String beastId) {
		return maximumTicks(TailedBeastDefinitionRegistry.require(beastId).getTailNumber());
	}

	/**
	 * Tail counts outside 1..9 throw. Counts with a full beast form get 100 hours and the rest get
	 * 80.
	 */
	public static long maximumTicks(int tailCap) {
		if (tailCap < 1 || tailCap > 9) throw new IllegalArgumentException("Tail cap must be 1..9");
		return TailedBeastFormProgression.hasFullForm(tailCap) ? MAX_TICKS : LEGACY_MAX_TICKS;
	}

	/**
	 * Bounds ticks to 0..maxTicks, so a negative stored value reads as 0.
	 */
	private static long clamp(long ticks, long maxTicks) {
		return Math.max(0L, Math.min(maxTicks, ticks));
	}

	/**
	 * Returns the live root record, creating an empty current-version one when it is missing. It
	 * throws IllegalStateException for a version outside 1..3 or a missing child, so no caller
	 * works on a partial record.
	 */
	static CompoundNBT data(Entity entity) {
		CompoundNBT persistent = entity.getPersistentData();
		if (!persistent.func_150297_b(ROOT_KEY, 10)) {
			CompoundNBT root = new CompoundNBT();
			root.func_74768_a("version", SCHEMA_VERSION);
			root.func_218657_a("beasts", new CompoundNBT());
			root.func_218657_a("kill_rewards", new CompoundNBT());
			persistent.func_218657_a(ROOT_KEY, root);
		}
		CompoundNBT root = persistent.func_74775_l(ROOT_KEY);
		int storedVersion = root.func_74762_e("version");
		if (storedVersion < 1 || storedVersion > SCHEMA_VERSION
				|| !root.func_150297_b("beasts", 10) || !root.func_150297_b("kill_rewards", 10)) {
			throw new IllegalStateException("Unsupported or malformed Tailed Beast mastery record");
		}
		// Migration keeps up to 100 hours only for version-2 records of beasts with seven or fewer
		// tails. All other records, including those with unknown beast ids, are clamped to 80
		// hours before the version is raised.
		if (storedVersion < SCHEMA_VERSION) {
			CompoundNBT beasts = root.func_74775_l("beasts");
			for (String id : new ArrayList<String>(beasts.func_150296_c())) {
				CompoundNBT record = beasts.func_74775_l(id);
				TailedBeastDefinition definition = TailedBeastDefinitionRegistry.get(id);
				long previousMaximum = storedVersion == 2 && definition != null && definition.getTailNumber() <= 7
						? MAX_TICKS : LEGACY_MAX_TICKS;
				record.func_74772_a("ticks", clamp(record.func_74763_f("ticks"), previousMaximum));
			}
			root.func_74768_a("version", SCHEMA_VERSION);
		}
		return root;
	}

	/**
	 * Returns 0 for a null entity or for a beast the entity may not use. Otherwise it clamps the
	 * stored ticks to the beast's maximum and writes them back when they differed, so out-of-range
	 * data is repaired on read.
	 */
	public static long getTicks(Entity entity, String beastId) {
		if (entity == null || !TailedBeastCollectionService.isLoreAuthorized(entity, beastId)) {
			return 0L;
		}
		CompoundNBT record = data(entity).func_74775_l("beasts").func_74775_l(beastId);
		long stored = record.func_74763_f("ticks");
		long bounded = clamp(stored, maximumTicks(beastId));
		if (stored != bounded) record.func_74772_a("ticks", bounded);
		return bounded;
	}

	/**
	 * Judges the currently selected beast. Stage 1 needs only authorization, stage 2 needs 20
	 * hours and stage 3 needs 50 hours. Beast mode needs a 100-hour beast at its full 100 hours,
	 * and any other requirement id is refused.
	 */
	public static boolean canUseRequirement(Entity entity, String requirementId) {
		String beast = TailedBeastCollectionService.getSelectedId(entity);
		if (!TailedBeastCollectionService.isLoreAuthorized(entity, beast)) return false;
		long ticks = getTicks(entity, beast);
		return "tailed_beast_stage_1".equals(requirementId)
				|| ("tailed_beast_stage_2".equals(requirementId) && ticks >= 20 * HOUR_TICKS)
				|| ("tailed_beast_stage_3".equals(requirementId) && ticks >= 50 * HOUR_TICKS)
				|| ("tailed_beast_mode".equals(requirementId)
						&& maximumTicks(beast) == MAX_TICKS && ticks >= MAX_TICKS);
	}

	/**
	 * Compares the step's threshold with the beast's current clamped ticks.
	 */
	public static boolean canUseStep(Entity entity, String beastId, int step) {
		if (!TailedBeastCollectionService.isLoreAuthorized(entity, beastId)) return false;
		int tailCap = TailedBeastDefinitionRegistry.require(beastId).getTailNumber();
		return thresholdTicks(tailCap, step) <= getTicks(entity, beastId);
	}

	/**
	 * Drops records of beasts the player may no longer use, adds empty records for owned beasts
	 * and re-syncs the mastery nodes of the jutsu tree.
	 */
	public static boolean reconcile(ServerPlayerEntity player) {
		CompoundNBT beasts = data(player).func_74775_l("beasts");
		boolean changed = false;
		// Iterates over a copy of the keys because records are removed inside the loop.
		for (String beastId : new ArrayList<String>(beasts.func_150296_c())) {
			if (!TailedBeastCollectionService.isLoreAuthorized(player, beastId)) {
				beasts.func_82580_o(beastId);
				changed = true;
			}
		}
		// Each owned beast that has no record gets one at zero ticks.
		for (String beastId : TailedBeastCollectionService.getOwnedIds(player)) {
			if (!beasts.func_150297_b(beastId, 10)) {
				CompoundNBT record = new CompoundNBT();
				record.func_74772_a("ticks", 0L);
				beasts.func_218657_a(beastId, record);
				changed = true;
			}
		}
		// The three stage nodes and the beast-mode node are re-synced from canUseRequirement. The
		// result reports whether storage or any node changed.
		for (int stage = 1; stage <= 3; stage++) {
			String requirementId = "tailed_beast_stage_" + stage;
			changed |= JutsuTreeSystem.reconcileTailedBeastMasteryNode(player, requirementId,
					canUseRequirement(player, requirementId));
		}
		changed |= JutsuTreeSystem.reconcileTailedBeastMasteryNode(player, "tailed_beast_mode",
				canUseRequirement(player, "tailed_beast_mode"));
		return changed;
	}

	/**
	 * Adds at most the room left below the beast's maximum and returns the ticks actually gained.
	 * Zero or negative requests and unauthorized beasts give 0. For example, an 80-hour beast at
	 * 79.5 hours that asks for one hour gains only 36,000 ticks.
	 */
	public static long addProgress(ServerPlayerEntity player, String beastId, long requestedTicks) {
		if (requestedTicks <= 0L
				|| !TailedBeastCollectionService.isLoreAuthorized(player, beastId)) {
			return 0L;
		}
		long maximum = maximumTicks(beastId);
		long before = getTicks(player, beastId);
		long after = before + Math.min(requestedTicks, maximum - before);
		if (after == before) return 0L;
		// Replaces the record with a fresh one that holds only the new ticks.
		CompoundNBT record = new CompoundNBT();
		record.func_74772_a("ticks", after);
		data(player).func_74775_l("beasts").func_218657_a(beastId, record);
		int tailCap = TailedBeastDefinitionRegistry.require(beastId).getTailNumber();
		int oldStep = maximumStep(tailCap, before);
		int newStep = maximumStep(tailCap, after);
		// This is true only on the call that crosses 80 hours, so the Stage 3 message is shown
		// once.
		boolean boneMastered = before < LEGACY_MAX_TICKS && after >= LEGACY_MAX_TICKS;
		if (newStep != oldStep || after == maximum || boneMastered) {
			reconcile(player);
			if (player.field_70170_p != null) {
				TailedBeastFormProgression.Form form = TailedBeastFormProgression.at(tailCap, newStep);
				// Reaching the cap reports the cap in hours, with the full-form hint added only
				// for a 100-hour cap. Crossing 80 hours without a new step reports Stage 3
				// mastery. Anything else reports the newly reached form's stage and tails.
				String message = after == maximum
						? "Tailed Beast mastery complete: " + (maximum / HOUR_TICKS) + " hours."
						+ (maximum == MAX_TICKS ? " Full Beast Form unlocked. Press = to advance." : "")
						: boneMastered && newStep == oldStep
								? "Stage 3 mastery complete: 80 hours. Full Beast Form unlocks at 100 hours."
								: "Mastery unlocked Stage " + form.stage + ", " + form.tails
										+ " tails. Press = to advance.";
				ShinobiUnlockService.message(player, message);
				IceeMenuSnapshotScheduler.request(player, false, "Tailed Beast mastery unlock");
			}
		}
		return after - before;
	}

	/** Grants every owned beast its own maximum mastery. */
	public static void grantMaximumForDeveloper(ServerPlayerEntity player) {
		// Each request asks for the full maximum, and addProgress trims it to the remaining room;
		// beasts already at cap gain nothing.
		for (String beastId : TailedBeastCollectionService.getOwnedIds(player)) {
			addProgress(player, beastId, maximumTicks(beastId));
		}
		// Runs even when nothing was gained, so the tree nodes are always re-synced.
		reconcile(player);
	}

	/**
	 * Goes through data so the original's record is created or migrated before it is placed under
	 * the same key on the replacement.
	 */
	public static void copyPersistentData(Entity original, Entity replacement) {
		replacement.getPersistentData().func_218657_a(ROOT_KEY, data(original).func_74737_b());
	}

	public static void putSnapshot(Entity player, String selectedBeastId, CompoundNBT target) {
		long ticks = getTicks(player, selectedBeastId);
		int tailCap = TailedBeastDefinitionRegistry.require(selectedBeastId).getTailNumber();
		int reachable = maximumStep(tailCap, ticks);
		int steps = TailedBeastFormProgression.forms(tailCap).size();
		long maximum = maximumTicks(tailCap);
		target.func_74772_a("mastery_ticks", ticks);
		target.func_74772_a("mastery_cap_ticks", maximum);
		target.func_74768_a("reachable_step", reachable);
		// Reports the next step's threshold while a step remains. After that it reports the cap
		// until the cap is reached, and then 0.
		target.func_74772_a("next_unlock_ticks", reachable + 1 < steps
				? thresholdTicks(tailCap, reachable + 1) : (ticks < maximum ? maximum : 0L));
		target.func_74768_a("session_limit_ticks", sessionLimitTicks(ticks));
		// Derives the cooldown from the same session limit, so the range check in
		// exitCooldownTicks cannot fail here.
		target.func_74768_a("base_exit_cooldown_ticks", exitCooldownTicks(sessionLimitTicks(ticks)));
	}

	/**
	 * True unless a same-day reward for the same victim exists.  Future or malformed
	 * timestamps fail closed.
	 */
	static boolean rewardWindowAvailable(CompoundNBT root, UUID victimId, long now) {
		CompoundNBT rewards = root.func_74775_l("kill_rewards");
		String key = victimId.toString();
		// A victim with no entry is available.
		if (!rewards.func_74764_b(key)) return true;
		// An entry present under the key but of another type counts as unavailable.
		if (!rewards.func_150297_b(key, 4)) return false;
		long previous = rewards.func_74763_f(key);
		// A timestamp later than now counts as unavailable, as does one less than 24 hours old.
		return now >= previous && now - previous >= REWARD_WINDOW_MILLIS;
	}

	/**
	 * Gives the killer one hour of mastery on the beast of its active beast mode and returns true
	 * only when progress was actually added. It refuses missing or identical players, fake
	 * players, players in different worlds or outside a ServerWorld, rewardless combat entities,
	 * and the other state checks listed.
	 */
	public static boolean awardKill(ServerPlayerEntity killer, ServerPlayerEntity victim, long now) {
		if (killer == null || victim == null || killer == victim || !killer.func_70089_S()
				|| killer.func_175149_v() || victim.func_70089_S()
				|| killer.field_70170_p != victim.field_70170_p
				|| !(killer.field_70170_p instanceof ServerWorld)
				|| ((Object) killer) instanceof FakePlayer
				|| ((Object) victim) instanceof FakePlayer || victim.func_175149_v()
				|| RewardlessCombatEntityPolicy.suppressesGenericRewards(killer)
				|| RewardlessCombatEntityPolicy.suppressesGenericRewards(victim)) return false;
		// The killer must be in beast mode, and that beast must still be below its cap.
		TailedBeastModeSystem.ActiveState active = TailedBeastModeSystem.getActiveState(killer);
		if (active == null || getTicks(killer, active.getBeastId()) >= maximumTicks(active.getBeastId())) {
			return false;
		}
		// Both players must be in a village, and the two villages must differ.
		if (VillagePvpProtectionService.currentVillage(killer) == null
				|| VillagePvpProtectionService.currentVillage(victim) == null
				|| VillagePvpProtectionService.currentVillage(killer)
				== VillagePvpProtectionService.currentVillage(victim)) return false;

		CompoundNBT root = data(killer);
		if (!rewardWindowAvailable(root, victim.func_110124_au(), now)) return false;
		// Nothing is written to the ledger when nothing was gained, so a failed award does not
		// block a later reward for that victim.
		long earned = addProgress(killer, active.getBeastId(), HOUR_TICKS);
		if (earned == 0L) return false;
		CompoundNBT rewards = root.func_74775_l("kill_rewards");
		// Only the exact same-player entry is cooldown-authoritative.  Ordinary aged entries are
		// pruned so the reward ledger does not keep growing.
		for (String key : new ArrayList<String>(rewards.func_150296_c())) {
			long previous = rewards.func_74763_f(key);
			if (rewards.func_150297_b(key, 4) && now >= previous
					&& now - previous >= REWARD_WINDOW_MILLIS) rewards.func_82580_o(key);
		}
		rewards.func_74772_a(victim.func_110124_au().toString(), now);
		ShinobiUnlockService.message(killer,
				"Enemy village player defeated: +1 hour of Tailed Beast mastery.");
		return true;
	}

	/**
	 * Runs last among listeners and handles only uncanceled deaths of server players in a
	 * ServerWorld.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
	public static void onDeath(LivingDeathEvent event) {
		if (event.isCanceled() || !(event.getEntityLiving() instanceof ServerPlayerEntity)
				|| !(event.getEntityLiving().field_70170_p instanceof ServerWorld)) return;
		ServerPlayerEntity victim = (ServerPlayerEntity) event.getEntityLiving();
		// The identity set turns any further death event for the same entity object into a no-op.
		if (!PROCESSED_DEATHS.add(victim)) return;
		ServerPlayerEntity killer = ShinobiDamageFeedbackAttribution.resolveResponsiblePlayer(
				event.getSource(), victim, (ServerWorld) victim.field_70170_p);
		// Uses wall-clock milliseconds to match the ledger's 24-hour window.
		awardKill(killer, victim, System.currentTimeMillis());
	}
}
