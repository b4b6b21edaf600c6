/*
 * Tracks one player's Genin exam story as a stage machine kept in an NBT compound inside the
 * player's build data. The stages run LOCKED, QUIZ_READY (or QUIZ_COOLDOWN after a failed quiz),
 * TOKEN_HUNT, IRUKA_READY, IRUKA_ACTIVE, then COMPLETE, next to a separate story rank string.
 * Token counts, the quiz cooldown deadline and the spawned Iruka's UUID sit in the same exam
 * compound. Most public entry points call ensureInitialized first, which fills in defaults and
 * repairs stages whose conditions have changed, then check the current stage before writing the
 * next one. After a change the player usually gets a chat message and a fresh menu snapshot built
 * from createSnapshot.
 */
package net.mcreator.iceeramen.systems.story;

import java.util.UUID;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDnaService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;

public final class GeninExamStorySystem {
	public static final String RANK_ACADEMY_STUDENT = "ACADEMY_STUDENT";
	public static final String RANK_GENIN = "GENIN";
	public static final String RANK_CHUNIN = "CHUNIN";
	public static final String RANK_JONIN = "JONIN";

	public static final String STAGE_LOCKED = "LOCKED";
	public static final String STAGE_QUIZ_READY = "QUIZ_READY";
	public static final String STAGE_QUIZ_COOLDOWN = "QUIZ_COOLDOWN";
	public static final String STAGE_TOKEN_HUNT = "TOKEN_HUNT";
	public static final String STAGE_IRUKA_READY = "IRUKA_READY";
	public static final String STAGE_IRUKA_ACTIVE = "IRUKA_ACTIVE";
	public static final String STAGE_COMPLETE = "COMPLETE";

	public static final String IRUKA_TEMPLATE_ID = "iruka_sensei";
	public static final String IRUKA_ENCOUNTER_TYPE = "genin_exam";

	private static final String ROOT_KEY = "story";
	private static final String GENIN_KEY = "genin_exam";
	private static final String RANK_KEY = "story_rank";
	private static final String STAGE_KEY = "stage";
	private static final String COOLDOWN_UNTIL_KEY = "quiz_cooldown_until";
	private static final String ACTIVE_IRUKA_UUID_KEY = "active_iruka_uuid";
	private static final int REQUIRED_LEVEL = 5;
	/**
	 * 20 ticks per second times 60 seconds times 5 minutes gives 6000 ticks, which matches the
	 * "try again in 5 minutes" message.
	 */
	private static final int QUIZ_COOLDOWN_TICKS = 20 * 60 * 5;
	private static final int QUIZ_QUESTION_COUNT = 5;
	private static final int REWARD_XP = 500;
	private static final int REWARD_DNA = 1;
	private static final int STORY_NOTIFICATION_COLOR = -1590174;
	private static final int STORY_RANK_NOTIFICATION_COLOR = -10958738;

	/**
	 * Each chance is the probability that one qualifying kill awards that token, so the
	 * Substitution Token is the rarest at one roll in four.
	 */
	private static final TokenDefinition[] TOKENS = new TokenDefinition[] { new TokenDefinition("academy_token", "Academy Token", 0.75D), new TokenDefinition("chakra_control_token", "Chakra Control Token", 0.50D), new TokenDefinition("substitution_token", "Substitution Token", 0.25D) };

	/**
	 * Compared position by position against the submitted answer indices; the length must equal
	 * QUIZ_QUESTION_COUNT.
	 */
	private static final int[] CORRECT_ANSWERS = new int[] { 1, 1, 0, 1, 2 };

	private GeninExamStorySystem() {
	}

	/**
	 * Fills in missing defaults and moves the stage forward or back when its entry condition has
	 * changed, so callers can trust the stored stage afterwards. It runs on the server only and
	 * writes straight into the player's stored compounds.
	 */
	public static void ensureInitialized(ServerPlayerEntity player) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
			return;

		CompoundNBT root = getStoryRoot(player);
		CompoundNBT exam = getGeninExam(root);

		// A new player starts as an academy student; an existing rank is never overwritten here,
		// only normalized below.
		if (!root.func_74764_b(RANK_KEY)) {
			root.func_74778_a(RANK_KEY, RANK_ACADEMY_STUDENT);
		}

		for (TokenDefinition token : TOKENS) {
			if (!exam.func_74764_b(token.key)) {
				exam.func_74768_a(token.key, 0);
			}
		}

		// Writing the normalized rank back means any unrecognized stored value becomes
		// ACADEMY_STUDENT permanently.
		String rank = normalizeRank(root.func_74779_i(RANK_KEY));
		root.func_74778_a(RANK_KEY, rank);

		// Any rank at or above Genin pins the exam at COMPLETE and drops a leftover Iruka UUID,
		// whatever stage was stored.
		if (RANK_GENIN.equals(rank) || RANK_CHUNIN.equals(rank) || RANK_JONIN.equals(rank)) {
			setStage(exam, STAGE_COMPLETE);
			clearActiveIrukaUuid(exam);
			return;
		}

		String stage = normalizeStage(exam.func_74779_i(STAGE_KEY));
		// Unlocking needs both level 5 and the legacy Genin exam still being open in
		// StoryRankAuthority, so a retired exam keeps players LOCKED at any level.
		if (STAGE_LOCKED.equals(stage) && ProgressionSystem.getLevel(player) >= REQUIRED_LEVEL && StoryRankAuthority.legacyExamOpen(player, StoryRankAuthority.LegacyExam.GENIN)) {
			stage = STAGE_QUIZ_READY;
		}

		// The cooldown deadline is only read, not removed, so a later failure simply overwrites
		// it.
		if (STAGE_QUIZ_COOLDOWN.equals(stage) && getCooldownRemainingTicks(player, exam) <= 0) {
			stage = STAGE_QUIZ_READY;
		}

		// The lookup only searches the player's current world, so an Iruka that despawned, was
		// unloaded or sits in another dimension counts as gone and the fight returns to
		// IRUKA_READY.
		if (STAGE_IRUKA_ACTIVE.equals(stage) && !hasActiveIrukaEntity(player, exam)) {
			stage = STAGE_IRUKA_READY;
			clearActiveIrukaUuid(exam);
		}

		setStage(exam, stage);
		root.func_218657_a(GENIN_KEY, exam);
	}

	/**
	 * Builds the NBT payload the menu shows: rank, stage, labels, status text, cooldown, action
	 * flags and one entry per token. An empty compound is returned for a null player.
	 */
	public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
		CompoundNBT snapshot = new CompoundNBT();
		if (player == null)
			return snapshot;

		ensureInitialized(player);

		CompoundNBT root = getStoryRoot(player);
		CompoundNBT exam = getGeninExam(root);
		String rank = normalizeRank(root.func_74779_i(RANK_KEY));
		String stage = normalizeStage(exam.func_74779_i(STAGE_KEY));
		int cooldownTicks = getCooldownRemainingTicks(player, exam);

		// Repeats the cooldown expiry check so the snapshot never shows a cooldown stage with zero
		// time left.
		if (STAGE_QUIZ_COOLDOWN.equals(stage) && cooldownTicks <= 0) {
			stage = STAGE_QUIZ_READY;
			setStage(exam, stage);
		}

		snapshot.func_74778_a("story_rank", rank);
		snapshot.func_74778_a("story_rank_label", rankLabel(rank));

		CompoundNBT examSnapshot = new CompoundNBT();
		examSnapshot.func_74778_a("stage", stage);
		examSnapshot.func_74778_a("stage_label", stageLabel(stage));
		examSnapshot.func_74778_a("status", statusText(player, stage, cooldownTicks));
		examSnapshot.func_74768_a("required_level", REQUIRED_LEVEL);
		examSnapshot.func_74768_a("player_level", ProgressionSystem.getLevel(player));
		examSnapshot.func_74768_a("cooldown_remaining_ticks", cooldownTicks);
		// Rounds partial seconds up, for example 5990 ticks gives 299.5 and then 300 seconds, so
		// the display reads 0 only once the cooldown has fully expired.
		examSnapshot.func_74768_a("cooldown_remaining_seconds", (int) Math.ceil(cooldownTicks / 20.0D));
		examSnapshot.func_74757_a("can_start_quiz", STAGE_QUIZ_READY.equals(stage));
		examSnapshot.func_74757_a("can_turn_in", STAGE_TOKEN_HUNT.equals(stage) && hasAllTokens(exam));
		examSnapshot.func_74757_a("can_start_iruka", STAGE_IRUKA_READY.equals(stage));
		examSnapshot.func_74757_a("iruka_active", STAGE_IRUKA_ACTIVE.equals(stage));
		examSnapshot.func_74757_a("complete", STAGE_COMPLETE.equals(stage));
		CompoundNBT tokens = new CompoundNBT();
		for (TokenDefinition token : TOKENS) {
			int count = getTokenCount(exam, token);
			CompoundNBT entry = new CompoundNBT();
			entry.func_74778_a("id", token.key);
			entry.func_74778_a("label", token.label);
			entry.func_74768_a("count", count);
			entry.func_74757_a("owned", count > 0);
			// The cap of 1 matches the clamp in getTokenCount.
			entry.func_74768_a("cap", 1);
			tokens.func_218657_a(token.key, entry);
		}
		examSnapshot.func_218657_a("tokens", tokens);
		examSnapshot.func_74757_a("all_tokens_ready", hasAllTokens(exam));
		snapshot.func_218657_a(GENIN_KEY, examSnapshot);
		return snapshot;
	}

	public static void onLifecycleSync(ServerPlayerEntity player) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
			return;
		ensureInitialized(player);
	}

	/**
	 * Reacts only when the level crosses the threshold, for example 4 to 6, and not on 6 to 7 or
	 * on a drop back below 5.
	 */
	public static void onLevelChanged(ServerPlayerEntity player, int oldLevel, int newLevel) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
			return;

		ensureInitialized(player);
		// ensureInitialized has already attempted the unlock, so this block mainly guarantees a
		// menu refresh at the moment the exam becomes available.
		if (oldLevel < REQUIRED_LEVEL && newLevel >= REQUIRED_LEVEL && !isRank(player, RANK_GENIN)) {
			CompoundNBT exam = getGeninExam(getStoryRoot(player));
			if (STAGE_LOCKED.equals(normalizeStage(exam.func_74779_i(STAGE_KEY))) && StoryRankAuthority.legacyExamOpen(player, StoryRankAuthority.LegacyExam.GENIN)) {
				setStage(exam, STAGE_QUIZ_READY);
			}
			IceeMenuNetwork.sendSnapshot(player, false);
		}
	}

	/**
	 * The level check comes before the stage check, so a player below level 5 gets the level
	 * message even when the stage would allow the quiz.
	 */
	public static void submitQuiz(ServerPlayerEntity player, int[] answers) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
			return;

		ensureInitialized(player);
		CompoundNBT root = getStoryRoot(player);
		CompoundNBT exam = getGeninExam(root);
		String stage = normalizeStage(exam.func_74779_i(STAGE_KEY));

		if (ProgressionSystem.getLevel(player) < REQUIRED_LEVEL) {
			player.func_146105_b(new StringTextComponent("Reach level 5 before starting the Genin Exam."), false);
			IceeMenuNetwork.sendSnapshot(player, false);
			return;
		}

		// An expired cooldown is promoted here as well, so a retry works even if nothing else has
		// refreshed the stage since the timer ran out.
		if (STAGE_QUIZ_COOLDOWN.equals(stage) && getCooldownRemainingTicks(player, exam) <= 0) {
			stage = STAGE_QUIZ_READY;
			setStage(exam, stage);
		}

		if (!STAGE_QUIZ_READY.equals(stage)) {
			player.func_146105_b(new StringTextComponent("The Genin Exam quiz is not available right now."), false);
			IceeMenuNetwork.sendSnapshot(player, false);
			return;
		}

		if (isCorrectQuiz(answers)) {
			setStage(exam, STAGE_TOKEN_HUNT);
			exam.func_82580_o(COOLDOWN_UNTIL_KEY);
			root.func_218657_a(GENIN_KEY, exam);
			player.func_146105_b(new StringTextComponent("Genin Exam quiz passed. Hunt D-rank shinobi for the three story tokens."), false);
		} else {
			// A failure stores an absolute game-time deadline, current time plus 6000 ticks, so
			// the wait keeps counting while the player is offline only as far as world time
			// advances.
			setStage(exam, STAGE_QUIZ_COOLDOWN);
			exam.func_74772_a(COOLDOWN_UNTIL_KEY, player.field_70170_p.func_82737_E() + QUIZ_COOLDOWN_TICKS);
			root.func_218657_a(GENIN_KEY, exam);
			player.func_146105_b(new StringTextComponent("Quiz failed. Review the basics and try again in 5 minutes."), false);
		}
		IceeMenuNetwork.sendSnapshot(player, false);
	}

	/**
	 * Requires TOKEN_HUNT and all three tokens; on success every token is reset to zero so a later
	 * run of the exam starts from an empty set.
	 */
	public static void turnInTokens(ServerPlayerEntity player) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
			return;

		ensureInitialized(player);
		CompoundNBT root = getStoryRoot(player);
		CompoundNBT exam = getGeninExam(root);

		if (!STAGE_TOKEN_HUNT.equals(normalizeStage(exam.func_74779_i(STAGE_KEY)))) {
			player.func_146105_b(new StringTextComponent("The token turn-in is not active."), false);
			IceeMenuNetwork.sendSnapshot(player, false);
			return;
		}

		if (!hasAllTokens(exam)) {
			player.func_146105_b(new StringTextComponent("Collect the Academy, Chakra Control, and Substitution Tokens first."), false);
			IceeMenuNetwork.sendSnapshot(player, false);
			return;
		}

		for (TokenDefinition token : TOKENS) {
			exam.func_74768_a(token.key, 0);
		}

		setStage(exam, STAGE_IRUKA_READY);
		clearActiveIrukaUuid(exam);
		root.func_218657_a(GENIN_KEY, exam);
		player.func_146105_b(new StringTextComponent("Tokens accepted. Iruka Sensei is ready for your final exam."), false);
		IceeMenuNetwork.sendSnapshot(player, false);
	}

	/**
	 * Needs a server world because it spawns the encounter directly.
	 */
	public static void startIrukaFight(ServerPlayerEntity player) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld))
			return;

		ensureInitialized(player);
		CompoundNBT root = getStoryRoot(player);
		CompoundNBT exam = getGeninExam(root);
		if (!STAGE_IRUKA_READY.equals(normalizeStage(exam.func_74779_i(STAGE_KEY)))) {
			player.func_146105_b(new StringTextComponent("Iruka Sensei is not ready yet."), false);
			IceeMenuNetwork.sendSnapshot(player, false);
			return;
		}

		ServerWorld world = (ServerWorld) player.field_70170_p;
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(IRUKA_TEMPLATE_ID);
		if (template == null) {
			player.func_146105_b(new StringTextComponent("Iruka Sensei is not registered yet."), false);
			IceeMenuNetwork.sendSnapshot(player, false);
			return;
		}

		// Owned encounters that are not exam fights are removed before Iruka appears.
		ShinobiEncounterSpawner.cleanupOwnedNonExamNpcs(world, player);
		// The stage is set to IRUKA_ACTIVE before spawning, so isIrukaFightActive already reports
		// true while the spawner runs.
		setStage(exam, STAGE_IRUKA_ACTIVE);
		root.func_218657_a(GENIN_KEY, exam);

		// Iruka's level is the player's level with a floor of 5; a level 3 player (reachable
		// through the debug command) faces level 5, and a level 12 player faces level 12.
		ShinobiNpcEntity.CustomEntity iruka = ShinobiEncounterSpawner.spawnForCommand(world, player, template, Math.max(5, ProgressionSystem.getLevel(player)), IRUKA_ENCOUNTER_TYPE);
		// A failed spawn rolls the stage back to IRUKA_READY so the player can retry from open
		// ground.
		if (iruka == null) {
			setStage(exam, STAGE_IRUKA_READY);
			clearActiveIrukaUuid(exam);
			root.func_218657_a(GENIN_KEY, exam);
			player.func_146105_b(new StringTextComponent("Could not find room to start the Iruka fight. Move to open ground and try again."), false);
			IceeMenuNetwork.sendSnapshot(player, false);
			return;
		}

		// The UUID lets completeIrukaFight ignore kills of any other Iruka and lets death and
		// reset handling remove this one.
		exam.func_186854_a(ACTIVE_IRUKA_UUID_KEY, iruka.func_110124_au());
		root.func_218657_a(GENIN_KEY, exam);
		player.func_146105_b(new StringTextComponent("Final exam started. Defeat Iruka Sensei."), false);
		IceeMenuNetwork.sendSnapshot(player, false);
	}

	/**
	 * Runs ensureInitialized first, so a fight whose Iruka can no longer be found reads as
	 * inactive here.
	 */
	public static boolean isIrukaFightActive(ServerPlayerEntity player) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
			return false;
		ensureInitialized(player);
		return STAGE_IRUKA_ACTIVE.equals(normalizeStage(getGeninExam(getStoryRoot(player)).func_74779_i(STAGE_KEY)));
	}

	/**
	 * Both the template id and the genin_exam encounter type must match, so an Iruka template
	 * spawned through another encounter type does not count.
	 */
	public static boolean isIrukaNpc(ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && IRUKA_TEMPLATE_ID.equals(npc.getTemplateId()) && IRUKA_ENCOUNTER_TYPE.equals(npc.getEncounterType());
	}

	/**
	 * Dying during the fight removes the live Iruka and reopens IRUKA_READY, so the fight restarts
	 * from scratch instead of resuming.
	 */
	public static void onPlayerDeath(ServerPlayerEntity player) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
			return;
		ensureInitialized(player);
		CompoundNBT root = getStoryRoot(player);
		CompoundNBT exam = getGeninExam(root);
		if (!STAGE_IRUKA_ACTIVE.equals(normalizeStage(exam.func_74779_i(STAGE_KEY))))
			return;

		removeActiveIruka(player, exam);
		setStage(exam, STAGE_IRUKA_READY);
		clearActiveIrukaUuid(exam);
		root.func_218657_a(GENIN_KEY, exam);
		IceeMenuNetwork.sendSnapshot(player, false);
	}

	/**
	 * Iruka kills are checked before the null responsible check, so an Iruka killed without a
	 * player credit can still complete the exam for its owner.
	 */
	public static void onNpcKilled(ServerPlayerEntity responsible, ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null || npc.field_70170_p == null || npc.field_70170_p.func_201670_d())
			return;

		if (isIrukaNpc(npc)) {
			completeIrukaFight(responsible, npc);
			return;
		}

		if (responsible == null)
			return;
		ensureInitialized(responsible);
		CompoundNBT root = getStoryRoot(responsible);
		CompoundNBT exam = getGeninExam(root);
		if (!STAGE_TOKEN_HUNT.equals(normalizeStage(exam.func_74779_i(STAGE_KEY)))) {
			return;
		}
		if (!isEligibleTokenNpc(npc)) {
			return;
		}

		boolean changed = false;
		// Every token the player lacks gets its own independent roll, so a single kill can award
		// several tokens at once.
		for (TokenDefinition token : TOKENS) {
			if (getTokenCount(exam, token) > 0)
				continue;
			// The token is awarded when the roll is at most its chance; a roll of 0.6 awards the
			// Academy Token (0.75) but not the other two.
			if (responsible.func_70681_au().nextDouble() > token.chance)
				continue;

			exam.func_74768_a(token.key, 1);
			changed = true;
			responsible.func_146105_b(new StringTextComponent(token.label + " collected."), false);
			IceeMenuNetwork.sendDropNotification(responsible, token.label, sourceName(npc), "Story", STORY_NOTIFICATION_COLOR, 1);
		}

		if (changed) {
			root.func_218657_a(GENIN_KEY, exam);
			IceeMenuNetwork.sendSnapshot(responsible, false);
		}
	}

	/**
	 * Advances the stage by exactly one step per call and returns whether anything changed; LOCKED
	 * and COMPLETE are left alone.
	 */
	public static boolean debugAdvanceActiveStory(ServerPlayerEntity player) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
			return false;

		ensureInitialized(player);
		CompoundNBT root = getStoryRoot(player);
		CompoundNBT exam = getGeninExam(root);
		String stage = normalizeStage(exam.func_74779_i(STAGE_KEY));

		if (STAGE_LOCKED.equals(stage) || STAGE_COMPLETE.equals(stage))
			return false;

		// Skips the quiz and clears any pending cooldown in one step.
		if (STAGE_QUIZ_READY.equals(stage) || STAGE_QUIZ_COOLDOWN.equals(stage)) {
			exam.func_82580_o(COOLDOWN_UNTIL_KEY);
			setStage(exam, STAGE_TOKEN_HUNT);
			root.func_218657_a(GENIN_KEY, exam);
			player.func_146105_b(new StringTextComponent("Story command: Genin quiz completed. Token hunt unlocked."), false);
			IceeMenuNetwork.sendSnapshot(player, false);
			return true;
		}

		// Mirrors turnInTokens without requiring the tokens, zeroing them all the same way.
		if (STAGE_TOKEN_HUNT.equals(stage)) {
			for (TokenDefinition token : TOKENS) {
				exam.func_74768_a(token.key, 0);
			}
			setStage(exam, STAGE_IRUKA_READY);
			clearActiveIrukaUuid(exam);
			root.func_218657_a(GENIN_KEY, exam);
			player.func_146105_b(new StringTextComponent("Story command: Genin tokens turned in. Iruka fight unlocked."), false);
			IceeMenuNetwork.sendSnapshot(player, false);
			return true;
		}

		// Finishes the exam from either Iruka stage, removing a live Iruka first and granting the
		// same rank and rewards as a real win.
		if (STAGE_IRUKA_READY.equals(stage) || STAGE_IRUKA_ACTIVE.equals(stage)) {
			removeActiveIruka(player, exam);
			root.func_74778_a(RANK_KEY, RANK_GENIN);
			setStage(exam, STAGE_COMPLETE);
			clearActiveIrukaUuid(exam);
			root.func_218657_a(GENIN_KEY, exam);
			ProgressionSystem.addExperience(player, REWARD_XP);
			ShinobiDnaService.addUnidentifiedDna(player, REWARD_DNA);
			player.func_146105_b(new StringTextComponent("Story command: Genin Exam complete. Rank promoted to Genin. +500 XP, +1 Unidentified DNA."), false);
			IceeMenuNetwork.sendDropNotification(player, "New Rank: Genin", "Story Command", "Story", STORY_RANK_NOTIFICATION_COLOR, 1);
			IceeMenuNetwork.sendSnapshot(player, false);
			return true;
		}

		return false;
	}

	/**
	 * Deletes only the exam compound; the story rank is kept, and the next ensureInitialized
	 * rebuilds the exam as LOCKED with zero tokens.
	 */
	public static void resetStoryDataForCommand(ServerPlayerEntity player) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
			return;
		CompoundNBT root = getStoryRoot(player);
		// The compound is read directly instead of through getGeninExam so that no default stage
		// is written into data about to be removed.
		CompoundNBT exam = root.func_74775_l(GENIN_KEY);
		removeActiveIruka(player, exam);
		clearActiveIrukaUuid(exam);
		root.func_82580_o(GENIN_KEY);
	}

	/**
	 * Does not call ensureInitialized; it checks the raw stored stage of the resolved owner.
	 */
	private static void completeIrukaFight(ServerPlayerEntity responsible, ShinobiNpcEntity.CustomEntity npc) {
		ServerPlayerEntity owner = resolveIrukaOwner(responsible, npc);
		if (owner == null)
			return;

		CompoundNBT root = getStoryRoot(owner);
		CompoundNBT exam = getGeninExam(root);
		if (!STAGE_IRUKA_ACTIVE.equals(normalizeStage(exam.func_74779_i(STAGE_KEY)))) {
			return;
		}
		// A missing stored UUID is accepted, while a stored one must match the killed entity, so
		// only the spawned Iruka ends the fight.
		if (exam.func_186855_b(ACTIVE_IRUKA_UUID_KEY) && !exam.func_186857_a(ACTIVE_IRUKA_UUID_KEY).equals(npc.func_110124_au())) {
			return;
		}

		root.func_74778_a(RANK_KEY, RANK_GENIN);
		setStage(exam, STAGE_COMPLETE);
		clearActiveIrukaUuid(exam);
		root.func_218657_a(GENIN_KEY, exam);
		ProgressionSystem.addExperience(owner, REWARD_XP);
		ShinobiDnaService.addUnidentifiedDna(owner, REWARD_DNA);
		owner.func_146105_b(new StringTextComponent("Genin Exam complete. Rank promoted to Genin. +500 XP, +1 Unidentified DNA."), false);
		IceeMenuNetwork.sendDropNotification(owner, "New Rank: Genin", sourceName(npc), "Story", STORY_RANK_NOTIFICATION_COLOR, 1);
		IceeMenuNetwork.sendSnapshot(owner, false);
	}

	/**
	 * The NPC's owner wins when that player is online on the server; otherwise credit falls back
	 * to the killer, who may be null.
	 */
	private static ServerPlayerEntity resolveIrukaOwner(ServerPlayerEntity responsible, ShinobiNpcEntity.CustomEntity npc) {
		UUID ownerId = npc == null ? null : npc.getOwnerUUID();
		if (ownerId != null && npc.field_70170_p instanceof ServerWorld) {
			ServerPlayerEntity owner = ((ServerWorld) npc.field_70170_p).func_73046_m().func_184103_al().func_177451_a(ownerId);
			if (owner != null)
				return owner;
		}
		return responsible;
	}

	/**
	 * Tutorial sparring NPCs and any Iruka template are excluded; the rest qualify only if their
	 * template is active for spawning and is D tier.
	 */
	private static boolean isEligibleTokenNpc(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null)
			return false;
		if ("tutorial_academy_spar".equals(npc.getTemplateId()) || "tutorial".equals(npc.getEncounterType()))
			return false;
		if (IRUKA_TEMPLATE_ID.equals(npc.getTemplateId()))
			return false;
		ShinobiNpcTemplate template = npc.getTemplate();
		return template != null && template.isActiveForSpawning() && template.getTier() == ShinobiRankTier.D;
	}

	/**
	 * True only when the stored UUID resolves in the player's world to a shinobi NPC that still
	 * passes isIrukaNpc.
	 */
	private static boolean hasActiveIrukaEntity(ServerPlayerEntity player, CompoundNBT exam) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld) || exam == null || !exam.func_186855_b(ACTIVE_IRUKA_UUID_KEY))
			return false;
		Entity entity = ((ServerWorld) player.field_70170_p).func_217461_a(exam.func_186857_a(ACTIVE_IRUKA_UUID_KEY));
		return entity instanceof ShinobiNpcEntity.CustomEntity && isIrukaNpc((ShinobiNpcEntity.CustomEntity) entity);
	}

	private static void removeActiveIruka(ServerPlayerEntity player, CompoundNBT exam) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld) || exam == null || !exam.func_186855_b(ACTIVE_IRUKA_UUID_KEY))
			return;
		Entity entity = ((ServerWorld) player.field_70170_p).func_217461_a(exam.func_186857_a(ACTIVE_IRUKA_UUID_KEY));
		// Only living entities that are still alive are removed, so a dead or unrelated entity
		// under that UUID is left alone.
		if (entity instanceof LivingEntity && entity.func_70089_S()) {
			entity.func_70106_y();
		}
	}

	private static boolean hasAllTokens(CompoundNBT exam) {
		for (TokenDefinition token : TOKENS) {
			if (getTokenCount(exam, token) <= 0)
				return false;
		}
		return true;
	}

	private static int getTokenCount(CompoundNBT exam, TokenDefinition token) {
		if (exam == null || token == null)
			return 0;
		// Stored counts are clamped to the range 0 to 1, so 3 reads as 1 and -2 reads as 0.
		return Math.max(0, Math.min(1, exam.func_74762_e(token.key)));
	}

	private static int getCooldownRemainingTicks(ServerPlayerEntity player, CompoundNBT exam) {
		if (player == null || player.field_70170_p == null || exam == null || !exam.func_74764_b(COOLDOWN_UNTIL_KEY))
			return 0;
		// The stored deadline minus current game time, floored at 0, for example a deadline of
		// 12000 at time 9000 gives 3000 ticks.
		return Math.max(0, (int) (exam.func_74763_f(COOLDOWN_UNTIL_KEY) - player.field_70170_p.func_82737_E()));
	}

	/**
	 * A null array or any length other than five fails without reading further.
	 */
	private static boolean isCorrectQuiz(int[] answers) {
		if (answers == null || answers.length != QUIZ_QUESTION_COUNT)
			return false;
		for (int i = 0; i < QUIZ_QUESTION_COUNT; i++) {
			if (answers[i] != CORRECT_ANSWERS[i])
				return false;
		}
		return true;
	}

	/**
	 * Reading a missing compound yields an empty one that is not attached, so it is stored
	 * explicitly to make later writes persist.
	 */
	private static CompoundNBT getStoryRoot(ServerPlayerEntity player) {
		CompoundNBT data = ShinobiBuildSystem.getData(player);
		CompoundNBT root = data.func_74775_l(ROOT_KEY);
		if (!data.func_74764_b(ROOT_KEY))
			data.func_218657_a(ROOT_KEY, root);
		return root;
	}

	/**
	 * Attaches the exam compound the same way and defaults a missing stage to LOCKED, so every
	 * reader sees a stage value.
	 */
	private static CompoundNBT getGeninExam(CompoundNBT root) {
		CompoundNBT exam = root.func_74775_l(GENIN_KEY);
		if (!root.func_74764_b(GENIN_KEY))
			root.func_218657_a(GENIN_KEY, exam);
		if (!exam.func_74764_b(STAGE_KEY))
			exam.func_74778_a(STAGE_KEY, STAGE_LOCKED);
		return exam;
	}

	/**
	 * Normalizing on write means an unknown stage name is saved as LOCKED.
	 */
	private static void setStage(CompoundNBT exam, String stage) {
		if (exam != null)
			exam.func_74778_a(STAGE_KEY, normalizeStage(stage));
	}

	private static void clearActiveIrukaUuid(CompoundNBT exam) {
		if (exam != null)
			exam.func_82580_o(ACTIVE_IRUKA_UUID_KEY);
	}

	private static boolean isRank(ServerPlayerEntity player, String rank) {
		return player != null && rank != null && rank.equals(normalizeRank(getStoryRoot(player).func_74779_i(RANK_KEY)));
	}

	/**
	 * Anything other than the three higher ranks, including null, becomes ACADEMY_STUDENT.
	 */
	private static String normalizeRank(String rank) {
		if (RANK_JONIN.equals(rank))
			return RANK_JONIN;
		if (RANK_CHUNIN.equals(rank))
			return RANK_CHUNIN;
		return RANK_GENIN.equals(rank) ? RANK_GENIN : RANK_ACADEMY_STUDENT;
	}

	/**
	 * Any value outside the six known stages, including null, reads as LOCKED.
	 */
	private static String normalizeStage(String stage) {
		if (STAGE_QUIZ_READY.equals(stage) || STAGE_QUIZ_COOLDOWN.equals(stage) || STAGE_TOKEN_HUNT.equals(stage) || STAGE_IRUKA_READY.equals(stage) || STAGE_IRUKA_ACTIVE.equals(stage) || STAGE_COMPLETE.equals(stage))
			return stage;
		return STAGE_LOCKED;
	}

	private static String rankLabel(String rank) {
		if (RANK_JONIN.equals(rank))
			return "Jonin";
		if (RANK_CHUNIN.equals(rank))
			return "Chunin";
		return RANK_GENIN.equals(rank) ? "Genin" : "Academy Student";
	}

	private static String stageLabel(String stage) {
		if (STAGE_QUIZ_READY.equals(stage))
			return "Quiz Ready";
		if (STAGE_QUIZ_COOLDOWN.equals(stage))
			return "Quiz Cooldown";
		if (STAGE_TOKEN_HUNT.equals(stage))
			return "Token Hunt";
		if (STAGE_IRUKA_READY.equals(stage))
			return "Final Exam Ready";
		if (STAGE_IRUKA_ACTIVE.equals(stage))
			return "Iruka Fight";
		if (STAGE_COMPLETE.equals(stage))
			return "Complete";
		return "Locked";
	}

	/**
	 * While LOCKED, the text tells a retired exam apart from one that only needs more levels.
	 */
	private static String statusText(ServerPlayerEntity player, String stage, int cooldownTicks) {
		if (STAGE_LOCKED.equals(stage)) {
			if (!StoryRankAuthority.legacyExamOpen(player, StoryRankAuthority.LegacyExam.GENIN)) {
				return StoryRankAuthority.retiredText(StoryRankAuthority.LegacyExam.GENIN);
			}
			return "Reach level 5 to begin the Genin Exam.";
		}
		if (STAGE_QUIZ_READY.equals(stage))
			return "Complete the academy knowledge quiz.";
		if (STAGE_QUIZ_COOLDOWN.equals(stage)) {
			return "Quiz retry available in " + formatDuration((int) Math.ceil(cooldownTicks / 20.0D)) + ".";
		}
		if (STAGE_TOKEN_HUNT.equals(stage))
			return "Defeat D-rank shinobi to recover the three academy tokens.";
		if (STAGE_IRUKA_READY.equals(stage))
			return "Start the final exam and defeat Iruka Sensei.";
		if (STAGE_IRUKA_ACTIVE.equals(stage))
			return "Iruka Sensei is active. Other owned encounter spawns are blocked.";
		if (STAGE_COMPLETE.equals(stage))
			return "Congrats on becoming a Genin! Reach level 15 through missions before attempting the Chunin Exams.";
		return "Genin Exam state syncing.";
	}

	/**
	 * Negative input is shown as zero; 65 seconds gives "1m 05s" and 300 gives "5m 00s".
	 */
	private static String formatDuration(int seconds) {
		int safe = Math.max(0, seconds);
		return (safe / 60) + "m " + ((safe % 60) < 10 ? "0" : "") + (safe % 60) + "s";
	}

	/**
	 * Falls back to a generic label when the NPC has no display name or only whitespace.
	 */
	private static String sourceName(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null || npc.getNpcDisplayName() == null || npc.getNpcDisplayName().trim().isEmpty())
			return "D-rank shinobi";
		return npc.getNpcDisplayName();
	}

	/**
	 * The key is used both as the NBT field holding the token count and as the token id in
	 * snapshots.
	 */
	private static final class TokenDefinition {
		private final String key;
		private final String label;
		private final double chance;

		private TokenDefinition(String key, String label, double chance) {
			this.key = key;
			this.label = label;
			this.chance = chance;
		}
	}
}
