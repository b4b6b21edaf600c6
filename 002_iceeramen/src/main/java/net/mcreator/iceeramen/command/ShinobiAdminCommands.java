/*
 * Registers the operator-only admin commands for the shinobi progression systems and runs each one
 * against one or more named players. Every command tree ends in a greedy "targets" argument; its
 * text goes through AdminTargetResolver, and run() applies a per-target action, reports each
 * failure and returns the success count. Argument checks that do not depend on a player (clan,
 * release, tree, stat, resource, Susanoo value) happen before any target is resolved, so bad input
 * fails once with no player touched. Actions either require an online player or branch between
 * live systems and AdminOfflineProgressionData edits on stored data. Live changes usually end with
 * IceeMenuNetwork.sendSnapshot so the player's menu matches the new state.
 */
package net.mcreator.iceeramen.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem;
import net.mcreator.iceeramen.systems.progression.AdminOfflineProgressionData;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.ProgressionAdminTools;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDnaService;
import net.mcreator.iceeramen.systems.progression.ShinobiRollService;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialSystem;
import net.mcreator.iceeramen.systems.progression.SusanooColorValue;
import net.mcreator.iceeramen.systems.progression.SusanooType;
import net.mcreator.iceeramen.systems.progression.TailedBeastCollectionService;
import net.mcreator.iceeramen.systems.progression.TailedBeastDefinition;
import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;
import net.mcreator.iceeramen.systems.progression.TailedBeastMasterySystem;
import net.mcreator.iceeramen.systems.progression.UchihaSusanooProgression;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.mcreator.iceeramen.systems.story.GeninExamStorySystem;
import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.command.ISuggestionProvider;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiAdminCommands {

    /**
     * Argument name shared by targets(), which creates the node, and run(), which reads it, so
     * both must keep the same string.
     */
    private static final String TARGETS = "targets";
    private static final String STORY_ROOT = "story";
    /**
     * One shared generator serves every "random" Susanoo type or colour pick.
     */
    private static final Random RANDOM = new Random();

    /**
     * Suggests each Nature/KG release id as a display token, for example "fire release" becomes
     * "Fire_release"; grantRelease and revokeRelease normalize the typed token back to the
     * lower-case id.
     */
    private static final SuggestionProvider<CommandSource> RELEASES = (context, builder) -> {
        for (ShinobiRollService.DnaDefinition definition : ShinobiRollService.getDnaDefinitions())
            builder.suggest(displayToken(definition.getId()));
        return builder.buildFuture();
    };
    /**
     * Suggests one "Clan_Branch" token per branch of every clan from getClanDefinitions(true).
     * findClan lower-cases the token again, so a suggestion "Abc_Def" matches clan "abc" with
     * branch "def".
     */
    private static final SuggestionProvider<CommandSource> CLANS = (context, builder) -> {
        for (ShinobiRollService.ClanDefinition clan : ShinobiRollService.getClanDefinitions(true))
            for (ShinobiRollService.ClanBranchDefinition branch : clan.getBranches())
                builder.suggest(displayToken(clan.getId()) + "_" + displayToken(branch.getId()));
        return builder.buildFuture();
    };
    private static final SuggestionProvider<CommandSource> TREES = (context, builder) -> ISuggestionProvider.func_197005_b(
            JutsuTreeSystem.getAdminClusterKeys(), builder);
    private static final SuggestionProvider<CommandSource> STATS = (context, builder) -> ISuggestionProvider.func_197008_a(
            ShinobiBuildSystem.getStatKeys(), builder);
    /**
     * These six names match the "set" list in isResource; keep the two in step or a suggested name
     * will be rejected.
     */
    private static final SuggestionProvider<CommandSource> SET_RESOURCES = (context, builder) -> ISuggestionProvider.func_197008_a(
            new String[]{"sp", "jp", "squad_tokens", "squad_rerolls", "cc", "ryo"}, builder);
    /**
     * Mirrors the "add" list in isResource. Only "xp" accepts a fractional amount (see
     * resource()).
     */
    private static final SuggestionProvider<CommandSource> ADD_RESOURCES = (context, builder) -> ISuggestionProvider.func_197008_a(
            new String[]{"sp", "jp", "squad_tokens", "squad_rerolls", "cc", "ryo", "xp", "unidentified_dna",
                    "enhanced_dna", "enhanced_clan_rerolls", "susanoo_color_rerolls", "susanoo_type_rerolls"},
            builder);

    private ShinobiAdminCommands() {
    }

    /**
     * Builds each root command, gated at permission level 2 through isOperator. Every branch ends
     * with targets(...), so the executed lambda always sees a "targets" value, except "grant tb
     * all", which can also run with no targets and falls back to the sender in run(). Fixed
     * integer ranges in the arguments, such as tails 1 to 9, level 1 to 100 and stat -20 to 60,
     * are enforced by Brigadier before any handler runs.
     */
    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        // "grant tb <tails>" relies on the 1 to 9 range to index
        // TailedBeastDefinitionRegistry.all() in grantTailedBeast.
        event.getDispatcher().register(Commands.func_197057_a("grant")
                .requires(ShinobiAdminCommands::isOperator)
                .then(Commands.func_197057_a("clan")
                        .then(Commands.func_197056_a("clan", StringArgumentType.word()).suggests(CLANS)
                                .then(targets(ShinobiAdminCommands::grantClan))))
                .then(Commands.func_197057_a("release")
                        .then(Commands.func_197056_a("release", StringArgumentType.word()).suggests(RELEASES)
                                .then(targets(ShinobiAdminCommands::grantRelease))))
                .then(Commands.func_197057_a("tb")
                        .then(Commands.func_197057_a("all")
                                .executes(ShinobiAdminCommands::grantAllTailedBeastForms)
                                .then(targets(ShinobiAdminCommands::grantAllTailedBeastForms)))
                        .then(Commands.func_197056_a("tails", IntegerArgumentType.integer(1, 9))
                        .then(targets(ShinobiAdminCommands::grantTailedBeast))))
                .then(Commands.func_197057_a("lore")
                        .then(Commands.func_197057_a("chunin").then(targets(context ->
                                grantLoreRank(context, ShinobiBuildSystem.LoreRank.CHUNIN))))
                        .then(Commands.func_197057_a("jonin").then(targets(context ->
                                grantLoreRank(context, ShinobiBuildSystem.LoreRank.JONIN))))));

        event.getDispatcher().register(Commands.func_197057_a("revoke")
                .requires(ShinobiAdminCommands::isOperator)
                .then(Commands.func_197057_a("clan")
                        .then(Commands.func_197056_a("clan", StringArgumentType.word()).suggests(CLANS)
                                .then(targets(ShinobiAdminCommands::revokeClan))))
                .then(Commands.func_197057_a("release")
                        .then(Commands.func_197056_a("release", StringArgumentType.word()).suggests(RELEASES)
                                .then(targets(ShinobiAdminCommands::revokeRelease)))));

        // Only the two suggested questlines are accepted; questline() maps them to namespaced
        // paths and rejects anything else.
        event.getDispatcher().register(Commands.func_197057_a("questline").requires(ShinobiAdminCommands::isOperator)
                .then(Commands.func_197056_a("questline", StringArgumentType.word())
                        .suggests((context, builder) -> ISuggestionProvider.func_197008_a(
                                new String[]{"Itachi_Uchiha", "Sasuke_Uchiha"}, builder))
                        .then(Commands.func_197057_a("complete").then(targets(context -> questline(context, false))))
                        .then(Commands.func_197057_a("reset").then(targets(context -> questline(context, true))))));

        // skip advances one story step, skipall loops until nothing advances, and reset wipes all
        // three exam stories (see story()).
        event.getDispatcher().register(Commands.func_197057_a(STORY_ROOT).requires(ShinobiAdminCommands::isOperator)
                .then(Commands.func_197057_a("skip").then(targets(context -> story(context, "skip"))))
                .then(Commands.func_197057_a("skipall").then(targets(context -> story(context, "skipall"))))
                .then(Commands.func_197057_a("reset").then(targets(context -> story(context, "reset")))));

        event.getDispatcher().register(Commands.func_197057_a("jutsutree").requires(ShinobiAdminCommands::isOperator)
                .then(Commands.func_197056_a("tree", StringArgumentType.word()).suggests(TREES)
                        .then(Commands.func_197057_a("complete").then(targets(context -> tree(context, false))))
                        .then(Commands.func_197057_a("reset").then(targets(context -> tree(context, true))))));

        // Bare "unlockall <targets>" and "unlockall legacy <targets>" are separate branches that
        // call different ProgressionAdminTools methods.
        event.getDispatcher().register(Commands.func_197057_a("unlockall").requires(ShinobiAdminCommands::isOperator)
                .then(targets(context -> unlockAll(context, false)))
                .then(Commands.func_197057_a("legacy").then(targets(context -> unlockAll(context, true)))));
        event.getDispatcher().register(Commands.func_197057_a("skiptutorial").requires(ShinobiAdminCommands::isOperator)
                .then(targets(ShinobiAdminCommands::skipTutorial)));
        event.getDispatcher().register(Commands.func_197057_a("setlevel").requires(ShinobiAdminCommands::isOperator)
                .then(Commands.func_197056_a("level", IntegerArgumentType.integer(1, 100))
                        .then(targets(context -> level(context, false)))));
        // The delta may be any int, including negative; for online targets level() clamps the
        // result to 1 to 100.
        event.getDispatcher().register(Commands.func_197057_a("addlevel").requires(ShinobiAdminCommands::isOperator)
                .then(Commands.func_197056_a("delta", IntegerArgumentType.integer())
                        .then(targets(context -> level(context, true)))));
        event.getDispatcher().register(Commands.func_197057_a("setstat").requires(ShinobiAdminCommands::isOperator)
                .then(Commands.func_197056_a("stat", StringArgumentType.word()).suggests(STATS)
                        .then(Commands.func_197056_a("value", IntegerArgumentType.integer(-20, 60))
                                .then(targets(ShinobiAdminCommands::setStat)))));
        // "set" holds both the Susanoo sub-tree and a generic resource branch. The resource amount
        // is a non-negative long, while "add" below takes a signed double so that xp can be
        // fractional.
        event.getDispatcher().register(Commands.func_197057_a("set").requires(ShinobiAdminCommands::isOperator)
                .then(Commands.func_197057_a("susanoo")
                        .then(Commands.func_197057_a("type")
                                .then(Commands.func_197056_a("value", StringArgumentType.word())
                                        .suggests(ShinobiAdminCommands::suggestSusanooTypes)
                                        .then(targets(context -> setSusanoo(context, true)))))
                        .then(Commands.func_197057_a("color")
                                .then(Commands.func_197056_a("value", StringArgumentType.word())
                                        .suggests(ShinobiAdminCommands::suggestSusanooColors)
                                        .then(targets(context -> setSusanoo(context, false)))))
                        .then(Commands.func_197057_a("stage")
                                .then(Commands.func_197056_a("stage", IntegerArgumentType.integer(1, 5))
                                        .then(targets(ShinobiAdminCommands::setSusanooStage)))))
                .then(Commands.func_197056_a("resource", StringArgumentType.word()).suggests(SET_RESOURCES)
                        .then(Commands.func_197056_a("amount", LongArgumentType.longArg(0L))
                                .then(targets(context -> resource(context, true))))));
        event.getDispatcher().register(Commands.func_197057_a("add").requires(ShinobiAdminCommands::isOperator)
                .then(Commands.func_197056_a("resource", StringArgumentType.word()).suggests(ADD_RESOURCES)
                        .then(Commands.func_197056_a("amount", DoubleArgumentType.doubleArg())
                        .then(targets(context -> resource(context, false))))));
        event.getDispatcher().register(Commands.func_197057_a("progression").requires(ShinobiAdminCommands::isOperator)
                .then(Commands.func_197057_a("reset").then(targets(context -> progression(context, true))))
                .then(Commands.func_197057_a("sync").then(targets(context -> progression(context, false)))));
        event.getDispatcher().register(Commands.func_197057_a("jutsu").requires(ShinobiAdminCommands::isOperator)
                .then(Commands.func_197057_a("clear").then(targets(ShinobiAdminCommands::clearJutsu))));
        event.getDispatcher().register(Commands.func_197057_a("build").requires(ShinobiAdminCommands::isOperator)
                .then(Commands.func_197057_a("reset").then(targets(ShinobiAdminCommands::resetBuild))));
        event.getDispatcher().register(Commands.func_197057_a("squad").requires(ShinobiAdminCommands::isOperator)
                .then(Commands.func_197057_a("health").then(targets(ShinobiAdminCommands::squadHealth))));
    }

    /**
     * Builds the trailing greedy-string target node. Because it is greedy, it takes the rest of
     * the input, so it must be the last argument in every branch.
     */
    private static RequiredArgumentBuilder<CommandSource, String> targets(Command<CommandSource> command) {
        return Commands.func_197056_a(TARGETS, StringArgumentType.greedyString())
                .suggests(ShinobiAdminCommands::suggestOnlineTargets)
                .executes(command);
    }

    /**
     * Suggests online player names only for the part of the target list being typed.
     * AdminTargetResolver.currentSegmentStart finds where that part begins in the remaining text,
     * and the suggestions builder is offset there so a chosen name replaces just that part, not
     * the whole list.
     */
    private static CompletableFuture<Suggestions> suggestOnlineTargets(
            CommandContext<CommandSource> context, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining();
        int segmentStart = AdminTargetResolver.currentSegmentStart(remaining);
        SuggestionsBuilder segment = builder.createOffset(builder.getStart() + segmentStart);
        List<String> onlineNames = new ArrayList<>();
        // Lists every player currently on the server; offline names are never suggested, even
        // though many commands can edit offline data.
        for (ServerPlayerEntity player : context.getSource().func_197028_i()
                .func_184103_al().func_181057_v()) {
            onlineNames.add(player.func_200200_C_().getString());
        }
        return ISuggestionProvider.func_197005_b(onlineNames, segment);
    }

    private static boolean isOperator(CommandSource source) {
        // Permission level 2 is the usual operator command level; lower sources never see these
        // commands.
        return source.func_197034_c(2);
    }

    /**
     * Grants a clan branch. An online player goes through ShinobiRollService, and a rejection
     * becomes a per-target failure. An offline player gets both the clan and branch unlock ids
     * written to stored data.
     */
    private static int grantClan(CommandContext<CommandSource> context) {
        ClanSelection selection = findClan(StringArgumentType.getString(context, "clan"));
        // Failing before run() means no target is resolved and the command result is 0.
        if (selection == null) return fail(context, "Unknown clan or branch.");
        return run(context, false, target -> {
            if (target.isOnline()) {
                if (!ShinobiRollService.grantClanForCommand(target.getPlayer(), selection.clan.getId(), selection.branch.getId()))
                    throw new IllegalStateException("Clan grant was rejected.");
            } else {
                target.editOffline(data -> {
                    AdminOfflineProgressionData.grantUnlock(data, selection.clan.getUnlockId());
                    AdminOfflineProgressionData.grantUnlock(data, selection.branch.getUnlockId());
                    // The Uchiha clan also gets every Susanoo stage when granted offline; the
                    // online path leaves that to grantClanForCommand.
                    if ("uchiha".equals(selection.clan.getId())) AdminOfflineProgressionData.grantAllSusanooStagesForCommand(data);
                });
            }
        });
    }

    /**
     * Grants a release. The typed token is normalized to the lower-case id before lookup, so
     * "Fire_release" and "fire-release" find the same definition.
     */
    private static int grantRelease(CommandContext<CommandSource> context) {
        ShinobiRollService.DnaDefinition release = ShinobiRollService.getDnaDefinition(
                normalize(StringArgumentType.getString(context, "release")));
        if (release == null) return fail(context, "Unknown Nature/KG release.");
        return run(context, false, target -> {
            if (target.isOnline()) {
                if (!ShinobiRollService.grantReleaseForCommand(target.getPlayer(), release.getId()))
                    throw new IllegalStateException("Release grant was rejected.");
            } else target.editOffline(data -> AdminOfflineProgressionData.grantUnlock(data, release.getUnlockId()));
        });
    }

    /**
     * Online-only. Gives every registered Tailed Beast, maxes mastery, then unlocks the stage
     * nodes the player now qualifies for.
     */
    private static int grantAllTailedBeastForms(CommandContext<CommandSource> context) {
        return run(context, true, target -> {
            ServerPlayerEntity player = target.getPlayer();
            String selected = TailedBeastCollectionService.getSelectedId(player);
            // Keeps the current selection if it is a registered id; otherwise "kurama" is the one
            // granted last.
            String retained = TailedBeastDefinitionRegistry.isKnownId(selected) ? selected : "kurama";
            // Grants all beasts except the retained one here, then grants the retained one after
            // the loop, so its assignment is always the final grant.
            for (TailedBeastDefinition beast : TailedBeastDefinitionRegistry.all()) {
                if (!retained.equals(beast.getId()))
                    TailedBeastCollectionService.grantLoreAssignment(player, beast.getId(), "command:" + actor(context));
            }
            TailedBeastCollectionService.grantLoreAssignment(player, retained, "command:" + actor(context));
            // Mastery is maxed before the stage-node loop because canUseRequirement is checked
            // against the post-mastery state.
            TailedBeastMasterySystem.grantMaximumForDeveloper(player);
            // Each node is unlocked only if its requirement passes; failing ones are skipped
            // silently instead of failing the target.
            for (String id : new String[]{"tailed_beast_stage_1", "tailed_beast_stage_2", "tailed_beast_stage_3", "tailed_beast_mode"}) {
                if (TailedBeastMasterySystem.canUseRequirement(player, id))
                    JutsuTreeSystem.unlockNode(player, id, false);
            }
            JutsuTreeSystem.ensureInitialized(player);
            IceeMenuNetwork.sendSnapshot(player, false);
            feedback(context, target.getName() + ": granted all nine Tailed Beasts and every implemented form at 100h mastery.", false);
        });
    }

    /**
     * Online-only. Assigns and selects the beast for the given tail count, then checks that the
     * assignment took effect.
     */
    private static int grantTailedBeast(CommandContext<CommandSource> context) {
        // Tails is 1-based and the registry list 0-based: tails 3 reads index 2. This relies on
        // all() listing the nine beasts in tail order.
        TailedBeastDefinition beast = TailedBeastDefinitionRegistry.all()
                .get(IntegerArgumentType.getInteger(context, "tails") - 1);
        return run(context, true, target -> {
            // Any active beast mode is ended before the assignment changes, so the player is not
            // left in a mode for a beast no longer selected.
            TailedBeastModeSystem.endActiveMode(target.getPlayer(), true);
            TailedBeastCollectionService.reconcileLoreAuthority(target.getPlayer());
            TailedBeastCollectionService.grantLoreAssignment(target.getPlayer(), beast.getId(), "command:" + actor(context));
            TailedBeastCollectionService.select(target.getPlayer(), beast.getId());
            JutsuTreeSystem.unlockNode(target.getPlayer(), "tailed_beast_stage_1", false);
            JutsuTreeSystem.ensureInitialized(target.getPlayer());
            // The post-check reads back both authorization and selection; if either did not stick,
            // the exception makes run() count this target as failed.
            if (!TailedBeastCollectionService.isLoreAuthorized(target.getPlayer(), beast.getId())
                    || !beast.getId().equals(TailedBeastCollectionService.getSelectedId(target.getPlayer()))) {
                throw new IllegalStateException("Tailed Beast assignment did not persist.");
            }
            IceeMenuNetwork.sendSnapshot(target.getPlayer(), false);
        });
    }

    /**
     * Promotes a player's lore rank. The integer from promoteLoreRank is the number of Stat Points
     * added; 0 means the player already had this rank or higher.
     */
    private static int grantLoreRank(
            CommandContext<CommandSource> context, ShinobiBuildSystem.LoreRank rank) {
        String rankName = rank == ShinobiBuildSystem.LoreRank.JONIN
                ? "Lore Jonin"
                : "Lore Chunin";
        return run(context, false, target -> {
            int granted;
            if (target.isOnline()) {
                granted = ShinobiBuildSystem.promoteLoreRank(target.getPlayer(), rank);
                IceeMenuNetwork.sendSnapshot(target.getPlayer(), false);
                // Only online targets get this direct message; the operator always gets the
                // feedback line below.
                target.getPlayer().func_146105_b(new StringTextComponent(
                        granted > 0
                                ? rankName + " granted: +" + granted
                                + " maximum and available Stat Points."
                                : "You already have " + rankName + " or higher entitlement."),
                        false);
            } else {
                // One-element array lets the offline lambda hand its result out, since a lambda
                // cannot assign the local "granted".
                int[] offlineGranted = {0};
                target.editOffline(data -> offlineGranted[0] =
                        AdminOfflineProgressionData.promoteLoreRank(data, rank));
                granted = offlineGranted[0];
            }
            feedback(context, target.getName() + (granted > 0
                    ? ": granted " + rankName + " (additional Stat Points: +" + granted + ")."
                    : ": already has " + rankName + " or higher entitlement; no Stat Points added."),
                    false);
        });
    }

    /**
     * Online-only revocation; a false result (branch not owned) becomes a per-target failure, not
     * a silent no-op.
     */
    private static int revokeClan(CommandContext<CommandSource> context) {
        ClanSelection selection = findClan(StringArgumentType.getString(context, "clan"));
        if (selection == null) return fail(context, "Unknown clan or branch.");
        return run(context, true, target -> {
            if (!ProgressionAdminTools.revokeClan(target.getPlayer(), selection.clan.getId(), selection.branch.getId()))
                throw new IllegalStateException("Player does not own that clan branch.");
        });
    }

    /**
     * The release is validated against the definitions, but ProgressionAdminTools receives the
     * normalized string, not the definition's id.
     */
    private static int revokeRelease(CommandContext<CommandSource> context) {
        String release = normalize(StringArgumentType.getString(context, "release"));
        if (ShinobiRollService.getDnaDefinition(release) == null)
            return fail(context, "Unknown Nature/KG release.");
        return run(context, true, target -> {
            if (!ProgressionAdminTools.revokeRelease(target.getPlayer(), release))
                throw new IllegalStateException("Player does not own that release.");
        });
    }

    /**
     * Completes or resets a clan questline path. Only "itachi_uchiha" and "sasuke_uchiha" after
     * normalizing map to a path; anything else leaves it empty and fails.
     */
    private static int questline(CommandContext<CommandSource> context, boolean reset) {
        String token = normalize(StringArgumentType.getString(context, "questline"));
        String path = "itachi_uchiha".equals(token) ? "iceeramen:itachi_uchiha"
                : "sasuke_uchiha".equals(token) ? "iceeramen:sasuke_uchiha" : "";
        if (path.isEmpty()) return fail(context, "Unknown questline.");
        return run(context, true, target -> {
            boolean changed = reset
                    ? ClanMissionSystem.resetPathForCommand(target.getPlayer(), path)
                    : ClanMissionSystem.forceCompletePathForCommand(target.getPlayer(), path);
            // A false result covers both a missing matching clan branch and an action that changed
            // nothing; both count as a failure for this target.
            if (!changed) throw new IllegalStateException(
                    "Matching clan branch is missing or the action made no change.");
        });
    }

    /**
     * Online-only story control over the Genin, Chunin and Jonin systems. "reset" clears all three
     * and sets the rank back to ACADEMY_STUDENT. "skipall" skips the tutorial, raises the level to
     * at least 25, then steps repeatedly. "skip" does a single step.
     */
    private static int story(CommandContext<CommandSource> context, String action) {
        return run(context, true, target -> {
            ServerPlayerEntity player = target.getPlayer();
            if ("reset".equals(action)) {
                JoninTrialStorySystem.resetStoryDataForCommand(player);
                ChuninExamStorySystem.resetStoryDataForCommand(player);
                GeninExamStorySystem.resetStoryDataForCommand(player);
                // The "story" compound is written back into the build data after the change, so
                // the new rank is stored even when the read returned a fresh compound because none
                // existed.
                CompoundNBT build = ShinobiBuildSystem.getData(player);
                CompoundNBT story = build.func_74775_l("story");
                story.func_74778_a("story_rank", "ACADEMY_STUDENT");
                build.func_218657_a("story", story);
                // Re-initialized in Genin, Chunin, Jonin order after the rank reset, so each
                // system starts over from ACADEMY_STUDENT.
                GeninExamStorySystem.ensureInitialized(player);
                ChuninExamStorySystem.ensureInitialized(player);
                JoninTrialStorySystem.ensureInitialized(player);
                IceeMenuNetwork.sendSnapshot(player, false);
                return;
            }
            if ("skipall".equals(action)) {
                applyTutorialSkip(player);
                // Level 25 is a floor only: a level-40 player stays at 40, a level-10 player
                // becomes 25.
                if (ProgressionSystem.getLevel(player) < 25)
                    ProgressionSystem.setLevel(player, 25);
                boolean changed = false;
                // At most 64 steps keep the loop bounded even if a story keeps reporting progress.
                // Each step re-initializes all three systems so a newly unlocked exam is ready
                // before the advance attempt.
                for (int step = 0; step < 64; step++) {
                    GeninExamStorySystem.ensureInitialized(player);
                    ChuninExamStorySystem.ensureInitialized(player);
                    JoninTrialStorySystem.ensureInitialized(player);
                    // Short-circuit order tries Jonin, then Chunin, then Genin, so each step
                    // advances at most one story, starting with the highest rank that has a ready
                    // action.
                    boolean advanced = JoninTrialStorySystem.debugAdvanceActiveStory(player)
                            || ChuninExamStorySystem.debugAdvanceActiveStory(player)
                            || GeninExamStorySystem.debugAdvanceActiveStory(player);
                    if (!advanced) break;
                    changed = true;
                }
                // Fails only when not even the first step advanced; partial progress that stops
                // early still counts as success.
                if (!changed) throw new IllegalStateException("Story was already complete.");
                return;
            }
            // A single step with the same Jonin, Chunin, Genin priority as skipall, but without
            // re-initializing first.
            boolean advanced = JoninTrialStorySystem.debugAdvanceActiveStory(player)
                    || ChuninExamStorySystem.debugAdvanceActiveStory(player)
                    || GeninExamStorySystem.debugAdvanceActiveStory(player);
            if (!advanced) throw new IllegalStateException("No active story action is ready.");
        });
    }

    /**
     * Completes or resets one jutsu tree cluster. The name must be one of getAdminClusterKeys, the
     * same set the TREES suggestions offer.
     */
    private static int tree(CommandContext<CommandSource> context, boolean reset) {
        String tree = normalize(StringArgumentType.getString(context, "tree"));
        if (!JutsuTreeSystem.getAdminClusterKeys().contains(tree))
            return fail(context, "Unknown, legacy, Kage, or Tailed Beast tree.");
        return run(context, true, target -> {
            boolean changed = reset
                    ? JutsuTreeSystem.resetClusterForCommand(target.getPlayer(), tree)
                    : JutsuTreeSystem.completeClusterForCommand(target.getPlayer(), tree);
            // The failure text depends on the mode: a reset with nothing to clear, or a completion
            // whose required tree identity is missing.
            if (!changed) throw new IllegalStateException(reset
                    ? "Tree had no progress to reset." : "Required tree identity is missing.");
        });
    }

    private static int unlockAll(CommandContext<CommandSource> context, boolean legacy) {
        return run(context, true, target -> {
            if (legacy) ProgressionAdminTools.unlockLegacy(target.getPlayer());
            else ProgressionAdminTools.unlockAll(target.getPlayer());
        });
    }

    private static int skipTutorial(CommandContext<CommandSource> context) {
        return run(context, true, target -> applyTutorialSkip(target.getPlayer()));
    }

    /**
     * Completes the tutorial, then grants a random starter pair; skiptutorial and "story skipall"
     * both use this.
     */
    private static void applyTutorialSkip(ServerPlayerEntity player) {
        ShinobiTutorialSystem.completeForCommand(player);
        ShinobiRollService.grantRandomStarterPairForCommand(player);
    }

    /**
     * Sets or adds levels. "setlevel" is limited to 1 to 100 by its argument. For "addlevel" on an
     * online player, the sum is taken as a long and clamped, so a delta of Integer.MAX_VALUE
     * cannot overflow. Offline targets pass the raw amount to AdminOfflineProgressionData.
     */
    private static int level(CommandContext<CommandSource> context, boolean add) {
        int amount = IntegerArgumentType.getInteger(context, add ? "delta" : "level");
        return run(context, false, target -> {
            if (target.isOnline()) {
                int desired = add
                        ? clampLevel((long) ProgressionSystem.getLevel(target.getPlayer()) + amount)
                        : amount;
                ProgressionSystem.setLevel(target.getPlayer(), desired);
                IceeMenuNetwork.sendSnapshot(target.getPlayer(), false);
            } else target.editOffline(data -> {
                if (add) AdminOfflineProgressionData.addLevel(data, amount);
                else AdminOfflineProgressionData.setLevel(data, amount);
            });
        });
    }

    /**
     * Validates the stat key before resolving targets. Online, setStatWithAdminFunding returns
     * false when the resulting layout is invalid, and that becomes a per-target failure.
     */
    private static int setStat(CommandContext<CommandSource> context) {
        String stat = normalize(StringArgumentType.getString(context, "stat"));
        int value = IntegerArgumentType.getInteger(context, "value");
        if (!ShinobiBuildSystem.isBuildStat(stat)) return fail(context, "Unknown stat.");
        return run(context, false, target -> {
            if (target.isOnline()) {
                if (!ShinobiBuildSystem.setStatWithAdminFunding(target.getPlayer(), stat, value))
                    throw new IllegalStateException("Stat layout is invalid.");
                IceeMenuNetwork.sendSnapshot(target.getPlayer(), false);
            } else target.editOffline(data -> AdminOfflineProgressionData.setStat(data, stat, value));
        });
    }

    /**
     * Parses the Susanoo type or colour once, before any target is resolved, so "random" picks one
     * value shared by every target. An explicit colour that parseExplicit rejects with
     * IllegalArgumentException reports that exception's message and stops.
     */
    private static int setSusanoo(CommandContext<CommandSource> context, boolean type) {
        String raw = StringArgumentType.getString(context, "value");
        SusanooType selectedType = null;
        SusanooColorValue selectedColor = null;
        try {
            if (!type) selectedColor = "random".equalsIgnoreCase(raw)
                    ? SusanooColorValue.randomVibrant(RANDOM) : SusanooColorValue.parseExplicit(raw);
            else {
                selectedType = "random".equalsIgnoreCase(raw) ? SusanooType.random(RANDOM) : SusanooType.findById(raw);
                // An unknown type id fails the whole command; the colour branch has no null check
                // here.
                if (selectedType == null) return fail(context, "Unknown Susanoo type.");
            }
        } catch (IllegalArgumentException exception) {
            return fail(context, exception.getMessage());
        }
        // Copied into effectively final locals because the lambda below cannot capture variables
        // that were reassigned.
        SusanooType finalType = selectedType;
        SusanooColorValue finalColor = selectedColor;
        return run(context, false, target -> {
            if (target.isOnline()) {
                if (type) UchihaSusanooProgression.rerollTypeFromCommand(target.getPlayer(), finalType);
                else UchihaSusanooProgression.rerollColorFromCommand(target.getPlayer(), finalColor);
            } else target.editOffline(data -> {
                if (type) AdminOfflineProgressionData.setSusanooType(data, finalType);
                else AdminOfflineProgressionData.setSusanooColor(data, finalColor);
            });
        });
    }

    /**
     * Online-only; grants every stage up to the chosen one, 1 to 5 by the argument range.
     */
    private static int setSusanooStage(CommandContext<CommandSource> context) {
        int stage = IntegerArgumentType.getInteger(context, "stage");
        return run(context, true, target -> {
            UchihaSusanooProgression.grantThroughStageForCommand(target.getPlayer(), stage);
            IceeMenuNetwork.sendSnapshot(target.getPlayer(), false);
        });
    }

    /**
     * Sets or adds a named resource. Both argument kinds are read as a double so one validation
     * path handles them. Non-xp amounts must be whole, so "add ryo 2.5" fails because rint gives
     * 2.0, not 2.5. The value is then truncated to a long for every resource except xp, which
     * keeps the fractional rawAmount.
     */
    private static int resource(CommandContext<CommandSource> context, boolean set) {
        String resource = normalize(StringArgumentType.getString(context, "resource"));
        double rawAmount = set
                ? LongArgumentType.getLong(context, "amount")
                : DoubleArgumentType.getDouble(context, "amount");
        // The name must be in the list for this mode; "xp" and the DNA or reroll counters are
        // valid only for "add".
        if (!isResource(resource, set)) return fail(context, "Unknown resource for this operation.");
        if (!"xp".equals(resource) && rawAmount != Math.rint(rawAmount))
            return fail(context, "That resource requires a whole-number amount.");
        // Rejects doubles beyond the long range before the cast, which would otherwise saturate to
        // Long.MIN_VALUE or Long.MAX_VALUE.
        if (rawAmount > Long.MAX_VALUE || rawAmount < Long.MIN_VALUE)
            return fail(context, "Resource amount is outside the supported range.");
        long amount = (long) rawAmount;
        return run(context, false, target -> {
            // The four economy balances bypass the online/offline split: BossDropEconomyService
            // changes them by the target's id, so they work the same for offline players and
            // record the actor.
            if ("cc".equals(resource) || "ryo".equals(resource)
                    || "enhanced_dna".equals(resource) || "enhanced_clan_rerolls".equals(resource)) {
                BossDropEconomyService.mutateAdminBalance(context.getSource().func_197028_i(),
                        target.getId(), resource, amount, set, actor(context));
                return;
            }
            if (target.isOnline()) mutateOnlineResource(target.getPlayer(), resource, rawAmount, set);
            else target.editOffline(data -> {
                if ("xp".equals(resource)) AdminOfflineProgressionData.adjustXp(data, rawAmount);
                else AdminOfflineProgressionData.mutateResource(data, resource, amount, set);
            });
        });
    }

    /**
     * Applies a non-economy resource to a live player. Each branch reads the current value,
     * computes the new one with desired(), and writes it back. Counter resources stored as int
     * also pass through safeInt. Any name not handled here throws, which run() reports for that
     * target. The snapshot at the end is sent only if a branch succeeded.
     */
    private static void mutateOnlineResource(
            ServerPlayerEntity player, String resource, double rawAmount, boolean set) {
        long amount = (long) rawAmount;
        if ("xp".equals(resource)) {
            ProgressionSystem.adjustRawExperience(player, rawAmount);
        } else if ("sp".equals(resource)) {
            // Build points are read as a number and cast to long before combining with the amount.
            long desired = desired((long) ShinobiBuildSystem.getBuildPoints(player), amount, set);
            ShinobiBuildSystem.setAvailableBuildPoints(player, desired);
        } else if ("jp".equals(resource)) {
            long desired = desired((long) JutsuTreeSystem.getAvailablePoints(player), amount, set);
            JutsuTreeSystem.setAvailableJutsuPoints(player, desired);
        } else if ("squad_tokens".equals(resource)) {
            ShinobiSquadSystem.setSquadTokens(player, safeInt(desired(
                    ShinobiSquadSystem.getSquadTokens(player), amount, set)));
        } else if ("squad_rerolls".equals(resource)) {
            ShinobiSquadSystem.setSquadRerolls(player, safeInt(desired(
                    ShinobiSquadSystem.getSquadRerolls(player), amount, set)));
        } else if ("unidentified_dna".equals(resource)) {
            int current = ShinobiDnaService.getUnidentifiedDna(player);
            int desired = safeInt(desired(current, amount, set));
            ShinobiDnaService.setUnidentifiedDnaForCommand(player, desired);
        } else if ("susanoo_color_rerolls".equals(resource)) {
            int desired = safeInt(desired(
                    UchihaSusanooProgression.getColorRerollCredits(player), amount, set));
            UchihaSusanooProgression.setColorRerollCreditsForCommand(player, desired);
        } else if ("susanoo_type_rerolls".equals(resource)) {
            int desired = safeInt(desired(
                    UchihaSusanooProgression.getTypeRerollCredits(player), amount, set));
            UchihaSusanooProgression.setTypeRerollCreditsForCommand(player, desired);
        } else {
            throw new IllegalArgumentException("Unsupported player resource: " + resource + ".");
        }
        IceeMenuNetwork.sendSnapshot(player, false);
    }

    private static int progression(CommandContext<CommandSource> context, boolean reset) {
        return run(context, true, target -> {
            if (reset) ProgressionSystem.resetProgression(target.getPlayer());
            else {
                ProgressionSystem.ensureInitialized(target.getPlayer());
                ProgressionSystem.sync(target.getPlayer());
                IceeMenuNetwork.sendSnapshot(target.getPlayer(), false);
            }
        });
    }

    private static int clearJutsu(CommandContext<CommandSource> context) {
        return run(context, true, target -> ProgressionAdminTools.clearJutsu(target.getPlayer()));
    }

    private static int resetBuild(CommandContext<CommandSource> context) {
        return run(context, false, target -> {
            if (target.isOnline()) {
                ShinobiBuildSystem.resetBuild(target.getPlayer());
                IceeMenuNetwork.sendSnapshot(target.getPlayer(), false);
            } else target.editOffline(AdminOfflineProgressionData::resetBuild);
        });
    }

    private static int squadHealth(CommandContext<CommandSource> context) {
        return run(context, true, target -> context.getSource().func_197030_a(
                new StringTextComponent(target.getName() + ": "
                        + ShinobiSquadSystem.describeLiveSquadHealth(target.getPlayer())), false));
    }

    /**
     * Applies an action to every resolved target. Resolver failures are reported first. Offline
     * targets are skipped with a message when onlineOnly is set. Any exception from the action is
     * reported by message, or by exception class name when the message is empty, and the loop goes
     * on. The returned count is the command's result, so it is 0 when nothing succeeded.
     */
    private static int run(CommandContext<CommandSource> context, boolean onlineOnly, TargetAction action) {
        String targetText;
        try {
            // Brigadier throws IllegalArgumentException when the context has no argument with this
            // name.
            targetText = StringArgumentType.getString(context, TARGETS);
        } catch (IllegalArgumentException missing) {
            // Nodes without a targets argument apply to the command sender.
            targetText = "@s";
        }
        AdminTargetResolver.Resolution resolution = AdminTargetResolver.resolve(context.getSource(), targetText);
        for (String failure : resolution.getFailures()) feedback(context, failure, false);
        int succeeded = 0;
        for (AdminTargetResolver.Target target : resolution.getTargets()) {
            if (onlineOnly && !target.isOnline()) {
                feedback(context, target.getName() + ": this operation requires an online player.", false);
                continue;
            }
            try {
                action.apply(target);
                succeeded++;
            } catch (Exception exception) {
                String message = exception.getMessage();
                feedback(context, target.getName() + ": "
                        + (message == null || message.isEmpty() ? exception.getClass().getSimpleName() : message), false);
            }
        }
        // Only this summary is sent with broadcasting allowed; per-target messages go only to the
        // sender. Skipped offline targets are counted in the total but not in succeeded.
        feedback(context, "Processed " + succeeded + "/" + resolution.getTargets().size() + " resolved target(s).", true);
        return succeeded;
    }

    /**
     * Computes a new non-negative balance. Set returns the amount itself and rejects a negative
     * one. Add clamps at 0: current 5 with amount -8 gives 0, current 5 with amount 3 gives 8. An
     * add that would overflow a long throws instead of wrapping.
     */
    private static long desired(long current, long amount, boolean set) {
        if (set) {
            if (amount < 0L) throw new IllegalArgumentException("Set amount cannot be negative.");
            return amount;
        }
        // When the debit exceeds the balance, this returns 0 before addExact runs.
        if (amount < 0L && current < -amount) return 0L;
        try {
            return Math.max(0L, Math.addExact(current, amount));
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("Resource balance overflow.", exception);
        }
    }

    /**
     * Only the upper bound is checked because desired() never returns a negative value; for
     * example, 3000000000 is rejected.
     */
    private static int safeInt(long value) {
        if (value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Resource exceeds integer capacity.");
        }
        return (int) value;
    }

    /**
     * Each list is padded with spaces and matched as " name ", so only whole names match: "squad"
     * does not match inside "squad_tokens".
     */
    private static boolean isResource(String resource, boolean set) {
        String values = set
                ? " sp jp squad_tokens squad_rerolls cc ryo "
                : " sp jp squad_tokens squad_rerolls cc ryo xp unidentified_dna "
                + "enhanced_dna enhanced_clan_rerolls susanoo_color_rerolls susanoo_type_rerolls ";
        return values.contains(" " + resource + " ");
    }

    /**
     * Resolves a typed clan token to a clan and branch. A token matches the combined "clan_branch"
     * id, a bare branch id, or a bare clan id only when that clan has exactly one branch. The
     * first match in definition order wins, so a branch id that several clans share resolves to
     * the first such clan.
     */
    private static ClanSelection findClan(String raw) {
        String token = normalize(raw);
        for (ShinobiRollService.ClanDefinition clan : ShinobiRollService.getClanDefinitions(true)) {
            for (ShinobiRollService.ClanBranchDefinition branch : clan.getBranches()) {
                String combined = clan.getId() + "_" + branch.getId();
                if (token.equals(combined) || token.equals(branch.getId())
                        || token.equals(clan.getId()) && clan.getBranches().size() == 1)
                    return new ClanSelection(clan, branch);
            }
        }
        return null;
    }

    private static CompletableFuture<Suggestions> suggestSusanooTypes(
            CommandContext<CommandSource> context, SuggestionsBuilder builder) {
        builder.suggest("random");
        for (SusanooType type : SusanooType.values()) builder.suggest(type.getId());
        return builder.buildFuture();
    }

    /**
     * "5B4BFF" is offered as a sample of the explicit form that SusanooColorValue.parseExplicit
     * accepts.
     */
    private static CompletableFuture<Suggestions> suggestSusanooColors(
            CommandContext<CommandSource> context, SuggestionsBuilder builder) {
        return ISuggestionProvider.func_197008_a(new String[]{"random", "black", "white", "5B4BFF"}, builder);
    }

    /**
     * Audit label passed to the beast and economy services: "operator:" plus the player's UUID, or
     * "server_console" for any source whose entity is not a server player.
     */
    private static String actor(CommandContext<CommandSource> context) {
        return context.getSource().func_197022_f() instanceof ServerPlayerEntity
                ? "operator:" + ((ServerPlayerEntity) context.getSource().func_197022_f()).func_110124_au()
                : "server_console";
    }

    /**
     * Canonical token form used for all id comparisons: trims, lower-cases with the ROOT locale,
     * and turns spaces and hyphens into underscores, so " Itachi-Uchiha " becomes "itachi_uchiha".
     * A null input becomes an empty string.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }

    /**
     * Upper-cases only the first letter of the normalized form, for suggestions; normalize()
     * reverses it, so suggested tokens still match.
     */
    private static String displayToken(String value) {
        String normalized = normalize(value);
        return normalized.isEmpty() ? normalized
                : Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1);
    }

    /**
     * Clamps to the 1 to 100 level range: 98 + 5 = 103 gives 100, and 3 - 10 = -7 gives 1.
     */
    private static int clampLevel(long value) {
        return (int) Math.max(1L, Math.min(100L, value));
    }

    /**
     * Returns 0 so a rejected command reports no successes, the same as run() when no target
     * succeeds.
     */
    private static int fail(CommandContext<CommandSource> context, String message) {
        feedback(context, message, false);
        return 0;
    }

    private static void feedback(CommandContext<CommandSource> context, String message, boolean broadcast) {
        context.getSource().func_197030_a(new StringTextComponent(message), broadcast);
    }

    /**
     * Lets per-target actions throw checked exceptions, which run() catches and reports per
     * target.
     */
    private interface TargetAction {
        void apply(AdminTargetResolver.Target target) throws Exception;
    }

    /**
     * Pairs the clan found by findClan with its chosen branch, so callers get both ids and both
     * unlock ids.
     */
    private static final class ClanSelection {
        private final ShinobiRollService.ClanDefinition clan;
        private final ShinobiRollService.ClanBranchDefinition branch;

        private ClanSelection(
                ShinobiRollService.ClanDefinition clan, ShinobiRollService.ClanBranchDefinition branch) {
            this.clan = clan;
            this.branch = branch;
        }
    }
}
