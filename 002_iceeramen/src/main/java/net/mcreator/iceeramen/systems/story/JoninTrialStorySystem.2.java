package net.mcreator.iceeramen.systems.story;
import java.util.List;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.story.chronicle.hooks.SquadOperationHook;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class JoninTrialStorySystem {
    // Escort progress fractions at which a rescue ambush is triggered.
    private static final double[] RESCUE_ESCORT_AMBUSH_PROGRESS = {0.25, 0.5, 0.75};
    /**
     * ITEMS must be initialised before this field in textual order, because static initialisers
     * run top to bottom. turnInEliteDrops zeroes exactly these entries, so indices 2 to 4 of ITEMS
     * must stay the three captain drops.
     */
    private static final ItemDefinition[] ELITE_DROPS = {JoninTrialStorySystem.ITEMS[2], JoninTrialStorySystem.ITEMS[3],
            JoninTrialStorySystem.ITEMS[4]};

    private static final class ClueDefinition {
        private final String id;
        private final String label;
        private final double x;
        private final double y;
        private final double z;
        private final double radius;
        private final String discoveryText;

        private ClueDefinition(String id, String label, double x, double y, double z, double radius,
                String discoveryText) {
            this.id = id;
            this.label = label;
            this.x = x;
            this.y = y;
            this.z = z;
            this.radius = radius;
            this.discoveryText = discoveryText;
        }
    }

    private static final class ItemDefinition {
        private final String key;
        private final String label;
        private final double chance;

        private ItemDefinition(String key, String label, double chance) {
            this.key = key;
            this.label = label;
            this.chance = chance;
        }
    }

    /**
     * A null player yields an empty compound. Otherwise the trial is initialised first, so every
     * field below reads a normalised stage.
     */
    public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
        CompoundNBT root = new CompoundNBT();
        if (player == null)
            return root;
        ensureInitialized(player);
        CompoundNBT story = getStoryRoot(player);
        CompoundNBT trial = getTrial(story);
        String stage = normalizeStage(trial.func_74779_i("stage"));
        int currentClue = getClueIndex(trial);
        boolean allElite = hasAllEliteDrops(trial);

        // One OwnedStoryNpcs lookup is shared by the trainee count and the trainee health list, so
        // both see the same set of NPCs.
        OwnedStoryNpcs ownedNpcs = new OwnedStoryNpcs(player);
        int aliveTrainees = countOwnedNpcs(ownedNpcs, "jonin_leadership_trainee");
        List<ShinobiNpcEntity.CustomEntity> leadershipTrainees = collectLeadershipTrainees(ownedNpcs);
        int rescueRestartTicks = getRescueRestartRemainingTicks(player, trial);

        root.func_74778_a("stage", stage);
        root.func_74778_a("stage_label", stageLabel(stage));
        root.func_74778_a("status", statusText(player, trial, stage));
        root.func_74768_a("required_level", 25);
        root.func_74768_a("player_level", ProgressionSystem.getLevel(player));
        root.func_74757_a("eligible", isEligible(player));
        root.func_74757_a("complete", "COMPLETE".equals(stage));

        root.func_74757_a("can_start_investigation", "INVESTIGATION_READY".equals(stage));
        boolean nearClue = "INVESTIGATION_ACTIVE".equals(stage) && isNearCurrentClue(player, trial);
        root.func_74757_a("can_search_clue", nearClue);
        root.func_74757_a("can_talk_injured",
                "INVESTIGATION_REPORT_READY".equals(stage) && isNearClue(player, CLUES[CLUES.length - 1]));
        // The last clue is the injured shinobi's location, so the investigation button reads
        // "Talk" there instead of "Search".
        root.func_74778_a("investigation_action_label", currentClue >= CLUES.length - 1 ? "Talk" : "Search");
        root.func_74778_a("current_clue_label", currentClue(trial).label);
        root.func_74768_a("clue_index", currentClue);
        root.func_74768_a("clue_count", CLUES.length);

        root.func_74757_a("can_start_rescue", "RESCUE_READY".equals(stage));
        root.func_74757_a("rescue_travel", "RESCUE_TRAVEL".equals(stage));
        root.func_74757_a("rescue_active", "RESCUE_ACTIVE".equals(stage) || "RESCUE_RETURN".equals(stage));
        root.func_74768_a("rescue_freed", Math.max(0, trial.func_74762_e("rescue_freed")));
        root.func_74768_a("rescue_alive", Math.max(0, trial.func_74762_e("rescue_alive")));
        root.func_74768_a("rescue_total_comrades", 10);
        root.func_74768_a("rescue_required_freed", 2);
        root.func_74768_a("rescue_required_returned", 2);
        root.func_74768_a("rescue_escort_ambushes_done", rescueEscortAmbushesDone(trial));
        root.func_74768_a("rescue_escort_ambush_total", RESCUE_ESCORT_AMBUSH_PROGRESS.length);
        // Regrouping only shows during RESCUE_TRAVEL while a restart countdown is still running.
        root.func_74757_a("rescue_regrouping", "RESCUE_TRAVEL".equals(stage) && rescueRestartTicks > 0);
        // This rounds ticks up to whole seconds, so 1 tick shows 1, 20 shows 1 and 21 shows 2.
        // Math.max keeps large negative values at 0, for example -40 gives -21 / 20 = -1, which is
        // shown as 0.
        root.func_74768_a("rescue_restart_seconds", Math.max(0, (rescueRestartTicks + 19) / 20));

        root.func_74757_a("can_start_elite", "ELITE_READY".equals(stage));
        root.func_74757_a("elite_hunt", "ELITE_HUNT".equals(stage));
        // The turn-in is accepted in both ELITE_HUNT and ELITE_TURN_IN_READY, matching the stage
        // check in turnInEliteDrops.
        root.func_74757_a("can_turn_in_elite", ("ELITE_HUNT".equals(stage) || "ELITE_TURN_IN_READY".equals(stage)) && allElite);
        root.func_74757_a("all_elite_items_ready", allElite);

        root.func_74757_a("can_start_leadership", "LEADERSHIP_READY".equals(stage));
        root.func_74757_a("leadership_travel", "LEADERSHIP_TRAVEL".equals(stage));
        root.func_74757_a("leadership_active", "LEADERSHIP_AMBUSH_ACTIVE".equals(stage));
        root.func_74757_a("can_report_kage", "LEADERSHIP_REPORT_READY".equals(stage));
        // A commanding chronicle squad takes over the squad HUD; otherwise the trial's own
        // leadership squad is shown.
        boolean leaderSquadLive = SquadOperationHook.isCommanding(player);
        // The squad HUD is active if either a chronicle squad is commanding or the trial's
        // leadership phase is running.
        root.func_74757_a("squad_active", leaderSquadLive
                || "LEADERSHIP_TRAVEL".equals(stage) || "LEADERSHIP_AMBUSH_ACTIVE".equals(stage));
        root.func_74778_a("squad_command", leaderSquadLive
                ? SquadOperationHook.command(player) : normalizeCommand(trial.func_74779_i("squad_command")));
        root.func_74768_a("trainees_alive", aliveTrainees);
        root.func_74768_a("trainees_required_alive", 2);
        addLeadershipTraineeHealthSnapshot(root, leadershipTrainees);
        root.func_74768_a("ambush_kills", Math.max(0, trial.func_74762_e("ambush_kills")));
        root.func_74768_a("ambush_target_kills", 12);
        addTravelSnapshot(player, trial, stage, root);

        CompoundNBT items = new CompoundNBT();
        for (ItemDefinition item : ITEMS) {
            CompoundNBT itemNbt = new CompoundNBT();
            int count = getItemCount(trial, item);
            itemNbt.func_74778_a("id", item.key);
            itemNbt.func_74778_a("label", item.label);
            itemNbt.func_74768_a("count", count);
            itemNbt.func_74757_a("owned", count > 0);
            // Each trial item is capped at one.
            itemNbt.func_74768_a("cap", 1);
            items.func_218657_a(item.key, itemNbt);
        }
        root.func_218657_a("items", items);
        ListNBT itemIds = new ListNBT();
        root.func_218657_a("item_ids", itemIds);
        return root;
    }

    public static void onLifecycleSync(ServerPlayerEntity player) {
        ensureInitialized(player);
    }

    public static void onLevelChanged(ServerPlayerEntity player, int oldLevel, int newLevel) {
        // Client-side worlds return early, so trial NBT is only changed on the server.
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
            return;
        ensureInitialized(player);
        CompoundNBT story = getStoryRoot(player);
        CompoundNBT trial = getTrial(story);
        // Only an upward crossing of level 25 unlocks the trial. Requiring LOCKED means later
        // level changes never reset a trial already in progress.
        if (oldLevel < 25 && newLevel >= 25
                && "LOCKED".equals(normalizeStage(trial.func_74779_i("stage")))
                && isEligible(player)) {
            setStage(trial, "INVESTIGATION_READY");
            // Every stage change is followed by storing the trial under "jonin_trial" in the story
            // root. Keep this write after the edits it should carry.
            story.func_218657_a("jonin_trial", trial);
            IceeMenuNetwork.sendSnapshot(player, false);
        }
    }

    public static void onPlayerTick(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
            return;
        ensureInitialized(player);
        CompoundNBT story = getStoryRoot(player);
        CompoundNBT trial = getTrial(story);
        String stage = normalizeStage(trial.func_74779_i("stage"));
        String diagnosticContext = joninTickDiagnosticContext(stage);
        // Stages with no per-tick work return here, before a diagnostics scope is opened.
        if (diagnosticContext.isEmpty()) return;
        try (IceeServerDiagnostics.Scope ignored =
                     IceeServerDiagnostics.begin("progression.player_tick.jonin_active", 1L, diagnosticContext)) {
        if ("INVESTIGATION_ACTIVE".equals(stage)) {
            tickInvestigation(player, story, trial);
        } else if ("INVESTIGATION_REPORT_READY".equals(stage)) {
            OwnedStoryNpcs ownedNpcs = new OwnedStoryNpcs(player);
            ensureInjuredShinobi(player, ownedNpcs);
            if (isNearClue(player, CLUES[CLUES.length - 1])) {
                talkToInjuredShinobi(player, story, trial);
            }
        } else if ("RESCUE_TRAVEL".equals(stage)) {
            tickRescueTravel(player, story, trial, new OwnedStoryNpcs(player));
        } else if ("RESCUE_ACTIVE".equals(stage) || "RESCUE_RETURN".equals(stage)) {
            tickRescue(player, story, trial, stage, new OwnedStoryNpcs(player));
        } else if ("ELITE_HUNT".equals(stage)) {
            tickEliteHunt(player, story, trial);
        } else if ("LEADERSHIP_TRAVEL".equals(stage) || "LEADERSHIP_AMBUSH_ACTIVE".equals(stage)) {
            tickLeadership(player, story, trial, stage, new OwnedStoryNpcs(player));
        }
        }
    }

    /**
     * This must list the same stages that onPlayerTick branches on. A stage missing here returns
     * "" and is skipped before any tick work runs.
     */
    private static String joninTickDiagnosticContext(String stage) {
        if ("INVESTIGATION_ACTIVE".equals(stage) || "INVESTIGATION_REPORT_READY".equals(stage)) return "investigation";
        if ("RESCUE_TRAVEL".equals(stage) || "RESCUE_ACTIVE".equals(stage) || "RESCUE_RETURN".equals(stage)) return "rescue";
        if ("ELITE_HUNT".equals(stage)) return "elite_hunt";
        if ("LEADERSHIP_TRAVEL".equals(stage) || "LEADERSHIP_AMBUSH_ACTIVE".equals(stage)) return "leadership";
        return "";
    }

    public static void startInvestigation(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
            return;
        ensureInitialized(player);
        CompoundNBT story = getStoryRoot(player);
        CompoundNBT trial = getTrial(story);
        // Both the stage and eligibility are required. On refusal a fresh snapshot is still sent,
        // so the client's button state matches the server.
        if (!"INVESTIGATION_READY".equals(normalizeStage(trial.func_74779_i("stage"))) || !isEligible(player)) {
            player.func_146105_b(new StringTextComponent("Jonin Trials are not ready yet."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        setStage(trial, "INVESTIGATION_ACTIVE");
        trial.func_74768_a("clue_index", 0);
        story.func_218657_a("jonin_trial", trial);
        player.func_146105_b(new StringTextComponent("Jonin Trial started. A Leaf patrol missed its check-in after reporting missing-nin movement. Investigate the destroyed camp and follow the evidence."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    public static void searchInvestigation(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
            return;
        ensureInitialized(player);
        CompoundNBT story = getStoryRoot(player);
        CompoundNBT trial = getTrial(story);
        String stage = normalizeStage(trial.func_74779_i("stage"));
        // In the report stage the search action doubles as talking to the injured shinobi.
        if ("INVESTIGATION_REPORT_READY".equals(stage)) {
            talkToInjuredShinobi(player, story, trial);
            return;
        }
        if (!"INVESTIGATION_ACTIVE".equals(stage)) {
            player.func_146105_b(new StringTextComponent("There is no active investigation clue to search."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        ClueDefinition clue = currentClue(trial);
        if (!isNearClue(player, clue)) {
            player.func_146105_b(new StringTextComponent("Track the next clue: " + clue.label + "."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        advanceInvestigationClue(player, story, trial, clue);
    }

    private static void advanceInvestigationClue(ServerPlayerEntity player, CompoundNBT story, CompoundNBT trial, ClueDefinition clue) {
        if (player == null || story == null || trial == null || clue == null)
            return;
        player.func_146105_b(new StringTextComponent(clue.discoveryText), false);
        // The index is clamped at the last clue, so a repeated search cannot run past CLUES. For
        // example, with four clues, index 2 becomes 3, which is the last, and the stage moves to
        // INVESTIGATION_REPORT_READY.
        int next = Math.min(CLUES.length - 1, getClueIndex(trial) + 1);
        trial.func_74768_a("clue_index", next);
        if (next >= CLUES.length - 1) {
            setStage(trial, "INVESTIGATION_REPORT_READY");
            ensureInjuredShinobi(player);
            player.func_146105_b(new StringTextComponent("The trail points to a hidden cave in the mountain. Find the injured Leaf shinobi."), false);
        }
        story.func_218657_a("jonin_trial", trial);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    public static void startRescue(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
            return;
        ensureInitialized(player);
        CompoundNBT story = getStoryRoot(player);
        CompoundNBT trial = getTrial(story);
        if (!"RESCUE_READY".equals(normalizeStage(trial.func_74779_i("stage")))) {
            player.func_146105_b(new StringTextComponent("The rescue mission is not ready yet."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        // NPCs left over from earlier trial phases are removed before the rescue phase spawns its
        // own.
        cleanupOwnedJoninNpcs(player);
        setStage(trial, "RESCUE_TRAVEL");
        // Resetting these fields keeps restart timers, scene retries and comrade counts from a
        // previous attempt out of the new run.
        trial.func_74757_a("rescue_scene_spawned", false);
        trial.func_82580_o("rescue_restart_at");
        trial.func_82580_o("rescue_scene_retry_at");
        trial.func_74768_a("rescue_freed", 0);
        trial.func_74768_a("rescue_alive", 0);
        resetRescueEscortAmbushes(trial);
        story.func_218657_a("jonin_trial", trial);
        player.func_146105_b(new StringTextComponent("Rescue mission accepted. The injured shinobi marked the village where his comrades were taken. Reach it and the extraction begins automatically."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    public static void startEliteHunt(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
            return;
        ensureInitialized(player);
        CompoundNBT story = getStoryRoot(player);
        CompoundNBT trial = getTrial(story);
        if (!"ELITE_READY".equals(normalizeStage(trial.func_74779_i("stage")))) {
            player.func_146105_b(new StringTextComponent("The Missing-Nin captain hunt is not ready yet."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        setStage(trial, "ELITE_HUNT");
        trial.func_74757_a("jonin_captain_area_reached", false);
        story.func_218657_a("jonin_trial", trial);
        player.func_146105_b(new StringTextComponent("Track the Missing-Nin captain in the Grass village. Deal at least 10% of his health for drop credit."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    public static void turnInEliteDrops(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
            return;
        ensureInitialized(player);
        CompoundNBT story = getStoryRoot(player);
        CompoundNBT trial = getTrial(story);
        String stage = normalizeStage(trial.func_74779_i("stage"));
        if (!"ELITE_HUNT".equals(stage) && !"ELITE_TURN_IN_READY".equals(stage)) {
            player.func_146105_b(new StringTextComponent("The captain proof turn-in is not active."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        if (!hasAllEliteDrops(trial)) {
            player.func_146105_b(new StringTextComponent("Recover the Jonin Combat Proof, Forbidden Scroll Fragment, and Rare Jutsu Scroll first."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        // Only the three captain drops are cleared. Other item counts are left unchanged.
        for (ItemDefinition item : ELITE_DROPS) {
            trial.func_74768_a(item.key, 0);
        }
        setStage(trial, "LEADERSHIP_READY");
        story.func_218657_a("jonin_trial", trial);
        player.func_146105_b(new StringTextComponent("Combat proof accepted. Your final Jonin leadership trial is ready."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    public static void startLeadershipTrial(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
            return;
        ensureInitialized(player);
        CompoundNBT story = getStoryRoot(player);
        CompoundNBT trial = getTrial(story);
        if (!"LEADERSHIP_READY".equals(normalizeStage(trial.func_74779_i("stage")))) {
            player.func_146105_b(new StringTextComponent("The leadership trial is not ready yet."), false);
            IceeMenuNetwork.sendSnapshot(player, false);
            return;
        }
        // Old trial NPCs are cleared before new trainees are spawned, so the counts only see this
        // squad.
        cleanupOwnedJoninNpcs(player);
        setStage(trial, "LEADERSHIP_TRAVEL");
        trial.func_74757_a("leadership_spawned", true);
        trial.func_74757_a("ambush_started", false);
        trial.func_74768_a("ambush_kills", 0);
        // The ambush state and kill count are reset before the trainees spawn, so a new leadership
        // run starts from zero kills.
        resetLeadershipAmbushTemplateSequence(player, trial);
        trial.func_74778_a("squad_command", "FOLLOW");
        story.func_218657_a("jonin_trial", trial);
        // Trainees are spawned after the trial is written back, so their stage is already
        // LEADERSHIP_TRAVEL.
        spawnLeadershipTrainees(player);
        player.func_146105_b(new StringTextComponent("Temporary trainees assigned. Lead them toward the port town and keep at least two alive."), false);
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    public static void setSquadCommand(ServerPlayerEntity player, String command) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
            return;
        // A commanding chronicle squad handles the command first; otherwise fall through below.
        if (SquadOperationHook.onSquadCommand(player, command)) return;
        ensureInitialized(player);
        CompoundNBT story = getStoryRoot(player);
        CompoundNBT trial = getTrial(story);
        String stage = normalizeStage(trial.func_74779_i("stage"));
        // Commands outside the leadership stages are dropped without a message or snapshot.
        if (!"LEADERSHIP_TRAVEL".equals(stage) && !"LEADERSHIP_AMBUSH_ACTIVE".equals(stage))
            return;
        String normalized = normalizeCommand(command);
        trial.func_74778_a("squad_command", normalized);
        story.func_218657_a("jonin_trial", trial);
        // The true flag sends this line to the action bar rather than chat, unlike the other trial
        // messages.
        player.func_146105_b(new StringTextComponent("Squad command: " + commandLabel(normalized) + "."), true);
        syncLeadershipSquadHud(player, trial, stage, collectLeadershipTrainees(player), true);
    }

    /**
     * Whether the player is currently commanding a squad, either a chronicle squad or the
     * Jonin trial's leadership squad.
     */
    public static boolean isLeadershipSquadCommandActive(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
            return false;
        if (SquadOperationHook.isCommanding(player)) return true;
        ensureInitialized(player);
        CompoundNBT story = getStoryRoot(player);
        CompoundNBT trial = getTrial(story);
        String stage = normalizeStage(trial.func_74779_i("stage"));
        return "LEADERSHIP_TRAVEL".equals(stage) || "LEADERSHIP_AMBUSH_ACTIVE".equals(stage);
    }
}
