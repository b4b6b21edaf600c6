/*
 * Tracks each player's progress through a staged Chunin exam: a timed written test with a retry
 * cooldown, a Forest of Death phase where kills inside a fixed overworld circle roll for five
 * proof items, three finals boss matches in a fixed order, and finally promotion of the story rank
 * to CHUNIN. All progress lives in NBT under the player's build data at "story" then
 * "chunin_exam", with the stage kept as one of the STAGE_* strings. Menu actions, player ticks,
 * level changes and death or kill events read that stage, move it forward or back, write the exam
 * compound back and usually push a fresh menu snapshot. ensureInitialized normalizes and migrates
 * the stored state, and most public actions call it first. A second group of static checks decides
 * whether damage, targeting or control involving a finals boss may go through, allowing only the
 * boss owner or entities resolved to that owner.
 */
package net.mcreator.iceeramen.systems.story;

import java.util.UUID;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.party.ShinobiPartyManager;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDnaService;
import net.mcreator.iceeramen.systems.story.chronicle.hooks.WrittenTestHook;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Static-only holder; every method reads and writes the player's NBT directly, so no instance
 * state exists.
 */
public final class ChuninExamStorySystem {
    /**
     * Stage strings are stored verbatim in NBT, and normalizeStage turns any value outside this
     * list into LOCKED, so renaming one makes saved progress read back as LOCKED.
     */
    public static final String STAGE_LOCKED = "LOCKED";
    public static final String STAGE_WRITTEN_READY = "WRITTEN_READY";
    public static final String STAGE_WRITTEN_ACTIVE = "WRITTEN_ACTIVE";
    public static final String STAGE_WRITTEN_COOLDOWN = "WRITTEN_COOLDOWN";
    public static final String STAGE_FOREST_READY = "FOREST_READY";
    public static final String STAGE_FOREST_TRAVEL = "FOREST_TRAVEL";
    public static final String STAGE_FOREST_ACTIVE = "FOREST_ACTIVE";
    public static final String STAGE_FOREST_COMPLETE = "FOREST_COMPLETE";
    public static final String STAGE_FINALS_NARUTO_READY = "FINALS_NARUTO_READY";
    public static final String STAGE_FINALS_NARUTO_ACTIVE = "FINALS_NARUTO_ACTIVE";
    public static final String STAGE_FINALS_SASUKE_READY = "FINALS_SASUKE_READY";
    public static final String STAGE_FINALS_SASUKE_ACTIVE = "FINALS_SASUKE_ACTIVE";
    public static final String STAGE_FINALS_HYUGA_READY = "FINALS_HYUGA_READY";
    public static final String STAGE_FINALS_HYUGA_ACTIVE = "FINALS_HYUGA_ACTIVE";
    public static final String STAGE_COMPLETE = "COMPLETE";
    /**
     * Compared with an NPC's encounter type to tell forest NPCs, finals bosses and finals shadow
     * clones apart.
     */
    public static final String FOREST_ENCOUNTER_TYPE = "chunin_forest";
    public static final String FINALS_ENCOUNTER_TYPE = "chunin_finals";
    public static final String FINALS_CLONE_ENCOUNTER_TYPE = "chunin_finals_clone";
    /**
     * Boss template ids; their order matches FINALS_TEMPLATE_IDS, so index 0 is the first finals
     * match and index 2 the last.
     */
    public static final String FINALS_NARUTO_TEMPLATE_ID = "chunin_finals_naruto";
    public static final String FINALS_SASUKE_TEMPLATE_ID = "chunin_finals_sasuke";
    public static final String FINALS_HYUGA_TEMPLATE_ID = "chunin_finals_neji";
    public static final String FINALS_SHADOW_CLONE_TEMPLATE_ID = "chunin_finals_shadow_clone";
    public static final String FINALS_CLONE_EXPIRES_AT_KEY = "iceeramen_finals_clone_expires_at";
    /**
     * Center and radius of the circular Forest of Death zone in overworld X/Z coordinates; Y is
     * ignored.
     */
    public static final double FOREST_CENTER_X = -149.0;
    public static final double FOREST_CENTER_Z = -1069.5;
    public static final double FOREST_RADIUS = 202.0;
    /**
     * Nesting of the saved data: player build data holds ROOT_KEY, which holds RANK_KEY and the
     * CHUNIN_KEY exam compound; the keys below live inside the exam compound.
     */
    private static final String ROOT_KEY = "story";
    private static final String CHUNIN_KEY = "chunin_exam";
    private static final String RANK_KEY = "story_rank";
    private static final String STAGE_KEY = "stage";
    /**
     * Both timer keys store an absolute world game time as a long, not a remaining duration, so
     * they keep counting down while the player is offline.
     */
    private static final String COOLDOWN_UNTIL_KEY = "written_cooldown_until";
    private static final String WRITTEN_UNTIL_KEY = "written_until";
    /**
     * UUID of the boss spawned for the current finals match, used to spot a vanished boss and to
     * ignore kills of any other boss copy.
     */
    private static final String ACTIVE_FINALS_BOSS_UUID_KEY = "active_finals_boss_uuid";
    /**
     * Minimum progression level for eligibility; onLevelChanged also checks for an upward crossing
     * of this value.
     */
    private static final int REQUIRED_LEVEL = 15;
    /**
     * At 20 ticks per second, 1200 ticks is the 60-second test window and 6000 ticks is the
     * 5-minute retry cooldown; the player messages hard-code both durations.
     */
    private static final int WRITTEN_DURATION_TICKS = 1200;
    private static final int WRITTEN_COOLDOWN_TICKS = 6000;
    /**
     * Must equal CORRECT_ANSWERS.length, because isCorrectWrittenTest loops this many times over
     * both arrays.
     */
    private static final int WRITTEN_QUESTION_COUNT = 10;
    /**
     * Forest and finals rewards; the chat messages and the snapshot's "finals_reward" text repeat
     * these numbers as literals, so changing a constant also means changing those strings.
     */
    private static final int REWARD_XP = 1500;
    private static final int REWARD_DNA = 1;
    private static final int FINALS_REWARD_XP = 2500;
    private static final int FINALS_REWARD_DNA = 2;
    /**
     * ARGB colors passed to sendDropNotification for item drops and for stage-complete notices.
     */
    private static final int STORY_NOTIFICATION_COLOR = -1590174;
    private static final int STORY_COMPLETE_NOTIFICATION_COLOR = -10958738;
    /**
     * Parallel arrays indexed by finals boss index 0 to 2; all four must stay the same length and
     * order, since index + 1 is how the next match is chosen.
     */
    private static final String[] FINALS_TEMPLATE_IDS = new String[]{FINALS_NARUTO_TEMPLATE_ID, FINALS_SASUKE_TEMPLATE_ID, FINALS_HYUGA_TEMPLATE_ID};
    private static final String[] FINALS_BOSS_LABELS = new String[]{"Naruto Uzumaki", "Sasuke Uchiha", "Neji Hyuga"};
    private static final String[] FINALS_READY_STAGES = new String[]{STAGE_FINALS_NARUTO_READY, STAGE_FINALS_SASUKE_READY, STAGE_FINALS_HYUGA_READY};
    private static final String[] FINALS_ACTIVE_STAGES = new String[]{STAGE_FINALS_NARUTO_ACTIVE, STAGE_FINALS_SASUKE_ACTIVE, STAGE_FINALS_HYUGA_ACTIVE};
    /**
     * Expected answer per question, compared element by element with the submitted array.
     */
    private static final int[] CORRECT_ANSWERS = new int[]{1, 1, 1, 1, 1, 0, 1, 0, 1, 1};
    /**
     * Five proof items, each with a base chance per qualifying kill; a player holds at most one of
     * each, and the forest turn-in needs all five.
     */
    private static final ForestItemDefinition[] FOREST_ITEMS = new ForestItemDefinition[]{
            new ForestItemDefinition("heaven_scroll", "Heaven Scroll", 0.20D),
            new ForestItemDefinition("earth_scroll", "Earth Scroll", 0.20D),
            new ForestItemDefinition("forest_beast_fang", "Forest Beast Fang", 0.10D),
            new ForestItemDefinition("poison_antidote_sample", "Poison Antidote Sample", 0.10D),
            new ForestItemDefinition("chunin_proof_token", "Chunin Proof Token", 0.05D)
    };

    /**
     * Blocks instantiation.
     */
    private ChuninExamStorySystem() {
    }

/**
 * Normalizes the saved exam state and applies any transitions that depend on time, position or
 * eligibility. Order matters: rank defaults and item keys come first, a CHUNIN or JONIN rank
 * short-circuits to COMPLETE, legacy and stale stages are migrated, ineligible players are frozen
 * in their stage, and only then do cooldown expiry, written timeout and forest arrival apply.
 */
public static void ensureInitialized(ServerPlayerEntity player) {
        // Returns early when the player has no world or is on the client side, so saved data is
        // only changed on the server.
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return;
        }

        CompoundNBT root = getStoryRoot(player);
        CompoundNBT exam = getChuninExam(root);

        // Players with no rank yet start as ACADEMY_STUDENT, which isEligible rejects until
        // something else sets the rank to GENIN.
        if (!root.func_74764_b(RANK_KEY)) {
            root.func_74778_a(RANK_KEY, "ACADEMY_STUDENT");
        }
        // Seeds a 0 count for each proof item so the keys always exist in the saved compound.
        for (ForestItemDefinition item : FOREST_ITEMS) {
            if (!exam.func_74764_b(item.key)) {
                exam.func_74768_a(item.key, 0);
            }
        }

        // A player already ranked CHUNIN or JONIN is forced to COMPLETE with no tracked boss,
        // whatever stage was stored.
        if ("CHUNIN".equals(root.func_74779_i(RANK_KEY))
                || "JONIN".equals(root.func_74779_i(RANK_KEY))) {
            setStage(exam, STAGE_COMPLETE);
            clearActiveFinalsBossUuid(exam);
            root.func_218657_a(CHUNIN_KEY, exam);
            return;
        }

        // FOREST_COMPLETE is no longer held as a live stage; a stored one is moved to the first
        // finals ready stage.
        String stage = normalizeStage(exam.func_74779_i(STAGE_KEY));
        if (STAGE_FOREST_COMPLETE.equals(stage)) {
            stage = STAGE_FINALS_NARUTO_READY;
        }
        // A finals match whose boss no longer exists falls back to its ready stage.
        if (isFinalsActiveStage(stage) && !hasActiveFinalsBossEntity(player, exam)) {
            stage = readyStageForActiveStage(stage);
            clearActiveFinalsBossUuid(exam);
        }

        // An ineligible player keeps the current stage, already normalized and possibly demoted
        // from an abandoned finals match, and gets none of the transitions below.
        if (!isEligible(player)) {
            if (STAGE_LOCKED.equals(stage)) {
                setStage(exam, STAGE_LOCKED);
            } else {
                setStage(exam, stage);
            }
            root.func_218657_a(CHUNIN_KEY, exam);
            return;
        }

        // Eligible players in LOCKED are unlocked straight to the written test.
        if (STAGE_LOCKED.equals(stage)) {
            stage = STAGE_WRITTEN_READY;
        }

        // A missing cooldown key reads as 0 remaining ticks, so a cooldown stage without a
        // deadline also reopens the test.
        if (STAGE_WRITTEN_COOLDOWN.equals(stage) && getCooldownRemainingTicks(player, exam) <= 0) {
            stage = STAGE_WRITTEN_READY;
            exam.func_82580_o(COOLDOWN_UNTIL_KEY);
        }

        // failWrittenTest writes the exam compound itself, so the method returns without the final
        // write below.
        if (STAGE_WRITTEN_ACTIVE.equals(stage) && getWrittenRemainingTicks(player, exam) <= 0) {
            failWrittenTest(player, root, exam, "Written test timed out. Try again in 5 minutes.");
            return;
        }

        // Same arrival transition as onPlayerTick, applied here so a sync or menu action also
        // catches arrival.
        if (STAGE_FOREST_TRAVEL.equals(stage) && isInsideForestOfDeath(player)) {
            stage = STAGE_FOREST_ACTIVE;
            player.func_146105_b(new StringTextComponent("Forest of Death reached. Collect the five Chunin proof items."), false);
        }

        // Writes the exam compound back under CHUNIN_KEY after every non-returning path.
        setStage(exam, stage);
        root.func_218657_a(CHUNIN_KEY, exam);
    }

/**
 * Builds the flat compound the menu shows: stage, status text, timers, capability flags, forest
 * geometry and a sub-compound per proof item. It runs ensureInitialized first so the flags match
 * the normalized stage; a null player yields an empty compound.
 */
public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
        CompoundNBT snapshot = new CompoundNBT();
        if (player == null) {
            return snapshot;
        }

        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT exam = getChuninExam(root);
        String stage = normalizeStage(exam.func_74779_i(STAGE_KEY));
        int cooldownRemainingTicks = getCooldownRemainingTicks(player, exam);
        int writtenRemainingTicks = getWrittenRemainingTicks(player, exam);
        boolean inForest = isInsideForestOfDeath(player);
        boolean allItemsReady = hasAllForestItems(exam);
        int finalsBossIndex = finalsBossIndexForStage(stage);
        boolean finalsActive = isFinalsActiveStage(stage);

        snapshot.func_74778_a("stage", stage);
        snapshot.func_74778_a("stage_label", stageLabel(stage));
        snapshot.func_74778_a("status", statusText(player, stage, cooldownRemainingTicks, writtenRemainingTicks));
        snapshot.func_74768_a("required_level", REQUIRED_LEVEL);
        snapshot.func_74768_a("player_level", ProgressionSystem.getLevel(player));
        snapshot.func_74757_a("eligible", isEligible(player));
        snapshot.func_74768_a("cooldown_remaining_ticks", cooldownRemainingTicks);
        // Seconds are rounded up so a partial second still shows; for example 21 ticks is 1.05 and
        // displays as 2.
        snapshot.func_74768_a("cooldown_remaining_seconds", (int) Math.ceil(cooldownRemainingTicks / 20.0D));
        snapshot.func_74768_a("written_remaining_ticks", writtenRemainingTicks);
        snapshot.func_74768_a("written_remaining_seconds", (int) Math.ceil(writtenRemainingTicks / 20.0D));
        snapshot.func_74757_a("can_start_written", STAGE_WRITTEN_READY.equals(stage));
        // Resuming needs time left; a WRITTEN_ACTIVE stage at 0 ticks is a timeout that the next
        // tick or submit turns into a failure.
        snapshot.func_74757_a("can_resume_written", STAGE_WRITTEN_ACTIVE.equals(stage) && writtenRemainingTicks > 0);
        snapshot.func_74757_a("can_start_forest", STAGE_FOREST_READY.equals(stage));
        // The turn-in is offered during TRAVEL too, matching completeForestOfDeath, which accepts
        // both forest stages.
        snapshot.func_74757_a("can_complete_forest", (STAGE_FOREST_ACTIVE.equals(stage) || STAGE_FOREST_TRAVEL.equals(stage)) && allItemsReady);
        snapshot.func_74757_a("forest_travel", STAGE_FOREST_TRAVEL.equals(stage));
        snapshot.func_74757_a("forest_active", STAGE_FOREST_ACTIVE.equals(stage));
        snapshot.func_74757_a("in_forest", inForest);
        // Reads true for every stage after the forest, so the menu keeps the forest marked done
        // through the finals and after completion.
        snapshot.func_74757_a("forest_complete", STAGE_FOREST_COMPLETE.equals(stage) || isFinalsStage(stage) || STAGE_COMPLETE.equals(stage));
        snapshot.func_74757_a("can_start_finals_boss", isFinalsReadyStage(stage));
        snapshot.func_74757_a("finals_active", finalsActive);
        // -1 outside the finals stages, in which case finalsBossLabel returns an empty label.
        snapshot.func_74768_a("finals_boss_index", finalsBossIndex);
        snapshot.func_74778_a("finals_boss_label", finalsBossLabel(finalsBossIndex));
        snapshot.func_74778_a("finals_reward", "2500 XP + 2 Unidentified DNA");
        snapshot.func_74757_a("complete", STAGE_COMPLETE.equals(stage));
        snapshot.func_74757_a("all_items_ready", allItemsReady);
        snapshot.func_74780_a("forest_center_x", FOREST_CENTER_X);
        snapshot.func_74780_a("forest_center_z", FOREST_CENTER_Z);
        snapshot.func_74780_a("forest_radius", FOREST_RADIUS);
        // Blocks left to walk to the forest edge; 0 when already inside or when not in the
        // overworld.
        snapshot.func_74780_a("forest_distance", distanceToForestBoundary(player));

        // One entry per proof item keyed by its id; "cap" is 1 because getForestItemCount clamps
        // every count to 0 or 1.
        CompoundNBT items = new CompoundNBT();
        for (ForestItemDefinition item : FOREST_ITEMS) {
            CompoundNBT entry = new CompoundNBT();
            int count = getForestItemCount(exam, item);
            entry.func_74778_a("id", item.key);
            entry.func_74778_a("label", item.label);
            entry.func_74768_a("count", count);
            entry.func_74757_a("owned", count > 0);
            entry.func_74768_a("cap", 1);
            items.func_218657_a(item.key, entry);
        }
        snapshot.func_218657_a("items", items);
        return snapshot;
    }

/**
 * Lifecycle sync only runs the normalization; it sends no snapshot itself.
 */
public static void onLifecycleSync(ServerPlayerEntity player) {
        ensureInitialized(player);
    }

/**
 * Opens the written test when a level change crosses REQUIRED_LEVEL upward while the stored stage
 * is LOCKED and the player is eligible; for example 14 to 15 qualifies, while 15 to 16 or a drop
 * does not.
 */
public static void onLevelChanged(ServerPlayerEntity player, int oldLevel, int newLevel) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return;
        }

        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT exam = getChuninExam(root);
        if (oldLevel < REQUIRED_LEVEL
                && newLevel >= REQUIRED_LEVEL
                && STAGE_LOCKED.equals(normalizeStage(exam.func_74779_i(STAGE_KEY)))
                && isEligible(player)) {
            setStage(exam, STAGE_WRITTEN_READY);
            root.func_218657_a(CHUNIN_KEY, exam);
            IceeMenuNetwork.sendSnapshot(player, false);
        }
    }

/**
 * Per-tick checks without the full ensureInitialized pass. The three checks are exclusive: the
 * first that applies saves, sends a snapshot and returns, so at most one transition happens per
 * tick.
 */
public static void onPlayerTick(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return;
        }

        CompoundNBT root = getStoryRoot(player);
        CompoundNBT exam = getChuninExam(root);
        String stage = normalizeStage(exam.func_74779_i(STAGE_KEY));
        // A boss that died off-screen, despawned or is not found in the player's world ends the
        // match, returning the player to the same ready stage to retry.
        if (isFinalsActiveStage(stage) && !hasActiveFinalsBossEntity(player, exam)) {
            setStage(exam, readyStageForActiveStage(stage));
            clearActiveFinalsBossUuid(exam);
            root.func_218657_a(CHUNIN_KEY, exam);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }

        // Turns an expired written test into a failure with the 5-minute cooldown.
        if (STAGE_WRITTEN_ACTIVE.equals(stage) && getWrittenRemainingTicks(player, exam) <= 0) {
            failWrittenTest(player, root, exam, "Written test timed out. Try again in 5 minutes.");
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }

        // Promotes TRAVEL to ACTIVE once the player stands inside the forest circle, which is what
        // lets kills start rolling items.
        if (STAGE_FOREST_TRAVEL.equals(stage) && isInsideForestOfDeath(player)) {
            setStage(exam, STAGE_FOREST_ACTIVE);
            root.func_218657_a(CHUNIN_KEY, exam);
            player.func_146105_b(new StringTextComponent("Forest of Death reached. Collect the five Chunin proof items."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
        }
    }

/**
 * Opens the written test only from WRITTEN_READY for an eligible player; anything else gets a
 * refusal message and a snapshot so the menu resyncs.
 */
public static void startWrittenTest(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return;
        }

        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT exam = getChuninExam(root);
        if (!STAGE_WRITTEN_READY.equals(normalizeStage(exam.func_74779_i(STAGE_KEY))) || !isEligible(player)) {
            player.func_146105_b(new StringTextComponent("The Chunin written test is not available right now."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }

        setStage(exam, STAGE_WRITTEN_ACTIVE);
        // The deadline is an absolute game time, so the window is 1200 ticks from now, whether or
        // not the player keeps the menu open.
        exam.func_74772_a(WRITTEN_UNTIL_KEY, player.field_70170_p.func_82737_E() + WRITTEN_DURATION_TICKS);
        exam.func_82580_o(COOLDOWN_UNTIL_KEY);
        root.func_218657_a(CHUNIN_KEY, exam);
        player.func_146105_b(new StringTextComponent("Chunin written test started. You have 60 seconds."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

/**
 * Grades a submitted answer array while the test is active and within its window; a pass opens the
 * forest and any other result applies the cooldown.
 */
public static void submitWrittenTest(ServerPlayerEntity player, int[] answers) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return;
        }

        // When the hook reports it handled the submission, this method changes nothing and sends
        // nothing.
        if (WrittenTestHook.onSubmit(player, answers)) {
            return;
        }

        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT exam = getChuninExam(root);
        String stage = normalizeStage(exam.func_74779_i(STAGE_KEY));
        if (!STAGE_WRITTEN_ACTIVE.equals(stage)) {
            player.func_146105_b(new StringTextComponent("The Chunin written test is not active."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        // Covers a submit arriving after the deadline but before a tick has failed the test.
        if (getWrittenRemainingTicks(player, exam) <= 0) {
            failWrittenTest(player, root, exam, "Written test timed out. Try again in 5 minutes.");
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }

        // A pass clears both timer keys so neither a stale deadline nor a stale cooldown can
        // affect the forest stages.
        if (isCorrectWrittenTest(answers)) {
            setStage(exam, STAGE_FOREST_READY);
            exam.func_82580_o(WRITTEN_UNTIL_KEY);
            exam.func_82580_o(COOLDOWN_UNTIL_KEY);
            root.func_218657_a(CHUNIN_KEY, exam);
            player.func_146105_b(new StringTextComponent("Written test passed. The Forest of Death is ready when you are."), false);
        } else {
            failWrittenTest(player, root, exam, "Written test failed. Try again in 5 minutes.");
        }
        IceeMenuNetwork.sendSnapshot(player, false);
    }

/**
 * Begins the forest phase from FOREST_READY, going straight to ACTIVE when the player already
 * stands inside the circle and to TRAVEL otherwise; onPlayerTick handles later arrival.
 */
public static void startForestOfDeath(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return;
        }

        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT exam = getChuninExam(root);
        if (!STAGE_FOREST_READY.equals(normalizeStage(exam.func_74779_i(STAGE_KEY)))) {
            player.func_146105_b(new StringTextComponent("The Forest of Death stage is not ready yet."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }

        setStage(exam, isInsideForestOfDeath(player) ? STAGE_FOREST_ACTIVE : STAGE_FOREST_TRAVEL);
        root.func_218657_a(CHUNIN_KEY, exam);
        player.func_146105_b(new StringTextComponent(isInsideForestOfDeath(player)
                ? "Forest of Death started. Collect the five proof items."
                : "Travel to the Forest of Death to begin the next Chunin stage."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

/**
 * Turns in the five proof items from either forest stage, consumes them by zeroing the counts,
 * opens the first finals match and pays the forest reward.
 */
public static void completeForestOfDeath(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return;
        }

        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT exam = getChuninExam(root);
        String stage = normalizeStage(exam.func_74779_i(STAGE_KEY));
        if (!STAGE_FOREST_ACTIVE.equals(stage) && !STAGE_FOREST_TRAVEL.equals(stage)) {
            player.func_146105_b(new StringTextComponent("The Forest of Death item turn-in is not active."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        if (!hasAllForestItems(exam)) {
            player.func_146105_b(new StringTextComponent("Collect all five Forest of Death proof items first."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }

        // Zeroing the counts means the items are spent and cannot satisfy a later check.
        for (ForestItemDefinition item : FOREST_ITEMS) {
            exam.func_74768_a(item.key, 0);
        }
        // The stage is saved before rewards are granted, so the exam state is already advanced
        // whatever the reward calls do.
        setStage(exam, STAGE_FINALS_NARUTO_READY);
        clearActiveFinalsBossUuid(exam);
        root.func_218657_a(CHUNIN_KEY, exam);

        ProgressionSystem.addExperience(player, REWARD_XP);
        ShinobiDnaService.addUnidentifiedDna(player, REWARD_DNA);
        player.func_146105_b(new StringTextComponent("Forest of Death complete. +1500 XP, +1 Unidentified DNA. The Chunin Finals are ready."), false);
        IceeMenuNetwork.sendDropNotification(player, "Forest of Death Complete", "Chunin Exam", "Story", STORY_COMPLETE_NOTIFICATION_COLOR, 1);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

/**
 * Spawns the requested finals boss for the player, but only when that index is the player's
 * current ready match.
 */
public static void startFinalsBoss(ServerPlayerEntity player, int bossIndex) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
            return;
        }

        ensureInitialized(player);
        // Out-of-range requests are clamped instead of rejected; for example 7 becomes 2 and -3
        // becomes 0, and the stage check then decides whether that match may start.
        int index = clampFinalsBossIndex(bossIndex);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT exam = getChuninExam(root);
        String stage = normalizeStage(exam.func_74779_i(STAGE_KEY));
        if (!FINALS_READY_STAGES[index].equals(stage)) {
            player.func_146105_b(new StringTextComponent(finalsBossLabel(index) + " is not the current Chunin Finals match."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }

        // A missing template leaves the stage unchanged and only informs the player.
        ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.get(FINALS_TEMPLATE_IDS[index]);
        if (template == null) {
            player.func_146105_b(new StringTextComponent(finalsBossLabel(index) + " is not registered yet."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }

        ServerWorld world = (ServerWorld) player.field_70170_p;
        // Clears the player's leftover finals bosses and clones, plus their other encounter NPCs,
        // before spawning a new boss.
        removeOwnedFinalsNpcs(world, player);
        ShinobiEncounterSpawner.cleanupOwnedNonExamNpcs(world, player);
        // The stage turns active before spawning, which is the state canSpawnFinalsNpc requires
        // for this template and encounter type; a failed spawn restores the ready stage below.
        setStage(exam, FINALS_ACTIVE_STAGES[index]);
        root.func_218657_a(CHUNIN_KEY, exam);

        // Boss level is at least 18 and otherwise two above the player; level 15 gives 18 and
        // level 20 gives 22.
        int bossLevel = Math.max(18, ProgressionSystem.getLevel(player) + 2);
        ShinobiNpcEntity.CustomEntity boss = ShinobiEncounterSpawner.spawnForCommand(world, player, template, bossLevel, FINALS_ENCOUNTER_TYPE);
        if (boss == null) {
            setStage(exam, FINALS_READY_STAGES[index]);
            clearActiveFinalsBossUuid(exam);
            root.func_218657_a(CHUNIN_KEY, exam);
            player.func_146105_b(new StringTextComponent("Could not find room to start the " + finalsBossLabel(index) + " match. Move to open ground and try again."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }

        // Team id is unique per player and match, for example "chunin_finals_<player uuid>_1" for
        // the second match.
        boss.setEncounterTeamId(finalsTeamId(player, index));
        boss.func_70624_b(player);
        // Saving the UUID after a successful spawn lets onPlayerTick detect a vanished boss and
        // lets completeFinalsBoss ignore other boss copies.
        exam.func_186854_a(ACTIVE_FINALS_BOSS_UUID_KEY, boss.func_110124_au());
        root.func_218657_a(CHUNIN_KEY, exam);
        player.func_146105_b(new StringTextComponent("Chunin Finals match started. Defeat " + finalsBossLabel(index) + "."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

/**
 * Dying during a finals match removes the boss and the player's finals clones and resets the stage
 * to the same match's ready stage; deaths at any other stage change nothing here.
 */
public static void onPlayerDeath(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return;
        }

        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT exam = getChuninExam(root);
        String stage = normalizeStage(exam.func_74779_i(STAGE_KEY));
        if (!isFinalsActiveStage(stage)) {
            return;
        }

        removeActiveFinalsBoss(player, exam);
        if (player.field_70170_p instanceof ServerWorld) {
            removeOwnedFinalsNpcs((ServerWorld) player.field_70170_p, player);
        }
        setStage(exam, readyStageForActiveStage(stage));
        clearActiveFinalsBossUuid(exam);
        root.func_218657_a(CHUNIN_KEY, exam);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    /**
     * Routes NPC deaths: finals bosses complete a match whoever killed them, clones are ignored,
     * and forest NPCs roll proof items at the base chance for a killer in FOREST_ACTIVE.
     */
    public static void onNpcKilled(ServerPlayerEntity killer, ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || npc.field_70170_p == null || npc.field_70170_p.func_201670_d()) {
            return;
        }

        if (isFinalsBossNpc(npc)) {
            completeFinalsBoss(killer, npc);
            return;
        }
        // After the boss check, a null killer can only mean a non-finals kill with no player to
        // credit.
        if (isFinalsCloneNpc(npc) || killer == null) {
            return;
        }
        // Both the killer and the NPC must stand inside the circle, and the NPC must carry the
        // forest encounter type.
        if (!isForestNpc(npc) || !isInsideForestOfDeath(killer) || !isInsideForestOfDeath(npc)) {
            return;
        }

        CompoundNBT root = getStoryRoot(killer);
        CompoundNBT exam = getChuninExam(root);
        // TRAVEL does not roll items; only the ACTIVE stage collects.
        if (!STAGE_FOREST_ACTIVE.equals(normalizeStage(exam.func_74779_i(STAGE_KEY)))) {
            return;
        }

        rollForestItems(killer, root, exam, sourceName(npc), 1.0D);
    }

/**
 * Player-versus-player kills inside the forest roll proof items for the killer. Self-kills, kills
 * where either player is outside the circle, and kills between party members are ignored.
 */
public static void onPlayerKilled(ServerPlayerEntity killer, ServerPlayerEntity victim) {
        if (killer == null || victim == null || killer == victim || killer.field_70170_p == null || killer.field_70170_p.func_201670_d()) {
            return;
        }
        if (!isInsideForestOfDeath(killer) || !isInsideForestOfDeath(victim) || ShinobiPartyManager.areInSameParty(killer, victim)) {
            return;
        }

        CompoundNBT root = getStoryRoot(killer);
        CompoundNBT exam = getChuninExam(root);
        if (!STAGE_FOREST_ACTIVE.equals(normalizeStage(exam.func_74779_i(STAGE_KEY)))) {
            return;
        }
        // PvP kills inside the forest roll with doubled chances.
        rollForestItems(killer, root, exam, victim.func_200200_C_().getString(), 2.0D);
    }

/**
 * Reports whether the player is currently in an active finals match, after normalizing the stored
 * state.
 */
public static boolean isFinalsFightActive(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return false;
        }
        ensureInitialized(player);
        return isFinalsActiveStage(normalizeStage(getChuninExam(getStoryRoot(player)).func_74779_i(STAGE_KEY)));
    }

/**
 * Decides whether a finals NPC may spawn for the player. Only an active finals stage allows it:
 * the boss encounter type must carry that match's boss template, and the clone encounter type must
 * carry the shadow clone template. For example FINALS_SASUKE_ACTIVE gives index 1, so only
 * FINALS_SASUKE_TEMPLATE_ID passes as a boss.
 */
public static boolean canSpawnFinalsNpc(ServerPlayerEntity player, ShinobiNpcTemplate template, String encounterType) {
        if (player == null || template == null) {
            return false;
        }

        String stage = normalizeStage(getChuninExam(getStoryRoot(player)).func_74779_i(STAGE_KEY));
        int index = finalsBossIndexForStage(stage);
        // Ready stages also map to an index, so the active-stage check is what keeps spawns out of
        // the pause between matches.
        if (index < 0 || !isFinalsActiveStage(stage)) {
            return false;
        }
        if (FINALS_ENCOUNTER_TYPE.equals(encounterType)) {
            return FINALS_TEMPLATE_IDS[index].equals(template.getId());
        }
        return FINALS_CLONE_ENCOUNTER_TYPE.equals(encounterType)
                && FINALS_SHADOW_CLONE_TEMPLATE_ID.equals(template.getId());
    }

    public static boolean isFinalsNpc(ShinobiNpcEntity.CustomEntity npc) {
        return isFinalsBossNpc(npc) || isFinalsCloneNpc(npc);
    }

    /**
     * A boss needs both the finals encounter type and one of the three boss template ids; the
     * clone template alone does not count.
     */
    public static boolean isFinalsBossNpc(ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || !FINALS_ENCOUNTER_TYPE.equals(npc.getEncounterType())) {
            return false;
        }
        String templateId = npc.getTemplateId();
        return FINALS_NARUTO_TEMPLATE_ID.equals(templateId)
                || FINALS_SASUKE_TEMPLATE_ID.equals(templateId)
                || FINALS_HYUGA_TEMPLATE_ID.equals(templateId);
    }

    /**
     * Clones are recognized by encounter type alone, whatever their template.
     */
    public static boolean isFinalsCloneNpc(ShinobiNpcEntity.CustomEntity npc) {
        return npc != null && FINALS_CLONE_ENCOUNTER_TYPE.equals(npc.getEncounterType());
    }

    /**
     * Blocks damage to a finals boss unless the attacking entity or the direct entity of the
     * damage, such as a projectile, is the owner or resolves to the owner. Damage to anything
     * other than a boss is never blocked here.
     */
    public static boolean shouldBlockFinalsIncoming(DamageSource source, LivingEntity target) {
        ShinobiNpcEntity.CustomEntity boss = asFinalsBoss(target);
        if (boss == null) {
            return false;
        }
        Entity attacker = source == null ? null : source.func_76346_g();
        if (isAuthorizedFinalsActor(attacker, boss)) {
            return false;
        }
        // A null source checks null on both paths, so damage with no source entity on a boss is
        // blocked.
        return !isAuthorizedFinalsActor(source == null ? null : source.func_76364_f(), boss);
    }

    /**
     * Blocks damage dealt by a finals boss, whether it is the attacking entity or the direct one,
     * to anything other than its owner or entities resolved to its owner.
     */
    public static boolean shouldBlockFinalsOutgoing(DamageSource source, LivingEntity target) {
        ShinobiNpcEntity.CustomEntity boss = asFinalsBoss(source == null ? null : source.func_76346_g());
        if (boss == null) {
            boss = asFinalsBoss(source == null ? null : source.func_76364_f());
        }
        return boss != null && !isAuthorizedFinalsTarget(target, boss);
    }

    /**
     * Keeps targeting inside a match: a boss may only target its owner's side, and only the
     * owner's side may target a boss. The boss-as-attacker case is checked first.
     */
    public static boolean shouldBlockFinalsTargeting(LivingEntity attacker, LivingEntity target) {
        if (attacker == null || target == null) {
            return false;
        }
        ShinobiNpcEntity.CustomEntity attackingBoss = asFinalsBoss(attacker);
        if (attackingBoss != null) {
            return !isAuthorizedFinalsTarget(target, attackingBoss);
        }
        ShinobiNpcEntity.CustomEntity targetBoss = asFinalsBoss(target);
        return targetBoss != null && !isAuthorizedFinalsActor(attacker, targetBoss);
    }

    /**
     * Same rule for control effects, with the boss-as-target case checked first; when both are
     * bosses, only the target's owner counts.
     */
    public static boolean shouldBlockFinalsControl(Entity source, Entity target) {
        ShinobiNpcEntity.CustomEntity targetBoss = asFinalsBoss(target);
        if (targetBoss != null) {
            return !isAuthorizedFinalsActor(source, targetBoss);
        }
        ShinobiNpcEntity.CustomEntity sourceBoss = asFinalsBoss(source);
        return sourceBoss != null && !isAuthorizedFinalsTarget(target, sourceBoss);
    }

    /**
     * Finds the boss owner among online players by UUID; returns null when the NPC has no owner,
     * is not in a server world, or the owner is not found.
     */
    public static ServerPlayerEntity getFinalsOwner(ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null || !(npc.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        UUID ownerId = npc.getOwnerUUID();
        return ownerId == null ? null : ((ServerWorld) npc.field_70170_p).func_73046_m().func_184103_al().func_177451_a(ownerId);
    }

/**
 * True only inside the forest circle while the stored stage is FOREST_ACTIVE or FOREST_TRAVEL.
 */
public static boolean shouldUseForestSpawns(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d() || !isInsideForestOfDeath(player)) {
            return false;
        }
        String stage = normalizeStage(getChuninExam(getStoryRoot(player)).func_74779_i(STAGE_KEY));
        return STAGE_FOREST_ACTIVE.equals(stage) || STAGE_FOREST_TRAVEL.equals(stage);
    }

public static boolean isForestNpc(ShinobiNpcEntity.CustomEntity npc) {
        return npc != null && FOREST_ENCOUNTER_TYPE.equals(npc.getEncounterType());
    }

/**
 * Outside the overworld the player is never in the forest, even at matching coordinates.
 */
public static boolean isInsideForestOfDeath(Entity entity) {
        if (entity == null || entity.field_70170_p == null || !World.field_234918_g_.equals(entity.field_70170_p.func_234923_W_())) {
            return false;
        }
        return isInsideForestOfDeathPosition(entity.field_70170_p, entity.func_226277_ct_(), entity.func_226281_cx_());
    }

    // The forest is a circle around a fixed overworld center.
    public static boolean isInsideForestOfDeathPosition(World world, double x, double z) {
        if (world == null || !World.field_234918_g_.equals(world.func_234923_W_())) {
            return false;
        }
        double dx = x - FOREST_CENTER_X;
        double dz = z - FOREST_CENTER_Z;
        // Compares squared distances, so no square root is needed and points exactly on the radius
        // count as inside.
        return dx * dx + dz * dz <= FOREST_RADIUS * FOREST_RADIUS;
    }

/**
 * Straight-line X/Z distance from the circle's edge; for example dx = 300, dz = 0 gives 300 - 202
 * = 98, and any point inside gives 0.
 */
public static double distanceToForestBoundary(Entity entity) {
        if (entity == null || entity.field_70170_p == null || !World.field_234918_g_.equals(entity.field_70170_p.func_234923_W_())) {
            return 0.0D;
        }
        double dx = entity.func_226277_ct_() - FOREST_CENTER_X;
        double dz = entity.func_226281_cx_() - FOREST_CENTER_Z;
        return Math.max(0.0D, Math.sqrt(dx * dx + dz * dz) - FOREST_RADIUS);
    }

/**
 * Skips the player forward by one phase and returns whether anything changed. Written stages jump
 * to FOREST_READY with no reward, forest stages jump to the first finals match and pay the forest
 * reward, and each finals stage advances to the next match or completes the exam. LOCKED and
 * COMPLETE return false.
 */
public static boolean debugAdvanceActiveStory(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return false;
        }

        ensureInitialized(player);
        CompoundNBT root = getStoryRoot(player);
        CompoundNBT exam = getChuninExam(root);
        String stage = normalizeStage(exam.func_74779_i(STAGE_KEY));
        if (STAGE_LOCKED.equals(stage) || STAGE_COMPLETE.equals(stage)) {
            return false;
        }

        if (STAGE_WRITTEN_READY.equals(stage) || STAGE_WRITTEN_ACTIVE.equals(stage) || STAGE_WRITTEN_COOLDOWN.equals(stage)) {
            exam.func_82580_o(COOLDOWN_UNTIL_KEY);
            exam.func_82580_o(WRITTEN_UNTIL_KEY);
            setStage(exam, STAGE_FOREST_READY);
            root.func_218657_a(CHUNIN_KEY, exam);
            player.func_146105_b(new StringTextComponent("Story command: Chunin written test completed. Forest of Death unlocked."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return true;
        }

        // FOREST_READY is included, so the forest can be skipped without ever starting it.
        if (STAGE_FOREST_READY.equals(stage) || STAGE_FOREST_TRAVEL.equals(stage) || STAGE_FOREST_ACTIVE.equals(stage) || STAGE_FOREST_COMPLETE.equals(stage)) {
            for (ForestItemDefinition item : FOREST_ITEMS) {
                exam.func_74768_a(item.key, 0);
            }
            setStage(exam, STAGE_FINALS_NARUTO_READY);
            clearActiveFinalsBossUuid(exam);
            root.func_218657_a(CHUNIN_KEY, exam);
            ProgressionSystem.addExperience(player, REWARD_XP);
            ShinobiDnaService.addUnidentifiedDna(player, REWARD_DNA);
            player.func_146105_b(new StringTextComponent("Story command: Forest of Death complete. +1500 XP, +1 Unidentified DNA. Naruto finals unlocked."), false);
            IceeMenuNetwork.sendDropNotification(player, "Forest Complete", "Story Command", "Story", STORY_COMPLETE_NOTIFICATION_COLOR, 1);
            IceeMenuNetwork.sendSnapshot(player, false);
            return true;
        }

        // Both the ready and active stage of a match map to its index, so a match in progress can
        // also be skipped.
        int finalsIndex = finalsBossIndexForStage(stage);
        if (finalsIndex >= 0) {
            // Any live boss and owned finals NPCs are removed first so nothing from the skipped
            // match lingers.
            removeActiveFinalsBoss(player, exam);
            if (player.field_70170_p instanceof ServerWorld) {
                removeOwnedFinalsNpcs((ServerWorld) player.field_70170_p, player);
            }
            clearActiveFinalsBossUuid(exam);
            // Indexes 0 and 1 move to the next ready stage without XP; index 2 promotes the rank
            // and pays the finals reward.
            if (finalsIndex < FINALS_TEMPLATE_IDS.length - 1) {
                setStage(exam, FINALS_READY_STAGES[finalsIndex + 1]);
                root.func_218657_a(CHUNIN_KEY, exam);
                player.func_146105_b(new StringTextComponent("Story command: Finals match completed. Next opponent: " + finalsBossLabel(finalsIndex + 1) + "."), false);
                IceeMenuNetwork.sendDropNotification(player, "Finals Match Won", finalsBossLabel(finalsIndex), "Story", STORY_COMPLETE_NOTIFICATION_COLOR, 1);
                IceeMenuNetwork.sendSnapshot(player, false);
                return true;
            }

            root.func_74778_a(RANK_KEY, "CHUNIN");
            setStage(exam, STAGE_COMPLETE);
            root.func_218657_a(CHUNIN_KEY, exam);
            ProgressionSystem.addExperience(player, FINALS_REWARD_XP);
            ShinobiDnaService.addUnidentifiedDna(player, FINALS_REWARD_DNA);
            player.func_146105_b(new StringTextComponent("Story command: Chunin Finals complete. Rank promoted to Chunin. +2500 XP, +2 Unidentified DNA."), false);
            IceeMenuNetwork.sendDropNotification(player, "New Rank: Chunin", "Story Command", "Story", STORY_COMPLETE_NOTIFICATION_COLOR, 1);
            IceeMenuNetwork.sendSnapshot(player, false);
            return true;
        }

        return false;
    }

/**
 * Clears the player's Chunin exam data: removes the tracked boss, all owned finals and forest NPCs
 * within 192 blocks, then deletes the exam compound. The next getChuninExam call recreates it as
 * LOCKED; RANK_KEY sits in the story root and is left untouched.
 */
public static void resetStoryDataForCommand(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d()) {
            return;
        }

        CompoundNBT root = getStoryRoot(player);
        CompoundNBT exam = root.func_74775_l(CHUNIN_KEY);
        removeActiveFinalsBoss(player, exam);
        if (player.field_70170_p instanceof ServerWorld) {
            removeOwnedChuninStoryNpcs((ServerWorld) player.field_70170_p, player);
        }
        clearActiveFinalsBossUuid(exam);
        root.func_82580_o(CHUNIN_KEY);
    }

    /**
     * Credits a finals boss kill to the boss owner when online, otherwise to the killer. The boss
     * template must match the owner's active match, and a stored boss UUID must match this NPC.
     */
    private static void completeFinalsBoss(ServerPlayerEntity responsible, ShinobiNpcEntity.CustomEntity npc) {
        ServerPlayerEntity owner = resolveFinalsOwner(responsible, npc);
        if (owner == null) {
            return;
        }
        ensureInitialized(owner);

        CompoundNBT root = getStoryRoot(owner);
        CompoundNBT exam = getChuninExam(root);
        String stage = normalizeStage(exam.func_74779_i(STAGE_KEY));
        // The boss's own template decides which match it ends, so killing a boss from a different
        // match does nothing.
        int index = finalsBossIndexForTemplate(npc.getTemplateId());
        // With no UUID stored, the check below lets any boss with the right template complete the
        // match.
        if (index < 0 || !FINALS_ACTIVE_STAGES[index].equals(stage)) {
            return;
        }
        // Only the boss spawned for the current match counts.
        if (exam.func_186855_b(ACTIVE_FINALS_BOSS_UUID_KEY) && !exam.func_186857_a(ACTIVE_FINALS_BOSS_UUID_KEY).equals(npc.func_110124_au())) {
            return;
        }

        // The UUID is cleared and leftover finals NPCs removed before the stage moves on, so
        // onPlayerTick does not treat the finished match as abandoned.
        clearActiveFinalsBossUuid(exam);
        if (owner.field_70170_p instanceof ServerWorld) {
            removeOwnedFinalsNpcs((ServerWorld) owner.field_70170_p, owner);
        }
        // Matches 0 and 1 only unlock the next opponent; only the last one sets the rank,
        // completes the exam and pays the finals reward.
        if (index < FINALS_TEMPLATE_IDS.length - 1) {
            setStage(exam, FINALS_READY_STAGES[index + 1]);
            root.func_218657_a(CHUNIN_KEY, exam);
            owner.func_146105_b(new StringTextComponent("Chunin Finals match won: " + finalsBossLabel(index) + ". Next opponent: " + finalsBossLabel(index + 1) + "."), false);
            IceeMenuNetwork.sendDropNotification(owner, "Finals Match Won", finalsBossLabel(index), "Story", STORY_COMPLETE_NOTIFICATION_COLOR, 1);
            IceeMenuNetwork.sendSnapshot(owner, false);
            return;
        }

        root.func_74778_a(RANK_KEY, "CHUNIN");
        setStage(exam, STAGE_COMPLETE);
        root.func_218657_a(CHUNIN_KEY, exam);
        ProgressionSystem.addExperience(owner, FINALS_REWARD_XP);
        ShinobiDnaService.addUnidentifiedDna(owner, FINALS_REWARD_DNA);
        owner.func_146105_b(new StringTextComponent("Chunin Finals complete. Rank promoted to Chunin. +2500 XP, +2 Unidentified DNA."), false);
        IceeMenuNetwork.sendDropNotification(owner, "New Rank: Chunin", finalsBossLabel(index), "Story", STORY_COMPLETE_NOTIFICATION_COLOR, 1);
        IceeMenuNetwork.sendSnapshot(owner, false);
    }

    /**
     * Falls back to the killer when no online owner is found; the result is still null when the
     * killer is also null.
     */
    private static ServerPlayerEntity resolveFinalsOwner(ServerPlayerEntity responsible, ShinobiNpcEntity.CustomEntity npc) {
        ServerPlayerEntity owner = getFinalsOwner(npc);
        return owner == null ? responsible : owner;
    }

    /**
     * Looks the stored UUID up only in the player's current server world, so a boss in another
     * dimension is not found and the match counts as gone.
     */
    private static boolean hasActiveFinalsBossEntity(ServerPlayerEntity player, CompoundNBT exam) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld) || exam == null || !exam.func_186855_b(ACTIVE_FINALS_BOSS_UUID_KEY)) {
            return false;
        }
        Entity entity = ((ServerWorld) player.field_70170_p).func_217461_a(exam.func_186857_a(ACTIVE_FINALS_BOSS_UUID_KEY));
        return entity instanceof ShinobiNpcEntity.CustomEntity && isFinalsBossNpc((ShinobiNpcEntity.CustomEntity) entity);
    }

    /**
     * Despawns the tracked boss if it is still a living entity that is alive; the stored UUID
     * stays, and callers clear it afterwards.
     */
    private static void removeActiveFinalsBoss(ServerPlayerEntity player, CompoundNBT exam) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld) || exam == null || !exam.func_186855_b(ACTIVE_FINALS_BOSS_UUID_KEY)) {
            return;
        }
        Entity entity = ((ServerWorld) player.field_70170_p).func_217461_a(exam.func_186857_a(ACTIVE_FINALS_BOSS_UUID_KEY));
        if (entity instanceof LivingEntity && entity.func_70089_S()) {
            entity.func_70106_y();
        }
    }

    /**
     * Scans a box around the player's block position grown by 160 blocks on every axis and removes
     * NPCs owned by this player that are finals bosses or clones; owned NPCs farther away are not
     * touched.
     */
    private static void removeOwnedFinalsNpcs(ServerWorld world, ServerPlayerEntity player) {
        if (world == null || player == null) {
            return;
        }
        for (ShinobiNpcEntity.CustomEntity npc : world.func_217357_a(ShinobiNpcEntity.CustomEntity.class, new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(160.0D))) {
            if (player.func_110124_au().equals(npc.getOwnerUUID()) && isFinalsNpc(npc)) {
                npc.func_70106_y();
            }
        }
    }

    /**
     * Wider 192-block scan used by the reset, which also removes owned forest NPCs.
     */
    private static void removeOwnedChuninStoryNpcs(ServerWorld world, ServerPlayerEntity player) {
        if (world == null || player == null) {
            return;
        }
        for (ShinobiNpcEntity.CustomEntity npc : world.func_217357_a(ShinobiNpcEntity.CustomEntity.class, new AxisAlignedBB(player.func_233580_cy_()).func_186662_g(192.0D))) {
            if (player.func_110124_au().equals(npc.getOwnerUUID()) && (isFinalsNpc(npc) || isForestNpc(npc))) {
                npc.func_70106_y();
            }
        }
    }

    /**
     * Returns the entity cast to the NPC type only when it is a finals boss, otherwise null, so
     * callers can test and cast in one step.
     */
    private static ShinobiNpcEntity.CustomEntity asFinalsBoss(Entity entity) {
        return entity instanceof ShinobiNpcEntity.CustomEntity && isFinalsBossNpc((ShinobiNpcEntity.CustomEntity) entity)
                ? (ShinobiNpcEntity.CustomEntity) entity
                : null;
    }

    /**
     * An entity is authorized when its UUID is the boss owner's or when
     * ShinobiPartyRelations.resolveResponsiblePlayer maps it to the owner. A boss with no owner
     * authorizes nobody.
     */
    private static boolean isAuthorizedFinalsActor(Entity source, ShinobiNpcEntity.CustomEntity boss) {
        if (source == null || boss == null || !(boss.field_70170_p instanceof ServerWorld)) {
            return false;
        }
        UUID ownerId = boss.getOwnerUUID();
        if (ownerId == null) {
            return false;
        }
        if (ownerId.equals(source.func_110124_au())) {
            return true;
        }
        ServerPlayerEntity responsible = ShinobiPartyRelations.resolveResponsiblePlayer(source, (ServerWorld) boss.field_70170_p);
        return responsible != null && ownerId.equals(responsible.func_110124_au());
    }

    /**
     * Mirrors isAuthorizedFinalsActor for the entity being hit, targeted or controlled by the
     * boss.
     */
    private static boolean isAuthorizedFinalsTarget(Entity target, ShinobiNpcEntity.CustomEntity boss) {
        if (target == null || boss == null || !(boss.field_70170_p instanceof ServerWorld)) {
            return false;
        }
        UUID ownerId = boss.getOwnerUUID();
        if (ownerId == null) {
            return false;
        }
        if (ownerId.equals(target.func_110124_au())) {
            return true;
        }
        ServerPlayerEntity responsible = ShinobiPartyRelations.resolveResponsiblePlayer(target, (ServerWorld) boss.field_70170_p);
        return responsible != null && ownerId.equals(responsible.func_110124_au());
    }
    /**
     * Rolls each proof item the player does not yet hold, independently, against min(1, chance
     * times multiplier). Several items can drop from one kill, and held items are never rolled
     * again.
     */
    private static void rollForestItems(ServerPlayerEntity player, CompoundNBT root, CompoundNBT exam, String sourceName, double chanceMultiplier) {
        boolean changed = false;
        for (ForestItemDefinition item : FOREST_ITEMS) {
            if (getForestItemCount(exam, item) <= 0
                    && player.func_70681_au().nextDouble() <= Math.min(1.0D, item.chance * chanceMultiplier)) {
                exam.func_74768_a(item.key, 1);
                changed = true;
                player.func_146105_b(new StringTextComponent(item.label + " collected."), false);
                IceeMenuNetwork.sendDropNotification(player, item.label, sourceName, "Story", STORY_NOTIFICATION_COLOR, 1);
            }
        }

        // Saves and sends a snapshot only when at least one item dropped.
        if (changed) {
            root.func_218657_a(CHUNIN_KEY, exam);
            IceeMenuNetwork.sendSnapshot(player, false);
        }
    }

    /**
     * Moves to WRITTEN_COOLDOWN with a deadline 6000 ticks from now, drops the test deadline,
     * saves and messages the player. Callers that need a menu update send the snapshot themselves.
     */
    private static void failWrittenTest(ServerPlayerEntity player, CompoundNBT root, CompoundNBT exam, String message) {
        setStage(exam, STAGE_WRITTEN_COOLDOWN);
        exam.func_74772_a(COOLDOWN_UNTIL_KEY, player.field_70170_p.func_82737_E() + WRITTEN_COOLDOWN_TICKS);
        exam.func_82580_o(WRITTEN_UNTIL_KEY);
        root.func_218657_a(CHUNIN_KEY, exam);
        player.func_146105_b(new StringTextComponent(message), false);
    }

    /**
     * Eligibility requires the level threshold, story rank exactly GENIN and the exam being open
     * according to StoryRankAuthority; a null player is never eligible.
     */
    private static boolean isEligible(ServerPlayerEntity player) {
        return player != null
                && ProgressionSystem.getLevel(player) >= REQUIRED_LEVEL
                && "GENIN".equals(getStoryRoot(player).func_74779_i(RANK_KEY))
                && StoryRankAuthority.legacyExamOpen(player, StoryRankAuthority.LegacyExam.CHUNIN);
    }

    /**
     * True only when every one of the five items has a count of at least 1.
     */
    private static boolean hasAllForestItems(CompoundNBT exam) {
        for (ForestItemDefinition item : FOREST_ITEMS) {
            if (getForestItemCount(exam, item) <= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clamps stored counts to 0 or 1, so a stored 5 reads as 1 and a negative value as 0; a
     * missing key or null input reads as 0.
     */
    private static int getForestItemCount(CompoundNBT exam, ForestItemDefinition item) {
        return exam == null || item == null ? 0 : Math.max(0, Math.min(1, exam.func_74762_e(item.key)));
    }

    /**
     * A null array, or any length other than WRITTEN_QUESTION_COUNT, fails without comparing
     * answers; every position must match exactly.
     */
    private static boolean isCorrectWrittenTest(int[] answers) {
        if (answers == null || answers.length != WRITTEN_QUESTION_COUNT) {
            return false;
        }
        for (int index = 0; index < WRITTEN_QUESTION_COUNT; index++) {
            if (answers[index] != CORRECT_ANSWERS[index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deadline minus the current game time, floored at 0; a missing key gives 0, which callers
     * treat as expired.
     */
    private static int getCooldownRemainingTicks(ServerPlayerEntity player, CompoundNBT exam) {
        if (player == null || player.field_70170_p == null || exam == null || !exam.func_74764_b(COOLDOWN_UNTIL_KEY)) {
            return 0;
        }
        return Math.max(0, (int) (exam.func_74763_f(COOLDOWN_UNTIL_KEY) - player.field_70170_p.func_82737_E()));
    }

    /**
     * Same calculation for the written test window; a missing deadline reads as already timed out.
     */
    private static int getWrittenRemainingTicks(ServerPlayerEntity player, CompoundNBT exam) {
        if (player == null || player.field_70170_p == null || exam == null || !exam.func_74764_b(WRITTEN_UNTIL_KEY)) {
            return 0;
        }
        return Math.max(0, (int) (exam.func_74763_f(WRITTEN_UNTIL_KEY) - player.field_70170_p.func_82737_E()));
    }

    /**
     * Reading a missing compound yields a new empty one, so it is put back into the build data;
     * otherwise writes made through the returned reference would not be saved.
     */
    private static CompoundNBT getStoryRoot(ServerPlayerEntity player) {
        CompoundNBT data = ShinobiBuildSystem.getData(player);
        CompoundNBT root = data.func_74775_l(ROOT_KEY);
        if (!data.func_74764_b(ROOT_KEY)) {
            data.func_218657_a(ROOT_KEY, root);
        }
        return root;
    }

    /**
     * Same attach-on-read as getStoryRoot, and a missing stage is seeded as LOCKED so the exam
     * compound always has a stage.
     */
    private static CompoundNBT getChuninExam(CompoundNBT root) {
        CompoundNBT exam = root.func_74775_l(CHUNIN_KEY);
        if (!root.func_74764_b(CHUNIN_KEY)) {
            root.func_218657_a(CHUNIN_KEY, exam);
        }
        if (!exam.func_74764_b(STAGE_KEY)) {
            exam.func_74778_a(STAGE_KEY, STAGE_LOCKED);
        }
        return exam;
    }

    /**
     * Stage values pass through normalizeStage, so writing an unknown string stores LOCKED.
     */
    private static void setStage(CompoundNBT exam, String stage) {
        if (exam != null) {
            exam.func_74778_a(STAGE_KEY, normalizeStage(stage));
        }
    }

    private static void clearActiveFinalsBossUuid(CompoundNBT exam) {
        if (exam != null) {
            exam.func_82580_o(ACTIVE_FINALS_BOSS_UUID_KEY);
        }
    }

    /**
     * Null or unrecognized values, including LOCKED itself, come back as LOCKED; the fourteen
     * listed stages pass through unchanged.
     */
    private static String normalizeStage(String stage) {
        if (STAGE_WRITTEN_READY.equals(stage)
                || STAGE_WRITTEN_ACTIVE.equals(stage)
                || STAGE_WRITTEN_COOLDOWN.equals(stage)
                || STAGE_FOREST_READY.equals(stage)
                || STAGE_FOREST_TRAVEL.equals(stage)
                || STAGE_FOREST_ACTIVE.equals(stage)
                || STAGE_FOREST_COMPLETE.equals(stage)
                || STAGE_FINALS_NARUTO_READY.equals(stage)
                || STAGE_FINALS_NARUTO_ACTIVE.equals(stage)
                || STAGE_FINALS_SASUKE_READY.equals(stage)
                || STAGE_FINALS_SASUKE_ACTIVE.equals(stage)
                || STAGE_FINALS_HYUGA_READY.equals(stage)
                || STAGE_FINALS_HYUGA_ACTIVE.equals(stage)
                || STAGE_COMPLETE.equals(stage)) {
            return stage;
        }
        return STAGE_LOCKED;
    }

    private static boolean isFinalsStage(String stage) {
        return isFinalsReadyStage(stage) || isFinalsActiveStage(stage);
    }

    private static boolean isFinalsReadyStage(String stage) {
        return STAGE_FINALS_NARUTO_READY.equals(stage)
                || STAGE_FINALS_SASUKE_READY.equals(stage)
                || STAGE_FINALS_HYUGA_READY.equals(stage);
    }

    private static boolean isFinalsActiveStage(String stage) {
        return STAGE_FINALS_NARUTO_ACTIVE.equals(stage)
                || STAGE_FINALS_SASUKE_ACTIVE.equals(stage)
                || STAGE_FINALS_HYUGA_ACTIVE.equals(stage);
    }

    /**
     * Maps a ready or active finals stage to its match index 0 to 2, and any other stage to -1.
     */
    private static int finalsBossIndexForStage(String stage) {
        String normalized = normalizeStage(stage);
        for (int index = 0; index < FINALS_READY_STAGES.length; index++) {
            if (FINALS_READY_STAGES[index].equals(normalized) || FINALS_ACTIVE_STAGES[index].equals(normalized)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Maps a boss template id to its match index, or -1 for anything else, including the clone
     * template.
     */
    private static int finalsBossIndexForTemplate(String templateId) {
        for (int index = 0; index < FINALS_TEMPLATE_IDS.length; index++) {
            if (FINALS_TEMPLATE_IDS[index].equals(templateId)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Clamps to the valid index range of the finals arrays.
     */
    private static int clampFinalsBossIndex(int index) {
        return Math.max(0, Math.min(FINALS_TEMPLATE_IDS.length - 1, index));
    }

    /**
     * Out-of-range indexes, including -1, give an empty label.
     */
    private static String finalsBossLabel(int index) {
        return index >= 0 && index < FINALS_BOSS_LABELS.length ? FINALS_BOSS_LABELS[index] : "";
    }

    /**
     * Turns an active match back into its ready stage; a non-finals stage falls back to the first
     * match's ready stage.
     */
    private static String readyStageForActiveStage(String stage) {
        int index = finalsBossIndexForStage(stage);
        return index >= 0 ? FINALS_READY_STAGES[index] : STAGE_FINALS_NARUTO_READY;
    }

    /**
     * Built from the player's UUID and match index so each player's match gets its own encounter
     * team.
     */
    private static String finalsTeamId(ServerPlayerEntity player, int index) {
        return "chunin_finals_" + (player == null ? "unknown" : player.func_110124_au().toString()) + "_" + index;
    }

    /**
     * Menu heading for a stage; LOCKED and any unrecognized value show "Locked".
     */
    private static String stageLabel(String stage) {
        if (STAGE_WRITTEN_READY.equals(stage)) {
            return "Written Test Ready";
        }
        if (STAGE_WRITTEN_ACTIVE.equals(stage)) {
            return "Written Test";
        }
        if (STAGE_WRITTEN_COOLDOWN.equals(stage)) {
            return "Written Cooldown";
        }
        if (STAGE_FOREST_READY.equals(stage)) {
            return "Forest Ready";
        }
        if (STAGE_FOREST_TRAVEL.equals(stage)) {
            return "Travel to Forest";
        }
        if (STAGE_FOREST_ACTIVE.equals(stage)) {
            return "Forest of Death";
        }
        if (STAGE_FOREST_COMPLETE.equals(stage)) {
            return "Forest Complete";
        }
        if (STAGE_FINALS_NARUTO_READY.equals(stage)) {
            return "Finals: Naruto";
        }
        if (STAGE_FINALS_NARUTO_ACTIVE.equals(stage)) {
            return "Naruto Match";
        }
        if (STAGE_FINALS_SASUKE_READY.equals(stage)) {
            return "Finals: Sasuke";
        }
        if (STAGE_FINALS_SASUKE_ACTIVE.equals(stage)) {
            return "Sasuke Match";
        }
        if (STAGE_FINALS_HYUGA_READY.equals(stage)) {
            return "Finals: Neji";
        }
        if (STAGE_FINALS_HYUGA_ACTIVE.equals(stage)) {
            return "Neji Match";
        }
        if (STAGE_COMPLETE.equals(stage)) {
            return "Complete";
        }
        return "Locked";
    }

    /**
     * Status line for the menu. For LOCKED it reports the first failed eligibility reason in
     * order: exam closed, then rank not GENIN, then level too low.
     */
    private static String statusText(ServerPlayerEntity player, String stage, int cooldownRemainingTicks, int writtenRemainingTicks) {
        if (STAGE_LOCKED.equals(stage)) {
            if (!StoryRankAuthority.legacyExamOpen(player, StoryRankAuthority.LegacyExam.CHUNIN)) {
                return StoryRankAuthority.retiredText(StoryRankAuthority.LegacyExam.CHUNIN);
            }
            if (!"GENIN".equals(getStoryRoot(player).func_74779_i(RANK_KEY))) {
                return "Become a Genin before attempting the Chunin Exams.";
            }
            return "Reach level " + REQUIRED_LEVEL + " to attempt the Chunin Exams.";
        }
        if (STAGE_WRITTEN_READY.equals(stage)) {
            return "Start the timed written test from the Story tab.";
        }
        if (STAGE_WRITTEN_ACTIVE.equals(stage)) {
            return "Written test active. Time remaining: " + formatDuration((int) Math.ceil(writtenRemainingTicks / 20.0D)) + ".";
        }
        if (STAGE_WRITTEN_COOLDOWN.equals(stage)) {
            return "Written test retry available in " + formatDuration((int) Math.ceil(cooldownRemainingTicks / 20.0D)) + ".";
        }
        if (STAGE_FOREST_READY.equals(stage)) {
            return "Start the Forest of Death stage when you are ready to travel.";
        }
        if (STAGE_FOREST_TRAVEL.equals(stage)) {
            return "Travel to the Forest of Death. A small HUD indicator points the way.";
        }
        if (STAGE_FOREST_ACTIVE.equals(stage)) {
            return "Collect all five Forest proof items. PvP kills inside the Forest have double drop chances.";
        }
        if (STAGE_FOREST_COMPLETE.equals(stage)) {
            return "Forest of Death complete. The Chunin Finals are ready.";
        }
        if (isFinalsReadyStage(stage)) {
            return "Start your solo Chunin Finals match against " + finalsBossLabel(finalsBossIndexForStage(stage)) + ".";
        }
        if (isFinalsActiveStage(stage)) {
            return finalsBossLabel(finalsBossIndexForStage(stage)) + " is active. Only you can damage or control this boss.";
        }
        if (STAGE_COMPLETE.equals(stage)) {
            return "Congratulations on becoming a Chunin.";
        }
        return "Chunin Exam state syncing.";
    }

    /**
     * Formats whole seconds as minutes and zero-padded seconds; 65 gives "1m 05s", 600 gives "10m
     * 00s", and negatives show as "0m 00s".
     */
    private static String formatDuration(int seconds) {
        int safeSeconds = Math.max(0, seconds);
        int minutes = safeSeconds / 60;
        int remaining = safeSeconds % 60;
        return minutes + "m " + (remaining < 10 ? "0" : "") + remaining + "s";
    }

    /**
     * Prefers the NPC's own display name when it is non-blank, then the entity's display name,
     * then the generic fallback text.
     */
    private static String sourceName(LivingEntity victim) {
        if (victim instanceof ShinobiNpcEntity.CustomEntity) {
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) victim;
            if (npc.getNpcDisplayName() != null && !npc.getNpcDisplayName().trim().isEmpty()) {
                return npc.getNpcDisplayName();
            }
        }
        return victim == null || victim.func_145748_c_() == null ? "Forest opponent" : victim.func_145748_c_().getString();
    }

    /**
     * One proof item: key is the NBT count key and menu id, label is the text shown in chat and
     * notifications, and chance is the base drop probability per qualifying kill.
     */
    private static final class ForestItemDefinition {
        private final String key;
        private final String label;
        private final double chance;

        private ForestItemDefinition(String key, String label, double chance) {
            this.key = key;
            this.label = label;
            this.chance = chance;
        }
    }
}
