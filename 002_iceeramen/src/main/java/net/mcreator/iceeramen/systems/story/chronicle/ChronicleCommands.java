/*
 * Registers the /chronicle admin command tree on the Forge command-registration event and sends
 * each subcommand to a static handler. Handlers that act on players take a collection: either the
 * executor alone, built by self, or the parsed targets argument. They return that collection's
 * size as the command result. Subcommands whose work is one string per player go through each and
 * PlayerAction. State is read through ChronicleState, ChronicleProgress, ChronicleRunner and the
 * ChronicleRegistry snapshot. Service, village, reset and seal grants call
 * ChronicleProgress.changed after writing, and nearly all output goes back to the source through
 * reply.
 */
package net.mcreator.iceeramen.systems.story.chronicle;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.Collections;

import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.command.ISuggestionProvider;
import net.minecraft.command.arguments.EntityArgument;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Admin (op level 2) commands for the Chronicle.
 *
 *   list                                     loaded arcs and missions; disabled entries below
 *   status [targets]                         village, rank, progress, flags and active step
 *   start <mission> [targets]                start a mission with its gates checked
 *   forcestart <mission> [targets]           start a mission with its gates bypassed
 *   start/forcestart <mission> here          start, then move the mission's places in front of you
 *   here                                     move the active mission's places in front of you
 *   summons [targets]                        force the Chronicle summons
 *   records [targets]                        describe the Chronicle records
 *   service <rank> <count> [targets]         set a Duty rank's count in the service record
 *   offers [targets]                         stories ready to begin
 *   abandon [targets]                        drop the active mission
 *   skip [targets]                           skip the active step
 *   complete [targets]                       credit the rest of the active mission
 *   reset <mission>|all [targets]            forget a mission (or everything); paid rewards stay paid
 *   flag <flag> <bool> [targets]             set a story flag
 *   village <village>|clear [targets]        set or clear the story village
 *   storyseal grant <targets> <arc> <count>  bank unopened Story Seals
 *   storyseal status [targets]               describe the Story Seals
 *   replay <arc> [targets]                   replay an arc
 *   goto <site>                              teleport to a site, landing on the ground
 *
 * Targets default to the executor.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ChronicleCommands {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private ChronicleCommands() {}

    /**
     * Builds the whole tree under one root literal. The requires predicate on the root is checked
     * before any child node, so that single check guards every subcommand below it.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSource> root = Commands.func_197057_a("chronicle")
            .requires(source -> source.func_197034_c(2));

        // The list command takes no player and reports on the loaded registry snapshot.
        root.then(Commands.func_197057_a("list").executes(ChronicleCommands::list));
        // Bare status reports on the executor. The targets variant reports on each selected player
        // with the same handler.
        root.then(Commands.func_197057_a("status")
            .executes(ctx -> status(ctx, self(ctx)))
            .then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
                .executes(ctx -> status(ctx, EntityArgument.func_197090_e(ctx, "targets")))));

        // One loop builds both the start and forcestart branches from a single definition. The
        // loop variable is effectively final for each pass, so each branch's lambdas capture their
        // own value of forced.
        for (boolean forced : new boolean[] {false, true}) {
            root.then(Commands.func_197057_a(forced ? "forcestart" : "start")
                .then(Commands.func_197056_a("mission", StringArgumentType.word())
                    .suggests(ChronicleCommands::suggestMissions)
                    .executes(ctx -> start(ctx, self(ctx), forced))
                    // "... here" in one go: start the mission, then move its
                    // places in front of the executor.
                    .then(Commands.func_197057_a("here").executes(ctx -> startHere(ctx, forced)))
                    .then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
                        .executes(ctx -> start(ctx, EntityArgument.func_197090_e(ctx, "targets"), forced)))));
        }
        // The standalone here command relocates whatever mission is already active for the
        // executor. It never starts one.
        root.then(Commands.func_197057_a("here").executes(ChronicleCommands::here));

        // Summons and records need no result handling of their own, so they reuse each with a
        // method reference that returns the reply text.
        root.then(Commands.func_197057_a("summons")
            .executes(ctx -> each(ctx, self(ctx), ChronicleSummons::force))
            .then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
                .executes(ctx -> each(ctx, EntityArgument.func_197090_e(ctx, "targets"),
                    ChronicleSummons::force))));
        root.then(Commands.func_197057_a("records")
            .executes(ctx -> each(ctx, self(ctx), ChronicleRecords::describe))
            .then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
                .executes(ctx -> each(ctx, EntityArgument.func_197090_e(ctx, "targets"),
                    ChronicleRecords::describe))));
        // Ranks are suggested in lower case, and service upper-cases them before parsing the enum.
        // Brigadier rejects any count outside 0 to 9999 before the handler runs.
        root.then(Commands.func_197057_a("service")
            .then(Commands.func_197056_a("rank", StringArgumentType.word())
                .suggests((ctx, b) -> ISuggestionProvider.func_197005_b(
                    java.util.Arrays.asList("d", "c", "b", "a", "s"), b))
                .then(Commands.func_197056_a("count", IntegerArgumentType.integer(0, 9999))
                    .executes(ctx -> service(ctx, self(ctx)))
                    .then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
                        .executes(ctx -> service(ctx, EntityArgument.func_197090_e(ctx, "targets")))))));
        // Offers, abandon, skip and complete follow the same shape as summons. A per-player string
        // method runs under each, with the executor as the default target.
        root.then(Commands.func_197057_a("offers")
            .executes(ctx -> each(ctx, self(ctx), ChronicleCommands::offers))
            .then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
                .executes(ctx -> each(ctx, EntityArgument.func_197090_e(ctx, "targets"),
                    ChronicleCommands::offers))));

        root.then(Commands.func_197057_a("abandon")
            .executes(ctx -> each(ctx, self(ctx), ChronicleCommands::abandon))
            .then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
                .executes(ctx -> each(ctx, EntityArgument.func_197090_e(ctx, "targets"),
                    ChronicleCommands::abandon))));
        root.then(Commands.func_197057_a("skip")
            .executes(ctx -> each(ctx, self(ctx), ChronicleCommands::skip))
            .then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
                .executes(ctx -> each(ctx, EntityArgument.func_197090_e(ctx, "targets"),
                    ChronicleCommands::skip))));
        root.then(Commands.func_197057_a("complete")
            .executes(ctx -> each(ctx, self(ctx), ChronicleCommands::complete))
            .then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
                .executes(ctx -> each(ctx, EntityArgument.func_197090_e(ctx, "targets"),
                    ChronicleCommands::complete))));

        // The mission word also accepts "all", and reset treats that as a full wipe rather than a
        // mission id.
        root.then(Commands.func_197057_a("reset")
            .then(Commands.func_197056_a("mission", StringArgumentType.word())
                .suggests(ChronicleCommands::suggestMissionsOrAll)
                .executes(ctx -> reset(ctx, self(ctx)))
                .then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
                    .executes(ctx -> reset(ctx, EntityArgument.func_197090_e(ctx, "targets"))))));
        // The flag name is free text with no suggestions, and the value is parsed as a Brigadier
        // boolean.
        root.then(Commands.func_197057_a("flag")
            .then(Commands.func_197056_a("flag", StringArgumentType.word())
                .then(Commands.func_197056_a("value", BoolArgumentType.bool())
                    .executes(ctx -> flag(ctx, self(ctx)))
                    .then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
                        .executes(ctx -> flag(ctx, EntityArgument.func_197090_e(ctx, "targets")))))));
        root.then(Commands.func_197057_a("village")
            .then(Commands.func_197056_a("village", StringArgumentType.word())
                .suggests((ctx, b) -> {
                    java.util.List<String> options = new java.util.ArrayList<>();
                    for (String village : ChronicleArc.VILLAGES) options.add(village.toLowerCase(java.util.Locale.ROOT));
                    options.add("clear");
                    return ISuggestionProvider.func_197005_b(options, b);
                })
                .executes(ctx -> village(ctx, self(ctx)))
                .then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
                    .executes(ctx -> village(ctx, EntityArgument.func_197090_e(ctx, "targets"))))));
        // Unlike the other commands, storyseal grant requires explicit targets and has no executor
        // default. Its count is limited to 1 to 1000, while storyseal status falls back to the
        // executor like the rest.
        root.then(Commands.func_197057_a("storyseal")
            .then(Commands.func_197057_a("grant")
                .then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
                    .then(Commands.func_197056_a("arc", StringArgumentType.word())
                        .suggests(ChronicleCommands::suggestSealArcs)
                        .then(Commands.func_197056_a("count", IntegerArgumentType.integer(1, 1000))
                            .executes(ChronicleCommands::grantSeals)))))
            .then(Commands.func_197057_a("status")
                .executes(ctx -> each(ctx, self(ctx), StorySealServiceAccess::describe))
                .then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
                    .executes(ctx -> each(ctx,
                        EntityArgument.func_197090_e(ctx, "targets"), StorySealServiceAccess::describe)))));
        // Replay uses the same arc suggestions as seal grants, but passes the arc straight to
        // ChronicleReplay without checking it here.
        root.then(Commands.func_197057_a("replay")
            .then(Commands.func_197056_a("arc", StringArgumentType.word())
                .suggests(ChronicleCommands::suggestSealArcs)
                .executes(ctx -> replay(ctx, self(ctx)))
                .then(Commands.func_197056_a("targets", EntityArgument.func_197094_d())
                    .executes(ctx -> replay(ctx, EntityArgument.func_197090_e(ctx, "targets"))))));

        // The site is a greedy string, so names containing spaces are taken whole. That is also
        // why it must be the last argument on this branch.
        root.then(Commands.func_197057_a("goto")
            .then(Commands.func_197056_a("site", StringArgumentType.greedyString())
                .suggests(ChronicleCommands::suggestSites)
                .executes(ChronicleCommands::gotoSite)));

        // Nothing is reachable until the finished root is handed to the event's dispatcher.
        event.getDispatcher().register(root);
    }

    // ---- plumbing ----------------------------------------------------------

    private interface PlayerAction { String run(ServerPlayerEntity player); }

    /** Describes a player's Story Seals through StorySealService. */
    private static final class StorySealServiceAccess {
        static String describe(ServerPlayerEntity player) {
            return net.mcreator.iceeramen.systems.progression.StorySealService.describe(player);
        }
    }

    /**
     * Suggestions come from StoryOutfitSets.arcs(). Suggestions do not restrict what can be typed,
     * so grantSeals still validates the arc with isSealArc.
     */
    private static java.util.concurrent.CompletableFuture<Suggestions> suggestSealArcs(
            CommandContext<CommandSource> ctx, SuggestionsBuilder builder) {
        return ISuggestionProvider.func_197005_b(
            net.mcreator.iceeramen.systems.items.StoryOutfitSets.arcs(), builder);
    }

    /**
     * The arc is validated once before any player is touched. An unknown arc replies with the list
     * from StoryOutfitSets.arcs() and returns 0. Otherwise the result is the number of targets.
     */
    private static int grantSeals(CommandContext<CommandSource> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        String arc = StringArgumentType.getString(ctx, "arc");
        int count = IntegerArgumentType.getInteger(ctx, "count");
        if (!net.mcreator.iceeramen.systems.progression.StorySealService.isSealArc(arc)) {
            reply(ctx, "Unknown Story Seal arc " + arc
                + " (one of " + net.mcreator.iceeramen.systems.items.StoryOutfitSets.arcs() + ").");
            return 0;
        }
        Collection<ServerPlayerEntity> targets =
            EntityArgument.func_197090_e(ctx, "targets");
        for (ServerPlayerEntity player : targets) {
            // addCredits returns a count that the reply reports as the player's unopened seals for
            // that arc. For example, granting 3 to a player who already had 2 would be reported as
            // whatever total this call returns.
            int banked = net.mcreator.iceeramen.systems.progression.StorySealService
                .addCredits(player, arc, count);
            // Push a fresh menu snapshot to the player.
            net.mcreator.iceeramen.systems.progression.IceeMenuNetwork
                .sendSnapshot(player, false);
            // Each player gets their own menu snapshot and change notice inside the loop, so one
            // grant to several players updates each of them separately.
            ChronicleProgress.changed(player, "Story Seals granted");
            reply(ctx, player.func_195047_I_() + ": " + banked
                + " unopened " + arc + " Story Seal(s).");
        }
        return targets.size();
    }

    /**
     * A null result from ChronicleReplay.onAction counts as success and is shown as "replaying
     * <arc>". Any other string is shown as that player's error. The return is the target count
     * either way.
     */
    private static int replay(CommandContext<CommandSource> ctx,
            Collection<ServerPlayerEntity> targets) {
        String arc = StringArgumentType.getString(ctx, "arc");
        for (ServerPlayerEntity player : targets) {
            String result = ChronicleReplay.onAction(player, arc);
            reply(ctx, player.func_195047_I_() + ": "
                + (result == null ? "replaying " + arc : result));
        }
        return targets.size();
    }

    /**
     * Lists the ids from ChronicleOffers joined by commas. For example, ids a and b produce "can
     * begin a, b".
     */
    private static String offers(ServerPlayerEntity player) {
        java.util.List<String> offers = ChronicleOffers.ids(player);
        return offers.isEmpty() ? "no stories to begin" : "can begin " + String.join(", ", offers);
    }

    /**
     * Wraps the executor in a single-element collection so handlers can treat the default and
     * targets forms alike. The declared CommandSyntaxException from the source lookup propagates
     * to Brigadier.
     */
    private static Collection<ServerPlayerEntity> self(CommandContext<CommandSource> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return Collections.singleton(ctx.getSource().func_197035_h());
    }

    /**
     * Runs the action once per target, sending one line each. For example, two selected players
     * produce two "name: text" lines and a result of 2. An empty collection sends nothing and
     * returns 0.
     */
    private static int each(CommandContext<CommandSource> ctx,
            Collection<ServerPlayerEntity> targets, PlayerAction action) {
        for (ServerPlayerEntity player : targets) {
            reply(ctx, player.func_195047_I_() + ": " + action.run(player));
        }
        return targets.size();
    }

    /**
     * Wraps the text in a plain StringTextComponent with no formatting. Colored lines, such as the
     * disabled entries in list, build their component directly instead.
     */
    private static void reply(CommandContext<CommandSource> ctx, String line) {
        ctx.getSource().func_197030_a(new StringTextComponent(line), false);
    }

    /**
     * Reads a single snapshot so every count and arc line comes from the same loaded state. The
     * sites object is concatenated through its string form, and the result is the number of loaded
     * missions.
     */
    private static int list(CommandContext<CommandSource> ctx) {
        ChronicleRegistry.Snapshot snapshot = ChronicleRegistry.snapshot();
        reply(ctx, "Chronicle: " + snapshot.arcs.size() + " arc(s), "
            + snapshot.missions.size() + " mission(s), " + snapshot.sites + ", "
            + snapshot.speakers.all().size() + " speaker(s).");
        for (ChronicleArc arc : snapshot.arcs.values()) {
            java.util.List<String> ids = new java.util.ArrayList<>();
            for (ChronicleMission mission : arc.missions) ids.add(mission.id);
            // The bracket holds the kind, then the village and act only when they are non-null.
            // For example, kind K with a null village and act A gives " id [K A]: m1, m2".
            reply(ctx, " " + arc.id + " [" + arc.kind
                + (arc.village == null ? "" : " " + arc.village)
                + (arc.act == null ? "" : " " + arc.act)
                + "]: " + String.join(", ", ids));
        }
        // Rejected entries are listed after all arcs, in red, one line per entry.
        for (String rejected : snapshot.rejected) {
            ctx.getSource().func_197030_a(
                new StringTextComponent(" disabled " + rejected).func_240699_a_(TextFormatting.RED), false);
        }
        return snapshot.missions.size();
    }

    /**
     * peek may return null for a player with no Chronicle data. That case is shown as 0 completed
     * and "[]" flags, and nothing is written. Writing handlers use ChronicleState.root instead.
     */
    private static int status(CommandContext<CommandSource> ctx, Collection<ServerPlayerEntity> targets) {
        for (ServerPlayerEntity player : targets) {
            CompoundNBT state = ChronicleState.peek(player);
            String village = ChronicleProgress.village(player);
            reply(ctx, player.func_195047_I_() + ": village "
                + (village == null ? "none" : village)
                + ", rank " + ChronicleProgress.rank(player).name()
                + ", completed " + (state == null ? 0 : ChronicleState.completed(state).size())
                + ", flags " + (state == null ? "[]" : ChronicleState.flags(state))
                + (ChronicleRunner.isRelocated(player.func_110124_au())
                    ? ", places moved here for a test run" : ""));
            // The active-step line is printed only when both the root state and its active
            // compound exist. It shows the stored mission, step, attempt and step data, followed
            // by the runner's session description.
            CompoundNBT active = state == null ? null : ChronicleState.active(state);
            if (active != null) {
                reply(ctx, "  active " + active.func_74779_i("mission")
                    + " / " + active.func_74779_i("step")
                    + " (attempt " + active.func_74762_e("attempt")
                    + ", data " + ChronicleState.stepData(active) + ")"
                    + "; " + ChronicleRunner.describe(
                        ChronicleRunner.session(player.func_110124_au())));
            }
            java.util.List<String> available = new java.util.ArrayList<>();
            // The "can start" line lists ChronicleProgress.available, which is separate from the
            // offers command's ChronicleOffers list.
            for (ChronicleMission mission : ChronicleProgress.available(player)) {
                available.add(mission.id);
            }
            reply(ctx, "  can start: " + (available.isEmpty() ? "nothing" : String.join(", ", available)));
            reply(ctx, "  " + ChronicleSummons.describe(player));
            // The state passed here can still be null from peek. ChronicleRequirements.describe
            // receives it as-is.
            reply(ctx, "  service record (Duties by rank): "
                + ChronicleRequirements.describe(state));
        }
        return targets.size();
    }

    /**
     * The rank is upper-cased and parsed before any player is touched. For example, "b" becomes B,
     * while "x" becomes X, fails valueOf, replies with the usage hint and returns 0.
     */
    private static int service(CommandContext<CommandSource> ctx,
            Collection<ServerPlayerEntity> targets) {
        String raw = StringArgumentType.getString(ctx, "rank")
            .toUpperCase(java.util.Locale.ROOT);
        VillageMissionTypes.MissionRank rank;
        try {
            rank = VillageMissionTypes.MissionRank.valueOf(raw);
        } catch (IllegalArgumentException notARank) {
            reply(ctx, "Unknown Duty rank " + raw + " (use d, c, b, a or s).");
            return 0;
        }
        int count = IntegerArgumentType.getInteger(ctx, "count");
        for (ServerPlayerEntity player : targets) {
            // Uses root rather than peek because the service count is written into the returned
            // compound.
            CompoundNBT state = ChronicleState.root(player);
            ChronicleRequirements.set(state, rank, count);
            ChronicleProgress.changed(player, "Chronicle service record");
            reply(ctx, player.func_195047_I_() + ": service record "
                + ChronicleRequirements.describe(state));
        }
        return targets.size();
    }

    /**
     * Each target is started independently. A gate failure for one player is reported on their
     * line and does not stop the rest. The result is the target count whether or not any start
     * succeeded.
     */
    private static int start(CommandContext<CommandSource> ctx,
            Collection<ServerPlayerEntity> targets, boolean force) {
        String missionId = StringArgumentType.getString(ctx, "mission");
        for (ServerPlayerEntity player : targets) {
            String error = ChronicleProgress.start(player, missionId, force);
            reply(ctx, player.func_195047_I_() + ": "
                + (error == null ? "started " + missionId : error));
        }
        return targets.size();
    }

    /**
     * Acts only on the executor and ignores targets. If the start fails it replies with the error
     * and returns 0 without relocating. Otherwise it returns the number of lines that here
     * reports.
     */
    private static int startHere(CommandContext<CommandSource> ctx, boolean force)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayerEntity player = ctx.getSource().func_197035_h();
        String missionId = StringArgumentType.getString(ctx, "mission");
        String error = ChronicleProgress.start(player, missionId, force);
        if (error != null) {
            reply(ctx, player.func_195047_I_() + ": " + error);
            return 0;
        }
        return here(ctx);
    }

    /**
     * A null list from relocateHere means there is no active mission. That case returns 0 with a
     * hint, and otherwise the result is the number of moved places listed.
     */
    private static int here(CommandContext<CommandSource> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayerEntity player = ctx.getSource().func_197035_h();
        java.util.List<String> moved = ChronicleRunner.relocateHere(player);
        if (moved == null) {
            reply(ctx, "No active mission. Start one first, or use"
                + " /chronicle forcestart <mission> here.");
            return 0;
        }
        reply(ctx, "Test run: the mission's places now sit in front of you,"
            + " in step order (ends with the mission):");
        for (String line : moved) reply(ctx, " " + line);
        return moved.size();
    }

    /**
     * The reason "admin" is passed to abandon. A false result is reported as there being no active
     * mission.
     */
    private static String abandon(ServerPlayerEntity player) {
        return ChronicleProgress.abandon(player, "admin") ? "abandoned" : "no active mission";
    }

    private static String skip(ServerPlayerEntity player) {
        return ChronicleRunner.skipStep(player) ? "step skipped" : "no active mission";
    }

    /**
     * The mission is null both when the player has no state and when the active id no longer
     * resolves in the registry. Both cases report "no active mission".
     */
    private static String complete(ServerPlayerEntity player) {
        CompoundNBT state = ChronicleState.peek(player);
        ChronicleMission mission = state == null ? null
            : ChronicleRegistry.mission(ChronicleState.activeMission(state));
        if (mission == null) return "no active mission";
        // A false return from creditRemaining is reported as the mission stopping at a grant step,
        // to be finished through the player's Story HUD.
        return ChronicleRunner.creditRemaining(player, mission)
            ? "completed " + mission.id
            : mission.id + " waits on a grant step: see the player's Story HUD";
    }

    private static int reset(CommandContext<CommandSource> ctx,
            Collection<ServerPlayerEntity> targets) {
        String missionId = StringArgumentType.getString(ctx, "mission");
        // State is fetched with root because every path below writes to it. The word "all" is
        // tested before any mission lookup, so it always takes the full-wipe path.
        for (ServerPlayerEntity player : targets) {
            CompoundNBT state = ChronicleState.root(player);
            if ("all".equals(missionId)) {
                // The active mission is abandoned first, while its data still exists, and only
                // then are the progress keys removed.
                ChronicleProgress.abandon(player, "admin reset");
                state.func_82580_o("missions");
                state.func_82580_o("flags");
                state.func_82580_o("replay");
                state.func_82580_o("duty");
                state.func_82580_o("order");
                ChronicleSummons.dismissCourier(
                    player.func_184102_h(), player.func_110124_au());
                // root is called again after the removals, and touch is then applied to the same
                // compound that was edited.
                ChronicleState.root(player);
                ChronicleState.touch(state);
            } else {
                // The active mission is abandoned only if it is the one being reset. Resetting any
                // other mission only forgets its stored record.
                if (missionId.equals(ChronicleState.activeMission(state))) {
                    ChronicleProgress.abandon(player, "admin reset");
                }
                ChronicleState.forget(state, missionId);
            }
            // Both reset paths notify ChronicleProgress. The reply repeats that rewards already
            // paid are not taken back.
            ChronicleProgress.changed(player, "Chronicle reset");
            reply(ctx, player.func_195047_I_() + ": reset " + missionId
                + " (rewards already paid stay paid)");
        }
        return targets.size();
    }

    /**
     * The flag name is not checked against any list, so any word is stored as given for every
     * target.
     */
    private static int flag(CommandContext<CommandSource> ctx,
            Collection<ServerPlayerEntity> targets) {
        String flag = StringArgumentType.getString(ctx, "flag");
        boolean value = BoolArgumentType.getBool(ctx, "value");
        for (ServerPlayerEntity player : targets) {
            ChronicleState.setFlag(ChronicleState.root(player), flag, value);
            reply(ctx, player.func_195047_I_() + ": " + flag + " = " + value);
        }
        return targets.size();
    }

    /**
     * The village is validated once before the loop, case-insensitively. For example, "clear"
     * becomes CLEAR and stores null, while any other word must be listed in ChronicleArc.VILLAGES
     * after upper-casing or the command returns 0.
     */
    private static int village(CommandContext<CommandSource> ctx,
            Collection<ServerPlayerEntity> targets) {
        String raw = StringArgumentType.getString(ctx, "village").toUpperCase(java.util.Locale.ROOT);
        if (!"CLEAR".equals(raw) && !ChronicleArc.VILLAGES.contains(raw)) {
            reply(ctx, "Unknown village " + raw + ".");
            return 0;
        }
        for (ServerPlayerEntity player : targets) {
            ChronicleState.setVillage(ChronicleState.root(player), "CLEAR".equals(raw) ? null : raw);
            ChronicleProgress.changed(player, "Chronicle village");
            reply(ctx, player.func_195047_I_() + ": story village "
                + ("CLEAR".equals(raw) ? "cleared" : raw));
        }
        return targets.size();
    }

    /**
     * Always moves only the executor, within the world it is already in. The result is 1 on
     * success and 0 for an unknown site name.
     */
    private static int gotoSite(CommandContext<CommandSource> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayerEntity player = ctx.getSource().func_197035_h();
        String name = StringArgumentType.getString(ctx, "site");
        ChronicleSites.Point point = ChronicleRegistry.snapshot().sites.resolve(name);
        if (point == null) {
            reply(ctx, "Unknown site " + name + ".");
            return 0;
        }
        // The site's point is passed through ChronicleRunner.ground with true before teleporting.
        // The executor is placed at the block centre on x and z, offset by 0.5, and keeps its
        // current rotation.
        ChronicleSites.Point grounded = ChronicleRunner.ground(player.func_71121_q(), point, true);
        player.func_200619_a(
            player.func_71121_q(), grounded.x + 0.5, grounded.y, grounded.z + 0.5,
            player.field_70177_z, player.field_70125_A);
        reply(ctx, "Teleported to " + point.name + " ("
            + grounded.x + " " + grounded.y + " " + grounded.z
            + ", " + point.status
            + (grounded.y != point.y
                ? "; the site's point is at y " + point.y + ", so you landed on the ground below it" : "")
            + ").");
        return 1;
    }

    // ---- suggestions -------------------------------------------------------

    private static java.util.concurrent.CompletableFuture<Suggestions> suggestMissions(
            CommandContext<CommandSource> ctx, SuggestionsBuilder builder) {
        return ISuggestionProvider.func_197005_b(
            ChronicleRegistry.snapshot().missions.keySet(), builder);
    }

    /**
     * Copies the mission ids into a new list before adding "all", so the snapshot's key set itself
     * is left unchanged.
     */
    private static java.util.concurrent.CompletableFuture<Suggestions> suggestMissionsOrAll(
            CommandContext<CommandSource> ctx, SuggestionsBuilder builder) {
        java.util.List<String> options =
            new java.util.ArrayList<>(ChronicleRegistry.snapshot().missions.keySet());
        options.add("all");
        return ISuggestionProvider.func_197005_b(options, builder);
    }

    /**
     * Suggests the keys of the snapshot's site map, which gotoSite then resolves by name.
     */
    private static java.util.concurrent.CompletableFuture<Suggestions> suggestSites(
            CommandContext<CommandSource> ctx, SuggestionsBuilder builder) {
        return ISuggestionProvider.func_197005_b(
            ChronicleRegistry.snapshot().sites.all().keySet(), builder);
    }

}
